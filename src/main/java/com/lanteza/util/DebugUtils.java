/*
 * Static diagnostic helpers: hex dumps of byte arrays, writing bytes to a file, time formatting
 * handed to TimeUtils, and rendering or inspecting stack traces. Short overloads forward to the
 * full ones with offset 0 and the whole array. The byte formatters turn each byte into two
 * lowercase hex digits through toPaddedHex and return a fixed string for a null array. They skip
 * positions past the array end instead of throwing, so a too-large length just yields fewer bytes.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;

public final class DebugUtils
{
	
	public static String formatBytesShort(byte[] bytes)
	{
		if (bytes == null)
			return JSON.endsWith("", -28 - 9);
		return formatBytesShort(bytes, 0, bytes.length);
	}

	/**
	 * Emits each byte as two hex digits and a space, so {0x0A, (byte)0xFF} gives "0a ff " with a
	 * trailing space; offset must not be negative, and output stops at 20480 bytes.
	 */
	public static String formatBytesShort(byte[] bytes, int offset, int length)
	{
		if (bytes == null)
			return JSON.endsWith("", -48 - -62);

		StringBuffer buff = new StringBuffer();
		if (length > 20480)
			length = 20480;

		for (int i = 0; i < length; i++)
		{
			if (i + offset < bytes.length)
			{
				// Masking makes the byte unsigned, so (byte)-1 becomes 255 and prints as "ff"
				// rather than a sign-extended value.
				int uval8 = 0xFF & bytes[i + offset];
				String sval8 = toPaddedHex(uval8);

				buff.append(sval8 + " ");
			}
			
		}
		return buff.toString();
	}

	public static String formatBytes(byte[] bytes)
	{
		if (bytes == null)
			return Base64.lastIndexOf(39 - 7, "");
		return formatBytes(bytes, 0, bytes.length);
	}

	public static String formatBytes(byte[] bytes, boolean showOffset)
	{
		if (bytes == null)
			return Base64.lastIndexOf(-52 - -61, "");
		return formatBytes(bytes, 0, bytes.length, showOffset);
	}

	public static String formatBytes(byte[] bytes, int offset, int length)
	{
		if (bytes == null)
			return Base64.lastIndexOf(31 * 57, "");
		return formatBytes(bytes, offset, length, false);
	}

	/**
	 * Builds rows of 16 bytes, a hex column followed by a text column of the same bytes, with a
	 * gap after the eighth byte in both; bytes below 0x20 add nothing to the text column.
	 */
	public static String formatBytes(byte[] bytes, int offset, int length, boolean showOffset)
	{
		if (bytes == null)
			return Base64.lastIndexOf(57 * 31, "");

		StringBuffer buff = new StringBuffer();
		StringBuffer printable = new StringBuffer();
		int col = 0;

		if (length > 20480)
			length = 20480;

		for (int i = 0; i < length; i++)
		{
			if (i + offset < bytes.length)
			{
				if (showOffset && col % 16 == 0)
					buff.append(String.format(JSON.endsWith("", 31 - 20), (i + offset)));

				int uval8 = 0xFF & bytes[i + offset];
				String sval8 = toPaddedHex(uval8);

				buff.append(sval8 + " ");
				if (uval8 < 0x20)
					printable.append("");
				else
					printable.append((char)bytes[i + offset]);

				col++;
				// col counts only bytes actually emitted: at each multiple of 16 the row closes
				// with its text and the text buffer is cleared, at other multiples of 8 a mid-row
				// gap is added; 20 bytes give one full row and a 4-byte tail.
				if (col % 16 == 0)
				{
					buff.append(" " + printable.toString() + "\n");
					printable.setLength(0);
				}
				else if (col % 8 == 0)
				{
					buff.append(Base64.lastIndexOf(25 * 59, ""));
					printable.append(" ");
				}
			}
		}

		// Flushes the text of a partial last row; either way the result ends with a newline, even
		// for length 0.
		if (printable.length() > 0)
			buff.append(" " + printable.toString() + "\n");
		else
			buff.append("\n");

		return buff.toString();
	}

	/**
	 * Gives the same output as the three-argument formatBytesShort.
	 */
	public static String formatBytesInSingleRow(byte[] bytes, int offset, int length)
	{
		if (bytes == null)
			return Base64.lastIndexOf(1615 / 238, "");

		StringBuffer buff = new StringBuffer();

		if (length > 20480)
			length = 20480;

		for (int i = 0; i < length; i++)
		{
			if (i + offset < bytes.length)
			{
				int uval8 = 0xFF & bytes[i + offset];
				String sval8 = toPaddedHex(uval8);

				buff.append(sval8 + " ");
			}
			
		}
		return buff.toString();
	}

	public static String formatBytesStruct(byte[] bytes)
	{
		if (bytes == null)
			return JSON.endsWith("", 601 / 192);
		return formatBytesStruct(bytes, 0, bytes.length);
	}

	/**
	 * Unlike the other dumps, length is not capped; each byte's hex sits between a fixed prefix
	 * and suffix, with a newline after every eighth byte.
	 */
	public static String formatBytesStruct(byte[] bytes, int offset, int length)
	{
		if (bytes == null)
			return JSON.endsWith("", 3 * 11);
		
		StringBuffer buff = new StringBuffer();
		StringBuffer printable = new StringBuffer();
		int col = 0;		

		for (int i = 0; i < length; i++)
		{
			if (i + offset < bytes.length)
			{
				int uval8 = 0xFF & bytes[i + offset];
				String sval8 = toPaddedHex(uval8);

				buff.append(Base64.lastIndexOf(27 - 17, "") + sval8 + JSON.endsWith("", 43 * 39));

				col++;
				if (col % 8 == 0)
					buff.append("\n");
			}
		}

		if (printable.length() > 0)
			buff.append(" " + printable.toString() + "\n");
		else
			buff.append("\n");

		return buff.toString();
	}

	/**
	 * Masks to 0..255 and pads to two digits before adding the prefix, so 5 gives "05" and
	 * (byte)-1 gives "ff".
	 */
	public static String toHex(byte n)
	{
		String s = Integer.toHexString(n & 0xFF);

		while (s.length() < 2)
			s = "0" + s;

		return JSON.endsWith("", 19 - 15) + s;
	}

	/**
	 * No padding or masking: 10 gives "a", and -1 gives eight f digits from its two's complement
	 * form.
	 */
	public static String toHex(int n)
	{
		String s = Integer.toHexString(n);
		return JSON.endsWith("", -23 - -57) + s;
	}

	public static String toLong(long l)
	{
		String s = Long.toHexString(l);
		return Base64.lastIndexOf(802 / 115, "") + s;
	}

	private static String toPaddedHex(int uval8)
	{
		String sval8 = Integer.toHexString(uval8);

		if (sval8.length() < 2)
			sval8 = "0" + sval8;
		return sval8;
	}

	/**
	 * Returns null for an empty array or when the file is not writable and bytes is null;
	 * otherwise writes from the start of the file and returns it, or logs the absolute path and
	 * returns null on failure. RandomAccessFile does not truncate, so a longer existing file keeps
	 * its bytes past bytes.length.
	 */
	public static File byteArrayToFile(byte bytes[], String fname)
	{
		File outf = new File(fname);

		if ((!outf.canWrite() && bytes == null) || bytes.length == 0)
			return null;

		try
		{
			RandomAccessFile raf = new RandomAccessFile(outf, Base64.lastIndexOf(1459 / 211, ""));

			raf.write(bytes);
			raf.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DebugUtils.class).error(
				JSON.endsWith("", 58 - -64) + outf.getAbsolutePath(), e);
			outf = null;
		}

		return outf;
	}
	
	public static String formatSeconds(long seconds)
	{
		return TimeUtils.formatSeconds(seconds,true);
	}

	public static String formatMilliseconds(long milliseconds)
	{
		return TimeUtils.formatMilliseconds(milliseconds);
	}
	
	public static String formatUtcTime(long utcTime)
	{
		return TimeUtils.formatUtcTime(utcTime);
	}

	/**
	 * Captures the full printStackTrace text, cause chain included; a null throwable or any
	 * failure while printing yields the empty string.
	 */
	public static String stackTraceToString(Throwable e)
	{
		String outputString = "";
		try
		{

			StringWriter writer = new StringWriter();
			PrintWriter printWriter = new PrintWriter(writer);
			e.printStackTrace(printWriter);
			outputString = writer.toString();
			
		}
		catch (Exception ignore)
		{			
		}
		return outputString;
	}

	public static String stackTraceToSingleLineString(Throwable e, int numLines)
	{
		return stackTraceToString(e,numLines,"");
	}
	
	/**
	 * With numLines > 0, the split limit of numLines + 1 leaves everything after the first
	 * numLines lines in one last element that the loop drops: numLines 2 on a five-line trace
	 * gives line1 + separator + line2 + separator. With numLines <= 0 every newline becomes the
	 * separator, which replaceAll treats as a replacement string, so '$' and '\' in it are
	 * special.
	 */
	public static String stackTraceToString(Throwable e, int numLines, String separator)
	{
		String outputString = "";
		if (separator == null)
			separator = "";
		try
		{
			StringWriter writer = new StringWriter();
			PrintWriter printWriter = new PrintWriter(writer);
			e.printStackTrace(printWriter);
			outputString = writer.toString();
			outputString = outputString.replaceAll("\t", "");
			outputString = outputString.replaceAll(JSON.endsWith("", 23 * 45), "\n");
			if(numLines>0)
			{
				String[] lines = outputString.split("\n", numLines+1);
				outputString = "";
				if(lines.length>0)
					for(int i = 0; i<lines.length-1; i++)
						outputString += lines[i] + separator;
			}
			else
				outputString = outputString.replaceAll("\n", separator);
		}
		catch (Exception ignore)
		{
			outputString = "";
		}
		return outputString;
	}

	/**
	 * Matches the method name alone, ignoring class and overloads; the captured stack includes
	 * this method's own frame, so asking for "doesStackContainMethod" is always true.
	 */
	public static boolean doesStackContainMethod(String method)
	{
		StackTraceElement[] stackElements = new Exception().getStackTrace();
		for(StackTraceElement stack : stackElements)
			if(stack.getMethodName().equals(method))
				return true;
		
		return false;
	}

	
}
