/*
 * Reads a text file from a DVR stream's storage as characters; init supplies the application
 * instance, stream, file system and file name that the other methods act on.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public interface IDvrTextReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String fileName);
	public boolean exists();
	public void open() throws IOException;
	public long length();
	public int read(char[] cbuf, int off, int len) throws IOException;
	public void close() throws IOException;
}
