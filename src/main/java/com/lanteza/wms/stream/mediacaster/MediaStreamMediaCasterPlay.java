/*
 * Connects a live play handler to a media caster source stream. init reads the caster type from
 * the parent stream's properties, then stores the application's shared caster stream map and the
 * vhost's definition for that type. startPlay and switchPlay register this player in that map
 * before handing off to the parent class, while close hands off first and unregisters after. Each
 * step happens only when the parent stream reports media caster play. Both play methods find the
 * source stream by an id built from the parent's name, packetizer and repeater, and play from it.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

import java.io.OutputStream;

public class MediaStreamMediaCasterPlay extends MediaStreamLivePlay
{
	/**
	 * Default caster type, kept when the parent has no properties or the property is unset.
	 */
	protected String mediaCasterType = Base64.lastIndexOf(63 - 9, "");
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamMap mediaCasterStreams = null;

	public MediaStreamMediaCasterPlay()
	{
	}
	
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);
		
		WMSProperties props = this.getParent().getProperties();
		if (props != null)
			mediaCasterType = props.getPropertyStr(JSON.endsWith("", 253 / 68), mediaCasterType);
		
		IApplicationInstance appInstance = streams.getAppInstance();
		mediaCasterStreams = appInstance.getMediaCasterStreams();
		mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
		// A missing definition is only logged, so the null definition is still passed to later
		// register and unregister calls.
		if (mediaCasterDef == null)
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(JSON.endsWith("", 40 - -29) + mediaCasterType);
	}

	public void startPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.endsWith("", 469 / 71));
		
		if (this.parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		
		super.startPlay();
	}

	public void switchPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.endsWith("", 119 - 31));

		if (this.parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		
		super.switchPlay();
	}
	
	
	public void close()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.lastIndexOf(52 - 14, ""));
		
		super.close();
		
		if (this.parent.isMediaCasterPlay())
			mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
	}
	
	public int play(OutputStream outputStream, AMFObj amfobj, AMFObj headers, AMFObj errors, long[] indexes)
	{
		IMediaStream parent = this.getParent();
		// Same id lookup as play(); both must stay in step so they find the same source stream.
		String idStr = MediaCasterItem.getIdString(parent.getName(),parent.getLiveStreamPacketizer(),parent.getLiveStreamRepeater());
		IMediaStream mediaCasterStream = getParent().getStreams().getStream(idStr);
		
		// Nothing is written until the source stream exists; 0 is returned instead.
		if (mediaCasterStream == null)
			return 0;
	
		return super.play(mediaCasterStream, outputStream, amfobj, headers, errors, indexes);
	}

	public boolean play()
	{
		IMediaStream parent = this.getParent();
		String idStr = MediaCasterItem.getIdString(parent.getName(),parent.getLiveStreamPacketizer(),parent.getLiveStreamRepeater());
		IMediaStream mediaCasterStream = getParent().getStreams().getStream(idStr);

		// No source stream yet, so playback is reported as not started.
		if (mediaCasterStream == null)
			return false;
		
		return super.play(mediaCasterStream);
	}	
}
