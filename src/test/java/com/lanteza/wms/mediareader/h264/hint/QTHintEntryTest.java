package com.lanteza.wms.mediareader.h264.hint;

import static org.junit.Assert.fail;

import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QTHintEntryTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// a hint packet that takes 4 bytes of a sample the media track does not have: its bytes are not there, so the packet is not filled
	@Test
	public void failsWhenTheSampleIsMissing() throws Exception
	{
		QTAtomminf minf = new QTAtomminf(new QTAtom("minf", 0, 8, 8));
		minf.setStblAtom(new QTAtomstbl(new QTAtom("stbl", 0, 8, 8)));
		QTAtommdia mdia = new QTAtommdia(new QTAtom("mdia", 0, 8, 8));
		mdia.setMinfAtom(minf);
		QTAtomtrak trak = new QTAtomtrak(new QTAtom("trak", 0, 8, 8));
		trak.setMdiaAtom(mdia);

		QTHintEntry entry = new QTHintEntry();
		entry.setDataCount(1);
		entry.dataEntries[0].dataSource = QTHintEntry.DATAMODE_SAMPLE;
		entry.dataEntries[0].length = 4;
		RandomAccessFile file = new RandomAccessFile(folder.newFile("movie.mp4"), "r");
		try
		{
			entry.fillPacket(new byte[entry.getPacketSize()], null, 0, 0, 0, file, new QTMediaCursor(trak));
			fail("packet filled without its sample");
		}
		catch (Exception e)
		{
		}
		file.close();
	}
}
