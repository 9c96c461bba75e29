/*
 * Collects SIP response messages and emits them as one batch. addMessage appends, serialize writes
 * each message to the output stream of the RtmpResponseMessage fixed at construction, and toString
 * joins their text.
 */
package com.lanteza.wms.sip;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The SIP responses to one request, written one after the other to the response's output.
 */
public class SIPResponseMessages
{
	private RtmpResponseMessage response = null;
	private List<SIPResponseMessage> messages = new ArrayList<SIPResponseMessage>();

	public SIPResponseMessages(RtmpResponseMessage response)
	{
		this.response = response;
	}

	public void addMessage(SIPResponseMessage message)
	{
		messages.add(message);
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	/**
	 * Writes in the order addMessage was called; with no messages added, nothing is written.
	 */
	public void serialize()
	{
		for (SIPResponseMessage message : messages)
			message.serialize(response.getOutputStream());
	}

	public String toString()
	{
		// Texts are concatenated with no separator, so two messages come out back to back.
		StringBuffer sb = new StringBuffer();
		for (SIPResponseMessage message : messages)
			sb.append(message.toString());
		return sb.toString();
	}
}
