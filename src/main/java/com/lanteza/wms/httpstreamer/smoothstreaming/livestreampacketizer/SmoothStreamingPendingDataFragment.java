package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

// A data track fragment waiting for its header: its start time and duration (100 ns units) and its payload.
public class SmoothStreamingPendingDataFragment
{
	/**
	 * Both times stay 0 until set.
	 */
	public long startTime = 0;
	public long duration = 0;
	public String dataPayload = null;
}
