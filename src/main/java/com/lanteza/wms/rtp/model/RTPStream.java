/*
 * Holds the per-stream state of an RTP/RTSP session. That state covers the RTPTrack objects, the
 * clientless IMediaStream created for the stream in its application instance, settings loaded from
 * that instance, VOD position values and an inactivity timer. createStream makes the media stream
 * and, for VOD, opens the file reader that describe, getRTPInfo and switchSetupToMPEGTS sample.
 * describe builds SDP text while creating one track per media, or one MPEG-TS track. play and
 * record both run startPlayback, idle drives playback and the session timeout, and shutdown tears
 * everything down. Most mutable state is guarded by the lock object, which createStream also hands
 * to the RTP player; per-instance settings only take their configured values after getAppInstance
 * first finds an instance.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.stream.rtp.MediaStreamRTPPlay;
import com.lanteza.wms.stream.rtp.RTPPlayer;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

public class RTPStream {

	/**
	 * These values determine where the elements of sdp description will be placed
	 */
	public static final int SDPLOCATION_STREAM = 0;	///< data placed in the global stream description section
	public static final int SDPLOCATION_AUDIO = 1;	///< data placed in the track section that relates to audio	
	public static final int SDPLOCATION_VIDEO = 2;	///< data placed in the track section that relates to video
	
	/**
	 * Stream direction. It stays MODE_UNKNOWN until the first startPlayback call stores the
	 * requested mode; later play or record calls keep that first mode unless setMode changes it.
	 */
	public static final int MODE_UNKNOWN = 0;
	public static final int MODE_PLAY = 1;
	public static final int MODE_PUBLISH = 2;

	/**
	 * Ids for how audio and video are aligned. avSyncNameToId maps a configured name to one of
	 * these, and isAVSyncNonSR is true for SYSTEMCLOCK and RTPTIMECODE. startPlayback forces
	 * SYSTEMCLOCK when the stream starts with one track or none.
	 */
	public static final int AVSYNCMETHODS_UNKNOWN = 0;
	public static final int AVSYNCMETHODS_SENDERREPORT = 1;
	public static final int AVSYNCMETHODS_SYSTEMCLOCK = 2;
	public static final int AVSYNCMETHODS_RTPTIMECODE = 3;
	
	public static final String STREAMINFO_SESSIONPROTOCOLVERSION = "";
	public static final String STREAMINFO_SESSIONPORIGIN = "";
	public static final String STREAMINFO_SESSIONNAME = "";
	public static final String STREAMINFO_SESSIONINFORMATION = "";
	public static final String STREAMINFO_SESSIONURI = "uri";
	public static final String STREAMINFO_SESSIONEMAILADDRESS = "";
	public static final String STREAMINFO_SESSIONPHONENUMBER = "";
	public static final String STREAMINFO_SESSIONCONNECTIONDATA = "";
	public static final String STREAMINFO_SESSIONBANDWIDTH = "";
	public static final String STREAMINFO_SESSIONTIMING = "";
	public static final String STREAMINFO_SESSIONREPEATTIMES = "";
	public static final String STREAMINFO_SESSIONTIMEZONES = "";
	public static final String STREAMINFO_SESSIONATTRIBUTES = "";
		
	/**
	 * trackMap holds the tracks used for lookups, RTP-Info, pause, attach and shutdown, keyed by
	 * track id. internalTrackMap is read only by getMetadataPacket, which prefers it whenever it
	 * has entries. trackIdMap maps an id to a URI and is only read back through getTrackId.
	 */
	private Map<String, RTPTrack> trackMap = new HashMap<String, RTPTrack>();
	private Map<String, RTPTrack> internalTrackMap = new HashMap<String, RTPTrack>();
	private Map<String, String> trackIdMap = new HashMap<String, String>();
	private RTPSession session = null;
	private RTPContext rtpContext = null;
	private IMediaStream stream = null;
	private String streamId = null;
	/**
	 * Monitor for most of the fields below. createStream also passes it to the RTP player, so the
	 * player and this object serialise on the same monitor.
	 */
	private Object lock = new Object();
	private boolean resyncAudioVideoOnSR = false;

	private Map<String, String> streamInfoMap = new HashMap<String, String>();
	private Map<String, String> streamAttributeMap = new HashMap<String, String>();
	/**
	 * Ids of the tracks for which checkSendMetadata has already pushed a metadata packet;
	 * resetSentMetadataFlag empties it so the next packet of each track sends metadata again.
	 */
	private Set<String> sentMetadataTrackIds = new HashSet<String>(); 
	private String host = null;
	private String streamType = null;
	private String outHost = null;	
	/**
	 * getAppInstance only looks an instance up when both appName and appInstanceName are non-null,
	 * so these must be set before any method that needs the application instance.
	 */
	private String appName = FileChunk.equals(59 * 21, "");
	private String appInstanceName = Base64.lastIndexOf("", 11 * 13);
	private String streamName = Base64.lastIndexOf("", 62 - 45);
	private String streamNameLogging = FileChunk.equals(39 + 56, "");
	private String streamExt = Base64.lastIndexOf("", 674 / 141);
	private String streamQueryStr = "";	
	private String transportMode = null;
	private String rtspBindIpAddress = null;
	private String rtspConnectionIpAddress = Base64.lastIndexOf("", 57 * 11);
	private String rtspConnectionAddressType = Base64.lastIndexOf("", 4 - 44);
	private String rtspOriginIpAddress = FileChunk.equals(22 - 57, "");
	private String rtspOriginAddressType = Base64.lastIndexOf("", 21 * 39);
	private boolean alwaysUseSDPPorts = false;
	
	/**
	 * Both values start at -1 and are only stored and returned here.
	 */
	private long streamSessionId = -1;
	private long streamSessionVersion = -1;
	private String streamSessionIp = null;
	private boolean checkSSRC = true;
	private boolean checkIpAddr = false;
	private IUDPTransport udpTransport = null;
	
	/**
	 * Defaults that createStream replaces with the application instance's RTP sync method and
	 * maximum RTCP wait time when it creates the media stream.
	 */
	private int avSyncMethod = AVSYNCMETHODS_SENDERREPORT;
	private int maxRTCPWaitTime = 10000;
	
	private int mpegtsVideoPID = -1;
	private int mpegtsAudioPID = -1;
	private String mpegtsAudioLanguage = null;
	private int mpegtsProgramID = -1;

	private boolean rtsp = false;
	private boolean rtspPull = false;
	
	private int mode = MODE_UNKNOWN;
	
	private long startSystemTime = System.currentTimeMillis();
	private long firstNTPTimecode = -1;
	
	/**
	 * repeaterNames is only used as the monitor for lockRepeaterStreams and unlockRepeaterStreams.
	 * mediaCasterStreamItems keeps every item acquired so it can be released later.
	 * repeaterStreamsLocked makes locking run at most once per stream.
	 */
	private List<String> repeaterNames = new ArrayList<String>();
	private List<MediaCasterStreamItem> mediaCasterStreamItems = new ArrayList<MediaCasterStreamItem>();
	private boolean repeaterStreamsLocked = false;
	/**
	 * Set once getAppInstance has copied the instance settings. It stays false after a failed
	 * attempt, so the next call retries.
	 */
	private boolean appInstanceSettingsLoaded = false;
	/**
	 * Time limit compared with the origin stream's elapsed time in isPublishStreamReady; once
	 * exceeded the stream counts as ready even without packets, and a value of 0 or less turns the
	 * limit off.
	 */
	private int publishStreamTimeout = 10000;
	private String metadataProviderClass = null;
	/**
	 * forceMPEGTSOut is the configured default. mpegtsOut is the value chosen by the last describe
	 * call, which switchSetupToMPEGTS and transportFindBestMatch then read.
	 */
	private boolean forceMPEGTSOut = false;
	private boolean mpegtsOut = false;
	
	private boolean forceRTSPInterleaved = false;
	/**
	 * Whether isPublishStreamReady must see an audio or a video packet from the origin.
	 * lockRepeaterStreams can override both from media caster properties.
	 */
	private boolean waitForAudio = true;
	private boolean waitForVideo = true;
	
	private String rtspSessionName = null;
	private String rtspSessionDescription = null;
	
	/**
	 * Extra SDP lines added by putRTSPSessionExtraLine. describe writes each one into the section
	 * picked by its SDPLOCATION type.
	 */
	private List<RTSPExtraLine> rtspExtraLines = new ArrayList<RTPStream.RTSPExtraLine>();

	private boolean sendSDESEvents = true;
	/**
	 * Next interleave channel base. getAutoAllocateInterleavePorts hands out 0, 2, 4 and so on,
	 * one even-numbered pair per call.
	 */
	private int autoAllocateInterleavePort = 0;
	/**
	 * Selects the source for describe, getRTPInfo, isPublishStreamReady and switchSetupToMPEGTS:
	 * true reads the live origin stream of the same name, false reads the file mediaReader.
	 * getAppInstance can set it from the stream type definition.
	 */
	private boolean live = false;
	private IMediaReader mediaReader = null;
	/**
	 * When true and the stream is not live, createStream opens the file reader immediately.
	 */
	private boolean openReaderOnCreate = true;
	private int rtspSessionTimeout = 90000;
	
	private boolean ignoreProfileLevelId = false;
	
	private int rtspMaxPendingWriteBytes = 0;
	/**
	 * touchCount is bumped by touch(). isTimeout remembers the count and the time it last changed
	 * in lastTouchCount and lastTouchTime. All three are guarded by timeoutLock rather than lock,
	 * so touch() never waits on stream work.
	 */
	private long touchCount = 0;
	private Object timeoutLock = new Object();
	private long lastTouchCount = -1;
	private long lastTouchTime = -1;

	/**
	 * True until startPlayback runs and again after pause(). resetPlayStream is raised when a
	 * later play arrives on an already started stream without seeking to the start.
	 */
	private boolean paused = true;
	private boolean resetPlayStream = false;
	private boolean streamStarted = false;
	
	/**
	 * vodStartTimeTC is the reader timecode in milliseconds chosen by the last VOD play, and
	 * vodLastTimeTC starts out equal to it. vodPlayLen is the requested stop time, kept only when
	 * it lies within 2 ms of the file duration and otherwise 0.
	 */
	private long vodStartTimeTC = 0L;	// must be long 
	private long vodLastTimeTC = 0L;	// must be long 
	private long vodPlayLen = 0L;		// must be long
	/**
	 * When set, describe takes the output type and any multicast hosts, ports and TTL from it.
	 * startPlayback skips the VOD seek and RTP-Info work, and idle does not drive the player.
	 */
	private RTPDestination rtpDestination = null;
	private String sdpLang = FileChunk.equals(112 + 10, "");
	
	/**
	 * Both values are loaded from the RTP properties in getAppInstance and only stored and
	 * returned here.
	 */
	private int udpManagedDeliveryDelay = 0;
	private int udpManagedDeliveryCount = 0;

	/**
	 * The context and id are kept for the stream's lifetime; everything else is filled in through
	 * setters, getAppInstance and describe.
	 */
	public RTPStream(RTPContext rtpContext, String streamId)
	{
		this.rtpContext = rtpContext;
		this.streamId = streamId;
	}
	
	public RTPContext getRTPContext()
	{
		return rtpContext;
	}
	
	public Object getStreamLock()
	{
		return lock;
	}
	
	/**
	 * Sets the track's back reference before storing it. A track with the same id replaces the
	 * earlier one, which is how repeated describe calls reuse track names.
	 */
	public void addTrack(RTPTrack track)
	{
		synchronized(lock)
		{
			track.setStream(this);
			trackMap.put(track.getTrackId(), track);
		}
	}
	
	public RTPTrack removeTrack(String trackId)
	{
		RTPTrack track = null;
		synchronized(lock)
		{
			track=trackMap.remove(trackId);
		}
		return track;
	}
	
	/**
	 * Same as addTrack but for the internal map, which is read only when metadata is built.
	 */
	public void addTrackInternal(RTPTrack track)
	{
		synchronized(lock)
		{
			track.setStream(this);
			internalTrackMap.put(track.getTrackId(), track);
		}
	}
	
	public RTPTrack removeTrackInternal(String trackId)
	{
		RTPTrack track = null;
		synchronized(lock)
		{
			track=internalTrackMap.remove(trackId);
		}
		return track;
	}

	/**
	 * Only the public track map is emptied; internal tracks survive.
	 */
	public void clearTracks()
	{
		synchronized(lock)
		{
			trackMap.clear();
		}
	}
	
	/**
	 * Byte counts are dropped while no media stream exists, for example before createStream or
	 * after shutdown.
	 */
	public void incrementMediaInBytes(long len)
	{
		synchronized (lock)
		{
			if (stream != null)
				stream.incrementMediaInBytes(len);
		}
	}
	
	/**
	 * A track matches when the name ends with its id, which is case-sensitive, or equals its id
	 * ignoring case. If several ids match, for example both "video1" and "o1" are suffixes of
	 * "x/video1", the one met first in HashMap order wins.
	 */
	public RTPTrack sloppyGetTrack(String name)
	{
		RTPTrack retTrack = null;
		synchronized(lock)
		{
			for(RTPTrack track : trackMap.values())
			{
				if (name.endsWith(track.getTrackId()))
				{
					retTrack=track;
				}
				else if (name.equalsIgnoreCase(track.getTrackId()))
				{
					retTrack=track;		
				}
				if (retTrack != null)
				{
					break;
				}
			}
		}
		return retTrack;
	}
	
	public RTPTrack getTrack(String trackId)
	{
		RTPTrack track = null;
		synchronized(lock)
		{
			track=trackMap.get(trackId);
		}
		return track;
	}
	
	/**
	 * Stores a URI under an id; getTrackId below returns that URI, not a track id.
	 */
	public void addTrackId(String id, String uri)
	{
		synchronized(lock)
		{
			trackIdMap.put(id, uri);
		}
	}
	
	public String getTrackId(String id)
	{
		String uri = null;
		synchronized(lock)
		{
			uri = trackIdMap.get(id);
		}
		return uri;
	}
	
	/**
	 * Returns a copy, so callers can iterate without holding the lock.
	 */
	public List<String> getTrackNames()
	{
		List<String> nameList = new ArrayList<String>();
		synchronized(lock)
		{
			nameList.addAll(trackMap.keySet());
		}
		return nameList;
	}

	public RTPSession getSession()
	{
		return session;
	}
	
	public void setSession(RTPSession session)
	{
		this.session=session;
	}
	
	public String getStreamId()
	{
		return streamId;
	}
	
	public IMediaStream getStream()
	{
		IMediaStream retStream = null;
		synchronized(lock)
		{
			retStream = stream;
		}
		return retStream;
	}

	/**
	 * Returns the first audio track in HashMap iteration order, or null if none; getVideoTrack and
	 * getStreamTrack work the same way for their track type.
	 */
	public RTPTrack getAudioTrack()
	{
		RTPTrack retTrack = null;
		synchronized(lock)
		{
			for(RTPTrack track : trackMap.values())
			{
				if (track.isAudio())
				{
					retTrack=track;
					break;
				}
			}
		}
		return retTrack;
	}

	public RTPTrack getVideoTrack()
	{
		RTPTrack retTrack = null;
		synchronized(lock)
		{
			for(RTPTrack track : trackMap.values())
			{
				if (track.isVideo())
				{
					retTrack=track;
					break;
				}
			}
		}
		return retTrack;
	}

	public RTPTrack getStreamTrack()
	{
		RTPTrack retTrack = null;
		synchronized(lock)
		{
			for(RTPTrack track : trackMap.values())
			{
				if (track.isStreamTrack())
				{
					retTrack=track;
					break;
				}
			}
		}
		return retTrack;
	}

	
	public void addStreamInfo(String key, String value)
	{
		synchronized(lock)
		{
			streamInfoMap.put(key, value);
		}
	}
	
	public String getStreamInfo(String key)
	{
		String retv = null;
		synchronized(lock)
		{
			retv = streamInfoMap.get(key);
		}
		return retv;
	}
	
	public void addStreamAttribute(String key, String value)
	{
		synchronized(lock)
		{
			streamAttributeMap.put(key, value);
		}
	}
	
	/**
	 * The session is read under the lock but asked for its vhost outside it, so a lookup never
	 * holds the stream lock.
	 */
	public IVHost getVHost()
	{
		IVHost vhost = null;
		
		RTPSession currentSession = null;
		
		synchronized (lock)
		{
			currentSession = session;
		}
		
		if (currentSession != null)
			vhost = currentSession.getVHost();
		
		return vhost;
	}

	public String getHost()
	{
		return host;
	}
	
	public void setHost(String host)
	{
		this.host = host;
	}

	/**
	 * Unsynchronized check; shutdown sets stream back to null, so the answer can change right
	 * after the call.
	 */
	public boolean streamExists()
	{
		return stream != null;
	}
	
	/**
	 * True when the stream type defines no media caster, or when the stream is not live. For a
	 * live stream it is false until the origin stream exists, then true once publishStreamTimeout
	 * has elapsed or once the origin reports readiness and its packet cache holds each wanted
	 * media type. A null application instance gives false.
	 */
	public boolean isPublishStreamReady()
	{
		boolean retv = false;
		
		String mediaCasterType = getMediaCasterType();
		if (mediaCasterType == null)
		{
			retv = true;
		}
		else
		{
			IApplicationInstance appInstance = getAppInstance();

			if(appInstance != null)
			{
				boolean useOrigin = isLive();
				
				if(!useOrigin)
				{
					retv = true;
				}
				else
				{
					IMediaStream originStream = null;

					if (useOrigin)
					{
				    	originStream = appInstance.getStreams().getStream(getStreamName());
				    	if (originStream == null)
				    		return retv;
					}
					else if (mediaReader == null)
					{
						return retv;
					}

					// Example: with publishStreamTimeout 10000 and an origin running for 12000 ms
					// the stream is ready even if no audio or video packet has arrived yet.
					if(publishStreamTimeout > 0 && originStream.getElapsedTime().getTime() > publishStreamTimeout)
					{
						retv = true;
					}
					else if (originStream.isPublishStreamReady(waitForAudio, waitForVideo))
					{
						// Index 0 is the newest usable audio packet and index 1 the newest usable
						// video packet from the origin cache.
						AMFPacket[] lastPackets = getLastPacketsByType(originStream);
						AMFPacket audioPacket = lastPackets[0];
						AMFPacket videoPacket = lastPackets[1];
						
						boolean gotAudioAndVideo = true;
						
						if(waitForAudio && audioPacket == null)
							gotAudioAndVideo = false;
						if(waitForVideo && videoPacket == null)
							gotAudioAndVideo = false;	
						
						retv = gotAudioAndVideo;
					}
				}	
			}
		}
		
		return retv;
	}
	
	/**
	 * Runs its body at most once: the flag is set before any work, so a missing media caster
	 * definition is not retried. Each repeater name is acquired from the application's media
	 * caster stream map under its write lock, and acquired items are kept for
	 * unlockRepeaterStreams. The audio and video wait flags are refreshed from media caster
	 * properties on the way.
	 */
	public void lockRepeaterStreams(List<String> repeaterNames)
	{
		synchronized(this.repeaterNames)
		{
			if(!repeaterStreamsLocked)
			{
				repeaterStreamsLocked = true;

				String mediaCasterType = getMediaCasterType();			
				
				if (mediaCasterType!=null)
				{	
					IApplicationInstance appInstance = getAppInstance();
					IVHost vhost = appInstance.getVHost();
					MediaCasterStreamMap streamMap = appInstance.getMediaCasterStreams();
					
					MediaCasterItem mediaCaster = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType);
					// Taken from a boolean property of the media caster definition, false when
					// absent. When true each name is mapped through MediaStreamMediaCasterUtils
					// and the stream name is replaced, so after the loop streamName holds the last
					// mapped name.
					boolean checkRepeaterInstance = mediaCaster != null && mediaCaster.getProperties().getPropertyBoolean(FileChunk.equals(51 - 29, ""), false);
					if(mediaCaster == null)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(FileChunk.equals(-24 - -33, "") + mediaCasterType);
					}
					else
					{
						// Order matters: the media caster definition overrides the current value,
						// then the application instance's media caster properties override that.
						waitForAudio = mediaCaster.getProperties().getPropertyBoolean(Base64.lastIndexOf("", 1208 / 200), waitForAudio);
						waitForAudio = appInstance.getMediaCasterProperties().getPropertyBoolean(Base64.lastIndexOf("", 14 + 12), waitForAudio);

						waitForVideo = mediaCaster.getProperties().getPropertyBoolean(FileChunk.equals(25 - 14, ""), waitForVideo);
						waitForVideo = appInstance.getMediaCasterProperties().getPropertyBoolean(FileChunk.equals(537 / 138, ""), waitForVideo);
						
			    		// The write lock is released in finally. An exception stops the loop, so
			    		// names after the failing one are not acquired, but items acquired before
			    		// it are still kept for release.
			    		WMSReadWriteLock mediaCasterLock = streamMap.getLock();            
			    		mediaCasterLock.writeLock().lock();
			    		try
						{
							for (String repeaterName : repeaterNames)
							{
								if(checkRepeaterInstance)
								{
									repeaterName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, repeaterName);
									setStreamName(repeaterName);
								}
								
								// acquire can return null; only non-null items are stored, so
								// unlock only releases what was really acquired.
								MediaCasterStreamItem streamItem = streamMap.acquire(repeaterName, mediaCaster);
								if (streamItem != null)
								{
									this.mediaCasterStreamItems.add(streamItem);
								}
							}
						}
						catch (Exception e) 
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.lastIndexOf("", 7 + 8) + e.toString());
						} finally {
			    			mediaCasterLock.writeLock().unlock();									    		
			    		}
			    		
						// Logging happens after the write lock is released and lists every
						// requested name, whether or not it was acquired.
						for (String repeaterName : repeaterNames)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.lastIndexOf("", 10 + 95) + repeaterName);
						}
					}
				}			
			}
		}
	}
	
	/**
	 * Releases every kept media caster item under the stream map's write lock and collects their
	 * ids, which are logged only after the lock is dropped. Nothing happens unless locking ran and
	 * acquired at least one item, or when no application instance is found.
	 */
	public void unlockRepeaterStreams()
	{		
		synchronized(this.repeaterNames)
		{
			if(repeaterStreamsLocked && mediaCasterStreamItems.size() > 0) 
			{
			
				IApplicationInstance appInstance = getAppInstance();
				
				if(appInstance != null)
				{
					List<String> streamNames = new ArrayList<String>();
		    		WMSReadWriteLock lock = appInstance.getMediaCasterStreams().getLock();            
		    		lock.writeLock().lock();
		    		try
					{
		    			for(MediaCasterStreamItem streamItem : this.mediaCasterStreamItems)
						{
		    				if (streamItem == null)
		    				{
		    					continue;
		    				}
		    				streamItem.release();
		    				streamNames.add(streamItem.getMediaCasterId());
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.lastIndexOf("", 33 * 23) + e.toString());
					} 
					finally
					{
						lock.writeLock().unlock();									    		
					}
					for(String streamName:streamNames)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.lastIndexOf("", 31 * 11) + streamName);
					}
				}
			}
		}
	}
	
	/**
	 * The stream type comes from this object, or from the application instance when unset. The
	 * stream type definition supplies a default caster type, which the instance's stream
	 * properties can override. The result is null when there is no instance or no definition for
	 * the type.
	 */
	public String getMediaCasterType()
	{
		String mediaCasterType = null;
		
		IApplicationInstance appInstance = getAppInstance();
		if(appInstance != null)
		{
			String streamType = this.getStreamType();
			if (streamType==null)
			{
				streamType = appInstance.getStreamType();
			}
			
			IVHost vhost = appInstance.getVHost();
			StreamItem streamItem = vhost.getStreamTypes().getStreamDef(streamType);
			if (streamItem!=null)
			{
				String streamItemType = streamItem.getProperties().getPropertyStr(FileChunk.equals(866 / 144, ""), mediaCasterType);
				mediaCasterType = appInstance.getStreamProperties().getPropertyStr(FileChunk.equals(686 / 185, ""), streamItemType);
			}
		}
		
		return mediaCasterType;
	}

	/**
	 * The reader class is chosen by file extension from the vhost's reader list and initialised
	 * against the instance storage path; open is only called when openNow is true. Exceptions are
	 * logged, so the caller gets null, or an initialised reader if the failure came later.
	 */
	private final IMediaReader openMediaReader(IApplicationInstance appInstance, IMediaStream stream, String streamName, String streamExt, boolean openNow)
	{
		IMediaReader reader = null;
		
		try
		{
			reader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
			if(reader != null)
			{
				String streamPath = appInstance.getStreamStoragePath();
				reader.init(appInstance, stream, streamExt, streamPath, streamName);
				if(openNow)
				{
					reader.open(streamPath, streamName);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf("", 25 - 12) + e.toString());
		}
		
		return reader;
	}
	
	/**
	 * Returns true only when this call created the media stream; if one already exists, or no
	 * instance or stream could be obtained, it returns false. For VOD with openReaderOnCreate the
	 * file reader is opened here, before describe needs it.
	 */
	public boolean createStream(RTPRequestStatus requestStatus)
	{
		boolean hasStream = false;
		try
		{
			synchronized (lock)
			{
				if (stream==null)
				{
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance!=null)
					{
						setAVSyncMethod(appInstance.getRTPAVSyncMethod());
						setMaxRTCPWaitTime(appInstance.getRTPMaxRTCPWaitTime());
						
						MediaStreamMap streamMap = appInstance.getStreams();
						// A fresh index from the stream map is used for the clientless stream and
						// appears in the creation log line.
						int streamIndex = streamMap.getNextStreamIndex(); 
						
						String streamType = getStreamType();
						if (streamType == null)
						{
							streamType = appInstance.getStreamType();
						}
						// Anything but a publish stream uses one fixed stream type in place of the
						// configured one.
						if (!isModePublish())
						{
							streamType = FileChunk.equals(31 * 29, "");
						}
						stream = streamMap.getStreamClientless(streamIndex, streamType);
						if (stream != null)
						{
							stream.setRTPStream(this);
							
							// Sharing the monitor lets the internal RTP player and this object
							// work on the same state without two locks.
							RTPPlayer player = getRTPPlayer();
							if (player != null)
								player.setLock(lock);
							
							appInstance.getModFunctions();
							// The global log values identify vhost, application and instance for
							// the info line that follows.
							WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(25 * 15, ""), appInstance.getVHost().getName());
							WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(959 / 187, ""), appInstance.getApplication().getName());								
							WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", -63 - -1), appInstance.getName());
							WMSLoggerFactory.getLogger((Class<?>) null).info(null,stream,FileChunk.equals(-58 - 21, ""),"",200,Base64.lastIndexOf("", 973 / 141)+streamType+Base64.lastIndexOf("", -52 - 56)+streamIndex);
							if (openReaderOnCreate && !isLive())
							{
								mediaReader = openMediaReader(appInstance, stream, getStreamName(), getStreamExt(), true);
							}
							hasStream = true;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf("", 25 * 53) + e.toString());
			e.printStackTrace();
		}
		return hasStream;
	}
	
	/**
	 * Tears down in a fixed order. Repeater items are released outside the lock, then each track
	 * is shut down, the file reader closed, the media stream closed and notified, and the stream
	 * removed from the map. Last, the UDP transport is unbound and all references cleared. Every
	 * step has its own try block, so a failure in one is logged with the context string and the
	 * later steps still run.
	 */
	public void shutdown(RTPRequestStatus requestStatus)
	{
		// release repeater streams first
		this.unlockRepeaterStreams();
		
		try
		{
			synchronized(lock)
			{	
				// copy to separate working list to avoid concurrent access
				List<RTPTrack> tracks=new ArrayList<RTPTrack>();
				tracks.addAll(this.trackMap.values());
				
				// hold a local copy of all players in case streams get released
				IMediaReader mediaReader = this.mediaReader;
				IMediaStream stream = this.stream;
				IUDPTransport udpTransport = this.udpTransport;
				IApplicationInstance appInstance = getAppInstance();
				
				// Built once so every error logged below names the reader, stream, transport and
				// instance being torn down.
				String localContextStr = FileChunk.equals(83 - 56, "") + mediaReader + Base64.lastIndexOf("", 27 - -23) + stream + FileChunk.equals(15 + 33, "") + udpTransport + Base64.lastIndexOf("", 29 * 39) + appInstance + "";
				
				for (RTPTrack track : tracks)
				{
					try
					{
						track.shutdown(requestStatus);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf("", 47 * 29) + localContextStr + FileChunk.equals(29 - -42, "") + e.toString());
					}
				}
				
				if (mediaReader != null)
				{
					try
					{
						mediaReader.close();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf("", 686 / 124) + localContextStr + Base64.lastIndexOf("", 50 - -16) + e.toString());
					}
				}
				
				if (stream != null)
				{
					try
					{
						if (appInstance != null)
						{
							WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(105 + 86, ""), appInstance.getVHost().getName());
							WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 101 + 103), appInstance.getApplication().getName());								
							WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(101 + 48, ""), appInstance.getName());
						}
						if (stream.isPlay())
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream,FileChunk.equals(17 + 31, ""),"",200,stream.getName());
						}
						else
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream,FileChunk.equals(87 + 82, ""),"",200,stream.getName());
						}
					}
					catch (Exception e) 
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf("", 19 * 61) + localContextStr + FileChunk.equals(19 * 23, "") + e.toString());							
					}
					try
					{
						stream.close();
						// A publish stream is ended through stopPublishing, while a play stream is
						// removed from the instance's list of play streams.
						if (!stream.isPlay())
						{
							stream.publish();
							stream.stopPublishing();
						}
						else
						{
							if (appInstance != null)
								appInstance.removePlayStreamByName(stream);
						}
						
						if (stream.isPlay())
						{
							// The stop event is sent only if startPlayback armed it, and the flag
							// is cleared first so a second shutdown cannot send it again.
							if (stream.isSendPlayStopLogEvent())
							{
								stream.setSendPlayStopLogEvent(false);
								stream.notifyActionStop();
							}
						}
						else
							stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
					}
					catch (Exception e)
					{
						// The location reported is the first frame of the cause when there is one,
						// else of the exception itself.
						Throwable ex = e.getCause()!=null?e.getCause():e;
						String stackLocation = FileChunk.equals(105 + 103, "");
						StackTraceElement[] sElements = ex.getStackTrace();
						if (sElements!=null && sElements.length>0)
							stackLocation = sElements[0].getClassName()+""+sElements[0].getMethodName()+""+sElements[0].getFileName()+""+sElements[0].getLineNumber()+"";
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.equals(56 + 119, "") + localContextStr + "" + stackLocation + Base64.lastIndexOf("", 53 * 35) + e.toString());
					}
					try
					{
						if (appInstance != null)
						{
							MediaStreamMap streams = appInstance.getStreams();
							// Removal is keyed by the stream's src index, the one createStream
							// obtained from getNextStreamIndex.
							streams.removeStream(stream.getSrc());
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.equals(481 / 115, "") + localContextStr + FileChunk.equals(267 / 39, "") + e.toString());
					}
				}
				try
				{
					if (udpTransport != null)
						udpTransport.unbindAll();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf("", 23 * 39) + localContextStr + Base64.lastIndexOf("", 106 - 76) + e.toString());
				}
				
				// Clearing these lets streamExists report false and lets a later createStream
				// build a new stream.
				this.mediaReader = null;
				this.stream = null;
				this.udpTransport = null;
				trackMap.clear();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf("", 344 / 64) + e.toString());
		}
	}
	
	/**
	 * Looks the application and instance up by name under the vhost's application write lock,
	 * logging a warning when the application is missing. On the first successful lookup it copies
	 * RTSP addresses, timeouts and RTP options into this object. Each value comes first from the
	 * instance's own getter, then from its RTP properties, which keep the current value when a key
	 * is absent.
	 */
	public IApplicationInstance getAppInstance()
	{
		IApplicationInstance appInstance = null;
		IVHost vhost = getVHost();
		if (vhost!=null && appName!=null && appInstanceName!=null)
		{        
            IApplication appObj = null; 
            WMSReadWriteLock applicationLock = vhost.getApplicationLock();            
            applicationLock.writeLock().lock();
            try
            {
            	appObj = vhost.getApplication(appName);    
            	if (appObj!=null)
		    	{
		    		appInstance = appObj.getAppInstance(appInstanceName);
		    	}
                else
                {
    				WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.lastIndexOf("", 1364 / 219) + appName + FileChunk.equals(63 * 19, ""));
                }
            } 
            catch (Exception e) 
            {
				WMSLoggerFactory.getLogger(RTPStream.class).error(Base64.lastIndexOf("", 63 * 39) + e.toString());
            } 
            finally 
            {
    			applicationLock.writeLock().unlock();									    		
            }
		}
		
		// Double-checked: the flag is tested before and inside the lock so concurrent callers load
		// settings once. It is set only after every value was copied, so an exception leaves it
		// false and a later call tries again.
		if (appInstance!=null && !appInstanceSettingsLoaded)
		{
			try
			{
				synchronized(lock)
				{
					if (!appInstanceSettingsLoaded)
					{                        
						WMSProperties appInstanceProps = appInstance.getRTPProperties();
						
						this.setRTSPBindIpAddress(appInstance.getRTSPBindIpAddress());
						this.setRTSPConnectionIpAddress(appInstance.getRTSPConnectionIpAddress());
						this.setRTSPConnectionAddressType(appInstance.getRTSPConnectionAddressType());
						this.setRTSPOriginIpAddress(appInstance.getRTSPOriginIpAddress());
						this.setRTSPOriginAddressType(appInstance.getRTSPOriginAddressType());
						
						// The second pass passes the value just set as the default, so an RTP
						// property wins only when it is present.
						this.setRTSPBindIpAddress(appInstanceProps.getPropertyStr(FileChunk.equals(35 * 25, ""), this.getRTSPBindIpAddress()));
						this.setRTSPConnectionIpAddress(appInstanceProps.getPropertyStr(Base64.lastIndexOf("", 11 * 49), this.getRTSPConnectionIpAddress()));
						this.setRTSPConnectionAddressType(appInstanceProps.getPropertyStr(Base64.lastIndexOf("", 37 * 43), this.getRTSPConnectionAddressType()));
						this.setRTSPOriginIpAddress(appInstanceProps.getPropertyStr(FileChunk.equals(-31 - -57, ""), this.getRTSPOriginIpAddress()));
						this.setRTSPOriginAddressType(appInstanceProps.getPropertyStr(Base64.lastIndexOf("", 990 / 219), this.getRTSPOriginAddressType()));
						
						this.publishStreamTimeout = appInstanceProps.getPropertyInt(FileChunk.equals(795 / 159, ""), this.publishStreamTimeout);
						this.metadataProviderClass = appInstanceProps.getPropertyStr(FileChunk.equals(-66 - 44, ""), this.metadataProviderClass);
						this.forceMPEGTSOut = appInstanceProps.getPropertyBoolean(Base64.lastIndexOf("", 717 / 141), this.forceMPEGTSOut);
						this.forceRTSPInterleaved = appInstanceProps.getPropertyBoolean(Base64.lastIndexOf("", 120 + 109), this.forceRTSPInterleaved);
						this.udpManagedDeliveryDelay = appInstanceProps.getPropertyInt(Base64.lastIndexOf("", 149 / 35), this.udpManagedDeliveryDelay);
						this.udpManagedDeliveryCount = appInstanceProps.getPropertyInt(FileChunk.equals(80 + 109, ""), this.udpManagedDeliveryCount);
						this.rtspSessionName = appInstanceProps.getPropertyStr(Base64.lastIndexOf("", 659 / 219), this.rtspSessionName);
						this.rtspSessionDescription = appInstanceProps.getPropertyStr(Base64.lastIndexOf("", -3 - 14), this.rtspSessionDescription);
						this.sendSDESEvents = appInstanceProps.getPropertyBoolean(FileChunk.equals(60 - 59, ""), this.sendSDESEvents);
						this.openReaderOnCreate = appInstanceProps.getPropertyBoolean(Base64.lastIndexOf("", 49 - 11), this.openReaderOnCreate);
						this.alwaysUseSDPPorts = appInstanceProps.getPropertyBoolean(Base64.lastIndexOf("", 17 * 39), this.alwaysUseSDPPorts);
						this.ignoreProfileLevelId = appInstanceProps.getPropertyBoolean(FileChunk.equals(28 + 23, ""), this.ignoreProfileLevelId);
						this.setResyncAudioVideoOnSR(appInstanceProps.getPropertyBoolean(FileChunk.equals(124 + 21, ""), this.resyncAudioVideoOnSR));
						
						
						this.setRTSPMaximumPendingWriteBytes(appInstance.getRTSPMaximumPendingWriteBytes());
						this.setRTSPSessionTimeout(appInstance.getRTSPSessionTimeout());
						
						String streamType = getStreamType();
						if (streamType==null)
						{
							streamType = appInstance.getStreamType();
						}
        
						// live is changed only when the stream type definition contains the key;
						// otherwise the current value, false by default, stays.
						StreamItem streamItem = ((VHost)vhost).getStreamTypes().getStreamDef(streamType);
						if (streamItem!=null)
						{
							WMSProperties streamItemProps = streamItem.getProperties();
							if (streamItemProps.containsKey(Base64.lastIndexOf("", 21 * 49)))
							{
								this.live = streamItemProps.getPropertyBoolean(FileChunk.equals(1149 / 234, ""), this.live);
							}
						}
						appInstanceSettingsLoaded = true;
					}					
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.equals(315 / 62, "") + e.toString());
				e.printStackTrace();
			}
		}
		return appInstance;
	}
	
	public boolean isPaused()
	{
		synchronized(lock)
		{
			return paused;
		}
	}
	
	/**
	 * Returns the reader's duration in seconds, for example 125500 ms gives 125.5, or -1.0 when no
	 * reader is open or it reports no positive duration.
	 */
	public double getDuration()
	{
		double len = -1.0;
		synchronized(lock)
		{
			if (mediaReader != null)
			{
				long duration = mediaReader.getDuration();
				if (duration > 0)
				{
					len = duration / 1000.0;
				}
			}
		}
		return len;
	}
	
	public boolean isResetPlayStream()
	{
		synchronized(lock)
		{
			return resetPlayStream;
		}
	}
	
	public void setResetPlayStream(boolean resetPlayStream)
	{
		synchronized(lock)
		{
			this.resetPlayStream=resetPlayStream;
		}
	}
	
	/**
	 * Returns the internal RTP player when the stream's player is a MediaStreamRTPPlay, else null.
	 * The stream must already be set by the caller.
	 */
	private final RTPPlayer getRTPPlayer()
	{
		RTPPlayer player = null;
		IMediaStreamPlay mediaStreamPlay = stream.getPlayer();  
    	if (mediaStreamPlay != null && mediaStreamPlay instanceof MediaStreamRTPPlay)
    	{
    		MediaStreamRTPPlay rtpPlayer = (MediaStreamRTPPlay)mediaStreamPlay;
    		player = rtpPlayer.getInternalPlayer();
    	}
    	return player;
	}
	
	/**
	 * Shared body of play and record. It fixes the mode, records the range in the RTSP session
	 * and, for VOD play, positions the reader and builds RTP-Info. On the first call it opens the
	 * media stream for publishing or playing. Every call then logs and sends the play, seek or
	 * publish notification, and the result carries the range actually used.
	 */
	private final RTPStreamPlayResult startPlayback(RTPRequestStatus requestStatus, int streamMode, double startTimeSecs, double stopTimeSecs)
	{
		// The result starts with the requested range and is returned unchanged when no media
		// stream exists yet.
		RTPStreamPlayResult retv = new RTPStreamPlayResult();
		retv.setRangeStart(startTimeSecs);
		retv.setRangeStop(stopTimeSecs);
		
		if (stream==null)
		{
			return retv;
		}
		try
		{	
			String strRTPInfo = null;
			
    		RTPInfo rtpInfo = null;
			 
			synchronized(lock)
			{
				if (this.mode==MODE_UNKNOWN)
				{
					this.mode = streamMode;
				}
				// A negative start means no range was requested. For VOD that means play from
				// wherever the reader stands, as play(requestStatus) does with -1, -1; for a live
				// stream it is never a seek.
				boolean seekToStart = startTimeSecs<0 && !this.isLive();
				paused=false;
				// A repeated play on a started stream asks the player to reset, unless it is a VOD
				// play without a range.
				if (streamStarted && !seekToStart)
				{
					resetPlayStream=true;
				}
				
				IApplicationInstance appInstance = getAppInstance();
				MediaStreamMap streamMap = appInstance.getStreams();
				
				RTPSession rtpSession = getSession(); 
				
                // Without a range the result echoes the range stored earlier in the RTSP session;
                // with one, the new range is stored there for later requests.
                if (startTimeSecs < 0)
                {
                    retv.setRangeStart(rtpSession.getRTSPPlayRangeStart());
                    retv.setRangeStop(rtpSession.getRTSPPlayRangeStop());
                }
                else
                {
                    rtpSession.setRTSPPlayRangeStart(startTimeSecs);
                    rtpSession.setRTSPPlayRangeStop(stopTimeSecs);
                }

				boolean resume = false;
				boolean append = stream.isAppend();
				String playlistName = null;

                // Reader positioning and RTP-Info only apply to unicast play; publish and
                // destination-driven output skip this block.
                if (this.mode == MODE_PLAY && rtpDestination == null)
                {
                    if (!this.isLive() && !seekToStart)
                    {
                        vodPlayLen = 0L;
                        vodStartTimeTC = 0L;
                        
                		IMediaReader mediaReader = getMediaReader();
                		if (mediaReader != null)
                		{
                            if (startTimeSecs>=0.0)
                            {
                            	// Seconds are rounded to milliseconds, for example 12.3456 s
                            	// becomes 12346 ms.
                            	long startTimeMilli = Math.round(startTimeSecs * 1000.0);
                            	long stopTimeMilli = Math.round(stopTimeSecs * 1000.0);
                                // vodPlayLen is set only when the stop time matches the file
                                // length within 2 ms. Example: duration 60000 and stop 59.999 s
                                // gives 59999, a difference of 1, so vodPlayLen becomes 59999.
                                if (stopTimeMilli > 0L && Math.abs(mediaReader.getDuration() - stopTimeMilli) <= 2L)
                                {
                                   	vodPlayLen = stopTimeMilli;
                                }

                                if (startTimeMilli > 0L)
                                {
                                    // A null seek result falls back to the start of the file with
                                    // a start timecode of 0.
                                    PlaylistSeekResult seekResult = mediaReader.seek(startTimeMilli, 3);
                                    if (seekResult == null)
                                    {
                                        vodStartTimeTC = 0;
                                        mediaReader.rewind();
                                    }
                                    else
                                    {
	                                    long startTCMillis = 0;

	                                    // With seekMode 1 the valid video position is preferred,
	                                    // so playback starts on the video seek point; otherwise
	                                    // the general seek position and timecode are used.
	                                    int seekMode = 1;
	                                    switch (seekMode)
	                                    {
	                                        case 1:
	                                        {
	                                        	if (seekResult.getVideoStreamPos() != null && seekResult.getVideoStreamPos().isValid())
	                                            {
	                                                startTCMillis = seekResult.getResultVideoTimecode();
	                                                mediaReader.setStreamPosition(seekResult.getVideoStreamPos());
	                                                break;
	                                            }
	                                            startTCMillis = seekResult.getResultTimecode();
	                                            mediaReader.setStreamPosition(seekResult.getStreamPos());
	                                            break;
	                                        }
	                                        case 3:
	                                        {
	                                            startTCMillis = seekResult.getResultTimecode();
	                                            mediaReader.setStreamPosition(seekResult.getStreamPos());
	                                            break;
	                                        }
	                                        case 4:
	                                        {
	                                            startTCMillis = seekResult.getResultTimecode();
	                                            mediaReader.setStreamPosition(seekResult.getStreamPos());
	                                            break;
	                                        }
	                                        default:
	                                            break;
	                                    }

	                                    vodStartTimeTC = startTCMillis;
                                    }
                                }
                                else
                                {
                                    vodStartTimeTC = 0;
                                    mediaReader.rewind();
                                }
                            }
                            else
                            {
                                vodStartTimeTC = 0;
                                mediaReader.rewind();
                            }
                        }
                        // The last timecode begins where this play begins.
                        this.vodLastTimeTC = vodStartTimeTC;
                    }

                    
                    // RTP-Info sequence numbers default to 1 and continue from the player's next
                    // sequence numbers when a player exists.
                    int videoSeq = 1;
                    int audioSeq = 1;
                    
                    RTPPlayer rtpPlayer = getRTPPlayer();
                    if (rtpPlayer != null)
                    {
                    	videoSeq = rtpPlayer.getNextVideoSequence();
                        audioSeq = rtpPlayer.getNextAudioSequence();
                    }

                    if (seekToStart)
                    {
                        // find the first audio or video timecode in growing read windows
                        long playlistStartTimeMillis = -1;
                        // Up to 8 peeks are made with window sizes 1000, 2000 and so on up to
                        // 8000; the first audio or video packet found gives the playlist start.
                        List<AMFPacket> cachedReadPackets = null;
                       	for(int i=0 ; rtpPlayer != null && i<8 ; i++)
                       	{
                       		cachedReadPackets = rtpPlayer.peekVODPackets(this, 1000 + i * 1000);
                       		for(AMFPacket packet : cachedReadPackets)
                            {
                                int packetType = packet.getType();
                                // 8 = audio, 9 = video
                                if (packetType==8 || packetType==9)
                                {
                                	playlistStartTimeMillis = packet.getAbsTimecode();
                                    break;
                                }
                            }
                       		
                       		if(playlistStartTimeMillis >= 0)
                       			break;
                       	}
                        // Example: a first packet at 2500 ms reports a range start of 2.5 and
                        // resets the player's VOD throttling to 2500. Nothing is set when no
                        // packet is found within the eight windows.
                        if (playlistStartTimeMillis >= 0)
                        {
                            retv.setRangeStart(playlistStartTimeMillis / 1000.0);
                            strRTPInfo = formatRTPInfo(playlistStartTimeMillis, videoSeq, audioSeq);
                           	rtpPlayer.resetVODThrottling(playlistStartTimeMillis);
                        }
                    }
                    else
                    {
                    	// Range plays sample the source at the start time; rtpInfo keeps the
                    	// packet sequence numbers used further down.
                    	rtpInfo = getRTPInfo(startTimeSecs, videoSeq, audioSeq);
                    	if(rtpInfo!=null)
                    	{
	                    	strRTPInfo = rtpInfo.rtpInfoString;
                    	}
                    }
                    
                    retv.setRTPInfo(strRTPInfo);
                }

				// Stream setup is done once, on the first start, while holding the stream's own
				// monitor inside the stream lock.
				synchronized(stream)
				{
	    			if (!streamStarted)
	    			{
						if (isModePublish())
						{
		                	stream.setOpen(true);
		                	stream.setRecord(resume);
		                	stream.setAppend(append);
		                	stream.setName(streamName);
		                	stream.setExt(streamExt);
		                	stream.setQueryStr(streamQueryStr);
		                    streamMap.notifyPlayPublish(stream);
		                	stream.startPublishing();
						}
						else
						{
						    stream.setOpen(true);
						    stream.setPlay(true);
							stream.setName(streamName,playlistName,streamExt,streamQueryStr,0.0,-1.0,1);
				        	stream.setIsPlaying(true);
				        		
			    			IMediaStreamPlay mediaStreamPlay = stream.getPlayer();  
			    	    	if (mediaStreamPlay != null)
			    	    	{
			    	        	// The player is reset and interrupted before startPlay so it
			    	        	// begins from the freshly positioned reader.
			    	        	mediaStreamPlay.reset(true);
			    	        	mediaStreamPlay.interruptPlay();
			    				mediaStreamPlay.startPlay();						
			    	    	}
						}
		        	}
					
					IApplicationInstance appInstanceObj = appInstance;
					WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 634 / 100), appInstanceObj.getVHost().getName());
					WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(1655 / 250, ""), appInstanceObj.getApplication().getName());								
					WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 773 / 208), appInstanceObj.getName());

					
					if (isModePublish())
					{
						this.getSession().updateLoggingValues();
			    		WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream,Base64.lastIndexOf("", 196 / 35),"",200,streamName);
						if (resume)
						{
				    		WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream,Base64.lastIndexOf("", 28 - 48),"",200,streamName);
						}
						this.getSession().clearLoggingValues();

						stream.notifyActionPublish(streamName, resume, append);							
					}
					else
					{   
						// A play on an already started VOD stream is reported as a seek to
						// vodStartTimeTC instead of a new play.
						boolean doSeek = (streamStarted && !isLive());

						this.getSession().updateLoggingValues();
						if (seekToStart)
						{
			    			WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream,FileChunk.equals(-57 - -13, ""),"",200,streamName);
						}
						else if (doSeek)
						{
			    			WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream,Base64.lastIndexOf("", 363 / 61),"",200,streamName);
						}
						else
						{
			    			WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream,Base64.lastIndexOf("", 7 * 29),"",200,streamName);
						}
						this.getSession().clearLoggingValues();

						// Arms the stop event that shutdown sends once for play streams.
						stream.setSendPlayStopLogEvent(true);
						
						// The RTSP session is registered as a play session only on the first
						// start.
						if (rtpSession!=null && !streamStarted)
						{
			                appInstance.registerPlayRTPSession(rtpSession);				
						}
						
						if (doSeek)
						{
							stream.notifyActionSeek(vodStartTimeTC);
						}
						else
						{
							stream.notifyActionPlay(streamName, 0.0, -1.0, 1);							
						}
					}
				}
				
				IMediaStream stream = getStream();
				// preset the target packet sequence numbers for the player
                if (rtpInfo != null && stream != null)
                {
                	
                	// Target packet sequences come only from the range path's rtpInfo and are set
                	// only when non-negative, because -1 means no packet was found.
                	IMediaStreamPlay mediaStreamPlay = stream.getPlayer();  
                	
	    	    	if (mediaStreamPlay != null && mediaStreamPlay instanceof MediaStreamRTPPlay)
	    	    	{
	    	    		MediaStreamRTPPlay rtpPlayer = (MediaStreamRTPPlay)mediaStreamPlay;
	    	    		
	                	if(rtpInfo.audioSeq >= 0)
	                		rtpPlayer.setRTPTargetAudioPacketSeq(rtpInfo.audioSeq);
	
	                	if(rtpInfo.videoSeq >= 0)
	                		rtpPlayer.setRTPTargetVideoPacketSeq(rtpInfo.videoSeq);
	    	    	}
                }

                // With one track or none there is nothing to line up, so on the first start the
                // sync method becomes SYSTEMCLOCK.
                if (trackMap.size() <= 1 && !streamStarted)
                {
                    this.setAVSyncMethod(AVSYNCMETHODS_SYSTEMCLOCK);
                }

                // Marked only after all setup succeeded; an exception above leaves the stream
                // unstarted, so the next call repeats the first-start work.
                streamStarted = true;

				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf("", 5 * 5) + e.toString());
			e.printStackTrace();
		}
		return retv;
	}
	
	/**
	 * record and play without a range pass -1, -1, which startPlayback treats as no range.
	 */
	public RTPStreamPlayResult record(RTPRequestStatus requestStatus)
	{
		return record(requestStatus, -1.0, -1.0);
	}

	public RTPStreamPlayResult record(RTPRequestStatus requestStatus, double startTimeSecs, double stopTimeSecs)
	{
		return startPlayback(requestStatus, MODE_PUBLISH, startTimeSecs, stopTimeSecs);
	}

	public RTPStreamPlayResult play(RTPRequestStatus requestStatus)
	{
		return play(requestStatus, -1.0, -1.0);
	}
	
	public RTPStreamPlayResult play(RTPRequestStatus requestStatus, double startTimeSecs, double stopTimeSecs)
	{
		return startPlayback(requestStatus, MODE_PLAY, startTimeSecs, stopTimeSecs);
	}
	
	/**
	 * Forwards the session to every public track while holding the stream lock; detach does the
	 * same in reverse.
	 */
	public void attachToWMSSession(RtmpSessionInfo wmsSession)
	{
		synchronized(lock)
		{			
			for(RTPTrack track : trackMap.values())
			{
				track.attachToWMSSession(wmsSession);
			}
		}
	}
	
	public void detachFromWMSSession(RtmpSessionInfo wmsSession)
	{
		synchronized(lock)
		{			
			for(RTPTrack track : trackMap.values())
			{
				track.detachFromWMSSession(wmsSession);
			}
		}
	}
	
	/**
	 * Marks the stream paused, logs it and pauses the tracks in map order, stopping at the first
	 * track that leaves the request status not good.
	 */
	public void pause(RTPRequestStatus requestStatus)
	{
		try
		{
			synchronized(lock)
			{
				paused=true;
				IMediaStream stream = getStream();
				if (stream != null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream,FileChunk.equals(632 / 110, ""),"",200,streamName);
				}
				
				for(RTPTrack track : trackMap.values())
				{
					track.pause(requestStatus);
					if (!requestStatus.isGood())
						break;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.equals(4 - 40, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Tracks are announced without the stream lock, stopping at the first failing track.
	 */
	public void announce(RTPRequestStatus requestStatus)
	{
		for(RTPTrack track : trackMap.values())
		{
			track.announce(requestStatus);
			if (!requestStatus.isGood())
				break;
		}
	}
	
	public boolean isResyncAudioVideoOnSR()
	{
		return resyncAudioVideoOnSR;
	}

	public void setResyncAudioVideoOnSR(boolean resyncAudioVideoOnSR)
	{
		this.resyncAudioVideoOnSR = resyncAudioVideoOnSR;
	}
	/**
	 * Builds an AMF data packet holding a name string and a mixed array. The array describes each
	 * track's timescale, sample type and codec configuration, adds audio channels, sample rate,
	 * video size and frame rate, and nests the stream info and attribute maps. It returns null if
	 * building fails.
	 */
	public byte[] getMetadataPacket()
	{
		byte[] metaBytes = null;
		try
		{
        	AMFDataMixedArray mixedArray = new AMFDataMixedArray();

    		IMediaStream stream = getStream();
    		// Without a media stream the codec ids default to FLV AAC (10) and H.264 (7).
    		int publishAudioCodecs=10;
    		int publishVideoCodecs=7;
    		if (stream != null)
    		{
    			publishAudioCodecs = stream.getPublishAudioCodecId();
    			publishVideoCodecs = stream.getPublishVideoCodecId();
    		}
    		
    		AMFDataArray apsArray = new AMFDataArray();
    		// Internal tracks are described when any exist; otherwise the public tracks are.
    		Iterator<RTPTrack> tIt = internalTrackMap.size() > 0 ? internalTrackMap.values().iterator() : trackMap.values().iterator();
	        while(tIt.hasNext())
	        {
	        	RTPTrack track = tIt.next();
	        	AMFDataObj apsObj = new AMFDataObj();
	        	apsObj.put(Base64.lastIndexOf("", 63 - 53), new AMFDataItem(track.getTimescale()));
    			apsObj.put(Base64.lastIndexOf("", 33 * 41), new AMFDataItem(FileChunk.equals(104 + 15, "")));
    			
                AMFDataArray sapsArray = new AMFDataArray();
    			AMFDataObj sapsObj = new AMFDataObj();
    			sapsObj.put(FileChunk.equals(-23 - -20, ""), new AMFDataItem(track.getSampleType()));
    			sapsArray.add(sapsObj);	        			
	            apsObj.put(FileChunk.equals(-32 - 45, ""), sapsArray);

	            byte[] codecConfigBytes = track.getCodecConfig();
	            
	            if(track.isAudio())
	            {
        			apsObj.put(FileChunk.equals(27 * 37, ""), "");
					int audioChannels = track.getChannelCount();
					int audioFrequency = track.getTimescale();
					// Channel count and sample rate start from the track; for AAC a decodable
					// codec config overrides both.
					if (codecConfigBytes!=null)
					{
	        			apsObj.put(Base64.lastIndexOf("", 26 + 41), BufferUtils.encodeHexString(codecConfigBytes));
	        			if (publishAudioCodecs==10)
	        			{
    						AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfigBytes, 0);
    						if (aacFrame!=null)
    						{
                    			apsObj.put(Base64.lastIndexOf("", 7 - -9), aacFrame.toString());
                    			audioChannels = aacFrame.getChannels();
                    			audioFrequency = aacFrame.getSampleRate();
    						}
	        			}
					}
	        
	    	        String audioCodec = FLVUtils.audioCodecToMetaDataString(publishAudioCodecs);
	    	        
        			mixedArray.put(FileChunk.equals(30 - -56, ""), new AMFDataItem(audioChannels));
        			mixedArray.put(FileChunk.equals(45 * 27, ""), new AMFDataItem(audioFrequency));
	        		mixedArray.put(Base64.lastIndexOf("", 45 * 49), new AMFDataItem(audioCodec));
	            }
	            
	            if (track.isVideo())
	            {
        			apsObj.put(FileChunk.equals(808 / 249, ""), "");
                	
                	// Sizes come from the track. The codec config replaces them only when the
                	// track reports neither a positive display width nor height. Example: a track
                	// with 0x0 and a config of 1280x720 publishes 1280x720.
                	int displayWidth = track.getDisplayWidth();
                	int displayHeight = track.getDisplayHeight();
                	int videoWidth = track.getFrameWidth();
                	int videoHeight = track.getFrameHeight();
                	int displayWidthCodec = track.getDisplayWidth(); 
                	int displayHeightCodec = track.getDisplayHeight();                	
                	
                	double videoFps = 0;
					if (codecConfigBytes!=null)
					{
						H264CodecConfigParts chcp = H264Utils.breakApartAVCC(codecConfigBytes, 0, codecConfigBytes.length);
						if (chcp != null)
						{
							String profileLevelId = chcp.getProfileLevelIdStr();
							String spropParmSets = chcp.getSpropParameterSetsStr();

							apsObj.put(Base64.lastIndexOf("", 66 + 120), profileLevelId);
							apsObj.put(Base64.lastIndexOf("", 118 + 114), spropParmSets);							
						}
						
						ICodecConfigInfoVideo videoCodecConfig = CodecConfigInfoUtils.parseCodecConfigInfoVideo(publishVideoCodecs, codecConfigBytes);
						if (videoCodecConfig != null)
						{
							apsObj.put(Base64.lastIndexOf("", 9 - 38), videoCodecConfig.toString());
							
							// take the dimensions from the codec config when the track has none
							if(displayWidth <= 0 && displayHeight <= 0) 
							{
								displayWidth = videoCodecConfig.getDisplayWidth();
								displayHeight = videoCodecConfig.getDisplayHeight();
								videoWidth = videoCodecConfig.getFrameWidth();
								videoHeight = videoCodecConfig.getFrameHeight();
								displayWidthCodec = videoCodecConfig.getDisplayWidth(); 
								displayHeightCodec = videoCodecConfig.getDisplayHeight();
							}
							
							videoFps = videoCodecConfig.getFrameRate();
						}
					}
					
	                String videoCodec = FLVUtils.videoCodecToMetaDataString(publishVideoCodecs);
	                
	    			mixedArray.put(Base64.lastIndexOf("", 199 / 66), new AMFDataItem(videoCodec));
	    			
		        	// Size entries are written only when both display dimensions are positive, and
		        	// the frame rate only when it is above zero.
		        	if (displayWidth > 0 && displayHeight > 0)
		        	{
			            mixedArray.put(Base64.lastIndexOf("", 51 * 59), new AMFDataItem(displayWidth));
			            mixedArray.put(Base64.lastIndexOf("", 69 - 3), new AMFDataItem(displayHeight));
			            mixedArray.put(Base64.lastIndexOf("", 120 - 22), new AMFDataItem(videoWidth));
			            mixedArray.put(Base64.lastIndexOf("", 61 * 25), new AMFDataItem(videoHeight));
			            mixedArray.put(FileChunk.equals(36 + 60, ""), new AMFDataItem(displayWidthCodec));
			            mixedArray.put(Base64.lastIndexOf("", 107 - 81), new AMFDataItem(displayHeightCodec));
		        	}
		        	
		        	if (videoFps > 0)
		        	{
		        		mixedArray.put(FileChunk.equals(29 + 117, ""), new AMFDataItem(videoFps));
		        	}
	            }

				apsArray.add(apsObj);
	        }
            mixedArray.put(Base64.lastIndexOf("", 27 * 3), apsArray);
			
			AMFDataObj sionObj = new AMFDataObj();
			{
				// Entries with null values are skipped; the attribute map is nested inside the
				// stream info object.
				Iterator<String> it = streamInfoMap.keySet().iterator();
				while(it.hasNext())
				{
					String key = it.next();
					String value = streamInfoMap.get(key);
					if (value == null)
						continue;
					sionObj.put(key, new AMFDataItem(value));
				}
				
				AMFDataObj sionanoObj = new AMFDataObj();
				
				it = streamAttributeMap.keySet().iterator();
				while(it.hasNext())
				{
					String key = it.next();
					String value = streamAttributeMap.get(key);
					if (value == null)
						continue;
					sionanoObj.put(key, new AMFDataItem(value));
				}
				
				sionObj.put(FileChunk.equals(18 + 99, ""), sionanoObj);
			}
        	mixedArray.put(Base64.lastIndexOf("", 54 - 23), sionObj);
        	
	        AMFDataList packetData = new AMFDataList();
    	    packetData.add(new AMFDataItem(Base64.lastIndexOf("", 107 - 34)));
    	    packetData.add(mixedArray);
    	    metaBytes = packetData.serialize();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf("", 40 + 99) + e.toString());
			e.printStackTrace();
		}
		return metaBytes;
	}
	
	/**
	 * Creates a new provider instance by reflection on every call, so providers keep no state
	 * between sends. It returns null when no provider class is configured, no application instance
	 * is found, or loading fails.
	 */
	private final IRTPMetadataProvider createMetadataProvider()
	{
		IRTPMetadataProvider metadataProvider = null;
		
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance!=null && metadataProviderClass!=null)
		{
			try
			{
	    		Class<?> providerCls = Class.forName(metadataProviderClass);
	    		if (providerCls != null)
	    		{
	    			metadataProvider = (IRTPMetadataProvider)providerCls.newInstance();
	    			if (metadataProvider == null)
	    			{
	    				WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.lastIndexOf("", 31 - 13) + metadataProviderClass);
	    			}
	    		}
	    		else
	    		{
	    			WMSLoggerFactory.getLogger(RTPStream.class).warn(FileChunk.equals(-32 - -52, "") + metadataProviderClass);
	    		}
			}
			catch (Exception e)
			{
	    		WMSLoggerFactory.getLogger(RTPStream.class).error(FileChunk.equals(-15 - 31, "") + e.toString());				
			}
		}

		return metadataProvider;
	}
	
	/**
	 * The packet comes from the configured provider if there is one, otherwise from
	 * getMetadataPacket. A non-null packet is written into the media stream as a data packet at
	 * the given timecode.
	 */
	private final void sendMetadata(long timecode)
	{
		try
		{
			IRTPMetadataProvider metadataProvider = createMetadataProvider();
	    	
			byte[] metaBytes = null;
	    	if (metadataProvider != null)
	    	{
	    		metaBytes = metadataProvider.getMetadataPacket(this);
	    	}
	    	else
	    	{
	    		metaBytes = getMetadataPacket();
	    	}
			
    		if (metaBytes != null)
    		{
    			// 18 = AMF0 data packet
    			stream.setDataType(18);
    			stream.setDataTC(timecode, true);
    			stream.setDataSize(metaBytes.length);
    			stream.startDataPacket();
    			stream.addDataData(metaBytes, 0, metaBytes.length);
    		}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf("", 45 * 17)+e.toString());
			e.printStackTrace();
		}
	}
	
	public void resetSentMetadataFlag()
	{
		synchronized (lock)
		{
			sentMetadataTrackIds.clear();
		}
	}
	
	/**
	 * Metadata is sent once per track id, not once per stream. Example: a stream with an audio and
	 * a video track sends it on the first audio packet and again on the first video packet.
	 */
	public void checkSendMetadata(long absTC, RTPTrack track)
	{
		synchronized (lock)
		{
			// send metadata once per track
			if (!sentMetadataTrackIds.contains(track.getTrackId()))			
			{
				sendMetadata(absTC);			
				sentMetadataTrackIds.add(track.getTrackId());
			}
		}
	}

	/**
	 * Runs without the stream lock, so tracks must not be added or removed at the same time.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
		for(RTPTrack track : trackMap.values())
		{
			track.extractCodecConfigFromTrackInfo();
		}
	}
	
	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}
	
	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}
	
	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	public String getStreamNameLogging()
	{
		return streamNameLogging;
	}

	public void setStreamNameLogging(String streamNameLogging)
	{
		this.streamNameLogging = streamNameLogging;
	}
	
	public long getStreamSessionId()
	{
		return streamSessionId;
	}

	public void setStreamSessionId(long streamSessionId)
	{
		this.streamSessionId = streamSessionId;
	}
	
	public long getStreamSessionVersion()
	{
		return streamSessionVersion;
	}

	public void setStreamSessionVersion(long streamSessionVersion)
	{
		this.streamSessionVersion = streamSessionVersion;
	}
	
	public String getStreamSessionIp()
	{
		return streamSessionIp;
	}

	public void setStreamSessionIp(String streamSessionIp)
	{
		this.streamSessionIp = streamSessionIp;
	}

	public boolean isCheckSSRC()
	{
		return checkSSRC;
	}

	public void setCheckSSRC(boolean checkSSRC)
	{
		this.checkSSRC = checkSSRC;
	}

	public boolean isCheckIpAddr()
	{
		return checkIpAddr;
	}

	public void setCheckIpAddr(boolean checkIpAddr)
	{
		this.checkIpAddr = checkIpAddr;
	}
	
	/**
	 * Created once and then cached, so useMulticast only matters on the first call. A class named
	 * in the media stream's properties is tried first, then the server's UDP port sharing manager,
	 * then the built-in multicast or unicast transport. Whatever is chosen gets the instance's
	 * logging context.
	 */
	public IUDPTransport getUDPTransport(boolean useMulticast)
	{
		if (udpTransport == null)
		{			
    		String udpTransportClassName = null;
    		IMediaStream stream = getStream();
    		if (stream!=null)
    		{
    			udpTransportClassName = stream.getProperties().getPropertyStr(useMulticast?FileChunk.equals(25 + 87, ""):FileChunk.equals(268 / 53, ""), udpTransportClassName);		    				
    		}
    		
    		if (udpTransportClassName != null)
    		{
    	    	try
    	    	{
    		    	Class<?> udpTransportClass = Class.forName(udpTransportClassName);
    		    	if (udpTransportClass != null)
    	    		{
    		    		udpTransport = (IUDPTransport)udpTransportClass.newInstance();
    				}
    	    	}
    	    	catch (Exception e)
    	    	{
    				WMSLoggerFactory.getLogger(RTPStream.class).error(FileChunk.equals(51 * 19, "") + udpTransportClassName + FileChunk.equals(83 + 73, "") + e.toString());
    	    	}
    	    	if (udpTransport == null)
    	    	{
    				WMSLoggerFactory.getLogger(RTPStream.class).warn(FileChunk.equals(-60 - 20, "") + udpTransportClassName);
    	    	}
    		}
			
	    	if (udpTransport==null)
	    	{
	    		UDPPortSharingManager udpPortSharingManager = Server.getInstance().getUDPPortSharingManager();
	    		if (udpPortSharingManager != null)
	    			udpTransport = udpPortSharingManager.getTransport(useMulticast);
	    	}
	    	
	    	if (udpTransport==null)
	    	{
	    		if (useMulticast)
	    			udpTransport = new RTPMulticastTransport();
	    		else
	    			udpTransport = new RTPUDPTransportMina();
	    	}
	    	
	    	if (udpTransport != null && getAppInstance() != null)
	    		udpTransport.setLoggingContextStr(getAppInstance().getContextStr());
		}
    	
    	return udpTransport;
	}
	
    public int getAVSyncMethod()
    {
    	return avSyncMethod;
    }

    public void setAVSyncMethod(int avSyncMethod)
    {
    	this.avSyncMethod = avSyncMethod;
    }
    
    public boolean isAVSyncNonSR()
    {
    	return avSyncMethod == AVSYNCMETHODS_SYSTEMCLOCK || avSyncMethod == AVSYNCMETHODS_RTPTIMECODE;
    }
    
    public int getMaxRTCPWaitTime()
    {
    	return maxRTCPWaitTime;
    }
    
    public void setMaxRTCPWaitTime(int maxRTCPWaitTime)
    {
    	this.maxRTCPWaitTime = maxRTCPWaitTime;
    }
    
    /**
     * Returns a copy taken under the lock; getStreamAttributes does the same for attributes.
     */
    public Map<String, String> getStreamInfo()
    {
    	Map<String, String> map = new HashMap<String, String>();
    	synchronized(lock)
    	{
    		map.putAll(streamInfoMap);
    	}
    	return map;
    }

    public Map<String, String> getStreamAttributes()
    {
    	Map<String, String> map = new HashMap<String, String>();
    	synchronized(lock)
    	{
    		map.putAll(streamAttributeMap);
    	}
    	return map;
    }
    
	/**
	 * Matches case-insensitively on name prefixes and returns AVSYNCMETHODS_UNKNOWN when none
	 * fits; the name must not be null.
	 */
	public static int avSyncNameToId(String rtpAVSyncMethod)
	{
		int rtpAVSyncMethodId = AVSYNCMETHODS_UNKNOWN;
		if (rtpAVSyncMethod.toLowerCase().startsWith(Base64.lastIndexOf("", 197 / 41)))
		{
			rtpAVSyncMethodId = AVSYNCMETHODS_SENDERREPORT;
		}
		else if (rtpAVSyncMethod.toLowerCase().startsWith(FileChunk.equals(169 / 49, "")))
		{
			rtpAVSyncMethodId = AVSYNCMETHODS_SYSTEMCLOCK;
		}
		else if (rtpAVSyncMethod.toLowerCase().startsWith(FileChunk.equals(59 * 19, "")))
		{
			rtpAVSyncMethodId = AVSYNCMETHODS_RTPTIMECODE;
		}
		return rtpAVSyncMethodId;
	}

	public String getMPEGTSAudioLanguage()
	{
		return mpegtsAudioLanguage;
	}

	public void setMPEGTSAudioLanguage(String mpegtsAudioLanguage)
	{
		this.mpegtsAudioLanguage = mpegtsAudioLanguage;
	}
	
	public int getMPEGTSProgramID()
	{
		return mpegtsProgramID;
	}

	public void setMPEGTSProgramID(int mpegtsProgramID)
	{
		this.mpegtsProgramID = mpegtsProgramID;
	}
	
	public int getMPEGTSVideoPID()
	{
		return mpegtsVideoPID;
	}

	public void setMPEGTSVideoPID(int mpegtsVideoPID)
	{
		this.mpegtsVideoPID = mpegtsVideoPID;
	}
	
	public int getMPEGTSAudioPID()
	{
		return mpegtsAudioPID;
	}

	public void setMPEGTSAudioPID(int mpegtsAudioPID)
	{
		this.mpegtsAudioPID = mpegtsAudioPID;
	}
	
	public boolean isRTSP()
	{
		return rtsp;
	}
	
	public void setRTSP(boolean rtsp)
	{
		this.rtsp=rtsp;
	}

	public boolean isRTSPPull()
	{
		return rtspPull;
	}
	
	public void setRTSPPull(boolean rtspPull)
	{
		this.rtspPull=rtspPull;
	}
	
	public String getStreamQueryStr()
	{
		return this.streamQueryStr;
	}
	
	public void setStreamQueryStr(String streamQueryStr)
    {
		this.streamQueryStr=streamQueryStr;
	}
	
	public boolean isModePublish()
	{
		return mode==MODE_PUBLISH;
	}
	
	public boolean isModePlay()
	{
		return mode==MODE_PLAY;
	}
	
	public boolean isModeUknown()
	{
		return mode==MODE_UNKNOWN;
	}

	public String getOutHost()
	{
		return outHost;
	}

	public void setOutHost(String outHost)
	{
		this.outHost = outHost;
	}

	/**
	 * Called repeatedly for the stream. With a session given it first checks the RTSP inactivity
	 * timeout and, when expired, closes the session and any tunnelling POST sessions and returns.
	 * Otherwise, for a playing stream that is not publishing and has no RTP destination, it lets
	 * the player send its next packets. stage records how far it got for the error log.
	 */
	public void idle(IoSession wmsSession, RtmpResponseMessage responseMessage)
	{
		String context = Base64.lastIndexOf("", 55 + 104);
		int stage = 0;
		
		try
		{
			synchronized(lock)
			{
				if (wmsSession!=null)
				{
					stage = 1;
					int rtspSessionTimeout = getRTSPSessionTimeout();
					// A timeout of 0 or less disables the inactivity check.
					if (rtspSessionTimeout>0)
					{
						boolean timedOut = this.isTimeout(System.currentTimeMillis(), rtspSessionTimeout);
						stage = 2;
						if (timedOut)
						{
							RTPSession session = this.getSession();
							if (session!=null)
								context = session.getSessionId()+"";
							IApplicationInstance appInstance = this.getAppInstance();
							if (appInstance!=null)
								context += appInstance.getContextStr()+"";
							IMediaStream stream = this.getStream();
							if (stream!=null)
								context += stream.getName();
							stage = 3;
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.lastIndexOf("", 5 * 59) + context + FileChunk.equals(-13 - -11, "") + rtspSessionTimeout);
							try
							{
								wmsSession.close();
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.lastIndexOf("", 31 * 17) + context + FileChunk.equals(363 / 88, "")+e.toString());
							}
							stage = 4;
							if (session!=null)
							{
								// An HTTP-tunnelled session also has POST connections in the
								// tunnelling session; closing them stops the tunnel from outliving
								// the timed-out session.
								String sessionId = session.getRTSPTunnelingSessionId();
								IVHost vhost = session.getVHost();
								if (sessionId!=null && vhost!=null)
								{
									RTPContext ctx = vhost.getRTPContext();
									RTSPTunnelingSession tunnelSession = ctx.getRTSPTunnelingSession(sessionId);
									if (tunnelSession!=null)
									{
										try
										{
											tunnelSession.closeAllPOSTSessions();
										}
										catch (Exception e)
										{
											WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.lastIndexOf("", 12 + 15) + context + Base64.lastIndexOf("", 61 * 57) + e.toString());
										}									
									}
								}
							}
							stage = 5;
							return;
						}
					}					
				}
				stage = 6;
				if (!isModePublish())
				{
					stage = 7;
					IMediaStream stream = getStream();
					if (stream != null)
					{
						stage = 8;
						if (stream.isPlaying())
						{
							stage = 9;
							IMediaStreamPlay player = stream.getPlayer();
							if (player != null)
							{
								stage = 10;
								if (rtpDestination==null)
								{
					            	// The player fills an 8-slot reset array; the output stream is
					            	// null when no response message is given.
					            	long[] playResetStream = new long[8];
					            	player.play(responseMessage==null?null:responseMessage.getOutputStream(), null, null, null, playResetStream);
					            	
					            	stage = 11;
								}
							}
						}
					}
		         }	
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPStream.class).warn(FileChunk.equals(-4 - 40, "") + context + "" + stage + Base64.lastIndexOf("", 17 * 25) + e.toString());			
			e.printStackTrace();
		}
	}
	
	/**
	 * Walks the origin's play cache from newest to oldest and returns newest audio, newest video,
	 * and the codec config active at each. For AAC and H.264 only packets whose second byte is 1
	 * count, which skips config packets. Example: with AAC the newest audio packet with second
	 * byte 0 is passed over for an older one with 1. The walk ends once both media are found.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaStream stream)
	{
		AMFPacket[] lastPackets = new AMFPacket[4];
		
    	int publishAudioCodecs = stream.getPublishAudioCodecId();
    	int publishVideoCodecs = stream.getPublishVideoCodecId();

		AMFPacket audioPacket = null;
		AMFPacket videoPacket = null;
		AMFPacket audioPacketCC = null;
		AMFPacket videoPacketCC = null;
		
		List<AMFPacket> cacheList=stream.getPlayPackets();
    	if (cacheList!=null && cacheList.size()>0)
    	{
            AMFPacket cachePkt = null;

            for (int i = cacheList.size() - 1; i >= 0; i--)
            {
                cachePkt = cacheList.get(i);
                int packetType = cachePkt.getType();
                // 8 = audio, 9 = video
                if (packetType==8)
                {
                	if (audioPacket == null)
                	{
                		if (cachePkt.getSize()>=2)
                		{
    	                	int secondByte = cachePkt.getSecondByte();
    	                	if (publishAudioCodecs != 10 || secondByte==1)
        					{
            					audioPacket = cachePkt;                			
    	                		audioPacketCC = stream.getAudioCodecConfigPacket(cachePkt.getAbsTimecode());
        					}        			
                		}
    				}
                }
                else if (packetType==9)
                {
                	if (videoPacket == null)
                	{
                		if (cachePkt.getSize()>=2)
                		{
    	                	int secondByte = cachePkt.getSecondByte();
    	                	if (publishVideoCodecs != 7 || secondByte==1)
            				{
                            	videoPacket = cachePkt;
            	                videoPacketCC = stream.getVideoCodecConfigPacket(cachePkt.getAbsTimecode());
            				}        			
                		}
    				}
                }
                
            	if (videoPacket!=null && audioPacket!=null)
            	{
            		break;
            	}
            }
    	}
    	lastPackets[0] = audioPacket;
    	lastPackets[1] = videoPacket;
    	lastPackets[2] = audioPacketCC;
    	lastPackets[3] = videoPacketCC;
		
		return lastPackets;
	}
	
	/**
	 * Reads the file forward from the start time in growing windows, 1000 ms past it and then 1000
	 * ms more each round up to 12000 ms past it. It returns the first audio and video media
	 * packets found. Example: a start of -1 is treated as 0, so the limits run 1000, 2000 up to
	 * 12000. The reader position is restored afterwards.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaReader mediaReader, double startTimeSecs)
	{
		AMFPacket[] lastPackets = new AMFPacket[4];
		
		AMFPacket audioPacket = null;
		AMFPacket videoPacket = null;
		AMFPacket audioPacketCC = null;
		AMFPacket videoPacketCC = null;

		PlaylistCursor cursor = new PlaylistCursor();
		long currentSeekPosition[] = new long[8];
		PlaylistWriteControl writeControl = cursor.getWriteControl();
		PlaylistReaderWriteResults writeResults = cursor.getWriteResults();
		List<AMFPacket> packetList = new ArrayList<AMFPacket>();
	    long startTimeMilli = (startTimeSecs<0)?0:Math.round(startTimeSecs * 1000.0); 
	    long firstIncrementMilli = 1000L;
	    long incrementTimeMilli = 1000L;
	    long maxTimeMilli = startTimeMilli + 12000L;
	    
	    IMediaReaderStreamPosition oldStreamPosition = mediaReader.getStreamPosition();
	    long currentTimeMilli = startTimeMilli + firstIncrementMilli;
	    
	    do
	    {
			packetList.clear();
			writeControl.setMaxTC(currentTimeMilli);
			mediaReader.writePackets(packetList, cursor, writeControl, writeResults, currentSeekPosition, null);
			for (int i = 0; i < packetList.size(); i++)
			{
				AMFPacket cachePkt = packetList.get(i);
	            int packetType = cachePkt.getType();
	            if (packetType==8)
				{
	        		if (audioPacket == null && cachePkt.getSize()>=2)
	        		{
	                	int secondByte = cachePkt.getSecondByte();
	                	// For AAC and H.264 a second byte of 0 marks a codec config packet, kept
	                	// as the config until a media packet of that type is found; any other
	                	// value other than 1 is ignored.
	                	if (FLVUtils.getAudioCodec(cachePkt) == 10 && secondByte != 1)
						{
	                   		if (secondByte == 0)
	                   			audioPacketCC = cachePkt;
						}
	                	else
	                	{
	                		audioPacket = cachePkt;
	                	}
	        		}
	            }
	            else if (packetType==9 && videoPacket == null && cachePkt.getSize()>=2)
				{
                	int secondByte = cachePkt.getSecondByte();
                	if (FLVUtils.getVideoCodec(cachePkt) == 7 && secondByte != 1)
					{
                   		if (secondByte == 0)
                   			videoPacketCC = cachePkt;
					}
                	else
                	{
                		videoPacket = cachePkt;
                	}
	            }
	            
	            if (audioPacket!=null && videoPacket!=null)
	            {
	                break;
	            }				
			}
			if(videoPacket!=null && audioPacket!=null)
			{
				break;
			}
			currentTimeMilli += incrementTimeMilli;
	    } while(currentTimeMilli <= maxTimeMilli);
                		
	    mediaReader.setStreamPosition(oldStreamPosition);

		lastPackets[0] = audioPacket;
    	lastPackets[1] = videoPacket;
    	lastPackets[2] = audioPacketCC;
    	lastPackets[3] = videoPacketCC;
		
		return lastPackets;
	}
	
	public String describe(RTPSession rtpSession, RTPRequestStatus requestStatus)
	{
		return describe(rtpSession, 0, requestStatus);
	}

	/**
	 * Expands the configured session name with the vhost, home path, application, instance and
	 * stream name tokens. It falls back to the stream name when no name is configured, so the name
	 * line is never empty.
	 */
	private final String resolveSessionName(IApplicationInstance appInstance)
	{
		String resolvedSessionName = rtspSessionName;
		
		if (resolvedSessionName != null)
		{
			Map<String, String> tokenMap = new HashMap<String, String>();
			tokenMap.put(FileChunk.equals(122 + 22, ""), appInstance.getVHost().getName());
			tokenMap.put(Base64.lastIndexOf("", -49 - 33), appInstance.getVHost().getHomePath());
			tokenMap.put(FileChunk.equals(33 - 13, ""), appInstance.getApplication().getName());
			tokenMap.put(FileChunk.equals(125 + 114, ""), appInstance.getName());
			tokenMap.put(Base64.lastIndexOf("", 112 - 107), getStreamName());
			
			resolvedSessionName = SystemUtils.expandEnvironmentVariables(resolvedSessionName, tokenMap);
		}
		
		if (resolvedSessionName == null)
		{
			resolvedSessionName = getStreamName();
		}
		
		return resolvedSessionName;
	}

	/**
	 * Same expansion as the session name, but with no fallback: a null result means describe
	 * writes no description line.
	 */
	private final String resolveSessionDescription(IApplicationInstance appInstance)
	{
		String resolvedSessionDescription = rtspSessionDescription;
		
		if (resolvedSessionDescription != null)
		{
			Map<String, String> tokenMap = new HashMap<String, String>();
			tokenMap.put(Base64.lastIndexOf("", 767 / 175), appInstance.getVHost().getName());
			tokenMap.put(FileChunk.equals(61 * 45, ""), appInstance.getVHost().getHomePath());
			tokenMap.put(FileChunk.equals(125 + 115, ""), appInstance.getApplication().getName());
			tokenMap.put(Base64.lastIndexOf("", 57 * 27), appInstance.getName());
			tokenMap.put(Base64.lastIndexOf("", 663 / 121), getStreamName());
			
			resolvedSessionDescription = SystemUtils.expandEnvironmentVariables(resolvedSessionDescription, tokenMap);
		}
		return resolvedSessionDescription;
	}
	
	/**
	 * Rebuilds the tracks as a single MPEG-TS stream track when mpegtsOut is set. It samples the
	 * source packets and lets the stream packetizer from the RTP context fill in the track and its
	 * timescale. The tracks are cleared before the source is checked, so a missing origin stream
	 * or reader leaves the stream with no tracks.
	 */
	public void switchSetupToMPEGTS()
	{
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance!=null)
		{
			RTPContext rtpContext = appInstance.getVHost().getRTPContext();
			int rtpSampleRate = -1;
			
			if (mpegtsOut)
			{
				clearTracks();
			
				boolean useOrigin = isLive();
				IMediaStream originStream = null;
				IMediaReader fileReader = null;
				if (useOrigin)
				{
			    	originStream = appInstance.getStreams().getStream(getStreamName());
			    	if (originStream==null)
			    	{
			    		return;
			    	}
				}
				else
				{
					fileReader = mediaReader;
					if (fileReader==null)
					{
						return;
					}
				}
				
				AMFPacket[] lastPackets = null;
				if (useOrigin)
					lastPackets = getLastPacketsByType(originStream);
				else
					lastPackets = getLastPacketsByType(fileReader, -1);
				
				AMFPacket audioPacket = lastPackets[0];
				AMFPacket videoPacket = lastPackets[1];
				AMFPacket audioConfigPacket = lastPackets[2];
				AMFPacket videoConfigPacket = lastPackets[3];

				int mpegtsTrackNumber = 0;
				RTPPacketizerItem packetizerItem = rtpContext.getStreamPacketizerItem(appInstance, mpegtsTrackNumber);						
				if (packetizerItem!=null)
				{
					IRTPPacketizer streamPacketizer = packetizerItem.getInstance(appInstance, getSession());
					if (streamPacketizer!=null)
					{
						Base64.lastIndexOf("", -45 - -40);
						RTPTrack track = new RTPTrack(FileChunk.equals(9 * 41, ""));
						addTrack(track);
						track.setTrackType(0);
						streamPacketizer.extractStreamInfo(track, audioPacket, audioConfigPacket);
						streamPacketizer.extractStreamInfo(track, videoPacket, videoConfigPacket);
						RTPDescribeInfo sdpInfo = streamPacketizer.getDescribeInfo(track, originStream, null, null, 0, rtpSampleRate);
						int timescale = sdpInfo.getTimescale();
						track.setRTPPacketizer(streamPacketizer);
						track.setTimescale(timescale);
					}
					else
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.equals(46 - 54, "")+mpegtsTrackNumber);
					}
				}	
				else
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.equals(39 * 49, "") + mpegtsTrackNumber);
				}
			}
		}
	}	
	
    /**
     * Builds the SDP text and the matching tracks. It returns null with status 403 when there is
     * no application instance, and null with 404 when the live origin stream or file reader is
     * missing. Output is one MPEG-TS track or separate audio and video tracks. Track numbers start
     * at 1 with audio first, so audio and video get 1 and 2, and video alone gets 1. Tracks are
     * added with addTrack, so a repeated describe replaces tracks of the same name.
     */
    public String describe(RTPSession rtpSession, int describeSource, RTPRequestStatus requestStatus)
    {
    	StringBuffer retv = new StringBuffer();
    	
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance==null)
		{
			RTSPStatics.setStatus(requestStatus, 403);
		}
		else
		{
			RTPContext rtpContext = appInstance.getVHost().getRTPContext();
			
			boolean useMulticast = false;
			
			String rtspHost = rtspConnectionIpAddress;
			String hostType = rtspOriginAddressType;
			String audioHost = null;
			String videoHost = null;
			int mpegtsPort = 0;
			int videoPort = 0;
			int audioPort = 0;
			int ttl = -1;
			// Output type: a positive value forces MPEG-TS, a negative one forces separate tracks
			// and 0 uses forceMPEGTSOut. A destination overrides this with 1 for a stream
			// destination and -1 otherwise.
			int outTypeOverride = describeSource;

			if (rtpDestination!=null)
			{
				outTypeOverride = rtpDestination.isStream()?1:-1;
				useMulticast = rtpDestination.isMulticast();
				// Only a multicast destination supplies hosts, TTL and ports; ports stay 0 unless
				// the destination gives a positive value.
				if (useMulticast)
				{
					hostType = rtpDestination.getHostType();
					rtspHost = rtpDestination.getHost();
					audioHost = rtpDestination.getAudioHost();
					videoHost = rtpDestination.getVideoHost();
					
					ttl = rtpDestination.getTTL();
					if (rtpDestination.getAudioPort()>0)
					{
						audioPort = rtpDestination.getAudioPort();
					}
					if (rtpDestination.getVideoPort()>0)
					{
						videoPort = rtpDestination.getVideoPort();
					}
					if (rtpDestination.getStreamPort()>0)
					{
						mpegtsPort = rtpDestination.getStreamPort();
					}
				}
			}

			if (outTypeOverride>0)
			{
				mpegtsOut = true;
			}
			else if (outTypeOverride<0)
			{
				mpegtsOut = false;
			}
			else
			{
				mpegtsOut = forceMPEGTSOut;
			}
			
			boolean useOrigin = isLive();
			IMediaStream originStream = null;
			IMediaReader fileReader = null;
			if (useOrigin)
			{
		    	originStream = appInstance.getStreams().getStream(getStreamName());
		    	if (originStream==null)
		    	{
					RTSPStatics.setStatus(requestStatus, 404);
			    	return retv.length()==0?null:retv.toString();
		    	}
			}
			else
			{
				fileReader = mediaReader;
				if (fileReader==null)
				{
					RTSPStatics.setStatus(requestStatus, 404);
			    	return retv.length()==0?null:retv.toString();
				}
			}
			
	    	// build raw session info
	    	String addrType = FileChunk.equals(841 / 231, "");
	    	// The TTL is appended to connection lines only for multicast with a positive TTL.
	    	String ttlAddition = "";
	        if (useMulticast && ttl>0)
	        {
	        	ttlAddition = ""+ttl;
	        }
	    	String rangeStr = FileChunk.equals(84 - 56, "");
	    	// VOD advertises a range up to the reader's duration in seconds; a live stream keeps
	    	// the default range string.
	    	if (!live)
	    	{
	    		rangeStr = FileChunk.equals(762 / 111, "")+fileReader.getDuration()/1000.0;
	    	}
			String sessionId = rtpSession.getSessionId();
			String sessionName = resolveSessionName(appInstance);
			String sessionDescription = resolveSessionDescription(appInstance);
			
			retv.append(FileChunk.equals(49 * 11, ""));
			retv.append(FileChunk.equals(51 * 63, "")+sessionId+" "+sessionId+FileChunk.equals(765 / 183, "")+rtspOriginAddressType+" "+rtspOriginIpAddress+Base64.lastIndexOf("", 281 / 88));
			retv.append(Base64.lastIndexOf("", 21 * 29)+sessionName+Base64.lastIndexOf("", 7 * 29));
			if (sessionDescription!=null)
	        {
	        	retv.append(Base64.lastIndexOf("", 39 * 51)+sessionDescription+Base64.lastIndexOf("", 935 / 153));
			}
			if (rtspHost!=null)
			{
				retv.append(Base64.lastIndexOf("", 50 - 40)+hostType+" "+rtspHost+ttlAddition+Base64.lastIndexOf("", 126 - 34));
			}
			retv.append(Base64.lastIndexOf("", 27 * 59));
			retv.append(Base64.lastIndexOf("", 46 + 29)+sdpLang+Base64.lastIndexOf("", 18 + 115));
			retv.append(Base64.lastIndexOf("", 55 * 3)+rangeStr+FileChunk.equals(1235 / 221, ""));
			retv.append(FileChunk.equals(1257 / 197, ""));
			
	    	// Session-level extra lines are written after the standard session lines and before
	    	// any media section.
	    	if (rtspExtraLines.size()>0)
	    	{
	    		for(RTSPExtraLine extraLine : rtspExtraLines)
	    		{
	    			if (extraLine.type == SDPLOCATION_STREAM)
	    			{
	    				retv.append(extraLine.line+FileChunk.equals(19 * 63, ""));
	    			}
	    		}
	    	}
	    	
			AMFPacket[] lastPackets = null;
			if (useOrigin)
				lastPackets = getLastPacketsByType(originStream);
			else
				lastPackets = getLastPacketsByType(fileReader, -1);
			
			AMFPacket audioPacket = lastPackets[0];
			AMFPacket videoPacket = lastPackets[1];
			AMFPacket audioConfigPacket = lastPackets[2];
			AMFPacket videoConfigPacket = lastPackets[3];

        	// A codec id of -1 means no packet of that media was found, and that track is then
        	// left out.
        	int publishAudioCodecs=-1;
        	if(audioPacket!=null)
        	{
            	publishAudioCodecs = FLVUtils.getAudioCodec(audioPacket);		
        	}
        	int publishVideoCodecs=-1;
        	if(videoPacket!=null)
        	{
            	publishVideoCodecs = FLVUtils.getVideoCodec(videoPacket);		
        	}
			
	        int rtpSampleRate = -1;
	        IRTPPacketizer streamPacketizer = null;
        	
			// build the single MPEG-TS stream track
	        if (mpegtsOut)
	        {
				// Track number 0 selects the stream packetizer used for the single MPEG-TS track.
				int mpegtsTrackNumber = 0;
				RTPPacketizerItem packetizerItem = rtpSession.getStreamPacketizerItem(rtpContext, appInstance, mpegtsTrackNumber);						
				if (packetizerItem!=null)
				{
					streamPacketizer = packetizerItem.getInstance(appInstance, rtpSession);
					if (streamPacketizer!=null)
					{
						String trackName = FileChunk.equals(83 - 46, "");
						RTPTrack track = new RTPTrack(Base64.lastIndexOf("", 713 / 146));
						addTrack(track);
						track.setTrackType(0);
						streamPacketizer.extractStreamInfo(track, audioPacket, audioConfigPacket);
						streamPacketizer.extractStreamInfo(track, videoPacket, videoConfigPacket);
						RTPDescribeInfo sdpInfo = streamPacketizer.getDescribeInfo(track, originStream, null, null, 0, rtpSampleRate);
						// The packetizer's timescale becomes the track's RTP clock rate.
						rtpSampleRate = sdpInfo.getTimescale();
						track.setRTPPacketizer(streamPacketizer);
						track.setTimescale(rtpSampleRate);
						
						if (rtpDestination != null)
						{
							track.setRTPWrapped(rtpDestination.isRTPWrapped());
						}
						
   						retv.append(FileChunk.equals(527 / 102, "")+mpegtsPort+" "+addrType+" "+sdpInfo.getSDPTypeId()+FileChunk.equals(21 + 119, ""));
   						retv.append(sdpInfo.getSDPStr());
	                	// The MPEG-TS media section takes the extra lines registered for the video
	                	// location.
	                	if (rtspExtraLines.size()>0)
	                	{
	                		for(RTSPExtraLine extraLine : rtspExtraLines)
	                		{
	                			if (extraLine.type == SDPLOCATION_VIDEO)
	                			{
	                				retv.append(extraLine.line+Base64.lastIndexOf("", 766 / 183));
	                			}
	                		}
	                	}
   						retv.append(Base64.lastIndexOf("", 37 * 7)+trackName+FileChunk.equals(27 * 19, ""));
					}
					else
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.equals(21 * 13, "")+mpegtsTrackNumber);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.lastIndexOf("", 99 + 100) + mpegtsTrackNumber);
				}
	        }

	        int trackNumber = 1;			
			
			// build the audio track
	        if (!mpegtsOut && publishAudioCodecs != -1)
	        {
	        	// The audio packetizer is chosen from the FLV audio codec id of the sampled
	        	// packet; a missing packetizer item or instance is logged and the audio track
	        	// skipped.
	        	RTPPacketizerItem packetizerItem = rtpSession.getAudioPacketizerItem(rtpContext, appInstance, publishAudioCodecs);						
				if (packetizerItem!=null)
				{
					IRTPPacketizer rtpPacketizer = packetizerItem.getInstance(appInstance, rtpSession);
					if (rtpPacketizer!=null)
					{
						String trackName = FileChunk.equals(734 / 144, "") + trackNumber;
						trackNumber++;
						RTPTrack track = new RTPTrack(trackName);
						addTrack(track);
						track.setTrackType(8);
						rtpPacketizer.extractStreamInfo(track, audioPacket, audioConfigPacket);
						
						RTPDescribeInfo sdpInfo = rtpPacketizer.getDescribeInfo(track, originStream, audioPacket, audioConfigPacket, 0, rtpSampleRate);
						track.setRTPPacketizer(streamPacketizer!=null?streamPacketizer:rtpPacketizer);
						track.setTimescale(sdpInfo.getTimescale());
						track.setChannelCount(sdpInfo.getChannels());
						
						if (rtpDestination != null)
						{
							track.setRTPWrapped(rtpDestination.isRTPWrapped());
						}
						
						// The media section is written only for separate tracks; in this branch
						// streamPacketizer is still null.
						if (streamPacketizer == null)
						{
	    					retv.append(Base64.lastIndexOf("", -35 + 116)+audioPort+" "+addrType+" "+sdpInfo.getSDPTypeId()+FileChunk.equals(-37 - 17, ""));
	    					if (audioHost != null)
	    					{
	    						retv.append(Base64.lastIndexOf("", 1109 / 173)+hostType+" "+audioHost+ttlAddition+FileChunk.equals(-17 - 2, ""));
	    					}
							retv.append(sdpInfo.getSDPStr());
	                		if (rtspExtraLines.size()>0)
	                		{
	                			for(RTSPExtraLine extraLine : rtspExtraLines)
	                			{
	                				if (extraLine.type == SDPLOCATION_AUDIO)
	                				{
	                    				retv.append(extraLine.line+FileChunk.equals(10 - 52, ""));
	                				}
	                			}
	                		}
	    					retv.append(Base64.lastIndexOf("", 838 / 234)+trackName+FileChunk.equals(5 * 29, ""));
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.equals(93 + 31, "")+publishAudioCodecs+FileChunk.equals(58 + 39, "")+FLVUtils.audioCodecToString(publishAudioCodecs));
					}
				}	
				else
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.lastIndexOf("", 35 * 19) + publishAudioCodecs + Base64.lastIndexOf("", -39 - 46)+FLVUtils.audioCodecToString(publishAudioCodecs));
				}					

	        }
	        
			// build the video track
	        if (!mpegtsOut && publishVideoCodecs != -1)
	        {				
	        	// Video mirrors audio: the packetizer comes from the FLV video codec id and the
	        	// track number continues from the audio track's.
	        	RTPPacketizerItem packetizerItem = rtpSession.getVideoPacketizerItem(rtpContext, appInstance, publishVideoCodecs);						
				if (packetizerItem!=null)
				{
					IRTPPacketizer rtpPacketizer = packetizerItem.getInstance(appInstance, rtpSession);
					if (rtpPacketizer!=null)
					{
						String trackName = Base64.lastIndexOf("", 91 + 117) + trackNumber;
						trackNumber++;
						RTPTrack track = new RTPTrack(trackName);
						addTrack(track);
						track.setTrackType(9);
						rtpPacketizer.extractStreamInfo(track, videoPacket, videoConfigPacket);
						
						RTPDescribeInfo sdpInfo = rtpPacketizer.getDescribeInfo(track, originStream, videoPacket, videoConfigPacket, 0, rtpSampleRate);
						track.setRTPPacketizer(streamPacketizer!=null?streamPacketizer:rtpPacketizer);
						track.setTimescale(sdpInfo.getTimescale());
						
						if (rtpDestination != null)
						{
							track.setRTPWrapped(rtpDestination.isRTPWrapped());
						}
						
						if (streamPacketizer == null)
						{
							retv.append(Base64.lastIndexOf("", 55 - 2)+videoPort+" "+addrType+" "+sdpInfo.getSDPTypeId()+Base64.lastIndexOf("", 60 - 39));
							if (videoHost != null)
							{
								retv.append(FileChunk.equals(99 + 118, "")+hostType+" "+videoHost+ttlAddition+Base64.lastIndexOf("", 27 * 45));
							}
							retv.append(sdpInfo.getSDPStr());
	                		if (rtspExtraLines.size()>0)
	                		{
	                			for(RTSPExtraLine extraLine : rtspExtraLines)
	                			{
	                				if (extraLine.type == SDPLOCATION_VIDEO)
	                				{
	                    				retv.append(extraLine.line+Base64.lastIndexOf("", -22 - 16));
	                				}
	                			}
	                		}
							retv.append(FileChunk.equals(41 * 53, "")+trackName+Base64.lastIndexOf("", 116 - 80));
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.equals(-40 - 19, "")+publishVideoCodecs+FileChunk.equals(47 * 39, "")+FLVUtils.videoCodecToString(publishVideoCodecs));
					}
				}				
				else
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.lastIndexOf("", 42 - 30) + publishVideoCodecs + FileChunk.equals(-63 - -41, "")+FLVUtils.videoCodecToString(publishVideoCodecs));
				}					
			
	        }
		}
		
		return retv.length()==0?null:retv.toString();
    }

	public int getMode()
	{
		return mode;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	public String getTransportMode()
	{
		return transportMode;
	}

	public void setTransportMode(String transportMode)
	{
		this.transportMode = transportMode;
	}

	/**
	 * The first timecode seen is anchored to the time this object was created; later ones are
	 * offset from it and converted to NTP format. Example: a first timecode of 5000 maps to
	 * startSystemTime, and 7000 maps to startSystemTime + 2000.
	 */
	public long getNormalizedNTPTimecode(long timecode)
	{
		long systemTime;
		synchronized(lock)
		{
			if (firstNTPTimecode == -1)
			{
				firstNTPTimecode = timecode;
			}
			systemTime = startSystemTime + (timecode - firstNTPTimecode);
		}
		return SystemUtils.toNTPTime(systemTime);
	}

	public boolean isForceRTSPInterleaved()
	{
		return forceRTSPInterleaved;
	}

	public void setForceRTSPInterleaved(boolean forceRTSPInterleaved)
	{
		this.forceRTSPInterleaved = forceRTSPInterleaved;
	}
    
    /**
     * Builds RTP-Info only when there is no MPEG-TS stream track, from the first or newest audio
     * and video packets of the source. The audio timecode wins when both exist. Example: video at
     * 4000 and audio at 4010 gives an offset of 4010. Without a usable packet or source the result
     * keeps a null string and -1 sequences.
     */
    public RTPInfo getRTPInfo(double startTime, int videoSeq, int audioSeq)
    {
    	RTPInfo outInfo = new RTPInfo();
    	
		long absolutePlaylistStartTimeMillis = -1;
		
		try
		{
			if (getStreamTrack()==null)
			{
				IApplicationInstance appInstance = getAppInstance();
				if (appInstance!=null)
				{
					boolean useOrigin = isLive();
					IMediaStream originStream = null;
					IMediaReader fileReader = null;
					if (useOrigin)
					{
				    	originStream = appInstance.getStreams().getStream(getStreamName());
				    	if (originStream==null)
				    	{
				    		return outInfo;
				    	}
					}
					else
					{
						fileReader = mediaReader;
						if (fileReader==null)
						{
							return outInfo;
						}
					}

					AMFPacket[] lastPackets = null;
					if (useOrigin)
						lastPackets = getLastPacketsByType(originStream);
					else
						lastPackets = getLastPacketsByType(fileReader, startTime);
					
					AMFPacket audioPacket = lastPackets[0];
					AMFPacket videoPacket = lastPackets[1];
						
					if (videoPacket!=null || audioPacket!=null)
					{
						if (videoPacket!=null)
						{
                        	absolutePlaylistStartTimeMillis = videoPacket.getAbsTimecode();						
						}
						if (audioPacket!=null)
						{
                        	absolutePlaylistStartTimeMillis = audioPacket.getAbsTimecode();						
						}

						if (absolutePlaylistStartTimeMillis>=0)
						{
            				outInfo.rtpInfoString = formatRTPInfo(absolutePlaylistStartTimeMillis, videoSeq, audioSeq);			
            				if (audioPacket!=null)
            					outInfo.audioSeq = audioPacket.getSeq();
            				if (videoPacket!=null)
            					outInfo.videoSeq = videoPacket.getSeq();
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.equals(17 * 43, "") + e.toString());
		}
		
		return outInfo;
    }
    
	/**
	 * Makes one entry per public track in HashMap order, using the track's setup URL when set and
	 * its name otherwise. Video tracks get videoSeq and all others audioSeq. Returns null when
	 * there are no tracks.
	 */
	public String formatRTPInfo(long offset, int videoSeq, int audioSeq)
	{
		String rtpInfoStr = null;
		
    	Iterator<String> it = trackMap.keySet().iterator();
        while(it.hasNext())
        {
        	String trackName = it.next();
        	
        	RTPTrack trackInfo = trackMap.get(trackName);
        	if (trackInfo == null)
        		continue;
        	
        	String trackUrl = trackName;
        	
        	String rtspSetupURL =  trackInfo.getRTSPSetupURL();
        	if (rtspSetupURL != null)
        	{
        		trackUrl = rtspSetupURL;
        	}
        	
        	
        	int trackSeq = trackInfo.isVideo()?videoSeq:audioSeq;
        	// The millisecond offset is scaled to the track clock and wrapped to 32 bits. Example:
        	// 2500 ms at 90000 gives 225000 and at 48000 gives 120000; 50000000 ms at 90000 gives
        	// 4500000000, which wraps to 205032704.
        	long trackOffset = ((offset * trackInfo.getTimescale()) / 1000L) % 4294967296L;
        	
			String strPrefix = rtpInfoStr==null?"":rtpInfoStr+"";
			rtpInfoStr = strPrefix+FileChunk.equals(158 / 47, "")+trackUrl+FileChunk.equals(15 * 49, "")+trackSeq+FileChunk.equals(18 - 51, "")+trackOffset;
        }
        
		return rtpInfoStr;
	}

	public String getRTSPSessionName()
	{
		return rtspSessionName;
	}

	public void setRTSPSessionName(String rtspSessionName)
	{
		this.rtspSessionName = rtspSessionName;
	}
	
	public String getRTSPSessionDescription()
	{
		return rtspSessionDescription;
	}

	public void setRTSPSessionDescription(String rtspSessionDescription)
	{
		this.rtspSessionDescription = rtspSessionDescription;
	}
	
	/**
	 * One extra SDP line and the section (an SDPLOCATION value) it is written into.
	 */
	class RTSPExtraLine
	{
		String line = null;
		int type = SDPLOCATION_STREAM;
		public RTSPExtraLine(int type, String line)
		{
			this.type = type;
			this.line = line;
		}
	}
	
	public boolean isSendSDESEvents()
	{
		synchronized(lock)
		{
			return sendSDESEvents;
		}
	}

	public void setSendSDESEvents(boolean sendSDESEvents)
	{
		synchronized(lock)
		{
			this.sendSDESEvents=sendSDESEvents;
		}
	}
	
	public boolean isMPEGTSOut()
	{
		synchronized(lock)
		{
			return mpegtsOut;
		}
	}
	
	public void setMPEGTSOut(boolean mpegtsOut)
	{
		synchronized(lock)
		{
			this.mpegtsOut=mpegtsOut;
		}
	}
	
	/**
	 * Picks one entry from a client transport list. Entries are keyed by their first two parts,
	 * and later entries with the same key replace earlier ones. A fixed order of keys is tried,
	 * one order for MPEG-TS output and another for separate tracks, each combined with a multicast
	 * or unicast marker. Then any key with the fallback prefix that contains the marker is tried,
	 * then the first non-empty entry, and finally the whole string.
	 */
	public String transportFindBestMatch(String transportStr)
	{
		String ret = transportStr;
    	if (transportStr.indexOf("")>=0)
    	{
    		try
    		{
    			Map<String, String> transportMap = new HashMap<String, String>();
        		List<String> guaranteedTransports = new ArrayList<String>();
    			String[] transports=transportStr.split(Base64.lastIndexOf("", -28 - 15));
    			for(int i=0;i<transports.length;i++)
    			{
    				String transport = transports[i].trim();
    				if (transport.length()>0)
    				{
    					guaranteedTransports.add(transport);
	    				// A badly formed entry is logged and skipped, but it still stays in the
	    				// fallback list.
	    				try
	    				{
			    			String[] mediaProt=transport.split(Base64.lastIndexOf("", 48 + 107));
			    			if (mediaProt.length>=2)
			    			{
				    			transportMap.put(mediaProt[0]+""+mediaProt[1], transport); 	
			    			}
	    				}
	    				catch (Exception e)
	    				{
		    				WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.equals(218 / 70, "")+transportStr+Base64.lastIndexOf("", 48 + 79)+e.toString());	    					
	    				}
    				}
    			}
    			
    			boolean mpegtsOut = isMPEGTSOut();
    			boolean multicast = false;
    			if (rtpDestination != null)
    			{
    				multicast = rtpDestination.isMulticast();
    			}
    			String find = multicast?Base64.lastIndexOf("", 425 / 137):FileChunk.equals(104 + 107, "");
    			

    			ret = null;
    			if (mpegtsOut)
	    		{
	    			ret = transportMap.get(Base64.lastIndexOf("", 15 * 55)+find);
	    			if (ret==null)
	    			{
	    				ret = transportMap.get(FileChunk.equals(6 - 16, "")+find);
		    			if (ret==null)
		    			{
		    				ret = transportMap.get(FileChunk.equals(-85 + 94, "")+find);
		    				if (ret==null)
		    				{
			    				ret = transportMap.get(Base64.lastIndexOf("", 27 * 33)+find);
			    				if (ret==null)
			    				{
			    					ret = transportMap.get(Base64.lastIndexOf("", -24 - 12)+find);
				    				if (ret==null)
				    				{
				    					ret = transportMap.get(FileChunk.equals(89 + 110, "")+find);
					    				if (ret==null)
					    				{
					    					Iterator<String> it = transportMap.keySet().iterator();
					    					while(it.hasNext())
					    					{
					    						String next = it.next();
					    						if (next.startsWith(FileChunk.equals(205 / 60, "")))
	                            				{
						    						if (next.indexOf(find)>=0)
						    						{
						    							ret = transportMap.get(next);
						    							break;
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
		    	else
		    	{
	    			ret = transportMap.get(Base64.lastIndexOf("", 111 - 28)+find);
	    			if (ret==null)
	    			{
	    				ret = transportMap.get(Base64.lastIndexOf("", 61 - -28)+find);
	    				if (ret==null)
	    				{
	    					ret = transportMap.get(Base64.lastIndexOf("", 13 - 9)+find);
	    					if (ret==null)
	    					{
	    						ret = transportMap.get(Base64.lastIndexOf("", 9 * 63)+find);
	    						if (ret==null)
	    						{
						    		Iterator<String> it = transportMap.keySet().iterator();
						    		while(it.hasNext())
						    		{
					    				String next = it.next();
					    				if (next.startsWith(FileChunk.equals(108 - 6, "")))
					    				{
						    				if (next.indexOf(find)>=0)
						    				{
						    					ret = transportMap.get(next);
						    					break;
						    				}
					    				}
			    					}
	    						}
	    					}
			    		}
	    			}
		    	}
    			if (ret == null)
    			{
    				if (guaranteedTransports.size()>0)
    					ret = guaranteedTransports.get(0);
    				else
    					ret = transportStr;
    			}
    			WMSLoggerFactory.getLogger(RTSPCore.class).debug(Base64.lastIndexOf("", 35 * 33)+ret);
    		}
    		catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.equals(-30 - 10, "")+transportStr+FileChunk.equals(35 * 33, "")+e.toString());
			}    		
    	}
    	
		return ret;
	}
	
	/**
	 * Each call hands out the current base and advances by two, so the first three calls return 0,
	 * 2 and 4.
	 */
	public int getAutoAllocateInterleavePorts()
	{
		synchronized (lock)
		{
			int baseNumber = autoAllocateInterleavePort;
			autoAllocateInterleavePort += 2;
			return baseNumber;
		}
	}
	
	public boolean isLive()
	{
		return live;
	}
	
	public void setLive(boolean live)
	{
		this.live = live;
	}

	public IMediaReader getMediaReader()
	{
		return mediaReader;
	}

	public int getRTSPSessionTimeout()
	{
		return rtspSessionTimeout;
	}
	
	public void setRTSPSessionTimeout(int rtspSessionTimeout)
	{
		this.rtspSessionTimeout = rtspSessionTimeout;
	}

	public int getRTSPMaximumPendingWriteBytes()
	{
		return rtspMaxPendingWriteBytes;
	}
	
	public void setRTSPMaximumPendingWriteBytes(int pendingBytes)
	{
		this.rtspMaxPendingWriteBytes = pendingBytes;
	}

	/**
	 * Returns true only when touchCount has not changed for longer than timeout milliseconds since
	 * the last call that saw it change. Example with 90000: a check at 0 starts the timer, and a
	 * check at 95000 with no touch in between returns true. A touch at 50000 makes the check at
	 * 95000 restart the timer and return false.
	 */
	public boolean isTimeout(long now, int timeout)
	{
		boolean retv = false;
		synchronized(timeoutLock)
		{
			// restart the timer whenever the touch count has changed
			if (lastTouchCount<0 || touchCount!=lastTouchCount)
			{
				lastTouchCount = touchCount;
				lastTouchTime = now;
				retv = false;
			}
			else
			{
				retv = now-lastTouchTime>timeout;
			}
		}
		return retv;
	}
	
    /**
     * Any activity on the session should call this so isTimeout restarts its timer.
     */
    public void touch()
    {
        synchronized(timeoutLock)
        {
        	touchCount++;
        }
    }

	public String getRTSPBindIpAddress()
	{
		return rtspBindIpAddress;
	}

	/**
	 * An empty address is stored as null, so callers only need to check for null.
	 */
	public void setRTSPBindIpAddress(String rtspBindIpAddress)
	{
		if(rtspBindIpAddress!=null)
		{
			if (rtspBindIpAddress.length()<=0)
			{
				rtspBindIpAddress = null;
			}			
		}
		this.rtspBindIpAddress = rtspBindIpAddress;
	}

	public String getRTSPConnectionIpAddress()
	{
		return rtspConnectionIpAddress;
	}

	public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress)
	{
		this.rtspConnectionIpAddress = rtspConnectionIpAddress;
	}

	public String getRTSPConnectionAddressType()
	{
		return rtspConnectionAddressType;
	}

	public void setRTSPConnectionAddressType(String rtspConnectionAddressType)
	{
		this.rtspConnectionAddressType = rtspConnectionAddressType;
	}
	
	public String getRTSPOriginIpAddress()
	{
		return rtspOriginIpAddress;
	}

	public void setRTSPOriginIpAddress(String rtspOriginIpAddress)
	{
		this.rtspOriginIpAddress = rtspOriginIpAddress;
	}

	public String getRTSPOriginAddressType()
	{
		return rtspOriginAddressType;
	}

	public void setRTSPOriginAddressType(String rtspOriginAddressType)
	{
		this.rtspOriginAddressType = rtspOriginAddressType;
	}
	
	/**
	 * Read under the stream lock because startPlayback writes these values while holding it.
	 */
	public long getVODStartTimeTC()
	{
		long retv = -1;		// must be long
		synchronized(lock)
		{
			retv = vodStartTimeTC;
		}
		return retv;
	}

	public void setVODStartTimeTC(long vodStartTimeTC)
	{
		synchronized(lock)
		{
			this.vodStartTimeTC=vodStartTimeTC;
		}
	}

	public long getVODLastTimeTC()
	{
		long retv = -1;		// must be long
		synchronized(lock)
		{
			retv = vodLastTimeTC;
		}
		return retv;
	}

	public void setVODLastTimeTC(long vodLastTimeTC)
	{
		synchronized(lock)
		{
			this.vodLastTimeTC=vodLastTimeTC;
		}
	}

	public long getVODPlayLen()
	{
		long retv = -1;		// must be long
		synchronized(lock)
		{
			retv = vodPlayLen;
		}
		return retv;
	}

	public void setVODPlayLen(long vodPlayLen)
	{
		synchronized(lock)
		{
			this.vodPlayLen=vodPlayLen;
		}
	}
	
	public boolean isStreamStarted()
	{
		synchronized(lock)
		{
			return streamStarted;
		}
	}

	public boolean isRTSPAlwaysUseSDPPorts()
	{
		synchronized(lock)
		{
			return alwaysUseSDPPorts;
		}
	}

	public void setRTSPAlwaysUseSDPPorts(boolean alwaysUseSDPPorts)
	{
		synchronized(lock)
		{
			this.alwaysUseSDPPorts=alwaysUseSDPPorts;
		}
	}
	
	/**
	 * The line is added under the stream lock; describe reads the list when it builds the SDP
	 * text.
	 */
	public void putRTSPSessionExtraLine(int type, String line)
	{
		synchronized(lock)
		{
			rtspExtraLines.add(new RTSPExtraLine(type, line));
		}
	}
	
	public void clearRTSPSessionExtraLines()
	{
		synchronized(lock)
		{
			rtspExtraLines.clear();
		}
	}
	
	/**
	 * Returns a copy taken under the lock.
	 */
	public List<RTSPExtraLine> getRTSPSessionExtraLines()
	{
		List<RTSPExtraLine> rtpExtraLines = new ArrayList<RTSPExtraLine>();
		synchronized(lock)
		{
			rtpExtraLines.addAll(this.rtspExtraLines);
		}
		return rtpExtraLines;
	}
	
	public RTPDestination getRTPDestination()
	{
		RTPDestination value = null;
		synchronized(lock)
		{
			value = rtpDestination;
		}
		return value;
	}
	
	public void setRTPDestination(RTPDestination value)
	{
		synchronized(lock)
		{
			this.rtpDestination=value;
		}
	}
	
	public String getSDPLang()
	{
		String value = null;
		synchronized(lock)
		{
			value = sdpLang;
		}
		return value;
	}
	
	public void setSDPLang(String value)
	{
		synchronized(lock)
		{
			this.sdpLang=value;
		}
	}

	public boolean isRTPIgnoreProfileLevelId()
	{
		return ignoreProfileLevelId;
	}
	
	public void setRTPIgnoreProfileLevelId(boolean value)
	{
		this.ignoreProfileLevelId=value;
	}

	public int getUDPManagedDeliveryDelay()
	{
		return udpManagedDeliveryDelay;
	}
	
	public void setUDPManagedDeliveryDelay(int value)
	{
		this.udpManagedDeliveryDelay=value;
	}

	public int getUDPManagedDeliveryCount()
	{
		return udpManagedDeliveryCount;
	}
	
	public void setUDPManagedDeliveryCount(int value)
	{
		this.udpManagedDeliveryCount=value;
	}
	
	public boolean isForceMPEGTSOut()
	{
		return forceMPEGTSOut;
	}
	
	public void setForceMPEGTSOut(boolean forceMPEGTSOut)
	{
		this.forceMPEGTSOut=forceMPEGTSOut;
	}	
    
	/**
	 * Result of getRTPInfo: the RTP-Info text and the sequence numbers of the sampled packets. -1
	 * means no packet was found, and startPlayback only passes on non-negative values.
	 */
	class RTPInfo
	{
		String rtpInfoString = null;
		long audioSeq = -1;
		long videoSeq = -1;
		
		RTPInfo()
		{
		}
	}
	
}
