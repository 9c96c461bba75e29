/*
 * Holds a file name, its size and its length, and derives the extension from the name when the
 * object is built.
 */
package com.lanteza.wms.httpstreamer.model;

public class HTTPStreamerFileInfo
{
	private String fileName = null;
	private String fileExt = null;
	private long fileSize = 0;
	private double fileLength = 0;

	public HTTPStreamerFileInfo(String fileName, long fileSize, double fileLength)
	{
		this.fileName = fileName;
		this.fileSize = fileSize;
		this.fileLength = fileLength;
		// The extension is the text after the last dot. For example, "a.b.mp4" gives "mp4",
		// "name." gives an empty string, and a null name or a name with no dot gives null.
		int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
		if (dot >= 0)
			this.fileExt = fileName.substring(dot + 1);
	}

	public String getFileName()
	{
		return fileName;
	}

	public String getFileExt()
	{
		return fileExt;
	}

	public long getFileSize()
	{
		return fileSize;
	}

	public double getFileLength()
	{
		return fileLength;
	}
}
