/*
 * Runs caption text through the live CEA-608 path from end to end. An encoder module is attached
 * to one clientless live stream, and a CEA608LiveDecoder to a second stream. receive() copies the
 * live receiver's steps: it extracts the frame's SEI messages, notifies the stream's H.264
 * listeners, and writes the messages back when they changed. The same AMFPacket goes first through
 * the ingest stream, where the encoder adds caption data, and then through the output stream,
 * where the decoder reads it out. Captions gathers what the decoder reports. The tests check
 * markup and line-break handling, caption timing, spreading a long caption over frames, and that a
 * frame of another codec stays unchanged.
 */
package com.lanteza.wms.timedtext.live.module;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.timedtext.cea608.CEA608LiveDecoder;
import com.lanteza.wms.timedtext.cea608.ICEA608CaptionListener;
import com.lanteza.wms.timedtext.cea608.XDSCommand;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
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
 * Live CEA-608: ModuleOnTextDataToCEA608 encodes caption text into the SEI of the H.264 frames of a published stream;
 * a CEA608LiveDecoder on a stream that gets those frames (as ModuleCEA608ToOnTextData creates it) decodes the captions.
 */
public class ModuleOnTextDataToCEA608Test
{
	private static final String VHOST = "moduleontextdatatocea608test";
	private static File home = null;
	private static IVHost vhost = null;
	/**
	 * Shared by all tests; each test takes fresh streams from it.
	 */
	private static IApplicationInstance appInstance = null;

	static class Captions implements ICEA608CaptionListener
	{
		List<TimedTextEntry> captions = new ArrayList<TimedTextEntry>();

		/**
		 * Keeps every decoded caption in arrival order; XDS data is ignored.
		 */
		public void onCaptionsAdded(CEA608LiveDecoder liveDecoder, ArrayList<TimedTextEntry> added)
		{
			captions.addAll(added);
		}

		public void onXDSAdded(CEA608LiveDecoder liveDecoder, ArrayList<XDSCommand> packets)
		{
		}
	}

	@BeforeClass
	public static void startVHost() throws Exception
	{
		home = Files.createTempDirectory(VHOST).toFile();
		new File(home, "live").mkdirs();
		vhost = VHostSingleton.getInstance(VHOST, true);
		VHostSingleton.init(VHOST, home.getAbsolutePath() + File.separator);
		// Registers MediaStreamLive as type "live", which stream() uses for every stream the tests
		// make.
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		appInstance = vhost.getApplication("live").getAppInstance("_definst_");
	}

	@AfterClass
	public static void stopVHost()
	{
		VHostSingleton.shutdown(VHOST);
		new File(home, "live").delete();
		home.delete();
	}

	private static IMediaStream stream()
	{
		// Each call takes the next free stream index, so every call yields a new stream.
		return appInstance.getStreams().getStreamClientless(appInstance.getStreams().getNextStreamIndex(), "live");
	}

	// an H.264 frame in FLV form (4-byte NAL unit lengths) holding one slice
	private static AMFPacket frame(long timecode, boolean keyFrame, int codec)
	{
		// The low nibble of the first byte is the codec id, and the high nibble is 1 for a key
		// frame or 2 otherwise. The 4 after the header is the NAL length, matching the four NAL
		// bytes that follow, so the packet is 13 bytes in all.
		byte[] data = {(byte)((keyFrame ? 0x10 : 0x20) | codec), 1, 0, 0, 0, 0, 0, 0, 4, (byte)(keyFrame ? 0x65 : 0x41), (byte)0x88, (byte)0x84, 0x21};
		AMFPacket packet = new AMFPacket(9, 1, data);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	// what the live receiver does with a frame of a stream that has SEI listeners
	private static void receive(IMediaStream stream, AMFPacket frame)
	{
		// 4 is the size of the NAL length fields, matching the 4-byte lengths built by frame().
		H264SEIMessages messages = H264SEIMessages.extractSEIMessages(frame, 4);
		((MediaStream)stream).notifyVideoH264Packet(frame, messages);
		// The messages are written back only when modified, so a frame with nothing added keeps
		// its bytes.
		if (messages.isModified())
			messages.injectSEIMessages(frame, 4);
	}

	@Test
	public void captionTextIsEncodedIntoTheVideoAndDecodedFromIt()
	{
		IMediaStream ingest = stream();
		ModuleOnTextDataToCEA608 encoder = new ModuleOnTextDataToCEA608();
		encoder.onAppStart(appInstance);
		// The module sees the app start first, then the creation of the ingest stream it encodes
		// into.
		encoder.onStreamCreate(ingest);

		IMediaStream out = stream();
		CEA608LiveDecoder decoder = new CEA608LiveDecoder(out);
		Captions captions = new Captions();
		decoder.addCaptionListener(captions);

		// In the decoded text the tags are stripped, <br/> becomes a line break, and the accented
		// letters and the fraction come through unchanged.
		encoder.addClosedCaptionText(ingest, "Hello <b>there</b><br/>caf\u00e9 \u00fcber \u00bd");
		AMFPacket frame = frame(1000, true, 7);
		// The same packet object reaches both streams, so the decoder sees the SEI the encoder
		// injected.
		receive(ingest, frame);
		receive(out, frame);

		assertEquals(1, captions.captions.size());
		TimedTextEntry caption = captions.captions.get(0);
		assertEquals("Hello there\ncaf\u00e9 \u00fcber \u00bd", caption.getText());
		// The caption starts at the timecode of the frame that carried it.
		assertEquals(1000, caption.getStartTime());

		// the next frames carry no caption
		receive(ingest, frame(1040, false, 7));
		receive(out, frame(1040, false, 7));
		assertEquals(1, captions.captions.size());
	}

	@Test
	public void aLongCaptionIsSpreadOverFramesAndOnlyH264CarriesIt()
	{
		IMediaStream ingest = stream();
		ModuleOnTextDataToCEA608 encoder = new ModuleOnTextDataToCEA608();
		encoder.onAppStart(appInstance);
		encoder.onStreamCreate(ingest);
		IMediaStream out = stream();
		Captions captions = new Captions();
		new CEA608LiveDecoder(out).addCaptionListener(captions);

		// a frame of another codec drops the text waiting for a frame
		encoder.addClosedCaptionText(ingest, "lost");
		// Codec id 2 is not H.264, so the pending "lost" text is dropped instead of waiting for
		// the next frame, and it never shows up among the captions.
		AMFPacket other = frame(0, true, 2);
		receive(ingest, other);

		String text = "the quick brown fox jumps over the lazy dog and then runs far away from the farm";
		encoder.addClosedCaptionText(ingest, text);
		int frames = 0;
		// Feeds H.264 frames 40 ms apart until a caption is decoded, giving up after five frames.
		while (captions.captions.isEmpty() && frames < 5)
		{
			AMFPacket frame = frame(100 + 40 * frames++, false, 7);
			receive(ingest, frame);
			receive(out, frame);
		}
		// 52 commands at 31 a frame
		assertEquals(2, frames);
		// The encoder breaks the text at spaces into rows. Each row here stays within 32
		// characters, the width of a CEA-608 row: adding " away" to the second row would make it
		// 35.
		assertEquals("the quick brown fox jumps over\nthe lazy dog and then runs far\naway from the farm", captions.captions.get(0).getText());
		// Still the 13 bytes frame() built, so nothing was injected into the frame of the other
		// codec.
		assertEquals(13, other.getSize());
	}
}
