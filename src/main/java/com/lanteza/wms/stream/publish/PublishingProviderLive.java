/*
 * Republishes a live stream, looked up by name among the publisher's application streams, through
 * the Publisher. The constructor records the sequence number and timecode of the newest buffered
 * packet. Each play call sends every buffered packet whose sequence number is past lastSeq, and
 * sendPacket rebases each timecode against a fixed start timecode plus timeOffset. The first play
 * call chooses the start point: either the newest packet with the stream's last key frame sent
 * ahead of it, or an earlier key frame found in the buffer. sendPacket emits metadata and codec
 * configuration once, ahead of the first media.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.List;

public class PublishingProviderLive extends PublishingProviderBase implements IPublishingProvider
{
	/**
	 * Added to every outgoing timecode, so output starts at this value instead of zero.
	 */
	private long timeOffset = 0;
	private String streamName = null;
	private boolean firstPlay = true;
	/**
	 * Sequence number of the last packet forwarded. play sends the buffer entries with larger
	 * sequence numbers, which assumes the buffer holds consecutive sequence numbers.
	 */
	private long lastSeq = -1;
	/**
	 * Base timecode, fixed at the first play call. sendPacket subtracts it from each packet's
	 * timecode and drops any packet older than it.
	 */
	private long lastTimecode = -1;
	private long realTimeStartTime = -1;
	/**
	 * While true, video packets are skipped until a key frame arrives, so output never starts on a
	 * delta frame; audio and data still pass.
	 */
	private boolean waitingForKeyFrame = true;
	private boolean debugEnabled = false;
	private boolean sendVideoConfig = true;
	private boolean sendAudioConfig = true;
	private long duration = 0;
	private boolean keepPlaying = true;
	private long startTime = -1;
	private boolean metadataPending = true;

	private boolean startOnPreviousKeyFrame = false;
	/**
	 * Milliseconds of video to look back for a key frame when startOnPreviousKeyFrame is set.
	 */
	private long startOnPreviousBufferTime = 4100;
	/**
	 * Milliseconds of video between the chosen earlier key frame and the newest video packet. play
	 * holds back about this much of the newest buffer, so output keeps that distance from live.
	 */
	private long keyFrameLeadTime = 0;
	
	public PublishingProviderLive(Publisher publisher, long timeOffset, String streamName)
	{
		this.timeOffset = timeOffset;
		this.streamName = streamName;

		MediaStreamMap streams = publisher.getAppInstance().getStreams();
		IMediaStream stream = streams.getStream(this.streamName);
		
		// If the stream is missing or its buffer is empty, lastSeq and lastTimecode stay -1 and
		// debug logging stays off.
		if (stream == null)
			return;
		
		List<AMFPacket> playStreamBuffer = stream.getPlayPackets();
		
		if (playStreamBuffer.size() == 0)
			return;
		
		AMFPacket packet = playStreamBuffer.get(playStreamBuffer.size()-1);
		
		lastSeq = packet.getSeq();
		lastTimecode = packet.getAbsTimecode();
		
		WMSLogger logger = WMSLoggerFactory.getLogger(PublishingProviderLive.class);
		debugEnabled = logger.isDebugEnabled();	
	}

	public void close()
	{
	}

	public boolean play(Publisher publisher)
	{
		MediaStreamMap streams = publisher.getAppInstance().getStreams();
		
		long curTime = System.currentTimeMillis();
		
		// Start of the wall-clock window checked against duration. Once duration has passed,
		// keepPlaying stays false for every later call.
		if (startTime < 0)
			startTime = curTime;
		
		if (duration > 0 && (curTime-startTime) >= duration)
		{
			keepPlaying = false;
		}
		else
		{
			IMediaStream stream = streams.getStream(streamName);
			if (stream != null)
			{
			    List<AMFPacket> playStreamBuffer = stream.getPlayPackets();
			    
			    if (playStreamBuffer.size() > 0)
			    {		    
			    	if (realTimeStartTime < 0)
			    		realTimeStartTime = curTime;	   
			    	
			    	long totalLeadTime=0,prevTimecode=-1;
			    	
					if (firstPlay)
					{
						// By default playback starts at the newest packet, with the stream's last
						// key frame sent ahead of it.
						AMFPacket startPacket = playStreamBuffer.get(playStreamBuffer.size()-1);
						AMFPacket keyFrame = stream.getLastKeyFrame();
						
						// Starting on a previous key frame
						if (startOnPreviousKeyFrame)
						{
							int keyFrameIndex = -1;
							// Walks video packets (type 9) from newest to oldest and sums the gaps
							// between them. A negative gap counts as 0 and a gap over 1500 ms
							// counts as 33, so a stall or timecode jump cannot use up the window.
							// The search gives up without a key frame once the sum reaches
							// startOnPreviousBufferTime.
							for(int i = playStreamBuffer.size()-1;i>=0;i--)
							{
								AMFPacket pk = playStreamBuffer.get(i);
								if (pk == null || pk.getType() != 9)
									continue;
								
								long pktTimecode = pk.getAbsTimecode();
								
								if (prevTimecode >= 0)
								{
									long pktDeltaTime = prevTimecode-pktTimecode;
									if (pktDeltaTime < 0)
										pktDeltaTime = 0;
									if (pktDeltaTime > 1500)
										pktDeltaTime = 33;
									totalLeadTime = totalLeadTime + pktDeltaTime;
									if (totalLeadTime >= startOnPreviousBufferTime)
									{
										break;
									}
								}
								prevTimecode = pktTimecode;
								
								if (FLVUtils.isVideoKeyFrame(pk))
								{
									keyFrameIndex = i;
									startPacket = pk;
									keyFrame = null;	// make sure this doesn't get sent again
									
									// Sums the same clamped gaps forward from the key frame to the
									// newest video packet. For example, a key frame at 10000
									// followed by video at 10033, 10066 and 13000 gives 33+33+33 =
									// 99 as keyFrameLeadTime.
									totalLeadTime = pktTimecode;
									prevTimecode = pktTimecode;
									
									for(int j=(keyFrameIndex+1);j<playStreamBuffer.size();j++)
									{
										pk = playStreamBuffer.get(j);
										if (pk == null || pk.getType() != 9)
											continue;
										long pktTimecode2 = pk.getAbsTimecode();
										long pktDeltaTime = pktTimecode2-prevTimecode;
										if (pktDeltaTime < 0)
											pktDeltaTime = 0;
										if (pktDeltaTime > 1500)
											pktDeltaTime = 33;
										totalLeadTime = totalLeadTime + pktDeltaTime;
										
										prevTimecode = pktTimecode2;
									}
									keyFrameLeadTime = totalLeadTime - pktTimecode;
									
									break;
								}
							}
						}
						
						if (startPacket != null)
						{
							// Set one below the start packet's sequence number so the send loop
							// below includes that packet. lastTimecode becomes the base, so the
							// start packet goes out at timeOffset.
							lastSeq = startPacket.getSeq()-1;
							lastTimecode = startPacket.getAbsTimecode();
						}
						if (keyFrame != null)
						{
							// The null packet sends an empty audio message stamped at timeOffset,
							// which also triggers metadata. The key frame then goes out at the
							// same time, preceded by its video config.
							sendPacket(stream, publisher, null, lastTimecode);
							sendPacket(stream, publisher, keyFrame, lastTimecode);
						}
						
						firstPlay = false;
					}
					
					AMFPacket curPacket = playStreamBuffer.get(playStreamBuffer.size()-1);
					if (curPacket.getSeq() != lastSeq)
					{
						WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(__string1+playStreamBuffer.size()+__string8+curPacket.getSeq()+__string8+lastSeq);
						
						// Maps the sequence gap back to a buffer index. With 100 buffered packets,
						// newest seq 500 and lastSeq 495, the loop starts at 95. If the gap
						// exceeds the buffer (lastSeq 350 gives -50), sending restarts at index 0
						// and waits for the next key frame.
						int startIndex = (int)(playStreamBuffer.size()-(curPacket.getSeq()-lastSeq));
						if (startIndex < 0)
						{
							waitingForKeyFrame = true;
							startIndex = 0;
						}
				    	
						int stopIndex = playStreamBuffer.size();
						totalLeadTime = 0;
						prevTimecode = -1;
				    	if (keyFrameLeadTime > 0)
				    	{
							// Moves stopIndex back over the newest packets until their video gaps
							// add up to just under keyFrameLeadTime. With keyFrameLeadTime 99 and
							// video at indices 99, 98, 97 and 96 spaced 33 apart, the sums 33 and
							// 66 set stopIndex to 99 and then 98, and 99 ends the walk. Indices 98
							// and 99 therefore wait for a later call.
							for(int i = playStreamBuffer.size()-1;i>=0;i--)
							{
								AMFPacket pk = playStreamBuffer.get(i);
								if (pk == null || pk.getType() != 9)
									continue;
								
								long pktTimecode = pk.getAbsTimecode();
								
								if (prevTimecode >= 0)
								{
									long pktDeltaTime = prevTimecode-pktTimecode;
									if (pktDeltaTime < 0)
										pktDeltaTime = 0;
									if (pktDeltaTime > 1500)
										pktDeltaTime = 33;
									totalLeadTime = totalLeadTime + pktDeltaTime;
									if (totalLeadTime >= (keyFrameLeadTime-1))
									{
										break;
									}
									stopIndex = i+1;
								}
								prevTimecode = pktTimecode;
							}
				    	}
				    	
				    	// If stopIndex is at or before startIndex, nothing is sent and lastSeq
				    	// stays where it is, so the same packets are considered again on the next
				    	// call.
				    	for(int i = startIndex; i < stopIndex; i++)
				    	{
				    		AMFPacket pk = playStreamBuffer.get(i);
				    		
				    		if (waitingForKeyFrame && pk.getType() == 9)
				    		{
				    			if (!FLVUtils.isVideoKeyFrame(pk))
				    				continue;
				    			waitingForKeyFrame = false;
				    		}
				    		
				    		sendPacket(stream, publisher, pk, -1);
				    		lastSeq = pk.getSeq();
				    	}
					}
			    }
			}
		}

		return keepPlaying;
	}
	
	private final void sendPacket(IMediaStream stream, Publisher publisher, AMFPacket packet, long playbackTimecode)
	{
        long deltaTime = 0;
        
        // A playbackTimecode of -1 means the packet's own timecode is used. The first-play path
        // passes lastTimecode, so the null packet and the key frame land at delta 0.
        long dataTimecode = playbackTimecode<0?packet.getAbsTimecode():playbackTimecode;
        
        deltaTime = dataTimecode - lastTimecode;
        
        if (deltaTime < 0)
        	return;
            
        // For example, base 50000, timeOffset 2000 and a packet at 50500 give curTimecode 2500.
        long curTimecode = deltaTime+timeOffset;
        
		// Metadata goes out once, before the first message, and only when sendOnMetadata is on.
		// The flag is cleared even when there is no provider or the provider throws, so metadata
		// is not retried.
		if (metadataPending)
		{
    		if (sendOnMetadata)
    		{
    			try
    			{
    		        IMediaStreamMetaDataProvider provider = stream.getMetaDataProvider();
    		        if (provider != null)
    		        {
            			List<AMFPacket> metadataPackets = new ArrayList<AMFPacket>();
            			provider.onStreamStart(metadataPackets, playbackTimecode);
            			for(AMFPacket metadataPacket:metadataPackets)
            			{
            				if (metadataPacket == null || metadataPacket.getSize() <= 0)
            					continue;
            				
            				byte[] data = metadataPacket.getData();
            				if (data == null)
            					continue;
                			if (debugEnabled)
                				WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(__string3+curTimecode);
                			publisher.addDataData(data, data.length, curTimecode);
            			}
    		        }
    			}
    			catch(Exception e)
    			{
    				WMSLoggerFactory.getLogger(PublishingProviderLive.class).error(__string4+e.toString());
    				e.printStackTrace();
    			}
    		}
			metadataPending = false;
		}

		if (packet == null)
		{
			if (debugEnabled)
				WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(__string5+curTimecode+__string6);
			publisher.addAudioData(new byte[0], 0, curTimecode);
		}
		else
		{
			// RTMP message types: 8 is audio, 9 is video, and 15 and 18 are AMF3 and AMF0 data.
			// Any other type is dropped.
			switch(packet.getType())
			{
			case 8:
				if (debugEnabled)
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(__string7+curTimecode+__string8+packet.getSeq());
				// The audio codec config for this packet's timecode is sent once, just before the
				// first audio packet and at its timecode. The flag clears even if no config is
				// found.
				if (sendAudioConfig)
				{
					AMFPacket audioConfigPacket = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
					if (audioConfigPacket != null)
					{
						publisher.addAudioData(audioConfigPacket.getData(), audioConfigPacket.getSize(), curTimecode);
					}
					sendAudioConfig = false;
				}
				publisher.addAudioData(packet.getData(), packet.getSize(), curTimecode);
				break;
			case 9:
				if (debugEnabled)
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(__string9 + (FLVUtils.isVideoKeyFrame(packet)?__string10:__string11)+__string8+curTimecode+__string8+packet.getSeq());
				// The video config follows the same once-only rule as the audio config.
				if (sendVideoConfig)
				{
					AMFPacket videoConfigPacket = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
					if (videoConfigPacket != null)
					{
						publisher.addVideoData(videoConfigPacket.getData(), videoConfigPacket.getSize(), curTimecode);
					}
					sendVideoConfig = false;
				}
				publisher.addVideoData(packet.getData(), packet.getSize(), curTimecode);
				break;
			case 15:
			case 18:
				if (debugEnabled)
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(__string12+curTimecode+__string8+packet.getSeq());
				publisher.addDataData(packet.getData(), packet.getSize(), curTimecode);
				break;
			}
		}
	}

	/**
	 * Seeking is not supported here; both variants return false.
	 */
	public boolean seek(long timecode)
	{
		return false;
	}
	
	public boolean seek(long timecode, int mode)
	{
		return false;
	}
	
	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public void setRealTimeStartTime(long realTimeStartTime)
	{
		this.realTimeStartTime = realTimeStartTime;
	}

	public boolean isStartOnPreviousKeyFrame()
	{
		return startOnPreviousKeyFrame;
	}

	public void setStartOnPreviousKeyFrame(boolean startOnPreviousKeyFrame)
	{
		this.startOnPreviousKeyFrame = startOnPreviousKeyFrame;
	}

	public long getStartOnPreviousBufferTime()
	{
		return startOnPreviousBufferTime;
	}

	public void setStartOnPreviousBufferTime(long startOnPreviousBufferTime)
	{
		this.startOnPreviousBufferTime = startOnPreviousBufferTime;
	}

	private static final String __string1 = Base64.lastIndexOf("", 12+120);
	private static final String __string3 = FileChunk.equals(57*37,"");
	private static final String __string4 = Base64.lastIndexOf("", 1301/214);
	private static final String __string5 = FileChunk.equals(601/149,"");
	private static final String __string6 = FileChunk.equals(997/197,"");
	private static final String __string7 = Base64.lastIndexOf("", 41-54);
	private static final String __string8 = "";
	private static final String __string9 = Base64.lastIndexOf("", 59 - -57);
	private static final String __string10 = "";
	private static final String __string11 = "";
	private static final String __string12 = FileChunk.equals(93+65,"");
}
