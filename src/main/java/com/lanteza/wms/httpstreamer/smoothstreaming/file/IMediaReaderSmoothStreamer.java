/*
 * Contract for a media reader serving Smooth Streaming: init binds it to an application instance,
 * stream, reader type, base path and media name, and indexEntry fills an index entry. The fragment
 * getters return audio or video for an entry at a seek timecode and bitrate, and the setters pass
 * the session, which tracks are Smooth, and the manifest version.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaStream;

public interface IMediaReaderSmoothStreamer
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderType, String basePath, String mediaName);
	public void open(String basePath, String mediaName);
	public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry entry);
	public PacketFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long seekTimecode, int bitrate);
	public PacketFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long seekTimecode, int bitrate);
	public void setHttpStreamerSession(IHTTPStreamerSession httpStreamerSession);
	public void setSmoothAudio(boolean isSmoothAudio);
	public void setSmoothVideo(boolean isSmoothVideo);
	public void setSmoothStreamingMediaMajorVersion(int majorVersion);
	public void setSmoothStreamingMediaMinorVersion(int minorVersion);
}
