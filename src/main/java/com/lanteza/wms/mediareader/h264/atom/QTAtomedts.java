package com.lanteza.wms.mediareader.h264.atom;

/**
 * The edts atom (edit list container); its elst entries go to the track.
 */
public class QTAtomedts extends QTAtom
{
	public QTAtomedts(QTAtom src)
	{
		super(src);
	}
}
