package com.lanteza.wms.mediareader.h264.atom;

/**
 * The traf atom (track fragment); its samples go to the container's QTFragmentTrakData.
 */
public class QTAtomtraf extends QTAtom
{
	public QTAtomtraf(QTAtom src)
	{
		super(src);
	}
}
