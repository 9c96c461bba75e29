/*
 * Provides shared machinery for RTP depacketizers: filtering by remote host and SSRC, RTP padding
 * and header-extension handling, a periodic warning while RTCP time sync is missing, and turning
 * the RTP-Info NTP time into RTCP sync values. init reads the warning interval from the merged
 * properties, so setProperties must come first. A subclass typically calls handleRTPPacket here
 * first, then checkRTPSSRC, removeRTPPadding and skipRTPExtensions before it reads the payload.
 * The RTP and RTCP checks share one expected SSRC, so whichever packet arrives first fixes it for
 * both.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

public abstract class RTPDePacketizerBase implements IRTPDePacketizer
{
	protected static final String RTCPWAITING_WARNING = "";

	protected RTPContext rtpContext = null;
	protected RTPDePacketizerItem rtpDePacketizerItem = null;

	/**
	 * -1 means no SSRC has been seen yet. The first RTP or RTCP packet checked stores its SSRC
	 * here, and later packets of either kind must match it.
	 */
	private long expectedRtpSSRC = -1L;
	/**
	 * Shared by the host and SSRC warnings in checkRTPSSRC and the host warning in checkRTCPSSRC,
	 * so only the first of these warnings is logged.
	 */
	private boolean mismatchWarned = false;
	private boolean rtcpMismatchWarned = false;

	protected boolean debugLog = false;

	/**
	 * While true, the next checkRTPSSRC call reads the stream's check settings and, if IP checking
	 * is on, latches the sender's address. It then turns false, so later calls reuse the latched
	 * values.
	 */
	private boolean rtpSourceChecked = true;
	private boolean rtpCheckSSRC = true;
	/**
	 * Null turns off host filtering for RTP.
	 */
	private String rtpSourceHost = null;

	private boolean rtcpSourceChecked = true;
	private boolean rtcpCheckSSRC = true;
	private String rtcpSourceHost = null;

	/**
	 * Milliseconds between warnings while time sync is missing. init may override it from
	 * properties, and zero or less turns the warning off.
	 */
	protected int rtcpMissingWarningTime = 6000;
	/**
	 * -1 until checkRTCPMissingWarning first runs.
	 */
	protected long lastRTCPCheckTime = -1L;

	protected WMSProperties properties = new WMSProperties();

	protected RTCPHandler rtcpHandler = new RTCPHandler(this);

	/**
	 * Latch so the publish codec id is set on the track only once, from the first packet that
	 * reaches it.
	 */
	protected boolean setVideoCodecId = false;
	protected boolean setAudioCodecId = false;

	protected RTPReceiverReportHandler receiverReportHandler = new RTPReceiverReportHandler();

	/**
	 * Returns the packet length without trailing RTP padding. If the P bit (0x20 of the first
	 * byte) is set, the last byte gives the pad count. Example: length 100 with last byte 4 gives
	 * 96. A count larger than the length clamps to 0, and zero length is returned without touching
	 * the buffer.
	 */
	protected int removeRTPPadding(byte[] src, int offset, int length)
	{
		int newLength = length;
		if (length > 0)
		{
			// check for padding
			boolean padding = (src[offset + 0] >> 5 & 1) == 1;
			if (padding)
			{
				int paddingCount = (src[offset + (length - 1)] & 0xff);
				newLength -= paddingCount;
				if (newLength < 0)
					newLength = 0;
			}
		}
		return newLength;
	}

	protected void setVideoCodecId(RTPTrack rtpTrack, int codecId)
	{
		if (setVideoCodecId == false)
		{
			rtpTrack.setPublishVideoCodecId(codecId);
			setVideoCodecId = true;
		}
	}

	protected void setAudioCodecId(RTPTrack rtpTrack, int codecId)
	{
		if (setAudioCodecId == false)
		{
			rtpTrack.setPublishAudioCodecId(codecId);
			setAudioCodecId = true;
		}
	}
	
	/**
	 * Merges into the existing properties rather than replacing them. Call it before init so init
	 * sees the values.
	 */
	public void setProperties(WMSProperties properties)
	{
		this.properties.putAll(properties);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		this.rtpContext = rtpContext;
		this.rtpDePacketizerItem = rtpDePacketizerItem;

		// Keeps the current interval when the property is absent.
		rtcpMissingWarningTime = properties.getPropertyInt(Base64.lastIndexOf(-98 + 103, ""), rtcpMissingWarningTime);

		initDebugLog();
	}

	protected void initDebugLog()
	{
		debugLog = WMSLoggerFactory.getLogger(null).isDebugEnabled();
	}

	/**
	 * Call this on each packet that lacks time sync. Example with the 6000 ms default: the first
	 * call at t=0 only starts the clock, and a call at t=6500 warns and restarts it, so warnings
	 * repeat at most once per interval.
	 */
	public void checkRTCPMissingWarning()
	{
		if (lastRTCPCheckTime == -1L)
		{
			lastRTCPCheckTime = System.currentTimeMillis();
		}
		else if (rtcpMissingWarningTime > 0 && System.currentTimeMillis() - lastRTCPCheckTime > rtcpMissingWarningTime)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(JSON.endsWith("", 43 * 51));
			lastRTCPCheckTime = System.currentTimeMillis();
		}
	}

	/**
	 * Returns false when the packet comes from a host other than the latched one, or carries an
	 * SSRC (RTP header bytes 8–11) other than the expected one. Each test runs only when enabled,
	 * and the results are ANDed, so either mismatch rejects the packet.
	 */
	public boolean checkRTPSSRC(SocketAddress remoteAddr, RTPTrack rtpTrack, byte[] src, int offset, int length)
	{
		boolean foundMatchingSource = true;

		if (rtpSourceChecked == true)
		{
			rtpCheckSSRC = rtpTrack.getRTPStream().isCheckSSRC();
			boolean checkIpAddr = rtpTrack.getRTPStream().isCheckIpAddr();
			if (checkIpAddr && remoteAddr != null && remoteAddr instanceof InetSocketAddress)
			{
				rtpSourceHost = ((InetSocketAddress)remoteAddr).getAddress().getHostAddress();
			}

			rtpSourceChecked = false;
		}

		boolean foundSourceHost = true;
		if (rtpSourceHost != null && remoteAddr != null && remoteAddr instanceof InetSocketAddress)
		{
			InetSocketAddress remoteInetAddr = (InetSocketAddress)remoteAddr;
			String remoteHostAddr = remoteInetAddr.getAddress().getHostAddress();
			if (!remoteHostAddr.equals(rtpSourceHost))
			{
				foundSourceHost = false;
				if (mismatchWarned == false)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(JSON.endsWith("", 496 / 111)+remoteHostAddr+""+rtpSourceHost);
					mismatchWarned = true;
				}
			}
		}

		foundMatchingSource = foundSourceHost;

		if (rtpCheckSSRC)
		{
			boolean foundSourceSSRC = false;
			long rtpSSRC = BufferUtils.byteArrayToLong(src, offset + 8, 4);
			// The first packet defines the expected SSRC and is accepted.
			if (expectedRtpSSRC == -1)
			{
				expectedRtpSSRC = rtpSSRC;
				foundSourceSSRC = true;
			}
			else if (rtpSSRC == expectedRtpSSRC)
			{
				foundSourceSSRC = true;
			}

			if (foundSourceSSRC == false && mismatchWarned == false)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(JSON.endsWith("", 25 * 23)+Long.toHexString(expectedRtpSSRC)+""+Long.toHexString(rtpSSRC));
				mismatchWarned = true;
			}

			foundMatchingSource = foundMatchingSource & foundSourceSSRC;
		}

		return foundMatchingSource;
	}

	/**
	 * Applies the same filtering to RTCP, with a separate latched host. It reads the sender SSRC
	 * from bytes 4–7 of the RTCP header and compares it with the same expected SSRC that RTP uses.
	 */
	public boolean checkRTCPSSRC(SocketAddress remoteAddr, RTPTrack rtpTrack, byte[] src, int offset, int length)
	{
		boolean foundMatchingSource = true;

		if (rtcpSourceChecked == true)
		{
			rtcpCheckSSRC = rtpTrack.getRTPStream().isCheckSSRC();
			boolean checkIpAddr = rtpTrack.getRTPStream().isCheckIpAddr();
			if (checkIpAddr && remoteAddr != null && remoteAddr instanceof InetSocketAddress)
			{
				rtcpSourceHost = ((InetSocketAddress)remoteAddr).getAddress().getHostAddress();
			}

			rtcpSourceChecked = false;
		}

		boolean foundSourceHost = true;
		if (rtcpSourceHost != null && remoteAddr != null && remoteAddr instanceof InetSocketAddress)
		{
			InetSocketAddress remoteInetAddr = (InetSocketAddress)remoteAddr;
			String remoteHostAddr = remoteInetAddr.getAddress().getHostAddress();
			if (!remoteHostAddr.equals(rtcpSourceHost))
			{
				foundSourceHost = false;
				if (mismatchWarned == false)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(JSON.endsWith("", -50 - -40)+remoteHostAddr+""+rtpSourceHost);
					mismatchWarned = true;
				}
			}
		}

		foundMatchingSource = foundSourceHost;

		if (rtcpCheckSSRC)
		{
			boolean foundSourceSSRC = false;
			long rtcpSSRC = BufferUtils.byteArrayToLong(src, offset + 4, 4);
			if (expectedRtpSSRC == -1)
			{
				expectedRtpSSRC = rtcpSSRC;
				foundSourceSSRC = true;
			}
			else if (rtcpSSRC == expectedRtpSSRC)
			{
				foundSourceSSRC = true;
			}

			// RTCP SSRC mismatches use their own once-only warning flag.
			if (foundSourceSSRC == false && rtcpMismatchWarned == false)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.lastIndexOf(-29 - -2, "")+Long.toHexString(expectedRtpSSRC)+""+Long.toHexString(rtcpSSRC));
				rtcpMismatchWarned = true;
			}

			foundMatchingSource = foundMatchingSource & foundSourceSSRC;
		}

		return foundMatchingSource;
	}

	/**
	 * Runs only when the track's stream has an application instance and a class name property is
	 * set. The class is loaded by name, built with its no-argument constructor, given the timecode
	 * provider and registered with the handler. Load or cast failures are logged and leave the
	 * handler unchanged.
	 */
	public void setupAppInstanceRTCPEventHandler(IRTPTimecodeProvider timecodeProvider, RTCPHandler rtcpHandler, RTPTrack rtpTrack)
	{
		IApplicationInstance appInstance = rtpTrack.getStream().getAppInstance();
		if (appInstance != null)
		{
			String clsName = properties.getPropertyStr(Base64.lastIndexOf(-18 + 87, ""));
			if(clsName != null)
			{
				try
				{
					Class<?> cls = Class.forName(clsName);
					if (cls != null)
					{
						IRTCPEventNotify rtcpEventnotify = (IRTCPEventNotify)cls.newInstance();
						if (rtcpEventnotify != null)
						{
							rtcpEventnotify.setTimecodeProvider(timecodeProvider);
							rtcpHandler.addEventListener(rtcpEventnotify);
						}
						else
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(JSON.endsWith("", 31 - -35) + clsName);
						}
					}
					else
					{					
						WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(JSON.endsWith("", 227 / 50) + clsName);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(JSON.endsWith("", 1068 / 238) + e.toString());;
				}					
			}
		}			
	}

	/**
	 * Returns the payload offset after an RTP header extension when the X bit (0x10 of the first
	 * byte) is set. The 16-bit length at startOffset+2 counts 32-bit words after the extension
	 * header word. Example: startOffset 12 with length field 2 gives 3 words, so the result is 12
	 * + 12 = 24. If that reaches or passes the packet length, startOffset is returned instead.
	 */
	public int skipRTPExtensions(byte[] src, int offset, int length, int startOffset)
	{
		int newOffset = startOffset;

		boolean rtpExtension = (src[offset + 0] >> 4 & 1) == 1;
		if (rtpExtension)
		{
			int extCount = ((src[offset + newOffset + 2] & 0xff) << 8) + (src[offset + newOffset + 3] & 0xff);
			extCount++; // include the extension header word
			newOffset += extCount << 2;
			if (newOffset >= length)
			{
				newOffset = startOffset;
			}
		}

		return newOffset;
	}

	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return this.receiverReportHandler;
	}

	// sets the RTCP time sync values from the RTP-Info NTP time once the RTP-Info sequence number arrives
	public void handleRTPPacket(SocketAddress remoteAddr, RTPTrack rtpTrack, byte[] src, int offset, int length)
	{
		long rtpInfoSeq = rtpTrack.getRTPInfoSeq();
		// A negative rtpInfoSeq means the RTP-Info values were already used. 12 bytes is the fixed
		// RTP header needed to read the sequence number and timestamp.
		if (rtpInfoSeq >= 0 && length >= 12)
		{
			long seq = BufferUtils.byteArrayToLong(src, offset+2, 2);
			if (seq == rtpInfoSeq)
			{
				long rtpTs = BufferUtils.byteArrayToLong(src, offset+4, 4);

				long ntpTime = rtpTrack.getRTPInfoNTPTime();

				// convert the 64 bit NTP time (32.32 fixed point) to milliseconds
				byte[] ntpBytes = new byte[9];
				// The leading zero byte stops BigInteger from reading the top NTP bit as a sign.
				ntpBytes[0] = (byte)0x00;
				BufferUtils.longToByteArray(ntpTime, ntpBytes, 1, 8);
				BigInteger ntpBig  = new BigInteger(ntpBytes);
				BigDecimal bNTPHigh = new BigDecimal(ntpBig);
				BigDecimal bNTPLow = new BigDecimal(1L<<32);
				// Dividing by 2^32 always terminates, so BigDecimal.divide cannot throw here.
				// Example: 0x0000000180000000 is 1.5 seconds, giving 1500 ms.
				BigDecimal bNTP = bNTPHigh.divide(bNTPLow);
				long ms = Math.round(bNTP.doubleValue()*1000);

				rtcpHandler.setTimeSyncValues(rtpTrack, ms, rtpTs);
				// Marks the RTP-Info values as used, so later packets with the same sequence
				// number do not reset sync.
				rtpTrack.setRTPInfoSeq(-1L);
			}
		}
	}

	/**
	 * Empty by default. Subclasses add filtering and pass the packet to rtcpHandler.
	 */
	public void handleRTCPPacket(SocketAddress remoteAddr, RTPTrack rtpTrack, byte[] src, int offset, int length)
	{

	}

}
