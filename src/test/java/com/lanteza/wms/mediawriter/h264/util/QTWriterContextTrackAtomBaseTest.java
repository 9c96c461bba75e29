/*
 * Checks QTWriterContextTrackSTSS when its temporary file cannot be written: the file is opened
 * read-only, ROWSPERBLOCK + 1 sync samples are added, and both blocks must still be held in the
 * table. The first block must be full and start at sample 1, and the second must start at sample
 * ROWSPERBLOCK + 1.
 */
package com.lanteza.wms.mediawriter.h264.util;

import static org.junit.Assert.assertEquals;

import com.lanteza.util.BufferUtils;

import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QTWriterContextTrackAtomBaseTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// a full block of sync samples that the temp file does not take stays in the table
	@Test
	public void keepsABlockTheTempFileRefuses() throws Exception
	{
		QTWriterContext context = new QTWriterContext();
		RandomAccessFile tmpOut = new RandomAccessFile(folder.newFile("record.mp4.tmp"), "r");
		context.setTmpOut(tmpOut);
		QTWriterContextTrackSTSS stss = new QTWriterContextTrack(context, QTWriterContextTrack.TRACK_VIDEO).getSTSS();
		for (int i = 1; i <= QTWriterContextTrackSTSS.ROWSPERBLOCK + 1; i++)
			stss.addSyncSample(i);
		tmpOut.close();

		assertEquals(2, stss.getBlockCount());
		byte[] block = stss.getBlock(0);
		// Each sample number takes four bytes, so a full block is ROWSPERBLOCK * 4 bytes.
		assertEquals(QTWriterContextTrackSTSS.ROWSPERBLOCK * 4, block.length);
		assertEquals(1, BufferUtils.byteArrayToInt(block, 0, 4));
		assertEquals(QTWriterContextTrackSTSS.ROWSPERBLOCK + 1, BufferUtils.byteArrayToInt(stss.getBlock(1), 0, 4));
	}
}
