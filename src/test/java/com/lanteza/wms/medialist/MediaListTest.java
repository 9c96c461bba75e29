/*
 * Starts a virtual host in a temp directory and builds a media list of one segment with three
 * renditions. It registers the list on a stream name group of the same names, then checks that a
 * lookup by any member name finds the group, its names and its renditions with their bitrate
 * totals. Once the group is removed, its names find no group.
 */
package com.lanteza.wms.medialist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Media lists of multi-bitrate renditions: a stream name group carries the media list of its renditions, and any of
 * its stream names finds it.
 */
public class MediaListTest
{
	private static final String VHOST = "medialisttest";
	private static File home = null;
	private static IVHost vhost = null;

	/**
	 * One host for the class, rooted in a temp directory that holds a live application folder; the
	 * test fetches that application's instance.
	 */
	@BeforeClass
	public static void startVHost() throws Exception
	{
		home = Files.createTempDirectory(VHOST).toFile();
		new File(home, "live").mkdirs();
		vhost = VHostSingleton.getInstance(VHOST, true);
		VHostSingleton.init(VHOST, home.getAbsolutePath() + File.separator);
	}

	@AfterClass
	public static void stopVHost()
	{
		VHostSingleton.shutdown(VHOST);
		new File(home, "live").delete();
		home.delete();
	}

	/**
	 * A total of 0 leaves the rendition to work out its own total, as the checks further down
	 * show.
	 */
	private static MediaListRendition rendition(String name, int audio, int video, int total)
	{
		MediaListRendition rendition = new MediaListRendition();
		rendition.setName(name);
		rendition.setBitrateAudio(audio);
		rendition.setBitrateVideo(video);
		rendition.setBitrateTotal(total);
		return rendition;
	}

	@Test
	public void findsTheRenditionsOfAStreamNameGroup()
	{
		IApplicationInstance appInstance = vhost.getApplication("live").getAppInstance("_definst_");
		MediaStreamMap streams = appInstance.getStreams();

		MediaList mediaList = new MediaList();
		mediaList.setName("cam");
		MediaListSegment segment = new MediaListSegment();
		mediaList.addSegment(segment);
		segment.addRendition(rendition("cam_720p", 96000, 1500000, 0));
		segment.addRendition(rendition("cam_360p", 64000, 500000, 600000));
		// A rendition with audio bitrate only and no video bitrate.
		MediaListRendition audioOnly = rendition("cam_audio", 64000, 0, 0);
		audioOnly.setWowzaAudioOnly(true);
		segment.addRendition(audioOnly);

		MediaStreamMapGroup group = new MediaStreamMapGroup();
		group.setName("cam");
		group.addAll(Arrays.asList("cam_720p", "cam_360p", "cam_audio"));
		group.setMediaList(mediaList);
		// The group is registered after its names and media list are set.
		streams.addNameGroup(group);

		// cam_360p belongs to exactly one group.
		Set<MediaStreamMapGroup> groups = streams.getNameGroups("cam_360p");
		assertEquals(1, groups.size());
		MediaStreamMapGroup found = groups.iterator().next();
		// Any one member name yields the full set of names, here asked through cam_720p.
		assertEquals(new HashSet<String>(Arrays.asList("cam_720p", "cam_360p", "cam_audio")), streams.getNameGroupStreamNames("cam_720p"));

		List<MediaListRendition> renditions = found.getMediaList().getFirstSegment().getRenditions();
		assertEquals(3, renditions.size());
		// the total is audio plus video unless the rendition names one; an audio only rendition counts its audio
		assertEquals(1596000, renditions.get(0).getBitrateTotal());
		// An explicit total of 600000 is kept as given, though audio plus video would be 564000.
		assertEquals(600000, renditions.get(1).getBitrateTotal());
		assertEquals(64000, renditions.get(2).getBitrateTotal());
		// Adding a rendition ties it to the very segment object it was added to.
		assertTrue(renditions.get(1).getMediaListSegment() == segment);

		streams.removeNameGroup(group);
		// With the group gone, the lookup yields null rather than an empty set.
		assertNull(streams.getNameGroups("cam_360p"));
	}
}
