/*
 * Base for media list readers. init stores the context that subclasses share, and subclasses
 * supply property setup, open, an open check, the resulting MediaList and close.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.medialist.MediaList;

// A reader of a media list file (the renditions of a multi-bitrate stream).
public abstract class MediaListReaderBase
{
	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected String basePath = null;
	protected String mediaExtension = null;
	protected String mediaName = null;
	protected IHTTPStreamerSession httpSession = null;
	protected Object lock = new Object();

	/**
	 * Only copies its six arguments into protected fields with no checks, so any null stays null
	 * for subclasses to handle.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaExtension, String mediaName, IHTTPStreamerSession httpSession)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.basePath = basePath;
		this.mediaExtension = mediaExtension;
		this.mediaName = mediaName;
		this.httpSession = httpSession;
	}

	public abstract void setProperties(WMSProperties properties);

	/**
	 * Takes its own base path and media name instead of reading the ones init stored.
	 */
	public abstract void open(String basePath, String mediaName);

	public abstract boolean isOpen();

	public abstract MediaList getMediaList();

	public abstract void close();
}
