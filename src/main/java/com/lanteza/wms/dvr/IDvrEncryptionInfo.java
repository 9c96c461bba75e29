package com.lanteza.wms.dvr;

/**
 * Encryption key information stored with DVR chunks; the type is 1 for Cupertino (HLS) and 2 for PlayReady.
 */
public interface IDvrEncryptionInfo
{
	public int getEncryptionType();
	public int getSerializeSize();
	/**
	 * DvrEncryptionInfoFactory.deserialize reads this back and expects the type at byte 1.
	 */
	public byte[] serialize();
	public Object clone() throws CloneNotSupportedException;
}
