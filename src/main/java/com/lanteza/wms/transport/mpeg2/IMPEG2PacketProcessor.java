/*
 * Receives transport packets, for example MPEG2SectionAssembler for one PID; it may throw
 * IOException.
 */
package com.lanteza.wms.transport.mpeg2;

import java.io.IOException;

public interface IMPEG2PacketProcessor
{
	public void processMpeg2Packet(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet) throws IOException;
}
