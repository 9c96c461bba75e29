/*
 * Session type for DVR chunk streaming that fixes its connection type, session protocol and
 * session timeout in the constructor and otherwise defers to the base session. updateLoggingValues
 * adds one global log value after calling the base method, while shutdown and clearLoggingValues
 * only delegate.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class HTTPStreamerSessionDvrChunk extends HTTPStreamerSessionBase
{
	@SuppressWarnings("unused")
	private static final Class<HTTPStreamerSessionDvrChunk> loggerClass = HTTPStreamerSessionDvrChunk.class;

	public HTTPStreamerSessionDvrChunk()
	{
		super();		
		connectionHolder.setConnectionType(7);
		setSessionProtocol(5);
		setSessionTimeout(20000);
	}

	public void shutdown()
	{
		super.shutdown();
	}
	
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 189 / 60), "");
	}

	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}
}
