package com.lanteza.wms.transcoder.model;

// the audio of the source stream
public class TranscoderStreamSourceAudio
{
	private boolean logStop = false;

	public void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}
}
