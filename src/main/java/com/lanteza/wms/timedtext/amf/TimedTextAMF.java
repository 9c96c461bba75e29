package com.lanteza.wms.timedtext.amf;

import com.lanteza.wms.timedtext.model.TimedTextEntry;

// A caption as it is sent in an AMF data packet: its text type and language beside its text and times.
public class TimedTextAMF extends TimedTextEntry
{
	/**
	 * The data event name the caption is sent as, such as TimedTextToAMFConverter.TEXT_TYPE.
	 */
	protected String textType = null;
	protected String languageId = null;

	/**
	 * Times are in milliseconds, as in TimedTextEntry.
	 */
	public TimedTextAMF(long startTime, long endTime, String text, String textType, String languageId)
	{
		super(startTime, endTime, text);
		this.textType = textType;
		this.languageId = languageId;
	}

	public String getTextType()
	{
		return textType;
	}

	public String getLanguageId()
	{
		return languageId;
	}
}
