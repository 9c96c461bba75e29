/*
 * A log4j Logger subclass that, for each enabled call, stores context in global log values held by
 * WMSLoggerFactory: formatted date, time and time zone, level, status code, and the message,
 * category, event and detail when given. It then lets the current thread or the server, and the
 * stream, refresh their own values, notifies Server.logNotifier, writes the record through the
 * wrapped logger or log4j itself, and clears the values. These values are shared rather than per
 * call, so recording, writing and clearing must run in that order inside one call. Each
 * convenience method funnels into one of the two full log overloads.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class WMSLogger extends Logger
{
	/**
	 * Passed to Logger.getLogger as the factory, and used to wrap any logger that call returns
	 * which is not already a WMSLogger.
	 */
	private static WMSLoggerFactory loggerFactory = WMSLoggerFactory.getInstance();
	
	/**
	 * When non-null, both the level check and the output go to this logger instead of this
	 * instance's own log4j settings. It stays null for loggers built with the one-argument
	 * constructor.
	 */
	private Logger delegate = null;
	
	/**
	 * A WMSLogger returned by log4j is reused as is. Any other Logger is wrapped by
	 * forceNewLoggerInstance, with the found logger as the delegate.
	 */
	public static WMSLogger getLogger(String name)
	{
		Logger logger = Logger.getLogger(name, loggerFactory);
		if (logger instanceof WMSLogger) 
			return (WMSLogger)logger;
		return loggerFactory.forceNewLoggerInstance(name, logger);
	}
	
	// Uses the wrapped logger's level settings when one is present
	@Override
	public boolean isEnabledFor(Priority level) 
	{
		if(delegate != null)
			return delegate.isEnabledFor(level);
		// Without a delegate, log4j's own level lookup for this logger's name decides.
		return super.isEnabledFor(level);
	}
	
	
	/**
	 * The name is prefixed with a computed string, so this instance's own name differs from that
	 * of the delegate it forwards to.
	 */
	public WMSLogger(String name, Logger delegate) 
	{
		super(Base64.lastIndexOf(-28 - -32, "[Z") + name);
		this.delegate = delegate;
	}
	
	public WMSLogger(String name) 
	{
		super(name);
	}
	
	/**
	 * FATAL and ERROR map to 500 and every other level to 200, so WARN gives 200. Only the
	 * five-argument log overload uses this.
	 */
	private final int statusCodeFor(Level level)
	{
		if (level == Level.FATAL || level == Level.ERROR)
			return 500;
		return 200;

	}
	
	/**
	 * Formats one Date three ways with the system's default time zone and locale, then stores each
	 * result, the level and the status code. Message, category, event and detail are stored only
	 * when non-null, so a null leaves no entry. Any exception is printed to standard output and
	 * swallowed, so the record is still written.
	 */
	final private void recordLogContext(Level level,String message,IMediaStream stream,String category,String event,int statusCode,String detail)
	{
		try
		{
			Date d=new Date();
			FastDateFormat firstFormat=FastDateFormat.getInstance(Base64.lastIndexOf(31 * 51, "twvi<_^9qr"), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			FastDateFormat secondFormat=FastDateFormat.getInstance(Base64.lastIndexOf(178 / 43, "LM<je3yx"), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			FastDateFormat timezoneFormat=FastDateFormat.getInstance("z", SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		
			WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("9?+e", 42 - 45), firstFormat.format(d));
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(55 * 33, "cqt\u007f"), secondFormat.format(d));
			WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("eh", 17 * 33), timezoneFormat.format(d));
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(-73 + 118, "u#|ugwa}ao"), level.toString());
			// The status code is stored boxed, as an Integer.
			WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("9o00$22;", 78 + 19),new Integer(statusCode));
			if (message != null)
				WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("<h%(%$/%8", 26 - 54), message);

			if (category != null)
				WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("v\"spfvszdn", 4 - -10), category);
			
			if (event != null)
				WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(-50 - 26, "l8sa}wn"), event);
			if(detail != null)
			{
				// Detail is stored under two separate keys; clearLogContext removes both entries.
				WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("c1~jg", 35 * 41), detail);
				WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(9 - -9, "j>wan:wo\u007fintzz"), detail);
			}
			// One global entry is removed before the thread, server and stream hooks run.
			WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("-{3-+;/520", 112 + 5));
			Thread t=Thread.currentThread();
		    // On a VHostWorkerThread the thread refreshes its values from the category and stream.
		    // On any other thread only the server's logging duration is refreshed.
		    if (t instanceof VHostWorkerThread)
				((VHostWorkerThread)t).updateLoggingValues(category,stream);
			else
				Server.getInstance().updateLoggingDuration();
			
			if(stream != null)
			{
				stream.updateLoggingValues();
	
				// The stream's duration is refreshed only when the category equals one specific
				// computed string. Other categories refresh the stream's values but not its
				// duration.
				if(category != null && category.equals(Base64.lastIndexOf(90 + 63, "jniy|s")))
					stream.updateLoggingDuration();
			}
			
	        // If this global value is still unset after the hooks, the server duration is
	        // refreshed. On a non-worker thread the server can therefore be refreshed twice in one
	        // call.
	        if (WMSLoggerFactory.getGlobalLogValue(JSON.endsWith(":n 04&< %%", 55 + 43)) == null)
	        	Server.getInstance().updateLoggingDuration();
		      
		}
		catch(Exception e)
		{
			System.out.println(JSON.endsWith("Jhoncek-k}b~`)4", 428 / 66)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Only the stream argument is read. The other parameters are ignored, and the same seven
	 * global entries are removed whatever was stored. Stream values are cleared before the global
	 * entries.
	 */
	final private void clearLogContext(Level level,String message,IMediaStream stream,String category,String event,int statusCode,String detail)
	{
		try
		{
			if(stream != null)
				stream.clearLoggingValues();
	
			WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(180 / 60, "{)vcqm{c\u007fu"));
			WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(1176 / 240, "|(usi}\u007fx"));
			WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith(":n'*+*-'>", 15 + 51));
			WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(320 / 52, "~*kh~nkb|v"));
			WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(5 - 18, "+y0 26-"));
			WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("<h%30", 80 - 12));
			WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(643 / 120, "}+d|q'dzh|}yuw"));
		} 
		catch(Exception e)
		{
			System.out.println(JSON.endsWith("\u001b7>=22:~:23-1~e", 7 - 48)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Each of these five checks goes through isEnabledFor, so a delegate's level settings apply to
	 * them as well.
	 */
	public boolean isWarnEnabled() 
	{
		return isEnabledFor(Level.WARN);
	}

	public boolean isErrorEnabled() 
	{
		return isEnabledFor(Level.ERROR);
	}
	
	public boolean isTraceEnabled() 
	{
		return isEnabledFor(Level.TRACE);
	}

	public boolean isDebugEnabled() 
	{
		return isEnabledFor(Level.DEBUG);
	}
	
	public boolean isInfoEnabled() 
	{
		return isEnabledFor(Level.INFO);
	}


	
	/**
	 * When the level is disabled nothing happens: no global values are set and the notifier is not
	 * called. Otherwise the throwable goes to log4j with the message. A single-line stack trace
	 * built with the argument 5 is also logged at the same level as a second record when the
	 * helper returns non-null. Both records are written while the global values are still set.
	 */
	public void log(Level level, String message,IMediaStream stream,String category,String event,int statusCode,String detail,Throwable throwable) 
	{
		if (!isEnabledFor(level))
			return;

		recordLogContext(level,message,stream,category,event,statusCode,detail);
		if(Server.logNotifier != null)
			Server.logNotifier.onLog(level,message, stream,category,event,statusCode, detail);
		String stackTrace=DebugUtils.stackTraceToSingleLineString(throwable,5);
		if(delegate != null)
		{
			delegate.log(level, message,throwable);
			if(stackTrace != null)
				delegate.log(level, stackTrace);
		}
		else
		{
			super.log(level, message,throwable);
			if(stackTrace != null)
				super.log(level, stackTrace);
		}

		clearLogContext(level,message,stream,category,event,statusCode,detail);
	}
	
	/**
	 * Same sequence as the throwable overload: record, notify, write one record to the delegate or
	 * to log4j, then clear.
	 */
	public void log(Level level, String message,IMediaStream stream,String category,String event,int statusCode,String detail) 
	{
		if (!isEnabledFor(level))
			return;

		recordLogContext(level,message,stream,category,event,statusCode,detail);
		if(Server.logNotifier != null)
			Server.logNotifier.onLog(level,message, stream,category,event,statusCode, detail);
		
		if(delegate != null)
			delegate.log(level, message);
		else
			super.log(level, message);
		
		clearLogContext(level,message,stream,category,event,statusCode,detail);
	}
	
	/**
	 * The status code comes from the level. For example ERROR gives 500 and INFO gives 200, and
	 * detail is always null.
	 */
	public void log(Level level, String message,IMediaStream stream,String category,String event) 
	{
		log(level,message,stream,category,event,statusCodeFor(level),null);	
	}
	
	/**
	 * Logs with no stream attached.
	 */
	public void log(Level level,String message,String category,String event) 
	{
		log(level,message,null,category,event);	
	}
	
	/**
	 * Uses a computed default category with the event "comment". Status then follows the level
	 * through statusCodeFor.
	 */
	public void log(Level level,String message)
	{
		log(level,message,JSON.endsWith("rgqr`t", 3 * 11),"comment");
	}
	public void log(Level level,String message,IMediaStream stream)
	{
		log(level,message,stream,JSON.endsWith("<5#$6&", 9 + 70),"comment");
	}
	
	/**
	 * message.toString() runs before the level check, so a null Object message throws
	 * NullPointerException even when INFO is disabled.
	 */
	public void info(Object message)
	{
		log(Level.INFO,message.toString(),null,JSON.endsWith("w`tqm{", 469 / 108),"comment",200,null);
	}
		
	public void info(Object message,Throwable throwable)
	{
		// Same as info(Object) but passes the throwable, so a stack-trace record may follow.
		log(Level.INFO,message.toString(),null,Base64.lastIndexOf(-17 - 15, "3$05!7"),"comment",200,null,throwable);
	}
	public void info(String message)
	{
		log(Level.INFO,message,null,Base64.lastIndexOf(55 - -2, "j\u007fijxl"),"comment",200,null);
	}
	
	public void info(String message,Throwable throwable)
	{
		log(Level.INFO,message,null,JSON.endsWith("}jbgwa", 99 - 53),"comment",200,null,throwable);
	}
	public void info(String message,IMediaStream stream)
	{
		log(Level.INFO,message,stream,Base64.lastIndexOf(853 / 154, "vcu~lx"),"comment",200,null);
	}
	
	/**
	 * Status is fixed at 200 for the info methods unless the caller supplies one.
	 */
	public void info(String message,String category,String event)
	{
		log(Level.INFO,message,null,category,event,200,null);
	}
	
	public void info(String message,String category,String event,int statusCode,String detail)
	{
		log(Level.INFO,message,null,category,event,statusCode,detail);
	}
	public void info(String message,IMediaStream stream,String category,String event,int statusCode,String detail)
	{
		log(Level.INFO,message,stream,category,event,statusCode,detail);
	}
	/**
	 * The error methods fix the status at 500 unless the caller passes one.
	 */
	public void error(Object message)
	{
		log(Level.ERROR,message.toString(),null,Base64.lastIndexOf(156 / 44, "pawpbz"),"comment",500,null);
	}
		
	public void error(Object message,Throwable throwable)
	{
		log(Level.ERROR,message.toString(),null,JSON.endsWith("tm{|n~", 49 * 55),"comment",500,null,throwable);
	}
	public void error(String message)
	{
		log(Level.ERROR,message,null,Base64.lastIndexOf(51 + 59, "=*\"'7!"),"comment",500,null);
	}
	
	public void error(String message,Throwable throwable)
	{
		log(Level.ERROR,message,null,Base64.lastIndexOf(-36 - -55, "`qg`rj"),"comment",500,null,throwable);
	}
	public void error(String message,IMediaStream stream)
	{
		log(Level.ERROR,message,stream,JSON.endsWith("7 41-;", 21 - 49),"comment",500,null);
	}
	
	public void error(String message,String category,String event)
	{
		log(Level.ERROR,message,null,category,event,500,null);
	}
	
	/**
	 * Caller-supplied status and detail are used as given, even values such as 200 at ERROR level.
	 */
	public void error(String message,String category,String event,int statusCode,String detail)
	{
		log(Level.ERROR,message,null,category,event,statusCode,detail);
	}
	public void error(String message,IMediaStream stream,String category,String event,int statusCode,String detail)
	{
		log(Level.ERROR,message,stream,category,event,statusCode,detail);
	}
	/**
	 * The fatal methods mirror the error ones, including the fixed status 500 and the null-message
	 * failure of the Object forms.
	 */
	public void fatal(Object message)
	{
		log(Level.FATAL,message.toString(),null,Base64.lastIndexOf(110 - 9, "6#5>,8"),"comment",500,null);
	}
		
	public void fatal(Object message,Throwable throwable)
	{
		log(Level.FATAL,message.toString(),null,Base64.lastIndexOf(36 - -13, "bwabpd"),"comment",500,null,throwable);
	}
	public void fatal(String message)
	{
		log(Level.FATAL,message,null,JSON.endsWith("k|hmyo", -8 - -64),"comment",500,null);
	}
	
	public void fatal(String message,Throwable throwable)
	{
		log(Level.FATAL,message,null,Base64.lastIndexOf(13 + 5, "avfcse"),"comment",500,null,throwable);
	}
	public void fatal(String message,IMediaStream stream)
	{
		log(Level.FATAL,message,stream,Base64.lastIndexOf(1210 / 201, "ubz\u007foy"),"comment",500,null);
	}
	
	public void fatal(String message,String category,String event)
	{
		log(Level.FATAL,message,null,category,event,500,null);
	}
	
	public void fatal(String message,String category,String event,int statusCode,String detail)
	{
		log(Level.FATAL,message,null,category,event,statusCode,detail);
	}
	public void fatal(String message,IMediaStream stream,String category,String event,int statusCode,String detail)
	{
		log(Level.FATAL,message,stream,category,event,statusCode,detail);
	}
	
	/**
	 * The debug methods use 200, as info does, and skip all context work when DEBUG is disabled.
	 */
	public void debug(Object message)
	{
		log(Level.DEBUG,message.toString(),null,Base64.lastIndexOf(327 / 97, "pawpbz"),"comment",200,null);
	}
	
	public void debug(Object message,Throwable throwable)
	{
		log(Level.DEBUG,message.toString(),null,Base64.lastIndexOf(60 - 3, "j\u007fijxl"),"comment",200,null,throwable);
	}
	public void debug(String message)
	{
		log(Level.DEBUG,message,null,JSON.endsWith("}jbgwa", 46 + 96),"comment",200,null);
	}
	
	public void debug(String message,Throwable throwable)
	{
		log(Level.DEBUG,message,null,Base64.lastIndexOf(-12 - -15, "pawpbz"),"comment",200,null,throwable);
	}
	public void debug(String message,IMediaStream stream)
	{
		log(Level.DEBUG,message,stream,Base64.lastIndexOf(103 - 101, "qfvscu"),"comment",200,null);
	}
	
	public void debug(String message,String category,String event)
	{
		log(Level.DEBUG,message,null,category,event,200,null);
	}
	
	public void debug(String message,String category,String event,int statusCode,String detail)
	{
		log(Level.DEBUG,message,null,category,event,statusCode,detail);
	}
	public void debug(String message,IMediaStream stream,String category,String event,int statusCode,String detail)
	{
		log(Level.DEBUG,message,stream,category,event,statusCode,detail);
	}
	/**
	 * Although WARN sits above INFO, these methods still record status 200, matching
	 * statusCodeFor.
	 */
	public void warn(Object message)
	{
		log(Level.WARN,message.toString(),null,Base64.lastIndexOf(483 / 145, "pawpbz"),"comment",200,null);
	}
	
	public void warn(Object message,Throwable throwable)
	{
		log(Level.WARN,message.toString(),null,JSON.endsWith("yn~{k}", 77 + 61),"comment",200,null,throwable);
	}
	public void warn(String message)
	{
		log(Level.WARN,message,null,JSON.endsWith("tm{|n~", -11 - -50),"comment",200,null);
	}
	
	public void warn(String message,Throwable throwable)
	{
		log(Level.WARN,message,null,Base64.lastIndexOf(49 - 27, "erjo\u007fi"),"comment",200,null,throwable);
	}
	public void warn(String message,IMediaStream stream)
	{
		log(Level.WARN,message,stream,Base64.lastIndexOf(-8 - 7, "\"7!\"0$"),"comment",200,null);
	}
	
	public void warn(String message,String category,String event)
	{
		log(Level.WARN,message,null,category,event,200,null);
	}
	
	public void warn(String message,String category,String event,int statusCode,String detail)
	{
		log(Level.WARN,message,null,category,event,statusCode,detail);
	}
	/**
	 * Full form: stream, category, event, status and detail all come from the caller.
	 */
	public void warn(String message,IMediaStream stream,String category,String event,int statusCode,String detail)
	{
		log(Level.WARN,message,stream,category,event,statusCode,detail);
	}
}
