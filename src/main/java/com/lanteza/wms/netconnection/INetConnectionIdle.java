package com.lanteza.wms.netconnection;

import org.apache.mina.common.IoSession;

/**
 * Told when the session of a NetConnection opens, goes idle and closes.
 */
public interface INetConnectionIdle
{
	/**
	 * Each callback gets both the NetConnection and its MINA IoSession.
	 */
	public void onSessionOpened(INetConnection netConnection, IoSession session);
	public void onIdle(INetConnection netConnection, IoSession session);
	public void onSessionClosed(INetConnection netConnection, IoSession session);
}
