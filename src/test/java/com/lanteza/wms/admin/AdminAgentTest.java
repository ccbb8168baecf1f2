package com.lanteza.wms.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.Notification;

import org.apache.commons.modeler.Registry;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The server's start creates the AdminAgent and starts it with the server's JMX settings; the agent joins its
 * listeners to the vhost, application and instance notifications. The admin objects' names are hidden, so no object
 * gets a name it can be registered under and the MBean server stays as it was; the listeners' sets are private, so
 * they are read by reflection.
 */
public class AdminAgentTest
{
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	private Server server = Server.getInstance();

	@After
	public void stop()
	{
		server.getJmxRemoteConfig().setEnabled(false);
		server.stopServer();
		server.getVHostList().getVHostMap().remove(IVHost.VHOST_DEFAULT);
	}

	static boolean holds(Object owner, Class<?> declaring, String fieldName, Class<?> listenerClass) throws Exception
	{
		Field field = declaring.getDeclaredField(fieldName);
		field.setAccessible(true);
		for (Object listener : (Collection<?>)field.get(owner))
			if (listenerClass.isInstance(listener))
				return true;
		return false;
	}

	static int freePort() throws Exception
	{
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	@Test
	public void startJoinsTheAgentToVHostApplicationAndInstanceNotifications() throws Exception
	{
		MBeanServer mbeanServer = AdminAgent.getMBeanServer();
		int before = mbeanServer.getMBeanCount().intValue();

		server.startServer();
		// the agent describes the server for JMX before its hidden object name refuses the registration
		assertNotNull(Registry.getRegistry(null, null).findManagedBean(Server.class.getName()));
		assertTrue(holds(null, VHostSingleton.class, "vhostListeners", AdminVHostListener.class));
		assertTrue(holds(server.getVHostList(), VHostList.class, "vHostItemListeners", AdminVHostItemListener.class));

		VHostItem item = new VHostItem();
		item.setName(IVHost.VHOST_DEFAULT);
		item.setConfigDir(home.getRoot().getPath() + File.separator);
		server.getVHostList().getVHostMap().put(IVHost.VHOST_DEFAULT, item);
		server.startVHost(IVHost.VHOST_DEFAULT);
		VHost vhost = (VHost)VHostSingleton.getInstance(IVHost.VHOST_DEFAULT);
		assertTrue(holds(vhost, VHost.class, "applicationListeners", AdminApplicationListener.class));
		assertTrue(holds(vhost, VHost.class, "acceptorListeners", AdminAcceptorListener.class));

		// loading an application or an instance stops at its counters' notifiers, which read the absent licence
		// data: the test begins at the notifications, the first calls past that check
		Application application = new Application("admintest", vhost);
		vhost.notifyApplicationCreate(application);
		assertTrue(holds(application, Application.class, "instanceListeners", AdminApplicationInstanceListener.class));
		IApplicationInstance appInstance = application.getAppInstance("_definst_");
		application.notifyApplicationInstanceCreate(appInstance);
		assertTrue(holds(appInstance, ApplicationInstance.class, "clientNotifiers", AdminClientListener.class));
		assertTrue(holds(appInstance, ApplicationInstance.class, "mediaCasterNotifiers", AdminMediaCasterListener.class));
		assertEquals(before, mbeanServer.getMBeanCount().intValue());

		// the vhost's shutdown takes the agent's listeners off it again
		server.stopServer();
		assertFalse(holds(vhost, VHost.class, "applicationListeners", AdminApplicationListener.class));
		assertFalse(holds(vhost, VHost.class, "acceptorListeners", AdminAcceptorListener.class));
	}

	/**
	 * With the JMX connector enabled, the start hands the agent the server's settings; the agent stops at a system
	 * property whose name is hidden (empty), before the RMI registry is made on its port.
	 */
	@Test
	public void enabledConnectorStopsBeforeItsRegistry() throws Exception
	{
		JMXRemoteConfig jmxConfig = server.getJmxRemoteConfig();
		int registryPort = freePort();
		jmxConfig.setRmiRegistryPort(registryPort);
		jmxConfig.setRmiConnectionPort(freePort());
		jmxConfig.setIpAddress("127.0.0.1");
		jmxConfig.setEnabled(true);
		try
		{
			server.startServer();
			fail("the connector's start went past its hidden property name");
		}
		catch (IllegalArgumentException e)
		{
		}
		new ServerSocket(registryPort, 1, InetAddress.getLoopbackAddress()).close();
	}

	@Test
	public void licenceLimitNotificationCarriesTheClientsVHostInSequence()
	{
		final List<Notification> sent = new ArrayList<Notification>();
		AdminServerNotifier notifier = AdminServerNotifier.getInstance();
		notifier.addNotificationListener((notification, handback) -> sent.add(notification), null, null);

		Client client = new Client(new VHost("notifytest"), 1);
		AdminServerNotifier.sendConnectionLicenseLimit(client, AdminServerNotifier.NOTIFYTYPE_CONNECTIONERROR_VHOSTLICENSELIMIT);
		AdminServerNotifier.sendConnectionLicenseLimit(client, AdminServerNotifier.NOTIFYTYPE_CONNECTIONWARNING_VHOSTLICENSELIMIT);

		assertEquals(2, sent.size());
		assertEquals(AdminServerNotifier.NOTIFYTYPE_CONNECTIONERROR_VHOSTLICENSELIMIT, sent.get(0).getType());
		assertEquals(AdminServerNotifier.NOTIFYTYPE_CONNECTIONWARNING_VHOSTLICENSELIMIT, sent.get(1).getType());
		assertEquals(sent.get(0).getSequenceNumber() + 1, sent.get(1).getSequenceNumber());
		// the limit's text (vhost, application, instance, address, referrer) is handed on as the notification's source
		assertTrue(String.valueOf(sent.get(0).getSource()).contains("notifytest"));
	}
}
