package com.lanteza.util;

// reads numbers bit by bit, most significant bit first
public interface IBitReader
{
	public int getInt(int count);

	public int peekInt(int count);

	public void skip(int count);

	public int remaining();
}
