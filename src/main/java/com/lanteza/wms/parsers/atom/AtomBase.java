/*
 * Base node of an atom tree: each atom keeps an id, an optional byte payload and an ordered list
 * of children. Lookups and removals match children by id, optionally also by a leading run of
 * payload bytes, and getChildrenAtomLength sums the children's getAtomLength, which subclasses
 * supply.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class AtomBase implements IAtom
{
	private String id = "";
	private byte[] data = null;
	private List<IAtom> atoms = new ArrayList<IAtom>();

	public AtomBase(String id)
	{
		this.id = id;
	}
	
	public String getId()
	{
		return id;
	}
	
	public byte[] getData()
	{
		return data;
	}

	public int getDataLen()
	{
		// A missing payload counts as length 0, so a null data array does not throw here.
		return data == null ? 0 : data.length;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}
	
	public int getChildrenAtomLength()
	{
		int len = 0;
		Iterator<IAtom> it = atoms.iterator();
		while(it.hasNext())
			len += ((IAtom)it.next()).getAtomLength();
		
		return len;
	}
	
	public List<IAtom> getAtoms()
	{
		// The list returned is the field itself, so changes made through it change this atom's
		// children.
		return atoms;
	}
	
	public void addAtom(IAtom atom)
	{
		atoms.add(atom);
	}
	
	public IAtom getAtom(String atomId)
	{
		Iterator<IAtom> it = atoms.iterator();
		while(it.hasNext())
		{
			IAtom atom = it.next();
			if(atomId.equals(atom.getId()))
				return atom;
		}
		return null;
	}
	
	public IAtom getAtom(String atomId,byte[] data)
	{
		// Null data finds nothing and empty data falls back to an id-only match; otherwise the
		// first child whose id matches and whose payload starts with data wins, and with a
		// two-byte prefix a child holding one payload byte fails the length check.
		if(data == null)
			return null;
		
		int dataLen = data.length;
		if(dataLen == 0)
			return getAtom(atomId);
		
		Iterator<IAtom> it = atoms.iterator();
		while(it.hasNext())
		{
			IAtom atom = it.next();
			if(atomId.equals(atom.getId()) && dataLen <= atom.getDataLen() && BufferUtils.startsWith(atom.getData(), data))
				return atom;
		}
		return null;
	}
	
	public void removeAtom(String atomId)
	{
		int removeIndex = -1;
		for(int i=0; i< atoms.size(); i++)
		{
			IAtom atom = atoms.get(i);
			if(atomId.equals(atom.getId()))
			{
				removeIndex = i;
				break;
			}
		}
		
		// Only the first matching child is removed; later children with the same id stay.
		if (removeIndex != -1)
			atoms.remove(removeIndex);
	}
	
	public void removeAtom(String atomId,byte[] data)
	{
		if(data == null)
			return;
		
		int dataLen = data.length;
		if(dataLen == 0)
		{
			removeAtom(atomId);
			return;
		}
		
		int removeIndex = -1;
		for(int i=0; i< atoms.size(); i++)
		{
			IAtom atom = atoms.get(i);
			if(atomId.equals(atom.getId()) && dataLen <= atom.getDataLen() && BufferUtils.startsWith(atom.getData(), data))
			{
				removeIndex = i;
				break;
			}
		}
		
		if (removeIndex != -1)
			atoms.remove(removeIndex);
	}
	
	public String toString()
	{
		return String.format(JSON.endsWith("",36 + 55),getId(),getDataLen(),getDebugAtomBytes(data));
	}

	protected String getDebugAtomBytes(byte[] buff)
	{
		if(buff == null)
			return "";
		
		// At most the first 16 bytes are shown, with line breaks stripped so the text stays on one
		// line.
		int lenToPrint = Math.min(buff.length, 16);
		String hexStr = DebugUtils.formatBytes(buff, 0, lenToPrint).replaceAll("\n", ""); 
		return hexStr;
	}

}
