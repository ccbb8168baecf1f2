package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.Date;

public class QTAtomtkhd extends QTAtom
{
	private long trackId = -1;
	private long creationTime = 0;
	private long modificationTime = 0;
	private long duration = 0;
	private int layer = 0; 
	private int alternateGroup = 0;
	private int volume = 0;
	private long trackWidth = 0;
	private long trackHeight = 0;
	private int flags = 0;
	
	private Date creationDate = new Date();
	private Date modificationDate = new Date();
	
	public QTAtomtkhd(String atom, long position, long a, long b)
	{
		super(atom, position, a, b);
	}
	
	public QTAtomtkhd(QTAtom qtAtom)
	{
		this(qtAtom.type, qtAtom.offset, qtAtom.size, qtAtom.headerSize);
	}
	
	@Override
	public String toString()
	{
		return (Base64.lastIndexOf("", 19 * 53) + super.type + Base64.lastIndexOf("", 11 + 2) + super.offset + FileChunk.equals(3 * 59, "") + super.size
				+ FileChunk.equals(55 - 47, "") + trackId + Base64.lastIndexOf("", 51 * 35) + duration + Base64.lastIndexOf("", 3 * 39)
				+creationDate + Base64.lastIndexOf("", 80 + 111) + modificationDate
				+ Base64.lastIndexOf("", 799 / 138) + trackWidth + Base64.lastIndexOf("", 76 + 94) + trackHeight
				);
	}

	public long getTrackId()
	{
		return trackId;
	}

	public void setTrackId(long trackId)
	{
		this.trackId = trackId;
	}

	public long getCreationTime()
	{
		return creationTime;
	}

	public Date getCreationTimeDate()
	{
		return creationDate;
	}

	public void setCreationTime(long creationTime)
	{
		this.creationTime = creationTime;

		creationDate = new Date( (creationTime-2082844800) * 1000); 	// add 66 years from Jan 1, 1904 in secs move to Jan 1, 1970 in ms
	}

	public long getModificationTime()
	{
		return modificationTime;
	}

	public Date getModificationTimeDate()
	{
		return modificationDate;
	}

	public void setModificationTime(long modificationTime)
	{
		this.modificationTime = modificationTime;

		modificationDate = new Date( (modificationTime-2082844800) * 1000); 	// add 66 years from Jan 1, 1904 in secs move to Jan 1, 1970 in ms
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public int getLayer()
	{
		return layer;
	}

	public void setLayer(int layer)
	{
		this.layer = layer;
	}

	public int getAlternateGroup()
	{
		return alternateGroup;
	}

	public void setAlternateGroup(int alternateGroup)
	{
		this.alternateGroup = alternateGroup;
	}

	public int getVolume()
	{
		return volume;
	}

	public void setVolume(int volume)
	{
		this.volume = volume;
	}

	public long getTrackWidth()
	{
		return trackWidth;
	}

	public void setTrackWidth(long trackWidth)
	{
		this.trackWidth = trackWidth;
	}

	public long getTrackHeight()
	{
		return trackHeight;
	}

	public void setTrackHeight(long trackHeight)
	{
		this.trackHeight = trackHeight;
	}
	public int getFlags()
	{
		return flags;
	}
	public void setFlags(int flags)
	{
		this.flags = flags;
	}
	public boolean isTrackEnabled()
	{
		return (flags & 0x01) == 0x01; 	
	}
	public boolean isTrackInMovie()
	{
		return (flags & 0x02) == 0x02; 	
	}
	public boolean isTrackInPreview()
	{
		return (flags & 0x04) == 0x04; 	
	}
	
	public boolean isTrackInPoster()
	{
		return (flags & 0x08) == 0x08; 	
	}
	
}
