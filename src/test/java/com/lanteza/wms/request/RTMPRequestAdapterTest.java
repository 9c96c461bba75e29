/*
 * Drives RTMPRequestAdapter.service directly with hand-built request messages against a vhost over
 * a temporary home holding a live application. Each request names a client and a type: type 1 with
 * client -1 opens a client, type 2 delivers bytes, and type 3 with no body collects what the
 * client has queued to send. Commands go out as single-chunk AMF0 messages, and replies are read
 * back on the assumption that the first message starts with a full 12 byte header. The handshake
 * test exchanges C0/C1 and C2 itself, while the other two set the client's handshake state and
 * send chunks at once.
 */
package com.lanteza.wms.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.mina.common.ByteBuffer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An RTMP client as the server's handler hands it to RTMPRequestAdapter: handshake, connect (the
 * licence refuses it), a call of a method no module has, and a ping.
 */
public class RTMPRequestAdapterTest
{
	private static final String VHOST = "rtmptest";
	private static File home = null;
	private static IVHost vhost = null;

	@BeforeClass
	public static void startVHost() throws Exception
	{
		home = Files.createTempDirectory("rtmptest").toFile();
		new File(home, "live").mkdirs();
		vhost = VHostSingleton.getInstance(VHOST, true);
		VHostSingleton.init(VHOST, home.getAbsolutePath() + File.separator);
		// the class of the vhost's response streams is named by a setting the configuration readers do not find
		((VHost)vhost).setByteArrayOutputStreamBaseClassPath(FasterByteArrayOutputStream.class.getName());
	}

	@AfterClass
	public static void stopVHost()
	{
		VHostSingleton.shutdown(VHOST);
		new File(home, "live").delete();
		home.delete();
	}

	private static RtmpResponseMessage service(int clientId, int type, byte[] data)
	{
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "RTMP");
		RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, VHOST, 1, false);
		request.setType(type);
		request.setClientId(clientId);
		request.setVHost(vhost);
		// Header and content length are set only with a body; the type 1 and type 3 requests here
		// carry none.
		if (data != null)
		{
			request.setBody(ByteBuffer.wrap(data));
			request.setHeaderLength(0);
			request.setContentLength(data.length);
		}
		RtmpResponseMessage response = new RtmpResponseMessage(VHOST);
		RTMPRequestAdapter.service(request, response);
		return response;
	}

	private static byte[] bytes(RtmpResponseMessage response)
	{
		ByteBuffer body = response.getBody();
		if (body == null)
			return new byte[0];
		byte[] bytes = new byte[body.remaining()];
		body.get(bytes);
		return bytes;
	}

	/**
	 * One command message on chunk stream 3 in one chunk (a 12 byte header).
	 */
	private static byte[] command(int src, AMFDataList params)
	{
		byte[] body = params.serialize();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Basic header 3 is fmt 0 on chunk stream 3, followed by a zero timestamp of 3 bytes.
		out.write(3);
		out.write(0);
		out.write(0);
		out.write(0);
		// ByteArrayOutputStream.write keeps the low 8 bits, so these three writes give the length
		// big-endian; a 300 byte body gives 0, 1, 44.
		out.write(body.length >> 16);
		out.write(body.length >> 8);
		out.write(body.length);
		// Type 20 is an AMF0 command; the message stream id follows little-endian, so src lands in
		// its low byte.
		out.write(20);
		out.write(src);
		out.write(0);
		out.write(0);
		out.write(0);
		// No continuation headers are inserted, so the body must fit in one chunk at the chunk
		// size the server reads with.
		out.write(body, 0, body.length);
		return out.toByteArray();
	}

	/**
	 * The body of the first message in the response (a 12 byte header, one chunk).
	 */
	private static AMFDataList firstMessage(byte[] response)
	{
		assertTrue(response.length > 12);
		// The length comes from header bytes 4 to 6 and the body right after the 12 byte header,
		// which holds only when the whole first message sits in one chunk.
		int size = ((response[4] & 0xff) << 16) | ((response[5] & 0xff) << 8) | (response[6] & 0xff);
		return new AMFDataList(response, 12, size);
	}

	private static byte[] waitForResponse(Client client) throws Exception
	{
		// The reply may not be queued yet when service returns. This polls up to 100 times every
		// 20 ms (about 2 seconds), then collects whatever is pending, possibly nothing.
		for (int i = 0; i < 100 && !client.getRespFunctions().isPending(); i++)
			Thread.sleep(20);
		return bytes(service(client.getClientId(), 3, null));
	}

	@Test
	public void handshakeAndConnectThatTheLicenceRefuses() throws Exception
	{
		// Type 1 with client id -1 opens a new client, whose id comes back on the response.
		RtmpResponseMessage open = service(-1, 1, null);
		Client client = (Client)vhost.getClient(open.getClientId());
		assertNotNull(client);

		byte[] c0c1 = new byte[1537];
		c0c1[0] = 3;
		// Bytes 1 to 8, the time and the zero field, stay 0; the rest get a counting pattern so
		// the echo can be compared.
		for (int i = 9; i < c0c1.length; i++)
			c0c1[i] = (byte)i;
		byte[] s0s1s2 = bytes(service(client.getClientId(), 2, c0c1));
		assertEquals(1 + 1536 + 1536, s0s1s2.length);
		assertEquals(3, s0s1s2[0]);
		// a client without a version gets its own handshake back as S2
		assertTrue(Arrays.equals(Arrays.copyOfRange(c0c1, 1, 1537), Arrays.copyOfRange(s0s1s2, 1537, 3073)));

		AMFDataList connect = new AMFDataList();
		connect.add("connect");
		connect.add(1.0);
		AMFDataObj command = new AMFDataObj();
		command.put("app", "live");
		command.put("tcUrl", "rtmp://127.0.0.1/live");
		connect.add(command);
		// C2 echoes S1 and goes in the same request as the connect command, so one delivery
		// finishes the handshake and carries the first chunk.
		byte[] c2 = Arrays.copyOfRange(s0s1s2, 1, 1537);
		byte[] connectBytes = command(0, connect);
		byte[] data = new byte[c2.length + connectBytes.length];
		System.arraycopy(c2, 0, data, 0, c2.length);
		System.arraycopy(connectBytes, 0, data, c2.length, connectBytes.length);

		AMFDataList result = firstMessage(bytes(service(client.getClientId(), 2, data)));
		// The reply list holds the name, transaction id 1 from the connect, a command object, then
		// the info object at index 3 that holds the code.
		assertEquals("_error", result.getString(0));
		assertEquals(1, result.getInt(1));
		assertEquals("NetConnection.Connect.Rejected", result.getObject(3).getString("code"));
		// The client stays bound to the live application although the connect was refused.
		assertEquals("live", client.getAppInstance().getApplication().getName());
	}

	@Test
	public void callOfAnUnknownMethodIsAnsweredWithError() throws Exception
	{
		Client client = (Client)vhost.getClient(service(-1, 1, null).getClientId());
		// The client gets the application instance and a handshake state of 3 directly, so the
		// command bytes are handled without a handshake exchange.
		client.init(vhost.getApplication("live").getAppInstance("_definst_"));
		client.setHandshake(3);

		AMFDataList call = new AMFDataList();
		call.add("noSuchMethod");
		call.add(7.0);
		call.add(new AMFDataItem());
		service(client.getClientId(), 2, command(0, call));

		AMFDataList result = firstMessage(waitForResponse(client));
		assertEquals("_error", result.getString(0));
		// The error echoes transaction id 7, which lets the caller match it to its call.
		assertEquals(7, result.getInt(1));
		assertEquals("NetConnection.Call.Failed", result.getObject(3).getString("code"));
	}

	@Test
	public void pingIsAnsweredWithPong() throws Exception
	{
		Client client = (Client)vhost.getClient(service(-1, 1, null).getClientId());
		client.setHandshake(3);
		// user control message (type 4) on chunk stream 2: ping request (6) with 0x01020304
		byte[] ping = { 2, 0, 0, 0, 0, 0, 6, 4, 0, 0, 0, 0, 0, 6, 1, 2, 3, 4 };
		service(client.getClientId(), 2, ping);
		byte[] response = waitForResponse(client);
		// The answer repeats the request's header, with event type 7 (ping response) in place of 6
		// and the same four timestamp bytes.
		assertTrue(Arrays.equals(new byte[] { 2, 0, 0, 0, 0, 0, 6, 4, 0, 0, 0, 0, 0, 7, 1, 2, 3, 4 }, response));
	}
}
