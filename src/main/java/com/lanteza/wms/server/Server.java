/*
 * Runs the streaming server as a process-wide singleton. start passes a licence check, then
 * startServer loads Server.xml, builds the thread pools, UDP port sharing, GC monitor and admin
 * agent, starts each configured vhost and the command interface, and launches a watchdog. Each
 * vhost host port is bound to a MINA SocketAcceptor driven by ServerHandler, and the acceptors are
 * kept under the vhost's name so stopVHost can unbind them. Registered listeners hear the stages
 * in order: create, config loaded and init, then shutdown start and shutdown complete from
 * stopServer. Counters, validators and GUIDs are made once per instance and are kept across a stop
 * and restart.
 */
package com.lanteza.wms.server;

import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.admin.AdminAgent;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandFactory;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.logging.ILogNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.GCMonitorUtil;
import com.lanteza.wms.util.ServerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

public class Server implements IServer
{
	public static ILogNotify logNotifier = null;

	/**
	 * Made lazily by getInstance; the public constructor can still create further instances.
	 */
	private static Server instance = null;

	private WMSProperties properties = new WMSProperties();
	private VHostList vhostList = new VHostList();
	private List<IServerNotify> serverListeners = new ArrayList<IServerNotify>();
	private CommandInterfaceCommandHandler commandHandler = new CommandInterfaceCommandHandler();
	private HostPort commandInterfaceHostPort = null;
	private IoAcceptor commandInterfaceAcceptor = null;
	/**
	 * Maps a vhost name to the acceptors bound for its host ports. It is locked on the map itself
	 * because bindHostPort is not synchronized on the server.
	 */
	private Map<String, Map<HostPort, IoAcceptor>> vhostAcceptors = new HashMap<String, Map<HostPort, IoAcceptor>>();
	private AdminAgent adminAgent = null;
	private JMXRemoteConfig jmxRemoteConfig = new JMXRemoteConfig();
	private List<String> adminInterfaceObjectList = new ArrayList<String>();
	private String[] userAgents = null;
	/**
	 * Both pools default to 100; startServer skips creating a pool whose size is 0 or less, which
	 * leaves its getter returning null.
	 */
	private int coreHandlerPoolSize = 100;
	private int coreTransportPoolSize = 100;
	private ThreadPool handlerThreadPool = null;
	private ThreadPool transportThreadPool = null;
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * One counter per IVHost counter type, indexed by that type; the constructor fills every slot.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[IVHost.COUNTER_TOTAL];
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[IVHost.COUNTER_TOTAL];
	/**
	 * License counters and license trackers are paired by the same license type index.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[IVHost.LICENSECOUNTER_TOTAL];
	private LicenseSessionTracker[] licenseTrackers = new LicenseSessionTracker[IVHost.LICENSECOUNTER_TOTAL];
	/**
	 * Registered transcoders with their key bytes; all access locks the map.
	 */
	private Map<ILiveStreamTranscoder, byte[]> liveStreamTranscoders = new HashMap<ILiveStreamTranscoder, byte[]>();
	private RandomIdGenerator clientIdGenerator = new RandomIdGenerator();
	private UDPPortManager udpPortManager = new UDPPortManager();
	private UDPPortSharingManager udpPortSharingManager = null;
	private Properties dynamicLogProperties = null;
	private Set<String> dynamicLogContexts = new HashSet<String>();
	private ServerWatchdog watchdog = null;
	private ElapsedTimer startTimer = new ElapsedTimer();
	/**
	 * Three random ids fixed for the life of this instance; stopping and restarting does not
	 * change them.
	 */
	private String adminGUID = UUID.randomUUID().toString();
	private String serverGUID = UUID.randomUUID().toString();
	private String sessionGUID = UUID.randomUUID().toString();
	private IConnectionValidator connectionValidator = new ConnectionValidator();
	private ILicenseValidator licenseValidator = new LicenseValidator();
	/**
	 * Set at the start of startServer and cleared at the end of stopServer, so a repeated call of
	 * either returns at once.
	 */
	private boolean running = false;

	public Server()
	{
		// ioPerformanceCounters and connectionCounters have the same length, so one loop fills
		// both.
		for (int i = 0; i < ioPerformanceCounters.length; i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
		for (int i = 0; i < licenseCounters.length; i++)
		{
			// Each license counter knows its own type index and shares the one server-wide
			// validator.
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
			licenseTrackers[i] = new LicenseSessionTracker();
		}
		// Commands load at construction, so the handler is ready before the command interface is
		// bound.
		CommandInterfaceCommandFactory.loadCommands(commandHandler);
	}

	public static synchronized Server getInstance()
	{
		// Synchronized so that concurrent first calls create only one instance.
		if (instance == null)
			instance = new Server();
		return instance;
	}

	/**
	 * Starts the server: the licence step first, then the server itself.
	 */
	public void start()
	{
		// Without a good licence, one load attempt is made and any failure is only printed; the
		// recheck after it decides whether startup goes on.
		if (!ApplicationUtils.isGood())
		{
			try
			{
				ApplicationUtils.gs("");
			}
			catch (Exception e)
			{
				System.out.println("Licence step: " + e.toString());
			}
			if (!ApplicationUtils.isGood())
			{
				System.out.println("No licence: the server is not started");
				return;
			}
		}
		startServer();
	}

	/**
	 * Everything behind the licence step: config, thread pools, GC monitor, admin agent, vhosts, command interface, watchdog.
	 */
	public synchronized void startServer()
	{
		if (running)
			return;
		// The flag is set before any work is done, so a later call returns without starting
		// anything twice.
		running = true;

		// the adapters read request bodies through array(): heap buffers, as the changed mina build gave
		org.apache.mina.common.ByteBuffer.setUseDirectBuffers(false);
		VHostSingleton.setServer(this);
		// The config is loaded before the id generator is initialised from the properties and
		// before listeners hear that the config is loaded.
		ServerUtils.loadConfigFile(this, Bootstrap.getConfigPath("Server.xml"));
		clientIdGenerator.init(properties);
		notifyServerCreate();
		notifyServerConfigLoaded();

		// A size of 0 or less leaves that pool null.
		if (coreHandlerPoolSize > 0)
		{
			handlerThreadPool = new ThreadPool(null, "ServerHandler");
			handlerThreadPool.init(coreHandlerPoolSize);
		}
		if (coreTransportPoolSize > 0)
		{
			transportThreadPool = new ThreadPool(null, "ServerTransport");
			transportThreadPool.init(coreTransportPoolSize);
		}

		udpPortSharingManager = new UDPPortSharingManager();
		udpPortSharingManager.init(this);

		GCMonitorUtil.setup();
		adminAgent = new AdminAgent(this, vhostList);
		adminAgent.start(jmxRemoteConfig);

		vhostList.loadConfig();
		// Each vhost named in the loaded config is started; startVHost skips names that are
		// already running.
		for (String vhostName : vhostList.getVHostNames())
			startVHost(vhostName);

		startCommandInterface();

		watchdog = new ServerWatchdog(this, 1000);
		// A daemon thread, so it does not keep the JVM alive on its own; stopServer halts it.
		watchdog.setDaemon(true);
		watchdog.start();

		WMSLoggerFactory.getLogger(Server.class).info("Server started: vhosts " + VHostSingleton.getVHostNames());
		// Listeners hear init only after the vhosts, the command interface and the watchdog are
		// up.
		notifyServerInit();
	}

	public synchronized void stopServer()
	{
		if (!running)
			return;
		// Listeners hear shutdown start before anything is torn down, and shutdown complete only
		// after running is cleared.
		notifyServerShutdownStart();

		// Stops the vhosts that VHostSingleton currently knows, rather than the configured list.
		for (Object vhostName : VHostSingleton.getVHostNames())
			stopVHost((String)vhostName);

		if (commandInterfaceAcceptor != null)
			commandInterfaceAcceptor.unbindAll();
		// Each resource is released if present and its field set to null, so a later startServer
		// builds fresh ones.
		commandInterfaceAcceptor = null;

		if (adminAgent != null)
			adminAgent.shutdown();
		adminAgent = null;

		if (watchdog != null)
			watchdog.halt();
		watchdog = null;

		if (handlerThreadPool != null)
			handlerThreadPool.terminate();
		handlerThreadPool = null;
		if (transportThreadPool != null)
			transportThreadPool.terminate();
		transportThreadPool = null;

		running = false;
		WMSLoggerFactory.getLogger(Server.class).info("Server stopped");
		notifyServerShutdownComplete();
	}

	public boolean isRunning()
	{
		return running;
	}

	private final void startCommandInterface()
	{
		// With no host port set, no command interface starts. A failed bind is logged and leaves
		// the acceptor null, so stopServer skips it.
		if (commandInterfaceHostPort == null)
			return;
		try
		{
			// The command interface uses its own request codec, not the one used by the vhost
			// ports.
			DemuxingProtocolCodecFactory codecFactory = new DemuxingProtocolCodecFactory();
			codecFactory.register(new CommandInterfaceRequestDecoder());
			codecFactory.register(new CommandInterfaceRequestEncoder());
			SocketAcceptorConfig config = new SocketAcceptorConfig();
			config.setReuseAddress(true);
			config.getFilterChain().addLast("codec", new ProtocolCodecFilter(codecFactory));
			SocketAcceptor acceptor = new SocketAcceptor();
			acceptor.bind(socketAddress(commandInterfaceHostPort), new CommandInterface(this), config);
			commandInterfaceAcceptor = acceptor;
			WMSLoggerFactory.getLogger(Server.class).info("Command interface: " + commandInterfaceHostPort);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Command interface: " + commandInterfaceHostPort + ": " + e.toString());
		}
	}

	private static InetSocketAddress socketAddress(HostPort hostPort)
	{
		// A null address makes the acceptor listen on the wildcard address at that port.
		if (hostPort.getAddress() == null)
			return new InetSocketAddress(hostPort.getPort());
		return new InetSocketAddress(hostPort.getAddress(), hostPort.getPort());
	}

	public void onNewVHost(VHost vhost)
	{
		vhost.setServer(this);
	}

	public boolean isVHostRunning(String vhostName)
	{
		return VHostSingleton.getInstance(vhostName) != null;
	}

	public void reloadVHostConfig()
	{
		vhostList.reloadConfig();
	}

	public synchronized boolean startVHost(String vhostName)
	{
		VHostItem vhostItem = vhostList.getVHostMap().get(vhostName);
		// Returns false for a name missing from the config or already running, so a repeated call
		// never binds twice.
		if (vhostItem == null || isVHostRunning(vhostName))
			return false;
		IVHost vhost = VHostSingleton.getInstance(vhostName, true);
		VHostSingleton.init(vhostName, vhostItem.getConfigDir());
		// Binds every host port in the vhost's list; a port that fails is logged inside
		// bindHostPort and the remaining ports still bind.
		for (HostPort hostPort : vhost.getHostPortsList().getHostPorts())
			bindHostPort(vhost, hostPort);
		if (vhost.isStartStarupStreams())
			vhost.startStartupStreams();
		return true;
	}

	/**
	 * Binds a host port of a vhost with a MINA acceptor whose handler is ServerHandler; its I/O runs on the vhost's transport pool.
	 */
	public IoAcceptor bindHostPort(IVHost vhost, HostPort hostPort)
	{
		try
		{
			SocketAcceptorConfig config = new SocketAcceptorConfig();
			config.setReuseAddress(true);
			hostPort.configureSocketAcceptor(config);
			config.getFilterChain().addLast("codec", new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));
			ServerHandler handler = new ServerHandler(this, vhost, hostPort);
			// The acceptor runs the host port's processor count of I/O processors on the vhost's
			// transport pool, not the server's pool.
			SocketAcceptor acceptor = new SocketAcceptor(hostPort.getProcessorCount(), new ExecutorExecutor(vhost.getTransportThreadPool().getExecutor()));
			acceptor.bind(socketAddress(hostPort), handler, config);
			// An acceptor is recorded only after its bind succeeds, so a failed bind leaves no map
			// entry.
			synchronized (vhostAcceptors)
			{
				Map<HostPort, IoAcceptor> acceptors = vhostAcceptors.get(vhost.getName());
				if (acceptors == null)
					vhostAcceptors.put(vhost.getName(), acceptors = new HashMap<HostPort, IoAcceptor>());
				acceptors.put(hostPort, acceptor);
			}
			((VHost)vhost).addAcceptor(hostPort, acceptor, handler);
			// HTTP providers are told of the bind only once it has succeeded.
			for (IHTTPProvider httpProvider : hostPort.getHttpProviders())
				httpProvider.onBind(vhost, hostPort);
			WMSLoggerFactory.getLogger(Server.class).info("Bind: " + vhost.getName() + " " + hostPort);
			return acceptor;
		}
		catch (Exception e)
		{
			// On failure the method returns null and callers get no exception.
			WMSLoggerFactory.getLogger(Server.class).error("Bind: " + vhost.getName() + " " + hostPort + ": " + e.toString());
		}
		return null;
	}

	public synchronized boolean stopVHost(String vhostName)
	{
		IVHost vhost = VHostSingleton.getInstance(vhostName);
		if (vhost == null)
			return false;
		Map<HostPort, IoAcceptor> acceptors = null;
		synchronized (vhostAcceptors)
		{
			// Entries are removed under the lock and unbound outside it; a vhost with no bound
			// ports still shuts down.
			acceptors = vhostAcceptors.remove(vhostName);
		}
		if (acceptors != null)
		{
			for (Map.Entry<HostPort, IoAcceptor> entry : acceptors.entrySet())
			{
				entry.getValue().unbindAll();
				((VHost)vhost).removeAcceptor(entry.getKey());
			}
		}
		// The vhost is shut down last, after every one of its ports is unbound.
		VHostSingleton.shutdown(vhostName);
		return true;
	}

	public void doWatchdog()
	{
		updateLoggingDuration();
	}

	public void updateLoggingDuration()
	{
		// The timer value divided by 1000 is published as a global log value; for example, 90500
		// becomes 90.5.
		WMSLoggerFactory.putGlobalLogValue("server-duration", new Double(startTimer.getTime()/1000.0));
	}

	public void addServerListener(IServerNotify listener)
	{
		synchronized (serverListeners)
		{
			serverListeners.add(listener);
		}
	}

	private final List<IServerNotify> getServerListeners()
	{
		synchronized (serverListeners)
		{
			// Notifiers loop over a copy, so a listener can register another listener during a
			// callback without disturbing the loop.
			return new ArrayList<IServerNotify>(serverListeners);
		}
	}

	private final void notifyServerCreate()
	{
		for (IServerNotify listener : getServerListeners())
			listener.onServerCreate(this);
	}

	private final void notifyServerConfigLoaded()
	{
		for (IServerNotify listener : getServerListeners())
		{
			// Only listeners that implement IServerNotify2 hear config loaded; the others are
			// skipped.
			if (listener instanceof IServerNotify2)
				((IServerNotify2)listener).onServerConfigLoaded(this);
		}
	}

	private final void notifyServerInit()
	{
		for (IServerNotify listener : getServerListeners())
			listener.onServerInit(this);
	}

	private final void notifyServerShutdownStart()
	{
		for (IServerNotify listener : getServerListeners())
			listener.onServerShutdownStart(this);
	}

	private final void notifyServerShutdownComplete()
	{
		for (IServerNotify listener : getServerListeners())
			listener.onServerShutdownComplete(this);
	}

	/**
	 * The licence key check. No key format is known and none is made: every key is refused.
	 */
	public static boolean decodeSS(String key)
	{
		return false;
	}

	/**
	 * Licence text helper: no licence data exists, so the text is handed back unchanged.
	 */
	public static String fS(byte[] bytes, String str)
	{
		return str;
	}

	public static String readXMLConfig(String path)
	{
		try
		{
			File file = new File(path);
			// The buffer is sized from the file length. Reads repeat because one read may return
			// fewer bytes than asked for, and end of file stops the loop early.
			byte[] data = new byte[(int)file.length()];
			FileInputStream in = new FileInputStream(file);
			try
			{
				int pos = 0;
				while (pos < data.length)
				{
					int len = in.read(data, pos, data.length - pos);
					if (len < 0)
						break;
					pos += len;
				}
			}
			finally
			{
				in.close();
			}
			// Decoded as UTF-8; any error is logged and null is returned.
			return new String(data, "UTF-8");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("readXMLConfig: " + path + ": " + e.toString());
		}
		return null;
	}

	public static boolean writeXMLConfig(String path, String xml)
	{
		try
		{
			// Overwrites the file with the UTF-8 bytes of the text, returning true on success and
			// false after logging any error.
			FileOutputStream out = new FileOutputStream(path);
			try
			{
				out.write(xml.getBytes("UTF-8"));
			}
			finally
			{
				out.close();
			}
			return true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("writeXMLConfig: " + path + ": " + e.toString());
		}
		return false;
	}

	public void registerLiveStreamTranscoder(ILiveStreamTranscoder liveStreamTranscoder, byte[] key)
	{
		synchronized (liveStreamTranscoders)
		{
			liveStreamTranscoders.put(liveStreamTranscoder, key);
		}
	}

	public void unregisterLiveStreamTranscoder(ILiveStreamTranscoder liveStreamTranscoder, byte[] key)
	{
		synchronized (liveStreamTranscoders)
		{
			liveStreamTranscoders.remove(liveStreamTranscoder);
		}
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public VHostList getVHostList()
	{
		return vhostList;
	}

	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler()
	{
		return commandHandler;
	}

	public void setCommandInterfaceHostPort(HostPort hostPort)
	{
		this.commandInterfaceHostPort = hostPort;
	}

	public HostPort getCommandInterfaceHostPort()
	{
		return commandInterfaceHostPort;
	}

	public JMXRemoteConfig getJmxRemoteConfig()
	{
		return jmxRemoteConfig;
	}

	public List<String> getAdminInterfaceObjectList()
	{
		return adminInterfaceObjectList;
	}

	public String[] getUserAgents()
	{
		return userAgents;
	}

	public void setUserAgents(String[] userAgents)
	{
		this.userAgents = userAgents;
	}

	public int getCoreHandlerPoolSize()
	{
		return coreHandlerPoolSize;
	}

	public void setCoreHandlerPoolSize(int coreHandlerPoolSize)
	{
		this.coreHandlerPoolSize = coreHandlerPoolSize;
	}

	public int getCoreTransportPoolSize()
	{
		return coreTransportPoolSize;
	}

	public void setCoreTransportPoolSize(int coreTransportPoolSize)
	{
		this.coreTransportPoolSize = coreTransportPoolSize;
	}

	public ThreadPool getHandlerThreadPool()
	{
		return handlerThreadPool;
	}

	public ThreadPool getTransportThreadPool()
	{
		return transportThreadPool;
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public IOPerformanceCounter getIoPerformanceCounter(int counterType)
	{
		// counterType must lie in 0 to IVHost.COUNTER_TOTAL - 1; any other value throws
		// ArrayIndexOutOfBoundsException.
		return ioPerformanceCounters[counterType];
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	public ConnectionCounterSimple getConnectionCounter(int counterType)
	{
		return connectionCounters[counterType];
	}

	public LicenseCounter getLicenseCounter(int licenseType)
	{
		// licenseType must lie in 0 to IVHost.LICENSECOUNTER_TOTAL - 1.
		return licenseCounters[licenseType];
	}

	public LicenseSessionTracker getLicenseTracker(int licenseType)
	{
		return licenseTrackers[licenseType];
	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	public RandomIdGenerator getClientIdGenerator()
	{
		return clientIdGenerator;
	}

	public UDPPortManager getUDPPortManager()
	{
		return udpPortManager;
	}

	public UDPPortSharingManager getUDPPortSharingManager()
	{
		return udpPortSharingManager;
	}

	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
	}

	public boolean isDynamicLogContextLoaded(String contextName)
	{
		synchronized (dynamicLogContexts)
		{
			// Set.add returns false for a name already present. The first query for a name
			// therefore answers false and records it, and later queries answer true.
			return !dynamicLogContexts.add(contextName);
		}
	}

	public String getAdminGUID()
	{
		return adminGUID;
	}

	public String getServerGUID()
	{
		return serverGUID;
	}

	public String getSessionGUID()
	{
		return sessionGUID;
	}

	/**
	 * Server-wide connection check: with no licence loaded, connections are refused.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder holder, byte[] data)
		{
			// Both validators call ApplicationUtils.isGood on every check, so the result follows
			// the current licence state.
			return ApplicationUtils.isGood();
		}
	}

	/**
	 * Server-wide licence check: with no licence loaded, licences are refused.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		public boolean validateLicense(LicenseCounter counter, LicenseHolder holder, byte[] data)
		{
			return ApplicationUtils.isGood();
		}
	}

	/**
	 * Counts licensed sessions of one kind between two reads.
	 */
	public class LicenseSessionTracker
	{
		private long[] counts = new long[2];

		public synchronized long[] getAndClear(byte[] key)
		{
			// Swaps in a fresh zeroed array of the same length, so the caller owns the returned
			// counts and the next period starts from zero. For example, counts {5, 2} are returned
			// and the next read starts from {0, 0}.
			long[] ret = counts;
			counts = new long[ret.length];
			return ret;
		}
	}
}
