/*
 * Callbacks for a media reader's lifecycle: its creation, then init, open, metadata extraction and
 * close, each of the later ones with the stream it serves.
 */
package com.lanteza.wms.stream;

public interface IMediaReaderActionNotify
{
	void onMediaReaderCreate(IMediaReader mediaReader);
	void onMediaReaderInit(IMediaReader mediaReader, IMediaStream stream);
	void onMediaReaderOpen(IMediaReader mediaReader, IMediaStream stream);
	void onMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream stream);
	void onMediaReaderClose(IMediaReader mediaReader, IMediaStream stream);
}
