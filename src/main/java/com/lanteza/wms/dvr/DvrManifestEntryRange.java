/*
 * Pairs an entry type with an IndexRange of entry indices and round-trips the pair through a fixed
 * 13-byte record: a version byte, the type, the start index and the end index. Deserialization
 * overwrites the fields of an existing instance, for example one made with the package-private
 * no-argument constructor. Range queries and isEmpty delegate to the IndexRange.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrManifestEntryRange
{
	private static final Class<DvrManifestEntryRange> loggerClass = DvrManifestEntryRange.class;
	/**
	 * Stays -1 until a constructor or deserialize sets a type.
	 */
	private int type = -1;
	private IndexRange range = new IndexRange();
	
	DvrManifestEntryRange()
	{
		
	}

	DvrManifestEntryRange(int type)
	{
		// Passes -1 for both ends. That pair is left alone by the clamp in the full constructor.
		this(type, -1, -1);
	}
	
	public DvrManifestEntryRange(int type, int startIdx, int endIdx)
	{
		this.type = type;
		// A reversed pair collapses to a single index instead of being swapped: (type, 10, 3)
		// stores 10..10.
		if (endIdx<startIdx)
			endIdx = startIdx;
		
		this.range = new IndexRange(startIdx, endIdx);
	}
	
	public int getType()
	{
		return this.type;
	}
	
	public IndexRange getRange()
	{
		return this.range;
	}
	
	public void setRange(IndexRange range)
	{
		this.range = range;
	}
	
	public int getStartIndex()
	{
		return this.range.getStartIndex();
	}

	public int getEndIndex()
	{
		return this.range.getEndIndex();
	}

	public boolean isInRange(int index)
	{
		return this.range.isInRange(index);
	}
	
	/**
	 * 1 + 3*4 = 13 bytes. Errors are logged and swallowed, so serialize() may return fewer bytes.
	 */
	final private void serializeTo(DataOutputStream outStream)
	{
		try
		{
			outStream.writeByte(1); //version
			outStream.writeInt(this.type);
			outStream.writeInt(this.range.getStartIndex());
			outStream.writeInt(this.range.getEndIndex());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(230 / 33, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	public byte[] serialize()
	{
		ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
		DataOutputStream outStream = new DataOutputStream(outBuffer);
		serializeTo(outStream);
		return outBuffer.toByteArray();
	}

	public void deserialize(byte[] data)
	{
		ByteBuffer dataBuf = ByteBuffer.wrap(data);
		deserializeFrom(dataBuf);
	}
	
	/**
	 * The stored indices are restored as read, with no clamping. type is assigned before the
	 * indices are read, so if the buffer ends early the type changes while the old range is kept.
	 */
	final private void deserializeFrom(ByteBuffer dataBuf)
	{
		try
		{
			@SuppressWarnings("unused")
			byte version = dataBuf.get();
			this.type = dataBuf.getInt();
			int startIdx = dataBuf.getInt();
			int endIdx = dataBuf.getInt();
			
			this.range = new IndexRange(startIdx, endIdx); 
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(33 * 15, "") + dataBuf.capacity() + "" + dataBuf.position() + Base64.lastIndexOf(79 + 64, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	public boolean isEmpty()
	{
		return this.range.isEmpty();
	}
	
	public String toString()
	{
		return String.format(JSON.endsWith("", 1305 / 250),
				Base64.lastIndexOf(88 + 54, ""), this.type, this.range.getStartIndex(), this.range.getEndIndex()
				);
	}

}
