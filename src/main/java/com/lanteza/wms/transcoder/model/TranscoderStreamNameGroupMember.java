/*
 * Describes one member of a stream name group by destination name. It works out, against the live
 * transcoder's session, which audio and video codecs the member carries and whether its output is
 * ready. The destination is looked up by name on every call, and pass-through or missing parts
 * fall back to the source codec info. The isAudio and isVideo flags choose which parts the
 * readiness check looks at. They are read under a lock that setLock can replace with one supplied
 * by the caller.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaListRendition;

// one rendition (transcoder destination) of a stream name group
public class TranscoderStreamNameGroupMember
{
	public boolean isAudio = true;
	public boolean isVideo = true;

	private String name = null;
	private Object lock = new Object();
	/**
	 * Created together with the member, so getMediaListRendition never returns null; setName keeps
	 * the rendition's name in step.
	 */
	private MediaListRendition mediaListRendition = new MediaListRendition();

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
		mediaListRendition.setName(name);
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public MediaListRendition getMediaListRendition()
	{
		return mediaListRendition;
	}

	// the codec of the member's audio: the encoded codec, or the source codec when passed through
	public int getAudioCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		// A missing destination, a destination without audio settings, or a pass-through one all
		// report the source codec id, or -1 while the source codec info is still null. Only an
		// encoded part reports its configured codec.
		TranscoderStreamDestination destination = transcoderStream.getDestination(name);
		if (destination == null || destination.getAudio() == null || destination.getAudio().isPassThrough())
		{
			MediaCodecInfoAudio codecInfo = liveStreamTranscoder.getTranscodingSession().getSessionAudio().getCodecInfo();
			return codecInfo == null ? -1 : codecInfo.getCodecId();
		}
		return destination.getAudio().getCodec();
	}

	public int geVideoCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		TranscoderStreamDestination destination = transcoderStream.getDestination(name);
		if (destination == null || destination.getVideo() == null || destination.getVideo().isPassThrough())
		{
			// Uses the same fallback as the audio lookup, against the source video codec info.
			MediaCodecInfoVideo codecInfo = liveStreamTranscoder.getTranscodingSession().getSessionVideo().getCodecInfo();
			return codecInfo == null ? -1 : codecInfo.getCodecId();
		}
		return destination.getVideo().getCodec();
	}

	// ready once the codec info of each part it carries is known
	public void checkRediness(TranscoderStreamNameGroupRediness rediness, LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		boolean audio;
		boolean video;
		synchronized (lock)
		{
			// Both flags are copied in one lock hold, so the checks below use a consistent pair
			// even if the flags change meanwhile.
			audio = isAudio;
			video = isVideo;
		}
		TranscoderSession session = liveStreamTranscoder.getTranscodingSession();
		TranscoderStreamDestination destination = transcoderStream.getDestination(name);
		// A member whose destination is not found is never ready, whatever its flags.
		boolean ready = destination != null;
		if (ready && audio)
		{
			TranscoderSessionAudioEncode encode = session.getSessionAudio().getEncode(name);
			// A passed-through part needs only the source codec info. An encoded part needs its
			// own encode to exist and report codec info. Example: audio passed through with the
			// source audio known, and video encoded with no encode registered yet, makes the
			// member not ready.
			if (destination.isAudioPassThru())
				ready = session.getSessionAudio().getCodecInfo() != null;
			else
				ready = encode != null && encode.getCodecInfo() != null;
		}
		if (ready && video)
		{
			TranscoderSessionVideoEncode encode = session.getSessionVideo().getEncode(name);
			if (destination.isVideoPassThru())
				ready = session.getSessionVideo().getCodecInfo() != null;
			else
				ready = encode != null && encode.getCodecInfo() != null;
		}
		// Each member adds exactly one vote. The group is ready only if at least one member voted
		// ready and none voted not ready.
		if (ready)
			rediness.addReady();
		else
			rediness.addNotReady();
	}
}
