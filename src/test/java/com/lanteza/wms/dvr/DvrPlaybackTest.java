package com.lanteza.wms.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.dvr.impl.DvrLiveStreamManager;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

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
		IDvrStreamStore low = receive("play_360p", "play_360p.0", 5000, 0, 2000, 4000, 6000, 8000);
		// the high bitrate started one chunk later
		IDvrStreamStore high = receive("play_720p", "play_720p.0", 5000, 2000, 4000, 6000, 8000);
		List<IDvrStreamStore> stores = Arrays.asList(low, high);

		DvrPlayerAdapterCupertino adapter = new DvrPlayerAdapterCupertino();
		assertEquals("play_360p.0", adapter.determineStreamVersion(low.getDvrManager(), "play_360p"));

		DvrPlaylistRequest request = adapter.getDvrPlaylistRequest(null, stores, new HashMap<String, String>());
		assertNotNull(request);
		assertFalse("received stores are not live", request.isLiveRequest());
		assertTrue(adapter.isPlaylistReady(stores, request));

		IDvrMbrPlaylistAlignment alignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(null, Arrays.asList(800000L, 2000000L), stores);
		assertSame(alignment, DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(alignment.getId()));

		// the chunk of the low bitrate starting at 4000 is its own third chunk
		DvrMbrAlignedEntry aligned = alignment.getAlignedEntryByIndex(low, 2);
		assertSame(low, aligned.actualStore);
		assertEquals(2, aligned.actualStoreIndex);

		// the high bitrate started one chunk later: the low bitrate chunk fills its first playlist slot and
		// its own chunks take the playlist indexes of the low bitrate chunks at the same times
		assertSame(low, alignment.getAlignedEntryByIndex(high, 0).actualStore);
		List<DvrMbrShiftedEntry> shifted = DvrPlayerAdapterBase.dvrEntriesToShiftedEntries(false, false, false, high, high.getManifest().getRecordedEntries(9), request, alignment);
		assertEquals(4, shifted.size());
		assertSame(low, shifted.get(0).store);
		assertSame(high, shifted.get(1).store);
		assertEquals(1, shifted.get(1).index);
		assertEquals(2000, shifted.get(1).start);
	}

	@Test
	public void cupertinoPlaylistWritesTheConfiguredDurations()
	{
		IDvrStreamStore store = receive("dur", "dur.0", 5000, 0, 2000, 4000, 6000);
		HTTPStreamerApplicationContextCupertinoStreamer appContext = new HTTPStreamerApplicationContextCupertinoStreamer();
		appContext.init(support.appInstance, new HTTPStreamerItem("cupertinostreaming", HTTPStreamerAdapterCupertinoStreamer.class.getName()));
		DvrPlayerAdapterCupertino adapter = new DvrPlayerAdapterCupertino();
		DvrPlaylistRequest request = adapter.getDvrPlaylistRequest(null, Arrays.asList(store), new HashMap<String, String>());

		// the application does not ask for floating point durations: whole seconds
		String playlist = new String(adapter.getAbsolutePlaylist(appContext, store, false, request, null));
		assertTrue(playlist, playlist.contains("\n2\n") && !playlist.contains("2.0"));
	}

	// a one-frame chunk of a stream under an AES-128 key, converted with the key file's bytes
	Object convertEncrypted(byte[] key)
	{
		support.dvrProperties.setProperty("", DvrBaseEncryptionInfoDelegate.class.getName());
		IDvrStreamStore store = receive("enc", "enc.0", 0, 0, 2000, 4000);
		DvrEncryptionInfoHolder encryptions = new DvrEncryptionInfoHolder();
		encryptions.addEncryption(new CupertinoEncInfo(CupertinoEncInfo.METHOD_AES_128, "", key, "http://keys/enc.key"));
		DvrManifestEntry entry = new DvrManifestChunkEntry(9, 0, 0, 2000, 0, 1000000, new DvrChunkArtifact("c", "a0", 1000), encryptions);
		DvrChunk chunk = DvrChunkToAMFPacketParserTest.chunk(0, new int[][] {{400000, 0}}, new boolean[] {true}, new byte[] {0, 0, 0, 1, 0x65});
		return new DvrPlayerAdapterCupertino().convertDvrChunks(null, store, 0, entry, chunk, null, null, null, null, 0);
	}

	@Test
	public void encryptedChunkIsNotServedWhenItsEncryptorFails()
	{
		// a key file that was empty: the AES-128 encryptor cannot take the key, and the chunk fails instead of going out in the clear under the key tag
		assertNull(convertEncrypted(new byte[0]));
	}

	@Test
	public void encryptedChunkHoldsNoClearBlockWhenABlockFailsToEncrypt()
	{
		// the AES-128 encryptor takes the key, but its cipher does not come up here: each block fails to encrypt, and no clear MPEG-TS packet (sync byte first) goes out under the key tag
		LiveStreamPacketizerCupertinoChunk out = (LiveStreamPacketizerCupertinoChunk)convertEncrypted(new byte[16]);
		for (LiveStreamingCupertinoBlock block : out.getBlockList())
			assertNotEquals(0x47, block.getBuffer()[block.getOffset()] & 0xFF);
	}
}
