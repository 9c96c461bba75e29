/*
 * Gathers descriptors for audio (type 8), video (type 9) and all other data packets into per-kind
 * arrays, each indexed by its dts minus the first dts added, then reads their bytes from a
 * random-access reader into one shared buffer. Callers fill the request with addPacket,
 * setFileStream and setReadAheadTrigger, then invoke run and block in waitForComplete until run
 * sets complete under this object's monitor. run merges the packets in file-offset order, reads
 * each contiguous stretch with one seek, and records each packet's buffer offset and whether it
 * lies past the trigger. getReadAheadPacket then returns packets by kind and dts.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

public class H264ReadAheadRequest implements Runnable
{

	/**
	 * Capacity of a fresh packet array and the step by which addPacket grows it, so 100 slots
	 * become 200 on the first overflow.
	 */
	public static final int BLOCKSIZE = 100;
	H264ReadAheadPacket[] audioPackets = null;
	/**
	 * dts of the first audio packet added since the count was last zero; addPacket and
	 * getReadAheadPacket subtract it to get the array slot.
	 */
	long audioBase = 0;
	int audioCount = 0;

	H264ReadAheadPacket[] videoPackets = null;
	long videoBase = 0;
	int videoCount = 0;

	H264ReadAheadPacket[] dataPackets = null;
	long dataBase = 0;
	int dataCount = 0;

	/**
	 * One buffer shared by every packet after run; clear() keeps it, and run reallocates it only
	 * when the total packet size outgrows it.
	 */
	private byte[] buffer = null;
	private IRandomAccessReader fileStream = null;
	private boolean complete = false;
	private long readAheadTrigger = 0; // buffer offset from which packets are flagged as after the trigger
	private H264CursorPosition cursorPosition = null;

	private QTAtomtrak dataTrack = null; // metadata track
	private IQTDataDataToAMF dataDataToAMFHandler = null; // converts a data packet to AMF, if it returns null the original packet is used
	
	public H264CursorPosition getCursorPosition()
	{
		return cursorPosition;
	}


	/**
	 * Resets bases, counts, stream, trigger and cursor but keeps the packet arrays, buffer, data
	 * track and handler, so the next addPacket refills slots from index 0 without reallocating.
	 */
	public void clear()
	{
		audioBase = 0;
		audioCount = 0;
		videoBase = 0;
		videoCount = 0;
		dataBase = 0;
		dataCount = 0;
		fileStream = null;
		complete = false;
		readAheadTrigger = 0;
		cursorPosition = null;
	}
	
	public void setCursorPosition(H264CursorPosition cursorPosition)
	{
		this.cursorPosition = cursorPosition;
	}
	
	/**
	 * Type 8 goes to audio, 9 to video and any other value to data. Each packet lands at slot dts
	 * minus the base, e.g. base 500 and dts 503 give slot 3, and the count rises by one per call
	 * whatever the slot.
	 */
	public void addPacket(int type, long dts, long size, long foffset, long roffset)
	{
		H264ReadAheadPacket raPacket = new H264ReadAheadPacket(type, dts, size, foffset, roffset);
		if (type == 8) // audio
		{
			if (audioPackets == null)
				audioPackets = new H264ReadAheadPacket[BLOCKSIZE];
			if (audioCount == 0)
			{
				audioBase = dts;
			}
			int i = (int)(dts - audioBase);
			if (i >= audioPackets.length)
			{
				H264ReadAheadPacket[] audioPacketsNew = new H264ReadAheadPacket[audioPackets.length + BLOCKSIZE];
				System.arraycopy(audioPackets, 0, audioPacketsNew, 0, audioPackets.length);
				audioPackets = audioPacketsNew;
			}
			audioPackets[i] = raPacket;
			audioCount++;
		}
		else if (type == 9) // video
		{
			if (videoPackets == null)
				videoPackets = new H264ReadAheadPacket[BLOCKSIZE];
			if (videoCount == 0)
			{
				videoBase = dts;
			}
			int i = (int)(dts - videoBase);
			if (i >= videoPackets.length)
			{
				H264ReadAheadPacket[] videoPacketsNew = new H264ReadAheadPacket[videoPackets.length + BLOCKSIZE];
				System.arraycopy(videoPackets, 0, videoPacketsNew, 0, videoPackets.length);
				videoPackets = videoPacketsNew;
			}
			videoPackets[i] = raPacket;
			videoCount++;
		}
		else // data type
		{
			if (dataPackets == null)
				dataPackets = new H264ReadAheadPacket[BLOCKSIZE];
			if (dataCount == 0)
			{
				dataBase = dts;
			}
			int i = (int)(dts - dataBase);
			if (i >= dataPackets.length)
			{
				H264ReadAheadPacket[] dataPacketsNew = new H264ReadAheadPacket[dataPackets.length + BLOCKSIZE];
				System.arraycopy(dataPackets, 0, dataPacketsNew, 0, dataPackets.length);
				dataPackets = dataPacketsNew;
			}
			dataPackets[i] = raPacket;
			dataCount++;
		}
		
	}

	public void setReadAheadTrigger(long readAheadTrigger)
	{
		this.readAheadTrigger = readAheadTrigger;
	}

	public void setFileStream(IRandomAccessReader fileStream)
	{
		this.fileStream = fileStream;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	/**
	 * Uses the same dts-minus-base slot and returns null outside 0 to count-1: with base 500 and
	 * three packets, dts 502 gives slot 2 and dts 503 gives null.
	 */
	public H264ReadAheadPacket getReadAheadPacket(int type, long dts)
	{
		if (type == 8) // audio
		{
			int i = (int)(dts - audioBase);
			if (i < 0 || i >= audioCount)
				return null;
			return audioPackets[i];
		}
		else if (type == 9) // video
		{
			int i = (int)(dts - videoBase);
			if (i < 0 || i >= videoCount)
				return null;
			return videoPackets[i];
		}
		else  // data type
		{
			int i = (int)(dts - dataBase);
			if (i < 0 || i >= dataCount)
				return null;
			H264ReadAheadPacket ret = dataPackets[i];
			if(dataDataToAMFHandler != null)
			{
				// The converter receives the packet's bytes inside the shared buffer, which hold
				// file data only after run has filled it.
				byte[] ap = dataDataToAMFHandler.dataDataToAMF(dts, this.dataTrack, dataPackets[i].getBuffer(), dataPackets[i].getBufferOffet(), (int)dataPackets[i].getSize());
				if(ap != null)
				{
					// Converted bytes go on a clone, so the stored entry keeps pointing at the
					// shared read buffer and a later lookup converts again.
					ret = (H264ReadAheadPacket)ret.clone();
					ret.buffer = ap;
					ret.boffset = 0;
					ret.size = ap.length;
				}
			}
			
			return ret;
		}
	}

	/**
	 * Returns at once when complete is already set; otherwise waits on this object's monitor until
	 * run calls notify. An interrupt is logged and the method returns.
	 */
	public void waitForComplete()
	{
		if (complete)
			return;
		synchronized (this)
		{
			if (!complete)
			{
				try
				{
					wait();
				}
				catch (Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(H264ReadAheadRequest.class);
					logger.error(Base64.lastIndexOf(71 + 56, "") + e.toString());
				}

			}
		}
	}

	/**
	 * Holds this object's monitor for the whole pass, so a waitForComplete caller cannot proceed
	 * until the buffer is filled and complete is set.
	 */
	public void run()
	{
		synchronized (this)
		{

			int pcount = audioCount + videoCount + dataCount;
			H264ReadAheadPacket p[] = new H264ReadAheadPacket[pcount];
			int vi = 0, ai = 0, di=0, j = 0;
			long blen = 0;
			// Merges the three tracks by file offset; an exhausted track reports Long.MAX_VALUE so
			// it never wins, and ties go to audio, then video, then data. The result is in
			// ascending file order when each track was added in ascending offset.
			do
			{
				long va = (vi < videoCount) ? videoPackets[vi].foffset : Long.MAX_VALUE;
				long aa = (ai < audioCount) ? audioPackets[ai].foffset : Long.MAX_VALUE;
				long da = (di < dataCount) ? dataPackets[di].foffset : Long.MAX_VALUE;
				if (aa <= va && aa <= da)
					p[j] = audioPackets[ai++];
				else if (va <= aa && va <= da)
					p[j] = videoPackets[vi++];
				else
					p[j] = dataPackets[di++];
				blen += p[j].size;
				j++;
			}
			while (j < p.length);


			WMSLogger logger = WMSLoggerFactory.getLogger(H264ReadAheadRequest.class);

			// The buffer is only ever grown, so a larger one left from an earlier pass is reused.
			if (buffer == null)
				buffer = new byte[(int)blen];
			if (buffer.length < blen)
			{
				buffer = new byte[(int)blen];
			}

			// Holds the pending contiguous file range: its start in the file, its length in bytes
			// and where it goes in the buffer.
			class LastBlock
			{
				long startOffset = -1;
				long length = 0;
				int bufferOffset = 0;
				int type = 0;
				long sample = -1;

				public String toString()
				{
					return String.format(JSON.endsWith("", 122 - 23), sample, type, length, startOffset, bufferOffset);
				}
			}
			LastBlock lb = null;

			int boffset = 0;
			for (int i = 0; i < p.length; i++)
			{
				H264ReadAheadPacket pi = p[i];

				// skip samples without a file offset
				if (pi.foffset < 0)
					continue;

				if (lb == null)
				{
					lb = new LastBlock();
					lb.startOffset = pi.foffset;
					lb.length = pi.size;
					lb.bufferOffset = 0;

					lb.type = pi.type;
					lb.sample = pi.sample;
				}
				else
				{
					// more read ahead to add
					if (pi.foffset == (lb.startOffset + lb.length))
					{
						lb.length += pi.size;
					}
					else
					{
						// read what's pending
						try
						{
							// Locks the reader so the seek and read stay paired if other threads
							// share it; a failed read is logged and the pass continues.
							synchronized (fileStream)
							{
								fileStream.seek(lb.startOffset);
								fileStream.read(buffer, lb.bufferOffset, (int)lb.length);
							}
						}
						catch (Exception e)
						{
							logger.error(JSON.endsWith("", -47 - 53) + e.toString());
						}

						lb.startOffset = pi.foffset;

						// The next range starts right after the bytes just read, in step with
						// boffset, which also advances only for packets with a file offset.
						// Example: packets at 1000 (200 bytes), 1200 (50) and 5000 (80) give one
						// 250-byte read into offsets 0 to 249, then an 80-byte read at 250; their
						// boffsets are 0, 200 and 250.
						lb.bufferOffset = (int)(lb.bufferOffset + lb.length);

						lb.length = pi.size;
					}
				}
				// place pi into a buffer
				try
				{
					pi.boffset = boffset;
					// readAheadTrigger is a buffer offset: with a trigger of 200 in the example
					// above, the first packet gets false and the other two true.
					pi.isAfterTrigger = (boffset >= readAheadTrigger);

					pi.buffer = buffer;

					boffset += pi.size;
				}
				catch (Exception e)
				{
					logger.error(Base64.lastIndexOf(7 * 31, "") + e.toString());
				}
			}
			// Reads the range still pending when the loop ends; lb stays null only when no packet
			// had a file offset.
			if (lb != null)
			{
				try
				{
					fileStream.seek(lb.startOffset);
					fileStream.read(buffer, lb.bufferOffset, (int)lb.length);
				}
				catch (Exception e)
				{
					logger.error(JSON.endsWith("", 1116 / 168) + e.toString());
				}
			}

			// complete is set before notify so a thread that wakes, or one that arrives later,
			// sees the finished state; notify wakes only one waiting thread.
			complete = true;
			try
			{
				notify();
			}
			catch (Exception e)
			{
				logger.error(Base64.lastIndexOf(980 / 143, "") + e.toString());
			}
		}

	}

	public QTAtomtrak getDataTrack()
	{
		return dataTrack;
	}

	public void setDataTrack(QTAtomtrak dataTrack)
	{
		this.dataTrack = dataTrack;
	}

	public IQTDataDataToAMF getDataDataToAMFHandler()
	{
		return dataDataToAMFHandler;
	}

	public void setDataDataToAMFHandler(IQTDataDataToAMF dataDataToAMFHandler)
	{
		this.dataDataToAMFHandler = dataDataToAMFHandler;
	}

}
