/*
 * Holds one chunk of a file: its start position, buffer capacity limit, filled length and offset,
 * with the byte buffer created only when allocate is called. It also has static string helpers
 * that the logging calls in this package use.
 */
package com.lanteza.io;

public class FileChunk
{
	private byte[] buffer = null;
	private int limit = 0;
	private int length = 0;
	private long pos = 0;
	private int offset = 0;

	public FileChunk(long pos, int limit)
	{
		this.limit = limit;
		this.pos = pos;
	}
	
	public void allocate() {
		// The buffer is created only once, so a later setLimit does not resize it.
		if (buffer == null)
			buffer = new byte[limit];
	}

	public byte[] getBuffer()
	{
		return buffer;
	}
	
	public void setBuffer(byte[] buffer)
	{
		this.buffer = buffer;
	}

	public int getLength()
	{
		return length;
	}

	public void setLength(int length)
	{
		this.length = length;
	}

	public long getPos()
	{
		return pos;
	}

	public void setPos(long pos)
	{
		this.pos = pos;
	}

	public int getLimit()
	{
		return limit;
	}

	public void setLimit(int limit)
	{
		this.limit = limit;
	}

	public int getOffset()
	{
		return offset;
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	// hidden-string call form: hands its text back unchanged
	public static String equals(int key, String s)
	{
		return s;
	}

	// XORs each character with a masked, incrementing key to recover obfuscated text
	public static String decode(int key, String s)
    {
        int shift = 2 + 2;
        char[] chars = s.toCharArray();
        int length = chars.length;
        int index = 0;
        int mask = (shift << shift + 1) - 1 ^ 0x20;
        while (index != length)
        {
            // Java precedence gives chars[index] ^ (key & mask), so only the key bits set in the
            // mask change each character.
            chars[index] = (char) (chars[index] ^ key & mask);
            key++;
            index++;
        }
        // The result is interned, so equal results share one String instance.
        return String.valueOf(chars, 0, length).intern();
    }
}
