/*
 * Stores values read from a user data atom: a name, a payt type number with its string, and raw
 * hinf entries keyed by box type. Each value is set and read separately.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

// user data: the name and the hint information (payt type and name, the other hinf values by box type)
public class QTAtomudta extends QTAtom
{
	String name = null;
	/**
	 * -1 stands for no payt type set yet; the matching string starts as null.
	 */
	int paytType = -1;
	String paytStr = null;
	/**
	 * Kept in insertion order. Adding the same box type again replaces its bytes but keeps its
	 * first place, and getHinfData returns null for a box type never added.
	 */
	Map<String, byte[]> hinfData = new LinkedHashMap<String, byte[]>();

	public QTAtomudta(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtomudta(QTAtom src)
	{
		super(src);
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getPaytType()
	{
		return paytType;
	}

	public void setPaytType(int paytType)
	{
		this.paytType = paytType;
	}

	public String getPaytStr()
	{
		return paytStr;
	}

	public void setPaytStr(String paytStr)
	{
		this.paytStr = paytStr;
	}

	public void addHinfData(String boxType, byte[] data)
	{
		hinfData.put(boxType, data);
	}

	public byte[] getHinfData(String boxType)
	{
		return hinfData.get(boxType);
	}
}
