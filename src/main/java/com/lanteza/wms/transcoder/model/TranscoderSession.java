/*
 * init builds all the stages; each source packet is then routed by type to the audio decoder, the
 * video decoder or every destination's data encoder. While the bitrate calculator is still
 * measuring, packets are held back, then sent on in arrival order. The session's own monitor
 * guards active, lastPacketTime and the pending list; the destination and worker maps have their
 * own locks and are mostly read through copies, so worker calls run without those locks. Nothing
 * is processed until init sets active, and shutdown clears active before stopping workers and
 * destroying the native instance, so late packets are dropped.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One live transcode of a source stream: the native transcoder instance, the audio, video and data stages and
 * the workers that decode, scale, encode and publish each destination of the template. Packets are held back
 * until the source bitrates are known (destinations may encode at ${SourceVideoBitrate}/${SourceAudioBitrate}).
 */
public class TranscoderSession
{
	/**
	 * The default cap returned by getDecoderVideoPendingFrameMax; nothing in this class changes
	 * the field set from it.
	 */
	public static final int DECODERVIDEOPENDINGFRAMEMAX = 120;

	private LiveStreamTranscoder liveStreamTranscoder = null;
	private TranscoderStream transcoderStream = null;
	private TranscoderSessionNative nativeSession = null;
	private long nativeObj = 0;
	private boolean active = false;
	/**
	 * Stays -1 until the first packet, so isSessionActive is false for any non-negative time
	 * before then.
	 */
	private long lastPacketTime = -1;
	private int decoderVideoPendingFrameMax = DECODERVIDEOPENDINGFRAMEMAX;

	private TranscoderSessionBitrateCalculator bitrateCalculator = new TranscoderSessionBitrateCalculator();
	/**
	 * Packets seen while the calculator is still measuring; the list is swapped for a new one when
	 * they are released.
	 */
	private List<AMFPacket> pendingPackets = new ArrayList<AMFPacket>();

	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderSessionAudio sessionAudio = null;
	private TranscoderSessionData sessionData = new TranscoderSessionData();
	private TranscoderPacketSorterSession packetSorter = null;

	/**
	 * Insertion order matters: init's second pass relies on it to pair each destination with the
	 * encoder workers created for it in the first pass.
	 */
	private Map<String, TranscoderSessionDestination> sessionDestinations = new LinkedHashMap<String, TranscoderSessionDestination>();
	private Map<String, TranscoderWorkerSortAdder> sortAdderWorkers = new HashMap<String, TranscoderWorkerSortAdder>();
	private Map<String, TranscoderWorkerDataEncoder> dataEncoderWorkers = new LinkedHashMap<String, TranscoderWorkerDataEncoder>();
	/**
	 * Indexed by position, not name: one worker per destination that has video, in destination
	 * order.
	 */
	private List<TranscoderWorkerVideoEncoder> videoEncoderWorkers = new ArrayList<TranscoderWorkerVideoEncoder>();
	private List<TranscoderWorkerAudioEncoder> audioEncoderWorkers = new ArrayList<TranscoderWorkerAudioEncoder>();
	private TranscoderWorkerVideoDecoder videoDecoderWorker = null;
	private TranscoderWorkerVideoScaler videoScalerWorker = null;
	private TranscoderWorkerAudioDecoder audioDecoderWorker = null;

	/**
	 * Keys are contextType and contextIndex written together as a string, e.g. 2 and 5 give "25".
	 * Callers of addLogContextMap must build keys the same way.
	 */
	private Map<String, String> logContextMap = new HashMap<String, String>();

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcoderStream = transcoderStream;

		// a VOD transcoder (type 2) only holds the template; TranscoderVODEncoder does its encoding
		if (liveStreamTranscoder.getTranscoderType() != 1)
			return;

		// If the native instance cannot be created or initialised, the error is logged and active
		// stays false, and no stage or worker is built.
		try
		{
			nativeSession = new TranscoderSessionNative();
			nativeObj = nativeSession.createInstance();
			nativeSession.setNativeLibPath(nativeObj, Bootstrap.getNativeLibPath());
			nativeSession.initInstance(nativeObj);
			doNativeLogging();
		}
		catch (Throwable e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error("TranscoderSession.init[" + liveStreamTranscoder.getContextStr() + "]: native transcoder not available: " + e.toString());
			return;
		}

		bitrateCalculator.init(liveStreamTranscoder, transcoderStream);
		sessionVideo = new TranscoderSessionVideo(liveStreamTranscoder.getVideoDecodingBuffers(), liveStreamTranscoder.getVideoEncodingBuffers());
		sessionAudio = new TranscoderSessionAudio(liveStreamTranscoder.getAudioDecodingBuffers());
		// packetSorter stays null when sorting is off, which close checks for.
		if (liveStreamTranscoder.isSortPackets())
			packetSorter = new TranscoderPacketSorterSession(liveStreamTranscoder.getSortBufferSize(), liveStreamTranscoder.getSortFlushInterval());

		// create every stage first: the workers look each other up when they init
		for (TranscoderStreamDestination destination : transcoderStream.getDestinations())
		{
			// A disabled destination gets no entry in any map or list.
			if (!destination.isEnable())
				continue;
			String name = destination.getName();
			TranscoderSessionDestination sessionDestination = new TranscoderSessionDestination(this, destination);
			sessionDestinations.put(name, sessionDestination);
			liveStreamTranscoder.notifySessionDestinationCreate(sessionDestination);
			sortAdderWorkers.put(name, new TranscoderWorkerSortAdder());

			if (destination.getVideo() != null)
			{
				TranscoderSessionVideoEncode videoEncode = new TranscoderSessionVideoEncode(sessionDestination, destination.getVideo());
				sessionVideo.addEncode(name, videoEncode, destination.getVideo().isPassThrough());
				liveStreamTranscoder.notifySessionVideoEncodeCreate(videoEncode);
				videoEncoderWorkers.add(new TranscoderWorkerVideoEncoder());
			}
			if (destination.getAudio() != null)
			{
				TranscoderSessionAudioEncode audioEncode = new TranscoderSessionAudioEncode(sessionDestination, destination.getAudio());
				sessionAudio.addEncode(name, audioEncode, destination.getAudio().isPassThrough());
				liveStreamTranscoder.notifySessionAudioEncodeCreate(audioEncode);
				audioEncoderWorkers.add(new TranscoderWorkerAudioEncoder());
			}
			// Every enabled destination gets a data stage and a data encoder worker, even when
			// getData() is null; video and audio stages are only built when configured.
			TranscoderSessionDataEncode dataEncode = new TranscoderSessionDataEncode(sessionDestination, destination.getData());
			sessionData.putEncode(name, dataEncode);
			liveStreamTranscoder.notifySessionDataEncodeCreate(dataEncode);
			dataEncoderWorkers.put(name, new TranscoderWorkerDataEncoder());
		}
		videoDecoderWorker = new TranscoderWorkerVideoDecoder();
		videoScalerWorker = new TranscoderWorkerVideoScaler();
		audioDecoderWorker = new TranscoderWorkerAudioDecoder();

		// These counters walk the worker lists in the order the first pass filled them. For
		// example, with destinations A (video), B (audio only) and C (video), A takes video worker
		// 0 and C takes video worker 1.
		int videoIndex = 0;
		int audioIndex = 0;
		for (TranscoderSessionDestination sessionDestination : sessionDestinations.values())
		{
			TranscoderStreamDestination destination = sessionDestination.getDestination();
			String name = destination.getName();
			sortAdderWorkers.get(name).init(liveStreamTranscoder, destination);
			if (destination.getVideo() != null)
			{
				videoEncoderWorkers.get(videoIndex++).init(liveStreamTranscoder, destination.getVideo());
				liveStreamTranscoder.notifySessionVideoEncodeInit(sessionVideo.getEncode(name));
			}
			if (destination.getAudio() != null)
			{
				audioEncoderWorkers.get(audioIndex++).init(liveStreamTranscoder, destination.getAudio());
				liveStreamTranscoder.notifySessionAudioEncodeInit(sessionAudio.getEncode(name));
			}
			dataEncoderWorkers.get(name).init(liveStreamTranscoder, destination.getData());
			liveStreamTranscoder.notifySessionDataEncodeInit(sessionData.getEncode(name));
		}
		// The decoders and scaler are initialised after every encoder, from the source's video and
		// audio settings.
		TranscoderStreamSource source = transcoderStream.getSource();
		videoDecoderWorker.init(liveStreamTranscoder, source.getVideo());
		videoScalerWorker.init(liveStreamTranscoder, source.getVideo());
		audioDecoderWorker.init(liveStreamTranscoder, source.getAudio());

		IMediaStream stream = liveStreamTranscoder.getStream();
		// Without a stream yet, destinations are not initialised here.
		if (stream != null)
		{
			for (TranscoderSessionDestination sessionDestination : sessionDestinations.values())
				sessionDestination.init(stream);
		}

		// active is set last, under the session lock, so handlePacket never sees a half-built
		// session.
		synchronized (this)
		{
			active = true;
		}
	}

	public synchronized boolean isActive()
	{
		return active;
	}

	// true while the session runs and got a packet at or after the given time (System.currentTimeMillis())
	public synchronized boolean isSessionActive(long state)
	{
		return active && lastPacketTime >= state;
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		List<AMFPacket> packets = null;
		synchronized (this)
		{
			if (!active)
				return;
			// This is stamped before the early return below, so held packets still count for
			// isSessionActive.
			lastPacketTime = System.currentTimeMillis();
			if (bitrateCalculator.isCalculating())
			{
				bitrateCalculator.handlePacket(stream, packet);
				pendingPackets.add(packet);
				// The calculator may finish on this very packet; it is then already in the pending
				// list and goes out with the rest.
				if (bitrateCalculator.isCalculating())
					return;
				packets = pendingPackets;
				pendingPackets = new ArrayList<AMFPacket>();
			}
		}

		// Dispatch happens outside the session lock. When the calculator has just finished,
		// destination bitrates are set before any held packet reaches a worker, and the held
		// packets go out in arrival order.
		if (packets != null)
		{
			applySourceBitrates();
			for (AMFPacket pendingPacket : packets)
				dispatchPacket(stream, pendingPacket);
		}
		else
			dispatchPacket(stream, packet);

		// This runs after a packet is dispatched, not while packets are still held.
		if (liveStreamTranscoder.getTranscoderType() == 1)
			transcoderStream.getNameGroups().checkRediness(liveStreamTranscoder);
	}

	private final void dispatchPacket(IMediaStream stream, AMFPacket packet)
	{
		switch (packet.getType())
		{
			case 8:
				audioDecoderWorker.handlePacket(stream, packet);
				break;
			case 9:
				videoDecoderWorker.handlePacket(stream, packet);
				break;
			// Types 15 and 18 are copied to every destination's data encoder; any type other than
			// 8, 9, 15 or 18 is dropped.
			case 15:
			case 18:
				for (TranscoderWorkerDataEncoder dataEncoder : copyDataEncoderWorkers())
					dataEncoder.addPassThroughPacket(packet);
				break;
		}
	}

	// destinations set to encode at the source bitrate get the measured one
	private final void applySourceBitrates()
	{
		long videoBitrate = bitrateCalculator.getVideoBitrate();
		long audioBitrate = bitrateCalculator.getAudioBitrate();
		liveStreamTranscoder.notifyCalculateSourceVideoBitrate(videoBitrate);
		liveStreamTranscoder.notifyCalculateSourceAudioBitrate(audioBitrate);

		for (TranscoderSessionDestination sessionDestination : sessionDestinations.values())
		{
			TranscoderStreamDestination destination = sessionDestination.getDestination();
			applySourceBitrate(destination.getVideo(), TranscoderStream.VIDEOBITRATE_PLACEHOLDER, videoBitrate);
			applySourceBitrate(destination.getAudio(), TranscoderStream.AUDIOBITRATE_PLACEHOLDER, audioBitrate);
		}
	}

	private final void applySourceBitrate(TranscoderStreamDestinationBase destination, String placeholder, long sourceBitrate)
	{
		if (destination == null || destination.getBitrateStr() == null)
			return;
		// For example, a measured 1500000 with a bitrate string that is just the placeholder gives
		// 1500000; a plain "800000" is parsed as is.
		String bitrateStr = destination.getBitrateStr().replace(placeholder, Long.toString(sourceBitrate)).trim();
		try
		{
			destination.setBitrate(Integer.parseInt(bitrateStr));
		}
		catch (NumberFormatException e)
		{
			destination.setBitrate((int)sourceBitrate);
		}
	}

	public void handleOnMetadata(IMediaStream stream, AMFPacket packet, long timecode, boolean doModify)
	{
		synchronized (this)
		{
			if (!active)
				return;
			// onMetaData is inspected while measuring, but unlike media packets it is not held
			// back: it goes to the data encoders at once.
			if (bitrateCalculator.isCalculating())
				bitrateCalculator.inspectOnMetaData(stream, packet);
		}
		for (TranscoderWorkerDataEncoder dataEncoder : copyDataEncoderWorkers())
			dataEncoder.addPassThroughOnMetadataPacket(packet, timecode, doModify);
	}

	public void resetStream(IMediaStream stream)
	{
		// sessionVideo is null when init stopped early, hence the check.
		if (sessionVideo != null)
			sessionVideo.setWaitForKeyFrame(true);
		for (TranscoderSessionDestination sessionDestination : copySessionDestinations())
			sessionDestination.reset();
	}

	public void close(IMediaStream stream)
	{
		// Flushing first hands the packets still held in the sorter to their senders before the
		// destinations close.
		if (packetSorter != null)
			packetSorter.flush();
		for (TranscoderSessionDestination sessionDestination : copySessionDestinations())
			sessionDestination.close();
	}

	public void shutdown(IMediaStream stream)
	{
		synchronized (this)
		{
			// Clearing active under the lock makes a second shutdown a no-op and turns away
			// packets that arrive afterwards.
			if (!active)
				return;
			active = false;
		}

		List<TranscoderWorkerBase> workers = new ArrayList<TranscoderWorkerBase>();
		workers.add(videoDecoderWorker);
		workers.add(videoScalerWorker);
		workers.add(audioDecoderWorker);
		workers.addAll(videoEncoderWorkers);
		workers.addAll(audioEncoderWorkers);
		workers.addAll(copyDataEncoderWorkers());
		synchronized (sortAdderWorkers)
		{
			workers.addAll(sortAdderWorkers.values());
		}
		// Every worker stops before any destination shuts down, and the native instance is
		// destroyed last.
		for (TranscoderWorkerBase worker : workers)
			worker.shutdown();

		for (TranscoderSessionDestination sessionDestination : copySessionDestinations())
			sessionDestination.shutdown();

		try
		{
			nativeSession.destroyInstance(nativeObj);
			// Reads the native log lines that are still left.
			doNativeLogging();
		}
		catch (Throwable e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error("TranscoderSession.shutdown: " + e.toString());
		}
	}

	// hands the native transcoder's log lines to the log, tagged with the destination they belong to
	public void doNativeLogging()
	{
		List<TranscoderLogStatement> logStatements = new ArrayList<TranscoderLogStatement>();
		nativeSession.getLogStatements(nativeObj, logStatements);
		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
		for (TranscoderLogStatement logStatement : logStatements)
		{
			String label;
			synchronized (logContextMap)
			{
				// A negative contextType or an unmapped key leaves the line unlabelled.
				label = logStatement.contextType >= 0 ? logContextMap.get(logStatement.contextType + "" + logStatement.contextIndex) : null;
			}
			String statement = (label == null ? "" : "[" + label + "] ") + logStatement.statement;
			// Levels outside 1 to 5 are not logged.
			switch (logStatement.level)
			{
				case 1:
					logger.debug(statement);
					break;
				case 2:
					logger.info(statement);
					break;
				case 3:
					logger.warn(statement);
					break;
				case 4:
					logger.error(statement);
					break;
				case 5:
					logger.fatal(statement);
					break;
			}
		}
	}

	public void addLogContextMap(String key, String label)
	{
		synchronized (logContextMap)
		{
			logContextMap.put(key, label);
		}
	}

	/**
	 * Copies under the map's lock, so callers iterate and call workers without holding it.
	 */
	private final List<TranscoderWorkerDataEncoder> copyDataEncoderWorkers()
	{
		synchronized (dataEncoderWorkers)
		{
			return new ArrayList<TranscoderWorkerDataEncoder>(dataEncoderWorkers.values());
		}
	}

	private final List<TranscoderSessionDestination> copySessionDestinations()
	{
		synchronized (sessionDestinations)
		{
			return new ArrayList<TranscoderSessionDestination>(sessionDestinations.values());
		}
	}

	public LiveStreamTranscoder getLiveStreamTranscoder()
	{
		return liveStreamTranscoder;
	}

	public TranscoderSessionNative getNativeSession()
	{
		return nativeSession;
	}

	public long getNativeObj()
	{
		return nativeObj;
	}

	public int getDecoderVideoPendingFrameMax()
	{
		return decoderVideoPendingFrameMax;
	}

	public TranscoderSessionVideo getSessionVideo()
	{
		return sessionVideo;
	}

	public TranscoderSessionAudio getSessionAudio()
	{
		return sessionAudio;
	}

	public TranscoderSessionData getSessionData()
	{
		return sessionData;
	}

	public TranscoderPacketSorterSession getPacketSorter()
	{
		return packetSorter;
	}

	public TranscoderSessionDestination getSessionDestination(String name)
	{
		synchronized (sessionDestinations)
		{
			return sessionDestinations.get(name);
		}
	}

	public TranscoderWorkerSortAdder getSortAdderWorker(String name)
	{
		synchronized (sortAdderWorkers)
		{
			return sortAdderWorkers.get(name);
		}
	}

	public TranscoderWorkerDataEncoder getDataEncoderWorker(String name)
	{
		synchronized (dataEncoderWorkers)
		{
			return dataEncoderWorkers.get(name);
		}
	}

	/**
	 * Returns the list itself, not a copy.
	 */
	public List<TranscoderWorkerVideoEncoder> getVideoEncoderWorkers()
	{
		return videoEncoderWorkers;
	}

	public List<TranscoderWorkerAudioEncoder> getAudioEncoderWorkers()
	{
		return audioEncoderWorkers;
	}

	public TranscoderWorkerVideoDecoder getVideoDecoderWorker()
	{
		return videoDecoderWorker;
	}

	public TranscoderWorkerVideoScaler getVideoScalerWorker()
	{
		return videoScalerWorker;
	}

	public TranscoderWorkerAudioDecoder getAudioDecoderWorker()
	{
		return audioDecoderWorker;
	}
}
