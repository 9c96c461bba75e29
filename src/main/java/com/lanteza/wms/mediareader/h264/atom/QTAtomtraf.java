/*
 * A QTAtom subtype with no fields of its own; each constructor hands its arguments to the
 * superclass.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class QTAtomtraf extends QTAtom
{
	public QTAtomtraf(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtomtraf(QTAtom src)
	{
		super(src);
	}
}
