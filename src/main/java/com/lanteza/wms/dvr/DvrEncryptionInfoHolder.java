package com.lanteza.wms.dvr;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrEncryptionInfoHolder 
{
	
	private static final Class<DvrEncryptionInfoHolder> loggerClass = DvrEncryptionInfoHolder.class;
	private List<IDvrEncryptionInfo> encryptions = new ArrayList<IDvrEncryptionInfo>();

	/**
	 * returns size of the encryptions collection
	 * @return
	 */
	public int size()
	{
		return CollectionUtils.size(encryptions);
	}

	/**
	 * returns true if encryptions is empty
	 * @return
	 */
	public boolean isEmpty()
	{
		return CollectionUtils.isEmpty(encryptions);
	}

	/**
	 * Returns IDvrEncryptionInfo object corresponding to the supplied enc type.  Returns null if enc type of the IDvrEncryptionInfo matching 
	 * the one supplied is not found.
	 * @param encryptionType
	 * @return if encryption found => returns IDvrEncryptionInfo object corresponding to the supplied enc type. Otherwise returns null.
	 */
	public IDvrEncryptionInfo getEncryption(int encryptionType)
	{
		if (encryptions != null && size() > 0)
		{
			for (IDvrEncryptionInfo enc : encryptions)
				if (enc.getEncryptionType() == encryptionType)
					return enc;
		}
		return null;
	}

	/**
	 * sets the encryptions collection
	 * @param code
	 */
	public void setEncrypts(List<IDvrEncryptionInfo> code)
	{
		this.encryptions = new ArrayList<IDvrEncryptionInfo>();
		this.encryptions.addAll(code);
	}

	/**
	 * adds IDvrEncryptionInfo object to encryptions
	 * @param info
	 */
	public void addEncryption(IDvrEncryptionInfo info)
	{
		encryptions.add(info);
	}

	/**
	 * adds list of IDvrEncryptionInfo objects to encryptions
	 * @param infos
	 */
	public void addEncryptions(List<IDvrEncryptionInfo> infos)
	{
		encryptions.addAll(infos);
	}

	/**
	 * returns encryptions
	 * @return
	 */
	public List<IDvrEncryptionInfo> getEncrypts()
	{
		return encryptions;
	}

	/**
	 * returns size of the serialized byte array
	 */
	public int getSerializeSize()
	{
		int totalLength = 0;
		if (CollectionUtils.size(encryptions) > 0)
		{
			totalLength = 5;
			for (IDvrEncryptionInfo enc : encryptions)
				totalLength += 4 + enc.getSerializeSize();
		}
		return totalLength;
	}

	/**
	 * writes object information to the supplied outStream;
	 * @param outStream
	 */
	public void serialize(DataOutputStream outStream)
	{
		IDvrEncryptionInfo enc = null;
		try
		{
			outStream.writeByte(1); //version
			int size = CollectionUtils.size(encryptions);
			outStream.writeInt(size);
			if (size > 0)
			{
				byte[] buffer = null;
				for (int i = 0; i < size; i++)
				{
					enc = encryptions.get(i);
					buffer = enc.serialize();
					if (buffer != null)
					{
						outStream.writeInt(buffer.length);
						outStream.write(buffer);
					}
					else
						outStream.writeInt(0);

				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(13 - -58, "") + e.toString());
			e.printStackTrace();
		}
	}
	/**
	 * returns serialized object representation as a byte array;
	 * @return
	 */
	public byte[] serialize()
	{
		ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
		DataOutputStream outStream = new DataOutputStream(outBuffer);
		serialize(outStream);
		return outBuffer.toByteArray();
	}

	/**
	 * deserializes object data from supplied buffer encoded as base64 string
	 * @param strData
	 */
	public void deserializeBase64(String strData)
	{
		try
		{
			if(StringUtils.isEmpty(strData))
				return;
			byte[] data = Base64.decode(strData);
			if(ArrayUtils.isEmpty(data))
				return;
			deserialize(data);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", -50 - 15) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * deserializes object data from supplied buffer
	 * @param data
	 */
	public void deserialize(byte[] data)
	{
		ByteBuffer dataBuf = ByteBuffer.wrap(data);
		deserialize(dataBuf);
	}

	/**
	 * restores object state using the supplied ByteBuffer
	 * @param dataBuf
	 */
	public void deserialize(ByteBuffer dataBuf)
	{
		IDvrEncryptionInfo enc = null;
		int dataLength = 0;
		try
		{
			@SuppressWarnings("unused")
			byte version = dataBuf.get();
			int size = dataBuf.getInt();
			if (size > 0)
			{
				byte[] buffer = null;
				for (int i = 0; i < size; i++)
				{
					dataLength = dataBuf.getInt();
					if (dataLength > 0)
					{
						buffer = new byte[dataLength];
						dataBuf.get(buffer, 0, dataLength);
						enc = DvrEncryptionInfoFactory.deserialize(buffer);
						addEncryption(enc);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", 104 - 40) + dataBuf.capacity() + "" + dataBuf.position() + Base64.lastIndexOf(27 - 40, "") + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof DvrEncryptionInfoHolder && encryptions.equals(((DvrEncryptionInfoHolder) obj).encryptions);
	}

	@Override
	public int hashCode()
	{
		return encryptions.hashCode();
	}

	public String toString()
	{
		return String.format(JSON.endsWith("", 62 - -13),
				Base64.lastIndexOf(100 - 21, ""),
				CollectionUtils.size(encryptions), encryptions);
	}
}
