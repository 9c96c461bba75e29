/*
 * Pairs one session destination with the data settings of its stream destination, so a data worker
 * can find where each data packet goes. Both references are set once in the constructor and have
 * no setters.
 */
package com.lanteza.wms.transcoder.model;

// the data (onMetaData and other data packets) of one destination
public class TranscoderSessionDataEncode
{
	private TranscoderSessionDestination sessionDestination = null;
	private TranscoderStreamDestinationData destinationData = null;

	public TranscoderSessionDataEncode(TranscoderSessionDestination sessionDestination, TranscoderStreamDestinationData destinationData)
	{
		this.sessionDestination = sessionDestination;
		this.destinationData = destinationData;
	}

	public TranscoderSessionDestination getSessionDestination()
	{
		return sessionDestination;
	}

	public TranscoderStreamDestinationData getDestinationData()
	{
		return destinationData;
	}
}
