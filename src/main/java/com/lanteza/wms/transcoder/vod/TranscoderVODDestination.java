package com.lanteza.wms.transcoder.vod;

import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroupMember;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSize;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;

// one rendition a VOD session transcodes: the template destination and the frame size worked out for the file
public class TranscoderVODDestination
{
	public Object lock = null;

	/**
	 * nameGroupMember may stay null; then only the destination's video settings decide
	 * isAudioOnly.
	 */
	private TranscoderStreamNameGroupMember nameGroupMember = null;
	private TranscoderStreamDestination streamDestination = null;
	/**
	 * The frame size and its holder stay null until a caller sets them; nothing in this class
	 * derives them.
	 */
	private TranscoderVideoFrameSize videoFrameSize = null;
	private TranscoderVideoFrameSizeHolder videoFrameSizeHolder = null;

	// no video goes out: the destination has none or disables it, or its name group rendition is audio only
	public boolean isAudioOnly()
	{
		if (nameGroupMember != null && nameGroupMember.getMediaListRendition().isWowzaAudioOnly())
			return true;
		// A null stream destination counts as having no video, so isAudioOnly returns true.
		TranscoderStreamDestinationVideo video = streamDestination == null ? null : streamDestination.getVideo();
		return video == null || video.isDisable();
	}

	public void setNameGroupMember(TranscoderStreamNameGroupMember nameGroupMember)
	{
		this.nameGroupMember = nameGroupMember;
	}

	public TranscoderStreamDestination getStreamDestination()
	{
		return streamDestination;
	}

	public void setStreamDestination(TranscoderStreamDestination streamDestination)
	{
		this.streamDestination = streamDestination;
	}

	public TranscoderVideoFrameSize getVideoFrameSize()
	{
		return videoFrameSize;
	}

	public void setVideoFrameSize(TranscoderVideoFrameSize videoFrameSize)
	{
		this.videoFrameSize = videoFrameSize;
	}

	public TranscoderVideoFrameSizeHolder getVideoFrameSizeHolder()
	{
		return videoFrameSizeHolder;
	}

	public void setVideoFrameSizeHolder(TranscoderVideoFrameSizeHolder videoFrameSizeHolder)
	{
		this.videoFrameSizeHolder = videoFrameSizeHolder;
	}
}
