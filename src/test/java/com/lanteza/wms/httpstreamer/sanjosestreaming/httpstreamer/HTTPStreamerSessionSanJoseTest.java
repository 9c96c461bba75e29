package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.lanteza.io.IOScheduler;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerTestSupport;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.MediaReaderMP3SanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3Test;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HTTPStreamerSessionSanJoseTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// the HDS MP3 reader with a file reader of plain files (the server's own file reader opens its files in a mode the code hides)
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

		// 25 s of 32 kbit/s 44.1 kHz MPEG-1 layer III frames (104 bytes, 1152 samples each)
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
	public void explore()
	{
		HTTPStreamerSessionSanJose session = new HTTPStreamerSessionSanJose();
		IHTTPStreamerSanJoseIndex index = session.getIndex(appContext, session, "song", "", "song", 0, -1, null, null);
		System.out.println("index " + index);
		try {
			java.lang.reflect.Field f = com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex.class.getDeclaredField("order");
			f.setAccessible(true);
			java.util.List l = (java.util.List)f.get(index);
			System.out.println("items " + l.size());
			com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndexItem it = (com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndexItem)l.get(0);
			java.lang.reflect.Field g = it.getClass().getDeclaredField("mediaReader"); g.setAccessible(true);
			Object r = g.get(it);
			java.lang.reflect.Field d = com.lanteza.wms.mediareader.mp3.MediaReaderMP3.class.getDeclaredField("duration"); d.setAccessible(true);
			java.lang.reflect.Field md = com.lanteza.wms.mediareader.mp3.MediaReaderMP3.class.getDeclaredField("metaData"); md.setAccessible(true);
			java.lang.reflect.Method rm = com.lanteza.wms.mediareader.mp3.MediaReaderMP3.class.getDeclaredMethod("readMetadata"); rm.setAccessible(true);
			try { rm.invoke(r); } catch (java.lang.reflect.InvocationTargetException ite) { ite.getCause().printStackTrace(System.out); }
			System.out.println("field dur " + d.get(r) + " md " + md.get(r));
			System.out.println("name [" + it.getStreamName() + "] reader " + g.get(it) + " open " + ((com.lanteza.wms.stream.IMediaReader)g.get(it)).isOpen() + " gd " + ((com.lanteza.wms.stream.IMediaReader)g.get(it)).getDuration() + " path " + ((com.lanteza.wms.stream.IMediaReader)g.get(it)).getPath() + " count " + it.getIndexCount() + " dur " + it.getDuration());
		} catch (Exception e) { e.printStackTrace(); }
		byte[] abst = index.getABSTData(null);
		System.out.println("abst " + (abst == null ? null : abst.length + " " + BufferUtils.encodeHexString(abst)));
		for (int i = 0; i < 5; i++)
		{
			LiveStreamPacketizerSanJoseChunk c = index.getChunk(0, i);
			System.out.println("chunk " + i + " " + (c == null ? null : c.getStartTimecode() + " " + c.getDuration() + " " + c.getSize() + " " + c.getBlockList().size()));
		}
		System.out.println("pl [" + index.getPlaylistStr() + "]");
	}
}
