package com.lanteza.wms.rtsp;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The RTSP responses to one request, written one after the other to the response's output.
 */
public class RTSPResponseMessages
{
	private RtmpResponseMessage response = null;
	private List<RTSPResponseMessage> messages = new ArrayList<RTSPResponseMessage>();

	public RTSPResponseMessages(RtmpResponseMessage response)
	{
		this.response = response;
	}

	public void addMessage(RTSPResponseMessage message)
	{
		messages.add(message);
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	/**
	 * Marks the connection to be closed once the responses are sent.
	 */
	public void setIsDidClose(boolean didClose)
	{
		response.setDidClose(didClose);
	}

	public void serialize()
	{
		// Messages are written in the order they were added, all to the same output stream. An
		// empty list writes nothing.
		for (RTSPResponseMessage message : messages)
			message.serialize(response.getOutputStream());
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		for (RTSPResponseMessage message : messages)
			sb.append(message.toString());
		return sb.toString();
	}
}
