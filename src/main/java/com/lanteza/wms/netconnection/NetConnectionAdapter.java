/*
 * Runs the client side of one RTMP connection: first its handshake, then its message exchange. It
 * is called once per incoming request, and a state number kept on the connection says which step
 * comes next. In state 0 it writes a 1537-byte client hello. In state 1 it buffers server bytes
 * until 3073 have arrived, picks plain or WOWZ framing from the server's reply, answers, and moves
 * to state 2. After that, bodies are parsed into messages, a byte-count acknowledgement is queued
 * when a threshold is passed, and queued responses plus any publisher data are written out.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.protocol.wowz.WOWZUtils;
import com.lanteza.wms.request.RequestConnectHandshake;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

public class NetConnectionAdapter
{
	/**
	 * Any exception is logged and not rethrown, so the connection keeps whatever handshake state
	 * it had reached before the failure.
	 */
	public static void service(INetConnection netConnection, RtmpRequestMessage request, RtmpResponseMessage response) 
	{
		try 
		{
			
			int handshake = netConnection.getHandshake();
			if (handshake == 0) 
			{
				OutputStream fbaos = response.getOutputStream();
				// One RTMP version byte (3) followed by 1536 handshake bytes.
				byte[] b = new byte[1537];
				b[0] = 3;
				
				IServer serverInst = Server.getInstance();
				if (((Server)serverInst).debugWOWZProtocol)
					WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(JSON.endsWith("", 1004 / 199) + serverInst.isInitiateWOWZConnections());
				
				// Which handshake template fills bytes 1 onward depends on whether the server is
				// set to initiate WOWZ connections.
				if(serverInst.isInitiateWOWZConnections())
					System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10_wowz1, 0, b, 1, RequestConnectHandshake.clientHandshakeRTMPFLASH10.length);
				else
					System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10, 0, b, 1, RequestConnectHandshake.clientHandshakeRTMPFLASH10.length);
				
				fbaos.write(b);
				// Returns before the body is read or counted, so state 0 never consumes incoming
				// bytes.
				netConnection.setHandshake(1);
				return;
			}
			int bodyLen = request.getContentLength();
			int bodyStart = request.getHeaderLength();
			ByteBuffer body = request.getBody();

			((NetConnection)netConnection).incrementTotalInBytes(bodyLen);
			if (handshake == 1)
			{
				// An empty body leaves the state and any buffered bytes untouched.
				if (bodyLen == 0)
					return;
				
				byte sr[] = readBody(netConnection, body, bodyStart, bodyLen);
				// keep buffering until the complete server handshake has arrived
				if (sr.length < 3073)
				{
					netConnection.setLeftOverData(sr, 0, sr.length);
					return;
				}
				OutputStream clientOutputStream = response.getOutputStream();
				// The version is read from offset 1, just past the version byte.
				int wowzServerVersion = WOWZUtils.getWOWZServerVersion(sr, 1);
				if (((Server)Server.getInstance()).debugWOWZProtocol)
					WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(JSON.endsWith("", 362 / 77) + wowzServerVersion);
				
				// A version of 1 or higher puts both the connection and the output stream into
				// protocol 4 with a client-type WOWZ session; the handshake reply is written after
				// that.
				if (wowzServerVersion >= 1)
				{
					WOWZSession wowzSession = new WOWZSession(wowzServerVersion, WOWZUtils.TYPE_CLIENT);
					netConnection.setProtocol(4);
					netConnection.setWowzSession(wowzSession);
					IFasterByteArrayOutputStream.setProtocol(clientOutputStream, 4);
					IFasterByteArrayOutputStream.setWOWZSession(clientOutputStream, wowzSession);
					clientOutputStream.write(RequestConnectHandshake.generateWOWZClientHandshake(sr, 1));
				}
				else
				{
					clientOutputStream.write(RequestConnectHandshake.generateClientHandshake(sr, 1));
				}
				
				netConnection.setHandshake(2);
				// Zeroing the length keeps the handshake bytes from being parsed as messages in
				// the block below.
				bodyLen = 0;
				
				INetConnectionCallResult handshakeResult = netConnection.getHandshakeResult();
				if (handshakeResult != null)
				{
					// The callback gets null request and message, because the handshake carries
					// neither.
					handshakeResult.onResult(netConnection, null, null);
				}
				
			}
			if (bodyLen > 0) 
			{
				netConnection.setLastValidateTime(System.currentTimeMillis());
				List readMessagesQueue = new ArrayList();
				// Messages left in the queue are not handled here, only counted in the error log
				// below.
				NetConnectionProcessData.processNextRequest(netConnection, body, bodyStart, bodyLen, readMessagesQueue);

				if (readMessagesQueue.size() > 0)
				{
					WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error(Base64.lastIndexOf(100 - 19, "") + readMessagesQueue.size());
				}
				
				netConnection.packetComplete();
				netConnection.checkPingTimeout();
				netConnection.checkLastIdlePing();
				long bytes = netConnection.getTotalInBytes();
				// The threshold is advanced before the packet is queued, so each crossing yields
				// one acknowledgement; the last four bytes carry the total in big-endian order,
				// e.g. 1000000 becomes 00 0F 42 40.
				if (bytes > netConnection.getNextConfirmBytesReceived()) 
				{
					netConnection.incrementNextConfirmBytesReceived();
					long x = bytes;
					byte[] buf = { 2, 0, 0, 0, 0, 0, 4, 3, 0, 0, 0, 0, (byte)(0xff & (x >> 24)), (byte)(0xff & (x >> 16)), (byte)(0xff & (x >> 8)), (byte)(0xff & x) };
					ResponseFunction resp = new ResponseFunction(netConnection);
					resp.addBytes(buf);
					netConnection.getRespFunctions().add(resp);
				}
				netConnection.setLastValidateTime(System.currentTimeMillis());

			}
			int totalBytesOut = 0;
			OutputStream clientOutputStream = response.getOutputStream();
			// Reapplied on every call, so the stream uses the connection's current protocol and
			// session even when the handshake never switched it.
			IFasterByteArrayOutputStream.setProtocol(clientOutputStream, netConnection.getProtocol());
			IFasterByteArrayOutputStream.setWOWZSession(clientOutputStream, netConnection.getWowzSession());
		
			ResponseFunctions functionResp = netConnection.getRespFunctions();
			if (functionResp.isPending()) 
			{
				// Only bytes written by the queued responses count toward the outgoing total;
				// publisher output below is not added.
				totalBytesOut += functionResp.output(clientOutputStream, netConnection.getSendChunkSize());
			}
			// write out data for publisher
			INetConnectionPublisher np = netConnection.getPublishHandler();
			if (np != null) 
			{
				// The array is filled by the publisher, if at all; it is not read here.
				long notConfirmedBytes[] = new long[8];
				np.play(netConnection, clientOutputStream, notConfirmedBytes);
			}

			((NetConnection)netConnection).incrementTotalOutBytes(totalBytesOut);
			
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error(JSON.endsWith("", 1002 / 169) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns the saved leftover bytes followed by the new body, e.g. 2000 saved plus 1073 new
	 * gives 3073. Leftovers are cleared before merging, so a caller that still lacks enough data
	 * must store the result again. The MINA buffer is released after copying and must not be used
	 * afterwards.
	 */
	private static byte[] readBody(INetConnection netConnection, ByteBuffer body, int bodyStart, int bodyLen)
	{
		
		byte newBody[] = null;
		
		// merge leftOverData if it exists
		byte[] leftOverData = netConnection.getLeftOverData();
		netConnection.clearLeftOverData();
		if (leftOverData != null)
		{
			newBody = new byte[leftOverData.length + bodyLen];
			System.arraycopy(leftOverData, 0, newBody, 0, leftOverData.length);
			body.position(bodyStart);
			body.get(newBody, leftOverData.length, bodyLen);
		}
		else
		{
			newBody = new byte[bodyLen];
			body.position(bodyStart);
			body.get(newBody);
		}
		body.release();
		
		return newBody;
	}

	
	
}
