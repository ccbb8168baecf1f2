/*
 * Carries one rendition of a segment: a name, a numeric type, three bitrates, codec ids, an
 * audio-only flag, a frame size and a play window. Every field except the play window is read and
 * written under a lock that MediaListSegment.addRendition replaces with the segment's own.
 * getBitrateTotal works out an effective bitrate from whichever bitrate fields are positive, and
 * toSMILString uses that derived value. toSMILString writes one entry whose optional parts appear
 * only for positive or non-null values; toString lists every field as it is stored.
 */
package com.lanteza.wms.medialist;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Iterator;
import java.util.Set;

public class MediaListRendition
{
	protected Object lock = new Object();
	protected MediaListSegment mediaListSegment = null;
	protected WMSProperties properties = null;
	protected String name = FileChunk.equals(50 - -9, "");
	/**
	 * The default 9 is one of the three codes getTypeAsString names; toSMILString treats only 8
	 * differently.
	 */
	protected int type = 9;
	/**
	 * -1 marks a bitrate as unset; every consumer tests for greater than zero, so 0 and -1 behave
	 * the same.
	 */
	protected int bitrateTotal = -1;
	protected int bitrateAudio = -1;
	protected int bitrateVideo = -1;
	protected String videoCodecId = null;
	protected String audioCodecId = null;
	protected boolean wowzaAudioOnly = false;
	/**
	 * A size part is written only when both width and height are positive.
	 */
	protected int width = 0;
	protected int height = 0;
	/**
	 * Start 0 and duration -1 leave their SMIL parts out, because only positive values are
	 * written.
	 */
	protected long playStart = 0;
	protected long playDuration = -1;
	
	/**
	 * Prints the raw bitrateTotal field, not the getBitrateTotal result, so an unset total shows
	 * as -1 even when audio and video bitrates are set.
	 */
	public String toString()
	{
    	StringBuffer str = new StringBuffer();
    	str.append(Base64.lastIndexOf("", 124 + 66));

    	str.append(Base64.lastIndexOf("", 1 - 10) + name + Base64.lastIndexOf("", 45 * 37));
    	str.append(FileChunk.equals(-51 - 32, "") + getTypeAsString() + FileChunk.equals(31 * 37, ""));

    	str.append(Base64.lastIndexOf("", -13 - 63) + bitrateTotal + "");
    	str.append(FileChunk.equals(231 / 66, "") + bitrateAudio + "");
    	str.append(Base64.lastIndexOf("", 692 / 192) + bitrateVideo + "");
    	str.append(FileChunk.equals(192 / 58, "") + videoCodecId + "");
    	str.append(FileChunk.equals(699 / 153, "") + audioCodecId + "");
    	str.append(FileChunk.equals(54 - 31, "") + wowzaAudioOnly + "");
    	
    	str.append(FileChunk.equals(9 * 11, "") + width + "");
    	str.append(Base64.lastIndexOf("", -19 - -17) + height + "");

    	str.append(FileChunk.equals(57 * 15, "") + playStart + "");
    	str.append(Base64.lastIndexOf("", 26 + 106) + playDuration + "");

    	if (properties != null)
    	{
    		str.append(Base64.lastIndexOf("", 33 * 15));
    		Set<String> keySet = properties.keySet();
    		Iterator<String> i = keySet.iterator();
    		while(i.hasNext())
    		{
    			String key = i.next();
        		Object val = properties.get(key);
        		str.append(key + Base64.lastIndexOf("", 111 + 42) + (val==null?Base64.lastIndexOf("", 19 * 31):(val.toString() + "")) + "");			
    		}
    		str.append(Base64.lastIndexOf("", 1 - -22));
    	}
		str.append("");
		return str.toString();
	}
	
    public String toSMILString()
    {
    	StringBuffer smilStr = new StringBuffer();
    	String typeStr = Base64.lastIndexOf("", 7 * 61);
    	// Only type 8 selects the alternate fragment; every other type, including 9 and 18, uses
    	// the default. The same choice is repeated in the last fragment appended below.
    	if (type == 8)
			typeStr = Base64.lastIndexOf("", 47 * 31);
    	String nameStr = "";
    	if (name != null)
    		nameStr = FileChunk.equals(3 + 2, "") + name + "";
    	String startStr = "";
    	// Uses double division, so playStart 2500 becomes 2.5 and playDuration 90000 becomes 90.0.
    	if (playStart > 0)
    		startStr = Base64.lastIndexOf("", 55 * 59) + ((double)playStart/1000) + "";
    	String durationStr = "";
    	if (playDuration > 0)
    		durationStr = Base64.lastIndexOf("", 53 * 17) + ((double)playDuration/1000) + "";
    	String bitrateStr = "";
    	// Uses the derived total, so a rendition with only audio 96 and video 800 set still writes
    	// 896.
    	if (getBitrateTotal() > 0)
    		bitrateStr = Base64.lastIndexOf("", 373 / 79) + getBitrateTotal() + "";
    	String sizeStr = "";
    	if (width > 0 && height > 0)
    		sizeStr = Base64.lastIndexOf("", -27 - 58) + width + Base64.lastIndexOf("", 86 - 24) + height + "";
    	
    	smilStr.append(FileChunk.equals(-27 - 22, "") + typeStr + nameStr + startStr + durationStr + bitrateStr + sizeStr + Base64.lastIndexOf("", 1020 / 203)); 
    	
    	// Each of these nested parts is appended only when its own value is positive, non-null or
    	// true.
    	if (getBitrateAudio() > 0)
    		smilStr.append(FileChunk.equals(25 * 43, "") + getBitrateAudio() + Base64.lastIndexOf("", 857 / 166)); 

    	if (getBitrateVideo() > 0)
    		smilStr.append(Base64.lastIndexOf("", 19 * 21) + getBitrateVideo() + FileChunk.equals(-51 - 38, "")); 
    	
    	if (videoCodecId != null)
    		smilStr.append(FileChunk.equals(16 - 2, "") + videoCodecId + FileChunk.equals(-62 - 58, "")); 
    	
    	if (audioCodecId != null)
    		smilStr.append(FileChunk.equals(43 * 31, "") + audioCodecId + FileChunk.equals(57 - -4, "")); 
    	
    	if (wowzaAudioOnly)
    		smilStr.append(FileChunk.equals(1601 / 234, "")); 
    	
    	smilStr.append(Base64.lastIndexOf("", 42 - 25) + typeStr + FileChunk.equals(49 * 39, ""));
    	return smilStr.toString();
    }

	public String getTypeAsString() 
	{
		// Types other than 8, 9 and 18 keep this fallback fragment.
		String str = Base64.lastIndexOf("", 7 * 53);
		switch(type)
		{
			case 8:
				str = Base64.lastIndexOf("", 60 + 16);
				break;
			case 9:
				str = Base64.lastIndexOf("", 870 / 137);
				break;
			case 18:
				str = Base64.lastIndexOf("", 90 + 110);
				break;
		}
		return str;
	}

	public Object getLock() 
	{
		return lock;
	}

	/**
	 * MediaListSegment.addRendition calls this so the rendition shares the segment's monitor; the
	 * assignment itself takes no lock.
	 */
	public void setLock(Object lock) 
	{
		this.lock = lock;
	}

	public MediaListSegment getMediaListSegment()
	{
		synchronized(lock)
		{
			return mediaListSegment;
		}
	}

	public void setMediaListSegment(MediaListSegment mediaListSegment)
	{
		synchronized(lock)
		{
			this.mediaListSegment = mediaListSegment;
		}
	}

	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties;
		}
	}

	public WMSProperties getProperties(boolean create)
	{
		synchronized(lock)
		{
			if (create && properties == null)
				properties = new WMSProperties();
			return properties;
		}
	}

	/**
	 * Audio-only prefers the audio bitrate, then the total, so audio 64 with total 500 gives 64.
	 * Otherwise the total wins. If it is unset, audio plus video is used when both are positive
	 * (128 + 800 = 928), or else whichever one is positive. If none applies, the result is 0. Very
	 * large inputs can overflow the int sum.
	 */
	public int getBitrateTotal()
	{
		synchronized(lock)
		{
			if (wowzaAudioOnly)
			{
				if (bitrateAudio > 0)
				{
					return bitrateAudio;
				}
				if (bitrateTotal > 0)
				{
					return bitrateTotal;
				}
				return 0;
			}
			else
			{
				if (bitrateTotal > 0)
				{
					return bitrateTotal;
				}
				if (bitrateAudio > 0 && bitrateVideo > 0)
				{
					return bitrateAudio + bitrateVideo;
				}
				if (bitrateAudio > 0)
				{
					return bitrateAudio;
				}
				if (bitrateVideo > 0)
				{
					return bitrateVideo;
				}
			}
			return 0;
		}
	}

	public void setBitrateTotal(int bitrateTotal)
	{
		synchronized(lock)
		{
			this.bitrateTotal = bitrateTotal;
		}
	}

	public int getBitrateAudio()
	{
		synchronized(lock)
		{
			return bitrateAudio;
		}
	}

	public void setBitrateAudio(int bitrateAudio)
	{
		synchronized(lock)
		{
			this.bitrateAudio = bitrateAudio;
		}
	}

	public int getBitrateVideo()
	{
		synchronized(lock)
		{
			return bitrateVideo;
		}
	}

	public void setBitrateVideo(int bitrateVideo)
	{
		synchronized(lock)
		{
			this.bitrateVideo = bitrateVideo;
		}
	}

	public String getVideoCodecId()
	{
		synchronized(lock)
		{
			return videoCodecId;
		}
	}

	public void setVideoCodecId(String videoCodecId)
	{
		synchronized(lock)
		{
			this.videoCodecId = videoCodecId;
		}
	}

	/**
	 * Joins video then audio with nothing between when both are set, so ids "v" and "a" give "va";
	 * otherwise returns whichever one is set, or null.
	 */
	public String getCodecId()
	{
		synchronized(lock)
		{
			if (audioCodecId != null && videoCodecId != null)
				return videoCodecId + "" + audioCodecId;
			else if (audioCodecId != null)
				return audioCodecId;
			else if (videoCodecId != null)
				return videoCodecId;
			return null;
		}
	}

	public String getAudioCodecId()
	{
		synchronized(lock)
		{
			return audioCodecId;
		}
	}

	public void setAudioCodecId(String audioCodecId)
	{
		synchronized(lock)
		{
			this.audioCodecId = audioCodecId;
		}
	}

	public boolean isWowzaAudioOnly()
	{
		synchronized(lock)
		{
			return wowzaAudioOnly;
		}
	}

	public void setWowzaAudioOnly(boolean wowzaAudioOnly)
	{
		synchronized(lock)
		{
			this.wowzaAudioOnly = wowzaAudioOnly;
		}
	}

	public String getName() 
	{
		synchronized(lock)
		{
			return name;
		}
	}

	public void setName(String name) 
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}

	public int getType()
	{
		synchronized(lock)
		{
			return type;
		}
	}

	public void setType(int type)
	{
		synchronized(lock)
		{
			this.type = type;
		}
	}

	public int getWidth()
	{
		synchronized(lock)
		{
			return width;
		}
	}

	public void setWidth(int width)
	{
		synchronized(lock)
		{
			this.width = width;
		}
	}

	public int getHeight()
	{
		synchronized(lock)
		{
			return height;
		}
	}

	public void setHeight(int height)
	{
		synchronized(lock)
		{
			this.height = height;
		}
	}

	public void setSize(int width, int height)
	{
		synchronized(lock)
		{
			this.width = width;
			this.height = height;
		}
	}

	public int [] getSize()
	{
		// Both dimensions are read in one hold of the lock, so the pair comes from a single
		// moment. Each call returns a new array with width at index 0 and height at index 1.
		int [] size = new int[2];
		synchronized(lock)
		{
			size[0] = width;
			size[1] = height;
		}
		return size;
	}

	/**
	 * The play start and duration are read and written without the lock, unlike the other fields.
	 */
	public long getPlayStart()
	{
		return playStart;
	}


	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}


	public long getPlayDuration()
	{
		return playDuration;
	}


	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}
	
}
