/*
 * Drives a DvrLiveStreamManager over real storage. startRecording yields the store; pause, resume
 * and stop hand back that same store, while a listener hears each change in order. The store's
 * checks in storeChunks and storeOnMetadata refuse badly matched input and leave the manifest
 * empty. The utcDelegate field of DvrStreamStoreBase can be replaced to see which packet
 * storeChunks passes to it. tearDown shuts the manager down before the support cleanup.
 */
package com.lanteza.wms.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.impl.DvrLiveStreamManager;
import com.lanteza.wms.dvr.impl.DvrRecordableStreamStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Job: a live stream is recorded into a DVR store on the default file system. The LiveStreamDvrRecorder in front
 * refuses without a licence, so this drives the DVR stream manager the recorder hands its chunks to.
 */
public class DvrRecordingTest
{
	private DvrTestSupport support;
	private DvrLiveStreamManager manager;

	@Before
	public void setUp() throws Exception
	{
		support = new DvrTestSupport();
		support.useStorage();
		support.dvrRecorderList = "dvrrecorder";
		manager = support.createManager("myStream");
	}

	@After
	public void tearDown()
	{
		// The manager is shut down first, and its storage dir is still read afterwards for the
		// delete check.
		manager.shutdown();
		support.cleanup();
		// the file system class setting also names the storage folder (both settings read the same property)
		if (DvrTestSupport.FILE_SYSTEM_CLASS.equals(manager.getDvrStorageDir()))
			DvrTestSupport.delete(new File(manager.getDvrStorageDir()));
	}

	/**
	 * A packet holder with only a type (9 video, 8 audio, as in FLV tags) and a packet timecode,
	 * and no packet.
	 */
	private static DvrPacketHolder holder(int type, long timecode)
	{
		DvrPacketHolder group = new DvrPacketHolder();
		group.setType(type);
		group.setPacketTimecode(timecode);
		return group;
	}

	@Test
	public void recorderStartsAStoreOnTheDefaultFileSystemAndFollowsItsState()
	{
		final List<String> events = new ArrayList<String>();
		manager.addDvrRecordingListener(new DvrRecordingListenerAdapter(events));

		// The manager has made a folder under its storage dir named by the app instance's context
		// string.
		assertTrue(new File(manager.getDvrStorageDir(), support.appInstance.getContextStr()).isDirectory());

		IDvrStreamStore store = manager.startRecording();
		assertTrue(store instanceof DvrRecordableStreamStore);
		assertTrue(manager.isRecording());
		// A second start while recording returns null instead of a second store.
		assertNull("only one recording at a time", manager.startRecording());

		assertSame(store, manager.pauseRecording());
		assertTrue(manager.isRecordingPaused());
		// While paused, even a matched pair (2000 of video and 2000 of audio, both at 0) comes
		// back with index -1.
		assertEquals(-1, manager.storeChunks(2000, holder(9, 0), 2000, holder(8, 0), -1, null).index);

		assertSame(store, manager.resumeRecording());
		assertSame(store, manager.stopRecording());
		assertFalse(manager.isRecording());
		// Four events in call order; neither reset nor timeReset is fired.
		assertEquals("[started, paused, resumed, stopped]", events.toString());
	}

	@Test
	public void storeRefusesChunksItCannotKeepInStep()
	{
		IDvrStreamStore store = manager.startRecording();
		assertNotNull(store);

		// no duration, too long, audio and video too far apart in time or in length
		assertEquals(-1, store.storeChunks(0, holder(9, 0), -1, null, -1, null).index);
		// A duration of 120001 is refused as too long.
		assertEquals(-1, store.storeChunks(120001, holder(9, 0), -1, null, -1, null).index);
		// Audio at timecode 2001 against video at 0, with equal durations, is refused as apart in
		// time.
		assertEquals(-1, store.storeChunks(2000, holder(9, 0), 2000, holder(8, 2001), -1, null).index);
		// Audio of 4001 against video of 2000, both at 0, is refused as apart in length.
		assertEquals(-1, store.storeChunks(2000, holder(9, 0), 4001, holder(8, 0), -1, null).index);
		// Metadata with a null packet is refused with false.
		assertFalse(store.storeOnMetadata(0, 0, (AMFPacket)null));
		// After all the refusals, nothing is recorded for type 9.
		assertTrue(store.getManifest().getRecordedEntries(9).isEmpty());
	}

	@Test
	public void utcDelegateIsHandedTheVideoChunksFirstPacket()
	{
		final AMFPacket[] handed = new AMFPacket[1];
		DvrStreamStoreBase store = (DvrStreamStoreBase)manager.startRecording();
		// init does nothing; determineUtcTime keeps the video packet and returns the default time,
		// so the stored time is unchanged.
		store.utcDelegate = new IDvrChunkUtcDelegate()
		{
			public void init(IDvrStreamStore store)
			{
			}

			public long determineUtcTime(long defaultUtcTime, long audioUtcTime, long audioAmfUtcTime, AMFPacket audioPacket, long videoUtcTime, long videoAmfUtcTime, AMFPacket videoPacket)
			{
				handed[0] = videoPacket;
				return defaultUtcTime;
			}
		};

		AMFPacket packet = new AMFPacket(9, 0, new byte[] {0x17, 1});
		// The holder wraps the packet itself with type 9; the audio and data slots are -1 and
		// null, so only video is given.
		store.storeChunks(0, new DvrPacketHolder(packet, 9, 7, false, 0, 0), -1, null, -1, null);
		assertSame(packet, handed[0]);
	}

	/**
	 * Records each listener call as a word in the shared list, so the order can be compared as one
	 * string.
	 */
	private static class DvrRecordingListenerAdapter implements IDvrRecordingListener
	{
		private final List<String> events;

		DvrRecordingListenerAdapter(List<String> events)
		{
			this.events = events;
		}

		public void recordingStarted(IDvrStreamStore store)
		{
			events.add("started");
		}

		public void recordingStopped(IDvrStreamStore store)
		{
			events.add("stopped");
		}

		public void recordingPaused(IDvrStreamStore store)
		{
			events.add("paused");
		}

		public void recordingResumed(IDvrStreamStore store)
		{
			events.add("resumed");
		}

		public void recordingReset(IDvrStreamStore store)
		{
			events.add("reset");
		}

		public void timeReset(IDvrStreamStore store, long oldTime, long newTime, TimeMapRecord record)
		{
			events.add("timeReset");
		}
	}
}
