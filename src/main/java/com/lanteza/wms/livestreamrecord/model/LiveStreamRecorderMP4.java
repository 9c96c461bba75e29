package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigAAC;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigH264;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigMP3;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigSpeex;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigData;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * LiveStreamRecorderMP4 records the incoming live stream to an MP4 file (H.264 video; AAC, MP3 or Speex audio; data track).
 * <p>
 * Media samples are staged in a temporary file while recording; when a segment is finished the
 * temporary file is flushed into the output and the moov atom is written.
 * </p>
 */
public class LiveStreamRecorderMP4 extends LiveStreamRecorderBase
{
	private static final Class<LiveStreamRecorderMP4> logClass = LiveStreamRecorderMP4.class;

    private RandomAccessFile mediaAccess = null;
    private RandomAccessFile tempAccess = null;
    private File tempFile = null;
    private long baseTimecode = -1;
    private boolean awaitingFirstKeyFrame = true;
    private long lastPacketSeq = -1;
    private int videoFrameCount = 0;
    private int scannedPacketCount = 0;

    private QTWriterContext writerContext = null;
    private QTWriterContextTrack audioTrack = null;
    private QTWriterContextTrack videoTrack = null;
    private QTWriterContextTrack dataTrack = null;
    private boolean audioConfigPending = true;
    private boolean videoConfigPending = true;
    private boolean dataConfigPending = true;
    private boolean audioStartPending = true;
    private boolean videoStartPending = true;
    private boolean cuePointPending = true;
    private boolean sawVideo = false;
    private boolean warnedAudioCodec = true;
    private boolean warnedVideoCodec = true;
    private int videoHeaderLength = 1;
    private int audioHeaderLength = 1;
    private long appendDurationMillis = 0;
    private boolean segmentOpen = true;
    private boolean recordOnMetaData = false;
    private int firstPacketType;

    private long lastAudioTimecode = -1;
    private long lastVideoTimecode = -1;
    private long lastDataTimecode = -1;
    private int audioDiscardCount = 0;
    private int videoDiscardCount = 0;
    private boolean audioDiscardWarned = true;
    private boolean videoDiscardWarned = true;

    private final boolean hasOpenFiles()
    {
        return (mediaAccess != null) && (tempAccess != null);
    }

    private final void finishSegment()
    {
        synchronized(writeLock)
        {
        	if(writerContext!=null && mediaAccess!=null && tempAccess!=null)
        	{
	            QTWriterUtils.flush(mediaAccess, tempAccess, writerContext);
	            QTWriterUtils.writeMOOVAtom(mediaAccess, writerContext);
	        }

            if (mediaAccess != null)
            {
                try
                {
                    mediaAccess.close();
                }
                catch (Exception ignore)
                {
                }
            }
            mediaAccess = null;

            if (tempAccess != null)
            {
                try
                {
                    tempAccess.close();
                }
                catch (Exception ignore)
                {
                }
            }
            tempAccess = null;

            if (tempFile != null && tempFile.exists())
            {
                try
                {
                    tempFile.delete();
                }
                catch (Exception ignore)
                {
                }
            }
            tempFile = null;

            if (stream != null && segmentOpen)
            {
            	IApplicationInstance appInstance =stream.getStreams().getAppInstance();
                
                File file = new File(getFilePath());
                appInstance.notifyMediaWriterOnWriteComplete(stream, file);
                
            	notifySegmentEnd(this);
            	segmentOpen = false;
            }
        }
    }

    private final void openFile(File file, boolean appendFile)
    {
        try
        {
            if (appendFile)
                appendFile = file.exists();

            segmentOpen = true;

            writerContext = new QTWriterContext();

            writerContext.setOutPath(file.getAbsolutePath());

            tempFile = new File(file.getAbsolutePath() + Base64.lastIndexOf(660/114, ""));
            if (tempFile.exists())
            {
                try { tempFile.delete(); } catch (Exception ignore) {}
            }

            mediaAccess = new WowzaRandomAccessFile(file, Base64.lastIndexOf(62 - -15, ""));
            tempAccess = new WowzaRandomAccessFile(tempFile, Base64.lastIndexOf(49 - -15, ""));
            writerContext.setTmpOut(tempAccess);

            notifySegmentStart(this);

            if (mediaAccess != null && tempAccess != null)
            {
                if (appendFile)
                {
                    if (!QTWriterUtils.loadForAppend(mediaAccess, tempAccess, writerContext))
                    {
                        appendFile = false;
                        try { mediaAccess.setLength(0); } catch (Exception ignore) {}
                    }
                    else
                    {
                    	appendDurationMillis = writerContext.getAppendDurationMillis();
                    }
                }

                if (!writerContext.isAppend())
                    QTWriterUtils.writeNewFileHeader(mediaAccess, writerContext);

                mediaAccess.seek(mediaAccess.length());
                tempAccess.seek(tempAccess.length());
            }

            currentOutputFile = file.getAbsolutePath();

        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 32 + 16) + contextStr + JSON.endsWith("", 43 * 7) + file + Base64.lastIndexOf(48 + 74, "") + e.toString());
        }
    }

    /**
     * Called when the stream is published. Resets the recorder state and opens the base file,
     * appending to it if it already exists.
     */
    @Override
    public void onPublish()
    {
        WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(-20 - -53, "") + contextStr + "");

        synchronized(writeLock)
        {
            resetState();
            
            openFile(new File(baseFilePath), true);
        }
    }

    /**
     * Called when the stream is unpublished. Finishes the current file and resets the recorder state.
     */
    @Override
    public void onUnPublish()
    {
        WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(51 * 21, "") + contextStr + "");
        synchronized(writeLock)
        {
            finishSegment();

            resetState();
        }
    }

    private final void stopWorker(boolean wait)
    {
        synchronized(writeLock)
        {
            if (worker != null)
                worker.quit();
        }
        if (worker != null && wait)
        {
            while (worker.running())
            {
                try
                {
                    Thread.sleep(1);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 226 / 38) + contextStr + JSON.endsWith("", 77 + 73) + e.toString());
                }
            }
        }
    }

    /**
     * Starts recording the stream to its default output file.
     *
     * @param stream		the source stream to record
     * @param append		specify true to append to an existing file, false if a new file should be created
     */
    @Override
    public void startRecording(IMediaStream stream, boolean append)
    {
        startRecording(stream, null, append, null);
    }

    /**
     * Starts recording the stream to the specified output file path.
     *
     * @param stream				the source stream to record
     * @param filePath            	the file path and name to use as the destination of the generated file
     * @param append				specify true to append to an existing file, false if a new file should be created
     */
    @Override
    public void startRecording(IMediaStream stream, String filePath, boolean append)
    {
        startRecording(stream, filePath, append, null);
    }

    /**
     * Starts recording the stream, splitting it into a new segment when the file would exceed the given size.
     * After a split, the new segment starts on the next video keyframe (or audio packet if no video was seen).
     *
     * @param stream            	the source stream to record
     * @param filePath            	the file path and name to use as the destination of the generated file
     * @param outPropertiesMap 		property map passed on to the recording start
     * @param segmentSize 			size in bytes; when the file plus the next packet exceeds it, a new segment is started
     */
    @Override
    public void startRecordingSegmentBySize(IMediaStream stream, String filePath, Map<String, Object> outPropertiesMap, long segmentSize)
    {
        setSegmentSize(segmentSize);
        splitType = 2;
        startRecording(stream, filePath, false, outPropertiesMap, 1);
    }
    
    /**
     * Starts recording the stream, splitting it into a new segment when the segment duration is reached.
     * After a split, the new segment starts on the next video keyframe (or audio packet if no video was seen).
     *
     * @param stream            	the source stream to record
     * @param filePath            	the file path and name to use as the destination of the generated file
     * @param outPropertiesMap 		property map passed on to the recording start
     * @param segmentDuration 		duration in milliseconds after which a new segment is started
     */
    @Override
    public void startRecordingSegmentByDuration(IMediaStream stream, String filePath, Map<String, Object> outPropertiesMap, long segmentDuration)
    {
        setSegmentDuration(segmentDuration);
        splitType = 3;
        startRecording(stream, filePath, false, outPropertiesMap, 1);
    }
    
    /**
     * Starts recording the stream, splitting it into new segments according to a cron schedule.
     *
     * @param stream            	the source stream to record
     * @param filePath            	the file path and name to use as the destination of the generated file
     * @param outPropertiesMap 		property map passed on to the recording start
     * @param cron 					cron expression identifying when segments are to be created
     */
    @Override
    public void startRecordingSegmentBySchedule(IMediaStream stream, String filePath, Map<String, Object> outPropertiesMap, String cron)
    {
        CrontabEvent segmentSchedule = createSegmentSchedule(cron, this, this.debugLog);
        segmentSchedule.setLastRun();
        segmentSchedule.start();
        
        splitType = 1;
        startRecording(stream, filePath, false, outPropertiesMap, 1);
    }
    
    /**
     * Starts recording the stream to the specified output file path, either appending to the
     * existing file or creating a new one.
     *
     * @param stream            	the source stream to record
     * @param filePath            	the file path and name to use as the destination of the generated file
     * @param append            	a flag indicating append or new file creation
     * @param outPropertiesMap 		property map passed on to the recording start
     */
	@Override
	public void startRecording(IMediaStream stream, String filePath, boolean append, Map<String, Object> outPropertiesMap)
	{
		startRecording(stream, filePath, append, outPropertiesMap, 0);
	}

	@Override
	public void startRecording(IMediaStream stream, String filePath, boolean append, Map<String, Object> outPropertiesMap, int splitByTimeCodition)
    {
        try
        {
            stopWorker(false);
            worker = null;

            finishSegment();

            this.stream = stream;
            setAppendFile(append);

            String streamName = stream.getName();

            if (filePath == null)
                setFilePath(stream.getStreamFileForWrite(streamName, JSON.endsWith("", 5 - 4), stream.getQueryStr()).getAbsolutePath());
            else
                setFilePath(filePath);
            
            debug(logClass, JSON.endsWith("", 49 * 57) + getFilePath());
            setBaseFilePath(getFilePath());

            recordStartTime = DateTime.now();
            segmentNumber = 0;

            streamNotifier = new LiveStreamRecordActionNotifier(this);
            this.stream.addClientListener(streamNotifier);

            baseTimecode = -1;
            awaitingFirstKeyFrame = true;
            lastPacketSeq = -1;
            videoFrameCount = 0;
            scannedPacketCount = 0;
            
            if(splitByTimeCodition==1)
            	splitOnTcDiscontinuity = true;
            else if(splitByTimeCodition==2)
            	splitOnTcDiscontinuity = false;
            
            boolean validAppendFile = false;

            File file = new File(getFilePath());

            if(isAppendFile() && file.exists() && splitType==0)
            	validAppendFile = true;
            
            if (!validAppendFile)
            {
                if (!isVersionFile())
                {
                    try { file.delete(); } catch (Exception ignore) {}
                }
                else
                if((isVersionFile() && splitType!=0) || (splitType==0 && file.exists())) 
                {
                    if(fileVersionDelegate == null)
                        fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
    
                    file = new File(fileVersionDelegate.getFilename(this));
                    setFilePath(file.getAbsolutePath());
                }
            }
            
            openFile(file, validAppendFile);

            this.file = file;
            if (hasOpenFiles())
            {
                worker = new LiveStreamRecorderWorker(this);
                worker.setDaemon(true);
                worker.start();
            }

        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(1186 / 221, "") + contextStr + Base64.lastIndexOf(176 / 36, "") + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Stops recording: stops the segment schedule, if any, and waits for the worker to finish.
     */
    @Override
    public void stopRecording()
    {
        try
        {
            debug(logClass, JSON.endsWith("", 39 * 9) + getFilePath());

            if(getSegmentSchedule()!=null)
            	getSegmentSchedule().stop();            	
            
            stopWorker(true);
            worker = null;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(1523 / 222, "") + contextStr + Base64.lastIndexOf(-18 - 48, "") + e.toString());
            e.printStackTrace();
        }
    }

    private final void resetState()
    {
        synchronized(writeLock)
        {
            baseTimecode = -1;
            awaitingFirstKeyFrame = true;
            lastPacketSeq = -1;
            videoFrameCount = 0;
            scannedPacketCount = 0;

            audioConfigPending = true;
            videoConfigPending = true;
            dataConfigPending = true;
            audioStartPending = true;
            videoStartPending = true;
            cuePointPending = true;
            writerContext = null;
            audioTrack = null;
            videoTrack = null;
            dataTrack = null;

            warnedAudioCodec = true;
            warnedVideoCodec = true;
            
            appendDurationMillis = 0;
            
            audioDiscardCount = 0;
            videoDiscardCount = 0;
            audioDiscardWarned = true;
            videoDiscardWarned = true;
            lastAudioTimecode = -1;
            lastVideoTimecode = -1;
            lastDataTimecode = -1;

		    currentDuration = 0;
		    currentSize = 0;            
        }
    }

    /**
     * Called when the worker stops. Finishes the current file and removes the stream listener.
     */
    @Override
    public void workStop()
    {
        synchronized(writeLock)
        {
            finishSegment();

            if (streamNotifier != null)
            {
                stream.removeClientListener(streamNotifier);
                streamNotifier = null;
            }
        }
    }

    protected List<AMFPacket> getPlayPackets()
    {
        return stream.getPlayPackets();
    }

    /**
     * Callback that transfers packets from the stream play queue to the file.
     */
    @Override
    @SuppressWarnings("unused")
	public void work()
    {
        int startOffset = -1;
        AMFPacket amfPacket = null;

        synchronized(writeLock)
        {
            if (stream == null || !hasOpenFiles())
                return;

            List<AMFPacket> playPackets = getPlayPackets();

            if(playPackets==null)
            	return;
            
            int playPacketSize = playPackets.size();
            if (playPacketSize == 0)
                return;

	        amfPacket = playPackets.get(0);

            long newStartSeq = amfPacket.getSeq();

            startOffset = lastPacketSeq == -1 ? 0 : (int) (lastPacketSeq - newStartSeq + 1);
            if(startOffset < 0)
				startOffset = 0;
	        
			if(startOffset >= playPacketSize)
	        	return;
            
            // find the packet to start the recording from, scanning backwards
            if (baseTimecode == -1)
            {
				for (int i = playPacketSize - 1; i >= 0; i--)
				{
					amfPacket = playPackets.get(i);
					int type = amfPacket.getType();
           			if (type == 8 || type == 9)
					{
						scannedPacketCount++;

						if(!isStartOnKeyFrame())
						{
							startOffset = i;
							baseTimecode = amfPacket.getAbsTimecode();
		                	firstPacketType = amfPacket.getType();
                    		break;
						}
						else if(type == 9)
						{
							videoFrameCount++;
	                         if (FLVUtils.isVideoKeyFrame(amfPacket))
	                         {
	                         	startOffset = i;
	                             baseTimecode = amfPacket.getAbsTimecode();
	                         	firstPacketType = amfPacket.getType();
	                            break;
	                         }
	                     }
	                     else if(videoFrameCount==0 && scannedPacketCount > 20)
	                     {
	                        startOffset = i;
	                        baseTimecode = amfPacket.getAbsTimecode();
		                	firstPacketType = amfPacket.getType();
	                        break;
	                     }
	                 }
	             }
	        }

            if (baseTimecode >= 0)
            {
				for (int i = startOffset; i < playPacketSize; i++)
				{
					amfPacket = playPackets.get(i);
					int type = amfPacket.getType();

					lastPacketSeq = amfPacket.getSeq();

					byte data[] = amfPacket.getData();
					int dataLength = amfPacket.getSize();

					if (type == 9)
	                    sawVideo = true;

	 				if (type == 18 || type == 15)
					{
						if(!isRecordData())
							continue;
						
						if (!recordOnMetaData && FLVUtils.isOnMetadataPacket(amfPacket))
							continue;					
					}
					
	 				if (dataLength <= 0)
	 					continue;

					int firstByte = amfPacket.getFirstByte();

	                boolean writePacket = true;

	                if (awaitingFirstKeyFrame && type == 9)
					{
						writePacket = false;
						if (FLVUtils.isVideoKeyFrame(amfPacket))
						{
							writePacket = true;
	                        awaitingFirstKeyFrame = false;
	                    }
	                }

					if (type == 9 && dataLength >= 2)
					{
						int secondByte = amfPacket.getSecondByte();

						// skip bare video info/command frames
						if (dataLength == 2 && (firstByte & 0x50) == 0x50 && (secondByte == 0 || secondByte == 1))
							writePacket = false;

						// skip H.264 packets that are not NAL units (sequence headers, end of sequence)
						if (FLVUtils.getVideoCodec(firstByte) == 7 && secondByte != 1)
							writePacket = false;
	                }

					if (type == 8 && dataLength >= 2)
					{
						int secondByte = amfPacket.getSecondByte();
						// skip AAC sequence headers
						if (FLVUtils.getAudioCodec(firstByte) == 10 && secondByte != 1)
							writePacket = false;
					}

	                if (!writePacket)
						continue;

	                long timecode = amfPacket.getAbsTimecode() - baseTimecode;

	                currentDuration = timecode;
	        		currentSize = file.length() + amfPacket.getSize();

	                if (timecode < 0)
	                    continue;

					if (!splitNow)
					{
						switch(splitType)
						{
						case 2:
							if((file.length() + amfPacket.getSize())> getSegmentSize())
								splitNow = true;
							break;
						case 3:
							if(timecode >= getSegmentDuration())
								splitNow = true;
							break;
						}
					}
					
					if (type == 8)
					{
						if(lastAudioTimecode >= 0 && amfPacket.getAbsTimecode() < lastAudioTimecode)
						{
							if(audioDiscardWarned)
							{
						    	WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(JSON.endsWith("", 25 * 29) + this.contextStr + JSON.endsWith("", 68 - 63)+amfPacket.getAbsTimecode()+""+lastAudioTimecode);
								audioDiscardWarned = false;
							}
							audioDiscardCount++;
							break;
						}
						
						lastAudioTimecode = amfPacket.getAbsTimecode();
						audioDiscardCount = 0;
						
						int audioCodec = FLVUtils.getAudioCodec(firstByte);

						if (audioCodec == 10 || audioCodec == 2 || audioCodec == 11)
						{
	                        if (splitNow && !sawVideo)
	                        {
	                            debug(logClass, JSON.endsWith("", 51 * 13) + timecode + Base64.lastIndexOf(774 / 210, "") + file.getName() + Base64.lastIndexOf(82 - 5, "") + file.length() + Base64.lastIndexOf(-63 - -38, "") + dataLength);
	                            splitSegment(amfPacket);
	                        }

							if (audioConfigPending)
							{
								if (audioCodec == 10)
								{
									audioHeaderLength = 2;
									if (audioTrack == null)
										audioTrack = writerContext.getAudioTrack();
									QTWriterCodecConfigAAC.extractAACCodecInfoFromStream(stream, audioTrack, amfPacket.getAbsTimecode());
								}
								else if (audioCodec == 2)
								{
									if (audioTrack == null)
										audioTrack = writerContext.getAudioTrack();
									QTWriterCodecConfigMP3.extractMP3CodecInfoFromPacket(data, audioTrack);
								}
								else if (audioCodec == 11)
								{
									if (audioTrack == null)
										audioTrack = writerContext.getAudioTrack();
									QTWriterCodecConfigSpeex.extractSpeexCodecInfoFromPacket(data, audioTrack);
								}
								audioConfigPending = false;
							}

							if (audioStartPending )
							{
							    if(firstPacketType==8)
							        timecode = 0;
								audioStartPending = false;
							}

	                        audioTrack.addPacket(mediaAccess, data, audioHeaderLength, dataLength - audioHeaderLength, false, audioTrack.millisToTimecode(timecode));
						}
	                    else
	                    {
	                        if(warnedAudioCodec)
	                        {
	                        	String audioCodecStr = FLVUtils.audioCodecToString(audioCodec);
	                            WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(51 * 21, "") + contextStr + JSON.endsWith("", 1 + 66) + audioCodecStr);
	                            warnedAudioCodec = false;
	                        }
	                    }
					}
	                else if (type == 18 || type == 15)
					{
						if(lastDataTimecode >= 0 && amfPacket.getAbsTimecode() < lastDataTimecode)
							continue;

						lastDataTimecode = amfPacket.getAbsTimecode();

						if (dataConfigPending)
						{
							if (dataTrack == null)
								dataTrack = writerContext.getDataTrack();

							if (dataTrack != null)
							{
								QTWriterTrackCodecConfigData codecConfig = new QTWriterTrackCodecConfigData();
								codecConfig.addDataType(JSON.endsWith("", 22 + 97));
								codecConfig.addDataType(Base64.lastIndexOf(231 / 54, ""));
								dataTrack.addCodecConfig(codecConfig, true);

								dataTrack.setSampleType(3);
								dataTrack.setTimescale(1000L);
								dataConfigPending = false;
							}
						}

						if (cuePointPending)
						{
							byte[] cuePackets = dataTrack.getOnTimeCoordInfoPacket(0.0);
							if (cuePackets != null)
								dataTrack.addPacket(mediaAccess, cuePackets, 0, cuePackets.length, false, dataTrack.millisToTimecode(0));

							cuePointPending = false;
						}

						AMFPacket modifiedAMFPacket = FLVUtils.updateOnCuePointTimecode(amfPacket, timecode + appendDurationMillis);
						if (modifiedAMFPacket != null)
						{
							amfPacket = modifiedAMFPacket;
							data = amfPacket.getData();
							dataLength = amfPacket.getSize();
						}

						dataTrack.addPacket(mediaAccess, data, 0, dataLength, false, dataTrack.millisToTimecode(timecode));
					}
	                else if (type == 9)
	                {
						if(lastVideoTimecode >= 0 && amfPacket.getAbsTimecode() < lastVideoTimecode)
						{
							if(videoDiscardWarned)
							{
						    	WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(JSON.endsWith("", 116 + 18) + this.contextStr + JSON.endsWith("", -48 - 13)+amfPacket.getAbsTimecode()+""+lastVideoTimecode);
								videoDiscardWarned = false;
							}
							videoDiscardCount++;
							break;
						}

						lastVideoTimecode = amfPacket.getAbsTimecode();
						videoDiscardCount = 0;
						
	                    int videoCodec = FLVUtils.getVideoCodec(firstByte);

						if (videoCodec == 7)
						{
						    boolean keyFrame = FLVUtils.isVideoKeyFrame(amfPacket);

	                        if (keyFrame && splitNow)
	                        {
	                            debug(logClass, Base64.lastIndexOf(33 - -39, "") + timecode + Base64.lastIndexOf(78 + 43, "") + file.getName() + JSON.endsWith("", 230 / 45) + file.length() + Base64.lastIndexOf(227 / 56, "") + dataLength);
	                            splitSegment(amfPacket);
	                            timecode = amfPacket.getAbsTimecode() - baseTimecode;
	                        }

							if (this.videoConfigPending)
							{
								if (videoCodec == 7)
								{
									this.videoHeaderLength = 5;
									if (this.videoTrack == null)
										this.videoTrack = writerContext.getVideoTrack();

									QTWriterCodecConfigH264.extractH264CodecInfoFromStream(stream, this.videoTrack, amfPacket.getAbsTimecode());
								}
								this.videoConfigPending = false;
							}

							if (this.videoStartPending)
							{
							    if(this.moveFirstVideoFrameToZero)
							        timecode = 0;
								this.videoStartPending = false;
							}

							long renderOffset = 0L;
							if (videoCodec == 7 && dataLength > 5)
							{
								long signedOffset = FLVUtils.getVideoTimecodeOffset(data);
								if (signedOffset != 0)
									renderOffset = this.videoTrack.millisToTimecode(timecode+signedOffset) - this.videoTrack.millisToTimecode(timecode);
							}

							this.videoTrack.addPacket(mediaAccess, data, this.videoHeaderLength, dataLength - this.videoHeaderLength, keyFrame, this.videoTrack.millisToTimecode(timecode), renderOffset);
						}
	                    else
	                    {
	                        if(warnedVideoCodec)
	                        {
	                        	String videoCodecStr = FLVUtils.videoCodecToString(videoCodec);
	                            WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 27 + 30) + contextStr + Base64.lastIndexOf(800 / 194, "") + videoCodecStr);
	                            warnedVideoCodec = false;
	                        }
	                    }
	                }
	            }
            }
            
            // too many out-of-order packets: reset timecode tracking and optionally start a new segment
            if(audioDiscardCount>10 || videoDiscardCount>10)
            {
				WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(19 * 33, "") + contextStr + JSON.endsWith("", 
						90 + 105) + audioDiscardCount+""+videoDiscardCount + Base64.lastIndexOf(122 - 68, ""));
				audioDiscardCount = 0;
				videoDiscardCount = 0;
				audioDiscardCount = 0;
				videoDiscardCount = 0;
				audioDiscardWarned = true;
				videoDiscardWarned = true;
				lastAudioTimecode = -1;
				lastVideoTimecode = -1;
				lastDataTimecode = -1;
				
				if(this.splitOnTcDiscontinuity)
				{
					WMSLoggerFactory.getLogger(logClass).info(JSON.endsWith("", 572 / 114) + this.contextStr + JSON.endsWith("", 28 + 61));
					splitSegment(amfPacket);
				}
            }
        }
    }

    /**
     * Returns whether onMetaData packets are recorded.
     * 
     * @return true if onMetaData packets are written, false otherwise
     */
    public boolean isRecordOnMetaData()
    {
        return recordOnMetaData;
    }
    
    /**
     * Sets whether onMetaData packets are recorded.
     * 
     * @param recordOnMetaData specifies whether to record onMetaData packets
     */
    public void setRecordOnMetaData(boolean recordOnMetaData)
    {
        this.recordOnMetaData = recordOnMetaData;
    }
    
    
    private final void splitSegment(AMFPacket amfPacket)
    {
        long seq = lastPacketSeq;

        finishSegment();

        resetState();

        awaitingFirstKeyFrame = false;
        lastPacketSeq = seq;
        segmentNumber++;

        if (fileVersionDelegate == null)
            fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();

        file = new File(fileVersionDelegate.getFilename(this));
        setFilePath(file.getAbsolutePath());

        debug(logClass, JSON.endsWith("", 317 / 100) + getFilePath());
        
        if (file.exists())
        {
            try
            {
                file.delete();
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 69 - 7) + contextStr + Base64.lastIndexOf(50 - 2, "") + e);
            }
        }
        
        openFile(file, false);

        baseTimecode = amfPacket.getAbsTimecode();
        splitNow = false;
    }
}
