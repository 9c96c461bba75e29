package com.lanteza.wms.stream.live;

// A pending switch of a live player to another stream: LivePlayer fills in where the switch happens.
public class LivePlayerSwitch
{
	private String name = null;
	private String altName = null;
	private int playerTransition = 0;

	/**
	 * These fields are public and written by the player directly. A value of -1 means not found
	 * yet.
	 */
	public int switchMode = -1;
	public long switchTimecodeOffset = 0;
	public long switchTimecodeTarget = -1;
	public boolean switchTimecodeFound = false;
	public long switchVideoKeyFrameSeq = -1;
	public long lastSeq = -1;

	public LivePlayerSwitch(String name, String altName, int playerTransition)
	{
		this.name = name;
		this.altName = altName;
		this.playerTransition = playerTransition;
	}

	public String getName()
	{
		return name;
	}

	public int getPlayerTransition()
	{
		return playerTransition;
	}
}
