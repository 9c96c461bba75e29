/*
 * Serves an MP3 file as HTTP Live Streaming-style chunks by extending the MP3 media reader.
 * indexFile loads settings once, publishes codec details, bitrate, duration and an optional cover
 * picture to the index, and splits the playable range into fixed-length fragments. fillChunk later
 * moves the shared reader position to a fragment's start and reads MP3 frames into packets until
 * the fragment's stop timecode. It then hands the packets to one lazily built chunker. Both entry
 * points run under the inherited lock because they move the same bitstream and currentSample.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MediaReaderMP3Cupertino extends MediaReaderMP3 implements IMediaReaderCupertino
{

	
	private int chunkWaitMs = 500;
	/**
	 * Fragment length in timecode units used to split the index; half of it is also the tolerance
	 * fillChunk allows before it seeks.
	 */
	private int chunkDurationMs = 10000;	
	private int audioGroupCount = 3;
	
	private LiveStreamPacketizerCupertinoChunker chunker = null;
	/**
	 * Cleared after the first loadProperties call, even when there is no application context, so
	 * settings are read once per reader and the field defaults stay if the context is null.
	 */
	private boolean needsPropertyLoad = true;
	private boolean firstFrameLogPending = true;
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = false;
	private boolean packetizeAllStreamsAsTS = false;
	private boolean addTSOffset = true;
	
	/**
	 * Each read passes the value so far as its default, so later reads win only when their key is
	 * present. chunkWaitMs, chunkDurationMs and audioGroupCount each go through two
	 * application/streamer pairs of keys, while packetizeAllStreamsAsTS and addTSOffset come from
	 * application properties alone.
	 */
	private final void loadProperties(IHTTPStreamerCupertinoIndex ci)
	{		
		if (needsPropertyLoad)
		{
			IHTTPStreamerApplicationContext applicationContext = ci.getApplicationContext();
			if (applicationContext != null)
			{
				if (applicationContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				{
					enableDataEvents = ((HTTPStreamerApplicationContextCupertinoStreamer)applicationContext).isEnableDataEvents();
					onChunkStartResetCounter = ((HTTPStreamerApplicationContextCupertinoStreamer)applicationContext).isOnChunkStartResetCounter();
				}
				
				WMSProperties appProps = applicationContext.getProperties();
				WMSProperties vhostProps = applicationContext.getAppInstance().getHTTPStreamerProperties();
				
				// application properties are read first, HTTP streamer properties override them
				
				chunkWaitMs = appProps.getPropertyInt(JSON.endsWith("", -44 - -39), chunkWaitMs);
				chunkWaitMs = vhostProps.getPropertyInt(JSON.endsWith("", 870 / 159), chunkWaitMs);
				
				chunkWaitMs = appProps.getPropertyInt(JSON.endsWith("", -65 - 15), chunkWaitMs);
				chunkWaitMs = vhostProps.getPropertyInt(Base64.lastIndexOf(976 / 175, ""), chunkWaitMs);
				
				chunkDurationMs = appProps.getPropertyInt(JSON.endsWith("", 764 / 246), chunkDurationMs);
				chunkDurationMs = vhostProps.getPropertyInt(JSON.endsWith("", 14 - -49), chunkDurationMs);
				
				chunkDurationMs = appProps.getPropertyInt(Base64.lastIndexOf(13 + 51, ""), chunkDurationMs);
				chunkDurationMs = vhostProps.getPropertyInt(Base64.lastIndexOf(61 * 47, ""), chunkDurationMs);
				
				audioGroupCount = appProps.getPropertyInt(JSON.endsWith("", 7 + 82), audioGroupCount);
				audioGroupCount = vhostProps.getPropertyInt(Base64.lastIndexOf(43 - 58, ""), audioGroupCount);
				
				audioGroupCount = appProps.getPropertyInt(Base64.lastIndexOf(74 + 17, ""), audioGroupCount);
				audioGroupCount = vhostProps.getPropertyInt(Base64.lastIndexOf(320 / 69, ""), audioGroupCount);

				packetizeAllStreamsAsTS = appProps.getPropertyBoolean(JSON.endsWith("", 92 - 49), packetizeAllStreamsAsTS);
				
				addTSOffset = appProps.getPropertyBoolean(JSON.endsWith("", 313 / 70), addTSOffset);

			}
			needsPropertyLoad = false;
		}
	}
	
	/**
	 * Errors are logged and swallowed, so the index may be left partly filled, for example with
	 * codec data but no fragments.
	 */
	public void indexFile(IHTTPStreamerCupertinoIndex ci)
	{
		loadProperties(ci);
		synchronized(lock)
		{
			try
			{
				int streamMode = 2;
				if (packetizeAllStreamsAsTS)
					streamMode = 1;
				
				ci.setStreamMode(streamMode);
				ci.setAudioCodec(2);
				
				// Picks one picture. A lone picture is taken as is; otherwise the map keys 16,
				// then 3, are tried, then whatever the iterator yields first.
				if (attachedPictures.size() > 0)
				{
					ID3V2FrameAttachedPicture ap = null;
					
					if (attachedPictures.size() == 1 && ap == null)
					{
						Iterator iter = attachedPictures.values().iterator();
						if (iter.hasNext())
							ap = (ID3V2FrameAttachedPicture)iter.next();
					}
					
					if (ap == null)
						ap = (ID3V2FrameAttachedPicture)attachedPictures.get(new Integer(16));

					if (ap == null)
						ap = (ID3V2FrameAttachedPicture)attachedPictures.get(new Integer(3));
					
					if (ap == null)
					{
						Iterator iter = attachedPictures.values().iterator();
						if (iter.hasNext())
							ap = (ID3V2FrameAttachedPicture)iter.next();
					}
					
					if (ap != null)
					{
						ID3Frames id3 = (ID3Frames)ci.getID3FramesHeader();
						if (id3 != null)
						{
							int imgSize = ap.getSize();
							// Only pictures under 262144 bytes go into the ID3 header; a larger
							// one is skipped with a warning that carries its size.
							if (imgSize < 262144)
								id3.putFrame(ap);
							else
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.lastIndexOf(116 / 35, "")+stream.getContextStr()+Base64.lastIndexOf(563 / 182, "") + imgSize);
						}
					}
				}

				// Despite the name this is duration divided by 1000, i.e. seconds when duration is
				// in milliseconds.
				double durationMS = (double)((double)duration/(double)1000);
				if (durationMS > 0 && streamSize > 0)
				{
					// Bits per second from the byte size. For example, streamSize 1,000,000 over
					// durationMS 60 gives 8,000,000 / 60, about 133333.
					int bandwidth = (int)Math.round((streamSize * 8L) / durationMS);
					ci.setAudioBitrate(bandwidth);
				}
				ci.setDuration(durationMS);
				
				MediaCodecInfoAudio codecInfoAudio = ci.getCodecInfoAudio();
				codecInfoAudio.setAudioChannels(channels);
				codecInfoAudio.setAudioSampleFrequency(frequency);
				codecInfoAudio.setAudioSamplesPerFrame(samplesPerFrame);
				codecInfoAudio.setCodecId(2);
				codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(layers));
				
				String codecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio, 1);
				
				// An object type other than 34 is still indexed, only logged at warning level
				// instead of info.
				if (codecInfoAudio.getAudioObjectType() != 34)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.lastIndexOf(686 / 111, "")+stream.getContextStr()+Base64.lastIndexOf(37 * 43, "")+codecsStr+Base64.lastIndexOf(-44 - -15, "") + codecInfoAudio.toString());						
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf(25 * 63, "")+stream.getContextStr()+JSON.endsWith("", 51 * 39)+codecsStr+Base64.lastIndexOf(1315 / 217, "") + codecInfoAudio.toString());						
							
				
				long startTimecode = ci.getPlayStart();
				long timecodeDuration = ci.getPlayDuration();
				long firstTimecode = 0;
				long endTimecode = 0;
				
				// A start of zero or less plays from the beginning. A positive play duration caps
				// the end at start plus duration, but never past the file's duration.
				if (startTimecode > 0)
					firstTimecode = startTimecode;
				
				endTimecode = duration;
				if (timecodeDuration > 0)
					endTimecode = Math.min(duration, (startTimecode+timecodeDuration));
				
				int indexerFragment = 0;
				
				// With duration 25000, no start limit and chunkDurationMs 10000, items 0, 1 and 2
				// cover 0–10000, 10000–20000 and 20000–25000. If the start is already at or past
				// the end, the first pass breaks and no item is added.
				do
				{
					long fragmentDuration = chunkDurationMs;
					
					if ((firstTimecode + fragmentDuration) > endTimecode)
						fragmentDuration = (endTimecode - firstTimecode);
	
					if (fragmentDuration <= 0)
						break;
					
					HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
					indexItem.setIndex(indexerFragment);
					indexerFragment++;
					indexItem.setStartTimecode(firstTimecode);
					indexItem.setStopTimecode(firstTimecode + fragmentDuration);
					// The -1 values mark that these audio-only fragments reference no video
					// samples.
					indexItem.setStartVideoSample(-1L);
					indexItem.setLastVideoSample(-1L);
					
					ci.addIndexItem(indexItem);
				
					firstTimecode += fragmentDuration;

				} while(firstTimecode < endTimecode);

				IHTTPStreamerSession httpSession = ci.getHttpStreamerSession();
				if (httpSession != null)
				{
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(ci.getStreamName(), length, (double)((double)duration/(double)1000));
					httpSession.putFileInfo(ci.getStreamName(), fileInfo);
				}

			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(JSON.endsWith("", 44 + 108) + e.toString());
			}
		}

	}
	
	/**
	 * Lazily built with the field values at creation time. loadProperties (run by indexFile) must
	 * come before the first fillChunk, and later setter calls or property changes no longer reach
	 * an existing chunker.
	 */
	private final LiveStreamPacketizerCupertinoChunker getChunker()
	{
		if (chunker == null)
		{
			chunker = new LiveStreamPacketizerCupertinoChunker();
			chunker.setAudioGroupCount(audioGroupCount);
			chunker.setEnableDataEvents(enableDataEvents);
			chunker.setOnChunkStartResetCounter(onChunkStartResetCounter);
			chunker.setPacketizeAllStreamsAsTS(packetizeAllStreamsAsTS);
			chunker.setAddTSOffset(addTSOffset);
		}
		return chunker;
	}
	
	/**
	 * Reads from the reader's current position, so sequential chunk requests continue where the
	 * previous chunk stopped instead of seeking each time. Exceptions are logged with a stack
	 * trace and the chunk may be left unfilled.
	 */
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer acs, IHTTPStreamerCupertinoIndex ci, IHTTPStreamerCupertinoIndexItem indexFragment, LiveStreamPacketizerCupertinoChunk chunk, boolean discontinuity, long sequenceNumber, ID3Frames id3Frames, ID3Frames id3FramesCA, ICupertinoEncryptor encryptor, boolean encryptChunks)
	{
		synchronized(lock)
		{
			try
			{
				LiveStreamPacketizerCupertinoChunker chunker = getChunker();
				
				long chunkStartTC = indexFragment.getStartTimecode();
				long chunkEndTC = indexFragment.getStopTimecode();
				
				chunk.setStartTimecode(chunkStartTC);
				chunk.setDuration(chunkEndTC-chunkStartTC);

				int streamMode = 2;
				if (packetizeAllStreamsAsTS)
					streamMode = 1;
				
				chunk.setStreamMode(streamMode);

				long absTC = sample2TC(currentSample);
				long pos = sample290(currentSample);
				
				//recover file position
				if (absTC < chunkStartTC || absTC >= (chunkStartTC + chunkDurationMs/2))
				{
					PlaylistSeekResult seekResult = seek(chunkStartTC, 3);
					// If the seek yields null, reading continues from the unchanged position.
					if (seekResult != null)
					{
						setStreamPosition(seekResult.getStreamPos());
						absTC = sample2TC(currentSample);
						pos = sample290(currentSample);
					}
				}
				
				List<CupertinoPacketHolder> mediaPackets = new ArrayList<CupertinoPacketHolder>();
				MP3HeaderData h = null;

				while((h = bitstream.readFrame()) != null)
				{
					// A non-positive frame size ends the chunk. bitrateErrorSent keeps the error
					// to one log entry per reader.
					if (bitstream.framesize <= 0)
					{
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf(63 * 25, "") + bitstream.framesize + Base64.lastIndexOf(-14 - -37, ""));
							bitrateErrorSent = true;
						}
						break;
					}
					
					// Five bytes beyond the frame are reserved; the leading packetHeader byte and
					// the sync header copy are written ahead of the frame data.
					int byteSize = bitstream.framesize + 5;
					if (byteSize > 0)
					{
						if (firstFrameLogPending)
						{
							int objectType = MP3Utils.layerToObjectType(h.layer());
							String codecs = Base64.lastIndexOf(47 * 33, "") + objectType;
							
							firstFrameLogPending = false;
						}

						
						AMFPacket mediaPacket = new AMFPacket(8, 0, byteSize);
						// Each packet carries the timecode and stream position of its first
						// sample, taken before currentSample advances.
						mediaPacket.setAbsTimecode(absTC);
						mediaPackets.add(new CupertinoPacketHolder(mediaPacket, pos));

						byte[] packetBuf = mediaPacket.getData();
						
						int offset = 0;
							
						packetBuf[offset++] = packetHeader[0];
						
						h.getSyncHeader(syncHeader);
						
						System.arraycopy(syncHeader, 0, packetBuf, offset, syncHeader.length);
						offset += syncHeader.length;
						
						System.arraycopy(bitstream.frame_bytes, 0, packetBuf, offset, bitstream.framesize);
						offset += bitstream.framesize;
					}

					// Closing the frame and advancing by samplesPerFrame keeps currentSample,
					// absTC and pos pointing at the next unread frame, which the next fillChunk
					// relies on.
					bitstream.closeFrame();
					currentSample += samplesPerFrame;
					absTC = sample2TC(currentSample);
					pos = sample290(currentSample);
					
					// The frame that crosses the stop timecode is still included. With the stop at
					// 20000, a frame starting at 19990 is added, and the loop ends once the next
					// start reaches 20000.
					if (absTC >= chunkEndTC)
						break;
				}

				// Packets are passed even if the list is empty, for example after an early break
				// on a bad frame size.
				chunker.fillChunk(acs, ci, indexFragment, discontinuity, chunk, mediaPackets, -1, 2, id3Frames, id3FramesCA, encryptor, encryptChunks);
			}
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(JSON.endsWith("", 29 * 35) + e.toString());
				e.printStackTrace();
			}
		}		
	}	
	
	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	/**
	 * Has no effect on a chunker already built by getChunker, and a later first loadProperties
	 * call may overwrite it from the application context.
	 */
	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}


}
