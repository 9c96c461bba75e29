/*
 * Drives live playback in a temporary virtual host: a published stream is filled by hand, a
 * client's play stream pulls from it through its live player, and the written bytes are searched
 * for each packet's payload. The virtual host, its home directory and the "live" application
 * instance are shared static state, built once before all tests and shut down after them. Each
 * test makes its own streams in that instance. Other tests cover the live packet sorter, stream
 * creation in the stream map, and which message types stream callbacks see.
 */
package com.lanteza.wms.stream.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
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
 * Live play: a client plays a stream published into the application instance; the live player of its play stream
 * sends the packets the published stream holds.
 */
public class LivePlayerTest
{
	/**
	 * Names both the virtual host and the prefix of its temporary home directory.
	 */
	private static final String VHOST = "liveplayertest";
	/**
	 * Set once by startVHost and read by every test; null until then.
	 */
	private static File home = null;
	private static IVHost vhost = null;
	private static IApplicationInstance appInstance = null;

	// the published stream: the packets its live receiver would hand on (the receiver itself checks the licence)
	public static class PublishedStream extends MediaStreamLive
	{
		/**
		 * Packets in the order add was called, so the last element is the newest; the getters
		 * below read this list.
		 */
		List<AMFPacket> packets = new ArrayList<AMFPacket>();

		public List<AMFPacket> getPlayPackets()
		{
			// Hands out a copy, so a caller walking the list is not affected by packets added
			// later.
			return new ArrayList<AMFPacket>(packets);
		}

		public AMFPacket getLastPacket()
		{
			// Null while nothing has been added.
			return packets.isEmpty() ? null : packets.get(packets.size() - 1);
		}

		public AMFPacket getLastKeyFrame()
		{
			AMFPacket keyFrame = null;
			for (AMFPacket packet : packets)
			{
				// A video packet (type 9) counts as a key frame when its first byte has 0x1 in the
				// high nibble, so 0x12 qualifies and 0x22 does not. The loop keeps the last match,
				// so a later key frame replaces an earlier one. It reads byte 0, so video packets
				// added here carry at least one byte.
				if (packet.getType() == 9 && (packet.getData()[0] & 0xf0) == 0x10)
					keyFrame = packet;
			}
			return keyFrame;
		}

		void add(int type, long timecode, byte[] data)
		{
			AMFPacket packet = new AMFPacket(type, 1, data);
			packet.setAbsTimecode(timecode);
			// Sequence numbers start at 1 and rise by one per packet, so each equals the packet's
			// list position plus one.
			packet.setSeq(packets.size() + 1);
			packets.add(packet);
		}
	}

	@BeforeClass
	public static void startVHost() throws Exception
	{
		// Creates the home directory and its live application folder before the virtual host is
		// initialised on that path.
		home = Files.createTempDirectory(VHOST).toFile();
		new File(home, "live").mkdirs();
		vhost = VHostSingleton.getInstance(VHOST, true);
		VHostSingleton.init(VHOST, home.getAbsolutePath() + File.separator);
		// Maps the type "published" to PublishedStream, which is why the stream fetched with that
		// type in playsThePublishedStream can be cast to it. The type "live" uses the plain live
		// stream class and is the type the client plays with. Both name MediaStreamLivePlay as
		// their second class.
		vhost.getStreamTypes().getStreamDefs().put("published", new StreamItem("published", PublishedStream.class.getName(), MediaStreamLivePlay.class.getName()));
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		appInstance = vhost.getApplication("live").getAppInstance("_definst_");
	}

	@AfterClass
	public static void stopVHost()
	{
		// Shuts the host down before removing its folders. File.delete removes only empty
		// directories, so the application folder goes first and the home directory last.
		VHostSingleton.shutdown(VHOST);
		new File(home, "live").delete();
		home.delete();
	}

	static int indexOf(byte[] bytes, byte[] part)
	{
		// Tries each start offset where part still fits and returns the first full match, or -1.
		// For bytes {1,2,3,2,3} and part {2,3} it returns 1; an empty part matches at 0.
		for (int i = 0; i + part.length <= bytes.length; i++)
		{
			int j = 0;
			while (j < part.length && bytes[i + j] == part[j])
				j++;
			if (j == part.length)
				return i;
		}
		return -1;
	}

	@Test
	public void playsThePublishedStream()
	{
		// Created without a client under the "published" type, so the map builds a
		// PublishedStream. It is open but not playing and acts as the source named camera.
		PublishedStream published = (PublishedStream)appInstance.getStreams().getStreamClientless(appInstance.getStreams().getNextStreamIndex(), "published");
		published.setOpen(true);
		published.setPlay(false);
		published.setName("camera");
		byte[] keyFrame = {0x12, 0x55, 0x66, 0x77};
		byte[] audio = {0x2f, 0x11, 0x22, 0x33};
		byte[] interFrame = {0x22, 0x44, 0x45, 0x46};
		// Added before the player starts, this key frame must not appear in what the player sends.
		published.add(9, 1000, keyFrame);

		// A client of the application instance plays through stream id 1 with stream type "live".
		// The stream is registered as one of the client's play streams before its player is used.
		Client client = (Client)vhost.getClient(-1, true);
		client.init(appInstance);
		client.setStreamType("live");
		client.setIsConnected(true);
		IMediaStream stream = appInstance.getStreams().getStream(client, 1, true);
		stream.setOpen(true);
		stream.setPlay(true);
		stream.setName("camera", null, "", "", -2, -1, 1);
		client.addPlayStreams(stream);
		IMediaStreamPlay player = stream.getPlayer();
		// The player is reset, interrupted and started in that order, and the first play() call
		// must then return true before any packets are sent.
		player.reset(true);
		player.interruptPlay();
		player.startPlay();
		assertTrue(player.play());

		// the player sends what the stream gets from now on, led by the stream's last key frame (here the new one);
		// its video then waits for a key frame in what follows
		byte[] nextKeyFrame = {0x12, 0x56, 0x67, 0x78};
		// These packets have timecodes 1010 to 1080: audio, an inter frame, a new key frame and
		// another inter frame. The expected output is the 1040 key frame first, then the audio,
		// then the 1080 inter frame. The 1020 inter frame precedes any new key frame and the 1000
		// key frame predates the start, so neither is found.
		published.add(8, 1010, audio);
		published.add(9, 1020, new byte[]{0x22, 0x01, 0x02, 0x03});
		published.add(9, 1040, nextKeyFrame);
		published.add(9, 1080, interFrame);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Writes the player's output for the packets added so far into out and returns a count
		// that must be positive.
		int sent = player.play(out, client.getRespAMFAudioObj(stream), client.getRespAMFVideoObj(stream), client.getRespAMFDataObj(stream), new long[8]);
		byte[] bytes = out.toByteArray();
		assertTrue(sent > 0);
		int leadAt = indexOf(bytes, nextKeyFrame);
		int audioAt = indexOf(bytes, audio);
		int interAt = indexOf(bytes, interFrame);
		assertTrue(leadAt >= 0 && audioAt > leadAt && interAt > audioAt);
		assertEquals(-1, indexOf(bytes, keyFrame));
		assertEquals(-1, indexOf(bytes, new byte[]{0x22, 0x01, 0x02, 0x03}));

		// what was sent is not sent again; what the stream gets next is
		byte[] next = {0x22, 0x47, 0x48, 0x49};
		published.add(9, 1120, next);
		// Cleared so the second call's bytes are searched alone. The 1080 inter frame missing from
		// them shows the player keeps its place between calls.
		out.reset();
		player.play(out, client.getRespAMFAudioObj(stream), client.getRespAMFVideoObj(stream), client.getRespAMFDataObj(stream), new long[8]);
		bytes = out.toByteArray();
		assertEquals(-1, indexOf(bytes, interFrame));
		assertTrue(indexOf(bytes, next) >= 0);
	}

	@Test
	public void sortsPacketsThatArriveOutOfOrder()
	{
		LiveReceiverPacketSorter sorter = new LiveReceiverPacketSorter();
		AMFPacket first = new AMFPacket(9, 1, new byte[]{0x12});
		first.setAbsTimecode(100);
		AMFPacket second = new AMFPacket(8, 1, new byte[]{0x2f});
		second.setAbsTimecode(120);
		AMFPacket third = new AMFPacket(9, 1, new byte[]{0x22});
		third.setAbsTimecode(140);

		// The second argument is the arrival time. The first video packet arrives at 0 and the
		// third at 10, while the audio packet, which lies between them in timecode, arrives last
		// at 20.
		sorter.addVideo(first, 0);
		sorter.addVideo(third, 10);
		sorter.addAudio(second, 20);
		// nothing has waited the sort time yet
		assertEquals(0, sorter.getPackets(50, 100).size());
		// the first has; the third (arrived at 10) has too but waits behind the second (arrived at 20), which is earlier in time
		List<AMFPacket> packets = sorter.getPackets(115, 100);
		assertEquals(1, packets.size());
		assertEquals(100, packets.get(0).getAbsTimecode());
		// At 125 the audio packet has waited 105, so it goes out, followed by the 140 packet it
		// was holding back, in timecode order.
		packets = sorter.getPackets(125, 100);
		assertEquals(2, packets.size());
		assertEquals(120, packets.get(0).getAbsTimecode());
		assertEquals(140, packets.get(1).getAbsTimecode());
	}

	@Test
	public void createsAStreamOnceForItsId()
	{
		MediaStreamMap streams = appInstance.getStreams();
		// Collects every stream the map reports as created while the listener is registered.
		final List<IMediaStream> created = new ArrayList<IMediaStream>();
		IMediaStreamNotify listener = new IMediaStreamNotify()
		{
			public void onMediaStreamCreate(IMediaStream stream)
			{
				created.add(stream);
			}

			public void onMediaStreamDestroy(IMediaStream stream)
			{
			}
		};
		streams.addMediaStreamListener(listener);
		int streamId = streams.getNextStreamIndex();
		// The second lookup with the same id and type returns the same object, and a single
		// creation event shows the map did not build a second stream.
		IMediaStream stream = streams.getStreamClientless(streamId, "live");
		assertSame(stream, streams.getStreamClientless(streamId, "live"));
		streams.removeMediaStreamListener(listener);
		assertEquals(1, created.size());
	}

	@Test
	public void callbacksGetWhatTheStreamSends()
	{
		// send and sendAMF3 both reach the callback registered for the handler name. The function
		// type records which was used: 18 for send and 15 for sendAMF3, the RTMP AMF0 and AMF3
		// data message types.
		MediaStream stream = (MediaStream)appInstance.getStreams().getStreamClientless(appInstance.getStreams().getNextStreamIndex(), "live");
		final List<String> got = new ArrayList<String>();
		stream.registerCallback("onText", new IMediaStreamCallback()
		{
			public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
			{
				// Parameter 0 is the handler name and parameter 1 the sent value, as the expected
				// strings show.
				got.add(function.getType() + " " + params.getString(0) + " " + params.getString(1));
			}
		});
		stream.send("onText", "hello");
		stream.sendAMF3("onText", "world");
		assertEquals("[18 onText hello, 15 onText world]", got.toString());
	}
}
