package com.lanteza.wms.transcoder.model;

import com.lanteza.util.IPacketFragment;

import java.util.List;

// data of a source frame kept until its transcoded frame goes out (the SEI NAL units for captions)
public class TranscoderVideoFrameInfo
{
	private TranscoderDecodedFrame decodedFrame = null;
	private List<IPacketFragment> seiNALUnits = null;

	/**
	 * the SEI units stay null until set, so readers must allow for null
	 */
	public TranscoderVideoFrameInfo(TranscoderDecodedFrame decodedFrame)
	{
		this.decodedFrame = decodedFrame;
	}

	public List<IPacketFragment> getSEINALUnits()
	{
		return seiNALUnits;
	}

	public void setSEINALUnits(List<IPacketFragment> seiNALUnits)
	{
		this.seiNALUnits = seiNALUnits;
	}
}
