/*
 * Keeps a template's stream name groups in insertion order, keyed by group name, and drives them
 * through init, repeated readiness checks and shutdown. init records the start time that
 * checkRediness measures its timeout against, so the timeout applies only after init has run.
 * Every pass iterates a copy of the groups taken under the map's lock, so groups can be added
 * meanwhile.
 */
package com.lanteza.wms.transcoder.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// the stream name groups (multi-bitrate sets) of a transcoder template
public class TranscoderStreamNameGroups
{
	private Map<String, TranscoderStreamNameGroup> nameGroups = new LinkedHashMap<String, TranscoderStreamNameGroup>();
	/**
	 * Stays -1 until init runs. While it is -1, no timeout applies and a group is sent only once
	 * it is ready.
	 */
	private long startTime = -1;

	private final List<TranscoderStreamNameGroup> copyNameGroups()
	{
		synchronized (nameGroups)
		{
			return new ArrayList<TranscoderStreamNameGroup>(nameGroups.values());
		}
	}

	public void addNameGroup(TranscoderStreamNameGroup nameGroup)
	{
		synchronized (nameGroups)
		{
			// A group whose name is already present replaces the earlier one but keeps the earlier
			// position in LinkedHashMap order.
			nameGroups.put(nameGroup.getName(), nameGroup);
		}
	}

	public TranscoderStreamNameGroup getNameGroup(String name)
	{
		synchronized (nameGroups)
		{
			return nameGroups.get(name);
		}
	}

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		startTime = System.currentTimeMillis();
		for (TranscoderStreamNameGroup nameGroup : copyNameGroups())
			nameGroup.init(liveStreamTranscoder, transcoderStream);
	}

	// registers each group once all its members are ready, or once the start delay is over
	public void checkRediness(LiveStreamTranscoder liveStreamTranscoder)
	{
		// Example: with a start at 10000 ms and a timeout of 5000 ms, every group is sent from
		// 15000 ms on, ready or not.
		boolean timedOut = startTime >= 0 && System.currentTimeMillis() - startTime >= liveStreamTranscoder.getStreamNameGroupDelayStartTimeout();
		for (TranscoderStreamNameGroup nameGroup : copyNameGroups())
		{
			TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
			nameGroup.checkRediness(rediness);
			// No record is kept of groups already sent, so a ready group is passed to send on
			// every call of this method.
			if (timedOut || rediness.isReady())
				nameGroup.send(liveStreamTranscoder);
		}
	}

	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		for (TranscoderStreamNameGroup nameGroup : copyNameGroups())
			nameGroup.shutdown(liveStreamTranscoder);
	}
}
