/*
 * Plays a Playlist of media file nodes onto one IMediaStream, one play() call at a time. Each call
 * opens or reuses an IMediaReader for the current node and applies any queued switch. When the
 * cursor flags a restart it sends the start, seek or unpause setup, then writes packets up to a
 * computed maximum timecode. seekInternal, pause, startPlay and reset run under the stream's
 * monitor and change the shared PlaylistCursor, which the next play() reads. Pacing compares
 * wall-clock time with timecodes sent, and uses PlaylistTracker records attached to client write
 * trackers to pick filter levels. Later nodes' timecodes are shifted by the summed durations of
 * earlier nodes.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.util.StreamUtils;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class PlaylistPlayer {
	
	/**
	 * Seek type constants kept on the cursor; play() switches on them to pick the notification it
	 * sends when playback restarts.
	 */
	public static final int SEEKTYPE_NONE = 0;
	public static final int SEEKTYPE_SEEK = 1;
	public static final int SEEKTYPE_UNPAUSE = 2;	
	
	private Playlist playlist = null;	
	/**
	 * Reader for the node at currentIndex. It is created lazily and is closed and nulled whenever
	 * the node changes, on reset(true) and on shutdown.
	 */
	private IMediaReader reader = null;
	/**
	 * Shared state between play() and the control methods; each change to it is made while holding
	 * the stream's monitor.
	 */
	private PlaylistCursor cursor = new PlaylistCursor();
	private IMediaStream stream = null;		
	/**
	 * Index into playlist. When the last node ends, advanceNode clamps it to size-1, so lookups by
	 * index still find a node.
	 */
	private int currentIndex = 0;
	/**
	 * Once true, advanceNode returns 0 without output and play() skips pacing. reset() and each
	 * node start set it back to false.
	 */
	private boolean playlistEnded = false;
	/**
	 * Scratch buffer handed to StreamUtils.directOutput; ensureChunkBuffer grows it but never
	 * shrinks it.
	 */
	private byte chunkBuffer[] = null;
	/**
	 * Slots 0 to 2 hold the packet type, data length and timecode for StreamUtils.directOutput;
	 * the other slots are not written in this class.
	 */
	private int header[] = null;	
	/**
	 * Guards only bufferTime, so setBufferTime can be called without taking the stream's monitor.
	 */
	private Object lock = null;
	private int bufferTime = 0;
	/**
	 * Cleared only by shutdown; play(), length(), size() and updateLoggingValues stop early when
	 * it is false.
	 */
	private boolean running = true;
	/**
	 * Set by startPlay from the player's throttled flag; when false, pacing uses a fixed
	 * currentMinBufferTime wait instead of the computed one.
	 */
	private boolean useDynamicBuffer = true;
	/**
	 * Set after a start, seek or unpause notification is sent, so that a stop goes out once when
	 * the node ends or a later start replaces it.
	 */
	private boolean pendingPlayStop = false;
	/**
	 * When true, pacing forces video filter 7 and no audio filter, whatever the client lag is.
	 */
	private boolean keepFilterOn = false;
	/**
	 * Watermark thresholds in ms: a lag above videoFilterLevel0 gives filter 0, above level1 gives
	 * 1, above level3 gives 3, and audio is filtered above audioFilterLevel.
	 */
	private int videoFilterLevel3 = 1000;
	private int videoFilterLevel1 = 2000;
	private int videoFilterLevel0 = 3000;
	private int audioFilterLevel = 3000;
	/**
	 * Filters are applied only once the cursor's send sequence count has reached this value.
	 */
	private int minSeqCountForFilter = 2;
	/**
	 * Defaults copied into the current* values at each node start; the buffer times are in ms.
	 */
	private int initialBufferTime = 2000;
	private int initialMinBufferTime = 2000;
	private int initialMaxBufferTime = 1000;
	private int currentBufferTime = 0;
	private int currentMinBufferTime = 0;
	private int currentMaxBufferTime = 0;
	/**
	 * Upper bound, in ms, on the pacing wait and on the fill-buffer max timecode.
	 */
	private int maxTimecodeWindow = 8000;
	/**
	 * Incremented by each PlaylistTracker constructor, so tracker ids rise strictly within one
	 * player.
	 */
	private long trackerCounter = 0;
	/**
	 * Holds the id (not a timecode) of the countable tracker made at the latest start; -1 means
	 * none. Pacing ignores acks for trackers older than it.
	 */
	private long lastTrackerTC = -1;
	/**
	 * Newest tracker; older ones hang off previous. Pacing cuts the chain behind the last tracker
	 * the client acknowledged.
	 */
	private PlaylistTracker trackerHead = null;
	/**
	 * Filter level chosen on the previous pacing pass; used only to log changes, and reset(true)
	 * sets it back to 7.
	 */
	private int lastVideoFilter = 7;
	private long lastSendTime = 0;
	/**
	 * seekInternal drops a seek or unpause when more than this many countable trackers are still
	 * unacknowledged; 0 or less turns the check off.
	 */
	private int maxPendingTrackers = 4;
	
	// switch on the fly
	class PlaylistSwitch
	{
		/**
		 * Request data queued by switchName; play() uses only name and streamExt when it applies
		 * the switch.
		 */
		String name = null;
		String path = null;
		String streamExt = null;
		String query = null;
		double playStart = 0.0;
		double playLen = 0.0;
		int playReset = 0;

		public PlaylistSwitch(String name, String path, String streamExt, String query, double playStart, double playLen, int playReset)
		{
			this.name = name;
			this.path = path;
			this.streamExt = streamExt;
			this.query = query;
			this.playStart = playStart;
			this.playLen = playLen;
			this.playReset = playReset;
		}
		
		@Override
		public String toString()
		{
			return JSON.endsWith("", 1153 / 173) + name + Base64.lastIndexOf(44 - 16, "");
		}
	}
	/**
	 * Lets switchName hand a request to the playing thread without locks. play() takes it with
	 * getAndSet(null), so each request is consumed once and an unconsumed one is replaced by a
	 * newer call.
	 */
	private AtomicReference<PlaylistSwitch> pendingSwitch = new AtomicReference<PlaylistSwitch>(null);
	
	
	/**
	 * Decided once, on the first play() call that gets an open reader, and only if
	 * detectBurstCapability is set; burst markers are sent only when true.
	 */
	private boolean burstCapable = false;
	private boolean detectBurstCapability = true;
	private boolean burstCheckPending = true;
		
	/**
	 * Record of one play() call that wrote bytes: its byte count, first and last timecode, and
	 * send buffer time. Records made at a node start are countable, and pacing uses them to count
	 * restarts the client has not yet acknowledged.
	 */
	class PlaylistTracker
	{
		long packetCount = 0;
		long firstTC = -1;
		long lastTC = -1;
		long id = 0;
		boolean countable = false;
		int sendBufferTime = 0;
		PlaylistTracker previous = null;
		
		/**
		 * Pre-increment means the first tracker gets id 1, so the refId of -1 in
		 * countPendingTrackers is below every real id.
		 */
		public PlaylistTracker()
		{
			id = ++trackerCounter;
		}
	}
	
	/**
	 * Reads tuning values from the stream properties, falling back to the field defaults, and
	 * resets the index and first-stream state.
	 */
	public PlaylistPlayer(Playlist playlistIn, IMediaStream streamIn)
	{
		playlist = playlistIn;
		stream = streamIn;
		
		header = new int[5];		
		lock = new Object();
		
		synchronized (stream)
		{			
			currentIndex = 0;
			playlistEnded = false;
			cursor.setFirstStream(true);
		}
		
		// A logger is kept only when debug is on, so the debug lines below cost nothing otherwise.
		WMSLogger logger = null;
		if (WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled())
			logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);

		if (stream != null)
		{
			WMSProperties props = stream.getProperties();
			String seekModePropValue = props.getPropertyStr(JSON.endsWith("", -18 - -28), null);
			String videoSeekModePropValue = props.getPropertyStr(JSON.endsWith("", 110 - 77), null);
			keepFilterOn = props.getPropertyBoolean(Base64.lastIndexOf(-42 - 36, ""), keepFilterOn);
			videoFilterLevel3 = props.getPropertyInt(JSON.endsWith("", 867 / 225), videoFilterLevel3);
			videoFilterLevel1 = props.getPropertyInt(JSON.endsWith("", 52 - -31), videoFilterLevel1);
			videoFilterLevel0 = props.getPropertyInt(JSON.endsWith("", 25 * 15), videoFilterLevel0);
			// audioFilterLevel defaults to the video level 0 value just read, and its own property
			// can override it.
			audioFilterLevel = videoFilterLevel0; 
			audioFilterLevel = props.getPropertyInt(Base64.lastIndexOf(487 / 130, ""), audioFilterLevel);
			minSeqCountForFilter = props.getPropertyInt(Base64.lastIndexOf(37 * 17, ""), minSeqCountForFilter);
			maxPendingTrackers = props.getPropertyInt(JSON.endsWith("", 41 * 35), maxPendingTrackers);
			initialBufferTime = props.getPropertyInt(JSON.endsWith("", 65 + 57), initialBufferTime);
			initialMinBufferTime = props.getPropertyInt(JSON.endsWith("", 19 * 23), initialMinBufferTime);
			initialMaxBufferTime = props.getPropertyInt(Base64.lastIndexOf(63 - -40, ""), initialMaxBufferTime);
			maxTimecodeWindow = props.getPropertyInt(JSON.endsWith("", 43 * 27), maxTimecodeWindow);
			detectBurstCapability = props.getPropertyBoolean(Base64.lastIndexOf(30 - -57, ""), detectBurstCapability);
			// The current values start from the initial ones; play() copies them again at every
			// node start.
			currentBufferTime = initialBufferTime;
			currentMinBufferTime = initialMinBufferTime;
			currentMaxBufferTime = initialMaxBufferTime;
			
			if (logger != null)
			{
				logger.debug(Base64.lastIndexOf(19 * 47, "") + keepFilterOn);
				logger.debug(JSON.endsWith("", 932 / 157) + videoFilterLevel3);
				logger.debug(Base64.lastIndexOf(13 * 27, "") + videoFilterLevel1);
				logger.debug(Base64.lastIndexOf(79 + 103, "") + videoFilterLevel0);
				logger.debug(JSON.endsWith("", 292 / 93) + audioFilterLevel);
				logger.debug(JSON.endsWith("", 630 / 118) + minSeqCountForFilter);
				logger.debug(Base64.lastIndexOf(150 / 35, "") + maxPendingTrackers);
				logger.debug(JSON.endsWith("", 46 + 34) + initialBufferTime);
				logger.debug(JSON.endsWith("", 15 + 73) + initialMinBufferTime);
				logger.debug(JSON.endsWith("", 11 * 43) + initialMaxBufferTime);
				logger.debug(JSON.endsWith("", 55 * 47) + maxTimecodeWindow);
			}
			
			// Each recognised seek mode sets a pair of seek target and video seek target: (1,3),
			// (3,2) or (4,1). An unknown value is logged as an error and the defaults stay.
			if (seekModePropValue != null)
			{
				if (seekModePropValue.trim().equalsIgnoreCase(Base64.lastIndexOf(-39 - 60, "")))
				{
					cursor.setSeekTarget(1);
					cursor.setSeekVideoTarget(3);
				}
				else if (seekModePropValue.trim().equalsIgnoreCase(Base64.lastIndexOf(53 * 57, "")))
				{
					cursor.setSeekTarget(3);
					cursor.setSeekVideoTarget(2);
				}
				else if (seekModePropValue.trim().equalsIgnoreCase(JSON.endsWith("", -31 - 2)))
				{
					cursor.setSeekTarget(4);
					cursor.setSeekVideoTarget(1);
				}
				else
				{
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.lastIndexOf(108 - 78, "") + seekModePropValue);															
				}

				if (logger != null)
					logger.debug(JSON.endsWith("", 100 / 31) + seekModePropValue);
			}

			// Read after the seek mode, so a video seek mode property overrides the video target
			// chosen there.
			if (videoSeekModePropValue != null)
			{
				if (videoSeekModePropValue.equalsIgnoreCase(JSON.endsWith("", 23 * 21)))
				{
					cursor.setSeekVideoTarget(3);
				}
				else if (videoSeekModePropValue.equalsIgnoreCase(JSON.endsWith("", 9 * 23)))
				{
					cursor.setSeekVideoTarget(1);
				}
				else if (videoSeekModePropValue.equalsIgnoreCase(JSON.endsWith("", 127 / 39)))
				{
					cursor.setSeekVideoTarget(2);
				}				
				else
				{
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.lastIndexOf(47 * 49, "") + videoSeekModePropValue);															
				}

				if (logger != null)
					logger.debug(JSON.endsWith("", 1436 / 229) + videoSeekModePropValue);
			}
		}
		
	}
	
	/**
	 * Returns the client's Flash version test result as a boolean; a stream with no client is
	 * treated as not burst-capable.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		
		if (client != null)
		{
			int testVersion[] = new int[] {};
			return client.testFlashVersion(testVersion) >= 0;
		}
		
		return false;									
	}
	
	/**
	 * Writes the stream's burst-start marker bytes when burstCapable. Protocol 4 sends them
	 * through the session's wrapWrite and other protocols write them directly; a write failure
	 * does not stop playback.
	 */
	protected void sendBurstStart(OutputStream outStream, IMediaStream stream) {
		if (burstCapable) {
			byte[] startStopBuffer = stream.getBurstStartStop(true);

			try {
				if (IFasterByteArrayOutputStream.getProtocol(outStream) == 4) {
					IFasterByteArrayOutputStream.getWOWZSession(outStream).wrapWrite(outStream, startStopBuffer, 0, startStopBuffer.length);
				} else {
					outStream.write(startStopBuffer);
				}
			} catch (Exception e)
			{}
		}
	}
	
	/**
	 * Writes the burst-end marker in the same way as sendBurstStart; play() pairs it with that
	 * call around packet writes.
	 */
	protected void sendBurstEnd(OutputStream outStream, IMediaStream stream) {
		if (burstCapable) {
			byte[] startStopBuffer = stream.getBurstStartStop(false);
			
			try {
				if (IFasterByteArrayOutputStream.getProtocol(outStream) == 4) {
					IFasterByteArrayOutputStream.getWOWZSession(outStream).wrapWrite(outStream, startStopBuffer, 0, startStopBuffer.length);
				} else {
					outStream.write(startStopBuffer);
				}
			} catch (Exception e)
			{}
		}
	}
	
	/**
	 * Only queues the switch; it takes effect on the next play() call that has an open reader.
	 */
	public void switchName(String name, String path, String streamExt, String query, double playStart, double playLen, int playReset)
	{
		pendingSwitch.set(new PlaylistSwitch(name, path, streamExt, query, playStart, playLen, playReset));
	}
	
	/**
	 * Puts the node in the global log values so that the ModuleCore log calls between this and
	 * clearCurrentNode can read it.
	 */
	private final void putCurrentNode(PlaylistNode node)
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(-15 - 23, ""), node);
	}
	
	/**
	 * Prefers the node put by putCurrentNode and falls back to the node at currentIndex.
	 */
	private final PlaylistNode getCurrentNode()
	{
		PlaylistNode node = (PlaylistNode) WMSLoggerFactory.getGlobalLogValue(JSON.endsWith("", -37 - -27));
		if (node == null)
			node = playlist.get(currentIndex);

		return node;
	}
	
	private final void clearCurrentNode()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(300 / 46, ""));		
	}
	
	/**
	 * Reallocates only when the buffer is missing or too small; for example an existing 4096-byte
	 * buffer is kept when chunkSize is 128.
	 */
	private final void ensureChunkBuffer(int chunkSize)
	{
		boolean recreate = false;
		if (chunkBuffer == null)
			recreate = true;
		else if (chunkBuffer.length < chunkSize)
			recreate = true;

		if (recreate)
			chunkBuffer = new byte[chunkSize];
	}
	
	/**
	 * Runs under the stream's monitor, so play()'s checks of isBreakLoop and running see the
	 * change on their next pass.
	 */
	public void shutdown()
	{
		synchronized(stream)
		{
			cursor.setInterruptPlay();			
			running = false;
			if (reader != null)
				reader.close();

			reader = null;
		}
	}
	
	/**
	 * With removeFirstStream the player goes back to node 0 and drops its reader, trackers and
	 * filter state, and the next start sends a playlist reset. Both cases clear playlistEnded.
	 */
	public void reset(boolean removeFirstStream)
	{
		synchronized (stream)
		{					
			if (removeFirstStream)
			{
				currentIndex = 0;
				if (reader != null)
					reader.close();
				reader = null;				
				cursor.setFirstStream(true);
				cursor.setPlaylistReset(true);
				cursor.setLastTC(0);
				lastTrackerTC = -1;
				trackerHead = null;
				lastVideoFilter = 7;				
			}
			
			playlistEnded = false;
		}
	}
	
	/**
	 * Marks the cursor so that the next play() runs the start setup and fills the buffer.
	 */
	public void playStart()
	{
		synchronized (stream)
		{
			cursor.setStartPlaying(true);
			cursor.setFillBuffer(true);
		}
	}
	
	/**
	 * Sends the reader's metadata at the given timecode: first a type 18 response message holding
	 * one AMF object, then each metadata buffer as a type 18 packet. Returns the bytes written, or
	 * 0 without a reader.
	 */
	public int sendMetadata(OutputStream outstr, long[] mbandwidth, AMFObj amfTypePacketOut, long timecode)
	{
		int result = 0;
				
		if (reader == null)
			return 0;
		
		List<ByteBuffer> metdataList = reader.getMetadata();
		if (metdataList != null)
		{
	        int chunkSize = cursor.getWriteControl().getChunkSize();
	        
	        ensureChunkBuffer(chunkSize);
	        
			// Create a response function
			ResponseFunction response = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
	        response.createSeekMessage(JSON.endsWith("", 102 - 48));
			response.setSrc(stream.getSrc());
			response.setType(18);
			response.setTimecode(timecode);
			
	        AMFDataObj amfInfo = new AMFDataObj();
	        amfInfo.put(Base64.lastIndexOf(28 + 99, ""), new AMFDataItem(Base64.lastIndexOf(475 / 105, "")));
			response.addBody(amfInfo);
			result += response.write(outstr, true, chunkSize);

			for(ByteBuffer buffer: metdataList)
			{
				byte[] data = buffer.array();
				header[0] = 18;
				header[1] = data.length;
				// The timecode keeps its low 32 bits before the int cast; for example 0x100000005
				// becomes 5.
				header[2] = (int)(timecode & 0xffffffffL);
		        // header[1] is the length of each buffer's whole backing array.
		        int written = StreamUtils.directOutput(
		        			data, 
		        			header,
	        				true,
		        			stream.getSrc(),  
		        			outstr, 
		        			amfTypePacketOut,
		        			chunkBuffer, 
		        			chunkSize);
		        result += written;
		        
		        // mbandwidth slot 4 collects metadata bytes and slot 5 the metadata packet count.
		        mbandwidth[4] += written;
		        mbandwidth[5]++;
			}			
		}
		
		return result;
	}
	
	/**
	 * Moves to the next node; the overload below also handles the stop-only case.
	 */
	private final int advanceNode(OutputStream outstr, PlaylistNode node)
	{
		return advanceNode(outstr, node, true);
	}
	
	/**
	 * Ends the current node and returns the bytes written. When advance is set it moves to the
	 * next node or, after the last node, sends a final stop and marks the playlist ended;
	 * otherwise it only sends a pending stop and resets the cursor.
	 */
	private final int advanceNode(OutputStream outstr, PlaylistNode node, boolean advance)
	{		
		String name = node.getName();
		int result = 0;
		
		// After the end of the playlist, further calls write nothing.
		if (playlistEnded)
			return 0;
		
		WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		if (!logger.isDebugEnabled())
			logger = null;
		
		if (advance)
		{
			// if we have a pending stop flag up, push the stop
			if (stream.isSendPlayStopLogEvent())
			{ 		
				// The node is put around the log call so the stop log line is tied to the node
				// that just ended.
				putCurrentNode(node);				
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.lastIndexOf(35 * 43, ""), "", 200, name);
				clearCurrentNode();
				stream.notifyActionStop();
				stream.setSendPlayStopLogEvent(false);
			}
			
	        int chunkSize = cursor.getWriteControl().getChunkSize();
	        ensureChunkBuffer(chunkSize);
			// Increments first, so the bound check below tests the index of the next node.
			currentIndex++;			
							
			if (currentIndex >= playlist.size())
			{				
				// Absolute end timecode across the playlist; for example lastTC 4000 with a start
				// offset of 10000 gives 14000.
				long audioTC = cursor.getLastTC() + cursor.getStartTCOffset();
				// The flag is copied and cleared first, so the stop is sent once even if this path
				// runs again.
				boolean tmpPendingPlayStop = pendingPlayStop;
				pendingPlayStop = false;
				
				// playback ended					
				if (logger != null)
					logger.debug(Base64.lastIndexOf(35 * 43, "") + cursor.getLastTC() + Base64.lastIndexOf(63 * 43, "") + audioTC);
				
		        // send a zero length audio packet to carry the final audio timecode.
				header[0] = 8;
				header[1] = 0;
				header[2] = (int)(audioTC & 0xffffffffL);
				result += StreamUtils.directOutput(
	        			(byte[])null, 
	        			header,
						true,
	        			stream.getSrc(),  
	        			outstr, 
	        			stream.getRespAMFAudioObj(), 
	        			chunkBuffer, 
	        			chunkSize);
				
				// Status 2 and the stop are sent only if a start, seek or unpause was announced
				// for this node.
				if (tmpPendingPlayStop)
				{					
			        result += stream.sendPlayStatus(outstr, audioTC, 2, 0, 0);			           
	        		if (logger != null)
    		        	logger.debug(Base64.lastIndexOf(-63 - 2, "") + cursor.getLastTC() + JSON.endsWith("", 53 - 9) + audioTC);
			        result += stream.sendPlayStop(outstr, audioTC, name);
				}

				// Clamped back to the last node so length(), size() and logging still find a node
				// after the end.
				currentIndex = playlist.size() - 1;
				playlistEnded = true;
			}
			else
			{
				// There is a next node: the reader is closed, and the cursor is reset and marked
				// to start, so the next play() opens the new node and announces it. Status 1 is
				// sent in place of status 2.
				long audioTC = cursor.getLastTC() + cursor.getStartTCOffset();
				pendingPlayStop = false;
				
		        // send a zero length audio packet to carry the final audio timecode.
				if (logger != null)
					logger.debug(Base64.lastIndexOf(45 - -58, "") + cursor.getLastTC() + JSON.endsWith("", -51 - 56) + audioTC);
				
				header[0] = 8;
				header[1] = 0;
				header[2] = (int)(audioTC & 0xffffffffL);
				result += StreamUtils.directOutput(
	        			(byte[])null, 
	        			header,
						true,
	        			stream.getSrc(),  
	        			outstr, 
	        			stream.getRespAMFAudioObj(), 
	        			chunkBuffer, 
	        			chunkSize);

	        	result += stream.sendPlayStatus(outstr, audioTC, 1, 0, 0);
	        	
				if (reader != null)
					reader.close();
				reader = null;
				cursor.reset();
				cursor.setStartPlaying(true);
				
				// Absolute timecodes are sent again because the next node begins at a new start
				// offset.
				cursor.setSendAbsAudioTC(true);
				cursor.setSendAbsVideoTC(true);
				cursor.setSendAbsBroadcastTC(true);
			}
		}
		else
		{		
			// Stop-only path: the index and reader stay, and only a pending stop is sent.
			long audioTC = cursor.getLastTC() + cursor.getStartTCOffset();
			boolean tmpPendingPlayStop = pendingPlayStop;
			pendingPlayStop = false;
			
        	if (tmpPendingPlayStop)
        	{
        		if (logger != null)
    	        	logger.debug(Base64.lastIndexOf(-16 - 62, "") + cursor.getLastTC() + JSON.endsWith("", 80 + 121) + audioTC);
        		result += stream.sendPlayStop(outstr, audioTC, name);
        	}
        	cursor.reset();
		}	
		
		return result;
	}

	/**
	 * Creates a reader without opening it; play() and seekInternal open it themselves.
	 */
	private final IMediaReader createReader(PlaylistNode playlistNode)
	{
		return createReader(playlistNode, false);
	}
	
	/**
	 * Picks a reader from the factory by lower-cased extension and initialises it with the storage
	 * path and node name; the result is null when no reader matches, and callers check for that.
	 */
	private final IMediaReader createReader(PlaylistNode playlistNode, boolean doOpen)
	{
		String streamExt = playlistNode.getStreamExt().toLowerCase();
				
		IMediaReader tmpReader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), streamExt);
		if (tmpReader != null)
		{			
			IApplicationInstance appinstance = stream.getStreams().getAppInstance();
			String storagePath = appinstance.getStreamStoragePath();
			
			tmpReader.init(appinstance, stream, playlistNode.getStreamExt(), storagePath, playlistNode.getName());
			if (doOpen)
				tmpReader.open(storagePath, playlistNode.getName());
		}
		
		return tmpReader;
	}
	
	/**
	 * Returns the node's playable length in ms and caches its start and stop timecodes on the
	 * node. Start is playStart resolved by a seek with target 1. Stop is playStart+playLen
	 * resolved with target 4, or the reader's full duration when playLen is 0 or less. A separate
	 * reader is opened and closed for each seek.
	 */
	private final long computeNodeDuration(PlaylistNode node)
	{	
		long duration = 0;
		IMediaReader tempReader = null;
		if (!node.isStartTCValid())
		{
			// determine the start timecode
			long startTC = 0;
			if (node.getPlayStart() > 0.0)
			{
				// playStart is a double in ms; for example 5000.4 rounds to 5000.
				startTC = Math.round(node.getPlayStart());
				
				if (tempReader == null)
					tempReader = createReader(node, true);
				
				PlaylistSeekResult seekResult = tempReader.seek(startTC, 1);
				if (seekResult != null)
					startTC = seekResult.getResultTimecode();

				if (tempReader != null)
					tempReader.close();
				
				tempReader = null;
			}
			
			node.setStartTC(startTC);
		}
		
		if (!node.isStopTCValid())
		{
			long stopTC = 0;
			// determine the stop timecode
			if (node.getPlayLen() > 0.0)
			{
				// determine stop timecode value.
				long startTC = 0;
				if (node.getPlayStart() > 0.0)
					startTC = Math.round(node.getPlayStart());
				
				// For example playStart 5000 and playLen 10000 request a stop at 15000, then the
				// seek moves it to the timecode the reader resolves.
				stopTC = startTC + Math.round(node.getPlayLen());
				
				if (tempReader == null)
					tempReader = createReader(node, true);

				PlaylistSeekResult seekResult = tempReader.seek(stopTC, 4);
				if (seekResult != null)
					stopTC = seekResult.getResultTimecode();

				if (tempReader != null)
					tempReader.close();
				
				tempReader = null;

			}
			else
			{							
				IApplicationInstance appinstance = stream.getStreams().getAppInstance();				
				String filePath = appinstance.getStreamStoragePath();

				if (tempReader == null)					
					tempReader = createReader(node, true);
				
				stopTC = tempReader.getDuration();

				if (tempReader != null)
					tempReader.close();
				
				tempReader = null;
			}
			node.setStopTC(stopTC);			
		}
		
		// Clamped so a stop resolved before the start counts as zero length and does not lower
		// later offsets.
		duration = node.getStopTC() - node.getStartTC();
		if (duration < 0)
			duration = 0;
						
		return duration;
	}

	/**
	 * Offset added to node timecodes to get playlist-wide ones: the summed durations of the
	 * earlier nodes minus this node's start timecode. For example, earlier nodes of 10000 and 5000
	 * ms and a start of 3000 give 12000, so the node's first packet at 3000 goes out at 15000.
	 */
	public long getNodeOffset(Playlist playlistIn, int nodeIndex)
	{
		long duration = 0;
		for(int i = 0; i < nodeIndex; i++)
		{
			duration += computeNodeDuration(playlist.get(i));
		}
	
		return duration - playlist.get(nodeIndex).getStartTC();
	}

	/**
	 * Reuses the tracker already made in this play() call, so a call that starts a node and then
	 * writes keeps a single countable record.
	 */
	private final PlaylistTracker getOrCreateTracker(PlaylistTracker tracker, boolean countable)
	{
		if (tracker == null)
		{
			tracker = new PlaylistTracker();
			tracker.countable = countable; 
		}
		return tracker;
	}
	
	/**
	 * Counts countable trackers newer than, or equal to, the one the client's last write response
	 * carried. The walk starts at trackerHead.previous, so the newest tracker is not counted. When
	 * no tracker can be found the reference id stays -1 and every countable tracker in the chain
	 * is counted.
	 */
	private final int countPendingTrackers(IMediaStream stream)
	{
		int result = 0;
		
		try
		{
			long refId = -1;			
						
			if (stream != null)
			{
				String key = Base64.lastIndexOf(47 * 45, "") + stream.getSrc();
				Client client = (Client)stream.getClient();
				if (client != null)
				{
					ClientWriteListener writeListener = client.getWriteListener();
					if (writeListener != null)
					{
						ClientResponseTracker sentClientResponseTracker = writeListener.getLastTracker();
						if (sentClientResponseTracker != null)
						{
							// The key must match the one play() uses with putInfo, or no
							// acknowledged tracker is found.
							PlaylistTracker tracker = (PlaylistTracker)sentClientResponseTracker.getInfo(key);
							if (tracker != null)
								refId = tracker.id;						
						}
					}
				}
			}
									
			if (trackerHead != null)
			{
				PlaylistTracker tracker = trackerHead.previous;
				while (tracker != null)
				{
					if (tracker.id >= refId)
					{
						if (tracker.countable)
							result++;
						tracker = tracker.previous;
					}
					else
						break;
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(JSON.endsWith("", 15 * 49) + ex.toString());
		}
				
		return result;
	}
	
	/**
	 * Does one step of playback and returns the bytes written, or 0 when there is nothing to do.
	 * It opens the current node if needed, applies a queued switch, and runs the start, seek or
	 * unpause setup and buffer fill when the cursor asks. Otherwise it paces output by comparing
	 * elapsed time with the timecode sent. It ends by pushing a PlaylistTracker for the bytes
	 * written.
	 */
	public int play(IMediaStream stream, OutputStream outstr, AMFObj amfPacket, AMFObj amfTypePacketIn, AMFObj amfTypePacketOut, long mbandwidth[])
	{
		int result = 0;
		
		if (playlist == null)
			return 0;
		
		if (playlist.size() <= 0)
			return 0;
		
		WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		
		if (!logger.isDebugEnabled())
			logger = null;
		
		// The break and running checks and enterReader happen together under the monitor;
		// leaveReader at the end is their pair.
		synchronized (this.stream)
		{
			if (cursor.isBreakLoop() || !running)
				return 0;
			
			cursor.enterReader();
		}
										
		Client client = (Client)stream.getClient();
		
		// The chunk size is refreshed on every call, because the client can change it between
		// calls.
		cursor.getWriteControl().setChunkSize(client.getSendChunkSize());
		
		// These values feed only the debug line at the end of the call.
		int filterVal = -1;
		long lateVal = -1;
		long lateLimit = -1;
		long lateCount = -1;
		PlaylistTracker tracker = null;
		PlaylistReaderWriteResults results = null;
		ClientWriteListener writeListener = client.getWriteListener();
		// Per-source key linking this player's trackers to the client's response trackers;
		// countPendingTrackers builds its key the same way.
		String key = JSON.endsWith("", 120 - 71) + stream.getSrc();
		
		PlaylistNode node = playlist.get(currentIndex);
		
		// leaving this block always releases the reader below
		doPlay:
		{
			if (node != null)
			{			
				if (reader == null)
					reader = createReader(node);
				
				if (reader != null)
				{
					// Opening happens under the monitor, so a concurrent seek or shutdown cannot
					// act on a half-opened reader. Stream-not-found is sent once per node, and a
					// node that cannot be opened is skipped with advanceNode.
					if (!reader.isOpen())
					{
						synchronized (this.stream)
						{
							if (cursor.isBreakLoop() || !running)						
								break doPlay;
							
							cursor.reset();
		
							String filePath = this.stream.getStreams().getAppInstance().getStreamStoragePath();
							
							try
							{
								reader.open(filePath, node.getName());
								cursor.setStartPlaying(true);
								
								if (!reader.isOpen() && !node.isSentStreamNotFound())
								{
									result += this.stream.sendStreamNotFound(node.getName());
									node.setSentStreamNotFound(true);
								}
							}
							catch(Exception ex)
							{
								WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(JSON.endsWith("", 110 - 44) + filePath + "" + node.getName() + JSON.endsWith("", 679 / 159) + ex.toString());
								ex.printStackTrace();
							}
							
							if (!reader.isOpen())
							{
								result += advanceNode(outstr, node);
								break doPlay;
							}
						}				
					}				
					
					PlaylistWriteControl writeControl = cursor.getWriteControl();
					// Write limits are reset each call; the code below sets maxTC and the filters
					// again before writing.
					writeControl.reset();
					
					results = cursor.getWriteResults();
					
					FastPlaySettings fastPlaySettings = this.stream.getFastPlaySettings();
					boolean wowzaClientStream = false;
					// With fast-play settings the initial audio packet and the metadata are not
					// sent.
					boolean directOutput = fastPlaySettings != null;
					boolean clientHandlesEncryption = node.getPlayReset() > 1;
					
					if (this.stream.getClient().getProtocol() == 1 || this.stream.getClient().getProtocol() == 4)
					{
						wowzaClientStream = true;					
					}
					
					// Burst capability is tested once, because burstCheckPending is cleared
					// whether or not detection is enabled.
					if (burstCheckPending)
					{
						if (detectBurstCapability)
							burstCapable = isBurstCapable(this.stream);
						burstCheckPending = false;
					}								
					
					// perform pending switch if set
					PlaylistSwitch tmpSwitch = pendingSwitch.getAndSet(null);
					if (tmpSwitch != null)
					{
						IMediaReader tmpReader = null;
						PlaylistNode tmpNode = new PlaylistNode();
						tmpNode.setName(tmpSwitch.name);
						tmpNode.setStreamExt(tmpSwitch.streamExt);
						
						// The switch target is opened at once so its keyframes can be searched
						// before the current reader is let go.
						tmpReader = createReader(tmpNode, true);										
						if (tmpReader != null)
						{
							long inputVideoTC = cursor.getLastTC();
							long seekVideoSrcTC = cursor.getLastVideoTC();
							
							// if current play hasn't started, just replace the reader
							if (inputVideoTC <= 0)
							{
								// The node itself is renamed, so later restarts, logs and stops
								// use the new stream.
								node.setName(tmpSwitch.name);
								node.setStreamExt(tmpSwitch.streamExt);
								if (reader != null)
									reader.close();
								
								reader = tmpReader;
								tmpReader = null;
							}
							else
							{
								boolean isFirstVideo = false;
		
								// Audio has advanced but no video was sent yet. In that case, or
								// when the seek finds no video position, no switch happens, and
								// because pendingSwitch was already cleared the request is not
								// tried again.
								if (inputVideoTC > 0 && seekVideoSrcTC <= 0)
									isFirstVideo = true;
		
								// if we're already playing, then find a new keyframe.
								if (!isFirstVideo)
								{
									if (logger != null)
										logger.debug(JSON.endsWith("", 564 / 153) + seekVideoSrcTC);
									
									// Searches the new stream with video target 2 for a keyframe
									// near the last video timecode sent.
									PlaylistSeekResult seekResult = tmpReader.seek(seekVideoSrcTC, 2);
									if (seekResult != null)
									{
										IMediaReaderStreamPosition seekVideoStreamPos = seekResult.getVideoStreamPos();
										if (seekVideoStreamPos != null)
										{
											long seekResultTC = seekResult.getResultVideoTimecode();
											if (logger != null)
												logger.debug(Base64.lastIndexOf(60 - -43, "") + seekVideoSrcTC + "" + seekResultTC);
											
											// write the current stream up to the found keyframe
											writeControl.setMaxTC(seekResultTC);									
											// Writes the old stream up to the keyframe timecode so
											// the new reader can go on from the same timecode
											// without a gap.
											result += reader.writePackets(stream, outstr, amfPacket, amfTypePacketIn, amfTypePacketOut, cursor, writeControl, results, mbandwidth, fastPlaySettings, clientHandlesEncryption);
											cursor.incSendSeqCount();
											
											if (writeControl.getVideoFilter() != 7)
												cursor.setWaitForKeyFrame(true);
																		
											if (cursor.isDelayedFillBuffer())
												cursor.setDelayedFillBuffer(false);	
											
											if (logger != null)
												logger.debug(JSON.endsWith("", 22 + 17));			
										
											node.setName(tmpSwitch.name);
											node.setStreamExt(tmpSwitch.streamExt);
											if (reader != null)
												reader.close();
											reader = tmpReader;
											tmpReader = null;
											// Positions the new reader at the keyframe found, then
											// tells the client about the switch at that timecode.
											reader.setStreamPosition(seekVideoStreamPos);
											this.stream.sendVODPlaySwitch(outstr, tmpSwitch.name, seekResultTC);
											
											// make sure the sample descriptions get sent again.
											cursor.resetSampleDesc();
										}
									}
								}							
							}
							
							// Closes the new reader when it was not taken over.
							if (tmpReader != null)
								tmpReader.close();
						}
					}
					
					boolean didFillBuffer = false;
					boolean doFillBuffer = false;
					boolean endOfSegment = false;
					IMediaReaderStreamPosition skipToPosition = null;
					
					// (re)start playback of the current node
					if (cursor.isStartPlaying())
					{
						synchronized (this.stream)
						{
							if (cursor.isBreakLoop() || !running)
								break doPlay;
							
							cursor.setFastPlaySettings(fastPlaySettings);
							
							// The playlist reset notice is sent once, after reset(true) set the
							// flag.
							if (cursor.isPlaylistReset())
							{
								result += this.stream.sendPlayReset(outstr, node.getName());
								cursor.setPlaylistReset(false);
							}
							
							long seekResTC = 0;
							long seekReqTC = -1;
							// A seek or unpause reuses the position seekInternal already resolved;
							// SEEKTYPE_NONE is a fresh start of the node.
							int seekType = cursor.getSeekType();
							switch(seekType)
							{
								case SEEKTYPE_SEEK:
									seekResTC = cursor.getSeekResLocation();
									skipToPosition = cursor.getSeekVideoStreamPos();
									// Clamps the request to the node, then makes the absolute
									// timecode non-negative. For example, seekResTC 0 with a start
									// offset of -2000 becomes 2000, so the absolute timecode is 0.
									if (seekResTC < 0)
										seekResTC = 0;
									
									// make sure we seek to a resolved location if we have a negative TC
									if (seekResTC + cursor.getStartTCOffset() < 0)
										seekResTC = -cursor.getStartTCOffset();
									
									long seekTimecode = seekResTC + cursor.getStartTCOffset(); 
									
									if (fastPlaySettings != null)
									{
										fastPlaySettings.setStartTC(seekResTC);
										fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
									}
										
									// Reports the requested location and the resolved absolute
									// timecode, and arms a stop for when the node ends.
									result += this.stream.sendPlaySeek(outstr, cursor.getSeekReqLocation(), seekTimecode, node.getName(), cursor.getSeekTypes());
									pendingPlayStop = true;
									
									break;
								case SEEKTYPE_UNPAUSE:
									seekResTC = cursor.getSeekResLocation();
									skipToPosition = cursor.getSeekVideoStreamPos();
									if (seekResTC < 0)
										seekResTC = 0;
									
									// make sure we seek to a resolved location if we have a negative TC
									if (seekResTC + cursor.getStartTCOffset() < 0)
										seekResTC = -cursor.getStartTCOffset();
									
									long tc = seekResTC + cursor.getStartTCOffset(); 
									
									if (fastPlaySettings != null)
									{
										fastPlaySettings.setStartTC(seekResTC);
										fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
									}
									
									result += this.stream.sendUnpauseNotify(outstr, tc, node.getName(), cursor.getSeekTypes());
									pendingPlayStop = true;
									
									break;
								case SEEKTYPE_NONE:
									// A fresh start seeks to playStart when it is set or when the
									// node's duration is zero; otherwise playback begins from the
									// reader's current position at timecode 0.
									if (node.getPlayStart() > 0.0 || node.getDuration() == 0)
									{
										seekResTC = Math.round(node.getPlayStart());									
										
										long startST = System.currentTimeMillis();
										// The timing is used only in the debug line below.
										PlaylistSeekResult seekResult = reader.seek(seekResTC, 1);
										long endST = System.currentTimeMillis();
		
										// A failed seek rewinds the reader and starts at 0.
										if (seekResult == null)
										{
											seekResTC = 0;
											reader.rewind();
										}
										else
										{										
											// Target 1 prefers the video keyframe position when
											// valid, and skips to it on fill only for nodes with
											// playLen 0. Targets 3 and 4 place the reader at the
											// general position and keep the video position for the
											// generated keyframe.
											switch(cursor.getSeekTarget())
											{
												case 1:
													IMediaReaderStreamPosition seekStreamPos = seekResult.getVideoStreamPos();
													if (seekStreamPos == null || !seekStreamPos.isValid())
													{
														seekResTC = seekResult.getResultTimecode();
														reader.setStreamPosition(seekResult.getStreamPos());
													}
													else
													{
														seekResTC = seekResult.getResultVideoTimecode();
														reader.setStreamPosition(seekResult.getVideoStreamPos());
													}
													skipToPosition = null;
													if (node.getPlayLen() == 0.0)
														skipToPosition = seekStreamPos;
													break;
												case 3:
												case 4:
													seekResTC = seekResult.getResultTimecode();
													skipToPosition = seekResult.getVideoStreamPos();
													reader.setStreamPosition(seekResult.getStreamPos());
													break;
												default:
													break;
											}
										}
										if (logger != null)
											logger.debug(Base64.lastIndexOf(83 + 104, "") + (endST - startST) + JSON.endsWith("", 15 * 45) + seekResTC);
										
										cursor.setSeekReqLocation(seekResTC);
										cursor.setSeekResLocation(seekResTC);
									}
				
									if (seekResTC + cursor.getStartTCOffset() < 0)
										seekResTC = -cursor.getStartTCOffset();
					
									// A fresh start always fills the buffer before pacing begins.
									cursor.setFillBuffer(true);
									
									node.setStartTC(seekResTC);
									
									// -1 means no end limit; it is replaced below when playLen is
									// positive.
									cursor.setEndTC(-1);
									
									// For example playStart 2000 and playLen 5000 give a requested
									// end of 7000, which a seek with target 4 moves to the
									// reader's resolved timecode.
									if (node.getPlayLen() > 0.0)
									{
										// determine stop timecode value.
										long stopTC = 0;
										if (node.getPlayStart() > 0.0)
											stopTC = Math.round(node.getPlayStart());
					
										stopTC = stopTC + Math.round(node.getPlayLen());
					
										PlaylistSeekResult seekResult = reader.seek(stopTC, 4);
										if (seekResult != null)									
											stopTC = seekResult.getResultTimecode();
										
										cursor.setEndTC(stopTC);
										node.setStopTC(stopTC);
									}
									else if (node.getPlayLen() == 0.0)
										endOfSegment = true;									
					
									cursor.setSendAbsVideoTC(true);
									cursor.setSendAbsBroadcastTC(true);
									cursor.setSendAbsAudioTC(true);
									
									// Computed after node.setStartTC above, because getNodeOffset
									// subtracts this node's start timecode.
									cursor.setStartTCOffset(getNodeOffset(playlist, currentIndex));
								
									if (fastPlaySettings != null)
									{
										fastPlaySettings.setStartTC(seekResTC);
										fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
									}
										
									// A start that is still pending from the previous node gets
									// its stop and stop log before the new start is announced.
									if (pendingPlayStop)
									{
										PlaylistNode tmpNode = cursor.getNode();
										if (tmpNode != null)
										{
											result += this.stream.sendPlayStop(outstr, -1, tmpNode.getName());
											
											putCurrentNode(tmpNode);
											WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.endsWith("", 46 + 74), "", 200, tmpNode.getName());
											clearCurrentNode();
											stream.notifyActionStop();
										}
										pendingPlayStop = false;
									}
									
									long startTimecode = seekResTC + cursor.getStartTCOffset(); 
									// The reset flag is set for every node except the first stream
									// after a reset.
									result += this.stream.sendPlayStart(outstr, node.getName(), !cursor.isFirstStream(), startTimecode, cursor.getSeekTypes());								
									pendingPlayStop = true;
									
									break;
								default:
									break;
							}
							
							// Play notification and play logging happen only for a plain start, or
							// when no seek types were recorded; a seek or unpause alone does not
							// log a new play.
							List<Integer> seekTypes = cursor.getSeekTypes();
							if (seekTypes.size() == 0 || seekTypes.contains(new Integer(SEEKTYPE_NONE)))
							{						
								stream.notifyActionPlay(node.getName(), node.getPlayStart(), node.getPlayLen(), node.getPlayReset());
								stream.setSendPlayStopLogEvent(true);									
								
								WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 34 - 31), new Long(seekResTC));
								putCurrentNode(node);
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.endsWith("", 102 - 51), "", 200, node.getName());
								clearCurrentNode();
							}					
									
							// A disconnected client stops the call before any media is written.
							if (!client.isConnected())
								break doPlay;
							
							currentBufferTime = initialBufferTime;
							currentMinBufferTime = initialMinBufferTime;
							currentMaxBufferTime = initialMaxBufferTime;
							
							// When the client has set no buffer time, fixed values of 1000, 1000
							// and 500 ms replace the initial ones.
							if (getBufferTime() <= 0)
							{
								currentBufferTime = 1000;
								currentMinBufferTime = 1000;
								currentMaxBufferTime = 500;
								WMSLoggerFactory.getLogger(ModuleCore.class).debug(Base64.lastIndexOf(59 - 22, ""));
							}				
							cursor.setLastAudioWasZero(false);
							// Restarts the cursor's counters and timecodes at the resolved start,
							// so pacing and key frame handling start again for this node.
							cursor.resetPacketCounts();
						
							// initialize start conditions.
							cursor.setNode(node);
							cursor.setLastAudioTC(seekResTC);
							cursor.setLastVideoTC(seekResTC);
							cursor.setLastBroadcastTC(seekResTC);		
							cursor.setLastVideoFastTC(seekResTC);
							cursor.setLastTC(seekResTC);
							cursor.setStartTC(seekResTC);
							cursor.setFirstStream(false);
							cursor.setSeekType(SEEKTYPE_NONE);
							cursor.clearSeekTypes();
							cursor.setDelayedFillBuffer(false);
							cursor.setWaitForKeyFrame(false);
							cursor.setForceVideoTC(-1);
							cursor.setLastSendBufferTime(0);
							cursor.setSendSeqCount(0);
							cursor.setAudioSampleDesc(-1);
							cursor.setVideoSampleDesc(-1);
							cursor.setLastAudioCodecConfig(null);
							cursor.setLastVideoCodecConfig(null);
							
							playlistEnded = false;
							
							// Each start creates a countable tracker and records its id, so pacing
							// ignores acknowledgments for data sent before this start.
							tracker = getOrCreateTracker(tracker, true);
							lastTrackerTC = tracker.id; 
							reader.startPlayback();
							
							// An empty audio packet carries the absolute start timecode; for
							// example seekResTC 3000 with an offset of 12000 gives 15000, and a
							// negative sum is sent as 0.
							if (cursor.isSendAbsAudioTC())
							{
								if (!directOutput && this.stream.isReceiveAudio())
								{
				        			int chunkSize = cursor.getWriteControl().getChunkSize();
			        				ensureChunkBuffer(chunkSize);
			        				
					                header[0] = 8;
					                header[1] = 0;
									header[2] = (int)(seekResTC & 0xffffffffL);
									header[2] = (int)(header[2] + cursor.getStartTCOffset());
									if (header[2] < 0)
										header[2] = 0;
									
									// write audio stream
							        result += StreamUtils.directOutput(
						        			(byte[])null, 
						        			header, 
						        			true, 
						        			stream.getSrc(),  
						        			outstr, 
						        			amfPacket, 
						        			chunkBuffer, 
						        			chunkSize);
			
							        results.incAudioPackets();
								}
								cursor.setLastAudioTC(seekResTC);							
								cursor.setSendAbsAudioTC(false);
							}
													
							// send any available metadata packet
							if (!directOutput)
							{
								long metadataTC = seekResTC + cursor.getStartTCOffset();
								if (metadataTC < 0)
									metadataTC = 0;
								result += sendMetadata(outstr, mbandwidth, amfTypePacketOut, metadataTC);
							}
							
							int lastBufferTime = 0;
							// Reads the client buffer time under lock and clamps it to the
							// client's maximum; for example 10000 with a maximum of 5000 becomes
							// 5000.
							synchronized(lock)
							{					
								lastBufferTime = getBufferTime();
								
								// Clamp the send buffer time to the client's maximum.
								int maximumSetBufferTime = client.getMaximumSetBufferTime();
								if (maximumSetBufferTime > 0 && lastBufferTime > maximumSetBufferTime)
									lastBufferTime = maximumSetBufferTime; 
								
								cursor.setLastSendBufferTime(lastBufferTime);
							}
							
							// While playing, the fill writes up to seekResTC plus the larger of
							// the client and current buffer times. For example, start 0 with
							// buffer times 3000 and 2000 gives 3000, and with an end timecode of
							// 2500 it becomes 2499. The result is capped at maxTimecodeWindow.
							if (cursor.isFillBuffer())
							{
								writeControl.setVideoFilter(7);
								writeControl.setAudioFilter(false);
								// if the playlist is playing, just fill up to the end of sendBufferTime
								if (this.stream.isPlaying() && !endOfSegment)
								{
									long seekResTC_2xBufferTime = seekResTC + Math.max(lastBufferTime, currentBufferTime);
									if (cursor.getEndTC() >= 0 && seekResTC_2xBufferTime > cursor.getEndTC())
									{
										seekResTC_2xBufferTime = cursor.getEndTC();
										if (seekResTC_2xBufferTime > 0)
											seekResTC_2xBufferTime--;							
									}
									
									if (seekResTC_2xBufferTime > maxTimecodeWindow)
										seekResTC_2xBufferTime = maxTimecodeWindow;								
									writeControl.setMaxTC(seekResTC_2xBufferTime);
								}
								else
								{
									// When paused, or for a zero-length node, the fill writes no
									// media past timecode 0 and skips audio.
									writeControl.setMaxTC(0);
									writeControl.setSkipAudio(true);
								}
			
								// A seek while playing defers the fill to the first paced pass,
								// and sets the client to immediate idle.
								if (seekType == SEEKTYPE_SEEK && this.stream.isPlaying())
								{
									writeControl.setMaxTC(0);
									writeControl.setSkipAudio(true);
									
									cursor.setDelayedFillBuffer(true);
									((Client)this.stream.getClient()).setImmediateIdle(true);
								}					
								
								// A seek while paused asks the writer to send a seek frame with
								// the generated key frame.
								if (seekType == SEEKTYPE_SEEK && !this.stream.isPlaying())
									writeControl.setWriteGeneratedKeyFrameSendSeekFrame(true);					
							}
				
							// Read inside the monitor so that the fill decision matches the setup
							// just done.
							doFillBuffer = cursor.isFillBuffer();						
						}
					}
					
					boolean burstStarted = false;
					if (doFillBuffer)
					{				
						// initialise the timebase
						cursor.setRealStartTC(cursor.getStartTC());
						cursor.setRealStartTime(System.currentTimeMillis());									
						
						filterVal = writeControl.getVideoFilter();
						lateVal = 0;
						lateCount = cursor.getSendSeqCount(); 
						
						// The limit and position are saved so normal writing can go on from the
						// seek point after the generated key frame.
						long saveMaxTC = writeControl.getMaxTC();
						IMediaReaderStreamPosition positionSave = reader.getStreamPosition();
						boolean sentFakeKeyFrame = false;
						
						// skip up to a seek location if we've seeked
						if (skipToPosition != null && skipToPosition.isValid())
						{
							if (!burstStarted)
							{
								sendBurstStart(outstr, stream);
								burstStarted = true;
							}
							
							// Moves to the keyframe position, writes a generated key frame stamped
							// with the start timecode, then puts back the saved position and
							// limit.
							reader.setStreamPosition(skipToPosition);
							writeControl.setMaxTC(0);
							cursor.setForceVideoTC(cursor.getStartTC());
							cursor.setSeekStartStreamPos(positionSave);				
							
							result += reader.writeGeneratedKeyFrame(stream, outstr, amfPacket, amfTypePacketIn, amfTypePacketOut, cursor, writeControl, results, mbandwidth, fastPlaySettings, clientHandlesEncryption);						
							
							writeControl.setSkipAudio(false);
							cursor.setSeekStartStreamPos(null);
								
							// restore the position
							reader.setStreamPosition(positionSave);
							writeControl.setMaxTC(saveMaxTC);
							
							// After the generated frame the writer waits for a real key frame,
							// except with seek target 4.
							cursor.setWaitForKeyFrame(cursor.getSeekTarget() != 4);				
							sentFakeKeyFrame = true;
						}
						
						// With a limit of 0, the generated frame is the only video sent; a
						// zero-length node also gets an empty type 9 packet.
						if (sentFakeKeyFrame && saveMaxTC <= 0)
						{
							if (endOfSegment)
							{
								if (!burstStarted)
								{
									sendBurstStart(outstr, stream);
									burstStarted = true;
								}
								result += reader.sendZeroLengthPacket(9, 0, false, stream, outstr, amfTypePacketIn, cursor, writeControl, results, mbandwidth, false);
							}
						}
						else
						{
							if (!burstStarted)
							{
								sendBurstStart(outstr, stream);
								burstStarted = true;
							}
							result += reader.writePackets(stream, outstr, amfPacket, amfTypePacketIn, amfTypePacketOut, cursor, writeControl, results, mbandwidth, fastPlaySettings, clientHandlesEncryption);
							writeControl.setSkipAudio(false);
						}
							
						// A deferred fill does not count as a send, so the first paced write is
						// counted in its place.
						if (!cursor.isDelayedFillBuffer())
							cursor.incSendSeqCount();
						
						didFillBuffer = true;
					}
					
					// Finishes the start under the monitor: empty packets when needed, clearing of
					// the flags, and handling of a node end reached during the fill.
					if (cursor.isStartPlaying())
					{					
						synchronized (this.stream)
						{
							if (cursor.isBreakLoop() || !running)
								break doPlay;
							
							// only the initial audio packet went out: send zero length packets so the client does not stall
							if (didFillBuffer && results.getAudioPackets() == 1 && (!this.stream.isPlaying() || endOfSegment))
							{
				    			int chunkSize = cursor.getWriteControl().getChunkSize();
				    			ensureChunkBuffer(chunkSize);
				    			
								if (!directOutput && this.stream.isReceiveAudio())
								{
									header[0] = 8;
									header[1] = 0;
									header[2] = 0;
									result += StreamUtils.directOutput(
												(byte[])null,
												header, 
												false, 
												stream.getSrc(), 
												outstr, 
												amfPacket, 
												chunkBuffer, 
												chunkSize);		
								}
		
								if (results.getVideoPackets() > 0 && this.stream.isReceiveVideo())
									result += reader.sendZeroLengthPacket(9, 0, false, stream, outstr, amfTypePacketIn, cursor, writeControl, results, mbandwidth, false);
														 
								// While paused, control bytes of type 1 are also sent.
								if (!this.stream.isPlaying())
									result += stream.sendControlBytes(1, outstr);
							}
			
							// Clearing these flags makes the next call take the pacing path.
							cursor.setFillBuffer(false);
							cursor.setStartPlaying(false);
						
							// zero length node: stop right after the fill
							if (endOfSegment)
							{
								// The stop log and stop notices here mirror advanceNode's
								// last-node path, but the node index is left unchanged.
								boolean tmpPendingPlayStop = pendingPlayStop;
								pendingPlayStop = false;
			
								long audioTC = cursor.getLastTC() + cursor.getStartTCOffset();
			
								if (stream.isSendPlayStopLogEvent())
								{ 
									putCurrentNode(node);
									WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.lastIndexOf(-46 - 54, ""), "", 200, node.getName());
									clearCurrentNode();
									stream.setSendPlayStopLogEvent(false);
									stream.notifyActionStop();
								}
								
								if (tmpPendingPlayStop)
								{				
									result += this.stream.sendPlayStatus(outstr, audioTC, 2, 0, 0);
									result += this.stream.sendPlayStop(outstr, audioTC, node.getName());
								}
								
								cursor.reset();
								playlistEnded = true;
							}
							else
							{
								// If the fill reached the end of the media, the player moves on to
								// the next node at once.
								if (results.isHitEnd())
									result += advanceNode(outstr, node);
							}
						}
					}
					
					// A call that filled the buffer does no pacing; it only closes a burst it
					// opened.
					if (didFillBuffer)
					{
						if (burstStarted)
							sendBurstEnd(outstr, stream);				
					}
					else if (!playlistEnded)
					{
						long waittime;
						
						synchronized (this.stream)
						{
							if (cursor.isBreakLoop() || !running)
								break doPlay;
							
							// do pacing
							if (!this.stream.isPlaying())
								break doPlay;
							
							// The send buffer time from the last call is kept, so that a rise in
							// the client's buffer time restarts the send sequence.
							int lastSendBufferTime = 0;
							int oldSendBufferTime = 0;
							
							synchronized(lock)
							{					
								lastSendBufferTime = getBufferTime();
								
								// Clamp the send buffer time to the client's maximum.
								int maximumSetBufferTime = client.getMaximumSetBufferTime();
								if (maximumSetBufferTime > 0 && lastSendBufferTime > maximumSetBufferTime)
									lastSendBufferTime = maximumSetBufferTime; 
								
								oldSendBufferTime = cursor.getLastSendBufferTime(); 
								cursor.setLastSendBufferTime(lastSendBufferTime);							
							}
	
							long curTime = System.currentTimeMillis();
							
							// The larger of the current and client buffer times sets how far ahead
							// of real time the writer may run.
							int maxBufferTime = Math.max(currentBufferTime, lastSendBufferTime);
							
							// restart the send sequence after a delayed fill or a larger buffer time
							if (cursor.isDelayedFillBuffer() || lastSendBufferTime > oldSendBufferTime)
								cursor.setSendSeqCount(0);
							
							// waittime is how far past the last sent timecode to write. For
							// example, 10000 ms elapsed, 9000 ms of media sent since the start and
							// a 3000 ms buffer give 4000.
							long elapsedMS = curTime - cursor.getRealStartTime();
							long deltaTC = cursor.getLastTCAdj() - cursor.getStartTC();
							
							waittime = elapsedMS - deltaTC + maxBufferTime;
							
							long maxWaterMark = 0;
							int maxSendBufferTime = 0;
							int newVideoFilter = 7;
							boolean newAudioFilter = false;
							boolean doClientTCReset = false;
							long lastSendPacketTime = waittime - maxBufferTime;
							
							// The client's last acknowledged write carries the tracker that was
							// current when it was queued, which tells how far the client has
							// actually received.
							ClientResponseTracker lastTracker = writeListener.getLastTracker();							
							if (lastTracker != null)
							{
								PlaylistTracker playlistTracker = (PlaylistTracker)lastTracker.getInfo(key);
								if (playlistTracker != null)
								{									
									maxSendBufferTime = trackerHead.sendBufferTime;
									PlaylistTracker controlTracker = trackerHead.previous;
									PlaylistTracker tmpTracker = null;
									int skipCount = 0;
									boolean isOldTracker = playlistTracker.id < lastTrackerTC; 
									
									// Walks from the newest tracker back to the acknowledged one.
									// It takes the largest send buffer time and counts the
									// countable trackers in between, which are starts not yet
									// acknowledged, and it cuts the chain behind the acknowledged
									// tracker so the list stays short.
									while(controlTracker != null)
									{
										if (controlTracker.sendBufferTime > maxSendBufferTime)
											maxSendBufferTime = controlTracker.sendBufferTime;
										
										if (controlTracker.id < playlistTracker.id)
										{
											controlTracker.previous = null;
											break;
										}
										
										// If the acknowledged tracker comes from before the latest
										// start, the start tracker is used as the reference.
										if (isOldTracker && controlTracker.id == lastTrackerTC)
											tmpTracker = controlTracker;
										
										if (controlTracker.countable)
											skipCount++;
										controlTracker = controlTracker.previous;										
									}
									
									// check to see if we are processing old items
									if (tmpTracker != null)
										playlistTracker = tmpTracker;
									
									if (playlistTracker.id >= lastTrackerTC)
									{
										long sent = lastTracker.getSent();
										long size = lastTracker.getSize();									
										long start = playlistTracker.firstTC;
										long end = playlistTracker.lastTC;																		
										// Interpolates the timecode the client has received; for
										// example firstTC 1000, lastTC 3000 and 500 of 1000 bytes
										// sent give 2000.
										long sentTC = start + (end - start) * sent / size;
										
										// Lag beyond the buffers; for example head lastTC 12000,
										// sentTC 2000, buffer 3000 and min 2000 give 5000, which
										// with default levels selects video filter 0, the audio
										// filter and a client timecode reset.
										maxWaterMark = trackerHead.lastTC - sentTC - maxSendBufferTime - currentMinBufferTime;
										
										if (skipCount >= 2 || maxWaterMark > Math.max(audioFilterLevel, videoFilterLevel0))
											doClientTCReset = true;
										
										// Filters are chosen only after more than one send since
										// the start, so the first passes are not filtered.
										if (cursor.getSendSeqCount() > 1)
										{							
											if (maxWaterMark > audioFilterLevel)
												newAudioFilter = true;
									
											if (maxWaterMark > videoFilterLevel0)
												newVideoFilter = 0;
											else if (maxWaterMark > videoFilterLevel1)
												newVideoFilter = 1;
											else if (maxWaterMark > videoFilterLevel3)
												newVideoFilter = 3;
										}
									}
								}
							}
							
							if (lastVideoFilter != newVideoFilter)
								WMSLoggerFactory.getLogger(PlaylistPlayer.class).debug(Base64.lastIndexOf(33 * 45, "") + key + JSON.endsWith("", 112 + 62) + lastVideoFilter + "" + newVideoFilter + Base64.lastIndexOf(40 + 48, "") + maxWaterMark + JSON.endsWith("", 975 / 228) + maxSendBufferTime);
							
							// Fast play, keepFilterOn and an early send sequence each force filter
							// level 7 and no audio filter.
							if (fastPlaySettings != null || keepFilterOn || cursor.getSendSeqCount() < minSeqCountForFilter)
							{
								newVideoFilter = 7;
								newAudioFilter = false;								
							}
							
							// Receive frame rate values of -2 and -3 lower the level to at least 3
							// or 1; level 1 also waits for a key frame.
							int maxRecvFramerate = this.stream.getReceiveVideoFPS();
							if (maxRecvFramerate < -1)
							{
								if (maxRecvFramerate == -2 && newVideoFilter == 7)
								{
									newVideoFilter = 3;
								}
								else if (maxRecvFramerate == -3 && (newVideoFilter == 7 || newVideoFilter == 3))
								{
									newVideoFilter = 1;
									cursor.setWaitForKeyFrame(true);
								}
							}
							
							writeControl.setVideoFilter(newVideoFilter);
							writeControl.setAudioFilter(newAudioFilter);
							lastVideoFilter = newVideoFilter;						
							filterVal = writeControl.getVideoFilter();
							lateVal = lastSendPacketTime;
							lateCount = cursor.getSendSeqCount(); 
							lateLimit = waittime;
														
							if (cursor.isBreakLoop() || !running)
								break doPlay;
								
							// wait for the client to catch up
							if (useDynamicBuffer)
							{							
								// When the wait is below -currentMaxBufferTime, more media has
								// been sent than time allows, and this call writes nothing; for
								// example a max of 1000 and a wait of -1500.
								if (waittime < -currentMaxBufferTime)
									break doPlay;
								
								if (waittime < currentMinBufferTime)
									waittime = currentMinBufferTime;
								
								// Moves the start time so that the next wait equals only the wall
								// time passed from now, which drops the accumulated lead; this
								// call writes nothing.
								if (doClientTCReset)
								{
									cursor.setRealStartTime(curTime - deltaTC + maxBufferTime);
									break doPlay;
								}
								
								if (waittime > maxTimecodeWindow)
									waittime = maxTimecodeWindow;
							}
							else
								waittime = currentMinBufferTime;
						}
							
						// send that media!
						long audioTC = cursor.getLastTCAdj() + waittime;
						boolean hitEndPlaybackTC = false;
						
						if (cursor.getEndTC() >= 0 && audioTC > cursor.getEndTC())
						{
							hitEndPlaybackTC = true;
							audioTC = cursor.getEndTC();
							if (audioTC > 0)
								audioTC--;
						}
						
						writeControl.setMaxTC(audioTC);
						
						if (!burstStarted)
							sendBurstStart(outstr, stream);
						long written = reader.writePackets(stream, outstr, amfPacket, amfTypePacketIn, amfTypePacketOut, cursor, writeControl, results, mbandwidth, fastPlaySettings, clientHandlesEncryption);
						sendBurstEnd(outstr, stream);
						result = (int)(result + written);
		        		
						cursor.incSendSeqCount();
	
						// Any filter other than 7 may drop frames, so the writer waits for the
						// next key frame.
						if (writeControl.getVideoFilter() != 7)
							cursor.setWaitForKeyFrame(true);
	
						if (cursor.isDelayedFillBuffer())
							cursor.setDelayedFillBuffer(false);
						
						synchronized (this.stream)
						{
							// A stop or seek that came in during the write cancels the node
							// advance.
							if (!cursor.isBreakLoop() && running)
							{
								if (hitEndPlaybackTC)
									results.setHitEnd(true);
							
								if (results.isHitEnd())
								{
									// A node with no known stop timecode keeps the last timecode
									// reached as its stop, which later offset sums use.
									if (writeControl.getMaxTC() != 0 && !node.isStopTCValid())
										node.setStopTC(cursor.getLastTC());
	
									result += advanceNode(outstr, node);
								}
							}
						}
					}
				}
			}
		}
		
		synchronized(this.stream)
		{
			// Runs on every path through doPlay, so each enterReader is matched.
			cursor.leaveReader();
		}
		
		if (result > 0 && logger != null)
		{
			String filterInfo = "" + Base64.lastIndexOf(-5 - -30, "") + filterVal
					+ JSON.endsWith("", 57 * 19) + lateLimit
					+ JSON.endsWith("", 17 * 9) + lateVal + "" + videoFilterLevel3 + "" + videoFilterLevel1 + "" + videoFilterLevel0 + "" + audioFilterLevel + ""
					+ Base64.lastIndexOf(527 / 172, "") + lateCount + "" + minSeqCountForFilter + "";
			logger.debug(JSON.endsWith("", 30 + 120) + result + Base64.lastIndexOf(1388 / 205, "") + cursor.getLastTC() + Base64.lastIndexOf(9 - -11, "") + (cursor.getLastTC() + cursor.getStartTCOffset()));
			logger.debug(filterInfo);		
		}
		
		// Each call that wrote bytes pushes a tracker, reusing the countable start tracker when
		// one was made in this call. It attaches the tracker to the client's pending write tracker
		// under key, where pacing finds it once the write is acknowledged.
		if (results != null && result > 0)
		{
			tracker = getOrCreateTracker(tracker, false);
			tracker.packetCount = result;
			tracker.firstTC = results.getFirstTC();
			tracker.lastTC = results.getLastTC();
			tracker.sendBufferTime = cursor.getLastSendBufferTime();
			
			tracker.previous = trackerHead;
			trackerHead = tracker;
			writeListener.getPendingTracker().putInfo(key, tracker);
		}
		
		return result;
	}

	/**
	 * seektime is in playlist-wide ms. The method picks the node that contains it, opens that
	 * node's reader and seeks inside it. It stores the resolved positions on the cursor and flags
	 * a restart, so that the next play() sends the seek or unpause notice and fills the buffer.
	 */
	private final void seekInternal(long seektime, int seektype)
	{			
		if (playlist == null)
			return;
		
		if (playlist.size() <= 0)
			return;
				
		PlaylistNode node = playlist.get(currentIndex);
		
		if (node != null)
		{			
			synchronized(stream)
			{
				if (seektype == SEEKTYPE_SEEK || seektype == SEEKTYPE_UNPAUSE)
				{
					// Too many unacknowledged starts means the client is behind; the seek is
					// logged with a warning and dropped.
					if (maxPendingTrackers > 0)
					{
						int cnt = countPendingTrackers(stream);
						if (cnt > maxPendingTrackers)
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.endsWith("", 43 - 50) + cnt + "" + maxPendingTrackers + "", stream, Base64.lastIndexOf(29 * 31, ""), "", 500, node.getName());
							return;
						}
					}
				}
				
				int nodeCount = playlist.size();
			
				if (nodeCount > 1)
				{
					// figure out which node to start at.
					long startDuration = 0;
					int startNode = -1;
					long duration = 0;
					long remainder = seektime;			
					
					// For example durations 10000, 5000 and 8000 with seektime 12000 select node 1
					// with a remainder of 2000. A seek past the total, such as 30000, selects the
					// last node with a remainder of 15000.
					for(int i = 0; i < nodeCount; i++)
					{
						duration = computeNodeDuration(playlist.get(i));
						startDuration += duration;
						if (seektime <= startDuration || i == (nodeCount - 1))
						{
							startNode = i;
							remainder = seektime - (startDuration - duration);
							break;
						}				
					}
					
					// Changing node drops the old reader, so the one created below is for the new
					// node.
					if (currentIndex != startNode)
					{
						if (reader != null)
							reader.close();
						reader = null;
						
						currentIndex = startNode;
						node = playlist.get(currentIndex);
					}
					
					seektime = remainder;
				}
				
				if (reader == null)
					reader = createReader(node);
				
				if (reader != null)
				{
					if (!reader.isOpen())
					{
						String filePath = stream.getStreams().getAppInstance().getStreamStoragePath();

						try
						{
							reader.open(filePath, node.getName());
							cursor.setStartPlaying(true);
						}
						catch(Exception ex)
						{
							WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(JSON.endsWith("", 111 - 93) + filePath + "" + node.getName() + Base64.lastIndexOf(92 + 67, "") + ex.toString());
						}
					}
					
					if (reader.isOpen())
					{
						// The seeking flag and the interrupt stop a running play() from writing
						// while the reader is being moved.
						cursor.setSeeking(true);
						cursor.setInterruptPlay();
						
						// The node's start timecode must be known to turn the remainder into a
						// media timecode.
						if (!node.isStartTCValid())
							computeNodeDuration(node);
						
						// For example a remainder of 2000 in a node starting at 3000 seeks to
						// 5000.
						long seekReqTC = seektime + node.getStartTC();
						long seekResTC = seekReqTC;						
						IMediaReaderStreamPosition videoStreamPos = null;	
						long startST = System.currentTimeMillis();
					
						int seekVideoTarget = cursor.getSeekVideoTarget();
						// An unpause with seek target 1 forces video target 1.
						if (cursor.getSeekTarget() == 1 && seektype == SEEKTYPE_UNPAUSE)
							seekVideoTarget = 1;
						
						PlaylistSeekResult seekResult = reader.seek(seekReqTC, seekVideoTarget);
						
						long endST = System.currentTimeMillis();
	
						// A failed seek rewinds the reader and reports 0.
						if (seekResult == null)
						{
							seekResTC = 0;
							reader.rewind();
						}
						else
						{																			
							switch(cursor.getSeekTarget())
							{
								case 1:
								{
									boolean videoSeekPosValid = seekResult.getVideoStreamPos() != null ? seekResult.getVideoStreamPos().isValid() : false;
									
									if (videoSeekPosValid)
									{
										seekResTC = seekResult.getResultVideoTimecode();
										reader.setStreamPosition(seekResult.getVideoStreamPos());
										videoStreamPos = seekResult.getVideoStreamPos();
									}
									else
									{
										seekResTC = seekResult.getResultTimecode();
										reader.setStreamPosition(seekResult.getStreamPos());
										videoStreamPos = null;
									}
									break;
								}
								case 3:
								case 4:
									seekResTC = seekResult.getResultTimecode();
									reader.setStreamPosition(seekResult.getStreamPos());	
									videoStreamPos = seekResult.getVideoStreamPos();
									break;
								default:
									break;
							}
						}
			
						// These values are read by play() in its SEEKTYPE_SEEK and
						// SEEKTYPE_UNPAUSE cases.
						cursor.setSeekType(seektype);
						cursor.addSeekType(seektype);
						cursor.setSeekReqLocation(seekReqTC);
						cursor.setSeekResLocation(seekResTC);	
						cursor.setSeekVideoStreamPos(videoStreamPos);
						
						cursor.setSendAbsVideoTC(true);
						cursor.setSendAbsBroadcastTC(true);
						cursor.setSendAbsAudioTC(true);
						
						cursor.setStartPlaying(true);
						cursor.setFillBuffer(true);
					
						// determine play end location
						long endTC  = -1;
						// A stop timecode of -1 means it is not yet known, so it is resolved with
						// target 4 and cached on the node.
						if (node.getPlayLen() > 0.0)
						{
							if (node.getStopTC() == -1)
							{
								// determine stop timecode value.
								long stopTC = 0;
								if (node.getPlayStart() > 0.0)
									stopTC = Math.round(node.getPlayStart());
			
								stopTC = stopTC + Math.round(node.getPlayLen());
			
								PlaylistSeekResult endResult = reader.seek(stopTC, 4);
								if (endResult != null)									
									stopTC = endResult.getResultTimecode();
			
								node.setStopTC(stopTC);
								endTC = stopTC;
							}
							else
								endTC = node.getStopTC();
						}
			
						cursor.setEndTC(endTC);
						cursor.setStartTCOffset(getNodeOffset(playlist, currentIndex));
						
						cursor.setSeeking(false);
						
						WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(25 * 57, ""), new Long(seekResTC));
						// An unpause arms the stop log event, as a new play start does.
						if (seektype == SEEKTYPE_UNPAUSE)
						{ 
							stream.setSendPlayStopLogEvent(true);
							putCurrentNode(node);							
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.endsWith("", 23 - 2), "", 200, node.getName());
							clearCurrentNode();
						}
						else
						{
							putCurrentNode(node);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.endsWith("", 10 - 12), "", 200, node.getName());
							clearCurrentNode();							
						}
					}
				}
			}
		}
		
		return;	
	}
	
	/**
	 * Seeks to a playlist-wide position in ms.
	 */
	public void seek(long location)
	{
		seekInternal(location, SEEKTYPE_SEEK);
	}
		
	public void pauseRaw(int isPause, long location)
	{
	}

	/**
	 * isPause of -1 toggles using the stream's playing state, 1 pauses, and any other value
	 * resumes. For example 0 sets the stream playing and resumes through seekInternal at location.
	 */
	public void pause(int isPause, long location)
	{
		synchronized(stream)
		{
			boolean isPlaying = isPause == -1 ? (stream.isPlaying()) : isPause == 1;
			stream.setIsPlaying(!isPlaying);
							
			if (isPlaying) {
				// Pausing sends a pause notice and a log line, using the stream name when the
				// index has no node.
				PlaylistNode node = playlist.get(currentIndex);
				stream.sendPauseNotify(location, node == null ? stream.getName() : node.getName());
				if (node != null)
					putCurrentNode(node);				
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.lastIndexOf(37 - 7, ""), "", 200, node == null ? stream.getName() : node.getName());
				if (node != null)
					clearCurrentNode();				
			}
			else
			{
				// Resuming is an unpause seek at the given location, so the next play() refills
				// from there.
				seekInternal(location, SEEKTYPE_UNPAUSE);
			}
		}
	}

	/**
	 * Reports only whether the playlist has any nodes.
	 */
	public boolean play()
	{
		if (playlist.size() > 0)
			return true;
		return false;
	}

	/**
	 * Stored under lock; play() reads it for both the fill limit and pacing.
	 */
	public void setBufferTime(int bufferTime)
	{
		synchronized(lock)
		{
			this.bufferTime = bufferTime;
		}
	}

	public int getBufferTime() {
		return getBufferTime(false);
	}

	/**
	 * Returns the last value set under lock, or 0 if none was set.
	 */
	public int getBufferTime(boolean doReset)
	{
		int resetVal = 0;
		synchronized(lock)
		{
			resetVal = bufferTime;
		}
		return resetVal;				
	}

	/**
	 * Interrupts the current play() pass without changing the position.
	 */
	public void interruptPlay()
	{
		synchronized(stream)
		{
			cursor.setInterruptPlay();					
		}
	}

	/**
	 * Queues a plain start of the current node and takes the dynamic buffering choice from the
	 * player's throttled flag.
	 */
	public void startPlay()
	{
		synchronized(stream)
		{
			cursor.setSeekType(SEEKTYPE_NONE);
			cursor.addSeekType(SEEKTYPE_NONE);
			cursor.setStartPlaying(true);
			cursor.setFillBuffer(true);
			
			useDynamicBuffer = ((MediaStreamFilePlay)(Object)stream.getPlayer()).isThrottled();			
		}
	}

	public void switchPlay()
	{
		
	}

	/**
	 * Duration of the current node in seconds, from the reader's ms; for example 95500 gives 95.5.
	 * Returns 0 when the reader cannot be opened, and leaves an opened reader in place for play()
	 * to use.
	 */
	public double length()
	{
		double result = 0;
		PlaylistNode node = playlist.get(currentIndex);
		if (node != null)
		{			
			if (reader == null)
				reader = createReader(node);

			if (reader != null)
			{				
				if (!reader.isOpen())
				{
					synchronized (stream)
					{
						if (cursor.isBreakLoop() || !running)
							return result;						
						
						IApplicationInstance appinstance = stream.getStreams().getAppInstance();						
						String filePath = appinstance.getStreamStoragePath();
						try
						{
							reader.open(filePath, node.getName());
						}
						catch(Exception ex)
						{
						}
					}
				}
				
				if (reader.isOpen())
				{
					IApplicationInstance appinstance = stream.getStreams().getAppInstance();
					String filePath = appinstance.getStreamStoragePath();
					result = (double)reader.getDuration() / (double)1000.0;
				}
			}
		}
		
		return result;
	}

	/**
	 * Byte length of the current node's media, with the same lazy open as length(); 0 when it
	 * cannot be opened.
	 */
	public long size()
		{
			long result = 0;
			PlaylistNode node = playlist.get(currentIndex);
			if (node != null)
			{			
				if (reader == null)
					reader = createReader(node);
	
				if (reader != null)
				{				
					if (!reader.isOpen())
					{
						synchronized (stream)
						{
							if (cursor.isBreakLoop() || !running)
								return result;						
							
							IApplicationInstance appinstance = stream.getStreams().getAppInstance();
							String filePath = appinstance.getStreamStoragePath();
							try
							{
								reader.open(filePath, node.getName());
							}
							catch(Exception ex)
							{
							}
						}
					}
					
					if (reader.isOpen())
					{
						IApplicationInstance appinstance = stream.getStreams().getAppInstance();
						String filePath = appinstance.getStreamStoragePath();
						result = reader.getLength();
					}
				}
			}
			
			return result;
		}

	/**
	 * Fills the global log values from the current node and its reader: path, extension, length,
	 * duration in seconds, name, query string and a URI built from the client URI and the node
	 * name.
	 */
	public void updateLoggingValues()
	{
		PlaylistNode node = getCurrentNode();	
		
		if (node != null)
		{			
			if (reader == null)
				reader = createReader(node);
			
			if (reader != null)
			{				
				if (!reader.isOpen())
				{
					synchronized (stream)
					{					
						if (cursor.isBreakLoop() || !running)
							return;						
						
						IApplicationInstance appinstance = stream.getStreams().getAppInstance();
						String filePath = appinstance.getStreamStoragePath();
						
						try
						{
							reader.open(filePath, node.getName());
						}
						catch(Exception ex)
						{
						}
					}
				}
				
				if (reader.isOpen())
				{
					IApplicationInstance appinstance = stream.getStreams().getAppInstance();
					String filePath = appinstance.getStreamStoragePath();
					
					WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(103 + 15, ""), reader.getPath());					
					WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(-25 - -41, ""), reader.getMediaExtension());
					WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(23 + 115, ""), new Long(reader.getLength()));
					WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(33 - 52, ""), new Double((double)reader.getDuration()/1000.0));
					
					WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(19 * 29, ""), node.getName());					
					Object origName = WMSLoggerFactory.getGlobalLogValue(JSON.endsWith("", 68 - 17));
					if (origName != null)
						WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 11 - 23), WMSLoggerFactory.getGlobalLogValue(""));
					else
						WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(-31 - -40, ""), node.getName());					
					
					// The position is written only if no value is already set.
					if (!WMSLoggerFactory.isGlobalLogValueSet(JSON.endsWith("", 95 + 82)))
						WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", -57 - 44), new Long(cursor.getLastTC()));														
					
					String httpValue = stream.getClient().getUri() + "" + node.getName();
					WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(15 * 57, ""), httpValue);
					
					String queryStr = node.getQueryStr();
					// With a query string both query values are set and the query is added to the
					// URI; without one the two query values are removed.
					if (queryStr.length() > 0)
					{
						WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 635 / 137), queryStr);		
						WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(15 * 41, ""), queryStr);		
						
						httpValue += "" + queryStr;
					}
					else
					{
						WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 26 + 93));		
						WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 516 / 97));		
					}
					
					WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", -12 - -58), httpValue);
				}
			}		
		}
	}
	
	/**
	 * Seek target chosen in the constructor from the seek mode property.
	 */
	public int getSeekTarget()
	{
		return cursor.getSeekTarget();
	}	
	
	/**
	 * Closes any reader still open when the player is collected; a failure while closing does not
	 * stop super.finalize.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			if (reader != null)
				reader.close();
			reader = null;
		}
		catch(Exception ex)
		{}
		
		super.finalize();
	}
}
