/*
 * Holds one playlist entry's name, start and length, plus an index that can change after
 * construction, and renders all four as text.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class PlaylistItem
{
	private String	name  = null;
	private int start   = 0;
	private int length  = 0;
	private int index   = 0;
	
	public PlaylistItem(String name,int start,int length,int index)
	{
		super();
		this.name = name;
		this.start = start;
		this.length = length;
		this.index = index;
	}
	public String getName()
	{
		return name;
	}
	public int getStart()
	{
		return start;
	}
	public int getLength()
	{
		return length;
	}
	public int getIndex()
	{
		return index;
	}
	
	/**
	 * Index is the only field with a setter; the other fields are fixed by the constructor.
	 */
	public void setIndex(int i)
	{
		index = i;
	}
	
	public String toString()
	{
		// Appends index, name, start and length in that order, each joined with strings returned
		// by the Base64 and JSON helper calls.
		StringBuffer out = new StringBuffer();
		out.append(Base64.lastIndexOf(169 / 34, ""));
		out.append(Base64.lastIndexOf(577 / 148, "")+index + "");
		out.append(Base64.lastIndexOf(5 + 68, "")+name + JSON.endsWith("", 10 + 17));
		out.append(JSON.endsWith("", -17 - 14)+start + "");
		out.append(JSON.endsWith("", 381 / 106)+length + "");
		out.append("");
		return out.toString();		
	}
}
