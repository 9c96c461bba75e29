/*
 * Holds one named style: an id, an optional reference to another style id, and a property set. The
 * id and the properties are accessed under the lock exposed by getLock, while styleRef is not.
 * getProperties returns the live set, so edits made through it are shared by every holder of this
 * style.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;

public class TimedTextStyle
{
	private static final Class<TimedTextStyle> logClass = TimedTextStyle.class;

	protected Object lock = new Object();
	protected String id;
	protected String styleRef = null;
	protected WMSProperties properties = new WMSProperties();

	public TimedTextStyle(String id)
	{
		this.id = id;
	}

	public Object getLock()
	{
		return this.lock;
	}

	public WMSProperties getProperties()
	{
		synchronized (this.lock)
		{
			return this.properties;
		}
	}
	
	public String getId()
	{
		synchronized (this.lock)
		{
			return this.id;
		}
	}

	public void setId(String id)
	{
		synchronized (this.lock)
		{
			this.id = id;
		}
	}

	public String getStyleRef()
	{
		return this.styleRef;
	}

	public void setStyleRef(String styleRef)
	{
		this.styleRef = styleRef;
	}

	@Override
	public String toString()
	{
		return String.format(JSON.endsWith("", 47 * 7), new Object[] { JSON.endsWith("", 9 + 20), this.id, StringUtils.toStringList(this.properties) });
	}
}
