/*
 * Turns crontab-style text into CrontabEvent objects: parseFile reads a file line by line, and
 * parseString splits each line on a pattern into up to six field expressions followed by a target.
 * Parts are read in the order minute, hour, day, month, weekday, year, and any missing trailing
 * field gets an empty expression, so it matches every value. Errors are logged instead of thrown:
 * parseFile returns null when the file is missing or reading fails, and a list of events
 * otherwise.
 */
package com.lanteza.wms.util.crontab;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class CrontabParser
{
	private static final Class<CrontabParser> logClass = CrontabParser.class;

	static public ArrayList<CrontabEvent> parseFile(String fileName)
	{
		return parseFile(fileName, false);
	}

	static public ArrayList<CrontabEvent> parseFile(String fileName, boolean debug)
	{
		FileReader input = null;
		ArrayList<CrontabEvent> entries = null;
		File file = new File(fileName);
		// A missing file is logged and null is returned, not an empty list.
		if (file.exists())
		{
			try
			{
				input = new FileReader(file);
				// parseString can throw NumberFormatException for a malformed number on any line;
				// it passes through readEvents and is caught here, so the whole call returns null
				// and input is left unclosed.
				entries = readEvents(input, debug);
				input.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(4,"") + e.toString());
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(110,"") + fileName);
		}
		return entries;
	}

	static public CrontabEvent parseString(String eventStr)
	{
		return parseString(eventStr, false);
	}

	static public CrontabEvent parseString(String eventStr, boolean debug)
	{
		CrontabEvent event = null;
		String target = "";
		if (eventStr.startsWith("") == false && eventStr.length() > 0)
		{
			event = new CrontabEvent();

			event.setDebug(debug);
			event.setEventStr(eventStr);

			// The event constants for minute, hour, day and month equal the CrontabField type
			// constants, so they serve as both part index and field type.
			String[] parts = eventStr.trim().split(JSON.endsWith("",-26));
			CrontabField minuteField = new CrontabField(debug);
			if (CrontabEvent.MINUTE < parts.length)
				minuteField.init(CrontabEvent.MINUTE, parts[CrontabEvent.MINUTE]);
			else
				minuteField.init(CrontabField.MINUTE_FIELD, "");
			event.setField(CrontabEvent.MINUTE, minuteField);

			CrontabField hourField = new CrontabField(debug);
			if (CrontabEvent.HOUR < parts.length)
				hourField.init(CrontabEvent.HOUR, parts[CrontabEvent.HOUR]);
			else
				hourField.init(CrontabField.HOUR_FIELD, "");
			event.setField(CrontabEvent.HOUR, hourField);

			CrontabField dayField = new CrontabField(debug);
			if (CrontabEvent.DAY < parts.length)
				dayField.init(CrontabEvent.DAY, parts[CrontabEvent.DAY]);
			else
				dayField.init(CrontabField.DAY_FIELD, "");
			event.setField(CrontabEvent.DAY, dayField);

			CrontabField monthField = new CrontabField(debug);
			if (CrontabEvent.MONTH < parts.length)
				monthField.init(CrontabEvent.MONTH, parts[CrontabEvent.MONTH]);
			else
				monthField.init(CrontabField.MONTH_FIELD, "");
			event.setField(CrontabEvent.MONTH, monthField);

			CrontabField weekdayField = new CrontabField(debug);
			// Part 4 is the weekday expression and part 5 the year expression; they go into event
			// slots WEEKDAY (5) and YEAR (4).
			if (CrontabField.WEEKDAY_FIELD < parts.length)
				weekdayField.init(CrontabField.WEEKDAY_FIELD, parts[CrontabField.WEEKDAY_FIELD]);
			else
				weekdayField.init(CrontabField.WEEKDAY_FIELD, "");
			event.setField(CrontabEvent.WEEKDAY, weekdayField);

			CrontabField yearField = new CrontabField(debug);
			if (CrontabField.YEAR_FIELD < parts.length)
				yearField.init(CrontabField.YEAR_FIELD, parts[CrontabField.YEAR_FIELD]);
			else
				yearField.init(CrontabField.YEAR_FIELD, "");
			event.setField(CrontabEvent.YEAR, yearField);

			// Parts after the sixth are joined into the target with no separator between them, so
			// "run" and "job" become "runjob"; with six parts or fewer setTarget is never called.
			if (parts.length > (CrontabField.MAX_FIELDS))
			{
				for (int i = CrontabField.MAX_FIELDS; i < parts.length; i++)
				{
					target = target.concat(parts[i]);
				}
				event.setTarget(target);
			}

			// Writes output only when debug is on.
			event.dump();
		}

		return event;
	}

	static private ArrayList<CrontabEvent> readEvents(FileReader input, boolean debug)
	{
		BufferedReader eventReader = null;
		ArrayList<CrontabEvent> events = new ArrayList<CrontabEvent>();
		try
		{
			eventReader = new BufferedReader(input);
			String eventStr = null;
			// reading stops at the end of the file or at the first empty line
			while ((eventStr = eventReader.readLine()) != null && eventStr.length() > 0)
			{
				CrontabEvent event = parseString(eventStr, debug);
				// Lines for which parseString returns null are left out of the list.
				if (event != null)
					events.add(event);
			}
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(6,"") + e.toString());
		}
		try
		{
			if (eventReader != null)
			{
				// Closing the BufferedReader also closes the FileReader under it; the second close
				// in parseFile then has no effect.
				eventReader.close();
				eventReader = null;
			}
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("",-73) + e.toString());
		}

		// The list is trimmed to its size; it is empty but not null when no line produced an
		// event.
		events.trimToSize();

		return events;
	}
}
