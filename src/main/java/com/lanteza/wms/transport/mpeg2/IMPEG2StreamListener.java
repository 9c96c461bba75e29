/*
 * Receives what a transport stream demultiplexer finds: decoded PAT, PMT and splice tables,
 * adaptation fields, and audio or video PES payload together with its packet and header. It also
 * provides logging hooks and a throttle check.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.wms.ads.InsertionCueingSCTE35.SpliceInformationTable;

public interface IMPEG2StreamListener
{
	public void patAvailable(ProgramAssociationTable pat);
	public void pmtAvailable(ProgramMapTable pmt);
	public void sitAvailable(SpliceInformationTable sit);
	public void adaptationFieldAvailable(AdaptationField adaptationField);
	public void videoAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet mpeg2Packet, int payLen, MPEG2PESPacket.PESHeader pesHeader);
	public void audioAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet mpeg2Packet, int payLen, MPEG2PESPacket.PESHeader pesHeader);
	public boolean logThrottleDoLog();
	public void logError(String s);
	public void logWarn(String s);
	public void logInfo(String s);
	public void logDebug(String s);
}
