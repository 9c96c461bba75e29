package com.lanteza.wms.transcoder.model;

// a value for one native codec setting (type 1 integer, 2 floating point, 3 string, 4 boolean; arrays when dataArrLength > 0)
public class TranscoderNativeParameterValue
{
	public int settingIndex = 0;
	/**
	 * 0 means unset, or a value toParamValue could not parse.
	 */
	public int dataType = 0;
	public int dataArrLength = 0;
	public long[] longValues = null;
	public double[] doubleValues = null;
	public String stringValue = null;
}
