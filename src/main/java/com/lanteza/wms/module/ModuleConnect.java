package com.lanteza.wms.module;

// The table of names and keys that the licence code reads. It holds none.
public class ModuleConnect
{
	/**
	 * RequestProcessFunctions copies this afresh before each connection check and each connection
	 * count.
	 */
	public static final byte[] lc = new byte[0];
	public static final byte[] xorKeyTemplate = new byte[0];

	public static String getN(int index)
	{
		return "";
	}

	public static String getNS(int index)
	{
		return "";
	}

	public static int[] getS2(int index)
	{
		return new int[0];
	}
}
