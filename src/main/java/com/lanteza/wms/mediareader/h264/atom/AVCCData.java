/*
 * A bean holding the raw avcC bytes beside profile, profile compatibility and level numbers. Each
 * is set and read on its own, with no check that the numbers agree with the bytes.
 */
package com.lanteza.wms.mediareader.h264.atom;

// the avcC box of an H.264 sample description
public class AVCCData
{
	/**
	 * Null until set. The getter returns the same array reference that was stored, so a caller's
	 * changes to it show here.
	 */
	private byte[] avccBytes = null;
	private int avcProfile = 0;
	private int avcProfileCompat = 0;
	private int avcLevel = 0;

	public byte[] getAvccBytes()
	{
		return avccBytes;
	}

	public void setAvccBytes(byte[] avccBytes)
	{
		this.avccBytes = avccBytes;
	}

	public int getAvcProfile()
	{
		return avcProfile;
	}

	public void setAvcProfile(int avcProfile)
	{
		this.avcProfile = avcProfile;
	}

	public int getAvcProfileCompat()
	{
		return avcProfileCompat;
	}

	public void setAvcProfileCompat(int avcProfileCompat)
	{
		this.avcProfileCompat = avcProfileCompat;
	}

	public int getAvcLevel()
	{
		return avcLevel;
	}

	public void setAvcLevel(int avcLevel)
	{
		this.avcLevel = avcLevel;
	}
}
