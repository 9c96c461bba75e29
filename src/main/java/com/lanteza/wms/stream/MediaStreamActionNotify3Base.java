/*
 * Gives empty bodies for the IMediaStreamActionNotify3 stream callbacks: metadata, play, publish,
 * unpublish, pause, seek, stop and codec info. A subclass can override only the events it cares
 * about and inherit no-op handling for the rest. There is no state, so one instance can be
 * registered on several streams.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public class MediaStreamActionNotify3Base implements IMediaStreamActionNotify3
{
    public MediaStreamActionNotify3Base()
    {
    }

	public void onMetaData(IMediaStream stream, AMFPacket metaDataPacket) {
	}

	public void onPauseRaw(IMediaStream stream, boolean isPause, double location) {
	}

	public void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset) {
	}

	public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend) {
	}

	public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend) {
	}


	/**
	 * onPause and onPauseRaw take the same arguments but are separate methods. Overriding one
	 * leaves the other empty.
	 */
	public void onPause(IMediaStream stream, boolean isPause, double location) {
	}

	public void onSeek(IMediaStream stream, double location) {
	}

	public void onStop(IMediaStream stream) {
	}

		/**
		 * The codec callbacks receive the parsed video or audio codec details. These defaults
		 * ignore them.
		 */
		public void onCodecInfoVideo(IMediaStream stream, MediaCodecInfoVideo videoCodecInfo) {
		}
		public void onCodecInfoAudio(IMediaStream stream, MediaCodecInfoAudio audioCodecInfo) {
		}


}
