/*
 * Contract for encryptors: configure once with init, call startEncryption to begin a run and
 * receive its IV bytes, then pass byte ranges to encryptData.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import com.lanteza.wms.httpstreamer.util.IEncryptionInfo;

public interface IMPEGDashEncryptor 
{
	public void init(IEncryptionInfo encInfo);
	public byte[] startEncryption();
	public byte[] encryptData(byte[] data,int offset,int length);
	public int getBlockSize();
}
