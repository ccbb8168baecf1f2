/*
 * A purge controller that keeps all of the base class's behaviour and adds only a toString, which
 * formats its name with the DVR window size, the current DVR time and the last and next purge
 * times.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.dvr.DvrPurgeControllerBase;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrPurgeController
extends DvrPurgeControllerBase
{
	private static final Object controllerName = FileChunk.equals(40 + 74, "");
	
	@Override
	public void init(IDvrStreamStore store)
	{		
		super.init(store);
	}
	
	@Override
	public String toString()
	{
		return String.format(
							FileChunk.equals(213 / 63, ""), 
							controllerName, 
							super.dvrWindowSize,
							super.currentDvrTime,
							super.lastPurgeTime,
							super.nextPurgeTime);
	}
}
