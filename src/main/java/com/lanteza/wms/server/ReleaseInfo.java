/*
 * The fixed project name, version and build number, read through static getters. Server logs all
 * three when it starts.
 */
package com.lanteza.wms.server;

public class ReleaseInfo
{
	public static final String PROJECT = "Lanteza Media Server";
	public static final String VERSION = "1.0";
	public static final String BUILDNUMBER = "1";

	public static String getProject()
	{
		return PROJECT;
	}

	public static String getVersion()
	{
		return VERSION;
	}

	public static String getBuildNumber()
	{
		return BUILDNUMBER;
	}
}
