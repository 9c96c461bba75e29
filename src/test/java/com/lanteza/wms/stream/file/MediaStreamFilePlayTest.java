/*
 * Builds a vhost in a temporary directory with a "vod" application whose streams are stored in a
 * "content" folder. It registers an MP3 reader and a "file" stream type that pairs a live stream
 * with the file player. The play helper repeats a client's play call: it gets or creates the
 * stream, opens and names it, attaches it to the client, and resets and starts the player. One
 * test reads what the player writes for a ten-frame file. The other checks that a missing file
 * writes no audio and leaves a status naming the file among the client's responses.
 */
package com.lanteza.wms.stream.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3Test;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * VOD play: a client plays an MP3 file; the play list player has the media reader read it and writes the packets.
 */
public class MediaStreamFilePlayTest
{
	private static final String VHOST = "mediastreamfileplaytest";
	private static File home = null;
	private static File content = null;
	private static IVHost vhost = null;
	private static IApplicationInstance appInstance = null;

	// the MP3 reader with a file reader of plain files (the server's own file reader opens files in a mode the code hides)
	public static class FileMP3Reader extends MediaReaderMP3
	{
		public FileMP3Reader()
		{
			// Set in the constructor, so every file this reader opens goes through
			// MediaReaderMP3Test.FileReader.
			randomAccessReaderClass = MediaReaderMP3Test.FileReader.class.getName();
		}
	}

	@BeforeClass
	public static void startVHost() throws Exception
	{
		home = Files.createTempDirectory(VHOST).toFile();
		new File(home, "vod").mkdirs();
		content = new File(home, "content");
		content.mkdirs();
		vhost = VHostSingleton.getInstance(VHOST, true);
		VHostSingleton.init(VHOST, home.getAbsolutePath() + File.separator);

		MediaReaderItem reader = new MediaReaderItem("mp3", FileMP3Reader.class.getName());
		reader.setFileExtension("mp3");
		vhost.getMediaReaders().getMediaReaderDefs().put("mp3", reader);
		// The play class of this stream type is MediaStreamFilePlay, which the first test checks
		// the client's player to be.
		vhost.getStreamTypes().getStreamDefs().put("file", new StreamItem("file", MediaStreamLive.class.getName(), MediaStreamFilePlay.class.getName()));

		appInstance = vhost.getApplication("vod").getAppInstance("_definst_");
		// A played name resolves under this folder, which is where writeMP3 puts song.mp3.
		appInstance.setStreamStorageDir(content.getAbsolutePath());
	}

	@AfterClass
	public static void stopVHost()
	{
		VHostSingleton.shutdown(VHOST);
		// The files go first, because File.delete fails on a directory that is not empty.
		for (File file : content.listFiles())
			file.delete();
		content.delete();
		new File(home, "vod").delete();
		home.delete();
	}

	// ten 128 kbit/s 44100 Hz stereo MP3 frames of 417 bytes, the fifth byte numbering them
	static void writeMP3(File file) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < 10; i++)
		{
			// The frame size follows from 144 × 128000 / 44100 = 417.96, taken down to 417 with no
			// padding byte.
			byte[] frame = new byte[417];
			frame[0] = (byte)0xff;
			frame[1] = (byte)0xfb;
			frame[2] = (byte)0x90;
			// Takes values 0x40 to 0x49, so no two frames are equal, and it lies after the three
			// header bytes that countFrames matches.
			frame[4] = (byte)(0x40 + i);
			out.write(frame);
		}
		Files.write(file.toPath(), out.toByteArray());
	}

	// how often the audio tag byte of MP3 (0x2f) followed by a frame header appears: one per frame sent
	static int countFrames(byte[] bytes)
	{
		int count = 0;
		// The bound keeps index i + 3 inside the array. The rest of each frame is zero apart from
		// its fifth byte, so the header pattern cannot appear by chance inside the payload.
		for (int i = 0; i + 4 < bytes.length; i++)
		{
			if (bytes[i] == 0x2f && bytes[i + 1] == (byte)0xff && bytes[i + 2] == (byte)0xfb && bytes[i + 3] == (byte)0x90)
				count++;
		}
		return count;
	}

	// the client's play call as ModuleCore makes it
	static IMediaStream play(Client client, int streamId, String name)
	{
		IMediaStream stream = appInstance.getStreams().getStream(client, streamId, true);
		stream.setOpen(true);
		stream.setPlay(true);
		stream.setName(name, null, "mp3", "", 0, -1, 1);
		client.addPlayStreams(stream);
		IMediaStreamPlay player = stream.getPlayer();
		// Reset, then interrupt, then start: the same order as in ModuleCore.
		player.reset(true);
		player.interruptPlay();
		player.startPlay();
		return stream;
	}

	@Test
	public void playsAFileToTheClient() throws Exception
	{
		writeMP3(new File(content, "song.mp3"));
		Client client = (Client)vhost.getClient(-1, true);
		client.init(appInstance);
		client.setStreamType("file");
		client.setIsConnected(true);
		// The buffer of 5000 ms is far longer than the file's 261 ms, and the test expects all ten
		// frames from a single play call.
		client.setBufferTime(5000);

		IMediaStream stream = play(client, 1, "song");
		assertTrue(stream.getPlayer() instanceof MediaStreamFilePlay);
		assertTrue(stream.getPlayer().play());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int sent = stream.getPlayer().play(out, client.getRespAMFAudioObj(stream), client.getRespAMFVideoObj(stream), client.getRespAMFDataObj(stream), new long[8]);
		assertTrue(sent > 0);
		// One match for each frame written, so all ten frames of the file were sent.
		assertEquals(10, countFrames(out.toByteArray()));
		// Ten frames of 1152 samples each at 44100 Hz give 11520 / 44100 = 0.2612 s, which rounds
		// to 261 ms.
		assertEquals(261, Math.round(stream.length() * 1000));
	}

	@Test
	public void tellsTheClientWhenTheFileIsMissing() throws Exception
	{
		Client client = (Client)vhost.getClient(-1, true);
		client.init(appInstance);
		client.setStreamType("file");
		client.setIsConnected(true);

		IMediaStream stream = play(client, 2, "nosuchfile");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		stream.getPlayer().play(out, client.getRespAMFAudioObj(stream), client.getRespAMFVideoObj(stream), client.getRespAMFDataObj(stream), new long[8]);
		// Nothing could be read, so no audio tag is written.
		assertEquals(0, countFrames(out.toByteArray()));

		// the status message that the stream is not found waits in the client's responses
		ByteArrayOutputStream responses = new ByteArrayOutputStream();
		// The queued response functions are written out in chunks of the client's send chunk size.
		// Decoding them as ISO-8859-1 maps each byte to one char, so the stream name in the AMF
		// status can be found as text.
		client.getRespFunctions().output(responses, client.getSendChunkSize());
		assertTrue(new String(responses.toByteArray(), "ISO-8859-1").contains("nosuchfile"));
	}
}
