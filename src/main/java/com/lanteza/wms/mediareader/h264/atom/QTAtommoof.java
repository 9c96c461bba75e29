package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

// movie fragment: the per track header values of its track fragments
public class QTAtommoof extends QTAtom
{
	long moofFileOffset = 0;
	Map<Integer, QTFragmentMfhdData> fragmentTrakData = new LinkedHashMap<Integer, QTFragmentMfhdData>();

	public QTAtommoof(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommoof(QTAtom src)
	{
		super(src);
	}

	public long getMoofFileOffset()
	{
		return moofFileOffset;
	}

	public void setMoofFileOffset(long moofFileOffset)
	{
		this.moofFileOffset = moofFileOffset;
	}

	/**
	 * Creates and keeps an entry on first request, so it never returns null.
	 */
	public QTFragmentMfhdData getFragmentTrakData(int trakId)
	{
		QTFragmentMfhdData data = fragmentTrakData.get(trakId);
		if (data == null)
			fragmentTrakData.put(trakId, data = new QTFragmentMfhdData(trakId));
		return data;
	}

	// the runs that named no data offset lie one after the other in the media data at mdatFileOffset
	public void setMdatFileOffset(long mdatFileOffset, QTMediaContainer mediaContainer)
	{
		long offset = mdatFileOffset;
		// Offsets add up in insertion order, the order tracks were first requested here. Example:
		// media data at 1000, a track 1 run of 500 bytes and a track 2 run of 200 give chunk
		// offsets 1000 and 1500.
		for (QTFragmentMfhdData data : fragmentTrakData.values())
		{
			if (!data.doFileoffset)
				continue;
			QTFragmentTrakData trakData = mediaContainer.getFragmentTrakData(data.trakId);
			// The track's addChunk for this fragment must come first, since its size moves the
			// offset on.
			trakData.addChunkFileOffset(offset);
			offset += trakData.getLastChunkSize();
			// Cleared so a second call adds no second offset for the same run.
			data.doFileoffset = false;
		}
	}
}
