package com.lanteza.wms.httpstreamer.model;

// the transcoded renditions a session indexed for a VOD file (see HTTPStreamerSessionBase.setTranscoderVODIndex)
public interface IHTTPStreamerTranscoderVODIndex
{
}
