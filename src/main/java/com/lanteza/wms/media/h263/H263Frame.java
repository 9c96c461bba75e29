/*
 * Fields of an H.263 picture header as H263Utils.decodeH263Header fills them.
 */
package com.lanteza.wms.media.h263;

public class H263Frame
{
	public int temporalReference = 0;
	public int sourceFormat = 0;
	public int pictureType = 0;
	public int frameType = 2;
	public int width = 0;
	public int height = 0;
}
