/*
 * Turns cumulative client and stream counters, read from WMSLoggerFactory global log values, into
 * increments since the previous log entry for the same client or stream, and publishes them back
 * as global log values. Two maps keep the last seen totals, one per client key and one per stream
 * key, and each entry is created on its first log entry and removed on a particular event. Each
 * onLog call first removes the five increment values, so an entry of another category, or one that
 * throws, carries no stale increments.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;

public class LogNotifyCalculateIncremental implements ILogNotify {

	public static final String FD_cs_bytes_inc = "";
	public static final String FD_sc_bytes_inc = "";
	public static final String FD_cs_stream_bytes_inc = "";
	public static final String FD_sc_stream_bytes_inc = "";
	public static final String FD_x_duration_inc = "";
	
	/**
	 * Entries leave these maps only through the removing events, so an entry whose removing event
	 * never arrives stays.
	 */
	Map<String, ClientLogInfo> clientLogInfos = new HashMap<String, ClientLogInfo>(); 
	Map<String, StreamLogInfo> streamLogInfos = new HashMap<String, StreamLogInfo>(); 

	/**
	 * Holds the totals from the previous log entry, and each setter stores the new total and
	 * returns the difference.
	 */
	class ClientLogInfo
	{
		long csBytes = 0;
		long scBytes = 0;
		double duration = 0.0;

		public ClientLogInfo(long csBytes, long scBytes, double duration)
		{
			this.csBytes = csBytes;
			this.scBytes = scBytes;
			this.duration = duration;
		}

		public long setCSBytes(long csBytes)
		{
			long inc = csBytes-this.csBytes;
			this.csBytes = csBytes;
			// A total smaller than the last one, such as after a counter reset, yields 0 and
			// becomes the new baseline, so 1000 then 200 gives 0, and a later 500 gives 300.
			if (inc < 0)
				inc = 0;
			return inc;
		}
		
		public long setSCBytes(long scBytes)
		{
			long inc = scBytes-this.scBytes;
			this.scBytes = scBytes;
			if (inc < 0)
				inc = 0;
			return inc;
		}
		
		public double setDuration(double duration)
		{
			double inc = duration-this.duration;
			this.duration = duration;
			if (inc < 0)
				inc = 0;
			
			// Rounds to three decimals: a last value of 10.0 and a new one of 12.34567 give
			// 2.34567, which times 1000 is 2345.67, rounds to 2346 and ends as 2.346.
			inc = ((double)Math.round(inc*1000)/(double)1000);
			
			return inc;
		}
	
	}

	/**
	 * Applies the same delta rules as ClientLogInfo to the stream-level byte totals.
	 */
	class StreamLogInfo
	{
		long streamCSBytes = 0;
		long streamSCBytes = 0;
		double duration = 0.0;

		public StreamLogInfo(long streamCSBytes, long streamSCBytes, double duration)
		{
			this.streamCSBytes = streamCSBytes;
			this.streamSCBytes = streamSCBytes;
			this.duration = duration;
		}
		
		public long setStreamCSBytes(long streamCSBytes)
		{
			long inc = streamCSBytes-this.streamCSBytes;
			this.streamCSBytes = streamCSBytes;
			if (inc < 0)
				inc = 0;
			return inc;
		}
		
		public long setStreamSCBytes(long streamSCBytes)
		{
			long inc = streamSCBytes-this.streamSCBytes;
			this.streamSCBytes = streamSCBytes;
			if (inc < 0)
				inc = 0;
			return inc;
		}


		public double setDuration(double duration)
		{
			double inc = duration-this.duration;
			this.duration = duration;
			if (inc < 0)
				inc = 0;
			
			inc = ((double)Math.round(inc*1000)/(double)1000);
			
			return inc;
		}
	}

	/*
	 * Publishes the byte and duration increments since the previous log entry
	 * of the same client or stream as global log values.
	 */
	public void onLog(Level level, String method, IMediaStream stream, String category, String event, int eventId, String comment)
	{
		try
		{
			// The removals come before the category check, so every call starts with no increment
			// values published.
			WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(71-45, ""));
			WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 34+51));
			WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 13*5));
			WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(861/194, ""));
			WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 244/79));
			
			if (category.equals(JSON.endsWith("", 57*35)))	// client
			{
				String key = (String)WMSLoggerFactory.getGlobalLogValue(JSON.endsWith("", 146/33));
				// The client key joins two global values. If one is missing, the Integer cast and
				// toString throw a NullPointerException, which the catch swallows, and the
				// increments stay removed.
				String cpid = ((Integer)WMSLoggerFactory.getGlobalLogValue(Base64.lastIndexOf(30-(-19), ""))).toString();
				key += ""+cpid;
				
				// Unboxing a missing total also throws, with the same swallowed result.
				long cs_bytes = (Long)WMSLoggerFactory.getGlobalLogValue(Base64.lastIndexOf(37*35, ""));
				long sc_bytes = (Long)WMSLoggerFactory.getGlobalLogValue(JSON.endsWith("", 118+24));
				
				double x_duration = (Double)WMSLoggerFactory.getGlobalLogValue(Base64.lastIndexOf(21*17, ""));

				ClientLogInfo cli = clientLogInfos.get(key);
				long cs_bytes_inc = 0;
				long sc_bytes_inc = 0;
				double x_duration_inc = 0.0;
				// The first entry for a key only records the baseline, so it publishes zero
				// increments.
				if (cli == null)
				{
					cli = new ClientLogInfo(cs_bytes, sc_bytes, x_duration);
					clientLogInfos.put(key, cli);
				}
				else
				{
					cs_bytes_inc = cli.setCSBytes(cs_bytes);
					sc_bytes_inc = cli.setSCBytes(sc_bytes);
					x_duration_inc = cli.setDuration(x_duration);
				}
				
				WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(363/75, ""), new Long(cs_bytes_inc));
				WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(72-21, ""), new Long(sc_bytes_inc));
				WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 82+8), new Double(x_duration_inc));
				
				if (event.equals(Base64.lastIndexOf(31-56, "")))	// stop, remove ClientLogInfo
				{
					clientLogInfos.remove(key);
				}
			}
			else if (category.equals(JSON.endsWith("", 14-10)))	// stream
			{
				String key = (String)WMSLoggerFactory.getGlobalLogValue(Base64.lastIndexOf(115-95, ""));
				// Unlike the client branch, missing id values fall back to default strings. The
				// stream source is also added to the key, so each source under the same ids is
				// tracked separately.
				if (key == null)
					key = Base64.lastIndexOf(229/57, "");
				
				String cpid = Base64.lastIndexOf(18-(-62), "");
				if (WMSLoggerFactory.getGlobalLogValue(JSON.endsWith("", 256/40)) != null)
					cpid = ((Integer)WMSLoggerFactory.getGlobalLogValue(JSON.endsWith("", 988/183))).toString();
				
				String src = JSON.endsWith("", 41+13);
				if (stream != null)
					src = stream.getSrc()+"";
				key += ""+cpid+""+src;
				
				long cs_stream_bytes = (Long)WMSLoggerFactory.getGlobalLogValue(JSON.endsWith("", 11-57));
				long sc_stream_bytes = (Long)WMSLoggerFactory.getGlobalLogValue(Base64.lastIndexOf(45-(-10), ""));

				double x_duration = (Double)WMSLoggerFactory.getGlobalLogValue(Base64.lastIndexOf(527/104, ""));
				

				StreamLogInfo sli = streamLogInfos.get(key);
				long cs_stream_bytes_inc = 0;
				long sc_stream_bytes_inc = 0;
				double x_duration_inc = 0.0;
				if (sli == null)
				{
					sli = new StreamLogInfo(cs_stream_bytes, sc_stream_bytes, x_duration);
					streamLogInfos.put(key, sli);
				}
				else
				{
					cs_stream_bytes_inc = sli.setStreamCSBytes(cs_stream_bytes);
					sc_stream_bytes_inc = sli.setStreamSCBytes(sc_stream_bytes);
					x_duration_inc = sli.setDuration(x_duration);
				}

				WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 51+26), new Long(cs_stream_bytes_inc));
				WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 381/55), new Long(sc_stream_bytes_inc));
				WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 313/58), new Double(x_duration_inc));
				
				// After removal, the next entry for this key starts again from a fresh baseline
				// with zero increments.
				if (event.equals(JSON.endsWith("", 1004/189)))	// remove StreamLogInfo
				{
					streamLogInfos.remove(key);
				}
			}


		}
		catch(Exception e)
		{
		}
	}
}
