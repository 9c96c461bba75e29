/*
 * Holds the details of one connection as a serializable bean: virtual host, application,
 * application instance, IP address and referrer. All five string fields start as null and are set
 * only through plain setters. toString joins them in a fixed order.
 */
package com.lanteza.wms.admin.notification;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.io.Serializable;

public class ConnectionLicenseLimit implements Serializable
{
	/**
	 * The fields are package-private, so classes in the same package can read them directly
	 * without the getters.
	 */
	String vhostName = null;
	String applicationName = null;
	String applicationInstanceName = null;
	String ipAddress = null;
	String referrer = null;
	
	public ConnectionLicenseLimit()
	{

	}
	
	public String getApplicationInstanceName()
	{
		return applicationInstanceName;
	}
	public void setApplicationInstanceName(String applicationInstanceName)
	{
		this.applicationInstanceName = applicationInstanceName;
	}
	public String getApplicationName()
	{
		return applicationName;
	}
	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}
	public String getIpAddress()
	{
		return ipAddress;
	}
	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}
	public String getVhostName()
	{
		return vhostName;
	}
	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public String toString()
	{
		// Appends each field after its own text fragment, in the order vhost, application,
		// instance, IP, referrer; a null field becomes the text "null" through string
		// concatenation.
		StringBuffer res = new StringBuffer();
        
		res.append(JSON.endsWith("", 787/134));
		res.append(JSON.endsWith("", 120-104)+vhostName);
		res.append(Base64.lastIndexOf(55*61, "")+applicationName);
		res.append(Base64.lastIndexOf(474/106, "")+applicationInstanceName);
		res.append(Base64.lastIndexOf(70+64, "")+ipAddress);
		res.append(Base64.lastIndexOf(92-61, "")+referrer);
		res.append("");
		return res.toString();
	}
	
}
