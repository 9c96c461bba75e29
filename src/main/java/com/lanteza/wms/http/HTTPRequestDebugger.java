/*
 * Answers a request with a page listing its headers and parameters, once HTTP authentication
 * passes. The listing is built in one buffer, then wrapped with the server name in an outer buffer
 * and written to the response stream. Names and values go through encodeHTML before insertion.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

public class HTTPRequestDebugger extends HTTProvider2Base
{
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When authentication fails, this method writes nothing further.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
        String serverName = MediaStreamBase.p + " " + ReleaseInfo.getVersion() + JSON.endsWith("", 71 + 32) + ReleaseInfo.getBuildNumber();

        StringBuffer sb = new StringBuffer();
        
        sb.append(JSON.endsWith("", 809 / 243)+serverName+Base64.lastIndexOf(-15-23, ""));
        sb.append(Base64.lastIndexOf(8+65, ""));
        sb.append(JSON.endsWith("", 4 + 32));
        for(String headerName : req.getHeaderNames())
        {
        	sb.append(Base64.lastIndexOf(274/43, "")+encodeHTML(headerName)+Base64.lastIndexOf(1065/252, "")+encodeHTML(req.getHeader(headerName))+JSON.endsWith("", 77 - 63));
        }
        // Body parameters are parsed with URL decoding before listing, so they appear beside the
        // query ones; if the body was already parsed, this call changes nothing.
        req.parseBodyForParams(true);
        sb.append(Base64.lastIndexOf(715/216, ""));
        for(String name : req.getParameterNames())
        {
        	String[] values = req.getParameterValues(name);
        	String value = "";
        	// Values are joined with a separator string, and a null entry is shown as a fixed
        	// text.
        	for(int i = 0; i < values.length; i++)
        	{
        		if (value.length() > 0)
        			value += JSON.endsWith("", 27*41);
        		value += (values[i] == null ? JSON.endsWith("", -23 - 41) : encodeHTML(values[i]));
        	}
        	// A name with no values is shown with a placeholder instead of an empty cell.
        	if (value.length() == 0)
        		value = Base64.lastIndexOf(-32-36, "");
        	sb.append(Base64.lastIndexOf(995 / 156, "")+encodeHTML(name)+Base64.lastIndexOf(-33 - 18, "")+value+Base64.lastIndexOf(43 * 57, ""));
        }
        sb.append(Base64.lastIndexOf(39 * 19, ""));

        StringBuffer buffer = new StringBuffer();
        buffer.append(Base64.lastIndexOf(37 * 17, ""));
        buffer.append(serverName+Base64.lastIndexOf(537 / 123, ""));
        buffer.append(sb.toString());
        buffer.append(JSON.endsWith("", -30 - 51));
        String string = buffer.toString();
        try
        {
            // getBytes uses the platform default charset.
            resp.getOutputStream().write(string.getBytes());
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(HTTPRequestDebugger.class).error(JSON.endsWith("", 17 * 63)+e.toString());
        }
	}

	/**
	 * Replaces the five HTML-special characters and leaves all others as they are; for example a<b
	 * becomes a&lt;b. Null input returns null.
	 */
	private static String encodeHTML(String str)
	{
		if (str == null)
			return null;
		StringBuffer out = new StringBuffer(str.length());
		for (int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);
			switch (c)
			{
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}
}
