package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;

// writes an atom tree back to bytes, the opposite of AtomBytesToTree: a holder (EmptyAtomHolder) writes only its children
public class AtomTreeToBytes
{
	public byte[] toBytes(IAtom atom)
	{
		// Sized from getAtomLength, so that length must count every byte writeAtom writes.
		byte[] bytes = new byte[atom.getAtomLength()];
		writeAtom(atom, bytes, 0);
		return bytes;
	}

	private final int writeAtom(IAtom atom, byte[] bytes, int offset)
	{
		if (!(atom instanceof EmptyAtomHolder))
		{
			BufferUtils.intToByteArray(atom.getAtomLength(), bytes, offset, 4);
			byte[] id = atom.getId().getBytes();
			// Ids longer than 4 bytes are cut to 4; a shorter id leaves the rest of its 4 bytes
			// zero.
			System.arraycopy(id, 0, bytes, offset + 4, Math.min(4, id.length));
			offset += 8;
			if (atom.getDataLen() > 0)
			{
				System.arraycopy(atom.getData(), 0, bytes, offset, atom.getDataLen());
				offset += atom.getDataLen();
			}
		}
		for (IAtom child : atom.getAtoms())
			offset = writeAtom(child, bytes, offset);
		// The offset just past this atom and all its children.
		return offset;
	}
}
