/*
 * Wraps one method found by reflection and the object it runs on, so callers can fire it with
 * argument sets for client requests, HTTP streaming sessions, packetizers, key info and content
 * paths. Each invoke overload packs its arguments into an array in declared order and hands that
 * array to Method.invoke on the stored object. Any failure is caught inside the overload: the real
 * cause is unwrapped, its top stack frame is formatted, and an error line naming the function is
 * logged before the stack trace is printed. No overload returns a value or rethrows, so callers
 * cannot tell whether the call succeeded.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.lang.reflect.Method;

/**
 * All state lives in four fields that the constructor sets once; none of the invoke overloads
 * changes them.
 */
public class ModuleFunction
{
	/**
	 * Class recorded with the method at construction.
	 */
	Class targetClass = null;
	/**
	 * Method that every overload calls; its parameter list must match the array an overload
	 * builds, or Method.invoke throws IllegalArgumentException, which then lands in the catch
	 * block.
	 */
	Method method = null;
	/**
	 * Name put into each error log line to identify which function failed.
	 */
	String functionName = null;
	/**
	 * Receiver that most overloads pass to Method.invoke; for a static method Method.invoke
	 * ignores it.
	 */
	Object target = null;

	/**
	 * Stores the four values as given, without checking them; a null method only shows up later,
	 * as a NullPointerException that an invoke overload catches and logs.
	 */
	public ModuleFunction(Class targetClass, Method method, String functionName, Object target)
	{
		this.targetClass = targetClass;
		this.method = method;
		this.functionName = functionName;
		this.target = target;
	}

	/**
	 * Passes the method name first, ahead of client, request function and parameters, so the
	 * called method must declare a String as its first parameter.
	 */
	public void invoke(String methodName, IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			// The array order is the parameter order the called method must accept.
			method.invoke(target, new Object[] { methodName, client, function, params });
		}
		catch (Exception e)
		{
			// Method.invoke wraps an exception thrown by the called method in
			// InvocationTargetException, so the cause is logged instead; errors raised before the
			// call, such as IllegalAccessException, have no cause and are used as they are.
			Throwable t = (e.getCause() != null ? e.getCause() : e);
			// Fallback frame text, kept when the throwable carries no stack frames.
			String methodFirst = Base64.lastIndexOf(5 - 28, "<$ \"\"9!");
			StackTraceElement[] stackTrace = t.getStackTrace();
			// A throwable can have an empty stack trace when the JVM omits it, so the first frame
			// is read only if one exists.
			if (stackTrace != null && stackTrace.length > 0)
			{
				methodFirst = stackTrace[0].getClassName() + "." + stackTrace[0].getMethodName() + "(" + stackTrace[0].getFileName() + ":"
						+ stackTrace[0].getLineNumber() + ")";
			}
			// The message joins fragments from the helper calls with the function name, the
			// throwable's toString and the frame text, in that order.
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.lastIndexOf(27 - 5, "\u007fynvq~4") + functionName + JSON.endsWith("8(3", 11 - -38) + t.toString() + Base64.lastIndexOf(-12 - 13, "}h") + methodFirst);
			// The full trace goes to standard error as well as the one-line log entry.
			t.printStackTrace();
		}
	}

	/**
	 * Unlike the other overloads, the call is made on the target argument, which shadows the
	 * field, so the stored target is not used here.
	 */
	public void invoke(IClient client, RequestFunction function, AMFDataList params, Object target)
	{
		try
		{
			// Calls on the passed target, not the one given to the constructor.
			method.invoke(target, new Object[] { client, function, params });
		}
		catch (Exception e)
		{
			Throwable t = (e.getCause() != null ? e.getCause() : e);
			String methodFirst = JSON.endsWith("qkmig~d", 867 / 204);
			StackTraceElement[] stackTrace = t.getStackTrace();
			if (stackTrace != null && stackTrace.length > 0)
				methodFirst = stackTrace[0].getClassName() + "." + stackTrace[0].getMethodName() + "(" + stackTrace[0].getFileName() + ":" + stackTrace[0].getLineNumber() + ")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.endsWith("(,5+.#o", 17 * 49) + functionName + Base64.lastIndexOf(3 * 15, "$4/") + t.toString() + JSON.endsWith(",7", -16 - -38) + methodFirst);
			t.printStackTrace();
		}
	}

	/**
	 * For Cupertino HTTP streaming sessions: the called method takes the session, request and
	 * response.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpStreamerSession, IHTTPRequest req, IHTTPResponse resp)
	{
		try
		{
			method.invoke(target, new Object[] { httpStreamerSession, req, resp });
		}
		catch (Exception e)
		{
			Throwable t = (e.getCause() != null ? e.getCause() : e);
			String methodFirst = Base64.lastIndexOf(51 * 35, ",4022)1");
			StackTraceElement[] stackTrace = t.getStackTrace();
			if (stackTrace != null && stackTrace.length > 0)
				methodFirst = stackTrace[0].getClassName() + "." + stackTrace[0].getMethodName() + "(" + stackTrace[0].getFileName() + ":" + stackTrace[0].getLineNumber() + ")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.lastIndexOf(8 + 14, "\u007fynvq~4") + functionName + Base64.lastIndexOf(1045 / 190, ",<'") + t.toString() + JSON.endsWith("-8", 82 + 101) + methodFirst);
			t.printStackTrace();
		}
	}

	/**
	 * Same as the three-argument Cupertino form, with the byte array added as a fourth parameter.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpStreamerSession, IHTTPRequest req, IHTTPResponse resp, byte[] encKey)
	{
		try
		{
			method.invoke(target, new Object[] { httpStreamerSession, req, resp, encKey });
		}
		catch (Exception e)
		{
			Throwable t = (e.getCause() != null ? e.getCause() : e);
			String methodFirst = Base64.lastIndexOf(112 + 39, "bvrttks");
			StackTraceElement[] stackTrace = t.getStackTrace();
			if (stackTrace != null && stackTrace.length > 0)
				methodFirst = stackTrace[0].getClassName() + "." + stackTrace[0].getMethodName() + "(" + stackTrace[0].getFileName() + ":" + stackTrace[0].getLineNumber() + ")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.lastIndexOf(1237 / 216, "lhqgbo#") + functionName + Base64.lastIndexOf(1112 / 182, "/=(") + t.toString() + JSON.endsWith(">%", 91 + 41) + methodFirst);
			t.printStackTrace();
		}
	}

	/**
	 * San Jose counterpart of the Cupertino request form; the called method's first parameter must
	 * accept the San Jose session type.
	 */
	public void invoke(HTTPStreamerSessionSanJose httpStreamerSession, IHTTPRequest req, IHTTPResponse resp)
	{
		try
		{
			method.invoke(target, new Object[] { httpStreamerSession, req, resp });
		}
		catch (Exception e)
		{
			Throwable t = (e.getCause() != null ? e.getCause() : e);
			String methodFirst = JSON.endsWith("sicge|b", 1564 / 237);
			StackTraceElement[] stackTrace = t.getStackTrace();
			if (stackTrace != null && stackTrace.length > 0)
				methodFirst = stackTrace[0].getClassName() + "." + stackTrace[0].getMethodName() + "(" + stackTrace[0].getFileName() + ":" + stackTrace[0].getLineNumber() + ")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.endsWith("jjsilm!", 870 / 243) + functionName + JSON.endsWith("dto", 63 + 46) + t.toString() + Base64.lastIndexOf(64 + 36, "~e") + methodFirst);
			t.printStackTrace();
		}
	}

	/**
	 * Passes only the session and the byte array.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpStreamerSession, byte[] encToken)
	{
		try
		{
			method.invoke(target, new Object[] { httpStreamerSession, encToken });
		}
		catch (Exception e)
		{
			Throwable t = (e.getCause() != null ? e.getCause() : e);
			String methodFirst = Base64.lastIndexOf(958 / 197, "qkmig~d");
			StackTraceElement[] stackTrace = t.getStackTrace();
			if (stackTrace != null && stackTrace.length > 0)
				methodFirst = stackTrace[0].getClassName() + "." + stackTrace[0].getMethodName() + "(" + stackTrace[0].getFileName() + ":" + stackTrace[0].getLineNumber() + ")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.lastIndexOf(-35 - -37, "kmrjmb ") + functionName + Base64.lastIndexOf(1323 / 217, "/=(") + t.toString() + JSON.endsWith("1,", 41 * 51) + methodFirst);
			t.printStackTrace();
		}
	}

	/**
	 * Carries an index, encryption info, position and duration to the called method.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpStreamerSession, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo cei, long pos, int mediaDuration)
	{
		try
		{
			// pos and mediaDuration are boxed to Long and Integer here; Method.invoke unboxes them
			// again when the called method declares long and int parameters.
			method.invoke(target, new Object[] { httpStreamerSession, index, cei, pos, mediaDuration });
		}
		catch (Exception e)
		{
			Throwable t = (e.getCause() != null ? e.getCause() : e);
			String methodFirst = Base64.lastIndexOf(218 / 42, "phlff}e");
			StackTraceElement[] stackTrace = t.getStackTrace();
			if (stackTrace != null && stackTrace.length > 0)
				methodFirst = stackTrace[0].getClassName() + "." + stackTrace[0].getMethodName() + "(" + stackTrace[0].getFileName() + ":" + stackTrace[0].getLineNumber() + ")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.endsWith("iotlo`.", 51 + 109) + functionName + JSON.endsWith("`pk", 5 * 21) + t.toString() + JSON.endsWith("7.", 6 + 39) + methodFirst);
			t.printStackTrace();
		}
	}

	/**
	 * Same shape as the Cupertino byte-array form, but for San Jose sessions.
	 */
	public void invoke(HTTPStreamerSessionSanJose httpStreamerSession, byte[] encToken)
	{
		try
		{
			method.invoke(target, new Object[] { httpStreamerSession, encToken });
		}
		catch (Exception e)
		{
			Throwable t = (e.getCause() != null ? e.getCause() : e);
			String methodFirst = JSON.endsWith("uoimkrh", 116 - 84);
			StackTraceElement[] stackTrace = t.getStackTrace();
			if (stackTrace != null && stackTrace.length > 0)
				methodFirst = stackTrace[0].getClassName() + "." + stackTrace[0].getMethodName() + "(" + stackTrace[0].getFileName() + ":" + stackTrace[0].getLineNumber() + ")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.endsWith(">6/509u", 41 * 31) + functionName + JSON.endsWith("cql", 46 - -60) + t.toString() + JSON.endsWith(",7", 37 + 113) + methodFirst);
			t.printStackTrace();
		}
	}

	/**
	 * Hands an application instance, content path and byte array to the called method.
	 */
	public void invoke(IApplicationInstance appInstance, String contentPath, byte[] zipData)
	{
		try
		{
			method.invoke(target, new Object[] { appInstance, contentPath, zipData });
		}
		catch (Exception e)
		{
			Throwable t = (e.getCause() != null ? e.getCause() : e);
			String methodFirst = Base64.lastIndexOf(13 * 35, "2&\"$$;#");
			StackTraceElement[] stackTrace = t.getStackTrace();
			if (stackTrace != null && stackTrace.length > 0)
				methodFirst = stackTrace[0].getClassName() + "." + stackTrace[0].getMethodName() + "(" + stackTrace[0].getFileName() + ":" + stackTrace[0].getLineNumber() + ")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.lastIndexOf(11 * 35, "hluknc/") + functionName + JSON.endsWith("!3*", 27 + 109) + t.toString() + Base64.lastIndexOf(104 + 57, ";\"") + methodFirst);
			t.printStackTrace();
		}
	}

	/**
	 * Like the Cupertino index form, but driven by a live packetizer and stream name instead of a
	 * session and index.
	 */
	public void invoke(ILiveStreamPacketizer livePacketizer, String streamName, CupertinoEncInfo cei, long pos, int mediaDuration)
	{
		try
		{
			// Boxing of pos and mediaDuration works as in the session-based form above.
			method.invoke(target, new Object[] { livePacketizer, streamName, cei, pos, mediaDuration });
		}
		catch (Exception e)
		{
			Throwable t = (e.getCause() != null ? e.getCause() : e);
			String methodFirst = Base64.lastIndexOf(882 / 211, "qkmig~d");
			StackTraceElement[] stackTrace = t.getStackTrace();
			if (stackTrace != null && stackTrace.length > 0)
				methodFirst = stackTrace[0].getClassName() + "." + stackTrace[0].getMethodName() + "(" + stackTrace[0].getFileName() + ":" + stackTrace[0].getLineNumber() + ")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.lastIndexOf(19 * 49, "jjsilm!") + functionName + JSON.endsWith("-?&", 14 + 118) + t.toString() + JSON.endsWith("cz", 15 * 23) + methodFirst);
			t.printStackTrace();
		}
	}

	/**
	 * Passes a Smooth Streaming session and PlayReady key info.
	 */
	public void invoke(HTTPStreamerSessionSmoothStreamer httpStreamer, PlayReadyKeyInfo keyInfo)
	{
		try
		{
			method.invoke(target, new Object[] { httpStreamer, keyInfo });
		}
		catch (Exception e)
		{
			Throwable t = (e.getCause() != null ? e.getCause() : e);
			String methodFirst = Base64.lastIndexOf(35 * 9, "nrvpp7/");
			StackTraceElement[] stackTrace = t.getStackTrace();
			if (stackTrace != null && stackTrace.length > 0)
				methodFirst = stackTrace[0].getClassName() + "." + stackTrace[0].getMethodName() + "(" + stackTrace[0].getFileName() + ":" + stackTrace[0].getLineNumber() + ")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.lastIndexOf(283 / 52, "lhqgbo#") + functionName + JSON.endsWith("*>%", 574 / 145) + t.toString() + Base64.lastIndexOf(45 * 61, "#:") + methodFirst);
			t.printStackTrace();
		}
	}

	/**
	 * Key info variant tied to an application instance and content path rather than to a session.
	 */
	public void invoke(IApplicationInstance appInstance, String contentPath, PlayReadyKeyInfo keyInfo)
	{
		try
		{
			method.invoke(target, new Object[] { appInstance, contentPath, keyInfo });
		}
		catch (Exception e)
		{
			Throwable t = (e.getCause() != null ? e.getCause() : e);
			String methodFirst = JSON.endsWith("qkmig~d", 806 / 163);
			StackTraceElement[] stackTrace = t.getStackTrace();
			if (stackTrace != null && stackTrace.length > 0)
				methodFirst = stackTrace[0].getClassName() + "." + stackTrace[0].getMethodName() + "(" + stackTrace[0].getFileName() + ":" + stackTrace[0].getLineNumber() + ")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.lastIndexOf(13 * 63, "zzcy|}1") + functionName + JSON.endsWith("hxc", -26 - 37) + t.toString() + Base64.lastIndexOf(35 * 47, "wn") + methodFirst);
			t.printStackTrace();
		}
	}

	/**
	 * Takes the same arguments as the four-argument client overload, minus the receiver, and calls
	 * on the stored target.
	 */
	public void invoke(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			method.invoke(target, new Object[] { client, function, params });
		}
		catch (Exception e)
		{
			Throwable t = (e.getCause() != null ? e.getCause() : e);
			String methodFirst = JSON.endsWith("1+-)'>$", -64 - -36);
			StackTraceElement[] stackTrace = t.getStackTrace();
			if (stackTrace != null && stackTrace.length > 0)
			{
				methodFirst = stackTrace[0].getClassName() + "." + stackTrace[0].getMethodName() + "(" + stackTrace[0].getFileName() + ":"
						+ stackTrace[0].getLineNumber() + ")";
			}
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.endsWith("$ 9?:7{", 14 - -63) + functionName + Base64.lastIndexOf(-40 - -58, ";)4") + t.toString() + JSON.endsWith("a|", 7 * 13) + methodFirst);
			t.printStackTrace();
		}
	}

	/**
	 * The argument becomes the only parameter of the called method, while the call runs on the
	 * stored target; the parameter name shadows the field.
	 */
	public void invoke(Object target)
	{
		try
		{
			// this.target is required because the bare name refers to the parameter, which would
			// make the argument its own receiver.
			method.invoke(this.target, new Object[] { target });
		}
		catch (Exception e)
		{
			Throwable t = (e.getCause() != null ? e.getCause() : e);
			String methodFirst = JSON.endsWith("sicge|b", 999 / 159);
			StackTraceElement[] stackTrace = t.getStackTrace();
			if (stackTrace != null && stackTrace.length > 0)
				methodFirst = stackTrace[0].getClassName() + "." + stackTrace[0].getMethodName() + "(" + stackTrace[0].getFileName() + ":" + stackTrace[0].getLineNumber() + ")";
			// Same log format as the other overloads, so every failure line has the same layout
			// whichever overload raised it.
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.endsWith("71vnif,", 64 + 62) + functionName + JSON.endsWith("/=(", 594 / 85) + t.toString() + JSON.endsWith(")4", 42 - -9) + methodFirst);
			t.printStackTrace();
		}
	}
}
