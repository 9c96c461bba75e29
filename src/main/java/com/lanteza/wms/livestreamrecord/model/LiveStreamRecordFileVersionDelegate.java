package com.lanteza.wms.livestreamrecord.model;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Names the files of a recording by a template (setFileTemplate): ${BaseFileName}, ${StreamName}, ${SegmentNumber},
 * ${RecordingStartTime} and ${SegmentTime} stand for their values; the extension of the base file is added.
 */
public class LiveStreamRecordFileVersionDelegate extends LiveStreamRecordSimpleFileVersionDelegate
{
	public static final String DEFAULT_FILE_TEMPLATE = "${BaseFileName}_${SegmentNumber}";
	private static final DateTimeFormatter timeFormat = DateTimeFormat.forPattern("yyyy-MM-dd-HH.mm.ss");

	private String fileTemplate = DEFAULT_FILE_TEMPLATE;

	public void setFileTemplate(String fileTemplate)
	{
		this.fileTemplate = fileTemplate;
	}

	protected String getName(ILiveStreamRecord liveStreamRecord, String baseName, int number)
	{
		DateTime startTime = liveStreamRecord.getStartTime();
		// Replacements run in this order, so a base name or stream name that itself contains a
		// later placeholder is replaced as well.
		String name = this.fileTemplate.replace("${BaseFileName}", baseName);
		name = name.replace("${StreamName}", String.valueOf(liveStreamRecord.getStreamName()));
		name = name.replace("${SegmentNumber}", String.valueOf(number));
		// Before the recording has a start time, the current time is used.
		name = name.replace("${RecordingStartTime}", timeFormat.print(startTime == null ? new DateTime() : startTime));
		// Taken at each call, so it is the time this name is made.
		return name.replace("${SegmentTime}", timeFormat.print(new DateTime()));
	}
}
