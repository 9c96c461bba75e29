/*
 * Declares an HTTP streaming adapter. It serves requests arriving on a MINA I/O session and
 * carries its configuration: properties, streamer item, virtual host, id and session protocol. It
 * also resolves application contexts, stream names and repeater names for an application instance,
 * ends sessions, and checks whether a requested file exists.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public interface IHTTPStreamerAdapter
{
	/**
	 * The answer to req is written into resp, for the request received on the given I/O session.
	 */
	void service(IoSession session, RtmpRequestMessage req, RtmpResponseMessage resp);
	WMSProperties getProperties();
	void setProperties(WMSProperties properties);
	HTTPStreamerItem getHTTPStreamerItem();
	void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem);
	IVHost getVHost();
	void setVHost(IVHost vhost);
	void init();
	String getAdapterName();
	String getID();
	void setID(String ID);
	boolean isLive(IApplicationInstance appInstance);
	boolean isRepeater(IApplicationInstance appInstance);
	boolean canHandle(String filename);
	int getIdleFrequency();
	String getRepeaterName(IApplicationInstance appInstance,String streamName);
	String extractResolvedName(IApplicationInstance appInstance,String streamName);
	IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String vhostApp, String vhostAppInstance, String streamDomain);
	/**
	 * This overload differs from the one above only in an explicit HTTP origin flag.
	 */
	IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String vhostApp, String vhostAppInstance, String streamDomainStr, boolean isHTTPOrigin);
	void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession);
	/**
	 * Splits a full stream name into the original name, resolved name, repeater name and
	 * extension, for a live or repeater application as isRepeater says.
	 */
	HTTPStreamerStreamNameParts resolveStreamName(IHTTPStreamerSession httpSession,IApplicationInstance appInstance,boolean isRepeater, String fullStreamName);
	String getHTTPDate();
	String getStreamDomainStr(IApplicationInstance appInstance, String streamExt);
	void setThreadContext(IApplicationInstance appInstance);
	int getSessionProtocol();
	void setSessionProtocol(int sessionProtocol);
	/**
	 * Takes both the original stream name with its extension and the separate media extension and
	 * name, along with the session.
	 */
	boolean doesFileExist(IHTTPStreamerApplicationContext appContext,String originalStreamWithExt, String mediaExt, String mediaName, IHTTPStreamerSession httpSession);
}
