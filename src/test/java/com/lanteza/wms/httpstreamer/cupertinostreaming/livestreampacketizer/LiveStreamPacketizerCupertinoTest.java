package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerTestSupport;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * HLS live: a published stream's packets, handed to the stream's LiveStreamPacketizerCupertino as the stream
 * map does, are cut into chunks at key frames about every chunk duration target (10 s); the packetizer keeps
 * the chunks, its chunk list and the subtitle list the adapter serves.
 */
public class LiveStreamPacketizerCupertinoTest
{

	private HTTPStreamerTestSupport support = new HTTPStreamerTestSupport();
	private LiveStreamPacketizerCupertino packetizer = new LiveStreamPacketizerCupertino();
	private MediaStreamLive stream = new MediaStreamLive();

	@Before
	public void setUp()
	{
		support.appAnswers.put("getLiveStreamPacketizerProperties", new WMSProperties());
		support.appAnswers.put("getTimedTextProperties", new WMSProperties());
		support.appAnswers.put("getStreamProperties", new WMSProperties());
		HTTPStreamerApplicationContextCupertinoStreamer appContext = new HTTPStreamerApplicationContextCupertinoStreamer();
		appContext.init(support.appInstance, new HTTPStreamerItem("cupertinostreaming", HTTPStreamerAdapterCupertinoStreamer.class.getName()));
		support.appAnswers.put("getHTTPStreamerApplicationContext", appContext);

		stream.init(new MediaStreamMap(support.appInstance), 0, new WMSProperties());
		stream.setName("myStream");
		// the codecs a publisher announced (RTPTrack, the transcoder and the live receiver set them)
		stream.setPublishVideoCodecId(7);
		stream.setPublishAudioCodecId(10);
		packetizer.init("myStream", "cupertinostreamingpacketizer", support.appInstance, new LiveStreamPacketizerItem("cupertinostreamingpacketizer", LiveStreamPacketizerCupertino.class.getName()));
		packetizer.startStream(stream);
	}

	@After
	public void tearDown()
	{
		packetizer.shutdown();
		support.shutdown();
	}

	@Test
	public void publishedStreamIsCutIntoChunksAtKeyFrames()
	{
		// Key frames fall every 2 s, so chunks start at 0, 10000 and 20000 ms; the last video
		// frame is at 24960 ms, so the third chunk is never closed.
		HTTPStreamerTestSupport.publish(packetizer, stream, 25000);

		assertFalse(packetizer.isEmptyPlaylist());
		LiveStreamPacketizerCupertinoChunk first = packetizer.getChunkByFilename("media_1.ts");
		assertNotNull(first);
		assertEquals(0, first.getStartTimecode());
		assertEquals(10000, first.getDuration());
		assertTrue(first.getVideoKeyCount() >= 1);
		assertTrue(first.getAudioCount() > 0);
		LiveStreamingCupertinoBlock block = first.getBlockList().get(0);
		// Each chunk is MPEG-TS: 188-byte packets, each beginning with the sync byte 0x47.
		assertEquals(0x47, block.getBuffer()[block.getOffset()] & 0xFF);
		assertEquals(0, first.getSize() % 188);

		LiveStreamPacketizerCupertinoChunk second = packetizer.getChunkByFilename("media_2.ts");
		assertNotNull(second);
		assertEquals(10000, second.getStartTimecode());
		// the chunk being filled is not served yet
		assertNull(packetizer.getChunkByFilename("media_3.ts"));
	}

	@Test
	public void subtitleListHasAnEntryPerServedChunk()
	{
		// Before any chunk is served the list is an empty string, not a header with no entries.
		assertEquals("", packetizer.getSubtitlelistStr("eng"));
		HTTPStreamerTestSupport.publish(packetizer, stream, 25000);

		// target duration, media sequence of the first chunk, then the duration (and name) of each served chunk
		String[] lines = packetizer.getSubtitlelistStr("eng").split("\n");
		// A first line, the target duration and the media sequence, then two lines for each of the
		// two served chunks: 3 + 2 × 2 = 7.
		assertEquals(7, lines.length);
		assertEquals("10", lines[1]);
		assertEquals("1", lines[2]);
		assertEquals("10", lines[3]);
		assertEquals("10", lines[5]);
	}
}
