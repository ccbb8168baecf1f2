/*
 * Builds a playlist request delegate by reflection from a class name. It returns null when the
 * class cannot be loaded or instantiated, or is not a DvrBasePlaylistRequestDelegate, and logs
 * each failure as an error instead of throwing it.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrPlaylistRequestDelegateFactory {

	private static final Class<DvrPlaylistRequestDelegateFactory> loggerClass = DvrPlaylistRequestDelegateFactory.class;
	
	public static DvrBasePlaylistRequestDelegate createInstance(String forwarderClassName)
	{
		DvrBasePlaylistRequestDelegate forwarder = null;
		
		try
		{
			Object obj = Class.forName(forwarderClassName).newInstance();
			if (!(obj instanceof DvrBasePlaylistRequestDelegate))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf("", 803 / 122) + forwarderClassName + Base64.lastIndexOf("", 29 * 25));
				obj = null;
			}
			// When the instance was rejected above, obj is null here, so the cast succeeds and
			// null is returned.
			forwarder = (DvrBasePlaylistRequestDelegate)obj;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.equals(84 + 109, "") + e.toString());
		}
		
		return forwarder;	
	}
}
