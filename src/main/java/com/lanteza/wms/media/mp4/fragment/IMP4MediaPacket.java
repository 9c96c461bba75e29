package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.PacketFragmentList;

public interface IMP4MediaPacket
{
	public int getType();

	public long getTimecode();

	public long getCTTS();

	public int getFrameType();

	public int getSize();

	public PacketFragmentList getFragmentList();
}
