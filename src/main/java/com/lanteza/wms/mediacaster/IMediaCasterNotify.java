/*
 * Listener for the media caster lifecycle: creation and destruction, players registering and
 * unregistering, and the source stream being set.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;

public interface IMediaCasterNotify
{
	void onMediaCasterCreate(IMediaCaster mediaCaster);
	void onMediaCasterDestroy(IMediaCaster mediaCaster);
	void onRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player);
	void onUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player);
	void onSetSourceStream(IMediaCaster mediaCaster, IMediaStream stream);
}
