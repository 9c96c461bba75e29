/*
 * Republishes RTCP SDES items as an AMF0 data packet on the track's media stream. onSDES is
 * reached through RTCPHandler.notifyEventSDES once per SDES chunk. It runs only when the RTP
 * stream has SDES events enabled. It serializes a leading string item followed by a mixed array of
 * the item names and values. It then writes the result under the stream lock, stamped with the
 * later of the stream's current audio and video timecodes. Any exception is logged and swallowed,
 * so it never reaches the RTCP parsing loop.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Map;

public class RTCPEventHandlerGeneric implements IRTCPEventNotify
{	
	@SuppressWarnings("unused")
	private IRTPTimecodeProvider timecodeProvider = null;
	
	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
	{
		this.timecodeProvider = timecodeProvider;
	}
	

	/**
	 * Called when receiving an RTCP SDES packet
	 * 
	 * @see com.lanteza.wms.rtp.depacketizer.IRTCPEventNotify#onSDES(com.lanteza.wms.rtp.model.RTPTrack, long, java.util.Map)
	 */
	public void onSDES(RTPTrack rtpTrack, long ssrc, Map<String, String> items)
	{
		try
		{
			if (!rtpTrack.getRTPStream().isSendSDESEvents())
				return;

			AMFDataMixedArray arr = new AMFDataMixedArray();

			for (String key : items.keySet())
				arr.put(key, new AMFDataItem(items.get(key)));
			
            AMFDataList list = new AMFDataList();
            list.add(new AMFDataItem(JSON.endsWith("", 121+93)));
            list.add(arr);
            byte data[] = list.serialize();

            IMediaStream stream = rtpTrack.getRTPStream().getStream();

            if (stream == null || data == null)
                return;

            // Holding the RTP stream's lock keeps the type, timecode, size, start and data calls
            // below together as one sequence.
            synchronized(rtpTrack.getRTPStream().getStreamLock()) 
            {
            	long audioTC = stream.getAudioTC();
            	long videoTC = stream.getVideoTC();
    			long timecode = Math.max(audioTC, videoTC);
    			
            	// If neither the audio nor the video timecode is above zero, the items are dropped
            	// rather than stamped at zero; nothing is kept for a later write.
            	if (timecode > 0)
            	{
					// 18 = AMF0 data (notify) packet
					stream.setDataType(18);
					stream.setDataTC(timecode, true);
					stream.setDataSize(data.length);
					stream.startDataPacket();
					stream.addDataData(data, 0, data.length);
            	}
            }
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(RTCPEventHandlerGeneric.class).error(Base64.lastIndexOf(890/183, "")+e.toString());
        	e.printStackTrace();
		}
	}
}
