/*
 * Producer-consumer bookkeeping under a single lock. A packet queue feeds the decoder, and two
 * frame counters limit how many decoded and encoder frames can be in use. On each side, sentFrames
 * counts frames handed out and currentFrame counts frames finished; their difference is the number
 * in use, and the next index is refused with -1 once that number reaches totalFrames. The encoder
 * side also counts, per frame, how many encoders still hold it, and frees the frame when the last
 * one is done. Copies of the encode session and frame size lists are returned, so callers can
 * iterate outside the lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The video state a transcoder session shares between its decoder, scaler and encoders: the packet queue,
 * the decoder's and the encoders' frame buffers (in use while sent and not yet done), and the encoders' frame sizes.
 */
public class TranscoderSessionVideo
{
	private Object lock = new Object();

	private int encoderCount = 0;
	private int passThroughCount = 0;
	private MediaCodecInfoVideo codecInfo = null;
	private Object decoderConfigInfo = null;

	/**
	 * First in, first out: addPacket appends, while popPacket and peekPacket read the head. Both
	 * readers return null when the queue is empty.
	 */
	private List<TranscoderAMFPacketHolder> amfPackets = new LinkedList<TranscoderAMFPacketHolder>();

	private long decoderCurrentFrame = 0;
	private long decoderSentFrames = 0;
	/**
	 * With the default of 1, the decoder has one frame in use at a time.
	 */
	private long decoderTotalFrames = 1;
	private int decoderFilter = 0;
	private int decoderWidth = 0;
	private int decoderHeight = 0;
	private double decoderFrameRate = 0;

	private long encoderCurrentFrame = 0;
	private long encoderSentFrames = 0;
	/**
	 * With the default of 2, two encoder frames can be in use at once.
	 */
	private long encoderTotalFrames = 2;
	/**
	 * Maps a frame index to the number of encoders not yet done with it. Frames sent to no encoder
	 * never enter this map.
	 */
	private Map<Long, Integer> encoderFrameCounters = new HashMap<Long, Integer>();

	private boolean packetInProcess = false;
	private boolean lastDecodeKeyFrame = false;
	private boolean waitForKeyFrame = true;

	private List<TranscoderVideoFrameSizeHolder> encoderFrameSizes = new ArrayList<TranscoderVideoFrameSizeHolder>();
	private Map<String, TranscoderSessionVideoEncode> encodeSessions = new HashMap<String, TranscoderSessionVideoEncode>();

	public TranscoderSessionVideoEncode addEncodeSession(String name)
	{
		TranscoderSessionVideoEncode videoEncodeSession = new TranscoderSessionVideoEncode(name);
		synchronized (lock)
		{
			// Adding a name that already exists replaces the earlier session.
			encodeSessions.put(name, videoEncodeSession);
		}
		return videoEncodeSession;
	}

	public TranscoderSessionVideoEncode getEncode(String name)
	{
		synchronized (lock)
		{
			return encodeSessions.get(name);
		}
	}

	public List<TranscoderSessionVideoEncode> getEncodes()
	{
		synchronized (lock)
		{
			// Returns a copy, so the caller can iterate without holding the lock while sessions
			// are added.
			return new ArrayList<TranscoderSessionVideoEncode>(encodeSessions.values());
		}
	}

	/**
	 * Handing out the lock lets a caller hold it across several calls. The methods here lock it
	 * too, which works because Java monitors are reentrant.
	 */
	public Object getLock()
	{
		return lock;
	}

	public void addPacket(TranscoderAMFPacketHolder packet)
	{
		synchronized (lock)
		{
			amfPackets.add(packet);
		}
	}

	public TranscoderAMFPacketHolder popPacket()
	{
		synchronized (lock)
		{
			return amfPackets.size() > 0 ? amfPackets.remove(0) : null;
		}
	}

	public TranscoderAMFPacketHolder peekPacket()
	{
		synchronized (lock)
		{
			return amfPackets.size() > 0 ? amfPackets.get(0) : null;
		}
	}

	/**
	 * @return the next decoder frame, or -1 while all the decoder's buffers are in use
	 */
	public long getDecoderNextFrame()
	{
		synchronized (lock)
		{
			// For example, with total 1, sent 3 and current 3, no frame is in use, so 3 is
			// returned. After incDecoderSentFrames, sent 4 gives 1 in use, so the result is -1.
			if (decoderSentFrames - decoderCurrentFrame >= decoderTotalFrames)
				return -1;
			// Only reports the index. IncDecoderSentFrames must follow for the frame to count as
			// used; otherwise the same index comes back on the next call.
			return decoderSentFrames;
		}
	}

	public boolean isDecoderWorkWaiting()
	{
		synchronized (lock)
		{
			// Work waits when a packet is queued or one is mid-decode, and a decoder frame is also
			// free.
			return (amfPackets.size() > 0 || packetInProcess) && decoderSentFrames - decoderCurrentFrame < decoderTotalFrames;
		}
	}

	public long incDecoderSentFrames()
	{
		synchronized (lock)
		{
			return ++decoderSentFrames;
		}
	}

	public long incDecoderCurrentFrame()
	{
		synchronized (lock)
		{
			return ++decoderCurrentFrame;
		}
	}

	public void markEncoderAllFramesDone()
	{
		synchronized (lock)
		{
			// Frees one decoder frame, like incDecoderCurrentFrame but without a return value.
			decoderCurrentFrame++;
		}
	}

	/**
	 * @return the next encoder frame, or -1 while all the encoders' buffers are in use
	 */
	public long getEncoderNextFrame()
	{
		synchronized (lock)
		{
			if (encoderSentFrames - encoderCurrentFrame >= encoderTotalFrames)
				return -1;
			return encoderSentFrames;
		}
	}

	/**
	 * Counts an encoder frame as sent to the given number of encoders.
	 */
	public void addEncoderFrame(long frame, int count)
	{
		synchronized (lock)
		{
			// Each call uses one encoder frame. With a count of 0 the frame is freed at once, so a
			// frame that no encoder takes does not block the others. For example, a count of 3
			// needs three markEncoderFrameDone calls for that frame.
			encoderSentFrames++;
			if (count > 0)
				encoderFrameCounters.put(frame, count);
			else
				encoderCurrentFrame++;
		}
	}

	/**
	 * Counts one encoder done with the frame; when all are done its buffer is free again.
	 */
	public void markEncoderFrameDone(long frame)
	{
		synchronized (lock)
		{
			Integer count = encoderFrameCounters.get(frame);
			// Unknown or already freed frames are ignored, so an extra done call cannot free a
			// frame twice.
			if (count == null)
				return;
			// The last holder removes the counter and frees the frame: a count of 2 goes to 1, and
			// the next call frees it.
			if (count.intValue() <= 1)
			{
				encoderFrameCounters.remove(frame);
				encoderCurrentFrame++;
			}
			else
				encoderFrameCounters.put(frame, count.intValue() - 1);
		}
	}

	/**
	 * Adds a frame size for an encoder; encoders with the same size share one.
	 */
	public void addEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized (lock)
		{
			// Sizes that getEncoderFrameSize already matches are not added again.
			if (getEncoderFrameSize(frameSize) == null)
				encoderFrameSizes.add(new TranscoderVideoFrameSizeHolder(frameSize));
		}
	}

	public TranscoderVideoFrameSizeHolder getEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized (lock)
		{
			for (TranscoderVideoFrameSizeHolder holder : encoderFrameSizes)
			{
				TranscoderVideoFrameSize size = holder.getVideoFrameSize();
				// A match is the same object, or equal width, height, fit mode, fourcc, crop and
				// source rectangle. Arrays.equals treats two null arrays as equal.
				if (size == frameSize || (size.getWidth() == frameSize.getWidth() && size.getHeight() == frameSize.getHeight()
						&& size.getFitMode() == frameSize.getFitMode() && size.getFourcc() == frameSize.getFourcc()
						&& Arrays.equals(size.getCrop(), frameSize.getCrop()) && Arrays.equals(size.getSrcRect(), frameSize.getSrcRect())))
					return holder;
			}
			return null;
		}
	}

	public List<TranscoderVideoFrameSizeHolder> getEncoderFrameSizes()
	{
		synchronized (lock)
		{
			return new ArrayList<TranscoderVideoFrameSizeHolder>(encoderFrameSizes);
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
	 * Raising the total allows more decoder frames in use at once. Lowering it below the number in
	 * use makes getDecoderNextFrame return -1 until enough frames finish.
	 */
	public void setDecoderTotalFrames(long decoderTotalFrames)
	{
		synchronized (lock)
		{
			this.decoderTotalFrames = decoderTotalFrames;
		}
	}

	public long getEncoderTotalFrames()
	{
		synchronized (lock)
		{
			return encoderTotalFrames;
		}
	}

	public void setEncoderTotalFrames(long encoderTotalFrames)
	{
		synchronized (lock)
		{
			this.encoderTotalFrames = encoderTotalFrames;
		}
	}

	public int getEncoderCount()
	{
		synchronized (lock)
		{
			return encoderCount;
		}
	}

	public void setEncoderCount(int encoderCount)
	{
		synchronized (lock)
		{
			this.encoderCount = encoderCount;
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

	public void setDecoderFilter(int decoderFilter)
	{
		synchronized (lock)
		{
			this.decoderFilter = decoderFilter;
		}
	}

	public MediaCodecInfoVideo getCodecInfo()
	{
		synchronized (lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		synchronized (lock)
		{
			this.codecInfo = codecInfo;
		}
	}

	public void setDecoderConfigInfo(Object decoderConfigInfo)
	{
		synchronized (lock)
		{
			this.decoderConfigInfo = decoderConfigInfo;
		}
	}

	public void setDecoderWidth(int decoderWidth)
	{
		synchronized (lock)
		{
			this.decoderWidth = decoderWidth;
		}
	}

	public void setDecoderHeight(int decoderHeight)
	{
		synchronized (lock)
		{
			this.decoderHeight = decoderHeight;
		}
	}

	public double getDecoderFrameRate()
	{
		synchronized (lock)
		{
			return decoderFrameRate;
		}
	}

	public void setDecoderFrameRate(double decoderFrameRate)
	{
		synchronized (lock)
		{
			this.decoderFrameRate = decoderFrameRate;
		}
	}

	public boolean isPacketInProcess()
	{
		synchronized (lock)
		{
			return packetInProcess;
		}
	}

	public void setPacketInProcess(boolean packetInProcess)
	{
		synchronized (lock)
		{
			this.packetInProcess = packetInProcess;
		}
	}

	public boolean isLastDecodeKeyFrame()
	{
		synchronized (lock)
		{
			return lastDecodeKeyFrame;
		}
	}

	public void setLastDecodeKeyFrame(boolean lastDecodeKeyFrame)
	{
		synchronized (lock)
		{
			this.lastDecodeKeyFrame = lastDecodeKeyFrame;
		}
	}

	public boolean isWaitForKeyFrame()
	{
		synchronized (lock)
		{
			return waitForKeyFrame;
		}
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		synchronized (lock)
		{
			this.waitForKeyFrame = waitForKeyFrame;
		}
	}
}
