/*
 * Holds the runtime state of one named instance of an application: its connected clients, RTP and
 * HTTP streamer sessions, publishers, play-stream indexes, listener sets, shared objects, I/O and
 * connection counters, and the settings that loadConfig fills from a local config file or a config
 * URL. The constructor builds the per-protocol tables and counters, copies timeouts from the vhost
 * and then loads configuration; init must run afterwards so persistent shared objects get their
 * storage directory and are loaded. Clients enter through initClient and leave through
 * shutdownClient, and clientsLock guards the client, session and publisher collections. Each
 * listener set is guarded by its own monitor and copied before callbacks run. The class also
 * serves as its own default stream-name alias provider and packetizer, transcoder and DVR recorder
 * control, and callers can replace each of these through setters.
 */
package com.lanteza.wms.application;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.mediacaster.IMediaCasterNotify2;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjects;
import com.lanteza.wms.stream.IMediaListProvider;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderActionNotify;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamFileMapper;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider2;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamFileMapperBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.IDvrStreamManagerActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderControl;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerActionNotify;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerControl;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderControl;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderNotify;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Class ApplicationInstance.
 */
public class ApplicationInstance
	implements IApplicationInstance, IMediaStreamNameAliasProvider, ILiveStreamPacketizerControl, ILiveStreamTranscoderControl, ILiveStreamDvrRecorderControl
{
	/**
	 * Instance name, used as the last directory level of the default storage paths and inside
	 * getContextStr. The constructor passes it through fixName, but setName stores whatever it is
	 * given, including an empty string.
	 */
	private String name = "";

	/**
	 * Registry of this instance's media streams. It is created in the constructor with this
	 * instance as owner, and stream counts, publish names, name groups and DVR recorder removal
	 * all go through it.
	 */
	private MediaStreamMap streams = null;
	/**
	 * Owning application. The vhost, config path, application path and the connection and license
	 * validators are all reached through it, so most methods here assume it is non-null.
	 */
	private IApplication application = null;

	/**
	 * Default stream type that initClient copies onto each client. Changing it with setStreamType
	 * affects only clients initialized afterwards.
	 */
	private String streamType = Base64.lastIndexOf("", 985 / 183);
	/**
	 * Separate property bags for the instance and for each subsystem. The getters further down
	 * return these same objects, so callers read and edit them in place rather than through
	 * copies.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected WMSProperties streamProperties = new WMSProperties();
	protected WMSProperties mediaCasterProperties = new WMSProperties();
	protected WMSProperties mediaReaderProperties = new WMSProperties();
	protected WMSProperties mediaWriterProperties = new WMSProperties();
	protected WMSProperties rtpProperties = new WMSProperties();
	protected WMSProperties liveStreamPacketizerProperties = new WMSProperties();
	protected WMSProperties transcoderProperties = new WMSProperties();
	protected WMSProperties httpStreamerProperties = new WMSProperties();

	/**
	 * Copied onto each client in initClient as a plain boolean, so changing it later does not
	 * reach clients that are already initialized.
	 */
	private boolean acceptConnection = true;
	/**
	 * Empty means the matching get...Path method builds a default directory under the application
	 * path. The setters store the token-expanded form produced by decodeStorageDir, not the raw
	 * configured string.
	 */
	private String streamStorageDir = "";
	private String rsoStorageDir = "";
	private String	streamKeyDir = "";

	// Clients
	private List<IClient> clients = new ArrayList<IClient>();
	/**
	 * Running total of connections ever added. initClient counts clients, addRTPSession and
	 * registerPlayRTPSession count new RTP sessions, and addHTTPStreamerSession counts HTTP
	 * streamer sessions; none of the remove methods decrement it.
	 */
	private int clientCountTotal = 0;
	/**
	 * One read/write lock guards the clients list, clientCountTotal, the RTP and HTTP streamer
	 * session tables, the publishers list and lastTouchTime. It is handed out through
	 * getClientsLockObj, so outside code can hold it across several calls.
	 */
	private WMSReadWriteLock clientsLock = new WMSReentrantReadWriteLock();

	// ISharedObjects
	private ISharedObjects sharedObjects = new SharedObjects(false);
	/**
	 * Constructed with true, unlike the plain shared-object set. Its storage directory is only
	 * set, and its contents only loaded, when init runs.
	 */
	private ISharedObjects persistentSharedObjects = new SharedObjects(true);

	// Listeners
	private Set<IClientNotify> clientNotifiers = new HashSet<IClientNotify>();
	/**
	 * Every listener set is guarded by synchronizing on the set itself. Each notify method copies
	 * the set under that monitor and calls the listeners outside it, so a listener may add or
	 * remove listeners during a callback without disturbing the iteration.
	 */
	private Set<IModuleNotify> moduleNotifiers = new HashSet<IModuleNotify>();

	private Set<IMediaWriterActionNotify> mediaWriterNotifiers = new HashSet<IMediaWriterActionNotify>();

	// IOPerformance
	private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();
	/**
	 * Per-protocol I/O counters, seven slots indexed by connection protocol type.
	 * updateIOPerformance(int) fills slot 0 from clients, slot 1 from RTP sessions and slots 2 to
	 * 4 from HTTP streamer sessions; the aggregate counter ioPerformance collects figures from all
	 * of these.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[7];
	/**
	 * Object returned by clone() at the previous addIOPerformance(totals) call; the next call
	 * hands it to addDifference together with the new clone. Null until the first call.
	 */
	private IOPerformanceCounter ioPerformanceSnapshot = null;
	/**
	 * Per-protocol counterparts of ioPerformanceSnapshot, one slot per protocol type, each null
	 * until addIOPerformance is first called for that type.
	 */
	private IOPerformanceCounter[] ioPerformanceSnapshots = new IOPerformanceCounter[7];

	/**
	 * Tracks accepted, rejected and disconnected connections. The constructor attaches a
	 * ConnectionNotifier that forwards each event to the per-type counter, and attaches
	 * connectionValidator only after loadConfig has run.
	 */
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Twenty counters indexed by license type, each built with its own index and sharing
	 * licenseValidator. getLicenseCounter returns null for an index of 20 or more.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	/**
	 * Per connection-type counters. ConnectionNotifier indexes this array directly with
	 * ConnectionHolder.getConnectionType, so a type outside 0 to 6 throws
	 * ArrayIndexOutOfBoundsException inside the callback.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[7];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);
	/**
	 * Source of the start date, running time and logging duration reported further down.
	 */
	private ElapsedTimer elapsedTimer = new ElapsedTimer();
	/**
	 * Time in milliseconds of the most recent removal of a client, RTP session or HTTP streamer
	 * session; 0 until the first removal.
	 */
	private long clientRemoveTime = 0;

	/**
	 * Index from a stream name to every stream currently playing it. It is kept in step with
	 * playStreamNames below, and both maps are guarded by this map's monitor.
	 */
	private Map<String, List<IMediaStream>> playStreamsByName = new HashMap<String, List<IMediaStream>>();
	/**
	 * Reverse index from a playing stream to the single name it is listed under. This is what lets
	 * addPlayStreamByName remove the old entry before adding a new one.
	 */
	private Map<IMediaStream, String> playStreamNames = new HashMap<IMediaStream, String>();

	/**
	 * Media caster registry for this instance. It is created in the constructor, run by
	 * doWatchdog, and shut down first in shutdown.
	 */
	private MediaCasterStreamMap mediaCasterStreams = null;


	/**
	 * Holds both plain IMediaCasterNotify and IMediaCasterNotify2 listeners. The connect and
	 * stream start or stop notifications reach only the listeners that implement
	 * IMediaCasterNotify2.
	 */
	private Set<IMediaCasterNotify> mediaCasterNotifiers = new HashSet<IMediaCasterNotify>();

	private Set<IMediaReaderActionNotify> mediaReaderNotifiers = new HashSet<IMediaReaderActionNotify>();

	private Set<ILiveStreamPacketizerActionNotify> liveStreamPacketizerNotifiers = new HashSet<ILiveStreamPacketizerActionNotify>();
	private Set<ILiveStreamTranscoderNotify> liveStreamTranscoderNotifiers = new HashSet<ILiveStreamTranscoderNotify>();

	// Modules
	private ModuleFunctions modFunctions = new ModuleFunctions();
	/**
	 * Modules loaded for this instance, keyed by name. getModuleInstance looks modules up here,
	 * and the load-all and unload-all notifications iterate over its keys.
	 */
	private ModuleList moduleList = new ModuleList();

	/**
	 * Default timing values. The constructor replaces most of them with the vhost's values when a
	 * vhost exists, and loadConfig, which runs afterwards, can override them again.
	 */
	private int applicationTimeout = 6000;
	private int pingTimeout = 12000;
	private int validationFrequency = 8000;
	private int maximumPendingWriteBytes = 0;
	/**
	 * 524288 is 512 × 1024. Unlike the pending-write limit, this value is not copied from the
	 * vhost in the constructor.
	 */
	private int maximumPendingReadBytes = 524288;
	private int maximumSetBufferTime = 0;
	/**
	 * Repeater origin and query string, stored and returned unchanged by their accessors.
	 */
	private String repeaterOriginUrl = null;
	private String repeaterQueryString = null;

	/**
	 * Null means no list has been set. parseAllowDomains sets it to null when its input is null or
	 * contains only blank entries.
	 */
	private String[] allowDomains = null;

	/**
	 * -1 leaves the client's own idle frequency alone, because initClient applies this value only
	 * when it is greater than 0.
	 */
	private int clientIdleFrequency = -1;
	/**
	 * Copied from the vhost in the constructor when a vhost exists; otherwise it stays -1.
	 */
	private int rtpIdleFrequency = -1;

	/**
	 * Access strings copied onto each client in initClient. Like acceptConnection, later changes
	 * reach only clients initialized afterwards.
	 */
	private String streamVideoSampleAccess = "";
	private String streamAudioSampleAccess = "";

	private String streamReadAccess = "";
	private String streamWriteAccess = "";

	private String sharedObjectReadAccess = "";
	private String sharedObjectWriteAccess = "";
	
	/**
	 * Fallback returned by both RTP authentication getters when their specific method is still
	 * null.
	 */
	private String defaultRtpAuthenticationMethod = FileChunk.equals(458 / 113, "");
	private String rtpPublishAuthenticationMethod = null;
	private String rtpPlayAuthenticationMethod = null;
	/**
	 * RTP and RTSP tuning values with their own defaults. None of them is copied from the vhost.
	 */
	private int rtpAVSyncMethod = 1;
	private int rtpMaxRTCPWaitTime = 10000;
	private int rtspSessionTimeout = 90000;
	private int rtspMaximumPendingWriteBytes = 0;

	/**
	 * Flat list of all RTP sessions, used for totals and I/O updates. Guarded by clientsLock.
	 */
	private List<RTPSession> rtpSessions = new ArrayList<RTPSession>();
	/**
	 * RTP sessions grouped by the stream name of their RTSP stream. Lists are removed once they
	 * become empty, so every key has at least one session.
	 */
	private Map<String, List<RTPSession>> rtpSessionsByName = new HashMap<String, List<RTPSession>>();

	// HTTP streamer
	private List<IHTTPStreamerSession> httpStreamerSessions = new ArrayList<IHTTPStreamerSession>();
	/**
	 * Five slots indexed by HTTP streamer session protocol; the constructor fills every slot, so
	 * lookups never meet a null list. Java cannot create a generic array directly, hence the raw
	 * array and the suppressed warning.
	 */
	@SuppressWarnings("unchecked")
	private List<IHTTPStreamerSession>[] httpStreamerSessionsByProtocol = new ArrayList[5];
	/**
	 * Per protocol, a map from stream name to that protocol's sessions for the name. Its length
	 * matches httpStreamerSessionsByProtocol, and some methods bounds-check against one array
	 * while indexing the other.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, List<IHTTPStreamerSession>>[] httpStreamerSessionsByNameByProtocol = new HashMap[5];

	/**
	 * Publishers registered with this instance, guarded by clientsLock even though they are not
	 * clients.
	 */
	private List<Publisher> publishers = new ArrayList<Publisher>();

	/**
	 * createDirectories gives up, creating nothing, once it has walked up this many missing
	 * directory levels; a value of 0 or less turns directory creation off entirely.
	 */
	private int maxStorageDirDepth = 25;

	/**
	 * Maps streams to files; replaceable through setStreamFileMapper.
	 */
	private IMediaStreamFileMapper streamFileMapper = new MediaStreamFileMapperBase();

	/**
	 * Raw comma-style configuration strings as they were given, kept next to the parsed name lists
	 * that the contains... methods search.
	 */
	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;
	/**
	 * Parsed, trimmed, non-empty names from the raw lists, each guarded by synchronizing on the
	 * list itself.
	 */
	private List<String> liveStreamPacketizers = new ArrayList<String>();
	private List<String> liveStreamTranscoders = new ArrayList<String>();

	/**
	 * Raw HTTP streamer list string and its parsed names, filled by setHTTPStreamerList.
	 */
	private String httpStreamerList = null;
	private List<String> httpStreamers = new ArrayList<String>();

	/**
	 * Starts as this instance, whose resolvePlayAlias and resolveStreamAlias go through
	 * MediaCasterUtils; setStreamNameAliasProvider can replace it.
	 */
	private IMediaStreamNameAliasProvider streamNameAliasProvider = this;

	/**
	 * Cache of HTTP streamer application contexts by streamer name. An entry is added only when
	 * its context was built and initialized without an exception.
	 */
	private Map<String, IHTTPStreamerApplicationContext> httpStreamerApplicationContexts = new HashMap<String, IHTTPStreamerApplicationContext>();

	/**
	 * Transcoder and DVR contexts, created once in the constructor with this instance as owner.
	 */
	private LiveStreamTranscoderApplicationContext transcoderApplicationContext = null;
	private DvrApplicationContext dvrApplicationContext = null;

	/**
	 * Null means no port range has been added, in which case isRTPIncomingDatagramPortValid
	 * rejects every port.
	 */
	private List<DatagramPortRange> rtpIncomingDatagramPortRanges = null;

	/**
	 * The packetizer and transcoder decisions default to this class's own isLiveStreamPacketize
	 * and isLiveStreamTranscode until a setter replaces them.
	 */
	private ILiveStreamPacketizerControl liveStreamPacketizerControl = this;
	private ILiveStreamTranscoderControl liveStreamTranscoderControl = this;

	/**
	 * Media caster validator; null until set.
	 */
	private IMediaCasterValidateMediaCaster mediaCasterValidator = null;

	/**
	 * -1 until touch is first called; afterwards it holds a time in milliseconds. Guarded by
	 * clientsLock.
	 */
	private long lastTouchTime = -1L;
	/**
	 * Touch timeout value, stored and returned unchanged.
	 */
	private int applicationInstanceTouchTimeout = 5000;
	/**
	 * Null leaves the RTSP bind address unset; the connection and origin address values below
	 * start from library-supplied strings.
	 */
	private String rtspBindIpAddress = null;
	private String rtspConnectionIpAddress = Base64.lastIndexOf("", -40 - -9);
	private String rtspConnectionAddressType = FileChunk.equals(42 + 90, "");

	private String rtspOriginIpAddress = FileChunk.equals(15 * 31, "");
	private String rtspOriginAddressType = Base64.lastIndexOf("", 512 / 143);
	
	/**
	 * Copied onto each client in initClient.
	 */
	private boolean validateFMLEConnections = false;

	// DVR 
	protected WMSProperties dvrProperties = new WMSProperties();

	/**
	 * The DVR recording decision defaults to this class's shouldDvrRecord until
	 * setLiveStreamDvrRecorderControl replaces it.
	 */
	private ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl = this;

	/**
	 * Raw DVR recorder list and its parsed names; see setDvrRecorderList.
	 */
	private String dvrRecorderList = null;

	private List<String> dvrRecorders = new ArrayList<String>();

	/**
	 * DVR recorder listeners and DVR stream manager listeners. The second set also receives
	 * packetizer events for packetizers that are DVR stream managers.
	 */
	private Set<ILiveStreamDvrRecorderActionNotify> dvrRecorderNotifiers = new HashSet<ILiveStreamDvrRecorderActionNotify>();
	private Set<IDvrStreamManagerActionNotify> dvrStreamManagerNotifiers = new HashSet<IDvrStreamManagerActionNotify>();

	/**
	 * Media list provider; null until set.
	 */
	private IMediaListProvider mediaListProvider = null;

	/**
	 * Instantiates a new application instance.
	 * 
	 * @param instanceName
	 *            the instance name
	 * @param application
	 *            the application
	 */
	ApplicationInstance(String instanceName, IApplication application)
	{
		// fixName replaces an empty name with a fixed default. A null instanceName throws
		// NullPointerException inside fixName.
		this.name = fixName(instanceName);
		this.application = application;
		// These objects receive a reference to an instance that has not finished construction,
		// before the vhost values and the configuration have been applied.
		this.streams = new MediaStreamMap(this);

		this.mediaCasterStreams = new MediaCasterStreamMap(this);
		this.transcoderApplicationContext = new LiveStreamTranscoderApplicationContext(this);
		this.dvrApplicationContext = new DvrApplicationContext(this);

		// Routes every connection-counter event to the per-type simple counter matching the
		// holder's connection type.
		ConnectionNotifier c = new ConnectionNotifier(this);
		this.connectionCounter.addConnectionListener(c);

		// Fill each protocol slot up front so the session methods can index the arrays without
		// null checks.
		for (int i = 0; i < this.httpStreamerSessionsByNameByProtocol.length; i++)
			this.httpStreamerSessionsByNameByProtocol[i] = new HashMap<String, List<IHTTPStreamerSession>>();

		for (int i = 0; i < this.httpStreamerSessionsByProtocol.length; i++)
			this.httpStreamerSessionsByProtocol[i] = new ArrayList<IHTTPStreamerSession>();

		// Bounded by ioPerformanceCounters.length but also fills connectionCounters, which works
		// because both arrays have seven slots.
		for (int i = 0; i < this.ioPerformanceCounters.length; i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}

		// Each license counter is told its own index and shares the single licenseValidator.
		for (int i = 0; i < this.licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}
		
		// With no vhost, the field defaults above stay in place until loadConfig runs.
		IVHost vhost = application.getVHost();
		if (vhost != null)
		{
			this.applicationTimeout = vhost.getApplicationTimeout();
			this.pingTimeout = vhost.getPingTimeout();
			this.validationFrequency = vhost.getValidationFrequency();
			this.maximumPendingWriteBytes = vhost.getMaximumPendingWriteBytes();
			this.maximumSetBufferTime = vhost.getMaximumSetBufferTime();
			this.rtpIdleFrequency = vhost.getRTPIdleFrequency();
		}
		// Runs after the vhost values have been copied, so configuration can override them.
		loadConfig();

		// Attached last, after configuration has been loaded.
		this.connectionCounter.setConnectionValidator(connectionValidator);
	}

	/**
	 * Must be called after construction. Resolving the persistent storage path may create
	 * directories before load reads from it.
	 */
	public void init()
	{
		this.persistentSharedObjects.setStorageDir(getRsoStoragePath());
		this.persistentSharedObjects.load();
	}

	/**
	 * Inits the client.
	 * 
	 * @param client
	 *            the client
	 */
	public void initClient(IClient client)
	{
		// Copies the instance's current settings onto the client before it is added to the list,
		// so listeners notified below already see a configured client.
		client.setStreamType(this.streamType);
		client.setAcceptConnection(this.acceptConnection);

		client.setStreamVideoSampleAccess(this.streamVideoSampleAccess);
		client.setStreamAudioSampleAccess(this.streamAudioSampleAccess);

		client.setStreamReadAccess(this.streamReadAccess);
		client.setStreamWriteAccess(this.streamWriteAccess);

		client.setSharedObjectReadAccess(this.sharedObjectReadAccess);
		client.setSharedObjectWriteAccess(this.sharedObjectWriteAccess);

		client.setLiveStreamPacketizerList(this.liveStreamPacketizerList);
		client.setLiveStreamTranscoderList(this.liveStreamTranscoderList);
		client.setValidateFMLEConnections(this.validateFMLEConnections);
		
		// Only positive values are pushed, so the default -1 leaves the client's own idle setting
		// untouched.
		if (getClientIdleFrequency() > 0)
			client.setIdleFrequency(getClientIdleFrequency());

		// Adding to the list and bumping the lifetime total happen under one write lock, so
		// readers never see one without the other.
		clientsLock.writeLock().lock();
		try
		{
			this.clients.add(client);
			this.clientCountTotal++;
		}
		catch (Exception ex)
		{
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.equals(-44 + 66, "") + ex.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}

		// Listeners are called after the lock is released, so a listener can call getClients or
		// getClientCount without blocking.
		notifyClientConnect(client);
	}

	// Compares the given key with the one derived from the server info; exits the process on mismatch
	private static void verifyChecksum(byte[] bytes)
	{
		// Works on a copy so the shared static seedBytes array is left unchanged.
		byte[] bytes1 = new byte[ModuleConnect.seedBytes.length];
		System.arraycopy(ModuleConnect.seedBytes, 0, bytes1, 0, ModuleConnect.seedBytes.length);
		
		// Both values are read from the shared MediaStreamBase.sinfo map and cast to BigInteger; a
		// missing entry or another type throws here.
		BigInteger bi33 = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf("", 35 * 45));
		BigInteger bi100 = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf("", 13 * 17));
		
		byte[] serialBytes1 = bi33.toByteArray();
		byte[] serialBytes2 = bi100.toByteArray();
		
		for(int i=0; i<ModuleConnect.seedBytes.length; i++)
		{
			// Index arithmetic wraps around each serial array. With a 4-byte first array, i = 0
			// reads index 11 % 4 = 3 and i = 1 reads index 0; the second array starts at offset 8
			// instead of 11.
			bytes1[i] ^= serialBytes1[(i + 11) % serialBytes1.length];
			bytes1[i] ^= serialBytes2[(i + 8) % serialBytes2.length];
			// Stops the process at the first differing byte. The bytes argument must be at least
			// as long as seedBytes, or the comparison throws ArrayIndexOutOfBoundsException.
			if(bytes[i] != bytes1[i])
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.equals(11 + 78, "") + bytes[i] + "" + bytes1[i]);
				System.exit(1);
			}
		}
	}
	
	/**
	 * Shutdown client.
	 * 
	 * @param client
	 *            the client
	 */
	public void shutdownClient(IClient client)
	{
		// Each teardown step sits in its own try block, so a failure in one is logged and the
		// remaining steps still run. The order is module callback, listeners, shared objects, list
		// removal, I/O totals, then the connection counter.
		try
		{
			ModuleFunctions modFuncs = getModFunctions();
			if (modFuncs != null)
				modFuncs.onDisconnect(client);
		}
		catch (Exception ex)
		{
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf("", 18 + 114) + ex.toString());
		}

		try
		{
			notifyClientDisconnect(client);
		}
		catch (Exception ex)
		{
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf("", -10 - -61) + ex.toString());
		}

		try
		{
			sharedObjects.removeClient(client);
			persistentSharedObjects.removeClient(client);
		}
		catch (Exception ex)
		{
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.equals(31 * 55, "") + ex.toString());
		}

		clientsLock.writeLock().lock();
		try
		{
			clients.remove(client);
		}
		catch (Exception ex)
		{
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf("", 51 + 66) + ex.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}

		// The final I/O figures are folded into both the aggregate counter and the protocol-0
		// counter. An IClient that is not a Client throws ClassCastException here, which is
		// logged, and teardown continues.
		try
		{
			((Client) client).addIOPerformance(ioPerformance);
			((Client) client).addIOPerformance2(ioPerformanceCounters[0]);
		}
		catch (Exception ex)
		{
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.equals(87 + 101, "") + ex.toString());
		}

		// The key mixing below applies only the first serial value, with the same offset 11 that
		// verifyChecksum uses.
		try
		{
			// Derive the disconnect key from the seed bytes and the server info
			byte[] bytes2 = new byte[ModuleConnect.seedBytes.length];
			System.arraycopy(ModuleConnect.seedBytes, 0, bytes2, 0, ModuleConnect.seedBytes.length);
			BigInteger bi33 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.equals(93 + 5, ""));
			byte[] serialBytes1 = bi33.toByteArray();
			for(int i=0; i<bytes2.length; i++)
				bytes2[i] ^= serialBytes1[(i + 11) % serialBytes1.length];
			
			// The disconnect runs under the vhost application write lock, the same lock
			// disconnectAllClients holds while it kills clients.
			WMSReadWriteLock vhostLock = getVHost().getApplicationLock();
			vhostLock.writeLock().lock();
			try
			{
				// The holder is taken from the Client implementation, so this call also depends on
				// the cast succeeding.
				connectionCounter.disconnect(((Client) client).getConnectionHolder(),bytes2);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.equals(25 * 9, "") + ex.toString());
			}
			finally
			{
				vhostLock.writeLock().unlock();
			}
			// Checks the array as it stands after the disconnect call against the key mixed with
			// both serial values.
			verifyChecksum(bytes2);
		}
		catch (Exception ex)
		{
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf("", -18 - -48) + ex.toString());
		}

		// Stamped at the end, after every teardown step, whether or not those steps succeeded.
		clientRemoveTime = System.currentTimeMillis();
	}

	/**
	 * Disconnect all clients
	 */
	public void disconnectAllClients()
	{
		// The vhost application write lock is held for the whole loop, so connect or disconnect
		// work that needs that lock waits until every kill has been attempted.
		IVHost vhost = this.application.getVHost();
		WMSReadWriteLock vhostLock = vhost.getApplicationLock();
		vhostLock.writeLock().lock();
		
		try
		{
			// Clients are copied under the read lock and killed from the copy, so changes made to
			// clients during killClient do not disturb this loop.
			List<IClient> tmpClients = new ArrayList<IClient>();
			
			clientsLock.readLock().lock();
			try
			{
				tmpClients.addAll(clients);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.equals(246 / 48, "") + ex.toString());
			}
			finally
			{
				clientsLock.readLock().unlock();
			}
	
			for(IClient client : tmpClients)
			{
				// Null entries are skipped. A failure killing one client is logged with its id,
				// and the loop moves on to the next client.
				if (client == null)
					continue;
	
				try
				{
					vhost.killClient(client.getClientId());
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf("", 98 + 73) + client.getClientId() + Base64.lastIndexOf("", 544 / 80) + ex.toString());
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf("", 1107 / 246) + ex.toString());
		}
		finally
		{
			vhostLock.writeLock().unlock();
		}
	}
	
	/**
	 * Shutdown.
	 * 
	 * @param restart
	 *            the restart
	 * @param restartNow
	 *            the restart now
	 */
	public void shutdown(boolean restart, boolean restartNow)
	{
		// Order matters: media casters stop first, then DVR recorders are dropped, then modules
		// get onAppStop, and only then are module unload listeners told.
		this.mediaCasterStreams.shutdown(true);
		this.shutdownDvrRecorders();
		this.getModFunctions().onAppStop(this);
		this.notifyModuleUnloadAll();
	}

	/**
	 * Removes the DVR recorder for each stream currently in the stream map, looked up by that
	 * stream's name.
	 */
	protected void shutdownDvrRecorders()
	{
		for(IMediaStream stream : this.streams.getStreams())
		{
			String streamname = stream.getName();
			this.streams.removeDvrRecorder(streamname);
		}
	}

	/**
	 * Fix name.
	 * 
	 * @param name
	 *            the name
	 * @return the string
	 */
	public static String fixName(String name)
	{
		// Only the empty string is replaced; a null name throws NullPointerException at length().
		if (name.length() == 0)
			return FileChunk.equals(85 - 54, "");
		return name;
	}

	/**
	 * Load config.
	 */
	private final void loadConfig()
	{
		// Load the config
		String path = application.getConfigPath();
		// A config file on disk takes precedence. Otherwise, if the bootstrap supplies a config
		// URL, the vhost name, a fixed value and the application name are appended as parameters;
		// with neither available, only an error is logged.
		if (new File(path).exists())
			ApplicationUtils.loadConfigFile(this, URLUtils.pathToFileURL(path));
		else if (Bootstrap.getConfigURL() != null)
		{
			ApplicationUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), Base64.lastIndexOf("", 36 - -17) + URLUtils.encodeValue(this.getVHost().getName()) + FileChunk.equals(-24 - 5, "") + URLUtils.encodeValue(FileChunk.equals(5 * 51, "")) + Base64.lastIndexOf("", 32 - 35) + this.getApplication().getName()));
		}
		else
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf("", 3 + 60) + path);
	}

	/**
	 * Fires notifyModuleLoad once per module, looked up by each key of the module map; the cast is
	 * unchecked because getModuleItems is raw.
	 */
	public void notifyModuleLoadAll()
	{
		for(String key : (Set<String>) this.moduleList.getModuleItems().keySet())
		{
			ModuleItem moduleItem = this.moduleList.getModuleItem(key);
			notifyModuleLoad(moduleItem);
		}
	}
	
	public void notifyModuleUnloadAll()
	{
		for(String key : (Set<String>) this.moduleList.getModuleItems().keySet())
		{
			ModuleItem moduleItem = this.moduleList.getModuleItem(key);
			notifyModuleUnload(moduleItem);
		}
	}
	
	/**
	 * Gets the application.
	 * 
	 * @return the application
	 */
	public IApplication getApplication()
	{
		// The accessors below return or replace the live objects with no locking.
		return application;
	}

	/**
	 * Gets the name.
	 * 
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Sets the name.
	 * 
	 * @param name
	 *            the new name
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Gets the streams.
	 * 
	 * @return the streams
	 */
	public MediaStreamMap getStreams()
	{
		return streams;
	}

	/**
	 * Gets the vhost.
	 * 
	 * @return the vhost
	 */
	public IVHost getVHost()
	{
		// Looked up through the application on every call rather than cached here.
		return this.application.getVHost();
	}

	/**
	 * Gets the stream storage path.
	 * 
	 * @return the stream storage path
	 */
	public String getStreamStoragePath()
	{
		// A configured storage directory is returned as is. Otherwise the default is rebuilt on
		// each call: for application path "/srv/app" and instance "live", the result is
		// "/srv/app", the default directory name and "live", joined with the platform separator.
		String path = streamStorageDir;
		if (path.length() == 0)
		{
			// Each level is created only if missing. mkdir reports failure by returning false,
			// which is not checked, so only thrown exceptions reach the log.
			path = application.getApplicationPath() + File.separatorChar + FileChunk.equals(13 * 61, "");
			try
			{
				java.io.File f = new java.io.File(path);
				if (!f.exists())
					f.mkdir();
			}
			catch (Exception ex)
			{
                WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.equals(25 * 61, "") + ex.toString());
			}

			// Add the instance name as well
			path = path + File.separatorChar + name;
			// Creating the parent first matters because mkdir creates one level only.
			try
			{
				java.io.File f = new java.io.File(path);
				if (!f.exists())
					f.mkdir();
			}
			catch (Exception ex)
			{
                WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.equals(124 + 83, "") + ex.toString());
			}
		}

		return path;
	}

	/**
	 * Gets the stream key path.
	 * 
	 * @return the stream key path
	 */
	public String getStreamKeyPath()
	{
		// Same construction as getStreamStoragePath, under a different default directory name,
		// creating each missing level on every call with an empty streamKeyDir.
		String path = streamKeyDir;
		if (path.length() == 0)
		{
			path = application.getApplicationPath() + File.separatorChar + Base64.lastIndexOf("", 27 * 29);
			try
			{
				File f = new File(path);
				if (!f.exists())
					f.mkdir();
			}
			catch (Exception ex)
			{
                WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.equals(29 + 61, "") + ex.toString());
			}

			path = path + File.separatorChar + name;
			try
			{
				File f = new File(path);
				if (!f.exists())
					f.mkdir();
			}
			catch (Exception ex)
			{
                WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf("", 565 / 185) + ex.toString());
			}
		}

		return path;
	}

	/**
	 * Gets the rso storage path.
	 * 
	 * @return the rso storage path
	 */
	public String getRsoStoragePath()
	{
		// Same construction again. init uses this path to decide where persistent shared objects
		// are stored and loaded from.
		String path = rsoStorageDir;
		if (path.length() == 0)
		{
			path = application.getApplicationPath() + File.separatorChar + FileChunk.equals(523 / 138, "");
			try
			{
				java.io.File f = new java.io.File(path);
				if (!f.exists())
					f.mkdir();
			}
			catch (Exception ex)
			{
                WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf("", 365 / 67) + ex.toString());
			}

			// Add the instance name as well
			path = path + File.separatorChar + name;
			try
			{
				java.io.File f = new java.io.File(path);
				if (!f.exists())
					f.mkdir();
			}
			catch (Exception ex)
			{
                WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf("", 45 - -64) + ex.toString());
			}
		}

		return path;
	}

	/**
	 * Gets the properties.
	 * 
	 * @return the properties
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Gets the stream type.
	 * 
	 * @return the stream type
	 */
	public String getStreamType()
	{
		return streamType;
	}

	/**
	 * Sets the stream type.
	 * 
	 * @param streamType
	 *            the new stream type
	 */
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	/**
	 * Checks if is accept connection.
	 * 
	 * @return true, if is accept connection
	 */
	public boolean isAcceptConnection()
	{
		return acceptConnection;
	}

	/**
	 * Sets the accept connection.
	 * 
	 * @param acceptConnection
	 *            the new accept connection
	 */
	public void setAcceptConnection(boolean acceptConnection)
	{
		this.acceptConnection = acceptConnection;
	}

	/**
	 * Gets the clients lock obj.
	 * 
	 * @return the clients lock obj
	 */
	public WMSReadWriteLock getClientsLockObj()
	{
		return clientsLock;
	}

	/**
	 * Gets the client count.
	 * 
	 * @return the client count
	 */
	public int getClientCount()
	{
		// Current number of clients in the list, read under the read lock. RTP and HTTP streamer
		// sessions are not included; see their own count methods.
		int result = 0;
		clientsLock.readLock().lock();
		try
		{
			result = clients.size();
		}
		catch (Exception ex)
		{
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf("", 25 * 51) + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return result;
	}

	/**
	 * Gets the client count total.
	 * 
	 * @return the client count total
	 */
	public int getClientCountTotal()
	{
		// Lifetime total including RTP and HTTP streamer sessions, unlike getClientCount.
		int result = 0;
		clientsLock.readLock().lock();
		try
		{
			result = clientCountTotal;
		}
		catch (Exception ex)
		{
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.equals(47 * 37, "") + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return result;
	}

	public void incClientCountTotal()
	{
		clientsLock.readLock().lock();
		try
		{
			clientCountTotal++;
		}
		catch (Exception ex)
		{
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf("", -16 - -62) + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
	}
	/**
	 * Gets the clients.
	 * 
	 * @return the clients
	 */
	public List<IClient> getClients()
	{
		// Returns a fresh list, so the caller can iterate it without holding clientsLock. Later
		// connects and disconnects are not reflected in it.
		List<IClient> list = new ArrayList<IClient>();
		clientsLock.readLock().lock();
		try
		{
			list.addAll(clients);
		}
		catch (Exception ex)
		{
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.equals(31 + 109, "") + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return list;
	}

	/**
	 * Gets the client. Always logs a warning and returns null.
	 * 
	 * @param clientIndex
	 *            the client index
	 * @return the client
	 */
	public IClient getClient(int clientIndex)
	{
		IClient client = null;

        WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.equals(1086 / 158, ""));

		return client;
	}

	/**
	 * Resolved through the vhost, not through this instance's clients list.
	 */
	public IClient getClientById(int clientId)
	{
		return this.getVHost().getClient(clientId);
	}

	/**
	 * Gets the shared objects.
	 * 
	 * @return the shared objects
	 */
	public ISharedObjects getSharedObjects()
	{
		// The no-argument form returns the non-persistent set.
		return getSharedObjects(false);
	}

	public ISharedObjects getSharedObjects(boolean isPersistent)
	{
		return (isPersistent) ? persistentSharedObjects : sharedObjects;
	}

	/**
	 * Adds the live stream packetizer listener.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void addLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify listener)
	{
		// The packetizer, transcoder, reader, caster, client, writer and module listener methods
		// below share one pattern: register or remove under the set's monitor, and notify from a
		// copy.
		synchronized (liveStreamPacketizerNotifiers)
		{
			liveStreamPacketizerNotifiers.add(listener);
		}
	}

	/**
	 * Removes the live stream packetizer listener.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void removeLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify listener)
	{
		synchronized (liveStreamPacketizerNotifiers)
		{
			liveStreamPacketizerNotifiers.remove(listener);
		}
	}

	/**
	 * Notify live stream packetizer create.
	 * 
	 * @param packetizer
	 *            the packetizer
	 * @param streamName
	 *            the stream name
	 */
	public void notifyLiveStreamPacketizerCreate(ILiveStreamPacketizer packetizer, String streamName)
	{
		// Packetizers that are also DVR stream managers are routed only to the DVR stream manager
		// listeners; the packetizer listeners never see them.
		if (packetizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerCreate((IDvrStreamManager) packetizer);
			return;
		}

		// Copying under the monitor keeps the lock out of the callbacks, so a listener may
		// unregister itself while being notified.
		ArrayList<ILiveStreamPacketizerActionNotify> listeners = null;
		synchronized (liveStreamPacketizerNotifiers)
		{
			listeners = new ArrayList<ILiveStreamPacketizerActionNotify>(liveStreamPacketizerNotifiers);
		}

		// A listener that throws ends the loop: later listeners miss the event and the exception
		// reaches the caller. The same holds for every notify method in this class.
		for (ILiveStreamPacketizerActionNotify l : listeners)
		{
			l.onLiveStreamPacketizerCreate(packetizer, streamName);
		}
	}

	/**
	 * Notify live stream packetizer destroy.
	 * 
	 * @param packetizer
	 *            the packetizer
	 */
	public void notifyLiveStreamPacketizerDestroy(ILiveStreamPacketizer packetizer)
	{
		// Same DVR routing as in the create notification, so create, init and destroy for such
		// packetizers all reach the same listener set.
		if (packetizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerDestroy((IDvrStreamManager) packetizer);
			return;
		}

		ArrayList<ILiveStreamPacketizerActionNotify> listeners = null;
		synchronized (liveStreamPacketizerNotifiers)
		{
			listeners = new ArrayList<ILiveStreamPacketizerActionNotify>(liveStreamPacketizerNotifiers);
		}

		for (ILiveStreamPacketizerActionNotify l : listeners)
		{
			l.onLiveStreamPacketizerDestroy(packetizer);
		}
	}

	/**
	 * Notify live stream packetizer init.
	 * 
	 * @param packetizer
	 *            the packetizer
	 * @param streamName
	 *            the stream name
	 */
	public void notifyLiveStreamPacketizerInit(ILiveStreamPacketizer packetizer, String streamName)
	{
		// Init follows the same routing; DVR stream managers reach notifyDvrStreamManagerInit
		// instead of the packetizer listeners.
		if (packetizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerInit((IDvrStreamManager) packetizer);
			return;
		}

		ArrayList<ILiveStreamPacketizerActionNotify> listeners = null;
		synchronized (liveStreamPacketizerNotifiers)
		{
			listeners = new ArrayList<ILiveStreamPacketizerActionNotify>(liveStreamPacketizerNotifiers);
		}

		for (ILiveStreamPacketizerActionNotify l : listeners)
		{
			l.onLiveStreamPacketizerInit(packetizer, streamName);
		}
	}

	/**
	 * Adds the live stream transcoder listener.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void addLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener)
	{
		// Transcoder listeners live in their own set, separate from packetizer listeners.
		synchronized (liveStreamTranscoderNotifiers)
		{
			liveStreamTranscoderNotifiers.add(listener);
		}
	}

	/**
	 * Removes the live stream transcoder listener.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void removeLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener)
	{
		synchronized (liveStreamTranscoderNotifiers)
		{
			liveStreamTranscoderNotifiers.remove(listener);
		}
	}

	/**
	 * Notify live stream transcoder create.
	 * 
	 * @param transcoder
	 *            the transcoder
	 * @param stream
	 *            the stream
	 */
	public void notifyLiveStreamTranscoderCreate(ILiveStreamTranscoder transcoder, IMediaStream stream)
	{
		// Transcoder notifications pass the source stream along with the transcoder and have no
		// DVR branch.
		ArrayList<ILiveStreamTranscoderNotify> listeners = null;
		synchronized (liveStreamTranscoderNotifiers)
		{
			listeners = new ArrayList<ILiveStreamTranscoderNotify>(liveStreamTranscoderNotifiers);
		}

		for (ILiveStreamTranscoderNotify l : listeners)
		{
			l.onLiveStreamTranscoderCreate(transcoder, stream);
		}
	}

	/**
	 * Notify live stream transcoder destroy.
	 * 
	 * @param transcoder
	 *            the transcoder
	 * @param stream
	 *            the stream
	 */
	public void notifyLiveStreamTranscoderDestroy(ILiveStreamTranscoder transcoder, IMediaStream stream)
	{
		ArrayList<ILiveStreamTranscoderNotify> listeners = null;
		synchronized (liveStreamTranscoderNotifiers)
		{
			listeners = new ArrayList<ILiveStreamTranscoderNotify>(liveStreamTranscoderNotifiers);
		}

		for (ILiveStreamTranscoderNotify l : listeners)
		{
			l.onLiveStreamTranscoderDestroy(transcoder, stream);
		}
	}

	/**
	 * Notify live stream transcoder init.
	 * 
	 * @param transcoder
	 *            the transcoder
	 * @param stream
	 *            the stream
	 */
	public void notifyLiveStreamTranscoderInit(ILiveStreamTranscoder transcoder, IMediaStream stream)
	{
		ArrayList<ILiveStreamTranscoderNotify> listeners = null;
		synchronized (liveStreamTranscoderNotifiers)
		{
			listeners = new ArrayList<ILiveStreamTranscoderNotify>(liveStreamTranscoderNotifiers);
		}

		for (ILiveStreamTranscoderNotify l : listeners)
		{
			l.onLiveStreamTranscoderInit(transcoder, stream);
		}
	}

	/**
	 * Adds the media reader listener.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void addMediaReaderListener(IMediaReaderActionNotify listener)
	{
		// Media reader listeners receive create, init, open, metadata extraction and close events
		// through the methods below.
		synchronized (mediaReaderNotifiers)
		{
			mediaReaderNotifiers.add(listener);
		}
	}

	/**
	 * Removes the media reader listener.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void removeMediaReaderListener(IMediaReaderActionNotify listener)
	{
		synchronized (mediaReaderNotifiers)
		{
			mediaReaderNotifiers.remove(listener);
		}
	}

	/**
	 * Notify media reader create.
	 * 
	 * @param mediaReader
	 *            the media reader
	 */
	public void notifyMediaReaderCreate(IMediaReader mediaReader)
	{
		// The create event is the only reader notification that carries no stream.
		ArrayList<IMediaReaderActionNotify> listeners = null;
		synchronized (mediaReaderNotifiers)
		{
			listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderNotifiers);
		}

		for (IMediaReaderActionNotify l : listeners)
		{
			l.onMediaReaderCreate(mediaReader);
		}
	}

	/**
	 * Notify media reader init.
	 * 
	 * @param mediaReader
	 *            the media reader
	 * @param stream
	 *            the stream
	 */
	public void notifyMediaReaderInit(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> listeners = null;
		synchronized (mediaReaderNotifiers)
		{
			listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderNotifiers);
		}

		for (IMediaReaderActionNotify l : listeners)
		{
			l.onMediaReaderInit(mediaReader, stream);
		}
	}

	/**
	 * Notify media reader open.
	 * 
	 * @param mediaReader
	 *            the media reader
	 * @param stream
	 *            the stream
	 */
	public void notifyMediaReaderOpen(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> listeners = null;
		synchronized (mediaReaderNotifiers)
		{
			listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderNotifiers);
		}

		for (IMediaReaderActionNotify l : listeners)
		{
			l.onMediaReaderOpen(mediaReader, stream);
		}
	}

	/**
	 * Notify media reader extract meta data.
	 * 
	 * @param mediaReader
	 *            the media reader
	 * @param stream
	 *            the stream
	 */
	public void notifyMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> listeners = null;
		synchronized (mediaReaderNotifiers)
		{
			listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderNotifiers);
		}

		for (IMediaReaderActionNotify l : listeners)
		{
			l.onMediaReaderExtractMetaData(mediaReader, stream);
		}
	}

	/**
	 * Notify media reader close.
	 * 
	 * @param mediaReader
	 *            the media reader
	 * @param stream
	 *            the stream
	 */
	public void notifyMediaReaderClose(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> listeners = null;
		synchronized (mediaReaderNotifiers)
		{
			listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderNotifiers);
		}

		for (IMediaReaderActionNotify l : listeners)
		{
			l.onMediaReaderClose(mediaReader, stream);
		}
	}

	/**
	 * Adds the media caster listener.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void addMediaCasterListener(IMediaCasterNotify listener)
	{
		// Both overloads add to the same set. Adding an IMediaCasterNotify2 to a set of
		// IMediaCasterNotify compiles only because the first type is a subtype of the second.
		synchronized (mediaCasterNotifiers)
		{
			mediaCasterNotifiers.add(listener);
		}
	}

	/**
	 * Adds the media caster listener.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void addMediaCasterListener(IMediaCasterNotify2 listener)
	{
		synchronized (mediaCasterNotifiers)
		{
			mediaCasterNotifiers.add(listener);
		}
	}

	/**
	 * Removes the media caster listener.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void removeMediaCasterListener(IMediaCasterNotify listener)
	{
		// One remove overload serves both kinds of listener, since every IMediaCasterNotify2 is an
		// IMediaCasterNotify.
		synchronized (mediaCasterNotifiers)
		{
			mediaCasterNotifiers.remove(listener);
		}
	}

	/**
	 * Notify media caster create.
	 * 
	 * @param mediaCaster
	 *            the media caster
	 */
	public void notifyMediaCasterCreate(IMediaCaster mediaCaster)
	{
		// Create, destroy, register, unregister and set-source events go to every caster listener,
		// whatever its type.
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized (mediaCasterNotifiers)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterNotifiers);
		}

		for (IMediaCasterNotify l : listeners)
		{
			l.onMediaCasterCreate(mediaCaster);
		}
	}

	/**
	 * Notify media caster destroy.
	 * 
	 * @param mediaCaster
	 *            the media caster
	 */
	public void notifyMediaCasterDestroy(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized (mediaCasterNotifiers)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterNotifiers);
		}

		for (IMediaCasterNotify l : listeners)
		{
			l.onMediaCasterDestroy(mediaCaster);
		}
	}

	/**
	 * Notify media caster register player.
	 * 
	 * @param mediaCaster
	 *            the media caster
	 * @param stream
	 *            the stream
	 */
	public void notifyMediaCasterRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay stream)
	{
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized (mediaCasterNotifiers)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterNotifiers);
		}

		for (IMediaCasterNotify l : listeners)
		{
			l.onRegisterPlayer(mediaCaster, stream);
		}
	}

	/**
	 * Notify media caster un register player.
	 * 
	 * @param mediaCaster
	 *            the media caster
	 * @param stream
	 *            the stream
	 */
	public void notifyMediaCasterUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay stream)
	{
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized (mediaCasterNotifiers)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterNotifiers);
		}

		for (IMediaCasterNotify l : listeners)
		{
			l.onUnRegisterPlayer(mediaCaster, stream);
		}
	}

	/**
	 * Notify media caster set source stream.
	 * 
	 * @param mediaCaster
	 *            the media caster
	 * @param stream
	 *            the stream
	 */
	public void notifyMediaCasterSetSourceStream(IMediaCaster mediaCaster, IMediaStream stream)
	{
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized (mediaCasterNotifiers)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterNotifiers);
		}

		for (IMediaCasterNotify l : listeners)
		{
			l.onSetSourceStream(mediaCaster, stream);
		}
	}

	/**
	 * Notify media caster connect start.
	 * 
	 * @param mediaCaster
	 *            the media caster
	 */
	public void notifyMediaCasterConnectStart(IMediaCaster mediaCaster)
	{
		// The connect and stream notifications from here on reach only IMediaCasterNotify2
		// listeners; plain listeners are skipped silently.
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized (mediaCasterNotifiers)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterNotifiers);
		}

		for (IMediaCasterNotify l : listeners)
		{
			if (l instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)l).onConnectStart(mediaCaster);
		}
	}

	/**
	 * Notify media caster connect success.
	 * 
	 * @param mediaCaster
	 *            the media caster
	 */
	public void notifyMediaCasterConnectSuccess(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized (mediaCasterNotifiers)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterNotifiers);
		}

		for (IMediaCasterNotify l : listeners)
		{
			if (l instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)l).onConnectSuccess(mediaCaster);
		}
	}

	/**
	 * Notify media caster connect failure.
	 * 
	 * @param mediaCaster
	 *            the media caster
	 */
	public void notifyMediaCasterConnectFailure(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized (mediaCasterNotifiers)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterNotifiers);
		}

		for (IMediaCasterNotify l : listeners)
		{
			if (l instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)l).onConnectFailure(mediaCaster);
		}
	}

	/**
	 * Notify media caster stream start
	 * @param mediaCaster
	 */
	public void notifyMediaCasterStreamStart(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized (mediaCasterNotifiers)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterNotifiers);
		}

		for (IMediaCasterNotify l : listeners)
		{
			if (l instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)l).onStreamStart(mediaCaster);
		}		
	}
	
	/**
	 * Notify media caster stream stop
	 * @param mediaCaster
	 */
	public void notifyMediaCasterStreamStop(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized (mediaCasterNotifiers)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterNotifiers);
		}

		for (IMediaCasterNotify l : listeners)
		{
			if (l instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)l).onStreamStop(mediaCaster);
		}		
	}
	
	/**
	 * Adds the client listener.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void addClientListener(IClientNotify listener)
	{
		// Client listeners receive connect, disconnect, accept and reject events; initClient and
		// shutdownClient fire the first two.
		synchronized (clientNotifiers)
		{
			clientNotifiers.add(listener);
		}
	}

	/**
	 * Removes the client listener.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void removeClientListener(IClientNotify listener)
	{
		synchronized (clientNotifiers)
		{
			clientNotifiers.remove(listener);
		}
	}

	/**
	 * Adds the media writer listener.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void addMediaWriterListener(IMediaWriterActionNotify listener)
	{
		// Media writer listeners receive the write-complete and FLV metadata events below.
		synchronized (mediaWriterNotifiers)
		{
			mediaWriterNotifiers.add(listener);
		}
	}

	/**
	 * Removes the media writer listener.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void removeMediaWriterListener(IMediaWriterActionNotify listener)
	{
		synchronized (mediaWriterNotifiers)
		{
			mediaWriterNotifiers.remove(listener);
		}
	}

	/**
	 * Notify media writer on write complete.
	 * 
	 * @param stream
	 *            the stream
	 * @param outFile
	 *            the out file
	 */
	public void notifyMediaWriterOnWriteComplete(IMediaStream stream, File outFile)
	{
		ArrayList<IMediaWriterActionNotify> listeners = null;
		synchronized (mediaWriterNotifiers)
		{
			listeners = new ArrayList<IMediaWriterActionNotify>(mediaWriterNotifiers);
		}

		for (IMediaWriterActionNotify l : listeners)
		{
			l.onWriteComplete(stream, outFile);
		}
	}

	/**
	 * Notify media writer on flv addmetadata.
	 * 
	 * @param stream
	 *            the stream
	 * @param streamInfo
	 *            the stream info
	 */
	public void notifyMediaWriterOnFLVAddMetadata(IMediaStream stream, Map<String, Object> streamInfo)
	{
		// The stream info map is passed straight to each listener, so changes one listener makes
		// are visible to the listeners after it.
		ArrayList<IMediaWriterActionNotify> listeners = null;
		synchronized (mediaWriterNotifiers)
		{
			listeners = new ArrayList<IMediaWriterActionNotify>(mediaWriterNotifiers);
		}

		for (IMediaWriterActionNotify l : listeners)
		{
			l.onFLVAddMetadata(stream, streamInfo);
		}
	}

	/**
	 * Adds the module listener.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void addModuleListener(IModuleNotify listener)
	{
		// Module listeners are notified one module at a time, either by notifyModuleLoad and
		// notifyModuleUnload or by the load-all and unload-all methods above.
		synchronized (moduleNotifiers)
		{
			moduleNotifiers.add(listener);
		}
	}

	/**
	 * Removes the module listener.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void removeModuleListener(IModuleNotify listener)
	{
		synchronized (moduleNotifiers)
		{
			moduleNotifiers.remove(listener);
		}
	}

	/**
	 * Notify module load.
	 * 
	 * @param moduleItem
	 *            the module item
	 */
	public void notifyModuleLoad(ModuleItem moduleItem)
	{
		ArrayList<IModuleNotify> listeners = null;
		synchronized (moduleNotifiers)
		{
			listeners = new ArrayList<IModuleNotify>(moduleNotifiers);
		}

		for (IModuleNotify l : listeners)
		{
			l.onModuleLoad(moduleItem);
		}
	}

	/**
	 * Notify module unload.
	 * 
	 * @param moduleItem
	 *            the module item
	 */
	public void notifyModuleUnload(ModuleItem moduleItem)
	{
		ArrayList<IModuleNotify> listeners = null;
		synchronized (moduleNotifiers)
		{
			listeners = new ArrayList<IModuleNotify>(moduleNotifiers);
		}

		for (IModuleNotify l : listeners)
		{
			l.onModuleUnload(moduleItem);
		}
	}

	/**
	 * Notify client connect.
	 * 
	 * @param client
	 *            the client
	 */
	public void notifyClientConnect(IClient client)
	{
		// Called by initClient after the client has been added to the list.
		ArrayList<IClientNotify> listeners = null;
		synchronized (clientNotifiers)
		{
			listeners = new ArrayList<IClientNotify>(clientNotifiers);
		}

		for (IClientNotify l : listeners)
		{
			l.onClientConnect(client);
		}
	}

	/**
	 * Notify client disconnect.
	 * 
	 * @param client
	 *            the client
	 */
	public void notifyClientDisconnect(IClient client)
	{
		// Called by shutdownClient before the client is removed from the list, so getClients still
		// includes it during the callbacks.
		ArrayList<IClientNotify> listeners = null;
		synchronized (clientNotifiers)
		{
			listeners = new ArrayList<IClientNotify>(clientNotifiers);
		}

		for (IClientNotify l : listeners)
		{
			l.onClientDisconnect(client);
		}
	}

	/**
	 * Notify client accept.
	 * 
	 * @param client
	 *            the client
	 */
	public void notifyClientAccept(IClient client)
	{
		// Accept and reject notifications are not fired from within this class; callers elsewhere
		// invoke them.
		ArrayList<IClientNotify> listeners = null;
		synchronized (clientNotifiers)
		{
			listeners = new ArrayList<IClientNotify>(clientNotifiers);
		}

		for (IClientNotify l : listeners)
		{
			l.onClientAccept(client);
		}
	}

	/**
	 * Notify client reject.
	 * 
	 * @param client
	 *            the client
	 */
	public void notifyClientReject(IClient client)
	{
		ArrayList<IClientNotify> listeners = null;
		synchronized (clientNotifiers)
		{
			listeners = new ArrayList<IClientNotify>(clientNotifiers);
		}

		for (IClientNotify l : listeners)
		{
			l.onClientReject(client);
		}
	}

	/**
	 * Adds the media stream listener.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void addMediaStreamListener(IMediaStreamNotify listener)
	{
		// Stream listeners are kept by the stream map, not by this class.
		streams.addMediaStreamListener(listener);
	}

	/**
	 * Removes the media stream listener.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void removeMediaStreamListener(IMediaStreamNotify listener)
	{
		streams.removeMediaStreamListener(listener);
	}

	/**
	 * Adds the shared object listener.
	 * 
	 * @param listener
	 *            the listener
	 * @param isPersistentObject
	 *            the shared object type
	 */
	public void addSharedObjectListener(ISharedObjectNotify listener, boolean isPersistentObject)
	{
		// The flag picks the persistent or non-persistent set; the listener is registered with
		// that set only.
		ISharedObjects so = (isPersistentObject) ? persistentSharedObjects : sharedObjects;
		so.addSharedObjectListener(listener);
	}

	/**
	 * Removes the shared object listener.
	 * 
	 * @param listener
	 *            the listener
	 * @param isPersistentObject
	 *            the is persistent object
	 */
	public void removeSharedObjectListener(ISharedObjectNotify listener, boolean isPersistentObject)
	{
		ISharedObjects so = (isPersistentObject) ? persistentSharedObjects : sharedObjects;
		so.removeSharedObjectListener(listener);
	}

	/**
	 * Update IO performance.
	 * 
	 * @return the IO performance counter
	 */
	public IOPerformanceCounter updateIOPerformance()
	{
		// Each collection is copied only when non-empty, under the read lock, and the per-session
		// work happens after the lock is released, so adding I/O figures never holds clientsLock.
		List<IClient> copyClients = null;
		List<RTPSession> copyRTPSessions = null;
		List<IHTTPStreamerSession> copyHTTPStreamerSessions = null;

		clientsLock.readLock().lock();
		try
		{
			if (clients.size() > 0)
			{
				copyClients = new ArrayList<IClient>();
				copyClients.addAll(clients);
			}

			if (rtpSessions.size() > 0)
			{
				copyRTPSessions = new ArrayList<RTPSession>();
				copyRTPSessions.addAll(rtpSessions);
			}

			if (httpStreamerSessions.size() > 0)
			{
				copyHTTPStreamerSessions = new ArrayList<IHTTPStreamerSession>();
				copyHTTPStreamerSessions.addAll(httpStreamerSessions);
			}
		}
		catch (Exception ex)
		{
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf("", 927 / 169) + ex.toString());
			ex.printStackTrace();
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		// Clients are cast to Client to reach addIOPerformance; the cast is outside any try block,
		// so a non-Client entry throws out of this method.
		if (copyClients != null)
		{
			for (IClient rtnClient : copyClients)
			{
				((Client) rtnClient).addIOPerformance(ioPerformance);
			}
		}

		if (copyHTTPStreamerSessions != null)
		{
			for (IHTTPStreamerSession session : copyHTTPStreamerSessions)
			{
				session.addIOPerformance(ioPerformance);
			}
		}

		if (copyRTPSessions != null)
		{
			for (RTPSession session : copyRTPSessions)
			{
				session.addIOPerformance(ioPerformance);
			}
		}

		// Returns the live aggregate counter, not a copy.
		return ioPerformance;
	}

	/**
	 * Update IO performance.
	 * 
	 * @param protocolType
	 *            the protocol type
	 * @return the IO performance counter
	 */
	public IOPerformanceCounter updateIOPerformance(int protocolType)
	{
		List<IClient> copyClients = null;
		List<RTPSession> copyRTPSessions = null;
		List<IHTTPStreamerSession> copyHTTPStreamerSessions = null;

		// protocolType indexes the seven counters directly, so a value outside 0 to 6 throws
		// before the lock is taken.
		IOPerformanceCounter ioPerformanceCounter = ioPerformanceCounters[protocolType];

		clientsLock.readLock().lock();
		try
		{
			// 0 selects clients and 1 selects RTP sessions. For 5 and 6 nothing is copied, and the
			// counter comes back with no new figures added.
			if (protocolType == 0)
			{
				if (clients.size() > 0)
				{

					copyClients = new ArrayList<IClient>();
					copyClients.addAll(clients);
				}
			}

			if (protocolType == 1)
			{
				if (rtpSessions.size() > 0)
				{
					copyRTPSessions = new ArrayList<RTPSession>();
					copyRTPSessions.addAll(rtpSessions);
				}
			}

			if (protocolType == 2 || protocolType == 3 || protocolType == 4)
			{
				// map the connection protocol type to the HTTP streamer session protocol
				int hsProtocol = -1;

				// Maps a connection protocol type to an HTTP streamer session protocol: 2 → 1, 3 →
				// 0, 4 → 2. For example, protocolType 3 gathers httpStreamerSessionsByProtocol[0];
				// removeHTTPStreamerSession applies the reverse mapping.
				switch (protocolType)
				{
				case 2:
					hsProtocol = 1;
					break;
				case 3:
					hsProtocol = 0;
					break;
				case 4:
					hsProtocol = 2;
					break;
				default:
					break;
				}

				// Guards the slot index; hsProtocol stays -1 only for types that cannot reach this
				// branch.
				if (hsProtocol >= 0 && hsProtocol < httpStreamerSessionsByProtocol.length)
				{
					if (httpStreamerSessionsByProtocol[hsProtocol].size() > 0)
					{
						copyHTTPStreamerSessions = new ArrayList<IHTTPStreamerSession>();
						copyHTTPStreamerSessions.addAll(httpStreamerSessionsByProtocol[hsProtocol]);
					}
				}
			}
		}
		catch (Exception ex)
		{
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf("", -54 - -56) + ex.toString());
			ex.printStackTrace();
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		// Each collection feeds the one per-protocol counter through addIOPerformance2, the method
		// that removeRTPSession and removeHTTPStreamerSession also use.
		if (copyClients != null)
		{
			for (IClient rtnClient : copyClients)
			{
				((Client) rtnClient).addIOPerformance2(ioPerformanceCounter);
			}
		}

		if (copyHTTPStreamerSessions != null)
		{
			for (IHTTPStreamerSession session : copyHTTPStreamerSessions)
			{
				session.addIOPerformance2(ioPerformanceCounter);
			}
		}

		if (copyRTPSessions != null)
		{
			for (RTPSession session : copyRTPSessions)
			{
				session.addIOPerformance2(ioPerformanceCounter);
			}
		}
		
		return ioPerformanceCounter;
	}

	/**
	 * Adds the IO performance.
	 * 
	 * @param protocolType
	 *            the protocol type
	 * @param ioPerformanceTotals
	 *            the IO performance totals
	 * @return the IO performance counter
	 */
	public IOPerformanceCounter addIOPerformance(int protocolType, IOPerformanceCounter ioPerformanceTotals)
	{
		// Refreshes the counter first, so the snapshot below includes every live session.
		updateIOPerformance(protocolType);
		// The clone is used both for the difference and as the next snapshot; the previous
		// snapshot for this protocol is null on the first call.
		IOPerformanceCounter ioPerformanceCurrent = ioPerformanceCounters[protocolType].clone();
		// The caller's totals receive what addDifference computes from the new clone and the
		// stored snapshot, so repeated calls add only activity since the previous call for this
		// protocol.
		ioPerformanceTotals.addDifference(ioPerformanceCurrent, ioPerformanceSnapshots[protocolType]);
		ioPerformanceSnapshots[protocolType] = ioPerformanceCurrent;
		// Returns the live per-protocol counter, not the clone.
		return ioPerformanceCounters[protocolType];
	}

	/**
	 * Adds the IO performance.
	 * 
	 * @param ioPerformanceTotals
	 *            the IO performance totals
	 * @return the IO performance counter
	 */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioPerformanceTotals)
	{
		// Same refresh, difference and snapshot sequence as the per-protocol overload, applied to
		// the aggregate counter and its single snapshot.
		updateIOPerformance();
		IOPerformanceCounter ioPerformanceCurrent = ioPerformance.clone();
		ioPerformanceTotals.addDifference(ioPerformanceCurrent, ioPerformanceSnapshot);
		ioPerformanceSnapshot = ioPerformanceCurrent;
		return ioPerformance;
	}

	/**
	 * Gets the IO performance counter.
	 * 
	 * @return the IO performance counter
	 */
	public IOPerformanceCounter getIOPerformanceCounter()
	{
		// Returns figures as of the last update or removal; it does not call updateIOPerformance
		// first.
		return ioPerformance;
	}

	/**
	 * Gets the IO performance counter.
	 * 
	 * @param protocolType
	 *            the protocol type
	 * @return the IO performance counter
	 */
	public IOPerformanceCounter getIOPerformanceCounter(int protocolType)
	{
		// No bounds check: the index must be 0 to 6.
		return ioPerformanceCounters[protocolType];
	}

	/**
	 * Gets the messages in count.
	 * 
	 * @return the messages in count
	 */
	public long getMessagesInCount()
	{
		// These getters read the aggregate counter as it stands, without refreshing it from live
		// sessions.
		return ioPerformance.getMessagesInCount();
	}

	/**
	 * Gets the messages in count rate.
	 * 
	 * @return the messages in count rate
	 */
	public long getMessagesInCountRate()
	{
		return ioPerformance.getMessagesInCountRate();
	}

	/**
	 * Gets the messages out count.
	 * 
	 * @return the messages out count
	 */
	public long getMessagesOutCount()
	{
		return ioPerformance.getMessagesOutCount();
	}

	/**
	 * Gets the messages out count rate.
	 * 
	 * @return the messages out count rate
	 */
	public long getMessagesOutCountRate()
	{
		return ioPerformance.getMessagesOutCountRate();
	}

	/**
	 * Gets the messages in bytes.
	 * 
	 * @return the messages in bytes
	 */
	public long getMessagesInBytes()
	{
		return ioPerformance.getMessagesInBytes();
	}

	/**
	 * Gets the messages in bytes rate.
	 * 
	 * @return the messages in bytes rate
	 */
	public double getMessagesInBytesRate()
	{
		return ioPerformance.getMessagesInBytesRate();
	}

	/**
	 * Gets the messages out bytes.
	 * 
	 * @return the messages out bytes
	 */
	public long getMessagesOutBytes()
	{
		return ioPerformance.getMessagesOutBytes();
	}

	/**
	 * Gets the messages out bytes rate.
	 * 
	 * @return the messages out bytes rate
	 */
	public double getMessagesOutBytesRate()
	{
		return ioPerformance.getMessagesOutBytesRate();
	}

	/**
	 * Gets the connection counter.
	 * 
	 * @return the connection counter
	 */
	public ConnectionCounter getConnectionCounter()
	{
		// The main counter whose events ConnectionNotifier spreads across the per-type counters.
		return connectionCounter;
	}

	/**
	 * Gets the connection counter.
	 * 
	 * @param protocolType
	 *            the protocol type
	 * @return the connection counter
	 */
	public ConnectionCounterSimple getConnectionCounter(int protocolType)
	{
		// No bounds check: the index must be 0 to 6.
		return connectionCounters[protocolType];
	}

	/**
	 * Gets the connection validator.
	 * 
	 * @return the connection validator
	 */
	public IConnectionValidator getConnectionValidator()
	{
		// Returns the inner validator that mixes the key before delegating to the application's
		// validator.
		return connectionValidator;
	}

	/**
	 * Gets the license validator.
	 * 
	 * @return the license validator
	 */
	public ILicenseValidator getLicenseValidator()
	{		
		return licenseValidator;
	}
	
	/**
	 * Gets the date started.
	 * 
	 * @return the date started
	 */
	public String getDateStarted()
	{
		// The three running-time getters all read the same timer.
		return elapsedTimer.getDateString();
	}

	/**
	 * Gets the time running.
	 * 
	 * @return the time running
	 */
	public String getTimeRunning()
	{
		return elapsedTimer.getTimeString();
	}

	/**
	 * Gets the time running seconds.
	 * 
	 * @return the time running seconds
	 */
	public double getTimeRunningSeconds()
	{
		return elapsedTimer.getTimeSeconds();
	}

	public void updateLoggingDuration()
	{
		// Divides getTime by 1000.0 before storing the global log value; for example, 90500
		// becomes 90.5.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(761 / 207, ""), new Double(elapsedTimer.getTime() / 1000.0));
	}

	/**
	 * 0 until a client or session has been removed.
	 */
	public long getClientRemoveTime()
	{
		return clientRemoveTime;
	}

	public void setClientRemoveTime(long clientRemoveTime)
	{
		this.clientRemoveTime = clientRemoveTime;
	}

	/**
	 * The argument array is passed as null explicitly, so the call binds to the varargs overload
	 * with no arguments.
	 */
	public void broadcastMsg(List<IClient> clientList, String functionName)
	{
		broadcastMsg(clientList, functionName, (Object[])null);
	}
	
	public void broadcastMsg(List<IClient> clientList, String functionName, Object... arguments)
	{
		// Arguments are converted once and the same AMF array is sent to every client.
		AMFData[] amfArgs = AMFUtils.convertParams(arguments);
		
		Client clientObj;
		for(IClient client : clientList)
		{
			clientObj = (Client)client;
			// Null entries are skipped; any other entry that is not a Client throws
			// ClassCastException from the cast above.
			if(clientObj == null)
				continue;
			
			// Passing null as the second argument means the call is made with no result handler.
			clientObj.callInternal(functionName, null, amfArgs);
		}
	}
	
	public void broadcastMsg(String functionName)
	{
		broadcastMsg(functionName, (Object[])null);
	}
	
	/**
	 * Broadcasts to every client currently in this instance's list.
	 */
	public void broadcastMsg(String functionName, Object... arguments)
	{
		AMFData[] amfArgs = AMFUtils.convertParams(arguments);
		
		List<IClient> clientsCopy = null;
		
		// The list is copied under the read lock, and the calls are made after it is released, so
		// slow client calls never block connects or disconnects.
		clientsLock.readLock().lock();
		try
		{
			clientsCopy = new ArrayList<IClient>(clients);
		}
		catch (Exception ex)
		{
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf("", 1338 / 197) + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		Client clientObj = null;
		for(IClient client : clientsCopy)
		{
			clientObj = (Client)client;
			clientObj.callInternal(functionName, null, amfArgs);
		}
	}

	/**
	 * Registers a stream as playing a name. Streams that are not playing anything are kept out of
	 * both maps.
	 */
	public void addPlayStreamByName(IMediaStream stream, String streamName)
	{
		synchronized (playStreamsByName)
		{
			// Any earlier registration is removed first, so a stream is listed under one name at a
			// time. For example, moving stream S from "a" to "b" empties "a", drops that key, and
			// adds S to "b".
			removePlayStreamByName(stream);
			playStreamNames.put(stream, streamName);
			// A list is created the first time a name is seen, so every key in the map has at
			// least one stream.
			List<IMediaStream> streams = playStreamsByName.get(streamName);
			if (streams != null)
				streams.add(stream);
			else
			{
				streams = new ArrayList<IMediaStream>();
				streams.add(stream);
				playStreamsByName.put(streamName, streams);
			}
		}
	}

	public void removePlayStreamByName(IMediaStream stream)
	{
		synchronized (playStreamsByName)
		{
			// A stream that was never registered is a no-op.
			String pstreamName = playStreamNames.get(stream);
			if (pstreamName != null)
			{
				playStreamNames.remove(stream);
				List<IMediaStream> streams = playStreamsByName.get(pstreamName);
				if (streams != null)
				{
					streams.remove(stream);
					// Empty lists are dropped, so names without players disappear from the counts.
					if (streams.size() == 0)
						playStreamsByName.remove(pstreamName);
				}
			}
		}
	}

	/**
	 * Built as a new map under the monitor, so the caller can keep and change it without affecting
	 * this instance.
	 */
	public Map<String, Integer> getPlayStreamCountsByName()
	{
		Map<String, Integer> playStreamCountsByName = new HashMap<String, Integer>();

		synchronized (playStreamsByName)
		{
			for (String key : playStreamsByName.keySet())
				playStreamCountsByName.put(key, Integer.valueOf(playStreamsByName.get(key).size()));
		}

		return playStreamCountsByName;
	}

	/**
	 * Returns 0 for a name with no players.
	 */
	public int getPlayStreamCount(String streamName)
	{
		synchronized (playStreamsByName)
		{
			List<IMediaStream> streams = playStreamsByName.get(streamName);
			if (streams != null)
				return streams.size();
		}

		return 0;
	}

	/**
	 * Returns a copy of the list for a known name, but null, not an empty list, for an unknown
	 * one.
	 */
	public List<IMediaStream> getPlayStreamsByName(String streamName)
	{
		synchronized (playStreamsByName)
		{
			List<IMediaStream> streams = playStreamsByName.get(streamName);
			if (streams != null)
				return new ArrayList<IMediaStream>(streams);
		}

		return null;
	}

	public MediaCasterStreamMap getMediaCasterStreams()
	{
		return mediaCasterStreams;
	}
	
	/**
	 * Delegates to the media caster registry.
	 */
	public void doWatchdog()
	{
		this.mediaCasterStreams.doWatchdog();
	}
	
	/**
	 * Counts entries in the stream map.
	 */
	public int getStreamCount()
	{
		return streams.getCount();
	}

	public ModuleFunctions getModFunctions()
	{
		return modFunctions;
	}

	public ModuleList getModuleList()
	{
		return moduleList;
	}

	/**
	 * Returns null when no module is registered under that name.
	 */
	public Object getModuleInstance(String name)
	{
		Object instance = null;
		ModuleItem moduleItem = this.moduleList.getModuleItem(name);
		if (moduleItem != null)
			instance = moduleItem.getInstance();
		return instance;
	}

	/**
	 * Returns -1 when no stream of that name exists; otherwise the stream's getSrc value.
	 */
	public int getPublishStreamIdByName(String streamName)
	{
		IMediaStream stream = streams.getStream(streamName);
		return (stream == null) ? -1 : stream.getSrc();
	}

	/**
	 * The timing accessors store and return values unchanged, without validation or locking.
	 */
	public int getApplicationTimeout()
	{
		return applicationTimeout;
	}

	public void setApplicationTimeout(int applicationTimeout)
	{
		this.applicationTimeout = applicationTimeout;
	}

	public int getPingTimeout()
	{
		return pingTimeout;
	}

	public void setPingTimeout(int pingTimeout)
	{
		this.pingTimeout = pingTimeout;
	}

	public int getValidationFrequency()
	{
		return validationFrequency;
	}

	public void setValidationFrequency(int validationFrequency)
	{
		this.validationFrequency = validationFrequency;
	}

	public int getMaximumPendingWriteBytes()
	{
		return maximumPendingWriteBytes;
	}

	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes)
	{
		this.maximumPendingWriteBytes = maximumPendingWriteBytes;
	}

	public int getMaximumSetBufferTime()
	{
		return maximumSetBufferTime;
	}

	public void setMaximumSetBufferTime(int maximumSetBufferTime)
	{
		this.maximumSetBufferTime = maximumSetBufferTime;
	}

	public String getRepeaterOriginUrl()
	{
		return repeaterOriginUrl;
	}

	public void setRepeaterOriginUrl(String repeaterOriginUrl)
	{
		this.repeaterOriginUrl = repeaterOriginUrl;
	}

	public String getRepeaterQueryString()
	{
		return repeaterQueryString;
	}

	public void setRepeaterQueryString(String repeaterQueryString)
	{
		this.repeaterQueryString = repeaterQueryString;
	}

	public String[] getAllowDomains()
	{
		return allowDomains;
	}

	public void setAllowDomains(String[] allowDomains)
	{
		this.allowDomains = allowDomains;
	}

	/**
	 * Rebuilds allowDomains from a delimited string, replacing any earlier list.
	 */
	public void parseAllowDomains(String allowDomainsStr)
	{
		// Null clears the list.
		if (allowDomainsStr == null)
		{
			allowDomains = null;
			return;
		}

		allowDomains = null;

		List<String> allowDomainList = new ArrayList<String>();
		// The separator comes from Base64.lastIndexOf and is used as a regular expression by
		// String.split.
		String[] seg = allowDomainsStr.split(Base64.lastIndexOf("", 40 - -58));

		for (int i = 0; i < seg.length; i++)
		{
			String allowDomain = seg[i].trim();
			// Pieces are trimmed and blank ones dropped; for example, the pieces " x ", " " and
			// "y" yield {"x", "y"}.
			if (allowDomain.length() > 0)
				allowDomainList.add(allowDomain);
		}

		// When nothing survives, allowDomains stays null rather than becoming an empty array.
		if (allowDomainList.size() > 0)
		{
			allowDomains = allowDomainList.toArray(new String[0]);
		}
	}

	/**
	 * Values of 0 or below are stored here, but initClient does not apply them.
	 */
	public int getClientIdleFrequency()
	{
		return clientIdleFrequency;
	}

	public void setClientIdleFrequency(int clientIdleFrequency)
	{
		this.clientIdleFrequency = clientIdleFrequency;
	}

	/**
	 * Expands tokens in a configured storage directory and returns the result; the configured
	 * value itself is not changed.
	 */
	public String decodeStorageDir(String streamDir)
	{
		Map<String, String> tokens = new HashMap<String, String>();
		// Vhost name and home path tokens are provided only when a vhost exists; the application
		// and instance name tokens are always provided.
		if (this.getVHost() != null)
		{
			tokens.put(FileChunk.equals(49 - 14, ""), this.getVHost().getName());
			tokens.put(Base64.lastIndexOf("", 238 / 64), this.getVHost().getHomePath());
		}
		tokens.put(FileChunk.equals(18 + 47, ""), this.getApplication().getName());

		if (this != null)
			tokens.put(Base64.lastIndexOf("", 51 * 7), this.getName());

		// SystemUtils substitutes the collected tokens, and the debug line logs the path before
		// and after expansion.
		String expandedStreamDir = SystemUtils.expandEnvironmentVariables(streamDir, tokens);
        WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(46 - 6, "") + streamDir + "" + expandedStreamDir);
		return expandedStreamDir;
	}

	/**
	 * Creates every missing directory on the way to decodedStreamDir, outermost first.
	 */
	private final void createDirectories(String decodedStreamDir)
	{
		// A non-positive depth limit returns at once and creates nothing.
		int maxDepth = maxStorageDirDepth;
		if (maxDepth <= 0)
			return;

		ArrayList<String> dirPath = new ArrayList<String>();
		decodedStreamDir = decodedStreamDir.replace("", "");
		File currentDir = new File(decodedStreamDir);

        WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(63 * 23, "") + currentDir);

		// Paths starting with this prefix are left for other code to handle; no directories are
		// created for them.
		if (decodedStreamDir.startsWith(FileChunk.equals(434 / 67, "")))
			return;

		int depth = 0;
		// Walks up until an existing ancestor is found. For "/a/b/c" with only "/a" present, it
		// records "/c", then puts "/b" in front of it, leaving ["/b", "/c"] and stopping at "/a".
		while (!currentDir.exists())
		{
			String parent = currentDir.getParent();
            WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(2 + 101, "") + parent);
			
			// A null parent means the filesystem root has been reached, so the walk stops there.
			if (parent == null)
				break;

			// The substring starts at the parent's length, so it keeps the leading separator,
			// except directly under a root such as "/", whose path already ends with one.
			String dirName = currentDir.toString().substring(parent.length(), currentDir.toString().length());
            WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 25 + 2) + dirName);

			dirPath.add(0, dirName);

			currentDir = new File(parent);
			depth++;

			// Hitting the limit returns after a warning, so nothing is created for a path with too
			// many missing levels.
			if (depth >= maxDepth)
			{
                WMSLoggerFactory.getLogger(null).warn(FileChunk.equals(44 - 25, "") + maxDepth + FileChunk.equals(57 + 100, "") + decodedStreamDir);
				return;
			}

		}

		// Appending the recorded pieces in order rebuilds the target one level at a time: "/a" +
		// "/b" gives "/a/b", then "/a/b/c".
		String rpath = currentDir.getAbsolutePath();

		Iterator<String> iter = dirPath.iterator();
		while (iter.hasNext())
		{
			rpath = rpath + iter.next();
			File subDir = new File(rpath);

			try
			{
                WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", -4 - -6) + subDir);
				// mkdir returns false on failure without throwing, so the loop continues; only a
				// thrown exception stops it.
				subDir.mkdir();
			}
			catch (Exception ex)
			{
                WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 80 + 8) + rpath + FileChunk.equals(63 - 6, "") + ex.toString());
				break;
			}
		}
	}

	public String getStreamStorageDir()
	{
		return streamStorageDir;
	}

	/**
	 * Stores the expanded path and creates its missing directories in one step. The storage-key
	 * and RSO setters below do the same.
	 */
	public void setStreamStorageDir(String streamStorageDir)
	{
		this.streamStorageDir = decodeStorageDir(streamStorageDir);
		createDirectories(this.streamStorageDir);
	}

	public String getStreamKeyDir()
	{
		return streamKeyDir;
	}

	public void setStreamKeyDir(String streamKeyDir)
	{
		this.streamKeyDir = decodeStorageDir(streamKeyDir);
		createDirectories(this.streamKeyDir);
	}

	public String getRsoStorageDir()
	{
		return rsoStorageDir;
	}

	public void setRsoStorageDir(String rsoStorageDir)
	{
		this.rsoStorageDir = decodeStorageDir(rsoStorageDir);
		createDirectories(this.rsoStorageDir);
	}

	public String getStreamVideoSampleAccess()
	{
		return streamVideoSampleAccess;
	}

	public void setStreamVideoSampleAccess(String streamVideoSampleAccess)
	{
		this.streamVideoSampleAccess = streamVideoSampleAccess;
	}

	public String getStreamAudioSampleAccess()
	{
		return streamAudioSampleAccess;
	}

	public void setStreamAudioSampleAccess(String streamAudioSampleAccess)
	{
		this.streamAudioSampleAccess = streamAudioSampleAccess;
	}

	public String getStreamReadAccess()
	{
		return streamReadAccess;
	}

	public void setStreamReadAccess(String streamReadAccess)
	{
		this.streamReadAccess = streamReadAccess;
	}

	public String getStreamWriteAccess()
	{
		return streamWriteAccess;
	}

	public void setStreamWriteAccess(String streamWriteAccess)
	{
		this.streamWriteAccess = streamWriteAccess;
	}

	public String getSharedObjectReadAccess()
	{
		return sharedObjectReadAccess;
	}

	public void setSharedObjectReadAccess(String sharedObjectReadAccess)
	{
		this.sharedObjectReadAccess = sharedObjectReadAccess;
	}

	public String getSharedObjectWriteAccess()
	{
		return sharedObjectWriteAccess;
	}

	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess)
	{
		this.sharedObjectWriteAccess = sharedObjectWriteAccess;
	}

	/**
	 * The specific method wins when set, and the default fills in while it is null.
	 */
	public String getRTPPublishAuthenticationMethod()
	{
		return (rtpPublishAuthenticationMethod != null) ? rtpPublishAuthenticationMethod : defaultRtpAuthenticationMethod;
	}

	public void setRTPPublishAuthenticationMethod(String rtpPublishAuthenticationMethod)
	{
		this.rtpPublishAuthenticationMethod = rtpPublishAuthenticationMethod;
	}

	public String getRTPPlayAuthenticationMethod()
	{
		return (rtpPlayAuthenticationMethod != null) ? rtpPlayAuthenticationMethod : defaultRtpAuthenticationMethod;
	}

	public void setRTPPlayAuthenticationMethod(String rtpPlayAuthenticationMethod)
	{
		this.rtpPlayAuthenticationMethod = rtpPlayAuthenticationMethod;
	}

	public int getRTPMaxRTCPWaitTime()
	{
		return rtpMaxRTCPWaitTime;
	}

	public void setRTPMaxRTCPWaitTime(int rtpMaxRTCPWaitTime)
	{
		this.rtpMaxRTCPWaitTime = rtpMaxRTCPWaitTime;
	}


	public int getRTPAVSyncMethod()
	{
		return rtpAVSyncMethod;
	}

	public void setRTPAVSyncMethod(int rtpAVSyncMethod)
	{
		this.rtpAVSyncMethod = rtpAVSyncMethod;
	}

	/**
	 * Returns a copy of the sessions listed under that stream name, or an empty list if there are
	 * none.
	 */
	public List<RTPSession> getRTPSessions(String streamName)
	{
		List<RTPSession> ret = new ArrayList<RTPSession>();
		clientsLock.readLock().lock();
		try
		{
			List<RTPSession> l = rtpSessionsByName.get(streamName);
			if (l != null)
				ret.addAll(l);
		}
		catch (Exception ex)
		{
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.equals(624 / 93, "") + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * Returns a copy of the flat session list taken under the read lock.
	 */
	public List<RTPSession> getRTPSessions()
	{
		List<RTPSession> ret = new ArrayList<RTPSession>();
		clientsLock.readLock().lock();
		try
		{
			ret.addAll(rtpSessions);
		}
		catch (Exception ex)
		{
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf("", 33 * 57) + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * Counts per stream name. Only names with at least one session appear, because empty lists are
	 * removed.
	 */
	public Map<String, Integer> getRTPSessionCountsByName()
	{
		Map<String, Integer> ret = new HashMap<String, Integer>();
		clientsLock.readLock().lock();
		try
		{
			for (String key : rtpSessionsByName.keySet())
			{
				ret.put(key, new Integer(rtpSessionsByName.get(key).size()));
			}
		}
		catch (Exception ex)
		{
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf("", 34 - -60) + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * Returns 0 for a name with no sessions.
	 */
	public int getRTPSessionCount(String streamName)
	{
		int result = 0;
		clientsLock.readLock().lock();
		try
		{
			List<RTPSession> vs = rtpSessionsByName.get(streamName);
			if (vs != null)
				result = vs.size();
		}
		catch (Exception ex)
		{
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.equals(31 * 21, "") + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return result;
	}

	public int getRTPSessionCount()
	{
		int result = 0;
		clientsLock.readLock().lock();
		try
		{
			result = rtpSessions.size();
		}
		catch (Exception ex)
		{
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.equals(295 / 81, "") + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return result;
	}

	/**
	 * Adds to the flat list and the lifetime total without a duplicate check and without touching
	 * the name index.
	 */
	public void addRTPSession(RTPSession rtpSession)
	{
		clientsLock.writeLock().lock();
		try
		{
			clientCountTotal++;
			rtpSessions.add(rtpSession);
		}
		catch (Exception ex)
		{
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf("", 1143 / 240) + ex.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Indexes the session by the stream name of its RTSP stream, and adds it to the flat list only
	 * if it is not already there.
	 */
	public void registerPlayRTPSession(RTPSession rtpSession)
	{
		clientsLock.writeLock().lock();
		try
		{
			RTPStream rtspStream = rtpSession.getRTSPStream();

			// Sessions without an RTSP stream or stream name are kept only in the flat list.
			if (rtspStream != null)
			{
				String playingStreamName = rtspStream.getStreamName();

				if (playingStreamName != null)
				{
					List<RTPSession> vs = rtpSessionsByName.get(playingStreamName);
					if (vs == null)
					{
						vs = new ArrayList<RTPSession>();
						rtpSessionsByName.put(playingStreamName, vs);
					}
					// Duplicate registrations leave a single entry in each list.
					if (!vs.contains(rtpSession))
						vs.add(rtpSession);
				}
			}

			// The total is counted only for a session not already in the flat list, so calling
			// this after addRTPSession does not count it twice.
			if (!rtpSessions.contains(rtpSession))
			{
				clientCountTotal++;
				rtpSessions.add(rtpSession);
			}
		}
		catch (Exception ex)
		{
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.equals(31 - 17, "") + ex.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Removes the session from the name index and the flat list after its final I/O figures have
	 * been recorded.
	 */
	public void removeRTPSession(RTPSession rtpSession)
	{
		// The final figures go into the aggregate counter and the RTP counter (index 1) before the
		// session leaves the lists.
		rtpSession.addIOPerformance(ioPerformance);
		rtpSession.addIOPerformance2(ioPerformanceCounters[1]);
		clientsLock.writeLock().lock();
		try
		{
			// The session is found in the name index by its current RTSP stream name.
			RTPStream rtspStream = rtpSession.getRTSPStream();
			if (rtspStream != null)
			{
				String playingStreamName = rtspStream.getStreamName();
				if (playingStreamName != null)
				{
					List<RTPSession> vs = rtpSessionsByName.get(playingStreamName);

					if (vs != null)
					{
						vs.remove(rtpSession);

						// An emptied list is removed, so the counts only report active names.
						if (vs.size() <= 0)
							rtpSessionsByName.remove(playingStreamName);
					}
				}
			}

			// Stamped under the same lock as the removal itself.
			clientRemoveTime = System.currentTimeMillis();
			rtpSessions.remove(rtpSession);
		}
		catch (Exception ex)
		{
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.equals(61 * 15, "") + ex.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Returns an empty list for a protocol outside 0 to 4 instead of throwing.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int sessionProtocol)
	{
		List<IHTTPStreamerSession> ret = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try
		{
			if (sessionProtocol >= 0 && sessionProtocol < httpStreamerSessionsByProtocol.length)
				ret.addAll(httpStreamerSessionsByProtocol[sessionProtocol]);
		}
		catch (Exception ex)
		{
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf("", 41 * 23) + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * Returns a copy of every HTTP streamer session, whatever its protocol.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions()
	{
		List<IHTTPStreamerSession> ret = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try
		{
			ret.addAll(httpStreamerSessions);
		}
		catch (Exception ex)
		{
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.equals(-42 - -31, "") + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * Copy of the sessions for one protocol and stream name; empty if the protocol is out of range
	 * or the name is unknown.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int sessionProtocol, String streamName)
	{
		List<IHTTPStreamerSession> ret = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try
		{
			if (sessionProtocol >= 0 && sessionProtocol < httpStreamerSessionsByProtocol.length)
			{
				List<IHTTPStreamerSession> l = httpStreamerSessionsByNameByProtocol[sessionProtocol].get(streamName);
				if (l != null)
					ret.addAll(l);
			}
		}
		catch (Exception ex)
		{
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf("", 47 * 7) + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * Gathers the sessions for a stream name across all five protocols into one list.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(String streamName)
	{
		List<IHTTPStreamerSession> ret = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try
		{
			for (int i = 0; i < httpStreamerSessionsByProtocol.length; i++)
			{
				List<IHTTPStreamerSession> l = httpStreamerSessionsByNameByProtocol[i].get(streamName);
				if (l != null)
					ret.addAll(l);
			}
		}
		catch (Exception ex)
		{
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.equals(5 * 47, "") + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * Per-name counts for a single protocol; an out-of-range protocol gives an empty map.
	 */
	public Map<String, Integer> getHTTPStreamerSessionCountsByName(int sessionProtocol)
	{
		Map<String, Integer> ret = new HashMap<String, Integer>();
		clientsLock.readLock().lock();
		try
		{
			if (sessionProtocol >= 0 && sessionProtocol < httpStreamerSessionsByNameByProtocol.length)
			{
				for (String key : httpStreamerSessionsByNameByProtocol[sessionProtocol].keySet())
				{
					ret.put(key, new Integer(httpStreamerSessionsByNameByProtocol[sessionProtocol].get(key).size()));
				}
			}
		}
		catch (Exception ex)
		{
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf("", 3 * 53) + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * Sums the sessions for a stream name across all five protocols.
	 */
	public int getHTTPStreamerSessionCount(String streamName)
	{
		int result = 0;
		clientsLock.readLock().lock();
		try
		{
			for (int i = 0; i < httpStreamerSessionsByNameByProtocol.length; i++)
			{
				List<IHTTPStreamerSession> vs = httpStreamerSessionsByNameByProtocol[i].get(streamName);
				if (vs != null)
					result += vs.size();
			}
		}
		catch (Exception ex)
		{
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.equals(264 / 52, "") + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return result;
	}

	/**
	 * Count for one protocol and stream name; 0 when either is unknown.
	 */
	public int getHTTPStreamerSessionCount(int sessionProtocol, String streamName)
	{
		int result = 0;
		clientsLock.readLock().lock();
		try
		{
			if (sessionProtocol >= 0 && sessionProtocol < httpStreamerSessionsByNameByProtocol.length)
			{
				List<IHTTPStreamerSession> vs = httpStreamerSessionsByNameByProtocol[sessionProtocol].get(streamName);
				if (vs != null)
					result = vs.size();
			}
		}
		catch (Exception ex)
		{
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf("", 13 * 35) + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return result;
	}

	/**
	 * Count of sessions for one protocol.
	 */
	public int getHTTPStreamerSessionCount(int sessionProtocol)
	{
		int result = 0;
		clientsLock.readLock().lock();
		try
		{
			// The bound comes from the by-name array while the count comes from the by-protocol
			// array; both have five slots.
			if (sessionProtocol >= 0 && sessionProtocol < httpStreamerSessionsByNameByProtocol.length)
			{
				result = httpStreamerSessionsByProtocol[sessionProtocol].size();
			}
		}
		catch (Exception ex)
		{
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.equals(42 + 69, "") + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return result;
	}

	/**
	 * Count of all HTTP streamer sessions, whatever their protocol.
	 */
	public int getHTTPStreamerSessionCount()
	{
		int result = 0;
		clientsLock.readLock().lock();
		try
		{
			result = httpStreamerSessions.size();
		}
		catch (Exception ex)
		{
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.equals(318 / 63, "") + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return result;
	}

	/**
	 * Registers a session in the flat list, its protocol's list and, when it has a stream name,
	 * that protocol's name index.
	 */
	public void addHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		clientsLock.writeLock().lock();
		try
		{
			// Counting and the flat list happen for every session, even one whose protocol is out
			// of range and so never enters the per-protocol tables.
			clientCountTotal++;
			httpStreamerSessions.add(httpStreamerSession);

			int sessionProtocol = httpStreamerSession.getSessionProtocol();
			if (sessionProtocol >= 0 && sessionProtocol < httpStreamerSessionsByProtocol.length)
			{
				httpStreamerSessionsByProtocol[sessionProtocol].add(httpStreamerSession);

				String streamName = httpStreamerSession.getStreamName();
				// A session without a stream name is kept only in the flat and per-protocol lists.
				if (streamName != null)
				{
					List<IHTTPStreamerSession> vs = httpStreamerSessionsByNameByProtocol[sessionProtocol].get(streamName);
					if (vs == null)
					{
						vs = new ArrayList<IHTTPStreamerSession>();
						httpStreamerSessionsByNameByProtocol[sessionProtocol].put(streamName, vs);
					}
					// Only the name index is protected against duplicates; adding the same session
					// twice leaves two entries in the flat and per-protocol lists.
					if (!vs.contains(httpStreamerSession))
						vs.add(httpStreamerSession);
				}
			}
		}
		catch (Exception ex)
		{
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.equals(25 * 19, "") + ex.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	public void removeHTTPStreamerSession(IHTTPStreamerSession rtpSession)
	{
		// Final figures go to the aggregate counter before removal. The parameter is an HTTP
		// streamer session despite its name.
		rtpSession.addIOPerformance(ioPerformance);
		// map the session protocol to its connection protocol counter
		int ioSessionProtocol = rtpSession.getSessionProtocol();
		// The reverse of the mapping in updateIOPerformance(int): session protocol 0 → counter 3,
		// 1 → 2, 2 → 4. Sessions of protocols 3 and 4 feed only the aggregate counter.
		if (ioSessionProtocol == 0)
			rtpSession.addIOPerformance2(ioPerformanceCounters[3]);
		else if (ioSessionProtocol == 1)
			rtpSession.addIOPerformance2(ioPerformanceCounters[2]);
		else if (ioSessionProtocol == 2)
			rtpSession.addIOPerformance2(ioPerformanceCounters[4]);

		clientsLock.writeLock().lock();
		try
		{
			// Removal mirrors addHTTPStreamerSession, using the protocol and stream name the
			// session reports now.
			clientRemoveTime = System.currentTimeMillis();
			httpStreamerSessions.remove(rtpSession);
			int sessionProtocol = rtpSession.getSessionProtocol();
			if (sessionProtocol >= 0 && sessionProtocol < httpStreamerSessionsByProtocol.length)
			{
				httpStreamerSessionsByProtocol[sessionProtocol].remove(rtpSession);
				String streamName = rtpSession.getStreamName();
				if (streamName != null)
				{
					List<IHTTPStreamerSession> vs = httpStreamerSessionsByNameByProtocol[sessionProtocol].get(streamName);

					if (vs != null)
					{
						vs.remove(rtpSession);
						// Empty name lists are dropped, as in the RTP index.
						if (vs.size() <= 0)
							httpStreamerSessionsByNameByProtocol[sessionProtocol].remove(streamName);
					}
				}
			}
		}
		catch (Exception ex)
		{
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf("", 15 * 3) + ex.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Returns a copy of the publishers list taken under the read lock.
	 */
	public List<Publisher> getPublishers()
	{
		List<Publisher> ret = new ArrayList<Publisher>();
		clientsLock.readLock().lock();
		try
		{
			ret.addAll(publishers);
		}
		catch (Exception ex)
		{
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf("", 659 / 127) + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return ret;
	}

	public int getPublisherCount()
	{
		int result = 0;
		clientsLock.readLock().lock();
		try
		{
			result = publishers.size();
		}
		catch (Exception ex)
		{
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf("", 57 * 23) + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return result;
	}

	/**
	 * No duplicate check: adding the same publisher twice lists it twice, and each removePublisher
	 * call removes one entry.
	 */
	public void addPublisher(Publisher publisher)
	{
		clientsLock.writeLock().lock();
		try
		{
			publishers.add(publisher);
		}
		catch (Exception ex)
		{
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf("", 31 * 57) + ex.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	public void removePublisher(Publisher publisher)
	{
		clientsLock.writeLock().lock();
		try
		{
			publishers.remove(publisher);
		}
		catch (Exception ex)
		{
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.equals(276 / 70, "") + ex.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}
	
	/**
	 * Each property getter returns the live bag, so edits are seen by everything sharing this
	 * instance.
	 */
	public WMSProperties getStreamProperties()
	{
		return streamProperties;
	}

	public WMSProperties getMediaCasterProperties()
	{
		return mediaCasterProperties;
	}

	public WMSProperties getMediaReaderProperties()
	{
		return mediaReaderProperties;
	}

	public WMSProperties getMediaWriterProperties()
	{
		return mediaWriterProperties;
	}

	public WMSProperties getRTPProperties()
	{
		return rtpProperties;
	}

	public WMSProperties getLiveStreamPacketizerProperties()
	{
		return liveStreamPacketizerProperties;
	}

	public WMSProperties getTranscoderProperties()
	{
		return transcoderProperties;
	}

	public WMSProperties getHTTPStreamerProperties()
	{
		return httpStreamerProperties;
	}

	public WMSProperties getDvrProperties()
	{
		return dvrProperties;
	}

	/**
	 * Depth limit read by createDirectories; see the field.
	 */
	public int getMaxStorageDirDepth()
	{
		return maxStorageDirDepth;
	}

	public void setMaxStorageDirDepth(int maxStorageDirDepth)
	{
		this.maxStorageDirDepth = maxStorageDirDepth;
	}

	/**
	 * Stream file mapper accessors, with no null check on the setter.
	 */
	public IMediaStreamFileMapper getStreamFileMapper()
	{
		return streamFileMapper;
	}

	public void setStreamFileMapper(IMediaStreamFileMapper streamFileMapper)
	{
		this.streamFileMapper = streamFileMapper;
	}

	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	/**
	 * Parses a delimited list of packetizer names. The transcoder, HTTP streamer and DVR recorder
	 * setters follow the same steps.
	 */
	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		// The raw string is kept so the getter returns exactly what was set; null also clears the
		// parsed list below.
		this.liveStreamPacketizerList = liveStreamPacketizerList;

		String[] split = null;
		// The result of the replace calls is split on a separator obtained from
		// Base64.lastIndexOf, used as a regular expression.
		if (this.liveStreamPacketizerList != null)
		{
			split = this.liveStreamPacketizerList.replace("", "").replace("", "").split(Base64.lastIndexOf("", 37 - 26));
		}

		IVHost vhost = getVHost();
		LiveStreamPacketizerList packetizerList = null;
		// Without a vhost there is no definition list, so the names below are accepted without any
		// check.
		if (vhost != null)
		{
			packetizerList = vhost.getLiveStreamPacketizerList();
		}

		// The parsed list is rebuilt from scratch under its own monitor, so
		// containsLiveStreamPacketizer never sees a half-built list.
		synchronized (liveStreamPacketizers)
		{
			liveStreamPacketizers.clear();
			if (split != null)
			{
				for (int i = 0; i < split.length; i++)
				{
					String name = split[i].trim();
					if (name.length() > 0)
					{
						// A name with no vhost definition only triggers a warning; it is still
						// added below.
						if (packetizerList != null && !packetizerList.containsLiveStreamPacketizerDef(name))
						{
                            WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.lastIndexOf("", -49 - 46) + getApplication().getName() + "" + getName() + FileChunk.equals(7 * 19, "") + name);
						}
						liveStreamPacketizers.add(name);
					}
				}
			}
		}
	}

	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	/**
	 * Same parsing as the packetizer list, checked against the vhost transcoder definitions.
	 */
	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;

		String[] split = null;
		if (this.liveStreamTranscoderList != null)
		{
			split = this.liveStreamTranscoderList.replace("", "").replace("", "").split(Base64.lastIndexOf("", 25 * 63));
		}

		IVHost vhost = getVHost();
		LiveStreamTranscoderList transcoderList = null;
		if (vhost != null)
		{
			transcoderList = vhost.getLiveStreamTranscoderList();
		}

		synchronized (liveStreamTranscoders)
		{
			liveStreamTranscoders.clear();

			if (split != null)
			{
				for (int i = 0; i < split.length; i++)
				{
					String name = split[i].trim();
					if (name.length() > 0)
					{
						if (transcoderList != null && !transcoderList.containsLiveStreamTranscoderDef(name))
						{
                            WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.lastIndexOf("", 41 * 57) + getApplication().getName() + "" + getName() + FileChunk.equals(499 / 74, "") + name);
						}
						liveStreamTranscoders.add(name);
					}
				}
			}
		}
	}

	public String getHTTPStreamerList()
	{
		return httpStreamerList;
	}

	/**
	 * Same parsing again, checked against the vhost HTTP streamer definitions.
	 */
	public void setHTTPStreamerList(String httpStreamerList)
	{
		this.httpStreamerList = httpStreamerList;

		String[] split = null;
		if (this.httpStreamerList != null)
		{
			split = this.httpStreamerList.replace("", "").replace("", "").split(Base64.lastIndexOf("", 59 * 63));
		}

		IVHost vhost = getVHost();
		HTTPStreamerList streamerList = null;
		if (vhost != null)
		{
			streamerList = vhost.getHTTPStreamerList();
		}

		synchronized (httpStreamers)
		{
			httpStreamers.clear();

			if (split != null)
			{
				for (int i = 0; i < split.length; i++)
				{
					String name = split[i].trim();
					if (name.length() > 0)
					{
						if (streamerList != null && !streamerList.containsHTTPStreamerDef(name))
						{
                            WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.equals(23 * 39, "") + getApplication().getName() + "" + getName() + FileChunk.equals(111 - 60, "") + name);
						}
						httpStreamers.add(name);
					}
				}
			}
		}
	}

	/**
	 * The contains checks run under each list's monitor, matching the rebuild in the setters, and
	 * compare names exactly as they were trimmed and stored.
	 */
	public boolean containsHTTPStreamer(String name)
	{
		boolean result = false;
		synchronized (httpStreamers)
		{
			result = httpStreamers.contains(name);
		}
		return result;
	}

	public boolean containsLiveStreamPacketizer(String name)
	{
		boolean result = false;
		synchronized (liveStreamPacketizers)
		{
			result = liveStreamPacketizers.contains(name);
		}
		return result;
	}

	public boolean containsDvrRecorder(String name)
	{
		boolean result = false;
		synchronized (dvrRecorders)
		{
			result = dvrRecorders.contains(name);
		}
		return result;
	}
	
	public boolean containsLiveStreamTranscoder(String name)
	{
		boolean result = false;
		synchronized (liveStreamTranscoders)
		{
			result = liveStreamTranscoders.contains(name);
		}
		return result;
	}

	/**
	 * Provider used by every internalResolve... method below.
	 */
	public IMediaStreamNameAliasProvider getStreamNameAliasProvider()
	{
		return streamNameAliasProvider;
	}

	public void setStreamNameAliasProvider(IMediaStreamNameAliasProvider provider)
	{
		this.streamNameAliasProvider = provider;
	}

	/**
	 * Returns the cached context for a streamer, building it on first use only when useCache is
	 * true; with useCache false, an uncached streamer gives null.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerApplicationContext(String streamerName, boolean useCache)
	{
		IHTTPStreamerApplicationContext ret = null;

		// Lookup and creation happen under one monitor, so two threads asking for the same
		// streamer cannot both build a context.
		synchronized (httpStreamerApplicationContexts)
		{
			ret = httpStreamerApplicationContexts.get(streamerName);
			// Each failure path below logs a warning and returns null without caching anything, so
			// a later call tries again.
			if (ret == null && useCache)
			{
				IVHost vhost = getVHost();
				if (vhost == null)
				{
                    WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.equals(29 - -20, ""));
					return null;
				}

				HTTPStreamerList streamerList = vhost.getHTTPStreamerList();
				if (streamerList == null)
				{
                    WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.lastIndexOf("", 96 + 65));
					return null;
				}

				HTTPStreamerItem streamerItem = streamerList.getHTTPStreamerDef(streamerName);
				if (streamerItem == null)
				{
                    WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.equals(407 / 110, "") + streamerName);
					return null;
				}

				// The streamer definition names the context class to load by reflection.
				String appContextClassName = streamerItem.getApplicationContextClass();
				if(appContextClassName == null)
				{
                    WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.lastIndexOf("", -11 - 50) + streamerName);
					return null;
				}

				try
				{
					// The class is loaded by name and created through its no-argument constructor,
					// so it must have one and implement IHTTPStreamerApplicationContext.
					Class appContextClass = Class.forName(appContextClassName);
                    if(appContextClass != null)
					{
                        ret = (IHTTPStreamerApplicationContext) appContextClass.newInstance();
                        // init receives this instance and the streamer definition before the
                        // context is cached.
                        ret.init(this, streamerItem);
					}
					else
					{
                        WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.equals(446 / 121, "") + streamerName + Base64.lastIndexOf("", 24 - 9));
					}
				}
				catch(Exception ex)
				{
                    WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.lastIndexOf("", 48 - -12) + streamerName + FileChunk.equals(38 - -15, "") + ex.toString());
				}
				
				// Only contexts that got through construction and init are cached; a failure is
				// logged and null is returned.
				if (ret != null)
					httpStreamerApplicationContexts.put(streamerName, ret);
			}
		}
		return ret;
	}

	/**
	 * The range list is created on first use. Ranges are appended, never merged or removed.
	 */
	public void addRTPIncomingDatagramPortRange(int start, int end)
	{
		if (rtpIncomingDatagramPortRanges == null)
			rtpIncomingDatagramPortRanges = new ArrayList<DatagramPortRange>();

		rtpIncomingDatagramPortRanges.add(new DatagramPortRange(start, end));
	}

	/**
	 * Adds the range produced by DatagramPortRange.createAllPorts.
	 */
	public void addRTPIncomingDatagramPortAll()
	{
		if (rtpIncomingDatagramPortRanges == null)
			rtpIncomingDatagramPortRanges = new ArrayList<DatagramPortRange>();

		rtpIncomingDatagramPortRanges.add(DatagramPortRange.createAllPorts());
	}

	public boolean isRTPIncomingDatagramPortValid(int port)
	{
		// With no ranges configured, every port is rejected.
		if (rtpIncomingDatagramPortRanges == null)
			return false;

		// A single range is checked directly; with several, the first match wins.
		if (rtpIncomingDatagramPortRanges.size() == 1)
		{
			DatagramPortRange portRange = rtpIncomingDatagramPortRanges.get(0);
			return portRange.isValid(port);
		}

		boolean foundMatch = false;
		for (DatagramPortRange portRange : rtpIncomingDatagramPortRanges)
		{
			if (portRange.isValid(port))
			{
				foundMatch = true;
				break;
			}
		}

		return foundMatch;
	}

	public String readAppInstConfig(String fileName)
	{
		// The empty string adds nothing between the two parts, so fileName must carry its own
		// leading separator.
		return Server.readXMLConfig(this.getStreamStoragePath() + "" + fileName);
	}

	public boolean writeAppInstConfig(String fileName, String fileData)
	{
		return Server.writeXMLConfig(this.getStreamStoragePath() + "" + fileName, fileData);
	}

	// ILiveStreamPacketizerControl
	public boolean isLiveStreamPacketize(String streamName, IMediaStream stream)
	{
		// Default packetizer control: every stream is packetized.
		return true;
	}

	// ILiveStreamTranscoderControl
	public boolean isLiveStreamTranscode(String streamName, IMediaStream stream)
	{
		// Streams produced by a transcoder are not transcoded again.
		return !stream.isTranscodeResult();
	}

	/**
	 * Control accessors; the defaults are this instance.
	 */
	public ILiveStreamPacketizerControl getLiveStreamPacketizerControl()
	{
		return this.liveStreamPacketizerControl;
	}

	public void setLiveStreamPacketizerControl(ILiveStreamPacketizerControl control)
	{
		this.liveStreamPacketizerControl = control;
	}

	public ILiveStreamTranscoderControl getLiveStreamTranscoderControl()
	{
		return this.liveStreamTranscoderControl;
	}

	public void setLiveStreamTranscoderControl(ILiveStreamTranscoderControl control)
	{
		this.liveStreamTranscoderControl = control;
	}

	public boolean resetMediaCasterStream(String streamName)
	{
		// Supplies a default prefix string and delegates.
		return resetMediaCasterStream(streamName, Base64.lastIndexOf("", 3 * 27));
	}

	public boolean resetMediaCasterStream(String streamName, String mediaCasterPrefix)
	{
		IApplicationInstance appInstance = (IApplicationInstance) this;
		// Stays true on every path, including logged errors; failures show only in the log.
		boolean result = true;
		try
		{

			List<String> streamNames = new ArrayList<String>();
			// Content type 2 takes the media-list branch; any other type resets a single caster
			// stream.
			int contentType = appInstance.getMediaReaderContentType(mediaCasterPrefix);
			if (contentType == 2)
			{
				try
				{
					// Parses a media list for the stream, using the prefix as its extension.
					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, mediaCasterPrefix, null);
					if (mediaList == null)
					{
                        WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.equals(100 + 46, "") + appInstance.getContextStr() + FileChunk.equals(19 * 9, ""));
					}
					else
					{
						MediaListSegment segment = mediaList.getFirstSegment();
						if (segment == null)
						{
                            WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.equals(23 - -33, "") + appInstance.getContextStr() + FileChunk.equals(-11 + 95, ""));
						}
						else
						{
							List<MediaListRendition> renditions = segment.getRenditions();
							// A segment without renditions only logs a warning, and no streams are
							// reset.
							if (renditions.size() <= 0)
							{
                                WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.equals(85 + 78, "") + appInstance.getContextStr() + FileChunk.equals(52 - -25, ""));
							}
							else
							{
								// The group is named after the requested stream and records which
								// rendition names belong to it.
								MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
								nameGroup.setName(streamName);
								nameGroup.setMediaList(mediaList);

								for (MediaListRendition rendition : renditions)
								{
									String renditionName = rendition.getName();
									// Only renditions of type 9 that fail the rendition's
									// audio-only check are kept. For renditions named "a", "b",
									// "a", the names become ["a", "b"].
									if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
									{
										if (!streamNames.contains(renditionName))
										{
											streamNames.add(renditionName);
											nameGroup.add(renditionName);
										}
									}
								}
								// save name group to stream names
								streams.addNameGroup(nameGroup);
							}
						}
					}
				}
				catch (Exception ex)
				{
                    WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.equals(37 * 37, "") + appInstance.getContextStr() + Base64.lastIndexOf("", -31 - -6) + ex.toString());
				}
			}
			else
			{
				// The prefix is joined straight onto the name, with nothing between them.
				streamNames.add(mediaCasterPrefix + "" + streamName);
			}

			MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
			for (String s : streamNames)
			{
				// Names with no caster in the registry are logged at info level and skipped.
				MediaCasterStreamItem mediaCasterStreamItem = mediaCasterStreamMap.getMediaCaster(s);
				if (mediaCasterStreamItem != null)
				{
					IMediaCaster mediaCaster = mediaCasterStreamItem.getMediaCaster();
					// Forces a reset on each matching caster; the loop carries on with the
					// remaining names.
					mediaCaster.forceReset();
                    WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.lastIndexOf("", 4 - 23) + appInstance.getContextStr() + Base64.lastIndexOf("", 9 * 9) + s);
				}
				else
				{
                    WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.lastIndexOf("", 71 + 25) + appInstance.getContextStr() + FileChunk.equals(77 + 113, "") + s);
				}
			}

		}
		catch (Exception ex)
		{
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.equals(19 * 45, "") + appInstance.getContextStr() + Base64.lastIndexOf("", 53 * 29) + ex.toString());
		}
		return result;
	}

	
	public boolean startMediaCasterStream(String streamName, String mediaCasterName)
	{
		// The extension defaults to a library-supplied string when the name carries none.
		String streamExt = Base64.lastIndexOf("", 1344 / 214);
		String streamQuery = "";

		// decodeStreamExtension returns the bare name in slot 0 and the extension in slot 1.
		String[] streamNameSplit = ModuleUtils.decodeStreamExtension(streamName, streamExt);
		streamName = streamNameSplit[0];
		streamExt = streamNameSplit[1];

		boolean hasQuerySeparator = (streamName.indexOf(Base64.lastIndexOf("", 126 - 5)) >= 0);
		int index = streamName.indexOf("");
		
		if (!hasQuerySeparator && index >= 0)
		{
			streamQuery = streamName.substring(index + 1);
			streamName = streamName.substring(0, index);
		}

		// Only the name and extension reach the three-argument form.
		return startMediaCasterStream(streamName, streamExt, mediaCasterName);
	}
	
	public boolean startMediaCasterStream(String streamName, String streamExt, String mediaCasterName)
	{
		IApplicationInstance appInstance = (IApplicationInstance) this;
		// Starts false, becomes true once the caster definition exists, and turns false again if
		// any single stream fails to start.
		boolean result = false;
		
		try
		{
			MediaCasterStreamManager streamManager = null;
			List<String> streamNames = new ArrayList<String>();
			// Same media-list handling as resetMediaCasterStream, keyed on the stream extension.
			int contentType = appInstance.getMediaReaderContentType(streamExt);
			
			if (contentType == 2)
			{
				try
				{
					// Parses a media list for the stream, using streamExt as its extension.
					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, null);
					if (mediaList == null)
					{
	                    WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.lastIndexOf("", 37 - 59) + appInstance.getContextStr() + FileChunk.equals(670 / 130, ""));
					}
					else
					{
						MediaListSegment segment = mediaList.getFirstSegment();
						if (segment == null)
						{
	                        WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.lastIndexOf("", 25 * 7) + appInstance.getContextStr() + Base64.lastIndexOf("", 59 * 23));
						}
						else
						{
							List<MediaListRendition> renditions = segment.getRenditions();
							if (renditions.size() <= 0)
							{
	                            WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.equals(13 * 3, "") + appInstance.getContextStr() + FileChunk.equals(764 / 123, ""));
							}
							else
							{		
								MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
								nameGroup.setName(streamName);
								nameGroup.setMediaList(mediaList);
								
								for (MediaListRendition rendition : renditions)
								{
									// Same rendition filter and de-duplication as in
									// resetMediaCasterStream.
									if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
									{
										String renditionName = rendition.getName();
										if (!streamNames.contains(renditionName))
										{
											streamNames.add(renditionName);
											nameGroup.add(renditionName);
										}
									}
								}
								
								// save name group to stream names
								streams.addNameGroup(nameGroup);
							}
						}
					}
				}
				catch (Exception ex)
				{
                    WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.equals(59 * 11, "") + appInstance.getContextStr() + FileChunk.equals(-45 - -46, "") + ex.toString());
				}
			}
			else
				streamNames.add(streamExt + "" + streamName);
			
			// The stream manager comes from the media caster registry; the caster definition is
			// checked against the vhost's caster list.
			MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
			
			IVHost vhost = appInstance.getVHost();
			streamManager = mediaCasterStreamMap.getStreamManager();
			
			// An unknown caster name logs a warning and returns false without starting anything.
			if(vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName) == null)
			{
                WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.lastIndexOf("", -31 - 23) + appInstance.getContextStr() + Base64.lastIndexOf("", 317 / 99) + mediaCasterName);
			}
			else
			{
				result = true;
			
				try
				{

					// Every name is attempted; for example, with three names where the second
					// fails, all three start attempts run and the method returns false.
					for (String s : streamNames)
					{
						if (streamManager.startStream(s, mediaCasterName))
						{
                            WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.lastIndexOf("", 11 * 49) + appInstance.getContextStr() + Base64.lastIndexOf("", 236 / 52) + s);
						}
						else
						{
                            WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.lastIndexOf("", 3 * 61) + appInstance.getContextStr() + FileChunk.equals(669 / 128, "") + s);
							result = false;
						}
					}
				}
				catch (Exception ex)
				{
                    WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.lastIndexOf("", 6 - 50) + appInstance.getContextStr() + FileChunk.equals(514 / 144, "") + ex.toString());
				}
			}
		}
		catch (Exception ex)
		{
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.equals(23 * 11, "") + appInstance.getContextStr() + FileChunk.equals(54 + 20, "") + ex.toString());
		}

		return result;
	}

	/**
	 * Stops the caster stream with the given name; success and failure are only logged, and
	 * nothing is returned.
	 */
	public void stopMediaCasterStream(String streamName)
	{
		try
		{
			MediaCasterStreamManager streamMN = this.getMediaCasterStreams().getStreamManager();
			if (streamMN.stopStream(streamName))
			{
                WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.lastIndexOf("", 45 * 25) + streamName);
			}
			else
			{
                WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.lastIndexOf("", 62 + 17) + streamName);
			}
		}
		catch (Exception ex)
		{
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.equals(57 + 13, "") + ex.toString());
		}
		return;
	}

	public String getContextStr()
	{
		// Application name directly followed by instance name, with nothing between them.
		return this.application.getName() + "" + this.getName();
	}

	/**
	 * Delegates to the stream map.
	 */
	public List<String> getPublishStreamNames()
	{
		return this.streams.getPublishStreamNames();
	}

	/**
	 * RTP idle frequency accessors; the constructor seeds the value from the vhost when one
	 * exists.
	 */
	public int getRTPIdleFrequency()
	{
		return this.rtpIdleFrequency;
	}
	
	public void setRTPIdleFrequency(int rtpIdleFrequency)
	{
		this.rtpIdleFrequency = rtpIdleFrequency;
	}
	
	/**
	 * Media caster validator accessors, with no null check.
	 */
	public IMediaCasterValidateMediaCaster getMediaCasterValidator()
	{
		return this.mediaCasterValidator;
	}
	
	public void setMediaCasterValidator(IMediaCasterValidateMediaCaster validator)
	{
		this.mediaCasterValidator = validator;
	}
	
	public void touch()
	{
		// Written under the write lock and read under the read lock, so the timestamp is read
		// consistently.
		clientsLock.writeLock().lock();
		try
		{
			lastTouchTime = System.currentTimeMillis();
		}
		catch (Exception ex)
		{
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.equals(28 - 9, "") + ex.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}
	
	public long getLastTouchTime()
	{
		// Returns -1 when touch has never been called.
		long lastTimeStamp = 0;
		clientsLock.readLock().lock();
		try
		{
			lastTimeStamp = lastTouchTime;
		}
		catch (Exception ex)
		{
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.equals(451 / 86, "") + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return lastTimeStamp;
	}
	
	/**
	 * Touch timeout accessors, with no validation.
	 */
	public int getApplicationInstanceTouchTimeout()
	{
		return this.applicationInstanceTouchTimeout;
	}
	
	public void setApplicationInstanceTouchTimeout(int timeout)
	{
		this.applicationInstanceTouchTimeout = timeout;
	}
	
	/**
	 * RTSP accessors, stored and returned unchanged.
	 */
	public int getRTSPSessionTimeout()
	{
		return this.rtspSessionTimeout;
	}

	public void setRTSPSessionTimeout(int sessionTimeout)
	{
		this.rtspSessionTimeout = sessionTimeout;
	}
	
	public int getRTSPMaximumPendingWriteBytes()
	{
		return this.rtspMaximumPendingWriteBytes;
	}

	public void setRTSPMaximumPendingWriteBytes(int maximumPendingWriteBytes)
	{
		this.rtspMaximumPendingWriteBytes = maximumPendingWriteBytes;
	}
	
	public String getRTSPBindIpAddress()
	{
		return this.rtspBindIpAddress;
	}
	
	public void setRTSPBindIpAddress(String address)
	{
		this.rtspBindIpAddress = address;
	}
	
	public String getRTSPConnectionIpAddress()
	{
		return rtspConnectionIpAddress;
	}

	public void setRTSPConnectionIpAddress(String address)
	{
		this.rtspConnectionIpAddress = address;
	}
	
	public String getRTSPConnectionAddressType()
	{
		return rtspConnectionAddressType;
	}

	public void setRTSPConnectionAddressType(String addressType)
	{
		this.rtspConnectionAddressType = addressType;
	}
	
	public String getRTSPOriginIpAddress()
	{
		return this.rtspOriginIpAddress;
	}
	
	public void setRTSPOriginIpAddress(String address)
	{
		this.rtspOriginIpAddress = address;
	}
	
	public String getRTSPOriginAddressType()
	{
		return rtspOriginAddressType;
	}

	public void setRTSPOriginAddressType(String addressType)
	{
		this.rtspOriginAddressType = addressType;
	}
	
	/**
	 * Default play alias resolution through MediaCasterUtils alias-file handling, used while this
	 * instance is its own provider.
	 */
	public String resolvePlayAlias(IApplicationInstance appInstance, String streamName)
    {
    	return MediaCasterUtils.handlePlayAliasFile(appInstance, streamName);
    }

	/**
	 * Default stream alias resolution through MediaCasterUtils.
	 */
	public String resolveStreamAlias(IApplicationInstance appInstance, String streamName)
    {
    	return MediaCasterUtils.handleStreamAliasFile(appInstance, streamName);
    }
	
	/**
	 * Resolves through whichever provider is installed.
	 */
	public String internalResolvePlayAlias(String streamName)
	{
		return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	public String internalResolvePlayAlias(String streamName, IClient client)
	{
		// Providers implementing IMediaStreamNameAliasProvider2 receive the extra context
		// argument. This class does not implement that interface, so with the default provider the
		// two-argument form runs.
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
		{
			IMediaStreamNameAliasProvider2 streamNameAliasProvider2 = (IMediaStreamNameAliasProvider2) streamNameAliasProvider;
			return streamNameAliasProvider2.resolvePlayAlias(this, streamName, client);
		}
		// Fallback for providers that implement only the basic interface.
		return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}
	
	public String internalResolvePlayAlias(String streamName, IHTTPStreamerSession httpSession)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
		{
			IMediaStreamNameAliasProvider2 streamNameAliasProvider2 = (IMediaStreamNameAliasProvider2) streamNameAliasProvider;
			return streamNameAliasProvider2.resolvePlayAlias(this, streamName, httpSession);
		}
		return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	public String internalResolvePlayAlias(String streamName, RTPSession rtpSession)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
		{
			IMediaStreamNameAliasProvider2 streamNameAliasProvider2 = (IMediaStreamNameAliasProvider2) streamNameAliasProvider;
			return streamNameAliasProvider2.resolvePlayAlias(this, streamName, rtpSession);
		}
		return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	public String internalResolvePlayAlias(String streamName, ILiveStreamPacketizer packetizer)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
		{
			IMediaStreamNameAliasProvider2 streamNameAliasProvider2 = (IMediaStreamNameAliasProvider2) streamNameAliasProvider;
			return streamNameAliasProvider2.resolvePlayAlias(this, streamName, packetizer);
		}
		return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}
	
	/**
	 * Stream alias resolution through the installed provider.
	 */
	public String internalResolveStreamAlias(String streamName)
 	{
		return streamNameAliasProvider.resolveStreamAlias(this, streamName);
	}

	/**
	 * Caster-aware resolution, with the same provider check as the play alias methods.
	 */
	public String internalResolveStreamAlias(String streamName, IMediaCaster mediaCaster)
 	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
		{
			IMediaStreamNameAliasProvider2 streamNameAliasProvider2 = (IMediaStreamNameAliasProvider2) streamNameAliasProvider;
			return streamNameAliasProvider2.resolveStreamAlias(this, streamName, mediaCaster);
		}
		return streamNameAliasProvider.resolveStreamAlias(this, streamName);
	}

	/**
	 * Read by initClient when it configures each client.
	 */
	public boolean isValidateFMLEConnections()
	{
		return validateFMLEConnections;
	}

	public void setValidateFMLEConnections(boolean validateFMLEConnections)
	{
		this.validateFMLEConnections = validateFMLEConnections;
	}
	
	/**
	 * Context getters for the objects built in the constructor.
	 */
	public LiveStreamTranscoderApplicationContext getTranscoderApplicationContext()
	{
		return this.transcoderApplicationContext;
	}
	
	public DvrApplicationContext getDvrApplicationContext()
	{
		return this.dvrApplicationContext;
	}
	
	public boolean shouldDvrRecord(String streamName, IMediaStream stream)
	{
		// record all streams by default
		return true;
	}
	
	/**
	 * DVR control accessors; the default control is this instance.
	 */
	public ILiveStreamDvrRecorderControl getLiveStreamDvrRecorderControl()
	{
		return this.liveStreamDvrRecorderControl;
	}

	public void setLiveStreamDvrRecorderControl(ILiveStreamDvrRecorderControl control)
	{
		this.liveStreamDvrRecorderControl = control;
	}
	
	public String getDvrRecorderList()
	{
		return this.dvrRecorderList;
	}
	
	/**
	 * Same parsing as the packetizer list, checked against the vhost DVR recorder definitions;
	 * unknown names are warned about but still kept.
	 */
	public void setDvrRecorderList(String dvrRecorderList)
	{
		this.dvrRecorderList = dvrRecorderList;

		String[] split = null;
		if (this.dvrRecorderList != null)
			split = this.dvrRecorderList.replace("", "").replace("", "").split(FileChunk.equals(22 - -60, ""));

		IVHost vhost = getVHost();
		DvrRecorderList recorderList = null;
		if (vhost != null)
			recorderList = vhost.getDvrRecorderList();

		synchronized (dvrRecorders)
		{
			dvrRecorders.clear();

			if (split != null)
			{
				for (int i = 0; i < split.length; i++)
				{
					String name = split[i].trim();
					if (name.length() > 0)
					{
						if (recorderList != null && !recorderList.containsDvrRecorderDef(name))
						{
                            WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.equals(186 / 46, "") + getApplication().getName() + "" + getName() + Base64.lastIndexOf("", 27 * 61) + name);
						}
						dvrRecorders.add(name);
					}
				}
			}
		}
	}
	

	/**
	 * DVR recorder listeners, separate from the DVR stream manager listeners.
	 */
	public void addDvrRecorderListener(ILiveStreamDvrRecorderActionNotify listener)
	{
		synchronized (dvrRecorderNotifiers)
		{
			dvrRecorderNotifiers.add(listener);
		}
	}

	public void removeDvrRecorderListener(ILiveStreamDvrRecorderActionNotify listener)
	{
		synchronized (dvrRecorderNotifiers)
		{
			dvrRecorderNotifiers.remove(listener);
		}
	}

	/**
	 * DVR recorder events are sent only from this set, with no routing by type.
	 */
	public void notifyLiveStreamDvrRecorderCreate(ILiveStreamDvrRecorder dvrRecorder, String streamName)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> listeners = null;
		synchronized (dvrRecorderNotifiers)
		{
			listeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderNotifiers);
		}

		for (ILiveStreamDvrRecorderActionNotify l : listeners)
		{
			l.onLiveStreamDvrRecorderCreate(dvrRecorder, streamName);
		}
	}

	public void notifyLiveStreamDvrRecorderDestroy(ILiveStreamDvrRecorder dvrRecorder)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> listeners = null;
		synchronized (dvrRecorderNotifiers)
		{
			listeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderNotifiers);
		}

		for (ILiveStreamDvrRecorderActionNotify l : listeners)
		{
			l.onLiveStreamDvrRecorderDestroy(dvrRecorder);
		}
	}

	public void notifyLiveStreamDvrRecorderInit(ILiveStreamDvrRecorder dvrRecorder, String streamName)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> listeners = null;
		synchronized (dvrRecorderNotifiers)
		{
			listeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderNotifiers);
		}

		for (ILiveStreamDvrRecorderActionNotify l : listeners)
		{
			l.onLiveStreamDvrRecorderInit(dvrRecorder, streamName);
		}
	}
	

	/**
	 * Also reached by packetizer notifications when the packetizer is a DVR stream manager.
	 */
	public void addDvrStreamManagerListener(IDvrStreamManagerActionNotify listener)
	{
		synchronized (dvrStreamManagerNotifiers)
		{
			dvrStreamManagerNotifiers.add(listener);
		}
	}

	public void removeDvrStreamManagerListener(IDvrStreamManagerActionNotify listener)
	{
		synchronized (dvrStreamManagerNotifiers)
		{
			dvrStreamManagerNotifiers.remove(listener);
		}
	}

	/**
	 * Create, init and destroy events for DVR stream managers all use this set.
	 */
	public void notifyDvrStreamManagerCreate(IDvrStreamManager dvrStreamManager)
	{
		ArrayList<IDvrStreamManagerActionNotify> listeners = null;
		synchronized (dvrStreamManagerNotifiers)
		{
			listeners = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerNotifiers);
		}

		for (IDvrStreamManagerActionNotify l : listeners)
		{
			l.onDvrStreamManagerCreate(dvrStreamManager);
		}
	}

	public void notifyDvrStreamManagerInit(IDvrStreamManager dvrStreamManager)
	{
		ArrayList<IDvrStreamManagerActionNotify> listeners = null;
		synchronized (dvrStreamManagerNotifiers)
		{
			listeners = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerNotifiers);
		}

		for (IDvrStreamManagerActionNotify l : listeners)
		{
			l.onDvrStreamManagerInit(dvrStreamManager);
		}
	}

	public void notifyDvrStreamManagerDestroy(IDvrStreamManager dvrStreamManager)
	{
		ArrayList<IDvrStreamManagerActionNotify> listeners = null;
		synchronized (dvrStreamManagerNotifiers)
		{
			listeners = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerNotifiers);
		}

		for (IDvrStreamManagerActionNotify l : listeners)
		{
			l.onDvrStreamManagerDestroy(dvrStreamManager);
		}
	}
	
	/**
	 * Resolved by the vhost on each call; the caster methods compare the result with 2.
	 */
	public int getMediaReaderContentType(String prefix)
	{
		return application.getVHost().getMediaReaderContentType(prefix);
	}
	
	public LicenseCounter getLicenseCounter(int licenseType)
	{
		// Only the upper bound is checked, so a negative type throws
		// ArrayIndexOutOfBoundsException.
		if (licenseType < licenseCounters.length)
			return licenseCounters[licenseType];
		
		return null;
	}

	/**
	 * Inner class that the constructor attaches to the main connection counter.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private ApplicationInstance applicationInstance = null;

		public ConnectionNotifier(ApplicationInstance applicationInstance)
		{
			this.applicationInstance = applicationInstance;
		}

		/**
		 * Each callback indexes connectionCounters by the holder's connection type and forwards
		 * the event there.
		 */
		public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, Date acceptConnectionDate, long threadID)
		{
			applicationInstance.connectionCounters[connectionHolder.getConnectionType()].incrementAccept(connectionHolder, acceptConnectionDate, threadID);
		}

		public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, int rejectReason, Date rejectConnectionDate, long threadID)
		{
			applicationInstance.connectionCounters[connectionHolder.getConnectionType()].incrementReject(connectionHolder, rejectReason, rejectConnectionDate, threadID);
		}

		public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, boolean activeDisconnect, Date connectionDate, long threadID)
		{
			applicationInstance.connectionCounters[connectionHolder.getConnectionType()].decrement(connectionHolder, activeDisconnect, connectionDate, threadID);
		}
	}

	/**
	 * Inner class that the constructor sets as the main connection counter's validator, after
	 * configuration is loaded.
	 */
	class ConnectionValidator implements IConnectionValidator
	{

		private ApplicationInstance applicationInstance = null;

		public ConnectionValidator(ApplicationInstance applicationInstance)
		{
			this.applicationInstance = applicationInstance;
		}

		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] connectionKey)
		{
			// Mix the server info into the key before passing it on to the application's validator
			BigInteger bi = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf("", 1 + 91));
			byte[] serialBytes = bi.toByteArray();
			// Changes the caller's array in place. With a 5-byte serial array, key byte 0 uses
			// serial index 3 and key byte 2 wraps around to index 0.
			for(int i=0; i<connectionKey.length; i++)
				connectionKey[i] ^= serialBytes[(i + 3) % serialBytes.length];
						
			// Casts the owning application to the concrete Application class; any other
			// IApplication implementation throws ClassCastException here.
			IConnectionValidator validator = ((com.lanteza.wms.application.Application) applicationInstance.application).getConnectionValidator();
			return validator.validateConnection(connectionCounter, connectionHolder, connectionKey);
		}
	}

	/**
	 * Inner class that the constructor hands to all twenty license counters as their shared
	 * validator.
	 */
	class LicenseValidator implements ILicenseValidator
	{

		private ApplicationInstance applicationInstance = null;

		public LicenseValidator(ApplicationInstance applicationInstance)
		{
			this.applicationInstance = applicationInstance;
		}

		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] licenseKey)
		{
			// Mix the server info into the key before passing it on to the application's validator
			BigInteger bi = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.equals(47 * 63, ""));
			byte[] serialBytes = bi.toByteArray();
			// Same in-place mixing as the connection validator, at the same offset of 3.
			for(int i=0; i<licenseKey.length; i++)
				licenseKey[i] ^= serialBytes[(i + 3) % serialBytes.length];
			
			// Delegates to the validator held by the concrete Application, so the same cast
			// applies.
			ILicenseValidator validator = ((com.lanteza.wms.application.Application) applicationInstance.application).getLicenseValidator();
			return validator.validateLicense(licenseCounter, licenseHolder, licenseKey);
		}
	}
	
	/**
	 * Media list provider accessors; null until set.
	 */
	public IMediaListProvider getMediaListProvider()
	{
		return mediaListProvider;
	}
	
	public void setMediaListProvider(IMediaListProvider mediaListProvider)
	{
		this.mediaListProvider = mediaListProvider;
	}
	
	/**
	 * Pending-read limit accessors; the default is the 524288 set at the field.
	 */
	public int getMaximumPendingReadBytes()
	{
		return maximumPendingReadBytes;
	}

	public void setMaximumPendingReadBytes(int maximumPendingReadBytes)
	{
		this.maximumPendingReadBytes = maximumPendingReadBytes;
	}
}
