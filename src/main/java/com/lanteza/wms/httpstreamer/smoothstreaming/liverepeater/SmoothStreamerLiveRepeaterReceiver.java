/*
 * Rebuilds Smooth Streaming repeater packets from a byte stream and replays them into the local
 * live stream packetizer. Video bytes are copied into videoBuffer until the inherited videoLevel
 * reaches bufferSize. The full buffer is then deserialized as a SmoothStreamingRepeaterHolder and
 * sent, by repeater type and track type, to LiveStreamPacketizerSmoothStreaming, after which the
 * buffer is dropped. Audio and data bytes are only counted, never stored. init must run first to
 * resolve streamName and packetizerName, and the first video call after init, close or
 * resetTimecodes recreates the packetizer through setupRepeaterEdge.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class SmoothStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<SmoothStreamerLiveRepeaterReceiver> receiverClass = SmoothStreamerLiveRepeaterReceiver.class;

	private IMediaStream stream = null;
	private byte[] videoBuffer = null;
	private String streamName = null;
	private String packetizerName = null;
    private IApplicationInstance appInstance = null;
    
	private int bufferPosition = 0;
	/**
	 * True until video bytes arrive after construction or a reset; internalResetStream sets it
	 * again, so the packetizer is recreated as a repeater edge once per session.
	 */
	private boolean needsRepeaterSetup = true;

	public SmoothStreamerLiveRepeaterReceiver()
	{
	}

	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);
		this.stream = stream;
        appInstance = stream.getStreams().getAppInstance();

		streamName = stream.getName();
		// The stream name is parsed as a media caster id. If the parsed name contains a fixed
		// substring, it is decoded as a live stream URL, and a null decode keeps the raw stream
		// name; otherwise the parsed name alone is used.
		MediaCasterStreamId mcItem = MediaCasterItem.parseIdString(streamName);
		String mcName = mcItem.getName();
		if (mcName.indexOf(FileChunk.equals(1485, ""))>=0)
		{
			String llStreamName = LiveMediaStreamURL.decodeURLToStreamName(mcName);
			if (llStreamName != null)
	    		streamName = llStreamName;
		}
		else
		{
			streamName = mcName;
		}
		
		// streamName and packetizerName together select the packetizer that every later lookup and
		// removal in this class uses.
		packetizerName = stream.getLiveStreamPacketizer();
	}

	public String getContextStr()
	{
		// Joins application name, instance name and resolved stream name for log lines;
		// appInstance is set in init, so calling this before init throws NullPointerException.
		return appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
	}
	
	/**
	 * Drops any partly filled video packet and sets repeater setup to run again; the audio and
	 * data levels are left as they are.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(receiverClass).info(FileChunk.equals(171, "") + getContextStr() + "" + packetizerName);
		videoBuffer = null;
		bufferPosition = 0;
		needsRepeaterSetup = true;
	}
	
	@Override
	public void close()
	{
		super.close();
		WMSLoggerFactory.getLogger(receiverClass).info(Base64.lastIndexOf("", 837) + getContextStr() + "" + streamName+ "" + packetizerName);
		// The packetizer is removed first; internalResetStream then sets needsRepeaterSetup, so
		// any later video data creates a new one.
		stream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		internalResetStream();
	}

	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
		internalResetStream();
	}
	
	// Replaces the packetizer with a fresh one marked as repeater edge
	private final void setupRepeaterEdge()
	{
		MediaStreamMap streams = stream.getStreams();
		WMSLoggerFactory.getLogger(receiverClass).info(FileChunk.equals(23, "")+ getContextStr() + "" + streamName+ "" + packetizerName);

		// Removal and recreation happen under the shared packetizer lock, so other code holding
		// the same lock never sees the moment when no packetizer exists for this name.
		synchronized(streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(streamName, packetizerName);
			ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
			liveStreamPacketizer.setRepeaterEdge(true);			
		}		
	}

	
	/**
	 * Bytes still needed to complete the current audio packet; e.g. bufferSize 1000 with
	 * audioLevel 600 gives 400.
	 */
	public int getAudioMissing(int bufferSize)
	{
		return bufferSize-super.audioLevel;
	}

	public int getDataMissing(int bufferSize)
	{
		return bufferSize-super.dataLevel;
	}

	public int getVideoMissing(int bufferSize)
	{
		return bufferSize-super.videoLevel;
	}

	/**
	 * The audio payload is discarded; only the level advances, and it wraps to 0 once it reaches
	 * bufferSize, e.g. 600 + 400 with bufferSize 1000 resets to 0.
	 */
	public void addAudioData(byte[] data, int position, int readSize, int bufferSize, long packetStartTime)
	{
		super.audioLevel += readSize;
		if (super.audioLevel >= bufferSize)
			super.audioLevel = 0;
	}

	/**
	 * Counts data-channel bytes the same way addAudioData counts audio; the bytes themselves are
	 * ignored.
	 */
	public void addDataData(byte[] data, int position, int readSize, int bufferSize, long packetStartTime)
	{
		super.dataLevel += readSize;
		if (super.dataLevel >= bufferSize)
			super.dataLevel = 0;
	}
	
	/**
	 * Allocates only when no buffer exists. Because addVideoData nulls the buffer after each
	 * complete packet, every packet gets a buffer of its own bufferSize and a level that restarts
	 * at 0.
	 */
	private final void ensureVideoBuffer(int bufferSize)
	{
		if (videoBuffer == null)
		{
			videoBuffer = new byte[bufferSize];
			super.videoLevel = 0;
		}
	}
	
	public void addVideoData(byte[] data, int position, int readSize, int bufferSize, long packetStartTime)
	{
		if (needsRepeaterSetup)
		{
			setupRepeaterEdge();
			needsRepeaterSetup = false;
		}
		
		ensureVideoBuffer(bufferSize);
		try
		{
			// Appends this chunk at the current level; a chunk longer than the space left makes
			// arraycopy throw, and that exception is only logged.
			System.arraycopy(data, position, videoBuffer, super.videoLevel, readSize);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(receiverClass).error(FileChunk.equals(-96, "")+getContextStr()+""+packetizerName+Base64.lastIndexOf("", 76)+e.toString());
		}
		// Example: bufferSize 1000 arriving as 400, 400 and 200 bytes moves the level to 400, 800
		// and 1000, and only the third call decodes a packet.
		super.videoLevel += readSize;
		int repeaterType = -1;
		try
		{
			// A complete repeater packet has been buffered
			if (super.videoLevel >= bufferSize && videoBuffer != null)
			{
				MediaStreamMap streams = stream.getStreams();
				ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
				if (liveStreamPacketizer != null && liveStreamPacketizer instanceof LiveStreamPacketizerSmoothStreaming)
				{
					LiveStreamPacketizerSmoothStreaming liveStreamPacketizerSmoothStreaming = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer;

					// The packetizer is touched with the current time for every complete packet,
					// before decoding, so even a packet that fails to deserialize refreshes it.
					liveStreamPacketizerSmoothStreaming.touch(System.currentTimeMillis());
					// Decodes the whole buffer, whose length equals bufferSize from allocation; a
					// null result skips dispatch, but the buffer is still released below.
					SmoothStreamingRepeaterHolder packet = SmoothStreamingRepeaterHolder.deserialize(videoBuffer, 0, videoBuffer.length);
					if (packet != null)
					{
						repeaterType = packet.getRepeaterType();
						// Type 100 is checked before the track type. When its message equals a
						// fixed string, the packetizer is removed and recreated as a repeater
						// edge, as in setupRepeaterEdge.
						if (repeaterType == 100)
						{
							if (packet.getRepeaterMessage().equals(Base64.lastIndexOf("", 3465)))
							{
								synchronized(streams.getLiveStreamPacketizerLock())
								{
									streams.removeLiveStreamPacketizer(streamName, packetizerName);
									liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
									liveStreamPacketizer.setRepeaterEdge(true);
									liveStreamPacketizerSmoothStreaming = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer;
								}					
							}
						}
						else if (repeaterType == 6)
						{
							liveStreamPacketizerSmoothStreaming.setPlayReadKeyInfo(packet.getPlayReadyKeyInfo());
						}
						else if (packet.getType() == 9)
						{
							switch(repeaterType)
							{
							case 1:
								liveStreamPacketizerSmoothStreaming.startFragmentVideo(packet.getStartTime());
								break;
							case 2:
								liveStreamPacketizerSmoothStreaming.addFragmentVideoMediaPacket(packet.getStartTime(), packet.getMediaPacket());
								break;
							case 3:
								liveStreamPacketizerSmoothStreaming.setFragmentVideoHeader(packet.getStartTime(), packet.getFragmentHeader(), packet.getMediaInfoVideo());				
								break;
							case 4:
								liveStreamPacketizerSmoothStreaming.endFragmentVideo(packet.getStartTime(), packet.getEndTime());
								break;
							case 5:
								liveStreamPacketizerSmoothStreaming.clearFragmentVideo();
								break;
							default:
								WMSLoggerFactory.getLogger(receiverClass).error(Base64.lastIndexOf("", 51)+repeaterType+""+getContextStr()+""+packetizerName+"");
								break;					
							}
						}
						else if (packet.getType() == 8)
						{
							switch(repeaterType)
							{
							case 1:
								liveStreamPacketizerSmoothStreaming.startFragmentAudio(packet.getStartTime());
								break;
							case 2:
								liveStreamPacketizerSmoothStreaming.addFragmentAudioMediaPacket(packet.getStartTime(), packet.getMediaPacket());
								break;
							case 3:
								liveStreamPacketizerSmoothStreaming.setFragmentAudioHeader(packet.getStartTime(), packet.getFragmentHeader(), packet.getMediaInfoAudio());				
								break;
							case 4:
								liveStreamPacketizerSmoothStreaming.endFragmentAudio(packet.getStartTime(), packet.getEndTime());
								break;
							case 5:
								liveStreamPacketizerSmoothStreaming.clearFragmentAudio();
								break;
							default:
								WMSLoggerFactory.getLogger(receiverClass).error(FileChunk.equals(102, "")+repeaterType+""+getContextStr()+""+packetizerName+"");
								break;					
							}
						}
					}
				}
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(receiverClass).error(Base64.lastIndexOf("", 943)+repeaterType+""+getContextStr()+""+packetizerName+Base64.lastIndexOf("", 4)+e.toString());        	
		}
			
		// The buffer is released after every complete packet, even when handling failed, so the
		// next call allocates a fresh one at level 0.
		if (super.videoLevel >= bufferSize)
		{			
			super.videoLevel = 0;
			videoBuffer = null;
		}
	}
}
