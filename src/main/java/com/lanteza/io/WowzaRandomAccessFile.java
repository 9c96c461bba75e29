/*
 * A java.io.RandomAccessFile under its own type name, opened with a File and a mode.
 */
package com.lanteza.io;

public class WowzaRandomAccessFile extends java.io.RandomAccessFile
{
	public WowzaRandomAccessFile(java.io.File file, String mode) throws java.io.FileNotFoundException
	{
		super(file, mode);
	}
}
