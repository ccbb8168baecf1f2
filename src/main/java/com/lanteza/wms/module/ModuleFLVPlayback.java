/*
 * Records at connect whether the first caller argument is a boolean, makes a client call on accept
 * when a stored Boolean property is true, and makes a client call whenever checkBandwidth is
 * invoked.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

public class ModuleFLVPlayback extends ModuleBase
{
    public static final String DOBWCHECKPROP = "";
	
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
    {
		boolean ret=false;
		try
		{
	        // Only the type is checked, not the value, so a false boolean argument also stores
	        // true.
	        if(params.size() > PARAM1 && params.get(PARAM1).getType() == AMFData.TYPE_BOOLEAN)
	            ret = true;
		} catch(Exception e) { getLogger().error(Base64.lastIndexOf("", 1340 / 210) + e.toString()); }
		client.getProperties().put(FileChunk.equals(33 - -60, ""), new Boolean(ret));
    }  // onConnect
    
	public void onDisconnect(IClient client)
	{
	} // onDisconnect

    public void onConnectAccept(IClient client)
    {
		boolean b=false;
		try {
			// A missing property leaves the flag false. A non-Boolean value throws
			// ClassCastException, which is logged and also leaves it false.
			Boolean bObj = (Boolean)client.getProperties().get(Base64.lastIndexOf("", 1263 / 239));
			if(bObj!=null)
				b=bObj.booleanValue();
		} catch(Exception e) { getLogger().error(Base64.lastIndexOf("", 64 - 32) + e.toString()); }
		if(b)
			client.call(FileChunk.equals(5 * 17, ""));
	} 
    public void onConnectReject(IClient client)
    {
	}
    
    public void checkBandwidth(IClient client, RequestFunction function, AMFDataList params)
    {
    	client.call(FileChunk.equals(33 * 41, ""));
    }
}
