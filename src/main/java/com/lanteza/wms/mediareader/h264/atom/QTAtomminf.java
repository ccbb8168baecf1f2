/*
 * Atom record for the minf level, holding the media-kind string that QTAtommdia.getMinfType hands
 * out and the child stbl atom; the copy constructor takes only the base atom fields.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;

public class QTAtomminf extends QTAtom 
{
	String minfType = Base64.lastIndexOf("", 3);
	QTAtomstbl stblAtom = null;
	
	public QTAtomminf(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}
	
	public QTAtomminf(QTAtom src)
	{
		super(src.type, src.offset, src.size, src.headerSize);
	}

	public String getMinfType()
	{
		return minfType;
	}
	
	public void setMinfType(String minfType)
	{
		this.minfType = minfType;
	}
	
	public QTAtomstbl getStblAtom()
	{
		return stblAtom;
	}
	
	public void setStblAtom(QTAtomstbl stblAtom)
	{
		this.stblAtom = stblAtom;
	}
}
