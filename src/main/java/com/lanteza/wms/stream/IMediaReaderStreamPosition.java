/*
 * A saved position in a media reader's stream that can say whether it is still valid.
 */
package com.lanteza.wms.stream;

public interface IMediaReaderStreamPosition
{
	boolean isValid();
}
