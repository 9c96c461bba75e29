/*
 * Holds the state and lookups shared by live timed-text providers. This includes a
 * TimedTextRepresentation with one rendition per language, the provider's name, configuration item
 * and context, and defaults that subclasses may override in their own init. Caption queries go
 * through getLanguageRendition, which is synchronized and returns null for an unknown language.
 * The getGenericCaptions helpers turn that null into an empty list.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** 
 * Base class to inherit default implementations specific to the source type.
 * This common logic is shared across data models and formats.
 *
 */
public abstract class LiveTimedTextProviderBase implements ILiveTimedTextProvider {
	
	static final Class<LiveTimedTextProviderBase> classRef = LiveTimedTextProviderBase.class;
	
	protected String name;
	protected LiveTimedTextProviderItem item;
	/**
	 * Not set by this class, so it stays null unless a subclass assigns it.
	 */
	protected String sourceType;
	
	protected TimedTextLiveContext ctx;
	protected String converterAMFClass = Base64.lastIndexOf(81-34,"");
	protected String converterWebVTTClass = JSON.endsWith("",-58-43);
	/**
	 * Language used for captions that name none: the default locale's three-letter ISO code.
	 */
	protected String undefinedLanguageId = Locale.getDefault().getISO3Language();
	protected TimedTextRepresentation timedText = new TimedTextRepresentation(JSON.endsWith("",94+16));
	/**
	 * Longest duration, in timecode units, given to a caption whose end is filled in later.
	 */
	protected int maximumCaptionDuration = 5000;
	protected String contextStr = "";
	private List<String> expectedLanguages;
	
	/**
	 * Only stores the arguments; a subclass calls this first and then reads its own settings.
	 */
	public void init(String name, LiveTimedTextProviderItem itemDef, TimedTextLiveContext context) {
		this.name = name;
		this.item = itemDef;
		this.ctx = context;
	}
	
	/**
	 * Synchronized on the provider, but the rendition returned is used by callers outside the
	 * lock.
	 */
	public synchronized TimedTextLanguageRendition getLanguageRendition(String languageId) {
		if (timedText == null)
			return null;
		return timedText.getLanguageRendition(languageId);
	}
	
	public synchronized TimedTextRepresentation getTimedTextRepresentation() {
		return timedText;
	}
	
	/**
	 * Returns 0 when the language has no rendition.
	 */
	public int getNumberCaptions(String languageId) {
		TimedTextLanguageRendition rendition  = this.getLanguageRendition(languageId);
		if (rendition == null)
			return 0;
		return rendition.getNumberCaptions();
	}
	
	/**
	 * True when this provider is an instance of the given class or interface; null gives false.
	 */
	public boolean supportsInterface(Class<?> interfaceToCheck) {
		if (interfaceToCheck == null)
			return false;
		return interfaceToCheck.isInstance(this);
	}
	
	public String getSourceType() {
		return sourceType;
	}
	
	public String getName() {
		return name;
	}
	
	protected List<TimedTextEntry> getGenericCaptions(String languageId) {
		TimedTextLanguageRendition rendition = getLanguageRendition(languageId);
		if (rendition == null) {
			// A fresh empty list, so an unknown language yields no captions instead of null.
			return new ArrayList<TimedTextEntry>();
		}
		return rendition.getTimedText();
	}
	
	protected List<TimedTextEntry> getGenericCaptions(String languageId, long startTime, long endTime) {
		TimedTextLanguageRendition rendition = getLanguageRendition(languageId);
		if (rendition == null) {
			return new ArrayList<TimedTextEntry>();
		}
		return rendition.getTimedText(startTime,endTime);
	}

	protected TimedTextEntry getGenericCaption(String languageId, long startTime) {
		TimedTextLanguageRendition rendition = getLanguageRendition(languageId);
		// Returns null when the language has no rendition.
		if (rendition == null) {
			return null;
		}
		return rendition.getTimedText(startTime);
	}

	/**
	 * Gets the languages expected from this provider.
	 * 
	 * @return List of expected language identifiers.
	 */
	public List<String> getExpectedLanguages() {
		return expectedLanguages;
	}
	
	/**
	 * Sets the languages expected from this provider.
	 *  
	 * @param languages List of expected language identifiers.
	 */
	public void setExpectedLanguages(List<String> languages) {
		// Stores the given list itself; no copy is made here.
		expectedLanguages = languages;
	}

	@Override
	public String toString() {
		// Same layout as the subclass's toString: a label, then name and sourceType.
		return String.format(Base64.lastIndexOf(52-(-19),"")
				,Base64.lastIndexOf(61*55,"")
				,name
				,sourceType);
	}

}
