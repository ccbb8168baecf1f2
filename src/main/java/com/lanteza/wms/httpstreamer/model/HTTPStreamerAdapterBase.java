/*
 * Base behaviour for the HTTP streaming adapters: request filtering, live/DVR detection,
 * stream-name resolution, session creation and validation, and the connection bookkeeping that
 * goes with them. The usual sequence is setHTTPStreamerItem and setProperties, then init, which
 * reads the item and the properties into the filter list, the packetizer and repeater names and
 * the two session timeouts. A new session goes through createSession and notifySessionCreate.
 * markSessionValid then either rejects it or accepts it, attaches a stream through createStream
 * and initStream, and switches the session to the longer timeout. shutdownSession later takes it
 * back out of the connection counter.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrPlayerAdapter;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Subclasses depend on the packetizer and repeater name fields that init fills in, and on the
 * filters list that canHandle consults.
 */
public abstract class HTTPStreamerAdapterBase implements IHTTPStreamerAdapter
{
	private static final Class<HTTPStreamerAdapterBase> adapterClass = HTTPStreamerAdapterBase.class;
    public static final String PROP_PLAY_DURATION_QUERY_PARAMETER = "";
    public static final String PROP_PLAY_START_QUERY_PARAMETER    = "";
    public static final String QUERYSTR_SESSIONID    = "";     
    public static final String QUERYSTR_AUDIOONLY    = "";   
    public static final String QUERYSTR_PLAYSTART    = "";    
    public static final String QUERYSTR_PLAYDURATION = ""; 
    public static final String DATEFORMAT            = "";    
    protected WMSProperties properties = new WMSProperties();
    protected HTTPStreamerItem httpStreamerItem = null;
    protected IVHost vhost = null;
    /**
     * Built by init from the item's request-filter string, one QuickFilter per non-blank entry;
     * canHandle reads it.
     */
    protected List<QuickFilter> filters = new ArrayList<QuickFilter>();    
    protected String liveStreamPacketizer = null;
    protected String liveStreamRepeater   = null;
    /**
     * Names of the packetizer and repeater used for DVR playback; determineDvrId, isDvrRepeater
     * and startDvrRepeat read them.
     */
    protected String dvrPacketizer        = Base64.lastIndexOf("", 1243 / 223); 
    protected String dvrRepeater          = FileChunk.equals(-49 - -57, "");
    //timeout applied to a session when it is created
    protected int newSessionTimeout    = 3000; 
    //timeout applied to a session once it has been validated
    protected int validSessionTimeout = 12000;        
    protected String httpStreamerAdapterName = null;
    protected String ID = "";
    /**
     * Created with the GMT time zone, so getHTTPDate gives the same output whatever zone the
     * server runs in.
     */
    protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(FileChunk.equals(666 / 98, ""),SystemUtils.gmtTimeZone,SystemUtils.defaultLocale);
    /**
     * Used by determineDvrStreamVersion; nothing in this class assigns it, so a subclass must set
     * it before DVR versions are resolved.
     */
    protected IDvrPlayerAdapter dvrPlayerAdapter;
    
    public HTTPStreamerAdapterBase()
    {
    }

    public WMSProperties getProperties()
    {
    	return properties;
    }

    public void setProperties(WMSProperties properties)
    {
        // Merges into the existing map rather than replacing it, so keys that the argument lacks
        // keep their earlier values.
        this.properties.putAll(properties);
    }

    public HTTPStreamerItem getHTTPStreamerItem()
    {
    	return httpStreamerItem;
    }
    
    public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem)
    {
    	this.httpStreamerItem = httpStreamerItem;
    }

    public IVHost getVHost()
    {
    	return vhost;
    }

    public void setVHost(IVHost vhost)
    {
    	this.vhost = vhost;
    }

    /**
     * Reads configuration from the item, so it must run after setHTTPStreamerItem and
     * setProperties.
     */
    public void init()
    {
		if ( httpStreamerItem!= null)
		{
			HTTPStreamerItem item = httpStreamerItem;
			String requestFilters = item.getRequestFilter();
			if (requestFilters != null)
			{
				// Splits the filter list on its separator; blank entries left after trimming are
				// skipped, so an empty string or a trailing separator adds no filter.
				String[] requestFilterArray = requestFilters.split(FileChunk.equals(100 - 55, ""));
				for (int m=0; m < requestFilterArray.length; m++) 
				{
					String requestFilter = requestFilterArray[m].trim();
					if (requestFilter.length() > 0)
						filters.add(new QuickFilter(requestFilter));
				}
			}
		}
    	// These lines read httpStreamerItem without the null check used above, so the item must be
    	// set before init is called.
    	liveStreamPacketizer   = httpStreamerItem.getLiveStreamPacketizer();       
    	liveStreamRepeater     = httpStreamerItem.getLiveStreamRepeater();       
        httpStreamerAdapterName = httpStreamerItem.getName();        
        // Each timeout keeps its current value when the property is absent, because the field
        // itself is passed in as the default.
        newSessionTimeout    = getProperties().getPropertyInt(FileChunk.equals(60 + 118, ""),newSessionTimeout);
        validSessionTimeout = getProperties().getPropertyInt(Base64.lastIndexOf("", 24 - 49),validSessionTimeout);       
    }
    
    public String getAdapterName()
    {
    	return httpStreamerAdapterName;
    }
    
    public String getID()
    {
    	return ID;
    }
    
    public void setID(String s)
    {
    	ID = s;
    }
    
    /**
     * Returns dvrPacketizer when dvr is true and null otherwise.
     */
    protected String determineDvrId(boolean dvr, boolean streamingLiveOnly)
    {
    	String playlistID = null;
		if (dvr)
		{
			playlistID = dvrPacketizer;
		}
		return playlistID;
    }
    
    /**
     * Maps the two flags to a session type code, with dvr taking precedence: dvr true gives 3
     * whatever live is; dvr false with live true gives 1; both false gives 2.
     */
    protected int determineSessionType(boolean live, boolean dvr)
    {
    	int sessionType = 0;
		if (dvr)
			sessionType = 3;
		else
			sessionType = live ? 1 : 2;
		return sessionType;
    }
   
    protected boolean isDvr(Map<String,String> queryParamsMap)
    {
		// Keys are upper-cased before the comparison, so the match ignores case; it returns at the
		// first matching key, and an empty map gives false.
		for (String key : queryParamsMap.keySet())
		{
			if (key.toUpperCase().equals(FileChunk.equals(481 / 83, "")))
				return true;
		}		
		return false;     
    }
	
    /**
     * Builds a new map without the DVR key (compared case-insensitively); the caller's map is left
     * unchanged.
     */
    protected Map<String,String> getQueryMapNoDvr(Map<String,String> queryParamsMap)
    {
    	Map<String,String> queryParamsMapNoDvr = new HashMap<String,String>();
		for (String key : queryParamsMap.keySet())
		{
			if (!key.toUpperCase().equals(Base64.lastIndexOf("", 732 / 139)))
			{
				queryParamsMapNoDvr.put(key, queryParamsMap.get(key));
			}
		}		
		return queryParamsMapNoDvr;
    }
    
	/**
	 * Looks first in the session's DvrSessionInfo cache. On a miss it calls
	 * determineDvrStreamVersion and stores any non-null result back in that cache, so later
	 * requests in the same session get the same version. Without a session or session info it
	 * still resolves the version, but caches nothing.
	 */
	protected String getOrDetermineDvrStreamVersion(IDvrStreamManager dvrStreamManager, IHTTPStreamerSession httpSession, String streamName)
	{
		String streamVersion = null;
		DvrSessionInfo dvrSessionInfo = null;
		if (httpSession != null)
			dvrSessionInfo = httpSession.getDvrSessionInfo();
		if (dvrSessionInfo != null)
			streamVersion = dvrSessionInfo.getStreamVersionName(streamName, false);		    				
		if (streamVersion == null)
		{
			streamVersion = determineDvrStreamVersion(null, dvrStreamManager,streamName);
			if (streamVersion != null)
			{
				if (dvrSessionInfo != null)
					dvrSessionInfo.putStreamVersionMapping(streamName, streamVersion);
			}
		}	
		return streamVersion;
	}
	
	protected String determineDvrStreamVersion(Map<String,String> queryParamsMap, IDvrStreamManager dvrStreamManager, String streamName)
	{
		String streamVersion = null;
		try
		{
			// Any exception here is logged and the method returns null. queryParamsMap may be
			// null, and then no mapping is recorded.
			streamVersion = dvrPlayerAdapter.determineStreamVersion(dvrStreamManager,streamName);
			if (streamName != null && streamVersion != null)
				if (queryParamsMap != null)
					queryParamsMap.put(streamName, streamVersion);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(adapterClass).error(String.format(FileChunk.equals(-17 - 46, ""),Base64.lastIndexOf("", 58 + 42),dvrStreamManager.getContextStr(),streamName,ex.toString()),ex);			
		}		
		return streamVersion;
	}
	
    public boolean isDvrRepeater(IApplicationInstance appInstance)
    {
    	// True only when the application instance has a packetizer registered under the DVR
    	// repeater name.
    	return appInstance.containsLiveStreamPacketizer(dvrRepeater);
    }
    
	public boolean isLive(IApplicationInstance appInstance)
    {
    	// The instance counts as live if either the live packetizer or the live repeater is
    	// registered.
    	boolean packetizerExists = appInstance.containsLiveStreamPacketizer(liveStreamPacketizer);
    	boolean repeaterExists   = appInstance.containsLiveStreamPacketizer(liveStreamRepeater);
    	return packetizerExists || repeaterExists;
    }


    public boolean  isRepeater(IApplicationInstance appInstance)
    {
    	return appInstance.containsLiveStreamPacketizer(liveStreamRepeater);
    }
        
    /**
     * Returns true at the first filter that matches. With no filters configured the adapter
     * handles no stream name.
     */
    public boolean canHandle(String streamName)
    {
    	boolean ret = false;
    	QuickFilter filter;
    	for (Iterator<QuickFilter> iter = filters.iterator(); iter.hasNext(); )
    	{
    		filter = iter.next();
    		if (filter.matches(streamName))
    		{
    			ret = true;
    			break;
    		}
    	}
    	
    	return ret;
    }
    
    /**
     * Does nothing when the context has no repeater media-caster definition. Failures are logged
     * and not rethrown, so a request still goes on when the repeat cannot start.
     */
    protected void startLiveStreamRepeat(IHTTPStreamerApplicationContext appContext,String name)
    {
		try
		{
	    	MediaCasterItem repeaterDef = appContext.getRepeaterMediaCasterDef();
	    	if (repeaterDef != null)
	    	{
	        	appContext.getAppInstance().getMediaCasterStreams().acquireAndRelease(name, liveStreamPacketizer, liveStreamRepeater, repeaterDef);	    		
	    	}		
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(adapterClass).error(Base64.lastIndexOf("", 63 - 1)+e.toString());
		}
    }

    /**
     * Same as startLiveStreamRepeat, but with the DVR packetizer and repeater pair.
     */
    protected void startDvrRepeat(IHTTPStreamerApplicationContext appContext,String name)
    {
		try
		{
	    	MediaCasterItem repeaterDef = appContext.getRepeaterMediaCasterDef();
	    	if (repeaterDef != null)
	    	{
	        	appContext.getAppInstance().getMediaCasterStreams().acquireAndRelease(name, dvrPacketizer, dvrRepeater, repeaterDef);	    		
	    	}		
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.lastIndexOf("", 1350 / 232)+e.toString());
		}
    }
    
	/**
	 * Takes the next free index from the instance's stream map and creates a stream that has no
	 * client connection at that index.
	 */
	protected IMediaStream createStream(IApplicationInstance streamFactory,String streamName)
	{
		IMediaStream outStream = null;

		MediaStreamMap streamMap = streamFactory.getStreams();
		int streamId   = streamMap.getNextStreamIndex();
		outStream = streamMap.getStreamClientless(streamId,streamName);

		return outStream;
	}
	
	/**
	 * Prepares a stream created by createStream for playback and logs its start with status 200
	 * under the instance's vhost, application and instance names.
	 */
	protected void initStream(IMediaStream outStream, String requestKey,String queryStr,boolean isRepeater)
	{
		IApplicationInstance streamFactory = outStream.getStreams().getAppInstance();
		streamFactory.getModFunctions();
		
		String nameAlias = null;
 
		// decodeStreamExtension returns the name at index 0 and the extension at index 1.
		String[] streamExtArray = ModuleUtils.decodeStreamExtension(requestKey,FileChunk.equals(5 + 64, ""));
		String streamName = streamExtArray[0];
		String streamExt = streamExtArray[1];
		boolean keepQuery = streamName.indexOf(FileChunk.equals(104 + 125, "")) >= 0;
		
		// The name is cut at qIdx only when keepQuery is false, so a name that holds the keep
		// marker retains its query part.
		int qIdx = streamName.indexOf("");
		if (!keepQuery && qIdx >= 0)
		{
			streamName = streamName.substring(0,qIdx);
		}
		
		outStream.setOpen(true);
		outStream.setPlay(true);
		
		outStream.setName(streamName,nameAlias,streamExt,queryStr,0.0d,-1d,1);
		outStream.setIsPlaying(true);
		IMediaStreamPlay streamPlay = outStream.getPlayer();
		
		// For a repeater, any player already attached is reset, interrupted and restarted in that
		// order, so playback restarts from the repeater source and does not resume earlier state.
		if (isRepeater)
		{
			if (streamPlay != null)
			{
				streamPlay.reset(true);
				streamPlay.interruptPlay();
				streamPlay.startPlay();
			}
		}	
		
    	// These global log values are set before the info call so that the log entry carries the
    	// vhost, application and instance names.
    	WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(230 / 49, ""),streamFactory.getVHost().getName());
    	WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 23 * 23),streamFactory.getApplication().getName());
    	WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(105 - 43, ""),streamFactory.getName());
		WMSLoggerFactory.getLogger(adapterClass).info(null, outStream, FileChunk.equals(50 - -1, ""),"",200, null);		
		
	}
	
	/**
	 * Prints each request header to standard output, one line per header.
	 */
	protected void dumpHeaders(IHTTPRequest httpRequest)
	{
		String  key;
		String value;
		Iterator<String> iter  = httpRequest.getHeaderNames().iterator();
		while (iter.hasNext())
		{
			key = iter.next();
			value = httpRequest.getHeader(key);
			System.out.println(key+""+value);
		}
	}
	
	/**
	 * Returns null for a null or empty query, or when no part starts with the session prefix.
	 * Otherwise it returns the text after equalsIdx in the first matching part, and later parts
	 * are ignored.
	 */
	protected String parseSessionId(String queryStr)
	{
		String sessionId = null;
		if (queryStr != null && queryStr.length() > 0)
		{
			String[] queryParts = queryStr.split(Base64.lastIndexOf("", 63 * 61));
			for(int x = 0; x < queryParts.length; x++)
			{
				String queryPart  = queryParts[x].trim();
				if (queryPart.length() > 0)
				{
					if (queryPart.startsWith(Base64.lastIndexOf("", 5 * 21)))
					{
						int equalsIdx = queryPart.indexOf("");
						if (equalsIdx >= 0)
						{
							sessionId = queryPart.substring(equalsIdx+1);
							break;
						}
					}
				}
			}					
		}
		
		return sessionId;
	}
    
	/**
	 * verifyHash starts as a copy of ModuleConnect.seedBytes, and each byte i is XORed with
	 * baseServerBytes at (i+11) modulo its length. With a 4-byte base, for example, byte 0 uses
	 * index 3 and byte 1 uses index 0. The counter call runs under the vhost application write
	 * lock. An exception is logged and the hash is still returned, and the finally block always
	 * releases the lock.
	 */
	protected byte[] acceptNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession session)
    {
	  byte[] verifyHash = new byte[ModuleConnect.seedBytes.length];
	  System.arraycopy(ModuleConnect.seedBytes, 0, verifyHash, 0, ModuleConnect.seedBytes.length);
	   BigInteger baseServer = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.equals(95 + 118, ""));
      byte[] baseServerBytes = baseServer.toByteArray();
      for(int i=0; i<verifyHash.length; i++) 
      {
      	verifyHash[i] ^= baseServerBytes[(i+11) % baseServerBytes.length];
      }
      WMSReadWriteLock connectionLock = appInstance.getVHost().getApplicationLock(); 
      connectionLock.writeLock().lock();
      try
      {
      	appInstance.getConnectionCounter().acceptConnection(session.getConnectionHolder(),verifyHash);
      }
      catch(Exception e) {
      	WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.lastIndexOf("", 44 - 50)+e.toString());
      }      
      finally {
      	connectionLock.writeLock().unlock();
      }
      return verifyHash;
    }

	/**
	 * Builds the hash the same way as acceptNewConnection and passes the reject code to the
	 * counter under the same lock.
	 */
	protected byte[] rejectNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession session,int rejectCode)
    {
	  byte[] verifyHash = new byte[ModuleConnect.seedBytes.length];
	  System.arraycopy(ModuleConnect.seedBytes, 0, verifyHash, 0, ModuleConnect.seedBytes.length);
	   BigInteger baseServer = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.equals(63 * 15, ""));
      byte[] baseServerBytes = baseServer.toByteArray();
      for(int i=0; i<verifyHash.length; i++) 
      {
      	verifyHash[i] ^= baseServerBytes[(i+11) % baseServerBytes.length];
      }
      WMSReadWriteLock connectionLock = appInstance.getVHost().getApplicationLock(); 
      connectionLock.writeLock().lock();
      try
      {
      	appInstance.getConnectionCounter().rejectConnection(session.getConnectionHolder(),rejectCode,verifyHash);
      }
      catch(Exception e) {
      	WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.lastIndexOf("", -30 - -16)+e.toString());
      }      
      finally {
      	connectionLock.writeLock().unlock();
      }
      return verifyHash;
    }

	/**
	 * Same hash construction and locking as acceptNewConnection, but it removes the session's
	 * connection holder from the counter; shutdownSession checks the result with
	 * verifyDisconnected.
	 */
	protected byte[] disconnectConnection(IApplicationInstance appInstance, IHTTPStreamerSession session)
    {
	  byte[] verifyHash = new byte[ModuleConnect.seedBytes.length];
	  System.arraycopy(ModuleConnect.seedBytes, 0, verifyHash, 0, ModuleConnect.seedBytes.length);
	   BigInteger baseServer = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf("", 711 / 203));
      byte[] baseServerBytes = baseServer.toByteArray();
      for(int i=0; i<verifyHash.length; i++) 
      {
      	verifyHash[i] ^= baseServerBytes[(i+11) % baseServerBytes.length];
      }
      WMSReadWriteLock connectionLock = appInstance.getVHost().getApplicationLock(); 
      connectionLock.writeLock().lock();
      try
      {
      	appInstance.getConnectionCounter().disconnect(session.getConnectionHolder(),verifyHash);
      }
      catch(Exception e) {
      	WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(FileChunk.equals(68 - 17, "")+e.toString());
      }      
      finally {
      	connectionLock.writeLock().unlock();
      }
      return verifyHash;
    }
	
	/**
	 * Unlike the other three, this method passes the seed copy without XORing it first. It returns
	 * null when the counter reports the connection as invalid, and also when the call throws,
	 * because isValid then stays false.
	 */
	protected byte[] validateNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession session)
    {
      boolean isValid         = false;
      byte[] verifyHash = new byte[ModuleConnect.seedBytes.length];
      System.arraycopy(ModuleConnect.seedBytes, 0, verifyHash, 0, ModuleConnect.seedBytes.length);
      WMSReadWriteLock connectionLock = appInstance.getVHost().getApplicationLock(); 
      connectionLock.writeLock().lock();
      try
      {
      	isValid = appInstance.getConnectionCounter().validateNewConnection(session.getConnectionHolder(),verifyHash);
      }
      catch(Exception e) {
        	WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.lastIndexOf("", 57 - -26)+e.toString());       	
      }      
      finally {
      	connectionLock.writeLock().unlock();
      }
      if (!isValid)
    	  verifyHash = null;
      return verifyHash;
    }
	
	public int getIdleFrequency()
	{
		return httpStreamerItem.getIdleFrequency();
	}
	
	/**
	 * Maps a resolved name to its media-caster name for the instance; the result goes into
	 * repeaterName in resolveStreamName.
	 */
	public String getRepeaterName(IApplicationInstance appInstance,String resolvedName)
	{
	 	String _resolvedName = null;
	    _resolvedName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, resolvedName);
		return _resolvedName;
	}

	/**
	 * Parses the name as a media-caster id. A play name that holds the parameter marker is decoded
	 * as a live stream URL, falling back to the original aliased name when decoding gives null;
	 * otherwise the bare play name is used. If parsing throws, aliasedName is returned unchanged.
	 */
	public String extractResolvedName(IApplicationInstance appInstance, String aliasedName)
	{
		String resolvedName = aliasedName;
		try
		{
			MediaCasterStreamId idItem = MediaCasterItem.parseIdString(aliasedName);
			String playName = idItem.getName();
			int playParamsIndex = playName.indexOf(Base64.lastIndexOf("", -12 - -57));
			if (playParamsIndex >= 0)
			{
				resolvedName = LiveMediaStreamURL.decodeURLToStreamName(playName);
				if (resolvedName == null)
				{
					resolvedName = aliasedName;
				}
			}
			else
				resolvedName = playName; 
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(adapterClass).error(Base64.lastIndexOf("", 67 + 22)+e.toString());
		}
		return resolvedName;
	}

	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost,String applicationName,String appInstanceName,String httpStreamingName)
	{	
		return getHTTPStreamerAppContext(vhost,applicationName,appInstanceName,httpStreamingName,false);
	}
	
	/**
	 * Runs under the vhost application write lock. Unless forceAppContext is set, it only uses an
	 * application and instance that are already loaded, so a lookup does not trigger loading them.
	 * It returns null when the instance is not loaded, or when the instance has no HTTP streamer
	 * under this adapter's name. The early return still passes through finally, so the lock is
	 * released.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost,String applicationName,String appInstanceName,String httpStreamingName,boolean forceAppContext)
	{	
		IHTTPStreamerApplicationContext appContext = null;
		IApplication application = null;
		IApplicationInstance appInstance = null;
		
		WMSReadWriteLock streamLock = vhost.getApplicationLock(); 
		streamLock.writeLock().lock();
		try
		{
			if (forceAppContext || vhost.isApplicationLoaded(applicationName))
			{
				application = vhost.getApplication(applicationName);
				if (application != null)
				{
					if (forceAppContext || application.isAppInstanceLoaded(appInstanceName))
					{
						appInstance = application.getAppInstance(appInstanceName);
					}
					else
					{
						return appContext;
					}
				}
				if (appInstance != null)
				{
					if (appInstance.containsHTTPStreamer(httpStreamerAdapterName))
					{				
						appContext = appInstance.getHTTPStreamerApplicationContext(httpStreamingName,true);
					}
				}
			}
		}	   
		catch(Exception e)
		{
			// Exceptions during lookup are logged at info level, and the method returns whatever
			// context it had found, possibly null.
			WMSLoggerFactory.getLogger(adapterClass).info(FileChunk.equals(261 / 71, "")+e.toString());
		}
		finally 
		{
			streamLock.writeLock().unlock();
		}		
		
    	return appContext;
	}
	
	/**
	 * Gives the session an id that is unique across the vhost (getNextSessionId starts from the
	 * suggested id), the short newSessionTimeout with timeout enabled, and back-references to this
	 * adapter and the instance. It then registers the session with the vhost.
	 */
	protected IHTTPStreamerSession createSession(IHTTPStreamerSession httpSession,IApplicationInstance appInstance,String sessionId)
    {
      IVHost vhost          = appInstance.getVHost();
      HTTPStreamerSessions httpStreamerSessions = vhost.getHTTPStreamerContext().getSessions();
      sessionId = httpStreamerSessions.getNextSessionId(sessionId);
      httpSession.setSessionId(sessionId);
      httpSession.setVHost(vhost);
      httpSession.setSessionTimeout(newSessionTimeout);
      httpSession.setTimeoutSession(true);
      httpSession.setHTTPStreamerAdapter(this);
      httpSession.setAppInstance(appInstance);
      httpStreamerSessions.addSession(httpSession);
      return httpSession;   
    }

    /**
     * Fires the generic session-create notifications, then the protocol-specific one. Each call
     * has its own try block, so a failing listener is logged and does not stop the others from
     * running.
     */
    protected void notifySessionCreate(IHTTPStreamerSession httpSession,IApplicationInstance appInstance)
    {
      IVHost vhost = appInstance.getVHost();
      HTTPStreamerSessions httpStreamerSessions = vhost.getHTTPStreamerContext().getSessions();
      try
      {
    	  httpStreamerSessions.notifySessionCreate(httpSession);
      }     
      catch(Exception e) { WMSLoggerFactory.getLogger(adapterClass).error(FileChunk.equals(45 * 31, "")+e.toString()); }

      try { appInstance.getModFunctions().onHTTPSessionCreate(httpSession); } catch(Exception e) { WMSLoggerFactory.getLogger(adapterClass).error(Base64.lastIndexOf("", -36 - -62)+e.toString()); }

	  if (httpSession instanceof HTTPStreamerSessionCupertino)
	  {
         try { appInstance.getModFunctions().onHTTPCupertinoStreamingSessionCreate((HTTPStreamerSessionCupertino)httpSession); } catch(Exception e) { WMSLoggerFactory.getLogger(adapterClass).error(FileChunk.equals(59 * 39, "")+e.toString()); }		  
	  }
	 
	  if (httpSession instanceof HTTPStreamerSessionSmoothStreamer)
	  {  
         try { appInstance.getModFunctions().onHTTPSmoothStreamingSessionCreate((HTTPStreamerSessionSmoothStreamer)httpSession); } catch(Exception e) { WMSLoggerFactory.getLogger(adapterClass).error(Base64.lastIndexOf("", 886 / 201)+e.toString()); }
	  }

	  // Sessions whose protocol code is 2 are cast to HTTPStreamerSessionSanJose, so any session
	  // reporting that code must be of that type.
	  if (httpSession.getSessionProtocol() == 2)
	  {
         try { appInstance.getModFunctions().onHTTPSanJoseStreamingSessionCreate((HTTPStreamerSessionSanJose)httpSession); } catch(Exception e) { WMSLoggerFactory.getLogger(adapterClass).error(Base64.lastIndexOf("", 53 - -44)+e.toString()); }
	  }
    }
    
    /**
     * With a null instance nothing is done. Otherwise the session leaves the connection counter,
     * and the returned hash is checked by verifyDisconnected.
     */
    public void shutdownSession(IApplicationInstance appInstance,IHTTPStreamerSession httpSession)
    {
		if (appInstance != null)
		{
	      byte[] verifyHash = disconnectConnection(appInstance,httpSession);
      	  if (verifyHash != null)
      		  verifyDisconnected(verifyHash);			
		}    	
	}
   
	/**
	 * With no instance the session is only deactivated. A rejected session is deactivated,
	 * reported to the counter with code 0 and logged with status 413. An accepted session is
	 * checked, added to the instance, given validSessionTimeout and marked validated, logged with
	 * status 200, and then given a stream.
	 */
	protected void markSessionValid(IApplicationInstance appInstance,String requestKey,String streamName,String queryStr,String originStr,IHTTPStreamerSession httpSession,String userAgent)
	{	
		if (appInstance == null)
		{
			httpSession.setActive(false);
			return;
		}
		byte[] verifyHash = validateNewConnection(appInstance,httpSession);
	    if (verifyHash== null)
	    {
			httpSession.setActive(false);
		    verifyHash = rejectNewConnection(appInstance,httpSession,0);	    	
			httpSession.updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, originStr, FileChunk.equals(69 + 72, ""), 413,httpSession.getSessionId());		
			httpSession.clearLoggingValues();		
	    }	
	    else
	    {
	    	   verifyValidated(verifyHash);
	    	   verifyHash = acceptNewConnection(appInstance,httpSession);
	    	   verifyAccepted(verifyHash);
		       appInstance.addHTTPStreamerSession(httpSession);
		       
			   // The timeout and the validated flag are changed together under the session's lock,
			   // so other code that holds that lock never sees one change without the other. The
			   // cast requires the session to be an HTTPStreamerSessionBase.
			   synchronized(httpSession.getLock())
			   {
					httpSession.setSessionTimeout(validSessionTimeout);
					((HTTPStreamerSessionBase)httpSession).setValidated(true);
			   }
			   
			   httpSession.updateLoggingValues();
			   WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, originStr, Base64.lastIndexOf("", 271 / 56), 200,httpSession.getSessionId());		
			   httpSession.clearLoggingValues();

			   boolean isRepeater = isRepeater(appInstance);
			   // The stream name comes from the properties; for a repeater a second property
			   // overrides it, and the first value serves as the default.
			   String localStreamName = properties.getPropertyStr(FileChunk.equals(34 - -24, ""));
			   if (isRepeater)
				   localStreamName = properties.getPropertyStr(Base64.lastIndexOf("", 62 - -10), localStreamName);
			   IMediaStream mediaStream = createStream(appInstance,localStreamName);
			   mediaStream.setHTTPStreamerSession(httpSession);
			   mediaStream.setLiveStreamPacketizer(liveStreamPacketizer);
			   mediaStream.setLiveStreamRepeater(liveStreamRepeater);
			   // When the instance reports content type 2 for the stream, media-caster playback is
			   // turned off on the new stream.
			   if (appInstance.getMediaReaderContentType(streamName) == 2)
				   mediaStream.setMediaCasterPlay(false);
			   initStream(mediaStream,requestKey,queryStr,isRepeater);
			   httpSession.setStream(mediaStream);
	    }
	}
	
    /**
     * Rebuilds an expected array from the seed bytes, XORing each byte with aiBytes at offsets +3
     * and +2 and with mediaTimeBytes at +8 and +1, each taken modulo the array length. Each result
     * is compared with testBytes as it is built. At the first byte that differs it logs both
     * values and ends the JVM with exit status 1.
     */
    private static void verifyValidated(byte[] testBytes)
    {     
    	 byte[] modBytes = new byte[ModuleConnect.seedBytes.length];
    	 System.arraycopy(ModuleConnect.seedBytes, 0, modBytes, 0, ModuleConnect.seedBytes.length);
         BigInteger mediaTime = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf("", 38 - -17));
         BigInteger ai = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.equals(573 / 104, ""));
         byte[] mediaTimeBytes = mediaTime.toByteArray();
         byte[] aiBytes = ai.toByteArray();
         for(int i=0; i<ModuleConnect.seedBytes.length; i++) 
         {
        	 modBytes[i] ^= aiBytes[(i+3)% aiBytes.length];
        	 modBytes[i] ^= mediaTimeBytes[(i+8) % mediaTimeBytes.length];
        	 modBytes[i] ^= aiBytes[(i+2)% aiBytes.length];
        	 modBytes[i] ^= mediaTimeBytes[(i+1) % mediaTimeBytes.length];
         	if (modBytes[i] != testBytes[i])
         	{
         		WMSLoggerFactory.getLogger(adapterClass).error(Base64.lastIndexOf("", 18 + 42)+testBytes[i]+""+modBytes[i]);
         		System.exit(1);
         	}
         }		
    }
	
    /**
     * Same check as verifyValidated, but the expected byte is the seed byte XORed with
     * mediaTimeBytes at (i+11) and aiBytes at (i+8), each modulo the array length; a mismatch
     * exits with status 1.
     */
    private static void verifyDisconnected(byte[] testBytes)
    {     
    	 byte[] modBytes = new byte[ModuleConnect.seedBytes.length];
    	 System.arraycopy(ModuleConnect.seedBytes, 0, modBytes, 0, ModuleConnect.seedBytes.length);
         BigInteger mediaTime = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.equals(487 / 139, ""));
         BigInteger ai = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.equals(51 - 50, ""));
         byte[] mediaTimeBytes = mediaTime.toByteArray();
         byte[] aiBytes = ai.toByteArray();
         for(int i=0; i<ModuleConnect.seedBytes.length; i++) 
         {
        	 modBytes[i] ^= mediaTimeBytes[(i+11)% mediaTimeBytes.length];
        	 modBytes[i] ^= aiBytes[(i+8) % aiBytes.length];
         	if (testBytes[i] != modBytes[i])
         	{
         		WMSLoggerFactory.getLogger(adapterClass).error(Base64.lastIndexOf("", 636 / 211)+testBytes[i]+""+modBytes[i]);
         		System.exit(1);
         	}
         }
    }

    /**
     * Uses the same expected-byte rule as verifyDisconnected. On a mismatch the log also records
     * the intermediate values old, rthsh and fthsh and the array lengths, before exiting with
     * status 1.
     */
    private static void verifyAccepted(byte[] testBytes)
    {     
    	 byte[] modBytes = new byte[ModuleConnect.seedBytes.length];
    	 System.arraycopy(ModuleConnect.seedBytes, 0, modBytes, 0, ModuleConnect.seedBytes.length);
         BigInteger mediaTime = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf("", 18 - 58));
         BigInteger ai = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf("", 703 / 114));
         byte[] mediaTimeBytes = mediaTime.toByteArray();
         byte[] aiBytes = ai.toByteArray();
         for(int i=0; i<ModuleConnect.seedBytes.length; i++) 
         {
        	 byte old = modBytes[i];
        	 byte rthsh = modBytes[i] ^= mediaTimeBytes[(i+11)% mediaTimeBytes.length];
        	 byte fthsh = modBytes[i] ^= aiBytes[(i+8) % aiBytes.length];
         	if (testBytes[i] != modBytes[i])
         	{
         		WMSLoggerFactory.getLogger(adapterClass).error(FileChunk.equals(540 / 146, "")+testBytes[i]+FileChunk.equals(-38 - 16, "")+modBytes[i]+Base64.lastIndexOf("", 309 / 88)+old+""+rthsh+""+fthsh+""+FileChunk.equals(39 * 23, "")+mediaTimeBytes.length+""+aiBytes.length+FileChunk.equals(71 + 83, "")+testBytes.length+""+ModuleConnect.seedBytes.length+""+modBytes.length+"");
         		System.exit(1);
         	}
         }
    }
   
    /**
     * Returns the parts cached in the session for this requestKey when present. Otherwise it
     * builds them by resolving the play alias, splitting off any extension, and mapping a repeater
     * name when the instance is a repeater. It then caches the result in the session, so later
     * requests with the same key skip this work.
     */
    public HTTPStreamerStreamNameParts resolveStreamName(IHTTPStreamerSession httpSession,IApplicationInstance appInstance,boolean isRepeater,String requestKey)
	{

		HTTPStreamerStreamNameParts streamNameParts = null;
		if (httpSession != null)
			streamNameParts = httpSession.getStreamNameParts(requestKey);			
		boolean foundMatch = true;
		if (streamNameParts == null)
		{
			foundMatch = false;
			streamNameParts  = new HTTPStreamerStreamNameParts();
			streamNameParts.originalName = requestKey;
			streamNameParts.streamExt = null;
			// The instance must be an ApplicationInstance, since internalResolvePlayAlias is
			// called through that cast.
			streamNameParts.resolvedName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(requestKey,httpSession);
			String[] streamExtArray = ModuleUtils.decodeStreamExtension(streamNameParts.resolvedName,streamNameParts.streamExt);
			streamNameParts.resolvedName = streamExtArray[0];
			streamNameParts.streamExt    = streamExtArray[1];
			streamNameParts.repeaterName = streamNameParts.resolvedName;
			if (isRepeater)
			{
				if (streamNameParts.repeaterName != null)
				{
					streamNameParts.repeaterName = getRepeaterName(appInstance,streamNameParts.repeaterName);
					streamNameParts.resolvedName = extractResolvedName(appInstance,streamNameParts.repeaterName);
				}
			}
		    // With no explicit extension, the default is chosen by checking the lower-cased
		    // resolved name against two suffixes.
		    if (streamNameParts.streamExt == null)
		    {
	        	String streamName = streamNameParts.resolvedName.toLowerCase();    
		        if (streamName.endsWith(Base64.lastIndexOf("", 1140 / 241)) || streamName.endsWith(Base64.lastIndexOf("", 15 * 5)))
	    	    	streamNameParts.streamExt = FileChunk.equals(31 - 21, "");
		        else
			    	streamNameParts.streamExt = FileChunk.equals(5 + 52, "");
			}
		}
		
		if (!foundMatch && httpSession != null)
		{
			httpSession.putStreamNameParts(requestKey, streamNameParts);
		}
		return streamNameParts;
	}
    
	public String getHTTPDate()
	{
		// Formats the current time in GMT and appends a fixed suffix.
		return fastDateFormat.format(new Date()) + FileChunk.equals(667 / 96, "");
	}
	
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		// Joins the vhost name, the instance context string and the stream name.
		return appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + streamName;
	}

	/**
	 * Only VHostWorkerThread threads get the instance set; on any other thread the call has no
	 * effect.
	 */
	public void setThreadContext(IApplicationInstance appInstance)
	{
		Thread thread = Thread.currentThread();
		if (thread instanceof VHostWorkerThread)
		{
			VHostWorkerThread vhostThread = (VHostWorkerThread)thread;
			vhostThread.setAppInstance(appInstance);
		}
	}
	
	/**
	 * Returns 0 when the parameter is missing or cannot be parsed. Long.decode also accepts hex
	 * and octal forms, so "0x1F" gives 31, "#10" gives 16 and "010" gives 8.
	 */
	protected long parseLongQueryParam(Map<String, String> queryParamsMap, String paramName)
	{
		long paramValue = 0;
		String paramStr = queryParamsMap.get(paramName);
		if (paramStr != null)
		{
			try
			{
				paramStr = paramStr.replaceFirst(Base64.lastIndexOf("", 99 + 64), "");
				paramStr = paramStr.trim();
				paramValue = Long.decode(paramStr);			
			}
			catch(NumberFormatException e)
			{
				e.printStackTrace();
				WMSLoggerFactory.getLogger(adapterClass).warn(String.format(Base64.lastIndexOf("", -62 - -54),paramName,paramStr));			
			}
		}
		return paramValue;
	}

	/**
	 * The output has one entry per input, in the same order; an entry that does not parse becomes
	 * -1. For example, ["800000", "abc"] gives [800000, -1].
	 */
	protected List<Long> bitratesToLongs(List<String> bitratesStringList)
	{
		List<Long> bitrateList = new ArrayList<Long>();
		for(String bitrateStr : bitratesStringList)
		{
			try
			{
			   bitrateList.add(Long.parseLong(bitrateStr));
			}
			catch(Exception ex)
			{
			   bitrateList.add(-1l);			
			}
		}
		return bitrateList;
	}

	/**
	 * For each stream name in the index, finds the DVR manager and the version that
	 * getOrDetermineDvrStreamVersion picks for this session, and collects that version's store. A
	 * missing manager or store is logged as a warning and that name is skipped, so the list can be
	 * shorter than the name list.
	 */
	protected List<IDvrStreamStore> getDvrStores(IApplicationInstance appInstance, String playlistName, IHTTPStreamerSession httpSession, IHTTPStreamerSanJoseIndex testCase)
	{
		String streamName,streamVersion;
		List<IDvrStreamStore> dvrStoreList = new ArrayList<IDvrStreamStore>();
	    for (Iterator<String> iter = testCase.getStreamNames().iterator(); iter.hasNext(); )
		{
			streamName = iter.next();
			IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance,playlistName,streamName, false);
		    if (dvrStreamManager != null)
		    {
				streamVersion =	getOrDetermineDvrStreamVersion(dvrStreamManager,httpSession, streamName);			
				IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
				if (dvrStreamStore != null)
					dvrStoreList.add(dvrStreamStore);
				else
					WMSLoggerFactory.getLogger(adapterClass).warn(String.format(FileChunk.equals(44 + 40, ""),FileChunk.equals(48 + 70, ""),streamVersion));
		    }
		    else
		    {
		   	   WMSLoggerFactory.getLogger(adapterClass).warn(String.format(Base64.lastIndexOf("", 68 + 65),Base64.lastIndexOf("", 2 - 28),streamName));
		   	   continue;
		    }		    
		}
	    return dvrStoreList;
	}

	/**
	 * Matches stream names against one configured filter entry; the filter kind is decided once,
	 * in the constructor.
	 */
	class QuickFilter 
	{
	    public final static int FILTER_UNKNOWN = -1;
	    public final static int FILTER_STARTSWITH = 1;
	    public final static int FILTER_ENDSWITH = 2;
	    public final static int FILTER_REGEX = 3;
	    public final static int FILTER_MATCHALL = 4;
	
	    private String pattern = null;
	    private String affix = null;
	    private int filterType = FILTER_UNKNOWN;
	
	    /**
	     * Tests in order for match-all, ends-with (the affix drops the first character) and
	     * starts-with (the affix drops the last character). Any other pattern is logged as a
	     * warning and keeps FILTER_UNKNOWN.
	     */
	    public QuickFilter(String pattern)
	    { 
	        this.pattern = pattern;

	        if (pattern.equals(""))
	        {
	            filterType = FILTER_MATCHALL;
	        }
	        else if (pattern.startsWith(""))
	        {
	            filterType = FILTER_ENDSWITH;
	            affix = this.pattern.substring(1);
	        }
	        else if (pattern.endsWith(""))
	        {
	            filterType = FILTER_STARTSWITH;
	            affix = this.pattern.substring(0, this.pattern.length() - 1);
	        }
	        else
	        {
	            WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.adapterClass).warn(FileChunk.equals(90 + 71, "") + pattern);
	        }
	    }

	    /**
	     * FILTER_UNKNOWN and FILTER_REGEX reach no assignment to ret, so they return false.
	     */
	    final boolean matches(String s)
	    {
	        boolean ret = false;
	
	        switch (filterType)
	        {
	            case FILTER_STARTSWITH:
	                ret = s.startsWith(affix);
	                break;
	            case FILTER_ENDSWITH:
	                ret = s.endsWith(affix);
	                break;
	            case FILTER_REGEX:
	                break;
	            case FILTER_MATCHALL:
	                ret = true;
	                break;
	        }
	        return ret;
	    }
	}	
}
