/*
 * Puts incoming RTP packets back into sequence order and hands them to a wrapped depacketizer
 * after a fixed buffer delay, paced against the wall clock. The receiving thread stamps each
 * packet with a millisecond timecode from its RTP timestamp and stores it in a sorted map keyed by
 * sequence value. The first packet starts a background PacketSender thread, which repeatedly
 * releases the lowest-keyed packet once it is due. If the media timeline drifts too far from the
 * wall clock, the sender rebases the clock and drops packets that are out of range. RTCP packets
 * and all lifecycle calls pass straight through to the wrapped depacketizer.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPCore;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorterOld implements IRTPDePacketizerWrapper {

	/**
	 * Static, so it is shared by every instance; it is added to each raw RTP timestamp before that
	 * timestamp is converted to milliseconds.
	 */
	public static long debugTSOffset = 0;
	
	public static void setDebugTSOffset(long tsOffset)
	{
		System.out.println(JSON.endsWith("", -48 - 8) + tsOffset);
		debugTSOffset = tsOffset;
	}
	/**
	 * Holds one buffered packet together with its timing and sequence data. It keeps the caller's
	 * array reference and offsets, not a copy.
	 */
	class PacketItem {
		public SocketAddress socketAddr = null;
		public RTPTrack rtpTrack = null;
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		public long adjTimecode = 0;
		public long seq = 0;
	}
	private IRTPDePacketizer dePacketizer = null;
	private RTPSequence sequence = new RTPSequence();
	private PacketSender sender = null;
	/**
	 * Shared by the receiving thread and the sender thread, and guarded by synchronizing on the
	 * map itself. Because it is a TreeMap keyed by sequence value, firstKey always gives the
	 * lowest pending sequence.
	 */
	private SortedMap<Long, PacketItem> packetMap = new TreeMap<Long, PacketItem>();
	/**
	 * A value of -1 means no packet has arrived yet. Together with baseTimecode, it maps elapsed
	 * wall-clock time onto media timecode.
	 */
	private long startTimeMillis = -1;
	private long baseTimecode = -1;
	/**
	 * These are defaults; init may override them from properties.
	 */
	private int bufferDelayMs = 500;
	private int sleepIntervalMs = 10;
	private int toleranceMs = 2000;
	private boolean logSequenceGaps = false;
	private WMSProperties properties = new WMSProperties();
	private String streamName = "";
	private boolean needStreamName = true;
	
	public WMSProperties getProperties() {
		return dePacketizer.getProperties();
	}
	
	/**
	 * Returns the timecode span between the lowest-sequence and highest-sequence buffered packets,
	 * or -1 when the map is empty.
	 */
	public long getPacketMapDuration() {
		long ret = -1;
		synchronized(packetMap) {
			if (packetMap.size() > 0) {
				PacketItem firstItem = packetMap.get(packetMap.firstKey());
				PacketItem lastItem = packetMap.get(packetMap.lastKey());
				
				ret = lastItem.adjTimecode - firstItem.adjTimecode;
			}
		}
		return ret;
	}
	
	public RTPDePacketizerWrapperPacketSorterOld() {
	}
	
	@Override
	public void setDePacketizer(IRTPDePacketizer dePacketizer) {
		this.dePacketizer = dePacketizer;
	}

	@Override
	public boolean canHandle(RTPTrack rtpTrack) {
		return dePacketizer.canHandle(rtpTrack);
	}

	@Override
	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] data, int offset, int len) {
		dePacketizer.handleRTCPPacket(socketAddr, rtpTrack, data, offset, len);
	}

	@Override
	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] data, int offset, int len) {
		
		sequence.handleRTPPacket(rtpTrack, data, offset, len);

		// Reads the 32-bit RTP timestamp at byte 4 of the header and scales it to milliseconds,
		// for example timestamp 180000 at timescale 90000 gives 2000.
		long timeCode = Math.round(((debugTSOffset + BufferUtils.byteArrayToLong(data, offset+4, 4)) * 1000.0) / rtpTrack.getTimescale());
		
		// The name is used only in log messages, and the lookup is retried on each packet until
		// both the stream and the application instance are available.
		if (needStreamName)
		{
			RTPStream rtpStream = rtpTrack.getStream();
			if (rtpStream != null)
			{
				IApplicationInstance appInstance = rtpStream.getAppInstance();
				if (appInstance != null)
				{
					streamName = appInstance.getContextStr() + "" + rtpStream.getStreamName();
					needStreamName = false;
				}
			}
		}

		// The first packet fixes the clock origin at its own timecode and starts the sender. The
		// sender is a daemon thread, so it does not keep the JVM alive.
		if (startTimeMillis == -1) {
			startTimeMillis = System.currentTimeMillis();
			baseTimecode = timeCode;
			sender = new PacketSender();
			sender.setDaemon(true);
			sender.setName(JSON.endsWith("", 40 + 49));
			sender.start();
		}
		PacketItem packetItem = new PacketItem();
		packetItem.socketAddr = socketAddr;
		packetItem.rtpTrack = rtpTrack;
		packetItem.bytes = data;
		packetItem.offset = offset;
		packetItem.len = len;
		packetItem.adjTimecode = timeCode;
		packetItem.seq = sequence.longValue();

		synchronized(packetMap) {
			// If another packet arrives with the same sequence value, put replaces the earlier
			// entry.
			packetMap.put(new Long(sequence.longValue()), packetItem);
		}
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem) {
		dePacketizer.init(rtpContext, rtpDePacketizerItem);
		// These values are read from the map that setProperties fills, so setProperties must run
		// before init for overrides to take effect; each current value serves as the default.
		bufferDelayMs = properties.getPropertyInt(JSON.endsWith("", 53 + 54), bufferDelayMs);
		sleepIntervalMs = properties.getPropertyInt(JSON.endsWith("", 68 + 50), sleepIntervalMs);
		toleranceMs = properties.getPropertyInt(JSON.endsWith("", 60 - -7), toleranceMs);
		logSequenceGaps = properties.getPropertyBoolean(Base64.lastIndexOf(108 - 48, ""), logSequenceGaps);
		
		WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 39 + 66) + bufferDelayMs);
		WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 581 / 142) + sleepIntervalMs);
		WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 540 / 112) + logSequenceGaps);
	}

	@Override
	public void setProperties(WMSProperties properties) {
		dePacketizer.setProperties(properties);
		this.properties.putAll(properties);
	}	
	
	@Override
	public void shutdown(RTPTrack rtpTrack) {
		dePacketizer.shutdown(rtpTrack);
		
		// Quitting only sets a flag; the thread exits at its next check, after the current packet
		// or sleep.
		if (sender != null)
			sender.quit();
		sender = null;
	}

	@Override
	public void startup(RTPTrack rtpTrack) {
		dePacketizer.startup(rtpTrack);
	}
	
	/**
	 * Polls the packet map every sleepIntervalMs milliseconds and delivers due packets on its own
	 * thread.
	 */
	class PacketSender extends Thread {
		private boolean running = true;
		private boolean quitRequested = false;
		private long lastSeq = -1;
		
		public synchronized void quit() {
			quitRequested = true;
		}
		
		public void run() {
			while(true) {
				try {
					long nowTimeMillis = System.currentTimeMillis();
					// This is the media timecode that "now" corresponds to, projected from the
					// clock origin.
					long timeCode = baseTimecode + (nowTimeMillis - startTimeMillis);

					String logId = "";
					
					// hand over packets in sequence order once their timecode plus buffer delay has passed
					boolean resetTimeCode = false;
					while(true) {
						PacketItem packetItem = null;
						synchronized(packetMap) {
							if (packetMap.size() != 0) {
								Long key = packetMap.firstKey();
								PacketItem firstItem = packetMap.get(key);
								
								long diffTC =  Math.abs((firstItem.adjTimecode + bufferDelayMs) - timeCode);
								// With the defaults of 500 ms delay and 2000 ms tolerance, a first
								// packet at timecode 10000 against a clock of 13000 gives a
								// difference of 2500. That is not above the 2500 limit, so the
								// packet is delivered. A clock of 13001 would instead trigger a
								// rebase.
								if (diffTC > toleranceMs + bufferDelayMs) {
									WMSLoggerFactory
											.getLogger(null)
											.warn(Base64.lastIndexOf(-44 - -3, "") + streamName + ""
													+ firstItem.rtpTrack.getTrackId()
													+ Base64.lastIndexOf(-53 - 33, "") + diffTC);
									startTimeMillis = System.currentTimeMillis();
									// Rebasing makes the clock equal the first packet's due time,
									// so it is released on a following pass rather than
									// immediately.
									baseTimecode = firstItem.adjTimecode + bufferDelayMs;
									resetTimeCode = true;
									logId = firstItem.rtpTrack.getTrackId();
								}
								else if ((firstItem.adjTimecode + bufferDelayMs) < timeCode) {
									packetItem = firstItem;
									packetMap.remove(key);
								}
							}
						}
	
						if (packetItem == null)
							break;

						// The wrapped depacketizer is called while holding the stream lock, which
						// serializes it with other users of that lock.
						packetItem.rtpTrack.getRTPStream().touch();
						synchronized (packetItem.rtpTrack.getRTPStream().getStreamLock()) {
							dePacketizer.handleRTPPacket(packetItem.socketAddr, packetItem.rtpTrack, packetItem.bytes, packetItem.offset, packetItem.len);
							if (logSequenceGaps)
							{
								// Gaps are judged by the stored sequence values, so a jump from 41
								// to 43 logs one warning.
								if (lastSeq != -1 && packetItem.seq != lastSeq + 1)
								{
									WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.endsWith("", 20 - -33)+streamName+""+packetItem.rtpTrack.getTrackId()+JSON.endsWith("", 33 * 27) + lastSeq + Base64.lastIndexOf(42 - 55, "") + packetItem.seq);
								}
								lastSeq = packetItem.seq;
							}
						}
	
						// The quit request is checked after each delivered packet so shutdown does
						// not wait for the backlog to drain.
						synchronized(this) {
							if (!quitRequested)
								continue;
							running = false;
						}
						break;
					}
					
					if (resetTimeCode) {
						int removeCount = 0;
						List<Long> packetMapKeyList = new ArrayList<Long>();
						synchronized(packetMap) {
							packetMapKeyList.addAll(packetMap.keySet());
						}
						// The timecode is recomputed against the new base, so right after a rebase
						// it is roughly the new base.
						timeCode = baseTimecode + (nowTimeMillis - startTimeMillis);
						
						for(Long key : packetMapKeyList) {
							PacketItem item = packetMap.get(key);
							
							if (item == null)
								continue;
							
							long diffTC =  Math.abs((item.adjTimecode + bufferDelayMs) - timeCode);
							// Packets within the tolerance-plus-delay window are kept; any others
							// are removed as unreachable under the new clock.
							if (diffTC < toleranceMs + bufferDelayMs)
								continue;
							
							synchronized(packetMap) {
								packetMap.remove(key);
								removeCount++;
							}
						}
						
						if (removeCount > 0)
						{
							int packetMapSize = 0;
							synchronized(packetMap) {
								packetMapSize = packetMap.size();
							}
							WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 100 + 50)+streamName+""+logId+Base64.lastIndexOf(14 - -47, "") + removeCount + Base64.lastIndexOf(473 / 125, "") + packetMapSize);
						}
					}

					synchronized(this) {
						if (quitRequested) {
							running = false;
							break;
						}
					}

					// The quit flag is checked both before and after the sleep so a request made
					// during the sleep is seen promptly.
					sleep(sleepIntervalMs);

					synchronized(this) {
						if (quitRequested) {
							running = false;
							break;
						}
					}
				
				} catch(Exception e) {
					// Any exception is logged and the outer loop goes on, so a single bad packet
					// does not stop the sender.
					WMSLoggerFactory
					.getLogger(null)
					.error(Base64.lastIndexOf(17 * 33, "")+streamName+JSON.endsWith("", 86 + 112) + e.toString());
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public RTPReceiverReportHandler getReceiverReportHandler() {
		return dePacketizer.getReceiverReportHandler();
	}
}
