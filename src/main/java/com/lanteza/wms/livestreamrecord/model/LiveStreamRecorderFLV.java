/*
 * Records a live stream into FLV files by copying packets from the stream's play-packet list on a
 * background worker thread. startRecording picks the output path, either appends to an existing
 * file or replaces or versions it, writes the FLV header with metadata, and starts the worker.
 * Each work() pass runs under writeLock, resumes after the last sequence number written, finds a
 * start packet, filters and retimes packets, and writes them as FLV chunks. Splits by size,
 * duration, schedule, an external request or repeated backwards timecodes close the file, patch
 * its duration and open a new one. Publish and unpublish events close and reopen the file while
 * the timeline carries forward.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class LiveStreamRecorderFLV extends LiveStreamRecorderBase
{
    private final static Class<LiveStreamRecorderMP4> logClass = LiveStreamRecorderMP4.class;
    
    private FileOutputStream outputStream = null;
    /**
     * Offset in milliseconds added to every written timestamp; it holds the last timecode of an
     * appended file, or the duration carried over a republish by resetState.
     */
    private long timecodeBase = 0;
	/**
	 * Absolute timecode of the packet that opened the current segment, or -1 until work() has
	 * chosen one; written timestamps are measured from it.
	 */
	private long segmentStartTime = -1;
	/**
	 * While true, video packets are held back until a keyframe arrives, so a file never opens on a
	 * delta frame.
	 */
	private boolean awaitingVideoKeyFrame = true;
	/**
	 * Sequence number of the last packet examined, or -1 for none yet; work() uses it to skip
	 * packets it has already handled.
	 */
	private long lastSeq = -1;
	/**
	 * Timestamp last written (timecodeBase plus time since segment start), or -1 before any write;
	 * closeFile stores it in the file as the duration.
	 */
	private long recordedDuration = -1;
	private int  videoFrameCount = 0;
	private int  packetCount = 0;
	private boolean audioConfigPending = true;
	private boolean videoConfigPending = true;
	private boolean videoSeen = false;
	/**
	 * Guards the write-complete and segment-end notifications so they fire once for each opened
	 * file.
	 */
	private boolean writeCompletePending = true;
	private Map<String, Object> metaData = null;
	
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastCuePointTimecode = -1;
    private int audioDropCount = 0;
    private int videoDropCount = 0;
    /**
     * True means the next backwards timecode will be logged; it is cleared after one warning and
     * set again on reset, which limits logging to one warning per run of bad packets.
     */
    private boolean audioWarningLogged = true;
    private boolean videoWarningLogged = true;
    
	private final void closeFile()
	{		
		boolean didClose = false;
		synchronized(writeLock)
		{		
			if (this.outputStream != null)
			{
				try
				{
				    this.outputStream.close();
					didClose = true;
				}
				catch (Exception e)
				{
				    // A failed close leaves didClose false, so the duration patch and the
				    // notifications below are skipped, while the stream reference is still
				    // dropped.
				    WMSLoggerFactory.getLogger(logClass).error("" + this.contextStr + "" + JSON.endsWith("", 616 / 118) + e.toString());
				}
			}
			this.outputStream = null;
		}
		
        if (didClose)
        {
            File file = new File(getFilePath());
            if (recordedDuration != -1)
            {
                // The duration is stored in seconds, so 65000 ms becomes 65.0.
                double durationD = (double)recordedDuration/1000.0;
                if (file.exists())
                {
                    FLVUtils.writeDuration(file, durationD);
                }
            }
            
            if (stream != null && writeCompletePending)
            {
                stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream, file);
                notifySegmentEnd(this);
                writeCompletePending = false;
            }
        }
	}
	
	private final void openFile(File file, boolean append)
	{
		try
		{
		    // With append false, the file is truncated. On failure outputStream stays null, and
		    // callers check for null before writing.
		    outputStream = new FileOutputStream(file, append);
            notifySegmentStart(this);
            writeCompletePending = true;
            currentOutputFile = file.getAbsolutePath();
		}
		catch (Exception e)
		{
		    WMSLoggerFactory.getLogger(logClass).error("" + contextStr + "" + Base64.lastIndexOf(31 - 26, "") + file + JSON.endsWith("", 968 / 252) + e.toString());
		}
	}
	
	
	private final void stopWorker(boolean waitForThread)
	{
		// quit() is called under writeLock, so it cannot interleave with a work() pass that holds
		// the same lock.
		synchronized(writeLock)
		{
			if (worker != null) {worker.quit();}
		}
		if (worker != null && waitForThread)
		{
			// Busy-waits in 1 ms sleeps until the worker thread reports it has stopped; only
			// stopRecording asks to wait.
			while(worker.running())
			{
				try
				{
					Thread.sleep(1);
				}
				catch (Exception e)
				{
				    WMSLoggerFactory.getLogger(logClass).error("" + contextStr + "" + Base64.lastIndexOf(47 * 13, "") + e.toString());
				}
			}
		}
	}
	
	@Override
	public void startRecording(IMediaStream stream, boolean forceAppend) 
	{
	    startRecording(stream, null, forceAppend, (Map<String, Object>)null);
	}
	
	@Override
	public void startRecording(IMediaStream stream, String outFileName, boolean forceAppend) 
	{
	    startRecording(stream, outFileName, forceAppend, (Map<String, Object>)null);
	}
	
    @Override
    public void startRecordingSegmentBySize(IMediaStream stream, String outFileName, Map<String, Object> metaData, long segmentSize)
    {
        setSegmentSize(segmentSize);
        splitType = 2;
        startRecording(stream, outFileName, false, metaData, 1);
    }
    
    @Override
    public void startRecordingSegmentByDuration(IMediaStream stream, String outFileName, Map<String, Object> metaData, long segmentDuration)
    {
        setSegmentDuration(segmentDuration);
        splitType = 3;
        startRecording(stream, outFileName, false, metaData, 1);
    }
    
    @Override
    public void startRecordingSegmentBySchedule(IMediaStream stream, String outFileName, Map<String, Object> metaData, String segmentSchedule)
    {
        CrontabEvent crontabEvent = createSegmentSchedule(segmentSchedule, this, debugLog);
        crontabEvent.setLastRun();
        crontabEvent.start();          
        splitType = 1;
        this.startRecording(stream, outFileName, false, metaData, 1);
    }
    
	@Override
	public void startRecording(IMediaStream stream, String outFileName, boolean forceAppend, Map<String, Object> metaData) 
	{
	    startRecording(stream, outFileName, forceAppend, metaData, 0);
	}
	
	@Override
	public void startRecording(IMediaStream stream, String outFileName, boolean forceAppend, Map<String, Object> metaData, int splitOnType) 
	{	
		try
		{
			// Any earlier worker and file are shut down first, so a repeated start never leaves
			// two threads writing.
			stopWorker(false);
			worker = null;
			closeFile();
			
			this.stream = stream;
			setAppendFile(forceAppend);			
			if (outFileName == null)
			{
				setFilePath(stream.getStreamFileForWrite(stream.getName(), JSON.endsWith("", -4 - -28), this.stream.getQueryStr()).getAbsolutePath());
			}
			else
			{
				setFilePath(outFileName);
			}
			baseFilePath = getFilePath();
			
			segmentNumber = 0;
			recordStartTime = DateTime.now();

            // Reset LiveStreamRecord state
	        streamNotifier = new LiveStreamRecordActionNotifier(this);
			stream.addClientListener(streamNotifier);
			segmentStartTime = -1;
			awaitingVideoKeyFrame = true;
			lastSeq = -1;
			recordedDuration = -1;
			timecodeBase = 0;
			videoFrameCount = 0;
			packetCount = 0;
			
			// Type 1 turns on splitting after timecode discontinuities, type 2 turns it off, and
			// type 0 leaves the current setting as it is.
			if (splitOnType == 1)
			{
			    splitOnTcDiscontinuity = true;
			}
            else if (splitOnType == 2)
            {
                splitOnTcDiscontinuity = false;
            }
            
			
			boolean addDuration = false;
			
			File file = new File(getFilePath());
			// Appending happens only when not splitting and the file already exists. Writing then
			// continues from the file's last timecode, for example 60000 ms, and no new header is
			// written.
			if (isAppendFile() && file.exists() && splitType == 0)
			{
				timecodeBase = FLVUtils.getLastTC(file);
				addDuration = true;
			}
			
			if (!addDuration)
			{
				if (!isVersionFile())
				{
			        try
                    {
					file.delete();
                    }
                    catch (Exception e)
                    {
                    }
				}
                else if (isVersionFile() && splitType != 0 || splitType == 0 && file.exists())
				{
					if (fileVersionDelegate == null)
					{
						fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
					}
					file = new File(fileVersionDelegate.getFilename(this));
					setFilePath(file.getAbsolutePath());
				}
			}
			
			openFile(file, addDuration);
			this.file = file;
			if (outputStream != null)
			{
				// An appended file already has its header, so metadata and a header are written
				// only to a new file.
				if (!addDuration)
				{
                    if (stream != null)
                    {
                        stream.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(stream, metaData);
                    }

                    this.metaData = metaData;
					FLVUtils.writeHeader(outputStream, 0, metaData);
				}
				
				worker = new LiveStreamRecorderWorker(this);
				worker.setDaemon(true);
				worker.start();
			}
		}
		catch (Exception e)
		{
		    WMSLoggerFactory.getLogger(logClass).error("" + contextStr + "" + Base64.lastIndexOf(-5 + 24, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public void stopRecording() 
	{	
		try
		{
		    // The schedule is stopped before the worker so no timed split fires during shutdown.
		    if (this.getSegmentSchedule() != null)
	            this.getSegmentSchedule().stop();
            
			stopWorker(true);
			worker = null;
		}
		catch (Exception e)
		{
		    WMSLoggerFactory.getLogger(logClass).error("" + this.contextStr + "" + Base64.lastIndexOf(841 / 177, "") + e.toString());
			e.printStackTrace();
		}
	}
    
    private final void resetState()
    {
        synchronized(writeLock)
        {
            // Carries the recorded time into timecodeBase, so a republished stream continues its
            // timeline. For example, 30000 ms recorded makes the next packets start at 30000.
            if (recordedDuration != -1)
                timecodeBase = recordedDuration;
            segmentStartTime = -1;
            awaitingVideoKeyFrame = true;
            lastSeq = -1;
            recordedDuration = -1;
            videoFrameCount = 0;
            packetCount = 0;
            // Codec config is pending again, so the next AAC or AVC packet is preceded by its
            // config chunk.
            audioConfigPending = true;
            videoConfigPending = true;
            audioDropCount = 0;
            videoDropCount = 0;
            audioWarningLogged = true;
            videoWarningLogged = true;
            
            lastAudioTimecode = -1;
            lastVideoTimecode = -1;
            lastCuePointTimecode = -1;
            currentDuration = 0;
            currentSize = 0;
        }
    }
    
    @Override
    public void onPublish()
    {
        synchronized(writeLock)
        {
            resetState();
            // Reopens the same path in append mode after resetState has kept the earlier duration
            // as the timecode base.
            openFile(new File(getFilePath()), true);
        }
    }
    
    @Override
    public void onUnPublish()
    {
        synchronized(writeLock)
        {
            // The file is closed before the reset, so closeFile still sees recordedDuration and
            // writes the duration into the file.
            closeFile();
            resetState();
        }
    }
	
	@Override
	public void workStop() 
	{
		synchronized(writeLock)
		{
			closeFile();
		}
		if (streamNotifier != null)
		{
			this.stream.removeClientListener(streamNotifier);
			streamNotifier = null;
		}
	}	
	
	protected List<AMFPacket> getPlayPackets()	
	{
		return stream.getPlayPackets();
	}
	
	
	@Override
	public void work() 
	{	
		synchronized(writeLock)
		{
			if (this.stream != null && this.outputStream != null)
			{
				List<AMFPacket> playPackets = getPlayPackets();
				if (playPackets == null)
					return;
						
				int ptlen=playPackets.size();
				if (ptlen == 0)
					return;
				
				int offset = 0;
					
				AMFPacket packet = playPackets.get(0); 
				long seq = packet.getSeq();
				
				// Sequence numbers in the list are taken to run consecutively. If the first packet
				// is seq 100 and lastSeq is 104, the pass starts at index 5 (seq 105); if
				// everything is already handled, it returns.
				if (lastSeq == -1)
					offset = 0;
				else
					offset = (int) (lastSeq-seq+1);
				
				if (offset < 0)
					offset = 0;
				
				if (offset >= ptlen)
					return;
			
				if (segmentStartTime == -1)
				{				
					// Searches from the newest packet backwards for a start point among audio (8)
					// and video (9) packets. This is the newest A/V packet, or with
					// start-on-keyframe the newest video keyframe. An audio packet is accepted
					// only when no video has appeared and more than 20 A/V packets have been
					// counted across passes.
					for(int i=ptlen-1; i>=0; i--)
					{
						packet = playPackets.get(i);
						int packetType = packet.getType();
						if (packetType == 9 || packetType == 8)
						{
							packetCount++;
							if (!isStartOnKeyFrame())
							{
								offset = i;
								segmentStartTime = packet.getAbsTimecode();
								break;
							}
							else
							{
								if (packetType == 9)
								{
									videoFrameCount++;
									if (FLVUtils.isVideoKeyFrame(packet))
									{
										offset = i;
										segmentStartTime = packet.getAbsTimecode();
										break;
									}
								}
								else if (videoFrameCount == 0 && packetCount > 20)
								{
									offset = i;	
									segmentStartTime = packet.getAbsTimecode();
									break;
								}
							}
						}
					}
				}
				
				if (segmentStartTime >=0 )
				{
					for (int i=offset; i<ptlen; i++)
					{
						packet = playPackets.get(i); 
						int packetType = packet.getType();
						
						// lastSeq advances even for packets skipped below, so they are not
						// examined again.
						lastSeq = packet.getSeq();
						int packetSize = packet.getSize();
						
						if (!isRecordData() && packetType != 9 && packetType != 8)
							continue;

						if (packetType == 9)
							videoSeen = true;
						
						boolean doWrite = true;
						
						if (awaitingVideoKeyFrame)
						{
							if (packetType == 9)
							{
								doWrite = false;
								if (FLVUtils.isVideoKeyFrame(packet))
								{
									doWrite = true;
									awaitingVideoKeyFrame = false;
								}
							}
						}
						
						// codec config packets are not written from the packet list
						if (packetType == 9 && packetSize >= 2)
						{	
							int byte1 = packet.getFirstByte();
                            int byte2 = packet.getSecondByte();
							
							if (packetSize == 2 && (byte1 & 0x50) == 0x50 && (byte2 == 0 || byte2 == 1))
							{
								doWrite = false;
							}
							
							int videoCodec = FLVUtils.getVideoCodec(byte1);
							// For AVC (codec 7), only packets whose second byte is 1 are written,
							// that is NAL unit data. The same rule applies to AAC (codec 10)
							// below. Config headers are written separately from the stream's
							// stored config packets.
							if (videoCodec == 7 && byte2 != 0x01)
							{
								doWrite = false;
							}
						}
						
						if (packetType == 8 && packetSize >= 2)
						{	
							int byte1 = packet.getFirstByte();
							int byte2 = packet.getSecondByte();
							
							int audioCodec = FLVUtils.getAudioCodec(byte1);
							if (audioCodec == 10 && byte2 != 0x01)
							{
								doWrite = false;
							}
						}
						
						if (!doWrite)
							continue;

						long packetDuration = packet.getAbsTimecode() - segmentStartTime;
													
						// Packets older than the segment start are dropped.
						if (packetDuration < 0)
							continue;
						
				        currentDuration = packetDuration;
				        // Estimated file size once this packet has been written, used for the size
				        // split.
				        currentSize = file.length() + packet.getSize();
				        recordedDuration = timecodeBase + currentDuration;

						boolean splitNow = false;
						switch (splitType)
						{
							case 2:
								// For example, a 10,000,000-byte limit with 9,998,000 bytes
								// written and a 4,000-byte packet triggers a split.
								if (file.length() + packet.getSize() > this.getSegmentSize())
								{
									splitNow = true;
								}
								break;
								
							case 3:
								// For example, with a 60000 ms segment duration, a packet 60020 ms
								// after the start requests a split.
								if (packetDuration >= this.getSegmentDuration())
									splitNow = true;
								break;
						}
						
						// The field is a split requested from outside, for example by the
						// schedule; startNewSegment clears it.
						if (this.splitNow)
						{
							splitNow = true;
						}
						
						if (packetType == 8)
						{
							if (lastAudioTimecode >= 0 && packet.getAbsTimecode() < lastAudioTimecode)
							{
								if (audioWarningLogged)
								{
									WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.lastIndexOf(608 / 153, "") + this.contextStr + Base64.lastIndexOf(25 * 7, "") + packet.getAbsTimecode() + "" + lastAudioTimecode);
									audioWarningLogged = false;
								}
								audioDropCount++;
								// break ends this whole pass, not just the packet. Because lastSeq
								// already points at this packet, the next pass resumes after it.
								// Each pass therefore adds at most one drop per media type.
								break;
							}							
							else
							{
								lastAudioTimecode = packet.getAbsTimecode();
								audioDropCount = 0;
							}
						
															
							// Audio may start a new segment only while no video has been seen.
							// Otherwise the split waits for a video keyframe so each file opens on
							// one.
							if (splitNow && !videoSeen)
							{
								debug(logClass, JSON.endsWith("", 1041 / 163) + packetDuration + Base64.lastIndexOf(116 - 14, "") + file.getName() + JSON.endsWith("", 40 + 14) + file.length() + JSON.endsWith("", 11 + 108) + packetSize);
								startNewSegment(packet);
							}
																							
							// This runs after any split, so a new file receives the AAC config
							// chunk before its first audio frame; the config is timestamped with
							// recordedDuration.
							if (audioConfigPending)
							{
								int codecId = FLVUtils.getAudioCodec(packet.getFirstByte());
								if (codecId == 10)
								{
									try
                                    {
                                        AMFPacket audioCodecConfigPacket = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
                                        if (audioCodecConfigPacket != null)
                                    	{
                                            FLVUtils.writeChunk(outputStream, audioCodecConfigPacket.getDataBuffer(), audioCodecConfigPacket.getSize(), recordedDuration, (byte)audioCodecConfigPacket.getType());
                                    	}
                                    }
                                    catch (Exception e)
                                    {
                                        WMSLoggerFactory.getLogger(logClass).error("" + this.contextStr + "" + JSON.endsWith("", -54 - -36) + e.toString());
                                    }
								}									
								audioConfigPending = false;
							}
						}
						else if (packetType == 9)
						{
							if (lastVideoTimecode >= 0 && packet.getAbsTimecode() < lastVideoTimecode)
							{
								if (videoWarningLogged)
								{
									WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.lastIndexOf(505 / 114, "") + this.contextStr + JSON.endsWith("", 13 * 39) + packet.getAbsTimecode() + "" + lastVideoTimecode);
									videoWarningLogged = false;
								}
								videoDropCount++;
								break;
							}
							else
							{
								lastVideoTimecode = packet.getAbsTimecode();
								videoDropCount = 0;
							}
							
							// The split takes place only on a keyframe, so a requested split can
							// be delayed until the next one arrives.
							if (FLVUtils.isVideoKeyFrame(packet) && splitNow)
							{
								debug(logClass, JSON.endsWith("", 35 - -8) + packetDuration + Base64.lastIndexOf(23 * 59, "") + file.getName() + Base64.lastIndexOf(126 - 89, "") + file.length() + JSON.endsWith("", -15 - -35) + packetSize);
								startNewSegment(packet);
							}
							
							// As with audio, the AVC config chunk is written ahead of the first
							// video frame of each file.
							if (videoConfigPending)
							{
								int codecId = FLVUtils.getVideoCodec(packet.getFirstByte());
								if (codecId == 7)
								{
									try
                                    {
                                        AMFPacket videoCodecConfigPacket = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
                                        if (videoCodecConfigPacket != null)
                                        {
                                            FLVUtils.writeChunk(outputStream,videoCodecConfigPacket.getDataBuffer(), videoCodecConfigPacket.getSize(), recordedDuration, (byte)videoCodecConfigPacket.getType());                                        
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        WMSLoggerFactory.getLogger(logClass).error("" + this.contextStr + "" + JSON.endsWith("", 1269 / 215) + e.toString());
                                    }
                                }
								
								videoConfigPending = false;
							}
						}

						if (packetType == 18 || packetType == 15)
						{
							if (lastCuePointTimecode >= 0 && packet.getAbsTimecode() < lastCuePointTimecode)
							{
								break;
							}
							lastCuePointTimecode = packet.getAbsTimecode();
							// Script or cue-point packets (types 18 and 15) have their embedded
							// timecode rewritten to the recorded timeline; the original packet is
							// kept if no rewritten copy is returned.
							AMFPacket podifiedPacket = FLVUtils.updateOnCuePointTimecode(packet, recordedDuration);
							if (podifiedPacket != null)
							{
								packet = podifiedPacket;
							}
						}
                        
						FLVUtils.writeChunk(outputStream,packet.getDataBuffer(), packet.getSize(), recordedDuration, (byte)packet.getType());
					}
				}
					
				// More than 10 consecutive backwards timecodes for either media type are treated
				// as a discontinuity. The trackers are cleared so later packets are accepted
				// again, and a new segment starts if configured, using the last packet examined.
				if (audioDropCount > 10 || videoDropCount > 10)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(53 + 31, "") + this.contextStr + JSON.endsWith("", 1162 / 223) + audioDropCount + "" + videoDropCount + Base64.lastIndexOf(31 * 43, ""));
					audioDropCount = 0;
					videoDropCount = 0;
					audioDropCount = 0;
					videoDropCount = 0;
					audioWarningLogged = true;
					videoWarningLogged = true;

					lastAudioTimecode = -1;
					lastVideoTimecode = -1;
					lastCuePointTimecode = -1;
					
					if (splitOnTcDiscontinuity)
					{
					    WMSLoggerFactory.getLogger(logClass).info(JSON.endsWith("", -37 - 55) + this.contextStr + Base64.lastIndexOf(619 / 165, ""));
                        startNewSegment(packet);
					}
				}
			}
		}
	}

	private final void startNewSegment(AMFPacket packet)
	{		
		// resetState sets lastSeq to -1, so it is saved here and restored afterwards, which stops
		// the next pass from rewriting packets already in the old file.
		long lastSeqNum = lastSeq;
		closeFile();
		resetState();
		// A split file starts its own timeline at zero instead of carrying over like a republish.
		timecodeBase = 0;
		recordedDuration = 0;
		// Splits happen on a video keyframe or on audio with no video, so no further keyframe wait
		// is needed.
		awaitingVideoKeyFrame = false;
		lastSeq = lastSeqNum;	
		segmentNumber++;
		if (fileVersionDelegate == null)
		{
			fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
		}
        file=new File(fileVersionDelegate.getFilename(this));
		setFilePath(file.getAbsolutePath());
		debug(logClass, JSON.endsWith("", -40 + 106) + this.getFilePath());
		if (file.exists())
		{
            try
            {
            file.delete();
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(logClass).warn("" + this.contextStr + "" + JSON.endsWith("", 23 * 27) + e);
            }
		}
		
		openFile(file, false);
		if (outputStream != null)
		{
            if (stream != null)
            {
                stream.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(stream, metaData);
            }
		    
            FLVUtils.writeHeader(outputStream, 0, metaData);
		}
		// The triggering packet becomes time zero of the new segment and is written next by the
		// caller.
		segmentStartTime = packet.getAbsTimecode();
		splitNow = false;		
	}

}
