/*
 * Receives the stream's list of metadata packets and the start timecode when a stream starts.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;

import java.util.List;

public interface IMediaStreamMetaDataProvider
{
	void onStreamStart(List<AMFPacket> metaDataPackets, long timecode);
}
