/*
 * Holds the style settings of a timed-text sample description as public fields, including a text
 * box, colors and a map of fonts keyed by id; it has no parsing of its own and is filled by other
 * code.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;

import java.util.HashMap;
import java.util.Map;

public class QTTX3GData
{
	public int reserved1 = 0;
	public int reserved2 = 0;
	public int dataRefIndex = 0;
	public int displayFlags = 0;
	public int justificationHoriz = 0;
	public int justificationVert = 0;
	public long backgroundColor = 0;
	public int[] textBox = new int[4];
	public int startChar = 0;
	public int endChar = 0;
	public int fontId = 0;
	public int faceStyleFlags = 0;
	public int fontSize = 0;
	public long textColor = 0;
	
	public Map<Integer,QTTX3GFont> fonts = new HashMap<Integer,QTTX3GFont>();
	
	// indices into textBox
	public static final int BOX_TOP = 0;
	public static final int BOX_LEFT = 1;
	public static final int BOX_BOTTOM = 2;
	public static final int BOX_RIGHT = 3;

	public QTTX3GData()
	{
	}
	
	public String toString()
	{
		// textBox is passed left, bottom, right, top, not in its stored order, and only the number
		// of fonts is shown.
		return String.format(Base64.lastIndexOf(752/215, ""),
				dataRefIndex, displayFlags, justificationHoriz, justificationVert, backgroundColor, textBox[BOX_LEFT], textBox[BOX_BOTTOM], textBox[BOX_RIGHT], textBox[BOX_TOP], 
				startChar, endChar, fontId, faceStyleFlags, fontSize, textColor, fonts.size());
	}
}
