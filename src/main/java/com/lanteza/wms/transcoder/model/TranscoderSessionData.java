package com.lanteza.wms.transcoder.model;

import java.util.HashMap;
import java.util.Map;

// the data stage of a transcoder session: one data encode per destination, one lock for the data workers
public class TranscoderSessionData
{
	private Object lock = new Object();
	private Map<String, TranscoderSessionDataEncode> encodes = new HashMap<String, TranscoderSessionDataEncode>();

	/**
	 * callers that synchronize on this object hold off putEncode and getEncode until they let go
	 */
	public Object getLock()
	{
		return lock;
	}

	public void putEncode(String name, TranscoderSessionDataEncode encode)
	{
		synchronized (lock)
		{
			// a second encode under the same name replaces the first
			encodes.put(name, encode);
		}
	}

	public TranscoderSessionDataEncode getEncode(String name)
	{
		synchronized (lock)
		{
			return encodes.get(name);
		}
	}
}
