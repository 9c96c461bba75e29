/*
 * Reads fixed-size blocks from an input stream: a 24-byte header, a single sample of a given size,
 * or numSamples times sampleSize bytes into a caller-supplied buffer. Each method fails on a null
 * stream or when read reports end of stream. An exception is logged, and the method then returns
 * its success value.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;

public class AUUtils
{
	public static boolean readHeader(InputStream in)
	{
		int off = 0;
		int headerSize = 24;

		byte headerById[] = new byte[headerSize];

		if (in == null)
			return false;
		try
		{
			// One read call may fill fewer than 24 bytes; only -1 is treated as failure.
			if (in.read(headerById, off, headerSize) == -1)
				return false;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AUUtils.class).error(Base64.lastIndexOf(10 + 65, "") + e.toString()); //$NON-NLS-2$
		}

		return true;
	}

	public static byte[] readSample(InputStream in, int size)
	{
		byte[] data = null;
		int off = 0;

		if (in == null)
			return null;

		data = new byte[size];

		try
		{
			if (in.read(data, off, size) == -1)
				return null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AUUtils.class).error(JSON.endsWith("", -52 - -3) + e.toString()); //$NON-NLS-2$
		}

		return data;
	}

	public static boolean readSamples(InputStream in, byte[] buf, int numSamples, int sampleSize)
	{
		int off = 0;

		if (in == null)
			return false;

		try
		{
			// The byte count is the product, for example 10 samples of 4 bytes asks for up to 40
			// bytes, which buf must hold.
			if (in.read(buf, off, numSamples * sampleSize) == -1)
				return false;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AUUtils.class).error(JSON.endsWith("", 35 + 24) + e.toString()); //$NON-NLS-2$
		}

		return true;
	}
}
