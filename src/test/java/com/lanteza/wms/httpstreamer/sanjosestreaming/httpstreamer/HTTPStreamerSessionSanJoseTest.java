package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.io.IOScheduler;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerTestSupport;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.MediaReaderMP3SanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater.SanJoseStreamerLiveRepeaterPlayer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3Test;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLive;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * HDS VOD: the HTTP session indexes an MP3 file as the adapter asks it to (the vhost's media reader for the name's
 * reader type opens it) into fragments of the chunk duration (10 s); the index gives the bootstrap (abst) that lists
 * them, the manifest, and each fragment as the FLV tags of its frames.
 */
public class HTTPStreamerSessionSanJoseTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// the HDS MP3 reader with a reader of plain files (the server's own file reader opens its files in a mode the code hides)
	public static class FileMP3Reader extends MediaReaderMP3SanJose
	{
		public FileMP3Reader()
		{
			randomAccessReaderClass = MediaReaderMP3Test.FileReader.class.getName();
		}
	}

	private HTTPStreamerTestSupport support = new HTTPStreamerTestSupport();
	private IOScheduler scheduler = new IOScheduler();
	private HTTPStreamerApplicationContextSanJoseStreamer appContext = new HTTPStreamerApplicationContextSanJoseStreamer();

	@Before
	public void setUp() throws Exception
	{
		scheduler.init(1);
		// the vhost's media readers; a stream name without an extension prefix asks for the reader type ""
		MediaReaderList readers = new MediaReaderList();
		MediaReaderItem item = new MediaReaderItem("", FileMP3Reader.class.getName());
		item.setFileExtension("mp3");
		readers.getMediaReaderDefs().put("", item);
		support.vhostAnswers.put("getMediaReaders", readers);
		support.vhostAnswers.put("getIOScheduler", scheduler);
		support.appAnswers.put("getStreams", new MediaStreamMap(support.appInstance));
		support.appAnswers.put("getStreamStoragePath", folder.getRoot().getPath());
		support.appAnswers.put("getMediaReaderProperties", new WMSProperties());
		appContext.init(support.appInstance, new HTTPStreamerItem("sanjosestreaming", HTTPStreamerAdapterSanJoseStreamer.class.getName()));

		// 957 frames of 32 kbit/s 44.1 kHz MPEG-1 layer III (104 bytes, 1152 samples each): 24999 ms
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < 957; i++)
		{
			byte[] frame = new byte[104];
			frame[0] = (byte)0xff;
			frame[1] = (byte)0xfb;
			frame[2] = (byte)0x10;
			frame[4] = (byte)i;
			out.write(frame);
		}
		Files.write(new File(folder.getRoot(), "song.mp3").toPath(), out.toByteArray());
	}

	@After
	public void tearDown()
	{
		scheduler.terminate();
		support.shutdown();
	}

	@Test
	public void mp3FileIsServedAsBootstrapManifestAndFragments()
	{
		HTTPStreamerSessionSanJose session = new HTTPStreamerSessionSanJose();
		IHTTPStreamerSanJoseIndex index = session.getIndex(appContext, session, "song", "", "song", 0, -1, null, null);
		assertSame(index, session.getIndex(appContext, session, "song", "", "song", 0, -1, null, null));

		// bootstrap: its size first, the current media time (ms), and at its end the fragment table: number, start, duration
		byte[] abst = index.getABSTData(null);
		assertEquals(abst.length, BufferUtils.byteArrayToInt(abst, 0, 4));
		long[][] fragments = {{1, 0, 10000}, {2, 10000, 10000}, {3, 20000, 4999}};
		for (int i = 0; i < 3; i++)
		{
			int pos = abst.length - (3 - i) * 16;
			assertEquals(fragments[i][0], BufferUtils.byteArrayToLong(abst, pos, 4));
			assertEquals(fragments[i][1], BufferUtils.byteArrayToLong(abst, pos + 4, 8));
			assertEquals(fragments[i][2], BufferUtils.byteArrayToLong(abst, pos + 12, 4));
		}

		// manifest: name and duration in seconds (its element names are hidden)
		String manifest = index.getPlaylistStr();
		assertTrue(manifest.startsWith("song"));
		assertTrue(manifest.contains("24.999"));

		// a fragment: header, frame and size of an FLV tag for each frame that starts in it
		LiveStreamPacketizerSanJoseChunk first = index.getChunk(0, 1);
		assertEquals(0, first.getStartTimecode());
		assertEquals(10000, first.getDuration());
		assertEquals(383 * 3, first.getBlockList().size());
		assertEquals(383 * (11 + 1 + 104 + 4), first.getSize());
		LiveStreamingSanJoseBlock tag = first.getBlockList().get(3 * 10);
		assertEquals(8, tag.getBuffer()[tag.getOffset()]);
		assertEquals(1 + 104, BufferUtils.byteArrayToInt(tag.getBuffer(), tag.getOffset() + 1, 3));
		assertEquals(10 * 1152 * 1000 / 44100, BufferUtils.byteArrayToInt(tag.getBuffer(), tag.getOffset() + 4, 3));
		LiveStreamingSanJoseBlock frame = first.getBlockList().get(3 * 10 + 1);
		assertEquals((byte)0xff, frame.getBuffer()[frame.getOffset() + 1]);
		assertEquals(10, frame.getBuffer()[frame.getOffset() + 5]);

		LiveStreamPacketizerSanJoseChunk last = index.getChunk(0, 3);
		assertEquals(20000, last.getStartTimecode());
		assertEquals(4999, last.getDuration());
		assertEquals((957 - 2 * 383) * 3, last.getBlockList().size());
		assertNull(index.getChunk(0, 4));
		session.shutdown();
	}

	@Test
	public void playWindowLimitsTheFragments()
	{
		HTTPStreamerSessionSanJose session = new HTTPStreamerSessionSanJose();
		IHTTPStreamerSanJoseIndex index = session.getIndex(appContext, session, "song", "", "song", 5000, 12000, null, null);

		byte[] abst = index.getABSTData(null);
		int pos = abst.length - 2 * 16;
		assertEquals(5000, BufferUtils.byteArrayToLong(abst, pos + 4, 8));
		assertEquals(10000, BufferUtils.byteArrayToLong(abst, pos + 12, 4));
		assertEquals(15000, BufferUtils.byteArrayToLong(abst, pos + 16 + 4, 8));
		assertEquals(2000, BufferUtils.byteArrayToLong(abst, pos + 16 + 12, 4));

		// the first fragment begins with the frame at the window's start (a frame is 26 ms)
		LiveStreamingSanJoseBlock tag = index.getChunk(0, 1).getBlockList().get(0);
		assertTrue(Math.abs(BufferUtils.byteArrayToInt(tag.getBuffer(), tag.getOffset() + 4, 3) - 5000) <= 26);
		assertEquals(77 * 3, index.getChunk(0, 2).getBlockList().size());
		assertNull(index.getChunk(0, 3));
		session.shutdown();
	}

	@Test
	public void liveRepeaterPlayCountsTheBytesItSends()
	{
		MediaStreamMap streams = (MediaStreamMap)support.appAnswers.get("getStreams");
		support.livePacketizer(streams, "cam", "sanjosestreamingpacketizer", LiveStreamPacketizerSanJose.class);

		// the origin's play stream of an edge's repeater: a new packetizer is announced to the edge first
		MediaStreamLive stream = new MediaStreamLive();
		stream.init(streams, 1, new WMSProperties());
		stream.setName("cam");
		stream.setLiveStreamPacketizer("sanjosestreamingpacketizer");
		stream.setClient(new Client(support.vhost, 1));
		SanJoseStreamerLiveRepeaterPlayer player = new SanJoseStreamerLiveRepeaterPlayer();
		player.init(stream, streams);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int sent = player.play(out, new AMFObj(3, 0), new AMFObj(4, 0), null, new long[2]);
		assertTrue(out.size() > 0);
		assertEquals(out.size(), sent);
		streams.removeLiveStreamPacketizer("cam", "sanjosestreamingpacketizer");
	}
}
