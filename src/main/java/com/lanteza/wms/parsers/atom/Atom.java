package com.lanteza.wms.parsers.atom;

/**
 * An atom (box) of the tree: an 8 byte header (size, id), its data and its child atoms.
 */
public class Atom extends AtomBase
{
	public Atom(String atomId)
	{
		super(atomId);
	}

	public int getAtomLength()
	{
		return 8 + getDataLen() + getChildrenAtomLength();
	}
}
