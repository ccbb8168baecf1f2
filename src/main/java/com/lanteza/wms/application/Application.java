/*
 * Keeps the named instances of one application under a virtual host and sums their statistics.
 * getAppInstance creates and starts an instance on first request. shutdown, shutdownAppInstance,
 * removeAppInstance and doWatchdog remove instances through destroyAppInstance. Every access to
 * the instance map goes through the host's shared read/write lock. destroyAppInstance takes the
 * write lock again while shutdown and doWatchdog already hold it, so that lock must let the same
 * thread re-enter. Each new instance gets listeners that forward its connection and license events
 * into this application's counters. I/O figures are pulled from the instances on demand and handed
 * on as differences to a caller's counter.
 */
package com.lanteza.wms.application;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWatchdog;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Application implements IApplication
{
	private String name = "";
	/**
	 * Keys are names after ApplicationInstance.fixName. The map is guarded by the host's
	 * application lock, not by this object.
	 */
	private Map<String, IApplicationInstance> appInstances = new HashMap<String, IApplicationInstance>();
	private IVHost vhost = null;
	protected WMSProperties properties = new WMSProperties();

	/**
	 * Guarded by synchronizing on the set itself. The notify methods copy it before calling out.
	 */
	private Set<IApplicationInstanceNotify> instanceListeners = new HashSet<IApplicationInstanceNotify>();

	private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();
	/**
	 * Seven slots, one per I/O type index. The constructor loop uses this length to fill
	 * connectionCounters too, so connection types and I/O types share the range 0 to 6.
	 */
	private IOPerformanceCounter ioPerformances[] = new IOPerformanceCounter[7];
	/**
	 * Clone of ioPerformance taken at the previous addIOPerformance call. It is null until the
	 * first call.
	 */
	private IOPerformanceCounter lastIoPerformance = null;
	private IOPerformanceCounter lastIoPerformances[] = new IOPerformanceCounter[7];

	private ConnectionCounter connectionCounter = new ConnectionCounter();

	/**
	 * Twenty slots indexed by license type. getLicenseCounter returns null for an index past the
	 * end.
	 */
	private LicenseCounter licenseCounters[] = new LicenseCounter[20];
	private LicenseValidator licenseValidator = new LicenseValidator(this);

	private ConnectionCounterSimple connectionCounters[] = new ConnectionCounterSimple[7];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);

	private ElapsedTimer elapsedTimer = new ElapsedTimer();

	public Application(String name, IVHost vhost)
	{
		this.name = name;
		this.vhost = vhost;

		// The bound comes from ioPerformances alone, so connectionCounters must be at least as
		// long. Both have 7 slots.
		for (int i = 0; i < ioPerformances.length; i++)
		{
			ioPerformances[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}

		// Each counter gets its own index as its type, and all of them share the single
		// licenseValidator.
		for (int i = 0; i < licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}
	}

	public void shutdown(boolean terminateApplications)
	{
		// Names are copied first because destroyAppInstance removes map entries, which would break
		// iteration over the live key set.
		List<String> instanceNames = new ArrayList<String>();

		// loop through the apps and shut them down
		WMSReadWriteLock applicationLock = vhost.getApplicationLock();
		applicationLock.writeLock().lock();

		try
		{
			for (Iterator<String> appName = appInstances.keySet().iterator(); appName.hasNext();)
			{
				instanceNames.add(new String(appName.next()));
			}

			for (Iterator<String> appName = instanceNames.iterator(); appName.hasNext();)
			{
				// getAppInstance takes the write lock again and creates a new instance if the
				// fixed name is not found in the map.
				IApplicationInstance appInstance = getAppInstance(appName.next());
				VHostUtils.clearLoggingContext();	// this can get re-initialized in getAppInstance
				if (appInstance != null)
					destroyAppInstance(appInstance, terminateApplications);
				VHostUtils.clearLoggingContext();
			}

			instanceNames.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf("", 49 * 47) + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
	}

	public void shutdownAppInstance(String name)
	{
		WMSReadWriteLock applicationLock = vhost.getApplicationLock();
		applicationLock.writeLock().lock();

		try
		{
			// The name is normalized the same way getAppInstance keys the map, so callers may pass
			// the raw name.
			String appInstanceName = ApplicationInstance.fixName(name);
			IApplicationInstance appInstance = appInstances.get(appInstanceName);

			if (appInstance != null)
			{
				((ApplicationInstance)appInstance).disconnectAllClients();
				destroyAppInstance(appInstance, false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.equals(89 - 12, "") + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
	}

	public int getInstanceCount()
	{
		// Stays 0 if reading the size throws.
		int ret = 0;
		WMSReadWriteLock applicationLock = vhost.getApplicationLock();
		applicationLock.readLock().lock();

		try
		{
			ret = appInstances.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.equals(109 + 29, "") + e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		return ret;
	}

	public List<String> getAppInstanceNames()
	{
		// Returns a copy, so callers can iterate over it while instances are added or removed.
		List<String> instanceNames = new ArrayList<String>();

		WMSReadWriteLock applicationLock = vhost.getApplicationLock();
		applicationLock.readLock().lock();

		try
		{
			instanceNames.addAll(appInstances.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf("", 479 / 74) + e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		return instanceNames;
	}

	public void removeAppInstance(IApplicationInstance appInstance)
	{
		// Passes false as the shutdown flag and disconnects no clients first.
		destroyAppInstance(appInstance, false);
	}

	/**
	 * Steps run in a fixed order: the instance's I/O totals are folded into ioPerformance, then
	 * the instance shuts down, then listeners are told, and only then is the map entry removed. If
	 * any step throws, the later steps are skipped and the entry stays in the map.
	 */
	private final void destroyAppInstance(IApplicationInstance appInstance, boolean shutdown)
	{
		WMSReadWriteLock applicationLock = vhost.getApplicationLock();
		applicationLock.writeLock().lock();

		try
		{
			// The I/O totals are added before shutdown, while the instance still holds its
			// figures.
			String appInstanceName = appInstance.getName();

			((ApplicationInstance)appInstance).addIOPerformance(ioPerformance);

			WMSLoggerFactory.getLoggerObj(appInstance).info(getName() + "" + appInstanceName, null, Base64.lastIndexOf("", 41 * 41), "", 200, appInstanceName);

			// The second argument is passed as true on every call from here.
			appInstance.shutdown(shutdown, true);

			notifyApplicationInstanceDestroy(appInstance);
			appInstances.remove(appInstanceName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf("", 917 / 217) + e.toString());
			e.printStackTrace();
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
	}

	/**
	 * Names are copied under the read lock. Each instance is then looked up again under the write
	 * lock, because another thread may have removed it in between.
	 */
	public void doWatchdog()
	{
		List<String> instanceNames = new ArrayList<String>();
		long timeNow = System.currentTimeMillis();

		// get the list of app instances
		WMSReadWriteLock applicationLock = vhost.getApplicationLock();
		applicationLock.readLock().lock();
		try
		{
			instanceNames.addAll(appInstances.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.equals(594 / 134, "") + e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		// loop through the apps and let them each do housekeeping
		for (Iterator<String> appName = instanceNames.iterator(); appName.hasNext();)
		{
			// All figures are reset for each instance, so values from the previous instance never
			// leak into this test.
			boolean shutdown = false;
			int clientCount = 0;
			int clientCountTotal = 0;
			long rtpStreamCount = 0;
			long httpStreamerCount = 0;
			long livestreampacketizerCount = 0;
			long rtpRemoveTime = 0;
			long publisherCount = 0;
			long lastTouchTime = 0;
			int touchTimeout = 0;
			long timeSinceClientRemove = 0;
			long appTimeout = 0;

			IApplicationInstance appInstance = null;
			String strAppInstance = appName.next();

			VHostUtils.clearLoggingContext();

			// Locks are taken in this order: the application lock first, then the instance's
			// clients lock. Code that takes both must keep the same order.
			applicationLock.writeLock().lock();
			try
			{
				appInstance = appInstances.get(strAppInstance);

				if (appInstance != null)
				{
					WMSReadWriteLock clientsLockObj = appInstance.getClientsLockObj();
					clientsLockObj.writeLock().lock();

					try
					{
						clientCount = appInstance.getClientCount();
						clientCountTotal = appInstance.getClientCountTotal();
						rtpRemoveTime = ((ApplicationInstance)appInstance).getClientRemoveTime();
						livestreampacketizerCount = appInstance.getMediaCasterStreams().getMediaCasterCount();
						rtpStreamCount = appInstance.getRTPSessionCount();
						httpStreamerCount = appInstance.getHTTPStreamerSessionCount();
						publisherCount = appInstance.getPublisherCount();

						lastTouchTime = appInstance.getLastTouchTime();
						touchTimeout = appInstance.getApplicationInstanceTouchTimeout();

						// Milliseconds since the last client removal. For example, timeNow 100000
						// and remove time 40000 give 60000, which is over an appTimeout of 30000.
						timeSinceClientRemove = timeNow - rtpRemoveTime;
						appTimeout = appInstance.getApplicationTimeout();

						// if we have no connections, no livestream packetizers, no valid publishers
						if (
								clientCount == 0 &&
								livestreampacketizerCount == 0 &&
								rtpStreamCount == 0 &&
								httpStreamerCount == 0 &&
								publisherCount == 0 &&
								clientCountTotal > 0 &&
								appTimeout > 0 &&
								rtpRemoveTime > 0 &&
								timeSinceClientRemove > appTimeout &&
								(lastTouchTime < 0 || timeNow - lastTouchTime > touchTimeout)
							)
						{
							// Reached only for an idle instance. It has no clients, media casters,
							// RTP or HTTP sessions or publishers. At least one client has ever
							// connected. The timeout is positive and a removal time is recorded
							// and older than the timeout. Either no touch time is set (negative)
							// or the touch timeout has passed. With a touch at 95000, touchTimeout
							// 10000 and timeNow 100000, only 5000 ms have passed, so the instance
							// stays.
							destroyAppInstance(appInstance, shutdown);
							// Set after the destroy, so the housekeeping below skips this
							// instance. The destroy call itself receives false.
							shutdown = true;
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf("", 1457 / 239) + e.toString());
					}
					finally
					{
						clientsLockObj.writeLock().unlock();
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf("", 23 - -17) + e.toString());
			}
			finally
			{
				applicationLock.writeLock().unlock();
			}

			// let the app do housekeeping outside the app lock
			if (appInstance != null && shutdown == false)
			{
				((ApplicationInstance)appInstance).doWatchdog();
			}

			VHostUtils.clearLoggingContext();
		}
	}

	public String getApplicationPath()
	{
		// The directory is created with mkdir, which makes only the last path level. A failure is
		// logged, and the path is returned anyway.
		String appPath = vhost.getHomePath() + FileChunk.equals(41 - 62, "") + name;

		try
		{
			File dir = new File(appPath);
			if (dir.exists() == false)
				dir.mkdir();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.equals(90 - 69, "") + e.toString());
		}

		return appPath;
	}

	public String getConfigPath()
	{
		// Falls back to a host-level path when the application-specific file does not exist. The
		// fallback is not checked for existence.
		String configPath = vhost.getHomePath() + Base64.lastIndexOf("", 18 - 48) + name + FileChunk.equals(102 - 26, "");
		File f = new File(configPath);

		if (f.exists() == false)
		{
			configPath = vhost.getHomePath() + Base64.lastIndexOf("", 23 * 35);
		}

		return configPath;
	}

	public boolean isAppInstanceLoaded(String instanceName)
	{
		boolean b = false;
		WMSReadWriteLock applicationLock = vhost.getApplicationLock();
		applicationLock.readLock().lock();
		try
		{
			// The name is not passed through fixName here, so callers must supply the already
			// fixed form to match a key.
			b = appInstances.containsKey(instanceName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.equals(17 * 53, "") + e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		return b;
	}

	/**
	 * Looking up and creating both happen under the write lock, so concurrent callers asking for
	 * the same name get the same instance and init runs once.
	 */
	public IApplicationInstance getAppInstance(String appInstanceName)
	{
		String instanceName = ApplicationInstance.fixName(appInstanceName);
		IApplicationInstance appInstance = null;
		boolean starting = false;
		WMSReadWriteLock applicationLock = vhost.getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			appInstance = appInstances.get(instanceName);
			if (appInstance == null)
			{
				appInstance = new ApplicationInstance(instanceName, this);
				// The instance goes into the map before it starts, so a failure while starting
				// must remove it again, which the catch block does.
				appInstances.put(instanceName, appInstance);
				WMSLoggerFactory.initContextLogging(appInstance);

				// Add connection counter listener
				ConnectionNotifier cn = new ConnectionNotifier(this);
				appInstance.getConnectionCounter().addConnectionListener(cn);

				// Add license counter listener
				for (int j = 0; j < licenseCounters.length; j++)
				{
					LicenseNotifier ln = new LicenseNotifier(this);
					((ApplicationInstance)appInstance).getLicenseCounter(j).addLicenseListener(ln);
				}

				// starting marks the only window in which a failure undoes creation. Failures
				// after onAppStart returns, during the create notification or module loading,
				// leave the instance registered.
				starting = true;
				((ApplicationInstance)appInstance).init();
				appInstance.getModFunctions().onAppStart(appInstance);
				starting = false;
				notifyApplicationInstanceCreate(appInstance);
				((ApplicationInstance)appInstance).notifyModuleLoadAll();
				WMSLoggerFactory.getLoggerObj(appInstance).info(getName() + "" + instanceName, null, FileChunk.equals(39 * 63, ""), "", 200, instanceName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf("", 47 * 35) + e.toString());
			// For a failure outside that window, the partly set up instance is still returned.
			if (starting)
			{
				appInstances.remove(instanceName);
				appInstance = null;
			}
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}

		return appInstance;
	}

	static class SK
	{
		static byte[] key = { };
	}

	/**
	 * Returns the array held by SK itself, not a copy.
	 */
	public static byte[] getX()
	{
		return SK.key;
	}

	/**
	 * Each connection event from an instance goes to the application's aggregate counter and to
	 * the per-type counter chosen by c.getConnectionType(). The aggregate counter gets a fresh
	 * copy of key on each event, and verifyKey checks that copy afterwards.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private Application app = null;
		private byte[] key = null;

		public ConnectionNotifier(Application app)
		{
			this.app = app;
			// key is lc with each byte XORed with a byte of a BigInteger from sinfo, starting at
			// offset 11 and wrapping with modulo. For a 4-byte array, index 0 uses byte 3 and
			// index 1 uses byte 0.
			key = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);

			byte[] sinfoList = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf("", 101 + 17))).toByteArray();

			for (int i = 0; i < key.length; i++)
			{
				key[i] = (byte)(key[i] ^ sinfoList[(i + 11) % sinfoList.length]);
			}
		}

		/**
		 * Changes key2 in place. Each byte is XORed with the sinfo byte at offset 8 and compared
		 * with key. The first mismatch logs both bytes and ends the JVM with System.exit(1). Only
		 * the first lc.length bytes are checked.
		 */
		private final void verifyKey(byte[] key2)
		{
			byte[] sinfoList = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf("", 603 / 160))).toByteArray();

			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{
				key2[i] = (byte)(key2[i] ^ sinfoList[(i + 8) % sinfoList.length]);

				if (key2[i] != key[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 44 - -38) + key2[i] + "" + key[i]);
					System.exit(1);
				}
			}
		}

		@Override
		public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder c, Date now, long newConns)
		{
			// A copy, so the counter may change key2 without touching key.
			byte key2[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(key, 0, key2, 0, ModuleConnect.lc.length);

			app.connectionCounter.incrementAccept(c, now, newConns, key2);
			// A connection type outside 0 to 6 throws ArrayIndexOutOfBoundsException here, before
			// verifyKey runs, after the aggregate counter has already been updated.
			connectionCounters[c.getConnectionType()].incrementAccept(c, now, newConns);

			verifyKey(key2);
		}

		@Override
		public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder c, int connectionCount, Date now, long state)
		{
			byte key2[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(key, 0, key2, 0, ModuleConnect.lc.length);

			app.connectionCounter.incrementReject(c, connectionCount, now, state, key2);
			connectionCounters[c.getConnectionType()].incrementReject(c, connectionCount, now, state);

			verifyKey(key2);
		}

		@Override
		public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder c, boolean clean, Date now, long pConn)
		{
			byte key2[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(key, 0, key2, 0, ModuleConnect.lc.length);

			app.connectionCounter.decrement(c, clean, now, pConn, key2);
			connectionCounters[c.getConnectionType()].decrement(c, clean, now, pConn);

			verifyKey(key2);
		}
	}

	/**
	 * Builds and checks its key the same way as ConnectionNotifier. Each event goes only to the
	 * application license counter whose index is the event's license type.
	 */
	class LicenseNotifier implements ILicenseNotify
	{
		private Application app = null;
		private byte[] key = null;

		public LicenseNotifier(Application app)
		{
			this.app = app;
			key = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);

			byte[] sinfoList = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf("", 120 + 10))).toByteArray();

			for (int i = 0; i < key.length; i++)
			{
				key[i] = (byte)(key[i] ^ sinfoList[(i + 11) % sinfoList.length]);
			}
		}

		private final void verifyKey(byte[] key2)
		{
			byte[] sinfoList = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf("", 256 / 40))).toByteArray();

			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{
				key2[i] = (byte)(key2[i] ^ sinfoList[(i + 8) % sinfoList.length]);

				if (key2[i] != key[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 1584 / 252) + key2[i] + "" + key[i]);
					System.exit(1);
				}
			}
		}

		@Override
		public void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder l, Date now, long newLicenses)
		{
			byte key2[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(key, 0, key2, 0, ModuleConnect.lc.length);

			// A license type of 20 or more throws before verifyKey runs.
			app.licenseCounters[licenseCounter.getLicenseType()].incrementAccept(l, now, newLicenses, key2);

			verifyKey(key2);
		}

		@Override
		public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder l, int licenseCount, Date now, long state)
		{
			byte key2[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(key, 0, key2, 0, ModuleConnect.lc.length);

			app.licenseCounters[licenseCounter.getLicenseType()].incrementReject(l, licenseCount, now, state, key2);

			verifyKey(key2);
		}

		@Override
		public void onDisconnect(LicenseCounter licenseCounter, LicenseHolder l, boolean clean, Date now, long pLic)
		{
			byte key2[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(key, 0, key2, 0, ModuleConnect.lc.length);

			app.licenseCounters[licenseCounter.getLicenseType()].decrement(l, clean, now, pLic, key2);

			verifyKey(key2);
		}
	}

	/**
	 * Changes the caller's sinfoList2 in place by XOR with sinfo bytes at offset 8, wrapping with
	 * modulo. It then passes the array to the host's validator; the cast requires the host to be a
	 * VHost.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private Application app = null;

		public ConnectionValidator(Application app)
		{
			this.app = app;
		}

		@Override
		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder c, byte[] sinfoList2)
		{
			byte[] sinfoList;
			sinfoList = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf("", 49 * 5))).toByteArray();


			for (int i = 0; i < sinfoList2.length; i++)
			{
				sinfoList2[i] = (byte)(sinfoList2[i] ^ sinfoList[(i + 8) % sinfoList.length]);
			}

			return ((VHost)app.vhost).getConnectionValidator().validateConnection(counter, c, sinfoList2);
		}
	}

	/**
	 * Works like ConnectionValidator, but for licenses: it changes sinfoList2 in place and passes
	 * it to the VHost license validator.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		private Application app = null;

		public LicenseValidator(Application app)
		{
			this.app = app;
		}

		@Override
		public boolean validateLicense(LicenseCounter counter, LicenseHolder l, byte[] sinfoList2)
		{
			byte[] sinfoList;
			sinfoList = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.equals(47 * 33, ""))).toByteArray();


			for (int i = 0; i < sinfoList2.length; i++)
			{
				sinfoList2[i] = (byte)(sinfoList2[i] ^ sinfoList[(i + 8) % sinfoList.length]);
			}

			return ((VHost)app.vhost).getLicenseValidator().validateLicense(counter, l, sinfoList2);
		}
	}

	public String getName()
	{
		return name;
	}

	public void setName(String id)
	{
		this.name = id;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Set semantics: adding the same listener twice keeps one entry.
	 */
	public void addApplicationInstanceListener(IApplicationInstanceNotify listener)
	{
		synchronized (instanceListeners)
		{
			instanceListeners.add(listener);
		}
	}

	public void removeApplicationInstanceListener(IApplicationInstanceNotify listener)
	{
		synchronized (instanceListeners)
		{
			this.instanceListeners.remove(listener);
		}
	}

	/**
	 * Listeners run on a copy, outside the set's lock, so a listener may add or remove listeners.
	 * If one listener throws, the rest are skipped. getAppInstance calls this while holding the
	 * application write lock.
	 */
	public void notifyApplicationInstanceCreate(IApplicationInstance appInstance)
	{
		List<IApplicationInstanceNotify> listeners = null;

		synchronized (instanceListeners)
		{
			listeners = new ArrayList<IApplicationInstanceNotify>(instanceListeners);
		}

		for (IApplicationInstanceNotify listener : listeners)
		{
			listener.onApplicationInstanceCreate(appInstance);
		}
	}

	public void notifyApplicationInstanceDestroy(IApplicationInstance appInstance)
	{
		List<IApplicationInstanceNotify> listeners = null;

		synchronized (instanceListeners)
		{
			listeners = new ArrayList<IApplicationInstanceNotify>(instanceListeners);
		}

		for (IApplicationInstanceNotify listener : listeners)
		{
			listener.onApplicationInstanceDestroy(appInstance);
		}
	}

	/**
	 * Copies the instance list under the read lock, then asks each instance to add its figures
	 * into ioPerformance outside the lock. debug is fixed at false, so the log lines do not run.
	 */
	public IOPerformanceCounter updateIOPerformance()
	{
		boolean debug = false;
		List<ApplicationInstance> appInstanceList = null;

		WMSReadWriteLock applicationLock = vhost.getApplicationLock();
		applicationLock.readLock().lock();
		try
		{
			// The raw double cast skips type checks on the copy. An entry of another class would
			// fail with ClassCastException in the loop below.
			appInstanceList = new ArrayList<ApplicationInstance>((Collection<? extends ApplicationInstance>)(Collection)appInstances.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf("", 160 / 39) + e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		if (appInstanceList != null)
		{
			if (debug) WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.equals(-27 - -45, "") + appInstanceList.size());

			for (ApplicationInstance appInstance : appInstanceList)
			{
				if (debug) WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.equals(3 * 13, "") + appInstance.getName());

				appInstance.addIOPerformance(ioPerformance);
			}
		}

		return ioPerformance;
	}

	/**
	 * ioType must be 0 to 6, or the array access throws.
	 */
	public IOPerformanceCounter updateIOPerformance(int ioType)
	{
		List<ApplicationInstance> appInstanceList = null;

		WMSReadWriteLock applicationLock = vhost.getApplicationLock();
		applicationLock.readLock().lock();
		try
		{
			appInstanceList = new ArrayList<ApplicationInstance>((Collection<? extends ApplicationInstance>)(Collection)appInstances.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf("", 53 - 36) + e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		if (appInstanceList != null)
		{
			for (ApplicationInstance appInstance : appInstanceList)
			{
				appInstance.addIOPerformance(ioType, ioPerformances[ioType]);
			}
		}

		return ioPerformances[ioType];
	}

	/**
	 * Refreshes the totals and clones them. ioCounter then adds the change since the previous
	 * clone, and the new clone becomes the baseline. The baseline is a single field, so each
	 * difference runs from the last call by any caller, and on the first call it is null.
	 */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioCounter)
	{
		updateIOPerformance();
		IOPerformanceCounter ioDiff = ioPerformance.clone();
		ioCounter.addDifference(ioDiff, lastIoPerformance);
		lastIoPerformance = ioDiff;
		return this.ioPerformance;
	}

	public IOPerformanceCounter addIOPerformance(int ioType, IOPerformanceCounter ioCounter)
	{
		updateIOPerformance(ioType);
		// Works like the overload above, but uses a separate baseline per ioType.
		IOPerformanceCounter ioDiff = ioPerformances[ioType].clone();
		ioCounter.addDifference(ioDiff, lastIoPerformances[ioType]);
		lastIoPerformances[ioType] = ioDiff;
		return this.ioPerformances[ioType];
	}

	public long getMessagesInCount()
	{
		return ioPerformance.getMessagesInCount();
	}

	public long getMessagesInCountRate()
	{
		return ioPerformance.getMessagesInCountRate();
	}

	public long getMessagesOutCount()
	{
		return ioPerformance.getMessagesOutCount();
	}

	public long getMessagesOutCountRate()
	{
		return ioPerformance.getMessagesOutCountRate();
	}

	public long getMessagesInBytes()
	{
		return ioPerformance.getMessagesInBytes();
	}

	public double getMessagesInBytesRate()
	{
		return ioPerformance.getMessagesInBytesRate();
	}

	public long getMessagesOutBytes()
	{
		return ioPerformance.getMessagesOutBytes();
	}

	public double getMessagesOutBytesRate()
	{
		return ioPerformance.getMessagesOutBytesRate();
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	/**
	 * type must be 0 to 6.
	 */
	public ConnectionCounterSimple getConnectionCounter(int type)
	{
		return connectionCounters[type];
	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	// runtime functions
	public String getDateStarted()
	{
		return elapsedTimer.getDateString();
	}

	public String getTimeRunning()
	{
		return elapsedTimer.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTimer.getTimeSeconds();
	}

	public void updateLoggingDuration()
	{
		// elapsedTimer.getTime() is divided by 1000.0, so 90500 becomes 90.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 42 + 88), new Double(elapsedTimer.getTime() / 1000.0));
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformance;
	}

	public IOPerformanceCounter getIoPerformanceCounter(int type)
	{
		return ioPerformances[type];
	}

	/**
	 * Reads whatever getConfigPath resolves, which may be the host-level fallback.
	 */
	public String readAppConfig(String uri)
	{
		return Server.readXMLConfig(getConfigPath());
	}

	/**
	 * When the application file is absent, getConfigPath resolves to the fallback, so this writes
	 * to the host-level path.
	 */
	public boolean writeAppConfig(String appName, String configXml)
	{
		return Server.writeXMLConfig(getConfigPath(), configXml);
	}

	public LicenseCounter getLicenseCounter(int type)
	{
		// Only the upper bound is checked, so a negative type throws
		// ArrayIndexOutOfBoundsException.
		if (type < licenseCounters.length)
		{
			return licenseCounters[type];
		}

		return null;
	}
};
