/*
 * Queues live stream packets and timecode resets and drains them in order on a thread pool,
 * handing each item to every named live stream packetizer. It uses the same scheduling as the DVR
 * runner: producers append under lock, only the caller that sets scheduled submits the drain, and
 * each run processes at most maxCycleCount items before yielding and resubmitting. Packetizers are
 * fetched from the stream map by stream name and packetizer name. Items are discarded when this
 * runner's stream is no longer the one mapped under its name. Per-name codec and config-header
 * state lives in TranscoderInfo, and every packet is forwarded without a license check.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerRunner implements Runnable
{
	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;
	
	private ThreadPool threadPool = null;
	/**
	 * Packetizers this runner last started, keyed by name; run writes replacements back into this
	 * same map reference.
	 */
	private Map<String, ILiveStreamPacketizer> packetizers = null;
	private Map<String, TranscoderInfo> transcoderInfos = new HashMap<String, TranscoderInfo>();
	/**
	 * FIFO queue guarded by lock: producers append and run removes index 0.
	 */
	private List<PacketHolder> packets = new ArrayList<PacketHolder>();
	/**
	 * True while a drain is submitted or running; guarded by lock so that at most one drain
	 * consumes the queue.
	 */
	private boolean scheduled = false;
	private Object lock = new Object();
	private int maxCycleCount = 20;
	private IMediaStream mediaStream = null;
	/**
	 * Snapshot of the packetizer names; run iterates this list, so the set changes only when
	 * setLiveStreamPacketizers is called again.
	 */
	private List<String> streamNames = new ArrayList<String>();

	public LiveStreamPacketizerRunner(IMediaStream mediaStream, ThreadPool threadPool)
	{
		this.threadPool = threadPool;
		this.mediaStream = mediaStream;
	}
	
	public void setLiveStreamPacketizers(Map<String, ILiveStreamPacketizer> packetizers)
	{
		this.packetizers = packetizers;
		streamNames.clear();
		streamNames.addAll(packetizers.keySet());
	}
	
	/**
	 * Queued so the reset applies in order after packets already waiting.
	 */
	public void resetTimecodes()
	{
        boolean schedule = false;
        
        synchronized(lock)
        {
        	packets.add(new PacketHolder(COMMAND_RESETSTREAM));
            
            if (scheduled == false)
            {
                scheduled = true;
                schedule = true;
            }
        }
        
        if (schedule)
        	threadPool.execute(this);		
	}
	
	/**
	 * Only the caller that flips scheduled from false to true submits the drain, and it does so
	 * outside the lock.
	 */
	public void handlePacket(AMFPacket packet)
	{
	    boolean schedule = false;
	    
	    synchronized(lock)
	    {
	        packets.add(new PacketHolder(packet));
	        
	        if (scheduled == false)
	        {
	            scheduled = true;
	            schedule = true;
	        }
	    }
	    
	    if (schedule)
	    	threadPool.execute(this);
	}
	
	public int getMaxCycleCount()
	{
		return maxCycleCount;
	}
	
	public void setMaxCycleCount(int maxCycleCount)
	{
		this.maxCycleCount = maxCycleCount;	
	}

	@Override
	public void run()
	{
		// Counts every pass, including skipped items and the exit pass; with the default of 20, at
		// most 20 items are taken per run.
		int cycleCount = 0;
		
		String streamName = mediaStream.getName();
		MediaStreamMap streams = mediaStream.getStreams();
		String contextStr = streams.getAppInstance().getContextStr()+"/"+streamName;
		// Looked up once per run; if another stream now holds this name, every item dequeued in
		// this run is discarded.
		IMediaStream checkMediaStream = streams.getStream(streamName);
		
		while(true)
		{
			try
			{
				PacketHolder packetHolder = null;
		        boolean doExit = false;
		        boolean doReschedule = false;
				synchronized(lock)
				{
					cycleCount++;
		            if (cycleCount > maxCycleCount)
		            	doExit = true;
		            else if (packets.size() > 0)
		                packetHolder = packets.remove(0);
		            else
		            	doExit = true;
		            
		            // Clearing scheduled and rechecking the queue under one lock means an item
		            // added around exit either triggers a resubmit here or makes its producer
		            // submit.
		            if (doExit)
		            {
		            	scheduled = false;
			            if (packets.size() > 0)
		                {
		                	scheduled = true;
		                	doReschedule = true;
		                }
		            }
				}
				
	            if (doReschedule)
	            	threadPool.execute(this);
	            
	            if (doExit)
	            	return;
	            				
				try
				{
					
					// The item is already removed from the queue and counted as a cycle, so
					// skipping it drops it.
					if (mediaStream != checkMediaStream)
						continue;
					
					if (packetHolder != null)
					{
						for(String packetizerName : streamNames)
						{
							ILiveStreamPacketizer packetizer = null;
							ILiveStreamPacketizer oldPacketizer = packetizers.get(packetizerName);
							// The true argument is passed through to the stream map; a null result
							// skips this name for this item.
							packetizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
							if (packetizer != null)
							{
								TranscoderInfo transcoderInfo = transcoderInfos.get(packetizerName);
								if (transcoderInfo == null)
								{
									transcoderInfo = new TranscoderInfo();
									transcoderInfos.put(packetizerName, transcoderInfo);
								}

								// If the packetizer reports a different stream as its start
								// stream, it is only reset here and is not stored back, so the
								// instance comparison runs again on a later item. A new instance
								// started on this stream re-arms both config flags.
								IMediaStream startedMediaStream = packetizer.getAndSetStartStream(mediaStream);
								if (startedMediaStream != null && startedMediaStream != mediaStream)
									resetPacketizer(packetizer,transcoderInfo);
								else if (packetizer != oldPacketizer)
								{
									packetizer.startStream(mediaStream);
									packetizers.put(packetizerName, packetizer);
									transcoderInfo.audioConfigPending = true;
									transcoderInfo.videoConfigPending = true;
								}
								
								// A codec change on non-empty audio or video resets the
								// packetizer, clearing the tracked codecs and re-arming both
								// config flags.
								if (packetHolder.command == COMMAND_PACKET)
								{
									boolean doReset = false;
									int pktType = packetHolder.packet.getType();
									// packet type 8 is audio, 9 is video
									if (pktType == 8)
									{
										if (packetHolder.packet.getSize() > 0)
										{
											int audioCodec = FLVUtils.getAudioCodec(packetHolder.packet);
											if (transcoderInfo.audioCodec < 0)
												transcoderInfo.audioCodec = audioCodec;
											else if (transcoderInfo.audioCodec != audioCodec)
												doReset = true;
										}
									}
									else if (pktType == 9)
									{
										if (packetHolder.packet.getSize() > 0)
										{
											int videoCodec = FLVUtils.getVideoCodec(packetHolder.packet);
											if (transcoderInfo.videoCodec < 0)
												transcoderInfo.videoCodec = videoCodec;
											else if (transcoderInfo.videoCodec != videoCodec)
												doReset = true;
										}
									}
									
									if (doReset)
										resetPacketizer(packetizer, transcoderInfo);
									
									AMFPacket headerPacket = null;
									// A pending flag is cleared by the first packet of its kind.
									// It stays pending for an empty packet, or when a codec 10
									// audio or codec 7 video packet is not itself config data and
									// the stream has no config packet at that timecode.
									if (transcoderInfo.audioConfigPending || transcoderInfo.videoConfigPending)
									{
										if (transcoderInfo.audioConfigPending && pktType == 8)
										{
											transcoderInfo.audioConfigPending = false;
											if (packetHolder.packet.getSize() <= 0)
											{
												transcoderInfo.audioConfigPending = true;
											}
											else if (FLVUtils.getAudioCodec(packetHolder.packet) == 10  && !FLVUtils.isAudioCodecConfig(packetHolder.packet))
											{
												headerPacket = mediaStream.getAudioCodecConfigPacket(packetHolder.packet.getAbsTimecode());
												if (headerPacket == null)
													transcoderInfo.audioConfigPending = true;
											}
										}
										else if (transcoderInfo.videoConfigPending && pktType == 9)
										{
											transcoderInfo.videoConfigPending = false;
											if (packetHolder.packet.getSize() <= 0)
											{
												transcoderInfo.videoConfigPending = true;
											}
											else if (FLVUtils.getVideoCodec(packetHolder.packet) == 7 && !FLVUtils.isVideoCodecConfig(packetHolder.packet))
											{
												headerPacket = mediaStream.getVideoCodecConfigPacket(packetHolder.packet.getAbsTimecode());
												if (headerPacket == null)
													transcoderInfo.videoConfigPending = true;
											}
										}
									}

									if (headerPacket != null)
									{
										// The header copy takes the current packet's timecode so
										// it is handled just before that packet.
										AMFPacket amfPacket = new AMFPacket(headerPacket.getType(), headerPacket.getSrc(), headerPacket.getSize());
										amfPacket.setAbsTimecode(packetHolder.packet.getAbsTimecode());
										amfPacket.addData(headerPacket.getData(), 0, headerPacket.getSize());
										packetizer.handlePacket(mediaStream, amfPacket);
									}
									
									packetizer.handlePacket(mediaStream, packetHolder.packet);
								}
								else if (packetHolder.command == COMMAND_RESETSTREAM)
									resetPacketizer(packetizer, transcoderInfo);
							}
						}
					}
				}
				catch (Exception e)
				{
					// Errors for one item are logged with the stream context and no stack trace;
					// the item is dropped and the loop continues.
					WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(Base64.lastIndexOf(66 - 58, "D`|n_y|jq|Brw~scqc\u007fiNhpqes,qqk]") + contextStr + JSON.endsWith("\f\t?;:&\nby", -37 - -22) + e.toString());
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(Base64.lastIndexOf(33 * 13, "AgyuBfaqt{Gyzq~htdz2\u00137-* 4i:<$\u0010") + contextStr + JSON.endsWith("\u001d{b", 36 + 60) + e.toString());
			}
		}
	}

	/**
	 * Clears tracked state before resetting, so the next packets re-learn the codec and get config
	 * headers again.
	 */
	private final void resetPacketizer(ILiveStreamPacketizer packetizer, TranscoderInfo transcoderInfo)
	{
		transcoderInfo.reset();
		packetizer.resetStream(mediaStream);
	}
	
	
	/**
	 * Queue entry: a media packet with COMMAND_PACKET, or a bare reset command whose packet is
	 * null.
	 */
	class PacketHolder
	{
		AMFPacket packet = null;
		int command = COMMAND_PACKET;
		
		public PacketHolder(int command)
		{
			this.command = command;
		}
		public PacketHolder(AMFPacket packet)
		{
			this.packet = packet;
			this.command = COMMAND_PACKET;
		}
	}

	/**
	 * Codec -1 means none seen yet; both config flags start true so the first packets of each kind
	 * can be preceded by a config header.
	 */
	class TranscoderInfo
	{
		boolean audioConfigPending = true;
		boolean videoConfigPending = true;
		int videoCodec = -1;
		int audioCodec = -1;
		
		final void reset()
		{
			audioConfigPending = true;
			videoConfigPending = true;
			audioCodec = -1;
			videoCodec = -1;
		}
	}
}
