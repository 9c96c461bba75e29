/*
 * Interface for a reader of a media item's timed text. It is set up from the application, stream,
 * read type, base path and media name, can be opened and closed, and hands out its captions as a
 * TimedTextRepresentation.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;

public interface ITimedTextReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReadType, String basePath, String mediaName);
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem);
	public void setProperties(WMSProperties properties);
	public boolean exists();
	public void open();
	public boolean isOpen();
	public boolean hasValidContents();
	public TimedTextRepresentation getTimedText();
	public void close();
}
