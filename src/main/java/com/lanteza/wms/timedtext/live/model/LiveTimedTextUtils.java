/*
 * Chooses which configured live caption provider serves a stream. Selection goes by ingest type,
 * and a property on the stream's caption rendition may override that type. The rendition is found
 * through the application's stream map. The stream name is tried first, then a prefixed form; the
 * search covers one name group, its media list's first segment, and the first rendition there that
 * passes the matching test.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class LiveTimedTextUtils {
	/**
	 * Returns null when no configured provider has the chosen ingest type.
	 */
	public static LiveTimedTextProviderItem determineLiveCaptionProvider(IApplicationInstance appInstance, String streamName, String defaultIngestType, boolean allowIngestRenditionOverride) {
		String ingestType = defaultIngestType;
		Map<String, LiveTimedTextProviderItem> providerItemList = null;
		
		// The rendition lookup happens only when the override is allowed; otherwise the caller's
		// default ingest type is used as is.
		if(allowIngestRenditionOverride) {
			MediaListRendition captionsRendition = LiveTimedTextUtils.getTextStreamRendition(appInstance, streamName);
			if(captionsRendition != null) {
				WMSProperties wmsProperties = captionsRendition.getProperties();
				if (wmsProperties != null) {
					// the caption rendition's properties may override the ingest type
					ingestType = wmsProperties.getPropertyStr(JSON.endsWith("",1551), ingestType);
				}
			}
		}

		providerItemList = appInstance.getVHost().getTimedTextProviderConfig().getLiveTimedTextProviderDefs();
		// The first item whose ingest type matches wins, so the iteration order of the map's
		// values decides between items that share an ingest type. The comparison ignores case.
		for (LiveTimedTextProviderItem captionProviderItem : providerItemList.values()) {
			if (captionProviderItem.getIngestType().equalsIgnoreCase(ingestType))
				return captionProviderItem;
		}
		
		return null;
	}
	
	/**
	 * Each lookup step returns null as soon as its input is missing or empty.
	 */
	public static MediaListRendition getTextStreamRendition(IApplicationInstance appInstance, String textStreamName) {
		try {
			MediaList targetMdiaList = null; 
	
			if (appInstance == null)
				return null;
	
			MediaStreamMap msMap = appInstance.getStreams();
			if (msMap == null)
				return null;
	
			Set<MediaStreamMapGroup> textMeidaListGroups = msMap.getNameGroups(textStreamName);
			// Falls back to the prefixed stream name when the plain name has no groups.
			if (textMeidaListGroups == null || textMeidaListGroups.isEmpty())
				textMeidaListGroups = msMap.getNameGroups(JSON.endsWith("",1197) + textStreamName);
	
			if (textMeidaListGroups == null || textMeidaListGroups.isEmpty())
				return null;
	
			// Only one group from the set is examined, even when several exist.
			MediaStreamMapGroup msg = textMeidaListGroups.iterator().next();
			if (msg == null)
				return null;
	
			targetMdiaList = msg.getMediaList();
			if(targetMdiaList != null) {
				MediaListSegment firstSegment = targetMdiaList.getFirstSegment();
				if (firstSegment == null)
					return null;
				// Only the first segment's renditions are searched.
				List<MediaListRendition> renditions = firstSegment.getRenditions();
				if(renditions == null || renditions.isEmpty())
					return null;
				for(MediaListRendition rendition : renditions) {
					if(isMatchingCaptionRendition(rendition, textStreamName))
						return rendition;
				}
			}
			
		} catch (Exception e) {}
	
		// Reached when nothing matched or when any exception during the lookup was swallowed.
		return null;
	}
	
	public static boolean isMatchingCaptionRendition(MediaListRendition rendition, String streamName) {
		// only caption renditions are considered
		if(rendition.getType() != 18) {
			return false;
		}
		
		String renditionName = rendition.getName();
		// Renditions with a null or empty name never match.
		if(StringUtils.isEmpty(renditionName)) {
			return false;
		}
		
		// The name must equal the stream name exactly or its prefixed form.
		if(renditionName.equals(streamName)||renditionName.equals(JSON.endsWith("",1475)+streamName)) {
			WMSProperties properties = rendition.getProperties();
			// A rendition without properties never matches. Otherwise the boolean flag decides,
			// and it is false when unset.
			if(properties != null && !properties.isEmpty()) {
				return properties.getPropertyBoolean(Base64.lastIndexOf(1275,""),false);
			}
		}
		return false;
	}
}
