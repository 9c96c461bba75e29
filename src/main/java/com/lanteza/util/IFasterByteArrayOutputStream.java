package com.lanteza.util;

import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.IRTMPEncrypt;

import java.io.OutputStream;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

// an output stream that holds what is written in a list of buffers; it also carries the protocol of the
// session it writes for (and that session when it wraps its writes)
public abstract class IFasterByteArrayOutputStream extends OutputStream
{
	public abstract int write(byte[] data, int offset, int len, int streamId, int packetType, int rtmpChunkSize);

	public abstract int size();

	public abstract void reset();

	public abstract byte[] toByteArray();

	public abstract ByteBuffer toByteBuffer();

	public abstract List<ByteBuffer> getBuffers();

	public abstract void encrypt(IRTMPEncrypt encrypt, boolean doNotEncryptFirstByte);

	public abstract int getProtocol();

	public abstract void setProtocol(int protocol);

	public abstract WOWZSession getWowzSession();

	public abstract void setWowzSession(WOWZSession wowzSession);

	// the protocol of out, 1 for a stream that carries none
	public static int getProtocol(OutputStream out)
	{
		return out instanceof IFasterByteArrayOutputStream ? ((IFasterByteArrayOutputStream)out).getProtocol() : 1;
	}

	/**
	 * Does nothing for any other stream, so getProtocol on it still gives 1.
	 */
	public static void setProtocol(OutputStream out, int protocol)
	{
		if (out instanceof IFasterByteArrayOutputStream)
			((IFasterByteArrayOutputStream)out).setProtocol(protocol);
	}

	/**
	 * null for a stream of any other kind.
	 */
	public static WOWZSession getWOWZSession(OutputStream out)
	{
		return out instanceof IFasterByteArrayOutputStream ? ((IFasterByteArrayOutputStream)out).getWowzSession() : null;
	}

	/**
	 * Does nothing for any other stream, so getWOWZSession on it still gives null.
	 */
	public static void setWOWZSession(OutputStream out, WOWZSession wowzSession)
	{
		if (out instanceof IFasterByteArrayOutputStream)
			((IFasterByteArrayOutputStream)out).setWowzSession(wowzSession);
	}
}
