/*
 * Holds whether a publishing provider sends onMetadata; the flag is true by default.
 */
package com.lanteza.wms.stream.publish;

public class PublishingProviderBase
{
	protected boolean sendOnMetadata = true;

	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}
}
