/*
 * Plays a playlist through a Publisher on its own daemon thread. play appends items, and the first
 * call publishes under the stream's name and starts the thread. Every PLAYINTERVAL ms the thread
 * opens the next item as a live or media-reader provider if none is open, then asks the provider
 * to play. When play returns false, the provider is closed and the next item's timecodes start
 * after the publisher's highest so far. lock guards the playlist, provider and thread fields that
 * callers and the thread share. closeAndWait stops the loop, waits for it, then closes the
 * provider and the publisher.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

// A stream published from server-side code: it plays a list of live streams and files one after another through a Publisher.
public class Stream implements Runnable
{
	public static final int PLAYINTERVAL = 50;

	private Publisher publisher = null;
	private String name = null;
	private List<PlaylistItem> playlist = new ArrayList<PlaylistItem>();
	/**
	 * Index of the item being played; it starts at -1 so the first openNextItem picks index 0.
	 */
	private int currentItem = -1;
	private IPublishingProvider provider = null;
	/**
	 * Timecode offset handed to each new provider, so items follow one another on the publisher's
	 * timeline.
	 */
	private long timeOffset = 0;
	private boolean repeat = true;
	private boolean unpublishOnEnd = false;
	private int timeOffsetBetweenItems = 0;
	private boolean sendOnMetadata = true;
	private double vodSpeed = 1.0;
	private Object lock = new Object();
	private Thread thread = null;
	/**
	 * volatile so the loop sees closeAndWait's false at its next check even between rounds.
	 */
	private volatile boolean running = false;

	public static Stream createInstance(IVHost vhost, String applicationName, String name)
	{
		Publisher publisher = Publisher.createInstance(vhost, applicationName);
		if (publisher == null)
			return null;
		return new Stream(publisher, name);
	}

	public Stream(Publisher publisher, String name)
	{
		this.publisher = publisher;
		this.name = name;
	}

	// start -2 plays the live stream of that name or else the file, -1 only the live stream, 0 or more the file from
	// that second on; a length above 0 plays that many seconds; reset starts a new list
	public void play(String itemName, int start, int length, boolean reset)
	{
		synchronized(lock)
		{
			if (reset)
			{
				closeProvider();
				playlist.clear();
				currentItem = -1;
			}
			// Each item's index is the list size at the time it is added.
			playlist.add(new PlaylistItem(itemName, start, length, playlist.size()));

			// Only a call that finds no thread publishes and starts one; other calls just extend
			// the list, which the running loop picks up.
			if (thread == null)
			{
				publisher.publish(name);
				running = true;
				thread = new Thread(this, name);
				thread.setDaemon(true);
				thread.start();
			}
		}
	}

	public void run()
	{
		while (running)
		{
			synchronized(lock)
			{
				// With no provider and no next item, the loop ends and clears thread, so a later
				// play starts a new one.
				if (provider == null && !openNextItem())
				{
					running = false;
					thread = null;
					if (unpublishOnEnd)
						publisher.unpublish();
					break;
				}

				if (!provider.play(publisher))
				{
					closeProvider();
					// Example: if the publisher's highest timecode is 30000 and 500 is set between
					// items, the next item opens at offset 30500.
					timeOffset = publisher.getMaxTimecode() + timeOffsetBetweenItems;
				}
			}

			try
			{
				// lock is released before the sleep, so play and closeAndWait can take it between
				// rounds.
				Thread.sleep(PLAYINTERVAL);
			}
			catch (InterruptedException e)
			{
				break;
			}
		}
	}

	private boolean openNextItem()
	{
		int index = currentItem + 1;
		// Past the end, repeat starts the list over at 0; with repeat off, or an empty list, there
		// is nothing to open.
		if (index >= playlist.size())
		{
			if (!repeat || playlist.size() == 0)
				return false;
			index = 0;
		}
		currentItem = index;

		PlaylistItem item = playlist.get(index);
		// A start of -1 always plays live. A start of -2 plays live only if the application has a
		// stream of that name at this moment, and otherwise plays the file.
		boolean isLive = item.getStart() == -1 || (item.getStart() == -2 && publisher.getAppInstance().getStreams().getStream(item.getName()) != null);
		if (isLive)
			provider = new PublishingProviderLive(publisher, timeOffset, item.getName());
		else
		{
			PublishingProviderMediaReader mediaReaderProvider = new PublishingProviderMediaReader(publisher, timeOffset, item.getName());
			mediaReaderProvider.setSpeed(vodSpeed);
			// Only starts above 0 seek, so a start of 0 and the -2 file fallback read from the
			// beginning. Example: a start of 12 seeks to 12000 ms.
			if (item.getStart() > 0)
				mediaReaderProvider.seek(item.getStart() * 1000L);
			provider = mediaReaderProvider;
		}
		((PublishingProviderBase)provider).setSendOnMetadata(sendOnMetadata);
		// The length in seconds becomes milliseconds, so 20 gives 20000; 0 or less leaves the
		// duration unset.
		if (item.getLength() > 0)
			provider.setDuration(item.getLength() * 1000L);

		WMSLoggerFactory.getLogger(Stream.class).info(name + " " + item);
		return true;
	}

	private void closeProvider()
	{
		if (provider != null)
			provider.close();
		provider = null;
	}

	public void closeAndWait()
	{
		Thread runThread = null;
		synchronized(lock)
		{
			// running is cleared under lock so the loop exits at its next check; the thread
			// reference is copied so it can be joined outside the lock.
			running = false;
			runThread = thread;
		}

		// Joining from the run thread itself would never return, so that case and a stream never
		// started skip the wait.
		if (runThread != null && runThread != Thread.currentThread())
		{
			try
			{
				runThread.join();
			}
			catch (InterruptedException e)
			{
			}
		}

		// After the join the loop no longer uses the provider or the publisher, so they are closed
		// here.
		synchronized(lock)
		{
			closeProvider();
			publisher.unpublish();
			publisher.close();
		}
	}

	public String getName()
	{
		return name;
	}

	public Publisher getPublisher()
	{
		return publisher;
	}

	public void setRepeat(boolean repeat)
	{
		this.repeat = repeat;
	}

	public void setUnpublishOnEnd(boolean unpublishOnEnd)
	{
		// When the playlist runs out, the publisher unpublishes before the thread ends.
		this.unpublishOnEnd = unpublishOnEnd;
	}

	/**
	 * Milliseconds added past the publisher's highest timecode when an item finishes.
	 */
	public void setTimeOffsetBetweenItems(int timeOffsetBetweenItems)
	{
		this.timeOffsetBetweenItems = timeOffsetBetweenItems;
	}

	/**
	 * Applied to each provider as it is opened.
	 */
	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}

	/**
	 * Passed to each file provider as it is opened, so a change applies from the next item on.
	 */
	public void setVODSpeed(double vodSpeed)
	{
		this.vodSpeed = vodSpeed;
	}
}
