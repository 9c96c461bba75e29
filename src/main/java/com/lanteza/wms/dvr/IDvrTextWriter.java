/*
 * Writes a text file into a DVR stream's storage; init supplies the application instance, stream,
 * file system and file name, and setAppend chooses whether writes append to the file.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public interface IDvrTextWriter
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String fileName);
	public void setAppend(boolean append);
	public void open() throws IOException;
	public void write(String str) throws IOException;
	public void close() throws IOException;
}
