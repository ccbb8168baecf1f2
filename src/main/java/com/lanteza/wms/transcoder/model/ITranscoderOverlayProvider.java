/*
 * Keeps video overlays by integer id so they can be added or cleared, and hands out the pending
 * ones while clearing them.
 */
package com.lanteza.wms.transcoder.model;

import java.util.Map;

public interface ITranscoderOverlayProvider
{
	public void addOverlay(int id, TranscoderVideoOverlayFrame overlay);
	public void clearOverlay(int id);
	public boolean isOverlayAvailable();
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays();
}
