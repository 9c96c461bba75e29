/*
 * Movie atom holding the file's tracks in two independent stores: a list in insertion order used
 * by every index and kind lookup, and a map by track id filled only through putTrack. Kind lookups
 * compare each track's minf type with the MINFTYPES arrays, count matches in list order, and the
 * get methods then reject tracks whose sample table reports an invalid format. It also keeps the
 * udta atom and PlayReady info as set by callers.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QTAtommoov extends QTAtom {
	public static final String[] MINFTYPES_AUDIO = {Base64.lastIndexOf(-45 - 42, "")};
	public static final String[] MINFTYPES_VIDEO = {Base64.lastIndexOf(109 - 63, "")};
	/**
	 * Data tracks match either of two minf types.
	 */
	public static final String[] MINFTYPES_DATA = {Base64.lastIndexOf(29 * 21, "//+ "),Base64.lastIndexOf(55 * 41, "(=96")};
				
	/**
	 * addTrak and removeTrak touch only this list, and putTrack only the map, so the two can hold
	 * different tracks.
	 */
	List<QTAtomtrak> tracks = new ArrayList<QTAtomtrak>();
	Map<Integer, QTAtomtrak> tracksById = new HashMap<Integer, QTAtomtrak>();
	QTAtomudta udtaAtom = null;
	PlayReadyMediaInfo playReadyInfo = null;
	
	
	public QTAtommoov(String type, long offset, long size, long headerSize) {
		//call base class contructors
		super(type, offset, size, headerSize);
	}

	public QTAtommoov(QTAtom src)	{
		//call base class contructors
		super(src.type, src.offset, src.size, src.headerSize);
	}

	public void putTrack(int trackId, QTAtomtrak trak) {
		tracksById.put(new Integer(trackId), trak);
	}

	public QTAtomtrak getTrackById(int trackId) {
		return tracksById.get(new Integer(trackId));
	}
	
	public void addTrak(QTAtomtrak trakAtom) {
		tracks.add(trakAtom);

	}
	
	/**
	 * Removes from the list only; a map entry for the same track stays.
	 */
	public QTAtomtrak removeTrak(int index) {
		return(tracks.remove(index));
	}
	
	/**
	 * An index at or past the end returns null, but a negative one makes List.get throw
	 * IndexOutOfBoundsException.
	 */
	public QTAtomtrak getTrak(int index) {
		if(index < tracks.size())
			return(tracks.get(index));
		else
			return null;
	}

	public int getTrakCount() {
		return tracks.size();
	}

	public QTAtomudta getUdtaAtom() {
		return udtaAtom;
	}

	public void setUdtaAtom(QTAtomudta udtaAtom) {
		this.udtaAtom = udtaAtom;
	}
	
	/**
	 * Returns the inIndex-th track, counting from zero, among those whose minf type is in the set.
	 * Because trakAtom keeps each match, an index past the last match returns the last matching
	 * track: with two audio tracks, index 5 yields the second. Null comes back only when nothing
	 * matches.
	 */
	public QTAtomtrak getTrackByMinf(String[] inMinftypes, int inIndex)
	{
		Set<String> minfTypes = new HashSet<String>();
		for(int i=0;i<inMinftypes.length;i++)
			minfTypes.add(inMinftypes[i]);

		int index = 0;
		QTAtomtrak trakAtom = null;
	    Iterator<QTAtomtrak> trakAtomIterator = tracks.iterator();
	    while (trakAtomIterator.hasNext()) {
	    	QTAtomtrak tai = (QTAtomtrak)trakAtomIterator.next(); 
	    
	    	if(tai != null)
	    	{
		    	String minfType = tai.getMinfType();
		    	if(minfTypes.contains(minfType))
		    	{
			    	trakAtom = tai;
		    		if(inIndex == index)
		    			break;
		    		index++;
		    	}
	    	}
	    }
		
		return(trakAtom);
	}
	
	/**
	 * Counts every matching track without checking its sample format, so it can exceed the number
	 * of tracks the getVideoTrack-style methods will return.
	 */
	public int getTrackCountByMinf(String[] inMinftypes)
	{
		Set<String> minfTypes = new HashSet<String>();
		for(int i=0;i<inMinftypes.length;i++)
			minfTypes.add(inMinftypes[i]);

		int index = 0;
	    Iterator<QTAtomtrak> trakAtomIterator = tracks.iterator();
	    while (trakAtomIterator.hasNext()) {
	    	QTAtomtrak tai = (QTAtomtrak)trakAtomIterator.next(); 
	    
	    	if(tai != null)
	    	{
		    	String minfType = tai.getMinfType();
		    	if(minfTypes.contains(minfType))
		    	{
		    		index++;
		    	}
	    	}
	    }
		
		return(index);
	}
	
	public int getVideoTrackCount()
	{
		return(this.getTrackCountByMinf(MINFTYPES_VIDEO));
	}
	
	
	public int getAudioTrackCount()
	{
		return(this.getTrackCountByMinf(MINFTYPES_AUDIO));
	}

	public int getDataTrackCount()
	{
		return(this.getTrackCountByMinf(MINFTYPES_DATA));
	}
	
	/**
	 * Gives an empty string when no audio track matches or its sample table reports an invalid
	 * format.
	 */
	public String getAudioTrackLanguage(int index)
	{
		QTAtomtrak trak = this.getTrackByMinf(MINFTYPES_AUDIO, index);
		try
		{
			QTAtomstbl stbl = null;
			if(trak != null)
				stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
			if(!stbl.isValidAudioFormat())
				trak = null;
		}
		catch(Exception e)
		{
			// track is kept when its sample table can't be checked
		}
		String langTxt = (trak != null ? trak.getLanguageStr() : "");
		return(langTxt);
	}

	public String getDataTrackLanguage(int index)
	{
		QTAtomtrak trak = this.getTrackByMinf(MINFTYPES_DATA, index);
		try
		{
			QTAtomstbl stbl = null;
			if(trak != null)
				stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
			if(!stbl.isValidDataFormat())
				trak = null;
		}
		catch(Exception e)
		{
			// track is kept when its sample table can't be checked
		}
		String langTxt = (trak != null ? trak.getLanguageStr() : "");
		return(langTxt);
	}
	
	/**
	 * When no track matches, stbl stays null and the isValidVideoFormat call throws; the catch
	 * swallows it and null is returned.
	 */
	public QTAtomtrak getVideoTrack(int index)
	{
		QTAtomtrak trak = this.getTrackByMinf(MINFTYPES_VIDEO, index);
		try
		{
			QTAtomstbl stbl = null;
			if(trak != null)
				stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
			if(!stbl.isValidVideoFormat())
				trak = null;
		}
		catch(Exception e)
		{
			// track is kept when its sample table can't be checked
		}
		
		return(trak);
	}

	public QTAtomtrak getAudioTrack(int index)
	{
		QTAtomtrak trak = this.getTrackByMinf(MINFTYPES_AUDIO, index);
		try
		{
			QTAtomstbl stbl = null;
			if(trak != null)
				stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
			if(!stbl.isValidAudioFormat())
				trak = null;
		}
		catch(Exception e)
		{
			// track is kept when its sample table can't be checked
		}
		
		return(trak);
	}
	
	public QTAtomtrak getDataTrack(int index)
	{
		QTAtomtrak trak = this.getTrackByMinf(MINFTYPES_DATA, index);
		try
		{
			QTAtomstbl stbl = null;
			if(trak != null)
				stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
			if(!stbl.isValidDataFormat())
				trak = null;
		}
		catch(Exception e)
		{
			// track is kept when its sample table can't be checked
		}
		
		return(trak);
	}
	
	public PlayReadyMediaInfo getPlayReadyInfo() {
		return playReadyInfo;
	}
	
	public void setPlayReadyInfo(PlayReadyMediaInfo playReadyInfo) {
		this.playReadyInfo = playReadyInfo;
	}
	
}
