package com.lanteza.wms.rtp.model;

// the Range and RTP-Info values of an RTSP PLAY or RECORD response
public class RTPStreamPlayResult
{
	/**
	 * Range start and stop stay -1 until set; rtpInfo stays null.
	 */
	private double rangeStart = -1.0;
	private double rangeStop = -1.0;
	private String rtpInfo = null;

	public double getRangeStart()
	{
		return rangeStart;
	}

	public void setRangeStart(double rangeStart)
	{
		this.rangeStart = rangeStart;
	}

	public double getRangeStop()
	{
		return rangeStop;
	}

	public void setRangeStop(double rangeStop)
	{
		this.rangeStop = rangeStop;
	}

	public String getRTPInfo()
	{
		return rtpInfo;
	}

	public void setRTPInfo(String rtpInfo)
	{
		this.rtpInfo = rtpInfo;
	}
}
