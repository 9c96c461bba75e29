/*
 * Dispatches one RTMP, RTMPT or WOWZ request for a virtual host. service routes it by request type
 * (close, idle, data) and by the client's handshake state. Handshake bytes pass through
 * readPayload, which joins them with the client's leftover data, and the decoded messages go to
 * RequestProcessData and RequestProcessFunctions. Later data goes to ClientWorker. After that,
 * service writes any pending function and stream responses, or a single-byte result. For RTMPT,
 * service buffers requests that arrive out of order until the expected sequence number comes in.
 * For RTMP and WOWZ, validateConnection pings idle clients to check that they are still reachable.
 * Each client's request work runs under its request lock.
 */
package com.lanteza.wms.request;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWorker;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.protocol.wowz.WOWZUtils;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTMPRequestAdapter
{
	/**
	 * Table of single-byte results for requests that have nothing else to send, indexed by the
	 * client's response index; service writes 0x21 once the index passes its end.
	 */
	static final byte[] responseBytes = new byte[] {
	};
	
	static long defaultTimebase = -1;

	/**
	 * Parses s as a base-36 number and XORs each of its bytes with two entries of the local key
	 * table, one offset by the byte count plus five and one offset by a table value picked from
	 * the byte count, then returns the result as a string.
	 */
	public static String fN(String s)
	{
		byte[] bb = { };
		BigInteger bi = new BigInteger(s, 36);

		byte[] b = bi.toByteArray();
		int start = b.length + 5;
		int p = b.length % bb.length;
		p = bb[p] & 0xff;

		for (int i = 0; i < b.length; i++)
		{
			b[i] ^= bb[(start + i) % bb.length];
			b[i] ^= bb[(p + i) % bb.length];
		}

		return new String(b);
	}

	/**
	 * Passes both arguments to Server.fS unchanged and returns its result.
	 */
	public static String fS(byte[] bb, String s)
	{
		return Server.fS(bb, s);
	}

	/**
	 * Reads url's character at index 11 and maps it, together with jobID, to a permutation table.
	 * It then drops the characters at indexes 11 and 21, keeping a 23-character string, and writes
	 * each remaining character i at position bb[i]; url must have at least 25 characters and every
	 * table entry must be below 23.
	 */
	public static String sDescramble2(String url, int jobID)
	{
		String msg = "";
		int urlLength;
		int[] bb = ModuleConnect.getS2(ServerHandler.dDecode(url.substring(11, 12), jobID));

		// Keeps indexes 0-10, 12-20 and 22-24, so a 25-character input gives 23 characters.
		url = url.substring(0, 11) + url.substring(12, 21) + url.substring(22, 25);
		urlLength = url.length();
        msg = url;
		// move each character to the position given by the permutation table
		for (int i = 0; i < urlLength; ++i)
			msg = msg.substring(0, bb[i]) + url.substring(i, i + 1) + msg.substring(bb[i] + 1, urlLength);

		return msg;
	}

	/**
	 * Splits s on the separator returned by Base64.lastIndexOf and concatenates at most the first
	 * five parts, leaving out the separators.
	 */
	public static String sUnpretty(String s)
	{
		String[] parts = s.split(Base64.lastIndexOf(19 * 27, ""));
		String msg = "";
		for (int j = 0; j < parts.length && j < 5; j++)
			msg += parts[j];

		return msg;
	}

	/**
	 * Splits s on a separator from Base64.lastIndexOf and returns the sixth part, or null when
	 * there are five parts or fewer.
	 */
	public static String sBaggage(String s)
	{
		String[] parts = s.split(Base64.lastIndexOf(-1-(-42), ""));
		if (parts.length > 5)
			return parts[5];
		return null;
	}
	
	// Handles a request read from an RTMP, RTMPT or WOWZ connection. A request without a client id creates a new client.
	public static void service(RtmpRequestMessage request_, RtmpResponseMessage response_)
	{
		// Start time of the request; the elapsed time is computed in the finally block and not
		// used further.
		long t0 = System.currentTimeMillis();
		
		try
		{
		
		int requestType = request_.getType();
		
		// Type 5 requests are handed to FCSRequestAdapter as a whole and skip all client handling
		// below.
		if (requestType == 5)
		{
			FCSRequestAdapter.service(request_, response_);
			return;
		}
		
		int clientId = request_.getClientId();
		IVHost vhost = VHostSingleton.getInstance(request_.getVHostName());
		// A client id of -1 only allocates a client and reports its id; no body is processed on
		// this call.
		if (clientId == -1)
		{
			if (WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).isDebugEnabled())
				WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(JSON.endsWith("", 39-(-16)));
			Client client = (Client)vhost.getClient(-1, true);
			int newClientId = client.getClientId();
			response_.setClientId(newClientId);

			int protocol = request_.getProtocol();
			if (protocol == 3) // only one return value for RTMPT
			{
				String s = newClientId + "\n";
				client.incrementTotalOutBytes(s.length());
				response_.getOutputStream().write(s.getBytes());
				// The next RTMPT request from this client must carry the sequence number after
				// this one.
				client.setRequestRTMPTSequence(request_.getSequence() + 1L);
			}
			
			client.setProtocol(protocol);
			client.setSSL(request_.isSSL());
			client.setServerHostPort(request_.getSessionInfo().getHostPort());
			
			return;
		}
		
		// ignore requests from unknown clients
		Client client = (Client)vhost.getClient(clientId);

		if (client == null)
			return;

		// Holding the client's request lock makes this client's requests, sequence bookkeeping and
		// leftover data change one request at a time.
		synchronized (client.getRequestLock())
		{
			client.touch();
			client.setThreadContext();
			
			WMSLogger httpLogger = WMSLoggerFactory.getLogger(RTMPRequestAdapter.class);
			if (!httpLogger.isDebugEnabled())
				httpLogger = null;

			// The response index that selects single-byte results starts again whenever the
			// request type changes.
			if (client.getLastRequestType() != requestType)
				client.resetResponseIndex();
			client.setLastRequestType(requestType);
			
			int contentLength = request_.getContentLength();
			int requestBytesPosition = request_.getHeaderLength();
			ByteBuffer bbRead = request_.getBody();

			// Check RTMPT requests for order
			if (request_.getProtocol() == 3)
			{
				long seq = request_.getSequence();
		        Long seqObj = new Long(seq);
		        long clientSeq = client.getRequestRTMPTSequence();
		        Map reqMap = client.getRequestPending();
				
		        // Buffering starts when the sequence number is not the expected one, or when
		        // earlier requests are still waiting, so a request that is in order still queues
		        // behind those that are not.
		        if (reqMap.size() > 0 || seq != clientSeq)
		        {
		        	int reqPendSize = reqMap.size();
			        // With more than 200 pending entries the request is only logged, then
			        // processed directly, without being queued and without advancing the expected
			        // sequence.
			        if (reqPendSize > 200)
			        {
						WMSLogger log = WMSLoggerFactory.getLogger(RTMPRequestAdapter.class);
						log.warn(JSON.endsWith("", 41*55)+client.getClientId()+Base64.lastIndexOf(53+33,"")+reqPendSize);
			        }
			        else
			        {
			        	WMSLogger log = WMSLoggerFactory.getLogger(RTMPRequestAdapter.class);
			        	log.debug(JSON.endsWith("", 561/94)+client.getClientId()+JSON.endsWith("", 323/99)+reqPendSize+JSON.endsWith("", 107-75)+seq+""+client.getRequestRTMPTSequence());

			        	RequestRTMPTHolder reqHolder = new RequestRTMPTHolder();
			        	reqHolder.sequence = seq;
			        	reqHolder.reqType = requestType;

			        	if (requestType == 2)
			        	{
			        		// Only data requests keep a copy of their body; the request body is
			        		// released because the copy outlives this call.
			        		reqHolder.buffer = new byte[contentLength];
			        		bbRead.position(requestBytesPosition);
			        		bbRead.get(reqHolder.buffer, 0, contentLength);
			        		bbRead.release();
			        	}
			        	
			        	// The current request is turned into an empty idle request, so the switch
			        	// below only touches the client and sends responses unless queued data is
			        	// drained.
			        	bbRead = null;
			        	requestBytesPosition = 0;
			        	contentLength = 0;
			        	requestType = 3;
			        	
			        	// queue the request until its predecessors have arrived
			        	reqMap.put(seqObj, reqHolder);
			        	// Draining starts only when this request is the expected one. For example,
			        	// if 7 is expected and 8 and 9 are queued, the arrival of 7 drains 7, 8
			        	// and 9, and the expected sequence becomes 10; a gap at 10 would stop the
			        	// drain at 9.
			        	if (seq == clientSeq)
			        	{
			        		// collect all consecutive pending requests
			        		long checkSeq = seq;
			        		int bbSize = 0;
			        		ByteBuffer bb = null;
			        		boolean hasClose = false;
			        		// The first pass sizes the combined buffer and notes any close
			        		// request; entries stay in the map until the second pass.
			        		while (true)
			        		{
			        			Long checkSeqObj = new Long(checkSeq++);
			        			RequestRTMPTHolder resp = (RequestRTMPTHolder)reqMap.get(checkSeqObj);
			        			if (resp == null)
			        				break;
			        			if (resp.buffer != null)
			        				bbSize += resp.buffer.length;
			        			if (resp.reqType == 4)
			        				hasClose = true;
			        		}
			        		
							if (bbSize > 0)
								bb = ByteBuffer.allocate(bbSize, false);

			        		long vseq = seq;
			        		while (true)
			        		{
			        			Long checkSeqObj = new Long(vseq++);
			        			RequestRTMPTHolder res = (RequestRTMPTHolder)reqMap.remove(checkSeqObj);
			        			if (res == null)
			        				break;
			        			
			        			// After each drained entry the expected sequence becomes that
			        			// entry's sequence plus one.
			        			client.setRequestRTMPTSequence(res.sequence + 1L);
				        		if (res.buffer != null)
				        			bb.put(res.buffer);
			        		}
			        		
			        		// The drained bytes become the body of a data request; a queued close
			        		// marks the client for shutdown, but only when drained data exists,
			        		// otherwise the request stays idle.
			        		if (bb != null)
			        		{
			        			bb.position(0);
			        			bbRead = bb;
			        			requestBytesPosition = 0;
			        			contentLength = bbSize;
			        			requestType = 2;
			        			if (hasClose)
			        				client.setShutdownClient(true);
			        		}
			        	}
			        	else
			        	{
			        		// shut the client down if too much unprocessed data is pending
			        		Iterator it = reqMap.values().iterator();
			        		// Counts the buffered bytes of all waiting requests; the client is
			        		// shut down if they exceed its pending read limit or if more than 200
			        		// requests wait.
			        		int bufSize = 0;
			        		while (it.hasNext())
			        		{
			        			RequestRTMPTHolder holder = (RequestRTMPTHolder)it.next();
			        			if (holder.buffer != null)
			        				bufSize += holder.buffer.length;
			        		}
			        		if (bufSize > client.getMaximumPendingReadBytes() || reqMap.size() > 200)
			        			client.setShutdownClient(true);
			        	}

			        	WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(
			        			JSON.endsWith("", 667/146)+
			        			client.getClientId()+
			        			JSON.endsWith("", 54+86)+
			        			reqMap.size()+
			        			JSON.endsWith("", 115-15)+
			        			seq+
			        			""+
			        			client.getRequestRTMPTSequence()
			        			);
			        }
		        }
		        else
		        	client.setRequestRTMPTSequence(seq + 1L);
			}

			boolean expectResponse = true;
			
			switch (requestType)
			{
				case 4: // close
				{
					closeClient(client, request_, response_);		
				}			
				break;
				
				case 3: // idle
				{
					client.touch();
					
					// Connection validation runs only for RTMP (1) and WOWZ (4), on idle requests.
					if (request_.getProtocol() == 1 
					|| request_.getProtocol() == 4)
						RTMPRequestAdapter.validateConnection(request_, client);
					
					client.checkPingTimeout();
					
					// A shutdown flag set here or earlier, for example by the RTMPT limits or by a
					// validation ping, closes the client and suppresses the response.
					if (client.isShutdownClient())
					{
						closeClient(client, request_, response_);		
						expectResponse = false;
					}

				}
				break;
				
				case 2: // function data
				{
					client.touch();

					client.incrementTotalInBytes(contentLength);

					boolean handshakeProcessed = false;
					// Handshake states: 0 waits for the client's opening block, 1 for the client's
					// echo of the server block, 2 for the first complete message, and 3 means the
					// handshake is done.
					int handshakeCounter = client.getHandshake();
					if (handshakeCounter == 0)
					{
						byte[] bb = readPayload(client, bbRead, requestBytesPosition, contentLength);
						if (httpLogger != null) httpLogger.info(Base64.lastIndexOf(348/90,"")+bb.length);
						// A full opening is one type byte plus a 1536-byte block, so 1537 bytes;
						// with fewer, all bytes are saved as leftover data and joined with the
						// next request.
						if (bb.length >= 1537)
						{
							client.setHandshake(1);
							client.setLastHandshakeByte(bb[1536]);
							
							IServer server = Server.getInstance();
							// The WOWZ version is read from the handshake block starting after the
							// type byte; a version of 1 or more is used only if the server accepts
							// WOWZ connections.
							int protocolVersion = WOWZUtils.getWOWZClientVersion(bb, 1);

							if (((Server)server).debugWOWZProtocol)
								WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(Base64.lastIndexOf(31*33,"")+protocolVersion+Base64.lastIndexOf(49*3,"")+server.isAcceptWOWZConnections());
							
							int txBytes = 0;
							OutputStream outStream = response_.getOutputStream();

							// check if WOWZ protocol is supported
							if (protocolVersion >= 1 && server.isAcceptWOWZConnections())
							{
								// WOWZ clients are switched to protocol 4, and the output stream
								// is told the protocol and session before anything is written, so
								// later writes use WOWZ framing.
								WOWZSession wowzSession = new WOWZSession(protocolVersion, 0);
								client.setProtocol(4);
								client.setWowzSession(wowzSession);
								
								IFasterByteArrayOutputStream.setProtocol(outStream, client.getProtocol());
								IFasterByteArrayOutputStream.setWOWZSession(outStream, wowzSession);
								
								boolean isEncrypted = false;
								client.setEncrypted(isEncrypted);
								
								byte[] response = new byte[1536];
								// WOWZ replies with the type byte, the fixed WOWZ server block,
								// and the client's 1536 bytes echoed back.
								System.arraycopy(bb, 1, response, 0, 1536);
								
								byte[] header = new byte[4];
								int headerLength = 0;

								header[0] = RequestConnectHandshake.getServerHandshakeType(bb[0]);
								outStream.write(header, 0, 1);
								headerLength += 1;
								
								outStream.write(RequestConnectHandshake.clientHandshakeRTMPFMS3_wowz1);
								outStream.write(response);
								
								txBytes += headerLength + RequestConnectHandshake.clientHandshakeRTMPFMS3_wowz1.length + response.length;
							}
							else
							{
								// A type byte of 6 asks for the encrypted handshake; if no secure
								// handshake provider is set, the connection is killed and the
								// handshake state stays 0.
								boolean isEncrypted = bb[0] == 6;  
								if (isEncrypted && RequestConnectHandshake.rtmpTransportSecureHandshakeProvider == null)
								{
									WMSLoggerFactory.getLogger(RequestConnectHandshake.class).warn(Base64.lastIndexOf(72+115,""));
									client.setHandshake(0);
									RequestProcessData.killConnection(vhost, client);
									return; 
								}
								
								client.setEncrypted(isEncrypted);
								
								int clientToServerChallengeOffset = 1;
								
								byte[] response = null;
								
								// bb[5] is the fifth byte of the client block; when it is zero the
								// block is echoed unchanged, otherwise the reply is generated from
								// the challenge located in the client block.
								if (bb[0x5] == 0x0)
								{
									// return the unmodified 1536 byte client value
									response = new byte[1536];
									System.arraycopy(bb, 1, response, 0, 1536);
								}
								else
								{
									clientToServerChallengeOffset = RequestConnectHandshake.getClientHandshakeLocation(bb, 1);
									
									response = RequestConnectHandshake.generateServerHandshake(bb, 1, clientToServerChallengeOffset, isEncrypted);
								}
	
								byte serverHandshakeType = RequestConnectHandshake.getServerHandshakeType(bb[0]);
	
								byte[] header = new byte[4];
								
								int hdrLength = 0;
								// Plain RTMP gets a one-byte header. Other protocols get two
								// bytes: a leading 1, as in the RTMPT data responses below, then
								// the handshake type.
								if (request_.getProtocol() == 1)
								{
									header[0] = serverHandshakeType;
									outStream.write(header, 0, 1);
									hdrLength += 1;
								}
								else
								{
									header[0] = 1;
									header[1] = serverHandshakeType;
									outStream.write(header, 0, 2);
									hdrLength += 2;
								}
						
								if (isEncrypted)
								{
									byte[] clientHandshake = RequestConnectHandshake.generateServerHandshake(client, bb, 1, clientToServerChallengeOffset, isEncrypted);
									outStream.write(clientHandshake);
								}
								else
								{
									outStream.write(RequestConnectHandshake.clientHandshakeRTMPFMS3);
								}
								
								txBytes += hdrLength + RequestConnectHandshake.clientHandshakeRTMPFMS3.length + response.length;
								
								// write server challenge response
								outStream.write(response);
								
							}
							
							client.incrementTotalOutBytes(txBytes);

							// Bytes past the 1537-byte opening already belong to the next
							// handshake stage and are kept as leftover data.
							if (bb.length > 1537)
								client.setLeftOverData(bb, 1537, bb.length-1537);
							
							return;
						}
						else
						{
							client.setLeftOverData(bb, 0, bb.length);
							return;
						}
					}
					else
					{
						byte[] bb = null;
						if (handshakeCounter == 1)
						{
							byte[] handshakeData = readPayload(client, bbRead, requestBytesPosition, contentLength);
							
							if (httpLogger != null) httpLogger.debug(JSON.endsWith("", 13*9)+handshakeData.length);
							// The client's echo is 1536 bytes; the state advances only when at
							// least one more byte has arrived, so the bytes that follow can be
							// checked as the first message.
							if (handshakeData.length <= 1536)
							{
								client.setLeftOverData(handshakeData, 0, handshakeData.length);
								return;
							}

							// The first four bytes of the echo are stored as the client's
							// timebase.
							long rtmpTimer = BufferUtils.byteArrayToInt(handshakeData, 0);
							client.setTimebase(rtmpTimer & 0xffffffff);
								
							handshakeCounter = 2;
							client.setHandshake(handshakeCounter);
							
							// keep the data that follows the 1536 byte handshake
							bb = new byte[handshakeData.length - 1536];
							// The part after the echo is passed on to state 2 within the same
							// call, so the handshake can finish on a single request.
							System.arraycopy(handshakeData, 1536, bb, 0, bb.length);
						}
						if (handshakeCounter == 2)
						{	
							boolean hasHandshake = false;
							if (bb == null)
								bb = readPayload(client, bbRead, requestBytesPosition, contentLength);
							if (httpLogger != null) httpLogger.debug(JSON.endsWith("", 9*15)+bb.length);
							// RTMPT requests are taken as complete here; only RTMP and WOWZ check
							// that a whole first message has arrived.
							if (request_.getProtocol() == 3)
								hasHandshake = true;
							else
							{
								if (client.getProtocol() == 4)
								{
									WOWZSession wowzSession = client.getWowzSession();
									boolean saveLeftoverData = true;
									if (bb.length >= 1)
									{
										byte msgType = bb[0];
										// WOWZ needs the full header for this message type, then
										// the header's size field worth of payload; until then
										// everything is saved as leftover data.
										int msgTypeLength = wowzSession.getHeaderSize(msgType);
										
										if (bb.length >= msgTypeLength)
										{
											WOWZHeader wowzHeader = wowzSession.parseHeader(bb, 0, bb.length);
											if (wowzHeader != null)
											{
												if (bb.length >= msgTypeLength + wowzHeader.size)
												{
													saveLeftoverData = false;
													hasHandshake = true;
												}
											}
										}
									}
									if (saveLeftoverData)
										client.setLeftOverData(bb, 0, bb.length);
								}
								else
								{						
									// RTMP reads the 3-byte message length at offset 4 of the
									// 12-byte first chunk header. Each extra chunk adds one header
									// byte: a 300-byte message with 128-byte chunks needs 12+300+2
									// = 314 bytes, and a 256-byte message needs 12+256+1 = 269.
									if (bb.length >12)
									{
										int dataSize = BufferUtils.byteArrayToInt(bb, 4, 3, false);
										int numHeaderBytes = dataSize / client.getReceiveChunkSize();
										if (dataSize%client.getReceiveChunkSize() == 0)
											numHeaderBytes--;	
										if (bb.length >= 12+dataSize+numHeaderBytes)// message size received
											hasHandshake = true;
										else
											client.setLeftOverData(bb, 0, bb.length);
									}
									else
									{
										client.setLeftOverData(bb, 0, bb.length);
									}
								}
							}
							if (!hasHandshake)
								return;

							String ipAddress = request_.getSessionInfo().getIpAddress();
							if (ipAddress != null)
								client.setIp(ipAddress);

							contentLength = bb.length;
							// The joined handshake tail replaces the request body, which
							// readPayload has already released.
							bbRead = ByteBuffer.wrap(bb);
							
							client.setHandshake(3);
							
							ArrayList pendingFunctions = new ArrayList();
							// Decoded messages fill pendingFunctions first; the functions run only
							// after the whole buffer has been parsed.
							RequestProcessData.processNextRequest(vhost, client, bbRead, 0, contentLength, pendingFunctions);
							client.touch();
							
							RequestProcessFunctions.processFunctions(vhost, client, pendingFunctions);
							client.touch();

							handshakeProcessed = true;
						}
					}
					
					if (!handshakeProcessed)
					{
						// After the handshake, incoming data is decrypted in place in the request
						// buffer before ClientWorker parses it; readPayload does the same for
						// handshake data.
						IRTMPEncrypt inEncrypt = client.getRTMPEncryptHandlerIn();
						if (inEncrypt != null)
							inEncrypt.encrypt(bbRead.array(), requestBytesPosition, contentLength);
						
						ClientWorker.processNextReq(vhost, client, bbRead, requestBytesPosition, contentLength);
					}
					
					client.touch();

				}
				break;

			}
			
			if (expectResponse)
			{
				response_.addResponseListener(client.getWriteListener());
				client.touch();
				
				// generate responses
				boolean getResponse = client.canSendData();
				// canSendData gates collecting play, shared object and direct message output;
				// every successful call is paired with doneSendData further down.
				if (getResponse)
				{
					client.getPlayResponse();
					client.getSharedObjectUpdates();
					client.getStreamSendDirectMessages();
				}
				client.touch();

				ResponseFunctions respFuncs = client.getRespFunctions();
				ResponseStreams respStrs = client.getRespStreams();

				IFasterByteArrayOutputStream outStream = (IFasterByteArrayOutputStream)response_.getOutputStream();
				IFasterByteArrayOutputStream.setProtocol(outStream, client.getProtocol());
				IFasterByteArrayOutputStream.setWOWZSession(outStream, client.getWowzSession());
				boolean useEncrypt = false;
				int bytesWritten = 0;
				
				// For RTMPT always write a result. For RTMP only write a result if we don't have any data to write.
				boolean writeResult = request_.getProtocol() != 1 && request_.getProtocol() != 4;
				
				// check if we have responses to send to the client
				if (getResponse && (respFuncs.isPending() || respStrs.isPending()))
				{
					// Sending real data restarts the sequence of single-byte results.
					client.resetResponseIndex();

					// write streams and functions
					if (request_.getProtocol() != 1
					&& request_.getProtocol() != 4)
					{
						// RTMPT data responses start with a single byte of 1 before the chunk
						// data.
						byte[] writeSize = { 1 };
						outStream.write(writeSize);
						bytesWritten += writeSize.length;
						
						useEncrypt = true;
					}
					bytesWritten += respFuncs.output(outStream, client.getSendChunkSize());
					client.touch();
					bytesWritten += respStrs.output(outStream, client);
					client.touch();
					
					writeResult = false;
				}

				// write a single byte result
				if (writeResult)
				{
					byte[] b = new byte[1];
					// Each result with no data takes the next entry of responseBytes for this
					// client, or 0x21 past its end.
					int responseIndex = client.incResponseIndex();
					if (responseIndex >= responseBytes.length)
						b[0] = 0x21;
					else
						b[0] = responseBytes[responseIndex];
					client.touch();
					outStream.write(b);
					useEncrypt = true;
					bytesWritten = 1;
				}
				
				if (bytesWritten > 0)
					client.incrementTotalOutBytes(bytesWritten);

				if (getResponse)
					client.doneSendData();
				
				// clearImmediateIdle both reads and clears the client's flag, so an immediate idle
				// is asked for at most once per setting, and never for RTMPT.
				if (client.clearImmediateIdle() && request_.getProtocol() != 3)
					response_.setImmediateIdle(true);
				
				IRTMPEncrypt outEncrypt = client.getRTMPEncryptHandlerOut();
				// Outgoing bytes are encrypted after the whole response is written; useEncrypt is
				// true only when a leading byte or result byte was written.
				if (outEncrypt != null)
					outStream.encrypt(outEncrypt, useEncrypt);
			}
			
			if (request_.getProtocol() == 1 || request_.getProtocol() == 4)
			{
				// Data from RTMP and WOWZ clients counts as activity, so it postpones the next
				// validation ping and makes a ping already in flight keep the client.
				if (requestType == 2)
					client.setLastValidateTime(System.currentTimeMillis());
			}
		}
		
		}
		catch (Exception e)
		{
			// Exceptions are printed and swallowed, so a failing request neither ends the caller
			// nor sends an error back.
			e.printStackTrace();
		}
		finally
		{
			@SuppressWarnings("unused")
			long t1 = System.currentTimeMillis()-t0;
		}
		
		return;
	}
	
	/**
	 * Returns the client's leftover bytes followed by contentLength body bytes from
	 * requestBytesPosition. Only the new bytes are decrypted, because leftover bytes were
	 * decrypted on an earlier call. The leftover is cleared and the request buffer released, so
	 * callers must not read that buffer again.
	 */
	private static byte[] readPayload(Client client, ByteBuffer requestBody, int requestBytesPosition, int contentLength)
	{
		byte[] bb = null;
		byte[] leftOverData = client.getLeftOverData();
		client.clearLeftOverData();
		IRTMPEncrypt encryptIn = client.getRTMPEncryptHandlerIn();

		if (leftOverData != null)
		{
			bb = new byte[leftOverData.length+contentLength];
			System.arraycopy(leftOverData, 0, bb, 0, leftOverData.length);
			requestBody.position(requestBytesPosition);
			requestBody.get(bb, leftOverData.length, contentLength);
			if (encryptIn != null)
				encryptIn.encrypt(bb, leftOverData.length, contentLength);
		}
		else
		{
			bb = new byte[contentLength];
			requestBody.position(requestBytesPosition);
			requestBody.get(bb);							
			if (encryptIn != null)
				encryptIn.encrypt(bb, 0, contentLength);
		}
		requestBody.release();
		
		return bb;
	}
	
	/**
	 * Removes the client from the request's virtual host and marks the response as closed; if the
	 * host cannot be found, nothing happens.
	 */
	private static void closeClient(Client client, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage) 
	{
		int clientId = client.getClientId();
		
		IVHost vhost = VHostSingleton.getInstance(requestMessage.getVHostName());
		if (vhost != null)
		{
			WMSLoggerFactory.getLogger(VHost.class).debug(JSON.endsWith("", 43*15)+requestMessage.getVHostName()+Base64.lastIndexOf(-49-(-50), "")+clientId);
			vhost.removeClient(clientId);
			responseMessage.setDidClose(true);
		}
	}
	
	/**
	 * Starts a validation ping on an idle RTMP or WOWZ request. The first call only records the
	 * time. A ping starts when none is running, the frequency is positive, the client is not an
	 * FMLE client or FMLE validation is on, and either the interval has passed or the pending
	 * write bytes exceed the limit.
	 */
	private static void validateConnection(RtmpRequestMessage request_, Client client)
	{
		long curTime = System.currentTimeMillis();
		long lastValidateTime = client.getLastValidateTime();
		long validationFrequency = client.getValidationFrequency(); 
		long lastPingTimeoutWD = 0;

		boolean isWriteBufferTooBig = false;
		long maxPendingWriteBytes = client.getMaximumPendingWriteBytes();
		if (maxPendingWriteBytes > 0)
		{
			IoSession ioSession = client.getIoSession();
			long pendingWriteBytes = ioSession == null ? 0:ioSession.getScheduledWriteBytes();
			if (pendingWriteBytes > maxPendingWriteBytes)
				isWriteBufferTooBig = true;
		}
		
		if (lastValidateTime == 0L)
			client.setLastValidateTime(curTime);
		else if (((!client.isFlashMediaLiveEncoder() || client.isValidateFMLEConnections()) && !client.isValidatingConnection() && validationFrequency > 0) && ((curTime - lastValidateTime) > validationFrequency || isWriteBufferTooBig))
		{
			// The validating flag blocks further pings until onResult clears it.
			client.setValidatingConnection(true);
			
			final long validateStart = System.currentTimeMillis();
			client.setLastValidateTime(validateStart);

			// Snapshots the session's written bytes, written message count and scheduled bytes at
			// ping time, so onResult can tell whether writes went ahead while the ping was out.
			class ValidateResult implements IModulePingResult
			{
				private long validateTime = 0L;
				private long writtenBytes = 0;
				private long firstWriteId = -1;
				private long scheduledWriteBytes = 0;
				
				public ValidateResult(Client client, long validateStart)
				{
					validateTime = validateStart;
					
					IoSession ioSession = client.getIoSession();
					if (ioSession != null)
					{
						writtenBytes = ioSession .getWrittenBytes(); 
						firstWriteId = ioSession.getWrittenMessages();
						scheduledWriteBytes = ioSession.getScheduledWriteBytes();
					}
				}
				
				/**
				 * The timedOut flag decides the outcome: false shuts the client down and true ends
				 * validation and restarts the timer. If the ping came back, was not timed out, and
				 * the written message count moved since the last ping, the client is still kept
				 * when written bytes changed while writes were queued, or when a data request
				 * updated the validate time.
				 */
				public void onResult(IClient clientObj, long pingTime, int rttPingTime, boolean timedOut)
				{
					
					Client c = (Client)clientObj;
					long lastPingId = c.getLastPingWriteId();
					
					IoSession ioSession = c.getIoSession();
					long curWrittenBytes = 0;
					long curFirstWriteId = -1;
					long curWriteBytes = 0;
					if (ioSession != null)
					{
						curWrittenBytes = ioSession.getWrittenBytes();
						curWriteBytes = ioSession.getScheduledWriteBytes();
						curFirstWriteId = ioSession.getWrittenMessages();
					}
					
					boolean enableDebug = false;
					if (enableDebug)
						WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(13*35,"")+c.getClientId()+Base64.lastIndexOf(-33-51,"")+timedOut+Base64.lastIndexOf(802/139,"")+validateTime+JSON.endsWith("", 25*47)+c.getLastValidateTime()+JSON.endsWith("", 104-80)+scheduledWriteBytes+JSON.endsWith("", 442/114)+writtenBytes+Base64.lastIndexOf(23+115,"")+curWrittenBytes);
					
					if (!timedOut && (lastPingId == -1 || lastPingId != curFirstWriteId))
					{
						if (writtenBytes > 0 && curWrittenBytes > 0 && scheduledWriteBytes > 0 && writtenBytes != curWrittenBytes)
						{
							if (enableDebug)
								WMSLoggerFactory.getLogger(VHost.class).info(Base64.lastIndexOf(1312/232,"")+c.getClientId()+Base64.lastIndexOf(49*17,"")+scheduledWriteBytes+Base64.lastIndexOf(542/101,"")+writtenBytes+""+curWrittenBytes);
							timedOut = true;
						}
						
						long lastWatcherTime = c.getLastValidateTime();
						if (validateTime != lastWatcherTime)
						{
							if (enableDebug)
								WMSLoggerFactory.getLogger(VHost.class).info(JSON.endsWith("", 25*45)+c.getClientId()+JSON.endsWith("", 777/177)+validateTime+""+c.getLastValidateTime());
							timedOut = true;
						}
					}
					
					// The current written message count is stored, so the next result can tell
					// whether any message was written between pings.
					c.setLastPingWriteId(curFirstWriteId);
					
					String logMsg = "";
					long maxPendingWriteBytes = c.getMaximumPendingWriteBytes();
					// A write queue over the limit forces shutdown, whatever the ping reported.
					if (maxPendingWriteBytes > 0 && curWriteBytes > maxPendingWriteBytes)
					{
						timedOut = false;
						logMsg += Base64.lastIndexOf(29-(-57),"")+curWriteBytes+JSON.endsWith("", 39*7)+maxPendingWriteBytes+"";
					}
					
					// When the written message count has not moved since the previous ping, the
					// keep checks above are skipped, and the ids are logged with the shutdown.
					if (lastPingId != -1 && lastPingId == curFirstWriteId)
					{
						logMsg += JSON.endsWith("", 21+95)+lastPingId+JSON.endsWith("", 191/51)+curFirstWriteId+JSON.endsWith("", 29*11)+firstWriteId+"";
					}
					
					if (!timedOut)
					{
						int wowzaErrorCode = 401;
						String clientIdStr = c.getClientId()+"";
						WMSLoggerFactory.getLogger(VHost.class).info(JSON.endsWith("", 23+72)+c.getClientId()+JSON.endsWith("", 60+73)+logMsg,Base64.lastIndexOf(64+22,""),"",wowzaErrorCode, clientIdStr);
						c.setShutdownClient(true);
					}
					else
					{
						c.setValidatingConnection(false);
						c.setLastValidateTime(System.currentTimeMillis());
					}
				}
			};

			// Validation runs asynchronously; its outcome only sets flags on the client, and the
			// shutdown flag is acted on by a later idle request.
			client.ping(new ValidateResult(client, validateStart));
		}

		if (client.isValidatingConnection())
		{
		}
	}
}
