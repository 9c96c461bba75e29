package com.lanteza.wms.timedtext.cea608;

import java.util.ArrayList;

public class XDSCommand
{
	ArrayList<Byte> bytes = new ArrayList<Byte>();
	private short command = 0;

	public XDSCommand(short command)
	{
		super();
		this.command = command;
	}

	/**
	 * Add a byte to the command data byte
	 * @param aByte byte
	 */
	public void add(byte aByte)
	{
		bytes.add(aByte);
	}

	/**
	 * Return an array list of the bytes within the command
	 * @return ArrayList
	 */
	public ArrayList<Byte> getBytes()
	{
		return bytes;
	}

	/**
	 * Returns the bytes within the command as a String
	 * @return String
	 */
	public String getBytesAsString()
	{
		String rv = "";
		for (byte cmdByte : bytes)
		{
			rv += (char)cmdByte;
		}
		return rv;
	}

	@Override
	public String toString()
	{
		return java.lang.String.format(com.lanteza.util.Base64.lastIndexOf(988/182, ""), CEA608XDSUtils.getXDSCommandString(command), bytes);
	}

	/**
	 * Get the command
	 * @return short
	 */
	public short getCommand()
	{
		return command;
	}
}
