package com.lanteza.wms.stream.publish;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Publishing from server-side code: a Stream republishes a live stream of the application instance through its Publisher.
 */
public class StreamTest
{
	private static final String VHOST = "streamtest";
	private static File home = null;
	private static IVHost vhost = null;

	// the source stream: the packets its live receiver would hand on (the receiver itself checks the licence)
	public static class SourceStream extends MediaStreamLive
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();

		/**
		 * A copy taken under the lock, so the caller can walk it while the test thread keeps
		 * adding packets.
		 */
		public synchronized List<AMFPacket> getPlayPackets()
		{
			return new ArrayList<AMFPacket>(packets);
		}

		/**
		 * Throws on an empty list: a key frame must be added before the stream is played.
		 */
		public synchronized AMFPacket getLastKeyFrame()
		{
			return packets.get(0);
		}

		synchronized void add(int type, long timecode, byte[] data)
		{
			AMFPacket packet = new AMFPacket(type, 1, data);
			packet.setAbsTimecode(timecode);
			// Sequence numbers run from 1 in the order packets are added.
			packet.setSeq(packets.size() + 1);
			packets.add(packet);
		}
	}

	// the stream the publisher publishes to, as far as this test looks: the video it gets (a live stream's
	// receiver would check the licence here)
	public static class RepublishedStream extends MediaStreamDisconnected
	{
		ByteArrayOutputStream video = new ByteArrayOutputStream();

		/**
		 * The publisher writes here from its own thread while the test reads the bytes.
		 */
		public synchronized void addVideoData(byte[] data, int offset, int size)
		{
			video.write(data, offset, size);
		}
	}

	@BeforeClass
	public static void startVHost() throws Exception
	{
		home = Files.createTempDirectory(VHOST).toFile();
		new File(home, "live").mkdirs();
		vhost = VHostSingleton.getInstance(VHOST, true);
		VHostSingleton.init(VHOST, home.getAbsolutePath() + File.separator);
		// Stream types are looked up by name: "source" makes a SourceStream, "republished" a
		// RepublishedStream.
		vhost.getStreamTypes().getStreamDefs().put("source", new StreamItem("source", SourceStream.class.getName(), MediaStreamLivePlay.class.getName()));
		vhost.getStreamTypes().getStreamDefs().put("republished", new StreamItem("republished", RepublishedStream.class.getName(), null));
	}

	@AfterClass
	public static void stopVHost()
	{
		VHostSingleton.shutdown(VHOST);
		new File(home, "live").delete();
		home.delete();
	}

	/**
	 * Polls for up to 100 × 20 ms = 2 s and returns quietly on timeout; the assertion after it
	 * reports the failure.
	 */
	private static void waitFor(Publisher publisher, long videoTimecode) throws InterruptedException
	{
		for (int i = 0; i < 100 && publisher.getLastVideoTimecode() != videoTimecode; i++)
			Thread.sleep(20);
	}

	@Test
	public void republishesALiveStream() throws Exception
	{
		Stream stream = Stream.createInstance(vhost, "live", "republished");
		assertNotNull(stream);
		Publisher publisher = stream.getPublisher();
		publisher.setStreamType("republished");
		IApplicationInstance appInstance = publisher.getAppInstance();

		SourceStream source = (SourceStream)appInstance.getStreams().getStreamClientless(appInstance.getStreams().getNextStreamIndex(), "source");
		source.setOpen(true);
		source.setName("camera");
		// 0x12 and 0x22 carry FLV frame types 1 (key) and 2 (inter) in their high four bits; type
		// 8 is audio.
		source.add(9, 1000, new byte[]{0x12, 1, 2});
		source.add(8, 1010, new byte[]{0x2f, 3, 4});
		source.add(9, 1040, new byte[]{0x22, 5, 6});

		stream.play("camera", -1, -1, true);
		assertNotNull(appInstance.getStreams().getStream("republished"));

		// the stream starts with the source's key frame, at timecode 0 (the time of the source's newest packet);
		// further video waits for the next key frame
		waitFor(publisher, 0);
		assertEquals(0, publisher.getLastVideoTimecode());
		// The next key frame: 1080 − 1040 = 40 after the newest packet at play time.
		source.add(9, 1080, new byte[]{0x12, 7, 8});
		waitFor(publisher, 40);
		assertEquals(40, publisher.getLastVideoTimecode());
		byte[] video = ((RepublishedStream)publisher.getStream()).video.toByteArray();
		// Only the two key frames arrive; neither the inter frame at 1040 nor the audio is in the
		// video.
		assertArrayEquals(new byte[]{0x12, 1, 2, 0x12, 7, 8}, video);

		stream.closeAndWait();
		assertNull(appInstance.getStreams().getStream("republished"));
	}

	@Test
	public void endsWhenAllItemsAreOverAndItDoesNotRepeat() throws Exception
	{
		Stream stream = Stream.createInstance(vhost, "live", "once");
		Publisher publisher = stream.getPublisher();
		publisher.setStreamType("republished");
		IApplicationInstance appInstance = publisher.getAppInstance();
		// With no repeat and unpublish on end, the published stream is removed once the playlist
		// is over, while the publisher keeps its stream object.
		stream.setRepeat(false);
		stream.setUnpublishOnEnd(true);
		// a live item whose stream is not there ends at once
		stream.play("nosuchstream", -1, -1, true);
		for (int i = 0; i < 100 && appInstance.getStreams().getStream("once") != null; i++)
			Thread.sleep(20);
		assertNotNull(publisher.getStream());
		assertNull(appInstance.getStreams().getStream("once"));

		// a new item played after the end publishes the stream again and plays
		SourceStream source = (SourceStream)appInstance.getStreams().getStreamClientless(appInstance.getStreams().getNextStreamIndex(), "source");
		source.setOpen(true);
		source.setName("studio");
		source.add(9, 1000, new byte[]{0x12, 1, 2});
		source.add(8, 1010, new byte[]{0x2f, 3, 4});
		stream.play("studio", -1, -1, false);
		RepublishedStream republished = (RepublishedStream)publisher.getStream();
		for (int i = 0; i < 100 && republished.video.size() == 0; i++)
			Thread.sleep(20);
		assertArrayEquals(new byte[]{0x12, 1, 2}, republished.video.toByteArray());
		assertNotNull(appInstance.getStreams().getStream("once"));
		stream.closeAndWait();
	}
}
