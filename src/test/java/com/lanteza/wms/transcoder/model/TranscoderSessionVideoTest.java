/*
 * Checks the buffer bookkeeping of TranscoderSessionVideo, built here with one decoder buffer and
 * two encoder buffers. It also checks that equal encoder frame sizes are merged into one entry.
 */
package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;

import org.junit.Test;

public class TranscoderSessionVideoTest
{
	@Test
	public void encoderBufferIsReusedOnlyWhenEveryEncoderIsDoneWithIt()
	{
		TranscoderSessionVideo sessionVideo = new TranscoderSessionVideo(1, 2);

		// the scaler takes free encoder buffers while it has decoded frames
		sessionVideo.addScalerDecodedFrame(new TranscoderDecodedFrame());
		assertTrue(sessionVideo.isScalerWorkWaiting());
		// Gives the next encoder frame number while a buffer is free, and -1 once both buffers are
		// taken.
		assertEquals(0, sessionVideo.getEncoderNextFrame());
		sessionVideo.incEncoderSentFrames();
		// Buffer 0 is used by two encoders and is freed only after two done calls.
		sessionVideo.addEncoderFrameCounter(0, 2);
		assertEquals(1, sessionVideo.getEncoderNextFrame());
		sessionVideo.incEncoderSentFrames();
		sessionVideo.addEncoderFrameCounter(1, 2);
		assertEquals(-1, sessionVideo.getEncoderNextFrame());
		assertFalse(sessionVideo.isScalerWorkWaiting());

		// Only one of the two encoders is done, so buffer 0 is still held.
		sessionVideo.markEncoderFrameDone(0);
		assertEquals(-1, sessionVideo.getEncoderNextFrame());
		sessionVideo.markEncoderFrameDone(0);
		// Both encoders are done, so a buffer is free again and frame number 2 comes next.
		assertEquals(2, sessionVideo.getEncoderNextFrame());
		assertTrue(sessionVideo.isScalerWorkWaiting());

		// one decoder buffer: taken until the scaler has copied the frame out
		sessionVideo.addPacket(new TranscoderAMFPacketHolder(new AMFPacket(9, 1, new byte[] {0x17, 1})));
		assertTrue(sessionVideo.isDecoderWorkWaiting());
		assertNotNull(sessionVideo.popPacket());
		sessionVideo.incDecoderSentFrames();
		// The single decoder buffer is taken once a frame is sent, so this is -1 until the current
		// frame count advances.
		assertEquals(-1, sessionVideo.getDecoderNextFrame());
		sessionVideo.incDecoderCurrentFrame();
		assertEquals(1, sessionVideo.getDecoderNextFrame());
	}

	@Test
	public void encodersWithTheSameFrameSizeShareOneSetOfBuffers()
	{
		TranscoderSessionVideo sessionVideo = new TranscoderSessionVideo(1, 2);
		TranscoderVideoFrameSize a = new TranscoderVideoFrameSize(640, 360, 3, null, null, TranscoderStream.FOURCC_YV12, 2);
		TranscoderVideoFrameSize b = new TranscoderVideoFrameSize(640, 360, 3, null, null, TranscoderStream.FOURCC_YV12, 2);
		TranscoderVideoFrameSize c = new TranscoderVideoFrameSize(320, 180, 3, null, null, TranscoderStream.FOURCC_YV12, 2);
		sessionVideo.addEncoderFrameSize(a);
		sessionVideo.addEncoderFrameSize(b);
		sessionVideo.addEncoderFrameSize(c);
		// a and b are the same size, so only two entries remain and both resolve to one shared
		// object.
		assertEquals(2, sessionVideo.getEncoderFrameSizes().size());
		assertSame(sessionVideo.getEncoderFrameSize(a), sessionVideo.getEncoderFrameSize(b));
	}
}
