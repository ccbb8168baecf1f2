package com.lanteza.wms.bootstrap;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;

import java.io.File;

/**
 * Starts the server and answers where its files are: the home folder is the system property
 * lanteza.home (default: the working folder); a config server, if any, is the property lanteza.configURL.
 */
public class Bootstrap
{
	public static final String PROPERTY_HOME = "lanteza.home";
	public static final String PROPERTY_CONFIGURL = "lanteza.configURL";

	public static void main(String[] args)
	{
		WMSLoggerFactory.initializeLogging(getConfigPath("log4j.properties"));
		Server.getInstance().start();
	}

	public static String getServerHome(int which)
	{
		return new File(System.getProperty(PROPERTY_HOME, System.getProperty("user.dir"))).getAbsolutePath();
	}

	public static String getConfigURL()
	{
		return System.getProperty(PROPERTY_CONFIGURL);
	}

	public static boolean isServerURLConfig()
	{
		return getConfigURL() != null;
	}

	public static String getConfigPath(String fileName)
	{
		return new File(getServerHome(1) + File.separatorChar + "conf", fileName).toURI().toString();
	}

	public static String getVHostsXMLURL()
	{
		return getConfigPath("VHosts.xml");
	}

	public static String getNativeLibPath()
	{
		return getServerHome(1) + File.separatorChar + "lib-native";
	}
}
