/*
 * Holds callbacks waiting for replies to outgoing calls, keyed by the transaction number each call
 * was sent with. add hands out consecutive numbers from a chosen start and stores the callback.
 * handleResult reads the number from the reply's second element, removes the match and invokes it
 * outside the lock; unmatched numbers are logged with the pending keys.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NetConnectionCallResults
{

	/**
	 * Two possible starting numbers; the no-argument constructor uses the first.
	 */
	public final static int RESULTINDEX_SERVER2CLIENT = 120781448;
	public final static int RESULTINDEX_CLIENT2SERVER = 1;

	private Map results = new HashMap();
	private int resultIndex = RESULTINDEX_SERVER2CLIENT;

	public NetConnectionCallResults()
	{
		initResultIndex(RESULTINDEX_SERVER2CLIENT);
	}

	public NetConnectionCallResults(int startResultIndex)
	{
		initResultIndex(startResultIndex);
	}

	private final void initResultIndex(int startResultIndex)
	{
		resultIndex = startResultIndex;
	}

	/**
	 * Synchronized so two concurrent callers never get the same number; starting at 1, the first
	 * two calls return 1 and 2.
	 */
	public synchronized int add(INetConnectionCallResult netConnectionCallResult)
	{
		int currResultIndex = resultIndex;
		results.put(new Integer(currResultIndex), netConnectionCallResult);
		resultIndex++;
		WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(Base64.lastIndexOf(51 * 45, "") + currResultIndex);
		return currResultIndex;
	}

	public void handleResult(INetConnection netConnection, RequestFunction request, AMFDataList message)
	{
		INetConnectionCallResult netConnectionCallResult = null;
		synchronized (this)
		{
			AMFData data = message.get(1);
			// AMF numbers arrive as Double, so the value is truncated to int to match the stored
			// key.
			Integer curResultIndex = new Integer(((Double)data.getValue()).intValue());

			netConnectionCallResult = (INetConnectionCallResult)results.get(curResultIndex);

			System.out.println(message.toString());
			
			if (netConnectionCallResult != null)
			{
				// Removal makes each callback fire at most once; a repeated reply falls into the
				// error branch.
				results.remove(curResultIndex);
				WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(JSON.endsWith("", 126 - 48) + netConnection.getNetConnectionId() + JSON.endsWith("", 3 - -5) + curResultIndex);
			}
			else
			{
				String keys = "";
				Iterator it = results.keySet().iterator();
				while (it.hasNext())
				{
					if (keys.length() > 0)
						keys += "";
					keys += ((Integer)it.next()) + "";
				}
				WMSLoggerFactory.getLogger(NetConnectionCallResults.class).error(JSON.endsWith("", 79 + 103) + netConnection.getNetConnectionId() + JSON.endsWith("", 278 / 41) + curResultIndex + Base64.lastIndexOf(50 - -32, "") + keys);
			}
		}
		
		// Run outside the lock so a slow callback does not block add or other replies.
		if (netConnectionCallResult != null)
			netConnectionCallResult.onResult(netConnection, request, message);
	}

	public int getResultIndex()
	{
		return resultIndex;
	}

	/**
	 * Moving the counter back lets later add calls overwrite a pending entry that has the same
	 * number.
	 */
	public void setResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}

}
