/*
 * Accepts frame grab requests, either at native size or at a given width and height, and hands out
 * the pending requests while clearing them.
 */
package com.lanteza.wms.transcoder.model;

import java.util.List;

public interface ITranscoderFrameGrabProvider
{
	public void grabFrame(ITranscoderFrameGrabResult grabResult);
	public void grabFrame(ITranscoderFrameGrabResult grabResult, int width, int height);
	public boolean isFrameGrabAvailable();
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs();
}
