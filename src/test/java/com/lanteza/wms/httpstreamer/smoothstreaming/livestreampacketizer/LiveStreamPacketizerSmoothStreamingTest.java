package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerTestSupport;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerAdapterSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Smooth Streaming live: a published stream's packets, handed to its LiveStreamPacketizerSmoothStreaming as the
 * stream map does, are cut into fragments (video at key frames, audio about every 2 s; times in 100 ns units).
 * The fragment headers are MP4 boxes whose names the code hides, so the writer fails there and the tests follow
 * the fragments as the packetizer hands them to its repeater list and, for serving, as the packet handler hands
 * each finished fragment with its header to the packetizer.
 */
public class LiveStreamPacketizerSmoothStreamingTest
{

	private HTTPStreamerTestSupport support = new HTTPStreamerTestSupport();
	private LiveStreamPacketizerSmoothStreaming packetizer = new LiveStreamPacketizerSmoothStreaming();
	private MediaStreamLive stream = new MediaStreamLive();

	@Before
	public void setUp()
	{
		support.appAnswers.put("getLiveStreamPacketizerProperties", new WMSProperties());
		support.appAnswers.put("getStreamProperties", new WMSProperties());
		HTTPStreamerApplicationContextSmoothStreamer appContext = new HTTPStreamerApplicationContextSmoothStreamer();
		appContext.init(support.appInstance, new HTTPStreamerItem("smoothstreaming", HTTPStreamerAdapterSmoothStreamer.class.getName()));
		support.appAnswers.put("getHTTPStreamerApplicationContext", appContext);

		stream.init(new MediaStreamMap(support.appInstance), 0, new WMSProperties());
		stream.setName("myStream");
		packetizer.init("myStream", "smoothstreamingpacketizer", support.appInstance, new LiveStreamPacketizerItem("smoothstreamingpacketizer", LiveStreamPacketizerSmoothStreaming.class.getName()));
		packetizer.startStream(stream);
	}

	@After
	public void tearDown()
	{
		packetizer.shutdown();
		support.shutdown();
	}

	// "start@time" of each fragment start (1) and end (4) step, and the number of samples (2) in between
	private static String steps(List<SmoothStreamingRepeaterHolder> items)
	{
		StringBuilder sb = new StringBuilder();
		int samples = 0;
		for (SmoothStreamingRepeaterHolder item : items)
		{
			if (item.getRepeaterType() == 2)
			{
				samples++;
				continue;
			}
			if (samples > 0)
				sb.append(samples).append(' ');
			samples = 0;
			sb.append(item.getRepeaterType()).append('@').append(item.getStartTime()).append(' ');
		}
		return (samples > 0 ? sb.append(samples) : sb).toString().trim();
	}

	@Test
	public void publishedStreamIsCutIntoFragments()
	{
		HTTPStreamerTestSupport.publish(packetizer, stream, 7000);

		List<SmoothStreamingRepeaterHolder> video = new ArrayList<SmoothStreamingRepeaterHolder>();
		packetizer.getRepeaterVideoItems(video, -1);
		// cleared at the start, then a fragment of 50 frames per key frame, ended by the next key frame
		assertEquals("5@0 1@0 50 4@0 1@20000000 50 4@20000000 1@40000000 50 4@40000000 1@60000000 25", steps(video));
		assertEquals(video.get(video.size() - 1).getSequence(), packetizer.getRepeaterVideoLastSeqence());

		List<SmoothStreamingRepeaterHolder> audio = new ArrayList<SmoothStreamingRepeaterHolder>();
		packetizer.getRepeaterAudioItems(audio, -1);
		// a new audio fragment with the first frame more than 2 s after the fragment's start
		assertTrue(steps(audio).startsWith("5@0 1@0 87 4@0 1@20010000 87 4@20010000 1@40020000 87 4@40020000 1@60030000"));

		// from a sequence number on
		List<SmoothStreamingRepeaterHolder> tail = new ArrayList<SmoothStreamingRepeaterHolder>();
		packetizer.getRepeaterVideoItems(tail, video.get(video.size() - 3).getSequence());
		assertEquals(3, tail.size());
	}

	// a finished fragment as the packet handler hands it over: started, its samples, ended, then its header
	private void finishVideoFragment(long start, long end, byte[] header, byte[] sample)
	{
		packetizer.startFragmentVideo(start);
		SmoothStreamingMediaPacket packet = new SmoothStreamingMediaPacket();
		packet.setType(9);
		packet.setTimecode(start);
		packet.getFragmentList().addPacketFragment(new PacketFragment(sample, 0, sample.length));
		packetizer.addFragmentVideoMediaPacket(start, packet);
		packetizer.endFragmentVideo(start, end);
		SmoothStreamingFragmentHeader fragmentHeader = new SmoothStreamingFragmentHeader();
		fragmentHeader.setHeaderData(new PacketFragment(header, 0, header.length));
		SmoothStreamingMediaInfoVideo info = new SmoothStreamingMediaInfoVideo();
		info.setVideoBitrate(800000);
		packetizer.setFragmentVideoHeader(start, fragmentHeader, info);
	}

	@Test
	public void finishedFragmentsAreServedByTheirStartTime()
	{
		byte[] header = {1, 2, 3};
		byte[] sample = {4, 5, 6, 7};
		finishVideoFragment(0, 20000000, header, sample);
		finishVideoFragment(20000000, 40000000, new byte[] {8}, new byte[] {9});

		// header then samples
		PacketFragmentList fragment = packetizer.getVideoPacket(0, false);
		assertEquals(7, fragment.size());
		assertSame(header, fragment.getFragments().get(0).getBuffer());
		assertSame(sample, fragment.getFragments().get(1).getBuffer());

		// another bitrate's key frames may lie up to the alignment tolerance (ms) away
		assertEquals(2, packetizer.getVideoPacket(20000000 + 500000, false, 100).size());
		assertNull(packetizer.getVideoPacket(20000000 + 5000000, false, 100));
		assertNull(packetizer.getVideoPacket(20000000 + 500000, false));

		assertEquals(800000, packetizer.getVideoBitrate());
		assertEquals(4000, packetizer.getPlaylistDuration());
		assertTrue(packetizer.testPlaylistDuration(4000));
		assertFalse(packetizer.testPlaylistDuration(20000));
		assertTrue(packetizer.isXMLIsVideo());
		assertFalse(packetizer.isXMLIsAudio());
	}

	@Test
	public void dvrWindowIsGivenInTicks()
	{
		// the property names are hidden (""), so the one value stands for each numeric property: a 30 s DVR window
		LiveStreamPacketizerItem item = new LiveStreamPacketizerItem("smoothstreamingpacketizer", LiveStreamPacketizerSmoothStreaming.class.getName());
		item.getProperties().setProperty("", "30");
		packetizer.shutdown();
		packetizer = new LiveStreamPacketizerSmoothStreaming();
		packetizer.init("myStream", "smoothstreamingpacketizer", support.appInstance, item);
		packetizer.startStream(stream);
		finishVideoFragment(0, 20000000, new byte[] {1}, new byte[] {2});
		// major and minor version, read-ahead size, then the window in 100 ns units
		assertEquals("303030" + 30 * 10000000L + "\n", packetizer.getXMLSmoothStreamingMedia());
	}
}
