package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;

// The WebVTT cues of one language.
public class TimedTextLanguageRenditionWebVTT extends TimedTextLanguageRendition
{
	/**
	 * Cues are keyed by start time, as in TimedTextLanguageRendition.
	 */
	public TimedTextLanguageRenditionWebVTT(String languageId)
	{
		super(languageId);
	}
}
