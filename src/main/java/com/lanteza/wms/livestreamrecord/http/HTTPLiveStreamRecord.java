/*
 * Runs an HTTP control page for live-stream recording on one virtual host and carries out the
 * recording actions posted to it. onHTTPRequest checks authentication and then takes one of two
 * paths. An action request is parsed into an HTTPRecorder, which is then registered with, split
 * through or unregistered from a LiveStreamRecordStreamNameRecorder, and the reply is a 302
 * redirect. Any other request is served from classpath resources, and one page template is filled
 * with the applications, instances and streams and their recording state. Result messages wait in
 * pendingMessages under a numeric id until the redirected page load removes them. The stream name
 * recorder calls back onStartRecord, onSwitchRecord and onStopRecord, which create, replace or
 * stop the ILiveStreamRecord held by each HTTPRecorder.
 */
package com.lanteza.wms.livestreamrecord.http;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.livestreamrecord.model.ILiveStreamRecord;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecordFileVersionDelegate;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderFLV;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderMP4;
import com.lanteza.wms.livestreamrecord.streamnamerecorder.ILiveStreamRecordStreamNameRecorderActionNotify;
import com.lanteza.wms.livestreamrecord.streamnamerecorder.LiveStreamRecordStreamNameRecorder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class HTTPLiveStreamRecord extends HTTProvider2Base implements ILiveStreamRecordStreamNameRecorderActionNotify
{
    /**
     * Class passed to WMSLoggerFactory for every log line this provider writes.
     */
    private static final Class<HTTPLiveStreamRecord> logClass = HTTPLiveStreamRecord.class;
    
    /**
     * Recording container codes kept in StartRecordParameters.format; startRecording treats
     * FORMAT_UNKNOWN as MP4, and request parsing only ever sets MP4 or FLV.
     */
    public static final int FORMAT_UNKNOWN = 0;
    public static final int FORMAT_FLV = 1;
    public static final int FORMAT_MP4 = 2;
    
    /**
     * Paired by index with htmlSpecialChars: when HTMLEncode finds a character at position ii of
     * that array, it writes the entry at position ii of this one.
     */
    private static final String[] htmlEntities = {Base64.lastIndexOf(107 - 11, ""), Base64.lastIndexOf(55 * 5, ""), JSON.endsWith("", 1590 / 247), Base64.lastIndexOf(564 / 83, "")};
    private static final char[] htmlSpecialChars = {};

    /**
     * Messages produced by an action request, keyed by the decimal text of their id; every access
     * synchronizes on this map because separate requests put and remove entries.
     */
    private HashMap<String, NextLoadMessages> pendingMessages=new HashMap<String, NextLoadMessages>();
    private IVHost vhost = null;
    /**
     * Page template text, read and decoded on the first template request and reused by later ones.
     */
    private String pageTemplate = null;
    /**
     * Last id given out; it is incremented inside the pendingMessages lock, so the first id is 1
     * and ids never repeat.
     */
    private int nextMessageId = 0;
    /**
     * Created in init and bound to the vhost in onBind; it holds one HTTPRecorder per registered
     * stream name and calls this class back when those streams start, switch or stop.
     */
    private LiveStreamRecordStreamNameRecorder streamNameRecorder = null;

    /**
     * Returns an escaped copy of str, built character by character; a null str throws from
     * str.length().
     */
    public static String HTMLEncode(String str)
    {
    	StringBuffer sb = new StringBuffer();
    	
    	for (int i = 0; i < str.length(); i++)
    	{
    		boolean bAppendCharVal = true;
    		char c = str.charAt(i);
    		
    		// The table lookup runs first, so a character listed in htmlSpecialChars uses its
    		// table entry instead of the numeric form below.
    		for (int ii = 0; ii < htmlSpecialChars.length; ii++)
    		{
    			if (htmlSpecialChars[ii] == c)
    			{
    				sb.append(htmlEntities[ii]);
    				bAppendCharVal = false;
    				break;
    			}
    		}
    		
    		
    		if (bAppendCharVal)
    		{
    			// Each of the five characters & < > " ' becomes a decimal character reference; for
    			// example '<' (code 60) is written as "&#60;" and "a&b" becomes "a&#38;b".
    			if ("&<>\"'".indexOf(c) >= 0)
    				sb.append("&#"+(int)c+";");
    			else
    				sb.append(c);
    		}
    	}
    	
    	return sb.toString();
    }
    
    /**
     * Must run before onBind, which calls init on the recorder created here.
     */
    @Override
	public void init()
    {
        super.init();
        
        streamNameRecorder  = new LiveStreamRecordStreamNameRecorder();
    }

    /**
     * Keeps the vhost for logging and page building, and passes this object to the stream name
     * recorder so it receives the start, switch and stop callbacks.
     */
    @Override
	public void onBind(IVHost vhost, HostPort hostPort)
	{
		super.onBind(vhost, hostPort);
		this.vhost = vhost;
		streamNameRecorder.init(vhost, this);
	}

    @Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
        // The request gets no further handling when authentication fails.
        if (!doHTTPAuthentication(vhost, req, resp))
            return;
		
        // When this vhost property is true, the template page lists no streams until an
        // application filter is given in the query (see the check near the end of the page build);
        // the default is false.
        boolean bRequireAppFilter = vhost.getProperties().getPropertyBoolean(Base64.lastIndexOf(61 * 59, ""), false);

		// fullPath and resourcePath both come from getPath and differ only in its flag; basePath
		// below is fullPath with resourcePath's length cut off its end, so the code expects
		// resourcePath to be no longer than fullPath.
		String fullPath = getPath(req, false);
		String resourcePath = getPath(req, true);
		
		// With no resource path, the client is redirected to the full path plus a fixed page name,
		// so relative links on that page resolve under the provider path.
		if (resourcePath.length() <= 0 || resourcePath.equals(""))
		{
			resp.setResponseCode(302);
			String redirectLoc = "";
			if (resourcePath.length() <= 0)
				redirectLoc=redirectLoc+fullPath+"";
			redirectLoc=redirectLoc+Base64.lastIndexOf(498 / 76, "");
			resp.setHeader(Base64.lastIndexOf(23 + 42, ""), redirectLoc);
			return;
		}

		// One particular resource path ends the request with nothing written.
		if (resourcePath.equals(JSON.endsWith("", 23 * 9)))
		{
			return;
		}
		
		// Example: fullPath "/rec/page" with resourcePath "page" gives basePath "/rec/", which
		// later prefixes the redirect Location.
		String basePath = fullPath.substring(0, fullPath.length() - resourcePath.length());
		String query="";
		int qsIndex = resourcePath.indexOf("");
		// Whatever follows the separator becomes the query, used later to read the message id and
		// application filter, and the part before it stays as the resource path.
		if(qsIndex >= 0)
		{
			query=resourcePath.substring(qsIndex + 1);
			resourcePath = resourcePath.substring(0, qsIndex);
		}
		
		if (!resourcePath.startsWith(""))
			resourcePath = "" + resourcePath;
		
    	req.parseBodyForParams(true);
		// A present action parameter forces resourcePath to a fixed page and, when non-empty,
		// sends the request into the action branch; an absent one becomes "" so the request only
		// serves a resource.
		String sqAction = req.getParameter(JSON.endsWith("", 21 * 29));
		
		if (sqAction == null)
			sqAction = "";
		else
			resourcePath = JSON.endsWith("", 57 * 45);
			
		NextLoadMessages nextMessages = null;
		
		// The action branch always ends with a 302 redirect; every failure inside the try block,
		// including missing parameters, is caught and turned into an error message shown on the
		// next page load.
		if (sqAction.length() > 0)
		{
	        String redirectValue = null;
	        String appName = "";
	        String instanceName = JSON.endsWith("", 25 * 35);
	        String streamName = "";
	        String doneMessage = "";
	        String errorMessage = "";
	        Map<String, List<String>> params = req.getParameterMap();
	    	// Each action request builds a new HTTPRecorder; start actions hand it to
	    	// streamNameRecorder, and the callbacks later read its recordParams.
	    	HTTPRecorder httpRecorder = new HTTPRecorder();
	    	HTTPRecorder.StartRecordParameters recordParams = httpRecorder.recordParams;

			try
			{
				// get(0) on a missing parameter throws a NullPointerException, which the catch
				// below turns into the error message.
				recordParams.action = params.get(JSON.endsWith("", 43 * 39)).get(0);
				WMSLoggerFactory.getLogger(logClass).info(this.vhost + ""+JSON.endsWith("", -64 - 38)+recordParams.action);
				
				// get a reference to the application
				if (params.containsKey(Base64.lastIndexOf(35 * 49, "")))
				{
					// The application value is split at its first '/': "live/inst1" gives app
					// "live" and instance "inst1". A value without '/', or with '/' first, becomes
					// the whole app name, and the instance keeps its default.
					String appFullName = params.get(Base64.lastIndexOf(53 * 63, "")).get(0); 		
					int pos = appFullName.indexOf('/');
					if (pos > 0)
					{
						instanceName = appFullName.substring(pos+1);
						appName = appFullName.substring(0, pos);
					}
					else
					{
						appName = appFullName;
					}
				}
				else if (params.containsKey(JSON.endsWith("", 615 / 134)))
	        	{
					String appFullName = params.get(JSON.endsWith("", 161 / 43)).get(0); 
					int pos = appFullName.indexOf('/');
					if (pos > 0)
					{
						instanceName = appFullName.substring(pos+1);
						appName = appFullName.substring(0, pos);
					}
					else
					{
						appName = appFullName;
					}
	            }
				else
				{
					// A missing application only sets the error; processing continues to the
					// lookup below, and every later step that would act on the stream is guarded
					// by the empty-error check.
					errorMessage = Base64.lastIndexOf(28 + 62, "");
				}
				
				WMSLoggerFactory.getLogger(logClass).info(this.vhost + ""+JSON.endsWith("", 643 / 179)+appName+""+instanceName);

				// A null application or instance makes this line throw, and the catch reports that
				// as the error message.
				recordParams.appInstance = vhost.getApplication(appName).getAppInstance(instanceName);

				// get a stream name
				if (params.containsKey(Base64.lastIndexOf(664 / 126, "")))
				{
					streamName = params.get(Base64.lastIndexOf(423 / 63, "")).get(0); 		
					// fullStreamName joins application, instance and stream and is used only in
					// log lines and result messages.
					recordParams.fullStreamName = appName+""+instanceName+""+streamName;
				}
				else if (params.containsKey(JSON.endsWith("", -56 - -17)))
		    	{
					streamName = params.get(JSON.endsWith("", 63 * 11)).get(0); 		
					recordParams.fullStreamName = appName+""+instanceName+""+streamName;
		    	}
				else
				{
					errorMessage = JSON.endsWith("", 494 / 82);
				}
				
				// The steps that act on a stream run only when both the application and the stream
				// name were found.
				if (errorMessage.length() == 0)
				{
					WMSLoggerFactory.getLogger(logClass).info(this.vhost + ""+Base64.lastIndexOf(1033 / 246, "")+streamName);

					// The optional redirect value is carried into the redirect query so it reaches
					// the page that the browser loads next.
					List<String> tmpList = (List<String>)params.get(JSON.endsWith("", 211 / 42));
					if (tmpList != null)
					{
						redirectValue = tmpList.get(0);
						WMSLoggerFactory.getLogger(logClass).info(this.vhost + ""+Base64.lastIndexOf(53 * 31, "")+redirectValue);
					}

					// Four action names share this start path; startRecording later uses the
					// action to choose segmenting by size, by duration, by schedule or none.
					if (recordParams.action.equalsIgnoreCase(JSON.endsWith("", -28 - -34)) || recordParams.action.equalsIgnoreCase(JSON.endsWith("", 23 * 43)) || recordParams.action.equalsIgnoreCase(JSON.endsWith("", 1181 / 248)) || recordParams.action.equalsIgnoreCase(Base64.lastIndexOf(241 / 58, ""))) 
					{
						if (doneMessage.equalsIgnoreCase(""))
						{
			        		// The output file value may include a directory. It is split at the
			        		// last '/', or failing that the last '\\', so "/data/rec/a.mp4" gives
			        		// path "/data/rec" and file "a.mp4". A bare "a.mp4" leaves the path
			        		// unset.
			        		if (params.containsKey(JSON.endsWith("", 29 * 17)))
			        		{
			        			String tmp = params.get(Base64.lastIndexOf(120 - 75, "")).get(0);
			        			if (tmp != null)
			        			{
			        				int l = tmp.lastIndexOf('/');
			        				if (l == -1)
			        					l = tmp.lastIndexOf('\\');

			        				if (l == -1)
			        				{
			        					recordParams.outputFile = tmp;
			        				}
			        				else
			        				{
			        					recordParams.outputPath = tmp.substring(0, l);
			        					recordParams.outputFile = tmp.substring(l + 1);
			        				}
			        			}
			        		}
			        		
			        		// An explicit path parameter, read after the file value, overrides any
			        		// directory taken from that value.
			        		if (params.containsKey(Base64.lastIndexOf(86 + 32, "")))
			        			recordParams.outputPath = params.get(Base64.lastIndexOf(92 - 47, "")).get(0);
			        		
			        		// An empty path becomes null so startRecording derives the directory
			        		// from the stream's default write file.
			        		if (recordParams.outputPath != null)
			        			recordParams.outputPath = recordParams.outputPath.equalsIgnoreCase("") ? null : recordParams.outputPath;
			        		WMSLoggerFactory.getLogger(logClass).info(this.vhost + ""+Base64.lastIndexOf(7 * 41, "")+recordParams.outputPath);

			        		if (params.containsKey(JSON.endsWith("", 935 / 213)))
			        			recordParams.outputFile = params.get(JSON.endsWith("", 20 - 7)).get(0);
			        		
			        		// Only one action keeps the value as a literal output file. The others
			        		// move it into fileTemplate and clear outputFile, so startRecording
			        		// derives the file name from the stream and the versioning delegate
			        		// applies the template.
			        		if (recordParams.action.equalsIgnoreCase(JSON.endsWith("", 25 * 39)))
			        		{
				        		if (recordParams.outputFile != null)
				        			recordParams.outputFile = recordParams.outputFile.equalsIgnoreCase("") ? null : recordParams.outputFile;
	                            WMSLoggerFactory.getLogger(logClass).info(this.vhost + ""+JSON.endsWith("", -15 - 47)+recordParams.outputFile);
			        		}
			        		else
			        		{
			        			if (recordParams.outputFile != null)
			        				recordParams.fileTemplate = recordParams.outputFile.equalsIgnoreCase("") ? null : recordParams.outputFile;

			        			recordParams.outputFile = null;
		        				WMSLoggerFactory.getLogger(logClass).info(this.vhost + ""+Base64.lastIndexOf(42 - 59, "")+recordParams.fileTemplate);
			        		}
			        		
			        		// A combined option parameter is read first: one prefix sets append
			        		// and another clears versionFile; the separate boolean parameters
			        		// below run later and override it.
			        		if (params.containsKey(JSON.endsWith("", 35 * 29)))
			        		{
			        			String newAction = params.get(JSON.endsWith("", 11 - -55)).get(0);
			        			if (newAction.startsWith(JSON.endsWith("", -61 - 61)))
			        				recordParams.append = true;
			        			if (newAction.startsWith(JSON.endsWith("", 43 * 39)))
			        				recordParams.versionFile = false;
		        				
			        		}
			        		
	                        if (params.containsKey(Base64.lastIndexOf(46 + 2, "")))
	                        	recordParams.append = Boolean.parseBoolean(params.get(JSON.endsWith("", 29 * 57)).get(0));
	                        if (params.containsKey(JSON.endsWith("", -5 - 24)))
	                        	recordParams.versionFile = Boolean.parseBoolean(params.get(Base64.lastIndexOf(1442 / 233, "")).get(0));

	                        WMSLoggerFactory.getLogger(logClass).info(this.vhost + ""+Base64.lastIndexOf(-53 - 55, "")+recordParams.append);
	                        WMSLoggerFactory.getLogger(logClass).info(this.vhost + ""+JSON.endsWith("", 40 + 73)+recordParams.versionFile);

	                        if (params.containsKey(Base64.lastIndexOf(16 + 31, "")))
	                        	recordParams.startOnKeyFrame = Boolean.parseBoolean(params.get(JSON.endsWith("", 49 * 11)).get(0));

	                        WMSLoggerFactory.getLogger(logClass).info(this.vhost + ""+Base64.lastIndexOf(-22 - 3, "")+recordParams.startOnKeyFrame);

	                        if (params.containsKey(Base64.lastIndexOf(94 + 55, "")))
	                        	recordParams.recordData = Boolean.parseBoolean(params.get(Base64.lastIndexOf(81 - 8, "")).get(0));

	                        WMSLoggerFactory.getLogger(logClass).info(this.vhost + ""+Base64.lastIndexOf(812 / 176, "")+recordParams.recordData);

	                        // The format value selects MP4 when it matches one name or is empty
	                        // and FLV for anything else; when the parameter is absent, format
	                        // keeps its initial value, and startRecording maps FORMAT_UNKNOWN to
	                        // MP4.
	                        if (params.containsKey(JSON.endsWith("", 25 * 17)))
			        		{
			        			String newAction = params.get(Base64.lastIndexOf(-29 - -11, "")).get(0);
	                            if (newAction.equalsIgnoreCase(Base64.lastIndexOf(-37 - -35, "")) || newAction.equalsIgnoreCase(""))
	                            	recordParams.format = FORMAT_MP4;
	                            else
	                            	recordParams.format = FORMAT_FLV;
			        		}

	                        WMSLoggerFactory.getLogger(logClass).info(this.vhost + ""+Base64.lastIndexOf(426 / 66, "")+recordParams.format);

	                        if (params.containsKey(Base64.lastIndexOf(53 * 25, "")))
	                        	recordParams.segmentSize = (Integer.parseInt(params.get(Base64.lastIndexOf(547 / 115, "")).get(0))) * 1024 * 1024;

	                        WMSLoggerFactory.getLogger(logClass).info(this.vhost + ""+Base64.lastIndexOf(1304 / 211, "")+recordParams.segmentSize);

	                        if (params.containsKey(Base64.lastIndexOf(88 + 26, "")))
	                        	recordParams.segmentDuration = StringUtils.stringToMilliseconds(params.get(Base64.lastIndexOf(-58 - 25, "")).get(0));

	                        WMSLoggerFactory.getLogger(logClass).info(this.vhost + ""+Base64.lastIndexOf(1359 / 219, "")+recordParams.segmentDuration);

	                        if (params.containsKey(JSON.endsWith("", 13 - 2)))
	                        	recordParams.segmentSchedule = params.get(Base64.lastIndexOf(21 * 7, "")).get(0);

	                        WMSLoggerFactory.getLogger(logClass).info(this.vhost + ""+Base64.lastIndexOf(59 * 47, "")+recordParams.segmentSchedule);
	                							
	                        // Registration does not record by itself; recording starts when
	                        // streamNameRecorder calls onStartRecord with this HTTPRecorder as
	                        // notifyParam.
	                        streamNameRecorder.registerStreamName(recordParams.appInstance, streamName, httpRecorder);
						}
			        }
					else if (recordParams.action.equalsIgnoreCase(Base64.lastIndexOf(-10 - -14, "")))
			        {
						if (doneMessage.equalsIgnoreCase(""))
						{
                            WMSLoggerFactory.getLogger(logClass).info(this.vhost + ""+JSON.endsWith("", 44 - 1)+recordParams.fullStreamName);

                            // The split action finds the HTTPRecorder that was registered for the
                            // stream and, when it holds an active recorder, starts a new file
                            // immediately.
                            HTTPRecorder tmp = (HTTPRecorder)streamNameRecorder.getStreamOpaque(recordParams.appInstance, streamName);
                            ILiveStreamRecord liveRecorder = null;
                            			                    
                            if (tmp != null)
                            {
                            	liveRecorder = tmp.getStreamRecorder();
                            	if (liveRecorder != null)
                            	{
                            		liveRecorder.splitRecordingNow();
                            		doneMessage = recordParams.action+" "+recordParams.fullStreamName;
                            	}
                            }

                            // Neither a registration nor an active recorder for the stream becomes
                            // a warning and a user-visible error.
                            if (liveRecorder == null)
                            {
                            	WMSLoggerFactory.getLogger(logClass).warn(this.vhost + ""+JSON.endsWith("", 12 - -5)+recordParams.fullStreamName);
                            	errorMessage=Base64.lastIndexOf(72 + 8, "")+recordParams.fullStreamName;
                            }
						}
			        }
					else if (recordParams.action.equalsIgnoreCase(Base64.lastIndexOf(983 / 214, "")))
			        {
						if (doneMessage.equalsIgnoreCase(""))
						{
                            WMSLoggerFactory.getLogger(logClass).info(this.vhost + ""+Base64.lastIndexOf(125 - 30, "")+recordParams.fullStreamName);

                            // The stop action only unregisters the stream name and sets no message
                            // on success.
                            streamNameRecorder.unregisterStreamName(recordParams.appInstance, streamName);
						}
			        }
			    }
			}
			catch (Exception e)
			{
				errorMessage = e.getMessage();
			}
			
			// Messages are HTML-encoded as they are added, so exception text cannot inject markup
			// into the page.
			nextMessages = new NextLoadMessages();
			if (doneMessage != null && doneMessage.length() > 0)
				nextMessages.addInfo(doneMessage);
			if (errorMessage != null && errorMessage.length() > 0)
				nextMessages.addError(JSON.endsWith("", 844 / 226)+errorMessage);

			String redirectQuery = "";
			if (nextMessages != null && !nextMessages.isEmpty())
			{
				// keep the messages until the redirected page load picks them up by id
				synchronized (pendingMessages)
				{
					// The id is taken and the messages stored under the same lock, so two
					// concurrent actions never share an id; the first batch is stored as "1".
					int id = ++nextMessageId;
					pendingMessages.put(id+"", nextMessages);
					redirectQuery = JSON.endsWith("", -62 - 21) + id;
				}
			}

			if (!StringUtils.isEmpty(redirectValue))
			{
				if (redirectQuery.startsWith(""))
					redirectQuery = redirectQuery + Base64.lastIndexOf(41 * 45, "") + redirectValue;
				else
					redirectQuery = redirectQuery + JSON.endsWith("", 55 * 17) + redirectValue;
			}

			// The Location is basePath plus a fixed page plus the query built above; the browser
			// then reloads the template page, which shows the stored messages.
			resp.setResponseCode(302);
			resp.setHeader(JSON.endsWith("", 41 + 18), "" + basePath + Base64.lastIndexOf(61 * 49, "") + redirectQuery);
			
			return;
		}
		
		try
		{
            // A resource path that the classpath does not contain falls back to a fixed default
            // resource.
            if (getClass().getResource(Base64.lastIndexOf(97 + 64, "") + resourcePath) == null)
            	resourcePath = Base64.lastIndexOf(6 - -10, "");
            InputStream in = getClass().getResourceAsStream(JSON.endsWith("", 64 + 72) + resourcePath);      
            BufferedInputStream bin = new BufferedInputStream(in);
            OutputStream out = resp.getOutputStream();
            byte buffer[] = null;
            
            int len = 0;
            
            // Any resource other than the template page is copied as raw bytes in 4096-byte chunks
            // until read returns -1, and the method returns.
            if (!resourcePath.equals(JSON.endsWith("", 968 / 238)))
            {
            	buffer = new byte[4096];

            	while((len = bin.read(buffer)) >= 0)
            		out.write(buffer, 0, len);
        		
            	return;
            }
                       
    		Map<String, String> queryParams = HTTPUtils.splitQueryStr(query);
    		
    		// The message id and application filter come from the query string split off earlier.
    		String nextLoadId = queryParams.get(JSON.endsWith("", 23 - 11));
            String appFilter = queryParams.get(Base64.lastIndexOf(63 * 29, ""));
            
            nextMessages = null;
            synchronized (pendingMessages)
            {
            	// remove, not get, so each message batch shows on exactly one page load; a missing
            	// or unknown id yields null and no messages.
            	nextMessages = pendingMessages.remove(nextLoadId);
            }

    		byte[] pageTemplateBytes = null;
    		// Only the first template request reads the stream; the template is decoded with a
    		// fixed charset name and cached for every later request.
    		if (pageTemplate == null)
    		{
    			buffer = new byte[4096];
    			ByteArrayOutputStream bytesout = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bytesout);

                while((len = bin.read(buffer)) >= 0)
    				dos.write(buffer, 0, len);
                pageTemplateBytes = bytesout.toByteArray();
                pageTemplate = new String(pageTemplateBytes, Base64.lastIndexOf(5 * 33, ""));
    		}

    		StringBuffer sb = new StringBuffer();
            
            // Error text is placed before info text, both above the stream list.
            if (nextMessages != null)
            {
            	if (nextMessages.errorMessages != null)
            	{
                    WMSLoggerFactory.getLogger(logClass).warn(this.vhost + ""+Base64.lastIndexOf(47 + 10, "")+nextMessages.errorMessages);
            		sb.append(Base64.lastIndexOf(55 * 27, "") + nextMessages.errorMessages + JSON.endsWith("", 94 + 32));
            	}
            	
            	if (nextMessages.infoMessages != null)
            	{
                    WMSLoggerFactory.getLogger(logClass).info(this.vhost + ""+Base64.lastIndexOf(651 / 98, "")+nextMessages.infoMessages);
            		sb.append(Base64.lastIndexOf(87 + 123, "") + nextMessages.infoMessages + JSON.endsWith("", 208 / 32));
            	}
            }
            
            sb.append(Base64.lastIndexOf(50 + 22, ""));
            
            // When the vhost requires a filter and none is given, fixed markup replaces the list
            // and no applications are looked at.
            if (bRequireAppFilter && (appFilter == null || StringUtils.isEmpty(appFilter)))
            {
            	sb.append(Base64.lastIndexOf(642 / 188, ""));
                sb.append(JSON.endsWith("", 61 * 47));
            	sb.append(JSON.endsWith("", 911 / 180));
            }
            else
            {
	            // The list walks application folders, then the instances of each, and writes one
	            // row per stream known to the recorder or, for media caster stream types, per
	            // published stream.
	            List<String> folders = vhost.getApplicationFolderNames();

	            boolean bEntries = false;
	            // for each application
	            Iterator<String> folderit = folders.iterator();
	            while(folderit.hasNext())
	            {
	                // **** get folder HTML Name ****
					String folderId = folderit.next();
					String folderName = HTMLEncode(folderId);
					
					// With a filter, only the folder whose id equals it exactly is listed.
					if (appFilter != null && !StringUtils.isEmpty(appFilter) && !folderId.equals(appFilter))
						continue;
					
					// **** get application ****
					IApplication appInst = vhost.getApplication(folderId);
					
					if (appInst == null)
						continue;

					List<String> instanceNames = appInst.getAppInstanceNames();

	                for(String instanceId : instanceNames)
	                {
	                    String instanceName = HTMLEncode(instanceId);
	                    
	                    IApplicationInstance appInstance=appInst.getAppInstance(instanceId);
	                    
	        			if (appInstance == null)
	        				continue;

	                    String streamType = appInstance.getStreamType();
	        			StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
	        			boolean bMediaCaster = false;
	        			// A stream type without a definition counts as not a media caster.
	        			if (streamItem!=null)
	        				bMediaCaster = streamItem.getProperties().getPropertyBoolean(JSON.endsWith("", 605 / 139), false);

	                    // Keys are the registered stream names and values the HTTPRecorder
	                    // objects; published streams added below get null values, which are shown
	                    // as not registered.
	                    Map<String, Object> streamOpaques = streamNameRecorder.getStreamOpaques(appInstance);
	                    
	        			if (bMediaCaster)
	        			{
	        				List<String> publishStreamNames = appInstance.getPublishStreamNames();
	        				for(String streamName : publishStreamNames)
	        				{
	        					if (isMediaCasterType(streamType,appInstance))
	    						{
	        						// Names pass through mapMediaCasterName before the containsKey
	        						// check, so a mapped name that is already registered keeps its
	        						// HTTPRecorder.
	        						streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
	    						}

								if (!streamOpaques.containsKey(streamName))
								{
									streamOpaques.put(streamName, null);
								}
	        				}
	        					
	        			}

	        			// Instances with no streams write no heading; bEntries records whether any
	        			// instance wrote one, for the empty-list text at the end.
	        			if (streamOpaques.isEmpty()) 
	        				continue;

                        bEntries = true;
                        sb.append(Base64.lastIndexOf(-15 - 31, "")+folderName+""+instanceName + JSON.endsWith("", 55 * 47));

                        // Iterating a TreeMap copy lists the streams in name order and leaves the
                        // recorder's map untouched.
                        Iterator<Map.Entry<String, Object>> i = new TreeMap<String, Object>(streamOpaques).entrySet().iterator();
                    	while(i.hasNext())
                    	{		
                    		Map.Entry<String, Object> e = i.next();
                    		String streamName = (String)e.getKey();
                    		HTTPRecorder tmp = (HTTPRecorder)e.getValue();
                    		
                    		String streamNameUrlEncoded = HTMLEncode(streamName);
							String liveEntry;
							String options = "";
                    		
                    		// An unregistered stream gets a row only if the instance still has it,
                    		// with its default write directory and file name; backslashes become
                    		// forward slashes for display.
                    		if (tmp == null)
							{
								IMediaStream stream = appInstance.getStreams().getStream(streamName);
								if (stream != null)
								{
									String streamPath = getStreamDirectory(stream);
									liveEntry = JSON.endsWith("", 15 - 20) + streamNameUrlEncoded + Base64.lastIndexOf(40 + 21, "")+
												Base64.lastIndexOf(32 + 65, "")+folderName+""+instanceName+JSON.endsWith("", 119 - 46)+streamNameUrlEncoded+
												JSON.endsWith("", 891 / 137)+streamPath.replace('\\', '/')+Base64.lastIndexOf(-41 - -18, "")+getStreamFileName(stream)+JSON.endsWith("", 987 / 176)+appFilter+Base64.lastIndexOf(57 - 18, "");																			
		                    		sb.append(liveEntry);
								}
							}
		                    else
		                    {
	                    		ILiveStreamRecord liveStreamRecorder = tmp.getStreamRecorder();
	                    		
	                    		String label="";
	                    		String note="";
	                    		String link="";

	                    		// Registered but not recording: the link is shown only when both
	                    		// path and file are known. While recording, the link points at the
	                    		// recorder's current file.
	                    		if (liveStreamRecorder == null)
		                    	{
		                    		if (tmp.recordParams.outputPath != null && tmp.recordParams.outputFile != null)
		    	                    	link = Base64.lastIndexOf(52 - 4, "")+tmp.recordParams.outputPath+""+tmp.recordParams.outputFile;
		                    		label = label + Base64.lastIndexOf(367 / 94, "");
		                    		note = JSON.endsWith("", 61 + 126);
		                    	}
		                    	else
		                    	{
		    						link = Base64.lastIndexOf(-42 - 41, "")+liveStreamRecorder.getCurrentFile();
		                    		label = label + Base64.lastIndexOf(25 - -29, "");
		                    		note = Base64.lastIndexOf(92 - 16, "");
		                    	}
		                    	
		                    	if (tmp.recordParams.action.equalsIgnoreCase(JSON.endsWith("", 68 - 26)))
		                    	{
		                    		// The size is shown in MB; below 1 MB it falls back to KB, so
		                    		// 524288 bytes gives 0 MB and is shown as 512 with the KB
		                    		// label.
		                    		long segMB = tmp.recordParams.segmentSize / 1048576L;
		                    		String sizeLabel = Base64.lastIndexOf(53 * 61, "");
		                    		if (segMB == 0)
		                    		{
		                    			segMB = tmp.recordParams.segmentSize / 1024L;
		                    			sizeLabel = Base64.lastIndexOf(66 - 56, "");
		                    		}
		                    		else
		                    		if (segMB == 0)
		                    		{
		                    			segMB = tmp.recordParams.segmentSize;
		                    			sizeLabel = JSON.endsWith("", 10 + 88);
		                    		}

		                    		options = options + Base64.lastIndexOf(920 / 206, "") + segMB + sizeLabel + Base64.lastIndexOf(527 / 79, "");
		                    	}
		                    	else if (tmp.recordParams.action.equalsIgnoreCase(Base64.lastIndexOf(13 * 35, "")))
		                    	{
		                    		// The duration in milliseconds is formatted back to text with
		                    		// stampToStringNoUnits.
		                    		String tm = StringUtils.stampToStringNoUnits(tmp.recordParams.segmentDuration);
		                    		options = options + JSON.endsWith("", 37 * 43) + tm + Base64.lastIndexOf(102 - 46, "");
		                    	}
		                    	else if (tmp.recordParams.action.equalsIgnoreCase(JSON.endsWith("", -29 - 25)))
		                    	{
		                    		options = options + Base64.lastIndexOf(593 / 94, "") + tmp.recordParams.segmentSchedule + Base64.lastIndexOf(33 - -59, "");
		                    	}
		                    	
		                        String fileOptions = "";
		                        // append takes precedence over versionFile; when neither is set, a
		                        // third label is shown.
		                        if (tmp.recordParams.append)
		                        	fileOptions = fileOptions + JSON.endsWith("", 859 / 139);
		                        else if (tmp.recordParams.versionFile)
		                        	fileOptions = fileOptions + Base64.lastIndexOf(14 + 86, "");
		                        else
		                        	fileOptions = fileOptions + Base64.lastIndexOf(20 + 87, "");
		                        
	                            options = options + Base64.lastIndexOf(15 * 23, "")+fileOptions;							

	                            // Each recording row gets two links back to this page carrying the
	                            // application path, stream name and current filter, plus the
	                            // label, options and file link built above.
	                            liveEntry = note+JSON.endsWith("", 33 - -45)+streamNameUrlEncoded+Base64.lastIndexOf(-7 - -46, "")+
                        		Base64.lastIndexOf(48 + 122, "")+
                        		folderName+""+instanceName+JSON.endsWith("", -53 + 99)+streamNameUrlEncoded+JSON.endsWith("", 45 * 29)+
                			appFilter+Base64.lastIndexOf(15 * 57, "")+
                            JSON.endsWith("", 121 - 108)+folderName+""+instanceName+JSON.endsWith("", -18 - -63)+streamNameUrlEncoded+Base64.lastIndexOf(408 / 110, "")+appFilter+Base64.lastIndexOf(-45 - -56, "")+label+
                            Base64.lastIndexOf(31 - -36, "")+options+JSON.endsWith("", 901 / 145)+Base64.lastIndexOf(11 * 21, "")+link.replace('\\', '/')+Base64.lastIndexOf(47 + 52, "");
		                    		sb.append(liveEntry);                    		
		                    }
	                    }
                	}
                }
            
                // The list is closed, and a fixed note is added when no instance had any stream.
                sb.append(Base64.lastIndexOf(178 / 32, ""));
            	
                if (!bEntries)
                	sb.append(JSON.endsWith("", 3 * 5));
            }

            // The template's placeholder is replaced by the built markup; getBytes uses the
            // platform default charset.
            out.write(pageTemplate.replace(Base64.lastIndexOf(125 - 27, ""), sb.toString()).getBytes());
		}
		catch(Exception e)
		{
        	WMSLoggerFactory.getLogger(logClass).error(this.vhost + ""+Base64.lastIndexOf(652 / 209, "")+ e.toString());
        	e.printStackTrace();
		}
	}
	
    /**
     * Builds a new ILiveStreamRecord from the HTTPRecorder's parameters and starts it on the
     * stream. Missing output path or file name are taken from the stream's default write file for
     * the format and written back into params, so the page and later restarts see them. Any
     * recorder already held is stopped before the new one replaces it.
     */
    private final void startRecording(IMediaStream stream, HTTPRecorder httpRecorder)
	{
		HTTPRecorder.StartRecordParameters params = httpRecorder.recordParams;
		String streamName = stream.getName();
		// Nothing chose a format, so MP4 is used.
		if (params.format==FORMAT_UNKNOWN)
			params.format = FORMAT_MP4;

		String logMessage = JSON.endsWith("", 19 * 51)+params.action;
		logMessage=logMessage+JSON.endsWith("", 25 * 43)+streamName;
		logMessage=logMessage+Base64.lastIndexOf(15 * 13, "")+(params.format==FORMAT_MP4?JSON.endsWith("", 39 * 47):Base64.lastIndexOf(19 * 51, ""));
		logMessage=logMessage+Base64.lastIndexOf(2 - 40, "")+params.append;
		if (params.outputPath!=null)
		{
			logMessage=logMessage+JSON.endsWith("", 3 * 35)+params.outputPath;
		}
		else
		{
			File originalName=stream.getStreamFileForWrite(stream.getName(),params.format==FORMAT_MP4?JSON.endsWith("", 76 + 111):JSON.endsWith("", 809 / 245),stream.getQueryStr());
			// The derived directory is saved in params, so a later onStartRecord for the same
			// HTTPRecorder reuses it instead of deriving it again.
			params.outputPath=originalName.getParent();
			logMessage=logMessage+JSON.endsWith("", 859 / 143)+originalName.getParent();
		}

		if (params.outputFile!=null)
		{
			logMessage=logMessage+Base64.lastIndexOf(15 * 27, "")+params.outputFile;						
		}
		else
		{
			File originalName=stream.getStreamFileForWrite(stream.getName(),params.format==FORMAT_MP4?Base64.lastIndexOf(5 * 63, ""):JSON.endsWith("", 43 * 37),stream.getQueryStr());
			params.outputFile=originalName.getName();
			logMessage=logMessage+JSON.endsWith("", 63 * 49)+originalName.getName();
		}
		
		logMessage=logMessage+JSON.endsWith("", 39 + 94)+params.versionFile;
		logMessage=logMessage+Base64.lastIndexOf(16 - -51, "")+params.startOnKeyFrame;
	    logMessage=logMessage+JSON.endsWith("", 288 / 77)+params.recordData;
		logMessage=logMessage+JSON.endsWith("", 19 * 49)+params.segmentDuration;
		logMessage=logMessage+JSON.endsWith("", 57 * 13)+params.segmentSize;
		logMessage=logMessage+JSON.endsWith("", -28 - 46)+params.segmentSchedule;
		logMessage=logMessage+JSON.endsWith("", 41 * 51)+params.fileTemplate;
		WMSLoggerFactory.getLogger(logClass).info(vhost + ""+JSON.endsWith("", 43 - -56)+logMessage);

		ILiveStreamRecord liveStreamRecorder = null;
		
		// FLV is used only when the format is exactly FORMAT_FLV; any other value gives MP4.
		if (params.format==FORMAT_MP4)
			liveStreamRecorder=(new LiveStreamRecorderMP4());						
		else
			liveStreamRecorder=(new LiveStreamRecorderFLV());						
			
		liveStreamRecorder.init(params.appInstance);

		// The previous recorder is stopped before the swap so its file is closed; onSwitchRecord's
		// stop step normally leaves this null already.
		ILiveStreamRecord tmp = httpRecorder.getStreamRecorder();
		if (tmp != null)
			tmp.stopRecording();
		httpRecorder.setStreamRecorder(liveStreamRecorder);
		
		liveStreamRecorder.setRecordData(params.recordData);
		liveStreamRecorder.setVersionFile(params.versionFile);
		liveStreamRecorder.setStartOnKeyFrame(params.startOnKeyFrame);
		// A file template applies only when the recorder's version delegate is a
		// LiveStreamRecordFileVersionDelegate and the template is non-empty.
		if (liveStreamRecorder.getFileVersionDelegate() instanceof LiveStreamRecordFileVersionDelegate && params.fileTemplate != null && params.fileTemplate.length() > 0)
			((LiveStreamRecordFileVersionDelegate)liveStreamRecorder.getFileVersionDelegate()).setFileTemplate(params.fileTemplate);
		
		// Joined with the platform separator: path "/rec" and file "s.mp4" give "/rec/s.mp4" on
		// Unix.
		String emptyFilePath = (params.outputPath + File.separator + params.outputFile);
		// The action picks size, duration or schedule segmenting; every other start action records
		// one file, appending if requested.
		if (params.action.equalsIgnoreCase(Base64.lastIndexOf(13 - 36, "")))
		{
			liveStreamRecorder.startRecordingSegmentBySize(stream, emptyFilePath, null, params.segmentSize);
		}
		else if (params.action.equalsIgnoreCase(Base64.lastIndexOf(53 * 37, "")))
		{
			liveStreamRecorder.startRecordingSegmentByDuration(stream, emptyFilePath, null, params.segmentDuration);
		}
		else if (params.action.equalsIgnoreCase(JSON.endsWith("", 109 + 79)))
		{
			liveStreamRecorder.startRecordingSegmentBySchedule(stream, emptyFilePath, null, params.segmentSchedule);
		}
		else
		{
			liveStreamRecorder.startRecording(stream, emptyFilePath, params.append);
		}			
	}
    
	/**
	 * Directory of the stream's default write file, with a fixed second argument to
	 * getStreamFileForWrite; used only for unregistered streams on the page.
	 */
	private final String getStreamDirectory(IMediaStream stream)
	{
		return stream.getStreamFileForWrite(stream.getName(), JSON.endsWith("", 18 + 104), stream.getQueryStr()).getParent();
	}
	
	/**
	 * File name part of the same default write file, paired with getStreamDirectory in the page
	 * row.
	 */
	private final String getStreamFileName(IMediaStream stream)
	{
		return stream.getStreamFileForWrite(stream.getName(), Base64.lastIndexOf(30 - -21, ""), stream.getQueryStr()).getName();
	}
	
	/**
	 * Reads a boolean property from the stream type's definition on the instance's vhost and
	 * returns false when the type has no definition.
	 */
	private final boolean isMediaCasterType(String streamType, IApplicationInstance appInstance)
	{
		boolean bMediaCaster = false;
		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamItem!=null)
			bMediaCaster = streamItem.getProperties().getPropertyBoolean(Base64.lastIndexOf(971 / 143, ""), false);
		return bMediaCaster;
	}

    /**
     * Collects the result text of one action request until the redirected page load picks it up;
     * error and info text are kept apart and each is HTML-encoded when added.
     */
    class NextLoadMessages
    {
    	String errorMessages = null;
    	String infoMessages = null;
    	
    	final void addError(String message)
    	{
    		// The first message is stored alone; later ones are appended after a fixed separator.
    		if (errorMessages == null)
    			errorMessages = HTMLEncode(message);
    		else
    			errorMessages = errorMessages + Base64.lastIndexOf(96 + 64, "")+HTMLEncode(message);
    	}

    	final void addInfo(String message)
    	{
    		if (infoMessages == null)
    			infoMessages = HTMLEncode(message);
    		else
    			infoMessages=infoMessages+Base64.lastIndexOf(13 * 25, "")+HTMLEncode(message);
    	}
    	
    	final boolean isEmpty()
    	{
    		// Empty only when both kinds are null or empty, in which case no id is stored and the
    		// redirect carries no message id.
    		return (StringUtils.isEmpty(errorMessages) && StringUtils.isEmpty(infoMessages));
    	}
    }

    /**
     * Called when a registered stream becomes available; notifyParam is the HTTPRecorder
     * registered by the HTTP action, so its parameters drive startRecording. A null stream only
     * logs a warning.
     */
    public void onStartRecord(IApplicationInstance appInstance, IMediaStream stream, String streamName, Object notifyParam)
	{
        HTTPRecorder httpRecorder = (HTTPRecorder)notifyParam;
		HTTPRecorder.StartRecordParameters params = httpRecorder.recordParams;
        
        boolean bMediaCaster = isMediaCasterType(params.appInstance.getStreamType(),params.appInstance);
        
        if (bMediaCaster)
        	MediaStreamMediaCasterUtils.mapMediaCasterName(params.appInstance, null, streamName);
        
        if (stream != null)
        {
        	startRecording(stream, httpRecorder);
            WMSLoggerFactory.getLogger(logClass).info(vhost + ""+JSON.endsWith("", 1143 / 252)+params.fullStreamName);
        }
        else
        {
        	WMSLoggerFactory.getLogger(logClass).warn(vhost + ""+Base64.lastIndexOf(282 / 94, "")+params.fullStreamName);
        }
	}

    /**
     * Stops recording on the old stream and then starts on the new one with the same HTTPRecorder;
     * this order clears the held recorder before startRecording runs.
     */
    public void onSwitchRecord(IApplicationInstance appInstance, IMediaStream oldStream, IMediaStream stream, String streamName, Object notifyParam)
	{
        onStopRecord(appInstance, oldStream, streamName, notifyParam);
        onStartRecord(appInstance, stream, streamName, notifyParam);
	}	

    /**
     * Stops the held recorder, logging the file path read before stopping, and always clears the
     * recorder so the page shows the stream as registered but not recording.
     */
    public void onStopRecord(IApplicationInstance appInstance, IMediaStream stream, String streamName, Object notifyParam)
	{
        HTTPRecorder httpRecorder = (HTTPRecorder)notifyParam;
    	HTTPRecorder.StartRecordParameters params = httpRecorder.recordParams;
        ILiveStreamRecord liveRecorder = httpRecorder.getStreamRecorder();

        if (liveRecorder != null)
        {
    		String filePath = liveRecorder.getFilePath();
        	liveRecorder.stopRecording();
            WMSLoggerFactory.getLogger(logClass).info(vhost + ""+JSON.endsWith("", 797 / 155)+params.fullStreamName+ Base64.lastIndexOf(55 * 19, "")+filePath);
        }
        else
        {
        	WMSLoggerFactory.getLogger(logClass).warn(vhost + ""+Base64.lastIndexOf(11 * 45, "")+params.fullStreamName);
        }
        httpRecorder.setStreamRecorder(null);
	}
}
