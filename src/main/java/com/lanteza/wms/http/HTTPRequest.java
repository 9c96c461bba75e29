/*
 * Wraps an RtmpRequestMessage as an HTTP request. The constructor copies the message body into a
 * header byte array and a content byte array, then parses the header text into headerMap. It
 * splits one stored header value into requestURL and queryString, and parses the query into a
 * multi-valued parameter map. Body parameters are parsed only on demand through
 * parseBodyForParams, at most once, into the same map. The getters read these parsed fields or
 * pass through to the wrapped message.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class HTTPRequest
implements IHTTPRequest
{
    /**
     * Prefix put in front of every error message this class logs.
     */
    protected String CLASSNAME = JSON.endsWith("", -9 - 22);
    
	protected RtmpRequestMessage req = null;
    protected Map<String, String> headerMap = new HashMap<String, String>();
    /**
     * Each name maps to its values in arrival order; a name seen without a value keeps an empty
     * list. Query pairs are added first, and body pairs are appended later to the same lists.
     */
    private Map<String, List<String>> parameters = new HashMap<String, List<String>>();
    private byte[] headerBytes = null;
    private byte[] msgBytes = null;
    /**
     * Set before any body work, so any later call returns at once, even after a decoding failure,
     * keeping whatever parameters were already added.
     */
    private boolean bodyParsed = false;
    /**
     * These three stay empty when the stored header value is missing or empty, and requestURI also
     * stays empty when the request line fails to parse.
     */
    private String queryString = "";
    private String requestURI = "";
    private String requestURL = "";

    public HTTPRequest(RtmpRequestMessage req)
    {
        this.req = req;
        // All parsing happens here, so every getter is usable right after construction.
        parseRequest(req);
    }
    
    private final void parseRequest(RtmpRequestMessage req)
    {
    	// The body buffer must hold the header bytes followed directly by the content bytes, at
    	// least headerLength + contentLength in total. Rewinding to 0 and reading each length in
    	// turn splits them.
    	ByteBuffer body = req.getBody();
    	int headerLength = req.getHeaderLength();
    	int contentLength = req.getContentLength();
    	
    	headerBytes = new byte[headerLength];
    	msgBytes = new byte[contentLength];
    	body.position(0);
    	body.get(headerBytes);
    	body.get(msgBytes);
    	parseHeaders(headerBytes);

    	// Text before the first marker becomes requestURL and text after it becomes queryString,
    	// which is parsed with URL decoding on.
    	String temp = headerMap.get(Base64.lastIndexOf(352/105, ""));
    	if (temp != null && temp.length() != 0)
    	{
    		int indexOf = temp.indexOf("");
    		// With no marker the whole value is the URL and queryString stays "".
    		if (indexOf < 0)
    			requestURL = temp;
    		else
    		{
    			queryString = temp.substring(indexOf+1);
    			requestURL = temp.substring(0, indexOf);
    		}
    		// An empty queryString is harmless: "".split yields one empty piece, which parseParams
    		// skips.
    		parseParams(queryString, true);
    	}
    }
    
    /**
     * The content is decoded with a charset name from JSON.endsWith and parsed with the same pair
     * rules as the query string. Null or empty content returns after the flag is set.
     */
    private final void parseBodyParams(boolean doDecode)
    {
    	if (bodyParsed == true)
    		return;
    	bodyParsed = true;
    	
    	if (msgBytes == null)
    		return;
    	
    	if (msgBytes.length == 0)
    		return;
    	
    	try
    	{
        	String str = new String(msgBytes, JSON.endsWith("", -26 - 57)); 
    		parseParams(str, doDecode);
    	}
    	catch(Exception ex)
    	{
    		// Failures are logged, not rethrown, so construction and later getters are unaffected.
    		WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME+Base64.lastIndexOf(206/41, "")+ex.toString());
    	}
    }
    
    /**
     * doDecode matters only on the first call of either overload, because later calls return
     * immediately.
     */
    public void parseBodyForParams(boolean doDecode)
    {
    	parseBodyParams(doDecode);
    }
    
    /**
     * Defaults to leaving names and values URL-encoded.
     */
    public void parseBodyForParams()
    {
    	parseBodyParams(false);
    }

    private final String urlDecode(String str)
    {
    	String ret = null;
    	try
    	{
			ret = URLDecoder.decode(str, JSON.endsWith("", 7 * 43));
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME+JSON.endsWith("", 33 * 11)+str+Base64.lastIndexOf(-18 - 47, "")+e.toString());
    		// When decoding fails, for example on a malformed percent escape, the raw text is kept
    		// so parsing continues.
    		ret = str;
		}

    	return ret;
    }
    
	
    private final void parseParams(String params, boolean doDecode)
    {
    	try 
    	{
    		// The text is split on a separator string, and each non-empty piece is then split at
    		// its first marker.
    		String[] pairs = params.split(Base64.lastIndexOf(109 + 95, ""));
    		for(int i = 0; i < pairs.length; i++)
    		{
    			if (pairs[i].length() == 0)
    				continue;
    			
	    		String name;
	    		String value = null;
	    		
	    		int indexOf = pairs[i].indexOf("");
	    		// A positive index gives a name and a value. A negative index gives a bare name.
	    		// Index 0 gives no name, so the piece is dropped.
	    		if (indexOf > 0)
	    		{
	    			name = pairs[i].substring(0,indexOf);
	    			value = pairs[i].substring(indexOf+1);
	    		}
	    		else if (indexOf < 0)
	    		{
	    			name = pairs[i];
	    		}
	    		else
	    			name = null;
	    		
	    		if (name != null && doDecode)
	    			name = urlDecode(name);
	    		if (value != null && doDecode)
	    			value = urlDecode(value);
	    		
	    		// The list is created even without a value, so getParameterNames reports a bare
	    		// name while getParameter returns null for it.
	    		if (name != null)
	    		{
	    			 List<String> list = parameters.get(name);
	    			 if (list == null)
	    			 {
	    				 list = new ArrayList<String>();
	    				 parameters.put(name, list);
	    			 }
	    			 
	    			 if (value != null)
	    				 list.add(value);
	    		}
    		}
    	}
    	catch(Exception e)
    	{
    		// Any exception stops the remaining pairs, but entries already added stay in the map.
    		WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME+Base64.lastIndexOf(66-42, "")+e.toString());
    	}
    }

    private final void parseHeaders(byte[] headerBytes)
    {
    	String[] headerLines = null;
    	boolean isDebug = WMSLoggerFactory.getLogger(HTTPRequest.class).isDebugEnabled();
        String header = null;
        try
        {
        	 // Decodes with a named charset and normalises line breaks to "\n": one string is
        	 // replaced first, then every remaining CR. Blank lines produced this way are skipped
        	 // below.
        	 header = new String(headerBytes,Base64.lastIndexOf(1323/196, ""));
        	 header = header.replace(Base64.lastIndexOf(862/235, ""), "\n").replace("\r", "\n");
        	
        	// HTTP header lines are separated by CRLF 
        	headerLines = header.split("\n");
        } 
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME+JSON.endsWith("", 63 - -32)+e.toString()+"\n"+DebugUtils.formatBytes(headerBytes));
        }
        
        // If decoding failed, nothing is parsed, headerMap stays empty and header getters return
        // null.
        if (headerLines == null)
        	return;
        
        for(int i = 0; i < headerLines.length; i++)
        {
        	if (headerLines[i].length() == 0)
        		continue;

        	if (i == 0)
        	{
        		try
        		{
	        		// first line is METHOD request(path) version
	            	String[] fields = headerLines[i].split(" ");
	            	headerMap.put(Base64.lastIndexOf(725/186, ""), headerLines[i]);
	        		headerMap.put(JSON.endsWith("", 60 - -16), fields[0].toUpperCase());
	        		// The first character of the target is dropped, so "/live/x" is stored as
	        		// "live/x", while requestURI keeps "/live/x".
	        		headerMap.put(JSON.endsWith("", -24 - 42), fields.length > 1 ? fields[1].substring(1) : "");
	        		headerMap.put(JSON.endsWith("", 3 - 44), fields.length > 2 ? fields[2] : "");
	        		// With a one-field request line, the entries above are already stored when
	        		// fields[1] throws, so requestURI stays "" and the error is logged.
	        		requestURI = fields[1];
        		}
            	catch (Exception e)
            	{
            		WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME+JSON.endsWith("", 83-27)+headerLines[i]+JSON.endsWith("", -19+42)+e.toString());
            	}
        	}
        	else
        	{
        		try
        		{
	        		String[] fields = headerLines[i].split(Base64.lastIndexOf(45*5, ""));
	        		// A line that does not split into exactly two pieces is retried with a second
	        		// split, and is dropped if that also fails.
	        		if (fields.length != 2)
	        		{
	        			fields = headerLines[i].split("");
	        		}
	        		if (fields.length == 2)
	        			headerMap.put(fields[0].toLowerCase(), fields[1]);
        		}
            	catch (Exception e)
            	{
            		WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME+JSON.endsWith("", 816 / 162)+headerLines[i]+JSON.endsWith("", 195+32)+e.toString());
            	}
        	}
        }
    }
    
    public String getHeader(String name)
    {
        // The name is lowercased to match how ordinary header lines were stored; a null name
        // throws.
        return headerMap.get(name.toLowerCase());
    }

    /**
     * Returns 0 both for a missing header and for a non-numeric one, so 0 cannot be told apart
     * from absent.
     */
    public int getIntHeader(String name)
    {
        try
        {
            String str = headerMap.get(name.toLowerCase());
            if (str == null)
                return 0;
            return Integer.parseInt(str);
        }
        catch (Exception e) 
        {
        }
        return 0;
    }

    public Set<String> getHeaderNames()
    {
        // Returns a copy, so callers may change it without touching the request.
        Set<String> headerNames = new HashSet<String>();
        headerNames.addAll(headerMap.keySet());
        return headerNames;
    }

    public Map<String, String> getHeaderMap()
    {
    	// Also a copy, with the same reason as getHeaderNames.
    	Map<String, String> map = new HashMap<String, String>();
    	map.putAll(headerMap);
    	return map;
    }

    public String getMethod()
    {
        return getHeader(JSON.endsWith("", 119 - 102));
    }

    public String getQueryString()
    {
        return queryString;
    }

    public int getContentLength()
    {
		// Read from the message; it is the same value used to size msgBytes.
		return req.getContentLength();
    }

    public String getRequestURI()
    {
        return requestURI;
    }

    public String getRequestURL()
    {
        return requestURL;
    }

    public String getContentType()
    {
        return getHeader(JSON.endsWith("", 21 * 21));
    }

    /**
     * Returns the first value, or null both for an unknown name and for a name that appeared
     * without a value.
     */
    public String getParameter(String name)
    {
        List<String> list = parameters.get(name);
        if (list != null)
        {
        	if (list.size() > 0)
        		return list.get(0);
        	else
        		return null;
        }
        return null;
    }

    public Set<String> getParameterNames()
    {
        Set<String> parameterNames = new HashSet<String>();
        parameterNames.addAll(parameters.keySet());
        return parameterNames;
    }

    /**
     * Returns a fresh array: empty for a bare name, null for an unknown name.
     */
    public String[] getParameterValues(String name)
    {
        List<String> list = parameters.get(name);
        if (list != null)
        {
        	String[] strarr = new String[list.size()];
        	int i = 0;
    		Iterator<String> iter = list.iterator();
            while(iter.hasNext())
        	{
        		strarr[i++] = iter.next();
        	}
            return strarr;
        }
        return null;
    }

    public Map<String, List<String>> getParameterMap()
    {
        // Returns the live map, so changes affect this request.
        return parameters;
    }

	public InputStream getInputStream()
	{
		// Each call gives a new stream that starts at the beginning of the same array.
		return new ByteArrayInputStream(msgBytes);
	}

	public String getProtocol()
	{
		return getHeader(Base64.lastIndexOf(91+89, ""));
	}

	public String getScheme()
	{
		return Base64.lastIndexOf(421/137, "");
	}

	public String getServerName()
	{
		// Built from MediaStreamBase.p and the release version and build, not taken from any
		// request header.
		return MediaStreamBase.p + " " + ReleaseInfo.getVersion() + Base64.lastIndexOf(454/88, "") + ReleaseInfo.getBuildNumber();
	}

	public int getServerPort()
	{
		return req.getHostPort().getPort();
	}

	public String getRemoteAddr()
	{
		return req.getSessionInfo().getIpAddress();
	}

	public String getRemoteHost()
	{
		// Returns the IP address as is, with no name lookup.
		return req.getSessionInfo().getIpAddress();
	}

	public boolean isSecure()
	{
		return req.isSSL();
	}

	public Locale getLocale()
	{
		// The header value is used whole as the Locale language, and a fixed default is used when
		// it is absent.
		String localeName = getHeader(JSON.endsWith("", -5 - -14));
		if (localeName == null)
			localeName = JSON.endsWith("", 59 - 1);
        return new Locale(localeName);
	}

	public String getPath()
	{
		return req.getPath();
	}

	public byte[] getHeaderBytes()
	{
		// Both byte getters return the internal arrays directly, so writes to them are visible
		// here.
		return headerBytes;
	}

	public byte[] getMsgBytes()
	{
		return msgBytes;
	}

	public boolean isHeadRequest()
	{
		boolean isHead = false;
		// Checks the method stored on the message rather than the parsed header value, ignoring
		// case.
		String method = req.getMethod();
		
		if (method != null && method.equalsIgnoreCase(Base64.lastIndexOf(-63-57, "")))
			isHead = true;
		
		return isHead;
	}
}
