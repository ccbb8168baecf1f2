/*
 * Reads table fields through FastBufferBase and narrows each to int, keeping the low 32 bits.
 */
package com.lanteza.util;

public class FastIntDirect extends FastBufferBase implements IFastIntBuffer
{
	public int get(int index, int field)
	{
		return (int)getValue(index, field);
	}
}
