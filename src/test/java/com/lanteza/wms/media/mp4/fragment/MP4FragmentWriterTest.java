package com.lanteza.wms.media.mp4.fragment;

import static org.junit.Assert.assertArrayEquals;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashEncInfo;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashSampleAuxiliaryData;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class MP4FragmentWriterTest
{
	// the sample encryption box of an encrypted DASH fragment carries the key id as its 16 bytes
	@Test
	public void writesTheBinaryKeyIdIntoSENC()
	{
		MPEGDashEncInfo encInfo = new MPEGDashEncInfo();
		encInfo.setKID("00112233445566778899aabbccddeeff");
		MPEGDashSampleAuxiliaryData aux = new MPEGDashSampleAuxiliaryData();
		aux.iv = new byte[8];
		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		media.encInfo = encInfo;
		media.sampleAuxData = new ArrayList<MPEGDashSampleAuxiliaryData>();
		media.sampleAuxData.add(aux);

		byte[] buffer = new byte[100];
		MP4FragmentWriter.writeAtomSENC(buffer, 0, new MP4FragmentWriterContext(), media);
		// atom header, version and flags, algorithm id, iv size, then the key id
		int kidOffset = MP4FragmentWriter.ATOMHEADERSIZE + 4 + 3 + 1;
		assertArrayEquals(BufferUtils.decodeHexString("00112233445566778899aabbccddeeff"), Arrays.copyOfRange(buffer, kidOffset, kidOffset + 16));
	}
}
