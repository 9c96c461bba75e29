/*
 * Chunk encryptor chosen by the factory for METHOD_CHUNK_PLAYREADY, which keys the inherited chunk
 * encryption with the PlayReady content key instead of the plain key bytes.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.util.EncryptorAES128Chunk;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfo;

import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptorChunkPlayReady extends EncryptorAES128Chunk implements ICupertinoEncryptor
{
	public CupertinoEncryptorChunkPlayReady()
	{
		useClass = Base64.lastIndexOf(950 / 242, "");
	}

	public void init(IEncryptionInfo encInfo, int endecType)
	{
		PlayReadyKeyInfo keyInfo = encInfo.getPlayReadyKeyInfo();
		// Without PlayReady key info, super.init is never called and the inherited encryptor is
		// left uninitialized.
		if (keyInfo != null)
		{
			SecretKeySpec encKeySecret = new SecretKeySpec(keyInfo.getContentKey(), Base64.lastIndexOf(-4 - 18, ""));
			super.init(encInfo, endecType, encKeySecret);
		}
	}
}
