/*
 * Turns a byte array of length-prefixed boxes into a tree of Atom nodes: each box starts with a
 * 4-byte size and a 4-byte type. Boxes whose type is one of eight container types are parsed
 * recursively within their own bounds, while other boxes get their payload copied. The read
 * position is an instance field shared by the recursive calls, so one instance must not run two
 * parses at once.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class AtomBytesToTree
{
	private int offset = 0;

	public IAtom bytesToAtoms(byte[] data)
	{
		IAtom atom = new EmptyAtomHolder();
		
		offset = 0;
		parseAtoms(atom,data,data.length);
		return atom;
	}
	
	private final void parseAtoms(IAtom atom, byte[] data, int dataLen)
	{
		while(offset < dataLen)
		{
			int boxOffset = offset;

			// Fewer than 8 bytes left, a size below 8 or a size that runs past the limit all stop
			// parsing at this level, with offset moved to the limit.
			if(dataLen - offset < 8)
			{
				offset = dataLen;
				break;
			}

			int boxSize = BufferUtils.byteArrayToInt(data, offset, 4);
			if(boxSize < 8 || boxSize > dataLen - offset)
			{
				offset = dataLen;
				break;
			}
			
			offset += 4;
			String dataTypeStr = BufferUtils.byteArrayToString(data, offset, 4);
			
			offset += 4;
			// A box ending right after its 8-byte header at the limit adds no atom: a lone size-8
			// box in 8 bytes yields an empty holder.
			if(offset >= dataLen)
				break;
			
			IAtom tmpAtom = new Atom(dataTypeStr);
			
			if(atom != null)
				atom.addAtom(tmpAtom);
			
			if(containsChildren(dataTypeStr))
			{
				parseAtoms(tmpAtom,data, boxOffset+boxSize);
			}
			else
			{
				// A leaf box of size 20 at offset 0 gets bytes 8 to 19 as a 12-byte payload, and
				// offset then moves to 20.
				int atomDataLen = boxSize-8;
				if(atomDataLen > 0)
				{
					byte[] boxData = new byte[atomDataLen];
					System.arraycopy(data, offset, boxData, 0, atomDataLen);
					tmpAtom.setData(boxData);
				}
			}
			offset = boxOffset+boxSize;
		}
	}

	public boolean containsChildren(String dataTypeStr)
	{
		if(JSON.endsWith("",49 * 19).equals(dataTypeStr))
			return true;
		if(JSON.endsWith("",43 + 61).equals(dataTypeStr))
			return true;
		if(Base64.lastIndexOf(96 + 72,"").equals(dataTypeStr))
			return true;
		if(JSON.endsWith("",-10 + 99).equals(dataTypeStr))
			return true;
		if(JSON.endsWith("",28 + 33).equals(dataTypeStr))
			return true;
		if(JSON.endsWith("",35 * 15).equals(dataTypeStr))
			return true;
		if(Base64.lastIndexOf(41 * 57,"").equals(dataTypeStr))
			return true;
		if(Base64.lastIndexOf(12 + 94,"").equals(dataTypeStr))
			return true;
		
		return false;

	}

	public IAtom bytesToAtom(byte[] data)
	{
		offset = 0;
		return parseAtom(data,data.length);		
	}
	
	private final IAtom parseAtom(byte[] data, int dataLen)
	{
		IAtom outAtom = null;
		
		while(offset < dataLen)
		{
			int boxOffset = offset;

			if(dataLen - offset < 8)
			{
				offset = dataLen;
				break;
			}

			int boxSize = BufferUtils.byteArrayToInt(data, offset, 4);
			if(boxSize < 8 || boxSize > dataLen - offset)
			{
				offset = dataLen;
				break;
			}
			
			offset += 4;
			String dataTypeStr = BufferUtils.byteArrayToString(data, offset, 4);
			
			offset += 4;
			if(offset >= dataLen)
				break;
			
			outAtom = new Atom(dataTypeStr);
			
			if(containsChildren(dataTypeStr))
			{
				parseAtoms(outAtom,data, boxOffset+boxSize);
			}
			else
			{
				int atomDataLen = boxSize-8;
				if(atomDataLen > 0)
				{
					byte[] atomData = new byte[atomDataLen];
					System.arraycopy(data, offset, atomData, 0, atomDataLen);
					outAtom.setData(atomData);
				}
			}
			offset = boxOffset+boxSize;
		}
		
		// Only the last top-level box parsed is returned, or null if none was parsed.
		return outAtom;
	}

}
