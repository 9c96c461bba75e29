/*
 * Public fields describing one transcoded VOD destination: audio, video or transcoded video, its
 * frame size and codec private data.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerTranscoderVODDestinationIndexBase;

public class HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex extends HTTPStreamerTranscoderVODDestinationIndexBase
{
	public boolean isAudio = false;
	public boolean isVideo = false;
	public boolean isVideoTranscode = false;
	public int width = 0;
	public int height = 0;
	public String codecPrivateData = null;
}
