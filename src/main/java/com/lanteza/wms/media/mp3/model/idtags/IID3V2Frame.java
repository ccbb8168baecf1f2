/*
 * An ID3v2 frame: map id string, size and serialization at an offset.
 */
package com.lanteza.wms.media.mp3.model.idtags;

public interface IID3V2Frame
{
	public String getMapIdStr();

	public int getSize();

	public int serialize(byte[] data, int offset);
}
