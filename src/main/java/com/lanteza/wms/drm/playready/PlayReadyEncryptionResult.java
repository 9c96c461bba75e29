/*
 * Holds what encrypting one sample produced: the iv, the encrypted bytes as a fragment list, and
 * the clear/encrypted sub-sample pairs. PlayReadySampleData.add reads the iv and the pairs from
 * here and treats an empty pair list as a sample without sub-samples.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.PacketFragmentList;

import java.util.ArrayList;
import java.util.List;

// result of encrypting one sample: its iv, the encrypted data and its clear/encrypted segments (video)
public class PlayReadyEncryptionResult
{
	private byte[] iv = null;
	private PacketFragmentList fragments = new PacketFragmentList();
	private List<PlayReadySubSampleInfo> segments = new ArrayList<PlayReadySubSampleInfo>();

	public byte[] getIv()
	{
		return iv;
	}

	public void setIv(byte[] iv)
	{
		this.iv = iv;
	}

	public PacketFragmentList getFragments()
	{
		return fragments;
	}

	/**
	 * Pairs are kept in call order, which must match the order of the byte ranges in the sample.
	 */
	public void addSegment(int bytesClear, int bytesEncrypted)
	{
		PlayReadySubSampleInfo segment = new PlayReadySubSampleInfo();
		segment.bytesClear = bytesClear;
		segment.bytesEncrypted = bytesEncrypted;
		segments.add(segment);
	}

	public List<PlayReadySubSampleInfo> getSegments()
	{
		return segments;
	}
}
