/*
 * Writes a stream's audio, video and data packets into a QuickTime/MP4-style file, one batch per
 * writePackets call. writePackets passes each batch to writePacketsInternal and then empties the
 * caller's lists. On a call with recording set, writePacketsInternal prepares the output file: it
 * removes the side file, then appends to, versions or deletes any existing output. It derives each
 * track's codec configuration from the first batch that carries that media, interleaves the batch
 * and hands each accepted payload to its track at a timecode rebased on the first written packet.
 * On a stop call it calls flush and writeMOOVAtom, deletes the side file and notifies the
 * application. Pending flags, the base timecode, the duration and the interleave state persist
 * across calls.
 */
package com.lanteza.wms.mediawriter.h264;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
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
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaWriterH264 implements IMediaWriter
{
	private IMediaStream stream = null;
	private MediaWriterItem writerItem = null;
	/**
	 * Filled by putMetaData and replaced wholesale by setExtraMetadata.
	 */
	private Map extraMetadata = new HashMap();
	
	private boolean versionFile = false;
	/**
	 * Each need*Config flag is cleared once its track's configuration has been derived, so codec
	 * detection runs only on the first batch carrying that media type.
	 */
	private boolean needAudioConfig = true;
	private boolean needVideoConfig = true;
	private boolean needDataConfig = true;
	/**
	 * Each first*Pending flag forces the first written packet of that kind to timecode 0.
	 */
	private boolean firstAudioPending = true;
	private boolean firstVideoPending = true;
	private boolean firstDataPending = true;
	private int audioCodecType = -1;
	private int videoCodecType = -1;
	/**
	 * Count of leading FLV tag bytes skipped before a payload goes to its track. It becomes 5 for
	 * H.264 (frame/codec byte, packet type, 3-byte composition time) and 2 for AAC (format byte,
	 * packet type), and otherwise stays 1.
	 */
	private int videoHeaderSize = 1;
	private int audioHeaderSize = 1;
	
	private int reservedCounter = 1;
	private QTWriterContext context = new QTWriterContext();
	private QTWriterContextTrack audioTrack = null;
	private QTWriterContextTrack videoTrack = null;
	private QTWriterContextTrack dataTrack = null;
	/**
	 * Kept across calls and passed to every interleavePackets call.
	 */
	private long[] interleaveState = new long[3];

	private boolean audioCodecWarningPending = true;
	private boolean videoCodecWarningPending = true;
	/**
	 * When set, video is dropped until the first keyframe. keyFrameSeen stays true afterwards for
	 * the life of this writer.
	 */
	private boolean waitForVideoKeyFrame = false;
	private boolean skipUntilKeyFrame = false;
	private boolean keyFrameSeen = false;
	/**
	 * Absolute timecode of the first packet written. Every later timecode is made relative to it.
	 */
	private long firstTimecode = 0;
	private boolean baseTimeSet = false;
	private double reservedDouble = 0;
	/**
	 * Largest rebased timecode written so far, in milliseconds, across all three tracks.
	 */
	private long duration = 0;
	private boolean debugEnabled = false;
	/**
	 * Length of the existing file loaded for append. It is added to cue point timecodes.
	 */
	private long appendDurationMillis = 0;
	private boolean recordData = true;
	private boolean recordOnMetaData = false;
	
	/**
	 * Set on each recording call and cleared after the write-complete notification, so the
	 * application hears of each recording once.
	 */
	protected boolean notifyWriteComplete = true;
	
	/**
	 * True until the stream properties have been read. It is cleared after the first call, so the
	 * properties are read only once.
	 */
	private boolean propertiesLoaded = true;
	
	public MediaWriterH264()
	{
		if(debugEnabled)
			WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(81,""));	
	}
	
    public void setMediaWriterItem(MediaWriterItem writerItem)
    {
    	if(debugEnabled)
    		WMSLoggerFactory.getLogger(null).info((Base64.lastIndexOf(167,""))+getClientLabel()+(Base64.lastIndexOf(83,""))+writerItem);
    	this.writerItem = writerItem;
    }
    
    public void setParent(IMediaStream stream)
	{
		this.stream = stream;
		if(debugEnabled)
			WMSLoggerFactory.getLogger(null).info((Base64.lastIndexOf(6,""))+getClientLabel()+(JSON.endsWith("",42))+stream);
	}
    
	/**
	 * Clears all six lists, and the mux list when it is non-null, so the caller can refill them
	 * for the next batch.
	 */
	public void writePackets(List audioBuffers, List videoBuffers, List dataBuffers, List audioTimecodes, List videoTimecodes, List dataTimecodes, List muxPackets, boolean recording, boolean stop)
	{
		if(debugEnabled)
			WMSLoggerFactory.getLogger(null).info((JSON.endsWith("",-92))+getClientLabel()+(Base64.lastIndexOf(150,""))+recording+(JSON.endsWith("",1681))+recording);
		writePacketsInternal(audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, muxPackets, recording, stop);
		audioBuffers.clear();
		videoBuffers.clear();
		dataBuffers.clear();
		audioTimecodes.clear();
		videoTimecodes.clear();
		dataTimecodes.clear();
		if(muxPackets != null)
			muxPackets.clear();
	}
	
	/**
	 * Returns the stream's client id as text when both the stream and the client exist, and a
	 * fixed default label otherwise.
	 */
	private final String getClientLabel()
	{
		String clientLabel = (Base64.lastIndexOf(1829,""));
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
				clientLabel = client.getClientId()+"";
		}
		return clientLabel;
	}

	public void writePacketsInternal(List<ByteBuffer> audioBuffers, List<ByteBuffer> videoBuffers, List<ByteBuffer> dataBuffers, List<Long> audioTimecodes, List<Long> videoTimecodes, List<Long> dataTimecodes, List muxPackets, boolean recording, boolean stop)
	{
		if(debugEnabled)
			WMSLoggerFactory.getLogger(null).info((JSON.endsWith("",-46))+getClientLabel()+(Base64.lastIndexOf(102,""))+recording+(Base64.lastIndexOf(-40,""))+recording+(JSON.endsWith("",83))+stream.isAppend());

		WMSLoggerFactory.getLogger(MediaWriterH264.class).debug((JSON.endsWith("",-12))+recording+(JSON.endsWith("",1323))+stop+(Base64.lastIndexOf(5,""))+audioBuffers.size()+(JSON.endsWith("",204))+videoBuffers.size()+(Base64.lastIndexOf(3,""))+dataBuffers.size());	
		
		boolean appendFile = false;
		
    	File streamFile = stream.getStreamFileForWrite();
    	// Side file beside the output, named by adding a fixed suffix to its path. It is opened
    	// below and registered with the context as tmpOut.
    	File tmpMP4File = new File(streamFile.getAbsolutePath()+(JSON.endsWith("",96)));

    	if(propertiesLoaded)
    	{
    		if(stream != null)
    		{
    			WMSProperties props = stream.getProperties();
    			// Stream properties may override recordData and recordOnMetaData. The current
    			// field values act as the defaults.
    			recordData = props.getPropertyBoolean((Base64.lastIndexOf(15,"")),recordData);
    			recordOnMetaData = props.getPropertyBoolean((Base64.lastIndexOf(-33,"")),recordOnMetaData);
    		}
    		propertiesLoaded = false;
    	}
    	
		if(recording)
		{
			WMSLoggerFactory.getLogger(MediaWriterH264.class).debug((Base64.lastIndexOf(135,""))+streamFile.getAbsolutePath()+(JSON.endsWith("",25))+tmpMP4File.getAbsolutePath());	

			// Starts as versionFile. Any failure to open or load the existing file for append
			// forces it true, so the old file is versioned instead of deleted.
			boolean renameOldFile = versionFile;
			appendFile = stream.isAppend();
			notifyWriteComplete = true;
			context.setOutPath(streamFile.getAbsolutePath());
			
			// A leftover side file from an earlier recording is removed before a new one starts.
			// Failures are ignored.
			if(tmpMP4File.exists())
			{
		    	if(debugEnabled)
		    		WMSLoggerFactory.getLogger(null).info((JSON.endsWith("",-10))+getClientLabel()+(Base64.lastIndexOf(130,"")));
				try
				{
					tmpMP4File.delete();
				}
				catch (Exception e)
				{
				}
			}
			
	    	if(streamFile.exists())
			{
				if(appendFile)
				{
					RandomAccessFile outFile = null; 
					RandomAccessFile tmpIn = null;
					try { outFile = new WowzaRandomAccessFile(streamFile,(JSON.endsWith("",105))); } catch(Exception e) { appendFile = false; renameOldFile = true; }
					if(outFile != null)
					{
						try 
						{ 
							tmpIn = new WowzaRandomAccessFile(tmpMP4File,(Base64.lastIndexOf(87,""))); 
						} 
						catch(Exception e) 
						{ 
							appendFile = false;
							renameOldFile = true;
						}
						
						if(tmpIn != null)
						{
							// Loads the existing file's state into the context. A false result
							// falls back to a fresh, versioned file, although appendDurationMillis
							// is still copied from the context.
							if(!QTWriterUtils.loadForAppend(outFile, tmpIn, context))
							{
								appendFile = false;
								renameOldFile = true;
							}
							appendDurationMillis = context.getAppendDurationMillis();
						}
					}
					
					if (tmpIn != null)
					{
						try{ tmpIn.close(); } catch(Exception e) {}
						tmpIn = null;
					}
					
					if (outFile != null)
					{
						try{ outFile.close(); } catch(Exception e) {}
						outFile = null;
					}
				}
				// For example, with versionFile false and append off, an existing file is deleted.
				// With append on but loadForAppend failing, the old file is versioned instead.
				if(!appendFile)
				{
					if (renameOldFile)
					{
						FileUtils.versionFile(streamFile);
					}
					else
					{
						try
						{
							streamFile.delete();
						}
						catch (Exception e)
						{
						}
					}
				}
	    	}
	    	else
	    		appendFile = false;
		}
		
		// Scans the batch for an AAC sequence header, meaning codec 10 with second byte 0. It is
		// wrapped as the configuration packet at timecode 0 and may stay null when none is found.
		if(needAudioConfig && audioBuffers.size() > 0)
		{
			AMFPacket audioPacket = null;
			int numPackets = audioBuffers.size();
			for (int i = 0; i < numPackets; i++)
			{
				ByteBuffer audioBuffer = audioBuffers.get(i);
				if (audioBuffer.limit() < 2)
					continue;

				byte firstByte = audioBuffer.get(0);
				byte secondByte = audioBuffer.get(1);

				int audioCodec = FLVUtils.getAudioCodec(firstByte);
				boolean sequenceHeader = secondByte == 0;

				// codec 10 is AAC; type 8 is an audio packet
				if(audioCodec == 10 && sequenceHeader)
				{
					audioPacket = new AMFPacket();
					audioPacket.setType(8);
					audioPacket.setTimecode(0);
					audioPacket.setAbsTimecode(0);
					audioPacket.setDataBuffer(audioBuffer);
					break;
				}
			}
			
			// Assumes the timecode list runs parallel to the buffer list, so index 0 is the first
			// buffer's timecode.
			long audioTimecode = audioTimecodes.get(0);
			ByteBuffer buff = audioBuffers.get(0);
			if(buff.limit() > 0)
			{
				// Codec id is the high nibble of the first byte. For example, 0xAF gives (0xAF >>
				// 4) & 0xF = 10, which is AAC; the mask removes sign extension from the negative
				// byte.
				audioCodecType = (int)((buff.get(0) >> 4) & 0xF);
				String audioCodecStr = FLVUtils.audioCodecToString(audioCodecType);
				WMSLoggerFactory.getLogger(MediaWriterH264.class).debug((JSON.endsWith("",203))+audioTimecode+(JSON.endsWith("",1265))+Integer.toHexString(audioCodecType)+(Base64.lastIndexOf(38,""))+audioCodecStr+(JSON.endsWith("",117))+audioHeaderSize);
				if(audioCodecType == 10)
				{
					audioHeaderSize = 2;

					if(audioTrack == null)
						audioTrack = context.getAudioTrack();

					QTWriterCodecConfigAAC.extractAACCodecInfoFromStream(stream, audioTrack, audioTimecode, audioPacket);
				}
				else if(audioCodecType == 2)
				{
					// MP3 and Speex configuration is read from the whole backing array of the
					// first buffer.
					byte[] audioData = audioBuffers.get(0).array();
					
					if (audioTrack == null)
						audioTrack = context.getAudioTrack();

					QTWriterCodecConfigMP3.extractMP3CodecInfoFromPacket(audioData, audioTrack);
				}
				else if (audioCodecType == 11)
				{
					byte[] audioData = audioBuffers.get(0).array();

					if (audioTrack == null)
						audioTrack = context.getAudioTrack();

					QTWriterCodecConfigSpeex.extractSpeexCodecInfoFromPacket(audioData, audioTrack);
				}
				else 
				{
					if (audioCodecWarningPending)
					{
						WMSLoggerFactory.getLogger(MediaWriterH264.class).warn((JSON.endsWith("",6))+audioCodecStr);
						audioCodecWarningPending = false;
					}
				}
				// Cleared even for unsupported codecs, so detection is not retried. It is left set
				// only when the first buffer is empty.
				needAudioConfig = false;
			}
		}
		
		if(needVideoConfig && videoBuffers.size() > 0)
		{
			AMFPacket videoPacket = null;
			
			int numPackets = videoBuffers.size();
			for (int i = 0; i < numPackets; i++)
			{
				ByteBuffer videoBuffer = videoBuffers.get(i);
				if (videoBuffer.limit() < 2)
					continue;

				byte firstByte = videoBuffer.get(0);
				byte secondByte = videoBuffer.get(1);

				int videoCodec = FLVUtils.getVideoCodec(firstByte);
				boolean sequenceHeader = secondByte == 0;
				
				// codec 7 is H.264; type 9 is a video packet
				if(videoCodec == 7 && sequenceHeader)
				{
					videoPacket = new AMFPacket();
					videoPacket.setType(9);
					videoPacket.setTimecode(0);
					videoPacket.setAbsTimecode(0);
					videoPacket.setDataBuffer(videoBuffer);
					break;
				}
			}
			long videoTimecode = videoTimecodes.get(0);
			ByteBuffer buff = videoBuffers.get(0);
			if(buff.limit() > 0)
			{
				// Video codec id is the low nibble. For example, 0x17 gives 7, which is H.264, and
				// its high nibble 1 marks a keyframe.
				videoCodecType = ((int)buff.get(0) & 0xF);
				String videoCodecStr = FLVUtils.videoCodecToString(videoCodecType);
				WMSLoggerFactory.getLogger(MediaWriterH264.class).debug((Base64.lastIndexOf(4,""))+videoTimecode+(JSON.endsWith("",3025))+Integer.toHexString(videoCodecType)+(JSON.endsWith("",-125))+videoCodecStr+(Base64.lastIndexOf(20,""))+videoHeaderSize);
				if(videoCodecType == 7)
				{
					videoHeaderSize = 5;
								
					if(videoTrack == null)
						videoTrack = context.getVideoTrack();

					QTWriterCodecConfigH264.extractH264CodecInfoFromStream(stream, videoTrack, videoTimecode, videoPacket);
				}
				else if (videoCodecWarningPending)
				{
					WMSLoggerFactory.getLogger(MediaWriterH264.class).warn((Base64.lastIndexOf(319,""))+videoCodecStr);
					videoCodecWarningPending = false;
				}
				needVideoConfig = false;
			}
		}
		
		// Configures the data track once, with two data types, sample type 3 and a timescale of
		// 1000 ticks per second. The flag stays set if the context has no data track.
		if(needDataConfig && dataBuffers.size() > 0)
		{
			if(dataTrack == null)
				dataTrack = context.getDataTrack();
			
			if(dataTrack != null)	
			{
				QTWriterTrackCodecConfigData config = new QTWriterTrackCodecConfigData();
				config.addDataType((JSON.endsWith("",6)));
				config.addDataType((Base64.lastIndexOf(5,"")));
				dataTrack.addCodecConfig(config, true);
				dataTrack.setSampleType(3);
				dataTrack.setTimescale(1000);
				needDataConfig = false;
			}
		}
		
		// With key-frame waiting on, a recording batch holding more than two video buffers drops
		// audio until a keyframe is written, which clears this flag.
		if(recording && waitForVideoKeyFrame)
		{
			skipUntilKeyFrame = videoBuffers.size() > 2;
		}
		
		RandomAccessFile outFile = null;
		RandomAccessFile tmpOut = null;
		try
		{
			// Both files are opened and positioned at their ends on every call, so each batch is
			// appended after the previous one.
			outFile = new WowzaRandomAccessFile(streamFile,(JSON.endsWith("",-43)));
			outFile.seek(outFile.length());
			
	    	tmpOut = new WowzaRandomAccessFile(tmpMP4File,(JSON.endsWith("",5)));
	    	tmpOut.seek(tmpOut.length());
	    	context.setTmpOut(tmpOut);
	    	
	    	if(recording)
	    	{	       
	    		// Only a fresh file gets a header. An appended file keeps the header it already
	    		// has.
	    		if(!appendFile)
	    			QTWriterUtils.writeNewFileHeader(outFile, context);
	    	}
	    	
			List<AMFPacket> packets = FLVUtils.interleavePackets(audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, muxPackets, interleaveState);
			
			for(int i=0; i<packets.size(); i++)
			{
				AMFPacket packet = packets.get(i);
				// Rebases on firstTimecode and clamps at 0. For example, if the first written
				// packet has absolute time 5000, a later one at 5040 becomes 40 and a stray one at
				// 4990 becomes 0.
				long timecode = packet.getAbsTimecode() - firstTimecode;
				if(timecode < 0)
					timecode = 0;

				// types 18 and 15 are data packets
				int type = packet.getType();
				// Data packets are dropped when recordData is off, and onMetaData packets are
				// dropped when recordOnMetaData is off.
				if((type == 18 || type == 15) && (!recordData || (!recordOnMetaData && FLVUtils.isOnMetadataPacket(packet))))
					continue;
				
				byte[] data = packet.getData();
				int size = packet.getSize();
				
				if(size <= 0)
					continue;
				
				int firstByte = packet.getFirstByte();
				
				if(type == 18 || type == 15)
				{
					if(!baseTimeSet)
					{
						firstTimecode = timecode;
						timecode = 0;
						baseTimeSet = true;
					}
										
					// Before the first data packet, the track may supply a time-coordinate packet,
					// which is written at timecode 0.
					if(firstDataPending)
					{
						byte[] coordData = dataTrack.getOnTimeCoordInfoPacket(0.0);
						if(coordData != null)
						{
							dataTrack.addPacket(outFile, coordData, 0, coordData.length, false, dataTrack.millisToTimecode(0));
						}
						firstDataPending = false;
					}
					
					// Shifts cue point times past the appended content. For example, with 60000 ms
					// already in the file, a cue at 1500 is written as 61500. The original packet
					// is kept when null is returned.
					AMFPacket updateCuePacket = FLVUtils.updateOnCuePointTimecode(packet, timecode+appendDurationMillis);
					if(updateCuePacket != null)
					{
						data = updateCuePacket.getData();
						size = updateCuePacket.getSize();
					}
					
					dataTrack.addPacket(outFile, data, 0, size, false, dataTrack.millisToTimecode(timecode));
					
					if(timecode > duration)
						duration = timecode;
				}
				else if(type == 8)
				{
					// AAC packets pass only as raw frames (second byte 1), so sequence headers are
					// skipped. MP3 and Speex pass unchanged. Any other codec is warned about once
					// and dropped.
					int audioCodec = FLVUtils.getAudioCodec(firstByte);
					if (audioCodec == 10 || audioCodec == 2 || audioCodec == 11)
					{
						if (size >= 2)
						{
							int secondByte = packet.getSecondByte();
							if (audioCodec == 10)
							{
								if(secondByte != 1)
									continue;
							}
						}
					}
					else
					{
						if (audioCodecWarningPending)
						{
							String audioCodecStr = FLVUtils.audioCodecToString(audioCodec);
							WMSLoggerFactory.getLogger(MediaWriterH264.class).warn((Base64.lastIndexOf(64,""))+audioCodecStr);
							audioCodecWarningPending = false;
						}
						continue;
					}

					if (skipUntilKeyFrame)
						continue;
					
					if(!baseTimeSet)
					{
						firstTimecode = timecode;
						timecode = 0;
						baseTimeSet = true;
					}
					
					// The first audio packet is forced to 0 even when video already set the base.
					// For example, audio first seen at rebased time 33 is written at 0.
					if(firstAudioPending)
					{
						timecode = 0;
						firstAudioPending = false;
					}
					
					// The payload starts after the FLV header bytes, so its length shrinks by the
					// same amount.
					audioTrack.addPacket(outFile, data, audioHeaderSize, size-audioHeaderSize , false, audioTrack.millisToTimecode(timecode));
					
					if(timecode > duration)
						duration = timecode;
				}
				else if(type == 9)
				{
					int videoCodec = FLVUtils.getVideoCodec(firstByte);
					if (videoCodec != 7)
					{
						if (videoCodecWarningPending)
						{
							String videoCodecStr = FLVUtils.videoCodecToString(videoCodec);
							WMSLoggerFactory.getLogger(MediaWriterH264.class).warn((JSON.endsWith("",585))+videoCodecStr);
							videoCodecWarningPending = false;
						}
						continue;
					}
					
					if (size >= 2)
					{
						int secondByte = packet.getSecondByte();
						// skip two-byte info/command frames and non-NALU packets
						if (size == 2 && ((firstByte & 0x50) == 0x50) && (secondByte == 0 || secondByte == 1))
							continue;
						else if (videoCodec == 7)
						{
							// Only H.264 NALU packets (second byte 1) are written. Sequence
							// headers and other packet types are dropped.
							if(secondByte != 1)
								continue;
						}
					}
					
					// Frame type 1 marks a keyframe, which is passed to the track as a sync
					// sample.
					boolean frameContainsKey = FLVUtils.getFrameType(firstByte) == 1;
					
					// Video before the first keyframe is dropped. The first keyframe also clears
					// skipUntilKeyFrame, so audio resumes.
					if(waitForVideoKeyFrame && !keyFrameSeen)
					{
						if(!frameContainsKey)
							continue;
						keyFrameSeen = true;
						skipUntilKeyFrame = false;
					}

					// Whichever accepted packet comes first, of any type, sets the base timecode
					// for all tracks.
					if(!baseTimeSet)
					{
						firstTimecode = timecode;
						timecode = 0;
						baseTimeSet = true;
					}

					if(firstVideoPending)
					{
						timecode = 0;
						firstVideoPending = false;
					}
					
					long compTimeOffset = 0;
					
					// The composition time in the FLV header is in milliseconds. It becomes the
					// difference between the track timecodes of the presentation and decode times,
					// for example millisToTimecode(1066) - millisToTimecode(1000) for time 1000
					// and offset 66.
					if (videoCodec == 7 && size > 5)
					{
						long compTimecodeMillis = FLVUtils.getVideoTimecodeOffset(data);
						if (compTimecodeMillis != 0)
							compTimeOffset = videoTrack.millisToTimecode(timecode + compTimecodeMillis) - videoTrack.millisToTimecode(timecode);
					}
					
					videoTrack.addPacket(outFile, data, videoHeaderSize, size-videoHeaderSize, frameContainsKey, videoTrack.millisToTimecode(timecode), compTimeOffset);
					
					if(timecode > duration)
						duration = timecode;
				}
			}
						
			// Only a stop call calls flush with the output and side files and then writes the moov
			// atom, which finishes the file.
			if(stop)
			{
				QTWriterUtils.flush(outFile, tmpOut, context);
				QTWriterUtils.writeMOOVAtom(outFile, context);
			}

		}
		catch(Exception e)
		{
			// Errors are logged with the file path, and the files are still closed below.
			WMSLoggerFactory.getLogger(MediaWriterH264.class).error((JSON.endsWith("",95))+streamFile.getPath()+(JSON.endsWith("",4))+e.toString());
			e.printStackTrace();
		}

    	// Both files are closed after every call and reopened on the next one.
    	if (outFile != null)
    	{
    		try { outFile.close(); } catch(Exception e) {}
    		outFile = null;
    	}
    	
    	if (tmpOut != null)
    	{
    		try { tmpOut.close(); } catch(Exception e) {}
    		tmpOut = null;
    	}
    	
    	// After stop the side file is removed, and the application is notified once with the
    	// finished file.
    	if(stop)
    	{
    		try
    		{
    			if(tmpMP4File.exists())
    				tmpMP4File.delete();
    		}
    		catch (Exception e)
    		{
    		}
			
    		if(stream != null && notifyWriteComplete)
    		{
    			stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream, streamFile);
    			notifyWriteComplete = false;
    		}
    	
    	}
	}

	public Map getExtraMetadata()
	{
		return extraMetadata;
	}
	
	public void setExtraMetadata(Map metaData)
	{
		extraMetadata = metaData;
	}
	
	public boolean isVersionFile()
	{
    	if(debugEnabled)
    		WMSLoggerFactory.getLogger(null).info((Base64.lastIndexOf(-104,""))+getClientLabel()+"");
		return versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
    	if(debugEnabled)
    		WMSLoggerFactory.getLogger(null).info((Base64.lastIndexOf(-50,""))+getClientLabel()+(Base64.lastIndexOf(-48,""))+versionFile);
		this.versionFile = versionFile;
	}	
	
	public void putMetaData(String key, AMFData val)
	{
		extraMetadata.put(key, val);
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
	 * Rebased milliseconds of the latest written packet. It does not include appendDurationMillis.
	 */
	public long getDuration()
	{
		return duration;
	}
	
	public boolean isRecordData()
	{
		return recordData;
	}

	public void setRecordData(boolean recordData)
	{
		this.recordData = recordData;
	}

	public boolean isRecordOnMetaData()
	{
		return recordOnMetaData;
	}

	public void setRecordOnMetaData(boolean recordOnMetaData)
	{
		this.recordOnMetaData = recordOnMetaData;
	}
}
