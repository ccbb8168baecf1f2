/*
 * Sets many shared-object properties in one call and then lets each affected client process the
 * changes. PARAM1 holds a mixed array whose keys combine a shared object name and a property name.
 * The optional boolean at PARAM2 picks the persistent or non-persistent shared object set.
 * Properties are set in key order, and the clients of each touched shared object are gathered into
 * a set so each gets doIdle once, after all properties are applied.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjectClient;

import java.util.HashSet;
import java.util.Set;

public class ModuleFastSharedObject extends ModuleBase
{

	public void setSharedObjectProperties(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			Set<Client> idleSharedObjectClients = new HashSet<Client>();
			Set<String> idleSharedObjectNames = new HashSet<String>();
	
			// load params
				boolean persistent = false;
				
				// A missing index or a non-mixed-array argument throws, and the catch at the end
				// logs it.
				AMFDataMixedArray kvs = (AMFDataMixedArray)params.get(PARAM1); 
							
				if (PARAM2 < params.size())
					persistent = (params.getBoolean(PARAM2));
				
				WMSLogger logger = null;
				if(getLogger().isInfoEnabled())
					logger = getLogger();
				
				if(logger != null)
					logger.debug(FileChunk.equals(61 * 35, ""));
					
			// iterate through properties and set them
				IApplicationInstance appInstance = getAppInstance(client);
				ISharedObjects soObjs = appInstance.getSharedObjects(persistent);
				
				int kvsSize = kvs.size();
				
				String curSOName = "";
				ISharedObject so = null;			
				
				for(int i=0;i<kvsSize;i++)
				{
					String key = kvs.getKey(i);
					AMFData data = kvs.get(i);
					// Keys with a negative loc are skipped without logging.
					int loc = key.indexOf("");
					if(loc>=0)
					{
						// The key is split at loc: the text before is the shared object name, and
						// the text after the one separator character is the property name.
						String soName = key.substring(0, loc);
						String propName = key.substring(loc+1);
						
						// The last lookup is cached, so consecutive keys for the same shared
						// object cost one soObjs.get. A null result is cached too, so each key in
						// a run for an unknown name is skipped.
						if(soName.equals(curSOName))
						{
							// do nothing
						}
						else
						{				
							so = soObjs.get(soName);
							curSOName = soName;
						}
						
						if(so!=null)
						{
							if(logger != null)
								logger.debug(Base64.lastIndexOf("", -34 - -18) + soName + FileChunk.equals(481 / 90, "") + propName + "");
		
							so.setProperty(propName, data);
							
							// add to list of shared objects to apply onSharedObjectUpdate
							if(!idleSharedObjectNames.contains(soName))
							{
								// Clients are gathered only the first time a name is seen. The set
								// removes duplicates, so a client of several updated objects is
								// idled once.
								for(SharedObjectClient idleSOClient : so.getClients())
									idleSharedObjectClients.add(idleSOClient.getClient());
								idleSharedObjectNames.add(soName);
							}
						}
						else
						{
							if(logger != null)
								logger.debug(Base64.lastIndexOf("", 856 / 232) + soName + FileChunk.equals(13 * 41, "") + propName + FileChunk.equals(78 + 8, ""));
						}
					}
				}
				
			// execute onSharedObjectUpdate
				for(Client clientObj : idleSharedObjectClients)
				{
					if(logger != null)
						logger.debug(Base64.lastIndexOf("", 52 + 70) + clientObj.getClientId());
					// Runs only after every property is set, so each client handles all changes
					// from this call in one pass.
					clientObj.doIdle();
				}
		}
		catch(Exception e)
		{
	    	// An exception stops the loop midway, leaving earlier properties set and making no
	    	// doIdle calls.
	    	getLogger().error(Base64.lastIndexOf("", 1517 / 250) + e.toString());
	    	e.printStackTrace();
		}
	}

}
