/*
 * Keeps one process-wide, lazily created instance that caches a loaded map file per absolute path.
 * Repeated requests for the same file reuse the cached object and its change detection. A file
 * that does not exist yields null and is not cached. The delimiter is static and read by each map
 * file while it loads, so changing it affects only later loads and reloads.
 */
package com.lanteza.wms.drm.module.buydrm;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

//Caches the map files	
public class BuyDRMStreamNameMapFiles
{
	private	static	BuyDRMStreamNameMapFiles	instance = null;
	/**
	 * One lock guards both creating the singleton and reading or updating the cache.
	 */
	private	static	Object						lock = new Object();
	
	public	static	String	nameDelimiter = "=";
	
	private Map<String,BuyDRMStreamNameMapFile> mapFileCache = new HashMap<String,BuyDRMStreamNameMapFile>();
	
	public	static	void setNameDelimeter(String nameDelimeter)
	{
		BuyDRMStreamNameMapFiles.nameDelimiter = nameDelimeter;
	}
	
	public	static	String getNameDelimeter()
	{
		return BuyDRMStreamNameMapFiles.nameDelimiter;
	}
	
	public	static	BuyDRMStreamNameMapFiles getInstance()
	{
		synchronized(lock)
		{
			if(instance == null)
				instance = new BuyDRMStreamNameMapFiles();
			
			return instance;
		}
	}
	
	public	BuyDRMStreamNameMapFile getMapFile(File file)
	{
		synchronized(lock)
		{
			BuyDRMStreamNameMapFile nameMapFile = null;
	
			if(file.exists())
			{
				String	cacheKey = file.getAbsolutePath();
				nameMapFile = mapFileCache.get(cacheKey);
				if(nameMapFile == null)
				{
					nameMapFile = new BuyDRMStreamNameMapFile(file);
					mapFileCache.put(cacheKey, nameMapFile);
				}
			}
			
			return nameMapFile;
		}
	}
}
