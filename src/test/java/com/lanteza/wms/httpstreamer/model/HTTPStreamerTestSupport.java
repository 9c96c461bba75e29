/*
 * Answers IVHost, IApplicationInstance and IApplication with java.lang.reflect proxies whose
 * replies come from maps keyed by method name, seeded in the constructor. The proxies read the
 * maps on every call, so a put made later, as livePacketizer does, shows up at once. publish feeds
 * an H.264 and AAC packet sequence into a packetizer, and shutdown ends the one-thread handler
 * pool the vhost hands out.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * The vhost and application instance the HTTP streamer classes are handed (the server builds them from its
 * configuration, behind the licence checks): they answer only what these classes ask.
 */
public class HTTPStreamerTestSupport
{
	/**
	 * Keyed by method name only: overloads share one answer, and arguments are ignored.
	 */
	public final Map<String, Object> vhostAnswers = new HashMap<String, Object>();
	public final Map<String, Object> appAnswers = new HashMap<String, Object>();
	public final IVHost vhost = proxy(IVHost.class, vhostAnswers);
	public final IApplicationInstance appInstance = proxy(IApplicationInstance.class, appAnswers);
	/**
	 * Built with the vhost proxy, given one thread in the constructor and terminated by shutdown.
	 */
	public final ThreadPool handlerThreadPool = new ThreadPool(vhost, "test-handler");

	public HTTPStreamerTestSupport()
	{
		handlerThreadPool.init(1);
		vhostAnswers.put("getName", "_defaultVHost_");
		vhostAnswers.put("getHandlerThreadPool", handlerThreadPool);
		vhostAnswers.put("getIdleWorkers", new IdleWorkersUtil());

		appAnswers.put("getName", "_definst_");
		// The application proxy sits over an immutable one-entry map, so it answers getName and
		// nothing can be added to it.
		appAnswers.put("getApplication", proxy(IApplication.class, java.util.Collections.<String, Object>singletonMap("getName", "vod")));
		appAnswers.put("getContextStr", "_defaultVHost_/vod/_definst_");
		appAnswers.put("getVHost", vhost);
		appAnswers.put("getProperties", new WMSProperties());
		appAnswers.put("getHTTPStreamerProperties", new WMSProperties());
		appAnswers.put("getModFunctions", new ModuleFunctions());
	}

	private static final byte[] SPS = {0x67, 0x42, (byte)0xC0, 0x0D, (byte)0xD9, 0x41, 0x41, (byte)0xFA, 0x10, 0x00, 0x00, 0x03, 0x00, 0x10, 0x00, 0x00, 0x03, 0x03, (byte)0xC8, (byte)0xF1, 0x42, (byte)0xA4, (byte)0x80};
	private static final byte[] PPS = {0x68, (byte)0xCB, (byte)0x83, (byte)0xCB, 0x20};

	/**
	 * Every packet gets 1 as its second constructor argument and its timecode set as absolute time
	 * before the packetizer sees it.
	 */
	private static void send(ILiveStreamPacketizer packetizer, IMediaStream stream, int type, long timecode, byte[] data)
	{
		AMFPacket packet = new AMFPacket(type, 1, data);
		packet.setAbsTimecode(timecode);
		packetizer.handlePacket(stream, packet);
	}

	// publishes H.264 at 25 fps with a key frame every 2 s, and AAC frames every 23 ms, into the packetizer
	public static void publish(ILiveStreamPacketizer packetizer, IMediaStream stream, long durationMillis)
	{
		// The AVC sequence header: 0x17, packet type 0 and three zero composition bytes, then a
		// configuration record of version 1 with profile, compatibility and level copied from the
		// SPS, followed by the SPS and the PPS, each with a two-byte length.
		ByteArrayOutputStream avcc = new ByteArrayOutputStream();
		avcc.write(0x17);
		avcc.write(0);
		avcc.write(0); avcc.write(0); avcc.write(0);
		avcc.write(1); avcc.write(SPS[1]); avcc.write(SPS[2]); avcc.write(SPS[3]); avcc.write(0xFF); avcc.write(0xE1);
		avcc.write(0); avcc.write(SPS.length); avcc.write(SPS, 0, SPS.length);
		avcc.write(1); avcc.write(0); avcc.write(PPS.length); avcc.write(PPS, 0, PPS.length);
		send(packetizer, stream, 9, 0, avcc.toByteArray());
		// The AAC sequence header goes out at time 0 right after the video one, before any frame.
		send(packetizer, stream, 8, 0, new byte[] {(byte)0xAF, 0x00, 0x12, 0x10});

		long audioTime = 0;
		// Frames every 40 ms (25 per second), up to but not including durationMillis; times
		// divisible by 2000 are key, so every 50th frame from the first on.
		for (long videoTime = 0; videoTime < durationMillis; videoTime += 40)
		{
			boolean key = videoTime % 2000 == 0;
			// 209 bytes: 5 of FLV video header (frame type, packet type 1, zero composition), a
			// 4-byte NAL length whose last byte is 200, then a 200-byte NAL unit that starts with
			// its header byte.
			byte[] frame = new byte[5 + 4 + 200];
			frame[0] = (byte)(key ? 0x17 : 0x27);
			frame[1] = 1;
			frame[8] = (byte)200;
			frame[9] = (byte)(key ? 0x65 : 0x41);
			send(packetizer, stream, 9, videoTime, frame);
			// Audio catches up to the current video time: at video 0 the frame at 0 goes out; at
			// video 40 only the one at 23, while 46 waits for video 80.
			for (; audioTime <= videoTime; audioTime += 23)
			{
				// A raw AAC frame: the 0xAF header, packet type 1, then 30 zero bytes.
				byte[] aac = new byte[2 + 30];
				aac[0] = (byte)0xAF;
				aac[1] = 1;
				send(packetizer, stream, 8, audioTime, aac);
			}
		}
	}

	// the stream's packetizer of this name, which the stream map makes from the vhost's packetizer list
	public ILiveStreamPacketizer livePacketizer(MediaStreamMap streams, String streamName, String name, Class<?> packetizerClass)
	{
		// A fresh list holding only this packetizer replaces any earlier one in the vhost answers.
		LiveStreamPacketizerList packetizers = new LiveStreamPacketizerList();
		packetizers.getLiveStreamPacketizerDefs().put(name, new LiveStreamPacketizerItem(name, packetizerClass.getName()));
		vhostAnswers.put("getLiveStreamPacketizerList", packetizers);
		appAnswers.put("getLiveStreamPacketizerProperties", new WMSProperties());
		return streams.getLiveStreamPacketizer(streamName, name, true);
	}

	public void shutdown()
	{
		handlerThreadPool.terminate();
	}

	@SuppressWarnings("unchecked")
	public static <T> T proxy(final Class<T> type, final Map<String, Object> answers)
	{
		return (T)Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				// Map answers come first, even for equals, hashCode or toString if a test puts
				// them.
				if (answers.containsKey(method.getName()))
					return answers.get(method.getName());
				// Identity equality and hash let proxies be compared and used as map keys.
				if (method.getName().equals("equals"))
					return proxy == args[0];
				if (method.getName().equals("hashCode"))
					return System.identityHashCode(proxy);
				if (method.getName().equals("toString"))
					return type.getSimpleName();
				// Unmapped calls return the zero of boolean, int, long or double, and null for any
				// other type.
				Class<?> ret = method.getReturnType();
				if (ret == boolean.class)
					return false;
				if (ret == int.class)
					return 0;
				if (ret == long.class)
					return 0L;
				if (ret == double.class)
					return 0.0;
				return null;
			}
		});
	}
}
