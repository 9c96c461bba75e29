package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

/**
 * Handles a call the remote server makes on a NetConnection (registered by method name).
 */
public interface INetConnectionCallback
{
	/**
	 * params holds the AMF values of the call, name first.
	 */
	public void onCallback(INetConnection netConnection, RequestFunction function, AMFDataList params);
}
