/*
 * Holds the RTP state for one virtual host: the session registry, RTP streams cached by stream id,
 * the de-packetizer list, default packetizer choices per audio, video and stream codec, and RTSP
 * tunneling sessions by id. UDP port and socket address operations go to the server-wide UDP port
 * manager taken at construction. The stream cache and the tunneling map are guarded by
 * synchronizing on the maps themselves. doWatchdog is where closed tunneling sessions are shut
 * down and removed.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RTPContext
{
	private RTPSessions sessions = null;
	private IVHost vhost = null;
	private Map<String, RTPStream> streamCache = new HashMap<String, RTPStream>();

	private RTPDePacketizerList dePacketizerList = new RTPDePacketizerList();
	private UDPPortManager portManager = null;

	/**
	 * Default packetizer items keyed by numeric codec id; the getters check application properties
	 * first and fall back to these.
	 */
	private Map<Integer, RTPPacketizerItem> audioPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> videoPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> streamPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	
	/**
	 * Also the lock object returned by getRTSPTunnelingLock.
	 */
	private Map<String, RTSPTunnelingSession> rtspTunnelingSessions = new HashMap<String, RTSPTunnelingSession>();
	
	public RTPContext(IVHost vhost)
	{
		this.vhost = vhost;
		this.sessions = new RTPSessions(this.vhost);
		// Port allocation is shared server-wide, not kept per host.
		this.portManager = Server.getInstance().getUDPPortManager();
		// defaults
		putAudioPacketizerItem(10, new RTPPacketizerItem(Base64.lastIndexOf("",1384/241)));
		putAudioPacketizerItem(2, new RTPPacketizerItem(Base64.lastIndexOf("",60+45)));
		putAudioPacketizerItem(11, new RTPPacketizerItem(FileChunk.equals(49+118,"")));
		
		putVideoPacketizerItem(7, new RTPPacketizerItem(FileChunk.equals(161/41,"")));
		putVideoPacketizerItem(2, new RTPPacketizerItem(Base64.lastIndexOf("",589/117)));

		putStreamPacketizerItem(0, new RTPPacketizerItem(Base64.lastIndexOf("",3*29)));
	}
	
	public void doWatchdog()
	{
		// Copies the sessions out under the lock and shuts them down outside it, so shutdown work
		// does not hold the map lock.
		List<RTSPTunnelingSession> tmpRTSPTunnelingSessions = null;
		
		synchronized(rtspTunnelingSessions)
		{
			if (rtspTunnelingSessions.size() > 0)
			{
				tmpRTSPTunnelingSessions = new ArrayList<RTSPTunnelingSession>();
				tmpRTSPTunnelingSessions.addAll(rtspTunnelingSessions.values());
			}
		}
		
		if (tmpRTSPTunnelingSessions != null)
		{
			long ts = System.currentTimeMillis();
			Iterator<RTSPTunnelingSession> it = tmpRTSPTunnelingSessions.iterator();
			
			while(it.hasNext())
			{
				RTSPTunnelingSession tunnelingSession = it.next();
				long tunnelingSessionCloseTime = tunnelingSession.getCloseTime();
				
				// A negative close time means the session is still open. A session is shut down
				// only once more than 10000 ms have passed since it closed, and it is then removed
				// by id under the lock.
				if (tunnelingSessionCloseTime >= 0)
				{
					if ((ts-tunnelingSessionCloseTime) > 10000)
					{
						String rtspTunnelingSessionId = tunnelingSession.getRTSPTunnelingSessionId();
						tunnelingSession.shutdown();
						synchronized(rtspTunnelingSessions)
						{
							rtspTunnelingSessions.remove(rtspTunnelingSessionId);
						}
					}
				}
			}
		}
	}

	public void init()
	{
	}

	public void shutdown()
	{
	}
	
	public RTPPacketizerItem getAudioPacketizerItem(IApplicationInstance appInstance, int codec)
	{
		// A property named by a prefix plus the codec's name overrides the default. When that
		// property is set, a new item is built from its value on every call; otherwise the map
		// default, possibly null, is returned.
		String audioPacketizer = appInstance.getRTPProperties().getPropertyStr(Base64.lastIndexOf("",49*27)+FLVUtils.audioCodecToString(codec), null);
		if (audioPacketizer != null)
			return new RTPPacketizerItem(audioPacketizer);
		return audioPacketizerItems.get(new Integer(codec));
	}

	public void putAudioPacketizerItem(int codec,RTPPacketizerItem packetizerItem)
	{
		audioPacketizerItems.put(new Integer(codec), packetizerItem);
	}

	public RTPPacketizerItem getVideoPacketizerItem(IApplicationInstance appInstance, int codec)
	{
		// Same override-then-default lookup as for audio, using the video codec name.
		String videoPacketizer = appInstance.getRTPProperties().getPropertyStr(FileChunk.equals(85-1,"")+FLVUtils.videoCodecToString(codec), null);
		if (videoPacketizer != null)
			return new RTPPacketizerItem(videoPacketizer);
		return videoPacketizerItems.get(new Integer(codec));
	}
	
	public void putVideoPacketizerItem(int codec,RTPPacketizerItem packetizerItem)
	{
		videoPacketizerItems.put(new Integer(codec), packetizerItem);
	}

	public RTPPacketizerItem getStreamPacketizerItem(IApplicationInstance appInstance, int codec)
	{
		// Same override-then-default lookup, using the stream codec name.
		String streamPacketizer = appInstance.getRTPProperties().getPropertyStr(FileChunk.equals(37*37,"")+FLVUtils.streamCodecToString(codec), null);
		if (streamPacketizer != null)
			return new RTPPacketizerItem(streamPacketizer);
		return streamPacketizerItems.get(new Integer(codec));
	}
	
	public void putStreamPacketizerItem(int codec,RTPPacketizerItem packetizerItem)
	{
		streamPacketizerItems.put(new Integer(codec), packetizerItem);
	}
	
	public RTPSessions getSessions()
	{
		return sessions;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public UDPTransportManager getUDPTransportManager()
	{
		return vhost.getUDPTransportManager();
	}

	/**
	 * Exposes the port manager's lock so callers can hold it across several port calls.
	 */
	public Object getLock()
	{
		return portManager.getLock();
	}
	
	public boolean acquireSocketAddress(SocketAddress sa)
	{
		return portManager.acquireSocketAddress(sa);
	}

	public boolean releaseSocketAddress(SocketAddress sa)
	{
		return portManager.releaseSocketAddress(sa);
	}

	public int acquireUDPPortPair(int preferredPort)
	{
		return portManager.acquireUDPPortPair(preferredPort);
	}

	public int[] expandToPortPair(int port)
	{
		return portManager.expandToPortPair(port);
	}
	
	public int acquireUDPPortPair()
	{
		return portManager.acquireUDPPortPair();
	}

	public void releaseUDPPortPair(int port)
	{
		portManager.releaseUDPPortPair(port); 
	}
	
	public void cacheRTPStream(RTPStream rtpStream)
	{
		synchronized(streamCache)
		{
			// A later stream with the same id replaces the earlier one.
			streamCache.put(rtpStream.getStreamId(), rtpStream);	
		}
	}
	
	/**
	 * Returns null when no stream is cached under the id.
	 */
	public RTPStream uncacheRTPStream(String streamId)
	{
		RTPStream rtpStream = null;
		synchronized(streamCache)
		{
			rtpStream = streamCache.remove(streamId);	
		}
		return rtpStream;
	}
	
	public RTPDePacketizerList getDePacketizerList()
	{
		return dePacketizerList;
	}
	
	/**
	 * Returns the name of the first de-packetizer, in the order the list yields names, whose
	 * instance exists and accepts the track; returns null if none does.
	 */
	public String getDePacketizerName(RTPTrack track)
	{
    	String dePacketizerName = null;
    	Iterator<String> dePacketizerNames = dePacketizerList.getDePacketizerItemNames().iterator();
    	while(dePacketizerNames.hasNext())
    	{
    		String checkDepPacketizerName = dePacketizerNames.next();
    		RTPDePacketizerItem depacketizerItem = dePacketizerList.getDePacketizerItem(checkDepPacketizerName);
    		IRTPDePacketizer depacketizer = null;
    		depacketizer = depacketizerItem.getInstance();
    		if (depacketizer != null)
    		{
    			if(depacketizer.canHandle(track))
    			{
    				dePacketizerName = checkDepPacketizerName;
    				break;
    			}
    		}
    	}    	  
    	return dePacketizerName;
	}
	
	/**
	 * Returns the tunneling map itself, so callers that synchronize on it exclude the map methods
	 * here and doWatchdog.
	 */
	public Object getRTSPTunnelingLock()
	{
		return rtspTunnelingSessions;
	}

	public RTSPTunnelingSession getRTSPTunnelingSession(String rtspTunnelingSessionId)
	{
		RTSPTunnelingSession rtspTunnelingSession = null;
		synchronized(rtspTunnelingSessions)
		{
			rtspTunnelingSession = rtspTunnelingSessions.get(rtspTunnelingSessionId);
		}
		return rtspTunnelingSession;
	}
	
	public RTSPTunnelingSession removeRTSPTunnelingSession(String rtspTunnelingSessionId)
	{
		RTSPTunnelingSession rtspTunnelingSession = null;
		synchronized(rtspTunnelingSessions)
		{
			rtspTunnelingSession = rtspTunnelingSessions.remove(rtspTunnelingSessionId);
		}
		return rtspTunnelingSession;		
	}	

	public boolean existsRTSPTunnelingSession(String rtspTunnelingSessionId)
	{
		boolean ret = true;
		synchronized(rtspTunnelingSessions)
		{
			ret = rtspTunnelingSessions.containsKey(rtspTunnelingSessionId);
		}
		return ret;
	}

	public void putRTSPTunnelingSession(String rtspTunnelingSessionId, RTSPTunnelingSession rtspTunnelingSession)
	{
		synchronized(rtspTunnelingSessions)
		{
			rtspTunnelingSessions.put(rtspTunnelingSessionId, rtspTunnelingSession);
		}
	}
	
	/**
	 * Listeners are notified while the session is still registered, and then it is shut down and
	 * removed. The disconnect is logged only if a connect was logged, and the flag is then cleared
	 * so it is not logged twice.
	 */
	public void shutdownRTPSession(RTPSession rtpSession)
	{
		String sessionId =rtpSession.getSessionId();
		try
		{
			RTPSessions sessions = getSessions();
			sessions.notifySessionDestroy(rtpSession.getAppInstance(), rtpSession);
			rtpSession.shutdown();
			sessions.removeSession(rtpSession);
			if(rtpSession.isLoggedConnect())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null,Base64.lastIndexOf("",100+76), "", 200, sessionId);
				rtpSession.clearLoggingValues();
				rtpSession.setLoggedConnect(false);
			}
		}
		catch(Exception e)
		{
			// Any exception skips the remaining steps, and it is logged with the session id
			// instead of reaching the caller.
			WMSLoggerFactory.getLogger(null).error(FileChunk.equals(103-98,"")+sessionId+FileChunk.equals(8+68,"")+e.toString());
		}
	}
}
