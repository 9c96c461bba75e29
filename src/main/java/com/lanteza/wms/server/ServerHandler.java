/*
 * Bridges MINA socket events for one virtual-host listener to the server's protocol adapters.
 * sessionCreated attaches an RtmpSessionInfo to each session and registers the session with the
 * VHost. sessionOpened then records the session's addresses. messageReceived and sessionIdle let
 * only one thread work on a session at a time, using an in-handler count and a message queue, and
 * feed handleMessage for real messages and handlePending for idle ticks. Both build
 * request/response pairs for serviceAndRespond, which routes them by protocol number and writes
 * the reply. sessionClosed and exceptionCaught send a type-4 request for protocols 1 and 4 and
 * release the session.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.http.HTTPRequestAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.sip.SIPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.WriteListenerFilter;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

public class ServerHandler extends IoHandlerAdapter
{
	public static final String WMSSESSIONINFO = "";
	/**
	 * The only constructor always overwrites this, so the initializer value never reaches any
	 * session.
	 */
	private String vHostName = Base64.lastIndexOf(23*9, "");
	private boolean secureConnection = false;
	/**
	 * Passed unchanged into every RtmpSessionInfo created by sessionCreated.
	 */
	private IServer server = null;
	/**
	 * Shared by all sessions of this handler: handleMessage adds incoming content lengths and
	 * serviceAndRespond adds outgoing ones.
	 */
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	private HostPort hostPort = null;
	/**
	 * Null until the first sessionCreated; serviceAndRespond copies it into every request, so
	 * requests rely on sessionCreated having run first.
	 */
	private IVHost vHost = null;
	/**
	 * These three flags keep their false defaults unless the constructor finds the VHost and reads
	 * them from its properties.
	 */
	private boolean logDetailed = false;
	private boolean ignoreDisconnectErrors = false;
	private boolean debugLogging = false;

	/**
	 * Builds a 15-byte buffer from the parsed number, RC4-decrypts the bytes after the first
	 * non-zero one, and returns the first 14 bytes as a signed BigInteger. The cipher state is
	 * created fresh on each call, so calls do not affect one another.
	 */
	public static BigInteger sDecode2(String dh, int b)
	{
		dh = dh.replace("", "").replace("", "").replace("", "").replace("", "").replace("", "").replace("", "").replace("", "");
		while(dh.startsWith(""))	dh = dh.substring(1);
		// toByteArray is two's complement and may carry a leading zero sign byte; the number must
		// fit in 15 bytes, or the arraycopy below throws.
		byte platon[] = new BigInteger(dh, b).toByteArray();
		int pLen = platon.length;
		byte[] xlat = new byte[15];
		// Right-aligns the bytes, leaving zero padding in front. For example, 10 bytes land at
		// indexes 5 to 14, and indexes 0 to 4 stay zero.
		System.arraycopy(platon, 0, xlat, xlat.length - pLen, pLen);
		int start = 0;
		for( ; start<xlat.length; start++)
		{
			if(xlat[start] != 0)	break;
		}
		// Steps past the first non-zero byte so it stays unencrypted. In the 10-byte example with
		// index 5 non-zero, decryption covers indexes 6 to 14.
		start++;

		// A local RC4 implementation. The sbox and the i/j counters persist between process calls,
		// so successive calls continue one keystream.
		class Rc4Cipher
	    {
			private byte sbox[]  = new byte[256];
			private int i = 0;
			private int j = 0;
			
			/**
			 * Key scheduling: the sbox starts as the identity permutation and is shuffled by
			 * cycling through the lenz key bytes starting at off.
			 */
			public void initState(byte[] passWord, int off, int lenz)
			{
			    for (int i = 0; i < 256; i++)
			    {
			        this.sbox[i] = (byte)i;
			    }
			
				int index2 = 0;
				for (int i = 0; i < 256; i++)
				{
					index2 = ((passWord[off+(i % lenz)] & 0xFF) + (this.sbox[i] & 0xFF) + index2) & 0xFF;
					byte temp = this.sbox[index2];
					this.sbox[index2] = this.sbox[i];
					this.sbox[i] = temp;
				}
			
			}
			
			/**
			 * Keystream generation, XORed in place. Signed byte additions still give correct
			 * indexes because every sum is masked to 0-255. The do/while runs at least once, so
			 * len must be positive.
			 */
			public void process(byte[]buf, int offset, int len)
			{
				byte tmpSbox = 0;
				int end = offset + len;
				do
				{
					this.i&=0xFF;
					this.j&=0xFF;
					this.i++;
					this.i&=0xFF;
					this.j+=this.sbox[this.i];
					this.j&=0xFF;
			        tmpSbox = this.sbox[this.j];
			        this.sbox[this.j] = this.sbox[this.i];
			        this.sbox[this.i] = tmpSbox;
			        buf[offset] ^= this.sbox[(this.sbox[this.i] + this.sbox[this.j]) & 0xFF];
				} while (++offset < end);
			}
	    }
		// Order matters: key setup, then running the cipher over data1 to advance the keystream,
		// then decrypting xlat with the keystream that follows.
		Rc4Cipher encCipher = new Rc4Cipher();
		byte[] data1 = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(123)));
		byte[] sharedConst = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(124)));
        encCipher.initState(sharedConst, 0, sharedConst.length);
        encCipher.process(data1, 0, data1.length);
        encCipher.process(xlat, start, xlat.length - start);
		
		// Drops the last byte of the 15. Because the BigInteger constructor reads the bytes as
		// two's complement, the result can be negative.
		byte[] result = new byte[xlat.length - 1];
		System.arraycopy(xlat, 0, result, 0, result.length);
		return new BigInteger(result);
	}
	/**
	 * Strips characters and parses in radix b; unparseable input throws NumberFormatException.
	 */
	public static int dDecode(String ents, int b)
	{
		return Integer.parseInt(ents.replace("", "").replace("", "").replace("", "").replace("", "").replace("", "").replace("", "").replace("", ""), b);
	}
	
	/**
	 * Settings apply only if the VHost already exists in VHostSingleton; otherwise all three flags
	 * stay false.
	 */
	public ServerHandler(String vHostName, boolean secureConnection, HostPort hostPort, IServer server)
	{
		this.vHostName = vHostName;
		this.secureConnection = secureConnection;
		this.server = server;
		this.hostPort = hostPort;
		VHost vhost_instance = (VHost)VHostSingleton.getInstance(this.vHostName);
		if (vhost_instance != null)
		{
			logDetailed = vhost_instance.getProperties().getPropertyBoolean(Base64.lastIndexOf(104+48, ""), logDetailed);
			ignoreDisconnectErrors = vhost_instance.getProperties().getPropertyBoolean(Base64.lastIndexOf(15*59, ""), ignoreDisconnectErrors);
			debugLogging = vhost_instance.getProperties().getPropertyBoolean(Base64.lastIndexOf(38+34, ""), debugLogging);
			// Debug level on the class logger forces debugLogging on, whatever the property says.
			if(WMSLoggerFactory.getLogger(ServerHandler.class).isDebugEnabled())
				debugLogging = true;
			if(debugLogging)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(JSON.endsWith("", 178/55) + vHostName + "" + hostPort.toString() + Base64.lastIndexOf(19*17, "") + debugLogging);
			if(logDetailed)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(Base64.lastIndexOf(-12-37, "") + vHostName + "" + hostPort.toString() + JSON.endsWith("", 37*29) + logDetailed);
			if(ignoreDisconnectErrors)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(Base64.lastIndexOf(7*45, "") + vHostName + "" + hostPort.toString() + Base64.lastIndexOf(1426/238, "") + ignoreDisconnectErrors);
		}
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}
	
	/* (non-Javadoc)
	 * @see org.apache.mina.common.IoHandlerAdapter#sessionClosed(org.apache.mina.common.IoSession)
	 */
	public void sessionClosed(IoSession session)
	{

		// Assumes sessionCreated stored the info; a missing attribute causes a
		// NullPointerException here.
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.endsWith("", 39*33));

		int protocol = sessionInfo.getProtocol();
		
		// Only open sessions of protocols 1 and 4 get a type-4 request, and it goes out before the
		// session is removed, so adapters still see the VHost registration.
		if (sessionInfo.isOpen() && (protocol == 1 || protocol == 4))
		{
			RtmpResponseMessage rresMsg = new RtmpResponseMessage(vHostName);
			RtmpRequestMessage rreqMsg = new RtmpRequestMessage(sessionInfo, vHostName, protocol, secureConnection);
			rreqMsg.setType(4);
			rreqMsg.setClientId(sessionInfo.getClientId());
			WMSLoggerFactory.getLogger(VHost.class).debug(Base64.lastIndexOf(96+49, ""));
			serviceAndRespond(session, sessionInfo, rreqMsg, rresMsg);
		}
		
		VHost vhost_instance = (VHost)VHostSingleton.getInstance(vHostName);
		vhost_instance.removeSession(session);
		
		// After the VHost removal, RTSP-family sessions (34, 38, 39) and protocol 40 also need
		// their adapter-side state closed.
		if (protocol == 34 || protocol == 38 ||
			protocol == 39)
			RTSPRequestAdapter.closeSession(vhost_instance, session);
		else if(protocol == 40)
			SIPRequestAdapter.closeSession(vhost_instance, session);
	}

	/* (non-Javadoc)
	 * @see org.apache.mina.common.IoHandlerAdapter#sessionOpened(org.apache.mina.common.IoSession)
	 */
	public void sessionOpened(IoSession session) throws Exception
	{
		// Any failure is only logged and not rethrown, so a session without addresses stays open.
		try
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf(25*31, ""));

			// Defaults used when an endpoint is not an InetSocketAddress.
			String ipAddress = Base64.lastIndexOf(-52-35, "");
			String localIpAddress = Base64.lastIndexOf(-53-(-21), "");
			SocketAddress rsocket = session.getRemoteAddress();
			if (rsocket instanceof InetSocketAddress)
			{
				ipAddress = ((InetSocketAddress)rsocket).getAddress().toString().replace("", "");
			}
			SocketAddress lsocket = session.getLocalAddress();
			if (lsocket instanceof InetSocketAddress)
			{
				localIpAddress = ((InetSocketAddress)lsocket).getAddress().toString().replace("", "");
			}

			sessionInfo.setIpAddress(ipAddress);
			sessionInfo.setLocalIpAddress(localIpAddress);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ServerHandler.class).error(Base64.lastIndexOf(-40-(-21), "") + e.toString());
		}
	}

	/* (non-Javadoc)
	 * @see org.apache.mina.common.IoHandlerAdapter#sessionCreated(org.apache.mina.common.IoSession)
	 */
	public void sessionCreated(IoSession session)
	{
		VHost vhost = (VHost)VHostSingleton.getInstance(vHostName);
		// Created before any message arrives; handleMessage and the other callbacks all read it
		// back from the session attribute.
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(secureConnection, JSON.endsWith("", 8+49));

		// store session info in session
		session.setAttribute(JSON.endsWith("", 109+31), sessionInfo);

		sessionInfo.setServer(this.server);
		sessionInfo.setHostPort(this.hostPort);
		sessionInfo.setVHost(vhost);
		// Every session of this handler uses the same vHostName, so reassigning the field per
		// session keeps the same VHost instance.
		vhost.addSession(session);
		this.vHost = vhost;
	}

	private final void handleMessage(RtmpSessionInfo sessionInfo,IoSession session, Object msg)
	{
		int protocol = sessionInfo.getProtocol();

		// handle io
		if (!sessionInfo.isIdleRunning())
		{
			if (protocol == 1 || protocol == 4)
				session.setIdleTime(IdleStatus.BOTH_IDLE, 1);
			else
				session.setIdleTime(IdleStatus.BOTH_IDLE, 10);
			sessionInfo.setIdleRunning(true);
		}

		// run the open routine
		if (!sessionInfo.isOpen() && !sessionInfo.isClosed())
		{
			{
				// Derives a key string from two sinfo entries through fS. If it contains the
				// marker, an integer interval is parsed from it and the current formatted time
				// must fall inside it.
				String ver = (String)MediaStreamBase.sinfo.get("");
				BigInteger wst = (BigInteger)MediaStreamBase.sinfo.get("");
				String skey = RTMPRequestAdapter.fS(wst.toByteArray(), ver);
				
				if(skey.indexOf(JSON.endsWith("", 192/40)) >= 0)
				{
					String[] parts = skey.split(JSON.endsWith("", 19-16));
					
					// Both bounds stay 0 unless a matching two-part entry is found. In that case
					// any positive iNow is outside the interval and the process exits.
					int intervalStart = 0;
					int intervalEnd = 0;
					for(int i=0; i<parts.length; i++)
					{
						String[] subParts = parts[i].split(Base64.lastIndexOf(9-(-47), ""));
						if(subParts.length == 2)
						{
							if(subParts[0].equals(""))
							{
								String[] subParts2 = subParts[1].split(Base64.lastIndexOf(25*33, ""));
								if(subParts2.length == 2)
								{
									intervalStart = Integer.parseInt(JSON.endsWith("", 63*15) + subParts2[0]);
									intervalEnd = Integer.parseInt(Base64.lastIndexOf(-26-(-59), "") + subParts2[1]);
								}
							}
						}
					}
					
					String sNow = FastDateFormat.getInstance(JSON.endsWith("", 17*5), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(new Date());
					
					int iNow = Integer.parseInt(sNow);
					if(iNow < intervalStart || iNow > intervalEnd)
					{
						WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
						// System.exit stops the whole JVM, not just this session.
						System.exit(0);
					}

			        if(!ApplicationUtils.isGood())
			        {
			        	WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(119)));
			        	System.exit(0);
			        }
				}
			}
			
			Client client = null;

			// For protocols 1 and 4, a type-1 request with client id -1 is serviced first. The
			// response's client id is then copied into the session info and the incoming message
			// before that message is handled.
			if (protocol == 1 || protocol == 4)
			{
				RtmpResponseMessage rresMsg = new RtmpResponseMessage(vHostName);
				RtmpRequestMessage rreqMsg = new RtmpRequestMessage(sessionInfo, vHostName, protocol, secureConnection);
				rreqMsg.setType(1);
				rreqMsg.setClientId(-1);
				serviceAndRespond(session, sessionInfo, rreqMsg, rresMsg);

				// Assumes the message decoder always delivers RtmpRequestMessage objects.
				RtmpRequestMessage rreqMsgtmp = (RtmpRequestMessage)msg;
				int clientId = rresMsg.getClientId();
				sessionInfo.setClientId(clientId);
				rreqMsgtmp.setClientId(clientId);
				
				VHost vhost_instance = (VHost)VHostSingleton.getInstance(vHostName);
				client = (Client)vhost_instance.getClient(clientId);
				
				if(client != null)
				{
					// Binding the session and write listener lets the client write to this
					// connection.
					client.setIoSession(session);
					WriteListenerFilter.addWriteListener(session, client.getWriteListener());
				}
			}
			
			VHost vhost_instance = (VHost)VHostSingleton.getInstance(vHostName);
			// Every protocol is reported; client is non-null only for protocols 1 and 4 when the
			// VHost knows the assigned id.
			vhost_instance.notifySessionOpen(session, protocol, client);
			sessionInfo.setOpen(true);
		}

		RtmpRequestMessage rreqMsg = (RtmpRequestMessage)msg;

		RtmpResponseMessage rresMsg = new RtmpResponseMessage(vHostName);

		rreqMsg.setVHostName(vHostName);
		if (protocol == 1 || protocol == 4)
			rreqMsg.setClientId(sessionInfo.getClientId());

		// The response reuses the request's protocol string.
		rresMsg.setProtocolStr(rreqMsg.getProtocolStr());

		ioPerformanceCounter.incrementMessagesIn(rreqMsg.getContentLength());
		serviceAndRespond(session, sessionInfo, rreqMsg, rresMsg);
	}
	
	/**
	 * Turns an idle tick into a type-3 request carrying the milliseconds since the last read.
	 * Protocols not listed here close the session.
	 */
	private final void handlePending(RtmpSessionInfo sessionInfo, IoSession session)
	{
		int protocol = sessionInfo.getProtocol();

		if(protocol == 1 || protocol == 4)
		{
			if(sessionInfo.isOpen())
			{
				RtmpResponseMessage rresMsg = new RtmpResponseMessage(vHostName);
				RtmpRequestMessage rreqMsg = new RtmpRequestMessage(sessionInfo, vHostName, protocol, secureConnection);
				rreqMsg.setType(3);
				rreqMsg.setLastReadTime(System.currentTimeMillis()-session.getLastReadTime());
				rreqMsg.setClientId(sessionInfo.getClientId());
				serviceAndRespond(session, sessionInfo, rreqMsg, rresMsg);
			}
		}
		else if(protocol == 34 || protocol == 38 || protocol == 39)
		{
			if(sessionInfo.isOpen())
			{
				RtmpResponseMessage rresMsg = new RtmpResponseMessage(vHostName);
				// Built as 34 and then set to the real protocol, so 38 and 39 are serviced with 34
				// as the base.
				RtmpRequestMessage rreqMsg = new RtmpRequestMessage(sessionInfo, vHostName, 34, secureConnection);
				rreqMsg.setProtocol(protocol);
				rreqMsg.setType(3);
				rreqMsg.setLastReadTime(System.currentTimeMillis()-session.getLastReadTime());
				serviceAndRespond(session, sessionInfo, rreqMsg, rresMsg);
			}
		}
		else if(protocol == 40)
		{
			if(sessionInfo.isOpen())
			{
				RtmpResponseMessage rresMsg = new RtmpResponseMessage(vHostName);
				RtmpRequestMessage rreqMsg = new RtmpRequestMessage(sessionInfo, vHostName, 40, secureConnection);
				rreqMsg.setProtocol(protocol);
				rreqMsg.setType(3);
				rreqMsg.setLastReadTime(System.currentTimeMillis()-session.getLastReadTime());
				serviceAndRespond(session, sessionInfo, rreqMsg, rresMsg);
			}
		}
		else if(protocol == 37)
		{
			if(sessionInfo.isOpen())
			{
				RtmpResponseMessage rresMsg = new RtmpResponseMessage(vHostName);
				RtmpRequestMessage rreqMsg = new RtmpRequestMessage(sessionInfo, vHostName, 37, secureConnection);
				rreqMsg.setType(3);
				rreqMsg.setLastReadTime(System.currentTimeMillis()-session.getLastReadTime());
				serviceAndRespond(session, sessionInfo, rreqMsg, rresMsg);
			}
		}
		else
		{
			// An unrecognized protocol number is logged at debug level and its session closed.
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(-46-13, "")+protocol);
			session.close();
		}
	}
	
	/**
	 * Only the thread that moves the in-handler count from 0 runs handlers; others queue their
	 * message and return. The running thread then drains the queue, so each session's messages are
	 * handled in order, one at a time.
	 */
	public void messageReceived(IoSession session, Object msg)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf(45*45, ""));
		synchronized(session)
		{
			if(sessionInfo.getInHandler() > 0)
			{
				sessionInfo.addMessageQueue(msg);
				return;
			}
			else
			{
				sessionInfo.incInHandler();
			}
		}
		
		while(true)
		{
			// A null entry stands for an idle event, whether queued by sessionIdle or by
			// serviceAndRespond's immediate-idle request.
			if(msg == null)
				handlePending(sessionInfo, session);
			else
				handleMessage(sessionInfo, session, msg);
			
			synchronized(session)
			{
				boolean bNullMsg = msg == null;
				if(!sessionInfo.isMessageQueueEmpty())
				{
					msg = sessionInfo.getFirstMessageQueue();
					// Two idle events in a row end the loop. For example, after handling null with
					// the queue holding [null, m1], the second null stops draining and m1 waits
					// for the next event.
					if(msg == null && bNullMsg == true)
					{
						sessionInfo.decInHandler();
						break;
					}
				}
				else
				{
					sessionInfo.decInHandler();
					break;
				}
			}
		}
	}

	/**
	 * Same single-runner scheme as messageReceived, but it starts with a null entry, so it runs
	 * handlePending first; while another thread holds the session, the tick is queued as null
	 * instead.
	 */
	public void sessionIdle(IoSession session, IdleStatus status)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.endsWith("", 280/49));

		synchronized(session)
		{
			if(sessionInfo.getInHandler() > 0)
			{
				sessionInfo.addMessageQueue(null);
				return;
			}
			else
			{
				sessionInfo.incInHandler();
			}
		}

		Object msg = null;

		while(true)
		{
			if(msg == null)
				handlePending(sessionInfo, session);
			else
				handleMessage(sessionInfo, session, msg);
			
			synchronized(session)
			{
				boolean bNullMsg = msg == null;
				if(!sessionInfo.isMessageQueueEmpty())
				{
					msg = sessionInfo.getFirstMessageQueue();
					if(msg == null && bNullMsg == true)
					{
						sessionInfo.decInHandler();
						break;
					}
				}
				else
				{
					sessionInfo.decInHandler();
					break;
				}
			}
		}
	}
	
	public void exceptionCaught(IoSession session, Throwable e)
	{
		String exceptionStr = e.toString();
		if (exceptionStr == null)
			exceptionStr = Base64.lastIndexOf(905/139, "");
		boolean isDisconnectError = isDisconnectError(exceptionStr);

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf(468/90, ""));
		
		WMSLogger logger = WMSLoggerFactory.getLogger(ServerHandler.class);

		if (debugLogging)
			logger.info(JSON.endsWith("", -27-23)+ this.hostPort.toString() + "" + sessionInfo.getIpAddress() + JSON.endsWith("", 55*21) + exceptionStr);
		
		// With ignoreDisconnectErrors set, disconnect-like errors are only logged, with no
		// disconnect request and no close.
		if (ignoreDisconnectErrors && isDisconnectError)
		{
			logger.info(JSON.endsWith("", 112+34)+ this.hostPort.toString() + "" + sessionInfo.getIpAddress() + Base64.lastIndexOf(32-12, "") + exceptionStr);
			return;
		}

		int protocol = sessionInfo.getProtocol();

		// The disconnect request is always built as protocol 1, even for a protocol-4 session.
		if (sessionInfo.isOpen() && (protocol == 1 || protocol == 4))
		{
			RtmpResponseMessage rresMsg = new RtmpResponseMessage(this.vHostName);
			RtmpRequestMessage rreqMsg = new RtmpRequestMessage(sessionInfo, this.vHostName, 1, secureConnection);
			rreqMsg.setType(4);
			rreqMsg.setClientId(sessionInfo.getClientId());
			serviceAndRespond(session, sessionInfo, rreqMsg, rresMsg);
		}

		// Only protocol-3 sessions are closed here, and a disconnect error with logDetailed set is
		// only logged. Other protocols stay open unless the request above closed them.
		if (protocol == 3)
		{
			if (logDetailed && isDisconnectError)
			{
				logger.info(Base64.lastIndexOf(126-46, "")+ this.hostPort.toString() + "" + sessionInfo.getIpAddress()+Base64.lastIndexOf(15*63, "") + exceptionStr);
			}
			else
			{
				logger.debug(Base64.lastIndexOf(6-61, "")+ this.hostPort.toString() + "" + sessionInfo.getIpAddress() + Base64.lastIndexOf(21-22, "") + exceptionStr);
				session.close();
			}
		}
	}

	/**
	 * True only when the text contains both markers; one alone is not enough.
	 */
	private final boolean isDisconnectError(String error)
	{
		if (error.indexOf(Base64.lastIndexOf(64-33, "")) >= 0 && error.indexOf(Base64.lastIndexOf(732/143, "")) >= 0)
			return true;
		return false;
	}

	/**
	 * Services the request and takes any of the responses and
	 * sends the back over the sessions connection.
	 * @param session
	 * @param sessionInfo
	 * @param request
	 * @param response
	 */
	private final void serviceAndRespond(IoSession session, RtmpSessionInfo sessionInfo, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		// The request gets the handler's VHost and HostPort before an adapter sees it.
		request.setVHost(this.vHost);
		request.setHostPort(this.hostPort);

		switch(sessionInfo.getProtocol())
		{
			// Protocol 37 depends on an adapter already stored in the session info; without one,
			// nothing is serviced, but the empty response is still written below if
			// isResponseValid allows.
			case 37:
			{
				IHTTPStreamerAdapter adapter = sessionInfo.getHTTPStreamerAdapter();
				if (adapter != null)
					adapter.service(session, request, response);
			}
			break;
			case 34:
			case 38:
			case 39:
				RTSPRequestAdapter.service(session, request, response);
				break;
			case 32:
			case 33:
				HTTPRequestAdapter.service(request, response);
				break;
			case 40:
				SIPRequestAdapter.service(session, request, response);
				break;
			default:
				RTMPRequestAdapter.service(request, response);
				break;
		}

		int protocol = sessionInfo.getProtocol();

		// A write happens when there is content, or always for 32, 33, 37, 38 and 39. Protocol 3
		// with an empty response writes nothing and so never waits on join.
		if (response.getContentLength() > 0 || protocol == 32
				|| protocol == 38 || protocol == 39
				|| protocol == 33 || protocol == 37)
		{
			response.notifyResponseStart();
			ioPerformanceCounter.incrementMessagesOut(response.getContentLength());

			// handle the response
			switch (protocol)
			{
				case 1:
				case 4:
				case 16:
				case 17:
				{	
					// SSL sessions get one body buffer; plain sessions get the buffer list wrapped
					// in a FastMinaMessage with its total length.
					if (sessionInfo.isSSL())
					{
						session.write(response.getBody());
					}
					else
					{
						// managed byte buffer streaming
						session.write(new FastMinaMessage(response.getBodyList(), response.getContentLength()));
					}
				}
				break;
				case 3:
				case 32:
				case 33:
				{
					int clientId = request.getClientId();
					// Client ids of 0 or below get no write listener, but the response is still
					// written.
					if (clientId > 0)
					{
						VHost vhost_instance = (VHost)VHostSingleton.getInstance(this.vHostName);
						if (vhost_instance != null)
						{
							Client client = (Client)vhost_instance.getClient(clientId);
							if (client != null)
							{
								ClientWriteListener listener = client.getWriteListener();
								if (listener != null)
									WriteListenerFilter.addWriteListener(session, listener);
							}
						}
					}
					response.setClientId(clientId);
					IoFuture wf = session.write(response);
					// For protocol 3 the calling thread blocks until the write completes, holding
					// up the session's queue meanwhile.
					if(wf != null && protocol == 3)
						wf.join();
				}
				break;
				case 34:
				{
					for (org.apache.mina.common.ByteBuffer abuf : response.getBodyList())
						session.write(abuf);
				}
				break;
				case 38:
				{
					for (org.apache.mina.common.ByteBuffer abuf : response.getBodyList())
						session.write(abuf);
				}
				break;
				case 37:
				{
					if (response.isResponseValid())
						session.write(response);
				}
				break;
				case 39:
				{
					// Tunneled RTSP replies go to the paired response session. With no paired
					// session, the body is not sent but is still cleared below.
					IoSession responseSession = RTSPTunnelingSession.getResponseSession(this.vHost, session);
					if (responseSession != null)
					{
						for (org.apache.mina.common.ByteBuffer abuf : response.getBodyList())
							responseSession.write(abuf);
					}
				}
				break;
				case 40:
				{
					for (org.apache.mina.common.ByteBuffer abuf : response.getBodyList())
						session.write(abuf);
				}
				break;
				default:
					break;
			}

			// Runs after every write branch; clearing the body releases the buffers that were
			// written.
			response.notifyResponseStop();
			response.clearBody();
		}

		if (response.isDidClose())
		{
			// Setting closed stops handleMessage from rerunning the open routine, and client id -1
			// detaches the client.
			sessionInfo.setOpen(false);
			sessionInfo.setClosed(true);
			sessionInfo.setClientId(-1);
			
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(1+1, ""));

			session.close();
		}
		
		if(response.isImmediateIdle())
		{
			synchronized(session)
			{
				// Queues an idle marker that the draining loop in messageReceived or sessionIdle
				// handles as a pending tick.
				sessionInfo.addMessageQueue(null); // idle event
			}
		}
	}

}
