/*
 * Gathers audio, video and other packet descriptors by type and chunk ID, then in run reads all
 * their bytes from a random-access reader into one shared buffer, in file-offset order. Packets
 * that sit back to back in the file are joined into a single seek and read. Callers add packets
 * and set the stream and trigger, then run executes as a Runnable while waitForComplete blocks on
 * this object's monitor until run sets complete and notifies. After that, getReadAheadPacket finds
 * a packet by type and chunk ID, and each packet points into the shared buffer.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

//A helper class to readAhead multiple packets to reduce file overhead
public class H264ReadAheadRequest implements Runnable 
{
	/**
	 * Growth step for the three packet arrays: each starts with 100 slots and gains 100 more when
	 * a chunk position reaches the end.
	 */
	public static final int BLOCKSIZE = 100;
	
	/**
	 * Slot i holds the audio packet whose chunk ID is audioStart plus i, and audioCount is how
	 * many were added; the video and data groups below use the same scheme.
	 */
	H264ReadAheadPacket audioPackets[] = null;
	long audioStart = 0;
	int audioCount = 0;

	H264ReadAheadPacket videoPackets[] = null;
	long videoStart = 0;
	int videoCount = 0;

	H264ReadAheadPacket dataPackets[] = null;
	long dataStart = 0;
	int dataCount = 0;

	/**
	 * Shared by every packet after run; clear leaves it in place so a later run can reuse it when
	 * it is large enough.
	 */
	private byte[] buffer = null;
	
	private IRandomAccessReader fileStream = null;
	private boolean complete = false;
	private long readAheadTrigger = 0;
	private H264CursorPosition cursorPosition = null;
	
	private QTAtomtrak dataTrack = null;
	private IQTDataDataToAMF dataDataToAMFHandler = null;

	public H264ReadAheadRequest()
	{
		super();
	}
	
	public H264CursorPosition getCursorPosition()
	{
		return cursorPosition;
	}
	
	/**
	 * Resets counts and start IDs so the next addPacket of each type rebases its positions; the
	 * packet arrays, buffer, data track and handler are kept, and stale slots are overwritten or
	 * ignored.
	 */
	public void clear()
	{
		audioStart = 0;
		audioCount = 0;
		videoStart = 0;
		videoCount = 0;
		dataStart = 0;
		dataCount = 0;
		fileStream = null;
		complete = false;
		readAheadTrigger = 0;
		cursorPosition = null;
	}
	
	public void setCursorPosition(H264CursorPosition cursorPosition) 
	{
		this.cursorPosition = cursorPosition;
	}

	// type 8 is audio, type 9 is video, anything else is data
	public void addPacket(int type, long chunkID, long fileOffset, long length, long timecode)
	{
		// Position is chunkID minus the first chunk ID added for that type; e.g. audioStart 500
		// and chunk 600 give position 100, equal to the 100-slot length, so the array grows to 200
		// before storing. run and getReadAheadPacket use slots 0 to count-1, so each type's chunk
		// IDs must be added consecutively without gaps or repeats.
		H264ReadAheadPacket packet = new H264ReadAheadPacket(fileOffset, length, timecode);
		
		if (type == 8)
		{
			if (audioPackets == null)
				audioPackets = new H264ReadAheadPacket[BLOCKSIZE];
			
			if (audioCount == 0)
				audioStart = chunkID;
			
			int pos = (int)(chunkID - audioStart);
			if (pos>= audioPackets.length)
			{
				 H264ReadAheadPacket[] tmp = new H264ReadAheadPacket[audioPackets.length + BLOCKSIZE];
				 System.arraycopy(audioPackets, 0, tmp, 0, audioPackets.length);
				 audioPackets = tmp;
			}
			audioPackets[pos] = packet;
			audioCount++;		}
		else if (type == 9)
		{
			if (videoPackets == null)
				videoPackets = new H264ReadAheadPacket[BLOCKSIZE];

			if (videoCount == 0)
				videoStart = chunkID;

			int pos = (int)(chunkID - videoStart);
			if (pos>= videoPackets.length)
			{
				 H264ReadAheadPacket[] tmp = new H264ReadAheadPacket[videoPackets.length + BLOCKSIZE];
				 System.arraycopy(videoPackets, 0, tmp, 0, videoPackets.length);
				 videoPackets = tmp;
			}
			videoPackets[pos] = packet;
			videoCount++;
		}
		else
		{
			if (dataPackets == null)
				dataPackets = new H264ReadAheadPacket[BLOCKSIZE];

			if (dataCount == 0)
				dataStart = chunkID;

			int pos = (int)(chunkID - dataStart);
			if (pos>= dataPackets.length)
			{
				 H264ReadAheadPacket[] tmp = new H264ReadAheadPacket[dataPackets.length + BLOCKSIZE];
				 System.arraycopy(dataPackets, 0, tmp, 0, dataPackets.length);
				 dataPackets = tmp;
			}
			dataPackets[pos] = packet;
			dataCount++;
		
		}
	}

	// buffer offset from which packets are marked as after the trigger
	
	public void setReadAheadTrigger(long readAheadTrigger)
	{
		// E.g. with a trigger of 4096, run flags a packet placed at buffer offset 4096 or beyond
		// as isAfterTrigger, but not one at 4000.
		this.readAheadTrigger = readAheadTrigger;
	}

	public void setFileStream(IRandomAccessReader fileStream)
	{
		this.fileStream = fileStream;
	}
	
	public byte[] getBuffer()
	{
		return buffer;
	}

	/**
	 * Returns null when the chunk ID falls outside the slots added for that type; audio and video
	 * packets are the stored objects, whose buffer fields are filled only once run has finished.
	 */
	public H264ReadAheadPacket getReadAheadPacket(int type, long chunkID)
	{
		if (type == 8)
		{
			int pos = (int)(chunkID - audioStart);
			if (pos < 0 || pos >= audioCount)
				return null;
			return audioPackets[pos];
		}
		else if (type == 9)
		{
			int pos = (int)(chunkID - videoStart);
			if (pos < 0 || pos >= videoCount)
				return null;
			return videoPackets[pos];
		}
		else
		{
			int pos = (int)(chunkID - dataStart);
			if (pos < 0 || pos >= dataCount)
				return null;
			H264ReadAheadPacket rap = dataPackets[pos];
			
			// When the handler converts the payload, a clone pointing at the converted bytes at
			// offset 0 is returned, so the stored packet keeps its place in the shared buffer; a
			// null result returns the stored packet unchanged.
			if (dataDataToAMFHandler != null)
			{
				byte[] buffer = dataDataToAMFHandler.dataDataToAMF(dataTrack, dataPackets[pos].getBuffer(), dataPackets[pos].getBufferOffet(), (int)dataPackets[pos].getSize());
				if (buffer != null)
				{
					rap = rap.clone();
					rap.buffer = buffer;
					rap.boffset = 0;
					rap.size = buffer.length;
				}
			}
			return rap;
		}
	}
	
	public void waitForComplete()
	{
		// Checked without the lock for the finished case, then again under it: run sets complete
		// and notifies while holding the same monitor, so a run ending between the two checks
		// cannot leave this caller waiting.
		if (complete)
			return;

		synchronized(this)
		{
			if (complete)
				return;

			try
			{
				wait();
			}
			catch (Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(H264ReadAheadRequest.class);
				logger.error(FileChunk.equals(6, "")+e.toString());
			}
		}
	}
	
	public void run()
	{
		synchronized(this)
		{
			H264ReadAheadPacket all[] = new H264ReadAheadPacket[audioCount+videoCount+dataCount];

			int vi = 0;
			int ai = 0;
			int di = 0;
			int ci = 0;
			long bsize = 0;
			// Three-way merge by file offset: each round takes the group whose next packet has the
			// smallest offset, and an exhausted group reports Long.MAX_VALUE. Ties go to audio,
			// then video, then data, so next offsets audio 1000, video 1000, data 900 take data
			// first, then audio before video.
			do
			{	
				long vfo = Long.MAX_VALUE;
				long afo = Long.MAX_VALUE;
				long dfo = Long.MAX_VALUE;
				if (vi < videoCount)	
					vfo = videoPackets[vi].foffset;
				if (ai < audioCount)
					afo = audioPackets[ai].foffset;
				if (di < dataCount)
					dfo = dataPackets[di].foffset;
				
				if (afo <= vfo && afo <= dfo)
				{
					all[ci] = audioPackets[ai++];
				}
				else if (vfo <= afo && vfo <= dfo)
				{
					all[ci] = videoPackets[vi++];
				}
				else
				{
					all[ci] = dataPackets[di++];
				}
				
				bsize += all[ci].size;
				
				ci++;
			}
			while (ci < all.length);
			
			WMSLogger logger = WMSLoggerFactory.getLogger(H264ReadAheadRequest.class); 
			
			// Allocated only when missing or too small, so after a larger earlier run the buffer
			// can be longer than bsize.
			if (buffer == null)
				buffer = new byte[(int)bsize];

			if (buffer.length < bsize)
				buffer = new byte[(int)bsize];

			int boffset = 0;
			// Pending run of file-contiguous packets: its start in the file, its total length and
			// where it lands in the buffer.
			class LastBlock
			{
				long fileOffset = -1;
				long length = 0;
				int bufferOffset = 0;	
			}
			
			LastBlock lb = null;
			for(int i=0; i<all.length; i++)
			{
				H264ReadAheadPacket rap = all[i];
				if (lb == null)
				{
					lb = new LastBlock();
					lb.fileOffset = rap.foffset;
					lb.length = rap.size;
					lb.bufferOffset = 0;
				}
				else
				{
					// E.g. packets at file offsets 1000 (size 200) and 1200 (size 50) form one
					// 250-byte block; a next packet at 2000 forces that block to be read and
					// starts a new one at buffer offset 250.
					if (rap.foffset == lb.fileOffset + lb.length)
					{
						lb.length += rap.size;
					}
					else
					{
						// Read failures are only logged; the run continues and that part of the
						// buffer keeps whatever it held before.
						try
						{
							fileStream.seek(lb.fileOffset);
							fileStream.read(buffer, lb.bufferOffset, (int)lb.length);
						}
						catch (Exception e)
						{
							logger.error(FileChunk.equals(33, "")+e.toString());
						}				
						
						lb.fileOffset = rap.foffset; 
						lb.bufferOffset += lb.length;
						lb.length = rap.size;
					}
				}

				try
				{
					// Offsets advance by packet size in merge order, matching where each block is
					// read, so every packet's bytes sit at its boffset in the shared buffer.
					rap.boffset = boffset;
					rap.isAfterTrigger = (boffset >= readAheadTrigger)?true:false;
					rap.buffer = buffer;
					boffset += rap.size;
				}
				catch (Exception e)
				{
					logger.error(FileChunk.equals(40, "")+e.toString());
				}
			}
			
			// Reads the last pending block, which the loop itself never reads.
			if (lb != null)
			{
				try
				{
					fileStream.seek(lb.fileOffset);
					fileStream.read(buffer, lb.bufferOffset, (int)lb.length);
				}
				catch (Exception e)
				{
					logger.error(FileChunk.equals(3135, "")+e.toString());
				}				
			}
		
			// complete is set before notify so any caller of waitForComplete sees it; notify wakes
			// only one waiting thread.
			complete = true;
			try
			{
				notify();
			}
			catch (Exception e)
			{
				logger.error(Base64.lastIndexOf("", 1073)+e.toString());
			}
		}
	}

	public QTAtomtrak getDataTrack()
	{
		return dataTrack;
	}

	public void setDataTrack(QTAtomtrak dataTrack)
	{
		this.dataTrack = dataTrack;
	}

	public IQTDataDataToAMF getDataDataToAMFHandler()
	{
		return dataDataToAMFHandler;
	}

	public void setDataDataToAMFHandler(IQTDataDataToAMF dataDataToAMFHandler)
	{
		this.dataDataToAMFHandler = dataDataToAMFHandler;
	}

}
