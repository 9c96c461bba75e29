/*
 * Holds the constants shared by the session code: peer types, version codes, header size bounds,
 * default INFO intervals, protocol message ids and response codes. It also detects the protocol
 * version by comparing 64 handshake bytes against fixed reference arrays.
 */
package com.lanteza.wms.protocol.wowz;

import com.lanteza.wms.request.RequestConnectHandshake;

public class WOWZUtils
{
	public static final int TYPE_SERVER = 0;
	public static final int TYPE_CLIENT = 1;
	
	public static final int VERSION_NOTSUPPORTED = 0;
	public static final int VERSION_1 = 1;

	/**
	 * These bounds match the largest and smallest header sizes that getHeaderSize can return.
	 */
	public static final int MAX_HEADER_SIZE = 20;
	public static final int MIN_HEADER_SIZE = 7;
	
	public static final int MIN_FIRSTCHUNK_SIZE = 512;
	
	public static final int SENDMSGINFO_MSG_INTERVAL = 250;
	public static final int SENDMSGINFO_TIME_INTERVAL = 2500;
	
	public static final int PROTOCOL_MSG_INFO_DIRECTION_SEND = 1;
	public static final int PROTOCOL_MSG_INFO_DIRECTION_RECV = 2;

	public static final int PROTOCOL_MSG_UNKNOWN = -1;
	public static final int PROTOCOL_MSG_START = 1;
	public static final int PROTOCOL_MSG_INFO = 2;
	
	public static final int PROTOCOL_MSGRESPONSE_OK = 0;
	public static final int PROTOCOL_MSGRESPONSE_ERROR = 1;
	public static final int PROTOCOL_MSGRESPONSE_KILLCONNECTION = 2;
	
	/**
	 * Needs at least i+64 bytes in b. Returns VERSION_1 only if all 64 bytes match the reference,
	 * and stops at the first mismatch.
	 */
	public static int getWOWZClientVersion(byte[] b, int i)
	{
		boolean isValid = true;
		for (int j = 0; j < 64; j++)
		{
			if (RequestConnectHandshake.clientHandshakeRTMPFLASH10_wowz1[j] != b[i+j])
			{
				isValid = false;
				break;
			}
		}
		
		if (isValid)
		{
			return VERSION_1;
		}
		
		return VERSION_NOTSUPPORTED;
	}
	
	/**
	 * Same check as the client version, but against a different reference array.
	 */
	public static int getWOWZServerVersion(byte[] b, int i)
	{
		boolean isValid = true;
		for (int j = 0; j < 64; j++)
		{
			if (RequestConnectHandshake.clientHandshakeRTMPFMS3_wowz1[j] != b[i+j])
			{
				isValid = false;
				break;
			}
		}
		
		if (isValid)
		{
			return VERSION_1;
		}
		
		return VERSION_NOTSUPPORTED;
	}
}
