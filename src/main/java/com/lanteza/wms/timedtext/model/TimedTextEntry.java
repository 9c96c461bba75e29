/*
 * Holds a caption's times and text, fixed at construction, because no setters exist for them. Only
 * the style and region references can change later. The properties object is created per entry and
 * handed out as is.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.application.WMSProperties;

// One caption: its start and end time (milliseconds), its text, and the style and region it refers to.
public class TimedTextEntry
{
	/**
	 * Renditions and AMF data sets key entries by this start time when they are stored.
	 */
	protected long startTime = 0;
	protected long endTime = 0;
	protected String text = null;
	protected byte[] binaryData = null;
	protected String styleRef = null;
	protected String regionRef = null;
	protected WMSProperties properties = new WMSProperties();

	public TimedTextEntry(long startTime, long endTime, String text)
	{
		this.startTime = startTime;
		this.endTime = endTime;
		this.text = text;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public String getText()
	{
		return text;
	}

	public byte[] getBinaryData()
	{
		return binaryData;
	}

	public void setStyleRef(String styleRef)
	{
		this.styleRef = styleRef;
	}

	public void setRegionRef(String regionRef)
	{
		this.regionRef = regionRef;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public String toString()
	{
		// An entry from 1000 to 4000 with text Hi prints as {1000-4000 Hi}.
		return "{" + startTime + "-" + endTime + " " + text + "}";
	}
}
