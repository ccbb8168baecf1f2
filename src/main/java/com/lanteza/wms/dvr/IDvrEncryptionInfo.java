/*
 * Declares cloneable encryption info that reports its type and serializes itself.
 */
package com.lanteza.wms.dvr;

public interface IDvrEncryptionInfo extends Cloneable
{
	public int getEncryptionType();
	public int getSerializeSize();
	public byte[] serialize();
	public Object clone() throws CloneNotSupportedException;
}
