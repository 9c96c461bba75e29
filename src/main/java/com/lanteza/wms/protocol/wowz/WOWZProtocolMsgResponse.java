package com.lanteza.wms.protocol.wowz;

/**
 * What the receiver of a WOWZ message must do: PROTOCOL_MSGRESPONSE_OK, _ERROR or _KILLCONNECTION.
 */
public class WOWZProtocolMsgResponse
{
	/**
	 * Defaults to OK; description may stay null.
	 */
	public int action = WOWZUtils.PROTOCOL_MSGRESPONSE_OK;
	public String description = null;
}
