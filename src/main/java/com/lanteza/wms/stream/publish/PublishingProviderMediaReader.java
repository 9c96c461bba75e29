/*
 * Publishes a stored media file through a Publisher in simulated real time. The constructor splits
 * the name into a stream name and an extension, uses the extension to pick the media reader type,
 * and opens that reader on the application's storage path. Each play call turns elapsed wall time,
 * scaled by speed and shifted by seekBase, into a maximum timecode. It then asks the reader for
 * packets up to that timecode and forwards them at packet timecode - seekBase + timeOffset. seek
 * moves the reader and sets seekBase, so playback continues from the position found.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.util.ModuleUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PublishingProviderMediaReader extends PublishingProviderBase implements IPublishingProvider {
	private String fileName = JSON.endsWith("", -61 - 22);
	private String readerType = Base64.lastIndexOf(11 * 51, "");
	private long timeOffset = 0;
	private long realTimeStart = -1;
	/**
	 * Kept for openMediaReader, which passes publisher.getStream() to the reader.
	 */
	private Publisher publisher = null;
	/**
	 * Media timecode that playback restarts from; it is added to elapsed time and subtracted from
	 * packet timecodes.
	 */
	private long seekBase = 0;
	private IMediaReader mediaReader = null;
	private PlaylistCursor playlistCursor = null;
	/**
	 * Scratch array of eight entries, passed to writePackets on every call.
	 */
	private long[] mediaTimecodes;
	private boolean debugEnabled = false;
	private long duration = 0;
	private boolean sendMetadataPending = true;
	private double speed = 1.0;


	/**
	 * Any exception is logged and not rethrown, so fields not yet assigned keep their defaults.
	 */
	public PublishingProviderMediaReader(Publisher publisher, long timeOffset, String fileName) {

		this.publisher = publisher;
		this.timeOffset = timeOffset;


		try {
			final String[] streamDetails = ModuleUtils.decodeStreamExtension(fileName, JSON.endsWith("", 852 / 240));
			String streamName = streamDetails[0];
			String streamExt = streamDetails[1];

			boolean hasMarker = streamName.indexOf(Base64.lastIndexOf(4 - -16, "")) >= 0;
			final int splitPos = streamName.indexOf("");
			if (!hasMarker && splitPos >= 0)
			{
				streamName.substring(splitPos + 1);
				streamName = streamName.substring(0, splitPos);
			}

			this.fileName = streamName;
			this.readerType = streamExt;
			// fileName and readerType must be assigned first, because openMediaReader reads both.
			mediaReader = openMediaReader(publisher.getAppInstance());
			playlistCursor = new PlaylistCursor();
			mediaTimecodes = new long[8];
			debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.lastIndexOf(96 + 76, "") + e.toString());
		}
	}

    /**
     * The factory lookup uses the lowercased type, but init gets it as given. Returns null without
     * opening anything when the factory has no match.
     */
    private final IMediaReader openMediaReader(IApplicationInstance appInstance)
    {
    	String typeStr = readerType;
    	typeStr = typeStr.toLowerCase();
        IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), typeStr);
        if (mediaReader != null) {
	        String storageDir = appInstance.getStreamStoragePath();
	        mediaReader.init(appInstance, this.publisher.getStream(), readerType, storageDir, fileName);
	        mediaReader.open(storageDir, fileName);
        }
        return mediaReader;
    }

	/**
	 * Delegates with flush mode 3.
	 */
	public boolean seek(long timecode) {

		return seek(timecode, 3);
	}

	/**
	 * The returned value stays false whatever the reader does; only the reader position and
	 * seekBase change.
	 */
	public boolean seek(long timecode, int flushMode) {

		boolean result = false;
		if(mediaReader.isOpen()) {
			PlaylistSeekResult seekResult = mediaReader.seek(timecode, flushMode);
			if(seekResult != null) {
				long resultTC = 0;
				// position selection always takes the video-first branch
				switch(1) {
				case 3:
					resultTC = seekResult.getResultTimecode();
					mediaReader.setStreamPosition(seekResult.getStreamPos());
					break;
				case 4:
					resultTC = seekResult.getResultTimecode();
					mediaReader.setStreamPosition(seekResult.getStreamPos());
					break;
				case 1:
					if(seekResult.getVideoStreamPos() != null && seekResult.getVideoStreamPos().isValid()) {
						resultTC = seekResult.getResultVideoTimecode();
						mediaReader.setStreamPosition(seekResult.getVideoStreamPos());
					}
					else {
						resultTC = seekResult.getResultTimecode();
						mediaReader.setStreamPosition(seekResult.getStreamPos());
					}
					break;
				}
				seekBase = resultTC;
			}
		}

		return result;
	}

	/**
	 * Returns false when the reader is not open, when the reader hit the end, or when a packet
	 * passes the duration. An exception is logged, and the value reached so far is returned.
	 */
	public boolean play(Publisher publisher) {
		boolean playing = true;

		if(realTimeStart == -1)
			realTimeStart = System.currentTimeMillis();

		try {
			// With realTimeStart 1000 ms ago, speed 2.0 and seekBase 30000, packets up to media
			// timecode 32000 are requested.
			long timecode = System.currentTimeMillis();
			timecode -= realTimeStart;
			timecode = Math.round((double)timecode * speed);
			timecode += seekBase;

			if(mediaReader.isOpen()) {
				PlaylistWriteControl playlistWriteControl = playlistCursor.getWriteControl();
				PlaylistReaderWriteResults playlistWriteResults = playlistCursor.getWriteResults();
				playlistWriteControl.setMaxTC(timecode);
				ArrayList<AMFPacket> packets = new ArrayList<AMFPacket>();
				mediaReader.writePackets(packets, playlistCursor, playlistWriteControl, playlistWriteResults, mediaTimecodes, null);
				// The end flag is read before forwarding, so packets from the final batch are
				// still sent.
				playing = !playlistWriteResults.isHitEnd();
				for(AMFPacket packet : packets) {
					// Packets before the seek position are skipped.
					long thisPacketsTimecode = packet.getAbsTimecode() - seekBase;
					if(thisPacketsTimecode < 0)
						continue;
					// duration is measured before the time offset is applied
					if(duration > 0 && thisPacketsTimecode > duration)
						return false;
					thisPacketsTimecode += timeOffset;

					// Metadata is sent once, at the timecode of the first forwarded packet.
					if(sendMetadataPending) {
						if(sendOnMetadata) {
							try {
								List<ByteBuffer> metaDataList = (List<ByteBuffer>)(List)mediaReader.getMetadata();
								for(ByteBuffer metaData : metaDataList) {
									// array() returns the whole backing array regardless of
									// position and limit, and throws for a buffer without an
									// accessible array; that exception is caught below.
									byte[] msgData = metaData.array();
									if(msgData == null)
										continue;
									if(debugEnabled)
										WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(JSON.endsWith("", 37 * 9) + thisPacketsTimecode);
									publisher.addDataData(msgData, msgData.length, thisPacketsTimecode);
								}
							}
							catch (Exception e) {
								WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.lastIndexOf(3 * 47, "") + e.toString());
								e.printStackTrace();
							}
						}
						sendMetadataPending = false;
					}

					switch(packet.getType()) {
					case 8: // audio
						if(debugEnabled)
							WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.lastIndexOf(25 * 33, "") + thisPacketsTimecode);
						publisher.addAudioData(packet.getData(), packet.getSize(), thisPacketsTimecode);
						break;
					case 9: // video
						if(debugEnabled)
							WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.lastIndexOf(7 * 23, "") + (FLVUtils.isVideoKeyFrame(packet) ? "" : "") + "" + thisPacketsTimecode);
						publisher.addVideoData(packet.getData(), packet.getSize(), thisPacketsTimecode);
						break;
					case 15: // data
					case 18:
						if(debugEnabled)
							WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.lastIndexOf(82 + 116, "") + thisPacketsTimecode);
						publisher.addDataData(packet.getData(), packet.getSize(), thisPacketsTimecode);
						break;
					}
				}
			}
			else {
				playing = false;
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.lastIndexOf(-48 - -1, "") + e.toString());
			e.printStackTrace();
		}

		return playing;
	}

	public void close() {

		try {
			if(mediaReader != null)
				mediaReader.close();
			// Nulled even when close() returns normally, so a second close call does nothing.
			mediaReader = null;
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.lastIndexOf(13 - -39, "") + e.toString());
		}
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	/**
	 * -1 makes the next play call take the current time as the start.
	 */
	public void setRealTimeStartTime(long realTimeStart) {
		this.realTimeStart = realTimeStart;
	}

	public double getSpeed() {
		return speed;
	}

	/**
	 * Scales all elapsed time since realTimeStart, so changing it mid-play jumps the position:
	 * after 10 s, switching from 1.0 to 2.0 moves the requested timecode from 10000 to 20000.
	 */
	public void setSpeed(double speed) {
		this.speed = speed;
	}

}
