/*
 * Handler passed to getSessionDescriptionData; it is told when the session disconnects.
 */
package com.lanteza.wms.mediacaster.rtp;

public interface IRTPSessionDescriptionSessionHandler
{
	void onDisconnect();
}
