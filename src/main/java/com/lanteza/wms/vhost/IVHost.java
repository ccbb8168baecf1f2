/*
 * Declares what a virtual host in the streaming server must provide: its lifecycle, its clients
 * and applications, its worker pools, host ports and acceptors, its timing and buffer limits, and
 * the packetizer, transcoder, recorder, DVR store and media caster lists it owns. Alongside the
 * methods it holds shared integer and byte constants for license and connection counter slots,
 * codec ids, file formats and message content types. ThreadPool, StartupStream, HostPort and
 * StreamList are used here without an import, so they are types of this same package, and callers
 * reach those objects through a host.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.IOScheduler;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.List;
import java.util.Map;
import java.util.Properties;

public interface IVHost
{
	public static final String VHOST_DEFAULT = "_defaultVHost_";

	/**
	 * License counter slots, numbered 0 to 19 with no gaps, one per licensed feature named in the
	 * constant.
	 */
	public static final int LICENSECOUNTER_PUBLISHER = 0;
	public static final int LICENSECOUNTER_TRANSCODE_DECODE = 1;
	public static final int LICENSECOUNTER_TRANSCODE_ENCODE = 2;
	public static final int LICENSECOUNTER_NDVR = 3;
	public static final int LICENSECOUNTER_DRM_EZDRM_LIVE = 4;
	public static final int LICENSECOUNTER_DRM_EZDRM_VOD = 5;
	public static final int LICENSECOUNTER_DRM_VERIMATRIX_LIVE = 6;
	public static final int LICENSECOUNTER_DRM_VERIMATRIX_VOD = 7;
	public static final int LICENSECOUNTER_PUBLISHERTRANSCODER = 8;
	public static final int LICENSECOUNTER_DRM_BUYDRM_LIVE = 9;
	public static final int LICENSECOUNTER_DRM_BUYDRM_VOD = 10;
	public static final int LICENSECOUNTER_TRANSCODE_DECODEPOLLING = 11;
	public static final int LICENSECOUNTER_TRANSCODE_ENCODEPOLLING = 12;
	public static final int LICENSECOUNTER_TRANSCODE_STREAMNAMES = 13;
	public static final int LICENSECOUNTER_TRANSCODE_DECODECOUNTAUDIO = 14;
	public static final int LICENSECOUNTER_TRANSCODE_DECODECOUNTVIDEO = 15;
	public static final int LICENSECOUNTER_TRANSCODE_DECODECOUNTAUDIOVIDEO = 16;
	public static final int LICENSECOUNTER_TRANSCODE_ENCODECOUNTAUDIO = 17;
	public static final int LICENSECOUNTER_TRANSCODE_ENCODECOUNTVIDEO = 18;
	public static final int LICENSECOUNTER_TRANSCODE_ENCODECOUNTAUDIOVIDEO = 19;
	/**
	 * One past the last license slot (19), so it equals the number of slots and can size an array
	 * indexed by them; a new license type takes index 20 and this value becomes 21.
	 */
	public static final int LICENSECOUNTER_TOTAL = 20;	

	/**
	 * Per-protocol connection counter slots, contiguous from 0 to 6.
	 */
	public static final int COUNTER_RTMP = 0;
	public static final int COUNTER_RTP 				= 1;
	public static final int COUNTER_HTTPCUPERTINO 		= 2;
	public static final int COUNTER_HTTPSMOOTH 			= 3;
	public static final int COUNTER_HTTPSANJOSE 		= 4;
	public static final int COUNTER_HTTPWEBM 			= 5;
	public static final int COUNTER_HTTPDVRCHUNKS 		= 6;
	/**
	 * One past COUNTER_HTTPDVRCHUNKS, so it is the slot count; adding a protocol means giving it 7
	 * and raising this to 8.
	 */
	public static final int COUNTER_TOTAL 				= 7;
	

	/**
	 * Video codec ids: -1 marks unknown, and 0 and 1 are not assigned, so a value of 0 or 1 is
	 * neither unknown nor a named codec.
	 */
	public static final int CODEC_VIDEO_UNKNOWN = -1;
	public static final int CODEC_VIDEO_SPARK = 2;
	public static final int CODEC_VIDEO_SCREEN = 3;
	public static final int CODEC_VIDEO_VP6 = 4;
	public static final int CODEC_VIDEO_VP6A = 5;
	public static final int CODEC_VIDEO_SCREEN2 = 6;
	public static final int CODEC_VIDEO_H264 = 7;
	public static final int CODEC_VIDEO_VP8 = 8;
	public static final int CODEC_VIDEO_H263 = 9;
	public static final int CODEC_VIDEO_MPEG4 = 10;
	public static final int CODEC_VIDEO_MPEG2 = 11;

	/**
	 * Audio codec ids: 12 to 14 are unassigned and MP3_8 sits apart at 15.
	 */
	public static final int CODEC_AUDIO_UNKNOWN = -1;
	public static final int CODEC_AUDIO_PCM_BE = 0;
	public static final int CODEC_AUDIO_PCM_SWF = 1;
	public static final int CODEC_AUDIO_MP3 = 2;
	public static final int CODEC_AUDIO_PCM_LE = 3;
	public static final int CODEC_AUDIO_NELLYMOSER_16MONO = 4;
	public static final int CODEC_AUDIO_NELLYMOSER_8MONO = 5;
	public static final int CODEC_AUDIO_NELLYMOSER = 6;
	public static final int CODEC_AUDIO_G711_ALAW = 7;
	public static final int CODEC_AUDIO_G711_MULAW = 8;
	/**
	 * RESERVED and VORBIS share the value 9, so a switch cannot carry case labels for both, and a
	 * stored 9 cannot tell the two apart.
	 */
	public static final int CODEC_AUDIO_RESERVED = 9;
	public static final int CODEC_AUDIO_VORBIS = 9;
	public static final int CODEC_AUDIO_AAC = 10;
	public static final int CODEC_AUDIO_SPEEX = 11;
	public static final int CODEC_AUDIO_MP3_8 = 15;

	/**
	 * MP2T is the only named stream codec, at 0, with -1 for unknown.
	 */
	public static final int CODEC_STREAM_UNKNOWN = -1;
	public static final int CODEC_STREAM_MP2T = 0;

	/**
	 * File format ids leave 0 unassigned; -1 is unknown.
	 */
	public static final int FILEFORMAT_UNKNOWN = -1;
	public static final int FILEFORMAT_FLV = 1;
	public static final int FILEFORMAT_MP4 = 2;

	/**
	 * Byte values follow the RTMP message type ids, for example 0x08 audio and 0x09 video; 0x7F
	 * lies outside that numbering.
	 */
	public static final byte CONTENTTYPE_UKNOWN = 0x00;
	public static final byte CONTENTTYPE_SETCHUNKSIZE = 0x01;
	public static final byte CONTENTTYPE_WATCHDOG = 0x03;
	public static final byte CONTENTTYPE_BUFFERSIZE = 0x04;
	public static final byte CONTENTTYPE_ACKBANDWIDTH = 0x05;
	public static final byte CONTENTTYPE_SETBANDWIDTH = 0x06;
	public static final byte CONTENTTYPE_AUDIO = 0x08;
	public static final byte CONTENTTYPE_VIDEO = 0x09;
	public static final byte CONTENTTYPE_DATA = 0x12;
	/**
	 * The 0-suffixed names alias their base constants, matching the AMF0 message types. The
	 * 3-suffixed ones are the distinct AMF3 ids 0x0F, 0x10 and 0x11. Code that checks for a data,
	 * shared-object or function message must therefore test both bytes.
	 */
	public static final byte CONTENTTYPE_DATA0 = CONTENTTYPE_DATA;
	public static final byte CONTENTTYPE_DATA3 = 0x0F;
	public static final byte CONTENTTYPE_SHAREDOBJECTS = 0x13;
	public static final byte CONTENTTYPE_SHAREDOBJECTS0 = CONTENTTYPE_SHAREDOBJECTS;
	public static final byte CONTENTTYPE_SHAREDOBJECTS3 = 0x10;
	public static final byte CONTENTTYPE_FUNCTION = 0x14;
	public static final byte CONTENTTYPE_FUNCTION0 = CONTENTTYPE_FUNCTION;
	/**
	 * The constants are not in value order: MEDIACHUNK (0x16) sits between FUNCTION0 (0x14) and
	 * FUNCTION3 (0x11).
	 */
	public static final byte CONTENTTYPE_MEDIACHUNK = 0x16;
	public static final byte CONTENTTYPE_FUNCTION3 = 0x11;
	public static final byte CONTENTTYPE_PLAYCALLBACK = 0x7F;

	public static final String ACCEPTORS_ACCEPTOR = "acceptor";
	public static final String ACCEPTORS_HANDLERADAPTER = "handlerAdapter";

	public void init(String homePathDir);
	public void shutdown();

	public StreamList getStreamTypes();

	public String getProperty(String name);

	public int getClientTimeout();
	public int getNextNetConnectionId();
	public IClient getClient(int clientId);
	public IClient getClient(int clientId,boolean create);
	public void removeClient(int clientId);
	public void killClient(int id);
	public void killRTSPSession(String id);
	public IApplication getApplication(String appName);
	public boolean isApplicationLoaded(String appName);

	public String getHomePath();

	public WMSProperties getProperties();

	/**
	 * The transport and handler pools each have a core size beside the ThreadPool that getter
	 * returns. ThreadPool.init takes one size and uses it as both core and maximum thread count,
	 * so a pool's thread count is fixed when it is built.
	 */
	public int getCoreTransportPoolSize();
	public void setCoreTransportPoolSize(int size);
	@NoMBean public ThreadPool getTransportThreadPool();
	
	public int getCoreHandlerPoolSize();
	public void setCoreHandlerPoolSize(int size);
	@NoMBean public ThreadPool getHandlerThreadPool();	

	public int getFileIOPoolSize();
	public void setFileIOPoolSize(int size);
	
	public void setClientTimeout(int seconds);
	public String getName();
	
	public int getClientCount();
	public int getConnectionLimit();

	public int getNetConnectionProcessorCount();
	public void setNetConnectionProcessorCount(int count);

	/**
	 * This getConnectionCounter overload is keyed by acceptor id and returns
	 * ConnectionCounterSimple; the no-argument overload further down returns ConnectionCounter.
	 */
	public ConnectionCounterSimple getConnectionCounter(int acceptorId);
	public void updateLoggingDuration();

	public List getApplicationNames();
	public List getApplicationFolderNames();
	public boolean applicationExists(String applicationName);

	public int getMediaReaderContentType(String fileExtension);
	public MediaReaderList getMediaReaders();
	public MediaWriterList getMediaWriters();

	/**
	 * Each StartupStream handled by this group carries only an application name, a media caster
	 * type and a stream name.
	 */
	public List<StartupStream> getStartupStreams();
	public void addStartupStream(StartupStream startupStream);
	public boolean isStartStarupStreams();
	public void setStartStarupStreams(boolean startStarupStreams);
	public void startStartupStreams();
	public void stopStartupStreams();

	public RTPContext getRTPContext();
	public HTTPStreamerContext getHTTPStreamerContext();

	public void reparentClient(IClient client);
	
	public void shutdownApplication(String applicationName);
	public void unbindAllHostPorts();
	public void suspendAllHostPorts();
	public void closeHostPort(HostPort hostPort, boolean closeClients);
	public boolean isSuspended();

	public boolean createApplication(String applicationName, String applicationType, String configStr);
	public boolean removeApplication(String applicationName);
	public boolean touchApplicationInstance(String applicationName) ;
	public boolean touchApplicationInstance(String applicationName, String instanceName);
	public boolean startApplicationInstance(String applicationName) ;
	public boolean startApplicationInstance(String applicationName,	String instanceName);
	
	public UDPTransportManager getUDPTransportManager();

	public HTTPStreamerList getHTTPStreamerList();
	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String applicationName);
	public void putHTTPStreamerAdapter(String applicationName, IHTTPStreamerAdapter adapter);
	public List<String> getHTTPStreamerAdapterIDs();
	
	public WMSReadWriteLock getApplicationLock();
	
	public IOScheduler getIOScheduler();

	public Map getMp3TagMap();
	public String readVHostConfig(String path);
	public boolean writeVHostConfig(String path, String string);

	public int getRTPIdleFrequency();
	public void setRTPIdleFrequency(int i);

	public int getNetConnectionIdleFrequency();
	public void setNetConnectionIdleFrequency(int i);

	public int getApplicationTimeout();
	public void setApplicationTimeout(int i);
	
	public int getClientIdleFrequency();
	public void setClientIdleFrequency(int i);

	public RTPUDPDatagramConfig getRTPDatagramConfigIncoming();
	public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing();
	
	public AuthenticationList getAuthenticationList();
	
	public int getValidationFrequency();
	public void setValidationFrequency(int frequency);
	
	public int getPingTimeout();
	public void setPingTimeout(int frequency);

	public int getMaximumPendingWriteBytes();
	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes);
	
	public int getMaximumPendingReadBytes();
	public void setMaximumPendingReadBytes(int maximumPendingReadBytes);
	
	public int getMaximumSetBufferTime();
	public void setMaximumSetBufferTime(int maximumSetBufferTime);
	
	public Properties getDynamicLogProperties();
	public void setDynamicLogProperties(Properties props);
	
	public int getIdleCheckFrequency();
	public void setIdleCheckFrequency(int i);

	public int getIdleWorkerCount();
	public void setIdleWorkerCount(int i);

	public int getIdleMinimumWaitTime();
	public void setIdleMinimumWaitTime(int i);
	
	public int getKeepAliveTimeout();
	public void setKeepAliveTimeout(int i);
	
	public void addIdleWorkerListener(IIdleWorkerNotify listener);
	public void removeIdleWorkerListener(IIdleWorkerNotify listener);
	public IdleWorkersUtil getIdleWorkers();

	public boolean isShuttingDown();
	public void setShuttingDown(boolean shuttingDown);

	public IOPerformanceCounter getIoPerformanceCounter();
	public IOPerformanceCounter getIoPerformanceCounter(int counterType);
	public ConnectionCounter getConnectionCounter();
	public LicenseCounter getLicenseCounter(int licType);
	public String getDateStarted();
	public String getTimeRunning();
	public double getTimeRunningSeconds();
	public LiveStreamPacketizerList getLiveStreamPacketizerList();
	public LiveStreamTranscoderList getLiveStreamTranscoderList();
	public DvrRecorderList getDvrRecorderList();
	public DvrStoreList getDvrStoreList();

	/**
	 * A general pool separate from the transport and handler pools above, returned as the same
	 * ThreadPool type.
	 */
	@NoMBean
	public ThreadPool getThreadPool();
	public void setAdminInterfaceHostPort(HostPort hostPort);
	public HostPortList getHostPortsList();
	public void addApplicationListener(IApplicationNotify listener);
	public void removeApplicationListener(IApplicationNotify listener);

	public void addAcceptorListener(IAcceptorNotify listener);
	public void removeAcceptorListener(IAcceptorNotify listener);

	public HostPortConfig getNetConnectionHostPortConfig();
	
	// media casters
	public MediaCasterSettings getMediaCasterSettings();
	public MediaCasterList getMediaCasterList();


}
