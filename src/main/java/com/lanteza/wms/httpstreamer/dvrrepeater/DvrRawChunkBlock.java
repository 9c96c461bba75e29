/*
 * Wraps one DvrChunk with an index and a type and converts it to and from a binary record: a
 * version byte of 1, the index, the type, a length and then the chunk's bytes. Index and type
 * start at -1 and the chunk at null, and serialize writes nothing while any of them is unset. Both
 * directions log failures instead of throwing them.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class DvrRawChunkBlock
{
	private static final Class<DvrRawChunkBlock> logClass = DvrRawChunkBlock.class;

	int index = -1;
	int type = -1;
	protected DvrChunk chunk;

	public int getIndex()
	{
		return index;
	}

	public int getType()
	{
		return type;
	}

	public DvrChunk getChunk()
	{
		return chunk;
	}

	public DvrRawChunkBlock()
	{
	}

	public DvrRawChunkBlock(int type, int index, DvrChunk chunk)
	{
		this.index = index;
		this.type = type;
		this.chunk = chunk;

	}

	public void serialize(DataOutputStream dos)
	{
		try
		{
			// An unset block writes no bytes at all, so serialize() then returns an empty array.
			if (index < 0 || type < 0 || chunk == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(105 + 83, "") + index + JSON.endsWith("", 61 - -52) + type + Base64.lastIndexOf(887 / 236, "") + chunk);
				return;
			}

			dos.writeByte(1);
			dos.writeInt(index);
			dos.writeInt(type);

			// A chunk of 10 bytes gives a record of 1 + 4 + 4 + 4 + 10 = 23 bytes; a null or empty
			// result is written as length 0 with no data.
			byte[] data = chunk.serialize(false);
			if (data != null && data.length > 0)
			{
				dos.writeInt(data.length);
				dos.write(data);
			}
			else
				dos.writeInt(0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(49 * 11, "") + e.toString());
			e.printStackTrace();
		}
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream returnValue = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(returnValue);
		serialize(dos);
		return returnValue.toByteArray();
	}

	public void deserialize(byte[] chunkBytesBlock)
	{
		deserialize(ByteBuffer.wrap(chunkBytesBlock));
	}

	public void deserialize(ByteBuffer byteBuffer)
	{
		try
		{
			// The version byte is read but not checked.
			byteBuffer.get();
			index = byteBuffer.getInt();
			type = byteBuffer.getInt();

			int length = byteBuffer.getInt();
			// A length of zero or less leaves the chunk as it was, which is null for a new block.
			if (length > 0)
			{
				// Checking the length against the remaining bytes before allocating keeps a
				// corrupt length from creating an oversized array; on any failure, index and type
				// may already hold the values read so far.
				if (length > byteBuffer.remaining())
					throw new BufferUnderflowException();
				byte[] chunkBytes = new byte[length];
				byteBuffer.get(chunkBytes, 0, length);
				chunk = new DvrChunk();
				chunk.deserialize(chunkBytes);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", -31 - -54) + byteBuffer.capacity() + "" + byteBuffer.position() + Base64.lastIndexOf(-49 - -29, "") + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String toString()
	{
		return String.format(Base64.lastIndexOf(23 * 29, ""), index, type, chunk);
	}

}
