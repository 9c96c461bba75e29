/*
 * Keeps named members in a hash map for lookup and in a list for insertion order; put and remove
 * keep the two in step, and serialize and toString walk the list. It reads AMF0 name/value pairs
 * up to the end marker, or AMF3 objects with sealed and dynamic members, registering itself in the
 * context first. It writes either AMF0 pairs or an anonymous dynamic AMF3 object.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An AMF object: named members in the order they were put.
 */
public class AMFDataObj extends AMFData implements IAMFDataObj
{
	protected Map<String, AMFData> members = new HashMap<String, AMFData>();
	protected List<String> order = new ArrayList<String>();

	public AMFDataObj()
	{
		type = 3;
	}

	public AMFDataObj(byte[] data)
	{
		type = 3;
		deserialize(ByteBuffer.wrap(data));
	}

	public AMFDataObj(ByteBuffer dataBuffer)
	{
		type = 3;
		deserialize(dataBuffer);
	}

	public int size()
	{
		return order.size();
	}

	public List getKeys()
	{
		// Returns a copy, so callers can not reorder the members.
		return new ArrayList<String>(order);
	}

	public String getKey(int index)
	{
		return index < order.size() ? order.get(index) : null;
	}

	public boolean containsKey(String name)
	{
		return members.containsKey(name);
	}

	public AMFData get(String name)
	{
		return members.get(name);
	}

	public AMFData get(int index)
	{
		return index < order.size() ? members.get(order.get(index)) : null;
	}

	public AMFData remove(String name)
	{
		// Removes the name from the order list too; a missing name changes nothing and returns
		// null.
		order.remove(name);
		return members.remove(name);
	}

	public void put(String name, AMFData data)
	{
		// Putting an existing name replaces its value but keeps its first position.
		if (!members.containsKey(name))
			order.add(name);
		members.put(name, data);
	}

	public void put(String name, String value)
	{
		put(name, new AMFDataItem(value));
	}

	public void put(String name, double value)
	{
		put(name, new AMFDataItem(value));
	}

	public void put(String name, int value)
	{
		put(name, new AMFDataItem(value));
	}

	public void put(String name, long value)
	{
		put(name, new AMFDataItem(value));
	}

	public void put(String name, boolean value)
	{
		put(name, new AMFDataItem(value));
	}

	public void put(String name, Date value)
	{
		put(name, new AMFDataItem(value));
	}

	private AMFDataItem getItem(String name)
	{
		AMFData data = members.get(name);
		return data instanceof AMFDataItem ? (AMFDataItem)data : null;
	}

	public String getString(String name)
	{
		AMFDataItem item = getItem(name);
		// Built from toString, so the number 5.0 comes back as "5"; a missing, non-item or null
		// member gives null.
		return item == null || item.isNull() ? null : item.toString();
	}

	public int getInt(String name)
	{
		AMFDataItem item = getItem(name);
		return item == null ? 0 : item.intValue();
	}

	public double getDouble(String name)
	{
		AMFDataItem item = getItem(name);
		return item == null ? 0 : item.doubleValue();
	}

	@Override
	public Object getValue()
	{
		return members;
	}

	/**
	 * After a zero length name: true (and the end marker 9 read) at the end of the object.
	 */
	protected boolean isObjEnd(ByteBuffer dataBuffer, AMFDataContextDeserialize context)
	{
		// Only peeks, so a byte other than 9 stays to be read as the value's marker.
		if (dataBuffer.hasRemaining() && dataBuffer.get(dataBuffer.position()) == 9)
		{
			dataBuffer.get();
			return true;
		}
		return false;
	}

	@Override
	public void deserialize(ByteBuffer dataBuffer, AMFDataContextDeserialize context)
	{
		if (context.isAMF0())
		{
			// Added before the members so that a nested marker 7 reference can point back here.
			context.addObject(this);
			// A two-byte name length plus a marker need at least three bytes; fewer ends the loop.
			while (dataBuffer.remaining() >= 3)
			{
				int nameLen = dataBuffer.getShort() & 0xffff;
				if (nameLen == 0 && isObjEnd(dataBuffer, context))
					break;
				String name = AMFData.readUTF(dataBuffer, nameLen);
				AMFData amfData = AMFData.deserializeInnerObject(dataBuffer, context);
				if (amfData != null)
					put(name, amfData);
			}
			return;
		}

		// Header bits from the low end: 1 inline, 2 inline traits, 4 externalizable, 8 dynamic,
		// and the rest the sealed count.
		int header = context.isIntData() ? context.clearIntData() : AMF3Utils.deserializeInt(dataBuffer);
		context.addObject(this);
		AMFDataContextDeserialize.Traits traits;
		// With bit 2 clear, header >> 2 indexes traits read earlier in this AMF3 section.
		if ((header & 2) == 0)
			traits = context.getTraits(header >> 2);
		else
		{
			traits = new AMFDataContextDeserialize.Traits();
			AMF3Utils.deserializeString(dataBuffer, context); // class name
			if ((header & 4) != 0)
			{
				WMSLoggerFactory.getLogger(AMFDataObj.class).warn("AMFDataObj.deserialize: externalizable objects are not supported");
				return;
			}
			traits.dynamic = (header & 8) != 0;
			// Example: 0x0b is inline, with inline traits, dynamic, and 0 sealed names.
			traits.names = new String[header >> 4];
			for (int i = 0; i < traits.names.length; i++)
				traits.names[i] = AMF3Utils.deserializeString(dataBuffer, context);
			// Kept so a later object of the same shape can refer to these traits.
			context.addTraits(traits);
		}
		for (int i = 0; i < traits.names.length; i++)
			put(traits.names[i], AMFData.deserializeInnerObject(dataBuffer, context));
		if (traits.dynamic)
		{
			while (true)
			{
				String name = AMF3Utils.deserializeString(dataBuffer, context);
				// The empty name ends the dynamic members.
				if (name.length() == 0)
					break;
				AMFData amfData = AMFData.deserializeInnerObject(dataBuffer, context);
				if (amfData != null)
					put(name, amfData);
			}
		}
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		try
		{
			if (context.isAMF0())
			{
				out.write(3);
				for (Iterator<String> iter = order.iterator(); iter.hasNext();)
				{
					String key = iter.next();
					// writeUTF writes a 2-byte length and then modified UTF-8 bytes.
					out.writeUTF(key);
					members.get(key).serialize(out, context);
				}
				// An empty name followed by 9 ends the object.
				out.writeShort(0);
				out.write(9);
				return;
			}
			out.write(10);
			// Later writes of this object in the same context give only its index.
			int reference = context.getObjectReference(this);
			if (reference >= 0)
			{
				AMF3Utils.serializeInt(out, reference << 1);
				return;
			}
			// inline, anonymous, dynamic, no sealed members
			AMF3Utils.serializeInt(out, 0x0b);
			AMF3Utils.serializeZeroLengthString(out);
			for (Iterator<String> iter = order.iterator(); iter.hasNext();)
			{
				String key = iter.next();
				// An empty key would read back as the end of the members, so it is left out.
				if (key.length() == 0)
					continue;
				context.writeString(out, key);
				members.get(key).serialize(out, context);
			}
			AMF3Utils.serializeZeroLengthString(out);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("{Obj[]: ");
		int index = 0;
		for (Iterator<String> iter = order.iterator(); iter.hasNext();)
		{
			String key = iter.next();
			AMFData amfData = members.get(key);
			if (index > 0)
				sb.append(", ");
			if (amfData.getType() == 2)
				sb.append(key + ": \"" + amfData.toString() + "\"");
			else
				sb.append(key + ": " + amfData.toString());
			index++;
		}
		sb.append("}");
		return sb.toString();
	}
}
