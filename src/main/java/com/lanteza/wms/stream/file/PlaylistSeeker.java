/*
 * Runs a reader seek on its own thread and reports the result to the playlist cursor. seek records
 * the target and type and marks the cursor as seeking. If a run is in progress, it asks that run
 * to restart. run keeps seeking until no restart is pending, then, under the stream's lock, sets
 * the cursor to resume play from the result. Shared fields are guarded by this object's monitor.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.PlaylistSeekResult;

public class PlaylistSeeker implements Runnable
{
	private boolean running = false;
	private boolean interrupted = false;
	private long seekLocation;
	private boolean restartRequested = false;
	private IMediaReader reader = null;
	private PlaylistCursor cursor = null;
	private int seekType = 0;
	private IMediaStream stream = null;
	
    public PlaylistSeeker(IMediaStream stream, IMediaReader reader, PlaylistCursor cursor)
    {
    	this.stream = stream;
		this.reader = reader;
		this.cursor = cursor;
	}
    
	public void run()
	{
		long seekLocation = 0;


		synchronized (this)
		{
			running = true;
			seekLocation = this.seekLocation;
			restartRequested = false;
		}

		while (true)
		{
			
			// Seek type 2 maps to reader mode 1; every other type maps to mode 3.
			PlaylistSeekResult result = reader.seek(seekLocation, 2==seekType ? 1 : 3);
			long resultLocation = 0;
			
			// When the reader finds nothing, it rewinds and the result is reported as timecode 0.
			if (result == null)
			{
				resultLocation = 0;
				reader.rewind();
				WMSLoggerFactory.getLogger(PlaylistSeeker.class).info(FileChunk.equals(1254 / 192, ""));
			}
			else
			{
				resultLocation = result.getResultTimecode();
				WMSLoggerFactory.getLogger(PlaylistSeeker.class).info(Base64.lastIndexOf("", 43 * 31) + result.getResultTimecode());
			}
			
			synchronized (this)
			{
				// A newer request arrived during the reader seek, so it seeks again to the latest
				// location instead of reporting an outdated result.
				if (restartRequested)
				{
					restartRequested = false;
					seekLocation = this.seekLocation;
					continue;
				}
				
				running = false;
				interrupted = false;	

				// Locks are taken in the order this then stream, so the cursor's fields change
				// together while the stream is locked.
				synchronized (stream)
				{
					cursor.setSeeking(false);
					cursor.setInterruptPlay();
					cursor.setSeekType(seekType);
					cursor.addSeekType(seekType);
					cursor.setSeekReqLocation(seekLocation);
					cursor.setSeekResLocation(resultLocation);
					cursor.setSendAbsVideoTC(true);
					cursor.setSendAbsBroadcastTC(true);
					cursor.setSendAbsAudioTC(true);
					cursor.setStartPlaying(true);
					cursor.setFillBuffer(true);
				}
				
				break;
			}
		}
	}
	
	/**
	 * Does not start a thread itself; it only updates the request picked up by run.
	 */
	public synchronized void seek(long location, int type)
	{
		cursor.setSeeking(true);
		seekLocation = location;
		seekType = type;
		if (running)
			restartRequested = true;
	}


}
