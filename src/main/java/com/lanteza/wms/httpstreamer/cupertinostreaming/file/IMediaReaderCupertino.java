/*
 * Extends the media reader with two calls for this streaming path. The first indexes a source into
 * an IHTTPStreamerCupertinoIndex. The second fills a chunk for one index item, given the
 * application context, ID3 header and footer frames, an encryptor, an I-frame offset and a
 * checkpoint flag.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaReader;

public interface IMediaReaderCupertino extends IMediaReader
{
	/**
	 * Fixed suffix string exposed by every reader of this kind.
	 */
	public static final String MEDIAREADER_POSTFIX = "cupertino";
	
	public void indexFile(IHTTPStreamerCupertinoIndex cupertinoIndex) ;
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer cupertinoAppCtx, IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk cupertinoChunk, boolean packetize, long iFramesOffset, ID3Frames headerFrames, ID3Frames footerFrames, ICupertinoEncryptor encryptor, boolean isCheckpoint);
}
