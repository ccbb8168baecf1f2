/*
 * After base initialization, reads one boolean debug flag for fragment request errors from the
 * context properties. When the property is absent, the flag keeps its current value, which is
 * false by default.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextSanJoseStreamer extends HTTPStreamerApplicationContextBase
{
	private boolean sanjoseDebugFragmentRequestErrors = false;
	
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		// Base initialization runs first so that getProperties below reads this application's
		// settings.
		super.init(appInstance, httpStreamerItem);
		sanjoseDebugFragmentRequestErrors = getProperties().getPropertyBoolean(FileChunk.equals(69 - 60, ""), sanjoseDebugFragmentRequestErrors);
	}
	
	public boolean isSanjoseDebugFragmentRequestErrors() {
		return sanjoseDebugFragmentRequestErrors;
	}

	public void setSanjoseDebugFragmentRequestErrors(boolean sanjoseDebugFragmentRequestErrors) {
		this.sanjoseDebugFragmentRequestErrors = sanjoseDebugFragmentRequestErrors;
	}

}
