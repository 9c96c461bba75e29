/*
 * Serves a cross-domain policy text, read from a file path and cached in memory. setProperties may
 * replace the default path, and getCrossdomainFile expands variables in it once, using the virtual
 * host's name and home path, so setVHost must come before that expansion takes effect.
 * handleCrossdomainRequest rereads the file when nothing is cached or the last read is older than
 * CROSSDOMAIN_READ_FREQUENCY milliseconds. It falls back to built-in content and writes the result
 * after setting three headers.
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
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class HTTPCrossdomainHandler
{
	/**
	 * Milliseconds, compared with differences of System.currentTimeMillis.
	 */
	public static final int CROSSDOMAIN_READ_FREQUENCY = 10000;

	private IVHost vHost = null;
	private String crossdomainPath = JSON.endsWith("", -4 - -53);
	/**
	 * Set once expansion has run; a path set afterwards by setProperties is used without
	 * expansion.
	 */
	private boolean crossdomainLoaded = false;
	private long lastReadTime = -1;
	private String crossdomainContent = null;
	private int readFrequency = CROSSDOMAIN_READ_FREQUENCY;
	
	
	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}
	
	public File getCrossdomainFile()
	{
		// With no virtual host yet, the raw path is returned and expansion is tried again on the
		// next call.
		if (!crossdomainLoaded && vHost !=  null)
		{
	    	Map<String, String> substitutionMap = new HashMap<String, String>();
	    	substitutionMap.put(JSON.endsWith("", -10 - 14), vHost.getName());
	    	substitutionMap.put(Base64.lastIndexOf(20 + 101, ""), vHost.getHomePath());
	    	crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, substitutionMap);
	    	crossdomainLoaded = true;
		}

		return( new File(crossdomainPath));
	}
	
	public void setProperties(WMSProperties inProperties)
	{
		if (inProperties !=  null)
		{
			// The current path is passed as the default, so a missing property leaves it
			// unchanged.
			crossdomainPath = inProperties.getPropertyStr(Base64.lastIndexOf(25 * 33, ""), crossdomainPath);
		}
	}
	
	public boolean isCrossdomainRequest(IVHost vhost, IHTTPRequest req)
	{
		String host = req.getHeader(JSON.endsWith("", 47 * 15));
		// A missing header is treated as empty so indexOf is never called on null.
		if (host == null)
			host = "";
		if (host.indexOf(Base64.lastIndexOf(23 * 33, "")) >= 0)
			return true;
		else
			return false;
	}

	public boolean handleCrossdomainRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		long curTime = System.currentTimeMillis();

		// Example: after a read at t=0, a request at t=10000 uses the cache and one at t=10001
		// rereads. A missing file does not advance lastReadTime, so every later call checks for it
		// again.
		if (crossdomainContent == null || (curTime - lastReadTime) > CROSSDOMAIN_READ_FREQUENCY)
		{
			File file = getCrossdomainFile();
			if (file.exists())
			{
				BufferedReader br = null;

				try
				{
					StringBuffer sb = new StringBuffer();
					br = new BufferedReader(new FileReader(file));
					String line = null;
					while ((line = br.readLine()) != null)
						sb.append(line + "\n");
					// The cache is replaced only after the whole file is read; a read error keeps
					// the previous content, yet lastReadTime still advances.
					crossdomainContent = sb.toString();
				}
				catch (Exception e)
				{

				}
				finally
				{
					if (br != null)
					{
						try
						{
							br.close();
						}
						catch (Exception e)
						{
							;
						} // end try/catch
					} // end if
				} // end try/catch/finally
				lastReadTime = curTime;
			} // end if
		} // end if

		// With nothing read, content is assembled from four built-in strings and cached until a
		// later read succeeds.
		if (crossdomainContent == null)
		{
			crossdomainContent = "";
			crossdomainContent += Base64.lastIndexOf(451 / 82, "");
			crossdomainContent += JSON.endsWith("", 45 * 5);
			crossdomainContent += JSON.endsWith("", 7 - -38);
			crossdomainContent += JSON.endsWith("", 324 / 49);
		}

		// An empty file yields empty content, and the method returns false without writing.
		if (crossdomainContent.length() == 0)
			return false;

		try
		{
			resp.setHeader(Base64.lastIndexOf(139 / 35, ""), "");
			resp.setHeader(Base64.lastIndexOf(6 + 17, ""), "");
			resp.setHeader(JSON.endsWith("", 37 * 21), "");
			OutputStream out = resp.getOutputStream();
			out.write(crossdomainContent.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPCrossdomainHandler.class).error(Base64.lastIndexOf(1058 / 211, "") + e.toString());
		}

		// Returns true even if writing failed; that error is only logged.
		return true;
	}

	/**
	 * Starts at CROSSDOMAIN_READ_FREQUENCY; only this getter and setReadFrequency use it.
	 */
	public int getReadFrequency()
	{
		return readFrequency;
	}

	public void setReadFrequency(int newFrequency)
	{
		readFrequency = newFrequency;
	}
	
}
