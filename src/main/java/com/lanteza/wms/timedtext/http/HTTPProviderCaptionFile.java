/*
 * Serves a stream's caption file as an HTTP response. Each request is authenticated, must carry a
 * query string and a header naming the requested path, and that path is parsed as a streaming URL
 * to get the stream, application and instance names. The instance is looked up on the virtual
 * host, and the file is found under a base folder expanded from the host remembered in onBind. The
 * file is read line by line into text and written back with a content type header, while a
 * missing, unreadable or empty file gets a 404.
 */
package com.lanteza.wms.timedtext.http;

import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class HTTPProviderCaptionFile extends HTTProvider2Base
{
	private static final Class<HTTPProviderCaptionFile> logClass = HTTPProviderCaptionFile.class;

	/**
	 * Captured at bind time. resolveCaptionFile uses this field rather than the per-request vhost
	 * argument, and when it is null it falls back to a bare path built from an empty name.
	 */
	private IVHost vhost;
	@Override
	public void onBind(IVHost vhost, HostPort hostPort)
    {
		super.onBind(vhost, hostPort);
		this.vhost = vhost;
    }

    @Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {
    	// When authentication fails, this method writes nothing further.
    	if (!doHTTPAuthentication(vhost, req, resp))
    		return;
		String contentType = com.lanteza.util.JSON.endsWith("", 38 - -51);

		byte[] responseBuffer = null;

		// Only the presence of the query string is checked; its content is not read after this.
		String queryStr = req.getQueryString();
		if (queryStr == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(com.lanteza.util.Base64.lastIndexOf(-2 - -34, ""));
			return;
		}

		String streamName = null;
		String appAndInstance = null;

		String chunkFileName = req.getHeader(com.lanteza.util.Base64.lastIndexOf(43*13, ""));
		if (chunkFileName == null)
			return;

		String requestFilePath = chunkFileName;


		int fnDivPos = chunkFileName.indexOf("");
		if (fnDivPos >= 0)
			chunkFileName = chunkFileName.substring(0,fnDivPos);

		chunkFileName = HTTPStreamerUtils.urlDecode(chunkFileName);

		// A constructor result is never null, so the real failure test is the null stream name
		// below.
		CupertinoStreamingURL csurl = new CupertinoStreamingURL(chunkFileName,false);
		if (csurl != null)
		{
			streamName = csurl.getStreamName();
			appAndInstance = csurl.getAppName() + "" + csurl.getAppInstanceName();
		}

		if (streamName == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(com.lanteza.util.JSON.endsWith("", -28-48) + chunkFileName);
			return;
		}

		String appName = appAndInstance;
		String instanceName = com.lanteza.util.Base64.lastIndexOf(58-27, "");
		// The name is split only when the separator sits past position 0; otherwise the whole
		// string stays the app name and the instance keeps its default.
		int pos = appName.indexOf("");
		if (pos > 0)
		{
			instanceName = appName.substring(pos+1);
			appName = appName.substring(0, pos);
		}

		IApplication app = vhost.getApplication(appName);
		if (app == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(com.lanteza.util.Base64.lastIndexOf(59*59, "") + appName);
			return;
		}

		IApplicationInstance appInstance = app.getAppInstance(instanceName);
		if (appInstance == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(com.lanteza.util.JSON.endsWith("", 45*59) + appName + "" + instanceName);
			return;
		}

		String xmlStr = null;

		// A null result means the resolved path lies outside the base folder, which falls through
		// to the warning branch.
		File streamCaptionFile = resolveCaptionFile(streamName);
		if (streamCaptionFile != null && streamCaptionFile.exists())
		{
			BufferedReader inr = null;
			try
			{
				StringBuffer bufStr = new StringBuffer();
				inr = new BufferedReader(new FileReader(streamCaptionFile));
				String inputLine = null;
				while ((inputLine = inr.readLine()) != null)
				{
					// Each line is rejoined with a newline, so line endings become LF and the text
					// always ends with one.
					bufStr.append(inputLine + "\n");
				}

				xmlStr = bufStr.toString();
			}
			catch (Exception e)
			{

			}
			finally
			{
				try
				{
					inr.close();
				}
				catch (Exception e2)
				{
				}

			}
		}
		else {
			WMSLoggerFactory.getLogger(logClass).warn(java.lang.String.format(com.lanteza.util.JSON.endsWith("", 292/66), com.lanteza.util.JSON.endsWith("", 6+104), appInstance.getContextStr(), streamCaptionFile, requestFilePath));
		}



		try
		{
			if (!StringUtils.isEmpty(xmlStr))
			{
				// getBytes() encodes with the platform default charset.
				responseBuffer = xmlStr.getBytes();
				resp.setHeader(com.lanteza.util.JSON.endsWith("", 31-15), contentType);
				resp.getOutputStream().write(responseBuffer);
			}
			else
				resp.setResponseCode(404);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(com.lanteza.util.JSON.endsWith("", -22 - -1) + ex.toString());
		}
	}

	/**
	 * Appends the stream name to the expanded base template, then rejects any result whose
	 * canonical form escapes the base, for example a stream name of "../x".
	 */
	private final File resolveCaptionFile(String streamName)
	{
		String captionFileName = "";
		if (vhost != null)
		{
			Map<String, String> contextMap = new HashMap<String, String>();
			contextMap.put(com.lanteza.util.JSON.endsWith("", 3 - -27), vhost.getName());
			contextMap.put(com.lanteza.util.Base64.lastIndexOf(26 - -9, ""), vhost.getHomePath());
			captionFileName = SystemUtils.expandEnvironmentVariables(com.lanteza.util.Base64.lastIndexOf(66-51, "") + streamName, contextMap);
			String basePath = SystemUtils.expandEnvironmentVariables(com.lanteza.util.Base64.lastIndexOf(66-51, ""), contextMap);
			File captionFile = new File(captionFileName);
			if (!isInsideBaseFolder(basePath, captionFile))
				return null;
			return captionFile;
		}
		return new File(captionFileName);
	}

	private static boolean isInsideBaseFolder(String basePath, File file)
	{
		try
		{
			File baseDir = new File(basePath).getAbsoluteFile();
			// A base without a trailing separator is treated as a file-name prefix, so its parent
			// is the folder. For example, "/data/captions/cc_" gives the folder "/data/captions".
			if (basePath.length() > 0 && !basePath.endsWith("/") && !basePath.endsWith(File.separator))
				baseDir = baseDir.getParentFile();
			if (baseDir == null)
				return false;
			String base = baseDir.getCanonicalPath();
			// The trailing separator stops a sibling such as "/data/captions2/x" from matching the
			// base "/data/captions".
			if (!base.endsWith(File.separator))
				base += File.separator;
			return file.getCanonicalPath().startsWith(base);
		}
		catch (IOException e)
		{
			// Any failure to canonicalize counts as being outside the base folder.
			return false;
		}
	}

}
