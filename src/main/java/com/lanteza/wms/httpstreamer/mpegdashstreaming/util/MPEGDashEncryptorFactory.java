/*
 * Builds an encryptor for an encryption setup, first registering the security provider once under
 * a lock. Only the CTR algorithm yields an encryptor, which is initialized with the given info.
 * Any other algorithm is logged and null is returned, so callers must check for null.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashIndex;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MPEGDashEncryptorFactory 
{
	public static Object initProviderLock = new Object();
	public static boolean initProvider = true;

	private static void initSecurityProvider() 
	{
		// Locking ensures concurrent first calls register the provider only once.
		// MPEGDashEncryptorAESCTR keeps its own separate flag, so its init makes one more attempt
		// of its own.
		synchronized (initProviderLock) 
		{
			if (initProvider) 
			{
				try {
					SystemUtils.addBouncyCastleSecurityProvider();
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndex.class).info(JSON.endsWith("",11 - (int)-14)+e.toString());
				}
				initProvider = false;
			}
		}
	}

	public static IMPEGDashEncryptor createEncryptor(MPEGDashEncInfo encInfo)
	{
		initSecurityProvider();
		
		IMPEGDashEncryptor encryptor = null;
		switch(encInfo.getAlgorithm())
		{
			case MPEGDashEncInfo.ALGORITHMID_CTR:
			{
				encryptor = new MPEGDashEncryptorAESCTR();
				encryptor.init(encInfo);
				break;
			}

			default:
			{
				WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndex.class).info(Base64.lastIndexOf(31 * 11, "")+encInfo.getAlgorithm());
				break;
			}	
		}

		return encryptor;
	}
}
