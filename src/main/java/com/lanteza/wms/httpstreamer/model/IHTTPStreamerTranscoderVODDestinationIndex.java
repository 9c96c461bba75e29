/*
 * Exposes the transcoder VOD destination behind one indexed rendition;
 * HTTPStreamerTranscoderVODDestinationIndexBase implements it.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;

public interface IHTTPStreamerTranscoderVODDestinationIndex
{
	TranscoderVODDestination getTranscoderVODDestination();
}
