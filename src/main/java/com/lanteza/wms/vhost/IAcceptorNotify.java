/*
 * Callbacks on creating and destroying a HostPort's acceptor, with a parameter map.
 */
package com.lanteza.wms.vhost;

import java.util.Map;

public interface IAcceptorNotify
{
	public void onAcceptorCreate(HostPort hostPort, Map params);
	public void onAcceptorDestroy(HostPort hostPort, Map params);
}
