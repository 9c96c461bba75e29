/*
 * Checks the lifecycle of a live stream packetizer held by an application instance's stream map.
 * Setup registers NotingPacketizer in the vhost's packetizer definitions under the name "noting",
 * so a lookup on the stream map with the create flag builds one packetizer for a stream name. The
 * vhost and its temporary home sit in static fields between the class setup and shutdown. One test
 * feeds a packetizer through the base class's public start, packet and reset calls and then lets
 * onIdle drop it once streamTimeout is passed. The other marks a packetizer as a repeater edge and
 * expects it to survive onIdle.
 */
package com.lanteza.wms.stream.livepacketizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The live stream packetizers of a stream name: created from the vhost's packetizer definitions, fed, and removed when
 * their stream stops sending.
 */
public class LiveStreamPacketizerBaseTest
{
	private static final String VHOST = "livestreampacketizerbasetest";
	private static File home = null;
	private static IVHost vhost = null;

	// a packetizer that notes what it is handed
	public static class NotingPacketizer extends LiveStreamPacketizerBase
	{
		/**
		 * Records each internal callback in call order, so a single string comparison checks the
		 * whole sequence.
		 */
		List<String> calls = new ArrayList<String>();

		public void internalStartStream(IMediaStream stream)
		{
			calls.add("start");
		}

		public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
		{
			calls.add("packet " + packet.getAbsTimecode());
		}

		public void internalResetStream(IMediaStream stream)
		{
			calls.add("reset");
		}
	}

	@BeforeClass
	public static void startVHost() throws Exception
	{
		home = Files.createTempDirectory(VHOST).toFile();
		new File(home, "live").mkdirs();
		// getInstance with true creates the vhost, and init must follow it; the home path passed
		// to init ends in a separator.
		vhost = VHostSingleton.getInstance(VHOST, true);
		VHostSingleton.init(VHOST, home.getAbsolutePath() + File.separator);
		vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put("noting", new LiveStreamPacketizerItem("noting", NotingPacketizer.class.getName()));
	}

	@AfterClass
	public static void stopVHost()
	{
		VHostSingleton.shutdown(VHOST);
		new File(home, "live").delete();
		home.delete();
	}

	@Test
	public void isFedAndRemovedWhenItsStreamStops()
	{
		IApplicationInstance appInstance = vhost.getApplication("live").getAppInstance("_definst_");
		MediaStreamMap streams = appInstance.getStreams();
		// With true the map creates the packetizer if it is absent. The lookup with false only
		// finds an existing one, and the identity check shows the map keeps this one instance for
		// "cam" and "noting".
		NotingPacketizer packetizer = (NotingPacketizer)streams.getLiveStreamPacketizer("cam", "noting", true);
		assertTrue(packetizer == streams.getLiveStreamPacketizer("cam", "noting", false));
		assertTrue(packetizer.isActive());

		// A fresh packetizer has no start stream, so the previous value returned is null. Null
		// streams work here because NotingPacketizer's callbacks never read them.
		assertNull(packetizer.getAndSetStartStream(null));
		packetizer.startStream(null);
		AMFPacket packet = new AMFPacket(8, 1, new byte[]{0x2f});
		packet.setAbsTimecode(20);
		packetizer.handlePacket(null, packet);
		packetizer.resetStream(null);
		// Each base method reaches its internal callback in order, and the packet entry carries
		// the absolute timecode 20 set above.
		assertEquals("[start, packet 20, reset]", packetizer.calls.toString());

		// no packet for longer than the stream timeout: the packetizer goes
		long lastPacket = System.currentTimeMillis();
		// One second after the last packet is inside the timeout, so the packetizer stays mapped.
		// At streamTimeout plus 1000 ms it is past the timeout, so onIdle takes it out of the map
		// and deactivates it.
		packetizer.onIdle(lastPacket + 1000);
		assertTrue(packetizer == streams.getLiveStreamPacketizer("cam", "noting", false));
		packetizer.onIdle(lastPacket + packetizer.streamTimeout + 1000);
		assertNull(streams.getLiveStreamPacketizer("cam", "noting", false));
		assertFalse(packetizer.isActive());
	}

	@Test
	public void aRepeaterEdgeIsNotTimedOut()
	{
		IApplicationInstance appInstance = vhost.getApplication("live").getAppInstance("_definst_");
		MediaStreamMap streams = appInstance.getStreams();
		NotingPacketizer packetizer = (NotingPacketizer)streams.getLiveStreamPacketizer("edge", "noting", true);
		// A repeater edge is kept even when onIdle runs 1000 ms past streamStartupTimeout.
		packetizer.setRepeaterEdge(true);
		long now = System.currentTimeMillis();
		packetizer.onIdle(now);
		packetizer.onIdle(now + packetizer.streamStartupTimeout + 1000);
		assertTrue(packetizer == streams.getLiveStreamPacketizer("edge", "noting", false));
		// Removed explicitly, since idling does not remove a repeater edge.
		streams.removeLiveStreamPacketizer("edge", "noting");
	}
}
