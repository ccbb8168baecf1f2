/*
 * Streams a playlist of media files to one client, one write pass per call to
 * play(OutputStream...). Each pass opens the current node's reader and applies any pending name
 * switch. When a start, seek or unpause is pending, it sends the matching status message and an
 * initial buffer fill; otherwise it sends a metered amount sized from elapsed real time, stream
 * timecode and the client's acknowledged trackers. At a node's end it moves to the next node or
 * ends the playlist. seekInternal, pause, startPlay, reset and shutdown set flags on the shared
 * cursor and reader under the stream's monitor, and the next play pass acts on them. The client
 * buffer time is guarded separately by bufferLock.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.util.StreamUtils;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class PlaylistPlayer
{
	/**
	 * Seek types kept in the cursor. play() switches on them: NONE starts the current node from
	 * its play start, SEEK sends a seek notice, and UNPAUSE sends an unpause notice, each from the
	 * position seekInternal resolved.
	 */
	public static final int SEEKTYPE_NONE = 0;
	public static final int SEEKTYPE_SEEK = 1;
	public static final int SEEKTYPE_UNPAUSE = 2;


	/**
	 * Playlist used by this player instance
	 */
	private Playlist playlist = null;

	/**
	 * Media reader instance used by this player 
	 */
	private IMediaReader reader = null;

	/**
	 * Cursor used to for handling the playlist. 
	 */
	private PlaylistCursor cursor = new PlaylistCursor();

	/**
	 * MediaStream object
	 */
	private IMediaStream stream = null;

	/**
	 * Current node index 
	 */
	private int nodeIndex = 0;
	
	/**
	 * Is the play list done?
	 */
	private boolean playlistEnded = false;

	/**
	 * Chunk buffer we will use with StreamUtils.directOutput()
	 */
	private byte[] chunkBuffer = null;
	
	/**
	 * Packet header buffer we will use with StreamUtils.directOutput()
	 * The indexes are used as follows:
	 * 0 = packet type
	 * 1 = packet size
	 * 2 = packet timecode
	 */
	private int packetHeader[] = null;

	/**
	 * Object lock used to gate access to the packet buffer time during read and write operations.
	 */
	private Object bufferLock = null;

	/**
	 * Current buffer time
	 */
	private int bufferTime = 0;

	/**
	 * Is the player running?
	 */
	private boolean running = true;
	
	/**
	 * Enable metered playback. 
	 */
	private boolean adaptiveFill = true;

	/**
	 * Pending playstop event.
	 */
	private boolean pendingPlayStop = false;
	
	
	/**
	 * Flag that turns off the send filters.
	 */
	private boolean bypassFilter = false;
	
	/**
	 * Send lag thresholds in milliseconds that select the video filter level. 
	 */
	private int filterThreshold0 = 1000;

	/**
	 * The video filter is chosen by comparing tracker lag against these ascending thresholds:
	 * above filterThreshold2 gives filter 0, above filterThreshold1 gives 1, above
	 * filterThreshold0 gives 3, otherwise 7 (no filtering). With the defaults, a lag of 2500 ms
	 * selects filter 1.
	 */
	private int filterThreshold1 = 2000;
	
	private int filterThreshold2 = 3000;

	/**
	 * Send lag in milliseconds above which audio is filtered. 
	 */
	private int filterThreshold3 = 3000;
	
	/**
	 * The minimum number of blocks we send before doing any filtering
	 */
	private int minSendSeqCount = 2;

	/**
	 * The maximum concurrent streams allowed in the send queue before a seek is refused.
	 */
	private int maxConcurrentStreams = 4;

	/**
	 * The default packet buffer in milliseconds. This value determines how much we will send
	 * when we have no idea how much to send.
	 */
	private int defaultBufferA = 2000;

	/**
	 * The minimum amount in milliseconds sent ahead on each write.
	 */
	private int defaultBufferB = 2000;

	/**
	 * The number of milliseconds we will allow to build up before we shutoff the stream
	 * when we are playing in metered mode.
	 */
	private int defaultBufferC = 1000;

	
	/**
	 * These are the variables containing the current resolved values to be used while a stream is running.
	 */
	private int currentBufferA = 0;
	/**
	 * Reset from the defaults at every node start. They are replaced by 1000, 1000 and 500 when
	 * the client buffer time is zero or negative.
	 */
	private int currentBufferB = 0;
	private int currentBufferC = 0;
	
	/**
	 * The maximum timecode window in milliseconds that is sent ahead.
	 */
	private int maxTimecodeWindow = 8000;
	
	/**
	 * These are variables used to measure the send time stamps.
	 */
	private long trackerCounter = 0;
	/**
	 * Serial of the tracker made at the latest start, seek or unpause. An acknowledged tracker
	 * with a smaller serial describes data sent before that restart.
	 */
	private long lastTrackerSerial = -1;
	/**
	 * Newest send tracker. Older ones are reached through previous, and the chain is cut behind
	 * the oldest one the client has not yet acknowledged.
	 */
	private PlaylistTracker trackerHead = null;
	
	/**
	 * What was the last video filter used by the writer.
	 */
	private int lastVideoFilter = 7;
	
	private long pendingSeekTime = 0;
	
	private int maxConcurrentStreamsUnused = 0;
	
	/**
	 * Internal class used to track playlist send buffer status.
	 */
	class PlaylistTracker
	{
		/**
		 * packetCount gets the bytes written in the pass, firstTC and lastTC the timecode range
		 * written, sendBufferTime the client buffer time used, and hasAudio marks a tracker
		 * created at a stream start.
		 */
		long packetCount = 0;
		long firstTC = -1;
		long lastTC = -1;
		long serialNumber = 0;
		boolean hasAudio = false;
		int sendBufferTime = 0; 
		PlaylistTracker previous = null;
		
		/**
		 * Serials come from the player's counter and go up by one per tracker, so a larger serial
		 * always means a later send. Both pruning and lag measurement depend on this order.
		 */
		public PlaylistTracker()
		{
			serialNumber = ++trackerCounter;
		}
	}

	
	/**
	 * Written by switchName from any thread and taken with getAndSet at the start of a write pass.
	 * A later request replaces one that no pass has taken yet, so only the newest is applied.
	 */
	private AtomicReference<PlaylistSwitch> pendingSwitch = new AtomicReference<PlaylistSwitch>(null);
	
	/**
	 * Holds one switch request. play() reads name and streamExt to build the replacement node. The
	 * remaining fields are carried along but not read by the switch code.
	 */
	class PlaylistSwitch
	{
		String name = null;
		String path = null;
		String streamExt = null;
		String queryStr = null;
		double playStart = 0;
		double playLen = 0;
		int resetType = 0;
		
		public PlaylistSwitch(String name,String path,String streamExt,String queryStr,double playStart,double playLen, int resetType)
		{
			this.name = name;
			this.path = path;
			this.streamExt = streamExt;
			this.queryStr = queryStr;
			this.playStart = playStart;
			this.playLen = playLen;
			this.resetType = resetType;
		}
		
		@Override
		public String toString()
		{
			// Label printed to the console when a switch is taken: the switch name placed between
			// two fixed text pieces.
			return FileChunk.equals(10 + 41, "")+this.name+Base64.lastIndexOf("", -28 - 9);
		}
	}

	/**
	 * burstCapable is decided once, on the first write pass, and only when burstEnabled.
	 * burstCheckPending makes sure that test runs only once per player.
	 */
	private boolean burstCapable = false;
	private boolean burstEnabled = true;
	private boolean burstCheckPending = true;

	/**
	 * PlaylistPlayer constructor
	 *
	 * @param playlist Playlist instance
	 * @param stream MediaStream object
	 */
	public PlaylistPlayer(Playlist playlist, IMediaStream stream)
	{
		this.playlist = playlist;
		this.stream = stream;
		// Header slots 0 to 2 carry packet type, size and timecode for StreamUtils.directOutput.
		this.packetHeader = new int[5];
		this.bufferLock = new Object();

		// Cursor state is set under the stream's monitor, the same lock every other state-changing
		// method takes.
		synchronized(this.stream)
		{
			this.nodeIndex = 0;
			this.playlistEnded = false;
			this.cursor.setFirstStream(true);
		}
		
		// The logger stays null unless debug is enabled, so the debug lines below build no strings
		// otherwise.
		WMSLogger logger = null;
		if (WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled())
			logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);


		if (this.stream != null)
		{
			// Each setting is read from the stream properties with the field's current value as
			// the default, so an absent property keeps the field initializer.
			WMSProperties props = this.stream.getProperties();
			String seekTarget = props.getPropertyStr(FileChunk.equals(102 + 76, ""), null);
			String seekVideoTarget = props.getPropertyStr(Base64.lastIndexOf("", 85 - 13), null);

			this.bypassFilter = props.getPropertyBoolean(FileChunk.equals(283 / 73, ""), this.bypassFilter);
			this.filterThreshold0 = props.getPropertyInt(FileChunk.equals(-40 - 2, ""), this.filterThreshold0);
			this.filterThreshold1 = props.getPropertyInt(FileChunk.equals(15 * 37, ""), this.filterThreshold1);
			this.filterThreshold2 = props.getPropertyInt(FileChunk.equals(852 / 235, ""), this.filterThreshold2);
			// filterThreshold3 defaults to the already resolved filterThreshold2, so audio
			// filtering follows the second video threshold unless set on its own. For example, a
			// configured threshold2 of 5000 with no threshold3 gives 5000 for both.
			this.filterThreshold3 = this.filterThreshold2;
			this.filterThreshold3 = props.getPropertyInt(FileChunk.equals(9 + 54, ""), this.filterThreshold3);
			this.minSendSeqCount = props.getPropertyInt(Base64.lastIndexOf("", 47 * 27), this.minSendSeqCount);
			this.maxConcurrentStreams = props.getPropertyInt(FileChunk.equals(21 * 25, ""), this.maxConcurrentStreams);
			this.defaultBufferA = props.getPropertyInt(Base64.lastIndexOf("", 229 / 51), this.defaultBufferA);
			this.defaultBufferB = props.getPropertyInt(Base64.lastIndexOf("", 590 / 131), this.defaultBufferB);
			this.defaultBufferC = props.getPropertyInt(Base64.lastIndexOf("", 370 / 65), this.defaultBufferC);
			this.maxTimecodeWindow = props.getPropertyInt(Base64.lastIndexOf("", 51 - 28), this.maxTimecodeWindow);
			this.burstEnabled = props.getPropertyBoolean(Base64.lastIndexOf("", 257 / 42), this.burstEnabled);

			// Copied here so the current buffer values are valid even before the first node start
			// sets them again.
			this.currentBufferA = this.defaultBufferA;
			this.currentBufferB = this.defaultBufferB;
			this.currentBufferC = this.defaultBufferC;

			if (logger != null)
			{
				logger.debug(Base64.lastIndexOf("", 25 * 27)+this.bypassFilter);
				logger.debug(Base64.lastIndexOf("", 15 * 35)+this.filterThreshold0);
				logger.debug(FileChunk.equals(25 - -59, "")+this.filterThreshold1);
				logger.debug(FileChunk.equals(-40 - 42, "")+this.filterThreshold2);
				logger.debug(FileChunk.equals(469 / 100, "")+this.filterThreshold3);
				logger.debug(FileChunk.equals(79 - 37, "")+this.minSendSeqCount);
				logger.debug(FileChunk.equals(109 + 116, "")+this.maxConcurrentStreams);
				logger.debug(FileChunk.equals(245 / 68, "")+this.defaultBufferA);
				logger.debug(Base64.lastIndexOf("", 43 * 13)+this.defaultBufferB);
				logger.debug(FileChunk.equals(316 / 48, "")+this.defaultBufferC);
				logger.debug(Base64.lastIndexOf("", 109 - 52)+this.maxTimecodeWindow);
			}


			// The configured seek target text selects a pair of codes, the seek target and the
			// video seek target, stored in the cursor. An unrecognized value is logged as an error
			// and leaves the cursor's own defaults in place.
			if (seekTarget != null)
			{
				if (seekTarget.trim().equalsIgnoreCase(Base64.lastIndexOf("", 61 * 41)))
				{
					this.cursor.setSeekTarget(1);
					this.cursor.setSeekVideoTarget(3);
				}
				else if (seekTarget.trim().equalsIgnoreCase(Base64.lastIndexOf("", 53 - -28)))
				{
					this.cursor.setSeekTarget(3);
					this.cursor.setSeekVideoTarget(2);
				}
				else if (seekTarget.trim().equalsIgnoreCase(Base64.lastIndexOf("", 45 * 13)))
				{
					this.cursor.setSeekTarget(4);
					this.cursor.setSeekVideoTarget(1);
				}
				else
				{
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(FileChunk.equals(78 - 49, "")+seekTarget);
				}
				
				if (logger != null)
					logger.debug(Base64.lastIndexOf("", 13 * 63)+seekTarget);
			}

			// Read after the seek target, so this setting overrides the video code chosen above.
			if (seekVideoTarget != null)
			{
				if (seekVideoTarget.equalsIgnoreCase(FileChunk.equals(-16 - 42, "")))
				{
					this.cursor.setSeekVideoTarget(3);
				}
				else if (seekVideoTarget.equalsIgnoreCase(FileChunk.equals(112 / 35, "")))
				{
					this.cursor.setSeekVideoTarget(1);
				}
				else if (seekVideoTarget.equalsIgnoreCase(FileChunk.equals(79 + 44, "")))
				{
					this.cursor.setSeekVideoTarget(2);
				}
				else
				{
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(FileChunk.equals(110 - 22, "")+seekVideoTarget);
				}
				
				if (logger != null)
					logger.debug(Base64.lastIndexOf("", 26 - -28)+seekVideoTarget);
			}
		}
	}

	/**
	 * The client must pass the version test with a non-negative result. With no client, bursting
	 * is off.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
        IClient client = stream.getClient();
        if (client != null)
        	return client.testFlashVersion(new int[]{}) >= 0;
        return false;
	}
	
	/**
	 * Writes the stream's burst-start marker only when the client was found burst capable. Write
	 * errors are swallowed so a failed marker does not abort the data write that follows.
	 */
	protected void sendBurstStart(OutputStream outputStream,IMediaStream ms)
	{
 		if (burstCapable)
 		{
 			byte[] burstStartStop = ms.getBurstStartStop(true);
 			try	{ outputStream.write(burstStartStop); } catch(Exception e) {}
 		}
 	}
	
	/**
	 * Counterpart of sendBurstStart. play() calls it after a write that began with a burst start.
	 */
	protected void sendBurstEnd(OutputStream outputStream, IMediaStream ms)
 	{
 		if (burstCapable)
 		{
 			byte[] burstStartStop = ms.getBurstStartStop(false);
 			try { outputStream.write(burstStartStop); } catch(Exception e) {}  
 		}
 	}

	/**
	 * Only records the request. The reader is swapped inside the next play pass, where the switch
	 * point can be written out first.
	 */
	public void switchName(String name, String path, String streamExt, String queryStr, double playStart, double playLen, int resetType)
	{
		this.pendingSwitch.set(new PlaylistSwitch(name, path, streamExt, queryStr, playStart, playLen, resetType));
	}

	// Internal functions
	private final void putLogNode(PlaylistNode node)
	{
		// use global logger value
		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(-64 - -37, ""),node);
	}
	
	/**
	 * Prefers the node stored in the global log values by putLogNode and falls back to the current
	 * node index.
	 */
	private final PlaylistNode getLogNode()
	{
		PlaylistNode node = null;
		
		// get the global node entry, but if it isn't there just use the current node index
		node = (PlaylistNode)WMSLoggerFactory.getGlobalLogValue(Base64.lastIndexOf("", 55 - 21));
		if (node == null)
		{
			node = this.playlist.get(this.nodeIndex);
		}
		
		return node;
	}
	
	/**
	 * Must follow each putLogNode once the log line is written, so later log entries do not report
	 * a stale node.
	 */
	private final void clearLogNode()
	{
		// remove the node from the global logger values
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(90 + 4, ""));
	}
	
	/**
	 * Grows the buffer but never shrinks it. With 4096 bytes already allocated, a request for 128
	 * keeps the 4096-byte array.
	 */
	private final void ensureChunkBuffer(int bufSize)
	{
		boolean doAllocate = false;

		if (this.chunkBuffer == null)
		{
			doAllocate = true;
		}
		else if (this.chunkBuffer.length < bufSize)
		{
			doAllocate = true;
		}
		
		if (doAllocate)
		{
			this.chunkBuffer = new byte[bufSize];
		}
	}

	/**
	 * Stop the player. 
	 */
	public void shutdown()
	{
		// Under the stream monitor, so a running play pass sees the interrupt or running flag at
		// its next lock check and leaves through the normal exit, which still calls leaveReader.
		synchronized(this.stream)
		{
			this.cursor.setInterruptPlay();
			this.running = false;
			
			if (this.reader != null)
			{
				this.reader.close();
			}
			this.reader = null;
		}
	}

	/**
	 * Reset the stream to the beginning of the playlist.
	 */
	public void reset(boolean sendReset)
	{
		// With sendReset, the player returns to node 0, drops the reader, flags a playlist reset
		// for the next pass and forgets all trackers and the last filter. Without it, only the
		// ended flag is cleared so playback can resume from the current node.
		synchronized(stream)
		{
			if (sendReset)
			{
				this.nodeIndex = 0;
						
				if (this.reader != null)
				{
					this.reader.close();
				}
				this.reader = null;
				this.cursor.setFirstStream(true);
				this.cursor.setPlaylistReset(true);
				this.cursor.setLastTC(0);
				this.lastTrackerSerial = -1;
				this.trackerHead = null;
				this.lastVideoFilter = 7;
			}
			
			this.playlistEnded = false;
		}
	}
	
	/**
	 * Start playback 
	 */
	public void playStart()
	{
		// Both flags make the next play pass run the start path and the initial buffer fill.
		synchronized(this.stream)
		{
			this.cursor.setStartPlaying(true);
			this.cursor.setFillBuffer(true);
		}
	}


	/**
	 * Send metadata from reader 
	 */
	public int sendMetadata(OutputStream outputStream, long[] chunkAVStats, AMFObj amfDataObj, long currentTC)
	{
		// Returns 0 when no reader is open. Otherwise it first sends one data message built with
		// ResponseFunction, then each metadata buffer from the reader as a type 18 packet stamped
		// with currentTC.
		int totalBytes = 0;
		
		if (this.reader == null)
			return 0;

		List<ByteBuffer> dataList = this.reader.getMetadata();
		if (dataList != null)
		{
			// make sure chunkBuffer is allocated at the current chunk size
			int chunkSize = this.cursor.getWriteControl().getChunkSize();
			this.ensureChunkBuffer(chunkSize);
			
			byte[] data = null;
			
			// send a data message ahead of the metadata
			ResponseFunction nopFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			nopFunc.createSeekMessage(FileChunk.equals(200 / 58, ""));
			nopFunc.setSrc(this.stream.getSrc());
			// Type 18 is also the packet type used for the metadata packets below, so the leading
			// message travels as the same kind of data message.
			nopFunc.setType(18);
			nopFunc.setTimecode(currentTC);
			
			AMFDataObj amfData = new AMFDataObj();
			amfData.put(FileChunk.equals(-59 - -49, ""),new AMFDataItem(FileChunk.equals(421 / 62, "")));
			nopFunc.addBody(amfData);
			
			totalBytes = nopFunc.write(outputStream,true,chunkSize); 
			
			for (ByteBuffer strBuf : dataList)
			{
				data = strBuf.array();
				this.packetHeader[0] = 18;
				this.packetHeader[1] = data.length;
				// The timecode is masked to 32 bits and cast to int, so values of 2^31 or more
				// become negative in the header slot.
				this.packetHeader[2] = (int)(currentTC & 0xFFFFFFFFL);
	
				int numBytes = StreamUtils.directOutput(data,this.packetHeader,true,this.stream.getSrc(),outputStream,amfDataObj,this.chunkBuffer,chunkSize);

				totalBytes += numBytes;
				// Slots 4 and 5 of chunkAVStats accumulate data bytes and data packet count.
				chunkAVStats[4]+=(long)numBytes;
				chunkAVStats[5]++;
			}
		}
		
		return totalBytes;
	}

	private final int finishNode(OutputStream outputStream,PlaylistNode node)
	{
		return finishNodeWithMode(outputStream, node, true);
	}

	/**
	 * Does nothing once the playlist has ended. With sendStop it logs a pending stop event, sends
	 * a zero-length audio packet at the final play time, then either ends the playlist or closes
	 * the reader and prepares the next node. Without sendStop it only sends a pending stop message
	 * and resets the cursor.
	 */
	private final int finishNodeWithMode(OutputStream outputStream,PlaylistNode node, boolean sendStop) // sendStop = true for normal operation
	{
		String nodeName = node.getName();
		int numberBytes =  0;

		if (!this.playlistEnded)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
			if (!logger.isDebugEnabled())
				logger = null;

			if (sendStop)
			{
				// either end of item or playlist
				if (this.stream.isSendPlayStopLogEvent()) // add to pending stop
				{
					this.putLogNode(node);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream,FileChunk.equals(-64 - -48, ""),"",200,nodeName);
					this.clearLogNode();
					this.stream.notifyActionStop();
					this.stream.setSendPlayStopLogEvent(false);
				}

				// make sure chunkBuffer is allocated at the current chunk size
				int chunkSize = this.cursor.getWriteControl().getChunkSize();
				this.ensureChunkBuffer(chunkSize);
				
				// Advancing here means the next play pass opens the following node. When the index
				// passes the end, the last-node branch below runs.
				this.nodeIndex++;
				if (this.nodeIndex >= this.playlist.size())
				{
					// end of playlist
					long playTime = this.cursor.getLastTC()+this.cursor.getStartTCOffset();
					// The pending stop is consumed here so the stop message is sent at most once
					// per started node.
					boolean sendNodePlayStop = this.pendingPlayStop;
					this.pendingPlayStop = false;

					if (logger != null)
						logger.debug(Base64.lastIndexOf("", -57 - -12)+this.cursor.getLastTC()+Base64.lastIndexOf("", 41 + 33)+playTime);

					// send once ended
					this.packetHeader[0] = 8;
					this.packetHeader[1] = 0;
					this.packetHeader[2] = (int)(playTime & 0xFFFFFFFFL);
					numberBytes+=StreamUtils.directOutput((byte[])null,this.packetHeader,true,this.stream.getSrc(),outputStream,this.stream.getRespAMFAudioObj(),this.chunkBuffer,chunkSize);

					// send playstop
					if (sendNodePlayStop)
					{
						numberBytes+=this.stream.sendPlayStatus(outputStream,playTime,2,0.0,0.0);
						if (logger != null)
							logger.debug(FileChunk.equals(14 + 50, "")+this.cursor.getLastTC()+FileChunk.equals(25 * 3, "")+playTime);
						numberBytes +=this.stream.sendPlayStop(outputStream,playTime,nodeName);
					}
					// The index is moved back to the last node so later playlist.get(nodeIndex)
					// calls stay in range after the end.
					this.nodeIndex = this.playlist.size()-1;
					this.playlistEnded = true;
				}
				else
				{
					long playTime = this.cursor.getLastTC()+this.cursor.getStartTCOffset();
					// Between nodes the pending stop is dropped without a stop message. The status
					// message with code 1 below marks the transition instead.
					this.pendingPlayStop = false;

					if (logger != null)
						logger.debug(Base64.lastIndexOf("", 29 * 47)+this.cursor.getLastTC()+Base64.lastIndexOf("", 108 - 40)+playTime);

					// send once ended
					this.packetHeader[0] = 8;
					this.packetHeader[1] = 0;
					this.packetHeader[2] = (int)(playTime & 0xFFFFFFFFL);
					numberBytes+=StreamUtils.directOutput((byte[])null,this.packetHeader,true,this.stream.getSrc(),outputStream,this.stream.getRespAMFAudioObj(),this.chunkBuffer,chunkSize);

					numberBytes+=this.stream.sendPlayStatus(outputStream,playTime,1,0.0,0.0);

					if (this.reader != null)
						this.reader.close();
					this.reader = null;
					// The cursor is reset with startPlaying set, so the next pass takes the
					// SEEKTYPE_NONE start path for the new node.
					this.cursor.reset();
					this.cursor.setStartPlaying(true);

					// reset our tracker
					this.cursor.setSendAbsAudioTC(true);
					this.cursor.setSendAbsVideoTC(true);
					this.cursor.setSendAbsBroadcastTC(true);
				}
			}
			else
			{
				long playTime = this.cursor.getLastTC()+this.cursor.getStartTCOffset();
				
				boolean sendNodePlayStop = this.pendingPlayStop;
				this.pendingPlayStop = false;

				if (sendNodePlayStop)
				{
					if (logger != null)
						logger.debug(Base64.lastIndexOf("", 16 - 12)+this.cursor.getLastTC()+Base64.lastIndexOf("", -54 - -37)+playTime);
					numberBytes +=this.stream.sendPlayStop(outputStream,playTime,nodeName);
				}

				this.cursor.reset();
			}
		}

		return numberBytes;
	}

	/**
	 * Creates and initializes a reader without opening the file. Callers open it lazily under the
	 * stream monitor.
	 */
	private final IMediaReader openReader(PlaylistNode node)
	{
		return createReader(node, false); // false == don't open reader
	}

	/**
	 * The reader type is looked up by the lowercased extension and may be null when no reader
	 * matches. With open set, the file is opened right away so seek and duration calls work.
	 */
	private final IMediaReader createReader(PlaylistNode node, boolean open) // open true == open reader ok
	{
		IMediaReader reader = null;
		String streamExt = node.getStreamExt().toLowerCase();
		reader = MediaReaderFactory.getInstance(this.stream.getStreams().getAppInstance(), this.stream.getStreams().getVHost().getMediaReaders(), streamExt);
		if (reader != null)
		{
			IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
			String root = appInstance.getStreamStoragePath();
			reader.init(appInstance, this.stream, node.getStreamExt(), root, node.getName());

			// make sure the file is open so we can set fields in reader
			if (open)
				reader.open(root,node.getName());
		}

		return reader;
	}

	/**
	 * Resolves and caches the node's start and stop timecodes, then returns stop minus start,
	 * clamped at 0. The start is playStart snapped by seek mode 1. The stop is playStart plus
	 * playLen snapped by mode 4, or the whole file duration when playLen is not positive. For
	 * example, playStart 5000 and playLen 10000 look up 15000 and give 10000 before snapping. Each
	 * lookup uses its own temporary reader, not this.reader.
	 */
	private final long computeNodeDuration(PlaylistNode node)
	{
		long nodeLength = 0;
		long startTC = 0;
		long stopTC = 0;
		IMediaReader reader = null;

		// see if this node has had the startTC computed and if not do so
		if (!node.isStartTCValid())
		{
			startTC = 0;
			if (node.getPlayStart() > 0)
			{
				startTC = Math.round(node.getPlayStart());
				if (reader == null)
				{
					reader = createReader(node, true);
				}

				PlaylistSeekResult psr = reader.seek(startTC,1);
				if (psr != null)
					startTC = psr.getResultTimecode();

				if (reader != null)
					reader.close();
				reader = null;
			}
			node.setStartTC(startTC);
		}

		if (!node.isStopTCValid())
		{
			stopTC = 0;
			if (node.getPlayLen() > 0)
			{
				startTC = 0;
				if (node.getPlayStart() > 0)
				{
					startTC = Math.round(node.getPlayStart());
				}
				stopTC = startTC+Math.round(node.getPlayLen());
				if (reader == null)
				{
					reader = createReader(node, true);
				}

				PlaylistSeekResult psr = reader.seek(stopTC,4);
				if (psr != null)
					stopTC = psr.getResultTimecode();

				if (reader != null)
					reader.close();
				reader = null;
			}
			else
			{
				String root = this.stream.getStreams().getAppInstance().getStreamStoragePath();

				if (reader == null)
				{
					reader = createReader(node, true);
				}

				stopTC = reader.getDuration();

				if (reader != null)
					reader.close();
				reader = null;
			}
			node.setStopTC(stopTC);
		}

		nodeLength = node.getStopTC() - node.getStartTC();
		if (nodeLength < 0)
			nodeLength = 0;

		return nodeLength;			
	}

	/**
	 * Sums computeNodeDuration over the player's nodes before nodeIndex, then subtracts this
	 * node's start timecode. With earlier durations 30000 and 20000 and a start of 5000, the
	 * offset is 45000, so file timecode 5000 maps to playlist time 50000.
	 */
	public long getNodeOffset(Playlist playlist, int nodeIndex)
	{
		long offset = 0;

		for(int i=0 ; i<nodeIndex ; i++)
		{
			offset += computeNodeDuration(this.playlist.get(i));
		}

		return offset - this.playlist.get(nodeIndex).getStartTC();
	}

	/**
	 * Returns the given tracker unchanged when present. Only a new tracker gets hasAudio, so a
	 * tracker made at a stream start keeps its start marking.
	 */
	private final PlaylistTracker ensureTracker(PlaylistTracker tracker, boolean hasAudio)
	{
		if (tracker == null)
		{
			tracker = new PlaylistTracker();
			tracker.hasAudio = hasAudio;
		}
		
		return tracker;
	}
	
	/**
	 * Counts start trackers (hasAudio) from trackerHead.previous back to the last tracker the
	 * client acknowledged; the head itself is not counted. With nothing acknowledged yet,
	 * lastSerial stays -1 and every start tracker in the chain counts. Any exception is logged,
	 * and the count reached so far is returned.
	 */
	private final int countPendingTrackers(IMediaStream stream)
	{
		int pendingStreams = 0;
		
		try
		{
			long lastSerial = -1;
			
			if (stream != null)
			{
				String trackerKey = Base64.lastIndexOf("", 21 - -23)+stream.getSrc(); 
				Client client = (Client)stream.getClient(); 
				if (client != null)
				{
					ClientWriteListener writeListener = client.getWriteListener();
					if (writeListener != null)
					{
						ClientResponseTracker tracker = writeListener.getLastTracker();
						if (tracker != null)
						{
							PlaylistTracker pt =(PlaylistTracker)tracker.getInfo(trackerKey);
							if (pt != null)
								lastSerial = pt.serialNumber;
						}
					}
				}
			}
			
			if (this.trackerHead != null)
			{
				PlaylistTracker tracker = this.trackerHead.previous; 
				while(tracker != null)
				{
					if (tracker.serialNumber < lastSerial)
						break;
					
					if (tracker.hasAudio)
						pendingStreams++;
					
					tracker = tracker.previous;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(FileChunk.equals(7 - 63, "") + e.toString());
		}
		
		return pendingStreams;
	}
	
	/**
	 * Runs one write pass and returns the bytes written. It returns 0 with no playlist, an empty
	 * playlist, or a player that is stopping.
	 */
	public int play(IMediaStream stream,OutputStream outputStream,AMFObj respAMFAudioObj,AMFObj respAMFVideoObj,AMFObj respAMFDataObj,long[] chunkAVStats)
	{
		int numberBytes = 0;
		
		// if there is nothing to play then we are done.
		if (this.playlist == null)
		{
			return 0;
		}
		if (this.playlist.size() <= 0)
			return 0;

		WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		if (!logger.isDebugEnabled())
			logger = null;
		
		// see if we are in the process of stopping this player
		synchronized(this.stream)
		{
			// enterReader is called before the lock is released. Every later exit leaves the pass
			// with break writePass instead of return, so leaveReader below always balances it.
			if (this.cursor.isBreakLoop() || !this.running)
				return 0;

			this.cursor.enterReader();
		}
		
		// The stream's client must be a Client. Its send chunk size sizes the write buffer for
		// this pass.
		Client client = (Client)stream.getClient(); 
		// set chunk size so writeControl knows how big to make the write buffer
		this.cursor.getWriteControl().setChunkSize(client.getSendChunkSize());
		
		// values reported in the debug log
		int lastVideoFilter = -1;
		// These keep -1 when no write happens and only feed the debug log at the end.
		long filterAdjust = -1;
		long filterDiff = -1;
		long minSeqCount = -1;
		PlaylistTracker tracker = null;
		PlaylistReaderWriteResults results = null;
		ClientWriteListener writeListener = client.getWriteListener();
		// The key includes the stream source, so trackers from several streams on one client are
		// stored apart in the write listener.
		String trackerKey = FileChunk.equals(48 - -6, "")+stream.getSrc();
		
		PlaylistNode playNode = this.playlist.get(this.nodeIndex);
		// leaving this block always releases the reader below
		writePass:
		{
			if (playNode != null)
			{
				if (this.reader == null)
				{
					// The reader is created lazily and stays open between passes until the node
					// ends, a seek changes node, or shutdown runs.
					this.reader = openReader(playNode);
				}
				if (this.reader != null)
				{
					// make sure the file is open
					if (!this.reader.isOpen())
					{
						synchronized(this.stream)
						{
							if (this.cursor.isBreakLoop() || !this.running)
							{
								break writePass;
							}

							// The cursor is reset before opening, and startPlaying is set so this
							// same pass runs the start path for the newly opened node.
							this.cursor.reset();
							String root = this.stream.getStreams().getAppInstance().getStreamStoragePath();

							try
							{
								this.reader.open(root,playNode.getName());
								this.cursor.setStartPlaying(true);
								if (!this.reader.isOpen())
								{
									// The not-found message is sent once per node, guarded by the
									// node's flag.
									if (!playNode.isSentStreamNotFound())
									{
										// not found
										numberBytes +=this.stream.sendStreamNotFound(playNode.getName());
										playNode.setSentStreamNotFound(true);
									}
								}
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.lastIndexOf("", 359 / 117)+root+""+playNode.getName()+FileChunk.equals(54 - -50, "")+e.toString());
								e.printStackTrace();
							}

							// A file that cannot be opened is finished like a completed node, so
							// playback moves on to the next node or ends the playlist.
							if (!this.reader.isOpen())
							{
								numberBytes +=finishNode(outputStream, playNode);
								break writePass;
							}
						}
					}

					// resolve out writing variables
					PlaylistWriteControl writeControl = this.cursor.getWriteControl();
					writeControl.reset();
					results = this.cursor.getWriteResults();

					FastPlaySettings fastPlaySettings = this.stream.getFastPlaySettings();
					boolean fastPlayMode = false;
					if (fastPlaySettings != null)
						fastPlayMode = true;

					// Passed to the reader's write calls; true when the node's play reset value is
					// above 1.
					boolean isSkipReset = playNode.getPlayReset() > 1;
					boolean isRewriteTimestamps = this.stream.getClient().getProtocol()==1;

					// If this is the first time through the play method, determine if the client will support bursting.
					if (this.burstCheckPending)
					{
						if (this.burstEnabled)
							this.burstCapable = this.isBurstCapable(this.stream);
						this.burstCheckPending = false;
					}

					
					// if playback needs to switch, then take care of it here.
					PlaylistSwitch playSwitch = this.pendingSwitch.getAndSet(null);
					if (playSwitch != null)
					{
						System.out.println(FileChunk.equals(-24 - -40, "")+playSwitch.toString());

						PlaylistNode switchNode = null;
						IMediaReader switchReader = null;

						switchNode = new PlaylistNode();
						switchNode.setName(playSwitch.name);
						switchNode.setStreamExt(playSwitch.streamExt);
						switchReader = createReader(switchNode, true);

						if (switchReader != null)
						{
							long lastTC = this.cursor.getLastTC();
							long lastVideoTC = this.cursor.getLastVideoTC();
							// Blank means audio has been sent but no video timecode. Switches are
							// ignored for such streams.
							boolean isBlank = lastTC > 0 && lastVideoTC <= 0;

							// Nothing has been sent yet, so the new reader simply replaces the old
							// one with no switch point.
							if (lastTC <= 0)
							{
								System.out.println(Base64.lastIndexOf("", 23 - 53));
								playNode.setName(playSwitch.name);
								playNode.setStreamExt(playSwitch.streamExt);
								if (this.reader != null)
									this.reader.close();
								this.reader = switchReader;
								switchReader = null;
							}
							else if (!isBlank)
							{
								if (logger != null) logger.debug(Base64.lastIndexOf("", 229 / 68)+lastVideoTC);

								PlaylistSeekResult seekResult = null;

								seekResult  = switchReader.seek(lastVideoTC, 2);
								if (seekResult != null)
								{
									IMediaReaderStreamPosition videoStreamPos = seekResult.getVideoStreamPos();
									if (videoStreamPos != null)
									{
										long seekTC = seekResult.getResultVideoTimecode();
										if (logger != null) logger.debug(Base64.lastIndexOf("", 53 - 31)+lastVideoTC+""+seekTC);

										// write what is left of the current stream up to the switch point
										writeControl.setMaxTC(seekTC);
										numberBytes += this.reader.writePackets(stream, outputStream, respAMFAudioObj, respAMFVideoObj, respAMFDataObj, this.cursor, writeControl,results,chunkAVStats,fastPlaySettings,isSkipReset);
										this.cursor.incSendSeqCount();

										// if there is video data and we are buffering we need to
										// tell the player to wait for the key frame.
										if (writeControl.getVideoFilter() != 7)
										{
											this.cursor.setWaitForKeyFrame(true);
										}

										if (this.cursor.isDelayedFillBuffer())
										{
											this.cursor.setDelayedFillBuffer(false);
										}

										if (logger != null) logger.debug(Base64.lastIndexOf("", 69 - 18));
										
										playNode.setName(playSwitch.name);
										playNode.setStreamExt(playSwitch.streamExt);

										if (this.reader != null)
											this.reader.close();
										this.reader = switchReader;
										switchReader = null;
										
										this.reader.setStreamPosition(videoStreamPos);
										
										this.stream.sendVODPlaySwitch(outputStream, playSwitch.name, seekTC);
										
										this.cursor.resetSampleDesc();
									}
								}
							}
						}
						
						// A switch reader that was not adopted is closed here, so it does not stay
						// open.
						if (switchReader != null)
							switchReader.close();
					}
					
					
					boolean isStreamKeyFrameSent = false;
					boolean fillBuffer = false;
					boolean sendReadPacketStop = false;
					IMediaReaderStreamPosition videoStreamPos = null;

					// see if we have data to send
					if (this.cursor.isStartPlaying())
					{
						synchronized(this.stream)
						{
							if (this.cursor.isBreakLoop() || !this.running)
							{
								break writePass;
							}

							this.cursor.setFastPlaySettings(fastPlaySettings);

							// The reset notice queued by reset(true) is sent once, on the first
							// start after the reset.
							if (this.cursor.isPlaylistReset())
							{
								numberBytes += this.stream.sendPlayReset(outputStream,playNode.getName());
								this.cursor.setPlaylistReset(false);
							}
							
							long startTC = 0;
							long playTC = 0;

							// determine if we need to reposition the stream
							int seekType = this.cursor.getSeekType();
							switch (seekType)
							{
								case PlaylistPlayer.SEEKTYPE_NONE: // seek to current position.
									// A seek is needed when the node has a play start, or when the
									// node duration reads 0. Otherwise the reader is already at
									// the file start.
									if (playNode.getPlayStart() > 0 || playNode.getDuration() == 0)
									{
										startTC = Math.round(playNode.getPlayStart());
										
										long seekApiStartTime = System.currentTimeMillis();
										PlaylistSeekResult seekResult = this.reader.seek(startTC,1);
										long seekApiEndTime = System.currentTimeMillis();
										if (seekResult != null)
										{
											IMediaReaderStreamPosition seekVideoPos = null;
											
											// Target 1 prefers the video keyframe position and its
											// timecode. Targets 3 and 4 play from the general
											// position but keep the video position so a keyframe
											// can be generated for the start.
											switch(this.cursor.getSeekTarget())
											{
												case 1:
													seekVideoPos = seekResult.getVideoStreamPos();
													if (seekVideoPos == null || !seekVideoPos.isValid())
													{
														startTC = seekResult.getResultTimecode();
														this.reader.setStreamPosition(seekResult.getStreamPos());
													}
													else
													{
														startTC = seekResult.getResultVideoTimecode();
														this.reader.setStreamPosition(seekResult.getVideoStreamPos());
													}
													
												    // if play len is not set, then we should force a keyframe send on the video if one is available 
												    videoStreamPos = null;
												    // A keyframe is forced only for nodes with no play
												    // length.
												    if (playNode.getPlayLen() == 0)
												    	videoStreamPos = seekVideoPos;
												    break;
												case 3:
													startTC = seekResult.getResultTimecode();
													videoStreamPos = seekResult.getVideoStreamPos();
													this.reader.setStreamPosition(seekResult.getStreamPos());
													break;
												case 4:
													startTC = seekResult.getResultTimecode();
													videoStreamPos = seekResult.getVideoStreamPos();
													this.reader.setStreamPosition(seekResult.getStreamPos());
													break;
												default:
													break;
											}
										}
										else
										{
											// A failed seek plays from the file start.
											startTC = 0;
											this.reader.rewind();
										}
										if (logger != null)
											logger.debug(Base64.lastIndexOf("", 60 - -36)+(seekApiEndTime-seekApiStartTime)+FileChunk.equals(39 * 63, "")+startTC);

										this.cursor.setSeekReqLocation(startTC);
										this.cursor.setSeekResLocation(startTC);
									}

									// don't allow time to go back before 0
									if ((startTC+this.cursor.getStartTCOffset()) < 0)
										startTC = -this.cursor.getStartTCOffset();
										
									this.cursor.setFillBuffer(true);
									playNode.setStartTC(startTC);

									// if there is a stop then set it on the cursor
									this.cursor.setEndTC(-1);
									if (playNode.getPlayLen() > 0)
									{
										long endTC = 0;
										if (playNode.getPlayStart() > 0)
										{
											endTC = Math.round(playNode.getPlayStart());
										}
										endTC = endTC+Math.round(playNode.getPlayLen());
										PlaylistSeekResult psr = this.reader.seek(endTC,4);
										if (psr != null)
											endTC = psr.getResultTimecode();
										this.cursor.setEndTC(endTC);
										playNode.setStopTC(endTC);
									}
									else if (playNode.getPlayLen() == 0)
									{
										sendReadPacketStop = true;
									}

									// as we switch streams we want to always send an absolute timecode on the first packets.
									this.cursor.setSendAbsVideoTC(true);
									this.cursor.setSendAbsBroadcastTC(true);
									this.cursor.setSendAbsAudioTC(true);

									this.cursor.setStartTCOffset(this.getNodeOffset(this.playlist,this.nodeIndex));

									if (fastPlaySettings != null)
									{
										fastPlaySettings.setStartTC(startTC);
										fastPlaySettings.setStartTCOffset(this.cursor.getStartTCOffset());
									}

									// A stop still pending from the previous node is sent before
									// the new start, with -1 as its time, and logged.
									if (this.pendingPlayStop)
									{
										PlaylistNode lastNode = this.cursor.getNode();
										if (lastNode != null)
										{
											numberBytes += this.stream.sendPlayStop(outputStream,-1,lastNode.getName());
											
											this.putLogNode(lastNode);
											WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream,FileChunk.equals(25 * 41, ""),"",200,lastNode.getName());
											this.clearLogNode();
											stream.notifyActionStop();
										}

										this.pendingPlayStop = false;
									}

									// send play start notification
									playTC = startTC+this.cursor.getStartTCOffset();
									numberBytes += this.stream.sendPlayStart(outputStream,playNode.getName(),!this.cursor.isFirstStream(),playTC,this.cursor.getSeekTypes());
									// Set after each start, seek or unpause message, so finishing
									// the node later sends the matching stop.
									this.pendingPlayStop = true;
									break;
									
								case PlaylistPlayer.SEEKTYPE_SEEK:
									// Uses the position seekInternal resolved and stored, clamped
									// at 0 and at a playlist time of 0.
									startTC = this.cursor.getSeekResLocation();
									videoStreamPos = this.cursor.getSeekVideoStreamPos();

									if (startTC < 0)
										startTC = 0;

									if ((startTC+this.cursor.getStartTCOffset()) < 0)
										startTC = -this.cursor.getStartTCOffset();
									
									playTC = startTC+this.cursor.getStartTCOffset();
									if (fastPlaySettings != null)
									{
										fastPlaySettings.setStartTC(startTC);
										fastPlaySettings.setStartTCOffset(this.cursor.getStartTCOffset());
									}
									numberBytes += this.stream.sendPlaySeek(outputStream,this.cursor.getSeekReqLocation(),playTC,playNode.getName(),this.cursor.getSeekTypes());
									this.pendingPlayStop = true;
									break;
									
								case PlaylistPlayer.SEEKTYPE_UNPAUSE:
									// Same position handling as SEEKTYPE_SEEK, but the client gets
									// an unpause notice.
									startTC = this.cursor.getSeekResLocation();
									videoStreamPos = this.cursor.getSeekVideoStreamPos();

									if (startTC < 0)
										startTC = 0;
									if ((startTC+this.cursor.getStartTCOffset()) < 0)
										startTC = -this.cursor.getStartTCOffset();
									
									playTC = startTC+this.cursor.getStartTCOffset();
									if (fastPlaySettings != null)
									{
										fastPlaySettings.setStartTC(startTC);
										fastPlaySettings.setStartTCOffset(this.cursor.getStartTCOffset());
									}
									numberBytes += this.stream.sendUnpauseNotify(outputStream,playTC,playNode.getName(),this.cursor.getSeekTypes());
									this.pendingPlayStop = true;
									break;

								default:
									break;
							}

							List seekTypes = this.cursor.getSeekTypes();
							// The play action and log event fire only for real starts: no recorded
							// seek types, or one of them is SEEKTYPE_NONE. Pure seeks and unpauses
							// skip them.
							if (seekTypes.size() == 0 || seekTypes.contains(new Integer(0)))
							{
								stream.notifyActionPlay(playNode.getName(), playNode.getPlayStart(), playNode.getPlayLen(), playNode.getPlayReset());
								stream.setSendPlayStopLogEvent(true);

								WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 51 * 49), new Long(startTC));
								this.putLogNode(playNode);
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream,Base64.lastIndexOf("", 71 + 108),"",200,playNode.getName());
								this.clearLogNode();
							}

							// A disconnected client ends the pass before anything else is written.
							if (!client.isConnected())
							{
								break writePass;
							}
							
							this.currentBufferA = this.defaultBufferA;
							this.currentBufferB = this.defaultBufferB;
							this.currentBufferC = this.defaultBufferC;
							// When the client set no buffer time, smaller fixed amounts replace
							// the configured defaults for this node.
							if (this.getBufferTime() <= 0)
							{
								this.currentBufferA = 1000;
								this.currentBufferB = 1000;
								this.currentBufferC = 500;
								WMSLoggerFactory.getLogger(ModuleCore.class).debug(Base64.lastIndexOf("", 3 + 30));
							}
							
							// reset stream stats
							this.cursor.setLastAudioWasZero(false);
							// The per-node cursor state is cleared so pacing, keyframe waiting,
							// codec configuration and sequence counting start fresh from startTC.
							this.cursor.resetPacketCounts();
							this.cursor.setNode(playNode);
							this.cursor.setLastAudioTC(startTC);
							this.cursor.setLastVideoTC(startTC);
							this.cursor.setLastBroadcastTC(startTC);
							this.cursor.setLastVideoFastTC(startTC);
							this.cursor.setLastTC(startTC);
							this.cursor.setStartTC(startTC);
							this.cursor.setFirstStream(false);
							this.cursor.setSeekType(PlaylistPlayer.SEEKTYPE_NONE);
							this.cursor.clearSeekTypes();
							this.cursor.setDelayedFillBuffer(false);
							this.cursor.setWaitForKeyFrame(false);
							this.cursor.setForceVideoTC(-1);
							this.cursor.setLastSendBufferTime(0);
							this.cursor.setSendSeqCount(0);
							this.cursor.setAudioSampleDesc(-1);
							this.cursor.setVideoSampleDesc(-1);
							this.cursor.setLastAudioCodecConfig(null);
							this.cursor.setLastVideoCodecConfig(null);

							this.playlistEnded = false;
							// A start tracker is created with hasAudio true and its serial is
							// remembered. Acknowledgements older than this restart are then
							// recognized, and the tracker is recorded at the end of the pass.
							tracker = this.ensureTracker(tracker,true);
							this.lastTrackerSerial = tracker.serialNumber;
							
							this.reader.startPlayback();
							
							// send current audio timecode if stream is looping or this is the first playlist stream
							if (this.cursor.isSendAbsAudioTC())
							{
								if (!fastPlayMode && this.stream.isReceiveAudio())
								{
									// make sure chunkBuffer is allocated at the current chunk size
									int chunkSize = this.cursor.getWriteControl().getChunkSize();
									this.ensureChunkBuffer(chunkSize);
		
									// build the header
									this.packetHeader[0] = 8;
									this.packetHeader[1] = 0;
									this.packetHeader[2] = (int)(startTC & 0xFFFFFFFFL);
		
									this.packetHeader[2] += this.cursor.getStartTCOffset();
									if (this.packetHeader[2] < 0)
										this.packetHeader[2] = 0;
		
									numberBytes+=StreamUtils.directOutput((byte[])null,this.packetHeader,true,stream.getSrc(),outputStream,respAMFAudioObj,this.chunkBuffer,chunkSize);
									results.incAudioPackets();
								}
								this.cursor.setLastAudioTC(startTC);
								this.cursor.setSendAbsAudioTC(false);
							}
						
							// send any metadata
							if (!fastPlayMode)
							{
								long metaDataTc = startTC+this.cursor.getStartTCOffset();
								if (metaDataTc < 0)
									metaDataTc = 0;
								numberBytes += this.sendMetadata(outputStream,chunkAVStats,respAMFDataObj,metaDataTc);
							}
							
							
							// we need to fetch back the buffer time so we can overfill it
							int sendBufferTime = 0;
							// The client buffer time is capped by the client's maximum when that
							// maximum is positive.
							synchronized(bufferLock)
							{
								sendBufferTime = this.getBufferTime();
								int maxBufTime = client.getMaximumSetBufferTime();
								if (maxBufTime > 0 && sendBufferTime > maxBufTime)
									sendBufferTime = maxBufTime;
								this.cursor.setLastSendBufferTime(sendBufferTime);
							}
							
							// if we are filling the buffer then set the maxTC on the write control.
							if (this.cursor.isFillBuffer())
							{
								writeControl.setVideoFilter(7);
								writeControl.setAudioFilter(false);

								// set the max timecode for the buffer flush, unless the stream is blank, which there is the flush and done.
								if (this.stream.isPlaying() && !sendReadPacketStop)
								{
									long metaDataTC = startTC+Math.max(sendBufferTime,this.currentBufferA);
									if (this.cursor.getEndTC() >= 0 && metaDataTC > this.cursor.getEndTC())
									{
										metaDataTC = this.cursor.getEndTC();
										if (metaDataTC > 0)
											metaDataTC -= 1;
									}
									if (metaDataTC > startTC+this.maxTimecodeWindow)
										metaDataTC = startTC+this.maxTimecodeWindow;
									writeControl.setMaxTC(metaDataTC);
								}
								else
								{
									// When paused or for a zero-length node, no timed data and no
									// audio are written. Only a forced keyframe can go out.
									writeControl.setMaxTC(0);
									writeControl.setSkipAudio(true);
								}
								
								// A seek while playing postpones the fill to the metered path,
								// which rebuilds the buffer through the delayed-fill flag, and
								// marks the client for immediate idle.
								if (seekType == SEEKTYPE_SEEK && this.stream.isPlaying())
								{
									writeControl.setMaxTC(0);
									writeControl.setSkipAudio(true);
									this.cursor.setDelayedFillBuffer(true);
									((Client)this.stream.getClient()).setImmediateIdle(true);
								}
							}
						
							fillBuffer = this.cursor.isFillBuffer();
						}
					}
					
					// Tracks whether a burst-start marker has gone out, so at most one start is
					// written before its end marker.
					boolean isIdle = false;
					if (fillBuffer)
					{
						// These anchors drive later pacing: lag = elapsed real time - elapsed
						// timecode + buffer.
						this.cursor.setRealStartTC(this.cursor.getStartTC());
						this.cursor.setRealStartTime(System.currentTimeMillis());
						lastVideoFilter = writeControl.getVideoFilter();
						
						filterAdjust = 0;
						minSeqCount = this.cursor.getSendSeqCount();
						
						long saveMaxTC = writeControl.getMaxTC();
						
						// get the pre-write stream location for the player.
						IMediaReaderStreamPosition preWriteStreamPos = this.reader.getStreamPosition();
						
						// if we are forcing a keyframe then send it here
						boolean isKeyFrameWritten = false;
						if (videoStreamPos != null ? videoStreamPos.isValid() : false)
						{
							if (!isIdle)
							{
								this.sendBurstStart(outputStream, stream);
								isIdle = true;
							}
							
							this.reader.setStreamPosition(videoStreamPos);
							writeControl.setMaxTC(0);
		
							this.cursor.setForceVideoTC(this.cursor.getStartTC());
							this.cursor.setSeekStartStreamPos(preWriteStreamPos);
							
							// write keyframe without affecting the max timecode
							numberBytes += this.reader.writeGeneratedKeyFrame(stream, outputStream, respAMFAudioObj, respAMFVideoObj, respAMFDataObj, this.cursor, writeControl,results,chunkAVStats,fastPlaySettings,isSkipReset);
							writeControl.setSkipAudio(false);
							
							// reset the reader to the current play location
							this.cursor.setSeekStartStreamPos(null);
							this.reader.setStreamPosition(preWriteStreamPos);
							writeControl.setMaxTC(saveMaxTC);
							
							// reset wait for keyframe state
							this.cursor.setWaitForKeyFrame(this.cursor.getSeekTarget() != 4);
							isKeyFrameWritten = true;
						}

						// Normal packets are written unless a keyframe went out and maxTC is 0. In
						// that case a zero-length node gets a zero-length video packet, and a
						// paused stream writes nothing more.
						if ((isKeyFrameWritten && (isKeyFrameWritten && saveMaxTC > 0)) || (!isKeyFrameWritten))
						{
							if (!isIdle)
							{
								this.sendBurstStart(outputStream, stream);
								isIdle = true;
							}

							numberBytes += this.reader.writePackets(stream, outputStream, respAMFAudioObj, respAMFVideoObj, respAMFDataObj, this.cursor, writeControl,results,chunkAVStats,fastPlaySettings,isSkipReset);
							writeControl.setSkipAudio(false);
						}
						else if (isKeyFrameWritten && sendReadPacketStop)
						{
							if (!isIdle)
							{
								this.sendBurstStart(outputStream, stream);
								isIdle = true;
							}

							numberBytes += this.reader.sendZeroLengthPacket(9, 0, false, stream, outputStream, respAMFVideoObj, this.cursor, writeControl, results, chunkAVStats,false);
						}
						
						// A delayed fill is not counted as a send, so the metered path still
						// treats the next write as the first.
						if (!this.cursor.isDelayedFillBuffer())
							this.cursor.incSendSeqCount();

						isStreamKeyFrameSent = true;
					}
					
					// see if we have data to send
					if (this.cursor.isStartPlaying())
					{
						synchronized(this.stream)
						{
							if (this.cursor.isBreakLoop() || !this.running)
							{
								break writePass;
							}
							
							// If we are paused or the node has no length then this is the point where we stop playback.
							if (isStreamKeyFrameSent && (results.getAudioPackets() == 1) && (!this.stream.isPlaying() || sendReadPacketStop))
							{
								// make sure chunkBuffer is allocated at the current chunk size
								int chunkSize = this.cursor.getWriteControl().getChunkSize();
								this.ensureChunkBuffer(chunkSize);
								
								if (!fastPlayMode && this.stream.isReceiveAudio())
								{
									this.packetHeader[0] = 8;
									this.packetHeader[1] = 0;
									this.packetHeader[2] = 0;
									numberBytes+=StreamUtils.directOutput((byte[])null,this.packetHeader,false,stream.getSrc(),outputStream,respAMFAudioObj,this.chunkBuffer,chunkSize);
								}
								
								if (results.getVideoPackets() > 0 && this.stream.isReceiveVideo())
								{
									numberBytes += this.reader.sendZeroLengthPacket(9, 0, false, stream, outputStream, respAMFVideoObj, this.cursor, writeControl, results, chunkAVStats,false);
								}
								
								// if we are actually paused we need to signal the stream is being flushed
								if (!this.stream.isPlaying())
								{
									numberBytes += stream.sendControlBytes(1,outputStream);
								}
							}
							
							this.cursor.setFillBuffer(false);
							this.cursor.setStartPlaying(false);

							// A zero-length node ends playback right away. The pending stop is
							// sent and the playlist is marked ended instead of advancing.
							if (sendReadPacketStop)
							{
								boolean sendNodePlayStop = this.pendingPlayStop;
								this.pendingPlayStop = false;

								long playTime = this.cursor.getLastTC()+this.cursor.getStartTCOffset();

								if (stream.isSendPlayStopLogEvent())
								{
									this.putLogNode(playNode);
									WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream,Base64.lastIndexOf("", 516 / 136),"",200,playNode.getName());
									this.clearLogNode();
									stream.setSendPlayStopLogEvent(false);
									stream.notifyActionStop();
								}

								if (sendNodePlayStop)
								{
									numberBytes+=this.stream.sendPlayStatus(outputStream,playTime,2,0.0,0.0);
									numberBytes +=this.stream.sendPlayStop(outputStream,playTime,playNode.getName());
								}
								this.cursor.reset();
								this.playlistEnded = true;
							}
							else if (results.isHitEnd())
							{
								numberBytes += finishNode(outputStream,playNode);
							}
						}
					}
					
					if (isStreamKeyFrameSent)
					{
						if (isIdle)
						{
							this.sendBurstEnd(outputStream, stream);
							isIdle = false;
						}
					}
					else if (!this.playlistEnded)
					{
						long sendServerLag;
						synchronized(this.stream)
						{
							if (this.cursor.isBreakLoop() || !this.running)
							{
								break writePass;
							}
							
							if (!this.stream.isPlaying())
							{
								break writePass;
							}
							
							// we need to fetch back the buffer time so we can overfill it
							int sendBufferTime = 0;
							int lastSendBufferTime = 0;
							synchronized(bufferLock)
							{
								sendBufferTime = this.getBufferTime();
								int maxBufTime = client.getMaximumSetBufferTime();
								if (maxBufTime > 0 && sendBufferTime > maxBufTime)
									sendBufferTime = maxBufTime;

								// store away the set value so we can tell if it changed
								lastSendBufferTime = this.cursor.getLastSendBufferTime();
								this.cursor.setLastSendBufferTime(sendBufferTime);
							}

							long currentTime = System.currentTimeMillis();
							int bufferSize = Math.max(this.currentBufferA, sendBufferTime);
							
							// a rebuilt or larger buffer restarts the send count
							if (this.cursor.isDelayedFillBuffer() || sendBufferTime > lastSendBufferTime)
							{
								this.cursor.setSendSeqCount(0);
							}
							
							long realTimeAdjust = currentTime-this.cursor.getRealStartTime();
							long tcAdjust = this.cursor.getLastTCAdj()-this.cursor.getStartTC();

							// Lag is how far ahead of lastTCAdj the server may write. For example,
							// 10000 ms of real time, 8000 ms of timecode sent and a 2000 ms buffer
							// give 4000.
							sendServerLag = realTimeAdjust-tcAdjust+bufferSize;
							long trackerLag = 0;
							int latestBufferTime = 0;
							int lastNetworkFilter = 7;
							boolean needsAudioFilter = false;
							boolean isSeekRequired = false;
							long lastPacketStartTC = sendServerLag-bufferSize;

							// measure how far the client is behind using the last acknowledged send tracker
							ClientResponseTracker respTracker = writeListener.getLastTracker();
							if (respTracker != null)
							{
								PlaylistTracker pt = (PlaylistTracker)respTracker.getInfo(trackerKey);
								if (pt != null)
								{
									latestBufferTime = this.trackerHead.sendBufferTime;
									PlaylistTracker prevTracker = this.trackerHead.previous;
									PlaylistTracker hasLastTracker = null;
									int streamCount = 0;
									// The acknowledged tracker predates the latest restart.
									boolean hitMiss = pt.serialNumber < this.lastTrackerSerial;
									
									// The walk from head.previous keeps the largest buffer time
									// seen and counts start trackers. It cuts the chain behind the
									// first tracker older than the acknowledged one, and on a miss
									// it picks up the restart tracker if still listed.
									while(prevTracker != null)
									{
										if (prevTracker.sendBufferTime > latestBufferTime)
											latestBufferTime = prevTracker.sendBufferTime;
										
										// drop everything older than the acknowledged tracker
										if (prevTracker.serialNumber < pt.serialNumber)
										{
											prevTracker.previous = null;
											break;
										}
										
										if (hitMiss && prevTracker.serialNumber == this.lastTrackerSerial)
											hasLastTracker = prevTracker; 
										
										if (prevTracker.hasAudio)
											streamCount++;
										
										prevTracker = prevTracker.previous;
									}
									
									if (hasLastTracker != null)
										pt = hasLastTracker;
									
									if (pt.serialNumber >= this.lastTrackerSerial)
									{
										long ptBytes = respTracker.getSent();
										long ptSize = respTracker.getSize();
										// Acknowledged timecode is interpolated by bytes: firstTC
										// 10000, lastTC 12000 and 500 of 1000 bytes sent give
										// 11000. With head lastTC 20000, buffer 3000 and B 2000,
										// trackerLag is 4000.
										long ackedTC = pt.firstTC + (pt.lastTC - pt.firstTC) * ptBytes / ptSize;
										trackerLag = this.trackerHead.lastTC - ackedTC - latestBufferTime - this.currentBufferB;
										
										// A restart is forced when two or more starts are still
										// unacknowledged, or when lag exceeds the larger of the
										// audio and top video thresholds. With the defaults, a lag
										// of 4000 forces one.
										if (streamCount >= 2 || (trackerLag > Math.max(this.filterThreshold3,this.filterThreshold2)))
										{
											isSeekRequired = true;
										}
										
										// Filtering only applies once more than one block has been
										// sent in this play run.
										if (this.cursor.getSendSeqCount() > 1)
										{
											if (trackerLag > this.filterThreshold3)
												needsAudioFilter = true;

											if (trackerLag > this.filterThreshold2)
												lastNetworkFilter = 0;
											else if (trackerLag > this.filterThreshold1)
												lastNetworkFilter = 1;
											else if (trackerLag > this.filterThreshold0)
												lastNetworkFilter = 3;
										}
									}
								}
							}

							if (this.lastVideoFilter != lastNetworkFilter)
								WMSLoggerFactory.getLogger(PlaylistPlayer.class).debug(Base64.lastIndexOf("", -9 - -55)+trackerKey+Base64.lastIndexOf("", 5 * 7)+this.lastVideoFilter+""+lastNetworkFilter+Base64.lastIndexOf("", 870 / 151)+trackerLag+Base64.lastIndexOf("", 55 - -22)+latestBufferTime);
							
							// no filtering in fastplay mode or before enough blocks have been sent
							if (fastPlayMode || this.bypassFilter || this.cursor.getSendSeqCount() < this.minSendSeqCount)
							{
								lastNetworkFilter = 7;
								needsAudioFilter = false;
							}

							// Negative receive FPS codes from the stream lower the filter: -2
							// turns no filtering into 3, and -3 turns 7 or 3 into 1 and waits for
							// a keyframe.
							int netFPS = this.stream.getReceiveVideoFPS();
							if (netFPS < -1)
							{
								if (netFPS == -2 && lastNetworkFilter == 7)
								{
									lastNetworkFilter = 3;
								}
								else if (netFPS == -3 && (lastNetworkFilter == 7 || lastNetworkFilter == 3))
								{
									lastNetworkFilter = 1;
									this.cursor.setWaitForKeyFrame(true);
								}
							}
							
							writeControl.setVideoFilter(lastNetworkFilter);
							writeControl.setAudioFilter(needsAudioFilter);
							
							// remember the filter so a change can be logged
							this.lastVideoFilter = lastNetworkFilter;
							lastVideoFilter = writeControl.getVideoFilter();
							filterAdjust = lastPacketStartTC;
							minSeqCount = this.cursor.getSendSeqCount();
							filterDiff = sendServerLag;
							
							if (this.cursor.isBreakLoop() || !this.running)
							{
								break writePass;
							}

							// With the defaults: a lag of -1500 (below -1000) skips the pass, 500
							// is raised to 2000, and 10000 is capped at the 8000 window.
							if (this.adaptiveFill)
							{
								// the server is too far ahead of the player, send nothing this pass
								if (sendServerLag < -this.currentBufferC)
								{
									break writePass;
								}
								if (sendServerLag < this.currentBufferB)
								{
									sendServerLag = this.currentBufferB;
								}
								if (isSeekRequired)
								{
									// restart the real time clock so the player can catch up
									this.cursor.setRealStartTime(currentTime-tcAdjust+bufferSize);
									break writePass;
								}
								if (sendServerLag > this.maxTimecodeWindow)
									sendServerLag = this.maxTimecodeWindow;
							}
							else
							{
								// Unmetered playback always writes a fixed currentBufferB ahead of
								// the last timecode.
								sendServerLag = this.currentBufferB;
							}
						}

						long maxTC = this.cursor.getLastTCAdj()+sendServerLag;
						boolean hitEnd = false;
						// Reaching the node's end timecode caps the write at endTC - 1 and marks
						// the node as ending once the write completes.
						if ((this.cursor.getEndTC() >= 0) && (maxTC>this.cursor.getEndTC()))
						{
							hitEnd = true;
							maxTC = this.cursor.getEndTC();
							if (maxTC > 0)
								maxTC -= 1;
						}
						writeControl.setMaxTC(maxTC);
						
						if (!isIdle)
						{
							this.sendBurstStart(outputStream, stream);
							isIdle = true;
						}
						
						long bytesWritten = this.reader.writePackets(stream, outputStream, respAMFAudioObj, respAMFVideoObj, respAMFDataObj, this.cursor, writeControl,results,chunkAVStats,fastPlaySettings,isSkipReset);

						this.sendBurstEnd(outputStream, stream);
						numberBytes += bytesWritten;
	
						this.cursor.incSendSeqCount();
						if (writeControl.getVideoFilter() != 7)
						{
							// if there is video data and we are buffering we need to
							// tell the player to wait for the key frame.
							this.cursor.setWaitForKeyFrame(true);
						}

						if (this.cursor.isDelayedFillBuffer())
						{
							this.cursor.setDelayedFillBuffer(false);
						}
						
						synchronized(this.stream)
						{
							if (!this.cursor.isBreakLoop() && this.running)
							{
								if (hitEnd)
									results.setHitEnd(true);

								if (results.isHitEnd())
								{
									// The stop timecode is recorded from the last written packet
									// when the node had none, so later duration math sees the real
									// length.
									if (writeControl.getMaxTC() != 0 && !playNode.isStopTCValid())
									{
										playNode.setStopTC(this.cursor.getLastTC());
									}
									numberBytes += finishNode(outputStream,playNode);
								}
							}
						}
					}
				}
			}
		}

		// Always reached after the labeled block, balancing enterReader.
		synchronized(this.stream)
		{
			this.cursor.leaveReader();
		}

		if (numberBytes > 0 && logger != null)
		{
			String msg = ""+Base64.lastIndexOf("", 57 * 43)+lastVideoFilter;
			msg = msg+FileChunk.equals(30 - -57, "")+filterDiff;
			msg = msg+Base64.lastIndexOf("", 601 / 133)+filterAdjust+""+this.filterThreshold0+""+this.filterThreshold1+""+this.filterThreshold2+""+this.filterThreshold3+"";
			msg = msg+FileChunk.equals(23 + 90, "")+minSeqCount+""+this.minSendSeqCount+"";
			
			logger.debug(Base64.lastIndexOf("", 39 * 43)+numberBytes+Base64.lastIndexOf("", 79 + 80)+this.cursor.getLastTC()+Base64.lastIndexOf("", -28 - 21)+(this.cursor.getLastTC()+this.cursor.getStartTCOffset()));
			logger.debug(msg);
		}
		
		if (results != null && numberBytes > 0)
		{
			// The tracker for this pass reuses the start tracker when one was made; otherwise a
			// plain one is created. It becomes the head and is attached to the listener's pending
			// tracker, so its acknowledgement later tells how much the client received.
			PlaylistTracker pt = this.ensureTracker(tracker,false);
			pt.packetCount = numberBytes;
			pt.firstTC = results.getFirstTC();
			pt.lastTC = results.getLastTC();
			pt.sendBufferTime = this.cursor.getLastSendBufferTime();
			
			pt.previous = trackerHead;
			trackerHead = pt;
			
			writeListener.getPendingTracker().putInfo(trackerKey,pt);
		}
		return numberBytes;
	}

	// seeks to a timecode
	private final void seekInternal(long timecode, int seekType)
	{
		// Seeks within the whole playlist. It refuses a seek or unpause while more start trackers
		// than maxConcurrentStreams are unacknowledged. It then finds the node holding the
		// timecode, positions the reader, and stores the result in the cursor for the next play
		// pass.
		if (this.playlist == null)
		{
			return;
		}
		if (this.playlist.size() <= 0)
			return;
		
		PlaylistNode playNode = this.playlist.get(this.nodeIndex);
		if (playNode != null)
		{
			synchronized(this.stream)
			{
				if ((seekType == SEEKTYPE_SEEK || seekType == SEEKTYPE_UNPAUSE) && maxConcurrentStreams > 0)
				{
					int concurrentStreams = this.countPendingTrackers(this.stream);
					if (concurrentStreams > maxConcurrentStreams)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.lastIndexOf("", 119 + 52)+concurrentStreams+""+maxConcurrentStreams+"", this.stream, Base64.lastIndexOf("", 62 - 2), "", 500, playNode.getName());
						return;
					}
				}
				
				long seekTC = timecode;
				
				// find out which node holds the timecode
				int playlistSize = this.playlist.size();
				if (playlistSize > 1)
				{
					long totalTC = 0;
					int targetNode = -1;
					for(int i=0 ; i<playlistSize ; i++)
					{
						long nodeLength = computeNodeDuration(this.playlist.get(i));
						if (timecode <= (totalTC + nodeLength) || i == (playlistSize-1))
						{
							seekTC = timecode - totalTC;
							targetNode = i;
							break;
						}
						totalTC += nodeLength;
					}
					
					if (this.nodeIndex != targetNode)
					{   
						// close the old reader, a new one is opened below
						if (this.reader != null)
						{
							this.reader.close();
						}
						this.reader = null;
						this.nodeIndex = targetNode;
						playNode = this.playlist.get(this.nodeIndex);
					}
				}

				if (this.reader == null)
				{
					this.reader = openReader(playNode);
				}
				if (this.reader != null)
				{
					if (!this.reader.isOpen())
					{
						String root = this.stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							this.reader.open(root,playNode.getName());
							this.cursor.setStartPlaying(true);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(FileChunk.equals(386 / 65, "")+root+""+playNode.getName()+FileChunk.equals(16 + 58, "")+e.toString());
						}
					}

					if (this.reader.isOpen())
					{
						// now resolve the start and stop positions
						this.cursor.setSeeking(true);
						// Interrupts the current write so the next pass starts from the new
						// position.
						this.cursor.setInterruptPlay();
						
						// resolve the current node to set the start offset of the seek, just
						// in case it hasn't been set yet.
						if (!playNode.isStartTCValid())
							this.computeNodeDuration(playNode);

						// The node's own start timecode is added to turn playlist-relative time
						// into file time.
						seekTC += playNode.getStartTC();
						long savedTC = seekTC;
						IMediaReaderStreamPosition videoStreamPos = null;
						
						long seekApiStartTime = System.currentTimeMillis();
						int seekVideoTarget = this.cursor.getSeekVideoTarget();
						
						// an unpause with seek target 1 always uses video seek mode 1
						if (this.cursor.getSeekTarget() == 1)
						{
							if (seekType == SEEKTYPE_UNPAUSE)
								seekVideoTarget = 1;
						}
						
						PlaylistSeekResult seekResult = this.reader.seek(seekTC,seekVideoTarget);
						long seekApiEndTime = System.currentTimeMillis();

						// we need to now set the read position on the reader so 
						// the next read will be at this position.
						if (seekResult == null)
						{
							// A failed seek plays from the file start at 0.
							savedTC = 0;
							this.reader.rewind();
						}
						else
						{
							switch(this.cursor.getSeekTarget())
							{
								case 1:
									boolean hasValidVideoPos = seekResult.getVideoStreamPos() == null ? false : seekResult.getVideoStreamPos().isValid();
									videoStreamPos = null;
									if (hasValidVideoPos)
									{
										savedTC = seekResult.getResultVideoTimecode();
										this.reader.setStreamPosition(seekResult.getVideoStreamPos());
										videoStreamPos = seekResult.getVideoStreamPos();
									}
									else
									{
										savedTC = seekResult.getResultTimecode();
										this.reader.setStreamPosition(seekResult.getStreamPos());
									}
									break;
								case 3:
									savedTC = seekResult.getResultTimecode();
									videoStreamPos = seekResult.getVideoStreamPos();
									this.reader.setStreamPosition(seekResult.getStreamPos());
									break;
								case 4:
									savedTC = seekResult.getResultTimecode();
									videoStreamPos = seekResult.getVideoStreamPos();
									this.reader.setStreamPosition(seekResult.getStreamPos());
									break;
								default:
									break;
							}
						}

						this.cursor.setSeekType(seekType);
						this.cursor.addSeekType(seekType);
						this.cursor.setSeekReqLocation(seekTC);
						this.cursor.setSeekResLocation(savedTC);
						this.cursor.setSeekVideoStreamPos(videoStreamPos);

						this.cursor.setSendAbsVideoTC(true);
						this.cursor.setSendAbsBroadcastTC(true);
						this.cursor.setSendAbsAudioTC(true);
						this.cursor.setStartPlaying(true);
						this.cursor.setFillBuffer(true);

						// The end is the cached stop timecode, or resolved and cached here from
						// playStart plus playLen with mode 4. It stays -1 when the node has no
						// play length.
						long endTC = -1;  
						if (playNode.getPlayLen() > 0)
						{
							if (playNode.getStopTC() == -1)
							{
								endTC = 0;
								if (playNode.getPlayStart() > 0)
								{
									endTC = Math.round(playNode.getPlayStart());
								}
								endTC = endTC+Math.round(playNode.getPlayLen());
								PlaylistSeekResult psr = this.reader.seek(endTC,4);
								if (psr != null)
									endTC = psr.getResultTimecode();
								playNode.setStopTC(endTC);
							}
							else
							{
								endTC = playNode.getStopTC();
							}
						}
						this.cursor.setEndTC(endTC);
						// The node offset is recomputed, since a seek may have moved to another
						// node.
						this.cursor.setStartTCOffset(this.getNodeOffset(this.playlist,this.nodeIndex));

						this.cursor.setSeeking(false);
						WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(49 + 105, ""), new Long(savedTC));
						
						if (seekType == SEEKTYPE_UNPAUSE)
						{
							// An unpause re-arms the stop log event that pause did not clear.
							this.stream.setSendPlayStopLogEvent(true);

							this.putLogNode(playNode);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream,FileChunk.equals(-37 - 10, ""),"",200,playNode.getName());
							this.clearLogNode();
						}
						else
						{
							this.putLogNode(playNode);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream,FileChunk.equals(486 / 116, ""),"",200,playNode.getName());
							this.clearLogNode();
						}

					}
				}
			}
		}
	}

	/**
	 * Seeks by playlist time. The actual position is applied on the next play pass.
	 */
	public void seek(long seekTC)
	{
		this.seekInternal(seekTC,SEEKTYPE_SEEK);
	}
	
	public void pauseRaw(int state, long timecode)
	{
		// Do Nothing
	}

	public void pause(int state, long timecode)
	{
		synchronized(this.stream)
		{
			boolean isPause = false;
			// State -1 toggles the current playing state, 1 pauses, and any other value unpauses.
			if (state == -1)
			{
				isPause = this.stream.isPlaying();
			}
			else
			{
				isPause = (state == 1);
			}

			this.stream.setIsPlaying(!isPause);

			if (isPause)
			{
				PlaylistNode playNode = this.playlist.get(this.nodeIndex);
				this.stream.sendPauseNotify(timecode,playNode == null ? this.stream.getName() : playNode.getName());
				if (playNode != null)
					this.putLogNode(playNode);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream,FileChunk.equals(108 + 51, ""),"",200,playNode == null ? stream.getName() : playNode.getName());
				if (playNode != null)
					this.clearLogNode();
			}
			else
			{
				// An unpause is a seek to the given timecode. The monitor is reentrant, so
				// seekInternal can take it again.
				this.seekInternal(timecode, SEEKTYPE_UNPAUSE);
			}
		}
	}

	public boolean play()
	{
		// True for a non-empty playlist. Nothing is started here.
		return this.playlist.size() > 0;
	}

	/**
	 * Set the buffer time on the outgoing stream. 
	 */
	public void setBufferTime(int seconds)
	{
		// Stored under bufferLock. Each play pass reads it to size the buffer fill and the lag,
		// capped by the client maximum.
		synchronized(this.bufferLock)
		{
			this.bufferTime = seconds;
		}
	}
	
	public int getBufferTime()
	{
		return this.getBufferTime(false);
	}

	/**
	 * Return the buffer time on the outgoing stream. 
	 *
	 * @return current buffer time
	 */
	public int getBufferTime(boolean isLocked)
	{
		// Takes bufferLock whatever the argument is.
		int result = 0;
		synchronized(bufferLock)
		{
			result = this.bufferTime;
		}
		
		return result;
	}

	public void interruptPlay()
	{
		synchronized(stream)
		{
			this.cursor.setInterruptPlay();
		}
	}

	public void startPlay()
	{
		synchronized(this.stream)
		{
			// A fresh start from the current node. Throttling is taken from the stream's player,
			// which must be a MediaStreamFilePlay, and decides whether metered pacing is used.
			this.cursor.setSeekType(SEEKTYPE_NONE);
			this.cursor.addSeekType(SEEKTYPE_NONE);
			this.cursor.setStartPlaying(true);
			this.cursor.setFillBuffer(true);
			this.adaptiveFill = ((MediaStreamFilePlay)this.stream.getPlayer()).isThrottled();
		}
	}

	public void switchPlay()
	{
	}
	
	public double length()
	{
		// Returns the current node's duration in seconds, converted from the reader's
		// milliseconds. It returns 0 when stopping or when the file cannot open. A reader opened
		// here stays for later play passes.
		double duration = 0;
		PlaylistNode playNode = this.playlist.get(this.nodeIndex);
		if (playNode != null)
		{
			if (this.reader == null)
			{
				this.reader = openReader(playNode);
			}
			if (this.reader != null)
			{
				// make sure the file is open
				if (!this.reader.isOpen())
				{
					synchronized(this.stream)
					{
						if ((this.cursor.isBreakLoop() || !this.running))
						{
							return duration;
						}
						String root = this.stream.getStreams().getAppInstance().getStreamStoragePath();

						try
						{
							this.reader.open(root,playNode.getName());
						}
						catch(Exception e)
						{}
					}
				}
				if (this.reader.isOpen())
				{
					String root = this.stream.getStreams().getAppInstance().getStreamStoragePath();
					duration = this.reader.getDuration() / 1000.0d;
				
				}
			}
		}

		return duration;
	}
	
	public long size()
	{
		// Same lazy open as length(), but returns the reader's length. It returns 0 when stopping
		// or when the file is unavailable.
		long fileSize = 0;
		PlaylistNode playNode = this.playlist.get(this.nodeIndex);
		if (playNode != null)
		{
			if (this.reader == null)
			{
				this.reader = openReader(playNode);
			}
			if (this.reader != null)
			{
				// make sure the file is open
				if (!this.reader.isOpen())
				{
					synchronized(this.stream)
					{
						if ((this.cursor.isBreakLoop() || !this.running))
						{
							return fileSize;
						}
						String root = this.stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							this.reader.open(root,playNode.getName());
						}
						catch(Exception e)
						{}
					}
				}
				if (this.reader.isOpen())
				{
					String root = this.stream.getStreams().getAppInstance().getStreamStoragePath();
					fileSize = this.reader.getLength();
				
				}
			}
		}

		return fileSize;
	}

	public void updateLoggingValues()
	{
		// Fills the global log values for the node being logged, or the current node when none is
		// stored: path, extension, size, duration in seconds, names, query string and a full name
		// built from the client URI, node name and extension.
		PlaylistNode playNode = this.getLogNode();
		if (playNode != null)
		{
			if (this.reader == null)
			{
				this.reader = openReader(playNode);
			}
			if (this.reader != null)
			{
				// make sure the file is open
				if (!this.reader.isOpen())
				{
					synchronized(this.stream)
					{
						if ((this.cursor.isBreakLoop() || !this.running))
						{
							return;
						}
						String root = this.stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							this.reader.open(root,playNode.getName());
						}
						catch(Exception e)
						{}
					}
				}
				if (this.reader.isOpen())
				{
					String root = this.stream.getStreams().getAppInstance().getStreamStoragePath();
					
					WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 904 / 223),reader.getPath());
					WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(350 / 87, ""), this.reader.getMediaExtension());
					WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", -60 - 8), new Long(this.reader.getLength()));
					WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(763 / 187, ""), new Double(this.reader.getDuration() / 1000.0d));
					
					WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 5 + 79),playNode.getName());
					
					if (WMSLoggerFactory.getGlobalLogValue(Base64.lastIndexOf("", 249 / 44)) != null)
						WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 7 - -56), WMSLoggerFactory.getGlobalLogValue(""));
					else
						WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(1159 / 248, ""),playNode.getName());
					
					// put in a default time if not already set
					if (!WMSLoggerFactory.isGlobalLogValueSet(FileChunk.equals(-36 - -55, "")))
						WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(5 * 17, ""),new Long(this.cursor.getLastTC()));
					
					String fullName = this.stream.getClient().getUri();
					fullName += ""+playNode.getName();
					fullName += ""+this.reader.getMediaExtension();
					WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", -66 - 29),fullName);
					
					
					String queryStr = playNode.getQueryStr();
					// An empty query string removes both query entries, so a previous node's query
					// is not logged again.
					if (queryStr.length() > 0)
					{
						WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 1467 / 225), queryStr);
						WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(49 * 37, ""), queryStr);
						fullName += ""+queryStr;
					}
					else
					{
						WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(923 / 194, ""));
						WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 42 - 23));
					}
					
					WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 42 + 22),fullName);
				}
			}
		}	
	}

	public int getSeekTarget()
	{
		return this.cursor.getSeekTarget();
	}
	
	/**
	 * Closes a still-open reader when the player is collected, ignoring close errors.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		try { if (this.reader != null) this.reader.close(); } catch(Exception e) { }
		this.reader = null;
		super.finalize();
	}
	
}
