package com.lanteza.wms.mediawriter.flv;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.stream.MediaStreamDisconnected;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MediaWriterFLVTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static ByteBuffer packet(int... bytes)
	{
		// Each int is cut to its low byte, so values such as 0xaf can be passed as ints.
		byte[] data = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			data[i] = (byte)bytes[i];
		return ByteBuffer.wrap(data);
	}

	// type, timecode and first byte of each tag behind the FLV header
	static List<String> tags(File file) throws Exception
	{
		byte[] data = Files.readAllBytes(file.toPath());
		assertEquals('F', data[0]);
		List<String> tags = new ArrayList<String>();
		// Tags start after the 9 byte FLV header and the 4 byte previous tag size that follows it.
		int pos = 13;
		while (pos + 11 <= data.length)
		{
			int type = data[pos] & 0xff;
			int size = ((data[pos + 1] & 0xff) << 16) | ((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff);
			// Byte 7 of the tag header holds the top 8 bits of the timecode, above the 24 bits in
			// bytes 4 to 6.
			int timecode = ((data[pos + 7] & 0xff) << 24) | ((data[pos + 4] & 0xff) << 16) | ((data[pos + 5] & 0xff) << 8) | (data[pos + 6] & 0xff);
			tags.add(type + "@" + timecode + (size > 0 && type != 18 ? ":" + Integer.toHexString(data[pos + 11] & 0xff) : ""));
			// An 11 byte tag header, then the data, then 4 bytes of previous tag size.
			pos += 11 + size + 4;
		}
		// The last tag has to end exactly at the end of the file.
		assertEquals(data.length, pos);
		return tags;
	}

	MediaWriterFLV writer(final File file)
	{
		MediaWriterFLV writer = new MediaWriterFLV();
		writer.setParent(new MediaStreamDisconnected()
		{
			public File getStreamFileForWrite()
			{
				return file;
			}
		});
		return writer;
	}

	// audio, video and data lists with the timecode of each packet after the one before, as the stream's recorder hands them
	static void write(MediaWriterFLV writer, List audio, List video, List audioTimes, List videoTimes, boolean isNewWrite)
	{
		writer.writePackets(audio, video, new ArrayList(), audioTimes, videoTimes, new ArrayList(), new ArrayList(), isNewWrite, false);
	}

	@Test
	public void writesInterleavedTags() throws Exception
	{
		File file = folder.newFile("record.flv");
		MediaWriterFLV writer = writer(file);
		write(writer, new ArrayList(Arrays.asList(packet(0xaf, 0, 0x12, 0x10), packet(0xaf, 1, 0x21))), new ArrayList(Arrays.asList(packet(0x17, 0, 0, 0, 0, 1), packet(0x17, 1, 0, 0, 0, 0x65))),
			new ArrayList(Arrays.asList(0L, 23L)), new ArrayList(Arrays.asList(0L, 40L)), true);

		assertEquals(Arrays.asList("18@0", "8@0", "8@0:af", "9@0:17", "8@23:af", "9@40:17"), tags(file));

		// a second write carries on from the timecodes reached
		write(writer, new ArrayList(Arrays.asList(packet(0xaf, 1, 0x22))), new ArrayList(), new ArrayList(Arrays.asList(23L)), new ArrayList(), false);
		List<String> tags = tags(file);
		assertEquals("8@46:af", tags.get(tags.size() - 1));
	}

	@Test
	public void waitsForVideoKeyFrame() throws Exception
	{
		File file = folder.newFile("wait.flv");
		MediaWriterFLV writer = writer(file);
		writer.setWaitForVideoKeyFrame(true);
		List audio = new ArrayList(Arrays.asList(packet(0xaf, 0, 0x12, 0x10), packet(0xaf, 1, 0x21), packet(0xaf, 1, 0x22)));
		List video = new ArrayList(Arrays.asList(packet(0x27, 1, 0, 0, 0, 0x41), packet(0x17, 1, 0, 0, 0, 0x65), packet(0x27, 1, 0, 0, 0, 0x41)));
		// Audio falls at 0, 10 and 50, and video at 0, 30 and 40; the key frame at 30 becomes 0,
		// so the video after it is at 10 and the audio at 50 is at 20.
		write(writer, audio, video, new ArrayList(Arrays.asList(0L, 10L, 40L)), new ArrayList(Arrays.asList(0L, 30L, 10L)), true);

		// what comes before the key frame goes but the AAC config, which comes in front of the first audio written; time starts at the key frame
		assertEquals(Arrays.asList("18@0", "8@0", "9@0:17", "9@10:27", "8@20:af", "8@20:af"), tags(file));
	}
}
