package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerTestSupport;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.io.ByteArrayOutputStream;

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
	private static final byte[] SPS = {0x67, 0x42, (byte)0xC0, 0x0D, (byte)0xD9, 0x41, 0x41, (byte)0xFA, 0x10, 0x00, 0x00, 0x03, 0x00, 0x10, 0x00, 0x00, 0x03, 0x03, (byte)0xC8, (byte)0xF1, 0x42, (byte)0xA4, (byte)0x80};
	private static final byte[] PPS = {0x68, (byte)0xCB, (byte)0x83, (byte)0xCB, 0x20};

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

	private void send(int type, long timecode, byte[] data)
	{
		AMFPacket packet = new AMFPacket(type, 1, data);
		packet.setAbsTimecode(timecode);
		packetizer.handlePacket(stream, packet);
	}

	private void publish(long durationMillis)
	{
		ByteArrayOutputStream avcc = new ByteArrayOutputStream();
		avcc.write(0x17);
		avcc.write(0);
		avcc.write(0); avcc.write(0); avcc.write(0);
		avcc.write(1); avcc.write(SPS[1]); avcc.write(SPS[2]); avcc.write(SPS[3]); avcc.write(0xFF); avcc.write(0xE1);
		avcc.write(0); avcc.write(SPS.length); avcc.write(SPS, 0, SPS.length);
		avcc.write(1); avcc.write(0); avcc.write(PPS.length); avcc.write(PPS, 0, PPS.length);
		send(9, 0, avcc.toByteArray());
		send(8, 0, new byte[] {(byte)0xAF, 0x00, 0x12, 0x10});

		long audioTime = 0;
		for (long videoTime = 0; videoTime < durationMillis; videoTime += 40)
		{
			boolean key = videoTime % 2000 == 0;
			byte[] frame = new byte[5 + 4 + 200];
			frame[0] = (byte)(key ? 0x17 : 0x27);
			frame[1] = 1;
			frame[8] = (byte)200;
			frame[9] = (byte)(key ? 0x65 : 0x41);
			send(9, videoTime, frame);
			for (; audioTime <= videoTime; audioTime += 23)
			{
				byte[] aac = new byte[2 + 30];
				aac[0] = (byte)0xAF;
				aac[1] = 1;
				send(8, audioTime, aac);
			}
		}
	}

	@Test
	public void publishedStreamIsCutIntoChunksAtKeyFrames()
	{
		publish(25000);

		assertFalse(packetizer.isEmptyPlaylist());
		LiveStreamPacketizerCupertinoChunk first = packetizer.getChunkByFilename("media_1.ts");
		assertNotNull(first);
		assertEquals(0, first.getStartTimecode());
		assertEquals(10000, first.getDuration());
		assertTrue(first.getVideoKeyCount() >= 1);
		assertTrue(first.getAudioCount() > 0);
		LiveStreamingCupertinoBlock block = first.getBlockList().get(0);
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
		assertEquals("", packetizer.getSubtitlelistStr("eng"));
		publish(25000);

		// target duration, media sequence of the first chunk, then the duration (and name) of each served chunk
		String[] lines = packetizer.getSubtitlelistStr("eng").split("\n");
		assertEquals(7, lines.length);
		assertEquals("10", lines[1]);
		assertEquals("1", lines[2]);
		assertEquals("10", lines[3]);
		assertEquals("10", lines[5]);
	}
}
