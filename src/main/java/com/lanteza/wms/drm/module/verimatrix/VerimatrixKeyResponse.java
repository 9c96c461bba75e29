/*
 * Holds the outcome of one key server request: a status code plus the key bytes, location and
 * extra fields that callers copy into a cached resource once isGoodKey passes.
 */
package com.lanteza.wms.drm.module.verimatrix;

public class VerimatrixKeyResponse
{
	/**
	 * Status of the reply; the default 0 counts as failure in both checks below.
	 */
	protected int code = 0;
	protected byte[] key = null;
	protected String location = null;
	protected String locationBase = null;
	protected String keyId = null;
	protected String laurl = null;
	protected String lauurl = null;
	protected String serviceId = null;
	protected String custom = null;
	
	public VerimatrixKeyResponse() {}

	public boolean isCodeSuccess()
	{
		if (code >= 200 && code < 300)
			return true;
		return false;
	}
	
	/**
	 * Stricter than isCodeSuccess: besides a 2xx code, the key bytes and location must both be
	 * present, so code 200 with a null key gives false.
	 */
	public boolean isGoodKey()
	{
		if (code >= 200 && code < 300 && key != null && location != null)
			return true;
		return false;
	}
	
	public int getCode()
	{
		return code;
	}

	public void setCode(int code)
	{
		this.code = code;
	}

	public byte[] getKey()
	{
		return key;
	}

	public void setKey(byte[] key)
	{
		this.key = key;
	}

	public String getLocation()
	{
		return location;
	}

	public void setLocation(String location)
	{
		this.location = location;
	}

	public String getKeyId()
	{
		return keyId;
	}

	public void setKeyId(String keyId)
	{
		this.keyId = keyId;
	}
	
	public String getLAURL()
	{
		return laurl;
	}

	public void setLAURL(String laurl)
	{
		this.laurl = laurl;
	}

	public String getLAUURL()
	{
		return lauurl;
	}

	public void setLAUURL(String lauurl)
	{
		this.lauurl = lauurl;
	}

	public String getServiceId()
	{
		return serviceId;
	}

	public void setServiceId(String serviceId)
	{
		this.serviceId = serviceId;
	}

	public String getCustom()
	{
		return custom;
	}

	public void setCustom(String custom)
	{
		this.custom = custom;
	}
}
