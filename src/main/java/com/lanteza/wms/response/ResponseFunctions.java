package com.lanteza.wms.response;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The messages waiting to be sent to a client or a NetConnection, in order.
 */
public class ResponseFunctions
{
	/**
	 * Kept in the order added; output sends them first in, first out.
	 */
	private List<ResponseFunction> functions = new ArrayList<ResponseFunction>();

	public synchronized void add(ResponseFunction function)
	{
		functions.add(function);
	}

	public synchronized void clear()
	{
		functions.clear();
	}

	public synchronized boolean isPending()
	{
		return functions.size() > 0;
	}

	/**
	 * Writes the waiting messages, up to and with the first one that has doBreak set.
	 * @return the number of bytes written
	 */
	public int output(OutputStream out, int chunkSize)
	{
		int count = 0;
		while (true)
		{
			ResponseFunction function = null;
			// Only the removal is locked, so add can run while a message is being written.
			synchronized(this)
			{
				if (functions.size() == 0)
					break;
				function = functions.remove(0);
			}
			// Always with a full header and absolute timecode.
			count += function.write(out, true, chunkSize);
			if (function.doBreak)
				break;
		}
		return count;
	}
}
