package com.lanteza.wms.transcoder.model;

// a pending frame grab: who to hand the frame to and the size wanted (-1: as decoded)
public class TranscoderFrameGrabHolder
{
	public ITranscoderFrameGrabResult callback = null;
	public int width = -1;
	public int height = -1;

	public TranscoderFrameGrabHolder(ITranscoderFrameGrabResult callback)
	{
		this.callback = callback;
	}

	/**
	 * Sizes of -1 keep the decoded size; the one-argument constructor always leaves both at -1.
	 */
	public TranscoderFrameGrabHolder(ITranscoderFrameGrabResult callback, int width, int height)
	{
		this.callback = callback;
		this.width = width;
		this.height = height;
	}
}
