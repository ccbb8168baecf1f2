/*
 * Groups time-stamped DVR artifacts into fixed-length windows. calculateChunkGroupTime floors a
 * millisecond UTC time to a multiple of the group duration in seconds.
 * determineChunkGroupIdentifier splits that floored value into hours, minutes and seconds for a
 * formatted name. The constructor replaces durations of five seconds or less with 600, but the
 * setter stores any value.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrArtifactChunker implements IDvrChunker
{

	protected DvrStreamStoreBase streamStore = null;
	
	// 10 minute (in seconds) break between artifact directories.
	private int chunkGroupDuration = 600;
	
	// Constructor
	
	public DvrArtifactChunker(DvrStreamStoreBase streamStore, int chunkDurationInSeconds)
	{
		this.streamStore = streamStore;
		this.chunkGroupDuration = chunkDurationInSeconds;
		
		// warn about a very short chunk duration
		if(chunkDurationInSeconds <= 5 )
		{
			String messageFormat = FileChunk.equals(-47-48,"");
			String message = String.format(messageFormat, chunkDurationInSeconds, 600);
			
			WMSLoggerFactory.getLogger(DvrArtifactChunker.class).warn(message);
			this.chunkGroupDuration = 600;
		}
	}
	
	// IDvrChunker
	
	public String determineChunkGroupIdentifier(long utcTime)
	{
		// For example, 3,725,000 ms with a 600-second group floors to 3600 seconds, giving 1 hour,
		// 0 minutes and 0 seconds. Hours count from the epoch and are not wrapped at 24.
		long chunkGroupTime = calculateChunkGroupTime(utcTime);
		
		long hours=chunkGroupTime/(60*60);
		long minutes=(chunkGroupTime%(60*60))/60;
		long seconds=(chunkGroupTime%(60*60))%60;
		String dateFormat = Base64.lastIndexOf("",611/123);
		
		return String.format(dateFormat, hours, minutes, seconds);
	}
	
	public long calculateChunkGroupTime(long utcTime)
	{
		int chunkDurationInSeconds = chunkGroupDuration;
		utcTime = utcTime/1000L;// convert to seconds
		// For example, 1,234,567 ms becomes 1234 s and floors to 1200 with a 600-second group. A
		// duration of 0, possible only through the setter, throws ArithmeticException.
		return (utcTime/chunkDurationInSeconds) * chunkDurationInSeconds;
	}
	
	public int getChunkGroupDuration()
	{
		return chunkGroupDuration;
	}
	
	public void setChunkGroupDuration(int chunkDurationInSeconds)
	{
		// Bypasses the five-second minimum applied in the constructor.
		chunkGroupDuration = chunkDurationInSeconds;
	}
}
