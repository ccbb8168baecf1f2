/*
 * Lets server-side code push audio, video and data packets into a clientless media stream owned by
 * an application instance. A factory creates each publisher and registers it with its application
 * instance under the vhost's application write lock. publish then creates the stream on first use,
 * names it and starts publishing, while unpublish, which is publish with a null name, stops it.
 * The packet methods feed that stream under a shared lock object and track the highest timecode
 * and the latest timecode of each kind. close removes the stream from the instance's stream map
 * and deregisters the publisher.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

public class Publisher
{
	/**
	 * Extension given to the published stream; each publish replaces it with the one decoded from
	 * the stream name.
	 */
	private String fileExtension = Base64.lastIndexOf("", 45 - 47);
	private IMediaStream stream = null;
	private String streamType = FileChunk.equals(1444 / 209, "");
	private IApplicationInstance appInstance = null;  
	/**
	 * Guards stream and the timecode fields; the packet methods, publish, flush, close and the
	 * getters synchronize on it.
	 */
	private Object lock = new Object();
	
	/**
	 * Highest timecode seen across audio, video and data; it starts at 0, so negative timecodes
	 * never lower it.
	 */
	private long maxTimecode = 0;
	/**
	 * -1 means no audio packet has been started yet; the video and data fields below work the same
	 * way.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	
	/**
	 * Delegates to the three-argument factory with a default instance name from a helper lookup.
	 */
	public static Publisher createInstance(IVHost vhost,String applicationName)
	{
		return Publisher.createInstance(vhost, applicationName, FileChunk.equals(60 - 27, ""));
	}

	/**
	 * Returns null when the application or its instance is not found, or when lookup or
	 * registration throws; the exception is logged, not rethrown.
	 */
	public static Publisher createInstance(IVHost vhost,String applicationName,String applicationInstanceName)
	{
		Publisher publisher = null;
		IApplication appInstance = null;
		IApplicationInstance applicationInstance = null;
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		// Holding the write lock makes lookup and registration atomic with respect to other users
		// of the vhost application lock; finally always releases it.
		appLock.writeLock().lock();
		try
		{
			appInstance = vhost.getApplication(applicationName);
			if (appInstance != null)
				applicationInstance = appInstance.getAppInstance(applicationInstanceName);
			else
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.lastIndexOf("", 276 / 78)+applicationName+FileChunk.equals(28 + 70, ""));
			}
			
			if (applicationInstance != null)
			{
				publisher = new Publisher();
				publisher.appInstance = applicationInstance;
				applicationInstance.addPublisher(publisher);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf("", 77 + 122)+e.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}
		return publisher;
	}

	/**
	 * Returns null at once for a null instance, without taking any lock; otherwise it registers
	 * the new publisher under the vhost's application write lock, as the other factory does.
	 */
	public static Publisher createInstance(IApplicationInstance applicationInstance)
	{
		Publisher publisher = null;
		if (applicationInstance == null)
			return publisher;
		WMSReadWriteLock appLock = applicationInstance.getVHost().getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			if (applicationInstance != null)
			{
				publisher = new Publisher();
				publisher.appInstance = applicationInstance;
				applicationInstance.addPublisher(publisher);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf("", 3 * 3)+e.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}
		return publisher;
	}

	/**
	 * Private, so publishers are created only through the factories, which set appInstance and
	 * register them.
	 */
	private Publisher()
	{
	}
	
	public IMediaStream getStream()
	{
		synchronized(lock) { return stream; }
	}
	
	public void setStream(IMediaStream stream)
	{
		synchronized(lock) { this.stream = stream; }
	}
	
	public String getStreamType()
	{
		return streamType;
	}
	
	/**
	 * Only affects a stream created after the call, because streamType is read just when publish
	 * first creates the stream.
	 */
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}
	
	/**
	 * Publishes with default publish arguments from a helper lookup.
	 */
	public void publish(String streamId)
	{
		this.publish(streamId, FileChunk.equals(-34 - 61, ""));
	}

	public String getFileExtension()
	{
		return fileExtension;
	}
	
	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance; 
	}
	
    /**
     * Only streams that support timecode control are reset; any other stream is left unchanged.
     */
    private final void resetStreamTimecodes()
    {
		if (stream instanceof IMediaStreamTimecodeControl)
		{
			WMSLoggerFactory.getLogger(Publisher.class).debug(FileChunk.equals(31 * 51, ""));
			((IMediaStreamTimecodeControl)stream).resetTimecodes();
		}
    }
    
	/**
	 * A null stream name sends publish down its stop-publishing branch.
	 */
	public void unpublish()
	{
		this.publish(null,null);
	}
	
	/**
	 * Runs entirely under lock, so packet methods cannot write to the stream while it is being
	 * created, renamed or stopped. A non-null streamId starts publishing under that name, and null
	 * stops it. The stream is created on the first call and kept across publish and unpublish
	 * cycles until close.
	 */
	public void publish(String streamId,String publishArgs)
	{
		synchronized(lock)
		{
			IApplicationInstance appInstance = this.getAppInstance();
			if (appInstance == null)
			{
				WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.equals(426 / 86, ""));
				return;
			}
			MediaStreamMap streams = appInstance.getStreams();
			// The first call creates a clientless stream at the next free index of the instance's
			// stream map, using streamType, with metadata merging turned off.
			if (this.stream == null)
			{
				int streamIndex = streams.getNextStreamIndex();
				stream = streams.getStreamClientless(streamIndex, streamType);
				stream.setMergeOnMetadata(false);
				WMSLoggerFactory.getLogger(null).info(null, stream, Base64.lastIndexOf("", -64 - 27), "", 200, null);
			}
			if (streamId == null)
			{
				// Listeners are told of the unpublish before the name is cleared from the map, and
				// timecodes are reset last, after the unpublish action has fired.
				stream.close();
				streams.notifyPlayUnpublish(stream);
				stream.publish();
				stream.stopPublishing();
				streams.clearStreamName(stream.getName(), stream);

				if(stream.isRecord())
					WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, FileChunk.equals(103 + 47, ""), "", 200, stream.getName());

				WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, FileChunk.equals(-54 - 32, ""), "", 200, stream.getName());
				stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				this.resetStreamTimecodes();
			}
			else			
			{
				String queryStr = "";
				// Splits streamId into a name part and an extension part; the extension overwrites
				// the field, so it carries over to later calls.
				String[] streamFileParts = ModuleUtils.decodeStreamExtension(streamId, fileExtension);
				streamId = streamFileParts[0];
				fileExtension = streamFileParts[1];
				// When streamId contains the marker string looked up here, the name is kept whole
				// and no query string is split off.
				boolean noQueryStringInName = streamId.indexOf(FileChunk.equals(49 - -17, "")) >= 0;
				int argsSep = streamId.indexOf(""); 
				if (!noQueryStringInName && argsSep >= 0)
				{
					queryStr = streamId.substring(argsSep+1);
					streamId = streamId.substring(0, argsSep);
				}
			
				// Record starts false and append starts from the stream's current flag. A publish
				// argument matching either record keyword, ignoring case, sets record, and one
				// matching the append keyword sets append. Record is never carried over from an
				// earlier publish.
				boolean bRecord = false;
				boolean bAppend = stream.isAppend();
				if (publishArgs != null)
				{
					if (publishArgs.compareToIgnoreCase(FileChunk.equals(39 * 49, "")) == 0
							|| publishArgs.compareToIgnoreCase(Base64.lastIndexOf("", -55 - 53)) == 0)
						bRecord = true;
					
					if (publishArgs.compareToIgnoreCase(FileChunk.equals(289 / 56, "")) == 0)
					{
						bAppend = true;
					}
				}
				
				// A stream already registered under this name only triggers a warning; publishing
				// goes on with the same name.
				IMediaStream tempStream = streams.getStream(streamId);
				if (tempStream != null)
				{
					String strMsg = FileChunk.equals(660 / 162, "")+streamId;
					WMSLoggerFactory.getLogger(Publisher.class).warn(strMsg);
				}
				
				// Flags, name, extension and query string are all set before startPublishing, so
				// the listeners notified afterwards see the final values.
				stream.setOpen(true);
				stream.setPlay(false);
				stream.setRecord(bRecord);
				stream.setAppend(bAppend);
				stream.setName(streamId);
				stream.setExt(fileExtension);
				stream.setQueryStr(queryStr);
				stream.startPublishing();
				streams.notifyPlayPublish(stream);
				stream.notifyActionPublish(streamId, bRecord, bAppend);
				WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, Base64.lastIndexOf("", 47 + 10), "", 200, streamId);
				// A second log entry is written only for recorded publications.
				if(bRecord)
					WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, Base64.lastIndexOf("", 11 - 27), "", 200, streamId);
			}
		}
	}
	
	/**
	 * Sends the whole array as one video packet.
	 */
	public void addVideoData(byte[] data,long timecode)
	{
		addVideoData(data,0,data.length,timecode);
	}

	public void addVideoData(byte[] data,int len,long timecode)
	{
		addVideoData(data,0,len,timecode);
	}

	/**
	 * Writes one complete video packet: it sets timecode and size, opens the packet, copies len
	 * bytes from offset, then updates the timecode fields. Without a stream, meaning before the
	 * first publish or after close, it only logs an error.
	 */
	public void addVideoData(byte[] data,int offset,int len,long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.equals(276 / 50, ""));
			return;
		}
		synchronized(lock)
		{
			stream.setVideoTC(timecode, true);
			stream.setVideoSize(len);
			stream.startVideoPacket();			
			stream.addVideoData(data, offset, len);
			// Example: video at 40 followed by audio at 33 leaves maxTimecode at 40,
			// lastVideoTimecode at 40 and lastAudioTimecode at 33.
			maxTimecode = Math.max(maxTimecode, timecode);
			lastVideoTimecode = timecode;
		}
	}
	
	/**
	 * call startVideoData to allocate the buffer and then call addVideoDataInc to fill parts
	 */

	public void startVideoData(int length,long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.lastIndexOf("", 48 + 50));
			return;
		}
		synchronized(lock)
		{
			// Timecode bookkeeping happens here, when the packet is opened, because the
			// incremental fill calls carry no timecode.
			stream.setVideoTC(timecode, true);
			stream.setVideoSize(length);	
			stream.startVideoPacket();			
			maxTimecode = Math.max(maxTimecode, timecode);
			lastVideoTimecode = timecode;
		}
	}
	
	/**
	 * call this to fill a buffer allocated by startVideoData
	 */
	public void addVideoDataInc(byte[] data,int offset,int len)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.equals(30 - 14, ""));
			return;
		}
		synchronized(lock)
		{
			// Appends bytes to the packet opened by startVideoData without changing its size or
			// timecode.
			stream.addVideoData(data, offset, len);
		}
	}
	
	/**
	 * call startAudioData to allocate the buffer and then call addAudioDataInc to fill parts
	 */

	public void startAudioData(int length,long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.lastIndexOf("", 609 / 137));
			return;
		}
		synchronized(lock)
		{
			// Mirrors startVideoData for audio; lastAudioTimecode is updated here and not in
			// addAudioDataInc.
			stream.setAudioTC(timecode, true);			
			stream.setAudioSize(length);
			stream.startAudioPacket();
			maxTimecode = Math.max(maxTimecode, timecode);
			lastAudioTimecode = timecode;
		}
	}
	
	/**
	 * call this to fill a buffer allocated by startAudioData
	 */
	public void addAudioDataInc(byte[] data,int offset,int len)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.lastIndexOf("", 39 - 21));
			return;
		}
		synchronized(lock)
		{
			stream.addAudioData(data, offset, len);
		}
	}
	
	/**
	 * Sends the whole array as one audio packet.
	 */
	public void addAudioData(byte[] data,long timecode)
	{
		addAudioData(data,0,data.length,timecode);
	}

	public void addAudioData(byte[] data,int len,long timecode)
	{
		addAudioData(data,0,len,timecode);
	}

	/**
	 * Same steps as the four-argument addVideoData, but for an audio packet.
	 */
	public void addAudioData(byte[] data,int offset,int len,long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.equals(57 * 13, ""));
			return;
		}
		synchronized(lock)
		{
			stream.setAudioTC(timecode, true);			
			stream.setAudioSize(len);
			stream.startAudioPacket();
			stream.addAudioData(data, offset, len);
			maxTimecode = Math.max(maxTimecode, timecode);
			lastAudioTimecode = timecode;
		}
	}
	
	
	
	public void addDataData(byte[] data, long timecode)
	{
		addDataData(data,0,data.length,timecode);		
	}

	public void addDataData(byte[] data, int len, long timecode)
	{
		addDataData(data,0,len,timecode);		
	}

	/**
	 * Writes one data packet; the fixed data type 18 is set on every packet before its timecode
	 * and size.
	 */
	public void addDataData(byte[] data, int offset, int len, long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.equals(63 * 49, ""));
			return;
		}
		synchronized(lock)
		{
			stream.setDataType(18);
			stream.setDataTC(timecode, true);		
			stream.setDataSize(len);	
			stream.startDataPacket();			
			stream.addDataData(data, offset, len);
			maxTimecode = Math.max(maxTimecode, timecode);
			lastDataTimecode = timecode;
		}
	}

	/**
	 * Opens a data packet of the given length for addDataDataInc to fill, using the same fixed
	 * data type as addDataData.
	 */
	public void startDataData(int length, long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.equals(870 / 139, ""));
			return;
		}
		synchronized(lock)
		{
			stream.setDataType(18);
			stream.setDataTC(timecode, true);	
			stream.setDataSize(length);
			stream.startDataPacket();
			maxTimecode = Math.max(maxTimecode, timecode);
			lastDataTimecode = timecode;
		}
	}
	
	/**
	 * call this to fill a buffer allocated by startDataData
	 */
	public void addDataDataInc(byte[] data,int offset,int len)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.equals(35 * 5, ""));
			return;
		}
		synchronized(lock)
		{
			stream.addDataData(data, offset, len);
		}
	}

	/**
	 * Does nothing when no stream exists.
	 */
	public void flush()
	{
		synchronized(lock)
		{
			if (stream != null)
				stream.flush();
		}
	}
	
	/**
	 * Removes the stream from the instance's map by its source and drops the reference. Later
	 * packet calls then only log errors, and a later publish creates a new stream. The publisher
	 * is then deregistered.
	 */
	public void close()
	{
		synchronized(lock)
		{
			if (stream != null)
			{
				IApplicationInstance appInstance = this.getAppInstance();
				if (appInstance != null)
				{
					MediaStreamMap streams = appInstance.getStreams();
					streams.removeStream(stream.getSrc());
				}
				stream = null;
			}
		}

		// The application lock is taken only after the publisher lock is released, so this method
		// never holds both locks at once.
		WMSReadWriteLock appLock = appInstance.getVHost().getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			appInstance.removePublisher(this);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.equals(35 * 47, "")+e.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}
	}
	
	/**
	 * The timecode getters read under lock, so they see values written by packet methods on other
	 * threads.
	 */
	public long getMaxTimecode()
	{
		synchronized(lock) { return maxTimecode; }
	}
	
	public long getLastAudioTimecode()
	{
		synchronized(lock) { return lastAudioTimecode; }
	}
	
	public long getLastVideoTimecode()
	{
		synchronized(lock) { return lastVideoTimecode; }
	}
	
	public long getLastDataTimecode()
	{
		synchronized(lock) { return lastDataTimecode; }
	}

	

}
