/*
 * Plain holder for the header flags, hash id, source address, authentication data and payload of a
 * SAP announcement; every field is public and is set directly.
 */
package com.lanteza.wms.rtp.module;

// one SAP announcement (RFC 2974) as RTPSAPListener decoded it
public class RTPSAPEvent
{
	public int version = 0;
	public boolean isIPV6 = false;
	public boolean isDelete = false;
	public boolean isEncrypt = false;
	public boolean isCompress = false;
	public int hashId = 0;
	public byte[] srcAddress = null;
	public byte[] authData = null;
	public String payloadType = "";
	public String payload = "";

	@Override
	public String toString()
	{
		// Logs only header fields and leaves out the addresses, authentication data and payload.
		return "version:" + version + " delete:" + isDelete + " hashId:" + hashId + " payloadType:" + payloadType;
	}
}
