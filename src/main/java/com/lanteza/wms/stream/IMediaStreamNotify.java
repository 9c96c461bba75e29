/*
 * Callbacks for when a media stream is created and when it is destroyed.
 */
package com.lanteza.wms.stream;

public interface IMediaStreamNotify
{
	void onMediaStreamCreate(IMediaStream stream);
	void onMediaStreamDestroy(IMediaStream stream);
}
