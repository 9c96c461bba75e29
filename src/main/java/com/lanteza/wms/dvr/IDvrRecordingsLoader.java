/*
 * Loads archived recordings for the stream manager given to init.
 */
package com.lanteza.wms.dvr;

public interface IDvrRecordingsLoader
{
	public void init(IDvrStreamManager dvrManager);
	public void loadArchivedRecordings();
}
