/*
 * Holds the state of one RTP media track inside an RTPStream, covering how it is described, how
 * its codec configuration is built, and how its packets move over UDP ports or RTSP interleaved
 * channels. During session setup, track-info entries are turned into codec configuration, and
 * setup() reads the negotiated transport to fix ports, channels and TTLs. bind() then opens the
 * UDP ports, or attachToWMSSession() registers the handlers for interleaved data. The two inner
 * handlers feed inbound RTP and RTCP packets to the depacketizer, and
 * sendRTPMessage/sendRCTPMessage frame or address outbound packets. Most accessors synchronize on
 * the owning stream's lock, so setStream must be called before them.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPTrack
{
	/**
	 * Placeholder only; the constructor always replaces it with the id it is given.
	 */
	private String trackId = FileChunk.equals(42 - 19, "");
	private RTPStream stream = null;
	/**
	 * Name/value attributes of the track (for example the keys listed in the STREAMINFO_
	 * constants), read later by the codec and connection parsers; guarded by the stream lock.
	 */
	private Map<String, String> trackInfoMap = new HashMap<String, String>();
	/**
	 * Compared by isStreamTrack, isAudio and isVideo: 0 is a whole-stream track, 8 is audio and 9
	 * is video.
	 */
	private int trackType = 0;

	/**
	 * Frame and display sizes start at 0 and are filled lazily from codecConfig by
	 * parseVideoDimensions the first time a getter finds them non-positive.
	 */
	private int frameWidth = 0;
	private int frameHeight = 0;
	private int displayWidth = 0;
	private int displayHeight = 0;
	/**
	 * Both handlers are created with this track and registered either on the UDP ports in bind()
	 * or with the session in attachToWMSSession().
	 */
	private HandleRTPMessage rtpMessageHandler = new HandleRTPMessage(this);
	private HandleRTCPMessage rtcpMessageHandler = new HandleRTCPMessage(this);
	private IRTPDePacketizer dePacketizer = null;
	private String dePacketizerName = null;
	private int timescale = 0;
	private int channelCount = 0;
	private String sampleType = "";
	private String announceData = "";
	private boolean interleaved = false;
	private boolean interleaveAutoAllocated = false;
	/**
	 * AVC-style configuration record; setCodecConfig also splits it into sps and ppsList so the
	 * three stay consistent.
	 */
	private byte[] codecConfig = null;
	private byte[] sps = null;
	private List<byte[]> ppsList = null;
	/**
	 * Defaults to the same value as SAMPLES_PERFRAME.
	 */
	private int samplesPerFrame = 1024;
	/**
	 * Starts true, but setup() overwrites it for RTSP publishing to be true only for a
	 * non-interleaved multicast bind address.
	 */
	private boolean waitForFirstEnd = true;
	/**
	 * Per-track overrides; when null, getHost and getOutHost fall back to the stream's values.
	 */
	private String host = null;
	private String outHost = null;

	private long ssrc = 0;
	private int maxPacketSize = 1438;
	private int rtpMapType = -1;
	private int mmapType = -1;
	private int bitrate = -1;

	/**
	 * True means the next send failure is logged; after one log entry the flag drops to false so
	 * repeated failures stay quiet until bind() sets it back to true.
	 */
	private boolean rtpSendErrorLogged = true;
	private boolean rtcpSendErrorLogged = true;
	private RTPPort rtpPort = null;
	private RTPPort rtcpPort = null;
	/**
	 * Out port numbers hold the client's UDP ports or, when interleaved, the channel numbers; -1
	 * means not yet negotiated.
	 */
	private int rtpOutPortNum = -1;
	private int rtcpOutPortNum = -1;
	/**
	 * In port numbers are the local UDP pair taken from RTPContext; unbind() hands them back and
	 * resets them to -1.
	 */
	private int rtpInPortNum = -1;
	private int rtcpInPortNum = -1;
	/**
	 * Default TTLs, replaced by a positive transport TTL in setup() or a non-negative TTL in the
	 * connection data.
	 */
	private int rtpTTL = 63;
	private int rtcpTTL = 63;
	private int rtpAddressCount = 1;
	private int rtcpAddressCount = 1;
	private boolean rtcpEnabled = true;
	/**
	 * Pushed into the packetizer on each bind(); for MPEG-TS output setup() may switch it
	 * according to the transport protocol.
	 */
	private boolean rtpWrapped = true;
	/**
	 * Set by setup() when the stream's preset RTP destination agrees with the requested multicast
	 * mode; a matched track skips port allocation and binding.
	 */
	private boolean rtpDestinationMatched = false;

	private String rtspSetupUrl = null;
	
	private InetSocketAddress rtpOutAddress = null;
	private InetSocketAddress rtcpOutAddress = null;
	
	private IRTPPacketizer rtpPacketizer = null;
	
	public static final int SAMPLES_PERFRAME = 1024;
	
	public static final int RTPMAPTYPE_MP3 = 14;
	public static final int RTPMAPTYPE_H264 = 96;
	public static final int RTPMAPTYPE_AAC = 97;
	
	public static final String STREAMINFO_SAMPLETYPE = "sample-type";
	public static final String STREAMINFO_TIMESCALE = "timescale";
	public static final String STREAMINFO_CHANNELCOUNT = "channel-count";
	public static final String STREAMINFO_PARAMETERSETS = "sprop-parameter-sets";
	public static final String STREAMINFO_CLIPRECT = "cliprect";
	public static final String STREAMINFO_CONFIG = "config";
	public static final String STREAMINFO_CONFIGURATION = "configuration";
	public static final String STREAMINFO_PROFILELEVELID = "profile-level-id";
	public static final String STREAMINFO_SESSIONCONNECTIONDATA = "connectiondata";
	public static final String STREAMINFO_AUXILIARYDATASIZELENGTH = "auxiliarydatasizelength";
	public static final String STREAMINFO_CONSTANTSIZE = "constantsize";
	public static final String STREAMINFO_CONSTANTDURATION = "constantduration";
	public static final String STREAMINFO_MAXDISPLACEMENT = "maxdisplacement";
	public static final String STREAMINFO_DEINTERLEAVEBUFFERSIZE = "de-interleavebuffersize";
	public static final String STREAMINFO_SIZELENGTH = "sizelength";
	public static final String STREAMINFO_INDEXLENGTH = "indexlength";
	public static final String STREAMINFO_INDEXDELTALENGTH = "indexdeltalength";
	public static final String STREAMINFO_CTSDELTALENGTH = "ctsdeltalength";
	public static final String STREAMINFO_DTSDELTALENGTH = "dtsdeltalength";
	public static final String STREAMINFO_RANDOMACCESSINDICATION = "randomaccessindication";
	public static final String STREAMINFO_STREAMSTATEINDICATION = "streamstateindication";

	public RTPTrack(String trackId)
	{
		this.trackId = trackId;
		// Every track takes a fresh SSRC from the shared generator, which getTransportStr later
		// reports in play mode.
		this.ssrc = RTPSSRCGeneratorSingleton.getInstance().getNextSSRC();
	}
	
	public String getTrackId()
	{
		return trackId;
	}

	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}

	public RTPStream getStream()
	{
		return stream;
	}

	public void setStream(RTPStream stream)
	{
		this.stream = stream;
	}
	
	public String getOutHost()
	{
		// Needs stream to be set whenever no track-level out host exists; otherwise this throws
		// NullPointerException.
		return outHost == null ? stream.getOutHost() : outHost;
	}

	public void setOutHost(String outHost)
	{
		this.outHost = outHost;
	}

	public String getHost()
	{
		return host == null ? stream.getHost() : host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public boolean isStreamTrack()
	{
		boolean rc=false;
		// Like every accessor that locks on the stream, this throws NullPointerException if
		// setStream has not been called.
		synchronized(stream.getStreamLock())
		{
			rc=this.trackType == 0;
		}
		return rc;
	}

	public boolean isAudio()
	{
		boolean rc=false;
		synchronized(stream.getStreamLock())
		{
			rc=this.trackType == 8;
		}
		return rc;
	}

	public boolean isVideo()
	{
		boolean rc=false;
		synchronized(stream.getStreamLock())
		{
			rc=(this.trackType == 9);
		}
		return rc;
	}

	public int getTrackType()
	{
		int rc=0;
		synchronized(stream.getStreamLock())
		{
			rc=trackType;
		}
		return rc;
	}

	public void setTrackType(int trackType)
	{
		synchronized(stream.getStreamLock())
		{
			this.trackType = trackType;
		}
	}

	public List<String> getTrackInfoKeys()
	{
		List<String> trackKeys = new ArrayList<String>();
		synchronized(stream.getStreamLock())
		{
			// Copies the keys under the lock so the caller can iterate without holding it while
			// other threads add entries.
			trackKeys.addAll(trackInfoMap.keySet());
		}
		return trackKeys;
	}

	public void addTrackInfo(String name, String value)
	{
		synchronized(stream.getStreamLock())
		{
			trackInfoMap.put(name, value);
		}
	}

	public String getTrackInfo(String name)
	{
		String rc=null;
		synchronized(stream.getStreamLock())
		{
			rc=trackInfoMap.get(name);
		}
		return rc;
	}

	public int getVideoCodecId()
	{
		// Stays -1 when the stream has no media stream attached.
		int videoCodecId = -1;
		IMediaStream inStream = stream.getStream();
		if (inStream != null)
		{
			videoCodecId = inStream.getPublishVideoCodecId();
		}
		return videoCodecId;
	}
	
	public int getAudioCodecId()
	{
		int audioCodecId = -1;
		IMediaStream inStream = stream.getStream();
		if (inStream != null)
			audioCodecId = inStream.getPublishAudioCodecId();
		return audioCodecId;
	}
	
	
	/**
	 * Only video tracks with a codec configuration are parsed; if the parser returns null the four
	 * sizes stay as they were, so getters keep retrying on each call.
	 */
	private final void parseVideoDimensions()
	{
		if (isVideo())
		{
			byte[] cc = codecConfig;
			if (cc != null)
			{
				ICodecConfigInfoVideo infoVideo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(getVideoCodecId(), cc);
				
				if (infoVideo != null)
				{
					synchronized(stream.getStreamLock())
					{
						frameWidth = infoVideo.getFrameWidth();
						frameHeight = infoVideo.getFrameHeight();
						displayWidth = infoVideo.getDisplayWidth();
						displayHeight = infoVideo.getDisplayHeight();
					}
				}
			}
		}
	}
	
	public int getDisplayWidth()
	{
		int rc=0;
		synchronized(stream.getStreamLock())
		{
			// Parses lazily, then falls back to the frame width; for example, display width 0 and
			// frame width 1280 gives 1280.
			if (this.displayWidth <= 0)
			{
				parseVideoDimensions();
			}

			if (this.displayWidth > 0)
				rc=this.displayWidth;
			else
				rc=this.frameWidth;
		}
		return rc;
	}

	public int getFrameWidth()
	{
		int rc=0;
		synchronized(stream.getStreamLock())
		{
			// parseVideoDimensions re-enters the stream lock, which is allowed because Java
			// monitors are reentrant.
			if (this.frameWidth <= 0)
			{
				parseVideoDimensions();
			}
			rc=this.frameWidth;
		}
		return rc;
	}

	public void setFrameWidth(int frameWidth)
	{
		synchronized(stream.getStreamLock())
		{
			this.frameWidth = frameWidth;
		}
	}

	public void setDisplayWidth(int width)
	{
		synchronized(stream.getStreamLock())
		{
			displayWidth = width;
			
		}
	}
	
	public int getDisplayHeight()
	{
		int rc=0;
		synchronized(stream.getStreamLock())
		{
			if (this.displayHeight <= 0)
			{
				parseVideoDimensions();
			}

			// Same fallback as the width: a non-positive display height yields the frame height.
			if (this.displayHeight > 0)
				rc= this.displayHeight;
			else
				rc= this.frameHeight;
		}
		return rc;
	}

	public int getFrameHeight()
	{
		int rc=0;
		synchronized(stream.getStreamLock())
		{
			if (this.frameHeight <= 0)
			{
				parseVideoDimensions();
			}

			rc= this.frameHeight;
		}

		return rc;
	}

	public void setDisplayHeight(int height)
	{
		synchronized(stream.getStreamLock())
		{
			this.displayHeight = height;
		}
	}

	public void setFrameHeight(int frameHeight)
	{
		synchronized(stream.getStreamLock())
		{
			this.frameHeight = frameHeight;
		}
	}

	public boolean isCodecConfig()
	{
		boolean rc=false;
		synchronized(stream.getStreamLock())
		{
			rc= codecConfig!=null;
		}
		return rc;
	}
	
	public byte[] getSPS()
	{
		byte rc[]=null;
		synchronized(stream.getStreamLock())
		{
			rc=this.sps;
		}
		return rc;
	}
	
	public List<byte[]> getPPS()
	{
		List<byte[]> rc=null;
		synchronized(stream.getStreamLock())
		{
			rc=this.ppsList;
		}
		return rc;
	}


	public byte[] getCodecConfig()
	{
		byte[] rc=null;
		synchronized(stream.getStreamLock())
		{
			rc=this.codecConfig;
		}
		return rc;
	}

	/**
	 * Clears sps and ppsList first so that a null config, or one that breakApartAVCC cannot split,
	 * leaves no stale parameter sets.
	 */
	public void setCodecConfig(byte[] codecConfig)
	{
		synchronized(stream.getStreamLock())
		{
			this.codecConfig = codecConfig;
			ppsList = null;
			sps = null;
			if (this.codecConfig != null)
			{
				H264CodecConfigParts parts = H264Utils.breakApartAVCC(this.codecConfig, 0, this.codecConfig.length);
				if (parts != null)
				{
					this.ppsList = parts.ppss;
					this.sps = parts.sps;
				}					
			}
		}
	}

	/**
	 * Hex-decodes one track-info entry; returns null when the entry is absent.
	 */
	public byte[] getConfigBytes()
	{
		byte[] configBytes = null;
		
		String trackInfo = getTrackInfo(Base64.lastIndexOf("", -65 - 11));
		if (trackInfo != null)
			configBytes = BufferUtils.decodeHexString(trackInfo);
		return configBytes;
	}

	public byte[] getProfileLevelIdBytes()
	{
		byte[] profileLevelIdBytes = null;
		
		String trackInfo = getTrackInfo(FileChunk.equals(34 - 51, ""));
		RTPStream rtpStream = getStream();
		// With no stream, the profile-level-id is honoured; the stream can choose to ignore it
		// entirely.
		boolean ignoreProfileLevildId = rtpStream == null?false:rtpStream.isRTPIgnoreProfileLevelId();
		
		if (!ignoreProfileLevildId && trackInfo != null)
		{
			try
			{
				profileLevelIdBytes = BufferUtils.decodeHexString(trackInfo.replace("", "").replace("", ""));
			}
			catch (Exception e)
			{
				profileLevelIdBytes = null;
			}
		}
		return profileLevelIdBytes;
	}

	/**
	 * Builds codecConfig from the track info gathered at announce or describe time: video from
	 * base64 parameter sets, audio from a base64 or hex config entry, then the host, TTL and
	 * address count from connection data.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
		byte[] cc = null;
		byte[] sps = null;
		List<byte[]> ppsList = null;

		if (isVideo())
		{
			if (cc == null)
			{
				String parameterSets = getTrackInfo(Base64.lastIndexOf("", 29 * 9));
				if (parameterSets != null)
				{
					// Each non-empty piece is one base64-encoded NAL unit; pieces that fail to
					// decode are skipped.
					String spsb64parts[] = parameterSets.split(FileChunk.equals(-27 - 51, ""));
					int psCount = 0;
					for(int i=0;i<spsb64parts.length;i++)
					{
						if (spsb64parts[i].trim().length() > 0)
						{
							byte[] sbb= com.lanteza.util.Base64.decode(spsb64parts[i].trim());
							if (sbb != null)
							{
								// low five bits of the first byte hold the NAL unit type (7 = SPS, 8 = PPS)
								int nalType = sbb[0]&0x1f;
								// When several pieces are of type 7, the last one wins; pieces of
								// type 8 all go into ppsList in order.
								if (nalType  == 7)
								{
									sps  = sbb;	
								}
								else if (nalType  == 8)
								{
									if (ppsList==null)
										ppsList = new ArrayList<byte[]>();
									ppsList.add(sbb);	
									psCount++;
								}
							}
						}
					}
					// A config record is formed only when there is an SPS and at least one PPS,
					// for example one type-7 piece and two type-8 pieces; a formatting error is
					// logged and leaves cc null.
					if (sps != null && psCount > 0)
					{
						try
						{
							cc= RTPUtils.formatH264CodecConfig(sps, ppsList, getProfileLevelIdBytes());
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(FileChunk.equals(-39 - -46, "") + e.toString());
						}
					}
					else
					{
						// Each missing part is logged on its own so the warning shows which
						// parameter set was absent.
						if (sps == null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(FileChunk.equals(-48 - 14, ""));
						if (ppsList == null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.lastIndexOf("", 54 - -48));
						else if (ppsList.size()==0)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(FileChunk.equals(-31 - -38, ""));
					}
				}
			}
		}
		else if (isAudio())
		{
			String audioTrackInfo = getTrackInfo(FileChunk.equals(59 * 3, ""));
			
			// The base64 config is used only when the checked entry equals the expected value,
			// ignoring case.
			if (audioTrackInfo != null && audioTrackInfo.equalsIgnoreCase(Base64.lastIndexOf("", 51 * 13)))
			{
				String base64Config = getTrackInfo(FileChunk.equals(35 - 23, ""));
				if (base64Config !=null)
				{
					cc = com.lanteza.util.Base64.decode(base64Config);
				}
			}
			
			// A hex config entry, when present, replaces any base64 value decoded just above.
			String hexConfig = getTrackInfo(Base64.lastIndexOf("", 201 / 32));
			if (hexConfig != null)
			{
				cc = com.lanteza.util.BufferUtils.decodeHexString(hexConfig);
			}
		}
		
		// An existing codecConfig is kept when nothing new was extracted.
		if (cc != null)
		{
			codecConfig = cc;
		}

		// For video, sps and ppsList are replaced even when null, so they always reflect the
		// latest parse; this assignment does not split codecConfig as setCodecConfig does.
		if (isVideo())
		{
			this.sps = sps;
			this.ppsList = ppsList;
		}

		// Track-level connection data takes precedence; the stream-level value is the fallback.
		String sessionDataInfo = getTrackInfo(Base64.lastIndexOf("", 601 / 114));
		if (sessionDataInfo == null)
			sessionDataInfo = getStream().getStreamInfo(FileChunk.equals(1113 / 178, ""));
		
		if (sessionDataInfo != null)
		{
			String[] infoParts = sessionDataInfo.split(FileChunk.equals(385 / 67, ""));
			// The third field holds the address; fewer than three fields leaves host, TTL and
			// address count unchanged.
			if (infoParts.length >= 3)
			{
				String addressPart = infoParts[2];
				if (addressPart.indexOf("")<0)
					host = addressPart;
				else
				{
					String[] addressParts = addressPart.split("");
					if (addressParts.length > 0)
					{
						// The first sub-part is the host, the second a TTL and the third an
						// address count; a value that is not numeric, or is negative, is ignored
						// and both RTP and RTCP keep their current setting.
						host = addressParts[0];
					}
					if (addressParts.length > 1)
					{
						int ttl = -1;
						try
						{
							ttl = Integer.parseInt(addressParts[1]);
						}
						catch (Exception e)
						{
						}
						if (ttl >= 0)
						{
							rtpTTL = ttl;
							rtcpTTL = ttl;
						}
					}
					if (addressParts.length > 2)
					{
						int addressCount = -1;
						try
						{
							addressCount = Integer.parseInt(addressParts[2]);
						}
						catch (Exception e)
						{
						}
						if (addressCount >= 0)
						{
							rtpAddressCount = addressCount;
							rtcpAddressCount = addressCount;
						}
					}
				}
			}
		}
	}


	/**
	 * These two getters and setters lock on the track itself, not on the stream lock used by most
	 * other members.
	 */
	public synchronized int getRTPOutPortNum()
	{
		return rtpOutPortNum;
	}

	public synchronized void setRTPOutPortNum(int rtpOutPortNum)
	{
		this.rtpOutPortNum = rtpOutPortNum;
	}

	public synchronized int getRTCPOutPortNum()
	{
		return rtcpOutPortNum;
	}

	public synchronized void setRTCPOutPortNum(int rtcpOutPortNum)
	{
		this.rtcpOutPortNum = rtcpOutPortNum;
	}

	public IVHost getVHost()
	{
		return stream.getVHost();
	}

	/**
	 * Returns null when the stream has no virtual host; callers such as bind() and unbind() use
	 * the result without checking.
	 */
	public RTPContext getRTPContext()
	{
		IVHost vhost = stream.getVHost();
		if (vhost != null)
			return vhost.getRTPContext();
		return null;
	}

	/**
	 * Opens the RTP and, if enabled, RTCP ports for a non-interleaved track that has no matched
	 * destination; an interleaved or matched track only updates the packetizer and resets the
	 * send-error flags.
	 */
	public void bind()
	{
		IRTPPacketizer packetizer = getRTPPacketizer();
		if (packetizer != null)
			packetizer.setRTPWrapped(rtpWrapped);

		if (!rtpDestinationMatched && !interleaved)
		{
			String bindAddress = resolveBindAddress();
			
			String dynamicAddress = getOutHost();
			if (dynamicAddress == null)
				dynamicAddress = getRTPStream().getOutHost();
			
			boolean isMulticast = false;
			// Publishing checks the local bind address for multicast, playing checks the
			// destination address.
			if (getRTPStream().isModePublish())
			{
				isMulticast = NetworkUtils.isAddressMulticast(bindAddress);
			}
			else
			{
				isMulticast = NetworkUtils.isAddressMulticast(dynamicAddress);
			}
			
			if (!isMulticast)
			{
				// A unicast track with no in port yet takes a pair from the context; for example
				// 6970 gives RTP 6970 and RTCP 6971.
				if (rtpInPortNum< 0)
				{
					rtpInPortNum = getRTPContext().acquireUDPPortPair();
					rtcpInPortNum = rtpInPortNum + 1;									
				}
			}
			
			// 1 binds for inbound (publish), 2 for outbound (play)
			int direction = getRTPStream().isModePublish() ?  1 : 2;
			
			// Ports are created once and reused on later binds; clearPorts or unbind must drop
			// them before a new address or port number takes effect.
			if (rtpPort == null)
			{
				rtpPort = new RTPPort(bindAddress, rtpInPortNum, dynamicAddress, rtpOutPortNum, isMulticast);
				rtpPort.setTrack(this);
			}
			if (rtpPort != null)
			{
				rtpPort.setHandler(rtpMessageHandler);
				rtpPort.setTTL(rtpTTL);
				
				rtpPort.setAddressCount(rtpAddressCount);
				
				rtpPort.bind(direction);
			}

			if (isRTCP())
			{
				if (rtcpPort == null)
				{
					rtcpPort = new RTPPort(bindAddress, rtcpInPortNum, dynamicAddress, rtcpOutPortNum, isMulticast);
					rtcpPort.setTrack(this);
				}
				if (rtcpPort != null)
				{
					rtcpPort.setHandler(rtcpMessageHandler);
					rtcpPort.setTTL(rtcpTTL);
					rtcpPort.setAddressCount(rtcpAddressCount);
					rtcpPort.bind(direction);
				}
			}
		}

		rtpSendErrorLogged = true;
		rtcpSendErrorLogged = true;
	}

	/**
	 * Shuts both ports down, then returns the local port numbers to the context.
	 */
	public void unbind()
	{
		if (rtpPort != null)
			rtpPort.shutdown();
		rtpPort = null;
		if (rtcpPort != null)
			rtcpPort.shutdown();
		rtcpPort = null;
		if (rtpInPortNum > 0)
		{
			RTPContext context = getRTPContext();
			// A pair that starts on an even port with RTCP one above it is released as one pair;
			// any other layout, such as 6971 and 6972, releases each number separately.
			if ((rtpInPortNum % 2) == 0 && (rtpInPortNum + 1) == rtcpInPortNum)
			{
				context.releaseUDPPortPair(rtpInPortNum);
			}
			else
			{
				context.releaseUDPPortPair(rtpInPortNum);				
				context.releaseUDPPortPair(rtcpInPortNum);				
			}
		}
		rtpInPortNum = -1;
		rtcpInPortNum = -1;
	}

	/**
	 * Ports are released before the depacketizer is shut down, so no new packets reach it during
	 * its shutdown.
	 */
	public void shutdown(RTPRequestStatus status)
	{
		unbind();
		if (dePacketizer != null)
		{
			dePacketizer.shutdown(this);
		}
		dePacketizer = null;
	}
	
	/**
	 * A multicast host or a non-RTSP stream binds to the track's host; unicast RTSP binds to the
	 * address the RTSP session chose.
	 */
	private final String resolveBindAddress()
	{
		String bindAddress = null;
		boolean isMulticast = false;
		String hostToCheck = getHost();
		if (hostToCheck != null && hostToCheck.length() > 0)
		{
			isMulticast = NetworkUtils.isAddressMulticast(hostToCheck);
		}
		
		if (isMulticast || !stream.isRTSP())
			bindAddress = getHost();
		else
			bindAddress = stream.getRTSPBindIpAddress();
		return bindAddress;
	}

	public void addPorts()
	{
		// Acquires only when neither port is set (both 0 or negative), so explicitly chosen ports
		// are kept; setup() zeroes them first to force a fresh pair.
		if (rtpInPortNum <= 0 && rtcpInPortNum <= 0)
		{
			rtpInPortNum = getRTPContext().acquireUDPPortPair();
			rtcpInPortNum = rtpInPortNum + 1;			
		}
	}

	public void setRTPInPortNum(int rtpInPortNum)
	{
		this.rtpInPortNum = rtpInPortNum;
	}

	public void setRTCPInPortNum(int rtcpInPortNum)
	{
		this.rtcpInPortNum = rtcpInPortNum;
	}

 	public int getRTPInPortNum()
	{
		return rtpInPortNum;
	}

	public int getRTCPInPortNum()
	{
		return rtcpInPortNum;
	}

	public RTPPort getRTPPort()
	{
		return rtpPort;
	}

	public RTPPort getRTCPPort()
	{
		return rtcpPort;
	}

	/**
	 * Only interleaved tracks register, using the negotiated RTP and RTCP channel numbers as keys.
	 */
	public void attachToWMSSession(RtmpSessionInfo session)
	{
		if (interleaved)
		{
			session.addRTPInterleaveHandler(rtpOutPortNum, rtpMessageHandler);
			session.addRTPInterleaveHandler(rtcpOutPortNum, rtcpMessageHandler);
		}
	}

	public void detachFromWMSSession(RtmpSessionInfo session)
	{
		session.clearRTPInterleaveHandler();
	}
	
	/**
	 * Binding happens only when isAuthenticated is false.
	 */
	public void record(RTPRequestStatus status, boolean isAuthenticated)
	{
		if (!isAuthenticated)
			bind();
	}

	public void play(RTPRequestStatus status, boolean isAuthenticated)
	{
		if (!isAuthenticated)
			bind();
	}

	public void pause(RTPRequestStatus status)
	{
	}

	public int getTimescale()
	{
		int rc=0;
		synchronized(stream.getStreamLock())
		{
			rc= this.timescale;
		}
		return rc;
	}

	public void setTimescale(int timescale)
	{
		synchronized(stream.getStreamLock())
		{
			this.timescale = timescale;
		}
	}

	public int getChannelCount()
	{
		int rc=0;
		synchronized(stream.getStreamLock())
		{
			rc= this.channelCount;
		}
		return rc;
	}

	public void setChannelCount(int channelCount)
	{
		synchronized(stream.getStreamLock())
		{
			this.channelCount = channelCount;
		}
	}

	public String getSampleType()
	{
		String rc=null;
		synchronized(stream.getStreamLock())
		{
			rc=this.sampleType;
		}
		return rc;
	}

	public void setSampleType(String sampleType)
	{
		synchronized(stream.getStreamLock())
		{
			this.sampleType = sampleType;
		}
	}

	/**
	 * Same object as getStream(); both names are used by the methods in this class.
	 */
	public RTPStream getRTPStream()
	{
		return stream;
	}

	/**
	 * Drops the port references without shutting them down, unlike unbind().
	 */
	public void clearPorts()
	{
		synchronized(stream.getStreamLock())
		{
			this.rtpPort = null;
			this.rtcpPort = null;
		}
	}

	/**
	 * Applies an RTSP transport request: picks the best-matching transport, reads its parameters
	 * into ports, TTL and interleave state, creates the depacketizer when publishing, settles the
	 * destination mode when playing, and finally reserves local UDP ports when needed.
	 */
	public void setup(RTPRequestStatus status, String transport)
	{
		try
		{
			String transportProtocol=null;
			boolean isMulticast = false;
			if (transport != null)
			{
				String bestTransport = getRTPStream().transportFindBestMatch(transport);
				String sTransports[] = bestTransport.split(FileChunk.equals(700 / 188, ""));
				for (int i = 0; i < sTransports.length; i++)
				{
					String sParams = sTransports[i].trim();
					if (sParams.length() > 0)
					{
						// The first non-empty parameter is taken as the transport protocol; the
						// rest are recognised by prefix.
						if (i == 0)
							transportProtocol=sParams;
						if (sParams.startsWith(FileChunk.equals(61 + 96, "")))
						{
							isMulticast = true;
						}
						else if (sParams.startsWith(Base64.lastIndexOf("", -51 - 32)))
						{
							isMulticast = false;
						}
						else if (sParams.startsWith(Base64.lastIndexOf("", -37 - -50)))
						{
							int idx = sParams.indexOf("");
							if (idx >= 0)
								sParams = sParams.substring(0, idx);

							idx = sParams.indexOf("");
							if (idx < 0)
								idx = sParams.indexOf("");

							int rtpPortNumStart = -1;
							int rtcpPortNumStart = -1;
							if (idx >= 0)
							{
								String portList[] = sParams.substring(idx + 1).split(FileChunk.equals(47 * 61, ""));
								// Two numbers set the RTP and RTCP out ports; one number sets only
								// the RTP port and turns RTCP off. A value that does not parse
								// leaves the earlier values in place.
								if (portList.length >= 2)
								{
									try
									{
										rtpPortNumStart = Integer.parseInt(portList[0]);
										rtpOutPortNum = rtpPortNumStart;
										rtcpPortNumStart = Integer.parseInt(portList[1]);
										rtcpOutPortNum = rtcpPortNumStart;
									}
									catch (Exception e)
									{
									}
								}
								else if (portList.length >= 1)
								{
									try
									{
										rtpPortNumStart = Integer.parseInt(portList[0]);
										rtpOutPortNum = rtpPortNumStart;
										setRTCP(false);
									}
									catch (Exception e)
									{
									}
								}
							}
						}
						else if (sParams.startsWith(Base64.lastIndexOf("", 57 * 35)))
						{
							int idx = sParams.indexOf("");
							if (idx >= 0)
							{
								String ttlstr = sParams.substring(idx + 1);
								int ttl = -1;
								try
								{
									ttl = Integer.parseInt(ttlstr);
								}
								catch (Exception e)
								{
								}
								// Only a positive TTL replaces the defaults, and it applies to
								// both RTP and RTCP.
								if (ttl > 0)
								{
									rtpTTL = ttl;
									rtcpTTL = ttl;
								}
							}
						}
						else if (sParams.startsWith(Base64.lastIndexOf("", 93 + 66)))
						{
							// Any interleaved parameter marks the track interleaved, even if its
							// channel numbers cannot be parsed.
							interleaved = true;
							int rtpPortNumStart = -1;
							int rtcpPortNumStart = -1;

							int idx = sParams.indexOf("");
							if (idx < 0)
								idx = sParams.indexOf("");
							if (idx >= 0)
							{
								String portList[] = sParams.substring(idx + 1).split(Base64.lastIndexOf("", 57 + 119));
								// Channel numbers follow the same rule as client ports: two give
								// RTP and RTCP channels, one gives an RTP channel and disables
								// RTCP.
								if (portList.length >= 2)
								{
									try
									{
										rtpPortNumStart = Integer.parseInt(portList[0]);
										rtpOutPortNum = rtpPortNumStart;
										rtcpPortNumStart = Integer.parseInt(portList[1]);
										rtcpOutPortNum = rtcpPortNumStart;
									}
									catch (Exception e)
									{
									}
								}
								else if (portList.length >= 1)
								{
									try
									{
										rtpPortNumStart = Integer.parseInt(portList[0]);
										rtpOutPortNum = rtpPortNumStart;
										setRTCP(false);
									}
									catch (Exception e)
									{
									}
								}
							}
						}
					}
				}
				
			}

			// Exceptions inside this block are caught and discarded; only failures before it reach
			// the outer handler and are logged.
			RTPContext context = getRTPStream().getRTPContext();
			try
			{
				synchronized(stream.getStreamLock())
				{
					if (getRTPStream().isModePublish())
					{
						// The depacketizer is looked up by the name fixed in announce(); with no
						// match a warning naming the sample type is logged and dePacketizer stays
						// null.
						RTPDePacketizerItem dePacketizerItem = context.getDePacketizerList().getDePacketizerItem(dePacketizerName);
						IApplicationInstance appInstance = getRTPStream().getAppInstance();
						

						if (getRTPStream().isRTSP() || getRTPStream().isRTSPPull())
						{
							boolean waitForFirstEnd = false;
							String bindAddress = resolveBindAddress();
							if  (bindAddress != null)
								waitForFirstEnd = NetworkUtils.isAddressMulticast(bindAddress);
							
							// Waiting for the first end applies only to a non-interleaved track
							// whose bind address is multicast.
							this.setWaitForFirstEnd(!isInterleaved() && waitForFirstEnd);
						}

						if (dePacketizerItem != null)
							dePacketizer = RTPDePacketizerFactory.createInstance(context, dePacketizerItem, appInstance);
						else
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(FileChunk.equals(31 * 15, "") + getSampleType() + "" );
						if (dePacketizer != null)
							dePacketizer.startup(this);
					}
					else if (transportProtocol!=null)
					{
						RTPStream rtpStream = getRTPStream();
						RTPDestination rtpDestination = rtpStream.getRTPDestination();
						if (rtpDestination != null)
						{
							// A preset destination is used only when its multicast mode equals the
							// requested one; otherwise it is removed from the stream so the normal
							// path applies.
							if (isMulticast == rtpDestination.isMulticast())
							{
								rtpDestinationMatched = true;
								if (rtpDestination.isMulticast())
								{
									getRTPPort().setTTL(rtpDestination.getTTL());
									getRTCPPort().setTTL(rtpDestination.getTTL());
								}
							}
							else
								rtpStream.setRTPDestination(null);
						}
						if (!rtpDestinationMatched)
						{
							// For MPEG-TS output the transport protocol prefix decides whether
							// packets go out wrapped in RTP.
							if (rtpStream.isMPEGTSOut())
							{
								if (transportProtocol.startsWith(FileChunk.equals(35 - 16, "")))
									rtpWrapped = false;
								else if (transportProtocol.startsWith(Base64.lastIndexOf("", 316 / 71)))
									rtpWrapped = true;
							}

							// A protocol with the matching suffix that named no channels gets a
							// channel pair from the stream; for example 4 gives RTP channel 4 and
							// RTCP channel 5.
							if (transportProtocol.endsWith(FileChunk.equals(9 * 29, "")) && !interleaved)
							{
								int ipn = getRTPStream().getAutoAllocateInterleavePorts();
								interleaved = true;
								interleaveAutoAllocated = true;
								rtpOutPortNum = ipn;
								rtcpOutPortNum = ipn + 1;
							}
						}
						
					}
					if (!rtpDestinationMatched && !interleaved)
					{
						boolean hostMulticast = false;
						String hostToCheck = getHost();
						if (hostToCheck != null && hostToCheck.length() > 0)
						{
							hostMulticast = NetworkUtils.isAddressMulticast(hostToCheck);
						}
						
						// For unicast RTSP without the always-use-SDP-ports option, the in ports
						// are zeroed so addPorts takes a new pair instead of reusing ports from
						// the session description.
						if (!hostMulticast)
						{
							if (stream.isRTSP() && !stream.isRTSPAlwaysUseSDPPorts())
							{
								rtpInPortNum = 0;
								rtcpInPortNum = 0;					
							}
						}
						
						addPorts();
					}

				}
			}
			catch (Exception e)
			{
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf("", 110 - 102) + e.toString());
			e.printStackTrace();
		}
	}

	public String getAnnounceData()
	{
		return announceData;
	}

	public void setAnnounceData(String announceData)
	{
		this.announceData = announceData;
	}

	public IRTPDePacketizer getRTPDePacketizer()
	{
		IRTPDePacketizer rc=null;
		synchronized(stream.getStreamLock())
		{
			rc=this.dePacketizer;
		}
		return rc;
	}

	public String getRTPDePacketizerName()
	{
		String  rc=null;
		synchronized(stream.getStreamLock())
		{
			rc= this.dePacketizerName;
		}
		return rc;
	}

	public void setRTPDePacketizerName(String value)
	{
		this.dePacketizerName = value;
	}

	
	/**
	 * Fixes the depacketizer name before setup(); when the context finds none for this track the
	 * request status is set to 461.
	 */
	public void announce(RTPRequestStatus status)
	{
		try
		{
			if (dePacketizerName == null)
				dePacketizerName = getRTPStream().getRTPContext().getDePacketizerName(this);

			if (dePacketizerName == null)
				RTSPStatics.setStatus(status, 461, Base64.lastIndexOf("", 121 + 80));
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf("", 31 * 35) + e.toString());
		}
	}

	/**
	 * Starts from the best-matching transport and appends destination, channel or port details
	 * depending on whether the destination was matched, interleaving was auto-allocated, or plain
	 * UDP is used.
	 */
	public String getTransportStr(String transport)
	{
		RTPStream rtpStream = getRTPStream();
		String rc = rtpStream.transportFindBestMatch(transport);

		String strModeSrc = "";
		// Only mode 1 appends the SSRC, written in uppercase hex.
		if (rtpStream.getMode() == 1)
		{
			String strid = Long.toHexString(getSSRC());
			while (strid.length() < 8)
				strid = "" + strid;
			strModeSrc = FileChunk.equals(930 / 196, "") + strid.toUpperCase();
		}
		
		if (rtpDestinationMatched)
		{
			RTPDestination rtpDestination = rtpStream.getRTPDestination();
			if (rtpDestination != null)
			{
				// A stream destination supplies one host and port; otherwise the video or audio
				// host and port are chosen by track type. The RTCP port is always one above the
				// RTP port.
				String host = (rtpDestination.isStream() ? rtpDestination.getHost() 
						: (isVideo() ? rtpDestination.getVideoHost() : rtpDestination.getAudioHost()));
				int port = (rtpDestination.isStream() ? rtpDestination.getStreamPort() 
						: (isVideo() ? rtpDestination.getVideoPort() : rtpDestination.getAudioPort()));

				rc += Base64.lastIndexOf("", -23 - 47) + host
					+ Base64.lastIndexOf("", 57 * 39) + port + "" + (port + 1)
					+ Base64.lastIndexOf("", 43 * 57) + rtpDestination.getTTL() + strModeSrc;	
			}
		}
		else if (interleaveAutoAllocated)
		{
			// The RTCP channel is appended only when RTCP is enabled.
			rc += FileChunk.equals(15 - 61, "")
					+ (rtpOutPortNum + (isRTCP() ? "" + rtcpOutPortNum : "")) + strModeSrc;
		}
		else if (!interleaved)
		{
			// The RTSP connection address is preferred, falling back to the track host when it is
			// null or equals the checked value.
			String rtpConnectionHost = getStream().getRTSPConnectionIpAddress();
			if (rtpConnectionHost == null)
				rtpConnectionHost = getHost();
			else if (rtpConnectionHost.equals(Base64.lastIndexOf("", 46 + 114)))
				rtpConnectionHost = getHost();

			rc += Base64.lastIndexOf("", 528 / 135) + rtpConnectionHost
					+ Base64.lastIndexOf("", 25 * 55) + getRTPInPortNum()
					+ (isRTCP() ? "" + getRTCPInPortNum() : "") + strModeSrc;
		}
	
		WMSLoggerFactory.getLogger(RTSPCore.class).debug(Base64.lastIndexOf("", 29 + 9) + rc);
		
		return rc;
	}

	public void setInterleaved(boolean interleaved)
	{
		synchronized(stream.getStreamLock())
		{
			this.interleaved = interleaved;
		}
	}

	public boolean isInterleaved()
	{
		boolean rc=false;
		synchronized(stream.getStreamLock())
		{
			rc=this.interleaved;
		}
		return rc;
	}

	public int getSamplesPerFrame()
	{
		return samplesPerFrame;
	}

	public void setSamplesPerFrame(int samplesPerFrame)
	{
		this.samplesPerFrame = samplesPerFrame;
	}

	public boolean isWaitForFirstEnd()
	{
		return waitForFirstEnd;
	}

	public void setWaitForFirstEnd(boolean waitForFirstEnd)
	{
		this.waitForFirstEnd = waitForFirstEnd;
	}

	public void checkSendMetadata(long timecode)
	{
		stream.checkSendMetadata(timecode,this);
	}
	
	public long getSSRC()
	{
		return ssrc;
	}

	public void setSSRC(long ssrc)
	{
		this.ssrc = ssrc;
	}
	
	public int getMaxPacketSize()
	{
		return maxPacketSize;
	}

	public void setMaxPacketSize(int maxPacketSize)
	{
		this.maxPacketSize = maxPacketSize;
	}

	public IRTPPacketizer getRTPPacketizer()
	{
		return rtpPacketizer;
	}

	public void setRTPPacketizer(IRTPPacketizer packetizer)
	{
		this.rtpPacketizer = packetizer;
	}
	
	public int getRTPMapType()
	{
		return rtpMapType;
	}
	
	public void setRTPMapType(int rtpMapType)
	{
		this.rtpMapType = rtpMapType;
	}

	public int getMMapType()
	{
		return mmapType;
	}
	
	public void setMMapType(int mmapType)
	{
		this.mmapType = mmapType;
	}
	
	public int getBitrate()
	{
		return bitrate;
	}
	
	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public InetSocketAddress getRTPOutAddress()
	{
		if (rtpOutAddress == null)
		{
			String destinationAddress = getRTPStream().getOutHost();
			int rtpOutPortNum = getRTPOutPortNum();
			if (rtpOutPortNum > 0)
				rtpOutAddress = new InetSocketAddress(destinationAddress, rtpOutPortNum);
		}
		return rtpOutAddress;
	}
	
	public InetSocketAddress getRTCPOutAddress()
	{
		if (rtcpOutAddress == null)
		{
			String destinationAddress = getRTPStream().getOutHost();
			int rtcpOutPortNum = getRTCPOutPortNum();
			if (rtcpOutPortNum > 0)
				rtcpOutAddress = new InetSocketAddress(destinationAddress, rtcpOutPortNum);
		}
		return rtcpOutAddress;
	}
	
	/**
	 * Interleaved packets go on the RTSP output stream behind a 4-byte header of '$', the channel
	 * masked to 7 bits and a two-byte length; for example channel 130 becomes 2. Otherwise the
	 * packet goes through the RTP port to the cached out address.
	 */
	public void sendRTPMessage(OutputStream out, byte[] responseBytes, int offset, int length)
	{
		if (interleaved)
		{
			try
			{
				byte[] iBlockBytes = new byte[4];
				iBlockBytes[0] = '$';
				iBlockBytes[1] = (byte)(rtpOutPortNum & 0x7f);
				int rsize = length;
				BufferUtils.intToByteArray(rsize, iBlockBytes, 2, 2);
				out.write(iBlockBytes, 0, iBlockBytes.length);
				out.write(responseBytes, offset, length);
			}
			catch (Exception e)
			{
				if (rtpSendErrorLogged)
				{
					WMSLoggerFactory.getLogger(RTSPCore.class).error(Base64.lastIndexOf("", 51 + 52) + e.toString());
				}
				rtpSendErrorLogged = false;
			}
		}
		else
		{
			// No packet is sent until an RTP out port above 0 is known.
			InetSocketAddress outAddr = getRTPOutAddress();
			if (outAddr != null)
				getRTPPort().sendResponse(responseBytes, offset, length, outAddr);
		}
		
		// The output counters are incremented in both branches, whether or not a packet was
		// actually written.
		stream.getSession().getIOPerformanceCounter().incrementMessagesOut(length, 1);
		IMediaStream mediaStream = stream.getStream();
		if (mediaStream != null)
			mediaStream.getMediaIOPerformance().incrementMessagesOut(length, 1);
		
	}

	/**
	 * Returns the header plus payload length for interleaved writes; the UDP path and a failed
	 * write both return 0.
	 */
	public int sendRCTPMessage(OutputStream out, byte[] responseBytes, int offset, int length)
	{
		int bytesWritten = 0;
		if (interleaved)
		{
			try
			{
				byte[] iBlockBytes = new byte[4];
				iBlockBytes[0] = '$';
				iBlockBytes[1] = (byte)(rtcpOutPortNum & 0x7f);
				int rsize = length;
				BufferUtils.intToByteArray(rsize, iBlockBytes, 2, 2);
				out.write(iBlockBytes, 0, iBlockBytes.length);
				out.write(responseBytes, offset, length);
				bytesWritten += iBlockBytes.length + length;
			}
			catch (Exception e)
			{
				if (rtcpSendErrorLogged)
				{
					WMSLoggerFactory.getLogger(RTSPCore.class).error(FileChunk.equals(41 * 53, "") + e.toString());
				}
				rtcpSendErrorLogged = false;
			}
		}
		else
		{
			InetSocketAddress outAddr = getRTCPOutAddress();
			if (outAddr != null)
				getRTCPPort().sendResponse(responseBytes, offset, length, outAddr);
		}

		stream.getSession().getIOPerformanceCounter().incrementMessagesOut(length, 1);
		IMediaStream mediaStream = stream.getStream();
		if (mediaStream != null)
			mediaStream.getMediaIOPerformance().incrementMessagesOut(length, 1);

		return bytesWritten;
	}
	
    public IRTPMessageHandler getRTPMessageHandler()
	{
    	return rtpMessageHandler;
	}

    public IRTPMessageHandler getRTCPMessageHandler()
	{
    	return rtcpMessageHandler;
	}
	
	public boolean isRTCP()
	{
		return rtcpEnabled;
	}

	public void setRTCP(boolean enabled)
	{
		this.rtcpEnabled = enabled;
	}

	public boolean isRTPWrapped()
	{
		return rtpWrapped;
	}

	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}

	public void setPublishVideoCodecId(int publishVideoCodecId)
	{
		RTPStream rtsStream = getRTPStream();
		if (rtsStream != null)
		{
			IMediaStream stream = rtsStream.getStream();
			if (stream != null)
				stream.setPublishVideoCodecId(publishVideoCodecId);
		}
	}

	public void setPublishAudioCodecId(int publishAudioCodecId)
	{
		RTPStream rtsStream = getRTPStream();
		if (rtsStream != null)
		{
			IMediaStream stream = rtsStream.getStream();
			if (stream != null)
				stream.setPublishAudioCodecId(publishAudioCodecId);
		}
	}

	public int getRTPTTL()
	{
		return rtpTTL;
	}

	public void setRTPTTL(int ttl)
	{
		this.rtpTTL = ttl;
	}

	public int getRTCPTTL()
	{
		return rtcpTTL;
	}

	public void setRTCPTTL(int ttl)
	{
		this.rtcpTTL = ttl;
	}

	public String getRTSPSetupURL()
	{
		return rtspSetupUrl;
	}

	public void setRTSPSetupURL(String rtspSetupUrl)
	{
		this.rtspSetupUrl = rtspSetupUrl;
	}
	
	/**
	 * Receives each inbound RTP packet from a port or the session and hands it to the depacketizer
	 * under the stream lock.
	 */
	class HandleRTPMessage implements IRTPMessageHandler
	{
		private RTPTrack track = null;

		public HandleRTPMessage(RTPTrack track)
		{
			this.track = track;
		}

		public void handleMessage(SocketAddress replyToSocketAddr, byte[] payload, int offset, int length)
		{
			RTPStream rtpStream = track.getRTPStream();
			Object lock = rtpStream.getStreamLock();
			synchronized(lock)
			{
				// touch() runs even when there is no depacketizer, so arriving packets still mark
				// the stream active.
				rtpStream.touch();
				if (dePacketizer != null)
					dePacketizer.handleRTPPacket(replyToSocketAddr, track, payload, offset, length);
			}
			
			// Counters are updated outside the lock; pending direct messages are then flushed
			// while holding the lock again.
			rtpStream.getSession().getIOPerformanceCounter().incrementMessagesIn(length, 1);
			IMediaStream mediaStream = rtpStream.getStream();
			if (mediaStream != null)
			{
				mediaStream.getMediaIOPerformance().incrementMessagesIn(length, 1);
				if (((MediaStream)mediaStream).isSendDirectMessages())
				{
					synchronized(lock)
					{
						((MediaStream)mediaStream).processSendDirectMessages();
					}
				}
			}
		}

	}

	/**
	 * Same flow as the RTP handler, but packets go to the depacketizer's RTCP entry point.
	 */
	class HandleRTCPMessage implements IRTPMessageHandler
	{
		RTPTrack track = null;
		public HandleRTCPMessage(RTPTrack track)
		{
			this.track = track;
		}

		public void handleMessage(SocketAddress replyToSocketAddr, byte[] payload, int offset, int length)
		{
			RTPStream rtpStream = track.getRTPStream();
			Object lock = rtpStream.getStreamLock();
			synchronized(lock)
			{
				rtpStream.touch();
				if (dePacketizer != null)
					dePacketizer.handleRTCPPacket(replyToSocketAddr, track, payload, offset, length);
			}
			
			rtpStream.getSession().getIOPerformanceCounter().incrementMessagesIn(length, 1);
			IMediaStream mediaStream = rtpStream.getStream();
			if (mediaStream != null)
			{
				mediaStream.getMediaIOPerformance().incrementMessagesIn(length, 1);
				if (((MediaStream)mediaStream).isSendDirectMessages())
				{
					synchronized(lock)
					{
						((MediaStream)mediaStream).processSendDirectMessages();
					}
				}
			}
		}

	}
}
