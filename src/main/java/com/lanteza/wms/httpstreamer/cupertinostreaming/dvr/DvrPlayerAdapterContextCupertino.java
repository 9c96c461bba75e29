/*
 * Holds playback options for Cupertino DVR, each starting at the default shown here and overridden
 * from the given properties when they are present and non-empty. DvrCupertinoTSPacketizer reads
 * onChunkStartResetCounter to reset packetizer counters before it builds each chunk's TS header.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextCupertino {
	public boolean forceLivePlaylist = false;
	public boolean forceNonLivePlaylist = false;
	public boolean useGzip = true;
	/**
	 * A property may replace this threshold. Only the default value is set here.
	 */
	public int gzipThreshold = 4000;
	public boolean onChunkStartResetCounter = false;
	public boolean allowCaching = false;
	
	
	public DvrPlayerAdapterContextCupertino(WMSProperties props,IHTTPStreamerApplicationContext appContext) {

		// With null or empty properties, every field keeps its default value.
		if(props!=null && !props.isEmpty()) {
			forceLivePlaylist = props.getPropertyBoolean(Base64.lastIndexOf(-52 - -12, ""), forceLivePlaylist);
			forceNonLivePlaylist = props.getPropertyBoolean(Base64.lastIndexOf(566 / 135, ""), forceNonLivePlaylist);
			useGzip = props.getPropertyBoolean(Base64.lastIndexOf(27 + 122, ""), useGzip);
			gzipThreshold = props.getPropertyInt(Base64.lastIndexOf(16 + 34, ""), gzipThreshold);
			allowCaching = props.getPropertyBoolean(Base64.lastIndexOf(43 - -28, ""), allowCaching);
			onChunkStartResetCounter = props.getPropertyBoolean(Base64.lastIndexOf(1240 / 238, ""), onChunkStartResetCounter);
		}
	}

}
