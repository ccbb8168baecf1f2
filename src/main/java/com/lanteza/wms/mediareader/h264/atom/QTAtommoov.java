/*
 * Top-level container that keeps the file's track atoms in list order and, separately, by track
 * ID, along with an optional udta atom and PlayReady media info. Typed lookups match each track's
 * minf type against fixed audio, video or data type sets and pick the match at a given index. They
 * then drop it when its stbl atom rejects the format, while a track whose atom chain cannot be
 * walked is returned unchanged. addTrak and putTrack fill the list and the map independently, so a
 * track must be given to both to be found both ways.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QTAtommoov extends QTAtom
{
	public static final String MINFTYPES_AUDIO[] = { FileChunk.equals(37, "") };
	public static final String MINFTYPES_VIDEO[] = { FileChunk.equals(4, "") };
	public static final String MINFTYPES_DATA[] = { FileChunk.equals(645, ""), Base64.lastIndexOf("", 106) };

	List<QTAtomtrak> tracks = new ArrayList<QTAtomtrak>();
	/**
	 * Filled only by putTrack; removeTrak does not touch it.
	 */
	Map<Integer, QTAtomtrak> tracksById = new HashMap<Integer, QTAtomtrak>();
	QTAtomudta udtaAtom = null;
	PlayReadyMediaInfo playReadyInfo = null;
	
	public QTAtommoov(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommoov(QTAtom src)
	{
		super(src.type, src.offset, src.size, src.headerSize);
	}
	
	public void putTrack(int trackID, QTAtomtrak trak)
	{
		// A repeated track ID replaces the earlier entry.
		tracksById.put(new Integer(trackID), trak);
	}

	public QTAtomtrak getTrackById(int trackID)
	{
		return tracksById.get(new Integer(trackID));
	}

	public void addTrak(QTAtomtrak trak)
	{
		tracks.add(trak);
	}

	public QTAtomtrak removeTrak(int index)
	{
		// Later tracks shift down one index; an out-of-range index throws from the list.
		return tracks.remove(index);
	}

	public QTAtomtrak getTrak(int index)
	{
		// Indexes past the end give null, but a negative index still throws from the list.
		if (index < tracks.size())
			return tracks.get(index);
		return null;
	}

	public int getTrakCount()
	{
		return tracks.size();
	}

	public QTAtomudta getUdtaAtom()
	{
		return udtaAtom;
	}
	
	public void setUdtaAtom(QTAtomudta udtaAtom)
	{
		this.udtaAtom = udtaAtom;
	}

	/**
	 * Index counts from zero among matching, non-null tracks in list order. When it is beyond the
	 * matches or negative, the last match is returned, and null only when nothing matches; e.g.
	 * with matches at list positions 1 and 3, index 0 gives position 1, while index 1 and index 5
	 * both give position 3.
	 */
	public QTAtomtrak getTrackByMinf(String minfTypes[], int index)
	{
		Set<String> minfTypesSet = new HashSet<String>();
		
		for(int i=0; i<minfTypes.length; i++)
			minfTypesSet.add(minfTypes[i]);
		
		QTAtomtrak qtatomtrak = null;
		int pos = 0;
		Iterator<QTAtomtrak> trackIter = tracks.iterator();
		while(trackIter.hasNext())
		{
			QTAtomtrak track = trackIter.next();
	        if (track == null)
	        	continue;
	    	if (!minfTypesSet.contains(track.getMinfType()))
	    		continue;
	    	qtatomtrak = track;
    			if (index == pos)
    				break;
    			pos++;
		}
		return qtatomtrak;
	}

	/**
	 * Counts non-null tracks whose minf type is in the given set; a type listed twice still counts
	 * each track once.
	 */
	public int getTrackCountByMinf(String minfTypes[])
	{
		int count = 0;

		Set<String> minfTypesSet = new HashSet<String>();
		
		for(int i=0; i<minfTypes.length; i++)
			minfTypesSet.add(minfTypes[i]);
		
		Iterator<QTAtomtrak> trackIter = tracks.iterator();
		while(trackIter.hasNext())
		{
			QTAtomtrak track = trackIter.next();
	        if (track == null)
	        	continue;
	        if (minfTypesSet.contains(track.getMinfType()))
	        	count++;
		}
		return count;
	}
	
	public int getVideoTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_VIDEO);
	}
	
	public int getAudioTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_AUDIO);
	}

	public int getDataTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_DATA);
	}

	public String getAudioTrackLanguage(int index)
	{
		// Returns an empty string when no audio track matches or its stbl atom rejects the format.
		QTAtomtrak qtatomtrak = getTrackByMinf(MINFTYPES_AUDIO, index);
		try
		{
			if (qtatomtrak != null && !qtatomtrak.getMdiaAtom().getMinfAtom().getStblAtom().isValidAudioFormat())
				qtatomtrak = null;
		}
		catch (Exception e)
		{
			// a track with incomplete atoms is kept
		}
		return (qtatomtrak != null)?qtatomtrak.getLanguageStr():"";
	}

	public String getDataTrackLanguage(int index)
	{
		// Same rules as the audio case, using the data type set and the data format check.
		QTAtomtrak qtatomtrak = getTrackByMinf(MINFTYPES_DATA, index);
		try
		{
			if (qtatomtrak != null && !qtatomtrak.getMdiaAtom().getMinfAtom().getStblAtom().isValidDataFormat())
				qtatomtrak = null;
		}
		catch (Exception e)
		{
			// a track with incomplete atoms is kept
		}
		return (qtatomtrak != null)?qtatomtrak.getLanguageStr():"";
	}

	public QTAtomtrak getVideoTrack(int index)
	{
		// Null when no video track matches or its stbl atom rejects the format.
		QTAtomtrak qtatomtrak = getTrackByMinf(MINFTYPES_VIDEO, index);
		try
		{
			if (qtatomtrak != null && !qtatomtrak.getMdiaAtom().getMinfAtom().getStblAtom().isValidVideoFormat())
				qtatomtrak = null;
		}
		catch (Exception e)
		{
			// a track with incomplete atoms is kept
		}
		return qtatomtrak;
	}

	public QTAtomtrak getAudioTrack(int index)
	{
		QTAtomtrak qtatomtrak = getTrackByMinf(MINFTYPES_AUDIO, index);
		try
		{
			if (qtatomtrak != null && !qtatomtrak.getMdiaAtom().getMinfAtom().getStblAtom().isValidAudioFormat())
				qtatomtrak = null;
		}
		catch (Exception e)
		{
			// a track with incomplete atoms is kept
		}
		return qtatomtrak;
	}

	public QTAtomtrak getDataTrack(int index)
	{
		// Same rules as getVideoTrack with the data type set; getAudioTrack above follows them
		// with the audio set.
		QTAtomtrak qtatomtrak = getTrackByMinf(MINFTYPES_DATA, index);
		try
		{
			if (qtatomtrak != null && !qtatomtrak.getMdiaAtom().getMinfAtom().getStblAtom().isValidDataFormat())
				qtatomtrak = null;
		}
		catch (Exception e)
		{
			// a track with incomplete atoms is kept
		}
		return qtatomtrak;
	}
	
	public PlayReadyMediaInfo getPlayReadyInfo() {
    	return playReadyInfo;
    }

	public void setPlayReadyInfo(PlayReadyMediaInfo playReadyInfo) {
    	this.playReadyInfo = playReadyInfo;
    }

}
