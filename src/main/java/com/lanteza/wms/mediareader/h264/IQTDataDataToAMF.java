package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

// converts a data track sample to an AMF data packet; null leaves the original sample
public interface IQTDataDataToAMF
{
	/**
	 * The sample is the dataBufLen bytes at dataBufOfs in dataBuf.
	 */
	public byte[] dataDataToAMF(long timecode, QTAtomtrak dataTrackAtom, byte[] dataBuf, int dataBufOfs, int dataBufLen);
}
