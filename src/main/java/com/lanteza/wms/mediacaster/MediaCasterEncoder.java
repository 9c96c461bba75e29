/*
 * Passes outgoing ByteBuffer messages straight through to the MINA output without changing them.
 * It declares ByteBuffer as its only message type, so the demultiplexing codec routes only buffers
 * to it, and each encode and each type query also writes an info log entry.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;

public class MediaCasterEncoder implements  MessageEncoder{
	
	/**
	 * Built once in a static block and wrapped as unmodifiable, so every encoder shares the same
	 * fixed set.
	 */
	private static final Set messageTypes;
	
	static {
		Set set = new HashSet();
		set.add(ByteBuffer.class);
		messageTypes = Collections.unmodifiableSet(set);
	}

	public MediaCasterEncoder() {
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.lastIndexOf(1324 / 214, ""));
	}

	public void encode(IoSession session, Object message,
		ProtocolEncoderOutput out) throws Exception {
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.lastIndexOf(214 / 32, ""));
		// The cast holds because the demultiplexer only routes the types listed in messageTypes
		// here.
		out.write((ByteBuffer) message);
	}

	@SuppressWarnings("rawtypes")
	public Set getMessageTypes() {
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.lastIndexOf(742 / 160, ""));
		return messageTypes;
	}

}
