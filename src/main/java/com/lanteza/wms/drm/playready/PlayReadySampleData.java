/*
 * Collects per-sample PlayReady records, from encryption results or from samples read out of a
 * track, into one byte stream. addSample appends each record to a pending buffer, and flush turns
 * the pending bytes into a fragment. getSize counts both, so it is correct before and after
 * flushing.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The per-sample PlayReady data of one fragment (iv, then sub-sample count and clear/encrypted sizes when
 * sub-samples are used), as MP4FragmentWriter.writeAtomPlayReadyTrackUUID writes it.
 */
public class PlayReadySampleData
{
	private List<PacketFragment> fragments = new ArrayList<PacketFragment>();
	private ByteArrayOutputStream pending = new ByteArrayOutputStream();
	private int count = 0;
	private boolean subSamples = false;
	private byte[] keyId = null;
	private int algorithmId = 1;
	/**
	 * Defaults to 8, then follows the length of the last iv added.
	 */
	private int ivLen = 8;

	public void add(PlayReadyEncryptionResult result)
	{
		List<PlayReadySubSampleInfo> segments = result.getSegments();
		// An empty segment list becomes null, so the sample is written as a bare iv with no
		// sub-sample count.
		PlayReadySubSampleInfo[] subSample = segments.size() > 0 ? segments.toArray(new PlayReadySubSampleInfo[segments.size()]) : null;
		addSample(result.getIv(), subSample);
	}

	public void add(IRandomAccessReader reader, QTAtomtrak track, long sample)
	{
		PlayReadySampleInfo sampleInfo = track.getPlayReadySampleInfo(reader, sample);
		if (sampleInfo == null)
			return;
		// Only samples that carry a key id change it, and the last one seen wins.
		if (sampleInfo.keyID != null)
		{
			keyId = sampleInfo.keyID;
			algorithmId = sampleInfo.algorithmID;
		}
		addSample(sampleInfo.iv, sampleInfo.subSample);
	}

	private final void addSample(byte[] iv, PlayReadySubSampleInfo[] subSample)
	{
		if (iv != null)
		{
			ivLen = iv.length;
			pending.write(iv, 0, iv.length);
		}
		if (subSample != null)
		{
			// Once set, subSamples stays true for all later samples.
			subSamples = true;
			// Each record is the iv, then a 2-byte count and 6 bytes per entry (2 clear, 4
			// encrypted). An 8-byte iv with two entries writes 8 + 2 + 12 = 22 bytes.
			pending.write(BufferUtils.intToByteArray(subSample.length, 2), 0, 2);
			for (PlayReadySubSampleInfo info : subSample)
			{
				pending.write(BufferUtils.intToByteArray(info.bytesClear, 2), 0, 2);
				pending.write(BufferUtils.intToByteArray(info.bytesEncrypted, 4), 0, 4);
			}
		}
		// Counted even when neither an iv nor sub-samples were written.
		count++;
	}

	public void flush()
	{
		if (pending.size() > 0)
		{
			byte[] data = pending.toByteArray();
			fragments.add(new PacketFragment(data, 0, data.length));
			// Reset so the same bytes are not added again as a second fragment.
			pending.reset();
		}
	}

	public List<PacketFragment> getFragments()
	{
		return fragments;
	}

	public int getSize()
	{
		int size = pending.size();
		for (PacketFragment fragment : fragments)
			size += fragment.getLen();
		return size;
	}

	public int getCount()
	{
		return count;
	}

	public boolean isSubSamples()
	{
		return subSamples;
	}

	public byte[] getKeyId()
	{
		return keyId;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public int getIvLen()
	{
		return ivLen;
	}
}
