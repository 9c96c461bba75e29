package com.lanteza.wms.timedtext.amf;

import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts captions to the AMF captions the media readers send as onTextData data events: the text without HTML
 * (line breaks kept), the language, and an end time for a caption that has none.
 */
public class TimedTextToAMFConverter implements ITimedTextAMFConverter
{
	public static final String TEXT_TYPE = "onTextData";

	protected ITimedTextContext ctx = null;
	/**
	 * In milliseconds. It sets the end of a caption whose end is not after its start.
	 */
	protected int maximumCaptionDuration = 5000;

	public void init(ITimedTextContext ctx)
	{
		this.ctx = ctx;
	}

	public List<TimedTextAMF> convertTimedTextToAMF(TimedTextRepresentation timedText, String languageId, List<TimedTextEntry> entries)
	{
		List<TimedTextAMF> amfList = new ArrayList<TimedTextAMF>();
		if (entries == null)
			return amfList;

		for (TimedTextEntry entry : entries)
		{
			// Breaks become newlines before the tags are removed, since removeHtml would drop the
			// br tags with the rest.
			String text = TimedTextConversionUtils.removeHtml(TimedTextConversionUtils.replaceHtmlBreaks(entry.getText(), "\n"));
			long endTime = entry.getEndTime();
			// A start of 10000 with an end of 0 gets an end of 15000.
			if (endTime <= entry.getStartTime())
				endTime = entry.getStartTime() + maximumCaptionDuration;
			// A caption without text is sent as an empty string.
			amfList.add(new TimedTextAMF(entry.getStartTime(), endTime, text == null ? "" : text, TEXT_TYPE, languageId));
		}
		return amfList;
	}
}
