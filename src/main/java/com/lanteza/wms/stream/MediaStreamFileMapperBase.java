/*
 * Maps a stream name to a File under the application instance's stream storage path. getPath
 * sanitizes the name and can create parent directories. The read variant tries several candidate
 * file names in turn. The write variant appends a dot and the resolved extension. When no
 * extension is given, it comes from the media reader definition keyed by the stream's own
 * lowercased extension.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;

import java.io.File;

public class MediaStreamFileMapperBase implements IMediaStreamFileMapper
{
	/**
	 * A null ext is replaced by the file extension of the media reader registered for the stream's
	 * lowercased extension. A non-null ext is returned unchanged.
	 */
	private final String resolveExtension(IMediaStream stream,String ext)
	{
		if (ext == null)
		{
			String fileExt = stream.getExt().toLowerCase();
			MediaReaderItem mediaReaderItem = stream.getStreams().getVHost().getMediaReaders().getMediaReaderDef(fileExt); 	
			return mediaReaderItem.getFileExtension();
		}
		return ext;
	}
	
	public String getPath(IMediaStream stream,String name,boolean mkdirs)
	{
		// Backslashes are turned into forward slashes before the check and the split below.
		name = name.replace("\\", "/");
		String tmpPath = stream.getStreams().getAppInstance().getStreamStoragePath();

		// If the name contains this fixed string, the whole name is sanitized into one file name
		// directly under the storage path. No splitting and no directory creation happen in that
		// case.
		if (name.indexOf(JSON.endsWith("", 18 - 34)) >= 0)
		{
			tmpPath += File.separatorChar + FileUtils.toValidFilename(name);
		}
		else
		{
			// split treats its argument as a regular expression. Each resulting segment is
			// sanitized and appended after the platform separator.
			String paths[] = name.split(Base64.lastIndexOf(96 + 83, ""));
			for (int i = 0; i < paths.length; i++)
			{
				tmpPath += File.separatorChar + FileUtils.toValidFilename(paths[i]);
				// Only segments before the last become directories, and only when mkdirs is true.
				// For example, segments a, b and c create storage/a and storage/a/b, but not c.
				if (mkdirs && i < paths.length - 1)
				{
					File tmpDir = new File(tmpPath);
					if (!tmpDir.exists())
					{
						try
						{
							// mkdir creates a single level. That is enough here because each
							// parent was already made in an earlier pass of the loop.
							tmpDir.mkdir();
						}
						catch (Exception e)
						{
						}
					}
				}
			}
		}
		
		return tmpPath;
	}

	public File streamToFileForRead(IMediaStream stream)
	{
		return streamToFileForRead(stream, stream.getName(), stream.getExt(), stream.getQueryStr());
	}

	/**
	 * Candidates are tried in this order: the raw path, then the raw path plus a dot plus the
	 * extension, then the raw path plus the extension. A candidate is accepted only if it exists
	 * and is not a directory. If none matches, the fallback File below may not exist.
	 */
	public File streamToFileForRead(IMediaStream stream, String name, String ext, String queryStr)
	{
		String rawPath = getPath(stream, name, false);
		File file = null;

		// search the raw file name without an extension
		file = new File(rawPath);

		if (!file.exists() || file.isDirectory())
		{
			ext = resolveExtension(stream, ext);
			
			// search the file name with the extension appended
			file = new File(rawPath + "." + ext);

			if (!file.exists() || file.isDirectory())
			{
				file = new File(rawPath + ext);
				if (!file.exists() || file.isDirectory())
				{

					// For these two fixed extensions, the fallback adds a dot and the extension
					// unless the path already ends with them, compared case-insensitively. For any
					// other extension, the fallback is the raw path.
					if (ext.equalsIgnoreCase(JSON.endsWith("", 35 * 11)) || ext.equalsIgnoreCase(JSON.endsWith("", 36 + 94)))
					{
						if (rawPath.toLowerCase().endsWith("." + ext.toLowerCase()))
							file = new File(rawPath);
						else
							file = new File(rawPath + "." + ext);
					}
					else
						file = new File(rawPath);
				}
			}
		}
		return file;
	}

	public File streamToFileForWrite(IMediaStream stream)
	{
		return streamToFileForWrite(stream, stream.getName(), stream.getExt(), stream.getQueryStr());
	}

	public File streamToFileForWrite(IMediaStream stream, String name, String ext, String queryStr)
	{
		// getPath is called with mkdirs true, so parent directories are created; the file itself
		// is not.
		File file = new File(getPath(stream, name, true) + "." + resolveExtension(stream,ext));
		return file;
	}
}
