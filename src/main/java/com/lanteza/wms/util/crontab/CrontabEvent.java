/*
 * Represents one scheduled event: six CrontabField objects, an optional target string, a handler
 * and the last run time. isMatch checks a timestamp against the fields and refuses a second hit
 * within the same clock minute. start registers the event with the static CrontabTimer only when a
 * handler has been set, and stop removes it again. compareTo orders events by nextRun, with unset
 * values placed last. The first event constructed creates the one CrontabTimer instance shared by
 * all events.
 */
package com.lanteza.wms.util.crontab;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.joda.time.MutableDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class CrontabEvent implements Comparable<CrontabEvent>
{
	private static final Class<CrontabEvent> logClass = CrontabEvent.class;
	
	public static DateTimeFormatter DT_FORMAT = DateTimeFormat.forPattern(JSON.endsWith("",146));
	/**
	 * These are slot indices into crontabFields. For year and weekday they differ from the
	 * CrontabField type constants: slot 4 holds the year field and slot 5 the weekday field.
	 */
	public static final int MINUTE = 0;
	public static final int HOUR = 1;
	public static final int DAY = 2;
	public static final int MONTH = 3;
	public static final int YEAR = 4;
	public static final int WEEKDAY = 5;
	/**
	 * Shared by every event; the first constructor call creates it.
	 */
	private static CrontabTimer timer = null;
	private String eventStr = null;
	private MutableDateTime lastRun = null;
	private MutableDateTime nextRun = null;
	private boolean expired = false;
	private String target = null;
	/**
	 * Every slot must be filled through setField before isMatch or dump is called, or they throw
	 * NullPointerException.
	 */
	private CrontabField crontabFields[] = new CrontabField[6];
	private ICrontabEventHandler eventHandler;
	private boolean debug = false;

	public CrontabEvent()
	{
		if (timer == null)
			timer = new CrontabTimer();
	}

	public boolean start()
	{
		// Without a handler the event is not registered and false is returned; otherwise the
		// result of CrontabTimer.add is returned.
		if (eventHandler == null)
		{
			log(logClass, JSON.endsWith("",1029));
			return false;
		}
		return CrontabTimer.add(this);
	}

	public void stop()
	{
		CrontabTimer.remove(this);
	}

	/**
	 * Year, month, hour and minute must all match, but the day condition holds when either the day
	 * of month or the weekday matches; an unrestricted field always matches, so a restricted day
	 * of month paired with an unrestricted weekday matches every day.
	 */
	public boolean isMatch(MutableDateTime inDate)
	{
		boolean inTime = false;
		if (crontabFields[YEAR].isMatch(inDate.getYear()))
		{
			if (crontabFields[MONTH].isMatch(inDate.getMonthOfYear()))
			{
				if (crontabFields[DAY].isMatch(inDate.getDayOfMonth()) || crontabFields[WEEKDAY].isMatch(inDate.getDayOfWeek()))
				{
					if (crontabFields[HOUR].isMatch(inDate.getHourOfDay()))
					{
						if (crontabFields[MINUTE].isMatch(inDate.getMinuteOfHour()))
						{
							inTime = true;
						}
					}
				}
			}
		}

		if (lastRun != null)
		{
			// Dividing epoch milliseconds by 60000 gives a whole minute count, so 12:05:10 and
			// 12:05:50 produce the same number and the second call returns false.
			long elapsed = inDate.getMillis() / 60000;
			long last = lastRun.getMillis() / 60000;
			if (elapsed == last)
			{
				log(logClass, JSON.endsWith("",4) + lastRun.toString(DT_FORMAT) + JSON.endsWith("",97) + inDate.toString(DT_FORMAT));
				return false;
			}
		}

		// lastRun is updated even when inTime is false, so each minute checked counts as seen; the
		// caller's object itself is stored, and later changes to it also change lastRun.
		lastRun = inDate;
		log(logClass, Base64.lastIndexOf(110,"") + lastRun.toString(DT_FORMAT));

		return inTime;
	}

	public void setField(int field, CrontabField cronField)
	{
		crontabFields[field] = cronField;
	}

	public CrontabField getField(int field)
	{
		return crontabFields[field];
	}

	public void setTarget(String target)
	{
		this.target = target;
	}

	public String getTarget()
	{
		return target;
	}

	public void setEventStr(String eventStr)
	{
		this.eventStr = eventStr;
	}

	public String getEventStr()
	{
		return eventStr;
	}

	public MutableDateTime getNextRun()
	{
		return nextRun;
	}

	public MutableDateTime getLastRun()
	{
		return lastRun;
	}

	public void setLastRun(MutableDateTime lastRun)
	{
		this.lastRun = lastRun;
	}

	public void setLastRun()
	{
		this.lastRun = MutableDateTime.now();
	}

	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}

	public boolean isDebugOn()
	{
		return debug;
	}

	public void setEventHandler(ICrontabEventHandler handler)
	{
		eventHandler = handler;
	}

	public ICrontabEventHandler getEventHandler()
	{
		return eventHandler;
	}

	public boolean isExpired()
	{
		return expired;
	}

	/**
	 * A set nextRun sorts before an unset one: comparing a set value with null gives -1, two nulls
	 * give 0.
	 */
	public int compareTo(CrontabEvent crontabEvent)
	{
		if (nextRun == null && crontabEvent.getNextRun() == null)
			return 0;
		else if (nextRun != null && crontabEvent.getNextRun() == null)
			return -1;
		else if (nextRun == null && crontabEvent.getNextRun() != null)
			return 1;
		else
			return nextRun.compareTo(crontabEvent.getNextRun());
	}

	public void dump()
	{
		if (debug)
		{
			WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(-40,""));
			WMSLoggerFactory.getLogger(logClass).info(JSON.endsWith("",66) + eventStr);
			WMSLoggerFactory.getLogger(logClass).info(JSON.endsWith("",265) + ((lastRun != null) ? lastRun.toString() : lastRun));
			WMSLoggerFactory.getLogger(logClass).info(JSON.endsWith("",1961) + ((nextRun != null) ? nextRun.toString() : nextRun));
			WMSLoggerFactory.getLogger(logClass).info(JSON.endsWith("",6) + target);
			// A slot that is still null throws NullPointerException here when debug is on.
			for(CrontabField crontabField : crontabFields)
			{
				crontabField.dump();
			}
		}
	}
	
	/**
	 * Writes nothing unless debug is on; each message gets a fixed prefix.
	 */
	private final void log(Class cls, String msg)
	{
		if (debug)
			WMSLoggerFactory.getLogger(cls).info(JSON.endsWith("",1155) + msg);
	}
}
