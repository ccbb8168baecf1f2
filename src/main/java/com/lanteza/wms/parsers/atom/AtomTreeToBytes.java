package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;

/**
 * Writes an atom tree back to bytes; the inverse of AtomBytesToTree. A holder without a header
 * (EmptyAtomHolder) writes only its children.
 */
public class AtomTreeToBytes
{
	private int offset = 0;

	public byte[] toBytes(IAtom rootAtom)
	{
		byte[] buf = new byte[rootAtom.getAtomLength()];
		offset = 0;
		writeAtom(rootAtom, buf);
		return buf;
	}

	private final void writeAtom(IAtom atom, byte[] buf)
	{
		if (!(atom instanceof EmptyAtomHolder))
		{
			BufferUtils.intToByteArray(atom.getAtomLength(), buf, offset, 4);
			byte[] id = atom.getId().getBytes();
			System.arraycopy(id, 0, buf, offset + 4, Math.min(id.length, 4));
			offset += 8;
			if (atom.getDataLen() > 0)
			{
				System.arraycopy(atom.getData(), 0, buf, offset, atom.getDataLen());
				offset += atom.getDataLen();
			}
		}
		for (IAtom child : atom.getAtoms())
			writeAtom(child, buf);
	}
}
