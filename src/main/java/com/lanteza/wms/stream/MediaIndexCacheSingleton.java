package com.lanteza.wms.stream;

import com.lanteza.io.IRandomAccessReader;

public class MediaIndexCacheSingleton
{
	// what tells one version of a media file from another: its path, length and last change
	public static String toChecksum(IRandomAccessReader reader)
	{
		// A file 4096 bytes long, last changed at 1000, gives "path:1000:3e8"; any change in
		// length or time changes the key.
		return reader.getPath() + ":" + Long.toHexString(reader.length()) + ":" + Long.toHexString(reader.lastModified());
	}
}
