/*
 * Keeps the RC4 permutation and its two indices between calls, so setKey must run before encrypt,
 * and the key stream then continues across calls; encrypting and decrypting are the same XOR.
 */
package com.lanteza.wms.request;

/**
 * The RC4 stream cipher.
 */
public class RC4 implements IRTMPEncrypt
{
	private int[] state = new int[256];
	private int x = 0;
	private int y = 0;

	public void setKey(byte[] key, int offset, int len)
	{
		for (int i = 0; i < 256; i++)
			state[i] = i;
		int j = 0;
		for (int i = 0; i < 256; i++)
		{
			// Key bytes repeat cyclically: with len 5, key[offset] to key[offset + 4] are used
			// again for i = 5, 10 and so on.
			j = (j + state[i] + (key[offset + (i % len)] & 0xff)) & 0xff;
			int t = state[i];
			state[i] = state[j];
			state[j] = t;
		}
		x = 0;
		y = 0;
	}

	public void encrypt(byte[] buffer, int offset, int len)
	{
		encrypt(buffer, offset, buffer, offset, len);
	}

	public void encrypt(byte[] in, int inOffset, byte[] out, int outOffset, int len)
	{
		for (int i = 0; i < len; i++)
		{
			x = (x + 1) & 0xff;
			y = (y + state[x]) & 0xff;
			int t = state[x];
			state[x] = state[y];
			state[y] = t;
			out[outOffset + i] = (byte)(in[inOffset + i] ^ state[(state[x] + state[y]) & 0xff]);
		}
	}
}
