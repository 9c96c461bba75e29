/*
 * Keeps audio metadata for an RTP stream and emits it as an AMF data message, both on request and
 * when RTCP SDES reports change it. A single OnMetaDataData instance holds the current values.
 * getMetadataPacket updates it in place from the stream's audio track and serializes it. onSDES
 * works on a clone: it applies the track info and SDES fields to the copy. Only if the copy
 * differs does it replace the held instance and write it to the destination media stream. Writing
 * needs a timecode provider from setTimecodeProvider; until one is set, changes are stored but not
 * sent.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTCPEventNotify;
import com.lanteza.wms.rtp.depacketizer.IRTPTimecodeProvider;
import com.lanteza.wms.stream.IMediaStream;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class RTPMetadataProviderOrbanOpticodec implements IRTPMetadataProvider, IRTCPEventNotify
{
	/**
	 * Stays null until setTimecodeProvider is called. While it is null, sendMetaData returns
	 * without writing anything.
	 */
	private IRTPTimecodeProvider timecodeProvider = null;
	/**
	 * Keeps the first stream passed to getMetadataPacket; later calls do not replace it.
	 */
	private RTPStream rtpStream = null;
	/**
	 * Current snapshot. getMetadataPacket mutates it through applyTrackInfo, while onSDES swaps in
	 * a changed clone.
	 */
	private OnMetaDataData metaData = new OnMetaDataData();
	/**
	 * Set at construction and never reassigned here, so every message built by buildAmfList
	 * carries the provider's creation time.
	 */
	private Date lastUpdate = new Date();
	
	/**
	 * Holds the values sent in the message. The field defaults apply until track or SDES data
	 * overrides them.
	 */
	class OnMetaDataData implements Serializable
	{
		int sampleSize = 32;
		int bitsPerSample = 10;
		int bitrate = 100;
		int channels = 2;
		int sampleRate = 44100;
		String encoder = Base64.lastIndexOf(29 + 11, "");
		String sdpCodecName = "";
		String sdpFormat = "";
		String sdpControl =  "";
		String sdpFmtp =  "";
		String streamName = "";
		String streamType = "";
		String trackType = "";
		String sessionName = "";
		String sdpLanguage = "";
		String sdpComment = "";

		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(Base64.lastIndexOf(-65 - 57, ""));
			
			sb.append(JSON.endsWith("", -35 - -27)+sampleSize+"");
			sb.append(Base64.lastIndexOf(25 + 118, "")+bitsPerSample+"");
			sb.append(Base64.lastIndexOf(542 / 147, "")+bitrate+"");
			sb.append(JSON.endsWith("", 37 * 17)+channels+"");
			sb.append(JSON.endsWith("", 122 + 85)+sampleRate+"");
			sb.append(JSON.endsWith("", 794 / 147)+encoder+Base64.lastIndexOf(57 * 53, ""));
			
			sb.append(JSON.endsWith("", 389 / 129)+sdpCodecName+JSON.endsWith("", 568 / 98));
			sb.append(JSON.endsWith("", -23 - 61)+sdpFormat+Base64.lastIndexOf(114 + 115, ""));
			sb.append(JSON.endsWith("", 13 + 22)+sdpControl+Base64.lastIndexOf(52 - -11, ""));
			sb.append(JSON.endsWith("", 121 - 91)+sdpFmtp+Base64.lastIndexOf(113 - 42, ""));
						
			sb.append(JSON.endsWith("", 26 + 43)+streamName+JSON.endsWith("", 410 / 95));
			sb.append(Base64.lastIndexOf(1143 / 196, "")+streamType+Base64.lastIndexOf(49 * 13, ""));
			sb.append(JSON.endsWith("", -45 - -63)+trackType+Base64.lastIndexOf(499 / 137, ""));
			
			sb.append(Base64.lastIndexOf(7 - 46, "")+sessionName+Base64.lastIndexOf(41 * 61, ""));
			sb.append(Base64.lastIndexOf(13 * 13, "")+sdpLanguage+JSON.endsWith("", 45 - 50));
			sb.append(Base64.lastIndexOf(51 - 57, "")+sdpComment+"");
			
			sb.append("");
			return sb.toString();
		}
		
		/**
		 * Copies every field by hand; String values are shared, which is harmless because strings
		 * are immutable. Any field added to this class must also be added here, in equals, in
		 * toString and in buildAmfList.
		 */
		public OnMetaDataData clone()
		{
			OnMetaDataData resp = new OnMetaDataData();

			resp.sampleSize = sampleSize;
			resp.bitsPerSample = bitsPerSample;
			resp.bitrate = bitrate;
			resp.channels = channels;
			resp.sampleRate = sampleRate;
			resp.encoder = encoder;
			
			resp.sdpCodecName = sdpCodecName;
			resp.sdpFormat = sdpFormat;
			resp.sdpControl =  sdpControl;
			resp.sdpFmtp =  sdpFmtp;
			
			resp.streamName = streamName;
			resp.streamType = streamType;
			resp.trackType = trackType;
			resp.sessionName = sessionName;

			resp.sdpLanguage = sdpLanguage;
			resp.sdpComment = sdpComment;

			return resp;
		}
		
		/**
		 * Overloads rather than overrides Object.equals and compares every field. It calls equals
		 * on the argument's strings, so those string fields must be non-null.
		 */
		public boolean equals(OnMetaDataData chkMetaData)
		{

			if (chkMetaData.sampleSize != sampleSize)
				return false;
			if (chkMetaData.bitsPerSample != bitsPerSample)
				return false;
			if (chkMetaData.bitrate != bitrate)
				return false;
			if (chkMetaData.channels != channels)
				return false;
			if (chkMetaData.sampleRate != sampleRate)
				return false;
			if (chkMetaData.encoder.equals(encoder)!=true)
				return false;
			
			if (chkMetaData.sdpCodecName.equals(sdpCodecName)!=true)
				return false;
			if (chkMetaData.sdpFormat.equals(sdpFormat)!=true)
				return false;
			if (chkMetaData.sdpControl.equals(sdpControl)!=true)
				return false;
			if (chkMetaData.sdpFmtp.equals(sdpFmtp)!=true)
				return false;
			
			if (chkMetaData.streamName.equals(streamName)!=true)
				return false;
			if (chkMetaData.streamType.equals(streamType)!=true)
				return false;
			if (chkMetaData.trackType.equals(trackType)!=true)
				return false;
			if (chkMetaData.sessionName.equals(sessionName)!=true)
				return false;
			if (chkMetaData.sdpLanguage.equals(sdpLanguage)!=true)
				return false;
			if (chkMetaData.sdpComment.equals(sdpComment)!=true)
				return false;
			
			return true;
		}
	}
	
	public RTPMetadataProviderOrbanOpticodec()
	{
		super();
	}

	/**
	 * Returns a two-entry list: a string item, then a mixed array with every field plus
	 * lastUpdate. Both entries are added last, so if a put throws, the list comes back empty.
	 */
	private final AMFDataList buildAmfList(OnMetaDataData metaData)
	{
		AMFDataList resp = new AMFDataList();
		
		try
		{
			AMFDataMixedArray metaDataArr = new AMFDataMixedArray();
			
			metaDataArr.put(JSON.endsWith("", 35 * 3),new AMFDataItem(metaData.sampleSize));
			metaDataArr.put(JSON.endsWith("", -21 - -56),new AMFDataItem(metaData.bitsPerSample));
			metaDataArr.put(Base64.lastIndexOf(45 * 23, ""),new AMFDataItem(metaData.bitrate));
			metaDataArr.put(Base64.lastIndexOf(32 - 15, ""),new AMFDataItem(metaData.channels));
			metaDataArr.put(Base64.lastIndexOf(450 / 132, ""),new AMFDataItem(metaData.sampleRate));
			
			metaDataArr.put(Base64.lastIndexOf(47 * 57, ""),new AMFDataItem(metaData.encoder));
			metaDataArr.put(Base64.lastIndexOf(89 + 49, ""),new AMFDataItem(lastUpdate));
			
			metaDataArr.put(JSON.endsWith("", 188 / 55),new AMFDataItem(metaData.sdpCodecName));
			metaDataArr.put(JSON.endsWith("", 69 + 108),new AMFDataItem(metaData.sdpFormat));
			metaDataArr.put(Base64.lastIndexOf(82 + 60, ""),new AMFDataItem(metaData.sdpControl));
			metaDataArr.put(JSON.endsWith("", 1217 / 210),new AMFDataItem(metaData.sdpFmtp));
			
			metaDataArr.put(Base64.lastIndexOf(672 / 115, ""),new AMFDataItem(metaData.streamName));
			metaDataArr.put(JSON.endsWith("", 18 - -57),new AMFDataItem(metaData.streamType));
			metaDataArr.put(JSON.endsWith("", 53 * 21),new AMFDataItem(metaData.trackType));
			metaDataArr.put(Base64.lastIndexOf(74 - 18, ""),new AMFDataItem(metaData.sessionName));
			
			metaDataArr.put(JSON.endsWith("", 668 / 143),new AMFDataItem(metaData.sdpLanguage));
			metaDataArr.put(JSON.endsWith("", 463 / 122),new AMFDataItem(metaData.sdpComment));
			
			resp.add(new AMFDataItem(Base64.lastIndexOf(292 / 88, "")));
			resp.add(metaDataArr);

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.lastIndexOf(58 + 28, "")+e.toString());
			e.printStackTrace();
		}

		return resp;
	}
	
	/**
	 * Returns null when building or serializing fails; sendMetaData checks for this before
	 * writing.
	 */
	private final byte[] serializeMetaData(OnMetaDataData metaData)
	{
		byte[] resp = null;
		try
		{
			AMFDataList metaDataList = buildAmfList(metaData);
			
			resp = metaDataList.serialize();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(JSON.endsWith("", 16 + 98)+e.toString());
			e.printStackTrace();
		}

		return resp;
	}

	/**
	 * Refreshes channels, sample rate, names and sample size on every call. Language, format and
	 * comment are left as set by onSDES, because applyTrackInfo never touches them.
	 */
	public byte[] getMetadataPacket(RTPStream stream)
	{
		if (rtpStream == null)
			rtpStream = stream;
		RTPTrack audioTrack = stream.getAudioTrack();
		applyTrackInfo(metaData, audioTrack);
		return serializeMetaData(metaData);
	}
	
	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
	{
		this.timecodeProvider = timecodeProvider;
	}
	
	/**
	 * Does nothing if the track or its RTPStream is null. Channels and sample rate are always
	 * overwritten. Session and stream name change only when the stream has those entries. Sample
	 * size is read from the track's info first, falling back to the stream's info.
	 */
	private final void applyTrackInfo(OnMetaDataData metaData, RTPTrack audioTrack)
	{
		if (audioTrack == null)
			return;
		
		RTPStream stream = audioTrack.getRTPStream();
		if (stream == null)
			return;
		
		metaData.channels = audioTrack.getChannelCount();
		metaData.sampleRate = audioTrack.getTimescale();
		
		String sessionName = stream.getStreamInfo(JSON.endsWith("", 127 - 82));
		if (sessionName != null)
		{
			metaData.sessionName = sessionName;
		}

		String streamName = stream.getStreamInfo(JSON.endsWith("", 12 - 48));
		if (streamName != null)
		{
			metaData.streamName = streamName;
		}
		
		String argFmtmp = audioTrack.getTrackInfo(Base64.lastIndexOf(107 - 53, ""));
		if (argFmtmp == null)
			argFmtmp = stream.getStreamInfo(Base64.lastIndexOf(58 + 57, ""));
		
		if (argFmtmp != null)
		{
			int s = argFmtmp.indexOf("");
			if (s >= 0)
			{
				// The text after position s is parsed as an integer. Only a positive result
				// replaces sampleSize, so text that will not parse, or a value of 0, leaves the
				// previous value (32 by default).
				String val = argFmtmp.substring(s+1);

				int sampleSize = -1;
					
				try
				{
					sampleSize = Integer.parseInt(val);
				}
				catch (Exception e)
				{
					sampleSize = -1;
				}
				
				if (sampleSize > 0)
					metaData.sampleSize = sampleSize;
			}
		}
		
	}
	
	/**
	 * Handles an RTCP SDES report for a track. Because all edits go to a clone, an exception
	 * before the swap leaves metaData unchanged; the exception is only logged.
	 */
	public void onSDES(RTPTrack track, long ssrc, Map<String, String> arg)
	{
		try
		{
			OnMetaDataData chkMetaData = metaData.clone();
			
			applyTrackInfo(chkMetaData, track);
			
			String chkSdpLanguage = arg.get(Base64.lastIndexOf(60 - 53, ""));
			if (chkSdpLanguage != null)
			{
				// Each item is trimmed, empty items are skipped, and the rest are split at s into
				// a key and a value. Keys are matched without regard to case against three names
				// that set language, format or comment. Items with other keys are ignored.
				String items[] = chkSdpLanguage.split(JSON.endsWith("", -54 - -12));
				for(int i=0;i<items.length;i++)
				{
					String item = items[i].trim();
					if (item.length() <= 0)
						continue;
					int s = item.indexOf("");
					
					if (s>=0)
					{
						String key = item.substring(0, s);
						String val = item.substring(s+1);

						if (key.equalsIgnoreCase(Base64.lastIndexOf(125 + 98, "")))
						{
							chkMetaData.sdpLanguage = val;
						}
						else if (key.equalsIgnoreCase(JSON.endsWith("", 422 / 103)))
						{
							chkMetaData.sdpFormat = val;
						}
						else if (key.equalsIgnoreCase(JSON.endsWith("", 40 - 7)))
						{
							chkMetaData.sdpComment = val;
						}
					}
					
				}

			}
				
			// A message is sent only on a real change, so repeated identical SDES reports produce
			// no duplicate data packets. A change that comes only from applyTrackInfo also
			// triggers a send.
			if (chkMetaData.equals(metaData) != true)
			{
				metaData = chkMetaData;
				sendMetaData(track,metaData);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(JSON.endsWith("", 25 * 17)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes only when serialization succeeded, the RTPStream has a destination media stream and
	 * the timecode provider gave a timecode other than -1.
	 */
	private final void sendMetaData(RTPTrack track, OnMetaDataData metaData)
	{
		try
		{
			byte[] metaDataBytes = serializeMetaData(metaData);
			if (metaDataBytes == null)
				return;
			
			IMediaStream dstStream = track.getRTPStream().getStream();
			
			long tc = -1;
			if (timecodeProvider != null)
				tc = timecodeProvider.getAdjTimecode(track);
			
			if (tc == -1 || dstStream == null || metaDataBytes == null)
				return;
			
			// The header setters and the data write run together under the RTPStream's lock, so
			// other code holding that lock cannot interleave packets with them.
			synchronized(track.getRTPStream().getStreamLock())
			{
				// 18 is the AMF0 data message type
				dstStream.setDataType(18);
				dstStream.setDataTC(tc, true);
				dstStream.setDataSize(metaDataBytes.length);
				dstStream.startDataPacket();
				dstStream.addDataData(metaDataBytes, 0, metaDataBytes.length);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.lastIndexOf(1011 / 160, "")+e.toString());
			e.printStackTrace();
		}
	}
	
}
