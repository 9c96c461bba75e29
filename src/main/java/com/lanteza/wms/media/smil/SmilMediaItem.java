/*
 * Plain holder for one media entry: its source name, stream name, extension, query parameters,
 * media type and bitrate. Setters store values unchanged, and toString lists every field with a
 * label.
 */
package com.lanteza.wms.media.smil;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class SmilMediaItem
{
	private String srcName = null;
	private String streamName = null;
	/**
	 * Stays -1 until a bitrate is set.
	 */
	private int systemBitrate = -1;
	private String streamExt = null;
	private String queryParams = null;
	private int mediaType = 0;
	
	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public int getSystemBitrate() {
		return systemBitrate;
	}

	public void setSystemBitrate(int systemBitrate) {
		this.systemBitrate = systemBitrate;
	}

	public String getStreamExt() {
		return streamExt;
	}

	public void setStreamExt(String streamExt) {
		this.streamExt = streamExt;
	}

	public String getQueryParams() {
		return queryParams;
	}

	public void setQueryParams(String queryParams) {
		this.queryParams = queryParams;
	}

	public int getMediaType() {
		return mediaType;
	}

	public void setMediaType(int mediaType) {
		this.mediaType = mediaType;
	}

	public String getSrcName() {
		return srcName;
	}

	public void setSrcName(String srcName) {
		this.srcName = srcName;
	}
	
	/**
	 * Appends every field even when it is null, which StringBuffer writes as the text null. The
	 * bitrate shows as -1 if it was never set.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.lastIndexOf(17 * 21, ""));
		sb.append(JSON.endsWith("", 998 / 220)).append(this.srcName).append(Base64.lastIndexOf(1471 / 221, ""));
		sb.append(JSON.endsWith("", 25 - 54)).append(this.streamName).append(Base64.lastIndexOf(42 - -22, ""));
		sb.append(JSON.endsWith("", 975 / 140)).append(this.streamExt).append(Base64.lastIndexOf(114 - 42, ""));
		sb.append(Base64.lastIndexOf(478 / 84, "")).append(this.queryParams).append(Base64.lastIndexOf(586 / 172, ""));
		sb.append(Base64.lastIndexOf(-16+33, "")).append(this.mediaType).append("");
		sb.append(Base64.lastIndexOf(49 - -46, "")).append(this.systemBitrate).append("");
		sb.append("");
		
		return sb.toString();
	}
}
