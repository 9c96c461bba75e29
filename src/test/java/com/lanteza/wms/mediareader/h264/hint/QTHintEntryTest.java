package com.lanteza.wms.mediareader.h264.hint;

import static org.junit.Assert.fail;

import com.lanteza.wms.mediareader.h264.atom.QTMediaContainerTest;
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
		QTHintEntry entry = new QTHintEntry();
		entry.setDataCount(1);
		entry.dataEntries[0].dataSource = QTHintEntry.DATAMODE_SAMPLE;
		entry.dataEntries[0].length = 4;
		RandomAccessFile file = new RandomAccessFile(folder.newFile("movie.mp4"), "r");
		try
		{
			entry.fillPacket(new byte[entry.getPacketSize()], null, 0, 0, 0, file, new QTMediaCursor(QTMediaContainerTest.trak()));
			fail("packet filled without its sample");
		}
		catch (Exception e)
		{
		}
		file.close();
	}
}
