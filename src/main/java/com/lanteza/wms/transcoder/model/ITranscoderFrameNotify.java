/*
 * Three before/after pairs cover the video pipeline. The decode and scale callbacks get the shared
 * video session with its source. The encode callbacks get one destination's encode stage with its
 * video destination. Each call also gets a frame count.
 */
package com.lanteza.wms.transcoder.model;

// told about each video frame as it goes through the decoder, the scaler and an encoder
public interface ITranscoderFrameNotify
{
	public void onBeforeDecodeFrame(TranscoderSessionVideo sessionVideo, TranscoderStreamSourceVideo sourceVideo, long frameCount);

	public void onAfterDecodeFrame(TranscoderSessionVideo sessionVideo, TranscoderStreamSourceVideo sourceVideo, long frameCount);

	public void onBeforeScaleFrame(TranscoderSessionVideo sessionVideo, TranscoderStreamSourceVideo sourceVideo, long frameCount);

	public void onAfterScaleFrame(TranscoderSessionVideo sessionVideo, TranscoderStreamSourceVideo sourceVideo, long frameCount);

	public void onBeforeEncodeFrame(TranscoderSessionVideoEncode sessionVideoEncode, TranscoderStreamDestinationVideo destinationVideo, long frameCount);

	public void onAfterEncodeFrame(TranscoderSessionVideoEncode sessionVideoEncode, TranscoderStreamDestinationVideo destinationVideo, long frameCount);
}
