/*
 * Contract for a live timed-text source. It is first given its name, configuration item and
 * context by init. It then receives captions either directly through addGenericCaption or from
 * stream data packets passed to onIngestDataPacket. It is asked for a language rendition by id,
 * and purgeCaptions receives the current timecode so older captions can be dropped.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;

import java.util.List;

public interface ILiveTimedTextProvider {

	public void init(String name, LiveTimedTextProviderItem item, TimedTextLiveContext context);
	public boolean supportsInterface(Class<?> interfaceToCheck);
	public TimedTextLanguageRendition getLanguageRendition(String languageId);
	public String getSourceType();
	public String getName();
	
	/** 
	 * Support for generic model timed text data.
	 */
	public void addGenericCaption(String LanguageId, TimedTextEntry timedText);
	public void purgeCaptions(long currentTimecode);

	/**
	 * Handles a data packet received from the ingested stream.
	 */
	public void onIngestDataPacket(AMFPacket dataPacket);
	
	public List<String> getExpectedLanguages();
	public void setExpectedLanguages(List<String> languages);

}
