package com.lanteza.wms.stream;

// The index a media reader built for one file, kept while the file (its checksum) stays the same.
public interface IMediaIndexItem
{
	String getChecksum();
	/**
	 * Declared public here, so implementers must widen the protected access of Object.clone.
	 */
	IMediaIndexItem clone();
}
