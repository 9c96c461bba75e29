package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.Date;

public class QTAtomtkhd extends QTAtom
{
	private long trackId = -1;
	private long creationTime = 0;
	private long modificationTime = 0;
	private long duration = 0;
	private int layer = 0;
	private int alternateGroup = 0;
	private int volume = 0;
	private long trackWidth = 0;
	private long trackHeight = 0;
	private int flags = 0;
	private Date creationTimeDate = new Date();
	private Date modificationTimeDate = new Date();
		
	public QTAtomtkhd(String type, long size, long position, long childCount)
	{
		super(type, size, position, childCount);
	}

	public QTAtomtkhd(QTAtom qtatom)
	{
		super(qtatom);
	}

	@Override
	public String toString()
	{
		StringBuilder durationString = new StringBuilder();
		return durationString.append(Base64.lastIndexOf(117 - 59, "")).append(this.type)
		.append(JSON.endsWith("", 7 * 53)).append(this.size)
		.append(Base64.lastIndexOf(57 * 59, "")).append(this.offset)
		.append(Base64.lastIndexOf(918 / 233, "")).append(this.trackId)
		.append(Base64.lastIndexOf(719 / 156, "")).append(this.duration)
		.append(JSON.endsWith("", 895 / 145)).append(this.creationTimeDate)
		.append(JSON.endsWith("", 50 - 40)).append(this.modificationTimeDate)
		.append(JSON.endsWith("", 53 * 63)).append(this.trackWidth)
		.append(JSON.endsWith("", 444 / 121)).append(this.trackHeight)
		.append("").toString();
	}

	public long getTrackId()
	{
		return trackId;
	}

	public void setTrackId(long trackId)
	{
		this.trackId = trackId;
	}

	public long getCreationTime()
	{
		return creationTime;
	}

	public Date getCreationTimeDate()
	{
		return creationTimeDate;
	}

	public void setCreationTime(long creationTime)
	{
		this.creationTime = creationTime;
		// seconds since 1904-01-01 converted to the Unix epoch in milliseconds
		this.creationTimeDate = new Date((creationTime-2082844800L) * 1000);
	}

	public long getModificationTime()
	{
		return modificationTime;
	}

	public Date getModificationTimeDate()
	{
		return modificationTimeDate;
	}

	public void setModificationTime(long modificationTime)
	{
		this.modificationTime = modificationTime;
		// seconds since 1904-01-01 converted to the Unix epoch in milliseconds
		this.modificationTimeDate = new Date((modificationTime-2082844800L) * 1000);
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public int getLayer()
	{
		return layer;
	}

	public void setLayer(int layer)
	{
		this.layer = layer;
	}

	public int getAlternateGroup()
	{
		return alternateGroup;
	}

	public void setAlternateGroup(int alternateGroup)
	{
		this.alternateGroup = alternateGroup;
	}

	public int getVolume()
	{
		return volume;
	}

	public void setVolume(int volume)
	{
		this.volume = volume;
	}

	public long getTrackWidth()
	{
		return trackWidth;
	}

	public void setTrackWidth(long trackWidth)
	{
		this.trackWidth = trackWidth;
	}

	public long getTrackHeight()
	{
		return trackHeight;
	}

	public void setTrackHeight(long trackHeight)
	{
		this.trackHeight = trackHeight;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public boolean isTrackEnabled() {
		return (this.flags & 1) == 1;
	}

	public boolean isTrackInMovie() {
		return (this.flags & 2) == 2;
	}

	public boolean isTrackInPreview() {
		return (this.flags & 4) == 4;
	}

	public boolean isTrackInPoster() {
		return (this.flags & 8) == 8;
	}

}
