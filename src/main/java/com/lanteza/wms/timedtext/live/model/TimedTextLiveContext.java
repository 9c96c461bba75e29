/*
 * Passes the application instance to live timed-text providers as their ITimedTextContext. The
 * factory hands it to each provider's init.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.timedtext.model.ITimedTextContext;

public class TimedTextLiveContext implements ITimedTextContext {
	public IApplicationInstance appInstance = null;
	
	public TimedTextLiveContext(IApplicationInstance appInstance) {
		this.appInstance = appInstance;
	}
	
	public IApplicationInstance getAppInstance() {
		return appInstance;
	}
}
