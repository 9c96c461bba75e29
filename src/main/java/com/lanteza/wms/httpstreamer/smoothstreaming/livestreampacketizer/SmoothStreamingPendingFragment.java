/*
 * Public fields with no access control or locking. Numbers start at 0 except startTime, which
 * starts at -1, and each object gets its own empty frames list.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;

import java.util.ArrayList;
import java.util.List;

// A fragment being gathered: its samples until its header is written.
public class SmoothStreamingPendingFragment
{
	public long fragmentId = 0;
	public long startTime = -1;
	public long duration = 0;
	public long durationAccum = 0;
	public int size = 0;
	public List<IMP4MediaPacket> frames = new ArrayList<IMP4MediaPacket>();
	public SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	public SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	public PlayReadySampleData playReadySampleData = null;
}
