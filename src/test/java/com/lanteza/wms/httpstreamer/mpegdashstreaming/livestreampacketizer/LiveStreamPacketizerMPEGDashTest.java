package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerTestSupport;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerAdapterMPEGDashStreamer;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerApplicationContextMPEGDashStreamer;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LiveStreamPacketizerMPEGDashTest
{
	static final byte[] SPS = {0x67, 0x42, (byte)0xC0, 0x0D, (byte)0xD9, 0x41, 0x41, (byte)0xFA, 0x10, 0x00, 0x00, 0x03, 0x00, 0x10, 0x00, 0x00, 0x03, 0x03, (byte)0xC8, (byte)0xF1, 0x42, (byte)0xA4, (byte)0x80};
	static final byte[] PPS = {0x68, (byte)0xCB, (byte)0x83, (byte)0xCB, 0x20};

	private HTTPStreamerTestSupport support = new HTTPStreamerTestSupport();
	private LiveStreamPacketizerMPEGDash packetizer = new LiveStreamPacketizerMPEGDash();
	private MediaStreamLive stream = new MediaStreamLive();

	@Before
	public void setUp()
	{
		support.appAnswers.put("getLiveStreamPacketizerProperties", new WMSProperties());
		support.appAnswers.put("getStreamProperties", new WMSProperties());
		HTTPStreamerApplicationContextMPEGDashStreamer appContext = new HTTPStreamerApplicationContextMPEGDashStreamer();
		appContext.init(support.appInstance, new HTTPStreamerItem("mpegdashstreaming", HTTPStreamerAdapterMPEGDashStreamer.class.getName()));
		support.appAnswers.put("getHTTPStreamerApplicationContext", appContext);

		stream.init(new MediaStreamMap(support.appInstance), 0, new WMSProperties());
		stream.setName("myStream");
		stream.setPublishVideoCodecId(7);
		stream.setPublishAudioCodecId(10);
		packetizer.init("myStream", "mpegdashstreamingpacketizer", support.appInstance, new LiveStreamPacketizerItem("mpegdashstreamingpacketizer", LiveStreamPacketizerMPEGDash.class.getName()));
		packetizer.startStream(stream);
	}

	@After
	public void tearDown()
	{
		packetizer.shutdown();
		support.shutdown();
	}

	private void send(int type, long timecode, byte[] data)
	{
		AMFPacket packet = new AMFPacket(type, 1, data);
		packet.setAbsTimecode(timecode);
		packetizer.handlePacket(stream, packet);
	}

	static byte[] avcc()
	{
		ByteArrayOutputStream avcc = new ByteArrayOutputStream();
		avcc.write(0x17);
		avcc.write(0);
		avcc.write(0); avcc.write(0); avcc.write(0);
		avcc.write(1); avcc.write(SPS[1]); avcc.write(SPS[2]); avcc.write(SPS[3]); avcc.write(0xFF); avcc.write(0xE1);
		avcc.write(0); avcc.write(SPS.length); avcc.write(SPS, 0, SPS.length);
		avcc.write(1); avcc.write(0); avcc.write(PPS.length); avcc.write(PPS, 0, PPS.length);
		return avcc.toByteArray();
	}

	private void publish(long durationMillis)
	{
		send(9, 0, avcc());
		send(8, 0, new byte[] {(byte)0xAF, 0x00, 0x12, 0x10});
		long audioTime = 0;
		for (long videoTime = 0; videoTime < durationMillis; videoTime += 40)
		{
			boolean key = videoTime % 2000 == 0;
			byte[] frame = new byte[5 + 4 + 200];
			frame[0] = (byte)(key ? 0x17 : 0x27);
			frame[1] = 1;
			frame[8] = (byte)200;
			frame[9] = (byte)(key ? 0x65 : 0x41);
			send(9, videoTime, frame);
			for (; audioTime <= videoTime; audioTime += 23)
			{
				byte[] aac = new byte[2 + 30];
				aac[0] = (byte)0xAF;
				aac[1] = 1;
				send(8, audioTime, aac);
			}
		}
	}

	@Test
	public void explore()
	{
		publish(40000);
		try { Thread.sleep(700); } catch (Exception e) {}
		send(8, 40000, new byte[] {(byte)0xAF, 1, 0, 0});
		System.out.println("ready " + packetizer.isPlaylistReady() + " br " + packetizer.getBitrate());
		for (long i = 0; i < 6; i++)
			System.out.println("c " + i + " " + packetizer.getVideoChunk(1, i) + " " + packetizer.getMediaChunk(1, i) + " " + packetizer.getAudioChunk(1, i));
		System.out.println("init " + packetizer.getVideoInit(1) + " " + packetizer.getMediaInit(1));
	}
}
