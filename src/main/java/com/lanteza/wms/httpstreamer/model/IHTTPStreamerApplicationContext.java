/*
 * Declares the per-application state of an HTTP streamer, which init sets up from an application
 * instance and a streamer item. It carries the properties, the repeater media caster definition,
 * the stream type, stream-domain protection and the HTTP origin mode. It also holds user HTTP
 * headers and a list of query-string names that filterQueryStr works with.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

public interface IHTTPStreamerApplicationContext
{
	void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem);
	WMSProperties getProperties();
	IApplicationInstance getAppInstance();
	HTTPStreamerItem getHTTPStreamerItem();
	IVHost getVHost();
	MediaCasterItem getRepeaterMediaCasterDef();
	void setRepeaterMediaCasterDef(MediaCasterItem repeaterMediaCasterDef);
	String getStreamTypeStr();
	void setStreamTypeStr(String streamTypeStr);
	boolean isStreamDomainProtectionActive();
	void setStreamDomainProtectionActive(boolean streamDomainProtectionActive);
	int getHTTPOriginMode();
	void setHTTPOriginMode(int httpOriginMode);
	boolean isHTTPOriginOn();
	void setUserHTTPHeader(String headerName, String valueStr);
	Map<String, String> getUserHTTPHeaders();
	void addQueryStrRemoveList(String name);
	Map<String, String> filterQueryStr(Map<String, String> queryStr);
}
