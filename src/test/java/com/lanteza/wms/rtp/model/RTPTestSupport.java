package com.lanteza.wms.rtp.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.SimpleByteBufferAllocator;

/**
 * A vhost and application instance as the server builds them, whose stream type is a stream that keeps what it is
 * handed (the live stream behind it is held by the licence check), and RTP sessions, streams and tracks on them.
 */
public class RTPTestSupport
{
	public static final String APP = "rtpapp";

	public final String vhostName;
	public final File home;
	public final IVHost vhost;
	public final IApplicationInstance appInstance;
	public final RTPContext rtpContext;

	// the media stream of the application's stream type: keeps each packet it is handed
	public static class RecordingStream extends MediaStream
	{
		public List<byte[]> videoFrames = new ArrayList<byte[]>();
		public List<Long> videoTimecodes = new ArrayList<Long>();
		public List<byte[]> audioFrames = new ArrayList<byte[]>();
		public List<Long> audioTimecodes = new ArrayList<Long>();
		private ByteArrayOutputStream videoPacket = null;
		private ByteArrayOutputStream audioPacket = null;

		public void startVideoPacket()
		{
			videoPacket = new ByteArrayOutputStream();
		}

		public void addVideoData(byte[] buffer, int offset, int size)
		{
			videoPacket.write(buffer, offset, size);
			if (videoPacket.size() == getVideoSize())
			{
				videoFrames.add(videoPacket.toByteArray());
				videoTimecodes.add(getVideoTC());
			}
			super.addVideoData(buffer, offset, size);
		}

		public void startAudioPacket()
		{
			audioPacket = new ByteArrayOutputStream();
		}

		public void addAudioData(byte[] buffer, int offset, int size)
		{
			audioPacket.write(buffer, offset, size);
			if (audioPacket.size() == getAudioSize())
			{
				audioFrames.add(audioPacket.toByteArray());
				audioTimecodes.add(getAudioTC());
			}
			super.addAudioData(buffer, offset, size);
		}

		public void publish()
		{
		}

		public void trim()
		{
		}
	}

	public RTPTestSupport(String vhostName) throws Exception
	{
		// the heap buffers the server's start sets up: the code reads received messages with ByteBuffer.array()
		ByteBuffer.setUseDirectBuffers(false);
		ByteBuffer.setAllocator(new SimpleByteBufferAllocator());
		this.vhostName = vhostName;
		home = Files.createTempDirectory(vhostName).toFile();
		new File(home, APP).mkdirs();
		vhost = VHostSingleton.getInstance(vhostName, true);
		VHostSingleton.init(vhostName, home.getAbsolutePath() + File.separator);
		vhost.getStreamTypes().getStreamDefs().put("rtprecord", new StreamItem("rtprecord", RecordingStream.class.getName(), null));
		appInstance = vhost.getApplication(APP).getAppInstance("_definst_");
		appInstance.setStreamType("rtprecord");
		rtpContext = vhost.getRTPContext();
	}

	// an RTP stream of a new session as RTSPCore prepares one: mode 2 publishes, mode 1 plays
	public RTPStream createStream(String streamName, int mode)
	{
		RTPSession session = new RTPSession(rtpContext.getSessions().getNextSessionId());
		rtpContext.getSessions().addSession(session);
		RTPStream rtpStream = new RTPStream(rtpContext, APP + "/_definst_/" + streamName);
		session.addRTSPStream(rtpStream);
		rtpStream.setMode(mode);
		rtpStream.setAppName(APP);
		rtpStream.setAppInstanceName("_definst_");
		rtpStream.setStreamName(streamName);
		session.setAppInstance(appInstance);
		rtpStream.createStream(new RTPRequestStatus());
		return rtpStream;
	}

	public RTPTrack addTrack(RTPStream rtpStream, String trackId, int trackType, String sampleType, int timescale)
	{
		RTPTrack track = new RTPTrack(trackId);
		rtpStream.addTrack(track);
		track.setTrackType(trackType);
		track.setSampleType(sampleType);
		track.setTimescale(timescale);
		return track;
	}

	// a play track sent interleaved on the RTSP connection (RTP on the channel, RTCP on the next) through the packetizer, in the 90 kHz clock
	public RTPTrack addInterleavedPlayTrack(RTPStream rtpStream, String trackId, int trackType, String sampleType, int channel, IRTPPacketizer packetizer)
	{
		RTPTrack track = addTrack(rtpStream, trackId, trackType, sampleType, 90000);
		track.setInterleaved(true);
		track.setRTPOutPortNum(channel);
		track.setRTCPOutPortNum(channel + 1);
		track.setRTPPacketizer(packetizer);
		return track;
	}

	public void shutdown()
	{
		VHostSingleton.shutdown(vhostName);
		new File(home, APP).delete();
		home.delete();
	}
}
