/*
 * Builds an H264 cursor whose data track is fed by a timed-text provider, and turns each caption
 * sample into a serialized AMF data message. When a provider is given, initCursors installs a
 * QTDataCursorCaptionProvider as the data cursor before the video and audio cursors are set up.
 * Without a provider, the ordinary data cursor is used. dataDataToAMF maps a data sample number to
 * a timecode through that cursor and asks the provider for captions at exactly that timecode. It
 * then packs the matching entry, with the track index and language id, into an AMF list.
 */
package com.lanteza.wms.timedtext.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.mediareader.h264.H264Cursor;
import com.lanteza.wms.mediareader.h264.IQTDataDataToAMF;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;

import java.util.TreeMap;

public class H264CursorCaptionProvider extends H264Cursor implements IQTDataDataToAMF {

	private ITimedTextProviderAMF provider = null;
	private String language = "";
	/**
	 * -1 means the track index has not been looked up yet; getTrackIndex fills it on first use.
	 */
	private int cachedTrackIndex = -1;

	public H264CursorCaptionProvider(ITimedTextProviderAMF provider, String language, QTAtomtrak videoTrak, QTAtomtrak audioTrak) {
		super(videoTrak, audioTrak, null);
		this.language = language;
		this.provider = provider;
		// Cursors are built only after provider and language are stored, because the caption data
		// cursor is constructed from them.
		initCursors();
	}
	
	public H264CursorCaptionProvider(ITimedTextProviderAMF provider, String language, QTAtomtrak videoTrak, QTAtomtrak audioTrak, int cursorType)
	{
		super(videoTrak, audioTrak, null, cursorType);
		this.language = language;
		this.provider = provider;
		initCursors();
	}
	
	private final void initCursors()
	{
		// With no caption source, the superclass's own data cursor is built instead.
		if (provider == null)
			initDataCursor();
		else
		{
			this.dCursor = new QTDataCursorCaptionProvider(language,provider);
			if(this.dCursor != null)
				this.dCursor.setCursorType(this.cursorType);

			if (this.dCursor == null)
				this.dAtEnd = true;
		}

		initVideoCursor();
		
		initAudioCursor();
		
	}

	protected int getTrackIndex() {
		// The lookup runs once: 99 is stored first, so a language without a rendition keeps that
		// fallback and is not looked up again.
		if (cachedTrackIndex == -1) {
			cachedTrackIndex = 99;
			TimedTextLanguageRenditionAMF rendition = provider.getLanguageRenditionAMF(language);
			if (rendition != null) {
				cachedTrackIndex = rendition.getTrackIndex();
			}
		}

		return cachedTrackIndex;
	}
	
	public byte[] dataDataToAMF(long sampleCount, QTAtomtrak dAtrak, byte[] data, int packetSize, int state)
	{
		byte[] retBuf = null;
		AMFDataList amfData = null;
		
		// The caption cursor reads the timecode for this sample number from the provider's
		// rendition.
		long timeCode = dCursor.sampleToTimecode(sampleCount);
		
		TreeMap<Long, TimedTextAMF> captionMap = new TreeMap<Long, TimedTextAMF>();
		
		// Start and end are both timeCode, so only captions at that instant are requested, and the
		// entry keyed by exactly timeCode is then used.
		TimedTextAMFDataSet dataSet = provider.getTimedTextAMF(language, timeCode, timeCode);
		if (dataSet != null) {
			captionMap.putAll(dataSet.getTimedTextMap());
			// A null data set or an empty map leaves retBuf null, so no message is produced for
			// this sample.
			if (!captionMap.isEmpty()) {
				amfData = toAMFDataList(captionMap.get(timeCode), getTrackIndex());
				if (amfData != null)
					retBuf = amfData.serialize(0);
			}
		}
		return retBuf;
	}

	/**
	 * Returns a two-element list: the text type first, then an object carrying the caption text,
	 * the track index and the language id under three keys.
	 */
	private final AMFDataList toAMFDataList(TimedTextAMF timedText, int trackIdx) {

		AMFDataList list = new AMFDataList();
		AMFDataObj args = new AMFDataObj();

		list.add(new AMFDataItem(timedText.getTextType()));
		list.add(args);
		args.put(Base64.lastIndexOf(53+74,""), new AMFDataItem(timedText.getText()));
		args.put(Base64.lastIndexOf(49*23,""), new AMFDataItem(trackIdx));
		args.put(JSON.endsWith("",1314/210), new AMFDataItem(timedText.getLanguageId()));
		
		return list;
	}
	
}
