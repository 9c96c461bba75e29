/*
 * Declares one call that takes a buffer, its size and a timecode and returns a buffer.
 */
package com.lanteza.util;

import java.nio.ByteBuffer;

public interface IFLVWriterAdjustTimecode
{
	public ByteBuffer adjustDataTimecode(ByteBuffer buffer, int bufferSize, long timecode);
}
