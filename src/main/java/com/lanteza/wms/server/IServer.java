/*
 * The server's public face: listener registration, handler and transport thread pools, the I/O and
 * connection counters overall and by type, UDP ports, command-interface binding and dynamic log
 * settings.
 */
package com.lanteza.wms.server;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.ThreadPool;
import java.util.List;
import java.util.Properties;

public interface IServer
{
	public void addServerListener(IServerNotify listener);
	public List<String> getAdminInterfaceObjectList();
	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler();
	/**
	 * The int picks one counter from a set kept per type, while the no-argument form returns the
	 * single server-wide counter.
	 */
	public ConnectionCounterSimple getConnectionCounter(int counterType);
	public ConnectionCounter getConnectionCounter();
	public int getCoreHandlerPoolSize();
	public int getCoreTransportPoolSize();
	public Properties getDynamicLogProperties();
	public ThreadPool getHandlerThreadPool();
	public IOPerformanceCounter getIoPerformanceCounter();
	public IOPerformanceCounter getIoPerformanceCounter(int counterType);
	public WMSProperties getProperties();
	public ThreadPool getTransportThreadPool();
	public UDPPortManager getUDPPortManager();
	public boolean isDynamicLogContextLoaded(String contextName);
	/**
	 * In Server the command interface binds to this host port at startup, and null leaves it
	 * unbound.
	 */
	public void setCommandInterfaceHostPort(HostPort hostPort);
	public void setCoreHandlerPoolSize(int coreHandlerPoolSize);
	public void setCoreTransportPoolSize(int coreTransportPoolSize);
	public void setDynamicLogProperties(Properties dynamicLogProperties);
	public void setUserAgents(String[] userAgents);
}
