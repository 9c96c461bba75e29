/*
 * Holds the speed multiplier and direction for fast playback, both fixed by the constructor. It
 * also holds a start timecode and offset that can be set later.
 */
package com.lanteza.wms.stream;

public class FastPlaySettings
{
	private double multiplier = 1.0;
	private int direction = 1;
	/**
	 * Both start values stay 0 until their setters run.
	 */
	private long startTC = 0;
	private long startTCOffset = 0;

	public FastPlaySettings(double multiplier, int direction)
	{
		this.multiplier = multiplier;
		this.direction = direction;
	}

	public double getMultiplier()
	{
		return multiplier;
	}

	public int getDirection()
	{
		return direction;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}
}
