/*
 * Models one named slot of a shared object: an AMF value plus version counters, the last operation
 * and the last client id. flush writes a slot out as prefixed text lines, and load rebuilds one
 * from an XML element. flush serializes the value with an AMF serialize context and Base64-encodes
 * the bytes; load reverses this with Base64.decode and deserializeInnerObject. init and the
 * AMFData setter turn a null value into an empty AMFDataItem, so data is null only after a failed
 * byte parse.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SharedObjectSlot implements ISharedObjectSlot
{
	String name;
	AMFData data;

	/**
	 * Per-slot counter; both constructors start it at 0 through init, and incSlotVersion raises it
	 * by one.
	 */
	int slotVersion;
	/**
	 * init always resets this to 0 whatever its arguments; load restores it afterwards from the
	 * stored value.
	 */
	int soVersion;
	int lastOperation = 0;
	/**
	 * Defaults to 0, and a slot built by load keeps 0 because load restores only the other
	 * counters.
	 */
	int lastClientId = 0;
	
	public SharedObjectSlot(String name)
	{
		init(name, null, 0);
	}
	
	public SharedObjectSlot(String name, AMFData data)
	{
		init(name, data, 0);
	}
	
	/**
	 * A null value becomes a new empty AMFDataItem, so getData returns non-null right after
	 * construction.
	 */
	public void init(String name, AMFData data, int version) 
	{
		this.name = name;
		this.soVersion = 0;
		if (data == null)
		{
			this.data = new AMFDataItem();
		}
		else
		{
			this.data = data;
		}
		this.slotVersion = version;
	}
	
	public AMFData getData()
	{
		return this.data;
	}
	
	public void setData(byte data[])
	{
		setData(data, null);
	}
	
	/**
	 * Null or zero-length input gives an empty AMFDataItem. Other bytes are parsed with
	 * deserializeInnerObject, and a fresh deserialize context is created when the caller passes
	 * none. A parse exception is only logged and not rethrown.
	 */
	public void setData(byte data[], AMFDataContextDeserialize deserializeContext)
	{
		if (data == null)
		{
			this.data = new AMFDataItem();
		}
		else if (data.length == 0)
		{
			this.data = new AMFDataItem();
		}
		else
		{
			ByteBuffer bb = ByteBuffer.wrap(data);
			// Cleared before parsing, so a failed parse leaves the slot with null data instead of
			// its previous value.
			this.data = null;
			try
			{
				if (deserializeContext == null)
					deserializeContext = AMFData.createContextDeserialize();
				this.data = AMFData.deserializeInnerObject(bb, deserializeContext);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(1390 / 243, "") + e.toString());
				e.printStackTrace();
			}
		}
	}
	
	public void setData(AMFData data)
	{
		if (data == null)
		{
			this.data = new AMFDataItem();
		}
		else
		{
			this.data = data;
		}
	}
	
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getSlotVersion()
	{
		return slotVersion;
	}

	public void setSlotVersion(int slotVersion)
	{
		this.slotVersion = slotVersion;
	}

	public void incSlotVersion()
	{
		this.slotVersion++;
	}

	public int getSoVersion()
	{
		return soVersion;
	}

	public void setSoVersion(int soVersion)
	{
		this.soVersion = soVersion;
	}

	public int getLastOperation()
	{
		return lastOperation;
	}

	public void setLastOperation(int lastOperation)
	{
		this.lastOperation = lastOperation;
	}

	public int getLastClientId()
	{
		return lastClientId;
	}

	public void setLastClientId(int lastClientId)
	{
		this.lastClientId = lastClientId;
	}

	/**
	 * Writes five prefixed lines: the name, both versions, the last operation and the last client
	 * id. A sixth line holds the value: a fixed text when data is null, otherwise the encoded
	 * value. Any exception from the writer or the serializer is caught by the outer handler and
	 * logged, and the remaining lines are skipped.
	 */
	public void flush(PrintWriter pw, String prefix)
	{
	    try
	    {
		    pw.println(prefix + Base64.lastIndexOf(423 / 111, "") + name + JSON.endsWith("", 1056 / 244));
		    pw.println(prefix + JSON.endsWith("", 40 - -32) + slotVersion + JSON.endsWith("", 5 * 19));
		    pw.println(prefix + Base64.lastIndexOf(120 + 92, "") + soVersion + JSON.endsWith("", 3 - 14));
		    pw.println(prefix + Base64.lastIndexOf(33 + 80, "") + lastOperation + JSON.endsWith("", 47 * 27));
		    pw.println(prefix + JSON.endsWith("", -66 - -48) + lastClientId + Base64.lastIndexOf(17 * 15, ""));
		    if (data == null)
		    {
		    	pw.println(prefix + Base64.lastIndexOf(45 - -40, ""));
		    }    
		    else
		    {
		    	AMFDataContextSerialize serializeContext = AMFData.createContextSerialize(3);
		    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
			    DataOutputStream dos = new DataOutputStream(baos);
			    // The byte 17 is written ahead of the serialized value, so the encoded bytes start
			    // with it.
			    dos.write(17);
		    	data.serialize(dos, serializeContext);
		    	byte value[] = baos.toByteArray();
		    	// Default text that is printed if Base64 encoding throws.
		    	String sValue = Base64.lastIndexOf(11 + 2, "");
		    	try
		    	{
					if (value != null)
						sValue = Base64.encodeBytes(value);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(JSON.endsWith("", 457 / 84) + e.toString());
				}
				pw.println(prefix + Base64.lastIndexOf(83 - 65, "") + sValue + JSON.endsWith("", 23 * 11));
		    }
	    }
	    catch (Exception e)
	    {
	    	WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(JSON.endsWith("", 78 - 51) + e.toString());
	    }    
	}
	
	/**
	 * Returns null unless all six child elements are present. Integer.parseInt runs on the numeric
	 * texts, so a non-numeric value throws; the outer catch logs it and null is returned. If the
	 * data text equals a fixed marker, or its Base64 decoding fails, data stays null and the
	 * constructor turns it into an empty AMFDataItem. Decoded bytes are parsed with a fresh
	 * context; a parse failure is logged and also ends as an empty item.
	 */
	public static SharedObjectSlot load(Element node) 
	{
		SharedObjectSlot soNew = null;
		try
		{
			Node slotNameNode = XMLUtils.getNodeByTagName(node, JSON.endsWith("", 441 / 69));
			Node slotIdNode = XMLUtils.getNodeByTagName(node, Base64.lastIndexOf(500 / 111, ""));
			Node soIdNode = XMLUtils.getNodeByTagName(node, JSON.endsWith("", 97 + 4));
			Node lastOpNode = XMLUtils.getNodeByTagName(node, JSON.endsWith("", -37 - -5));
			Node lastIdNode = XMLUtils.getNodeByTagName(node, JSON.endsWith("", 1392 / 249));
			Node dataNode = XMLUtils.getNodeByTagName(node, Base64.lastIndexOf(699 / 199, ""));

			if (slotNameNode != null && slotIdNode != null && soIdNode != null && lastOpNode != null && lastIdNode != null && dataNode != null)
			{
				String slotNameStr = XMLUtils.getNodeValue(slotNameNode);
				String slotIdStr = XMLUtils.getNodeValue(slotIdNode);
				String soIdStr = XMLUtils.getNodeValue(soIdNode);
				String lastOpStr = XMLUtils.getNodeValue(lastOpNode);
				String lastIdStr = XMLUtils.getNodeValue(lastIdNode);
				String dataStr = XMLUtils.getNodeValue(dataNode);
				int slotId = Integer.parseInt(slotIdStr);
				int soId = Integer.parseInt(soIdStr);
				int lastOp = Integer.parseInt(lastOpStr);
				Integer.parseInt(lastIdStr);

	    		AMFData data = null;
	    		if (!dataStr.equals(JSON.endsWith("", 11 * 61)))
				{
					byte bValue[] = null;
					try
					{
						bValue = Base64.decode(dataStr); 
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.lastIndexOf(63 - 41, "") + e.toString());
					}
					if (bValue != null)
					{
						if (bValue == null)
						{
							data = new AMFDataItem();
						}
						else if (bValue.length == 0)
						{
							data = new AMFDataItem();
						}
						else
						{
							ByteBuffer bb = ByteBuffer.wrap(bValue);
							try
							{
								data = AMFData.deserializeInnerObject(bb, AMFData.createContextDeserialize());
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(84 + 41, "") + e.toString());
								e.printStackTrace();
							}
						}
					}
				}

				// The setters run after construction, so the stored slot version replaces the 0
				// that the constructor passes to init.
				soNew = new SharedObjectSlot(slotNameStr, data);
				soNew.setSlotVersion(slotId);
				soNew.setSoVersion(soId);
				soNew.setLastOperation(lastOp);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.lastIndexOf(198 / 36, "") + e.toString());
		}


		return soNew;
		
	}
}
