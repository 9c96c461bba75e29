/*
 * Reads a media file for DASH. indexFile builds the index of an item, fillChunk fills one chunk
 * for a segment using the encryptor passed in, and close ends the reader.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.IMPEGDashEncryptor;

public interface IMediaReaderMPEGDash
{
	public void indexFile(HTTPStreamerMPEGDashIndexItem item);
	public void fillChunk(HTTPStreamerMPEGDashIndexItem item, IHTTPStreamerMPEGDashIndexItem indexItem, MPEGDashDashChunk chunk, IMPEGDashEncryptor encryptor);
	public void close();
}
