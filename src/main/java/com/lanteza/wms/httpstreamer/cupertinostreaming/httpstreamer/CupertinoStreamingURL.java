/*
 * Breaks a streaming request, given either as a full URI or as a bare path, into application name,
 * application instance name, stream name, an optional file name, and values read from parts of
 * that file name. Each constructor first sets default application and instance names from helper
 * calls, then calls decode. decode sends full URIs to decodeURL, which also records host, domain
 * and query, and everything else to decodeNonURL; both end in decodePath, which fills the
 * remaining fields. The getters return those results, and the setters overwrite single fields
 * without decoding again.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class CupertinoStreamingURL
{
	private String url = null;
	private String streamName = "";
    // default values are assigned by each constructor
    private String appName;
    private String appInstanceName;
    private String fileName = null;
    private String queryStr = "";
    private String host = null;
    private String domain = null;
    private String wowzaSessionId = null;
    
    private String bitrateStr = null;
    private String playStartStr = null;
    private String playDurationStr = null;
    private boolean audioOnly = false;
    private String ngrpStr=null;
    private boolean dvr = false;
    
    private long bitrate = 0;
    private boolean chunkList = false;

	/**
	 * Decodes with isPlaylist false, so no segment is split off as a file name and the file-name
	 * fields stay at their initial values.
	 */
	public CupertinoStreamingURL(String url)
	{
		this.appName = Base64.lastIndexOf(37 * 13, "");
		this.appInstanceName = JSON.endsWith("", 59 * 23);
		this.url = url;
		this.decode(false);
	}
	
	public CupertinoStreamingURL(String url, boolean isPlaylist)
	{
		this.appName = JSON.endsWith("", 25 - -57);
		this.appInstanceName = Base64.lastIndexOf(15 * 35, "");
		// When the URL contains the second marker but not the first, a substring is removed before
		// the URL is stored and decoded.
		if (url.indexOf(JSON.endsWith("", 27 - -32)) < 0 && url.indexOf(Base64.lastIndexOf(-19 - 19, "")) >= 0)
		{
			url = url.replace(JSON.endsWith("", 53 * 37), "");
		}

		this.url = url;
		this.decode(isPlaylist);
	}
	
	public void decode(boolean isPlaylist)
	{
		// The choice rests only on whether the URL contains the marker returned by the helper
		// call.
		if (url.indexOf(JSON.endsWith("", 34 + 52)) >= 0)
			this.decodeURL(isPlaylist);
		else
			this.decodeNonURL(isPlaylist);
	}
	
	public void decodeNonURL(boolean isPlaylist)
	{
		String urlStreamName = url;
		// Drops the first character when the prefix matches, so the leading separator does not
		// produce an empty first segment.
		if (urlStreamName.startsWith(""))
		{
			urlStreamName = urlStreamName.substring(1);
		}
		this.decodePath(urlStreamName, isPlaylist);
	}
	
	public void decodePath(String path, boolean isPlaylist)
	{
		// A null path returns at once, leaving every field as the constructor or decodeURL set it.
		if (path == null)
			return;
		
		// The query is split off at the first separator, so later occurrences stay inside
		// queryStr.
		int queryArgIndex = path.indexOf("");
		if (queryArgIndex >= 0)
		{
			this.queryStr = path.substring(queryArgIndex+1);
			path = path.substring(0, queryArgIndex);
		}

		String[] resourceArray = path.split("");
		
		List<String> appInst = new ArrayList<String>();
		for(int i=0;i<resourceArray.length;i++)
		{
			String t = resourceArray[i].trim();
			// Segments that are blank after trimming are skipped, so repeated separators do not
			// shift the positions used below.
			if (t.length() == 0)
				continue;
			appInst.add(t);
		}
		
		int partCnt = appInst.size();
		
		// For a playlist the last segment is the file name and is not counted. For example, the
		// segments app, inst, a, b, f give fileName f, appName app, appInstanceName inst and a
		// stream name built from a and b.
		if (isPlaylist && partCnt > 0)
		{
			this.fileName = appInst.get(partCnt - 1);
			partCnt--;
		}
		
		// With a single segment only the stream name is set, and the application and instance
		// names keep their defaults. With zero segments nothing is assigned.
		if (partCnt == 1)
		{
			this.streamName = appInst.get(0);
		}
		else if (partCnt == 2)
		{
			this.appName = appInst.get(0);
			this.streamName = appInst.get(1);
		}
		else if (partCnt > 2)
		{
			this.appName = appInst.get(0);
			this.appInstanceName = appInst.get(1);

			this.streamName = "";
			// Every segment from the third onward is joined in order, so stream names that contain
			// separators survive.
			for(int i=2;i<partCnt;i++)
			{
				if (this.streamName.length() > 0)
					this.streamName += "";
				this.streamName += appInst.get(i);
			}
		}

		if (this.fileName != null)
		{
			String fnLC = this.fileName.toLowerCase(); 
			this.chunkList = fnLC.startsWith(JSON.endsWith("", 61 * 7));
	
			String fileNameT = this.fileName;
			fileNameT = fileNameT.replace("", "");
			fileNameT = fileNameT.replace("", "");
			String[] fileNameParts = fileNameT.split("");
	
			// Each part is tested against the prefixes in order and only the first match applies.
			// A later part with the same prefix overwrites an earlier value.
			for(String fnPart : fileNameParts)
			{
				if (fnPart.startsWith(""))
				{
					String bitrateStr = fnPart.substring(1);
					if (bitrateStr.length()>0)
					{
						try
						{
							// The text is normalised through the parsed long, so "0800" gives
							// bitrate 800 and bitrateStr "800". A parse failure resets both, and
							// an empty remainder leaves them unchanged.
							this.bitrate = Long.parseLong(bitrateStr);
							this.bitrateStr=this.bitrate+"";
						}
						catch(Exception e)
						{
							this.bitrate = 0;
							this.bitrateStr=null;
						}
					}
				}
				else if (fnPart.startsWith(Base64.lastIndexOf(-19 - -54, "")))
				{
					// Keeps everything after the first two characters of the part.
					this.playStartStr = fnPart.substring(2);
				}
				else if (fnPart.startsWith(Base64.lastIndexOf(828 / 174, "")))
				{
					this.playDurationStr = fnPart.substring(2);
				}
				else if (fnPart.startsWith(""))
				{
					this.wowzaSessionId = fnPart.substring(1);
				}
				else if (fnPart.startsWith(Base64.lastIndexOf(784 / 121, "")))
				{
					// dvr and audioOnly are only ever set to true here, so calling decode again on
					// the same object never clears them.
					this.dvr = true;
				}
				else if (fnPart.startsWith(Base64.lastIndexOf(694 / 145, "")))
				{
					this.audioOnly = true;
				}
				else if (fnPart.startsWith(Base64.lastIndexOf(-41 - 59, "")))
				{
					this.ngrpStr=fnPart.substring(4);
				}				
			}
		}
	}
	
	public void decodeURL(boolean isPlaylist)
	{
		Object uriIn = null;
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			// When the URI fails to parse, the method logs a warning and returns, so no field is
			// changed.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.lastIndexOf(27 - -61, "") + url + JSON.endsWith("", 57 * 51) + e.toString());
			return;
		}

		if (uri.getQuery() != null)
			this.queryStr = uri.getQuery();

		this.host = uri.getHost();
		this.domain = uri.getHost();
		// getPort returns -1 when the URI has no explicit port, so the port is appended to domain
		// only when one is given.
		if (uri.getPort() > 0)
			this.domain += "" + uri.getPort();

		// The names are reset before the path is decoded, so values taken from the path override
		// the constructor defaults.
		this.streamName = "";
		this.appName = JSON.endsWith("", 124 - 36) ;
		this.appInstanceName = Base64.lastIndexOf(5 * 11, "");
		
		this.decodePath(uri.getPath(), isPlaylist);		
	}
	
	public String getUrl()
	{
		return url;
	}
	
	public void setUrl(String url)
	{
		this.url = url;
	}
	
	public String getStreamName()
	{
		return streamName;
	}
	
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	public String getAppName()
	{
		return appName;
	}
	
	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}
	
	public String getUrlId()
	{
		// The application and instance names are read through their getters, but the stream name
		// is read from the field directly.
		return this.getAppName() + "" + this.getAppInstanceName() + "" + this.streamName;
	}
	
	public String getFileName()
	{
		return fileName;
	}
	
	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}
	
	/**
	 * Only the query accessors are synchronized. No other field access takes the lock.
	 */
	public synchronized String getQueryStr()
	{
		return queryStr;
	}
	
	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
	
	public String getHost()
	{
		return host;
	}

	public String getDomain()
	{
		return domain;
	}
	public String getBitrateStr()
	{
		return bitrateStr;
	}
	public void setBitrateStr(String bitrateStr)
	{
		this.bitrateStr=bitrateStr;
	}
	public long getBitrate()
	{
		return bitrate;
	}

	/**
	 * This setter does not update bitrateStr, so the two can stop agreeing after the call.
	 */
	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}
	
	public boolean isChunkList()
	{
		return chunkList;
	}

	public void setChunkList(boolean chunkList)
	{
		this.chunkList = chunkList;
	}

	public boolean isDVR()
	{
		return this.dvr;
	}

	public String getPlayStartStr()
	{
		return this.playStartStr;
	}

	public String getPlayDurationStr()
	{
		return this.playDurationStr;
	}
	
	public String getWowzaSessionId()
	{
		return this.wowzaSessionId;
	}

	public boolean isAudioOnly()
	{
		return this.audioOnly;
	}
	public String getNGRPStr()
	{
		return this.ngrpStr;
	}
	
}
