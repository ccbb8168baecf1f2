/*
 * Declares what one application offers: named instances looked up by name, with listeners told as
 * instances are created and destroyed; its paths, settings, vhost and running time; connection and
 * I/O counters, with and without a type argument; and shutdown of one instance or of the whole
 * application.
 */
package com.lanteza.wms.application;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.vhost.IVHost;
import java.util.List;

public interface IApplication
{
	public void addApplicationInstanceListener(IApplicationInstanceNotify listener);
	public IApplicationInstance getAppInstance(String appInstanceName);
	public List<String> getAppInstanceNames();
	public String getApplicationPath();
	public String getConfigPath();
	public ConnectionCounterSimple getConnectionCounter(int type);
	public ConnectionCounter getConnectionCounter();
	public IOPerformanceCounter getIoPerformanceCounter(int type);
	public IOPerformanceCounter getIoPerformanceCounter();
	public String getName();
	public WMSProperties getProperties();
	public double getTimeRunningSeconds();
	public IVHost getVHost();
	public boolean isAppInstanceLoaded(String instanceName);
	public void removeApplicationInstanceListener(IApplicationInstanceNotify listener);
	public void shutdown(boolean terminateApplications);
	public void shutdownAppInstance(String name);
}
