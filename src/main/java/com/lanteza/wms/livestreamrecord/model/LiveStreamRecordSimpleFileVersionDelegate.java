package com.lanteza.wms.livestreamrecord.model;

import java.io.File;

/**
 * Names the files of a recording after the base file with a number: name_0.ext, name_1.ext, ...
 * A segmented recording numbers its files by segment; a recording that versions one file takes the first number whose file does not exist.
 */
public class LiveStreamRecordSimpleFileVersionDelegate implements ILiveStreamRecordFileVersionDelegate
{
	public String getFilename(ILiveStreamRecord liveStreamRecord)
	{
		File base = new File(liveStreamRecord.getBaseFilePath());
		String name = base.getName();
		String ext = "";
		int pos = name.lastIndexOf('.');
		// pos > 0 keeps a leading dot, as in ".rec", part of the name with no extension.
		if (pos > 0)
		{
			ext = name.substring(pos);
			name = name.substring(0, pos);
		}

		int number = liveStreamRecord.getSegmentNumber();
		String fileName = null;
		// Stops once a name repeats: a name that does not change with the number would otherwise
		// loop for ever.
		while (true)
		{
			String nextName = new File(base.getParentFile(), getName(liveStreamRecord, name, number) + ext).getPath();
			if (nextName.equals(fileName))
				break;
			fileName = nextName;
			// Segments keep their number as is; a versioned file counts up until no such file
			// exists, e.g. cam_0.mp4 exists, so cam_1.mp4.
			if (liveStreamRecord.getSplitType() != 0 || !new File(fileName).exists())
				break;
			number++;
		}
		return fileName;
	}

	protected String getName(ILiveStreamRecord liveStreamRecord, String baseName, int number)
	{
		return baseName + "_" + number;
	}
}
