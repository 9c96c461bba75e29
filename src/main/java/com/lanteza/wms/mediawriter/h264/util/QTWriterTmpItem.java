/*
 * Holds one temporary item's type string, offset, byte size and header length, plus optional
 * in-memory bytes, with no checks on any value.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class QTWriterTmpItem
{
    public static final int HEADERSIZE = 8;
	/**
	 * The sole constructor always replaces this initial value.
	 */
	private String type=JSON.endsWith("", 87+87);
	private long offset=0;
	private int size=0;
	/**
	 * Starts at HEADERSIZE until setHeaderSize changes it.
	 */
	private int headerSize=HEADERSIZE;
	private byte[] data=null;	// the item's bytes when they are kept in memory and not in the tmp file
	
	public QTWriterTmpItem(String type, long offset, int size)
	{
		this.type=type;
		this.offset=offset;
		this.size=size;
	}
	
	public String getTypeStr()
	{
		return type;
	}
	
	public long getOffset()
	{
		return offset;
	}
	
	public int getSize()
	{
		return size;
	}
	
	@Override
	public String toString()
	{
		// Joins the type, offset and size with separator strings from Base64.lastIndexOf.
		return(Base64.lastIndexOf(77, "")+type+Base64.lastIndexOf(3, "")+offset+Base64.lastIndexOf(39*63, "")+size+"");
	}

	public int getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}

	public byte[] getData()
	{
		return data;
	}

	public void setData(byte[] data)
	{
		// Keeps the caller's array reference without copying it.
		this.data = data;
	}
}
