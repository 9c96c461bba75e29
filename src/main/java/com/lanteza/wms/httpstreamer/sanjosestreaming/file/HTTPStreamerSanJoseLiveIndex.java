package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

// The HDS index of a live media list (SMIL): it maps each rendition's bitrate to its live stream, which the packetizers serve; there are no files to open or index.
public class HTTPStreamerSanJoseLiveIndex extends HTTPStreamerSanJoseIndex
{
	@Override
	public void open()
	{
		// live renditions are served by their packetizers
	}

	@Override
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		// live renditions are served by their packetizers
	}
}
