package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.ArrayList;
import java.util.List;

// The data tracks of a live Smooth Streaming packetizer, guarded by its manifest lock.
public class SmoothStreamingDataTracks
{
	private Object lock = null;
	private List<SmoothStreamingDataTrack> tracks = new ArrayList<SmoothStreamingDataTrack>();

	public SmoothStreamingDataTracks(Object lock)
	{
		this.lock = lock;
	}

	/**
	 * The copy is made under the shared lock; it can be iterated without the lock, and changes to
	 * it do not reach the track list.
	 */
	public List<SmoothStreamingDataTrack> getTracks()
	{
		synchronized (lock)
		{
			return new ArrayList<SmoothStreamingDataTrack>(tracks);
		}
	}
}
