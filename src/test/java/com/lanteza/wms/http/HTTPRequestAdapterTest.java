/*
 * Starts one vhost for the whole class in a temporary home and sends hand-built GET requests
 * through HTTPRequestAdapter.service to host ports whose providers each test sets up. Response
 * codes and bodies are then read back. The vhost and home are shared by every test and released
 * once after all of them.
 */
package com.lanteza.wms.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.wms.authentication.AuthenticateBasic;
import com.lanteza.wms.authentication.AuthenticateDigest;
import com.lanteza.wms.authentication.AuthenticationItem;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.nio.file.Files;

import org.apache.mina.common.ByteBuffer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HTTP requests on a host port go to the first of its providers whose filters match the path; a
 * provider that asks for basic or digest authentication answers 401 to a request without credentials.
 */
public class HTTPRequestAdapterTest
{
	private static final String VHOST = "httptest";
	private static File home = null;
	private static IVHost vhost = null;

	@BeforeClass
	public static void startVHost() throws Exception
	{
		home = Files.createTempDirectory("httptest").toFile();
		vhost = VHostSingleton.getInstance(VHOST, true);
		// The home path is passed with a trailing separator.
		VHostSingleton.init(VHOST, home.getAbsolutePath() + File.separator);
		// the class of the vhost's response streams is named by a setting the configuration readers do not find
		((VHost)vhost).setByteArrayOutputStreamBaseClassPath(FasterByteArrayOutputStream.class.getName());
	}

	@AfterClass
	public static void stopVHost()
	{
		VHostSingleton.shutdown(VHOST);
		home.delete();
	}

	private static RtmpResponseMessage get(HostPort hostPort, String path) throws Exception
	{
		// The request line and Host header go into the body buffer, with headerLength covering all
		// of its bytes and contentLength zero, so the request has no body. The path is set without
		// the leading slash that the request line has.
		byte[] header = ("GET /" + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes("UTF-8");
		RtmpRequestMessage request = new RtmpRequestMessage(new RtmpSessionInfo(false, "HTTP/1.1"), VHOST, 3, false);
		request.setVHost(vhost);
		request.setHostPort(hostPort);
		request.setPath(path);
		request.setBody(ByteBuffer.wrap(header));
		request.setHeaderLength(header.length);
		request.setContentLength(0);
		RtmpResponseMessage response = new RtmpResponseMessage(VHOST);
		HTTPRequestAdapter.service(request, response);
		return response;
	}

	private static String body(RtmpResponseMessage response) throws Exception
	{
		// Reading moves the buffer's position, so a second call on the same response returns the
		// empty string.
		ByteBuffer body = response.getBody();
		if (body == null)
			return "";
		byte[] bytes = new byte[body.remaining()];
		body.get(bytes);
		return new String(bytes, "UTF-8");
	}

	@Test
	public void filtersPickTheProviderAndAuthenticationRefuses() throws Exception
	{
		// Providers name their authentication by this key, so "basic" must be registered before a
		// request reaches the secured provider.
		vhost.getAuthenticationList().put("basic", new AuthenticationItem("basic", AuthenticateBasic.class.getName()));
		HostPort hostPort = new HostPort();
		HTTPRequestDebugger debugger = new HTTPRequestDebugger();
		debugger.setRequestFilters("debug*");
		HTTPRequestDebugger secured = new HTTPRequestDebugger();
		secured.setAuthenticationMethod("basic");
		// Order matters: the debugger, added first, takes debug/request through its "debug*"
		// filter. "other" falls through to the secured provider, which has no filter set.
		hostPort.addHttpProvider(debugger);
		hostPort.addHttpProvider(secured);

		RtmpResponseMessage response = get(hostPort, "debug/request");
		assertEquals(200, response.getResponseCode());
		assertTrue(body(response).contains(ReleaseInfo.getVersion()));

		response = get(hostPort, "other");
		// Without credentials the basic provider answers 401 with an empty body.
		assertEquals(401, response.getResponseCode());
		assertEquals("", body(response));

		vhost.getAuthenticationList().put("digest", new AuthenticationItem("digest", AuthenticateDigest.class.getName()));
		HostPort digestPort = new HostPort();
		HTTPRequestDebugger digestSecured = new HTTPRequestDebugger();
		digestSecured.setAuthenticationMethod("digest");
		digestPort.addHttpProvider(digestSecured);
		// The digest port has only the secured provider, so even the debug path, which the first
		// port served with 200, gets 401 here.
		response = get(digestPort, "debug/request");
		assertEquals(401, response.getResponseCode());
		assertEquals("", body(response));
	}
}
