/*
 * Requests a video frame for a callback, at decoded size or a given size.
 */
package com.lanteza.wms.transcoder.model;

public interface ITranscoderFrameGrabProvider
{
	public void grabFrame(ITranscoderFrameGrabResult callback);

	public void grabFrame(ITranscoderFrameGrabResult callback, int width, int height);
}
