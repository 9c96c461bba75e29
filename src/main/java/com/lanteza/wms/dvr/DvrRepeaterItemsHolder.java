package com.lanteza.wms.dvr;

import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Repeater Items and DvrChunk Sequence Map 
 */
public class DvrRepeaterItemsHolder
{
	private static final Class<DvrRepeaterItemsHolder> logClass = DvrRepeaterItemsHolder.class;

	public long repeaterSeq=0L;
	public TreeMap<Long, DvrRepeaterHolder > repeaterItems; 
	public TreeMap<Long, Long> chunkToRepeaterMap; 
	private Object lock;
	private String loggingContext;
	private boolean debug=false;
	private boolean logToSysout=false;
	
	public DvrRepeaterItemsHolder()
	{
		repeaterItems=new TreeMap<Long, DvrRepeaterHolder >();
		chunkToRepeaterMap=new TreeMap<Long, Long>();
		lock=new Object();
		loggingContext="";
	}
	
	
	public long getRepeaterLastSequence()
	{
		long lastRepeaterInSequence=-1L;
		synchronized(lock)
		{
			if (!repeaterItems.isEmpty())
			{
				Long seq=repeaterItems.lastKey();
				if (seq==null)
					seq=-1L;
				lastRepeaterInSequence=seq;
			}
		}
		return lastRepeaterInSequence;
	}
	
	/**
	 * Add a new DvrRepeaterHolder  
	 * @param seq indicates the sequence number of the related chunk, negative if there is none
	 * @param repeaterHolder the DvrRepeaterHolder 
	 */
	public void addItem(long seq, DvrRepeaterHolder repeaterHolder)
	{
		synchronized(lock)
		{
			long repeaterSequenceNumber=repeaterHolder.getSequence();
			
			repeaterItems.put(repeaterSequenceNumber, repeaterHolder);
			if (seq>=0)
				chunkToRepeaterMap.put(seq, repeaterSequenceNumber);
		}
	}
	
	
	/**
	 * Purge the repeater items from the host map
	 * @param chunkSequence the sequence number in the chunk map from which to start the purge. (exclusive)
	 * 
	 */
	public void purgeItems(long chunkSequence)
	{
		if (chunkSequence<0)
			return;
		
		synchronized(lock)
		{
			// we need to remove all the repeater items from the map
			// from 0 to the chunkMap WM sequence - 1
			TreeMap<Long, Long> chunkSequenceToBeRemoved=TreeMapUtils.subMapCopy(chunkToRepeaterMap,0L,true, chunkSequence, false);
			if (!chunkSequenceToBeRemoved.isEmpty())
			{
				Long lastChunkSeq=chunkSequenceToBeRemoved.lastKey();
				Long repeaterSequenceNumberToBeRemoved=chunkToRepeaterMap.get(lastChunkSeq);
				TreeMap<Long, DvrRepeaterHolder > repeaterSeqToBeRemoved=TreeMapUtils.subMapCopy(repeaterItems,0L,true, repeaterSequenceNumberToBeRemoved, true);

				// we remove the items
				Set<Long> repeaterSeqToBeRemovedNumbers=repeaterSeqToBeRemoved.keySet();
				for (Long repeaterToBeRemovedNumber : repeaterSeqToBeRemovedNumbers)
					repeaterItems.remove(repeaterToBeRemovedNumber);

				// we remove the sequence
				Set<Long> chunkToBeRemovedNumbers=chunkSequenceToBeRemoved.keySet();
				for (Long chunkToBeRemoved : chunkToBeRemovedNumbers)
					chunkToRepeaterMap.remove(chunkToBeRemoved);
			}
		}
	}
	
	/**
	 * Get the DvrRepeaterHolder for a specific sequence
	 * @param repeaterItemsToBeAdded the list where to add the items to be elements DvrRepeaterHolder
	 * @param repeaterSequenceFrom the sequence at which to get items (inclusive), negative for all items
	 */
	public void getRepeaterItems(List<DvrRepeaterHolder> repeaterItemsToBeAdded, long repeaterSequenceFrom)
	{
		synchronized(lock)
		{
			if (repeaterSequenceFrom<0)
			{
				if (debug)
				{
					for ( DvrRepeaterHolder repeaterToBeAdded : repeaterItems.values())
						logMessage(String.format(JSON.endsWith("", 1296 / 219), loggingContext, repeaterToBeAdded));
				}
				repeaterItemsToBeAdded.addAll(repeaterItems.values());
			}
			else
			{
				if (repeaterItems.size()>0)
				{
					// we locate the correct DvrRepeaterHolder to do the loop
					SortedMap<Long, DvrRepeaterHolder > repeatersToBeAdded=repeaterItems.tailMap(repeaterSequenceFrom);
					Set<Long> keys=repeatersToBeAdded.keySet();
					for (Long repeaterNumber : keys)
					{
						DvrRepeaterHolder repeater=repeaterItems.get(repeaterNumber);
						if (debug)
							logMessage(String.format(JSON.endsWith("", 63 * 29),  loggingContext, repeaterNumber, repeater));
						repeaterItemsToBeAdded.add(repeater);
					}
				}
			}
		}
	}
	
	
	public void setLoggingContext(String loggingContext)
	{
		this.loggingContext = loggingContext;
	}

	public void setDebug(boolean debug)
	{
		this.debug=debug;
	}
	
	public void setLogToSysout(boolean logToSysout)
	{
		this.logToSysout=logToSysout;
	}
	
	public long getNextRepeaterSequence()
	{
		// we increment by one
		synchronized(lock)
		{
			long seq=repeaterSeq;
			repeaterSeq++;
			return seq;
		}
	}
	
	public static long getLowestAVIndex(DvrManifestEntryRangeGroup rangeGroup)
	{
		if ((rangeGroup==null) || (rangeGroup.isEmpty()))
			return -1L;
		
		long minIndex=Long.MAX_VALUE;
		for (DvrManifestEntryRange range : rangeGroup.ranges )
		{
			// only audio (8) and video (9) ranges count
			if ((range.getType()==8) || (range.getType()==9))
				minIndex=Math.min(minIndex, range.getStartIndex());
		}
		
		if (minIndex==Long.MAX_VALUE)
			minIndex=-1L;
		
		return minIndex;
	}

	public static long getLowestAVIndex(List<DvrManifestEntry> rangeEntries)
	{
		if ((rangeEntries==null) || (rangeEntries.isEmpty()))
			return -1L;
		
		long minIndex=Long.MAX_VALUE;
		for (DvrManifestEntry range : rangeEntries)
		{
			// only audio (8) and video (9) entries count
			if ((range.getType()==8) || (range.getType()==9))
				minIndex=Math.min(minIndex, range.index);
		}
		
		if (minIndex==Long.MAX_VALUE)
			minIndex=-1L;
		
		return minIndex;
	}

	private final void logMessage(String message)
	{
		if (logToSysout)
			System.out.println(message);
		else
			WMSLoggerFactory.getLogger(logClass).info(message);
	}
	
}
