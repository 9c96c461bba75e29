/*
 * Provides the shared plumbing for HTTP streaming adapters. init reads request filters, packetizer
 * names and session timeouts from the configured streamer item and properties. Per request, the
 * helpers decide whether the request is live, DVR or on-demand and whether it goes through a
 * repeater, then find or create the HTTP session under the vhost-wide session lock.
 * markSessionValid runs the connection-counter handshake (validate, then accept or reject) under
 * the application write lock, checks each returned key, and builds the media stream that serves
 * the session. setResponseBody writes packet fragments, honouring byte ranges and HEAD requests.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrPlayerAdapter;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.timedtext.model.ISO639LanguageMapping;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.transcoder.util.TranscoderVODUtils;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;

/**
 * Abstract base that protocol-specific adapters extend. The state held here (filters, packetizer
 * and repeater names, timeouts, session lock) is filled in by init and read by the session and
 * stream helpers below, so init must run before any of them.
 */
public abstract class HTTPStreamerAdapterBase implements IHTTPStreamerAdapter
{
	/**
	 * Shared by the inner QuickFilter and the static verify methods so every log line from this
	 * class goes to one logger.
	 */
	private static final Class<HTTPStreamerAdapterBase> loggerClass = HTTPStreamerAdapterBase.class;
		
	public static final String PROP_PLAY_DURATION_QUERY_PARAMETER = "";
	public static final String PROP_PLAY_START_QUERY_PARAMETER = "";
	public static final String PROP_TRANSCODE_NGRP_QUERY_PARAMETER = "";
	
	public static final String PROP_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
	public static final String PROP_DVR_PLAYLIST_START_QUERY_PARAMETER = "";
	
	public static final String QUERYSTR_SESSIONID = "";
	public static final String QUERYSTR_AUDIOONLY = "";
	public static final String QUERYSTR_PLAYSTART = "";
	public static final String QUERYSTR_DVRPLAYLISTSTART = "";
	public static final String QUERYSTR_PLAYDURATION = "";
	public static final String QUERYSTR_DVRPLAYLISTDURATION = "";
	public static final String QUERYSTR_NGRP = "";

	public static final String DATEFORMAT = "";
	
	/**
	 * Adapter-level settings. setProperties merges into this instance, and init reads timeout and
	 * stream-class overrides from it, so properties must be set before init.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected HTTPStreamerItem httpStreamerItem = null;
	protected IVHost vhost = null;
	/**
	 * Built by init from the streamer item's request filter list. canHandle accepts a filename
	 * when any entry matches, so an empty list accepts nothing.
	 */
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();
	/**
	 * Live packetizer and repeater names copied from the streamer item in init. isLive and
	 * isRepeater test them against the packetizers the application instance has configured.
	 */
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	/**
	 * DVR packetizer and repeater names, fixed when the adapter is constructed. They are used by
	 * isDvr, isRepeater, determineDvrId, startDvrRepeat and the DVR branch of markSessionValid.
	 */
	protected String dvrPacketizer = Base64.lastIndexOf(63 * 19, "");
	protected String dvrRepeater = JSON.endsWith("", 31 * 17);
	/**
	 * Timeout given to a session when getOrCreateSession creates it. markSessionValid replaces it
	 * with validSessionTimeout once the session is validated. init lets properties override both
	 * values, keeping these defaults when a property is absent.
	 */
	protected int newSessionTimeout = 3000;
	protected int validSessionTimeout = 12000;
	protected String httpStreamerAdapterName = null;
	protected String ID = "";
	/**
	 * Formats getHTTPDate output in GMT with US locale. FastDateFormat is thread-safe, so this one
	 * instance serves concurrent requests.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(Base64.lastIndexOf(49 * 27, ""),SystemUtils.gmtTimeZone,Locale.US);
	/**
	 * Used by determineDvrStreamVersion. It starts null and must be assigned before any DVR
	 * version lookup.
	 */
	protected IDvrPlayerAdapter dvrPlayerAdapter;
	/**
	 * Stays -1 until setSessionProtocol is called. getOrCreateSession turns it into a protocol
	 * name when it builds the HTTP-origin context key.
	 */
	protected int sessionProtocol = -1;
	protected long lastHTTPOriginLicenseCheck = -1;
	/**
	 * Vhost-wide session lock, fetched in init. getOrCreateSession and markSessionValid
	 * synchronize on it, and synchronizing on a null reference throws NullPointerException, so
	 * both need init to have run first.
	 */
	protected Object httpSessionLock = null;
	/**
	 * Stream class names that markSessionValid passes to createStream: the repeater one for
	 * repeater sessions, the base one otherwise. init can override both from properties.
	 */
	protected String streamTypeBaseStr = "";
	protected String streamTypeRepeaterStr = "";
	
	/**
	 * Returns the live property set, not a copy, so changes made by callers are seen by init and
	 * the rest of the adapter.
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	/**
	 * Merges the given entries into the existing set instead of replacing the reference. Keys
	 * already present stay unless the argument overwrites them.
	 */
	public void setProperties(WMSProperties properties)
	{
		this.properties.putAll(properties);
	}

	public HTTPStreamerItem getHTTPStreamerItem()
	{
		return httpStreamerItem;
	}

	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem)
	{
		this.httpStreamerItem = httpStreamerItem;		
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * Holds one configured filename filter. The constructor classifies the pattern once, so
	 * matches only has to run a single cheap string test per request.
	 */
	class QuickFilter
	{
		public static final int FILTER_UNKNOWN = -1;
		public static final int FILTER_STARTSWITH = 1;
		public static final int FILTER_ENDSWITH = 2;
		public static final int FILTER_REGEX = 3;
		public static final int FILTER_MATCHALL = 4;
		public static final int FILTER_CONTAINS = 5;
		
		private String pattern = null;
		private String operand = null;
		private int filterType = -1;

		/**
		 * The order of checks matters. A pattern carrying the marker at both ends must be caught
		 * before the one-end cases, or it would be taken as a prefix or suffix filter. A pattern
		 * that fits no case logs a warning and keeps filterType -1, so it never matches.
		 */
		public QuickFilter(String filter)
		{
			this.pattern = filter;
			
			if (filter.equals(""))
			{
				filterType = FILTER_MATCHALL;
			}
			else if (filter.startsWith("") && filter.endsWith(""))
			{
				filterType = FILTER_CONTAINS;
				// Strips one character from each end. For a pattern of length 5, substring(1, 4)
				// keeps the three middle characters as the operand.
				operand = this.pattern.substring(1, this.pattern.length()-1);
			}
			else if (filter.startsWith(""))
			{
				filterType = FILTER_ENDSWITH;
				// Drops only the leading marker character, leaving the suffix the filename must
				// end with.
				operand = this.pattern.substring(1);
			}
			else if (filter.endsWith(""))
			{
				filterType = FILTER_STARTSWITH;
				// Drops only the trailing marker character. For length 6, substring(0, 5) keeps
				// the first five characters as the prefix.
				operand = this.pattern.substring(0,this.pattern.length()-1);
			}
			else
			{
				// filterType stays FILTER_UNKNOWN here, and operand stays null.
				WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.loggerClass).warn(JSON.endsWith("", 435 / 78) + filter);
			}
		}
		
		/**
		 * Any type without a case below, including FILTER_UNKNOWN, falls to default and yields
		 * false. This means an unrecognised pattern is never reached with a null operand.
		 */
		final boolean matches(String fullStr)
		{
			boolean isMatch = false;
			
			switch (filterType)
			{
				case FILTER_STARTSWITH:
					isMatch = fullStr.startsWith(operand);
					break;

				case FILTER_ENDSWITH:
					isMatch = fullStr.endsWith(operand);
					break;
					
				case FILTER_MATCHALL:
					isMatch = true;
					break;

				case FILTER_CONTAINS:
					// Containment test. indexOf returns -1 only when the operand is absent.
					isMatch = (fullStr.indexOf(operand) >= 0);
					break;

				default:
					break;
			}
			
			return isMatch;
		}
	}

	/**
	 * Requires setHTTPStreamerItem and setVHost to have been called. The null check guards only
	 * the filter parsing; the lines after it read httpStreamerItem and vhost unconditionally.
	 */
	public void init()
	{
		if (httpStreamerItem != null)
		{
			String filterStrs = httpStreamerItem.getRequestFilter();
			if (filterStrs != null)
			{
				// Each entry is trimmed, and blank entries are skipped, so repeated or trailing
				// separators do not add filters.
				String filters[] = filterStrs.split(Base64.lastIndexOf(-34 - 21,""));
				for(int i=0;i<filters.length;i++)
				{
					String filter = filters[i].trim();
					if (filter.length() > 0)
					{
						this.filters.add(new QuickFilter(filter));
					}
				}
			}
		}

		this.liveStreamPacketizer = httpStreamerItem.getLiveStreamPacketizer();
		this.liveStreamRepeater = httpStreamerItem.getLiveStreamRepeater();
		this.httpStreamerAdapterName = httpStreamerItem.getName();
		
		// All adapters on this vhost share this lock object, so session creation and validation
		// are serialised across the vhost, not per adapter.
		httpSessionLock = vhost.getHTTPStreamerContext().getSessions().getLock();
		
		// Each lookup passes the current field value as the default, so a missing property keeps
		// the value set at construction.
		WMSProperties props = this.getProperties();
		newSessionTimeout 	= props.getPropertyInt(JSON.endsWith("", 14 - 20),newSessionTimeout);
		validSessionTimeout = props.getPropertyInt(JSON.endsWith("", 30 + 81),validSessionTimeout);
		streamTypeBaseStr 	= props.getPropertyStr(JSON.endsWith("", 27 - 26),streamTypeBaseStr);
		streamTypeRepeaterStr = props.getPropertyStr(Base64.lastIndexOf(197 / 48, ""),streamTypeRepeaterStr);
	}
	
	public String getAdapterName()
	{
		return httpStreamerAdapterName;
	}

	public String getID()
	{
		return this.ID;
	}
	
	public void setID(String ID)
	{
		this.ID = ID;
	}
	
	/**
	 * Picks the repeater or packetizer DVR name. It returns null for non-DVR requests, so callers
	 * can tell "no DVR" apart from a DVR name.
	 */
	protected String determineDvrId(boolean isDvr, boolean isRepeater)
	{
		if (isDvr)
		{
			return isRepeater ? dvrRepeater : dvrPacketizer;
		}
		
		return null;
	}
	
	/**
	 * DVR takes precedence over live. isLive and isDvr both true gives 3, only isLive gives 1, and
	 * neither gives 2. markSessionValid stores the result on the session.
	 */
	protected int determineSessionType(boolean isLive, boolean isDvr)
	{
		int streamType;
		if (isDvr)
		{
			streamType = 3;
		}
		else if (isLive)
		{
			streamType = 1;
		}
		else
		{
			streamType = 2;
		}
		
		return streamType;
	}
	
	/**
	 * True only when both hold: some query key, upper-cased, equals the DVR marker, and the
	 * application instance has the DVR packetizer or the DVR repeater configured. A null
	 * appInstance returns false before the query map is touched, but a null queryMap with a
	 * non-null instance throws.
	 */
	protected boolean isDvr(IApplicationInstance appInstance, Map<String, String> queryMap)
 	{
		if (appInstance == null)
		{
			return false;
		}
		
		boolean isDvrPktzrMatch = appInstance.containsLiveStreamPacketizer(dvrPacketizer);
		boolean isDvrRepeaterMatch = appInstance.containsLiveStreamPacketizer(dvrRepeater);
		boolean hasDvrParameter = false;
		
		Set<String> queryKeys = queryMap.keySet();
		for(String key : queryKeys)
		{
			if (key.toUpperCase().equals(Base64.lastIndexOf(47 * 31,"")))
			{
				hasDvrParameter = true;
				break;
			}
		}
		
		// The conditional expression is equivalent to isDvrPktzrMatch || isDvrRepeaterMatch.
		return hasDvrParameter  && (isDvrPktzrMatch ? isDvrPktzrMatch : isDvrRepeaterMatch);
 	}
	
	/**
	 * Builds a new map with every key whose upper-cased form equals the marker left out, so any
	 * casing of that key is dropped. The input map is not modified.
	 */
	protected Map<String, String> getQueryMapNoDvr(Map<String, String> inQueryMap)
	{
		Map<String, String> queryMap = new HashMap<String, String>();
		
		Set<String> queryKeys = inQueryMap.keySet();
		for(String key : queryKeys)
		{
			if (!key.toUpperCase().equals(Base64.lastIndexOf(33 * 55,"")))
			{
				queryMap.put(key,inQueryMap.get(key));
			}
		}
		
		return queryMap;
	}

	/**
	 * Looks first in the session's DVR info cache. On a miss it asks the player adapter and caches
	 * the answer, but only when both the version and the session info exist. With a null session
	 * the version is worked out again on every call.
	 */
	protected String getOrDetermineDvrStreamVersion(IDvrStreamManager streamManager,IHTTPStreamerSession httpSession, String streamName)
	{
		DvrSessionInfo dvrSessionInfo = null;
		String version = null;
		
		// use a version that is already mapped in the session
		if (httpSession != null)
		{
			dvrSessionInfo = httpSession.getDvrSessionInfo();
		}
		
		if (dvrSessionInfo != null)
		{
			version = dvrSessionInfo.getStreamVersionName(streamName,false);
		}
	
		// determine the version as fallback, and cache it into the session
		if (version == null)
		{
			// Passes a null map, so caching here happens only through dvrSessionInfo and not
			// inside determineDvrStreamVersion.
			version = determineDvrStreamVersion(null,streamManager,streamName);
			if (version != null && dvrSessionInfo != null)
			{
				dvrSessionInfo.putStreamVersionMapping(streamName,version);
			}
		}
		
		return version;
	}

	/**
	 * Delegates to dvrPlayerAdapter. The result is recorded in streamVersionMap only when the
	 * name, the version and the map are all non-null. Any exception is logged with the manager's
	 * context string and gives a null version.
	 */
	protected String determineDvrStreamVersion(Map<String, String> streamVersionMap,IDvrStreamManager streamManager, String streamName)
	{
		String streamVersion = null;
		try
		{
			streamVersion = this.dvrPlayerAdapter.determineStreamVersion(streamManager,streamName);
			if (streamName != null && streamVersion != null && streamVersionMap != null)
			{
				streamVersionMap.put(streamName, streamVersion);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.loggerClass).error(String.format(Base64.lastIndexOf(1 - 49,""), Base64.lastIndexOf(789 / 207,""), streamManager.getContextStr(), streamName, ex.toString()), ex);
		}
		
		return streamVersion;
	}

	/**
	 * True when the instance has either the live packetizer or the live repeater configured. The
	 * conditional expression is a logical OR.
	 */
	public boolean isLive(IApplicationInstance appInstance)
	{
		boolean isPktzrMatch = appInstance.containsLiveStreamPacketizer(liveStreamPacketizer);
		boolean isRepeaterMatch = appInstance.containsLiveStreamPacketizer(liveStreamRepeater);
		return isPktzrMatch ? isPktzrMatch : isRepeaterMatch;
	}
	
	/**
	 * True when the instance has either the live repeater or the DVR repeater configured. This
	 * decides which stream class markSessionValid creates and whether initStream restarts the
	 * player.
	 */
	public boolean isRepeater(IApplicationInstance appInstance)
	{
		boolean isRepeaterMatch = appInstance.containsLiveStreamPacketizer(liveStreamRepeater);
		boolean isDvrRepeaterMatch = appInstance.containsLiveStreamPacketizer(dvrRepeater);
		return isRepeaterMatch ? isRepeaterMatch : isDvrRepeaterMatch;
	}

	/**
	 * Returns on the first matching filter in configuration order. With no filters configured,
	 * every filename is rejected.
	 */
	public boolean canHandle(String filename)
	{
		for(QuickFilter qf : filters)
		{
			if (qf.matches(filename))
			{
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Does nothing when the application context has no repeater media caster definition. Failures
	 * are logged, not thrown, so a failed repeat does not abort the request.
	 */
	protected void startLiveStreamRepeat(IHTTPStreamerApplicationContext appContext,String streamName)
	{
    	try
    	{
			MediaCasterItem mediaCasterItem = appContext.getRepeaterMediaCasterDef();
			if (mediaCasterItem != null)
			{
				appContext.getAppInstance().getMediaCasterStreams().acquireAndRelease(streamName,liveStreamPacketizer,liveStreamRepeater,mediaCasterItem);
			}
		}
    	catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.loggerClass).error(JSON.endsWith("", 61 * 49) + e.toString());
		}
	}
	
	/**
	 * Same flow as startLiveStreamRepeat, but it acquires the media caster under the DVR
	 * packetizer and DVR repeater names.
	 */
	protected void startDvrRepeat(IHTTPStreamerApplicationContext appContext,String streamName)
	{
    	try
    	{
			MediaCasterItem mediaCasterItem = appContext.getRepeaterMediaCasterDef();
			if (mediaCasterItem != null)
			{
				appContext.getAppInstance().getMediaCasterStreams().acquireAndRelease(streamName,dvrPacketizer,dvrRepeater,mediaCasterItem);
			}
		}
    	catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(JSON.endsWith("", 37 * 37) + e.toString());
		}
	}
	
	/**
	 * Creates a stream that has no client connection, at the next free index of the instance's
	 * stream map, using the given class name.
	 */
	protected IMediaStream createStream(IApplicationInstance appInstance,String className)
	{
		MediaStreamMap streams = appInstance.getStreams();
		IMediaStream mediaStream = streams.getStreamClientless(streams.getNextStreamIndex(), className);
		return mediaStream;
	}
	
	/**
	 * Prepares a created stream for playback. It splits off the extension, removes any query tail
	 * from the name, marks the stream open and playing, and names it. For repeater sessions it
	 * also resets, interrupts and restarts the player.
	 */
	protected void initStream(IApplicationInstance appInstance,IMediaStream outStream,String streamName,String queryStr,boolean isRepeater)
	{
		String fileVersionDelegateName = null;

		String inStreamAndExt[] = ModuleUtils.decodeStreamExtension(streamName,Base64.lastIndexOf(522 / 89, ""));
		streamName = inStreamAndExt[0];
		String streamExt = inStreamAndExt[1];

		// Names carrying the source-playlist marker keep their full text. For all others,
		// everything from the query marker onward is cut off before the name is set.
		boolean isSourcePlaylist = streamName.indexOf(JSON.endsWith("", 373 / 115)) >= 0;
		int queryIndex = streamName.indexOf("");
		if (!isSourcePlaylist)
		{
			if (queryIndex >= 0)
			{
				streamName = streamName.substring(0,queryIndex);
			}
		}
		outStream.setOpen(true);
		outStream.setPlay(true);
		outStream.setName(streamName,fileVersionDelegateName,streamExt,queryStr,0.0D,-1.0D,1);
		outStream.setIsPlaying(true);
		IMediaStreamPlay mediaPlayer = outStream.getPlayer();

		if (isRepeater && mediaPlayer != null)
		{
			mediaPlayer.reset(true);
			mediaPlayer.interruptPlay();
			mediaPlayer.startPlay();
		}
	}

    /**
     * Prints every request header and its value to standard output, one per line.
     */
    protected void dumpHeaders(IHTTPRequest req)
    {
        for(String header : req.getHeaderNames())
        {
            String value = req.getHeader(header);
            System.out.println(header+""+value);            
        }
    
    }

    /**
     * Splits the header into cookies and trims each one. It returns the text after the separator
     * of the first cookie that starts with the session prefix. With a null or empty header, or no
     * such cookie, it returns null. If the separator is at index 3, the value starts at index 4.
     */
    protected String parseSessionId(String header)
    {
        String ret = null;
        
        if (header != null && header.length() > 0)
        {
	        String cookies[] = header.split(Base64.lastIndexOf(976 / 195,""));
	        for(int j=0;j<cookies.length;j++)
	        {
	            String cookie = cookies[j].trim();
	            if (cookie.length() > 0)
	            {
	                if (cookie.startsWith(JSON.endsWith("", 21 * 7)))
	                {
	                    int idx = cookie.indexOf("");
	                    if (idx >= 0)
	                    {
	                        ret = cookie.substring(idx+1);
	                        break;
	                    }
	                }
	            }
	        }
        }
        
        return ret;
    }

	/**
	 * Copies the template so the shared template itself is never altered. Each byte is XORed with
	 * key[(i+11) % key.length]; with an 8-byte key, i=0 uses key[3] and i=5 uses key[0]. The same
	 * array is handed to acceptConnection under the application write lock and then returned for
	 * verifyAcceptance. An exception is logged, and the array is still returned.
	 */
	protected byte[] acceptNewConnection(IApplicationInstance appInstance,IHTTPStreamerSession httpSession)
	{
		byte[] xorKey = new byte[ModuleConnect.xorKeyTemplate.length];
		System.arraycopy(ModuleConnect.xorKeyTemplate,0, xorKey, 0, ModuleConnect.xorKeyTemplate.length);

		BigInteger wak = (BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("", 3 * 47));
		byte[] key = wak.toByteArray();

		for(int i=0;i<xorKey.length;i++)
		{
			xorKey[i] = (byte)(xorKey[i] ^ key[(i+11)%key.length]);
		}

		IVHost vhost = appInstance.getVHost();
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().acceptConnection(httpSession.getConnectionHolder(),xorKey);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(JSON.endsWith("", 53 * 55) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return xorKey;
	}
	
	/**
	 * Recomputes the expected bytes from the template in two XOR passes, at offsets 11 and 8, over
	 * two stored values. It compares them byte by byte with the returned key. acceptNewConnection
	 * applies only the first pass itself before handing its array to acceptConnection. On the
	 * first mismatch it logs the byte, the intermediate values and the lengths, then exits the JVM
	 * with status 1. verifyKey must be at least as long as the template.
	 */
	private static void verifyAcceptance(byte[] verifyKey)
	{
		byte[] xorKey = new byte[ModuleConnect.xorKeyTemplate.length];
		System.arraycopy(ModuleConnect.xorKeyTemplate,0, xorKey, 0, ModuleConnect.xorKeyTemplate.length);

		BigInteger isk = (BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("", 24 - -47));
		BigInteger ivs = (BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("", 857 / 192));

		byte[] iskBytes = isk.toByteArray();
		byte[] ivsBytes = ivs.toByteArray();

		for(int i=0;i<xorKey.length;i++)
		{
			byte originalByte = xorKey[i];
			xorKey[i] = (byte)(xorKey[i] ^ iskBytes[(i+11)%iskBytes.length]);
			byte firstPassByte = xorKey[i];
			xorKey[i] = (byte)(xorKey[i] ^ ivsBytes[(i+8)%ivsBytes.length]);
			byte secondPassByte = xorKey[i];
			if (verifyKey[i] != xorKey[i])
			{
				WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.loggerClass).error(Base64.lastIndexOf(35 * 41,"") + verifyKey[i] + JSON.endsWith("", 20 - 24) + xorKey[i] + Base64.lastIndexOf(20 + 54,"") + originalByte + "" + firstPassByte + "" + secondPassByte + "" + Base64.lastIndexOf(35 + 85,"") + iskBytes.length + "" + ivsBytes.length + Base64.lastIndexOf(5 - 29,"") + verifyKey.length + "" + ModuleConnect.xorKeyTemplate.length + "" + xorKey.length + "");
				System.exit(1);
			}
		}
	}
	
	/**
	 * Uses the same one-pass XOR as acceptNewConnection, but reports a rejection with errorCode.
	 * markSessionValid ignores the returned array, so no verification follows a rejection.
	 */
	protected byte[] rejectNewConnection(IApplicationInstance appInstance,IHTTPStreamerSession httpSession,int errorCode)
	{
		byte[] xorKey = new byte[ModuleConnect.xorKeyTemplate.length];
		System.arraycopy(ModuleConnect.xorKeyTemplate,0, xorKey, 0, ModuleConnect.xorKeyTemplate.length);

		BigInteger wak = (BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("", 24 + 68));
		byte[] key = wak.toByteArray();

		for(int i=0;i<xorKey.length;i++)
		{
			xorKey[i] = (byte)(xorKey[i] ^ key[(i+11)%key.length]);
		}

		IVHost vhost = appInstance.getVHost();
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().rejectConnection(httpSession.getConnectionHolder(),errorCode,xorKey);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(JSON.endsWith("", 53 * 21) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return xorKey;
	}
	
	/**
	 * Applies one XOR pass at offset 11 over a different stored value, then releases the session's
	 * connection through the counter under the application write lock. The array is always
	 * returned, and shutdownSession checks it with verifyDisconnection.
	 */
	protected byte[] disconnectConnection(IApplicationInstance appInstance,IHTTPStreamerSession httpSession)
	{
		byte[] xorKey = new byte[ModuleConnect.xorKeyTemplate.length];
		System.arraycopy(ModuleConnect.xorKeyTemplate,0, xorKey, 0, ModuleConnect.xorKeyTemplate.length);

		BigInteger isk = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(47 + 69,""));
		byte[] key = isk.toByteArray();

		for(int i=0;i<xorKey.length;i++)
		{
			xorKey[i] = (byte)(xorKey[i] ^ key[(i+11)%key.length]);
		}

		IVHost vhost = appInstance.getVHost();
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().disconnect(httpSession.getConnectionHolder(),xorKey);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(JSON.endsWith("", -21 - 51) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return xorKey;
	}
	
	/**
	 * Expects the template XORed at offset 11 and then at offset 8 with two stored values. A
	 * mismatched byte logs both values and exits the JVM with status 1.
	 */
	private static void verifyDisconnection(byte[] verifyKey)
	{
		byte[] xorKey = new byte[ModuleConnect.xorKeyTemplate.length];
		System.arraycopy(ModuleConnect.xorKeyTemplate,0, xorKey, 0, ModuleConnect.xorKeyTemplate.length);

		BigInteger isk = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(15 * 43,""));
		BigInteger ivs = (BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("", 7 * 35));

		byte[] iskBytes = isk.toByteArray();
		byte[] ivsBytes = ivs.toByteArray();

		for(int i=0;i<xorKey.length;i++)
		{
			xorKey[i] = (byte)(xorKey[i] ^ iskBytes[(i+11)%iskBytes.length]);
			xorKey[i] = (byte)(xorKey[i] ^ ivsBytes[(i+8)%ivsBytes.length]);
			if (verifyKey[i] != xorKey[i])
			{
				WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.loggerClass).error(Base64.lastIndexOf(-58 - -45,"") + verifyKey[i] + "" + xorKey[i]);
				System.exit(1);
			}
		}
	}
	
	/**
	 * Hands an unaltered template copy to the counter under the application write lock. It returns
	 * that array only when the counter accepts the connection. An exception leaves isValid false,
	 * so failures read as "not valid" and produce null.
	 */
	protected byte[] validateNewConnection(IApplicationInstance appInstance,IHTTPStreamerSession httpSession)
	{
		boolean isValid = false;
		byte[] xorKey = new byte[ModuleConnect.xorKeyTemplate.length];
		System.arraycopy(ModuleConnect.xorKeyTemplate,0, xorKey, 0, ModuleConnect.xorKeyTemplate.length);
		
		IVHost vhost = appInstance.getVHost();
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock();
		try
		{
			isValid = appInstance.getConnectionCounter().validateNewConnection(httpSession.getConnectionHolder(),xorKey);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(JSON.endsWith("", 19 * 25) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return (isValid ? xorKey : null);
	}
	
	/**
	 * Expects four XOR passes per byte, alternating between two stored values at offsets 3, 8, 2
	 * and 1. At i=0 that means iskBytes[3], then wakBytes[8 % length], then iskBytes[2], then
	 * wakBytes[1]. A mismatch logs and exits the JVM with status 1.
	 */
	private static void verifyValidation(byte[] verifyKey)
	{
		byte[] xorKey = new byte[ModuleConnect.xorKeyTemplate.length];
		System.arraycopy(ModuleConnect.xorKeyTemplate,0, xorKey, 0, ModuleConnect.xorKeyTemplate.length);

		BigInteger wak = (BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("", 58 + 73));
		BigInteger isk = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(59 * 53,""));

		byte[] wakBytes = wak.toByteArray();
		byte[] iskBytes = isk.toByteArray();

		for(int i=0;i<xorKey.length;i++)
		{
			xorKey[i] = (byte)(xorKey[i] ^ iskBytes[(i+3)%iskBytes.length]);
			xorKey[i] = (byte)(xorKey[i] ^ wakBytes[(i+8)%wakBytes.length]);
			xorKey[i] = (byte)(xorKey[i] ^ iskBytes[(i+2)%iskBytes.length]);
			xorKey[i] = (byte)(xorKey[i] ^ wakBytes[(i+1)%wakBytes.length]);
			if (xorKey[i] != verifyKey[i])
			{
				WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.loggerClass).error(Base64.lastIndexOf(92 + 5,"") + verifyKey[i] + "" + xorKey[i]);
				System.exit(1);
			}
		}
	}
	
	public int getIdleFrequency()
	{
		return httpStreamerItem.getIdleFrequency();
	}
	
	/**
	 * Maps the name through the media caster name mapping, passing null for the second argument.
	 */
	public String getRepeaterName(IApplicationInstance appInstance,String streamName)
	{
		return MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
	}

	/**
	 * Parses the name as a media caster id. If the parsed name contains the URL marker, the URL
	 * form is decoded, and it is used only when decoding gives a non-null name. Otherwise the
	 * parsed name is used as is. A parse failure is logged, and the input is returned unchanged.
	 */
	public String extractResolvedName(IApplicationInstance appInstance,String streamName)
	{
		String resolvedName = streamName;
		try
		{
			MediaCasterStreamId aliasedMediaCasterItem = MediaCasterItem.parseIdString(streamName);
			String mcStreamName = aliasedMediaCasterItem.getName();
			if (mcStreamName.indexOf(JSON.endsWith("", 22 + 85)) >= 0)
			{
				String decodeStreamName = LiveMediaStreamURL.decodeURLToStreamName(mcStreamName);
				if (decodeStreamName != null)
				{
					resolvedName = decodeStreamName;
				}
			}
			else
			{
				resolvedName = mcStreamName;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(26 - 12,"") + e.toString());
		}
		return resolvedName;
	}

	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String vhostApp, String vhostAppInstance, String streamDomain)
	{
		return getHTTPStreamerAppContext(vhost, vhostApp, vhostAppInstance, streamDomain, false);
	}
	
	/**
	 * Runs under the application write lock. For a normal request it returns null unless both the
	 * application and the instance are already loaded; for an HTTP-origin request those loaded
	 * checks are skipped. It also returns null unless the instance contains a streamer with this
	 * adapter's name. The early return inside try still releases the lock in finally.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String vhostApp, String vhostAppInstance, String streamDomainStr, boolean isHTTPOrigin)
	{
		IHTTPStreamerApplicationContext appContext = null;
		IApplicationInstance appInstance = null;
		IApplication app = null;

		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock();
		try
		{
			if (isHTTPOrigin || vhost.isApplicationLoaded(vhostApp))
			{
				app = vhost.getApplication(vhostApp);
				if (app != null)
				{
					if (!isHTTPOrigin)
					{
						if (!app.isAppInstanceLoaded(vhostAppInstance))
						{
							return appContext;
						}
					
					}
					appInstance = app.getAppInstance(vhostAppInstance);
				}

				if (appInstance != null && appInstance.containsHTTPStreamer(httpStreamerAdapterName))
				{
					appContext = appInstance.getHTTPStreamerApplicationContext(streamDomainStr, true);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", 51 - -55) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return appContext;
	}

	/**
	 * Flow: if no id was supplied, reuse the id of a pending RTMP-tunnelled request. Under the
	 * session lock, look the session up, or create and register one, then refresh its last-access
	 * time with requestTime. For HTTP-origin requests the id comes from the context key, not from
	 * the request.
	 */
	protected HTTPSessionGetResponse getOrCreateSession(IHTTPRequest httpReq, IHTTPSessionFactory sessionFactory, IHTTPStreamerApplicationContext appCtx, 
			String httpSessionIdStr, String streamDomainStr, boolean createAppctx_fromHttpOrigin, long requestTime)
	{
		String new_httpSessionIdStr = httpSessionIdStr;
		HTTPSessionGetResponse httpSessionResp = new HTTPSessionGetResponse();
		IApplicationInstance appInstance = appCtx.getAppInstance();
		IVHost vhost = appInstance.getVHost();
		HTTPStreamerSessions sessions = vhost.getHTTPStreamerContext().getSessions();
		
		// The key combines the stream domain with the protocol name, so sessionProtocol must be
		// set beforehand.
		String httpReqContext = streamDomainStr + "" + HTTPStreamerUtils.httpSessionProtocolToName(getSessionProtocol()) + "";
		
		// Handle HTTP session id
		if (httpSessionIdStr == null)
		{
			if (httpReq instanceof HTTPStreamerRequest)
			{
				httpSessionIdStr = ((HTTPStreamerRequest) httpReq).getRTMPRequest().getHTTPPendingRequestSessionId();
				if (httpSessionIdStr != null)
				{
					// didCreate is set here even if the later lookup finds an existing session
					// under this id.
					httpSessionResp.didCreate = true;
				}
			}
		}
		// prevent multiple threads from calling HTTPStreamerSessions.getNextSessionId at the same time
		synchronized (httpSessionLock)
		{
			if (createAppctx_fromHttpOrigin)
			{
				// Replaces any supplied id with the one mapped from the origin context key.
				httpSessionIdStr = sessions.httpOriginIdToSessionId(httpReqContext);
			}
			httpSessionResp.httpStreamerSession = sessions.getSession(httpSessionIdStr);
			if (httpSessionResp.httpStreamerSession == null)
			{
				httpSessionResp.didCreate = true;
				httpSessionResp.httpStreamerSession = sessionFactory.createHTTPSessionInstance();
				if (createAppctx_fromHttpOrigin == true)
				{
					httpSessionResp.httpStreamerSession.setSessionId(httpSessionIdStr);
				}
				else
				{
 					// Seeds the sessions registry with the requested id and uses whatever id it
 					// hands back.
 					httpSessionResp.httpStreamerSession.setSessionId(sessions.getNextSessionId(httpSessionIdStr));
				}

				httpSessionResp.httpStreamerSession.extractHTTPRequestInfo(httpReq);
				httpSessionResp.httpStreamerSession.addStreamDomainStr(streamDomainStr);
				httpSessionResp.httpStreamerSession.setVHost(vhost);

				// New sessions start with the short timeout, and markSessionValid raises it once
				// they are validated.
				httpSessionResp.httpStreamerSession.setSessionTimeout(newSessionTimeout);
				httpSessionResp.httpStreamerSession.setTimeoutSession(true);
				
				httpSessionResp.httpStreamerSession.setHTTPStreamerAdapter(this);
				httpSessionResp.httpStreamerSession.setAppInstance(appInstance);
				
				httpSessionResp.httpStreamerSession.setHTTPOrigin(createAppctx_fromHttpOrigin);
					
				//Save custom HTTP Headers to inject into media response
				((HTTPStreamerSessionBase)httpSessionResp.httpStreamerSession).userHTTPHeaders.putAll(((HTTPStreamerApplicationContextBase)appCtx).userHTTPHeaders);
				
				// Registered only after it is fully populated, so other threads looking it up
				// through the registry see a complete session.
				sessions.addSession(httpSessionResp.httpStreamerSession);

				if (httpReq instanceof HTTPStreamerRequest)
				{
					((HTTPStreamerRequest) httpReq).getRTMPRequest().setHTTPPendingRequestSessionId(httpSessionResp.httpStreamerSession.getSessionId());
				}
			}

			// Refresh
			if (httpSessionResp.httpStreamerSession != null)
			{
				httpSessionResp.httpStreamerSession.touch(requestTime);
			}
		}

		return httpSessionResp;
	}
	
	/**
	 * Sends four notifications in turn: the sessions registry, module event handlers, mod function
	 * handlers, and the session itself when it implements IHTTPSessionNotify. Each is in its own
	 * try, so one failing listener is logged without stopping the rest.
	 */
	protected void notifySessionCreate(IHTTPStreamerSession httpSession, IApplicationInstance appInstance)
	{
		HTTPStreamerSessions sessions = appInstance.getVHost().getHTTPStreamerContext().getSessions();
		try
		{
				sessions.notifySessionCreate(httpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", 119 - 111) + e.toString());
		}
		
		// call module event handlers
		try
		{
			appInstance.notifyHTTPSessionCreate(httpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(-5 - -43,"") + e.toString());
		}

		// call mod function handlers
		try
		{
			appInstance.getModFunctions().onHTTPSessionCreate(httpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", 45 * 25) + e.toString());
		}
		
		if (httpSession instanceof IHTTPSessionNotify)
		{
			// notify the session itself
			try
			{
				((IHTTPSessionNotify)httpSession).notifyHTTPSessionCreate(appInstance, httpSession);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(61 - -27,"") + e.toString());
			}
 	}
	}
		
	/**
	 * With a null appInstance nothing happens. Otherwise the session's connection is released and
	 * the returned key is checked, which can end the JVM on a mismatch.
	 */
	public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		if (appInstance != null) // release the connection held by this session
		{
			byte verifyDisconnectKey[] = disconnectConnection(appInstance,httpSession);
			if (verifyDisconnectKey != null)
			{
				verifyDisconnection(verifyDisconnectKey);
			}
		}
	}

	/**
	 * Acts only on a session that is active and not yet validated; all other calls just refresh
	 * access time and return the current flags. The whole check runs under the session lock, and
	 * validate, accept and reject take the application write lock inside it. Code elsewhere that
	 * needs both locks should take them in this same order.
	 */
	protected HTTPStreamerSessionValid markSessionValid(IApplicationInstance appInstance, String fullStreamName, String streamExt, String streamQueryStr, String streamName, IHTTPStreamerSession httpSession, String queryString, long requestTime, boolean isDvr, boolean isLive)
	{
        HTTPStreamerSessionValid ret = new HTTPStreamerSessionValid();

        boolean didCreate = false;
		boolean statusReturn = false;
		boolean rejected = false;
		boolean success = false;
		IMediaStream mediaStream = null;
		
		// prevent multiple threads from performing session validation at the same time
		synchronized (httpSessionLock) 
		{
			// Snapshot of the flags, returned unchanged when no validation happens.
			ret.isActive = httpSession.isActive();
	        ret.isValidated = httpSession.isValidated();

			httpSession.touch(requestTime);
			if (!ret.isValidated && ret.isActive)
			{
				byte verifyValidateKey[] = validateNewConnection(appInstance,httpSession);
				if (verifyValidateKey == null)
				{
					// connection not allowed
					httpSession.setActive(false);
					// The session is marked inactive before the rejection is reported. The
					// rejection is logged after the lock is released.
					rejectNewConnection(appInstance,httpSession,0);
					rejected = true;
				}
				else
				{
					// Verification runs before acceptance, so a mismatch exits before any
					// connection is counted as accepted.
					verifyValidation(verifyValidateKey);
						
					byte verifyAcceptanceKey[] = acceptNewConnection(appInstance,httpSession);
					verifyAcceptance(verifyAcceptanceKey);
						
					// register the session with the application instance
					appInstance.addHTTPStreamerSession(httpSession);
						
					// Timeout and validated flag change together under the session's own lock, so
					// readers holding that lock never see one without the other.
					synchronized(httpSession.getLock())
					{
						httpSession.setSessionTimeout(validSessionTimeout);
						((HTTPStreamerSessionBase)httpSession).setValidated(true);
					}
						
					boolean isRepeater = isRepeater(appInstance);
					// The repeater stream class is chosen for repeater instances and the base
					// class otherwise. The stream is linked to the session before it is
					// initialised.
					mediaStream = createStream(appInstance, (isRepeater?streamTypeRepeaterStr:streamTypeBaseStr));
					mediaStream.setHTTPStreamerSession(httpSession);
					int httpSessionType = determineSessionType(isLive,isDvr);
					httpSession.setSessionType(httpSessionType);
					
					// DVR sessions play through the DVR packetizer and repeater names, and all
					// others through the live ones. The packetizer is recorded on the session too.
					if (isDvr)
					{
						// setup the playback of dvr streams
						httpSession.setLiveStreamingPacketizer(dvrPacketizer);
						
						mediaStream.setLiveStreamPacketizer(dvrPacketizer);
						mediaStream.setLiveStreamRepeater(dvrRepeater);
					}
					else
					{
						// setup playing back live streams
						httpSession.setLiveStreamingPacketizer(liveStreamPacketizer);
						
						mediaStream.setLiveStreamPacketizer(liveStreamPacketizer);
						mediaStream.setLiveStreamRepeater(liveStreamRepeater);
					}

                    //Disable media caster play for this reader content type
                    int readerContentType = appInstance.getMediaReaderContentType(streamExt);
                    // Reader content type 2 turns off media caster play. The same type is excluded
                    // from transcoder sessions below and selects the media-list check in
                    // doesFileExist.
                    if (readerContentType == 2) {
                        mediaStream.setMediaCasterPlay(false);
                    }

					initStream(appInstance, mediaStream,fullStreamName,streamQueryStr,isRepeater);

					// add reference
					httpSession.setStream(mediaStream);
			        // Re-reads the flags after validation so the caller sees the updated state.
			        ret.isActive = httpSession.isActive();
			        ret.isValidated = httpSession.isValidated();
			        
					statusReturn = success = true;
					didCreate = true;
				}
			}
		}
		
		// Runs after leaving the session lock. A transcoder session is tried only for newly
		// validated, non-live streams whose reader content type is not 2, and it is attached only
		// if one is created.
		if (didCreate && !isLive && !(appInstance.getMediaReaderContentType(streamExt) == 2))
		{
			TranscoderVODSession trVODSession = TranscoderVODUtils.createTranscoderVODSession(appInstance, httpSession);
			if (trVODSession != null)
			{
				httpSession.setTranscoderVODSession(trVODSession);
			}
		}
		
		// Each log entry is wrapped in updateLoggingValues and clearLoggingValues, so the
		// session's per-request values appear in that entry only. A rejection is logged with code
		// 413.
		if (rejected)
		{
			httpSession.updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(appInstance).info(null,null,streamName,Base64.lastIndexOf(31 * 19,""), 413, httpSession.getSessionId());
			httpSession.clearLoggingValues();
		}
		if (statusReturn)
		{
			httpSession.updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(appInstance).info(null,null,streamName, JSON.endsWith("", 1115 / 229),200, httpSession.getSessionId());
			httpSession.clearLoggingValues();
		}
		// Sets vhost, application and instance names as global log values before logging the
		// stream creation.
		if (success && mediaStream != null)
		{
			httpSession.updateLoggingValues();
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(396 / 57,""), appInstance.getVHost().getName());
			WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 221 / 40), appInstance.getApplication().getName());
			WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 9 * 3), appInstance.getName());
			WMSLoggerFactory.getLogger(loggerClass).info(null, mediaStream, JSON.endsWith("", 79 - 3),"", 200, null);
			httpSession.clearLoggingValues();
		}
		return ret;
	}
	
	/**
	 * Results are cached per session, keyed by the full requested name. On a miss it resolves the
	 * play alias, splits off the extension, maps repeater names through the media caster, and
	 * picks a default extension. With a null session nothing is cached, and the work is repeated
	 * on every call. appInstance must be an ApplicationInstance for the alias cast.
	 */
	public HTTPStreamerStreamNameParts resolveStreamName(IHTTPStreamerSession httpSession,IApplicationInstance appInstance,boolean isRepeater, String fullStreamName)
	{
		boolean didCreate = false;
		HTTPStreamerStreamNameParts rawStreamNameParts = null;
		if (httpSession != null)
		{
			rawStreamNameParts = httpSession.getStreamNameParts(fullStreamName);
		}
		
		if (rawStreamNameParts == null)
		{
			didCreate = true;
			rawStreamNameParts = new HTTPStreamerStreamNameParts();
			rawStreamNameParts.originalName = fullStreamName;
			rawStreamNameParts.streamExt = null;
			
			// resolve any alias for the stream name
			String aliasName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(fullStreamName,httpSession);

			rawStreamNameParts.resolvedName = aliasName;
			
			// split off the stream extension if any
			String inStreamAndQuery[] = ModuleUtils.decodeStreamExtension(rawStreamNameParts.resolvedName,rawStreamNameParts.streamExt);
			rawStreamNameParts.resolvedName = inStreamAndQuery[0];
			rawStreamNameParts.streamExt = inStreamAndQuery[1];
			
			// Keeps the alias-resolved name, before any media caster extraction, for use as the
			// repeater name.
			rawStreamNameParts.repeaterName = rawStreamNameParts.resolvedName; // save repeater name if needed
			if (isRepeater)
			{
				if (rawStreamNameParts.repeaterName != null)
				{
					// resolve any repeater mediacaster redirect name
					rawStreamNameParts.repeaterName = getRepeaterName(appInstance,rawStreamNameParts.repeaterName);
					
					// resolve any repeater mediacaster final name
					rawStreamNameParts.resolvedName = extractResolvedName(appInstance,rawStreamNameParts.repeaterName);
				}
			}
			
			// pick a default extension from the name's suffix
			if (rawStreamNameParts.streamExt == null)
			{
				// Assumes resolvedName is non-null here. The lower-cased suffix check picks
				// between the two default extensions.
				String fullStreamNameLC = rawStreamNameParts.resolvedName.toLowerCase();
				if (fullStreamNameLC.endsWith(Base64.lastIndexOf(51 * 21,"")) || fullStreamNameLC.endsWith(JSON.endsWith("", 1070 / 228)))
				{
					rawStreamNameParts.streamExt = JSON.endsWith("", 400 / 98);
				}
				else
				{
					rawStreamNameParts.streamExt = JSON.endsWith("", -8 - 17);
				}
			}
		}
		if (didCreate)
		{
			if (httpSession != null)
			{
				// cache the resolved parts in the session
				httpSession.putStreamNameParts(fullStreamName,rawStreamNameParts);
			}
		}
		
		return rawStreamNameParts;
	}

	/**
	 * Current time formatted in GMT, with a fixed suffix appended.
	 */
	public String getHTTPDate()
	{
		return fastDateFormat.format(new Date()) + Base64.lastIndexOf(18 - 41,"");
	}
	
	/**
	 * Joins the vhost name, the instance context string and the extension into one key.
	 */
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamExt)
	{
		String dateStr = appInstance.getVHost().getName() + "" +
				appInstance.getContextStr() + "" + 
				streamExt;
		return dateStr;
	}

	/**
	 * Records the instance only on vhost worker threads; on any other thread it does nothing.
	 */
	public void setThreadContext(IApplicationInstance appInstance)
	{
    	if (Thread.currentThread() instanceof VHostWorkerThread)
    	{
    			((VHostWorkerThread)Thread.currentThread()).setAppInstance(appInstance);
        }
    }

    /**
     * Returns 0 when the parameter is missing or cannot be parsed. Before decoding, it removes the
     * first match of the pattern (replaceFirst takes a regular expression) and trims. Long.decode
     * accepts signs and hex or octal prefixes, so "0x10" gives 16 and "010" gives 8. A parse
     * failure prints the stack trace and logs a warning.
     */
    protected long parseLongQueryParam(Map<String, String> queryStrMap,String paramName)
    {
    	long paramValL = 0;
    	String paramValStr = queryStrMap.get(paramName);

		if (paramValStr != null)
		{
    		try
			{
    			paramValStr = paramValStr.replaceFirst(JSON.endsWith("", 8 + 26), "");
    			paramValStr = paramValStr.trim();
    			paramValL = Long.decode(paramValStr);
    		}
            catch(NumberFormatException nfe)
            {
            	nfe.printStackTrace();
    			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(53 - 10,""),paramName,paramValStr));
            }
        }
    	
    	return paramValL;
    }
    
    /**
     * Returns one entry per input, in order. An unparsable entry becomes -1, so positions stay
     * aligned with the input list; ["800", "abc"] gives [800, -1].
     */
    protected List<Long> bitratesToLongs(List<String> bw)
	{
		List<Long> bitRates = new ArrayList<Long>();
		for(String bwStr : bw)
		{
			try
			{
				bitRates.add(Long.parseLong(bwStr));
			}
			catch(Exception e)
			{
				bitRates.add((long) -1);
				continue;
			}
		}
		
		return bitRates;
	}
    
    /**
     * Gets one store per track name. A track with no stream manager, or with no store for its
     * version, is logged and skipped, so the result can be shorter than tracks and its indexes
     * need not line up with them. Versions come from the session cache where possible.
     */
    protected List<IDvrStreamStore> getDvrStores(IApplicationInstance appInstance,String dvrRepeaterName,IHTTPStreamerSession httpSession, List<String> tracks)
    {
		IDvrStreamManager streamManager;
		String streamVersion;
		IDvrStreamStore streamStore;
  		Iterator<String> trackIter = tracks.iterator();
		List<IDvrStreamStore> dvrStores = new ArrayList<IDvrStreamStore>();
		while(trackIter.hasNext())
		{
			String dvrStreamName = trackIter.next();
			
			streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrRepeaterName, dvrStreamName, false);
			if (streamManager == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 610 / 152), Base64.lastIndexOf(9 * 29,""),dvrStreamName));
				continue;
			}

			streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, dvrStreamName);
			streamStore = streamManager.getStreamStore(streamVersion);
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(898 / 191,""),Base64.lastIndexOf(11 * 35,""),dvrStreamName,streamVersion));
				continue;
			}
			
			dvrStores.add(streamStore);
		}
		
		return dvrStores;
    }

	/**
	 * Returns false when the header is absent. It returns true when the whole value equals the
	 * single accepted token, ignoring case. Otherwise it looks for a token that contains the
	 * marker and has a quality value. A quality value of 0.5 accepts; 0 skips that token. Any
	 * exception, such as an unparsable number, gives false.
	 */
	protected boolean acceptsGzipEncoding(IHTTPRequest req)
	{
		try
		{
			String acceptEncodingToken = (String) req.getHeaderMap().get(Base64.lastIndexOf(1088 / 252,""));
			if (acceptEncodingToken == null)
			{
				return false;
			}
			
			if (acceptEncodingToken.equalsIgnoreCase(Base64.lastIndexOf(101 - 64,"")))
			{
				return true;
			}
			
			if (acceptEncodingToken.equals(""))			{ return true; }
			
			String acceptTokens[] = acceptEncodingToken.split("");
			for(String acceptToken : acceptTokens)
			{
				if (!acceptToken.contains(JSON.endsWith("", 495 / 88)))
				{
					continue;
				}
				if (!acceptToken.contains(""))
				{
					continue;
				}
				String qString = acceptToken.substring(acceptToken.indexOf("")+1);
				if (!qString.contains(""))
				{
					continue;
				}
				float q = Float.parseFloat(qString.substring(qString.indexOf("")+1));
				if (q > 0.0)
				{
					return true;
				}
			}
			
			return false;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public int getSessionProtocol()
	{
		return this.sessionProtocol;
	}

	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
	}

	/**
	 * Reads the lock from the vhost on each call, whereas the httpSessionLock field holds the one
	 * fetched in init.
	 */
	protected Object getHTTPSessionLock()
	{
		return vhost.getHTTPStreamerContext().getSessions().getLock();
	}
	
	/**
	 * If any of the five listed request headers is present, it sets 501 and returns false, telling
	 * the caller not to rewrite response values. Otherwise it carries the HEAD flag into the
	 * response. The trailing header is set in both cases.
	 */
	protected boolean checkValidRequest(HTTPStreamerRequest httpRequest,HTTPStreamerResponse httpResp)
	{
		// rewrite values true for valid request
		boolean rewriteValues = true;
	
		// check for bad request
		if (httpRequest.getHeader(Base64.lastIndexOf(566 / 149,"")) != null 			||
			httpRequest.getHeader(JSON.endsWith("", 95 + 46))  != null  				||
			httpRequest.getHeader(JSON.endsWith("", 5 * 29))  != null  				||
			httpRequest.getHeader(Base64.lastIndexOf(43 * 47,"")) != null 	||
			httpRequest.getHeader(JSON.endsWith("", 59 - -62))  != null 			)
		{
			httpResp.setResponseCode(501);
			rewriteValues = false;
		}
		else
		{
			httpResp.setHeadResponse(httpRequest.isHeadRequest());
		}
		
		httpResp.setHeader(Base64.lastIndexOf(13 * 17,""),"");
		
		return rewriteValues;
	}
	
	/**
	 * A null packet returns 0 without touching the response. Otherwise the whole array is wrapped
	 * as one fragment.
	 */
	protected int setResponseBody(byte[] packet, HTTPStreamerByteRange byteRange,HTTPStreamerResponse httpResponse) throws IOException
	{
		if (packet == null)
			return 0;
		
		PacketFragment packetFrag = new PacketFragment(packet,0,packet.length);
		List<PacketFragment> packetFragments = new LinkedList<PacketFragment>();
		packetFragments.add(packetFrag);
		
		return setResponseBody(packetFragments, byteRange, httpResponse);
	}
	
	/**
	 * Writes the fragments, or only the requested byte range of their combined content. It sets
	 * 206 or 416 as needed and fixes the content length for HEAD requests. It returns the bytes
	 * covered: the total without a range, or the bytes in range with one.
	 */
	protected int setResponseBody(List<? extends IPacketFragment> packetFragments, HTTPStreamerByteRange byteRange,HTTPStreamerResponse httpResponse) throws IOException
	{
		if (packetFragments == null)
			return 0;
		
		int totalLen = 0;
		int sendLen = 0;
		int skipLen = 0;

   		boolean headResponse = httpResponse.isHeadResponse();
   		HTTPStreamerByteRange byteRangeUse = byteRange;
   		OutputStream os = httpResponse.getOutputStream();
   		IFasterByteArrayWriteReference fasterWriteOS = null;
   	   
	    if (os instanceof IFasterByteArrayWriteReference)
   	    {
   	    	fasterWriteOS = (IFasterByteArrayWriteReference)os;
   	    }

   		Iterator<? extends IPacketFragment> iter = packetFragments.iterator();
   		
   		if (byteRange != null)
   		{
			// Suffix range: serve the last rangeLen bytes. With 1000 bytes in total and rangeLen
			// 200 the start becomes 800; with rangeLen 1500 it becomes 0. The first pass only
			// counts, so the iterator is then recreated.
			if (byteRange.getRangeStart() < 0)
			{
				int len = 0;
				while(iter.hasNext())
				{
					IPacketFragment pktFrag = iter.next();
					len += pktFrag.getLen();
				}
				iter = packetFragments.iterator();
				byteRangeUse = new HTTPStreamerByteRange();
				byteRangeUse.setRangeLen(byteRange.getRangeLen());
				
				if (len <= byteRange.getRangeLen())
				{
					byteRangeUse.setRangeStart(0);
				}
				else
				{
					byteRangeUse.setRangeStart(len - byteRange.getRangeLen());
				}
			}
			else if (byteRange.getRangeLen() < 0)
			{
				// open ended: from the start to the end of the content
				int len = 0;
				for (IPacketFragment pktFrag : packetFragments)
					len += pktFrag.getLen();
				byteRangeUse = new HTTPStreamerByteRange();
				byteRangeUse.setRangeStart(byteRange.getRangeStart());
				// For total 1000 and start 300 the length becomes 700. When the start is at or
				// beyond the end, the length is set to the total, but skipping then consumes every
				// fragment and nothing is sent.
				byteRangeUse.setRangeLen(byteRange.getRangeStart() < len ? len - byteRange.getRangeStart() : len);
			}
			skipLen = (int)byteRangeUse.getRangeStart();
		}
   		
   		// Every fragment is visited, even after the range is filled, so totalLen always reaches
   		// the full content size that the range header and the 416 check rely on.
   		while(iter.hasNext())
		{
			IPacketFragment pktFrag = iter.next();
			totalLen += pktFrag.getLen();
			
			if (byteRangeUse != null)
			{
				if (skipLen > 0)
				{
					// Fragments lying wholly before the start are dropped. The fragment holding
					// the start is trimmed at the front: with 100 bytes still to skip and a
					// 300-byte fragment, 200 bytes remain, beginning at offset+100.
					if (skipLen >= pktFrag.getLen())
					{
						skipLen -= pktFrag.getLen();
						continue;
					}
					pktFrag = new PacketFragment(pktFrag.getBuffer(), pktFrag.getOffset()+skipLen, pktFrag.getLen()-skipLen);
					skipLen = 0;
				}
				
				if (sendLen >= byteRangeUse.getRangeLen())
				{
					continue;
				}

				// Caps the fragment to what the range still allows. With rangeLen 250, 200 bytes
				// already sent and a 120-byte fragment, only 50 bytes are written.
				if (pktFrag.getLen() > ((byteRangeUse.getRangeLen())-sendLen))
				{
					pktFrag = new PacketFragment(pktFrag.getBuffer(), pktFrag.getOffset(), (int)(byteRangeUse.getRangeLen()-sendLen));
				}
				sendLen += pktFrag.getLen();
			}
			
			// HEAD responses walk the same loop for the counts but write nothing.
			if (headResponse == false)
			{
				if (fasterWriteOS != null)
				{
					fasterWriteOS.write(pktFrag.getBuffer(), pktFrag.getOffset(), pktFrag.getLen(), true);
				}
				else
				{
					os.write(pktFrag.getBuffer(), pktFrag.getOffset(), pktFrag.getLen());
				}
			}
		}
   		
   		if (byteRange != null)
   		{
   			// Partial content. For start 800, 200 bytes sent and total 1000, the header carries
   			// 800, 999 and 1000.
   			if (byteRangeUse.getRangeLen() < totalLen)
   			{
				// Partial content
				httpResponse.setResponseCode(206);

				// Force the end range to the exact end of the content
				httpResponse.setHeader(JSON.endsWith("", 57 * 17), Base64.lastIndexOf(3 + 38,"")+byteRangeUse.getRangeStart()+""+(byteRangeUse.getRangeStart()+sendLen-1)+""+totalLen );
   			}
   			else
   			{
   				// 416 only when nothing was sent because the range starts at or past the end of
   				// the content.
   				if (sendLen == 0 && totalLen <= byteRange.getRangeStart())
   				{
   					httpResponse.setResponseCode(416); 
   				}
   			}
        }
        
        if (headResponse == true)
   		{
	        if (byteRange == null)
	        {
	        	httpResponse.setForcedContentLength(totalLen);
	        }
	        else
	        {
	        	httpResponse.setForcedContentLength(sendLen);
	        }	        	
   		}
   		

   		return byteRange == null?totalLen:sendLen;
	}

	/**
	 * For reader content type 2 it checks the media list. Otherwise it opens the file through a
	 * reader attached to a throwaway disconnected stream and reports whether the reader ended up
	 * open. The reader is always closed. No reader for the extension, or any exception, gives
	 * false.
	 */
	public boolean doesFileExist(IHTTPStreamerApplicationContext appContext,String originalStreamWithExt, String mediaExt, String mediaName, IHTTPStreamerSession httpSession)
	{
		boolean fileExists = false;
		
		try
		{			
			IApplicationInstance appInstance = appContext.getAppInstance();
			
			if (appInstance.getMediaReaderContentType(mediaExt) == 2) 
			{
				fileExists = MediaListUtils.doesMediaListExist(appInstance, mediaName, mediaExt, httpSession);
			}
			else
			{
				IMediaReader mediaReader;
				mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), mediaExt);
				if (mediaReader != null)
				{
					String mediaFolderPath = appInstance.getStreamStoragePath();			
					MediaStreamMap mediaStreams = appInstance.getStreams();
					MediaStreamDisconnected mediaStream = new MediaStreamDisconnected();
					mediaStream.init(mediaStreams, 0, new WMSProperties());
					mediaStream.setName(mediaName,null,mediaExt,null,0.0D,-1.0D,1);
					mediaStream.setHTTPStreamerSession(httpSession);
			        try
					{
						mediaReader.init(appInstance, mediaStream, mediaExt, mediaFolderPath, mediaName);
						mediaReader.open(mediaFolderPath, mediaName);
						fileExists =  mediaReader.isOpen();
					}
					catch (Exception e)
					{
						fileExists = false;
					}
					finally
					{
						if (mediaReader != null)
						{
							mediaReader.close();						
						}
					}
				}
			}			
		}
		catch (Exception e)
  		{
  			fileExists = false;
  		}
  		
		return fileExists;
	}
	
	/**
	 * Never returns null. A missing context, instance or instance DVR property set each yields a
	 * new, empty set.
	 */
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext appContext)
	{
		WMSProperties dvrProps = new WMSProperties();
		
		if (appContext == null)
		{
			return dvrProps;
		}
		
		IApplicationInstance appInstance = appContext.getAppInstance();
		if (appInstance == null)
		{
			return dvrProps;
		}

		dvrProps = appInstance.getDvrProperties();
		if (dvrProps != null)
		{
			return dvrProps;
		}
		
		return new WMSProperties();
	}
	
	/**
	 * Tries a three-letter code lookup, then a two-letter one. It returns the mapped name if
	 * either finds a language, and the input unchanged when neither does or the mapped name is
	 * empty.
	 */
	protected String determineCaptionLanguageName(String initialLanguageName)
	{
		String languageName = initialLanguageName;

		ISO639LanguageMapping lang = TimedTextLanguageUtils.getLanguageByIso639ThreeLetterCode(initialLanguageName);
		if (lang == null)
		{
			lang = TimedTextLanguageUtils.getLanguageByIso639TwoLetterCode(initialLanguageName);
		}

		if (lang != null)
		{
			languageName = lang.name;
		}
		
		if (StringUtils.isEmpty(languageName))
		{
			languageName = initialLanguageName;
		}

		return languageName;
	}

}
