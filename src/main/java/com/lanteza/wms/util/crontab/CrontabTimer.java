/*
 * One daemon thread wakes on each minute boundary and passes a matching minute timestamp to fire,
 * which calls the handler of each matching event. The event list is static, so every timer
 * instance sees the same events, and the constructor starts the thread itself.
 */
package com.lanteza.wms.util.crontab;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.MutableDateTime;

// the thread that, at the start of each minute, hands each started event whose schedule matches to its handler
public class CrontabTimer extends Thread
{
	private static List<CrontabEvent> events = new ArrayList<CrontabEvent>();

	public CrontabTimer()
	{
		super("CrontabTimer");
		setDaemon(true);
		start();
	}

	public static boolean add(CrontabEvent event)
	{
		synchronized (events)
		{
			// Duplicates by equals are ignored, and true is returned either way.
			if (!events.contains(event))
				events.add(event);
		}
		return true;
	}

	public static void remove(CrontabEvent event)
	{
		synchronized (events)
		{
			events.remove(event);
		}
	}

	// hands the events whose schedule matches time to their handlers
	static void fire(MutableDateTime time)
	{
		// Matches are collected under the lock and handlers run after it is released, so a handler
		// may add or remove events.
		List<CrontabEvent> matches = new ArrayList<CrontabEvent>();
		synchronized (events)
		{
			for (CrontabEvent event : events)
			{
				if (event.isMatch(time))
					matches.add(event);
			}
		}
		for (CrontabEvent event : matches)
		{
			try
			{
				event.getEventHandler().onCronEvent(event);
			}
			catch (Exception e)
			{
				// Each handler failure is logged and does not stop the remaining handlers.
				WMSLoggerFactory.getLogger(CrontabTimer.class).error("CrontabTimer.fire: " + event.getEventStr() + ": " + e.toString());
			}
		}
	}

	public void run()
	{
		while (true)
		{
			try
			{
				// Sleeps to the next minute boundary: 12345 ms into the minute gives a 47655 ms
				// sleep.
				sleep(60000 - System.currentTimeMillis() % 60000);
				MutableDateTime now = MutableDateTime.now();
				// Zeroing seconds and milliseconds hands isMatch a whole minute even if the
				// wake-up runs late.
				now.setSecondOfMinute(0);
				now.setMillisOfSecond(0);
				fire(now);
			}
			catch (InterruptedException e)
			{
				// Interrupting the thread is the only way this loop ends.
				break;
			}
		}
	}
}
