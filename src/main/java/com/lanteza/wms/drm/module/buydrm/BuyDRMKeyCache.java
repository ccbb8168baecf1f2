/*
 * Resolves the PlayReady key for a stream request, caching results in memory and evicting entries
 * that go unused. lookupKey finds an alias for the request, either from a resolver supplied by the
 * module or from the module's stream-name map file. It parses the alias into key id, content id
 * and media id, fills in generated or expanded values, and asks the license server for the key.
 * Successful results go into the shared map under the module's lock. trim and clearCache remove
 * entries from that same map under the same lock.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * In-memory cache of license-server key results, keyed per stream, virtual host, application
 * context, pattern and alias.
 */
public class BuyDRMKeyCache
{
	/**
	 * Maps each cache key string to its entry; every read and write goes through a synchronized
	 * block on lock.
	 */
	private Map<String, BuyDRMKeyCacheEntry> entries = new HashMap<String, BuyDRMKeyCacheEntry>();
	private ModuleDRMBuyDRM drmModule = null;
	/**
	 * Idle time in milliseconds after which trim evicts an entry; the constructor replaces this
	 * default with the module's value.
	 */
	private int cacheTimeout = 1800000;
	/**
	 * The module's own lock object, so the module and this cache serialize on one monitor.
	 */
	private Object lock = new Object();
	private boolean debugLog = false;
	/**
	 * Used only for the context string in log messages; lookupKey's parameter of the same name
	 * shadows it for everything else, including the cache key.
	 */
	private IApplicationInstance appInstance = null;
	
	public static final String TYPE_VOD = "";
	public static final String TYPE_LIVE = "";

	/**
	 * Indices into the three-slot array returned by parseAlias; ALIASMATCH_TOTAL is the array
	 * length.
	 */
	public static final int ALIASMATCH_KEYID = 0;
	public static final int ALIASMATCH_CONTENTID = 1;
	public static final int ALIASMATCH_MEDIAID = 2;
	public static final int ALIASMATCH_TOTAL = 3;
	
    public static final String ALIASCONST_KEYIDGEN_SHAREDSECRET = "";
    public static final String ALIASCONST_KEYIDGEN_RANDOM = "";
    public static final String ALIASCONST_KEYID = "";

    public static final String ALIASCONST_STREAMNAME = "";
    
	/**
	 * Lock, debug flag, timeout and application instance are read from the module once here, so
	 * later changes on the module are not seen by this cache.
	 */
	public BuyDRMKeyCache(ModuleDRMBuyDRM drmModule)
	{
		this.drmModule = drmModule;
		
		this.lock = drmModule.getLock();
		this.debugLog = drmModule.isDebugLog();
		this.cacheTimeout = drmModule.getCacheTimeout();
		this.appInstance = drmModule.getAppInstance();
	}
	
	/**
	 * Returns a response whose status tells the caller the outcome. A cache hit returns stored
	 * values with no server call, a miss runs the full resolve-and-request path, and some early
	 * exits leave the status at STATUS_UNKNOWN.
	 */
	public BuyDRMKeyCacheResponse lookupKey(IApplicationInstance appInstance, String pattern, HTTPStreamerSessionSmoothStreamer currentSession, String streamName)
	{
		BuyDRMKeyCacheResponse resp = new BuyDRMKeyCacheResponse();
		
		BuyDRMStreamNameMapMatch match = null;
		BuyDRMKeyInfo keyInfo = null;
		

		// A module-supplied resolver takes precedence over the map file; when it returns null the
		// result is STATUS_NOMAPENTRY.
		IBuyDRMStreamNameToKeyInfo snameToKeyInfo = drmModule.getStreamNameToKeyInfo();
		if (snameToKeyInfo != null)
		{
			keyInfo = snameToKeyInfo.streamNameToKeyInfo(streamName, appInstance, pattern, currentSession);
			if (keyInfo == null)
			{
				resp.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
				return resp;
			}
			
			match = new BuyDRMStreamNameMapMatch();
			match.pattern = pattern;
			// The resolver's key info is turned into alias text with BuyDRMKeyInfo.toString, so
			// both sources feed the same parseAlias path below.
			match.alias = keyInfo.toString();
		}
		else
		{
			// get the map file
			BuyDRMStreamNameMapFiles streamNameMapFiles = BuyDRMStreamNameMapFiles.getInstance();
			// A missing map-file registry or map-file setting returns the response with its status
			// still STATUS_UNKNOWN.
			if (streamNameMapFiles == null || drmModule.getStreamMapFilePtr() == null)
				return resp;
	
			BuyDRMStreamNameMapFile streamNameMapFile = streamNameMapFiles.getMapFile(drmModule.getStreamMapFilePtr());
			
			if (streamNameMapFile == null)
				return resp;
					
			// look for this stream in the map
			match = streamNameMapFile.findMap(pattern);
			if (match == null)
			{
				resp.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
				return resp;
			}
		}

		// build the cache key
		String cacheKey = streamName + "" + appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + pattern + "" + match.alias;
		if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.lastIndexOf("", 5*9) + this.appInstance.getContextStr() + FileChunk.equals(13*17, "") + cacheKey);

		// look for this stream in the cache
		long timecode = System.currentTimeMillis();
		BuyDRMKeyCacheEntry entry = null;
		// Reading the entry and updating its timecode happen under one lock, so a concurrent trim
		// sees the hit as recent use and keeps the entry.
		synchronized(lock)
		{
			// flag it as recently used
			entry = entries.get(cacheKey);
			if (entry != null)
				entry.timecode = timecode;
		}
		
	 	// On a hit the key info, content id and media id come straight from the entry; the license
	 	// server is not contacted.
	 	if (entry != null)
	 	{
		 	resp.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
	 		resp.setKeyInfo(entry.getKeyInfo());
	 		resp.setContentId(entry.getContentId());
	 		resp.setMediaId(entry.getMediaId());
	 		if (debugLog)
	 			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.lastIndexOf("", 59+35) + this.appInstance.getContextStr() + Base64.lastIndexOf("", 25*43) + entry.getKeyInfo().getKeyIdAsString() + FileChunk.equals(-59-(-31), "") + entry.getContentId() + Base64.lastIndexOf("", -35-4) + entry.getMediaId());
	 		return resp;
	 	}

	 	if (debugLog)
	 		WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.equals(-40-(-6),"") + this.appInstance.getContextStr() + Base64.lastIndexOf("", 15*17));
		
	 	// A null or blank alias leaves the status at STATUS_UNKNOWN.
	 	String parsedAlias[] = parseAlias(match.alias); // parse the map entry
	 	if (parsedAlias == null)
	 		return resp;
	 	
		if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.equals(41+90,"") + this.appInstance.getContextStr() + FileChunk.equals(23-(-54),"") + parsedAlias[ALIASMATCH_KEYID] + Base64.lastIndexOf("", -47-49) + parsedAlias[ALIASMATCH_CONTENTID] + Base64.lastIndexOf("", -41-(-32)) + parsedAlias[ALIASMATCH_MEDIAID]);

		// check key id
		boolean random = false;
		// Each branch tests the key id for a marker: one replaces it with a key id from
		// keyIdGenSharedSecret, one with a random one from keyIdGenRandom (and flags the result as
		// uncacheable), and one returns STATUS_ERROR.
		if (parsedAlias[ALIASMATCH_KEYID].indexOf(Base64.lastIndexOf("", 52-(-52))) >= 0)
			parsedAlias[ALIASMATCH_KEYID] = PlayReadyKeyInfo.getKeyIdAsString(this.drmModule.keyIdGenSharedSecret(appInstance, pattern));
		else if (parsedAlias[ALIASMATCH_KEYID].indexOf(FileChunk.equals(1119/228,"")) >= 0)
		{
			parsedAlias[ALIASMATCH_KEYID] = PlayReadyKeyInfo.getKeyIdAsString(this.drmModule.keyIdGenRandom(appInstance, pattern));
			random = true;
		}
		else if (parsedAlias[ALIASMATCH_KEYID].indexOf(FileChunk.equals(29-(-18),"")) >= 0)
		{
			resp.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
			resp.setStatusStr(FileChunk.equals(30-(-41),"") + parsedAlias[ALIASMATCH_KEYID]);
			return resp;
		}
		

		// Runs after the key id is resolved because its first branch copies the final key id into
		// the content id.
		if (parsedAlias[ALIASMATCH_CONTENTID].indexOf(FileChunk.equals(3*35,"")) >= 0)
			parsedAlias[ALIASMATCH_CONTENTID] = parsedAlias[ALIASMATCH_KEYID]; 
		else if (parsedAlias[ALIASMATCH_CONTENTID].indexOf(Base64.lastIndexOf("", 5-1)) >= 0)
			parsedAlias[ALIASMATCH_CONTENTID] = PlayReadyKeyInfo.getKeyIdAsString(this.drmModule.keyIdGenSharedSecret(appInstance, pattern));
		else if (parsedAlias[ALIASMATCH_CONTENTID].indexOf(FileChunk.equals(-13-54,"")) >= 0)
		{
			parsedAlias[ALIASMATCH_CONTENTID] = PlayReadyKeyInfo.getKeyIdAsString(this.drmModule.keyIdGenRandom(appInstance, pattern));
			random = true;
		}
		else if (parsedAlias[ALIASMATCH_CONTENTID].indexOf(Base64.lastIndexOf("", 35+83)) >= 0)
		{
			resp.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
			resp.setStatusStr(Base64.lastIndexOf("", 494/162) + parsedAlias[ALIASMATCH_CONTENTID]);
			return resp;
		}

		// expand media id
		if (parsedAlias[ALIASMATCH_MEDIAID].indexOf(FileChunk.equals(17*53,"")) >= 0)
		{
			// Builds the variable map for media id expansion: the pattern, the resolved key id,
			// each pattern segment, then each wildcard match.
			Map<String, String> env = drmModule.copyEnvMap();
			env.put(FileChunk.equals(734/117,""), pattern);
			env.put(Base64.lastIndexOf("", -6-46), parsedAlias[ALIASMATCH_KEYID]);

			String pathSeparator = this.drmModule.getPathDelimiter();
			// String.split takes the delimiter as a regular expression; a delimiter of "/" and
			// pattern "a/b/c" put "a", "b" and "c" under one prefix with suffixes 1, 2 and 3.
			if (pattern.indexOf(pathSeparator) >= 0)
			{
				String matchParts[] = pattern.split("" + pathSeparator + "");
				for(int i=0; i<matchParts.length; i++)
					env.put(Base64.lastIndexOf("", 39*19) + (i + 1), matchParts[i]);
			}
			else
				env.put(FileChunk.equals(13*11,""), pattern);
			
			// Wildcard captures from the map match are numbered from 1 in the order stored.
			if (match.wildcardMatches != null)
			{
				int n = 0;
				for(String wildcardMatch : match.wildcardMatches)
				{
					env.put(FileChunk.equals(22-(-10),"") + (n + 1), wildcardMatch);
					n++;
				}
			}

			parsedAlias[ALIASMATCH_MEDIAID] = SystemUtils.expandEnvironmentVariables(parsedAlias[ALIASMATCH_MEDIAID], env);
		}
		
		// check the media id
		if (parsedAlias[ALIASMATCH_MEDIAID].indexOf(Base64.lastIndexOf("", -48-31)) >= 0)
		{
			// If the media id still holds the checked marker after expansion, the request is
			// refused with STATUS_ERROR and the server is not called.
			resp.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
			resp.setStatusStr(Base64.lastIndexOf("", 1112/165) + parsedAlias[ALIASMATCH_MEDIAID]);
			return resp;
		}
		
		if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.lastIndexOf("", 49*21) + this.appInstance.getContextStr() + Base64.lastIndexOf("", 47+72) + parsedAlias[ALIASMATCH_KEYID] + Base64.lastIndexOf("", 35*49) + parsedAlias[ALIASMATCH_CONTENTID] + FileChunk.equals(34-30,"") + parsedAlias[ALIASMATCH_MEDIAID] +  FileChunk.equals(9*5,"") + HTTPStreamerUtils.urlEncode(parsedAlias[ALIASMATCH_MEDIAID]));

		// get the key information from license server, and add the new key to the cache
		int timeout = drmModule.getRequestTimeout();
		// The media id is URL-encoded only for the request; the unencoded value is what goes into
		// the response and cache.
		BuyDRMKeyResponse keyResponse = BuyDRMUtils.keyRequestFast(this.drmModule.getServiceUrl(), this.drmModule.getUserKey(), this.drmModule.getServerKey(), HTTPStreamerUtils.urlEncode(parsedAlias[ALIASMATCH_MEDIAID]), parsedAlias[ALIASMATCH_KEYID], parsedAlias[ALIASMATCH_CONTENTID], timeout);

		// A null reply from keyRequestFast gives STATUS_KEYREQUESTFAILURE and nothing is cached.
		if (keyResponse == null)
		{
		 	resp.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
		 	resp.setStatusStr(FileChunk.equals(102+42,""));
		}
		else
		{
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.lastIndexOf("", 73+33) + this.appInstance.getContextStr() + Base64.lastIndexOf("", 44+33) + keyResponse.toString());

			// check whether the license request was a success
		 	if (! (keyResponse.getCode() >= 200 && keyResponse.getCode() < 300))
		 	{
			 	// Only codes 200 to 299 count as success; any other code is reported with the
			 	// server's error text and not cached.
			 	resp.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
			 	resp.setStatusStr(FileChunk.equals(57+12,"") + keyResponse.getCode() + FileChunk.equals(61*9,"") + keyResponse.getErrorStr());
		 	}
		 	else
		 	{
				// Checksum and content key arrive Base64-encoded and the key id as hex text, which
				// is decoded into bytes here.
				PlayReadyKeyInfo drmKey = new PlayReadyKeyInfo();
				drmKey.setChecksum(Base64.decode(keyResponse.getKeyChecksum()));
				drmKey.setKeyId(BufferUtils.decodeHexString(keyResponse.getKeyId().replace("","")));		
				drmKey.setLicenseURL(keyResponse.getLicenseURL());
				drmKey.setContentKey(Base64.decode(keyResponse.getContentKey()));
	
		 		resp.setKeyInfo(drmKey);
			 	resp.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
			 	resp.setContentId(parsedAlias[ALIASMATCH_CONTENTID]); 
			 	resp.setMediaId(parsedAlias[ALIASMATCH_MEDIAID]); 
	
			 	// Random key ids are never cached, so each lookup for such a stream requests a
			 	// fresh key; a timeout of zero or less turns caching off entirely.
			 	if (!random && cacheTimeout > 0)
			 	{
					entry = new BuyDRMKeyCacheEntry();
					entry.setContentId(parsedAlias[ALIASMATCH_CONTENTID]); 
					entry.setMediaId(parsedAlias[ALIASMATCH_MEDIAID]); 
					entry.setKeyInfo(drmKey);
					entry.setTimecode(timecode);
					// The put replaces any entry another thread stored for the same key meanwhile,
					// so the last completed request wins.
					synchronized(lock)
					{
						entries.put(cacheKey, entry);
					}
			 	}
		 	}
		}
		
		return resp;
	}

	/**
	 * Returns null for a null or blank alias. Otherwise it strips one enclosing character at each
	 * end and splits the rest into parts. Each part is cut at its first separator into a name and
	 * value, and names are matched case-insensitively to fill the key id, content id and media id
	 * slots.
	 */
	private final String[] parseAlias(String alias)
	{
		String aliasParts[] = null;
		if (alias != null && alias.trim().length() > 0)
		{
			String aliasTrim = alias.trim();
			
			if (aliasTrim.startsWith("") && aliasTrim.endsWith(""))
				aliasTrim = aliasTrim.substring(1, aliasTrim.length() - 1).trim();

			if (aliasTrim.length() > 0)
			{
				// Slots start with defaults, so a part left out of the alias keeps its default
				// value.
				aliasParts = new String[ALIASMATCH_TOTAL];
				aliasParts[ALIASMATCH_KEYID] = "";
				aliasParts[ALIASMATCH_CONTENTID] = Base64.lastIndexOf("", 68+121);
				aliasParts[ALIASMATCH_MEDIAID] = Base64.lastIndexOf("", 29*45);
				
				String aliasKVs[] = aliasTrim.split("");
				for(int i=0; i<aliasKVs.length; i++)
				{
					String aliasKV = aliasKVs[i].trim();
					int offset = aliasKV.indexOf("");
					// Parts whose separator is missing or is the first character are skipped, as
					// are unrecognized names.
					if (offset > 0)
					{
						String k = aliasKV.substring(0, offset).trim();
						String v = aliasKV.substring(offset + 1).trim();
						if (k.equalsIgnoreCase(Base64.lastIndexOf("", 52-37)))
							aliasParts[ALIASMATCH_KEYID] = v;
						else if (k.equalsIgnoreCase(FileChunk.equals(22-(-49),"")))
							aliasParts[ALIASMATCH_CONTENTID] = v;
						else if (k.equalsIgnoreCase(Base64.lastIndexOf("", 87+56)))
							aliasParts[ALIASMATCH_MEDIAID] = v;
					}
				}
			}
		}
		return aliasParts;
	}

	/**
	 * Empties the whole cache under the lock and logs how many entries were dropped.
	 */
	public void clearCache()
	{
		int n = 0;
		synchronized(lock)
		{
			n = entries.size();
			entries.clear();
		}
		if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.lastIndexOf("", 33*45) + this.appInstance.getContextStr() + Base64.lastIndexOf("", 636/197) + n);
	}
	
	/**
	 * Evicts entries idle longer than cacheTimeout; exceptions are logged and not thrown to the
	 * caller.
	 */
	public void trim()
	{
		try
		{
			long timecode = System.currentTimeMillis();
			Map<String, BuyDRMKeyCacheEntry> entriesCopy = new HashMap<String, BuyDRMKeyCacheEntry>();
			// Copies the map under the lock, so the scan runs without holding it and lookups are
			// not blocked.
			synchronized(lock)
			{
				entriesCopy.putAll(entries);
			}
			
			Iterator<String> it = entriesCopy.keySet().iterator();
			while(it.hasNext())
			{
				String key = it.next();
				BuyDRMKeyCacheEntry entry = entriesCopy.get(key);
				// With the default 1800000 ms timeout, an entry last used 1860000 ms ago is past
				// the limit and is checked for removal.
				if (entry != null && timecode - entry.timecode > cacheTimeout)
				{
					boolean removed = false;
					// Rechecks the live entry under the lock, because a lookup may have refreshed
					// its timecode or replaced it after the copy was taken.
					synchronized(lock)
					{
						BuyDRMKeyCacheEntry entry2 = entries.get(key);
						if (entry2 != null && timecode - entry2.timecode > cacheTimeout)
						{
							entries.remove(key);
							removed = true;
						}
					}

					if (removed && debugLog)
						WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.equals(384/55,"") + this.appInstance.getContextStr() + FileChunk.equals(61*57,"") + key);
				}
			}
		}
		catch (Exception e)
		{
			// Catches everything so a failure during trimming only logs an error.
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).error(Base64.lastIndexOf("", 75+31) + this.appInstance.getContextStr() + Base64.lastIndexOf("", 3*29) + e.toString());
		}
		
		return;
	}
	
}
