/*
 * Tracks a store's current DVR time and when purging last ran; DvrPurgeControllerBase purges as
 * that time advances.
 */
package com.lanteza.wms.dvr;

public interface IDvrPurgeController
{
	public void init(IDvrStreamStore store);
	public long getCurrentTime();
	public void setCurrentDvrTime(long dvrTime);
	public long getLastPurgeTime();
}
