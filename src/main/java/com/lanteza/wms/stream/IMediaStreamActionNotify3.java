/*
 * Extends the stream callbacks with the video and audio codec information found on a stream, one
 * callback for each kind.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface IMediaStreamActionNotify3 extends IMediaStreamActionNotify2
{
	void onCodecInfoVideo(IMediaStream stream, MediaCodecInfoVideo codecInfoVideo);
	void onCodecInfoAudio(IMediaStream stream, MediaCodecInfoAudio codecInfoAudio);
}
