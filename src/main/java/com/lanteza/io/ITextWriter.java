/*
 * Writes strings to a named text target: init with the application instance, stream, base path and
 * media name, then open, write and close, with a readable and settable append flag.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public interface ITextWriter
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName);

	public void open() throws IOException;

	public void write(String str) throws IOException;

	public void close() throws IOException;

	public boolean isOpen();

	public boolean isAppend();

	public void setAppend(boolean append);

	public String getPath();

	public boolean exists();

	public long length();
}
