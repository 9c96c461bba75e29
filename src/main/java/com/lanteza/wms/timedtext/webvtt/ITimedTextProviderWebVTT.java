/*
 * Provides one language's WebVTT cues between two timecodes, and a timed text representation.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

public interface ITimedTextProviderWebVTT
{
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String languageId, long startTimecode, long endTimecode);
	public TimedTextRepresentation getTimedTextRepresentation();
}
