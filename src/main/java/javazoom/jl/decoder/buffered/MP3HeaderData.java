package javazoom.jl.decoder.buffered;

import javazoom.jl.decoder.Header;

// the fields of an MPEG audio frame header, as JLayer's Header reads them from a stream, filled from a buffer
public class MP3HeaderData
{
	public int h_layer = 0;
	public int h_protection_bit = 0;
	public int h_bitrate_index = 0;
	public int h_padding_bit = 0;
	public int h_mode_extension = 0;
	public int h_version = 0;
	public int h_mode = 0;
	public int h_sample_frequency = 0;
	public int h_copyright = 0;
	public int h_original = 0;
	public int framesize = 0;
	public int headerstring = 0;
	public int syncword = 0;
	public boolean single_ch_mode = false;
	public boolean h_vbr = false;
	public int h_vbr_frames = 0;
	public int h_vbr_bytes = 0;

	public int bitrate_instant()
	{
		// Valid only after decodeHeader, since h_layer - 1 is -1 before that.
		return Header.bitrates[h_version][h_layer - 1][h_bitrate_index];
	}

	// the average bitrate of a VBR stream when its VBR header gives frames and bytes
	public int bitrate()
	{
		// Long math, because bytes * 8 * frequency passes the int range above about 6 KB at 44100
		// Hz. For example, 1000000 bytes in 1000 frames of 1152 samples at 44100 Hz give 306250
		// bps.
		if (h_vbr && h_vbr_frames > 0 && h_vbr_bytes > 0)
			return (int)((long)h_vbr_bytes * 8 * frequency() / ((long)h_vbr_frames * samples_per_frame()));
		return bitrate_instant();
	}

	public int frequency()
	{
		return MP3BufferedDecoder.frequency(this);
	}

	public int samples_per_frame()
	{
		return MP3BufferedDecoder.samples_per_frame(this);
	}

	public int layer()
	{
		return h_layer;
	}

	public int mode()
	{
		return h_mode;
	}

	public boolean vbr()
	{
		return h_vbr;
	}

	public int max_number_of_frames(int streamsize)
	{
		// A VBR header's frame count is used in place of the estimate.
		if (h_vbr)
			return h_vbr_frames;
		// Divides by the full frame size, header included, less the padding bit. The 0 check keeps
		// from dividing by zero.
		if ((framesize + 4 - h_padding_bit) == 0)
			return 0;
		// For example, 414 + 4 - 1 = 417, so a 4170000 byte stream gives 10000 frames.
		return streamsize / (framesize + 4 - h_padding_bit);
	}

	// the 4 header bytes
	public void getSyncHeader(byte[] syncHeader)
	{
		// Big-endian, the order the header came in.
		syncHeader[0] = (byte)(headerstring >>> 24);
		syncHeader[1] = (byte)(headerstring >>> 16);
		syncHeader[2] = (byte)(headerstring >>> 8);
		syncHeader[3] = (byte)headerstring;
	}
}
