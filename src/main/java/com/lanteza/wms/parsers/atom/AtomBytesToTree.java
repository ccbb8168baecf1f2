/*
 * Parses a byte array of atoms into Atom objects. Each atom starts with a 4-byte size that
 * includes its 8-byte header, followed by a 4-byte id. Ids that containsChildren accepts are
 * parsed recursively as containers; other atoms keep their bytes after the header as data.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class AtomBytesToTree
{
	/**
	 * Shared cursor that nested calls advance; each public entry resets it to 0, so an instance
	 * parses one buffer at a time.
	 */
	private int offset = 0;
	
	public AtomBytesToTree()
	{
	}
	
	public IAtom bytesToAtoms(byte[] atomBytes)
	{
		IAtom rootAtom = new EmptyAtomHolder();

		offset = 0;
		parseChildAtoms(rootAtom, atomBytes, atomBytes.length);
		
		return rootAtom;
	}

	private final void parseChildAtoms(IAtom parentAtom, byte[] atomBytes, int maxEnd)
	{
		while(offset < maxEnd)
		{
			int start = offset;

			// Fewer than 8 bytes cannot hold a header, so parsing stops.
			if (atomBytes.length - start < 8)
				break;
			int size = BufferUtils.byteArrayToInt(atomBytes, offset, 4);
			// Sizes are checked against the whole array, not maxEnd; e.g. size 20 at offset 0 of a
			// 16-byte array stops parsing.
			if (size < 8 || size > atomBytes.length - start)
				break;
			offset += 4;
			String id = BufferUtils.byteArrayToString(atomBytes, offset, 4);
			offset += 4;
			
			IAtom atom = new Atom(id);
			if (parentAtom != null)
				parentAtom.addAtom(atom);
			
			if (containsChildren(id))
			{
				parseChildAtoms(atom, atomBytes, start + size);
			}
			else
			{
				int dataSize = (size - 8);
				if (dataSize > 0)
				{
					byte[] dataBytes = new byte[dataSize];
					System.arraycopy(atomBytes, offset, dataBytes, 0, dataSize);
					atom.setData(dataBytes);
				}
			}
			
			// Resynchronises to the declared end whatever the child parse consumed.
			offset = start + size;
		}
	}
	
	public boolean containsChildren(String id)
	{
		if (Base64.lastIndexOf("", 24 + 126).equals(id))
			return true;
		else if (FileChunk.equals(845/122, "ruio").equals(id))
			return true;
		
		return false;
	}

	/**
	 * Returns the last top-level atom parsed, or null when none fits.
	 */
	public IAtom bytesToAtom(byte[] atomBytes)
	{
		offset = 0;
		return parseAtom(atomBytes, atomBytes.length);
	}
	
	private final IAtom parseAtom(byte[] atomBytes, int maxEnd)
	{
		IAtom rootAtom = null;
		
		while(offset < maxEnd)
		{
			int start = offset;

			if (atomBytes.length - start < 8)
				break;
			int size = BufferUtils.byteArrayToInt(atomBytes, offset, 4);
			if (size < 8 || size > atomBytes.length - start)
				break;
			offset += 4;
			String id = BufferUtils.byteArrayToString(atomBytes, offset, 4);
			offset += 4;
			
			// Each loop replaces rootAtom, so with two top-level atoms only the second is
			// returned.
			rootAtom = new Atom(id);
			if (containsChildren(id))
			{
				// this itself is a container
				parseChildAtoms(rootAtom, atomBytes, start + size);
			}
			else
			{
				int dataSize = (size - 8);
				if (dataSize > 0)
				{
					byte[] dataBytes = new byte[dataSize];
					System.arraycopy(atomBytes, offset, dataBytes, 0, dataSize);
					rootAtom.setData(dataBytes);
				}
			}
			
			offset = start + size;
		}

		return rootAtom;
	}
}
