package com.lanteza.wms.mediawriter.h264.codecconfig;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QTWriterTrackCodecConfigTest
{
	// a sample description kept as raw bytes whose last item has the size 0: it runs to the end of the bytes
	@Test(timeout = 5000)
	public void countsAnItemOfSizeZeroAsTheLast()
	{
		byte[] bytes = {0, 0, 0, 12, 'a', 'v', 'c', '1', 0, 0, 0, 1, 0, 0, 0, 0, 'a', 'v', 'c', 'C', 1, 2};
		QTWriterTrackCodecConfig config = new QTWriterTrackCodecConfig();
		config.setBytes(bytes);
		assertEquals(2, config.getItemCount());
	}
}
