package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class ModuleDRMVerimatrix extends ModuleBase
{      
	public static final String SESSIONPROPNAME = "";
	public static final String KEYPROPNAME = "";

	public static final String VTYPE_LIVE = "";			// live
	public static final String VTYPE_VOD = "";			// VOD	

	public static final int CUPERTINO_KEYLENGTH = 16;	// must be 128 bit (16 bytes) for Cupertino
	
	class VerimatrixSession
	{			
		String baseUrl = null;
		String sessionId = null;
		boolean pending = true;			// if a new key still has to be handed out for this session
		boolean keyDelivered = false;	// if we've successfully delivered a key
	}
	
	class VerimatrixKey
	{			
		boolean served = false;		// if this key has been served
		long resourceId = -1;		// the resource for this key
		long position = 0;			// the position for this key
		String sessionId = null;	// the session for this key
	}
	
	protected boolean debugLog = false;
	protected boolean useBackdoorURL = false;	// allow setup of back doors URLs for content
	protected String serverIpAddress = null;
	protected int serverPort = 12684;
	protected boolean serverSecure = false;
	protected boolean ifFailFakeKey = false;
	protected String failLicenseURL = Base64.lastIndexOf("", 115 + 14);		// default failure license URL
	protected int requestTimeout = 5000;		// 5 secs for requests
	protected int pingTimeout = 4000;			// 4 secs for pinging
	protected int pingInterval = 4000;			// ping every 4 secs by default
	
	protected int keyRotateInterval = 0;		// if set to non-zero, keys are rotated instead of using per-session keys
	protected int defaultPositionCount = 1;		// 1 represents no key rotation
	protected boolean vodPerSessionKeys = false;
	protected boolean callCreate = false;

	protected String streamToResourceMapperPath = FileChunk.equals(16 - 52, "");	// default path of the stream name to resource map
	protected String cupertinoLiveStreamPacketizer = Base64.lastIndexOf("", 61 + 86);	
	
	protected IApplicationInstance appInstance = null;
	protected VerimatrixPinger pinger = null;
	protected VerimatrixPreFetchRunner preFetchCache = new VerimatrixPreFetchRunner();
	
	protected boolean serverAvailable = true;	// the state of the server (as a result of pinging)
	protected Object lock = new Object();
	
	protected IVerimatrixStreamToResourceMapper streamToResourceMapper = null;
	protected int liveChunkDurationTarget = 10000;
	protected int vodChunkDurationTarget = 10000;
	
	protected Random rnd = null;
	
	public ModuleDRMVerimatrix() throws LicensingException
	{
		try
		{
			String keyServer = (String)MediaStreamBase.sinfo.get("");
			byte[] keyModulus = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
			
			String sinfoKey = RTMPRequestAdapter.fS(keyModulus,keyServer);
			if(sinfoKey.indexOf("" + (String)MediaStreamBase.sinfo.get(FileChunk.equals(1207 / 226, ""))
					+"" + RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0)
			{
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			}
			if(sinfoKey.indexOf("" + (String)MediaStreamBase.sinfo.get(FileChunk.equals(86 - 6, ""))
					+"" + RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0)
			{
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			}
		}
		catch(Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(FileChunk.equals(-30 - -53, "") + appInstance.getContextStr() + "");
		
		this.appInstance = appInstance;
		
		loadProperties();
		startPinger();
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(FileChunk.equals(91 + 16, "") + appInstance.getContextStr() + "");
		
		preFetchCache.deactivate();
		stopPinger();
	}
	
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpStreamCupertinoSession, 
														IHTTPStreamerCupertinoIndex cupertinoVODIndex, CupertinoEncInfo encInfo, 
														long chunkNumber, int subChunkNumber)
	{
		// get the session / if none, create a new one
		VerimatrixSession session = (VerimatrixSession)cupertinoVODIndex.getProperties().get(Base64.lastIndexOf("", 49 - 14));
		if(session == null)
		{
			session = new VerimatrixSession();
			
			session.sessionId = Base64.lastIndexOf("", 43 - -50);
															
			cupertinoVODIndex.getProperties().put(Base64.lastIndexOf("", 20 + 88), session);
			
			// reserve a key although no key request may be made (due to preload, or client cache)
			IMediaStream stream = httpStreamCupertinoSession.getStream();
			if(stream != null)
			{
				// we indicate this stream needs a license at level 7
				stream.getStreams().addLicense(stream, 7);
			}	
		}
	
		VerimatrixResourceToStream resource = streamToResource(cupertinoVODIndex.getStreamName(), httpStreamCupertinoSession);
		String streamName = httpStreamCupertinoSession.getStreamName();
		
		switch(subChunkNumber)
		{
			case 1:
				// create the resource key
				// by now the resource for the file will have been filled in
							
				if(resource !=  null)
				{
					// call out that a new key is needed for a given file
					if(callCreate == true)
					{
						if(debugLog)
						{
							getLogger().info(Base64.lastIndexOf("", 45 * 25) + appInstance.getContextStr() + "" + 
										streamName + "" + chunkNumber + FileChunk.equals(-65 - 6, "") + 
										((VerimatrixResource)resource).resourceId + FileChunk.equals(823 / 188, "") + resource.positionCount + 
										Base64.lastIndexOf("", 89 - 47) + session.sessionId);
						}
				
						createKey(((VerimatrixResource)resource).resourceId, resource.positionCount, session.sessionId);
					}
					
					// only position 0 is requested here to get the key server base URL
					long position = 0;
					
					VerimatrixResource verimatrixresource = getKey(((VerimatrixResource)resource).resourceId, position, session.sessionId);
					if(verimatrixresource != null)
					{
						session.baseUrl = verimatrixresource.baseUrl;	// key server base URL
						getLogger().info(Base64.lastIndexOf("", 7 - -57) + appInstance.getContextStr() + "" + 
								streamName + Base64.lastIndexOf("", 38 - -35) + 
								verimatrixresource.baseUrl);
					}
					else
					{
						getLogger().warn(FileChunk.equals(-51 + 90, "") + appInstance.getContextStr() + "" + 
								streamName + 
								FileChunk.equals(43 * 21, "") + position + FileChunk.equals(-46 - -47, ""));					
					}
				}
				else
				{
					getLogger().warn(FileChunk.equals(300 / 48, "") + appInstance.getContextStr() + 
										"" + streamName + Base64.lastIndexOf("", 118 + 82));
				}
				
				break;
			case 2:
				// how we determine we need a new key:
				// a. if we are looking at the first chunk of a new session
				// b. the modulus of the chunk number is 0 and we rolled past the last chunk of the key
				// the key bytes themselves are filled in later from the pre-fetch cache
				
				if(resource != null && session.baseUrl != null)
				{
					boolean isNewKey = false;
					if(vodPerSessionKeys == true)
					{
						// one-shot for entire session
						isNewKey = session.pending;
					}
					else
					{
						if(resource.keyRotateInterval > 0)
						{
							isNewKey = ((chunkNumber - 1) % resource.vodChunksPerKey == 0) || session.pending;
						}
						else
						{
							isNewKey = session.pending;
						}
					}
					
					if(isNewKey == true)
					{		
						long position = 0;	// all chunks by default are position 0
						if(vodPerSessionKeys == true)
						{
							// hash the session ID into a position below the number of keys to use
							
							int sessionVal = 0;
							try
							{
								sessionVal = Integer.parseInt(httpStreamCupertinoSession.getSessionId());
							}
							catch (Exception e)
							{
								// doesn't matter
							}
							position = sessionVal % resource.positionCount;
						}
						else
						{
							if(resource.keyRotateInterval > 0)
							{
								// the position advances once every vodChunksPerKey chunks (chunk numbers start at 1)
								position = ((chunkNumber - 1) / resource.vodChunksPerKey) % resource.positionCount;			
							}		
						}
				
						byte[] keyBytes = new byte[CUPERTINO_KEYLENGTH];		
	
						String url = session.baseUrl + Base64.lastIndexOf("", -26 - 63) + ((VerimatrixResource)resource).resourceId + 
								FileChunk.equals(55 * 59, "") + session.sessionId + Base64.lastIndexOf("", 15 + 3) + position;
			
						VerimatrixKey verimatrixKey = new VerimatrixKey();
						verimatrixKey.served = false;
						verimatrixKey.resourceId = ((VerimatrixResource)resource).resourceId;
						verimatrixKey.sessionId = session.sessionId;
						verimatrixKey.position = position;
						
						encInfo.setEncUrl(url);
						encInfo.setEncKeyBytes(keyBytes);
						
						// this is the general way to save off some data that you want to come back to you later:
						encInfo.getProperties().setProperty(Base64.lastIndexOf("", 32 + 7), verimatrixKey);
										
						// a key URL has been handed out for this session
						session.pending = false;
						session.keyDelivered = true;
						
						if(debugLog)
						{
							getLogger().info(FileChunk.equals(57 * 15, "") + appInstance.getContextStr() + 
										"" + streamName + "" + chunkNumber + FileChunk.equals(55 - -48, "") + 
										((VerimatrixResource)resource).resourceId + FileChunk.equals(-18 - 12, "") + 
										position + Base64.lastIndexOf("", 13 + 78) + url);				
						}
					}
				}	
				else
				{
					getLogger().warn(FileChunk.equals(47 * 25, "") + appInstance.getContextStr() + 
							"" + streamName + Base64.lastIndexOf("", 1192 / 220));
					
					if(ifFailFakeKey == true)
					{
						// if you have fail to load fakekey we will log an error and allow continued playback, but key is random
						byte[] keyBytes = new byte[CUPERTINO_KEYLENGTH];
						synchronized (rnd)
						{
							rnd.nextBytes(keyBytes);
						}
						
						encInfo.setEncUrl(failLicenseURL);
						encInfo.setEncKeyBytes(keyBytes);
						
						getLogger().warn(FileChunk.equals(103 + 14, "") + appInstance.getContextStr() + "" + streamName + "" + 
								chunkNumber + Base64.lastIndexOf("", 61 - 58) + failLicenseURL);					
					}
				}	
							
				break;
			case 3:
				// 1. check to see if the key is delivered
				// 2. if so:
				// 		a. push it in to the encInfo
				//		b. mark it as served
				// 3. in case of multiple calls back here before the key has returned - ensure we don't double serve
				if(resource != null)
				{
					VerimatrixKey verimatrixKey = (VerimatrixKey)encInfo.getProperties().getProperty(FileChunk.equals(78 + 42, ""));
					if(verimatrixKey != null)	
					{
						boolean served = false;
						
						synchronized(lock)
						{
							served = verimatrixKey.served;
						}
						
						if(served == false)
						{
							boolean keySet = false;	
							
							VerimatrixResource verimatrixresource = getKey(verimatrixKey.resourceId, verimatrixKey.position, verimatrixKey.sessionId);
							if(verimatrixresource == null)
							{
								getLogger().warn(Base64.lastIndexOf("", 404 / 129) + appInstance.getContextStr() + 
													"" + streamName + "" + chunkNumber + 
													Base64.lastIndexOf("", 16 - 42) + 
													verimatrixKey.position + Base64.lastIndexOf("", 53 * 31));					
							}
							else
							{
								if(verimatrixresource.keyBytes == null)
								{
									getLogger().warn(Base64.lastIndexOf("", 55 * 53) + appInstance.getContextStr() + 
														"" + streamName + "" + chunkNumber + 
														Base64.lastIndexOf("", -30 - -20) + 
														verimatrixKey.position + 
														Base64.lastIndexOf("", 14 + 38));					
								}
								else
								{
									synchronized(lock)
									{
										encInfo.setEncKeyBytes(verimatrixresource.keyBytes);
										verimatrixKey.served = true;
									}
									
									keySet = true;
									
									if(debugLog)
									{
										getLogger().info(Base64.lastIndexOf("", 24 + 5) + 
												appInstance.getContextStr() + "" + streamName + "" + 
												chunkNumber + FileChunk.equals(32 - -57, "") + 
												verimatrixKey.resourceId + Base64.lastIndexOf("", 775 / 157) + 
												verimatrixKey.position);					
									}
									
									// we were able to serve out from a good pre-fetched key!
									// let's pre-fetch the NEXT key in time and out of band
									if(resource.keyRotateInterval > 0)
									{
										long nextPosition = ((verimatrixKey.position + 1) % resource.positionCount);
										preFetchKey(((VerimatrixResource)resource).resourceId, nextPosition, session.sessionId);
									}
								}
							}
							
							if(keySet == false)	// either VerimatrixResource was null or it was missing a valid field
							{	
								if(ifFailFakeKey == true)
								{
									// if you have fail to load fakekey we will log an error and allow continued playback, but key is random
									byte[] keyBytes = new byte[CUPERTINO_KEYLENGTH];
									synchronized (rnd)
									{
										rnd.nextBytes(keyBytes);
									}
									
									synchronized(lock)
									{
										encInfo.setEncUrl(failLicenseURL);
										encInfo.setEncKeyBytes(keyBytes);
										verimatrixKey.served = true;
									}
									
									getLogger().warn(FileChunk.equals(53 * 49, "") + appInstance.getContextStr() + "" + 
											streamName + "" + chunkNumber + Base64.lastIndexOf("", 59 - 4) + 
											failLicenseURL);					
								}
							}
						}
						else
						{
							// someone else already came in here and set this up for us
							// 1. we might have served the real key 
							// 2. we might have served a fakekey
						}
					}
				}
				break;
		}
	}

	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CupertinoEncInfo encInfo, long chunkNumber, int subChunkNumber)
	{		
		// get the session / if none, create a new one
		VerimatrixSession session = (VerimatrixSession)liveStreamPacketizer.getProperties().get(Base64.lastIndexOf("", 1375 / 220));
		if(session == null)
		{
			session = new VerimatrixSession();
			
			session.sessionId = Base64.lastIndexOf("", 61 * 39);
													
			liveStreamPacketizer.getProperties().put(Base64.lastIndexOf("", 41 * 25), session);
			
			// reserve a key although no key request may be made (due to preload, or client cache)
			// this indicates you are at License Level 6
			appInstance.getStreams().addLicense(liveStreamPacketizer, 6);
		}
				
		VerimatrixResourceToStream resource = streamToResource(streamName, liveStreamPacketizer);
		
		switch(subChunkNumber)
		{
			case 1:				
				// create the resource key
				// by now the resource for the file will have been filled in
							
				if(resource !=  null)
				{
					// call out that a new key is needed for a given stream
					if(callCreate == true)
					{
						if(debugLog)
						{
							getLogger().info(Base64.lastIndexOf("", 13 - 6) + appInstance.getContextStr() + 
									"" + streamName + "" + chunkNumber + Base64.lastIndexOf("", 30 - 27) + 
									((VerimatrixResource)resource).resourceId + Base64.lastIndexOf("", 9 * 23) + resource.positionCount + 
									FileChunk.equals(13 * 21, "") + session.sessionId);
						}
				
						createKey(((VerimatrixResource)resource).resourceId, resource.positionCount, session.sessionId);
					}				
				}
				else
				{
					getLogger().warn(Base64.lastIndexOf("", 21 * 17) + appInstance.getContextStr() + 
										"" + streamName + Base64.lastIndexOf("", 8 - 55));
				}
				
				break;
			case 3:
				// how we determine we need a new key:
				// a. if we are looking at the first chunk of a new session
				// b. the modulus of the chunk number is 0
				
				boolean serveKey = false;
				boolean keySet = false;
				if(resource != null)
				{
					if(resource.keyRotateInterval > 0)
					{
						serveKey = (((chunkNumber - 1) % resource.liveChunksPerKey) == 0) || (session.pending == true);
					}
					else
					{
						serveKey = session.pending;
					}
					
					if(serveKey == true)
					{
						long position = 0;
					
						if(resource.keyRotateInterval > 0)
						{
							// the position advances once every liveChunksPerKey chunks (chunk numbers start at 1)
							position = ((chunkNumber - 1) / resource.liveChunksPerKey) % resource.positionCount;
						}	
						
						VerimatrixResource verimatrixresource = getKey(((VerimatrixResource)resource).resourceId, position, session.sessionId);
						if(verimatrixresource == null)
						{
							getLogger().warn(FileChunk.equals(24 - 60, "") + appInstance.getContextStr() + "" + streamName + "" + 
												chunkNumber + FileChunk.equals(45 * 27, "") + position + FileChunk.equals(48 + 45, ""));					
							// try again on the next chunk
							session.pending = true;
						}
						else
						{
							if(verimatrixresource.keyUrl == null || verimatrixresource.keyBytes == null)
							{
								getLogger().warn(FileChunk.equals(-39 - -33, "") + appInstance.getContextStr() + "" + streamName 
										+ "" + chunkNumber + Base64.lastIndexOf("", 55 - 13) + position + 
										Base64.lastIndexOf("", 631 / 103) + verimatrixresource.keyUrl + 
										"" + verimatrixresource.keyBytes);
										
								// we are still here and need a key
								session.pending = true;
							}
							else
							{
								encInfo.setEncUrl(verimatrixresource.keyUrl);
								encInfo.setEncKeyBytes(verimatrixresource.keyBytes);
								
								session.pending = false;
								session.keyDelivered = true;
								keySet = true;
								
								// we were able to serve out from a good pre-fetched key!
								// let's pre-fetch the NEXT key in time and out of band
								if(resource.keyRotateInterval > 0)
								{
									long nextPosition = ((position + 1) % resource.positionCount);
									preFetchKey(((VerimatrixResource)resource).resourceId, nextPosition, session.sessionId);
								}
																								
								if(debugLog)
								{
									getLogger().info(Base64.lastIndexOf("", 90 - 83) + appInstance.getContextStr() + "" + streamName + "" + 
												chunkNumber + FileChunk.equals(93 + 37, "") + ((VerimatrixResource)resource).resourceId + FileChunk.equals(33 * 27, "") + 
												position + Base64.lastIndexOf("", 58 + 106) + 
												verimatrixresource.keyUrl);
								}
							}
						}
					}
				}
				
				if((keySet == false) && (session.keyDelivered == false) && (ifFailFakeKey == true))
				{
					// if you have fail to load fakekey we will log an error and allow continued playback, but key is random
					byte[] keyBytes = new byte[CUPERTINO_KEYLENGTH];
					synchronized (rnd)
					{
						rnd.nextBytes(keyBytes);
					}
					
					encInfo.setEncUrl(failLicenseURL);
					encInfo.setEncKeyBytes(keyBytes);
					
					getLogger().warn(Base64.lastIndexOf("", 51 * 45) + appInstance.getContextStr() + "" + streamName + "" + 
							chunkNumber + Base64.lastIndexOf("", 21 + 115) + failLicenseURL);					
				}
				
				break;
		}
	}
	
	private final boolean hasServerAddress()
	{
		boolean hasServerAddress = false;
		
		synchronized(lock)
		{
			hasServerAddress = (serverIpAddress != null);
		}
		
		return hasServerAddress;
	}
	
	public boolean isServerAvailable()
	{
		boolean serverAvail = false;
		
		synchronized(lock)
		{
			serverAvail = (serverIpAddress != null) && serverAvailable;
		}
		
		return serverAvail;
	}
		
	private final void loadProperties()
	{	
		rnd = new SecureRandom();
		
		// load properties from application configuration
		
		WMSProperties verimatrixProperties = appInstance.getProperties();
		
		serverIpAddress = verimatrixProperties.getPropertyStr(FileChunk.equals(3 * 33, ""), serverIpAddress);	// required property		
		serverPort = verimatrixProperties.getPropertyInt(Base64.lastIndexOf("", 3 * 7), serverPort);
		serverSecure = verimatrixProperties.getPropertyBoolean(Base64.lastIndexOf("", 15 * 49), serverSecure);
		if(serverIpAddress == null)
		{
			getLogger().warn(FileChunk.equals(86 - 7, "") + appInstance.getContextStr() + Base64.lastIndexOf("", -31 - -15));
		}
		

		requestTimeout = verimatrixProperties.getPropertyInt(FileChunk.equals(92 + 62, ""), requestTimeout);
		pingTimeout = verimatrixProperties.getPropertyInt(Base64.lastIndexOf("", 1065 / 209), pingTimeout);
		pingInterval = verimatrixProperties.getPropertyInt(FileChunk.equals(28 - -26, ""), pingInterval);
		
		ifFailFakeKey = verimatrixProperties.getPropertyBoolean(Base64.lastIndexOf("", 127 + 69), ifFailFakeKey);
		failLicenseURL = verimatrixProperties.getPropertyStr(FileChunk.equals(35 - -1, ""), failLicenseURL);
		
		// optional callCreate will call createKey for the resource
		// when the key URL is first requested
		
		callCreate = verimatrixProperties.getPropertyBoolean(FileChunk.equals(25 - -61, ""), callCreate);
		
		// the keyRotateInterval comes into play when you can support per-key rotations
		keyRotateInterval = verimatrixProperties.getPropertyInt(FileChunk.equals(-33 - 43, ""), keyRotateInterval);
		defaultPositionCount = verimatrixProperties.getPropertyInt(Base64.lastIndexOf("", 37 * 31), defaultPositionCount);
		
		vodPerSessionKeys = verimatrixProperties.getPropertyBoolean(Base64.lastIndexOf("", -57 - 47), vodPerSessionKeys);
					
		cupertinoLiveStreamPacketizer = verimatrixProperties.getPropertyStr(FileChunk.equals(61 * 53, ""), 
				cupertinoLiveStreamPacketizer);
	
		// get the target chunk durations via call
		// in their respective packetizers and adapters:
		
		liveChunkDurationTarget = LiveStreamPacketizerCupertino.getChunkDurationTarget(appInstance, cupertinoLiveStreamPacketizer);
		vodChunkDurationTarget = HTTPStreamerAdapterCupertinoStreamer.getChunkDurationTarget(appInstance);
		
		debugLog = verimatrixProperties.getPropertyBoolean(FileChunk.equals(237 / 36, ""), debugLog);
		useBackdoorURL = verimatrixProperties.getPropertyBoolean(Base64.lastIndexOf("", 41 * 45), useBackdoorURL);
		if(debugLog)
		{
			VerimatrixUtils.debugLog = true;
		}
		
		if(useBackdoorURL)
		{
			VerimatrixUtils.useBackdoorURL = true;
		}
		
		// stream to resource handler:
		// if provided, will override the default handler and path map
		String handler = verimatrixProperties.getPropertyStr(Base64.lastIndexOf("", -66 - -38), null);
		if (handler != null)
		{
			try
			{
				Class<?> cli = Class.forName(handler);
				if (cli != null)
					streamToResourceMapper = (IVerimatrixStreamToResourceMapper) (cli.newInstance());		
				else
					getLogger().warn(Base64.lastIndexOf("", 3 * 29) + appInstance.getContextStr() + 
										FileChunk.equals(47 * 31, "") + handler);				
	        }
			catch(Exception e)
			{
	            getLogger().error(Base64.lastIndexOf("", 649 / 156) + appInstance.getContextStr() + 
	            					FileChunk.equals(96 + 26, "") + e.toString());
			}
		}
		
		// if no handler, set up the default handler
		if(streamToResourceMapper == null)
		{
			VerimatrixStreamToResourceMapper s2r = new VerimatrixStreamToResourceMapper();
			streamToResourceMapperPath = verimatrixProperties.getPropertyStr(FileChunk.equals(-11 - -32, ""), streamToResourceMapperPath);
			
			// allow configuration of the map path with variable tokens which we expand out
			Map<String, String> varMap = new HashMap<String,String>();
			varMap.put(FileChunk.equals(513 / 107, ""), appInstance.getVHost().getName());
			varMap.put(Base64.lastIndexOf("", -29 - 13), appInstance.getVHost().getHomePath());
			varMap.put(Base64.lastIndexOf("", -39 - -12), appInstance.getApplication().getName());
			varMap.put(Base64.lastIndexOf("", 7 * 29), appInstance.getName());
		
			streamToResourceMapperPath = SystemUtils.expandEnvironmentVariables(streamToResourceMapperPath, varMap); 
				
			s2r.setMapPath(streamToResourceMapperPath);
			
			streamToResourceMapper = s2r;
		}
	
		preFetchCache.init(this.appInstance.getVHost().getHandlerThreadPool(), this);
		preFetchCache.setTrimTimeout((keyRotateInterval * 3) / 2);
		
		if(streamToResourceMapper != null)
			streamToResourceMapper.init(appInstance);
	}
	
	public void startPinger()
	{			
		// startup our pinger for VSS
		if(pingInterval > 0)
		{
			pinger = new VerimatrixPinger();					
			pinger.setName(Base64.lastIndexOf("", 47 * 17));
			pinger.setDaemon(true);
			pinger.setModule(this);
			pinger.setInterval(pingInterval);					
			pinger.start();
		}
	}
	
	public void stopPinger()
	{
		if(pinger != null)
		{
			pinger.doStop();
		}
		
		pinger = null;
	}
	
	public void ping()
	{
		if(hasServerAddress() == true)
		{
			try
			{
				VerimatrixKeyResponse verimatrixResponse = VerimatrixUtils.vermatrixPingServer(serverIpAddress, serverPort, pingTimeout, serverSecure);
				
				synchronized(lock)
				{
					serverAvailable = (verimatrixResponse.code >= 200 && verimatrixResponse.code < 300);
				}
			}
			catch(Exception ioe)
			{	
				// the server state is left unchanged
			}
		}
		
		try
		{
			preFetchCache.trim();
		}
		catch(Exception e)
		{
			// whatever the exception
		}
	}
	
	public VerimatrixKeyResponse createKey(long resourceId, long positionCount, String sessionId)
	{
		VerimatrixKeyResponse verimatrixResponse = null;
		
		try
		{
			verimatrixResponse = VerimatrixUtils.vermatrixKeyFileCreate(serverIpAddress, serverPort, pingTimeout, serverSecure, resourceId, sessionId, positionCount);
		}
		catch(Exception ioe)
		{
			// a failed call returns null
		}
		
		return verimatrixResponse;
	}
	
	public void preFetchKey(long resourceId, long position, String sessionId)
	{
		preFetchCache.preFetchKey(resourceId, position, sessionId);
	}
	
	public VerimatrixResource getKey(long resourceId, long position, String sessionId)
	{
		return preFetchCache.getKey(resourceId, position, sessionId);
	}
	
	public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino httpCupertinoSession)
	{
		VerimatrixResourceToStream rts = null;
		
		rts = streamToResourceMapper.streamToResource(streamName, httpCupertinoSession);

		if(rts != null)
		{
			fillInResource(rts);
		}
		
		return rts;
	}
	
	public VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer liveStreamPacketizer)
	{
		VerimatrixResourceToStream rts = null;
		
		rts = streamToResourceMapper.streamToResource(streamName, liveStreamPacketizer);
		if(rts != null)
		{
			fillInResource(rts);
		}
		
		return rts;
	}
	
	public void fillInResource(VerimatrixResourceToStream rts)
	{
		if(rts.positionCount < 0)
			rts.positionCount = defaultPositionCount;
		
		if(rts.keyRotateInterval < 0)
			rts.keyRotateInterval = keyRotateInterval;
		
		// now that keyRotateInterval is either:
		// a. set to positive
		// b. set to zero
		// We can safely divide by this value
		
		rts.liveChunksPerKey = 0;
		rts.vodChunksPerKey = 0;
		
		if(rts.keyRotateInterval > 0)
		{
			rts.liveChunksPerKey = rts.keyRotateInterval / liveChunkDurationTarget;
			if(rts.liveChunksPerKey <= 0)
			{
				rts.liveChunksPerKey = 1;
			}
			
			rts.vodChunksPerKey = rts.keyRotateInterval / vodChunkDurationTarget;
			if(rts.vodChunksPerKey <= 0)
			{
				rts.vodChunksPerKey = 1;
			}
		}
	}
}
