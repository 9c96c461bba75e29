/*
 * Checks that a record stream takes its media writer from the vhost's media writer definitions
 * once the first audio comes in. Setup registers MediaStreamRecord as the stream type "record" and
 * the Writer class under the lowercase key "flv". The test then sets the stream's extension as
 * "FLV", and the lowercase entry is still found. Writer keeps every instance in a static list and
 * stores what the stream hands it. After one audio packet, the test reads back the parent stream,
 * the definition item and the version-file flag.
 */
package com.lanteza.wms.stream.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Recording: a record stream takes the media writer for its extension from the vhost's media writers when the first
 * media comes in, and hands it the stream and the writer's settings.
 */
public class MediaStreamRecordTest
{
	private static final String VHOST = "mediastreamrecordtest";
	private static File home = null;
	private static IVHost vhost = null;

	// the media writer the vhost names for the extension: what the record stream gave it
	public static class Writer implements IMediaWriter
	{
		/**
		 * Static so the test can reach the instance the stream builds from the class name. It is
		 * never cleared, so another test in this class would also see earlier writers.
		 */
		static List<Writer> writers = new ArrayList<Writer>();
		MediaWriterItem item = null;
		IMediaStream parent = null;
		boolean versionFile = false;

		/**
		 * A public no-argument constructor, because the definition holds only the class name; each
		 * construction registers the instance.
		 */
		public Writer()
		{
			writers.add(this);
		}

		public void setMediaWriterItem(MediaWriterItem mediaWriterItem)
		{
			item = mediaWriterItem;
		}

		public void setParent(IMediaStream stream)
		{
			parent = stream;
		}

		public void setVersionFile(boolean versionFile)
		{
			this.versionFile = versionFile;
		}

		/**
		 * Left empty because only the settings handed to the writer are checked, not what it
		 * writes.
		 */
		public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
		{
		}

		public void writePackets(List audioBuffers, List videoBuffers, List dataBuffers, List audioTimecodes, List videoTimecodes, List dataTimecodes, List muxPackets, boolean isNewWrite, boolean notify)
		{
		}

		public void putMetaData(String name, AMFData data)
		{
		}

		public long getDuration()
		{
			return 0;
		}
	}

	@BeforeClass
	public static void startVHost() throws Exception
	{
		home = Files.createTempDirectory(VHOST).toFile();
		new File(home, "live").mkdirs();
		vhost = VHostSingleton.getInstance(VHOST, true);
		VHostSingleton.init(VHOST, home.getAbsolutePath() + File.separator);
		vhost.getStreamTypes().getStreamDefs().put("record", new StreamItem("record", MediaStreamRecord.class.getName(), null));
		vhost.getMediaWriters().getMediaWriterDefs().put("flv", new MediaWriterItem("flv", Writer.class.getName()));
	}

	@AfterClass
	public static void stopVHost()
	{
		VHostSingleton.shutdown(VHOST);
		new File(home, "live").delete();
		home.delete();
	}

	@Test
	public void takesTheMediaWriterOfItsExtension()
	{
		IApplicationInstance appInstance = vhost.getApplication("live").getAppInstance("_definst_");
		MediaStreamRecord stream = (MediaStreamRecord)appInstance.getStreams().getStreamClientless(appInstance.getStreams().getNextStreamIndex(), "record");
		// Set on the stream before publishing; the writer later reports it as true, so the stream
		// passes it on.
		stream.setVersionFile(true);
		stream.setOpen(true);
		stream.setRecord(true);
		stream.setName("recording");
		// The extension is uppercase, yet the writer found is the "flv" definition.
		stream.setExt("FLV");
		stream.startPublishing();

		byte[] audio = {0x2f, 1, 2, 3};
		// Timecode, size and packet start are set before the data arrives. The writer list is read
		// only after the data, once the stream has made its writer.
		stream.setAudioTC(0, true);
		stream.setAudioSize(audio.length);
		stream.startAudioPacket();
		stream.addAudioData(audio, 0, audio.length);

		// Exactly one writer was built for this stream by the first audio packet.
		assertEquals(1, Writer.writers.size());
		Writer writer = Writer.writers.get(0);
		assertTrue(writer.parent == stream);
		assertEquals("flv", writer.item.getName());
		assertTrue(writer.versionFile);
		// the codec of the audio is read from the first byte (2: MP3)
		assertEquals(2, stream.getPublishAudioCodecId());
	}
}
