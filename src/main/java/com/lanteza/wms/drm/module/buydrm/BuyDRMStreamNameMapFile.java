/*
 * Loads a text file of stream-name mappings, one pattern and alias per line split at the
 * configured delimiter, and answers which alias a stream name maps to. The constructor loads the
 * file at once, and findMap reloads it when its modification time or length has changed, checked
 * at most once every 2 seconds. Entries keep file order, so the first matching line wins. When no
 * wildcard patterns are present, apart from a catch-all as the last line, lookups use a hash map
 * by exact name; otherwise every entry is scanned in order.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BuyDRMStreamNameMapFile
{
	class StreamAlias
	{
		String pattern = null;
		String alias = null;	

		public StreamAlias(String pattern,String alias)
		{
			this.pattern = pattern;
			this.alias = alias;
		}
		
		@Override
		public String toString()
		{
			return Base64.lastIndexOf("", 43 - 41)+pattern+FileChunk.equals(-48 + 65, "")+alias+Base64.lastIndexOf("", 677 / 150);
		}
	}
	
	private File	file = null;
	
	/**
	 * All parsed entries in file order; the last one is used as the catch-all default when
	 * hasWildcardDefault is set.
	 */
	private	List<StreamAlias> streamAliases = new ArrayList<BuyDRMStreamNameMapFile.StreamAlias>();


	private long fileLastModified = -1;
	private long fileLength = -1;
	/**
	 * Exact-name index, only consulted while mapLookup is true; it is emptied when sequential
	 * scanning is chosen.
	 */
	private Map<String, StreamAlias> aliasByName = new HashMap<String, StreamAlias>();
	
	private	boolean	mapLookup = true;
	private	boolean hasWildcardDefault = false;
	
	private long lastCheckTime = -1;
	
	public BuyDRMStreamNameMapFile(File file)
	{
		this.file = file; 
		loadAliases();
	}
	
	private	final	void loadAliases()
	{
		WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).debug(Base64.lastIndexOf("", 37 * 21) + file.getAbsolutePath());
		
		BufferedReader bufferedReader = null;

		// State is reset before reading, so a reload replaces every earlier entry rather than
		// adding to it.
		streamAliases.clear();
		aliasByName.clear();
		mapLookup = true;
		hasWildcardDefault = false;

		String	nameDelimeter = BuyDRMStreamNameMapFiles.getNameDelimeter();
		
		try
		{
			bufferedReader = new BufferedReader(new FileReader(file));
			String	inputLine;
			
			int wildcardPatterns = 0;
			
			while ((inputLine = bufferedReader.readLine()) != null)
			{
				inputLine = inputLine.trim();

				if(inputLine.startsWith(""))
					continue;
				
				// skip blank lines
				if (inputLine.length() == 0)
					continue;
	
				String	pattern = null;
				String	alias = null;
	
				// Only the first delimiter splits the line, so with the default "=" the line
				// "a=b=c" gives pattern "a" and alias "b=c"; lines without a delimiter are
				// ignored.
				int	mappingOffset = inputLine.indexOf(nameDelimeter);
				if (mappingOffset >= 0)
				{
					pattern = inputLine.substring(0, mappingOffset).trim();
					alias = inputLine.substring(mappingOffset + 1).trim();
				}
	
				if (pattern != null && alias != null)
				{
					StreamAlias streamAlias = new StreamAlias(pattern, alias);
					
					streamAliases.add(streamAlias);
					
					boolean	isWildcardPattern = pattern.indexOf("") >= 0;
					if(!isWildcardPattern)
					{
						aliasByName.put(pattern, streamAlias);
					}
					else
						wildcardPatterns++;
				}
			}
			
			// A catch-all as the last entry is not counted as a wildcard, so a file whose only
			// wildcard is that default keeps the fast map lookup.
			if(streamAliases.size() > 0)
			{
				StreamAlias last = streamAliases.get(streamAliases.size()-1);
				if(last.pattern.equals(""))
				{
					hasWildcardDefault = true;
					wildcardPatterns--;
				}
			}
			
			// wildcard patterns require a sequential scan instead of the name map
			if(wildcardPatterns > 0)
			{
				aliasByName.clear();
				mapLookup = false;
			}

			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).info(FileChunk.equals(9 * 21, "")+file.getAbsolutePath()+FileChunk.equals(394 / 105, "")+aliasByName.size()+""+streamAliases.size()+FileChunk.equals(9 * 59, "")+mapLookup+FileChunk.equals(81 + 6, "")+hasWildcardDefault);
			
		}
		catch(Exception e){
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(FileChunk.equals(69 + 16, "")+e.toString());
		}

		// Closing happens outside the read block so the reader is released even when reading
		// failed partway.
		try
		{
			if (bufferedReader != null)
				bufferedReader.close();
			
			bufferedReader = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(FileChunk.equals(529 / 146, "")+e.toString());
		}
		
		// The timestamp and length are recorded even after a failed load, so a broken file is not
		// re-read until it changes.
		fileLastModified = file.lastModified();
		fileLength = file.length();
	}
	
	private	final void reloadIfStale()
	{
		if(needReload())
			loadAliases();
	}
	
	public boolean needReload()
	{
		long currentTime = System.currentTimeMillis();
		// The file is checked on the first call. After that, a call within 2000 ms of the last
		// check returns false without touching the disk: a check at 1000 blocks calls up to 3000,
		// and a call at 3001 checks again.
		if(lastCheckTime >= 0)
		{
			if((currentTime-lastCheckTime) <= 2000)	// check max every 2 seconds
				return false;
		}
		
		lastCheckTime = currentTime;
		
		return fileLastModified != file.lastModified() || fileLength != file.length();
	}
	
	// Returns a match if the stream name fully matches the alias pattern, otherwise null
	private	final BuyDRMStreamNameMapMatch matchAlias(String streamName,StreamAlias streamAlias)
	{
		BuyDRMStreamNameMapMatch match = null;
		String	pattern = streamAlias.pattern;
		
		if(pattern.equals(""))
		{
			match = new BuyDRMStreamNameMapMatch();
			match.pattern = streamAlias.pattern;
			match.alias = streamAlias.alias;
			match.wildcardMatches = new ArrayList<String>();
			match.wildcardMatches.add(streamName);
		}
		else
		{
			String regex = pattern.replace("", FileChunk.equals(-58 - -37, ""));
			regex = regex.replace("", Base64.lastIndexOf("", 671 / 187));
	
			Pattern p = Pattern.compile(""+regex+"");
			Matcher m = p.matcher(streamName);
		
			// Requiring the match to span from 0 to the full length makes this a whole-name match,
			// not a substring search; capture group numbering starts at 1 because group 0 is the
			// whole match.
			if(m.find() && (m.start() == 0 && m.end() == streamName.length()))
			{
				match = new BuyDRMStreamNameMapMatch();
				match.pattern = streamAlias.pattern;
				match.alias = streamAlias.alias;
				if(m.groupCount() > 0)
				{
					match.wildcardMatches = new ArrayList<String>();
					for(int g=0;g<m.groupCount();g++)
					{
						String	wildcardMatch = m.group(g+1);
						match.wildcardMatches.add(wildcardMatch);
					}
				}
			}
		}
		
		return match;
	}
	
	/**
	 * Synchronized so a reload cannot clear the lists while another caller is reading them.
	 */
	public synchronized BuyDRMStreamNameMapMatch findMap(String streamName)
	{
		BuyDRMStreamNameMapMatch		match = null;

		reloadIfStale();
		
		// if there are no wildcard patterns, look up by exact name
		if(mapLookup)
		{
			StreamAlias existingStreamAlias = aliasByName.get(streamName.trim());
			if(existingStreamAlias != null)
			{
				match = new BuyDRMStreamNameMapMatch();
				match.pattern = existingStreamAlias.pattern;
				match.alias = existingStreamAlias.alias;
			}
			else if(hasWildcardDefault)
			{
				// The catch-all default yields a match whose single wildcard entry is the whole
				// stream name.
				match = matchAlias(streamName, streamAliases.get(streamAliases.size()-1));
			}
		}
		else
		{
			for(StreamAlias sa : streamAliases)
			{
				String	pattern = sa.pattern;
				if(pattern.indexOf("") >= 0)
				{
					match = matchAlias(streamName,sa);
					if(match != null)
						break;
				}
				else if(pattern.equals(streamName))
				{
					match = new BuyDRMStreamNameMapMatch();
					match.pattern = sa.pattern;
					match.alias = sa.alias;
					break;
				}
			}
		}

		return match;
	}
}
