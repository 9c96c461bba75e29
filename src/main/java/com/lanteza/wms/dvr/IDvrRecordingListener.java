/*
 * Receives recording events for a store: start, stop, pause, resume and reset, plus time resets
 * with old and new times and the time map record.
 */
package com.lanteza.wms.dvr;

public interface IDvrRecordingListener
{
	public void recordingStarted(IDvrStreamStore store);
	public void recordingStopped(IDvrStreamStore store);
	public void recordingPaused(IDvrStreamStore store);
	public void recordingResumed(IDvrStreamStore store);
	public void recordingReset(IDvrStreamStore store);
	public void timeReset(IDvrStreamStore store, long oldTime, long newTime, TimeMapRecord record);
}
