/*
 * Holds the smooth-streaming settings for one application context. Each field starts from its
 * declared default and is replaced in init only when the context's properties supply a value. init
 * also builds the authentication handler for the vhost from the resolved type. It adds any
 * configured extra response headers to the base class header map and registers query-string
 * parameters to strip. After init, callers read or replace the values through the accessors.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

import java.util.Map;

public class HTTPStreamerApplicationContextSmoothStreamer extends HTTPStreamerApplicationContextBase
{
	/**
	 * Starting value of minPlaylistStartDuration, kept when no property overrides it in init.
	 */
	public static final int DEFAULT_MINPLAUYLISTSTARTDURATION = 20000;

	public static final String CODECID_VIDEO_H264_H264 = "";
	public static final String CODECID_VIDEO_H264_AVC1 = "";

	private int minPlaylistStartDuration = DEFAULT_MINPLAUYLISTSTARTDURATION;
	/**
	 * Default of 100, kept unless init finds a property for it.
	 */
	private int keyFrameAlignmentTolerance = 100;
	private boolean smoothStreamingUseSMILBitrates = true;

	/**
	 * These string defaults come from lookup calls. init replaces each one only when its property
	 * is present.
	 */
	private String h264CodecId = Base64.lastIndexOf(47 * 33, "");
	private String cacheControlPlaylist = Base64.lastIndexOf(284 / 43, "");
	private String cacheControlMediaChunk = Base64.lastIndexOf(17 * 45, "");
	private String cacheControlDataChunk = JSON.endsWith("", 51 * 7);
	private IAuthenticate authenticateHandler = null;
	private String authenticationType = Base64.lastIndexOf(5 * 61, "");

	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem itemDef)
	{
		// The base context is initialised from itemDef before this class reads getProperties.
		super.init(appInstance, itemDef);
		WMSProperties props = this.getProperties();
		// Each getProperty call is passed the current field value as its fallback, so a missing
		// property leaves the field at its default.
		minPlaylistStartDuration = props.getPropertyInt(JSON.endsWith("", 37 + 26), minPlaylistStartDuration);
		keyFrameAlignmentTolerance = props.getPropertyInt(JSON.endsWith("", 29 - 19), keyFrameAlignmentTolerance);
		smoothStreamingUseSMILBitrates = props.getPropertyBoolean(Base64.lastIndexOf(51 + 58, ""), smoothStreamingUseSMILBitrates);

		h264CodecId = props.getPropertyStr(Base64.lastIndexOf(11 * 63, ""), h264CodecId);
		cacheControlPlaylist = props.getPropertyStr(JSON.endsWith("", 125 + 118), cacheControlPlaylist);
		cacheControlMediaChunk = props.getPropertyStr(Base64.lastIndexOf(21 * 21, ""), cacheControlMediaChunk);
		cacheControlDataChunk = props.getPropertyStr(JSON.endsWith("", 715 / 217), cacheControlDataChunk);

		authenticationType = props.getPropertyStr(Base64.lastIndexOf(47 * 57, ""), authenticationType);
		// The handler is built only after authenticationType has been resolved from the
		// properties. A configured type therefore wins over the field default.
		authenticateHandler = AuthenticationFactory.createInstance(appInstance.getVHost(), authenticationType);

		// extra HTTP headers added to every response
		String varOverrideStr = props.getPropertyStr(Base64.lastIndexOf(11 * 29, ""), null);
		if (varOverrideStr != null)
		{
			// putAll overwrites any header key already present in userHTTPHeaders with the
			// configured value.
			Map<String, String> headers = expandHTTPHeadersStr(varOverrideStr);
			super.userHTTPHeaders.putAll(headers);
		}

		// query string parameters to strip
		String qsRemoveStr = props.getPropertyStr(JSON.endsWith("", 63 * 49), null);
		// When the property is absent, no parameters are registered.
		if (qsRemoveStr != null)
			addQueryStrRemoveStr(qsRemoveStr);
	}

	public int getMinPlaylistStartDuration()
	{
		return minPlaylistStartDuration;
	}

	public void setMinPlaylistStartDuration(int minPlaylistStartDuration)
	{
		this.minPlaylistStartDuration = minPlaylistStartDuration;
	}

	public int getKeyFrameAlignmentTolerance()
	{
		return keyFrameAlignmentTolerance;
	}

	public void setKeyFrameAlignmentTolerance(int keyFrameAlignmentTolerance)
	{
		this.keyFrameAlignmentTolerance = keyFrameAlignmentTolerance;
	}

	public boolean isSmoothStreamingUseSMILBitrates()
	{
		return smoothStreamingUseSMILBitrates;
	}

	public void setSmoothStreamingUseSMILBitrates(boolean smoothStreamingUseSMILBitrates)
	{
		this.smoothStreamingUseSMILBitrates = smoothStreamingUseSMILBitrates;
	}

	public String getH264CodecId()
	{
		return h264CodecId;
	}

	public void setH264CodecId(String h264CodecId)
	{
		this.h264CodecId = h264CodecId;
	}

	public String getCacheControlPlaylist()
	{
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist)
	{
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

	public String getCacheControlMediaChunk()
	{
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk)
	{
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}

	public String getCacheControlDataChunk()
	{
		return cacheControlDataChunk;
	}

	public void setCacheControlDataChunk(String cacheControlDataChunk)
	{
		this.cacheControlDataChunk = cacheControlDataChunk;
	}

	public IAuthenticate getAuthenticateHandler()
	{
		return authenticateHandler;
	}

	/**
	 * Replaces the handler that init created from authenticationType.
	 */
	public void setAuthenticateHandler(IAuthenticate authenticateHandler)
	{
		this.authenticateHandler = authenticateHandler;
	}

}
