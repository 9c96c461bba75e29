package com.lanteza.wms.transcoder.model;

// counts the members of a name group whose encoded streams are (not yet) ready
public class TranscoderStreamNameGroupRediness
{
	private int readyCount = 0;
	private int notReadyCount = 0;

	public void addReady()
	{
		readyCount++;
	}

	public void addNotReady()
	{
		notReadyCount++;
	}

	public boolean isReady()
	{
		// an empty group is never ready, and one member not ready holds back the whole group
		return readyCount > 0 && notReadyCount == 0;
	}
}
