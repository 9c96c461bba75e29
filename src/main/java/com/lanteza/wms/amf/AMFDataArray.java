/*
 * A strict array of values by index that reads and writes itself in AMF0 or AMF3, following the
 * encoding of the shared context.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An AMF strict array: values by index.
 */
public class AMFDataArray extends AMFData
{
	private List<AMFData> items = new ArrayList<AMFData>();

	public AMFDataArray()
	{
		type = 10;
	}

	public AMFDataArray(ByteBuffer dataBuffer, AMFDataContextDeserialize context)
	{
		type = 10;
		deserialize(dataBuffer, context);
	}

	public int size()
	{
		return items.size();
	}

	public AMFData get(int index)
	{
		// An index past the end gives null rather than an exception.
		return index < items.size() ? items.get(index) : null;
	}

	public void add(AMFData data)
	{
		items.add(data);
	}

	public AMFData remove(int index)
	{
		return index < items.size() ? items.remove(index) : null;
	}

	@Override
	public Object getValue()
	{
		// The live list, so changes made through it change the array.
		return items;
	}

	@Override
	public void deserialize(ByteBuffer dataBuffer, AMFDataContextDeserialize context)
	{
		int count;
		if (context.isAMF0())
		{
			count = dataBuffer.getInt();
			// Added before its items are read so that a nested reference can point back to this
			// array.
			context.addObject(this);
		}
		else
		{
			// The >> 1 drops the inline flag: header 7 gives count 3.
			count = (context.isIntData() ? context.clearIntData() : AMF3Utils.deserializeInt(dataBuffer)) >> 1;
			context.addObject(this);
			// an associative part is read past: a plain array holds values by index only
			while (AMF3Utils.deserializeString(dataBuffer, context).length() > 0)
				AMFData.deserializeInnerObject(dataBuffer, context);
		}
		for (int i = 0; i < count; i++)
			items.add(AMFData.deserializeInnerObject(dataBuffer, context));
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		try
		{
			if (context.isAMF0())
			{
				out.write(10);
				out.writeInt(items.size());
			}
			else
			{
				out.write(9);
				// A second write of the same array in one context writes only its index.
				int reference = context.getObjectReference(this);
				if (reference >= 0)
				{
					AMF3Utils.serializeInt(out, reference << 1);
					return;
				}
				// Inline header, so count 3 is written as 7, followed by an empty associative
				// part.
				AMF3Utils.serializeInt(out, (items.size() << 1) | 1);
				AMF3Utils.serializeZeroLengthString(out);
			}
			for (Iterator<AMFData> iter = items.iterator(); iter.hasNext();)
			{
				AMFData amfData = iter.next();
				// A null item is written as the null value.
				if (amfData == null)
					amfData = new AMFDataItem();
				amfData.serialize(out, context);
			}
		}
		catch (Exception e)
		{
			// I/O errors come out unchecked.
			throw new RuntimeException(e);
		}
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("{Array[]: ");
		for (int i = 0; i < items.size(); i++)
		{
			if (i > 0)
				sb.append(", ");
			sb.append(i + ": " + items.get(i));
		}
		sb.append("}");
		return sb.toString();
	}
}
