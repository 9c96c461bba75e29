package com.lanteza.wms.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.dvr.impl.DvrLiveStreamManager;
import com.lanteza.wms.dvr.impl.DvrPurgeController;
import com.lanteza.wms.dvr.impl.DvrPurgeControllerFactory;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Job: stored recordings are purged by the purge controller to the store's DVR window.
 */
public class DvrPurgeTest
{
	private DvrTestSupport support;

	@Before
	public void setUp() throws Exception
	{
		support = new DvrTestSupport();
	}

	@After
	public void tearDown()
	{
		support.cleanup();
	}

	@Test
	public void purgeControllerKeepsTheStoreWithinItsWindow()
	{
		DvrLiveStreamManager manager = support.createManager("purgeStream");
		manager.initialManifest("purgeStream.0", new DvrInternalManifest());
		manager.initialAttributes("purgeStream.0", 10);
		// 21 starts give 20 chunks of 2s, indexes 0 to 19, with the last one ending at 40000.
		long[] starts = new long[21];
		for (int i = 0; i < starts.length; i++)
			starts[i] = i * 2000;
		manager.addManifestEntries("purgeStream.0", DvrTestSupport.entries(9, 0, 0, starts));
		IDvrStreamStore store = manager.getStreamStore("purgeStream.0");

		IDvrPurgeController purgeController = DvrPurgeControllerFactory.createInstance(store, DvrPurgeController.class.getName());
		// Purging runs when the controller is handed a DVR time.
		purgeController.setCurrentDvrTime(20000);
		assertNotNull("still inside the window", store.getRecordedEntryByIndex(9, 0));

		// window of 10s at 40s: chunks 0..13 end before 30s, the live floor moves to 14 and all but the 10 chunks before it go
		purgeController.setCurrentDvrTime(40000);
		assertNull(store.getRecordedEntryByIndex(9, 4));
		assertNotNull(store.getRecordedEntryByIndex(9, 5));
		// Chunks 14 to 19 count as live: 6 of them.
		assertEquals(6, store.getManifest().getNumberLiveEntries(9, 0));
		// The current time reads back the value last set.
		assertEquals(40000, purgeController.getCurrentTime());
	}
}
