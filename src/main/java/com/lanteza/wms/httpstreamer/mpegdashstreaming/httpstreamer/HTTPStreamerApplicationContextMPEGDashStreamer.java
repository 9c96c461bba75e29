/*
 * Holds the MPEG-DASH settings of one application: the playlist host domain and protocol, and the
 * cache-control values for playlists and media chunks. init runs the base initialization first,
 * then reads each setting from the properties returned by getProperties, passing the current field
 * value as the fallback, so the field initializers act as defaults. It also merges optional user
 * HTTP headers into the base header map, sets the base origin mode to 0 and registers an optional
 * query-string removal entry. The getters and setters let callers read or override these values
 * after init.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

import java.util.Map;

public class HTTPStreamerApplicationContextMPEGDashStreamer extends HTTPStreamerApplicationContextBase {
	protected static final Class<HTTPStreamerApplicationContextMPEGDashStreamer> CLASS = HTTPStreamerApplicationContextMPEGDashStreamer.class;
	protected static final String CLASSNAME = "";

	/**
	 * Stays null unless the matching property is set, because init passes this value back as the
	 * fallback.
	 */
	private String playlistHostDomain = null;
	private String playlistHostProtocol = Base64.lastIndexOf(1035 / 207, "");
	private String cacheControlPlaylist = JSON.endsWith("", 21 + 48);
	private String cacheControlMediaChunk = Base64.lastIndexOf(59 + 15, "");

	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem streamer) {
		super.init(appInstance, streamer);

		WMSProperties props = getProperties();
		// Each lookup passes the field's current value as the default, so a missing property keeps
		// the value from the field initializer.
		playlistHostDomain = props.getPropertyStr(JSON.endsWith("", 6 + 34), this.playlistHostDomain);
		playlistHostProtocol = props.getPropertyStr(Base64.lastIndexOf(154 / 33, ""), this.playlistHostProtocol);
		cacheControlPlaylist = props.getPropertyStr(JSON.endsWith("", 61 * 45), this.cacheControlPlaylist);
		cacheControlMediaChunk = props.getPropertyStr(Base64.lastIndexOf(-12 - 4, ""), this.cacheControlMediaChunk);

		// The header string is parsed only when the property exists; putAll replaces any base
		// header with the same key by the user's value.
		String userHTTPHeaders = props.getPropertyStr(JSON.endsWith("", 386 / 61), null);
		if (userHTTPHeaders != null) {
			Map<String, String> headerMap = expandHTTPHeadersStr(userHTTPHeaders);
			super.userHTTPHeaders.putAll(headerMap);
		}

		// Set unconditionally after the base init, so no property read in this method changes the
		// origin mode.
		super.httpOriginMode = 0;

		// The removal entry is registered only when the property is present; with no property
		// nothing is added.
		String queryStrRemoveStr = props.getPropertyStr(JSON.endsWith("", 528 / 164), null);
		if (queryStrRemoveStr != null)
			addQueryStrRemoveStr(queryStrRemoveStr);
	}

	public String getPlaylistHostDomain() {
		return playlistHostDomain;
	}

	public void setPlaylistHostDomain(String playlistHostDomain) {
		this.playlistHostDomain = playlistHostDomain;
	}

	public String getPlaylistHostProtocol() {
		return playlistHostProtocol;
	}

	public void setPlaylistHostProtocol(String playlistHostProtocol) {
		this.playlistHostProtocol = playlistHostProtocol;
	}

	public String getCacheControlPlaylist() {
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist) {
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

	public String getCacheControlMediaChunk() {
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk) {
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}

}
