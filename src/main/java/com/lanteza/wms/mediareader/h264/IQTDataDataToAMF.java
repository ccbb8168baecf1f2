package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

/**
 * Turns the bytes of a data track sample into AMF data; null keeps the sample as it is.
 */
public interface IQTDataDataToAMF
{
	public byte[] dataDataToAMF(QTAtomtrak trak, byte buff[], int offset, int len);
}
