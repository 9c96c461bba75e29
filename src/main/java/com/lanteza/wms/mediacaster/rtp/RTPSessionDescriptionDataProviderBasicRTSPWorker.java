/*
 * Drives one RTSP client session over a MINA IoSession and turns the server's answers into a
 * rewritten session description for an RTP media caster. doConnect parses the URL and opens the
 * socket, onOpen sends the first request, and every request is stored in pendingRequests under its
 * CSeq so that handleResponse can match the server's reply to it. handleRequestResponse advances a
 * fixed chain: it retries after a 401, sends a follow-up to the initial request, parses the
 * returned body into tracks, sets up each track in turn, and finally calls buildSDPData. Received
 * bytes are queued by onMessage and decoded either as '$'-framed interleaved data mixed with RTSP
 * text (transportMode 1) or as RTSP text only. sessionStart, doIdle and close then start the
 * media, send keep-alive requests and end the session.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.RTCPUtils;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;

public class RTPSessionDescriptionDataProviderBasicRTSPWorker
{
	/**
	 * Minimum size of the accumulation buffer that decodeMessage allocates; a larger first chunk
	 * gets a buffer of its own size instead.
	 */
	public static final int MSGBUFFER_SIZE = 2048;
	
	/**
	 * Eleven names; the constructor lower-cases each of them into commandNames.
	 */
	public static final String[] RTSP_COMMANDS = { JSON.endsWith("", 278 / 67),
			JSON.endsWith("", 1589 / 235),
			Base64.lastIndexOf(117 + 105, ""),
			Base64.lastIndexOf(1136 / 196, ""), JSON.endsWith("", 1017 / 243),
			JSON.endsWith("", -64 - -26),
			Base64.lastIndexOf(435 / 117, ""), JSON.endsWith("", -22 + 64),
			Base64.lastIndexOf(-52 - -14, ""),
			JSON.endsWith("", -42 - -37), JSON.endsWith("", -16 - -31) };

	private IApplicationInstance appInstance = null;
	private String sdpData = null;
	private String bodyText = null;
	private String originalUrl = null;
	private String requestUrl = null;
	private RTPSessionDescriptionDataProviderBasicRTSPConnection connection = null;
	private IoSession session = null;
	private RTPSessionDescriptionDataProviderBasicRTSPHandler handler = null;
	/**
	 * CSeq for the next outgoing request; every request sender stores the request under this value
	 * in pendingRequests and then increments it, so sequence numbers rise by one per request.
	 */
	private int nextCSeq = 1;
	/**
	 * Accumulation buffer for non-interleaved input: bytes from pendingStart up to pendingEnd are
	 * received but not yet consumed by parseResponses. It is set to null once everything has been
	 * consumed.
	 */
	private byte[] pendingBytes = null;
	private int pendingEnd = 0;
	private int pendingStart = 0;
	/**
	 * Requests that are still awaiting a reply, keyed by CSeq. handleResponse looks replies up
	 * here and drops the contiguous run of lower CSeqs once a reply arrives.
	 */
	private TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest> pendingRequests = new TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest>();
	/**
	 * Track ids in the order they are set up; nextTrackIndex points at the next one to send a
	 * setup request for, and buildSDPData emits tracks in this order.
	 */
	private List<String> trackIds = new ArrayList<String>();
	/**
	 * Every parsed track, including the session-level pseudo-track created first in the
	 * description branch, which holds the lines seen before the first media section.
	 */
	private Map<String, RTSPTrack> tracksById = new HashMap<String, RTSPTrack>();
	/**
	 * Never reset, so it only moves forward through trackIds during one session.
	 */
	private int nextTrackIndex = 0;
	private String sessionId = null;
	/**
	 * Timeout taken from the first reply that carries a session id; buildSDPData halves it to get
	 * the keep-alive interval when it is positive.
	 */
	private int sessionTimeout = 0;
	/**
	 * Fallback keep-alive interval, used only when the server gives no positive session timeout.
	 */
	private int validationFrequency = 15000;
	private boolean filterUnknownTracks = false;
	private boolean removeUserInfo = true;
	private String bindIpAddress = null;
	private int blockSize = 0;
	/**
	 * First port of every UDP port pair taken from the RTPContext for non-multicast setups; close
	 * returns each one and clears the list.
	 */
	private List<Integer> udpPortPairs = new ArrayList<Integer>();
	
	private Set<String> commandNames = new HashSet<String>();
	
	private RTPSessionDescriptionDataProviderBasic provider = null;
	/**
	 * Stays -1 until buildSDPData succeeds; doIdle sends no keep-alive requests while it is not
	 * positive.
	 */
	private long lastKeepAliveTime = -1;
	private int keepAliveIntervalMs = 30000;
	/**
	 * User info taken from the connect URL. It supplies the credentials when a 401 arrives, and
	 * basic authentication encodes it unchanged.
	 */
	private String userInfo = null;
	private boolean useContentBase = true;
	private boolean urlDecodeAuth = true;
	private boolean authUseFullUri = false;

	/**
	 * Trailing bytes of an incomplete interleaved frame or RTSP message; they are placed in front
	 * of the next chunk that decodeMessageInterleaved receives.
	 */
	private RtmpLeftover leftover = null;
	/**
	 * Counts interleaved setups; setup n asks for channels 2n and 2n+1.
	 */
	private int interleaveCounter = 0;
	private RTPSession rtpSession = null;
	/**
	 * Maps interleaved channel numbers to the handler for that RTP or RTCP stream; sessionStart
	 * fills it and close clears it.
	 */
	private Map<Integer, TrackHolder> interleavedTracks = new HashMap<Integer, TrackHolder>();
	/**
	 * Packets collected while this object's lock is held and delivered by onMessage after the lock
	 * is released; the play branch also adds generated sender reports here.
	 */
	private List<PenndingInterleaveMessage> pendingInterleaved = new ArrayList<PenndingInterleaveMessage>();
	private String contentBase = null;
	
	private boolean debugEnabled = false;
	private int authNonceCounter = 1; 
	private boolean resendAuthHeader = true;
	/**
	 * Set after a successful 401 retry when resendAuthHeader is on, so every later request carries
	 * a recomputed authentication header.
	 */
	private AuthInfo authInfo = null;
	
	private String defaultAudioRtpMap = null;
	private String defaultVideoRtpMap = null;

	// 1 = interleaved over the RTSP connection, 2 = separate UDP ports
	private int transportMode = 2;
	
	private MediaCaster mediaCaster = null;
	
	private boolean streamVideoTrack = true;
	private boolean streamAudioTrack = true;
	private Map<String, String> trackUrlToId = new HashMap<String, String>();
	
	/**
	 * Guarded by bufferLock; true while one thread is draining bufferQueue, so other callers only
	 * enqueue their buffers.
	 */
	private boolean messageProcessing = false;
	private Object bufferLock = new Object();
	private List<ByteBuffer> bufferQueue = new ArrayList<ByteBuffer>();
	
	/**
	 * One media section of the parsed description: its raw lines, the addresses and ports taken
	 * from the body, and the transport header the server returned for its setup request. The
	 * transport values are parsed from that header the first time a getter that checks parsed is
	 * called.
	 */
	class RTSPTrack
	{
		public String trackId = null;
		public List<String> lines = new ArrayList<String>();

		private boolean parsed = false;
		public String transport = null;
		private int clientPort = 0;
		private int clientCPort = 0;
		private long ssrc = 0L;
		private String ssrcStr = null;
		private String destination = null;
		private String mode = null;
		private boolean multicast = false;
		private int ttl = -1;
		private int lowerTransport = 0;
		private String url = null;

		/**
		 * Does not trigger parsing, so it stays null until one of the other getters has run
		 * parseTransportHeader.
		 */
		public String getSSRCStr()
		{
			return ssrcStr;
		}
		
		public long getSSRC()
		{
			if (!parsed)
				parseTransportHeader();
			return ssrc;
		}
		
		public int getClientPort()
		{
			if (!parsed)
				parseTransportHeader();
			return clientPort;
		}
		
		public int getClientCPort()
		{
			if (!parsed)
				parseTransportHeader();
			return clientCPort;
		}
		
		public String getDestination()
		{
			if (!parsed)
				parseTransportHeader();
			return destination;
		}
		
		public String getMode()
		{
			if (!parsed)
				parseTransportHeader();
			return mode;
		}
		
		public boolean isMulticast()
		{
			if (!parsed)
				parseTransportHeader();
			return multicast;
		}
		
		/**
		 * Returns the TTL taken from the description body; the transport header is not consulted,
		 * so no parse is triggered.
		 */
		public int getTTL()
		{
			return ttl;
		}
		
		/**
		 * Splits the transport header on a separator constant. The first entry selects
		 * lowerTransport, with the second check winning when both match, and each entry then fills
		 * the SSRC, destination, mode or client port pair. The SSRC text is hex-decoded into a
		 * long. A port pair that fails to parse leaves both ports unchanged. Any exception is only
		 * logged, and parsed is still set, so the header is parsed at most once.
		 */
		private final void parseTransportHeader()
		{
			try
			{
				if (transport != null)
				{
					String transportList[] = transport.split(JSON.endsWith("", 65 + 54));
					if (transportList.length > 0)
					{
						String transportMode = transportList[0].trim();
						if (transportMode.indexOf(JSON.endsWith("", 52 - -22)) >= 0)
						{
							lowerTransport = 2;
						}
						if (transportMode.indexOf(Base64.lastIndexOf(1047 / 236, "")) >= 0)
						{
							lowerTransport = 1;
						}
					}
					
					for (int i = 0; i < transportList.length; i++)
					{
						String param = transportList[i].trim();
						if (param.equalsIgnoreCase(JSON.endsWith("", 562 / 127)))
							multicast = true;
						else if (param.startsWith(JSON.endsWith("", 42 - -36)))
						{
							int pos = param.indexOf("");
							if (pos < 0)
								pos = param.indexOf("");
							if (pos >= 0)
							{
								ssrcStr = param.substring(pos+1);
								byte ssrcBytes[] = BufferUtils.decodeHexString(ssrcStr);
								if (ssrcBytes != null)
								{
									ssrc = BufferUtils.byteArrayToLong(ssrcBytes, 0, ssrcBytes.length);
								}
							}
						}
						else if (param.startsWith(JSON.endsWith("", 35 * 47)))
						{
							int pos = param.indexOf("");
							if (pos < 0)
								pos = param.indexOf("");
							if (pos >= 0)
							{
								destination = param.substring(pos+1);
							}
						}
						else if (param.startsWith(Base64.lastIndexOf(264 / 56, "")))
						{
							int pos = param.indexOf("");
							if (pos < 0)
								pos = param.indexOf("");
							if (pos >= 0)
							{
								mode = param.substring(pos+1);
							}
						}
						else if (param.startsWith(JSON.endsWith("", 1413 / 216)))
						{
							int pos = param.indexOf("");
							if (pos < 0)
								pos = param.indexOf("");
							if (pos >= 0)
							{
								String portStr = param.substring(pos+1);								
								pos = portStr.indexOf("");
								if (pos >= 0)
								{
									String p1 = portStr.substring(0, pos);
									String p2 = portStr.substring(pos+1);
									try
									{
										clientPort = Integer.parseInt(p1);
										clientCPort = Integer.parseInt(p2);
									}
									catch (Exception ex)
									{}
								}
							}
						}
						else if (param.startsWith(Base64.lastIndexOf(35 * 19, "")))
						{
							// When the first entry selected lowerTransport 2, this port parameter
							// is only logged and its ports are not used.
							if (lowerTransport == 2)
							{
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.lastIndexOf(319 / 49, "")+transport);
							}
							else
							{
								int pos = param.indexOf("");
								if (pos < 0)
									pos = param.indexOf("");
								if (pos >= 0)
								{
									String portStr = param.substring(pos+1);								
									pos = portStr.indexOf("");
									if (pos >= 0)
									{
										String p1 = portStr.substring(0, pos);
										String p2 = portStr.substring(pos+1);
										try
										{
											clientPort = Integer.parseInt(p1);
											clientCPort = Integer.parseInt(p2);
										}
										catch (Exception ex)
										{}
									}
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.lastIndexOf(62 - 57, "")+e.toString());
			}
			
			parsed = true;
		}
	}

	/**
	 * Holds the handler for one interleaved channel; firstPacket makes sure the first packet on
	 * each channel is logged only once.
	 */
	class TrackHolder
	{
		boolean firstPacket = true;
		IRTPMessageHandler handler = null;
		
		public TrackHolder(IRTPMessageHandler handler)
		{
			this.handler = handler;
		}
	}

	/**
	 * Refers to a slice of a shared byte array and does not copy it, so the array must stay
	 * unchanged until onMessage hands the slice to its handler.
	 */
	class PenndingInterleaveMessage
	{
		byte data[] = null;
		int offset = 0;
		int length = 0;
		IRTPMessageHandler handler = null;
	}

	/**
	 * Credentials and challenge values kept from the last successful 401 retry, used to
	 * authenticate every later request.
	 */
	class AuthInfo
	{
		String command = null;
		String uri = null;
		String username = null;
		String password = null;
		String realm = null;
		String nonce = null;
		String opaque = null;
		String nonceCount = null;
		String clientNonce = null;
		
		String basicAuthHeader = null;
		
		/**
		 * A stored basic header is returned unchanged. Otherwise a digest response is recomputed
		 * for this command and target with a fresh nonce count, which is the shared
		 * authNonceCounter zero-padded to eight digits (counter 7 gives 00000007) and then
		 * incremented. The uri is rebuilt from the target without user info, as the full URI or as
		 * the path alone depending on authUseFullUri. If the target cannot be parsed, the previous
		 * uri is kept.
		 */
		public String getResponse(String command, String target)
		{
			String s = "";
			if (basicAuthHeader != null)
				s = basicAuthHeader;
			else
			{
				try
				{
					URI u = new URI(target);
					URI u2 = new URI(u.getScheme(), null, u.getHost(), u.getPort(), u.getPath(), u.getQuery(), u.getFragment());
					if (authUseFullUri)
						uri = u2.toString();
					else
						uri = u.getPath();
				}
				catch (Exception e)
				{
				}
				
				nonceCount = authNonceCounter+"";
				while(nonceCount.length() < 8)
					nonceCount = "0"+nonceCount;
				authNonceCounter++;
				
				this.command = command;
				
				String response = MD5DigestUtils.generateAuth(command, uri, username, password, realm, nonce, opaque, nonceCount, clientNonce);
	
				s += Base64.lastIndexOf(960 / 225, "") + username;
				s += Base64.lastIndexOf(63 * 29, "") + realm;
				s += JSON.endsWith("", 63 - -31) + nonce;
				s += JSON.endsWith("", 69 + 49) + uri;
	
				// The opaque value, nonce count and client nonce are added only when the challenge
				// had an opaque value, matching the way handleRequestResponse generated them.
				if (opaque != null)
				{
					s += Base64.lastIndexOf(27 * 13, "") + opaque;
					s += Base64.lastIndexOf(-23 - 47, "") + nonceCount;
					s += Base64.lastIndexOf(45 * 37, "") + clientNonce;
				}
				
				s += Base64.lastIndexOf(86 - 63, "") + response;
	
				s = JSON.endsWith("", 37 + 1)+s;
			}
			
			return s;
		}
	}
	
	/**
	 * Settings are applied in layers: first the application's media caster properties, then the
	 * transport mode of an RTPMediaCaster, then an explicit boolean property (true gives
	 * interleaved mode 1, false gives mode 2), and last the context passed in, which overrides all
	 * of them.
	 */
	public RTPSessionDescriptionDataProviderBasicRTSPWorker(RTPSessionDescriptionDataProviderBasic provider, IApplicationInstance appInstance, RTPSessionDescriptionDataProviderBasicRTSPContext props)
	{
		this.provider = provider;
		this.appInstance = appInstance;
		this.mediaCaster = provider.getMediaCaster();
		
		connection = RTPSessionDescriptionDataProviderBasicRTSPConnection.getInstance();
		
		handler = new RTPSessionDescriptionDataProviderBasicRTSPHandler(this);
		
		WMSProperties props2 = appInstance.getMediaCasterProperties();
		if (props2 != null)
		{
			RTPSessionDescriptionDataProviderBasicRTSPContext context = new RTPSessionDescriptionDataProviderBasicRTSPContext();
			context.loadSettings(props2);
			applyContext(context);

			if (mediaCaster instanceof RTPMediaCaster)
			{
				transportMode = ((RTPMediaCaster)mediaCaster).getRTPRequestTransportMode();
			}

			if (props2.containsKey(JSON.endsWith("", 506 / 140)))
			{
				if (props2.getPropertyBoolean(JSON.endsWith("", 126 - 98), false))
				{
					transportMode = 1;
				}
				else
				{
					transportMode = 2;
				}
			}
		}

		applyContext(props);

		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class);
		if (logger.isDebugEnabled())
			debugEnabled = true;


		for(int i = 0; i < RTSP_COMMANDS.length; i++)
			commandNames.add(RTSP_COMMANDS[i].toLowerCase());
	}
	
	/**
	 * Each current field value is passed to the matching context setting's get call and replaced
	 * by the result. Because the constructor calls this twice, the second call receives the values
	 * produced by the first.
	 */
	private final void applyContext(RTPSessionDescriptionDataProviderBasicRTSPContext context)
	{
		if (context == null)
			return;
		
		this.transportMode = context.rtpRequestTransportMode.get(this.transportMode);
		this.validationFrequency = context.rtspValidationFrequency.get(this.validationFrequency);
		this.bindIpAddress = context.rtspBindIpAddress.get(this.bindIpAddress);
		this.blockSize = context.rtspBlockSize.get(this.blockSize);
		this.useContentBase = context.rtspUseContentBase.get(this.useContentBase);
		this.filterUnknownTracks = context.rtspFilterUnknownTracks.get(this.filterUnknownTracks);
		this.debugEnabled = context.debugRTSPSession.get(this.debugEnabled);
		this.urlDecodeAuth = context.rtspURLDecodeAuthentication.get(this.urlDecodeAuth);
		this.removeUserInfo = context.rtspRemoveUserInfo.get(this.removeUserInfo);
		this.authUseFullUri = context.rtspAuthenticationUseFullURI.get(this.authUseFullUri);
		this.resendAuthHeader = context.rtspResendAuthenticationHeader.get(this.resendAuthHeader);
		this.streamVideoTrack = context.rtspStreamVideoTrack.get(this.streamVideoTrack);
		this.streamAudioTrack = context.rtspStreamAudioTrack.get(this.streamAudioTrack);
		this.defaultAudioRtpMap = context.rtspDefaultAudioRTPMap.get(this.defaultAudioRtpMap);
		this.defaultVideoRtpMap = context.rtspDefaultVideoRTPMap.get(this.defaultVideoRtpMap);
	}
	
	/**
	 * Writes at info level when debug is off, so the debugEnabled flag set from the context still
	 * produces output.
	 */
	public void logDebug(String s)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class);
		if (logger.isDebugEnabled())
			logger.debug(s);
		else
			logger.info(s);
	}
	
	public void logDebug(WMSLogger logger, String s)
	{
		if (logger.isDebugEnabled())
			logger.debug(s);
		else
			logger.info(s);
	}
	
	/**
	 * Builds the keep-alive request for doIdle: same target, next CSeq, the stored authentication
	 * and session id. It is recorded as pending so that its reply is matched and not logged as
	 * unknown.
	 */
	public synchronized void sendPing()
	{
		try
		{
			RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();

			request.setCommand(Base64.lastIndexOf(19 + 68, ""));
			request.setTarget(requestUrl);
			request.setCSeq(nextCSeq);
			
			if (authInfo != null)
				request.addHeader(JSON.endsWith("", -53 - -32), authInfo.getResponse(request.getCommand(), request.getTarget()));

			if (sessionId != null)
			{
				request.addHeader(Base64.lastIndexOf(52 - 22, ""), sessionId);
			}


			pendingRequests.put(new Integer(nextCSeq), request);
			nextCSeq++;

			provider.rtspMessageHook(request);
			
			byte message[] = request.getMessage();
			
			if (debugEnabled)
				logDebug(Base64.lastIndexOf(13 * 25, "")+request.getCommand());

			session.write(ByteBuffer.wrap(message));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.lastIndexOf(826 / 160, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Clears any authentication left from an earlier connection and sends the first request. The
	 * request is flagged as initial so that its reply triggers the follow-up request in
	 * handleRequestResponse. The session is registered with the singleton even if sending failed.
	 */
	public void onOpen(IoSession session)
	{
		try
		{
			synchronized (this)
			{
				authInfo = null;

				RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				request.setCommand(JSON.endsWith("", -42 - 45));
				request.setTarget(requestUrl);
				request.setCSeq(nextCSeq);
				request.setInitialReq(true);
				pendingRequests.put(new Integer(nextCSeq), request);
				nextCSeq++;
	
				provider.rtspMessageHook(request);
				
				byte message[] = request.getMessage();
				
				if (debugEnabled)
					logDebug(Base64.lastIndexOf(21 + 8, "")+request.getCommand()+""+requestUrl+"\n"+request.toString());
				
				session.write(ByteBuffer.wrap(message));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.endsWith("", 82 - 31)+e.toString());
			e.printStackTrace();
		}
        
        RTPSessionDescriptionDataProviderBasicRTSPSingleton.addSession(requestUrl, session);
	}
	
	/**
	 * Clearing the field stops doIdle and close from writing to a closed connection.
	 */
	public void onClose(IoSession session)
	{
		synchronized (this)
		{
			this.session = null;
		}
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(JSON.endsWith("", 91 - 45));
        
        RTPSessionDescriptionDataProviderBasicRTSPSingleton.removeSession(requestUrl, session);
	}

	/**
	 * Serialises decoding across I/O threads. Each buffer is queued, and only the thread that
	 * finds messageProcessing false drains the queue, oldest first, so chunks are decoded in
	 * arrival order and never at the same time. Interleaved packets are delivered outside this
	 * object's lock so that media handlers do not hold it.
	 */
	public void onMessage(IoSession session, ByteBuffer message)
	{
		ByteBuffer msgbuf = null;
		synchronized (bufferLock)
		{
			bufferQueue.add(message);
			if (!messageProcessing)
			{
				msgbuf = bufferQueue.remove(0);
				messageProcessing = true;
			}
			else
				return;
		}
		
		while (true)
		{
			if (transportMode == 1)
			{
				synchronized (this)
				{
					decodeMessageInterleaved(session, msgbuf);
				}
				
				// pendingInterleaved is filled by decodeMessageInterleaved and by the play branch;
				// it is cleared after every chunk.
				for(PenndingInterleaveMessage msg : pendingInterleaved)
				{
					msg.handler.handleMessage(null, msg.data, msg.offset, msg.length);
				}
				pendingInterleaved.clear();
			}
			else
			{
				synchronized (this)
				{
					decodeMessage(session, msgbuf);
				}
			}
			
			synchronized (bufferLock)
			{
				if (bufferQueue.size() > 0)
					msgbuf = bufferQueue.remove(0);
				else
				{
					messageProcessing = false;
					break;
				}
			}
		}
	}
	
	/**
	 * Walks the chunk, with any leftover bytes placed in front. A '$' byte starts a frame: byte 1
	 * is the channel and bytes 2 and 3 give a big-endian payload length, so 24 00 01 2C is channel
	 * 0 with 300 bytes and needs 304 bytes in total. Anything else is read as an RTSP message
	 * whose size comes from quickParseHeader. An incomplete frame or message ends the walk, and
	 * its bytes are kept in leftover.
	 */
	public void decodeMessageInterleaved(IoSession session, ByteBuffer message)
	{
		byte data[] = message.array();
		int dataLen = message.limit();
		int start = 0;
		
		if (leftover != null)
		{
			RtmpLeftover lo = leftover;
			leftover = null;
			byte[] data2 = new byte[dataLen + lo.len];
			System.arraycopy(lo.buffer, lo.offset, data2, 0, lo.len);
			System.arraycopy(data, 0, data2, lo.len, dataLen);
			data = data2;
			dataLen = data2.length;
		}

		while(true)
		{
			if (data[start] == (byte)'$')
			{
				if ((dataLen - start) < 4)
					break;
				int packetLen = (int)(((data[start+2] & 0xff) << 8) + (data[start+3] & 0xff));
				if ((dataLen - start) < (packetLen + 4))
					break;

				int channel = (int)(data[start+1] & 0xff);
				// Frames on channels without a registered track are skipped but still consumed.
				TrackHolder track = interleavedTracks.get(new Integer(channel));
				if (track != null)
				{
					PenndingInterleaveMessage pmsg = new PenndingInterleaveMessage();
					pmsg.data = data;
					pmsg.offset = start+4;
					pmsg.length = packetLen;
					pmsg.handler = track.handler;
					pendingInterleaved.add(pmsg);
					
					if (track.firstPacket)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.lastIndexOf(35 + 74, "")+channel);
						track.firstPacket = false;
					}
				}
				
				start += (packetLen + 4);
				if (start < dataLen)
					continue;
			}
			else
			{
				int hdrinfo[] = RTSPRequestMessage.quickParseHeader(data, start, dataLen - start);
				if (hdrinfo == null)						
					break;
				if ((dataLen - start) < (hdrinfo[0] + hdrinfo[1]))
					break;
	
				// Runs one message at a time, because only hdrinfo[0] + hdrinfo[1] bytes are
				// handed to parseResponses.
				parseResponses(session, data, start, hdrinfo[0] + hdrinfo[1]);
	
				start += (hdrinfo[0] + hdrinfo[1]);
				if (start < dataLen)
					continue;
			}
			break;
		}
		
		if (start < dataLen)
		{
			// The rest is copied so that leftover never shares the array that queued packets still
			// refer to.
			byte[] leftoverBytes = new byte[dataLen - start];
			System.arraycopy(data, start, leftoverBytes, 0, dataLen - start);
			RtmpLeftover tmpleftover = new RtmpLeftover();
			tmpleftover.buffer = leftoverBytes;
			tmpleftover.offset = 0;
			tmpleftover.len = leftoverBytes.length;
			leftover = tmpleftover;
		}
	}
	
	/**
	 * Appends the chunk to pendingBytes and lets parseResponses take as many complete messages as
	 * it can. The buffer grows to exactly the needed size (2000 bytes held plus 100 arriving in a
	 * 2048 buffer gives a 2100-byte array). Consumed bytes at the front are not moved, and the
	 * buffer is discarded only once everything in it has been consumed.
	 */
	public synchronized void decodeMessage(IoSession session, ByteBuffer message)
	{
		try
		{
			if (message == null)
				return;
			
			int size = message.remaining();
			
			if (pendingBytes == null)
			{
				pendingStart = 0;
				pendingEnd = 0;
				pendingBytes = new byte[Math.max(MSGBUFFER_SIZE, size)];
			}
			
			if (pendingEnd + size > pendingBytes.length)
			{
				byte[] tmpBuffer = new byte[pendingEnd + size];
				System.arraycopy(pendingBytes, 0, tmpBuffer, 0, pendingEnd);
				pendingBytes = tmpBuffer;
			}
		
			message.get(pendingBytes, pendingEnd, size);
			pendingEnd += size;
			
			int parsed = parseResponses(session, pendingBytes, pendingStart, pendingEnd-pendingStart);
			
			pendingStart += parsed;
			if (pendingStart == pendingEnd)
			{
				pendingStart = 0;
				pendingEnd = 0;
				pendingBytes = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.endsWith("", 3 + 16) + e.toString());
		}
	}
	
	/**
	 * Splits complete messages off the front until getResponseLength returns 0 or more than
	 * remains. It returns the number of bytes consumed. A parse exception stops the split, but the
	 * responses already parsed are still handled, and only after all splitting is done.
	 */
	private final int parseResponses(IoSession session, byte[] data, int start, int length)
	{
		int numParsed = 0;
		List<RTPSessionDescriptionDataProviderBasicRTSPResponse> responses = new ArrayList<RTPSessionDescriptionDataProviderBasicRTSPResponse>();
		try
		{
			while(true)
			{
				int rtspResponseLength = RTPSessionDescriptionDataProviderBasicRTSPResponse.getResponseLength(data, start, length);
				if (rtspResponseLength == 0 || rtspResponseLength > length)
					break;
				
				RTPSessionDescriptionDataProviderBasicRTSPResponse response = new RTPSessionDescriptionDataProviderBasicRTSPResponse();
				response.setLoggingContext(contentBase == null ? JSON.endsWith("", 21 * 31) : contentBase);
	
				response.parseMessage(data, start, rtspResponseLength);
				
				responses.add(response);
				
				start += rtspResponseLength;
				length -= rtspResponseLength;
				numParsed += rtspResponseLength;
				
				if (length == 0)
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.lastIndexOf(21 - -6, "") + e.toString());
		}
		
		try
		{
			for(RTPSessionDescriptionDataProviderBasicRTSPResponse response : responses)
			{	
				handleResponse(session, response);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.lastIndexOf(92 + 29, "") + e.toString());
		}
		
		return numParsed;
	}
	
	/**
	 * Rejects replies without a valid CSeq and adopts the first session id seen. A message whose
	 * protocol matches the constant is treated as a request from the server: a reply is built with
	 * its command, the same CSeq, the session id and any stored authentication.
	 */
	private final void handleResponse(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPResponse response)
	{
		try
		{
			int cseq = response.getCSeq();
			if (cseq < 0)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.endsWith("", 47 * 27));
				return;
			}
			
			String protocol = response.getProtocol();
			
			WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
			
			if (debugEnabled)
				logDebug(logger, JSON.endsWith("", 93 + 112)+response.toString());
			
			if (protocol.equalsIgnoreCase(JSON.endsWith("", 41 * 17)))
			{
				if (sessionId == null)
				{
					String tmpSessionId = response.getSessionId();
					if (tmpSessionId != null)
					{
						sessionId = tmpSessionId;
						sessionTimeout = response.getSessionTimeout();
					}
				}
				
				RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				request.setCommand(response.getResponse());
				request.setTarget(JSON.endsWith("", -38 - 18));
				request.setProtocol(JSON.endsWith("", 9 * 21));
				
				if (sessionId != null)
					request.addHeader(JSON.endsWith("", -41 - -25), sessionId);
				
				if (authInfo != null)
					request.addHeader(Base64.lastIndexOf(59 * 27, ""), authInfo.getResponse(request.getCommand(), request.getTarget()));
				
				request.setCSeq(response.getCSeq());
				
				provider.rtspMessageHook(request);
				
				if (debugEnabled)
					logDebug(logger, JSON.endsWith("", 121 - 120)+request.getCommand()+" "+request.getTarget()+" "+request.getProtocol()+Base64.lastIndexOf(71 - 38, "")+response.getCSeq()+JSON.endsWith("", 39 * 47)+sessionId);
				
				session.write(ByteBuffer.wrap(request.getMessage()));
			}
			else
			{
				// After a reply is handled, every pending entry directly below its CSeq is removed
				// until a gap is found: with 3, 4 and 5 pending, a reply to 5 removes 4 and 3. The
				// entry itself stays and is marked handled.
				RTPSessionDescriptionDataProviderBasicRTSPRequest request = pendingRequests.get(new Integer(cseq));
				
				if (request != null)
				{
					handleRequestResponse(session, request, response);
					cseq -= 1;
					while(pendingRequests.remove(new Integer(cseq)) != null)
						cseq -= 1;
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.endsWith("", 47 * 55)+cseq);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.endsWith("", 62 - 59)+e.toString());
		}
	}
	
	/**
	 * Moves the session along according to which request this reply belongs to. A reply is acted
	 * on only once, since setHandled is applied at the end of every branch, including the 401
	 * ones.
	 */
	@SuppressWarnings("unchecked")
	private final void handleRequestResponse(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPRequest request, RTPSessionDescriptionDataProviderBasicRTSPResponse response)
	{
		try
		{
			if (debugEnabled)
				logDebug(JSON.endsWith("", 53 * 53)+request.getCommand()+JSON.endsWith("", 9 - -9)+response.getHeader(Base64.lastIndexOf(39 * 27, ""))+JSON.endsWith("", -53 - 54)+response.getStatus()+JSON.endsWith("", 91 + 67)+request.isHandled());
	
			if (request.isHandled())
				return;
	
			int status = response.getStatus();
			
			if (sessionId == null)
			{
				String tmpSessionId = response.getSessionId();
				if (tmpSessionId != null)
				{
					sessionId = tmpSessionId;
					sessionTimeout = response.getSessionTimeout();
				}
			}
			
			RTPContext rtpContext = appInstance.getVHost().getRTPContext();
			
			// A 401 is retried at most once per request: a request that was already an auth retry,
			// or a missing userInfo, only produces a warning.
			if (status == 401)
			{
				if (request.isAuthResponse())
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.lastIndexOf(643 / 174, "")+status+JSON.endsWith("", 238 / 79));
				}
				else if (this.userInfo == null)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(JSON.endsWith("", 103 - 45)+status+JSON.endsWith("", 298 / 86));
				}
				else
				{
					int pos = this.userInfo.indexOf("");
					String username = this.userInfo;
					String password = "";
					if (pos >= 0)
					{
						password = this.userInfo.substring(pos +1);
						username = this.userInfo.substring(0, pos);
					}
					
					// Only the split username and password are URL-decoded; basic authentication
					// below still encodes the raw userInfo.
					if (urlDecodeAuth)
					{
						if (password != null)
							try { password = URLDecoder.decode(password, Base64.lastIndexOf(-55 - 43, "")); } catch(Exception e) {}
						if (username != null)
							try { username = URLDecoder.decode(username, Base64.lastIndexOf(488 / 103, "")); } catch(Exception e) {}
					}
					
					List<String> authHeaders = response.getHeaderList(JSON.endsWith("", -7 - -24));
					String digestAuthHeader = null;
					String basicAuthHeader = null;
					String basicAuthHeaderFinal = null;
					// The last digest-type and the last basic-type challenge are kept, and digest
					// is used when both exist; basicAuthHeaderFinal keeps the last header of
					// either kind for the warning.
					for(String authHeader : authHeaders)
					{
						if (authHeader.toLowerCase().startsWith(Base64.lastIndexOf(42 - -4, "")))
							digestAuthHeader = authHeader;
						else if (authHeader.toLowerCase().startsWith(Base64.lastIndexOf(51 - 40, "")))
							basicAuthHeader = authHeader;
						basicAuthHeaderFinal = authHeader;
					}
					
					if (digestAuthHeader != null)
					{
						Map<String,String> authValues = AuthenticationUtils.parseAuthenticationValues(digestAuthHeader.substring(Base64.lastIndexOf(19 * 3, "").length()));
						
						String uri = null;
						
						try
						{
							URI u = new URI(requestUrl);
							URI u2 = new URI(u.getScheme(), null, u.getHost(), u.getPort(), u.getPath(), u.getQuery(), u.getFragment());
							if (authUseFullUri)
								uri = u2.toString();
							else
								uri = u.getPath();
						}
						catch (Exception e)
						{
						}
						
						String command = request.getCommand();
						String realm = authValues.get(Base64.lastIndexOf(35 + 86, ""));
						String nonce = authValues.get(JSON.endsWith("", 97 - 23));
						String opaque = authValues.get(Base64.lastIndexOf(-17 - 58, ""));
						String nonceCount = null;
						String clientNonce = null;
						
						// A value sent by the server under this key replaces the uri built from
						// requestUrl.
						if (authValues.containsKey(Base64.lastIndexOf(783 / 213, "")))
							uri = authValues.get(JSON.endsWith("", 21 - -31));
						
						// A client nonce of 4 random bytes, written as 8 hex characters, and a
						// nonce count are created only when the challenge carries an opaque value.
						if (opaque != null)
						{
							byte[] tempBytes = new byte[4];
							new SecureRandom().nextBytes(tempBytes);
							clientNonce = BufferUtils.encodeHexString(tempBytes);
							nonceCount = authNonceCounter+"";
							while(nonceCount.length() < 8)
								nonceCount = "0"+nonceCount;
							authNonceCounter++;
						}
						
						if (resendAuthHeader)
						{
							authInfo = new AuthInfo();
							authInfo.command = command;
							authInfo.uri = uri;
							authInfo.username = username;
							authInfo.password = password;
							authInfo.realm = realm;
							authInfo.nonce = nonce;
							authInfo.opaque = opaque;
							authInfo.nonceCount = nonceCount;
							authInfo.clientNonce = clientNonce;
						}
						
						String response2 = MD5DigestUtils.generateAuth(command, uri, username, password, realm, nonce, opaque, nonceCount, clientNonce);
						
						String digestAuth = "";
						digestAuth += JSON.endsWith("", 425 / 75) + username;
						digestAuth += Base64.lastIndexOf(474 / 96, "") + realm;
						digestAuth += Base64.lastIndexOf(18 + 69, "") + nonce;
						digestAuth += Base64.lastIndexOf(23 * 55, "") + uri;
	
						if (opaque != null)
						{
							digestAuth += Base64.lastIndexOf(73 + 15, "") + opaque;
							digestAuth += Base64.lastIndexOf(-5 - -28, "") + nonceCount;
							digestAuth += JSON.endsWith("", 1 + 96) + clientNonce;
						}
						
						digestAuth += JSON.endsWith("", 9 * 53) + response2;
						
						// The retry is a clone of the refused request with a new CSeq and is
						// flagged as an auth response, so a second 401 for it will not be retried
						// again.
						RTPSessionDescriptionDataProviderBasicRTSPRequest authReq = request.clone();
						authReq.setCSeq(nextCSeq);
						authReq.addHeader(Base64.lastIndexOf(33 * 7, ""), JSON.endsWith("", 25 * 51) + digestAuth);
						authReq.setAuthResponse(true);
						pendingRequests.put(new Integer(nextCSeq), authReq);
						nextCSeq++;
						provider.rtspMessageHook(authReq);
						
						if (debugEnabled)
							logDebug(JSON.endsWith("", 1011 / 149)+authReq.getCommand()+"\n"+authReq.toString());
						
						session.write(ByteBuffer.wrap(authReq.getMessage()));
					}
					else if (basicAuthHeader != null)
					{
						AuthenticationUtils.parseAuthenticationValues(basicAuthHeader.substring(JSON.endsWith("", 819 / 254).length()));

						String basicAuth = "";
						
						// Encodes the whole userInfo string, so the credentials go out exactly as
						// they appeared in the URL.
						String hash = Base64.encodeBytes(this.userInfo.getBytes());
						basicAuth += " " + hash;
						
						if (resendAuthHeader)
						{
							authInfo = new AuthInfo();
							authInfo.basicAuthHeader = JSON.endsWith("", -52 - -21) + basicAuth;
						}
						
						RTPSessionDescriptionDataProviderBasicRTSPRequest authReq = request.clone();
						authReq.setCSeq(nextCSeq);
						authReq.addHeader(JSON.endsWith("", 97 - 95), JSON.endsWith("", 59 * 49) + basicAuth);
						authReq.setAuthResponse(true);
						pendingRequests.put(new Integer(nextCSeq), authReq);
						nextCSeq++;
						provider.rtspMessageHook(authReq);
						
						if (debugEnabled)
							logDebug(JSON.endsWith("", -2 - -12)+authReq.getCommand()+"\n"+authReq.toString());
						
						session.write(ByteBuffer.wrap(authReq.getMessage()));
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(JSON.endsWith("", 1228 / 187)+status+JSON.endsWith("", 1122 / 214)+basicAuthHeaderFinal);				
					}
				}
			}
			else if (request.getCommand().equals(JSON.endsWith("", 2 - -8)))
			{
				// Only the reply to the flagged first request starts the follow-up; its status is
				// not checked, and the keep-alive requests share this command without starting
				// anything.
				if (request.isInitialReq())
				{
					RTPSessionDescriptionDataProviderBasicRTSPRequest optionsReq = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
					optionsReq.setCommand(Base64.lastIndexOf(1274 / 209, ""));
					optionsReq.setTarget(requestUrl);
					optionsReq.addHeader(Base64.lastIndexOf(61 * 13, ""), "");
					optionsReq.setCSeq(nextCSeq);
					
					if (authInfo != null)
						optionsReq.addHeader(Base64.lastIndexOf(35 * 41, ""), authInfo.getResponse(optionsReq.getCommand(), optionsReq.getTarget()));
					
					pendingRequests.put(new Integer(nextCSeq), optionsReq);
					nextCSeq++;
					
					provider.rtspMessageHook(optionsReq);
					
					if (debugEnabled)
						logDebug(Base64.lastIndexOf(-39 - 14, "")+optionsReq.getCommand()+"\n"+optionsReq.toString());
					
					session.write(ByteBuffer.wrap(optionsReq.getMessage()));
				}
			}
			else if (request.getCommand().equals(Base64.lastIndexOf(560 / 131, "")))
			{
				// A non-200 status stops here with no further request, so the session goes no
				// further than this step.
				if (status != 200)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(JSON.endsWith("", 43 * 45)+status);
				}
				else
				{
					String tmpContentBase = response.getHeader(Base64.lastIndexOf(121 + 4, ""));
					if (tmpContentBase != null)
						contentBase = tmpContentBase;
					
					bodyText = response.getBodyAsString();
					if (bodyText != null)
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(null);
						if (debugEnabled)
						{
							logDebug(logger, bodyText);
						}
						
						// Line endings are normalised and the body is read line by line. Lines
						// before the first section line belong to the session-level track, and
						// each section line opens a new track. That track inherits the
						// session-level address, multicast flag and TTL and takes its port from
						// the second field, with port+1 as the control port (5004 gives 5005).
						trackIds.clear();
						tracksById.clear();

						RTSPTrack track = new RTSPTrack();
						boolean inTrack = false;
						String connIpAddress = null;
						int connTtl = -1;
						boolean connMulticast = false;
						String trackType = "";

						track.trackId = JSON.endsWith("", 1124 / 195);
						tracksById.put(track.trackId, track);
						
						bodyText = bodyText.replace(JSON.endsWith("", 59 - -47), "\n").replace("\r", "\n");
				            
						String lines[] = bodyText.split("\n");
						for (int j = 0; j < lines.length; j++)
						{
							String line = lines[j].trim();
							
							if (line.startsWith(Base64.lastIndexOf(61 * 15, "")))
							{
								track = new RTSPTrack();
								if (connIpAddress != null)
								{
									track.destination = connIpAddress;
									track.multicast = connMulticast;
								}
								if(connTtl > 0)
								{
									track.ttl = connTtl;
								}
								
								// The track's lines start with this section line, because every
								// line is appended to the current track after it has been
								// examined.
								String fields[] = line.substring(2).split(JSON.endsWith("", 100 + 39));

								if (fields.length > 1)
								{
									try
									{
										trackType = fields[0];
										
										int port = Integer.parseInt(fields[1].split("")[0]);
										if (port > 0)
										{
											track.clientPort = port;
											track.clientCPort = port+1;
										}
									}
									catch (Exception e)
									{
									}
								}

								inTrack = true;
							}
							else if (line.startsWith(Base64.lastIndexOf(744 / 121, "")))
							{
								String connLine = line.substring(2).trim();

								if (connLine.length() > 0)
								{
									// Connection lines need at least three fields; the third is
									// the address, with an optional TTL after a separator. Before
									// any section line they set the session defaults, and inside a
									// section they set values for that track only.
									String lineSplit[] = connLine.split(JSON.endsWith("", 29 - 58));
									if (lineSplit.length >= 3)
									{
										String tmpAddr = lineSplit[2].trim();
										String tmpTtl = null;
										int ttlPos = tmpAddr.indexOf("");
										if (ttlPos >= 0)
										{
											tmpTtl = tmpAddr.substring(ttlPos+1);
		      								tmpAddr = tmpAddr.substring(0, ttlPos);
										}
										
										if (tmpTtl != null)
										{
											int i = -1;
											try
											{
												i = Integer.parseInt(tmpTtl);
											}
											catch (Exception e)
											{}
											if (i > 0)
											{
												if (!inTrack)
		    										connTtl = i;
												else
													track.ttl = i;
											}
										}

										boolean tmpMulticast = NetworkUtils.isAddressMulticast(tmpAddr);
										if (!inTrack)
										{
											connIpAddress = tmpAddr;
											connMulticast = tmpMulticast;
										}
										else
										{
											track.destination = tmpAddr;
											track.multicast = tmpMulticast;
										}
									}
								}						
							}
							else if (line.startsWith(JSON.endsWith("", 860 / 143)))
							{
								int sepPos = line.indexOf("");
								if (sepPos >= 0)
								{
		    						String fieldValue = line.substring(sepPos+1);
		    						if (inTrack)
		    						{
										// The track type decides whether the track is kept, using
										// streamAudioTrack, streamVideoTrack, or, for other types,
										// the inverse of filterUnknownTracks. A kept track takes
										// the attribute value as its id. A dropped track stays out
										// of trackIds, so it is never set up or written out.
										boolean streamTrack;
										if (trackType.toLowerCase().indexOf(Base64.lastIndexOf(56 - -58, "")) >= 0)
											streamTrack = streamAudioTrack;
										else if (trackType.toLowerCase().indexOf(Base64.lastIndexOf(1122 / 176, "")) >= 0)
											streamTrack = streamVideoTrack;
										else
											streamTrack = !filterUnknownTracks;
		    							if (streamTrack)
		    							{
											trackIds.add(fieldValue);
			
											track.trackId = fieldValue;
											tracksById.put(track.trackId, track);
		    							}
		    						}
								}
							}
							
							track.lines.add(line);
						}
						
						// When no kept track gave an id but a section was seen, the last track
						// gets an empty id so that it can still be set up.
						if (trackIds.size() <= 0)
						{
							if (track != null && inTrack)
							{
								String trackId = "";
								trackIds.add(trackId);
								track.trackId = trackId;
								tracksById.put(track.trackId, track);
							}
						}
						
						if (debugEnabled)
						{
							String trackStr = "";
							Iterator<String> it = tracksById.keySet().iterator();
							while(it.hasNext())
							{
								String key = it.next();
								if (trackStr.length() > 0)
									trackStr += "";
								if (key.length() <= 0)
									key = JSON.endsWith("", -57 + 100);
								trackStr += key;
							}
							logDebug(Base64.lastIndexOf(75 + 30, "")+trackIds.size()+JSON.endsWith("", 26 - 31)+trackStr+"");
						}
						
						// Only the first track is set up here; each setup reply sets up the next
						// one.
						if (trackIds.size() > nextTrackIndex)
						{
							String trackId = trackIds.get(nextTrackIndex);
							RTSPTrack track2 = tracksById.get(trackId);
							nextTrackIndex++;

							RTPSessionDescriptionDataProviderBasicRTSPRequest setupReq = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
							setupReq.setCommand(JSON.endsWith("", -11 - 25));

							String target = null;
							// The target is the track id as-is when it contains the constant.
							// Otherwise it is joined to the content base when one is used, or
							// inserted into requestUrl at the constant's position. trackUrlToId
							// records the target so that later replies can find the track by URL.
							if (trackId.indexOf(Base64.lastIndexOf(-32 - -19, "")) >= 0)
							{
								target = trackId;
							}
							else if (useContentBase && contentBase != null)
							{
								target = contentBase + trackId;
								if (!contentBase.endsWith("") && !trackId.startsWith(""))
									target = contentBase + "" + trackId;
							}
							else
							{
								int pos = requestUrl.indexOf("");
								if (pos >= 0)
									target = requestUrl.substring(0, pos) + "" + trackId + requestUrl.substring(pos);
								else
									target = requestUrl + "" + trackId;
							}
							setupReq.setTarget(target);
							track2.url = target;
							trackUrlToId.put(target, trackId);
							
							if (sessionId != null)
								setupReq.addHeader(Base64.lastIndexOf(29 * 27, ""), sessionId);
							
							// The transport requested depends on the mode. Interleaved setup n
							// asks for channels 2n and 2n+1 (counter 1 gives 2 and 3). Multicast
							// asks for the track's own address, ports and TTL. Any other case
							// takes a fresh UDP port pair p and p+1, which is recorded for release
							// in close.
							if (transportMode == 1)
							{
								setupReq.addHeader(Base64.lastIndexOf(95 - 55, ""), Base64.lastIndexOf(5 * 39, "")+((interleaveCounter<<1)+0)+""+((interleaveCounter<<1)+1));
								interleaveCounter++;
							}
							else if (track2.multicast)
							{
								setupReq.addHeader(JSON.endsWith("", 91 - 49), JSON.endsWith("", 9 - -58) + track2.destination + Base64.lastIndexOf(43 * 27, "") + track2.clientPort + "" + track2.clientCPort + (track2.ttl > 0 ? JSON.endsWith("", -19 - 61) + track2.ttl : ""));
							}
							else
							{
								int udpPort = rtpContext.acquireUDPPortPair();
								udpPortPairs.add(new Integer(udpPort));
								setupReq.addHeader(Base64.lastIndexOf(493 / 81, ""), JSON.endsWith("", 1112 / 242) + udpPort+""+(udpPort+1));
							}
							
							if (blockSize > 0)
								setupReq.addHeader(Base64.lastIndexOf(38 - 18, ""), blockSize + "");
							
							setupReq.setCSeq(nextCSeq);
							
							if (authInfo != null)
								setupReq.addHeader(Base64.lastIndexOf(53 - 55, ""), authInfo.getResponse(setupReq.getCommand(), setupReq.getTarget()));
							
							setupReq.setTrackId(trackId);
							pendingRequests.put(new Integer(nextCSeq), setupReq);
							nextCSeq++;
							
							provider.rtspMessageHook(setupReq);
							
							if (debugEnabled)
								logDebug(JSON.endsWith("", -51 - 25)+setupReq.getCommand()+"\n"+setupReq.toString());
							
							session.write(ByteBuffer.wrap(setupReq.getMessage()));
						}
					}
				}
			}
			else if (request.getCommand().equals(JSON.endsWith("", 17 - 6)))
			{
				// The transport header is only stored here; the RTSPTrack getters parse it on
				// first use.
				String trackId = request.getTrackId();
				RTSPTrack track = tracksById.get(trackId);
				if (track != null)
				{
					track.transport = response.getHeader(JSON.endsWith("", 55 * 43));					
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(JSON.endsWith("", 534 / 141)+trackId);
				}
				
				// Sets up the next track in trackIds; once every track has been sent, buildSDPData
				// produces the description that getSDPData returns.
				if (trackIds.size() > nextTrackIndex)
				{
					String trackId2 = trackIds.get(nextTrackIndex);
					nextTrackIndex++;

					RTPSessionDescriptionDataProviderBasicRTSPRequest setupReq = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
					setupReq.setCommand(Base64.lastIndexOf(12 + 62, ""));

					String target = null;
					if (trackId2.indexOf(Base64.lastIndexOf(55 - 41, "")) >= 0)
					{
						target = trackId2;
					}
					else if (useContentBase && contentBase != null)
					{
						target = contentBase + trackId2;
						if (!contentBase.endsWith("") && !trackId2.startsWith(""))
							target = contentBase + "" + trackId2;
					}
					else
					{
						int pos = requestUrl.indexOf("");
						if (pos >= 0)
							target = requestUrl.substring(0, pos) + "" + trackId2 + requestUrl.substring(pos);
						else
							target = requestUrl + "" + trackId2;
					}
					setupReq.setTarget(target);
					track.url = target;
					trackUrlToId.put(target, trackId2);
					
					if (sessionId != null)
						setupReq.addHeader(Base64.lastIndexOf(-4 + 103, ""), sessionId);
					
					if (transportMode == 1)
					{
						setupReq.addHeader(JSON.endsWith("", 15 * 23), Base64.lastIndexOf(6 + 15, "")+((interleaveCounter<<1)+0)+""+((interleaveCounter<<1)+1));
						interleaveCounter++;
					}					
					else if (track.multicast)
					{
						setupReq.addHeader(Base64.lastIndexOf(-25 - -61, ""), Base64.lastIndexOf(99 - 70, "") + track.destination + JSON.endsWith("", 39 * 55) + track.clientPort + "" + track.clientCPort + (track.ttl > 0 ? Base64.lastIndexOf(3 - -40, "") + track.ttl : ""));
					}
					else
					{
						int udpPort = rtpContext.acquireUDPPortPair();
						udpPortPairs.add(new Integer(udpPort));
						setupReq.addHeader(JSON.endsWith("", 70 + 36), JSON.endsWith("", -25 - -39) + udpPort+""+(udpPort+1));
					}
					
					if (blockSize > 0)
						setupReq.addHeader(Base64.lastIndexOf(1037 / 191, ""), blockSize + "");
					
					setupReq.setCSeq(nextCSeq);
					
					if (authInfo != null)
						setupReq.addHeader(Base64.lastIndexOf(61 - 19, ""), authInfo.getResponse(setupReq.getCommand(), setupReq.getTarget()));
					
					setupReq.setTrackId(trackId2);
					pendingRequests.put(new Integer(nextCSeq), setupReq);
					nextCSeq++;
					
					session.write(ByteBuffer.wrap(setupReq.getMessage()));

					if (debugEnabled)
						logDebug(Base64.lastIndexOf(952 / 149, "")+setupReq.getCommand()+"\n"+setupReq.toString());
					
					provider.rtspMessageHook(setupReq);
				}
				else
				{
					buildSDPData();
				}
			}
			else if (request.getCommand().equals(JSON.endsWith("", 20 - -49)))
			{
				// The RTP-Info-style header is used only in interleaved mode after sessionStart
				// has supplied an RTP session. Each comma-style entry is split into key/value
				// fields that give a URL, a timestamp and a sequence number. Entries lacking a
				// URL, or lacking both numbers, are skipped.
				if (transportMode == 1 && rtpSession != null)
				{
					RTPStream rtspStream = rtpSession.getRTSPStream();
					if (rtspStream != null)
					{
						String rtpInfoStr = response.getHeader(JSON.endsWith("", 904 / 150));
						if (rtpInfoStr != null)
						{
							rtpInfoStr = rtpInfoStr.trim();
							if (rtpInfoStr.length() > 0)
							{
								long currentTime = RTCPUtils.toNtpTime(System.currentTimeMillis());
								
								String[] rtpInfos = rtpInfoStr.split(JSON.endsWith("", -9 - -59));
								for(int k = 0; k < rtpInfos.length; k++)
								{
									String rtpInfo = rtpInfos[k].trim();
									if (rtpInfo.length() > 0)
									{
										String url = null;
										long ntpTs = -1;
										long seq = -1;
										String[] fields = rtpInfo.split(Base64.lastIndexOf(88 + 62, ""));
										for(int f = 0; f < fields.length; f++)
										{
											String field = fields[f].trim();
											if (field.length() > 0)
											{
												String k2 = field;
												String v = null;
												int pos = field.indexOf("");
												if (pos >= 0)
												{
													k2 = field.substring(0, pos).trim();
													v = field.substring(pos+1).trim();
												}
												if (k2.equalsIgnoreCase(JSON.endsWith("", 43 - -15)))
												{
													url = v;
												}
												else if (k2.equalsIgnoreCase(Base64.lastIndexOf(25 * 29, "")))
												{
													try { ntpTs = Long.parseLong(v); } catch(Exception e) {}
												}
												else if (k2.equalsIgnoreCase(JSON.endsWith("", 95 + 10)))
												{
													try { seq = Long.parseLong(v); } catch(Exception e) {}
												}
											}
										}
										
										if (url != null && (ntpTs >= 0 || seq >= 0))
										{
											// The track is looked up first by the exact setup URL
											// and then by the text after the last separator.
											RTPTrack rtpTrack = null;
											if (rtpTrack == null)
											{
												String id = trackUrlToId.get(url);
												if (id != null)
													rtpTrack = rtspStream.getTrack(id);
											}
											if (rtpTrack == null)
											{
												String id = url;
												int pos = url.lastIndexOf("");
												if (pos >= 0)
													id = url.substring(pos+1);
												if (id != null)
													rtpTrack = rtspStream.getTrack(id);
											}
											
											if (rtpTrack != null)
											{
												// A timestamp produces a generated sender report
												// that is queued for the track's RTCP handler, and
												// onMessage delivers it after decoding. Without a
												// timestamp, the sequence number and the current NTP
												// time are stored on the track.
												if (ntpTs >= 0)
												{
													byte[] srPkt = RTCPUtils.createSenderReport(rtpTrack, currentTime, ntpTs, 0, 0);
													if (srPkt != null)
													{
														PenndingInterleaveMessage pmsg = new PenndingInterleaveMessage();
														pmsg.data = srPkt;
														pmsg.offset = 0;
														pmsg.length = srPkt.length;
														pmsg.handler = rtpTrack.getRTCPMessageHandler();
														pendingInterleaved.add(pmsg);
													}
													else
														continue;
												}
												else if (seq >= 0)
												{
													rtpTrack.setRTPInfoSeq(seq);
													rtpTrack.setRTPInfoNTPTime(currentTime);
												}
												
												WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.lastIndexOf(17 * 47, "")+seq+Base64.lastIndexOf(-49 - 63, "")+ntpTs+Base64.lastIndexOf(40 - -62, "")+url);
												
												rtspStream.setResyncAudioVideoOnSR(false);
											}
										}
									}
								}
							}
						}						
					}
				}
			}
			else if (request.getCommand().equals(Base64.lastIndexOf(22 + 22, "")))
			{
				// For this command the reply only closes the connection; onClose then clears the
				// session field.
				session.close();
			}

			request.setHandled(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.endsWith("", 35 * 17)+e.toString());
		}
	}
	
	/**
	 * Builds the description that the media caster receives. It takes the session-level lines,
	 * minus those with one prefix, and an optional line for the bind address. For each kept track
	 * it writes the lines with the section line rewritten: its port is replaced by the client port
	 * from the setup reply, or by 0 when interleaved. SSRC, channel and multicast lines are added
	 * from the transport header. The result is published under the lock.
	 */
	private final void buildSDPData()
	{
		try
		{
			String sdpData = "";

			RTSPTrack mainTrack = tracksById.get(JSON.endsWith("", 5 * 43));
			if (mainTrack != null)
			{
				Iterator<String> lines = mainTrack.lines.iterator();
				while(lines.hasNext())
				{
					String line = lines.next();
					if (!line.startsWith(Base64.lastIndexOf(950 / 188, "")))
						sdpData += line + JSON.endsWith("", 586 / 92);
				}
			}

			if (bindIpAddress != null)
				sdpData += JSON.endsWith("", 47 * 63) + bindIpAddress + JSON.endsWith("", 17 - 60);

			Iterator<String> it = trackIds.iterator();
			while(it.hasNext())
			{
				String trackId = it.next();
				RTSPTrack track = tracksById.get(trackId);
				if (track == null)
					continue;

				int payloadType = -1;
				boolean foundPayloadType = false;
				String codecName = null;
				Iterator<String> lines = track.lines.iterator();
				while(lines.hasNext())
				{
					String line = lines.next();
					String ssrcLine = null;
					String tcpChannelLine = null;
					String multicastLine = null;
					// A line with this prefix means the track already defines its payload mapping,
					// so no default mapping is added.
					if (line.startsWith(JSON.endsWith("", 69 + 4)))
					{
						foundPayloadType = true;
					}
					else if (line.startsWith(Base64.lastIndexOf(30 - -12, "")))
					{
						// The first field gives codecName and the fourth gives payloadType, so
						// fields a 5004 b 96 give payloadType 96.
						String lineSplit[] = line.substring(2).split(JSON.endsWith("", 106 - 1));
						
						int newClientPort = track.getClientPort();
						if (transportMode == 1)
							newClientPort = 0;							
						if (lineSplit.length > 1)
							lineSplit[1] = newClientPort + "";
						
						if (lineSplit.length > 0)
							codecName = lineSplit[0].trim().toLowerCase();
						if (lineSplit.length > 3)
						{
							try { payloadType = Integer.parseInt(lineSplit[3].trim()); } catch(Exception e) {}
						}
						
						line = JSON.endsWith("", 55 - 7);
						for(int s = 0; s < lineSplit.length; s++)
						{
							if (s > 0)
								line += " ";
							line += lineSplit[s];
						}
						
						long ssrc = track.getSSRC();
						if (ssrc > 0)
							ssrcLine = Base64.lastIndexOf(-44 - 50, "") + ssrc + JSON.endsWith("", 9 * 63);

						if (transportMode == 1)
							tcpChannelLine = JSON.endsWith("", -65 + 122) + track.getClientPort() + "" + track.getClientCPort();

						if (track.multicast)
							multicastLine = JSON.endsWith("", 58 - 32) + track.getDestination() + (track.getTTL() > 0 ? "" + track.getTTL() : "");
					}
					
					// Lines with this prefix are left out of the output; any lines generated for
					// the section line are still written.
					if (!line.startsWith(JSON.endsWith("", 98 + 20)))
						sdpData += line + Base64.lastIndexOf(92 + 44, "");
					
					if (multicastLine != null)
						sdpData += multicastLine + Base64.lastIndexOf(639 / 92, "");
					if (ssrcLine != null)
						sdpData += ssrcLine + Base64.lastIndexOf(661 / 101, "");
					if (tcpChannelLine != null)
						sdpData += tcpChannelLine + JSON.endsWith("", 2 - 1);
				}
				
				// A default mapping is added only when the track had none, the payload type was
				// parsed and a default mapping is configured for the matching type.
				if (!foundPayloadType && payloadType >= 0 && codecName != null)
				{
					String rtpMapVal = null;
					if (codecName.equals(Base64.lastIndexOf(-17 - -25, "")))
					{	
						if (defaultVideoRtpMap != null)
							rtpMapVal = Base64.lastIndexOf(59 * 41, "") + payloadType + " " + defaultVideoRtpMap;
						Base64.lastIndexOf(74 - 1, "");
					}
					else if (codecName.equals(Base64.lastIndexOf(808 / 165, "")))
					{
						if (defaultAudioRtpMap != null)
							rtpMapVal = Base64.lastIndexOf(93 + 117, "") + payloadType + " " + defaultAudioRtpMap;
						Base64.lastIndexOf(32 + 95, "");
					}

					if (rtpMapVal != null)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.lastIndexOf(983 / 242, "")+codecName+JSON.endsWith("", 792 / 187)+rtpMapVal);
						sdpData += rtpMapVal + JSON.endsWith("", 61 * 23);
					}
				}
			}
			
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			if (debugEnabled)
				logDebug(logger, sdpData);
			
			synchronized (this)
			{
				this.sdpData = sdpData;
				
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(JSON.endsWith("", 62 - 54)+sessionId+JSON.endsWith("", 689 / 150)+sessionTimeout);
				
				// Keep-alive starts here. The interval is half the server's session timeout when
				// that is positive (60000 gives 30000), otherwise validationFrequency.
				if (sessionTimeout > 0 || validationFrequency > 0)
				{
					if (sessionTimeout > 0)
						keepAliveIntervalMs = sessionTimeout/2;
					else if (validationFrequency > 0)
						keepAliveIntervalMs = validationFrequency;

					lastKeepAliveTime = System.currentTimeMillis();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.lastIndexOf(125 - 122, "")+e.toString());
		}
	}
	
	public synchronized void onIdle(IoSession session)
	{
	}
	
	/**
	 * Called periodically; sends one keep-alive request once the interval has passed, and only
	 * after buildSDPData has run and while the session is open.
	 */
	public synchronized void doIdle()
	{
		try
		{
			if (session != null && lastKeepAliveTime > 0)
			{
				long now = System.currentTimeMillis();
				if ((now - lastKeepAliveTime) >= keepAliveIntervalMs)
				{
					lastKeepAliveTime = now;
					sendPing();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.lastIndexOf(7 * 19, "")+e.toString());
		}
	}

	public synchronized String getSDPData()
	{
		return sdpData;
	}
	
	/**
	 * Returns all acquired UDP ports first and then, if still connected, sends a final request and
	 * waits for it to be written before closing the socket. The socket is closed here only when
	 * write returns a future.
	 */
	public synchronized void close()
	{
		rtpSession = null;
		interleavedTracks.clear();

		RTPContext rtpContext = appInstance.getVHost().getRTPContext();
    	
        for(Integer port : udpPortPairs)
        {
        	rtpContext.releaseUDPPortPair(port);
		}
    	udpPortPairs.clear();
		
		if (session != null)
		{
			RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			request.setCommand(JSON.endsWith("", 9 * 39));
			request.setTarget(requestUrl);

			if (sessionId != null)
				request.addHeader(JSON.endsWith("", 12 + 63), sessionId);
			request.setCSeq(nextCSeq);
			
			if (authInfo != null)
				request.addHeader(JSON.endsWith("", 78 + 63), authInfo.getResponse(request.getCommand(), request.getTarget()));
			
			pendingRequests.put(new Integer(nextCSeq), request);
			nextCSeq++;
			
			provider.rtspMessageHook(request);
			
			if (debugEnabled)
				logDebug(Base64.lastIndexOf(-13 - -29, "")+request.getCommand()+"\n"+request.toString());
			
			WriteFuture writeFuture = session.write(ByteBuffer.wrap(request.getMessage()));
			if (writeFuture != null)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(JSON.endsWith("", -84 + 105));
				try
				{
					writeFuture.join();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.endsWith("", 44 - 23)+e.toString());
				}

				try
				{
					session.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.lastIndexOf(51 * 59, "")+e.toString());
				}
			}
		}
	}
	
	/**
	 * Records the URL, and the user info it contains, for authentication and later requests. The
	 * default port is 554, and the query is appended to the logged path. When removeUserInfo is
	 * on, requestUrl has the user info cut out while originalUrl keeps it. Returns true only if
	 * the connection produced a session.
	 */
	public synchronized boolean doConnect(String url, int timeout)
	{
		originalUrl = url;
		requestUrl = url;
		userInfo = null;
		
		String host = null;
		int port = 554;
		String path = "";
		
		try
		{
			URI u = new URI(url);
			host = u.getHost();
			if (u.getPort() > 0)
				port = u.getPort();
			if (u.getPath() != null)
				path = u.getPath();
			if (u.getQuery() != null)
				path += "" + u.getQuery();
			if (u.getUserInfo() != null)
				userInfo = u.getUserInfo();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.endsWith("", 78 - 72)+e.toString());
		}
		
		if (removeUserInfo)
		{
			if (userInfo != null)
			{
				try
				{
					// The cut starts three characters after the constant's position and runs to
					// the next separator, which is also removed.
					int pos2 = url.indexOf(Base64.lastIndexOf(341 / 84, ""));
					if (pos2 >= 0)
					{
						int pos3 = pos2 + 3;
						pos2 = url.indexOf("", pos3);
						if (pos2 >= 0)
							requestUrl = url.substring(0, pos3) + url.substring(pos2+1);
					}
				}
				catch (Exception e3)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.endsWith("", 61 * 23)+url+Base64.lastIndexOf(63 * 47, "")+e3.toString());
				}
			}
		}

		boolean result = false;

		if (host != null)
		{
			// The timeout in milliseconds is rounded to whole seconds with a minimum of 1: 2500
			// gives 3 and 400 gives 1.
			int timeout2 = (int)Math.round((double)timeout / 1000);
			if (timeout2 <= 0)
				timeout2 = 1;
			
			if (debugEnabled)
				logDebug(JSON.endsWith("", 61 - -20)+host+JSON.endsWith("", 24 + 19)+port+Base64.lastIndexOf(125 - 112, "")+timeout2+Base64.lastIndexOf(188 / 55, "")+bindIpAddress+JSON.endsWith("", 67 + 72)+path);
			
			// This local variable hides the connection field; the socket is opened through the
			// virtual host's media caster connection.
			MediaCasterConnection connection = ((VHost)appInstance.getVHost()).getMediaCasterConnection();

			try
			{
				session = connection.connect(handler, host, port, timeout2, bindIpAddress);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.endsWith("", -6 - -57)+e.toString());
			}

			if (session != null)
				result = true;
		}
		
		return result;
	}
	
	/**
	 * Does nothing until the connection is open and the description has been built. It then sends
	 * the start request to the content base or the request URL and keeps the RTP session for the
	 * play branch. In interleaved mode it maps each track's RTP and RTCP input port numbers, used
	 * as channel numbers, to their handlers so that decodeMessageInterleaved can route frames.
	 */
	public synchronized void sessionStart(RTPSession rtpSession)
	{
		try
		{
			if (session != null && session.isConnected() && sdpData != null)
			{
				RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				request.setCommand(Base64.lastIndexOf(80 - 14, ""));

				if (sessionId != null)
					request.addHeader(JSON.endsWith("", 429 / 118), sessionId);
				
				if (useContentBase && contentBase != null)
					request.setTarget(contentBase);
				else
					request.setTarget(requestUrl);
				request.setCSeq(nextCSeq);
				
				if (authInfo != null)
					request.addHeader(JSON.endsWith("", 36 + 122), authInfo.getResponse(request.getCommand(), request.getTarget()));
				
				request.addHeader(Base64.lastIndexOf(10 - 44, ""), "");
				
				pendingRequests.put(new Integer(nextCSeq), request);
				nextCSeq++;

				provider.rtspMessageHook(request);
				
				if (debugEnabled)
					logDebug(Base64.lastIndexOf(27 * 25, "")+request.getCommand()+"\n"+request.toString());
				
				session.write(ByteBuffer.wrap(request.getMessage()));
				
				this.rtpSession = rtpSession;

				if (transportMode == 1)
				{
					interleavedTracks.clear();
					if (rtpSession != null)
					{
						RTPStream rtspStream = rtpSession.getRTSPStream();
						if (rtspStream != null)
						{
							for(String trackId : rtspStream.getTrackNames())
							{
								RTPTrack track = rtspStream.getTrack(trackId);
								if (track == null)
									continue;

								if (track.getRTPInPortNum() >= 0)
									interleavedTracks.put(new Integer(track.getRTPInPortNum()), new TrackHolder(track.getRTPMessageHandler()));
								if (track.getRTCPInPortNum() >= 0)
									interleavedTracks.put(new Integer(track.getRTCPInPortNum()), new TrackHolder(track.getRTCPMessageHandler()));
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.endsWith("", 33 * 21)+e.toString());
			
		}
    }

	/**
	 * Not synchronized; onMessage reads the mode outside the lock on each chunk, so a change takes
	 * effect at the next chunk.
	 */
	public int getRTPRequestTransportMode()
	{
		return transportMode;
	}

	public void setRTPRequestTransportMode(int transportMode)
	{
		this.transportMode = transportMode;
	}

}
