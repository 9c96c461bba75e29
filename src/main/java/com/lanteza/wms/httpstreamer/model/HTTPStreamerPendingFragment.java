/*
 * Collects the MP4 media packets of one pending fragment, with its start time (-1 at first), its
 * total duration and its byte size.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerPendingFragment
{
	public List<IMP4MediaPacket> frames = new ArrayList<IMP4MediaPacket>();
	public long startTime = -1;
	public long duration = 0;
	public int size = 0;
}
