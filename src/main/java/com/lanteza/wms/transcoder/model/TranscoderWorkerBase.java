/*
 * Base for a worker that a LiveStreamTranscoder drives: init copies the transcoder's session and
 * native handle into fields, and runIfNeeded queues the worker on the vhost handler pool. init
 * must come first, since runIfNeeded reaches the pool through liveStreamTranscoder. One lock
 * guards isRunning, active and frameCount. isRunning stays true until a subclass resets it under
 * the lock, and until then runIfNeeded queues nothing.
 */
package com.lanteza.wms.transcoder.model;

// a transcoder stage that runs on the vhost's handler threads while it has work; at most one run at a time
public abstract class TranscoderWorkerBase implements Runnable
{
	/**
	 * Default for maxCycleCount, copied into each worker when it is built.
	 */
	public static final int MAXCYCLECOUNT = 20;

	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderSession transcodingSession = null;
	protected TranscoderSessionNative nativeSession = null;
	protected long nativeObj = 0;
	/**
	 * Guards isRunning, active and frameCount; subclasses reach it through protected access.
	 */
	protected Object lock = new Object();
	protected boolean active = true;
	protected boolean isRunning = false;
	protected int maxCycleCount = MAXCYCLECOUNT;
	protected long frameCount = 0;

	public void init(LiveStreamTranscoder liveStreamTranscoder)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingSession = liveStreamTranscoder.getTranscodingSession();
		this.nativeSession = transcodingSession.getNativeSession();
		this.nativeObj = transcodingSession.getNativeObj();
	}

	protected abstract boolean isWorkWaiting();

	/**
	 * The check and the set of isRunning happen under the lock, so two callers cannot both queue
	 * the worker. execute is called after the lock is dropped. Example: two threads call at once
	 * with work waiting; the first sets isRunning, the second sees it true and returns.
	 */
	public void runIfNeeded()
	{
		synchronized (lock)
		{
			if (isRunning || !isWorkWaiting())
				return;
			isRunning = true;
		}
		liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(this);
	}

	public void doNativeLogging()
	{
		transcodingSession.doNativeLogging();
	}

	/**
	 * Pre-increment under the lock, so the first call returns 1.
	 */
	public long incFrameCount()
	{
		synchronized (lock)
		{
			return ++frameCount;
		}
	}

	/**
	 * Only clears active; a run already queued still goes ahead, and runIfNeeded does not look at
	 * this flag.
	 */
	public void shutdown()
	{
		synchronized (lock)
		{
			active = false;
		}
	}
}
