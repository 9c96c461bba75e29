/*
 * Builds a SanJose packetizer through the test support, sends one packet before any chunk has
 * started, and reads it back from the repeater items. It then starts, fills and ends chunk 1 and
 * checks that chunk's video count and the repeater's last sequence.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerTestSupport;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * HDS live on an edge: the repeater receiver hands the origin's repeater items to the edge's packetizer
 * (startChunkTS, addToChunkTS, endChunkTS); a packetizer made anew mid-chunk gets the chunk's packets first.
 */
public class LiveStreamPacketizerSanJoseTest
{
	private HTTPStreamerTestSupport support = new HTTPStreamerTestSupport();

	@After
	public void tearDown()
	{
		support.shutdown();
	}

	@Test
	public void packetOutsideAChunkIsPassedOnAndTheNextChunkFilled()
	{
		MediaStreamMap streams = new MediaStreamMap(support.appInstance);
		// The application returns this map for getStreams, and the same map goes to livePacketizer
		// and is cleaned up at the end of the test.
		support.appAnswers.put("getStreams", streams);
		LiveStreamPacketizerSanJose packetizer = (LiveStreamPacketizerSanJose)support.livePacketizer(streams, "cam", "sanjosestreamingpacketizer", LiveStreamPacketizerSanJose.class);

		byte[] data = new byte[20];
		// No chunk has been started yet, so this packet can only appear as a single repeater item.
		packetizer.addToChunkTS(new SanJoseTSHolder(8, 10, data, 0, data.length, 100));
		List<SanJoseRepeaterHolder> items = new ArrayList<SanJoseRepeaterHolder>();
		// A sequence of -1 takes every queued item, so the list holds exactly the packet added
		// above.
		packetizer.getRepeaterItemsSanJose(items, -1);
		assertEquals(1, items.size());
		assertEquals(3, items.get(0).getRepeaterType());

		// The first argument is the chunk index that getChunkByIndex(1) looks up after the chunk
		// is ended.
		packetizer.startChunkTS(1, true, 3, 7, 10, 200, "", null);
		packetizer.addToChunkTS(new SanJoseTSHolder(9, 7, data, 0, data.length, 200));
		packetizer.endChunkTS(2200);
		// The single packet added between startChunkTS and endChunkTS is counted as the chunk's
		// one video entry.
		assertEquals(1, packetizer.getChunkByIndex(1).getVideoCount());
		assertEquals(3, packetizer.getRepeaterLastSeqence());
		// Takes the packetizer out of the map it was registered in, under the same name and
		// packetizer type it was created with.
		streams.removeLiveStreamPacketizer("cam", "sanjosestreamingpacketizer");
	}
}
