/*
 * Starts one named vhost for the class in a temp home with a vod folder, and takes its
 * vod/_definst_ app instance. Each test builds an index, sets its appInstance and puts a single
 * item into its items, itemsAudio and itemsVideo maps by hand. It then looks that item's stream
 * name up by bitrate string, the same way for the VOD and the live index. stopVHost shuts the
 * vhost down and removes the two folders.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * MPEG-DASH VOD and live indexes: once a rendition is indexed (keyed by its bitrates and codec details, as indexFile
 * keys it; its media can't be read here, the MP4 atom names are hidden), its stream name is found by the bitrates
 * the index lists for it.
 */
public class HTTPStreamerMPEGDashIndexTest
{
	/**
	 * Also the prefix of the temp home folder.
	 */
	private static final String VHOST = "mpegdashindextest";
	private static File home = null;
	private static IApplicationInstance appInstance = null;

	@BeforeClass
	public static void startVHost() throws Exception
	{
		home = Files.createTempDirectory(VHOST).toFile();
		new File(home, "vod").mkdirs();
		// getInstance with true comes before init under the same name; the app instance is fetched
		// after both.
		VHostSingleton.getInstance(VHOST, true);
		VHostSingleton.init(VHOST, home.getAbsolutePath() + File.separator);
		appInstance = VHostSingleton.getInstance(VHOST).getApplication("vod").getAppInstance("_definst_");
	}

	@AfterClass
	public static void stopVHost()
	{
		// File.delete removes only an empty folder, so anything left under vod keeps both folders
		// in place.
		VHostSingleton.shutdown(VHOST);
		new File(home, "vod").delete();
		home.delete();
	}

	/**
	 * Each key is a one-entry map from "bitrate" to the given string.
	 */
	private static Map<String, String> key(String bitrate)
	{
		return Collections.singletonMap("bitrate", bitrate);
	}

	@Test
	public void vodRenditionIsFoundByItsBitrates()
	{
		HTTPStreamerMPEGDashIndex index = new HTTPStreamerMPEGDashIndex();
		index.appInstance = appInstance;
		HTTPStreamerMPEGDashIndexItem item = new HTTPStreamerMPEGDashIndexItem(index);
		item.setStreamName("high");
		item.setBitrate(896000);
		item.setBitrateAudio(96000);
		item.setBitrateVideo(800000);
		// The item sits under its total, audio and video bitrate in the matching map, so each
		// lookup finds it by its own kind of bitrate.
		index.items.put(key("896000"), item);
		index.itemsAudio.put(key("96000"), item);
		index.itemsVideo.put(key("800000"), item);

		assertEquals("high", index.bitrateStrToStreamName("896000"));
		assertEquals("high", index.bitrateAudioStrToStreamName("96000"));
		assertEquals("high", index.bitrateVideoStrToStreamName("800000"));
		// A bitrate found in no map gives null.
		assertNull(index.bitrateStrToStreamName("500000"));
	}

	@Test
	public void liveRenditionIsFoundByItsBitrates()
	{
		HTTPStreamerMPEGDashLiveIndex index = new HTTPStreamerMPEGDashLiveIndex();
		index.appInstance = appInstance;
		HTTPStreamerMPEGDashLiveIndexItem item = new HTTPStreamerMPEGDashLiveIndexItem(index);
		item.setStreamName("camera_720p");
		item.setBitrate(2128000);
		item.setBitrateAudio(128000);
		item.setBitrateVideo(2000000);
		index.items.put(key("2128000"), item);
		index.itemsAudio.put(key("128000"), item);
		index.itemsVideo.put(key("2000000"), item);

		assertEquals("camera_720p", index.bitrateStrToStreamName("2128000"));
		assertEquals("camera_720p", index.bitrateAudioStrToStreamName("128000"));
		assertEquals("camera_720p", index.bitrateVideoStrToStreamName("2000000"));
		// 128000 is the audio bitrate; the video lookup searches only itemsVideo and finds
		// nothing.
		assertNull(index.bitrateVideoStrToStreamName("128000"));
	}
}
