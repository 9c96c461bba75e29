package com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer;

// the logger class of the WebM header writer (WebMUtils)
public class WebMStreamingPacketHandler
{
}
