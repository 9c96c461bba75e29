/*
 * Pulls a remote audio feed over a network session and republishes it as a live stream in the
 * application. init creates and publishes a clientless stream, then resolveSource turns the stream
 * name into a URL and schedules a Reconnector on the vhost thread pool, which opens the session
 * through openSession. Received bytes go from onData to a ShoutCastDecoder, which hands MP3
 * frames, AAC frames and metadata maps to FrameReceiver; FrameReceiver stamps timecodes and writes
 * audio and data packets into the stream. The watchdog, resetConnection and sessionClosed all lead
 * back to scheduleReconnect. The lock object guards session, URL, decoder and stream state, while
 * stateLock guards only the reconnect and watchdog flags.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class ShoutCastReceiver extends MediaCaster implements IMediaCasterDataReceiver, IShoutCastMetaDataListener
{
	@SuppressWarnings("rawtypes")
    private final static Class logClass = ShoutCastReceiver.class;
	
	// mask applied to timecodes taken from the system clock
	public final static long SYSTEMCLOCK_TIMECODEMASK = 0xffffffffffL;
	/**
	 * Holds the MP3 or AAC format of the frames currently in a PacketBuffer; -1 in a field means
	 * that value has not been seen yet. onFrameMP3 compares it with the incoming frame's format to
	 * decide whether the buffered frames must be flushed first.
	 */
	class PacketInfo
	{
		int mp3Frequency = -1;
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;
		
		int aacFrequency = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;
		
		/**
		 * Stays false until a frequency is recorded, so the very first frame can never trigger a
		 * format-change flush.
		 */
		public boolean isSet()
		{
			return (mp3Frequency!=-1 || aacFrequency!=-1);
		}

		public boolean isEqualAAC(int aacFrequency,int aacSamplesPerFrame, int aacChannels)
		{
			return (this.aacFrequency==aacFrequency && this.aacSamplesPerFrame==aacSamplesPerFrame && this.aacChannels==aacChannels);
		}
		
		public boolean isEqualMP3(int mp3Frequency,int mp3SamplesPerFrame, int mp3Channels)
		{
			return (this.mp3Frequency==mp3Frequency && this.mp3SamplesPerFrame==mp3SamplesPerFrame && this.mp3Channels==mp3Channels);
		}

		public int getMP3frequency()
		{
			return mp3Frequency;
		}

		public void setMP3frequency(int mp3Frequency)
		{
			this.mp3Frequency = mp3Frequency;
		}

		public int getMP3samplesPerFrame()
		{
			return mp3SamplesPerFrame;
		}

		public void setMP3samplesPerFrame(int mp3SamplesPerFrame)
		{
			this.mp3SamplesPerFrame = mp3SamplesPerFrame;
		}

		public int getMP3channels()
		{
			return mp3Channels;
		}

		public void setMP3channels(int mp3Channels)
		{
			this.mp3Channels = mp3Channels;
		}

		public int getAACfrequency()
		{
			return aacFrequency;
		}

		public void setAACfrequency(int aacFrequency)
		{
			this.aacFrequency = aacFrequency;
		}

		public int getAACsamplesPerFrame()
		{
			return aacSamplesPerFrame;
		}

		public void setAACsamplesPerFrame(int aacSamplesPerFrame)
		{
			this.aacSamplesPerFrame = aacSamplesPerFrame;
		}

		public int getAACchannels()
		{
			return aacChannels;
		}

		public void setAACchannels(int aacChannels)
		{
			this.aacChannels = aacChannels;
		}

		
	}
	
	/**
	 * Gathers several MP3 frames into one audio packet. A flushed group is stamped with the
	 * timecode of its first frame, and the gap between consecutive groups becomes the packet
	 * timecode.
	 */
	class PacketBuffer
	{
		byte data[] = null;
		int dataLength = 0;
		int packetCount = 0;
		long timecode = 0;
		int groupCount = 0;
		/**
		 * nextTimecode of -1 means the current group has no frame yet; lastFlushTimecode of -1
		 * means nothing has been flushed yet.
		 */
		long nextTimecode = -1;
		long lastFlushTimecode = -1;
		
		public PacketBuffer(int groupCount)
		{
			this.groupCount = groupCount;
		}
		
		/**
		 * Writes the group as one packet prefixed by audioPacketID. The first flush is sent as
		 * absolute timecode 0, and each later one as the gap since the previous flush. For
		 * example, groups of four 26 ms frames give a delta of 104. Counters are cleared even when
		 * nothing was buffered, and data stays allocated for reuse.
		 */
		public void flush(IMediaStream stream, byte audioPacketID[])
		{
			if (data!=null && dataLength>0)
			{
				if (lastFlushTimecode<0)
				{
					stream.setAudioTC(0, true);
				}
				else
				{
					stream.setAudioTC(nextTimecode-lastFlushTimecode, false);
				}
				lastFlushTimecode = nextTimecode;
				nextTimecode = -1;
				
				// The size must count the ID bytes that are written ahead of the frame data.
				stream.setAudioSize(audioPacketID.length + dataLength);
				stream.startAudioPacket();

// add the audio packet ID
				stream.addAudioData(audioPacketID, 0, audioPacketID.length);
// add audio group to packet
				stream.addAudioData(data, 0, dataLength);
			}
			dataLength = 0;
			packetCount = 0;
		}
		
		/**
		 * Only the first call in a group takes effect, so the group keeps the timecode of its
		 * earliest frame.
		 */
		public void setTimecode(long timecode)
		{
			if (nextTimecode<0)
				nextTimecode = timecode;
		}

		/**
		 * The buffer is sized once, from the first frame, as max(size, 512) times groupCount,
		 * doubled. A 418-byte frame with groupCount 4 gives 512*4*2 = 4096 bytes, and later calls
		 * never resize it.
		 */
		public void setSize(int mp3size)
		{
			if (data==null)
			{
				data = new byte[(Math.max(mp3size,512) * groupCount)<<1];
			}
		}

		public void inc()
		{
			packetCount++;
		}
		
		/**
		 * Appends at dataLength into the fixed-size buffer, allocating it with the same formula if
		 * setSize has not run.
		 */
		public void add(byte b[], int off, int len)
		{
			if (data==null)
			{
				data = new byte[(Math.max(len,512) * groupCount)<<1];
			}
			
			System.arraycopy(b, off, data, dataLength, len);
			dataLength += len;
		}
	}
	
	
	
	/**
	 * Runs the reconnect loop on a pool thread. scheduleReconnect starts a new one only while
	 * reconnectPending is false.
	 */
	class Reconnector implements Runnable
	{
		private ShoutCastReceiver receiver = null;
		
		public Reconnector(ShoutCastReceiver receiver)
		{
			this.receiver = receiver;
		}
		
		public void run()
		{
			try
			{
				// Clearing the decoder state, the FrameReceiver and the stream timecodes first
				// makes the next session's audio restart with a first frame. Old sample counters
				// are not carried over.
				resetStream();
				resetStreamTimecodes();
				
				int retryDelayMS = 0;
				
				synchronized(stateLock)
				{
					setStreamRunning(false);
				}
				
				while (true)
				{
					long nowTime = System.currentTimeMillis();
					// The base class supplies the delay, and the 100 ms floor keeps a zero delay
					// from spinning the loop.
					retryDelayMS = getReconnectDelay(nowTime);
					retryDelayMS = Math.max(retryDelayMS,100);

					WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(15 * 17, "")+retryDelayMS);
					if (retryDelayMS>0)
						Thread.sleep(retryDelayMS);
					
					// While the watchdog is checking, this round is skipped and the loop sleeps
					// again. This keeps a watchdog reset and a reconnect from acting on the
					// session at the same time.
					synchronized(stateLock)
					{
						if (watchdogRunning==true)
						{
							// wait if watchdog running
							continue;
						}
					}
					
					// Read before taking the lock. A disabled stream item ends the loop below.
					boolean isStreamEnabled = getMediaCasterStreamItem().isValid();
					
					long connectAttemptTS = System.currentTimeMillis();
					setConnectLastAttempt(connectAttemptTS);
					
					// reset stream timeout
					resetStreamTimeout();
					
					// A URL cleared by stopStream, or an invalid item, ends the loop. It also
					// clears reconnectPending, so a later scheduleReconnect can start a fresh
					// Reconnector.
					synchronized(lock)
					{
						if (url==null || hasUrl==false || isStreamEnabled==false)
						{
							synchronized(stateLock)
							{
								reconnectPending = false;
							}
							
							break;
						}

						((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(receiver);
						
						// On success the session is registered before reconnectPending is cleared.
						// On a null session the failure is reported and the loop sleeps and
						// retries with no retry limit.
						IoSession session = openSession();
						if (session!=null)
						{
							setConnectLastSuccess(connectAttemptTS);
							addSession(session);
							
							synchronized(stateLock)
							{
								reconnectPending = false;
							}
							
							((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(receiver);
							break;
						}
						else
						{
							((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(receiver);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 9 * 53),Base64.lastIndexOf(101 - 81, ""), getContextStr(), e.toString()));
			}
		}
	}

	/**
	 * Rebuilt for each session: openSession sets it to null, and onData creates it lazily on the
	 * first bytes.
	 */
	private ShoutCastDecoder decoder = null;
	/**
	 * Survives decoder rebuilds, so only resetStream drops it and restarts timecodes. Reconnector
	 * calls resetStream before every reconnect sequence.
	 */
	private FrameReceiver frameReceiver = null;
	private ShoutCastURL url = null;
	/**
	 * When doRedirect has set it, openSession connects here instead of url. stopStream clears
	 * both.
	 */
	private ShoutCastURL redirectUrl = null;
	private ShoutCastSessionHandler sessionHandler = null;
	/**
	 * Decides whether a closed or reset session leads to a reconnect.
	 */
	private boolean hasUrl = false;
	private boolean reconnectPending = false;
	private boolean watchdogRunning = false;
	
	/**
	 * Guards only reconnectPending and watchdogRunning, so the watchdog and the Reconnector can
	 * check each other without holding the main lock.
	 */
	private Object stateLock = new Object();

	/**
	 * Replayed to each new player by MetaDataProvider, which reads it outside the lock through the
	 * atomic reference.
	 */
	private AtomicReference headerPacket = new AtomicReference(null);
	/**
	 * Packets are appended as metadata arrives, so they stay in ascending timecode order.
	 * MetaDataProvider relies on that order when it scans and prunes.
	 */
	private LinkedList metaDataPackets = new LinkedList();
	
	private String characterEncoding = JSON.endsWith("", 45 - 41);
	/**
	 * Number of MP3 frames per outgoing audio packet. Any value above 1 routes frames through
	 * PacketBuffer.
	 */
	private int mp3GroupCount = 4;
	private int aacGroupCount = 1;
	private Set<IShoutCastMetaDataNotify> metaDataListeners = new HashSet<IShoutCastMetaDataNotify>();
	private boolean sendOnMetaDataEvents = true;
	/**
	 * Read only when the first frame after a reset is stamped.
	 */
	private boolean setTimecodesBasedOnSystemClock = false;
	/**
	 * Passed to the session handler each time a session is opened.
	 */
	private boolean icyMetaData = true;
	
	public ShoutCastReceiver()
	{
		mediaCasterType = 2;
		// The handler receives this receiver in both of its roles, as data receiver and as
		// metadata listener.
		sessionHandler = new ShoutCastSessionHandler(this,this);
		
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.lastIndexOf(36 - -33, ""));
	}

	@Override
	public void init(MediaCasterStreamItem msi, MediaCasterItem ci, IApplicationInstance appInstance, String srcStr, String dstStr)
	{
		// Settings come from the caster properties first, then the metadata flag. JSON settings
		// found in resolveSource may override them later.
		super.init(msi, ci, appInstance, srcStr, dstStr);
		
		ShoutCastStreamContext context = new ShoutCastStreamContext();
		context.loadSettings(getProperties());
		applySettings(context);
		
		icyMetaData = getProperties().getPropertyBoolean(Base64.lastIndexOf(69 + 8, ""), icyMetaData);

		MediaStreamMap streams = appInstance.getStreams();
        // Takes the next free stream index and sets the stream up as an open, non-recording
        // publish named after srcStr.
        IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), ci.getStreamType());
        
        WMSLoggerFactory.getLogger(null).info(null, stream, JSON.endsWith("", 86 - 69), "", 200, null);
        
        String name = ci.idStringToName(srcStr);
        String query = "";

        boolean isRecord = false;
        boolean isAppend = stream.isAppend();
        stream.setOpen(true);
        stream.setPlay(false);
        stream.setRecord(isRecord);
        stream.setAppend(isAppend);
        stream.setName(srcStr);
        stream.setExt(dstStr);
        stream.setQueryStr(query);
        // Lets players that join later receive the header packet and the latest metadata before
        // live data.
        stream.setMetaDataProvider(new MetaDataProvider());

        streams.notifyPlayPublish(stream);
        
        stream.startPublishing();
        
        

        WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(18 + 104, ""),appInstance.getVHost().getName());
        WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", -59 - 29),appInstance.getApplication().getName());
        WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(68 - 56, ""),appInstance.getName());
        WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.lastIndexOf(-1 + 11, ""), "", 200, srcStr);

        // notify the application that the stream is published
        stream.notifyActionPublish(srcStr, isRecord, isAppend);
        // The stream must be set before resolveSource, because scheduling a reconnect reaches the
        // thread pool through getStream().
        setStream(stream);
   
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.lastIndexOf(1401 / 211, "")+mp3GroupCount);
		
		// Resolving the source schedules the first connection.
		resolveSource(name);
	}

	/**
	 * Each setting keeps its current value when the context does not supply one.
	 */
	private final void applySettings(ShoutCastStreamContext context)
	{
		setCharacterEncoding(context.characterEncoding.get(getCharacterEncoding()));
		mp3GroupCount = context.mp3GroupCount.get(mp3GroupCount);
		aacGroupCount = context.aacGroupCount.get(aacGroupCount);
		setTimecodesBasedOnSystemClock = context.setTimecodesBasedOnSystemClock.get(setTimecodesBasedOnSystemClock);
		setStreamTimeout(context.streamTimeout.get(streamTimeout));
		setReconnectWaitTime(context.reconectWaitTime.get(reconnectWaitTime));
	}

	/**
	 * Opening a session resets per-session state: header and metadata packets are cleared, and the
	 * decoder is set to null so onData builds a fresh one. Returns null when there is no URL or
	 * when connect throws. Reconnector treats null as a failed attempt.
	 */
	private final IoSession openSession()
	{
		synchronized(lock)
		{
			if (url==null)
				return null;
			
			ShoutCastURL useURL = (redirectUrl==null?url:redirectUrl);
			
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(JSON.endsWith("", -24 - 13)+useURL.toString());
			
			headerPacket.set(null);
			metaDataPackets.clear();
			
			VHost vhost = (VHost)getStream().getStreams().getVHost();
			MediaCasterConnection mediaCasterConnection = vhost.getMediaCasterConnection();
			IoSession session = null;
			
			sessionHandler.setICYMetadata(icyMetaData);
			sessionHandler.setPath(useURL.getPathWithQuery());
			sessionHandler.setAuthority(useURL.getAuthority());
			
			decoder = null;
			
			int timeout = this.getMediaCasterDef().getConnectionTimeout();
			
			try
			{
				session = mediaCasterConnection.connect(sessionHandler,useURL.getIp(), useURL.getPort(),timeout);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(-38 - 30, ""),JSON.endsWith("", 24 + 121), contextStr, e.toString()));
			}
			return session;
		}
	}

	/**
	 * Splits a URL string into host, port, path, query and authority. A missing port becomes 80
	 * and a missing path becomes empty. A string that fails to parse, or that has no host, returns
	 * null, which callers treat as no usable URL.
	 */
	private final ShoutCastURL parseUrl(String urlString)
	{
		URI uri = null;
		String host = null;
		int port = -1;
		String path = null;
		String query = null;
		String authority = null;
		
		try
		{
			uri = new URI(urlString);
			host = uri.getHost();
			port = uri.getPort();
			path = uri.getPath();
			query = uri.getQuery();
			
			String shortAuth = uri.getAuthority();
			if (shortAuth != null)
			{
				int atpos = shortAuth.indexOf("");
				if (atpos>=0)
				{
					authority = shortAuth.substring(0, atpos);
				}
			}
		}
		catch (Exception e)
		{
			host = null;
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(14 + 84, ""),JSON.endsWith("", 571 / 97), contextStr, urlString, e.toString()));
		}
		
		if (port == -1)
			port = 80;
		
		if (path==null)
			path = "";
		else if (path.length()==0)
			path = "";
		
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(JSON.endsWith("", 258 / 81)+urlString+Base64.lastIndexOf(307 / 46, "")+host+JSON.endsWith("", 730 / 199)+port+Base64.lastIndexOf(101 + 47, "")+path);
		if (host != null)
		{
			ShoutCastURL scURL = new ShoutCastURL(host, port, path, authority);
			if (query != null) 
				scURL.setQuery(query);
			return scURL;
		}
		return null;
	}

	/**
	 * The pending flag, tested and set under stateLock, turns concurrent calls from sessionClosed,
	 * resetConnection and resolveSource into at most one new Reconnector until that one clears the
	 * flag.
	 */
	private final void scheduleReconnect()
	{
		boolean doReconnect = false;
		synchronized(stateLock)
		{
			if (reconnectPending==false)
			{
				reconnectPending = true;
				doReconnect = true;
			}
		}
		
		if (doReconnect)
		{
			IMediaStream stream = getStream();
			stream.getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
		}
	}
	
	/**
	 * Resolves the stream name through the application's alias mechanism. The result may be a JSON
	 * description, from which the URI and extra settings are taken; otherwise it is parsed as a
	 * URL directly. Returns true only when a URL parsed and a reconnect was scheduled.
	 */
	private final boolean resolveSource(String cname)
	{
		boolean scheduled = false;
		
		String urlString = null;
		
		synchronized(lock)
		{
			urlString = ((ApplicationInstance)appInstance).internalResolveStreamAlias(cname, this);
			
			// the resolved alias may be a JSON description of the source
			if (urlString.trim().startsWith(""))
			{
				try
				{
					String jsonStr = urlString;
					
					JSON json = new JSON(jsonStr);
					urlString = ShoutCastStreamContext.getURI(json);
					
					if (urlString==null)
						WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(23 * 19, ""),JSON.endsWith("", 1026 / 201), contextStr,jsonStr));
					else
					{
						ShoutCastStreamContext context = new ShoutCastStreamContext();
						context.loadSettings(json);
						// Settings from the JSON description override those loaded from the
						// properties in init.
						applySettings(context);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(38 - -23, ""),Base64.lastIndexOf(481 / 120, ""), contextStr, e.toString()));
				}
			}
			
			
			if (urlString != null)
			{
				url = parseUrl(urlString);
				if (url != null)
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.lastIndexOf(447 / 75, "")+urlString+""+url.toString());
					hasUrl = true;
					scheduled = true;
					scheduleReconnect();
				}
				else
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(JSON.endsWith("", 824 / 126));
					hasUrl = false;
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).warn(Base64.lastIndexOf(79 + 96, "")+cname);
				hasUrl = true;
			}
		}
		return scheduled;
	}
	
	/**
	 * Clearing url and hasUrl first makes the Reconnector loop exit at its next check and keeps
	 * sessionClosed from rescheduling. After that the session is closed, the stream is unpublished
	 * and removed from the map by its source index, and the reference is dropped.
	 */
	private final void stopStream()
	{
		synchronized(lock)
		{
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.lastIndexOf(41 * 37, "")+url);

			
			url = null;
			redirectUrl = null;
			hasUrl = false;
			setStreamRunning(false);

			IoSession session = getLastSession();
			
			if (session!=null)
			{
				removeSession(session);
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(JSON.endsWith("", 108 - 104));
				session.close();
			}

			IMediaStream stream = getStream();
            if (stream != null)
            {
            	MediaStreamMap streams = getAppInstance().getStreams();
                int src = getStream().getSrc();

                try
                {
                    IApplicationInstance appInstance = getAppInstance();
                    if (appInstance!=null)
                    {
	                    WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 27 * 39),appInstance.getVHost().getName());
	                    WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", -42 - 34),appInstance.getApplication().getName());
	                    WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(1276 / 241, ""),appInstance.getName());
                    }
                    WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.endsWith("", 591 / 102), "", 200, stream.getName());
                    
                    stream.close();
                    stream.publish();
                    stream.stopPublishing();
                    
                    // notify the application that the stream is unpublished
                    stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
                }
                catch (Exception e)
                {
                	WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 23 * 29),Base64.lastIndexOf(707 / 148, ""), contextStr, e.toString()));
                }

                streams.removeStream(src);
                setStream(null);
            }
			
		}
	}

	/**
	 * Feeds received bytes to the decoder under the lock. On the first data of a session it
	 * creates the decoder, and also a FrameReceiver if resetStream dropped the old one. Both
	 * stream and application counters record the buffer as one message of limit() bytes.
	 */
	public void onData(ByteBuffer byteBuffer)
	{
		synchronized(lock)
		{
			if (decoder==null)
			{
				if (frameReceiver == null)
				{
					frameReceiver = new FrameReceiver();
				}
				decoder = new ShoutCastDecoder(this, frameReceiver);
			}
			
			byte data[] = null;
			int bytesRead = byteBuffer.limit();

			// array() throws for buffers without an accessible backing array. In that case limit()
			// bytes are copied out instead.
			try
			{
				data = byteBuffer.array();
			}
			catch (Exception e)
			{
			}
			
			if (data==null)
			{
				data = new byte[byteBuffer.limit()];
				byteBuffer.get(data);
			}
			decoder.addData(data, 0, bytesRead);
			
			IMediaStream stream = getStream();
			if (stream != null)
				stream.getMediaIOPerformance().incrementMessagesIn(bytesRead, 1);
			IApplicationInstance appinstance = getAppInstance();
			if (appinstance != null)
				appinstance.getIOPerformanceCounter().incrementMessagesIn(bytesRead, 1);
		}
	}
	
	public void sessionOpened(IoSession session)
	{
	}

	/**
	 * Timecodes are reset only when the stream supports IMediaStreamTimecodeControl. Otherwise
	 * only a warning is logged.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();
		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).debug(Base64.lastIndexOf(-50 - -17, ""));
				((IMediaStreamTimecodeControl)stream).resetTimecodes();
			}
			else
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).warn(Base64.lastIndexOf(63 * 39, ""));
		}
	}
	
	/**
	 * Dropping frameReceiver makes the next frame a first frame again. Resetting streamMissingTime
	 * and streamLastSeq makes the watchdog start its stall detection fresh.
	 */
	public void resetStream() 
	{
		if (decoder!=null)
			decoder.reset();
		
		frameReceiver = null;
		streamMissingTime = -1;
		streamLastSeq = -1;		
	}
	
	/**
	 * A reconnect follows only when the closed session was the current one and a URL is active. A
	 * stale session closing after it was replaced is only removed.
	 */
	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(JSON.endsWith("", 114 + 122)); 

		synchronized(lock)
		{
			boolean result = false;
			result = isCurrentSession(session);
			removeSession(session);
			
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(JSON.endsWith("", 53 * 53)+result+Base64.lastIndexOf(53 * 25, "")+hasUrl);
				
			if (result==true && hasUrl)
			{
				scheduleReconnect();
			}
		}
	}

	public void shutdown(boolean immediate)
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(JSON.endsWith("", 31 * 41)+url);
		
		stopStream();
	}

    public void registerPlayer(IMediaStreamPlay play)
    {
    }

    public void unregisterPlayer(IMediaStreamPlay play)
    {
    }
	
	/**
	 * Closes the current session and schedules a reconnect if a URL is active. scheduleReconnect's
	 * pending flag keeps this from starting a second Reconnector. The watchdog reaches this
	 * through forceReset.
	 */
	public void resetConnection()
	{
		synchronized(lock)
		{
			setStreamRunning(false);
			IoSession session = getLastSession();
			
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.lastIndexOf(-41 - -63, "")+session);
			
			if (session!=null)
			{
				removeSession(session);
				session.close();
			}
			if (hasUrl)
			{
				scheduleReconnect();
			}
		}
	}


    @Override
    public void forceReset()
    {
        resetConnection();
    }
    

    /**
     * Only stores the target for the next openSession. The current session stays open until
     * something resets it.
     */
    public void doRedirect(String newUrl)
	{
		synchronized(lock)
		{
			redirectUrl = parseUrl(newUrl);
		}
		
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.lastIndexOf(116 + 95, "")+redirectUrl);
	}
	
	
	/**
	 * Supplies the packets a new player receives first: the header packet, then the newest
	 * metadata packet at or before currentTimecode. It also prunes from the oldest end, removing
	 * entries more than ten minutes old and stopping at the first recent one or the chosen one.
	 * For example, current 900000 with packets at 0, 400000 and 700000 picks 700000, removes 0 and
	 * stops at 400000.
	 */
	class MetaDataProvider implements IMediaStreamMetaDataProvider
	{
		public void onStreamStart(List packets, long currentTimecode)
		{
			AMFPacket amfpacket = (AMFPacket)headerPacket.get();
			if (amfpacket!=null)
			{
				packets.add(amfpacket);
			}
			synchronized(lock)
			{
				AMFPacket lastpacket = null;
				long lastPacketTimecode = -1;
				// The scan stops at the first packet later than the player's start, which relies
				// on ascending timecode order.
				for (Object o:metaDataPackets)
				{
					if (currentTimecode < ((AMFPacket)o).getAbsTimecode())
						break;
					
					lastpacket = (AMFPacket)o;
					lastPacketTimecode = lastpacket.getAbsTimecode();
				}
				if (lastpacket!=null)
				{
					packets.add(lastpacket);
	
					for (Iterator<AMFPacket> i = metaDataPackets.iterator(); i.hasNext();) {
						AMFPacket packet = i.next();
						long deltaMSec = currentTimecode - packet.getAbsTimecode();
						if (packet.getAbsTimecode()==lastPacketTimecode || deltaMSec <= (1000 * 60 * 10)) // keep last 10 minutes of metadata
							break;
						i.remove(); // metaDataPackets
					}
				}
			}
		}
		
	}
	
	/**
	 * Does nothing while a reconnect is pending. Otherwise it raises watchdogRunning so the
	 * Reconnector holds off. Exceptions from the check are logged, and the flag is cleared
	 * afterward either way.
	 */
	@Override
	public boolean doWatchdog()
	{
		boolean streamTimedout = false;
		
		synchronized(stateLock)
		{
			if (reconnectPending)
				return streamTimedout;
			
			watchdogRunning = true;
		}
		
		try
		{
			streamTimedout = doWatchdogInternal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(-15 - 49, ""),JSON.endsWith("", 115 + 24), contextStr, e.toString()));
		}
		
		synchronized(stateLock)
		{
			watchdogRunning = false;
		}

		return streamTimedout;
	}

	/**
	 * Detects a stalled feed by comparing the sequence number of the newest play packet with the
	 * one seen on the previous run. The reason code records how far the check got: 1 no timeout
	 * set, 2 no session, 4 no stream, 100 data flowing, 101 data missing. With streamTimeout 12000
	 * and missing data first seen at 1000, a run at 13500 gives 12500 > 12000, which resets and
	 * reconnects.
	 */
	public boolean doWatchdogInternal()
	{
		IMediaStream stream = null;
		List packets;
		long lastSeq = -1;
		
		if (validateMediaCaster() == true)
		{
			boolean streamTimedout = false;
			long scheduledTime = System.currentTimeMillis();
			
			int reason = -1;
			if (streamTimeout <= 0)
			{
				reason = 1;
			}
			else
			{
				boolean isMissingData = false;
				synchronized(lock)
				{
					IoSession session = getLastSession();
					if (session==null)
					{
						reason = 2;
					}
					else
					{
						stream = getStream();
						if (stream == null)
						{
							reason = 4;
						}
						else
						{
							reason = 100;
							packets = stream.getPlayPackets();
							// An empty packet list counts as missing data, just like an unchanged
							// sequence number.
							if (packets.size() == 0)
								isMissingData = true;
							else
							{
								lastSeq = ((AMFPacket)packets.get(packets.size() - 1)).getSeq();
								if (lastSeq != streamLastSeq)
									streamLastSeq = lastSeq;	// ok..
								else
									isMissingData = true;
								
							}
		
							if (isMissingData)
							{
								reason = 101;
								// This stream isn't responding..
								if (streamMissingTime == -1)
								{
									// The first run that finds data missing only records the start
									// time. The timeout can only fire on a later run.
									streamMissingTime = scheduledTime;
								}
								else
								{
									if ((scheduledTime-streamMissingTime) > streamTimeout)
										streamTimedout = true;
								}
							}
							else
							{
								// streams ok
								// reset watchdog
								streamMissingTime = -1;
							}
								
							if (streamTimedout)
							{
			            		if (resetMediaCaster())
			            		{
					            	setStreamRunning(false);
									setStreamTimeoutLastReset(scheduledTime);
									
									WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(JSON.endsWith("", 65 - 27)+url +JSON.endsWith("", 74 + 92));
									
									forceReset();
			            		}
							}
							else if (isMissingData == false)
							{
								// Fresh data marks the stream as running again.
								setStreamRunning(true);
							}
						}
					}
				}
			}
			setStreamTimeoutReason(reason);
			setStreamTimeoutLastTime(scheduledTime);
		}
		return false;
	}

	/**
	 * Turns decoded frames and metadata into stream packets. Timecodes come from a running sample
	 * count since the last format change: each delta is the new total time minus the time already
	 * emitted, so integer truncation never accumulates. At 44100 Hz with 1152-sample frames the
	 * deltas are 26 ms until the total reaches 10368 samples (235 ms), where the delta becomes 27.
	 */
	class FrameReceiver implements IShoutCastFrameReceiver
	{
		boolean firstFrame = true;
		long lastTimecode = 0;
		
		long sampleCounter = 0;
		long timecode = 0;
		int frameCounter = 0;
		
		int mp3Frequency = -1;
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;
		long mp3BaseTimecode = 0;
		
		int aacFrequency = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;
		long aacBaseTimecode = 0;
		
		PacketInfo packetInfo = new PacketInfo();
		PacketBuffer packetBuffer = null;
		
		public FrameReceiver()
		{
		}
				
		/**
		 * Integer division truncates, and frequency must be nonzero.
		 */
		private final long samplesToMillis(long sampleCount, int frequency)
		{
			return 1000L * sampleCount / (long)frequency;
		}
		
		/**
		 * Builds a type-18 AMF packet holding the type string followed by a mixed array of the
		 * map's entries. Four specific keys are stored as numbers, with unparsable values becoming
		 * 0. Every other value stays a string.
		 */
		private final AMFPacket buildMetaPacket(Map metaData, String type, int streamId)
		{
			AMFDataList metaDataList = new AMFDataList();
			AMFDataMixedArray metaDataMixedArray = new AMFDataMixedArray();
			
			WMSLogger logger = null;
			if (WMSLoggerFactory.getLogger(ShoutCastDecoder.class).isDebugEnabled())
				logger = WMSLoggerFactory.getLogger(ShoutCastDecoder.class);
			
			if (logger!=null)
				logger.debug(JSON.endsWith("", 268 / 77));
			
			for (Object keyo:metaData.keySet())
			{
				String key = (String)keyo;
				String value = (String)metaData.get(key);

				if (logger!=null)
					logger.debug(Base64.lastIndexOf(547 / 133, "")+key+Base64.lastIndexOf(112 + 48, "")+value);
				
				if (key.equals(Base64.lastIndexOf(16 + 99, "")))
				{
					int val = 0;
					try
					{
						val = Integer.parseInt(value);
					}
					catch (Exception e)
					{
					}
					metaDataMixedArray.put(key, new AMFDataItem((double)val));
				}
				else if (key.equals(JSON.endsWith("", 4 + 71)))
				{
					int val = 0;
					try
					{
						val = Integer.parseInt(value);
					}
					catch (Exception e)
					{
					}
					metaDataMixedArray.put(key, new AMFDataItem((double)val));
				}
				else if (key.equals(Base64.lastIndexOf(13 + 2, "")))
				{
					int val = 0;
					try
					{
						val = Integer.parseInt(value);
					}
					catch (Exception e)
					{
					}
					metaDataMixedArray.put(key, new AMFDataItem((double)val));
				}
				else if (key.equals(JSON.endsWith("", 54 + 102)))
				{
					int val = 0;
					try
					{
						val = Integer.parseInt(value);
					}
					catch (Exception e)
					{
					}
					metaDataMixedArray.put(key, new AMFDataItem((double)val));
				}
				else
				{
					metaDataMixedArray.put(key, new AMFDataItem(value));
				}
			}
			
			metaDataList.add(new AMFDataItem(type));
			metaDataList.add(metaDataMixedArray);
			
			byte data[] = metaDataList.serialize();

			int size = data.length;
			AMFPacket amfPacket = new AMFPacket(18, streamId, size);
			amfPacket.addData(data, 0, size);
			return amfPacket;
		}

		/**
		 * Listeners are notified first, and their exceptions are logged, not propagated. When
		 * sending is enabled, two packets are built: one is kept in metaDataPackets at the current
		 * frame timecode for players that join later, the other is written live into the stream at
		 * that same timecode.
		 */
		public void onMetaData(Map<String, String> metaData)
		{
			try
			{
				notifyMetaDataMetaData(metaData);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 47 - 12),JSON.endsWith("", -35 - 22), getContextStr(),e.toString()));
			}

			synchronized(lock)
			{
				IMediaStream stream = getStream();
				
				if (sendOnMetaDataEvents && stream!=null)
				{
					AMFPacket amfPacket = buildMetaPacket(metaData, Base64.lastIndexOf(-12 - 24, ""), stream.getSrc());
					amfPacket.setAbsTimecode(timecode);
					
					metaDataPackets.add(amfPacket);

					AMFPacket dataPacket = buildMetaPacket(metaData, Base64.lastIndexOf(57 * 15, ""), stream.getSrc());
					AMFDataList amfDataList = new AMFDataList(dataPacket.getData());
					
					stream.setDataType(18);
					stream.setDataTC(timecode,true);
					stream.setDataSize(dataPacket.getSize());
					stream.startDataPacket();
					stream.addDataData(dataPacket.getData(), 0, dataPacket.getSize());
				}
			}
		}

		/**
		 * Replaces the stored header packet, which MetaDataProvider then gives to each new player.
		 */
		public void onHeaderData(Map<String, String> headerData)
		{
			try
			{
				notifyMetaDataHeaderData(headerData);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", -50 - 61),Base64.lastIndexOf(21 * 53, ""), getContextStr(),e.toString()));
			}

			synchronized(lock)
			{
				IMediaStream stream = getStream();
				if (sendOnMetaDataEvents && stream!=null)
				{
					AMFPacket amfPacket = buildMetaPacket(headerData, JSON.endsWith("", 48 - -3), stream.getSrc());
					headerPacket.set(amfPacket);
				}
			}
	
		}

		/**
		 * Sends the AAC decoder configuration as a 4-byte audio packet at absolute timecode 0. It
		 * holds the marker byte 0xAF, 0 to mark a configuration packet, and then the two bytes
		 * AACUtils writes at offset 2.
		 */
		public void onCodecConfigAAC(AACFrame frame, byte data[], long phs)
		{
			synchronized (lock)
			{
			    IMediaStream stream = getStream();
			    if (stream != null) 
			    {
			    	int rateIndex = frame.getRateIndex();
			    	int channelIndex = frame.getChannelIndex();

                	byte outbuffer[] = new byte[4];
                	outbuffer[0] = (byte)0xAF;
                	outbuffer[1] = (byte)0;
                	AACUtils.encodeAACCodecConfig(frame, outbuffer, 2);
                	         
                	stream.setAudioTC(0, true);
		            stream.setAudioSize(outbuffer.length);
		            stream.startAudioPacket();
		            stream.addAudioData(outbuffer, 0, outbuffer.length);
			    }
			}
		}
		
		/**
		 * The first frame records the format and notifies listeners, and any later format change
		 * restarts sample counting from the current timecode. The first timecode is 0, or the
		 * masked system clock, with the counter seeded so later frames continue from it. For
		 * example, a clock of 5000 at 44100 Hz seeds 220500; the next 1024-sample frame totals
		 * 221524, which is 5023 ms, a delta of 23.
		 */
		public void onFrameAAC(AACFrame frame, byte data[], long phs)
		{
			synchronized(lock)
			{
				IMediaStream stream = getStream();
				if (stream != null)
				{
					int aacSamplesPerFrame = frame.getSampleCount();
					int aacFrequency = frame.getSampleRate(); 
					int aacChannels = frame.getChannels();
					
					if (this.aacFrequency==-1)
					{
						this.aacFrequency = aacFrequency;
						this.aacChannels = aacChannels;
						this.aacSamplesPerFrame = aacSamplesPerFrame;
						notifyAACEncodeInfo(aacFrequency,aacChannels,aacSamplesPerFrame);
					}

					// treat a change in frequency or samples per frame as changing recording to a different stream
					// this means that we have to go back to setting first the packet timecode to zero
					// and then to allow the timecode to be set based on the number of samples
					if (this.aacFrequency != aacFrequency || this.aacSamplesPerFrame != aacSamplesPerFrame || this.aacChannels != aacChannels)
					{
						this.aacFrequency = aacFrequency;
						this.aacSamplesPerFrame = aacSamplesPerFrame;
						this.aacChannels = aacChannels;
						notifyAACEncodeInfo(aacFrequency,aacChannels,aacSamplesPerFrame);
						this.aacBaseTimecode = timecode;
						this.sampleCounter = 0;
					}

				    long actualTC = 0;
				    
				    if (firstFrame)
				    {
				    	if (setTimecodesBasedOnSystemClock)
				    		actualTC = System.currentTimeMillis()&SYSTEMCLOCK_TIMECODEMASK;
				    	sampleCounter = ((actualTC * aacFrequency) / 1000);
				    	timecode = actualTC;
				    }
				    else
				    {
				        sampleCounter += aacSamplesPerFrame;
				        // aacBaseTimecode is the timecode at the last format change. The delta is
				        // the new absolute time minus the time already emitted.
				        actualTC = (aacBaseTimecode + samplesToMillis(sampleCounter, aacFrequency)) - timecode;
				        timecode += actualTC;
				    }
				    
					stream.setAudioTC(actualTC, firstFrame);

				    int dataSize = frame.getSize();
				    // 0xAF followed by 1 marks a raw AAC frame, as opposed to the configuration
				    // packet.
				    byte adtsHeader[] = new byte[2];
				    adtsHeader[0] = (byte)0xAF;
				    adtsHeader[1] = (byte)1;
					
					// skip the 7 byte ADTS header
					int packetSize = adtsHeader.length + dataSize - 7;
					stream.setAudioSize(packetSize);
					stream.startAudioPacket();
					stream.addAudioData(adtsHeader, 0, adtsHeader.length);
					// phs is where the frame starts in data. The copy begins just past the 7
					// skipped header bytes.
					stream.addAudioData(data, (int)(phs + 7), dataSize - 7);
					
					firstFrame = false;
				}
			}
		}

		/**
		 * Uses the same timecode scheme as AAC. With mp3GroupCount above 1, frames are collected
		 * in PacketBuffer and sent in groups. Otherwise each frame becomes its own packet of
		 * header, frame bytes and trailer, with its own delta, and only the first is absolute.
		 */
		public void onFrameMP3(int mp3Frequency, int mp3SamplesPerFrame, int mp3Channels, byte b[], byte packetHeader[], byte packetTrailer[])
		{
				synchronized(lock)
				{
					if (this.mp3Frequency==-1)
					{
						this.mp3Frequency = mp3Frequency;
						this.mp3SamplesPerFrame = mp3SamplesPerFrame;
						this.mp3Channels = mp3Channels;
						notifyMP3EncodeInfo(mp3Frequency,mp3Channels,mp3SamplesPerFrame);
					}
						
					// treat a change in frequency or samples per frame as changing recording to a different stream
					// this means that we have to go back to setting first the packet timecode to zero
					// and then to allow the timecode to be set based on the number of samples
					if (this.mp3Frequency != mp3Frequency || this.mp3SamplesPerFrame != mp3SamplesPerFrame || this.mp3Channels != mp3Channels)
					{
						this.mp3Frequency = mp3Frequency;
						this.mp3SamplesPerFrame = mp3SamplesPerFrame;
						this.mp3Channels = mp3Channels;
						notifyMP3EncodeInfo(mp3Frequency,mp3Channels,mp3SamplesPerFrame);
						this.mp3BaseTimecode = timecode;
						this.sampleCounter = 0;
					}

					IMediaStream stream = getStream();
					if (stream != null)
					{
					    long actualTC = 0;
					    
					    if (firstFrame)
					    {
					    	if (setTimecodesBasedOnSystemClock)
					    		actualTC = System.currentTimeMillis()&SYSTEMCLOCK_TIMECODEMASK;
					    	sampleCounter = ((actualTC * this.mp3Frequency) / 1000);
					    	timecode = actualTC;
					    }
					    else
					    {
					        sampleCounter += mp3SamplesPerFrame;
					        actualTC = (mp3BaseTimecode + samplesToMillis(sampleCounter, mp3Frequency)) - timecode;
					        timecode += actualTC;
					    }
					    
					    // process the mp3 frame here
					    if (mp3GroupCount>1)
					    {
							if (packetBuffer==null)
								packetBuffer = new PacketBuffer(mp3GroupCount);

							// packetInfo holds the format of the frames already buffered, while
							// this.mp3* already holds the new frame's format. A change therefore
							// flushes the old-format frames before the new frame is added.
							if (packetInfo.isSet() && packetInfo.isEqualMP3(this.mp3Frequency,this.mp3SamplesPerFrame,this.mp3Channels)==false)
							{
								packetBuffer.flush(stream, packetHeader);
							}
							
							packetBuffer.setTimecode(timecode);
							// Only the first call sizes the buffer, so the first frame's size
							// decides its capacity.
							packetBuffer.setSize(b.length + packetTrailer.length);
							packetBuffer.add(b, 0, b.length);
							packetBuffer.add(packetTrailer, 0, packetTrailer.length);
							packetBuffer.inc();
							
							// The group is sent once it holds mp3GroupCount frames, which is four
							// frames by default.
							if (packetBuffer.packetCount >= mp3GroupCount)
							{
								packetBuffer.flush(stream,packetHeader);
							}
								
							packetInfo.setMP3channels(this.mp3Channels);
							packetInfo.setMP3frequency(this.mp3Frequency);
							packetInfo.setMP3samplesPerFrame(this.mp3SamplesPerFrame);
					    }
					    else
					    {
					    	stream.setAudioTC(actualTC, firstFrame);
		                    int packetSize = b.length + packetHeader.length + packetTrailer.length;
							stream.setAudioSize(packetSize);
		                    
							stream.startAudioPacket();
				    		stream.addAudioData(packetHeader, 0, packetHeader.length);
				    		stream.addAudioData(b, 0, b.length);
				    		stream.addAudioData(packetTrailer, 0, packetTrailer.length);
					    }
						firstFrame = false;
					}
				}
		}

		public void onTrim()
		{
			IMediaStream stream = getStream();
			if (stream != null)
			{
				synchronized(lock)
				{
					stream.trim();
				}
			}
		}

	}

	public String getCharacterEncoding()
	{
		return characterEncoding;
	}

	public void setCharacterEncoding(String characterEncoding)
	{
		this.characterEncoding = characterEncoding;
	}

	/**
	 * The set ignores a listener that is already registered.
	 */
	public void addMetaDataListener(IShoutCastMetaDataNotify listener)
	{
		synchronized (metaDataListeners)
		{
			metaDataListeners.add(listener);
		}
	}

	public boolean removeMetaDataListener(IShoutCastMetaDataNotify listener)
	{
		boolean result = false;
		synchronized (metaDataListeners)
		{
			result = metaDataListeners.remove(listener);
		}
		return result;
	}
	
	/**
	 * Listeners are copied while holding the set's monitor and called after releasing it. A
	 * listener can therefore add or remove listeners during the callback without disturbing the
	 * loop. The other notify methods follow the same pattern.
	 */
	public void notifyMetaDataHeaderData(Map<String, String> listener)
	{
		List<IShoutCastMetaDataNotify> ls = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized (metaDataListeners)
		{
			ls.addAll(metaDataListeners);
		}
		for (IShoutCastMetaDataNotify notify:ls)
		{
			notify.onHeaderData(this, listener);
		}
	}

	public void notifyMetaDataMetaData(Map<String, String> listener)
	{
		List<IShoutCastMetaDataNotify> ls = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized (metaDataListeners)
		{
			ls.addAll(metaDataListeners);
		}
		for (IShoutCastMetaDataNotify notify:ls)
		{
			notify.onMetaData(this, listener);
		}
	}

	public void notifyAACEncodeInfo(int frequency, int channels, int samplesPerFrame)
	{
		List<IShoutCastMetaDataNotify> ls = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized (metaDataListeners)
		{
			ls.addAll(metaDataListeners);
		}
		for (IShoutCastMetaDataNotify notify:ls)
		{
			notify.onAACEncodeInfo(this, frequency, channels, samplesPerFrame);
		}
	}

	public void notifyMP3EncodeInfo(int frequency, int channels, int samplesPerFrame)
	{
		List<IShoutCastMetaDataNotify> ls = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized (metaDataListeners)
		{
			ls.addAll(metaDataListeners);
		}
		for (IShoutCastMetaDataNotify notify:ls)
		{
			notify.onMP3EncodeInfo(this, frequency, channels, samplesPerFrame);
		}
	}

	public boolean isSendOnMetaDataEvents()
	{
		return sendOnMetaDataEvents;
	}

	public void setSendOnMetaDataEvents(boolean sendOnMetaDataEvents)
	{
		this.sendOnMetaDataEvents = sendOnMetaDataEvents;
	}

	/**
	 * Packets added here are offered to new players by MetaDataProvider. They should arrive in
	 * timecode order, since its scan stops at the first later packet.
	 */
	public void addPacketToMetaDataPackets(AMFPacket amfPacket)
	{
		synchronized(lock)
		{
			metaDataPackets.add(amfPacket);
		}
	}

	/**
	 * Replaces the header packet that new players receive first. openSession clears it again on
	 * the next connection.
	 */
	public void setHeaderMetaDataPacket(AMFPacket amfPacket)
	{
		synchronized(lock)
		{
			headerPacket.set(amfPacket);
		}
	}

	public boolean isSetTimecodesBasedOnSystemClock() {
		return setTimecodesBasedOnSystemClock;
	}

	/**
	 * Takes effect only at the next first frame, that is, after resetStream has dropped the
	 * FrameReceiver.
	 */
	public void setSetTimecodesBasedOnSystemClock(
			boolean setTimecodesBasedOnSystemClock) {
		this.setTimecodesBasedOnSystemClock = setTimecodesBasedOnSystemClock;
	}
}
