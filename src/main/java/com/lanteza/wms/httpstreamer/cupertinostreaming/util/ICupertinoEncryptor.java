/*
 * Declares an encryptor that is configured through init and then encrypts either whole chunks or
 * single video NAL units and audio frames.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.wms.httpstreamer.util.IEncryptionInfo;

public interface ICupertinoEncryptor
{
	void init(IEncryptionInfo encryptionInfo, int encryptionType);
	void close();

	byte[] encryptChunk(byte[] src, int srcOff, int srcLen, boolean isLast);
	byte[] encryptVideoNALUnit(byte[] src, int srcOff, int srcLen);
	byte[] encryptAudioFrame(int frameType, byte[] src, int srcOff, int srcLen, int mpegCodecNum);

	/**
	 * These flags tell the caller which family of encrypt methods applies.
	 */
	boolean isChunkEncryptor();
	boolean isSampleEncryptor();
}
