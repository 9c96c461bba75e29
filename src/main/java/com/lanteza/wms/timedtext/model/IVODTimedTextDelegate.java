/*
 * Interface for the object that manages a media reader's VOD timed text providers. It is set up
 * from the reader and its context, creates, indexes and lists the providers, and filters them by
 * interface and language. For a caption request it returns a string-keyed map of providers.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

import java.util.List;
import java.util.Map;

public interface IVODTimedTextDelegate
{
	public void init(IMediaReader mediaReader, TimedTextMediaReaderContext ctx);
	public void initializeTimedTextProviders();
	public void indexTimedText();
	public void setTimedTextProviders(List<IVODTimedTextProvider> providers);
	public List<IVODTimedTextProvider> getTimedTextProviders();
	public List<IVODTimedTextProvider> getTimedTextProviders(Class<?> clazz);
	public List<IVODTimedTextProvider> getVODTimedTextProviders(Class<?> clazz, String langCode);
	public Map<String, IVODTimedTextProvider> determineCaptionLanguages(TimedTextRequest timedTextRequest, Class<?> oneClass);
}
