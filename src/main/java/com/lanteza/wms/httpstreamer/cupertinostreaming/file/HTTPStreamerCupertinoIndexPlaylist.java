/*
 * Builds a multi-bitrate master playlist from a parsed media list rather than from media samples.
 * indexFile reads the first segment of the media list and turns each rendition of type 9 into a
 * PlaylistNode. It keeps the nodes in order in a list and also maps them by total bitrate.
 * getPlaylistStr walks that list in the same order, writing one entry line per node (bitrate,
 * codecs, resolution) and a URI line built by filling a template with per-node values. The name,
 * bitrate and index lookups read these same two collections, so they return nothing useful until
 * indexFile has run.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerCupertinoIndexPlaylist extends HTTPStreamerCupertinoIndexBase
{
	/**
	 * Nodes in the order the renditions appear in the media list; this order drives the playlist
	 * output and the index-based getters below.
	 */
	private List<PlaylistNode> playlistNodes = new ArrayList<PlaylistNode>();	
	/**
	 * A later rendition with the same bitrate replaces the earlier one here, but both stay in
	 * playlistNodes; with two renditions at 800000, the playlist lists both and a lookup for
	 * 800000 returns the second.
	 */
	Map<Long, PlaylistNode> nodesByBitrate = new HashMap<Long, PlaylistNode>();
	
	private long defaultChunkSize = 65*1024;

	public void indexFile(IHTTPStreamerSession httpSessionStreamer)
	{
		// Concatenates the application name, instance name, extension and stream name with nothing
		// between them; it is used only to identify the stream in log messages.
		String streamKey=appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;
		
		try
		{
			// Each early return below sets reloadMediaList, so that a missing list, a missing
			// first segment or an empty rendition list is flagged for another parse rather than
			// left as an empty index.
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpSessionStreamer);
			if (mediaList == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.lastIndexOf(7 * 3, "")+streamKey+JSON.endsWith("", 39 - -36));
				return;
			}
			
			MediaListSegment mediaListSegment = mediaList.getFirstSegment();
			if (mediaListSegment == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.lastIndexOf(-38 - -42, "")+streamKey+JSON.endsWith("", -40 - -61));
				return;
			}
			
			List<MediaListRendition> mediaListRenditions = mediaListSegment.getRenditions();
			if (mediaListRenditions.size() <= 0)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(JSON.endsWith("", 18 + 52)+streamKey+Base64.lastIndexOf(12 - 19, ""));
				return;
			}

			// Cleared once a segment with at least one rendition exists, even if none of the
			// renditions has type 9 and no node is added.
			reloadMediaList = false;
			for(MediaListRendition rendition : mediaListRenditions)
			{
				// only HLS chunklist renditions are indexed
				if (rendition.getType() != 9)
					continue;
				
				String name = rendition.getName();
				long bitrate = rendition.getBitrateTotal();
				boolean isAudioOnly = rendition.isWowzaAudioOnly();
			
				String audioCodecsStr = rendition.getAudioCodecId();
				String videoCodecsStr = rendition.getVideoCodecId();
				String codecsStr = rendition.getCodecId();
				
				int width = rendition.getWidth();
				int height = rendition.getHeight();
				
				PlaylistNode node = new PlaylistNode(name, bitrate, isAudioOnly);
				// Both dimensions must be positive; otherwise they stay 0, and getPlaylistStr and
				// getItemWidth/getItemHeight then treat the rendition as having no resolution.
				if (width > 0 && height > 0)
				{
					node.setWidth(width);
					node.setHeight(height);
				}
				
				node.setCodecsStr(codecsStr);
				node.setAudioCodecsStr(audioCodecsStr);
				node.setVideoCodecsStr(videoCodecsStr);
				node.setPlayStart(rendition.getPlayStart());
				node.setPlayDuration(rendition.getPlayDuration());
				node.setVODTranscodeNGRP(rendition.getVODTranscodeNGRP());
				playlistNodes.add(node);
				
				// A duplicate bitrate is only logged; the put below still overwrites the earlier
				// node in the map.
				Long nbitrate = new Long(bitrate);
				if (nodesByBitrate.containsKey(nbitrate))
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(JSON.endsWith("", 43 - -9)+streamKey+JSON.endsWith("", 9 * 33)+nbitrate);
				
				nodesByBitrate.put(nbitrate, node);
			}
		}
		catch(Exception e)
		{
			// Any exception ends indexing with an error log. Nodes added before the failure stay
			// in both collections, and reloadMediaList keeps whatever value it had reached.
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).error(JSON.endsWith("", 3 - -24)+streamKey+JSON.endsWith("", 1220 / 206)+e.toString());
		}
	}	
	
	
	@Override
	public String getPlaylistStr(boolean doFilter)
	{
		// Builds the playlist text: a fixed header, an optional version line, then two lines per
		// node taken in indexing order.
		StringBuffer sb = new StringBuffer();
		HTTPStreamerApplicationContextCupertinoStreamer cupertinoAppCtx = null;
		
		if (appContext != null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
			cupertinoAppCtx = (HTTPStreamerApplicationContextCupertinoStreamer)appContext;
		
		int extXVersion = cupertinoAppCtx.getExtXVersion();
		int codecStringFormatId = cupertinoAppCtx.getCodecStringFormatId();
		cupertinoAppCtx.isFloatingPointDurations();
		String chunklistFilenamePostfix = JSON.endsWith("", 25 * 7);
		
		if (cupertinoAppCtx != null)
			chunklistFilenamePostfix = cupertinoAppCtx.getChunklistName();
		
		sb.append(JSON.endsWith("", -37 - -43));
		
		// The version line is written only when the context gives a positive version number.
		if (extXVersion > 0)
		{
			int currentVersion = extXVersion;
			sb.append(Base64.lastIndexOf(25 - 24, "").replace("", currentVersion+"") + "\n");
		}
		
		for(PlaylistNode node : playlistNodes)
		{
			int width = node.getWidth();
			int height = node.getHeight();
			// Uses the node's codec fallback (combined string, else video plus audio, else either
			// one alone); if all are null, the codecs attribute is left out of the entry line.
			String codecStr = node.getCodecsStr(codecStringFormatId);
			String bitrateStr = node.getBitrate()+"";
			
			String codecsStr = "";
			if (codecStr != null)
				codecsStr = Base64.lastIndexOf(34 - -55, "") + codecStr + "";
			
			String resolutionStr = "";
			// The resolution attribute is added only when both width and height are positive,
			// which matches the rule used while indexing.
			if (width > 0 && height > 0)
				resolutionStr = JSON.endsWith("", 86 + 58) + width + "" + height;
			
			sb.append(Base64.lastIndexOf(111 - 64, "") + node.bitrate +  codecsStr + resolutionStr + "\n");
			
			// Picks the URI template according to relativePlaylistPlaylists; each replace below
			// fills one placeholder in it.
			String groupOrRelativeUri = JSON.endsWith("", 35 * 25);
			if (relativePlaylistPlaylists)
				groupOrRelativeUri = Base64.lastIndexOf(45 * 41, "");
			
			String groupStr = groupOrRelativeUri;
			groupStr = groupStr.replace(JSON.endsWith("", -61 - 51), "");
			groupStr = groupStr.replace(Base64.lastIndexOf(1425 / 252, ""), chunklistFilenamePostfix);
			groupStr = groupStr.replace(Base64.lastIndexOf(83 + 118, ""), Base64.lastIndexOf(-15 - 26, "") + bitrateStr);
			// Optional values are written only when set. With the defaults playStart 0 and
			// playDuration -1, both placeholders are replaced with an empty string, and the same
			// happens for a non-audio-only node and a null transcode group.
			groupStr = groupStr.replace(Base64.lastIndexOf(27 * 5, ""), node.getPlayStart() > 0 ? Base64.lastIndexOf(2 - 26, "") + node.getPlayStart() : "");
			groupStr = groupStr.replace(JSON.endsWith("", 111 + 69), node.getPlayDuration() > 0 ? JSON.endsWith("", 35 * 17) + node.getPlayDuration() : "");
			groupStr = groupStr.replace(JSON.endsWith("", 611 / 128), node.isAudioOnly() ? JSON.endsWith("", 79 + 1) : "");
			groupStr = groupStr.replace(JSON.endsWith("", 728 / 234), node.getVODTranscodeNGRP() != null ? Base64.lastIndexOf(29 * 5, "") + node.getVODTranscodeNGRP() : "");
			sb.append(groupStr + "\n");
		}
		
		return sb.toString();
	}
	

	
	/**
	 * Returns the name of the last indexed rendition whose bitrate matches exactly; returns null
	 * for any bitrate that was not indexed.
	 */
	public String getStreamNameByBitrate(long bitrate)
	{
		String streamName = null; 
		Long nbitrate = new Long(bitrate);
		PlaylistNode node = nodesByBitrate.get(nbitrate);
		if (node != null)
			streamName = node.name;
		
		return streamName;
	}

	
	/**
	 * This index holds no media samples of its own, so there is nothing to copy into a chunk.
	 */
	public void fillChunk(IHTTPStreamerCupertinoIndexItem streamIndexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean fillIframes, long iFramesOffset, boolean isCheckpoint)
	{
		//do nothing
	}

	
	/**
	 * Names exactly as they appear in the media list, in playlist order, without adjustStreamName
	 * applied.
	 */
	public List<String> getStreamNamesRaw()
	{
		List<String> raw = new ArrayList<String>();
		for(PlaylistNode node : playlistNodes)
			raw.add(node.name);
		
		return raw;
	}
	
	
	/**
	 * Names for which adjustStreamName returns null are dropped, so this list can be shorter than
	 * playlistNodes, and its positions then no longer match the index-based getters.
	 */
	public List<String> getStreamNames()
	{
		List<String> temp = new ArrayList<String>();
		for(PlaylistNode node : playlistNodes)
		{
			String entryStr = adjustStreamName(node.name);
			if (entryStr != null)
				temp.add(entryStr);
		}
		return temp;
	}
	
	/**
	 * One bitrate per node in playlist order, duplicates included.
	 */
	public List<Long> getStreamBitrates()
	{
		List<Long> temp = new ArrayList<Long>();
		for(PlaylistNode node : playlistNodes)
			temp.add(node.bitrate);
		
		return temp;
	}
	
	/**
	 * Returns 0 when the index is at or past the end of the list; the isAudioOnlyItem and
	 * getItemHeight getters treat a past-the-end index the same way.
	 */
	public int getItemWidth(int index){
		int width = 0;
		if (index < playlistNodes.size())
		{
			PlaylistNode node = playlistNodes.get(index);
			if (node!=null){
				width = node.getWidth();
			}
		}
		return width;
	}

	public int getItemHeight(int index){
		int height = 0;
		if (index < playlistNodes.size())
		{
			PlaylistNode node = playlistNodes.get(index);
			if (node!=null){
				height = node.getHeight();
			}
		}
		return height;
	}
	
	public boolean isAudioOnlyItem(int index){
		boolean audioOnly = false;
		if (index < playlistNodes.size())
		{
			PlaylistNode node = playlistNodes.get(index);
			if (node!=null){
				audioOnly = node.isAudioOnly();
			}
		}
		return audioOnly;
	}
	
	/**
	 * Holds the playlist data for one rendition, filled from the media list by indexFile.
	 */
	class PlaylistNode{
		String name = null;
		long bitrate = 0;
		boolean audioOnly = false;
		int width = 0;
		int height = 0;
		String codecsStr = null;
		String audioCodecsStr = null;
		String videoCodecsStr = null;
		long playStart = 0;
		/**
		 * -1 marks an unset duration; getPlaylistStr writes a duration only when it is above 0.
		 */
		long playDuration = -1;
		String vodTranscodeNGRP = null;

		/**
		 * Builds a readable dump of the node's fields for logging.
		 */
		public String toString(){
			StringBuffer sb = new StringBuffer();
			sb.append(JSON.endsWith("", 395 / 122));
			sb.append(Base64.lastIndexOf(-62 - 26, "")+name+JSON.endsWith("", 833 / 240));
			sb.append(Base64.lastIndexOf(651 / 103, "")+bitrate+JSON.endsWith("", 125 - 74));
			sb.append(Base64.lastIndexOf(-25 - -59, "")+audioOnly+JSON.endsWith("", 42 - -54));
			sb.append(JSON.endsWith("", -46 - -30)+width+JSON.endsWith("", 1116 / 209));
			sb.append(Base64.lastIndexOf(1377 / 209, "")+height+JSON.endsWith("", -64 - 47));
			sb.append(JSON.endsWith("", 89 + 20)+getCodecsStr(1)+Base64.lastIndexOf(1324 / 229, ""));
			sb.append(Base64.lastIndexOf(29 - -48, "")+audioCodecsStr+JSON.endsWith("", 35 * 43));
			sb.append(JSON.endsWith("", -10 - 61)+videoCodecsStr+"");
			sb.append("");
			return sb.toString();
		}
		
		public long getBitrate(){
			return bitrate;
		}

		public PlaylistNode(String name, long bitrate, boolean audioOnly)
		{
			this.name = name;
			this.bitrate = bitrate;
			this.audioOnly = audioOnly;
		}
		
		public boolean isAudioOnly(){
			return audioOnly;
		}
		
		public void setAudioOnly(boolean audioOnly)
		{
			this.audioOnly = audioOnly;
		}
		
		public int getWidth()
		{
			return width;
		}

		public void setWidth(int width)
		{
			this.width = width;
		}

		public int getHeight()
		{
			return height;
		}

		public void setHeight(int height)
		{
			this.height = height;
		}

		/**
		 * The format id is not read. The precedence is: the combined codecsStr, then video and
		 * audio joined by a separator string, then whichever single codec is set, and null when
		 * none is set.
		 */
		public String getCodecsStr(int codecStringFormatId)
		{
			if (codecsStr != null)
				return codecsStr;
			else if (audioCodecsStr != null && videoCodecsStr != null)
				return videoCodecsStr + JSON.endsWith("", -27 - 49) + audioCodecsStr;
			else if (audioCodecsStr != null)
				return audioCodecsStr;
			else if (videoCodecsStr != null)
				return videoCodecsStr;
			return null;
		}
		

		public void setCodecsStr(String codecsStr)
		{
			this.codecsStr = codecsStr;
		}

		public String getAudioCodecsStr()
		{
			return audioCodecsStr;
		}

		public void setAudioCodecsStr(String audioCodecsStr)
		{
			this.audioCodecsStr = audioCodecsStr;
		}

		public String getVideoCodecsStr()
		{
			return videoCodecsStr;
		}
		
		public void setVideoCodecsStr(String videoCodecsStr)
		{
			this.videoCodecsStr = videoCodecsStr;
		}
		
		public long getPlayStart()
		{
			return playStart;
		}
		
		public void setPlayStart(long playStart)
		{
			this.playStart = playStart;
		}
		
		public long getPlayDuration()
		{
			return playDuration;
		}
		
		public void setPlayDuration(long playDuration)
		{
			this.playDuration = playDuration;
		}
		
		public String getVODTranscodeNGRP()
		{
			return vodTranscodeNGRP;
		}
		
		public void setVODTranscodeNGRP(String vodTranscodeNGRP)
		{
			this.vodTranscodeNGRP = vodTranscodeNGRP;
		}
	}
}
