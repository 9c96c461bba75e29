package com.lanteza.wms.transcoder.vod;

import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;

// one chunk being transcoded for a VOD destination with the encoder it holds until the chunk is done
public class TranscoderVODChunkContext
{
	private TranscoderVODDestination vodDestination = null;
	private MediaReaderH264Chunk chunk = null;
	private TranscoderVODEncoder vodEncoder = null;

	/**
	 * The constructor is the only place these references are set; the getters return exactly what
	 * was passed in.
	 */
	public TranscoderVODChunkContext(TranscoderVODDestination vodDestination, MediaReaderH264Chunk chunk, TranscoderVODEncoder vodEncoder)
	{
		this.vodDestination = vodDestination;
		this.chunk = chunk;
		this.vodEncoder = vodEncoder;
	}

	public TranscoderVODDestination getVODDestination()
	{
		return vodDestination;
	}

	public TranscoderVODEncoder getVODEncoder()
	{
		return vodEncoder;
	}
}
