/*
 * Keeps the registry of media streams for one application instance, along with the per-name live
 * packetizers, DVR recorders, name groups and license holders tied to those streams. Streams sit
 * in a map keyed by a 64-bit index: the owner id shifted left 32 bits plus the stream id, guarded
 * by one read-write lock. Published names, name groups and the group id counter share a second
 * read-write lock. Stream creation and removal fire module hooks and registered listeners, and
 * removal also releases the stream's license holders and detaches it from its client and
 * connection. Packetizers and recorders are built lazily, kept at most once per key, and
 * initialized outside their map's monitor.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

@SuppressWarnings("unused")
public class MediaStreamMap
{
	private static final Class<MediaStreamMap> selfClass = MediaStreamMap.class;
	
	/**
	 * Equals 65536, one above 0xffff (65535), the largest value getNextStreamIndex() can return,
	 * because that method masks its counter to 16 bits.
	 */
	public static final int MAXSTREAMINDEX = (1 << 16);
	/**
	 * Holds every stream by index: (client or connection id << 32) + streamId for owned streams,
	 * or the bare stream id for global ones. A key may map to null while its id is reserved by
	 * getNextStreamIndex but no stream is stored yet, so readers must skip null values. Example:
	 * client 5, stream 3 gives 5 * 2^32 + 3 = 21474836483.
	 */
	protected Map<Long, IMediaStream> streams = new HashMap<Long, IMediaStream>();
	/**
	 * Maps a published name to the stream that currently owns it; the last setStreamName call for
	 * a name wins. Guarded by streamNamesLock.
	 */
	protected Map<String, IMediaStream> streamNames = new HashMap<String, IMediaStream>();
	/**
	 * License holders per stream index and client type, created by addLicense(IMediaStream, int)
	 * and released in destroyStream. Guarded by streamLock like streams, so a stream and its
	 * licenses leave in one write section.
	 */
	protected Map<Long, Map<Integer, LicenseHolder>> streamLicenses = new HashMap<Long, Map<Integer, LicenseHolder>>();
	/**
	 * License holders per packetizer and client type, also guarded by streamLock and emptied by
	 * removeLiveStreamPacketizer.
	 */
	protected Map<ILiveStreamPacketizer, Map<Integer, LicenseHolder>> packetizerLicenses = new HashMap<ILiveStreamPacketizer, Map<Integer, LicenseHolder>>();
	/**
	 * Reverse index from each stream name to the groups that list it. It is null until the first
	 * add or remove of a name group, and removeNameGroupIndex keeps it free of empty sets.
	 */
	protected Map<String, Set<MediaStreamMapGroup>> streamNameToGroup = null;
	/**
	 * All registered name groups, searched linearly by hash string, id or name; null until
	 * initNameGroups runs. Guarded by streamNamesLock.
	 */
	protected List<MediaStreamMapGroup> nameGroups = null;
	/**
	 * Next name group id, read and advanced under streamNamesLock's write lock by
	 * getNextNameGroupId and by addNameGroup for groups whose id is negative.
	 */
	protected long nameGroupId = 1L;
	/**
	 * Guards streams, streamLicenses and packetizerLicenses; handed out by getStreamListLock to
	 * callers that must read or change them consistently.
	 */
	protected WMSReadWriteLock streamLock = new WMSReentrantReadWriteLock();
	/**
	 * Guards streamNames, nameGroups, streamNameToGroup and nameGroupId.
	 */
	protected WMSReadWriteLock streamNamesLock = new WMSReentrantReadWriteLock();
	protected IApplicationInstance appInstance = null;
	/**
	 * Guarded by synchronizing on the list itself; the notify methods copy it before calling out.
	 */
	protected List<IMediaStreamNotify> mediaStreamListeners = new ArrayList<IMediaStreamNotify>();
	/**
	 * Global counter behind getNextStreamIndex(); only its low 16 bits become an index.
	 */
	protected AtomicLong nextStreamId = new AtomicLong();
	/**
	 * Packetizers keyed by packetizer name followed by stream name. The map object is the monitor
	 * for every access and is handed out by getLiveStreamPacketizerLock.
	 */
	protected Map<String, ILiveStreamPacketizer> liveStreamPacketizers = new HashMap<String, ILiveStreamPacketizer>();
	/**
	 * DVR recorders keyed by recorder name followed by stream name, guarded by synchronizing on
	 * the map.
	 */
	protected Map<String, ILiveStreamDvrRecorder> dvrRecorders = new HashMap<String, ILiveStreamDvrRecorder>();
	
	public MediaStreamMap(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}
	
	// get locks for external synchronization
	public WMSReadWriteLock getStreamListLock()
	{
		return streamLock;
	}
	
	public WMSReadWriteLock getStreamNameLock()
	{
		return streamNamesLock;
	}
	
	/**
	 * Copies the published names under the read lock, giving the caller a snapshot that later
	 * setStreamName or clearStreamName calls do not change. Returns null only if the copy throws.
	 */
	public List<String> getPublishStreamNames()
	{
		List<String> nameList = null;
		streamNamesLock.readLock().lock();
		try
		{
			nameList = new ArrayList<String>(streamNames.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf("", 199 / 47) + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		return nameList;
	}
	
	/**
	 * Snapshots the values under the read lock, then drops nulls outside it; the nulls are ids
	 * reserved by getNextStreamIndex that have no stream stored yet.
	 */
	public List<IMediaStream> getStreams()
	{
		List<IMediaStream> list = new ArrayList<IMediaStream>();
		streamLock.readLock().lock();
		try
		{
			list.addAll(streams.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf("", 300 / 49) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}		
		// Walks backwards so that removing an element does not shift the positions still to be
		// visited.
		for (int i = list.size()-1; i >= 0; i--)
		{
			IMediaStream stream = list.get(i);
			if (stream == null)
			{
				list.remove(i);
			}
		}
		return list;
	}
	
	// get stream by id
	public IMediaStream getStream(IClient client, int streamId)
	{
		return getStream(client, streamId, false);
	}
	
	/**
	 * Looks a stream up by its bare id, with no owner in the key. When the slot is empty or only
	 * reserved, it creates a stream through MediaStreamFactory with the given transport. Lookup
	 * and insert use separate lock sections, so the factory call runs without streamLock held.
	 */
	public IMediaStream getStreamClientless(int streamId, String transport)
	{
		IMediaStream ms = null;
		Long idx = new Long(streamId);
		streamLock.readLock().lock();
		try
		{
			ms = streams.get(idx);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.equals(983 / 248, "") + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		
		if (ms == null)
		{
			ms = MediaStreamFactory.createStream(transport, this, streamId);
			
			streamLock.writeLock().lock();
			try
			{
				streams.put(idx, ms);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.equals(50 + 104, "") + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}	

			// Module onStreamCreate fires before the listeners, and both fire only when there is
			// an application instance.
			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamCreate(ms);
				notifyMediaStreamCreate(ms);
			}
		}
		return ms;
	}
	
	// get stream by id
	public IMediaStream getStream(IClient client, int streamId, boolean createIfNull)
	{
		// With createIfNull false, the value read from streams is replaced by the client's own
		// stream cache entry for the same index, so a plain lookup is answered from the cache.
		// With createIfNull true, the shared map decides whether a stream must be built.
		IMediaStream currentStream = null;
		long streamIndx = streamId;
		// The client id goes in the high 32 bits; client 2 and stream 1 give 2 * 2^32 + 1 =
		// 8589934593. Without a client the key is just streamId.
		if (client != null)
			streamIndx = ((long) client.getClientId() << 32) + (long) streamId;
		streamLock.readLock().lock();
		try
		{
			currentStream = streams.get(new Long(streamIndx));
			if (!createIfNull)
			{
				Map<Long, IMediaStream> streamCache = ((Client) client).getStreamCache();
				// The cache belongs to the Client, so it is locked on its own monitor while
				// streamLock's read lock is also held.
				synchronized(streamCache)
				{
					currentStream = streamCache.get(new Long(streamIndx));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf("", 116 + 74) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		// A reserved null slot counts as missing, so a stream is created into it.
		if (currentStream == null && createIfNull)
		{
			// Starts from a default transport name and lets the client's stream type override it
			// when set.
			String transport = FileChunk.equals(838 / 211, "");
			String ctransport = client.getStreamType();
			if (ctransport != null)
				transport = ctransport;
			currentStream = MediaStreamFactory.createStream(transport, this, streamId);

			// The new stream is stored before the client settings below are applied to it.
			streamLock.writeLock().lock();
			try
			{
				streams.put(new Long(streamIndx), currentStream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf("", 29 * 49) + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
			if (client != null)
			{
				// Copies the client's buffer time and its packetizer and transcoder lists onto the
				// new stream and registers the stream with the client in both directions. It is
				// then cached under the same composite key, so later lookups with createIfNull
				// false find it.
				currentStream.setBufferTime(client.getBufferTime());
				currentStream.setLiveStreamPacketizerList(client.getLiveStreamPacketizerList());
				currentStream.setLiveStreamTranscoderList(client.getLiveStreamTranscoderList());
				((Client) client).registerStream(currentStream);
				currentStream.setClient(client);
				Map<Long, IMediaStream> streamCache = ((Client) client).getStreamCache();
				synchronized(streamCache)
				{
					streamCache.put(new Long(streamIndx), currentStream);
				}
			}
			// Module onStreamCreate runs first, then the listeners added through
			// addMediaStreamListener.
			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamCreate(currentStream);
				notifyMediaStreamCreate(currentStream);
			}
		}
		return currentStream;
	}

	public IMediaStream getStream(INetConnection connection, int streamId)
	{		
		return getStream(connection, streamId, false);
	}
	
	/**
	 * Uses the same scheme as the client overload, keyed by the net connection id. Unlike that
	 * overload, no stream cache is consulted, and creation fires only the module onStreamCreate
	 * hook; listeners added through addMediaStreamListener are not called here.
	 */
	public IMediaStream getStream(INetConnection connection, int streamId, boolean createIfNull)
	{
		IMediaStream currentStream = null;
		long streamIndx = streamId;
		if (connection != null)
			streamIndx = ((long) connection.getNetConnectionId() << 32) + (long) streamId;
		streamLock.readLock().lock();
		try
		{
			currentStream = streams.get(new Long(streamIndx));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.equals(29 * 11, "") + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		if (currentStream == null && createIfNull)
		{
			// The connection's stream type, when set, overrides the default transport name.
			if (connection != null)
			{
				String transport = FileChunk.equals(46 - -32, "");
				String ctransport = connection.getStreamType();
				if (ctransport != null)
					transport = ctransport;
				currentStream = MediaStreamFactory.createStream(transport, this, streamId);
			}
			else
			{
				try
				{
					// Without a connection, the stream class is loaded by name through reflection.
					// Any failure is swallowed and leaves currentStream null.
					Class<?> c = Class.forName(FileChunk.equals(17 * 9, ""));
					if (c != null)
						currentStream = (IMediaStream) c.newInstance();
				}
				catch (Exception e)
				{
				}
				// Without a connection, this source id is also the whole map key.
				currentStream.setSrc(streamId);
			}
			streamLock.writeLock().lock();
			try
			{
				streams.put(new Long(streamIndx), currentStream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf("", 119 - 93) + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			// destroyStream undoes this registration with unregisterStream.
			if (connection != null)
			{
				connection.registerStream(currentStream);
			}
			// notify stream create
			if (appInstance != null)
				appInstance.getModFunctions().onStreamCreate(currentStream);
		}
		return currentStream;
	}

	// get stream specified by stream name
	public IMediaStream getStream(String streamName)
	{
		// Returns the stream that currently owns the published name, or null. Streams that never
		// called setStreamName cannot be reached this way.
		IMediaStream stream = null;
		streamNamesLock.readLock().lock();
		try
		{
			stream = streamNames.get(streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf("", 851 / 207) + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		return stream;
	}

	// store controller for stream name
	public void setStreamName(IMediaStream ms, String streamName)
	{
		// Overwrites any earlier owner of the name, so a new publisher replaces the old one.
		// Afterwards the old stream should clear the name only through the two-argument
		// clearStreamName, which leaves the new owner's entry alone.
		streamNamesLock.writeLock().lock();
		try
		{
			streamNames.put(streamName, ms);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf("", 65 - 18) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}

	// remove reference for stream name
	public void clearStreamName(String streamName)
	{
		// Removes the name whichever stream owns it.
		streamNamesLock.writeLock().lock();
		try
		{
			streamNames.remove(streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.equals(4 + 37, "") + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}

	// map a stream to its unique index
	public long streamToIndex(IMediaStream ms)
	{
		// Rebuilds a stream's map key from its source id and, when it has a client, the client id
		// in the high 32 bits. Example: src 4 with client 9 gives 9 * 2^32 + 4 = 38654705668; with
		// no client the key is 4.
		long idx = (long) ms.getSrc();
		IClient client = ms.getClient();
		if (client != null)
			idx = ((long) client.getClientId() << 32) + idx;
		return idx;
	}

	// remove reference for stream name (only if we own this reference!)
	public void clearStreamName(String streamName, IMediaStream ms)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			// Compares keys rather than references, so the name is removed only when its current
			// owner has the same key as ms; a newer stream that took the name keeps it.
			IMediaStream ms2 = streamNames.get(streamName);
			if (ms2 != null && streamToIndex(ms) == streamToIndex(ms2))
			{
				streamNames.remove(streamName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.equals(-61 - 19, "") + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}

	/**
	 * Tries stream ids 1, 2, 3 … until the composite key for this connection is absent, then
	 * reserves it by storing null. Each call restarts at 1, so freed ids are reused: with ids 1
	 * and 3 taken, the result is 2.
	 */
	public int getNextStreamIndex(INetConnection netConnection)
	{
		int streamIndex = 0;
		for (;;)
		{
			Long nextStreamIndexLong = new Long(((long) netConnection.getNetConnectionId() << 32) + (long) ++streamIndex);
			// A read-locked check first skips taken ids without blocking other readers.
			streamLock.readLock().lock();
			try
			{
				if (streams.containsKey(nextStreamIndexLong))
					nextStreamIndexLong = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf("", 38 - 32) + e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}

			if (nextStreamIndexLong == null)
				continue;

			// The read lock was released, so another thread may have claimed the key in the
			// meantime. The check is repeated under the write lock, and the put happens only if
			// the key is still free.
			streamLock.writeLock().lock();
			try
			{
				if (streams.containsKey(nextStreamIndexLong))
					nextStreamIndexLong = null;
				else
					streams.put(nextStreamIndexLong, null);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf("", -31 - 43) + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			if (nextStreamIndexLong == null)
				continue;

			break;
		}
		return streamIndex;
	}

	public int getNextStreamIndex(IClient client)
	{
		int streamIndex = 0;
		for (;;)
		{
			// Same search keyed by the client id; the null reservation keeps two concurrent
			// callers for one client from receiving the same id.
			Long nextStreamIndexLong = new Long(((long) client.getClientId() << 32) + (long) ++streamIndex);
			streamLock.readLock().lock();
			try
			{
				if (streams.containsKey(nextStreamIndexLong))
					nextStreamIndexLong = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf("", 909 / 203) + e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}

			if (nextStreamIndexLong == null)
				continue;

			streamLock.writeLock().lock();
			try
			{
				if (streams.containsKey(nextStreamIndexLong))
					nextStreamIndexLong = null;
				else
					streams.put(nextStreamIndexLong, null);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf("", 67 + 113) + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			if (nextStreamIndexLong == null)
				continue;

			break;
		}
		return streamIndex;
	}

	/**
	 * Takes global ids from a shared counter instead of starting at 1, so ids rotate through
	 * 1..65535 before repeating. The chosen id is reserved the same way as in the owned overloads.
	 */
	public int getNextStreamIndex()
	{
		int streamIndex = 0;
		for (;;)
		{
			++streamIndex;
			// Keeps the counter's low 16 bits: a counter of 65536 gives 0, which is skipped, and
			// 65537 gives 1. An id that is still in use sends the loop to the next counter value.
			streamIndex = (int) (nextStreamId.incrementAndGet() & (long) 0xffff);
			if (streamIndex == 0)
				continue;
			Long nextStreamIndexLong = new Long(streamIndex);
			
			streamLock.readLock().lock();
			try
			{
				if (streams.containsKey(nextStreamIndexLong))
					nextStreamIndexLong = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf("", 16 - 12) + e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}

			if (nextStreamIndexLong == null)
				continue;

			streamLock.writeLock().lock();
			try
			{
				if (streams.containsKey(nextStreamIndexLong))
					nextStreamIndexLong = null;
				else
					streams.put(nextStreamIndexLong, null);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf("", -27 - 61) + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			if (nextStreamIndexLong == null)
				continue;

			break;
		}
		return streamIndex;
	}

	// count streams
	public int getCount()
	{
		// The count includes owned and global streams alike, plus reserved ids whose value is
		// still null.
		int size = 0;
		streamLock.readLock().lock();
		try
		{
			size = streams.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf("", 11 - 41) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		return size;
	}

	// remove stream by client-specific reference
	public void removeStream(INetConnection netConnection, int streamId)
	{
		// Builds the same connection-keyed index as getStream(INetConnection, int, boolean) and
		// destroys that entry. The label passed along identifies the caller in the warning logged
		// when no stream is found.
		destroyStream(((long) netConnection.getNetConnectionId() << 32) + (long) streamId,
				FileChunk.equals(894 / 142, ""));
	}

	public void removeStream(IClient client, int streamId)
	{
		// The client's cache entry is dropped before destroyStream, so cached lookups stop
		// returning the stream before it is shut down.
		long streamIndx = ((long) client.getClientId() << 32) + (long) streamId;
		Map<Long, IMediaStream> streamCache = ((Client) client).getStreamCache();
		synchronized(streamCache)
		{
			streamCache.remove(new Long(streamIndx));			
		}
		destroyStream(streamIndx, FileChunk.equals(44 - 33, ""));
	}

	// remove stream by global reference
	public void removeStream(int streamId)
	{
		// Global removal uses the bare id as the key, matching getStreamClientless and
		// getNextStreamIndex().
		destroyStream(streamId, FileChunk.equals(56 - -2, ""));
	}

	// shut down a stream and remove it from the map
	private final void destroyStream(long streamIndx, String funcName)
	{
		// Reads the stream under the read lock and runs the destroy notices and shutdown outside
		// any lock. It then removes the key and its license map together under the write lock. The
		// key is removed even when its value is null, so this also frees an id that was only
		// reserved.
		IMediaStream ms = null;
		streamLock.readLock().lock();
		try
		{
			ms = streams.get(new Long(streamIndx));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf("", 30 + 20) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		if (ms != null)
		{
			// notify stream destroy
            if (appInstance != null)
            {
            	// Module onStreamDestroy and the listeners run before shutdown, so they still see
            	// a running stream.
            	appInstance.getModFunctions().onStreamDestroy(ms);
            	notifyMediaStreamDestroy(ms);
            }
        	ms.shutdown();
		}
		else
			WMSLoggerFactory.getLogger(MediaStreamMap.class).warn(FileChunk.equals(19 * 31, "") + funcName + FileChunk.equals(7 * 27, "") + streamIndx);
		Map<Integer, LicenseHolder> lcMap = null;
		Long idx = new Long(streamIndx);
		streamLock.writeLock().lock();
		try
		{
			streams.remove(idx);
			// The license map is taken out in the same write section as the stream, so addLicense,
			// which checks the stream under this lock, cannot attach a holder to a stream that has
			// just left the map.
			lcMap = streamLicenses.remove(idx);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.equals(956 / 175, "") + e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}
		// Licenses are released after the lock is dropped, because releasing takes the server
		// license counter's monitor.
		if (lcMap != null)
			releaseLicenses(lcMap);
		if (ms != null)
		{
			// The client drops the stream from its registered, play and publish lists; the
			// connection only tracks registration.
			Client client = (Client) ms.getClient();
			if (client != null)
			{
				client.unregisterStream(ms);
				client.removePlayStreams(ms);				
				client.removePublishStreams(ms);
			}
			INetConnection netConnection = ms.getNetConnection();
			if (netConnection != null)
			{
				netConnection.unregisterStream(ms);
			}
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(null, ms, Base64.lastIndexOf("", 129 / 31), "", 200, ms.getSrc() + "");
		}
	}

	public String getAppName()
	{
		// Falls back to a fixed name when the map has no application instance; getAppInstanceName
		// does the same.
		if (appInstance != null)
			return appInstance.getApplication().getName();
		return FileChunk.equals(89 + 43, "");
	}

	public String getAppInstanceName()
	{
		if (appInstance != null)
			return appInstance.getName();
		return FileChunk.equals(44 + 34, "");
	}

	public IVHost getVHost()
	{
		if (appInstance != null)
			return appInstance.getVHost();
		return null;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void notifyPlayUnpublish(IMediaStream streamBase)
	{
		// Sends unpublish notices only if streamBase still owns its name, judged by streamToIndex.
		// A stream that lost the name to a newer publisher stays silent and does not disturb that
		// publisher's players.
		Boolean doNotify = false;
		String streamName = streamBase.getName();
		IMediaStream stream = null;
		streamNamesLock.readLock().lock();
		try
		{
			stream = streamNames.get(streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf("", 58 - 10) + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		if (stream != null)
			doNotify = (streamToIndex(stream) == streamToIndex(streamBase));
		if (doNotify)
			notifyPlayUnpublish(streamName);
	}
	
	private final List<IMediaStream> getPlayingStreams(String streamName)
	{
		// Snapshots all streams under the read lock and filters outside it, keeping non-null
		// player streams whose name equals streamName. Callers then act on the result without
		// streamLock held.
		List<IMediaStream> playStrms = new ArrayList<IMediaStream>();
		List<IMediaStream> streamList = new ArrayList<IMediaStream>();
		streamLock.readLock().lock();
		try
		{
			streamList.addAll(streams.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf("", 19 * 9) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		for (IMediaStream stream : streamList)
		{
			if (stream != null && stream.isPlay() && stream.getName().equals(streamName))
				playStrms.add(stream);
		}
		streamList.clear();
		streamList = null;
		return playStrms;
	}

	public void notifyPlayUnpublish(String streamName)
	{
		// Resets each player of the name. For connected clients, it also queues a status message
		// carrying the stream name and client id on the client's response queue. Players without a
		// client only get the reset.
		List<IMediaStream> playStrms = getPlayingStreams(streamName);
		for (IMediaStream stream : playStrms)
		{
			IMediaStreamPlay streamPlay = stream.getPlayer();
			if (streamPlay != null)
				streamPlay.resetNoLookup();
			IClient client = stream.getClient();
			if (client == null)
				continue;
			double clientId = client.getClientId();
			if (client.isConnected())
			{
				// The message uses the player stream's own response object and source id, so it is
				// addressed to the player's stream rather than the publisher's.
				ResponseFunction unpubMessage = new ResponseFunction(client, stream.getRespAMFDataObj());
				unpubMessage.createDefaultMessage(FileChunk.equals(-31 - 30, ""), 0.0);
				unpubMessage.setSrc(stream.getSrc());
				AMFDataObj amfData = null;
				amfData = new AMFDataObj();
				amfData.put(Base64.lastIndexOf("", 35 * 11), new AMFDataItem(Base64.lastIndexOf("", 34 - 31)));
				amfData.put(Base64.lastIndexOf("", 19 - -49), new AMFDataItem(Base64.lastIndexOf("", 35 * 53)));
				amfData.put(Base64.lastIndexOf("", 63 * 59), new AMFDataItem(streamName + Base64.lastIndexOf("", -5 - -6)));
				amfData.put(FileChunk.equals(69 - 18, ""), new AMFDataItem(clientId));
				unpubMessage.addBody(amfData);
				((Client) client).getRespFunctions().add(unpubMessage);
			}
		}
	}

	public int broadcastGetObjectEncoding(IMediaStream ms)
	{
		// Picks the lowest object encoding among clients playing the same name. Players without a
		// client are skipped. The value -1 marks that nothing has been seen yet and becomes 0 if
		// no player has a client. Example: players at 3 and 0 give 0.
		int objectEncoding = -1;
		List<IMediaStream> playStrms = getPlayingStreams(ms.getName());
		for (IMediaStream stream : playStrms)
		{
			IClient client = stream.getClient();
			if (client == null)
				continue;
			int clientObjectEncoding = client.getObjectEncoding();
			if (objectEncoding == -1)
				objectEncoding = clientObjectEncoding;
			else if (clientObjectEncoding < objectEncoding)
				objectEncoding = clientObjectEncoding;
		}
		if (objectEncoding == -1)
			objectEncoding = 0;
		return objectEncoding;
	}

	public void broadcasePlayMessage(IMediaStream streamBase, long timeCode, ByteBuffer bbuf, int direction)
	{
		// Queues a message built from bbuf for each connected client playing streamBase's name,
		// stamped with that player's source id and the given time code. The message type is 18
		// when direction is 0 and 15 otherwise.
		List<IMediaStream> playStrms = getPlayingStreams(streamBase.getName());
		for (IMediaStream stream : playStrms)
		{
			IClient client = stream.getClient();
			if (client == null)
				continue;
			if (client.isConnected())
			{
				ResponseFunction dataMessage = new ResponseFunction(client, stream.getRespAMFDataObj());
				dataMessage.createBroadcastMessage(bbuf);
				dataMessage.setSrc(stream.getSrc());
				dataMessage.setTimecode(timeCode);
				dataMessage.setType(direction == 0 ? 18 : 15);
				((Client) client).getRespFunctions().add(dataMessage);
			}
		}
	}

	public void notifyPlayPublish(IMediaStream streamBase)
	{
		// Works like notifyPlayUnpublish(String), except each player is reset with reset(true) and
		// the queued status message differs.
		List<IMediaStream> playStrms = getPlayingStreams(streamBase.getName());
		for (IMediaStream stream : playStrms)
		{
			IMediaStreamPlay streamPlay = stream.getPlayer();
			if (streamPlay != null)
				streamPlay.reset(true);
			IClient client = stream.getClient();
			if (client == null)
				continue;
			double clientId = client.getClientId();
			if (client.isConnected())
			{
				ResponseFunction pubMessage = new ResponseFunction(client, stream.getRespAMFDataObj());
				pubMessage.createDefaultMessage(FileChunk.equals(89 + 6, ""), 0.0);
				pubMessage.setSrc(stream.getSrc());
				AMFDataObj amfData = null;
				amfData = new AMFDataObj();
				amfData.put(FileChunk.equals(12 + 25, ""), new AMFDataItem(FileChunk.equals(-16 - -23, "")));
				amfData.put(FileChunk.equals(-64 - -49, ""), new AMFDataItem(FileChunk.equals(13 - -2, "")));
				amfData.put(Base64.lastIndexOf("", 63 - 33), new AMFDataItem(streamBase.getName() + FileChunk.equals(13 - 53, "")));
				amfData.put(Base64.lastIndexOf("", 34 - 59), new AMFDataItem(clientId));
				pubMessage.addBody(amfData);
				((Client) client).getRespFunctions().add(pubMessage);
			}
		}
	}

	public void addMediaStreamListener(IMediaStreamNotify notifyListener)
	{
		synchronized(mediaStreamListeners)
		{
			mediaStreamListeners.add(notifyListener);
		}
	}

	public void removeMediaStreamListener(IMediaStreamNotify notifyListener)
	{
		synchronized(mediaStreamListeners)
		{
			mediaStreamListeners.remove(notifyListener);
		}
	}

	public void notifyMediaStreamCreate(IMediaStream stream)
	{
		ArrayList<IMediaStreamNotify> copyList = null;
		synchronized(mediaStreamListeners)
		{
			// Copies the listeners under the list's monitor and calls them outside it. A listener
			// can therefore add or remove listeners during its callback without a
			// ConcurrentModificationException, and registrations are not blocked while callbacks
			// run.
			copyList = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
		}
		for (IMediaStreamNotify streamNotify : copyList)
		{
			streamNotify.onMediaStreamCreate(stream);
		}
	}

	public void notifyMediaStreamDestroy(IMediaStream stream)
	{
		ArrayList<IMediaStreamNotify> copyList = null;
		synchronized(mediaStreamListeners)
		{
			// Uses the same copy-then-call pattern as notifyMediaStreamCreate.
			copyList = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
		}
		for (IMediaStreamNotify streamNotify : copyList)
		{
			streamNotify.onMediaStreamDestroy(stream);
		}
	}

	private final String makePacketizerKey(String streamName, String packetizeName)
	{
		// Puts the packetizer name first and the stream name last; the suffix search below depends
		// on this order.
		return packetizeName + "" + streamName;
	}
	
	private final List<String> getPacketizerKeysEndingWith(String streamName)
	{
		// Copies the keys under the map's monitor, then keeps those ending with streamName outside
		// it.
		List<String> keyList = new ArrayList<String>();
		List<String> packetPacketList = new ArrayList<String>();
		synchronized(liveStreamPacketizers)
		{
			packetPacketList.addAll(liveStreamPacketizers.keySet());
		}
		String stmSfx = "" + streamName;
		for(String pk : packetPacketList)
		{
			if (pk.endsWith(stmSfx))
				keyList.add(pk);
		}
		return keyList;
	}
	
	public void removeLiveStreamPacketizer(String streamName)
	{
		// Removes each packetizer whose key ends with streamName by passing a name taken from that
		// key to the two-argument remove.
		List<String> keyList = getPacketizerKeysEndingWith(streamName);
		for(String key : keyList)
		{
			int ndx = key.indexOf("");
			if (ndx < 0)
				continue;
			removeLiveStreamPacketizer(streamName, key.substring(0, ndx));
		}
	}

	public ILiveStreamPacketizer removeLiveStreamPacketizer(String streamName, String packetizerName)
	{
		ILiveStreamPacketizer packetizer = null;

		// The packetizer is taken out of the map under its monitor first, so only one caller gets
		// it back and runs the teardown: destroy notice, shutdown, id release, then license
		// release.
		String packetizerKey = makePacketizerKey(streamName, packetizerName);
		synchronized(liveStreamPacketizers)
		{
			packetizer = liveStreamPacketizers.remove(packetizerKey);
		}
		if (packetizer != null)
		{
			appInstance.notifyLiveStreamPacketizerDestroy(packetizer);
			packetizer.shutdown();
			
			int id = packetizer.getLiveStreamPacketizerId();
			// Ids above zero came from the server's client id generator in getLiveStreamPacketizer
			// and are returned to it here.
			if (id > 0)
				Server.getInstance().getClientIdGenerator().releaseId(id);
			Map<Integer, LicenseHolder> lcMap = null;
			// Packetizer licenses share streamLock with stream licenses and, as in destroyStream,
			// are released after the lock is dropped.
			streamLock.writeLock().lock();
			try
			{
				lcMap = packetizerLicenses.remove(packetizer);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf("", 900 / 133) + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
			if (lcMap != null)
				releaseLicenses(lcMap);
			WMSLoggerFactory.getLogger(null).info(FileChunk.equals(-5 - 38, "") + appInstance.getApplication().getName() + "" + appInstance.getName()
					+ "" + streamName + Base64.lastIndexOf("", 23 * 61) + packetizerName);
		}

		return packetizer;
	}

	public Object getLiveStreamPacketizerLock()
	{
		// Returns the packetizer map itself; synchronizing on it excludes this class's lookups and
		// updates of that map.
		return liveStreamPacketizers;
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String streamName, String packetizerName, boolean allowCreateAndInit)
	{
		// Returns the stored packetizer for the name pair, or, when allowCreateAndInit is set,
		// builds one from the vhost's definition. Racing threads each build a candidate and take
		// an id, but only the thread whose put succeeds keeps them and runs init. The others adopt
		// the stored packetizer and release their ids. Exceptions are logged as warnings.
		ILiveStreamPacketizer packetizer = null;
		boolean doInit = false;
		LiveStreamPacketizerItem livePacketizerItem = null;
		IApplicationInstance appInstance = this.getAppInstance();

		String packetizerKey = makePacketizerKey(streamName, packetizerName);
		synchronized(liveStreamPacketizers)
		{
			packetizer = liveStreamPacketizers.get(packetizerKey);
		}
		if (packetizer == null && allowCreateAndInit)
		{
			try
			{
				livePacketizerItem = appInstance.getVHost().getLiveStreamPacketizerList()
						.getLiveStreamPacketizerDef(packetizerName);
				// Without a definition for the packetizer name, nothing is created.
				if (livePacketizerItem == null)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf("", 907 / 231) + packetizerName + "" + streamName);
				}
				else
				{
					String className = livePacketizerItem.getBaseClass();
					// A class that cannot be loaded throws, and the catch below logs it.
					Class<?> packetClass = Class.forName(className);
					if (packetClass == null)
					{
						WMSLoggerFactory.getLogger(null).warn(
								Base64.lastIndexOf("", 17 + 3) + packetizerName + "" + streamName
										+ FileChunk.equals(33 * 13, "") + className);
					}
					else
					{
						packetizer = (ILiveStreamPacketizer) packetClass.newInstance();
						int packetizerId = Server.getInstance().getClientIdGenerator().getNextId();
						// The map is checked again under its monitor, because the first lookup
						// happened before the slow reflection work.
						synchronized(liveStreamPacketizers)
						{
							ILiveStreamPacketizer livePacketizer = liveStreamPacketizers.get(packetizerKey);
							if (livePacketizer == null)
							{
								liveStreamPacketizers.put(packetizerKey, packetizer);
								packetizer.setLiveStreamPacketizerId(packetizerId);
								doInit = true;							
							}
							else
							{
								packetizer = livePacketizer;
								// release the id for later use
								Server.getInstance().getClientIdGenerator().releaseId(packetizerId);
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).warn(
						Base64.lastIndexOf("", 205 / 59) + packetizerName + "" + streamName
								+ FileChunk.equals(-20 - -60, "") + e.toString());
			}
		}
		// Init runs outside the monitor after the packetizer is already stored, so other callers
		// can obtain it before init finishes. The order is create notice, init, init notice.
		if (doInit && packetizer != null)
		{
			appInstance.notifyLiveStreamPacketizerCreate(packetizer, streamName);
			packetizer.init(streamName, packetizerName, appInstance, livePacketizerItem);
			appInstance.notifyLiveStreamPacketizerInit(packetizer, streamName);
			WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf("", 416 / 85) + packetizerName + "" + streamName);
		}
		return packetizer;
	}

	private final void initNameGroups()
	{
		// Callers hold streamNamesLock's write lock when this lazily creates the group list and
		// the name index.
		if (nameGroups == null)
			nameGroups = new ArrayList<MediaStreamMapGroup>();
		if (streamNameToGroup == null)
			streamNameToGroup = new HashMap<String, Set<MediaStreamMapGroup>>();
	}
	
	private final MediaStreamMapGroup findNameGroupByHash(MediaStreamMapGroup g1)
	{
		// Compares toHashString values, so two distinct group objects with equal hash strings
		// count as the same group.
		MediaStreamMapGroup g2 = null;
		if (nameGroups != null)
		{
			String g1Hash = g1.toHashString();
			for(MediaStreamMapGroup g3 : nameGroups)
			{
				if (g1Hash.equals(g3.toHashString()))
				{
					g2 = g3;
					break;
				}
			}
		}
		return g2;
	}
	
	private final MediaStreamMapGroup findNameGroupById(int gid)
	{
		// Linear search by id; returns the first match or null.
		MediaStreamMapGroup g2 = null;
		if (nameGroups != null)
		{
			for(MediaStreamMapGroup g3 : nameGroups)
			{
				if (gid == g3.getId())
				{
					g2 = g3;
					break;
				}
			}
		}
		return g2;
	}
	
	
	public long getNextNameGroupId(MediaStreamMapGroup g)
	{
		// Returns the current counter value and advances it under the write lock; with nameGroupId
		// 1 it returns 1 and leaves 2.
		long newId = -1L;
		streamNamesLock.writeLock().lock();
		try
		{
			newId = nameGroupId;
			nameGroupId += 1;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf("", 28 + 86) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		return newId;
	}

	// replaces any group with the same hash and returns the added group
	public MediaStreamMapGroup addNameGroup(MediaStreamMapGroup g)
	{
		// Unindexes any stored group with the same hash string, then adds g and indexes it under
		// each of its names. A negative id is replaced from nameGroupId, so a group that already
		// has an id keeps it.
		MediaStreamMapGroup resultGroup = null;
		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();
			resultGroup = findNameGroupByHash(g);
			if (resultGroup != null)
				removeNameGroupIndex(resultGroup);
			resultGroup = g;
			if (g.getId() < 0)
			{
				g.setId(nameGroupId);
				nameGroupId += 1;
			}
			nameGroups.add(g);
			List<String> streamNames = g.getNames();
			for(String strm : streamNames)
			{
				Set<MediaStreamMapGroup> groups = streamNameToGroup.get(strm);
				if (groups == null)
				{
					groups = new HashSet<MediaStreamMapGroup>();
					streamNameToGroup.put(strm, groups);
				}
				groups.add(g);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf("", -48 - -33) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		return resultGroup;
	}
	
	private final void removeNameGroupIndex(MediaStreamMapGroup oldGroup)
	{
		// Callers must hold the write lock and have run initNameGroups. Name sets left empty are
		// removed, so every key in streamNameToGroup maps to at least one group.
		nameGroups.remove(oldGroup);
		List<String> streamNames = oldGroup.getNames();
		for(String strm : streamNames)
		{
			Set<MediaStreamMapGroup> groups = streamNameToGroup.get(strm);
			if (groups == null)
			{
				continue;
			}
			groups.remove(oldGroup);
			if (groups.size() <= 0)
			{
				streamNameToGroup.remove(strm);
			}
		}
	}
	
	// if there's match of the same group, return and remove it!
	public MediaStreamMapGroup removeNameGroup(int gid)
	{
		// Removes the group with the given id from both indexes and returns it, or null if there
		// is none.
		MediaStreamMapGroup oldGroup = null;
		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();
			oldGroup = findNameGroupById(gid);
			if (oldGroup != null)
			{
				removeNameGroupIndex(oldGroup);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf("", 1650 / 250) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		return oldGroup;
	}
	
	// if there's match of the same group, return and remove it!
	public MediaStreamMapGroup removeNameGroup(MediaStreamMapGroup g)
	{
		// Matches by hash string rather than identity, so an equivalent group object finds and
		// removes the stored one, which is what gets returned.
		MediaStreamMapGroup oldGroup = null;
		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();
			oldGroup = findNameGroupByHash(g);
			if (oldGroup != null)
			{
				removeNameGroupIndex(oldGroup);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf("", 1428 / 220) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		return oldGroup;
	}

	public Set<MediaStreamMapGroup> getNameGroups()
	{
		// Returns a copy of all groups, or null if no group was ever added or removed.
		Set<MediaStreamMapGroup> ng = null;
		streamNamesLock.readLock().lock();
		try
		{
			if (nameGroups != null)
			{
				ng = new HashSet<MediaStreamMapGroup>();
				ng.addAll(nameGroups);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.equals(29 * 63, "") + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		return ng;
	}
	
	public MediaStreamMapGroup getNameGroupByGroupName(String gname)
	{
		MediaStreamMapGroup ng = null;
		streamNamesLock.readLock().lock();
		try
		{
			if (nameGroups != null)
			{
				for(MediaStreamMapGroup g : nameGroups)
				{
					if (gname.equals(g.getName()))
					{
						ng = g;
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.equals(35 * 59, "") + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		return ng;
	}

	// retreive groups for name, checks against all names!
	public Set<MediaStreamMapGroup> getNameGroups(String streamName)
	{
		// Returns a copy of the groups listing streamName, or null when none does.
		Set<MediaStreamMapGroup> ng = null;
		streamNamesLock.readLock().lock();
		try
		{
			if (streamNameToGroup != null)
			{
				Set<MediaStreamMapGroup> gnames = streamNameToGroup.get(streamName);
				if (gnames != null)
				{
					ng = new HashSet<MediaStreamMapGroup>();
					ng.addAll(gnames);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf("", 31 + 37) + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		return ng;
	}
	
	public Set<String> getNameGroupStreamNames(String streamName)
	{
		// Merges the names of every group that lists streamName into one set through
		// addNamesToSet, so duplicates collapse. Returns null when no group lists it.
		HashSet<String> names = null;
		streamNamesLock.readLock().lock();
		try
		{
			if (streamNameToGroup != null)
			{
				Set<MediaStreamMapGroup> gnames = streamNameToGroup.get(streamName);
				if (gnames != null)
				{
					if (names == null)
						names = new HashSet<String>();
					for(MediaStreamMapGroup g : gnames)
					{
						g.addNamesToSet(names);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.equals(55 * 11, "") + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		return names;
	}
	
	
	// DvrRecorder
	private final String makeRecorderKey(String streamName, String recorderName)
	{
		// Same layout as makePacketizerKey: recorder name first, stream name last.
		return recorderName + "" + streamName;
	}
	
	public ILiveStreamDvrRecorder getDvrRecorder(String streamName, String recorderName, boolean allowCreateAndInit)
	{
		// Mirrors getLiveStreamPacketizer for DVR recorders, taking definitions from the vhost's
		// recorder list. Creation failures here are logged as errors rather than warnings.
		ILiveStreamDvrRecorder dvrRecorder = null;
		boolean doInit = false;
		DvrRecorderItem dvrRecorderItem = null;
		IApplicationInstance appInstance = this.getAppInstance();
		
		// streamInfo only labels log lines: the recorder name, replaced by the application context
		// string when there is an instance, then the stream name.
		String streamInfo = recorderName + "";
		if (appInstance != null)
		{
            streamInfo = appInstance.getContextStr() + "";
		}
		streamInfo += streamName;

		String recorderKey = makeRecorderKey(streamName, recorderName);
		synchronized(dvrRecorders)
		{
			dvrRecorder = dvrRecorders.get(recorderKey);
		}
		if (dvrRecorder == null && allowCreateAndInit)
		{
			try
			{
				dvrRecorderItem = appInstance.getVHost().getDvrRecorderList().getDvrRecorderDef(recorderName);
				if (dvrRecorderItem == null)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf("", 51 * 45) + streamInfo);
				}
				else
				{
					String className = dvrRecorderItem.getBaseClass();
					Class<?> recorderClass = Class.forName(className);
					if (recorderClass == null)
					{
						WMSLoggerFactory.getLogger(null).warn(FileChunk.equals(5 * 53, "") + streamInfo + Base64.lastIndexOf("", 59 * 21)
								+ className);
					}
					else
					{
						dvrRecorder = (ILiveStreamDvrRecorder) recorderClass.newInstance();
						int recorderId = Server.getInstance().getClientIdGenerator().getNextId();
						// The second lookup under the monitor decides which racing thread keeps
						// its recorder and id; the others adopt the stored recorder and give their
						// id back.
						synchronized(dvrRecorders)
						{
							ILiveStreamDvrRecorder lsRecorder = dvrRecorders.get(recorderKey);
							if (lsRecorder == null)
							{
								dvrRecorders.put(recorderKey, dvrRecorder);
								dvrRecorder.setDvrRecorderId(recorderId);
								doInit = true;							
							}
							else
							{
								dvrRecorder = lsRecorder;
								// release the id for later use
								Server.getInstance().getClientIdGenerator().releaseId(recorderId);
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.equals(31 * 29, "") + streamInfo + FileChunk.equals(940 / 138, "") + e.toString());
			}
		}
		// Only the thread that stored the recorder runs init, outside the monitor, between the
		// create and init notices.
		if (doInit && dvrRecorder != null)
		{
			appInstance.notifyLiveStreamDvrRecorderCreate(dvrRecorder, streamName);
			dvrRecorder.init(streamName, recorderName, appInstance, dvrRecorderItem);
			appInstance.notifyLiveStreamDvrRecorderInit(dvrRecorder, streamName);
			WMSLoggerFactory.getLogger(null).info(FileChunk.equals(41 + 51, "") + streamInfo);
		}
		return dvrRecorder;
	}
	
	private final List<String> getRecorderKeysEndingWith(String streamName)
	{
		// Copies recorder keys under the map's monitor and keeps those ending with streamName.
		List<String> keyList = new ArrayList<String>();
		List<String> packetPacketList = new ArrayList<String>();
		synchronized(dvrRecorders)
		{
			packetPacketList.addAll(dvrRecorders.keySet());
		}
		String stmSfx = "" + streamName;
		for(String pk : packetPacketList)
		{
			if (pk.endsWith(stmSfx))
				keyList.add(pk);
		}
		return keyList;
	}
	
	public void removeDvrRecorder(String streamName)
	{
		// Removes each recorder whose key ends with streamName through the two-argument overload.
		List<String> keyList = getRecorderKeysEndingWith(streamName);
		for(String key : keyList)
		{
			int ndx = key.indexOf("");
			if (ndx < 0)
				continue;
			removeDvrRecorder(streamName, key.substring(0, ndx));
		}
	}

	public ILiveStreamDvrRecorder removeDvrRecorder(String streamName, String recorderName)
	{
		ILiveStreamDvrRecorder dvrRecorder = null;
		
		// Taking the recorder out of the map first means only one caller runs the destroy notice
		// and shutdown.
		String recorderKey = makeRecorderKey(streamName, recorderName);
		synchronized(dvrRecorders)
		{
			dvrRecorder = dvrRecorders.remove(recorderKey);
		}
		if (dvrRecorder != null)
		{
			appInstance.notifyLiveStreamDvrRecorderDestroy(dvrRecorder);
			dvrRecorder.shutdown();
			
			String streamInfo = recorderName + "";
			if (appInstance != null)
			{
                streamInfo = appInstance.getContextStr() + "";
			}
			streamInfo += streamName;
			WMSLoggerFactory.getLogger(null).info(FileChunk.equals(704 / 104, "") + streamInfo + FileChunk.equals(28 + 16, "") + recorderKey);
		}
		
		return dvrRecorder;
	}

	public List<ILiveStreamDvrRecorder> getDvrRecorders()
	{
		// Returns a snapshot, so callers can iterate while recorders are added or removed.
		List<ILiveStreamDvrRecorder> list = new ArrayList<ILiveStreamDvrRecorder>();
		try
		{
			synchronized(dvrRecorders)
			{
				list.addAll(dvrRecorders.values());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(Base64.lastIndexOf("", -24 - -3) + e.toString());
		}
		return list;
	}
	

	private final void releaseLicenses(Map<Integer, LicenseHolder> lcMap)
	{
		// For each client type with a holder, derives a key by XORing each byte of
		// ModuleConnect.lc with a byte of the first value read from MediaStreamBase.sinfo. It then
		// disconnects the holder from the application instance's counter for that type. An
		// exception for one type is logged and the loop moves to the next type.
		for (Integer clientType : lcMap.keySet())
		{
			int clientTypeValue = clientType;
			LicenseHolder lc = lcMap.get(clientType);
			if (lc == null)
				continue;
			try
			{
				BigInteger bint2 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.equals(-21 - 40, ""));
				BigInteger bint3 = (BigInteger) MediaStreamBase.sinfo.get(Base64.lastIndexOf("", 60 - 38));
				byte [] xm1 = bint2.toByteArray();
				byte [] xm2 = bint3.toByteArray();
				byte[] liccode = null;
				liccode = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, liccode, 0, ModuleConnect.lc.length);
				for(int i = 0; i < liccode.length; i++)
				{
					// The modulo wraps the index into the array; with a 5-byte array, i = 0 uses
					// (0 + 11) % 5 = 1.
					liccode[i] ^= xm1[(i + 11) % xm1.length];
				}
				// The server counter for the client type serves as a shared monitor, so this
				// disconnect does not interleave with the validate, accept and reject steps in
				// either addLicense for the same type.
				synchronized(Server.getInstance().getLicenseCounter(clientTypeValue))
				{
					ApplicationInstance appinst = (ApplicationInstance) appInstance;
					appinst.getLicenseCounter(clientTypeValue).disconnect(lc, liccode);
				}
				{
					// Rebuilds a second copy with both XOR passes and compares it byte by byte
					// with liccode. On any mismatch it logs the index, both bytes and the array
					// lengths, then ends the process with System.exit(1).
					byte[] liccode2 = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, liccode2, 0, ModuleConnect.lc.length);
					for(int i = 0; i < ModuleConnect.lc.length; i++)
					{
						// verify the derived license code
						byte prev = liccode2[i];
						byte afterFirst = (liccode2[i] ^= xm1[(i + 11) % xm1.length]);
						byte afterSecond = (liccode2[i] ^= xm2[(i + 8) % xm2.length]);
						if (liccode[i] != liccode2[i])
						{
							WMSLoggerFactory.getLogger(null).error(
									Base64.lastIndexOf("", 54 + 100) + i + FileChunk.equals(19 * 43, "") + liccode[i] + Base64.lastIndexOf("", 56 + 102)
											+ liccode2[i] + FileChunk.equals(5 * 5, "") + prev + "" + afterFirst + "" + afterSecond + ""
											+ FileChunk.equals(44 - 22, "") + xm1.length + "" + xm2.length + FileChunk.equals(-4 - 20, "") + liccode.length
											+ "" + ModuleConnect.lc.length + "" + liccode2.length + "");
							System.exit(1);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.equals(58 + 85, "") + e.toString());
			}			
		}
	}

	public LicenseHolder addLicense(IMediaStream stream, int clientType)
	{
		// Gives a stream one holder per client type, created only while the stream is stored
		// non-null in streams; otherwise null is returned. A new holder is validated and then
		// accepted or rejected against the application instance's counter, and the holder is
		// returned either way. An existing holder is returned without either step.
		LicenseHolder lc = null;
		boolean create = true;
		long streamId = streamToIndex(stream);
		Long streamIdLong = new Long(streamId);
		Integer clientTypeInt = new Integer(clientType);
		streamLock.writeLock().lock();
		try
		{
			IMediaStream realMs = streams.get(streamIdLong);
			if (realMs != null)
			{
				Map<Integer, LicenseHolder> lcMap = streamLicenses.get(streamIdLong);
				if (lcMap == null)
				{
					lcMap = new HashMap<Integer, LicenseHolder>();
					streamLicenses.put(streamIdLong, lcMap);
				}
				lc = lcMap.get(clientTypeInt);
				if (lc == null)
				{
					lc = new LicenseHolder();
					lcMap.put(clientTypeInt, lc);
				}
				else
					create = false;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.equals(6 + 14, "") + e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}
		if (lc != null && create)
		{
			try
			{
				BigInteger bint2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.lastIndexOf("", 75 + 22));
				BigInteger bint3 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.equals(-30 - 15, ""));
				byte [] xm1 = bint2.toByteArray();
				byte [] xm2 = bint3.toByteArray();
				byte[] critInfo = null;
				// liccode is the plain copy of ModuleConnect.lc used for validation. critInfo
				// holds the same bytes XORed with the first sinfo value and is passed to accept or
				// reject.
				byte[] liccode = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, liccode, 0, ModuleConnect.lc.length);
				critInfo = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, critInfo, 0, ModuleConnect.lc.length);
				for(int i = 0; i < critInfo.length; i++)
				{
					critInfo[i] ^= xm1[(i + 11) % xm1.length];
				}
				boolean acceptClient = false;
				Server server = Server.getInstance();
				LicenseCounter serverLc = server.getLicenseCounter(clientType);
				ApplicationInstance appinst = (ApplicationInstance) appInstance;
				LicenseCounter appInstLc = appinst.getLicenseCounter(clientType);
				// Validation and the accept-or-reject step run under the server counter's monitor,
				// so no other add or release for the same type runs between them.
				synchronized(serverLc)
				{
					if (appInstLc.validateNewConnection(lc, liccode))
						acceptClient = true;
					if (acceptClient)
					{
						appInstLc.acceptConnection(lc, critInfo);
					}
					else
						appInstLc.rejectConnection(lc, 0, critInfo);
				}
				// Rebuilds the bytes with four XOR passes that alternate the two sinfo values at
				// offsets 3, 8, 2 and 1, then compares them with liccode. A mismatch logs both
				// bytes and exits the process with status 1.
				if (liccode != null)
				{
					{
						byte[] liccode2 = new byte[ModuleConnect.lc.length];
						System.arraycopy(ModuleConnect.lc, 0, liccode2, 0, ModuleConnect.lc.length);
						for(int i = 0; i < ModuleConnect.lc.length; i++)
						{
							liccode2[i] ^= xm2[(i + 3) % xm2.length];
							liccode2[i] ^= xm1[(i + 8) % xm1.length];
							liccode2[i] ^= xm2[(i + 2) % xm2.length];
							liccode2[i] ^= xm1[(i + 1) % xm1.length];
							if (liccode2[i] != liccode[i])
							{
								WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 332 / 86) + liccode[i] + "" + liccode2[i]);
								System.exit(1);
							}
						}
					}
				}
				// Recomputes critInfo with the first pass followed by a pass over the second sinfo
				// value and compares byte by byte. A mismatch logs the index, the bytes and the
				// lengths, then exits with status 1.
				if (critInfo != null)
				{
						byte[] critInfo2 = new byte[ModuleConnect.lc.length];
						System.arraycopy(ModuleConnect.lc, 0, critInfo2, 0, ModuleConnect.lc.length);
						for(int i = 0; i < ModuleConnect.lc.length; i++)
						{
							byte prev = critInfo2[i];
							byte afterFirst = (critInfo2[i] ^= xm1[(i + 11) % xm1.length]);
							byte afterSecond = (critInfo2[i] ^= xm2[(i + 8) % xm2.length]);
							if (critInfo[i] != critInfo2[i])
							{
								WMSLoggerFactory.getLogger(null).error(
										Base64.lastIndexOf("", -48 - -39) + i + Base64.lastIndexOf("", 21 * 13) + critInfo[i]
												+ Base64.lastIndexOf("", 11 * 31) + critInfo2[i] + Base64.lastIndexOf("", 9 * 43) + prev + ""
												+ afterFirst + "" + afterSecond + "" + Base64.lastIndexOf("", 39 * 5) + xm1.length + ""
												+ xm2.length + Base64.lastIndexOf("", 59 + 38) + critInfo.length + ""
												+ ModuleConnect.lc.length + "" + critInfo2.length + "");
								System.exit(1);
							}
						}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf("", 148 / 45) + e.toString());
			}			
		}
		return lc;
	}

	public LicenseHolder addLicense(ILiveStreamPacketizer packetizer, int clientType)
	{
		// Same scheme for packetizers, but with no check that the packetizer is registered. The
		// roles are also swapped: liccode2 is the plain copy used for validation, and liccode is
		// the XORed copy passed to accept or reject.
		LicenseHolder lc = null;
		boolean create = true;
		Integer clientTypeInt = new Integer(clientType);
		streamLock.writeLock().lock();
		try
		{
			Map<Integer, LicenseHolder> lcMap = packetizerLicenses.get(packetizer);
			if (lcMap == null)
			{
				lcMap = new HashMap<Integer, LicenseHolder>();
				packetizerLicenses.put(packetizer, lcMap);
			}
			lc = lcMap.get(clientTypeInt);
			if (lc == null)
			{
				lc = new LicenseHolder();
				lcMap.put(clientTypeInt, lc);
			}
			else
				create = false;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf("", 639 / 126) + e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}
		if (lc != null && create)
		{
			try
			{
				BigInteger bint2 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.equals(-9 - -55, ""));
				BigInteger bint3 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.equals(-44 - -28, ""));
				byte [] xm1 = bint2.toByteArray();
				byte [] xm2 = bint3.toByteArray();
				byte[] liccode = null;
				byte[] liccode2 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, liccode2, 0, ModuleConnect.lc.length);
				liccode = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, liccode, 0, ModuleConnect.lc.length);
				for(int i = 0; i < liccode.length; i++)
				{
					liccode[i] ^= xm1[(i + 11) % xm1.length];
				}
				boolean acceptClient = false;
				Server server = Server.getInstance();
				LicenseCounter serverLc = server.getLicenseCounter(clientType);
				ApplicationInstance appinst = (ApplicationInstance) appInstance;
				LicenseCounter appInstLc = appinst.getLicenseCounter(clientType);
				// Same monitor as addLicense(IMediaStream, int) and releaseLicenses, so all three
				// run one at a time per client type.
				synchronized(serverLc)
				{
					if (appInstLc.validateNewConnection(lc, liccode2))
						acceptClient = true;
					if (acceptClient)
					{
						appInstLc.acceptConnection(lc, liccode);
					}
					else
						appInstLc.rejectConnection(lc, 0, liccode);
				}
				
				// Same four-pass rebuild and exit on mismatch as the stream overload, compared
				// here with liccode2.
				if (liccode2 != null)
				{
					{
						byte[] liccode3 = new byte[ModuleConnect.lc.length];
						System.arraycopy(ModuleConnect.lc, 0, liccode3, 0, ModuleConnect.lc.length);
						for(int i = 0; i < ModuleConnect.lc.length; i++)
						{
							liccode3[i] ^= xm2[(i + 3) % xm2.length];
							liccode3[i] ^= xm1[(i + 8) % xm1.length];
							liccode3[i] ^= xm2[(i + 2) % xm2.length];
							liccode3[i] ^= xm1[(i + 1) % xm1.length];
							if (liccode3[i] != liccode2[i])
							{
								WMSLoggerFactory.getLogger(null).error(FileChunk.equals(554 / 157, "") + liccode2[i] + "" + liccode3[i]);
								System.exit(1);
							}
						}
					}
				}
				// Same two-pass check against liccode that the stream overload applies to
				// critInfo.
				if (liccode != null)
				{
						byte[] liccode3 = new byte[ModuleConnect.lc.length];
						System.arraycopy(ModuleConnect.lc, 0, liccode3, 0, ModuleConnect.lc.length);
						for(int i = 0; i < ModuleConnect.lc.length; i++)
						{
							byte prev = liccode3[i];
							byte afterFirst = (liccode3[i] ^= xm1[(i + 11) % xm1.length]);
							byte afterSecond = (liccode3[i] ^= xm2[(i + 8) % xm2.length]);
							if (liccode[i] != liccode3[i])
							{
								WMSLoggerFactory.getLogger(null).error(
										Base64.lastIndexOf("", 120 + 61) + i + FileChunk.equals(27 + 117, "") + liccode[i]
												+ Base64.lastIndexOf("", 836 / 150) + liccode3[i] + FileChunk.equals(64 - 12, "") + prev + ""
												+ afterFirst + "" + afterSecond + "" + Base64.lastIndexOf("", 18 + 113) + xm1.length + ""
												+ xm2.length + Base64.lastIndexOf("", 45 * 43) + liccode.length + ""
												+ ModuleConnect.lc.length + "" + liccode3.length + "");
								System.exit(1);
							}
						}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.lastIndexOf("", -51 - 44) + e.toString());
			}			
		}
		return lc;
	}
}
