package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTT;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Caption text helpers: HTML line breaks and tags, word wrapping, and WebVTT and SCC time formats.
public class TimedTextConversionUtils
{
	/**
	 * Case-insensitive: matches <br>, <BR/> and <br />.
	 */
	private static final String HTML_BREAK = "(?i)<br\\s*/?>";

	public static String replaceHtmlBreaks(String text, String replacement)
	{
		return text == null ? null : text.replaceAll(HTML_BREAK, replacement);
	}

	public static List<String> breakOnHtmlBreaks(String text)
	{
		if (text == null)
			return new ArrayList<String>();
		// Also splits on newlines. split drops trailing empty parts, so "a<br>" gives ["a"].
		return new ArrayList<String>(Arrays.asList(text.split(HTML_BREAK + "|\r?\n")));
	}

	public static String removeHtml(String text)
	{
		// Removes any text from '<' to the next '>', whether it is a tag or not.
		return text == null ? null : text.replaceAll("<[^>]*>", "");
	}

	// wraps the text at spaces into lines of at most charsPerLine characters (a longer word is cut)
	public static List<String> breakTextIntoLines(String text, int charsPerLine)
	{
		List<String> lines = new ArrayList<String>();
		StringBuilder line = new StringBuilder();
		// text must not be null and charsPerLine must be at least 1. Blank text gives an empty
		// list. "the quick brown" at 9 gives "the quick" and "brown".
		for (String word : text.trim().split("\\s+"))
		{
			while (word.length() > charsPerLine)
			{
				if (line.length() > 0)
				{
					lines.add(line.toString());
					line.setLength(0);
				}
				lines.add(word.substring(0, charsPerLine));
				word = word.substring(charsPerLine);
			}
			if (line.length() > 0 && line.length() + 1 + word.length() > charsPerLine)
			{
				lines.add(line.toString());
				line.setLength(0);
			}
			if (line.length() > 0)
				line.append(' ');
			line.append(word);
		}
		if (line.length() > 0)
			lines.add(line.toString());
		return lines;
	}

	// a WebVTT cue: "start --> end", its text, a blank line; null when it has no text
	public static String formatWebVTTCaption(TimedTextWebVTT cue)
	{
		if (cue.getText() == null)
			return null;
		return webVTTTime(cue.getStartTime()) + " --> " + webVTTTime(cue.getEndTime()) + "\n" + cue.getText() + "\n\n";
	}

	private static String webVTTTime(long millis)
	{
		// 3723004 gives 01:02:03.004.
		return String.format("%02d:%02d:%02d.%03d", millis / 3600000, (millis / 60000) % 60, (millis / 1000) % 60, millis % 1000);
	}

	// an SCC timecode HH:MM:SS:FF at 30 frames a second
	public static String timeToSCCTimeUnits(long millis)
	{
		// Frames run from 0 to 29: 1500 gives 00:00:01:15.
		return String.format("%02d:%02d:%02d:%02d", millis / 3600000, (millis / 60000) % 60, (millis / 1000) % 60, (millis % 1000) * 30 / 1000);
	}
}
