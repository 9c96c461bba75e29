package com.lanteza.wms.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.dvr.impl.DvrLiveStreamManager;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Job: a DVR store is played back through the HTTP streamers' DVR adapters, with multi-bitrate alignment.
 * The stores are fed as a repeater edge receives them from its origin.
 */
public class DvrPlaybackTest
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

	/**
	 * Feeds a store the way a repeater edge receives it: an initial manifest, its entries, then
	 * the end of the initial manifest.
	 */
	private IDvrStreamStore receive(String streamName, String versionedName, long packetOffset, long... starts)
	{
		DvrLiveStreamManager manager = support.createManager(streamName);
		manager.initialManifest(versionedName, new DvrInternalManifest());
		manager.addManifestEntries(versionedName, DvrTestSupport.entries(9, 0, packetOffset, starts));
		manager.initialManifestEnd(versionedName);
		return manager.getStreamStore(versionedName);
	}

	@Test
	public void adaptersBuildAlignedPlaylistsFromReceivedStores()
	{
		// Low bitrate: chunks 0 to 3 start at 0, 2000, 4000 and 6000, and packet times run 5000
		// ahead of DVR times.
		IDvrStreamStore low = receive("play_360p", "play_360p.0", 5000, 0, 2000, 4000, 6000, 8000);
		// the high bitrate started one chunk later
		IDvrStreamStore high = receive("play_720p", "play_720p.0", 5000, 2000, 4000, 6000, 8000);
		// The high bitrate store holds its own chunks 0 to 2, starting at 2000, 4000 and 6000.
		List<IDvrStreamStore> stores = Arrays.asList(low, high);

		DvrPlayerAdapterCupertino adapter = new DvrPlayerAdapterCupertino();
		// The adapter maps the plain stream name to the store's versioned name.
		assertEquals("play_360p.0", adapter.determineStreamVersion(low.getDvrManager(), "play_360p"));

		DvrPlaylistRequest request = adapter.getDvrPlaylistRequest(null, stores, new HashMap<String, String>());
		assertNotNull(request);
		assertFalse("received stores are not live", request.isLiveRequest());
		assertTrue(adapter.isPlaylistReady(stores, request));

		IDvrMbrPlaylistAlignment alignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(null, Arrays.asList(800000L, 2000000L), stores);
		// Alignments are registered by id, so the lookup returns the same object.
		assertSame(alignment, DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(alignment.getId()));

		// the chunk of the low bitrate starting at 4000 is its own third chunk
		DvrMbrAlignedEntry aligned = alignment.getAlignedEntryByIndex(low, 2);
		assertSame(low, aligned.actualStore);
		assertEquals(2, aligned.actualStoreIndex);

		// the high bitrate started one chunk later: the low bitrate chunk fills its first playlist slot and
		// its own chunks take the playlist indexes of the low bitrate chunks at the same times
		assertSame(low, alignment.getAlignedEntryByIndex(high, 0).actualStore);
		List<DvrMbrShiftedEntry> shifted = DvrPlayerAdapterBase.dvrEntriesToShiftedEntries(false, false, false, high, high.getManifest().getRecordedEntries(9), request, alignment);
		// Four entries: the low bitrate slot at 0 plus the three high bitrate chunks.
		assertEquals(4, shifted.size());
		assertSame(low, shifted.get(0).store);
		assertSame(high, shifted.get(1).store);
		// This is the playlist index, matching the low bitrate chunk that starts at 2000. In the
		// high store this chunk is index 0.
		assertEquals(1, shifted.get(1).index);
		assertEquals(2000, shifted.get(1).start);
	}
}
