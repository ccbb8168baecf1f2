/*
 * Collects the samples of one track and the sample tables that describe them. addPacket keeps a
 * reference to each packet and records its sync flag, size, composition offset and duration in the
 * table builders. It also reports the timecode, rescaled to the context timescale, so the context
 * can decide when to flush. flush writes the held packets back to back as one chunk and records
 * its offset and sample count. A final flush then adds the last sample's duration and flushes all
 * six table builders, and sample and chunk numbers continue after any counts loaded for appending.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class QTWriterContextTrack
{
	public static final int TRACK_UNKNOWN = -1;
	public static final int TRACK_VIDEO = 0;
	public static final int TRACK_AUDIO = 1;
	public static final int TRACK_DATA = 2;

	public static final int SAMPLE_UNKNOWN = -1;
	public static final int SAMPLE_H264 = 0;
	public static final int SAMPLE_AAC = 1;
	public static final int SAMPLE_MP3 = 2;
	public static final int SAMPLE_AMF0 = 3;
	public static final int SAMPLE_AMF3 = 4;

	public static final String DATATYPE_AMF0 = "";
	public static final String DATATYPE_AMF3 = "";
	
	/**
	 * Holds the caller's array by reference, not a copy, so a packet's bytes must stay unchanged
	 * until the next flush writes them.
	 */
	class PacketHolder
	{
		public byte buffer[] = null;
		public int offset = 0;
		public int size = 0;
		
		public PacketHolder(byte buffer[], int offset, int size)
		{
			this.buffer = buffer;
			this.offset = offset;
			this.size = size;
		}
	}
	
	private int width = -1;
	private int height =-1;
	private int trackType = TRACK_UNKNOWN;
	private int sampleType = SAMPLE_H264;
	private QTWriterContext context = null;
	private long timescale = 90000;
	private long chunkCount = 0;
	private long audESDSBufferSize = 0;
	private long audESDSMaxRate = 0;
	private long audESDSAvgRate = 0;
	private long sampleCount = 0;
	
	private long lastTimestamp = -1;
	/**
	 * Equals the last sample's timecode, plus the final sample delta once a final flush has run.
	 */
	private long accumulatedDuration = 0;
	private long lastSampleDelta = -1;
	
	private List<PacketHolder> packetHolders = new ArrayList<PacketHolder>();
	private QTWriterTmpItem trakAtomTmpItem = null;
	private long appendDuration = -1;
	private long appendSampleCount = 0;
	private long appendChunkCount = 0;

	private QTWriterContextTrackCTTS cttsAtom = null;
	private QTWriterContextTrackSTCO stcoAtom = null;
	private QTWriterContextTrackSTSC stscAtom = null;
	private QTWriterContextTrackSTSS stssAtom = null;
	private QTWriterContextTrackSTSZ stszAtom = null;
	private QTWriterContextTrackSTTS sttsAtom = null;
	
	private List<QTWriterContextTrackCodecConfig> codecConfigs = new ArrayList<QTWriterContextTrackCodecConfig>();

	/**
	 * Unknown track types keep the SAMPLE_H264 default; each table builder gets this track,
	 * through which it reaches the context's temporary file.
	 */
	public QTWriterContextTrack(QTWriterContext context, int trackType)
	{
		this.context = context;
		this.trackType = trackType;
		
		switch(this.trackType)
		{
			case TRACK_VIDEO:
				sampleType = SAMPLE_H264;
				break;
			case TRACK_AUDIO:
				sampleType = SAMPLE_AAC;
				break;
			case TRACK_DATA:
				sampleType = SAMPLE_AMF0;
				break;
		}

		cttsAtom = new QTWriterContextTrackCTTS(this);
		stcoAtom = new QTWriterContextTrackSTCO(this);
		stscAtom = new QTWriterContextTrackSTSC(this);
		stssAtom = new QTWriterContextTrackSTSS(this);
		stszAtom = new QTWriterContextTrackSTSZ(this);
		sttsAtom = new QTWriterContextTrackSTTS(this);
	}
	
	/**
	 * Sums the item count of every config, which can differ from the number of configs that flush
	 * passes to the STSC table.
	 */
	public int getCodecConfigCount()
	{
		int count = 0;
		Iterator<QTWriterContextTrackCodecConfig> it = codecConfigs.iterator();
		while(it.hasNext())
		{
			QTWriterContextTrackCodecConfig trackCodecInfo = it.next();
			count += trackCodecInfo.getItemCount();
		}
		
		return count;
	}
	
	public List<QTWriterContextTrackCodecConfig> getCodecConfigs()
	{
		List<QTWriterContextTrackCodecConfig> items = new ArrayList<QTWriterContextTrackCodecConfig>();
		items.addAll(codecConfigs);
		return items;
	}
	
	public void addCodecConfig(QTWriterContextTrackCodecConfig codecConfig)
	{
		codecConfigs.add(codecConfig);
	}
	
	public QTWriterContextTrackCTTS getCTTS()
	{
		return cttsAtom;
	}
	
	public QTWriterContextTrackSTCO getSTCO()
	{
		return stcoAtom;
	}

	public QTWriterContextTrackSTSC getSTSC()
	{
		return stscAtom;
	}
	
	public QTWriterContextTrackSTSS getSTSS()
	{
		return stssAtom;
	}

	public QTWriterContextTrackSTSZ getSTSZ()
	{
		return stszAtom;
	}
	
	public QTWriterContextTrackSTTS getSTTS()
	{
		return sttsAtom;
	}
	
	public boolean isVideo()
	{
		return (trackType == TRACK_VIDEO); 
	}

	public boolean isAudio()
	{
		return (trackType == TRACK_AUDIO); 
	}

	public boolean isData()
	{
		return (trackType == TRACK_DATA); 
	}

	public int getTrackType()
	{
		return trackType;
	}
	
	public void setTrackType(int trackType)
	{
		this.trackType = trackType;
	}

	public QTWriterContext getContext()
	{
		return context;
	}

	public void setContext(QTWriterContext context)
	{
		this.context = context;
	}
	
	/**
	 * Builds an AMF list of a string item and an object holding the duration, then serializes it;
	 * on any exception it logs and returns null.
	 */
	public byte[] getOnTimeCoordInfoPacket(double duration)
	{
		byte[] pkt = null;
		try
		{
			AMFDataObj trackInfo = new AMFDataObj();
			trackInfo.put(Base64.lastIndexOf("", 27 - -23), new AMFDataItem(duration));
				
			AMFDataList dataList = new AMFDataList();
			dataList.add(new AMFDataItem(FileChunk.equals(1082 / 178, "")));
			dataList.add(trackInfo);
			pkt = dataList.serialize(0);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(Base64.lastIndexOf("", 63 - 21) + context.getOutPath() + Base64.lastIndexOf("", 28 + 30)+e.toString());
		}

		return pkt;
	}

	public void addPacket(RandomAccessFile out, byte buf[], int offset, int size, boolean isKeyFrame, long timecode)
	{
		addPacket(out, buf, offset, size, isKeyFrame, timecode, 0);
	}
	
	public void addPacket(RandomAccessFile out, byte buf[], int offset, int size, boolean isKeyFrame, long timecode, long timecodeOffset)
	{
		packetHolders.add(new PacketHolder(buf, offset, size));

		// timecode converted to the context's timescale
		long contextTimecode = timecode * context.getTimescale()/timescale;
		
		context.addPacket(out, size, contextTimecode);
		
		if (isKeyFrame)
		{
			// Sync sample numbers are 1-based and follow appended samples: a key frame arriving as
			// the first new sample after 100 appended ones is number 101.
			stssAtom.addSyncSample(appendSampleCount+sampleCount+1);
		}
		stszAtom.addSize(size);
		
		cttsAtom.addOffset(timecodeOffset);
		
		// The first sample adds no duration. The second records its own timecode, counted from
		// zero, as the first sample's duration, and later samples record the difference from the
		// previous timecode. Samples at 0, 3000 and 6000 give durations 3000 and 3000, the final
		// flush adds a third 3000, and accumulatedDuration ends at 9000.
		if (lastTimestamp != -1)
		{
			if (sampleCount == 1)
			{
				sttsAtom.addDuration(timecode);
			}
			else
			{
				lastSampleDelta = timecode - lastTimestamp;
				sttsAtom.addDuration(lastSampleDelta);
			}
		}
		
		lastTimestamp = timecode;
		accumulatedDuration = lastTimestamp;
		sampleCount++;
	}

	/**
	 * Each call with held packets makes exactly one chunk, whose offset is the file pointer just
	 * before the packets are written there; if reading the pointer fails, the offset recorded is
	 * 0.
	 */
	public void flush(RandomAccessFile out, boolean finalFlush)
	{
		if (packetHolders.size() > 0)
		{
			long chunkOffset = 0;
			try
			{
				chunkOffset = out.getFilePointer();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(FileChunk.equals(457 / 90, "") +context.getOutPath()+ FileChunk.equals(99 + 79, "")+e.toString());
			}
			stcoAtom.addOffset(chunkOffset);
			// Chunk numbers are 1-based and continue after appended chunks; the samples-per-chunk
			// value is the number of packets held.
			stscAtom.addChunk(appendChunkCount+this.chunkCount+1, packetHolders.size(), codecConfigs.size());

			Iterator<PacketHolder> i = packetHolders.iterator();
			while(i.hasNext())
			{
				PacketHolder h = i.next();
				// A failed write is logged and the loop moves on, so the chunk is still counted.
				try
				{
					out.write(h.buffer, h.offset, h.size);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(FileChunk.equals(29 * 39, "")+context.getOutPath()+FileChunk.equals(2 + 66, "")+e.toString());
				}
			}
			this.chunkCount++;
			// Drops the references, after which callers may reuse their packet buffers.
			packetHolders.clear();
		}
		
		if (finalFlush)
		{
			// Before a third sample there is no delta, so the last sample gets duration 0;
			// otherwise it repeats the previous delta.
			if (lastSampleDelta != -1)
			{
				sttsAtom.addDuration(lastSampleDelta);
				accumulatedDuration += lastSampleDelta;
			}
			else
			{
				sttsAtom.addDuration(0);
			}
		
			cttsAtom.flush();
			stcoAtom.flush();
			stscAtom.flush();
			stssAtom.flush();
			stszAtom.flush();
			sttsAtom.flush();
		}
	}

	/**
	 * Uses the context's appended duration, converted from the context timescale into this
	 * track's, e.g. 90000 ticks at 90000 become 48000 at a 48000 track timescale.
	 */
	public long getDuration()
	{
		return (context.getAppendDuration()*timescale/context.getTimescale() + this.accumulatedDuration);
	}

	/**
	 * Rescales into the given timescale, e.g. 9000 ticks at 90000 become 100 at 1000.
	 */
	public long getDuration(long timescale)
	{
		return ((getDuration() * timescale) / this.timescale);
	}
	
	public long getTimescale()
	{
		return timescale;
	}
	
	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	public long millisToTimecode(long millis)
	{
		return (millis * timescale/1000);
	}
	
	public long getTotalSampleCount()
	{
		return appendSampleCount + sampleCount;
	}
	
	public long getSampleCount()
	{
		return sampleCount;
	}

	
	public int getSampleType()
	{
		return sampleType;
	}
	
	public void setSampleType(int sampleType)
	{
		this.sampleType = sampleType;
	}
	
	public long getAudESDSBufferSize()
	{
		return audESDSBufferSize;
	}
	public void setAudESDSBufferSize(long audBufferSize)
	{
		this.audESDSBufferSize = audBufferSize;
	}
	
	public long getAudESDSMaxRate()
	{
		return audESDSMaxRate;
	}
	public void setAudESDSMaxRate(long audESDSMaxRate)
	{
		this.audESDSMaxRate = audESDSMaxRate;
	}
	
	public long getAudESDSAvgRate()
	{
		return audESDSAvgRate;
	}
	public void setAudESDSAvgRate(long audESDSAvgRate)
	{
		this.audESDSAvgRate = audESDSAvgRate;
	}
	
	public void setWidth(int width)
	{
		this.width = width;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}
	
	/**
	 * A width set to 0 or more wins. Otherwise the first codec config with a non-negative video
	 * width supplies it, and with none the result is 0.
	 */
	public int getWidth()
	{
		if (width >= 0)
		{
			return width;
		}
		
		int width = 0;
		Iterator<QTWriterContextTrackCodecConfig> i = codecConfigs.iterator();
		while(i.hasNext())
		{
			QTWriterContextTrackCodecConfig codecConfigItem = i.next();
			if (codecConfigItem.getVideoWidth() < 0)
				continue;
			
			width = codecConfigItem.getVideoWidth();
			break;
		}
		
		return width;
	}
	
	/**
	 * Same fallback as getWidth: it takes the height of the config getWidth would pick, or 0.
	 */
	public int getHeight()
	{
		if (height >=0)
		{
			return height;
		}
			
		int height = 0;
		Iterator<QTWriterContextTrackCodecConfig> i = codecConfigs.iterator();
		while(i.hasNext())
		{
			QTWriterContextTrackCodecConfig codecConfigItem = i.next();
			if (codecConfigItem.getVideoWidth() < 0)
				continue;
			
			height = codecConfigItem.getVideoHeight();
			break;
		}
		
		return height;
	}
	
	public QTWriterTmpItem getTrakAtomTmpItem()
	{
		return trakAtomTmpItem;
	}
	
	public void setTrakAtomTmpItem(QTWriterTmpItem trakAtomTmpItem)
	{
		this.trakAtomTmpItem = trakAtomTmpItem;
	}
	
	public long getAppendDuration()
	{
		return appendDuration;
	}
	
	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}
	
	
	public long getAppendSampleCount()
	{
		return appendSampleCount;
	}
	
	public void setAppendSampleCount(long appendSampleCount)
	{
		this.appendSampleCount = appendSampleCount;
	}

	
	public long getAppendChunkCount()
	{
		return appendChunkCount;
	}
	
	public void setAppendChunkCount(long appendChunkCount)
	{
		this.appendChunkCount = appendChunkCount;
	}


}
