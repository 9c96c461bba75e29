package com.lanteza.wms.stream.mediacaster;

// A play name mapped to the media caster name it plays, with what the play asked for.
public class MediaCasterMappedName
{
	public String name = null;
	public String oldName = null;
	public String ext = null;
	public String queryStr = null;
	/**
	 * Start and length stay 0 and -1 unless the play sets them.
	 */
	public double playStart = 0;
	public double playLen = -1;
	public int playTransition = 0;
}
