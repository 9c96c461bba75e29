/*
 * Tests the buffered MP3 decoder on three fronts. The static sync and decode helpers are fed raw
 * four-byte headers. Frame reading runs over an in-memory stream with an ID3v2 tag in front, junk
 * bytes between frames and a 128-byte TAG block at the end. A first frame carrying a Xing header
 * checks the stored frame count and the bitrate derived from it. BufferReader provides the random
 * access reader over a byte array; only its read, seek, position and length methods do any work.
 */
package javazoom.jl.decoder.buffered;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class MP3BufferedDecoderTest
{
	// MPEG-1 layer III, 128 kbit/s, 44100 Hz, stereo, no padding: 417 bytes a frame
	static final byte[] HEADER = {(byte)0xff, (byte)0xfb, (byte)0x90, 0x00};

	static class BufferReader implements IRandomAccessReader
	{
		byte[] data;
		int pos = 0;

		BufferReader(byte[] data)
		{
			this.data = data;
		}

		public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
		{
		}

		public void open()
		{
		}

		public void close()
		{
		}

		public boolean isOpen()
		{
			return true;
		}

		public long getFilePointer()
		{
			return pos;
		}

		public void seek(long pos)
		{
			this.pos = (int)pos;
		}

		/**
		 * Copies whatever remains, up to length, and moves pos forward; once pos reaches the end
		 * it returns -1.
		 */
		public int read(byte[] buffer, int offset, int length)
		{
			int count = Math.min(length, data.length - pos);
			if (count <= 0)
				return -1;
			System.arraycopy(data, pos, buffer, offset, count);
			pos += count;
			return count;
		}

		public int getDirecton()
		{
			return 1;
		}

		public void setDirecton(int direction)
		{
		}

		public String getBasePath()
		{
			return null;
		}

		public String getMediaName()
		{
			return null;
		}

		public String getMediaExtension()
		{
			return null;
		}

		public String getPath()
		{
			return null;
		}

		public boolean exists()
		{
			return true;
		}

		public long lastModified()
		{
			return 0;
		}

		public long length()
		{
			return data.length;
		}
	}

	/**
	 * Builds a 417-byte frame: the header, then the marker in the first body byte, then zeros, so
	 * a test can tell which frame the decoder holds.
	 */
	static byte[] frame(int marker)
	{
		byte[] frame = new byte[417];
		System.arraycopy(HEADER, 0, frame, 0, 4);
		frame[4] = (byte)marker;
		return frame;
	}

	@Test
	public void decodesFrameHeaders()
	{
		MP3HeaderData headerData = new MP3HeaderData();
		// INITIAL_SYNC accepts any valid header and returns its bytes as one big-endian int.
		int header = MP3BufferedDecoder.syncHeader(MP3BufferedDecoder.INITIAL_SYNC, HEADER, headerData);
		assertEquals(0xfffb9000, header);
		MP3BufferedDecoder.decodeHeader(header, MP3BufferedDecoder.INITIAL_SYNC, headerData);
		assertEquals(3, headerData.h_layer);
		// 144 * 128000 / 44100 is 417.96, which gives a 417-byte frame; the reported size leaves
		// out the 4 header bytes, so it is 413.
		assertEquals(413, MP3BufferedDecoder.calculateFrameSize(headerData));
		assertEquals(44100, MP3BufferedDecoder.frequency(headerData));
		assertEquals(1152, MP3BufferedDecoder.samples_per_frame(headerData));
		// bitrate_instant is in bit/s, so dividing by 1000 gives 128.
		assertEquals(128, headerData.bitrate_instant() / 1000);

		// MPEG-2 layer III, 64 kbit/s, 22050 Hz, mono: half size frames of 576 samples
		byte[] lsf = {(byte)0xff, (byte)0xf3, (byte)0x80, (byte)0xc0};
		header = MP3BufferedDecoder.syncHeader(MP3BufferedDecoder.INITIAL_SYNC, lsf, headerData);
		MP3BufferedDecoder.decodeHeader(header, MP3BufferedDecoder.STRICT_SYNC, headerData);
		assertEquals(22050, MP3BufferedDecoder.frequency(headerData));
		assertEquals(576, MP3BufferedDecoder.samples_per_frame(headerData));
		// 72 * 64000 / 22050 is 208.98, truncated to 208, and the 4 header bytes come off as
		// before.
		assertEquals(208 - 4, MP3BufferedDecoder.calculateFrameSize(headerData));
		// Mode 3 is single channel, taken from the top two bits of 0xc0.
		assertEquals(3, headerData.h_mode);

		// reserved sample rate, reserved layer, and a header of another stream once synced strictly
		assertEquals(0, MP3BufferedDecoder.syncHeader(MP3BufferedDecoder.INITIAL_SYNC, new byte[]{(byte)0xff, (byte)0xfb, (byte)0x9c, 0x00}, headerData));
		// 0xf9 has layer bits 00, the reserved layer.
		assertEquals(0, MP3BufferedDecoder.syncHeader(MP3BufferedDecoder.INITIAL_SYNC, new byte[]{(byte)0xff, (byte)0xf9, (byte)0x90, 0x00}, headerData));
		// Decoding the MPEG-1 header sets the reference that STRICT_SYNC compares with, so the
		// MPEG-2 header is then rejected.
		MP3BufferedDecoder.decodeHeader(0xfffb9000, MP3BufferedDecoder.INITIAL_SYNC, headerData);
		assertEquals(0, MP3BufferedDecoder.syncHeader(MP3BufferedDecoder.STRICT_SYNC, lsf, headerData));
	}

	@Test
	public void readsFramesBetweenTags() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An ID3v2 header whose last size byte is 20, so 10 + 20 bytes come before the first
		// frame.
		out.write(new byte[]{'I', 'D', '3', 4, 0, 0, 0, 0, 0, 20});
		out.write(new byte[20]);
		out.write(frame(1));
		out.write(new byte[]{0x12, 0x34, (byte)0xff});	// junk between frames
		out.write(frame(2));
		out.write(frame(3));
		byte[] tag = new byte[128];
		tag[0] = 'T';
		tag[1] = 'A';
		tag[2] = 'G';
		out.write(tag);

		MP3BufferedDecoder decoder = new MP3BufferedDecoder(new BufferReader(out.toByteArray()));
		for (int i = 1; i <= 3; i++)
		{
			// Each readFrame fills frame_bytes with the frame body, so byte 0 is the marker;
			// closeFrame ends the frame before the next read.
			MP3HeaderData header = decoder.readFrame();
			assertEquals(413, decoder.framesize);
			assertEquals(i, decoder.frame_bytes[0]);
			byte[] syncHeader = new byte[4];
			header.getSyncHeader(syncHeader);
			assertEquals(HEADER[2], syncHeader[2]);
			decoder.closeFrame();
		}
		// After three frames only the TAG block is left, so readFrame returns null.
		assertNull(decoder.readFrame());
		// 30 is the first frame's offset after the ID3v2 tag, and the tail is the 128-byte TAG
		// block.
		assertEquals(30, decoder.header_pos());
		assertEquals(128, decoder.tail_size());

		// rewind returns to the first frame, past the tag again, as the marker check shows.
		decoder.rewind();
		MP3HeaderData header = decoder.readFrame();
		assertEquals(1, decoder.frame_bytes[0]);
		// 4170 bytes is exactly ten 417-byte frames, so a constant bitrate stream estimates 10.
		assertEquals(10, header.max_number_of_frames(4170));
		assertTrue(!header.vbr());
	}

	@Test
	public void readsXingFrameCount()
	{
		byte[] first = frame(0);
		// The Xing tag sits after the header and the 32 bytes of MPEG-1 stereo side info; flags 3
		// mark the frame and byte counts as present, giving 100 frames and 0xa000, that is 40960
		// bytes.
		System.arraycopy(new byte[]{'X', 'i', 'n', 'g', 0, 0, 0, 3, 0, 0, 0, 100, 0, 0, (byte)0xa0, 0x00}, 0, first, 4 + 32, 16);
		MP3BufferedDecoder decoder = new MP3BufferedDecoder(new BufferReader(first));
		MP3HeaderData header = decoder.readFrame();
		assertTrue(header.vbr());
		// With a Xing count present, the stored 100 is returned however large the length passed
		// in.
		assertEquals(100, header.max_number_of_frames(1000000));
		// 40960 bytes in 100 frames of 1152 samples at 44100 Hz
		assertEquals(40960L * 8 * 44100 / (100 * 1152), header.bitrate());
	}
}
