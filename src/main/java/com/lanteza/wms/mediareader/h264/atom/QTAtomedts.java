/*
 * Adds nothing to QTAtom: both constructors pass their arguments straight through to it.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class QTAtomedts extends QTAtom
{
	public QTAtomedts(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtomedts(QTAtom src)
	{
		super(src);
	}
}
