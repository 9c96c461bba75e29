/*
 * Builds and serves a per-session index of one or more renditions for segmented HTTP playback.
 * init binds a disconnected stream to the session. It then either parses a playlist into one index
 * item per eligible rendition, keyed by its bitrate string, or adds a single item for the
 * requested file. indexFile, open and close fan out to every item over a copy of the ordered list
 * taken under the items lock. getABSTData serialises a bootstrap box with one fragment entry per
 * indexed chunk, getPlaylistStr assembles a text manifest that embeds those bootstraps next to
 * per-rendition or per-transcoder-destination entries, and getChunk picks an item by quality level
 * and delegates to it.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * Both collections below are guarded by the monitor of items, including every write to order, so
 * any new code touching either must lock on items.
 */
public class HTTPStreamerSanJoseIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Maps the decimal string of a rendition's total bitrate to its item, and is filled only by
	 * indexPlaylist. A single-file index leaves it empty and relies on order holding exactly one
	 * element. If two renditions share a bitrate, the later one replaces the earlier here while
	 * both stay in order.
	 */
	protected Map<String, HTTPStreamerSanJoseIndexItem> items = new HashMap<String, HTTPStreamerSanJoseIndexItem>();
	/**
	 * Items in insertion order, which fixes the order of names, bitrates and manifest entries;
	 * other methods read it through getOrderSnapshot copies.
	 */
	protected List<HTTPStreamerSanJoseIndexItem> order = new ArrayList<HTTPStreamerSanJoseIndexItem>();

	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String appName, String streamName, String streamExt, long playStart, long playDuration, TimedTextRequest timedtextHttpRequest, String playbackType)
	{
		// Runs the base initialisation before anything else, because the code below reads
		// appInstance and the base play range and NGRP getters.
		super.init(appContext, httpSession, appName, streamName, streamExt, playStart, playDuration, timedtextHttpRequest, playbackType);

		// A disconnected stream is created against the application's stream map with fresh empty
		// properties and tied to the HTTP session, giving this index a stream object with no live
		// source behind it.
		MediaStreamMap streams = appInstance.getStreams();
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(streamExt, null, streamName, null, 0.0, -1.0, 1);
		stream.setHTTPStreamerSession(httpSession);
		
		// content type 2: playlist (SMIL)
		if(appInstance.getMediaReaderContentType(streamName)==2)
			indexPlaylist();
		else
		{
			// Non-playlist path: one item named by joining name and extension, inheriting this
			// index's play range and NGRP value. It is added to order but not to items, so
			// bitrateStrToStreamName finds nothing. getABSTData and getChunk still reach it
			// through the single-element rule.
			HTTPStreamerSanJoseIndexItem indexItem = new HTTPStreamerSanJoseIndexItem(this);
			indexItem.setStreamName(streamName+streamExt);
			indexItem.setPlayStart(this.getPlayStart());
			indexItem.setPlayDuration(this.getPlayDuration());
			indexItem.setVODTranscodeNGRP(this.getVODTranscodeNGRP());
			synchronized(items)
			{
				order.add(indexItem);
			}
		}
	}

	/**
	 * Returns names exactly as stored, one per item, in order, with no adjustment.
	 */
	public List<String> getStreamNamesRaw()
	{
		List<HTTPStreamerSanJoseIndexItem> orderSnapshot = getOrderSnapshot();
		List<String> rawNames = new ArrayList<String>();

		for (HTTPStreamerSanJoseIndexItem indexItem : orderSnapshot)
			rawNames.add(indexItem.getStreamName());
		
		return rawNames;
	}

	/**
	 * Each name goes through adjustStreamName and null results are dropped, so this list can be
	 * shorter than order and its positions may not line up with getBitrates.
	 */
	public List<String> getStreamNames()
	{
		List<HTTPStreamerSanJoseIndexItem> orderSnapshot = getOrderSnapshot();
		List<String> streamNames = new ArrayList<String>();

		for (HTTPStreamerSanJoseIndexItem indexItem : orderSnapshot)
		{
			String streamName = adjustStreamName(indexItem.getStreamName());
			if(streamName != null)
				streamNames.add(streamName);
		}
		
		return streamNames;
	}
	
	/**
	 * One entry per item in snapshot order, so positions match getStreamNamesRaw.
	 */
	public List<Long> getBitrates()
	{
		List<HTTPStreamerSanJoseIndexItem> orderSnapshot = getOrderSnapshot();
		List<Long> bitrates = new ArrayList<Long>();

		for (HTTPStreamerSanJoseIndexItem indexItem : orderSnapshot)
			bitrates.add(new Long(indexItem.getBitrate()));

		return bitrates;
	}

	/**
	 * Exact string lookup in the bitrate map, so it only succeeds for playlist-built indexes. It
	 * returns null when the key is absent or adjustStreamName yields null.
	 */
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String streamName = null;
		
		HTTPStreamerSanJoseIndexItem indexItem = null;
		synchronized(items)
		{
			indexItem = items.get(bitrateStr);
		}
		
		if(indexItem != null)
		{
			streamName = adjustStreamName(indexItem.getStreamName());
		}

		return streamName;
	}

	/**
	 * Each of the three empty outcomes (no list, no first segment, no renditions) sets
	 * reloadMediaList, logs a warning and returns with no items added. Exceptions are logged and
	 * swallowed. If one is thrown mid-loop, reloadMediaList is already false and the items added
	 * so far stay.
	 */
	public void indexPlaylist()
	{
		// Context string used only in the log messages of this method.
		String contextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;
		
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, this.httpStreamerSession);
			
			if (mediaList == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(JSON.endsWith("", 49 * 43) + contextStr+Base64.lastIndexOf(1112/193, ""));
				return;
			}
		
			MediaListSegment mediaListSegment = mediaList.getFirstSegment();
			if(mediaListSegment == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(JSON.endsWith("", 525 / 77) + contextStr+Base64.lastIndexOf(258/77, ""));
				return;
			}

			List<MediaListRendition> mediaListRenditionList = mediaListSegment.getRenditions();
			if(mediaListRenditionList.size()<=0)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.lastIndexOf(24-6, "") + contextStr+Base64.lastIndexOf(13 - -60, ""));
				return;
			}
			
			// Cleared before filtering, so a list whose renditions are all skipped still leaves
			// the flag false with no items indexed.
			reloadMediaList = false;
			for(MediaListRendition mediaListRendition : mediaListRenditionList)
			{
				// Only renditions of type 9 that are not marked audio-only become items;
				// everything else is skipped silently.
				if(mediaListRendition.getType() != 9 || mediaListRendition.isWowzaAudioOnly())
					continue;
				
				String streamName = mediaListRendition.getName();
				long bitrate = mediaListRendition.getBitrateTotal();
				HTTPStreamerSanJoseIndexItem indexItem = new HTTPStreamerSanJoseIndexItem(this);
				indexItem.setStreamName(streamName);
				indexItem.setBitrate(bitrate);
				// Playlist items resolve play aliases, unlike the single-file item built in init.
				indexItem.setResolvePlayAlias(true);
				indexItem.setPlayStart(mediaListRendition.getPlayStart());
				indexItem.setPlayDuration(mediaListRendition.getPlayDuration());
				indexItem.setVODTranscodeNGRP(this.getVODTranscodeNGRP());
				
				// save reference to the index
				synchronized(items)
				{
					// The key is the bitrate in decimal, for example 800000 becomes "800000". That
					// is the form getABSTData receives and getChunk rebuilds from a quality level.
					// Map and list are updated in one critical section so a snapshot never sees an
					// item in only one of them.
					items.put(bitrate + "", indexItem);
					order.add(indexItem);
				}
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.lastIndexOf(37 * 5, "") + contextStr+Base64.lastIndexOf(29 * 19, "") + e.toString());
		}
	}

	/**
	 * Items are indexed one by one outside the lock. A failure in one item is logged and does not
	 * stop the rest.
	 */
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		List<HTTPStreamerSanJoseIndexItem> orderSnapshot = getOrderSnapshot();
		
		for (HTTPStreamerSanJoseIndexItem indexItem : orderSnapshot)
		{
			String contextStr = appInstance.getContextStr() + "" + indexItem.getStreamName();

			try
			{
				indexItem.indexFile(httpSession);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.lastIndexOf(3 * 63, "") + contextStr+Base64.lastIndexOf(23 * 33, "") + e.toString());
			}
		}
	}
	
	/**
	 * Copies order under the lock so callers can iterate, and make slow per-item calls, without
	 * holding it or hitting concurrent modification.
	 */
	private final List<HTTPStreamerSanJoseIndexItem> getOrderSnapshot()
	{
		List<HTTPStreamerSanJoseIndexItem> orderSnapshot = new ArrayList<HTTPStreamerSanJoseIndexItem>();
		synchronized(items)
		{
			orderSnapshot.addAll(order);
		}
		
		return orderSnapshot;
	}

	/**
	 * Same fan-out as indexFile: each item is closed independently and failures are only logged.
	 */
	public void close()
	{
		List<HTTPStreamerSanJoseIndexItem> orderSnapshot = getOrderSnapshot();
		for (HTTPStreamerSanJoseIndexItem indexItem : orderSnapshot)
		{
			String contextStr = appInstance.getContextStr() + "" + indexItem.getStreamName();

			try
			{
				indexItem.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.lastIndexOf(49 - -42, "") + contextStr+Base64.lastIndexOf(13 - -26, "") + e.toString());
			}
		}
	}

	/**
	 * Same fan-out as close, calling open on every item.
	 */
	public void open()
	{
		List<HTTPStreamerSanJoseIndexItem> orderSnapshot = getOrderSnapshot();
		for (HTTPStreamerSanJoseIndexItem indexItem : orderSnapshot)
		{
			String contextStr = appInstance.getContextStr() + "" + indexItem.getStreamName();
			
			try
			{
				indexItem.open();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.lastIndexOf(417 / 109, "") + contextStr+Base64.lastIndexOf(15 * 55, "") + e.toString());
			}
		}
	}

	/*
	 * Get ABST index data for a track
	 */
	public byte[] getABSTData(String bitrateStr)
	{
		// Calls the no-argument init() first, as getPlaylistStr and the single-item overload do.
		init();
		
		byte[] bytes = null;
		HTTPStreamerSanJoseIndexItem indexItem = null;
		
		synchronized(items)
		{
			// With exactly one item it is used whatever bitrateStr says. With several, an exact
			// bitrate key is required. No items, or a null key with several items, yields null.
			if (order.size() == 1)
				indexItem = order.get(0);
			else if (bitrateStr != null && order.size() > 1)
				indexItem = items.get(bitrateStr);
		}

		if (indexItem != null)
			bytes = getABSTData(indexItem);

		return bytes;
	}

	/**
	 * Returns null when the item is null, has no indexed chunks, or when writing throws;
	 * exceptions are logged and printed. The exact box length is summed first so the buffer is
	 * allocated once at its final size.
	 */
	public byte[] getABSTData(HTTPStreamerSanJoseIndexItem indexItem)
	{
		init();
		
		byte[] bytes = null;
		
		if(indexItem==null)
			return bytes;
		
		SanJoseRandomAccessBuffer bufOut = null;
		
		try
		{
			int indexCount = indexItem.getIndexCount();
			if (indexCount > 0)
			{
				int segmentTableCount = 1;

				String mediaName = "";
				String qualityName = "";
				String drm = ""; // none
				String metaData = "";
				String segmentQualityName = "";
				String fragmentQualityName = "";
				
				int version = 1;
				int flags = 0;
				int timescale = 1000;
				
				///////////////////////////////////////////////////
				// Bootstrap Atom
				///////////////////////////////////////////////////

				int chunkCount = indexCount;
				int bootstrapLen = 0;
				
				bootstrapLen += 8; // header
				bootstrapLen += 4; // version+flags
				bootstrapLen += 4; // bootstrapversion
				bootstrapLen += 1; // profile+live+update
				bootstrapLen += 4; // timescale
				bootstrapLen += 8; // currentmediatime
				bootstrapLen += 8; // smpteTimecodeOffset

				bootstrapLen += SanJoseUtilities.getABSTStringLength(mediaName); // media name
				bootstrapLen += 1; // servers count
				bootstrapLen += 1; // server entry
				bootstrapLen += 1; // quality count

				bootstrapLen += SanJoseUtilities.getABSTStringLength(qualityName); // quality entry
				bootstrapLen += SanJoseUtilities.getABSTStringLength(drm); // drm
				bootstrapLen += SanJoseUtilities.getABSTStringLength(metaData); // metadata string
				bootstrapLen += 1; // segment table count

				///////////////////////////////////////////////////
				// Segement Table Atom
				///////////////////////////////////////////////////
				
				bootstrapLen += 8; // header
				bootstrapLen += 4; // version+flags
				bootstrapLen += 1; // quality count
				bootstrapLen += SanJoseUtilities.getABSTStringLength(segmentQualityName); // quality entry
				bootstrapLen += 4; // entry count
				
				// Each segment run entry is two 4-byte values, matching the loop that writes a
				// segment number and a fragment count.
				bootstrapLen += (segmentTableCount*8);

				bootstrapLen += 1; // fragment table count

				///////////////////////////////////////////////////
				// Fragment Table Atom
				///////////////////////////////////////////////////
				
				bootstrapLen += 8; // header
				bootstrapLen += 4; // version+flags
				bootstrapLen += 4; // timescale
				bootstrapLen += 1; // quality count
				bootstrapLen += SanJoseUtilities.getABSTStringLength(fragmentQualityName); // quality entry
				bootstrapLen += 4; // entry count
				// Each fragment entry is 16 bytes: a 4-byte number, an 8-byte start time and a
				// 4-byte duration. For example, 10 chunks add 160 bytes here.
				bootstrapLen += (chunkCount*16);

				///////////////////////////////////////////////////

				bufOut = new SanJoseRandomAccessBuffer((bootstrapLen));
				
				byte[] bytes4 = new byte[4];
				byte[] bytes8 = new byte[8];
				
				// Position of the 4-byte size placeholder, kept so writeAtomSize can overwrite it
				// once the whole box has been written.
				long offset = bufOut.getFilePointer();
				bufOut.write(bytes4);
				bufOut.write(Base64.lastIndexOf(-2 - 14, "").getBytes());

				// Version in one byte and flags in three form the full-box header, repeated in
				// each inner box.
				BufferUtils.longToByteArray(version, bytes4, 0, 1);
				bufOut.write(bytes4, 0, 1);

				BufferUtils.longToByteArray(flags, bytes4, 0, 3);
				bufOut.write(bytes4, 0, 3);
				
				// Bootstrap info version is always 1.
				BufferUtils.intToByteArray(1, bytes4, 0, 4);
				bufOut.write(bytes4);
				
				int live=0;
				int update=0;
				int playbackType=0;
				
				// Packs playback type into the top two bits, live into 0x20 and update into 0x01.
				// All three are zero here, so the byte is 0; live alone would give 0x20.
				int infobyte = (playbackType<<6) + (live != 0 ? 0x20 : 0) + (update != 0 ? 0x01 : 0);
				BufferUtils.intToByteArray(infobyte, bytes4, 0, 1);
				bufOut.write(bytes4, 0, 1);
				
				// timescale
				BufferUtils.longToByteArray(timescale, bytes8, 0, 4);
				// Timecodes below are written as stored, against this timescale of 1000 units per
				// second.
				bufOut.write(bytes8, 0, 4);

				// Current media time is the last chunk's stop timecode, i.e. the end of the
				// indexed content.
				IHTTPStreamerSanJoseIndexItem fileIndexItemLast = indexItem.getIndexItem(indexCount - 1);
				BufferUtils.longToByteArray(fileIndexItemLast.getStopTimecode(), bytes8, 0, 8);
				bufOut.write(bytes8);

				// SMPTE timecode offset is always zero.
				BufferUtils.longToByteArray(0L, bytes8, 0, 8);
				bufOut.write(bytes8);
				
				// Each string field is its bytes followed by a zero terminator; with the empty
				// strings used here only the terminator is written.
				bufOut.write(mediaName.getBytes());
				bufOut.write(0);

				///////////////////////////////////////////////////
				//	Servers
				///////////////////////////////////////////////////

				// servers count and an empty server entry
				bufOut.write(1);
				// One server entry, written as an empty string.
				bufOut.write(0);

				///////////////////////////////////////////////////
				//	Quality
				///////////////////////////////////////////////////

				// quality count
				bufOut.write(1);

				// Quality and DRM strings follow the single quality count, again as
				// zero-terminated strings.
				bufOut.write(qualityName.getBytes());
				bufOut.write(0);

				bufOut.write(drm.getBytes());
				bufOut.write(0);

				///////////////////////////////////////////////////
				//	MetaData
				///////////////////////////////////////////////////
				
				bufOut.write(metaData.getBytes());
				// Terminator of the empty metadata string.
				bufOut.write(0);

				// segment table count
				bufOut.write(1);

				///////////////////////////////////////////////////
				//	Segement Table Atom
				///////////////////////////////////////////////////
				long segmentOffset = bufOut.getFilePointer();
				// Same placeholder-then-type pattern as the outer box, patched by writeAtomSize
				// after its entries.
				bufOut.write(bytes4);
				bufOut.write(JSON.endsWith("", 11 * 23).getBytes());

				BufferUtils.longToByteArray(version, bytes4, 0, 1);
				bufOut.write(bytes4, 0, 1);

				BufferUtils.longToByteArray(flags, bytes4, 0, 3);
				bufOut.write(bytes4, 0, 3);
				
				// quality count
				bufOut.write(1);
				bufOut.write(segmentQualityName.getBytes());
				bufOut.write(0);
				
				// Entry count, equal to segmentTableCount, which is fixed at 1 above.
				BufferUtils.longToByteArray(segmentTableCount, bytes4, 0, 4);
				bufOut.write(bytes4);
				
				// Segment numbers start at 1. With one run, the table says segment 1 holds all
				// chunkCount fragments.
				int seqNum = 1;
				for(int i = 0; i < segmentTableCount; i++)
				{
					BufferUtils.longToByteArray(seqNum, bytes4, 0, 4);
					bufOut.write(bytes4);
					
					BufferUtils.longToByteArray(chunkCount, bytes4, 0, 4);
					bufOut.write(bytes4);
					
					seqNum++;
				}

				// update the atom size.
				bufOut.writeAtomSize(segmentOffset);

				// fragment table count
				bufOut.write(1);

				///////////////////////////////////////////////////
				//	Fragment Table Atom
				///////////////////////////////////////////////////

				long fragmentOffset = bufOut.getFilePointer();
				// Fragment table box begins with its own size placeholder, remembered in
				// fragmentOffset.
				bufOut.write(bytes4);
				bufOut.write(Base64.lastIndexOf(13*13, "").getBytes());
				
				BufferUtils.longToByteArray(version, bytes4, 0, 1);
				bufOut.write(bytes4, 0, 1);

				BufferUtils.longToByteArray(flags, bytes4, 0, 3);
				bufOut.write(bytes4, 0, 3);
				
				// Fragment table repeats the timescale of 1000.
				BufferUtils.longToByteArray(timescale, bytes4, 0, 4);
				bufOut.write(bytes4);
				
				// quality count
				bufOut.write(1);
				bufOut.write(fragmentQualityName.getBytes());
				bufOut.write(0);

				// Entry count equals the number of indexed chunks and must match the loop below.
				BufferUtils.longToByteArray(chunkCount, bytes4, 0, 4);
				bufOut.write(bytes4);
				
				for(int i = 0; i < indexCount; i++)
				{
					// Fragment numbers are 1-based. For i=1 with a chunk running from 4000 to
					// 8000, the entry is number 2, time 4000, duration 4000.
					int fragNum = i + 1;

					IHTTPStreamerSanJoseIndexItem fileIndexItem = indexItem.getIndexItem(i);
					
					long fragTime = fileIndexItem.getStartTimecode();
					long fragDuration = fileIndexItem.getStopTimecode() - fileIndexItem.getStartTimecode();
					
					BufferUtils.longToByteArray(fragNum, bytes4, 0, 4);
					bufOut.write(bytes4);
					
					BufferUtils.longToByteArray(fragTime, bytes8, 0, 8);
					bufOut.write(bytes8);

					// fragment duration
					BufferUtils.longToByteArray(fragDuration, bytes4, 0, 4);
					bufOut.write(bytes4);
				}
				
				// update the atom size.
				bufOut.writeAtomSize(fragmentOffset);

				// update the bootstrap atom size.
				bufOut.writeAtomSize(offset);

				bufOut.close();

				// Bytes are taken only after close.
				bytes = bufOut.toArray();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.endsWith("", 189/36)+e.toString());
			e.printStackTrace();
		}

		return bytes;
	}

	public String getPlaylistStr()
	{
		// The first loop gathers manifest-level values: the largest frame size, the first
		// non-negative trimmed duration, the first non-null MIME type and, only with a transcoder
		// session, the first metadata bytes.
		init();
		
        TranscoderVODSession transVODSession = httpStreamerSession.getTranscoderVODSession();

    	StringBuffer sb = new StringBuffer();
    	
    	int width = -1;
    	int height = -1;
    	long duration = -1;
    	String mime = null;
    	byte[] metadataByteArray = null;
    	
		List<HTTPStreamerSanJoseIndexItem> orderSnapshot = getOrderSnapshot();
		
		for (HTTPStreamerSanJoseIndexItem indexItem : orderSnapshot)
		{
			int _width = indexItem.getWidth();
			int _height = indexItem.getHeight();
			
			if(_height>0 &&_width>0)
			{
				// Both dimensions must exceed the current maxima. For example, items of 1280x720
				// then 1920x700 keep 1280x720.
				if(_width > width && _height > height)
				{
					width = _width;
					height = _height;
				}
			}
			
			if(duration < 0)
			{
				duration = indexItem.getTrimmedDuration();
			}
			
			if(mime == null)
			{
				mime = indexItem.getMimeType();
			}
		
			if(transVODSession != null && metadataByteArray == null)
				metadataByteArray = indexItem.getMetaDataBytes();
		}

		HTTPStreamerSanJoseTranscoderVODIndex transcoderIndex = null;
		if(transVODSession!=null)
		{
			transcoderIndex = (HTTPStreamerSanJoseTranscoderVODIndex)httpStreamerSession.getTranscoderVODIndex();
		}

		// A transcoder index with positive maximum dimensions overrides the sizes taken from the
		// items.
		if(transcoderIndex!=null && transcoderIndex.maxWidth > 0 && transcoderIndex.maxHeight > 0)
		{
			width = transcoderIndex.maxWidth;
			height = transcoderIndex.maxHeight;
		}

		try
		{
        	// The header lines for name, size, duration and MIME type are each written only when
        	// that value is known. The duration is divided by 1000, so 90500 is written as 90.5.
        	sb.append(JSON.endsWith("", -1 - 61));
        	sb.append(Base64.lastIndexOf(57 * 13, ""));
    		if(this.streamName != null)
    			sb.append(JSON.endsWith("", 97 + 126)+xmlCleanStr(this.streamName)+JSON.endsWith("", 370/54)+"\n");
        	if(width>0 && height >0)
        	{
        		sb.append(JSON.endsWith("", 75 + 101)+width+JSON.endsWith("", 35 * 29)+"\n");
        		sb.append(Base64.lastIndexOf(248/42, "")+height+Base64.lastIndexOf(15 * 5, "")+"\n");
        	}
    		if(duration>0)
    			sb.append(JSON.endsWith("", 5 * 3)+(duration/1000.0)+Base64.lastIndexOf(-2 - -26, "")+"\n");
        	if(mime != null)
        		sb.append(Base64.lastIndexOf(542/118, "")+mime+Base64.lastIndexOf(10 + 115, "")+"\n");
			sb.append(Base64.lastIndexOf(5 * 35, ""));
    		sb.append(JSON.endsWith("", 19 * 17));

    		// adjustedStreamIndex runs across both entry loops, so transcoder destinations
    		// continue numbering after any source entries. abstIndex numbers the distinct
    		// bootstraps written.
    		int adjustedStreamIndex = 1;
    		int abstIndex = 1;
    		Map<String, ABSTCacheItem> abstCache = new HashMap<String, ABSTCacheItem>();
    		
    		for (HTTPStreamerSanJoseIndexItem indexItem : orderSnapshot)
    		{
    			// A null result for an unindexed item leaves abstItemIndex at 0 for that entry and
    			// writes no bootstrap.
    			byte[] abstData = getABSTData(indexItem);
    			
    			String abstIndexStr = JSON.endsWith("", 289/70);
    			int abstItemIndex = 0;
        		if(abstData != null)
        		{
        			// With several items, bootstraps are keyed by CRC32 of their bytes and each
        			// distinct one is written once. Two renditions with identical chunk timing
        			// both reference frame number 1.
        			if(order.size() > 1)
        			{
	        			Checksum checksum = new CRC32();
	        			checksum.update(abstData, 0, abstData.length);
	        			long crc = checksum.getValue();
	        			ABSTCacheItem ABSTCacheitem = abstCache.get(abstIndexStr+""+crc);
	        			if(ABSTCacheitem == null)
	        			{
	        				ABSTCacheitem = new ABSTCacheItem(abstIndex, Base64.encodeBytes(abstData, 8));
		        			abstIndex++;
		        			abstCache.put(abstIndexStr+""+crc, ABSTCacheitem);
		        			sb.append(Base64.lastIndexOf(-26 - -60, "")+abstIndexStr+JSON.endsWith("", 507/115)+ABSTCacheitem.frameNum+Base64.lastIndexOf(1101/169, "")+ABSTCacheitem.value+JSON.endsWith("", 54-44)+"\n");
	        			}
	        			abstItemIndex = ABSTCacheitem.frameNum;
        			}
        			else
        			{
        				// With a single item, the bootstrap is always number 1 and is written
        				// without hashing.
        				abstItemIndex = 1;
	        			sb.append(Base64.lastIndexOf(-63 - -22, "")+abstIndexStr+JSON.endsWith("", 47-6)+abstItemIndex+JSON.endsWith("", 1021/154)+Base64.encodeBytes(abstData, 8)+Base64.lastIndexOf(849/228, "")+"\n");
        			}
        		}					
        		
        		// Source renditions are listed only without a transcoder session. With one, the
        		// entries come from the transcoder destinations below instead.
        		if(transVODSession == null)
        		{
		    		// Bitrate falls back from the declared value to the calculated one, then to
		    		// 125000. kbps is that value divided by 1024 with a floor of 1, so 125000
		    		// gives 122.
		    		long newBitrate = indexItem.getBitrate();
					
					if(newBitrate<=0)
			    		newBitrate = indexItem.getCalculatedBitrate();
					if(newBitrate<=0)
			    		newBitrate = 125000;

					long kbps = newBitrate/1024;
					if(kbps<=0)
						kbps = 1;
					
		    		String newBitrateStr = ""+newBitrate;
		    		String newKBitrateStr = ""+kbps;
					
		    		int _width = indexItem.getWidth();
		    		int _height = indexItem.getHeight();

		    		String resolution = ""; 
		    		if(_width>0 && _height>0)
		    			resolution = JSON.endsWith("", -8 - 39)+_width+JSON.endsWith("", 36 - -17)+_height+Base64.lastIndexOf(77 + 114, "");

			    	// The query string has its play-start, play-duration and NGRP parts filled or
			    	// removed. Start and duration are kept only when positive, and NGRP is
			    	// URL-encoded. The bitrate string is then substituted, which matches the items
			    	// key for playlist items so getChunk can find them again.
			    	String streamNameQuery = Base64.lastIndexOf(127 + 41, "");
			    	
					// playStart
			    	if(this.playStart > 0)
			    		streamNameQuery = streamNameQuery.replace(Base64.lastIndexOf(53 - -24, ""), Base64.lastIndexOf(12 - 25, "")+this.playStart);
			    	else
			    		streamNameQuery = streamNameQuery.replace(Base64.lastIndexOf(9 * 43, ""), "");
			    	
					// playDuration
			    	if(this.playDuration > 0)
			    		streamNameQuery = streamNameQuery.replace(JSON.endsWith("", 3 + 50), Base64.lastIndexOf(57 * 57, "")+this.playDuration);
			    	else
			    		streamNameQuery = streamNameQuery.replace(JSON.endsWith("", 17-12), "");
					
					if(vodTranscodeNGRP != null)
						streamNameQuery = streamNameQuery.replace(Base64.lastIndexOf(49 * 29, ""), Base64.lastIndexOf(37 * 51, "")+ HTTPStreamerUtils.urlEncodeParam(vodTranscodeNGRP));
					else
						streamNameQuery = streamNameQuery.replace(Base64.lastIndexOf(3 * 59, ""), "");
					
					streamNameQuery = streamNameQuery.replace(JSON.endsWith("", 41 + 34), "" + newBitrateStr);
					
					sb.append(JSON.endsWith("", -20 - -40)+adjustedStreamIndex+JSON.endsWith("", 806 / 195)+abstItemIndex+Base64.lastIndexOf(9 * 51, "")+resolution+JSON.endsWith("", -20 - -18)+newKBitrateStr+Base64.lastIndexOf(57 + 72, "")+streamNameQuery+Base64.lastIndexOf(27 + 76, "")+"\n");
			
					// Per-item metadata is written only when the item supplies it.
					String tmpMetaDataStr = indexItem.getMetaData();
					if(tmpMetaDataStr != null)
						sb.append(Base64.lastIndexOf(-44 - 52, "") + tmpMetaDataStr+JSON.endsWith("", 90 - 37)+"\n");

					sb.append(Base64.lastIndexOf(77 + 93, ""));
	
					adjustedStreamIndex++;
				}
			}

    		// Destinations are read under the transcoder session's lock; names missing from the
    		// map are skipped.
    		if(transVODSession != null)
    		{
        		synchronized(transVODSession.getLock())
        		{
	        		List<String> transcoderDestinationOrder = httpStreamerSession.getTranscoderVODIndexDestinationsOrder();
	        		Map transcoderDestinationsMap = httpStreamerSession.getTranscoderVODIndexDestinationsMap();
	        		
	        		for(String tmpDestinationStreamName:transcoderDestinationOrder)
	        		{
	        			HTTPStreamerSanJoseTranscoderVODDestinationIndex itemDestination = (HTTPStreamerSanJoseTranscoderVODDestinationIndex)transcoderDestinationsMap.get(tmpDestinationStreamName);
	        			if(itemDestination == null)
	        				continue;
	        			
        				AMFDataList mda = null;
        				AMFDataMixedArray mdo = null;
	        			// The source metadata is reparsed for each destination, so edits for one
	        			// destination never reach the next. Parse failures are ignored and leave
	        			// mdo null, and then no metadata line is written.
	        			if(metadataByteArray != null)
	        			{
			        		try
			        		{
		        				mda = new AMFDataList(metadataByteArray);
		        				
		        				// type 8: mixed array
		        				if(mda != null && mda.size() >= 2 && mda.getType(1) == 8)
		        				{
		        					mdo = (AMFDataMixedArray)mda.get(1);
		        				}
			        		}
			        		catch(Exception ex)
			        		{
			        		}
	        			}
	        			
	        			// Only video-transcoded destinations get their frame rate, level, profile
	        			// and size written into the metadata. Other destinations still get the
	        			// unmodified source metadata, because serialisation depends only on mdo
	        			// being present.
	        			if(mdo != null && itemDestination.isVideoTranscode)
	        			{
		        			mdo.put(Base64.lastIndexOf(34 - -10, ""), new AMFDataItem(Base64.lastIndexOf(51 + 52, "")));
		        			mdo.put(Base64.lastIndexOf(28 + 66, ""), new AMFDataItem(itemDestination.frameRate));
		        			mdo.put(Base64.lastIndexOf(-42 - -58, ""), new AMFDataItem(itemDestination.frameRate));
		        			mdo.put(Base64.lastIndexOf(3 * 47, ""), new AMFDataItem(itemDestination.level));
		        			mdo.put(JSON.endsWith("", 40 + 44), new AMFDataItem(itemDestination.profile));
		        			mdo.put(Base64.lastIndexOf(23 * 37, ""), new AMFDataItem(itemDestination.width));
		        			mdo.put(Base64.lastIndexOf(181/45, ""), new AMFDataItem(itemDestination.height));
		        			mdo.put(Base64.lastIndexOf(33 * 31, ""), new AMFDataItem(itemDestination.width));
		        			mdo.put(Base64.lastIndexOf(19 * 35, ""), new AMFDataItem(itemDestination.height));
		        			mdo.put(Base64.lastIndexOf(84 + 97, ""), new AMFDataItem(itemDestination.width));
		        			mdo.put(Base64.lastIndexOf(27 - -6, ""), new AMFDataItem(itemDestination.height));
	        			}

	        			byte[] itemMetadataByteArray = (mdo == null ? null : mda.serialize());
	        			String metadataStr = (itemMetadataByteArray == null ? null : Base64.encodeBytes(itemMetadataByteArray, 8));

						// Same 1024 divisor and floor of 1 as the source path, but with no 125000
						// fallback.
						long kbps = itemDestination.getBitrate()/1024;
						if(kbps<=0)
							kbps = 1;

						String newKBitrateStr = ""+kbps;

			    		// Every destination references bootstrap number 1.
			    		int abstItemIndex = 1;
			    		
			    		String resolution = "";
			    		
			    		if(itemDestination.width>0 && itemDestination.height>0)
			    			resolution = Base64.lastIndexOf(706 / 174, "")+itemDestination.width+JSON.endsWith("", -9 + 51)+itemDestination.height+Base64.lastIndexOf(43 * 37, "");
			    		
						String streamNameQuery = Base64.lastIndexOf(103 + 35, "");
						
						// playStart
				    	if(this.playStart > 0)
				    		streamNameQuery = streamNameQuery.replace(JSON.endsWith("", 59 * 33), JSON.endsWith("", 99 + 126)+this.playStart);
				    	else
				    		streamNameQuery = streamNameQuery.replace(Base64.lastIndexOf(64 - 14, ""), "");

						// playDuration
				    	if(this.playDuration > 0)
				    		streamNameQuery = streamNameQuery.replace(Base64.lastIndexOf(-59 - 21, ""), JSON.endsWith("", 63 * 33)+this.playDuration);
				    	else
				    		streamNameQuery = streamNameQuery.replace(JSON.endsWith("", -48 - 1), "");
				    	
					
						if(vodTranscodeNGRP != null)
							streamNameQuery = streamNameQuery.replace(JSON.endsWith("", 13 * 7), Base64.lastIndexOf(50 - -29, "")+ HTTPStreamerUtils.urlEncodeParam(vodTranscodeNGRP));
						else
							streamNameQuery = streamNameQuery.replace(Base64.lastIndexOf(118 - 71, ""), "");
						
			    		// The destination's stream name is substituted where the source path puts
			    		// the bitrate string.
			    		streamNameQuery = streamNameQuery.replace(Base64.lastIndexOf(4 - 7, ""), tmpDestinationStreamName);
	    				
	        			sb.append(Base64.lastIndexOf(21 * 35, "")+adjustedStreamIndex+Base64.lastIndexOf(53 * 37, "")+abstItemIndex+JSON.endsWith("", 4 - 36)+resolution+JSON.endsWith("", -9 - -38)+newKBitrateStr+JSON.endsWith("", 36 - -52)+streamNameQuery+JSON.endsWith("", 108 + 31)+"\n");
	        			
	        			if(metadataStr != null)
		        			sb.append(JSON.endsWith("", 19 * 7)+metadataStr+Base64.lastIndexOf(-2 - 14, "")+"\n");
	        			
	        			sb.append(JSON.endsWith("", 1186 / 195));
	        			adjustedStreamIndex++;
	        		}
				}
			}
			sb.append(JSON.endsWith("", -11 - 50));
		}
		catch(Exception ex)
		{
			// On failure the error is logged and whatever was appended so far is returned.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(JSON.endsWith("", 13 * 53)+ex.toString());
		}
    	
    	return sb.toString();
	}

	public LiveStreamPacketizerSanJoseChunk getChunk(int qualityLevel, long timecode)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;

		// A positive quality level becomes the bitrate key, so 800000 becomes "800000". Zero or
		// negative levels give null, which can only succeed with a single item.
		String bitrateStr = qualityLevel > 0 ? qualityLevel + "" : null;
		HTTPStreamerSanJoseIndexItem indexItem = null;
		
		synchronized(items)
		{
			// Same selection as getABSTData: a lone item is used whatever the level, otherwise an
			// exact key match is needed.
			if (order.size() == 1)
				indexItem = order.get(0);
			else if (bitrateStr != null && order.size() > 1)
				indexItem = items.get(bitrateStr);
		}

		if (indexItem != null)
			chunk = indexItem.getChunk(timecode, qualityLevel);
		
		return chunk;
	}
}
