/*
 * Declares the contract for aligning a multi-bitrate playlist: alignment entries held per bitrate
 * and per stream name, a stream store per bitrate, lookups that map a store's packet index or
 * epoch time to an aligned entry or playlist index, and the sets of bitrates above or below a
 * given one.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.Set;

public interface IDvrMbrPlaylistAlignment
{
	public int getAlignmentType();
	public IDvrConstants.DvrTimeScale getTimeScale();
		
	public WMSProperties getProperties();	

	/**
	 * Bitrates are boxed Long keys; the same values are passed to getStore, getAlignmentByBitrate
	 * and the higher and lower bitrate queries.
	 */
	public Set<Long> getBitRates();
	public IDvrStreamStore getStore(Long bitrate);
	public DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitrate);
	public void add(DvrPlaylistAlignmentEntry entry);
	public String getId();
	public int size();
	public DvrPlaylistAlignmentEntry get(String streamName);
	
	public DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore store,long packetIndex); 
	public DvrMbrAlignedEntry getAlignedEntryByTime(IDvrStreamStore store,long timeEpoch); 

	public long getPlaylistIndexByStoreIndex(IDvrStreamStore store,long packetIndex);
	public int getMinimumGapSize();

	public Set<Long> getHigherBitRates(Long bitrate);
	public Set<Long> getLowerBitRates(Long bitrate);
	public void recalculateHighwater();

}
