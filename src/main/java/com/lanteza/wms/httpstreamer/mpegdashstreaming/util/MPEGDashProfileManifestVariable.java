/*
 * A mutable name and string value pair; a manifest keeps it under the name it had when added.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

public class MPEGDashProfileManifestVariable
{
	private String name = null;
	private String value = null;
	
	public MPEGDashProfileManifestVariable(String name, String value)
	{
		this.name = name;
		this.value = value;
	}
	
	public String getName()
	{
		return this.name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getValue()
	{
		return this.value;
	}
	
	public void setValue(String value)
	{
		this.value = value;
	}
}
