/*
 * Adds notifications for connection start, success and failure, and for the stream starting and
 * stopping.
 */
package com.lanteza.wms.mediacaster;

public interface IMediaCasterNotify2 extends IMediaCasterNotify
{
	void onConnectStart(IMediaCaster mediaCaster);
	void onConnectSuccess(IMediaCaster mediaCaster);
	void onConnectFailure(IMediaCaster mediaCaster);
	void onStreamStart(IMediaCaster mediaCaster);
	void onStreamStop(IMediaCaster mediaCaster);
}
