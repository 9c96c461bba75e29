package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * State of one serialization: the current encoding (0 AMF0, 3 AMF3), the encoding the receiver
 * understands (target) and the AMF3 reference tables.
 */
public class AMFDataContextSerialize
{
	private int objectEncoding = 0;
	private int targetEncoding = 0;
	/**
	 * Compared by identity: equal but distinct objects are each written in full, and only the same
	 * instance becomes a reference.
	 */
	private Map<AMFData, Integer> objects = new IdentityHashMap<AMFData, Integer>();
	/**
	 * Compared by equals, so every equal string after the first becomes a reference.
	 */
	private Map<String, Integer> strings = new HashMap<String, Integer>();

	public AMFDataContextSerialize(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
		// The target starts as the encoding the context was created with.
		this.targetEncoding = objectEncoding;
	}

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
		// Entering AMF3 starts empty tables, matching the reader, which clears its own on marker
		// 17.
		if (objectEncoding == 3 && this.objectEncoding != 3)
		{
			objects.clear();
			strings.clear();
		}
		this.objectEncoding = objectEncoding;
	}

	public int getTargetEncoding()
	{
		return targetEncoding;
	}

	public void setTargetEncoding(int targetEncoding)
	{
		this.targetEncoding = targetEncoding;
	}

	/**
	 * @return the reference index of an object written before, or -1 after taking it in the table
	 */
	public int getObjectReference(AMFData obj)
	{
		Integer index = objects.get(obj);
		if (index != null)
			return index.intValue();
		// Indexes are given in order of first write, 0, 1, 2 and so on, which is the order the
		// reader fills its table.
		objects.put(obj, new Integer(objects.size()));
		return -1;
	}

	/**
	 * Writes an AMF3 string: a reference if it was written before, else inline.
	 */
	public void writeString(DataOutputStream out, String value) throws IOException
	{
		// The empty string is never put in the table, just as the reader never adds it.
		if (value.length() == 0)
		{
			AMF3Utils.serializeZeroLengthString(out);
			return;
		}
		Integer index = strings.get(value);
		if (index != null)
		{
			AMF3Utils.serializeInt(out, index.intValue() << 1);
			return;
		}
		strings.put(value, new Integer(strings.size()));
		byte[] bytes = value.getBytes(AMF3Utils.UTF8);
		// The length is the UTF-8 byte count, not the char count: "é" is 2 bytes, so the header is
		// 5.
		AMF3Utils.serializeInt(out, (bytes.length << 1) | 1);
		out.write(bytes);
	}
}
