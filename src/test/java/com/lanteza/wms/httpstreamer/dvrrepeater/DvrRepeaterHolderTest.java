package com.lanteza.wms.httpstreamer.dvrrepeater;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/**
 * DVR repeater streaming: the origin's DvrLiveRepeaterPlayer sends each DvrRepeaterHolder as its serialized
 * header block, the edge's DvrLiveRepeaterReceiver rebuilds the holder from those bytes; chunk requests of an
 * edge name their tracks and chunk range in the last path element (HTTPStreamerAdapterDvrChunkStreamer).
 */
public class DvrRepeaterHolderTest
{
	/**
	 * Copies just the holder's header bytes into their own array, so deserialize reads them from
	 * offset 0 as the receiving side would.
	 */
	private static DvrRepeaterHolder sendAndReceive(DvrRepeaterHolder holder)
	{
		DvrRepeaterHolderSerialized serialized = holder.serialize(null);
		byte[] wire = Arrays.copyOfRange(serialized.getHeader(), serialized.getHoffset(), serialized.getHoffset() + serialized.getHlen());
		return DvrRepeaterHolder.deserialize(wire, 0, wire.length, null);
	}

	@Test
	public void holdersCrossFromOriginToEdge()
	{
		DvrRepeaterHolder received = sendAndReceive(new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_DVR_STORE_INITIAL_ATTRIBUTES, 42, "myStream.0", 7200));
		assertEquals(DvrRepeaterHolder.REPEATER_DVR_STORE_INITIAL_ATTRIBUTES, received.getRepeaterType());
		assertEquals(42, received.getSequence());
		assertEquals("myStream.0", received.getVersionedStreamName());
		assertEquals(7200, received.getDVRWindow());

		// A message holder carries its sequence and text through the same header block.
		received = sendAndReceive(DvrRepeaterHolder.createRepeaterMessage(43, "ping"));
		assertEquals(DvrRepeaterHolder.REPEATER_MSG, received.getRepeaterType());
		assertEquals(43, received.getSequence());
		assertEquals("ping", received.getRepeaterMessage());
	}

	@Test
	public void chunkRequestNamesTracksAndRange()
	{
		// The last path element lists track types after t (comma separated, order kept), the start
		// after s and the end after e; the extension and query string do not change the result.
		DvrChunkFragmentId id = DvrChunkFragmentId.parseURL("http://localhost:1935/live/_definst_/myStream.0/chunk_t9,8_s10_e12.dvr?x=1");
		assertEquals(Arrays.asList(9, 8), id.getTypes());
		assertEquals(10, id.getStartIndex());
		assertEquals(12, id.getEndIndex());

		// Without an e part the end index equals the start index.
		id = DvrChunkFragmentId.parseURL("live/myStream.0/chunk_t8_s5");
		assertEquals(Arrays.asList(8), id.getTypes());
		assertEquals(5, id.getStartIndex());
		assertEquals(5, id.getEndIndex());
	}
}
