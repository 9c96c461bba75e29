/*
 * Stores fixed-size records of big-endian integer columns, either wholly in data or paged from an
 * IRandomAccessReader one chunk at a time into data. Column c of entry i lies at i * entrySize + c
 * * dataSize within whatever data holds. In reader mode, totalSize, the start position and
 * bufferSize must be set and allocateBuffer called before reads; locateEntry then loads the chunk
 * owning an entry, tracked in currChunk, and returns the entry's index inside it. Reader-mode
 * reads hold lock, and an optional searchIndex narrows binary searches to one chunk.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

import java.nio.ByteBuffer;
import java.util.SortedMap;
import java.util.TreeMap;

public class FastTypeBuffer
{

	public static final int DEFAULT_BUFFER_SIZE = 65536;

	protected byte data[] = null;

	protected int entrySize = 4; // sizeof(int) is your item size
	protected int dataSize = 4; // sizeof(int) is your data size
	/**
	 * Byte length of all entries; -1 until setData or setTotalSize, and length() divides it by
	 * entrySize.
	 */
	protected int totalSize = -1;
	/**
	 * Byte offset in the reader where entry 0 starts; every seek adds to it.
	 */
	protected long randomAccessReaderStartPos = -1L;
	protected IRandomAccessReader randomAccessReader = null;

	protected int bufferSize = DEFAULT_BUFFER_SIZE;
	/**
	 * Set only by allocateBuffer; reader-mode paths and chunkCount divide by it, so it must be
	 * nonzero first.
	 */
	protected int entriesPerBuffer = 0;
	/**
	 * Index of the chunk now in data, or -1 before any chunk is loaded.
	 */
	protected int currChunk = -1;

	/**
	 * Maps the key in each chunk's last entry to that chunk's first entry index.
	 */
	protected SortedMap searchIndex = null;

	protected Object lock = new Object();

	protected String name = JSON.endsWith("", 55 * 41);
	public FastTypeBuffer()
	{
	}

	public byte[] getData()
	{
		return data;
	}

	/**
	 * Also sets totalSize to the array length, so length() becomes data.length / entrySize; a null
	 * array throws.
	 */
	public void setData(byte data[])
	{
		this.data = data;
		totalSize = data.length;
	}

	public int getEntrySize()
	{
		return entrySize;
	}

	public void setEntrySize(int entrySize)
	{
		this.entrySize = entrySize;
	}

	public int getDataSize()
	{
		return dataSize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	public long getLong(int i)
	{
		return getLong(i, 0);
	}

	/**
	 * Fast path for 8-byte values, assembled big-endian: bytes 00 00 00 00 00 00 01 02 give 258;
	 * other widths go to BufferUtils.
	 */
	private final long readLong(byte data[], int i, int srcLength)
	{
		long r = 0;
		if (srcLength == 8)
		{
			r = (r | (0xff & data[i + 0])) << 8;
			r = (r | (0xff & data[i + 1])) << 8;
			r = (r | (0xff & data[i + 2])) << 8;
			r = (r | (0xff & data[i + 3])) << 8;
			r = (r | (0xff & data[i + 4])) << 8;
			r = (r | (0xff & data[i + 5])) << 8;
			r = (r | (0xff & data[i + 6])) << 8;
			r = (r | (0xff & data[i + 7]));
		}
		else
			r = BufferUtils.byteArrayToLong(data, i, srcLength);

		return r;
	}

	/**
	 * Returns 0 while data is null; in reader mode, with 1000 entries per buffer, entry 2500 is
	 * read at index 500 of chunk 2.
	 */
	public long getLong(int i, int colIdx)
	{
		long l = 0;

		if (data != null)
		{
			if (randomAccessReader != null)
			{
				synchronized (lock)
				{
					int idx = locateEntry(i);
					l = readLong(data, idx * entrySize + (colIdx * dataSize), dataSize);
				}
			}
			else
			{
				l = readLong(data, i * entrySize + (colIdx * dataSize), dataSize);
			}
		}

		return l;
	}

	public long getIntSum()
	{
		return getIntSum(0);
	}

	/**
	 * Reads one 4-byte int per entry back to back, so sums match column values only when entrySize
	 * is 4; length <= 0 means all entries.
	 */
	public long getIntSum(int length)
	{
		long sum = 0;

		int totalEntries = length();
		int entriesToRead = totalEntries;

		if (length > 0)
			entriesToRead = Math.min(totalEntries, length);

		if (randomAccessReader != null)
		{
			int dataBytesToRead = entriesToRead * entrySize;
			// Ranges under 512000 bytes are read with one seek and read into a temporary array,
			// leaving data and currChunk untouched; larger ones walk the chunks.
			if (dataBytesToRead < 512000)
			{
				byte readData[] = new byte[dataBytesToRead];
				synchronized (lock)
				{
					randomAccessReader.seek(randomAccessReaderStartPos);
					randomAccessReader.read(readData, 0, readData.length);
				}
				ByteBuffer bb = ByteBuffer.wrap(readData);
				for (int n = 0; n < entriesToRead; n++)
					sum = sum + (long)bb.getInt();
			}
			else
			{
				synchronized (lock)
				{
					int i = 0;
					ByteBuffer bb = ByteBuffer.wrap(data);
					// Each pass loads the chunk starting at entry i and sums from its start; 2500
					// entries at 1000 per buffer give passes of 1000, 1000 and 500.
					do
					{
						locateEntry(i);

						int entriesToReadPerBlock = entriesPerBuffer;
						if (i + entriesToReadPerBlock > entriesToRead)
							entriesToReadPerBlock = entriesToRead - i;

						bb.position(0);
						for (int n = 0; n < entriesToReadPerBlock; n++)
							sum = sum + (long)bb.getInt();

						i = i + entriesToReadPerBlock;

					}
					while (i < entriesToRead);
				}
			}
		}
		else
		{
			ByteBuffer bb = ByteBuffer.wrap(data);
			for (int n = 0; n < entriesToRead; n++)
				sum = sum + (long)bb.getInt();
		}
		return sum;
	}

	public long getLongSum()
	{
		return getLongSum(0);
	}

	/**
	 * Like getIntSum with 8-byte reads, so entrySize should be 8, but reader mode always walks
	 * chunks with no small-range path.
	 */
	public long getLongSum(int length)
	{
		long sum = 0;

		int totalEntries = length();
		int entriesToRead = totalEntries;

		if (length > 0)
			entriesToRead = Math.min(totalEntries, length);

		if (randomAccessReader != null)
		{
			synchronized (lock)
			{
				int i = 0;
				ByteBuffer bb = ByteBuffer.wrap(data);
				do
				{
					locateEntry(i);

					int entriesToReadPerBlock = entriesPerBuffer;
					if (i + entriesToReadPerBlock > entriesToRead)
						entriesToReadPerBlock = entriesToRead - i;

					bb.position(0);
					for (int n = 0; n < entriesToReadPerBlock; n++)
						sum = sum + (long)bb.getLong();

					i = i + entriesToReadPerBlock;
				}
				while (i < entriesToRead);
			}
		}
		else
		{
			ByteBuffer bb = ByteBuffer.wrap(data);
			for (int n = 0; n < entriesToRead; n++)
				sum = sum + (long)bb.getLong();
		}

		return sum;
	}

	public int getInt(int i)
	{
		return getInt(i, 0);
	}

	private final int readInt(byte data[], int i, int srcLength)
	{
		int val = 0;
		if (srcLength == 4)
		{
			val = (val | (0xff & data[i + 0])) << 8;
			val = (val | (0xff & data[i + 1])) << 8;
			val = (val | (0xff & data[i + 2])) << 8;
			val = (val | (0xff & data[i + 3]));
		}
		else
			val = BufferUtils.byteArrayToInt(data, i, srcLength);

		return val;
	}

	public int getInt(int i, int colIdx)
	{
		int anInt = 0;

		if (data != null)
		{
			if (randomAccessReader != null)
			{
				synchronized (lock)
				{
					int idx = locateEntry(i);
					anInt = readInt(data, idx * entrySize + (colIdx * dataSize), dataSize);
				}
			}
			else
			{
				anInt = readInt(data, i * entrySize + (colIdx * dataSize), dataSize);
			}
		}

		return anInt;
	}

	public long getRandomAccessReaderStartPos()
	{
		return randomAccessReaderStartPos;
	}

	public void setRandomAccessReaderStartPos(long startPos)
	{
		this.randomAccessReaderStartPos = startPos;
	}

	/**
	 * Integer division: with totalSize still -1 this yields 0.
	 */
	public int length()
	{
		return totalSize / entrySize;
	}

	public int binarySearchInt(int key)
	{
		return binarySearchInt(key, 0);
	}

	/**
	 * Entries must be sorted ascending on the column. A miss returns -(insertion point + 1): for
	 * keys 10, 20, 30 and key 25, mid 1 moves low to 2, then mid 2 moves high to 1, giving -3. The
	 * final -1 is reached only for an empty range.
	 */
	public int binarySearchInt(int key, int colIdx)
	{
		int low = 0;
		int high = length() - 1;
		int indexBase = 0;

		synchronized (lock)
		{
			if (searchIndex != null)
			{
				// tailMap keeps chunks whose last key is >= key; the first of them is the only
				// chunk that can hold key, and results add indexBase back. An empty tail means key
				// exceeds every entry.
				SortedMap searchIndexMap = searchIndex.tailMap(new Integer(key));
				if (!searchIndexMap.isEmpty())
				{
					indexBase = ((Integer)searchIndex.get(searchIndexMap.firstKey())).intValue();
					locateEntry(indexBase);

					high = entriesPerBuffer - 1;
					// Shrinks the range for a short final chunk: length 2500, indexBase 2000 and
					// 1000 per buffer give high 499.
					if (indexBase + high > length())
						high = length() - indexBase - 1;
				}
				else
				{
					return -(length() + 1);
				}
			}

			while (low <= high)
			{
				int mid = (low + high) / 2;
				int k = BufferUtils.byteArrayToInt(data, mid * entrySize + (colIdx * dataSize), dataSize);

				if (key < k)
				{
					high = mid - 1;
					if (high < low)
						return -(indexBase + mid + 1); // key not found
				}
				else if (key > k)
				{
					low = mid + 1;
					if (low > high)
						return -(indexBase + mid + 2); // key not found
				}
				else
					return (indexBase + mid); // key found
			}
		}

		return -1; // key not found
	}

	public int binarySearchLong(long key)
	{
		return binarySearchLong(key, 0);
	}

	/**
	 * Works like binarySearchInt; the index must come from generateLongIndex, since comparing a
	 * Long against Integer keys in the TreeMap throws ClassCastException.
	 */
	public int binarySearchLong(long key, int colIdx)
	{
		int low = 0;
		int high = length() - 1;
		int indexBase = 0;

		synchronized (lock)
		{
			if (searchIndex != null)
			{
				SortedMap searchIndexMap = searchIndex.tailMap(new Long(key));
				if (!searchIndexMap.isEmpty())
				{
					indexBase = ((Integer)searchIndex.get(searchIndexMap.firstKey())).intValue();
					locateEntry(indexBase);

					high = entriesPerBuffer - 1;
					if (indexBase + high > length())
						high = length() - indexBase - 1;
				}
				else
				{
					return -(length() + 1);
				}
			}

			while (low <= high)
			{
				int mid = (low + high) / 2;
				long k = BufferUtils.byteArrayToLong(data, mid * entrySize + (colIdx * dataSize), dataSize);

				if (key < k)
				{
					high = mid - 1;
					if (high < low)
						return -(indexBase + mid + 1); // key not found
				}
				else if (key > k)
				{
					low = mid + 1;
					if (low > high)
						return -(indexBase + mid + 2); // key not found
				}
				else
					return (indexBase + mid); // key found
			}
		}
		return -1; // key not found
	}

	public IRandomAccessReader getRandomAccessReader()
	{
		return randomAccessReader;
	}

	/**
	 * Using the reader as lock makes buffers sharing one reader serialize their seek and read
	 * pairs; a null reader keeps the previous lock.
	 */
	public void setRandomAccessReader(IRandomAccessReader randomAccessReader)
	{
		this.randomAccessReader = randomAccessReader;
		if (this.randomAccessReader != null)
			this.lock = this.randomAccessReader;
	}

	public int getBufferSize()
	{
		return bufferSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public void generateIntIndex()
	{
		generateIntIndex(0);
	}

	/**
	 * Needs a reader and allocateBuffer. Per chunk it seeks to the chunk's last entry, reads it
	 * into the start of data and maps its column value to the chunk's first entry index.
	 */
	public void generateIntIndex(int colIdx)
	{
		searchIndex = new TreeMap();

		int chunkBase = 0;
		int itemBase = 0;

		int totalEntries = length();
		synchronized (lock)
		{
			do
			{
				// With 2500 entries and 1000 per buffer, chunks start at entries 0, 1000 and 2000
				// with last offsets 999, 999 and 499.
				int lastIndex = entriesPerBuffer - 1;
				if (itemBase + lastIndex >= totalEntries)
					lastIndex = totalEntries - itemBase - 1;

				randomAccessReader.seek(randomAccessReaderStartPos + chunkBase + (lastIndex * entrySize));
				randomAccessReader.read(data, 0, entrySize);
				int val = BufferUtils.byteArrayToInt(data, colIdx * dataSize, dataSize);
				searchIndex.put(new Integer(val), new Integer(itemBase));

				itemBase = itemBase + entriesPerBuffer;
				// After allocateBuffer data.length equals entriesPerBuffer * entrySize, keeping
				// chunkBase in step with itemBase.
				chunkBase = chunkBase + data.length;
			}
			while (chunkBase < totalSize);
		}
	}

	public void generateLongIndex()
	{
		generateLongIndex(0);
	}

	public void generateLongIndex(int colIdx)
	{
		searchIndex = new TreeMap();

		int chunkBase = 0;
		int itemBase = 0;

		int totalEntries = length();
		synchronized (lock)
		{
			do
			{
				int lastIndex = entriesPerBuffer - 1;
				if (itemBase + lastIndex >= totalEntries)
					lastIndex = totalEntries - itemBase - 1;

				randomAccessReader.seek(randomAccessReaderStartPos + chunkBase + (lastIndex * entrySize));
				randomAccessReader.read(data, 0, entrySize);
				long val = BufferUtils.byteArrayToLong(data, colIdx * dataSize, dataSize);
				searchIndex.put(new Long(val), new Integer(itemBase));

				itemBase = itemBase + entriesPerBuffer;
				chunkBase = chunkBase + data.length;
			}
			while (chunkBase < totalSize);
		}
	}

	public int getTotalSize()
	{
		return totalSize;
	}

	public void setTotalSize(int totalSize)
	{
		this.totalSize = totalSize;
	}

	public int itemsPerChunk()
	{
		if (data != null)
			return data.length / entrySize;
		else
			return totalSize / entrySize;
	}

	public int chunkCount()
	{
		// Rounds up: 2500 entries at 1000 per buffer give 2 full chunks plus a partial one, so 3.
		int result = totalSize / entrySize / entriesPerBuffer;
		if ((totalSize / entrySize) % entriesPerBuffer > 0)
			result++;
		return result;
	}

	// loads the chunk holding entry i when needed and returns its index within the buffer
	private final int locateEntry(int i)
	{
		int itemIdx = i;
		if (randomAccessReader != null)
		{
			int chunkIdx = i / entriesPerBuffer;
			itemIdx = i % entriesPerBuffer;
			if (currChunk != chunkIdx)
			{
				// The last chunk may be short: with totalSize 10000 and a 4000-byte buffer, chunk
				// 2 reads 2000 bytes.
				int readSize = data.length;
				if (chunkIdx * data.length + readSize > totalSize)
					readSize = totalSize - (chunkIdx * data.length);
				randomAccessReader.seek(randomAccessReaderStartPos + chunkIdx * data.length);
				randomAccessReader.read(data, 0, readSize);
				currChunk = chunkIdx;
			}
		}
		return itemIdx;
	}

	public void allocateBuffer()
	{
		// Rounds bufferSize down to whole entries, so 65536 with entrySize 12 gives 65532 (5461
		// entries), and caps it at totalSize so a small store fits one chunk; totalSize must be
		// set first.
		int bufSize = (bufferSize / entrySize) * entrySize;
		if (bufSize > totalSize)
			bufSize = totalSize;

		data = new byte[bufSize];

		entriesPerBuffer = bufSize / entrySize;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

}
