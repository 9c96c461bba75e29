/*
 * Checks three manifest rules. A manifest and its per-chunk encryption survive serialize(false) on
 * an origin and deserialize on a fresh edge. A chunk equals both its deepCopy and its
 * serialize(true) round trip, with equal hash codes. The manifest's time map converts packet-time
 * playlist bounds into DVR time across a time reset.
 */
package com.lanteza.wms.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The manifest rules playback rests on: the form a repeater origin sends a manifest in, and the time map that
 * turns packet time requests into DVR time.
 */
public class DvrManifestTest
{
	@Test
	public void manifestAndEncryptionsSurviveTheRepeaterForm()
	{
		DvrInternalManifest origin = new DvrInternalManifest();
		// Entries for type 9 with starts 0, 2000 and 4000; the edge then reports two recorded
		// chunks, next index 2 and DVR time 4000.
		List<DvrManifestEntry> entries = DvrTestSupport.entries(9, 0, 0, 0, 2000, 4000);
		DvrEncryptionInfoHolder encryptions = new DvrEncryptionInfoHolder();
		// The copy read back on the edge reports this URL and key with METHOD_AES_128.
		encryptions.addEncryption(new CupertinoEncInfo("00112233445566778899aabbccddeeff", new byte[] {1, 2, 3}, "http://127.0.0.1/key"));
		((DvrManifestChunkEntry)entries.get(1)).setEncryptions(encryptions);
		origin.addToManifest(entries);

		DvrInternalManifest edge = new DvrInternalManifest();
		edge.deserialize(origin.serialize(false));

		assertEquals(2, edge.getRecordedEntries(9).size());
		assertEquals(2, edge.getNextChunkIndex());
		assertEquals(4000, edge.getDvrTime(9));
		// The encryption set on entries.get(1) is found on the edge's first recorded entry.
		CupertinoEncInfo encInfo = (CupertinoEncInfo)((DvrManifestChunkEntry)edge.getRecordedEntryByIndex(9, 0)).getEncryptions().getEncryption(1);
		assertEquals("http://127.0.0.1/key", encInfo.getEncUrl());
		assertEquals("00112233445566778899aabbccddeeff", encInfo.getEncKey());
		assertEquals(CupertinoEncInfo.METHOD_AES_128, encInfo.getEncMethod());
	}

	@Test
	public void chunksEqualTheirCopiesWithEncryptions()
	{
		DvrChunk chunk = new DvrChunk();
		chunk.setDvrStart(2000);
		chunk.setBytes(new byte[] {1, 2, 3});
		chunk.getEncryptionHolder().addEncryption(new CupertinoEncInfo("00112233445566778899aabbccddeeff", new byte[] {1, 2, 3}, "http://127.0.0.1/key"));
		DvrChunk copy = new DvrChunk();
		copy.deepCopy(chunk);
		DvrChunk received = new DvrChunk();
		// serialize(true) is the other form; equality must hold for it as well as for deepCopy.
		received.deserialize(chunk.serialize(true));

		assertEquals(chunk, copy);
		assertEquals(chunk, received);
		assertEquals(chunk.hashCode(), received.hashCode());
	}

	@Test
	public void packetTimeRequestsMapThroughEachTimeReset()
	{
		DvrInternalManifest manifest = new DvrInternalManifest();
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		// packet time 50000 is DVR time 0; after a reset at DVR 4000 the packets restart at 1000
		entries.add(new DvrManifestTimeMapEntry(0, 0, 0, 50000, 0, new TimeMapRecord(0, 50000, 0)));
		entries.add(new DvrManifestTimeMapEntry(1, 2, 4000, 1000, 0, new TimeMapRecord(4000, 1000, 0)));
		entries.add(new DvrManifestChunkEntry(9, 3, 4000, 8000, 1000, 0, null));
		manifest.addToManifest(entries);

		// Start 52000 is before the reset: 52000 - 50000 = 2000. End 3000 belongs after the reset,
		// where packets restart at 1000: 4000 + (3000 - 1000) = 6000, so the end comes out larger
		// than the start although its packet time is smaller.
		DvrPlaylistRequest request = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.PACKET_TIME);
		request.setPlaylistStart(52000);
		request.setPlaylistEnd(3000);
		DvrPlaylistRequest converted = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), request);
		assertEquals(IDvrConstants.DvrTimeScale.DVR_TIME, converted.getTimeScale());
		assertEquals(2000, converted.getPlaylistStart());
		assertEquals(6000, converted.getPlaylistEnd());
		// Packet time 1000 is where the second record begins, and containsTime accepts it.
		assertTrue(manifest.getTimeMap().containsTime(1000, IDvrConstants.DvrTimeScale.PACKET_TIME));
	}
}
