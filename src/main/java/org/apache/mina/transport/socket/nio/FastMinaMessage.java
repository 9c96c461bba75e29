package org.apache.mina.transport.socket.nio;

import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.ByteBufferProxy;

// The server's addition to MINA: a response written as one buffer from the list of buffers it was
// built in; getSize() is the number of bytes it writes.
public class FastMinaMessage extends ByteBufferProxy
{
	private int size = 0;

	public FastMinaMessage(List<?> bodyList, int size)
	{
		super(join(bodyList, size));
		this.size = size;
	}

	private static ByteBuffer join(List<?> bodyList, int size)
	{
		// A zero size still allocates 1 byte. Auto expand lets the bodies exceed size.
		ByteBuffer buf = ByteBuffer.allocate(Math.max(size, 1));
		buf.setAutoExpand(true);
		// Each body is read through a duplicate, so its own position does not move.
		for (Object body : bodyList)
			buf.put(((ByteBuffer)body).duplicate());
		// Flipped so the message reads from its first byte.
		buf.flip();
		return buf;
	}

	public int getSize()
	{
		return size;
	}
}
