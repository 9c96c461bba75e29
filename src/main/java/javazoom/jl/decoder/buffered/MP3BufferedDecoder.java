/*
 * Finds and reads MPEG audio frames, either statically from a 4 byte header buffer (syncHeader,
 * then decodeHeader) or through an instance that walks a random access reader. The constructor
 * skips a leading ID3v2 tag. readFrame then slides forward byte by byte until four bytes form a
 * valid header, reads the frame body into frame_bytes and returns the shared headerData. The first
 * frame fixes headerPos, is scanned for a Xing, Info or VBRI header and switches to STRICT_SYNC,
 * so later headers must match its version, sample rate and mono mode. Each call overwrites
 * headerData and frame_bytes, so copy them before reading on.
 */
package javazoom.jl.decoder.buffered;

import com.lanteza.io.IRandomAccessReader;

import javazoom.jl.decoder.Header;

// JLayer's header sync and decode (Bitstream.syncHeader, Header.read_header) done on a 4 byte buffer, and, as an
// instance, JLayer's Bitstream frame reading done on a random access reader: one frame at a time into frame_bytes
public class MP3BufferedDecoder
{
	/**
	 * INITIAL_SYNC accepts any header with the 11 sync bits set. STRICT_SYNC also requires the
	 * syncword and mono flag stored from the first frame.
	 */
	public static final byte INITIAL_SYNC = 0;
	public static final byte STRICT_SYNC = 1;

	/**
	 * Body size of the frame now held in frame_bytes, or -1 when none is held (at start, and after
	 * closeFrame, rewind or close).
	 */
	public int framesize = -1;
	/**
	 * Grows to the largest frame body seen and is never shrunk here. Only the first framesize
	 * bytes belong to the current frame.
	 */
	public byte[] frame_bytes = new byte[1732];

	private IRandomAccessReader reader = null;
	/**
	 * One instance is reused for every frame, so the header that readFrame returns is overwritten
	 * by the next call.
	 */
	private MP3HeaderData headerData = new MP3HeaderData();
	private byte syncmode = INITIAL_SYNC;
	/**
	 * startPos is where audio begins after any ID3v2 tag. headerPos stays -1 until the first frame
	 * is read, then holds where that frame's header starts.
	 */
	private long startPos = 0;
	private long headerPos = -1;

	// starts at the reader's position, past an ID3v2 tag that stands there
	public MP3BufferedDecoder(IRandomAccessReader reader)
	{
		this.reader = reader;
		startPos = reader.getFilePointer();
		byte[] id3 = new byte[10];
		// An ID3v2 tag opens with a 10 byte header beginning with ID3. On a short read or no tag,
		// the seek below returns to the start.
		if (reader.read(id3, 0, 10) == 10 && id3[0] == 'I' && id3[1] == 'D' && id3[2] == '3')
		{
			// Bytes 6 to 9 hold the tag size at 7 bits each. For example, 00 00 02 01 gives (2 <<
			// 7) | 1 = 257.
			int size = 0;
			for (int i = 6; i < 10; i++)
				size = (size << 7) | (id3[i] & 0x7f);
			// Skips the 10 byte header and the body, plus 10 more when flag 0x10 marks a footer.
			// With a footer, a size of 257 moves startPos by 277; without one, by 267.
			startPos += 10 + size + ((id3[5] & 0x10) != 0 ? 10 : 0);
		}
		reader.seek(startPos);
	}

	// the next frame: its header, with the frame's bytes after the header in frame_bytes; null at the end
	public MP3HeaderData readFrame()
	{
		byte[] headerBytes = new byte[4];
		while (true)
		{
			// Remembers where these 4 bytes began, so a failed candidate is retried one byte
			// later.
			long pos = reader.getFilePointer();
			// A short read means the end of the stream.
			if (reader.read(headerBytes, 0, 4) < 4)
				return null;
			int headerstring = syncHeader(syncmode, headerBytes, headerData);
			if (headerstring != 0)
			{
				decodeHeader(headerstring, syncmode, headerData);
				int size = headerData.framesize;
				// A size of 0 or less, or bitrate index 15, counts as a false sync, and the scan
				// moves on.
				if (size > 0 && headerData.h_bitrate_index != 15)
				{
					// The buffer is only ever enlarged. A short read of the body ends the stream
					// with null.
					if (frame_bytes.length < size)
						frame_bytes = new byte[size];
					if (reader.read(frame_bytes, 0, size) < size)
						return null;
					framesize = size;
					// Only the first frame sets headerPos and is checked for a VBR header. rewind
					// keeps headerPos, so this is not repeated.
					if (headerPos < 0)
					{
						headerPos = pos;
						parseVBR(headerData, frame_bytes);
					}
					// From here on, headers must match the first frame's version, sample rate and
					// mono mode.
					syncmode = STRICT_SYNC;
					return headerData;
				}
			}
			// No frame here, so step one byte forward and try again.
			reader.seek(pos + 1);
		}
	}

	public void closeFrame()
	{
		framesize = -1;
	}

	// back to the first frame
	public void rewind()
	{
		// Seeks to the first frame's header, or to startPos if no frame was read yet. syncmode
		// stays as it was.
		reader.seek(headerPos >= 0 ? headerPos : startPos);
		framesize = -1;
	}

	public int header_pos()
	{
		return (int)(headerPos >= 0 ? headerPos : startPos);
	}

	// the size of an ID3v1 tag at the end of the stream
	public int tail_size()
	{
		// The reader's position is restored afterwards. Streams shorter than 128 bytes report 0.
		long pos = reader.getFilePointer();
		long length = reader.length();
		int ret = 0;
		if (length >= 128)
		{
			byte[] tag = new byte[3];
			reader.seek(length - 128);
			// An ID3v1 tag is the last 128 bytes and starts with TAG.
			if (reader.read(tag, 0, 3) == 3 && tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G')
				ret = 128;
			reader.seek(pos);
		}
		return ret;
	}

	public void close()
	{
		reader = null;
		framesize = -1;
	}

	// a Xing (or Info) or VBRI header in the first frame, as JLayer's Header.parseVBR reads it
	static void parseVBR(MP3HeaderData headerData, byte[] frame)
	{
		// frame_bytes starts past the header, so the tag sits right after the side info. That is
		// 32 bytes for MPEG1 stereo, 17 for MPEG1 mono or later-version stereo, and 9 for
		// later-version mono.
		int offset = headerData.h_version == Header.MPEG1 ? (headerData.h_mode == Header.SINGLE_CHANNEL ? 17 : 32) : (headerData.h_mode == Header.SINGLE_CHANNEL ? 9 : 17);
		headerData.h_vbr = false;
		// There must be room for tag, flags, frame count and byte count (16 bytes). Info uses the
		// same layout as Xing.
		if (offset + 16 <= headerData.framesize && (isTag(frame, offset, "Xing") || isTag(frame, offset, "Info")))
		{
			headerData.h_vbr = true;
			// Flag value 1 means a frame count follows, and value 2 a byte count. The byte count
			// moves up 4 bytes when no frame count comes before it.
			int flags = readInt(frame, offset + 4);
			int pos = offset + 8;
			if ((flags & 1) != 0)
			{
				headerData.h_vbr_frames = readInt(frame, pos);
				pos += 4;
			}
			if ((flags & 2) != 0)
				headerData.h_vbr_bytes = readInt(frame, pos);
		}
		else if (32 + 18 <= headerData.framesize && isTag(frame, 32, "VBRI"))
		{
			// VBRI sits a fixed 32 bytes after the header, with the byte count at +10 and the
			// frame count at +14. The check above needs 18 bytes from there.
			headerData.h_vbr = true;
			headerData.h_vbr_bytes = readInt(frame, 32 + 10);
			headerData.h_vbr_frames = readInt(frame, 32 + 14);
		}
	}

	private static boolean isTag(byte[] data, int offset, String tag)
	{
		for (int i = 0; i < 4; i++)
		{
			// Bytes above 0x7F are negative and can never equal an ASCII letter.
			if (data[offset + i] != tag.charAt(i))
				return false;
		}
		return true;
	}

	private static int readInt(byte[] data, int offset)
	{
		// Big-endian 32 bit value. A top byte of 0x80 or more gives a negative int.
		return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16) | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
	}

	public static boolean isSyncMark(int headerstring, int syncmode, MP3HeaderData headerData)
	{
		boolean sync = false;
		// Initial mode only needs the 11 sync bits. Strict mode compares the sync, version and
		// sample rate bits (mask 0xFFF80C00) and the mono flag against the first frame.
		if (syncmode == INITIAL_SYNC)
			sync = (headerstring & 0xFFE00000) == 0xFFE00000;
		else
			sync = (headerstring & 0xFFF80C00) == headerData.syncword && ((headerstring & 0x000000C0) == 0x000000C0) == headerData.single_ch_mode;

		// In either mode, reserved values are rejected: sample rate index 3, layer bits 00 and
		// version bits 01.
		if (sync)
			sync = ((headerstring >>> 10) & 3) != 3;
		if (sync)
			sync = ((headerstring >>> 17) & 3) != 0;
		if (sync)
			sync = ((headerstring >>> 19) & 3) != 1;
		return sync;
	}

	// the header held in the first 4 bytes, or 0 when they hold none
	public static int syncHeader(byte syncmode, byte[] headerBytes, MP3HeaderData headerData)
	{
		// 0 doubles as "no header", since any accepted header has its top 11 bits set.
		if (headerBytes == null || headerBytes.length < 4)
			return 0;
		int headerstring = ((headerBytes[0] & 0xff) << 24) | ((headerBytes[1] & 0xff) << 16) | ((headerBytes[2] & 0xff) << 8) | (headerBytes[3] & 0xff);
		return isSyncMark(headerstring, syncmode, headerData) ? headerstring : 0;
	}

	public static void decodeHeader(int headerstring, int syncmode, MP3HeaderData headerData)
	{
		// Only an initial sync records the syncword and mono flag that strict mode later checks.
		if (syncmode == INITIAL_SYNC)
		{
			headerData.syncword = headerstring & 0xFFF80C00;
			headerData.single_ch_mode = (headerstring & 0x000000C0) == 0x000000C0;
		}
		// Bit 19 gives MPEG1 (1) or MPEG2 (0). A clear bit 20 overrides this to MPEG 2.5.
		headerData.h_version = (headerstring >>> 19) & 1;
		if (((headerstring >>> 20) & 1) == 0)
			headerData.h_version = Header.MPEG25_LSF;
		headerData.h_sample_frequency = (headerstring >>> 10) & 3;
		// Layer bits 3, 2 and 1 map to layers 1, 2 and 3.
		headerData.h_layer = 4 - ((headerstring >>> 17) & 3);
		headerData.h_protection_bit = (headerstring >>> 16) & 1;
		headerData.h_bitrate_index = (headerstring >>> 12) & 0xF;
		headerData.h_padding_bit = (headerstring >>> 9) & 1;
		headerData.h_mode = (headerstring >>> 6) & 3;
		headerData.h_mode_extension = (headerstring >>> 4) & 3;
		headerData.h_copyright = (headerstring >>> 3) & 1;
		headerData.h_original = (headerstring >>> 2) & 1;
		headerData.headerstring = headerstring;
		// Computed last, because it reads the fields set above.
		headerData.framesize = calculateFrameSize(headerData);
	}

	public static int frequency(MP3HeaderData headerData)
	{
		return Header.frequencies[headerData.h_version][headerData.h_sample_frequency];
	}

	public static int samples_per_frame(MP3HeaderData headerData)
	{
		// Layer 1 has 384 samples, layer 2 and MPEG1 layer 3 have 1152, and layer 3 of the later
		// versions has 576.
		if (headerData.h_layer == 1)
			return 384;
		if (headerData.h_layer == 2 || headerData.h_version == Header.MPEG1)
			return 1152;
		return 576;
	}

	// the frame size less the 4 header bytes, as JLayer's Header.calculate_framesize gives it
	public static int calculateFrameSize(MP3HeaderData headerData)
	{
		// The index is layer - 1 because h_layer runs from 1 to 3.
		int bitrate = Header.bitrates[headerData.h_version][headerData.h_layer - 1][headerData.h_bitrate_index];
		int frequency = frequency(headerData);
		int framesize = 0;
		// Layer 1 counts 4 byte slots: (12 × bitrate / frequency + padding) × 4.
		if (headerData.h_layer == 1)
		{
			framesize = (12 * bitrate) / frequency;
			if (headerData.h_padding_bit != 0)
				framesize++;
			framesize <<= 2;
		}
		else
		{
			// For example, MPEG1 layer 3 at bitrate 128000 and 44100 Hz gives 144 × 128000 / 44100
			// = 417, or 418 with padding, so 414 body bytes are returned.
			framesize = (144 * bitrate) / frequency;
			// Layer 3 of MPEG2 and 2.5 carries half the samples, so half the bytes.
			if (headerData.h_layer == 3 && headerData.h_version != Header.MPEG1)
				framesize >>= 1;
			if (headerData.h_padding_bit != 0)
				framesize++;
		}
		// Subtracts the 4 header bytes that readFrame has already consumed.
		return framesize - 4;
	}
}
