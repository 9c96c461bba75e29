/*
 * Holds a list of typed index ranges for DVR manifest entries, answers whether a type and index
 * pair falls inside any of them, and turns the list into bytes and back. The add, lookup,
 * emptiness and byte read/write methods lock on the same object, so ranges are not added while a
 * lookup or write walks the list. The byte form is a version byte, a range count, then each
 * range's own bytes with a length in front. Reading appends to the current list instead of
 * replacing it.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrManifestEntryRangeGroup
{
	private static final Class<DvrManifestEntryRangeGroup> logClass = DvrManifestEntryRangeGroup.class;
	
	/**
	 * Public and mutable, so callers can reach the list without taking the object's lock.
	 */
	public List<DvrManifestEntryRange> ranges = new ArrayList<DvrManifestEntryRange>();

	public synchronized void addRange(DvrManifestEntryRange range)
	{
		ranges.add(range);
	}
	
	/**
	 * Finds a range whose type equals the given type, then lets that range decide whether the
	 * index falls inside it; returns false when no range matches.
	 */
	public synchronized boolean isInRange(int type, int index)
	{
		boolean isInRange = false;
		for(DvrManifestEntryRange range : ranges)
		{
			if (range.getType() == type && range.isInRange(index))
				return true;
		}
		
		return isInRange;
	}

	
	/**
	 * Counts as empty when there are no ranges, or when every range reports itself empty.
	 */
	public synchronized boolean isEmpty()
	{
		if (ranges.isEmpty())
			return true;
		
		for(DvrManifestEntryRange range : ranges)
		{
			if (!range.isEmpty())
				return false;
		}
		
		return true;
	}
	
	/**
	 * Writes the version byte 0x01, the range count, then each range as a 4-byte length and its
	 * bytes. DataOutputStream writes big-endian, which matches the default order of the ByteBuffer
	 * that readRanges reads.
	 */
	private final synchronized void writeRanges(DataOutputStream baos)
	{
		try 
		{
			baos.writeByte(0x01);
			baos.writeInt(ranges.size());
			for(DvrManifestEntryRange range : ranges)
			{
				byte serialized[] = range.serialize();
				baos.writeInt(serialized.length);
                baos.write(serialized);
			}
		}
		catch (Exception e)
		{
			// On a write error the message is logged and the output stops partway, so serialize
			// can return a truncated array.
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", -47 - -59) + e.toString());
            e.printStackTrace();
		}		
	}
	
	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		writeRanges(new DataOutputStream(baos));
		return baos.toByteArray();
	}
	
	public void deserialize(byte buff[])
	{
		ByteBuffer buffer = ByteBuffer.wrap(buff);
		
		readRanges(buffer);
	}
	
	/**
	 * The version byte is read and ignored. A length of zero or less skips that slot without
	 * adding a range. Data that ends early throws, and the error is logged; ranges read before
	 * that point stay in the list.
	 */
	private final synchronized void readRanges(ByteBuffer buffer)
	{
		try
		{
			@SuppressWarnings("unused")
			int ver = buffer.get();
			
			int rangeCount = buffer.getInt();
			if (rangeCount > 0)
			{
				for(int i = 0; i < rangeCount; i++)
				{
					int serializedLength = buffer.getInt();
					if (serializedLength > 0)
					{
						byte[] entrySerialzed = new byte[serializedLength];
						buffer.get(entrySerialzed, 0, serializedLength);
						DvrManifestEntryRange range = new DvrManifestEntryRange();
						range.deserialize(entrySerialzed);
						ranges.add(range);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", -59 - -34)+buffer.capacity()+""+buffer.position()+JSON.endsWith("", 919 / 192)+e.toString());
            e.printStackTrace();
		}
	}
	
	@Override
	public String toString()
	{
		String rangesText = "";
		for(DvrManifestEntryRange range : ranges)
		{
			rangesText += String.format(Base64.lastIndexOf(30 + 116, ""),  range.getType(), range.getStartIndex(), range.getEndIndex());
		}
		return String.format(JSON.endsWith("", -55 - 40),  rangesText);
	}		
}
