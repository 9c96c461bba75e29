/*
 * Supplies an encryptor's key bytes, optional IV and PlayReady key data.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

public interface IEncryptionInfo
{
	public byte[] getEncKeyBytes();

	public byte[] getEncIVBytes();

	public PlayReadyKeyInfo getPlayReadyKeyInfo();

}
