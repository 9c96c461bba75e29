/*
 * Takes a live stream arriving on a repeater edge and feeds it into a San Jose live stream
 * packetizer. Video chunks are copied into one buffer until bufferSize bytes have arrived. The
 * full buffer is then deserialized into a SanJoseRepeaterHolder, and its repeater type chooses the
 * packetizer call: start, add to or end a chunk, reset, set codec info or set metadata. Audio and
 * data chunks only advance their level counters and are then dropped. The first video chunk after
 * init or a reset replaces the packetizer with one flagged as a repeater edge, and close removes
 * it.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class SanJoseStreamerLiveRepeaterReceiver extends NullLiveReceiver {
	private static final Class<SanJoseStreamerLiveRepeaterReceiver> loggerClass = SanJoseStreamerLiveRepeaterReceiver.class;
	private IMediaStream mediaStream = null;
	private byte[] repeaterBytes = null;
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	/**
	 * Set to 0 by type 2 messages and resets, and incremented by types 3 and 7.
	 */
	private int repeaterCounter = 0;
	/**
	 * While true, the next video chunk rebuilds the packetizer through applyRepeaterEdge before
	 * its bytes are used.
	 */
	private boolean firstVideoPending = true;

	public SanJoseStreamerLiveRepeaterReceiver() {
		super();
	}

	@Override
	public void init(IMediaStream mediaStream) {
		super.init(mediaStream);
		this.mediaStream = mediaStream;
		this.appInstance = mediaStream.getStreams().getAppInstance();

		// If the name contains the marker and decoding returns null, streamName keeps the full
		// getName value and not the parsed name.
		streamName = this.mediaStream.getName();
    	String name = MediaCasterItem.parseIdString(streamName).getName();
    	if (name.indexOf(Base64.lastIndexOf(4 + 118, "")) >= 0) {
    		String s = LiveMediaStreamURL.decodeURLToStreamName(name);
	    	if(s != null){
	    		streamName = s;
	    	}
    	} else {
    		streamName = name;
    	}

		// Together with streamName, this is the key for every packetizer lookup, removal and
		// re-creation in the stream map.
		packetizerName = this.mediaStream.getLiveStreamPacketizer();
	}
	
	public String getContextStr() {
		return appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
	}

	/**
	 * Drops any half-built message and rearms firstVideoPending, so the packetizer is rebuilt on
	 * the next video chunk.
	 */
	protected void internalResetStream() {
		WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", 47 - 44) + getContextStr() + "" + packetizerName);
		
		repeaterBytes = null;
		repeaterCounter = 0;
		firstVideoPending = true;
	}
	
	@Override
	public void close() {
		super.close();
		WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", 136 / 41) + getContextStr() + "" + streamName + ""
				+ packetizerName);
		
		// The packetizer is removed before the reset, so the stream map keeps no packetizer for a
		// closed stream.
		mediaStream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		internalResetStream();
	}

	@Override
	public void resetTimecodes() {
		super.resetTimecodes();
		internalResetStream();
	}
	
	/**
	 * Removes the current packetizer and requests it again with true, then flags the new one as a
	 * repeater edge. Both steps run under the map's packetizer lock, so other code that takes the
	 * same lock sees them as one unit.
	 */
	private final void applyRepeaterEdge() {
		MediaStreamMap streams = mediaStream.getStreams();
		WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", 789 / 205) + getContextStr() + "" + streamName + "" + packetizerName);
		synchronized (streams.getLiveStreamPacketizerLock()) {
			streams.removeLiveStreamPacketizer(streamName, packetizerName);
			ILiveStreamPacketizer streamPacketizerSanJose = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
			streamPacketizerSanJose.setRepeaterEdge(true);
		}
	}

	/**
	 * Returns the bytes still needed to fill a message. For example, bufferSize 1000 and
	 * videoLevel 400 give 600.
	 */
	public int getAudioMissing(int bufferSize) {
		return bufferSize - audioLevel;
	}

	public int getDataMissing(int bufferSize) {
		return bufferSize - dataLevel;
	}

	public int getVideoMissing(int bufferSize) {
		return bufferSize - videoLevel;
	}

	/**
	 * Audio bytes are never stored: the level only counts up and wraps to 0 once it reaches
	 * bufferSize, so 600 plus 400 with a bufferSize of 1000 gives 0.
	 */
	public void addAudioData(byte[] chunkBuf, int offset, int chunkSize, int bufferSize, long chunkTime) {
		audioLevel += chunkSize;
		if (audioLevel >= bufferSize)
			audioLevel = 0;
	}

	public void addDataData(byte[] chunkBuf, int offset, int chunkSize, int bufferSize, long chunkTime) {
		dataLevel += chunkSize;
		if (dataLevel >= bufferSize)
			dataLevel = 0;
	}

	/**
	 * Allocates only at the start of a message, when the buffer is null, and restarts the write
	 * position at 0.
	 */
	private final void allocateVideoBuffer(int bufferSize) {
		if (repeaterBytes == null) {
			repeaterBytes = new byte[bufferSize];
			videoLevel = 0;
		}
	}


	public void addVideoData(byte[] chunkBuf, int offset, int chunkSize, int bufferSize, long chunkTime) {
		if (firstVideoPending) {
			applyRepeaterEdge();
			firstVideoPending = false;
		}
		
		allocateVideoBuffer(bufferSize);
		// If the copy fails, for example because the chunk runs past the buffer, the error is only
		// logged and videoLevel still advances, so message boundaries stay in step with
		// bufferSize.
		try {
			System.arraycopy(chunkBuf, offset, repeaterBytes, videoLevel, chunkSize);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(1005 / 157, "") + getContextStr() + "" + packetizerName + Base64.lastIndexOf(1070 / 168, "") + e.toString());
		}

		videoLevel += chunkSize;

		int repeaterType = -1;
		try {
			// A message is decoded only once the whole bufferSize buffer is filled, and always
			// from offset 0 over the full array.
			if (videoLevel >= bufferSize && repeaterBytes != null) {
				MediaStreamMap streams = mediaStream.getStreams();
				ILiveStreamPacketizer src = streams.getLiveStreamPacketizer(streamName, packetizerName, true);

				if (src != null && src instanceof LiveStreamPacketizerSanJose) {
					LiveStreamPacketizerSanJose streamPacketizerSanJose = (LiveStreamPacketizerSanJose) src;

					// Each complete message marks the packetizer as active with the current time.
					streamPacketizerSanJose.touch(System.currentTimeMillis());

					SanJoseRepeaterHolder holder = SanJoseRepeaterHolder.deserialize(repeaterBytes, 0, repeaterBytes.length);

					if (holder != null) {
						repeaterType = holder.getRepeaterType();

						switch (repeaterType) {
						case 1:
							streamPacketizerSanJose.startChunkTS(holder.getChunkId(), true, holder.getStreamMode(), holder.getVideoCodec(), holder.getAudioCodec(), holder.getTimecode(), holder.getEncUrl(),
									holder.getEncRepeaterBytes());

							break;
						case 2:

							repeaterCounter = 0;
							streamPacketizerSanJose.endChunkTS(holder.getTimecode());

							break;
						case 3:

							repeaterCounter++;
							streamPacketizerSanJose.addToChunkTS(holder.getHolder());

							break;
						case 4:

							streamPacketizerSanJose.resetStream();

							break;
						case 5:

							streamPacketizerSanJose.setCodecInfoVideo(holder.getCodecInfoVideo());

							break;
						case 6:
							streamPacketizerSanJose.setCodecInfoAudio(holder.getCodecInfoAudio());

							break;
						case 7:
							repeaterCounter++;
							streamPacketizerSanJose.setMetaData(holder.getHolder());

							break;
						// For the one matching message text, this rebuilds the packetizer as a
						// repeater edge under the lock, in the same way as applyRepeaterEdge.
						case 100:
							String message = holder.getRepeaterMessage();
							if (message.equals(JSON.endsWith("", 28 - -7))) {
								synchronized(streams.getLiveStreamPacketizerLock()) {
									streams.removeLiveStreamPacketizer(streamName, packetizerName);
									ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
									streamPacketizer.setRepeaterEdge(true);
									LiveStreamPacketizerSanJose streamPacketizerSanJose1 = (LiveStreamPacketizerSanJose) streamPacketizer;
								}
							}
							break;
						// Unknown repeater types are logged and skipped, and the buffer is still
						// released below.
						default:
							WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", 776 / 234) + repeaterType + "" + getContextStr() + "" + packetizerName + "");
						}
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(483 / 87, "") + repeaterType + "" + getContextStr() + "" + packetizerName + Base64.lastIndexOf(5 * 47, "") + e.toString());
		}

		// Runs even when decoding threw, so a bad message is dropped and the next chunk starts a
		// fresh buffer.
		if (videoLevel >= bufferSize) {
			videoLevel = 0;
			repeaterBytes = null;
		}
	}

}
