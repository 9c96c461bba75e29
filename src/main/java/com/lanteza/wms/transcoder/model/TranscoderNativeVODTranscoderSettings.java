package com.lanteza.wms.transcoder.model;

// video encoding settings of one VOD transcode job handed to the native transcoder
public class TranscoderNativeVODTranscoderSettings
{
	public int videoCodec = -1;
	public int videoImplementation = 0;
	public int videoGPUID = -1;
	public int videoProfile = 0;
	public int videoFitMode = 0;
	public int videoWidth = 0;
	public int videoHeight = 0;
	public int videoBitrate = 0;
	public double videoFrameRate = 0;
	/**
	 * Stays null until a caller sets a header.
	 */
	public byte[] videoHeader = null;
}
