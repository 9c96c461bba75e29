/*
 * Reorders incoming RTP packets by sequence number before passing them to a wrapped depacketizer,
 * and forwards every other call to it directly. On the receiving thread, handleRTPPacket stores
 * each packet under a shared lock, both in an arrival-order list and in a map keyed by sequence
 * number. A daemon PacketSender thread, started on the first packet, wakes every pollInterval ms
 * and releases packets in sequence order once the oldest arrival has waited sendDelay ms. Gaps
 * found while releasing are recorded as lost for lostPacketTimeout ms, so late copies of those
 * numbers are dropped. Calls are expected in this order: setDePacketizer, setProperties, init,
 * then packets, then shutdown.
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
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorter implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer dePacketizer = null;

	/**
	 * Local copy of the properties, merged in setProperties; init reads the tuning values from it.
	 */
	private WMSProperties properties = new WMSProperties();

	/**
	 * Milliseconds a packet is held after arrival before it may be released; also the base of the
	 * default lost timeout.
	 */
	private int sendDelay = 500;
	private int pollInterval = 10;
	/**
	 * Holds -1 only until init, which always assigns it.
	 */
	private int lostPacketTimeout = -1;
	/**
	 * Upper bound on how many sequence numbers a single gap marks as lost; the marking loop allows
	 * one more than this.
	 */
	private int maxLostPackets = 30;
	private boolean logLostPackets = false;
	private String streamName = "";
	/**
	 * Stays true until the stream name is resolved, so the lookup and the sender check repeat on
	 * each packet until then.
	 */
	private boolean firstPacket = true;

	private PacketSender packetSender = null;

	/**
	 * Guards the four collections below, which the receive thread and PacketSender share.
	 */
	private Object lock = new Object();
	/**
	 * Kept in arrival order; the arrival time of its head decides whether a release pass may
	 * proceed.
	 */
	private LinkedList<SortedRTPPacket> packetQueue = new LinkedList<SortedRTPPacket>();
	private SortedMap<Integer, SortedRTPPacket> packetsBySequence = new TreeMap<Integer, SortedRTPPacket>();
	/**
	 * Kept in the order entries were marked, so expiry can stop at the first entry that is not yet
	 * old enough.
	 */
	private LinkedList<LostPacket> lostQueue = new LinkedList<LostPacket>();
	private SortedMap<Integer, LostPacket> lostPacketsBySequence = new TreeMap<Integer, LostPacket>();
	private boolean warnNonRtpPacket = true;

	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	public boolean canHandle(RTPTrack track)
	{
		return dePacketizer.canHandle(track);
	}

	public void setProperties(WMSProperties properties)
	{
		// Needs setDePacketizer first; the same properties go to the wrapped depacketizer and are
		// also merged here.
		dePacketizer.setProperties(properties);

		this.properties.putAll(properties);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem packetizerItem)
	{
		dePacketizer.init(rtpContext, packetizerItem);

		sendDelay = properties.getPropertyInt(JSON.endsWith("", 251 / 73), sendDelay);
		pollInterval = properties.getPropertyInt(JSON.endsWith("", 31 - 11), pollInterval);
		logLostPackets = properties.getPropertyBoolean(JSON.endsWith("", 385 / 68), logLostPackets);
		// The default timeout is three times the send delay. It is computed after sendDelay is
		// read so it follows a configured delay, e.g. 500 gives 1500 ms unless its own property
		// overrides it.
		lostPacketTimeout = sendDelay * 3;
		lostPacketTimeout = properties.getPropertyInt(JSON.endsWith("", 103 - 41), lostPacketTimeout);
		maxLostPackets = properties.getPropertyInt(Base64.lastIndexOf(43 + 90, ""), maxLostPackets);

		WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(356 / 62, "") + sendDelay);
		WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 21 * 63) + pollInterval);
		WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(-25 + 57, "") + logLostPackets);
	}

	public void startup(RTPTrack track)
	{
		dePacketizer.startup(track);
	}

	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}

	public void shutdown(RTPTrack track)
	{
		dePacketizer.shutdown(track);

		// quit only sets a flag; the thread exits at its next check, after finishing its current
		// pass.
		if (packetSender != null)
			packetSender.quit();
		packetSender = null;
	}

	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] buffer, int offset, int length)
	{
		dePacketizer.handleRTCPPacket(remoteAddress, track, buffer, offset, length);
	}

	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] buffer, int offset, int length)
	{
		long currentTime = System.currentTimeMillis();

		// if NO RTP packet
		if (buffer[offset] == 0x47)
		{
			// Packets whose first byte is 0x47 skip sorting and go straight to the depacketizer;
			// the warning is logged only once per wrapper.
			dePacketizer.handleRTPPacket(remoteAddress, track, buffer, offset, length);
			if (warnNonRtpPacket)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.endsWith("", 98 - 81) + streamName + "" + track.getTrackId() +
						Base64.lastIndexOf(118 + 97, ""));
				warnNonRtpPacket = false;
			}
			return;
		}

		if (firstPacket)
		{
			RTPStream stream = track.getStream();
			if (stream != null)
			{
				IApplicationInstance appInstance = stream.getAppInstance();
				if (appInstance != null)
				{
					streamName = appInstance.getContextStr() + "" + stream.getStreamName();
					firstPacket = false;
				}
			}

			// The null check keeps a single sender, even though this block repeats while
			// firstPacket stays true.
			if (packetSender == null)
			{
				packetSender = new PacketSender();
				packetSender.setDaemon(true);
				packetSender.setName(Base64.lastIndexOf(812 / 166, ""));
				packetSender.start();
			}
		}

		// Bytes 2–3 of the RTP header hold the big-endian 16-bit sequence number, 0–65535.
		int sequenceNumber = BufferUtils.byteArrayToInt(buffer, offset + 2, 2);

		SortedRTPPacket sortedPacket = new SortedRTPPacket();
		sortedPacket.sequenceNumber = sequenceNumber;
		sortedPacket.remoteAddress = remoteAddress;
		sortedPacket.track = track;
		sortedPacket.buffer = buffer;
		sortedPacket.offset = offset;
		sortedPacket.length = length;
		sortedPacket.arrivalTime = currentTime;

		Integer sequenceNumberObj = new Integer(sequenceNumber);
		synchronized (lock)
		{
			// A number already declared lost marks this as a late arrival. Removing it from the
			// lost map drops this packet, but a later copy of the same number would be queued.
			// Duplicates of a number still queued are dropped.
			LostPacket lostPacket = lostPacketsBySequence.remove(sequenceNumberObj);
			if (lostPacket == null && !packetsBySequence.containsKey(sequenceNumberObj)) // if not lost packet nor one already queued
			{
				packetQueue.add(sortedPacket);
				packetsBySequence.put(sequenceNumberObj, sortedPacket);
			}
		}
	}

	/**
	 * Sequence number given up on, plus the time in ms it was marked, used to expire it.
	 */
	class LostPacket
	{
		int sequenceNumber = 0;
		long lostTime = 0;

		public LostPacket(int sequenceNumber, long lostTime)
		{
			this.sequenceNumber = sequenceNumber;
			this.lostTime = lostTime;
		}

	}

	/**
	 * Keeps the caller's buffer array by reference, with offset and length, until the sender
	 * delivers it.
	 */
	class SortedRTPPacket
	{
		int sequenceNumber = 0;
		SocketAddress remoteAddress = null;
		RTPTrack track = null;
		byte[] buffer = null;
		int offset = 0;
		int length = 0;
		long arrivalTime = 0;
	}

	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;
		/**
		 * The next expected sequence number, or -1 before the first release.
		 */
		private int lastSequenceNumber = -1;

		/**
		 * Synchronized on the thread object, the same monitor that run checks.
		 */
		public synchronized void quit()
		{
			this.quitRequested = true;
		}

		@Override
		public void run()
		{
			List<SortedRTPPacket> sendQueue = new ArrayList<SortedRTPPacket>();
			List<String> warningQueue = new ArrayList<String>();

			while (running)
			{
				try
				{
					long currentTime = System.currentTimeMillis();
					long sendTime = currentTime - sendDelay;
					long lostPacketCheckTime = currentTime - lostPacketTimeout;

					synchronized (lock)
					{
						Integer firstKey = null;
						SortedMap<Integer, SortedRTPPacket> sortedPacketQueue = null;
						// The search starts at the expected number. If no queued number is at or
						// above it, the sequence has wrapped past 65535, so the whole map is
						// searched from its lowest key.
						if (lastSequenceNumber < 0)
						{
							sortedPacketQueue = packetsBySequence;
						}
						else
						{
							sortedPacketQueue = packetsBySequence.tailMap(lastSequenceNumber);
							if (sortedPacketQueue.size() <= 0)
							{
								sortedPacketQueue = packetsBySequence;
							}
						}

						// clear lost packets older than the lost packet timeout
						if (lostQueue.size() > 0)
						{
							while (lostQueue.size() > 0)
							{
								LostPacket lostPacket = lostQueue.peek();
								// Expiry can stop at the first young entry because all entries
								// from one pass share the same marking time and are added in
								// order.
								if (lostPacket.lostTime <= lostPacketCheckTime)
								{
									lostPacket = lostQueue.remove();
									lostPacketsBySequence.remove(new Integer(lostPacket.sequenceNumber));
								}
								else
								{
									break;
								}
							}
						}

						while (packetQueue.size() > 0)
						{
							SortedRTPPacket testPacket = packetQueue.peek();
							// Release is gated by the oldest arrival, but the packet taken is the
							// lowest sequence in the view, not necessarily that one. Removing
							// through the tailMap view also removes from packetsBySequence.
							if (testPacket.arrivalTime <= sendTime)
							{
								if (sortedPacketQueue.size() > 0)
								{
									firstKey = sortedPacketQueue.firstKey();
									SortedRTPPacket sortedPacket = sortedPacketQueue.remove(firstKey);
									packetQueue.remove(sortedPacket);
									sendQueue.add(sortedPacket);

									if (lastSequenceNumber < 0)
									{
										lastSequenceNumber = sortedPacket.sequenceNumber;
									}
									else if (lastSequenceNumber != sortedPacket.sequenceNumber)
									{
										if (logLostPackets)
											warningQueue.add(Base64.lastIndexOf(56 + 117, "") + streamName + "" +
												sortedPacket.track.getTrackId() + Base64.lastIndexOf(-25 - 23, "") + lastSequenceNumber +
												Base64.lastIndexOf(424 / 76, "") + sortedPacket.sequenceNumber);

										// Example: expected 100, got 103 marks 100, 101 and 102 as
										// lost and stops when tmp reaches 103. With maxLostPackets
										// at 30, a gap of 1000 marks 31 numbers.
										int tmpSequenceNumber = lastSequenceNumber;
										int lostCount = 0;
										while (true)
										{
											LostPacket lostPacket = new LostPacket(tmpSequenceNumber, currentTime);
											lostPacketsBySequence.put(new Integer(tmpSequenceNumber), lostPacket);
											lostQueue.add(lostPacket);
											// The modulo keeps the value in the 16-bit range, e.g.
											// 65535 becomes 0.
											tmpSequenceNumber = (tmpSequenceNumber + 1) % 65536;
											lostCount++;
											if (tmpSequenceNumber == sortedPacket.sequenceNumber || lostCount > maxLostPackets)
												break;
										}
									}

									lastSequenceNumber = (sortedPacket.sequenceNumber + 1) % 65536;
									// After 65535 the expected number is 0. The view is reset to
									// tailMap(0), which is the whole map, so numbers from the new
									// cycle are found in this same pass.
									if (lastSequenceNumber == 0)
									{
										sortedPacketQueue = packetsBySequence.tailMap(lastSequenceNumber);
									}
								}
								else
								{
									break;
								}
							}
							else
							{
								break;
							}
						}

					}

					// Delivery and logging run after the lock is released, so the receive thread
					// is not blocked while the depacketizer works.
					if (sendQueue.size() > 0)
					{
						for (SortedRTPPacket packet : sendQueue)
							dePacketizer.handleRTPPacket(packet.remoteAddress, packet.track, packet.buffer, packet.offset, packet.length);
						sendQueue.clear();
					}

					if (warningQueue.size() > 0)
					{
						for (String msg : warningQueue)
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(msg);
						warningQueue.clear();
					}

					// quit is checked both before and after the sleep, so a quit during the sleep
					// ends the loop without another pass.
					synchronized (this)
					{
						if (quitRequested)
						{
							running = false;
							break;
						}
					}

					sleep(pollInterval);

					synchronized (this)
					{
						if (quitRequested)
						{
							running = false;
							break;
						}
					}

				}
				catch (Exception e)
				{
					// Exceptions are logged and the loop continues; only quit ends the thread.
					WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 549 / 107) + streamName + Base64.lastIndexOf(-45 - 57, "") + e.toString());
					e.printStackTrace();
				}
			}
		}
	}

}
