/*
 * Validation hooks: a pass over an application instance's casters is bracketed by start and stop
 * calls, and a boolean per caster decides validation or reset.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;

public interface IMediaCasterValidateMediaCaster
{
	void onValidateMediaCastersStart(IApplicationInstance appInstance);
	boolean onValidateMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster);
	void onValidateMediaCastersStop(IApplicationInstance appInstance);
	boolean onResetMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster);
}
