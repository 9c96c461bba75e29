/*
 * Indexes an MP3 file into fixed-length time chunks and later fills each chunk with the file's MP3
 * frames. indexFile copies the reader's duration, metadata, audio codec details and a derived
 * bitrate into the index item, then splits the play range into numbered entries that each carry a
 * start and stop timecode. fillChunk takes one such entry, seeks the reader when its position is
 * far from the entry's start, and reads frames up to the stop timecode. Both methods hold lock
 * because they share the reader's currentSample and bitstream position.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MediaReaderMP3SanJose extends MediaReaderMP3 implements IMediaReaderSanJose
{    
	/**
	 * Defaults, replaced by any configured values on the first indexFile call.
	 */
	private int minSeekMs = 500;
	private int chunkDurationMs = 10000;
    /**
     * True means the properties still have to be read; loadProperties clears it after its first
     * run, even without an application context, so later calls keep the values already set.
     */
    private boolean propertiesLoaded = true;
    
    private final void loadProperties(HTTPStreamerSanJoseIndexItem indexItem)
    {
    	if (propertiesLoaded)
    	{
        	IHTTPStreamerApplicationContext appContext = indexItem.getIndex().getApplicationContext();
        	if (appContext != null)
        	{
        		WMSProperties wmsProperties = appContext.getProperties();
        		WMSProperties serverProperties = appContext.getAppInstance().getHTTPStreamerProperties();
        				
                // Each setting is read from the application properties and then from the HTTP
                // streamer properties, each lookup falling back to the value before it, so a
                // server-level value wins.
                minSeekMs = wmsProperties.getPropertyInt(JSON.endsWith("", 272 / 86), minSeekMs);
                minSeekMs = serverProperties.getPropertyInt(JSON.endsWith("", -29 - -23), minSeekMs);

                chunkDurationMs = wmsProperties.getPropertyInt(JSON.endsWith("", -52 + 83), chunkDurationMs);
                chunkDurationMs = serverProperties.getPropertyInt(JSON.endsWith("", 113 + 69), chunkDurationMs);
        	}
        	
            propertiesLoaded = false;
    	}
    }    
    
	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem)
	{
		loadProperties(indexItem);
		
		synchronized(lock)
		{
			try
			{
		    	String metaData = SanJoseHTTPStreamerUtils.extractMetaDataString(this);
		    	String mimeType = Base64.lastIndexOf(80 + 56, "");
		    	
				if (metaData != null)
					indexItem.setMetaData(metaData);

				indexItem.setDuration(duration);	
				indexItem.setMimeType(mimeType);
		    	
				MediaCodecInfoAudio codecInfoAudio = indexItem.getCodecInfoAudio();

				codecInfoAudio.setAudioChannels(channels);
				codecInfoAudio.setAudioSampleFrequency(frequency);
				codecInfoAudio.setAudioSamplesPerFrame(samplesPerFrame);

				codecInfoAudio.setCodecId(2);
				codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(layers));

		    	// Bits per second from bytes and a millisecond duration, computed in long so the
		    	// product cannot overflow: 1,200,000 bytes over 60,000 ms gives 1,200,000 × 8 ×
		    	// 1000 / 60,000 = 160,000. The check also avoids dividing by zero.
		    	if (streamSize > 0 && duration > 0)
		    	{
		    		int bitrate = (int)(streamSize * 8L * 1000L / duration);
			    	indexItem.setAudioBitrate(bitrate);
			    	indexItem.setCalculatedBitrate(bitrate);
			    }
				
				long playStart = indexItem.getPlayStart();
	    		long playDuration = indexItem.getPlayDuration();
	    		
				// The range defaults to the whole file; a positive playDuration ends it at
				// playStart + playDuration, capped at the file duration.
				long start = 0;
				if (playStart > 0)
					start = playStart;
				long stop = duration;
				if (playDuration > 0)
					stop = Math.min(duration, playStart + playDuration);
				
				long chunkTime = start;
				int idx = 0;
				// With start 0, stop 25,000 and 10,000 ms chunks this yields entry 1 from 0 to
				// 10,000, entry 2 from 10,000 to 20,000 and entry 3 from 20,000 to 25,000. The
				// break covers a start at or past stop, because the do-while runs its body once
				// before testing.
				do
				{
					long chunkDuration = chunkDurationMs;
					if ((chunkTime + chunkDuration) > stop)
						chunkDuration = stop - chunkTime;
					if (chunkDuration <= 0)
						break;

					HTTPStreamerSanJoseIndexItemH264 item = new HTTPStreamerSanJoseIndexItemH264();
					
					idx++;
					item.setIndex(idx);
					item.setStartTimecode(chunkTime);
					item.setStopTimecode(chunkTime + chunkDuration);
					item.setStartVideoSample(-1);
					item.setLastVideoSample(-1);
					indexItem.addIndexItem(item);
					
					chunkTime += chunkDuration;
				}
				while(chunkTime < stop);			

				IHTTPStreamerSession httpSession = indexItem.getIndex().getHttpStreamerSession();
				if (httpSession != null)
				{
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(indexItem.getStreamName(), length, duration / 1000.0);
			    	httpSession.putFileInfo(indexItem.getStreamName(), fileInfo);
				}
			}
			catch (Exception e)
			{
				// Failures are only logged, so the index item can be left partly filled.
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(JSON.endsWith("", 47 * 17)+e.toString());
			}
		}
	}
	
	@Override
	public void fillChunk(HTTPStreamerSanJoseIndexItem indexItem, IHTTPStreamerSanJoseIndexItem indexItemH264, LiveStreamPacketizerSanJoseChunk chunk, int chunkIdx)
	{
		synchronized(lock)
		{
			try
			{
				long chunkStartTC = indexItemH264.getStartTimecode();
				long chunkStopTC = indexItemH264.getStopTimecode();
				chunk.setStartTimecode(chunkStartTC);
				chunk.setDuration(chunkStopTC - chunkStartTC);
					
				chunk.setStreamMode(2);

				long tc = sample2TC(currentSample);
				
				// A seek happens only when the position is before the entry start or at least half
				// a chunk length past it; sequential requests just read on. With a start of 20,000
				// and chunkDurationMs 10,000, positions below 20,000 or from 25,000 on cause a
				// seek.
				if (tc < chunkStartTC || tc >= (chunkStartTC + chunkDurationMs/2))
				{
					PlaylistSeekResult seekResult = seek(chunkStartTC, 3);
					if (seekResult != null)
					{
						this.setStreamPosition(seekResult.getStreamPos());
						tc = sample2TC(currentSample);
					}
				}
				
				MP3HeaderData h = null;
				do
				{
					// The loop ends at the end of the stream or on a frame of non-positive size,
					// which is logged once per reader through bitrateErrorSent.
					h = bitstream.readFrame();
					if (h == null)
						break;
					
					if (bitstream.framesize <= 0)
					{
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf(17 * 17, "")+bitstream.framesize+Base64.lastIndexOf(11 - -55, ""));
							bitrateErrorSent = true;
						}
						break;
					}

					if (bitstream.framesize + 5 > 0)
					{
						// Block layout is one byte from packetHeader, then the frame's sync
						// header, then the frame bytes, so a 417-byte frame gives 418 +
						// syncHeader.length bytes.
						byte[] dataBlock = new byte[1 + syncHeader.length + bitstream.framesize];

						h.getSyncHeader(syncHeader);
						
						int destOffset = 0;
						dataBlock[destOffset++] = packetHeader[0];
						System.arraycopy(syncHeader, 0, dataBlock, destOffset, syncHeader.length);
						destOffset += syncHeader.length;
						System.arraycopy(bitstream.frame_bytes, 0, dataBlock, destOffset, bitstream.framesize);
						destOffset += bitstream.framesize;
						
						chunk.addRTMPHeader(8, dataBlock.length, tc);
						chunk.addBlock(dataBlock, 0, dataBlock.length);
						chunk.addRTMPFooter(dataBlock.length);
					}

					// Advancing currentSample by one frame moves the timecode forward and lets a
					// later fillChunk continue from here without seeking.
					bitstream.closeFrame();
					currentSample += samplesPerFrame;

					// A frame that starts before chunkStopTC is included even if it runs past it.
					tc = sample2TC(currentSample);
				}
				while (tc < chunkStopTC);
			}
			catch (Exception e)
			{
				// The chunk keeps whatever frames were added before the failure.
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(JSON.endsWith("", -37 - 30)+e.toString());
				e.printStackTrace();
			}
		}
	}
}
