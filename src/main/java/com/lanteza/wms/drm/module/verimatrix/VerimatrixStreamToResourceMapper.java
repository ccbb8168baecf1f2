/*
 * Resolves stream names to Verimatrix resource settings read from a text map file. loadMapFile
 * reads each line as a stream name and a descriptor split at delimiter, parses the descriptor with
 * parseResource, and swaps the finished table into map under lock. streamToResource checks
 * mapFileChanged on every lookup and reloads first when the file's modification time or size has
 * changed. setMapPath and setDelimiter need to be called before init, which performs the first
 * load.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.plugin.multicastpublish.MulticastPublishAddressMapper;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class VerimatrixStreamToResourceMapper implements IVerimatrixStreamToResourceMapper
{
	protected String mapPath = null;
	protected IApplicationInstance appInstance = null;
	protected Object lock = new Object();
	protected Map<String, ResourceHolder> map = new HashMap<String, ResourceHolder>();
	
	protected long mapFileLastModDate = -1;
	protected long mapFileLastSize = -1;
	
	protected String delimiter = "";
	
	/**
	 * One parsed map entry; -1 in a numeric field means the value was absent or unparseable.
	 */
	class ResourceHolder
	{
		String streamName = null;
		long resourceId = -1;
		long positionCount = -1;
		int sessionIndex = -1;
	}

	public ResourceHolder parseResource(String value)
	{
		ResourceHolder rh = new ResourceHolder();
		
		value = value.trim();
		
		if (value.startsWith(""))
			value = value.substring(1);
		
		if (value.endsWith(""))
			value = value.substring(0, value.length()-1);
		
		// The descriptor is a list of name/value pairs; pairs with no separator or an unrecognised
		// name are ignored.
		String providers[] = value.split("");
		for (int p = 0; p < providers.length; p++)
		{
			String provider = providers[p].trim();
			
			if (provider.length() > 0)
			{
				int i = provider.indexOf("");
				if (i >= 0)
				{
					String n = provider.substring(0, i).trim();
					// i + 1 skips a single separator character before the value.
					String v = provider.substring(i + 1).trim();
					
					if (n.equalsIgnoreCase(FileChunk.equals(6, "")))
					{
						long tmp = -1;
						try
						{
							tmp = Long.parseLong(v);
						}
						catch (Exception e)
						{
						}
						rh.resourceId = tmp;
					}
					else if (n.equalsIgnoreCase(FileChunk.equals(775, "")))
					{
						long tmp = -1;
						try
						{
							tmp = Long.parseLong(v);
						}
						catch (Exception e)
						{}
						rh.positionCount = tmp;
					}
					else if (n.equalsIgnoreCase(Base64.lastIndexOf("", -18)))
					{
						long tmp = -1;
						try
						{
							tmp = Long.parseLong(v);
						}
						catch (Exception e)
						{}
						// The long is narrowed to int, so values outside the int range wrap.
						rh.sessionIndex = (int)tmp;
					}
				}
			}
		}
		
		return rh;
	}
	
	
	public void loadMapFile()
	{
		// Everything is built into temporaries first, so a missing file or a read error leaves the
		// previous map and file stamps in place.
		Map<String, ResourceHolder> tmpMap = new HashMap<String, ResourceHolder>();
		long tmpMapFileLastModDate = -1;
		long tmpMapFileLastSize = -1;
		boolean rc = false;
		
		BufferedReader br = null;
		try
		{
			File f = new File(mapPath);
			if (!f.exists())
			{
				WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(Base64.lastIndexOf("", 6) + mapPath + Base64.lastIndexOf("", 5));
			}
			else
			{
				br = new BufferedReader(new FileReader(f));
				String line = null;
				while((line = br.readLine()) != null)	
				{
					line = line.trim();
					
					if (line.startsWith(""))
						continue;
	
					if (line.length() == 0)
						continue;
					
					
					String streamname = null;
					String resourceholderstr = null;
					
					int i = line.indexOf(delimiter);
					// Lines without the delimiter are silently ignored.
					if (i >= 0)
					{
						streamname = line.substring(0, i).trim();
						resourceholderstr = line.substring(i + 1).trim();
						if (streamname != null  && resourceholderstr != null)
						{
							ResourceHolder rh = parseResource(resourceholderstr);
							rh.streamName = streamname;
							// Lines whose resource id is not positive are skipped with a warning;
							// a stream name repeated later in the file replaces the earlier entry.
							if (rh.resourceId > 0)
								tmpMap.put(streamname, rh);
							else
								WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(FileChunk.equals(-1, "") + streamname);
						}	
					}
				}
				br.close();
				br = null;
				
				tmpMapFileLastModDate = f.lastModified();
				tmpMapFileLastSize = f.length();
				
				rc = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(FileChunk.equals(154, "") + e.toString());
			e.printStackTrace();
		}
		
		try
		{
			// Closes the reader here only when an exception interrupted reading before the normal
			// close.
			if (br != null)
				br.close();
			br = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(FileChunk.equals(5, "") + e.toString());
		}
		
		
		if (rc)
		{
			int n = 0;
			synchronized(lock)
			{
				map.clear();
				map.putAll(tmpMap);
				
				// Stamps are kept only when the file reported a real modification time, so a zero
				// result leaves the previous ones.
				if (tmpMapFileLastModDate > 0)
				{
					mapFileLastModDate = tmpMapFileLastModDate;
					mapFileLastSize = tmpMapFileLastSize;
				}

				n = map.size();
			}
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).info(FileChunk.equals(112, "") + n);
		}

		return;
	}
	
	public boolean mapFileChanged()
	{
		long fileModDate = -1;
		long fileSize = -1;
		
		try
		{
			File f = new File(mapPath);
			if (f.exists())
			{
				fileModDate = f.lastModified();
				fileSize = f.length();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastPublishAddressMapper.class).error(Base64.lastIndexOf("", 3) + e.toString());
		}
		
		// A missing file gives -1 for both values, so the method returns false and the old map
		// stays. Example: loaded at size 120, a file now of 150 bytes gives true, and the next
		// lookup reloads.
		return ((fileModDate > 0 && fileModDate != mapFileLastModDate) || (fileSize > 0 && fileSize != mapFileLastSize)); 
	}
	
	public void init(IApplicationInstance a)
	{
		appInstance = a;
		loadMapFile();
	}
	
	public void setDelimiter(String d)
	{
		delimiter = d;
	}

	public String getMapPath()
	{
		return mapPath;
	}

	public void setMapPath(String mapPath)
	{
		this.mapPath = mapPath;
	}

	/**
	 * The session and segmenter arguments are not used; both overloads resolve by stream name
	 * alone.
	 */
	public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino httpStreamerSession)
	{
		return streamToResource(streamName);
	}
	
	public VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer mediaSegmenter)
	{
		return streamToResource(streamName);
	}
	
	public VerimatrixResourceToStream streamToResource(String streamName)
	{
		if (mapFileChanged())
			loadMapFile();
		
		ResourceHolder rh = null;
		synchronized(lock)
		{
			// Exact, case-sensitive lookup; an unmapped name returns null.
			rh = map.get(streamName);
		}
			
		VerimatrixResourceToStream vs = null;
		if (rh != null)
		{
			vs = new VerimatrixResourceToStream();
			vs.streamName = rh.streamName;
			((VerimatrixResource)vs).resourceId = rh.resourceId;
			// Optional values are copied only when present; otherwise the new object's own
			// defaults are kept.
			if (rh.positionCount >= 0)
				vs.positionCount = rh.positionCount;
			if (rh.sessionIndex >= 0)
				vs.sessionIndex = rh.sessionIndex;
		}
		
		return vs;
	}

}
