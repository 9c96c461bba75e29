package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

// the parsed file: its movie atom and, for a fragmented file, the samples of its fragments by track id
public class QTMediaContainer extends QTAtom
{
	QTAtommoov moovAtom = null;
	boolean fragmented = false;
	Map<Integer, QTFragmentTrakData> fragmentTrakData = new LinkedHashMap<Integer, QTFragmentTrakData>();

	public QTMediaContainer(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTMediaContainer(QTAtom src)
	{
		super(src);
	}

	public QTAtommoov getMoovAtom()
	{
		return moovAtom;
	}

	public void setMoovAtom(QTAtommoov moovAtom)
	{
		this.moovAtom = moovAtom;
	}

	public boolean isFragmented()
	{
		return fragmented;
	}

	public void setFragmented(boolean fragmented)
	{
		this.fragmented = fragmented;
	}

	/**
	 * Creates and keeps an entry on first request, so it never returns null.
	 */
	public QTFragmentTrakData getFragmentTrakData(int trakId)
	{
		QTFragmentTrakData data = fragmentTrakData.get(trakId);
		if (data == null)
			fragmentTrakData.put(trakId, data = new QTFragmentTrakData(trakId));
		return data;
	}

	// hands the samples of the fragments to the sample tables of their tracks
	public void flush()
	{
		// Without a movie atom nothing is written.
		if (moovAtom == null)
			return;
		// Tracks are flushed in the order their data was first requested.
		for (QTFragmentTrakData data : fragmentTrakData.values())
		{
			QTAtomtrak trak = moovAtom.getTrackById(data.trakId);
			// Ids with no trak, mdia or minf are skipped; a null stbl is skipped in
			// QTFragmentTrakData.flush.
			if (trak != null && trak.getMdiaAtom() != null && trak.getMdiaAtom().getMinfAtom() != null)
				data.flush(trak.getMdiaAtom().getMinfAtom().getStblAtom());
		}
	}
}
