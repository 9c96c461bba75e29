/*
 * Collects one media track's samples for a QuickTime-style output file and builds its sample
 * tables as the samples arrive. addPacket queues a reference to each packet's bytes and reports
 * the packet to the shared QTWriterContext in the context's timescale. It also feeds sync, size,
 * composition-offset and duration entries to the six table objects created in the constructor.
 * flush writes the queued packets as one chunk at the output's current position and records that
 * chunk's offset and sample-to-chunk row, and a final flush closes the run-length tables. Sample
 * and chunk numbers and durations are added on top of the append values carried over from an
 * existing file's segment.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigVideo;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class QTWriterContextTrack
{
	/**
	 * Track kinds chosen at construction; TRACK_UNKNOWN matches none of the isVideo, isAudio or
	 * isData tests.
	 */
	public static final int TRACK_UNKNOWN = -1;
	public static final int TRACK_VIDEO = 0;
	public static final int TRACK_AUDIO = 1;
	public static final int TRACK_DATA = 2;
	
	/**
	 * Sample codes; the constructor picks H264, AAC or AMF0 from the track type, and setSampleType
	 * can replace that choice.
	 */
	public static final int SAMPLE_UNKNOWN = -1;
	public static final int SAMPLE_H264 = 0;
	public static final int SAMPLE_AAC = 1;
	public static final int SAMPLE_MP3 = 2;
	public static final int SAMPLE_AMF0 = 3;
	public static final int SAMPLE_AMF3 = 4;
	public static final int SAMPLE_SPEEX = 5;
	
	public static final String DATATYPE_AMF0 = "";
	public static final String DATATYPE_AMF3 = "";

	/**
	 * Negative means unset, so getWidth and getHeight fall back to the video codec configs.
	 */
	private int width = -1;
	private int height = -1;

	private int trackType = TRACK_UNKNOWN;
	private int sampleType = SAMPLE_H264;
	private QTWriterContext context = null;
	/**
	 * Units per second for this track's timestamps, 90000 by default; addPacket and getDuration
	 * convert between it and the context's timescale.
	 */
	private long timescale = 90000;
	private long chunkCount = 0;
	private long sampleCount = 0;				// sample count for current segment

	private long audESDSBufferSize = 0;
	private long audESDSMaxRate = 0;
	private long audESDSAvgRate = 0;
	
	/**
	 * -1 until the first packet arrives, so the first packet adds no duration entry.
	 */
	private long lastTimestamp = -1;
	/**
	 * Set to the latest packet timestamp on each addPacket, and grows by the last duration in a
	 * final flush.
	 */
	private long durationAccumulator = 0;		// duration for current segment
	/**
	 * Gap between the last two packets; it is reused as the last sample's duration at the final
	 * flush, and stays -1 if only one packet came.
	 */
	private long lastDuration = -1;
	
	/**
	 * Packets queued since the last flush; they hold the caller's arrays rather than copies, so
	 * those bytes must stay unchanged until flush writes them.
	 */
	private List<PacketHolder> packets = new ArrayList<PacketHolder>();
	
	private QTWriterTmpItem trakAtomTmpItem = null;	// Item reference for saving trak atom to tmp file

	// state variables for expanding a segment
	private long appendDuration = -1;
	/**
	 * Samples and chunks already in the segment being extended; they are added to the 1-based
	 * sample and chunk numbers written to stss and stsc.
	 */
	private long appendSampleCount = 0;
	private long appendChunkCount = 0;


	private QTWriterContextTrackCTTS ctts = null;	// Composition Time to Sample
	private QTWriterContextTrackSTCO stco = null;	// Sample Table - Chunk Offset 
	private QTWriterContextTrackSTSC stsc = null;	// Sample Table - Sample to Chunk
	private QTWriterContextTrackSTSS stss = null;	// Sample Table - Sync Sample
	private QTWriterContextTrackSTSZ stsz = null;	// Sample Table - Sample Size
	private QTWriterContextTrackSTTS stts = null;	// Sample Table - Timecode to Sample

	/**
	 * Sample descriptions in order; stsc rows use the list's current size as the description
	 * index, so the latest config applies to new chunks.
	 */
	private List<QTWriterTrackCodecConfig> codecConfigs = new ArrayList<QTWriterTrackCodecConfig>();

	/**
	 * Slice of a caller's array: bytes from offset to offset+size-1 are written to the output at
	 * flush.
	 */
	class PacketHolder
	{
		public byte[] buffer = null;
		public int offset = 0;
		public int size = 0;
		
		public PacketHolder(byte[] buffer, int offset, int size)
		{
			this.buffer = buffer;
			this.offset = offset;
			this.size = size;
			
		}
	}
	

	public QTWriterContextTrack(QTWriterContext context, int trackType)
	{
		this.context = context;
		this.trackType = trackType;

		// Unknown track types keep the SAMPLE_H264 default.
		switch (this.trackType)
		{
			case TRACK_VIDEO:
				sampleType = SAMPLE_H264;
				break;
				
			case TRACK_AUDIO:
				sampleType = SAMPLE_AAC;
				break;
				
			case TRACK_DATA:
				sampleType = SAMPLE_AMF0;
				break;
		}
		
		// Each table keeps a back reference to this track so it can reach the context's tmp file
		// when its blocks fill.
		this.ctts = new QTWriterContextTrackCTTS(this);
		this.stco = new QTWriterContextTrackSTCO(this);
		this.stsc = new QTWriterContextTrackSTSC(this);
		this.stss = new QTWriterContextTrackSTSS(this);
		this.stsz = new QTWriterContextTrackSTSZ(this);
		this.stts = new QTWriterContextTrackSTTS(this);
	}

	/**
	 * Sums what each config reports from getItemCount, which need not equal the number of configs.
	 */
	public int getCodecConfigCount()
	{
		int count = 0;
		for(QTWriterTrackCodecConfig config : codecConfigs)
		{
			count = count + config.getItemCount();
		}
		return count;
	}
	
	public List<QTWriterTrackCodecConfig> getCodecConfigs()
	{
		// Returns a new list, so callers can't add to or remove from the track's own list; the
		// config objects themselves are shared.
		List<QTWriterTrackCodecConfig> rc = new ArrayList<QTWriterTrackCodecConfig>();
		rc.addAll(codecConfigs);
		return rc;
	}

	/**
	 * Keeps the given list itself, so later changes the caller makes to it show up here.
	 */
	public void setCodecConfigs(List<QTWriterTrackCodecConfig> codecConfigs)
	{
		this.codecConfigs = codecConfigs;
	}

	public void addCodecConfig(QTWriterTrackCodecConfig codecConfig)
	{
		addCodecConfig(codecConfig, true);
	}
	
	/**
	 * Only the last config is compared, so A, B, A gives three entries while A, A gives one;
	 * passing false always appends.
	 */
	public void addCodecConfig(QTWriterTrackCodecConfig codecConfig, boolean bCheckForDuplicates)
	{
		boolean bAddNewCodecConfig = true;
		
		int codecConfigsSize = codecConfigs.size();
		int lastIndex = codecConfigsSize - 1;
		
		if (lastIndex >= 0 && bCheckForDuplicates)
		{
			QTWriterTrackCodecConfig lastCodecConfig = codecConfigs.get(lastIndex);
			
			if (lastCodecConfig.equals(codecConfig))
				bAddNewCodecConfig = false;
		}
		
		if (bAddNewCodecConfig)
			codecConfigs.add(codecConfig);
	}
	
	public QTWriterContextTrackCTTS getCTTS()
	{
		return ctts;
	}
	
	public QTWriterContextTrackSTCO getSTCO()
	{
		return stco;
	}
	
	public QTWriterContextTrackSTSC getSTSC()
	{
		return stsc;
	}
	
	public QTWriterContextTrackSTSS getSTSS()
	{
		return stss;
	}
	
	public QTWriterContextTrackSTSZ getSTSZ()
	{
		return stsz;
	}
	
	public QTWriterContextTrackSTTS getSTTS()
	{
		return stts;
	}

	public boolean isVideo()
	{
		return (trackType == TRACK_VIDEO);
	}

	public boolean isAudio()
	{
		return (trackType == TRACK_AUDIO);
	}

	public boolean isData()
	{
		return (trackType == TRACK_DATA);
	}

	public int getTrackType()
	{
		return trackType;
	}

	public void setTrackType(int trackType)
	{
		this.trackType = trackType;
	}

	public QTWriterContext getContext()
	{
		return context;
	}

	public void setContext(QTWriterContext context)
	{
		this.context = context;
	}


	/**
	 * Build a serialized AMF data packet carrying the given time offset.
	 */
	public byte[] getOnTimeCoordInfoPacket(double timeOffset)
	{
		// Builds a two-item AMF list, a string followed by an object whose single entry holds
		// timeOffset, and serializes it; if that fails, the error is logged and null is returned.
		byte[] buffer = null;
		
		try
		{
			AMFDataObj infoObj = new AMFDataObj();
			infoObj.put(Base64.lastIndexOf(55 * 11, ""), new AMFDataItem(timeOffset));

			AMFDataList dataList = new AMFDataList();
			dataList.add(new AMFDataItem(Base64.lastIndexOf(-22 - -60, "")));
			dataList.add(infoObj);
			
			buffer = dataList.serialize(0);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(JSON.endsWith("", 31 * 5)+context.getOutPath()+Base64.lastIndexOf(-18 - -27, "")+e.toString());
		}
		
		return buffer;
	}
	

	public void addPacket(RandomAccessFile out, byte[] packetBuffer, int packetBufferOffset, int packetSize, boolean isSyncSample, long timestamp)
	{
		// Delegates with a composition offset of 0.
		addPacket(out, packetBuffer, packetBufferOffset, packetSize, isSyncSample, timestamp, 0);
	}
	
	public void addPacket(RandomAccessFile out, byte[] packetBuffer, int packetBufferOffset, int packetSize, boolean isSyncSample, long timestamp, long timeOffset)
	{
		// Stores a reference only; the bytes are copied to the output at flush.
		packets.add(new PacketHolder(packetBuffer, packetBufferOffset, packetSize));
		
		// Rescales to the context's timescale: timestamp 180000 at 90000 with a context timescale
		// of 1000 gives 2000. Multiplying first keeps precision but needs timestamp times the
		// context timescale to fit in a long.
		long contextTimestamp = timestamp * context.getTimescale() / timescale;

		context.addPacket(out, packetSize, contextTimestamp);


		// Sync sample numbers are 1-based and count appended samples: the first packet after 10
		// carried-over samples is sample 11.
		if (isSyncSample)
			stss.addSyncSample(appendSampleCount + sampleCount + 1);

		stsz.addSize(packetSize);
		ctts.addOffset(timeOffset);

		
		// Each duration is the gap to the previous packet, so entries lag one packet behind;
		// timestamps 0, 3000, 6000 add 3000 and 3000 here, and the final flush adds the third.
		if (lastTimestamp != -1)
		{
			lastDuration = timestamp - lastTimestamp;
			stts.addDuration(lastDuration);
		}
		
		lastTimestamp = timestamp;
		// Holds the last timestamp, not a sum; a final flush adds the last duration, giving 6000 +
		// 3000 = 9000 in the example above.
		durationAccumulator = lastTimestamp;
		
		sampleCount++;
	}
	
	public void flush(RandomAccessFile out, boolean isFinal)
	{
		// With nothing queued no chunk row is added, so flushing an empty interval adds no offset.
		if (packets.size() > 0)
		{
			long filePos = 0;
			
			try
			{
				// The chunk starts where the output is positioned now, and the packets are written
				// right after it in queue order.
				filePos = out.getFilePointer();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(Base64.lastIndexOf(71 - 44, "")+context.getOutPath()+Base64.lastIndexOf(27 * 59, "")+e.toString());
			}

			// If the position can't be read, the chunk offset is recorded as 0.
			stco.addOffset(filePos);
			// Chunk numbers are 1-based across appended and new chunks; samples per chunk is the
			// queue length, and the description index is the config count at this moment.
			stsc.addChunk(appendChunkCount + chunkCount + 1, packets.size(), codecConfigs.size());

			for(PacketHolder packet : packets)
			{
				try
				{
					// A failed write is logged and the remaining packets are still written.
					out.write(packet.buffer, packet.offset, packet.size);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(JSON.endsWith("", 33 * 23)+context.getOutPath()+JSON.endsWith("", 98 - 28)+e.toString());
				}
			}

			chunkCount++;
			// Clearing the queue drops the references to the caller's arrays.
			packets.clear();
		}
		
		// The final flush must add the last duration before stts.flush writes the pending run;
		// when no gap is known, a 0 duration is added so stts still gets an entry.
		if (isFinal)
		{
			if (lastDuration != -1)
			{
				stts.addDuration(lastDuration);
				durationAccumulator += lastDuration;
			}
			else
			{
				stts.addDuration(0);
			}

			// Writes each run-length table's pending run; the simple tables do nothing here and
			// keep their partial block in memory, which getBlock still returns.
			ctts.flush();
			stco.flush();
			stsc.flush();
			stss.flush();
			stsz.flush();
			stts.flush();
		}
	}
	
	public long getDuration()
	{
		// The carried-over duration is in the context's timescale and is rescaled first: 5000 at
		// 1000 becomes 450000 at 90000, then the current segment's duration is added.
		return ((context.getAppendDuration() * timescale / context.getTimescale()) + durationAccumulator);
	}

	public long getDuration(long relTimescale)
	{
		// Converts to relTimescale: 900000 at 90000 becomes 10000 at 1000.
		return (getDuration() * relTimescale / timescale);
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}
	
	public long millisToTimecode(long millis)
	{
		// 40 ms at 90000 gives 3600; integer division truncates any fraction.
		return (millis * timescale / 1000);
	}

	public long getTotalSampleCount()
	{
		// Carried-over samples plus those added in this segment; getSampleCount returns only the
		// latter.
		return (appendSampleCount + sampleCount);
	}

	public long getSampleCount()
	{
		return sampleCount;
	}

	public int getSampleType()
	{
		return sampleType;
	}

	public void setSampleType(int sampleType)
	{
		this.sampleType = sampleType;
	}

	public long getAudESDSBufferSize()
	{
		return audESDSBufferSize;
	}

	public void setAudESDSBufferSize(long audESDSBufferSize)
	{
		this.audESDSBufferSize = audESDSBufferSize;
	}

	public long getAudESDSMaxRate()
	{
		return audESDSMaxRate;
	}

	public void setAudESDSMaxRate(long audESDSMaxRate)
	{
		this.audESDSMaxRate = audESDSMaxRate;
	}

	public long getAudESDSAvgRate()
	{
		return audESDSAvgRate;
	}

	public void setAudESDSAvgRate(long audESDSAvgRate)
	{
		this.audESDSAvgRate = audESDSAvgRate;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public int getWidth()
	{
		// An explicit width wins; otherwise the first video config with a non-negative width is
		// used, or 0 when none has one.
		if (width >= 0)
			return width;
		
		int width = 0;
		for(QTWriterTrackCodecConfig config : codecConfigs)
		{
			if (config instanceof QTWriterTrackCodecConfigVideo)
			{
				if (((QTWriterTrackCodecConfigVideo)config).getVideoWidth() >= 0)
				{
					width = ((QTWriterTrackCodecConfigVideo)config).getVideoWidth();
					break;
				}
			}
		}
		return width;
	}
	
	public int getHeight()
	{
		// Same fallback rule as getWidth, using video heights.
		if (height >= 0)
			return height;

		int height = 0;
		for(QTWriterTrackCodecConfig config : codecConfigs)
		{
			if (config instanceof QTWriterTrackCodecConfigVideo)
			{
				if (((QTWriterTrackCodecConfigVideo)config).getVideoHeight() >= 0)
				{
					height = ((QTWriterTrackCodecConfigVideo)config).getVideoHeight();
					break;
				}
			}
		}
		return height;
	}
	
	public QTWriterTmpItem getTrakAtomTmpItem()
	{
		return trakAtomTmpItem;
	}

	public void setTrakAtomTmpItem(QTWriterTmpItem trakAtomTmpItem)
	{
		this.trakAtomTmpItem = trakAtomTmpItem;
	}

	public long getAppendDuration()
	{
		return appendDuration;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public long getAppendSampleCount()
	{
		return appendSampleCount;
	}

	public void setAppendSampleCount(long appendSampleCount)
	{
		this.appendSampleCount = appendSampleCount;
	}

	public long getAppendChunkCount()
	{
		return appendChunkCount;
	}

	public void setAppendChunkCount(long appendChunkCount)
	{
		this.appendChunkCount = appendChunkCount;
	}
}
