/*
 * Writes bytes to a media file that the stream resolves, through one RandomAccessFile held in
 * randomFile and guarded by randomFileLock. init resolves the File and its absolute path. open
 * creates the handle, and seek and write do nothing until it exists. Errors from write, seek,
 * getFilePointer and the metadata getters are logged instead of thrown; only open and close throw.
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

public class DirectRandomAccessWriter implements IRandomAccessWriter2
{
	/**
	 * Logger key shared by the log calls in this class.
	 */
	private static final Class<DirectRandomAccessWriter> CLASS = DirectRandomAccessWriter.class;

	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";

	protected File file;
	protected String fullPath = "";
	protected RandomAccessFile randomFile = null;
	protected Object randomFileLock = new Object();
	protected int direction = 1;
	/**
	 * Never reset, not even by open, so only the first seek failure in this object's life is
	 * logged.
	 */
	protected boolean sentSeekError = false;
	protected IOPerformanceCounter streamIOPerformanceCounter = null;
	protected IOPerformanceCounter clientIOPerformanceCounter = null;

	public void init(IApplicationInstance appIinstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		this.file = stream.getStreamFileForRead(mediaName, mediaExtension, stream.getQueryStr());
		this.fullPath = file.getAbsolutePath();
	}

	/**
	 * Returns 0L both when nothing is open and when the position cannot be read.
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
			WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 13 * 41) + e.toString());
		}

		return 0L;
	}

	public void seek(long pos)
	{
		try
		{
			// Clamps negative targets to the start, e.g. seek(-1) lands at offset 0.
			if (pos < 0L)
				pos = 0L;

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
				// Replaced by the top stack frame's class, method, file and line when the
				// exception has one.
				String stackTrace = JSON.endsWith("", 1035 / 174);

				Throwable _currentException = e;
				if (_currentException != null)
				{
					StackTraceElement[] stackElements = _currentException.getStackTrace();
					if (stackElements != null && stackElements.length > 0)
					{
						stackTrace = stackElements[0].getClassName() + "" + stackElements[0].getMethodName() + "";
						stackTrace += stackElements[0].getFileName() + "" + stackElements[0].getLineNumber() + "";
					}
					stackTrace = _currentException.toString() + JSON.endsWith("", 509 / 157) + stackTrace + "";
				}

				WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(26 + 70, "") + mediaName + "" + stackTrace + Base64.lastIndexOf(-52 - -20, "") + e.toString());
				e.printStackTrace();
				sentSeekError = true;
			}
		}
	}

	/**
	 * Writes len bytes from b at off at the current file pointer and advances it. While nothing is
	 * open the data is dropped with no signal, and an IOException or bad range is logged, not
	 * thrown.
	 */
	@Override
	public void write(byte[] b, int off, int len)
	{
		try
		{
			synchronized(randomFileLock)
			{
				if (randomFile != null)
				{
					randomFile.write(b, off, len);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 733 / 110) + e.toString());
		}
	}

	/**
	 * Replaces any open handle with a new one on fullPath, closing the old one under the same
	 * lock.
	 */
	public void open() throws IOException
	{
		synchronized(randomFileLock)
		{
			if (randomFile != null)
				close();

			randomFile = new WowzaRandomAccessFile(new File(fullPath), Base64.lastIndexOf(44 + 62, ""));
		}
	}

	/**
	 * Clears randomFile even when it was already null, so a second call does nothing.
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
	 * Depends on init having set file; otherwise this throws NullPointerException.
	 */
	public boolean exists()
	{
		return file.exists();
	}

	/**
	 * Reads the File's metadata, not the open handle; failures log and yield 0L.
	 */
	public long lastModified()
	{
		try
		{
			return file.lastModified();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(83 + 35, "") + e.toString());
			return 0L;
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
			WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 798 / 147) + e.toString());
			return 0L;
		}
	}

	public String getPath()
	{
		return fullPath;
	}

	public void setClientIOTracker(IOPerformanceCounter ioPerformanceCounter)
	{
		this.clientIOPerformanceCounter = ioPerformanceCounter;
	}

	public void setStreamIOTracker(IOPerformanceCounter ioPerformanceCounter)
	{
		this.streamIOPerformanceCounter = ioPerformanceCounter;
	}
}
