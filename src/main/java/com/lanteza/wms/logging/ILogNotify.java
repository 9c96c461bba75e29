/*
 * Callback receiving a log message with its level, stream, category, event name, status code and
 * detail.
 */
package com.lanteza.wms.logging;

import com.lanteza.wms.stream.IMediaStream;

import org.apache.log4j.Level;

public interface ILogNotify
{
	public void onLog(Level level, String message, IMediaStream stream, String category, String event, int statusCode, String detail);
}
