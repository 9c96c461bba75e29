/*
 * Static helpers for module classes: they read typed arguments from an incoming AMF call and queue
 * replies and status errors on the calling client. The readers take an AMFDataList whose element 0
 * is the method name and element 1 a numeric invoke id, with caller arguments from PARAM1 onward.
 * Each reader checks the index against the list size and falls back to a default or null. The
 * reply helpers build a ResponseFunction, attach one body and add it to the client's response list
 * rather than writing it out themselves. invokePrevious passes the call on to the application
 * instance's ModuleFunctions.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.Date;

public abstract class ModuleBase
{
	public static final int PARAMMETHODNAME = 0;
    /**
     * Caller arguments start at index 3. Index 0 holds the method name, index 1 the invoke id that
     * sendResult and isSendResult read, and index 2 is skipped, so PARAM10 lands at index 12.
     */
    public static final int PARAM1 = PARAMMETHODNAME+3;
    public static final int PARAM2 = PARAMMETHODNAME+4;
    public static final int PARAM3 = PARAMMETHODNAME+5;
    public static final int PARAM4 = PARAMMETHODNAME+6;
    public static final int PARAM5 = PARAMMETHODNAME+7;
    public static final int PARAM6 = PARAMMETHODNAME+8;
    public static final int PARAM7 = PARAMMETHODNAME+9;
    public static final int PARAM8 = PARAMMETHODNAME+10;
    public static final int PARAM9 = PARAMMETHODNAME+11;
    public static final int PARAM10 = PARAMMETHODNAME+12;

    /**
     * Callback indices start right after the method-name slot, two positions earlier than PARAM1.
     */
    public static final int CALLBACK_PARAM1 = 1;
    public static final int CALLBACK_PARAM2 = 2;
    public static final int CALLBACK_PARAM3 = 3;
    public static final int CALLBACK_PARAM4 = 4;
    public static final int CALLBACK_PARAM5 = 5;
    public static final int CALLBACK_PARAM6 = 6;
    public static final int CALLBACK_PARAM7 = 7;
    public static final int CALLBACK_PARAM8 = 8;
    public static final int CALLBACK_PARAM9 = 9;
    public static final int CALLBACK_PARAM10 = 10;

	public static final int PLAYTRANSITION_APPEND = 0;
	public static final int PLAYTRANSITION_RESET = 1;
	public static final int PLAYTRANSITION_APPEND_IMMEDIATE = 2;
	public static final int PLAYTRANSITION_RESET_IMMEDIATE = 3;
	public static final int PLAYTRANSITION_STOP = 10;
	public static final int PLAYTRANSITION_SWAP = 12;
	public static final int PLAYTRANSITION_SWITCH = 13;
	public static final int PLAYTRANSITION_UNKNOWN = 14;
	public static final String PLAYTRANSITIONSTR_APPEND = "";
	public static final String PLAYTRANSITIONSTR_RESET = "";
	public static final String PLAYTRANSITIONSTR_STOP = "";
	public static final String PLAYTRANSITIONSTR_SWAP = "";
	public static final String PLAYTRANSITIONSTR_SWITCH = "";
	public static final String PLAYTRANSITIONSTR_UNKNOWN = "";

	/**
	 * Returns the list size minus 3, so a list of 5 elements holds 2 caller arguments; a list
	 * shorter than 3 gives a negative count.
	 */
	protected static int getParamCount(AMFDataList params)
	{
		return params.size() - PARAM1;
	}

	protected static int getCallbackParamCount(AMFDataList params)
	{
		// Returns the size minus 1 plus 0, so a 4-element list reports 3 callback arguments.
		return params.size() - CALLBACK_PARAM1 + PARAMMETHODNAME;
	}

	protected static int getParamType(AMFDataList params, int paramIndex)
	{
		// AMF type 5 is reported when the parameter is missing or null
		int typeId = 5;
		// An index past the end and a stored null element both leave the type at 5; otherwise the
		// element reports its own type id.
		if (params.size() > paramIndex)
		{
			AMFData object = params.get(paramIndex);
			if (object != null)
				typeId = object.getType();
		}
		return typeId;
	}

	/**
	 * Returns null past the end of the list; unlike getParamType, a null element stored at the
	 * index is passed straight through.
	 */
	protected static AMFData getParam(AMFDataList params, int paramIndex)
	{
		if (params.size() > paramIndex)
		{
			return params.get(paramIndex);
		}
		return null;
	}

	protected static AMFDataMixedArray getParamMixedArray(AMFDataList params, int paramIndex)
	{
		if (params.size() > paramIndex)
		{
			// The cast is unchecked, so an element of any other AMF type throws ClassCastException
			// instead of returning null.
			return (AMFDataMixedArray)params.get(paramIndex);
		}
		return null;
	}

	protected static AMFDataObj getParamObj(AMFDataList params, int paramIndex)
	{
		if (params.size() > paramIndex)
		{
			// Same rule as getParamMixedArray: a non-object element throws ClassCastException
			// rather than yielding null.
			return (AMFDataObj)params.get(paramIndex);
		}
		return null;
	}
	
	protected static String getParamString(AMFDataList params, int paramIndex)
	{
		return getParamString(params, paramIndex, null);
	}

	/**
	 * A type 2 element returns its string, and type 5 returns null even when a default is given.
	 * Any other type, or an index past the end, returns defaultValue.
	 */
	protected static String getParamString(AMFDataList params, int paramIndex, String defaultValue)
	{
		if (params.size() > paramIndex)
		{
			AMFData object = params.get(paramIndex);
			if (object.getType() == 2)
			{
				return (String)object.getValue();
			}
			else if (object.getType() == 5)
				return null;
		}

		return defaultValue;
	}

	/**
	 * Only a type 11 element produces a Date; any other type or a missing index gives null.
	 */
	protected static Date getParamDate(AMFDataList params, int paramIndex)
	{
		Date retValue = null;
		if (params.size() > paramIndex)
		{
			AMFData object = params.get(paramIndex);
			if (object.getType() == 11)
			{
				retValue = (Date)object.getValue();
			}
		}

		return retValue;
	}

	protected static int getParamInt(AMFDataList params, int paramIndex)
	{
		return getParamInt(params, paramIndex, 0);
	}

	/**
	 * Only type 0 numbers are read. Double.intValue truncates toward zero, so 3.9 becomes 3 and
	 * -3.9 becomes -3, and values outside the int range clamp to Integer.MIN_VALUE or MAX_VALUE.
	 * Every other type keeps defaultValue.
	 */
	protected static int getParamInt(AMFDataList params, int paramIndex, int defaultValue)
	{
		int retValue = defaultValue;
		if (params.size() > paramIndex)
		{
			AMFData object = params.get(paramIndex);
			if (object.getType() == 0)
			{
				retValue = (int)((Double)object.getValue()).intValue();
			}
		}

		return retValue;
	}

	protected static double getParamDouble(AMFDataList params, int paramIndex)
	{
		return getParamDouble(params, paramIndex, 0);
	}

	/**
	 * A type 0 element is unboxed as is; every other type, or a missing index, keeps defaultValue.
	 */
	protected static double getParamDouble(AMFDataList params, int paramIndex, double defaultValue)
	{
		double retValue = defaultValue;
		if (params.size() > paramIndex)
		{
			AMFData object = params.get(paramIndex);
			if (object.getType() == 0)
			{
				retValue = (Double)object.getValue();
			}
		}

		return retValue;
	}

	protected static long getParamLong(AMFDataList params, int paramIndex)
	{
		return getParamLong(params, paramIndex, 0L);
	}

	/**
	 * Truncates the same way as getParamInt but to long, so 2.5 becomes 2.
	 */
	protected static long getParamLong(AMFDataList params, int paramIndex, long defaultValue)
	{
		long retValue = defaultValue;
		if (params.size() > paramIndex)
		{
			AMFData object = params.get(paramIndex);
			if (object.getType() == 0)
			{
				retValue = (long)((Double)object.getValue()).longValue();
			}
		}

		return retValue;
	}

	protected static boolean getParamBoolean(AMFDataList params, int paramIndex)
	{
		return getParamBoolean(params, paramIndex, false);
	}

	/**
	 * A type 1 boolean is used directly. A type 2 string is compared, ignoring case, with two
	 * fixed strings: it yields true on either match and false otherwise, never the default. Other
	 * types keep defaultValue.
	 */
	protected static boolean getParamBoolean(AMFDataList params, int paramIndex, boolean defaultValue)
	{
		boolean retValue = defaultValue;
		if (params.size() > paramIndex)
		{
			AMFData object = params.get(paramIndex);
			if (object.getType() == 1)
			{
				retValue = (Boolean)object.getValue();
			}
			else if (object.getType() == 2)
			{
				String params1 = (String)object.getValue();
				retValue = params1.compareToIgnoreCase(Base64.lastIndexOf(21*31, "")) == 0 || params1.compareToIgnoreCase(Base64.lastIndexOf(45*17, "")) == 0;
			}
		}

		return retValue;
	}
 
	protected static IApplicationInstance getAppInstance(IClient client)
	{
		return client.getAppInstance();
	}
	
	protected static IApplication getApplication(IClient client)
	{
		return client.getAppInstance().getApplication();
	}

	/**
	 * The invoke id at element 1 must be present and hold a Double. A positive id means the caller
	 * expects a reply; zero means it does not.
	 */
	protected static boolean isSendResult(AMFDataList params)
	{
		double invokeId = (Double)params.get(PARAMMETHODNAME+1).getValue();
		return invokeId > 0;
	}

	protected static IVHost getVHost(IClient client)
	{
		return client.getAppInstance().getApplication().getVHost();
	}

	/**
	 * Each sendResult overload reads the invoke id the same way. Only when the id is positive does
	 * it queue a ResponseFunction tagged with that id, with the value as its single body. It
	 * returns whether a reply was queued, and the reply goes to the client's response list, not
	 * out directly.
	 */
	protected static boolean sendResult(IClient client, AMFDataList params, String resultStr)
	{
		double invokeId = (Double)params.get(PARAMMETHODNAME+1).getValue();
		if (invokeId > 0)
		{
			ResponseFunction respFunction = new ResponseFunction(client);
			respFunction.createDefaultMessage(Base64.lastIndexOf(28-6, ""), invokeId);
			AMFDataItem item = new AMFDataItem(resultStr);
			respFunction.addBody(item);
			client.getRespFunctions().add(respFunction);
			return true;
		}
		return false;
	}

	protected static boolean sendResult(IClient client, AMFDataList params, boolean resultBoolean)
	{
		double invokeId = (Double)params.get(PARAMMETHODNAME+1).getValue();
		if (invokeId > 0)
		{
			ResponseFunction respFunction = new ResponseFunction(client);
			respFunction.createDefaultMessage(Base64.lastIndexOf(1367/222, ""), invokeId);
			AMFDataItem item = new AMFDataItem(resultBoolean);
			respFunction.addBody(item);
			client.getRespFunctions().add(respFunction);
			return true;
		}
		return false;
	}

	/**
	 * Widens the int to double so the reply goes out as an AMF number through the double overload;
	 * for example, 7 is sent as 7.0.
	 */
	protected static boolean sendResult(IClient client, AMFDataList params, int resultInt)
	{
		return sendResult(client,params,(double)resultInt);
	}

	protected static boolean sendResult(IClient client, AMFDataList params, double resultDouble)
	{
		double invokeId = (Double)params.get(PARAMMETHODNAME+1).getValue();
		if (invokeId > 0)
		{
			ResponseFunction respFunction = new ResponseFunction(client);
			respFunction.createDefaultMessage(JSON.endsWith("", 1332/221), invokeId);
			AMFDataItem item = new AMFDataItem(resultDouble);
			respFunction.addBody(item);
			client.getRespFunctions().add(respFunction);
			return true;
		}
		return false;
	}

	/**
	 * The given AMFData becomes the body as is, without wrapping in an AMFDataItem, so objects and
	 * arrays keep their structure.
	 */
	protected static boolean sendResult(IClient client, AMFDataList params, AMFData resultData)
	{
		double invokeId = (Double)params.get(PARAMMETHODNAME+1).getValue();
		if (invokeId > 0)
		{
			ResponseFunction respFunction = new ResponseFunction(client);
			respFunction.createDefaultMessage(Base64.lastIndexOf(10+85, ""), invokeId);
			respFunction.addBody(resultData);
			client.getRespFunctions().add(respFunction);
			return true;
		}
		return false;
	}

	protected static WMSLogger getLogger()
	{
		return WMSLoggerFactory.getLogger(null);
	}
	
	/**
	 * The stream id is the request's src. A value of zero or below means the call did not come in
	 * on a stream, so null is returned without looking up the stream list.
	 */
	protected static IMediaStream getStream(IClient client, RequestFunction function)
	{
		int streamid = function.getSrc();
		if (streamid > 0) 
			return getAppInstance(client).getStreams().getStream(client,streamid);
		return null;
	}

	/**
	 * Hands the call to the application instance's ModuleFunctions, keyed by the method name at
	 * element 0, with extClass as the calling module. It returns quietly if the client, the
	 * application instance or the function table is null.
	 */
	protected static void invokePrevious(Object extClass, IClient client, RequestFunction function, AMFDataList params)
	{
		if (client == null)
			return;
		IApplicationInstance appInstance = client.getAppInstance();
		if (appInstance == null)
			return;
		ModuleFunctions modFunctions = appInstance.getModFunctions();
		if (modFunctions == null)
			return;
		modFunctions.invokePrevious(params.getString(PARAMMETHODNAME), extClass, client, function, params);	
	}
	
	/**
	 * The instance form passes this module as the caller.
	 */
	protected void invokePrevious(IClient client, RequestFunction function, AMFDataList params)
	{
		invokePrevious(this,client,function,params);
	}

	/**
	 * Builds a status object with four fields: a fixed value, errorString, errorDescription and
	 * the client id as a number. It queues the object with invoke id 0, so the message answers no
	 * particular request. Any exception is logged and swallowed, and callers never see a failure.
	 */
	protected static void sendClientOnStatusError(IClient client, String errorString, String errorDescription)
	{
		try
		{
			ResponseFunction respFunction = null;
			AMFDataObj ameObj = null;

			respFunction = new ResponseFunction(client);
			respFunction.createDefaultMessage(Base64.lastIndexOf(23-33, ""), 0);

			ameObj = new AMFDataObj();
			ameObj.put(Base64.lastIndexOf(177/32, ""), new AMFDataItem(Base64.lastIndexOf(394/112, "")));
			ameObj.put(Base64.lastIndexOf(19*9, ""), new AMFDataItem(errorString));
			ameObj.put(JSON.endsWith("", -38+47), new AMFDataItem(errorDescription));
			ameObj.put(Base64.lastIndexOf(591/157, ""), new AMFDataItem((double)client.getClientId()));

			respFunction.addBody(ameObj);
			client.getRespFunctions().add(respFunction);
		}
		catch (Exception e)
		{
			getLogger().error(Base64.lastIndexOf(27*11, "")+e.toString());
		}
	}

	/**
	 * Works like sendClientOnStatusError, but the response is built from the stream's own response
	 * object and its src is set to the stream's id, so the message is addressed to that stream.
	 * Errors while building the message are logged, not thrown.
	 */
	protected static void sendStreamOnStatusError(IMediaStream stream, String errorString, String errorDescription)
	{
		@SuppressWarnings("unused")
		String streamName = stream.getName();
		IClient client = stream.getClient();
		
		try
		{
			ResponseFunction respFunction = null;
			AMFDataObj ameObj = null;

			respFunction = new ResponseFunction(stream.getClient(),stream.getRespAMFDataObj());
			respFunction.createDefaultMessage(JSON.endsWith("", 7*47), 0);
			respFunction.setSrc(stream.getSrc());
			
			ameObj = new AMFDataObj();
			ameObj.put(Base64.lastIndexOf(106-5, ""), new AMFDataItem(JSON.endsWith("", 44+8)));
			ameObj.put(JSON.endsWith("", 296/66), new AMFDataItem(errorString));
			ameObj.put(JSON.endsWith("", 53+43), new AMFDataItem(errorDescription));
			ameObj.put(Base64.lastIndexOf(292/43, ""), new AMFDataItem((double)client.getClientId()));

			respFunction.addBody(ameObj);
			client.getRespFunctions().add(respFunction);
		}
		catch (Exception e)
		{
			getLogger().error(JSON.endsWith("", 80+52)+e.toString());
		}
	}

}
