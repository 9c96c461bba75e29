/*
 * Interface for one named VOD timed text source, set up from its configuration item, a media
 * reader and its context. It indexes its captions, lists the languages it supports and tells which
 * interfaces it supports.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

import java.util.List;

public interface IVODTimedTextProvider
{
	public void init(String name, VODTimedTextProviderItem item, IMediaReader mediaReader, TimedTextMediaReaderContext ctx);
	public void indexTimedText();
	public boolean canProvideTimedText();
	public String getName();
	public List<String> getSupportedLanguageIDs();
	public boolean supportsLanguage(String languageId);
	public boolean supportsInterface(Class<?> clazz);
}
