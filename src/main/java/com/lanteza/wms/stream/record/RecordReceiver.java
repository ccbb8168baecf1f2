/*
 * Assembles audio, video and data packets that arrive in pieces, buffers them per track, and hands
 * them in time-sliced batches to a background record writer. Each addXxxData call fills a
 * ByteBuffer until the declared packet size is reached; the flushXxx method then stores the packet
 * with its timestamp (the absolute value for the track's first packet, a delta after that) and
 * calls dispatchPackets. dispatchPackets tracks each track's running time and fixes a chunk
 * window. When audio and video have both passed the window end, it detaches the lists, moves
 * packets past the end into fresh lists, and queues the rest on a single-thread executor. publish
 * must run last: it sends the remainder, waits for the writer, records the duration and resets all
 * state.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;
import com.lanteza.wms.stream.live.LiveReceiver;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RecordReceiver {
	/**
	 * Minimum batch length in milliseconds; dispatchPackets uses the larger of this and the
	 * stream's buffer time.
	 */
	public static final int RECORD_CHUNKTIME = 5000;
	/*
	 * Variables for the RECORD portion
	 */
	IMediaStream stream = null;

	/**
	 * Packet currently being assembled for each track; null between packets, and allocated at the
	 * full packet size on the first chunk.
	 */
	private ByteBuffer audioBuffer = null;
	private ByteBuffer videoBuffer = null;
	private ByteBuffer dataBuffer = null;
	/**
	 * Parallel lists: entry i of each buffer list pairs with entry i of the matching timestamp
	 * list (and, for data, of dataTypes). They are replaced, not cleared, when a batch is handed
	 * off, because the writer keeps the old lists.
	 */
	private List audioBuffers = new ArrayList();
	private List videoBuffers = new ArrayList();
	private List dataBuffers = new ArrayList();
	private List audioTimestamps = new ArrayList();
	private List videoTimestamps = new ArrayList();
	private List dataTimestamps = new ArrayList();
	private List dataTypes = new ArrayList();
	/**
	 * Absolute timestamp of the last flushed packet per track, used to turn the next timestamp
	 * into a delta; -1 means none yet.
	 */
	private long lastAudioTs = -1;
	private long lastVideoTs = -1;
	private long lastDataTs = -1;
	/**
	 * Running sum of stored timestamps per track, so it equals the latest absolute timestamp. For
	 * example, packets at 1000, 1040 and 1080 store 1000, 40 and 40, and the sum reaches 1080.
	 */
	private long audioTime = -1;
	private long firstAudioTs = -1;
	private long videoTime = -1;
	private long dataTime = -1;
	private long firstVideoTs = -1;
	private long firstDataTs = -1;
	private int audioCount = 0;
	private int videoCount = 0;
	private int dataCount = 0;

	/**
	 * Start of the current chunk window; it stays -1 until set in dispatchPackets and then
	 * advances by chunkTime after each batch.
	 */
	private long startTs = -1;
	/**
	 * Smallest first timestamp among the tracks that had packets when the first batch was cut; it
	 * is added to stored values when choosing which packets spill into the next batch.
	 */
	private long baseTs = -1;
	
	/**
	 * The adjusted flags record whether a track's first stored timestamp has had tsOffset
	 * subtracted. That happens at most once per track, on the first batch or on the first later
	 * batch that has packets for the track.
	 */
	private boolean firstBatch = true;
	private boolean audioAdjusted = false;
	private boolean videoAdjusted = false;
	private boolean dataAdjusted = false;
	private long tsOffset = 0;
	private long duration = 0;

	/**
	 * Created lazily with one core and one maximum thread and an unbounded queue, so writer runs
	 * execute one at a time in submission order.
	 */
	private ThreadPoolExecutor executor = null;
	private MediaStreamRecordWriter recordWriter = null;
	private IMediaWriter mediaWriter = null;
	/**
	 * recording gates whether flushed packets are kept at all; publishing gates whether
	 * dispatchPackets may cut batches.
	 */
	private boolean recording = true;
	private boolean publishing = false;
	private boolean versionFile = false;
	private boolean waitForVideoKeyFrame = false;

	/**
	 * Guards the two codec ids, which packet assembly writes and the public getters and setters
	 * read.
	 */
	private Object codecLock = new Object();
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	
	public RecordReceiver(IMediaStream stream)
	{
		this.stream = stream;
	}

	private final ThreadPoolExecutor getExecutor()
	{
		if (executor == null)
		{
			executor = new ThreadPoolExecutor(1, 1, 3000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
		}
		return executor;
	}

	private final void shutdownExecutor()
	{
		if (executor != null)
		{
			try
			{
				executor.shutdown();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.equals(31 * 43, "") + e.toString());
			}
		}
		executor = null;
	}


	private final IMediaWriter createWriter(IMediaStream stream)
	{
		String ext = stream.getExt().toLowerCase();

		// The writer type is chosen from the virtual host's registered media writers by the
		// stream's lowercased extension.
		IMediaWriter mediaWriter = MediaWriterFactory.getInstance(stream.getStreams().getVHost().getMediaWriters(), ext, stream);

		mediaWriter.setVersionFile(versionFile);
		mediaWriter.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
		return mediaWriter;
	}


	public void init()
	{
		recording = true;
	}

	public void startPublishing()
	{
		// A finished publish leaves recording false, so a new publish first clears the lists and
		// counters left from before.
		if (recording == false)
			resetRecord();

		recording = true;
		publishing = true;
	}

	public void stopPublishing()
	{
	}

	/**
	 * Leaves the partly assembled packet buffers, the codec ids, duration, recording and
	 * publishing unchanged; callers set the flags themselves.
	 */
	public void resetRecord()
	{
		audioBuffers = new ArrayList();
		videoBuffers = new ArrayList();
		dataBuffers = new ArrayList();
		audioTimestamps = new ArrayList();
		videoTimestamps = new ArrayList();
		dataTimestamps = new ArrayList();
		dataTypes = new ArrayList();
		lastAudioTs = -1;
		lastVideoTs = -1;
		lastDataTs = -1;
		audioTime = -1;
		firstAudioTs = -1;
		videoTime = -1;
		dataTime = -1;
		firstVideoTs = -1;
		firstDataTs = -1;
		audioCount = 0;
		videoCount = 0;
		dataCount = 0;

		startTs = -1;
		baseTs = -1;
		
		firstBatch = true;
		audioAdjusted = false;
		videoAdjusted = false;
		dataAdjusted = false;
		tsOffset = 0;
		// Nulling the writers makes the next ensureWriter call build a new pair for the next
		// recording.
		mediaWriter = null;
		recordWriter = null;
	}

	//called by addVideoData, addDataData, addAudioData, publish
	private final void ensureWriter(){
		// Lazy creation: if createWriter throws, mediaWriter stays null and the next call tries
		// again; recordWriter and duration change only on success.
		if (mediaWriter != null){
			return;
		}

		try{
			mediaWriter = createWriter(stream);
			recordWriter = new MediaStreamRecordWriter(stream, mediaWriter);
			duration = 0;
		}
		catch (Exception e){
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.lastIndexOf("", 20 - 54) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Called at the start of a new video packet; any half-filled buffer from an earlier packet is
	 * discarded with a warning so bytes never mix across packets.
	 */
	public void startVideoPacket()
	{
		if (videoBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.equals(62 + 93, ""));
			videoBuffer = null;
		}
	}

	/**
	 * size is the full packet length and length the bytes in this chunk; the packet is flushed
	 * once the total reaches size. A chunk larger than the space left throws
	 * BufferOverflowException, which the catch below logs.
	 */
	public void addVideoData(byte[] inBytes, int offset, int length, int size, long timestamp){
		ensureWriter();

		try{
			if (videoBuffer == null)
			{
				videoBuffer = ByteBuffer.allocate(size);
			}
			videoBuffer.put(inBytes, offset, length);
			if (videoBuffer.position() == size)
			{
				if (size > 0){
					// The low four bits of the first byte are stored as the video codec id; for
					// example, a first byte of 0x17 gives 7.
					int videoCodecId = videoBuffer.get(0) & 0x0f;
					synchronized(codecLock) {
						this.videoCodecId = videoCodecId;
					}
				}
				
				flushVideo(timestamp);
			}
		}
		catch (Exception e){
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.equals(21 * 25, "") + e.toString());
			e.printStackTrace();
		}
	}

	public void startDataPacket()
	{
		if (dataBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.equals(79 + 126, ""));
			dataBuffer = null;
		}
	}


	/**
	 * Data packets are assembled like video, but some are parsed as AMF and forwarded to the
	 * writer as metadata instead of being recorded.
	 */
	public void addDataData(byte[] inBytes, int offset, int length, int size, long timestamp){
		ensureWriter();

		try{
			if (dataBuffer == null){
				dataBuffer = ByteBuffer.allocate(size);
			}
			dataBuffer.put(inBytes, offset, length);
			if (dataBuffer.position() == size){
				boolean flush = true;
				try{
					// After flip the position is 0; array() returns the whole backing array, whose
					// length equals size because the buffer was allocated at that size.
					dataBuffer.flip();
					byte[] data = dataBuffer.array();
					if (data != null && data.length > 0){
						int dataStart = 0;
						// A single leading zero byte is skipped before AMF parsing.
						if (data[0] == 0)
							dataStart++;

						AMFDataList dataList = new AMFDataList(data, dataStart, data.length - dataStart);
						// metadata packets are passed to the writer instead of being recorded
						if (dataList.size() >= 3
								&& (dataList.get(0).getType() == 2 && dataList.get(1).getType() == 2)){
							String key1 = dataList.getString(0);
							String key2 = dataList.getString(1);
							if (key1.equals(FileChunk.equals(566 / 161, "")) && key2.equals(FileChunk.equals(463 / 104, ""))){
								flush = false;
								// AMF type 3 is an object and type 8 a mixed array; both are
								// walked key by key into mediaWriter.putMetaData. Any other third
								// value is dropped, though the packet is still not recorded.
								if (dataList.get(2).getType() == 3){
									AMFDataObj objData = (AMFDataObj) dataList.get(2);
									Iterator<?> props = objData.getKeys().iterator();
									while (props.hasNext()){
										String propName = (String) props.next();
										AMFData propValue = objData.get(propName);
										if (mediaWriter != null)
											mediaWriter.putMetaData(propName, propValue);
									}
								}
								else if (dataList.get(2).getType() == 8){
									AMFDataMixedArray objData = (AMFDataMixedArray) dataList.get(2);
									Iterator<?> props = objData.getKeys().iterator();
									while (props.hasNext()){
										String propName = (String) props.next();
										AMFData propValue = objData.get(propName);
										if (mediaWriter != null)
											mediaWriter.putMetaData(propName, propValue);
									}
								}
							}
						}
					}
				}
				catch (Exception e){
					// If parsing fails before flush is cleared, the packet is recorded as ordinary
					// data.
					WMSLoggerFactory.getLogger(LiveReceiver.class).warn(FileChunk.equals(742 / 135, "") + e.toString());
				}

				// A matched metadata packet is discarded here, so it never reaches the data lists.
				if (flush)
					flushData(timestamp, stream.getDataType());
				else
					dataBuffer = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.lastIndexOf("", 7 * 25) + e.toString());
			e.printStackTrace();
		}
	}

	public void startAudioPacket()
	{
		if (audioBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.equals(-92 + 118, ""));
			audioBuffer = null;
		}
	}

	public void addAudioData(byte[] inBytes, int offset, int length, int size, long timestamp){
		ensureWriter();

		try{
			if (audioBuffer == null)
			{
				audioBuffer = ByteBuffer.allocate(size);
			}
			// A zero-length chunk is skipped. With size 0 the empty packet flushes at once and the
			// codec id is left unchanged.
			if (length > 0)
				audioBuffer.put(inBytes, offset, length);

			if (audioBuffer.position() == size)
			{
				if (size > 0){
					// The high four bits become the audio codec id. The mask undoes sign
					// extension: byte 0xAF shifts to 0xFFFFFFFA and masks to 10.
					int audioCodecId = (audioBuffer.get(0) >> 4) & 0x0f;
					synchronized(codecLock) {
						this.audioCodecId = audioCodecId;
					}
				}
				
				flushAudio(timestamp);
			}
		}
		catch (Exception e){
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.lastIndexOf("", -50 + 124) + e.toString());
			e.printStackTrace();
		}
	}


	/**
	 * Timestamps go in as deltas except the first, which stays absolute. When recording is false,
	 * lastVideoTs still advances but the packet is dropped.
	 */
	private final void flushVideo(long timestamp){
		boolean zeroBasedTs = lastVideoTs == -1;
		long videoDelta = lastVideoTs == -1 ? 0 : timestamp - lastVideoTs;
		long len = zeroBasedTs ? timestamp : videoDelta;
		lastVideoTs = timestamp;

		if (recording)
		{
			videoBuffer.rewind();
			videoBuffers.add(videoBuffer);
			videoTimestamps.add(new Long(len));
			// Only the video argument is non-negative, which tells dispatchPackets which track to
			// count. A negative delta, from a timestamp going backwards, matches no branch there,
			// so the packet is listed but its time is not added.
			dispatchPackets(-1, len, -1);
		}
		videoBuffer = null;
	}


	private final void flushData(long timestamp, int dataType){
		boolean zeroBasedTs = lastDataTs == -1;
		long dataDelta = lastDataTs == -1 ? 0 : timestamp - lastDataTs;
		long len = zeroBasedTs ? timestamp : dataDelta;
		lastDataTs = timestamp;
		if (recording){
			dataBuffer.rewind();
			dataBuffers.add(dataBuffer);
			dataTimestamps.add(new Long(len));
			dataTypes.add(new Integer(dataType));
			dispatchPackets(-1, -1, len);
		}
		dataBuffer = null;
	}


	private final void flushAudio(long timestamp){
		// compute timestamp delta
		boolean zeroBasedTs = lastAudioTs == -1;
		long audioDelta = lastAudioTs == -1 ? 0 : timestamp - lastAudioTs;
		long len = zeroBasedTs ? timestamp : audioDelta;
		lastAudioTs = timestamp;

		if (recording){
			audioBuffer.rewind();
			audioBuffers.add(audioBuffer);
			audioTimestamps.add(new Long(len));
			dispatchPackets(len, -1, -1);
		}
		audioBuffer = null;
	}

	// hands a chunk of buffered packets to the record writer once enough time has been collected
	private final void dispatchPackets(long audioTs, long videoTs, long dataTs){
		ensureWriter();

		// For example, a buffer time of 3000 gives a chunk of 5000, and 8000 gives 8000.
		int chunkTime = Math.max(RECORD_CHUNKTIME, stream.getBufferTime());
		if (audioTs >= 0)
		{
			audioCount++;
			if (firstAudioTs == -1){
				firstAudioTs = audioTs;
				audioTime = audioTs;
			}
			else
				audioTime += audioTs;
		}
		else if (videoTs >= 0){
			videoCount++;
			if (firstVideoTs == -1){
				firstVideoTs = videoTs;
				videoTime = videoTs;
			}
			else
				videoTime += videoTs;
		}
		else if (dataTs >= 0)
		{
			dataCount++;
			if (firstDataTs == -1)
			{
				firstDataTs = dataTs;
				dataTime = dataTs;
			}
			else
				dataTime += dataTs;
		}

		// Once every track has a packet, the window starts at the earliest first timestamp of the
		// three.
		if (startTs == -1 && audioCount > 0 && videoCount > 0 && dataCount > 0)
		{
			startTs = Math.min(Math.min(firstAudioTs, firstVideoTs), firstDataTs);
		}
		// Before that, a single track can start the window once it runs more than one chunk past
		// its own first packet. Audio is checked first, then video, then data, so the earliest
		// track present decides.
		if (startTs == -1)
		{
			if (audioCount > 0)
			{
				if (audioTime > (firstAudioTs + chunkTime))
					startTs = firstAudioTs;
			}
			else if (videoCount > 0)
			{
				if (videoTime > (firstVideoTs + chunkTime))
					startTs = firstVideoTs;
			}
			else if (dataCount > 0)
			{
				if (dataTime > (firstDataTs + chunkTime))
					startTs = firstDataTs;
			}
		}

		// Packets are still buffered while not publishing or before the window is set, but no
		// batch is cut.
		if (!publishing || startTs < 0)
			return;

		long audioTimeLoc = audioCount > 0 ? audioTime : Long.MAX_VALUE;
		long videoTimeLoc = videoCount > 0 ? videoTime : Long.MAX_VALUE;
		long dataTimeLoc = dataCount > 0 ? dataTime : Long.MAX_VALUE;
		// A track with no packets counts as Long.MAX_VALUE. The batch waits for audio and video
		// both to reach the window end; data time is never part of the test. With startTs 1000 and
		// chunk 5000, audio at 6020 and video at 5990 wait, and the batch is cut when video
		// reaches 6000.
		if (Math.min(audioTimeLoc, videoTimeLoc) >= (startTs + chunkTime))
		{
			int audioSize = audioTimestamps.size();
			int videoSize = videoTimestamps.size();
			int dataSize = dataTimestamps.size();
			if (firstBatch)
			{
				long videoBase = videoCount > 0 ? firstVideoTs : Long.MAX_VALUE;
				long audioBase = audioCount > 0 ? firstAudioTs : Long.MAX_VALUE;
				long dataBase = dataCount > 0 ? firstDataTs : Long.MAX_VALUE;
				baseTs = Math.min(audioBase, Math.min(videoBase, dataBase));
				// FLVUtils.adjustFirstPacketTCs receives all three lists and returns the offset
				// kept in tsOffset. Tracks with packets now count as adjusted; the rest get the
				// same offset subtracted when their first packet arrives in a later batch.
				tsOffset = FLVUtils.adjustFirstPacketTCs(audioTimestamps, videoTimestamps, dataTimestamps);
				audioAdjusted = audioSize > 0;
				videoAdjusted = videoSize > 0;
				dataAdjusted = dataSize > 0;
			}

			if (!audioAdjusted && audioSize > 0){
				long val = ((Long) audioTimestamps.get(0)).longValue();
				audioTimestamps.set(0, new Long(val - tsOffset));
				audioAdjusted = true;
			}


			if (!videoAdjusted && videoSize > 0){
				long val = ((Long) videoTimestamps.get(0)).longValue();
				videoTimestamps.set(0, new Long(val - tsOffset));
				videoAdjusted = true;
			}

			if (!dataAdjusted && dataSize > 0){
				long val = ((Long) dataTimestamps.get(0)).longValue();
				dataTimestamps.set(0, new Long(val - tsOffset));
				dataAdjusted = true;
			}


			// The full lists are detached as the outgoing batch before trimming, and fresh lists
			// take their place for the packets that follow.
			List curAudioBuffers = audioBuffers;
			List curVideoBuffers = videoBuffers;
			List curDataBuffers = dataBuffers;
			List curAudioTimestamps = audioTimestamps;
			List curVideoTimestamps = videoTimestamps;
			List curDataTimestamps = dataTimestamps;
			List curDataTypes = dataTypes;

			audioBuffers = new ArrayList();
			videoBuffers = new ArrayList();
			dataBuffers = new ArrayList();
			audioTimestamps = new ArrayList();
			videoTimestamps = new ArrayList();
			dataTimestamps = new ArrayList();
			dataTypes = new ArrayList();

			Object object1 = null;
			Object object2 = null;
			Object object3 = null;

			ListIterator iter = curAudioTimestamps.listIterator(curAudioTimestamps.size());
			ListIterator abiter = curAudioBuffers.listIterator(curAudioBuffers.size());
			while (iter.hasPrevious() && abiter.hasPrevious()){//move packets past the target chunk end to the next batch
				object2 = iter.previous();
				object1 = abiter.previous();
				// Packets are taken from the end, and each one at or past the window end is
				// prepended to the fresh lists, which keeps the order. The walk stops at the first
				// packet below the end.
				if (baseTs + ((Long) object2).longValue() >= startTs + chunkTime){
					audioTimestamps.add(0, object2);
					audioBuffers.add(0, object1);
					iter.remove();
					abiter.remove();
				}
				else
					break;
			}

			iter = curVideoTimestamps.listIterator(curVideoTimestamps.size());
			abiter = curVideoBuffers.listIterator(curVideoBuffers.size());
			while (iter.hasPrevious() && abiter.hasPrevious()){
				object2 = iter.previous();
				object1 = abiter.previous();
				if (baseTs + ((Long) object2).longValue() >= startTs + chunkTime){
					videoTimestamps.add(0, object2);
					videoBuffers.add(0, object1);
					iter.remove();
					abiter.remove();
				}
				else
					break;
			}

			iter = curDataTimestamps.listIterator(curDataTimestamps.size());
			ListIterator typeIter = curDataTypes.listIterator(curDataTypes.size());
			abiter = curDataBuffers.listIterator(curDataBuffers.size());
			while (iter.hasPrevious() && abiter.hasPrevious() && typeIter.hasPrevious()){
				object2 = iter.previous();
				object3 = typeIter.previous();
				object1 = abiter.previous();
				if (baseTs + ((Long) object2).longValue() >= startTs + chunkTime){
					dataTimestamps.add(0, object2);
					dataTypes.add(0, object3);
					dataBuffers.add(0, object1);
					iter.remove();
					abiter.remove();
				}
				else
					break;
			}

			// The batch is added under the writer's monitor. The writer is submitted to the
			// executor only when not already running, so one run handles everything queued.
			if (recordWriter != null){
				synchronized (recordWriter){
					recordWriter.add(curAudioBuffers, curVideoBuffers, curDataBuffers, curAudioTimestamps, curVideoTimestamps, curDataTimestamps, curDataTypes, firstBatch, false);

					if (!recordWriter.isRunning())
					{
						recordWriter.setRunning(true);
						getExecutor().execute(recordWriter);
					}
				}
			}
			// The next batch is cut when audio and video pass the following window, for example
			// 11000 after 6000.
			firstBatch = false;
			startTs += chunkTime;
		}
	}

	/**
	 * Returns how many bytes the packet still needs. With size 1000 and 600 received, it returns
	 * 400; with no packet in progress, it returns size.
	 */
	public int getAudioMissing(int size){
		int length = size;
		if (audioBuffer != null){
			length -= audioBuffer.position();
		}
		return length;
	}

	public int getVideoMissing(int size){
		int length = size;
		if (videoBuffer != null){
			length -= videoBuffer.position();
		}
		return length;
	}

	public int getDataMissing(int size){
		int length = size;
		if (dataBuffer != null){
			length -= dataBuffer.position();
		}
		return length;
	}

	/**
	 * Ends the recording. It sends all buffered packets as the last batch, blocks until the writer
	 * finishes, and stores its duration. The finally block clears recording, publishing and all
	 * buffered state even on early return or failure.
	 */
	public void publish(){
		try {
			// Nothing is written when recording has already stopped or no packet was ever counted.
			if (!recording || (videoCount + audioCount + dataCount) <= 0)
			{
				return;
			}

			ensureWriter();

			if (recordWriter != null){
				synchronized (recordWriter){
					int audioSize = audioTimestamps.size();
					int videoSize = videoTimestamps.size();
					int dataSize = dataTimestamps.size();
					// If no earlier batch was cut, the first-batch offset work is done here, as in
					// dispatchPackets, before the final add.
					if (firstBatch && audioSize + videoSize + dataSize > 0){
						long videoBase = videoCount > 0 ? firstVideoTs : Long.MAX_VALUE;
						long audioBase = audioCount > 0 ? firstAudioTs : Long.MAX_VALUE;
						long dataBase = dataCount > 0 ? firstDataTs : Long.MAX_VALUE;
						baseTs = Math.min(audioBase, Math.min(videoBase, dataBase));
						tsOffset = FLVUtils.adjustFirstPacketTCs(audioTimestamps, videoTimestamps, dataTimestamps);
						audioAdjusted = audioSize > 0;
						videoAdjusted = videoSize > 0;
						dataAdjusted = dataSize > 0;
					}

					if (!audioAdjusted && audioSize > 0){
						long val = ((Long) audioTimestamps.get(0)).longValue();
						audioTimestamps.set(0, new Long(val - tsOffset));
						audioAdjusted = true;
					}

					if (!videoAdjusted && videoSize > 0){
						long val = ((Long) videoTimestamps.get(0)).longValue();
						videoTimestamps.set(0, new Long(val - tsOffset));
						videoAdjusted = true;
					}

					if (!dataAdjusted && dataSize > 0){
						long val = ((Long) dataTimestamps.get(0)).longValue();
						dataTimestamps.set(0, new Long(val - tsOffset));
						dataAdjusted = true;
					}

					// The last argument marks this add as the final one, unlike the false passed
					// from dispatchPackets.
					recordWriter.add(audioBuffers, videoBuffers, dataBuffers, audioTimestamps, videoTimestamps, dataTimestamps, dataTypes, firstBatch, true);
					if (!recordWriter.isRunning()){
						recordWriter.setRunning(true);
						getExecutor().execute(recordWriter);
					}
				}

				// wait for recorder to finish
				synchronized (recordWriter){
					// Waits on the writer's monitor only while it reports running. Checking inside
					// the monitor means the wait starts only after any add above has finished.
					if (recordWriter.isRunning()){
						recordWriter.wait();
					}
				}
				// The executor is shut down only after the wait, so the writer's queued work is
				// not cut off.
				this.shutdownExecutor();
				this.duration = recordWriter.getDuration();
			}
		}
		catch (Exception e){
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.equals(23 * 43, "") + e.toString());
			e.printStackTrace();
		}
		finally{
			recording = false;
			publishing = false;
			resetRecord();
		}
	}


	public long getDuration()
	{
		return duration;
	}


	public void setDuration(long duration){
		this.duration = duration;
	}

	/**
	 * If the global log value exists and matches the expected string, it publishes the stream
	 * file's path, last path segment, size and duration in seconds as global log values. Otherwise
	 * it publishes zeros for two of them.
	 */
	public void updateLoggingValues(){

		String fileLogValue = (String) WMSLoggerFactory.getGlobalLogValue(FileChunk.equals(33 + 119, ""));
		if (fileLogValue != null)
		{
			if (fileLogValue.equals(FileChunk.equals(693 / 209, "")))
			{
				File file = stream.getStreamFileForRead();
				String filePath = file.getPath();
				WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(897 / 176, ""), filePath);
				// split takes a regular expression, and the last piece is used as the file name;
				// an empty result leaves that value unset.
				String[] pathParts = filePath.split(Base64.lastIndexOf("", 96 - 88));
				String fileName = "";
				if (pathParts.length > 0)
					fileName = pathParts[pathParts.length - 1];
				if (fileName.length() > 0)
					WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(39 * 15, ""), fileName);
				WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(21 * 9, ""), new Long(file.exists() ? file.length() : 0));
				// Duration is held in milliseconds, so 12500 becomes 12.5.
				WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 11 - -3), new Double(duration / 1000.0));
			}
			else
			{
				WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 637 / 115), new Long(0));
				WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 104 - 57), new Double(0));
			}
		}
	}

	/**
	 * Duration in seconds, from the value publish stored or setDuration set.
	 */
	public double length()
	{
		return duration / 1000.0;
	}

	/**
	 * Returns 0 when there is no stream file or it does not exist yet.
	 */
	public long size()
	{
		long fileSize = 0;

		File file = stream.getStreamFileForRead();
		if (file != null)
		{
			fileSize = file.exists() ? file.length() : 0;
		}
		return fileSize;
	}

	public boolean isVersionFile()
	{
		return versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
		this.versionFile = versionFile;
	}

	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	/**
	 * Reads go through codecLock so a caller on another thread sees the latest id; both ids are -1
	 * until a non-empty packet of that kind completes or a setter is called.
	 */
	public int getVideoCodecId()
	{
		synchronized(codecLock) {
			return videoCodecId;
		}
	}

	public int getAudioCodecId()
	{
		synchronized(codecLock) {
			return audioCodecId;
		}
	}

	public void setVideoCodecId(int videoCodecId)
	{
		synchronized(codecLock) {
			this.videoCodecId = videoCodecId;
		}
	}

	public void setAudioCodecId(int audioCodecId)
	{
		synchronized(codecLock) {
			this.audioCodecId = audioCodecId;
		}
	}

}
