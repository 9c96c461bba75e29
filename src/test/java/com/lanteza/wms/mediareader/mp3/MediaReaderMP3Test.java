/*
 * Checks that MediaReaderMP3 turns an MP3 file on disk into FLV audio packets, with its duration,
 * metadata, a packet count bounded by the maximum timecode, and a reader that returns less than it
 * is asked for. Each test writes the same built file into a temporary folder. openReader then
 * starts the IO scheduler, builds a proxy host and a disconnected stream, and opens the reader
 * with readerClass as its random access reader. The @After method terminates the scheduler again.
 * JUnit makes a new instance for each test, so readerClass and the scheduler start fresh every
 * time.
 */
package com.lanteza.wms.mediareader.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.io.IOScheduler;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MediaReaderMP3Test
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// reads basePath/mediaName.mediaExtension (the server's file reader opens its files in a mode the code hides)
	public static class FileReader implements IRandomAccessReader
	{
		/**
		 * Set by init and kept after close; every path getter derives from it, so none of them may
		 * be called before init.
		 */
		File file = null;
		/**
		 * Null until open and again after close; isOpen tests it, while seek, read and
		 * getFilePointer assume it is set.
		 */
		RandomAccessFile randomFile = null;

		public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
		{
			file = new File(basePath, mediaName + "." + mediaExtension);
		}

		public void open() throws IOException
		{
			randomFile = new RandomAccessFile(file, "r");
		}

		public void close() throws IOException
		{
			if (randomFile != null)
				randomFile.close();
			randomFile = null;
		}

		public boolean isOpen()
		{
			return randomFile != null;
		}

		public long getFilePointer()
		{
			try
			{
				return randomFile.getFilePointer();
			}
			catch (IOException e)
			{
				return 0;
			}
		}

		public void seek(long pos)
		{
			try
			{
				randomFile.seek(pos);
			}
			catch (IOException e)
			{
			}
		}

		public int read(byte[] buffer, int offset, int length)
		{
			try
			{
				return randomFile.read(buffer, offset, length);
			}
			catch (IOException e)
			{
				// A failed read returns -1, the same value as end of file, so the caller sees an
				// IO error as the end of the media.
				return -1;
			}
		}

		/**
		 * Always 1, and setDirecton ignores its argument, so this reader only ever reads forward.
		 */
		public int getDirecton()
		{
			return 1;
		}

		public void setDirecton(int direction)
		{
		}

		public String getBasePath()
		{
			return file.getParent();
		}

		public String getMediaName()
		{
			return file.getName();
		}

		public String getMediaExtension()
		{
			// Fixed to mp3 whatever extension init was given.
			return "mp3";
		}

		public String getPath()
		{
			return file.getPath();
		}

		public boolean exists()
		{
			return file.exists();
		}

		public long lastModified()
		{
			return file.lastModified();
		}

		public long length()
		{
			return file.length();
		}
	}

	// a reader whose first read returns only part of what is asked, as a reader may
	public static class ShortFirstReadReader extends FileReader
	{
		/**
		 * Cleared by the first read, so only that call is capped at 1000 bytes; the built file is
		 * 4323 bytes (10 + 15 + 4170 + 128), so the first read ends inside the third frame.
		 */
		boolean first = true;

		public int read(byte[] buffer, int offset, int length)
		{
			int len = super.read(buffer, offset, first ? Math.min(length, 1000) : length);
			first = false;
			return len;
		}
	}

	IOScheduler scheduler = new IOScheduler();
	String readerClass = FileReader.class.getName();

	// the host: an application instance and vhost without listeners, settings or tag names, the vhost with its file IO threads
	IApplicationInstance appInstance()
	{
		// A one-element array lets the handler, which is created first, hand out the vhost proxy
		// that is built after it.
		final Object[] vhost = new Object[1];
		InvocationHandler handler = new InvocationHandler()
		{
			// Answers by return type alone, ignoring method and arguments, for both proxies: each
			// WMSProperties or Map call gets a new empty object, and any other object type gets
			// null.
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				Class<?> type = method.getReturnType();
				if (type == IVHost.class)
					return vhost[0];
				if (type == IOScheduler.class)
					return scheduler;
				if (type == WMSProperties.class)
					return new WMSProperties();
				if (type == Map.class)
					return new HashMap();
				if (type == boolean.class)
					return false;
				// A proxy may not return null for a primitive return type, so primitives get a
				// zero of the matching wrapper type: 0L for long, 0.0 for double, 0.0f for float.
				if (type.isPrimitive() && type != void.class)
					return type == long.class ? (Object)0L : type == double.class ? (Object)0.0 : type == float.class ? (Object)0.0f : (Object)0;
				return null;
			}
		};
		vhost[0] = Proxy.newProxyInstance(IVHost.class.getClassLoader(), new Class[]{IVHost.class}, handler);
		return (IApplicationInstance)Proxy.newProxyInstance(IApplicationInstance.class.getClassLoader(), new Class[]{IApplicationInstance.class}, handler);
	}

	@After
	public void stopScheduler()
	{
		scheduler.terminate();
	}

	// the reader as the server makes one for a stream of the application instance
	MediaReaderMP3 openReader(File dir)
	{
		// Must run before the reader opens, since the vhost proxy hands this scheduler out;
		// stopScheduler terminates it after each test.
		scheduler.init(1);
		IApplicationInstance appInstance = appInstance();
		MediaStreamDisconnected stream = new MediaStreamDisconnected();
		stream.init(new MediaStreamMap(appInstance), 0, new WMSProperties());

		MediaReaderMP3 reader = new MediaReaderMP3();
		MediaReaderItem item = new MediaReaderItem("mp3", MediaReaderMP3.class.getName());
		item.setFileExtension("mp3");
		reader.setMediaReaderItem(item);
		// readerClass is copied here, so a test that changes it must do so before calling
		// openReader.
		reader.randomAccessReaderClass = readerClass;
		reader.init(appInstance, stream, "mp3", dir.getPath(), "song");
		reader.open(dir.getPath(), "song");
		return reader;
	}

	// ID3v2.3 tag with a title, ten 128 kbit/s 44100 Hz stereo frames (417 bytes), ID3v1 tag
	static byte[] mp3File() throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// TIT2 frame: a four byte size of 5, two flag bytes, then an encoding byte 0 and the four
		// letters of Song.
		byte[] title = {'T', 'I', 'T', '2', 0, 0, 0, 5, 0, 0, 0, 'S', 'o', 'n', 'g'};
		// Ten byte ID3v2 header: version 3.0, no flags, and a tag size of 15 in the last of its
		// four size bytes, which is the length of the title frame.
		out.write(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, (byte)title.length});
		out.write(title);
		for (int i = 0; i < 10; i++)
		{
			byte[] frame = new byte[417];
			// Header FF FB 90 00 means MPEG-1 Layer III without CRC, bitrate index 9 (128 kbit/s),
			// sample rate index 0 (44100 Hz), no padding and stereo; 144 * 128000 / 44100 =
			// 417.96, which gives 417 bytes.
			frame[0] = (byte)0xff;
			frame[1] = (byte)0xfb;
			frame[2] = (byte)0x90;
			// The first byte after the header marks the frame's index; the tests read it back as
			// data[5], behind the one byte FLV audio header.
			frame[4] = (byte)i;
			out.write(frame);
		}
		byte[] tag = new byte[128];
		tag[0] = 'T';
		tag[1] = 'A';
		tag[2] = 'G';
		out.write(tag);
		return out.toByteArray();
	}

	@Test
	public void readsFramesIntoPackets() throws Exception
	{
		File dir = folder.getRoot();
		Files.write(new File(dir, "song.mp3").toPath(), mp3File());

		MediaReaderMP3 reader = openReader(dir);
		assertTrue(reader.isOpen());
		// 10 frames of 1152 samples at 44100 Hz: 11520 / 44.1 = 261.2, truncated to 261 ms.
		assertEquals(261, reader.getDuration());
		assertFalse(reader.getMetadata().isEmpty());

		PlaylistCursor cursor = new PlaylistCursor();
		// A limit far past the 261 ms of audio, so the reader stops at the end of the file and
		// hitEnd is set.
		cursor.getWriteControl().setMaxTC(10000);
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		long[] counters = new long[8];
		reader.writePackets(packets, cursor, cursor.getWriteControl(), cursor.getWriteResults(), counters, null);
		reader.close();

		assertTrue(cursor.getWriteResults().isHitEnd());
		assertEquals(10, packets.size());
		// audio bytes and packets handed out
		assertEquals(10 * (1 + 417L), counters[0]);
		assertEquals(10L, counters[1]);
		for (int i = 0; i < 10; i++)
		{
			AMFPacket packet = packets.get(i);
			byte[] data = packet.getData();
			assertEquals(8, packet.getType());
			assertEquals(1 + 417, packet.getSize());
			assertEquals(0x2f, data[0]);	// MP3, 44 kHz, 16 bit, stereo
			assertEquals((byte)0xfb, data[2]);
			assertEquals(i, data[5]);
			// Frame i starts at i * 1152 samples; for i = 5, 5760000 / 44100 gives 130 ms after
			// truncation.
			assertEquals(i * 1152L * 1000 / 44100, packet.getAbsTimecode());
		}
	}

	@Test
	public void stopsAtTheMaximumTimecode() throws Exception
	{
		File dir = folder.getRoot();
		Files.write(new File(dir, "song.mp3").toPath(), mp3File());
		MediaReaderMP3 reader = openReader(dir);

		PlaylistCursor cursor = new PlaylistCursor();
		cursor.getWriteControl().setMaxTC(100);
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		reader.writePackets(packets, cursor, cursor.getWriteControl(), cursor.getWriteResults(), new long[8], null);
		// Frames fall at 0, 26, 52, 78 and 104 ms; five packets means the frame at 104 ms, the
		// first past 100, is still handed out, and the end is not reached.
		assertEquals(5, packets.size());
		assertFalse(cursor.getWriteResults().isHitEnd());

		// the next call carries on with the next frame
		cursor.getWriteControl().setMaxTC(10000);
		packets.clear();
		reader.writePackets(packets, cursor, cursor.getWriteControl(), cursor.getWriteResults(), new long[8], null);
		reader.close();
		assertEquals(5, packets.size());
		assertEquals(5, packets.get(0).getData()[5]);
	}

	@Test
	public void readsAFileShorterThanTheBufferAfterAShortFirstRead() throws Exception
	{
		File dir = folder.getRoot();
		Files.write(new File(dir, "song.mp3").toPath(), mp3File());
		// Set before openReader, which copies it into the reader.
		readerClass = ShortFirstReadReader.class.getName();
		MediaReaderMP3 reader = openReader(dir);

		PlaylistCursor cursor = new PlaylistCursor();
		cursor.getWriteControl().setMaxTC(10000);
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		reader.writePackets(packets, cursor, cursor.getWriteControl(), cursor.getWriteResults(), new long[8], null);
		reader.close();
		assertEquals(10, packets.size());
		// Frame 9 arriving last shows the reader carried on past the short first read instead of
		// taking it as the end of the file.
		assertEquals(9, packets.get(9).getData()[5]);
	}
}
