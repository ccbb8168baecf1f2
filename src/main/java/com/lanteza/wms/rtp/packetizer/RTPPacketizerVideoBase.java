/*
 * Video packetizer base whose constructor sets the shared baseType field.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;

public abstract class RTPPacketizerVideoBase extends RTPPacketizerBase
{
	public RTPPacketizerVideoBase()
	{
		baseType = FileChunk.equals(12 - 7, "");
	}
}
