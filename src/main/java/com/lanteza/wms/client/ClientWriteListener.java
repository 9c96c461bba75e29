/*
 * Measures how a response is delivered to one client by tying each queued write to the current
 * ClientResponseTracker. getPendingTracker creates or returns the tracker for the response in
 * progress. onQueWriteRequest adds each write's size and packet count to it and maps the write
 * request to it. onWriteWriteRequest subtracts the bytes written, and onCompleteWriteRequest
 * removes the mapping and stamps the completion time when the tracker's last packet finishes.
 * onResponseWriteStop detaches the tracker.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseEncoder;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

public class ClientWriteListener implements IWriteListener, IResponseListener
{
	private IClient client = null;
	private ClientResponseTracker pendingTracker = null;
	private ClientResponseTracker lastTracker = null;
	/**
	 * Lets later write callbacks find the tracker for a write request; onCompleteWriteRequest
	 * removes each entry.
	 */
	private Map<IoFilter.WriteRequest, ClientResponseTracker> trackersByWriteId = new HashMap<IoFilter.WriteRequest, ClientResponseTracker>();
	
	/**
	 * Limits the client-id mismatch debug message to once per listener.
	 */
	private boolean loggedClientMismatch = false;
	
	public ClientWriteListener(IClient client)
	{
		this.client = client;
	}
	
	public synchronized void onQueWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		// Writes queued while no tracker is pending are not tracked.
		if (pendingTracker != null)
		{
			boolean addToPending = true;
			int bytesToWrite = 0;
			Object writeObj = writeRequest.getMessage();
			if (writeObj instanceof ByteBuffer)
			{
				ByteBuffer bb = (ByteBuffer)writeObj;
				// For a MINA ByteBuffer the size is its limit; if the buffer is also a
				// FastMinaMessage, its own size is used instead.
				bytesToWrite = bb.limit();
				Object bitIOList = bb;
				if (bitIOList != null && (bitIOList instanceof FastMinaMessage))
					bytesToWrite = ((FastMinaMessage)bitIOList).getSize();
			}
			else if (writeObj instanceof RtmpResponseMessage)
			{
				RtmpResponseMessage rrm = (RtmpResponseMessage)writeObj;
				// An RTMP message counts as its encoded header length plus its body length.
				bytesToWrite = RtmpResponseEncoder.outputHeader(rrm, null) + rrm.getBodyLength();
				if (rrm.getClientId() != client.getClientId())
				{
					// log a client id mismatch only once
					if (!loggedClientMismatch)
					{
						WMSLoggerFactory.getLogger(ClientWriteListener.class).debug(JSON.endsWith("", 113 + 115) + rrm.getClientId() + JSON.endsWith("", 1037 / 248) + client.getClientId() + Base64.lastIndexOf(785 / 126, "")+client.getProtocol());
						loggedClientMismatch = true;
					}
					
					// A message carrying another client's id is left out of this client's tracker
					// and gets no map entry.
					addToPending = false;
				}
			}
			else
			{
				// Other message types are logged and still counted, with a size of zero.
				WMSLoggerFactory.getLogger(ClientWriteListener.class).warn(Base64.lastIndexOf(2 - -57, ""));
			}

			if (addToPending)
			{	
				long totalSize = pendingTracker.incTotalSize(bytesToWrite);
				pendingTracker.incPacketCount();
				// The send time is stamped when the returned total equals just this write's size,
				// as happens for the first sized write on a tracker counted from zero.
				if (totalSize == bytesToWrite)
					pendingTracker.setSendTime(System.currentTimeMillis());
				trackersByWriteId.put(writeRequest, pendingTracker);
			}
		}

	}
	
	/**
	 * Subtracts the bytes written for a tracked write and records its tracker as the one
	 * getLastTracker returns.
	 */
	public void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long byteCount)
	{
		ClientResponseTracker crt = (ClientResponseTracker)trackersByWriteId.get(writeRequest);
		if (crt != null)
		{
			crt.decRemaingSize(byteCount);
			lastTracker = crt;
		}
	}
	
	public synchronized void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		ClientResponseTracker crt = (ClientResponseTracker)trackersByWriteId.remove(writeRequest);
		if (crt != null)
		{
			crt.decPacketCount();
			// Once the tracker's last packet completes, whatever getRemaining still reports is
			// subtracted and the completion time is stamped.
			if (crt.getPacketCount() == 0)
			{
				long remaining = crt.getRemaining();
				if (remaining != 0)
					crt.decRemaingSize(remaining);
				crt.setCompleteTime(System.currentTimeMillis());
			}
		}
		
	}
	
	public synchronized void onResponseWriteStart(RtmpResponseMessage responseMessage)
	{
	}
	
	public synchronized void onResponseWriteStop(RtmpResponseMessage responseMessage)
	{
		// Writes already queued still point to this tracker through the map, so it keeps receiving
		// their byte and completion updates, while the next getPendingTracker call starts a new
		// tracker.
		pendingTracker = null;
	}
	
	public synchronized ClientResponseTracker getLastTracker()
	{
		return lastTracker;
	}

	/**
	 * Creates the tracker on demand, so the first call after onResponseWriteStop begins tracking a
	 * new response.
	 */
	public synchronized ClientResponseTracker getPendingTracker()
	{
		if (pendingTracker == null)
			pendingTracker = new ClientResponseTracker();
		return pendingTracker;
	}
	
}
