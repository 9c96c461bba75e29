/*
 * Checks when a VOD transcode session asks for the vhost's transcoder context while filling a
 * chunk start. The vhost is a dynamic proxy that counts getTranscoderVODContext calls, answers
 * "_defaultVHost_" to getName and returns null for everything else. The application instance proxy
 * returns that vhost. An audio-only chunk must not look up the context, and a video chunk bound
 * for codec 7 looks it up once. Both calls return null.
 */
package com.lanteza.wms.transcoder.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.vhost.IVHost;

import java.lang.reflect.Proxy;

import org.junit.Test;

public class TranscoderVODSessionTest
{
	@Test
	public void chunkTranscodeEndsWhereTheNativeTranscoderIsMissing()
	{
		final int[] contextLookups = new int[] {0};
		// One-element arrays let the lambdas read and change values assigned after the proxy is
		// created.
		final IVHost[] vhost = new IVHost[1];
		final TranscoderVODContext[] vodContext = new TranscoderVODContext[1];
		vhost[0] = (IVHost)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IVHost.class}, (proxy, method, args) -> {
			if (method.getName().equals("getTranscoderVODContext"))
			{
				contextLookups[0]++;
				return vodContext[0];
			}
			return method.getName().equals("getName") ? "_defaultVHost_" : null;
		});
		// Made after the vhost proxy because it needs that vhost; the proxy returns it through the
		// array.
		vodContext[0] = new TranscoderVODContext(vhost[0]);
		IApplicationInstance appInstance = (IApplicationInstance)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IApplicationInstance.class},
			(proxy, method, args) -> method.getName().equals("getVHost") ? vhost[0] : null);

		TranscoderVODSession vodSession = new TranscoderVODSession();
		vodSession.init(appInstance, null, null);

		TranscoderStreamDestination destination = new TranscoderStreamDestination();
		destination.setName("360p");
		destination.addVideo().setCodec(7);
		TranscoderVODDestination vodDestination = new TranscoderVODDestination();
		vodDestination.setStreamDestination(destination);
		MediaReaderH264Chunk chunk = new MediaReaderH264Chunk();

		// audio only chunk: nothing to transcode, no encoder asked for
		chunk.includeVideo = false;
		// Without video there is nothing to set up, so the result is null and the context is never
		// looked up.
		assertNull(vodSession.fillChunkStart(vodDestination, chunk));
		assertEquals(0, contextLookups[0]);

		// video to H.264: the vhost's encoder pool cannot load the native transcoder, the chunk goes out as it is
		chunk.includeVideo = true;
		// Video makes the session look up the context exactly once, and the result is still null.
		assertNull(vodSession.fillChunkStart(vodDestination, chunk));
		assertEquals(1, contextLookups[0]);
	}
}
