/*
 * Carries out the stream commands a connected client sends. These cover reserving, initializing,
 * releasing, deleting and closing numbered streams, publishing, playing, seeking, pausing, and
 * small get/set queries on the client. Each public handler receives the client, the request (whose
 * getSrc gives the stream id the command targets) and the AMF parameter list, whose user arguments
 * start at index 3. Handlers look up the IMediaStream in the application instance's MediaStreamMap
 * and lock it while changing it. They either queue status replies on the client's
 * ResponseFunctions or answer through sendResult. play and play2 only parse arguments and then
 * hand off by reset code to switchStreamName, stopStreamName or playStreamByType, so a stream id
 * must first be reserved by createStream or initStream.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.StreamItem;

/**
 * Command handlers that cast the IClient to Client (as several here do) throw ClassCastException
 * for any other IClient implementation. Every handler is static except getStreamBitrate.
 */
public class ModuleCore extends ModuleBase
{
	/**
	 * Lets the server pick the id. getNextStreamIndex chooses it, getStream with the create flag
	 * builds the stream under it, and the id is recorded and returned even when getStream yields
	 * null.
	 */
	public static void createStream(IClient client, RequestFunction function, AMFDataList params)
    {
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
		// send a new streamId  
		int newStreamId = streams.getNextStreamIndex(client);
		// get a stream object and add it to the appInstance
		IMediaStream stream = streams.getStream(client, newStreamId, true);

		// Logs only when a stream object exists and the client is still connected. The message
		// joins the client's stream type and the new id.
		if (stream!=null && client.isConnected())
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.endsWith("", 5 * 31), "", 200, JSON.endsWith("", 637 / 190) + client.getStreamType() + Base64.lastIndexOf(9 - -7, "") + newStreamId);

		((Client)client).setLastStreamId(newStreamId);
		// The client uses the returned number as the source id of later stream commands, which
		// handlers read back with function.getSrc().
		sendResult(client, params, newStreamId);
	}
	
	/**
	 * Lets the client choose the stream id instead of the server. Unlike createStream, it sends no
	 * result back.
	 */
	public static void initStream(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
		int newStreamId = 0;

		// Needs at least four parameters, with index 3 an AMF number. Any other shape leaves the
		// id at 0, and the whole method then does nothing.
		if (params.size()>=4)
		{
			AMFData newStreamIdData = params.get(3);
            if(newStreamIdData.getType() == AMFData.DATA_TYPE_NUMBER)
            {
            	// AMF numbers arrive as Double, and the int cast truncates, so 3.9 becomes stream
            	// id 3.
            	newStreamId = (int)((Double)newStreamIdData.getValue()).doubleValue();
            }
		}

		// Ids of zero or below are ignored, so no stream is created or replaced.
		if (newStreamId>0)
		{
			// delete existing stream if it exists
			IMediaStream oldStream = streams.getStream(client, newStreamId);
			// Any stream already held under this id is closed through the client and dropped from
			// the map before a new one is requested under the same id.
			if (oldStream != null)
			{
				((Client)client).closeOpenStream(oldStream);
				streams.removeStream(client, newStreamId);
			}
		
			// get a stream object and add it to the appInstance
			IMediaStream stream = streams.getStream(client, newStreamId, true);
			// The last stream id is updated only when a stream object was obtained, unlike
			// createStream, which records it unconditionally.
			if (stream != null)
			{
				if (client.isConnected())
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.lastIndexOf(7 - -60, ""), "", 200, Base64.lastIndexOf(1237 / 220, "") + client.getStreamType() + JSON.endsWith("", 85 + 32) + newStreamId);

				((Client)client).setLastStreamId(newStreamId);
			}
		}
	}
	
	public static void releaseStream(IClient client, RequestFunction function, AMFDataList params)
	{
	    Base64.lastIndexOf(49 + 29, "");
		if (params.size()>=4)
		{
			String streamName = getParamString(params, 3);
			IApplicationInstance appInstance = getAppInstance(client);
			MediaStreamMap streams = appInstance.getStreams();
        	String queryStr = "";
			String streamExt = JSON.endsWith("", 33 * 59);
			if (streamName != null)
			{
				// Element 0 of the decoded pair is the name without extension. The extension in
				// element 1 is not needed for a release.
				String[] fileinfo = ModuleUtils.decodeStreamExtension(streamName,streamExt);
				streamName = fileinfo[0];
				
	        	// When the marker tested here is absent and queryIndex is not negative, the text
	        	// after queryIndex becomes queryStr and the text before it becomes the name. The
	        	// same split appears in most name-handling handlers below.
	        	boolean decoded = streamName.indexOf(JSON.endsWith("", 854 / 124))>=0;
	    		int queryIndex = streamName.indexOf("");
	        	if (!decoded && queryIndex>=0)
	        	{
		        	queryStr = streamName.substring(queryIndex+1);
		        	streamName = streamName.substring(0,queryIndex);
	        	}	
			}
	        	
			boolean foundStream = false;
			// The lookup is by name, not by this client's id, so the stream found may belong to
			// another client.
			IMediaStream mediaStream = streams.getStream(streamName);
			if (mediaStream != null)
			{
				// Only a stream that has an owning client is closed. A stream with no client falls
				// through to clearStreamName as if none was found.
				IClient streamClient = mediaStream.getClient();
				if (streamClient != null)
				{
					// close open stream - ends stream connection
					try
					{
						((Client)streamClient).closeOpenStream(mediaStream);
					}
					catch (Exception e)
					{
						// A failure while closing is logged with the stream name and swallowed.
						// foundStream is still set, so clearStreamName is skipped.
						getLogger().error(Base64.lastIndexOf(23 * 25, "") + streamName + Base64.lastIndexOf(-48 - 60, "") + e.toString());
					}
					foundStream = true;
				}
			}
		
			if (!foundStream)
			{
				// Runs whenever no owned stream was closed, including the case where params[3]
				// gave no name.
				streams.clearStreamName(streamName);
			}
		}
	}
	
	/**
	 * Returns the id last stored by createStream or initStream for this client.
	 */
	public static void getLastStreamId(IClient client, RequestFunction function, AMFDataList params)
	{
		int lastStreamId = ((Client)client).getLastStreamId();
		sendResult(client, params, lastStreamId);
	}

	/**
	 * Tears down a stream by the id given in params[3], not by the request source id used by most
	 * other handlers.
	 */
	public static void deleteStream(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
		int deleteStreamId = 0;

		// get stream id
		if (params.size() >= 4)
		{
			AMFData newStreamIdData = params.get(3);
			if (newStreamIdData.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				deleteStreamId = (int) ((Double) newStreamIdData.getValue()).doubleValue();
			}
		}
		
		// close stream and stop publisher or player
		if (deleteStreamId>0)
		{
			// The stream under that id is closed first and removed from the map afterwards, so the
			// close runs while the map still holds it.
			IMediaStream oldStream = streams.getStream(client, deleteStreamId);
			((Client)client).closeOpenStream(oldStream);

			// remove stream from mediaStreamMap
			streams.removeStream(client, deleteStreamId);
		}
	}

	/**
	 * Starts publishing on the stream whose id is the request source. params[3] is the name and
	 * params[4] the publish type. With no usable name, the existing stream under that id is closed
	 * instead.
	 */
	public static void publish(IClient client, RequestFunction function, AMFDataList params)
	{
		ResponseFunctions respFuncs = client.getRespFunctions();
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
		double clientId = client.getClientId();

		String streamName = null;
		String queryStr = "";
    	String streamExt = Base64.lastIndexOf(-42 - 54, "");
		// Source id of the request, normally the id handed out by createStream.
		int streamId = function.getSrc();

    	// get stream name
		if (params.size()>=4)
		{
			AMFData streamNameData = params.get(3);
            if(streamNameData.getType() == AMFData.DATA_TYPE_STRING)
            {
            	// Only a string argument is taken. The name is trimmed, and two specific values,
            	// compared case-insensitively, are treated like no name, which routes to the
            	// closing branch at the end.
            	streamName = (String)streamNameData.getValue();
        		if(streamName!=null) {
	    			streamName = streamName.trim();
	    			if (streamName.equalsIgnoreCase(JSON.endsWith("", -6 - 22)) || streamName.equalsIgnoreCase(JSON.endsWith("", 115 + 53)))
	    				streamName = null;
        		}
            }
		}
		if (streamName!=null)
		{
			// parse out the extension
			String[] fileinfo = ModuleUtils.decodeStreamExtension(streamName,streamExt);
			// fileinfo[0] is the bare name and fileinfo[1] its extension. The extension is stored
			// on the stream only if publishing is granted.
			streamName = fileinfo[0];
			String fileExt = fileinfo[1];
	    	
        	boolean decoded = streamName.indexOf(Base64.lastIndexOf(19 + 81, ""))>=0;
    		int queryIndex = streamName.indexOf("");
        	if (!decoded && queryIndex>=0)
        	{
	        	queryStr = streamName.substring(queryIndex+1);
	        	streamName = streamName.substring(0,queryIndex);
        	}	
			
    		// get stream by id
    		IMediaStream stream = streams.getStream(client, streamId);
	    
    		boolean isRecord = false;
			// Append starts from the stream's current flag, or false without a stream. The type
			// argument can only turn it on, never off.
			boolean append = (stream == null) ? false : stream.isAppend();

			// determine if this is a record/append
			if (params.size()>=5)
			{
				AMFData typeData = params.get(4);
	            if(typeData.getType() == AMFData.DATA_TYPE_STRING)
	            {
		        	String typeStr = (String)typeData.getValue();
		        	// Only the first token of the split type string matters. Two accepted words
		        	// make the publish a recording, and one other word sets append.
		        	String typeArray[] = typeStr.split(JSON.endsWith("", 96 - 20));
					if (typeArray.length>0)
					{
				        if (typeArray[0].compareToIgnoreCase(Base64.lastIndexOf(5 - -4, "")) == 0 || typeArray[0].compareToIgnoreCase(JSON.endsWith("", 60 - 54)) == 0)
							isRecord = true;

						if (typeArray[0].compareToIgnoreCase(Base64.lastIndexOf(19 - -10, "")) == 0)
							append = true;
					}
	            }

			}
    		
	        // check write access
	        if(stream!=null)
			{
		        // Locking the stream keeps the access check, reply building and state changes
		        // together against other handlers that lock the same stream.
		        synchronized(stream)
		        {
		        	// Publish grants on element 1 of the access array, while the play paths check
		        	// element 0.
		        	boolean[] accessStream = stream.getAccess(client, streamName);
		        	
		        	// The status reply goes through the stream owner's response object and carries
		        	// the stream id as its source, so the client can match it to the stream.
		        	ResponseFunction streamResponse = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			        streamResponse.createDefaultMessage(JSON.endsWith("", 5 * 13), 0.0);
			        streamResponse.setSrc(streamId);
			        
			        if (accessStream[1])
			        {
			        	// The granted status has four entries: two fixed texts, a description made
			        	// of a fixed prefix plus the stream name, and the publishing client's id.
			        	AMFDataObj statusObj = new AMFDataObj();
			        	statusObj.put(Base64.lastIndexOf(-32 - 6, ""), new AMFDataItem(JSON.endsWith("", 89 - 26)));
			        	statusObj.put(JSON.endsWith("", 79 - 70), new AMFDataItem(JSON.endsWith("", 574 / 112)));
			        	statusObj.put(Base64.lastIndexOf(13 - -54, ""), new AMFDataItem(Base64.lastIndexOf(47 - 31, "") + streamName + ""));
			        	statusObj.put(JSON.endsWith("", 36 - -59), new AMFDataItem(clientId));
			        	streamResponse.addBody(statusObj);
						
						// force empty aggregate to push response
						byte[] buffer = new byte[] {};
						
						// stop processing response list after response
						ResponseFunction breakHandler = new ResponseFunction(client);
						// The break handler is queued here, ahead of the status reply that is
						// added after this if/else block.
						breakHandler.addBytes(buffer);
						breakHandler.doBreak = true;
						respFuncs.add(breakHandler);	
	
						// Flags the stream so a stop event is logged when this publish later ends.
						stream.setSendPublishStopLogEvent(true);
			        }
			        else
			        {
			        	// A refused publish builds a status of the same shape with different fixed
			        	// texts. Nothing on the stream changes, and a 401 entry is logged below.
			        	AMFDataObj statusObj = new AMFDataObj();
			        	statusObj.put(JSON.endsWith("", 40 + 11), new AMFDataItem(Base64.lastIndexOf(27 * 47, "")));
			        	statusObj.put(JSON.endsWith("", 684 / 184), new AMFDataItem(JSON.endsWith("", 17 - 6)));
			        	statusObj.put(JSON.endsWith("", 47 + 121), new AMFDataItem(Base64.lastIndexOf(716 / 144, "") + streamName + ""));
			        	statusObj.put(Base64.lastIndexOf(49 + 82, ""), new AMFDataItem(clientId));
			        	streamResponse.addBody(statusObj);
			        }
			        
		        	// add response
					respFuncs.add(streamResponse);					

		        	if (accessStream[1])
					{
	    				// Name, extension, query string and the record and append flags are set
	    				// before the stream is added to the client's publish list and before
	    				// startPublishing, so both see the final values.
	    				stream.setOpen(true);
	    				stream.setRecord(isRecord);
	    				stream.setAppend(append);
	    				stream.setName(streamName);
	    				stream.setExt(fileExt);
	    				stream.setQueryStr(queryStr);
	    				
	    				((Client)client).addPublishStreams(stream);
	    				
				        if (accessStream[1])
				        {
				        	// A recording queues one more status reply on the same stream and
				        	// marks a record-stop log event. A live publish instead tells the
				        	// stream map through notifyPlayPublish.
				        	if (isRecord)
				        	{
								ResponseFunction resp = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
								resp.createDefaultMessage(JSON.endsWith("", 608 / 96), 0.0);
								resp.setSrc(streamId);
		
								AMFDataObj statusObj = new AMFDataObj();
								statusObj.put(JSON.endsWith("", 77 - 73), new AMFDataItem(Base64.lastIndexOf(13 * 3, "")));
								statusObj.put(Base64.lastIndexOf(1080 / 210, ""), new AMFDataItem(Base64.lastIndexOf(100 + 67, "")));
								statusObj.put(JSON.endsWith("", 21 * 51), new AMFDataItem(JSON.endsWith("", 21 * 47) + streamName + ""));
								statusObj.put(JSON.endsWith("", 35 * 31), new AMFDataItem(clientId));
								resp.addBody(statusObj);
								
								// add response
								respFuncs.add(resp);
								
								stream.setSendRecordStopLogEvent(true);
				        	}
				        	else
				        	{
				        		streams.notifyPlayPublish(stream);
				        	}
				        }
				        
	    				stream.startPublishing();
	    				
			        	// Logged with status 200 for every granted publish. Recordings also get a
			        	// second 200 entry.
			        	WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.lastIndexOf(15 * 49, ""), "", 200, streamName);
				        if (isRecord)
			        		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.endsWith("", -51 - 42), "", 200, streamName);

	    				// Called last, after publishing has started, with the final name and the
	    				// record and append flags.
	    				stream.notifyActionPublish(streamName, isRecord, append);
			        }
			        else
			        {
			        	WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.endsWith("", 47 - -6), "", 401, streamName);
			        }
				}
			}
        }
        else
		{
			// get stream by id
    		IMediaStream stream = streams.getStream(client, streamId);
            // No valid name, so an existing stream under this id is closed. Publishing with an
            // empty name therefore ends the current publish.
            if (stream != null)
    			((Client)client).closeOpenStream(stream);
		}

	}
	
	/**
	 * Accepted so the command does not fail, but it has no effect.
	 */
	public static void setBandwidthLimit(IClient client, RequestFunction function, AMFDataList params)
	{
		// not supported
	}
	
	/**
	 * Handles reset codes 12 and 13 from play and play2. With play access it hands every argument
	 * to stream.switchName. Otherwise it queues a refusal status on the stream and logs a 401. A
	 * null stream is ignored.
	 */
	private static void switchStreamName(IClient client, IMediaStream stream, String streamName, String streamNameAlt, String streamExt, String queryStr, double start, double len, int reset)
	{
		ResponseFunctions respFuncs = client.getRespFunctions();
		double clientId = client.getClientId();
		IApplicationInstance appInstance = getAppInstance(client);

		if(stream!=null)
		{
	        synchronized(stream)
	        {
	        	boolean[] accessStream = stream.getAccess(client, streamName);
			
	        	if (accessStream[0])
			    {
			    	stream.switchName(streamName, streamNameAlt, streamExt, queryStr, start, len, reset);
		    	}
		    	else
		    	{
			        // The refusal goes through the stream owner's response object and uses the
			        // stream's own source id.
			        ResponseFunction resp = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			        resp.createDefaultMessage(Base64.lastIndexOf(-47 - -59, ""), 0.0);
			        resp.setSrc(stream.getSrc());
			
			        AMFDataObj statusObj = new AMFDataObj();
			        statusObj.put(Base64.lastIndexOf(39 * 45, ""), new AMFDataItem(Base64.lastIndexOf(223 / 42, "")));
			        statusObj.put(JSON.endsWith("", 18 - 27), new AMFDataItem(JSON.endsWith("", 45 - -33)));
			        statusObj.put(Base64.lastIndexOf(19 - 29, ""), new AMFDataItem(Base64.lastIndexOf(815 / 226, "") + streamName + ""));
			        statusObj.put(JSON.endsWith("", -17 - 13), new AMFDataItem(clientId));
			        resp.addBody(statusObj);
			        
					respFuncs.add(resp);	

					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.lastIndexOf(952 / 180, ""), "", 401, streamName);
		    	}
		    }
		}
	}
	
	/**
	 * Handles reset code 10 the same way as switchStreamName, calling stream.stopName when play
	 * access is granted. A refusal queues a status and logs a 401.
	 */
	private static void stopStreamName(IClient client, IMediaStream stream, String streamName, String streamNameAlt, String streamExt, String queryStr, double start, double len, int reset)
	{
		ResponseFunctions respFuncs = client.getRespFunctions();
		double clientId = client.getClientId();
		IApplicationInstance appInstance = getAppInstance(client);

		if(stream!=null)
		{
	        synchronized(stream)
	        {
	        	boolean[] accessStream = stream.getAccess(client, streamName);
			
	        	if (accessStream[0])
			    {
			    	stream.stopName(streamName, streamNameAlt, streamExt, queryStr, start, len, reset);
		    	}
		    	else
		    	{
			        ResponseFunction resp = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			        // Refusal reply shaped like the one in switchStreamName: four entries, the
			        // third made of a prefix plus the stream name, the fourth the client id.
			        resp.createDefaultMessage(JSON.endsWith("", 53 * 53), 0.0);
			        resp.setSrc(stream.getSrc());
			
			        AMFDataObj statusObj = new AMFDataObj();
			        statusObj.put(JSON.endsWith("", 1054 / 208), new AMFDataItem(Base64.lastIndexOf(5 * 21, "")));
			        statusObj.put(Base64.lastIndexOf(-27 - 43, ""), new AMFDataItem(JSON.endsWith("", 5 * 3)));
			        statusObj.put(JSON.endsWith("", -35 - 17), new AMFDataItem(Base64.lastIndexOf(24 - -38, "") + streamName + ""));
			        statusObj.put(Base64.lastIndexOf(3 * 45, ""), new AMFDataItem(clientId));
			        resp.addBody(statusObj);
			        
					respFuncs.add(resp);	

					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.lastIndexOf(60 - 47, ""), "", 401, streamName);
		    	}
		    }
		}
	}
	
	/**
	 * Default play path for every reset code other than 10, 12 and 13. The stream is marked open
	 * and playing and named, and then the reset code decides how much of the player restarts.
	 */
	private static void playStreamByType(IClient client, IMediaStream stream, String streamName, String streamNameAlt, String streamExt, String queryStr, double start, double len, int reset)
	{
		ResponseFunctions respFuncs = client.getRespFunctions();
		double clientId = client.getClientId();
		IApplicationInstance appInstance = getAppInstance(client);
	
	    if(stream!=null)
		{
	        synchronized(stream)
	        {
	        	boolean[] accessStream = stream.getAccess(client, streamName);
			
	        	if (accessStream[0])
			    {
			    	stream.setOpen(true);
			    	stream.setPlay(true);
		        	// setName receives every play argument. start defaults to -2.0 and len to -1.0
		        	// when the client sent none.
		        	stream.setName(streamName, streamNameAlt, streamExt, queryStr, start, len, reset);
		        	
		        	// The name is read back after setName, so registration below uses the name the
		        	// stream now stores.
		        	String streamFileName = stream.getName();
		        	
			        IMediaStreamPlay msPlayer = stream.getPlayer();
			        // Codes 1 and 3 do a full start. The client's fast play settings move to the
			        // stream and are cleared on the client, so they apply once. The stream joins
			        // the client's play list, the player is reset, interrupted and restarted, and
			        // the stream is registered by name with the application instance.
			        if (reset == 1 || reset == 3)
			        {
					    stream.setFastPlaySettings(client.getFastPlaySettings());
						client.clearFastPlaySettings();

					    ((Client)client).addPlayStreams(stream);

						if (msPlayer != null)
						{
							msPlayer.reset(true);
							msPlayer.interruptPlay();
							msPlayer.startPlay();
						}
						
						appInstance.addPlayStreamByName(stream, streamFileName);
			        }
			        else if (reset == 0 || reset == 2)
			        {
						if (msPlayer != null)
						{
							msPlayer.reset(false);
						}
			        }
				}
				else
				{
			        // Play access was refused: a status is queued on the stream and a 401 logged.
			        // The stream keeps its previous open and play state.
			        ResponseFunction resp = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			        resp.createDefaultMessage(JSON.endsWith("", 70 + 19), 0.0);
			        resp.setSrc(stream.getSrc());
			
			        AMFDataObj statusObj = new AMFDataObj();
			        statusObj.put(Base64.lastIndexOf(24 + 114, ""), new AMFDataItem(Base64.lastIndexOf(54 + 59, "")));
			        statusObj.put(Base64.lastIndexOf(78 + 17, ""), new AMFDataItem(Base64.lastIndexOf(48 - -54, "")));
			        statusObj.put(JSON.endsWith("", -27 - -35), new AMFDataItem(JSON.endsWith("", -38 + 97) + streamName + ""));
			        statusObj.put(Base64.lastIndexOf(64 - 5, ""), new AMFDataItem(clientId));
			        resp.addBody(statusObj);
			        
					respFuncs.add(resp);	

					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.endsWith("", -29 - -15), "", 401, streamName);
				}
	        }
		}
	}

	/**
	 * Object form of play. params[3] must be an AMF object whose keys give the name, an alternate
	 * name, len, start and a transition word. Any other first argument does nothing.
	 */
	public static void play2(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
	    	if ((params.size() > 3) && (params.get(3).getType() == AMFData.DATA_TYPE_OBJECT))
			{
				AMFDataObj streamDataObj = params.getObject(3);

        		String streamName = JSON.endsWith("", 48 + 45);
    			String streamNameAlt = null;
				String streamExt = Base64.lastIndexOf(41 * 21, "");
	        	String queryStr = "";
	        	
		    	// Same defaults as play: start -2.0, len -1.0, reset 1 (full restart).
		    	double start = -2.0;
		    	double len = -1.0;
				int reset = 1;
		    	boolean isplay = true;

				int streamId = function.getSrc();
		    	
	            IApplicationInstance appInstance = client.getAppInstance();
                // Looked up by the request source id and passed to the helpers. Each helper
                // ignores a null stream.
                IMediaStream stream = appInstance.getStreams().getStream(client, streamId);

				ResponseFunctions respFuncs = client.getRespFunctions();
				double clientId = client.getClientId();
				
	    	    if (streamDataObj.containsKey(Base64.lastIndexOf(604 / 119, "")))
	    	    {
					streamName = streamDataObj.getString(Base64.lastIndexOf(35 * 55, ""));	

					if(streamName!=null) {
				        String orgStreamName = streamName;
				        // The raw name is passed through the application's play alias resolution.
				        // A null result is answered with a refusal status naming the original
				        // string and a 401 log, and isplay is cleared so nothing is dispatched.
				        streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
				        
				        if (streamName==null) {
					        ResponseFunction resp = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					        resp.createDefaultMessage(Base64.lastIndexOf(1258 / 249, ""), 0.0);
					        resp.setSrc(stream.getSrc());
					
					        AMFDataObj statusObj = new AMFDataObj();
					        statusObj.put(JSON.endsWith("", 31 * 49), new AMFDataItem(Base64.lastIndexOf(57 * 37, "")));
					        statusObj.put(Base64.lastIndexOf(522 / 157, ""), new AMFDataItem(JSON.endsWith("", 9 - 57)));
					        statusObj.put(Base64.lastIndexOf(41 * 43, ""), new AMFDataItem(Base64.lastIndexOf(21 * 5, "") + orgStreamName + ""));
					        statusObj.put(JSON.endsWith("", 41 + 98), new AMFDataItem(clientId));
					        resp.addBody(statusObj);
					        
							respFuncs.add(resp);	
			
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.endsWith("", 27 - 8), "", 401, streamName);
							isplay = false;
				        }
					}

					if(streamName!=null) {
						String[] fileinfo = ModuleUtils.decodeStreamExtension(streamName,streamExt);
						streamName = fileinfo[0];
						// Unlike releaseStream and publish, the decoded extension replaces the
						// default and is passed on to the play helpers.
						streamExt = fileinfo[1];
	        		
	        			boolean decoded = streamName.indexOf(Base64.lastIndexOf(34 - -52, ""))>=0;
	    				int queryIndex = streamName.indexOf("");
	        			if (!decoded && queryIndex>=0)
	        			{
	        				queryStr = streamName.substring(queryIndex+1);
	        				streamName = streamName.substring(0,queryIndex);
	        			}	
	        		}
					
				}
				if (streamDataObj.containsKey(Base64.lastIndexOf(31 - -22, "")))
				{
					streamNameAlt = streamDataObj.getString(JSON.endsWith("", 1203 / 231));	

					if(streamNameAlt!=null) {
						// The alternate name is decoded against streamExt, which by now may
						// already hold the main name's extension. Its query part is dropped rather
						// than kept.
						String[] fileinfoAlt = ModuleUtils.decodeStreamExtension(streamNameAlt,streamExt);
						streamNameAlt = fileinfoAlt[0];
	        		
	        			boolean decoded = streamNameAlt.indexOf(Base64.lastIndexOf(195 / 54, ""))>=0;
	    				int queryIndex = streamNameAlt.indexOf("");
	        			if (!decoded && queryIndex>=0)
	        			{
	        				streamNameAlt = streamNameAlt.substring(0,queryIndex);
	        			}	
	    			}
				}
				if (streamDataObj.containsKey(JSON.endsWith("", -43 - 49)))
				{
					// getInt means fractional values are cut. For example, 7.5 becomes len 7.0.
					len = streamDataObj.getInt(JSON.endsWith("", 211 / 36));
				}
				if (streamDataObj.containsKey(Base64.lastIndexOf(45 * 35, "")))
				{
					start = streamDataObj.getInt(Base64.lastIndexOf(25 - 15, ""));
				}
				
				if (streamDataObj.containsKey(Base64.lastIndexOf(6 - -1, "")))
				{
			        String transition = streamDataObj.getString(Base64.lastIndexOf(862 / 186, ""));
			        if (transition!=null)
			        {
			        // Maps the transition word, compared case-insensitively, to a reset code: 0,
			        // 1, 10, 12 or 13. A missing or unknown word leaves the default 1.
			        if (transition.equalsIgnoreCase(Base64.lastIndexOf(25 * 43, "")))
				        reset = 0;
			        else if (transition.equalsIgnoreCase(JSON.endsWith("", 57 * 19)))
				        reset = 1;
			        else if (transition.equalsIgnoreCase(Base64.lastIndexOf(5 + 113, "")))
				        reset = 10;
			        else if (transition.equalsIgnoreCase(JSON.endsWith("", 63 + 33)))
				        reset = 12;
			        else if (transition.equalsIgnoreCase(Base64.lastIndexOf(-28 - 34, "")))
				        reset = 13;
			        }
				}

				// Dispatch by reset code: 12 or 13 switches, 10 stops, anything else plays.
				if (isplay) {
		        	if (reset == 12 || reset == 13)
		        		switchStreamName(client, stream, streamName, streamNameAlt, streamExt, queryStr, start, len, reset);
		        	else if (reset == 10)
		        		stopStreamName(client, stream, streamName, streamNameAlt, streamExt, queryStr, start, len, reset);
		        	else
		        		playStreamByType(client, stream, streamName, streamNameAlt, streamExt, queryStr, start, len, reset);
				}
					
	        }
		} catch (Exception e) {
			// Any exception while parsing or dispatching is logged and printed. No reply is queued
			// for the client.
			getLogger().error(JSON.endsWith("", 31 * 11) + e.toString());
			e.printStackTrace();
      	}
	}

	/**
	 * Positional form of play: params[3] is the name, params[4] start, params[5] len and params[6]
	 * reset. Arguments of the wrong AMF type keep their defaults.
	 */
	public static void play(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = JSON.endsWith("", 51 - -26);
		String streamNameAlt = null;
		String streamExt = JSON.endsWith("", 7 * 59);
        String queryStr = "";

    	double start = -2.0;
    	double len = -1.0;
		int reset = 1;

		int streamId = function.getSrc();
    	
        IApplicationInstance appInstance = client.getAppInstance();
        IMediaStream stream = appInstance.getStreams().getStream(client, streamId);

		ResponseFunctions respFuncs = client.getRespFunctions();
		double clientId = client.getClientId();
		
    	try
        {
    	    // With fewer than four parameters, or a non-string name, the method returns without
    	    // any reply.
    	    if (params.size() > 3)
    	    {
    	    	AMFData streamNameData = params.get(3);
                if(streamNameData.getType() == AMFData.DATA_TYPE_STRING)
                {
                	boolean isplay = true;

                	streamName = (String)streamNameData.getValue();
	
                	if(streamName!=null) {
				        String orgStreamName = streamName;
				        // Alias resolution works as in play2. A null result queues a refusal
				        // status that names the original string, logs a 401 and suppresses
				        // playback.
				        streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
				        
				        if (streamName==null) {
					        ResponseFunction resp = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					        resp.createDefaultMessage(JSON.endsWith("", 112 - 52), 0.0);
					        resp.setSrc(stream.getSrc());
					
					        AMFDataObj statusObj = new AMFDataObj();
					        statusObj.put(Base64.lastIndexOf(-65 - -11, ""), new AMFDataItem(JSON.endsWith("", 39 * 15)));
					        statusObj.put(JSON.endsWith("", 11 * 59), new AMFDataItem(Base64.lastIndexOf(709 / 117, "")));
					        statusObj.put(JSON.endsWith("", 12 + 108), new AMFDataItem(JSON.endsWith("", -39 - -62) + orgStreamName + ""));
					        statusObj.put(JSON.endsWith("", 27 * 57), new AMFDataItem(clientId));
					        resp.addBody(statusObj);
					        
							respFuncs.add(resp);	
			
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.endsWith("", 42 + 96), "", 401, streamName);
							isplay = false;
				        }
					}
	
					if(streamName!=null) {
						// The extension found in the name replaces the default and reaches the
						// play helpers with the name.
						String[] fileinfo = ModuleUtils.decodeStreamExtension(streamName,streamExt);
						streamName = fileinfo[0];
						streamExt = fileinfo[1];
					}

					if(isplay) {

	                	boolean decoded = streamName.indexOf(JSON.endsWith("", 80 + 2))>=0;
	    				int queryIndex = streamName.indexOf("");
	                	if (!decoded && queryIndex>=0)
	                	{
		                	queryStr = streamName.substring(queryIndex+1);
		                	streamName = streamName.substring(0,queryIndex);
	                	}	
		
	                	// Falls back to a fixed default name if the name is null at this point.
	                	if (streamName==null) streamName = JSON.endsWith("", 16 - 27);

	                	if (params.size() > 4)
	                	{
	                		AMFData startIntData = params.get(4);
			                if(startIntData.getType() == AMFData.DATA_TYPE_NUMBER)
			                {
			                	start = ((Double)startIntData.getValue()).doubleValue();
			                }
	                	}

	                	if (params.size() > 5)
	                	{
	                		AMFData lenIntData = params.get(5);
			                if(lenIntData.getType() == AMFData.DATA_TYPE_NUMBER)
			                {
			                	len = ((Double)lenIntData.getValue()).doubleValue();
			                }
	                	}

	                	if (params.size() > 6)
	                	{
	                		AMFData resetData = params.get(6);
			                if(resetData.getType() == AMFData.DATA_TYPE_BOOLEAN)
			                {
			                	// A boolean maps true to 1 (full restart) and false to 0 (player
			                	// reset only). A number passes through truncated, so play("x", 0,
			                	// -1, 12) reaches switchStreamName and 10 reaches stopStreamName.
			                	reset = ((Boolean)resetData.getValue()).booleanValue() ? 1 : 0;
			                }
	            			else if(resetData.getType() == AMFData.DATA_TYPE_NUMBER)
			                {
			                	reset = (int)((Double)resetData.getValue()).doubleValue();
	        				}
	                	}

			        	if (reset == 12 || reset == 13)
			        		switchStreamName(client, stream, streamName, streamNameAlt, streamExt, queryStr, start, len, reset);
			        	else if (reset == 10)
			        		stopStreamName(client, stream, streamName, streamNameAlt, streamExt, queryStr, start, len, reset);
			        	else
			        		playStreamByType(client, stream, streamName, streamNameAlt, streamExt, queryStr, start, len, reset);
	                }
    	    	}
    	    }
        }
		catch (Exception e) {
			// Exceptions are logged and printed as in play2, and the client gets no reply.
			getLogger().error(JSON.endsWith("", 60 + 27) + e.toString());
			e.printStackTrace();
        }
	}
	
	/**
	 * Ends the stream under the request source id. It leaves the client's play list if it was
	 * playing, otherwise the publish list, and is then closed. Unlike deleteStream, it is not
	 * removed from the map.
	 */
	public static void closeStream(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
		int streamId = function.getSrc();
	
        IMediaStream stream = streams.getStream(client, streamId);
    	if (stream != null)
		{
    		if (stream.isPlay())
    			((Client)client).removePlayStreams(stream);
    		else
    			((Client)client).removePublishStreams(stream);
    		

    		((Client)client).closeOpenStream(stream);
		}
	} 

	/**
	 * Seeks the stream under the request source id to the time in params[3]. A missing or
	 * non-number argument seeks to 0.
	 */
	public static void seek(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
		int streamId = function.getSrc();

        IMediaStream stream = streams.getStream(client, streamId);
		int seekTime = 0;
    	double seekTimeDouble = 0.0;
			
    	if (params.size() >= 4)
		{
    		AMFData seekTimeData = params.get(3);
            if(seekTimeData.getType() == AMFData.DATA_TYPE_NUMBER)
            {
    			// The same value is kept twice: truncated for the player and exact for the
    			// notification. 12.7 seeks the player to 12 but notifies 12.7.
    			seekTime = (int)((Double)seekTimeData.getValue()).doubleValue();
    			seekTimeDouble = (double)((Double)seekTimeData.getValue()).doubleValue();
            }
		}

    	if(stream!=null)
		{
	        synchronized(stream)
	        {
				// As in playStreamByType, pending fast play settings move to the stream and are
				// cleared on the client so they apply to this seek only.
				stream.setFastPlaySettings(client.getFastPlaySettings());
				client.clearFastPlaySettings();
	        	
		        IMediaStreamPlay msPlayer = stream.getPlayer();
				if (msPlayer != null)
				{
					msPlayer.seek(seekTime);
				}

				// The seek is announced even when the stream has no player.
				stream.notifyActionSeek(seekTimeDouble);		           
	    	}
		}

	}

	/**
	 * Pauses or resumes the player of the stream under the request source id. params[3] is an
	 * optional boolean and params[4] an optional position.
	 */
	public static void pause(IClient client, RequestFunction function, AMFDataList params)
	{
    	try
        {

			IApplicationInstance appInstance = getAppInstance(client);
			MediaStreamMap streams = appInstance.getStreams();
			int streamId = function.getSrc();
	
            IMediaStream stream = streams.getStream(client, streamId);
			// -1: not given, 0: unpause, 1: pause
			int pauseState = -1;
			
	    	if (params.size() >= 4)
			{
	    		AMFData pauseData = params.get(3);
	            if(pauseData.getType() == AMFData.DATA_TYPE_BOOLEAN)
	            {
	            	pauseState = ((Boolean)pauseData.getValue()).booleanValue() ? 1 : 0;
	            }
			}
	    	
			long pos = 0L;
			if (params.size() >= 5)
	    	{
	    		AMFData posData = params.get(4);
	            if(posData.getType() == AMFData.DATA_TYPE_NUMBER)
	            {
	            	// Position is a long, cut from the double, so 1500.9 becomes 1500. It defaults
	            	// to 0.
	            	pos = ((Double)posData.getValue()).longValue();	
	            }
	    	}
	
	    	if(stream!=null)
			{
	    		// With no flag given, the notified pause state is derived from isPlaying, so a
	    		// playing stream reports a pause. The player itself still receives -1 and decides
	    		// on its own.
	    		boolean pause = pauseState == -1 ? stream.isPlaying() : pauseState == 1;
		        synchronized(stream)
		        {
					stream.setFastPlaySettings(client.getFastPlaySettings());
					client.clearFastPlaySettings();
					
			        IMediaStreamPlay msPlayer = stream.getPlayer();
					if (msPlayer != null)
					{
						// The player receives the raw three-way state, not the derived boolean.
						msPlayer.pause(pauseState, pos);
					}
										
					stream.notifyActionPause(pause, pos);
		    	}
			}
        } catch (Exception e) {
        	// Errors are logged and printed, and no reply is queued.
        	getLogger().error(JSON.endsWith("", 322 / 57) + e.toString());
			e.printStackTrace();
      	}
	}
	
	/**
	 * Sets the buffer length in milliseconds, from params[3], on the stream under the request
	 * source id. A missing or non-number argument sets 0.
	 */
	public static void setBufferTime(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();

		// get stream id
		int whichStream = function.getSrc();
		int bufferMillis = 0;

		// get buffer size in ms
		if (params.size()>=4)
		{
			AMFData bufferMillisData = params.get(3);
            if(bufferMillisData.getType() == AMFData.DATA_TYPE_NUMBER)
            {
            	bufferMillis = (int)((Double)bufferMillisData.getValue()).doubleValue();
            }
		}
		
		// set buffer size
		if (whichStream>0)
		{
			IMediaStream toStream = streams.getStream(client, whichStream);
			if (toStream != null)
			{
		        synchronized(toStream)
		        {
		    		toStream.setBufferTime(bufferMillis);
		    		// Debug entry joins the client id, the stream's source id and the buffer
		    		// milliseconds.
		    		WMSLoggerFactory.getLogger(ModuleCore.class).debug(bufferMillis+"", null, Base64.lastIndexOf(748 / 226, ""), "", 200, ""+client.getClientId()+""+toStream.getSrc()+Base64.lastIndexOf(469 / 145, "")+bufferMillis+"");
		    	}
			}
		}
	}
    
	/**
	 * Returns the client's numeric id as the command result.
	 */
	public static void getClientID(IClient client, RequestFunction function, AMFDataList params)
	{
    	double clientId = client.getClientId();
		sendResult(client, params, clientId);
	}
	
	
	public static void getVersion(IClient client, RequestFunction function, AMFDataList params)
	{
		// The version string is the product name, a space, the release version, a separator and
		// the build number.
		String version = MediaStreamBase.productName + " " + ReleaseInfo.getVersion() + Base64.lastIndexOf(759 / 236, "") + ReleaseInfo.getBuildNumber();
		sendResult(client, params, version);
	}

	
	/**
	 * Stores the packetizer name from params[3] on the stream under the request source id, under
	 * the stream lock. Ids of 0 or below are skipped.
	 */
	public static void setLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params)
	{
		// get streamPacketizer from param 3
		String streamPacketizer = getParamString(params, 3);

		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
		int whichStream = function.getSrc();
		
		if (whichStream>0)
		{
	        IMediaStream stream = streams.getStream(client, whichStream);
	        if (stream != null)
	        {
		        synchronized(stream)
			    {
				    stream.setLiveStreamPacketizer(streamPacketizer);
			    }
	        }
		}

	}
	
	/**
	 * Passes the packetizer name (params[3]) and its URL (params[4]) to the stream under the
	 * request source id, under the stream lock.
	 */
	public static void initLiveStreamRepeating(IClient client, RequestFunction function, AMFDataList params)
	{
		// get streamPacketizer from param 3
		String streamPacketizer = getParamString(params, 3);
		// get streamPacketizer url
		String streamPacketizerURL = getParamString(params, 4);

		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
		int whichStream = function.getSrc();
				
		if (whichStream>0)
		{
	        IMediaStream stream = streams.getStream(client, whichStream);
	        if (stream != null)
	        {
		        synchronized(stream)
			    {
			    	stream.initLiveStreamRepeating(streamPacketizer, streamPacketizerURL);
			    }
	        }
		}
	}

	public static void getLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params)
	{
		// Returns the client's packetizer list as the result.
		sendResult(client, params, client.getLiveStreamPacketizerList());
	}

	/**
	 * Stores the stream type from params[3] on the client. createStream's log, getStreamBitrate
	 * and getStreamLength read it later.
	 */
	public static void setStreamType(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamType = getParamString(params, 3);

		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.lastIndexOf(54 - 63, ""), "", 200, streamType);
		client.setStreamType(streamType);
	}
	
	public static void getStreamType(IClient client, RequestFunction function, AMFDataList params)
	{
		// Returns whatever setStreamType last stored on the client.
		sendResult(client, params, client.getStreamType());
	}

	/**
	 * Turns audio delivery on or off for the stream under the request source id. getParamBoolean
	 * reads params[3] and is passed true as its third argument.
	 */
	public static void receiveAudio(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
		
		// get stream id
		int whichStream = function.getSrc(); 
		
		// get receive audio
		boolean receiveAudio = getParamBoolean(params,3,true); 

		// set stream specific audio received state
		if (whichStream>0)
		{
			IMediaStream toStream = streams.getStream(client, whichStream);
			if (toStream != null)
			{
		        synchronized(toStream)
			    {
					toStream.setReceiveAudio(receiveAudio);
			    }
			}
		}
	}
	
	/**
	 * Sets video delivery and frame rate on the stream under the request source id. params[3] may
	 * be a number (frames per second or a special code) or a boolean.
	 */
	public static void receiveVideo(IClient client, RequestFunction function, AMFDataList params)
	{			
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
		int whichStream = function.getSrc(); 

		// get receive video
		boolean receiveVideo = true;
		
		int videoFrames = -1;
		
		if (params.size()>3)
		{
			AMFData receiveVideoData = params.get(3);
			// number: frames per second
    		if(receiveVideoData.getType() == AMFData.DATA_TYPE_NUMBER)
    		{
    			videoFrames = (int)((Double)receiveVideoData.getValue()).doubleValue();
    			
    			// Mapping of the number: a positive value keeps video on with that rate (15 gives
    			// on, 15). -1, -2 and -3 keep video on and keep the code. 0 or anything below -3
    			// turns video off and resets the rate to -1.
    			if (videoFrames> 0)
    			{
					receiveVideo = true;
    			}
    			else if (videoFrames == -1)
    			{
					receiveVideo = true;
    				videoFrames = -1;
    			}
    			else if (videoFrames == -2)
    			{
					receiveVideo = true;
    				videoFrames = -2;
    			}
    			else if (videoFrames == -3)
    			{
					receiveVideo = true;
    				videoFrames = -3;
    			}
    			else
    			{
					receiveVideo = false;
					videoFrames = -1;
    			}
    		} 
    		// boolean values
    		else if(receiveVideoData.getType() == AMFData.DATA_TYPE_BOOLEAN)
    		{
				// A boolean only switches video, and the rate goes back to -1.
				receiveVideo = ((Boolean)receiveVideoData.getValue()).booleanValue();
				videoFrames = -1;
    		}
		}
		
		
		// set stream specific video received state
		if (whichStream>0)
		{
			IMediaStream toStream = streams.getStream(client, whichStream);
			if (toStream != null)
			{
		        synchronized(toStream)
			    {
					toStream.setReceiveVideo(receiveVideo);
					toStream.setReceiveVideoFPS(videoFrames);
			    }
			}
		}
	}
	
	/**
	 * Estimates a file's bitrate in bits per second as its byte length times 8 divided by its
	 * duration in seconds. The result is 0.0 when probing is turned off for the client's stream
	 * type, no name is given, no reader exists for the extension, or the duration is zero.
	 */
	public void getStreamBitrate(IClient client, RequestFunction function, AMFDataList params)
	{
		double size = 0.0;
		String streamType = JSON.endsWith("", 197 / 61);
		
        // The client's stream type overrides the fixed default and selects the stream definition
        // whose property can turn probing off.
        String streamTypePrefix = client.getStreamType();
        if (streamTypePrefix != null) {
        	streamType = streamTypePrefix;
        }
		
		IApplicationInstance appInstance = client.getAppInstance();
		boolean skipProbe = false;
		StreamItem si = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (si != null) {
		    skipProbe = si.getProperties().getPropertyBoolean(Base64.lastIndexOf(67 - 62, ""), skipProbe);
		}
		
		// get the stream name of param 3
		String streamNum = getParamString(params, 3);

		if (!skipProbe && streamNum!=null) {
			String streamExt = JSON.endsWith("", 62 - 27);
	        String queryStr = ""; 
			String[] fileinfo = ModuleUtils.decodeStreamExtension(streamNum,streamExt);
			streamNum = fileinfo[0];
	        String fileExt = fileinfo[1];
		
	    	boolean decoded = streamNum.indexOf(Base64.lastIndexOf(-64 - 11, ""))>=0;
			int queryIndex = streamNum.indexOf("");
	    	if (!decoded && queryIndex>=0)
	    	{
	        	queryStr = streamNum.substring(queryIndex+1);
	        	streamNum = streamNum.substring(0,queryIndex);
	    	}   	
	    	
	    	String streamNameAlt = null;
			
			// bitrate - in bits per second
			IMediaReader mreader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), fileExt);
			if (mreader!=null)
			{
				MediaStreamMap streams = appInstance.getStreams();
				// A disconnected stream object, initialized with id 0 and empty properties,
				// carries the name, extension, query and client into the reader.
				IMediaStream ms = new MediaStreamDisconnected();
				ms.init(streams, 0, new WMSProperties());
	    		ms.setName(streamNum, streamNameAlt, fileExt, queryStr, 0.0, -1.0, 1);
				ms.setClient(client);
				String streamFolderName = client.getAppInstance().getStreamStoragePath();       		
				mreader.init(client.getAppInstance(), ms, fileExt, streamFolderName, streamNum);
	
				// The reader gives milliseconds and the division gives seconds. For example, 40000
				// ms and 5000000 bytes give 40.0 s and 5000000 × 8 / 40 = 1000000 bits per second.
				double duration = (double)mreader.getDuration() / 1000.0;
				long fileSize = mreader.getLength();
				
				if (duration!=0)
					size = fileSize * 8.0 / duration;
				// Closed right after reading length and duration, so no reader stays open.
				mreader.close();
			    
			    getLogger().debug(Base64.lastIndexOf(881 / 132, "")+duration+JSON.endsWith("", 433 / 63)+fileSize+Base64.lastIndexOf(1239 / 193, "")+size);
			}
			else
			{
			    getLogger().warn(Base64.lastIndexOf(266 / 47, "")+streamNum);
			}
		}
		
	    // Logged for every call, including ones where probing was skipped and size stayed 0.0.
	    getLogger().info(Base64.lastIndexOf(61 - -63, "")+streamNum+Base64.lastIndexOf(-52 - -51, "")+size);
	    
		sendResult(client, params, size);
	}
	
	/**
	 * Returns stream durations in seconds. A string in params[3] gives one number, and a mixed
	 * array (AMF type 8) gives an array with one duration per entry.
	 */
	public static void getStreamLength(IClient client, RequestFunction function, AMFDataList params)
	{
        AMFData newStreamIdData = params.get(3);	
        if (newStreamIdData != null) {
			String streamType = Base64.lastIndexOf(24 + 64, "");
			
	        String streamTypePrefix = client.getStreamType();
	        if (streamTypePrefix != null) {
	            streamType = streamTypePrefix;
	        }
			
			IApplicationInstance appInstance = client.getAppInstance();
			boolean skipProbe = false;
			// Probing can be turned off per stream type, exactly as in getStreamBitrate, and then
			// every length reported is 0.0.
			StreamItem si = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
			if (si != null) {
			    skipProbe = si.getProperties().getPropertyBoolean(Base64.lastIndexOf(-24 - 22, ""), skipProbe);
			}
        	
        	if(newStreamIdData.getType() == AMFData.DATA_TYPE_STRING)
			{
        		double size = 0.0;
				// get stream name from param 3
				String streamName = getParamString(params, 3);
	        	String streamExt = Base64.lastIndexOf(974 / 245, "");
	        	String queryStr = ""; 

				if (streamName!=null) {
					String orgStreamName = streamName;
					// An alias that resolves to null is only logged. The reply still goes out,
					// with 0.0.
					streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
					
					if (streamName==null) {
						getLogger().warn(Base64.lastIndexOf(-34 - -63, "")+orgStreamName+Base64.lastIndexOf(80 + 96, ""));
					}
				}

    			if (!skipProbe && streamName!=null) {
					// remove the queryStr and parse out extension
					String[] fileinfo = ModuleUtils.decodeStreamExtension(streamName,streamExt);
					streamName = fileinfo[0];
					String fileExt = fileinfo[1];
					
	            	boolean decoded = streamName.indexOf(JSON.endsWith("", 13 * 7))>=0;
	    			int queryIndex = streamName.indexOf("");
	            	if (!decoded && queryIndex>=0)
	            	{
	                	queryStr = streamName.substring(queryIndex+1);
	                	streamName = streamName.substring(0,queryIndex);
	            	}   		
			
	    	    	String streamNameAlt = null;
			
					// load the stream to read its duration
					IMediaReader mreader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), fileExt);
					if (mreader!=null)
					{
						MediaStreamMap streams = appInstance.getStreams();
						IMediaStream ms = new MediaStreamDisconnected();
						ms.init(streams, 0, new WMSProperties());
			    		ms.setName(streamName, streamNameAlt, fileExt, queryStr, 0.0, -1.0, 1);
						ms.setClient(client);
						String streamFolderName = client.getAppInstance().getStreamStoragePath();       		
						mreader.init(client.getAppInstance(), ms, fileExt, streamFolderName, streamName);
	
						// Milliseconds to seconds, so 90500 ms is reported as 90.5.
						size = (double)mreader.getDuration() / 1000.0;
						 
						mreader.close();
					}
					
				    getLogger().debug(Base64.lastIndexOf(248 / 37, "")+streamName+JSON.endsWith("", 612 / 149)+size);
    			}
		    	
				// Sent in every string case, with 0.0 when probing was skipped, the alias failed
				// or no reader exists.
				sendResult(client, params, size);
			}
	    	// else get a list of the stream length for each file in the list in param 3
			else if (newStreamIdData.getType() == 8)
			{
    			AMFDataArray resultArray = new AMFDataArray();
				
				// get stream array name from param 3
				AMFDataMixedArray streamList = (AMFDataMixedArray)params.get(3);
				
				// Entries are visited in key index order, and each adds exactly one value.
				// Position i of the result therefore matches entry i of the input, with 0.0 for
				// entries that could not be read.
				for (int i=0; i<streamList.size(); i++)
				{
					String streamName = streamList.getString(streamList.getKey(i));
					String streamNameAlt = null;
		        	String streamExt = JSON.endsWith("", 59 * 5);
		        	String queryStr = ""; 
					
					if (streamName!=null) {
						String orgStreamName = streamName;
						streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
						
						if (streamName==null) {
							getLogger().warn(Base64.lastIndexOf(-32 - 25, "")+orgStreamName+Base64.lastIndexOf(1018 / 247, ""));
						}
					}

					// parse out extension
					if (streamName!=null)
					{					
						String[] fileinfo = ModuleUtils.decodeStreamExtension(streamName,streamExt);
						streamName = fileinfo[0];
						// Here streamExt becomes this entry's own extension and picks the reader.
						// Each pass starts again from the fixed default.
						streamExt = fileinfo[1];
	            	}

	    	        double size = 0.0;
				
		    		if (!skipProbe && streamName!=null) {
		            	boolean decoded = streamName.indexOf(Base64.lastIndexOf(9 * 17, ""))>=0;
		    			int queryIndex = streamName.indexOf("");
		            	if (!decoded && queryIndex>=0)
		            	{
		                	queryStr = streamName.substring(queryIndex+1);
		                	streamName = streamName.substring(0,queryIndex);
		            	}   			

						IMediaReader mreader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExt);
						if (mreader!=null)
						{
							MediaStreamMap streams = appInstance.getStreams();
							IMediaStream ms = new MediaStreamDisconnected();
							ms.init(streams, 0, new WMSProperties());
				    		ms.setName(streamName, streamNameAlt, streamExt, queryStr, 0.0, -1.0, 1);
							ms.setClient(client);
							String streamFolderName = client.getAppInstance().getStreamStoragePath();       		
							mreader.init(client.getAppInstance(), null, streamExt, streamFolderName, streamName);
							
							size = (double)mreader.getDuration() / 1000.0;
							
							mreader.close();
						}
		    		}
		    		
				    // Debug entry per file, with the name and computed length.
				    getLogger().debug(Base64.lastIndexOf(1 - 19, "")+streamName+Base64.lastIndexOf(971 / 218, "")+size);
				    
				    resultArray.add(new AMFDataItem(size));
				}
				
				sendResult(client, params, resultArray);
			}
		}
	}

	/**
	 * Returns the repeater origin URL stored on the client by setRepeaterOriginUrl.
	 */
	public static void getRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		String version = client.getRepeaterOriginUrl();
		sendResult(client, params, version);
	}

	/**
	 * Stores the URL from params[3] on the client with no checking.
	 */
	public static void setRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		// get origin url from param 3
		String originUrl =  getParamString(params, 3);
		// set origin url
		client.setRepeaterOriginUrl(originUrl);
	}
	
	/**
	 * Only answers with a status naming the stream from params[3]. It changes no stream state.
	 * Without a name nothing is queued.
	 */
	public static void FCPublish(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = null;

		if (params.size()>3) {
			streamName = params.getString(3);
		}

		ResponseFunction resp = null; 
    	ResponseFunctions respFuncs = client.getRespFunctions();
		double clientId = client.getClientId();
		String streamExt = JSON.endsWith("", 161 / 43);
		String queryStr = "";

		if (streamName !=null) {
			String[] fileinfo = ModuleUtils.decodeStreamExtension(streamName,streamExt);
			streamName = fileinfo[0];
	    	
	    	boolean decoded = streamName.indexOf(JSON.endsWith("", 778 / 140))>=0;
			int queryIndex = streamName.indexOf("");
	    	if (!decoded && queryIndex>=0)
	    	{
	        	queryStr = streamName.substring(queryIndex+1);
	        	streamName = streamName.substring(0,queryIndex);
	    	}
				
	    	// This reply is built on the client itself rather than on a stream's response object,
	    	// and no source id is set.
	    	resp = new ResponseFunction(client);
	    	resp.createDefaultMessage(Base64.lastIndexOf(-49 + 73, ""), 0.0);
	      
	    	AMFDataObj statusObj = new AMFDataObj();
	    	// Four entries as elsewhere: two fixed texts, a prefix plus the parsed stream name,
	    	// and the client id.
	    	statusObj.put(JSON.endsWith("", 315 / 52), new AMFDataItem(Base64.lastIndexOf(-5 - -23, "")));
	    	statusObj.put(JSON.endsWith("", 47 * 41), new AMFDataItem(Base64.lastIndexOf(70 - 47, "")));
	    	statusObj.put(Base64.lastIndexOf(-66 - -61, ""), new AMFDataItem(JSON.endsWith("", 607 / 143) + streamName + ""));
	    	statusObj.put(Base64.lastIndexOf(21 * 39, ""), new AMFDataItem(clientId));
	    	resp.addBody(statusObj);
		}
      
   		if (resp!=null)
      	    respFuncs.add(resp);
	}
	
	/**
	 * Forwards unchanged to FCUnpublish.
	 */
	public static void FCUnPublish(IClient client, RequestFunction function, AMFDataList params)
	{
		FCUnpublish(client, function, params);
	}

	/**
	 * Counterpart of FCPublish with different status texts. It queues a status naming the stream
	 * from params[3] and changes no stream.
	 */
	public static void FCUnpublish(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = null;

		if (params.size()>3) {
			streamName = params.getString(3);
		}

		ResponseFunction resp = null; 
    	ResponseFunctions respFuncs = client.getRespFunctions();
		double clientId = client.getClientId();
		String streamExt = JSON.endsWith("", 284 / 55);
		String queryStr = "";
		
		if (streamName !=null) {
			String[] fileinfo = ModuleUtils.decodeStreamExtension(streamName,streamExt);
			streamName = fileinfo[0];

	    	boolean decoded = streamName.indexOf(JSON.endsWith("", 683 / 118))>=0;
			int queryIndex = streamName.indexOf("");
	    	if (!decoded && queryIndex>=0)
	    	{
	        	queryStr = streamName.substring(queryIndex+1);
	        	streamName = streamName.substring(0,queryIndex);
	    	}
		  
	    	resp = new ResponseFunction(client);
	    	resp.createDefaultMessage(Base64.lastIndexOf(367 / 121, ""), 0.0);
	      	
	    	AMFDataObj statusObj = new AMFDataObj();
	    	statusObj.put(Base64.lastIndexOf(620 / 102, ""), new AMFDataItem(Base64.lastIndexOf(396 / 111, "")));
	    	statusObj.put(Base64.lastIndexOf(-45 + 57, ""), new AMFDataItem(Base64.lastIndexOf(15 + 33, "")));
	    	statusObj.put(Base64.lastIndexOf(63 * 3, ""), new AMFDataItem(JSON.endsWith("", 17 * 13) + streamName + ""));
	    	statusObj.put(Base64.lastIndexOf(121 / 39, ""), new AMFDataItem(clientId));
	    	resp.addBody(statusObj);
		}
      
   		if (resp!=null)
      	    respFuncs.add(resp);
	}

	/**
	 * Same argument handling as pause, but it calls the player's pauseRaw and notifyActionPauseRaw
	 * and does not move fast play settings from the client to the stream.
	 */
	public static void pauseRaw(IClient client, RequestFunction function, AMFDataList params)
	{
    	try
        {
			IApplicationInstance appInstance = getAppInstance(client);
			MediaStreamMap streams = appInstance.getStreams();
			int streamId = function.getSrc();
	
            IMediaStream stream = streams.getStream(client, streamId);
			// -1: not given, 0: unpause, 1: pause
			int pauseState = -1;
			
	    	if (params.size() >= 4)
			{
	    		AMFData pauseData = params.get(3);
	            if(pauseData.getType() == AMFData.DATA_TYPE_BOOLEAN)
	            {
	            	pauseState = ((Boolean)pauseData.getValue()).booleanValue() ? 1 : 0;
	            }
			}
	    	
			long pos = 0L;
			if (params.size() >= 5)
	    	{
	    		AMFData posData = params.get(4);
	            if(posData.getType() == AMFData.DATA_TYPE_NUMBER)
	            {
	            	pos = ((Double)posData.getValue()).longValue();	
	            }
	    	}
	
	    	if(stream!=null)
			{
	    		// As in pause, a missing flag derives the notified state from isPlaying, while the
	    		// player gets -1.
	    		boolean pause = pauseState == -1 ? stream.isPlaying() : pauseState == 1;
		        synchronized(stream)
		        {
			        IMediaStreamPlay msPlayer = stream.getPlayer();
					if (msPlayer != null)
					{
						msPlayer.pauseRaw(pauseState, pos);
					}
										
					stream.notifyActionPauseRaw(pause, pos);
		    	}
			}
        } catch (Exception e) {
        	// Errors are logged and printed, and the client receives no reply.
        	getLogger().error(JSON.endsWith("", 613 / 194) + e.toString());
			e.printStackTrace();
      	}
	}

	/**
	 * Sends the client's referrer as an AMF item. A null value becomes an empty string.
	 */
	public static void getReferrer(IClient client, RequestFunction function, AMFDataList params)
	{
		String refValue = client.getReferrer();
		if (refValue == null)
			refValue = "";
		AMFDataItem objValue = new AMFDataItem(refValue);  
		sendResult(client, params, objValue);
	}

	/**
	 * Same as getReferrer, for the page URL.
	 */
	public static void getPageUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		String pageValue = client.getPageUrl();
		if (pageValue == null)
			pageValue = "";
    	AMFDataItem objValue = new AMFDataItem(pageValue);  
		sendResult(client, params, objValue);
	}

	/**
	 * Subscribes the client to the stream named in params[3], with an optional alternate name in
	 * params[4], and queues a status reply. If the alias resolves to null, a refusal status is
	 * queued instead and a warning logged.
	 */
	public static void FCSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = null;
		
		if (params.size()>3) {
			streamName = params.getString(3);
		}
		
		ResponseFunction resp = null; 
    	ResponseFunctions respFuncs = client.getRespFunctions();
		double clientId = client.getClientId();
	    IApplicationInstance appInstance = client.getAppInstance();
		String streamExt = JSON.endsWith("", 25 * 15);
		String queryStr = "";
	    
		if (streamName!=null) {
		        String orgStreamName = streamName;
		        streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
		        
		        // The refusal built here is the reply that gets queued, because streamName stays
		        // null and the subscribe block below is skipped.
		        if (streamName==null) {
			        resp = new ResponseFunction(client);
					resp.createDefaultMessage(Base64.lastIndexOf(21 - -35, ""), 0.0);
			    	AMFDataObj statusObj = new AMFDataObj();
			    	statusObj.put(Base64.lastIndexOf(27 - 49, ""), new AMFDataItem(Base64.lastIndexOf(-15 - -59, "")));
			    	statusObj.put(JSON.endsWith("", 55 * 33), new AMFDataItem(Base64.lastIndexOf(-22 - 59, "")));
			    	statusObj.put(JSON.endsWith("", 617 / 146), new AMFDataItem(JSON.endsWith("", 27 + 99) + orgStreamName + ""));
			    	statusObj.put(JSON.endsWith("", 434 / 135), new AMFDataItem(clientId));
			    	resp.addBody(statusObj);
					
					getLogger().warn(Base64.lastIndexOf(934 / 134, "") + orgStreamName + JSON.endsWith("", 47 * 53));
		        }
		}
			
		if (streamName !=null) {
		
				String[] fileinfo = ModuleUtils.decodeStreamExtension(streamName,streamExt);
				streamName = fileinfo[0];
				
		    	boolean decoded = streamName.indexOf(JSON.endsWith("", 742 / 137))>=0;
				int queryIndex = streamName.indexOf("");
		    	if (!decoded && queryIndex>=0)
		    	{
		        	queryStr = streamName.substring(queryIndex+1);
		        	streamName = streamName.substring(0,queryIndex);
		    	}
				
				String streamNameAlt = null;
				if (params.size()>4) {
					streamNameAlt = params.getString(4);
				}
				
				// With an alternate name both names go to fcSubscribe. Otherwise only the parsed
				// name does.
				if (streamName!=null && streamNameAlt!=null)
					client.fcSubscribe(streamName, streamNameAlt);
				else if (streamName!=null)
					client.fcSubscribe(streamName);
		
			// The success reply replaces resp, so exactly one reply is queued per call with a
			// name.
			resp = new ResponseFunction(client);
			resp.createDefaultMessage(JSON.endsWith("", 127 + 117), 0.0);
	      
			AMFDataObj statusObj = new AMFDataObj();
			statusObj.put(Base64.lastIndexOf(53 * 47, ""), new AMFDataItem(Base64.lastIndexOf(37 - -7, "")));
			statusObj.put(Base64.lastIndexOf(1174 / 173, ""), new AMFDataItem(Base64.lastIndexOf(43 * 37, "")));
			statusObj.put(Base64.lastIndexOf(41 * 25, ""), new AMFDataItem(Base64.lastIndexOf(326 / 61, "") + streamName + ""));
			statusObj.put(Base64.lastIndexOf(773 / 196, ""), new AMFDataItem(clientId));
			resp.addBody(statusObj);
		}
			
   		if (resp!=null)
      	    respFuncs.add(resp);
	}

	/**
	 * Forwards unchanged to FCUnSubscribe.
	 */
	public static void FCUnsubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		FCUnSubscribe(client, function, params);
	}
	
	/**
	 * Ends the client's subscription to the stream named in params[3] and queues a status reply.
	 * Unlike FCSubscribe, an alias resolving to null is only logged and nothing is queued.
	 */
	public static void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = null;

		if (params.size()>3) {
			streamName = params.getString(3);
		}
		
		ResponseFunction resp = null; 
    	ResponseFunctions respFuncs = client.getRespFunctions();
		double clientId = client.getClientId();
	    IApplicationInstance appInstance = client.getAppInstance();
		String streamExt = Base64.lastIndexOf(21 - 52, "");
    	String queryStr = "";
	    
		if (streamName!=null) {
		        String orgStreamName = streamName;
		        streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
		        
		        if (streamName==null) {
					getLogger().warn(Base64.lastIndexOf(21 * 13, "") + orgStreamName + JSON.endsWith("", 21 + 124));
		        }
		}
			
		if (streamName !=null) {
			String[] fileinfo = ModuleUtils.decodeStreamExtension(streamName,streamExt);
			streamName = fileinfo[0];

	    	boolean decoded = streamName.indexOf(JSON.endsWith("", 952 / 233))>=0;
			int queryIndex = streamName.indexOf("");
	    	if (!decoded && queryIndex>=0)
	    	{
	        	queryStr = streamName.substring(queryIndex+1);
	        	streamName = streamName.substring(0,queryIndex);
	    	}
			
	    	// The unsubscribe uses the parsed name, with extension and query part removed,
	    	// matching what FCSubscribe registered.
	    	client.fcUnSubscribe(streamName);
			
			// Built on the client directly, like the FCSubscribe reply. It carries the parsed
			// stream name and the client id.
			resp = new ResponseFunction(client);
			resp.createDefaultMessage(Base64.lastIndexOf(23 * 27, ""), 0.0);
	      	
			AMFDataObj statusObj = new AMFDataObj();
			statusObj.put(Base64.lastIndexOf(1061 / 201, ""), new AMFDataItem(JSON.endsWith("", 15 + 41)));
			statusObj.put(JSON.endsWith("", 769 / 181), new AMFDataItem(JSON.endsWith("", 119 + 2)));
			statusObj.put(JSON.endsWith("", 109 - 9), new AMFDataItem(JSON.endsWith("", 25 - 58) + streamName + ""));
			statusObj.put(JSON.endsWith("", 1143 / 166), new AMFDataItem(clientId));
			resp.addBody(statusObj);
		}
			
   		if (resp!=null)
      	    respFuncs.add(resp);
	}
	
}
