/*
 * Exercises VOD caption handling in a temporary virtual host with a "vod" application. A timed
 * text delegate chooses among caption providers by requested language, and converters turn plain
 * caption entries into AMF events, WebVTT cues and CEA-608 commands, which a CEA-608 decoder reads
 * back into entries. The virtual host, its home and the application instance are shared static
 * state, made once before the tests and shut down after them. Helpers build a reader context, a
 * provider preloaded with one caption per language, and a fixed list of three captions that two
 * tests convert.
 */
package com.lanteza.wms.timedtext.vod.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.timedtext.amf.ITimedTextAMFConverter;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFConverterFactory;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.amf.TimedTextToAMFConverter;
import com.lanteza.wms.timedtext.cea608.CEA608Command;
import com.lanteza.wms.timedtext.cea608.CEA608ToTimedTextConverter;
import com.lanteza.wms.timedtext.cea608.ClosedCaptionCEA608Utils;
import com.lanteza.wms.timedtext.cea608.ITimedTextCEA608Converter;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608ConverterFactory;
import com.lanteza.wms.timedtext.cea608.TimedTextToCEA608Converter;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.ITimedTextWebVTTConverter;
import com.lanteza.wms.timedtext.webvtt.TimedTextToWebVTTConverter;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTConverterFactory;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * VOD captions: the media reader's timed text delegate picks the caption provider of each requested language, and a
 * provider hands its captions to the converters its settings name, for AMF data events, WebVTT cues and CEA-608.
 */
public class VODCaptionsTest
{
	/**
	 * Names both the virtual host and the prefix of its temporary home directory.
	 */
	private static final String VHOST = "vodcaptionstest";
	private static File home = null;
	private static IVHost vhost = null;
	private static IApplicationInstance appInstance = null;

	@BeforeClass
	public static void startVHost() throws Exception
	{
		home = Files.createTempDirectory(VHOST).toFile();
		new File(home, "vod").mkdirs();
		vhost = VHostSingleton.getInstance(VHOST, true);
		VHostSingleton.init(VHOST, home.getAbsolutePath() + File.separator);
		appInstance = vhost.getApplication("vod").getAppInstance("_definst_");
	}

	@AfterClass
	public static void stopVHost()
	{
		VHostSingleton.shutdown(VHOST);
		new File(home, "vod").delete();
		home.delete();
	}

	private static TimedTextMediaReaderContext context(TimedTextRequest request)
	{
		// Every context points at the temporary home and a movie.mp4 file of type mp4 in the
		// shared application instance; only the request differs between callers.
		return new TimedTextMediaReaderContext(null, null, appInstance, home.getPath(), "movie.mp4", "mp4", null, request);
	}

	// a provider as the delegate creates it, with the captions indexing its caption file gives it
	private static IVODTimedTextProvider provider(String name, String className, TimedTextMediaReaderContext ctx, String... languages)
	{
		// The provider is built from a settings item giving its name, "file" and the class to
		// instantiate. The cast below requires that class to extend VODTimedTextProviderBase.
		IVODTimedTextProvider provider = VODTimedTextProviderFactory.createInstance(null, ctx, new VODTimedTextProviderItem(name, "file", className));
		// Each language gets a rendition holding one caption from 0 to 1000 ms whose text is the
		// language code. Renditions are added in argument order, so the first language argument is
		// the provider's first language.
		for (String language : languages)
		{
			TimedTextLanguageRendition rendition = new TimedTextLanguageRendition(language);
			rendition.addTimedText(new TimedTextEntry(0, 1000, language));
			((VODTimedTextProviderBase)provider).getTimedTextRepresentation().addLanguageRendition(language, rendition);
		}
		return provider;
	}

	private static List<TimedTextEntry> captions()
	{
		// Three captions in milliseconds: 1000 to 3000 with italics, one whose start and end are
		// both 3000 with a line break, and 9000 to 11000.
		return Arrays.asList(new TimedTextEntry(1000, 3000, "Hello <i>there</i>"), new TimedTextEntry(3000, 3000, "one<br/>two"), new TimedTextEntry(9000, 11000, "Bye"));
	}

	@Test
	public void theDelegatePicksTheProviderOfEachRequestedLanguage()
	{
		TimedTextRequest request = new TimedTextRequest();
		TimedTextMediaReaderContext ctx = context(request);
		// Built from the context alone, before any provider is set.
		IVODTimedTextDelegate delegate = VODTimedTextDelegateFactory.createInstance(null, ctx, VODTimedTextDelegateBasic.class.getName());
		// the application lists no provider: none is made
		assertTrue(delegate.getTimedTextProviders().isEmpty());

		IVODTimedTextProvider srt = provider("srt", VODCaptionProviderSRT.class.getName(), ctx, "eng");
		IVODTimedTextProvider vtt = provider("webvtt", VODCaptionProviderWebVTT.class.getName(), ctx, "fra", "eng");
		delegate.setTimedTextProviders(Arrays.asList(srt, vtt));
		// Asked for WebVTT providers of fra, only vtt qualifies, since srt was given only eng.
		assertEquals(Arrays.asList(vtt), delegate.getVODTimedTextProviders(ITimedTextProviderWebVTT.class, "fra"));

		// one language at most: the first requested one a provider has
		request.setLanguageIDs(new ArrayList<String>(Arrays.asList("deu", "fra", "eng")));
		// deu has no provider, so fra, the next requested language, is taken from vtt. The search
		// stops there even though eng is also requested.
		Map<String, IVODTimedTextProvider> selected = delegate.determineCaptionLanguages(request, ITimedTextProviderWebVTT.class);
		assertEquals(1, selected.size());
		assertTrue(selected.get("fra") == vtt);

		// nothing requested: the first language of the first provider
		selected = delegate.determineCaptionLanguages(new TimedTextRequest(), ITimedTextProviderWebVTT.class);
		assertEquals(1, selected.size());
		assertTrue(selected.get("eng") == srt);
	}

	@Test
	public void captionsAreConvertedToAMFWebVTTAndCEA608()
	{
		TimedTextMediaReaderContext ctx = context(new TimedTextRequest());
		TimedTextRepresentation timedText = new TimedTextRepresentation("caption");

		ITimedTextAMFConverter amf = TimedTextAMFConverterFactory.createInstance(ctx, TimedTextToAMFConverter.class.getName());
		// The tags are dropped and the line break becomes a newline in the AMF text.
		List<TimedTextAMF> amfCaptions = amf.convertTimedTextToAMF(timedText, "eng", captions());
		assertEquals("Hello there", amfCaptions.get(0).getText());
		assertEquals("one\ntwo", amfCaptions.get(1).getText());
		// a caption without an end shows for the maximum caption duration
		assertEquals(8000, amfCaptions.get(1).getEndTime());
		assertEquals(TimedTextToAMFConverter.TEXT_TYPE, amfCaptions.get(2).getTextType());
		assertEquals("eng", amfCaptions.get(2).getLanguageId());
		// the AMF captions seen as a data track: caption n is sample n
		TimedTextLanguageRenditionAMF track = new TimedTextLanguageRenditionAMF("eng");
		track.addTimedText(amfCaptions);
		// Sample 2 is the third caption, which starts at 9000, and 8999 falls before it, so it
		// maps to sample 1. The size of sample 2 is 3, the length of Bye. The duration 11.0 is the
		// last caption's end, 11000 ms, in seconds.
		assertEquals(9000, track.sampleToTimecode(2));
		assertEquals(1, track.timecodeToSample(8999));
		assertEquals(3, track.sampleToSize(2));
		assertEquals(11.0, track.getDuration(), 0);

		ITimedTextWebVTTConverter webVTT = TimedTextWebVTTConverterFactory.createInstance(ctx, TimedTextToWebVTTConverter.class.getName());
		List<TimedTextWebVTT> cues = webVTT.convertTimedTextToWebVTT(timedText, "eng", captions());
		// Each cue is a hours:minutes:seconds.milliseconds range, the converted text and a blank
		// line. The second cue ends at 8000, like its AMF caption.
		assertEquals("00:00:01.000 --> 00:00:03.000\nHello there\n\n", TimedTextConversionUtils.formatWebVTTCaption(cues.get(0)));
		assertEquals("00:00:03.000 --> 00:00:08.000\none\ntwo\n\n", TimedTextConversionUtils.formatWebVTTCaption(cues.get(1)));

		// CEA-608 pop-on captions, each cleared at its end when the next does not follow at once; a decoder reads them back
		ITimedTextCEA608Converter cea608 = TimedTextCEA608ConverterFactory.createInstance(ctx, TimedTextToCEA608Converter.class.getName());
		List<TimedTextCEA608> commands = cea608.convertTextCaptionsToCEA608(timedText, "eng", captions());
		CEA608ToTimedTextConverter decoder = new CEA608ToTimedTextConverter();
		decoder.setSkipParityWarnings(true);
		for (TimedTextCEA608 command : commands)
			decoder.processNext(command);
		decoder.flush();
		List<String> decoded = new ArrayList<String>();
		for (TimedTextEntry entry : decoder.getPendingCaptions())
			decoded.add(entry.getStartTime() + " " + entry.getText());
		// Each decoded entry shows its start time and text. The first caption ends at 3000, where
		// the second starts, so no clear comes between them. The second caption's own end is 3000
		// and the next starts at 9000, so an empty entry clears at 3000. Bye is cleared at 11000,
		// as nothing follows it.
		assertEquals("[1000 Hello there, 3000 one\ntwo, 3000 , 9000 Bye, 11000 ]", decoded.toString());
	}

	@Test
	public void aLanguageWithoutAMFCaptionsGetsAnEmptySet()
	{
		// indexing converted the English captions to AMF; the file has no French
		TimedTextMediaReaderContext ctx = context(new TimedTextRequest());
		// Converted with no representation passed, the English AMF set holds all three captions.
		TimedTextLanguageRenditionAMF eng = new TimedTextLanguageRenditionAMF("eng");
		eng.addTimedText(TimedTextAMFConverterFactory.createInstance(ctx, TimedTextToAMFConverter.class.getName()).convertTimedTextToAMF(null, "eng", captions()));
		VODCaptionProviderMP4_3GPP mp4 = (VODCaptionProviderMP4_3GPP)provider("mp4", VODCaptionProviderMP4_3GPP.class.getName(), ctx, "eng");
		VODCaptionProviderSRT srt = (VODCaptionProviderSRT)provider("srt", VODCaptionProviderSRT.class.getName(), ctx, "eng");
		VODCaptionProviderWebVTT vtt = (VODCaptionProviderWebVTT)provider("webvtt", VODCaptionProviderWebVTT.class.getName(), ctx, "eng");
		VODCaptionProviderTTML ttml = (VODCaptionProviderTTML)provider("ttml", VODCaptionProviderTTML.class.getName(), ctx, "eng");
		// Each of the four provider types gets the same English set in its convertedAMF map and
		// nothing for fra.
		mp4.convertedAMF.put("eng", eng);
		srt.convertedAMF.put("eng", eng);
		vtt.convertedAMF.put("eng", eng);
		ttml.convertedAMF.put("eng", eng);
		for (ITimedTextProviderAMF provider : Arrays.<ITimedTextProviderAMF>asList(mp4, srt, vtt, ttml))
		{
			// eng yields one caption for the given window. fra, absent from the map, yields an
			// empty map rather than failing, and the provider's class name labels the assertion.
			assertEquals(1, provider.getTimedTextAMF("eng", 1000, 1000).getTimedTextMap().size());
			assertTrue(provider.getClass().getSimpleName(), provider.getTimedTextAMF("fra", 1000, 1000).getTimedTextMap().isEmpty());
		}
	}

	@Test
	public void aBackspaceBeforeAnyCharacterErasesNothing()
	{
		// a backspace before any character or cursor move (as when decoding starts mid-stream), then a pop-on "Hi"
		short[] codes = {0x1421, ClosedCaptionCEA608Utils.CONTROLCODES_RCL[0], 0x4869, ClosedCaptionCEA608Utils.CONTROLCODES_EOC[0]};
		CEA608Command[] commands = new CEA608Command[codes.length];
		for (int i = 0; i < codes.length; i++)
			commands[i] = new CEA608Command((short)0, codes[i]);
		CEA608ToTimedTextConverter decoder = new CEA608ToTimedTextConverter();
		decoder.setSkipParityWarnings(true);
		// All codes go in as one timed command at 1000. The decoded text being exactly Hi shows
		// the backspace removed nothing and left the later characters in place.
		decoder.processNext(new TimedTextCEA608(1000, 1000, commands));
		decoder.flush();
		assertEquals("Hi", decoder.getPendingCaptions().get(0).getText());
	}
}
