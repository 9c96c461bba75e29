package com.lanteza.wms.mediacaster.shoutcast;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.mina.common.ByteBuffer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The ShoutCast media caster: the ICY response of a ShoutCast server, its MP3 frames grouped into audio packets of the
 * caster's stream.
 */
public class ShoutCastReceiverTest
{
	private static final String VHOST = "shoutcastreceivertest";
	private static File home = null;
	private static IVHost vhost = null;

	// the caster's stream as far as this test looks: the audio packets handed to it
	static class AudioStream extends MediaStreamDisconnected
	{
		ByteArrayOutputStream audio = new ByteArrayOutputStream();
		/**
		 * Counts the calls that open an audio packet.
		 */
		int packets = 0;

		public void startAudioPacket()
		{
			packets++;
		}

		public void addAudioData(byte[] data, int offset, int size)
		{
			audio.write(data, offset, size);
		}
	}

	@BeforeClass
	public static void startVHost() throws Exception
	{
		home = Files.createTempDirectory(VHOST).toFile();
		new File(home, "radio").mkdirs();
		vhost = VHostSingleton.getInstance(VHOST, true);
		VHostSingleton.init(VHOST, home.getAbsolutePath() + File.separator);
	}

	@AfterClass
	public static void stopVHost()
	{
		VHostSingleton.shutdown(VHOST);
		new File(home, "radio").delete();
		home.delete();
	}

	@Test
	public void groupsTheMP3FramesIntoAudioPackets() throws Exception
	{
		IApplicationInstance appInstance = vhost.getApplication("radio").getAppInstance("_definst_");
		AudioStream stream = new AudioStream();
		stream.init(appInstance.getStreams(), 1, new WMSProperties());
		ShoutCastReceiver receiver = new ShoutCastReceiver();
		receiver.setAppInstance(appInstance);
		receiver.setStream(stream);

		ByteArrayOutputStream response = new ByteArrayOutputStream();
		// Status line and headers, ended by a blank line, before the first MP3 frame.
		response.write("ICY 200 OK\r\nicy-name:test\r\n\r\n".getBytes("UTF-8"));
		for (int i = 0; i < 30; i++)
		{
			// MPEG-1 Layer III, 128 kbit/s, 44100 Hz, no padding: 144 × 128000 / 44100 = 417
			// bytes.
			byte[] frame = new byte[417];
			frame[0] = (byte)0xff;
			frame[1] = (byte)0xfb;
			frame[2] = (byte)0x90;
			// Byte 4 holds the frame's index, so each frame can be found in the output.
			frame[4] = (byte)(0x40 + i);
			response.write(frame);
		}
		byte[] bytes = response.toByteArray();
		// as the connection hands it over: in pieces, each in a buffer of its own that starts at 0
		receiver.onData(ByteBuffer.wrap(Arrays.copyOfRange(bytes, 0, 5000)));
		// The first piece alone yields no packet.
		assertEquals(0, stream.packets);
		receiver.onData(ByteBuffer.wrap(Arrays.copyOfRange(bytes, 5000, bytes.length)));

		// four frames to a packet: the MP3 tag byte, then each frame's header and data
		byte[] audio = stream.audio.toByteArray();
		// 30 frames: the decoder hands on a frame once the next frame's header has come, so the last one waits;
		// of the 29 handed on, 28 make 7 full packets and the 29th waits in the group for three more
		assertEquals(7, stream.packets);
		assertEquals(0x2f, audio[0]);
		// Each packet is 1 tag byte plus 4 × 417 = 1669 bytes.
		assertEquals(stream.packets * (1 + 4 * 417), audio.length);
		assertEquals((byte)0xff, audio[1]);
		// Byte 4 of frame 0 sits behind the tag byte.
		assertEquals(0x40, audio[5]);
		assertEquals(0x41, audio[1 + 417 + 4]);
		// The second packet starts at 1 + 4 × 417; its tag byte is followed by frame 4.
		assertEquals(0x44, audio[1 + 4 * 417 + 5]);
	}
}
