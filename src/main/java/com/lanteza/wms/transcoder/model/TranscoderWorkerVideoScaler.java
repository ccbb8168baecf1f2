/*
 * Sits between the video decoder and the encoders. Decoded frames are queued, and run takes one
 * only when the session video has a free encoder slot. It copies the frame natively into that
 * slot, records how many encoders need it and queues it to each encoder that transcodes. Encoders
 * give slots back through markEncoderFrameDone, which reschedules this worker.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.LinkedList;
import java.util.List;

/**
 * Moves each decoded frame from the decoder's buffer into the encoders' buffers (the native library scales it to
 * each encoder's frame size), frees the decoder's buffer and hands the frame to every encoder that transcodes.
 */
public class TranscoderWorkerVideoScaler extends TranscoderWorkerBase
{
	private TranscoderSessionVideo sessionVideo = null;
	private List<TranscoderDecodedFrame> frameQueue = new LinkedList<TranscoderDecodedFrame>();

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo sourceVideo)
	{
		super.init(liveStreamTranscoder);
		this.sessionVideo = transcodingSession.getSessionVideo();
		// Shares the session video's monitor, so the frame queue and the slot bookkeeping are
		// guarded together; this has to happen before any frame is added.
		this.lock = sessionVideo.getLock();
	}

	public void addDecodedFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized (lock)
		{
			frameQueue.add(decodedFrame);
			runIfNeeded();
		}
	}

	public void markEncoderFrameDone(long encoderFrame)
	{
		synchronized (lock)
		{
			sessionVideo.markEncoderFrameDone(encoderFrame);
			runIfNeeded();
		}
	}

	@Override
	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			// A queued frame with no free encoder slot (getEncoderNextFrame below 0) does not
			// count as work yet.
			return active && frameQueue.size() > 0 && sessionVideo.getEncoderNextFrame() >= 0;
		}
	}

	public void run()
	{
		int cycleCount = 0;
		while (true)
		{
			TranscoderDecodedFrame decodedFrame = null;
			long encoderFrame = -1;
			synchronized (lock)
			{
				if (active && cycleCount <= maxCycleCount && frameQueue.size() > 0)
					encoderFrame = sessionVideo.getEncoderNextFrame();
				if (encoderFrame < 0)
				{
					isRunning = false;
					runIfNeeded();
					return;
				}
				decodedFrame = frameQueue.remove(0);
				cycleCount++;
			}

			try
			{
				// Frame numbers keep growing and map onto the buffer rings by modulo; for example,
				// decoder frame 13 with 8 decoder buffers uses buffer 5.
				long result = nativeSession.videoDecoderTransferFrame(nativeObj, decodedFrame.decoderNextFrame % sessionVideo.getDecoderTotalFrames(), encoderFrame % sessionVideo.getEncoderTotalFrames());
				doNativeLogging();
				if (result != 0)
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn("TranscoderWorkerVideoScaler.run: videoDecoderTransferFrame: " + result);

				decodedFrame.encoderNextFrame = encoderFrame;

				int encoderCount = 0;
				List<TranscoderWorkerVideoEncoder> encoders = transcodingSession.getVideoEncoderWorkers();
				synchronized (lock)
				{
					for (TranscoderWorkerVideoEncoder encoder : encoders)
					{
						if (!encoder.isPassThrough())
							encoderCount++;
					}
					// The count is the number of encoders the frame is handed to below, with
					// pass-through encoders left out.
					sessionVideo.addEncoderFrame(encoderFrame, encoderCount);
				}
				for (TranscoderWorkerVideoEncoder encoder : encoders)
				{
					if (!encoder.isPassThrough())
						encoder.addEncoderFrame(decodedFrame);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoScaler.class).error("TranscoderWorkerVideoScaler.run: " + e.toString());
			}

			// Runs after the try, so the decoder advances even when the transfer or the hand-off
			// failed.
			TranscoderWorkerVideoDecoder decoder = transcodingSession.getVideoDecoderWorker();
			if (decoder != null)
				decoder.incDecoderCurrentFrame();
		}
	}
}
