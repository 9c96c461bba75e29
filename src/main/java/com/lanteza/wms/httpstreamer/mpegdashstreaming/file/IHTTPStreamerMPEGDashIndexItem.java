/*
 * Describes one DASH segment of an index: its position number, its start and stop timecode, its
 * creation date and its encryption info, each with a getter and a setter.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashEncInfo;

import java.util.Date;

public interface IHTTPStreamerMPEGDashIndexItem
{
	public int getIndex();
	public void setIndex(int index);
	public long getStartTimecode();
	public void setStartTimecode(long startTimecode);
	public long getStopTimecode();
	public void setStopTimecode(long stopTimecode);
	public Date getCreationDate();
	public void setCreationDate(Date date);
	public MPEGDashEncInfo getEncInfo();
	public void setEncInfo(MPEGDashEncInfo encInfo);
}
