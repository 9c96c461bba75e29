/*
 * Logs packet holders at a level the caller picks. logChunk writes the three durations on one
 * line, then passes each track's holder to logPacketHolder, which also logs each child of a group
 * holder, indented by two spaces.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.logging.WMSLogger;

import org.apache.log4j.Level;

/**
 * Logs packet holders and the chunks made of them.
 */
public class DvrDebugUtils
{
	public static void logChunk(WMSLogger logger, Level level, String label, int videoChunkDuration, DvrPacketHolder videoPacketHolder, int audioChunkDuration, DvrPacketHolder audioPacketHolder, int dataChunkDuration, DvrPacketHolder dataPacketHolder)
	{
		logger.log(level, label + " video duration:" + videoChunkDuration + " audio duration:" + audioChunkDuration + " data duration:" + dataChunkDuration);
		logPacketHolder(logger, level, label + " video ", videoPacketHolder);
		logPacketHolder(logger, level, label + " audio ", audioPacketHolder);
		logPacketHolder(logger, level, label + " data ", dataPacketHolder);
	}

	public static void logPacketHolder(WMSLogger logger, Level level, String label, DvrPacketHolder holder)
	{
		// A null holder is skipped, so a chunk without one track logs only that track's duration.
		if (holder == null)
			return;
		logger.log(level, label + holder);
		if (holder.isGroup())
		{
			for (DvrPacketHolder child : holder.getHolders())
				logger.log(level, label + "  " + child);
		}
	}
}
