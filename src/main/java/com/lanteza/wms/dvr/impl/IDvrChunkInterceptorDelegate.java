package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * Decides whether the chunks handed to a recordable store are stored.
 */
public interface IDvrChunkInterceptorDelegate
{
	public void init(IDvrStreamStore store);
	/**
	 * The arguments are those given to IDvrStreamStore.storeChunks; false means the chunks are not
	 * stored.
	 */
	public boolean shouldStoreChunk(int videoChunkDuration, DvrPacketHolder videoPacketHolder, int audioChunkDuration, DvrPacketHolder audioPacketHolder, int dataChunkDuration, DvrPacketHolder dataPacketHolder);
}
