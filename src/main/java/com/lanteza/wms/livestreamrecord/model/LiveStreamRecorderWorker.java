package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * The thread of a recording: hands the recorder's work (moving the stream's packets to the file) to it until it is
 * told to quit, then lets the recorder finish its file.
 */
public class LiveStreamRecorderWorker extends Thread
{
	private static final long WORK_INTERVAL = 50;

	private LiveStreamRecorderBase liveStreamRecorder = null;
	private boolean quit = false;
	private boolean running = true;

	public LiveStreamRecorderWorker(LiveStreamRecorderBase liveStreamRecorder)
	{
		this.liveStreamRecorder = liveStreamRecorder;
	}

	public synchronized void quit()
	{
		this.quit = true;
		notifyAll();
	}

	public synchronized boolean running()
	{
		return this.running;
	}

	public void run()
	{
		try
		{
			while (true)
			{
				synchronized (this)
				{
					if (this.quit)
						break;
				}
				try
				{
					this.liveStreamRecorder.work();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamRecorderWorker.class).error("LiveStreamRecorderWorker.run: " + e.toString());
				}
				// quit is checked again under the lock before waiting, so a quit() after work() is
				// not missed; its notifyAll cuts the wait short.
				synchronized (this)
				{
					if (!this.quit)
						wait(WORK_INTERVAL);
				}
			}
			// One last pass moves what arrived after the loop ended; workStop runs even if that
			// pass throws.
			try
			{
				this.liveStreamRecorder.work();
			}
			finally
			{
				this.liveStreamRecorder.workStop();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamRecorderWorker.class).error("LiveStreamRecorderWorker.run: " + e.toString());
		}
		finally
		{
			// Becomes false only after workStop has returned or thrown, so a caller polling
			// running() knows the worker is done.
			synchronized (this)
			{
				this.running = false;
			}
		}
	}
}
