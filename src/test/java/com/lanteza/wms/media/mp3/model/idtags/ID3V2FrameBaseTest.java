package com.lanteza.wms.media.mp3.model.idtags;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class ID3V2FrameBaseTest
{
	// frame bodies whose last field ends at the body's end, read as ID3V2FrameBase.deserializeFrame reads them
	@Test
	public void readsTheFieldThatEndsTheBody() throws Exception
	{
		// SYLT: UTF-8, "eng", milliseconds, lyrics, two descriptors of text and 4-byte timecode
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(new byte[]{3, 'e', 'n', 'g', 2, 1});
		body.write(new byte[]{'L', 'a', 0, 0, 0, 0x03, (byte)0xe8});
		body.write(new byte[]{'L', 'b', 0, 0, 0, 0x07, (byte)0xd0});
		byte[] data = body.toByteArray();
		ID3V2FrameSynchronizedText sylt = new ID3V2FrameSynchronizedText("SYLT", 0);
		sylt.deserializeBody(data, 0, data.length);
		assertEquals(2, sylt.getContentDescriptors().size());
		assertEquals("Lb", sylt.getContentDescriptors().get(1).getValue());
		assertEquals(2000L, sylt.getContentDescriptors().get(1).getTimecode());

		// RBUF as this class writes it
		ID3V2FrameRecommendedBufferSize rbuf = new ID3V2FrameRecommendedBufferSize("RBUF", 0);
		rbuf.setEmbeddedFlag((byte)1);
		rbuf.setOffsetToNextTag(5000);
		byte[] frame = new byte[rbuf.getSize()];
		rbuf.serialize(frame, 0);
		ID3V2FrameRecommendedBufferSize read = new ID3V2FrameRecommendedBufferSize("RBUF", 0);
		read.deserializeBody(frame, ID3V2FrameBase.HEADERSIZE, frame.length);
		assertEquals(10000, read.getBufferSize());
		assertEquals(1, read.getEmbeddedFlag());
		assertEquals(5000L, read.getOffsetToNextTag());
	}
}
