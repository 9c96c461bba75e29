/*
 * Lets a caller reset the timecodes a stream keeps.
 */
package com.lanteza.wms.stream;

public interface IMediaStreamTimecodeControl
{
	void resetTimecodes();
}
