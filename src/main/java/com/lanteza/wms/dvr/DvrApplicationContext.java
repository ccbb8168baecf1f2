/*
 * Holds mutable per-application DVR settings: storage directory, store name, archive strategy,
 * window duration and repeater chunk origin URL. It is tied to the application instance passed at
 * construction. The setters store values as given, with no checks.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;

public class DvrApplicationContext
{
	/**
	 * Set only by the constructor; no accessor for it appears in this class.
	 */
	private IApplicationInstance applicationInstance = null;
	
	/**
	 * Storage directory and archive strategy default to empty strings, while store name and origin
	 * URL stay null until set.
	 */
	private String storageDir = "";
	private String archiveStrategy = "";
	/**
	 * Stays 0 until setWindowDuration is called.
	 */
	private int windowDuration = 0;
	
	private String repeaterChunkOriginUrl;

	private String storeName = null;

	public DvrApplicationContext(IApplicationInstance applicationInstance)
	{
		this.applicationInstance = applicationInstance;
	}

	public String getStorageDir()
	{
		return storageDir;
	}

	public void setStorageDir(String storageDir)
	{
		this.storageDir = storageDir;
	}

	public String getStoreName()
	{
		return storeName;
	}

	public void setStoreName(String storeName)
	{
		this.storeName = storeName;
	}

	public String getArchiveStrategy()
	{
		return archiveStrategy;
	}

	public void setArchiveStrategy(String archiveStrategy)
	{
		this.archiveStrategy = archiveStrategy;
	}

	public int getWindowDuration()
	{
		return windowDuration;
	}

	public void setWindowDuration(int windowDuration)
	{
		this.windowDuration = windowDuration;
	}
	
	public String getRepeaterChunkOriginUrl()
	{
		return repeaterChunkOriginUrl;
	}

	public void setRepeaterChunkOriginUrl(String repeaterChunkOriginUrl)
	{
		this.repeaterChunkOriginUrl = repeaterChunkOriginUrl;
	}
	
	public String toString()
	{
		// Formats the five settings in a fixed order; unset store name or origin URL values are
		// passed to the format as null.
		return String.format(FileChunk.equals(-12+27,""), storeName,storageDir,archiveStrategy,windowDuration,repeaterChunkOriginUrl);
	}
}
