/*
 * Queues work for a stream's live transcoders and runs it on a thread pool. The public entry
 * methods each add a PacketHolder command to a shared FIFO under lock, and they submit this
 * runnable only when no run is already scheduled, so at most one run executes at a time and
 * commands arrive in the order they were queued. run takes commands one at a time, up to
 * maxCycleCount per invocation, and sends each one to every named transcoder the stream still
 * holds. A TranscoderInfo per transcoder remembers the first audio and video codec seen and
 * whether a codec config packet must still be sent ahead of media, so a codec change or a reset
 * makes the config be sent again.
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
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamTranscoderRunner implements Runnable
{
    /**
     * Command codes kept in PacketHolder.type; run chooses its branch by comparing against these
     * values.
     */
    public static final int COMMAND_PACKET = 1;
    public static final int COMMAND_RESETSTREAM = 2;
    public static final int COMMAND_CLOSE = 3;
    public static final int COMMAND_ONMETADATA = 4;
    public static final int COMMAND_SHUTDOWN = 5;

	private ThreadPool threadPool = null;
	private Map<String, ILiveStreamTranscoder> liveStreamTranscoders = null;
	/**
	 * Keyed by transcoder name and filled lazily in run; only the single active run touches it, so
	 * it is not guarded by lock.
	 */
	private Map<String, TranscoderInfo> transcoderInfos = new HashMap<String, TranscoderInfo>();

	/**
	 * FIFO of pending commands, guarded by lock; producers append and run removes from index 0.
	 */
	private List<PacketHolder> packetQueue = new ArrayList<PacketHolder>();
	/**
	 * True from the moment a producer or run decides to submit this runnable until a run finds
	 * nothing more to do; guarded by lock, it keeps more than one run from being queued or active.
	 */
	private boolean scheduled = false;
	private Object lock = new Object();	
	/**
	 * Caps the commands handled per run invocation: with 20, cycles 1 through 20 each take a
	 * command and cycle 21 ends the run, so the pool thread is released after at most 20 commands.
	 */
	private int maxCycleCount = 20;

	private IMediaStream stream = null;
	
	/**
	 * One queued command; for COMMAND_ONMETADATA, timecode and flag (the isClient argument) are
	 * passed through to the transcoder, while other types leave them at their defaults.
	 */
	class PacketHolder
	{
		AMFPacket packet = null;
		long timecode = 0;
		boolean flag = false;
		int type = COMMAND_PACKET;
		
		public PacketHolder(int cmd)
		{
			this.type = cmd;
		}

		public PacketHolder(AMFPacket packet)
		{
			this.packet = packet;
		    this.type = COMMAND_PACKET;
		}
		
		public PacketHolder(AMFPacket packet, long timecode, boolean isClient)
		{
			this.packet = packet;
			this.timecode = timecode;
			this.flag = isClient;
		    this.type = COMMAND_ONMETADATA;
		}		
	}

	/**
	 * Per-transcoder codec state: a codec of -1 means none seen yet, and a pending flag of true
	 * means a config packet may still need to go out before the next media packet of that kind.
	 */
	class TranscoderInfo
	{
	    boolean audioConfigPending = true;
	    boolean videoConfigPending = true;	
	    int videoCodec = -1;
	    int audioCodec = -1;
	    
        /**
         * Returns to the initial state, so the next packets re-learn both codecs and config
         * packets are injected again.
         */
        final void reset()
	    {
            audioConfigPending = true;
            videoConfigPending = true;
            audioCodec = -1;
            videoCodec = -1;        	    	
	    }
	}
	
	
	/**
	 * Snapshot of the map's keys; run iterates this list, not the map, and looks each transcoder
	 * up again on the stream.
	 */
	private List<String> transcoderNames = new ArrayList<String>();
	
	public LiveStreamTranscoderRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.threadPool = threadPool;
		this.stream = stream;
	}
	
	/**
	 * Must be called before commands are processed, or run has no targets; keys added to the map
	 * afterwards are not seen until this is called again, and a null map fails on keySet.
	 */
	public void setLiveStreamTranscoders(Map<String, ILiveStreamTranscoder> liveStreamTranscoders)
	{
		this.liveStreamTranscoders = liveStreamTranscoders;
		
		transcoderNames.clear();
		transcoderNames.addAll(liveStreamTranscoders.keySet());

	}
	
	/**
	 * Same pattern as the other entry methods: enqueue and decide whether to schedule inside the
	 * lock, then call execute outside it so pool submission never holds the lock.
	 */
	public void resetTimecodes()
	{
		boolean foundCode = false;
		synchronized (this.lock)
		{
			this.packetQueue.add(new PacketHolder(LiveStreamTranscoderRunner.COMMAND_RESETSTREAM));
			if (!this.scheduled)
			{
				this.scheduled = true;
				foundCode = true;
			}
		}
		
		if (foundCode)
		{
			this.threadPool.execute(this);
		}	
	}
	
	public void handleOnMetadata(AMFPacket packet, long timecode, boolean isClient)
	{
		boolean foundCode = false;
		synchronized (this.lock)
		{
			this.packetQueue.add(new PacketHolder(packet, timecode, isClient));
			if (!this.scheduled)
			{
				this.scheduled = true;
				foundCode = true;
			}
		}
		
		if (foundCode)
		{
			this.threadPool.execute(this);
		}		
	}
	
	public void handlePacket(AMFPacket packet)
	{
		boolean foundCode = false;
		synchronized (this.lock)
		{
			this.packetQueue.add(new PacketHolder(packet));
			if (!this.scheduled)
			{
				this.scheduled = true;
				foundCode = true;
			}
		}
		
		if (foundCode)
		{
			this.threadPool.execute(this);
		}
	}

	public void close()
	{
		boolean foundCode = false;
		synchronized (this.lock)
		{
			this.packetQueue.add(new PacketHolder(LiveStreamTranscoderRunner.COMMAND_CLOSE));
			if (!this.scheduled)
			{
				this.scheduled = true;
				foundCode = true;
			}
		}
		
		if (foundCode)
		{
			this.threadPool.execute(this);
		}
	}
	
	public void shutdown()
	{
		boolean foundCode = false;
		synchronized (this.lock)
		{
			this.packetQueue.add(new PacketHolder(LiveStreamTranscoderRunner.COMMAND_SHUTDOWN));
			if (!this.scheduled)
			{
				this.scheduled = true;
				foundCode = true;
			}
		}
		
		if (foundCode)
		{
			this.threadPool.execute(this);
		}
	}
	
	/**
	 * Read and written without lock, so a new value may only be seen by a later run.
	 */
	public int getMaxCycleCount()
	{
		return maxCycleCount;
	}

	/**
	 * Must be at least 1 for run to dequeue anything, since each cycle is counted before the queue
	 * is checked.
	 */
	public void setMaxCycleCount(int maxCycleCount)
	{
		this.maxCycleCount = maxCycleCount;
	}

	
	@Override
	public void run()
	{
		// Counts loop passes for this invocation only; each rescheduled run starts again at zero.
		int cycleCount = 0;
	    
		String streamName = this.stream.getName();
		MediaStreamMap streams = this.stream.getStreams();
	    String uniqueStreamName = streams.getAppInstance().getContextStr()+streamName;
	    
		while(true)
		{
			try
			{
				boolean finished = false;
				boolean reschedule = false;
				PacketHolder packetHolder = null;
		
				// The decision to take a command or stop is made atomically with producers'
				// enqueue, so no command can be queued unseen while scheduled is being cleared.
				synchronized (this.lock)
				{
				    cycleCount++;
				    if (cycleCount > maxCycleCount)
				    {
				        finished = true;
				    }
				    else if (this.packetQueue.size() > 0)
				    {
				        packetHolder = this.packetQueue.remove(0);
				    }
				    else
				    {
				        finished = true;
				    }
				    
					// When the run stops because of the cap with commands left, producers will not
					// submit (they saw scheduled true), so the run must resubmit itself; when the
					// queue is empty, clearing scheduled lets the next producer submit.
					if (finished)
					{
						this.scheduled = false;
						if (this.packetQueue.size() > 0)
						{
							this.scheduled = true;
							reschedule = true;
						}
					}
				}
				
				// Resubmission happens outside the lock, matching the entry methods.
				if (reschedule)
				{
					this.threadPool.execute(this);
				}
				
				if (finished)
				{
					break;
				}
				
				try
				{
					if (packetHolder != null)
					{
					    for(String transcoderName : transcoderNames)
					    {
					    	// make sure transcoder wasn't destroyed
						    ILiveStreamTranscoder liveStreamTranscoder = stream.getLiveStreamTranscoder(transcoderName);
						    if(liveStreamTranscoder == null)
						    	continue;

						    // State is created the first time a transcoder name sees any command,
						    // including reset, close or shutdown.
						    TranscoderInfo transcoderInfo = transcoderInfos.get(transcoderName);
						    if(transcoderInfo == null)
						    {
						    	transcoderInfo = new TranscoderInfo();
						    	transcoderInfos.put(transcoderName,transcoderInfo);
						    }
						    
						    if(packetHolder.type == COMMAND_PACKET)
						    {
							    int videoCodec = -1;
							    int audioCodec = -1;
	
							    boolean codecChanged = false;
								// FLV tag types: 8 is audio and 9 is video; other types skip codec
								// tracking and config injection but are still forwarded.
								int packetType = packetHolder.packet.getType();
								if (packetType == 8)
								{
								    // Empty packets carry no codec byte, so they neither set nor
								    // change the recorded codec.
								    if(packetHolder.packet.getSize() > 0)
								    {
										audioCodec = FLVUtils.getAudioCodec(packetHolder.packet);
								    	// The first codec seen is recorded; a later packet with a
								    	// different id, for example audio 10 then 2, flags a
								    	// change.
								    	if(transcoderInfo.audioCodec < 0)
								    	{
								    		transcoderInfo.audioCodec = audioCodec;
								    	}
								    	else if(transcoderInfo.audioCodec != audioCodec)
								    	{
								    		codecChanged = true;
								    	}
								    }
								}
								else if (packetType == 9)
								{
								    if(packetHolder.packet.getSize() > 0)
								    {
										videoCodec = FLVUtils.getVideoCodec(packetHolder.packet);
								    	if(transcoderInfo.videoCodec < 0)
								    	{
								    		transcoderInfo.videoCodec = videoCodec;
								    	}
								    	else if(transcoderInfo.videoCodec != videoCodec)
								    	{
								    		codecChanged = true;
								    	}
								    }
								}				
								// After the reset both codecs are -1 again and both configs
								// pending; this packet does not store its codec, so the next
								// packet of that kind sets it.
								if(codecChanged)
								{
									resetStreamTranscoder(liveStreamTranscoder, transcoderInfo);
								}
								
										
								AMFPacket configPacket = null;
		
								// Each pending flag is cleared optimistically and set back when
								// the packet is empty or no stored config is found, so the
								// injection is retried on the next packet of that kind. A packet
								// that is itself a config packet, or uses another codec, clears
								// the flag without injecting anything.
								if (transcoderInfo.audioConfigPending || transcoderInfo.videoConfigPending)
								{
									
									if (transcoderInfo.audioConfigPending && packetType == 8)        							
									{
										transcoderInfo.audioConfigPending = false;
										if(packetHolder.packet.getSize() <= 0)
									    {
											transcoderInfo.audioConfigPending = true;
									    }
		        						else if(FLVUtils.getAudioCodec(packetHolder.packet) == 10 && !FLVUtils.isAudioCodecConfig(packetHolder.packet))
		        						{
		        							// FLV codec id 10 (AAC) and, below, 7 (AVC) need a
		        							// separate sequence header; the stored one for this
		        							// packet's absolute timecode is looked up.
		        							configPacket = stream.getAudioCodecConfigPacket(packetHolder.packet.getAbsTimecode());
		        							if(configPacket == null)
		        							{
		        								transcoderInfo.audioConfigPending = true;
		        							}
		        						}
									}
									else if (transcoderInfo.videoConfigPending && packetType == 9)
									{
										transcoderInfo.videoConfigPending = false;
										if(packetHolder.packet.getSize() <= 0)
									    {
											transcoderInfo.videoConfigPending = true;
									    }
		        						else if(FLVUtils.getVideoCodec(packetHolder.packet) == 7 && !FLVUtils.isVideoCodecConfig(packetHolder.packet))
		        						{
		        							configPacket = stream.getVideoCodecConfigPacket(packetHolder.packet.getAbsTimecode());
		        							if(configPacket == null)
		        							{
		        								transcoderInfo.videoConfigPending = true;
		        							}
		        						}
									}
								}
								
								LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
								if(configPacket != null)
								{
									// A new packet is built rather than restamping the stored one,
									// so the stored config keeps its own timecode while the copy
									// takes the current packet's, letting it go out just ahead of
									// the media at the same time.
									AMFPacket configPacketCopy = new AMFPacket(configPacket.getType(), configPacket.getSrc(), configPacket.getSize());
		        					configPacketCopy.setAbsTimecode(packetHolder.packet.getAbsTimecode());
		        					// copy of the config packet, stamped with the current packet's timecode
		        					configPacketCopy.addData(configPacket.getData(), 0, configPacket.getSize());
		        					
		        					// Every call into a transcoder is gated on a present, valid
		        					// license holder; without one, the command is dropped for that
		        					// transcoder.
		        					if(licenseHolder != null && licenseHolder.isValid())
		        						liveStreamTranscoder.handlePacket(stream,configPacketCopy);
								}
										

								if(licenseHolder != null && licenseHolder.isValid())
		        					liveStreamTranscoder.handlePacket(stream,packetHolder.packet);
							}
							else if(packetHolder.type == COMMAND_ONMETADATA)
							{
								// Metadata is forwarded with its original timecode and isClient
								// flag, without any config handling.
								LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
								if(licenseHolder != null && licenseHolder.isValid())
									liveStreamTranscoder.handleOnMetadata(stream,packetHolder.packet, packetHolder.timecode, packetHolder.flag);							
							}
							else if(packetHolder.type == COMMAND_RESETSTREAM)
							{
								resetStreamTranscoder(liveStreamTranscoder, transcoderInfo);
								
							}
							else if(packetHolder.type == COMMAND_CLOSE)
							{
								// State is reset even when the transcoder is unlicensed; a failure
								// is logged here so the command still reaches the remaining
								// transcoders.
								try
								{
									transcoderInfo.reset();

									LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
									if(licenseHolder != null && licenseHolder.isValid())
										liveStreamTranscoder.close(stream);
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(JSON.endsWith("", 7 * 3) + e.toString());
								}
								
							}
							else if(packetHolder.type == COMMAND_SHUTDOWN)
							{
								// License validity is captured before the holder is released
								// below, because the final shutdown call depends on it.
								boolean isLicensed = false;
								try
								{
									transcoderInfo.reset();

									LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
									if(licenseHolder != null && licenseHolder.isValid())
										isLicensed = true;
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(JSON.endsWith("", 1419 / 229) + e.toString());
								}
		
								// release the transcoder license, then verify the decoded license key
								LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
								if(licenseHolder != null)
								{
						    		try
									{
										IApplicationInstance appInstance = stream.getStreams().getAppInstance();
										BigInteger bi1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.lastIndexOf(33 * 13, ""));
										BigInteger bi2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.lastIndexOf(-10 - 13, ""));
										byte[] m1 = bi1.toByteArray();
										byte[] m2 = bi2.toByteArray();
										byte[] lcm = null;
						    	      	   
										// lc is copied before being XORed so the shared array
										// stays unchanged; byte i is combined with m1[(i+11) %
										// m1.length].
										byte[] lct = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, lct, 0, ModuleConnect.lc.length);
										for(int i=0;i<lct.length;i++)
										{
											lct[i] = (byte)(lct[i] ^ m1[(i+11)%m1.length]);				
										}
										lcm = lct;
										
										int licenseType = 1;
										// The disconnect runs while holding the server-wide
										// counter object for license type 1.
										synchronized (Server.getInstance().getLicenseCounter(licenseType))
										{
											((ApplicationInstance) appInstance).getLicenseCounter(licenseType).disconnect(licenseHolder, lcm);
										}
										
										byte[] b1 = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, b1, 0, ModuleConnect.lc.length);
			
										for (int i = 0; i < b1.length; i++)
										{
											byte original = b1[i];
											b1[i] = (byte) (b1[i] ^ m1[(i+11) % m1.length]);
											byte afterFirst = b1[i];
											b1[i] = (byte) (b1[i] ^ m2[(i+8) % m2.length]);
											byte afterSecond = b1[i];
											if (lcm[i] != b1[i])
											{
												WMSLoggerFactory.getLogger(null).error(
														Base64.lastIndexOf(1143 / 170, "") + i + JSON.endsWith("", 63 * 21)
																+ lcm[i] + Base64.lastIndexOf(240 / 69, "")
																+ b1[i] + Base64.lastIndexOf(-24 - 52, "")
																+ original + "" + afterFirst + "" + afterSecond + "" + JSON.endsWith("", 290 / 60)
																+ m1.length + "" + m2.length + Base64.lastIndexOf(-6 - 63, "")
																+ lcm.length + "" + ModuleConnect.lc.length + ""
																+ b1.length + "");				
												
												System.exit(1);
											}
										}
									} catch (Exception e) {}
								}
								
								
								
								// Any exception in this block, including a missing entry in sinfo,
								// is swallowed, so shutdown continues with the next step.
								try
								{
									BigInteger bi1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.lastIndexOf(68 + 10, ""));
									BigInteger bi2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.lastIndexOf(1708 / 246, ""));
									byte[] m1 = bi1.toByteArray();
									byte[] m2 = bi2.toByteArray();
									byte[] lcm = null;
					    	      	   
									byte[] lct = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, lct, 0, ModuleConnect.lc.length);
									for(int i=0;i<lct.length;i++)	
									{
										lct[i] = (byte)(lct[i] ^ m1[(i+11)%m1.length]);				
									}
									lcm = lct;
					
									
									// Unregisters this transcoder from the server, passing the
									// derived byte array.
									Server.getInstance().unregisterLiveStreamTranscoder(liveStreamTranscoder,lcm);
									
									if(lcm != null)
									{						
										byte[] b1 = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, b1, 0, ModuleConnect.lc.length);
			
										for (int i = 0; i < b1.length; i++)
										{
											b1[i] = (byte) (b1[i] ^ m1[(i+11) % m1.length]);
											b1[i] = (byte) (b1[i] ^ m2[(i+13) % m2.length]);
											if (lcm[i] != b1[i])
											{
												WMSLoggerFactory.getLogger(LiveReceiver.class).error(Base64.lastIndexOf(7 * 25, "") + lcm[i] + "" + b1[i]);				
												System.exit(1);
											}
										}
										
									}
								} catch (Exception e) {}
								
								try
								{
									// Shutdown and the destroy notification happen only when the
									// license was valid before release.
									if(isLicensed)
									{
										liveStreamTranscoder.shutdown(stream);
									
										IApplicationInstance appInstance = stream.getStreams().getAppInstance();
										appInstance.notifyLiveStreamTranscoderDestroy(liveStreamTranscoder, stream);
									}
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(Base64.lastIndexOf(25 - -45, "") + e.toString());
								}								
							}
					    }
					}
				}
				catch (Exception e)
				{
					// This catch covers the whole loop over transcoders, so an exception from one
					// transcoder skips the rest for that command; only close and shutdown catch
					// per transcoder.
					WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(JSON.endsWith("", 59 * 35) + e.toString());
				}
				
			}
			catch (Exception e)
			{
				// Keeps the loop alive after an unexpected failure so the queue keeps draining.
				WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(JSON.endsWith("", 28 + 46) + e.toString());
			}
		}
		
	}


	/**
	 * Shared by the reset command and codec-change detection: local state always resets, but the
	 * transcoder's resetStream is called only under a valid license.
	 */
	private final void resetStreamTranscoder(ILiveStreamTranscoder liveStreamTranscoder, TranscoderInfo transcoderInfo)
	{
		transcoderInfo.reset();
		
		LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
		if(licenseHolder != null && licenseHolder.isValid())
			liveStreamTranscoder.resetStream(stream);
	}	
}
