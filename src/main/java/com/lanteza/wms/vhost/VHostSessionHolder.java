package com.lanteza.wms.vhost;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.support.BaseIoSession;

/**
 * A session of a vhost: its MINA session, its protocol, its client and its idle worker.
 */
public class VHostSessionHolder
{
	/**
	 * Plain public fields, null or 0 until the owner fills them.
	 */
	public BaseIoSession session = null;
	public IVHost vhost = null;
	public Client client = null;
	public int protocol = 0;
	public IIdleNotify idleNotify = null;
}
