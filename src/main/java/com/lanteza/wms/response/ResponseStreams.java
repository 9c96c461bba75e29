package com.lanteza.wms.response;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The playing streams that have media to send to a client.
 */
public class ResponseStreams
{
	private List<IMediaStream> streams = new ArrayList<IMediaStream>();

	public synchronized void addStreamResponse(IMediaStream stream)
	{
		// A stream is listed once per round however often it asks.
		if (!streams.contains(stream))
			streams.add(stream);
	}

	public synchronized boolean isPending()
	{
		return streams.size() > 0;
	}

	/**
	 * Lets each stream's player write its packets on the stream's chunk streams.
	 * @return the number of bytes written
	 */
	public int output(OutputStream out, Client client)
	{
		List<IMediaStream> pending = null;
		synchronized(this)
		{
			// Copied and cleared under the lock; streams added during output wait for the next
			// call.
			pending = new ArrayList<IMediaStream>(streams);
			streams.clear();
		}
		int count = 0;
		for (IMediaStream stream : pending)
		{
			IMediaStreamPlay player = stream.getPlayer();
			// A stream without a player is dropped from this round.
			if (player == null)
				continue;
			// Filled by the player; nothing here reads it.
			long[] status = new long[8];
			count += player.play(out, client.getRespAMFAudioObj(stream), client.getRespAMFVideoObj(stream), client.getRespAMFDataObj(stream), status);
		}
		return count;
	}
}
