package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.PacketFragmentList;

public class MP4MediaPacket implements IMP4MediaPacket
{
	private int type = 0;
	private long timecode = 0;
	private long ctts = 0;
	private int frameType = 0;
	private PacketFragmentList fragmentList = new PacketFragmentList();

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getCTTS()
	{
		return ctts;
	}

	public void setCTTS(long ctts)
	{
		this.ctts = ctts;
	}

	public int getFrameType()
	{
		return frameType;
	}

	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}

	public int getSize()
	{
		return fragmentList.size();
	}

	public PacketFragmentList getFragmentList()
	{
		return fragmentList;
	}
}
