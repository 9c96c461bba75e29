/*
 * Holds the encryption method code of the media being read and, when present, the PlayReady key
 * info used to decrypt it. Both values are mutable and start at 0 and null.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

public class MediaReaderEncInfo
{
	private int encMethod = 0;
	private PlayReadyKeyInfo playReadyDecryptorKey = null;

	public int getEncMethod()
	{
		return encMethod;
	}

	public void setEncMethod(int encMethod)
	{
		this.encMethod = encMethod;
	}

	public PlayReadyKeyInfo getPlayReadyDecryptorKey()
	{
		return playReadyDecryptorKey;
	}

	public void setPlayReadyDecryptorKey(PlayReadyKeyInfo playReadyDecryptorKey)
	{
		this.playReadyDecryptorKey = playReadyDecryptorKey;
	}
}
