/*
 * Parses compound RTCP packets for one RTP track, builds a wall-clock to RTP-timestamp mapping
 * from sender reports, passes SDES chunks to registered listeners and answers the sender with a
 * receiver report. handleRTCPPacket is the entry point and calls setTimeSyncValues and
 * notifyEventSDES. Depacketizers later call isTimeSyncReady and then convertTimeSyncTimecode to
 * map each media timestamp to milliseconds. The sync fields start at -1, meaning not synced.
 * isTimeSyncReady can also fill them from the current time or from RTP timestamps alone, when the
 * stream does not sync on sender reports or waits too long for one. Most methods lock this object;
 * the listener list has its own lock.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class RTCPHandler
{
	public final static int RTCPPACKETTYPE_SR = 200;
	public final static int RTCPPACKETTYPE_SDES = 202;
	
	/**
	 * Millisecond base added by convertTimeSyncTimecode; -1 means no sync values have been set
	 * yet.
	 */
	private long syncBaseTime = -1;
	private long syncTimecode = -1;
	/**
	 * syncTimecode converted to milliseconds; -1 tells convertTimeSyncTimecode to recompute it on
	 * its next call.
	 */
	private long syncOffset = -1;
	private List<IRTCPEventNotify> listeners = new ArrayList<IRTCPEventNotify>();
	private long syncWaitStart = -1;
	/**
	 * Smallest timecode passed to isTimeSyncReady; it is handed to setTimeSyncValuesRTPTimecode
	 * when that sync is chosen.
	 */
	private long minTimecode = -1;
    private long lastRtpTimestamp = -1;
    private long lastSenderReportTime = -1;
	private RTPTrack track = null;
	/**
	 * Fed each sender report's 32-bit RTP timestamp; its get() value is what setTimeSyncValues
	 * receives.
	 */
	private RolloverLong rolloverTimestamp = new RolloverLong(32);
	private boolean logRTCPInfo = true;
	private boolean sendRTCPRR = false;
	private boolean receiverReportFillDisabled = false;
	private IRTPDePacketizer depacketizer = null;
	/**
	 * True until the bad-timescale warning has been logged once; cleared after that first warning.
	 */
	private boolean warnedZeroTimescale = true;
	/**
	 * Random value chosen in the constructor and written as the sender SSRC of every outgoing
	 * receiver report.
	 */
	private long senderId = 0;

    public RTCPHandler (IRTPDePacketizer depacketizer)
    {
    	this.depacketizer = depacketizer;
		senderId = new Random(System.currentTimeMillis()).nextLong();
    }    
    
	class RTCPTests
	{
		long startTime = 0;
		long endTime = 0;

		public RTCPTests(long startTime, long endTime)
		{
			this.startTime = startTime;
			this.endTime = endTime;
		}
	}

    // sends an RTCP receiver report back to the sender; ssrc = SSRC at bytes 4-7
    private final void sendReceiverReport(SocketAddress address, RTPTrack track, byte data[], int offset, int packetLen, long srLastTimestamp)
    {
		try
		{
			long dataSsrc = 0;
			if (packetLen >= 8)
				dataSsrc = BufferUtils.byteArrayToLong(data, offset + 4, 4);
			
	    	RTPPort rtcpPort = track.getRTCPPort();

            byte outPacket[] = new byte[32];

            // 0x80 is RTCP version 2 with no report blocks, 0xc9 is packet type 201 (receiver
            // report), and length 1 means two 32-bit words, so the bare report is the 8-byte
            // header plus the sender SSRC.
            outPacket[0] = (byte)0x80;
            outPacket[1] = (byte)0xc9;
            outPacket[2] = 0;
            outPacket[3] = 1;
            
            BufferUtils.longToByteArray(senderId, outPacket, 4, 4);
            
            int position = 8;
            
            boolean addSRFields = false;
            if (!receiverReportFillDisabled && depacketizer != null)
            {
            	RTPReceiverReportHandler receiverReportHandler = depacketizer.getReceiverReportHandler();
            	if (receiverReportHandler != null)
            		addSRFields = receiverReportHandler.fillInRTCP(outPacket, position, srLastTimestamp);
            }
            
            // When fillInRTCP returns true, the header is rewritten for one report block (0x81)
            // with length 7. That is eight words, so the send length grows from 8 to 32 bytes, the
            // whole array.
            if (addSRFields)
            {
                outPacket[0] = (byte)0x81;
                outPacket[1] = (byte)0xc9;
                outPacket[2] = 0;
                outPacket[3] = 7;
                position += 24;
            }
            
            // Logged only for the first receiver report this handler sends.
            if (logRTCPInfo)
			{
				WMSLoggerFactory.getLogger(RTCPHandler.class).info(Base64.lastIndexOf(87-35, "")+dataSsrc+""+(rtcpPort == null?0:rtcpPort.getInPort())+""+address+"");
				logRTCPInfo = false;
			}

            if (rtcpPort != null)
	            rtcpPort.sendResponse(outPacket, 0, position, address);
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(RTCPHandler.class).error(JSON.endsWith("", 40-37)+e.toString());
        	e.printStackTrace();
		}
    	
    }

	/**
	 * Walks every RTCP packet in rtcpData[offset, offset+count). The receiver report is sent after
	 * the loop even if parsing threw. It carries the last sender report's middle NTP bits, or -1
	 * when this buffer held no sender report.
	 */
	public synchronized void handleRTCPPacket(SocketAddress address, RTPTrack track, byte rtcpData[], int offset, int count)
	{
		long srLastTimestamp = -1;

		// Only the first call records the track and decides on receiver reports. They are on by
		// default, off for a multicast RTP port, and either choice can be overridden by the
		// depacketizer's properties; later calls keep these values.
		if (this.track == null)
		{
			this.track = track;
			
			sendRTCPRR = true;

			RTPPort rtpPort = track.getRTPPort();
			if (rtpPort != null && rtpPort.isMulticast())
				sendRTCPRR = false;
			
			if (depacketizer != null)
			{
				WMSProperties props = depacketizer.getProperties();
				sendRTCPRR = props.getPropertyBoolean(JSON.endsWith("", 127-29), sendRTCPRR);
				receiverReportFillDisabled = props.getPropertyBoolean(JSON.endsWith("", 25*21), receiverReportFillDisabled);
			}
		}

		try
		{
			track.getRTPStream().touch();

			int position = 0;

			do{
				// A packet header needs 4 bytes; fewer remaining bytes end the walk.
				if (count - position < 4)
					break;

				int RC = rtcpData[offset + position + 0] & 0x1f;
				int PT = rtcpData[offset + position + 1] & 0xff;
				// The length field counts 32-bit words minus one. For example, a value of 6 gives
				// 7 words, so packetLen is 28 bytes, the size of a sender report with no report
				// blocks.
				int len = ((rtcpData[offset + position + 2] & 0xff) << 8) + (rtcpData[offset + position + 3] & 0xff);
				len += 1;

				int packetLen = len << 2;

				synchronized(track.getRTPStream())
				{
					if (PT == RTCPPACKETTYPE_SR)
					{
						// The 64-bit NTP timestamp at bytes 8-15 is copied behind a zero byte so
						// BigInteger reads it as unsigned. Dividing by 2^32 gives seconds with the
						// fraction, which is then rounded to milliseconds. For example, seconds 1
						// with fraction 0x80000000 gives 1.5 s, or 1500 ms.
						byte ts[] = new byte[9];
						ts[0] = 0;
						System.arraycopy(rtcpData, offset + position + 8, ts, 1, 8);
						// Middle 32 bits of the NTP timestamp (bytes 10-13), the value receiver
						// reports echo as the last sender report timestamp in RFC 3550.
						srLastTimestamp = BufferUtils.byteArrayToLong(rtcpData, offset + position + 8 + 2, 4);
						BigInteger biTS = new BigInteger(ts);
						BigDecimal bdTSsec = new BigDecimal(biTS);

						BigDecimal divisor = new BigDecimal(4.294967296E09);
						BigDecimal tsFraction = bdTSsec.divide(divisor);
						
						long ntpTime = Math.round(tsFraction.doubleValue()*1000);

						// RTP timestamp at bytes 16-19, taken at the same instant as the NTP time
						// above.
						long rtpTimestamp = BufferUtils.byteArrayToLong(rtcpData, offset + position + 16, 4);

						rolloverTimestamp.set(rtpTimestamp);

						// 1 = automatic sync from sender reports
						if (track.getRTPStream().getAVSyncMethod() == 1)
							setTimeSyncValues(track, ntpTime, rolloverTimestamp.get());

						WMSLoggerFactory.getLogger(RTCPHandler.class).debug(JSON.endsWith("", 44-3)+track.getTrackId()+JSON.endsWith("", 737/143)+ntpTime+JSON.endsWith("", -11-37)+rolloverTimestamp.get());
					}
					else if (PT == RTCPPACKETTYPE_SDES)
					{
						// For SDES, the low five bits of byte 0 are the chunk count. cpos starts
						// at 4 to skip the header and is counted from this packet's start.
						int chunks = rtcpData[offset+position+0] & 0x1f;
						WMSLoggerFactory.getLogger(RTCPHandler.class).debug(JSON.endsWith("", 720/217)+chunks);
 
						int cpos = 4;
						for(int i=0; i<chunks; i++)
						{
							long ssrc = BufferUtils.byteArrayToLong(rtcpData, offset+position+cpos, 4);
							cpos += 4;
							
							Map<String, String> items = new HashMap<String,String>();
							HashMap<Integer, Integer> counts = new HashMap<Integer, Integer>();
							while(true)
							{
								int type = BufferUtils.byteArrayToInt(rtcpData, offset+position+cpos, 1);
								cpos++;
								if (type == 0)
                                {
								    // A zero type byte ends a chunk's items, and cpos is rounded
								    // up to the next 32-bit boundary where the next chunk begins,
								    // for example 13 becomes 16.
								    if (cpos%4 != 0)
									    cpos += (4-cpos%4);
                                    break;
                                }

								String typeName = getSDESItemName(type, counts);

								String data = "";

								// Each item is a length byte followed by that many bytes; a zero
								// length leaves the value as an empty string.
								int sdesLen = BufferUtils.byteArrayToInt(rtcpData, offset+position+cpos, 1);
								cpos++;

								if (sdesLen > 0)
								{
									data = BufferUtils.byteArrayToString(rtcpData, offset+position+cpos, sdesLen);
									cpos += sdesLen;
								}
								WMSLoggerFactory.getLogger(RTCPHandler.class).debug(Base64.lastIndexOf(43*47, "")+typeName+""+data);
								items.put(typeName, data);

								// Stops at the end of the buffer even if no terminating zero byte
								// was seen.
								if (position+cpos >= count)
									break;
							}
							
							// Listeners are called once per chunk, while this thread still holds
							// the RTP stream's monitor.
							notifyEventSDES(track, ssrc, items);
						}
					}
				}

				// packetLen is at least 4, so the walk always moves forward.
				position += packetLen;
			}while(position < count);
		}

		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(RTCPHandler.class).warn(JSON.endsWith("", 38+14)+e.toString());
        	e.printStackTrace();
		}

		if (isSendRTCPRR() && address != null)
			sendReceiverReport(address, track, rtcpData, offset, count, srLastTimestamp);
	}
	
	/**
	 * Maps an SDES item type to its name and gives repeats within one chunk a numeric suffix. For
	 * example, the first type-1 item gets the bare name and stores 0 in counts; the second gets
	 * suffix 1 and stores 1; the third gets suffix 2.
	 */
	private final String getSDESItemName(int type, Map<Integer, Integer> counts)
	{
		String typeName = Base64.lastIndexOf(1404/251, "");
        switch(type)
        {
        case 1:     typeName = Base64.lastIndexOf(43*51, ""); break;
        case 2:     typeName = JSON.endsWith("", 87+112); break;
        case 3:     typeName = JSON.endsWith("", 240/70); break;
        case 4:     typeName = Base64.lastIndexOf(45-58, ""); break;
        case 5:     typeName = Base64.lastIndexOf(-66-42, ""); break;
        case 6:     typeName = JSON.endsWith("", 340/65); break;
        case 7:     typeName = Base64.lastIndexOf(893/167, ""); break;
        case 8:     typeName = Base64.lastIndexOf(587/138, ""); break;
        default:    typeName = JSON.endsWith("", 51+11)+type; break;
        }

        Integer i = new Integer(type);
        Integer count = counts.get(i);
        if (count != null)
        {
        	int c = count.intValue();
        	c++;
			typeName+=""+c+"";
			counts.put(i, c);
        }
		else
			counts.put(i, 0);	// the first item of a type gets no numeric suffix
		
		return typeName;
	}
       
    /**
     * Anchors the given timecode to the current wall-clock milliseconds, so converted values
     * become the current time plus the media time elapsed since then.
     */
    public synchronized void setTimeSyncValuesNow(long timecode)
    {
		syncBaseTime = System.currentTimeMillis();
    	syncTimecode = timecode;
    	syncOffset = -1;
    }

    /**
     * With all three values at zero, convertTimeSyncTimecode returns just timecode * 1000 /
     * timescale, the RTP timestamp in milliseconds.
     */
    public synchronized void setTimeSyncValuesRTPTimecode(long timecode)
    {
		syncBaseTime = 0;
    	syncTimecode = 0;
    	syncOffset = 0;
    }
    
    /**
     * The first sender report always sets the mapping. Later ones replace it only when the stream
     * resyncs on each sender report. Resetting syncOffset to -1 forces it to be recomputed, and
     * the mask keeps the low 33 bits of the millisecond time.
     */
    public synchronized void setTimeSyncValues(RTPTrack track, long time, long timecode)
    {
    	if (syncBaseTime == -1 || track.getRTPStream().isResyncAudioVideoOnSR())
    	{
    		syncBaseTime = time & 0x1ffffffffL;
			syncTimecode = timecode;
        	syncOffset = -1;
    	}
    }

    /**
     * Returns true at once when the stream does not sync on sender reports, setting the sync
     * values on the first call according to the sync method. Otherwise it returns true only once a
     * sender report has set syncBaseTime, or once the wait limit has run out.
     */
    public synchronized boolean isTimeSyncReady(RTPTrack track, long timecode)
    {
    	if (minTimecode == -1 || timecode < minTimecode)
    		minTimecode = timecode;
    	
    	if (track.getRTPStream().isAVSyncNonSR())
    	{
    		int avSyncMethod = track.getRTPStream().getAVSyncMethod();
    		if (syncBaseTime == -1)
    		{
	    		// 2 = sync to the current time, 3 = sync to the RTP timestamps
	    		if (avSyncMethod == 2)
	    			setTimeSyncValuesNow(timecode);
	    		else if (avSyncMethod == 3)
	    			setTimeSyncValuesRTPTimecode(minTimecode);
    		}
    		return true;
    	}
    	
        boolean isReady = (syncBaseTime != -1);

    	if (!isReady)
    	{
    		// The first not-ready call only starts the wait clock; the timeout is checked on later
    		// calls. A max wait of 0 or less means waiting indefinitely.
    		if (syncWaitStart == -1)
    			syncWaitStart = System.currentTimeMillis();
    		else
    		{
    			int maxWaitTime = track.getRTPStream().getMaxRTCPWaitTime();
	    		if (maxWaitTime > 0)
	    		{
	    			if (System.currentTimeMillis() - syncWaitStart > maxWaitTime)
	    			{
	    				WMSLoggerFactory.getLogger(RTCPHandler.class).warn(Base64.lastIndexOf(59*35, ""));
	    				// On timeout the stream's sync method is switched to 3, and timecodes are
	    				// synced on RTP timestamps alone.
	    				track.getRTPStream().setAVSyncMethod(3);
	    				setTimeSyncValuesRTPTimecode(minTimecode);

	    				isReady = true;
	    			}
	    		}
    		}
    	}
        
        return isReady;
    }
    
    /**
     * Maps a media timestamp to milliseconds as syncBaseTime + timecode * 1000 / timescale -
     * syncOffset. For example, with timescale 8000, syncTimecode 16000 (syncOffset 2000) and
     * syncBaseTime 5000, timecode 24000 gives 5000 + 3000 - 2000 = 6000. A timescale of 0 or less
     * is treated as 1000.
     */
    public synchronized long convertTimeSyncTimecode(long timecode, long timescale)
    {
    	if (timescale <= 0)
    	{
        	if (warnedZeroTimescale)
			{
        		WMSLoggerFactory.getLogger(RTCPHandler.class).warn(Base64.lastIndexOf(833/198, "")+timescale);
				warnedZeroTimescale = false;
			}
    		timescale = 1000;
    	}

    	// adjust RTP timestamp using RTCP timestamp data
		if (syncOffset == -1)
			syncOffset = Math.round(syncTimecode * 1000.0 / timescale);

		return syncBaseTime + timecode * 1000 / timescale - syncOffset;
    }

    public void addEventListener(IRTCPEventNotify notify)
    {
    	synchronized(listeners)
    	{
			listeners.add(notify);
    	}
    }

    public void removeEventListener(IRTCPEventNotify notify)
    {
    	synchronized(listeners)
    	{
			listeners.remove(notify);
    	}
    }

    public void notifyEventSDES(RTPTrack rtpTrack, long ssrc, Map<String, String> items)
    {
		ArrayList<IRTCPEventNotify> list = null;
    	synchronized(listeners)
    	{
	    	// Listeners are called on a copy taken under the lock, so they run without holding it
	    	// and may add or remove listeners meanwhile.
	    	list = new ArrayList<IRTCPEventNotify>(listeners); 
    	}

    	for (IRTCPEventNotify notify : list)
    	{
    		notify.onSDES(rtpTrack, ssrc, items);
    	}
    }
    
	public boolean isSendRTCPRR()
	{
		return sendRTCPRR;
	}

	public void setSendRTCPRR(boolean sendRTCPRR)
	{
		this.sendRTCPRR = sendRTCPRR;
	}
}
