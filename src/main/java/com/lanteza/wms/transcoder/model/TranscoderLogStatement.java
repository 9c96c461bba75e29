package com.lanteza.wms.transcoder.model;

// one log line handed back by the native transcoder (level 1 debug .. 5 fatal)
public class TranscoderLogStatement
{
	public int level = 0;
	/**
	 * A negative contextType means the line carries no destination tag; TranscoderSession looks up
	 * a label only for values of 0 or more.
	 */
	public int contextType = -1;
	public int contextIndex = -1;
	public String statement = "";
}
