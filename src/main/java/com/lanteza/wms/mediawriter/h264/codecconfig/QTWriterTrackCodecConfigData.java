/*
 * Codec configuration for a data track that keeps an ordered list of data type names with no
 * duplicates, and copies the list's length into the base item count.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.BufferUtils;

import java.util.ArrayList;
import java.util.List;

public class QTWriterTrackCodecConfigData extends QTWriterTrackCodecConfig {
	private List<String> dataTypes = new ArrayList<String>();
	
	public void addDataType(String dataType) {
		// A name that is already present is ignored, so the item count grows only when a new name
		// is added.
		if (!dataTypes.contains(dataType))
		{
			dataTypes.add(dataType);
			super.setItemCount(dataTypes.size());
		}
	}
	
	public List<String> getDataTypes() {
		// Returns a copy, so changes by a caller never touch the list or skip the item count
		// update.
		List<String> dataTypesRet = new ArrayList<String>();
		dataTypesRet.addAll(dataTypes);
		return dataTypesRet;
	}
	
	public boolean equals(Object obj) {
    	boolean ret = false;
    	if (obj instanceof QTWriterTrackCodecConfigData) {
    		QTWriterTrackCodecConfigData codecConfigData2 = (QTWriterTrackCodecConfigData)obj;
    		// List equality depends on order, so the same types added in a different order compare
    		// unequal.
    		if (!dataTypes.equals(codecConfigData2.dataTypes))
    			return ret;
    		ret = super.equals(obj);
    	}
    	return ret;
    }
	
    public int parse(byte[] data)
    {
    	int readBytes = 0;
    	
		// Only the leading 4-byte size is read; no data type names are added to the list.
		int dataTypeSize = (int)BufferUtils.byteArrayToInt(data, 0, 4);
    	if (dataTypeSize > data.length)
    		return readBytes;
    	
    	// Only a declared size of exactly 16 that fits in data is accepted, and then 16 bytes are
    	// reported as read; anything else gives 0.
    	if (dataTypeSize != 16)
    		return readBytes;
    	
    	readBytes = dataTypeSize;
    	
    	return readBytes;
    }
	
}
