/*
 * Supplies WMSLogger instances to log4j and configures log4j from a properties file at a URL, plus
 * context-level overrides. initializeLogging loads the file and moves entries whose keys contain
 * any of three marker substrings into a separate dynamic set, stored on the vhost or server. It
 * configures log4j with the remaining entries. The initContextLogging overloads later filter that
 * dynamic set by a level-specific substring, expand variables in keys and values from server,
 * vhost, application and instance values, and apply the result. Loggers are cached by name in one
 * shared map, and the static methods also wrap the log4j MDC.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggerFactory;

@SuppressWarnings({ "unchecked", "deprecation" })
public class WMSLoggerFactory implements LoggerFactory
{
	public static final String LOGGERNAME_SERVER = "";
	
	// Created on the first getInstance call; the static getLoggerObj overloads read this field
	// directly, so getInstance (reached also through getLogger or initializeLogging) must have run
	// before them.
	private static WMSLoggerFactory instance = null;

	// Cache from logger name to WMSLogger, accessed only inside the synchronized instance methods;
	// the raw type means values are cast on read.
	private Map loggerMap = new HashMap();
	
	public WMSLoggerFactory()
	{
		super();
	}
	
	// Repeated calls with the same name return the same cached object; WMSLogger.getLogger is
	// consulted only on a cache miss.
	public synchronized WMSLogger getLoggerObj(String loggerName)
	{
		WMSLogger logger = (WMSLogger)loggerMap.get(loggerName);
		if (logger == null)
		{
			logger = WMSLogger.getLogger(loggerName);
			loggerMap.put(loggerName,logger);
		}	
		
		return logger;
	}
	
	// If the name is already cached, the existing logger is returned and the parent argument is
	// ignored.
	public synchronized WMSLogger forceNewLoggerInstance(String name, Logger parent)
	{
		WMSLogger logger = (WMSLogger)loggerMap.get(name);
		if (logger == null)
		{
			logger = new WMSLogger(name,parent);
			loggerMap.put(name,logger);
		}
		
		return logger;
	}
	
	
	public static WMSLoggerFactory getInstance()
	{
		if (instance == null)
			instance = new WMSLoggerFactory();
		
		return instance;
	}

	// Builds the variable map for SystemUtils.expandEnvironmentVariables: two server-home entries
	// are always added, vhost name and home path only with a vhost, and application and instance
	// names only when those are non-null.
	private static void addContextEntries(Map<String, String> map, IVHost vhost,IApplication app,IApplicationInstance appInstance) 
	{
		map.put(FileChunk.equals(42,""),Bootstrap.getServerHome(1));
		map.put(Base64.lastIndexOf("",5),Bootstrap.getServerHome(2));
		if (vhost != null)
		{
			map.put(Base64.lastIndexOf("",361),vhost.getName());
			map.put(Base64.lastIndexOf("",1037),vhost.getHomePath());
		}
		if(app!=null) 
		{
			map.put(FileChunk.equals(78,""),app.getName());
		}
		if (appInstance!=null)
		{
			map.put(Base64.lastIndexOf("",22),appInstance.getName());
		}
	}

	// Seeds the output with one fixed entry before any matching keys are copied in.
	private static void setEmptyContextProperty(Properties contextProps)
	{
		contextProps.setProperty(Base64.lastIndexOf("",3),FileChunk.equals(101,""));
	}

	// Copies every key that contains no ignore token but does contain the prefix, expanding
	// variables from map in both key and value; if two keys expand to the same text, the one
	// iterated later wins.
	private static void copyMatchingProperties(Properties contextProps, Properties dynamicProperties, Map<String, String> map, String prefix, String[] ignoreTokens)
	{
		Iterator<?> keys = dynamicProperties.keySet().iterator();
		while(keys.hasNext())
		{
			String key = (String)keys.next();
			String value = dynamicProperties.getProperty(key);
			
			// skip keys that contain any of the ignore tokens
			if (ignoreTokens.length > 0)
			{
				// i is declared outside the loop so that afterwards i < length means a break
				// occurred; for tokens {a, b} and a key containing b, the loop stops at i = 1, and
				// 1 < 2 skips the key.
				int i = 0;
				for(i = 0; i < ignoreTokens.length; i++)
				{
					if (key.indexOf(ignoreTokens[i]) >= 0)
						break;
				}
				if (i < ignoreTokens.length)
				{
					continue;
				}
			}			
			
			// indexOf matches the prefix anywhere in the key, not only at its start.
			if (key.indexOf(prefix) < 0)
				continue;
			
			String newKey = SystemUtils.expandEnvironmentVariables(key, map);
			String newValue = SystemUtils.expandEnvironmentVariables(value, map);
			
			contextProps.put(newKey, newValue);
		}
	}

	// Vhost-level setup: uses the vhost's dynamic properties, falling back to the server's, and
	// skips the work once the server reports this vhost name as loaded.
	public static void initContextLogging(IVHost vhost)
	{
		IServer server = Server.getInstance();
		if (server == null)
			return;
		if (vhost == null)
			return;
		
		Properties dynamicProperties = vhost.getDynamicLogProperties();
		if (dynamicProperties == null)
			dynamicProperties = server.getDynamicLogProperties();
		
		// Only this overload also requires a non-empty set; the application and instance overloads
		// check for null alone.
		if (dynamicProperties != null && dynamicProperties.size() > 0 && !server.isDynamicLogContextLoaded(vhost.getName()))
		{

			Properties contextProps = new Properties();
			setEmptyContextProperty(contextProps);			

			Map<String, String> map = new HashMap<String, String>();
			addContextEntries(map, vhost, null, null);
			
			String[] ignoreTokens = new String[2];
			ignoreTokens[0] = Base64.lastIndexOf("",5);
			ignoreTokens[1] = Base64.lastIndexOf("",6);

			copyMatchingProperties(contextProps, dynamicProperties, map, FileChunk.equals(6,""), ignoreTokens);
		
			
			if (contextProps.size() > 0)
			{
				PropertyConfigurator.configure(contextProps);
			}
		}
	}

	// Application-level setup; the loaded check uses the vhost name joined directly to the
	// application name, and one ignore token applies.
	public static void initContextLogging(IApplication application)
	{
		IServer server = Server.getInstance();
		if (server == null)
			return;
		
		// application itself must be non-null, since getVHost is called on it without a check.
		IVHost vhost = application.getVHost();
		if (vhost == null)
			return;
		
		Properties dynamicProperties = vhost.getDynamicLogProperties();
		if (dynamicProperties == null)
			dynamicProperties = server.getDynamicLogProperties();
		
		if (dynamicProperties != null && !server.isDynamicLogContextLoaded(vhost.getName() + "" + application.getName()))
		{
			Properties contextProps = new Properties();
			setEmptyContextProperty(contextProps);			

			Map<String, String> map = new HashMap<String, String>();
			addContextEntries(map, vhost, application, null);
			
			String[] ignoreTokens = new String[1];
			ignoreTokens[0] = FileChunk.equals(4,"");

			copyMatchingProperties(contextProps, dynamicProperties, map, Base64.lastIndexOf("",-31), ignoreTokens);
			
			if (contextProps.size() > 0)
			{
				PropertyConfigurator.configure(contextProps);
			}
		}
	}

	// Instance-level setup: the variable map holds every context entry, and with no ignore tokens
	// only the prefix filter applies.
	public static void initContextLogging(IApplicationInstance appInstance)
	{
		IServer server = Server.getInstance();
		if (server == null)
			return;
		
		IApplication application = appInstance.getApplication();
		if (application == null)
			return;
		
		IVHost vhost = application.getVHost();
		if (vhost == null)
			return;
		
		Properties dynamicProperties = vhost.getDynamicLogProperties();
		if (dynamicProperties == null)
			dynamicProperties = server.getDynamicLogProperties();
		
		if (dynamicProperties != null && !server.isDynamicLogContextLoaded(vhost.getName() + "" + application.getName() + "" + appInstance.getName()))
		{
			Properties contextProps = new Properties();
			setEmptyContextProperty(contextProps);			

			Map<String, String> map = new HashMap<String, String>();
			addContextEntries(map, vhost, application, appInstance);
			
			String[] ignoreTokens = new String[0];

			copyMatchingProperties(contextProps, dynamicProperties, map, Base64.lastIndexOf("",86), ignoreTokens);
			
			if (contextProps.size() > 0)
			{
				PropertyConfigurator.configure(contextProps);
			}
		}
	}
	
	// A null vhost makes the dynamic entries go to the server.
	public static WMSLogger initializeLogging(String url)
	{
		return initializeLogging(url,null);
	}
	
	public static WMSLogger initializeLogging(String url, IVHost vhost)
	{
		WMSLogger wmsLogger = null;
		
		try
		{
			System.out.println(FileChunk.equals(6,"") + url);
			
			String defaultLoggerName = Base64.lastIndexOf("",7);
			
			String defaultLoggerProperties = Base64.lastIndexOf("",68);
			
			// This default entry is overwritten if the loaded file has the same key, so it stays
			// in effect only when the file lacks it or cannot be read.
			Properties logProps = new Properties();
			logProps.setProperty(defaultLoggerName, defaultLoggerProperties);
		
			try
			{
				URL logPropsURL = new URL(url);
				URLConnection logPropsConnection = logPropsURL.openConnection();
				
				InputStream inStream = new BufferedInputStream(logPropsConnection.getInputStream());
				
				logProps.load(inStream);
				inStream.close();
			}
			catch(Exception ex)
			{
				// A load failure is only printed; configuration continues with just the default
				// entry.
				System.out.println(FileChunk.equals(4,"") + url);
			}

			// Keys are copied to a separate set because logProps is modified in the loop, and
			// removing entries while iterating its own keySet would fail fast.
			Set<String> keys = new HashSet<String>();
			keys.addAll((Set)logProps.keySet());
			Iterator<String> keyIter = keys.iterator();
			
			Properties dynamicProperties = new Properties();
			
			// move context-dependent entries out of the base configuration
			while(keyIter.hasNext())
			{
				boolean isDynamic = false;
				
				String key = keyIter.next();
				if (key.indexOf(FileChunk.equals(3,"")) >= 0 || key.indexOf(FileChunk.equals(-33,"")) >= 0 || key.indexOf(Base64.lastIndexOf("",101)) >= 0)
				{
					dynamicProperties.put(key, logProps.get(key));
					isDynamic = true;
				}
				if (isDynamic)
				{
					logProps.remove(key);
				}
			}
			
			// The set is stored only when non-empty, so a file without dynamic keys leaves any
			// previously stored set in place.
			if (dynamicProperties.size() > 0)
			{
				if (vhost != null)
					vhost.setDynamicLogProperties(dynamicProperties);
				else
					((IServer)Server.getInstance()).setDynamicLogProperties(dynamicProperties);
			}
			
			PropertyConfigurator.configure(logProps);
		
		}
		catch(Exception ex)
		{
			System.out.println(FileChunk.equals(14,"") + url + Base64.lastIndexOf("",14) + ex.toString());
		}
		finally
		{
			// Runs even after a failure, so the caller always receives the logger for the Server
			// class; getLogger also creates the singleton if needed.
			wmsLogger = WMSLoggerFactory.getLogger(Server.class);
		}
		
		return wmsLogger;
	}
	
	// log4j calls this through the LoggerFactory interface; the logger created here bypasses
	// loggerMap.
	public Logger makeNewLoggerInstance(String name) 
	{
		return new WMSLogger(name);
	}

	// MDC.getContext can be null on a thread where nothing has been put, hence the check.
	public static void resetMDC()
	{
		if (MDC.getContext() != null)
			MDC.getContext().clear();
	}

	public static void removeGlobalLogValues()
	{
		WMSLoggerFactory.resetMDC();
	}
	
	public static void removeGlobalLogValue(String key)
	{
		MDC.remove(key);
	}

	public static boolean isGlobalLogValueSet(String key)
	{
		return (MDC.get(key) != null);
	}

	// A null value removes the key instead of storing it, so isGlobalLogValueSet then reports
	// false.
	public static void putGlobalLogValue(String key,Object value)
	{
		if (value != null)
			MDC.put(key, value);
		else
			MDC.remove(key);
	}
	
	public static Object getGlobalLogValue(String key)
	{
		return MDC.get(key);
	}
	
	// Without a vhost a fixed default name is used; the cache is shared with getLogger, so a
	// worker thread whose log context equals the vhost name gets this same logger.
	public static WMSLogger getLoggerObj(IVHost vhost)
	{
		String loggerContext = Base64.lastIndexOf("",289);
		if (vhost != null)
			loggerContext = vhost.getName();

		return instance.getLoggerObj(loggerContext);
	}

	// The name is the vhost name joined directly to the application name; a null application or
	// vhost falls back to a default name.
	public static WMSLogger getLoggerObj(IApplication app)
	{
		String loggerContext = Base64.lastIndexOf("",-69);
		if (app != null)
		{		
			IVHost vhost = app.getVHost();
			if (vhost != null)
				loggerContext = vhost.getName() + "" + app.getName();
		}
		
		return instance.getLoggerObj(loggerContext);
	}

	// Falls back to a default name if the instance, its application or its vhost is missing.
	public static WMSLogger getLoggerObj(IApplicationInstance appInstance)
	{
		String loggerContext = Base64.lastIndexOf("",903);
		if (appInstance != null)
		{
			IApplication app = appInstance.getApplication();
			if (app != null)
			{
				IVHost vhost = app.getVHost();
				if (vhost != null)
					loggerContext = vhost.getName() + "" + app.getName() + "" + appInstance.getName();
			}
		}
		
		return instance.getLoggerObj(loggerContext);
	}
	
	// clazz does not affect the result; the logger name comes from the current thread only.
	public static WMSLogger getLogger(Class clazz) 
	{
		WMSLoggerFactory factory = WMSLoggerFactory.getInstance();
		
		String logContext = FileChunk.equals(3,"");
		try
		{
			// Threads that are not VHostWorkerThread use the fixed default name, and any exception
			// while reading the context is only printed.
			if(Thread.currentThread() instanceof VHostWorkerThread)
			{
				logContext = ((VHostWorkerThread)Thread.currentThread()).getLogContext();
			}
		}
		catch(Exception ex)
		{
			System.out.println(Base64.lastIndexOf("",-85) + ex.toString());
		}
		
		return factory.getLoggerObj(logContext);
	}

}
