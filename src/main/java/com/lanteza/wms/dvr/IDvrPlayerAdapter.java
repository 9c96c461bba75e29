/*
 * Connects DVR stores to HTTP streaming. It picks the stream version to play, builds a
 * DvrPlaylistRequest from query parameters, and reports whether a playlist is ready, each for one
 * store or a list of stores. It also gives a session's playlist alignment and computes a bitrate
 * for a track type from a playlist start.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.util.List;
import java.util.Map;

public interface IDvrPlayerAdapter
{
	public String determineStreamVersion(IDvrStreamManager dvrStreamManager, String streamName);
	public boolean isPlaylistReady(IDvrStreamStore dvrStreamStore, DvrPlaylistRequest dvrPlaylistRequest);
	public boolean isPlaylistReady(List<IDvrStreamStore> dvrStreamStoreList, DvrPlaylistRequest dvrPlaylistRequest);
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpStreamerAppContext, IDvrStreamStore dvrStreamStore, Map<String, String> queryParams);
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpStreamerAppContext, List<IDvrStreamStore> dvrStreamStoreList, Map<String, String> queryParams);
	public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession httpSession);
	public int calcBitrate(IDvrStreamStore dvrStreamStore, int trackType, long playlistStart);
}
