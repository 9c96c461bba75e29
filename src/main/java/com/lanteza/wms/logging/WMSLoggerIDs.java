/*
 * Fixed lists of the log category names and event names, as string arrays.
 */
package com.lanteza.wms.logging;

public class WMSLoggerIDs
{
	public static final String[] CAT_ALL = {"server", "vhost", "application", "client", "stream"};
	public static final String[] EVT_ALL = {"vhost-start", "vhost-stop", "seek", "disconnect", "stop"};
}
