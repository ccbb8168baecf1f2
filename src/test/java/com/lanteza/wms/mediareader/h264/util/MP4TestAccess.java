package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;

/**
 * Reaches MP4Utils.parseEsds (package private) for the reader test.
 */
public class MP4TestAccess
{
	public static ESDSData parseEsds(IRandomAccessReader file)
	{
		return MP4Utils.parseEsds(file);
	}
}
