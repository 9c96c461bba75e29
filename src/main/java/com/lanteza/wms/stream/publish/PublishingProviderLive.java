/*
 * Republishes packets from another live stream of the same application instance through a
 * Publisher, advanced by repeated play calls. The constructor records the newest packet's sequence
 * and timecode, so by default only packets arriving after it are forwarded. The first play call
 * that finds packets picks the start point: the newest packet plus the stream's last keyframe, or,
 * with startOnPreviousKeyFrame, an earlier keyframe within the buffer time. Each later call
 * forwards packets whose sequence is past lastSeq, and sendPacket rebases their timecodes on
 * lastTimecode and adds timeOffset. Both seek overloads return false and move nothing.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.List;

public class PublishingProviderLive extends PublishingProviderBase implements IPublishingProvider {
	private long timeOffset = 0;
	private String streamName = null;
	private boolean firstPlay = true;
	/**
	 * Sequence of the last packet forwarded, or of the newest packet at construction; play uses
	 * its gap to the newest sequence to find where to resume in the play packet list.
	 */
	private long lastSeq = -1;
	/**
	 * Zero point for outgoing timecodes: sendPacket subtracts it, and it drops any packet whose
	 * timecode falls below it.
	 */
	private long lastTimecode = -1;
	private long realTimeStart = -1;
	/**
	 * While set, video packets are skipped until a keyframe passes; it is set again whenever the
	 * resume point has already left the packet list.
	 */
	private boolean waitingForKeyFrame = true;
	private boolean debugEnabled = false;
	private boolean sendVideoConfig = true;
	private boolean sendAudioConfig = true;
	private long duration = 0;
	private boolean playing = true;
	private long startTime = -1;
	private boolean sendStreamStart = true;
	private boolean startOnPreviousKeyFrame = false;
	/**
	 * Milliseconds of accumulated video timecode that the first play may walk back to find an
	 * earlier keyframe.
	 */
	private long startOnPreviousBufferTime = 4100;
	/**
	 * Video time from the chosen earlier keyframe to the newest packet, measured at first play;
	 * later calls hold back that much of the newest video, so the output keeps the same lag.
	 */
	private long keyFrameSpan = 0;
	private boolean stopIfStreamMissing = true;

	/**
	 * If the stream is absent or has no packets, lastSeq and lastTimecode stay -1 and debugEnabled
	 * stays false.
	 */
	public PublishingProviderLive(Publisher publisher, long timeOffset, String streamName) {

		this.timeOffset = timeOffset;
		this.streamName = streamName;

		MediaStreamMap streams = publisher.getAppInstance().getStreams();
		IMediaStream stream = streams.getStream(this.streamName);
		if(stream == null)
			return;

		List<AMFPacket> playPackets = stream.getPlayPackets();
		if(playPackets.size() == 0)
			return;

		AMFPacket packet = playPackets.get(playPackets.size() - 1);
		lastSeq = packet.getSeq();
		lastTimecode = packet.getAbsTimecode();
		debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();

	}

	public void close() {

	}

	/**
	 * Returns false once the duration has elapsed, or when the stream is gone and
	 * stopIfStreamMissing is set; otherwise it returns true, even when nothing was sent.
	 */
	public boolean play(Publisher publisher) {

		MediaStreamMap streams = publisher.getAppInstance().getStreams();

		long curTime = System.currentTimeMillis();
		if(startTime < 0)
			startTime = curTime;
		// Duration counts wall-clock milliseconds from the first play call: with a duration of
		// 10000, the first call made 10000 ms or more later stops.
		if(duration > 0) {
			if((curTime - startTime) >= duration) {
				playing = false;
				return playing;
			}
		}

		IMediaStream stream = streams.getStream(streamName);
		if(stream == null) {
			if(stopIfStreamMissing)
				playing = false;
			return playing;
		}

		List<AMFPacket> playPackets = stream.getPlayPackets();
		if(playPackets.size() == 0)
			return playing;

		if(realTimeStart < 0)
			realTimeStart = curTime;

		if(firstPlay) {

			// Default start: the newest packet, preceded by the stream's last keyframe.
			AMFPacket packet = playPackets.get(playPackets.size() - 1);
			AMFPacket keyframe = stream.getLastKeyFrame();

			if(startOnPreviousKeyFrame) {
				long startTimecode = -1;
				long tcAccum = 0;
				// walk back through video packets (type 9) looking for a keyframe within the buffer time
				for(int i = playPackets.size() - 1; i >= 0; i--) {
					AMFPacket candidate = playPackets.get(i);
					if(candidate != null) {
						if(candidate.getType() == 9) {
							long tc = candidate.getAbsTimecode();
							if(startTimecode >= 0) {
								long timecodeDiff = startTimecode - tc;
								if(timecodeDiff < 0)
									timecodeDiff = 0;
								if(timecodeDiff > 1500)
									timecodeDiff = 33;
								tcAccum += timecodeDiff;
								if(tcAccum >= startOnPreviousBufferTime)
									break;
							}
							startTimecode = tc;
							// The first keyframe found becomes the start packet. keyframe is
							// cleared because the forwarding loop will send this packet itself.
							if(FLVUtils.isVideoKeyFrame(candidate)) {
								packet = candidate;
								keyframe = null;
								startTimecode = candidate.getAbsTimecode();
								long nextTimecode = startTimecode;
								long endTimecode = nextTimecode;
								// Measures forward to the newest video packet with the same
								// clamping. A keyframe at 2000 followed by video at 2033 and 2066
								// gives a span of 66.
								for(int ii = i + 1; ii < playPackets.size(); ii++) {
									AMFPacket packet2 = playPackets.get(ii);
									if(packet2 != null && packet2.getType() == 9) {
										long tc2 = packet2.getAbsTimecode();
										long tcdiff2 = tc2 - nextTimecode;
										if(tcdiff2 < 0)
											tcdiff2 = 0;
										if(tcdiff2 > 1500)
											tcdiff2 = 33;
										nextTimecode = tc2;
										endTimecode += tcdiff2;
									}
								}
								keyFrameSpan = endTimecode - startTimecode;
								break;
							}
						}
					}
				}
			}

			// make sure last keyframe is sent out 1st
			if(packet != null) {
				// One below the start packet's sequence, so that the forwarding loop includes the
				// start packet itself.
				lastSeq = packet.getSeq() - 1;
				lastTimecode = packet.getAbsTimecode();
			}
			if(keyframe != null) {
				// The keyframe is sent at lastTimecode, which rebases to 0, because its own older
				// timecode would come out negative and be dropped. The null packet first triggers
				// the stream-start metadata and an empty audio packet at the same timecode.
				sendPacket(stream, publisher, null, lastTimecode);
				sendPacket(stream, publisher, keyframe, lastTimecode);
			}

			firstPlay = false;
		}

		AMFPacket packet = playPackets.get(playPackets.size() - 1);
		// No packet newer than the last one forwarded.
		if(packet.getSeq() == lastSeq)
			return playing;

		WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.lastIndexOf(105 + 11, "") + playPackets.size() + "" + packet.getSeq() + "" + lastSeq);

		// Assumes sequences in the list are contiguous. With 50 packets, newest seq 1000 and
		// lastSeq 990, the index is 40, which holds seq 991. A negative index means the packets in
		// between are gone, so the loop restarts at 0 and waits for a keyframe.
		int startIdx = (int)(playPackets.size() - (packet.getSeq() - lastSeq));
		if(startIdx < 0) {
			waitingForKeyFrame = true;
			startIdx = 0;
		}

		int endIdx = playPackets.size();
		// Walks back from the newest video packet, moving endIdx down while the accumulated gap
		// stays under keyFrameSpan - 1; packets from endIdx on wait for a later call.
		if(keyFrameSpan > 0) {
			long startTimecode = -1;
			long tcAccum = 0;
			for(int i = playPackets.size() - 1; i >= 0; i--) {
				packet = playPackets.get(i);
				if(packet != null) {
					if(packet.getType() == 9) {
						long tc = packet.getAbsTimecode();
						if(startTimecode >= 0) {
							long timecodeDiff = startTimecode - tc;
							if(timecodeDiff < 0)
								timecodeDiff = 0;
							if(timecodeDiff > 1500)
								timecodeDiff = 33;
							tcAccum += timecodeDiff;
							if(tcAccum >= (keyFrameSpan - 1))
								break;
							endIdx = i + 1;
						}
						startTimecode = tc;
					}
				}
			}
		}

		for(int i = startIdx; i < endIdx; i++) {
			packet = playPackets.get(i);

			// Only video is gated; audio and data pass while waiting for a keyframe.
			if(waitingForKeyFrame && packet.getType() == 9) {
				if(!FLVUtils.isVideoKeyFrame(packet))
					continue;
				waitingForKeyFrame = false;
			}
			sendPacket(stream, publisher, packet, -1);
			lastSeq = packet.getSeq();
		}

		return playing;
	}

	/**
	 * A non-negative timecode overrides the packet's own. The result is timecode - lastTimecode +
	 * timeOffset: lastTimecode 50000, packet 50120 and offset 3000 give 3120. A negative value
	 * before the offset is added drops the call entirely, including the stream-start step.
	 */
	private final void sendPacket(IMediaStream stream, Publisher publisher, AMFPacket packet, long timecode) {

		long pktTimecode = 0;
		pktTimecode = (timecode < 0 ? packet.getAbsTimecode() : timecode);
		pktTimecode -= lastTimecode;
		if(pktTimecode < 0)
			return;

		pktTimecode += timeOffset;

		// Runs on the first sendPacket that is not dropped. onStreamStart gets the caller's
		// timecode argument, which is -1 for ordinary packets, while the metadata itself is sent
		// at the rebased timecode.
		if(sendStreamStart) {
			if(sendOnMetadata) {
				try {
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					if(metaDataProvider != null) {
						List<AMFPacket> metaDataPackets = new ArrayList<AMFPacket>();
						metaDataProvider.onStreamStart(metaDataPackets, timecode);
						for(AMFPacket metaDataPacket : metaDataPackets) {
							if(metaDataPacket == null)
								continue;
							if(metaDataPacket != null && metaDataPacket.getSize() > 0) {
								byte[] msgData = metaDataPacket.getData();
								if(msgData == null)
									continue;
								if(debugEnabled)
									WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.lastIndexOf(106 + 95, "") + pktTimecode);
								publisher.addDataData(msgData, msgData.length, pktTimecode);
							}
						}
					}
				}
				catch (Exception e) {
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).error(Base64.lastIndexOf(41 - 58, "") + e.toString());
					e.printStackTrace();
				}
			}
			// Cleared even when sendOnMetadata is false or the metadata step threw.
			sendStreamStart = false;
		}

		if(packet == null) {
			if(debugEnabled)
				WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(JSON.endsWith("", 884 / 192) + pktTimecode + Base64.lastIndexOf(-30 - -62, ""));
			// An empty audio packet marks the start timecode before the keyframe.
			publisher.addAudioData(new byte[0], 0, pktTimecode);
			return;
		}

		switch(packet.getType()) {
		case 8: // audio
			if(debugEnabled)
				WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(JSON.endsWith("", 245 / 43) + pktTimecode + "" + packet.getSeq());
			// The codec config for this packet's absolute timecode is sent once, ahead of the
			// first audio packet and at the same rebased timecode; the flag clears even if no
			// config exists.
			if(sendAudioConfig) {
				AMFPacket audioConfigPacket = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
				if(audioConfigPacket != null)
					publisher.addAudioData(audioConfigPacket.getData(), audioConfigPacket.getSize(), pktTimecode);
				sendAudioConfig = false;
			}
			publisher.addAudioData(packet.getData(), packet.getSize(), pktTimecode);
			break;
		case 9: // video
			if(debugEnabled)
				WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.lastIndexOf(358 / 66, "") + (FLVUtils.isVideoKeyFrame(packet) ? "" : "") + "" + pktTimecode + "" + packet.getSeq());
			if(sendVideoConfig) {
				AMFPacket videoConfigPacket = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
				if(videoConfigPacket != null)
					publisher.addVideoData(videoConfigPacket.getData(), videoConfigPacket.getSize(), pktTimecode);
				sendVideoConfig = false;
			}
			publisher.addVideoData(packet.getData(), packet.getSize(), pktTimecode);
			break;
		// Types 15 and 18 are both sent as data.
		case 15: // data
		case 18:
			if(debugEnabled)
				WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.lastIndexOf(686 / 208, "") + pktTimecode + "" + packet.getSeq());
			publisher.addDataData(packet.getData(), packet.getSize(), pktTimecode);
			break;
		}
	}

	public boolean seek(long timecode) {

		return false;
	}

	public boolean seek(long timecode, int flushMode) {

		return false;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void setRealTimeStartTime(long realTimeStart) {
		this.realTimeStart = realTimeStart;
	}

	public boolean isStartOnPreviousKeyFrame() {
		return startOnPreviousKeyFrame;
	}

	public void setStartOnPreviousKeyFrame(boolean startOnPreviousKeyFrame) {
		this.startOnPreviousKeyFrame = startOnPreviousKeyFrame;
	}

	public long getStartOnPreviousBufferTime() {
		return startOnPreviousBufferTime;
	}

	public void setStartOnPreviousBufferTime(long startOnPreviousBufferTime) {
		this.startOnPreviousBufferTime = startOnPreviousBufferTime;
	}

	public boolean isStopIfStreamMissing() {
		return stopIfStreamMissing;
	}

	public void setStopIfStreamMissing(boolean stopIfStreamMissing) {
		this.stopIfStreamMissing = stopIfStreamMissing;
	}

}
