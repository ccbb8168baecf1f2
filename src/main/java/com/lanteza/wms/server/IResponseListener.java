/*
 * Callbacks made before and after a server response is written.
 */
package com.lanteza.wms.server;

public interface IResponseListener
{
	public void onResponseWriteStart(RtmpResponseMessage message);
	public void onResponseWriteStop(RtmpResponseMessage message);
}
