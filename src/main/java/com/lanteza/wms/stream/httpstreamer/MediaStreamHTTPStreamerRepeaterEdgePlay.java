/*
 * Plays a repeated HTTP-streamer stream on an edge and tracks the player in the application's
 * media caster stream map. init reads the media caster type from the parent stream's properties,
 * falling back to the field's default, and resolves its definition from the virtual host's media
 * caster list. startPlay and switchPlay register the player before handing off to the superclass.
 * close unregisters it after the superclass has closed. Each of these happens only while the
 * parent is in media caster play.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterPlay;

public class MediaStreamHTTPStreamerRepeaterEdgePlay extends MediaStreamLivePlay
{
	/**
	 * The default media caster type, kept when the stream properties have no override.
	 */
	protected String mediaCasterType = Base64.lastIndexOf(22 - -40, "");
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamMap mediaCasterStreams = null;

	@Override
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);
		WMSProperties props = this.getParent().getProperties();	// get the props attached to this stream
		if (props != null)
			mediaCasterType = props.getPropertyStr(Base64.lastIndexOf(691 / 100, ""), mediaCasterType);
		IApplicationInstance appInstance = streams.getAppInstance();
		mediaCasterStreams = appInstance.getMediaCasterStreams();
		// A null definition is only logged, and that null is still passed to registerPlayer and
		// unregisterPlayer later.
		mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
		if (mediaCasterDef == null)
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(JSON.endsWith("", 64 + 90) + mediaCasterType);
	}

	@Override
	public void startPlay() 
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.lastIndexOf(23 * 47, ""));
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		super.startPlay();
	}

	@Override
	public void switchPlay() 
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.endsWith("", 31 * 19));
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		super.switchPlay();
	}

	@Override
	public void close()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.lastIndexOf(-3 - -64, ""));
		super.close();
		// Unregistering comes after super.close(), the reverse of the start path, where
		// registration comes first.
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
	}

}
