/*
 * Adds callbacks for a metadata packet on a stream and for a raw pause with its location.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;

public interface IMediaStreamActionNotify2 extends IMediaStreamActionNotify
{
	void onMetaData(IMediaStream stream, AMFPacket metaDataPacket);
	void onPauseRaw(IMediaStream stream, boolean isPause, double location);
}
