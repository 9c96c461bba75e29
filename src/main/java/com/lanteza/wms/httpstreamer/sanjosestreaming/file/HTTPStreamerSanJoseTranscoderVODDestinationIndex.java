/*
 * Adds to a transcoder destination and bitrate the traits of an HDS rendition: whether it has
 * audio or video, whether each one is transcoded, and the video's size, frame rate, profile and
 * level. All of these start at zero or false.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerTranscoderVODDestinationIndexBase;

public class HTTPStreamerSanJoseTranscoderVODDestinationIndex extends HTTPStreamerTranscoderVODDestinationIndexBase
{
	public boolean isAudio = false;
	public boolean isAudioTranscode = false;
	public boolean isVideo = false;
	public boolean isVideoTranscode = false;
	public int width = 0;
	public int height = 0;
	public double frameRate = 0.0;
	public int profile = 0;
	public int level = 0;
}
