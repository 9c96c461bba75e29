/*
 * Contract for an object that supplies session descriptions to RTP media casters. It is
 * initialised with a caster, builds SDP data for a source, an instance number and a session
 * handler, receives idle calls for a caster, and is told when RTP sessions start and stop.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.rtp.model.RTPSession;

public interface IRTPSessionDescriptionDataProvider
{
	void init(MediaCaster mediaCaster);
	RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String sdpSrc, int instance, IRTPSessionDescriptionSessionHandler sessionHandler, IMediaCaster streamCaster);
	boolean doIdle(MediaCaster mediaCaster);
	void sessionStart(RTPSession rtpSession);
	void sessionStop(RTPSession rtpSession);
}
