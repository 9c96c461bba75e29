/*
 * Holder for the decoded adaptation field of one transport packet: its flag bits, PCR and OPCR
 * clocks, splice countdown, private data and extension fields, all public.
 */
package com.lanteza.wms.transport.mpeg2;

// the adaptation field of a transport stream packet (ISO/IEC 13818-1 2.4.3.4), filled in by MPEG2Packet.adaptationFieldRead
public class AdaptationField
{
	public boolean discontinuity = false;
	public boolean randomAccess = false;
	public boolean streamPriority = false;
	public boolean pcrFlag = false;
	public boolean opcrFlag = false;
	public boolean splicingPoint = false;
	public boolean privateDataFlag = false;
	public boolean extension = false;

	/**
	 * -1 in a clock, countdown or extension field means the packet did not carry that value.
	 */
	public long pcrClock90 = -1;
	public long pcrClock27 = -1;
	public long opcrClock90 = -1;
	public long opcrClock27 = -1;

	public int splicCountdown = -1;

	public int privateDataLength = 0;
	public byte[] privateData = null;

	public boolean ltwFlag = false;
	public boolean piecewiseRateFlag = false;
	public boolean seemlessSpliceFlag = false;
	public boolean ltwValidFlag = false;
	public int ltwOffset = -1;
	public int piecewiseRate = -1;
	public int spliceType = -1;
	public long dtsNextAU = -1;
}
