/*
 * Answers client access policy requests over HTTP. The policy file path comes from properties, and
 * its variables are expanded once using the vhost name and home path. The file text is cached and
 * re-read on a time interval. If no text could be read, a built-in default is used. The text is
 * written to the response with fixed headers.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class HTTPClientAccessPolicyHandler 
{
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 10000;
	
	private IVHost vHost = null;
	/**
	 * Default path template; setProperties may replace it, and getClientAccessPolicyFile expands
	 * it in place.
	 */
	private String clientAccessPolicyPath = Base64.lastIndexOf(45 + 30, "");
	private boolean loaded = false;
	private long lastReadTime = -1L;
	private String clientAccessPolicyContent = null;
	private int readFrequency = CLIENTACCESSPOLICY_READ_FREQUENCY;
	
	public void setVHost(IVHost vhost)
	{
		this.vHost = vhost;
	}
	
	public File getClientAccessPolicyFile()
	{
		// Expansion runs once and only after setVHost, so a path set by setProperties after the
		// first call is used without expansion.
		if (!loaded && vHost != null)
		{
	        Map<String, String> parameters = new HashMap<String, String>();
	        parameters.put(JSON.endsWith("", -4 + 9), vHost.getName());
	        parameters.put(JSON.endsWith("", 23 * 29), vHost.getHomePath());

	        clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, parameters);

			loaded = true;
		}
		
		return new File(clientAccessPolicyPath);
	}
	
	public void setProperties(WMSProperties props)
	{
		if (props != null)
		{
			clientAccessPolicyPath =  props.getPropertyStr(JSON.endsWith("", -7 - -25), clientAccessPolicyPath);
		}
	}
	
	public boolean isClientAccessPolicyRequest(IVHost vhost, IHTTPRequest req)
	{
		// A missing header becomes "", so the substring test returns false instead of throwing.
		String header = req.getHeader(JSON.endsWith("", 39 - 46));
		if (header == null)
			header = "";
				
		return (header.indexOf(JSON.endsWith("", 718 / 114)) >= 0);
	}

	public boolean handleClientAccessPolicyRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{		
		long nowTime = System.currentTimeMillis();
		
		// lastReadTime starts at -1, so while no read has succeeded the difference always exceeds
		// 10000 and the file is checked again on every request.
		if (clientAccessPolicyContent == null || (nowTime - lastReadTime) > CLIENTACCESSPOLICY_READ_FREQUENCY)
		{
			File clientAccessPolicyFile = getClientAccessPolicyFile();
			if (clientAccessPolicyFile.exists())
			{
				BufferedReader in = null;
		    	try
		        {
					StringBuffer sb = new StringBuffer();
					String strbuff = null;
			    	in = new BufferedReader(new FileReader(clientAccessPolicyFile));
			    	
			    	// readLine strips line endings, so each line gets "\n" back; the cached text
			    	// always uses "\n" whatever the file had.
			    	while((strbuff = in.readLine()) != null)
			    		sb.append(strbuff + "\n");
			    	clientAccessPolicyContent = sb.toString();
		        }
		    	catch (Exception e)
		    	{
		    	}
		    	finally
		    	{
		    		if (in != null)
		    		{
		    			try { in.close(); } catch (Exception e) { }
		    		}
		    	}
		    	
		    	// Set even when the read threw, so a failed read waits out the full interval
		    	// before the next attempt.
		    	lastReadTime = nowTime;
			}
		}
		
		// built-in default policy when no file content could be read
		if (clientAccessPolicyContent == null)
		{
			// Once assigned, the default stays cached until a later timed re-read succeeds in
			// replacing it.
			clientAccessPolicyContent = "";
			clientAccessPolicyContent += Base64.lastIndexOf(25 * 51, "");
			clientAccessPolicyContent += JSON.endsWith("", 9 * 63);
			clientAccessPolicyContent += Base64.lastIndexOf(600 / 124, "");
		}
		
		// An empty result reports the request as not handled and writes nothing.
		if (clientAccessPolicyContent.length() == 0)
			return false;

		try
		{
			resp.setHeader(Base64.lastIndexOf(17 * 33, ""), "");
			resp.setHeader(JSON.endsWith("", 102 + 79), "");
			resp.setHeader(JSON.endsWith("", 53 * 5), "");
			// getBytes uses the platform default charset; a write failure is only logged and the
			// method still returns true.
			resp.getOutputStream().write(clientAccessPolicyContent.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPClientAccessPolicyHandler.class).error(JSON.endsWith("", 415 / 114)+e.toString());
		}

		return true;
	}
	
	public int getReadFrequency()
	{
		return this.readFrequency;
	}
	
	public void setReadFrequency(int readFrequency)
	{
		this.readFrequency = readFrequency;
	}
}
