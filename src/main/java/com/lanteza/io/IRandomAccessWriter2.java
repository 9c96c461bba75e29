/*
 * The writing counterpart of a reader: init with the application instance, stream and name parts,
 * open, seek to a byte position, write buffer ranges there, and close.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

// writes a media file at any position
public interface IRandomAccessWriter2
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension);

	public void open() throws IOException;

	public void close() throws IOException;

	public boolean isOpen();

	public long getFilePointer();

	public void seek(long pos);

	public void write(byte[] buffer, int offset, int length);

	public String getPath();

	public long length();
}
