package com.lanteza.util;

// the data rates an onMetaData packet announces, in kilobits per second
public class OnMetadataBasic
{
	public double audiodatarate = 0;
	public double videodatarate = 0;
}
