package com.lanteza.wms.drm.playready;

// the protection system header (system id and its data) read from a PlayReady protected file
public class PlayReadyMediaInfo
{
	private byte[] systemId = null;
	private byte[] extraData = null;

	public byte[] getSystemId()
	{
		return systemId;
	}

	public void setSystemId(byte[] systemId)
	{
		this.systemId = systemId;
	}

	/**
	 * Formats the system id like a key id: dashed GUID when it is 16 bytes, plain hex otherwise.
	 */
	public String getSystemIdAsString()
	{
		return PlayReadyKeyInfo.getKeyIdAsString(systemId);
	}

	public byte[] getExtraData()
	{
		return extraData;
	}

	public void setExtraData(byte[] extraData)
	{
		this.extraData = extraData;
	}
}
