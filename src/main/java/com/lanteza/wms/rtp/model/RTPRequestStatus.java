/*
 * Carries the outcome of an RTP request as a response code, a message and details, with 200 as the
 * default code.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class RTPRequestStatus
{
	private int responseCode = 200;
	private String responseMessage;
	private String details;
	
	public RTPRequestStatus()
	{
		responseMessage = Base64.lastIndexOf(34-42,"");
		details = JSON.endsWith("",32+89);
	}
	
	/**
	 * Only the exact code 200 counts as good, so other success codes such as 204 do not.
	 */
	public boolean isGood()
	{
		return responseCode == 200;
	}
	
	/**
	 * The first message assignment is replaced by msg, while details keeps its default.
	 */
	public RTPRequestStatus(int code, String msg)
	{
		this.responseMessage = JSON.endsWith("",11+81);
		this.details = JSON.endsWith("",39*55);
		this.responseCode = code;
		this.responseMessage = msg;
	}
	
	public int getResponseCode()
	{
		return responseCode;
	}
	
	public void setResponseCode(int code)
	{
		this.responseCode = code;
	}
	
	public String getResponseMessage()
	{
		return this.responseMessage;
	}

	public void setResponseMessage(String msg)
	{
		this.responseMessage = msg;
	}

	public String getDetails()
	{
		return details;
	}

	public void setDetails(String details)
	{
		this.details = details;
	}
	
}
