package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;

import java.util.HashSet;
import java.util.Set;

/**
 * The VOD timed text delegate a media reader creates (VODTimedTextDelegateFactory): on init it creates the timed text
 * providers the application lists, each one once, and keeps those that can provide timed text for the media.
 */
public class VODTimedTextDelegateBasic extends VODTimedTextDelegateBase
{
	private Set<String> createdSelections = new HashSet<String>();

	@Override
	public void init(IMediaReader mediaReader, TimedTextMediaReaderContext ctx)
	{
		super.init(mediaReader, ctx);
		this.supportedInterface = IVODTimedTextProvider.class;
		initializeTimedTextProviders();
	}

	@Override
	public void initializeTimedTextProviders()
	{
		// Cleared before the base pass, so each call creates every selection again, once.
		this.createdSelections.clear();
		super.initializeTimedTextProviders();
	}

	@Override
	protected boolean shouldCreateTimedTextProvider(String providerSelection, VODTimedTextProviderItem defaultVodItem)
	{
		// Set.add returns false for a selection seen before, so a repeated selection is skipped.
		return this.createdSelections.add(providerSelection);
	}
}
