package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

// a key got from the BuyDRM key service, with the ids it was asked for and when it was last used
public class BuyDRMKeyCacheEntry
{
	/**
	 * -1 until setTimecode is called; the field is public, so it can also be read directly.
	 */
	public long timecode = -1;

	private PlayReadyKeyInfo keyInfo = null;
	private String contentId = null;
	private String mediaId = null;

	public PlayReadyKeyInfo getKeyInfo()
	{
		return keyInfo;
	}

	public void setKeyInfo(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
	}

	public String getContentId()
	{
		return contentId;
	}

	public void setContentId(String contentId)
	{
		this.contentId = contentId;
	}

	public String getMediaId()
	{
		return mediaId;
	}

	public void setMediaId(String mediaId)
	{
		this.mediaId = mediaId;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}
}
