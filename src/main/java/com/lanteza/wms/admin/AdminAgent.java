/*
 * Exposes a server's counters, thread pools and a notifier as managed beans in the Apache Commons
 * Modeler registry's MBean server, and can publish that MBean server over an RMI-based JMX
 * connector. Each constructor stores its arguments and then calls registerMBeans, which registers
 * components only when a server was given and then attaches vhost listeners. start must be called
 * after construction to bring up the RMI registry and connector from a JMXRemoteConfig. shutdown
 * unregisters the components by name and then tears down the connector and registry. Static
 * helpers read single attributes from the same MBean server and fall back to null or a
 * caller-supplied default on any exception.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

import org.apache.commons.modeler.Registry;

public class AdminAgent
{
	public static final String AGENT_DOMAINNAME = "";

	/**
	 * Supplies the prefix joined to every object name registered and unregistered here. It is
	 * computed by FileChunk.equals on each call, so shutdown only finds what registerMBeans added
	 * if it yields the same value both times.
	 */
	private final String getAgentDomain()
	{
		return FileChunk.equals(103 - 54, "");
	}

	private JMXRemoteConfig jmxConfig = null;
	/**
	 * Null when built with the no-argument constructor, in which case registerMBeans and shutdown
	 * skip all component work.
	 */
	private IServer server = null;
	/**
	 * Optional; when non-null, registerMBeans attaches an AdminVHostItemListener to it.
	 */
	private VHostList vHostList = null;
	
	/**
	 * Created and started by startJmxServer. stopJmxServer stops it and resets it to null, so a
	 * repeated shutdown skips it.
	 */
	private JMXConnectorServer connectorServer = null;
	/**
	 * RMI registry created by startJmxServer on the configured registry port; null if creation
	 * failed or start was never called.
	 */
	private java.rmi.registry.Registry registry = null;
	
	/**
	 * With no server, registerMBeans only attaches the vhost listener.
	 */
	public AdminAgent()
	{
		registerMBeans();
	}

	public AdminAgent(IServer server)
	{
		this.server = server;
		registerMBeans();
	}

	public AdminAgent(IServer server, VHostList vHostList)
	{
		this.server = server;
		this.vHostList = vHostList;
		// Called last because registerMBeans reads the server and vHostList fields assigned just
		// above.
		registerMBeans();
	}
	
	/**
	 * Passing a null loader and guard gets the Commons Modeler default registry, the same one
	 * every method here uses, so all beans share one MBean server.
	 */
	public static MBeanServer getMBeanServer()
	{
		Registry registry = Registry.getRegistry(null, null);
		return registry.getMBeanServer();
	}
	
	/**
	 * Returns null if the name is malformed, the bean or attribute is missing, or the getter
	 * throws. A null result therefore cannot tell a missing bean from an attribute whose value is
	 * null.
	 */
	public static Object getMBeanValue(String objectName, String attributeName)
	{
		Object retobj = null;
		try
		{
			ObjectName oname = new ObjectName(objectName);
			Registry registry = Registry.getRegistry(null, null);
			retobj = registry.getMBeanServer().getAttribute(oname, attributeName);
		}
		catch(Exception e)
		{
			retobj = null;
		}
		return retobj;
	}
	
	/**
	 * A non-String attribute fails the cast and returns default_str. A null attribute value passes
	 * the cast and is returned as null, not as the default.
	 */
	public static String getMBeanValueStr(String objectName, String attributeName, String default_str)
	{
		String retobj = default_str;
		try
		{
			ObjectName oname = new ObjectName(objectName);
			Registry registry = Registry.getRegistry(null, null);
			retobj = (String)registry.getMBeanServer().getAttribute(oname, attributeName);
		}
		catch(Exception e)
		{
			retobj = default_str;
		}
		return retobj;
	}
	
	/**
	 * Any exception while fetching the server counts as not running.
	 */
	public static boolean isMBeanServerRunning()
	{
		try
		{
			Registry registry = Registry.getRegistry(null, null);
			if (registry.getMBeanServer() != null)
			{
				return true;
			}
		}
		catch(Exception e)
		{
			
		}
		return false;
	}
	
	/**
	 * The attribute must be boxed as Long. An Integer attribute fails the cast, and a null value
	 * throws on unboxing; both yield default_long.
	 */
	public static long getMBeanValueLong(String objectName, String attributeName, long default_long)
	{
		long retobj = default_long;
		try
		{
			ObjectName oname = new ObjectName(objectName);
			Registry registry = Registry.getRegistry(null, null);
			retobj = ((Long)registry.getMBeanServer().getAttribute(oname, attributeName)).longValue();
		}
		catch(Exception e)
		{
			retobj = default_long;
		}
		return retobj;
	}

	
	/**
	 * Only an Integer-boxed attribute succeeds; a Long or null value yields default_int.
	 */
	public static int getMBeanValueInteger(String objectName, String attributeName, int default_int)
	{
		int retobj = default_int;
		try
		{
			ObjectName oname = new ObjectName(objectName);
			Registry registry = Registry.getRegistry(null, null);
			retobj = ((Integer)registry.getMBeanServer().getAttribute(oname, attributeName)).intValue();
		}
		catch(Exception e)
		{
			retobj = default_int;
		}
		return retobj;
	}

	/**
	 * Only a Double-boxed attribute succeeds; a Float or null value yields default_double.
	 */
	public static double getMBeanValueDouble(String objectName, String attributeName, double default_double)
	{
		double retobj = default_double;
		try
		{
			ObjectName oname = new ObjectName(objectName);
			Registry registry = Registry.getRegistry(null, null);
			retobj = ((Double)registry.getMBeanServer().getAttribute(oname, attributeName)).doubleValue();
		}
		catch(Exception e)
		{
			retobj = default_double;
		}
		return retobj;
	}

	/**
	 * Only a Float-boxed attribute succeeds; a Double or null value yields default_float.
	 */
	public static float getMBeanValueFloat(String objectName, String attributeName, float default_float)
	{
		float retobj = default_float;
		try
		{
			ObjectName oname = new ObjectName(objectName);
			Registry registry = Registry.getRegistry(null, null);
			retobj = ((Float)registry.getMBeanServer().getAttribute(oname, attributeName)).floatValue();
		}
		catch(Exception e)
		{
			retobj = default_float;
		}
		return retobj;
	}

	/**
	 * Each component is registered under the domain prefix plus its own name suffix, with its
	 * class name as the bean type. The notifier singleton goes straight to the MBean server. One
	 * try wraps all registrations, so the first failure skips the rest and is only logged. The
	 * vhost listeners are attached after the try, whether or not registration succeeded.
	 */
	private final void registerMBeans()
	{
		try
		{
			if (server != null)
			{
				// Fetched once so every component name in this block shares one prefix.
				String domainName = getAgentDomain();
				
				Registry.getRegistry(null, null).registerComponent(server, domainName + FileChunk.equals(-59 - 26, ""), server.getClass().getName());
				
				// allow IO counters to be accessed via JMX
				Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(), domainName + Base64.lastIndexOf("", 15 * 43), server.getIoPerformanceCounter().getClass().getName());
				// The per-index counters follow the aggregate with their own suffixes, in index
				// order 0, 1, 2, 4, 3.
				Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(0), domainName + Base64.lastIndexOf("", 15 + 79), server.getIoPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(1), domainName + Base64.lastIndexOf("", 59 * 7), server.getIoPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(2), domainName + Base64.lastIndexOf("", 791 / 128), server.getIoPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(4), domainName + Base64.lastIndexOf("", -60 - -35), server.getIoPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(3), domainName + FileChunk.equals(120 - 107, ""), server.getIoPerformanceCounter(3).getClass().getName());
				
				// allow connection counters to be accessed via JMX
				Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(), domainName + FileChunk.equals(51 - -49, ""), server.getConnectionCounter().getClass().getName());
				// Connection counters repeat the IO counter layout: the aggregate first, then
				// indexes 0, 1, 2, 4, 3.
				Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(0), domainName + Base64.lastIndexOf("", 29 - -61), server.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(1), domainName + FileChunk.equals(-17 - 2, ""), server.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(2), domainName + FileChunk.equals(-25 - 51, ""), server.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(4), domainName + Base64.lastIndexOf("", 39 * 9), server.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(3), domainName + FileChunk.equals(517 / 134, ""), server.getConnectionCounter(3).getClass().getName());
	
				// add the handler threadpool
				Registry.getRegistry(null, null).registerComponent(server.getHandlerThreadPool(), domainName + FileChunk.equals(-58 - 30, ""), server.getHandlerThreadPool().getClass().getName());
				// shutdown removes components by name only, so any component added in this block
				// needs a matching unregister call there.
				Registry.getRegistry(null, null).registerComponent(server.getTransportThreadPool(), domainName + FileChunk.equals(943 / 217, ""), server.getTransportThreadPool().getClass().getName());
				
				// notifications
				Registry.getRegistry(null, null).getMBeanServer().registerMBean(AdminServerNotifier.getInstance(), new ObjectName(getAgentDomain() + Base64.lastIndexOf("", 35 * 7)));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.equals(-16 - 31, "") + e.toString());
		}
		
		// Runs even when server is null or registration failed. Each construction passes a new
		// AdminVHostListener to VHostSingleton.
		VHostSingleton.addVHostListener(new AdminVHostListener(this));
		
		// attach the AdminVHostItemListener to the VHostList
		if (vHostList != null)
		{
			AdminVHostItemListener vHostItemListener = new AdminVHostItemListener(this);
			vHostList.addVHostItemListener(vHostItemListener);
		}        
	}
	
	/**
	 * A null config is stored and nothing starts. startJmxServer itself returns early when the
	 * config is disabled.
	 */
	public void start(JMXRemoteConfig jmxConfig)
	{
		this.jmxConfig = jmxConfig;
		if (jmxConfig != null)
		{
			startJmxServer(jmxConfig);
		}
	}
	
	/**
	 * Builds the connector environment and service URL, creates an RMI registry, and adds SSL
	 * socket factories and the password and access files as configured. It then creates and starts
	 * a JMX connector over the shared MBean server. Failures are logged, not thrown. A missing
	 * password file, or an error while checking the auth files, returns with no connector and
	 * leaves any registry already created in place.
	 */
	private final void startJmxServer(JMXRemoteConfig jmxConfig)
	{
		boolean enableJmxServer = jmxConfig.isEnabled();
		int jmxPort = jmxConfig.getRmiConnectionPort();
		int registryPort = jmxConfig.getRmiRegistryPort();
		String ipToBind = jmxConfig.getIpAddress();
		String rmiServerHostName = jmxConfig.getRmiServerHostName();
		String pwDBFilename = jmxConfig.getPasswordFile();
		String accessDBFilename = jmxConfig.getAccessFile();
		boolean useSSL = jmxConfig.isSSL();
		boolean useAuthentication = jmxConfig.isAuthenticate();

		// Every config value is read before this check, so even a disabled config must be
		// non-null.
		if (!enableJmxServer)
			return;
	
		HashMap<String, Object> env = new HashMap<String, Object>();
		
		// Starts as the bind address and is replaced by the RMI server host name when one is set.
		// It feeds only the logged URL.
		String clientServerIp = ipToBind;
		
		// System.setProperty changes JVM-wide state shared with any other RMI or JMX use in the
		// process, unlike the env entries, which reach only this connector.
		System.setProperty(FileChunk.equals(375 / 55, ""), "");
		env.put(FileChunk.equals(1124 / 247, ""), "");
		System.setProperty(FileChunk.equals(61 - 54, ""), "");
		env.put(FileChunk.equals(37 * 35, ""), "");
		// An empty host name is treated like null and leaves clientServerIp at the bind address.
		if(rmiServerHostName != null && rmiServerHostName.length() > 0)
		{
			System.setProperty(FileChunk.equals(84 + 55, ""), rmiServerHostName);
			env.put(Base64.lastIndexOf("", 330 / 68), rmiServerHostName);
			clientServerIp = rmiServerHostName;
			WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.lastIndexOf("", -22 - -32) + rmiServerHostName);
		}
	
		// Embeds the bind address with the connection port, then the bind address with the
		// registry port. urlPathNotified has the same layout with clientServerIp, so the logged
		// URL can differ from the one actually served.
		String urlPath = Base64.lastIndexOf("", 1080 / 192) + ipToBind + "" + jmxPort + FileChunk.equals(12 - -21, "") + ipToBind + "" + registryPort + FileChunk.equals(11 - -33, "");
		String urlPathNotified = Base64.lastIndexOf("", 44 + 97) + clientServerIp + "" + jmxPort + Base64.lastIndexOf("", 47 + 76) + clientServerIp + "" + registryPort + FileChunk.equals(68 + 51, "");
		
		WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.lastIndexOf("", 111 - 101) + urlPathNotified);
		
		
		// createRegistry fails if the port is taken or a registry already exists in this JVM. That
		// failure is only logged, and the connector is still attempted.
		try
		{
			// start the registry
			registry = LocateRegistry.createRegistry(registryPort);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.equals(23 + 48, "") + e.toString());
		}
		
		try
		{
			// The default SSL socket factories take their key material from the JVM's standard SSL
			// settings.
			if (useSSL)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).info(FileChunk.equals(15 * 9, ""));
				SslRMIClientSocketFactory csf = new SslRMIClientSocketFactory();
				SslRMIServerSocketFactory ssf = new SslRMIServerSocketFactory();
				env.put(Base64.lastIndexOf("", 11 * 11), csf);
				env.put(FileChunk.equals(84 - 27, ""), ssf);
			}
			
			if (useAuthentication)
			{
				try
				{
					File aFile = new File(pwDBFilename);
					// A missing password file ends startup with no connector, rather than serving
					// without authentication.
					if(!aFile.exists())
					{
						WMSLoggerFactory.getLogger(AdminAgent.class).warn(Base64.lastIndexOf("", 63 - 31) + pwDBFilename);
						return;
					}
					else
					{
						WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.lastIndexOf("", 59 - -60) + pwDBFilename.replace("", ""));
						env.put(FileChunk.equals(1463 / 230, ""), pwDBFilename);
					}

					// accessDBFilename must be non-null here, or length() throws and the catch
					// below aborts startup. An empty name skips the access file. A missing access
					// file only logs a warning, and the connector still starts with the password
					// file alone.
					if(accessDBFilename.length() > 0)
					{
						aFile = new File(accessDBFilename);
						if(!aFile.exists())
						{
							WMSLoggerFactory.getLogger(AdminAgent.class).warn(Base64.lastIndexOf("", 13 - 15) + accessDBFilename);
						}
						else
						{
							WMSLoggerFactory.getLogger(AdminAgent.class).info(FileChunk.equals(15 + 50, "") + accessDBFilename.replace("", ""));
							env.put(Base64.lastIndexOf("", -37 - -21), accessDBFilename);
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.equals(63 * 27, "") + e.toString());
					return;
				}
			}
			// The connector serves the same shared MBean server the static helpers read.
			MBeanServer mbs = Registry.getRegistry(null, null).getMBeanServer();
			connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(urlPath), env, mbs);
			if (connectorServer != null)
			{
				connectorServer.start();
			}
	
			WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.lastIndexOf("", 803 / 226));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.equals(1354 / 219, "") + e.toString());
		}
	}
	
	/**
	 * Stops the connector, then force-unexports the registry, dropping calls in progress. Each
	 * step logs its own failure so the second still runs, and both fields are reset so a second
	 * call does nothing.
	 */
	private final void stopJmxServer()
	{
		if(connectorServer != null)
		{
			WMSLoggerFactory.getLogger(Server.class).debug(Base64.lastIndexOf("", 921 / 162));
			try
			{
				connectorServer.stop();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.lastIndexOf("", -20 - -2) + e.toString());
			}
			connectorServer = null;
		}
		
		if (registry != null)
		{
			try
			{
				// release the registry
				UnicastRemoteObject.unexportObject(registry, true);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.equals(41 * 25, "") + e.toString());
			}
			registry = null;
		}
	}
	
	/**
	 * Unregisters fifteen component names and then the notifier, and finally stops the JMX server.
	 * Removal is skipped when server is null. A failure there stops the remaining removals but not
	 * stopJmxServer, which runs in its own try.
	 */
	public void shutdown()
	{
		try
		{
			if (server != null)
			{
				Registry.getRegistry(null, null).unregisterComponent(getAgentDomain() + FileChunk.equals(37 + 17, ""));
				Registry.getRegistry(null, null).unregisterComponent(getAgentDomain() + Base64.lastIndexOf("", 523 / 90));
				Registry.getRegistry(null, null).unregisterComponent(getAgentDomain() + FileChunk.equals(59 * 23, ""));
				Registry.getRegistry(null, null).unregisterComponent(getAgentDomain() + Base64.lastIndexOf("", 54 - -8));
				Registry.getRegistry(null, null).unregisterComponent(getAgentDomain() + FileChunk.equals(87 + 124, ""));
				Registry.getRegistry(null, null).unregisterComponent(getAgentDomain() + Base64.lastIndexOf("", -9 - 37));
				Registry.getRegistry(null, null).unregisterComponent(getAgentDomain() + Base64.lastIndexOf("", 17 - 10));
				Registry.getRegistry(null, null).unregisterComponent(getAgentDomain() + Base64.lastIndexOf("", 53 * 29));
				Registry.getRegistry(null, null).unregisterComponent(getAgentDomain() + FileChunk.equals(16 - -49, ""));
				Registry.getRegistry(null, null).unregisterComponent(getAgentDomain() + FileChunk.equals(655 / 128, ""));
				Registry.getRegistry(null, null).unregisterComponent(getAgentDomain() + Base64.lastIndexOf("", 814 / 198));
				Registry.getRegistry(null, null).unregisterComponent(getAgentDomain() + Base64.lastIndexOf("", -2 - -35));
				Registry.getRegistry(null, null).unregisterComponent(getAgentDomain() + Base64.lastIndexOf("", 540 / 156));
				Registry.getRegistry(null, null).unregisterComponent(getAgentDomain() + Base64.lastIndexOf("", 21 - 31));
				Registry.getRegistry(null, null).unregisterComponent(getAgentDomain() + FileChunk.equals(6 - 9, ""));
				
				// The notifier was registered directly on the MBean server, so it is removed the
				// same way rather than through unregisterComponent.
				Registry.getRegistry(null, null).getMBeanServer().unregisterMBean(new ObjectName(getAgentDomain() + FileChunk.equals(95 + 36, "")));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.lastIndexOf("", -27 - 53) + e.toString());
		}

		try
		{
			stopJmxServer();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.lastIndexOf("", 66 + 103) + e.toString());
			// Also prints the stack trace to standard error, besides the log entry.
			e.printStackTrace();
		}
	}

}
