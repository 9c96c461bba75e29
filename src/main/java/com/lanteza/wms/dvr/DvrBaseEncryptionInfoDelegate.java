/*
 * Returns the encryption info of the requested type stored on a DVR manifest chunk entry. Other
 * entry kinds, and chunk entries without encryptions, give null.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

/**
 * Hands the HTTP streamers the encryption information recorded with a manifest entry.
 */
public class DvrBaseEncryptionInfoDelegate
{
	public IDvrEncryptionInfo getEncryptionInfo(int encryptionType, int timecodeDelta, DvrManifestEntry manifestEntry, IHTTPStreamerApplicationContext appContext, IDvrStreamStore store)
	{
		if (!(manifestEntry instanceof DvrManifestChunkEntry))
			return null;

		DvrEncryptionInfoHolder encryptions = ((DvrManifestChunkEntry)manifestEntry).getEncryptions();
		if (encryptions == null)
			return null;

		return encryptions.getEncryption(encryptionType);
	}
}
