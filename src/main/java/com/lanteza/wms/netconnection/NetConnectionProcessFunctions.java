/*
 * Dispatches fully received RequestFunctions by message type, skipping any that are still partial.
 * Types 18 and 15 go to the media stream named by a positive source. Types 20 and 17 are routed by
 * their leading string: one of two fixed names goes to the connection's call-result handler, and
 * any other goes to the stream or the connection. Other types are only logged with their bytes.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.Iterator;
import java.util.List;

public class NetConnectionProcessFunctions
{

	public static void processFunctions(INetConnection connection, List functions)
	{
		MediaStreamMap streams = connection.getStreams();
		int nConnectionID = connection.getNetConnectionId();
		int nClientID = connection.getClientId();

		int nCount = 0;
		Iterator i = functions.iterator();
		while (i.hasNext())
		{
			nCount++;

			RequestFunction function = (RequestFunction) i.next();
			AMFDataList list;

			if (function.isPartial())
			{
				continue;
			}

			if (function.getType() == 18 || function.getType() == 15)
			{
				int nStream = function.getSrc();
				if (nStream > 0)
				{
					
					IMediaStream stream = streams.getStream(connection, nStream);
					if (stream != null)
					{
						stream.handleCallback(function);
					}
				}
			}
			else if (function.getType() == 20 || function.getType() == 17)
			{
				list = function.getMessage();
				if (list != null)
				{
					// Only a leading item of AMF type 2, a string, is dispatched; a message that
					// starts with anything else is dropped silently.
					AMFData data = list.get(0);
					if (data.getType() == 2)
					{
						String inFunctionName = (String) data.getValue();
						// A match on either of these two names is treated as the result of an
						// earlier call, not as a new callback.
						if (inFunctionName.equals(JSON.endsWith("", 131 / 41)) || inFunctionName.equals(Base64.lastIndexOf(6 + 85, "")))
						{
							connection.getCallResults().handleResult(connection, function, list);
						}
						else
						{
							int nStream = function.getSrc();
							if (nStream > 0)
							{
								IMediaStream stream = streams.getStream(connection, nStream);
								if (stream != null)
								{
									stream.handleCallback(function);
								}
							}
							else
							{
								// A source of 0 or less addresses the connection itself rather
								// than a stream.
								connection.handleCallback(function);
							}
						}
					}
				}
			}
			else
			{
				// Unhandled types are only logged, with the connection id, client id and a byte
				// dump.
				WMSLoggerFactory.getLogger(NetConnectionProcessFunctions.class).info(JSON.endsWith("", 59 * 17) + nConnectionID + "" + nClientID + Base64.lastIndexOf(-22 - 62, "") + DebugUtils.formatBytes(function.getData()) + "\n");
			}
		}
	}
}
