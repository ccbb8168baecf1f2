/*
 * Positions on one sample of a track and exposes its decode time, file offset, size, sample
 * description and composition offset, all computed from the stbl tables. The constructor sums the
 * stts counts into sampleCount and moves to sample 0. moveToSample and sampleToTimecode keep
 * cached table positions, so walking forward resumes where the last lookup stopped, and a move
 * backwards restarts that scan from the first entry. Key frame queries read stss, and a track
 * without stss treats every sample as a key frame.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

/**
 * A cursor over the samples of one track. It walks the sample tables of the track's stbl:
 * stts (decode time), stsc and stco (chunk and file offset), stsz (size), stss (key frames)
 * and ctts (composition offset). Samples are numbered from 0.
 */
public class QTMediaCursor
{
	QTAtomtrak trak = null;
	QTAtomstbl stbl = null;
	/**
	 * Clamped to at least 1 so the millisecond conversions never divide by zero.
	 */
	long timescale = 1;
	long sampleCount = 0;

	long sample = 0;
	boolean atEnd = false;
	long timecode = 0;
	long fileLoc = 0;
	long size = 0;
	long sampleDesc = 0;
	long ctts = 0;
	/**
	 * Chunk of the previous lookup; -1 before the first one.
	 */
	long lastChunk = -1;

	// table entries reached by the last lookups, so that moving on sample by sample doesn't rescan the tables
	int sttsIndex = 0;
	long sttsBefore = 0;
	long sttsTime = 0;
	int stscIndex = 0;
	long stscBefore = 0;
	int cttsIndex = 0;
	long cttsBefore = 0;

	public QTMediaCursor(QTAtomtrak trak)
	{
		this.trak = trak;
		if (trak != null && trak.getMdiaAtom() != null && trak.getMdiaAtom().getMinfAtom() != null)
		{
			stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
			timescale = Math.max(trak.getMdiaAtom().getTimescale(), 1);
		}
		// sampleCount comes only from stts: without it the track has zero samples, moveToSample(0)
		// fails and the cursor starts at its end.
		IFastIntBuffer stts = stbl == null ? null : stbl.getTimeToSample();
		if (stts != null)
		{
			for (int i = 0; i < stts.size(); i++)
				sampleCount += stts.get(i, QTAtomstbl.TIMETOSAMPLE_COUNT);
		}
		atEnd = !moveToSample(0);
	}

	public long getSampleCount()
	{
		return sampleCount;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public long getSample()
	{
		return sample;
	}

	public boolean isAtEnd()
	{
		return atEnd;
	}

	public void setAtEnd(boolean atEnd)
	{
		this.atEnd = atEnd;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public long getFileLoc()
	{
		return fileLoc;
	}

	public long getSize()
	{
		return size;
	}

	public long getSampleDesc()
	{
		return sampleDesc;
	}

	public long getCTTS()
	{
		return ctts;
	}

	public boolean isValidSample(long sampleNumber)
	{
		return sampleNumber >= 0 && sampleNumber < sampleCount;
	}

	/**
	 * Moves to the sample and reads its time, file location, size, sample description and composition offset.
	 * @return false if there is no such sample
	 */
	public boolean moveToSample(long sampleNumber)
	{
		if (!isValidSample(sampleNumber))
			return false;

		// The old position is kept so that a sample directly after it in the same chunk gets the
		// old offset plus the old size, with no table walk.
		long lastSample = sample;
		long lastFileLoc = fileLoc;
		long lastSize = size;
		sample = sampleNumber;
		timecode = sampleToTimecode(sampleNumber);
		size = sampleSize(sampleNumber);

		// stsc: chunks from firstChunk on hold samplesPerChunk samples each, up to the next entry's firstChunk
		IFastIntBuffer stsc = stbl.getSampleToChunk();
		IFastLongBuffer stco = stbl.getChunkOffsets();
		long chunk = 0;
		long firstSampleOfChunk = 0;
		sampleDesc = 0;
		if (stsc != null && stco != null)
		{
			// A sample before the cached run forces the stsc scan to start again from the first
			// entry.
			if (sampleNumber < stscBefore)
			{
				stscIndex = 0;
				stscBefore = 0;
			}
			for (; stscIndex < stsc.size(); stscIndex++)
			{
				int i = stscIndex;
				long firstChunk = stsc.get(i, QTAtomstbl.SAMPLETOCHUNK_FIRSTCHUNK) - 1;
				long perChunk = Math.max(stsc.get(i, QTAtomstbl.SAMPLETOCHUNK_SAMPLESPERCHUNK), 1);
				// The last entry runs to the end of the track; Long.MAX_VALUE / perChunk keeps the
				// product in samplesInRun from overflowing.
				long nextFirstChunk = i + 1 < stsc.size() ? stsc.get(i + 1, QTAtomstbl.SAMPLETOCHUNK_FIRSTCHUNK) - 1 : Long.MAX_VALUE / perChunk;
				long samplesInRun = (nextFirstChunk - firstChunk) * perChunk;
				sampleDesc = stsc.get(i, QTAtomstbl.SAMPLETOCHUNK_SAMPLEDESCRIPTION) - 1;
				// E.g. rows (1,10,1) and (3,5,1): chunks 0 and 1 hold 20 samples, so sample 23
				// moves stscBefore to 20 and then lands in chunk 2 + 3/5 = 2, whose first sample
				// is 20.
				if (sampleNumber - stscBefore < samplesInRun)
				{
					chunk = firstChunk + (sampleNumber - stscBefore) / perChunk;
					firstSampleOfChunk = stscBefore + (chunk - firstChunk) * perChunk;
					break;
				}
				stscBefore += samplesInRun;
			}
			if (chunk == lastChunk && sampleNumber == lastSample + 1)
				fileLoc = lastFileLoc + lastSize;
			else
			{
				// The offset is the chunk's stco entry plus the sizes of the earlier samples in
				// that chunk, e.g. chunk 2's offset plus samples 20 to 22 for sample 23; a chunk
				// past stco gives base 0.
				fileLoc = chunk < stco.size() ? stco.get((int)chunk, 0) : 0;
				for (long s = firstSampleOfChunk; s < sampleNumber; s++)
					fileLoc += sampleSize(s);
			}
			lastChunk = chunk;
		}

		// Stays 0 without ctts or when the sample lies past all its runs.
		ctts = 0;
		IFastIntBuffer cttsValues = stbl.getCttsValues();
		if (cttsValues != null)
		{
			if (sampleNumber < cttsBefore)
			{
				cttsIndex = 0;
				cttsBefore = 0;
			}
			for (; cttsIndex < cttsValues.size(); cttsIndex++)
			{
				long count = cttsValues.get(cttsIndex, QTAtomstbl.CTTS_COUNT);
				if (sampleNumber < cttsBefore + count)
				{
					ctts = cttsValues.get(cttsIndex, QTAtomstbl.CTTS_DURATION);
					break;
				}
				cttsBefore += count;
			}
		}
		return true;
	}

	/**
	 * Read as unsigned 32-bit; without a size table, or past its end, the fixed stsz size is used.
	 */
	long sampleSize(long sampleNumber)
	{
		IFastIntBuffer sizes = stbl.getSampleSizes();
		if (sizes == null || sampleNumber >= sizes.size())
			return stbl.getSampleSize();
		return sizes.get((int)sampleNumber, 0) & 0xffffffffL;
	}

	/**
	 * The decode time of the sample in the media timescale.
	 */
	public long sampleToTimecode(long sampleNumber)
	{
		// Adds count*duration for every run before the sample's run, then its place inside that
		// run; e.g. runs (10,1000),(5,500) give sample 12 the time 10000 + 2*500 = 11000.
		IFastIntBuffer stts = stbl == null ? null : stbl.getTimeToSample();
		if (stts == null)
			return 0;
		if (sampleNumber < sttsBefore)
		{
			sttsIndex = 0;
			sttsBefore = 0;
			sttsTime = 0;
		}
		for (; sttsIndex < stts.size(); sttsIndex++)
		{
			long count = stts.get(sttsIndex, QTAtomstbl.TIMETOSAMPLE_COUNT);
			long duration = stts.get(sttsIndex, QTAtomstbl.TIMETOSAMPLE_DURATION);
			if (sampleNumber < sttsBefore + count)
				return sttsTime + (sampleNumber - sttsBefore) * duration;
			sttsTime += count * duration;
			sttsBefore += count;
		}
		// Past the last run the total duration is returned and the cache is reset, so the next
		// lookup scans from the start.
		sttsIndex = 0;
		sttsBefore = 0;
		long time = sttsTime;
		sttsTime = 0;
		return time;
	}

	/**
	 * The last sample that starts at or before the timecode (media timescale); -1 if the track has no samples.
	 */
	public long timecodeToSample(long tc)
	{
		// Runs (10,1000),(5,500) map tc 11250 to 10 + 1250/500 = 12; a time past the end gives the
		// last sample and a negative time gives sample 0.
		IFastIntBuffer stts = stbl == null ? null : stbl.getTimeToSample();
		if (stts == null || sampleCount == 0)
			return -1;
		long time = 0;
		long before = 0;
		for (int i = 0; i < stts.size(); i++)
		{
			long count = stts.get(i, QTAtomstbl.TIMETOSAMPLE_COUNT);
			long duration = stts.get(i, QTAtomstbl.TIMETOSAMPLE_DURATION);
			if (tc < time + count * duration)
				return before + (duration > 0 ? Math.max(tc - time, 0) / duration : 0);
			time += count * duration;
			before += count;
		}
		return sampleCount - 1;
	}

	public long timecodeToTimeMillis(long tc)
	{
		// Integer division truncates, e.g. tc 1001 at timescale 90000 gives 11 ms, so a round trip
		// through timeMillisToTimecode can lose units.
		return (tc * 1000) / timescale;
	}

	public long timeMillisToTimecode(long timeMillis)
	{
		return (timeMillis * timescale) / 1000;
	}

	public long getTimeMillis()
	{
		return timecodeToTimeMillis(timecode);
	}

	public int getCTTSMillis()
	{
		return (int)((ctts * 1000) / timescale);
	}

	/**
	 * Binary search over the stss entries turned 0-based, so it depends on stss being in ascending
	 * order; with no stss every sample is a key frame.
	 */
	public boolean isKeyFrame(long sampleNumber)
	{
		IFastLongBuffer sync = stbl == null ? null : stbl.getSyncSamples();
		if (sync == null)
			return true;
		int low = 0;
		int high = sync.size() - 1;
		while (low <= high)
		{
			int mid = (low + high) >>> 1;
			long keySample = sync.get(mid, 0) - 1;
			if (keySample == sampleNumber)
				return true;
			if (keySample < sampleNumber)
				low = mid + 1;
			else
				high = mid - 1;
		}
		return false;
	}

	public int getKeyFrameCount()
	{
		IFastLongBuffer sync = stbl == null ? null : stbl.getSyncSamples();
		// Without stss the count is the sample count, and getKeyFrameSample maps index i to sample
		// i.
		return sync == null ? (int)sampleCount : sync.size();
	}

	public long getKeyFrameSample(int index)
	{
		IFastLongBuffer sync = stbl == null ? null : stbl.getSyncSamples();
		return sync == null ? index : sync.get(index, 0) - 1;
	}

	/**
	 * The key frame for a sample: mode 1 the one at or before it, 2 the one at or after it, 3 the nearest.
	 */
	public long findKeySample(long sampleNumber, int mode)
	{
		// Keeps the last key frame at or before the sample and stops at the first one at or after
		// it, so an exact key frame is both. A missing side falls back to the other, and any mode
		// other than 1 or 2 picks the nearest, with ties going earlier; e.g. keys 0 and 30 give 0
		// for sample 15 and 30 for sample 16. With no key frames, or an invalid sample, the result
		// is -1.
		if (!isValidSample(sampleNumber))
			return -1;
		int count = getKeyFrameCount();
		long before = -1;
		long after = -1;
		for (int i = 0; i < count; i++)
		{
			long keySample = getKeyFrameSample(i);
			if (keySample <= sampleNumber)
				before = keySample;
			if (keySample >= sampleNumber)
			{
				after = keySample;
				break;
			}
		}
		if (mode == 1)
			return before >= 0 ? before : after;
		if (mode == 2)
			return after >= 0 ? after : before;
		if (before < 0 || after < 0)
			return before >= 0 ? before : after;
		return (sampleNumber - before) <= (after - sampleNumber) ? before : after;
	}

	/**
	 * Sums the sizes one sample at a time, so the cost grows with the sample count.
	 */
	public long getTotalTrackSize()
	{
		long total = 0;
		for (long s = 0; s < sampleCount; s++)
			total += sampleSize(s);
		return total;
	}
}
