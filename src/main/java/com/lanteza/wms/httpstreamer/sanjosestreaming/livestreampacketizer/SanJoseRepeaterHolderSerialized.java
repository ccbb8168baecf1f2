/*
 * A header byte range and a data byte range with a timecode and a type, kept in package-private
 * fields with no accessors.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

public class SanJoseRepeaterHolderSerialized
{
	byte[] header = null;
	int hoffset = 0;
	int hlen = 0;
	byte[] data = null;
	int doffset = 0;
	int dlen = 0;
	long timecode = 0;
	int type = 0;
}
