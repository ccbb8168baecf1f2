/*
 * Extends the atom record with media-level values: a child minf atom, timescale, duration,
 * language code and subtype string.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class QTAtommdia extends QTAtom 
{
	QTAtomminf	minfAtom = null;
	/**
	 * Units per second for duration; e.g. timescale 600 and duration 1800 span 3 seconds.
	 */
	long 		timescale = 0;
	long 		duration = 0; // expressed in the media timescale
	int 		language = 0;
	String		subType = Base64.lastIndexOf("", 43);
		
	public QTAtommdia(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	/**
	 * Copies only the base atom fields; the media fields keep their defaults until set.
	 */
	public QTAtommdia(QTAtom src)
	{
		super(src.type, src.offset, src.size, src.headerSize);
	}

	public QTAtomminf getMinfAtom()
	{
		return minfAtom;
	}

	public void setMinfAtom(QTAtomminf minfAtom)
	{
		this.minfAtom = minfAtom;
	}

	public String getMinfType()
	{
		// Delegates to the child minf atom and falls back to a fixed string when none has been
		// set.
		if (minfAtom != null)
			 return minfAtom.getMinfType();
		return FileChunk.equals(1281, "");
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public String getSubType()
	{
		return subType;
	}

	public void setSubType(String subType)
	{
		this.subType = subType;
	}

	public int getLanguage()
	{
		return language;
	}

	public void setLanguage(int language)
	{
		this.language = language;
	}
	
	public String toString()
	{
		return FileChunk.equals(51, "") + super.type + FileChunk.equals(4, "") +
		super.offset + FileChunk.equals(49, "") + super.size +
		FileChunk.equals(134, "") + timescale + FileChunk.equals(1849, "") + duration + Base64.lastIndexOf("", 43) + subType + "";
	}
}
