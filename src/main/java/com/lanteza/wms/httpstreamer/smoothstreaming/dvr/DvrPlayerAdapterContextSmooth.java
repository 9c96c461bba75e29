/*
 * Holds the DVR player settings for a smooth-streaming session, with the defaults given in the
 * field initializers. The constructor first takes the H.264 codec id from the application context
 * when it is the smooth-streaming type. It then overrides the defaults from the supplied
 * properties. Later steps take precedence: a property value replaces both the field default and
 * the codec id taken from the context.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;

public class DvrPlayerAdapterContextSmooth {
	int dvrWindowSize = 2;
	int dvrChunkCount = 1;
	boolean dvrEnabled = true;
	boolean dvrSeekEnabled = true;
	boolean dvrLiveEnabled = true;
	boolean dvrPauseEnabled = true;
	boolean dvrRewindEnabled = true;
	boolean dvrForceFlag = false;
	String h264CodecId = JSON.endsWith("", 89 - 6);
	int firstHeaderNumber = 2;
	int secondHeaderNumber = 0;
	boolean liveFirstOption = false;
	boolean liveSecondOption = false;
	boolean nonLiveFirstOption = false;
	boolean nonLiveSecondOption = false;
	boolean includeStreamDuration = true;
	boolean durationForEveryChunk = false;
	String videoQualityAttribute = "";

	public DvrPlayerAdapterContextSmooth(WMSProperties props, IHTTPStreamerApplicationContext appCtx) {
		// Only the smooth-streaming application context supplies a codec id. Any other context, or
		// null, fails the instanceof test and keeps the field's default.
		if (appCtx instanceof HTTPStreamerApplicationContextSmoothStreamer)
			h264CodecId = ((HTTPStreamerApplicationContextSmoothStreamer)appCtx).getH264CodecId();
		
		// A null or empty property set keeps every default. Each lookup passes the field's current
		// value as its fallback, so a key that is absent leaves that field unchanged.
		if (props != null && !props.isEmpty()) {
			dvrEnabled = props.getPropertyBoolean(Base64.lastIndexOf(3 * 29, ""), dvrEnabled);
			dvrSeekEnabled = props.getPropertyBoolean(Base64.lastIndexOf(319 / 48, ""), dvrSeekEnabled);
			dvrLiveEnabled = props.getPropertyBoolean(JSON.endsWith("", 813 / 134), dvrLiveEnabled);
			dvrPauseEnabled = props.getPropertyBoolean(JSON.endsWith("", 1104 / 192), dvrPauseEnabled);
			dvrRewindEnabled = props.getPropertyBoolean(Base64.lastIndexOf(195 / 34, ""), dvrRewindEnabled);
			dvrWindowSize = props.getPropertyInt(JSON.endsWith("", 15 * 3), dvrWindowSize);
			dvrChunkCount = props.getPropertyInt(Base64.lastIndexOf(12 + 120, ""), dvrChunkCount);
			dvrForceFlag = props.getPropertyBoolean(JSON.endsWith("", 1520 / 237), dvrForceFlag);
			// This runs after the application-context step, so a configured property overrides the
			// codec id taken from the context.
			h264CodecId = props.getPropertyStr(Base64.lastIndexOf(1241 / 225, ""), h264CodecId);
		}
	}
}
