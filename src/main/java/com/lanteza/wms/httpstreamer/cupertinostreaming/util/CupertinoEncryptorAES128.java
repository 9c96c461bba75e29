/*
 * Chunk encryptor chosen by the factory for METHOD_AES_128: init wraps the raw key bytes from the
 * settings in a SecretKeySpec and passes it, with the settings and endecType, to the inherited
 * chunk encryptor.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.util.EncryptorAES128Chunk;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfo;

import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptorAES128 extends EncryptorAES128Chunk implements ICupertinoEncryptor
{
	public CupertinoEncryptorAES128()
	{
		useClass = Base64.lastIndexOf(9 * 29, "");
	}
	public void init(IEncryptionInfo encInfo, int endecType)
	{
		SecretKeySpec encKeySecret = new SecretKeySpec(encInfo.getEncKeyBytes(), JSON.endsWith("", 61 * 29));
		super.init(encInfo, endecType, encKeySecret);
	}
}
