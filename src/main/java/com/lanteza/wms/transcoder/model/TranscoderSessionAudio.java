/*
 * Holds the shared state of one audio transcoding session. This state is a FIFO queue of AMF
 * packets waiting to be decoded, the decoder settings, the named encode sessions and, for each
 * frame, a count of encoders still working on it. Every accessor except getLock synchronizes on
 * one lock object, and getLock exposes that object so a caller can make several calls atomic.
 * getDecoderNextFrame and isDecoderWorkWaiting report more work only while decoderSentFrames minus
 * decoderCurrentFrame stays below decoderTotalFrames.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TranscoderSessionAudio
{
	public static final int AUDIO_SEND_ALL = 0;
	public static final int AUDIO_SEND_NONE = 255;
	
    private Object lock = new Object();

	private int encoderCount = 0;

    private int passThroughCount = 0;
    private MediaCodecInfoAudio codecInfo = null;
    private int decoderChannels = 0;
    private int decoderSampleRate = 0;

    private List<TranscoderAMFPacketHolder> amfPackets = new LinkedList<TranscoderAMFPacketHolder>();

    private long decoderCurrentFrame = 0; // frame number of the next frame expected from the encoder
    /**
     * Frames handed out so far; incDecoderSentFrames raises it and getDecoderNextFrame returns it
     * as the next frame number.
     */
    private long decoderSentFrames = 0;
    /**
     * Window of frames that may be sent but not yet finished. With the default 1, after one send
     * (sent 1, current 0) getDecoderNextFrame returns -1 until decoderCurrentFrame reaches 1.
     */
    private long decoderTotalFrames = 1;
    private int decoderCodec = -1;
    private int decoderFilter = 0;
    
    // per-frame count of encoders that still have to finish that frame
    private Map<Long, EncoderFrameHolder> encoderFrameCounters = new HashMap<Long, EncoderFrameHolder>();
    /**
     * Countdown for one frame; lookups use the map key, not the frame field.
     */
    class EncoderFrameHolder
    {
        long frame = 0;
        int count = 0;
    }

    private Map<String, TranscoderSessionAudioEncode> encodeSessions = new HashMap<String, TranscoderSessionAudioEncode>();

    /**
     * Any session already registered under the same name is replaced, and the new session keeps
     * its own lock object rather than this one.
     */
    public TranscoderSessionAudioEncode addEncodeSession(String name)
    {
        TranscoderSessionAudioEncode audioEncodeSession = new TranscoderSessionAudioEncode(name);
        synchronized (lock)
        {
            encodeSessions.put(name, audioEncodeSession);
        }
        return audioEncodeSession;
    }

    /**
     * Returns null when no session has that name.
     */
    public TranscoderSessionAudioEncode getEncode(String mediaEncodeName)
    {
        TranscoderSessionAudioEncode audioEncodeSession = null;
        synchronized (lock)
        {
            audioEncodeSession = encodeSessions.get(mediaEncodeName);
        }

        return audioEncodeSession;
    }
    
    /**
     * Returns a snapshot copy that the caller can iterate without the lock; its order follows the
     * HashMap and is unspecified.
     */
    public List<TranscoderSessionAudioEncode> getEncodes()
    {
    	List<TranscoderSessionAudioEncode> list = new ArrayList<TranscoderSessionAudioEncode>();
        synchronized (lock)
        {
        	list.addAll(encodeSessions.values());
        }
        
        return list;
    }
    
    /**
     * Holding this monitor lets a caller pair peekPacket with popPacket so no other thread takes
     * the head in between; Java monitors are reentrant.
     */
    public Object getLock()
	{
		return lock;
	}

    /**
     * The size check and the removal share one lock, so two callers never get the same packet;
     * returns null when the queue is empty.
     */
    public TranscoderAMFPacketHolder popPacket()
    {
    	synchronized (lock)
    	{
    		if (amfPackets.size()>0)
        		return amfPackets.remove(0);
    	}
    	return null;
    }

    public void addPacket(TranscoderAMFPacketHolder packet)
    {
    	synchronized (lock)
    	{
    		amfPackets.add(packet);
    	}
    }

    public TranscoderAMFPacketHolder peekPacket()
    {
    	synchronized (lock)
    	{
    		if (amfPackets.size()>0)
        		return amfPackets.get(0);
    	}
    	return null;
    }

    public int getPacketCount()
    {
    	synchronized (lock)
    	{
        	return amfPackets.size();
    	}
    }

    public long getDecoderTotalFrames()
    {
    	synchronized (lock)
    	{
    		return decoderTotalFrames;
    	}
    }

    /**
     * Returns decoderSentFrames, or -1 when the window is full. For example, with total 2, sent 5
     * and current 3 give a gap of 2, so the result is -1. The sent count is not advanced here.
     */
    public long getDecoderNextFrame()
    {
    	synchronized (lock)
    	{
	    	if (decoderSentFrames - decoderCurrentFrame >= decoderTotalFrames)
	    	{
	    		return -1;
	    	}
	    		
	        return decoderSentFrames;
    	}
    }
    
    /**
     * Applies the same window test as getDecoderNextFrame, and also needs a queued packet.
     */
    public boolean isDecoderWorkWaiting()
    {

    	synchronized (lock)
    	{
            if (amfPackets.size() > 0 && decoderSentFrames - decoderCurrentFrame < decoderTotalFrames)
    			return true;
    		return false;
    	}
    	
    }
    
    public long getDecoderCurrentFrame()
    {
    	synchronized (lock)
    	{
    		return decoderCurrentFrame;
    	}
    }

    public void setDecoderCurrentFrame(long frame)
    {
    	synchronized (lock)
    	{
    		decoderCurrentFrame = frame;
    	}
    }

    public long incDecoderCurrentFrame()
    {
    	synchronized (lock)
    	{
    		return ++decoderCurrentFrame;
    	}
    }

    /**
     * Advances the current frame without touching any per-frame counter.
     */
    public void markEncoderAllFramesDone()
    {
        synchronized (lock)
    	{
        	decoderCurrentFrame++;
    	}
    }

    /**
     * Frames with no counter, including finished ones already removed, are ignored. A counter of 3
     * needs three calls, and the third call advances the current frame by one and removes the
     * counter, whichever frame it belonged to.
     */
    public void markEncoderFrameDone(long frameNumber)
    {
    	Long frameNum = new Long(frameNumber);
    	
    	synchronized (lock)
    	{
	    	EncoderFrameHolder holder = encoderFrameCounters.get(frameNum);
	    	if (holder != null)
	    	{
	    		holder.count--;
	    		if (holder.count<=0)
	    		{
	    			decoderCurrentFrame++;
	    			encoderFrameCounters.remove(frameNum);
	    		}
	    	}
    	}
    }

    public int getDecoderCodec()
    {
    	synchronized (lock)
    	{
    		return decoderCodec;
    	}
    }

    public void setDecoderCodec(int codec)
	{
    	synchronized (lock)
    	{
    		decoderCodec = codec;
    	}
	}

    public MediaCodecInfoAudio getCodecInfo()
    {
    	synchronized (lock)
    	{
    		return codecInfo;
    	}
    }

	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
        synchronized (lock)
        {
        	this.codecInfo = codecInfo;
        }
	}

	public void setDecoderTotalFrames(long decoderTotalFrames)
	{
		synchronized (lock)
        {
        	this.decoderTotalFrames = decoderTotalFrames;
        }
	}

	public void setEncoderCount(int encoderCount)
	{
		synchronized (lock)
        {
        	this.encoderCount = encoderCount;
        }
	}
	
	public int getEncoderCount()
	{
		synchronized (lock)
        {
        	return encoderCount;
        }
	}

	public void setDecoderAudioInfo(int decoderChannels, int decoderSampleRate)
	{
		synchronized (lock)
        {
        	this.decoderChannels = decoderChannels;
        	this.decoderSampleRate = decoderSampleRate;
        }
	}

	public int getDecoderChannels()
	{
		synchronized (lock)
        {
        	return decoderChannels;
        }
	}

	public int getDecoderSampleRate()
	{
		synchronized (lock)
        {
        	return decoderSampleRate;
        }
	}
	
	public long incDecoderSentFrames()
	{
		synchronized (lock)
        {
			return ++decoderSentFrames;
        }
	}

	/**
	 * Replaces any counter already stored for the same frame; a count of zero or less still
	 * completes on its first markEncoderFrameDone call.
	 */
	public void addEncoderFrameCounter(long frame, int count)
	{
		synchronized (lock)
		{
			EncoderFrameHolder holder = new EncoderFrameHolder();
			holder.frame = frame;
			holder.count = count;
			encoderFrameCounters.put(new Long(frame), holder);
		}
	}
	
	public int getPassThroughCount()
	{
		synchronized (lock)
        {
        	return passThroughCount;
        }
	}

	public void setPassThroughCount(int passThroughCount)
	{
		synchronized (lock)
        {
        	this.passThroughCount = passThroughCount;
        }
	}
	
	public int getDecoderFilter()
	{
		synchronized (lock)
        {
        	return decoderFilter;
        }
	}

	public void setDecoderFilter(int audioSendMode)
	{
		synchronized (lock)
        {
        	this.decoderFilter = audioSendMode;
        }
	}

}
