/*
 * Callbacks for when a stream's file has been fully written and when FLV metadata is added.
 */
package com.lanteza.wms.stream;

import java.io.File;
import java.util.Map;

public interface IMediaWriterActionNotify
{
	void onWriteComplete(IMediaStream stream, File file);
	void onFLVAddMetadata(IMediaStream stream, Map<String, Object> metaData);
}
