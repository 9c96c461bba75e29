/*
 * Reads a media file for HDS. indexFile builds the index of an item, fillChunk writes the fragment
 * at a given chunk index into a chunk, and close ends the reader.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;

public interface IMediaReaderSanJose
{
	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem);
	public void fillChunk(HTTPStreamerSanJoseIndexItem indexItem, IHTTPStreamerSanJoseIndexItem rbIndexItem, LiveStreamPacketizerSanJoseChunk chunk, int chunkIdx);
	public void close();
}
