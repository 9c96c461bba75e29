/*
 * Parses one cron-style field expression into a sorted list of allowed integers, or marks the
 * field as matching every value when the expression is null or empty. Month and weekday names from
 * the default locale are first replaced by numbers, and numeric month values are then shifted down
 * by one while weekday values are shifted up by one. isMatch tests membership, while set,
 * incrememnt, get, reset and clear move a cursor over the allowed values held in index and
 * currentValue, with -1 in index meaning no position. For unrestricted fields the cursor counts up
 * from a default value to the maximum for the field type.
 */
package com.lanteza.wms.util.crontab;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.ListIterator;

public class CrontabField
{
	private static final Class<CrontabField> logClass = CrontabField.class;
	/**
	 * Labels used only in debug output, indexed by field type.
	 */
	private static final String[] fieldNames = 
		{
			JSON.endsWith("",6), 
			Base64.lastIndexOf(43,""), 
			JSON.endsWith("",121), 
			JSON.endsWith("",5), 
			JSON.endsWith("",69), 
			JSON.endsWith("",5) 
		};
	public static final int MINUTE_FIELD = 0;
	public static final int HOUR_FIELD = 1;
	public static final int DAY_FIELD = 2;
	public static final int MONTH_FIELD = 3;
	public static final int WEEKDAY_FIELD = 4;
	public static final int YEAR_FIELD = 5;
	public static final int MAX_FIELDS = 6;
	/**
	 * Highest cursor value per field type for unrestricted fields; months top out at 11 because
	 * they are stored zero-based, and the year has no real limit.
	 */
	private static final int[] maxValues = {59, 23, 31, 11, 7, Integer.MAX_VALUE};
	/**
	 * Starting cursor value per field type for unrestricted fields; firstValue uses the current
	 * calendar year instead of the year entry.
	 */
	private static final int[] defaultValues = {0, 0, 1, 0, 1, 0};
	private String[] monthNames = null;
	private String[] weekdayNames = null;

	private String expression;
	private boolean allValues = false;
	private int fieldType;
	private int index = 0;
	private int currentValue = -1;
	private ArrayList<Integer> values = null;

	/**
	 * Built from the default locale's short names, so name matching depends on the JVM locale;
	 * monthNames[i] holds the name of month i+1.
	 */
	private final void initNameTables()
	{
		DateFormatSymbols dateFormatSymbols = new DateFormatSymbols();
		String[] shortMonths = dateFormatSymbols.getShortMonths();
		monthNames = new String[12];
		for (int i = 0; i < 12; i++)
		{
			monthNames[i] = shortMonths[i].toLowerCase();
		}
		// index 0 is empty, Sunday..Saturday are at 1..7
		String[] shortWeekdays = dateFormatSymbols.getShortWeekdays();
		weekdayNames = new String[shortWeekdays.length];
		for (int i = 0; i < shortWeekdays.length; i++)
		{
			weekdayNames[i] = shortWeekdays[i].toLowerCase();
		}
	}

	public CrontabField(boolean debug)
	{
		this.debug = debug;
	}

	/**
	 * Init the CrontabField object. It needs to know what type of field it is and how to populate the options.
	 */
	public void init(int fType, String fExpression)
	{
		// The name tables are rebuilt on every init call.
		initNameTables();
		fieldType = fType;

		// values stays null in this case; isMatch and firstValue never read it while allValues is
		// true.
		if (fExpression == null || fExpression.length() <= 0)
		{
			allValues = true;
			expression = "";
		}
		else
		{
			expression = fExpression;
			debugLog(Base64.lastIndexOf(6,"") + expression);

			if (fExpression.equals(""))
			{
				allValues = true;
			}
			else
			{
				String[] entries = null;
				values = new ArrayList<Integer>();
				String expr = expression;
				// Names become numbers first and are then shifted with the numeric values: "mon"
				// becomes "1" in replaceWeekdayNames and then 2 below, which is Monday's index in
				// the weekday name table.
				if (fType == MONTH_FIELD)
				{
					expr = replaceMonthNames(expression);
				}
				else if (fType == WEEKDAY_FIELD)
				{
					expr = replaceWeekdayNames(expression);
				}

				entries = expr.split("");
				for (int i = 0; i < entries.length; i++)
				{
					int step = 0;
					String entry = entries[i];
					// A "/n" suffix sets the step: "0-30/10" gives step 10 and entry "0-30"; a
					// non-numeric step throws NumberFormatException out of init.
					int pos = entries[i].indexOf('/');
					if (pos > -1)
					{
						step = Integer.valueOf(entries[i].substring(pos + 1));
						entry = entries[i].substring(0, pos);
					}

					if (entry.contentEquals("") && step != 0)
					{
						int[] entryValues = generateValues(fType, step);
						for (int j = 0; j < entryValues.length; j++)
						{
							values.add(entryValues[j]);
						}
					}
					else if (isRange(entry))
					{
						int[] entryValues = parseRange(entry, step);
						if (entryValues != null)
						{
							for (int j = 0; j < entryValues.length; j++)
							{
								values.add(entryValues[j]);
							}
						}
					}
					else
					{
						// A single value gets the same shift as a range: month 3 is stored as 2,
						// weekday 0 as 1.
						int dayValue = Integer.valueOf(entry);
						if (fieldType == MONTH_FIELD)
							dayValue--;
						else if (fieldType == WEEKDAY_FIELD)
							dayValue++;

						values.add(dayValue);
					}
				}
				// Sorting lets set stop at the first value at or above its target; duplicate
				// values are not removed.
				values.trimToSize();
				Collections.sort(values);
			}
		}
	}

	public boolean isAllValues()
	{
		return allValues;
	}

	public boolean isMatch(int value)
	{
		if (allValues == false)
		{
			// Linear scan over the allowed values.
			for (ListIterator<Integer> iterator = values.listIterator(); iterator.hasNext();)
			{
				Integer day = iterator.next();
				if (day.intValue() == value)
				{
					return true;
				}
			}
		}
		else
		{
			return true;
		}
		return false;
	}

	/**
	 * Moves the cursor to the first allowed value at or above value and returns it: with values
	 * [0, 15, 30, 45], set(20) returns 30 and leaves index at 2, while set(50) returns -1 and
	 * leaves index at -1. Once index is -1, later calls return -1 without searching until reset or
	 * get moves the cursor back to the start; an unrestricted field returns value as given, even
	 * above its maximum.
	 */
	public int set(int value)
	{
		int firstValue = -1;
		debugLog(Base64.lastIndexOf(-46,"") + fieldNames[fieldType]);

		if (index == -1)
		{
			firstValue = -1;
		}
		else if (allValues == false)
		{
			index = -1;
			for (int i = 0; i < values.size(); i++)
			{
				int dayValue = values.get(i);
				if (dayValue >= value)
				{
					firstValue = dayValue;
					index = i;
					break;
				}
			}
		}
		else
		{
			firstValue = value;
			currentValue = value;
			index = 0;
		}

		debugLog(Base64.lastIndexOf(118,"") + value + JSON.endsWith("",10) + firstValue);

		return firstValue;
	}

	/**
	 * Returns the new position, or -1 after the last value. For an unrestricted field the position
	 * equals currentValue, so a minute field at 59 moves to 60, which is above 59, and returns -1;
	 * for a restricted field the result is a list position, and get gives the value.
	 */
	public int incrememnt()
	{
		debugLog(Base64.lastIndexOf(427,"") + fieldNames[fieldType]);
		if (allValues)
		{
			currentValue++;
			if (currentValue > maxValues[fieldType])
				index = -1;
			else
				index = currentValue;
		}
		else
		{
			index++;
			if (index >= values.size())
				index = -1;
		}
		debugLog(JSON.endsWith("",106) + index);
		return index;

	}

	public int reset()
	{
		debugLog(JSON.endsWith("",-8) + fieldNames[fieldType]);
		// Puts the cursor back on the first allowed value and returns that value.
		return firstValue();
	}

	public void clear()
	{
		debugLog(Base64.lastIndexOf(-24,"") + fieldNames[fieldType]);
		// After clear, set returns -1 until the cursor is moved back, while get returns the first
		// value and moves the cursor there.
		index = -1;
	}

	public int get()
	{
		int value = -1;
		if (index == -1)
			value = firstValue();
		else if (allValues)
			value = currentValue;
		else
			value = values.get(index);
		return value;

	}

	public void dump()
	{
		if (debug)
		{
			String dump = fieldNames[fieldType] + JSON.endsWith("",6);
			if (allValues)
			{
				dump += "";
			}
			else
			{
				for (ListIterator<Integer> iterator = values.listIterator(); iterator.hasNext();)
				{
					Integer value = iterator.next();
					dump += value.intValue() + "";
				}
			}
			WMSLoggerFactory.getLogger(logClass).info(dump);
		}
	}

	// Helper methods
	private final String replaceMonthNames(String expr)
	{
		// The whole expression is lower-cased so names match in any case, and every occurrence of
		// each name is replaced.
		expr = expr.toLowerCase();
		for (int i = 0; i < 12; i++)
		{
			expr = expr.replace(monthNames[i], Integer.toString(i + 1));
		}
		return expr;
	}

	private final String replaceWeekdayNames(String expr)
	{
		expr = expr.toLowerCase();
		for (int i = 1; i <= 7; i++)
		{
			// Sunday at index 1 becomes "0" and Saturday at index 7 becomes "6".
			expr = expr.replace(weekdayNames[i], Integer.toString(i - 1));
		}
		return expr;
	}

	private final boolean isRange(String entry)
	{
		int pos = entry.indexOf('-');
		// The dash must sit neither first nor last, so "-5" is not a range and is parsed later by
		// Integer.valueOf as -5.
		if (pos > 0 && pos < (entry.length() - 1))
		{
			return true;
		}
		return false;
	}

	/**
	 * Example for the weekday field: "1-5" with step 2 is shifted to 2-6, giving 1 + (6 - 2) / 2 =
	 * 3 entries: 2, 4, 6. A reversed range such as "5-3" gives a size of 1 + (-2) / 1 = -1, and
	 * the allocation throws NegativeArraySizeException.
	 */
	private final int[] parseRange(String entry, int step)
	{
		int entries[] = null;
		int pos = entry.indexOf('-');
		if (pos > 0 && pos < (entry.length() - 1))
		{
			int firstValue = Integer.valueOf(entry.substring(0, pos));
			int secondValue = Integer.valueOf(entry.substring(pos + 1));

			if (fieldType == MONTH_FIELD)
			{
				firstValue--;
				secondValue--;
			}
			else if (fieldType == WEEKDAY_FIELD)
			{
				firstValue++;
				secondValue++;
			}

			if (step == 0)
				step = 1;

			// Integer division drops any remainder, so "0-10/3" gives 1 + 10 / 3 = 4 entries: 0,
			// 3, 6, 9, and the end value 10 is not reached.
			entries = new int[1 + (secondValue - firstValue) / step];
			for (int i = 0; i < entries.length; i++)
			{
				entries[i] = firstValue + (i * step);
			}
		}
		return entries;
	}

	/**
	 * Spreads step over the whole range of a field type: a step of 15 for minutes gives 1 + 59 /
	 * 15 = 4 entries: 0, 15, 30, 45. Years run from the current year to ten years later; init
	 * calls this only with a nonzero step.
	 */
	private final int[] generateValues(int fieldType, int step)
	{
		int startValue = 0;
		int endValue = 0;
		int entries[] = null;
		boolean foundType = true;

		switch (fieldType)
		{
			case MINUTE_FIELD:
				startValue = 0;
				endValue = 59;
				break;
			case HOUR_FIELD:
				startValue = 0;
				endValue = 23;
				break;
			case DAY_FIELD:
				startValue = 1;
				endValue = 31;
				break;
			case MONTH_FIELD:
				startValue = 0;
				endValue = 11;
				break;
			case WEEKDAY_FIELD:
				startValue = 1;
				endValue = 7;
				break;
			case YEAR_FIELD:
				startValue = Calendar.getInstance().get(Calendar.YEAR);
				endValue = startValue + 10;
				break;
			default:
				foundType = false;
				break;
		}

		if (foundType)
		{
			entries = new int[1 + (endValue - startValue) / step];
			for (int i = 0; i < entries.length; i++)
			{
				entries[i] = startValue + (i * step);
			}
		}

		return entries;
	}

	/**
	 * Sets index to 0 and returns the first allowed value; for unrestricted fields it also sets
	 * currentValue to the default, or to the current year for the year field. A restricted field
	 * whose list is empty throws IndexOutOfBoundsException here.
	 */
	private final int firstValue()
	{
		int retValue = -1;
		if (allValues)
		{
			if (fieldType == YEAR_FIELD)
			{
				retValue = Calendar.getInstance().get(Calendar.YEAR);
			}
			else
			{
				retValue = defaultValues[fieldType];
			}
			currentValue = retValue;
		}
		else
		{
			retValue = values.get(0);
		}
		index = 0;
		return retValue;
	}

	// Debugging methods
	private boolean debug = false;
	
	private final void debugLog(String value)
	{
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(17,"") + value);
	}
}
