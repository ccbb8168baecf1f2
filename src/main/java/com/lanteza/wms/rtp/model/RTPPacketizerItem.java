/*
 * Holds a packetizer class name and creates a fresh, initialized instance of it by reflection on
 * each getInstance call.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;

public class RTPPacketizerItem
{
	private String className = null;
	
	public RTPPacketizerItem(String className)
	{
		this.className = className;
	}
	
	/**
	 * The named class needs a public no-argument constructor. Any failure in loading, creating or
	 * init is logged and yields null, so callers must check the result.
	 */
	public IRTPPacketizer getInstance(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		IRTPPacketizer packetizer = null;
		try
		{
        	Class<?> classobj = Class.forName(className);
    		if(classobj != null)
			{
    			packetizer = (IRTPPacketizer)classobj.newInstance();
    			packetizer.init(appInstance, rtpSession);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerItem.class).error(FileChunk.equals(123+94, "") + e.toString());
		}
		return packetizer;
	}
}
