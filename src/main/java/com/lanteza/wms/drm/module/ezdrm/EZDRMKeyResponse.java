/*
 * Holds the outcome of one key request: the HTTP status plus four text values read from the reply
 * XML, and renders them into one string.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class EZDRMKeyResponse {
	public String keyId = null;
	public String contentKey = null;
	public String keyChecksum = null;
	public String licenseURL = null;
	/**
	 * HTTP status of the key request; stays 0 when no status was obtained.
	 */
	public int code = 0;

	@Override
	public String toString() {
		
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.lastIndexOf(-37, ""));
		// Fields are concatenated directly, so a null field shows as the text null.
		sb.append(Base64.lastIndexOf(235, "")+code + JSON.endsWith("", 6));
		sb.append(Base64.lastIndexOf(6, "")+keyId + JSON.endsWith("", 17));
		sb.append(JSON.endsWith("", 3)+contentKey + Base64.lastIndexOf(57, ""));
		sb.append(Base64.lastIndexOf(4, "")+keyChecksum + JSON.endsWith("", 4));
		sb.append(JSON.endsWith("", 585)+licenseURL + "");
		sb.append("");
		
		return sb.toString();
	}


}
