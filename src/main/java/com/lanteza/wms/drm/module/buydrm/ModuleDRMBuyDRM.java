/*
 * Supplies PlayReady key data for Smooth Streaming VOD sessions and live streams by asking a
 * shared key cache for each stream name. onAppStart copies application properties into the fields
 * and loads any listener classes. It then picks either a pluggable stream-name-to-key-info class
 * or a stream name map file, fills the environment map, builds the key cache and starts a daemon
 * worker. The two create callbacks check isSetupGood and query the cache; on status 1 they notify
 * listeners, copy the key into the PlayReady info and add a license to the stream. On status 3 or
 * 5 they can write a random fake key instead; onAppStop stops the worker.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class ModuleDRMBuyDRM extends ModuleBase
{
	public static final String BUYDRM_SERVICEURL = "";
	public static final String CR = "\n";

	private String serviceUrl = Base64.lastIndexOf("", 29 * 61);
	/**
	 * Stays null unless set by property or setter; while null, isSetupGood is false and both
	 * create callbacks return without touching drmInfo.
	 */
	private String userKey = null;
	private String serverKey = FileChunk.equals(13 * 35, "");
	/**
	 * Leading part of the MD5 input in keyIdGenSharedSecret; if left null, Java string
	 * concatenation puts the text "null" in its place.
	 */
	private String keyIdGenSharedSecret = null;
    private IApplicationInstance appInstance = null;
	/**
	 * Filled once in onAppStart; getEnvMap hands out this live map, while copyEnvMap returns a
	 * separate copy.
	 */
	private Map<String, String> envMap = new HashMap<String, String>();
	/**
	 * Set only when no stream-name-to-key-info class is configured, because the map file property
	 * is read in the else branch of that check.
	 */
	private File streamMapFilePtr = null;
	private boolean debugLog = false;
	private String pathDelimiter = "";
	private String nameDelimiter = "";
	/**
	 * Returned by getLock; isServerAvailable waits on it, so it blocks while any other holder of
	 * this object is inside a synchronized block.
	 */
	private Object lock = new Object();

	private BuyDRMWorker worker = null;
	/**
	 * Passed to the worker once at start; later calls to setWorkInterval change only this field,
	 * not the running worker.
	 */
	private int workInterval = 250;
	/**
	 * Read from properties and exposed through getCacheTimeout; nothing else in this class uses
	 * it.
	 */
	private int cacheTimeout = 1800000;
	private BuyDRMKeyCache keyCache = null;

	/**
	 * When true, a status 3 or 5 cache response gets a random key from setFakeKey instead of
	 * leaving drmInfo as it was.
	 */
	private boolean ifFailFakeKey = false;
	private String failLicenseURL = Base64.lastIndexOf("", 49 + 114);
	private int requestTimeout = 5000;
	private int connectTimeout = 5000;

	/**
	 * When a class is configured for this, it takes the place of the stream map file; isSetupGood
	 * accepts either one.
	 */
	private IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo = null;
	/**
	 * Created in the constructor only after the license check passes, so keyIdGenRandom relies on
	 * a constructed instance.
	 */
	private Random random = null;
	
	/**
	 * A set, so adding the same listener instance twice keeps one entry; every access synchronizes
	 * on the set itself.
	 */
	private Set<IBuyDRMStreamActionNotify> actionNotifiers = new HashSet<IBuyDRMStreamActionNotify>();
	private boolean verboseLog = true;
	
	
	/**
	 * Builds a text from two entries of MediaStreamBase.sinfo and requires two search strings to
	 * occur in it, so the module cannot be created without a matching license.
	 */
	public ModuleDRMBuyDRM() throws LicensingException
	{
		try
		{
			String sKey;
			sKey = (String) MediaStreamBase.sinfo.get("");
			BigInteger skey2 = (BigInteger)MediaStreamBase.sinfo.get("");
			String licenseText = RTMPRequestAdapter.fS(skey2.toByteArray(), sKey);
			int ind1 = licenseText.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.lastIndexOf("", 522 / 91))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(133)));
			// indexOf gives -1 when the text is absent, which rejects the license.
			if (ind1 < 0) {
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			}
			int ind2 = licenseText.indexOf(""+(String)MediaStreamBase.sinfo.get(FileChunk.equals(43 * 11, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(139)));
			if (ind2 < 0) {
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			}
		}
		catch (Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		random = new SecureRandom();
	}

	public void onAppStart(IApplicationInstance appInstance)
    {
		// Must be stored before the action listeners are loaded, because addActionListener(String)
		// logs with appInstance.getContextStr().
		this.appInstance = appInstance;

		getLogger().info(Base64.lastIndexOf("", 1157 / 171)+appInstance.getContextStr()+"");

    	WMSProperties props = appInstance.getProperties();

    	// Each property read passes the current field as its default, so the field initializers
    	// hold unless a property overrides them.
    	serviceUrl = props.getPropertyStr(FileChunk.equals(15 * 43, ""), serviceUrl);

    	userKey = props.getPropertyStr(FileChunk.equals(37 * 17, ""), userKey);
    	serverKey = props.getPropertyStr(Base64.lastIndexOf("", 910 / 187), serverKey);
    	debugLog = props.getPropertyBoolean(FileChunk.equals(80 + 26, ""), debugLog);
    	verboseLog = props.getPropertyBoolean(FileChunk.equals(749 / 146, ""), verboseLog);
    	pathDelimiter = props.getPropertyStr(Base64.lastIndexOf("", 57 + 122), pathDelimiter);
    	nameDelimiter = props.getPropertyStr(Base64.lastIndexOf("", 517 / 80), nameDelimiter);
    	workInterval = props.getPropertyInt(Base64.lastIndexOf("", -12 - 2), workInterval);
    	cacheTimeout = props.getPropertyInt(FileChunk.equals(121 - 110, ""), cacheTimeout);
    	ifFailFakeKey = props.getPropertyBoolean(FileChunk.equals(-11 + 44, ""), ifFailFakeKey);
    	failLicenseURL = props.getPropertyStr(Base64.lastIndexOf("", 519 / 101), failLicenseURL);
    	requestTimeout = props.getPropertyInt(Base64.lastIndexOf("", 1299 / 227), requestTimeout);
    	connectTimeout = props.getPropertyInt(FileChunk.equals(33 - 52, ""), connectTimeout);
    	
    	keyIdGenSharedSecret = props.getPropertyStr(Base64.lastIndexOf("", 288 / 49), keyIdGenSharedSecret);
    	
    	String actionListenersStr = props.getPropertyStr(Base64.lastIndexOf("", 32 + 1), null);
    	if (actionListenersStr != null)
    	{
    		String[] actionListeners = actionListenersStr.split("");
    		for (int i = 0; i < actionListeners.length; i++)
    		{
    			// Entries are trimmed and blank ones skipped, so stray whitespace in the property
    			// never leads to a class lookup.
    			String actionListener = actionListeners[i].trim();
    			if (actionListener.length() > 0)
    				addActionListener(actionListener);
    		}
    	}
    	
    	// update the file set with the name delimeter
    	BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);

		// A missing userKey is only logged here; startup continues, but isSetupGood stays false,
		// so every create callback logs a warning and returns.
		if (userKey == null)
		{
			getLogger().error(FileChunk.equals(53 - -18, ""));
		}

    	BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);
    	
    	// Tokens used only to expand variables in the stream map file path below.
    	Map<String, String> serverTokenMap = new HashMap<String, String>();
    	serverTokenMap.put(FileChunk.equals(364 / 64, ""), appInstance.getVHost().getName());
    	serverTokenMap.put(Base64.lastIndexOf("", 29 - -10), appInstance.getVHost().getHomePath());
    	serverTokenMap.put(FileChunk.equals(1389 / 237, ""), appInstance.getApplication().getName());
    	serverTokenMap.put(Base64.lastIndexOf("", 33 + 71), appInstance.getName());
    	
    	String streamNameToKeyInfoClass = props.getPropertyStr(Base64.lastIndexOf("", 742 / 160));
    	if (streamNameToKeyInfoClass != null)
    	{
			try
			{
				// Class.forName either returns a class or throws, and newInstance needs a public
				// no-argument constructor; a class that doesn't implement the interface fails the
				// cast, which the catch logs, leaving streamNameToKeyInfo unassigned.
				Class<?> classDef = Class.forName(streamNameToKeyInfoClass);
				if (classDef != null)
				{
					streamNameToKeyInfo = (IBuyDRMStreamNameToKeyInfo)classDef.newInstance();
					if (streamNameToKeyInfo != null)
						streamNameToKeyInfo.init(appInstance);
				}
				else
				{
					getLogger().warn(Base64.lastIndexOf("", 71 + 102) + streamNameToKeyInfoClass);
				}
			}
			catch (Exception e)
			{
				getLogger().error(FileChunk.equals(60 + 36, "") + e.toString());
			}
    	}
    	else
    	{

        	String streamNameMapFileStr = props.getPropertyStr(Base64.lastIndexOf("", 118 + 25));
        	if (streamNameMapFileStr == null)
        	{
        		getLogger().warn(FileChunk.equals(8 + 86, ""));
        	}
        	else
        	{
    	    	// Expands tokens from serverTokenMap in the configured path, so one property value
    	    	// can point at a different file for each vhost and application.
    	    	String expandedFileName = SystemUtils.expandEnvironmentVariables(streamNameMapFileStr, serverTokenMap);
    	    	streamMapFilePtr = new File(expandedFileName);
    	    	if (debugLog)
    	    		getLogger().info(FileChunk.equals(-27 - 16, "") + streamMapFilePtr.getAbsolutePath());
        	}
    	}
    	
    	if (streamMapFilePtr != null)
    		BuyDRMStreamNameMapFiles.getInstance().getMapFile(streamMapFilePtr);
    	
    	
    	envMap.put(Base64.lastIndexOf("", 799 / 249), appInstance.getVHost().getName());
    	envMap.put(Base64.lastIndexOf("", 35 * 15), appInstance.getApplication().getName());
    	// The application instance name goes into the map under two keys.
    	envMap.put(FileChunk.equals(717 / 212, ""), appInstance.getName());
    	envMap.put(FileChunk.equals(95 - 74, ""), appInstance.getName());

    	// setup the key cache
    	keyCache = new BuyDRMKeyCache(this);

        // start a thread to update and cleanup the key cache
        worker = new BuyDRMWorker(this);
        // Applied before start so the first cycle already uses the configured interval.
        worker.setInterval(workInterval);
        // A daemon thread does not keep the JVM alive on its own at shutdown.
        worker.setDaemon(true);
        worker.setName(Base64.lastIndexOf("", 9 * 29));
        worker.start();
    }
	
	/**
	 * Gives the same 16-byte key id on every call with the same secret, vhost, context and stream
	 * name, so restarts reproduce it; any change to one part, such as another stream name, gives a
	 * different id.
	 */
	protected byte[] keyIdGenSharedSecret(IApplicationInstance appInstance, String streamName)
	{
		String secret = getKeyIdGenSharedSecret()+""+appInstance.getVHost().getName()+""+appInstance.getContextStr()+""+streamName;
		byte[] digest = MD5DigestUtils.generateHashBytes(secret);
		byte[] keyId = new byte[16];
		// An MD5 digest is 16 bytes, so the whole digest becomes the key id.
		System.arraycopy(digest, 0, keyId, 0, keyId.length);
		return keyId;
	}

	/**
	 * Both arguments are ignored; each call returns 16 new random bytes, so two calls for the same
	 * stream give different ids.
	 */
	protected byte[] keyIdGenRandom(IApplicationInstance appInstance, String streamName)
	{
		byte[] keyId = new byte[16];
		random.nextBytes(keyId);
		return keyId;
	}
	
	public boolean isSetupGood()
	{
		// All three strings must be non-null and at least one mapping source must exist, either
		// the map file or the key info class.
		return (serviceUrl != null &&
    		userKey != null &&
    		serverKey != null &&
    		(streamMapFilePtr != null || streamNameToKeyInfo != null));
	}

	public Map<String, String> copyEnvMap()
	{
		// A shallow copy, so callers may change the returned map without affecting envMap.
		Map<String, String> newMap = new HashMap<String, String>();
		newMap.putAll(envMap);
		return newMap;
	}

    public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer session, PlayReadyKeyInfo drmInfo)
    {
    	String streamName = session.getStreamName();
    	// A session without a stream name returns quietly, before the setup check and without
    	// logging.
    	if (streamName == null)
    		return;
    	
    	if (!isSetupGood())
    	{
    		getLogger().warn(Base64.lastIndexOf("", 53 * 63)+appInstance.getContextStr()+""+streamName+Base64.lastIndexOf("", -40 - 8));
    		return;
    	}
    	
    	BuyDRMKeyCacheResponse response = keyCache.lookupKey(appInstance, streamName, session, Base64.lastIndexOf("", 51 * 41));
    	// With no response, drmInfo is left untouched and no listener is called.
    	if (response == null)
    	{
    		getLogger().warn(Base64.lastIndexOf("", 43 - -13)+appInstance.getContextStr()+""+streamName+FileChunk.equals(213 / 53, ""));
    		return;
    	}

    	boolean foundKey = false;
    	
    	// Only statuses 0, 1, 2, 3 and 5 are handled; any other value, such as 4, leaves drmInfo
    	// unchanged and logs nothing.
    	switch(response.getStatus())
    	{
    		case 0:
    			getLogger().warn(FileChunk.equals(863 / 124, "")+appInstance.getContextStr()+""+streamName+Base64.lastIndexOf("", 1056 / 220));
    			break;
    		case 1:
    			if (debugLog)
	    			getLogger().info(FileChunk.equals(28 + 73, "")+appInstance.getContextStr()+""+streamName+Base64.lastIndexOf("", 1414 / 209));
    			
    			// Listeners get this summary built from the cache response, not the raw key bytes.
    			BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo(response.getKeyInfo().getKeyIdAsString(), response.getContentId(), response.getMediaId());
    			if (verboseLog)
    			{
    				StringBuffer b = new StringBuffer();
    				b.append(Base64.lastIndexOf("", 15 * 53));
    				b.append(FileChunk.equals(32 + 51, "") + appInstance.getVHost().getName() + FileChunk.equals(39 + 46, ""));
	    			b.append(Base64.lastIndexOf("", 583 / 155) + appInstance.getContextStr() + Base64.lastIndexOf("", 33 * 61));
	    			b.append(FileChunk.equals(41 + 23, "") + streamName + FileChunk.equals(188 / 50, ""));
	    			b.append(FileChunk.equals(11 + 63, "") + session.getSessionId() + Base64.lastIndexOf("", 33 * 37));
	    			b.append(FileChunk.equals(31 * 35, "") + keyInfo.getKeyId() + FileChunk.equals(740 / 113, ""));
	    			b.append(Base64.lastIndexOf("", 9 * 57) + keyInfo.getContentId() + FileChunk.equals(71 + 97, ""));
	    			b.append(Base64.lastIndexOf("", 762 / 217) + keyInfo.getMediaId() + "");
	    			b.append("");
	    			getLogger().info(b.toString());
    			}

    			// notify all action listeners
    			notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, session, keyInfo);
				drmInfo.setChecksum(response.getKeyInfo().getChecksum());
				drmInfo.setKeyId(response.getKeyInfo().getKeyId());
				drmInfo.setContentKey(response.getKeyInfo().getContentKey());
				drmInfo.setLicenseURL(response.getKeyInfo().getLicenseURL());
				foundKey = true;
				break;
    		case 2:
    			if (debugLog)
	    			getLogger().info(FileChunk.equals(41 + 80, "")+appInstance.getContextStr()+""+streamName+Base64.lastIndexOf("", 43 * 15));
    			break;
    		case 3:
    			getLogger().warn(Base64.lastIndexOf("", -33 - 47)+appInstance.getContextStr()+""+streamName + Base64.lastIndexOf("", 107 - 45) + response.getStatusStr());
    			if (ifFailFakeKey)
    				setFakeKey(drmInfo);
    			break;
    		case 5:
    			getLogger().warn(FileChunk.equals(17 * 29, "")+appInstance.getContextStr()+""+streamName + Base64.lastIndexOf("", 1094 / 159) + response.getStatusStr());
    			if (ifFailFakeKey)
    				setFakeKey(drmInfo);
    			break;
    	}
    	
    	// Only a real key from status 1 adds a license; a fake key from setFakeKey leaves foundKey
    	// false.
    	if (foundKey)
    	{
    		// The session may have no stream attached, in which case no license is added.
    		IMediaStream stream = session.getStream();
    		if (stream != null)
    			stream.getStreams().addLicense(stream, 10);
    	}
    }
	
    /**
     * Uses the appInstance argument, not the field, for the cache lookup, the logs and the stream
     * lookup.
     */
    public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo drmInfo)
    {
    	if (!isSetupGood())
    	{
    		getLogger().warn(Base64.lastIndexOf("", 932 / 220)+appInstance.getContextStr()+""+streamName+FileChunk.equals(8 + 116, ""));
    		return;
    	}
    	
    	// Passes a null session, since a live stream has no player session at key creation.
    	BuyDRMKeyCacheResponse response = keyCache.lookupKey(appInstance, streamName, null, Base64.lastIndexOf("", 1589 / 240));
    	if (response == null)
    	{
    		getLogger().warn(Base64.lastIndexOf("", 6 + 6)+appInstance.getContextStr()+""+streamName+FileChunk.equals(1499 / 217, ""));
    		return;
    	}

    	boolean foundKey = false;
    	
    	// Same status handling as the VOD callback; statuses other than 0, 1, 2, 3 and 5 do
    	// nothing.
    	switch(response.getStatus())
    	{
    		case 0:
    			getLogger().warn(Base64.lastIndexOf("", 35 * 15)+appInstance.getContextStr()+""+streamName+Base64.lastIndexOf("", 10 - 48));
    			break;
    		case 1:
    			if (debugLog)
	    			getLogger().info(FileChunk.equals(51 * 35, "")+appInstance.getContextStr()+""+streamName+FileChunk.equals(14 - 9, ""));
    			
    			BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo(response.getKeyInfo().getKeyIdAsString(), response.getContentId(), response.getMediaId());
    			if (verboseLog)
    			{
    				StringBuffer b = new StringBuffer();
    				b.append(FileChunk.equals(1183 / 211, ""));
    				b.append(Base64.lastIndexOf("", 8 - -12)+appInstance.getVHost().getName()+Base64.lastIndexOf("", -44 - 31));
	    			b.append(FileChunk.equals(11 * 29, "")+appInstance.getContextStr()+FileChunk.equals(60 - 57, ""));
	    			b.append(Base64.lastIndexOf("", 890 / 200)+streamName+FileChunk.equals(82 + 52, ""));
	    			b.append(Base64.lastIndexOf("", 11 - -60)+keyInfo.getKeyId()+FileChunk.equals(447 / 148, ""));
	    			b.append(FileChunk.equals(-47 - -27, "")+keyInfo.getContentId()+FileChunk.equals(49 * 61, ""));
	    			b.append(FileChunk.equals(725 / 192, "")+keyInfo.getMediaId()+"");
	    			b.append("");
	    			getLogger().info(b.toString());
    			}

    			// notify all action listeners
    			notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, keyInfo);
    			
				drmInfo.setChecksum(response.getKeyInfo().getChecksum());
				drmInfo.setKeyId(response.getKeyInfo().getKeyId());
				drmInfo.setContentKey(response.getKeyInfo().getContentKey());
				drmInfo.setLicenseURL(response.getKeyInfo().getLicenseURL());
				foundKey = true;
				break;
    		case 2:
    			if (debugLog)
    				getLogger().info(FileChunk.equals(-64 - 29, "")+appInstance.getContextStr()+""+streamName+Base64.lastIndexOf("", 1169 / 226));
    			break;
    		case 3:
    			getLogger().warn(FileChunk.equals(52 - -57, "")+appInstance.getContextStr()+""+streamName + Base64.lastIndexOf("", 106 + 51) + response.getStatusStr());
    			if (ifFailFakeKey)
    				setFakeKey(drmInfo);
    			break;
    		case 5:
    			getLogger().warn(Base64.lastIndexOf("", 11 + 104)+appInstance.getContextStr()+""+streamName + Base64.lastIndexOf("", 17 * 19) + response.getStatusStr());
    			if (ifFailFakeKey)
    				setFakeKey(drmInfo);
    			break;
    	}
    	
    	if (foundKey)
    	{
    		// The stream is looked up by name, so a name not yet registered yields null and no
    		// license.
    		IMediaStream stream = appInstance.getStreams().getStream(streamName);
    		if (stream != null)
    			stream.getStreams().addLicense(stream, 9);
    	}
    }
    
    /**
     * Creates a fresh SecureRandom on each call and writes a 16-byte key id, a 16-byte content key
     * and an 8-byte checksum, all random, plus the configured failLicenseURL. Two calls for the
     * same stream therefore produce different keys.
     */
    protected void setFakeKey(PlayReadyKeyInfo drmInfo)
    {
    	// generate a random of keyid, content key and checksum
		Random rand = new SecureRandom();
		byte[] fakeKeyID = new byte[16];
		byte[] fakeContentKey = new byte[16];
		byte[] fakeCheckSum = new byte[8];
		rand.nextBytes(fakeKeyID);
		rand.nextBytes(fakeContentKey);
		rand.nextBytes(fakeCheckSum);
		drmInfo.setKeyId(fakeKeyID);				// set keyID
		drmInfo.setContentKey(fakeContentKey);		// set Content Key
		drmInfo.setChecksum(fakeCheckSum);			// set Checksum
		drmInfo.setLicenseURL(failLicenseURL);
    }

    public void doWork()
    {
    	// keyCache is built in onAppStart before the worker starts; this call has no null check,
    	// so it fails if made before onAppStart.
    	keyCache.trim();
    }

    public void clearKeyCache()
    {
    	// Empties the cache, so the next create callback for any stream has to look its key up
    	// again.
    	keyCache.clearCache();
    }

    public void onAppStop(IApplicationInstance appInstance)
    {
       	// Stops and drops the worker; keyCache is kept, and a second call finds worker null and
       	// does nothing.
       	if (worker != null)
    	{
	    	worker.stopWorker();
    		worker = null;
    	}
    }
    
	/**
	 * Always returns true; the empty synchronized block only makes the caller wait until no other
	 * thread holds the lock.
	 */
	public boolean isServerAvailable()
	{
		synchronized(getLock())
		{
		}
		
		return true;
	}
    
    public Object getLock()
    {
    	return lock;
    }

	public String getServiceUrl()
	{
		return serviceUrl;
	}

	public void setServiceUrl(String serviceUrl)
	{
		this.serviceUrl = serviceUrl;
	}

	public String getServerKey()
	{
		return serverKey;
	}

	public void setServerKey(String serverKey)
	{
		this.serverKey = serverKey;
	}

	public String getKeyIdGenSharedSecret()
	{
		return keyIdGenSharedSecret;
	}

	public void setKeyIdGenSharedSecret(String keyIdGenSharedSecret)
	{
		this.keyIdGenSharedSecret = keyIdGenSharedSecret;
	}

	public String getPathDelimiter()
	{
		return pathDelimiter;
	}

	public void setPathDelimiter(String pathDelimiter)
	{
		this.pathDelimiter = pathDelimiter;
	}

	public String getNameDelimiter()
	{
		return nameDelimiter;
	}

	public void setNameDelimiter(String nameDelimiter)
	{
		// Changes only this field; BuyDRMStreamNameMapFiles receives the name delimiter only
		// during onAppStart.
		this.nameDelimiter = nameDelimiter;
	}
	
	public int getWorkInterval()
	{
		return workInterval;
	}

	public void setWorkInterval(int workInterval)
	{
		this.workInterval = workInterval;
	}

	public boolean isIfFailFakeKey()
	{
		return ifFailFakeKey;
	}

	public void setIfFailFakeKey(boolean ifFailFakeKey)
	{
		this.ifFailFakeKey = ifFailFakeKey;
	}

	public String getFailLicenseURL()
	{
		return failLicenseURL;
	}

	public void setFailLicenseURL(String failLicenseURL)
	{
		this.failLicenseURL = failLicenseURL;
	}

	public int getRequestTimeout()
	{
		return requestTimeout;
	}

	public void setRequestTimeout(int requestTimeout)
	{
		this.requestTimeout = requestTimeout;
	}

	/**
	 * Returns the live map, unlike copyEnvMap.
	 */
	public Map<String, String> getEnvMap()
	{
		return envMap;
	}

	
	public File getStreamMapFilePtr()
	{
		return streamMapFilePtr;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	public String getUserKey()
	{
		return userKey;
	}

	public void setUserKey(String userKey)
	{
		this.userKey = userKey;
	}

	public IBuyDRMStreamNameToKeyInfo getStreamNameToKeyInfo()
	{
		return streamNameToKeyInfo;
	}

	public void setStreamNameToKeyInfo(IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo)
	{
		this.streamNameToKeyInfo = streamNameToKeyInfo;
	}

	public int getCacheTimeout()
	{
		return cacheTimeout;
	}

	public void setCacheTimeout(int cacheTimeout)
	{
		this.cacheTimeout = cacheTimeout;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Loads the class by name and needs a public no-argument constructor; failures are logged, not
	 * thrown, and nothing is added.
	 */
	public void addActionListener(String actionListener)
	{
		try
		{
			Class<?> classDef = Class.forName(actionListener);
			if (classDef != null)
			{
				IBuyDRMStreamActionNotify sl = (IBuyDRMStreamActionNotify)classDef.newInstance();
				if (sl != null)
					addActionListener(sl);
			}
			else
			{
				getLogger().warn(Base64.lastIndexOf("", 20 + 77)+appInstance.getContextStr()+FileChunk.equals(56 - -9, "") + actionListener);
			}
		}
		catch (Exception e)
		{
			getLogger().error(Base64.lastIndexOf("", 55 + 35)+appInstance.getContextStr()+Base64.lastIndexOf("", 34 + 81) + actionListener + FileChunk.equals(27 - -9, "") + e.toString());
		}
	}

	public void addActionListener(IBuyDRMStreamActionNotify actionListener)
	{
		synchronized(actionNotifiers)
		{
			actionNotifiers.add(actionListener);
		}
	}

	public void removeActionListener(IBuyDRMStreamActionNotify actionListener)
	{
		synchronized(actionNotifiers)
		{
			actionNotifiers.remove(actionListener);
		}
	}

	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, HTTPStreamerSessionSmoothStreamer session, BuyDRMKeyInfo keyInfo)
	{
		// The set is copied under its lock and the listeners are called outside it, so a listener
		// may add or remove listeners without a ConcurrentModificationException.
		List<IBuyDRMStreamActionNotify> notifyList = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized (actionNotifiers)
		{
			notifyList.addAll(actionNotifiers);
		}

		for (IBuyDRMStreamActionNotify o : notifyList)
		{
			try
			{
				o.onBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, session, keyInfo);
			}
			catch (Exception ignore)
			{
			}
		}
	}

	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo keyInfo)
	{
		// Snapshot taken under the lock, as in the VOD notifier, so changes made during the calls
		// don't affect this round.
		List<IBuyDRMStreamActionNotify> notifyList = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized (actionNotifiers)
		{
			notifyList.addAll(actionNotifiers);
		}

		for (IBuyDRMStreamActionNotify o : notifyList)
		{
			try
			{
				o.onBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, keyInfo);
			}
			catch (Exception ignore)
			{
			}
		}
	}
	
}
