/*
 * Starts a vhost over a temporary home with one application folder, then plays the remote server's
 * side of the exchange by hand. Each call to service either collects what the NetConnection has
 * queued to send or hands it received bytes. The test checks the bytes against the RTMP chunk
 * layout. Its steps must run in this order: the handshake finishes before connect is sent, and
 * connect before a server call can reach the registered callback.
 */
package com.lanteza.wms.netconnection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.request.RequestConnectHandshake;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server as an RTMP client of another server: NetConnection's handshake, its connect command
 * and a call of the other server handed to a registered callback, driven through
 * NetConnectionAdapter as its session handler drives it.
 */
public class NetConnectionTest
{
	private static final String VHOST = "netconnectiontest";
	private static File home = null;
	private static VHost vhost = null;

	@BeforeClass
	public static void startVHost() throws Exception
	{
		home = Files.createTempDirectory("netconnectiontest").toFile();
		// The test later opens this folder as the origin application.
		new File(home, "origin").mkdirs();
		vhost = (VHost)VHostSingleton.getInstance(VHOST, true);
		VHostSingleton.init(VHOST, home.getAbsolutePath() + File.separator);
		// the class of the vhost's response streams is named by a setting the configuration readers do not find
		vhost.setByteArrayOutputStreamBaseClassPath(FasterByteArrayOutputStream.class.getName());
	}

	@AfterClass
	public static void stopVHost()
	{
		VHostSingleton.shutdown(VHOST);
		// The subfolder goes first because File.delete fails on a directory that is not empty.
		new File(home, "origin").delete();
		home.delete();
	}

	private static byte[] service(NetConnection netConnection, byte[] data)
	{
		RtmpRequestMessage request = new RtmpRequestMessage(new RtmpSessionInfo(false, "RTMP"), VHOST, 1, false);
		// Without bytes the request is type 3 and only collects output the connection has queued;
		// with bytes it is type 2 and delivers them as received data.
		request.setType(data == null ? 3 : 2);
		request.setHeaderLength(0);
		request.setContentLength(data == null ? 0 : data.length);
		if (data != null)
			request.setBody(ByteBuffer.wrap(data));
		RtmpResponseMessage response = new RtmpResponseMessage(VHOST);
		NetConnectionAdapter.service(netConnection, request, response);
		ByteBuffer body = response.getBody();
		// A missing body means nothing was sent and comes back as an empty array rather than null.
		byte[] bytes = new byte[body == null ? 0 : body.remaining()];
		if (body != null)
			body.get(bytes);
		return bytes;
	}

	@Test
	public void handshakeConnectAndCallback() throws Exception
	{
		NetConnection netConnection = new NetConnection(vhost.getApplication("origin").getAppInstance("_definst_"), vhost.getNextNetConnectionId());
		final List<String> handshakes = new ArrayList<String>();
		netConnection.setHandshakeResult(new INetConnectionCallResult()
		{
			public void onResult(INetConnection conn, RequestFunction function, AMFDataList params)
			{
				handshakes.add("done");
			}
		});

		byte[] c0c1 = service(netConnection, null);
		assertEquals(1537, c0c1.length);
		assertEquals(3, c0c1[0]);

		// S0, S1 and S2 back to back make 1 + 1536 + 1536 = 3073 bytes, with S1 a fixed handshake
		// and S2 echoing the client's C1 from bytes 1 to 1536 of c0c1.
		byte[] s0s1s2 = new byte[3073];
		s0s1s2[0] = 3;
		System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFMS3, 0, s0s1s2, 1, 1536);
		System.arraycopy(c0c1, 1, s0s1s2, 1537, 1536);
		byte[] c2 = service(netConnection, s0s1s2);
		// The client answers with C2, an echo of S1, and the handshake callback fires once.
		assertArrayEquals(RequestConnectHandshake.clientHandshakeRTMPFMS3, c2);
		assertEquals(1, handshakes.size());

		AMFDataObj values = new AMFDataObj();
		values.put("app", "live");
		netConnection.callConnect(null, values);
		byte[] connect = service(netConnection, null);
		// set chunk size first (chunk stream 2, type 1), then the connect command on chunk stream 3
		assertEquals(2, connect[0]);
		// Each header is 12 bytes (fmt 0), so byte 7 is the message type and the 4 byte chunk size
		// body ends at 16, where the connect chunk starts.
		assertEquals(1, connect[7]);
		assertEquals(3, connect[16] & 0x3f);
		assertEquals(20, connect[16 + 7]);
		// The length sits at header bytes 4 to 6 and the body at 16 + 12 = 28; reading it in one
		// piece holds only while it fits a single chunk.
		int size = ((connect[20] & 0xff) << 16) | ((connect[21] & 0xff) << 8) | (connect[22] & 0xff);
		AMFDataList command = new AMFDataList(connect, 28, size);
		// The command list holds the name, the transaction id, then the command object at index 2.
		assertEquals("live", command.getObject(2).getString("app"));

		final List<AMFDataList> calls = new ArrayList<AMFDataList>();
		netConnection.registerCallback("onStatus", new INetConnectionCallback()
		{
			public void onCallback(INetConnection conn, RequestFunction function, AMFDataList params)
			{
				calls.add(params);
			}
		});
		AMFDataList onStatus = new AMFDataList();
		onStatus.add("onStatus");
		onStatus.add(0.0);
		onStatus.add("NetStream.Play.Start");
		byte[] body = onStatus.serialize();
		byte[] message = new byte[12 + body.length];
		// Basic header 3 is fmt 0 on chunk stream 3; only the low length byte is set, so the body
		// must stay under 256 bytes.
		message[0] = 3;
		message[6] = (byte)body.length;
		message[7] = 20;
		System.arraycopy(body, 0, message, 12, body.length);
		service(netConnection, message);
		assertEquals(1, calls.size());
		// The callback gets the whole argument list: name at 0, transaction id at 1, the status
		// string at 2.
		assertEquals("NetStream.Play.Start", calls.get(0).getString(2));
	}
}
