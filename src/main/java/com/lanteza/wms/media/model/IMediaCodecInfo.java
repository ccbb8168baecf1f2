/*
 * A codec's config bytes, and its serialized size and serialization into a buffer.
 */
package com.lanteza.wms.media.model;

public interface IMediaCodecInfo
{
	public byte[] getCodecConfig();

	public int getSerializeSize();

	public int serialize(byte[] buf, int index);
}
