package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

// turns a stream name into the BuyDRM key, content and media ids instead of the stream name map file
public interface IBuyDRMStreamNameToKeyInfo
{
	/**
	 * Called with the application instance; the code here does not show whether it runs before
	 * streamNameToKeyInfo.
	 */
	public void init(IApplicationInstance appInstance);

	/**
	 * Maps one stream name, with its alias and HTTP session, to BuyDRM key info.
	 */
	public BuyDRMKeyInfo streamNameToKeyInfo(String streamName, IApplicationInstance appInstance, String nameAlias, IHTTPStreamerSession httpSession);
}
