/*
 * Collects one track's per-sample durations, sizes, composition offsets and sync samples, plus
 * chunk sample counts and chunk file offsets, as movie fragments are read. flush then packs these
 * lists into stts, ctts, stsz, stss, stsc and co64 tables and sets them on a QTAtomstbl. addChunk
 * must come after the sizes of its samples, because the chunk size is summed from the latest
 * sizes. QTAtommoof.setMdatFileOffset reads that size through getLastChunkSize to place the next
 * run's offset.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

import java.util.ArrayList;
import java.util.List;

// the samples of one track gathered from all movie fragments, turned into sample tables by flush
public class QTFragmentTrakData
{
	int trakId = 0;
	long currentSample = 0;
	List<Integer> durations = new ArrayList<Integer>();
	List<Integer> sampleSizes = new ArrayList<Integer>();
	List<Integer> ctts = new ArrayList<Integer>();
	List<Long> syncSamples = new ArrayList<Long>();
	/**
	 * One {sample count, sample description index} pair per addChunk call. chunkSizes grows in
	 * step with it, while chunkFileOffsets is filled separately by addChunkFileOffset.
	 */
	List<int[]> chunks = new ArrayList<int[]>();
	List<Long> chunkSizes = new ArrayList<Long>();
	List<Long> chunkFileOffsets = new ArrayList<Long>();

	public QTFragmentTrakData(int trakId)
	{
		this.trakId = trakId;
	}

	public long getCurrentSample()
	{
		return currentSample;
	}

	public void incCurrentSample(int count)
	{
		currentSample += count;
	}

	public void addTimeToSample(int duration)
	{
		durations.add(duration);
	}

	public void addSampleSize(int size)
	{
		sampleSizes.add(size);
	}

	public void addCTTS(int offset)
	{
		ctts.add(offset);
	}

	public void addSyncSample(long sample)
	{
		syncSamples.add(sample);
	}

	public void addChunk(int sampleCount, int sampleDescriptionIndex)
	{
		// The description index is raised to at least 1 because stsc numbers descriptions from 1;
		// 0 or a negative value becomes 1.
		chunks.add(new int[]{sampleCount, Math.max(1, sampleDescriptionIndex)});
		long size = 0;
		// Sums the last sampleCount sizes added. With sizes 100, 200, 300 and a count of 2, the
		// chunk size is 500. A count larger than the list sums every size instead of failing.
		for (int i = Math.max(0, sampleSizes.size() - sampleCount); i < sampleSizes.size(); i++)
			size += sampleSizes.get(i);
		chunkSizes.add(size);
	}

	public long getLastChunkSize()
	{
		// Returns 0 before any chunk exists, so an offset advanced by it stays where it was.
		return chunkSizes.isEmpty() ? 0 : chunkSizes.get(chunkSizes.size() - 1);
	}

	public void addChunkFileOffset(long offset)
	{
		chunkFileOffsets.add(offset);
	}

	private static IFastIntBuffer runLengthTable(List<Integer> values, String name)
	{
		// Merges only equal neighbouring values into {count, value} runs. For example, 10, 10, 20
		// becomes {2,10}, {1,20}, while 10, 20, 10 stays three runs.
		List<int[]> runs = new ArrayList<int[]>();
		for (int value : values)
		{
			int[] last = runs.isEmpty() ? null : runs.get(runs.size() - 1);
			if (last != null && last[1] == value)
				last[0]++;
			else
				runs.add(new int[]{1, value});
		}
		// Each run takes 8 bytes, the count and then the value in 4 bytes each, matching an stts
		// or ctts entry.
		byte[] data = new byte[runs.size() * 8];
		for (int i = 0; i < runs.size(); i++)
		{
			BufferUtils.intToByteArray(runs.get(i)[0], data, i * 8, 4);
			BufferUtils.intToByteArray(runs.get(i)[1], data, i * 8 + 4, 4);
		}
		IFastIntBuffer table = new FastIntDirect();
		table.setName(name);
		table.setEntrySize(8);
		table.setDataSize(4);
		table.setData(data);
		return table;
	}

	// sets the sample tables of the track's stbl from the gathered fragments
	public void flush(QTAtomstbl stbl)
	{
		// With no stbl or no sample sizes nothing is set, and the stbl keeps whatever tables it
		// already had.
		if (stbl == null || sampleSizes.isEmpty())
			return;

		stbl.setTimeToSample(runLengthTable(durations, "stts"));
		// An empty ctts list still sets a table, one with no entries.
		stbl.setCttsValues(runLengthTable(ctts, "ctts"));

		byte[] sizes = new byte[sampleSizes.size() * 4];
		for (int i = 0; i < sampleSizes.size(); i++)
			BufferUtils.intToByteArray(sampleSizes.get(i), sizes, i * 4, 4);
		IFastIntBuffer sizeTable = new FastIntDirect();
		sizeTable.setName("stsz");
		sizeTable.setEntrySize(4);
		sizeTable.setDataSize(4);
		sizeTable.setData(sizes);
		stbl.setSampleSizes(sizeTable);
		// The sample count is the number of sizes collected, not currentSample.
		stbl.setSampleCount(sampleSizes.size());

		// With no sync samples recorded, the stbl's sync table is left as it was.
		if (!syncSamples.isEmpty())
		{
			byte[] sync = new byte[syncSamples.size() * 4];
			for (int i = 0; i < syncSamples.size(); i++)
				BufferUtils.longToByteArray(syncSamples.get(i) + 1, sync, i * 4, 4);
			IFastLongBuffer syncTable = new FastLongDirect();
			syncTable.setName("stss");
			syncTable.setEntrySize(4);
			syncTable.setDataSize(4);
			syncTable.setData(sync);
			stbl.setSyncSamples(syncTable);
		}

		byte[] stsc = new byte[chunks.size() * 12];
		for (int i = 0; i < chunks.size(); i++)
		{
			// Writes one stsc entry per chunk with its 1-based chunk number, and does not merge
			// neighbouring chunks that have equal counts.
			BufferUtils.intToByteArray(i + 1, stsc, i * 12, 4);
			BufferUtils.intToByteArray(chunks.get(i)[0], stsc, i * 12 + 4, 4);
			BufferUtils.intToByteArray(chunks.get(i)[1], stsc, i * 12 + 8, 4);
		}
		IFastIntBuffer stscTable = new FastIntDirect();
		stscTable.setName("stsc");
		stscTable.setEntrySize(12);
		stscTable.setDataSize(4);
		stscTable.setData(stsc);
		stbl.setSampleToChunk(stscTable);

		// Each offset takes 8 bytes, the co64 layout, so offsets past 4 GiB fit. Entries follow
		// the order of the addChunkFileOffset calls.
		byte[] offsets = new byte[chunkFileOffsets.size() * 8];
		for (int i = 0; i < chunkFileOffsets.size(); i++)
			BufferUtils.longToByteArray(chunkFileOffsets.get(i), offsets, i * 8, 8);
		IFastLongBuffer offsetTable = new FastLongDirect();
		offsetTable.setName("co64");
		offsetTable.setEntrySize(8);
		offsetTable.setDataSize(8);
		offsetTable.setData(offsets);
		stbl.setChunkOffsets(offsetTable);
	}
}
