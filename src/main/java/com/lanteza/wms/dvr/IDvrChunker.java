/*
 * Maps a millisecond timestamp to a chunk group identifier; the group duration can be set.
 */
package com.lanteza.wms.dvr;

public interface IDvrChunker
{
	public String determineChunkGroupIdentifier(long timestampMSec);
	public int getChunkGroupDuration();
	public void setChunkGroupDuration(int duration);
}
