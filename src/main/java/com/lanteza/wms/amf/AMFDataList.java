package com.lanteza.wms.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class AMFDataList extends AMFData
{
	private List items = new ArrayList();

	/**
	 * Default constructor
	 */
	public AMFDataList()
	{
		type = 10;
	}

	/**
	 * Constructor from byte array
	 * @param dataBuffer - byte array to deserialize
	 */
	public AMFDataList(byte[] dataBuffer)
	{
		this.type = 10;
		deserialize(ByteBuffer.wrap(dataBuffer));
	}

	/** 
	 * Constructor from byte array
	 */
	public AMFDataList(byte[] data, int offset, int len)
	{
		this.type = 10;
		deserialize(ByteBuffer.wrap(data, offset, len));
	}
	
	/**
	 * Constructor from ByteBuffer
	 * @param dataBuffer ByteBuffer payload
	 */
	public AMFDataList(ByteBuffer dataBuffer)
	{
		this.type = 10;
		deserialize(dataBuffer);
	}

	/**
	 * Constructor from ByteBuffer
	 * @param dataBuffer ByteBuffer payload
	 * @param context AMF deserialization context
	 */
	public AMFDataList(ByteBuffer dataBuffer, AMFDataContextDeserialize context)
	{
		this.type = 10;
		deserialize(dataBuffer, context);
	}
	
	/**
	 * Removes the object at the designated index.
	 * @param index - the index of the object to remove
	 * @return AMFData the removed object, or null if the index is past the end of the list
	 */
	public AMFData remove(int index)
	{
		if (index < items.size())
			return (AMFData) items.remove(index);
		return null;
	}

	/**
	 * Retrieves the number of items in this list.
	 * @return int - the number of items in this list
	 */
	public int size()
	{
		return items.size();
	}

	/**
	 * Add AMFData item to the end of list
	 * @param var - AMF object to add
	 */
	public void add(AMFData var)
	{
		items.add(var);
	}
	
	/**
	 * Add AMF String object to the end of list
	 * @param val - String value 
	 */
	public void add(String val)
	{
		items.add(new AMFDataItem(val));
	}
	
	/**
	 * Add AMF Number object to the end of list
	 * @param val double value
	 */
	public void add(double val)
	{
		items.add(new AMFDataItem(val));
	}

	/**
	 * Add AMF Number object to the end of list
	 * @param val int value
	 */
	public void add(int val)
	{
		items.add(new AMFDataItem(val));
	}

	/**
	 * Add AMF Number object to the end of list
	 * @param val long value
	 */
	public void add(long val)
	{
		items.add(new AMFDataItem(val));
	}

	/**
	 * Add AMF Date object to the end of list
	 * @param val date to add to the list
	 */
	public void add(Date val)
	{
		items.add(new AMFDataItem(val));
	}

	/**
	 * Add AMF Boolean object to the end of list
	 * @param val boolean value
	 */
	public void add(boolean val)
	{
		items.add(new AMFDataItem(val));
	}

	/**
	 * Add AMF object to specified location in list
	 * @param index - location to insert object
	 * @param var - object to insert
	 */
	public void add(int index, AMFData var)
	{
		items.add(index, var);
	}
	
	/**
	 * Add AMF String object to the specified location in list
	 * @param index - location to insert object
	 * @param val - String object to insert
	 */
	public void add(int index, String val)
	{
		items.add(index, new AMFDataItem(val));
	}
	
	/**
	 * Add AMF Number object to the specified location in list
	 * @param index - location to insert object
	 * @param val - double objec to insert
	 */
	public void add(int index, double val)
	{
		items.add(index, new AMFDataItem(val));
	}

	/**
	 * Add AMF Number object to the specified location in list
	 * @param index - location to insert object
	 * @param val - int object to insert
	 */
	public void add(int index, int val)
	{
		items.add(index, new AMFDataItem(val));
	}

	/**
	 * Add AMF Number object to the specified location in list
	 * @param index - location to insert object
	 * @param val - long object to insert
	 */
	public void add(int index, long val)
	{
		items.add(index, new AMFDataItem(val));
	}

	/**
	 * Add AMF Date object to the specified location in list
	 * @param index - location to insert object
	 * @param val - Date object to insert
	 */
	public void add(int index, Date val)
	{
		items.add(index, new AMFDataItem(val));
	}

	/**
	 * Add AMF Boolean object to the specified location in list
	 * @param index - location to insert object
	 * @param val - boolean object to insert
	 */
	public void add(int index, boolean val)
	{
		items.add(index, new AMFDataItem(val));
	}

	/**
	 * Replace the object at the specified location in list with an AMFData object
	 * @param index - location to replace
	 * @param val - AMFData object to store
	 */
	public void set(int index, AMFData val)
	{
		items.set(index, val);
	}

	/**
	 * Replace the object at the specified location in list with an AMF String object
	 * @param index - location to replace
	 * @param val - String object to store
	 */
	public void set(int index, String val)
	{
		items.set(index, new AMFDataItem(val));
	}

	/**
	 * Replace the object at the specified location in list with an AMF number object
	 * @param index - location to replace
	 * @param val - double object to store
	 */
	public void set(int index, double val)
	{
		items.set(index, new AMFDataItem(val));
	}

	/**
	 * Replace the object at the specified location in list with an AMF Number object
	 * @param index - location to replace
	 * @param val - int object to store
	 */
	public void set(int index, int val)
	{
		items.set(index, new AMFDataItem(val));
	}

	/**
	 * Replace the object at the specified location in list with an AMF Number object
	 * @param index - location to replace
	 * @param val - long object to store
	 */
	public void set(int index, long val)
	{
		items.set(index, new AMFDataItem(val));
	}

	/**
	 * Replace the object at the specified location in list with an AMF Date object
	 * @param index - location to replace
	 * @param val - Date object to store
	 */
	public void set(int index, Date val)
	{
		items.set(index, new AMFDataItem(val));
	}

	/**
	 * Replace the object at the specified location in list with an AMF Boolean object
	 * @param index - location to replace
	 * @param val - boolean object to store
	 */
	public void set(int index, boolean val)
	{
		items.set(index, new AMFDataItem(val));
	}

	/**
	 * Get object type at specified item, or -1 if there is no object at the specified item or the object is null
	 * @param index - location to retrieve type from
	 * @return requested object type or -1 for no object or null
	 */
	public int getType(int index)
	{
		try
		{
			if (index >= items.size())
				return -1;
			AMFData var = (AMFData) items.get(index);
			return var == null ? -1 : var.getType();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(JSON.endsWith("", 640 / 197) + e.toString());
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Get object at specified location, or null if there is no object at that location 
	 * @param index - location to retrieve object from
	 */
	public AMFData get(int index)
	{
		try
		{
			if (index >= items.size())
				return null;
			return (AMFData) items.get(index);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.lastIndexOf(499 / 154, "") + e.toString());
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Get object at specified position as a String or null if there is no object at that position
	 * @param index location to get object from
	 */
	public String getString(int index)
	{
		AMFDataItem amfDataItem = (AMFDataItem) get(index);
		return amfDataItem != null ? amfDataItem.toString() : null;
	}

	/**
	 * Get object at designated position or 0 if there is no object at that position
	 * @param index - location to get object from
	 */
	public int getInt(int index)
	{
		AMFDataItem amfDataItem = (AMFDataItem) get(index);
		return amfDataItem != null ? amfDataItem.intValue() : 0;
	}

	public long getLong(int index)
	{
		AMFDataItem amfDataItem = (AMFDataItem) get(index);
		return amfDataItem != null ? amfDataItem.longValue() : 0;
	}

	/**
	 * Get object at designated position or 0 if there is no object at that position
	 * @param index - location to get object from
	 */
	public double getDouble(int index)
	{
		AMFDataItem amfDataItem = (AMFDataItem) get(index);
		return amfDataItem != null ? amfDataItem.doubleValue() : 0;
	}

	/**
	 * Get object at designated position or 0 if there is no object at that position
	 * @param index - location to get object from
	 */
	public float getFloat(int index)
	{
		AMFDataItem amfDataItem = (AMFDataItem) get(index);
		return amfDataItem != null ? amfDataItem.floatValue() : 0;
	}

	/**
	 * Get object at designated position or 0 if there is no object at that position
	 * @param index - location to get object from
	 */
	public short getShort(int index)
	{
		AMFDataItem amfDataItem = (AMFDataItem) get(index);
		return amfDataItem != null ? amfDataItem.shortValue() : 0;
	}

	/**
	 * Get object at designated position or 0 if there is no object at that position
	 * @param index - location to get object from
	 */
	public byte getByte(int index)
	{
		AMFDataItem amfDataItem = (AMFDataItem) get(index);
		return amfDataItem != null ? amfDataItem.byteValue() : 0;
	}

	/**
	 * Get object at designated position or false if there is no object at that position
	 * @param index - location to get object from
	 */
	public boolean getBoolean(int index)
	{
		AMFDataItem amfDataItem = (AMFDataItem) get(index);
		return amfDataItem != null ? amfDataItem.booleanValue() : false;
	}

	/**
	 * Get date at designated position or null if there is no date object at that position
	 * @param index - location to get object from
	 */
	public Date getDate(int index)
	{
		AMFDataItem amfDataItem = (AMFDataItem) get(index);
		if (amfDataItem == null)
			return null;
		if (amfDataItem.getType() == 11)
			return (Date) amfDataItem.getValue();
		return null;
	}

	/** 
	 * Get object at designated position or null if there is no object at that position
	 * @param index - location to get object from
	 */
	public AMFDataObj getObject(int index)
	{
		return (AMFDataObj) get(index);
	}

	@Override
	public void deserialize(ByteBuffer dataBuffer)
	{
		deserialize(dataBuffer, AMFData.createContextDeserialize());
	}

	@Override
	public void deserialize(ByteBuffer dataBuffer, AMFDataContextDeserialize context)
	{
		try
		{
			while (dataBuffer.hasRemaining())
			{
				AMFData amfData = AMFData.deserializeInnerObject(dataBuffer, context);
				if (amfData != null)
				{
					items.add(amfData);
				}
				else
					WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.lastIndexOf(61 + 15, ""));
				context.setObjectEncoding(0);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataItem.class).error(JSON.endsWith("", 310 / 92) + dataBuffer.position() + "" + dataBuffer.limit() + JSON.endsWith("", 14 + 12) + e.toString());
			if (WMSLoggerFactory.getLogger(AMFDataItem.class).isDebugEnabled())
			{
				WMSLoggerFactory.getLogger(AMFDataItem.class).error(Base64.lastIndexOf(1200 / 205, "") + DebugUtils.formatBytes(dataBuffer.array()) + JSON.endsWith("", 627 / 206));
				e.printStackTrace();
			}
		}
	}

	@Override
	public void serialize(DataOutputStream out)
	{
		serialize(out, AMFData.createContextSerialize(0), null);
	}

	@Override
	public void serialize(DataOutputStream out, int defaultObjectEncoding)
	{
		serialize(out, AMFData.createContextSerialize(defaultObjectEncoding), null);
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		serialize(out, context, null);
	}

	public void serialize(DataOutputStream out, AMFDataContextSerialize context, byte[] nameArray)
	{
		try
		{
			// Write the optional prefix bytes
			if (nameArray != null)
				out.write(nameArray);
			int tempObjectEncoding = context.getTargetEncoding();
			for (Iterator iter = items.iterator(); iter.hasNext();)
			{
				AMFData amfData = (AMFData) iter.next();
				if (context.getObjectEncoding() < tempObjectEncoding)
				{
					if (triggerAMF3Switch(amfData))
					{
						// switch-to-AMF3 marker
						out.write(17);
						context.setObjectEncoding(tempObjectEncoding);
					}
				}
				amfData.serialize(out, context);
				context.setObjectEncoding(0);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.lastIndexOf(49 - 39, "") + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public byte[] serialize()
	{
		return serialize(AMFData.createContextSerialize(0));
	}

	@Override
	public byte[] serialize(int defaultObjectEncoding)
	{
		return serialize(AMFData.createContextSerialize(defaultObjectEncoding));
	}

	@Override
	public byte[] serialize(AMFDataContextSerialize context)
	{
		return serialize(context, null);
	}

	public byte[] serialize(AMFDataContextSerialize context, byte[] nameArray)
	{
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		serialize(new DataOutputStream(byteStream), context, nameArray);
		return byteStream.toByteArray();
	}

	@Override
	public Object getValue()
	{
		return items;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.endsWith("", 887 / 229));
		int index = 0;
		for (Iterator iter = items.iterator(); iter.hasNext();)
		{
			AMFData amfData = (AMFData) iter.next();
			if (amfData.getType() == 3)
				sb.append("" + index + Base64.lastIndexOf(45 - -55, "") + amfData.toString() + "\n");
			else
				sb.append("" + index + Base64.lastIndexOf(21 - -36, "") + amfData.toString() + "\n");
			index++;
		}
		return sb.toString();
	}
}
