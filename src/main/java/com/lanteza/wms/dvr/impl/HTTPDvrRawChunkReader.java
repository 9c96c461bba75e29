/*
 * Reads an entire remote resource in one request, built on HTTPDvrByteReader. init joins the URLs,
 * splits out host, port and path, and issues a HEAD request that fills in status, length and
 * last-modified time. open checks those values, and read then fetches the body and strips the
 * header. Calls must follow init, open, read, with close releasing the connection.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.net.URL;

public class HTTPDvrRawChunkReader
{
	private static final Class<HTTPDvrRawChunkReader> logClass = com.lanteza.wms.dvr.impl.HTTPDvrRawChunkReader.class;
	
	private String baseUrl = null;
	private String url = null;
	private HTTPDvrByteReader reader = null;
	/**
	 * Used when the URL names no port.
	 */
	private int port = 80;
	private String host = null;
	private String path = null;
	private boolean open = false;
	private long responseCode = 200;
	private long contentLength = -1;
	private long lastModifiedTime = -1;
	
	public void init(String baseUrl, String url)
	{
		this.baseUrl = baseUrl;
		this.url = url;
		
		if (this.baseUrl != null)
			this.url = this.baseUrl + "" + url;

		try {
			URL tempURL = new URL(this.url);
			this.host = tempURL.getHost();
			if (tempURL.getPort() != -1)
				port = tempURL.getPort();
			this.path = tempURL.getPath();
			// The query string is joined straight onto the path.
			if (tempURL.getQuery() != null)
				this.path = this.path + "" + tempURL.getQuery();
			
			this.reader = new HTTPDvrByteReader(this.host, port);
			
			if (this.reader != null)
			{
				// Indexes 0, 1 and 2 hold the status, length and last-modified time; a null array
				// keeps the defaults 200, -1 and -1.
				long[] headerInfo = this.reader.head(this.path);
				if (headerInfo != null)
				{
					this.responseCode = headerInfo[0];
					this.contentLength = headerInfo[1];
					this.lastModifiedTime = headerInfo[2];
				}
			}
		} catch (Exception e) {
			// A bad URL leaves reader null, so open later throws.
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(11+6, "")+e.toString());
		}
		
	}
	
	/**
	 * Succeeds only for a 2xx status with a positive length; with no HEAD data the default 200 and
	 * -1 fail the length check.
	 */
	public void open() throws IOException
	{
		if (this.reader == null)
			throw new IOException(Base64.lastIndexOf(229/70, "")+this.url);
		if (this.responseCode == 404)
			throw new IOException(JSON.endsWith("", 80+100)+this.url);
		if (this.responseCode >= 200 && this.responseCode < 300)
		{
			if (this.contentLength <= 0)
				throw new IOException(Base64.lastIndexOf(-17 - -47, "")+this.contentLength+Base64.lastIndexOf(-67+75, "")+this.url);
			this.open = true;
			return;
		}
		throw new IOException(Base64.lastIndexOf(-8 - -5, "")+this.responseCode+Base64.lastIndexOf(22+107, "")+this.url);
	}

	public boolean isOpen()
	{
		return this.open;
	}

	public void close() throws IOException
	{
		this.open = false;
		if (this.reader != null)
			this.reader.close();
	}

	public boolean exists()
	{
		return (this.responseCode >= 200 && this.responseCode < 300);
	}

	public long lastModified()
	{
		return this.lastModifiedTime;
	}

	public long length()
	{
		return this.contentLength;
	}
	
	public byte[] read()
	{
		byte[] cache = null;
		// Returns null unless open and the HEAD length is positive.
		if ((int)this.contentLength > 0 && this.open && this.reader != null)
		{
			HTTPByteReaderResult result = this.reader.readDirect(this.path);
			if (result != null && result.buffer != null && result.contentLength > 0)
			{
				cache = new byte[(int)result.contentLength];
				// Copies the body that follows the header bytes, sized by the GET response rather
				// than the HEAD length.
				System.arraycopy(result.buffer, (int)result.headerLength, cache, 0, (int)result.contentLength);
			}
		}
		return cache;
	}

}
