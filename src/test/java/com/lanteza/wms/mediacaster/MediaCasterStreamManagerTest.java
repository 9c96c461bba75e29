/*
 * Starts a real virtual host in a temporary home directory once for all tests, and keeps it in
 * static fields. It registers a "live" stream type and a "liverepeater" media caster type served
 * by LiveMediaStreamReceiver. The first two tests start and stop casters by name through the
 * application instance's stream manager. The third test holds the RTSP worker's monitor so that
 * two message threads queue up on it, then releases it and checks that neither thread threw.
 */
package com.lanteza.wms.mediacaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.rtp.RTPSessionDescriptionDataProviderBasic;
import com.lanteza.wms.mediacaster.rtp.RTPSessionDescriptionDataProviderBasicRTSPContext;
import com.lanteza.wms.mediacaster.rtp.RTPSessionDescriptionDataProviderBasicRTSPWorker;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.mina.common.ByteBuffer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The media caster stream manager starts a media caster for a stream name and stops it again; the caster publishes
 * its stream into the application instance while it runs. The RTSP worker of the RTP caster takes the messages of its
 * connection one at a time, in order.
 */
public class MediaCasterStreamManagerTest
{
	/**
	 * Serves as both the prefix of the temporary home directory and the key under which
	 * VHostSingleton holds the host.
	 */
	private static final String VHOST = "mediacasterstreammanagertest";
	private static File home = null;
	private static IVHost vhost = null;
	private static IApplicationInstance appInstance = null;

	@BeforeClass
	public static void startVHost() throws Exception
	{
		home = Files.createTempDirectory(VHOST).toFile();
		// The "live" application folder is made under the home before the host is initialized.
		new File(home, "live").mkdirs();
		vhost = VHostSingleton.getInstance(VHOST, true);
		// The home path is passed with a trailing separator.
		VHostSingleton.init(VHOST, home.getAbsolutePath() + File.separator);
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		// The key "liverepeater" is the type name that startsAndStopsAMediaCaster passes to
		// startStream.
		vhost.getMediaCasterList().getMediaCasterDefs().put("liverepeater", new MediaCasterItem("liverepeater", "live", LiveMediaStreamReceiver.class.getName()));
		appInstance = vhost.getApplication("live").getAppInstance("_definst_");
	}

	@AfterClass
	public static void stopVHost()
	{
		// The "live" folder is deleted before the home, because File.delete removes only empty
		// directories.
		VHostSingleton.shutdown(VHOST);
		new File(home, "live").delete();
		home.delete();
	}

	@Test
	public void startsAndStopsAMediaCaster()
	{
		MediaCasterStreamManager manager = appInstance.getMediaCasterStreams().getStreamManager();
		// The first start of a name returns true and leaves exactly that one name in the stream
		// list.
		assertTrue(manager.startStream("origincam", "liverepeater"));
		assertEquals(Arrays.asList("origincam"), manager.getStreamList());
		assertTrue(manager.streamExists("origincam"));

		IMediaCaster mediaCaster = appInstance.getMediaCasterStreams().getMediaCaster("origincam").getMediaCaster();
		assertTrue(mediaCaster instanceof LiveMediaStreamReceiver);
		assertEquals(IMediaCaster.MEDIACASTERTYPE_LIVEREPEATER, mediaCaster.getMediaCasterType());
		IMediaStream stream = appInstance.getStreams().getStream("origincam");
		assertNotNull(stream);
		// Compares by reference: the stream published in the application is the very object the
		// caster holds.
		assertTrue(stream == mediaCaster.getStream());

		// a second start of the same name starts nothing new
		assertFalse(manager.startStream("origincam", "liverepeater"));

		assertTrue(manager.stopStream("origincam"));
		assertFalse(manager.streamExists("origincam"));
		assertNull(appInstance.getStreams().getStream("origincam"));
		// After stopping, the caster no longer holds its stream, as well as being gone from the
		// application's streams.
		assertNull(mediaCaster.getStream());
	}

	@Test
	public void startsNothingForAnUnknownMediaCasterType()
	{
		MediaCasterStreamManager manager = appInstance.getMediaCasterStreams().getStreamManager();
		// An unregistered caster type makes startStream return false and leaves no entry behind.
		assertFalse(manager.startStream("othercam", "nosuchtype"));
		assertFalse(manager.streamExists("othercam"));
	}

	/**
	 * Delivers one message to the worker on its own thread. Anything thrown is stored in failure,
	 * because exceptions on other threads never reach JUnit.
	 */
	static class Receive extends Thread
	{
		RTPSessionDescriptionDataProviderBasicRTSPWorker worker = null;
		ByteBuffer message = null;
		Throwable failure = null;

		Receive(RTPSessionDescriptionDataProviderBasicRTSPWorker worker, byte[] bytes)
		{
			this.worker = worker;
			this.message = ByteBuffer.wrap(bytes);
		}

		public void run()
		{
			try
			{
				worker.onMessage(null, message);
			}
			catch (Throwable e)
			{
				failure = e;
			}
		}
	}

	private static void waitFor(Thread thread) throws Exception
	{
		// Polls every 5 ms and returns only once the thread is blocked, here on the worker's
		// monitor held by the test, or has already ended.
		while (thread.getState() != Thread.State.BLOCKED && thread.getState() != Thread.State.TERMINATED)
			Thread.sleep(5);
	}

	@Test
	public void rtspWorkerQueuesAMessageThatArrivesWhileAnotherIsProcessed() throws Exception
	{
		RTPSessionDescriptionDataProviderBasicRTSPContext context = new RTPSessionDescriptionDataProviderBasicRTSPContext();
		context.rtpRequestTransportMode.set(1);
		RTPSessionDescriptionDataProviderBasicRTSPWorker worker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(new RTPSessionDescriptionDataProviderBasic(), appInstance, context);

		// interleaved RTP packets of a channel no track was set up on
		Receive first = new Receive(worker, new byte[] { '$', 0, 0, 1, 0x11 });
		Receive second = new Receive(worker, new byte[] { '$', 0, 0, 1, 0x22 });
		// Holding the worker's monitor here is what makes each started thread block inside
		// onMessage.
		synchronized (worker)
		{
			// the first message is taken for processing and waits for the worker; the second comes meanwhile
			first.start();
			waitFor(first);
			// The second thread is started only after the first is blocked, which fixes the order
			// in which the messages arrive.
			second.start();
			waitFor(second);
		}
		// Leaving the synchronized block released the monitor, so both threads can now run. Each
		// join waits at most 5 s.
		first.join(5000);
		second.join(5000);
		// A null failure means onMessage returned without throwing for that message.
		assertNull(first.failure);
		assertNull(second.failure);
	}
}
