/*
 * Writes WebM track entries for a video and an audio codec config behind a few reserved bytes and
 * reads them back from that offset. It checks that dimensions, frame rate, channels, sample rate
 * and codec private data survive the round trip.
 */
package com.lanteza.wms.media.webm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import org.junit.Test;

public class WebMUtilsTest
{
	// a track entry written behind the 5 byte FLV video header, as the transcoder sends it, is read back as the live receiver does
	@Test
	public void writesAndReadsVideoTrack()
	{
		MediaCodecInfoVideo info = new MediaCodecInfoVideo();
		info.setDisplayWidth(640);
		info.setDisplayHeight(360);
		info.setFrameRate(30.0);
		// The last argument leaves 5 bytes ahead of the track entry, so reading starts at 5 and
		// covers the rest of the array.
		byte[] track = WebMUtils.videoCodecConfigToWebMTrack(info, 1, 5);

		MediaCodecInfoVideo read = WebMUtils.webmTrackToVideoCodecConfig(track, 5, track.length - 5);
		// Only display dimensions were set, and the video size read back equals them.
		assertEquals(640, read.getVideoWidth());
		assertEquals(360, read.getVideoHeight());
		assertEquals(640, read.getDisplayWidth());
		assertEquals(360, read.getDisplayHeight());
		assertEquals(30.0, read.getFrameRate(), 0.001);
	}

	@Test
	public void writesAndReadsAudioTrack()
	{
		byte[] codecPrivate = {2, 30, 60, 1, 'v', 'o', 'r', 'b', 'i', 's'};
		MediaCodecInfoAudio info = new MediaCodecInfoAudio();
		info.setAudioChannels(2);
		info.setAudioSampleFrequency(48000);
		info.setCodecConfig(codecPrivate);
		// Here 2 bytes are left ahead of the entry, matched by reading from offset 2.
		byte[] track = WebMUtils.audioCodecConfigToWebMTrack(info, 2, 2);

		MediaCodecInfoAudio read = WebMUtils.webmTrackToAudioCodecConfig(track, 2, track.length - 2);
		assertEquals(2, read.getAudioChannels());
		assertEquals(48000, read.getAudioSampleFrequency());
		assertArrayEquals(codecPrivate, read.getCodecConfig());
	}
}
