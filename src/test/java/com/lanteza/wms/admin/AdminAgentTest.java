package com.lanteza.wms.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;

import javax.management.MBeanServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The server's start creates the AdminAgent, which joins its listeners to the vhosts. The admin object
 * list's names and the object names are hidden, so the listeners stay disabled and no object is
 * registered: the test pins that the start, with its agent, leaves the MBean server as it was.
 */
public class AdminAgentTest
{
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	private Server server = Server.getInstance();

	@After
	public void stop()
	{
		server.stopServer();
	}

	@Test
	public void agentJoinsTheVHostButRegistersNothingUnderHiddenNames()
	{
		assertTrue(AdminAgent.isMBeanServerRunning());
		MBeanServer mbeanServer = AdminAgent.getMBeanServer();
		int before = mbeanServer.getMBeanCount().intValue();

		server.startServer();
		VHostItem item = new VHostItem();
		item.setName(IVHost.VHOST_DEFAULT);
		item.setConfigDir(home.getRoot().getPath());
		server.getVHostList().getVHostMap().put(IVHost.VHOST_DEFAULT, item);
		server.startVHost(IVHost.VHOST_DEFAULT);
		assertTrue(server.isVHostRunning(IVHost.VHOST_DEFAULT));

		assertEquals(before, mbeanServer.getMBeanCount().intValue());
	}
}
