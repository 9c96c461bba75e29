/*
 * Holds playlist and chunk settings for HTTP streaming, each with a fixed initial value and a
 * getter. It also receives VOD index lifecycle notifications, which it only logs. The fields are
 * private and no method here assigns them, so every getter returns its field's initializer. Each
 * notify method builds an event label, tagged with the index key or chunk index, and hands it with
 * the stream name to logVODEvent; none of them changes state.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexFile;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;


public class HTTPStreamerApplicationContextCupertinoStreamer extends HTTPStreamerApplicationContextBase
{
	private int extXVersion = 3;
	private int codecStringFormatId = 0;
	private boolean floatingPointDurations = false;
	private boolean packetizeAllStreamsAsTS = false;
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = false;
	private boolean autoCreateMultibitratePlaylist = true;
	private int vodPlaylistAllowCaching = 0;

	private String chunklistName = "chunklist";
	private String subtitleListName = "subtitlelist";
	private String subtitleChunkListName = "subtitlechunklist";
	private String subtitleGroupName = "subs";
	/**
	 * Null by default, so callers of getPlaylistHostDomain must handle a missing domain. The
	 * protocol value includes the "://" after the scheme.
	 */
	private String playlistHostDomain = null;
	private String playlistHostProtocol = "http://";
	private boolean relativePlaylistPlaylists = true;
	private boolean enableOnEncKey = false;

	private boolean calculatePlaylistBitrates = true;
	private boolean calculateCodecs = true;
	private boolean calculateResolution = true;
	private boolean useCalculatedVideoBitrate = false;
	private boolean useCalculatedAudioBitrate = false;
	private int defaultVideoBitrate = 0;
	private int defaultAudioBitrate = 0;
	/**
	 * The two maximum calculated bitrates start at -1, while the default bitrates above start at
	 * 0.
	 */
	private int maxCalulatedVideoBitrate = -1;
	private int maxCalulatedAudioBitrate = -1;
	private int bitrateAdjustmentFactor = 100;

	/**
	 * These values are written as Cache-Control directives, where max-age counts seconds:
	 * playlists get 1 second and media chunks 86400 seconds (24 hours), while no-cache makes
	 * caches revalidate encryption keys.
	 */
	private String cacheControlPlaylist = "max-age=1";
	private String cacheControlMediaChunk = "max-age=86400";
	private String cacheControlEncKey = "no-cache";

	/**
	 * Logs at debug level with this class's logger, for example
	 * "HTTPStreamerApplicationContextCupertinoStreamer.onCreate[k1]: myStream". The value is
	 * joined by string concatenation, so a null stream name prints as "null".
	 */
	private final void logVODEvent(String event, Object index)
	{
		WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).debug("HTTPStreamerApplicationContextCupertinoStreamer." + event + ": " + index);
	}

	/**
	 * Only the event name, the index key and the stream name reach the log; the other arguments do
	 * not appear in it.
	 */
	public void notifyVODListenerOnCreate(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String filePath, String indexKey)
	{
		logVODEvent("onCreate[" + indexKey + "]", streamName);
	}

	public void notifyVODListenerOnInit(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String filePath, String indexKey)
	{
		logVODEvent("onInit[" + indexKey + "]", streamName);
	}

	public void notifyVODListenerOnOpen(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String filePath, String indexKey)
	{
		logVODEvent("onOpen[" + indexKey + "]", streamName);
	}

	public void notifyVODListenerOnIndex(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String filePath, String indexKey)
	{
		logVODEvent("onIndex[" + indexKey + "]", streamName);
	}

	/**
	 * The stream name comes from the index here, so a null index throws NullPointerException
	 * before anything is logged.
	 */
	public void notifyVODListenerOnDestroy(IHTTPStreamerCupertinoIndex index)
	{
		logVODEvent("onDestroy", index.getStreamName());
	}

	/**
	 * The chunk's index tags the event, as in onFillChunkStart[4]. A null chunk or index throws
	 * NullPointerException, and audioOnly does not appear in the log.
	 */
	public void notifyVODListenerOnFillChunkStart(HTTPStreamerCupertinoIndexFile index, IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly)
	{
		logVODEvent("onFillChunkStart[" + chunk.getChunkIndex() + "]", index.getStreamName());
	}

	/**
	 * Pairs with notifyVODListenerOnFillChunkStart; the same chunk index tags the end event.
	 */
	public void notifyVODListenerOnFillChunkEnd(HTTPStreamerCupertinoIndexFile index, IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly)
	{
		logVODEvent("onFillChunkEnd[" + chunk.getChunkIndex() + "]", index.getStreamName());
	}

	public int getExtXVersion()
	{
		return extXVersion;
	}

	public int getCodecStringFormatId()
	{
		return codecStringFormatId;
	}

	public boolean isFloatingPointDurations()
	{
		return floatingPointDurations;
	}

	public boolean isPacketizeAllStreamsAsTS()
	{
		return packetizeAllStreamsAsTS;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	public boolean isAutoCreateMultibitratePlaylist()
	{
		return autoCreateMultibitratePlaylist;
	}

	/**
	 * Returns an int setting (0 by default), unlike the boolean flags beside it.
	 */
	public int getVODPlaylistAllowCaching()
	{
		return vodPlaylistAllowCaching;
	}

	public String getChunklistName()
	{
		return chunklistName;
	}

	public String getSubtitleListName()
	{
		return subtitleListName;
	}

	public String getSubtitleChunkListName()
	{
		return subtitleChunkListName;
	}

	public String getSubtitleGroupName()
	{
		return subtitleGroupName;
	}

	/**
	 * Returns null unless the field's initializer is changed.
	 */
	public String getPlaylistHostDomain()
	{
		return playlistHostDomain;
	}

	public String getPlaylistHostProtocol()
	{
		return playlistHostProtocol;
	}

	public boolean isRelativePlaylistPlaylists()
	{
		return relativePlaylistPlaylists;
	}

	public boolean isEnableOnEncKey()
	{
		return enableOnEncKey;
	}

	public boolean isCalculatePlaylistBitrates()
	{
		return calculatePlaylistBitrates;
	}

	public boolean isCalculateCodecs()
	{
		return calculateCodecs;
	}

	public boolean isCalculateResolution()
	{
		return calculateResolution;
	}

	public boolean isUseCalculatedVideoBitrate()
	{
		return useCalculatedVideoBitrate;
	}

	public boolean isUseCalculatedAudioBitrate()
	{
		return useCalculatedAudioBitrate;
	}

	public int getDefaultVideoBitrate()
	{
		return defaultVideoBitrate;
	}

	public int getDefaultAudioBitrate()
	{
		return defaultAudioBitrate;
	}

	/**
	 * Returns -1 by default, the field's initial value.
	 */
	public int getMaxCalulatedVideoBitrate()
	{
		return maxCalulatedVideoBitrate;
	}

	public int getMaxCalulatedAudioBitrate()
	{
		return maxCalulatedAudioBitrate;
	}

	/**
	 * Returns 100 by default, the field's initial value.
	 */
	public int getBitrateAdjustmentFactor()
	{
		return bitrateAdjustmentFactor;
	}

	public String getCacheControlPlaylist()
	{
		return cacheControlPlaylist;
	}

	public String getCacheControlMediaChunk()
	{
		return cacheControlMediaChunk;
	}

	public String getCacheControlEncKey()
	{
		return cacheControlEncKey;
	}
}
