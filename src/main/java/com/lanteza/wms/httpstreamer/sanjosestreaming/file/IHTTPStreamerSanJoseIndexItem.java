/*
 * Gives the start and stop timecode of one HDS fragment; HTTPStreamerSanJoseIndexItemBase
 * implements it.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

public interface IHTTPStreamerSanJoseIndexItem
{
	public long getStartTimecode();
	public long getStopTimecode();
}
