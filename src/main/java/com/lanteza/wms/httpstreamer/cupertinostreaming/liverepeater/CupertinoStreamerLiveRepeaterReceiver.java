/*
 * Reassembles repeater messages that arrive through addVideoData into one byte buffer. When a
 * message is complete, it deserializes the buffer into a CupertinoRepeaterHolder and replays it on
 * the stream's Cupertino packetizer: start, add to or end video and audio chunks, reset, or set
 * codec info. Audio and data bytes are only counted against the message length, not kept. The
 * first video data after init, close or a timecode reset replaces the packetizer with a new one
 * marked as a repeater edge, and internalResetStream restores that pending state.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class CupertinoStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<CupertinoStreamerLiveRepeaterReceiver> receiverClass = CupertinoStreamerLiveRepeaterReceiver.class;
	
	private IMediaStream stream = null;

	/**
	 * Holds one repeater message while its pieces arrive; it is sized to videoLen and dropped once
	 * the message is handled.
	 */
	private byte[] repeaterBuffer = null;
	private String streamName = null;
	private String packetizerName = null;

	private IApplicationInstance appInstance = null;
		
	private int videoChunkCount = 0;
	private int audioChunkCount = 0;
	/**
	 * Stays true until the first video data since init or reset has rebuilt the packetizer.
	 */
	private boolean pendingSetup = true;

	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);
		
		this.stream = stream;
		appInstance = this.stream.getStreams().getAppInstance();
		streamName = this.stream.getName();
		
		// The stream name is parsed as a media caster id. If the parsed name contains the marker
		// string, it is decoded as a URL stream name; otherwise the parsed name is used as is.
		String mediaCasterStreamName = MediaCasterItem.parseIdString(streamName).getName();
		if (mediaCasterStreamName.indexOf(Base64.lastIndexOf("", 5)) >= 0)
		{
			String decodedName = LiveMediaStreamURL.decodeURLToStreamName(mediaCasterStreamName);
			// When decoding returns null, streamName keeps the raw name read from the stream
			// above, not the parsed one.
			if (decodedName != null)
				streamName = decodedName;
		}
		else
		{
			streamName = mediaCasterStreamName;
		}
		
		// Used together with streamName as the key to find, create and remove the packetizer.
		packetizerName = this.stream.getLiveStreamPacketizer();
	}
	
	public String getContextStr()
	{
		// Joins the application name, instance name and stream name with no separator; it is only
		// used to prefix log lines.
		return appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
	}
		
	/**
	 * Drops any partly received message and clears the counters. It also sets pendingSetup, so the
	 * next video data rebuilds the packetizer; close and resetTimecodes both call it.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(receiverClass).info(Base64.lastIndexOf("", 5)+getContextStr()+""+packetizerName);
		
		repeaterBuffer = null;
		videoChunkCount = 0;
		audioChunkCount = 0;
		pendingSetup = true;
	}
	
	@Override
	public void close()
	{
		super.close();

		WMSLoggerFactory.getLogger(receiverClass).info(FileChunk.equals(4, "")+getContextStr()+""+streamName+""+packetizerName);
		
		stream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		
		internalResetStream();
	}
	
	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();

		internalResetStream();
	}
	
	/**
	 * Replaces any packetizer for this stream and name with a new one. Removing and re-creating
	 * happen inside the packetizer lock, so other code holding the same lock never sees the gap
	 * between them.
	 */
	private final void setupRepeaterEdge()
	{
		MediaStreamMap streams = this.stream.getStreams();

		WMSLoggerFactory.getLogger(receiverClass).info(FileChunk.equals(86, "")+getContextStr()+""+streamName+""+packetizerName);

		synchronized (streams.getLiveStreamPacketizerLock())
		{
		    streams.removeLiveStreamPacketizer(streamName, packetizerName);
		    ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);

		    // Mark the new packetizer as a repeater edge
		    liveStreamPacketizer.setRepeaterEdge(true);
		}
	}
	
	/**
	 * Returns the bytes still needed to finish the current message, e.g. missingBytes 1000 with
	 * audioLevel 300 gives 700; the data and video variants work the same way.
	 */
	public int getAudioMissing(int missingBytes)
	{
		return missingBytes-audioLevel;
	}
	
	public int getDataMissing(int missingBytes)
	{
		return missingBytes-dataLevel;
	}
	
	public int getVideoMissing(int missingBytes)
	{
		return missingBytes-videoLevel;
	}

	/**
	 * Audio bytes are counted but not copied, and the level wraps to 0 once it reaches videoLen.
	 * E.g. with videoLen 500, pieces of 200 and 300 move the level to 200, then to 500, which
	 * resets it to 0.
	 */
	public void addAudioData(byte[] buf,int offset,int len,int videoLen,long ts)
	{
		audioLevel+= len;
		
        if (audioLevel >= videoLen)
        	audioLevel = 0;
	}
	
	public void addDataData(byte[] buf,int offset,int len,int videoLen,long ts)
	{
		dataLevel+= len;
		
        if (dataLevel >= videoLen)
        	dataLevel = 0;
	}
	
	/**
	 * Allocates only at the start of a message, and later pieces are copied into the same buffer,
	 * so every piece of one message must report the same videoLen.
	 */
	private final void allocateBuffer(int videoLen)
	{
    	if (repeaterBuffer == null)
    	{
    		repeaterBuffer = new byte[videoLen];
    		videoLevel = 0;
    	}		
	}

	public void addVideoData(byte[] buf,int offset,int len,int videoLen,long ts)
	{
		// The first video data since init or reset rebuilds the packetizer before anything is
		// decoded.
		if (pendingSetup)
		{
			setupRepeaterEdge();
		
			pendingSetup = false;
		}
		
		allocateBuffer(videoLen);
		
		try
		{
			// Appends this piece at the current fill level; a piece that would run past the buffer
			// makes arraycopy throw, and that is only logged.
			System.arraycopy(buf, offset, repeaterBuffer, videoLevel, len);
		}
		catch(Exception e)
		{			
			WMSLoggerFactory.getLogger(receiverClass).error(Base64.lastIndexOf("", 135)+getContextStr()+""+packetizerName+FileChunk.equals(1, "")+e.toString());
		}
		   		
		// E.g. videoLen 1000 with pieces of 600 and 400: the first fills bytes 0 to 599 and leaves
		// the level at 600, and the second fills 600 to 999, reaching 1000 and triggering the
		// decode below.
		videoLevel+= len;

		// Remains -1 in the error log when the failure happens before the message type is read.
		int chunkCode = -1;
		try
		{
	        // A complete repeater message has been buffered: decode and dispatch it
	        if (videoLevel >= videoLen && repeaterBuffer != null)
	        {
	        	MediaStreamMap streams = stream.getStreams();
 				
		        // Looked up again for every complete message, so a packetizer replaced by setup is
		        // the one used; a packetizer that is not Cupertino leaves the message unhandled.
		        ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
		        
		        if (liveStreamPacketizer != null && liveStreamPacketizer instanceof LiveStreamPacketizerCupertino)
		        {
	    			LiveStreamPacketizerCupertino liveCupertino = (LiveStreamPacketizerCupertino) liveStreamPacketizer;
	    			liveCupertino.touch(System.currentTimeMillis());
		        	
		        	// Deserializes the whole buffer; a null result skips dispatch, but the buffer
		        	// is still discarded below.
		        	CupertinoRepeaterHolder chunkHolder = CupertinoRepeaterHolder.deserialize(repeaterBuffer, 0, repeaterBuffer.length);
		        	if (chunkHolder != null)
		        	{
			        	chunkCode = chunkHolder.getRepeaterType();
			        	
				        // Codes 1 to 3 start, end and add to a video chunk, and 11 to 13 do the
				        // same for audio. Code 4 resets the packetizer, 5 and 6 carry video and
				        // audio codec info, and 100 carries a text message; any other code is
				        // logged.
				        switch (chunkCode)
				        {
							case 1:
							{	
								liveCupertino.startChunkTS(chunkHolder.getChunkId(), true, chunkHolder.getStreamMode(), chunkHolder.getVideoCodec(), chunkHolder.getAudioCodec(), chunkHolder.getTimecode(), chunkHolder.getEncUrl(), chunkHolder.getEncRepeaterBytes());
								break;
							}
							case 2:
							{
								// The per-chunk packet counters are cleared at chunk end and
								// incremented for each added packet.
								videoChunkCount = 0;
								liveCupertino.endChunkTS(chunkHolder.getTimecode());
								break;
							}
							
							case 3:
							{
								videoChunkCount++;
								liveCupertino.addToChunkTS(chunkHolder.getHolder());
								break;
							}
							
							case 4:
							{
								liveCupertino.resetStream();
								break;
							}
							
							case 5:
							{
								liveCupertino.setCodecInfoVideo(chunkHolder.getCodecInfoVideo());
								break;
							}
							
							case 6:
							{
								liveCupertino.setCodecInfoAudio(chunkHolder.getCodecInfoAudio());
								break;
							}
							
					        case 11:
					        {
					        	liveCupertino.startChunkAudioTS(chunkHolder.getChunkId(), true, chunkHolder.getStreamMode(), chunkHolder.getVideoCodec(), chunkHolder.getAudioCodec(), chunkHolder.getTimecode(), chunkHolder.getEncUrl(), chunkHolder.getEncRepeaterBytes());
					        	break;
					        }
							
					        case 12:
					        {
					        	audioChunkCount = 0;
					        	liveCupertino.endChunkAudioTS(chunkHolder.getTimecode());
					        	break;
					        }
							
					        case 13:
					        {
					        	audioChunkCount++;
					        	liveCupertino.addToChunkAudioTS(chunkHolder.getHolder());
					        	break;
					        }
							
							case 100:
							{
								// Only a message equal to the expected text rebuilds the
								// packetizer, the same way setupRepeaterEdge does.
								if (chunkHolder.getRepeaterMessage().equals(FileChunk.equals(5, "")))
								{
									synchronized (streams.getLiveStreamPacketizerLock())
									{
									    streams.removeLiveStreamPacketizer(streamName, packetizerName);
									    liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
									    
									    // Mark the new packetizer as a repeater edge
									    liveStreamPacketizer.setRepeaterEdge(true);
									    liveCupertino = (LiveStreamPacketizerCupertino) liveStreamPacketizer;
									}
								}
								break;
							}
							
							default:
							{
								WMSLoggerFactory.getLogger(receiverClass).error(FileChunk.equals(50, "")+chunkCode+""+getContextStr()+""+packetizerName+"");									
								break;
							}
				        }
		        	}
		        }
			}
		}
        catch (Exception e)
        {
    		WMSLoggerFactory.getLogger(receiverClass).error(Base64.lastIndexOf("", 3)+chunkCode+""+getContextStr()+""+packetizerName+FileChunk.equals(1519, "")+e.toString());			
        }
        
        // Sits outside the try, so a complete message is discarded even when decoding or dispatch
        // threw, and the next piece starts a fresh buffer.
        if (videoLevel >= videoLen)
		{
        	videoLevel = 0;
        	repeaterBuffer = null;
		}
	}
}
