package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.media.mp4.fragment.MP4MediaPacket;

// One sample of a Smooth Streaming fragment; its bytes may be replaced by their encrypted form (PlayReady).
public class SmoothStreamingMediaPacket extends MP4MediaPacket
{
	private PacketFragmentList fragmentList = null;

	public PacketFragmentList getFragmentList()
	{
		// Until an encrypted list is set, the base packet's fragments stand.
		return fragmentList == null ? super.getFragmentList() : fragmentList;
	}

	public void setFragmentList(PacketFragmentList fragmentList)
	{
		this.fragmentList = fragmentList;
	}

	public int getSize()
	{
		// Follows whichever list getFragmentList gives, so it changes once an encrypted list is
		// set.
		return getFragmentList().size();
	}
}
