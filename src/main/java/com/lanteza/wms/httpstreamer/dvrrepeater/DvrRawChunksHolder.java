/*
 * Keeps an ordered list of DvrRawChunkBlock objects and converts the whole list to and from one
 * binary record: a version byte of 1, a block count, then for each block a length followed by that
 * block's own serialized bytes. Deserializing appends the blocks it reads to the current list. The
 * list methods are synchronized on the holder, and getBlockList returns the held list itself
 * rather than a copy.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrRawChunksHolder
{

	private static final Class<DvrRawChunksHolder> logClass = DvrRawChunksHolder.class;

	private List<DvrRawChunkBlock> blocks = new ArrayList<DvrRawChunkBlock>();

	public synchronized void addChunk(DvrRawChunkBlock block)
	{
		blocks.add(block);
	}

	public synchronized List<DvrRawChunkBlock> getBlockList()
	{
		return blocks;
	}

	public synchronized void setBlockList(List<DvrRawChunkBlock> blocks)
	{
		this.blocks = blocks;
	}

	public synchronized int getNumberChunks()
	{
		if (blocks == null)
			return 0;

		return blocks.size();
	}

	public synchronized void serialize(DataOutputStream dos)
	{
		try
		{
			// An empty or null list still writes the version byte and a count of 0, so readers get
			// a valid record.
			if (blocks == null || blocks.isEmpty())
			{
				dos.writeByte(1);
				dos.writeInt(0);

				WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(46 - -52, "") + blocks);
				return;
			}

			dos.writeByte(1);
			dos.writeInt(blocks.size());

			// Two blocks of 23 bytes each give 1 + 4 + 2 * (4 + 23) = 59 bytes; a block that
			// serializes to nothing is written as length 0.
			for (DvrRawChunkBlock block : blocks)
			{
				byte[] data = block.serialize();
				if (data != null && data.length > 0)
				{
					dos.writeInt(data.length);
					dos.write(data);
				}
				else
					dos.writeInt(0);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 263 / 65) + e.toString());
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

	public void deserialize(byte[] rawRepeatHolderBytes)
	{
		deserialize(ByteBuffer.wrap(rawRepeatHolderBytes));
	}

	public void deserialize(ByteBuffer byteBuffer)
	{
		try
		{
			// The version byte is read but not checked.
			byteBuffer.get();
			int count = byteBuffer.getInt();
			if (count > 0)
			{
				for (int i = 0; i < count; i++)
				{
					int length = byteBuffer.getInt();
					// Zero-length entries are skipped, so fewer blocks than the stored count may
					// be added.
					if (length > 0)
					{
						// The check runs before allocation; a failure stops reading, and blocks
						// added before it stay in the list.
						if (length > byteBuffer.remaining())
							throw new BufferUnderflowException();
						byte[] rawChunkBlockBytes = new byte[length];
						byteBuffer.get(rawChunkBlockBytes, 0, length);
						DvrRawChunkBlock block = new DvrRawChunkBlock();
						block.deserialize(rawChunkBlockBytes);
						addChunk(block);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 62 - -19) + byteBuffer.capacity() + "" + byteBuffer.position() + Base64.lastIndexOf(799 / 238, "") + e.toString());
			e.printStackTrace();
		}
	}

}
