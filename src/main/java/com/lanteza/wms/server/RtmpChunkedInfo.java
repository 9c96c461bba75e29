package com.lanteza.wms.server;

import org.apache.mina.common.ByteBuffer;

public class RtmpChunkedInfo
{
	public static final int CHUNKED_DONE = 0;
	public static final int CHUNKED_MORE = 1;
	public static final int CHUNKED_NEEDDATA = 2;
	public static final int CHUNKED_ERROR = 3;

	private static final int STATE_SIZE = 0;
	private static final int STATE_EXTENSION = 1;
	private static final int STATE_DATA = 2;
	private static final int STATE_DATAEND = 3;
	private static final int STATE_TRAILER = 4;

	private int state = STATE_SIZE;
	private long chunkSize = 0;
	private long remaining = 0;
	private boolean gotDigit = false;
	private int lineLength = 0;

	/**
	 * Walks the bytes of a chunked body from offset to the limit of in, keeping its place across calls.
	 * Returns 0 when the last (zero sized) chunk and its trailer were read, 1 when more chunks follow,
	 * 2 when there were no bytes to read, 3 when the chunk framing is broken.
	 */
	public int processBytes(ByteBuffer in, int offset)
	{
		int limit = in.limit();
		if (offset >= limit)
			return CHUNKED_NEEDDATA;

		for (int pos = offset; pos < limit; pos++)
		{
			int b = in.get(pos) & 0xff;
			switch (state)
			{
				case STATE_SIZE:
				case STATE_EXTENSION:
					if (b == '\n')
					{
						if (!gotDigit)
							return CHUNKED_ERROR;
						remaining = chunkSize;
						state = chunkSize == 0 ? STATE_TRAILER : STATE_DATA;
						lineLength = 0;
						chunkSize = 0;
						gotDigit = false;
					}
					else if (b == '\r')
						;
					else if (state == STATE_EXTENSION || b == ';' || b == ' ')
						state = STATE_EXTENSION;
					else
					{
						int digit = Character.digit(b, 16);
						if (digit < 0 || chunkSize > (Long.MAX_VALUE >> 4))
							return CHUNKED_ERROR;
						chunkSize = (chunkSize << 4) + digit;
						gotDigit = true;
					}
					break;
				case STATE_DATA:
				{
					// Skips the whole chunk, or as much of it as this buffer holds. The loop's
					// pos++ supplies the last step, so pos lands after the skipped bytes.
					int skip = (int)Math.min(remaining, limit - pos);
					remaining -= skip;
					pos += skip - 1;
					if (remaining == 0)
						state = STATE_DATAEND;
					break;
				}
				case STATE_DATAEND:
					if (b == '\n')
						state = STATE_SIZE;
					else if (b != '\r')
						return CHUNKED_ERROR;
					break;
				case STATE_TRAILER:
					if (b == '\n')
					{
						// An empty trailer line ends the body, and state goes back to reading
						// sizes for the next body.
						if (lineLength == 0)
						{
							state = STATE_SIZE;
							return CHUNKED_DONE;
						}
						lineLength = 0;
					}
					else if (b != '\r')
						lineLength++;
					break;
			}
		}
		return CHUNKED_MORE;
	}
}
