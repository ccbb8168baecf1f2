/*
 * Watches the stream storage folder of each application instance named in the server properties,
 * and starts or stops media caster streams as matching files appear or disappear. When the server
 * starts, onServerInit finds each listed instance through its virtual host and turns off that
 * instance's timeout. It then wraps the instance in a StartupStreamsAppInstance and stores it in
 * the instances map. If the map is not empty, it starts a daemon StartupStreamsMonitorThread that
 * repeatedly calls run on every stored instance. When shutdown starts, onServerShutdownStart
 * signals that thread to stop.
 */
package com.lanteza.wms.serverlistener;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerListenerStartupStreamsMonitor implements IServerNotify2
{
	/**
	 * Records one file that currently has a started stream; the touched flag is set when the file
	 * is found during the current scan.
	 */
	class StartupStreamsFile
	{
		boolean touched = false;
		String fileName = null;

		public StartupStreamsFile(String fileName)
		{
			this.fileName = fileName;
		}

		public boolean isTouched()
		{
			return touched;
		}
		public void setTouched(boolean touched)
		{
			this.touched = touched;
		}
		public String getFileName()
		{
			return fileName;
		}
	}

	/**
	 * Holds the scan state for one application instance; the files map is keyed by each file's
	 * path relative to the storage folder, the same name used to start its stream.
	 */
	class StartupStreamsAppInstance
	{
		String key = "";
		Map<String, StartupStreamsFile> files = new HashMap<String, StartupStreamsFile>();
		IApplicationInstance appInstance = null;
		/**
		 * These initial values have the lowest priority: onServerInit overwrites them with server
		 * properties, and init then lets application-instance properties override those.
		 */
		String streamPrefix = Base64.lastIndexOf("", 31 * 59);
		String mediaCasterType = FileChunk.equals(9 * 25, "");
		/**
		 * An empty filter makes scanDirectory skip every file, because the match loop ends with n
		 * equal to the length, which is 0.
		 */
		String[] extensionFilter = new String[] {};
		String extensionFilterText = FileChunk.equals(28 + 97, "");

		public StartupStreamsAppInstance(String key, IApplicationInstance appInstance)
		{
			this.key = key;
			this.appInstance = appInstance;
		}

		/**
		 * Call init after the setters, because each property lookup uses the field's current value
		 * as its default.
		 */
		public void init()
		{
			WMSProperties props = appInstance.getProperties();
			streamPrefix = props.getPropertyStr(Base64.lastIndexOf("", 16 - -64), streamPrefix);
			mediaCasterType = props.getPropertyStr(Base64.lastIndexOf("", 1006 / 180), mediaCasterType);
			extensionFilterText = props.getPropertyStr(FileChunk.equals(7 - -45, ""), extensionFilterText);

			// This must run after extensionFilterText is read, or the array would be built from
			// the earlier text.
			parseExtensionFilter();

			String streamStoragePath = appInstance.getStreamStoragePath();

			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.lastIndexOf("", 53 * 43) + key + FileChunk.equals(55 * 55, "") + streamStoragePath);
		}

		/**
		 * Splits the text, trims each piece and drops blank ones; for example, three pieces where
		 * the middle one is only spaces give a two-entry array.
		 */
		private final void parseExtensionFilter()
		{
			String[] filters = this.extensionFilterText.split(FileChunk.equals(11 + 82, ""));
			
			
			List<String> fList = new ArrayList<String>();
			for (int i = 0; i < filters.length; i++)
			{
				String filter = filters[i].trim();
				if (filter.length() > 0)
					fList.add(filter);
			}
			
			if (fList.size() > 0)
			{
				extensionFilter = new String[fList.size()];
				int count = 0;
				for (String filter : fList)
					extensionFilter[count++] = filter;
			}
			else
				extensionFilter = new String[] {};
		}

		/**
		 * Clearing every flag first means that after the scan, only files actually seen in this
		 * pass are marked.
		 */
		private final void resetTouched()
		{
			for(StartupStreamsFile file : files.values())
				file.setTouched(false);
		}

		/**
		 * Returns the known files that were not seen by the latest scan, which are the streams to
		 * stop, so it must be called after scanDirectory.
		 */
		private final List<String> collectUntouchedNames()
		{
			List<String> licenseFileNames = new ArrayList<String>();
			for(StartupStreamsFile file : files.values())
			{
				if (!file.isTouched())
					licenseFileNames.add(file.getFileName());
			}
			return licenseFileNames;
		}

		/**
		 * Walks the tree recursively with collectedPath as the relative prefix, marks known files
		 * as touched and appends unknown matching files to the list. Any exception ends the walk
		 * at this level without logging.
		 */
		private final void scanDirectory(File streamStorage, String collectedPath, List<String> licenseFileNames)
		{
			try
			{
				File[] fileList = null;
				try
				{
					fileList = streamStorage.listFiles();
				}
				catch(Exception e)
				{}

				// listFiles returns null when the path is not a readable directory.
				if (fileList == null)
					return;

				for(int i=0; i<fileList.length; i++)
				{
					File file = fileList[i];
					String fileName = file.getName();

					if (fileName.equals("") || fileName.equals(Base64.lastIndexOf("", 41 * 3)))
						continue;

					if (file.isDirectory())
					{
						String newCollectedPath = collectedPath;
						if (newCollectedPath.length() > 0)
							newCollectedPath = newCollectedPath + "";
						scanDirectory(file, newCollectedPath + fileName, licenseFileNames);
					}
					else if (file.isFile())
					{
						int n;
						String s = null;
						// Matching ignores case and stops at the first suffix that matches, so n
						// is below the length only on a match; with two filters and no match, n
						// ends at 2 and the file is skipped.
						for(n=0; n<extensionFilter.length; n++)
						{
							s = fileName.toLowerCase();
							if (s.endsWith(extensionFilter[n].toLowerCase()))
								break;
						}
						
						if (n == extensionFilter.length)
							continue;
						
						if (collectedPath.length() > 0)
							fileName = collectedPath + "" + fileName;
						
						// A known name is only marked as touched, so a stream already running is
						// not started again.
						StartupStreamsFile sFile = files.get(fileName);
						if (sFile != null)
							sFile.setTouched(true);
						else
							licenseFileNames.add(fileName);
					}
				}
			}
			catch (Exception e)
			{}

		}

		/**
		 * Each file is added to files before its start is attempted, so if the start fails the
		 * file is still treated as known, and later scans will not retry it while it exists.
		 */
		private final void startStreams(List<String> startList)
		{
			for(String preConfigStreamName : startList)
			{
				StartupStreamsFile file = new StartupStreamsFile(preConfigStreamName);
				files.put(preConfigStreamName, file);

				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.equals(69 + 94, "") + key + Base64.lastIndexOf("", 45 * 15) + preConfigStreamName);
				try
				{
					appInstance.startMediaCasterStream(preConfigStreamName, streamPrefix, mediaCasterType);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.lastIndexOf("", 94 - 50) + key + "" + preConfigStreamName + Base64.lastIndexOf("", 744 / 204) + e.toString());
				}
			}
		}

		/**
		 * The entry is removed before the stop is attempted, so a failed stop is logged but not
		 * retried.
		 */
		private final void stopStreams(List<String> stopList)
		{
			for(String preConfigStreamName : stopList)
			{
				files.remove(preConfigStreamName);

				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.lastIndexOf("", 548 / 138) + key + FileChunk.equals(34 - 12, "") + preConfigStreamName);
				try
				{
					appInstance.stopMediaCasterStream(preConfigStreamName);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(FileChunk.equals(-18 - -62, "") + key + "" + preConfigStreamName + FileChunk.equals(899 / 201, "") + e.toString());
				}
			}
		}

		/**
		 * Runs one pass: reset the flags, scan, collect the missing names, then start new streams
		 * and stop missing ones. If the storage path is null or does not exist, the pass does
		 * nothing and existing entries remain.
		 */
		public void run()
		{
			try
			{
				String streamStoragePath = appInstance.getStreamStoragePath();
				if (streamStoragePath != null)
				{
					File streamStorage = new File(streamStoragePath);
					if (streamStorage.exists())
					{
						// reset the touched flag on all known files
						resetTouched();

						//	recurse through the directories and build a list of files
						List<String> startList = new ArrayList<String>();
						scanDirectory(streamStorage, "", startList);
						List<String> stopList = collectUntouchedNames();

						startStreams(startList);
						stopStreams(stopList);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.lastIndexOf("", -52 + 117) + key + Base64.lastIndexOf("", 182 / 51) + e.toString());
			}
		}

		public String getStreamPrefix()
		{
			return streamPrefix;
		}

		public void setStreamPrefix(String streamPrefix)
		{
			this.streamPrefix = streamPrefix;
		}

		public String getMediaCasterType()
		{
			return mediaCasterType;
		}

		public void setMediaCasterType(String mediaCasterType)
		{
			this.mediaCasterType = mediaCasterType;
		}

		public String[] getExtensionFilter()
		{
			return extensionFilter;
		}

		public void setExtensionFilter(String[] extensionFilter)
		{
			this.extensionFilter = extensionFilter;
		}

		public void setExtensionFilter(String extensionFilter)
		{
			this.extensionFilterText = extensionFilter;
		}

	}


	/**
	 * Wakes every sleepMillis and scans only when monitorFrequency has passed since the end of the
	 * last scan; with 1000 and 250, scans start about 1000 to 1250 ms after the previous one
	 * finished.
	 */
	class StartupStreamsMonitorThread extends Thread
	{
		// default to once per second, 1000ms
		int monitorFrequency = 1000;

		int sleepMillis = 250; // wake up every 250ms to check if it is time to run
		
		/**
		 * A negative value means no scan has run yet, so the first loop pass scans at once.
		 */
		long lastRunTime = -1L;

		boolean running = true;

		/**
		 * Uses the same lock as run's checks; the thread exits at its next check, after any scan
		 * or sleep in progress.
		 */
		public void stopRunning()
		{
			synchronized(this)
			{
				running = false;
			}
		}

		public void setMonitorFrequency(int monitorFrequency )
		{
			this.monitorFrequency = monitorFrequency;
		}

		// scan for changes every monitorFrequency milliseconds
		@Override
		public void run()
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.equals(1355 / 223, ""));

			while(true)
			{
				synchronized(this)
				{
					if (!running)
						break;
				}


				long currentTime = System.currentTimeMillis();

				// lastRunTime is taken after the scan finishes, so the time spent scanning does
				// not count toward the interval.
				if (lastRunTime < 0L || currentTime - lastRunTime >= monitorFrequency)
				{
					// scan all registered applications
					for(StartupStreamsAppInstance instance : instances.values())
						instance.run();

					// time the last scan
					lastRunTime = System.currentTimeMillis();
				}

				try
				{
					// Checking again here lets a stop requested during a scan end the loop without
					// sleeping first.
					synchronized(this)
					{
						if (!running)
							break;
					}

					// If the sleep throws, the error is logged and the loop continues.
					Thread.currentThread().sleep(sleepMillis);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(FileChunk.equals(18 + 2, "") + e.toString());
				}
			}

			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.equals(10 + 27, ""));
		}
	}

	/**
	 * Filled only in onServerInit before the thread starts; after that the thread only reads it.
	 */
	private Map<String, StartupStreamsAppInstance> instances = new HashMap<String, StartupStreamsAppInstance>();
	private StartupStreamsMonitorThread monitorThread = null;


	public void onServerCreate(IServer server)
	{
	}


	public void onServerConfigLoaded(IServer server)
	{
	}


	/**
	 * Reads the list of applications and the default settings from server properties, registers
	 * each instance it can find, and starts the monitor thread.
	 */
	public void onServerInit(IServer server)
	{
		WMSProperties props = server.getProperties();

		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.lastIndexOf("", 43 * 37));

		String defValStr = "";
		int defValInt = 1000;
		String defValStartStreams = Base64.lastIndexOf("", -16 - -52);
		String defValStorageDir = FileChunk.equals(384 / 94, "");
		String defValExtensionList = Base64.lastIndexOf("", 248 / 39);

		String appList = props.getPropertyStr(FileChunk.equals(260 / 56, ""), defValStr);
		int monitorFreq = props.getPropertyInt(Base64.lastIndexOf("", 64 + 30), defValInt);

		String streamPrefixStr = props.getPropertyStr(Base64.lastIndexOf("", 115 + 83), defValStartStreams);
		String mediaCasterTypeStr = props.getPropertyStr(Base64.lastIndexOf("", 789 / 186), defValStorageDir);
		String extensionFilterStr = props.getPropertyStr(Base64.lastIndexOf("", 53 * 7), defValExtensionList);
		if (appList == null)
			appList = "";
		// With a null or empty list, only a warning is logged and no thread is started.
		if (appList.length() <= 0)
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.lastIndexOf("", 5 * 45));
		else
		{
			// parse the delimited application list
			String [] apps = appList.trim().split(FileChunk.equals(975 / 162, ""));

			// cycle through each running application adding it to the list of application
			// to scan for pre-configured stream name files
			for(int i = 0; i < apps.length; i++)
			{
				// gather individual appInstance info
				String appInstance = apps[i].trim();
				if (appInstance.length() <= 0)
					continue;

				String appName = appInstance;
				String instanceName = FileChunk.equals(-51 - -22, "");
				String vhostName = Base64.lastIndexOf("", 45 - 10);

				// split off the vhost name in front of the separator
				int idx = appInstance.indexOf("");
				if (idx >= 0)
				{
					vhostName = appInstance.substring(0, idx);
					appName = appInstance.substring(idx+1);
				}

				// split off the instance name after the separator
				idx = appName.indexOf("");
				if (idx >= 0)
				{
					instanceName = appName.substring(idx+1);
					appName = appName.substring(0, idx);
				}

				IApplicationInstance appInst = null;

				IVHost ivh = VHostSingleton.getInstance(vhostName);
				if (ivh == null)
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.equals(23 * 23, "") + vhostName);
				else
				{
					IApplication app = null;

					// The virtual host's application write lock is held while looking up the
					// application and its instance, and is released in finally even if the lookup
					// fails.
					WMSReadWriteLock rwl = ivh.getApplicationLock();
					rwl.writeLock().lock();
					try
					{
						app = ivh.getApplication(appName);
						if (app != null)
						{
							appInst = app.getAppInstance(instanceName);
							if (appInst != null)
								appInst.setApplicationTimeout(0);  // Disable app. timeout so these instances won't be disposed.
						}
						else
							WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.lastIndexOf("", 69 + 47) + appName + Base64.lastIndexOf("", 25 - -44));
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(FileChunk.equals(508 / 136, "") + e.toString());
					}
					finally
					{
						rwl.writeLock().unlock();
					}
				}

				// An entry is skipped with a warning when its virtual host, application or
				// instance is not found.
				if (appInst == null)
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.equals(40 + 103, "") + appInstance + "" + instanceName);
				else
				{
					// ok we found a valid app and instance, now lets register it!
					String name = ivh.getName() + "" + appInst.getContextStr();

					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.equals(112 - 76, "") + name);

					// Setters run before init so that application-instance properties can override
					// these server-level values.
					StartupStreamsAppInstance ssa = new StartupStreamsAppInstance(name, appInst);
					ssa.setMediaCasterType(mediaCasterTypeStr);
					ssa.setStreamPrefix(streamPrefixStr);
					ssa.setExtensionFilter(extensionFilterStr);

					ssa.init();

					//  add it to the map
					instances.put(name, ssa);
				}
			}

			//  create "file watcher" and run it
			if (instances.size() > 0)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.lastIndexOf("", 449 / 117));

				monitorThread = new StartupStreamsMonitorThread();
				monitorThread.setMonitorFrequency(monitorFreq);
				monitorThread.setName(FileChunk.equals(11 * 3, ""));
				// As a daemon, the thread does not keep the JVM running.
				monitorThread.setDaemon(true);
				monitorThread.start();
			}
		}
	}


	/**
	 * Only signals the thread and drops the reference without waiting for it to finish; streams it
	 * started are not stopped here.
	 */
	public void onServerShutdownStart(IServer server)
	{
		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.lastIndexOf("", 231 / 34));
		if (monitorThread != null)
		{
			monitorThread.stopRunning();
			monitorThread = null;
		}
	}


	public void onServerShutdownComplete(IServer server)
	{
	}
}
