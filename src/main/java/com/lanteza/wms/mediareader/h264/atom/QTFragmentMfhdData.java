package com.lanteza.wms.mediareader.h264.atom;

// the track fragment header values of one track in one movie fragment
public class QTFragmentMfhdData
{
	public int trakId = 0;
	public long base_data_offset = 0;
	/**
	 * 1-based; QTFragmentTrakData.addChunk raises values below 1 to 1.
	 */
	public int sample_description_index = 1;
	public int default_sample_duration = 0;
	public int default_sample_size = 0;
	public int default_sample_flags = 0;
	public long startSampleOffset = 0;
	public int trunSampleOffset = 0;
	/**
	 * True while the run waits for its chunk offset; QTAtommoof.setMdatFileOffset adds it and
	 * clears the flag.
	 */
	public boolean doFileoffset = false;

	public QTFragmentMfhdData(int trakId)
	{
		this.trakId = trakId;
	}
}
