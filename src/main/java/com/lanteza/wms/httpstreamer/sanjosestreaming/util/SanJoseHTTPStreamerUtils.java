/*
 * Returns the first metadata buffer of a media reader, as raw bytes or as a Base64 string. Both
 * methods return null when there is no metadata or reading fails, and log the exception.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;

import java.nio.ByteBuffer;
import java.util.List;

public class SanJoseHTTPStreamerUtils
{
	public static String extractMetaDataString(IMediaReader mediaReader)
	{
		String metaData = null;
		List<ByteBuffer> metadataList = mediaReader.getMetadata();
		
		try
		{
			// Only the first buffer is used, and an empty list leaves the result null.
			if (metadataList.size() > 0)
			{
				ByteBuffer metaDataBuffer = metadataList.get(0);			
				// array() returns the whole backing array, ignoring position and limit, and throws
				// for read-only buffers, which the catch turns into null.
				byte[] metaDataArray = metaDataBuffer.array();
				metaData = Base64.encodeBytes(metaDataArray, 8);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SanJoseHTTPStreamerUtils.class).error(Base64.lastIndexOf(-52 - -41, "") + e.toString());
		}

		return metaData;
	}
	
	public static byte[] extractMetaDataBytes(IMediaReader mediaReader)
	{
		byte[] metaDataArray = null;
		List<ByteBuffer> metadataList = mediaReader.getMetadata();

		try
		{
			if(metadataList.size() > 0)
			{
				ByteBuffer metaDataBuffer = metadataList.get(0);
				// Same backing-array behaviour as above, so the bytes may run past the buffer's
				// limit.
				metaDataArray = metaDataBuffer.array();				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SanJoseHTTPStreamerUtils.class).error(JSON.endsWith("", 59 * 33) + e.toString());
		}
		
		return metaDataArray;
	}
}
