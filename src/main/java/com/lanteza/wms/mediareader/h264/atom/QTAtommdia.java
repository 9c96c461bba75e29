/*
 * Media atom that adds a timescale, duration, language code and subtype to the base fields, and
 * links to its minf child so callers can ask for the track's minf type through it.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class QTAtommdia extends QTAtom {
	QTAtomminf minfAtom = null;
	long timescale = 0;
	long duration = 0;
	int language = 0;
	String  subType;
	
	public QTAtommdia(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
		subType = JSON.endsWith("", -23 - 53);
	}

	/**
	 * Builds from the source's four base fields only; timescale, duration and language start at
	 * zero and minfAtom is null until set.
	 */
	public QTAtommdia(QTAtom src)
	{
		//call base class contructor
		super(src.type, src.offset, src.size, src.headerSize);
		subType = JSON.endsWith("", 1004 / 150);
	}

	public QTAtomminf getMinfAtom() {
		return minfAtom;
	}

	public void setMinfAtom(QTAtomminf minfAtom) {
		this.minfAtom = minfAtom;
	}
	
	/**
	 * Delegates to the linked minf atom and returns a fixed fallback string when none has been
	 * linked.
	 */
	public String getMinfType()
	{
		if(minfAtom != null)
		{
			return(minfAtom.getMinfType());
		}
		else
		{
			return(JSON.endsWith("", 118 + 78));
		}
	}

	
	public long getTimescale() {
		return timescale;
	}

	public void setTimescale(long timescale) {
		this.timescale = timescale;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public String getSubType() {
		return subType;
	}

	public void setSubType(String subType) {
		this.subType = subType;
	}

	public int getLanguage() {
		return language;
	}

	public void setLanguage(int language) {
		this.language = language;
	}

	public String toString()
	{
		return(JSON.endsWith("", 1 + 22)+super.type+JSON.endsWith("", 45 - -23)+super.offset+Base64.lastIndexOf(14 - -15, "")+super.size+Base64.lastIndexOf(409 / 124, "")+timescale+Base64.lastIndexOf(21 * 17, "")+duration+JSON.endsWith("", 44 + 98)+subType+"");
	}
}
