/*
 * Wraps a stream destination as its data-track companion, keeping a reference to that destination
 * and returning a fixed lookup string as its text form.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;

public class TranscoderStreamDestinationData extends TranscoderStreamDestinationBase
{

	// companion destination
	public TranscoderStreamDestinationData(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}

	public String toString()
	{
		return Base64.lastIndexOf("", 1162 / 169);
	}

}
