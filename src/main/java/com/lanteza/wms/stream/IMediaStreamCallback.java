/*
 * Called with a stream, the request function invoked on it and its AMF parameter list.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

public interface IMediaStreamCallback
{
	void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params);
}
