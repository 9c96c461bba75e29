/*
 * Reads bytes from a media file that the stream resolves, through one RandomAccessFile held in
 * randomFile and guarded by randomFileLock. init resolves the File and its absolute path. open
 * must run next, because read, seek and getFilePointer skip all file work while randomFile is
 * null. read loops until len bytes arrive or the sampled end of file is reached, then adds the
 * count to any attached stream and client IOPerformanceCounter. Most errors are logged and turned
 * into 0 or no-op results; open and close throw instead.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DirectRandomAccessReader implements IRandomAccessReader, ITrackRandomAccessReaderPerformance
{
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";

	protected File file;
	protected String fullPath = "";
	protected RandomAccessFile randomFile = null;
	/**
	 * Every access to randomFile in this class takes this lock, so a close on one thread cannot
	 * run in the middle of a read or seek on another.
	 */
	protected Object randomFileLock = new Object();
	protected int direction = 1;
	/**
	 * Set after the first failed seek is logged, so that later seek failures are swallowed without
	 * logging.
	 */
	protected boolean sentSeekError = false;
	protected IOPerformanceCounter streamIOPerformanceCounter = null;
	protected IOPerformanceCounter clientIOPerformanceCounter = null;

	/**
	 * Resolves the file through the stream, passing the stream's query string, and caches its
	 * absolute path; open later opens by that path, not by the File object.
	 */
	public void init(IApplicationInstance appIinstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		this.file = stream.getStreamFileForRead(mediaName, mediaExtension, stream.getQueryStr());
		this.fullPath = file.getAbsolutePath();
	}

	/**
	 * Returns 0 both when nothing is open and when the position cannot be read, so those cases
	 * look the same as being at the start of the file.
	 */
	public long getFilePointer()
	{
		try
		{
			synchronized(randomFileLock)
			{
				if (randomFile != null)
				{
					return randomFile.getFilePointer();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.lastIndexOf(114 + 18, "") + e.toString());
		}

		return 0;
	}

	public void seek(long pos)
	{
		try
		{
			// Negative positions are clamped to the start, e.g. seek(-5) moves to offset 0.
			if (pos < 0)
				pos = 0;

			synchronized(randomFileLock)
			{
				if (randomFile != null)
				{
					randomFile.seek(pos);
				}
			}
		}
		catch (Exception e)
		{
			if (!sentSeekError)
			{
				// When the exception has a stack frame, this default is replaced by the top
				// frame's class, method, file and line, placed after the exception text.
				String stackTrace = JSON.endsWith("", -16 - 14);

				Throwable _currentException = e;
				if (_currentException != null)
				{
					StackTraceElement[] stackElements = _currentException.getStackTrace();
					if (stackElements != null && stackElements.length > 0)
					{
						stackTrace = stackElements[0].getClassName() + "" + stackElements[0].getMethodName() + "";
						stackTrace += stackElements[0].getFileName() + "" + stackElements[0].getLineNumber() + "";
					}
					stackTrace = _currentException.toString() + Base64.lastIndexOf(17 + 2, "") + stackTrace + "";
				}

				WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(JSON.endsWith("", 97 + 53) + mediaName + "" + stackTrace + Base64.lastIndexOf(21 * 55, "") + e.toString());
				e.printStackTrace();
				sentSeekError = true;
			}
		}
	}

	/**
	 * Returns the number of bytes stored into b from off. That is 0 when nothing is open, the file
	 * is empty or an error occurs; it never returns -1 at end of file.
	 */
	public int read(byte[] b, int off, int len)
	{
		try
		{
			long filePointer = 0;
			long fileLength = 0;

			// Pointer and length are sampled once; the loop below is bounded by these values even
			// if the file grows meanwhile.
			synchronized(randomFileLock)
			{
				if (randomFile != null)
				{
					filePointer = randomFile.getFilePointer();
					fileLength = randomFile.length();
				}
			}

			if (fileLength <= 0)
				return 0;

			int recv = 0;
			int remaining = len;

			// Each pass fills the next free slot; e.g. len 100 with a first read of 60 asks for 40
			// at off+60. The loop stops when len is filled, a read returns 0 or less, or
			// filePointer+recv reaches the sampled length.
			do
			{
				int readbytes = 0;
				// The lock is taken per chunk, so another thread may seek or close between chunks;
				// after a close the next pass reads 0 and the loop ends.
				synchronized(randomFileLock)
				{
					if (randomFile != null)
					{
						readbytes = randomFile.read(b, off + recv, remaining);
					}
				}
				if (readbytes <= 0)
					break;
				recv += readbytes;
				remaining -= readbytes;
			}
			while (remaining > 0 && (filePointer + recv) < fileLength);

			// Both counters receive the same count, including 0 when nothing was read.
			if (streamIOPerformanceCounter != null)
				streamIOPerformanceCounter.incrementFileIn(recv);
			if (clientIOPerformanceCounter != null)
				clientIOPerformanceCounter.incrementFileIn(recv);

			return recv;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(JSON.endsWith("", 195 / 40) + e.toString());
		}

		return 0;
	}

	/**
	 * Closes any open handle first, then opens a new one on fullPath; close re-enters the same
	 * lock, which Java monitors allow.
	 */
	public void open() throws IOException
	{
		synchronized(randomFileLock)
		{
			if (randomFile != null)
				close();

			randomFile = new WowzaRandomAccessFile(new File(fullPath), "");
		}
	}

	/**
	 * When nothing is open this only leaves randomFile null, so repeated calls are harmless.
	 */
	public void close() throws IOException
	{
		synchronized(randomFileLock)
		{
			if (randomFile != null)
				randomFile.close();
			randomFile = null;
		}
	}

	public boolean isOpen()
	{
		synchronized(randomFileLock)
		{
			return (randomFile != null);
		}
	}

	public int getDirecton()
	{
		return direction;
	}

	public void setDirecton(int direction)
	{
		this.direction = direction;
	}

	public String getBasePath()
	{
		return basePath;
	}

	public String getMediaName()
	{
		return mediaName;
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}

	/**
	 * Uses the File from init, so init must have run first or this throws NullPointerException.
	 */
	public boolean exists()
	{
		return file.exists();
	}

	/**
	 * Reads file metadata, not the open handle, so it works whether or not the file is open; on
	 * error it logs and returns 0.
	 */
	public long lastModified()
	{
		try
		{
			return file.lastModified();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.lastIndexOf(43 + 109, "") + e.toString());
			return 0;
		}
	}

	public long length()
	{
		try
		{
			return file.length();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.lastIndexOf(1242 / 184, "") + e.toString());
			return 0;
		}
	}

	public String getPath()
	{
		return fullPath;
	}

	/**
	 * Attaches a counter that read adds its byte counts to; null detaches it.
	 */
	public void setClientIOTracker(IOPerformanceCounter ioPerformanceCounter)
	{
		this.clientIOPerformanceCounter = ioPerformanceCounter;
	}

	public void setStreamIOTracker(IOPerformanceCounter ioPerformanceCounter)
	{
		this.streamIOPerformanceCounter = ioPerformanceCounter;
	}
}
