package com.lanteza.wms.livestreamrecord.model;

/**
 * The recorder passes itself, so a name can use its base path, segment number and split type.
 */
public interface ILiveStreamRecordFileVersionDelegate
{
	/**
	 * Returns the path of the file the recorder writes next (a new version of the base file, or the next segment).
	 */
	public String getFilename(ILiveStreamRecord liveStreamRecord);
}
