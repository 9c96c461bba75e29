/*
 * Declares the type as an IHTTPStreamerTranscoderVODIndex without adding members of its own.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerTranscoderVODIndex;

public class HTTPStreamerCupertinoTranscoderVODIndex implements IHTTPStreamerTranscoderVODIndex
{
}
