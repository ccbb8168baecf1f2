/*
 * Bytes come in through the write overloads, which either copy into blocks of blockSize bytes or
 * append the caller's array as a block. Bytes go out through toByteArray, toByteBuffer or
 * getBuffers. All three walk blocks and blockRanges together, and the two lists always grow index
 * for index, with size holding the sum of the used lengths. encrypt rewrites the same ranges in
 * place and covers only what was written before it is called.
 */
package com.lanteza.util;

import com.lanteza.wms.request.IRTMPEncrypt;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

// an output stream that gathers its bytes in a list of blocks (handed on without joining them);
// arrays written by reference become blocks of their own without a copy
public class FasterByteArrayOutputStream extends IFasterByteArrayOutputStream implements IFasterByteArrayWriteReference
{
	public static final int DEFAULT_BLOCKSIZE = 10240;

	private int blockSize = DEFAULT_BLOCKSIZE;
	private List<byte[]> blocks = new ArrayList<byte[]>();
	private List<int[]> blockRanges = new ArrayList<int[]>();	// offset and length used in each block
	private byte[] current = null;								// the block still being filled, last in the list
	private int size = 0;

	public FasterByteArrayOutputStream()
	{
	}

	public FasterByteArrayOutputStream(int blockSize)
	{
		// Block size is kept at 1 or more so the copy loop in write always makes progress.
		this.blockSize = Math.max(blockSize, 1);
	}

	public void write(int b)
	{
		// Only the low 8 bits of b are written.
		write(new byte[]{(byte)b}, 0, 1);
	}

	public void write(byte[] buf)
	{
		write(buf, 0, buf.length);
	}

	public void write(byte[] buf, int off, int len)
	{
		while (len > 0)
		{
			int[] range = current == null ? null : blockRanges.get(blockRanges.size() - 1);
			// A new block opens when none is open (at the start, after reset or after a write by
			// reference) or when the last block is full.
			if (range == null || range[1] >= current.length)
			{
				current = new byte[Math.max(blockSize, 1)];
				range = new int[]{0, 0};
				blocks.add(current);
				blockRanges.add(range);
			}
			// With a 10240-byte block holding 10000 bytes and len 500, 240 bytes go here and the
			// other 260 go into a fresh block.
			int count = Math.min(len, current.length - range[1]);
			System.arraycopy(buf, off, current, range[1], count);
			range[1] += count;
			off += count;
			len -= count;
			size += count;
		}
	}

	public void write(byte[] buf, int off, int len, boolean byReference)
	{
		if (!byReference)
		{
			write(buf, off, len);
			return;
		}
		// The caller's array itself becomes the block, so later changes to it show up in the
		// output and encrypt alters it.
		blocks.add(buf);
		blockRanges.add(new int[]{off, len});
		// Clearing current makes the next copying write open a new block instead of writing into
		// the caller's array.
		current = null;
		size += len;
	}

	public int write(byte[] buf, int off, int len, int startOffset, int sendType, int timestamp)
	{
		// startOffset, sendType and timestamp are not used, and all len bytes are reported as
		// written.
		write(buf, off, len);
		return len;
	}

	public int size()
	{
		return size;
	}

	public void reset()
	{
		// Only the lists are dropped, so arrays added by reference keep their contents.
		blocks.clear();
		blockRanges.clear();
		current = null;
		size = 0;
	}

	public byte[] toByteArray()
	{
		byte[] ret = new byte[size];
		int pos = 0;
		for (int i = 0; i < blocks.size(); i++)
		{
			int[] range = blockRanges.get(i);
			// Each block contributes its used range, in list order.
			System.arraycopy(blocks.get(i), range[0], ret, pos, range[1]);
			pos += range[1];
		}
		return ret;
	}

	public ByteBuffer toByteBuffer()
	{
		// Joins all blocks into one array first.
		return ByteBuffer.wrap(toByteArray());
	}

	public List<ByteBuffer> getBuffers()
	{
		List<ByteBuffer> ret = new ArrayList<ByteBuffer>();
		for (int i = 0; i < blocks.size(); i++)
		{
			int[] range = blockRanges.get(i);
			// Gives one buffer per block, each over that block's used range.
			ret.add(ByteBuffer.wrap(blocks.get(i), range[0], range[1]));
		}
		return ret;
	}

	// encrypts all bytes written so far, in place and in order
	public void encrypt(IRTMPEncrypt rtmpEncrypt, boolean doEncrypt)
	{
		// Nothing changes when encryption is off or no encryptor is given.
		if (!doEncrypt || rtmpEncrypt == null)
			return;
		for (int i = 0; i < blocks.size(); i++)
		{
			int[] range = blockRanges.get(i);
			rtmpEncrypt.encrypt(blocks.get(i), range[0], range[1]);
		}
	}
}
