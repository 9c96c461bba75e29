/*
 * An atom whose full length counts the 8-byte size and id header, its data and its children.
 */
package com.lanteza.wms.parsers.atom;

public class Atom extends AtomBase
{
	public Atom(String id)
	{
		super(id);
	}

	public int getAtomLength()
	{
		return 8 + getDataLen() + getChildrenAtomLength();
	}
}
