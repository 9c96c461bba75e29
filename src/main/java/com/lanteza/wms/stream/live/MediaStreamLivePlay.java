package com.lanteza.wms.stream.live;

// The play side of a live stream, played by a LivePlayer.
public class MediaStreamLivePlay extends MediaStreamLivePlayAbstract
{
	public MediaStreamLivePlay()
	{
		// The player is set in the constructor, so it exists before init passes it the stream and
		// the map.
		player = new LivePlayer(this);
	}
}
