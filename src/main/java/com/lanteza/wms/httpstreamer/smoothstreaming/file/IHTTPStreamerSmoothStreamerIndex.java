/*
 * Contract for a Smooth Streaming index of one stream: init supplies the session, application
 * context, stream extension and name, a start, a duration and an ngrp string, and open, indexFile
 * and close manage its life. It then answers with the stream names, the playlist string, the
 * fragment for a media type, track and timecode, the video start timecode, and the PlayReady key
 * and encryptors.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.util.List;

public interface IHTTPStreamerSmoothStreamerIndex
{
	public void init(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext appCtx, String streamExt, String streamName, long start, long duration, String ngrp);
	public void open();
	public void indexFile();
	public void close();
	public boolean isReloadMediaList();
	public IHTTPStreamerApplicationContext getAppContext();
	public IHTTPStreamerSession getHttpStreamerSession();
	public List<String> getStreamNames();
	public String getPlaylistStr();
	public PacketFragmentList getFragment(int mediaType, int trackNumber, long timecode, boolean isBandwidthFrag);
	public long getIndexVideoStartTimecode();
	public void setIndexVideoStartTimecode(long videoStartTimecode);
	public PlayReadyKeyInfo getPlayReadyKeyInfo();
	public PlayReadyEncryptor getPlayReadyEncryptorAudio();
	public PlayReadyEncryptor getPlayReadyEncryptorVideo();
}
