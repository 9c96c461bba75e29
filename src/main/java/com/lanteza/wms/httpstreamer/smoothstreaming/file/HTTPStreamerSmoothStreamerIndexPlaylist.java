/*
 * Reads the stream's media list and fills the inherited audio and video entry collections from its
 * first segment, then runs the base indexing. reloadMediaList records whether the list gave
 * nothing to index.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

// The Smooth Streaming index of a media list (SMIL): an entry for each video rendition, by bitrate, and the audio of its audio rendition (else of its first video rendition).
public class HTTPStreamerSmoothStreamerIndexPlaylist extends HTTPStreamerSmoothStreamerIndexBase
{
	@Override
	public void indexFile()
	{
		MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
		MediaListSegment segment = (mediaList == null) ? null : mediaList.getFirstSegment();
		// With no list, no first segment or no renditions, nothing is indexed and the list is
		// flagged for reload.
		if (segment == null || segment.getRenditions().size() <= 0)
		{
			reloadMediaList = true;
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn("indexFile: no renditions in media list: " + contextStr);
			return;
		}
		reloadMediaList = false;

		HTTPStreamerSmoothStreamerIndexEntry audioEntry = null;
		for (MediaListRendition rendition : segment.getRenditions())
		{
			// Type 8 is audio and 9 is video; any other rendition is skipped.
			boolean isAudio = rendition.getType() == 8 && !rendition.isWowzaAudioOnly();
			if (!isAudio && rendition.getType() != 9)
				continue;
			// Only the first audio rendition is used.
			if (isAudio && audioEntry != null)
				continue;

			String bitrate = rendition.getBitrateTotal() + "";
			String[] parts = ModuleUtils.decodeStreamExtension(rendition.getName(), "");
			HTTPStreamerSmoothStreamerIndexEntry entry = newEntry(rendition, parts, bitrate);
			if (isAudio)
			{
				audioEntry = entry;
				addAudioEntry(bitrate, entry);
			}
			else if (!videoEntries.containsKey(bitrate))
			{
				// A later video rendition with the same total bitrate is dropped, so the first
				// keeps the key.
				addVideoEntry(bitrate, entry);
				// Until audio is found, the first video rendition also feeds the audio side,
				// through a separate entry object.
				if (audioEntries.isEmpty())
					addAudioEntry(bitrate, newEntry(rendition, parts, bitrate));
			}
		}
		// Example: video 800000 then audio 96000 leaves audio entries from both, so this keeps
		// only the 96000 one and clears primaryAudio before re-adding it.
		if (audioEntry != null && audioEntries.size() > 1)
		{
			audioEntries.clear();
			primaryAudio = null;
			addAudioEntry(audioEntry.getBitrate(), audioEntry);
		}

		super.indexFile();
	}

	/**
	 * Builds a fresh entry with the rendition's bitrates, type, play window and ngrp, and the
	 * bitrate as both entry and playlist bitrate.
	 */
	private HTTPStreamerSmoothStreamerIndexEntry newEntry(MediaListRendition rendition, String[] parts, String bitrate)
	{
		HTTPStreamerSmoothStreamerIndexEntry entry = new HTTPStreamerSmoothStreamerIndexEntry(parts[0], parts[1], bitrate);
		entry.setPlaylistBitrate(bitrate);
		entry.setEntryBitrateTotal(rendition.getBitrateTotal());
		entry.setEntryBitrateAudio(rendition.getBitrateAudio());
		entry.setEntryBitrateVideo(rendition.getBitrateVideo());
		entry.setEntryType(rendition.getType());
		entry.setPlayStart(rendition.getPlayStart());
		entry.setPlayDuration(rendition.getPlayDuration());
		entry.setVODTranscodeNGRP(rendition.getVODTranscodeNGRP());
		return entry;
	}
}
