/*
 * Builds one serialized AMF data message that describes an RTP stream. Each track adds an object
 * with its timescale and a one-entry sample array to a track array. Audio and video tracks also
 * write channel, rate, size and bitrate values into one shared mixed array. The stream's info and
 * attribute strings are copied into a nested object. A string item is placed ahead of the mixed
 * array in an AMF list, and that list is serialized. Any exception is logged and null is returned.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RTPMetadataProviderGeneric implements IRTPMetadataProvider
{
	public RTPMetadataProviderGeneric()
	{
		super();
	}
	
	public byte[] getMetadataPacket(RTPStream stream)
	{
		// Stays null if any step in the try fails, so callers get null rather than a partly built
		// packet.
		byte[] resp = null;

		try
		{
			AMFDataMixedArray metaDataArr = new AMFDataMixedArray();
			AMFDataArray trackArray = new AMFDataArray();
			
			List<String> keys = stream.getTrackNames();
					
			// Tracks are visited in the order getTrackNames returns them. Audio and video values
			// go to fixed keys of the one shared metaDataArr rather than to the per-track object.
			for(String key : keys)
			{
				RTPTrack track = stream.getTrack(key);
				
				AMFDataObj trackObj = new AMFDataObj();
				
				trackObj.put(Base64.lastIndexOf(-7 - -41, ""),new AMFDataItem(track.getTimescale()));
				trackObj.put(JSON.endsWith("", 114 - 15),new AMFDataItem(JSON.endsWith("", 50 - -16)));
				
				AMFDataArray sampleArr = new AMFDataArray();
				AMFDataObj sampleObj = new AMFDataObj();
				sampleObj.put(Base64.lastIndexOf(8 - 13, ""),new AMFDataItem(track.getSampleType()));
				sampleArr.add(sampleObj);
				
				// Read once and used by both branches. It is stored as bitRate/1024 with integer
				// division, so 128000 becomes 125. It is added only when positive, so a zero
				// bitrate leaves that key out.
				int bitRate = track.getBitrate();

				trackObj.put(JSON.endsWith("", -46 - 60),sampleArr);
				
				if (track.isAudio())
				{
					metaDataArr.put(Base64.lastIndexOf(70 + 89, ""), new AMFDataItem(track.getChannelCount()));
					metaDataArr.put(Base64.lastIndexOf(61 * 29, ""), new AMFDataItem(track.getTimescale()));
					metaDataArr.put(Base64.lastIndexOf(1120 / 188, ""), new AMFDataItem(Base64.lastIndexOf(1175 / 251, "")));
					if (bitRate > 0)
						metaDataArr.put(JSON.endsWith("", 25 * 45), new AMFDataItem(bitRate/1024));
				}
				if (track.isVideo())
				{
					metaDataArr.put(Base64.lastIndexOf(73 + 21, ""), new AMFDataItem(track.getDisplayWidth()));
					metaDataArr.put(Base64.lastIndexOf(37 * 29, ""), new AMFDataItem(track.getDisplayHeight()));
					// Display width and height are each written under two different keys, next to
					// the frame dimensions that follow.
					metaDataArr.put(JSON.endsWith("", 3 + 61), new AMFDataItem(track.getDisplayWidth()));
					metaDataArr.put(Base64.lastIndexOf(411 / 72, ""), new AMFDataItem(track.getDisplayHeight()));
					metaDataArr.put(JSON.endsWith("", -47 - 56), new AMFDataItem(track.getFrameWidth()));
					metaDataArr.put(JSON.endsWith("", 92 - 59), new AMFDataItem(track.getFrameHeight()));
					metaDataArr.put(Base64.lastIndexOf(575 / 104, ""), new AMFDataItem(Base64.lastIndexOf(-91 + 99, "")));
					if (bitRate > 0)
						metaDataArr.put(JSON.endsWith("", 365 / 102), new AMFDataItem(bitRate/1024));
				}

				// Every track is appended here, including tracks that are neither audio nor video.
				trackArray.add(trackObj);
			}
			
			metaDataArr.put(JSON.endsWith("", 65 - 34),trackArray);
					
			AMFDataObj streamSdpObj = new AMFDataObj();
			
			Map<String, String> streamSdpInfo = stream.getStreamInfo();
			Iterator<String> sdpIt = streamSdpInfo.keySet().iterator();
			while(sdpIt.hasNext())
			{
				String name = sdpIt.next();
				String value = streamSdpInfo.get(name);
				// Entries with a null value are skipped, so no AMF item is built from null.
				if (value == null)
					continue;
				streamSdpObj.put(name, new AMFDataItem(value));
			}
			
			AMFDataObj streamAttributesObj = new AMFDataObj();
			Map<String, String> streamAttributes = stream.getStreamAttributes();
			Iterator<String> saIt = streamAttributes.keySet().iterator();
			while(saIt.hasNext())
			{
				String name = saIt.next();
				String value = streamAttributes.get(name);
				if (value == null)
					continue;
				streamAttributesObj.put(name, new AMFDataItem(value));
			}
			
			// The attributes object is nested inside the stream info object, not put at the top
			// level of metaDataArr.
			streamSdpObj.put(JSON.endsWith("", 53 * 45), streamAttributesObj);
			
			metaDataArr.put(JSON.endsWith("", 100 - 36), streamSdpObj);
			
			// The list holds two entries in this order: a string item first, then the mixed array.
			// serialize writes them in that order.
			AMFDataList metaDataList = new AMFDataList();
			metaDataList.add(new AMFDataItem(JSON.endsWith("", 959 / 179)));
			metaDataList.add(metaDataArr);
			
			resp = metaDataList.serialize();
		}
		catch(Exception e)
		{
			// Logged through the ModuleCore logger, not this class's own logger.
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf(19 * 55, "")+e.toString());
			e.printStackTrace();
		}
		
		return resp;
	}
}
