/*
 * Pairs a font id with its name, presumably the values stored in the fonts map of QTTX3GData.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;

public class QTTX3GFont
{
	public int fontId = 0;
	public String fontName = "";

	public QTTX3GFont()
	{
	}
	
	public String toString()
	{
		return String.format(Base64.lastIndexOf(-54-(-57),""),fontId, fontName);
	}
}
