/*
 * Plays stored media files for one stream by keeping a playlist of entries and a player that works
 * through it. init must run first because it creates both objects; before that, or after shutdown
 * sets them back to null, the forwarding calls do nothing and the queries return zero or false.
 * setName builds each entry's file URL from the application's stream storage path plus the stream
 * name and extension, and rejects names that contain a ".." segment. The player is started when
 * the first entry goes into an empty list. Seek, pause, buffer time and play requests are passed
 * straight to the player.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;

/**
 * Plays file based streams through a playlist and its playlist player.
 */
public class MediaStreamFilePlay extends MediaStreamPlay
{
	private Playlist playlist = null;
	private PlaylistPlayer playlistPlayer = null;
	/**
	 * Only stored and returned here; nothing in this class reads it.
	 */
	private boolean throttled = true;
	
	public Playlist getPlaylist()
	{
		return playlist;
	}
	
	@Override
	public void init(IMediaStream stream, MediaStreamMap parent)
	{
		super.init(stream, parent);
		
		playlist = new Playlist();
		playlistPlayer = new PlaylistPlayer(playlist, stream);
	}

	public void switchName(String streamName, String sourceURI, String extension, String queryStr, double start, double length, int playReset)
	{
		if (playlistPlayer != null)
			playlistPlayer.switchName(streamName, sourceURI, extension, queryStr, start, length, playReset);
	}

	public void stopName(String streamName, String sourceURI, String extension, String queryStr, double start, double length, int playReset)
	{
		
	}
	
	public void setName(String streamName, String sourceURI, String extension, String queryStr, double start, double length, int playReset)
	{
		if (playlist == null)
			return;
		
		try
		{
			// Reset modes 1 and 3 drop the current list and reset the player before the new entry
			// is added. Any other value appends the entry to the existing list.
			if (1 == playReset || 3 == playReset)
			{
				reset(true);
				playlist.clear();	
			}

			PlaylistNode item = new PlaylistNode();
			
			item.setName(streamName);
			item.setPlayStart(start);
			item.setPlayLen(length);
			item.setPlayReset(playReset);
			item.setStreamExt(extension);
			item.setQueryStr(queryStr);

			// The extension is read back from the node, so the value just set is used; for
			// example, name "a/b" with extension ".mp4" gives "a/b.mp4".
			String relativePath = streamName + item.getStreamExt();
			// The path is appended directly to the storage URL, so a ".." segment would point it
			// above the storage directory.
			if (hasParentSegment(relativePath))
				throw new IllegalArgumentException("Invalid stream name: " + streamName);

			String fileURI = URLUtils.pathToFileURL(parent.getStreams().getAppInstance().getStreamStoragePath());
			String uriStr = fileURI + relativePath;
			
			item.setURL(new URL(uriStr));
			
			// playStart runs before add, while the list is still empty, and only for the first
			// entry after a clear.
			if (playlist.size() == 0)
				playlistPlayer.playStart();
			
			playlist.add(item);
		}
		catch (Exception e)
		{
			// Any failure, whether a rejected name or a malformed URL, is logged and the entry is
			// not added. With reset mode 1 or 3, the list has already been cleared at this point.
			WMSLoggerFactory.getLogger(MediaStreamFilePlay.class).error(FileChunk.equals(45 * 19, "")+e.toString());
		}
	}
	
	/**
	 * Tests both the raw path and its URL-decoded form, split on '/' or '\'. For example,
	 * "a%2F..%2Fb" decodes to "a/../b" and returns true. Parts are trimmed, so " .. " also counts.
	 * If decoding fails, the raw path is checked twice, and null returns false.
	 */
	private static boolean hasParentSegment(String path)
	{
		if (path == null)
			return false;
		String decoded = path;
		try
		{
			decoded = URLDecoder.decode(path, "UTF-8");
		}
		catch (Exception e)
		{
		}
		for (String candidate : new String[] {path, decoded})
		{
			for (String part : candidate.split("[/\\\\]"))
			{
				if (part.trim().equals(".."))
					return true;
			}
		}
		return false;
	}

	public void seek(int timecode)
	{
		if (playlistPlayer != null)
			playlistPlayer.seek(timecode);
	}

	public void pause(int action, long timecode)
	{
		if (playlistPlayer != null)
			playlistPlayer.pause(action,timecode);
	}

	public void pauseRaw(int action, long timecode)
	{
		if (playlistPlayer != null)
			playlistPlayer.pauseRaw(action,timecode);
	}

	/**
	 * Returns 0 when the parent map is closed or no player exists; otherwise it returns whatever
	 * the player reports for this pass.
	 */
	public int play(OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long sizeCounts[])
	{
		if (!parent.isOpen())
		{
			return 0;
		}
			
		if (playlistPlayer != null)
			return playlistPlayer.play(parent,outStream,audioObj,videoObj,dataObj,sizeCounts);
		
		return 0;
	}

	/**
	 * Only reports whether playback is possible (parent open and a player present); it sends
	 * nothing.
	 */
	public boolean play()
	{
		if (!parent.isOpen())
		{
			return false;
		}
			
		if (playlistPlayer != null)
			return true;
		
		return false;
	}

	@Override
	public void setBufferTime(int bufferTime)
	{
		super.setBufferTime(bufferTime);
		
		if (playlistPlayer != null)
			playlistPlayer.setBufferTime(bufferTime);
	}
	
	public void resetNoLookup()
	{
		reset(true);
	}
	
	public void reset(boolean reposition)
	{
		if (playlistPlayer != null)
		{
			playlistPlayer.reset(reposition);
		}
	}
	
	/**
	 * Shuts down the player before clearing the list. Afterwards, every forwarding method is a
	 * no-op and setName returns at once until init runs again.
	 */
	public void shutdown()
	{
		if (playlistPlayer != null)
			playlistPlayer.shutdown();
		
		playlistPlayer = null;
		
		if (playlist != null)
			playlist.clear();
		
		playlist = null;
	}
	
	public void close()
	{
	}

	public void interruptPlay()
	{
		if (playlistPlayer != null)
			playlistPlayer.interruptPlay();
	}

	public void startPlay()
	{
		if (playlistPlayer != null)
			playlistPlayer.startPlay();		
	}
	
	public void switchPlay()
	{
		if (playlistPlayer != null)
			playlistPlayer.switchPlay();		
	}

	public boolean isThrottled()
	{
		return throttled;
	}

	public void setThrottled(boolean throttled)
	{
		this.throttled = throttled;
	}

	public void updateLoggingValues()
	{
		if (playlistPlayer != null)
			playlistPlayer.updateLoggingValues();					
	}

	public double length()
	{
		double len = 0;
		if (playlistPlayer != null)
			len = playlistPlayer.length();
		return len;
	}

	public long size()
	{
		long sz = 0;
		if (playlistPlayer != null)
			sz = playlistPlayer.size();
		return sz;
	}

}
