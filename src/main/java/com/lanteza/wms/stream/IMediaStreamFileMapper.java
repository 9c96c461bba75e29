/*
 * Maps a stream to its file for reading or writing, either from the stream alone or from a given
 * name, extension and query string.
 */
package com.lanteza.wms.stream;

import java.io.File;

public interface IMediaStreamFileMapper
{
	File streamToFileForRead(IMediaStream stream);
	File streamToFileForRead(IMediaStream stream, String name, String ext, String queryStr);
	File streamToFileForWrite(IMediaStream stream);
	File streamToFileForWrite(IMediaStream stream, String name, String ext, String queryStr);
}
