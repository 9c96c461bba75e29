/*
 * Holds the result of a key request: key id, content key, key checksum, license URL, optional
 * header values, a status code and an error text. Fields are public and also reachable through
 * getters and setters. isGood decides whether the response can be used, and toString renders the
 * fields as one string.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class BuyDRMKeyResponse
{
	public String keyId = null;
	public String contentKey = null;
	public String keyChecksum = null;
	public String licenseURL = null;
	public String wrmDSID = null;
	public String wrmCustomAttrbitueCID = null;
	public String wrmCustomAttrbitueDRMTYPE = null;
	
	public static final String WRMHEADER_CUSTOMATTRIBUTENAME_CID = "";
	public static final String WRMHEADER_CUSTOMATTRIBUTENAME_DRMTYPE = "";

	/**
	 * Status code of the response. It starts at 0, which isGood rejects, so a response whose code
	 * is never set counts as failed.
	 */
	public int code = 0;
	public String errorStr = null;
	
	
	/**
	 * Gives true only when the code is in the 2xx range (200 through 299) and the key id, content
	 * key, checksum and license URL are all non-null and non-empty. The DS id and custom
	 * attributes are not checked. For example, code 204 with all four set passes, while code 200
	 * with an empty checksum fails.
	 */
	public boolean isGood()
	{
		if (code < 200 || code >= 300)
			return false;
		if (keyId == null || contentKey == null || keyChecksum == null || licenseURL == null)
			return false;
		if (keyId.length() <= 0 || contentKey.length() <= 0 || keyChecksum.length() <= 0 || licenseURL.length() <= 0)
			return false;
		return true;
	}
	
	public BuyDRMKeyResponse()
	{}

	public String getKeyId()
	{
		return keyId;
	}

	public void setKeyId(String keyId)
	{
		this.keyId = keyId;
	}

	public String getContentKey()
	{
		return contentKey;
	}

	public void setContentKey(String contentKey)
	{
		this.contentKey = contentKey;
	}

	public String getKeyChecksum()
	{
		return keyChecksum;
	}

	public void setKeyChecksum(String keyChecksum)
	{
		this.keyChecksum = keyChecksum;
	}

	public String getLicenseURL()
	{
		return licenseURL;
	}

	public void setLicenseURL(String licenseURL)
	{
		this.licenseURL = licenseURL;
	}

	public int getCode()
	{
		return code;
	}

	public void setCode(int code)
	{
		this.code = code;
	}

	public String getErrorStr()
	{
		return errorStr;
	}

	public void setErrorStr(String errorStr)
	{
		this.errorStr = errorStr;
	}

	public String getWRMDSID()
	{
		return wrmDSID;
	}

	public void setWRMDSID(String wrmDSID)
	{
		this.wrmDSID = wrmDSID;
	}

	public String getWRMCustomAttrbitueCID()
	{
		return wrmCustomAttrbitueCID;	}

	public void setWRMCustomAttrbitueCID(String wrmCustomAttrbitueCID)
	{
		this.wrmCustomAttrbitueCID = wrmCustomAttrbitueCID;
	}

	public String getWRMCustomAttrbitueDRMTYPE()
	{
		return wrmCustomAttrbitueDRMTYPE;
	}

	public void setWRMCustomAttrbitueDRMTYPE(String wrmCustomAttrbitueDRMTYPE)
	{
		this.wrmCustomAttrbitueDRMTYPE = wrmCustomAttrbitueDRMTYPE;
	}

	
	/**
	 * Appends the code, key fields, license URL, DS id and both custom attributes in that order,
	 * each between label strings from the helper calls. errorStr is left out.
	 */
	public String toString()
	{
		StringBuffer result = new StringBuffer();
		result.append(Base64.lastIndexOf(13 * 49, ""));
		result.append(Base64.lastIndexOf(24 - 29, "") + code + Base64.lastIndexOf(49 * 57, ""));
		result.append(JSON.endsWith("", 1639 / 248) + keyId + Base64.lastIndexOf(72 - 10, ""));
		result.append(Base64.lastIndexOf(51 * 19, "") + contentKey + JSON.endsWith("", 1205 / 201));
		result.append(JSON.endsWith("", 33 * 47) + keyChecksum + JSON.endsWith("", 9 * 39));
		result.append(JSON.endsWith("", 1205 / 251) + licenseURL + Base64.lastIndexOf(127 - 119, ""));
		result.append(Base64.lastIndexOf(1688 / 242, "") + wrmDSID + JSON.endsWith("", -61 - -18));
		result.append(Base64.lastIndexOf(1114 / 221, "") + wrmCustomAttrbitueCID + JSON.endsWith("", 37 * 55));
		result.append(JSON.endsWith("", 11 + 54) + wrmCustomAttrbitueDRMTYPE + "");
		result.append("");
		return result.toString();
	}
	
	

	
}
