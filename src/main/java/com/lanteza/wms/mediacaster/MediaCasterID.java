/*
 * Hands out consecutive ids from startID: each call returns the current value and then increments
 * it.
 */
package com.lanteza.wms.mediacaster;

public class MediaCasterID
{
	private int mediaCasterID = 0;

	public MediaCasterID(int startID)
	{
		this.mediaCasterID = startID;
	}

	public int incMediaCasterID()
	{
		return mediaCasterID++;
	}
}
