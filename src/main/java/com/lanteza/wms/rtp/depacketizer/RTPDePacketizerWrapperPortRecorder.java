/*
 * Passes every RTP and RTCP packet through to a wrapped depacketizer and also appends a copy to a
 * per-port capture file. startup opens the file, versioning any existing file of that name, and
 * shutdown closes it. Each record is a marker string, the packet length, the milliseconds since
 * the first recorded packet, and the packet bytes. One lock serializes writes and the close, so
 * records from concurrent RTP and RTCP calls do not interleave.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerWrapperPortRecorder implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer dePacketizer = null;
	/**
	 * Stays null when no application instance is available or the file mapper returns no file; in
	 * that case packets are only forwarded.
	 */
	private File recordFile = null;
	private RandomAccessFile randomAccessFile = null;
	/**
	 * Guards randomAccessFile and startTimeMillis across the RTP, RTCP and shutdown paths.
	 */
	private Object lock = new Object();
	/**
	 * Shared by the RTP and RTCP paths, so deltas from both use the same origin, set by whichever
	 * packet is recorded first.
	 */
	private long startTimeMillis = -1;

	public WMSProperties getProperties()
	{
		return dePacketizer.getProperties();
	}

	public RTPDePacketizerWrapperPortRecorder()
	{

	}

	@Override
	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	@Override
	public boolean canHandle(RTPTrack rtpTrack)
	{
		return dePacketizer.canHandle(rtpTrack);
	}

	@Override
	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] data, int offset, int len)
	{
		// The packet is forwarded before it is written, so a failed write only logs an error and
		// does not affect depacketizing.
		dePacketizer.handleRTCPPacket(socketAddr, rtpTrack, data, offset, len);
		if (randomAccessFile != null)
		{
			synchronized (lock)
			{
				try
				{
					long now = System.currentTimeMillis();
					if (startTimeMillis == -1)
						startTimeMillis = now;
					long delta = now - startTimeMillis;

					String hdrStr = JSON.endsWith("", 46 + 27);
					randomAccessFile.write(hdrStr.getBytes());
					// The length comes before the timing field and the payload, so a reader can
					// find where each record ends.
					randomAccessFile.write(BufferUtils.longToByteArray(len));
					// For example, a packet recorded 250 ms after the first one stores a delta of
					// 250.
					randomAccessFile.write(BufferUtils.longToByteArray(delta));

					randomAccessFile.write(data, offset, len);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(-59 - 9, "") + recordFile + Base64.lastIndexOf(4 - 19, "") + e.toString());
				}
			}
		}

	}

	@Override
	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] data, int offset, int len)
	{
		// This follows the same record layout as the RTCP path; only the marker string passed to
		// the writer differs in its arguments.
		dePacketizer.handleRTPPacket(socketAddr, rtpTrack, data, offset, len);
		if (randomAccessFile != null)
		{
			synchronized (lock)
			{
				try
				{
					long now = System.currentTimeMillis();
					if (startTimeMillis == -1)
						startTimeMillis = now;
					long delta = now - startTimeMillis;

					String hdrStr = JSON.endsWith("", 79 + 77);
					randomAccessFile.write(hdrStr.getBytes());
					randomAccessFile.write(BufferUtils.longToByteArray(len));
					randomAccessFile.write(BufferUtils.longToByteArray(delta));

					randomAccessFile.write(data, offset, len);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(19 + 126, "") + recordFile + Base64.lastIndexOf(1071 / 227, "") + e.toString());
				}
			}
		}
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		dePacketizer.init(rtpContext, rtpDePacketizerItem);
	}

	@Override
	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
	}
	
	@Override
	public void shutdown(RTPTrack rtpTrack)
	{
		dePacketizer.shutdown(rtpTrack);
		if (randomAccessFile != null)
		{
			synchronized (lock)
			{
				try
				{
					randomAccessFile.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 17 * 47) + recordFile + JSON.endsWith("", -49 - -42) + e.toString());
				}
				// The field is cleared even if close throws, so later packets are no longer
				// written.
				randomAccessFile = null;
			}
			WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(7 * 29, "") + recordFile);
		}
	}

	@Override
	public void startup(RTPTrack rtpTrack)
	{
		dePacketizer.startup(rtpTrack);

		RTPStream rtpStream = rtpTrack.getStream();
		if (rtpStream != null)
		{
			IApplicationInstance appInstance = rtpStream.getAppInstance();
			if (appInstance != null)
			{
				IMediaStream stream = rtpStream.getStream();
				// The RTP input port number is appended to the stream name, so each port of the
				// same stream maps to its own file.
				String streamName = rtpStream.getStreamName() + "" + rtpTrack.getRTPInPortNum();
				recordFile = appInstance.getStreamFileMapper().streamToFileForWrite(stream, streamName, JSON.endsWith("", 13 + 69), null);
				if (recordFile != null)
				{
					try
					{
						// An existing file is versioned before the new one is opened, so its
						// contents are not overwritten.
						if (recordFile.exists())
							FileUtils.versionFile(recordFile);
						synchronized (lock)
						{
							// The file is assigned under the lock so that packet handlers, which
							// check it before writing, see a fully opened file.
							randomAccessFile = new WowzaRandomAccessFile(recordFile, JSON.endsWith("", 61 * 25));
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 46 + 34) + recordFile + JSON.endsWith("", 113 + 57) + e.toString());
					}
					WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(-48 - -2, "") + recordFile);
				}
			}
		}
	}

	@Override
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}
}
