/*
 * Collects per-sample values for one track while fragments are parsed, with one list entry per
 * sample or per chunk, and on flush turns them into the byte tables the stbl atom reads. Durations
 * and composition offsets are run-length encoded into count/value pairs. Sizes become one 4-byte
 * entry per sample, chunks become stsc rows numbered from 1, and chunk offsets become 8-byte
 * entries. getSamplesSize lets a moof place each track fragment after the bytes of the one before
 * it, so sizes must be added before that call.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.ArrayList;
import java.util.List;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

/**
 * The samples of one track gathered from all the fragments (moof/traf/trun) of a fragmented file;
 * flush writes them into the track's sample tables in the layout of stts, stsz, stss, stsc, stco and ctts.
 */
public class QTFragmentTrakData
{
	long currentSample = 0;
	List<Integer> timeToSample = new ArrayList<Integer>();
	List<Integer> sampleSizes = new ArrayList<Integer>();
	/**
	 * Zero-based sample numbers; flush adds 1 to each because stss counts from 1.
	 */
	List<Long> syncSamples = new ArrayList<Long>();
	List<Integer> ctts = new ArrayList<Integer>();
	/**
	 * Each entry is {samplesInChunk, sampleDescriptionIndex}, one per chunk in order.
	 */
	List<int[]> chunks = new ArrayList<int[]>();
	List<Long> chunkFileOffsets = new ArrayList<Long>();

	public long getCurrentSample()
	{
		return currentSample;
	}

	public void incCurrentSample(int count)
	{
		currentSample += count;
	}

	public void addTimeToSample(int duration)
	{
		timeToSample.add(duration);
	}

	public void addSampleSize(int size)
	{
		sampleSizes.add(size);
	}

	public void addSyncSample(long sample)
	{
		syncSamples.add(sample);
	}

	public void addCTTS(int offset)
	{
		ctts.add(offset);
	}

	public void addChunk(int sampleCount, int sampleDescriptionIndex)
	{
		chunks.add(new int[]{sampleCount, sampleDescriptionIndex});
	}

	public void addChunkFileOffset(long fileOffset)
	{
		chunkFileOffsets.add(fileOffset);
	}

	long getSamplesSize(long firstSample, int count)
	{
		long size = 0;
		// Stops at the last recorded size, so a range past the end counts only what exists; e.g.
		// firstSample 8 and count 5 with 10 sizes sums samples 8 and 9.
		for (long i = firstSample; i < firstSample + count && i < sampleSizes.size(); i++)
			size += sampleSizes.get((int)i);
		return size;
	}

	public void flush(QTAtomstbl stbl)
	{
		// With no samples the track's existing tables are left untouched.
		if (sampleSizes.isEmpty())
			return;

		stbl.setTimeToSample(intTable(runs(timeToSample), 8));

		byte[] sizes = new byte[sampleSizes.size() * 4];
		for (int i = 0; i < sampleSizes.size(); i++)
			BufferUtils.intToByteArray(sampleSizes.get(i), sizes, i * 4, 4);
		// A fixed size of 0 makes readers fall back to the per-sample table set next.
		stbl.setSampleSize(0);
		stbl.setSampleSizes(intTable(sizes, 4));

		byte[] stsc = new byte[chunks.size() * 12];
		for (int i = 0; i < chunks.size(); i++)
		{
			// Every chunk gets its own row whose first chunk is i+1, since stsc counts from 1;
			// equal neighbouring rows are not merged.
			BufferUtils.intToByteArray(i + 1, stsc, i * 12, 4);
			BufferUtils.intToByteArray(chunks.get(i)[0], stsc, i * 12 + 4, 4);
			BufferUtils.intToByteArray(chunks.get(i)[1], stsc, i * 12 + 8, 4);
		}
		stbl.setSampleToChunk(intTable(stsc, 12));

		byte[] stco = new byte[chunkFileOffsets.size() * 8];
		for (int i = 0; i < chunkFileOffsets.size(); i++)
			BufferUtils.longToByteArray(chunkFileOffsets.get(i), stco, i * 8, 8);
		stbl.setChunkOffsets(longTable(stco, 8));

		if (!syncSamples.isEmpty())
		{
			byte[] stss = new byte[syncSamples.size() * 4];
			for (int i = 0; i < syncSamples.size(); i++)
				BufferUtils.longToByteArray(syncSamples.get(i) + 1, stss, i * 4, 4);
			stbl.setSyncSamples(longTable(stss, 4));
		}

		// A ctts table is set only when some offset is non-zero, so a track without reordering
		// keeps none and the cursor reports offset 0.
		boolean hasCTTS = false;
		for (int offset : ctts)
			hasCTTS |= offset != 0;
		if (hasCTTS)
			stbl.setCttsValues(intTable(runs(ctts), 8));
	}

	/**
	 * Merges neighbouring equal values into {count, value} pairs of two 4-byte ints; e.g.
	 * 1000,1000,1000,500 gives (3,1000),(1,500) in 16 bytes. An empty list gives an empty array.
	 */
	static byte[] runs(List<Integer> values)
	{
		List<int[]> runs = new ArrayList<int[]>();
		for (int value : values)
		{
			if (!runs.isEmpty() && runs.get(runs.size() - 1)[1] == value)
				runs.get(runs.size() - 1)[0]++;
			else
				runs.add(new int[]{1, value});
		}
		byte[] bytes = new byte[runs.size() * 8];
		for (int i = 0; i < runs.size(); i++)
		{
			BufferUtils.intToByteArray(runs.get(i)[0], bytes, i * 8, 4);
			BufferUtils.intToByteArray(runs.get(i)[1], bytes, i * 8 + 4, 4);
		}
		return bytes;
	}

	/**
	 * Rows are entrySize bytes with a data size of 4, while longTable uses the whole row as its
	 * data size.
	 */
	static IFastIntBuffer intTable(byte[] data, int entrySize)
	{
		IFastIntBuffer table = new FastIntDirect();
		table.setEntrySize(entrySize);
		table.setDataSize(4);
		table.setData(data);
		return table;
	}

	static IFastLongBuffer longTable(byte[] data, int entrySize)
	{
		IFastLongBuffer table = new FastLongDirect();
		table.setEntrySize(entrySize);
		table.setDataSize(entrySize);
		table.setData(data);
		return table;
	}
}
