package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

// set on a LiveStreamPacketizerCupertino (setDataHandler) to turn data packets into ID3 frames in the chunks
public interface IHTTPStreamerCupertinoLivePacketizerDataHandler
{
	/**
	 * The data packet is passed beside its holder, with the ID3Frames it is turned into.
	 */
	void onFillChunkDataPacket(CupertinoPacketHolder holder, AMFPacket packet, ID3Frames extraParams);
}
