/*
 * Defines the common contract of AMF values and the dispatcher that reads any value.
 * deserializeInnerObject reads a marker and builds the matching subclass, and container subclasses
 * call it again for each member with the same deserialize context. An AMF0 marker 17 switches that
 * context to AMF3 for the values read after it. The serialize overloads create one context per
 * call so that object and string references hold across a whole output.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Date;

/**
 * Base of all AMF values. The type is the AMF0 marker of the value (0 number, 1 boolean, 2 string,
 * 3 object, 5 null, 6 undefined, 8 mixed array, 10 array, 11 date, 15 xml, 34 byte array).
 */
public abstract class AMFData
{
	public static final int DATA_TYPE_NUMBER = 0;
	public static final int DATA_TYPE_BOOLEAN = 1;
	public static final int DATA_TYPE_STRING = 2;
	public static final int DATA_TYPE_OBJECT = 3;

	/**
	 * Starts as 5, the null marker, until a subclass constructor sets it.
	 */
	protected int type = 5;

	public int getType()
	{
		return type;
	}

	public abstract Object getValue();

	public void deserialize(ByteBuffer dataBuffer)
	{
		// Each call makes a fresh context: AMF0, with empty reference tables.
		deserialize(dataBuffer, createContextDeserialize());
	}

	public abstract void deserialize(ByteBuffer dataBuffer, AMFDataContextDeserialize context);

	public void serialize(DataOutputStream out)
	{
		serialize(out, createContextSerialize(0));
	}

	public void serialize(DataOutputStream out, int defaultObjectEncoding)
	{
		serialize(out, createContextSerialize(defaultObjectEncoding));
	}

	public abstract void serialize(DataOutputStream out, AMFDataContextSerialize context);

	public byte[] serialize()
	{
		return serialize(createContextSerialize(0));
	}

	public byte[] serialize(int defaultObjectEncoding)
	{
		return serialize(createContextSerialize(defaultObjectEncoding));
	}

	public byte[] serialize(AMFDataContextSerialize context)
	{
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		serialize(new DataOutputStream(byteStream), context);
		return byteStream.toByteArray();
	}

	public static AMFDataContextDeserialize createContextDeserialize()
	{
		return new AMFDataContextDeserialize();
	}

	public static AMFDataContextSerialize createContextSerialize(int objectEncoding)
	{
		return new AMFDataContextSerialize(objectEncoding);
	}

	/**
	 * True for the values that AMF0 can not carry as well as AMF3 (objects, arrays, byte arrays):
	 * an AMF3 target switches to AMF3 (marker 17) before them.
	 */
	public static boolean triggerAMF3Switch(AMFData data)
	{
		if (data == null)
			return false;
		int type = data.getType();
		return type == 3 || type == 8 || type == 10 || type == 34;
	}

	/**
	 * Reads the next value (its marker and its body) in the context's current encoding.
	 * @return the value or null if the marker is unknown
	 */
	public static AMFData deserializeInnerObject(ByteBuffer dataBuffer, AMFDataContextDeserialize context)
	{
		int marker = dataBuffer.get() & 0xff;
		// Once a context is AMF3, every value read through it takes this path, nested values
		// included.
		if (!context.isAMF0())
			return deserializeAMF3(marker, dataBuffer, context);

		switch (marker)
		{
			case 0:
				return new AMFDataItem(dataBuffer.getDouble());
			case 1:
				return new AMFDataItem(dataBuffer.get() != 0);
			case 2:
				// Short string: an unsigned 16-bit byte length, then the UTF-8 bytes.
				return new AMFDataItem(readUTF(dataBuffer, dataBuffer.getShort() & 0xffff));
			case 3:
			{
				AMFDataObj obj = new AMFDataObj();
				obj.deserialize(dataBuffer, context);
				return obj;
			}
			case 5:
				return new AMFDataItem();
			case 6:
				return AMFDataItem.createUndefined();
			case 7:
				// Reference: an unsigned 16-bit index into the context's AMF0 object table; an
				// index past its end gives null.
				return context.getObject(dataBuffer.getShort() & 0xffff);
			case 8:
				return new AMFDataMixedArray(dataBuffer, context);
			case 10:
				return new AMFDataArray(dataBuffer, context);
			case 11:
			{
				double time = dataBuffer.getDouble();
				dataBuffer.getShort(); // time zone, always 0
				return new AMFDataItem(new Date((long)time));
			}
			case 12:
				return new AMFDataItem(readUTF(dataBuffer, dataBuffer.getInt()));
			case 15:
				return AMFDataItem.createXML(readUTF(dataBuffer, dataBuffer.getInt()));
			case 16:
			{
				// The class name is read and dropped, so a typed object becomes a plain
				// AMFDataObj.
				readUTF(dataBuffer, dataBuffer.getShort() & 0xffff); // class name
				AMFDataObj obj = new AMFDataObj();
				obj.deserialize(dataBuffer, context);
				return obj;
			}
			case 17:
				// Clears the AMF3 reference tables when coming from AMF0, then reads the real
				// value's marker as AMF3.
				context.setObjectEncoding(3);
				return deserializeInnerObject(dataBuffer, context);
			default:
				WMSLoggerFactory.getLogger(AMFData.class).warn("AMFData.deserializeInnerObject: unknown AMF0 marker: " + marker);
				// Callers see null: AMFDataObj then leaves the member out, while AMFDataArray
				// keeps a null item.
				return null;
		}
	}

	/**
	 * Reads one AMF3 value after its marker: 0 undefined, 1 null, 2 false, 3 true, 4 integer, 5
	 * double, 6 string, 7 and 11 xml, 8 date, 9 array, 10 object, 12 byte array.
	 */
	private static AMFData deserializeAMF3(int marker, ByteBuffer dataBuffer, AMFDataContextDeserialize context)
	{
		switch (marker)
		{
			case 0:
				return AMFDataItem.createUndefined();
			case 1:
				return new AMFDataItem();
			case 2:
				return new AMFDataItem(false);
			case 3:
				return new AMFDataItem(true);
			case 4:
			{
				int value = AMF3Utils.deserializeInt(dataBuffer);
				// Shifting left and then right by 3 sign-extends the 29 bits: 0x1FFFFFFF becomes
				// -1, while 0x0FFFFFFF stays 268435455.
				return new AMFDataItem((double)((value << 3) >> 3));
			}
			case 5:
				return new AMFDataItem(dataBuffer.getDouble());
			case 6:
				return new AMFDataItem(AMF3Utils.deserializeString(dataBuffer, context));
			case 7:
			case 11:
			{
				int header = AMF3Utils.deserializeInt(dataBuffer);
				// Low bit clear makes header >> 1 an index into the AMF3 object table; an inline
				// value is added to that table so later references reach it.
				if ((header & 1) == 0)
					return context.getObject(header >> 1);
				AMFData xml = AMFDataItem.createXML(readUTF(dataBuffer, header >> 1));
				context.addObject(xml);
				return xml;
			}
			case 8:
			{
				int header = AMF3Utils.deserializeInt(dataBuffer);
				if ((header & 1) == 0)
					return context.getObject(header >> 1);
				AMFData date = new AMFDataItem(new Date((long)dataBuffer.getDouble()));
				context.addObject(date);
				return date;
			}
			case 9:
			{
				int header = AMF3Utils.deserializeInt(dataBuffer);
				if ((header & 1) == 0)
					return context.getObject(header >> 1);
				// The header is stashed so the array's deserialize takes it instead of reading a
				// second one.
				context.setIntData(header);
				// an empty associative part (the empty string 0x01) makes a plain array
				if ((dataBuffer.get(dataBuffer.position()) & 0xff) == 1)
					return new AMFDataArray(dataBuffer, context);
				return new AMFDataMixedArray(dataBuffer, context);
			}
			case 10:
			{
				int header = AMF3Utils.deserializeInt(dataBuffer);
				if ((header & 1) == 0)
					return context.getObject(header >> 1);
				// As with arrays, the object's deserialize picks up this header with its traits
				// bits.
				context.setIntData(header);
				AMFDataObj obj = new AMFDataObj();
				obj.deserialize(dataBuffer, context);
				return obj;
			}
			case 12:
			{
				int header = AMF3Utils.deserializeInt(dataBuffer);
				if ((header & 1) == 0)
					return context.getObject(header >> 1);
				// For an inline byte array, header >> 1 is its byte count.
				byte[] data = new byte[header >> 1];
				dataBuffer.get(data);
				AMFData byteArray = new AMFDataByteArray(data);
				context.addObject(byteArray);
				return byteArray;
			}
			default:
				WMSLoggerFactory.getLogger(AMFData.class).warn("AMFData.deserializeInnerObject: unknown AMF3 marker: " + marker);
				return null;
		}
	}

	static String readUTF(ByteBuffer dataBuffer, int len)
	{
		// Consumes exactly len bytes; len 0 gives an empty string and a negative len throws.
		byte[] bytes = new byte[len];
		dataBuffer.get(bytes);
		return new String(bytes, AMF3Utils.UTF8);
	}
}
