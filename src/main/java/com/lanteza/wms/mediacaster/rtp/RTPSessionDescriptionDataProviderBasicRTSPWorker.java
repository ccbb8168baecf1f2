/*
 * Drives an RTSP client session for a media caster. It connects to the URL given to doConnect,
 * sends an opening request in onOpen, reads the server's replies, answers a 401 with credentials,
 * parses the returned session description into RTSPTrack objects and sets up each track one at a
 * time. Once every track is set up, it rebuilds a description string that getSDPData hands out.
 * Each outgoing request is numbered by the cseq counter and kept in pendingRequests so a reply can
 * be matched back to the request that caused it. Input arrives through onMessage, which serialises
 * it into either plain message parsing or, in interleaved mode, a framer that separates '$' media
 * frames from text messages. After the description is stored, doIdle sends keep-alives,
 * sessionStart issues the start request and wires channels to track handlers, and close releases
 * UDP ports and sends a closing request.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.RTCPUtils;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;

/**
 * One instance serves one connection; most entry points synchronize on the instance, while
 * onMessage guards its input queue with the separate bufferLock.
 */
public class RTPSessionDescriptionDataProviderBasicRTSPWorker {

	/**
	 * Transport kinds recorded in RTSPTrack.transportType; UNKNOWN remains when the first
	 * transport value matches neither tested substring, and TCP wins when both occur because it is
	 * tested second.
	 */
	public static final int RTSPTRANSPORTMODE_UNKNOWN = 0;
	public static final int RTSPTRANSPORTMODE_TCP = 1;
	public static final int RTSPTRANSPORTMODE_UDP = 2;

	/**
	 * Minimum size of messageBuffer in decodeMessage; a larger first read sizes the buffer to that
	 * read instead.
	 */
	public static final int MSGBUFFER_SIZE = 2048;

	/**
	 * Per-track state: lines holds the description lines collected for this track, and the
	 * transport fields are filled lazily from the header saved after the track's setup reply. The
	 * worker's tracks map keys these objects by trackId.
	 */
	class RTSPTrack
	{
		public String trackId = null;
		/**
		 * Every description line in order, from the media line that opened this track up to the
		 * next one; the session-level entry collects the lines before the first media line.
		 */
		public List<String> lines = new ArrayList<String>();
		/**
		 * Raw transport header from the setup reply; while it is null, parseTransport leaves every
		 * parsed field at its current value.
		 */
		public String transport = null;
		
		/**
		 * Set after the first parseTransport call, even one that threw, so the header is parsed at
		 * most once; several guarded fields may already be preset from the description before
		 * that.
		 */
		private boolean transportParsed = false;
		/**
		 * Client RTP and RTCP ports: preset from the media line as port and port+1, then
		 * overwritten by a port pair found in the transport header.
		 */
		private int clientPort=0;
		private int clientCPort=0;
		private long ssrc=0;
		private String ssrcStr=null;
		private String destination=null;
		private String mode=null;
		private boolean multicast=false;
		/**
		 * -1 means no TTL; it is set only from the description's connection lines, and
		 * parseTransport never touches it.
		 */
		private int ttl=-1;
		private int transportType=RTSPTRANSPORTMODE_UNKNOWN;
		
		/**
		 * Splits the transport header into its values. The first value decides transportType; then
		 * each value is matched by prefix against the known parameters, and the text after its
		 * separator is stored. Port pairs are split again into RTP and RTCP parts, and a number
		 * that fails to parse is swallowed, so that field keeps its earlier value. Any other
		 * exception is logged, and transportParsed is still set.
		 */
		private final void parseTransport()
		{
			try
			{
				if (transport != null)
				{
					String[] transportValues = transport.split(Base64.lastIndexOf("", 51 * 23));
					if (transportValues.length > 0)
					{
						// Only the leading value is inspected for the transport kind.
						String modeStr = transportValues[0].trim();
						if (modeStr.indexOf(FileChunk.equals(167 / 40, "")) >= 0)
							transportType = RTSPTRANSPORTMODE_UDP;
						if (modeStr.indexOf(FileChunk.equals(-39 - -20, "")) >= 0)
							transportType = RTSPTRANSPORTMODE_TCP;
					}
					
					for(int i=0; i<transportValues.length; i++)
					{
						String transportValue = transportValues[i].trim();
						
						// A bare flag value, compared without case, marks the track multicast;
						// nothing here ever clears the flag.
						if (transportValue.equalsIgnoreCase(Base64.lastIndexOf("", 27 * 11)))
							multicast = true;
						else if (transportValue.startsWith(FileChunk.equals(473 / 102, "")))
						{
							int idx = transportValue.indexOf("");
							if(idx < 0)
								idx = transportValue.indexOf("");
							if (idx >= 0)
							{
								// The hex SSRC is decoded to bytes and combined into a long; if
								// decoding returns null, ssrc keeps its earlier value while
								// ssrcStr still holds the raw text.
								ssrcStr = transportValue.substring(idx+1);
								byte[] ssrcBytes = BufferUtils.decodeHexString(ssrcStr);
								if (ssrcBytes != null)
									ssrc = BufferUtils.byteArrayToLong(ssrcBytes,0,ssrcBytes.length);
							}
						}
						else if (transportValue.startsWith(FileChunk.equals(10 - 19, "")))
						{
							int idx = transportValue.indexOf("");
							if(idx < 0)
								idx = transportValue.indexOf("");
							if (idx >= 0)
							{
								// This destination overwrites any address copied from the
								// description's connection line.
								destination = transportValue.substring(idx+1);
							}	
						}				
						else if (transportValue.startsWith(FileChunk.equals(5 * 17, "")))
						{
							int idx = transportValue.indexOf("");
							if(idx < 0)
								idx = transportValue.indexOf("");
							if (idx >= 0)
								mode = transportValue.substring(idx+1);
						}
						else if (transportValue.startsWith(Base64.lastIndexOf("", 1673 / 251)))
						{
							int idx = transportValue.indexOf("");
							if(idx < 0)
								idx = transportValue.indexOf("");
							if (idx >= 0)
							{
								String portStr = transportValue.substring(idx+1);
								// The value holds an RTP and an RTCP port; without the inner
								// separator neither is stored.
								idx = portStr.indexOf("");
								if (idx >= 0)
								{
									String clientPortStr = portStr.substring(0, idx);
									String clientCPortStr = portStr.substring(idx+1); 	
									try
									{
										// Both parses share one try, so if the second part fails
										// the first is still kept.
										clientPort = Integer.parseInt(clientPortStr);
										clientCPort = Integer.parseInt(clientCPortStr);
									}
									catch(Exception e) {}
								}
							}
						}
						else if (transportValue.startsWith(FileChunk.equals(27 - -52, "")))
						{
							if(transportType == RTSPTRANSPORTMODE_UDP)
							{
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(FileChunk.equals(783 / 178, "")+transport);
							}
							else
							{
								int idx = transportValue.indexOf("");
								if(idx < 0)
									idx = transportValue.indexOf("");
								if (idx >= 0)
								{
									String portStr = transportValue.substring(idx+1);
									idx = portStr.indexOf("");
									if (idx >= 0)
									{
										String clientPortStr = portStr.substring(0, idx);
										String clientCPortStr = portStr.substring(idx+1); 	
										try
										{
											clientPort = Integer.parseInt(clientPortStr);
											clientCPort = Integer.parseInt(clientCPortStr);
										}
										catch(Exception e) {}
									}
								}								
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.equals(3 * 35, "")+e.toString());
			}
			
			// Set outside the try so that a header which throws is not re-parsed on every getter
			// call.
			transportParsed = true;
		}
		
		/**
		 * Unlike the other getters this one does not trigger parsing, so it returns null until one
		 * of them has run.
		 */
		public String getSSRCStr()
		{
			return ssrcStr;
		}
		
		/**
		 * Triggers the one-time parse; 0 means no usable SSRC was found.
		 */
		public long getSSRC()
		{
			if (transportParsed == false)
				parseTransport();
			
			return ssrc;
		}
		
		public int getClientPort()
		{
			if (transportParsed == false)
				parseTransport();
			
			return clientPort;
		}
		
		public int getClientCPort()
		{
			if (transportParsed == false)
				parseTransport();
			
			return clientCPort;
		}
		
		public String getDestination()
		{
			if (transportParsed == false)
				parseTransport();

			return destination;
		}
		
		public String getMode()
		{
			if (transportParsed == false)
				parseTransport();

			return mode;
		}
		
		public boolean isMulticast()
		{
			if (transportParsed == false)
				parseTransport();

			return multicast;
		}
		
		/**
		 * Returns only the TTL taken from the description; the transport header is not consulted.
		 */
		public int getTTL()
		{
			return ttl;
		}
	}
	
	/**
	 * The known command names; the constructor copies each one, lowercased, into rtspCommandSet.
	 */
	public static final String[] RTSP_COMMANDS = new String[] {
		Base64.lastIndexOf("", 3 + 89),
		FileChunk.equals(1 - -60, ""),
		Base64.lastIndexOf("", 853 / 142),
		FileChunk.equals(82 - 30, ""),
		Base64.lastIndexOf("", 125 + 113),
		FileChunk.equals(162 / 52, ""),
		Base64.lastIndexOf("", 13 - -14),
		Base64.lastIndexOf("", 2 - 37),
		FileChunk.equals(-40 - -44, ""),
		Base64.lastIndexOf("", 63 * 37),
		FileChunk.equals(49 - 34, "")
	};

    private IApplicationInstance appInstance = null;
	/**
	 * Final rebuilt description, published by storeSessionDescription; it stays null until every
	 * track has been set up, and sessionStart sends nothing while it is null.
	 */
	private String sdpData=null;
	/**
	 * Raw body of the description reply; its line endings are normalised while it is parsed.
	 */
	private String sdpBody=null;

	/**
	 * The URL exactly as passed to doConnect, credentials included.
	 */
	private String uri = null;
	/**
	 * URL used on the wire; equals uri unless doConnect stripped credentials from it.
	 */
	private String targetUrl = null;
   
    private RTPSessionDescriptionDataProviderBasicRTSPConnection connection;
    /**
     * Set by doConnect and cleared by onClose; doIdle and close send nothing while it is null.
     */
    private IoSession ioSession=null;
    private RTPSessionDescriptionDataProviderBasicRTSPHandler handler;
    
    /**
     * Next sequence number to assign: each request takes the current value and then increments it,
     * and replies carry the number back so pendingRequests can find the request.
     */
    private int cseq=1;
    /**
     * Accumulates non-interleaved input across reads; bufferOffset marks the first unparsed byte
     * and bufferCount the end of valid data.
     */
    private byte[] messageBuffer=null;
    private int bufferCount=0;
    private int bufferOffset=0;
    
    /**
     * Sent requests keyed by sequence number, waiting for their replies; handleResponse purges
     * entries below a matched number.
     */
    private TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest> pendingRequests = new TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest>();
    /**
     * Control ids in description order; trackIndex walks this list so that one setup is sent at a
     * time.
     */
    private List<String> trackIds = new ArrayList<String>();
    /**
     * Tracks by id, including the session-level entry created before any media line is read.
     */
    private Map<String, RTSPTrack> tracks = new HashMap<String, RTSPTrack>();
    /**
     * Index of the next entry in trackIds to set up; nothing here resets it when a new description
     * arrives.
     */
    private int trackIndex=0;
    /**
     * Taken from the first reply that carries one; later replies do not replace it.
     */
    private String sessionId=null;
    /**
     * Timeout reported with the session id; storeSessionDescription halves it to get pingInterval.
     */
    private int sessionTimeout=0;
    /**
     * Ping interval used when the server gave no session timeout; a property can override it.
     */
    private int defaultTimeout=15000;
    
    private boolean filterMediaTypes=false;
    private boolean stripCredentialsFromUrl = true;
    private String mediaCasterName=null;
    private int bandwidth=0;
    
    /**
     * First port of every UDP pair acquired during setup, so close can release each pair.
     */
    private List<Integer> usedUdpPorts = new ArrayList<Integer>();
    
    private Set<String> rtspCommandSet = new HashSet<String>();
    private RTPSessionDescriptionDataProviderBasic provider = null;
    /**
     * -1 until storeSessionDescription arms keep-alives; doIdle does nothing while this is not
     * positive.
     */
    private long lastPingTime = -1L;
    /**
     * Milliseconds between keep-alives, compared in doIdle against System.currentTimeMillis.
     */
    private int pingInterval = 30000;

    /**
     * Raw user-info part of the connect URL, still percent-encoded; null when the URL has none.
     */
    private String userInfo = null;
    
    /**
     * When true, media arrives on this connection in '$' frames, and setup asks for channel pairs
     * instead of UDP ports.
     */
    private boolean interleaved=false;
    private boolean useContentBase=true;
    private boolean decodeUrlParams=true;
    private boolean useFullUri=false;
    
    /**
     * Trailing bytes of an incomplete frame or message, prepended to the next interleaved read.
     */
    private RtmpLeftover leftover=null;

    /**
     * Counts tracks set up in interleaved mode; the track with count n asks for channels 2n and
     * 2n+1.
     */
    private int interleaveChannelCounter=0;
    private RTPSession rtpSession=null;
    /**
     * Maps an interleave channel number to the RTP or RTCP handler of the track that owns it;
     * sessionStart fills it.
     */
    private Map<Integer, TrackHolder> interleaveTracks = new HashMap<Integer, TrackHolder>();
    /**
     * Packets collected while the instance lock is held; onMessage delivers them after releasing
     * that lock.
     */
    private List<PenndingInterleaveMessage> pendingInterleaveMessages = new ArrayList<PenndingInterleaveMessage>();
    
    /**
     * Base URL from the description reply's header, used to build setup and start targets when
     * useContentBase is on.
     */
    private String contentBase = null;
    private boolean debugEnabled = false;
    
    /**
     * Shared nonce counter: the 401 handler and AuthInfo.getResponse both take the current value
     * and increment it, so each digest header gets a new count.
     */
    private int nonceCounter = 1;
    /**
     * When false, credentials are used only for the immediate retry, and later requests carry no
     * authorization header.
     */
    private boolean storeAuthInfo = true;

    // track auth information in case a session ping needs to be sent
    class AuthInfo
    {
    	String method = null;
        String uriPath = null;
        String username = null;
        String timeout = null;
        String realm = null;
        String nonce = null;
        String qop = null;
        String nonceCount = null;
        String clientNonce = null;
        String basicAuthHeader = null;
    	
        /**
         * Returns the stored basic header unchanged. Otherwise it recomputes the digest for the
         * given method and uri, using either the full uri without user info or just its path,
         * together with a newly advanced nonce count. The method and uriPath fields are
         * overwritten on each call, and a uri that fails to parse leaves uriPath as it was.
         */
        public String getResponse(String method, String uri)
        {
        	String authHeader = "";
        	if (basicAuthHeader != null)
        		authHeader = basicAuthHeader;
        	else
        	{
	            try {
	            	URI authuri = new URI(uri);
					// Rebuilding the URI with null user info keeps credentials out of the digested
					// uri.
					URI uriObj = new URI(authuri.getScheme(), null, authuri.getHost(), authuri.getPort(), authuri.getPath(), authuri.getQuery(), authuri.getFragment());
					if (useFullUri)
						uriPath = uriObj.toString();
					else
						uriPath = authuri.getPath();
				} catch (Exception e) {}
	
	            nonceCount = nonceCounter+"";
	            while(nonceCount.length() < 8)
	            	nonceCount = ""+nonceCount;
	            // Increments the worker's counter, not a per-AuthInfo copy, so pings, setups and
	            // closes each use the next count.
	            nonceCounter++;
	            this.method = method;
	           
	            // The timeout field is passed in the password position, matching how the 401
	            // handler fills it.
	            String response = MD5DigestUtils.generateAuth(
	            		method,
	            		uriPath, 
	            		username, 
	            		timeout, 
	            		realm, 
	            		nonce,
	            		qop,
	            		nonceCount,
	            		clientNonce
	            );
	
	            authHeader += FileChunk.equals(1315 / 250, "")+username+"";
	            authHeader += FileChunk.equals(15 + 116, "")+realm+"";
	            authHeader += Base64.lastIndexOf("", 51 * 11)+nonce+"";
	            authHeader += Base64.lastIndexOf("", 59 * 53)+uriPath+"";
	            // Quality-of-protection fields are added only when the challenge offered qop.
	            if (qop != null)
	            {
	                authHeader += Base64.lastIndexOf("", 907 / 146)+qop+"";
	                authHeader += Base64.lastIndexOf("", 14 - 59)+nonceCount;
	                authHeader += Base64.lastIndexOf("", 3 - 6)+clientNonce+"";
	            }
	            authHeader += Base64.lastIndexOf("", 57 + 59)+response+"";
	            
	            authHeader = Base64.lastIndexOf("", 37 * 33)+authHeader;
        	}

            return authHeader;
        }
    }
    
    // track auth information in case a session ping needs to be sent
    private AuthInfo authInfo = null;

	/**
	 * Optional bandwidth values from properties; storeSessionDescription appends one of them for a
	 * track whose description lacks the checked line.
	 */
	private String audioBandwidthLimit = null;
	private String videoBandwidthLimit = null;
    
    /**
     * Reads optional media caster properties, each falling back to the field's default when
     * absent. bandwidth is read from two keys, so the second overrides the first when it is set.
     * The command names are then collected lowercased.
     */
    public RTPSessionDescriptionDataProviderBasicRTSPWorker(RTPSessionDescriptionDataProviderBasic provider, IApplicationInstance appInstance)
    {
    	this.provider = provider;
    	this.appInstance = appInstance;
 
    	// The connection object comes from a shared getInstance, while each worker builds its own
    	// handler bound to itself.
    	this.connection = RTPSessionDescriptionDataProviderBasicRTSPConnection.getInstance();
    	this.handler = new RTPSessionDescriptionDataProviderBasicRTSPHandler(this);
    	
        WMSProperties props = appInstance.getMediaCasterProperties();
        	
        if (props != null)
        {
            defaultTimeout = props.getPropertyInt(Base64.lastIndexOf("", 22 + 15), defaultTimeout);
        	mediaCasterName = props.getPropertyStr(Base64.lastIndexOf("", 12 + 54), mediaCasterName);
        	bandwidth = props.getPropertyInt(Base64.lastIndexOf("", 72 + 14), bandwidth);
        	interleaved = props.getPropertyBoolean(Base64.lastIndexOf("", 82 - 50), interleaved);
        	useContentBase = props.getPropertyBoolean(FileChunk.equals(22 + 42, ""), useContentBase);
        	filterMediaTypes = props.getPropertyBoolean(Base64.lastIndexOf("", 301 / 86), filterMediaTypes);
            debugEnabled = props.getPropertyBoolean(FileChunk.equals(31 * 3, ""), debugEnabled);
            decodeUrlParams = props.getPropertyBoolean(FileChunk.equals(75 + 9, ""), decodeUrlParams);
            stripCredentialsFromUrl = props.getPropertyBoolean(Base64.lastIndexOf("", 724 / 168), stripCredentialsFromUrl);
            useFullUri = props.getPropertyBoolean(FileChunk.equals(40 - -4, ""), useFullUri);
            storeAuthInfo = props.getPropertyBoolean(FileChunk.equals(22 - 7, ""), storeAuthInfo);
        	bandwidth = props.getPropertyInt(Base64.lastIndexOf("", 31 * 33), bandwidth);
        	audioBandwidthLimit = props.getPropertyStr(FileChunk.equals(542 / 121, ""), audioBandwidthLimit);
        	videoBandwidthLimit = props.getPropertyStr(Base64.lastIndexOf("", 41 * 41), videoBandwidthLimit);
        }
        
        WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class);
        // An enabled debug logger turns on debugEnabled whatever the property says.
        if (logger.isDebugEnabled())
        	debugEnabled = true;  
        
    	for(int i=0; i<RTSP_COMMANDS.length; i++)
    		rtspCommandSet.add(RTSP_COMMANDS[i].toLowerCase());
    }   
    
    /**
     * Logs at debug when the logger allows it and at info otherwise, so messages guarded by
     * debugEnabled still appear when only the property turned that flag on.
     */
    public void logDebug(String logString)
    {
    	WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class);
        if (logger.isDebugEnabled())
        	logger.debug(logString);  
        else
        	logger.info(logString);  
    }
    
    /**
     * Same level choice as the overload above, but with a logger chosen by the caller.
     */
    public void logDebug(WMSLogger logger, String logString)
    {
        if (logger.isDebugEnabled())
        	logger.debug(logString);  
        else
        	logger.info(logString);  
    }

    /**
     * Sends a keep-alive to targetUrl carrying the session id and, when stored, a new
     * authorization header. It is registered in pendingRequests like any other request, so its
     * reply is matched and purged normally. Exceptions, including a write on a null ioSession, are
     * logged and swallowed.
     */
    public synchronized void sendPing()
    {
    	try
    	{
            RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
            request.setCommand(FileChunk.equals(-28 - 7, ""));
            request.setTarget(targetUrl);
            
            request.setCSeq(cseq);
            
            if (authInfo != null)
            	request.addHeader(FileChunk.equals(359 / 64, ""), authInfo.getResponse(request.getCommand(), request.getTarget()));

            if (sessionId != null)
            	request.addHeader(Base64.lastIndexOf("", 116 + 41), sessionId);
            
            pendingRequests.put(new Integer(cseq), request);
            cseq++;
            
            // The provider hook is called before getMessage serialises the request.
            provider.rtspMessageHook(request);
            
            byte[] buffer = request.getMessage();
            
            if (debugEnabled)
            	logDebug(Base64.lastIndexOf("", 5 - 27)+request.getCommand());
             
            ioSession.write(ByteBuffer.wrap(buffer));
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.lastIndexOf("", 9 * 39)+e.toString());
    		e.printStackTrace();
    	}
    }

    /**
     * Starts the exchange on a newly opened connection: stored credentials are dropped, the first
     * request is queued under the next sequence number and written to the given session.
     * Afterwards the session is registered in the singleton under targetUrl, even if sending
     * failed.
     */
    public void onOpen(IoSession session)
    {
    	try
    	{
    		synchronized(this)
    		{
    			// Clearing authInfo makes a reconnect start without credentials until the server
    			// challenges again.
    			authInfo = null;
    			
        		RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
    	        request.setCommand(Base64.lastIndexOf("", -8 - -36));
    	        request.setTarget(targetUrl);
        
    	        request.setCSeq(cseq);
            

    	        request.addHeader(FileChunk.equals(915 / 177, ""), "");
            
    	        pendingRequests.put(new Integer(cseq), request);
            
    	        cseq++;
            
    	        provider.rtspMessageHook(request);
    	         
    	        byte[] buffer = request.getMessage();
    	        if (debugEnabled)
    	        	logDebug(Base64.lastIndexOf("", 23 * 49)+request.getCommand()+""+targetUrl+"\n"+request.toString());
            
    	        session.write(ByteBuffer.wrap(buffer));
    		}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.lastIndexOf("", 23 * 31)+e.toString());
    		e.printStackTrace();
    	}
    	
    	RTPSessionDescriptionDataProviderBasicRTSPSingleton.addSession(targetUrl, session);
    }

    /**
     * Nulling ioSession stops doIdle from pinging and close from sending on a dead connection; the
     * singleton entry is removed outside the lock.
     */
    public void onClose(IoSession session)
    {
    	synchronized(this)
    	{
    		ioSession = null;
    	}
    	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.lastIndexOf("", 17 - -15));
    	
    	RTPSessionDescriptionDataProviderBasicRTSPSingleton.removeSession(targetUrl, session);
    }

	/**
	 * Reads waiting to be processed, guarded by bufferLock.
	 */
	private List<ByteBuffer> pendingBuffers = new ArrayList<ByteBuffer>();
	/**
	 * True while one thread drains pendingBuffers; other callers only enqueue.
	 */
	private boolean processingMessages = false;
	private Object bufferLock = new Object();

    /**
     * Serialises input. The first caller takes the head buffer and keeps processing until the
     * queue is empty, while callers arriving meanwhile just add their buffer and return, so reads
     * are parsed in arrival order by one thread at a time. Parsing runs under the instance lock,
     * but interleaved packets are handed to their handlers after that lock is released.
     */
    public void onMessage(IoSession session, ByteBuffer inBuffer)
    {
    	ByteBuffer currentBuffer = null;
    	synchronized(bufferLock)
    	{
    		pendingBuffers.add(inBuffer);
    		if (processingMessages == false)
    		{
        		currentBuffer = pendingBuffers.remove(0);
    			processingMessages = true;
    		}
    	}
    	if (currentBuffer == null)
    		return;
    	
    	// buffers queued while processing are handled here before returning
    	while(true)
    	{
    		if(interleaved)
    		{
				synchronized (this)
				{
						decodeMessageInterleaved(session, currentBuffer);
				}
	            
				// Handlers run outside synchronized(this); besides media frames, the list may hold
				// sender reports queued while handling the start reply.
				Iterator<PenndingInterleaveMessage> it = pendingInterleaveMessages.iterator();
				while(it.hasNext())
				{
					PenndingInterleaveMessage msg = it.next();
					msg.handler.handleMessage(null, msg.bytes, msg.offset, msg.length);
				}
				// Cleared after delivery so no packet is handed over twice.
				pendingInterleaveMessages.clear();
    		}
    		else
    			synchronized(this)
    			{
    				decodeMessage(session, currentBuffer);
    			}
    		
    		// Checking the queue and clearing processingMessages under the same lock means a
    		// buffer added concurrently is either picked up here or starts its own drain.
    		synchronized(bufferLock)
    		{
    			if (pendingBuffers.size() > 0)
            		currentBuffer = pendingBuffers.remove(0);
    			else
    			{
        			processingMessages = false;
        			break;
    			}
    		}
    	}
    }
    
    /**
     * A packet slice that points into a received buffer without copying it, plus the handler it
     * goes to.
     */
    class PenndingInterleaveMessage
    {
    	byte[] bytes = null;
    	int offset=0;
    	int length=0;
    	IRTPMessageHandler handler=null;
    }
    
    /**
     * Splits one read into '$' frames and text messages. A frame header is '$', a channel byte and
     * a two-byte big-endian length, followed by that many payload bytes; a text message's length
     * comes from quickParseHeader. Parsing stops at the first incomplete unit, and its bytes are
     * kept in leftover for the next read.
     */
    public void decodeMessageInterleaved(IoSession session, ByteBuffer inBuffer)
    {
    	byte[] buffer = inBuffer.array();
    	int length = inBuffer.limit();
    	
		int offset = 0;
		
		// bytes left over from a previous buffer
		if (leftover != null)
		{
			RtmpLeftover over = leftover;
			leftover =null;
				
			// The old tail goes first so a unit split across reads is rebuilt in order; a 3-byte
			// leftover and a 100-byte read give a 103-byte buffer.
			byte[] newbuffer = new byte[length + over.len];
			System.arraycopy(over.buffer, over.offset, newbuffer, 0, over.len);
			System.arraycopy(buffer, 0, newbuffer, over.len, length);
			
			buffer = newbuffer;
			length = buffer.length;
		}
		
		while(true)
		{
			// interleaved data
			if (buffer[offset] == '$')
			{
				// Fewer than four bytes cannot yet hold the frame header.
				if (length - offset < 4)
					break;
					
				// Length is the third and fourth bytes, high byte first; bytes 0x01 and 0x2C give
				// 256 + 44 = 300.
				int len = ((buffer[offset+2]&0xFF)<< 8) + (buffer[offset+3]&0xFF);
					
				// Waits until the whole payload is present; with len 300 that needs 304 bytes from
				// offset.
				if (length - offset < len + 4)
					break;
					
				int ch = buffer[offset+1]&0xFF;
					
				// Frames on channels with no registered track are skipped but still consumed.
				TrackHolder trackHolder = interleaveTracks.get(new Integer(ch));
				if (trackHolder != null)
				{
					PenndingInterleaveMessage msg = new PenndingInterleaveMessage();
					// The slice references this buffer rather than a copy of the payload.
					msg.bytes = buffer;
					msg.offset = offset+4;
					msg.length = len;
					msg.handler = trackHolder.handler;
					pendingInterleaveMessages.add(msg);
						
					// Logs only the first packet seen on each channel.
					if (trackHolder.firstMessage)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.lastIndexOf("", -65 - 40)+ch);
						trackHolder.firstMessage = false;
					}
				}
					
				offset += len+4;
			}
			else
			{
				// A null result means the text message's header is not complete yet.
				int rtspMsgOffset[] = RTSPRequestMessage.quickParseHeader(buffer, offset, length-offset);
				if (rtspMsgOffset == null)
					break; 
							
				// The two returned values add up to the whole message length, which must be fully
				// buffered before parsing.
				if (length-offset < rtspMsgOffset[0]+rtspMsgOffset[1])
					break;	
					
				// The byte count parseMessages returns is ignored; the offset advances by the
				// length from quickParseHeader.
				parseMessages(session, buffer, offset, rtspMsgOffset[0]+rtspMsgOffset[1]);
					
				offset +=  rtspMsgOffset[0]+rtspMsgOffset[1];
			}
				
			if (offset >= length)
				break;
		}
			
		// Whatever was not consumed is copied into a new array so leftover does not depend on the
		// current buffer.
		if (offset < length)
		{
			byte[] newbuffer = new byte[length-offset];
			System.arraycopy(buffer, offset, newbuffer, 0, length-offset);
				
			RtmpLeftover over = new RtmpLeftover();
			over.buffer = newbuffer;
			over.offset = 0;
			over.len = newbuffer.length;
			leftover = over;
		} 	
    }
    
    /**
     * Appends the read to messageBuffer, parses every complete message from bufferOffset onward
     * and moves bufferOffset past what parseMessages consumed. A partial message stays buffered
     * for the next read; once every byte is consumed, the buffer is dropped and both markers
     * reset.
     */
    public synchronized void decodeMessage(IoSession session, ByteBuffer inBuffer)
    {
        try
        {
        	if (inBuffer != null)
        	{
	        	int len = inBuffer.remaining();
	        			        	
	        	if (messageBuffer == null)
	        	{
	        		bufferOffset = 0;
	        		bufferCount = 0;
	        		
	        		// The first buffer is MSGBUFFER_SIZE bytes or the whole read, whichever is
	        		// larger.
	        		messageBuffer = new byte[Math.max(MSGBUFFER_SIZE, len)];
	        	}
	
	        	// the buffer is too small
	        	if (bufferCount + len > messageBuffer.length)
	        	{       		
	        		// Growth copies the full prefix, consumed bytes included, because both markers
	        		// are offsets from index 0; bufferCount 2000 plus a 100-byte read in a
	        		// 2048-byte buffer grows it to 2100.
	        		byte[] newbuffer = new byte[bufferCount + len];
	        		        		
	        		// copy messageBuffer to newbuffer
	        		System.arraycopy(messageBuffer, 0, newbuffer, 0, bufferCount);
	        		messageBuffer = newbuffer;
	        	}   	
	        		
	    		inBuffer.get(messageBuffer, bufferCount, len);
	        	bufferCount += len;
	        	
	    		int c = parseMessages(session, messageBuffer, bufferOffset, bufferCount - bufferOffset);
	    		
	        	// update the marker
	    		bufferOffset += c; 
	        	// Only a fully consumed buffer is released; otherwise new bytes keep accumulating
	        	// after parsed ones.
	        	if (bufferOffset == bufferCount)
	        	{
	        		// everything consumed, release the buffer
	        		messageBuffer = null;
	        		bufferOffset = 0;
	        		bufferCount =0;
	        	}
        	}
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.lastIndexOf("", -48 - -54)+e.toString());
        }
    }
  
    /**
     * Cuts as many complete messages as it can from data, parsing all of them first and handling
     * them afterwards, and returns the number of bytes consumed. A length of 0 from
     * getResponseLength means the next message is incomplete. A parse exception stops the cutting,
     * but messages already parsed are still handled.
     */
    private final int parseMessages(IoSession session, byte[] data, int off, int length)
    {
    	int count = 0;
    	
    	List<RTPSessionDescriptionDataProviderBasicRTSPResponse> responseList = new ArrayList<RTPSessionDescriptionDataProviderBasicRTSPResponse>();
    	
    	try
    	{
	        while(true)
	        {
        		int responseLength = RTPSessionDescriptionDataProviderBasicRTSPResponse.getResponseLength(data, off, length);
    			if (responseLength == 0)
    				break;
    			// A message longer than the available bytes waits for more data.
    			if (responseLength > length)
    				break;
	        		
	            RTPSessionDescriptionDataProviderBasicRTSPResponse response = new RTPSessionDescriptionDataProviderBasicRTSPResponse();
	            
	            // The logging context is contentBase when known, else a fixed label.
	            String contentBaseUri = contentBase;
	            if (contentBaseUri == null)
	            	contentBaseUri = Base64.lastIndexOf("", 849 / 212);
	            
	            response.setLoggingContext(contentBaseUri);
	        	response.parseMessage(data, off, responseLength);
	        	
	        	responseList.add(response);
	        	
	        	off += responseLength;
	        	length -= responseLength;
	        	// count grows only by whole messages, so callers keep partial data for later.
	        	count += responseLength;
	        	
	        	if (length == 0)
	        		break;
	        }
    	}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.lastIndexOf("", 31 * 21)+e.toString());
		}

		try
		{
	        Iterator<RTPSessionDescriptionDataProviderBasicRTSPResponse> it = responseList.iterator();
	        while(it.hasNext())
	        {
	        	handleResponse(session, it.next());
	        }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.equals(20 - 32, "")+e.toString());
		}


        return count;     	
    }
    
    
    /**
     * Routes one parsed message by its protocol field. When that field matches the tested
     * constant, the message is answered directly: a reply is built whose command comes from
     * response.getResponse and whose sequence number echoes the incoming one, and pendingRequests
     * is left alone. Otherwise the message is matched to the pending request with the same number
     * and passed to handleRequestResponse. A negative sequence number is only logged.
     */
    private final void handleResponse(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPResponse response)
    {
    	try
		{
	    	int cseq = response.getCSeq();
	    	
	    	if (cseq < 0)
	    	{
		        WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.lastIndexOf("", 144 / 47));
	    	}
	    	else
	    	{
		        String rtspProtocol = response.getProtocol();
		        
		        WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
		             
		        if (debugEnabled)
		        	logDebug(logger, FileChunk.equals(83 - 10, "")+response.toString());
		
		        if (rtspProtocol.equalsIgnoreCase(FileChunk.equals(64 - 45, "")))
		        {
		        	// The session id is adopted here as well, so a message of this kind can set it
		        	// before any reply does.
		        	if (sessionId == null)
		        	{
		            	String respSessionId = response.getSessionId();
		            	if (respSessionId != null)
		            	{
		            		sessionId = respSessionId;
		            		sessionTimeout = response.getSessionTimeout();
		            	}       		
		        	}

		            RTPSessionDescriptionDataProviderBasicRTSPRequest rtspRequest = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
		            rtspRequest.setCommand(response.getResponse());
		            rtspRequest.setTarget(Base64.lastIndexOf("", 24 - 2));
		            rtspRequest.setProtocol(Base64.lastIndexOf("", 429 / 90));

		            if (sessionId != null)
		            {
		            	rtspRequest.addHeader(FileChunk.equals(29 * 37, ""), sessionId);
		            }
		            
		            if (authInfo != null)
		            {
		            	rtspRequest.addHeader(FileChunk.equals(124 + 47, ""), authInfo.getResponse(rtspRequest.getCommand(), rtspRequest.getTarget()));
		            }
		            
		            // Echoing the incoming number keeps this answer outside the worker's own cseq
		            // numbering.
		            rtspRequest.setCSeq(response.getCSeq());
		
		            provider.rtspMessageHook(rtspRequest);
		            
		            if (debugEnabled)
		            	logDebug(logger, Base64.lastIndexOf("", 13 + 73)+rtspRequest.getCommand()+" "+rtspRequest.getTarget()+" "+rtspRequest.getProtocol()+FileChunk.equals(55 * 17, "")+response.getCSeq()+FileChunk.equals(-61 - -44, "")+sessionId);
		
		            byte[] rtspMsgBuffer = rtspRequest.getMessage();
		            
		            session.write(ByteBuffer.wrap(rtspMsgBuffer));
		        }
		        else
		        {
		            // cseq here is the local value from the reply and shadows the field.
		            RTPSessionDescriptionDataProviderBasicRTSPRequest pendingRequest = pendingRequests.get(new Integer(cseq));
		            if (pendingRequest != null)
		            {
		            	handleRequestResponse(session, pendingRequest, response);
		            	
		                // Purges entries below the matched number, walking down until one is
		                // missing: with 3, 4 and 5 pending, a reply to 5 removes 4 and 3. The
		                // matched entry itself stays, and its handled flag stops it from being
		                // processed twice.
		                cseq--;
		                while(pendingRequests.remove(new Integer(cseq)) != null)
		                {
		                	cseq--;
		                }
		            }
		            else
		            {
			            WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.equals(-28 + 101, "")+cseq);
		            }
		        }
	    	}
		}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.equals(73 + 78, "")+e.toString());
    	}

    }
    
    /**
     * Acts on a reply to a request this worker sent, at most once per request thanks to the
     * handled flag. It records the session id and answers a 401 by resending a clone of the
     * request with credentials. Otherwise it branches on the request's command: the description
     * reply is parsed into tracks and starts setup, each setup reply stores its transport and
     * sends the next setup or publishes the description, the start reply queues sender reports in
     * interleaved mode, and one command closes the session.
     */
    private final void handleRequestResponse(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPRequest request, RTPSessionDescriptionDataProviderBasicRTSPResponse response)
    {
    	try {
            if (debugEnabled)
            	logDebug(Base64.lastIndexOf("", 11 * 45)+request.getCommand()+Base64.lastIndexOf("", 100 - 3)+response.getHeader(Base64.lastIndexOf("", -14 - -59))+FileChunk.equals(22 + 68, "")+response.getStatus()+FileChunk.equals(85 + 35, "")+request.isHandled());

            if (request.isHandled() == false)
            {
                int respStatus = response.getStatus();
    	               
            	if (sessionId == null)
            	{
                	String respSessionId = response.getSessionId();
                	if (respSessionId != null)
                	{
                		sessionId = respSessionId;
                		sessionTimeout = response.getSessionTimeout();
                	}       		
            	}
                
                // Fetched up front because the setup branch acquires UDP ports from it.
                RTPContext rtspContext = appInstance.getVHost().getRTPContext();
     
                // authentication challenge
                if (respStatus == 401)
                {
                	// A 401 to a request that already carried credentials is only logged, so wrong
                	// credentials do not lead to endless retries.
                	if (request.isAuthResponse())
                	{
	                    WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.lastIndexOf("", 7 * 53)+respStatus+Base64.lastIndexOf("", -54 - -2));
                	}
                	else if (userInfo == null)
	                {
                		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(FileChunk.equals(66 - 1, "")+respStatus+Base64.lastIndexOf("", 41 * 9));
	                }
	                else
	                {
		                String userName = userInfo;
		                String userPassword = "";
	
		                // Splits user info into name and password at the separator; if the
		                // separator is absent, the whole value is the name and the password stays
		                // empty.
		                int idx = userInfo.indexOf("");
		                if (idx >= 0)
		                {
		                	userPassword = userInfo.substring(idx+1);
		                	userName = userInfo.substring(0,idx);
		                }
		
	                	// Decoding failures are swallowed and leave the raw text in place.
	                	if (decodeUrlParams)
	                	{
	                		if (userPassword != null)
	                		{
		                		try {
									userPassword = URLDecoder.decode(userPassword, FileChunk.equals(-2 - 47, ""));
								} catch (Exception e) {}
	                		}
	                		if (userName != null)
	                		{
		                		try {
									userName = URLDecoder.decode(userName, Base64.lastIndexOf("", 61 - 4));
								} catch (Exception e) {}
	                		}
	                	}
	
	                	String wwwAuthBasic = null;
	                	String wwwAuthDigest = null;
	                	String wwwAuth = null;
	                	
	                	// Scans every challenge header: the last digest entry and the last basic
	                	// entry are kept, and wwwAuth holds the last one of any kind for the
	                	// warning below.
	                	List<String> wwwAuthList = response.getHeaderList(Base64.lastIndexOf("", -63 - -45));
	                	Iterator<String> it = wwwAuthList.iterator();
	                	while(it.hasNext())
	                	{
	                		String an = it.next();
	                		
	                		if (an.toLowerCase().startsWith(FileChunk.equals(33 * 15, "")))
	                		{
	                			wwwAuthDigest = an;
	                		}
	                		else if (an.toLowerCase().startsWith(FileChunk.equals(-26 - 36, "")))
	                		{
	                			wwwAuthBasic = an;
	                		}
	                		wwwAuth = an;
	                	}
	
	                	// Digest is preferred when both schemes were offered.
	                	if (wwwAuthDigest != null)
	                	{
	                		// The scheme prefix is cut off by its length before the attributes are
	                		// parsed into a map.
	                		Map attrs = AuthenticationUtils.parseAuthenticationValues(wwwAuthDigest.substring(Base64.lastIndexOf("", 7 * 31).length()));

	                		String uri = null;
	                		String realm = null;
	                		String nonce = null;
	                		String qop = null;
	                		String nonceCount = null;
	                		String clientNonce = null;
	
	                		// The digest uri defaults to targetUrl without user info, either whole
	                		// or as a path depending on useFullUri; a uri attribute in the
	                		// challenge overrides it.
	                		try {
	                			URI authuri = new URI(targetUrl);
								URI u = new URI(authuri.getScheme(), null, authuri.getHost(), authuri.getPort(), authuri.getPath(), authuri.getQuery(), authuri.getFragment());
								if (useFullUri)
									uri = u.toString();
								else
									uri = authuri.getPath();
							} catch (Exception e) {}
	
							String method = request.getCommand();
							realm = (String)attrs.get(FileChunk.equals(98 + 64, ""));
							nonce = (String)attrs.get(FileChunk.equals(348 / 60, ""));
							qop = (String)attrs.get(Base64.lastIndexOf("", 120 - 31));
							if(attrs.containsKey(Base64.lastIndexOf("", 264 / 66)))
								uri =  (String)attrs.get(FileChunk.equals(632 / 192, ""));
							
							// With qop, a random 4-byte client nonce is hex-encoded into 8
							// characters and the nonce count comes from the shared counter;
							// without qop both stay null and are left out of the header.
							if (qop != null)
							{
								byte[] cnonceBytes = new byte[4];
								new Random(System.currentTimeMillis()).nextBytes(cnonceBytes);
			   
								clientNonce = BufferUtils.encodeHexString(cnonceBytes);
								nonceCount = nonceCounter+"";
			            
								while(nonceCount.length() < 8)
									nonceCount = ""+nonceCount;
			                    
			                    nonceCounter++;
							}
							
                            // Stored so later pings, setups and closes can build their own digest;
                            // the password goes into the timeout field, which getResponse passes
                            // on in the password position.
                            if (storeAuthInfo)
                            {    	
                            	authInfo = new AuthInfo();
                            	authInfo.method = method;
                                authInfo.uriPath = uri;
                                authInfo.username = userName;
                                authInfo.timeout = userPassword;
                                authInfo.realm = realm;
                                authInfo.nonce = nonce;
                                authInfo.qop = qop;
                                authInfo.nonceCount = nonceCount;
                                authInfo.clientNonce = clientNonce;
                            }
							
                            String response2 = MD5DigestUtils.generateAuth(
	                        		method,
	                        		uri, 
	                                userName, 
	                                userPassword, 
	                                realm, 
	                                nonce,
	                                qop,
	                                nonceCount,
	                        		clientNonce
	                        );

                            String authHeader = "";
                            authHeader += FileChunk.equals(17 + 14, "")+userName+"";
                            authHeader += Base64.lastIndexOf("", 811 / 182)+realm+"";
                            authHeader += FileChunk.equals(588 / 137, "")+nonce+"";
                            authHeader += FileChunk.equals(126 - 102, "")+uri+"";
                            if (qop != null)
                            {
                                authHeader += Base64.lastIndexOf("", -12 - 8)+qop+"";
                                authHeader += Base64.lastIndexOf("", 60 + 39)+nonceCount;
                                authHeader += FileChunk.equals(57 * 39, "")+clientNonce+"";
                            }
                            authHeader += Base64.lastIndexOf("", 127 - 60)+response2+"";
                            
                            // The clone is resent under a new sequence number and marked as an
                            // auth response; the original entry stays pending until the retry's
                            // reply purges it.
                            RTPSessionDescriptionDataProviderBasicRTSPRequest authRequest = request.clone();
                            
                            authRequest.setCSeq(cseq);
                            
                            authRequest.addHeader(Base64.lastIndexOf("", 939 / 140), FileChunk.equals(89 + 57, "")+authHeader);
                            
                            authRequest.setAuthResponse(true);
                            
                            pendingRequests.put(new Integer(cseq), authRequest);
                            
                            cseq++;
                            
     		                provider.rtspMessageHook(authRequest);
     		                  
                            if (debugEnabled)
                            	logDebug(FileChunk.equals(542 / 114, "")+authRequest.getCommand()+"\n"+authRequest.toString());
                            
                            session.write(ByteBuffer.wrap(authRequest.getMessage()));
	                	}
	                	else if (wwwAuthBasic != null)
	                	{
	                		// The parsed basic attributes are not used; the header is built from
	                		// the raw user info.
	                		AuthenticationUtils.parseAuthenticationValues(wwwAuthBasic.substring(Base64.lastIndexOf("", 29 * 63).length()));

	                		String authValue = "";
	                		// The raw user info is encoded whole, so percent-decoding of the name
	                		// and password does not apply to basic authentication.
	                		authValue += " "+Base64.encodeBytes(userInfo.getBytes());
	                		
	                		// Storing the finished header lets getResponse return it unchanged for
	                		// later requests.
	                		if (storeAuthInfo)
	                		{	
	                			authInfo = new AuthInfo();
	                			authInfo.basicAuthHeader = FileChunk.equals(394 / 81, "")+authValue;
	                		}
	                		
							RTPSessionDescriptionDataProviderBasicRTSPRequest authRequest = request.clone();
	                        
	                        authRequest.setCSeq(cseq);
	                        
	                        authRequest.addHeader(Base64.lastIndexOf("", 388 / 58), FileChunk.equals(45 * 43, "")+authValue);
	                        
	                        authRequest.setAuthResponse(true);
	                        
	                        pendingRequests.put(new Integer(cseq), authRequest);
	                        
	                        cseq++;
	                        
		     		        provider.rtspMessageHook(authRequest);
		     		        
	                        if (debugEnabled)
	                        	logDebug(Base64.lastIndexOf("", 69 - 46)+authRequest.getCommand()+"\n"+authRequest.toString());
	                        
	                        session.write(ByteBuffer.wrap(authRequest.getMessage()));
	                	}
	                	else
	                	{
		                    // Neither digest nor basic was offered, so the request is not retried.
		                    WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.lastIndexOf("", -59 - -47)+respStatus+Base64.lastIndexOf("", -29 - 16)+wwwAuth);
	                	}
	                }              	
                }
                else if (request.getCommand().equals(Base64.lastIndexOf("", 394 / 60)))
                {                
                    // A non-200 description reply ends the flow here, and no setup is sent.
                    if (respStatus != 200)
                    {
                        WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(FileChunk.equals(1133 / 209, "")+respStatus);
                    }
                    else
                    {
                    	// A content base in the reply replaces any earlier one.
                    	String contentBaseLocation = response.getHeader(FileChunk.equals(-23 - -35, ""));
                    	if (contentBaseLocation != null)
                    		contentBase = contentBaseLocation;
                        
                        sdpBody = response.getBodyAsString();          
                        if (sdpBody != null)
                        {               
                            WMSLogger logger = WMSLoggerFactory.getLogger(null);
                            if (debugEnabled)
                            	logDebug(logger, sdpBody);
                            
                            // A repeated description discards earlier tracks, while trackIndex
                            // keeps counting from where it was.
                            trackIds.clear();
                            tracks.clear();
                            
                            // This first entry collects session-level lines;
                            // storeSessionDescription finds it again by the same fixed id.
                            RTSPTrack track = new RTSPTrack();
                            track.trackId=Base64.lastIndexOf("", 184 / 42);
                            tracks.put(track.trackId, track);
                            
                            // Line endings are normalised before splitting, so mixed endings still
                            // give one line per entry; the resulting blank entries are trimmed to
                            // empty strings and added to the current track.
                            sdpBody = sdpBody.replace(FileChunk.equals(101 - 91, ""), "\n");
                            sdpBody = sdpBody.replace("\r", "\n");
                            
                            String sdpLines[] = sdpBody.split("\n");
                            boolean inTrack=false;
                            
                            
                            // Session-level connection address, multicast flag and TTL, inherited
                            // by each media section that follows.
                            String sessionPreDecl = null;
                            int sessionPreTtl = -1;
                            boolean sessionPreMultiCast=false;
                            String mediaType="";
                            
                            for(int i=0; i<sdpLines.length; i++)
                            {
                                String sdpLine = sdpLines[i].trim();
                                // A media line opens a new track that inherits the session-level
                                // address and TTL. A positive port presets the client pair, so
                                // 5004 gives 5004 and 5005; a port that fails to parse is ignored.
                                if (sdpLine.startsWith(FileChunk.equals(1197 / 213, "")))
                                {
                                	inTrack = true;
                                	track = new RTSPTrack();
                                	
                                	if (sessionPreDecl != null)
                                	{
                                		track.destination = sessionPreDecl;
                                		track.multicast = sessionPreMultiCast;
                                	}
                                	
                                	if (sessionPreTtl > 0)
                            			track.ttl = sessionPreTtl;

                            		String[] vals = sdpLine.substring(2).split(FileChunk.equals(484 / 109, ""));
                            		if (vals.length > 1)
                            		{
                            			try
                            			{
                            				// Kept for the media-type filter applied at the next
                            				// control line.
                            				mediaType = vals[0];
                            				int port = Integer.parseInt(vals[1].split("")[0]);
                            				if (port > 0)
                            				{
                            					track.clientPort = port;
                            					track.clientCPort = port+1;
                            				}
                            			}
                            			catch(Exception e) {}
                            		}
                                }
                            	else if (sdpLine.startsWith(Base64.lastIndexOf("", 88 - 59)))
                            	{
                            		String ctype = sdpLine.substring(2).trim();
                            		if (ctype.length() > 0)
                            		{
                            			String[] vals = ctype.split(Base64.lastIndexOf("", 61 * 59));
                            			if (vals.length >= 3)
                            			{
                            				String valpart = vals[2].trim();
                                           	String ttlStr = null;
                                           	
                                        	int idx = valpart.indexOf("");
                                        	if (idx >= 0)
                                        	{
                                        		ttlStr = valpart.substring(idx+1);
                                        		valpart = valpart.substring(0,idx);
                                        	}
                                        	
                                        	if (ttlStr != null)
                                        	{
                                        		int ttl = -1;
                                        		try
                                        		{
                                        			ttl = Integer.parseInt(ttlStr);
                                        		}
                                        		catch(Exception e) {}
                                        		// Only a positive TTL is kept; one that fails to
                                        		// parse stays -1 and is dropped.
                                        		if (ttl > 0)
                                        		{
                                        			if (inTrack == false)
                                        				sessionPreTtl = ttl;
                                        			else
                                        				track.ttl = ttl;
                                        		}
                                        	}
                            				
                                			String addr = valpart;
                                			boolean isMulticast = NetworkUtils.isAddressMulticast(addr);

                                			if (inTrack == false)
                                			{
                                				sessionPreDecl = addr;
                                				sessionPreMultiCast = isMulticast;
                                			}
                                			else
                                			{
                                				track.destination = addr;
                                				track.multicast = isMulticast;
                                			}
                            			}
                            		}
                            	}
                                else if (sdpLine.startsWith(Base64.lastIndexOf("", 928 / 150)))
                                {
                                	int idx = sdpLine.indexOf("");
                                	if (idx >= 0)
                                	{
                                		String controlId = sdpLine.substring(idx+1);
                                		if (inTrack)
                                		{
                                        	if (filterMediaTypes == true)
                                        	{
                                        		String mediaTypeLc = mediaType.toLowerCase();
                                        		if (mediaTypeLc.indexOf(FileChunk.equals(23 * 33, "")) < 0 && mediaTypeLc.indexOf(Base64.lastIndexOf("", 862 / 182)) < 0) 
                                        		{
                                        			controlId = null;
                                        		}                                	
                                        	}
                                        	
                                        	if (controlId != null)
                                        	{
                                        		trackIds.add(controlId);
                                        		track.trackId = controlId;
                                        		tracks.put(track.trackId, track);
                                        	}
                                		}
                                	}
                                }
                                // Every line, including the media line that opened the track, is
                                // stored on the current track.
                                track.lines.add(sdpLine);
                            }
                            // If the description had media but no control line that produced an
                            // id, the last media section is registered under a single fallback id
                            // so one setup still happens.
                            if (trackIds.size() <= 0 && track != null)
                            {
                            	if (inTrack)
                            	{
                            		String controlId = "";
                            		trackIds.add(controlId);
                            		track.trackId = controlId;
                            		tracks.put(track.trackId, track);
                            	}
                            }
                            
                            if (debugEnabled)
                            {
	                            // Builds a joined list of track ids for the debug log, with a
	                            // placeholder shown for an empty id.
	                            String tis = "";
	                            Iterator<String> it = tracks.keySet().iterator();
	                            while(it.hasNext())
	                            {
	                            	if (tis.length() > 0)
	                            		tis += "";
	                            	String t = it.next();
	                            	if (t.length() <= 0)
	                            		t = Base64.lastIndexOf("", 57 * 31);
	                            	tis += t;
	                            }
	                            logDebug(FileChunk.equals(24 - 9, "")+trackIds.size()+Base64.lastIndexOf("", 531 / 91)+tis+"");
                            }
                            
                            // Sets up the track at trackIndex; the setup-reply branch sets up the
                            // remaining tracks one by one.
                            if (trackIds.size() > trackIndex)
                            {
                            	String trackId = trackIds.get(trackIndex);
                            	RTSPTrack streamSetup = tracks.get(trackId);
                            	trackIndex++;
                            	
	                            RTPSessionDescriptionDataProviderBasicRTSPRequest setupRequest = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
	                            setupRequest.setCommand(FileChunk.equals(51 * 43, ""));

	                            // An id containing the tested marker is used as the whole target;
	                            // otherwise it is appended to contentBase, spliced into targetUrl
	                            // at the separator, or appended to targetUrl's end.
	                            if (trackId.indexOf(FileChunk.equals(49 * 43, "")) >= 0)
	                            {
	                            	setupRequest.setTarget(trackId);
	                            }
	                            else if (useContentBase && contentBase != null)
	                            {
	                            	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(FileChunk.equals(5 * 33, "")+contentBase+trackId);
	                            	setupRequest.setTarget(contentBase+trackId);
	                            }
	                            else
	                            {
	                                int idx = targetUrl.indexOf("");
	                                if (idx >= 0)
	                                {
	                                	setupRequest.setTarget(targetUrl.substring(0,idx)+""+trackId+targetUrl.substring(idx));
	                                }
	                                else
	                                {
	                                	setupRequest.setTarget(targetUrl+""+trackId);        	
	                                }
	                            }
	            
	                            if (sessionId != null)
	                                setupRequest.addHeader(Base64.lastIndexOf("", -14 - -3), sessionId);
	            
	                            // Interleaved mode asks for a channel pair, with counter 0 giving
	                            // channels 0 and 1 and counter 1 giving 2 and 3. A multicast track
	                            // asks for its description address, ports and TTL. Any other track
	                            // acquires a new UDP port pair and records it for release in
	                            // close.
	                            if (interleaved)
	                            {
	                                setupRequest.addHeader(Base64.lastIndexOf("", 5 * 33), FileChunk.equals(-42 - -51, "")+(0 + (interleaveChannelCounter<<1))+""+(1 + (interleaveChannelCounter<<1)));
	                                interleaveChannelCounter++;
	                            }
	                            else if (streamSetup.multicast)
	                            {
	                                setupRequest.addHeader(FileChunk.equals(57 * 59, ""), FileChunk.equals(979 / 140, "")+streamSetup.destination+Base64.lastIndexOf("", 15 + 93)+streamSetup.clientPort+""+streamSetup.clientCPort+(streamSetup.ttl>0?(Base64.lastIndexOf("", 1463 / 220)+streamSetup.ttl):""));
	                            }
	                            else
	                            {
	                            	// The pair starts at rtpPort, with RTCP on rtpPort+1; 6970
	                            	// gives 6970 and 6971.
	                            	int rtpPort = rtspContext.acquireUDPPortPair();
	                            	usedUdpPorts.add(new Integer(rtpPort));
	                                setupRequest.addHeader(FileChunk.equals(46 + 83, ""), Base64.lastIndexOf("", 59 + 26)+rtpPort+""+(rtpPort+1));
	                            }

	                            if (bandwidth > 0)
	                                setupRequest.addHeader(Base64.lastIndexOf("", 117 + 27), bandwidth+"");

	                            setupRequest.setCSeq(cseq);
	
	                            if (authInfo != null)
	                            	setupRequest.addHeader(Base64.lastIndexOf("", 33 - -29), authInfo.getResponse(setupRequest.getCommand(), setupRequest.getTarget()));

	                            // The track id travels with the request so the setup reply can
	                            // find its track.
	                            setupRequest.setTrackId(trackId);
	            
	                            pendingRequests.put(new Integer(cseq), setupRequest);
	
	                            cseq++;

	        		            provider.rtspMessageHook(setupRequest);
	                            
	                            if (debugEnabled)
	                            	logDebug(FileChunk.equals(91 - 17, "")+setupRequest.getCommand()+"\n"+setupRequest.toString());
	
	                            session.write(ByteBuffer.wrap(setupRequest.getMessage()));
                            }
                        }                        
                    }
                }
                else if (request.getCommand().equals(Base64.lastIndexOf("", -22 - 41)))
                {
                	// Saves the transport header on the track for lazy parsing; this branch does
                	// not check the reply status.
                	String trackId = request.getTrackId();
                	RTSPTrack streamSetup = tracks.get(trackId);
                	if (streamSetup != null)
                	{
                		streamSetup.transport = response.getHeader(FileChunk.equals(760 / 132, ""));                  		
                	}
                	else
                	{
                        WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.lastIndexOf("", 53 * 51)+trackId);
                	}
          	
                    // Sends the next setup, built the same way as the first, while tracks remain;
                    // after the last setup reply the description is published.
                    if (trackIds.size() > trackIndex)
                    {
                    	String t = trackIds.get(trackIndex);
                    	RTSPTrack streamSetup2 = tracks.get(t);
                    	trackIndex++;
                    	 
                    	RTPSessionDescriptionDataProviderBasicRTSPRequest setupRequest = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
	                    setupRequest.setCommand(Base64.lastIndexOf("", 901 / 140));
	        
	                    if (t.indexOf(Base64.lastIndexOf("", 43 * 49)) >= 0)
	                    {
	                    	setupRequest.setTarget(t);
	                    }
	                    else if (useContentBase && contentBase != null)
	                    {
	                    	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(FileChunk.equals(45 * 15, "")+contentBase+t);
	                    	setupRequest.setTarget(contentBase+t);
	                    }
	                    else
	                    {
	                        int idx = targetUrl.indexOf("");
	                        if (idx >= 0)
	                        {
	                        	setupRequest.setTarget(targetUrl.substring(0,idx)+""+t+targetUrl.substring(idx));
	                        }
	                        else
	                        {
	                        	setupRequest.setTarget(targetUrl+""+t);        	
	                        }
	                    }
        
	                    if (sessionId != null)
	                        setupRequest.addHeader(Base64.lastIndexOf("", 17 * 3), sessionId);
        
	                    if (interleaved)
	                    {
	                        setupRequest.addHeader(Base64.lastIndexOf("", 746 / 160), Base64.lastIndexOf("", 20 - 44)+(0 + (interleaveChannelCounter<<1))+""+(1 + (interleaveChannelCounter<<1)));
	                        interleaveChannelCounter++;
	                    }
	                    else if (streamSetup2.multicast)
	                    {
	                        setupRequest.addHeader(Base64.lastIndexOf("", 1124 / 186), FileChunk.equals(70 + 117, "")+streamSetup2.destination+FileChunk.equals(-22 - 8, "")+streamSetup2.clientPort+""+streamSetup2.clientCPort+(streamSetup2.ttl>0?(Base64.lastIndexOf("", 54 - -12)+streamSetup2.ttl):""));
	                    }
	                    else
	                    {
	                    	int rtpPort = rtspContext.acquireUDPPortPair();
	                    	usedUdpPorts.add(new Integer(rtpPort));
	                        setupRequest.addHeader(FileChunk.equals(-17 - 63, ""), FileChunk.equals(55 * 55, "")+rtpPort+""+(rtpPort+1));
	                    }

                        if (bandwidth > 0)
                            setupRequest.addHeader(FileChunk.equals(1223 / 178, ""), bandwidth+"");
                            
	                    setupRequest.setCSeq(cseq);

	                    if (authInfo != null)
	                    	setupRequest.addHeader(Base64.lastIndexOf("", 912 / 175), authInfo.getResponse(setupRequest.getCommand(), setupRequest.getTarget()));

                        setupRequest.setTrackId(t);

                        pendingRequests.put(new Integer(cseq), setupRequest);

                        cseq++;

                        session.write(ByteBuffer.wrap(setupRequest.getMessage()));

		                if (debugEnabled)
		                	logDebug(FileChunk.equals(3 * 17, "")+setupRequest.getCommand()+"\n"+setupRequest.toString());
	                    
	    		        provider.rtspMessageHook(setupRequest);
                    }
                    else
                    {
                    	// all tracks are set up
                    	storeSessionDescription();
                    }
                }
                else if (request.getCommand().equals(FileChunk.equals(8 + 101, "")))
                {
                	// Only in interleaved mode: each RTP info entry that has a url and a
                	// non-negative rtptime produces a sender report pairing the current NTP time
                	// with that rtptime.
                	if (interleaved)
                	{
                		if (rtpSession != null)
                		{
                			RTPStream rtpStream = rtpSession.getRTSPStream();
                			if (rtpStream != null)
                			{
                				String rtpInfo = response.getHeader(Base64.lastIndexOf("", 65 + 111));
                				if (rtpInfo != null)
                				{
                					rtpInfo = rtpInfo.trim();
                					if (rtpInfo.length() > 0)
                					{
                						// One wall-clock reading is shared by every track in this
                						// reply.
                						long wallclock = RTCPUtils.toNtpTime(System.currentTimeMillis());
                						
                						String[] rtpInfoParts = rtpInfo.split(Base64.lastIndexOf("", 33 * 23));
                	                    for(int i=0; i<rtpInfoParts.length; i++)
                	                    {
                	                    	String rtpInfoPart = rtpInfoParts[i].trim();
                	                    	if (rtpInfoPart.length() > 0)
                	                    	{
                	                    		String url=null;
                	                    		long rtptime = -1;
                	                    		
                	                    		// Each entry is split into name and value pairs;
                	                    		// names are compared without case, and a pair
                	                    		// without a separator has a null value.
                	                    		String[] vals = rtpInfoPart.split(FileChunk.equals(11 * 63, ""));
                	                        	for(int j=0; j<vals.length; j++)
                	                        	{
                	                        		String val = vals[j].trim();
                	                        		if (val.length() > 0)
                	                        		{
                	                        			String name = val;
                	                        			String value = null;
                	                                	int idx = val.indexOf("");
                	                                	if (idx >= 0)
                	                                	{
                	                                		name = val.substring(0, idx).trim();
                	                                		value = val.substring(idx+1).trim();
                	                                	}
                	                                	if (name.equalsIgnoreCase(Base64.lastIndexOf("", 55 - -24)))
                	                    					url = value;
                	                                	else if (name.equalsIgnoreCase(FileChunk.equals(-10 - 60, "")))
                	                                	{
                	                                		try { rtptime = Long.parseLong(value); } catch(Exception e) {}
                	                                	}
                	                                	else if (name.equalsIgnoreCase(Base64.lastIndexOf("", 88 + 110)))
                	                                	{
                	                                		// The third attribute is parsed only as a check; its
                	                                		// value is discarded.
                	                                		try { Long.parseLong(value); } catch(Exception e) {}
                	                                	}
                	                        		}
                	                        	}
                	                        	
                	                        	if (url != null && rtptime >= 0)
                	                        	{
                		                        	// Only the url's part after its last separator is
                		                        	// used as the track name.
                		                        	int idx = url.lastIndexOf("");
                		                        	if (idx >= 0)
                		                        		url = url.substring(idx+1);
                	                        		
                	                        		RTPTrack rtpTrack = rtpStream.getTrack(url);
                	                        		
                	                        		if (rtpTrack != null)
                	                        		{
                	                        			// Packet and octet counts are passed as zero.
                	                        			byte[] buf = RTCPUtils.createSenderReport(rtpTrack, wallclock, rtptime, 0L, 0L);
                	                        			
                	                        			if (buf != null)
                		                                {
                	    		                            PenndingInterleaveMessage msg = new PenndingInterleaveMessage();
                	    		                            msg.bytes = buf;
                	    		                            msg.offset = 0;
                	    		                            msg.length = buf.length;
                	    		                            msg.handler = rtpTrack.getRTCPMessageHandler();
                	    		                            // Queued so onMessage delivers it after the instance
                	    		                            // lock is released.
                	    		                            pendingInterleaveMessages.add(msg);
                	    		                            
                	    		                            WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(FileChunk.equals(57 * 59, "")+url);
                		                                	 
                	    		                            // Turns off the stream's resync-on-sender-report
                	    		                            // setting once a report is queued.
                	    		                            rtpStream.setResyncAudioVideoOnSR(false);
                		                                }   
                	                        		}
                	                        	}

                	                    	}
                	                    }                        			
                					}
                				}
                			}
                		}
                	}
                }
                else if (request.getCommand().equals(FileChunk.equals(1042 / 169, "")))
                {
                	// Closes the connection when the reply to this command arrives.
                	session.close();
                }
                
                // Marked handled for every command, so an entry left pending after a purge cannot
                // be processed a second time.
                request.setHandled(true);
            }
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.equals(51 - 13, "")+e.toString());
    	}
    }
    
    /**
     * Rebuilds the description from the parsed tracks: session-level lines minus one skipped
     * prefix, an optional line carrying mediaCasterName, then each track in trackIds order with
     * its media line rewritten to the negotiated client port. Extra lines for multicast address,
     * SSRC and interleaved ports follow each media line, and a configured bandwidth line is added
     * where the track had none. The result is published under the lock, and keep-alives are armed.
     */
    private final void storeSessionDescription()
    {
    	try
    	{
    		// Local string that shadows the field; only the finished text is published.
    		String sdpData = "";
    		
            // Looks up the session-level track by the fixed id used when parsing started.
            RTSPTrack mainTrack = tracks.get(Base64.lastIndexOf("", 58 - 35));
            
        	if (mainTrack != null)
        	{
	            Iterator<String> it = mainTrack.lines.iterator();
	            while(it.hasNext())
	            {
	            	String line = it.next();
	            	if (line.startsWith(Base64.lastIndexOf("", 21 * 17)) == false)
	            		sdpData += line+FileChunk.equals(60 - 52, "");
	            }
        	}
            
            if (mediaCasterName != null)
            {
            	sdpData += Base64.lastIndexOf("", 1 - -49)+mediaCasterName+Base64.lastIndexOf("", 51 * 61);     
            }
            
            Iterator<String> it = trackIds.iterator();
            while(it.hasNext())
            {
            	String trackId = it.next();
            	RTSPTrack track = tracks.get(trackId);
            	
            	// Ids whose track is missing are skipped.
            	if (track != null)
            	{
            		boolean clientPortFound = false;
            		int mediaPort=0;
            		int payloadType=-1;
            		String mediaType=null;
                  
	                Iterator<String> it2 = track.lines.iterator();
	                while(it2.hasNext())
	                {
	                	String line = it2.next();
	                	String connectionField = null;
	                	String mediaformat = null;
	                	String mediaformat2 = null;
	                	
	                	// When a track contains this line, the bandwidth line added at the end is
	                	// suppressed.
	                	if (line.startsWith(FileChunk.equals(868 / 201, "")))
	                	{
	                		clientPortFound = true;
	                	}
	                	else if (line.startsWith(FileChunk.equals(5 + 27, "")))
	                	{
	                		String[] vals = line.substring(2).split(FileChunk.equals(-2 - -13, ""));
	                		
	                        // Reading the port triggers the one-time transport parse; in
	                        // interleaved mode the port is written as 0.
	                        mediaPort=track.getClientPort();
	                        if(interleaved)
	                        	mediaPort=0;
	                		
	                		// Only the port field is replaced: fields type, 5004, proto and 96
	                		// with a client port of 6970 become type, 6970, proto and 96.
	                		if (vals.length > 1)
	                			vals[1] = mediaPort+"";
	                		if (vals.length > 0)
	                			mediaType = vals[0].trim().toLowerCase();
	                		if (vals.length > 3)
	                		{
	                			try
	                			{
	                				// The fourth field, the first payload format, is remembered
	                				// for the bandwidth line.
	                				payloadType = Integer.parseInt(vals[3].trim());
	                			}
	                			catch(Exception e) {}
	                		}
	                		
	                		line = Base64.lastIndexOf("", 16 - -26);
	                		for(int i=0; i<vals.length; i++)
	                		{
	                			if (i > 0)
	                				line += " ";
	                			line += vals[i];
	                		}
	                		
	                        // Only a positive SSRC produces an extra line; 0 means none was
	                        // parsed.
	                        long ssrc = track.getSSRC();
	                        if (ssrc > 0)
	                        	mediaformat = FileChunk.equals(55 * 17, "")+ssrc+FileChunk.equals(-28 - 55, "");
	                        if (interleaved)
	                        	mediaformat2 = FileChunk.equals(683 / 134, "")+track.getClientPort()+""+track.getClientCPort();
	                        
	                        // The destination here may come from the transport header, which
	                        // replaces the description's address during parsing.
	                        if (track.multicast)
	                            connectionField = FileChunk.equals(78 + 54, "")+track.getDestination()+(track.getTTL()>0?(""+track.getTTL()):"");
	                	}
	                	
	                	// Lines with the skipped prefix are left out, while the extra lines are
	                	// still appended right after the line they belong to.
	                	if (line.startsWith(Base64.lastIndexOf("", 764 / 114)) == false)
	                		sdpData += line+Base64.lastIndexOf("", 21 * 43);      
	                	
	                	if (connectionField != null)
		                		sdpData += connectionField+FileChunk.equals(-49 - 36, "");
	                	if (mediaformat != null)
	                		sdpData += mediaformat+FileChunk.equals(-38 - -54, "");
	                	if (mediaformat2 != null)
	                		sdpData += mediaformat2+Base64.lastIndexOf("", 1638 / 249);
	                }
            	
	            	// A bandwidth line built from the payload type and the configured limit is
	            	// added only when the track lacked the checked line and its media line gave a
	            	// payload type; media types other than the two tested get none.
	            	if (clientPortFound == false)
	            	{
	            		if (payloadType >= 0 && mediaType != null)
	            		{
	            			String fakebstr = null;
	            			String strmatch=null;
	            			
	            			if (mediaType.equals(FileChunk.equals(57 * 43, "")))
	            			{
	            				if (videoBandwidthLimit != null)
	            				{
	            					fakebstr = FileChunk.equals(29 + 16, "")+payloadType+" "+videoBandwidthLimit;
	            				}
	            				strmatch=FileChunk.equals(58 + 124, "");
	            			}
	            			else if (mediaType.equals(Base64.lastIndexOf("", -106 + 108)))
	            			{
	            				if (audioBandwidthLimit != null)
	            				{
	            					fakebstr = Base64.lastIndexOf("", -41 - -28)+payloadType+" "+audioBandwidthLimit;
	            				}
	            				strmatch=FileChunk.equals(124 + 95, "");
	            			}
	            			
	            			if (fakebstr != null)
	            			{
	            				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(FileChunk.equals(53 * 15, "")+mediaType+Base64.lastIndexOf("", 35 * 63)+fakebstr);
	            				sdpData += fakebstr+Base64.lastIndexOf("", 29 * 41);
	            			}
	            		}
	            	}
            	}
            }
            
            WMSLogger logger = WMSLoggerFactory.getLogger(null);
            if (debugEnabled)
            	logDebug(logger, sdpData);
            synchronized(this)
            {
            	this.sdpData = sdpData;
            	
                WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(FileChunk.equals(1546 / 230, "")+sessionId+Base64.lastIndexOf("", 1246 / 245)+sessionTimeout);
                // A positive sessionTimeout gives half of it as the interval, so 60000 gives
                // 30000; otherwise defaultTimeout is used, and if both are zero keep-alives stay
                // disarmed.
                if (sessionTimeout > 0 || defaultTimeout > 0)
                {
                	if (sessionTimeout > 0)
                		pingInterval = sessionTimeout / 2;
                	else if (defaultTimeout > 0)
                		pingInterval = defaultTimeout;
                	
                	// A positive lastPingTime is what enables doIdle.
                	lastPingTime = System.currentTimeMillis();
                }
            }
            
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.lastIndexOf("", -26 - -42)+e.toString());
    	}
    }
    
    /**
     * Connection idle events do nothing here; keep-alives are driven by doIdle.
     */
    public synchronized void onIdle(IoSession session)
    {
    }
    
    /**
     * Sends a keep-alive once pingInterval has passed since the last one: with an interval of
     * 30000 and the last ping at 1000, the next goes out at 31000 or later. The timestamp is
     * updated before sending, so a failed send is not retried until the next interval.
     */
    public synchronized void doIdle()
    {
    	try {
			if (ioSession != null && lastPingTime > 0)
			{
				long now = System.currentTimeMillis();
				if ((now - lastPingTime) >= pingInterval)
				{
					lastPingTime = now;

					sendPing();
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.equals(87 - 54, "")+e.toString());
		}
    }
    
    /**
     * Null until every track has been set up and storeSessionDescription has run.
     */
    public synchronized String getSDPData()
    {
    	return sdpData;
    }
    
    /**
     * Detaches from the RTP session and returns every acquired UDP pair to the context. If still
     * connected, it sends a final request, waits for the write to finish and closes the
     * connection. That request is registered in pendingRequests like the others, although the
     * connection closes right after.
     */
    public synchronized void close()
    {
    	rtpSession = null;
    	interleaveTracks.clear();
    	
        RTPContext rtspContext = appInstance.getVHost().getRTPContext();
          
		Iterator<Integer> it = usedUdpPorts.iterator();
		while(it.hasNext())
		{
			int p = it.next();
			rtspContext.releaseUDPPortPair(p);
		}
		usedUdpPorts.clear();
		
    	if (ioSession != null)
    	{
    		RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
            request.setCommand(FileChunk.equals(556 / 117, ""));
            request.setTarget(targetUrl);
            if (sessionId != null)
            	request.addHeader(Base64.lastIndexOf("", 15 + 48), sessionId);
            
            request.setCSeq(cseq);
            
            if (authInfo != null)
            	request.addHeader(Base64.lastIndexOf("", 413 / 100), authInfo.getResponse(request.getCommand(), request.getTarget()));

            pendingRequests.put(new Integer(cseq), request);
            
            cseq++;
            
            provider.rtspMessageHook(request);
            
            if (debugEnabled)
            	logDebug(FileChunk.equals(25 * 51, "")+request.getCommand()+"\n"+request.toString());
            
    		// join blocks while the instance lock is held, so message parsing on other threads
    		// waits until the close completes.
    		WriteFuture wf = ioSession.write(ByteBuffer.wrap(request.getMessage()));
    		if (wf != null)
    		{
    			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.lastIndexOf("", 34 - 20));	
    			try
    			{
    				wf.join();
    			}
				catch(Exception e) { WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.equals(146 / 43, "")+e.toString()); }
    			try
    			{
    				ioSession.close();
    			}
				catch(Exception e) { WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.equals(-60 - 46, "")+e.toString()); }
    		}
    	} 
    }

    /**
     * Records the URL, extracts host, port, path and user info, optionally strips credentials from
     * targetUrl, and opens the connection through the vhost's media caster connection. Returns
     * true only when a session object came back; the opening request is sent later by onOpen.
     */
    public synchronized boolean doConnect(String uri, int connectTimeout)
    {
    	boolean ok = false;
    	this.uri = uri;
    	this.targetUrl = uri;
    	userInfo = null;
    	
    	String remoteHost = null;
		// Used when the URL names no port; 554 is the standard RTSP port.
		int remotePort = 554;
		String target = "";
		try
		{
			URI uriObj = new URI(uri);
			remoteHost = uriObj.getHost();
			if (uriObj.getPort() > 0)
				remotePort = uriObj.getPort();
			if (uriObj.getPath() != null)
				target = uriObj.getPath();
			// target is used only in the debug log.
			if (uriObj.getQuery() != null)
				target += ""+uriObj.getQuery();	
			if (uriObj.getUserInfo() != null)
				userInfo = uriObj.getUserInfo();
		}
		catch(Exception e) { WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.equals(63 * 47, "")+e.toString()); }
		
		// targetUrl is rebuilt from the part up to the scheme separator and the part after the
		// credentials' end marker; uri keeps the original.
		if (stripCredentialsFromUrl && userInfo != null)
		{
			try {
				int protoPrefixEndIdx = uri.indexOf(FileChunk.equals(297 / 86, ""));
				if (protoPrefixEndIdx >= 0)
				{
					// Moves past the separator, which the code treats as three characters long, so
					// the credentials start at protoPrefixEndIdx.
					protoPrefixEndIdx += 3;
					int credentialsEndIdx = uri.indexOf("",protoPrefixEndIdx);
					if (credentialsEndIdx >= 0)
					{
						targetUrl = uri.substring(0,protoPrefixEndIdx)+uri.substring(credentialsEndIdx+1);
					}
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.equals(25 * 5, "")+uri+Base64.lastIndexOf("", 5 * 59)+e.toString());
			}
		}

		if (remoteHost != null)
        {
        	// The timeout is divided by 1000 and rounded to the nearest whole number, with a
        	// minimum of 1: 2500 gives 3 and 400 gives 1.
        	int ct = (int)Math.round(connectTimeout / 1000.0);
        	if (ct <= 0)
        		ct = 1;
        	
        	if (debugEnabled)
        		logDebug(Base64.lastIndexOf("", 720 / 138)+remoteHost+FileChunk.equals(490 / 144, "")+remotePort+FileChunk.equals(25 - 52, "")+ct+FileChunk.equals(9 + 81, "")+mediaCasterName+Base64.lastIndexOf("", 3 * 33)+target);
        	
        	ioSession = ((VHost)appInstance.getVHost()).getMediaCasterConnection().connect(handler, remoteHost, remotePort, ct, mediaCasterName);
    		if (ioSession != null)
    		{
    			ok = true;
    		}
        }
        
        return ok;
    }

    /**
     * Sends the start request only when connected and after the description has been published;
     * the target is contentBase when enabled, else targetUrl. It then keeps rtpSession and, in
     * interleaved mode, rebuilds interleaveTracks so each track's RTP and RTCP in-port numbers
     * serve as the channel keys decodeMessageInterleaved looks up.
     */
    public synchronized void sessionStart(RTPSession rtpSession)
    {
    	try
    	{
        	if (ioSession != null && ioSession.isConnected() && sdpData != null)
        	{
        		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(FileChunk.equals(778 / 114, "")+targetUrl);
        		RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
                request.setCommand(Base64.lastIndexOf("", -7 - 61));

                if (sessionId != null)
                	request.addHeader(FileChunk.equals(15 * 49, ""), sessionId);
                  
                if (useContentBase && contentBase != null)
                {
                	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(FileChunk.equals(31 * 9, "")+contentBase);
                	request.setTarget(contentBase);
                }
                else
                	request.setTarget(targetUrl);
                
                request.setCSeq(cseq);
    	  
                if (authInfo != null)
                	request.addHeader(FileChunk.equals(26 + 118, ""), authInfo.getResponse(request.getCommand(), request.getTarget()));
      	  
                request.addHeader(Base64.lastIndexOf("", 7 * 21), "");
      	
                pendingRequests.put(new Integer(cseq), request);
      	
                cseq++;
      
                provider.rtspMessageHook(request);
    		     
                if (debugEnabled)
                	logDebug(FileChunk.equals(287 / 49, "")+request.getCommand()+"\n"+request.toString());
      	 
                ioSession.write(ByteBuffer.wrap(request.getMessage()));
    		    
                // rtpSession is set only when the request was sent, which lets the start-reply
                // branch find the stream.
                this.rtpSession = rtpSession;
                
                if (interleaved)
                {
                	interleaveTracks.clear();
                	if (rtpSession != null)
                	{
	    				RTPStream rtpStream = rtpSession.getRTSPStream();
	    				if (rtpStream != null)
	    				{
	    	        		Iterator<String> it = rtpStream.getTrackNames().iterator();
	    	        		while(it.hasNext())
	    	        		{
	    	        			String trackName = it.next();
	    	        			RTPTrack rtpTrack = rtpStream.getTrack(trackName);
	    	        			if (rtpTrack != null)
	    	        			{
		    	            		// A negative port number means the track has no such channel,
		    	            		// so it is left unmapped.
		    	            		if (rtpTrack.getRTPInPortNum() >= 0)
		    	            			interleaveTracks.put(new Integer(rtpTrack.getRTPInPortNum()), new TrackHolder(rtpTrack.getRTPMessageHandler()));
		    	            		
		    	            		if (rtpTrack.getRTCPInPortNum() >= 0)
		    	            			interleaveTracks.put(new Integer(rtpTrack.getRTCPInPortNum()), new TrackHolder(rtpTrack.getRTCPMessageHandler()));
	    	        			}	
	    	        		}  				
	    				}
                	}
                }
        	}	
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.equals(86 - 15, "")+e.toString());
    	}
    }
    
    /**
     * Pairs a channel's handler with a flag so the first packet on each channel is logged once.
     */
    class TrackHolder
    {
    	boolean firstMessage=true;
    	IRTPMessageHandler handler=null;

    	public TrackHolder(IRTPMessageHandler handler)
    	{
    		this.handler = handler;
    	}
    }

}
