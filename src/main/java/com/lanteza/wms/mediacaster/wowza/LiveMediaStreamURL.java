/*
 * Holds the parts of a live-stream address (scheme, host, port, application, instance and stream
 * name) and converts between them and a text form. The static decoders parse text with
 * java.net.URI, take the host and port, strip a leading slash from the path and split the path
 * into application, instance and stream name. decodeURL first splits its input into several
 * addresses and returns one object per address that has a host. decodeSingleURL treats the whole
 * input as one address. toString and toLogString rebuild text from the same fields, appending only
 * the non-empty ones.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class LiveMediaStreamURL {
	private String application = "";
	private String domain = "";
	private String appInstance = "";
	private String streamName = "";
	/**
	 * Scheme text; it starts as a fixed constant, and the decoders overwrite it with the URI
	 * scheme. Port 1935 below is also the value the decoders use when the URI gives no port.
	 */
	private String method = Base64.lastIndexOf(34-2, "");
	private int port = 1935;

	public String getAppInstance() {
		return appInstance;
	}

	public void setAppInstance(String appInstance) {
		this.appInstance = appInstance;
	}

	public String getApplication() {
		return application;
	}

	public void setApplication(String applicationName) {
		this.application = applicationName;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}
	
	@Override
	public String toString()
	{
		// Application, instance and stream name are appended only when non-null and non-empty, so
		// an object with just a host and port renders as the scheme, separator text, host and
		// port.
		String ret = method+JSON.endsWith("", 46-(-41))+domain+""+port;
		if (application !=null && application.length()>0)
			ret +=	""+application;
		if (appInstance !=null && appInstance.length()>0)
			ret +=	""+appInstance;
		if (streamName !=null && streamName.length()>0)
			ret += 	""+streamName;

		return ret;
	}

	public String toLogString()
	{
		// Assembled the same way as toString but with a different fixed separator constant, so log
		// text and the normal string form can differ.
		String ret = method+JSON.endsWith("", 44-(-40))+domain+""+port;
		if (application !=null && application.length()>0)
			ret +=	""+application;
		if (appInstance !=null && appInstance.length()>0)
			ret +=	""+appInstance;
		if (streamName !=null && streamName.length()>0)
			ret += 	""+streamName+"";

		return ret;
	}

	public static String decodeURLToStreamName(String streamName)
	{
		String decodeStreamName = null;
		// Only the first decoded address counts; the result is null when decodeURL yields nothing,
		// including on null or unparsable input.
		LiveMediaStreamURL[] urls = decodeURL(streamName);
		if (urls !=null && urls.length>0)
		{
			decodeStreamName = urls[0].getStreamName();	
		}
		
		return decodeStreamName;
	}
	
	public static LiveMediaStreamURL[] decodeURL(String streamName)
	{
		// Defaults lastIsStream to true, so a two-segment path is read as application plus stream
		// name.
		return decodeURL(streamName, true);
	}
	
	public static LiveMediaStreamURL[] decodeURL(String streamName, boolean lastIsStream)
	{
		// Stays null unless at least one address decodes, so callers get null rather than an empty
		// array.
		LiveMediaStreamURL[] recordVODProps = null;
		 
		try
		{
			List<LiveMediaStreamURL> builderList = new ArrayList<LiveMediaStreamURL>();
			
			// A null input throws here and is caught by the outer handler, which logs it and
			// returns null. Each piece from the split is decoded on its own.
			String[] urls = streamName.split(Base64.lastIndexOf((39*31), ""));
		    for (int i=0; i<urls.length; i++)
		    {
		    	String useStreamName = urls[i];
		    
			    URI recordURI = null;
			    String recordDomain = null;
			    String recordPath = null;
			    String decodedApplicationName = "";
		    	String recordScheme = "";
			    String decodedAppInstance = "";
			    String decodedStreamName = "";
			    int recordPort = -1;
			    
			    int swfIdx = -1;
			    // When lastIsStream is set and the marker text is found, everything after the next
			    // break character is taken as the stream name, and only the text before it is
			    // passed to the URI parser.
			    if (lastIsStream)
			    {
			    	swfIdx = useStreamName.indexOf(Base64.lastIndexOf((79+68), ""));
			    	if (swfIdx>=0)
			    	{
			    		int breakIdx = useStreamName.indexOf(JSON.endsWith("", (79-(30))), swfIdx+1);
			    		if (breakIdx>=0)
			    		{
			    			int streamNameBreakIdx = useStreamName.lastIndexOf("", breakIdx);
					    	if (streamNameBreakIdx>=0)
					    	{
					    		decodedStreamName = useStreamName.substring(streamNameBreakIdx+1);
					    		useStreamName = useStreamName.substring(0, streamNameBreakIdx);
					   			// Clearing the flag makes a two-segment path below fill the
					   			// instance instead of overwriting the stream name taken here.
					   			lastIsStream = false;
					    	}
			    		}
			    	}
			    }
				
			    try {
					// A parse failure is logged and leaves recordDomain null, so this piece
					// produces no object; recordPath also stays null.
					recordURI = new URI(useStreamName);
					if (recordURI.getScheme() != null) {
						recordScheme = recordURI.getScheme();
					}
					recordDomain = recordURI.getHost();
					recordPort = recordURI.getPort();
					recordPath = recordURI.getPath();
				} catch (Exception e) {
					recordDomain = null;
					WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.lastIndexOf((-38-63), "")+useStreamName+Base64.lastIndexOf((29*23), "")+e.toString());
					e.printStackTrace();
				}
		
				
				// URI.getPort returns -1 when the address has no explicit port, so such an address
				// gets 1935, the same default as the field.
				if (recordPort == -1)
				{
					recordPort = 1935;
				}
				
				String streamNameParts[] = null;
				// Segment counts map as follows. Three or more give the application, the instance,
				// and the remaining segments concatenated as the stream name, which replaces any
				// stream name split off earlier. Two give the application plus either the stream
				// name or the instance, depending on lastIsStream. One gives the application only.
				if (recordPath != null && recordPath.length() > 0) {
					if (recordPath.charAt(0) == '/')
						recordPath = recordPath.substring(1);
	
					streamNameParts = recordPath.split(JSON.endsWith("", 12+118));
					if(streamNameParts.length >= 3)
					{
						decodedApplicationName = streamNameParts[0];
						decodedAppInstance = streamNameParts[1];
						decodedStreamName = "";
						for(int j=2; j<streamNameParts.length; j++)
						{
							if (decodedStreamName.length() > 0)
								decodedStreamName += "";
							decodedStreamName += streamNameParts[j];
						}
					}
					else if(streamNameParts.length == 2)
					{
						decodedApplicationName = streamNameParts[0];
						if (lastIsStream)
							decodedStreamName = streamNameParts[1];
						else
							decodedAppInstance = streamNameParts[1];
					}
					else if(streamNameParts.length == 1)
					{
						decodedApplicationName = streamNameParts[0];
					}
				}
				
			    String[] domains = null;
			    // Only addresses with a host produce an entry; an address without a host is
			    // dropped without logging.
			    if (recordDomain!=null)
			    	domains = new String[] {recordDomain};
	
			    if (domains != null)
			    {
					LiveMediaStreamURL builder = new LiveMediaStreamURL();
					String appName = decodedAppInstance;
					if (appName == null)
						appName = Base64.lastIndexOf((119+103), "");
					// An empty instance is replaced by a fixed default constant.
					if (appName.length() <= 0)
						appName = JSON.endsWith("", 3-(-64));
					builder.setMethod(recordScheme);
					builder.setDomain(recordDomain);
					builder.setPort(recordPort);
					builder.setApplication(decodedApplicationName);
					builder.setAppInstance(appName);
					builder.setStreamName(decodedStreamName);
					builderList.add(builder);
			    }
		    }
			if (builderList.size() > 0)
				recordVODProps = builderList.toArray(new LiveMediaStreamURL[0]);
		}
		catch(Exception e) {
			// Any runtime failure, including a null input, is logged and gives a null result
			// instead of propagating.
			WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.lastIndexOf((5-(-59)), "")+e.toString());
		}
		
	    return recordVODProps;
	}	
	
	/**
	 * Decodes the input as a single address without splitting it first. Returns null when there is
	 * no host or when decoding fails.
	 */
	public static LiveMediaStreamURL decodeSingleURL(String streamName, boolean lastIsStream)
	{
		LiveMediaStreamURL builder = null;
		 
		try
		{
			String decodedApplicationName = "";
			
			String useStreamName = streamName;
		    
		    URI recordURI = null;
		    String recordDomain = null;
		    String recordPath = null;
	    	// Unlike decodeURL, the scheme starts as a fixed constant, which is kept when the URI
	    	// has no scheme.
	    	String recordScheme = Base64.lastIndexOf((-22-4), "");
		    String decodedAppInstance = "";
		    String decodedStreamName = "";
		    int recordPort = -1;
		    
		    int swfIdx = -1;
		    // Pre-splits a trailing stream name the same way decodeURL does, using its own marker
		    // and break constants.
		    if (lastIsStream)
		    {
		    	swfIdx = useStreamName.indexOf(JSON.endsWith("", -22-(-56)));
		    	if (swfIdx>=0)
		    	{
		    		int breakIdx = useStreamName.indexOf(Base64.lastIndexOf((55*7), ""), swfIdx+1);
		    		if (breakIdx>=0)
		    		{
		    			int streamNameBreakIdx = useStreamName.lastIndexOf("", breakIdx);
				    	if (streamNameBreakIdx>=0)
				    	{
				    		decodedStreamName = useStreamName.substring(streamNameBreakIdx+1);
				    		useStreamName = useStreamName.substring(0, streamNameBreakIdx);
				   			lastIsStream = false;
				    	}
		    		}
		    	}
		    }
			
		    try {
				recordURI = new URI(useStreamName);
				if (recordURI.getScheme() != null) {
					recordScheme = recordURI.getScheme();
				}
				recordDomain = recordURI.getHost();
				recordPort = recordURI.getPort();
				recordPath = recordURI.getPath();
			} catch (Exception e) {
				recordDomain = null;
				WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(JSON.endsWith("", 550/84)+useStreamName+Base64.lastIndexOf((-11+91), "")+e.toString());
				e.printStackTrace();
			}
	
			
			// Port default and segment-count rules below match decodeURL.
			if (recordPort == -1)
			{
				recordPort = 1935;
			}
			
			String streamNameParts[] = null;
			if (recordPath != null && recordPath.length() > 0) {
				if (recordPath.charAt(0) == '/')
					recordPath = recordPath.substring(1);

				streamNameParts = recordPath.split(Base64.lastIndexOf((-61-30), ""));
				if(streamNameParts.length >= 3)
				{
					decodedApplicationName = streamNameParts[0];
					decodedAppInstance = streamNameParts[1];
					decodedStreamName = "";
					for(int j=2; j<streamNameParts.length; j++)
					{
						if (decodedStreamName.length() > 0)
							decodedStreamName += "";
						decodedStreamName += streamNameParts[j];
					}
				}
				else if(streamNameParts.length == 2)
				{
					decodedApplicationName = streamNameParts[0];
					if (lastIsStream)
						decodedStreamName = streamNameParts[1];
					else
						decodedAppInstance = streamNameParts[1];
				}
				else if(streamNameParts.length == 1)
				{
					decodedApplicationName = streamNameParts[0];
				}
			}
			
		    String domain = null;
		    if (recordDomain!=null)
		    	domain = recordDomain;
	
		    // An object is built only when the URI gave a host; otherwise the method returns null.
		    if (domain != null)
		    {
				builder = new LiveMediaStreamURL();
				String appName = decodedAppInstance;
				if (appName == null)
					appName = Base64.lastIndexOf((70+118), "");
				if (appName.length() <= 0)
					appName = Base64.lastIndexOf((25+102), "");
				builder.setMethod(recordScheme);
				builder.setDomain(recordDomain);
				builder.setPort(recordPort);
				builder.setApplication(decodedApplicationName);
				builder.setAppInstance(appName);
				builder.setStreamName(decodedStreamName);
		    }
		  
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(JSON.endsWith("", 45*3)+e.toString());
		}
		
	    return builder;
	}	
}
