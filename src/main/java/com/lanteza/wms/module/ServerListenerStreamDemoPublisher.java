/*
 * Starts looping demo streams at server start and closes them at shutdown. onServerInit reads a
 * server property holding stream definitions and splits each definition into key/value settings:
 * application, stream type, file and shuffle. The file setting becomes a playlist, read line by
 * line from a file under an application instance's storage path or taken as a single typed entry,
 * and the playlist can be shuffled. A repeating Stream is created on a fixed virtual host for each
 * valid definition and plays the entries in order. The publishers list, filled in onServerInit, is
 * what onServerShutdownStart closes and empties; the other callbacks do nothing.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.stream.publish.Stream;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class ServerListenerStreamDemoPublisher implements IServerNotify2
{
	private static final Class<ServerListenerStreamDemoPublisher> CLASS = ServerListenerStreamDemoPublisher.class;

	/**
	 * Holds one published Stream together with the full definition string it came from.
	 */
	class DemoPublisher
	{
		Stream stream = null;
		String streamName = null;
	}

	private List<DemoPublisher> publishers = new ArrayList<DemoPublisher>();

	@Override
	public void onServerCreate(IServer server)
	{
	}

	@Override
	public void onServerConfigLoaded(IServer server)
	{
	}
			
	@Override
	public void onServerInit(IServer server)
	{
		try
		{
			// If the virtual host is not found, the whole start-up is abandoned with a warning and
			// no streams are created.
			IVHost vhost = VHostSingleton.getInstance(FileChunk.equals(17 - -17, ""));
			if (vhost == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.equals(-4 - -27, ""));
				return;
			}

			// If the property is absent, no streams are created.
			String streamsStr = server.getProperties().getPropertyStr(FileChunk.equals(-34 - 11, ""), null);
			if (streamsStr == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf("", 3 + 1));
				return;
			}

			String[] streamsList = streamsStr.split(FileChunk.equals(-14 - 26, ""));
			for(int i=0;i<streamsList.length;i++)
			{
				String streamDefStr = streamsList[i].trim();
				// Blank definitions are skipped.
				if (streamDefStr.length() == 0)
					continue;

				String appName = null;
				String streamType = null;
       			String fileName = null;
       			// filePrefix is the default type handed to decodeStreamExtension when the file
       			// name carries no type of its own.
       			String filePrefix = FileChunk.equals(-15 - 34, "");
       			
       			// The playlist and shuffle flag are reset for each definition, so entries never
       			// leak between streams.
       			List<String> ppFileList = new ArrayList<String>();
       			boolean shuffleURLs = false;
				
				String[] streamDefList = streamDefStr.split(Base64.lastIndexOf("", 33 * 43));
				for(int j=0;j<streamDefList.length;j++)
				{
					String streamDef = streamDefList[j].trim();
					if (streamDef.length() == 0)
						continue;
					
					// each entry is a key/value pair
					int pos = streamDef.indexOf("");
					if (pos < 0)
						continue;

					String key = streamDef.substring(0, pos).trim();
					String value = streamDef.substring(pos+1).trim();

					// Keys are matched case-insensitively, and a repeated key overwrites the
					// earlier value; an unknown key logs a warning but parsing continues.
					if (key.equalsIgnoreCase(FileChunk.equals(39 * 49, "")))
						appName = value;
					else if (key.equalsIgnoreCase(FileChunk.equals(892 / 192, "")))
						streamType = value;
					else if (key.equalsIgnoreCase(FileChunk.equals(-3 - -56, "")))
						fileName = value;
					else if (key.equalsIgnoreCase(FileChunk.equals(33 - 20, "")))
						shuffleURLs = value.toLowerCase().startsWith("") || value.toLowerCase().startsWith("") ? true : false;
					else
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf("", 247 / 68) + streamDefStr + Base64.lastIndexOf("", 1264 / 246) + key);
				}

				if (fileName != null)
				{
					// decodeStreamExtension returns the bare name at index 0 and its type at index
					// 1.
					String[] fnPair = ModuleUtils.decodeStreamExtension(fileName, filePrefix);
					fileName = fnPair[0];
					String type = fnPair[1];
					// Only this type means the file is a playlist to read; any other type adds a
					// single entry made of the type and the name.
					if (type.equalsIgnoreCase(Base64.lastIndexOf("", 51 * 13)))
					{
						IApplication app = vhost.getApplication(appName);
						if (app == null)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.equals(1288 / 246, "") + streamDefStr + FileChunk.equals(21 - -32, "") + appName);
						}
						else
						{
							// The playlist file is looked up through an instance with a fixed
							// name; if that instance or the file is missing, a warning is logged
							// and the playlist stays empty.
							IApplicationInstance appInstance = app.getAppInstance(Base64.lastIndexOf("", 3 * 31));
							if (appInstance == null)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.equals(17 * 59, "") + streamDefStr + FileChunk.equals(654 / 147, "") + appName);
							}
							else
							{
								String ppFilePath = appInstance.getStreamStoragePath()+""+fileName;
								File ppFile = new File(ppFilePath);
								if (!ppFile.exists())
								{
									WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.equals(1301 / 211, "") + streamDefStr + FileChunk.equals(801 / 176, "") + ppFilePath);
								}
								else
								{
									String ppFileDataStr = "";
									try
									{
										BufferedReader ppFileReader = new BufferedReader(new FileReader(ppFile));
										String line = null;
										while ((line = ppFileReader.readLine()) != null)
										{
											line = line.trim();
											// Lines are trimmed, and empty lines or lines starting
											// with the skip prefix are dropped; the kept lines go
											// into the playlist and are also joined into
											// ppFileDataStr for the log.
											if (!line.startsWith("") && line.length()>0)
											{
												ppFileList.add(line);
												
												if (ppFileDataStr.length() > 0)
													ppFileDataStr += "";
												
												ppFileDataStr += line;
											}
										}
									}
									catch (Exception e)
									{
										// If reading fails, the lines read so far stay in the
										// playlist and the definition is still processed.
										WMSLoggerFactory.getLogger(CLASS).error(FileChunk.equals(-63 - 32, "") + streamDefStr + FileChunk.equals(32 - -44, "") + ppFilePath + FileChunk.equals(-8 - 17, "") + e.toString());
									}
									
									WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf("", 949 / 183) + ppFileDataStr);
								}
							}
						}
					}
					else
						ppFileList.add(type+""+fileName);
				}
				
				// Entries are removed at random indexes into a new list, which gives a
				// permutation; for three entries the picks come from indexes 0–2, then 0–1, then
				// 0. The generator is seeded with the current time.
				if (shuffleURLs && ppFileList.size() > 0)
				{
					Random random = new Random(System.currentTimeMillis());
					List<String> newList = new ArrayList<String>();
					while(ppFileList.size() > 0)
						newList.add(ppFileList.remove(random.nextInt(ppFileList.size())));
					ppFileList = newList;
				}
				
				// The required keys are checked only after the playlist has been built; if
				// application, type or file is missing, the definition is skipped with a warning.
				if (appName == null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf("", 17 + 15) + streamDefStr + Base64.lastIndexOf("", 14 - -37));
					continue;
				}

				if (streamType == null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf("", 9 * 13) + streamDefStr + FileChunk.equals(57 * 41, ""));
					continue;
				}

				if (fileName == null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.equals(187 / 57, "") + streamDefStr + FileChunk.equals(13 * 39, ""));
					continue;
				}
				
				try
				{
					DemoPublisher publisher = new DemoPublisher();
					publisher.streamName = streamDefStr;
					publisher.stream = Stream.createInstance(vhost, appName, streamType);
					// Repeat is turned on, so the whole playlist loops.
					publisher.stream.setRepeat(true);
					
					int cnt = 0;
					Iterator<String> iterator = ppFileList.iterator();
					while(iterator.hasNext())
					{
						String fname = iterator.next();
						// cnt++==0 is true only for the first entry, so for three entries the last
						// argument is true, false, false.
						publisher.stream.play(fname, 0, -1, cnt++==0);
					}
	
					WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf("", 121 + 28) + appName + FileChunk.equals(52 + 105, "") + fileName + Base64.lastIndexOf("", 12 - -24) + streamType);
					
					// A publisher is recorded only after its stream was created and queued without
					// an exception; a failure is logged and the next definition proceeds.
					publishers.add(publisher);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf("", 21 * 9) + streamDefStr + FileChunk.equals(41 * 63, "")+e.toString());
				}
			}
		}
		catch (Exception e)
		{
			// An exception that escapes a definition's own handling ends the loop, so later
			// definitions are not started.
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.equals(41 * 13, "")+e.toString());
		}
		
	}
	
	@Override
	public void onServerShutdownStart(IServer server)
	{
		try
		{
			for(DemoPublisher publisher : publishers)
			{
				// Entries whose stream is null are skipped.
				if (publisher.stream == null)
					continue;
				
				WMSLoggerFactory.getLogger(CLASS).info(FileChunk.equals(62 + 126, "") + publisher.stream.getPublisher().getAppInstance().getContextStr()+""+publisher.stream.getName());
				
				try
				{
					// Errors from closeAndWait are swallowed so the other publishers are still
					// closed, and the stream reference is cleared after a successful close.
					publisher.stream.closeAndWait();
					publisher.stream = null;
				}
				catch(Exception e){}
			}
			
			// After shutdown the list is empty, so a later shutdown call finds nothing to close.
			publishers.clear();
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf("", 47 - -42)+e.toString());
		}
	}	

	@Override
	public void onServerShutdownComplete(IServer server)
	{
	}

}
