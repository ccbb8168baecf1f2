/*
 * Produces the session description text for an RTP media caster from one of four kinds of source
 * string, then watches that source for changes. getSessionDescriptionData picks a branch by
 * looking for marker substrings in the resolved source. It either builds a description from a
 * URL's host, port and query, polls an RTSP worker until it yields data or a timeout passes,
 * fetches the text over HTTP, or reads a file under the application's storage path. The HTTP and
 * file branches record a checksum, or the file's size and modification time, which doIdle compares
 * on repeated calls (the HTTP comparison runs on a pool thread); a difference forces the caster to
 * reset. The worker and all tracking state are guarded by one lock, and sessionStop clears them.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.rtp.model.RTPSession;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class RTPSessionDescriptionDataProviderBasic implements IRTPSessionDescriptionDataProvider
{
	/**
	 * Upper bound in bytes on an HTTP-fetched description: 1024 * 25 = 25600 bytes. The file
	 * branch applies its own, larger 2 MB limit instead.
	 */
	public static final long MAXSDPFILESIZE = 1024 * 25;
	
	/**
	 * RTSP worker for the current source; replaced on each RTSP request and discarded on connect
	 * failure or sessionStop. Read and written only while holding lock.
	 */
	private RTPSessionDescriptionDataProviderBasicRTSPWorker worker = null;
	/**
	 * Guards the worker and every file and HTTP tracking field, which doIdle, the pool-run
	 * SDPHTTPCheck and the session callbacks touch from different threads.
	 */
	private Object lock = new Object();
	
	/**
	 * Milliseconds to keep polling the worker for description data: 250 * 32 = 8000 ms by default,
	 * which at the 250 ms poll step is about 32 polls.
	 */
	private int sdpWaitTimeout = 250 * 32;
	/**
	 * Milliseconds handed to the worker's connect call, also 8000 by default.
	 */
	private int connectTimeout = 250 * 32;
	
	/**
	 * Zero or negative disables the periodic file check in doIdle; the same holds for
	 * httpCheckInterval and the HTTP check.
	 */
	private int fileCheckInterval = 0;
	private int httpCheckInterval = 0;

	/**
	 * Set after an HTTP fetch succeeds. httpChecksum holds the CRC32 that SDPHTTPCheck compares
	 * against, httpCheckRunning keeps a second check from being queued while one is in flight, and
	 * httpChanged carries the result back to doIdle.
	 */
	private long lastHttpCheckTime = -1;
	private String httpSourceUrl = null;
	private Checksum httpChecksum = null;
	private boolean httpCheckRunning = false;
	private boolean httpChanged = false;
	
	/**
	 * File tracking: the loaded path, the last check time, and the size and modification time seen
	 * at load, all compared in doIdle.
	 */
	private String filePath = null;
	private long fileCheckTime = -1;
	private long fileLastModified = -1;
	private long fileLength = -1;
	
	/**
	 * Reads timeouts and check intervals from the caster's properties, keeping the current value
	 * as the default when a key is absent.
	 */
	public void init(MediaCaster mediaCaster)
	{
		this.sdpWaitTimeout = mediaCaster.getProperties().getPropertyInt(Base64.lastIndexOf("", 24 + 41), this.sdpWaitTimeout);
		this.connectTimeout = mediaCaster.getProperties().getPropertyInt(Base64.lastIndexOf("", 49 * 29), this.connectTimeout);
		// Each check interval is read under two keys; the second read takes the first result as
		// its default, so the second key wins when both are set.
		this.fileCheckInterval = mediaCaster.getProperties().getPropertyInt(Base64.lastIndexOf("", 19 + 19), this.fileCheckInterval);
		this.fileCheckInterval = mediaCaster.getProperties().getPropertyInt(Base64.lastIndexOf("", 39 - 20), this.fileCheckInterval);
		this.httpCheckInterval = mediaCaster.getProperties().getPropertyInt(Base64.lastIndexOf("", 674 / 138), this.httpCheckInterval);
		this.httpCheckInterval = mediaCaster.getProperties().getPropertyInt(FileChunk.equals(-41 - -14, ""), this.httpCheckInterval);

		
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.lastIndexOf("", 12 - 9)+sdpWaitTimeout);
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(FileChunk.equals(37 * 61, "")+connectTimeout);
	}

	public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String sdpSourceStr, int sdpSourceIndex, IRTPSessionDescriptionSessionHandler sessionHandler, IMediaCaster streamCaster)
	{
		RTPSessionDescriptionData data = new RTPSessionDescriptionData();
		String sdpData = null;
		
		boolean portsNegotiated = false;
		boolean singlePort = false;
		byte[] sdpDataBuff = null;
		
		// If alias resolution yields null, no branch runs and the returned data carries a null
		// description.
		sdpSourceStr = ((ApplicationInstance)appInstance).internalResolveStreamAlias(sdpSourceStr, streamCaster);
		
		if(sdpSourceStr != null)
		{
			if(sdpSourceStr.indexOf(Base64.lastIndexOf("", -12 - 56)) >= 0) // SDP built from the source URL
			{
				// Descriptions built from the URL mark the session single-port and not negotiated.
				singlePort = true;
				// Informational and warning logs in these branches fire only for source index 0.
				if(sdpSourceIndex == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.equals(34 - 10, "")+appInstance.getContextStr()+Base64.lastIndexOf("", 202 / 43)+sdpSourceStr);
				
				String url = sdpSourceStr;
				String host = null;
				String query = null;
				int port = -1;
				try
				{
					// A malformed URL is logged and leaves host null, which leads to the warning
					// below instead of a built description.
					URI sourceUri = new URI(url);
					if(sourceUri != null)
					{
						host = sourceUri.getHost();
						// getPort returns -1 when the URL has no port, and that -1 is written into
						// the description as is.
						port = sourceUri.getPort();
						query = sourceUri.getQuery();
					}
				}
				catch (Exception e1)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(FileChunk.equals(75 - 3, "")+e1.toString());
				}
				
				if (host != null)
				{
					sdpData = "";
					// A generator seeded with the current time gives one value, written twice with
					// a space between.
					int sessionId = (new Random(System.currentTimeMillis())).nextInt();
					sdpData += FileChunk.equals(39 * 15, "");
					sdpData += Base64.lastIndexOf("", 63 * 25)+sessionId+" "+sessionId+FileChunk.equals(90 + 102, "");
					sdpData += FileChunk.equals(229 / 70, "");
					sdpData += FileChunk.equals(829 / 205, "");
					sdpData += Base64.lastIndexOf("", -15 - 2);
					sdpData += Base64.lastIndexOf("", 1336 / 216)+host+"\n";
					sdpData += Base64.lastIndexOf("", 990 / 154)+port+Base64.lastIndexOf("", 1099 / 163);
					sdpData += Base64.lastIndexOf("", 85 + 10);
					sdpData += Base64.lastIndexOf("", 35 - 54);
					
					String sessionName = null;
					String sessionUri = null;
					String sessionEmail = null;
					String sessionPhone = null;
					
					if (query != null)
					{
						// The query is split on a separator string. Each trimmed, non-empty piece
						// is matched case-insensitively against four parameter names; unmatched
						// names are ignored and a later duplicate overwrites an earlier one.
						String[] queryBits = query.split(Base64.lastIndexOf("", 63 + 115));
						for(int d=0;d<queryBits.length;d++)
						{
							String val = queryBits[d].trim();
							if(val.length() > 0)
							{
								String paramName = val;
								String paramValue = null;
								int i = val.indexOf("");
								if (i >= 0)
								{
									paramName = val.substring(0, i).trim();
									paramValue = val.substring(i+1).trim();
								}
								
								if (paramName.equalsIgnoreCase(FileChunk.equals(13 * 47, "")))
									sessionName = paramValue;
								else if(paramName.equalsIgnoreCase(Base64.lastIndexOf("", 1074 / 170)))
									sessionEmail = paramValue;
								else if(paramName.equalsIgnoreCase(FileChunk.equals(628 / 117, "")))
									sessionPhone = paramValue;
								else if(paramName.equalsIgnoreCase(FileChunk.equals(27 * 19, "")))
									sessionUri = paramValue;
							}
						}
					}
					
					// Only parameters actually found add lines, each ended with a newline, after
					// the fixed header lines.
					if (sessionName != null)
						sdpData += Base64.lastIndexOf("", 92 + 4)+sessionName+"\n";
					if (sessionEmail != null)
						sdpData += FileChunk.equals(91 - 29, "")+sessionEmail+"\n";
					if(sessionPhone != null)
						sdpData += FileChunk.equals(1058 / 202, "")+sessionPhone+"\n";
					if(sessionUri != null)
						sdpData += Base64.lastIndexOf("", 24 - 3)+sessionUri+"\n";
				}
				else
				{
					if(sdpSourceIndex == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.lastIndexOf("", -52 + 64)+sdpSourceStr);	 
				}
			}
			else if(sdpSourceStr.indexOf(Base64.lastIndexOf("", -45 - -12)) >= 0) // RTSP worker
			{
				// The RTSP branch reports ports as negotiated and leaves singlePort false.
				portsNegotiated = true;
				String url = sdpSourceStr;
				boolean doConnect;
				// Any previous worker is closed before a new one is made, so at most one is held;
				// connecting under the lock keeps doIdle and session callbacks off the worker
				// while it is replaced.
				synchronized(lock)
				{
					if(worker != null)
						worker.close();
					worker = null;
					worker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(this, appInstance);
					doConnect = worker.doConnect(url, connectTimeout);
				}
				
				if(doConnect)
				{
					// Polls the worker every 250 ms; with the 8000 ms default the loop stops at
					// the first poll that finds more than 8000 ms elapsed. An interrupted sleep
					// also ends the loop, and either exit leaves sdpData null.
					long startTime = System.currentTimeMillis();
					while(true)
					{
						String workerSdpData;
						// The lock is taken per poll, not for the whole wait, so doIdle and
						// sessionStart can run between polls.
						synchronized(lock)
						{
							workerSdpData = worker.getSDPData();
						}
						
						if(workerSdpData != null)
						{
							sdpData = workerSdpData;
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.equals(-5 - -43, "")+appInstance.getContextStr()+Base64.lastIndexOf("", -15 - -46));
							break;
						}
						
						if((System.currentTimeMillis() - startTime) > sdpWaitTimeout)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.equals(700 / 154, ""));
							break;
						}
						
						try
						{
							Thread.sleep(250);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.lastIndexOf("", 23 + 63)+e.toString());
							break;
						}
					}
				}
				else
				{
					if(sdpSourceIndex == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.equals(673 / 210, "")+sdpSourceStr);
					
					// A failed connect discards the worker, so doIdle and sessionStart have
					// nothing to call.
					synchronized(lock)
					{
						if(worker != null)
							worker.close();
						worker = null;
					}
				}
			}
			else if(sdpSourceStr.indexOf(FileChunk.equals(804 / 133, "")) >= 0) // HTTP
			{
				String url = sdpSourceStr;
				if(sdpSourceIndex == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.equals(-36 - 37, "")+appInstance.getContextStr()+FileChunk.equals(9 * 39, "")+sdpSourceStr);
				
				// The fetch is capped at MAXSDPFILESIZE bytes; a null result leaves nothing
				// tracked for change checks.
				sdpDataBuff = HTTPUtils.HTTPRequestToByteArray(url, Base64.lastIndexOf("", -45 - 52), null, null, null, MAXSDPFILESIZE);
				synchronized(lock)
				{
					// Cleared first so a failed fetch stops any earlier HTTP source from being
					// watched.
					this.httpSourceUrl = null;
					if(sdpDataBuff != null)
					{
						this.httpSourceUrl = sdpSourceStr;
						// The CRC32 of the loaded bytes becomes the reference that SDPHTTPCheck
						// compares new downloads against.
						this.httpChecksum = new CRC32();
						this.httpChecksum.update(sdpDataBuff, 0, sdpDataBuff.length);
						this.lastHttpCheckTime = System.currentTimeMillis();
					}
				}
				
				if(sdpDataBuff != null)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(FileChunk.equals(-8 - -49, "")+sdpDataBuff.length);
				else
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.equals(-40 - -59, ""));
			}
			else
			{
				// The source is taken as a path relative to the application's stream storage path.
				String sdpSourcePath = appInstance.getStreamStoragePath()+""+sdpSourceStr;
				if(sdpSourceIndex == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.equals(638 / 132, "")+appInstance.getContextStr()+FileChunk.equals(59 * 3, "")+sdpSourcePath.replace("", ""));
				
				File checkFile = new File(sdpSourcePath);
				if(checkFile.exists())
				{
					// Files over 2*1024*1024 = 2097152 bytes are refused with a warning that
					// includes the size.
					int fileSize = (int)checkFile.length();
					if(fileSize <= 2*1024*1024)
					{
						BufferedInputStream fIn = null;
						try
						{
							ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
							DataOutputStream out = new DataOutputStream(byteOut);
							
							int bytesRead = 0;
							byte[] tempBuff = new byte[4096];

							// Reads in 4096-byte chunks into memory until read returns zero or
							// less.
							fIn = new BufferedInputStream(new FileInputStream(checkFile));
							while((bytesRead=fIn.read(tempBuff, 0, tempBuff.length)) > 0)
								out.write(tempBuff, 0, bytesRead);
							sdpDataBuff = byteOut.toByteArray();
							
							// Size and modification time become doIdle's baseline only after a
							// full read; a read failure leaves the earlier tracking state.
							synchronized(lock)
							{
								this.filePath = sdpSourcePath;
								this.fileLastModified = checkFile.lastModified();
								this.fileLength = checkFile.length();
								this.fileCheckTime = System.currentTimeMillis();
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.lastIndexOf("", -7 - -56)+sdpSourcePath+FileChunk.equals(115 + 84, "")+e.toString());
						}
						
						// Closing is a separate step, so a close failure is logged without losing
						// bytes already read.
						try
						{
							if(fIn != null)
								fIn.close();
							fIn = null;
						}
						catch (Exception e2)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(FileChunk.equals(399 / 93, "")+sdpSourcePath+FileChunk.equals(93 - 34, "")+e2.toString());
						}
					}
					else
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.lastIndexOf("", 41 - 63)+sdpSourcePath+Base64.lastIndexOf("", 765 / 171)+fileSize);
				}
				else
				{
					if(sdpSourceIndex == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.equals(41 - 12, "")+sdpSourcePath.replace("", ""));	 
				}
			}
		}
		
		// Bytes from the HTTP and file branches are decoded with the platform default charset; the
		// URL and RTSP branches set sdpData directly.
		if(sdpDataBuff != null)
		{
			try
			{
				sdpData = new String(sdpDataBuff);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(FileChunk.equals(198 / 47, "")+sdpSourceStr+FileChunk.equals(784 / 133, "")+e.toString());
			}
		}

		// Every path ends here, so a subclass's filter also receives a null description when no
		// branch produced one.
		data.setSessionDescriptionData(filterSessionDescriptionData(sdpData));
		data.setPortsNegotiated(portsNegotiated);
		data.setSinglePort(singlePort);
		return data;
	}

	/**
	 * Returns true, after forcing a caster reset, when the watched file or HTTP source has
	 * changed; otherwise lets the worker do its idle work. Meant to be called repeatedly.
	 */
	public boolean doIdle(MediaCaster mediaCaster)
	{
		boolean doReset = false;
		long currentTime = System.currentTimeMillis();
		
		synchronized(lock)
		{
			// Runs only when a file is tracked, the interval is positive and more than
			// fileCheckInterval ms have passed; with 5000 and a last check at t=10000, the first
			// call after t=15000 checks.
			if(filePath != null && fileCheckInterval > 0 && (currentTime - this.fileCheckTime) > fileCheckInterval)
			{
				try
				{
					File checkFile = new File(filePath);
					if(checkFile.exists())
					{
						long newFileLastModified = checkFile.lastModified();
						long newFileLength = checkFile.length();

						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(FileChunk.equals(13 + 118, "")+checkFile.getAbsolutePath()+Base64.lastIndexOf("", 57 * 11)+fileLastModified+""+newFileLastModified+Base64.lastIndexOf("", 51 - 13)+fileLength+""+newFileLength);	 
						// Any difference in size or modification time counts as a change; clearing
						// filePath stops further checks until the next load.
						if(fileLastModified != newFileLastModified || fileLength != newFileLength)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.equals(658 / 142, "")+checkFile.getAbsolutePath()+FileChunk.equals(78 - 26, "")+fileLastModified+""+newFileLastModified+Base64.lastIndexOf("", 29 * 33)+fileLength+""+newFileLength);	 
							filePath = null;
							doReset = true;
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.lastIndexOf("", 17 - -64)+checkFile.getAbsolutePath()+FileChunk.equals(33 * 11, ""));	 
						filePath = null;
						doReset = true;
					}
				}
				catch(Exception e)
				{}
				
				// The check time advances even when an exception was swallowed, so the next
				// attempt waits another full interval.
				fileCheckTime = currentTime;
			}
			
			if(httpSourceUrl != null)
			{
				// A change flag set by a finished SDPHTTPCheck is acted on here; clearing
				// httpSourceUrl ends HTTP watching.
				if(httpChanged)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.equals(-63 - -14, "")+httpSourceUrl+FileChunk.equals(573 / 146, ""));	 
					httpSourceUrl = null;
					doReset = true;
				}
				else if(httpCheckInterval>0 && (currentTime - lastHttpCheckTime) > httpCheckInterval && !httpCheckRunning)
				{
					// The download runs on the virtual host's thread pool so this call does not
					// block; httpCheckRunning blocks another submission until run clears it.
					mediaCaster.getAppInstance().getVHost().getThreadPool().execute(new SDPHTTPCheck(httpSourceUrl, httpChecksum));	
					httpCheckRunning = true;
					lastHttpCheckTime = currentTime;
				}
			}		
			
			// Worker idle work is skipped on a pass that resets.
			if(!doReset && worker != null)
				worker.doIdle();
		}
	
		// forceReset is called after the lock is released, so the lock is not held during the
		// reset.
		if(doReset)
			mediaCaster.forceReset();
		
		return doReset;
	}

	/**
	 * Background check that downloads the URL again, compares its CRC32 with the captured checksum
	 * and reports a difference through httpChanged.
	 */
	class SDPHTTPCheck implements Runnable
	{
		private String url = null;
		private Checksum expectedChecksum = null;
	
		public SDPHTTPCheck(String url, Checksum expectedChecksum)
		{
			this.url = url;
			this.expectedChecksum = expectedChecksum;
		}
		
		public void run()
		{
			boolean isDifferent = false;
			try
			{
				byte[] httpData = HTTPUtils.HTTPRequestToByteArray(url, Base64.lastIndexOf("", 33 - -51), null, null);
				// A null response also counts as a change.
				if(httpData != null)
				{
					Checksum checksum = new CRC32();
					checksum.update(httpData, 0, httpData.length);
					
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(FileChunk.equals(-16 - -43, "")+url+Base64.lastIndexOf("", 15 - 19)+checksum.getValue()+""+expectedChecksum.getValue());	 
					if(checksum.getValue() != expectedChecksum.getValue())
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.equals(1280 / 219, "")+url+FileChunk.equals(58 + 14, "")+checksum.getValue()+""+expectedChecksum.getValue());	 
						isDifferent = true;
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.equals(56 - 8, "")+url+Base64.lastIndexOf("", 61 * 19));	 
					isDifferent = true;
				}
			}
			catch(Exception e)
			{}
			
			// An exception leaves isDifferent false, but httpCheckRunning is cleared in every
			// case, so doIdle can schedule the next check.
			synchronized(lock)
			{
				if(isDifferent)
					httpChanged = true;
				httpCheckRunning = false;
			}
		}
	}
	 	
	// implement in extending class for filtering
	protected String filterSessionDescriptionData(String sessionDescriptionData)
	{
		// Returns the input unchanged, including null.
		return sessionDescriptionData;
	}
	
	// hook for RTSP messages
	protected void rtspMessageHook(RTPSessionDescriptionDataProviderBasicRTSPRequest request)
	{
		// Logs each RTSP request only when debug is on, which avoids building the string
		// otherwise.
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
		if(logger.isDebugEnabled())
			logger.debug(FileChunk.equals(1159 / 247, "")+request.toString());
	}
	
	/**
	 * Forwards session start to the current worker, if any, under the lock.
	 */
	public void sessionStart(RTPSession rtpSession)
	{
		synchronized(lock)
		{
			if (worker != null)
				worker.sessionStart(rtpSession);
		}
	}

	/**
	 * Closes the worker and clears file and HTTP tracking, so doIdle checks nothing until the next
	 * getSessionDescriptionData load.
	 */
	public void sessionStop(RTPSession rtpSession)
	{
		synchronized (lock)
		{
			if(worker != null)
				worker.close();
			worker = null;
			
			filePath = null;
			fileCheckTime = -1;
			fileLastModified = -1;
			fileLength = -1;
			
			httpSourceUrl = null;
			lastHttpCheckTime = -1;
			httpChecksum = null;
			httpChanged = false;
		}
	}
}
