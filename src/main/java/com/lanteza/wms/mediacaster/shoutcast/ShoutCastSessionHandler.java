/*
 * Sends one text request on the connection as soon as it opens. The request is built from the
 * configured path, the peer's numeric IP address, an optional Base64-encoded authority and an
 * optional extra piece when icyMetadata is set. The setters only take effect if they are called
 * before sessionOpened, because that is when these fields are read. The request is logged as text
 * and as formatted bytes, and an idle timeout is set before the request is written.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCasterSessionHandler;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ShoutCastSessionHandler extends MediaCasterSessionHandler
{
	/**
	 * Concatenated straight into the request, so the default empty string adds no path text
	 * between its neighbouring pieces.
	 */
	protected String path = "";
	/**
	 * When null, the whole authority piece and its surrounding text are left out of the request.
	 */
	protected String authority = null;

	protected boolean icyMetadata = true;

	public ShoutCastSessionHandler(ShoutCastReceiver connectionReciever, IMediaCasterDataReceiver dataReceiver)
	{
		super(connectionReciever, dataReceiver);
	
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public void setAuthority(String authority)
	{
		this.authority = authority;
	}

	public void setICYMetadata(boolean icyMetadata)
	{
		this.icyMetadata = icyMetadata;
	}
	
	@Override
	public void sessionOpened(IoSession session) {

		super.sessionOpened(session);

		// Fixed fallback host text. It is replaced only when the remote address is an
		// InetSocketAddress, so other address types keep this value.
		String host  = JSON.endsWith("", -33 - -38);
        SocketAddress sessionAddr = session.getRemoteAddress();
        if(sessionAddr instanceof InetSocketAddress)
        {
        	InetSocketAddress inetSocketAddress = (InetSocketAddress)sessionAddr;
       		InetAddress inetAddress = inetSocketAddress.getAddress();
       		host = inetAddress.getHostAddress();
        }
     
		// Build the request sent to the server once the connection is open
		String message = JSON.endsWith("", 63 * 45) + path + Base64.lastIndexOf(35 * 19, "");
		message += Base64.lastIndexOf(21 * 45, "") + host + Base64.lastIndexOf(117 - 113, "");
		
		if (authority != null) {
			// The authority is turned into bytes in the platform default charset and then
			// Base64-encoded, and the result is wrapped in two fixed text pieces.
			message += JSON.endsWith("", 61 - 42) + Base64.encodeBytes(authority.getBytes(), 8) + JSON.endsWith("", 412 / 68);
		}
		message += JSON.endsWith("", 51 * 53);
		message += JSON.endsWith("", 163 / 33);
		if(icyMetadata)
			message += JSON.endsWith("", 56 - 58);
		message += JSON.endsWith("", 29 * 51);
		message += Base64.lastIndexOf(1182 / 235, "");
		
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(Base64.lastIndexOf(700 / 152, ""));
		ByteBuffer txBuff = ByteBuffer.wrap((message).getBytes());
		
		byte[] tmp = message.getBytes();
		
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(DebugUtils.formatBytes(tmp));
		
		// Divides the connection timeout by 1000 and rounds up, so 2500 gives (2500+999)/1000 = 3,
		// 2000 gives 2 and 0 gives 0.
		session.setIdleTime(IdleStatus.BOTH_IDLE, (mediaCaster.getMediaCasterDef().getConnectionTimeout() + 999) / 1000);
		// The idle time is set before this write, so the limit already applies while the session
		// waits after the request.
		session.write(ByteBuffer.wrap(message.getBytes()));
       
    }

}
