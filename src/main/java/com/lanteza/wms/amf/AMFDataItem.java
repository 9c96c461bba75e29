/*
 * Wraps one scalar AMF value with its marker type, converts it between Java types, and writes it
 * in the encoding of the serialize context. Reading goes through AMFData.deserializeInnerObject,
 * and deserialize copies the type and value from the item it returns.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Date;

/**
 * A simple AMF value: number (held as Double), boolean, string, date, xml, null or undefined.
 */
public class AMFDataItem extends AMFData
{
	private Object value = null;

	public AMFDataItem()
	{
		type = 5;
	}

	public AMFDataItem(String value)
	{
		if (value == null)
			type = 5;
		else
		{
			type = 2;
			this.value = value;
		}
	}

	public AMFDataItem(byte[] value)
	{
		// Bytes are decoded as UTF-8; a null array gives the null value.
		this(value == null ? null : new String(value, AMF3Utils.UTF8));
	}

	public AMFDataItem(double value)
	{
		type = 0;
		// Every number is kept as a Double, so int and long inputs become doubles.
		this.value = new Double(value);
	}

	public AMFDataItem(int value)
	{
		this((double)value);
	}

	public AMFDataItem(long value)
	{
		this((double)value);
	}

	public AMFDataItem(boolean value)
	{
		type = 1;
		this.value = Boolean.valueOf(value);
	}

	public AMFDataItem(Date value)
	{
		if (value == null)
			type = 5;
		else
		{
			type = 11;
			this.value = value;
		}
	}

	static AMFDataItem createUndefined()
	{
		AMFDataItem item = new AMFDataItem();
		item.type = 6;
		return item;
	}

	static AMFDataItem createXML(String xml)
	{
		AMFDataItem item = new AMFDataItem(xml);
		item.type = 15;
		return item;
	}

	@Override
	public Object getValue()
	{
		return value;
	}

	public boolean isNull()
	{
		return value == null;
	}

	public double doubleValue()
	{
		// Booleans give 1 or 0, dates give their milliseconds, and strings are trimmed and parsed
		// (" 3.5 " gives 3.5); anything unparsable or null gives 0.
		if (value instanceof Number)
			return ((Number)value).doubleValue();
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue() ? 1 : 0;
		if (value instanceof Date)
			return ((Date)value).getTime();
		if (value instanceof String)
		{
			try
			{
				return Double.parseDouble(((String)value).trim());
			}
			catch (NumberFormatException e)
			{
			}
		}
		return 0;
	}

	public int intValue()
	{
		// Goes through long, so the fraction is cut toward zero: 2.9 gives 2 and -2.9 gives -2.
		return (int)longValue();
	}

	public long longValue()
	{
		return (long)doubleValue();
	}

	public float floatValue()
	{
		return (float)doubleValue();
	}

	public short shortValue()
	{
		return (short)longValue();
	}

	public byte byteValue()
	{
		return (byte)longValue();
	}

	public boolean booleanValue()
	{
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue();
		// Only "true", in any letter case, parses as true; numbers count as true when nonzero.
		if (value instanceof String)
			return Boolean.parseBoolean(((String)value).trim());
		return doubleValue() != 0;
	}

	@Override
	public void deserialize(ByteBuffer dataBuffer, AMFDataContextDeserialize context)
	{
		AMFData data = AMFData.deserializeInnerObject(dataBuffer, context);
		// A value of another kind leaves this item as it was.
		if (data instanceof AMFDataItem)
		{
			type = data.type;
			value = ((AMFDataItem)data).value;
		}
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		try
		{
			if (context.isAMF0())
			{
				switch (type)
				{
					case 0:
						out.write(0);
						out.writeDouble(doubleValue());
						break;
					case 1:
						out.write(1);
						out.write(booleanValue() ? 1 : 0);
						break;
					case 2:
					case 15:
					{
						byte[] bytes = ((String)value).getBytes(AMF3Utils.UTF8);
						// Strings up to 65535 bytes use the short marker 2; longer ones use 12
						// with a 32-bit length, and xml always uses 15.
						if (type == 2 && bytes.length <= 0xffff)
						{
							out.write(2);
							out.writeShort(bytes.length);
						}
						else
						{
							out.write(type == 2 ? 12 : 15);
							out.writeInt(bytes.length);
						}
						out.write(bytes);
						break;
					}
					case 11:
						out.write(11);
						out.writeDouble(((Date)value).getTime());
						out.writeShort(0);
						break;
					default:
						out.write(type == 6 ? 6 : 5);
						break;
				}
			}
			else
			{
				switch (type)
				{
					case 0:
					{
						double dvalue = doubleValue();
						// Integral values from -2^28 to 2^28 - 1 fit the 29-bit integer, so 5.0 is
						// written as 0x04 0x05, while 2.5 or 300000000 take marker 5 and 8 bytes.
						if (dvalue == Math.rint(dvalue) && dvalue >= -0x10000000 && dvalue < 0x10000000)
						{
							out.write(4);
							AMF3Utils.serializeInt(out, (int)dvalue);
						}
						else
						{
							out.write(5);
							out.writeDouble(dvalue);
						}
						break;
					}
					case 1:
						out.write(booleanValue() ? 3 : 2);
						break;
					case 2:
						out.write(6);
						// Goes through the context, so a repeated non-empty string is written as
						// an index.
						context.writeString(out, (String)value);
						break;
					case 15:
					{
						out.write(11);
						byte[] bytes = ((String)value).getBytes(AMF3Utils.UTF8);
						AMF3Utils.serializeInt(out, (bytes.length << 1) | 1);
						out.write(bytes);
						break;
					}
					case 11:
						out.write(8);
						// Header 1 marks an inline date; dates are not put into the reference
						// table here.
						AMF3Utils.serializeInt(out, 1);
						out.writeDouble(((Date)value).getTime());
						break;
					default:
						out.write(type == 6 ? 0 : 1);
						break;
				}
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	@Override
	public String toString()
	{
		if (value == null)
			return type == 6 ? "undefined" : "null";
		if (type == 0)
		{
			double dvalue = doubleValue();
			// Integral numbers print without a fraction: 5.0 gives "5".
			if (dvalue == Math.rint(dvalue) && !Double.isInfinite(dvalue))
				return Long.toString((long)dvalue);
		}
		return value.toString();
	}
}
