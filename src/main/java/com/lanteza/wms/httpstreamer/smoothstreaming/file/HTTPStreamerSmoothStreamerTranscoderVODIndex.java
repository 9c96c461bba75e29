/*
 * Public fields of a transcoded VOD index: its audio bitrate and largest frame width and height.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerTranscoderVODIndex;

public class HTTPStreamerSmoothStreamerTranscoderVODIndex implements IHTTPStreamerTranscoderVODIndex
{
	public int audioBitrate = 0;
	public int maxWidth = 0;
	public int maxHeight = 0;
}
