/*
 * Shared flag for publishing providers that says whether to send metadata; it starts false.
 */
package com.lanteza.wms.stream.publish;

public abstract class PublishingProviderBase
{
	protected boolean sendOnMetadata = false;

	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}
}
