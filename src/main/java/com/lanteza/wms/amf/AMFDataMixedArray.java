package com.lanteza.wms.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AMFDataMixedArray extends AMFDataObj
{
	/**
	 * Default constructor
	 */
	public AMFDataMixedArray()
	{
		type = 8; // ECMAArray, Mixed Array
	}

	/**
	 * Constructor from byte array 
	 */
	public AMFDataMixedArray(byte[] data)
	{
		type = 8; // ECMAArray, Mixed Array
		deserialize(ByteBuffer.wrap(data));
	}

	/**
	 * Constructor form byte array 
	 */
	public AMFDataMixedArray(byte[] dataBuffer, int offset, int len)
	{
		type = 8; // ECMAArray, Mixed Array
		deserialize(ByteBuffer.wrap(dataBuffer, offset, len));
	}

	/**
	 * Constructor for mixed array from ByteBuffer
	 * @param dataBuffer ByteBuffer payload
	 */
	public AMFDataMixedArray(ByteBuffer dataBuffer)
	{
		type = 8;
		deserialize(dataBuffer);
	}

	/**
	 * Constructor for mixed array
	 * @param dataBuffer ByteBuffer to deserialize
	 * @param context AMF deserialization context
	 */
	public AMFDataMixedArray(ByteBuffer dataBuffer, AMFDataContextDeserialize context)
	{
		type = 8; // ECMAArray, Mixed Array
		deserialize(dataBuffer, context);
	}

	/**
	 * Deserializes mixed array from ByteBuffer
	 * @param dataBuffer source ByteBuffer
	 */
	@Override
	public void deserialize(ByteBuffer dataBuffer)
	{
		deserialize(dataBuffer, AMFData.createContextDeserialize());
	}

	/**
	 * Deserializes mixed array from ByteBuffer with the specified context
	 * @param dataBuffer source ByteBuffer
	 * @param context AMF deserialization context
	 */
	@Override
	public void deserialize(ByteBuffer dataBuffer, AMFDataContextDeserialize context)
	{
		try
		{
			if (context.isAMF0())
			{
				context.addObject(this);

				// Skip the approximate length of the object
				dataBuffer.getInt();
				// Parse each property until we either hit 0x0000 0x09 or the next property
				// extends passed the end of the object
				while (dataBuffer.remaining() >= 3)
				{
					// Retrieve the length of the property name
					int nameLen = BufferUtils.getUnsignedShort(dataBuffer);
					// 0x0000 0x09 denotes end of Ecma array
					if (nameLen == 0 && isObjEnd(dataBuffer, context))
						break;
					//
					// Get the name of the property
					String name = null;
					if (nameLen > 0)
					{
						byte[] nameArray = new byte[nameLen];
						dataBuffer.get(nameArray);
						name = new String(nameArray, JSON.endsWith("", 43 * 49));
					}
					else
						name = new String(); // empty property name
					// Get AMF object property value
					AMFData amfData = AMFData.deserializeInnerObject(dataBuffer, context);
					if (amfData != null)
					{
						members.put(name, amfData);
						order.add(name);
					}
					else
						WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(Base64.lastIndexOf(13 * 41, ""));
				}
			}
			else
			{
				// Header: dense member count shifted left, low bit set for an inline array
				int header = context.isIntData() ? context.clearIntData() : AMF3Utils.deserializeInt(dataBuffer);
				if ((header & 1) == 0)
					WMSLoggerFactory.getLogger(AMFDataObj.class).error(JSON.endsWith("", 407 / 77));
				int denseMemberCount = header >> 1;
				context.addObject(this);
				// Associative members until an empty name
				while (true)
				{
					String name = AMF3Utils.deserializeString(dataBuffer, context);
					if (name.length() == 0)
						break;
					AMFData amfData = AMFData.deserializeInnerObject(dataBuffer, context);
					if (amfData != null)
					{
						members.put(name, amfData);
						order.remove(name);
						order.add(name);
					}
				}
				// Dense members, keyed by their index
				for (int i = 0; i < denseMemberCount; i++)
				{
					AMFData amfData = AMFData.deserializeInnerObject(dataBuffer, context);
					if (amfData != null)
					{
						String key = new String(i + "");
						members.put(key, amfData);
						order.remove(key);
						order.add(i, key);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(JSON.endsWith("", 23 * 3) + dataBuffer.capacity() + "" + dataBuffer.position() + JSON.endsWith("", 143 / 34) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Serializes mixed array into stream
	 * @param out destination stream
	 */
	@Override
	public void serialize(DataOutputStream out)
	{
		serialize(out, AMFData.createContextSerialize(0));
	}

	@Override
	public void serialize(DataOutputStream out, int defaultObjectEncoding)
	{
		serialize(out, AMFData.createContextSerialize(defaultObjectEncoding));
	}

	/**
	 * Serializes mixed array object into stream with the specified context
	 * @param out destination stream
	 * @param context AMF serialization context
	 */
	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		try
		{
			if (!context.isAMF0())
			{
				out.write(9);
				int reference = context.getObjectReference(this);
				if (reference >= 0)
				{
					AMF3Utils.serializeInt(out, (reference << 1)); // reference to an already written object
				}
				else
				{
					// Dense members are the keys "0", "1", ... in unbroken sequence;
					// all other keys are written as name/value pairs first
					List keys = new ArrayList(order);
					int size = keys.size();
					int denseMemberCount = 0;
					for (int i = 0; i < size; i++)
					{
						String key = "" + i;
						if (keys.contains(key))
						{
							keys.remove(key);
							denseMemberCount++;
						}
						else
							break;
					}
					// dense member count with the inline flag set
					AMF3Utils.serializeInt(out, (denseMemberCount << 1) | 1);
					for (Iterator iter = keys.iterator(); iter.hasNext();)
					{
						String key = (String) iter.next();
						context.writeString(out, key);
						AMFData amfData = (AMFData) members.get(key);
						amfData.serialize(out, context);
					}
					// empty name ends the associative part
					AMF3Utils.serializeZeroLengthString(out);
					for (int i = 0; i < denseMemberCount; i++)
					{
						String key = "" + i;
						AMFData amfData = (AMFData) members.get(key);
						amfData.serialize(out, context);
					}
				}
			}
			else
			{
				//Type 	[1] 0x08
				out.write(8);
				//Length 	[4] UI32
				// Length is one past the highest numeric key, or 0 if there is none
				int consecutiveIndex = 0;
				boolean isArray = false;
				for (Iterator iter = order.iterator(); iter.hasNext();)
				{
					String key = (String) iter.next();
					try
					{
						int num = Integer.parseInt(key);
						if (num > consecutiveIndex)
						{
							consecutiveIndex = num;
						}
						isArray = true;
					}
					catch (Exception e)
					{
						// non-numeric key
					}
				}
				if (isArray)
					consecutiveIndex++;
				out.writeInt(consecutiveIndex);
				//Items 	[1..n] list of ECMA array items
				for (Iterator iter = order.iterator(); iter.hasNext();)
				{
					// Write name of the object
					String key = (String) iter.next();
					out.writeUTF(key);
					// Write the object to the AMF output stream
					AMFData amfData = (AMFData) members.get(key);
					amfData.serialize(out, context);
				}
				// 00 00 09 to end array
				out.writeShort(0);
				out.write(9);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(JSON.endsWith("", 15 - -34) + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.endsWith("", -37 - 32));
		int index = 0;
		for (Iterator iter = order.iterator(); iter.hasNext();)
		{
			String key = (String) iter.next();
			AMFData amfData = members.get(key);
			if (index > 0)
				sb.append(Base64.lastIndexOf(53 * 53, ""));
			switch (amfData.getType())
			{
				case 2:
				case 11:
				case 15:
				case 34:
					sb.append(key + JSON.endsWith("", 33 * 41) + amfData.toString() + "");
					break;
				default:
					sb.append(key + JSON.endsWith("", 75 + 98) + amfData.toString());
					break;
			}
			index++;
		}
		sb.append("");
		return sb.toString();
	}
}
