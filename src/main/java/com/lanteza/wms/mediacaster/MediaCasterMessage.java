package com.lanteza.wms.mediacaster;

// The bytes of one read from a media caster connection.
public class MediaCasterMessage
{
	private byte[] message = null;

	/**
	 * The array is kept as passed, without a copy.
	 */
	public void setMessage(byte[] message)
	{
		this.message = message;
	}
}
