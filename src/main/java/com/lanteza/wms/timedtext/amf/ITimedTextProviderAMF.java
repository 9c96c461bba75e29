/*
 * Interface for a source of one language's AMF caption track and its captions between two
 * timecodes.
 */
package com.lanteza.wms.timedtext.amf;

public interface ITimedTextProviderAMF
{
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String languageId);
	public TimedTextAMFDataSet getTimedTextAMF(String languageId, long startTimecode, long endTimecode);
}
