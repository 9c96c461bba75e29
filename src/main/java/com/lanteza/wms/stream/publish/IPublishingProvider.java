package com.lanteza.wms.stream.publish;

// A source a server-side Stream publishes from: a live stream or a file.
public interface IPublishingProvider
{
	/**
	 * Stream closes the provider and opens the next item when this returns false.
	 */
	boolean play(Publisher publisher);
	void close();
	void setDuration(long duration);
}
