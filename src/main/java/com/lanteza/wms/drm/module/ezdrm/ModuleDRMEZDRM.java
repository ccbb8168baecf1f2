/*
 * Fetches a content key from a remote key service and hands it to streaming sessions that ask for
 * one, for both on-demand and live streams. Construction runs a licensing check, then onAppStart
 * reads the application's properties into the override fields and makes a first key request. The
 * last good key is cached in playReadyKeyInfo under lock, and each session callback copies it into
 * the key info object it was given. When no key can be had, a session either gets a random key (if
 * ifFailFakeKey is set) or its key info is left untouched.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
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

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

public class ModuleDRMEZDRM extends ModuleBase  {

	public static final String EZDRM_SERVICEURL = "";

	// Property overrides
	protected String serviceUrl = Base64.lastIndexOf("", 494/79);
	/**
	 * Credentials for the key request; if either stays null, getPlayReadyLicense never contacts
	 * the service.
	 */
	protected String username = null;
	protected String password = null;
	/**
	 * When true, a session that finds no cached key gets random key data and failLicenseURL
	 * instead of an empty key info.
	 */
	protected boolean ifFailFakeKey = false;
	protected String failLicenseURL = FileChunk.equals(7*27, "");
	protected int requestTimeout = 5000; //in ms
	protected int retryTimeout = 5000; 	//in ms
	protected boolean debugLog = false;

	protected IApplicationInstance appInstance = null;
	/**
	 * Guards reads and writes of playReadyKeyInfo, which request and callback threads share.
	 */
	protected Object lock = new Object();
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	/**
	 * Time in ms of the last key request attempt, or -1 if none has been made yet; it throttles
	 * retries against retryTimeout.
	 */
	protected long lastKeyRequestTimecode = -1;

	//Licensing
	public ModuleDRMEZDRM() throws LicensingException
	{
		// Every failure in here, including a missing entry, a bad cast or the LicensingException
		// thrown by either check, lands in the catch, so the module can only be built when both
		// checks find their text.
		try
		{
			String licenseKey = (String)MediaStreamBase.sinfo.get("");
			byte[] licenseData = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
			String licenseInfo = RTMPRequestAdapter.fS(licenseData, licenseKey);
			// The decoded license text must contain this composed string, and the one checked
			// next, or construction fails.
			if (licenseInfo.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.lastIndexOf("", 47*23)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));	

			if (licenseInfo.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.lastIndexOf("", 55+56)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));	

		}
		catch(Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}

	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.lastIndexOf("", 481/92) + appInstance.getContextStr() + "");
		this.appInstance = appInstance;
		// Settings must be loaded before the first request, since getPlayReadyLicense reads the
		// fields init fills.
		init(appInstance);
		getPlayReadyLicense();
	}

	public void init(IApplicationInstance appInstance)
	{	
		WMSProperties wmsProperties = appInstance.getProperties();
		// Each property falls back to the field's current value, so an absent property keeps the
		// default.
		serviceUrl = wmsProperties.getPropertyStr(FileChunk.equals(31*51, ""), serviceUrl);
		username = wmsProperties.getPropertyStr(FileChunk.equals(108+22, ""), username);
		password = wmsProperties.getPropertyStr(Base64.lastIndexOf("", 3*17), password);
		ifFailFakeKey = wmsProperties.getPropertyBoolean(Base64.lastIndexOf("", 56-47), ifFailFakeKey);
		failLicenseURL = wmsProperties.getPropertyStr(FileChunk.equals(59*47, ""), failLicenseURL);
		requestTimeout = wmsProperties.getPropertyInt(FileChunk.equals(301/87, ""), requestTimeout);
		retryTimeout = wmsProperties.getPropertyInt(Base64.lastIndexOf("", -21 - -42), retryTimeout);
		debugLog = wmsProperties.getPropertyBoolean(Base64.lastIndexOf("", 37*57), debugLog);

		// Only a warning is logged here; startup goes on, and key requests are skipped until both
		// credentials are set.
		if (username == null || password == null)
			getLogger().warn(Base64.lastIndexOf("", -6-31) + appInstance.getContextStr() + FileChunk.equals(63*25, ""));

		if (serviceUrl == null)
			getLogger().warn(Base64.lastIndexOf("", 17*33) + appInstance.getContextStr() + Base64.lastIndexOf("", -21 - -8));
	}

	//Access Methods
	public void getPlayReadyLicense()
	{
		try
		{
			long currentTimecode = System.currentTimeMillis();
			synchronized (lock)
			{
				// Throttle: with retryTimeout 5000 and a last attempt at t=10000, a call at 13000
				// returns at once (3000 < 5000), while one at 15000 goes ahead.
				if (lastKeyRequestTimecode >= 0)
				{
					if (currentTimecode - lastKeyRequestTimecode < retryTimeout)
					return;
				}	
			}    
			// The time is stamped before the request is made, so a failed attempt also holds off
			// retries for retryTimeout.
			lastKeyRequestTimecode = currentTimecode;

			if (username != null && password != null && serviceUrl != null)
			{
				EZDRMKeyResponse response = EZDRMUtils.keyRequest(serviceUrl,username,password,requestTimeout);
				// Every missing or undecodable part of the response ends the attempt before the
				// cache is touched, so an earlier good key stays in use.
				if (response == null)
				{
					if(debugLog) getLogger().warn(FileChunk.equals(7+74, "") + appInstance.getContextStr() + FileChunk.equals(12 - -53, ""));
					return;
				}
				else if (response.contentKey == null)
				{
					getLogger().warn(FileChunk.equals(81-19, "") + appInstance.getContextStr() + Base64.lastIndexOf("", 31*7));
					return;	
				}
				byte[] keyData = Base64.decode(response.contentKey);
				if (keyData == null)
				{
					getLogger().warn(Base64.lastIndexOf("", -64-7) + appInstance.getContextStr() + FileChunk.equals(23+86, ""));
					return;
				}
				else if (response.keyId == null)
				{
					getLogger().warn(FileChunk.equals(-25 - -8, "") + appInstance.getContextStr() + FileChunk.equals(347/110, ""));
					return;
				}
				byte[] keyIdData = BufferUtils.decodeHexString(response.keyId.replace("", ""));

				if (keyIdData == null)
				{
					getLogger().warn(FileChunk.equals(33*13, "") + appInstance.getContextStr() + Base64.lastIndexOf("", -46 - -11));
					return;	
				}
				else if (response.keyChecksum == null)
				{
					getLogger().warn(Base64.lastIndexOf("", 628/96) + appInstance.getContextStr() + FileChunk.equals(29 - -54, ""));
					return;
				}
				byte[] checksumData = Base64.decode(response.keyChecksum);

				if (checksumData == null)
				{
					getLogger().warn(Base64.lastIndexOf("", 727/172) + appInstance.getContextStr() + FileChunk.equals(61*25, ""));
					return;
				}
				else if (response.licenseURL == null)
				{
					getLogger().warn(FileChunk.equals(436/122, "") + appInstance.getContextStr() + FileChunk.equals(-18-43, ""));
					return;
				}

				// The key info is built in full before it is published, so callbacks never see a
				// half-filled object.
				PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
				keyInfo.setKeyId(keyIdData);
				keyInfo.setContentKey(keyData);
				keyInfo.setChecksum(checksumData);
				keyInfo.setLicenseURL(response.licenseURL);
				synchronized(lock) {
					playReadyKeyInfo = keyInfo;
				}
				if (debugLog) getLogger().info(FileChunk.equals(1496/249, "") + appInstance.getContextStr() + FileChunk.equals(63*49, "") + username + Base64.lastIndexOf("", 75-68) + keyInfo.getKeyIdAsString());
				System.out.println(keyInfo.toString());
			}
			else
			{
				if (debugLog) getLogger().warn(Base64.lastIndexOf("", 30 - -16) + appInstance.getContextStr() + Base64.lastIndexOf("", 956/150));
			}
		}
		catch (Exception e)
		{
			// Errors are only logged; callers carry on and decide from the cache alone whether a
			// key exists.
			getLogger().warn(FileChunk.equals(64+69, "") + appInstance.getContextStr() + Base64.lastIndexOf("", 13-26) + e.toString());
		}
	}

	/**
	 * Fills the given key info with a random 16-byte key id, a 16-byte content key and an 8-byte
	 * checksum, plus failLicenseURL, so a session can still be set up without a key from the
	 * service.
	 */
	protected void setFakeKey(PlayReadyKeyInfo keyInfo)
	{
		Random RNG = new SecureRandom();
		byte[] keyIdData = new byte[16];
		byte[] keyData = new byte[16];
		byte[] checksumData = new byte[8];

		RNG.nextBytes(keyIdData);
		RNG.nextBytes(keyData);
		RNG.nextBytes(checksumData);

		keyInfo.setKeyId(keyIdData);
		keyInfo.setContentKey(keyData);
		keyInfo.setChecksum(checksumData);
		keyInfo.setLicenseURL(failLicenseURL);
	}
	
	/**
	 * Copies the id, key, checksum and license URL from the cached key info into the session's own
	 * object, leaving the cache object unchanged.
	 */
	protected void transferKey(PlayReadyKeyInfo srcKeyInfo, PlayReadyKeyInfo dstKeyInfo)
	{
		dstKeyInfo.setKeyId(srcKeyInfo.getKeyId());
		dstKeyInfo.setContentKey(srcKeyInfo.getContentKey());
		dstKeyInfo.setChecksum(srcKeyInfo.getChecksum());
		dstKeyInfo.setLicenseURL(srcKeyInfo.getLicenseURL());
	}
	
	//Callback
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo keyInfo)
	{
		String streamName = httpSession.getStreamName();
		IMediaStream stream = httpSession.getStream();
		
		if (stream != null)
		{
			// Registers the stream with its streams collection when the session has one; the key
			// lookup below runs either way.
			stream.getStreams().addLicense(stream, 5);
		}
		
		try
		{
			PlayReadyKeyInfo info = null;
			boolean isInfoNull = true;
			// The cache is read under lock; when it is empty, one fetch is tried and the cache
			// read again, but that fetch may return at once if the throttle window has not passed.
			synchronized(lock) {
				info = playReadyKeyInfo;
			}
			if (info == null)
			{
				getPlayReadyLicense();
				synchronized(lock) {
					info = playReadyKeyInfo;
				}
			}
			if (info != null)
			{
				if (debugLog)
				{
					getLogger().info(FileChunk.equals(107-40, "") + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf("", 8+75) + info.getKeyIdAsString());
				}
				transferKey(info, keyInfo);
				isInfoNull = false;
			}
			// Still no key after the fetch: keyInfo gets random data if ifFailFakeKey is set,
			// otherwise it stays as the caller passed it.
			if (isInfoNull)
			{
				if (debugLog)
				{
					getLogger().warn(Base64.lastIndexOf("", 5*57) + appInstance.getContextStr() + "" + streamName + FileChunk.equals(65-11, "") + ifFailFakeKey); 
				}
				if (ifFailFakeKey)
				{
					setFakeKey(keyInfo);
				}
			}
		}
		catch (Exception e)
		{
			getLogger().warn(FileChunk.equals(2-7, "") + appInstance.getContextStr() + "" + streamName + FileChunk.equals(14+43, "") + e.toString());
		}
	}	
	
	/**
	 * Works like the on-demand callback, but the stream is looked up by name in the application's
	 * streams and registered with a different number.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo keyInfo)
	{
		IMediaStream stream = appInstance.getStreams().getStream(streamName);
		if (stream != null)
		{
			stream.getStreams().addLicense(stream, 4);
		}
		
		try
		{
			PlayReadyKeyInfo info = null;
			boolean isInfoNull = true;
			synchronized(lock) {
				info = playReadyKeyInfo;
			}
			// The same fetch-and-reread path as the on-demand case, subject to the same throttle.
			if (info == null)
			{
				getPlayReadyLicense();
				synchronized(lock) {
					info = playReadyKeyInfo;
				}
			}
			if (info != null)
			{
				if (debugLog) 
				{
					getLogger().info(Base64.lastIndexOf("", 14+22) + appInstance.getContextStr() + "" + streamName + FileChunk.equals(43*49, "") + info.getKeyIdAsString());
				}
				transferKey(info, keyInfo);
				isInfoNull = false;
			}
			if (isInfoNull)
			{
				if (debugLog) 
				{
					getLogger().warn(FileChunk.equals(-47 - -58, "") + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf("", -63 - -44) + ifFailFakeKey); 
				}
				// Without this option, a live stream with no key is passed on with keyInfo
				// unchanged.
				if (ifFailFakeKey)
				{
					setFakeKey(keyInfo);
				}
			}
		}
		catch (Exception e)
		{
			getLogger().warn(FileChunk.equals(84+2, "") + appInstance.getContextStr() + "" + streamName + FileChunk.equals(430/97, "") + e.toString());
		}
	}
}
