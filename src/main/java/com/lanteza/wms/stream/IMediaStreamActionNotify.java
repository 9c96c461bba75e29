/*
 * Callbacks for events on a media stream: play with start, length and reset values, publish and
 * unpublish with record and append flags, then pause, seek and stop.
 */
package com.lanteza.wms.stream;

public interface IMediaStreamActionNotify
{
	void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset);
	void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend);
	void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend);
	void onPause(IMediaStream stream, boolean isPause, double location);
	void onSeek(IMediaStream stream, double location);
	void onStop(IMediaStream stream);
}
