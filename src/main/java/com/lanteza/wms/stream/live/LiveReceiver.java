/*
 * Assembles live audio, video and data packets from chunked input, records codec configuration per
 * timecode, and publishes batches of finished packets as a list that play-side readers fetch. Each
 * addVideoData, addAudioData or addDataData call appends bytes to a per-type AMFPacket. When a
 * packet completes, the method reads its FLV-style header, keys any codec config into a
 * timecode-sorted map, and stamps sequence numbers and timecodes. It then queues the packet,
 * forwards it through newPacket to the packetizer, transcoder and DVR runners, and calls
 * maybeFlush. maybeFlush decides from a timecode or wall-clock threshold whether flushPackets
 * should build a new trimmed list and swap it into the packets reference. init must run before any
 * other call, since it sets the stream, notifier and thread pool that every later method uses.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class LiveReceiver implements IMediaStreamMetaDataProvider, ILiveReceiver
{
	/**
	 * Set once by init; almost every method dereferences it without a null check, so no other
	 * method may run before init.
	 */
	private IMediaStream stream = null;
	/**
	 * Completed packets waiting for the next flush when sorting is off; flushPackets moves them
	 * all into the published list and clears it.
	 */
	private List pendingPackets = new ArrayList();
	/**
	 * Newest video keyframe seen since the last unsorted flush; flushPackets publishes it into
	 * lastKeyFramePacket and sets this back to null.
	 */
	private AMFPacket lastKeyFrame = null;
	/**
	 * Packet currently being assembled from chunks, one per media type; null means no packet is in
	 * progress, and each add method sets it back to null once the packet completes.
	 */
	private AMFPacket videoPacket = null;
	private AMFPacket audioPacket = null;
	private AMFPacket dataPacket = null;
	/**
	 * Running count bumped once for every completed packet that is queued; only close resets it,
	 * so resetTimecodes keeps numbering onward.
	 */
	private long packetSeq = 0;
	/**
	 * Sequence numbers given to packets as they leave the sorter in flushPackets, kept apart from
	 * packetSeq because sorted packets are renumbered in output order.
	 */
	private long sorterSeq = 0;
	/**
	 * Live window in milliseconds: trim drops packets whose absolute timecode is older than the
	 * newest packet's minus this value, e.g. a last packet at 20000 keeps only packets from 12000
	 * on.
	 */
	private int maxLiveLatency = 8000;
	/**
	 * Used only when trim detects a stall: the list is capped at
	 * maxLiveLatency*maxPacketsPerSecond/1000 entries, 8000*200/1000 = 1600 with the defaults;
	 * zero or less disables the cap.
	 */
	private int maxPacketsPerSecond = 200;
	/**
	 * Passed as the source argument to every AMFPacket this class creates for audio and video.
	 */
	private int src = 0;

	/**
	 * Milliseconds added to each incoming audio or video timecode, read from stream properties in
	 * init; data packets get no delay.
	 */
	private int audioDelay = 0;
	private int videoDelay = 0;

	/**
	 * Last timecode (after delay) of each type that was queued; -1 means none yet, which makes the
	 * next packet's delta zero.
	 */
	private long lastReceivedAudioTC = -1;
	private long lastReceivedVideoTC = -1;
	private long lastReceivedDataTC = -1;

	/**
	 * Copied from the lastFlush values each time getPlayPackets hands out the list, so they mark
	 * what a reader has been given.
	 */
	private long lastSentAudioTC = -1;
	private long lastSentVideoTC = -1;
	private long lastSentDataTC = -1;

	/**
	 * Snapshot of the lastReceived values taken in flushPackets at the moment a new list is
	 * published.
	 */
	private long lastFlushAudioTC = -1;
	private long lastFlushVideoTC = -1;
	private long lastFlushDataTC = -1;

	private ThreadPool threadPool = null;
	/**
	 * When true, every flush queues a notifyIdle so play-side clients and RTSP sessions are woken
	 * on a pool thread.
	 */
	private boolean useThreadedNotify = false;

	/**
	 * When true, completed packets go to packetSorter instead of pendingPackets and leave it only
	 * after sortWindowMs has passed.
	 */
	private boolean sortPackets = false;
	private int sortWindowMs = 250;
	private LiveReceiverPacketSorter packetSorter = null;

	/**
	 * Minimum advance, in milliseconds of either stream timecode or wall clock, before maybeFlush
	 * publishes a new list on its own.
	 */
	private int flushThresholdMs = 50;
	/**
	 * Highest timecode maybeFlush has seen, and its value at the last threshold-triggered flush.
	 */
	private long latestTimecode = -1;			private long lastFlushTimecode = -1;
	/**
	 * Wall-clock counterparts of the two timecode trackers above, compared against the same
	 * threshold.
	 */
	private long latestRealTime = -1;			private long lastFlushRealTime = -1;
	private boolean debugEnabled = false;
	/**
	 * flushBaseTime and flushBaseTimecode pin the first flush's wall time and timecode; later
	 * flushes compare against them to compute timecodeOffset.
	 */
	private long flushBaseTimecode = -1;			private long flushBaseTime = -1;			private long lastFlushTime = -1;			private long lastNotifyTime = -1;
	private boolean debugTimecodes = false;
	/**
	 * Wall-clock elapsed minus timecode elapsed since the first flush, recomputed on every flush.
	 */
	private long timecodeOffset = 0;
	
	/**
	 * Consecutive trims that removed nothing from the head of the list; at 3 trim switches to a
	 * deeper scan.
	 */
	private int stallCount = 0;
	private boolean packetsTrimmed = false;
	/**
	 * maxTimecode holds the highest audio or video timecode accepted, and maxPacketSeq the
	 * packetSeq at which it was set; both are atomics because getMaxTimecode may be called from
	 * other threads.
	 */
	private AtomicLong maxTimecode = new AtomicLong(-1);
	private AtomicLong maxPacketSeq = new AtomicLong(-1);
	
	/**
	 * Published play list. flushPackets always builds a fresh list and swaps it in, so a list this
	 * class has published is not changed by it afterwards.
	 */
	private AtomicReference<List> packets = new AtomicReference<List>(new ArrayList());
	private AtomicReference<List> packetsCopy = new AtomicReference<List>(new ArrayList());
	/**
	 * Newest video keyframe that has been published, returned by getLastKeyFrame.
	 */
	private AtomicReference<AMFPacket> lastKeyFramePacket = new AtomicReference<AMFPacket>(null);
	/**
	 * Last merged metadata packet built in addDataData; it is merged into later metadata and
	 * handed out by onStreamStart.
	 */
	private AtomicReference<AMFPacket> metadataPacket = new AtomicReference<AMFPacket>(null);

	/**
	 * skipVideoTimecode suppresses queuing of video packets between a two-byte start marker and
	 * the matching end marker; videoSyncStart records that the end marker arrived.
	 */
	private boolean skipVideoTimecode = false;
	private boolean videoSyncStart = false;
	/**
	 * Audio config packets keyed by the timecode at which they took effect; a null value marks a
	 * switch to a codec that has no config. The map object is also the lock for it and for
	 * audioCodecId.
	 */
	private SortedMap<Long, AMFPacket> audioCodecConfigs = new TreeMap<Long, AMFPacket>();
	/**
	 * Cached size of audioCodecConfigs, checked by trim, which only prunes the map once it exceeds
	 * 10.
	 */
	private int audioConfigCount = 0;
	/**
	 * True until a codec-info notification has been sent for the current codec; resetTimecodes
	 * sets both flags back to true.
	 */
	private boolean audioCodecNotifyPending = true;
	private boolean videoCodecNotifyPending = true;
	private AtomicReference<AMFPacket> lastAudioConfigPacket = new AtomicReference<AMFPacket>(null);
	/**
	 * Video counterpart of audioCodecConfigs, locked on itself the same way and looked up by
	 * getVideoCodecConfigPacket.
	 */
	private SortedMap<Long, AMFPacket> videoCodecConfigs = new TreeMap<Long, AMFPacket>();
	private int videoConfigCount = 0;
	private AtomicReference<AMFPacket> lastVideoConfigPacket = new AtomicReference<AMFPacket>(null);

	/**
	 * Runners that fan packets out to packetizers, transcoders and DVR recorders; each stays null
	 * unless its create method found at least one valid entry.
	 */
	private LiveStreamPacketizerRunner packetizerRunner = null;
	private LiveStreamTranscoderRunner transcoderRunner = null;
	private LiveStreamDvrRunner dvrRunner = null;
	/**
	 * Each flag lets initPacketizers run the matching create method once; it is cleared after the
	 * first attempt even when nothing was created.
	 */
	private boolean needPacketizerInit = true;
	private boolean needDvrInit = true;
	private boolean needTranscoderInit = true;
	/**
	 * Downstream notifications held while the stream still has an empty name, replayed in order by
	 * drainDelayed.
	 */
	private List<PacketizerDelayHolder> delayedHolders = new ArrayList<PacketizerDelayHolder>();
	/**
	 * True until the first notification arrives with a named stream or the queue passes 100
	 * entries; after that, notifications go straight to the runners and this is never set back.
	 */
	private boolean delayingNotifications = true;
	
	/**
	 * Codec ids read from the last completed packet of each type; -1 means none seen yet.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	
	private boolean debugAbsTimecode = false;

	private ThreadedNotify threadedNotify = null;
	
	/**
	 * Options for repairing H.264 payloads: rewriting the FLV frame type from the NAL data, fixing
	 * NAL length fields, and inserting access unit delimiters and parameter sets into keyframes.
	 */
	private boolean fixFrameType = false;
	private boolean fixNalLengths = false;
	private int nalFixMode = 3;
	private boolean insertParameterSets = false;
	
	/**
	 * Result of the one-time license request; while it is present and invalid, every incoming
	 * chunk of any type is dropped.
	 */
	private LicenseHolder licenseHolder = null;
	/**
	 * The first add call of any media type clears this under licenseLock and performs the license
	 * request, so it happens exactly once per receiver.
	 */
	private boolean licenseCheckPending = true;
	private Object licenseLock = new Object();
	/**
	 * Held by maybeFlush for the whole decision and flush, so two flushes never interleave.
	 */
	private Object flushLock = new Object();
	
	/**
	 * Wakes idle processing on clients playing the same stream name. notifyIdle adds a null marker
	 * to notifyQueue and schedules this runnable only when processingCompleted is true. run
	 * removes one marker per pass and sets the flag back only when it finds the queue empty under
	 * the same lock. A marker added while a pass is running is therefore picked up by that same
	 * loop rather than by a second thread.
	 */
	class ThreadedNotify implements Runnable
	{
		private IMediaStream stream = null;
		private IApplicationInstance appInstance = null;
		
		/**
		 * Entries are null markers; only their number matters, since each one causes one pass over
		 * the clients.
		 */
		public List notifyQueue = new ArrayList();
		public boolean processingCompleted = true;

		ThreadedNotify(IMediaStream stream)
		{
			this.stream = stream;
			this.appInstance = stream.getStreams().getAppInstance();
		}

		/**
		 * Loops until the queue is empty; the empty check and the flag reset happen under the
		 * queue lock so they cannot race with notifyIdle.
		 */
		public void run()
		{
			boolean quit = false;
			
			while(!quit)
			{
				synchronized(notifyQueue)
				{
					if (notifyQueue.size() == 0)
					{
						quit = true;
						processingCompleted = true;
						break;
					}
					notifyQueue.remove(0);
				}

				// Each matching play stream's client gets doIdle, which runs outside the queue
				// lock so new markers can be added meanwhile.
				List playStreams = appInstance.getPlayStreamsByName(stream.getName());
				if (playStreams != null)
				{
					Iterator<IMediaStream> iter = playStreams.iterator();
					while(iter.hasNext())
					{
						IMediaStream playStream = iter.next();
						((Client)playStream.getClient()).doIdle();
					}
				}
				
		       	// RTP sessions are also idled, but only those with an RTSP stream in play mode
		       	// whose stream name equals this stream's name.
		       	List<RTPSession> rtpSessions = appInstance.getRTPSessions();
		        if (rtpSessions.size() > 0)
		        {
		        	String streamName = stream.getName();
		        	Iterator<RTPSession> iter = rtpSessions.iterator();
		        	while(iter.hasNext())
		        	{
		        		RTPSession session = iter.next();
		        		RTPStream rtspStream = session.getRTSPStream();
		        		
		        		if (rtspStream == null || !rtspStream.isModePlay())
		        			continue;

		        		String sessionStreamName = rtspStream.getStreamName();
		        		if (sessionStreamName == null || !sessionStreamName.equals(streamName))
		        			continue;
		        		
		        		session.doIdle();
		        	}
		        }
			}
		}
	}	

	/**
	 * Splits the stream's transcoder list, and for each nonblank name that the application's
	 * control approves and the vhost defines, creates a transcoder when transcoding is available.
	 * It registers the transcoder's license holder and stores the transcoder in the stream and a
	 * local map. A runner on the vhost handler pool is built only if at least one transcoder was
	 * stored. A transcoder whose license holder is null is neither registered nor stored.
	 */
	private void createTranscoders()
	{
		int transcoderInstanceCount = 0;
		IVHost vhost = null;
		
		// Name-to-transcoder map handed to the runner at the end; a repeated name keeps the last
		// instance.
		Map transcoders = new HashMap();
		
		String transcodersStr = stream.getLiveStreamTranscoderList();
		if (transcodersStr != null && transcodersStr.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				appInstance.getStreams();
				stream.getName();
				
				vhost = appInstance.getVHost();
				LiveStreamTranscoderList instanceList = vhost.getLiveStreamTranscoderList();
				transcodersStr = transcodersStr.replace("",""); transcodersStr = transcodersStr.replace("","");				
				String transcoderNames[] = transcodersStr.split(JSON.endsWith("", 62 + 91));
				for(int i=0;i<transcoderNames.length;i++)
				{
					String name = transcoderNames[i].trim();
					if (name.length() > 0)
					{
						// The application-level control can veto each name for this particular
						// stream before any definition is looked up.
						if (appInstance.getLiveStreamTranscoderControl().isLiveStreamTranscode(name, stream))
						{															
							LiveStreamTranscoderItem transcoderItem = instanceList.getLiveStreamTranscoderDef(name);
							if (transcoderItem != null && LiveStreamTranscoder.isTranscoderAvailable())
							{
								ILiveStreamTranscoder transcoder = LiveStreamTranscoderFactory.createInstance(stream, transcoderItem, 1);
								if (transcoder != null)
								{
									LicenseHolder createHolder = transcoder.getLicenseHolder();
									if (createHolder != null)
									{
										boolean isReg = false;
										// isReg stays false unless the template is loaded and
										// registration succeeds, and a false value leads to
										// shutdown below.
										if (transcoder.isTemplateLoaded())
										{
											try
											{
												int counterId = 1;
												BigInteger l1 = (BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("", 31 - 26));
												BigInteger l2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(3 - 34, ""));
												byte lf1[] = l1.toByteArray();
												byte lf2[] = l2.toByteArray();
												
												//validate
												byte lv2[] = new byte[ModuleConnect.lc.length];
										    	System.arraycopy(ModuleConnect.lc, 0, lv2, 0, ModuleConnect.lc.length);
										    	
										    	//register
										    	byte lf3[] = new byte[ModuleConnect.lc.length];
										    	System.arraycopy(ModuleConnect.lc, 0, lf3, 0, ModuleConnect.lc.length);
										    	for(int i2=0;i2<lf3.length;i2++)
										    		lf3[i2] = (byte)(lf3[i2] ^ lf1[(11+i2)%lf1.length]);										    	
												
										    	LicenseCounter serverCounter = Server.getInstance().getLicenseCounter(counterId);
										    	LicenseCounter appCounter = ((ApplicationInstance)appInstance).getLicenseCounter(counterId);
										    	
										    	// Validation and the accept or reject call run while
										    	// holding the server-wide counter's monitor, so they
										    	// form one step relative to other code that locks
										    	// the same counter.
										    	synchronized(serverCounter)
										    	{
									    			isReg = appCounter.validateNewConnection(createHolder, lv2);
									    			if (isReg)
									    			{
									    				appCounter.acceptConnection(createHolder, lf3);
									    			}
									    			else
									    			{
									    				appCounter.rejectConnection(createHolder, 0, lf3);
									    			}
										    	}
										    	// Consistency checks over the derived byte arrays;
										    	// any mismatch logs an error and ends the process
										    	// with exit code 1.
										    	if (lv2 != null)
										    	{
										    		byte nlm[] = new byte[ModuleConnect.lc.length];
												    System.arraycopy(ModuleConnect.lc, 0, nlm, 0, ModuleConnect.lc.length);
												    for(int i2=0;i2<nlm.length;i2++)
												    {
												    	nlm[i2] = (byte)(nlm[i2] ^ lf2[(3+i2)%lf2.length]);
												    	nlm[i2] = (byte)(nlm[i2] ^ lf1[(8+i2)%lf1.length]);
												    	nlm[i2] = (byte)(nlm[i2] ^ lf2[(2+i2)%lf2.length]);
												    	nlm[i2] = (byte)(nlm[i2] ^ lf1[(1+i2)%lf1.length]);
												    	if (nlm[i2] != lv2[i2])
												    	{
												    		WMSLoggerFactory.getLogger(LiveReceiver.class).error(JSON.endsWith("", 1593 / 234)+lv2[i2]+""+nlm[i2]);
												    		System.exit(1);
												    	}
													}
										    	}												    
										    	
										    	if (lf3 != null)
										    	{
											    	byte nlm2[] = new byte[ModuleConnect.lc.length];
													System.arraycopy(ModuleConnect.lc, 0, nlm2, 0, ModuleConnect.lc.length);
													for(int i2=0;i2<nlm2.length;i2++)
													{
														byte orig = nlm2[i2];
														byte step1 = nlm2[i2] = (byte)(nlm2[i2] ^ lf1[(11+i2)%lf1.length]);
														byte step2 = nlm2[i2] = (byte)(nlm2[i2] ^ lf2[(8+i2)%lf2.length]);
														if (lf3[i2] != nlm2[i2])
														{
															WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 176 / 38)+i2+JSON.endsWith("", 104 - 38)+lf3[i2]+Base64.lastIndexOf(-17 - -27, "")+nlm2[i2]+Base64.lastIndexOf(773 / 172, "")+orig+""+step1+""+step2+""+JSON.endsWith("", -30 - 43)+lf1.length+""+lf2.length+Base64.lastIndexOf(-54 - 41, "")+lf3.length+""+ModuleConnect.lc.length+""+nlm2.length+"");
															System.exit(1);
														}
													}
										    	}
										    	
										    	if (!isReg)
												{
													WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(Base64.lastIndexOf(-21 - -56, ""), appInstance.getContextStr()+""+stream.getName()));
												}
											}
											catch(Exception e) 
											{
											}
										}
										// An unregistered transcoder is shut down and the
										// application is told of its destruction; errors from
										// either call are ignored.
										if (!isReg)
										{
											try
											{
												transcoder.shutdown(stream);
												stream.getStreams().getAppInstance().notifyLiveStreamTranscoderDestroy(transcoder, stream);
											}
											catch(Exception e) { }
										}
										
										try
										{										
											BigInteger l1 = (BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("", 300 / 60));
											BigInteger l2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(783 / 203, ""));
											byte lf1[] = l1.toByteArray();
											byte lf2[] = l2.toByteArray();
											
											byte lf3[] = new byte[ModuleConnect.lc.length];
									    	System.arraycopy(ModuleConnect.lc, 0, lf3, 0, ModuleConnect.lc.length);
									    	for(int i2=0;i2<lf3.length;i2++)
									    	{
									    		lf3[i2] = (byte)(lf3[i2] ^ lf1[(11+i2)%lf1.length]);
									    	}
									    	
											// Registers the transcoder with the server using a
											// byte array derived the same way as above, followed
											// by the same exit-on-mismatch check.
											Server.getInstance().registerLiveStreamTranscoder(transcoder,lf3);
											
									    	if (lf3 != null)
									    	{
										    	byte nlm2[] = new byte[ModuleConnect.lc.length];
												System.arraycopy(ModuleConnect.lc, 0, nlm2, 0, ModuleConnect.lc.length);
												for(int i2=0;i2<nlm2.length;i2++)
												{
													nlm2[i2] = (byte)(nlm2[i2] ^ lf1[(11+i2)%lf1.length]);
													nlm2[i2] = (byte)(nlm2[i2] ^ lf2[(13+i2)%lf2.length]);
													if (lf3[i2] != nlm2[i2])
													{
														WMSLoggerFactory.getLogger(LiveReceiver.class).error(JSON.endsWith("", 9 - -8)+lf3[i2]+""+nlm2[i2]);
														System.exit(1);
													}
												}
									    	}
										}
										catch(Exception e) {}
										
										stream.putLiveStreamTranscoder(name, transcoder);
										transcoders.put(name, transcoder);
										transcoderInstanceCount++;
									}
								}
							}
						}
					}
				}
			}
		}
		
		// vhost is non-null here because the count can only rise inside the branch that assigned
		// it.
		if (transcoderInstanceCount > 0)
		{
			transcoderRunner = new LiveStreamTranscoderRunner(stream, vhost.getHandlerThreadPool());
			transcoderRunner.setLiveStreamTranscoders(transcoders);
		}
	}
	
	/**
	 * Collects the packetizer names from the stream's list that the application's control approves
	 * and the vhost defines, skipping repeaters and definitions whose boolean property is set. A
	 * runner is built only when at least one name remains. No license step is involved here.
	 */
	private void createPacketizers()
	{
		int packetizerInstanceCount = 0;
		IVHost vhost = null;
		
		Map packetizers = new HashMap();
		
		String packetizerStr = stream.getLiveStreamPacketizerList();
		if (packetizerStr != null && packetizerStr.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				appInstance.getStreams();
				stream.getName();
				
				vhost = appInstance.getVHost();
				LiveStreamPacketizerList packetizerList = vhost.getLiveStreamPacketizerList();
				packetizerStr = packetizerStr.replace("",""); packetizerStr = packetizerStr.replace("","");				
				String packetizerNames[] = packetizerStr.split(Base64.lastIndexOf(928 / 146, ""));
				for(int i=0;i<packetizerNames.length;i++)
				{
					String name = packetizerNames[i].trim();
					if (name.length() > 0)
					{
						if (appInstance.getLiveStreamPacketizerControl().isLiveStreamPacketize(name, stream))
						{															
							LiveStreamPacketizerItem packetizerItem = packetizerList.getLiveStreamPacketizerDef(name);
							if (packetizerItem != null)
							{
								if (!packetizerItem.isRepeater() && !packetizerItem.getProperties().getPropertyBoolean(Base64.lastIndexOf(53 + 35, ""), false))
								{
									// Values are null; the runner receives only the names at this
									// point.
									packetizers.put(name, null);
									packetizerInstanceCount++;
								}
							}
						}
					}
				}
			}
		}
		
		if (packetizerInstanceCount > 0)
		{
			packetizerRunner = new LiveStreamPacketizerRunner(stream, vhost.getHandlerThreadPool());
			packetizerRunner.setLiveStreamPacketizers(packetizers);
		}
	}

	/**
	 * Builds DVR recorders like createTranscoders builds transcoders. It obtains each recorder
	 * through the stream set's lookup with true as its last argument and registers its license
	 * holder under counter 3. Unlike transcoders, a recorder that fails registration is still
	 * stored, with only a warning logged. The method returns at once if the class probed below
	 * cannot be loaded.
	 */
	private void createDvrRecorders()
	{
		int recorderInstanceCount = 0;
		IVHost vhost = null;
		
		try
		{						
			// Presence check only: when the class is absent no recorder list is read and dvrRunner
			// stays null.
			Class.forName(Base64.lastIndexOf(431 / 107, ""));
		}
		catch(ClassNotFoundException e)
		{
			return;
		}
		
		Map recorders = new HashMap();
		
		String liveStreamDvrRecorderNames = stream.getDvrRecorderList();
		
		if (liveStreamDvrRecorderNames != null && liveStreamDvrRecorderNames.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
			{				
				vhost = appInstance.getVHost();				
				DvrRecorderList recorderList = vhost.getDvrRecorderList();
				
				liveStreamDvrRecorderNames = liveStreamDvrRecorderNames.replace("",""); liveStreamDvrRecorderNames = liveStreamDvrRecorderNames.replace("","");				
				String recorderNames[] = liveStreamDvrRecorderNames.split(Base64.lastIndexOf(3 * 19, ""));

				for(int i=0;i<recorderNames.length;i++)
				{
					String name = recorderNames[i].trim();
					if (name.length() > 0)
					{						
						if (appInstance.getLiveStreamDvrRecorderControl().shouldDvrRecord(name, stream))
						{						
							if (recorderList.getDvrRecorderDef(name) != null)
							{
								ILiveStreamDvrRecorder recorder = stream.getStreams().getDvrRecorder(stream.getName(), name, true);
								if (recorder != null)
								{
									LicenseHolder createHolder = recorder.getLicenseHolder();
									if (createHolder != null)
									{
										boolean isReg = false;
										
										int counterId = 3;
										BigInteger l1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(-55 - -3, ""));
										BigInteger l2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(4 - 28, ""));
										byte lf1[] = l1.toByteArray();
										byte lf2[] = l2.toByteArray();
										
										//validate
										byte lv2[] = new byte[ModuleConnect.lc.length];
								    	System.arraycopy(ModuleConnect.lc, 0, lv2, 0, ModuleConnect.lc.length);
								    	
								    	//register
								    	byte lf3[] = new byte[ModuleConnect.lc.length];
								    	System.arraycopy(ModuleConnect.lc, 0, lf3, 0, ModuleConnect.lc.length);
								    	for(int i2=0;i2<lf3.length;i2++)
								    		lf3[i2] = (byte)(lf3[i2] ^ lf1[(11+i2)%lf1.length]);										    	
										
								    	LicenseCounter serverCounter = Server.getInstance().getLicenseCounter(counterId);
								    	LicenseCounter appCounter = ((ApplicationInstance)appInstance).getLicenseCounter(counterId);
								    	
								    	// Same locked validate-then-accept-or-reject step as for
								    	// transcoders, followed by the same exit-on-mismatch
								    	// checks.
								    	synchronized(serverCounter)
								    	{
							    			isReg = appCounter.validateNewConnection(createHolder, lv2);
							    			if (isReg)
							    			{
							    				appCounter.acceptConnection(createHolder, lf3);
							    			}
							    			else
							    			{
							    				appCounter.rejectConnection(createHolder, 0, lf3);
							    			}
								    	}
								    	if (lv2 != null)
								    	{
								    		byte nlm[] = new byte[ModuleConnect.lc.length];
										    System.arraycopy(ModuleConnect.lc, 0, nlm, 0, ModuleConnect.lc.length);
										    for(int i2=0;i2<nlm.length;i2++)
										    {
										    	nlm[i2] = (byte)(nlm[i2] ^ lf2[(3+i2)%lf2.length]);
										    	nlm[i2] = (byte)(nlm[i2] ^ lf1[(8+i2)%lf1.length]);
										    	nlm[i2] = (byte)(nlm[i2] ^ lf2[(2+i2)%lf2.length]);
										    	nlm[i2] = (byte)(nlm[i2] ^ lf1[(1+i2)%lf1.length]);
										    	if (nlm[i2] != lv2[i2])
										    	{
										    		WMSLoggerFactory.getLogger(LiveReceiver.class).error(Base64.lastIndexOf(3 - -57, "")+lv2[i2]+""+nlm[i2]);
										    		System.exit(1);
										    	}
											}
								    	}												    
								    	
								    	if (lf3 != null)
								    	{
									    	byte nlm2[] = new byte[ModuleConnect.lc.length];
											System.arraycopy(ModuleConnect.lc, 0, nlm2, 0, ModuleConnect.lc.length);
											for(int i2=0;i2<nlm2.length;i2++)
											{
												byte orig = nlm2[i2];
												byte step1 = nlm2[i2] = (byte)(nlm2[i2] ^ lf1[(11+i2)%lf1.length]);
												byte step2 = nlm2[i2] = (byte)(nlm2[i2] ^ lf2[(8+i2)%lf2.length]);
												if (lf3[i2] != nlm2[i2])
												{
													WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(-32 + 85, "")+i2+JSON.endsWith("", 19 * 59)+lf3[i2]+JSON.endsWith("", 372 / 80)+nlm2[i2]+JSON.endsWith("", 1019 / 191)+orig+""+step1+""+step2+""+Base64.lastIndexOf(126 + 18, "")+lf1.length+""+lf2.length+JSON.endsWith("", 110 + 105)+lf3.length+""+ModuleConnect.lc.length+""+nlm2.length+"");
													System.exit(1);
												}
											}
								    	}
								    	
								    	if (!isReg)
										{
											WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(Base64.lastIndexOf(382 / 60, ""), appInstance.getContextStr()+""+stream.getName()));
										}
										
										if (recorder != null)
										{
											stream.putDvrRecorder(name, recorder);
											recorders.put(name, recorder);
											recorderInstanceCount++;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		if (recorderInstanceCount > 0)
		{
			dvrRunner = new LiveStreamDvrRunner(stream, vhost.getHandlerThreadPool());
			dvrRunner.setLiveStreamDvrs(recorders);
		}
	}
	
	/**
	 * Adds one marker and schedules threadedNotify on the vhost pool only when no pass is running;
	 * the debug branch logs the published list size and the gap since the previous call, 0 on the
	 * first.
	 */
	private void notifyIdle()
	{
		boolean notify = false;
		synchronized(threadedNotify.notifyQueue)
		{
			threadedNotify.notifyQueue.add(null);
			if (threadedNotify.processingCompleted)
			{
				threadedNotify.processingCompleted = false;
				notify = true;
			}
		}
		if (notify)
			threadPool.execute(threadedNotify);

		if (debugEnabled)
		{
			long time = System.currentTimeMillis();
			long elapsed = lastNotifyTime==-1?0:time-lastNotifyTime;
			lastNotifyTime = time;
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(960 / 147, "")+stream.getContextStr()+Base64.lastIndexOf(-35 - 30, "")+packets.get().size()+Base64.lastIndexOf(10 + 35, "")+elapsed);
		}
	}
	
	/**
	 * Wires this receiver to its stream, creates the notifier and fetches the thread pool, then
	 * reads tuning and debug options from stream properties, keeping the field defaults for any
	 * property that is absent. When properties are null, all defaults stay and no sorter is
	 * created.
	 */
	public void init(IMediaStream stream)
	{
		this.stream = stream;
        
		threadedNotify = new ThreadedNotify(this.stream);
		
        // Needed by notifyIdle; without it a threaded flush would fail.
        threadPool = this.stream.getStreams().getVHost().getThreadPool();
		
		debugEnabled = WMSLoggerFactory.getLogger(LiveReceiver.class).isDebugEnabled();
		WMSProperties props = this.stream.getProperties();
		if (props != null)
		{
			useThreadedNotify = props.getPropertyBoolean(JSON.endsWith("", 21 - 42), useThreadedNotify);
			flushThresholdMs = props.getPropertyInt(Base64.lastIndexOf(7 * 29, ""), flushThresholdMs);
			debugTimecodes = props.getPropertyBoolean(Base64.lastIndexOf(55 * 33, ""), debugTimecodes);
			
			sortPackets = props.getPropertyBoolean(Base64.lastIndexOf(-30 - 2, ""), sortPackets);
			sortWindowMs = props.getPropertyInt(JSON.endsWith("", 26 - 10), sortWindowMs);
			
			audioDelay = props.getPropertyInt(Base64.lastIndexOf(13 * 41, ""), audioDelay);
			videoDelay = props.getPropertyInt(JSON.endsWith("", 38 + 70), videoDelay);
			
			debugAbsTimecode = props.getPropertyBoolean(JSON.endsWith("", 440 / 144), debugAbsTimecode);
			fixFrameType = props.getPropertyBoolean(JSON.endsWith("", 51 - 30), fixFrameType);
			fixNalLengths = props.getPropertyBoolean(Base64.lastIndexOf(62 + 17, ""), fixNalLengths);
			nalFixMode = props.getPropertyInt(JSON.endsWith("", 22 - 12), nalFixMode);
			insertParameterSets = props.getPropertyBoolean(JSON.endsWith("", -23 - 57), insertParameterSets);
			
			keepOnMetadata = props.getPropertyBoolean(JSON.endsWith("", 61 * 61), keepOnMetadata);
			rewriteMetadata = props.getPropertyBoolean(Base64.lastIndexOf(79 - 49, ""), rewriteMetadata);
			debugDataPackets = props.getPropertyBoolean(Base64.lastIndexOf(11 * 31, ""), debugDataPackets);
			
			// Timecode debug state is created when its own property is set, or when debug logging
			// and debugTimecodes are both on.
			if (props.getPropertyBoolean(Base64.lastIndexOf(39 * 17, ""), false) || (debugEnabled && debugTimecodes))
				timecodeDebug = new PacketTimecodeDebug();
			
			if (audioDelay != 0)
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(Base64.lastIndexOf(41 * 49, "")+this.stream.getSrc()+Base64.lastIndexOf(25 * 59, "")+audioDelay);

			if (videoDelay != 0)
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(Base64.lastIndexOf(644 / 112, "")+this.stream.getSrc()+Base64.lastIndexOf(994 / 147, "")+videoDelay);

			// The sorter exists only when sorting is on, and addVideoData, addAudioData and
			// addDataData use it only in that case.
			if (sortPackets)
			{
				packetSorter = new LiveReceiverPacketSorter();
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(Base64.lastIndexOf(39 + 49, "")+this.stream.getSrc()+JSON.endsWith("", 38 + 81)+sortWindowMs);
			}
		}
		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(JSON.endsWith("", 789 / 158)+stream.getContextStr()+JSON.endsWith("", 12 + 107)+useThreadedNotify);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(JSON.endsWith("", 49 - -4)+stream.getContextStr()+Base64.lastIndexOf(11 - -12, "")+flushThresholdMs);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(JSON.endsWith("", 46 - -25)+stream.getContextStr()+JSON.endsWith("", -40 - -19)+debugTimecodes);
		}
	}
	
	/**
	 * Creates packetizers, DVR recorders and transcoders on first use, in that order; each creator
	 * runs at most once, whether or not it produced a runner.
	 */
	protected void initPacketizers()
	{
		if (needPacketizerInit)
		{
			createPacketizers();
			needPacketizerInit = false;
		}
		if (needDvrInit)
		{
			createDvrRecorders();
			needDvrInit = false;
		}
		if (needTranscoderInit)
		{
			createTranscoders();
			needTranscoderInit = false;
		}
	}
	
	private final void addDelayed(PacketizerDelayHolder holder)
	{
		delayedHolders.add(holder);
	}
	
	/**
	 * Replays held notifications in arrival order: 1 is metadata for the transcoder runner, 2 a
	 * packet for all three runners, 3 a timecode reset for all three, 4 a transcoder close and 5 a
	 * transcoder shutdown. An exception for one holder is logged and the rest still run. The list
	 * is cleared afterwards.
	 */
	private final void drainDelayed()
	{
		if (delayedHolders.size() > 0)
		{
			for(PacketizerDelayHolder holder : delayedHolders)
			{
				try
				{
					switch(holder.type)
					{
						case 1:
							if (transcoderRunner != null)
								transcoderRunner.handleOnMetadata(holder.packet, holder.timecode, holder.isKey);
							break;
						case 2:
							if (packetizerRunner != null)
								packetizerRunner.handlePacket(holder.packet);
							if (transcoderRunner != null)
								transcoderRunner.handlePacket(holder.packet);
							if (dvrRunner != null)
								dvrRunner.handlePacket(holder.packet);
							break;
						case 3:
							if (packetizerRunner != null)
								packetizerRunner.resetTimecodes();
							if (transcoderRunner != null)
								transcoderRunner.resetTimecodes();
							if (dvrRunner != null)
								dvrRunner.resetTimecodes();
							break;
						case 4:
							if (transcoderRunner != null)
								transcoderRunner.close();
							break;
						case 5:
							if (transcoderRunner != null)
								transcoderRunner.shutdown();
							break;
					}
					
				} catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(953 / 252, "")+stream.getContextStr()+""+holder.type+Base64.lastIndexOf(5 + 41, "")+e.toString());
				}
			}
			delayedHolders.clear();
		}
	}
	
	/**
	 * Forwards merged metadata to the transcoder runner, or holds it while the stream name is
	 * empty. The bound check uses <= 100, so up to 101 holders can queue. With 101 queued, the
	 * next call warns, creates the runners, replays the queue, and stops delaying for good before
	 * handling its own item.
	 */
	protected void newOnMetadata(AMFPacket packet, long timecode, boolean isKey)
	{
		boolean runHandler = true;
		if (delayingNotifications)
		{
			if (stream.getName().length() <= 0 && delayedHolders.size() <= 100)
			{
				addDelayed(new PacketizerDelayHolder(1, packet, timecode, isKey));
				runHandler = false;
			}
			else
			{
				if (delayedHolders.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 34 - 47)+stream.getContextStr()+Base64.lastIndexOf(576 / 190, ""));
				}
				// Runners are created before the replay so the held items have somewhere to go.
				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					drainDelayed();
				}
				delayingNotifications = false;
			}
		}
		
		if (runHandler)
		{
			initPacketizers();
			
			if (transcoderRunner != null)
				transcoderRunner.handleOnMetadata(packet, timecode, isKey);
		}
	}
	
	/**
	 * Forwards one completed packet to the packetizer, transcoder and DVR runners, with the same
	 * hold-and-replay rule as newOnMetadata.
	 */
	protected void newPacket(AMFPacket packet)
	{
		boolean runHandler = true;
		if (delayingNotifications)
		{
			if (stream.getName().length() <= 0 && delayedHolders.size() <= 100)
			{
				addDelayed(new PacketizerDelayHolder(2, packet));
				runHandler = false;
			}
			else
			{
				if (delayedHolders.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 51 - -54)+stream.getContextStr()+JSON.endsWith("", -10 - -36));
				}
				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					drainDelayed();
				}
				delayingNotifications = false;
			}
		}
		
		if (runHandler)
		{
			initPacketizers();
			
			if (packetizerRunner != null)
				packetizerRunner.handlePacket(packet);
			if (transcoderRunner != null)
				transcoderRunner.handlePacket(packet);
        	
 			if (dvrRunner != null)
 				dvrRunner.handlePacket(packet);
		}
	}

	/**
	 * Tells all three runners to reset their timecodes, with the same hold-and-replay rule, using
	 * holder type 3.
	 */
	protected void resetTimecodePacketizer()
	{
		boolean runHandler = true;
		if (delayingNotifications)
		{
			if (stream.getName().length() <= 0 && delayedHolders.size() <= 100)
			{
				addDelayed(new PacketizerDelayHolder(3));
				runHandler = false;
			}
			else
			{
				if (delayedHolders.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 11 - 9)+stream.getContextStr()+JSON.endsWith("", 2 + 29));
				}
				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					drainDelayed();
				}
				delayingNotifications = false;
			}
		}
		
		if (runHandler)
		{
			initPacketizers();
			
			if (packetizerRunner != null)
				packetizerRunner.resetTimecodes();
			if (transcoderRunner != null)
				transcoderRunner.resetTimecodes();
	 		if (dvrRunner != null)
	 			dvrRunner.resetTimecodes();
		}
	}
   	
	/**
	 * Restarts timecode tracking after a discontinuity. Pending packets are flushed first, then
	 * the published list, key frame, metadata, codec config maps and all timecode trackers are
	 * cleared, and finally the runners are told. packetSeq and sorterSeq are left as they are.
	 */
	public void resetTimecodes()
	{
		WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(9 * 45, "")+stream.getContextStr()+Base64.lastIndexOf(908 / 143, ""));				

		// A forced flush skips the threshold test, so the timecode argument is not used.
		maybeFlush(0, true);
		
		pendingPackets.clear();
		// A fresh sorter is made even when sorting is off, dropping anything the old one still
		// held.
		packetSorter = new LiveReceiverPacketSorter();

		lastKeyFrame = null;
		
		latestTimecode = -1;			lastFlushTimecode = -1;
		latestRealTime = -1;			lastFlushRealTime = -1;

		lastFlushTime = -1; lastNotifyTime = -1;
		lastReceivedAudioTC = -1;
		lastReceivedVideoTC = -1;
		lastReceivedDataTC = -1;
		
		lastSentAudioTC = -1;
		lastSentVideoTC = -1;
		lastSentDataTC = -1;

		lastFlushAudioTC = -1;
		lastFlushVideoTC = -1;
		lastFlushDataTC = -1;
		
		timecodeOffset = 0;
		
		maxTimecode.set(-1);
		maxPacketSeq.set(-1);
		
		stallCount = 0;
		packetsTrimmed = false;

		skipVideoTimecode = false;
		videoSyncStart = false;
		videoCodecId = -1;
		audioCodecId = -1;
		flushBaseTimecode = -1;
		flushBaseTime = -1;
		
		packets.set(new ArrayList());
		lastKeyFramePacket.set(null);
		metadataPacket.set(null);

		videoCodecConfigs.clear();
		videoConfigCount = 0;
		lastVideoConfigPacket.set(null);
		audioCodecConfigs.clear();
		audioConfigCount = 0;
		lastAudioConfigPacket.set(null);
		audioCodecNotifyPending = true;
		videoCodecNotifyPending = true;

		if (timecodeDebug != null)
		{
			timecodeDebug = new PacketTimecodeDebug();
		}
		
		resetTimecodePacketizer();
	}
	
	/**
	 * Bytes still missing from the packet being assembled, or the caller's default when no packet
	 * of that type is in progress.
	 */
	public int getVideoMissing(int defaultIfNot)
	{
		if (videoPacket != null)
			return videoPacket.getMissing();
		return defaultIfNot;
	}

	public int getDataMissing(int defaultIfNot)
	{
		if (dataPacket != null)
			return dataPacket.getMissing();
		return defaultIfNot;
	}
	
	public int getAudioMissing(int defaultIfNot)
	{
		if (audioPacket != null)
			return audioPacket.getMissing();
		return defaultIfNot;
	}
	
	/**
	 * Creates the packet only at the start of a new one, sized to the full chunkSize; later chunks
	 * reuse it.
	 */
	private final void ensureAudioPacket(int size)
	{
		if (audioPacket == null)
			audioPacket = new AMFPacket(8, src, size);
	}

	private final void ensureVideoPacket(int size)
	{
		if (videoPacket == null)
			videoPacket = new AMFPacket(9, src, size);
	}

	private final void ensureDataPacket(int size)
	{
		if (dataPacket == null)
			dataPacket = new AMFPacket(stream.getDataType(), src, size);
	}

	/**
	 * A non-null packet here means the previous one never completed; it is discarded with a
	 * warning so the new one starts clean.
	 */
	public void startVideoPacket()
	{
		if (videoPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 388 / 74)+stream.getContextStr()+Base64.lastIndexOf(-20 + 21, ""));
			videoPacket = null;
		}
	}
	/**
	 * Reference points for timecode-versus-wall-clock logging; null unless enabled in init.
	 */
	private PacketTimecodeDebug timecodeDebug = null;
	/**
	 * Whether a data packet carrying the wrapped metadata event is itself queued as a packet,
	 * instead of only producing merged metadata.
	 */
	private boolean keepOnMetadata = false;			
	/**
	 * When set, a metadata data packet is queued with the merged serialization in place of its
	 * original bytes.
	 */
	private boolean rewriteMetadata = false;

	private boolean debugDataPackets = false;
	/**
	 * Appends one chunk of video; when the packet completes it reads the FLV video header: low
	 * nibble of byte 0 is the codec id, high nibble the frame type, and for H.264 byte 1 is the
	 * packet type (0 config, 1 NAL units) with NAL units from byte 5. H.264 payloads may be
	 * repaired or rewritten, config packets are stored by timecode, and the packet is queued,
	 * forwarded and possibly flushed.
	 */
	public void addVideoData(byte data[], int offset, int size, int chunkSize, long time)
	{
		boolean runHandler = false;
		synchronized(licenseLock)
		{
			if (licenseCheckPending)
			{
				licenseCheckPending = false;
				runHandler = true;
			}
		}
		if (runHandler)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			int licType = 0;
			// For a transcoder-produced stream, folds a string built from the stream's extension,
			// name and a stored value into a 31-bit hash; if it equals the stream's stored value,
			// license type 8 is requested instead of 0.
			if (stream.isTranscodeResult())
			{	
				byte[] hb = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
				byte[] hbc = (stream.getExt()+""+stream.getName()+""+BufferUtils.encodeHexString(hb)+JSON.endsWith("", 49 * 29)).getBytes();   
				int hbh = 0x7fffffff;
				for(int i=0;i<hbc.length;i++)
				{
					hbh = hbh + ((hbh<<1) + (hbh<<4) + (hbh<<7) + (hbh<<8) + (hbh<<24)) ^ hbc[i];
				}
				hbh = hbh & 0x7fffffff;
				if (hbh == ((MediaStream)stream).getTss())
					licType = 8;
			}
			licenseHolder = stream.getStreams().addLicense(stream, licType);
			if (licenseHolder != null)
			{
				if (!licenseHolder.isValid())
				{
					WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.lastIndexOf(-4 + 14, ""), appInstance.getContextStr()+""+stream.getName()));
				}
			}
		}
		
		// Applies on every call, so with an invalid holder no chunk of any type is ever assembled.
		if (licenseHolder != null && !licenseHolder.isValid())
			return;
		
		ensureVideoPacket(chunkSize);
		// A return of 0 is treated as packet complete; any other value means more chunks are
		// expected and the method returns.
		if (videoPacket.addData(data, offset, size) == 0)
		{
			try
			{
				// Delay is applied before anything else, so configs, deltas and flush decisions
				// all use the shifted timecode, e.g. time 1000 with videoDelay 200 gives 1200.
				long videoTC = time + videoDelay;
				int codecId = -1;
				boolean newPacket = true;
				boolean sequenceMarker = false;
				int b1 = 0;
				int b2 = 0;
				if (chunkSize >= 1)
				{
					b1 = videoPacket.getFirstByte();
					codecId = b1 & 0x0f;
				}
				if (chunkSize >= 2)
					b2 = videoPacket.getSecondByte();
				
				// two byte sequence start/end marker
				if (chunkSize == 2 && (((b1 & 0x50) == 0x50) && (b2 == 0 || b2 == 1)))
				{
					// A two-byte packet whose first byte has bits 0x40 and 0x10 set and a second
					// byte of 0 or 1 is a start or end marker. After a start marker,
					// skipVideoTimecode keeps every video packet out of the queue, including the
					// end marker itself. The end marker sets videoSyncStart, which clears the
					// skip, so packets after it are queued again.
					sequenceMarker = true;
					boolean codecStart = (b2 == 0);
					boolean codecEnd = (b2 == 1);
					if (codecStart)
					{
						skipVideoTimecode = true;
						videoSyncStart = false;
					}
					else if (codecEnd)
					{
						videoSyncStart = true;
					}
				}
				if (skipVideoTimecode)
					newPacket = false;
				if (videoSyncStart)
				{
					skipVideoTimecode = false;
				}

				if (codecId != -1)
				{
					synchronized(videoCodecConfigs)
					{
						this.videoCodecId = codecId;
					}
				}
				
				// Packets shorter than two bytes get no codec-specific handling but are still
				// queued below.
				if (chunkSize < 2 || codecId == -1)
				{
					
				}
				else if (codecId == 7)				// H.264
				{
					// NAL length size comes from the config in effect at this timecode, or 4 when
					// none can be decoded.
					int nalLength = getNALUnitSizeLength(videoTC);
					if (!sequenceMarker && b2 == 1 && chunkSize > 13)				// PAYLOAD
					{
						byte[] videoData = videoPacket.getData();
						
						// Detects Annex B data wrapped as a single NAL: the first length field
						// spans the rest of the packet and the payload starts with 00 00 00 01.
						int startCodeOffset = 5;
						int dataLen = BufferUtils.byteArrayToInt(videoData, startCodeOffset, nalLength);
						startCodeOffset = startCodeOffset + nalLength;
						
						if (dataLen == (chunkSize-startCodeOffset))				// INTERNAL START CODE
						{
							// The length prefix is stripped and each 4-byte start code is
							// overwritten with the length of the NAL that follows. With start
							// codes at 5 and 15 in a 26-byte buffer, bytes 5-8 get 15-5-4=6 and
							// bytes 15-18 get 26-15-4=7. Lengths are always written as 4 bytes,
							// whatever nalLength is.
							if (videoData[startCodeOffset+0] == (byte)0x00 && (videoData[startCodeOffset+1] == (byte)0x00 && videoData[startCodeOffset+2] == (byte)0x00 && videoData[startCodeOffset+3] == (byte)0x01))
							{
								int streamLen = chunkSize - nalLength;
								byte[] outData = new byte[streamLen];
								System.arraycopy(videoData, 0, outData, 0, 5);
								System.arraycopy(videoData, 5+nalLength, outData, 5, (chunkSize-(5+nalLength)));
								videoPacket.setDataBuffer(outData);	
								
								int offsetBegin = 5;
								// The scan starts at 9 because the first start code sits at 5 and
								// is patched when the next one is found or by the final write.
								for(int i=9;i<outData.length-4;i++)
								{
									if (outData[i+0] == (byte)0x00 && (outData[i+1] == (byte)0x00 && outData[i+2] == (byte)0x00 && outData[i+3] == (byte)0x01))
									{
										BufferUtils.intToByteArray(i-offsetBegin-4, outData, offsetBegin, 4);
										offsetBegin = i;
									}
								}
								
								BufferUtils.intToByteArray(outData.length-offsetBegin-4, outData, offsetBegin, 4);										
							}
						}
							
						int videoPacketSize = videoPacket.getSize();
						// Length repair runs only for 4-byte NAL lengths and only when there is
						// payload after the 5-byte header; a failure is logged and the packet kept
						// as it was.
						if (nalLength == 4 && fixNalLengths)
						{
							if (videoPacketSize > 5)
							{
								try
								{
									byte[] fixedData = H264Utils.fixH264VideoNALLenStartcodeMix(videoPacket.getData(), 5, videoPacket.getSize()-5, nalFixMode);
									videoPacket.setDataBuffer(fixedData);
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 29 * 23)+e.toString());
								}
								videoPacketSize = videoPacket.getSize();
							}
						}
						
						// The frame type is replaced only when both the header's type and the one
						// derived from the NAL data are in 1..3; b1 is updated so later code sees
						// the corrected value.
						if (fixFrameType)
						{
							if (videoPacketSize > 5)
							{
								int newFrameType = -1;
								try
								{
									newFrameType = H264Utils.extractFrameType(videoPacket.getData(), 5, videoPacket.getSize()-5, nalLength);
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 14 - -57)+e.toString());
								}
								
								int currentFrameType = FLVUtils.getFrameType(b1);
								if (currentFrameType != newFrameType)
								{
									if (currentFrameType >= 1 && currentFrameType <= 3)
									{
										if (newFrameType >= 1 && newFrameType <= 3)
										{
											byte videoBuf[] = videoPacket.getData();
											videoBuf[0] = (byte)((videoBuf[0] & 0xF) | newFrameType<<4);
											b1 = videoBuf[0];											
										}
									}
								}
							}
						}
						
						// Splits the payload into NAL units, noting any delimiter (type 9), SPS
						// (7) or PPS (8). When no delimiter exists one is put first. Keyframes
						// missing SPS or PPS get them from the config in effect at this timecode.
						// The packet is rebuilt only if something was added.
						if (insertParameterSets && videoPacketSize > 5)
						{
							videoData = videoPacket.getData();
							int currentFrameType = FLVUtils.getFrameType(b1);
					    	int sps_offset = -1;
					    	int pps_offset = -1;	
					    	int sep_offset = -1;
					    	
					    	class TmpNALPtr
					    	{
					    		byte data[] = null;
					    		int offset = 0;
					    		int length = 0;
					    		TmpNALPtr(byte d[],int o, int l)
						    	{
					    			data = d;
					    			offset = o;
					    			length = l;
						    	}
				    	    }
					    	List nalList = new ArrayList();
					    	
					    	int rnp = 5;
					    	// Each step needs a full length field plus the NAL header byte; the
					    	// walk stops once the offset reaches the packet size.
					    	for(;rnp+nalLength+1<=videoPacketSize;)
					    	{
					    		int ds = BufferUtils.byteArrayToInt(videoData, rnp, nalLength);
					    		byte nt = (byte)(videoData[rnp+nalLength] & 0x1F);
					    		if (nt == 9)				// access unit delimiter
					    			sep_offset = rnp;
					    		else if (nt == 7)			// SPS
					    			sps_offset = rnp;
					    		else if (nt == 8)			// PPS
					    			pps_offset = rnp;
					    			
					    		nalList.add(new TmpNALPtr(videoData, rnp, ds+nalLength));
					    		rnp+=(nalLength+ds);
					    		if (rnp >= videoPacketSize)
					    			break;
					    	}
					    	
					    	boolean modified = false;
					    	if (sep_offset < 0)
					    	{
					    		// The new delimiter's length field holds 2 in its last byte; its
					    		// payload byte is 0x10 for keyframes, 0x50 for frame type 3 and
					    		// 0x30 otherwise, putting primary_pic_type 0, 2 or 1 in the top
					    		// three bits with the stop bit after.
					    		byte newSeparator[] = new byte[nalLength+2];
					    		newSeparator[nalLength-1] = (byte)2;
					    		newSeparator[nalLength+0] = (byte)9;
					    		newSeparator[nalLength+1] = (byte)(0x30);
					    		if (currentFrameType == 1)
					    			newSeparator[nalLength+1] = (byte)(0x10);
					    		else if (currentFrameType == 3)
					    			newSeparator[nalLength+1] = (byte)(0x50);
					    		int nalOffset = 0;
					    		nalList.add(nalOffset, new TmpNALPtr(newSeparator, 0, newSeparator.length));
					    		modified = true;
					    	}
					    	
					    	// SPS goes in at list index 1 and PPS at index 2, directly after the
					    	// first entry, which is the delimiter when one was just inserted; only
					    	// the first PPS from the config is used.
					    	if (currentFrameType == 1 && (sps_offset < 0 || pps_offset < 0) )
					    	{
					    		AMFPacket configPacket = getVideoCodecConfigPacket(videoTC);
					    		if (configPacket != null)
					    		{
					    			byte[] configData = configPacket.getData();
					    			if (configData != null)
					    			{
					    				int configSize = configPacket.getSize();
					    				if (configSize > 5)
					    				{
					    					H264CodecConfigParts cparts = H264Utils.breakApartAVCC(configData, 5, configSize-5);
					    					
					    					if (cparts.sps != null && cparts.ppss != null)
					    					{
					    						if (sps_offset < 0)
					    						{
						    						byte sps1[] = cparts.sps;
						    						byte newSPS[] = new byte[sps1.length+nalLength];
						    						
						    						BufferUtils.intToByteArray(sps1.length, newSPS, 0, nalLength);
						    						newSPS[nalLength] = (byte)7;
						    						System.arraycopy(sps1, 0, newSPS, nalLength, sps1.length);
						    						
						    						nalList.add(1, new TmpNALPtr(newSPS, 0, newSPS.length));
						    						modified = true;
					    						}
					    						
					    						if (pps_offset < 0)
					    						{
						    						byte spp0[] = (byte[])cparts.ppss.get(0);
						    						byte newPPS[] = new byte[spp0.length+nalLength];
						    						
						    						BufferUtils.intToByteArray(spp0.length, newPPS, 0, nalLength);
						    						newPPS[nalLength] = (byte)8;
						    						System.arraycopy(spp0, 0, newPPS, nalLength, spp0.length);
						    							
						    						nalList.add(2, new TmpNALPtr(newPPS, 0, newPPS.length));
						    						modified = true;
					    						}
					    					}
					    				}
					    			}
					    		}
					    	}
					    	
				    		// New size is the 5-byte FLV header plus every listed NAL; the header
				    		// is copied from the old buffer, then each NAL in list order.
				    		if (modified)
				    		{
				    			int newSize = 5;
				    			for(TmpNALPtr nalPtr : (List<TmpNALPtr>)nalList)
				    			{
				    				newSize += nalPtr.length;
				    			}
				    			
					    		byte outData[] = new byte[newSize];
					    		videoPacket.setDataBuffer(outData);
					    		videoPacketSize = videoPacket.getSize();
					    		int outOffset = 0;
					    		
					    		System.arraycopy(videoData, 0, outData, outOffset, 5);
					    		outOffset = outOffset + 5;
					    		
					    		for(TmpNALPtr nalPtr : (List<TmpNALPtr>)nalList)
				    			{
				    				System.arraycopy(nalPtr.data, nalPtr.offset, outData, outOffset, nalPtr.length);
			    		    		outOffset = outOffset + nalPtr.length;
				    			}
				    		}
						}							

						// Timecodes are set before extraction so SEI listeners see them; messages
						// a listener modified are written back into the packet.
						if (!stream.isVideoH264SEIListenerEmpty())
						{
							videoPacket.setTimecodes(lastReceivedVideoTC==-1?0:videoTC-lastReceivedVideoTC, videoTC);
							H264SEIMessages seiMsgs = H264SEIMessages.extractSEIMessages(videoPacket, nalLength);
							if (seiMsgs != null)
							{
								stream.notifyVideoH264Packet(videoPacket, seiMsgs);
								if (seiMsgs.isModified())
									seiMsgs.injectSEIMessages(videoPacket, nalLength);
							}
						}
					}
					// Each H.264 config is stored under its timecode, becomes the last config, and
					// triggers a codec-info notification every time, not only once.
					if (!sequenceMarker && b2 == 0) 			// CONFIG
					{
						synchronized(videoCodecConfigs)
						{
							videoCodecConfigs.put(new Long(videoTC), videoPacket);
							lastVideoConfigPacket.set(videoPacket);
							videoConfigCount = videoCodecConfigs.size();
						}
						notifyCodecInfoVideo(codecId, videoPacket);
					}
				}
				else if (codecId == 11)				// MPEG-2
				{
					if (!sequenceMarker && b2 == 0)
					{
						synchronized(videoCodecConfigs)
						{
							videoCodecConfigs.put(new Long(videoTC), videoPacket);
							lastVideoConfigPacket.set(videoPacket);
							videoConfigCount = videoCodecConfigs.size();
						}
						notifyCodecInfoVideo(codecId, videoPacket);
					}
				}
				else if (codecId == 8)				// WebM
				{
					if (!sequenceMarker && b2 == 0)
					{
						synchronized(videoCodecConfigs)
						{
							videoCodecConfigs.put(new Long(videoTC), videoPacket);
							lastVideoConfigPacket.set(videoPacket);
							videoConfigCount = videoCodecConfigs.size();
						}
						notifyCodecInfoVideo(codecId, videoPacket);
					}
				}
				else if (codecId == 10)				// MPEG-4
				{
					if (!sequenceMarker && b2 == 0)
					{
						synchronized(videoCodecConfigs)
						{
							videoCodecConfigs.put(new Long(videoTC), videoPacket);
							lastVideoConfigPacket.set(videoPacket);
							videoConfigCount = videoCodecConfigs.size();
						}
						notifyCodecInfoVideo(codecId, videoPacket);
					}
				}
				else					// NON-CONFIG CODEC
				{
					// For codecs without config, one null entry is stored at this timecode while a
					// config was last in effect, so lookups from here on return null instead of
					// the older config.
					if (lastVideoConfigPacket.get() != null)
					{
						synchronized(videoCodecConfigs)
						{
							videoCodecConfigs.put(new Long(videoTC), null);
							lastVideoConfigPacket.set(null);
							videoConfigCount = videoCodecConfigs.size();
						}
					}

					// Codec info for a config-less codec is sent once until resetTimecodes sets
					// the pending flag again.
					if (videoCodecNotifyPending)
					{
						notifyCodecInfoVideo(codecId, videoPacket);
						videoCodecNotifyPending = false;
					}
				}

	    		// Computed before lastReceivedVideoTC is updated: previous 1200 and current 1233
	    		// give 33; the first packet gets 0.
	    		long tcDelta = lastReceivedVideoTC==-1?0:videoTC-lastReceivedVideoTC;
				if (newPacket)
				{	
					packetSeq++;
					lastReceivedVideoTC = videoTC;
					// maxTimecode normally only rises, but a packet more than 10 sequence numbers
					// after the last update replaces it even if smaller. With a max of 5000 set at
					// seq 100 and timecodes restarting at 0, the packet at seq 111 sets the max to
					// its own timecode.
					if (packetSeq - maxPacketSeq.get() > 10 || videoTC > maxTimecode.get())
					{
						maxTimecode.set(videoTC);
						maxPacketSeq.set(packetSeq);
					}
					videoPacket.setTimecodes(tcDelta, videoTC);
		        	// The first 30 packets each overwrite the reference pair, leaving the 30th as
		        	// the reference. Later packets log expected wall time minus actual: reference
		        	// wall 10000, reference timecode 3000, packet 4000 arriving at wall 10950
		        	// gives 11000-10950 = 50, logged with a leading space when positive.
		        	if (timecodeDebug != null)
		        	{
		        		long wt = System.currentTimeMillis();
		        		if (timecodeDebug.videoCount < 30)
		        		{
		        			timecodeDebug.videoWallTime = wt;
		        			timecodeDebug.videoTimecode = videoTC;
		        			timecodeDebug.videoCount++;
		        		}
		        		else
		        		{
		        			String b1s = StringUtils.intToHexStr(videoPacket.getFirstByte() & 0xFF, 2);
		        			String sizes = StringUtils.intToStr(chunkSize, 5);
		        			long trt = timecodeDebug.videoWallTime+(videoTC-timecodeDebug.videoTimecode);
		        			long ltt = trt-wt;
		        			String ltts = ""+ltt;
		        			if (ltt > 0)
		        				ltts = " "+ltt;
		        			
		        			String msg = JSON.endsWith("", -14 - -15)+stream.getContextStr()+JSON.endsWith("", 52 - 15)+b1s+Base64.lastIndexOf(25 * 33, "")+sizes+JSON.endsWith("", 820 / 195)+videoTC+""+tcDelta+JSON.endsWith("", 60 + 90)+wt+""+ltts;
		        			if (debugEnabled)
		        				WMSLoggerFactory.getLogger(null).debug(msg);
		        			else
		        				WMSLoggerFactory.getLogger(null).info(msg);
		        		}
		        	}
					// With sorting on the packet gets its sequence number later, in flushPackets;
					// otherwise it is numbered now and queued in arrival order.
					if (sortPackets)
					{
						packetSorter.addVideo(videoPacket, System.currentTimeMillis());
					}
					else
					{
						videoPacket.setSeq(packetSeq);
						pendingPackets.add(videoPacket);
					}
					
					if (FLVUtils.isVideoKeyFrame(videoPacket))
					{
						lastKeyFrame = videoPacket;
						if (debugAbsTimecode)
						{
							long absoluteTimecode = videoPacket.getAbsTimecode();
							long absoluteTimecode2 = absoluteTimecode;
							// For H.264 the three bytes from offset 2 hold the composition time
							// offset, added to the absolute timecode for the second logged value.
							if (codecId == 7 && chunkSize >= 5)
								absoluteTimecode2 = absoluteTimecode + BufferUtils.byteArrayToLong(videoPacket.getData(), 2, 3);
							WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(-24 - 50, "")+stream.getContextStr()+Base64.lastIndexOf(509 / 83, "")+absoluteTimecode+Base64.lastIndexOf(1022 / 184, "")+absoluteTimecode2);
						}
					}
					
					// Runners see the packet before the flush decision, and the flush is not
					// forced, so it waits for the threshold.
					newPacket(videoPacket);
					maybeFlush(videoTC, false);
				}
			}
			catch(Exception e)
			{
				// Errors in parsing or forwarding are logged at debug level only; the packet is
				// still discarded below.
				WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(42 + 105, "")+stream.getContextStr()+JSON.endsWith("", 37 - 6)+e.toString());
			}

			// Cleared in every completion path so the next chunk begins a new packet.
			videoPacket = null;
		}
	}

	/**
	 * Builds audio codec info from a config or first packet and passes it to the stream's
	 * listeners. AAC decodes the config after the 2-byte header, MP3 parses the frame header in
	 * bytes 1-4, and codec 9 parses a track description after 2 bytes. Other codecs get an info
	 * object carrying only the id. When decoding fails or returns nothing, no notification is
	 * sent.
	 */
	public void notifyCodecInfoAudio(int codecId, AMFPacket packet)
	{
		MediaCodecInfoAudio codecInfo = null;
		switch(codecId)
		{
			case 10:				// AAC
			{
				try
				{
					byte data[] = packet.getData();
					int offset = 2;
					AACFrame aacFrame = AACUtils.decodeAACCodecConfig(data, offset);
					if (aacFrame != null)
					{
						byte codecConfig[] = new byte[data.length-offset];
						System.arraycopy(data, offset, codecConfig, 0, codecConfig.length);
						codecInfo = new MediaCodecInfoAudio();
						codecInfo.setCodecId(10);
						codecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
						codecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
						codecInfo.setAudioChannels(aacFrame.getChannels());
						codecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
						codecInfo.setCodecConfig(codecConfig);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 4 + 35)+stream.getContextStr()+Base64.lastIndexOf(30 - -14, "")+e.toString());
				}
				break;
			}
			case 2:				// MP3
			{
				try
				{
					byte data[] = packet.getData();
					int offset = 1;
					// At least five bytes are needed so a 4-byte header can be read after the
					// 1-byte FLV audio header.
					if (data.length > offset+4)
					{
						int channels = 2;
						byte hb[] = new byte[4];
						MP3HeaderData headerData = new MP3HeaderData();
						System.arraycopy(data, 1, hb, 0, 4);
						
						int mp3Header = MP3BufferedDecoder.syncHeader((byte)0, hb, headerData);
						if (mp3Header != 0)
						{
							MP3BufferedDecoder.decodeHeader(mp3Header, 0, headerData);
							
							// MP3 mode 3 is single channel; modes 0 to 2 are all reported as two
							// channels.
							switch (headerData.h_mode)
							{
								case 0:
									channels = 2;
									break;
								case 1:
									channels = 2;
									break;
								case 2:
									channels = 2;
									break;
								case 3:
									channels = 1;
									break;
							}
							
							codecInfo = new MediaCodecInfoAudio();
							codecInfo.setCodecId(2);
							codecInfo.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
							codecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
							codecInfo.setAudioChannels(channels);
							codecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 117 + 117)+stream.getContextStr()+Base64.lastIndexOf(62 + 18, "")+e.toString());
				}
				break;
			}
			case 9:				// WebM
			{
				try
				{
					byte data[] = packet.getData();
					int offset = 2;
					codecInfo = WebMUtils.webmTrackToAudioCodecConfig(data, offset, data.length-offset);	
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", -63 + 87)+stream.getContextStr()+JSON.endsWith("", 33 * 29)+e.toString());
				}
		    	break;	    	    			
			}
			default:
			{
				codecInfo = new MediaCodecInfoAudio();
				codecInfo.setCodecId(codecId);
			}		
		}
		
		// Listener exceptions are logged here so they cannot stop packet processing.
		if (codecInfo != null)
		{
			try
			{
				stream.notifyActionOnCodecInfoAudio(codecInfo);
			}
			catch(Exception e)
			{
	        	// Don't allow any exceptions in the module to propagate out from the stream
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(23 * 5, "")+stream.getContextStr()+Base64.lastIndexOf(356 / 72, "")+e.toString());
			}
		}
	}
	
	/**
	 * Video counterpart of notifyCodecInfoAudio: H.264 decodes the config from byte 5 for size,
	 * profile, level and frame rate; codecs 8, 10 and 11 use their own parsers from byte 5. Others
	 * get only the id. A failed decode leaves videoInfo null and nothing is sent.
	 */
	public void notifyCodecInfoVideo(int codecId, AMFPacket packet)
	{
		MediaCodecInfoVideo videoInfo = null;
		switch(codecId)
		{
			case 7:				// H.264
			{    
				try
				{
					byte data[] = packet.getData();
					int offset = 5;
					H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(data, offset);	
			    	if (configInfo != null)
			    	{
			    		videoInfo = new MediaCodecInfoVideo();
			    		byte codecConfig[] = new byte[data.length-offset];
			    		System.arraycopy(data, offset, codecConfig, 0, codecConfig.length);
			    		videoInfo.setCodecId(codecId);
			    		videoInfo.setVideoLevel(configInfo.levelIDC);
			    		videoInfo.setVideoProfile(configInfo.profileIDC);
			    		videoInfo.setVideoWidth(configInfo.width);
			    		videoInfo.setVideoHeight(configInfo.height);
			    		videoInfo.setDisplayWidth(configInfo.displayWidth);
			    		videoInfo.setDisplayHeight(configInfo.displayHeight);
			    		videoInfo.setFrameRate(configInfo.frameRate);
			    		videoInfo.setCodecConfig(codecConfig);
			    	}
			    }	
		    	catch(Exception e)
		    	{
		    		WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(-6 - 33, "")+stream.getContextStr()+JSON.endsWith("", 59 * 31)+e.toString());
		    	}
				break;
			}
			case 8:				// WebM
			{
		    	try
		    	{
					byte data[] = packet.getData();
					int offset = 5;
					videoInfo = WebMUtils.webmTrackToVideoCodecConfig(data, offset, data.length-offset);	
		    	}	
		    	catch(Exception e)
		    	{
		    		WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(9 * 47, "")+stream.getContextStr()+Base64.lastIndexOf(1388 / 237, "")+e.toString());
		    	}
		    	break;
			}
			case 10:				// MPEG-4
			{
		    	try
		    	{
					byte data[] = packet.getData();
					int offset = 5;
					MPEG4CodecConfigInfo configInfo = MPEG4Utils.decodeConfigBytes(data, offset, data.length-offset);	
			    	if (configInfo != null)
			    	{
			    		videoInfo = new MediaCodecInfoVideo();
			    		byte codecConfig[] = new byte[data.length-offset];
			    		System.arraycopy(data, offset, codecConfig, 0, codecConfig.length);
			    		videoInfo.setCodecId(codecId);
			    		videoInfo.setVideoLevel(configInfo.level);
			    		videoInfo.setVideoProfile(configInfo.profile);
			    		videoInfo.setVideoWidth(configInfo.frameWidth);
			    		videoInfo.setVideoHeight(configInfo.frameHeight);
			    		videoInfo.setDisplayWidth(configInfo.displayWidth);
			    		videoInfo.setDisplayHeight(configInfo.displayHeight);
			    		videoInfo.setFrameRate(configInfo.frameRate);
			    		videoInfo.setCodecConfig(codecConfig);
			    	}
		    	}
		    	catch(Exception e)
		    	{
		    		WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 55 - 37)+stream.getContextStr()+Base64.lastIndexOf(81 - 73, "")+e.toString());
		    	}
				break;
			}
			case 11:				// MPEG-2
			{
				try
				{
					byte data[] = packet.getData();
					int offset = 5;
					MPEG2CodecConfigInfo configInfo = MPEG2Utils.decodeConfigBytes(data, offset, data.length-offset);	
			    	if (configInfo != null)
			    	{
			    		videoInfo = new MediaCodecInfoVideo();
			    		byte codecConfig[] = new byte[data.length-offset];
			    		System.arraycopy(data, offset, codecConfig, 0, codecConfig.length);
			    		videoInfo.setCodecId(codecId);
			    		videoInfo.setVideoLevel(configInfo.level);
			    		videoInfo.setVideoProfile(configInfo.profile);
			    		videoInfo.setVideoWidth(configInfo.frameWidth);
			    		videoInfo.setVideoHeight(configInfo.frameHeight);
			    		videoInfo.setDisplayWidth(configInfo.displayWidth);
			    		videoInfo.setDisplayHeight(configInfo.displayHeight);
			    		videoInfo.setFrameRate(configInfo.frameRate);
			    		videoInfo.setCodecConfig(codecConfig);
			    	}    	
		    	}
		    	catch(Exception e)
		    	{
		    		WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 42 + 125)+stream.getContextStr()+Base64.lastIndexOf(51 * 17, "")+e.toString());
		    	}
				break;
			}
			default:
			{
				videoInfo = new MediaCodecInfoVideo();
				videoInfo.setCodecId(codecId);
			}
		}
		
		if (videoInfo != null)
		{
			try
			{
				stream.notifyActionOnCodecInfoVideo(videoInfo);
			}
			catch(Exception e)
			{
	        	// Don't allow any exceptions in the module to propagate out from the stream
				WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", -15 - 32)+stream.getContextStr()+JSON.endsWith("", 892 / 217)+e.toString());
			}
		}
	}
	
	/**
	 * Discards an incomplete data packet with a warning so the next chunk starts fresh.
	 */
	public void startDataPacket()
	{
		if (dataPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(459 / 117, "")+stream.getContextStr()+Base64.lastIndexOf(13 * 59, ""));
			dataPacket = null;
		}
	}
	
	/**
	 * Assembles a data packet and, once complete, parses it as an AMF list. If the first entry is
	 * a particular wrapper event name, that entry is removed and the packet is treated as a
	 * keyframe whose object is always merged with cached metadata. If the remaining list holds a
	 * particular name followed by an object or mixed array, a merged metadata packet is built,
	 * announced and cached. The packet is then queued unless only metadata was kept.
	 */
	public void addDataData(byte data[], int offset, int size, int chunkSize, long time)
	{
		boolean runHandler = false;
		synchronized(licenseLock)
		{
			if (licenseCheckPending)
			{
				licenseCheckPending = false;
				runHandler = true;
			}
		}
		if (runHandler)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			int licType = 0;
			if (stream.isTranscodeResult())
			{	
				byte[] hb = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
				byte[] hbc = (stream.getExt()+""+stream.getName()+""+BufferUtils.encodeHexString(hb)+Base64.lastIndexOf(806 / 137, "")).getBytes();   
				int hbh = 0x7fffffff;
				for(int i=0;i<hbc.length;i++)
				{
					hbh = hbh + ((hbh<<1) + (hbh<<4) + (hbh<<7) + (hbh<<8) + (hbh<<24)) ^ hbc[i];
				}
				hbh = hbh & 0x7fffffff;
				if (hbh == ((MediaStream)stream).getTss())
					licType = 8;
			}
			licenseHolder = stream.getStreams().addLicense(stream, licType);
			if (licenseHolder != null)
			{
				if (!licenseHolder.isValid())
				{
					WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(JSON.endsWith("", 572 / 86), appInstance.getContextStr()+""+stream.getName()));
				}
			}
		}
		
		if (licenseHolder != null && !licenseHolder.isValid())
			return;
		
		ensureDataPacket(chunkSize);
		if (dataPacket.addData(data, offset, size) == 0)
		{
			if (debugDataPackets)
			{
				WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(19 - -2, "")+stream.getContextStr()+Base64.lastIndexOf(17 - 36, "")+time+JSON.endsWith("", 1242 / 204)+dataPacket.getSize());
			}
			boolean isKeyFrame = false;
			boolean newPacket = true;
			try
			{
				// A leading zero byte is skipped before AMF parsing.
				byte[] dataBuf = dataPacket.getData();
				if (dataBuf != null && dataBuf.length > 0)
				{
					int start = 0;
					if (dataBuf[0] == 0)
						start++;
					AMFDataList dataList = new AMFDataList(dataBuf, start, dataBuf.length-start);
					// At least a name and a value are needed; a single-entry list is passed
					// through untouched.
					if (dataList.size() > 1)
					{
						if (dataList.get(0).getType() == 2)
						{
							String eventName = dataList.getString(0);
							
							boolean mergeData = stream.isMergeOnMetadata();
							// For the wrapper event, queuing depends on keepOnMetadata, and
							// merging is forced regardless of the stream setting.
							if (eventName.equals(Base64.lastIndexOf(21 * 43, "")))
							{
								isKeyFrame = true;
								newPacket = keepOnMetadata;
								mergeData = true;
								dataList.remove(0);
							}
							if (dataList.size() > 1)
							{
								if (dataList.get(0).getType() == 2)
								{
									String arrayType = dataList.getString(0);
									if (arrayType.equalsIgnoreCase(JSON.endsWith("", 57 * 43)))
									{
										int eType = dataList.get(1).getType();
										// Only AMF object (type 3) or mixed array (type 8)
										// payloads are merged; other types leave the packet as it
										// was.
										if (eType == 3 || eType == 8)
										{
											AMFDataObj amfObj = new AMFDataObj();
											
											// Cached keys are copied first and new keys after, so
											// new values win: cached width 640 and height 360
											// merged with a new height 720 gives width 640 and
											// height 720.
											if (mergeData)		// merge with cached onMetadata properties
											{
												AMFPacket cachedMetaData = metadataPacket.get();
												if (cachedMetaData != null)
												{
													AMFDataList cachedDataList = null;
													try
													{
														cachedDataList = new AMFDataList(cachedMetaData.getData());
													}
													catch(Exception e) {}
													if (cachedDataList != null && cachedDataList.size() > 1)
													{
														int cachedType = cachedDataList.get(1).getType();
														if (cachedType == 3)
														{
															AMFDataObj cachedObj = (AMFDataObj)cachedDataList.get(1);
															List cachedKeys = cachedObj.getKeys();
															Iterator cachedKeysIter = cachedKeys.iterator();
															while(cachedKeysIter.hasNext())
															{
																String key = (String)cachedKeysIter.next();
																amfObj.put(key, cachedObj.get(key));
															}															
														}
														else if (cachedType == 8)
														{
															AMFDataMixedArray cachedMixedObj = (AMFDataMixedArray)cachedDataList.get(1);
															List cachedKeys = cachedMixedObj.getKeys();
															Iterator cachedKeysIter = cachedKeys.iterator();
															while(cachedKeysIter.hasNext())
															{
																String key = (String)cachedKeysIter.next();
																amfObj.put(key, cachedMixedObj.get(key));
															}															
														}
													}
												}
											}
											
											if (eType == 3)
											{
												AMFDataObj tmpObj = (AMFDataObj)dataList.get(1);
												List keys = tmpObj.getKeys();
												Iterator keysIter = keys.iterator();
												while(keysIter.hasNext())
												{
													String key = (String)keysIter.next();
													amfObj.put(key, tmpObj.get(key));
												}
											}
											else if (eType == 8)
											{
												AMFDataMixedArray tmpMixedObj = (AMFDataMixedArray)dataList.get(1);
												List keys = tmpMixedObj.getKeys();
												Iterator keysIter = keys.iterator();
												while(keysIter.hasNext())
												{
													String key = (String)keysIter.next();
													amfObj.put(key, tmpMixedObj.get(key));
												}
											}
											// The merged object is written under a fixed name into
											// a type-18 packet, passed to the stream's listeners
											// and the transcoder runner, and then cached for the
											// next merge and for onStreamStart.
											AMFDataList newWriteList = new AMFDataList();
											newWriteList.add(new AMFDataItem(Base64.lastIndexOf(-64 - -22, "")));
											newWriteList.add(amfObj);
											
											byte[] writeData = newWriteList.serialize();
											AMFPacket md = new AMFPacket(18, 0, writeData.length);
											md.addData(writeData, 0, writeData.length);
											stream.notifyActionOnMetaData(md);
											this.newOnMetadata(md, time, isKeyFrame);
											metadataPacket.set(md);
											
											if (debugDataPackets)
											{
												WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(45 * 63, "")+stream.getContextStr()+Base64.lastIndexOf(156 / 37, "")+time+JSON.endsWith("", 3 * 37)+dataPacket.getSize());
											}
											// Rewriting makes the queued packet carry the merged
											// bytes and forces it to be queued even when
											// keepOnMetadata is false.
											if (rewriteMetadata)
											{
												dataPacket.setDataBuffer(writeData);
												newPacket = true;
											}
										}
									}
								}
							}
						}						
					}
				}
			}
			catch(Exception e)
			{
				// A parse failure leaves newPacket true, so the raw packet is still queued below.
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(JSON.endsWith("", 45 * 29)+e.toString());
			}	

			try
			{
        		// Data timecodes are used as received, with no delay added, and do not update
        		// maxTimecode.
        		long tcDelta = lastReceivedDataTC==-1?0:time-lastReceivedDataTC;
	        	if (timecodeDebug != null)
	        	{
	        		long wt = System.currentTimeMillis();
	        		if (timecodeDebug.dataCount < 30)
	        		{
	        			timecodeDebug.dataWallTime = wt;
	        			timecodeDebug.dataTimecode = time;
	        			timecodeDebug.dataCount++;
	        		}
	        		else
	        		{
	        			String b1s = StringUtils.intToHexStr(dataPacket.getFirstByte() & 0xFF, 2);
	        			String sizes = StringUtils.intToStr(chunkSize, 5);
	        			long trt = timecodeDebug.dataWallTime+(time-timecodeDebug.dataTimecode);
	        			long ltt = trt-wt;
	        			String ltts = ""+ltt;
	        			if (ltt > 0)
	        				ltts = " "+ltt;
	        			
	        			String msg = Base64.lastIndexOf(-46 - -8, "")+stream.getContextStr()+Base64.lastIndexOf(98 - 76, "")+b1s+Base64.lastIndexOf(703 / 189, "")+sizes+Base64.lastIndexOf(57 * 11, "")+time+""+tcDelta+JSON.endsWith("", 56 - -19)+wt+""+ltts;
	        			if (debugEnabled)
	        				WMSLoggerFactory.getLogger(null).debug(msg);
	        			else
	        				WMSLoggerFactory.getLogger(null).info(msg);
	        		}
	        	}
				
				if (newPacket)
				{
					if (debugDataPackets)
					{
						WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 113 - 15)+stream.getContextStr()+JSON.endsWith("", 851 / 141)+tcDelta+""+time+JSON.endsWith("", 994 / 181)+dataPacket.getSize());
					}

					lastReceivedDataTC = time;
					packetSeq++;
					dataPacket.setTimecodes(tcDelta, time);
					if (sortPackets)
					{
						packetSorter.addData(dataPacket, System.currentTimeMillis());
					}
					else
					{
						dataPacket.setSeq(packetSeq);
						pendingPackets.add(dataPacket);
					}
					newPacket(dataPacket);
					// Data packets force a flush, so they reach readers immediately rather than
					// waiting for the threshold.
					maybeFlush(time, true);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 245 / 40)+stream.getContextStr()+Base64.lastIndexOf(800 / 188, "")+e.toString());
			}

			dataPacket = null;
		}
	}

	/**
	 * Reads the codec from the high nibble of an FLV audio header byte: 0xAF gives 0xA0, which is
	 * AAC.
	 */
	public boolean isAAC(int codecId)
	{
		return ((codecId & 0xf0) == 0xa0);
	}

	/**
	 * Reads the codec from the low nibble of an FLV video header byte: 0x17 and 0x27 both give 7.
	 */
	public boolean isH264(int codecId)
	{
		return ((codecId & 0x0f) == 0x07);
	}

	public void startAudioPacket()
	{
		if (audioPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 26 - -46)+stream.getContextStr()+Base64.lastIndexOf(63 * 23, ""));
			audioPacket = null;
		}
	}

	/**
	 * Audio counterpart of addVideoData: the codec id is the high nibble of byte 0, and for codecs
	 * 10 and 9 a second byte of 0 marks a config packet stored under its timecode. Other codecs
	 * put a null entry once and notify codec info once. Every completed packet is queued,
	 * forwarded and passed to maybeFlush unforced.
	 */
	public void addAudioData(byte data[], int offset, int size, int chunkSize, long time)
	{
		boolean runHandler = false;
		synchronized(licenseLock)
		{
			if (licenseCheckPending)
			{
				licenseCheckPending = false;
				runHandler = true;
			}
		}
		if (runHandler)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			int licType = 0;
			if (stream.isTranscodeResult())
			{	
				byte[] hb = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
				byte[] hbc = (stream.getExt()+""+stream.getName()+""+BufferUtils.encodeHexString(hb)+JSON.endsWith("", 17 * 29)).getBytes();   
				int hbh = 0x7fffffff;
				for(int i=0;i<hbc.length;i++)
				{
					hbh = hbh + ((hbh<<1) + (hbh<<4) + (hbh<<7) + (hbh<<8) + (hbh<<24)) ^ hbc[i];
				}
				hbh = hbh & 0x7fffffff;
				if (hbh == ((MediaStream)stream).getTss())
					licType = 8;
			}
			licenseHolder = stream.getStreams().addLicense(stream, licType);
			if (licenseHolder != null)
			{
				if (!licenseHolder.isValid())
				{
					WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(JSON.endsWith("", 4 - -32), appInstance.getContextStr()+""+stream.getName()));
				}
			}
		}
		
		if (licenseHolder != null && !licenseHolder.isValid())
			return;
		
		ensureAudioPacket(chunkSize);
		if (audioPacket.addData(data, offset, size) == 0)
		{
			try
			{
				// Delay is applied first, so audio configs, deltas and flush decisions use the
				// shifted timecode.
				long audioTC = time + audioDelay;
				int codecId = -1;
				boolean newPacket = true;
				int b1 = 0;
				int b2 = 0;
				if (chunkSize >= 1)
				{
					b1 = audioPacket.getFirstByte();
					// Masking and shifting by 4 turns 0xAF into 10.
					codecId = (b1 & 0xf0)>>4; 
				}
				if (chunkSize >= 2)
					b2 = audioPacket.getSecondByte();			

				if (codecId != -1)
				{
					synchronized(audioCodecConfigs)
					{
						this.audioCodecId = codecId;
					}
				}
				
				if (chunkSize < 2 || codecId == -1)
				{
					
				}
				else if (codecId == 10)				// AAC
				{
					// A config clears the pending flag, so a later non-config codec change still
					// notifies only if the flag was set again by resetTimecodes.
					if (b2 == 0)
					{
						synchronized(audioCodecConfigs)
						{
							audioCodecConfigs.put(new Long(audioTC), audioPacket);
							lastAudioConfigPacket.set(audioPacket);
							audioConfigCount = audioCodecConfigs.size();
						}
						notifyCodecInfoAudio(codecId, audioPacket);
						audioCodecNotifyPending = false;
					}
				}
				else if (codecId == 9)				// WebM
				{
					if (b2 == 0)
					{
						synchronized(audioCodecConfigs)
						{
							audioCodecConfigs.put(new Long(audioTC), audioPacket);
							lastAudioConfigPacket.set(audioPacket);
							audioConfigCount = audioCodecConfigs.size();
						}
						notifyCodecInfoAudio(codecId, audioPacket);
						audioCodecNotifyPending = false;
					}
				}
				else
				{
					if (lastAudioConfigPacket.get() != null)
					{
						synchronized(audioCodecConfigs)
						{
							audioCodecConfigs.put(new Long(audioTC), null);
							lastAudioConfigPacket.set(null);
							audioConfigCount = audioCodecConfigs.size();
						}
					}
					if (audioCodecNotifyPending)
					{
						notifyCodecInfoAudio(codecId, audioPacket);
						audioCodecNotifyPending = false;
					}
				}
      
	    		// Delta from the previous audio packet, 0 for the first; lastReceivedAudioTC is
	    		// updated only after this.
	    		long tcDelta = lastReceivedAudioTC==-1?0:audioTC-lastReceivedAudioTC;
				if (newPacket)
				{
					packetSeq++;
					lastReceivedAudioTC = audioTC;
					// Same rule as video: rises with the timecode, or is replaced after more than
					// 10 packets without an update.
					if (packetSeq - maxPacketSeq.get() > 10 || audioTC > maxTimecode.get())
					{
						maxTimecode.set(audioTC);
						maxPacketSeq.set(packetSeq);
					}
					audioPacket.setTimecodes(tcDelta, audioTC);
		        	if (timecodeDebug != null)
		        	{
		        		long wt = System.currentTimeMillis();
		        		if (timecodeDebug.audioCount < 30)
		        		{
		        			timecodeDebug.audioWallTime = wt;
		        			timecodeDebug.audioTimecode = audioTC;
		        			timecodeDebug.audioCount++;
		        		}
		        		else
		        		{
		        			String b1s = StringUtils.intToHexStr(audioPacket.getFirstByte() & 0xFF, 2);
		        			String sizes = StringUtils.intToStr(chunkSize, 5);
		        			long trt = timecodeDebug.audioWallTime+(audioTC-timecodeDebug.audioTimecode);
		        			long ltt = trt-wt;
		        			String ltts = ""+ltt;
		        			if (ltt > 0)
		        				ltts = " "+ltt;
		        			
		        			String msg = JSON.endsWith("", 29 * 37)+stream.getContextStr()+JSON.endsWith("", 1136 / 194)+b1s+Base64.lastIndexOf(47 * 9, "")+sizes+Base64.lastIndexOf(443 / 138, "")+audioTC+""+tcDelta+JSON.endsWith("", -62 - 60)+wt+""+ltts;
		        			if (debugEnabled)
		        				WMSLoggerFactory.getLogger(null).debug(msg);
		        			else
		        				WMSLoggerFactory.getLogger(null).info(msg);
		        		}
		        	}
					if (sortPackets)
					{
						packetSorter.addAudio(audioPacket, System.currentTimeMillis());
					}
					else
					{
						audioPacket.setSeq(packetSeq);
						pendingPackets.add(audioPacket);
					}
					newPacket(audioPacket);
					maybeFlush(audioTC, false);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(29 - 63, "")+stream.getContextStr()+Base64.lastIndexOf(937 / 229, "")+e.toString());
			}
			audioPacket = null;
		}
	}	
	
	public int getPacketCount()
	{
		return packets.get().size();
	}

	/**
	 * Absolute timecode of the newest published packet, or -1 when the list is empty.
	 */
	public long getLastPacketTC()
	{
		long lastPacketAbsTimecode = -1;
		
		List packets = this.packets.get();
		int count = packets.size();
		if (count > 0)
		{
			AMFPacket lastPacket = (AMFPacket)packets.get(count-1);
			lastPacketAbsTimecode = lastPacket.getAbsTimecode();
		}
		
		return lastPacketAbsTimecode;
	}
	
	public long getFirstPacketTC()
	{
		long firstPacketAbsTimecode = -1;
		
		List packets = this.packets.get();
		int count = packets.size();
		if (count > 0)
		{
			AMFPacket firstPacket = (AMFPacket)packets.get(0);
			firstPacketAbsTimecode = firstPacket.getAbsTimecode();
		}
		
		return firstPacketAbsTimecode;
	}
	
	public AMFPacket getLastPacket()
	{
		List packets = this.packets.get();
		int count = packets.size();
		if (count > 0)
			return (AMFPacket)packets.get(count-1);
		return null;
	}

	/**
	 * Marks the last flushed timecodes as sent and returns the shared published list itself, not a
	 * copy.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		lastSentAudioTC = lastFlushAudioTC;
		lastSentVideoTC = lastFlushVideoTC;
		lastSentDataTC = lastFlushDataTC;
		
		return packets.get();
	}
	
	/**
	 * Builds the next published list: the current list plus either the sorter's released packets,
	 * renumbered, or all pending packets. It trims the result, records the flush timecodes, and
	 * swaps it in. It then optionally wakes clients and recomputes timecodeOffset. Called only
	 * from maybeFlush, under flushLock.
	 */
	private final void flushPackets(long incomingTimecode, boolean sendIdle, long time)
	{
		List tmpPacketList = new ArrayList();
		tmpPacketList.addAll(packets.get());
		
		int sentPackets = 0;
		
		if (sortPackets)
		{
			AMFPacket lastKeyPacket = null;
			// The sorter releases packets whose arrival is at least sortWindowMs before the given
			// time; the newest keyframe among them becomes the published key frame.
			List sortedPackets = packetSorter.getPackets(time, sortWindowMs);
			Iterator<AMFPacket> iter = sortedPackets.iterator();
			while(iter.hasNext())
			{
				AMFPacket ampPacket = iter.next();
				sorterSeq++;
				ampPacket.setSeq(sorterSeq);
				if (FLVUtils.isVideoKeyFrame(ampPacket))
					lastKeyPacket = ampPacket;
				tmpPacketList.add(ampPacket);
				sentPackets++;
			}
			if (lastKeyPacket != null)
				lastKeyFramePacket.set(lastKeyPacket);
		}
		else
		{
			// Pending packets keep the sequence numbers given on arrival; the last keyframe seen
			// since the previous flush is published.
			tmpPacketList.addAll(pendingPackets);
			sentPackets = pendingPackets.size();
			pendingPackets.clear();
			if (lastKeyFrame != null)
			{
				lastKeyFramePacket.set(lastKeyFrame);
				lastKeyFrame = null;
			}
		}
		
		// Trimming happens on the private copy before publication, so readers never see a list
		// that is being shortened.
		trim(tmpPacketList);
		
		int newPacketCount = tmpPacketList.size();
		
		lastFlushAudioTC = lastReceivedAudioTC;
		lastFlushVideoTC = lastReceivedVideoTC;
		lastFlushDataTC = lastReceivedDataTC;
		packets.set(tmpPacketList);
		if (useThreadedNotify)
			notifyIdle();

		// The first flush sets the base; later ones compare elapsed wall time with elapsed
		// timecode. Base at wall 10000 and timecode 0, then a flush at wall 15000 with
		// latestTimecode 4800, gives an offset of 200, meaning timecodes trail the clock by 200
		// ms.
		long offset = 0;
		if (flushBaseTime == -1)
		{
			flushBaseTime = time;
			flushBaseTimecode = latestTimecode;
		}
		else
		{
			long deltaInMillis = time-flushBaseTime;
			long deltaInTimecode = latestTimecode-flushBaseTimecode;
			offset = deltaInMillis-deltaInTimecode;
		}
		timecodeOffset = offset;
		
        if (timecodeDebug != null)
        {
        	long lastSeq = 0;
        	int count = tmpPacketList.size();
        	if (tmpPacketList.size() > 0)
        	{
        		AMFPacket lastPacket = (AMFPacket)tmpPacketList.get(count-1);
        		lastSeq = lastPacket.getSeq();
        	}
        	long flushElapsed = 0;
        	if (timecodeDebug.lastFlushTimecode >= 0)
        		flushElapsed = time-timecodeDebug.lastFlushTimecode;
        	timecodeDebug.lastFlushTimecode = time;
        	String msg = Base64.lastIndexOf(75 + 30, "")+stream.getContextStr()+Base64.lastIndexOf(122 + 4, "")+useThreadedNotify+JSON.endsWith("", 47 * 45)+sentPackets+JSON.endsWith("", 27 * 35)+newPacketCount+JSON.endsWith("", 23 * 29)+offset+JSON.endsWith("", -65 - 22)+time+""+flushElapsed+Base64.lastIndexOf(206 / 32, "")+lastSeq;
			if (debugEnabled)
				WMSLoggerFactory.getLogger(null).debug(msg);
			else
				WMSLoggerFactory.getLogger(null).info(msg);        	
        }
	}
	
	/**
	 * Decides whether to publish now. A forced call (sendIdle true) flushes without touching the
	 * trackers. Otherwise the newest timecode and wall time are compared with those of the last
	 * flush. With a 50 ms threshold and the last flush at timecode 1000, a packet at 1040 arriving
	 * 20 ms later does not flush and one at 1050 does.
	 */
	private final void maybeFlush(long incomingTimecode, boolean sendIdle)
	{
		boolean flush = sendIdle;
		long flushTime = System.currentTimeMillis();
		
		synchronized(flushLock)
		{
	        if (!flush)
	        {
	        	latestTimecode = incomingTimecode>latestTimecode?incomingTimecode:latestTimecode;
	        	// On the first call both baselines are set to the current values, so the first
	        	// packet never causes a flush on its own with a positive threshold.
	        	lastFlushTimecode = lastFlushTimecode==-1?latestTimecode:lastFlushTimecode;
	        	latestRealTime = flushTime;
	        	lastFlushRealTime = lastFlushRealTime==-1?latestRealTime:lastFlushRealTime;
	        	
	        	// Either clock passing the threshold is enough, so a stream whose timecodes stall
	        	// still flushes on wall time.
	        	flush = (latestTimecode >= lastFlushTimecode+flushThresholdMs || latestRealTime >= lastFlushRealTime+flushThresholdMs);
	        	if (debugEnabled)
	        		WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 23 * 11)+stream.getContextStr()+JSON.endsWith("", 110 + 6)+flush+""+useThreadedNotify+""+flushThresholdMs+JSON.endsWith("", 26 - 30)+latestTimecode+""+(lastFlushTimecode+flushThresholdMs)+JSON.endsWith("", 63 * 21)+latestRealTime+""+(lastFlushRealTime+flushThresholdMs));
	            // Baselines move only when the threshold triggers the flush.
	            if (flush)
	            {
	            	lastFlushTimecode = latestTimecode;
	            	lastFlushRealTime = latestRealTime;
	            }
	        }
	
	        // Determine if we need to flush packets to the stream
	        if (flush)
	        {
	        	flushPackets(incomingTimecode, sendIdle, flushTime);
	        }
		}
	}
		
	public AMFPacket getLastKeyFrame()
	{
		return (AMFPacket)lastKeyFramePacket.get();
	}


	/**
	 * Shortens a candidate list in place. Packets are dropped from the head while older than the
	 * newest packet's timecode minus maxLiveLatency. Because only the head is checked, an older
	 * packet behind a newer one survives. After 3 consecutive calls that drop nothing, a deeper
	 * pass runs. Finally, config maps above 10 entries are pruned.
	 */
	public void trim(List<AMFPacket> tmpPacketList)
	{
    	int packetListLen = tmpPacketList.size();
    	
        // An empty list is left alone and does not count as a stall.
        if (packetListLen == 0)
        	return;

        int removedPackets = 0;
        
        AMFPacket lastPacket = (AMFPacket)tmpPacketList.get(packetListLen-1);
        long latestTimecode = lastPacket.getAbsTimecode();
        long trimTimecode = latestTimecode-maxLiveLatency;
        while(packetListLen > 0)
        {
        	AMFPacket checkPacket = (AMFPacket)tmpPacketList.get(0);
        	long oldestTimecode = checkPacket.getAbsTimecode();
        	if (oldestTimecode >= trimTimecode)
        		break;
    		tmpPacketList.remove(0);
    		packetListLen--;
    		removedPackets++;
        }
        
        if (removedPackets == 0)
        	stallCount++;
        else
        {
        	stallCount = 0;
        	packetsTrimmed = true;
        }
        
        // Deeper pass: finds the last packet, scanning from the tail, that is older than the
        // window and removes it and everything before it. It then caps the list at
        // maxLiveLatency*maxPacketsPerSecond/1000 entries, 1600 with defaults, dropping from the
        // head, and restarts the stall count.
        if (stallCount >= 3)
        {
        	if (packetListLen > 0)
        	{
        		int foundIndex = -1;
        		for(int i=packetListLen-1;i>=0;i--)
        		{
        			AMFPacket checkPacket = (AMFPacket)tmpPacketList.get(i);
                	long oldestTimecode = checkPacket.getAbsTimecode();
                	if (oldestTimecode < trimTimecode)
                	{
                		foundIndex = i;
                		break;
                	}
        		}
        		for(int i=0;i<=foundIndex;i++)
        		{
    		    	tmpPacketList.remove(0);
    		    	packetListLen--;
					removedPackets++;
        		}
        		if (maxPacketsPerSecond > 0)
        		{
        			int maxPackets = maxLiveLatency*maxPacketsPerSecond/1000;
        			if (packetListLen > maxPackets)
        			{
        				while(packetListLen > maxPackets)
        				{
        			    	tmpPacketList.remove(0);
        			    	packetListLen--;
        					removedPackets++;
        				}
        			}
        		}
        		stallCount = 0;
        	}
        }
        
    	// Counts audio configs older than the first remaining packet and removes all but two of
    	// them, oldest first. With 12 entries of which 7 are older, 5 go. A packet at the list
    	// head still finds an earlier config through the floor lookup, and a negative count
    	// removes nothing.
    	if (audioConfigCount > 10)
    	{
    		try
    		{
    			if (tmpPacketList.size() > 0)
    			{
        			AMFPacket tfp = (AMFPacket)tmpPacketList.get(0);
        			long tfts = tfp.getAbsTimecode();
        			
        			int removeCount = 0;
        			synchronized(audioCodecConfigs)
        			{
        				Iterator iter = audioCodecConfigs.keySet().iterator();
        				while(iter.hasNext())
        				{
        					Long tfs = (Long)iter.next();
        					if (tfs.longValue() < tfts)
        					{
        						removeCount++;
        					}
        					else
        						break;
        				}
        				
        				removeCount = removeCount-2;
        				for(int i=0;i<removeCount;i++)
        				{
        					Long firstKey = audioCodecConfigs.firstKey();
        					audioCodecConfigs.remove(firstKey);
        					if (audioCodecConfigs.size() <= 0)
        						break;
        				}
        				audioConfigCount = audioCodecConfigs.size();
        			}
    			}
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(4 + 50, "")+e.toString());
    		}
    	}
    	
    	// Same pruning for video configs, under the video map's lock.
    	if (videoConfigCount > 10)
    	{
    		try
    		{
    			if (tmpPacketList.size() > 0)
    			{
        			AMFPacket tfp = (AMFPacket)tmpPacketList.get(0);
        			long tfts = tfp.getAbsTimecode();
        			
        			int removeCount = 0;
        			synchronized(videoCodecConfigs)
        			{
	    				Iterator iter = videoCodecConfigs.keySet().iterator();
	    				while(iter.hasNext())
	    				{
	    					Long tfs = (Long)iter.next();
	    					if (tfs.longValue() < tfts)
	    					{
	    						removeCount++;
	    					}
	    					else
	    						break;
	    				}
	    				
	    				removeCount = removeCount-2;
    					for(int i=0;i<removeCount;i++)
    					{
	    					Long firstKey = videoCodecConfigs.firstKey();
	    					videoCodecConfigs.remove(firstKey);
	    					if (videoCodecConfigs.size() <= 0)
	    						break;
    					}
	    				videoConfigCount = videoCodecConfigs.size();
        			}
    			}
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 39 * 51)+e.toString());
    		}
    	}
	}

	public void trim()
	{
		
	}
	
    public int getMaximumLiveLatency()
    {
    	return maxLiveLatency;
    }
    
    /**
     * Takes effect at the next trim; packets already dropped are not restored.
     */
    public void setMaximumLiveLatency(int maxLiveLatency)
    {
    	this.maxLiveLatency = maxLiveLatency;
    }
    
    public int getSrc()
    {
    	return src;
    }
    
    public void setSrc(int src)
    {
    	this.src = src;
    }
 
    /**
     * Shuts down the transcoder runner, or holds the request as type 5 while the stream name is
     * empty. Packetizers and recorders are not touched here.
     */
    public void shutdown()
    {
		boolean runHandler = true;
		if (delayingNotifications)
		{
			if (stream.getName().length() <= 0 && delayedHolders.size() <= 100)
			{
				addDelayed(new PacketizerDelayHolder(5));
				runHandler = false;
			}
			else
			{
				if (delayedHolders.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(57 * 27, "")+stream.getContextStr()+JSON.endsWith("", -4 - 57));
				}
				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					drainDelayed();
				}
				delayingNotifications = false;
			}
		}
		
		if (runHandler)
		{
			if (transcoderRunner != null)
				transcoderRunner.shutdown();
		}
    }
    
    /**
     * Closes the transcoder runner (held as type 4 while the name is empty), forces a flush of
     * pending packets, and then discards the published list, caches, config maps and counters,
     * including packetSeq and sorterSeq.
     */
    public void close()
    {
		boolean runHandler = true;
		if (delayingNotifications)
		{
			if (stream.getName().length() <= 0 && delayedHolders.size() <= 100)
			{
				addDelayed(new PacketizerDelayHolder(4));
				runHandler = false;
			}
			else
			{
				if (delayedHolders.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 61 + 115)+stream.getContextStr()+Base64.lastIndexOf(51 - -31, ""));
				}
				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					drainDelayed();
				}
				delayingNotifications = false;
			}
		}

		if (runHandler)
		{
			if (transcoderRunner != null)
				transcoderRunner.close();
		}
    	
    	// The flush runs before the lists are cleared, so pending packets are published once and
    	// then dropped with everything else.
    	maybeFlush(0, true);
    	packets.set(new ArrayList());
    	packetsCopy.set(new ArrayList());
    	lastKeyFramePacket.set(null);
    	metadataPacket.set(null);
		videoCodecConfigs.clear();
     	videoConfigCount = 0;
     	lastVideoConfigPacket.set(null);
     	audioCodecConfigs.clear();
     	audioConfigCount = 0;
     	lastAudioConfigPacket.set(null);
 
    	lastKeyFrame = null;
    	pendingPackets.clear();
    	packetSeq = 0;
    	sorterSeq = 0;

		lastReceivedAudioTC = -1;
		lastReceivedVideoTC = -1;
		lastReceivedDataTC = -1;
		
		lastSentAudioTC = -1;
		lastSentVideoTC = -1;
		lastSentDataTC = -1;

		lastFlushAudioTC = -1;
		lastFlushVideoTC = -1;
		lastFlushDataTC = -1;
		
        skipVideoTimecode = false;
        videoSyncStart = false;

		flushBaseTimecode = -1;
		flushBaseTime = -1;
		lastFlushTime = -1;		lastNotifyTime = -1;
		
		latestTimecode = -1;			lastFlushTimecode = -1;
		timecodeOffset = 0;
		
		maxTimecode.set(-1);
		maxPacketSeq.set(-1);
		
		stallCount = 0;
		packetsTrimmed = false;

        if (timecodeDebug != null)
        {
        	timecodeDebug = new PacketTimecodeDebug();
        }
    }
    
    public long getMaxTimecode()
    {
    	return maxTimecode.get();
    }
    
    public long getTimecodeOffset()
    {
    	return timecodeOffset;
    }

	/**
	 * Stores the newest received timecode of any type, clamped to 0 when none, under a global log
	 * key only when that key has no value yet.
	 */
	public void updateLoggingValues() 
	{
		long tc = Math.max(lastReceivedAudioTC, Math.max(lastReceivedVideoTC, lastReceivedDataTC));
		if (tc < 0)
			tc = 0;
		if (!WMSLoggerFactory.isGlobalLogValueSet(JSON.endsWith("", 66 + 73)))
			WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 647 / 103), new Long(tc));
	}
	
	public long getLastReceivedAudioTC()
	{
		return lastReceivedAudioTC;
	}

	public long getLastReceivedVideoTC()
	{
		return lastReceivedVideoTC;
	}
	
	public long getLastReceivedDataTC()
	{
		return lastReceivedDataTC;
	}

	public long getLastSentAudioTC()
	{
		return lastSentAudioTC;
	}

	public long getLastSentVideoTC()
	{
		return lastSentVideoTC;
	}
	
	public long getLastSentDataTC()
	{
		return lastSentDataTC;
	}

	public long getLastFlushAudioTC()
	{
		return lastFlushAudioTC;
	}

	public long getLastFlushVideoTC()
	{
		return lastFlushVideoTC;
	}
	
	public long getLastFlushDataTC()
	{
		return lastFlushDataTC;
	}

	public long getLastFlushTimecode()
	{
		return lastFlushTimecode;
	}

	public long getLastFlushRTTimecode()
	{
		return lastFlushRealTime;
	}
	
	public long getLastFlushTime()
	{
		return lastFlushTime;
	}

	/**
	 * Finds the config in effect at a timecode: an exact key, else the nearest earlier key, else
	 * the earliest key. With keys 0, 5000 and 9000, a lookup at 5000 returns 5000's entry, at 7000
	 * the 5000 entry, and at -100 the entry at 0. A null result can mean an empty map or a stored
	 * null marker.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
    	AMFPacket co = null;
    	Long t = new Long(timecode);
    	synchronized(audioCodecConfigs)
		{
	    	if (audioCodecConfigs.size() > 0)
	    	{
	    		SortedMap tailMap = audioCodecConfigs.tailMap(t);
	    		Long k;
	    		if (tailMap.size() > 0 && (k = (Long)tailMap.firstKey()).longValue() == timecode)
	    			co = (AMFPacket)tailMap.get(k);
	    		else
	    		{
	    			SortedMap headMap = audioCodecConfigs.headMap(t);
	    			if (headMap.size() > 0)
		        	{
		        		k = (Long)headMap.lastKey();
		        		co = (AMFPacket)headMap.get(k);
		        	}
	    			else
	    			{
	    				k = audioCodecConfigs.firstKey();
	    				co = (AMFPacket)audioCodecConfigs.get(k);
	    			}
	    		}
	    	}
		}
		return co;
	}

	/**
	 * Also becomes the last config, which makes the next config-less packet insert a null marker.
	 */
	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet)
	{
    	synchronized(audioCodecConfigs)
		{
    		audioCodecConfigs.put(new Long(timecode), packet);
			lastAudioConfigPacket.set(packet);
			audioConfigCount = audioCodecConfigs.size();
		}
	}
	
	/**
	 * Reads the NAL length size from the H.264 config in effect at the timecode; it stays 4 when
	 * there is no config, it is 5 bytes or shorter, or it does not decode.
	 */
	public int getNALUnitSizeLength(long timecode)
	{
		int nalLength = 4;
		AMFPacket videoCodecConfig = getVideoCodecConfigPacket(timecode);
		if (videoCodecConfig != null)
		{
			byte[] data = videoCodecConfig.getData();
			int dataSize = videoCodecConfig.getSize();
			if (data != null)
			{
				if (dataSize > 5)
				{
					H264CodecConfigInfo avcConfig = H264Utils.decodeAVCC(data, 5);
					if (avcConfig != null)
					{
						nalLength = avcConfig.nalUnitLen;
					}
				}
			}
		}
		return nalLength;
	}

	/**
	 * Same floor lookup with fallback to the earliest entry as getAudioCodecConfigPacket, over the
	 * video map.
	 */
	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
    	AMFPacket co = null;
    	Long t = new Long(timecode);
    	synchronized(videoCodecConfigs)
		{
	    	if (videoCodecConfigs.size() > 0)
	    	{
	    		SortedMap tailMap = videoCodecConfigs.tailMap(t);
	    		Long k;
	    		if (tailMap.size() > 0 && (k = (Long)tailMap.firstKey()).longValue() == timecode)
	    			co = (AMFPacket)tailMap.get(k);
	    		else
	    		{
	    			SortedMap headMap = videoCodecConfigs.headMap(t);
	    			if (headMap.size() > 0)
		        	{
		        		k = (Long)headMap.lastKey();
		        		co = (AMFPacket)headMap.get(k);
		        	}
	    			else
	    			{
	    				k = videoCodecConfigs.firstKey();
	    				co = (AMFPacket)videoCodecConfigs.get(k);
	    			}
	    		}
	    	}
		}
		return co;
	}
	
	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet)
	{
    	synchronized(videoCodecConfigs)
		{
    		videoCodecConfigs.put(new Long(timecode), packet);
			lastVideoConfigPacket.set(packet);
			videoConfigCount = videoCodecConfigs.size();
		}
	}

	/**
	 * Adds the cached merged metadata, when any, to the caller's list so a new reader receives it
	 * first.
	 */
	public void onStreamStart(List preppendPackets, long timecodeOffset)
	{
    	AMFPacket cachedMetaData = metadataPacket.get();
    	if (cachedMetaData != null)
    		preppendPackets.add(cachedMetaData);
	}

	/**
	 * Forces a flush only when unsorted packets are pending; with sorting on, pendingPackets stays
	 * empty, so this never flushes.
	 */
	public void flush()
	{
    	if (pendingPackets.size() > 0)
    		maybeFlush(0, true);
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return stream.getStreams().getLiveStreamPacketizer(stream.getName(), name, false);
	}
	
	/**
	 * Read under the video map's lock, the same lock addVideoData holds when it writes the id.
	 */
	public int getVideoCodecId()
	{
		int id;
		synchronized(videoCodecConfigs)
		{
			id = this.videoCodecId;
		}
		return id;
	}
	
	public int getAudioCodecId()
	{
		int id;
		synchronized(audioCodecConfigs)
		{
			id = this.audioCodecId;
		}
		return id;
	}
	
	public void setVideoCodecId(int videoCodecId)
	{
		synchronized(audioCodecConfigs)
		{
			this.videoCodecId = videoCodecId;
		}
	}
	
	public void setAudioCodecId(int audioCodecId)
	{
		synchronized(audioCodecConfigs)
		{
			this.audioCodecId = audioCodecId;
		}
	}
	
	/**
	 * Reports whether audio and video the caller expects have started. It scans the published list
	 * from the end for the newest non-config audio and video packets of at least 2 bytes. An
	 * expected type is ready only when its codec id is known, AAC or H.264 also has at least one
	 * stored config, and such a packet exists.
	 */
	public boolean isPublishStreamReady(boolean isExpectingAudio, boolean isExpectingVideo)
	{
		boolean isReady = true;
		AMFPacket lastAudioPacket = null;
		AMFPacket lastVideoPacket = null;
		// This call goes through getPlayPackets, so it also updates the lastSent timecodes as a
		// side effect.
		List packetCopy = getPlayPackets();
		if (packetCopy != null && packetCopy.size() > 0)
		{
			AMFPacket aPacket = null;
			// The scan stops as soon as both packets are found.
			for(int i=packetCopy.size()-1;i>=0;i--)
			{
				aPacket = (AMFPacket)packetCopy.get(i);
				int cType = aPacket.getType();
				if (cType == 8)
				{
					if (lastAudioPacket == null && aPacket.getSize() >= 2)
					{
						if (!FLVUtils.isAudioCodecConfig(aPacket))
							lastAudioPacket = aPacket;
					}
				}
				else if (cType == 9)
				{
					if (lastVideoPacket == null && aPacket.getSize() >= 2)
					{
						if (!FLVUtils.isVideoCodecConfig(aPacket))
							lastVideoPacket = aPacket;
					}
				}
				
				if (lastVideoPacket != null && lastAudioPacket != null)
					break;
			}
		}
		if (isExpectingAudio)
		{
			int codecId = getAudioCodecId();
			boolean isReadyTmp = false;
			
			if (codecId != -1)
			{
				isReadyTmp = true;
				if (codecId == 10)
				{
					synchronized(audioCodecConfigs)
					{
						isReadyTmp = audioCodecConfigs.size() > 0;
					}
				}
			}
			else
				isReadyTmp = false;

			// A known codec with configs is still not ready until a media packet has been
			// published.
			if (lastAudioPacket == null)
				isReadyTmp = false;

			isReady = isReady && isReadyTmp;
		}
		if (isExpectingVideo)
		{
			int videoCodecId = getVideoCodecId();
			boolean isReadyTmp = false;
			
			if (videoCodecId != -1)
			{
				isReadyTmp = true;
				if (videoCodecId == 7)
				{
					synchronized(videoCodecConfigs)
					{
						isReadyTmp = videoCodecConfigs.size() > 0;
					}
				}
			}
			else
				isReadyTmp = false;
			
			if (lastVideoPacket == null)
				isReadyTmp = false;
			
			isReady = isReady && isReadyTmp;
		}			
		
		return isReady;
	}
	
	public int getMaximumPacketsPerSecond()
	{
		return maxPacketsPerSecond;
	}
	
	public void setMaximumPacketsPerSecond(int maxPacketsPerSecond)
	{
		this.maxPacketsPerSecond = maxPacketsPerSecond;
	}
	
	/**
	 * Reference wall times and timecodes per type, taken from the first 30 packets of each, and
	 * the wall time of the last flush for gap logging.
	 */
	private class PacketTimecodeDebug
	{
		long videoWallTime = -1;
		long videoTimecode = -1;
		int videoCount = 0;
		long audioWallTime = -1;
		long audioTimecode = -1;
		int audioCount = 0;
		long dataWallTime = -1;
		long dataTimecode = -1;
		int dataCount = 0;
		long lastFlushTimecode = -1;
	}
	
	/**
	 * A held notification for drainDelayed; type uses the codes 1 to 5 listed there, and packet,
	 * timecode and isKey are set only by the constructors that take them.
	 */
	private class PacketizerDelayHolder
	{
		private int type = -1;
		private AMFPacket packet = null;
		private long timecode = -1;
		private boolean isKey = false;
		
		private PacketizerDelayHolder(int type)
		{
			this.type = type;
		}

		private PacketizerDelayHolder(int type, AMFPacket packet)
		{
			this.type = type;
			this.packet = packet;
		}
		
		private PacketizerDelayHolder(int type, AMFPacket packet, long timecode, boolean isKey)
		{
			this.type = type;
			this.packet = packet;
			this.timecode = timecode;
			this.isKey = isKey;
		}
	}
}
