/*
 * Base for workers that drain a queue on the vhost's handler thread pool. Adders enqueue under
 * lock and call runIfNeeded, which starts run only when isRunning is false and sets it before
 * submitting, so a worker runs at most once at a time. Run clears isRunning under lock and calls
 * runIfNeeded again, so work that arrived in the meantime is picked up. Subclasses supply
 * isWorkWaiting and run.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.vhost.ThreadPool;

/**
 * A transcoder worker: its queue is filled under its lock, and it runs on the vhost's handler threads while work waits.
 */
public abstract class TranscoderWorkerBase implements ITranscoderWorker
{
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderSession transcodingSession = null;
	protected TranscoderSessionNative nativeSession = null;
	protected long nativeObj = 0;
	protected Object lock = new Object();
	protected boolean active = true;
	protected boolean isRunning = false;
	/**
	 * The subclasses' run loops exit after eleven items, because the check still passes at
	 * cycleCount 0 through 10. They then resubmit through runIfNeeded, so a long queue is served
	 * in batches of eleven.
	 */
	protected int maxCycleCount = 10;
	protected long frameCount = 0;
	protected ThreadPool threadPool = null;

	public void init(LiveStreamTranscoder liveStreamTranscoder)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingSession = liveStreamTranscoder.getTranscodingSession();
		this.nativeSession = transcodingSession.getNativeSession();
		this.nativeObj = transcodingSession.getNativeObj();
		this.threadPool = liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool();
	}

	protected abstract boolean isWorkWaiting();

	/**
	 * Schedules the worker when work waits and it isn't running; called under the lock.
	 */
	protected void runIfNeeded()
	{
		synchronized (lock)
		{
			if (!isRunning && active && isWorkWaiting())
			{
				isRunning = true;
				threadPool.execute(this);
			}
		}
	}

	public void doNativeLogging()
	{
		transcodingSession.doNativeLogging();
	}

	public boolean deactivate()
	{
		synchronized (lock)
		{
			// Returns the previous value, so only the first of several callers sees true.
			boolean wasActive = active;
			active = false;
			return wasActive;
		}
	}

	public boolean isActive()
	{
		synchronized (lock)
		{
			return active;
		}
	}

	public boolean isRunning()
	{
		synchronized (lock)
		{
			return isRunning;
		}
	}

	public Object getLock()
	{
		return lock;
	}

	public long incFrameCount()
	{
		synchronized (lock)
		{
			// Post-increment: the first call returns 0 and leaves the count at 1.
			return frameCount++;
		}
	}

	public long getFrameCount()
	{
		synchronized (lock)
		{
			return frameCount;
		}
	}

	public boolean isEncoderInUse()
	{
		return isActive() && getFrameCount() > 0;
	}
}
