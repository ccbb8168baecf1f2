/*
 * Holds the runtime state of one virtual host and drives its lifecycle. The constructor builds
 * connection and license counters and tries to load an optional plugin by reflection.
 * init(homePath) then loads each per-subsystem configuration and starts logging, the watchdog
 * thread, the thread pools, the IO scheduler, the idle workers and the UDP, RTP and HTTP streamer
 * contexts; shutdown later stops these in roughly reverse order. Clients and applications live in
 * two maps that share one reentrant read-write lock: applications are created lazily by
 * getApplication when their folder exists, and clients are created by getClient with id -1.
 * doWatchdog does the periodic housekeeping: it expires idle clients, unloads applications with no
 * instances and gathers IO statistics. Inner classes route connection and license events into
 * host-wide counters and pass a derived key array through them, ending the process when the key
 * that comes back does not match.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IOScheduler;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.admin.AdminServerNotifier;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientID;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterID;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.NetConnectionConnection;
import com.lanteza.wms.netconnection.NetConnectionID;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.DvrUtils;
import com.lanteza.wms.util.HTTPStreamerUtils;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.util.LiveStreamPacketizerUtils;
import com.lanteza.wms.util.LiveStreamTranscoderUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.MediaReaderUtils;
import com.lanteza.wms.util.MediaWriterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * One object per virtual host; the server owns it and must call setServer and init before it
 * serves traffic, since the inner validators cast the server field and init creates the watchdog
 * that shutdown halts.
 */
public class VHost implements IVHost
{
	/**
	 * Client objects keyed by client connection id. They are read and written only while
	 * applicationLock is held, so getClient, removeClient, reparentClient and checkClientTimeout
	 * see a consistent map.
	 */
	private Map<Integer, IClient>        clients              = new HashMap<Integer, IClient>();
	@SuppressWarnings("rawtypes")
	private Map                          applications         = new HashMap();
	/**
	 * Id sources seeded with 100; each increment runs inside a synchronized block on the object
	 * itself, so concurrent callers never share a value.
	 */
	private ClientID                     clientIds            = new ClientID(100);
	private NetConnectionID              netConnectionIds     = new NetConnectionID(100);
	private MediaCasterID                mediaCasterIds       = new MediaCasterID(100);
	/**
	 * Idle limit for clients in milliseconds (90 s). checkClientTimeout kills a client when now
	 * minus its last touch exceeds this.
	 */
	private int                          clientTimeout        = 90 * 1000;
	/**
	 * Frequencies in milliseconds that other components read through the getters; nothing in this
	 * class reads them directly.
	 */
	private int                          clientIdleFrequency      = 250;
	private int                          rtpIdleFrequency      = 1000;
	private int							 netConnectionIdleFrequency = 3 * 1000;
	/**
	 * Values in milliseconds, exposed through getters and setters for the code that enforces them.
	 */
	private int                          applicationTimeout   = 6 * 1000;
	private int                          pingTimeout          = 12 * 1000;
	private int                          validationFrequency  = 8 * 1000;
	/**
	 * Byte limits exposed through the getters; the read limit defaults to 512 * 1024 = 524288
	 * bytes.
	 */
	private int                          maximumPendingWriteBytes = 0;
	private int                          maximumPendingReadBytes  = 512 * 1024;
	private int                          maximumSetBufferTime     = 0;
	/**
	 * Settings for idleWorkers, copied into it only in init, so setter calls made after init do
	 * not reach the running workers.
	 */
	private int                          idleWorkerCount         = 4;
	private int                          idleCheckFrequency      = 100;
	private int                          idleMinimumWaitTime     = 5;

	private int                          keepAliveTimeout     = 2 * 1000;
	/**
	 * Pool sizes read in init; a value of zero or less leaves the matching pool null, and the pool
	 * getters then fall back to the server-wide pool. fileIOPoolSize goes to ioScheduler.init.
	 */
	private int                          coreTransportPoolSize= 100;	
	private int                          coreHandlerPoolSize  = 100;
	private int                          fileIOPoolSize       = 20;

	/**
	 * Created and started in init and halted in shutdown, so shutdown expects init to have run
	 * first.
	 */
	private VHostWatchdog                watchDog             = null;

	/**
	 * Host ports configured for this host and the separate host port used for the admin interface.
	 */
	private HostPortList                 hostPortsList        = new HostPortList();
	private HostPort                     adminInterfaceHostPort = null;
	private int                          netConnectionProcessorCount = 2;
	private HostPortConfig               netConnectionHostPortConfig = new HostPortConfig();
	private MediaCasterSettings          mediaCasterSettings  = new MediaCasterSettings();
	private MediaCasterList              mediaCasterList      = new MediaCasterList();
	private AuthenticationList           authenticationList   = new AuthenticationList();

	/**
	 * Map from HostPort to a small map that holds the acceptor and its handler under two fixed
	 * keys. Guarded by synchronizing on the map itself in addAcceptor, removeAcceptor and
	 * getAcceptors.
	 */
	private Map                          acceptors            = new HashMap();
																										//HostPort -> (String)Acceptor , (String)Handler
	private StreamList                   streamTypes          = new StreamList();
	private MediaReaderList              mediaReaders         = new MediaReaderList();
	private MediaWriterList              mediaWriters         = new MediaWriterList();

	private String                       homePath             = null;
	protected WMSProperties              properties           = new WMSProperties();

	private ThreadPool                   transportThreadPool  = null;
	private ThreadPool                   handlerThreadPool    = null;          							//Thread pool for IO Handlers for this Host
	private String                       name                 = null;
	private NetConnectionConnection      netConnectionConnection = null;
	private MediaCasterConnection        mediaCasterConnection   = null;

	private Set<IApplicationNotify>      applicationListeners = new HashSet<IApplicationNotify>();

	private Set<IAcceptorNotify>         acceptorListeners    = new HashSet<IAcceptorNotify>(); 

	/**
	 * Scheduler for file IO, sized by fileIOPoolSize in init and terminated and set to null in
	 * shutdown.
	 */
	private IOScheduler                  ioScheduler          = new IOScheduler();
	/**
	 * Host-wide IO totals that updateIOPerformance and unloadApplication fold each application's
	 * counters into.
	 */
	private IOPerformanceCounter         ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Seven per-type slots, filled in the constructor together with connectionCounters.
	 * ConnectionNotifier indexes connectionCounters by connection type, so types must fall in 0 to
	 * 6.
	 */
	private IOPerformanceCounter[]       ioPerformanceCounters= new IOPerformanceCounter[7];

	private ConnectionCounter            connectionCounter    = new ConnectionCounter();
	/**
	 * One counter per license type 0 to 19. getLicenseCounter returns null for a type of 20 or
	 * more, and every new application gets one LicenseNotifier per slot.
	 */
	private LicenseCounter[]             licenseCounters      = new LicenseCounter[20];
	/**
	 * Validators built with this host; the license validator is attached to every license counter
	 * in the constructor.
	 */
	private LicenseValidator             licenseValidator     = new LicenseValidator(this);
	private ConnectionCounterSimple[]    connectionCounters   = new ConnectionCounterSimple[7];
	private ConnectionValidator          connectionValidator  = new ConnectionValidator(this);

	/**
	 * Set by setServer; both inner validators cast it to Server and delegate to its validators, so
	 * it must be set before any connection or license is validated.
	 */
	private IServer                      server               = null;

	/**
	 * Started when the host object is built; it backs the date-started and time-running getters
	 * and updateLoggingDuration.
	 */
	private ElapsedTimer                 startTimer           = new ElapsedTimer();

	/**
	 * Host-wide connection cap; 0 means no host limit, because ConnectionValidator only applies it
	 * when it is greater than 0.
	 */
	private int                          connectionLimit      = 0;

	/**
	 * MP3 tag mappings, filled by loadConfigs from the local file or the config URL.
	 */
	public Map                           mp3TagMap            = new HashMap();

	/**
	 * Reentrant lock over both clients and applications. Methods that already hold the write lock,
	 * such as shutdown, shutdownIdleApplications and startStartupStreams, can re-enter it through
	 * getApplication, killClient and unloadApplication.
	 */
	private WMSReadWriteLock             applicationLock      = new WMSReentrantReadWriteLock();
	private boolean                      removeApplications   = true;

	private IdleWorkersUtil              idleWorkers          = null;

	/**
	 * Tracks the open IO sessions; killClient, killRTSPSession and the scheduled read and write
	 * statistics all go through it.
	 */
	private VHostSessionMap              vHostSessionMap      = new VHostSessionMap(this);
	
	/**
	 * Class name and loaded class for the output stream type;
	 * setByteArrayOutputStreamBaseClassPath keeps the two in step and getOutputStream instantiates
	 * the class.
	 */
	private String                       byteArrayOutputStreamBaseClassPath = "";
	private Class                        outputStreamClass    = null;
	
	/**
	 * Contexts built with this host; they are initialised in init and shut down first in shutdown.
	 */
	private RTPContext                   rtpContext           = new RTPContext(this);
	private HTTPStreamerContext          httpStreamerContext  = new HTTPStreamerContext(this);
	
	private RTPUDPDatagramConfig         rtpDatagramConfigIncoming = new RTPUDPDatagramConfig();
	private RTPUDPDatagramConfig         rtpDatagramConfigOutgoing = new RTPUDPDatagramConfig();
	
	/**
	 * Only set through setShuttingDown and read through isShuttingDown; shutdown itself does not
	 * touch it.
	 */
	private boolean                      shuttingDown         = false;
	/**
	 * Shared id source taken from the server singleton. removeClient releases ids back to it, so
	 * ids are unique across hosts while a client is registered.
	 */
	private RandomIdGenerator            clientIdGenerator    = null;

	private Properties					 dynamicLogProperties = null;
	
	private UDPTransportManager          udpTransportManager  = new UDPTransportManager();

	private HTTPStreamerList             httpStreamerList     = new HTTPStreamerList();
	/**
	 * Adapters keyed by id, guarded by synchronizing on the map. initHTTPStreamerAdapters
	 * initialises whatever is registered when loadConfigs ends.
	 */
	private Map<String, IHTTPStreamerAdapter> httpStreamerAdapters = new HashMap<String, IHTTPStreamerAdapter>();
	
	private LiveStreamPacketizerList     liveStreamPacketizerList = new LiveStreamPacketizerList();
	private LiveStreamTranscoderList     liveStreamTranscoderList = new LiveStreamTranscoderList();
	
	private DvrRecorderList              dvrRecorderList = new DvrRecorderList(); 
	/**
	 * Streams loaded from configuration and started or stopped as a group by startStartupStreams
	 * and stopStartupStreams.
	 */
	private List<StartupStream>          startupStreams = new ArrayList<StartupStream>(); 
	private boolean                      startStartupStreamsEnabled = true;

	private DvrStoreList                 dvrStoreList = new DvrStoreList();

	
	/**
	 * Builds the parts that need no configuration; configuration, threads and contexts wait for
	 * init. The server singleton must already exist, because the client id generator is taken from
	 * it here.
	 */
	public VHost(String name)
	{
		this.name = name;
		
		this.netConnectionConnection = new NetConnectionConnection(this);
		this.mediaCasterConnection = new MediaCasterConnection(this);
		
		this.idleWorkers = new IdleWorkersUtil();
		this.clientIdGenerator = Server.getInstance().getClientIdGenerator();	
		
		// Loads the default output stream class at construction, so getOutputStream works even
		// before init.
		setByteArrayOutputStreamBaseClassPath(FileChunk.equals(24-39,""));
        	
		// One loop fills both per-type arrays, which relies on connectionCounters being at least
		// as long as ioPerformanceCounters (both have 7 slots).
		for(int i=0;i<ioPerformanceCounters.length;i++)
		{
		    ioPerformanceCounters[i] = new IOPerformanceCounter();
		    connectionCounters[i] = new ConnectionCounterSimple();
		}

		// Every license type gets its own counter, and each one consults this host's
		// LicenseValidator before accepting.
		for(int i=0;i<licenseCounters.length;i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}

		// Runs last so the plugin receives a fully built host in its setup method.
		loadPlugin();
	}

	/**
	 * Loads the plugin class by name, creates it with its no-argument constructor and calls its
	 * one-argument setup method with this host. It then stores the instance and the class in
	 * properties under two keys, which callPluginMethod reads back. Any failure, including a
	 * missing class, is swallowed, so the host runs without a plugin and later plugin hooks do
	 * nothing.
	 */
	private final void loadPlugin()
	{
		try
		{
			Class pluginClazz = Class.forName(Base64.lastIndexOf("",595/177));
			if(pluginClazz != null)
			{
				Object plugin = pluginClazz.newInstance();
				if(plugin != null)
				{
					Method method = pluginClazz.getMethod(FileChunk.equals(43*43,""),new Class[] {IVHost.class});
					if(method != null)
					{
						method.invoke(plugin,new Object[] {this});
						// The entries are stored only after the setup call succeeds, so a plugin
						// whose setup threw is never called again.
						properties.put(FileChunk.equals(59+80,""), plugin);
						properties.put(Base64.lastIndexOf("",525/112), pluginClazz);
					}
				}
			}
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Calls a public no-argument method on the stored plugin by name. With no plugin stored, both
	 * lookups return null and nothing runs; a missing method makes getMethod throw, and that
	 * exception is swallowed here like any failure in the call.
	 */
	private final void callPluginMethod(String methodName)
	{
		try
		{
			Class pluginClazz = (Class)properties.get(FileChunk.equals(34-(-32),""));
			if(pluginClazz != null)
			{
				Object plugin = properties.get(FileChunk.equals(1319/218,""));
				if(plugin != null)
				{
					Method method = pluginClazz.getMethod(methodName);
					if(method != null)
					{
						method.invoke(plugin);
					}
				}
			}
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Plugin hooks; init calls the first one as its last step, and the start and stop hooks are
	 * left to outside callers.
	 */
	public void initWinMedia()
	{
		callPluginMethod(FileChunk.equals(47*37,""));
	}

	public void startWinMedia()
	{
		callPluginMethod(FileChunk.equals(67+75,""));
	}

	public void stopWinMedia()
	{
		callPluginMethod(Base64.lastIndexOf("",60-25));
	}
	@NoMBean
	public void setServer(IServer server)
	{
		this.server = server;
	}

	/**
	 * The order matters here: homePath must be set before loadConfigs and initLogging, which build
	 * every path from it. Pool sizes and idle worker settings are read only after loadConfigs, so
	 * values set through the setters by then take effect.
	 */
	@NoMBean
	public void init(String homePath)
	{
		this.homePath = normalizeHomePath(homePath);

		loadConfigs();

		initLogging();

		// The watchdog thread is marked daemon so it cannot keep the JVM alive on its own.
		watchDog = new VHostWatchdog(this,500);
		watchDog.setName(Base64.lastIndexOf("",1336/210));
		watchDog.setDaemon(true);
		watchDog.start();

		ioScheduler.init(fileIOPoolSize);

		// A non-positive size skips the pool, and getTransportThreadPool and getHandlerThreadPool
		// then return the server-wide pool instead.
		if (coreTransportPoolSize > 0)
		{
			transportThreadPool = new ThreadPool(this,Base64.lastIndexOf("",1302/233)+name);
			transportThreadPool.init(coreTransportPoolSize);
		}
		if (coreHandlerPoolSize > 0)
		{
			handlerThreadPool = new ThreadPool(this,Base64.lastIndexOf("",39-5)+name);
			handlerThreadPool.init(coreHandlerPoolSize);
		}

		// The idle workers take their count, poll frequency and minimum wait from the fields
		// before start; later changes to those fields do not reach the running workers.
		idleWorkers.setWorkerCount(getIdleWorkerCount());
		idleWorkers.setPollFreq(getIdleCheckFrequency());
		idleWorkers.setMinimumWaitTime(getIdleMinimumWaitTime());
		idleWorkers.start();
		
		// Transport and streaming contexts start after the pools and idle workers exist, since
		// they run on this host's infrastructure.
		udpTransportManager.init(this);
		
		rtpContext.init();
		httpStreamerContext.init();
		
		initWinMedia();
	}

	/**
	 * Is the vhost home path the app path
	 */
	public boolean isHomePathAppPath() {

		// With a URL-based server configuration the home path is never treated as the app path.
		if(Bootstrap.isServerURLConfig()) {
			return false;
		}

		String appPath = Bootstrap.getServerHome(1);	
		// File.equals compares path names without resolving them, so two different spellings of
		// one directory count as different paths here.
		return new File(homePath).equals(new File(appPath));
	}
	
	private final void initLogging()
	{
		// A host whose home path is the app path keeps the server's logging; otherwise a local
		// logging config under the home path wins, then a config URL that carries this host's
		// name, and with neither the logging is left as it is.
		if(!isHomePathAppPath()) {
			
			String configPath = homePath + File.separatorChar + Base64.lastIndexOf("",47*9) + File.separatorChar +
											    Base64.lastIndexOf("",45+53);
			
			if(new File(configPath).exists()) {
				WMSLoggerFactory.initializeLogging(URLUtils.pathToFileURL(configPath),this);
			}
			else if(Bootstrap.getConfigURL() !=  null) {
				String configURL = URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), 
													  FileChunk.equals(55*35,"")+URLUtils.encodeValue(getName()) + 
													  FileChunk.equals(1525/219,"")+URLUtils.encodeValue(Base64.lastIndexOf("",-45-(-27))));
				WMSLoggerFactory.initializeLogging(configURL,this);
			}
		}
	}

	/**
	 * Stops the streaming contexts and idle workers first so no new work arrives, then removes
	 * clients and applications under the write lock, and only then halts the watchdog and
	 * terminates the pools and the IO scheduler.
	 */
	public void shutdown()
	{
		List list = new ArrayList();
		rtpContext.shutdown();
		httpStreamerContext.shutdown();
		idleWorkers.halt();

		applicationLock.writeLock().lock();
		try
		{
			// Client ids are copied first, because killClient ends in removeClient, which removes
			// entries from the map being walked.
			list.addAll(clients.keySet());
			for (Integer clientId : (List<Integer>)list)
				killClient(clientId);
			list.clear();

			// Application names are copied for the same reason, since unloadApplication removes
			// each entry from applications.
			Iterator valueIterator = applications.keySet().iterator();
			while(valueIterator.hasNext())
			{
				String name = (String)valueIterator.next();
				list.add(new String(name));
			}

			for (String name : (List<String>)list)
			{
				IApplication application = getApplication(name);
				// The logging context is cleared before and after each unload so one application's
				// context does not stick to the next one's log lines.
				VHostUtils.clearLoggingContext();
				if (application != null)
					unloadApplication(application,true);
				VHostUtils.clearLoggingContext();
			}
			list.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf("",-8-59)+e.toString());
			e.printStackTrace();
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}

		watchDog.halt();

		// The pools are set to null after termination, so later pool lookups fall back to the
		// server-wide pools.
		if (transportThreadPool != null)
		{
			transportThreadPool.terminate();
			transportThreadPool = null;
		}
		if (handlerThreadPool != null)
		{
			handlerThreadPool.terminate();
			handlerThreadPool = null;
		}

		if (ioScheduler != null)
			ioScheduler.terminate();
		ioScheduler = null;
	}

	/**
	 * Shuts down each instance of the named application and then unloads it with shuttingDown
	 * false; an unknown name does nothing.
	 */
	public void shutdownApplication(String appName)
	{
		applicationLock.writeLock().lock();
		try
		{
			Application application = (Application) applications.get(appName);
			if (application != null)
			{
				Iterator<String> keyIt = application.getAppInstanceNames().iterator();
				while (keyIt.hasNext())
				{
					String key = keyIt.next();
					application.shutdownAppInstance(key);
				}
				unloadApplication(application,false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf("",112-58)+e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
	}

	public boolean startApplicationInstance(String name) 
	{
		return startApplicationInstance(name,null);
	}

	/**
	 * Null names are replaced by default names. getApplication may create the application lazily,
	 * and the result is true only when both the application and the requested instance are
	 * obtained; an exception is logged and gives false.
	 */
	public boolean startApplicationInstance(String applicationName, String applicationInstanceName)
	{
		boolean isOk = false;
		applicationLock.writeLock().lock();
		try
		{
			if (applicationName == null)
				applicationName = FileChunk.equals(-23-(-44),"");
			if (applicationInstanceName == null)
				applicationInstanceName = Base64.lastIndexOf("",-4-20);

			IApplication application = getApplication(applicationName);
			if (application != null) 
			{
				IApplicationInstance applicationInstance = application.getAppInstance(applicationInstanceName);
				if (applicationInstance != null) 
				{
					isOk = true;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf("",-19-61)+e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		return isOk;
	}
	
	public boolean touchApplicationInstance(String name) 
	{
		return touchApplicationInstance(name,null);
	}

	/**
	 * Same lookup as startApplicationInstance, but it also calls touch() on the instance it finds;
	 * it returns false when either level is missing.
	 */
	public boolean touchApplicationInstance(String applicationName, String applicationInstanceName)
	{
		boolean isOk = false;
		applicationLock.writeLock().lock();
		try
		{
			if (applicationName == null)
				applicationName = FileChunk.equals(33*15,"");
			if (applicationInstanceName == null)
				applicationInstanceName = Base64.lastIndexOf("",347/72);

			IApplication application = getApplication(applicationName);
			if (application != null) 
			{
				IApplicationInstance applicationInstance = application.getAppInstance(applicationInstanceName);
				if (applicationInstance != null) 
				{
					applicationInstance.touch();
					isOk = true;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.equals(798/127,"")+e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		return isOk;
	}

	/**
	 * Combines directory names under the applications folder of the home path with names returned
	 * for this host from the config URL. A name present in both places appears twice in the
	 * result.
	 */
	public List getApplicationFolderNames()
	{
		List list = new ArrayList();
		File folder = null;
		File folders[] = null;
		String path = getHomePath() + Base64.lastIndexOf("",-66-(-35));
		
		folder = new File(path);
		if (folder.exists())
		{
			folders = folder.listFiles();
			for(int i=0;i<folders.length;i++)
			{
				folder = folders[i];
				if (folder.getName().startsWith("")) {
					continue;
				}
				
				if (folder.exists() && folder.isDirectory())
				{
					String name = folder.getName();
					list.add(name);
				}
			}
		}
		
		if(Bootstrap.getConfigURL() != null) {
			String appHomeURL = URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), 
		  			  FileChunk.equals(75+35,"")+URLUtils.encodeValue(getName()) + 
		  			  FileChunk.equals(55*35,"")+URLUtils.encodeValue(FileChunk.equals(59*45,"")));
			list.addAll(VHostUtils.getApplicationFolders(appHomeURL));
		}
		
		return list;
	}

	/**
	 * Lists only applications currently loaded in memory, unlike getApplicationFolderNames, which
	 * lists what exists on disk or remotely.
	 */
	public List getApplicationNames()
	{
		List list = new ArrayList();
		applicationLock.readLock().lock();
		try
		{
			list.addAll(applications.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf("",14-21)+e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		return list;
	}

	/**
	 * Folds the application's IO counters into the host total before shutting it down, so its
	 * traffic stays in the host figures. The map entry is removed afterwards, and listeners are
	 * notified after this method has released its own hold on the lock.
	 */
	@SuppressWarnings("rawtypes")
	private final void unloadApplication(IApplication application, boolean shuttingDown)
	{
		((Application) application).addIOPerformance(ioPerformanceCounter);
		application.shutdown(shuttingDown);
		applicationLock.writeLock().lock();
		try
		{
			String name = application.getName();
			applications.remove(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf("",732/159)+e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		notifyApplicationDestroy(application);
	}

	/**
	 * Returns the path unchanged.
	 */
	private final String normalizeHomePath(String varHomePath)
	{
		return varHomePath;
	}

	/**
	 * gets an IVHost property by name
	 */
	public String getProperty(String key)
	{
		return properties.getPropertyStr(key);
	}

	/**
	 * For each subsystem it loads a local file under the home path when one exists; otherwise, if
	 * a config URL is set, it loads from that URL with this host's name and a resource name
	 * appended. With neither, it logs the local path as an error.
	 */
	@SuppressWarnings("resource")
	private final void loadConfigs()
	{		
		String url = null;
		String homeURL = null;

		String configURL = Bootstrap.getConfigURL();
		
		url=homePath + File.separatorChar + FileChunk.equals(427/78,"") + File.separatorChar + Base64.lastIndexOf("",9*9);
		if(new File(url).exists()) {
			// Local files are passed as file URLs, so each loader takes the same kind of argument
			// for both sources.
			StreamUtils.loadConfigFile(streamTypes, URLUtils.pathToFileURL(url));
		}
		else if(configURL != null) {
			homeURL = URLUtils.appendParamsToUrl(configURL, 
					  FileChunk.equals(111/34,"")+URLUtils.encodeValue(getName()) + 
					  Base64.lastIndexOf("",41*63)+URLUtils.encodeValue(FileChunk.equals(19*19,"")));
			StreamUtils.loadConfigFile(streamTypes, homeURL);
		}
		else {		
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.equals(59+17,"")+url);
		}

		url=homePath + File.separatorChar + Base64.lastIndexOf("",31*21) + File.separatorChar + FileChunk.equals(41*55,"");
		if(new File(url).exists()) {
			MediaReaderUtils.loadConfigFile(mediaReaders, URLUtils.pathToFileURL(url));
		}
		else if(configURL != null) {
			homeURL = URLUtils.appendParamsToUrl(configURL, 
					  FileChunk.equals(68+15,"")+URLUtils.encodeValue(getName()) + 
					  Base64.lastIndexOf("",1534/236)+URLUtils.encodeValue(FileChunk.equals(692/135,"")));
			MediaReaderUtils.loadConfigFile(mediaReaders, homeURL);
		}
		else {		
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.equals(21*27,"")+url);
		}

		url=homePath + File.separatorChar + Base64.lastIndexOf("",45-(-29)) + File.separatorChar + FileChunk.equals(47*55,"");
		if(new File(url).exists()) {
			MediaWriterUtils.loadConfigFile(mediaWriters, URLUtils.pathToFileURL(url));
		}
		else if(configURL != null) {
			homeURL = URLUtils.appendParamsToUrl(configURL, 
					  Base64.lastIndexOf("",4+5)+URLUtils.encodeValue(getName()) + 
					  FileChunk.equals(47*63,"")+URLUtils.encodeValue(FileChunk.equals(33*35,"")));
			MediaWriterUtils.loadConfigFile(mediaWriters, homeURL);
		}
		else {		
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.equals(-15-47,"")+url);
		}

		url = homePath + File.separatorChar + Base64.lastIndexOf("",4+73) + File.separatorChar + Base64.lastIndexOf("", 77-69);
		if(new File(url).exists())
			VHostUtils.loadMP3TagMap(mp3TagMap, URLUtils.pathToFileURL(url));
		else if(configURL  != null) {
			homeURL = URLUtils.appendParamsToUrl(configURL, 
					  Base64.lastIndexOf("",49*43)+URLUtils.encodeValue(getName()) + 
					  FileChunk.equals(23*3,"")+URLUtils.encodeValue(Base64.lastIndexOf("",10-(-25))));
			VHostUtils.loadMP3TagMap(mp3TagMap, homeURL);
		}	
		else		
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.equals(15*37,"")+url);

		url = homePath + File.separatorChar + Base64.lastIndexOf("",10-(-32)) + File.separatorChar + FileChunk.equals(82+27,"");
		if(new File(url).exists())
			HTTPStreamerUtils.loadConfigFile(this, URLUtils.pathToFileURL(url));
		else if(configURL != null) {
			homeURL = URLUtils.appendParamsToUrl(configURL, 
					  FileChunk.equals(-6+124,"")+URLUtils.encodeValue(getName()) + 
					  Base64.lastIndexOf("",93+42)+URLUtils.encodeValue(Base64.lastIndexOf("",14+119)));			
			HTTPStreamerUtils.loadConfigFile(this, homeURL);
		}
		else
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.equals(199/45,"")+url);

		url = homePath + File.separatorChar + Base64.lastIndexOf("",-1-1) + File.separatorChar + Base64.lastIndexOf("",31-54);
		if(new File(url).exists())
			LiveStreamPacketizerUtils.loadConfigFile(this, URLUtils.pathToFileURL(url));
		else if(configURL  != null) {
			homeURL = URLUtils.appendParamsToUrl(configURL, 
			  Base64.lastIndexOf("",7*15)+URLUtils.encodeValue(getName()) + 
			  Base64.lastIndexOf("",6-35)+URLUtils.encodeValue(Base64.lastIndexOf("",19*13)));
			LiveStreamPacketizerUtils.loadConfigFile(this, homeURL);
		}	
		else		
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf("", -60-28)+url);
		
		url = homePath + File.separatorChar + FileChunk.equals(39*53,"") + File.separatorChar + FileChunk.equals(37*53,"");
		// The transcoder and DVR sections have no final else, so when neither a file nor a config
		// URL exists they are skipped without logging.
		if(new File(url).exists())
			LiveStreamTranscoderUtils.loadConfigFile(this, URLUtils.pathToFileURL(url));
		else if(configURL  != null) {
			homeURL = URLUtils.appendParamsToUrl(configURL, 
			  Base64.lastIndexOf("",3*23)+URLUtils.encodeValue(getName()) + 
			  Base64.lastIndexOf("",19*15)+URLUtils.encodeValue(FileChunk.equals(5-10,"")));
			LiveStreamTranscoderUtils.loadConfigFile(this, homeURL);
		}	

		url = homePath + File.separatorChar + Base64.lastIndexOf("",79-78) + File.separatorChar + Base64.lastIndexOf("",-44-14);
		if(new File(url).exists())
			DvrUtils.loadConfigFile(this, URLUtils.pathToFileURL(url));
		else if(configURL  != null) {
			homeURL = URLUtils.appendParamsToUrl(configURL, 
			  FileChunk.equals(35*19,"")+URLUtils.encodeValue(getName()) + 
			  FileChunk.equals(7*49,"")+URLUtils.encodeValue(FileChunk.equals(82-42,"")));
			DvrUtils.loadConfigFile(this, homeURL);
		}	

		url = homePath + File.separatorChar + FileChunk.equals(-63-62,"") + File.separatorChar + Base64.lastIndexOf("",107+26);
		if(new File(url).exists())
			VHostUtils.loadConfigFile(this, URLUtils.pathToFileURL(url));
		else if(configURL!= null) {
			homeURL = URLUtils.appendParamsToUrl(configURL, 
			  FileChunk.equals(245/58,"")+URLUtils.encodeValue(getName()) + 
			  Base64.lastIndexOf("",13*15)+URLUtils.encodeValue(FileChunk.equals(86-47,"")));
			VHostUtils.loadConfigFile(this, homeURL);
		}		
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf("",17*25)+url);

		url = homePath + File.separatorChar + FileChunk.equals(13*53,"") + File.separatorChar + Base64.lastIndexOf("",434/76);
		if(new File(url).exists())
			MediaCasterUtils.loadConfigFile(this, URLUtils.pathToFileURL(url));
		else if(configURL != null) {
			homeURL = URLUtils.appendParamsToUrl(configURL, 
			  FileChunk.equals(537/85,"")+URLUtils.encodeValue(getName()) + 
			  FileChunk.equals(76+21,"")+URLUtils.encodeValue(Base64.lastIndexOf("",1193/215)));
			MediaCasterUtils.loadConfigFile(this, homeURL);
		}
		else
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.equals(-22-(-55),"")+url);

		url = homePath + File.separatorChar + FileChunk.equals(9*61,"") + File.separatorChar + Base64.lastIndexOf("",569/102);
		// RTP settings are loaded into the RTP context rather than into this host directly.
		if(new File(url).exists())
			RTPUtils.loadConfigFile(getRTPContext(), URLUtils.pathToFileURL(url));
		else if(configURL != null)
		{			
			homeURL = URLUtils.appendParamsToUrl(configURL, 
			  Base64.lastIndexOf("",111+19)+URLUtils.encodeValue(getName()) + 
			  FileChunk.equals(195/31,"")+URLUtils.encodeValue(Base64.lastIndexOf("",29-59)));
			RTPUtils.loadConfigFile(getRTPContext(), homeURL);
		}
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf("",775/164)+url);

		url = homePath + File.separatorChar + FileChunk.equals(-35-39,"") + File.separatorChar + Base64.lastIndexOf("",104+30);
		if(new File(url).exists())
			AuthenticationUtils.loadConfigFile(this, URLUtils.pathToFileURL(url));
		else if(configURL != null) {
			homeURL = URLUtils.appendParamsToUrl(configURL, 
			  FileChunk.equals(791/232,"")+URLUtils.encodeValue(getName()) + 
			  FileChunk.equals(25*37,"")+URLUtils.encodeValue(FileChunk.equals(45+68,"")));
			AuthenticationUtils.loadConfigFile(this, homeURL);
		}
		else		
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf("",9+24)+url);

		url = homePath + File.separatorChar + Base64.lastIndexOf("",77+72) + File.separatorChar + Base64.lastIndexOf("",105+101);
		if(new File(url).exists())
			VHostUtils.loadStartupStreams(this, URLUtils.pathToFileURL(url));
		else if(configURL != null) {			
			homeURL = URLUtils.appendParamsToUrl(configURL, 
			  Base64.lastIndexOf("", 51*51) + URLUtils.encodeValue(getName()) + 
			  FileChunk.equals(9*29,"")+URLUtils.encodeValue(Base64.lastIndexOf("",368/107)));
			VHostUtils.loadStartupStreams(this, homeURL);
		}
		else		
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf("",15*31)+url);

		// Adapter init must run after all the loaders above, because it initialises only the
		// adapters registered by then.
		initHTTPStreamerAdapters();

	}

	@NoMBean
	public StreamList getStreamTypes()
	{
		return streamTypes;
	}

	public int getClientTimeout()
	{
		return clientTimeout;
	}

	/**
	 * gets a guaranteed unique net connection id for the host
	 */
	public int getNextNetConnectionId()
	{
		int id;
		synchronized(netConnectionIds)
		{
			id = netConnectionIds.incNetConnectionID(); 
		}
		return id;
	}

	/**
	 * gets a guaranteed unique media caster id for the host
	 */
	public int getNextMediaCasterId()
	{
		int id;
		synchronized(mediaCasterIds)
		{
			id = mediaCasterIds.incMediaCasterID(); 
		}
		return id;
	}


	/**
	 * With id -1 and create true, a new Client gets a fresh id from the shared generator and is
	 * registered under the write lock. With id -1 and create false the result is null; any other
	 * id is only looked up under the read lock and never created.
	 */
	@NoMBean
	public IClient getClient(int id, boolean create)
	{
		IClient myClient = null;
		if (id == -1)
		{
			if (create)
			{
				// The id is drawn before the lock is taken; the generator is shared across hosts
				// and does not need this host's lock.
				int clientConnectionId = clientIdGenerator.getNextId();
				
				applicationLock.writeLock().lock();
				try
				{
					myClient = new Client(this,clientConnectionId);
					clients.put(new Integer(clientConnectionId), myClient);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf("",-22-53)+e.toString());
				}
				finally
				{
					applicationLock.writeLock().unlock();
				}
			}
		}
		else
		{
			applicationLock.readLock().lock();
			myClient = clients.get(new Integer(id));
			applicationLock.readLock().unlock();
		}
		return myClient;
	}

	/**
	 * Moves a client from the host it currently belongs to into this one under the same id. The
	 * two hosts' write locks are taken one after the other and never held together, so two hosts
	 * reparenting toward each other cannot deadlock, though between the steps the client is in
	 * neither map.
	 */
	@NoMBean
	public void reparentClient(IClient client)
	{
		VHost sourceVHost = (VHost)client.getVHost();
		
		sourceVHost.applicationLock.writeLock().lock();
		int id = client.getClientId();
		try
		{
			sourceVHost.clients.remove(new Integer(id));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.equals(-2-12,"")+e.toString());
		}
		finally
		{
			sourceVHost.applicationLock.writeLock().unlock();
		}
		
		applicationLock.writeLock().lock();
		try
		{
			client.reparentClient(this);
			clients.put(new Integer(id), client);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf("",931/158)+e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
	}	
	
	@NoMBean
	public IClient getClient(int id)
	{
		return getClient(id, false);
	}

	/**
	 * Works from a snapshot of names so the read lock is not held while each application runs its
	 * own watchdog. An application with no instances is then unloaded under the write lock, so no
	 * instance can be created between the count check and the removal.
	 */
	private final void shutdownIdleApplications()
	{
		applicationLock.readLock().lock();
		List list = new ArrayList(applications.keySet());
		applicationLock.readLock().unlock();
		
		for(String name : (List<String>)list)
		{
			Application application = (Application)getApplication(name);
			if (application != null) {
				VHostUtils.clearLoggingContext();
				application.doWatchdog();
				
				WMSReadWriteLock lock = getApplicationLock();
				lock.writeLock().lock();
				
				try
				{
					if (application.getInstanceCount() == 0)
						unloadApplication(application,false);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(Application.class).error(FileChunk.equals(17+61,"")+e.toString());
				}
				finally
				{
					lock.writeLock().unlock();
				}
				VHostUtils.clearLoggingContext();
			}
		}
		list.clear();
	}
	
	/**
	 * Each housekeeping step has its own try block so a failure in one is logged and the others
	 * still run. The order is client timeouts, idle applications, IO statistics, UDP idle work and
	 * the RTP watchdog.
	 */
	@NoMBean
	public void doWatchdog()
	{
		final boolean debugWatchdog = false;
		
		try
		{
			if (debugWatchdog)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.lastIndexOf("",35*55));
			checkClientTimeout();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf("",69+66)+e.toString());
		}

		try
		{
			if (debugWatchdog)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.lastIndexOf("",381/85));
			shutdownIdleApplications();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.equals(110+87,"")+e.toString());
		}
		try
		{
			if (debugWatchdog)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.equals(806/191,""));
			updateApplicationIOPerformance();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf("",968/179)+e.toString());
		}
		
		try
		{
			getUDPTransportManager().doIdle();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.equals(366/90,"")+e.toString());
		}
		
		try
		{
			getRTPContext().doWatchdog();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.equals(4-30,"")+e.toString());
		}
	}

	@SuppressWarnings("rawtypes")
	@NoMBean
	public void updateApplicationIOPerformance()
	{
		// The snapshot is taken under the read lock and the per-application updates run outside
		// it, so slow updates do not block client or application changes.
		final boolean debugAppIOPerformance = false;
		
		applicationLock.readLock().lock();
		List list = new ArrayList(applications.values());
		applicationLock.readLock().unlock();
		
		if(debugAppIOPerformance)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.lastIndexOf("",27*21)+list.size());

		
		for(Application app : (List<Application>)list)
		{
			if(debugAppIOPerformance)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.equals(-49-(-17),"")+app.getName());

			app.updateIOPerformance();			
		}
	}

	/**
	 * First pass: with short read locks, it collects clients that are not waiting for IO and were
	 * last touched more than clientTimeout ago. With 90000 ms, a touch at 1000 and now 92001 give
	 * 91001, so that client is killed. A touch of 0 means never touched, so the client is touched
	 * now and its timer starts instead of expiring at once.
	 */
	@NoMBean
	public void checkClientTimeout()
	{
		long tNow = System.currentTimeMillis();
		List list = null;
		List clientIdList = new ArrayList();
		applicationLock.readLock().lock();
		clientIdList.addAll(clients.keySet());
		applicationLock.readLock().unlock();
		for(Integer x : (List<Integer>)clientIdList)
		{
			applicationLock.readLock().lock();
			IClient client = clients.get(x);
			applicationLock.readLock().unlock();
			if (client != null)
			{
				long touch = ((Client)client).getTouch();
				if (!((Client)client).isWaitingForIO() && (touch > 0 && tNow-touch > clientTimeout))
				{
					if (list == null)
						list = new ArrayList();
					list.add(x);
				}
				else
				{
					if (touch == 0)
						((Client)client).touch();//reset client timeout
				}
			}
		}
		// Second pass: each expired client is killed outside the read lock, since killClient needs
		// the write lock through removeClient.
		if (list != null)
		{
			Iterator it = list.iterator();
			while(it.hasNext())
			{
				int netConnectionId = (int)it.next();
				
				applicationLock.readLock().lock();
				Client client = ((Client)clients.get(netConnectionId));
				applicationLock.readLock().unlock();
	
				// set logging context for information logged in killClient
				try{if (client != null) client.setThreadContext();}catch(Exception c){}
				// The client's thread context is set just before this log line and cleared after
				// killClient, so messages logged during the kill carry that client's context.
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.lastIndexOf("",94-24)+netConnectionId+Base64.lastIndexOf("",37-(-32)),Base64.lastIndexOf("",61*21),"",401,client.getClientId()+"");
				killClient(netConnectionId);
				// clear logging context
				try{if (Thread.currentThread() instanceof VHostWorkerThread) ((VHostWorkerThread)Thread.currentThread()).clear();}catch(Exception c){}
			}
		}
	}

	/**
	 * Closes the first session whose session info carries the given RTSP session id; sessions
	 * without that info are skipped, and a missing match only logs.
	 */
	public void killRTSPSession(String sessionId)
	{
		try
		{
			Iterator it = ((List)vHostSessionMap.getSessions()).iterator();
			IoSession session = null;
			while(it.hasNext())
			{
				IoSession s = (IoSession)it.next();
				RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)s.getAttribute(FileChunk.equals(7-(-4),""));
				
				if (rtmpSessionInfo == null)
					continue;
				
				String rtspSession = rtmpSessionInfo.getRTSPSessionId();
				
				if (rtspSession != null && rtspSession.equals(sessionId))
				{
					session = s;
					break;
				}
			}
			
			WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(29-4,"")+sessionId);
			
			if (session != null)
				session.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.equals(34+25,"")+e.toString());
		}
	}

	/**
	 * disconnects all sockets of a given id
	 */
	public void killClient(int id)
	{
		Iterator it = vHostSessionMap.getSessions().iterator();
		List list = new ArrayList();
		while(it.hasNext())
		{
			IoSession session = (IoSession)it.next();
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf("", 37*21));
			if(rtmpSessionInfo == null)
				continue;
			if (rtmpSessionInfo.getClientId() != id)
				continue;
			list.add(session);
		}
		
		for(int x=0;x<list.size();x++) 
		{
			IoSession session = (IoSession)list.get(x);
			WMSLoggerFactory.getLogger(VHost.class).debug(Base64.lastIndexOf("",15*9)+id+"");
			try{session.close();}catch(Exception e){}
			try{removeSession(session);}catch(Exception e){}
		}
		
		WMSLoggerFactory.getLogger(VHost.class).debug(Base64.lastIndexOf("",23-(-25))+id+""+list.size()+"");

		try{removeClient(id);}catch(Exception e){}
	}

	/**
	 * removes a client object from the host
	 */
	public void removeClient(int id)
	{
		IClient client = null; 
		applicationLock.writeLock().lock();
		try
		{
			client = clients.remove(new Integer(id));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.equals(92-77,"")+e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		clientIdGenerator.releaseId(id);
		if (client != null)
			((Client)client).shutdownClientInternal();
	}

	/**
	 * gets the number of client objects connected to this host
	 */
	public int getClientCount()
	{
		int count = 0;

		applicationLock.readLock().lock();
		count = clients.size();
		applicationLock.readLock().unlock();

		return count;
	}

	/**
	 * Existence check of an application by name
	 */
	public boolean isApplicationLoaded(String name)
	{
		if (name.length() == 0)
			return false;
		
		boolean ok = false;
		applicationLock.readLock().lock();
		try
		{
			ok = applications.containsKey(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.equals(566/86,"")+e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		return ok;
	}

	/**
	 * gets an IApplication object by name
	 */
	@NoMBean
	public IApplication getApplication(String name)
	{
		IApplication application = null;
		if (name.length() == 0)
			return null;
		applicationLock.readLock().lock();
		try
		{
			application = (IApplication)applications.get(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf("",17-(-16)));
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		if (application == null)
		{
			applicationLock.writeLock().lock();
			try
			{
				application = (IApplication)applications.get(name);
				if (application == null)
				{
					boolean ok = applicationExists(name);
					if (ok)
					{
						application = new Application(name,this);

						// The application goes into the map before the counters and listeners are
						// wired, so code reached during that wiring can already find it by name.
						applications.put(name, application);
						
						WMSLoggerFactory.initContextLogging(application);

						// add counters
						ConnectionNotifier cn = new ConnectionNotifier(this);
						application.getConnectionCounter().addConnectionListener(cn);
						for(int i=0;i<licenseCounters.length;i++)
						{
							LicenseNotifier ln = new LicenseNotifier(this);
							((Application)application).getLicenseCounter(i).addLicenseListener(ln);
						}

						// Listeners run while the write lock is still held, so they must not wait
						// on another thread that needs this host's lock.
						notifyApplicationCreate(application);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.equals(362/56,""));
			}
			finally
			{
				applicationLock.writeLock().unlock();
			}
		}
		return application;
	}

	/**
	 * identifies if an application folder exists
	 */
	public boolean applicationExists(String name)
	{
		String path = getHomePath() + FileChunk.equals(-51-(-62),"") + name;
		File folder = new File(path);
		boolean ok = (folder.exists() && folder.isDirectory());
		
		if(!ok && Bootstrap.getConfigURL() != null) {
			String appHomeURL = URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), 
								Base64.lastIndexOf("",35*31)+URLUtils.encodeValue(getName()) + 
								FileChunk.equals(1496/247,"")+URLUtils.encodeValue(FileChunk.equals(60+18,""))+
								FileChunk.equals(323/57,"")+name);
			ok = VHostUtils.doesApplicationExist(appHomeURL);
		}
			
		return ok;
	}

	public String getHomePath()
	{
		return(homePath);
	}

	@NoMBean
	public WMSProperties getProperties()
	{
		return properties;
	}

	public int getCoreTransportPoolSize()
	{
		return coreTransportPoolSize;
	}
	
	public void setCoreTransportPoolSize(int coreTransportPoolSize)
	{
		this.coreTransportPoolSize = coreTransportPoolSize;
	}
	
	public int getCoreHandlerPoolSize()
	{
		return coreHandlerPoolSize;
	}
	
	public void setCoreHandlerPoolSize(int coreHandlerPoolSize)
	{
		this.coreHandlerPoolSize = coreHandlerPoolSize;
	}
	
	public void setClientTimeout(int varClientTimeout)
	{
		clientTimeout = varClientTimeout;
	}

	@NoMBean
	public HostPortList getHostPortsList()
	{
		return hostPortsList;
	}

	/**
	 * Returns the handler pool, which falls back to the server-wide pool when this host has none.
	 */
	@NoMBean
	public ThreadPool getThreadPool()
	{
		return getHandlerThreadPool();
	}

	@NoMBean
	public ThreadPool getTransportThreadPool()
	{
		if(transportThreadPool==null)
			return Server.getInstance().getTransportThreadPool();
		return transportThreadPool;
	}

	@NoMBean
	public ThreadPool getHandlerThreadPool()
	{
		if(handlerThreadPool==null)
			return Server.getInstance().getHandlerThreadPool();
		return handlerThreadPool;
	}

	public String getName()
	{
		return name;
	}

	@NoMBean
	public HostPort getAdminInterfaceHostPort()
	{
		return adminInterfaceHostPort;
	}

	@NoMBean
	public void setAdminInterfaceHostPort(HostPort hostPort)
	{
		this.adminInterfaceHostPort = hostPort;
	}
	
	/**
	 * The acceptor and handler are stored under two fixed keys; closeHostPort reads the acceptor
	 * back by the first key. Listeners are notified inside the synchronized block.
	 */
	@NoMBean
	@SuppressWarnings("unchecked")
	public void addAcceptor(HostPort hostPort,IoAcceptor acceptor, IoHandlerAdapter handler)
	{
		synchronized(acceptors)
		{
		    Map map = new HashMap();
		    map.put(Base64.lastIndexOf("",53*21),acceptor);
		    map.put(FileChunk.equals(279/43,""),handler);
		    acceptors.put(hostPort,map);
			notifyAcceptorCreate(hostPort, map);
		}
	}

	/**
	 * Removing an unknown host port passes null as the map to the destroy listeners.
	 */
	@NoMBean
	public void removeAcceptor(HostPort hostPort)
	{
		synchronized(acceptors)
		{
		    Map map = (Map)acceptors.remove(hostPort);
			notifyAcceptorDestroy(hostPort,map);
		}
	}

	@NoMBean
	@SuppressWarnings("rawtypes")
	public Map getAcceptors()
	{
		// A shallow copy, so callers can iterate without holding the lock while the acceptors map
		// changes.
		synchronized(acceptors)
		{
			return new HashMap(acceptors);
		}
	}

	@NoMBean
	public void addIdleWorkerListener(IIdleWorkerNotify listener) 
	{
		idleWorkers.addIdleWorkerListener(listener);
	}
	
	@NoMBean
	public void removeIdleWorkerListener(IIdleWorkerNotify listener) 
	{
		idleWorkers.removeIdleWorkerListener(listener);
	}
	
	@NoMBean
	public void addSession(Object session)
	{	
		vHostSessionMap.addSession(session);
	}

	@NoMBean
	public void notifySessionOpen(Object session, int clientConnectionId, IClient client)
	{	
		vHostSessionMap.notifySessionOpen(session, clientConnectionId, client);
	}	
	
	@NoMBean
	public void removeSession(Object session)
	{	
		vHostSessionMap.removeSession(session);
	}

	@NoMBean
	public List getSessions()
	{
		return vHostSessionMap.getSessions();
	}
	
	public int getFileIOPoolSize()
	{
		return fileIOPoolSize;
	}
	
	public void setFileIOPoolSize(int fileIOPoolSize)
	{
		this.fileIOPoolSize = fileIOPoolSize;
	}

	@NoMBean
	public NetConnectionConnection getNetConnectionConnection()
	{
		return netConnectionConnection;
	}

	@NoMBean
	public MediaCasterConnection getMediaCasterConnection()
	{
		return mediaCasterConnection;
	}

	@NoMBean
	public void setNetConnectionConnection(NetConnectionConnection varNetConnectionConnection)
	{
		this.netConnectionConnection = varNetConnectionConnection;
	}

	public int getNetConnectionProcessorCount() {
		return netConnectionProcessorCount;
	}

	public void setNetConnectionProcessorCount(int netConnectionProcessorCount)
	{
		this.netConnectionProcessorCount = netConnectionProcessorCount;
	}
	
	@NoMBean
	public void addApplicationListener(IApplicationNotify listener) 
	{
		synchronized(applicationListeners)
		{
			applicationListeners.add(listener);
		}
	}
	
	@NoMBean
	public void removeApplicationListener(IApplicationNotify listener) 
	{
		synchronized(applicationListeners)
		{
			applicationListeners.remove(listener);
		}
	}
	
	/**
	 * The listener set is copied under its lock and the listeners are called outside it, so a
	 * listener can add or remove listeners without a ConcurrentModificationException; the same
	 * pattern is used by the other notify methods.
	 */
	@NoMBean
	public void notifyApplicationCreate(IApplication appInstance) 
	{
		ArrayList<IApplicationNotify> listeners = null;
		synchronized(applicationListeners)
		{
			listeners = new ArrayList<IApplicationNotify>(applicationListeners);
		}
		for(IApplicationNotify listener : listeners)
		{
			listener.onApplicationCreate(appInstance);
		}
	}

	@NoMBean
	public void notifyApplicationDestroy(IApplication appInstance) 
	{
		ArrayList<IApplicationNotify> listeners = null;
		synchronized(applicationListeners)
		{
			listeners = new ArrayList<IApplicationNotify>(applicationListeners);
		}
		for(IApplicationNotify listener : listeners)
		{
			listener.onApplicationDestroy(appInstance);
		}
	}

	@NoMBean
	public void addAcceptorListener(IAcceptorNotify listener) 
	{
		synchronized(acceptorListeners)
		{
			acceptorListeners.add(listener);
		}
	}
	
	@NoMBean
	public void removeAcceptorListener(IAcceptorNotify listener) 
	{
		synchronized(acceptorListeners)
		{
			acceptorListeners.remove(listener);
		}
	}
	
	@NoMBean
	public void notifyAcceptorCreate(HostPort hostPort,Map map) 
	{
		ArrayList<IAcceptorNotify> listeners = null;
		synchronized(acceptorListeners)
		{
			listeners = new ArrayList<IAcceptorNotify>(acceptorListeners);
		}
		for(IAcceptorNotify listener : listeners)
		{
			listener.onAcceptorCreate(hostPort,map);
		}
	}

	@NoMBean
	public void notifyAcceptorDestroy(HostPort hostPort,Map map) 
	{
		ArrayList<IAcceptorNotify> listeners = null;
		synchronized(acceptorListeners)
		{
			listeners = new ArrayList<IAcceptorNotify>(acceptorListeners);
		}
		for(IAcceptorNotify listener : listeners)
		{
			listener.onAcceptorDestroy(hostPort,map);
		}
	}

	@NoMBean
	public IOScheduler getIOScheduler()
	{
		return ioScheduler;
	}
	
	/**
	 * Adds each application's counters into the single host counter and returns that shared
	 * object, not a copy.
	 */
	@SuppressWarnings("rawtypes")
	@NoMBean
	public IOPerformanceCounter updateIOPerformance()
	{
		List list = null;
		applicationLock.readLock().lock();
		try
		{
			list = new ArrayList(applications.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.equals(5*11,"")+e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		if(list!=null)
		{
			for(Iterator it = list.iterator();it.hasNext();)
			{
				Application application = (Application)it.next();
				application.addIOPerformance(ioPerformanceCounter);
			}
		}
		
		return ioPerformanceCounter;
	}
 
	/**
	 * Same as the method above but for one of the seven per-type slots, so idx must be 0 to 6.
	 */
	@SuppressWarnings("rawtypes")
	@NoMBean
	public IOPerformanceCounter updateIOPerformance(int idx)
	{
		List list = null;
		applicationLock.readLock().lock();
		try
		{
			list = new ArrayList(applications.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf("",33+58)+e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		if(list!=null)
		{
			for(Iterator it = list.iterator();it.hasNext();)
			{
				Application application = (Application)it.next();
				application.addIOPerformance(idx,ioPerformanceCounters[idx]);
			}
		}
		
		return ioPerformanceCounters[idx];
	}

	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}
	
	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter(int idx)
	{
		return ioPerformanceCounters[idx];
	}
	
	@NoMBean
	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	@NoMBean
	public ConnectionCounterSimple getConnectionCounter(int idx)
	{
		return connectionCounters[idx];
	}

	@NoMBean
	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	@NoMBean
	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	public String getDateStarted()
	{
		return startTimer.getDateString();
	}
	
	public double getTimeRunningSeconds()
	{
		return startTimer.getTimeSeconds();
	}
	
	public String getTimeRunning()
	{
		return startTimer.getTimeString();
	}
	
	public int getConnectionLimit() {
		return connectionLimit;
	}

	public void setConnectionLimit(int connectionLimit) {
		this.connectionLimit = connectionLimit;
	}

	@NoMBean
	public MediaReaderList getMediaReaders()
	{
		return mediaReaders;
	}

	@NoMBean
	public MediaWriterList getMediaWriters()
	{
		return mediaWriters;
	}
	
	@NoMBean
	public Map getMp3TagMap()
	{
		return mp3TagMap;
	}

	/**
	 * Converts the running time from milliseconds to seconds, so 90500 ms becomes 90.5.
	 */
	@NoMBean
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(94+102,""), new Double(startTimer.getTime()/1000.0));
	}
	
	/**
	 * Feeds one application's connection events into the host-wide counter and the per-type
	 * counter. It passes a key array through the host counter and checks what comes back.
	 */
	class ConnectionNotifier implements IConnectionNotify 
	{
		private VHost vhost = null;
		private byte[] key = null;
		
		public ConnectionNotifier(VHost vhost)
		{
			this.vhost = vhost;

			// The reference key is the shared seed bytes XORed with a byte array from a shared
			// table at index (i + 11) modulo its length. With a 4-byte array, key[0] uses b[3] and
			// key[1] uses b[0].
			key = new byte[ModuleConnect.seedBytes.length];
			System.arraycopy(ModuleConnect.seedBytes,0,key,0,ModuleConnect.seedBytes.length);

			byte[] b = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf("",41*5))).toByteArray();
			for(int i=0;i<key.length;i++)
				key[i] = (byte)(key[i] ^ b[(i + 11) % b.length]);
		}	
		
		/**
		 * XORs the returned array with the table bytes at offset (i + 8) and compares each byte
		 * with the reference key. The first mismatch is logged and ends the process through
		 * System.exit, so the counter must transform the array it is given so that the two match.
		 */
		private final void verifyKey(byte[] nkey)
		{
			byte[] b = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf("",28-(33)))).toByteArray();
			for(int i=0;i<ModuleConnect.seedBytes.length;i++)
			{
				nkey[i] = (byte)(nkey[i] ^ b[(i + 8) % b.length]);
				if(nkey[i] != key[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("",51*3)+(int)nkey[i]+""+(int)key[i]);
					System.exit(0);
				}
			}
		}
		
		/**
		 * Each event copies the reference key into a fresh array, because the counter changes the
		 * array in place and the reference must stay unchanged for later events.
		 */
		public void onAcceptConnection(ConnectionCounter connectionCounter,ConnectionHolder connectionHolder, Date date, long elapsed) {
			
			byte[] nkey = new byte[ModuleConnect.seedBytes.length];
			System.arraycopy(key,0,nkey,0,ModuleConnect.seedBytes.length);
			
			vhost.connectionCounter.incrementAccept(connectionHolder,date,elapsed,nkey);
			// The per-type counter gets the same event, indexed by the holder's connection type.
			VHost.this.connectionCounters[connectionHolder.getConnectionType()].incrementAccept(connectionHolder,date,elapsed);
			
			verifyKey(nkey);
		}
		public void onRejectConnection(ConnectionCounter connectionCounter,ConnectionHolder connectionHolder, int reason, Date date, long elapsed) {
			
			byte[] nkey = new byte[ModuleConnect.seedBytes.length];
			System.arraycopy(key,0,nkey,0,ModuleConnect.seedBytes.length);
			
			vhost.connectionCounter.incrementReject(connectionHolder,reason,date,elapsed,nkey);
			VHost.this.connectionCounters[connectionHolder.getConnectionType()].incrementReject(connectionHolder,reason,date,elapsed);
			
			verifyKey(nkey);
		}
		public void onDisconnect(ConnectionCounter connectionCounter,ConnectionHolder connectionHolder, boolean rejected, Date date, long elapsed) {
			
			byte[] nkey = new byte[ModuleConnect.seedBytes.length];
			System.arraycopy(key,0,nkey,0,ModuleConnect.seedBytes.length);

			vhost.connectionCounter.decrement(connectionHolder,rejected,date,elapsed,nkey);
			VHost.this.connectionCounters[connectionHolder.getConnectionType()].decrement(connectionHolder,rejected,date,elapsed);
			
			verifyKey(nkey);
		}
	}
	
	/**
	 * Combines the server's validation with this host's own connection limit.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private VHost vhost = null;
		
		public ConnectionValidator(VHost vhost)
		{
			this.vhost = vhost;
		}
		
		public boolean validateConnection(ConnectionCounter connectionCounter,ConnectionHolder connectionHolder, byte[] nkey)
		{
			// Transforms the caller's key array in place with the table bytes at offset (i + 2)
			// before handing it to the server validator.
			byte[] b = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.equals(514/116,""))).toByteArray();
			for(int i=0;i<nkey.length;i++)
				nkey[i] = (byte)(nkey[i] ^ b[(i + 2) % b.length]);

			boolean ok = true;
			// The server validator always runs, and its result can only be turned false by the
			// host limit below.
			ok = ((Server)vhost.server).getConnectionValidator().validateConnection(connectionCounter, connectionHolder, nkey);
			int connectionLimit = vhost.getConnectionLimit();
			long currentConnections = vhost.getConnectionCounter().getCurrent();
			// With a limit of 10 and 10 current connections the new connection is rejected and the
			// admin notifier is told; a limit of 0 skips this check.
			if (connectionLimit > 0 && currentConnections >= connectionLimit) 
			{
				ok = false;
				AdminServerNotifier.sendConnectionLicenseLimit(connectionHolder.getClient(),FileChunk.equals(484/72,""));
			}
			return ok;
		}
	}

	/**
	 * Mirrors ConnectionNotifier for license events and routes each one to this host's counter for
	 * the same license type.
	 */
	class LicenseNotifier implements ILicenseNotify
	{
		private VHost vhost = null;
		private byte[] key = null;
		
		public LicenseNotifier(VHost vhost)
		{
			this.vhost = vhost;

			key = new byte[ModuleConnect.seedBytes.length];
			System.arraycopy(ModuleConnect.seedBytes,0,key,0,ModuleConnect.seedBytes.length);

			byte[] b = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf("",19*37))).toByteArray();
			for(int i=0;i<key.length;i++)
				key[i] = (byte)(key[i] ^ b[(i + 11) % b.length]);
		}
		
		private final void verifyKey(byte[] nkey)
		{
			byte[] b = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf("",47*61))).toByteArray();
			for(int i=0;i<ModuleConnect.seedBytes.length;i++)
			{
				nkey[i] = (byte)(nkey[i] ^ b[(i + 8) % b.length]);
				if(nkey[i] != key[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("",83+50)+(int)nkey[i]+""+(int)key[i]);
					System.exit(0);
				}
			}
		}
		
		public void onAcceptLicense(LicenseCounter licenseCounter,
				LicenseHolder licenseHolder, Date date, long elapsed)
		{
			byte[] nkey = new byte[ModuleConnect.seedBytes.length];
			System.arraycopy(key,0,nkey,0,ModuleConnect.seedBytes.length);

			vhost.getLicenseCounter(licenseCounter.getLicenseType()).incrementAccept(licenseHolder,date,elapsed,nkey);
			verifyKey(nkey);
		}

		public void onRejectLicense(LicenseCounter licenseCounter,
				LicenseHolder licenseHolder, int reason, Date date, long elapsed)
		{
			byte[] nkey = new byte[ModuleConnect.seedBytes.length];
			System.arraycopy(key,0,nkey,0,ModuleConnect.seedBytes.length);

			vhost.getLicenseCounter(licenseCounter.getLicenseType()).incrementReject(licenseHolder,reason,date,elapsed,nkey);
			verifyKey(nkey);
		}

		public void onDisconnect(LicenseCounter licenseCounter,
				LicenseHolder licenseHolder, boolean rejected, Date date,
				long elapsed) {

			byte[] nkey = new byte[ModuleConnect.seedBytes.length];
			System.arraycopy(key,0,nkey,0,ModuleConnect.seedBytes.length);

			vhost.getLicenseCounter(licenseCounter.getLicenseType()).decrement(licenseHolder,rejected,date,elapsed,nkey);
			verifyKey(nkey);
		}		
	}

	class LicenseValidator implements ILicenseValidator
	{
		private VHost vhost = null;
		
		public LicenseValidator(VHost vhost)
		{
			this.vhost = vhost;
		}
		
		/**
		 * Transforms the key like ConnectionValidator, applies any host limit for the license
		 * type, then asks the server validator.
		 */
		public boolean validateLicense(LicenseCounter licenseCounter,LicenseHolder licenseHolder, byte[] nkey)
		{
			byte[] b = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf("",81+96))).toByteArray();
			for(int i=0;i<nkey.length;i++)
				nkey[i] = (byte)(nkey[i] ^ b[(i + 2) % b.length]);
			
			boolean ok = true;
			
			int licenseType = licenseCounter.getLicenseType();
			
			long currentLicenses = vhost.getLicenseCounter(licenseType).getCurrent();
			
			switch(licenseType)
			{
				// transcoder licenses are limited by the transcoder list
				case 1:
				{
					// For type 1, a limit of 4 with 4 current licenses gives false; a limit of 0
					// or less disables this check.
					int transcodeLimit = vhost.getLiveStreamTranscoderList().getMaximumConcurrentTranscodes();
					if (transcodeLimit > 0 && currentLicenses >= transcodeLimit)
					{
						ok = false;
					}
					break;
				}
			}
			
			// The server validator is on the left of && and so always runs, including its work on
			// the key, even when the host check has already failed.
			return ((Server)vhost.server).getLicenseValidator().validateLicense(licenseCounter, licenseHolder, nkey) && ok;
		}
	}
	
	public String getByteArrayOutputStreamBaseClassPath()
	{
		return byteArrayOutputStreamBaseClassPath;
	}

	/**
	 * The old class is cleared before loading, so a failed load leaves null and getOutputStream
	 * then returns null instead of a stale type.
	 */
	public void setByteArrayOutputStreamBaseClassPath(String byteArrayOutputStreamBaseClassPath) 
	{
		this.byteArrayOutputStreamBaseClassPath = byteArrayOutputStreamBaseClassPath;
		outputStreamClass = null;
		try 
		{ 
			outputStreamClass = Class.forName(byteArrayOutputStreamBaseClassPath); 
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.equals(77+42,"")+byteArrayOutputStreamBaseClassPath + FileChunk.equals(9*19,"")+e.toString());
		}
	}
	
	/**
	 * Each call creates a new instance through the class's no-argument constructor; with no class
	 * loaded, or a failed instantiation, the result is null.
	 */
	public IFasterByteArrayOutputStream getOutputStream()
	{
		IFasterByteArrayOutputStream bytesOut = null;
		try 
		{ 
			if (outputStreamClass != null)
				bytesOut = (IFasterByteArrayOutputStream)outputStreamClass.newInstance(); 
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("",61*51)+e.toString());
		}
		return bytesOut;
	}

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

	public long getScheduledWriteMaxSessionBytes()
	{
		return vHostSessionMap.getScheduledWriteMaxSessionBytes();
	}
	
	public int getScheduledWriteMaxSessionClientId()
	{
		return vHostSessionMap.getScheduledWriteMaxSessionClientId();
	}
	
	public long getScheduledWriteSessions()
	{
		return vHostSessionMap.getScheduledWriteSessions();
	}
	
	public long getScheduledWriteRequests()
	{
		return vHostSessionMap.getScheduledWriteRequests();
	}
	
	public long getScheduledWriteBytes()
	{
		return vHostSessionMap.getScheduledWriteBytes();
	}
	
	public long getScheduledReadMaxSessionBytes()
	{
		return vHostSessionMap.getScheduledReadMaxSessionBytes();
	}
	
	public long getWaitingReadBytes()
	{
		return vHostSessionMap.getWaitingReadBytes();
	}

	public RTPContext getRTPContext()
	{
		return rtpContext;
	}
	
	public HTTPStreamerContext getHTTPStreamerContext()
	{
		return httpStreamerContext;
	}
	
	@NoMBean
	public WMSReadWriteLock getApplicationLock()
	{
		return applicationLock;
	}

	public boolean isRemoveApplications()
	{
		return removeApplications;
	}

	public void setRemoveApplications(boolean removeApplications)
	{
		this.removeApplications = removeApplications;
	}

	public RTPUDPDatagramConfig getRTPDatagramConfigIncoming()
	{
		return rtpDatagramConfigIncoming;
	}

	public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing()
	{
		return rtpDatagramConfigOutgoing;
	}

	public int getClientIdleFrequency()
	{
		return clientIdleFrequency;
	}

	public void setClientIdleFrequency(int clientIdleFrequency)
	{
		this.clientIdleFrequency = clientIdleFrequency;
	}

	public int getRTPIdleFrequency()
	{
		return rtpIdleFrequency;
	}

	public void setRTPIdleFrequency(int rtpIdleFrequency)
	{
		this.rtpIdleFrequency = rtpIdleFrequency;
	}

	public AuthenticationList getAuthenticationList()
	{
		return authenticationList;
	}

	public int getIdleCheckFrequency()
	{
		return idleCheckFrequency;
	}

	public void setIdleCheckFrequency(int idleCheckFrequency)
	{
		this.idleCheckFrequency = idleCheckFrequency;
	}

	public int getIdleWorkerCount()
	{
		return idleWorkerCount;
	}

	public void setIdleWorkerCount(int idleWorkerCount)
	{
		this.idleWorkerCount = idleWorkerCount;
	}

	public int getKeepAliveTimeout()
	{
		return keepAliveTimeout;
	}

	public void setKeepAliveTimeout(int keepAliveTimeout)
	{
		this.keepAliveTimeout = keepAliveTimeout;
	}

	public HostPortConfig getNetConnectionHostPortConfig()
	{
		return netConnectionHostPortConfig;
	}

	public MediaCasterSettings getMediaCasterSettings()
	{
		return mediaCasterSettings;
	}

	public MediaCasterList getMediaCasterList()
	{
		return mediaCasterList;
	}

	public int getNetConnectionIdleFrequency() {
		return netConnectionIdleFrequency;
	}

	public void setNetConnectionIdleFrequency(int netConnectionIdleFrequency) {
		this.netConnectionIdleFrequency = netConnectionIdleFrequency;
	}

	public int getIdleMinimumWaitTime()
	{
		return idleMinimumWaitTime;
	}

	public void setIdleMinimumWaitTime(int idleMinimumWaitTime)
	{
		this.idleMinimumWaitTime = idleMinimumWaitTime;
	}

	public IdleWorkersUtil getIdleWorkers()
	{
		return idleWorkers;
	}

	public boolean isShuttingDown()
	{
		return shuttingDown;
	}

	public void setShuttingDown(boolean shuttingDown)
	{
		this.shuttingDown = shuttingDown;
	}

	public Properties getDynamicLogProperties() 
	{
		return dynamicLogProperties;
	}

	public void setDynamicLogProperties(Properties dynamicLogProperties) 
	{
		this.dynamicLogProperties = dynamicLogProperties;
	}

	public UDPTransportManager getUDPTransportManager()
	{
		return udpTransportManager;
	}
	
	/**
	 * Closes every registered host port without suspending; it walks a copy of the acceptors, and
	 * the only difference from suspendAllHostPorts is the wording of the log messages.
	 */
	public void unbindAllHostPorts()
	{
		HostPort hostPort = null;
		for(Iterator it = getAcceptors().keySet().iterator();it.hasNext() && (hostPort = (HostPort)it.next()) != null;)
		{	
			closeHostPort(hostPort, false);
		}
	}
	
	public void suspendAllHostPorts()
	{
		HostPort hostPort = null;
		for(Iterator it = getAcceptors().keySet().iterator();it.hasNext() && (hostPort = (HostPort)it.next()) != null;)
		{	
			closeHostPort(hostPort, true);
		}
	}
	
	/**
	 * True only when every registered host port reports suspended, and also true when there are
	 * none.
	 */
	public boolean isSuspended()
	{
		boolean isSuspended = true;
		HostPort hostPort = null;
		for(Iterator it = getAcceptors().keySet().iterator();it.hasNext() && (hostPort = (HostPort)it.next()) != null;)
		{	
			if(!hostPort.isSuspended())
				isSuspended = false;
		}
		return isSuspended;
	}
	
	@NoMBean
	@SuppressWarnings("unchecked")
	public void closeHostPort(HostPort hostPort,boolean suspend)
	{
		IoAcceptor acceptor = (IoAcceptor)((Map)acceptors.get(hostPort)).get(Base64.lastIndexOf("",629/94));
		Set<SocketAddress> addresses = acceptor.getManagedServiceAddresses();
		for(SocketAddress address : addresses)
		{
			WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.equals(356/67,"")+(suspend ? FileChunk.equals(56+15,"") : FileChunk.equals(599/177,""))+""+getName()+Base64.lastIndexOf("",42-15)+address);
			try 
			{
				acceptor.unbind(address);
			}
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.equals(25*49,"")+(suspend ? FileChunk.equals(49*29,"") : FileChunk.equals(88+122,""))+""+getName()+Base64.lastIndexOf("",86+117)+address+FileChunk.equals(42-62,"")+e.toString());
			}
		}
		
		List httpProviderList = hostPort.getHttpProviders();
		if (httpProviderList != null) {
			for(IHTTPProvider httpProvider : (List<IHTTPProvider>)httpProviderList)
			{
				if (httpProvider == null)
					continue;
				httpProvider.onUnbind(this, hostPort);
			}
		}
		
		hostPort.setSuspended(true);
	}

	@NoMBean
	public HTTPStreamerList getHTTPStreamerList()
	{
		return httpStreamerList;
	}

	@NoMBean
	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String adapterId)
	{
		synchronized(httpStreamerAdapters)
		{
			return httpStreamerAdapters.get(adapterId);
		}
	}

	public void putHTTPStreamerAdapter(String adapterId, IHTTPStreamerAdapter httpStreamerAdapter)
	{
		synchronized(httpStreamerAdapters)
		{
			httpStreamerAdapters.put(adapterId, httpStreamerAdapter);
		}
	}

	/**
	 * Copies the adapters under the lock and initialises them outside it, so an adapter's init can
	 * use the adapter map.
	 */
	private final void initHTTPStreamerAdapters()
	{
		List list = new ArrayList();
		synchronized(httpStreamerAdapters)
		{
			list.addAll(httpStreamerAdapters.values());
		}
		for(IHTTPStreamerAdapter httpStreamerAdapter : (List<IHTTPStreamerAdapter>)list)
		{
			httpStreamerAdapter.init();
		}
	}

	/**
	 * A snapshot of the ids, safe to iterate while adapters are added.
	 */
	public List<String> getHTTPStreamerAdapterIDs()
	{
		List<String> idList = new ArrayList<String>();
		synchronized(httpStreamerAdapters)
		{
			idList.addAll(httpStreamerAdapters.keySet());
		}
		return idList;
	}

	@NoMBean
	public LiveStreamPacketizerList getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	@NoMBean
	public LiveStreamTranscoderList getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	@NoMBean
	public DvrRecorderList getDvrRecorderList()
	{
		return dvrRecorderList;
	}

	@NoMBean
	public DvrStoreList getDvrStoreList()
	{
		return dvrStoreList;
	}

	@NoMBean
	public List<StartupStream> getStartupStreams()
	{
		return startupStreams;
	}

	public void addStartupStream(StartupStream startupStream)
	{
		synchronized(startupStreams)
		{
			startupStreams.add(startupStream);
		}
	}
	
	public boolean isStartStarupStreams() {
		return startStartupStreamsEnabled;
	}

	public void setStartStarupStreams(boolean startStartupStreams) {
		this.startStartupStreamsEnabled = startStartupStreams;
	}

	/**
	 * For each configured startup stream it finds the application and instance under the write
	 * lock, which may load them through getApplication. It then works out the list of stream names
	 * to start and asks the instance's media caster stream manager to start each one with the
	 * stream's caster profile.
	 */
	public void startStartupStreams()
	{
		for(StartupStream startupStream : startupStreams)
		{
			String appName = startupStream.getApplicationName();
			String appInstanceName = FileChunk.equals(355/55,"");
			String profileName = startupStream.getMediaCasterType();
			String streamName = startupStream.getStreamName();
			
			int p = appName.indexOf("");
			if(p >= 0)
			{
				appInstanceName = appName.substring(p+1);
				appName = appName.substring(0, p);
			}
			
			IApplication application = null;
			IApplicationInstance applicationInstance = null;
			WMSReadWriteLock lock = getApplicationLock();
			lock.writeLock().lock();
			try
			{
				// Holding the write lock across getApplication and getAppInstance keeps an
				// idle-application unload from running between the two calls.
				application = getApplication(appName);
				if(application != null)
				{
					applicationInstance = application.getAppInstance(appInstanceName);
					if(applicationInstance == null)
					{
						WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.equals(27*3,"")+appName+""+appInstanceName);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(VHost.class).warn(Base64.lastIndexOf("",4+22)+appName+Base64.lastIndexOf("",66+73));					
				}
			}
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf("",90+108)+e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}
			
			if(application != null && applicationInstance != null)
			{			
				IApplicationInstance appInstance = applicationInstance;
				
				MediaStreamMap streamMap = appInstance.getStreams();
				boolean isPlayValid = true;
		
				String wowzaHint = Base64.lastIndexOf("",119+80);
				String originalStreamName = "";
				if(streamName != null)
				{
					originalStreamName = streamName;
					// Play aliases are resolved before the extension is decoded, so an alias can
					// point at a different stream type.
					streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName);
				}
	
				List<String> itemList = new ArrayList<String>();
				
				if(streamName != null)
				{				
					// Splits the stream name into a base name and an extension; the extension
					// selects the media reader type below.
					String[] streamExt = ModuleUtils.decodeStreamExtension(streamName, wowzaHint);
					streamName = streamExt[0];
					String extension = streamExt[1];
					
					boolean isTokenEncoded = false;
					if(streamName.indexOf(Base64.lastIndexOf("",6-(-21))) >= 0)
						isTokenEncoded = true;
					
					int paramsIndex = streamName.indexOf("");
					if(!isTokenEncoded && paramsIndex >= 0)
					{
						String paramsStr = streamName.substring(paramsIndex+1);
						streamName = streamName.substring(0, paramsIndex);
					}
	
					// content type 2 marks a playlist (media list) reader
					if(appInstance.getMediaReaderContentType(extension) == 2)
					{
						try
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(Base64.lastIndexOf("",-4+15)+appInstance.getContextStr()+Base64.lastIndexOf("",107-79)+extension.toUpperCase()+FileChunk.equals(7*9,""));
					
							MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, extension, null);
							if(mediaList == null)
							{
								WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.equals(694/161,"")+appInstance.getContextStr()+Base64.lastIndexOf("",17+22));
							}
							else
							{
								MediaListSegment segment = mediaList.getFirstSegment();
								if(segment == null)
								{
									WMSLoggerFactory.getLogger(VHost.class).warn(Base64.lastIndexOf("",20-14)+appInstance.getContextStr()+FileChunk.equals(-11-(-5),""));
								}
								else
								{
									List<MediaListRendition> renditions = segment.getRenditions();
									if(renditions.size() <= 0)
									{
										WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.equals(17*39,"")+appInstance.getContextStr()+FileChunk.equals(340/60,""));
									}
									else
									{
										MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
										nameGroup.setName(streamName);
										nameGroup.setMediaList(mediaList);
										for(MediaListRendition rendition : renditions)
										{
											if(rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
											{
												String name = rendition.getName();
												if(!itemList.contains(name))
												{
													itemList.add(name);
													nameGroup.add(name);
												}
											}
										}
										streamMap.addNameGroup(nameGroup);
									}
								}
							}
						}
						catch (Exception e) 
						{
							WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf("",18+61)+appInstance.getContextStr()+Base64.lastIndexOf("",5*19)+e.toString());
						}
					}
					else
					{
						// A plain stream becomes one item made from the extension and the base
						// name.
						itemList.add(extension+""+streamName);
					}
				}
				else
				{
					isPlayValid = false;
				}
				
				if(isPlayValid)
				{
					MediaCasterStreamManager streamManager = applicationInstance.getMediaCasterStreams().getStreamManager();
					
					// An unknown caster profile skips this startup stream with a warning instead
					// of trying to start its items.
					if(getMediaCasterList().getMediaCasterDef(profileName)==null)
					{
						WMSLoggerFactory.getLogger(VHost.class).warn(Base64.lastIndexOf("",19*55)+appInstance.getContextStr()+FileChunk.equals(35*47,"")+profileName);
						continue;
					}
					try
					{
						for(String item : itemList)
						{
							if(streamManager.startStream(item, profileName))
							{
								WMSLoggerFactory.getLogger(VHost.class).info(Base64.lastIndexOf("",103+93)+appInstance.getContextStr()+FileChunk.equals(47-11,"")+item);
							}
							else
							{
								WMSLoggerFactory.getLogger(VHost.class).warn(Base64.lastIndexOf("",447/85)+appInstance.getContextStr()+Base64.lastIndexOf("",661/117)+item);
							}
						}
					}
					catch (Exception e) 
					{
						WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf("",-66-7)+appInstance.getContextStr()+""+streamName+FileChunk.equals(33*31,"")+e.toString());
					}
				}
			}
		}		
	}

	/**
	 * Reverses startStartupStreams for each configured stream. It only uses applications and
	 * instances that are already loaded, so stopping never loads anything, and it removes the
	 * playlist name group instead of adding it.
	 */
	public void stopStartupStreams()
	{
		for(StartupStream startupStream : startupStreams)
		{
			String appName = startupStream.getApplicationName();
			String appInstanceName = FileChunk.equals(1156/177,"");
			String profileName = startupStream.getMediaCasterType();
			String streamName = startupStream.getStreamName();
			
			int p = appName.indexOf("");
			if(p >= 0)
			{
				appInstanceName = appName.substring(p+1);
				appName = appName.substring(0, p);
			}
			
			IApplication application = null;
			IApplicationInstance applicationInstance = null;
			WMSReadWriteLock lock = getApplicationLock();
			lock.writeLock().lock();
			try
			{
				// isApplicationLoaded is checked before getApplication, so an unloaded application
				// is not created just to be stopped.
				if(isApplicationLoaded(appName))
				{
					application = getApplication(appName);
					if(application != null && application.isAppInstanceLoaded(appInstanceName))
					{
						applicationInstance = application.getAppInstance(appInstanceName);
					}
				}
			}
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf("",457/139)+e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}
			
			if(application != null && applicationInstance != null)
			{			
				IApplicationInstance appInstance = applicationInstance;
				
				MediaStreamMap streamMap = appInstance.getStreams();
				boolean isPlayValid = true;
		
				String wowzaHint = Base64.lastIndexOf("",47*29);
				String originalStreamName = "";
				if(streamName != null)
				{
					originalStreamName = streamName;
					streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName);
				}
	
				List<String> itemList = new ArrayList<String>();
				
				if(streamName != null)
				{				
					String[] streamExt = ModuleUtils.decodeStreamExtension(streamName, wowzaHint);
					streamName = streamExt[0];
					String extension = streamExt[1];
					
					boolean isTokenEncoded = false;
					if(streamName.indexOf(FileChunk.equals(879/138,"")) >= 0)
						isTokenEncoded = true;
					
					int paramsIndex = streamName.indexOf("");
					if(!isTokenEncoded && paramsIndex >= 0)
					{
						String paramsStr = streamName.substring(paramsIndex+1);
						streamName = streamName.substring(0, paramsIndex);
					}
	
					// content type 2 marks a playlist (media list) reader
					if(appInstance.getMediaReaderContentType(extension) == 2)
					{
						try
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(FileChunk.equals(1293/233,"")+appInstance.getContextStr()+Base64.lastIndexOf("",760/179)+extension.toUpperCase()+Base64.lastIndexOf("",997/202));
					
							MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, extension, null);
							if(mediaList == null)
							{
								WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.lastIndexOf("",1091/159)+appInstance.getContextStr()+FileChunk.equals(121+31,""));
							}
							else
							{
								MediaListSegment segment = mediaList.getFirstSegment();
								if(segment == null)
								{
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.equals(-20-(-53),"")+appInstance.getContextStr()+FileChunk.equals(174/34,""));
								}
								else
								{
									List<MediaListRendition> renditions = segment.getRenditions();
									if(renditions.size() <= 0)
									{
										WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.equals(7-27,"")+appInstance.getContextStr()+FileChunk.equals(3+73,""));
									}
									else
									{
										MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
										nameGroup.setName(streamName);
										nameGroup.setMediaList(mediaList);
										for(MediaListRendition rendition : renditions)
										{
											if(rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
											{
												String name = rendition.getName();
												if(!itemList.contains(name))
												{
													itemList.add(name);
													nameGroup.add(name);
												}
											}
										}
										streamMap.removeNameGroup(nameGroup);
									}
								}
							}
						}
						catch (Exception e) 
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(FileChunk.equals(25*55,"")+appInstance.getContextStr()+Base64.lastIndexOf("",635/192)+e.toString());
						}
					}
					else
					{
						itemList.add(extension+""+streamName);
					}
				}
				else
				{
					isPlayValid = false;
				}
				
				// The stream manager is fetched before the isPlayValid check, so a found instance
				// is always asked for its media caster streams.
				MediaCasterStreamManager streamManager = applicationInstance.getMediaCasterStreams().getStreamManager();
				if(isPlayValid)
				{
					for(String item : itemList)
					{
						if(streamManager.stopStream(item))
						{
							WMSLoggerFactory.getLogger(VHost.class).info(Base64.lastIndexOf("",47*33)+appName+""+appInstanceName+FileChunk.equals(93-20,"")+item);
						}
						else
						{
							WMSLoggerFactory.getLogger(VHost.class).warn(Base64.lastIndexOf("",35*49)+appName+""+appInstanceName+Base64.lastIndexOf("",63*5)+item);
						}
					}
				}
			}
			else
			{
				// Missing applications or instances are only logged; nothing is stopped for that
				// entry.
				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.lastIndexOf("",546/162)+appName+""+appInstanceName+Base64.lastIndexOf("", 88+80)+streamName);
			}
		}		
	}

	/**
	 * Reads the entry names of the applications folder straight from disk, without the config URL
	 * and without checking that entries are directories.
	 */
	public List getApplicationNamesStatic() {
		
		List list = new ArrayList();
		File folder = null;
		String folders[] = null;
		String path = getHomePath() + Base64.lastIndexOf("",812/231);
		
		folder = new File(path);
		folders = folder.list();
		for(int i=0;i<folders.length;i++)
		{
			String name = folders[i];
			if (!name.startsWith("")) {
				list.add(name);
			}
		}
		
	    return list;
	}

	/**
	 * Creates an application
	 * 
	 * @param appName The name of the application
	 * @param appLabel The value written to the label element of the new configuration
	 * @param templateName The template value written to the new configuration
	 * @return true if application was created, false if not
	 */
	public boolean createApplication(String appName, String appLabel, String templateName) {

		// Names already known locally or at the config URL are refused, so an application is never
		// created over an existing one.
		if(getApplicationFolderNames().contains(appName)) {
			WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.equals(36-14,"")+appName+"");
			return false;
		} 

		
		String dir = getHomePath() + Base64.lastIndexOf("",1216/252)+appName+"";
		String dir2 = getHomePath() + FileChunk.equals(37*13,"")+appName+"";
		String xmlPath = getHomePath() +
			FileChunk.equals(-19-(-41),"")+appName+
			Base64.lastIndexOf("",585/179);
		// Every path built from appName must resolve inside the home path, so a name that climbs
		// out with parent references is refused before anything is created.
		if (!isInsideHomePath(dir) || !isInsideHomePath(dir2) || !isInsideHomePath(xmlPath)) {
			return false;
		}

		// mkdirs returns false when the directory already exists, so a leftover folder also stops
		// creation.
		if (!new File(dir).mkdirs()) {
			return false;
		}
		
		dir = dir2;
		if (!new File(dir).mkdirs()) {
			return false;
		}
		
		try 
		{
			String path = xmlPath;
			
			File appXmlFile = new File(path);
			// createNewFile fails when the file already exists, which keeps an existing
			// configuration from being overwritten.
			if (!appXmlFile.createNewFile()) {
				return false;
			}

			File defaultXmlFile = new File(getHomePath()+Base64.lastIndexOf("",58+14));
			// The new configuration starts as a copy of the default file under the home path; then
			// the label and template elements are rewritten.
			FileUtils.copyFile2(defaultXmlFile, appXmlFile);
			
			VHost.updateXMLElementValue(path, FileChunk.equals(90+64,""), appLabel);
			// Two template values clear the template element instead of writing the name; any
			// other value is written as given.
			if (FileChunk.equals(713/190,"").equals(templateName)) 
			{
				VHost.updateXMLElementValue(path, FileChunk.equals(25*21,""), "");
			}
			else if (Base64.lastIndexOf("",721/175).equals(templateName)) 
			{
				VHost.updateXMLElementValue(path, Base64.lastIndexOf("",387/78), "");

			}
			else
			{
				VHost.updateXMLElementValue(path, FileChunk.equals(37*41,""), templateName);
			}
			
		} 
		catch (IOException e) 
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.equals(111+65,""));
			return false;
		}
		return true;
	}
	
	/**
	 * Updates the value of an xml element
	 * @param xmlFile The path of the xml file to edit
	 * @param node The name of the node
	 * @param value The new value of the node
	 * @return True if the update was successful
	 */
	public static boolean updateXMLElementValue(String xmlFile, String node, String value) {
		// Rewrites the text of an element only when exactly one element has the given name, so
		// zero or several matches give false without writing anything.
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// external entities are never resolved while editing the file
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder db = dbf.newDocumentBuilder();		
			Document doc = db.parse(xmlFile);
			doc.getDocumentElement().normalize();
			NodeList nl = doc.getElementsByTagName(node);
			if (nl.getLength() == 1) {
				Node el = nl.item(0);
				// The new value replaces the text of the element's first child, so the element
				// must already have a text child.
				Node node1 = el.getFirstChild();
				String oldNodeValue = node1.getNodeValue();
				node1.setNodeValue(value);
				writeXmlFile(doc,xmlFile);
			} 
			else 
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.lastIndexOf("",49*39));
				return false;
			}
		} catch (ParserConfigurationException e) {
			WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.equals(18-(-39),""));
			return false;
		} catch (IOException e) {
			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.lastIndexOf("",1715/249));
			return false;
		} catch (SAXException e) {
			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.lastIndexOf("",381/120));
			return false;
		} 
		return true;
	}
	
	/**
	 * An identity transform writes the whole document over the file; transformer errors are
	 * swallowed, so callers get no failure signal from this method.
	 */
	public static void writeXmlFile(Document doc, String filename) {
		try {
			Source source = new DOMSource(doc);
			File file = new File(filename);
			Result result = new StreamResult(file);
			Transformer xformer = TransformerFactory.newInstance().newTransformer();
			xformer.transform(source, result);
		} catch (TransformerConfigurationException e) {
		} catch (TransformerException e) {
		}
	}

	/**
	 * Removes an application from the host
	 * @param appName The name of the application to remove
	 * @return true if the application was removed successfully, otherwise returns false
	 */
	public boolean removeApplication(String appName) {
		
		// Only names known locally or at the config URL can be removed, and both directories must
		// resolve inside the home path.
		if(!getApplicationFolderNames().contains(appName)) {
			WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.equals(88-30,"")+appName+"");
			return false;
		} 
		
		File applicationDir = new File(getHomePath()+FileChunk.equals(309/47,"")+appName+"");
		File applicationDir2 = new File(getHomePath() + FileChunk.equals(24-(-48),"")+appName+"");
		if (!isInsideHomePath(applicationDir.getPath()) || !isInsideHomePath(applicationDir2.getPath())) {
			return false;
		}
		// The directories are deleted one after the other; if the second deletion fails, the first
		// one is already gone when false is returned.
		if (!FileUtils.deleteDirectory(applicationDir)) {
			return false;
		}
		
		applicationDir = applicationDir2;
		if (!FileUtils.deleteDirectory(applicationDir)) {
			return false;
		}
		
		return true;
	}

	/**
	 * Reads a vhost configuration file and returns the config in a string format.
	 * @param fileName the name of the config to read
	 * @return the XML config
	 */
	public String readVHostConfig(String fileName) {
		// The file name is joined to the home path and must resolve inside it, so a name like ../x
		// gives null instead of reading outside the host.
		String path = getHomePath()+FileChunk.equals(55*57,"")+fileName;	
		if (!isInsideHomePath(path))
			return null;
		return Server.readXMLConfig(path);
	}

	/**
	 * Resolves both paths to canonical form, which follows symlinks and removes parent references,
	 * then walks up the parents of the target looking for the home path. With home /srv/h, the
	 * path /srv/h/conf/../../etc resolves to /srv/etc; its parents are /srv and /, so the result
	 * is false. Any IOException also gives false.
	 */
	private final boolean isInsideHomePath(String path)
	{
		try
		{
			File base = new File(getHomePath()).getCanonicalFile();
			for(File f = new File(path).getCanonicalFile(); f != null; f = f.getParentFile())
			{
				if (f.equals(base))
					return true;
			}
		}
		catch (IOException e)
		{
		}
		return false;
	}

	/**
	 * Writes a vhost xml configuration file.
	 * @param fileName the name of the config to write
	 * @param xml the xml of the configuration as a string
	 * @return true if the write is a success
	 */
	public boolean writeVHostConfig(String fileName, String xml){
		// Same containment rule as readVHostConfig; a path outside the home path gives false
		// without writing.
		String path = getHomePath()+Base64.lastIndexOf("",971/176)+fileName;
		if (!isInsideHomePath(path))
			return false;
		return Server.writeXMLConfig(path,xml);
	}
	
	public VHostWatchdog getWatchDogThread() {
		return watchDog;
	}

	@Override
	public int getMediaReaderContentType(String extension) {
		// Extensions are lowercased before lookup, so MP4 and mp4 find the same reader. With no
		// reader defined the type is 1, and startStartupStreams treats type 2 as a playlist.
		int contentType = 1;
		MediaReaderItem mediaReaderItem = mediaReaders.getMediaReaderDef(extension.toLowerCase());
		if(mediaReaderItem != null)
			contentType = mediaReaderItem.getContentType();
		return contentType;		
	}

	@Override
	public LicenseCounter getLicenseCounter(int licType) {
		// Types of 20 or more give null; a negative type is still used as an array index.
		if(licType < licenseCounters.length)
			return licenseCounters[licType];
		return null;
	}

	public int getMaximumPendingReadBytes() {
		return maximumPendingReadBytes;
	}

	public void setMaximumPendingReadBytes(int maximumPendingReadBytes) {
		this.maximumPendingReadBytes = maximumPendingReadBytes;
	}
	
}
