package com.lanteza.wms.timedtext.live.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;

import org.junit.Test;

/**
 * Live captions: the live caption provider (created as the Cupertino packetizer creates the provider of its ingest
 * type) collects the captions of each language, ends a caption when the next one comes, and drops the ended ones.
 */
public class LiveCaptionProviderOnTextDataTest
{
	@Test
	public void captionsAreEndedByTheNextOneAndPurgedOnceOver()
	{
		LiveTimedTextProviderItem item = new LiveTimedTextProviderItem("ontextdata", "live", "ontextdata", LiveCaptionProviderOnTextData.class.getName());
		ILiveTimedTextProvider provider = LiveTimedTextProviderFactory.createInstance(new TimedTextLiveContext(null), item);
		assertTrue(provider.supportsInterface(ITimedTextProviderWebVTT.class));

		provider.addGenericCaption("eng", new TimedTextEntry(1000, 1000, "one"));
		provider.addGenericCaption("eng", new TimedTextEntry(2000, 2000, "two"));
		provider.addGenericCaption("eng", new TimedTextEntry(9000, 9000, "three"));
		provider.addGenericCaption("fra", new TimedTextEntry(1500, 1500, "un"));

		// a caption lasts until just before the next one, at most the maximum caption duration (5 s)
		TimedTextLanguageRendition eng = provider.getLanguageRendition("eng");
		// "one" ends at 2000 − 1 = 1999; "two" is capped at 2000 + 5000 = 7000, before "three" at
		// 9000; "three" has no follower and ends at its start.
		assertEquals("[{1000-1999 one}, {2000-7000 two}, {9000-9000 three}]", eng.getTimedText().toString());
		assertEquals("[{2000-7000 two}]", eng.getTimedText(2500, 8000).toString());
		assertEquals("two", eng.getTimedText(6999).getText());
		// 8000 lies in the gap between 7000 and 9000.
		assertEquals(null, eng.getTimedText(8000));

		// A caption ending exactly at the purge time stays; one millisecond later it goes.
		provider.purgeCaptions(7000);
		assertEquals("[{2000-7000 two}, {9000-9000 three}]", eng.getTimedText().toString());
		// a caption no other one has ended yet is over at its start
		assertEquals(0, provider.getLanguageRendition("fra").getNumberCaptions());
		provider.purgeCaptions(7001);
		assertEquals("[{9000-9000 three}]", eng.getTimedText().toString());
	}
}
