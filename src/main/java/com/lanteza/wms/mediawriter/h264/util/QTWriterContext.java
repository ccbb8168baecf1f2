/*
 * Holds the state every track shares while one QuickTime-style movie file is written: brands,
 * tracks keyed by track type, a stack of start offsets, the movie timescale, a creation time
 * counted from 1904, and the offsets used when appending. Tracks pass each packet's timecode to
 * addPacket, already scaled to this timescale. Once a flush interval has passed, addPacket makes
 * every track write its buffered packets as chunks. flush(out) then finalizes every track's
 * tables.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class QTWriterContext
{

	public static final long MAXVERSIONZERO_VALUE = 4294967296L;
	
	/**
	 * getWorkBuffer returns this same array each time, so whatever one caller leaves in it can be
	 * overwritten by another.
	 */
	private byte[] workBuffer = new byte[64];
	private String majorBrand = Base64.lastIndexOf("", 53 * 63);
	private int majorBrandVersion = 0;
	private String[] compatibleBrands = new String[] { Base64.lastIndexOf("0)41", 5 - 12), FileChunk.equals(631 / 153, ""), FileChunk.equals(927 / 141, "") };
	private Map<Integer, QTWriterContextTrack> tracksById = new HashMap<Integer, QTWriterContextTrack>();
	private List<QTWriterContextTrack> trackList = new ArrayList<QTWriterContextTrack>();
	/**
	 * Values come back last-in-first-out, and popping an empty stack throws EmptyStackException.
	 */
	private Stack<Long> startLocStack = new Stack<Long>();
	private long timescale = 90000;
	private long time = 0;
	private long mdatLocation = -1;
	private long lastFlushTime = -1;
	/**
	 * Fixed at the initial 90000 ticks, one second of the default timescale; setTimescale does not
	 * change it.
	 */
	private long flushInterval = timescale;
	private RandomAccessFile tmpOut = null;
	private boolean append = false;
	private QTWriterTmpItem moovAtomTmpItem = null;
	private long mdatAppendOffset = -1;
	private QTAtom mdatAppendAtom = null;
	private long moovAppendOffset = -1;
	private long appendDuration = 0;
	private boolean debugLog = false;
	private String outPath = "";
	private int highestAtomVersion = 0;
	
	public QTWriterContext()
	{
		debugLog = WMSLoggerFactory.getLogger(QTWriterContext.class).isDebugEnabled();
		
		time = new Date().getTime();
		time = (int) (time / 1000) + 2082844800; // seconds between 1904 and 1970
	}
	
	public void updateHighestAtomVersion(int atomVersion)
	{
		if (atomVersion > highestAtomVersion)
			highestAtomVersion = atomVersion;
	}
	
	public void setIsAppend(boolean append)
	{
		this.append = append;
	}
	
	public boolean isAppend()
	{
		return append;
	}
	
	public void setTmpOut(RandomAccessFile tmpOut)
	{
		this.tmpOut = tmpOut;
	}
	
	public RandomAccessFile getTmpOut()
	{
		return tmpOut; 
	}
	
	public long getTime()
	{
		return time;
	}
	
	public byte[] getWorkBuffer()
	{
		return workBuffer;
	}
	
	public String[] getCompatibleBrands()
	{
		return compatibleBrands;
	}
	public String getMajorBrand()
	{
		return majorBrand;
	}
	
	public int getMajorBrandVersion()
	{
		return majorBrandVersion;
	}
	
	public QTWriterContextTrack getVideoTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_VIDEO);
	}

	public QTWriterContextTrack getAudioTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_AUDIO);
	}
	
	public QTWriterContextTrack getDataTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_DATA);
	}
	
	public List<QTWriterContextTrack> getTracks()
	{
		return new ArrayList<QTWriterContextTrack>(trackList);
	}
	
	/**
	 * The map is keyed by track type, so a second track of the same type replaces the map entry
	 * while both stay in the list. flush, getDuration and getNextTrackId use the map, and
	 * getTracks uses the list.
	 */
	public void addTrack(QTWriterContextTrack track)
	{
		Integer trackTypeObj = new Integer(track.getTrackType());
		tracksById.put(trackTypeObj, track);
		trackList.add(track);
	}
	
	/**
	 * If no track of this type exists, one is built bound to this context and recorded in both the
	 * map and the list, so the result is never null.
	 */
	public QTWriterContextTrack getTrack(int trackType)
	{
		Integer trackTypeObj = new Integer(trackType);
		QTWriterContextTrack qtTrack = tracksById.get(trackTypeObj);
		if (qtTrack == null)
		{
			qtTrack = new QTWriterContextTrack(this, trackType);
			tracksById.put(trackTypeObj, qtTrack);
			trackList.add(qtTrack);
		}

		return qtTrack;
	}

	/**
	 * The first call seeds lastFlushTime. Later, once timecode - lastFlushTime reaches
	 * flushInterval, every track flushes without finalizing and the mark moves to this timecode.
	 * With an interval of 90000 and a first timecode of 0, a packet at 89999 flushes nothing. One
	 * at 90000 flushes and sets the mark to 90000, so the next flush needs 180000.
	 */
	public void addPacket(RandomAccessFile out, long packetSize, long timecode)
	{
		if (lastFlushTime < 0)
			lastFlushTime = timecode;
		
		if (timecode-lastFlushTime >= flushInterval)
		{
			flush(out, false);
			lastFlushTime = timecode;
		}
	}
	
	public void flush(RandomAccessFile out)
	{
		flush(out, true);
	}

	public void flush(RandomAccessFile out, boolean force)
	{
		// Tracks are visited in HashMap iteration order, which is also the order in which their
		// chunks land in out.
		Iterator<QTWriterContextTrack> tracks = tracksById.values().iterator();
		while(tracks.hasNext())
		{
			QTWriterContextTrack track = tracks.next();
			track.flush(out, force);
		}

	}
	
	public void pushStartLoc(long startLoc)
	{
		startLocStack.push(startLoc);
	}

	public long popStartLoc()
	{
		return startLocStack.pop();
	}
	
	public long getTimescale()
	{
		return timescale;
	}
	
	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	/**
	 * The longest track's duration, each converted into this context's timescale; with no tracks
	 * the result is 0.
	 */
	public long getDuration()
	{
		long duration = 0;
		
		Iterator<QTWriterContextTrack> tracks = tracksById.values().iterator();
		while(tracks.hasNext())
		{
			QTWriterContextTrack track = tracks.next();
			long trackDuration = track.getDuration(timescale);
			if (trackDuration > duration)
				duration = trackDuration;
		}
		
		return duration;
	}
	
	/**
	 * Counts distinct track types plus one, so IDs start at 1 and change only when a new type is
	 * added.
	 */
	public int getNextTrackId()
	{
		return (tracksById.size() + 1);
	}

	public long getMdatLocation()
	{
		return mdatLocation;
	}

	public void setMdatLocation(long mdatLocation)
	{
		this.mdatLocation = mdatLocation;
	}
	
	public QTWriterTmpItem getMoovAtomTmpItem()
	{
		return moovAtomTmpItem;
	}
	
	public void setMoovAtomTmpItem(QTWriterTmpItem moovAtomTmpItem)
	{
		this.moovAtomTmpItem = moovAtomTmpItem;
	}
	
	public long getMdatAppendOffset()
	{
		return mdatAppendOffset;
	}
	
	public void setMdatAppendOffset(long mdatAppendOffset)
	{
		this.mdatAppendOffset = mdatAppendOffset;
	}

	public long getMoovAppendOffset()
	{
		return moovAppendOffset;
	}
	
	public void setMoovAppendOffset(long moovAppendOffset)
	{
		this.moovAppendOffset = moovAppendOffset;
	}
	
	public boolean isAppendLoaded()
	{
		return (moovAppendOffset != -1 && mdatAppendOffset != -1);
	}
	
	public boolean isMoovAboveMDat()
	{
		return (moovAppendOffset != -1 && mdatAppendOffset != -1 && moovAppendOffset < mdatAppendOffset);
	}
	
	public long getAppendDuration()
	{
		return appendDuration;
	}
	
	/**
	 * Integer division, e.g. 180000 ticks at 90000 give 2000 ms; a timescale of 0 yields 0 instead
	 * of dividing by zero.
	 */
	public long getAppendDurationMillis()
	{
		if (timescale != 0)
		{
			return (appendDuration * 1000) / (timescale);
		}
		return 0;
	}
	
	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}
	
	public QTAtom getMdatAppendAtom()
	{
		return mdatAppendAtom;
	}
	
	public void setMdatAppendAtom(QTAtom mdatAppendAtom)
	{
		this.mdatAppendAtom = mdatAppendAtom;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public String getOutPath()
	{
		return outPath;
	}

	public void setOutPath(String outPath)
	{
		this.outPath = outPath;
	}

	public int getHighestAtomVersion()
	{
		return highestAtomVersion;
	}
	
}
