/*
 * Interface for converters that are given a context through init and turn one language's caption
 * entries from a representation into WebVTT cues.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.List;

public interface ITimedTextWebVTTConverter
{
	public void init(ITimedTextContext ctx);
	public List<TimedTextWebVTT> convertTimedTextToWebVTT(TimedTextRepresentation timedText, String languageId, List<TimedTextEntry> entries);
}
