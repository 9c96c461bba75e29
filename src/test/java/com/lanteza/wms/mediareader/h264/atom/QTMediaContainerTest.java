package com.lanteza.wms.mediareader.h264.atom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QTMediaContainerTest
{
	// a track of the 90 kHz clock whose sample tables are still empty
	public static QTAtomtrak trak()
	{
		QTAtomstbl stbl = new QTAtomstbl(new QTAtom("stbl", 0, 8, 8));
		QTAtomminf minf = new QTAtomminf(new QTAtom("minf", 0, 8, 8));
		minf.setStblAtom(stbl);
		QTAtommdia mdia = new QTAtommdia(new QTAtom("mdia", 0, 8, 8));
		mdia.setTimescale(90000);
		mdia.setMinfAtom(minf);
		QTAtomtrak trak = new QTAtomtrak(new QTAtom("trak", 0, 8, 8));
		trak.setMdiaAtom(mdia);
		return trak;
	}

	// the samples of two movie fragments of track 1, gathered as QTUtils.parseAtomtraf gathers them, become the
	// track's sample tables, which QTMediaCursor reads like those of an unfragmented file
	@Test
	public void turnsFragmentsIntoSampleTables()
	{
		QTAtomtrak trak = trak();
		QTAtommoov moov = new QTAtommoov(new QTAtom("moov", 0, 8, 8));
		moov.putTrack(1, trak);
		QTMediaContainer container = new QTMediaContainer("file", 0, 1000, 0);
		container.setMoovAtom(moov);

		// first fragment: a run of 3 samples at offset 1000, the first a sync sample
		QTFragmentTrakData trakData = container.getFragmentTrakData(1);
		int[] sizes = {100, 20, 30, 200, 40};
		trakData.incCurrentSample(3);
		for (int i = 0; i < 3; i++)
		{
			trakData.addTimeToSample(3000);
			trakData.addSampleSize(sizes[i]);
			trakData.addCTTS(i == 0 ? 0 : 3000);
		}
		trakData.addSyncSample(0);
		trakData.addChunk(3, 1);
		trakData.addChunkFileOffset(1000);

		// second fragment: its run names no data offset, so it lies at the start of the media data that follows
		QTAtommoof moof = new QTAtommoof(new QTAtom("moof", 2000, 100, 8));
		QTFragmentMfhdData mfhdData = moof.getFragmentTrakData(1);
		mfhdData.startSampleOffset = trakData.getCurrentSample();
		trakData.incCurrentSample(2);
		for (int i = 3; i < 5; i++)
		{
			trakData.addTimeToSample(3000);
			trakData.addSampleSize(sizes[i]);
			trakData.addCTTS(0);
		}
		trakData.addSyncSample(mfhdData.startSampleOffset);
		trakData.addChunk(2, mfhdData.sample_description_index);
		mfhdData.doFileoffset = true;
		moof.setMdatFileOffset(2108, container);

		container.flush();

		QTMediaCursor cursor = new QTMediaCursor(trak);
		assertEquals(5, cursor.getSampleCount());
		long[] fileLocs = {1000, 1100, 1120, 2108, 2308};
		for (int i = 0; i < 5; i++)
		{
			assertTrue(cursor.moveToSample(i));
			assertEquals(fileLocs[i], cursor.getFileLoc());
			assertEquals(sizes[i], cursor.getSize());
			assertEquals(sizes[i], cursor.sampleToSize(i));
			assertEquals(i * 3000L, cursor.sampleToTimecode(i));
			assertEquals(i == 0 || i == 3, cursor.isKeyFrame());
		}
		assertEquals(3000, cursor.sampleToCTTS(1));
		assertFalse(cursor.moveNextSample());
	}
}
