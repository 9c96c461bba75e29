/*
 * Declares a reader that opens a media file and writes its packets out for playback.
 * MediaReaderFactory creates one by class name, then calls setMediaReaderItem and then
 * setProperties. Callers then pass init the application instance, stream, base path and media
 * name, and open the file. Once it is open, callers can read length, duration and metadata, and
 * seek or save and restore a stream position. Packets go either to an output stream, with AMF
 * objects for audio, video and data, or into a list of AMFPacket.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.util.List;

public interface IMediaReader
{
	void setProperties(WMSProperties properties);
	void setMediaReaderItem(MediaReaderItem mediaReaderItem);
	void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderType, String basePath, String mediaName);
	void open(String basePath, String mediaName);
	boolean isOpen();
	void close();
	long getDuration();
	long getLength();
	String getPath();
	String getMediaExtension();
	List getMetadata();
	IMediaReaderStreamPosition getStreamPosition();
	void setStreamPosition(IMediaReaderStreamPosition mediaStreamPos);
	void rewind();
	/**
	 * The returned PlaylistSeekResult carries the timecode found and the stream position to resume
	 * from.
	 */
	PlaylistSeekResult seek(long timecode, int seekMode);
	void startPlayback();
	int writeGeneratedKeyFrame(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] statsInfo, FastPlaySettings fpSettings, boolean forceTCZero);
	int sendZeroLengthPacket(int cType, int timecode, boolean absTimecode, IMediaStream stream, OutputStream out, AMFObj h264Obj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] statsInfo, boolean forceTCZero);
	/**
	 * Both forms share a cursor, write control, results holder, a long statistics array and
	 * fast-play settings across calls, and return an int whose meaning each implementation
	 * defines.
	 */
	int writePackets(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] statsInfo, FastPlaySettings fpSettings, boolean forceTCZero);
	int writePackets(List<AMFPacket> amfList, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] statsInfo, FastPlaySettings fpSettings);
}
