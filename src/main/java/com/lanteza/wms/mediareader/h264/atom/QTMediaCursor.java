/*
 * Walks a track's samples one at a time, turning the track's sample tables into per-sample
 * timecode, file offset, size, key-frame flag, composition offset and sample description. init
 * copies the tables from the track's stbl and mdia atoms and counts the samples; moveToSample,
 * moveNextSample and movePrevSample then set current.sample and call updateCursor, which fills the
 * rest. Lookups keep resume caches and sparse TreeMap indexes that they fill as they scan, so
 * nearby or forward access avoids rescanning from the first table entry. All of this is mutable
 * instance state, so one instance should not be shared across threads.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.util.JSON;

import java.util.SortedMap;
import java.util.TreeMap;

public class QTMediaCursor implements IQTMediaCursor
{
	
	/**
	 * Mode values for findKeySample; any other mode, KEY_CLOSESTS included, picks the nearer key
	 * frame.
	 */
	public static final int KEY_UP = 0x01;
	public static final int KEY_DOWN = 0x02;
	public static final int KEY_CLOSESTS = 0x03;
	/**
	 * Cursor sample numbers are 0-based while sync sample entries are 1-based; this is the shift
	 * between them.
	 */
	public static final int KEYOFFSET = 1;
	
	// used by setCursorType
	public static final int TYPE_FULL = 0;
	public static final int TYPE_SIZES = 1;
	public static final int TYPE_TIMECODES = 2;
	
	/**
	 * A time index entry is recorded at each time-to-sample entry whose position is a multiple of
	 * this or of indexStep.
	 */
	public static final int SAMPLEINDEXFREQ = 128;
	/**
	 * A chunk index entry is recorded at each sample-to-chunk entry whose position is a multiple
	 * of this.
	 */
	public static final int CHUNKINDEXFREQ = 128;
	
	private QTAtomtrak atom = null;
	private long fixedSampleSize = 0;
	/**
	 * Rows of (sample count, duration per sample), read with column 0 and column 1.
	 */
	private IFastIntBuffer timeToSample = null;
	private long timeToSampleCount = 0;
	/**
	 * Set only when there is exactly one time-to-sample entry, which lets timecode math become a
	 * plain multiply or divide.
	 */
	private int constantDuration = -1;
	/**
	 * Sorted 1-based sample numbers of key frames, searched with binarySearch.
	 */
	private IFastLongBuffer syncSamples = null;
	/**
	 * Rows of (first chunk, samples per chunk, sample description index); only differences between
	 * first-chunk values are used.
	 */
	private IFastIntBuffer sampleToChunk = null;
	private IFastIntBuffer sampleSizes = null;
	private IFastLongBuffer chunkOffsets = null;
	private IFastIntBuffer cttsValues = null;
	private long cttsCount = 0; 
	private long timescale = 0;
	private long sampleCount = 0;
	
	/**
	 * Both maps hold the same entries, keyed by first sample and by start time, so lookups can
	 * jump near a target instead of scanning from entry 0.
	 */
	private TreeMap<Long, TimeToSampleIndex> timeIndexBySample = new TreeMap<Long, TimeToSampleIndex>();
	private TreeMap<Long, TimeToSampleIndex> timeIndexByTime = new TreeMap<Long, TimeToSampleIndex>();

	private TreeMap<Long, SampleToChunkIndex> chunkIndexByFirstSample = new TreeMap<Long, SampleToChunkIndex>();

	/**
	 * Start sample, start time and entry position of the time-to-sample entry last matched by
	 * sampleToTimecode, not of the requested sample itself.
	 */
	private long cachedSample = -1;
	private long cachedTime = -1;
	private int cachedIndex = -1;
	
	/**
	 * Sample range of the last matched sample-to-chunk entry; inside it the chunk is pure
	 * arithmetic with samplesPerChunk and chunkBaseIndex.
	 */
	private long chunkRangeStart = -1;
	private long chunkRangeEnd = -1;
	private int samplesPerChunk = -1;
	private int sampleDescOfChunk = -1;
	private int chunkBaseIndex = -1;
	
	/**
	 * Sample-to-chunk entry to resume the scan from when a later sample is requested.
	 */
	private int cachedEntryIndex = -1;
	private long cachedEntryFirstSample = -1;
	private int cachedEntryChunk = -1;
	
	private int cttsEntryIndex = -1;
	private long cttsEntryFirstSample = -1;
	
	/**
	 * Last chunk, position in chunk, size and file offset from getChunkLocation, so the next
	 * sample in the same chunk costs one addition.
	 */
	private int cachedChunk = -1;
	private int cachedSampleInChunk = -1;
	private int cachedSize = -1;
	private long cachedFileLoc = -1;
	
	private int cursorType = TYPE_FULL;
	
	private long sampleDescriptionCount = 0;
	private boolean singleSampleDescription = false;
	private int singleSampleDescIndex = -1;

	/**
	 * Stays true until a full pass over the time-to-sample table has filled the time indexes;
	 * while true, the lookups add entries as they scan.
	 */
	private boolean buildingIndexes = true;
	private int indexStep = 0;
	
	/**
	 * Values for current.sample, filled by updateCursor according to cursorType.
	 */
	class Cursor
	{
		public long sample = 0;
		public long timecode = 0;
		public long fileLoc = 0;
		public boolean isKeyFrame = false;	// if frame is independent
		public int ctts;
		public long sampleSize;
		public long sampleDesc = 0;
		
		@Override
		public String toString()
		{
			return JSON.endsWith("", 70-49)+sample+Base64.lastIndexOf(78+33, "")+timecode+JSON.endsWith("", 437/128)+fileLoc+JSON.endsWith("", 41*35)+isKeyFrame;
		}
	}
	
	/**
	 * The field named duration holds the summed time at the start of entry index, not a single
	 * sample's duration.
	 */
	class TimeToSampleIndex
	{
		public int index = -1;
		public long duration = -1;
		public long sample = -1;
		public TimeToSampleIndex(int index, long duration, long sample) {
			this.index = index;
			this.duration = duration;
			this.sample = sample;
		}
	}
	
	class SampleToChunkIndex
	{
		int entryIndex = 0;
		long firstSample = 0;
		int firstChunk = 0;
	}
	
	protected Cursor current;
	
	/**
	 * After init the cursor is placed on sample 0; with an empty track moveToSample fails and
	 * current keeps its zero defaults.
	 */
	public QTMediaCursor(QTAtomtrak atom)
	{
		this.current = new Cursor();
		
		this.atom = atom;
		init();
		
		moveToSample(0);
	}
	
	/**
	 * Builds only the state the lookups need; the sample count comes from the sample size table
	 * when sizes vary, otherwise from summing the time-to-sample counts.
	 */
	private final void init()
	{	
		QTAtomstbl stblAtom = this.atom.getMdiaAtom().getMinfAtom().getStblAtom();
		
		fixedSampleSize = stblAtom.getSampleSize();
		timeToSample = stblAtom.getTimeToSample();
		timeToSampleCount = timeToSample==null?0:timeToSample.length();
		if (timeToSampleCount == 1)
			constantDuration = timeToSample.get(0, 1);
		syncSamples = stblAtom.getSyncSamples();
		sampleToChunk = stblAtom.getSampleToChunk();
		sampleSizes = stblAtom.getSampleSizes();
		chunkOffsets = stblAtom.getChunkOffsets();
		timescale = this.atom.getMdiaAtom().getTimescale();
		cttsValues = stblAtom.getCttsValues();
		cttsCount = cttsValues==null?0:cttsValues.length();
		sampleDescriptionCount = stblAtom.getSampleDescriptionCount();
		sampleCount = 0;
		
		buildingIndexes = true;
		// Index stride is the smaller of the entry count and the buffer's items per chunk, so even
		// short tables get some index entries.
		indexStep = (int) timeToSampleCount;
		if (timeToSample!=null)
		{
			if (timeToSample.itemsPerChunk() < timeToSampleCount)
				indexStep = timeToSample.itemsPerChunk();
		}
		
		if (fixedSampleSize <= 0)
		{
			if (sampleSizes != null)
				sampleCount = sampleSizes.length();
		}

		// This full pass both counts samples and fills the time indexes, which is why
		// buildingIndexes turns off only here; when the count came from the size table, indexes
		// are built lazily later.
		if (sampleCount<=0 && timeToSample!=null)
		{
			long i = 0;
			long pts = 0;
			
			while(i<timeToSampleCount)
			{
				int sampleCount = this.timeToSample.get((int) i,0);
				int sampleDuration = this.timeToSample.get((int) i, 1);
				
				if (i>0 && (i % indexStep == 0 || (i % SAMPLEINDEXFREQ == 0)))
				{
					TimeToSampleIndex index = new TimeToSampleIndex((int) i,pts,this.sampleCount);
					timeIndexBySample.put(this.sampleCount, index);
					timeIndexByTime.put(pts, index);
				}

				this.sampleCount += sampleCount;
				// pts is the summed time before entry i+1, so each recorded index pairs an entry
				// with the time and sample at which it starts.
				pts += sampleCount*sampleDuration;
				
				i++;
			}
			buildingIndexes = false;
		}
		
		if (chunkOffsets != null && sampleToChunk != null)
		{
			int s2cLength = (int)sampleToChunk.length();
			if (s2cLength>0)
			{
				// If there are as many samples as chunk offsets and the first and last
				// sample-to-chunk rows name the same description, each sample is taken to own its
				// chunk offset directly.
				if (this.sampleCount == chunkOffsets.length() && sampleToChunk.get(0, 2)==sampleToChunk.get(s2cLength-1, 2))
				{
					singleSampleDescIndex = sampleToChunk.get(0, 2);
					singleSampleDescription = true;
				}
			}
		}
		
	}
	
	/**
	 * Returns bits per second over a window: from sample 1000 for numFrames samples, or over the
	 * whole track when fewer than numFrames+1000 samples exist. Example: 500000 bytes across 4000
	 * ms gives 500000*8*1000/4000 = 1000000.
	 */
	public int getTrackBiterate(long numFrames)
	{
		long size = 0;
		long sfn = 0;
		long efn;
		
		// measure from sample 1000 on, or over the whole track if it is too short
		if (numFrames+1000 >= sampleCount)
		{
			numFrames = sampleCount;
			efn = numFrames - 1;
		}
		else
		{
			sfn = 1000;
			efn = sfn + numFrames;
		}

		if (numFrames > 0)
		{
			if (fixedSampleSize > 0)
			{
				size = fixedSampleSize * numFrames;
			}
			else if (sampleSizes != null)
			{
				for (long n = sfn; n <= efn; n++)
				{
					size += sampleSizes.get((int)n);
				}
			}
			
			long startTime = sampleToTimecode(sfn);
			long endTime = sampleToTimecode(efn);

			// Duration is turned into whole milliseconds first; a zero span returns 0 instead of
			// dividing by zero.
			long timediff = Math.round((double)(endTime - startTime) * 1000.0 / timescale);
			if (size>0 && timediff > 0)
				return (int)((size * 8 * 1000)/timediff);
		}

		return 0;
	}

	public long sampleToSize(int sample)
	{
		if (fixedSampleSize > 0)
			return fixedSampleSize;
		return sampleSizes == null ? 0 : sampleSizes.get(sample);
	}

	public long getTotalTrackSize()
	{
		long trackSize = 0;
		if (fixedSampleSize > 0)
		{
			trackSize = fixedSampleSize * sampleCount;
		}
		else
		{
			if (this.sampleSizes!=null)
				trackSize = sampleSizes.getIntSum();
		}
		return trackSize;
	}
	
	/**
	 * With no sync sample table every sample counts as a key frame.
	 */
	private final boolean isSyncSample(long atomSampleNum)
	{
		if (syncSamples!=null)
			return syncSamples.binarySearch(atomSampleNum+1)>=0;
		return true;
	}
	
	public int getCTTS()
	{
		return current.ctts;
	}
	
	/**
	 * Both ends are rounded to milliseconds separately, so the offset agrees with getTimeMillis
	 * values rather than rounding the offset on its own.
	 */
	public int getCTTSMillis()
	{
		long ptsStart = Math.round(current.timecode * 1000.0 / timescale);
		long ptsEnd = Math.round((current.timecode + current.ctts) * 1000.0 / timescale);
		return (int) (ptsEnd - ptsStart);
	}
	
	public long getTimeMillis()
	{
		return Math.round(current.timecode * 1000.0 / timescale);
	}

	/**
	 * Scales the timecode to ten million units per second with integer division, so it truncates
	 * instead of rounding.
	 */
	public long getTimeSL()
	{
		return current.timecode * 10000000L / timescale;
	}
	
	public long getTimeScaled(int scale)
	{
		return Math.round((double)(current.timecode * scale) / timescale);
	}

	public long timeMillisToTimecode(long millis)
	{
		return Math.round((double)millis * timescale / 1000.0);
	}

	public long timecodeToTimeMillis(long timecode)
	{
		return Math.round(timecode * 1000.0  / timescale);
	}
	
	public long timecodeToTimeSL(long time)
	{
		return time * 10000000L / timescale;
	}
	
	public long timecodeToTimeSL()
	{
		return getTimeScaled(10000000);
	}

	public int getKeyFrameCount()
	{
		if (syncSamples == null)
			return 0;
		return (int)syncSamples.length();
	}
	
	/**
	 * Converts a 1-based sync entry to a 0-based sample number; -1 when there is no table.
	 */
	public long getKeyFrameSample(int index)
	{
		if (syncSamples == null)
			return -1;
		return syncSamples.get(index) - 1;		
	}

	/**
	 * Example with key frames at 1-based 1, 31 and 61 and sampleNum 40: search for 41 gives
	 * insertion point 2, so KEY_UP returns 30, KEY_DOWN returns 60, and closest compares 10
	 * against 20 and returns 30. A sample that is itself a key frame is returned as is; one before
	 * the first key frame gives 0, and one after the last gives the last.
	 */
	public long findKeySample(long sampleNum, int mode)
	{
		long outSampleNum = sampleNum;
		
		if (syncSamples==null)
			return outSampleNum;

		// Do a binary search for the key frame.
		int syncIndex = syncSamples.binarySearch(sampleNum+KEYOFFSET);

		// The key frame found may be less (or greater) than the requested sample number.
		if (syncIndex < 0)
		{
			int numberOfSyncSamples = (int)syncSamples.length();
			// If the search failed, return an index for insertion, which is -(index+1).
			syncIndex = -syncIndex - 1;

			if (syncIndex == 0)
			{
				outSampleNum = 0;
			}
			else
			{
				if (syncIndex < numberOfSyncSamples)
				{
					if (mode == KEY_UP)
					{
						// Look "up" - find the key frame just before sampleNum.
						outSampleNum = syncSamples.get(syncIndex - 1) - KEYOFFSET;
					}
					else if (mode == KEY_DOWN)
					{
						// Look "down" - find the key frame just after sampleNum.
						outSampleNum = syncSamples.get(syncIndex) - KEYOFFSET;
					}
					else
					{
						// Find the closest key frame.
						// Get the key frame just before the requested frame and the 
						// one just after. Find the one with smallest sample num difference.
						long downSampleNum = syncSamples.get(syncIndex - 1) - KEYOFFSET;
						long upSampleNum = syncSamples.get(syncIndex) - KEYOFFSET;
						long sdown = sampleNum - downSampleNum;
						long sup = sampleNum - upSampleNum;
						if (Math.abs(sdown) <= Math.abs(sup))
							outSampleNum = downSampleNum;
						else
							outSampleNum = upSampleNum;
					}
				}
				else
				{
					// Didn't find a bigger sample, so return the biggest one we have.
					outSampleNum = syncSamples.get(numberOfSyncSamples - 1) - KEYOFFSET;
				}
			}
		}
		
		return outSampleNum;
	}
	
    /**
     * Returns the composition offset of a sample by walking (count, offset) rows, resuming from
     * the last matched row when the sample is not earlier than it; samples past the table get 0.
     */
    public int sampleToCTTS(long sampleNum)
    {
    	int cttsValue = 0;
    	
		if (cttsCount>0)
		{
			long ttsSampleNum = 0;

			long start = 0;
			long i = 0;
			if (cttsEntryFirstSample != -1 && sampleNum >= cttsEntryFirstSample)
			{
				start = cttsEntryIndex;
				ttsSampleNum = cttsEntryFirstSample;
			}
			else
			{
				start = 0;
			}

			i = start;
			while(i<cttsCount)
			{
				int sampleCount = this.cttsValues.get((int) i,0);

				if (sampleNum < ttsSampleNum + sampleCount)
				{
					cttsValue = this.cttsValues.get((int) i, 1);
					cttsEntryIndex = (int) i;
					cttsEntryFirstSample = ttsSampleNum;
					break;
				}

				ttsSampleNum += sampleCount;
				
				i++;
			}
		}
		
		return cttsValue;
    }
	
	/**
	 * Example with rows (10,100) and (5,200), sample 12: the first row adds 1000, then 12 < 15 so
	 * pts = 1000 + 2*200 = 1400, and the cache records sample 10, time 1000, entry 1. Sample 0 and
	 * negatives give 0; samples past the table get the total duration.
	 */
	public long sampleToTimecode(long sampleNum)
	{
		long pts = 0;
		
		if (sampleNum > 0)
		{
			if (timeToSampleCount == 1)
			{
				pts = sampleNum * constantDuration;
			}
			else
			{
				long ttsSampleNum = 0;
	
				long start = 0;
				long i = 0;
				if (cachedSample >= 0)
				{
					// The cache is reused only for a sample at most 199 past the cached entry
					// start; otherwise the time index supplies the start point.
					if (sampleNum >= cachedSample && 
						sampleNum - cachedSample < 200)
					{
						start = cachedIndex;
						ttsSampleNum = cachedSample;
						pts = cachedTime;
					}
					else
					{
						cachedIndex = -1;
					}
				}
				
				if (cachedIndex < 0)
				{
					// headMap(sampleNum+1) takes index keys up to and including sampleNum, the
					// latest entry start not after the target.
					SortedMap<Long, TimeToSampleIndex> headMap = timeIndexBySample.headMap(sampleNum+1);
					if (headMap.size() > 0)
					{
						TimeToSampleIndex entry = headMap.get(headMap.lastKey());
						ttsSampleNum = entry.sample;
						start = entry.index;
						pts = entry.duration;
					}
				}
				
				// Cleared before the scan so the cache stays invalid if no entry contains the
				// sample.
				cachedIndex = -1;
				
				i = start;
				while(i<timeToSampleCount)
				{
					int sampleCount = this.timeToSample.get((int) i,0);
					int sampleDuration = this.timeToSample.get((int) i, 1);
	
					if (buildingIndexes && i>0 && (i % indexStep == 0 || (i % SAMPLEINDEXFREQ == 0)))
					{
						if (!timeIndexBySample.containsKey(ttsSampleNum))
						{
							TimeToSampleIndex index = new TimeToSampleIndex((int) i,pts,ttsSampleNum);
							timeIndexBySample.put(ttsSampleNum, index);
							timeIndexByTime.put(pts, index);
						}
					}
						
					if (sampleNum < ttsSampleNum + sampleCount)
					{
						pts += (sampleNum - ttsSampleNum) * sampleDuration;
						cachedSample = ttsSampleNum;
						// Stores the entry's start time, not the sample's, so a later sample in
						// the same entry can add its own offset.
						cachedTime = pts-((sampleNum-ttsSampleNum) * sampleDuration);
						cachedIndex = (int) i;
						break;
					}
										
					ttsSampleNum += sampleCount;
					pts += (long)sampleCount*sampleDuration;
					
					i++;
				}
			}
		}
		return pts;		
	}
	
	/**
	 * With one table row the result rounds to the nearest sample: duration 1000 and timecode 1500
	 * give (3000+1000)/2000 = 2, while 1499 gives 1. With several rows the position inside a row
	 * is truncated, and a timecode at or past the summed duration leaves 0.
	 */
	public long timecodeToSample(long timecode)
	{
		long sampleNum = 0;
		
		if (timecode > 0)
		{
			if (timeToSampleCount == 1)
			{
				if (constantDuration > 0)
					sampleNum = (timecode*2 + constantDuration) / (constantDuration << 1);
			}
			else
			{
				long ttsSampleNum = 0;
				long ttsTimecode = 0;
						
				long start = 0;
				long i = 0;
				// headMap(timecode) keeps only index entries starting strictly before the
				// timecode.
				SortedMap<Long, TimeToSampleIndex> headMap = timeIndexByTime.headMap(Long.valueOf(timecode));
				if (headMap.size() > 0)
				{
					TimeToSampleIndex entry = headMap.get(headMap.lastKey());
					ttsSampleNum = entry.sample;
					start = entry.index;
					ttsTimecode = entry.duration;
				}
				
				i = start;
				while(i<timeToSampleCount)
				{
					int sampleCount = this.timeToSample.get((int) i,0);
					int sampleDuration = this.timeToSample.get((int) i, 1);
					
					if (buildingIndexes && i>0 && (i % indexStep == 0 || (i % SAMPLEINDEXFREQ == 0)))
					{
						if (!timeIndexBySample.containsKey(ttsSampleNum))
						{
							TimeToSampleIndex index = new TimeToSampleIndex((int) i,ttsTimecode,ttsSampleNum);
							timeIndexBySample.put(ttsSampleNum, index);
							timeIndexByTime.put(ttsTimecode, index);
						}
					}
						
					if (timecode < ttsTimecode + sampleCount*sampleDuration)
					{
						sampleNum = (ttsSampleNum) + (timecode - ttsTimecode) / sampleDuration;
						break;
					}
										
					ttsSampleNum += sampleCount;
					ttsTimecode += (long)sampleCount*sampleDuration;
					
					i++;
				}
			}
		}
			
		return sampleNum;		
	}
	
	/**
	 * Returns {file offset, size}; chunk holds {chunk index, position in chunk, description}. An
	 * out-of-range chunk gives {0, 0}.
	 */
	private final long[] getChunkLocation(long atomSampleNum,int[] chunk)
	{
		long[] location = new long[2];
		long sampleFileLoc = 0;
		long sampleSize = 0;
		int i = 0;
		
		if (chunkOffsets == null || chunk[0] < 0 || chunk[0] >= chunkOffsets.length())
		{
			location[0] = sampleFileLoc;
			location[1] = sampleSize;
			return location;
		}
		
		if (fixedSampleSize > 0)
		{
			sampleSize = fixedSampleSize;
			// With a fixed size the offset is the chunk offset plus that size times the position
			// in the chunk.
			sampleFileLoc = chunkOffsets.get(chunk[0]) + fixedSampleSize * chunk[1];
		}
		else if (sampleSizes != null)
		{
			if (cachedChunk == chunk[0] && chunk[1] == cachedSampleInChunk && cachedSize > 0)
			{
				sampleFileLoc = cachedFileLoc;
				sampleSize = cachedSize;
			}
			else if (cachedChunk == chunk[0] && chunk[1] > 0 && cachedSampleInChunk == chunk[1] - 1 && cachedSize > 0)
			{
				sampleFileLoc = cachedFileLoc + cachedSize;
				if (atomSampleNum >= 0 && atomSampleNum < sampleSizes.length())
					sampleSize = sampleSizes.get((int) atomSampleNum);
			}
			else
			{
				// First get the base offset for the chunk.
				sampleFileLoc = chunkOffsets.get(chunk[0]);
				
				// Sum all the sample sizes from the start of this chunk 
				// to just before this sample.
				int start = (int) (atomSampleNum - chunk[1]);
				for (i = 0; i < chunk[1] && start + i >= 0 && start + i < sampleSizes.length(); ++i)
				{
					sampleFileLoc += sampleSizes.get(start + i);
				}
				
				if (atomSampleNum >= 0 && atomSampleNum < sampleSizes.length())
					sampleSize = sampleSizes.get((int) atomSampleNum);
			}
			
			// Cache is refreshed only on the variable-size path; fixed-size results need no cache.
			cachedChunk = chunk[0];
			cachedSampleInChunk = chunk[1];
			cachedSize = (int) sampleSize;
			cachedFileLoc = sampleFileLoc;
		}
		
		location[0] = sampleFileLoc;
		location[1] = sampleSize;
		
		return location;
	}

	/**
	 * Maps a 0-based sample to {0-based chunk index, position in chunk, description index}, trying
	 * the cached range, then the resume point or the chunk index, whichever starts further on, and
	 * finally scanning rows.
	 */
	private final int[] lookupSampleToChunk(long atomSampleNum)
	{
		int[] chunk = new int[3];
		int chunkNum = 0;
		int sampleInChunk = 0;
		int sampleDesc = 1;

		if (atomSampleNum >= chunkRangeStart && atomSampleNum < chunkRangeEnd)
		{
			chunkNum = (int) (chunkBaseIndex + (atomSampleNum - chunkRangeStart) / samplesPerChunk);
			sampleInChunk = (int) ((atomSampleNum - chunkRangeStart) % samplesPerChunk);						
			sampleDesc = sampleDescOfChunk;
		}
		else if (sampleToChunk != null && sampleToChunk.length() > 0)
		{
			// Iterate over the sample to chunk entries, looking for 
			// the specified sample.
			long firstSampleInChunk = 0;
			// Despite the name this counts chunks in the current row: next row's first chunk minus
			// this row's.
			int sampleCount = 0;

			long start = 0;
			long i = 0;
			if (cachedEntryIndex >= 0 && atomSampleNum >= cachedEntryFirstSample)
			{
				start = cachedEntryIndex;
				firstSampleInChunk = cachedEntryFirstSample;
				chunkNum = cachedEntryChunk;
			}
			cachedEntryIndex = -1;

			SampleToChunkIndex nearestIndex = null;
			SortedMap<Long, SampleToChunkIndex> headMap = this.chunkIndexByFirstSample.headMap(new Long(atomSampleNum));
			if (headMap!=null && headMap.size() > 0)
			{
				nearestIndex = headMap.get(headMap.lastKey());
				if (nearestIndex.entryIndex > start)
				{
					start = nearestIndex.entryIndex;
					firstSampleInChunk = nearestIndex.firstSample;
					chunkNum = nearestIndex.firstChunk;
				}
			}
			
			int samplesPerChunk = 0;
			
			i = start;
			while(true)
			{
				long firstChunk = 0;
				samplesPerChunk = this.sampleToChunk.get((int) i,1);

				if (i < sampleToChunk.length() - 1)
				{
					firstChunk = this.sampleToChunk.get((int) i,0);
					sampleCount = (int) (this.sampleToChunk.get((int) (i+1),0) - firstChunk);
				}
				else
				{
					sampleCount = 0;
				}
				
				if (i % CHUNKINDEXFREQ == 0)
				{
					Long cacheKey = new Long(firstSampleInChunk);
					if (!chunkIndexByFirstSample.containsKey(cacheKey))
					{
						SampleToChunkIndex ictci = new SampleToChunkIndex();
						ictci.entryIndex = (int) i;
						ictci.firstSample = firstSampleInChunk;
						ictci.firstChunk = chunkNum;
						chunkIndexByFirstSample.put(cacheKey, ictci);
					}
				}
				
				// A row with no samples per chunk is skipped by moving chunkNum past its chunks;
				// on the last row the scan stops with only the description set.
				if (samplesPerChunk <= 0)
				{
					if (sampleCount <= 0)
					{
						sampleDesc = this.sampleToChunk.get((int) i,2);
						break;
					}
					chunkNum += sampleCount;
					i++;
					continue;
				}
				
				// The last row has no successor, so its chunks run to the end and the sample is
				// taken to fall inside it.
				if (sampleCount == 0)
				{
					// If the sample count is zero, we are on the last sample to chunk entry. 
					// Hence, the requested atom sample number must be valid.
					sampleDesc = this.sampleToChunk.get((int) i,2);
					
					chunkRangeStart = firstSampleInChunk;
					chunkRangeEnd = firstSampleInChunk + sampleCount * samplesPerChunk;
					this.samplesPerChunk = samplesPerChunk;
					sampleDescOfChunk = sampleDesc;
					chunkBaseIndex = chunkNum;

					chunkNum = (int) (chunkNum + (atomSampleNum - firstSampleInChunk) / samplesPerChunk);
					sampleInChunk = (int) ((atomSampleNum - firstSampleInChunk) % samplesPerChunk);
					break;
				}

				// The atom sample num is valid if it falls within the current range of samples.
				if (atomSampleNum < firstSampleInChunk + sampleCount * samplesPerChunk)
				{
					sampleDesc = this.sampleToChunk.get((int) i,2);
					
					chunkRangeStart = firstSampleInChunk;
					chunkRangeEnd = firstSampleInChunk + sampleCount * samplesPerChunk;
					this.samplesPerChunk = samplesPerChunk;
					sampleDescOfChunk = sampleDesc;
					chunkBaseIndex = chunkNum;

					cachedEntryIndex = (int) i;
					cachedEntryFirstSample = firstSampleInChunk;
					cachedEntryChunk = chunkNum;
					
					// Ok, we've found the range to handle this atom sample num, so finish loop.
					chunkNum = (int) (chunkNum + (atomSampleNum - firstSampleInChunk) / samplesPerChunk);
					sampleInChunk = (int) ((atomSampleNum - firstSampleInChunk) % samplesPerChunk);
					break;
				}

				// Only valid if we didn't find the range containing the sample above.
				firstSampleInChunk += sampleCount * samplesPerChunk;
				chunkNum += sampleCount;
				
				i++;
			}
		}
		
		chunk[0] = chunkNum;
		chunk[1] = sampleInChunk;
		chunk[2] = sampleDesc;
		return chunk;
	}
	
	public long getAudioTime()
	{
		// Scales the timecode to 32000 units per second with integer division.
		return current.timecode * 8000L * 4L / timescale;
	}
	
	public long get90HzTime()
	{
		return Math.round(current.timecode * 90000.0 / timescale);
	}
	
	public double getSeekPoint()
	{
		return (double)current.timecode / timescale;
	}

	public long getFileLoc()
	{
		return current.fileLoc;
	}

	public long getSample()
	{
		return current.sample;
	}
	
	/**
	 * Returns a 0-based description index; stored 1-based values are shifted down, and otherwise
	 * the answer comes from the description count, the single-description flag or a fresh table
	 * lookup.
	 */
	public long getSampleDesc()
	{
		if (current.sampleDesc >= 1)
			return current.sampleDesc - 1;
		
		if (sampleDescriptionCount <= 1)
			return 0;
		
		if (singleSampleDescription)
			return singleSampleDescIndex;
		
		return lookupSampleToChunk(current.sample)[2] - 1;
	}

	public boolean isKeyFrame()
	{
		return current.isKeyFrame;
	}
	
	public long getSize()
	{
		return current.sampleSize;
	}
	
	/**
	 * Fills current from current.sample: TYPE_FULL sets everything, TYPE_SIZES only location, size
	 * and description, TYPE_TIMECODES timecode, key flag and offset, setting description to -1 so
	 * getSampleDesc looks it up again.
	 */
	private final void updateCursor(Cursor cursor)
	{
		long[] loc = null;
		switch(cursorType)
		{
			case TYPE_FULL:
				current.timecode = sampleToTimecode(current.sample);
				if (singleSampleDescription)
				{
					// In the single-description case the sample number indexes the chunk offsets
					// directly.
					current.fileLoc = (current.sample >= 0 && current.sample < chunkOffsets.length()) ? chunkOffsets.get((int) current.sample) : 0;
					current.sampleDesc = singleSampleDescIndex;
					current.sampleSize = (fixedSampleSize > 0) ? fixedSampleSize : (sampleSizes == null) ? 0 : sampleSizes.get((int) current.sample);
				}
				else
				{
					int[] chunk = lookupSampleToChunk(current.sample);
					loc = getChunkLocation(current.sample, chunk);
					current.fileLoc = loc[0];
					current.sampleSize = loc[1];
					current.sampleDesc = chunk[2];
				}
				current.isKeyFrame = isSyncSample(current.sample);
				current.ctts = sampleToCTTS(current.sample);
				break;
			case TYPE_SIZES:
				if (singleSampleDescription)
				{
					current.fileLoc = (current.sample >= 0 && current.sample < chunkOffsets.length()) ? chunkOffsets.get((int) current.sample) : 0;
					current.sampleDesc = singleSampleDescIndex;
					current.sampleSize = (fixedSampleSize > 0) ? fixedSampleSize : (sampleSizes == null) ? 0 : sampleSizes.get((int) current.sample);
				}
				else
				{
					int[] chunk = lookupSampleToChunk(current.sample);
					loc = getChunkLocation(current.sample, chunk);
					current.fileLoc = loc[0];
					current.sampleSize = loc[1];
					current.sampleDesc = chunk[2];
				}
				break;
			case TYPE_TIMECODES:
				current.timecode = sampleToTimecode(current.sample);
				if (singleSampleDescription)
				{
					current.fileLoc = (current.sample >= 0 && current.sample < chunkOffsets.length()) ? chunkOffsets.get((int) current.sample) : 0;
					current.sampleDesc = -1;
				}
				else
				{
					// The result is discarded; the call only warms the chunk-range and resume
					// caches.
					lookupSampleToChunk(current.sample);
					current.sampleDesc = -1;
				}
				current.isKeyFrame = isSyncSample(current.sample);
				current.ctts = sampleToCTTS(current.sample);
				break;
		}
	}
	
	/**
	 * Takes effect on the next move; current keeps values from the previous type until then.
	 */
	public void setCursorType(int newCursorType)
	{
		cursorType = newCursorType;
	}
	
	public boolean isSampleValid(long atomSampleNum)
	{
		if (atomSampleNum < 0 || atomSampleNum >= this.sampleCount)
			return false;
		return true;
	}
	
	public boolean moveToSample(long atomSampleNum)
	{
		if (isSampleValid(atomSampleNum))
		{
			current.sample = atomSampleNum;
			updateCursor(current);
			return true;
		}
		return false;
	}
	
	public boolean movePrevSample()
	{
		boolean isEOF = false;
		if (current.sample <= 0)
		{
			isEOF = true;
		}
		else
		{
			current.sample--;
			updateCursor(current);
		}
			
		return !isEOF;
	}

	/**
	 * Returns false and leaves the cursor unchanged when already on the last sample.
	 */
	public boolean moveNextSample()
	{
		boolean isEOF = false;
		if (current.sample >= sampleCount-1)
		{
			isEOF = true;
		}
		else
		{
			current.sample++;
			updateCursor(current);
		}
		
		return !isEOF;
	}
	
	public long getSampleCount()
	{
		return sampleCount;
	}
	
	public long[] getKeyFrameTimecodes()
	{
		long[] keyframres = null;
		
		if (this.syncSamples != null)
		{
			int syncCount = (int)syncSamples.length();
			
			keyframres = new long[syncCount];
			
			for (int i =0; i<syncCount; i++)
			{
				long sampleNum = syncSamples.get(i);
				keyframres[i] = sampleToTimecode(sampleNum);
			}
		}
		
		return keyframres;
	}
	
	/**
	 * Converts each result of sampleToTimecode to milliseconds with rounding; null when there is
	 * no sync table.
	 */
	public long[] getKeyFrameTimesMillis()
	{
		long[] keyframres = null;
		
		if (this.syncSamples != null)
		{
			int syncCount = (int)syncSamples.length();
			
			keyframres = new long[syncCount];
			
			for (int i =0; i<syncCount; i++)
			{
				long sampleNum = syncSamples.get(i);
				keyframres[i] = Math.round(sampleToTimecode(sampleNum) * 1000.0 / timescale);
			}
		}
		
		return keyframres;
	}

	public long getTimescale()
	{
		return timescale;
	}
	
	/**
	 * Drops table references and resets counts and chunk caches; with sampleCount at 0 afterwards,
	 * moveToSample returns false for every sample.
	 */
	public void close()
	{
		this.atom = null;
		fixedSampleSize = 0;
		timeToSample = null;
		timeToSampleCount = 0;
		constantDuration = -1;
		syncSamples = null;
		sampleSizes = null;
		chunkOffsets = null;
		sampleToChunk = null;
		cttsValues = null;
		cttsCount = 0; 
		timescale = 0;
		sampleCount = 0;
		chunkRangeStart = -1;
		chunkRangeEnd = -1;
		samplesPerChunk = -1;
		sampleDescOfChunk = -1;
		chunkBaseIndex = -1;
		cttsEntryIndex = -1;
		cttsEntryFirstSample = -1;
		cachedChunk = -1;
		cachedSampleInChunk = -1;
		cachedSize = -1;
		cachedFileLoc = -1;
	}

}
