/*
 * Models one transcoded stream: a single source, a name-keyed set of destinations and a
 * name-groups object. It also holds the shared constants, such as the passthrough and disable
 * codec sentinels that TranscoderStreamDestination and its audio part compare codec values
 * against. The destinations map is guarded by synchronizing on the map itself. Each read that
 * returns a collection copies it under that lock, so callers iterate their own copy without
 * holding it. init and shutdown are passed straight to the name groups, and close does nothing.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStream
{

	public static final String STREAMNAME_PLACEHOLDERNAME = "SourceStreamName";
	public static final String AUDIOBITRATE_PLACEHOLDERNAME = "SourceAudioBitrate";
	public static final String VIDEOBITRATE_PLACEHOLDERNAME = "SourceVideoBitrate";

	/**
	 * Each placeholder wraps its name in ${...}; for example, STREAMNAME_PLACEHOLDER is
	 * "${SourceStreamName}".
	 */
	public static final String STREAMNAME_PLACEHOLDER = "${" + STREAMNAME_PLACEHOLDERNAME + "}";
	public static final String AUDIOBITRATE_PLACEHOLDER = "${" + AUDIOBITRATE_PLACEHOLDERNAME + "}";
	public static final String VIDEOBITRATE_PLACEHOLDER = "${" + VIDEOBITRATE_PLACEHOLDERNAME + "}";

	/**
	 * Negative codec values mark a track as passed through (-1) or turned off (-2);
	 * isVideoPassThru and the related checks compare against exactly these values.
	 */
	public static final int TRANSCODING_PASSTHROUGH = -1;
	public static final int TRANSCODING_DISABLE = -2;

	public static final int ENCODING_IMPLEMENTATION_DEFAULT = 0;

	// video
	public static final int ENCODING_VIDEO_IMPLEMENTATION_DEFAULT = 0;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA = 2;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_OPENCL = 3;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC2 = 4;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA2 = 5;

	// video decoder
	public static final int DECODING_VIDEO_IMPLEMENTATION_DEFAULT = 0;
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;
	/**
	 * QUICKSYNC and QUICKSYNC_AUTO share the value 1, so once one is stored it cannot be told
	 * apart from the other.
	 */
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_AUTO = 1;
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_SOFTWARE = 2;

	// audio
	public static final int ENCODING_AUDIO_IMPLEMENTATION_DEFAULT = 0;

	public static final int DECODING_AUDIO_IMPLEMENTATION_DEFAULT = 0;

	public static final int FRAMESIZE_FITMODE_LETTERBOX = 1;
	public static final int FRAMESIZE_FITMODE_FITWIDTH = 2;
	public static final int FRAMESIZE_FITMODE_FITHEIGHT = 3;
	public static final int FRAMESIZE_FITMODE_CROP = 4;
	public static final int FRAMESIZE_FITMODE_STRETCH = 5;
	public static final int FRAMESIZE_FITMODE_MATCHSOURCE = 6;

	/**
	 * Each FOURCC packs its four letters with the first in the lowest byte. For example,
	 * 0x32315659 is the bytes 0x59, 0x56, 0x31, 0x32, which read as Y, V, 1, 2.
	 */
	public static final int FOURCC_YV12 = 0x32315659;
	public static final int FOURCC_I420 = 0x30323449;
	public static final int FOURCC_NV12 = 0x3231564E;
	public static final int FOURCC_ARGB = 0x42475241;
	public static final int FOURCC_BGRA = 0x41524742;
	public static final int FOURCC_VUYA = 0x41595556;
	
	
	/**
	 * Created here and never replaced, so getSource always hands out this same instance.
	 */
	private TranscoderStreamSource source = new TranscoderStreamSource();
	/**
	 * Every method that reads or changes this map, except isEmpty, synchronizes on the map itself.
	 */
	private Map<String, TranscoderStreamDestination> destinations = new HashMap<String, TranscoderStreamDestination>();
	private TranscoderStreamNameGroups nameGroups = new TranscoderStreamNameGroups();

	public void init(LiveStreamTranscoder transcoder, TranscoderStream transStream)
	{
		nameGroups.init(transcoder, transStream);
	}
	
	public boolean isEmpty()
	{
		return destinations.size() <= 0;
	}
	
	public void close(LiveStreamTranscoder transcoder)
	{
		
	}
	public void shutdown(LiveStreamTranscoder transcoder)
	{
		nameGroups.shutdown(transcoder);
	}
	
	/**
	 * A destination with no audio part is counted by neither this method nor
	 * getCountOfTrueAudioEncodes. For example, three destinations (one passthrough, one encoded,
	 * one with null audio) give 1 here and 1 there.
	 */
	public int getCountOfPassThroughAudioEncodes()
	{
		int count = 0;
		synchronized (destinations)
		{
			Collection<TranscoderStreamDestination> values = destinations.values();
			for (TranscoderStreamDestination transcoderStreamDestination : values)
			{
				TranscoderStreamDestinationAudio audioDst = transcoderStreamDestination.getAudio();
				if (audioDst != null)
				{
					if(audioDst.isPassThrough())
						count++;
				}
			}
		}
		return count;
	}

	/**
	 * Counts the destinations that have audio but are not passthrough, the complement of the
	 * passthrough count.
	 */
	public int getCountOfTrueAudioEncodes()
	{
		int count = 0;
		synchronized (destinations)
		{
			Collection<TranscoderStreamDestination> values = destinations.values();
			for (TranscoderStreamDestination transcoderStreamDestination : values)
			{
				TranscoderStreamDestinationAudio audioDst = transcoderStreamDestination.getAudio();
				if (audioDst != null)
				{
					if(!audioDst.isPassThrough())
						count++;
				}
			}
		}
		return count;
	}
	
	/**
	 * Uses the same scheme as the audio counts, applied to the video parts; a null video counts
	 * toward neither video total.
	 */
	public int getCountOfPassThroughVideoEncodes()
	{
		int count = 0;
		synchronized (destinations)
		{
			Collection<TranscoderStreamDestination> values = destinations.values();
			for (TranscoderStreamDestination transcoderStreamDestination : values)
			{
				TranscoderStreamDestinationVideo videoDst = transcoderStreamDestination.getVideo();
				if (videoDst != null)
				{
					if(videoDst.isPassThrough())
						count++;
				}
			}
		}
		return count;
	}

	public int getCountOfTrueVideoEncodes()
	{
		int count = 0;
		synchronized (destinations)
		{
			Collection<TranscoderStreamDestination> values = destinations.values();
			for (TranscoderStreamDestination transcoderStreamDestination : values)
			{
				TranscoderStreamDestinationVideo videoDst = transcoderStreamDestination.getVideo();
				if (videoDst != null)
				{
					if(!videoDst.isPassThrough())
						count++;
				}
			}
		}
		return count;
	}

	
	public TranscoderStreamSource getSource()
	{
		return source;
	}

	/**
	 * A destination already stored under the same name is replaced.
	 */
	public void putDestination(String name, TranscoderStreamDestination destination)
	{
		synchronized (destinations)
		{
			destinations.put(name, destination);
		}
	}

	public TranscoderStreamDestination getDestination(String name)
	{
		synchronized (destinations)
		{
			return destinations.get(name);
		}
	}

	/**
	 * Returns the removed destination, or null if none had that name.
	 */
	public TranscoderStreamDestination removeDestination(String name)
	{
		synchronized (destinations)
		{
			return destinations.remove(name);
		}
	}

	/**
	 * Returns a fresh HashSet, so later changes to the map do not show in it and changing it does
	 * not change the map.
	 */
	public Set<String> getDestinationNames()
	{
		Set<String> keys = new HashSet<String>();
		synchronized (destinations)
		{
			keys.addAll(destinations.keySet());
		}
		return keys;
	}

	/**
	 * The list follows HashMap iteration order, not the order destinations were added.
	 */
	public List<TranscoderStreamDestination> getDestinations()
	{
		List<TranscoderStreamDestination> list = new ArrayList<TranscoderStreamDestination>();
		synchronized (destinations)
		{
			list.addAll(destinations.values());
		}
		return list;
	}

	@Override
	public String toString()
	{
		StringBuffer out = new StringBuffer();

		out.append(Base64.lastIndexOf("", 125 + 31));
		out.append(FileChunk.equals(-30 - 26, "") + source.toString() + FileChunk.equals(59 * 21, ""));
		out.append(FileChunk.equals(109 + 117, ""));
		int count=0;
		// Iterating the copy from getDestinations means the map's lock is not held while each
		// destination's toString runs.
		List<TranscoderStreamDestination> dstList = getDestinations();
		for (TranscoderStreamDestination transcoderStreamDestination : dstList)
		{
			// The separator goes before every destination except the first, so n destinations get
			// n-1 separators.
			if(count > 0)
				out.append(FileChunk.equals(605 / 134, "(%"));
			out.append(transcoderStreamDestination.toString());
			count++;
		}
		out.append("}");
		
		return out.toString();
	}

	public TranscoderStreamNameGroups getNameGroups()
	{
		return nameGroups;
	}
}
