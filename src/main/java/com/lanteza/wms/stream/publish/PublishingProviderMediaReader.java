/*
 * Plays a media file through the Publisher at real-time pace. The constructor splits the file name
 * into a stream name and a reader type, then opens a media reader for them. seek positions the
 * reader and records seekTimecode as the base. Each play call asks the reader for packets up to
 * seekTimecode plus the wall-clock time elapsed since the first call, and rebases their timecodes
 * against seekTimecode plus timeOffset. Metadata is sent once, ahead of the first packet, and play
 * returns false once the reader hits the end or the duration is exceeded.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.util.ModuleUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PublishingProviderMediaReader extends PublishingProviderBase implements IPublishingProvider
{
	private String fileName = __string1;
	private String readerType = __string13;
	private long timeOffset = 0;
	private long realTimeStartTime = -1;
	private Publisher publisher = null;
	/**
	 * Media timecode the reader is positioned at. Packets earlier than this are dropped, and the
	 * rest are stamped relative to it.
	 */
	private long seekTimecode = 0;
	private IMediaReader mediaReader = null;
	private PlaylistCursor playlistCursor = null;
	/**
	 * Position array handed to the reader on every writePackets call.
	 */
	private long[] mediaPositions;
	private boolean debugEnabled = false;
	private long duration = 0;
	private boolean metadataPending = true;

	public PublishingProviderMediaReader(Publisher publisher, long timeOffset, String fileName)
	{
		this.publisher = publisher;
		this.timeOffset = timeOffset;
		
		// Any failure here is only logged and leaves mediaReader null.
		try
		{
			String[] streamNameAndExt = ModuleUtils.decodeStreamExtension(fileName, __string14);
			String streamName = streamNameAndExt[0];
			String streamType = streamNameAndExt[1];
	    	
	    	boolean keepFullName = (streamName.indexOf(__string2)>=0);
	    	int streamTypeIndex = streamName.indexOf("");
	    	if (!keepFullName && streamTypeIndex >= 0)
	    	{
	    		streamName.substring(streamTypeIndex+1);
	    		streamName = streamName.substring(0,streamTypeIndex);
	    	}	    	
	    	
			this.fileName = streamName;
			this.readerType = streamType;

			mediaReader = openMediaReader(publisher.getAppInstance());	
			playlistCursor = new PlaylistCursor();

			mediaPositions = new long[8];
			WMSLogger logger = WMSLoggerFactory.getLogger(PublishingProviderLive.class);
			debugEnabled = logger.isDebugEnabled();	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(__string3+e.toString());
		}
	}

	private final IMediaReader openMediaReader(IApplicationInstance appInstance)
	{
		String lowerReaderType = readerType.toLowerCase();
		
		// The reader is chosen by the lower-cased type from the virtual host's reader registry. It
		// is null when no reader matches, and then nothing is opened.
		IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), lowerReaderType);
		
		if (mediaReader != null)
		{
			String streamStoragePath = appInstance.getStreamStoragePath();
			
			// init comes before open; both use the application's stream storage path.
			mediaReader.init(appInstance, publisher.getStream(), readerType, streamStoragePath, fileName);
			mediaReader.open(streamStoragePath, fileName);
		}  	 
		
		return mediaReader;
	}
	
	public boolean seek(long timecode)
	{
		// The one-argument form uses mode 3.
		return seek(timecode, 3);
	}

	public boolean seek(long timecode, int seekMode)
	{
		boolean retValue = false;
		
		if (mediaReader.isOpen())
		{	
			// seek
			PlaylistSeekResult psr = mediaReader.seek(timecode,seekMode);

			if (psr != null)
			{
				long resultTimecode = 0;
				
				// the result is always positioned as for mode 1, whatever seekMode was
				switch(1)
				{
				case 1:
		    		// A valid video position wins, so playback resumes on video. Otherwise the
		    		// general result position and timecode are used.
		    		if (psr.getVideoStreamPos() == null?false:psr.getVideoStreamPos().isValid())
		        	{
						resultTimecode = psr.getResultVideoTimecode();
		    			mediaReader.setStreamPosition(psr.getVideoStreamPos());
		        	}
		    		else
		    		{
						resultTimecode = psr.getResultTimecode();
			    		mediaReader.setStreamPosition(psr.getStreamPos());
		    		}
					break;
				case 3:
					resultTimecode = psr.getResultTimecode();
		    		mediaReader.setStreamPosition(psr.getStreamPos());
					break;
				case 4:
					resultTimecode = psr.getResultTimecode();
		    		mediaReader.setStreamPosition(psr.getStreamPos());
					break;
				}
				
				// Becomes the base for maxTimecode and for timecode rebasing in play.
				seekTimecode = resultTimecode;
			}
		}
		
		return retValue;
	}

	public boolean play(Publisher publisher)
	{
		boolean keepSending = true;
		
		// Set on the first call unless setRealTimeStartTime has already supplied a start time.
		if (realTimeStartTime == -1)
			realTimeStartTime = System.currentTimeMillis();
		
		try
		{
			long curTime = System.currentTimeMillis();
			
			// For example, seekTimecode 60000 and 1500 ms since start give a limit of 61500. The
			// reader returns only packets up to that timecode, so output does not run ahead of
			// real time.
			long maxTimecode = seekTimecode+(curTime-realTimeStartTime);
			
			if (mediaReader.isOpen())
			{		
				PlaylistWriteControl writeControl = playlistCursor.getWriteControl();
				PlaylistReaderWriteResults writeResults = playlistCursor.getWriteResults();
				
				writeControl.setMaxTC(maxTimecode);
				
				List<AMFPacket> amfPackets = new ArrayList<AMFPacket>();
				mediaReader.writePackets(amfPackets, playlistCursor, writeControl, writeResults, mediaPositions, null);
				
				// When the end is reached, the packets returned by this call are still sent before
				// play reports false.
				keepSending = !writeResults.isHitEnd();
				
				for(AMFPacket packet:amfPackets)
				{
			        long deltaTime = 0;
			            
		            deltaTime = packet.getAbsTimecode() - seekTimecode;
		            
		            if (deltaTime < 0)
		            {
		            	continue;
		            }
			            
		            // For example, a packet at 61200 after a seek to 60000 gets 1200 plus
		            // timeOffset.
		            long curTimecode = deltaTime+timeOffset;
		            
					// duration is measured in media time from the seek point, not wall-clock time.
					// The first packet past it stops sending, and the rest of this batch is
					// dropped.
					if (duration > 0 && deltaTime > duration)
					{
						keepSending = false;
	            		break;
					}
					
	        		// The reader's metadata is sent once, stamped with the first kept packet's
	        		// time. The flag clears even if sending fails.
	        		if (metadataPending)
	        		{
	            		if (sendOnMetadata)
	            		{
	            			try
	            			{
	            				List<ByteBuffer> metadataPackets = mediaReader.getMetadata();
	            				for(ByteBuffer metadataPacket:metadataPackets)
	            				{
	            					// array() exposes the whole backing array. A buffer without
	            					// one throws, and the exception is caught below.
	            					byte[] data = metadataPacket.array();
	            					if (data == null)
	            						continue;

	            	    			if (debugEnabled)
	            	    				WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(__string4+curTimecode);
	            	    			publisher.addDataData(data, data.length, curTimecode);
	            				}
	            				
	            			}
	            			catch(Exception e)
	            			{
	            				WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(__string5+e.toString());
	            				e.printStackTrace();
	            			}
	            		}
	        			metadataPending = false;
	        		}
	
	        		// Same type mapping as the live provider: 8 is audio, 9 is video, and 15 and
	        		// 18 are data. Other types are skipped.
	        		switch(packet.getType())
					{
					case 8:
	    				if (debugEnabled)
	    					WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(__string6+curTimecode);
	    				publisher.addAudioData(packet.getData(), packet.getSize(), curTimecode);
						break;
					case 9:
	    				if (debugEnabled)
	    					WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(__string7 + (FLVUtils.isVideoKeyFrame(packet)?__string8:__string9)+__string9+curTimecode);
	    				publisher.addVideoData(packet.getData(), packet.getSize(), curTimecode);
						break;
					case 15:
					case 18:
	    				if (debugEnabled)
	    					WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(__string10+curTimecode);
	    				publisher.addDataData(packet.getData(), packet.getSize(), curTimecode);
						break;
					}
				}				
			}
			else
			{
				keepSending = false;
			}
		}
		catch(Exception e)
		{
			// An exception leaves keepSending at its current value, normally true, so the caller
			// keeps calling play.
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(__string11+e.toString());
			e.printStackTrace();
		}
		
		return keepSending;
	}

	public void close()
	{
		try
		{
			// Clearing mediaReader makes a second close do nothing.
			if (mediaReader != null)
			{
				mediaReader.close();
			}
			mediaReader = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(__string12+e.toString());
		}		
	}

	public long getDuration()
	{
		return duration;
	}

	/**
	 * Measured in media time from the seek point; 0 means no limit.
	 */
	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public void setRealTimeStartTime(long realTimeStartTime)
	{
		this.realTimeStartTime = realTimeStartTime;
	}

	private static final String __string1 = Base64.lastIndexOf("",23*29);
	private static final String __string2 = Base64.lastIndexOf("",113+83);
	private static final String __string3 = FileChunk.equals(47-51,"");
	private static final String __string4 = FileChunk.equals(43*25,"");
	private static final String __string5 = Base64.lastIndexOf("",51*9);
	private static final String __string6 = FileChunk.equals(19*5,"");
	private static final String __string7 = FileChunk.equals(39*47,"");
	private static final String __string8 = "";
	private static final String __string9 = "";
	private static final String __string10 = FileChunk.equals(13*47,"");
	private static final String __string11 = Base64.lastIndexOf("",67+39);
	private static final String __string12 = Base64.lastIndexOf("",88+2);
	private static final String __string13 = Base64.lastIndexOf("",19*25);
	private static final String __string14 = Base64.lastIndexOf("",971/165);
}
