/*
 * Holds the public per-destination values for transcoded VOD output: codec and resolution strings,
 * audio/video flags and an audio-only parameter flag.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerTranscoderVODDestinationIndexBase;

public class HTTPStreamerCupertinoTranscoderVODDestinationIndex extends HTTPStreamerTranscoderVODDestinationIndexBase
{
	public String codecStr = "";
	public String resolutionStr = "";
	public boolean isAudio = false;
	public boolean isVideo = false;
	public boolean addAudioOnlyParam = false;
	
	
}
