package com.lanteza.wms.livestreamrecord.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.livestreamrecord.model.ILiveStreamRecord;
import com.lanteza.wms.livestreamrecord.model.ILiveStreamRecordNotify;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderFLV;
import com.lanteza.wms.livestreamrecord.streamnamerecorder.LiveStreamRecordStreamNameRecorder;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Live stream record: the HTTP provider registers a stream name with its stream name recorder; when a stream of that
 * name is published the recorder starts an FLV recording of it, which is split on demand and stopped when the name is
 * unregistered.
 */
public class HTTPLiveStreamRecordTest
{
	private static final String VHOST = "httplivestreamrecordtest";
	private static File home = null;
	private static File records = null;
	private static IVHost vhost = null;
	private static IApplicationInstance appInstance = null;
	private static HTTPLiveStreamRecord provider = null;
	private static LiveStreamRecordStreamNameRecorder streamNameRecorder = null;

	// the published stream: the packets its live receiver would hand on (the receiver itself checks the licence)
	public static class SourceStream extends MediaStreamLive
	{
		/**
		 * The list is only touched under the stream's lock, and getPlayPackets hands out a copy,
		 * so packets added later do not change a list already handed out.
		 */
		List<AMFPacket> packets = new ArrayList<AMFPacket>();

		public synchronized List<AMFPacket> getPlayPackets()
		{
			return new ArrayList<AMFPacket>(packets);
		}

		synchronized void add(int type, long timecode, int firstByte)
		{
			// The first payload byte is the FLV tag's first byte: 0x2f is audio, 0x12 a key video
			// frame and 0x22 an inter frame. The second byte is the packet's index, so no two
			// packets are alike.
			AMFPacket packet = new AMFPacket(type, 1, new byte[] {(byte)firstByte, (byte)packets.size()});
			packet.setAbsTimecode(timecode);
			// Sequence numbers count from 1 in the order the packets are added.
			packet.setSeq(packets.size() + 1);
			packets.add(packet);
		}
	}

	@BeforeClass
	public static void startVHost() throws Exception
	{
		home = Files.createTempDirectory(VHOST).toFile();
		new File(home, "live").mkdirs();
		records = new File(home, "records");
		records.mkdirs();
		vhost = VHostSingleton.getInstance(VHOST, true);

		// as the vhost loads the HTTP provider and the server binds it: the provider's init and onBind make and
		// start a stream name recorder that hands its actions to the provider, as this one does
		provider = (HTTPLiveStreamRecord)Class.forName(HTTPLiveStreamRecord.class.getName()).newInstance();
		provider.setProperties(new WMSProperties());
		provider.init();
		provider.onBind(vhost, null);
		streamNameRecorder = new LiveStreamRecordStreamNameRecorder();
		streamNameRecorder.init(vhost, provider);

		VHostSingleton.init(VHOST, home.getAbsolutePath() + File.separator);
		// The "source" stream type maps to SourceStream; the cast in publish relies on this entry.
		vhost.getStreamTypes().getStreamDefs().put("source", new StreamItem("source", SourceStream.class.getName(), MediaStreamLivePlay.class.getName()));
		// the vhost and the application announce a new application and instance once their licence listeners are
		// set up, which refuse (no licence is loaded): the test announces them as they would
		IApplication app = vhost.getApplication("live");
		((VHost)vhost).notifyApplicationCreate(app);
		appInstance = app.getAppInstance("_definst_");
		((Application)app).notifyApplicationInstanceCreate(appInstance);
	}

	@AfterClass
	public static void stopVHost()
	{
		VHostSingleton.shutdown(VHOST);
		// The recorded files go first, because File.delete removes a directory only once it is
		// empty.
		for (File file : records.listFiles())
			file.delete();
		records.delete();
		new File(home, "live").delete();
		home.delete();
	}

	private static SourceStream publish(String name)
	{
		SourceStream stream = (SourceStream)appInstance.getStreams().getStreamClientless(appInstance.getStreams().getNextStreamIndex(), "source");
		stream.setName(name);
		return stream;
	}

	// the timecodes of the audio and video tags of an FLV file
	private static List<Long> tags(File file) throws Exception
	{
		List<Long> timecodes = new ArrayList<Long>();
		if (!file.exists())
			return timecodes;
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try
		{
			// Skips the 9 byte FLV header and the 4 byte size of the (absent) previous tag.
			in.skipBytes(13);
			// 11 bytes is a tag header; a file still being written may end in a part header, which
			// is left unread.
			while (in.available() >= 11)
			{
				int type = in.readUnsignedByte();
				// The data size is 24 bits, big-endian.
				int size = (in.readUnsignedShort() << 8) | in.readUnsignedByte();
				// The low 24 bits come first, big-endian; the fourth byte holds bits 24 to 31.
				long timecode = (in.readUnsignedShort() << 8) | in.readUnsignedByte() | (in.readUnsignedByte() << 24);
				// Skips the 3 byte stream id, the data and the 4 byte size of the previous tag.
				in.skipBytes(3 + size + 4);
				if (type == 8 || type == 9)
					timecodes.add(timecode);
			}
		}
		finally
		{
			in.close();
		}
		return timecodes;
	}

	private static List<Long> waitForTags(File file, int count) throws Exception
	{
		// The file fills after the call that feeds it returns, so this polls for up to about 5 s
		// (500 × 10 ms). On timeout the short list reaches the assertion.
		for (int i = 0; i < 500 && tags(file).size() < count; i++)
			Thread.sleep(10);
		return tags(file);
	}

	@Test
	public void recordsSplitsAndStopsARegisteredStream() throws Exception
	{
		// what the provider makes of a request to record stream cam of live/_definst_ to an FLV file
		HTTPRecorder httpRecorder = new HTTPRecorder();
		HTTPRecorder.StartRecordParameters params = httpRecorder.recordParams;
		params.action = "startRecording";
		params.appInstance = appInstance;
		params.fullStreamName = "live/_definst_/cam";
		params.format = HTTPLiveStreamRecord.FORMAT_FLV;
		params.outputPath = records.getPath();
		params.outputFile = "cam.flv";
		// The name is registered before any stream of that name is published, so no recorder
		// exists yet.
		streamNameRecorder.registerStreamName(appInstance, "cam", httpRecorder);
		assertNull(httpRecorder.getStreamRecorder());

		SourceStream stream = publish("cam");
		// The audio at 990 comes before the first key frame and is not recorded. Timecodes count
		// from the key frame: 1000 → 0, 1010 → 10, 1040 → 40.
		stream.add(8, 990, 0x2f);
		stream.add(9, 1000, 0x12);
		stream.add(8, 1010, 0x2f);
		stream.add(9, 1040, 0x22);
		stream.notifyActionPublish("cam", false, false);

		// the recording starts at the key frame
		File first = new File(records, "cam.flv");
		assertEquals("[0, 10, 40]", waitForTags(first, 3).toString());
		ILiveStreamRecord liveRecorder = httpRecorder.getStreamRecorder();
		assertTrue(liveRecorder instanceof LiveStreamRecorderFLV);
		assertEquals(first.getAbsolutePath(), liveRecorder.getCurrentFile());
		final List<String> segments = new ArrayList<String>();
		((LiveStreamRecorderFLV)liveRecorder).addListener(new ILiveStreamRecordNotify()
		{
			public void onSegmentStart(ILiveStreamRecord record)
			{
				segments.add("start " + new File(record.getFilePath()).getName());
			}

			public void onSegmentEnd(ILiveStreamRecord record)
			{
				segments.add("end " + new File(record.getFilePath()).getName());
			}
		});

		// split, as the provider's split action does: the new file starts at the next key frame
		((HTTPRecorder)streamNameRecorder.getStreamOpaque(appInstance, "cam")).getStreamRecorder().splitRecordingNow();
		// The inter frame at 1080 still lands in the first file as 80. The key frame at 1120 opens
		// cam_1.flv at 0, and the audio at 1130 becomes 10.
		stream.add(9, 1080, 0x22);
		stream.add(9, 1120, 0x12);
		stream.add(8, 1130, 0x2f);
		File second = new File(records, "cam_1.flv");
		assertEquals("[0, 10]", waitForTags(second, 2).toString());
		assertEquals("[0, 10, 40, 80]", tags(first).toString());
		assertEquals(1, ((LiveStreamRecorderFLV)liveRecorder).getSegmentNumber());

		// stop, as the provider's stop action does
		streamNameRecorder.unregisterStreamName(appInstance, "cam");
		// The stop takes effect asynchronously; this polls up to about 5 s for the recorder to be
		// cleared.
		for (int i = 0; i < 500 && httpRecorder.getStreamRecorder() != null; i++)
			Thread.sleep(10);
		assertNull(httpRecorder.getStreamRecorder());
		assertEquals("[end cam.flv, start cam_1.flv, end cam_1.flv]", segments.toString());
		// After the stop, a further frame must not reach the file; the 100 ms pause leaves time
		// for a write that should not happen.
		stream.add(9, 1160, 0x22);
		Thread.sleep(100);
		assertEquals("[0, 10]", tags(second).toString());
		assertFalse(streamNameRecorder.isRegistered(appInstance, "cam"));
	}

	@Test
	public void aStreamAlreadyPublishedIsRecordedWhenRegisteredAndAnExistingFileIsVersioned() throws Exception
	{
		File existing = new File(records, "old.flv");
		// The existing file of the target name must keep its 3 bytes; the template gives the new
		// file the name old-v0.flv.
		Files.write(existing.toPath(), new byte[] {1, 2, 3});
		// The stream is published before registration, so the recording has to start at
		// registration itself.
		SourceStream stream = publish("old");
		stream.add(9, 0, 0x12);

		HTTPRecorder httpRecorder = new HTTPRecorder();
		httpRecorder.recordParams.action = "startRecording";
		httpRecorder.recordParams.appInstance = appInstance;
		httpRecorder.recordParams.format = HTTPLiveStreamRecord.FORMAT_FLV;
		httpRecorder.recordParams.outputPath = records.getPath();
		httpRecorder.recordParams.outputFile = "old.flv";
		httpRecorder.recordParams.fileTemplate = "${StreamName}-v${SegmentNumber}";
		streamNameRecorder.registerStreamName(appInstance, "old", httpRecorder);

		assertEquals(1, waitForTags(new File(records, "old-v0.flv"), 1).size());
		assertEquals(3, existing.length());
		streamNameRecorder.unregisterStreamName(appInstance, "old");
		for (int i = 0; i < 500 && httpRecorder.getStreamRecorder() != null; i++)
			Thread.sleep(10);
		assertNull(httpRecorder.getStreamRecorder());
	}
}
