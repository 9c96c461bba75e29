package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * State of one deserialization: the current encoding (0 AMF0, 3 AMF3) and the reference tables.
 */
public class AMFDataContextDeserialize
{
	private int objectEncoding = 0;
	/**
	 * AMF0 and AMF3 references index separate tables, chosen by the current encoding.
	 */
	private List<AMFData> objects0 = new ArrayList<AMFData>();
	private List<AMFData> objects3 = new ArrayList<AMFData>();
	private List<String> strings = new ArrayList<String>();
	private List<Traits> traits = new ArrayList<Traits>();
	private boolean intData = false;
	private int intValue = 0;

	public boolean isAMF0()
	{
		return objectEncoding == 0;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		// every switch to AMF3 starts new AMF3 reference tables
		if (objectEncoding == 3 && this.objectEncoding != 3)
		{
			objects3.clear();
			strings.clear();
			traits.clear();
		}
		this.objectEncoding = objectEncoding;
	}

	public void addObject(AMFData obj)
	{
		(isAMF0() ? objects0 : objects3).add(obj);
	}

	public AMFData getObject(int index)
	{
		List<AMFData> objects = isAMF0() ? objects0 : objects3;
		// An index past the end gives null.
		return index < objects.size() ? objects.get(index) : null;
	}

	public void addString(String value)
	{
		strings.add(value);
	}

	public String getString(int index)
	{
		// An unknown string index gives the empty string rather than null.
		return index < strings.size() ? strings.get(index) : "";
	}

	void addTraits(Traits value)
	{
		traits.add(value);
	}

	Traits getTraits(int index)
	{
		// Unlike the other lookups, an index out of range throws here.
		return traits.get(index);
	}

	/**
	 * Holds a header already read by deserializeInnerObject for the object that reads its body.
	 */
	public void setIntData(int value)
	{
		// One-shot: clearIntData returns it and drops the flag, so the next object reads its own
		// header.
		intValue = value;
		intData = true;
	}

	public boolean isIntData()
	{
		return intData;
	}

	public int clearIntData()
	{
		intData = false;
		return intValue;
	}

	/**
	 * The AMF3 traits of an object: its sealed member names and whether it has dynamic members.
	 */
	static class Traits
	{
		String[] names = null;
		boolean dynamic = false;
	}
}
