package com.lanteza.wms.request;

/**
 * Encrypts (or decrypts, the cipher is symmetric) the bytes of an encrypted RTMP connection.
 */
public interface IRTMPEncrypt
{
	public void encrypt(byte[] buffer, int offset, int len);
	/**
	 * Both forms advance the same cipher state, so bytes must pass through in stream order.
	 */
	public void encrypt(byte[] in, int inOffset, byte[] out, int outOffset, int len);
}
