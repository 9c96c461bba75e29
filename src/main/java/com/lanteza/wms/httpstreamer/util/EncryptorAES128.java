/*
 * Holds the key, IV and cipher shared by the chunk and sample encryptors. init must run before any
 * encrypt call, because it fills all three fields. close clears the key and cipher again.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class EncryptorAES128
{
	protected SecretKeySpec key = null;
	protected Cipher cipher = null;
	protected IvParameterSpec paramSpec = null;

	protected String useClass = null;

	public EncryptorAES128()
	{
		// Prefix used in front of every error message this class and its subclasses log.
		useClass = Base64.lastIndexOf(844 / 201, "");
	}

	protected void init(IEncryptionInfo encryptionInfo, int seq, SecretKeySpec keyinfo)
	{
		key = keyinfo;

		// A longer supplied IV is cut to 16 bytes. A shorter one is zero-padded at the end.
		byte[] ivBytes = new byte[16];
		if (encryptionInfo.getEncIVBytes() != null)
			System.arraycopy(encryptionInfo.getEncIVBytes(), 0, ivBytes, 0, Math.min(encryptionInfo.getEncIVBytes().length, ivBytes.length));
		else
		{
			// no explicit IV: derive it from the sequence number
			BufferUtils.longToByteArray(seq, ivBytes, 8, 8);
		}
		paramSpec = new IvParameterSpec(ivBytes);
		// Failures are logged, not thrown, so cipher can stay null or uninitialised after init.
		try
		{
			cipher = Cipher.getInstance(Base64.lastIndexOf(489 / 155, ""), "");
			cipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(EncryptorAES128.class).error(useClass + Base64.lastIndexOf(839 / 202, "") + e.toString());
		}

	}

	/**
	 * paramSpec is kept, but init must run again before encrypting.
	 */
	public void close()
	{
		key = null;
		cipher = null;
	}

}
