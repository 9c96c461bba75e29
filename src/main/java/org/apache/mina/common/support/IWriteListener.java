package org.apache.mina.common.support;

import org.apache.mina.common.IoFilter;

// The server's addition to MINA: told when a write request of a session is queued, written and complete
// (see WriteListenerFilter).
public interface IWriteListener
{
	/**
	 * Queue, write and complete are each called once per request the filter matched.
	 */
	public void onQueWriteRequest(IoFilter.WriteRequest writeRequest);
	/**
	 * byteCount is 0 when the message is neither a FastMinaMessage nor a ByteBuffer.
	 */
	public void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long byteCount);
	public void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest);
}
