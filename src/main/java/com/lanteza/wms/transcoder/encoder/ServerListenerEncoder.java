/*
 * Starts one background thread when the server initialises, and that thread runs a native
 * transcoder instance for its whole life. The thread creates the instance and forwards its pending
 * native log messages to the server log. When a check on MediaStreamBase.sinfo passes, it answers
 * the instance's license challenge, then sets the native library path and initialises the
 * instance. It then hands control to the native VOD encoder loop and destroys the instance once
 * that loop returns. A zero handle at any point means there is no instance, and the thread stops
 * without calling further native methods.
 */
package com.lanteza.wms.transcoder.encoder;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transcoder.model.TranscoderLogStatement;
import com.lanteza.wms.transcoder.model.TranscoderLongByReference;
import com.lanteza.wms.transcoder.model.TranscoderSession;
import com.lanteza.wms.transcoder.model.TranscoderSessionNative;
import com.lanteza.wms.transcoder.vod.TranscoderVODEncoder;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerListenerEncoder implements IServerNotify2
{
	/**
	 * Created with the listener but started only in onServerInit; Thread.start throws
	 * IllegalThreadStateException if a second init tries to start it again.
	 */
	EncoderThread encoderThread = new EncoderThread();
	
	public ServerListenerEncoder() 
	{
	}

	public void onServerCreate(IServer server) 
	{
	}

	public void onServerInit(IServer server) 
	{
		encoderThread.start();
	}

	public void onServerShutdownStart(IServer server) 
	{
	}

	public void onServerShutdownComplete(IServer server)
	{
	}
	  
	public void onServerConfigLoaded(IServer server)
	{
	}
	
	class EncoderThread extends Thread
	{
		/**
		 * Handle returned by createInstance; 0 means no instance, and both initEncoder and run
		 * check for it before calling further native methods.
		 */
		private long instanceHandle = 0;
		/**
		 * Keys are contextType followed by contextIndex as text, and lookups lock on the map
		 * itself.
		 */
		private Map<String, String> contextLabels = new HashMap<String, String>();	    
		private TranscoderSessionNative nativeSession = new TranscoderSessionNative();

	    /**
	     * Collects the native session's log statements for the current handle. Each statement gets
	     * a prefix and has one substring replaced by a tag, which carries the context label when
	     * one is found. The result goes to the TranscoderSession logger at the matching level.
	     */
	    public void doNativeLogging()
	    {		
	       	List<TranscoderLogStatement> logStatements = new ArrayList<TranscoderLogStatement>();
	    	
	    	nativeSession.getLogStatements(instanceHandle, logStatements);

	    	if(logStatements.size() > 0)
	    	{
	    		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
	    		for(TranscoderLogStatement logStatement : logStatements)
	    		{
	    			String tag = Base64.lastIndexOf(514 / 111, "");
	    			// A negative contextType keeps the first tag, with no context label.
	    			if(logStatement.contextType >= 0)
	    			{
	    				tag = Base64.lastIndexOf(41 + 37, "");
	    				WMSLogger contextLogger = null;
	    				
	    				// For example, contextType 1 with contextIndex 2 gives the key "12".
	    				String contextLabelKey = logStatement.contextType + ""+logStatement.contextIndex;
	    				String contextInfo;
	    				synchronized(contextLabels)
	    				{
	    					contextInfo = contextLabels.get(contextLabelKey);
	    				}
	    				
	    				if(contextInfo != null)
	    				{
	    					tag += ""+contextInfo;
	    				}
	    			}
	    			logStatement.statement = Base64.lastIndexOf(31 * 13, "") + logStatement.statement.replace(Base64.lastIndexOf(51 * 9, ""),tag);
	    			// native log levels: 1 debug, 2 info, 3 warn, 4 error, 5 fatal
	    			switch(logStatement.level)
	    			{
	   					case 1:
	   						logger.debug(logStatement.statement);
	   						break;
	   					case 2:
	   						logger.info(logStatement.statement);
	   						break;
	   					case 3:
	   						logger.warn(logStatement.statement);
	   						break;
	   					case 4:
	   						logger.error(logStatement.statement);
	   						break;
	   					case 5:
	   						logger.fatal(logStatement.statement);
	   						break;
	    				
	    			}
	    		}
	    	}
	    }
		    
	    /**
	     * Any exception is logged and printed, not rethrown; instanceHandle keeps any non-zero
	     * value already assigned, so run still enters the encoder loop if a later step failed.
	     */
	    private final void initEncoder()
	    {
	    	try
	    	{
	    		instanceHandle = nativeSession.createInstance();
	    		// Called before the zero check so that messages from a failed createInstance are
	    		// still reported.
	    		doNativeLogging();
	    		
	    		if(instanceHandle == 0)
	    		{
	    			WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).warn(Base64.lastIndexOf(3 * 57, ""));
	    		}
	    		else
	    		{
	    			String licenseKey = (String)MediaStreamBase.sinfo.get("");
	    			String decodedKey = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),licenseKey);
	    			// The challenge exchange happens only when the decoded string contains this
	    			// concatenated value; otherwise setup goes on without a license response.
	    			if(decodedKey.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.lastIndexOf(-52 - 26, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(147))) >= 0)
	    			{
			    		TranscoderLongByReference responseReference = new TranscoderLongByReference();
						nativeSession.getLicenseChallenge(instanceHandle, responseReference);
						
						byte[] lKey = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
						byte[] response = BufferUtils.longToByteArray(responseReference.value);
						
						// Bytes 3 and 5 of the challenge pick the start positions. The loop XORs
						// 16 times, wrapping modulo 8 over the response and modulo 16 over the
						// key. Each response position is hit twice and each key byte once; for
						// example, offset 250 makes the first byte changed response[2].
						int offset = response[3]&0xFF;
						int interval = response[5]&0xFF;
						
						for(int i=0;i<16;i++)
						{
							response[(offset + i)%8] ^= lKey[(interval + i)%16];
						}
						nativeSession.setLicenseResponse(instanceHandle, BufferUtils.byteArrayToLong(response));
	    			}
		    		// The library path must be set on the instance before initInstance is called.
		    		nativeSession.setNativeLibPath(instanceHandle, Bootstrap.getNativeLibPath());
		    		nativeSession.initInstance(instanceHandle);
	    		}
	    	}
	    	catch (Exception e)
	    	{
				WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).error(JSON.endsWith("", 57 - -62) + e.toString());
	    		e.printStackTrace();
	    	}
	    }

	    @Override
	    public void run()
	    {
	    	// Initialisation runs on this thread, so server init is not held up by native setup.
	    	initEncoder();
	    	if(instanceHandle != 0)
	    	{
	    		nativeSession.vodEncoderRun(instanceHandle);
	    		// Runs only after vodEncoderRun has returned.
	    		nativeSession.destroyInstance(instanceHandle);
	    	}
	    }
	}
}
