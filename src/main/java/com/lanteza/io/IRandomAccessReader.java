/*
 * Readers are used in this order: init with the application instance, stream and the parts of the
 * name, then open, seek and read at byte positions, and finally close. exists, lastModified and
 * length describe the media without reading it.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

// reads a media file (or what stands for one) at any position
public interface IRandomAccessReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension);

	public void open() throws IOException;

	public void close() throws IOException;

	public boolean isOpen();

	public long getFilePointer();

	public void seek(long pos);

	public int read(byte[] buffer, int offset, int length);

	public int getDirecton();

	public void setDirecton(int direction);

	public String getBasePath();

	public String getMediaName();

	public String getMediaExtension();

	public String getPath();

	public boolean exists();

	public long lastModified();

	public long length();
}
