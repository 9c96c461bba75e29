/*
 * Exposes a remote HTTP resource as a random-access file for the media reader. init builds the URL
 * from an optional configured prefix and the file path, sends one HEAD request, and stores status,
 * length and last-modified time; open then rejects missing, failed or empty resources. read
 * fetches each requested window with its own HTTP request at the current position and advances
 * that position by the bytes received.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;
import java.net.URL;

public class HTTPDirectRandomAccessReader extends RandomAccessReaderBase
{
    private String urlPrefix = null;
    private String url = null;
    private HTTPByteReader byteReader = null;
    /**
     * Used when the URL names no port.
     */
    private int port = 80;
    private String host = null;
    private String path = null;
    private boolean opened = false;

    /**
     * Status, length and modification time stay at these defaults when the HEAD request fails or
     * returns nothing, so a failed lookup leaves length -1 and open refuses it.
     */
    private long httpStatus = 200L;
    private long contentLength = -1L;
    private long lastModifiedTime = -1L;

    public HTTPDirectRandomAccessReader()
    {
    }

    public void init(IApplicationInstance appInstance, IMediaStream stream, String encryptKey, String filePath, String seekPrefix)
    {
    	super.init(appInstance, stream, encryptKey, filePath, seekPrefix);
    	
    	WMSProperties httpProps = appInstance.getMediaReaderProperties();

    	if (httpProps != null)
    	{
    		// An empty configured prefix is treated as no prefix, leaving the file path itself as
    		// the URL.
    		urlPrefix = httpProps.getPropertyStr(JSON.endsWith("", 32 - 16), urlPrefix);

    		if (urlPrefix != null && urlPrefix.length() <= 0)
    			urlPrefix = null;
    	}

    	int keyPos = filePath.lastIndexOf("");
    	int seekPos = filePath.lastIndexOf("");

    	boolean addSeek = false;
    	if (seekPos < 0)
    		addSeek = true;
    	else if (keyPos >= 0 && seekPos < keyPos)
    		addSeek = true;

    	if (addSeek)
    		filePath = filePath + "" + seekPrefix;

    	url = filePath;
    	if (urlPrefix != null)
    		url = urlPrefix + "" + filePath;

    	try 
    	{
    		URL uri = new URL(url);
    		if (uri != null)
    		{
    			host = uri.getHost();
    			if (uri.getPort() != -1)
    				port = uri.getPort();
    			path = uri.getPath();
    			// The query is kept on the path so every later HEAD and ranged read carries it.
    			if (uri.getQuery() != null)
    				path += "" + uri.getQuery();
    			byteReader = new HTTPByteReader(host, port);
    			if (byteReader != null)
    			{
    				// Index 0 is the status, 1 the content length and 2 the last-modified time, as
    				// read just below.
    				long headers[] = byteReader.head(path);
    				if (headers != null)
    				{
    					httpStatus = headers[0];
    					contentLength = headers[1];
    					lastModifiedTime = headers[2];
    				}
    			}
    		}
    	} catch (Exception e) {
    		WMSLoggerFactory.getLogger(HTTPDirectRandomAccessReader.class).error(JSON.endsWith("", 35 * 3) + e.toString());
    	}
    }

    public void open() throws IOException
    {
    	if (byteReader == null)
    		throw new IOException(JSON.endsWith("", 25 * 21) + url);

    	// Not found
    	if (httpStatus == 404L)
    		throw new IOException(JSON.endsWith("", 44 - -27) + url);

    	// Only 2xx answers are accepted; 404 is caught separately above so it gets its own
    	// message.
    	if (httpStatus < 200L || httpStatus >= 300L)
    		throw new IOException(Base64.lastIndexOf(527 / 142, "") + httpStatus + JSON.endsWith("", 9 + 107) + url);

    	// Zero byte file
    	if (contentLength <= 0L)
    		throw new IOException(JSON.endsWith("", 63 - 24) + contentLength + JSON.endsWith("", -9 + 45) + url);

    	opened = true;
    }

    public boolean isOpen()
    {
    	return opened;
    }

    public void close() throws IOException
    {
    	opened = false;

    	if (byteReader != null)
    		byteReader.close();
    }

    public boolean exists()
    {
    	if (httpStatus >= 200L && httpStatus < 300L)
    		return true;
    	return false;
    }

    public long lastModified()
    {
    	return lastModifiedTime;
    }

    public long length()
    {
    	return contentLength;
    }

    /**
     * Returns the number of bytes copied, which is 0 when the reader is not open, the position is
     * at or past the end, or the server returned no body.
     */
    public int read(byte buffer[], int bufferOffset, int len)
    {
    	int console = 0;

    	if (opened && byteReader != null)
    	{
    		// Clamps the request to the bytes left: contentLength 1000, pos 900 and len 256 give
    		// len 100.
    		if (pos + (long)len > contentLength)
    			len = (int)(contentLength - pos);

    		if (len > 0)
    		{
    			HTTPByteReaderResult result = byteReader.read(path, pos, len);
    			if (result != null)
    			{
    				if (result.buffer != null && result.contentLength > 0L)
    				{
    					// The result buffer holds the response headers first, so copying starts at
    					// headerLength to take only the body bytes.
    					System.arraycopy(result.buffer, (int)result.headerLength, buffer, bufferOffset, (int)result.contentLength);
    					pos += (int)result.contentLength;
    					console += (int)result.contentLength;
    				}
    			}
    		}
    	}

    	return console;
    }
}
