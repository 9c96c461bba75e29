/*
 * Callback that receives the raw bytes read from a media caster connection.
 */
package com.lanteza.wms.mediacaster;

import org.apache.mina.common.ByteBuffer;

public interface IMediaCasterDataReceiver
{
	void onData(ByteBuffer data);
}
