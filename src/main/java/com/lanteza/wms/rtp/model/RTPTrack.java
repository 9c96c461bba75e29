/*
 * Models one audio, video or whole-stream track of an RTP stream. It keeps the track's attributes,
 * codec configuration and the UDP ports or interleaved channels that carry its RTP and RTCP
 * packets. announce picks a depacketizer name, and setup parses the client transport. In publish
 * mode setup then starts that depacketizer; otherwise it picks a destination, wrapping or
 * interleaving, and finally reserves local ports. record and play call bind, which opens the
 * ports. The two inner handlers pass inbound packets to the depacketizer, and the two send methods
 * frame outbound packets onto the session stream or send them as datagrams. Most state is guarded
 * by the owning RTPStream's lock, so setStream must run before any locked accessor.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each instance belongs to exactly one RTPStream, whose lock object guards the track type, track
 * infos, dimensions, codec data, timescale and depacketizer reads; port numbers and send flags are
 * not under that lock.
 */
public class RTPTrack
{
	public static final String STREAMINFO_SAMPLETYPE = "";  
	public static final String STREAMINFO_TIMESCALE = "";   
	public static final String STREAMINFO_CHANNELCOUNT = "";    
	public static final String STREAMINFO_PARAMETERSETS = "";   
	public static final String STREAMINFO_CLIPRECT = "";    
	public static final String STREAMINFO_CONFIG = "";    
	public static final String STREAMINFO_CONFIGURATION = "";    
	public static final String STREAMINFO_PROFILELEVELID = ""; 
	public static final String STREAMINFO_SESSIONCONNECTIONDATA = "";
	
	public static final String STREAMINFO_AUXILIARYDATASIZELENGTH = "";
	public static final String STREAMINFO_CONSTANTSIZE = "";  
	public static final String STREAMINFO_CONSTANTDURATION = "";   
	public static final String STREAMINFO_MAXDISPLACEMENT = "";  
	public static final String STREAMINFO_DEINTERLEAVEBUFFERSIZE = "";  
	public static final String STREAMINFO_SIZELENGTH = ""; 
	public static final String STREAMINFO_INDEXLENGTH = "";
	public static final String STREAMINFO_INDEXDELTALENGTH = "";
	public static final String STREAMINFO_CTSDELTALENGTH = "";
	public static final String STREAMINFO_DTSDELTALENGTH = "";
	public static final String STREAMINFO_RANDOMACCESSINDICATION = "";
	public static final String STREAMINFO_STREAMSTATEINDICATION = "";
	 
	/**
	 * Default for samplesPerFrame until a caller sets a codec-specific value.
	 */
	public static final int SAMPLES_PERFRAME = 1024;
	
	/**
	 * Payload type numbers: 14 is the static MPEG audio type of the RTP audio/video profile, while
	 * 96 and 97 fall in the dynamic range.
	 */
	public static final int RTPMAPTYPE_MP3 = 14;
	public static final int RTPMAPTYPE_H264 = 96;
	public static final int RTPMAPTYPE_AAC = 97;
	
	/**
	 * Placeholder only; the constructor always overwrites it with the caller's id.
	 */
	private String trackId = JSON.endsWith("", -52 - 12); 

	private RTPStream rtpStream = null;
	/**
	 * Attribute values collected for this track, read back through getTrackInfo by codec and
	 * connection parsing below.
	 */
	private Map<String, String> trackInfos = new HashMap<String, String>();
	/**
	 * Read by isStreamTrack, isAudio and isVideo as 0 for stream, 8 for audio and 9 for video.
	 */
	private int trackType = 0; 
	
	private int frameWidth = 0;
	private int frameHeight = 0;
	private int displayWidth = 0;
	private int displayHeight = 0;

	/**
	 * Both handlers are inner instances, so they see this track's current dePacketizer field; bind
	 * wires them into the UDP ports and attachToWMSSession wires them into the session's
	 * interleave table.
	 */
	private HandleRTPMessage rtpMessageHandler = new HandleRTPMessage(this);
	private HandleRTCPMessage rtcpMessageHandler = new HandleRTCPMessage(this);

	private IRTPDePacketizer dePacketizer = null;
	private String dePacketizerName = null;

	private int timescale = 0;
	private int channelCount = 1;
	private String sampleType = "";
	private String announceData = "";
	/**
	 * Set by setup from the transport or by auto-allocation; when true, bind opens no UDP ports
	 * and the send methods frame packets onto the session OutputStream instead.
	 */
	private boolean interleaved = false;
	/**
	 * Marks that the interleave channels came from the stream's allocator, so getTransportStr
	 * reports them back to the client.
	 */
	private boolean autoAllocatedInterleave = false;
	
	private byte[] codecConfig = null;
	private byte[] sps = null;
	private List<byte[]> pps = null;
	private int samplesPerFrame = SAMPLES_PERFRAME;
	
	/**
	 * Starts true; setup clears it for RTSP sources unless the bind address is multicast and the
	 * track is not interleaved.
	 */
	private boolean waitForFirstEnd = true;

	private String host = null;
	private String outHost = null;
	
	/**
	 * Replaced in the constructor by the next value from the shared SSRC generator.
	 */
	private long ssrc = 0;
	private int maxPacketSize = 1438;
	
	private int rtpMapType = -1;
	private int mmapType = -1;
	private int bitrate = -1;
	
	/**
	 * While true the next send failure is logged; each send method clears its flag after logging,
	 * and bind sets both back to true, so at most one error per direction is logged between binds.
	 */
	private boolean rtpSendErrorLogged = true;
	private boolean rtcpSendErrorLogged = true;
	
	private RTPPort rtpPort = null;
	private RTPPort rtcpPort = null;
	/**
	 * The out numbers are the remote ports, or the channel numbers when interleaved; the in
	 * numbers are local ports; -1 means not yet assigned.
	 */
	private int rtpOutPortNum = -1;
	private int rtcpOutPortNum = -1;
	private int rtpInPortNum = -1;
	private int rtcpInPortNum = -1;
	
	/**
	 * Default TTL; replaced by a positive transport value in setup or a non-negative one from the
	 * session connection data.
	 */
	private int rtpTTL = 63;
	private int rtcpTTL = 63;

	/**
	 * Passed to the ports in bind; overwritten by the address count field of the session
	 * connection data.
	 */
	private int rtpAddressCount = 1;
	private int rtcpAddressCount = 1;
	
	private boolean rtcpEnabled = true;
	private boolean rtpWrapped = true;
	/**
	 * Set by setup when the stream's RTPDestination matches the requested multicast mode; bind
	 * then opens no ports of its own.
	 */
	private boolean usesRtpDestination = false;
	
	private String rtspSetupURL = null;
	/**
	 * Built lazily and cached by getRTPOutAddress and getRTCPOutAddress, so later port changes are
	 * not picked up once built.
	 */
	private InetSocketAddress rtpOutAddress = null;
	private InetSocketAddress rtcpOutAddress = null;
	private IRTPPacketizer rtpPacketizer = null;
	/**
	 * True until the profile-level-id has been validated once; getProfileLevelIdBytes clears it so
	 * the warnings appear only once per track.
	 */
	private boolean profileLevelIdChecked = true;
	
	/**
	 * -1 means unset.
	 */
	private long rtpInfoSeq = -1;
	private long rtpInfoNTPTime = -1;
	
	/**
	 * rtpStream is still null here, so lock-guarded accessors must wait until setStream has been
	 * called.
	 */
	public RTPTrack(String trackId)
	{
		this.trackId = trackId;
		ssrc = RTPSSRCGeneratorSingleton.getInstance().getNextSSRC();
	}
	
	public String getTrackId()
	{
		return trackId;
	}
	
	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}

	public RTPStream getStream()
	{
		return rtpStream;
	}
	
	public void setStream(RTPStream rtpStream)
	{
		this.rtpStream = rtpStream;
	}
	
	public String getOutHost()
	{
		// A track-specific host wins; otherwise the value is inherited from the stream.
		return outHost==null ? rtpStream.getOutHost() : outHost;
	}
	
	public void setOutHost(String outHost)
	{
		this.outHost = outHost;
	}
	
	public String getHost()
	{
		return host==null ? rtpStream.getHost() : host;
	}
	
	public void setHost(String host)
	{
		this.host = host;
	}
	
	/**
	 * Reads the type under the stream lock so a concurrent setTrackType is seen consistently.
	 */
	public boolean isStreamTrack()
	{
		int contentType = 0;
		synchronized(rtpStream.getStreamLock())
		{
			contentType = trackType;
		}
		
		return contentType == 0 ? true : false;
	}
	
	public boolean isAudio()
	{
		int contentType = 0;
		synchronized(rtpStream.getStreamLock())
		{
			contentType = trackType;
		}
		
		return contentType == 8 ? true : false;
	}
	
	public boolean isVideo()
	{
		int contentType = 0;
		synchronized(rtpStream.getStreamLock())
		{
			contentType = trackType;
		}
		
		return contentType == 9 ? true : false;
	}
	
	public int getTrackType()
	{
		int contentType = 0;
		synchronized(rtpStream.getStreamLock())
		{
			contentType = trackType;
		}
		
		return contentType;
	}
	
	public void setTrackType(int contentType)
	{
		synchronized(rtpStream.getStreamLock())
		{
			trackType = contentType;
		}
	}
	
	/**
	 * Copies the keys inside the lock so the caller can iterate without holding it or racing
	 * addTrackInfo.
	 */
	public List<String> getTrackInfoKeys()
	{
		List<String> keys = new ArrayList<String>();
		synchronized(rtpStream.getStreamLock())
		{
			keys.addAll(trackInfos.keySet());
		}
		
		return keys;
	}
	
	public void addTrackInfo(String key, String value)
	{
		synchronized(rtpStream.getStreamLock())
		{
			trackInfos.put(key, value);
		}
	}
	
	public String getTrackInfo(String key)
	{
		String value = null;
		synchronized(rtpStream.getStreamLock())
		{
			value = trackInfos.get(key);
		}
		
		return value;
	}
	
	/**
	 * Returns -1 when no media stream is attached; otherwise the codec id recorded by the
	 * publisher.
	 */
	public int getVideoCodecId()
	{
		int videoCodecId = -1;
		IMediaStream ms = rtpStream.getStream();
		if (ms != null)
			videoCodecId = ms.getPublishVideoCodecId();
		return videoCodecId;
	}
	
	public int getAudioCodecId()
	{
		int audioCodecId = -1;
		IMediaStream ms = rtpStream.getStream();
		if (ms != null)
			audioCodecId = ms.getPublishAudioCodecId();
		return audioCodecId;
	}
	
	/**
	 * Parses the stored codec config with the publisher's video codec id and copies frame and
	 * display sizes into the fields. Audio tracks, a null config or an unparseable config leave
	 * the fields unchanged. The dimension getters call it while already holding the stream lock,
	 * which is re-entrant.
	 */
	private final void updateCodecDimensions()
	{
		if (isVideo())
		{
			byte[] codecConfig = this.codecConfig;
			if (codecConfig != null)
			{
				ICodecConfigInfoVideo videoInfo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(getVideoCodecId(), codecConfig);
				if (videoInfo != null)
				{
					synchronized(rtpStream.getStreamLock())
					{
						frameWidth = videoInfo.getFrameWidth();
						frameHeight = videoInfo.getFrameHeight();
						displayWidth = videoInfo.getDisplayWidth();
						displayHeight = videoInfo.getDisplayHeight();
					}
				}
			}
		}
	}
	
	public int getDisplayWidth()
	{
		int displayWidth = 0;
		synchronized(rtpStream.getStreamLock())
		{
			// Parses lazily only while no display width is known; when the codec gives no display
			// width the frame width is returned, e.g. frame 1280 with display 0 yields 1280.
			if (this.displayWidth <= 0)
				updateCodecDimensions();

			displayWidth = this.displayWidth > 0 ? this.displayWidth : this.frameWidth;
			
		}
		return displayWidth;
	}
	
	public int getFrameWidth()
	{
		int frameWidth = 0;
		
		synchronized(rtpStream.getStreamLock())
		{
			// A width of 0 or less triggers a parse attempt on every call until the codec config
			// yields a size.
			if (this.frameWidth <= 0)
				updateCodecDimensions();

			frameWidth =  this.frameWidth;
		}
		
		return frameWidth;
	}
	
	public void setFrameWidth(int frameWidth)
	{
		synchronized(rtpStream.getStreamLock())
		{
			this.frameWidth = frameWidth;
		}
	}
	
	public void setDisplayWidth(int displayWidth)
	{
		synchronized(rtpStream.getStreamLock())
		{
			this.displayWidth = displayWidth;
		}
	}
	
	public int getDisplayHeight()
	{
		int displayHeight = 0;
		
		synchronized(rtpStream.getStreamLock())
		{
			// Same fallback as the width: display height 0 after parsing yields the frame height.
			if (this.displayHeight <= 0)
				updateCodecDimensions();

			displayHeight = this.displayHeight > 0 ? this.displayHeight : this.frameHeight;
		}
		return displayHeight;
	}
	
	public int getFrameHeight()
	{
		int frameHeight = 0;
		
		synchronized(rtpStream.getStreamLock())
		{
			if (this.frameHeight <= 0)
				updateCodecDimensions();

			frameHeight =  this.frameHeight;
		}
		
		return frameHeight;
	}
	
	public void setDisplayHeight(int displayHeight)
	{
		synchronized(rtpStream.getStreamLock())
		{
			this.displayHeight = displayHeight;
		}
	}
	
	public void setFrameHeight(int frameHeight)
	{
		synchronized(rtpStream.getStreamLock())
		{
			this.frameHeight = frameHeight;
		}
	}
	
	public boolean isCodecConfig()
	{
		boolean isCodecConfig = false;
		
		synchronized(rtpStream.getStreamLock())
		{
			isCodecConfig =  this.codecConfig != null;
		}
		
		return isCodecConfig;
	}
	
	public byte[] getSPS()
	{
		byte[] sps = null;
		
		synchronized(rtpStream.getStreamLock())
		{
			sps =  this.sps;
		}
		
		return sps;
	}
	
	public List<byte[]> getPPS()
	{
		List<byte[]> pps = null;
		
		synchronized(rtpStream.getStreamLock())
		{
			pps =  this.pps;
		}
		
		return pps;
	}
	
	public byte[] getCodecConfig()
	{
		byte[] codecConfig = null;
		
		synchronized(rtpStream.getStreamLock())
		{
			codecConfig = this.codecConfig;
		}
		
		return codecConfig;
	}
	
	/**
	 * Replaces the config and re-derives SPS and PPS by splitting it as an AVC decoder
	 * configuration record; if that split fails, for example on an audio config, both stay null.
	 */
	public void setCodecConfig(byte[] codecConfig)
	{
		synchronized(rtpStream.getStreamLock())
		{
			this.codecConfig = codecConfig;
			this.sps = null;
			this.pps = null;
			if (this.codecConfig != null)
			{
				H264CodecConfigParts h264CodecConfig = H264Utils.breakApartAVCC(this.codecConfig, 0, this.codecConfig.length);
				if (h264CodecConfig != null)
				{
					pps = h264CodecConfig.ppss;
					sps = h264CodecConfig.sps;
				}
			}
		}
	}
		
	/**
	 * Hex-decodes one track-info value; returns null when the value is absent.
	 */
	public byte[] getConfigBytes() 
	{
		byte[] config = null;
		
		String configStr = getTrackInfo(JSON.endsWith("", -44 - 18));
		if (configStr != null)
			config = BufferUtils.decodeHexString(configStr);
		return config;
	}

	/**
	 * Reads the profile-level-id attribute and hex-decodes it, unless the stream ignores
	 * profile-level-ids. A decode failure yields null. With three bytes, byte 0 is profile_idc and
	 * byte 2 is level_idc; e.g. 42 00 1F gives profile 66 and level 31. Invalid values only
	 * produce warnings: the bytes are still returned.
	 */
	public byte[] getProfileLevelIdBytes() 
	{
		byte[] profileLevelId = null;
		
		String profileLevelIdStr = getTrackInfo(Base64.lastIndexOf(25 * 49, ""));
		
		RTPStream rtpStream = getStream();
		boolean ignoreProfileLevelId = rtpStream != null ? rtpStream.isRTPIgnoreProfileLevelId() : false;
		
		if (!ignoreProfileLevelId && profileLevelIdStr != null)
		{
			try
			{
				profileLevelIdStr = profileLevelIdStr.replace("", "");
				profileLevelIdStr = profileLevelIdStr.replace("", "");
				
				
				profileLevelId = BufferUtils.decodeHexString(profileLevelIdStr);
			}
			catch (Exception e)
			{
				profileLevelId = null;
			}
			
			// check valid profile level id (only once)
			if (profileLevelId != null && profileLevelIdChecked)
			{
				// Cleared before checking so later calls skip validation even if this check logs
				// warnings.
				profileLevelIdChecked = false;
				
				if (profileLevelId.length == 3)
				{
					// Masking keeps values above 127 positive, e.g. byte 0xE0 becomes 224 rather
					// than -32.
					int profileIdc = profileLevelId[0] & 0xFF;
					int levelIdc = profileLevelId[2] & 0xFF;
					
					boolean validProfile = H264Utils.isValidProfile(profileIdc);
					boolean validLevel = H264Utils.isValidLevel(levelIdc);
					if (!validProfile)
						WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.lastIndexOf(9 * 29, "") + profileIdc + Base64.lastIndexOf(59 - -50, "") + BufferUtils.encodeHexString(profileLevelId));
					if (!validLevel)
						WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.lastIndexOf(79 - 37, "") + levelIdc + Base64.lastIndexOf(191 / 31, "") + BufferUtils.encodeHexString(profileLevelId));
				}
				else
					WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.lastIndexOf(615 / 136, "") + BufferUtils.encodeHexString(profileLevelId));
			}
		}
		return profileLevelId;
	}

	/**
	 * Derives codecConfig, SPS/PPS and connection settings from the track attributes. Video builds
	 * an H.264 config from base64 parameter sets; audio takes a base64 or hex config. Afterwards
	 * the session connection data sets host, TTL and address count.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
		String configStr = null;
		
		byte[] config = null;
		byte[] sps = null;
		List<byte[]> pps = null;

		if (isVideo())
		{
			// config is still null here, so this block runs for every video track.
			if (config == null)
			{
				configStr = getTrackInfo(Base64.lastIndexOf(50 - 18, ""));
				
				// When the stream ignores parameter sets, nothing is parsed and no config is built
				// from them.
				if (rtpStream.isRTPIgnoreSPropParameterSets())
					configStr = null;
				
				if (configStr != null)
				{
					String[] setStrs = configStr.split(JSON.endsWith("", 29 * 61));
					
					int ppsCount = 0;
					for(int s=0;s<setStrs.length;s++)
					{
						if (setStrs[s].trim().length() > 0)
						{
							byte[] data = Base64.decode(setStrs[s].trim());
							if (data != null)
							{
								// The low five bits of the first byte are the NAL unit type, e.g.
								// 0x67 & 0x1f = 7 (SPS) and 0x68 & 0x1f = 8 (PPS); a later SPS
								// replaces an earlier one, while every PPS is kept in order.
								int nalType = (data[0] & 0x1f);
								if (nalType == 7)
								{
									sps = data;
								}
								else if (nalType == 8)
								{
									if (pps == null)
										pps = new ArrayList<byte[]>();
									pps.add(data);
									ppsCount++;
								}
							}
						}
					}
					
					// Both an SPS and at least one PPS are needed; otherwise only warnings are
					// logged and codecConfig keeps its previous value.
					if (sps == null || ppsCount <= 0 )
					{
						if (sps == null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.lastIndexOf(70 + 63, ""));
						if (pps == null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.endsWith("", 51 * 3));
						else if (pps.size() == 0)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.lastIndexOf(-39 + 53, ""));
						
					}
					else
					{
						try
						{
							byte[] profileLevelIdBytes = getProfileLevelIdBytes();
							// The profile-level-id bytes, possibly null, are passed along with the
							// parameter sets; a failure is logged and leaves config null.
							byte[] naluPayload = RTPUtils.formatH264CodecConfig(sps, pps, profileLevelIdBytes);
							if (naluPayload != null)
								config = naluPayload;
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.lastIndexOf(31 * 39, "") + e.toString());
						}
					}
				}
			}
		}
		else if (isAudio())
		{
			configStr = getTrackInfo(Base64.lastIndexOf(-53 - -2, ""));
			if (configStr != null && configStr.equalsIgnoreCase(Base64.lastIndexOf(40 + 31, "")))
			{
				String stringConfig = getTrackInfo(Base64.lastIndexOf(-18 - -50, ""));
				if (stringConfig != null)
					config = Base64.decode(stringConfig);
			}
			
			// A hex-encoded config, when present, overrides any base64 config decoded just above.
			configStr = getTrackInfo(JSON.endsWith("", 708 / 152));
			if (configStr != null)
				config = BufferUtils.decodeHexString(configStr);
		}
		
		// A missing config never clears one set earlier.
		if (config != null)
			this.codecConfig = config;

		// For video, sps and pps are replaced even with null, so a failed parse clears previously
		// known sets.
		if (isVideo())
		{
			this.sps = sps;
			this.pps = pps;
		}
		
		// The track-level connection data wins; otherwise the stream-level value is used. The
		// third field carries the address, optionally followed by a TTL and an address count; with
		// fewer than three fields the host is left as it was.
		String sessionStreamInfo = getTrackInfo(Base64.lastIndexOf(33 * 59, ""));
		if (sessionStreamInfo == null)
			sessionStreamInfo = getStream().getStreamInfo(JSON.endsWith("", 2 + 94));
		if (sessionStreamInfo != null)
		{
			String ipType[] = sessionStreamInfo.split(JSON.endsWith("", 25 * 57));
			
			if (ipType.length >= 3)
			{
				String addressInfo = ipType[2];
				if (addressInfo.indexOf("") >= 0)
				{
					String[] ipTTlAddressCount = addressInfo.split("");
					
					if (ipTTlAddressCount.length > 0)
						host = ipTTlAddressCount[0];
					if (ipTTlAddressCount.length > 1)
					{
						int ttl = -1;
						try
						{
							ttl = Integer.parseInt(ipTTlAddressCount[1]);
						} catch (Exception e) {}
						// A parse failure leaves -1, which keeps the defaults; zero is accepted
						// here, unlike in setup, which needs a positive TTL.
						if (ttl >= 0)
						{
							rtpTTL = ttl;
							rtcpTTL = ttl;
						}
					}
					if (ipTTlAddressCount.length > 2)
					{
						int addressCount = -1;
						try
						{
							addressCount = Integer.parseInt(ipTTlAddressCount[2]);
						} catch (Exception e) {}

						if (addressCount >= 0)
						{
							rtpAddressCount = addressCount;
							rtcpAddressCount = addressCount;
						}
					}
				}
				else
					host = addressInfo;
			}
		}
	}
	
	/**
	 * These four accessors synchronize on the track itself, not on the stream lock.
	 */
	public synchronized int getRTPOutPortNum()
	{
		return rtpOutPortNum;
	}
	
	public synchronized void setRTPOutPortNum(int rtpOutPortNum)
	{
		this.rtpOutPortNum = rtpOutPortNum;
	}

	public synchronized int getRTCPOutPortNum()
	{
		return rtcpOutPortNum;
	}
	
	public synchronized void setRTCPOutPortNum(int rtcpOutPortNum)
	{
		this.rtcpOutPortNum = rtcpOutPortNum;
	}

	public IVHost getVHost()
	{
		return rtpStream.getVHost();
	}
	
	/**
	 * Returns null when the stream has no virtual host.
	 */
	public RTPContext getRTPContext()
	{
		RTPContext rtpContext = null;
		IVHost vhost = rtpStream.getVHost();
		if (vhost != null)
			rtpContext = vhost.getRTPContext();
		return rtpContext;
	}
		
	/**
	 * Opens the RTP and, if enabled, RTCP ports. Interleaved and destination-based tracks skip
	 * this and only get the packetizer's wrapping flag. Ports are created once and reused on later
	 * binds. Mode 1 is passed for publishing streams and 2 otherwise.
	 */
	public void bind()
	{
		IRTPPacketizer packetizer = getRTPPacketizer();
		if (packetizer != null)
			packetizer.setRTPWrapped(rtpWrapped);
		
		if (!usesRtpDestination && !interleaved)
		{
			int mode = -1;

			String bindIp = resolveBindAddress();
			
			boolean isSendingMultiCast = false;
			String outHost = getOutHost();
			if (outHost == null)
				outHost = getRTPStream().getOutHost();
			// Publishing checks whether the local bind address is multicast; playing checks the
			// address packets are sent to.
			if (getRTPStream().isModePublish())
				isSendingMultiCast = NetworkUtils.isAddressMulticast(bindIp);
			else
				isSendingMultiCast = NetworkUtils.isAddressMulticast(outHost);
			
			if(!isSendingMultiCast)
			{
				// Unicast without a local port gets a pair from the context; RTCP takes the next
				// number, e.g. 6970 gives RTCP 6971.
				if (rtpInPortNum < 0)
				{
					int rtpPortNum = -1;
					RTPContext rtpContext = getRTPContext();
					rtpPortNum = rtpContext.acquireUDPPortPair();
					rtpInPortNum = rtpPortNum;
					rtcpInPortNum = rtpPortNum + 1;
				}
			}
			
			mode = getRTPStream().isModePublish() ? 1 : 2;
			
			if (rtpPort == null)
			{
				rtpPort = new RTPPort(bindIp, rtpInPortNum, outHost, rtpOutPortNum, isSendingMultiCast);
				rtpPort.setTrack(this);
			}
			
			if (rtpPort != null)
			{
				rtpPort.setHandler(rtpMessageHandler);
				rtpPort.setTTL(rtpTTL);
				rtpPort.setAddressCount(rtpAddressCount);
				rtpPort.bind(mode);
			}
			
			boolean isRTCP = isRTCP();
			if (isRTCP)
			{
				
				if (rtcpPort == null)
				{
					rtcpPort = new RTPPort(bindIp, rtcpInPortNum, outHost, rtcpOutPortNum, isSendingMultiCast);
					rtcpPort.setTrack(this);
				}
				
				if (rtcpPort != null)
				{
					rtcpPort.setHandler(rtcpMessageHandler);
					rtcpPort.setTTL(rtcpTTL);
					rtcpPort.setAddressCount(rtcpAddressCount);
					rtcpPort.bind(mode);
				}
			}
		}
		
		// Re-arms one-shot send error logging for the new binding.
		rtpSendErrorLogged = true;
		rtcpSendErrorLogged = true;
	}
	
	/**
	 * Shuts down both ports and returns reserved local ports to the context, then resets them to
	 * -1 so a later addPorts or bind allocates fresh ones.
	 */
	public void unbind()
	{
		if (rtpPort != null)
			rtpPort.shutdown();
		rtpPort = null;

		if (rtcpPort != null)
			rtcpPort.shutdown();
		rtcpPort = null;
			
		if (rtpInPortNum > 0)
		{
			RTPContext rtpContext = getRTPContext();

			// if RTP/RTCP ports are sequentially allocated, then release the rtp port.. it takes rtcp with it.
			if (rtpInPortNum % 2 == 0 && rtpInPortNum+1 == rtcpInPortNum)
				rtpContext.releaseUDPPortPair(rtpInPortNum);
			else
			{
				// Non-adjacent ports, e.g. 5000 and 5003, are released one by one.
				rtpContext.releaseUDPPortPair(rtpInPortNum);
				rtpContext.releaseUDPPortPair(rtcpInPortNum);
			}
		}
		
		rtpInPortNum = -1;
		rtcpInPortNum = -1;
	}	
	
	/**
	 * Releases the ports before the depacketizer so no packet reaches a depacketizer that has been
	 * shut down.
	 */
	public void shutdown(RTPRequestStatus status)
	{
		unbind();
		
		if (dePacketizer != null)
			dePacketizer.shutdown(this);
		dePacketizer = null;
	}
	
	/**
	 * Multicast streams and non-RTSP streams bind to the stream host; RTSP unicast binds to the
	 * stream's RTSP bind address.
	 */
	private final String resolveBindAddress()
	{
		String bindIp = null;
		
		boolean isSendingMultiCast = false;
        String streamAddress = getHost();
        if (streamAddress != null && streamAddress.length() > 0)
        	isSendingMultiCast = NetworkUtils.isAddressMulticast(streamAddress);

		if (isSendingMultiCast || !rtpStream.isRTSP())
			bindIp = getHost();
		else
			bindIp = rtpStream.getRTSPBindIpAddress();
		
		return bindIp;
	}

	/**
	 * Allocates only when neither local port is set; setup zeroes both to force a fresh pair here.
	 */
	public void addPorts()
	{
		if (rtpInPortNum <= 0 && rtcpInPortNum <= 0)
		{
			int rtpPortNum = -1;
			RTPContext rtpContext = getRTPContext();
			rtpPortNum = rtpContext.acquireUDPPortPair();
			
			rtpInPortNum = rtpPortNum;
			rtcpInPortNum = rtpPortNum + 1;
		}
	} 		
	
	public void setRTPInPortNum(int rtpInPortNum)
	{
		this.rtpInPortNum = rtpInPortNum;
	}
	
	public void setRTCPInPortNum(int rtcpInPortNum)
	{
		this.rtcpInPortNum = rtcpInPortNum;
	}
	
	public int getRTPInPortNum()
	{
		return this.rtpInPortNum;
	}

	public int getRTCPInPortNum()
	{
		return this.rtcpInPortNum;
	}

	public RTPPort getRTPPort()
	{
		return this.rtpPort;
	}

	public RTPPort getRTCPPort()
	{
		return this.rtcpPort;
	}
	
	/**
	 * Only interleaved tracks register; the channel numbers key the handlers so the session can
	 * route inbound framed packets to them.
	 */
	public void attachToWMSSession(RtmpSessionInfo sessionInfo)
	{
		if (interleaved)
		{
			sessionInfo.addRTPInterleaveHandler(rtpOutPortNum, rtpMessageHandler);
			sessionInfo.addRTPInterleaveHandler(rtcpOutPortNum, rtcpMessageHandler);
		}
	}
		
	public void detachFromWMSSession(RtmpSessionInfo sessionInfo)
	{
		sessionInfo.clearRTPInterleaveHandler();
	}
	
	/**
	 * When wallClockAligned is true no ports are bound here; play behaves the same.
	 */
	public void record(RTPRequestStatus status, boolean wallClockAligned)
	{
		if (!wallClockAligned)
			bind();
	}

	public void play(RTPRequestStatus status, boolean wallClockAligned)
	{
		if (!wallClockAligned)
			bind();
	}
	
	public void pause(RTPRequestStatus status)
	{
	}
	
	public int getTimescale()
	{
		int c = 0;
		synchronized(rtpStream.getStreamLock())
		{
			c = timescale;
		}
		
		return c;
	}
	
	public void setTimescale(int timescale)
	{
		synchronized(rtpStream.getStreamLock())
		{
			this.timescale = timescale;
		}
	}
	
	public int getChannelCount()
	{
		int c = 0;
		synchronized(rtpStream.getStreamLock())
		{
			c = channelCount;
		}
		
		return c;
	}
	
	public void setChannelCount(int channelCount)
	{
		synchronized(rtpStream.getStreamLock())
		{
			this.channelCount = channelCount;
		}
	}
	
	public String getSampleType()
	{
		String c = null;
		synchronized(rtpStream.getStreamLock())
		{
			c = sampleType;
		}
		
		return c;
	}
	
	public void setSampleType(String sampleType)
	{
		synchronized(rtpStream.getStreamLock())
		{
			this.sampleType = sampleType;
		}
	}
	
	public RTPStream getRTPStream()
	{
		return rtpStream;
	}
	
	public void clearPorts()
	{
		synchronized(rtpStream.getStreamLock())
		{
			rtpPort = null;
			rtcpPort = null;
		}
	}
	
	/**
	 * Parses the chosen transport, then sets up the track for its mode. The first parameter
	 * becomes the sample type. Later ones are matched by prefix: two set or clear multicast, one
	 * gives a client port pair, one a TTL, one an interleaved channel pair. Parse failures keep
	 * the previous numbers. The second phase runs under the stream lock and ends by reserving
	 * local ports when needed.
	 */
	public void setup(RTPRequestStatus status, String transport)
	{
		try
		{
			String sampleType = null;

			boolean multicast = false;
			
			if (transport != null)
			{
				transport = getRTPStream().transportFindBestMatch(transport);
				String[] lines = transport.split(JSON.endsWith("", 384 / 60));
				
				for(int l=0;l<lines.length;l++)
				{
					String line = lines[l].trim();
					if (line.length() > 0)
					{
						if (l==0)
							sampleType = line;
						
						if (line.startsWith(JSON.endsWith("", 6 - 44)))
							multicast = true;
						else if (line.startsWith(JSON.endsWith("", -38 - -41)))
							multicast = false;
						else if (line.startsWith(JSON.endsWith("", 42 - -9)))
						{
							int endPos = line.indexOf("");
							if (endPos >= 0)
								line = line.substring(0, endPos);
							
							int sepPos = line.indexOf("");
							if (sepPos < 0)
								sepPos = line.indexOf("");
							String[] portNums;
								
							if (sepPos >= 0)
							{
								line = line.substring(sepPos+1);

								portNums = line.split(Base64.lastIndexOf(57 * 7, ""));
								if(portNums.length >= 2)
								{
									try
									{
										// Two numbers, e.g. 5000 and 5001, set the RTP and RTCP
										// remote ports; if the second fails to parse, the first is
										// already stored.
										rtpOutPortNum = Integer.parseInt(portNums[0]);
										rtcpOutPortNum = Integer.parseInt(portNums[1]);
									} catch (Exception e) { }
								}
								else if (portNums.length >= 1)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(portNums[0]);
										// A single port means the client expects no RTCP.
										setRTCP(false);
									} catch (Exception e) { }
								}
							}
						}
						else if (line.startsWith(JSON.endsWith("", 46 - -64)))
						{
							int sepPos = line.indexOf("");
							if (sepPos >= 0)
							{
								int ttl = -1;
								line = line.substring(sepPos+1);
								try
								{
									ttl = Integer.parseInt(line);
								}
								catch (Exception e) {}
								
								// Only a positive TTL is taken, and it applies to both RTP and
								// RTCP.
								if (ttl > 0)
								{
									rtpTTL = ttl;
									rtcpTTL = ttl;
								}
							}
						}
						else if (line.startsWith(Base64.lastIndexOf(4 + 63, "")))
						{
							String[] portNums;
							
							// The track becomes interleaved even if no channel numbers follow.
							interleaved = true;
							
							int sepPos = line.indexOf("");
							if (sepPos < 0)
								sepPos = line.indexOf("");
							if (sepPos >= 0)
							{
								line = line.substring(sepPos+1);
								portNums = line.split(JSON.endsWith("", 19 * 49));
								
								if(portNums.length >= 2)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(portNums[0]);
										rtcpOutPortNum = Integer.parseInt(portNums[1]);
									} catch (Exception e) { }
								}
								else if (portNums.length >= 1)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(portNums[0]);
										setRTCP(false);
									} catch (Exception e) { }
								}
							}
						}						
					}
				}
			}
			
			RTPContext rtpContext = getRTPStream().getRTPContext();

			try
			{
				synchronized(rtpStream.getStreamLock())
				{
					// Publish mode builds the depacketizer from the name resolved by announce; a
					// null item only logs a warning, and the inner handlers then drop inbound
					// packets.
					if(getRTPStream().isModePublish())
					{
						RTPDePacketizerItem rtpDePacketizerItem = rtpContext.getDePacketizerList().getDePacketizerItem(dePacketizerName);
						
						IApplicationInstance appInstance = getRTPStream().getAppInstance();
						
						if (getRTPStream().isRTSP() || getRTPStream().isRTSPPull())
						{
							boolean isMultiCAST = false;
					        String bindIP = resolveBindAddress();
					        if (bindIP != null)
					        	isMultiCAST = NetworkUtils.isAddressMulticast(bindIP);
						
					        // Waiting for a first end applies only to multicast, non-interleaved
					        // RTSP sources.
					        boolean isWaitForFirstEnd = true;
					        if (isInterleaved() || !isMultiCAST)
					        	isWaitForFirstEnd = false;
							setWaitForFirstEnd(isWaitForFirstEnd);
						}
						
						if (rtpDePacketizerItem != null)
							dePacketizer = RTPDePacketizerFactory.createInstance(rtpContext, rtpDePacketizerItem, appInstance);
						else
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.lastIndexOf(9 * 15, "") + getSampleType() + "");
						
						if (dePacketizer != null)
							dePacketizer.startup(this);
					}
					else if (sampleType != null)
					{
						RTPStream rtpStream = getRTPStream();
						RTPDestination rtpDestination = rtpStream.getRTPDestination();
						
						if (rtpDestination != null)
						{
							// The stream's destination is used only when its multicast flag
							// matches the request; otherwise it is cleared from the stream.
							if (multicast == rtpDestination.isMulticast())
							{
								usesRtpDestination = true;
								if (rtpDestination.isMulticast())
								{
									getRTPPort().setTTL(rtpDestination.getTTL());
									getRTCPPort().setTTL(rtpDestination.getTTL());
								}
							}
							else
							{
								rtpStream.setRTPDestination(null);
							}
						}

						if (!usesRtpDestination)
						{
							// For MPEG-TS output the sample type prefix decides whether packets
							// keep their RTP wrapping; bind later passes the flag to the
							// packetizer.
							if (rtpStream.isMPEGTSOut())
							{
								if (sampleType.startsWith(Base64.lastIndexOf(101 + 78, "")))
									rtpWrapped = false;
								else if (sampleType.startsWith(JSON.endsWith("", 55 * 3)))
									rtpWrapped = true;
							}
							
							// The stream hands out a channel pair, e.g. 4 gives RTP channel 4 and
							// RTCP channel 5, and the track switches to interleaved.
							if (sampleType.endsWith(JSON.endsWith("", 37 * 53)) && !interleaved)
							{
								int pairNum = getRTPStream().getAutoAllocateInterleavePorts();
								
								interleaved = true;
								autoAllocatedInterleave = true;
								
								rtpOutPortNum = pairNum;
								rtcpOutPortNum = pairNum+1;
							}
						}
					}
					
					/*
					 * Reserve ingest ports if needed.
					 */
					
					if (!usesRtpDestination && !interleaved)
					{
						boolean isMultiCAST = false;
				        String streamAddress = getHost();
				        if (streamAddress != null && streamAddress.length() > 0)
				        	isMultiCAST = NetworkUtils.isAddressMulticast(streamAddress);
				        
						if (!isMultiCAST && (rtpStream.isRTSP() && !rtpStream.isRTSPAlwaysUseSDPPorts()))
						{
							/*
							 * Override SDP media authority port since it's possible that this port is in use.
							 * We need to reserve the ports ourselves. 
							 */
							rtpInPortNum = 0;
							rtcpInPortNum = 0;
						}
						
						// Ports taken from the SDP are positive and kept, since addPorts only
						// allocates when both are 0 or less.
						addPorts();
					}
				}
			} catch (Exception e) {}
		} catch (Exception e) { 
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf(102 - 49, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	public String getAnnounceData()
	{
		return announceData;
	}
	
	public void setAnnounceData(String announceData)
	{
		this.announceData = announceData;
	}
	
	public IRTPDePacketizer getRTPDePacketizer()
	{
		IRTPDePacketizer dp = null;
		
		synchronized(rtpStream.getStreamLock())
		{
			dp = dePacketizer;
		}
		
		return dp;
	}

	public String getRTPDePacketizerName()
	{
		String dpName = null;
		synchronized(rtpStream.getStreamLock())
		{
			dpName = dePacketizerName;
		}
		return dpName;
	}
	
	public void setRTPDePacketizerName(String dePacketizerName)
	{
		this.dePacketizerName = dePacketizerName;
	}

	/**
	 * Resolves a depacketizer name from the context if none was set; when none is found the
	 * request status becomes 461.
	 */
	public void announce(RTPRequestStatus status)
	{
		try
		{
			if (dePacketizerName == null)
				dePacketizerName = getRTPStream().getRTPContext().getDePacketizerName(this);
						
			if (dePacketizerName == null)
				RTSPStatics.setStatus(status, 461, JSON.endsWith("", 1202 / 200));
		} catch (Exception e) { WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf(11 * 21, "") + e.toString());}
	}
	
	/**
	 * Starts from the best-matching transport and appends where the client should send or receive.
	 * In mode 1 an SSRC parameter is added, e.g. SSRC 305419896 becomes 12345678.
	 */
	public String getTransportStr(String clientTransport)
	{
		RTPStream rtpStream = getRTPStream();

		String transportStr = rtpStream.transportFindBestMatch(clientTransport);
		
		String ssrcStr = "";
		if (rtpStream.getMode() == 1)
		{
			String ssrcHex = Long.toHexString(getSSRC());
			while (ssrcHex.length() < 8)
				ssrcHex = "" + ssrcHex;
			ssrcHex = ssrcHex.toUpperCase();
			ssrcStr = JSON.endsWith("", -5 - -33) + ssrcHex;
		}

		// A stream-wide destination uses one host and port; otherwise the video or audio host and
		// port are chosen. The ports are reported as a pair, e.g. 5004 and 5005, followed by the
		// TTL.
		if (usesRtpDestination)
		{
			RTPDestination rtpDestination = rtpStream.getRTPDestination();
			if (rtpDestination != null)
			{
				String ipAddress = rtpDestination.isStream() ? rtpDestination.getHost() : isVideo() ? rtpDestination.getVideoHost() : rtpDestination.getAudioHost();
				int portNumber = rtpDestination.isStream() ? rtpDestination.getStreamPort() : isVideo() ? rtpDestination.getVideoPort() : rtpDestination.getAudioPort();
			
				transportStr += JSON.endsWith("", 112 - 79) + ipAddress +
						JSON.endsWith("", 62 - 36) + portNumber + "" + (portNumber + 1) +
						JSON.endsWith("", 33 * 35) + rtpDestination.getTTL() + ssrcStr;
			}
		}
		else
		{
			if (autoAllocatedInterleave)
				transportStr += Base64.lastIndexOf(-44 - -6, "") + rtpOutPortNum + (isRTCP() ? "" + rtcpOutPortNum : "") + ssrcStr;
			else if (!interleaved)
			{
				// Plain unicast reports the local in ports; the host replaces the RTSP connection
				// address when that is null or one specific value. A client-requested interleave
				// adds nothing.
				String connectionAddr = getStream().getRTSPConnectionIpAddress();
				if (connectionAddr == null)
					connectionAddr = getHost(); 
				else if (connectionAddr.equals(JSON.endsWith("", 452 / 77)))
					connectionAddr = getHost();
				
				transportStr += JSON.endsWith("", 1051 / 223) + connectionAddr + 
								JSON.endsWith("", -47 + 49) + getRTPInPortNum() + (isRTCP() ? "" + getRTCPInPortNum() : "") + ssrcStr;		
			}
		}
		
		WMSLoggerFactory.getLogger(RTSPCore.class).debug(JSON.endsWith("", 87 - 46) + transportStr);

        return transportStr;
	}

	public void setInterleaved(boolean interleaved)
	{
		synchronized(rtpStream.getStreamLock())
		{
			this.interleaved = interleaved;
		}
	}
	
	public boolean isInterleaved()
	{
		// Callers get the field's value under the lock; the initial true is always overwritten.
		boolean value = true;
		synchronized(rtpStream.getStreamLock())
		{
			value = interleaved;
		}
		return value;
	}
	
	public int getSamplesPerFrame()
	{
		return this.samplesPerFrame;
	}
	
	public void setSamplesPerFrame(int samplesPerFrame) 
	{
		this.samplesPerFrame = samplesPerFrame;
	}
	
	public boolean isWaitForFirstEnd() 
	{
		return this.waitForFirstEnd;
	}
	
	public void setWaitForFirstEnd(boolean waitForFirstEnd)
	{
		this.waitForFirstEnd = waitForFirstEnd;
	}
	
	public void checkSendMetadata(long absMS)
	{
		rtpStream.checkSendMetadata(absMS, this);
	}
	
	public long getSSRC()
	{
		return ssrc;
	}
	
	public void setSSRC(long ssrc)
	{
		this.ssrc = ssrc;
	}
	
	public int getMaxPacketSize()
	{
		return this.maxPacketSize;
	}
	
	public void setMaxPacketSize(int maxPacketSize)
	{
		this.maxPacketSize = maxPacketSize;
	}
	
	public IRTPPacketizer getRTPPacketizer()
	{
		return rtpPacketizer;
	}
	
	public void setRTPPacketizer(IRTPPacketizer rtpPacketizer)
	{
		this.rtpPacketizer = rtpPacketizer;
	}
	
	public int getRTPMapType()
	{
		return rtpMapType;
	}
	
	public void setRTPMapType(int rtpMapType)
	{
		this.rtpMapType = rtpMapType;
	}
	
	public int getMMapType()
	{
		return mmapType;
	}
	
	public void setMMapType(int mmapType)
	{
		this.mmapType = mmapType;
	}

	/**
	 * A positive MPEG-TS bitrate for the track's media type overrides the stored value, e.g.
	 * stored 500000 with an audio override of 128000 gives 128000; an override of 0 keeps 500000.
	 */
	public int getBitrate()
	{
		int bitrateInt = bitrate;
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			if (isAudio())
			{
				int bitrateOverride = rtpStream.getMPEGTSAudioBitrate();
				if (bitrateOverride > 0)
					bitrateInt = bitrateOverride;
			}
			else if (isVideo())
			{
				int bitrateOverride = rtpStream.getMPEGTSVideoBitrate();
				if (bitrateOverride > 0)
					bitrateInt = bitrateOverride;
			}
		}
		
		return bitrateInt;
	}
	
	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}
	
	/**
	 * Uses the stream's out host, not the track-level outHost. Returns null, and retries on the
	 * next call, while the remote port is 0 or less.
	 */
	public InetSocketAddress getRTPOutAddress()
	{
		if (rtpOutAddress == null)
		{
			String rtpOutHost = getRTPStream().getOutHost();
			int portNumber = getRTPOutPortNum();
			if (portNumber > 0)
				rtpOutAddress = new InetSocketAddress(rtpOutHost, portNumber);			
		}
		
		return rtpOutAddress;
	}
	
	public InetSocketAddress getRTCPOutAddress()
	{
		if (rtcpOutAddress == null)
		{
			String rtpOutHost = getRTPStream().getOutHost();
			int portNumber = getRTCPOutPortNum();
			if (portNumber > 0)
				rtcpOutAddress = new InetSocketAddress(rtpOutHost, portNumber);			
		}
		
		return rtcpOutAddress;
	}
	
	/**
	 * Interleaved packets get a 4-byte frame header carrying the channel and the payload length,
	 * e.g. 1200 for a 1200-byte packet. UDP packets go to the remote RTP address, or are dropped
	 * when it is unknown. Counters record the payload length even when the write fails.
	 */
	public void sendRTPMessage(OutputStream out, byte[] buf, int offset, int length)
	{
		if (interleaved)
		{
			int payloadSize = length;
			try
			{
				// interleaved frame header: marker byte, channel, payload length
				byte[] header = new byte[4];
				header[0] = (byte)'$';
				// The mask keeps the channel within 0 to 127.
				header[1] = (byte)(rtpOutPortNum & 0x7f);
				BufferUtils.intToByteArray(payloadSize, header, 2, 2);
				
				out.write(header, 0, header.length);
				out.write(buf, offset, length);
			} catch (Exception ex) {
				if (rtpSendErrorLogged)
					WMSLoggerFactory.getLogger(RTSPCore.class).error(Base64.lastIndexOf(124 + 31, "") + ex.toString());
				rtpSendErrorLogged = false;
			}
		}
		else
		{
			InetSocketAddress rtpOutAddress = getRTPOutAddress();
			if (rtpOutAddress != null)
				getRTPPort().sendResponse(buf, offset, length, rtpOutAddress);
		}
		
		rtpStream.getSession().getIOPerformanceCounter().incrementMessagesOut(length, 1);
		IMediaStream stream = rtpStream.getStream();
		if (stream != null)
			stream.getMediaIOPerformance().incrementMessagesOut(length, 1);
	}
	
	/**
	 * Returns the bytes written including the 4-byte header on the interleaved path, e.g. 104 for
	 * 100 bytes; the UDP path and a failed write return 0.
	 */
	public int sendRCTPMessage(OutputStream out, byte[] buf, int offset, int length)
	{
		int sendBytes = 0;
		
		if (interleaved)
		{
			try
			{
				// interleaved frame header: marker byte, channel, payload length
				byte[] header = new byte[4];
				header[0] = (byte)'$';
				header[1] = (byte)(rtcpOutPortNum & 0x7f);
					
				BufferUtils.intToByteArray(length, header, 2, 2);
				out.write(header, 0, header.length);
				out.write(buf, offset, length);
				sendBytes += header.length + length;
			} catch (Exception ex) {
				if (rtcpSendErrorLogged)
					WMSLoggerFactory.getLogger(RTSPCore.class).error(Base64.lastIndexOf(39 * 31, "") + ex.toString());
				rtcpSendErrorLogged = false;
			}
		}
		else
		{
			InetSocketAddress rtcpOutAddress = getRTCPOutAddress();
			if (rtcpOutAddress != null)
				getRTCPPort().sendResponse(buf, offset, length, rtcpOutAddress);
		}
		
		rtpStream.getSession().getIOPerformanceCounter().incrementMessagesOut(length, 1);
		IMediaStream stream = rtpStream.getStream();
		if (stream != null)
			stream.getMediaIOPerformance().incrementMessagesOut(length, 1);
		
		return sendBytes;
	}
	
	public IRTPMessageHandler getRTPMessageHandler()
	{
		return rtpMessageHandler;
	}
	
	public IRTPMessageHandler getRTCPMessageHandler()
	{
		return rtcpMessageHandler;
	}
		
	public boolean isRTCP()
	{
		return rtcpEnabled;
	}
	
	public void setRTCP(boolean rtcpEnabled)
	{
		this.rtcpEnabled = rtcpEnabled;
	}
		
	public boolean isRTPWrapped()
	{
		return rtpWrapped;
	}
	
	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}
	
	public void setPublishVideoCodecId(int codecId)
	{
		RTPStream stream = getRTPStream();
		if (stream != null)
		{
			IMediaStream ms = stream.getStream();
			if (ms != null)
				ms.setPublishVideoCodecId(codecId);
		}
	}
	
	public void setPublishAudioCodecId(int codecId)
	{
		RTPStream stream = getRTPStream();
		if (stream != null)
		{
			IMediaStream ms = stream.getStream();
			if (ms != null)
				ms.setPublishAudioCodecId(codecId);
		}
	}
	
	public int getRTPTTL()
	{
		return rtpTTL;
	}
	
	public void setRTPTTL(int ttl)
	{
		this.rtpTTL = ttl;
	}
	
	public int getRTCPTTL()
	{
		return rtcpTTL;
	}
	
	public void setRTCPTTL(int ttl)
	{
		this.rtcpTTL = ttl;
	}
	
	public String getRTSPSetupURL()
	{
		return rtspSetupURL;
	}
	
	public void setRTSPSetupURL(String rtspSetupURL)
	{
		this.rtspSetupURL = rtspSetupURL;
	}
	
	public long getRTPInfoSeq()
	{
		return rtpInfoSeq;
	}
	
	public void setRTPInfoSeq(long seq)
	{
		this.rtpInfoSeq = seq;
	}
	
	public long getRTPInfoNTPTime()
	{
		return rtpInfoNTPTime;
	}
	
	public void setRTPInfoNTPTime(long timeValue)
	{
		this.rtpInfoNTPTime = timeValue;
	}
	
	/**
	 * Receives inbound RTCP from a port or the session. Under the stream lock it marks the stream
	 * active and forwards the packet to the current depacketizer. Counters are updated outside the
	 * lock, and pending direct messages of the media stream are flushed under it again. The cast
	 * assumes the attached stream is a MediaStream.
	 */
	class HandleRTCPMessage implements IRTPMessageHandler
	{
		RTPTrack track = null;
		public HandleRTCPMessage(RTPTrack track)
		{
			this.track = track;
		}
		
		public void handleMessage(SocketAddress inFrom, byte[] buf, int offset, int length)
		{
			RTPStream rtpStream = track.getRTPStream();
			Object streamLock = rtpStream.getStreamLock();
			
			synchronized(streamLock)
			{
				rtpStream.touch();
				if (dePacketizer != null)
					dePacketizer.handleRTCPPacket(inFrom, track, buf, offset, length);
			}
			
			rtpStream.getSession().getIOPerformanceCounter().incrementMessagesIn(length, 1);
			IMediaStream stream = rtpStream.getStream();
			if (stream != null)
			{
				stream.getMediaIOPerformance().incrementMessagesIn(length, 1);
				if (((MediaStream)stream).isSendDirectMessages())
				{
					synchronized(streamLock)
					{
						((MediaStream)stream).processSendDirectMessages();
					}
				}
			}
		}
	}
	
	/**
	 * Same path as the RTCP handler for RTP packets, ending in the depacketizer's RTP entry point;
	 * stream activity and counters are updated for every packet even when no depacketizer exists.
	 */
	class HandleRTPMessage implements IRTPMessageHandler
	{
		private RTPTrack track = null;
		
		public HandleRTPMessage(RTPTrack track)
		{
			this.track = track;
		}
		
		public void handleMessage(SocketAddress inFrom, byte[] buf, int offset, int length)
		{
			RTPStream rtpStream = track.getRTPStream();
			Object streamLock = rtpStream.getStreamLock();
			
			synchronized(streamLock)
			{
				rtpStream.touch();
				if (dePacketizer != null)
					dePacketizer.handleRTPPacket(inFrom, track, buf, offset, length);
			}
		
			rtpStream.getSession().getIOPerformanceCounter().incrementMessagesIn(length, 1);
			IMediaStream stream = rtpStream.getStream();
			if (stream != null)
			{
				stream.getMediaIOPerformance().incrementMessagesIn(length, 1);
				if (((MediaStream)stream).isSendDirectMessages())
				{
					synchronized(streamLock)
					{
						((MediaStream)stream).processSendDirectMessages();
					}
				}
			}
		}
	}

}
