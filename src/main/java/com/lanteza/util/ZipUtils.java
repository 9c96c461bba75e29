/*
 * Gzip-compresses a byte array wholly in memory and, if writing fails, returns the input as given.
 */
package com.lanteza.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class ZipUtils
{
	// data compressed in the gzip format (RFC 1952)
	public static byte[] toGzip(byte[] data)
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			GZIPOutputStream gzip = new GZIPOutputStream(out);
			gzip.write(data);
			// Closing writes the gzip trailer, so it must come before toByteArray.
			gzip.close();
			return out.toByteArray();
		}
		catch (IOException e)
		{
			return data;
		}
	}
}
