/*
 * Carries no state beyond QTAtom, and both constructors simply forward to the superclass.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class QTAtommfhd extends QTAtom
{
	public QTAtommfhd(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommfhd(QTAtom src)
	{
		super(src);
	}
}
