package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;

import org.junit.Test;

/**
 * Smooth Streaming VOD: the index keys its entries by bitrate and numbers them in the order the manifest lists
 * them; an entry hands a fragment, or for a fragment info request only its moof box, from the media reader.
 * The MP4 reader can't open or write here (the code hides the box names), so the entries are given what the
 * reader finds and the fragments are laid out as the reader writes them.
 */
public class HTTPStreamerSmoothStreamerIndexTest
{
	@Test
	public void entriesAreNumberedInManifestOrder()
	{
		HTTPStreamerSmoothStreamerIndexBase index = new HTTPStreamerSmoothStreamerIndexBase()
		{
			@Override
			protected boolean indexEntry(HTTPStreamerSmoothStreamerIndexEntry entry)
			{
				entry.getMediaInfoVideo().setVideoBitrate(Integer.parseInt(entry.getBitrate()));
				return true;
			}
		};
		index.appContext = new HTTPStreamerApplicationContextSmoothStreamer();
		String[] bitrates = {"3000000", "1500000", "800000", "400000"};
		for (String bitrate : bitrates)
			index.addVideoEntry(bitrate, new HTTPStreamerSmoothStreamerIndexEntry("sample", "mp4", bitrate));
		index.indexFile();

		for (int i = 0; i < bitrates.length; i++)
		{
			assertEquals(bitrates[i], index.videoOrder.get(i));
			assertEquals(bitrates[i], i, index.videoEntries.get(bitrates[i]).getIndex());
		}
	}

	@Test
	public void fragmentInfoIsTheMoofBox()
	{
		// a 24-byte moof box, the 8-byte mdat header and 4 bytes of samples in one buffer
		final byte[] buffer = new byte[24 + 8 + 4];
		BufferUtils.intToByteArray(24, buffer, 0, 4);
		BufferUtils.intToByteArray(12, buffer, 24, 4);
		HTTPStreamerSmoothStreamerIndexEntry entry = new HTTPStreamerSmoothStreamerIndexEntry("sample", "mp4", "64000");
		entry.mediaReader = new MediaReaderH264SmoothStreamer()
		{
			@Override
			public PacketFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long seekTimecode, int bitrate)
			{
				PacketFragmentList list = new PacketFragmentList();
				list.addPacketFragment(new PacketFragment(buffer, 0, buffer.length));
				return list;
			}
		};

		assertEquals(36, entry.getAudioFragment(0, 64000, false).size());
		PacketFragmentList info = entry.getAudioFragment(0, 64000, true);
		assertEquals(24, info.size());
		assertSame(buffer, info.getFragments().get(0).getBuffer());
	}
}
