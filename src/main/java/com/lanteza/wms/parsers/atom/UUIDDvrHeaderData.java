/*
 * Holds the fields AtomDetailParser.parseUUIDDvrHeader reads from a DVR header uuid atom; encrypts
 * stays null until that parser sets it, and toString then prints 0 in place of the holder's size.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;

public class UUIDDvrHeaderData
{
	public int version = 0;
	public long dvrStart = 0;
	public long realStart = 0;
	public long packetStart = 0;
	public long packetStart90 = 0;
	public int duration = 0;
	public int bitrate = 0;
	public DvrEncryptionInfoHolder encrypts = null;

	public String toString()
	{
		return "{UUIDDvrHeaderData: version: " + version + ", dvrStart: " + dvrStart + ", realStart: " + realStart + ", packetStart: " + packetStart + ", packetStart90: " + packetStart90 + ", duration: " + duration + ", bitrate: " + bitrate + ", encrypts: " + (encrypts == null ? 0 : encrypts.size()) + "}";
	}
}
