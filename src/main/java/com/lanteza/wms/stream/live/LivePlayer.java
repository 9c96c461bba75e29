/*
 * Streams a live source's buffered packet list to one client's output stream, resuming each call
 * after the sequence number it last sent. The play methods choose between playKeyFrame, which
 * sends only the newest key frame as a still and ends, and playAll, which runs playAllInternal
 * and, once a pending LivePlayerSwitch has reached its switch point, renames the parent stream and
 * runs playAllInternal again on the new source. Per-play state (lastSeq, firstPacketTC, the
 * sendFirst flags, waitForKeyFrame) is guarded by lock and restored by resetInternal. Lag is
 * measured through LiveTracker objects attached to the client's write trackers and turned into
 * audio and video-frame dropping. Each batch that sends packets is wrapped in burst start and end
 * markers.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.StreamItem;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class LivePlayer implements ILivePlayer
{	
	/**
	 * Incremented by every LiveTracker constructor, so tracker sequence numbers rise across the
	 * player's life; trackerStartSeq is compared against them to ignore trackers written before
	 * the current play began.
	 */
	protected long trackerSeqSource = 0;
	/**
	 * Records the absolute timecode span (firstTC to lastTC) and byte total of one batch written
	 * by playAllInternal; it is stored on the client's pending response tracker and read back
	 * later to estimate how far the client's delivery lags behind what was queued.
	 */
	protected class LiveTracker
	{
		public long totalLen = 0;
		public long firstTC = -1;
		public long lastTC = -1;
		public long trackerSeq = 0;
		
		public LiveTracker()
		{
			// Pre-increment makes the first tracker 1, so each new tracker's number is larger than
			// any earlier one's.
			trackerSeq = ++trackerSeqSource;
		}
	};

	/**
	 * The play stream; its getParent() is the client-facing stream used for status messages, name
	 * lookups, the receive flags and logging.
	 */
	protected IMediaStreamPlay stream = null;
	protected byte[] workBuffer = null;
	protected boolean isDebugLog = false;
	/**
	 * Sequence number of the last packet examined; -1 means none, which makes the next batch start
	 * at index 0 of the packet list.
	 */
	protected long lastSeq = -1;
	protected long lastAudioTC = -1;
	protected long lastVideoTC = -1;
	protected long lastDataTC = -1;
	protected long lastTC = -1;
	/**
	 * Absolute timecode of the first media packet sent; outgoing timecodes are made relative to it
	 * unless sendOriginalTimecodes is set.
	 */
	protected long firstPacketTC = -1;
	protected boolean isEnhancedSeekCapable = false;
	protected boolean isBurstCapable = false;
	protected boolean sendFirstKeyFrame = true;
	protected boolean checkStreamProperties = true;
	protected boolean sendFirstVideoFrame = true;
	protected boolean sendFirstAudioFrame = true;
	protected boolean sentPlayStart = false;
	protected boolean sendPlayStop = false;
	protected boolean sendPlaySwitch = false;
	protected long lastSendTime = -1;
	protected boolean waitForKeyFrame = true;
	protected long lastTCOffset = 0;
	/**
	 * Video frame filter mask applied by testVideoFrame: bit 0 passes key frames, bit 1 inter
	 * frames, bit 2 disposable frames, so 7 passes all, 3 drops disposable frames, 1 passes key
	 * frames only and 0 drops all video.
	 */
	protected int lastTCFilter = 7;
	protected LiveTracker lastSentLiveTracker = null;
	/**
	 * Timecode span, in the same units as packet timecodes, that instant-on start placed in the
	 * client buffer; it is subtracted from the lag estimate so that deliberate buffering does not
	 * count as falling behind.
	 */
	protected long trackerBufferTime = 0;
	protected long trackerStartSeq = -1;
	protected boolean sendStreamNotFound = true;
	/**
	 * When set, the first send waits until the buffered list spans the buffer time (capped by
	 * maximumLiveLatency) or until that much wall time has passed.
	 */
	protected boolean waitForBufferFill = true;
	protected boolean waitForBufferKeyFrame = false;
	protected long waitForBufferFillStarTime = -1;
	/**
	 * Upper bound on the buffer-fill wait, both as a timecode span and as elapsed wall time.
	 */
	protected int maximumLiveLatency = 8000;
	protected boolean disableLowBandwidthThrottling = false;
	protected boolean instantOn = false;
	protected int instantOnBufferTime = 0;
	/**
	 * Lag thresholds for playAllInternal: beyond behindDropDFrames disposable frames are dropped,
	 * beyond behindDropPFrames only key frames pass, beyond behindDropKFrames all video is
	 * dropped, and beyond behindDropAudio audio is dropped.
	 */
	protected int behindDropDFrames = 500;
	protected int behindDropPFrames = 1500;
	protected int behindDropKFrames = 3000;
	protected int behindDropAudio = 3000;
	protected boolean lastReceiveAudio = true;
	protected boolean lastReceiveVideo = true;
	protected int lastReceiveVideoFPS = -1;
	/**
	 * Play position, length and transition from setName; playLen 0 selects key-frame-only
	 * playback, a positive value stops play once the relative timecode reaches it, and the default
	 * -1 plays without limit.
	 */
	protected double playStart = 0;
	protected double playLen = -1;
	protected int playTransition = 0;
	protected boolean playlistEnd = false;
	protected boolean bufferEmptyOnce = false;
	/**
	 * Guards the per-play state in playKeyFrame, playAllInternal, close and resetInternal; setLock
	 * lets another object supply the monitor.
	 */
	protected Object lock = new Object();

	/**
	 * Pending stream switch, set by switchName and read by playAllInternal and playAll; cleared
	 * once the switch is made or on reset.
	 */
	protected AtomicReference<LivePlayerSwitch> liveSwitch = new AtomicReference<LivePlayerSwitch>(null);

	protected boolean sendOriginalTimecodes = false;
	protected int packetsSent = 0;
	protected int startPacketsSent = 0;
	protected boolean referenceWrite = true;
	/**
	 * Ring buffer of the last eight sent packet sizes, with a running total and count, used to
	 * decide referenceWrite at the end of each batch.
	 */
	protected int[] avgPacketSizes = new int[8];
	protected long avgPacketSizeCount = 0;
	protected long avgPacketSizeTotal = 0;
	protected int referenceWritePacketSizeThreshold = 500;

	private boolean checkBurstCapable = true;
	
	public LivePlayer(IMediaStreamPlay playStream)
	{
		super();
		stream = playStream;
	}
	
	public Object getLock()
	{
		return lock;
	}
	public void setLock(Object lock)
	{
		this.lock = lock;
	}
	
	
	/**
	 * True only when the stream has a client and its testFlashVersion with an empty version array
	 * returns a non-negative value; a stream with no client is never treated as capable.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream playStream)
	{
	    IClient currclient = playStream.getClient();
	    double flashVersion;
		if (currclient != null)
	    {
	    	flashVersion = currclient.testFlashVersion(new int[]{});
		    if (flashVersion >= 0)
		    	return true;
	    }
		return false;
	}	

	/**
	 * Uses the same client test as isEnhancedSeekCapable; its result decides whether burst start
	 * and end markers are written.
	 */
	protected boolean isBurstCapable(IMediaStream playStream)
	{
	    IClient currclient = playStream.getClient();
	    double flashVersion;
		if (currclient != null)
	    {
	    	flashVersion = currclient.testFlashVersion(new int[]{});
		    if (flashVersion >= 0)
		    	return true;
	    }
		return false;
	}	
	
	/**
	 * Writes the stream's burst-start bytes, through the session's wrapWrite when the output
	 * stream reports protocol 4 and as a plain write otherwise; any exception is caught so a
	 * failed marker does not stop the batch.
	 */
	protected void sendBurstStart(OutputStream ros, IMediaStream stream)
	{
		if (!isBurstCapable)
			return;
		
		byte[] buf = stream.getBurstStartStop(true);
		
		try
		{
			if (IFasterByteArrayOutputStream.getProtocol(ros) == 4)
				IFasterByteArrayOutputStream.getWOWZSession(ros).wrapWrite(ros, buf,0,buf.length);		
			else
				ros.write(buf);
		}
		catch(Exception e)
		{}
	}

	/**
	 * Counterpart of sendBurstStart, writing the stream's burst-stop bytes in the same way.
	 */
	protected void sendBurstEnd(OutputStream ros, IMediaStream stream)
	{
		if (!isBurstCapable)
			return;

		byte[] buf = stream.getBurstStartStop(false);
		
		try
		{
			if (IFasterByteArrayOutputStream.getProtocol(ros) == 4)
				IFasterByteArrayOutputStream.getWOWZSession(ros).wrapWrite(ros, buf,0,buf.length);		
			else
				ros.write(buf);
		}
		catch(Exception e)
		{}
	}

	/**
	 * Callers set startPacketsSent to packetsSent at the start of a batch, so the two are equal
	 * only before the first packet goes out and the burst-start marker is written exactly once per
	 * batch; playKeyFrame and playAll send the matching end marker when the counters differ
	 * afterwards.
	 */
	protected int packetOutput(OutputStream ostr,IMediaStream stream,AMFPacket packet,long baseTS,AMFObj amfObj,byte[] workBuffer,int sendChunkSize)
	{
		if (startPacketsSent == packetsSent)
			sendBurstStart(ostr,stream);

		packetsSent++;
		return StreamUtils.packetOutput(ostr, stream, packet, baseTS,amfObj, workBuffer, sendChunkSize, referenceWrite);
	}

	
	/**
	 * Writes a switch sequence to the client: an empty audio packet, a five-byte AVC marker when
	 * the codec is AVC, play status and play start, another empty audio packet, a seek message
	 * followed by seekPacket, then the key frame with optional enhanced-seek markers and the ping
	 * response; the status array accumulates sizes and counts, and the total bytes written is
	 * returned.
	 */
	protected int doSwitch(IMediaStream audioVideoStream,OutputStream ros,AMFObj audioObj,AMFObj videoObj,AMFObj dataObj,long[] status,long baseTS,byte codecByte,AMFPacket seekPacket,AMFPacket pingResponsePacket,AMFPacket videoKeyFrame)
	{
		int byteCount = 0;
		// The stream's client must be a Client, because its send chunk size sizes the work buffer
		// and every write.
		int sendChunkSize = ((Client)audioVideoStream.getClient()).getSendChunkSize();
		checkWorkBuffer(sendChunkSize);

		// A zero-length audio packet (type 8); it adds nothing to status[0] but counts as one
		// audio packet in status[1].
		AMFPacket switchPacket = new AMFPacket(8,audioVideoStream.getSrc(),0);
		// create empty audio packet
		if (switchPacket != null)
		{
			status[0] += 0;
			status[1] += 1;
			byteCount += packetOutput(ros, audioVideoStream, switchPacket, baseTS,audioObj, workBuffer, sendChunkSize);	
			audioObj.setNew(true);
		}
		
		AMFPacket videoSeekPacket = null;
		// if avc then create seek byte
		if ((codecByte & 0x0f) == 7)
		{
			videoSeekPacket = new AMFPacket(9, audioVideoStream.getSrc(), 5);
			if(videoSeekPacket != null) {
				byte[] avcseekData = new byte[5];
				// High nibble 1 (the FLV key-frame type) combined with the codec nibble, so codec
				// 7 gives 16 + 7 = 23.
				avcseekData[0] = (byte) (16 + (byte) (codecByte & 0x0f));
				avcseekData[1] = 2;
				avcseekData[2] = 0;
				avcseekData[3] = 0;
				avcseekData[4] = 0;
				videoSeekPacket.addData(avcseekData, 0, avcseekData.length);
			}
		}
		
		if (videoSeekPacket != null)
		{
			status[2] += videoSeekPacket.getSize();
			status[3] += 1;
			byteCount += packetOutput(ros, audioVideoStream, videoSeekPacket, baseTS, videoObj, workBuffer, sendChunkSize);										
			videoObj.setNew(true);
		}
			
		    
		byteCount += audioVideoStream.sendPlayStatus(ros,baseTS,1,0.0,0.0);
		byteCount += audioVideoStream.sendPlayStart(ros, audioVideoStream.getName(),true,true,baseTS,null);

		// create empty audio packet
		if (switchPacket != null)
		{
			status[0] += 0;
			status[1] += 1;
			byteCount += packetOutput(ros, audioVideoStream, switchPacket, baseTS,audioObj, workBuffer, sendChunkSize);
			audioObj.setNew(true);
		}
		
		if (seekPacket != null)
		{

		    String seekObj = Base64.lastIndexOf(1243 / 217, "");
		    String metaObj = Base64.lastIndexOf(801 / 180, "");
		    // Builds a data message (type 18) at baseTS with a seek body and one property, written
		    // before seekPacket so the client receives it first.
		    ResponseFunction _resp = new ResponseFunction(audioVideoStream.getClient(), audioVideoStream.getRespAMFDataObj());
		    _resp.createSeekMessage(seekObj);
		    _resp.setSrc(audioVideoStream.getSrc());
		    _resp.setType(18);
		    _resp.setTimecode(baseTS);
		    
			AMFDataObj obj = new AMFDataObj();
			obj.put(JSON.endsWith("", 57 * 11),new AMFDataItem(metaObj));
			_resp.addBody(obj);
			
			byteCount += _resp.write(ros, true, sendChunkSize);
	
			byteCount += packetOutput(ros, audioVideoStream, seekPacket, baseTS,dataObj, workBuffer, sendChunkSize);										
		}
		
		if (videoKeyFrame != null)
		{
			byte videoFirstByte = (byte) videoKeyFrame.getFirstByte();
			
			AMFPacket videoPacket = null;
			// if avc then create seek byte
			if ((videoFirstByte & 0x0f) == 7)
			{
				videoPacket = new AMFPacket(9, audioVideoStream.getSrc(), 5);
				if(videoPacket != null) {
					byte[] avcseekData = new byte[5];
					avcseekData[0] = (byte) (16 + (byte) (videoFirstByte & 0x0f));
					avcseekData[1] = 2;
					avcseekData[2] = 0;
					avcseekData[3] = 0;
					avcseekData[4] = 0;
					videoPacket.addData(avcseekData, 0, avcseekData.length);
				}
			}
			
			// For AVC key frames on an enhanced-seek client, the key frame is bracketed by start
			// (second byte 0) and end (second byte 1) markers from getEnhanceSeekPacket.
			if (isEnhancedSeekCapable)
			{
				if (videoPacket != null)
					byteCount += packetOutput(ros, audioVideoStream, getEnhanceSeekPacket(audioVideoStream, videoFirstByte, true), baseTS,videoObj, workBuffer, sendChunkSize);										
			}
			
			if (videoPacket != null)
			{
				status[2] += videoPacket.getSize();
				status[3] += 1;
				byteCount += packetOutput(ros, audioVideoStream, videoPacket, baseTS,videoObj, workBuffer, sendChunkSize);
			}
				
			status[2] += videoKeyFrame.getSize();
			status[3] += 1;
			byteCount += packetOutput(ros, audioVideoStream, videoKeyFrame, baseTS,videoObj, workBuffer, sendChunkSize);										
				
			if (isEnhancedSeekCapable)
			{
				if (videoPacket != null)
					byteCount += packetOutput(ros, audioVideoStream, getEnhanceSeekPacket(audioVideoStream, videoFirstByte, false), baseTS,videoObj, workBuffer, sendChunkSize);										
			}
			
			if (pingResponsePacket != null)
				byteCount += packetOutput(ros, audioVideoStream, pingResponsePacket, baseTS,videoObj, workBuffer, sendChunkSize);										
				
		}

		return byteCount;
		
	}
	
	/**
	 * Reads tuning options from the parent stream's properties; each lookup defaults to the
	 * field's current value, so an absent property keeps the built-in default. The method's own
	 * parameters are not consulted.
	 */
	@Override
	public void init(IMediaStream stream,MediaStreamMap streamMap)
	{
		
        WMSProperties props = this.stream.getParent().getProperties();
        
        isDebugLog = WMSLoggerFactory.getLogger(LivePlayer.class).isDebugEnabled();
        
        if (props != null)
        {
        	disableLowBandwidthThrottling = props.getPropertyBoolean(Base64.lastIndexOf(425 / 83, ""), disableLowBandwidthThrottling);
        	instantOn = props.getPropertyBoolean(JSON.endsWith("", -58 - 62), instantOn);
        	instantOnBufferTime = props.getPropertyInt(JSON.endsWith("", 85 + 120), instantOnBufferTime);
        	waitForBufferFill = props.getPropertyBoolean(JSON.endsWith("", 42 - -12), waitForBufferFill);
        	waitForBufferKeyFrame = props.getPropertyBoolean(Base64.lastIndexOf(28 + 62, ""), waitForBufferKeyFrame);
        	behindDropDFrames = props.getPropertyInt(JSON.endsWith("", 39 * 15), behindDropDFrames);
        	behindDropPFrames = props.getPropertyInt(Base64.lastIndexOf(93 + 69, ""), behindDropPFrames);
        	behindDropKFrames = props.getPropertyInt(Base64.lastIndexOf(107 + 50, ""), behindDropKFrames);
        	// The audio threshold first takes the key-frame threshold, so when the audio property
        	// is absent audio is dropped at the same lag as all video.
        	behindDropAudio = behindDropKFrames;
        	behindDropAudio = props.getPropertyInt(Base64.lastIndexOf(867 / 224, ""), behindDropAudio);
        	
        	maximumLiveLatency = props.getPropertyInt(Base64.lastIndexOf(192 / 35, ""), maximumLiveLatency);
        	
        	sendOriginalTimecodes = props.getPropertyBoolean(JSON.endsWith("", 25 - -58), sendOriginalTimecodes);
        	
        	referenceWritePacketSizeThreshold = props.getPropertyInt(Base64.lastIndexOf(37 * 63, ""), referenceWritePacketSizeThreshold);
            referenceWrite = props.getPropertyBoolean(Base64.lastIndexOf(833 / 215, ""), referenceWrite);

            checkBurstCapable = props.getPropertyBoolean(Base64.lastIndexOf(83 - 23, ""), checkBurstCapable);
            
            // Timecode debugging is enabled by its own property or whenever debug logging is on
            // for this class.
            if (props.getPropertyBoolean(Base64.lastIndexOf(23 * 13, ""), false) || isDebugLog)
            {
            	timecodeDebug = new PacketTimecodeDebug();
            }
        }
        
	}
	
	// tests whether the frame type of the video byte is allowed by the filter mask
	protected boolean testVideoFrame(int filter,int frameType)
	{
		// The frame type sits in the high nibble of the FLV video byte; masking 0x30 and shifting
		// keeps values 1 to 3. For an inter frame with first byte 0x27 this gives 2, which tests
		// bit 1: filter 3 (binary 011) passes it, filter 1 does not.
		int partialFrameType = (frameType & 0x30)>>4;
		boolean testFrame = (filter & (1 << ((partialFrameType)-1))) != 0; 
		return testFrame;
	}
	

	/**
	 * Per-type timing anchors for jitter logging: the first 30 audio or video packets each
	 * overwrite the anchor millis and timecode, and later packets log their deviation from it.
	 */
	private class PacketTimecodeDebug
	{
		long videoMillis = -1;
		long videoFirstTC = -1;
		long videoLastTC = -1;
		int videoCount = 0;

		long audioMillis = -1;
		long audioFirstTC = -1;
		long audioLastTC = -1;
		int audioCount = 0;
		long lastCallMillis = -1;
	};
	
	private PacketTimecodeDebug timecodeDebug = null;
	
	/**
	 * Grows the work buffer only when it is missing or shorter than the chunk size; a smaller
	 * chunk size keeps the larger buffer.
	 */
	protected void checkWorkBuffer(int chunkSize)
	{
		boolean allocBuffer = false;
		if (workBuffer == null)
			allocBuffer = true;
		else if (workBuffer.length < chunkSize)
			allocBuffer = true;

		if (allocBuffer)
			workBuffer = new byte[chunkSize];
	}	
	
	/**
	 * Builds a two-byte video packet: 0x50 ORed with the codec nibble (codec 7 gives 0x57), then 0
	 * for a seek start or 1 for a seek end.
	 */
	protected AMFPacket getEnhanceSeekPacket(IMediaStream stream,int videoFirstByte,boolean sendSeekStart)
	{
	    AMFPacket amfPacket = new AMFPacket(9,stream.getSrc(),2);
	    byte[] amfPacketData = new byte[2];
		amfPacketData[0] = (byte) (0x50 | (byte) (videoFirstByte & 0x0f));
		amfPacketData[1] = (byte) (sendSeekStart ? 0x00 : 0x01);	        
		amfPacket.addData(amfPacketData,0,amfPacketData.length);
		return amfPacket;
	}
	
	/**
	 * Key-frame-only playback for playLen 0: sends play start, stream-start metadata, codec
	 * config, the newest key frame (with enhanced-seek markers), an empty audio packet and for AVC
	 * a five-byte marker, then play status and play stop, and sets playlistEnd so later calls
	 * return 0. When the stream has no key frame yet nothing is sent and playlistEnd stays false,
	 * so the next call tries again.
	 */
	protected int playKeyFrame(IMediaStream stream,OutputStream ros,AMFObj audioObj,AMFObj videoObj,AMFObj dataObj,long[] status)
	{
		int byteCount = 0;
		if (!this.stream.getParent().isOpen())
			return 0;
		
		if (playlistEnd)
			return 0;
		
		// Marks the start of the batch outside the lock so packetOutput knows when to emit the
		// burst-start marker.
		startPacketsSent = packetsSent;
		
		synchronized(lock)
		{

			int sendChunkSize = ((Client)this.stream.getParent().getClient()).getSendChunkSize();
			
			checkWorkBuffer(sendChunkSize);
	
			// Capabilities are re-probed on each call here, unlike playAllInternal which probes
			// once per reset.
			isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());

			if (checkBurstCapable)
				isBurstCapable = isBurstCapable(this.stream.getParent());

			int videoKeyFrameIdx = -1;
			
			// get the last video key frame
			AMFPacket lastKeyFrame = getLastKeyFrame(stream);
				
			if (lastKeyFrame != null)
			{
				long baseTS = 0;
	
				int videoCodecID = FLVUtils.getVideoCodec(lastKeyFrame.getFirstByte());
	
				// Play start is sent only once per play; an outstanding play stop from an earlier
				// play is sent first, and sendPlayStop is then armed for this play.
				if (!sentPlayStart)
				{
					if (sendPlayStop)
					{
						byteCount += this.stream.getParent().sendPlayStop(ros,baseTS,this.stream.getParent().getName());
						sendPlayStop = false;
					}
					
					byteCount += this.stream.getParent().sendLivePlayStart(ros,this.stream.getParent().getName(),baseTS,firstPacketTC);
	
					sentPlayStart = true;
					sendPlayStop = true;
					
					this.stream.getParent().setSendPlayStopLogEvent(true);
	
					WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(48 - 17, ""), new Long(0));
					
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null,this.stream.getParent(), Base64.lastIndexOf(627 / 178, ""), "", 200, this.stream.getParent().getName());		

					this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), playStart, playLen, playTransition);
					
					// Marking all three channels new makes their next packets start fresh on the
					// client side.
					dataObj.setNew(true);
					audioObj.setNew(true);
					videoObj.setNew(true);
				}
	
				if (sendFirstKeyFrame)
				{
	            	// Stream-start metadata packets, when the provider yields any, are preceded by
	            	// a seek-style data message and written on the data channel.
	            	IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
	            	if (metaDataProvider != null)
	            	{
	            		List packets = new ArrayList();
	            		metaDataProvider.onStreamStart(packets, baseTS);
	            		if (packets.size()>0)
	            		{
            			    String seekObj = Base64.lastIndexOf(105 + 122, "");
            			    String metaObj = Base64.lastIndexOf(18 - 10, "");
            			    ResponseFunction _resp = new ResponseFunction(this.stream.getParent().getClient(), this.stream.getParent().getRespAMFDataObj());
            			    _resp.createSeekMessage(seekObj);
            			    _resp.setSrc(this.stream.getParent().getSrc());
            			    _resp.setType(18);
            			    _resp.setTimecode(baseTS);
            			    
            				AMFDataObj obj = new AMFDataObj();
            				obj.put(Base64.lastIndexOf(19 + 122, ""),new AMFDataItem(metaObj));
            				_resp.addBody(obj);
            				
            				byteCount += _resp.write(ros, true, sendChunkSize);

		    	        	for(int i=0;i<packets.size();i++)
		    	        	{
		    	        		AMFPacket packet = (AMFPacket)packets.get(i);
			    	        	byteCount += packetOutput(ros, this.stream.getParent(), packet, baseTS,dataObj, workBuffer, sendChunkSize);
				    	    }			    	    
	            		}
	            	}

	            	boolean isSendFirstFrame = false;
	            	if (sendFirstVideoFrame)
	            	{
	                    // Codec configuration matching the key frame's timecode is sent before the
	                    // frame so the client can decode it.
	                    AMFPacket videoPacket = stream.getVideoCodecConfigPacket(lastKeyFrame.getAbsTimecode());
	    				if (videoPacket != null)
	    					byteCount += packetOutput(ros, this.stream.getParent(), videoPacket, baseTS,videoObj, workBuffer, sendChunkSize);										
	                    sendFirstVideoFrame = false;
	                    isSendFirstFrame = true;
	                }
	                
	                if (isSendFirstFrame)
	                {
	    				if (isEnhancedSeekCapable)
	    					byteCount += packetOutput(ros, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(),lastKeyFrame.getFirstByte(), true), baseTS,videoObj, workBuffer, sendChunkSize);										
	                }
			            
	                status[2] += lastKeyFrame.getSize();
	                status[3] += 1;
					byteCount += packetOutput(ros, this.stream.getParent(),lastKeyFrame, baseTS,videoObj, workBuffer, sendChunkSize);
	                
	                if (isSendFirstFrame)
	                {
	    				if (isEnhancedSeekCapable)
	    					byteCount += packetOutput(ros, this.stream.getParent(),getEnhanceSeekPacket(this.stream.getParent(),lastKeyFrame.getFirstByte(), false), baseTS,videoObj, workBuffer, sendChunkSize);
	                }

					AMFPacket audioStartPacket = new AMFPacket(8, stream.getSrc(), 0);
			    	if(audioStartPacket != null) 
			    	{
						status[0] += 0;
						status[1] += 1;
						byteCount += packetOutput(ros, this.stream.getParent(), audioStartPacket, baseTS,audioObj, workBuffer, sendChunkSize);										
			    		audioObj.setNew(true);
			    	}

					// For AVC, a five-byte video packet with first byte 23 (key frame, codec 7)
					// follows the key frame and counts 5 bytes in status[2].
					if (videoCodecID == 7)
					{
						AMFPacket codecPacket = new AMFPacket(9, stream.getSrc(), 5);

						if (codecPacket != null)
						{
							status[2] += 5;
							status[3] += 1;
							
							byte[] avcseekData = new byte[5];
							avcseekData[0] = 23;
							avcseekData[1] = 2;
							avcseekData[2] = 0;
							avcseekData[3] = 0;
							avcseekData[4] = 0;
							codecPacket.addData(avcseekData, 0, 5);
							byteCount += packetOutput(ros, this.stream.getParent(), codecPacket, baseTS,videoObj, workBuffer, sendChunkSize);
						}			
					}
				
					// Logs the stop event and notifies listeners only once, guarded by the
					// parent's flag.
					if (this.stream.getParent().isSendPlayStopLogEvent())
					{
						this.stream.getParent().setSendPlayStopLogEvent(false);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null,this.stream.getParent(), JSON.endsWith("", 1351 / 248), "", 200, this.stream.getParent().getName());
						this.stream.getParent().notifyActionStop();
					}
					
					baseTS = 0;
					
					byteCount += this.stream.getParent().sendPlayStatus(ros,baseTS,2,0.0,0.0);
					byteCount += this.stream.getParent().sendPlayStop(ros,baseTS,this.stream.getParent().getName());
					
					sendPlayStop = false;
					sendFirstKeyFrame = false;
				}
					
				// Set even if the first key frame had already been sent, so this player sends
				// nothing more until reset.
				playlistEnd = true;
			}
		}
		
		if (startPacketsSent != packetsSent)
			sendBurstEnd(ros,this.stream.getParent());

		return byteCount;
	}
	
	/**
	 * Protected hooks a subclass can override to take packets from elsewhere; here each delegates
	 * directly to the stream.
	 */
	protected List getPlayPackets(IMediaStream stream)
	{
		return stream.getPlayPackets();
	}

	protected AMFPacket getLastKeyFrame(IMediaStream stream)
	{
		return stream.getLastKeyFrame();
	}
	
	protected AMFPacket getLastPacket(IMediaStream stream)
	{
		return stream.getLastPacket();
	}
	
	/**
	 * Scans from the newest packet backwards and returns the newest audio timecode at index 0 and
	 * the newest video timecode at index 1, -1 where that type is absent; it stops once both are
	 * found. For a list ending video 900, audio 880, video 860 it returns {880, 900}.
	 */
	protected long[] getLastPacketTimecodes(List<AMFPacket> packetList)
	{
		long[] lastTCs = new long[]{-1,-1};
		
		for(int i=packetList.size()-1;i>=0;i--)
		{
			AMFPacket playPacket = (AMFPacket)packetList.get(i);
			int type = playPacket.getType();
			long absTC = playPacket.getAbsTimecode();
			if (type == 8)
			{
				if (lastTCs[0] == -1)
					lastTCs[0] = absTC;
			}
			else if (type == 9)
			{
				if (lastTCs[1] == -1)
					lastTCs[1] = absTC;
			}
		
			if (lastTCs[0]>=0 && lastTCs[1]>=0)
				break;
		}
		
		return lastTCs;
	}

	/**
	 * Runs one pass on the current source; if that pass found the switch point, it prepares the
	 * switch, renames the parent stream, looks up the new source and runs a second pass on it in
	 * the same call, then closes the burst once for both passes.
	 */
	protected int playAll(IMediaStream stream,OutputStream ros,AMFObj audioObj,AMFObj videoObj,AMFObj dataObj,long[] status)
	{
		int byteCount = 0;
		
		startPacketsSent = packetsSent;
		byteCount += playAllInternal(stream,ros,audioObj,videoObj,dataObj,status);
		
		LivePlayerSwitch lswitch = liveSwitch.get();
		IMediaStream newStream = null;	
		if (lswitch != null && lswitch.switchTimecodeFound)
		{
			// These flags make the next sent packet carry a play-switch message, fresh metadata
			// and fresh audio and video codec configuration.
			sendPlaySwitch = true;
			sendFirstAudioFrame = true;
			sendFirstVideoFrame = true;
			// switchVideoKeyFrameSeq is one below the key frame's sequence, so the startSeq rule
			// in playAllInternal resumes exactly at the key frame: with key frame 501 stored as
			// 500 and a new list starting at 480, startSeq is 500 - 480 + 1 = 21, the packet with
			// sequence 501.
			lastSeq = lswitch.switchVideoKeyFrameSeq;

			((MediaStream)this.stream.getParent()).setJustName(lswitch.getName());
			
			newStream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
			this.stream.getParent().getPlayer().switchPlay();
			
			// Cleared after the rename so the second pass runs without a pending switch.
			liveSwitch.set(null);
		}

		if (newStream != null)
			byteCount += playAllInternal(newStream,ros,audioObj,videoObj,dataObj,status);

		if (startPacketsSent != packetsSent)
			sendBurstEnd(ros,this.stream.getParent());

		return byteCount;
	}

	/**
	 * Main send loop: picks the first unsent packet, optionally waits for the buffer to fill or
	 * picks an instant-on start, estimates client lag to choose drop filters, handles a pending
	 * switch, then sends packets with rebased timecodes while tracking statistics; afterwards it
	 * updates the packet-size average and attaches a LiveTracker for the bytes just written.
	 * Returns bytes written, 0 if the parent is closed or play has ended.
	 */
	protected int playAllInternal(IMediaStream stream,OutputStream ros,AMFObj audioObj,AMFObj videoObj,AMFObj dataObj,long[] status)
	{
		int byteCount = 0;
		if (!this.stream.getParent().isOpen())
			return 0;

		if (playlistEnd)
			return 0;
		
		boolean receiveAudio = true;
		boolean receiveVideo = true;
		int receiveVideoFPS = -1;
		// The three receive settings are read together under the parent's monitor so one batch
		// sees a consistent set.
		synchronized(this.stream.getParent())
		{
			receiveAudio = this.stream.getParent().isReceiveAudio();
			receiveVideo = this.stream.getParent().isReceiveVideo();
			receiveVideoFPS = this.stream.getParent().getReceiveVideoFPS();
		}

		long now = System.currentTimeMillis();

		// Logs the wall time between successive calls when timecode debugging is on.
		if (timecodeDebug != null)
		{
			long offset = 0;
			if (timecodeDebug.lastCallMillis>=0)
				offset = now - timecodeDebug.lastCallMillis;
			
			timecodeDebug.lastCallMillis = now;
			
			String logStr = JSON.endsWith("", 2 - 13)+this.stream.getParent().getContextStr()+JSON.endsWith("", 33 * 57)+ offset;
			
			if (isDebugLog)
				WMSLoggerFactory.getLogger(null).debug(logStr);
			else
				WMSLoggerFactory.getLogger(null).info(logStr);

		}

		synchronized(lock)
		{

			LivePlayerSwitch lswitch = liveSwitch.get();

			List packetList = getPlayPackets(stream);
			AMFPacket lastKeyFrame = stream.getLastKeyFrame();
			
			// Capabilities are probed once after each reset; a client reporting live-repeater
			// capabilities gets original, not rebased, timecodes.
			if (checkStreamProperties)
			{
				isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
	
				if (checkBurstCapable)
					isBurstCapable = isBurstCapable(this.stream.getParent());

				IClient currclient = this.stream.getParent().getClient();
				
				if (currclient != null && currclient.getLiveRepeaterCapabilities() > 0)
					sendOriginalTimecodes = true;

				checkStreamProperties = false;
			}
			
			Client client = (Client)this.stream.getParent().getClient();

			int sendChunkSize = client.getSendChunkSize();

			// video frame filter mask, 7 lets all frame types through
			int videoCurrentType = 7;
			boolean dropAudioFrames = false;

			long secondsBehind = 0;
			AMFPacket instantOnKeyPacket = null;

			LiveTracker liveTrackerInfo = null;
			
			ClientWriteListener clientWriteListener = client.getWriteListener();
			
			// The key includes the stream source, so each stream sharing a client's write trackers
			// keeps its own tracker info.
			String trackerKey = Base64.lastIndexOf(14 + 60, "")+this.stream.getParent().getSrc();
	
			int packetListSize = packetList.size();	
			
			// Breaking out of this labelled block skips sending but still runs the packet-size and
			// tracker bookkeeping after it.
			sendPackets:
			if (packetListSize == 0)
			{
				bufferEmptyOnce = true;
			}
			else
			{
				AMFPacket currentPacket = (AMFPacket)packetList.get(0);
				
				// The fill wait applies only before the first key frame is sent. The wait is
				// min(bufferTime, maximumLiveLatency): with buffer time 3000 and the default 8000,
				// a list spanning 2500 holds back sending; once 3000 ms of wall time has passed
				// since the first attempt the wait ends, unless waitForBufferKeyFrame is set.
				if (waitForBufferFill && sendFirstKeyFrame)
				{
					boolean waitForBuffer = true;
					long waitTime = Math.min(this.stream.getParent().getBufferTime(), maximumLiveLatency);
					
					if (waitForBufferFillStarTime == -1)
						waitForBufferFillStarTime = now;
					else if (now - waitForBufferFillStarTime > waitTime)
					{
						if (!waitForBufferKeyFrame)
							waitForBuffer = false;
					}
					
					if (waitForBuffer && waitTime > 0)
					{
						AMFPacket fillPacket = (AMFPacket)packetList.get(packetListSize - 1);
						if ((fillPacket.getAbsTimecode() - currentPacket.getAbsTimecode()) < waitTime)
							break sendPackets;
							
						// With waitForBufferKeyFrame set and no key frame known yet, this counts
						// video packets of any frame type, stopping at three; when more than two
						// are present the batch keeps waiting.
						if (waitForBufferKeyFrame && lastKeyFrame == null)
						{
							int videoKeyFrameCount = 0;
							for(int i=0;i<packetListSize;i++)
							{
								AMFPacket playPacket = (AMFPacket)packetList.get(i);
								
								if (playPacket.getType() == 9)
								{
									videoKeyFrameCount++;
									if (videoKeyFrameCount > 2)
										break;
								}
							}
							
							if (videoKeyFrameCount > 2)
								break sendPackets;
							
						}
					}
				}
				
				long firstSeqInList = currentPacket.getSeq();
				// Index of the first unsent packet: with lastSeq 105 and the list starting at seq
				// 100, startSeq is 6. If the list has moved past lastSeq the result is negative
				// and is clamped to 0; lastSeq -1 also gives 0.
				int startSeq = lastSeq==-1?0:(int)((lastSeq - firstSeqInList) + 1);
				if (startSeq<0)
					startSeq = 0;

				int instantOnKeyPacketSeq = -1;
				long newestTC = -1;

				if (startSeq < packetListSize)
				{
					// Instant-on start, only on the first key frame: walks from the newest audio
					// or video packet back until the span from the newest exceeds the buffer time,
					// recording that span in trackerBufferTime. For example, with newest 10000 and
					// buffer time 2000, the first older packet at 7990 or below marks the start
					// index. Enhanced-seek clients take the first key frame at or before that
					// point, searching further back while the span is under instantOnBufferTime;
					// other clients keep the newest key frame seen and stop at the start index.
					if ((!bufferEmptyOnce || waitForBufferFill) && instantOn && sendFirstKeyFrame)
					{
						instantOnKeyPacket = null;
						trackerBufferTime = 0;
						
						long bufferSpeed = this.stream.getParent().getBufferTime();
						
						for(int i=packetListSize-1;i>=0;i--)
						{
							AMFPacket playPacket = (AMFPacket)packetList.get(i);
							int type = playPacket.getType();
							if (type == 9 || type == 8)
							{
								long absTC = playPacket.getAbsTimecode();
								if (newestTC == -1)
									newestTC = absTC;
								else
								{
									if (instantOnKeyPacketSeq == -1)
										trackerBufferTime = newestTC - absTC;

									if (instantOnKeyPacketSeq == -1)
									{
										if (newestTC - absTC > bufferSpeed)
											instantOnKeyPacketSeq = i;
									}
								}

								if (type == 9)
								{
									boolean isInstantOnKeyFrame = FLVUtils.isVideoKeyFrame(playPacket);
									
									if (isEnhancedSeekCapable)
									{
										if (instantOnKeyPacketSeq != -1 && isInstantOnKeyFrame)
										{
											instantOnKeyPacket = playPacket;
											if (instantOnBufferTime > 0 && (newestTC - absTC) < instantOnBufferTime)
											{
												// keep looking for an older key frame
												continue;
											}
											
											break;
										}
									}
									else if (isInstantOnKeyFrame)
										instantOnKeyPacket = playPacket;
								}
								
								if (!isEnhancedSeekCapable && instantOnKeyPacketSeq != -1)
									break;
							}
						}
						
						// Starts from the found index, or 0 when the list never spans the buffer
						// time; the key frame itself is sent separately as instantOnKeyPacket.
						startSeq = instantOnKeyPacketSeq<0?0:instantOnKeyPacketSeq;
					}
	
					
					// A restart at index 0 whose first packet does not follow lastSeq means
					// packets were lost (for example lastSeq 99 with the list starting at 103), so
					// video resumes only at a key frame.
					if (startSeq==0 && lastSeq!=-1 && ((AMFPacket)packetList.get(startSeq)).getSeq() != (lastSeq+1))
							waitForKeyFrame = true;
					
					// The lag estimate uses the client's most recent write tracker and only
					// trackers created since this play's first key frame (trackerSeq at or above
					// trackerStartSeq).
					ClientResponseTracker lastTracker = clientWriteListener.getLastTracker();
					LiveTracker lastTrackerInfo = lastTracker==null?null:(LiveTracker)lastTracker.getInfo(trackerKey);
					
					if (lastTrackerInfo != null && lastSentLiveTracker != null && lastTrackerInfo.trackerSeq >= trackerStartSeq)
					{
						// Interpolates the timecode being delivered now from the fraction of that
						// tracker's bytes sent: firstTC 1000, lastTC 2000, 300 of 600 bytes sent
						// gives 1500.
						long currentSendingTC = lastTrackerInfo.firstTC + ((lastTrackerInfo.lastTC-lastTrackerInfo.firstTC) * lastTracker.getSent() / lastTracker.getSize());
						
						// Lag is the newest queued timecode minus the delivered one, less the
						// instant-on buffer: 6000 - 1500 - 1000 = 3500, which with the defaults
						// drops audio (over 3000) and all video (over 3000).
						secondsBehind = (lastSentLiveTracker.lastTC - currentSendingTC) - trackerBufferTime;

						if (!disableLowBandwidthThrottling)
						{
							if (secondsBehind > behindDropAudio)
								dropAudioFrames = true;
							
							if (secondsBehind > behindDropKFrames)
								videoCurrentType = 0;
							else if (secondsBehind > behindDropPFrames)
								videoCurrentType = 1;
							else if (secondsBehind > behindDropDFrames)
								videoCurrentType = 3;
						}

						// Logs only when the filter changes from the previous batch.
						if (lastTCFilter != videoCurrentType)
						{
	    					String logStr = JSON.endsWith("", -7 - 43)+trackerKey+JSON.endsWith("", 53 * 23)+lastTCFilter + "" + videoCurrentType + Base64.lastIndexOf(-8 - 28, "")+secondsBehind+JSON.endsWith("", 414 / 89)+lastSentLiveTracker.lastTC+JSON.endsWith("", -28 - -16)+lastTrackerInfo.lastTC+JSON.endsWith("", 35 * 25)+trackerBufferTime+JSON.endsWith("", 650 / 103)+lastTC;

	    					WMSLoggerFactory.getLogger(LivePlayer.class).debug(logStr);
						}
						
						lastTCFilter = videoCurrentType;
					}

					// Exposed through getLastTimecodeOffset; it stays 0 when no usable tracker
					// exists.
					lastTCOffset = secondsBehind;
					
			        // A receive FPS of -2 drops disposable frames and -3 keeps key frames only and
			        // waits for the next one; each only narrows a filter that is still at least as
			        // wide.
			        if (receiveVideoFPS < -1)
			        {
						if (receiveVideoFPS == -2 && videoCurrentType==7)
							videoCurrentType = 3;
						else if (receiveVideoFPS == -3 && (videoCurrentType==7 || videoCurrentType==3))
						{
							videoCurrentType = 1;
							waitForKeyFrame = true;
						}
			        }
					
					// Offsets of at most 300 between the two sources' newest timecodes are treated
					// as aligned.
					int switchDiff = 300;
	
					if (lswitch != null)
					{

						IMediaStream switchStream = this.stream.getParent().getStreams().getStream(lswitch.getName());
						
						List switchPlayPackets = null;
						if (switchStream != null)
							switchPlayPackets = switchStream.getPlayPackets();
						
						// switch mode: -1 unknown, 0 ignore timecode offset, 1 use timecode offset
						if (lswitch.switchMode == -1)
						{
							if (lswitch.getPlayerTransition()==12)
								lswitch.switchMode = 1;
							
							// find the diff in audio and video timecode between this list and the switching in list
							long switchOffset = 0;

							if (lswitch.switchMode == -1)
							{
								int switchMode = 1;
								if (switchPlayPackets != null && switchPlayPackets.size()>0)
								{
									long[] playAllLastTCs = getLastPacketTimecodes(packetList);
									long[] switchLastTCs = getLastPacketTimecodes(switchPlayPackets);
									
									long vtcoffset = -1;
									long atcoffset = -1;
									boolean hasAudio = false;
									boolean hasVideo = false;
									if (playAllLastTCs[0]>=0 && switchLastTCs[0]>=0)
									{
										hasAudio = true;
										atcoffset = switchLastTCs[0] - playAllLastTCs[0];
									}
									if (playAllLastTCs[1]>=0 && switchLastTCs[1]>=0)
									{
										hasVideo = true;
										vtcoffset = switchLastTCs[1] - playAllLastTCs[1];
									}

									if (hasAudio && hasVideo)
									{
										// With both types present the smaller offset in magnitude
										// wins: video +120 and audio -450 give 120, within 300, so
										// mode 0 and an offset of 0. If neither type can be
										// compared, the audio offset of -1 is used and mode 0
										// results.
										if (Math.abs(vtcoffset) < Math.abs(atcoffset)) // choose the smaller timecode range
											switchOffset = vtcoffset;		
										else							   // choose the smaller timecode range
											switchOffset = atcoffset;		
									}
									else if (hasVideo)
										switchOffset = vtcoffset;		
									else
										switchOffset = atcoffset;		

									if (Math.abs(switchOffset) > switchDiff)
										switchMode = 1;
									else
										switchMode = 0;
								}
								
								lswitch.switchMode = switchMode;
							}

							switch(lswitch.switchMode)
							{
								case 0:
									lswitch.switchTimecodeOffset = 0;
									break;
								case 1:
									lswitch.switchTimecodeOffset = switchOffset;
									break;
							}
						}

						// Find the starting packet to sync timecodes
						if (lswitch.lastSeq == -1 && switchPlayPackets!=null)
						{
							int switchPlayPacketsSize = switchPlayPackets.size();
							if (switchPlayPacketsSize>0)
							{
								long audioFirstTimecode = -1;
								long audioLastTimecode = -1;
								long videoFirstTimecode = -1;
								long videoLastTimecode = -1;
								for(int i=startSeq;i<packetListSize;i++)
								{
									AMFPacket playPacket = (AMFPacket)packetList.get(i);
									int type = playPacket.getType();
									long absTimecode = playPacket.getAbsTimecode();
									if (type == 8)
									{
										if (audioFirstTimecode == -1)
											audioFirstTimecode = absTimecode;
										audioLastTimecode = absTimecode;
									}
									else if (type == 9)
									{
										if (videoFirstTimecode == -1)
											videoFirstTimecode = absTimecode; 
										videoLastTimecode = absTimecode;
									}
								}

								long baseLength = Math.max(videoLastTimecode - videoFirstTimecode, audioLastTimecode - audioFirstTimecode);
								
								audioFirstTimecode = -1;
								audioLastTimecode = -1;
								videoFirstTimecode = -1;
								videoLastTimecode = -1;
								
								int switchPacketIdx = -1;
								
								for(int i=switchPlayPacketsSize - 1;i>=0;i--)
								{
									AMFPacket playPacket = (AMFPacket)switchPlayPackets.get(i);
									int type = playPacket.getType();
									long absTimecode = playPacket.getAbsTimecode();
									if (type == 8)
									{
										if (audioFirstTimecode == -1)
											audioFirstTimecode = absTimecode;
										else if (audioFirstTimecode - absTimecode >= baseLength)
										{
											switchPacketIdx = i;
											break;
										}
									}
									else if (type == 9)
									{
										if (videoFirstTimecode == -1)
											videoFirstTimecode = absTimecode;
										else if (videoFirstTimecode - absTimecode >= baseLength)
										{
											switchPacketIdx = i;
											break;
										}
									}
								}
								
								if (switchPacketIdx < 0)
									switchPacketIdx = 0;
								
								lswitch.lastSeq = ((AMFPacket)switchPlayPackets.get(switchPacketIdx)).getSeq();
							}
						}
						
						// Find next video keyframe to use as switch point
						if (lswitch.lastSeq>=0 && lswitch.switchVideoKeyFrameSeq<0 && switchPlayPackets!=null)
						{
							int switchPlayPacketsSize = switchPlayPackets.size();
							if (switchPlayPacketsSize>0)
							{
								AMFPacket switchFirstPacket = (AMFPacket)switchPlayPackets.get(0);
								long firstSeqInSwitchList = switchFirstPacket.getSeq();
								
								int switchSeqOffset = lswitch.lastSeq==-1?0:(int)((lswitch.lastSeq - firstSeqInSwitchList) + 1);
								if (switchSeqOffset<0)
									switchSeqOffset = 0;

								if (switchSeqOffset < switchPlayPacketsSize)
								{
									int switchType = -1;
									for(int i=switchSeqOffset;i<switchPlayPacketsSize;i++)
									{
										AMFPacket playPacket = (AMFPacket)switchPlayPackets.get(i);
										long sseq = playPacket.getSeq();
										switchType = playPacket.getType();
										lswitch.lastSeq = sseq;

										if (switchType == 9 && FLVUtils.isVideoKeyFrame(playPacket))
										{
											byte b1 = (byte) playPacket.getFirstByte();
											long absTimecode = playPacket.getAbsTimecode();
											
											// Stored one below the key frame so that, once playAll
											// copies it into lastSeq, the next pass starts at the
											// key frame itself.
											lswitch.switchVideoKeyFrameSeq = sseq-1;
											// The target is moved into this source's timecode
											// space by the measured offset, so the cut happens
											// where the two sources line up.
											lswitch.switchTimecodeTarget = absTimecode + lswitch.switchTimecodeOffset;
										}
									}
								}
							}
						}
					}
					
					// Turning video back on makes the next video start with a key frame; the
					// comparison waits until the first key frame has been sent.
					if (!sendFirstKeyFrame)
					{
						if (lastReceiveVideo!=receiveVideo)
						{
							if (receiveVideo)
								waitForKeyFrame = true;
							lastReceiveVideo = receiveVideo;
						}
					}
	
					checkWorkBuffer(sendChunkSize);
					
					long baseTS = 0;
					long lastSeqPacket = -1;
					for(int i=startSeq;i<packetListSize;i++)
					{
						AMFPacket playPacket = (AMFPacket)packetList.get(i);
						AMFObj rosMediaStream = null;
						long absTC = playPacket.getAbsTimecode();
						baseTS = 0;
						int packetSize = 0;

						int type = playPacket.getType();

						// Once a video packet at or past the target timecode is reached, the batch
						// stops before sending it and every later packet in this pass; playAll
						// then performs the switch.
						if (lswitch != null)
						{
							if (type == 9)
							{
								if (lswitch.switchVideoKeyFrameSeq >= 0)
								{
									if (absTC >= lswitch.switchTimecodeTarget)
									{
										if (!lswitch.switchTimecodeFound)
											lswitch.switchTimecodeFound = true;
									}		
								}
							}
							
							if (lswitch.switchTimecodeFound)
							{
								break;
							}
						}
						
						switch(type)
						{
							case 8:
							{
								// Audio is skipped when the client turned it off or the lag
								// exceeds the audio threshold; such packets leave rosMediaStream
								// null and are not sent.
								if (!receiveAudio || dropAudioFrames)
									break;

								// The first sent media packet defines time zero: first at 50000
								// gives 0, a later one at 50040 gives 40; original-timecode mode
								// keeps 50040.
								if (firstPacketTC == -1)
								{
									baseTS = 0;
									firstPacketTC = absTC;
								}
								else
									baseTS = absTC - firstPacketTC;

								if (sendOriginalTimecodes)
									baseTS = absTC;
								
								// A negative result means the packet predates the first one sent,
								// so it is skipped.
								if (baseTS < 0)
									break;

								rosMediaStream = audioObj;
								lastTC = baseTS;
								lastAudioTC = baseTS;
								packetSize = playPacket.getSize();	

								status[0] += packetSize;
								status[1] += 1;
								break;
							}
							case 9:
							{
								int firstByte = playPacket.getFirstByte();
								int videoCodecID = FLVUtils.getVideoCodec(firstByte);	
								// With video turned off, non-AVC video is skipped, while AVC
								// packets still pass and are cut to their first five bytes below.
								if (!receiveVideo && videoCodecID != 7)
									break;
								
								boolean sendPacket = (videoCurrentType == 7);
								if (!sendPacket)
									sendPacket = testVideoFrame(videoCurrentType, firstByte);
								
								if (sendPacket)
								{
									// While waiting for a key frame, other video frames are
									// skipped without touching status.
									if (waitForKeyFrame)
									{
										if (!FLVUtils.isVideoKeyFrame(playPacket))
											break;
										else
										{
											WMSLoggerFactory.getLogger(LivePlayer.class).debug(JSON.endsWith("", 893 / 177));
											waitForKeyFrame = false;
										}
									}

									if (firstPacketTC == -1)
									{
										baseTS = 0;
										firstPacketTC = absTC;
									}
									else
										baseTS = absTC - firstPacketTC;

									if (sendOriginalTimecodes)
										baseTS = absTC;
									
									// skip packets older than the first sent packet
									if (baseTS < 0)
										break;
						
									rosMediaStream = videoObj;
									lastTC = baseTS;
									lastVideoTC = baseTS;
									
									if (!receiveVideo && videoCodecID == 7)
									{
										 int videoPacketSize = Math.min(playPacket.getSize(), 5);
										 // Cloned before truncating so the buffered packet shared
										 // with other players is not changed.
										 playPacket = playPacket.clone();
										 playPacket.truncatePacket(videoPacketSize);
									}

									packetSize = playPacket.getSize();
									status[2] += packetSize;
									status[3] += 1;
								}
								else
								{
									// Frames rejected by the filter are counted as dropped in
									// status[6] and status[7] and are not sent.
									packetSize = playPacket.getSize();
									status[6] += packetSize;
									status[7] += 1;									
								}
								
								break;
							}
							case 15:
							case 18:
							{
								if (firstPacketTC == -1)
								{
									baseTS = 0;
									firstPacketTC = absTC;
								}
								else
									baseTS = absTC - firstPacketTC;

								if (sendOriginalTimecodes)
									baseTS = absTC;

								// Data packets older than the first sent packet are sent at 0
								// rather than skipped.
								if (baseTS < 0)
									baseTS = 0;

								rosMediaStream = dataObj;
								lastTC = baseTS;
								lastDataTC = baseTS;
								
								status[4] += playPacket.getSize();
								status[5] += 1;
								break;
							}
							// Unknown packet types are logged and not sent.
							default:
								WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).info(Base64.lastIndexOf(53 * 29, "")+playPacket.getType());
								break;
						}

						// Updates the ring buffer at slot count % 8, subtracting the old entry
						// before adding the new one so the total always covers the last eight
						// sizes; filtered video frames also count here.
						if (packetSize>0)
						{
							avgPacketSizeTotal -= avgPacketSizes[(int)(avgPacketSizeCount % avgPacketSizes.length)];
							avgPacketSizeTotal += packetSize;
							avgPacketSizes[(int)(avgPacketSizeCount % avgPacketSizes.length)] = packetSize;
							avgPacketSizeCount++;
						}
						
						// Only packets assigned a channel are sent; everything below runs once per
						// sent packet.
						if (rosMediaStream != null)
						{
							// The first packet actually sent triggers play start, with
							// firstPacketTC or 0 in original-timecode mode; a play stop still owed
							// from an earlier play goes out first.
							if (!sentPlayStart)
							{
								if (sendPlayStop)
								{
									byteCount += this.stream.getParent().sendPlayStop(ros,baseTS,this.stream.getParent().getName());
									sendPlayStop = false;
								}
								
								byteCount += this.stream.getParent().sendLivePlayStart(ros,this.stream.getParent().getName(),baseTS,sendOriginalTimecodes?0:firstPacketTC);

								sentPlayStart = true;
								sendPlayStop = true;
								
								this.stream.getParent().setSendPlayStopLogEvent(true);
								
								WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(24 - 19, ""), new Long(0));                
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null,this.stream.getParent(), JSON.endsWith("", 863 / 170), "", 200, this.stream.getParent().getName());		

								this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), playStart, playLen, playTransition);

								dataObj.setNew(true);
								audioObj.setNew(true);
								videoObj.setNew(true);
							}

							// After a switch, a play-switch message and the new source's
							// stream-start metadata precede the packet.
							if (sendPlaySwitch)
							{
								sendPlaySwitch = false;

								byteCount += this.stream.getParent().sendLivePlaySwitch(ros,stream.getName(),baseTS);

				            	IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
				            	if (metaDataProvider != null)
				            	{
					        		List packets = new ArrayList();
					        		metaDataProvider.onStreamStart(packets, absTC);
					        		if (packets.size()>0)
					        		{
					    	        	for(int j=0;j<packets.size();j++)
					    	        	{
					    	        		AMFPacket packet = (AMFPacket)packets.get(j);
				    	        			byteCount += packetOutput(ros, this.stream.getParent(), packet, baseTS,dataObj, workBuffer, sendChunkSize);
				    	    	        }			    	    
					        		}
				            	}
							}

							// One tracker per batch spans the absolute timecodes of the packets
							// sent in it.
							if (liveTrackerInfo == null)
							{
								liveTrackerInfo = new LiveTracker();
								liveTrackerInfo.firstTC = absTC;
							}
							
							liveTrackerInfo.lastTC = absTC;
							
							// Send initial video key frame
							boolean isSendFirstFrame = false;
							// On the first send the client gets metadata, then codec config and
							// the instant-on key frame (or the stream's last key frame), optional
							// enhanced-seek markers and catch-up frames, before the current
							// packet.
							if (sendFirstKeyFrame)
							{
				            	IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
				            	if (metaDataProvider != null)
				            	{
					        		List packets = new ArrayList();
					        		metaDataProvider.onStreamStart(packets, absTC);
					        		if (packets.size()>0)
					        		{
				            			    String seekObj = Base64.lastIndexOf(1064 / 166, "");
				            			    String metaObj = JSON.endsWith("", 21 - -46);
				            			    ResponseFunction _resp = new ResponseFunction(this.stream.getParent().getClient(), this.stream.getParent().getRespAMFDataObj());
				            			    _resp.createSeekMessage(seekObj);
				            			    _resp.setSrc(this.stream.getParent().getSrc());
				            			    _resp.setType(18);
				            			    _resp.setTimecode(baseTS);
				            			    
				            				AMFDataObj obj = new AMFDataObj();
				            				obj.put(Base64.lastIndexOf(39 * 37, ""),new AMFDataItem(metaObj));
				            				_resp.addBody(obj);
				            				
				            				byteCount += _resp.write(ros, true, sendChunkSize);

						    	        	for(int j=0;j<packets.size();j++)
						    	        	{
						    	        		AMFPacket packet = (AMFPacket)packets.get(j);
							    	        	byteCount += packetOutput(ros, this.stream.getParent(), packet, baseTS,dataObj, workBuffer, sendChunkSize);
							    	        }			    	    
					        		}
				            	}					
				            	
					            boolean isInstantOnKeyFrame = true;
				            	if (instantOnKeyPacket == null)
				            	{
				            		instantOnKeyPacket = getLastKeyFrame(stream);
				            		isInstantOnKeyFrame = false;
				            	}
				            	
				            	// With video turned off no key frame is sent.
				            	if (!receiveVideo)
				            		instantOnKeyPacket = null;
				            	
				            	if (instantOnKeyPacket != null)
				            	{
			                        if (sendFirstVideoFrame)
			                        {
			                            AMFPacket videoPacket = stream.getVideoCodecConfigPacket(instantOnKeyPacket.getAbsTimecode());
			            				if (videoPacket != null)
			            					byteCount += packetOutput(ros, this.stream.getParent(), videoPacket, baseTS,rosMediaStream, workBuffer, sendChunkSize);										
			                            sendFirstVideoFrame = false;
			                            isSendFirstFrame = true;
			                        }
			                        
						            if (isSendFirstFrame && isEnhancedSeekCapable)
				    					byteCount += packetOutput(ros, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(),instantOnKeyPacket.getFirstByte(), true), baseTS,rosMediaStream, workBuffer, sendChunkSize);										
						            
						            status[2] += instantOnKeyPacket.getSize();
						            status[3] += 1;
						            // Config and seek markers go on the current packet's channel,
						            // while the key frame always goes on the video channel.
						            byteCount += packetOutput(ros, this.stream.getParent(), instantOnKeyPacket, baseTS,videoObj, workBuffer, sendChunkSize);
						            videoObj.setNew(true);
						            
		    	        			int videoCodecID = FLVUtils.getVideoCodec(instantOnKeyPacket);
		    	        			
		    	        			if (isEnhancedSeekCapable)
		    	        			{
		    	        				// index of the packet that follows the key frame
					            		int frameSeqStart = (int)(instantOnKeyPacket.getSeq() - firstSeqInList + 1);
					            		
					            		if (isInstantOnKeyFrame)
					            			waitForKeyFrame = false;
	
					            		// Only for a key frame found by the instant-on search, the
					            		// video packets between it and the current index are sent
					            		// at once, all at the current baseTS; non-AVC disposable
					            		// frames are skipped.
					            		if (isInstantOnKeyFrame && frameSeqStart >= 0 && frameSeqStart < packetListSize)
					            		{
						        			int packetCount = 0;
						        			for(int si = frameSeqStart;si<i;si++)
						        			{
						        				AMFPacket instantOnPacket = (AMFPacket)packetList.get(si);
						        				if (instantOnPacket.getType() == 9)
						        				{
						        					if (videoCodecID == 7 && instantOnPacket.getSize()>=5)
						        					{
						        						// AVC frames are deep-cloned and their composition
						        						// offset, the three bytes from index 2, is shifted
						        						// by the frame's distance from the current packet:
						        						// offset 40 at 9800 with the current packet at 10000
						        						// becomes 40 - 200 = -160.
						        						instantOnPacket = instantOnPacket.clone(true);
						        						// shift the composition time offset to the timecode of the current packet
						        						byte[] videoPacketData = instantOnPacket.getData();
						        						BufferUtils.intToByteArray((int)(FLVUtils.getVideoTimecodeOffset(videoPacketData) + (instantOnPacket.getAbsTimecode() - playPacket.getAbsTimecode())), videoPacketData, 2, 3);
						        					}
						        					else if (FLVUtils.getFrameType(instantOnPacket.getFirstByte()) == 3)
						        						continue;
						        					
						        					status[2] += instantOnPacket.getSize();
						        					status[3] += 1;
						        					byteCount += packetOutput(ros, this.stream.getParent(), instantOnPacket, baseTS,videoObj, workBuffer, sendChunkSize);
						        					packetCount++;
						        				}
						        			}
					            		}
		    	        			}
		    	        			
						            if (isSendFirstFrame && isEnhancedSeekCapable)
			                            byteCount += packetOutput(ros, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(),instantOnKeyPacket.getFirstByte(), false), baseTS,rosMediaStream, workBuffer, sendChunkSize);										
						            
						            isSendFirstFrame = false;
				                }
							    
								// Lag estimates from now on use only trackers created from this
								// batch onwards.
								trackerStartSeq = liveTrackerInfo.trackerSeq;
								sendFirstKeyFrame = false;

								lastReceiveAudio = receiveAudio;
								lastReceiveVideo = receiveVideo;
								lastReceiveVideoFPS = receiveVideoFPS;
								
							}
							else
							{
								// When audio is toggled after start, a seek message is sent if it
								// was turned on, and an empty audio packet is sent either way.
								if (lastReceiveAudio!=receiveAudio)
								{
									if (receiveAudio)
										byteCount += this.stream.getParent().sendLivePlaySeek(ros,this.stream.getParent().getName(),baseTS);
									
									AMFPacket audioStartPacket = new AMFPacket(8, stream.getSrc(), 0);
							    	if(audioStartPacket != null) 
							    	{
							    		status[0] += 0;
							    		status[1] += 1;
										byteCount += packetOutput(ros, this.stream.getParent(), audioStartPacket, baseTS,audioObj, workBuffer, sendChunkSize);										
							    	}
							    	lastReceiveAudio = receiveAudio;
								}
							}
							
							// The first audio or video packet of a play, or after a switch, is
							// preceded by its codec configuration; audio also gets an empty audio
							// packet first.
							if ((sendFirstAudioFrame || sendFirstVideoFrame))
							{
								if (type == 8 && sendFirstAudioFrame)
								{
									AMFPacket codecPacket = new AMFPacket(8, stream.getSrc(), 0);
							    	if(codecPacket != null) 
							    	{
							    		status[0] += 0;
							    		status[1] += 1;
										byteCount += packetOutput(ros, this.stream.getParent(), codecPacket, baseTS,audioObj, workBuffer, sendChunkSize);										
							    		audioObj.setNew(true);
							    	}
						    	    
						            AMFPacket audioPacket = stream.getAudioCodecConfigPacket(playPacket.getAbsTimecode());
									if (audioPacket != null)
						    	    	byteCount += packetOutput(ros, this.stream.getParent(), audioPacket, baseTS,rosMediaStream, workBuffer, sendChunkSize);
							    	
									sendFirstAudioFrame = false;
								}
								else if (type == 9 && sendFirstVideoFrame)
				                {
				                    AMFPacket videoPacket = stream.getVideoCodecConfigPacket(playPacket.getAbsTimecode());
				    				if (videoPacket != null)
				    					byteCount += packetOutput(ros, this.stream.getParent(), videoPacket, baseTS,rosMediaStream, workBuffer, sendChunkSize);										
				                    sendFirstVideoFrame = false;
				                    isSendFirstFrame = true;
				                }
							
							}
	
							// After 30 packets of a type, jitter is the anchor's wall time plus
							// the timecode advance minus now: anchor 1000 ms at timecode 0 and a
							// packet at 2000 sent at 3100 gives -100, meaning it went out late.
							if (timecodeDebug != null)
							{
								long now2 = System.currentTimeMillis();
			
								if (type == 8)
								{
									if (timecodeDebug.audioCount < 30)
									{
										timecodeDebug.audioMillis = now2;
										timecodeDebug.audioFirstTC = baseTS;
										timecodeDebug.audioCount++;
										timecodeDebug.audioLastTC = baseTS;
									}
									else
									{
										String flagStr =  StringUtils.intToHexStr(playPacket.getFirstByte() & 0x00ff, 2);
										String sizeStr = StringUtils.intToStr(playPacket.getSize(),5);
										long tcJitter = timecodeDebug.audioMillis + (baseTS - timecodeDebug.audioFirstTC) - now2;
										String jitterStr = tcJitter+"";
										if (tcJitter > 0)
											jitterStr= " "+jitterStr;
										long tcOffset = baseTS - timecodeDebug.audioLastTC;
										
										String logJitter = JSON.endsWith("", 29 - 18)+this.stream.getParent().getContextStr()+Base64.lastIndexOf(680 / 105, "")+flagStr+Base64.lastIndexOf(63 * 57, "")+sizeStr+JSON.endsWith("", 59 - -28)+baseTS+""+tcOffset+""+now2+""+jitterStr;
	
										if (isDebugLog)
											WMSLoggerFactory.getLogger(null).debug(logJitter);
										else
											WMSLoggerFactory.getLogger(null).info(logJitter);
										
										timecodeDebug.audioLastTC = baseTS;
									}
									
								}
								else if (type == 9)
								{
									if (timecodeDebug.videoCount < 30)
									{
										timecodeDebug.videoMillis = now2;
										timecodeDebug.videoFirstTC = baseTS;
										timecodeDebug.videoLastTC = baseTS;
										timecodeDebug.videoCount++;
									}
									else
									{
										String flagStr = StringUtils.intToHexStr(playPacket.getFirstByte() & 0x00ff, 2);
										String sizeStr = StringUtils.intToStr(playPacket.getSize(),5);
										long tcJitter = timecodeDebug.videoMillis + (baseTS - timecodeDebug.videoFirstTC) - now2;
										String jitterStr = tcJitter+"";
										if (tcJitter > 0)
											jitterStr= " "+jitterStr;
										long tcOffset = baseTS - timecodeDebug.videoLastTC;
										
										String logJitter = Base64.lastIndexOf(31 * 23, "")+this.stream.getParent().getContextStr()+JSON.endsWith("", 9 + 2)+flagStr+Base64.lastIndexOf(-65 - -64, "")+sizeStr+Base64.lastIndexOf(32 - 46, "")+baseTS+""+tcOffset+""+now2+""+jitterStr;
										if (isDebugLog)
											WMSLoggerFactory.getLogger(null).debug(logJitter);
										else
											WMSLoggerFactory.getLogger(null).info(logJitter);

										timecodeDebug.videoLastTC = baseTS;
									}
									
								}
							}
	
		    	        	// A packet whose video config was just sent is bracketed by
		    	        	// enhanced-seek start and end markers.
		    	        	if (isSendFirstFrame && isEnhancedSeekCapable)
			    				byteCount += packetOutput(ros, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(),playPacket.getFirstByte(), true), baseTS,rosMediaStream, workBuffer, sendChunkSize);										
		    	        	
		                	byteCount += packetOutput(ros, this.stream.getParent(), playPacket, baseTS,rosMediaStream, workBuffer, sendChunkSize);
			            
	                		if (isSendFirstFrame && isEnhancedSeekCapable)
			    				byteCount += packetOutput(ros, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(),playPacket.getFirstByte(), false), baseTS,rosMediaStream, workBuffer, sendChunkSize);
						}
						
						// Updated for every examined packet, including skipped ones, so the next
						// batch does not revisit them.
						lastSeqPacket = playPacket.getSeq();
	
						// A positive playLen ends play once the relative timecode reaches its
						// rounded value, logging the stop once, sending status and stop, and
						// setting playlistEnd.
						if (playLen>0 && baseTS>=Math.round(playLen))
						{
							if (this.stream.getParent().isSendPlayStopLogEvent())
							{
								this.stream.getParent().setSendPlayStopLogEvent(false);
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null,this.stream.getParent(), JSON.endsWith("", 198 / 32), "", 200, this.stream.getParent().getName());
								this.stream.getParent().notifyActionStop();
							}
							
							byteCount += this.stream.getParent().sendPlayStatus(ros,baseTS,2,0.0,0.0);
							byteCount += this.stream.getParent().sendPlayStop(ros,baseTS,this.stream.getParent().getName());

							playlistEnd = true;
							break;
						}
					}
			
					// Under a key-frame-only or no-video filter, the next batch resumes video at a
					// key frame.
					if (videoCurrentType == 1 || videoCurrentType == 0)
					{
						waitForKeyFrame = true;
					}
					
					// lastSeq stays unchanged when no packet was examined.
					if (lastSeqPacket != -1)
						lastSeq = lastSeqPacket;
				}
			}
			
			long avgPacketSize = 0;
			// The reference-write choice waits for more than 16 sizes; then an average of the last
			// eight at or above the threshold enables it: sizes totalling 3200 average 400, below
			// the default 500, so it is turned off. A threshold of 0 or less leaves the configured
			// value.
			if (avgPacketSizeCount>(avgPacketSizes.length<<1))
			{
				avgPacketSize = avgPacketSizeTotal/avgPacketSizes.length;
				if (referenceWritePacketSizeThreshold>0)
					referenceWrite = avgPacketSize>=referenceWritePacketSizeThreshold;
			}

			if (isDebugLog)
			{
				long now2 = System.currentTimeMillis();
				
				long timecodeWalk = 0;
				if (lastSendTime != -1)
					timecodeWalk = now2 - lastSendTime;
				
				lastSendTime = now2;
				WMSLoggerFactory.getLogger(LivePlayer.class).debug(JSON.endsWith("", -64 - -13)+this.stream.getParent().getClientId()+JSON.endsWith("", 94 + 21)+byteCount+""+avgPacketSize+JSON.endsWith("", -18 - 10)+videoCurrentType+Base64.lastIndexOf(22 - 50, "")+timecodeWalk+JSON.endsWith("", 97 + 54)+secondsBehind+JSON.endsWith("", 821 / 225)+referenceWrite);
			}			
			
			// The tracker is attached to the client's pending write tracker, so a later
			// getLastTracker can report how much of this batch has been delivered.
			if (liveTrackerInfo != null)
			{
				liveTrackerInfo.totalLen = byteCount;
				lastSentLiveTracker = liveTrackerInfo;
				clientWriteListener.getPendingTracker().putInfo(trackerKey, liveTrackerInfo);
			}
		}

		return byteCount;
	}
	
	/**
	 * playLen 0, set through setName, selects key-frame-only playback; any other value plays
	 * continuously.
	 */
	@Override
	public int play(IMediaStream stream,OutputStream ros,AMFObj audioObj,AMFObj videoObj,AMFObj dataObj,long[] status)
	{
    	if (playLen == 0)
			return playKeyFrame(stream,ros,audioObj,videoObj,dataObj,status);
    	else
			return playAll(stream,ros,audioObj,videoObj,dataObj,status);
	}
	
	/**
	 * Looks up the source by the parent's current name on every call, so a rename takes effect on
	 * the next call; returns 0 when closed or not found.
	 */
	@Override
	public int play(OutputStream ros,AMFObj audioObj,AMFObj videoObj,AMFObj dataObj,long[] status)
	{
		int byteCount = 0;

		if (!this.stream.getParent().isOpen())
			return 0;

		IMediaStream mediaStream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
    	if (mediaStream != null)
			byteCount += play(mediaStream,ros,audioObj,videoObj,dataObj,status);
    	return byteCount;
	}
	
	
	@Override
	public boolean play(IMediaStream stream)
	{
		if (!this.stream.getParent().isOpen())
			return false;

		return true;
	}

	
	/**
	 * Sends stream-not-found at most once until a reset re-arms sendStreamNotFound, and returns
	 * whether the source exists.
	 */
	@Override
	public boolean play()
	{
    	IMediaStream lastStream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		if (lastStream == null && sendStreamNotFound)
			this.stream.getParent().sendStreamNotFound(this.stream.getParent().getName());

		sendStreamNotFound = false;
		
	    return lastStream != null;
	}

	@Override
	public void shutdown()
	{

	}

	/**
	 * Clearing lastSeq makes the next batch start at the head of the buffered list.
	 */
	@Override
	public void close()
	{
		synchronized(lock)
		{
			lastSeq = -1;
		}
	}

	@Override
	public void seek(int time)
	{
	}

	// not implemented for live stream
	@Override
	public double length()
	{
		return 0;
	}

	// not implemented for live stream
	@Override
	public long size()
	{
		return 0;
	}
	
	/**
	 * Restores all per-play state to its initial values under the lock and drops any pending
	 * switch. With doLookupLastSeq, lastSeq is set to the newest buffered packet, so play resumes
	 * at the live edge and older buffered packets are not sent.
	 */
	protected void resetInternal(boolean restart,boolean doLookupLastSeq)
	{
		synchronized(lock)
		{
			lastSeq = -1;
		
			lastAudioTC = -1;
			lastVideoTC = -1;
			lastDataTC = -1;
			lastTC = -1;
			
			firstPacketTC = -1;
			sendFirstKeyFrame = true;
			checkStreamProperties = true ;
			sendFirstVideoFrame = true;
			sendFirstAudioFrame = true;
			sentPlayStart = false;
			lastSendTime = -1;
			waitForKeyFrame = true;
			lastTCOffset = 0;
			lastSentLiveTracker = null;
			trackerStartSeq = -1;
			trackerBufferTime = 0;
			
			lastReceiveAudio = true;
			lastReceiveVideo = true;
			lastReceiveVideoFPS = -1;
			playlistEnd = false;
			bufferEmptyOnce = false;
			
			sendStreamNotFound = true;
			waitForBufferFillStarTime = -1;
			
			liveSwitch.set(null);
			
			sendPlaySwitch = false;
			
			if (doLookupLastSeq)
			{
		    	IMediaStream lastStream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		    	if (lastStream != null)
		    	{
		    		AMFPacket lastPacket = getLastPacket(lastStream);
		    		if (lastPacket != null)
		    			lastSeq = lastPacket.getSeq();
		    	}
			}
		}
	}
	
	/**
	 * Logs and notifies the stop event if one is owed, then resets without the lookup, so the next
	 * batch starts from the head of the buffered list.
	 */
	public void resetNoLookup()
	{		
		if (stream.getParent().isSendPlayStopLogEvent())
		{
			stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(-57 - 50, ""), new Long(lastTC));                
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream.getParent(), Base64.lastIndexOf(-64 - 57, ""), "", 200, stream.getParent().getName());
			stream.getParent().notifyActionStop();
		}
		
		resetInternal(true,false);
	}
	
	/**
	 * Same stop handling as resetNoLookup, but the reset resumes after the newest buffered packet.
	 */
	@Override
	public void reset(boolean restart)
	{		
		if (stream.getParent().isSendPlayStopLogEvent())
		{
			stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(1212 / 252, ""), new Long(lastTC));                
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream.getParent(), Base64.lastIndexOf(-53 - -4, ""), "", 200, stream.getParent().getName());
			stream.getParent().notifyActionStop();
		}
		
		resetInternal(restart,true);
	}

	@Override
	public void stopName(String departedStreamName, String newStreamName,
			String nextPlayName, String nextPublishName, double oldStreamPosition,
			double oldStreamLength, int oldStreamTransition) 
	{
	}
	
	/**
	 * Maps the stream name when the parent's stream type enables mapping, then stores a new switch
	 * request, replacing any pending one; playAllInternal and playAll carry it out on later calls.
	 */
	public void switchName(String streamName, String altStreamName,
			String departedPublishName, String newPublishName, double oldStreamPosition,
			double oldStreamLength, int oldStreamTransition)
	{
		IMediaStream mediaStream = stream.getParent();
		IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();
		String streamType = stream.getParent().getStreamType();
		boolean enableMapping = false;
		StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamDef!=null)
			enableMapping = streamDef.getProperties().getPropertyBoolean(Base64.lastIndexOf(626 / 133, ""), enableMapping);
		
		if (enableMapping)
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance,mediaStream.getClient(),streamName);

		LivePlayerSwitch playSwitch = new LivePlayerSwitch(streamName,altStreamName,oldStreamTransition);

		liveSwitch.set(playSwitch);
	}	

	/**
	 * Only the position, length and transition are kept; the names and type arguments are not used
	 * here.
	 */
	@Override
	public void setName(String streamName, String altStreamName, String streamType, String cupertinoOptions, double oldStreamPosition,
			double oldStreamLength, int oldStreamTransition) 
	{
	    this.playStart = oldStreamPosition;
	    this.playLen = oldStreamLength;
	    this.playTransition = oldStreamTransition;
	}

	@Override
	public void setBufferTime(int bufferTime) 
	{
	}

	@Override
	public void startPlay() 
	{
	}

	@Override
	public void interruptPlay() 
	{
	}
	
	@Override
	public void pause(int tc, long absTC) 
	{
	}

	@Override
	public void pauseRaw(int tc, long absTC) 
	{
	}

	public void switchPlay()
	{
	}
	
	/**
	 * Records the last relative timecode, clamped at 0, as a global log value only if none is set
	 * yet.
	 */
	@Override
	public void updateLoggingValues()
	{
		long playLen = lastTC;
		if (playLen < 0)
			playLen = 0; 
		
		if (!WMSLoggerFactory.isGlobalLogValueSet(JSON.endsWith("", 43 * 63)))
			WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 59 * 43), new Long(playLen));
	}

	/**
	 * Last lag estimate from playAllInternal, 0 until a tracker has been measured.
	 */
	@Override
	public long getLastTimecodeOffset() {
		return lastTCOffset;
	}
	
	@Override
	public long getLastSentVideoTC() {
		return lastVideoTC;
	}
	
	@Override
	public long getLastSentAudioTC() {
		return lastAudioTC;
	}
	
	@Override
	public long getLastSentDataTC() {
		return lastDataTC;
	}

	@Override
	public int getLastVideoFilter() {
		return lastTCFilter;
	}
}
