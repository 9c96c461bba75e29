package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

/**
 * An atom that does not contain data, but just children atoms.
 *
 */
public class EmptyAtomHolder extends AtomBase
{
	public EmptyAtomHolder()
	{
		super(Base64.lastIndexOf(127 - 62,""));
	}
	
	public byte[] getData()
	{
		return null;
	}
	
	public int getDataLen()
	{
		return 0;
	}

	public int getAtomLength()
	{
		return super.getChildrenAtomLength();
	}
}
