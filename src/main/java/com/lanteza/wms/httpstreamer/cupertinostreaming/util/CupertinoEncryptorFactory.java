/*
 * Chooses the encryptor class for the method set on a CupertinoEncInfo and returns it without
 * calling init. Before choosing, it registers the Bouncy Castle security provider once per
 * process, guarded by a shared lock and flag.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class CupertinoEncryptorFactory
{
	public static Object initProviderLock = new Object();
	public static boolean initProvider = true;
	private static void initSecurityProvider()
	{
		synchronized(initProviderLock)
		{
			// The flag is cleared even when registration throws, so a failure is logged at info
			// level and never retried.
			if (initProvider)
			{
				try
				{
					SystemUtils.addBouncyCastleSecurityProvider();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.endsWith("", 17 + 68)+e.toString());
				}

				initProvider = false;
			}
		}
	}

	public static ICupertinoEncryptor createEncryptor(CupertinoEncInfo encInfo)
	{
		ICupertinoEncryptor encryptor = null;

		initSecurityProvider();
		
		// METHOD_NONE and any unknown code match no case, so null is returned, although the
		// provider has already been registered.
		switch (encInfo.getEncMethod())
		{
			case CupertinoEncInfo.METHOD_AES_128:
				encryptor = new CupertinoEncryptorAES128();
				break;
			case CupertinoEncInfo.METHOD_SAMPLE_AES:
				encryptor = new CupertinoEncryptorSampleAES();
				break;
			case CupertinoEncInfo.METHOD_ENVELOPE_PLAYREADY:
				encryptor = new CupertinoEncryptorEnvelopePlayReady();
				break;
			case CupertinoEncInfo.METHOD_CHUNK_PLAYREADY:
				encryptor = new CupertinoEncryptorChunkPlayReady();
				break;
		}
		
		return encryptor;
	}
	
}
