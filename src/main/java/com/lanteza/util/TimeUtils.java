package com.lanteza.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils
{
	// seconds as hh:mm:ss, or mm:ss when showHours is false and there are no hours
	public static String formatSeconds(long seconds, boolean showHours)
	{
		// With an hour or more, hours show even when showHours is false.
		if (!showHours && seconds < 3600)
			return String.format("%02d:%02d", seconds / 60, seconds % 60);
		return String.format("%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
	}

	// milliseconds as hh:mm:ss.mmm
	public static String formatMilliseconds(long milliseconds)
	{
		return formatSeconds(milliseconds / 1000, true) + String.format(".%03d", milliseconds % 1000);
	}

	// a wall clock time in milliseconds as an ISO 8601 UTC time
	public static String formatUtcTime(long utcTime)
	{
		// SimpleDateFormat must not be shared between threads, hence one per call.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		format.setTimeZone(SystemUtils.gmtTimeZone);
		return format.format(new Date(utcTime));
	}
}
