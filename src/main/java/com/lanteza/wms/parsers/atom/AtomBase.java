/*
 * Base atom: an id, an optional raw payload and an ordered list of children. Children can be
 * looked up or removed by id, or by id plus leading payload bytes. Subclasses supply
 * getAtomLength, and getChildrenAtomLength sums it over the children.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class AtomBase implements IAtom
{
	private String atomId;
	/**
	 * Insertion order is kept and ids may repeat; lookups and removals act on the first match.
	 */
	private List<IAtom> children = new ArrayList<IAtom>();
	private byte[] data;
	
	public AtomBase(String atomId)
	{
		this.atomId = atomId;
	}
	
	public String getId()
	{
		return atomId;
	}

	public byte[] getData()
	{
		return data;
	}
	
	public int getDataLen()
	{
		// A missing payload counts as zero bytes.
		return data == null ? 0 : data.length;
	}
	
	public void setData(byte[] data)
	{
		this.data = data;
	}
	
	public int getChildrenAtomLength()
	{
		int len = 0;
		Iterator<IAtom> i = children.iterator();
		while(i.hasNext())
			len += i.next().getAtomLength();
		return len;
	}
	
	public List<IAtom> getAtoms()
	{
		// Returns the live list, so callers that modify it change this atom.
		return children;
	}
	
	public void addAtom(IAtom atom)
	{
		children.add(atom);
	}
	
	public IAtom getAtom(String atomId)
	{
		Iterator<IAtom> i = children.iterator();
		while(i.hasNext())
		{
			IAtom atom = i.next();
			if (atomId.equals(atom.getId()))
				return atom;
		}
		
		return null;
	}

	/**
	 * Null data finds nothing and empty data matches by id only. Otherwise the first child with
	 * that id whose payload begins with atomData is returned; e.g. {1,2} matches a payload {1,2,3}
	 * but not {1}.
	 */
	public IAtom getAtom(String atomId, byte[] atomData)
	{
		if (atomData == null)
			return null;
		int atomDataLen = atomData.length;
		if (atomDataLen == 0)
			return getAtom(atomId);
		
		Iterator<IAtom> i = children.iterator();
		while(i.hasNext())
		{
			IAtom atom = i.next();
			if (atomId.equals(atom.getId()))
			{
				if (atomDataLen <= atom.getDataLen())
				{
					if (BufferUtils.startsWith(atom.getData(), atomData))
					{
						return atom;
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Removes only the first child with that id.
	 */
	public void removeAtom(String atomId)
	{
		int atomIndex = -1;
		for(int i=0; i< children.size();i++)
		{
			IAtom atom = children.get(i);
			if (atomId.equals(atom.getId()))
			{
				atomIndex = i;
				break;
			}
		}

		if (atomIndex != -1)
			children.remove(atomIndex);
	}

	/**
	 * Same matching as getAtom(String, byte[]), removing at most one child.
	 */
	public void removeAtom(String atomId, byte[] atomData)
	{
		if (atomData == null)
			return;
		
		int atomDataLen = atomData.length;
		if (atomDataLen == 0)
		{
			removeAtom(atomId);
			return;
		}

		int atomIndex = -1;
		for(int i=0; i< children.size();i++)
		{
			IAtom atom = children.get(i);
			if (atomId.equals(atom.getId()))
			{
				if (atomDataLen <= atom.getDataLen())
				{
					if (BufferUtils.startsWith(atom.getData(), atomData))
					{
						atomIndex = i;
						break;
					}
				}
			}
		}

		if (atomIndex != -1)
			children.remove(atomIndex);
	}
	
	public String toString()
	{
		return String.format(FileChunk.equals(49-19, ""), getId(), getDataLen(), getDebugAtomBytes(data));
	}
	
	protected String getDebugAtomBytes(byte[] atomData)
	{
		if (atomData == null)
			return "";
		// At most 16 bytes are shown with newlines stripped, so a 40-byte payload prints its first
		// 16.
		return DebugUtils.formatBytes(atomData, 0, Math.min(atomData.length, 16)).replaceAll("\n", "");
	}
}
