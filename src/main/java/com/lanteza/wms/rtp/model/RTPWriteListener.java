/*
 * Groups MINA write requests into one tracker per response. onResponseWriteStart opens a tracker,
 * and each write queued before onResponseWriteStop is counted into it and mapped by its request.
 * The later write and completion callbacks look that tracker up to lower its remaining bytes and
 * packets and to stamp times. All methods lock the instance.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

// the RTSP connection's counterpart of ClientWriteListener: tracks how the writes of each response (an idle round of
// played RTP) go out: bytes queued and written, send and complete times
public class RTPWriteListener implements IWriteListener, IResponseListener
{
	private RTPSession rtpSession = null;
	/**
	 * Non-null only between response start and stop; writes queued outside that window are not
	 * tracked.
	 */
	private ClientResponseTracker pendingTracker = null;
	private ClientResponseTracker lastTracker = null;
	private Map<IoFilter.WriteRequest, ClientResponseTracker> trackersByWriteRequest = new HashMap<IoFilter.WriteRequest, ClientResponseTracker>();

	public RTPWriteListener(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	// the session has shut down: track nothing more
	public synchronized void unhook()
	{
		rtpSession = null;
		pendingTracker = null;
		trackersByWriteRequest.clear();
	}

	public synchronized void onQueWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		if (pendingTracker == null)
			return;
		int bytesToWrite = 0;
		Object message = writeRequest.getMessage();
		if (message instanceof ByteBuffer)
			bytesToWrite = ((ByteBuffer)message).limit();
		else if (message instanceof FastMinaMessage)
			bytesToWrite = ((FastMinaMessage)message).getSize();
		// The first queued write of a response makes the total equal its own size, and that is
		// what stamps the send time.
		long totalSize = pendingTracker.incTotalSize(bytesToWrite);
		pendingTracker.incPacketCount();
		if (totalSize == bytesToWrite)
			pendingTracker.setSendTime(System.currentTimeMillis());
		trackersByWriteRequest.put(writeRequest, pendingTracker);
	}

	public synchronized void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long byteCount)
	{
		// Lookup without removal; only completion removes the mapping.
		ClientResponseTracker tracker = trackersByWriteRequest.get(writeRequest);
		if (tracker != null)
		{
			tracker.decRemaingSize(byteCount);
			lastTracker = tracker;
		}
	}

	public synchronized void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		ClientResponseTracker tracker = trackersByWriteRequest.remove(writeRequest);
		if (tracker != null)
		{
			tracker.decPacketCount();
			// When the response's last packet completes, any bytes not reported as written are
			// subtracted so that remaining reaches zero.
			if (tracker.getPacketCount() == 0)
			{
				if (tracker.getRemaining() != 0)
					tracker.decRemaingSize(tracker.getRemaining());
				tracker.setCompleteTime(System.currentTimeMillis());
			}
		}
	}

	public synchronized void onResponseWriteStart(RtmpResponseMessage responseMessage)
	{
		// Once unhook has cleared rtpSession, no new trackers are started.
		if (rtpSession != null)
			pendingTracker = new ClientResponseTracker();
	}

	public synchronized void onResponseWriteStop(RtmpResponseMessage responseMessage)
	{
		pendingTracker = null;
	}

	public synchronized ClientResponseTracker getLastTracker()
	{
		// The tracker that most recently saw bytes written; unhook does not clear it.
		return lastTracker;
	}
}
