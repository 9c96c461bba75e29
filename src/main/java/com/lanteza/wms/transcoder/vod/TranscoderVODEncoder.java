/*
 * Wraps one native VOD transcoder instance. The constructor creates it, sets the native library
 * path and initialises it; the two encode calls pass settings and packets to it; destroy frees it.
 * TranscoderVODContext reads owner and lastUsed to hand out and expire encoders, and release
 * returns this encoder to that context rather than destroying it.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.transcoder.model.TranscoderNativeVODTranscoderSettings;
import com.lanteza.wms.transcoder.model.TranscoderPacket;
import com.lanteza.wms.transcoder.model.TranscoderSessionNative;

import java.util.List;

// a native VOD transcoder instance of the vhost's pool; a session holds it while it transcodes
public class TranscoderVODEncoder
{
	private TranscoderVODContext context = null;
	private TranscoderSessionNative nativeSession = null;
	private long nativeObj = 0;
	private TranscoderVODSession owner = null;
	/**
	 * Set at construction and on each setOwner call, whether the encoder is being taken or
	 * released; encoding does not update it.
	 */
	private long lastUsed = System.currentTimeMillis();

	public TranscoderVODEncoder(TranscoderVODContext context)
	{
		this.context = context;
		nativeSession = new TranscoderSessionNative();
		// The handle from createInstance is the one every later native call on this encoder uses.
		nativeObj = nativeSession.createInstance();
		nativeSession.setNativeLibPath(nativeObj, Bootstrap.getNativeLibPath());
		nativeSession.initInstance(nativeObj);
	}

	public long getVideoCodecConfig(TranscoderNativeVODTranscoderSettings settings, TranscoderPacket packet)
	{
		return nativeSession.vodTranscoderGetCodecConfig(nativeObj, settings, packet);
	}

	public long encodeVideo(TranscoderNativeVODTranscoderSettings settings, List<TranscoderPacket> packets, List<TranscoderPacket> results)
	{
		// The packet list goes to the native call as an array, and the long that call returns is
		// handed back unchanged.
		return nativeSession.vodTranscoderTranscodeFrames(nativeObj, settings, packets.toArray(new TranscoderPacket[packets.size()]), results);
	}

	// hands the encoder back to the vhost's pool
	public void release()
	{
		context.releaseEncoder(this);
	}

	/**
	 * TranscoderVODContext calls this only after it has removed the encoder from its list.
	 */
	public void destroy()
	{
		nativeSession.destroyInstance(nativeObj);
	}

	public TranscoderVODSession getOwner()
	{
		return owner;
	}

	public void setOwner(TranscoderVODSession owner)
	{
		this.owner = owner;
		this.lastUsed = System.currentTimeMillis();
	}

	public long getLastUsed()
	{
		return lastUsed;
	}
}
