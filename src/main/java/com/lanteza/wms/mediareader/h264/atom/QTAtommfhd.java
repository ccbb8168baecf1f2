package com.lanteza.wms.mediareader.h264.atom;

/**
 * The mfhd atom (movie fragment header).
 */
public class QTAtommfhd extends QTAtom
{
	public QTAtommfhd(QTAtom src)
	{
		super(src);
	}
}
