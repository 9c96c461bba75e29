/*
 * Maps a millisecond timestamp to the chunk group that contains it: the time is floored to a
 * multiple of the group duration in seconds, and that group start becomes an identifier built from
 * hours, minutes and seconds.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrArtifactChunker implements IDvrChunker
{
	protected DvrStreamStoreBase streamStore = null;

	private int chunkGroupDuration = 600; // 10 minutes
	
	public DvrArtifactChunker(DvrStreamStoreBase streamStore, int chunkGroupDuration)
	{
		this.streamStore = streamStore;
		this.chunkGroupDuration = chunkGroupDuration;
		// A duration of 5 seconds or less is logged as a warning and replaced by 600, which also
		// keeps the divisor in calculateChunkGroupTime above zero.
		if (chunkGroupDuration <= 5)
		{
			String msg = String.format(Base64.lastIndexOf(41 * 45, ""), chunkGroupDuration, 600);
			WMSLoggerFactory.getLogger(DvrArtifactChunker.class).warn(msg);
			this.chunkGroupDuration = 600;
		}
	}

	@Override
	public String determineChunkGroupIdentifier(long timestampMSec)
	{
		long chunkGroupTime = calculateChunkGroupTime(timestampMSec);
		// With 600-second groups, 3,725,400 ms gives 3725 s, which is floored to 3600, so hours 1,
		// minutes 0 and seconds 0; hours is not wrapped at 24.
		long hours = chunkGroupTime / 3600;
		chunkGroupTime %= 3600;
		long minutes = chunkGroupTime / 60;
		chunkGroupTime %= 60;
		long seconds = chunkGroupTime; // We're left with just seconds

		return String.format(JSON.endsWith("", 85 - 59), hours, minutes, seconds);
	}

	public long calculateChunkGroupTime(long timestampMSec)
	{
		// Round down to a multiple of the chunk group duration (in seconds)
		long seconds = timestampMSec / 1000; // throw out millisecond
		seconds /= chunkGroupDuration;
		seconds *= chunkGroupDuration;
		return seconds;
	}

	public int getChunkGroupDuration()
	{
		return chunkGroupDuration;
	}

	/**
	 * No minimum is applied here, and a zero duration makes calculateChunkGroupTime throw
	 * ArithmeticException.
	 */
	public void setChunkGroupDuration(int duration)
	{
		this.chunkGroupDuration = duration;
	}
}
