/*
 * Records a published stream by rebuilding audio, video and data packets from fragments and
 * queuing each track with timecodes stored as deltas from that track's previous packet. Each
 * finished packet goes through flushPackets, which keeps running end times, picks a sync time and,
 * once enough media lies past it, hands a chunk of queued lists to a MediaStreamRecordWriter run
 * on a one-thread executor. The newest packets stay queued for the next chunk. Chunks are cut only
 * after startPublishing has set publishing. publish() sends the rest as the final chunk, waits for
 * the writer to stop, takes its duration and resets all recording state.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;
import com.lanteza.wms.stream.live.LiveReceiver;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RecordReceiver
{

	/**
	 * Minimum chunk span in milliseconds; flushPackets uses the larger of this and the stream's
	 * buffer time.
	 */
	public static final int RECORD_CHUNKTIME = 5000;
	IMediaStream stream = null;
	
	/**
	 * Holds the packet being rebuilt for each track, sized to the full packet length on its first
	 * fragment, and null between packets.
	 */
	private ByteBuffer audioBuffer = null;
	private ByteBuffer videoBuffer = null;
	private ByteBuffer dataBuffer = null;

	/**
	 * Parallel lists per track: entry i of a packet list pairs with entry i of its time list, and
	 * for data with entry i of dataTypes. Whole lists are handed to the writer when a chunk is cut
	 * and replaced with new ones.
	 */
	private List audioPackets = new ArrayList(); 
	private List videoPackets = new ArrayList();
	private List dataPackets = new ArrayList();
	private List audioTimes = new ArrayList(); 
	private List videoTimes = new ArrayList();
	private List dataTimes = new ArrayList();
	private List dataTypes = new ArrayList();

	/**
	 * Absolute timecode of each track's last finished packet, or -1 before the first; used to turn
	 * absolute timecodes into deltas.
	 */
	private long lastAudioTime = -1;
	private long lastVideoTime = -1;
	private long lastDataTime = -1;
	
	/**
	 * firstXTime is a track's first queued value, which equals the absolute timecode of its first
	 * packet; XEndTime is the running sum of deltas. For timecodes 1000, 1040 and 1080 the deltas
	 * are 1000, 40 and 40, giving first 1000 and end 1080.
	 */
	private long audioEndTime = -1;
	private long firstAudioTime = -1;
	private long videoEndTime = -1;
	private long dataEndTime = -1;
	private long firstVideoTime = -1;
	private long firstDataTime = -1;
	
	/**
	 * Packets counted per track since the last reset; flushPackets tests them to see whether a
	 * track has started, and publish tests them for an empty recording.
	 */
	private int audioCount = 0;
	private int videoCount = 0;
	private int dataCount = 0;
	
	/**
	 * syncTime marks the start of the current chunk window and stays -1 until chosen; startTime is
	 * the earliest first time among tracks, set when the first chunk is cut.
	 */
	private long syncTime = -1;
	private long startTime = -1;

	private boolean firstChunk = true;
	
	/**
	 * Whether the first time entry of each track has been set up, either by the first-chunk
	 * adjustment or by subtracting timeOffset later.
	 */
	private boolean audioHeaderSent = false;
	private boolean videoHeaderSent = false;
	private boolean dataHeaderSent = false;
	
	/**
	 * Value returned by FLVUtils.adjustFirstPacketTCs for the first chunk; it is subtracted from
	 * the first time of any track that starts in a later chunk.
	 */
	private long timeOffset = 0;
	private long duration = 0;
	
	private ThreadPoolExecutor executor = null; 
	private MediaStreamRecordWriter writerTask = null;
	private IMediaWriter mediaWriter = null;
   
	/**
	 * Packets are queued only while recording is set; publish clears it when done, and
	 * startPublishing then resets state before recording again.
	 */
	private boolean recording = true;
	private boolean publishing = false;
	private boolean versionFile = false;
	private boolean waitForVideoKeyFrame = false;

	/**
	 * Guards the two codec ids, which are set on the packet path and read through the getters.
	 */
	private Object codecLock = new Object();
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	
	public RecordReceiver(IMediaStream stream)
	{
		this.stream = stream;
	}
	
	/**
	 * One core and one maximum thread with an unbounded queue, so writer runs are serial; built
	 * lazily so a fresh executor follows each shutdownExecutor.
	 */
	private final ThreadPoolExecutor getExecutor()
	{
		if(executor == null)
		{
			executor = new ThreadPoolExecutor(1, 1, 3000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
		}
		return executor;		
	}
	    
	/**
	 * shutdown() stops new tasks but lets queued ones finish; clearing the field makes the next
	 * getExecutor build a new pool.
	 */
	private final void shutdownExecutor()
	{
		if(executor != null)
		{
			try
			{
				executor.shutdown();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.lastIndexOf(-4-6, "") + e.toString());
			}
		}
		executor = null;
	}
	    

	/**
	 * The writer is chosen from the vhost's writers by the lowercased stream extension;
	 * versionFile and waitForVideoKeyFrame are copied now, so later setter calls only reach
	 * writers created afterwards.
	 */
	private final IMediaWriter createWriter(IMediaStream stream)
	{
		String ext = stream.getExt().toLowerCase();
		IMediaWriter mediaIO = null;
		mediaIO = MediaWriterFactory.getInstance(stream.getStreams().getVHost().getMediaWriters(),ext, stream);
		mediaIO.setVersionFile(versionFile);
		mediaIO.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
		return mediaIO;
	}
	
	
	public void init()
	{
		recording = true;
	}
	
	public void startPublishing()
	{
		if(!recording)
			resetRecord();
		
		recording = true;
		publishing = true;
	}

	
	public void stopPublishing()
	{
	}
	
	
	/**
	 * Clears queues, timing and chunk state and drops the writer and task so the next openWriter
	 * makes new ones; partial packet buffers, codec ids, duration and the executor are left alone.
	 */
	public void resetRecord()
	{
		audioPackets = new ArrayList();
		videoPackets = new ArrayList();
		dataPackets = new ArrayList();
		audioTimes = new ArrayList();
		videoTimes = new ArrayList();
		dataTimes = new ArrayList();
		dataTypes = new ArrayList();
	
		lastAudioTime = -1;
		lastVideoTime = -1;
		lastDataTime = -1;
		
		audioEndTime = -1;
		firstAudioTime = -1;
		videoEndTime = -1;
		dataEndTime = -1;
		firstVideoTime = -1;
		firstDataTime = -1;
		
		audioCount = 0;
		videoCount = 0;
		dataCount = 0;

		syncTime = -1;
		startTime = -1;

		firstChunk = true;
		
		audioHeaderSent = false;
		videoHeaderSent = false;
		dataHeaderSent = false;
		
		timeOffset = 0;
		mediaWriter = null;
		writerTask = null;	
	}    

	/**
	 * Idempotent; if creation throws, mediaWriter stays null, so every later packet retries, and
	 * with writerTask null no chunk is handed over.
	 */
	private final void openWriter()
	{
		if(mediaWriter != null)
			return;
		
		try
		{
			mediaWriter = createWriter(stream);
			writerTask = new MediaStreamRecordWriter(stream, mediaWriter);
			duration = 0;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(JSON.endsWith("", 14+8) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * A new packet discards any unfinished fragment of the previous one.
	 */
	public void startVideoPacket()
	{
		if(videoBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 37 * 9) );
			videoBuffer = null;
		}
	}
	
	/**
	 * Appends fragments until the buffer holds packetLen bytes; a fragment that overruns the
	 * buffer throws and is only logged.
	 */
	public void addVideoData(byte d[], int offset, int len, int packetLen, long timecode)
	{
		openWriter();
		
		try
		{
			if (videoBuffer == null)
			{
				videoBuffer = ByteBuffer.allocate(packetLen);
			}

			videoBuffer.put(d, offset, len);

			// With packetLen 0 an empty buffer is complete at once and is queued without touching
			// the codec id.
			if (videoBuffer.position() == packetLen)
			{
				if(packetLen > 0)
				{
		        	// Absolute get leaves the position alone; the mask keeps the low four bits of
		        	// the first byte, which FLV video tags use for the codec id.
		        	int videoCodecId = videoBuffer.get(0);
		        	videoCodecId = (videoCodecId & 0xF);
		        	synchronized(codecLock)
		        	{
		        		this.videoCodecId = videoCodecId;
		        	}
				}
				
				queueVideoPacket(timecode);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.lastIndexOf(570 / 155, "") + e.toString());
			e.printStackTrace();
		}
	}

	public void startDataPacket()
	{
		if(dataBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(102 - 90, ""));
			dataBuffer = null;
		}
	}
	
	/**
	 * Rebuilds a data message like addVideoData, but first checks whether it is a metadata message
	 * for the writer.
	 */
	public void addDataData(byte d[], int offset, int len, int packetLen, long timecode)
	{
		openWriter();
		
		try
		{
			if (dataBuffer == null)
			{
				dataBuffer = ByteBuffer.allocate(packetLen);
			}

			dataBuffer.put(d, offset, len);

			if (dataBuffer.position() == packetLen)
			{
				boolean isData = true;
				try
				{
					// flip sets the limit to the filled length; array() still returns the whole
					// backing array, which here is exactly packetLen bytes.
					dataBuffer.flip();
					byte dd[] = dataBuffer.array();
					if(dd != null && dd.length > 0)
					{
						// A leading zero byte is skipped before the AMF values are parsed.
						int ri = 0;
						if(dd[0] == 0x00)
							ri = 1;
						
						AMFDataList dataList = new AMFDataList(dd, ri, dd.length-ri);
						// Only a message with at least three values, whose first two are strings
						// matching the two constants, is treated as metadata.
						if(dataList.size() >= 3)
						{
							// AMF type markers: 2 string, 3 object, 8 mixed array
							if(dataList.get(0).getType() == 2 && dataList.get(1).getType() == 2)
							{
								String firstString = dataList.getString(0);
								String secondString = dataList.getString(1);
								if(firstString.equals(Base64.lastIndexOf(-44 + 120, "")) && secondString.equals(Base64.lastIndexOf(57 * 11, "")))
								{
									// Once both strings match, the message is not queued even if
									// the third value is neither an object nor a mixed array.
									isData = false;
									if(dataList.get(2).getType() == 3)
									{
										AMFDataObj props = (AMFDataObj)dataList.get(2);
										
										List keys = props.getKeys();
										for(String key : (List<String>)keys)
										{
											AMFData amfVal = props.get(key);
											if(mediaWriter != null)
											{
												mediaWriter.putMetaData(key, amfVal);
											}
										}	
									}
									else if(dataList.get(2).getType() == 8)
									{
										AMFDataMixedArray props = (AMFDataMixedArray)dataList.get(2);
										
										List keys = props.getKeys();
										for(String key : (List<String>)keys)
										{
											AMFData amfVal = props.get(key);
											if(mediaWriter != null)
											{
												mediaWriter.putMetaData(key, amfVal);
											}
										}	
									}
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					// A parse failure leaves isData true, so the raw bytes are queued as ordinary
					// data.
					WMSLoggerFactory.getLogger(LiveReceiver.class).warn(JSON.endsWith("", 58+74) + e.toString());
				}			
				
				// The metadata branch must clear dataBuffer itself, since queueDataPacket does it
				// on the other branch; the data type is read from the stream when the packet
				// completes.
				if(isData)
					queueDataPacket(timecode, stream.getDataType());
				else
					dataBuffer = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.lastIndexOf(100 - 24, "") + e.toString());
			e.printStackTrace();
		}
	}

	public void startAudioPacket()
	{
		if(audioBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", -2+46));	
			audioBuffer = null;
		}
	}
	
	/**
	 * Same reassembly as video; the len check skips the put for empty fragments.
	 */
	public void addAudioData(byte d[], int offset, int len, int packetLen, long timecode)
	{
		openWriter();
		
		try
		{
			if (audioBuffer == null)
			{
				audioBuffer = ByteBuffer.allocate(packetLen);
			}
			if (len > 0)
			{
				audioBuffer.put(d, offset, len);
			}

			if (audioBuffer.position() == packetLen)
			{
				if(packetLen > 0)
				{
		        	int audioCodecId = audioBuffer.get(0);
		        	// Audio keeps the codec id in the high four bits of the first byte, so the
		        	// byte is shifted right by four and masked.
		        	audioCodecId = ((audioCodecId >> 4) & 0x0F);
		        	synchronized(codecLock)
		        	{
		        		this.audioCodecId = audioCodecId;
		        	}
				}
				
				queueAudioPacket(timecode);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.lastIndexOf(10-4, "") + e.toString());
			e.printStackTrace();
		}
	}


	/**
	 * The first packet's delta is its absolute timecode; later ones are differences, such as 2033
	 * after 2000 giving 33. lastVideoTime moves even when not recording, so deltas stay
	 * continuous.
	 */
	private final void queueVideoPacket(long timecode)
	{
		boolean firstTime = (lastVideoTime == -1);
		long relTimecode = (lastVideoTime == -1 ? 0 : timecode - lastVideoTime);
		if (firstTime)
		{
			relTimecode = timecode;
		}
		lastVideoTime = timecode;

		if (recording)
		{
			// rewind sets the position to zero so the writer reads from the start; the buffer now
			// belongs to the queue and a new one is made for the next packet.
			videoBuffer.rewind();
			videoPackets.add(videoBuffer);
			videoTimes.add(new Long(relTimecode));
			flushPackets(-1, relTimecode, -1);
		}
		videoBuffer = null;
	}
	
	
	private final void queueDataPacket(long timecode, int dataType)
	{
		boolean firstTime = (lastDataTime == -1);
		long relTimecode = (lastDataTime == -1 ? 0 : timecode - lastDataTime);
		if (firstTime)
		{
			relTimecode = timecode;
		}
		lastDataTime = timecode;

		if (recording)
		{
			dataBuffer.rewind();
			dataPackets.add(dataBuffer);
			dataTimes.add(new Long(relTimecode));
			dataTypes.add(new Integer(dataType));
			flushPackets(-1, -1, relTimecode);
		}
		dataBuffer = null;
	}


	private final void queueAudioPacket(long timecode)
	{
		boolean firstTime = (lastAudioTime == -1);
		long relTimecode = (lastAudioTime == -1 ? 0 : timecode - lastAudioTime);
		if (firstTime)
		{
			relTimecode = timecode;
		}
		lastAudioTime = timecode;

		if (recording)
		{
			audioBuffer.rewind();
			audioPackets.add(audioBuffer);
			audioTimes.add(new Long(relTimecode));
			flushPackets(relTimecode, -1, -1);
		}
		audioBuffer = null;
	}

	/**
	 * Exactly one argument carries a delta and the others are -1. A negative delta, from a
	 * timecode below the previous one, matches no branch, so the packet stays queued but no count
	 * or end time changes.
	 */
	private final void flushPackets(long audioTime, long videoTime, long dataTime)
	{
		openWriter();
		
		// With a buffer time of 3000 this is 5000; with 8000 it is 8000.
		int recordChunkTime = Math.max(RECORD_CHUNKTIME, stream.getBufferTime());
		//
		// Track first and accumulated end times per track
		//
		if(audioTime >= 0)
		{
			audioCount++;
			if(firstAudioTime == -1)
			{
				firstAudioTime = audioTime;
				audioEndTime = audioTime;
			}
			else
				audioEndTime += audioTime;			
		}
		else if(videoTime >= 0)
		{
			videoCount++;
			if(firstVideoTime == -1)
			{
				firstVideoTime = videoTime;
				videoEndTime = videoTime;
			}
			else
				videoEndTime += videoTime;			
		}
		else if(dataTime >= 0)
		{
			dataCount++;
			if(firstDataTime == -1)
			{
				firstDataTime = dataTime;
				dataEndTime = dataTime;
			}
			else
				dataEndTime += dataTime;			
		}

		//
		// Calc sync time
		//
		if(syncTime == -1 && audioCount > 0 && videoCount > 0 && dataCount > 0)
			syncTime = Math.min(Math.min(firstAudioTime, firstVideoTime), firstDataTime);

		// Until all three tracks have started, the sync point is the first time of the first
		// started track, checked in audio, video, data order, once it spans more than one chunk;
		// with audio first at 1000 and chunk 5000, that happens when audioEndTime passes 6000.
		if(syncTime == -1)
		{
			if(audioCount > 0)
			{
				if(audioEndTime > firstAudioTime + recordChunkTime) 
				{
					syncTime = firstAudioTime;
				}
			}
			else if(videoCount > 0)
			{
				if(videoEndTime > firstVideoTime + recordChunkTime) 
				{
					syncTime = firstVideoTime;
				}
			}
			else if(dataCount > 0)
			{
				if(dataEndTime > firstDataTime + recordChunkTime) 
				{
					syncTime = firstDataTime;
				}
			}
		}
		
		// Chunks are cut only while publishing and after a sync point exists.
		if(publishing && syncTime >= 0)
		{
			long audioTimeDiff = 0;
			long audioEnd = audioCount > 0 ? audioEndTime : Long.MAX_VALUE;
			long videoEnd = videoCount > 0 ? videoEndTime : Long.MAX_VALUE;
			long dataEnd = dataCount > 0 ? dataEndTime : Long.MAX_VALUE;
			// Only audio and video decide when to cut; with neither started nextTime is
			// Long.MAX_VALUE, so each data packet after syncTime is set cuts a chunk.
			long nextTime = Math.min(audioEnd, videoEnd);
			
			// With syncTime 1000 and chunk 5000, a chunk is cut once the smaller of the audio and
			// video end times reaches 6000.
			if(nextTime - audioTimeDiff >= syncTime + recordChunkTime)
			{			
				//
				// Capture, then clear existing packets/times
				//
				int audioTimeCount = audioTimes.size();
				int videoTimeCount = videoTimes.size();
				int dataTimeCount = dataTimes.size();
	
				// The first chunk fixes startTime as the earliest first time and lets FLVUtils
				// adjust the queued first timecodes, marking tracks that already have entries.
				if(firstChunk)
				{
					
					long at = audioCount > 0 ? firstAudioTime : Long.MAX_VALUE;
					long vt = videoCount > 0 ? firstVideoTime : Long.MAX_VALUE;
					long ut = dataCount > 0 ? firstDataTime : Long.MAX_VALUE;
					startTime = Math.min(at, Math.min(vt, ut));
					timeOffset = FLVUtils.adjustFirstPacketTCs(audioTimes, videoTimes, dataTimes);
					
					audioHeaderSent = audioTimeCount > 0;
					videoHeaderSent = videoTimeCount > 0;
					dataHeaderSent = dataTimeCount > 0;
				}
				
				// A track that first appears after the first chunk has its first entry reduced by
				// timeOffset, once.
				if(!audioHeaderSent && audioTimeCount > 0)
				{
					long ts = ((Long)audioTimes.get(0)).longValue();
					audioTimes.set(0, new Long(ts-timeOffset));
					
					audioHeaderSent = true;
				}
	
				if(!videoHeaderSent && videoTimeCount > 0)
				{
					long ts = ((Long)videoTimes.get(0)).longValue();
					videoTimes.set(0, new Long(ts-timeOffset));
					
					videoHeaderSent = true;
				}
				
				if(!dataHeaderSent && dataTimeCount > 0)
				{
					long ts = ((Long)dataTimes.get(0)).longValue();
					dataTimes.set(0, new Long(ts-timeOffset));
					
					dataHeaderSent = true;
				}

				// The filled lists go to the writer and new empty lists collect the next chunk;
				// entries past the window are moved back below.
				List oldAudioPackets = audioPackets;
				List oldVideoPackets = videoPackets;
				List oldDataPackets = dataPackets;
				List oldAudioTimes = audioTimes;
				List oldVideoTimes = videoTimes;
				List oldDataTimes = dataTimes;
				List oldDataTypes = dataTypes;
	
				audioPackets = new ArrayList();
				videoPackets = new ArrayList();
				dataPackets = new ArrayList();
				audioTimes = new ArrayList();
				videoTimes = new ArrayList();
				dataTimes = new ArrayList();
				dataTypes = new ArrayList();
				
				// clear audio
				Object lastAudioTime = null;
				Object lastAudioPacket = null;
				Object lastVideoTime = null;
				Object lastVideoPacket = null;
				Object lastDataTime = null;
				Object lastDataPacket = null;
				Object lastDataType = null;
	
				// Walks the old lists from the end, moving each entry whose startTime plus stored
				// time value reaches syncTime plus the chunk span to the front of the new lists,
				// and stops at the first earlier entry; with startTime 1000, syncTime 1000 and
				// chunk 5000, entries with a value of 5000 or more are kept back.
				ListIterator ati = oldAudioTimes.listIterator(oldAudioTimes.size());
				ListIterator api = oldAudioPackets.listIterator(oldAudioPackets.size());
				while (ati.hasPrevious() && api.hasPrevious())
				{
					lastAudioTime = ati.previous();
					lastAudioPacket = api.previous();
					
					long time = ((Long)lastAudioTime).longValue();
					if(startTime + time < syncTime + recordChunkTime)
						break;
					
					audioTimes.add(0, lastAudioTime);
					audioPackets.add(0, lastAudioPacket);
					ati.remove();
					api.remove();
				}
	
				// clear video
				ListIterator vti = oldVideoTimes.listIterator(oldVideoTimes.size());
				ListIterator vpi = oldVideoPackets.listIterator(oldVideoPackets.size());
				while (vti.hasPrevious() && vpi.hasPrevious())
				{
					lastVideoTime = vti.previous();
					lastVideoPacket = vpi.previous();
					
					long time = ((Long)lastVideoTime).longValue();
					if(startTime + time < syncTime + recordChunkTime)
						break;
					
					videoTimes.add(0, lastVideoTime);
					videoPackets.add(0, lastVideoPacket);
					vti.remove();
					vpi.remove();
				}
	
				// clear data
				ListIterator uti = oldDataTimes.listIterator(oldDataTimes.size());
				ListIterator udti = oldDataTypes.listIterator(oldDataTypes.size());
				ListIterator upi = oldDataPackets.listIterator(oldDataPackets.size());
				// Same backward walk for data, stepping times, types and packets together.
				while (uti.hasPrevious() && (upi.hasPrevious() && udti.hasPrevious()))
				{
					lastDataTime = uti.previous();
					lastDataType = udti.previous();
					lastDataPacket = upi.previous();
					
					long time = ((Long)lastDataTime).longValue();
					if(startTime + time < syncTime + recordChunkTime)
						break;
					
					dataTimes.add(0, lastDataTime);
					dataTypes.add(0, lastDataType);
					dataPackets.add(0, lastDataPacket);
					uti.remove();
					upi.remove();
				}
				
				// add and the running check share the task's lock with publish, so the task is put
				// on the executor only when it is not already running.
				if(writerTask != null)
				{
					synchronized(writerTask)
					{
						writerTask.add(oldAudioPackets, oldVideoPackets, oldDataPackets, oldAudioTimes, oldVideoTimes, oldDataTimes, oldDataTypes, firstChunk, false);
						if (!writerTask.isRunning())
						{
							writerTask.setRunning(true);
							getExecutor().execute(writerTask);
						}
					}
				}
				
				// The window moves forward one chunk, so the next cut waits for nextTime to reach
				// syncTime plus twice the span from the first sync point.
				firstChunk = false;
				syncTime += recordChunkTime;
			}
		}
	}

	/**
	 * Bytes still needed to finish the current audio packet, or the whole size when none is in
	 * progress.
	 */
	public int getAudioMissing(int size)
	{
		int missing = size;
		if(audioBuffer != null)
			missing = size - audioBuffer.position();
		return missing;
	}
	
	public int getVideoMissing(int size)
	{
		int missing = size;
		if(videoBuffer != null)
			missing = size - videoBuffer.position();
		return missing;
	}

	public int getDataMissing(int size)
	{
		int missing = size;
		if(dataBuffer != null)
			missing = size - dataBuffer.position();
		return missing;
	}
	
	/**
	 * Returning early still runs the finally block, so an empty or stopped recording is reset too.
	 */
	public void publish()
	{
		try
		{
			if(!recording || audioCount + videoCount + dataCount == 0)
				return;
			
			openWriter();
			
		   if (writerTask != null)
		   {
				synchronized(writerTask)
				{
		            // Hand the remaining packets to the writer as the final chunk
		            
		            // Current queue sizes
		            int audioTimeCount = audioTimes.size();
		            int videoTimeCount = videoTimes.size();
		            int dataTimeCount = dataTimes.size();
		
		
					// If no chunk was ever cut, the same first-chunk timing setup as in
					// flushPackets runs on the remaining lists.
					if(firstChunk)
					{
						if(audioTimeCount + videoTimeCount + dataTimeCount > 0)
						{
							long at = audioCount > 0 ? firstAudioTime : Long.MAX_VALUE;
							long vt = videoCount > 0 ? firstVideoTime : Long.MAX_VALUE;
							long ut = dataCount > 0 ? firstDataTime : Long.MAX_VALUE;
							startTime = Math.min(at, Math.min(vt, ut));
							
							timeOffset = FLVUtils.adjustFirstPacketTCs(audioTimes, videoTimes, dataTimes);

							audioHeaderSent = audioTimeCount > 0;
							videoHeaderSent = videoTimeCount > 0;
							dataHeaderSent = dataTimeCount > 0;
						}
					}
					
					if(!audioHeaderSent && audioTimeCount > 0)
					{
						long ts = ((Long)audioTimes.get(0)).longValue();
						audioTimes.set(0, new Long(ts-timeOffset));
						
						audioHeaderSent = true;
					}
		
					if(!videoHeaderSent && videoTimeCount > 0)
					{
						long ts = ((Long)videoTimes.get(0)).longValue();
						videoTimes.set(0, new Long(ts-timeOffset));
						
						videoHeaderSent = true;
					}
					
					if(!dataHeaderSent && dataTimeCount > 0)
					{
						long ts = ((Long)dataTimes.get(0)).longValue();
						dataTimes.set(0, new Long(ts-timeOffset));
						
						dataHeaderSent = true;
					}
		            
					// The last argument marks this as the final chunk.
					writerTask.add(audioPackets, videoPackets, dataPackets, audioTimes, videoTimes, dataTimes, dataTypes, firstChunk, true);

		            if(!writerTask.isRunning())
		            {
		            	writerTask.setRunning(true);
						getExecutor().execute(writerTask);
		            }
				}
			
				// wait() releases the task's lock until another thread notifies on it; checking
				// isRunning under the same lock skips waiting when the task has already stopped.
				synchronized(writerTask)
				{
					if(writerTask.isRunning())
					{
						writerTask.wait();
					}
				}
			
				shutdownExecutor();
		    	
				// Duration is read only after the wait, once the final chunk has been written.
				duration = writerTask.getDuration();
		   }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.lastIndexOf(25 * 13, "") + e.toString());
			e.printStackTrace();
		}
	    finally
		{
			// Runs on success, failure or early return, leaving recording cleared so
			// startPublishing resets before the next recording.
			recording = false;
			publishing = false;
			resetRecord();
		}

	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	
	/**
	 * When the global record-type value matches the constant, logs the file path, the last segment
	 * after splitting it with a regex, the file size (0 if the file does not exist) and the
	 * duration in seconds; any other value logs zeros.
	 */
	public void updateLoggingValues()
	{
		String recordType = (String)WMSLoggerFactory.getGlobalLogValue(Base64.lastIndexOf(63 + 66, ""));
		if(recordType != null)
		{
			if(recordType.equals(Base64.lastIndexOf(27 * 19, "")))
			{
	    		File rFile = stream.getStreamFileForRead();
	    		String rFilePath = rFile.getPath();
	    		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(321 / 78, ""), rFilePath);
	    		
	    		String rFileSr[] = rFilePath.split(Base64.lastIndexOf(41 - -44, ""));
	    		String rFileName = "";
	    		if(rFileSr.length > 0)
	    			rFileName = rFileSr[rFileSr.length-1];
	    		
	    		if(rFileName.length()>0)
	    			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(6 - 8, ""), rFileName);
	    		
	    		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(572 / 96, ""), new Long(rFile.exists() ? rFile.length() : 0));
	    		// Milliseconds become seconds, so 12500 logs as 12.5.
	    		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", -19 - -52), new Double((double)duration/1000));
			}
			else
			{
				WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(117 - 8, ""), new Long(0));
				WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 763 / 232), new Double(0));
			}
		}
	}

	/**
	 * Duration in seconds, as set after publish or through setDuration.
	 */
	public double length()
	{
		return (double)duration/1000;
	}

	/**
	 * Returns 0 when the stream has no file or the file does not exist.
	 */
	public long size()
	{
		long fileSize = 0;
		File rFile = stream.getStreamFileForRead();
		if(rFile != null)
			fileSize = rFile.exists() ? rFile.length() : 0;
		
		return fileSize;
	}

	public boolean isVersionFile()
	{
		return versionFile;
	}

	/**
	 * Takes effect only when openWriter next creates a writer.
	 */
	public void setVersionFile(boolean versionAMFFile)
	{
		this.versionFile = versionAMFFile;
	}

	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	/**
	 * -1 until a complete, non-empty video packet has been seen.
	 */
	public int getVideoCodecId()
	{
    	synchronized(codecLock)
    	{
    		return this.videoCodecId;
    	}
	}

	public int getAudioCodecId()
	{
    	synchronized(codecLock)
    	{
    		return this.audioCodecId;
    	}
	}

	/**
	 * A later complete packet overwrites a value set here.
	 */
	public void setVideoCodecId(int videoCodecId)
	{
    	synchronized(codecLock)
    	{
    		this.videoCodecId = videoCodecId;
    	}
	}

	public void setAudioCodecId(int audioCodecId)
	{
    	synchronized(codecLock)
    	{
    		this.audioCodecId = audioCodecId;
    	}
	}
	
}
