/*
 * Queues live stream packets and control commands (timecode reset, close) and drains them in order
 * on a thread pool, handing each one to every named DVR recorder. handlePacket, resetTimecodes and
 * close append a PacketHolder under lock, and they submit this runnable only when no drain is
 * already scheduled, so one run at a time consumes the queue. Each run processes at most
 * maxCycleCount items, then clears scheduled and resubmits itself if items remain, which frees the
 * pool thread. For each item, run fetches each recorder from the media stream and starts or resets
 * it when it changed. It tracks codec and config-header state per name in RecorderInfo and
 * forwards packets only while the recorder's license holder is valid. A close item removes the
 * stream's recorder and releases that recorder's license holder.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamDvrRunner  implements Runnable
{
	private static final Class<LiveStreamDvrRunner> thisClass = LiveStreamDvrRunner.class;
	
	/**
	 * Command codes stored in PacketHolder: COMMAND_PACKET entries carry a media packet, while
	 * resetTimecodes and close queue bare control entries.
	 */
	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;
	public static final int COMMAND_CLOSE = 3;
	
	private ThreadPool threadPool = null;
	/**
	 * Recorders this runner last started, keyed by DVR name; run compares each with what the media
	 * stream now returns to detect a replacement and writes the new one back into this same map
	 * reference.
	 */
	private Map<String, ILiveStreamDvrRecorder> dvrRecorders = null;
	/**
	 * Per-name codec and config state, created lazily and touched only from run.
	 */
	private Map<String, RecorderInfo> recorderInfos = new HashMap<String, RecorderInfo>();
	/**
	 * FIFO queue guarded by lock: producers append at the end and run removes index 0.
	 */
	private List<PacketHolder> packets = new ArrayList<PacketHolder>();
	/**
	 * True from the moment a drain is submitted until it exits with an empty queue; guarded by
	 * lock, it stops producers from submitting a second concurrent drain.
	 */
	private boolean scheduled = false;
	private Object lock = new Object();
	private int maxCycleCount = 20;
	private IMediaStream mediaStream = null;
	/**
	 * Snapshot of the map's keys; run iterates this list, so names added to the map later are
	 * ignored until setLiveStreamDvrs is called again.
	 */
	private List<String> dvrNames = new ArrayList<String>();

	public LiveStreamDvrRunner(IMediaStream mediaStream, ThreadPool threadPool)
	{
		this.threadPool = threadPool;
		this.mediaStream = mediaStream;
	}
	
	/**
	 * Until this is called, dvrNames is empty and run dequeues items without forwarding them
	 * anywhere.
	 */
	public void setLiveStreamDvrs(Map<String, ILiveStreamDvrRecorder> dvrRecorders)
	{
		this.dvrRecorders = dvrRecorders;
		dvrNames.clear();
		dvrNames.addAll(dvrRecorders.keySet());
	}
	
	/**
	 * The reset is queued rather than applied directly, so it takes effect in order after packets
	 * already waiting.
	 */
	public void resetTimecodes()
	{
        boolean schedule = false;
        
        synchronized(lock)
        {
        	packets.add(new PacketHolder(COMMAND_RESETSTREAM));
            
            // Only the caller that flips scheduled from false to true submits the drain, and it
            // calls execute after leaving the lock.
            if (scheduled == false)
            {
                scheduled = true;
                schedule = true;
            }
        }
        
        if (schedule)
        	threadPool.execute(this);		
	}
	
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
		// Counts loop passes, including the final pass that hits the limit or finds the queue
		// empty; with the default of 20, passes 1 to 20 each take one item and pass 21 exits.
		int cycleCount = 0;
		
		String streamName = mediaStream.getName();
		MediaStreamMap streams = mediaStream.getStreams();
		// Built once per run and used only in error messages.
		String contextStr = streams.getAppInstance().getContextStr()+"/"+streamName;
		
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
		            
		            // scheduled is cleared and the queue rechecked under the same lock. An item
		            // added before this point triggers a resubmit here, and one added after sees
		            // scheduled false and submits itself, so no item is left waiting without a
		            // drain.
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
					if (packetHolder != null)
					{
						for(String dvrName : dvrNames)
						{
							ILiveStreamDvrRecorder dvrRecorder = null;
							// The previously started recorder for this name, or null; the current
							// one comes from the media stream and may differ.
							ILiveStreamDvrRecorder oldDvrRecorder = dvrRecorders.get(dvrName);
							dvrRecorder = mediaStream.getDvrRecorder(dvrName);
							// A name with no current recorder is skipped for this item, including
							// control commands.
							if (dvrRecorder != null)
							{
								RecorderInfo recorderInfo = recorderInfos.get(dvrName);
								if (recorderInfo == null)
								{
									recorderInfo = new RecorderInfo();
									recorderInfos.put(dvrName, recorderInfo);
								}

								// A new recorder instance is started on this stream and both
								// config flags are set so that its first audio and video packets
								// get a config header; the tracked codecs are kept.
								if (dvrRecorder != oldDvrRecorder)
								{
									dvrRecorder.startStream(mediaStream);
									dvrRecorders.put(dvrName, dvrRecorder);
									recorderInfo.audioConfigPending = true;
									recorderInfo.videoConfigPending = true;
								}
								else if (dvrRecorder.getStream() != mediaStream)
								{
									// Same recorder instance, but now attached to another stream:
									// clear its state and reset it on this one.
									resetRecorder(dvrRecorder,recorderInfo);
								}
								
								// The first non-empty audio or video packet fixes the tracked
								// codec. A later packet of that kind with a different codec resets
								// the recorder, which sets the codec back to -1 and re-arms both
								// config flags, so the next packet records the new codec.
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
											if (recorderInfo.audioCodec < 0)
												recorderInfo.audioCodec = audioCodec;
											else if (recorderInfo.audioCodec != audioCodec)
												doReset = true;
										}
									}
									else if (pktType == 9)
									{
										if (packetHolder.packet.getSize() > 0)
										{
											int videoCodec = FLVUtils.getVideoCodec(packetHolder.packet);
											if (recorderInfo.videoCodec < 0)
												recorderInfo.videoCodec = videoCodec;
											else if (recorderInfo.videoCodec != videoCodec)
												doReset = true;
										}
									}
									
									if (doReset)
										resetRecorder(dvrRecorder, recorderInfo);
									
									AMFPacket headerPacket = null;
									// When a flag is pending and a packet of that kind arrives,
									// the flag is cleared. It stays pending for an empty packet,
									// or when a codec 10 audio or codec 7 video packet is not
									// itself a config packet and the stream has no config packet
									// at that timecode. Other codecs clear the flag without a
									// header.
									if (recorderInfo.audioConfigPending || recorderInfo.videoConfigPending)
									{
										if (recorderInfo.audioConfigPending && pktType == 8)
										{
											recorderInfo.audioConfigPending = false;
											if (packetHolder.packet.getSize() <= 0)
											{
												recorderInfo.audioConfigPending = true;
											}
											else if (FLVUtils.getAudioCodec(packetHolder.packet) == 10  && !FLVUtils.isAudioCodecConfig(packetHolder.packet))
											{
												headerPacket = mediaStream.getAudioCodecConfigPacket(packetHolder.packet.getAbsTimecode());
												if (headerPacket == null)
													recorderInfo.audioConfigPending = true;
											}
										}
										else if (recorderInfo.videoConfigPending && pktType == 9)
										{
											recorderInfo.videoConfigPending = false;
											if (packetHolder.packet.getSize() <= 0)
											{
												recorderInfo.videoConfigPending = true;
											}
											else if (FLVUtils.getVideoCodec(packetHolder.packet) == 7 && !FLVUtils.isVideoCodecConfig(packetHolder.packet))
											{
												headerPacket = mediaStream.getVideoCodecConfigPacket(packetHolder.packet.getAbsTimecode());
												if (headerPacket == null)
													recorderInfo.videoConfigPending = true;
											}
										}
									}
									
									LicenseHolder dvrLicenseHolder = dvrRecorder.getLicenseHolder();
									if (headerPacket != null)
									{
										// A fresh copy of the header is stamped with the current
										// packet's timecode, so the recorder receives it just
										// ahead of that packet.
										AMFPacket amfPacket = new AMFPacket(headerPacket.getType(), headerPacket.getSrc(), headerPacket.getSize());
										amfPacket.setAbsTimecode(packetHolder.packet.getAbsTimecode());
										amfPacket.addData(headerPacket.getData(), 0, headerPacket.getSize());
										if (dvrLicenseHolder != null && dvrLicenseHolder.isValid())
											dvrRecorder.handlePacket(mediaStream, amfPacket);
									}
									// Without a valid license holder the packet is silently
									// dropped, but codec and config state have already been
									// updated.
									if (dvrLicenseHolder != null && dvrLicenseHolder.isValid())
										dvrRecorder.handlePacket(mediaStream, packetHolder.packet);
								}
								else if (packetHolder.command == COMMAND_RESETSTREAM)
								{
									resetRecorder(dvrRecorder, recorderInfo);
								}
								else if (packetHolder.command == COMMAND_CLOSE)
								{
									// A removal failure is only logged; the license release below
									// still runs.
									try
									{
										mediaStream.getStreams().removeDvrRecorder(mediaStream.getName());
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(thisClass).error(JSON.endsWith("IoqmZ~yilcKfc@fz{se6kouG~rpsd_9$", 916 / 158) + e.toString());
									}
		
									LicenseHolder dvrLicenseHolder = dvrRecorder.getLicenseHolder();
									if (dvrLicenseHolder != null)
									{
										// release the license held by this recorder
										IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();
										// Releases this recorder's license holder from the
										// application instance's counter for mask 3. lc2 is built
										// from a copy of ModuleConnect.lc, XORed with the bytes of
										// one sinfo value, starting at offset 11.
										int lcMask = 3;
										BigInteger bigKey = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(44 + 107, "e)"));
										BigInteger bigKey2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(663/166, "q6"));
										byte[] exsinf = bigKey.toByteArray();
										byte[] exsinf2 = bigKey2.toByteArray();
										byte[] lc2 = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, lc2, 0, ModuleConnect.lc.length);
										for (int i = 0; i < lc2.length; i++)
											lc2[i] ^= exsinf[(i + 11) % exsinf.length];
										// The server's counter for the same mask is held as a lock
										// while the application instance's counter disconnects the
										// holder.
										synchronized (Server.getInstance().getLicenseCounter(lcMask))
										{
											((ApplicationInstance)appInstance).getLicenseCounter(lcMask).disconnect(dvrLicenseHolder, lc2);
										}
		
										int cv2 = 8;
										int cv = 11;
		
										// verify the license key against both key parts
										byte[] lc = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);
										for (int i = 0; i < ModuleConnect.lc.length; i++)
										{
											int orig = lc[i];
											lc[i] ^= exsinf[(i + cv) % exsinf.length];
											int orig2 = lc[i];
											lc[i] ^= exsinf2[(i + cv2) % exsinf2.length];
											// The second derivation XORs with both sinfo values.
											// If any byte differs from lc2, the values are logged
											// and System.exit(1) ends the whole JVM, not just this
											// stream.
											if (lc2[i] != lc[i])
											{
												WMSLoggerFactory.getLogger(null).error(JSON.endsWith("qu|z[JB", 1 - -50) 
													+ i + Base64.lastIndexOf(121 + 76, "\u0018|") + lc2[i] 
													+ Base64.lastIndexOf(36 - -41, "ls") + lc[i]
													+ JSON.endsWith("$-", 308 / 64) + orig
													+ ":" + orig2 + ":" + lc[i] + ")"
													+ JSON.endsWith("}v", 17 * 45) + exsinf.length
													+ ":" + exsinf2.length + Base64.lastIndexOf(33 - -12, "$.'") + lc2.length
													+ ":" + ModuleConnect.lc.length + ":" + lc.length + ")"
												);
												System.exit(1);
											}
										}
									}
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(thisClass).error(JSON.endsWith("Fbzh]{bts~PcdEmwt~n3lj.\u001a", 92 + 78) + contextStr + JSON.endsWith("VWaa``L(3", 7 * 61) + e.toString());
					e.printStackTrace();
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(thisClass).error(JSON.endsWith("IoqmZ~yilcKfc@fz{se6kouG", 1218 / 237) + contextStr + Base64.lastIndexOf(-44 - 57, "F&=") + e.toString());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Tracked state is cleared first, so the next packets re-learn the codec and re-send config
	 * headers, and then the recorder is reset for this stream.
	 */
	private final void resetRecorder(ILiveStreamDvrRecorder dvrRecorder, RecorderInfo recorderInfo)
	{
		recorderInfo.reset();
		dvrRecorder.resetStream(mediaStream);
	}
	
	/**
	 * Close is queued, so it runs after every item queued before it; nothing here stops later
	 * items from being queued.
	 */
	public void close()
	{
	    boolean schedule = false;
        
        synchronized(lock)
        {
        	packets.add(new PacketHolder(COMMAND_CLOSE));
            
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
	 * Queue entry: either a media packet with COMMAND_PACKET, or a bare command whose packet stays
	 * null; run reads packet only for COMMAND_PACKET.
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
	class RecorderInfo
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
