/*
 * Reads a QuickTime-style atom container through two random-access readers and turns its audio,
 * video and data track samples into chunked stream output or into lists of AMFPacket objects. open
 * parses the atom tree, builds the main H264Cursor over the selected tracks and calls
 * readMetadata, which serializes one AMF metadata list and picks the audio framing. Seeking fills
 * a PlaylistSeekResult from the cursor, and the write methods then walk the shared cursor one
 * sample at a time under the lock. Sample bytes come from read-ahead requests queued on the IO
 * scheduler and are framed by hand into chunk headers and payload. Per-session state such as the
 * last sent sample description and the absolute-timecode flags lives in the caller's
 * PlaylistCursor, so init and open must come before seeking and writing.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IFasterByteArrayWriteControl;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.util.QTParseContext;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;

/**
 * The Class MediaReaderH264.
 */
public class MediaReaderH264 implements IMediaReader, IQTDataDataToAMF {
	
	/** The media reader item. */
	protected MediaReaderItem mediaReaderItem = null;
	
	/** The stream. */
	protected IMediaStream stream = null;

	
	/** The lock. */
	protected Object lock = new Object();
	
	/** The media reader type. */
	protected String mediaReaderType = FileChunk.equals(1002 / 193, "");
	
	/** The media reader ext. */
	protected String mediaReaderExt = Base64.lastIndexOf("", 50 - 35);
	
	/** The base path. */
	protected String basePath = "";
	
	/** The media name. */
	protected String mediaName = "";
	
	/** The media extension. */
	protected String mediaExtension = FileChunk.equals(199 / 39, "");
	
	/** The container. */
	protected QTMediaContainer container = null;
	
	/** The cursor. */
	protected H264Cursor cursor = null;
	
	/** The cursor read ahead. */
	protected H264Cursor cursorReadAhead = null;
	
	/** The curr read ahead. */
	protected H264ReadAheadRequest currReadAhead = null;
	
	/** The next read ahead. */
	protected H264ReadAheadRequest nextReadAhead = null;
	
	/** The cache read ahead. */
	protected boolean cacheReadAhead = false;
	
	/** The read ahead cache. */
	protected List<H264ReadAheadRequest> readAheadCache = new ArrayList<H264ReadAheadRequest>();
	
	/** The read ahead size. */
	protected int readAheadSize = 65536;
	
	/** The read ahead trigger. */
	protected int readAheadTrigger = readAheadSize/2;
	
	/** The index buffer size. */
	protected int indexBufferSize = 16384;
	
	/** The use display size. */
	protected boolean useDisplaySize = true;

	
	/** The video file stream. */
	protected IRandomAccessReader videoFileStream = null;
	
	/** The meta file stream. */
	protected IRandomAccessReader metaFileStream = null;
	
	/** The meta data. */
	protected List metaData = null;
	
	
	/** The duration. */
	protected long duration = -1;
	
	/** The length. */
	protected long length = 0;
	
	/** The video sample count. */
	protected long videoSampleCount = -1;
	
	/** The audio sample count. */
	protected long audioSampleCount = -1;
	
	/** The data sample count. */
	protected long dataSampleCount = -1;
	
	/** The chunk work buffer. */
	protected byte[] chunkWorkBuffer = null;
	
	/** The chunk header values. */
	protected int chunkHeaderValues[] = null;
	
	/** The do send video trak info. */
	protected boolean doSendVideoTrakInfo = false;
	
	/** The do send audio trak info. */
	protected boolean doSendAudioTrakInfo = false;
	
	/** The do send enhance seek. */
	protected boolean doSendEnhanceSeek = false;
	
	/** The error reported. */
	protected boolean errorReported = false;
	
	/** The audio type. */
	protected int audioType = 0xaf;
	
	/** The audio extra size. */
	protected int audioExtraSize = 2;

	
	/** The random access reader class. */
	protected String randomAccessReaderClass = FileChunk.equals(705 / 130, "");
	
	/** The app instance. */
	protected IApplicationInstance appInstance = null;
	
	/** The video codec. */
	protected int videoCodec = 7;
	
	/** The audio codec. */
	protected int audioCodec = 10;
	
	/** The open audio track. */
	protected boolean openAudioTrack = true;
	
	/** The open video track. */
	protected boolean openVideoTrack = true;

	
	/** The track index video. */
	protected int trackIndexVideo = 0;
	
	/** The track index audio. */
	protected int trackIndexAudio = 0;
	
	/** The track index data. */
	protected int trackIndexData = 0;
	
	/** The track data char set. */
	protected String trackDataCharSet = FileChunk.equals(47 + 58, "");
	
	/** The on metadata sample. */
	protected long onMetadataSample = -1;
	
	/** The handler that converts data track samples to AMF. */
	protected IQTDataDataToAMF dataDataToAMFHandler = this;
	
	/**
	 * Static holder for -1, the value this class uses for unset durations, sample counts and
	 * sample indexes.
	 */
	static long unsetValue = -1;

		
	
	/**
	 * Allocates the five-slot header array that every write loop reuses: slot 0 holds the packet
	 * type, slot 1 the payload size (filled by directOutput), slot 2 the timecode and slot 3 the
	 * first payload byte.
	 */
	public MediaReaderH264() {
		super();
		chunkHeaderValues = new int[5];
	}

	
	/**
	 * Each tuning value falls back to its current field value when the property is absent. The
	 * trigger is first reset to half the new read-ahead size, so a size of 131072 with no trigger
	 * property gives a trigger of 65536, and an explicit trigger property then overrides it.
	 */
	public void setProperties(WMSProperties props) {
		readAheadSize = props.getPropertyInt(FileChunk.equals(389 / 71, ""),readAheadSize);
		readAheadTrigger = readAheadSize/2;
		readAheadTrigger = props.getPropertyInt(FileChunk.equals(17 - -11, ""),readAheadTrigger);
		indexBufferSize = props.getPropertyInt(FileChunk.equals(66 + 108, ""),indexBufferSize);
		cacheReadAhead = props.getPropertyBoolean(Base64.lastIndexOf("", 96 - 74),cacheReadAhead);
		randomAccessReaderClass = props.getPropertyStr(Base64.lastIndexOf("", 57 - -42), randomAccessReaderClass);
		useDisplaySize = props.getPropertyBoolean(Base64.lastIndexOf("", -14 - 2),useDisplaySize);
		
		// The isDebugEnabled guard skips building the debug strings when debug logging is off.
		if (WMSLoggerFactory.getLogger(MediaReaderH264.class).isDebugEnabled()) {
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.lastIndexOf("", 53 + 114)+readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.lastIndexOf("", 116 / 36)+readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.lastIndexOf("", -32 - 5)+indexBufferSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.lastIndexOf("", -28 - -45)+randomAccessReaderClass);
		}
	}
	

	
	/**
	 * Method - setMediaReaderItem(MediaReaderItem)
	 * <p>Set's the MediaReaderItem that created this instance.
	 */
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem) {
		// Must be set before init, which reads the file extension from this item and would fail on
		// a null item.
		this.mediaReaderItem = mediaReaderItem;
	}

	/**
	 * <b>This method is used internally</b>.<br>
	 * <p>Method - init()
	 * <p>Initializes the MediaReader.  This method is used and should only be used by the MediaReaderItem.
	 * @param appInstance the app instance
	 * @param stream the stream
	 * @param basePath The path to the media.
	 * @param mediaName The name of the media.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String contextStr, String basePath, String mediaName) {
		this.appInstance = appInstance;
		this.stream = stream;
		// When a stream is given it becomes the monitor for open and every write loop, so all of
		// them synchronize on the stream object itself; without a stream the private lock object
		// is kept.
		lock = stream == null ? lock : stream;
		mediaReaderType = mediaReaderType.toLowerCase();
		// The extension field receives the lower-cased reader type, while the item's real
		// extension goes to mediaExtension below.
		mediaReaderExt = mediaReaderType;
		this.basePath = basePath;
		this.mediaName = mediaName;
		mediaExtension = mediaReaderItem.getFileExtension();
		// Two separate reader instances are made over the same media: metaFileStream for parsing
		// the atom index and videoFileStream for reading sample bytes.
		this.metaFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
		this.videoFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
		// The init notification fires after both readers exist but before either has been opened.
		appInstance.notifyMediaReaderInit(this, stream);
	}
	
	/**
	 * Open the file specified by the path and name.
	 *
	 * @param contextStr the context str
	 * @param userAgent the user agent
	 */
	public void open(String contextStr, String userAgent)
	{
		synchronized(lock)
		{
			// Reopening an open reader first calls close, which also clears the container, the
			// cursor and the cached metadata.
			if (this.metaFileStream.isOpen())
			{
				this.close();
			}
			// An open failure is logged once; errorReported suppresses repeated warnings until a
			// later successful open resets it.
			try {
				metaFileStream.open();
				videoFileStream.open();
				errorReported = false;
			} catch (Exception e) {
				if (!errorReported)
				{
					WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, Base64.lastIndexOf("", 372 / 67)+e.toString(), null, FileChunk.equals(199 / 36, ""), "", 404, this.mediaName);
				}
				errorReported = true;
			}
			
			// Returns with container still null when the reader could not be opened, so isOpen
			// stays false.
			if (metaFileStream == null || !metaFileStream.isOpen())
				return;
			try {
				length = metaFileStream.length();
				QTParseContext parseContext = new QTParseContext();
				parseContext.setClientId(stream.getClientId());
				parseContext.setIndexBufferSize(indexBufferSize);
				parseContext.setParseAudioTrack(openAudioTrack);
				parseContext.setParseVideoTrack(openVideoTrack);
				// Parses the atom tree with the index buffer size and track flags set on the
				// context just above; a null container is reported below as an unreadable file.
				container = QTUtils.parseQTMediaContainer(this.metaFileStream, metaFileStream.length(), parseContext);
				if (container != null)
				{
					appInstance.notifyMediaReaderOpen(this, stream);
					
					// Tracks are chosen by the configured indexes, and any of them may be null
					// when the file has no such track; readMetadata checks for that case.
					QTAtomtrak videoTrack = container.getMoovAtom().getVideoTrack(trackIndexVideo);
					QTAtomtrak audioTrack = container.getMoovAtom().getAudioTrack(trackIndexAudio);
					QTAtomtrak dataTrack = container.getMoovAtom().getDataTrack(trackIndexData);

					cursor = new H264Cursor(videoTrack, audioTrack, dataTrack, 2);
					if (cursor != null)
					{
						videoSampleCount = cursor.getVideoSampleCount();
						audioSampleCount = cursor.getAudioSampleCount();
						dataSampleCount = cursor.getDataSampleCount();
					}
					
					// readMetadata needs the cursor built above, because it steps that cursor to
					// find an embedded metadata sample and restores the position afterwards.
					readMetadata();
					appInstance.notifyMediaReaderExtractMetaData(this, stream);
					
					// When the parse context reports no index references, the metadata reader is
					// closed and released; otherwise it stays open next to the sample reader.
					if (parseContext.getIndexRefCount() <= 0)
					{
						metaFileStream.close();
						metaFileStream = null;
					}
				}
				
				// Covers the case where parsing returned no container without throwing; the
				// warning is again logged once.
				if (container == null )
				{
					if (!errorReported)
					{
						WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, Base64.lastIndexOf("", 793 / 134), null, FileChunk.equals(38 - 6, ""), "", 500, mediaName);
					}
					errorReported = true;
				}
				
				
			} catch (Exception e) {
				// Any parse failure also nulls the container, so isOpen returns false afterwards.
				if (!errorReported)
				{
					WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, Base64.lastIndexOf("", 35 * 13)+e.toString(), null, FileChunk.equals(-62 - 21, ""), "", 404, mediaName);
				}
				errorReported = true;
				container = null;
			}
		}
	}

	/**
	 * Is the file open?
	 *
	 * @return True if the file is open.
	 */
	public boolean isOpen()
	{
		// Openness means a parsed container exists, not merely that the readers are open.
		return container != null;
	}

	/**
	 * Close an open file.
	 */
	public void close()
	{
		// Clearing the container first makes isOpen false and makes the methods that test it
		// return early before the readers are closed.
		container = null;
		try {
			if (videoFileStream != null)
				videoFileStream.close();
			if (metaFileStream != null)
				metaFileStream.close();
			
			if (cursor != null)
				cursor.close();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.lastIndexOf("", 251 / 58)+e.toString());
		}
		metaData = null;
		// Resetting duration to -1 makes getDuration parse the file again on its next call.
		duration = -1;
		videoSampleCount = -1;
		dataSampleCount = -1;
		audioSampleCount = -1;
		cursor = null;
		length = 0;
		onMetadataSample = -1;
		appInstance.notifyMediaReaderClose(this, stream);
	}

	/**
	 * Used internally.
	 */
	protected void readMetadata()
	{
		// Without a container there is nothing to describe, and getMetadata will return null.
		if (container == null)
		{
			metaData = null;
			return;
		}
		// metaData ends up holding one ByteBuffer, the serialized AMF list built below.
		metaData = new ArrayList();
		AMFDataMixedArray metaObj = new AMFDataMixedArray();

		QTAtommoov moov = container.getMoovAtom();
		QTAtomtrak trackV = moov.getVideoTrack(trackIndexVideo);
		QTAtomstbl stblV = trackV ==null? null:trackV.getMdiaAtom().getMinfAtom().getStblAtom();
		QTAtomtrak trackA = moov.getAudioTrack(trackIndexAudio);
		QTAtomstbl stblA = trackA ==null? null:trackA.getMdiaAtom().getMinfAtom().getStblAtom();
		
		// Only files that have data samples are scanned for an embedded metadata block.
		if (cursor != null && cursor.getDataSampleCount() > 0)
		{
			// The scan moves the shared cursor, so its position is saved here and restored after
			// the loop.
			IMediaReaderStreamPosition streamPos = getStreamPosition();
			// At most ten samples are examined, and the scan stops as soon as a sample has a
			// nonzero time, so only samples at time 0 can supply metadata.
			for(int i=0;i<10;i++)
			{
				int startType = cursor.getCurrentType();
				if (cursor.getTimeMillis() > 0)
					break;
				// Only the two data types are read; audio and video samples at time 0 are stepped
				// over.
				if (startType == 18 || startType == 15)
				{
					try {
						long filePos = cursor.getFileLoc();
						long sampleSize = cursor.getSize();
						if (sampleSize >0)
						{
							// The whole sample is read through the sample reader; a short read is
							// ignored rather than retried.
							byte[] metaArray = new byte[(int)sampleSize];
							videoFileStream.seek(filePos);
							if (videoFileStream.read(metaArray, 0, (int) sampleSize) == sampleSize)
							{
								AMFDataList dataList = new AMFDataList(metaArray);
								// The first element must be an AMF string (type 2). A leading
								// string that matches the first expected name is removed, and the
								// next string must then match the second name, ignoring case,
								// before the element after it is used.
								if (dataList != null && dataList.size() >1 && dataList.get(0).getType() == 2)
								{
									if (dataList.getString(0).equals(Base64.lastIndexOf("", 23 * 33)))
										dataList.remove(0);
									if (dataList.size() >1 && dataList.get(0).getType() == 2 && dataList.getString(0).equalsIgnoreCase(Base64.lastIndexOf("", 119 - 77)))
									{
										int onMetaDataObjType = dataList.get(1).getType();
										// Types 3 and 8 are the AMF object and mixed-array forms.
										// Entries of either are copied key by key into metaObj, so
										// the file's own values sit beside the values computed
										// below.
										if (onMetaDataObjType == 3 || onMetaDataObjType == 8)
										{
											if (onMetaDataObjType == 3)
											{
												AMFDataObj dataObj = (AMFDataObj)dataList.get(1);
												for(String key : (List<String>)(List)dataObj.getKeys())
												{
													metaObj.put(key, dataObj.get(key));
												}
											}
											else
											if (onMetaDataObjType == 8)
											{
												AMFDataMixedArray dataArray = (AMFDataMixedArray)dataList.get(1);
												for(String key : (List<String>)(List)dataArray.getKeys())
												{
													metaObj.put(key, dataArray.get(key));
												}
											}
											// Recording the sample index lets the data branches of
											// the write loops skip this sample instead of sending
											// the metadata a second time.
											onMetadataSample = cursor.getSample();
										}
									}
								}
							}
						}
					}catch (Exception e){}
				}
				if (onMetadataSample >= 0)
					break;
				cursor.moveNextSample();
				if (cursor.isAtEnd())
					break; 
			}
			// Puts the cursor back where it was before the scan, so playback still starts at the
			// first sample.
			setStreamPosition(streamPos);
		}
		
		{
			// Builds one entry per track, holding its timescale, its duration, a fixed string
			// field and a list with one item for each codec type in the track's sample table.
			AMFDataArray metaTrak = new AMFDataArray();
			
			int trakCount = moov.getTrakCount();
			for(int i=0;i<trakCount;i++)
			{
				QTAtomtrak trak = moov.getTrak(i);
				// Track slots that return null are left out of the list.
				if (trak == null)
					continue;
				AMFDataObj trakObj = new AMFDataObj();
				trakObj.put(FileChunk.equals(21 * 31, ""), new AMFDataItem(trak.getMdiaAtom().getTimescale()));
				trakObj.put(Base64.lastIndexOf("", -35 - -47), new AMFDataItem(trak.getMdiaAtom().getDuration()));
				trakObj.put(Base64.lastIndexOf("", -47 - -24), new AMFDataItem(Base64.lastIndexOf("", 15 * 45)));
				
				AMFDataArray streamInfo = new AMFDataArray();
				List<String> codecList = trak.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes();
				for(String codecItem :codecList)
				{
					AMFDataObj streamItem = new AMFDataObj();
					
					streamItem.put(Base64.lastIndexOf("", 21 + 80), new AMFDataItem(codecItem));
					streamInfo.add(streamItem);
				}
				trakObj.put(FileChunk.equals(374 / 56, ""), streamInfo);
				
				metaTrak.add(trakObj);
			}
			metaObj.put(FileChunk.equals(31 * 61, ""), metaTrak);

			if (stblA != null)
			{
				// The audio track's channel count and its timescale are stored under their own
				// keys.
				metaObj.put(FileChunk.equals(13 - 12, ""), new AMFDataItem(stblA.getAudioChannels()));
				metaObj.put(Base64.lastIndexOf("", 17 * 9), new AMFDataItem(trackA.getMdiaAtom().getTimescale()));
			}
			if (stblV != null)
			{
				long timescale = trackV.getMdiaAtom().getTimescale();
				double frameRate = 0.0;
				if (stblV.getTimeToSample() != null)
				{
					// Divides the video timescale by the time-to-sample table's value at (0, 1);
					// 30000 and 1001 give about 29.97. Because the division is floating-point, a
					// zero value gives Infinity instead of throwing.
					frameRate = (double)timescale/(long)stblV.getTimeToSample().get(0, 1);
				}
				metaObj.put(Base64.lastIndexOf("", 9 * 41), new AMFDataItem(frameRate));
			}
			metaObj.put(Base64.lastIndexOf("", 38 + 28), new AMFDataItem(2.0));
			
			
			if (stblV != null)
			{
				// AVC level and profile are written only when the video sample table has an avcC
				// record.
				AVCCData avccData = stblV.getAVCCData();
				if (avccData != null) {
					metaObj.put(FileChunk.equals(903 / 193, ""), new AMFDataItem(avccData.getAvcLevel()));
					metaObj.put(FileChunk.equals(451 / 123, ""), new AMFDataItem(avccData.getAvcProfile()));
				}
			}
			
			
			// Only the first codec type of each track is stored here, and get(0) requires that
			// list to be non-empty.
			if (stblA != null)
				metaObj.put(FileChunk.equals(-16 - 13, ""), new AMFDataItem(stblA.getDataTypes().get(0)));
			if (stblV != null)
				metaObj.put(FileChunk.equals(194 / 40, ""), new AMFDataItem(stblV.getDataTypes().get(0)));
					
			if (stblV != null)
			{
				// useDisplaySize chooses whether the display or the frame dimensions go under the
				// first pair of keys; both pairs are also stored under their own keys below.
				if (useDisplaySize)
				{
					metaObj.put(Base64.lastIndexOf("", 11 * 53), new AMFDataItem(stblV.getDisplayWidth()));
					metaObj.put(FileChunk.equals(37 * 15, ""), new AMFDataItem(stblV.getDisplayHeight()));
				}
				else
				{
					metaObj.put(Base64.lastIndexOf("", 21 * 59), new AMFDataItem(stblV.getFrameWidth()));
					metaObj.put(FileChunk.equals(785 / 175, ""), new AMFDataItem(stblV.getFrameHeight()));
				}
				metaObj.put(FileChunk.equals(25 * 51, ""), new AMFDataItem(stblV.getFrameWidth()));
				metaObj.put(Base64.lastIndexOf("", 696 / 109), new AMFDataItem(stblV.getFrameHeight()));
				metaObj.put(FileChunk.equals(25 * 41, ""), new AMFDataItem(stblV.getDisplayWidth()));
				metaObj.put(Base64.lastIndexOf("", 19 + 117), new AMFDataItem(stblV.getDisplayHeight()));
				// The sample table's own frame rate is stored only when it is positive.
				double frameRate = stblV.getFrameRate();
				if (frameRate > 0)
					metaObj.put(Base64.lastIndexOf("", 59 * 31), new AMFDataItem(frameRate));
			}
			
			metaObj.put(FileChunk.equals(582 / 113, ""), new AMFDataItem(container.getMoovAtom().getOffset() + 8L)); // add 8 bytes for box type and size
			
			double audioDuration = 0.0;
			// A track's duration in seconds is its scaled duration divided by its timescale;
			// 1323000 at 44100 gives 30.0 s.
			if (trackA != null)
			{
				long audioTimeScale = trackA.getMdiaAtom().getTimescale();
				long audioDueationScaled = trackA.getMdiaAtom().getDuration();
				audioDuration = (double)audioDueationScaled/audioTimeScale;
				WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.lastIndexOf("", 31 * 27)+audioDuration+""+audioTimeScale+""+audioDueationScaled);
			}
			
			double videoDuration = 0.0;
			if (trackV != null)
			{
				long videoTimeScale = trackV.getMdiaAtom().getTimescale();
				long videoDueationScaled = trackV.getMdiaAtom().getDuration();
				// 900900 at 30000 gives 30.03 s; a zero timescale gives Infinity or NaN, because
				// the division is floating-point.
				videoDuration = (double)videoDueationScaled/videoTimeScale;
				WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.equals(58 - 56, "")+videoDuration+""+videoTimeScale+""+videoDueationScaled);
			}
			
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.lastIndexOf("", 366 / 73)+Math.max(audioDuration, videoDuration));
			// The longer of the two tracks sets the duration, so 30.0 s audio and 30.03 s video
			// give 30.03.
			double maxDuration = Math.max(audioDuration, videoDuration);
			
			// Stored in milliseconds, 30030 for the example above; Math.round turns NaN into 0.
			// getDuration returns this cached value until close resets it.
			duration = Math.round(maxDuration * 1000.0);

			
			metaObj.put(Base64.lastIndexOf("", 12 + 38), new AMFDataItem(maxDuration));
			
			// The list is a name string followed by metaObj, serialized once into bytes that are
			// then wrapped.
			AMFDataList metaList = new AMFDataList();
			metaList.add(new AMFDataItem(Base64.lastIndexOf("", 79 + 114)));
			metaList.add(metaObj);
			byte[] metaBytes = metaList.serialize();	
			metaData.add(ByteBuffer.wrap(metaBytes));
		}
		
		// Chooses the audio framing. If the codec types contain the first listed type, or contain
		// the second type while the track has no decoder configuration for description 0, audio
		// switches to first byte 0x2f, a one-byte prefix and codec value 2; otherwise the defaults
		// 0xaf, two bytes and 10 stay. Codec 2 also stops the AMFPacket writer from sending audio
		// configuration.
		if (stblA != null)
		{
			List<String> codecTypes = stblA.getDataTypes();
			byte[] codecData = getAudioCodecConfig(0);

			if (codecTypes.contains(FileChunk.equals(20 - 52, "")) || (codecTypes.contains(FileChunk.equals(146 / 38, ""))&& codecData == null))
			{	
				audioType = 0x2f;
				audioExtraSize = 1;
				audioCodec = 2;
			}
			
		}
	}

	/**
	 * <p>Method - getDuration()
	 * <p>Returns the duration of the stream in milliseconds.
	 * @return The duration of the stream in milliseconds.
	 */
	public long getDuration()
	{	
		// Returns the value cached by readMetadata when there is one; otherwise the file is parsed
		// again with a temporary reader, so the duration can be read without opening this reader.
		if (duration >= 0 )
			return duration;
		
		double dur = 0;
		IRandomAccessReader metaFStream = null;
		// Any failure, including a file that cannot be parsed or a missing stream, leaves dur at
		// 0, so the method returns 0 ms instead of throwing.
		try{
			metaFStream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, stream);
			metaFStream.open();
			QTParseContext parseContext = new QTParseContext();
			parseContext.setClientId(stream.getClientId());
			QTMediaContainer containerTmp = QTUtils.parseQTMediaContainer(metaFStream, metaFStream.length(),parseContext);

			// Uses the same configured track indexes as open, so the result matches what
			// readMetadata would compute.
			QTAtomtrak videoTrack = containerTmp.getMoovAtom().getVideoTrack(trackIndexVideo);
			QTAtomtrak audioTrack = containerTmp.getMoovAtom().getAudioTrack(trackIndexAudio);			
			double audioDur = 0;
			if (audioTrack != null)
			{
				long audioTimeScale = audioTrack.getMdiaAtom().getTimescale();
				long audioDueationScaled = audioTrack.getMdiaAtom().getDuration();
				
				audioDur = (double)audioDueationScaled/audioTimeScale;
				WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.lastIndexOf("", 86 + 44)+audioDur+""+audioTimeScale+""+audioDueationScaled);
			}
			
			double videoDur = 0;
			if (videoTrack != null)
			{
				long videoTimeScale = videoTrack.getMdiaAtom().getTimescale();
				long videoDueationScaled = videoTrack.getMdiaAtom().getDuration();
				
				videoDur = (double)videoDueationScaled/videoTimeScale;
				WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.equals(352 / 53, "")+videoDur+""+videoTimeScale+""+videoDueationScaled);
			}
			// The longer track decides, as in readMetadata.
			dur = Math.max(audioDur,videoDur);
		}
		catch (Exception e){}
		// The temporary reader is closed whatever happened, and errors from closing it are
		// ignored.
		if (metaFStream != null)
		{
			try {
				metaFStream.close();
			} catch (Exception e) {}
		}
		metaFStream = null;
		// convert seconds to millis
		return Math.round(dur * 1000.0);
	}

	/**
	 * Get a snapshot of the current stream position.
	 *
	 * @return IMediaReaderStreamPosition
	 */
	public IMediaReaderStreamPosition getStreamPosition()
	{
		// With no container a default position is returned, since no cursor exists to read from.
		if (container == null)
			return new H264StreamPosition();
		
		// A data track that is at its end is stored as -1, which setStreamPosition turns back into
		// setDataAtEnd.
		return new H264StreamPosition(cursor.getAudioSample(), cursor.getVideoSample(), cursor.isAtDataEnd()?-1:cursor.getDataSample());
	}
	
	/**
	 * Sets the stream position based on the supplied position data.
	 *
	 * @param streamPos IMediaReaderStreamPosition
	 */
	public void setStreamPosition(IMediaReaderStreamPosition streamPos)
	{
		if (container == null)
			return;
		// The cast requires a position made by this class; any other implementation throws
		// ClassCastException.
		H264StreamPosition pos = (H264StreamPosition)streamPos;
		
		long audioSample = pos.getAudioSample();
		long videoSample = pos.getVideoSample();
		long dataSample = pos.getDataSample();
			
		// A negative audio or video sample leaves that track where it is, while a negative data
		// sample puts the data track at its end.
		if (audioSample  >= 0)
			cursor.setAudioSample(audioSample);
		if (videoSample >= 0)
			cursor.setVideoSample(videoSample);
		if (dataSample >= 0)
			cursor.setDataSample(dataSample);
		else
		{
			cursor.setDataAtEnd();
		}
	}
	
	/**
	 * Retrieves the length of the stream in bytes.
	 *
	 * @return The length of the stream in bytes or 0 if the length is unknown.
	 */
	public long getLength()
	{
		// Reports the sample reader's length, not the length field cached at open, and 0 when no
		// reader exists.
		return videoFileStream != null ? videoFileStream.length() : 0;
	}

	/**
	 * Get the media extension (eg. .mp4 for Quicktime files)
	 *
	 * @return The media extension
	 */
	public String getMediaExtension()
	{
		return mediaExtension;
	}

	/**
	 * Method - getMetadata()
	 * <p>Get metadata which has been extracted from the container header or null if no metadata is available.
	 * @return List of metadata buffers or null if no metadata is available.
	 */
	public List getMetadata()
	{
		return metaData;
	}
	
	/**
	 * Get the full path to the stream.
	 *
	 * @return The full path to the stream.
	 */
	public String getPath()
	{
		return basePath;
	}

	/**
	 * This method is reserved.  It should not be used.
	 */
	public void rewind()
	{
		if (container == null)
			return;
		// Moves each track to sample 0; unlike internalSeek it does not reset the cursor's
		// end-of-track flags.
		cursor.setAudioSample(0);
		cursor.setVideoSample(0);
		cursor.setDataSample(0);
	}
	
	
	/**
	 * Moves the stream position to the specified timecode.
	 * 
	 * @param timecode the timecode in milliseconds, values below 0 seek to the beginning
	 * @param seekType the key frame search type
	 * @return PlaylistSeekResult
	 */
	public PlaylistSeekResult seek(long timecode, int seekType)
	{
		// Negative times are clamped to 0 before the shared search.
		if (timecode <= 0)
			timecode = 0;
		return internalSeek(timecode, seekType);
	}
	
	/**
	 * Finds per-track samples for a millisecond time and fills a PlaylistSeekResult without
	 * setting the cursor's samples; it only clears end flags, and the caller applies the
	 * positions. It computes the plain position for every track and, when seekType asks for a key
	 * frame, a second position aligned on that key frame. With no container the result only holds
	 * the requested time.
	 */
	protected PlaylistSeekResult internalSeek(long timecode, int seekType)
	{
		PlaylistSeekResult result = new PlaylistSeekResult(timecode);

		if (container == null)
			return result;
		
		long videoTimeMillis = -1;
		long audioTimeMillis = -1;

		long audioSample = -1, audioTimecode = -1;
		long videoSample = -1, videoTimecode = -1;
		long dataSample = -1, dataTimecode = -1;
		long keySample = -1;
		
		// Each track converts milliseconds into its own timecode before the sample lookup, so
		// tracks with different timescales are handled separately.
		if (cursor.containsAudio())
		{
			audioTimecode = cursor.audioTimeMillisToTimecode(timecode);
			audioSample = cursor.audioTimecodeToSample(audioTimecode);
		}
		
		if (cursor.containsData())
		{
			dataTimecode = cursor.dataTimeMillisToTimecode(timecode);
			dataSample = cursor.dataTimecodeToSample(dataTimecode);
			if (dataSample >= 0)
			{
				// Steps the data sample forward up to ten times until its time reaches the target;
				// if the next sample is not valid the data track is marked -1. For a target of
				// 5000 ms, a found sample at 4800 and a next one at 5200, it ends on the 5200
				// sample.
				for(int i=0;i<10;i++)
				{
					dataTimecode = cursor.dataSampleToTimecode(dataSample);
					long dataTime = cursor.dataTimecodeToTimeMillis(dataTimecode);
					if (dataTime >= timecode)
						break;
					if (!cursor.getDataSampleValid(dataSample+1))
					{
						dataSample = -1;
						break;
					}
					dataSample++;
				}
			}
		}

		if (cursor.containsVideo())
		{
			videoTimecode = cursor.videoTimeMillisToTimecode(timecode);
			videoSample = cursor.videoTimecodeToSample(videoTimecode);
			// Only seek types 1, 2 and 3 search for a key frame; any other value leaves keySample
			// at -1, so the result's video position is all -1.
			switch(seekType)
			{
				case 1:
					keySample = cursor.videoFindKeySample(videoSample, 1);
					break;
				case 2:
					keySample = cursor.videoFindKeySample(videoSample, 2);
					break;
				case 3:
					keySample = cursor.videoFindKeySample(videoSample, 3);
					break;
			}
		}
		

		// The key frame's time is mapped back onto the audio and data tracks, so all three start
		// together at the key frame.
		if (keySample >= 0)
		{
			long keyTimecode = cursor.videoSampleToTimecode(keySample);
			long keyTimeMillis = cursor.videoTimecodeToTimeMillis(keyTimecode);
			long keyAudioTimecode = cursor.audioTimeMillisToTimecode(keyTimeMillis);
			long keyAudioSample = cursor.audioTimecodeToSample(keyAudioTimecode);
			
			long keyDataTimecode = cursor.dataTimeMillisToTimecode(keyTimeMillis);
			long keyDataSample = cursor.dataTimecodeToSample(keyDataTimecode);
			if (keyDataSample >= 0)
			{
				for(int i=0;i<10;i++)
				{
					keyDataTimecode = cursor.dataSampleToTimecode(keyDataSample);
					long dataTime = cursor.dataTimecodeToTimeMillis(keyDataTimecode);
					if (dataTime >= keyTimeMillis)
						break;
					if (!cursor.getDataSampleValid(keyDataSample+1))
					{
						keyDataSample = -1;
						break;
					}
					keyDataSample++;
				}
			}
			
			
			keyAudioTimecode = cursor.audioSampleToTimecode(keyAudioSample);

			// If the aligned audio sample begins before the key frame, the next valid audio sample
			// is taken, one step at most; with a key frame at 10010 ms and audio at 9990 ms, audio
			// moves to the following sample.
			if (cursor.audioTimecodeToTimeMillis(keyAudioTimecode) < keyTimeMillis && cursor.getAudioSampleValid(keyAudioSample+1))
			{
				keyAudioSample++;
				keyAudioTimecode = cursor.audioSampleToTimecode(keyAudioSample);
			}
			
			result.setVideoStreamPos(new H264StreamPosition(keyAudioSample, keySample, keyDataSample));
			
			// With audio present, the reported video time is the earlier of the aligned audio time
			// and the key frame time.
			if (audioSample >= 0)
				result.setResultVideoTimecode(Math.min(cursor.audioTimecodeToTimeMillis(keyAudioTimecode),keyTimeMillis));
			else
				result.setResultVideoTimecode(keyTimeMillis);
			cursor.resetVideoAtEnd();
		}
		else
			result.setVideoStreamPos(new H264StreamPosition(-1, -1,-1));


		// The plain result time is the earlier of the audio and video sample times, or the time of
		// whichever track exists; with neither it stays 0.
		long resultTime = 0;
		if (audioSample >= 0 && videoSample >= 0)
		{
			audioTimeMillis = cursor.audioTimecodeToTimeMillis(cursor.audioSampleToTimecode(audioSample));
			videoTimeMillis = cursor.videoTimecodeToTimeMillis(cursor.videoSampleToTimecode(videoSample));
			resultTime = Math.min(audioTimeMillis,videoTimeMillis);
			
			// End flags are cleared so a cursor that had reached the end can play again from the
			// new position.
			cursor.resetAudioAtEnd();
			cursor.resetVideoAtEnd();
		}
		else if (videoSample >= 0)
		{
			videoTimecode = cursor.videoSampleToTimecode(videoSample);
			videoTimeMillis = cursor.videoTimecodeToTimeMillis(videoTimecode);
			resultTime = videoTimeMillis;
			cursor.resetVideoAtEnd();
		}
		else if (audioSample >= 0)
		{
			audioTimecode = cursor.audioSampleToTimecode(audioSample);
			audioTimeMillis = cursor.audioTimecodeToTimeMillis(audioTimecode);
			resultTime = audioTimeMillis;
			cursor.resetAudioAtEnd();
		}
		if (dataSample >= 0)
			cursor.resetDataAtEnd();
		
		
		// Plain positions and time go into setResults, and the requested time is kept as the
		// search timecode.
		result.setResults(new H264StreamPosition(audioSample, videoSample, dataSample), resultTime, 8, 1);
		result.setResultTimecode(resultTime);
		result.setSearchTimecode(timecode);
		return result;
	}
	
	/**
	 * Check work buffer.
	 *
	 * @param len the len
	 */
	protected void checkWorkBuffer(int len)
	{
		// The shared chunk buffer only grows, never shrinks. Header assembly writes up to index
		// 11, so a chunk size below 12 cannot hold a full header.
		boolean needsNewBuffer = false;
		if (chunkWorkBuffer == null)
			needsNewBuffer = true;
		else if (chunkWorkBuffer.length < len)
			needsNewBuffer = true;
		if (needsNewBuffer)
			chunkWorkBuffer = new byte[len];
	}

	/**
	 * Start playback.
	 */
	public void startPlayback() {

		// Arms one-shot flags; writeGeneratedKeyFrame reads and clears doSendEnhanceSeek, so the
		// enhanced-seek commands go out once after each call.
		doSendVideoTrakInfo = true;
		doSendAudioTrakInfo = true;
		doSendEnhanceSeek = true;
		
	}

	/**
	 * Checks if is enhanced seek capable.
	 *
	 * @param stream the stream
	 * @return true, if is enhanced seek capable
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		// Asks the client's testFlashVersion with an empty version array; any non-negative answer
		// means capable, and a stream without a client is not capable.
		IClient client = stream.getClient();
		if (client != null)
		{
			int verval = client.testFlashVersion(new int[]{});				
			if (verval >= 0)
				return true;	
		}
		return false;
	}


	/**
	 * Gets the sample desc.
	 *
	 * @param cursorInfo the cursor info
	 * @param sample the sample
	 * @param currentType the current type
	 * @return the sample desc
	 */
	protected long getSampleDesc(H264Cursor cursorInfo, long sample, int currentType)
	{
		// Prefers the description stored with this sample's read-ahead packet and falls back to
		// the cursor's; fetching the packet can start a read-ahead or wait for one to finish.
		long sampleDesc = 0;
		H264ReadAheadPacket packetInfo = getReadAheadPacket(currentType, sample);
		if (packetInfo != null)
			sampleDesc = packetInfo.getSampleDesc();
		else
			sampleDesc = cursorInfo.getSampleDesc();

		return sampleDesc;
	}
	

	/**
	 * Write generated key frame.
	 *
	 * @param stream the stream
	 * @param fos the fos
	 * @param audioHeader the audio header
	 * @param videoHeader the video header
	 * @param dataHeader the data header
	 * @param cursorInfo the cursor info
	 * @param writeControl the write control
	 * @param returnResults the return results
	 * @param statResults the stat results
	 * @param fastPlaySettings the fast play settings
	 * @param zeroTimecode the zero timecode
	 * @return the int
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream,OutputStream fos,AMFObj audioHeader, AMFObj videoHeader, AMFObj dataHeader, PlaylistCursor cursorInfo, PlaylistWriteControl writeControl, PlaylistReaderWriteResults returnResults,long statResults[],FastPlaySettings fastPlaySettings, boolean zeroTimecode)
	{
		// With no container nothing is written and 0 is returned.
		if (container == null)
			return 0;

		int totalPacketSize = 0;
		int videoPacketCount = 0;
		
		// The enhanced-seek flag is read and cleared, so only the first generated key frame after
		// startPlayback is wrapped in commands.
		boolean useEnhancedSeek = doSendEnhanceSeek;
		doSendEnhanceSeek = false;
		
		H264StreamPosition seekStartPos = (H264StreamPosition)cursorInfo.getSeekStartStreamPos();
		// minVideoSample is the video sample where the seek started, used as the stopping point
		// for seek target 4; it is -1 when the cursor holds no start position.
		long minVideoSample = seekStartPos == null?-1:seekStartPos.getVideoSample();
		
		int metaSeekType = cursorInfo.getSeekTarget();
		
		// The forced video timecode is taken once and cleared, so it applies to this generated
		// frame only.
		long absVideoTC = cursorInfo.getForceVideoTC();
		cursorInfo.setForceVideoTC(-1);
		
		boolean isEnhancedSeekCapable = isEnhancedSeekCapable(stream);

		int chunkSize = cursorInfo.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);

		// Sample reads go forward here, as in the normal writer.
		videoFileStream.setDirecton(1);

		boolean firstVideoPacket = true;
		
		while(true)
		{	
			// The lock is held per sample, not for the whole loop, so other threads can run
			// between samples.
			synchronized(lock)
			{
				if (cursorInfo.isBreakLoop())
					break;
				if (cursor.isAtEnd())
				{
					returnResults.setHitEnd(true);
					break;
				}

				chunkHeaderValues[2] = (int)cursor.getTimeMillis();
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);
				
				long sample = cursor.getSample();
				long sampleDesc = getSampleDesc(cursor, sample, chunkHeaderValues[0]);

				// Only video samples are written; audio and data samples are passed over but still
				// advance the cursor.
				switch (chunkHeaderValues[0])
				{
					case 9:
					{
						if (!stream.isReceiveVideo())
							break;
						
						// The first written frame carries absVideoTC plus the start offset with a
						// forced full header; later frames carry timecode 0.
						boolean sendAbsVideoTC = cursorInfo.isSendAbsVideoTC();
						if (sendAbsVideoTC)
						{
							chunkHeaderValues[2] = (int)(absVideoTC + cursorInfo.getStartTCOffset());
							cursorInfo.setSendAbsVideoTC(false);
						}
						else
							chunkHeaderValues[2] = 0;
						
						cursorInfo.setLastVideoTC(absVideoTC);
						cursorInfo.incVideoPacketCount();
						
						if (zeroTimecode)
							chunkHeaderValues[2] = 0;
						
						// Enhanced command 87 with value 0 goes out before the first frame, and
						// value 1 after the loop, when the client is capable and the one-shot flag
						// was set.
						if (firstVideoPacket)
						{
							if (isEnhancedSeekCapable && useEnhancedSeek)
								totalPacketSize += writeEnhancedCmd(87, 0, chunkHeaderValues[2], sendAbsVideoTC, stream, fos, videoHeader, statResults, chunkSize);
							firstVideoPacket = false;
						}
						
						// Codec configuration is sent only when this sample's description differs
						// from the last one recorded on the PlaylistCursor and
						// compareAndSetVideoCodecConfig returns false. Once it is written, the
						// frame after it uses timecode 0 and no forced header.
						if (sampleDesc != cursorInfo.getVideoSampleDesc())
						{
							byte[] videoCodecConfig = getVideoCodecConfig(sampleDesc);
							if (!cursorInfo.compareAndSetVideoCodecConfig(videoCodecConfig) && sendVideoTrakData(chunkHeaderValues[2], sendAbsVideoTC, stream, fos, videoHeader, cursorInfo, writeControl, returnResults, statResults, zeroTimecode, videoCodecConfig) > 0)
							{
								sendAbsVideoTC = false;
								chunkHeaderValues[2] = 0;
							}
							cursorInfo.setVideoSampleDesc(sampleDesc);
						}
						
						int writeCount = directOutput(chunkHeaderValues, sample, sendAbsVideoTC, stream.getSrc(), fos, videoHeader, chunkWorkBuffer, chunkSize, cursor, false);
						totalPacketSize += writeCount;
						returnResults.incVideoPackets();
						returnResults.setLastTC(absVideoTC);
						statResults[2] += writeCount;
						statResults[3]++;
						videoPacketCount++;
						break;
					}
				}
				
				cursor.moveNextSample();
				// Without seek target 4 the loop ends after the first written video frame; with
				// target 4 it keeps writing frames until the cursor's video sample reaches
				// minVideoSample.
				if (metaSeekType != 4)
				{
					if (videoPacketCount > 0)
						break;
				}
				else if (cursor.getVideoSample() >= minVideoSample)
					break;
			}
		}
		
		// The closing command is sent only when at least one frame was written.
		if (!firstVideoPacket && isEnhancedSeekCapable && useEnhancedSeek)
			totalPacketSize += writeEnhancedCmd(87, 1, 0, false, stream, fos, videoHeader, statResults, chunkSize);
		
		returnResults.setTotalSize(totalPacketSize);
	
		return totalPacketSize;
	}
	
	
	
	/**
	 * Gives the first payload byte for the cursor's current sample: audioType for audio (which
	 * readMetadata may change), 23 for key video frames and 39 for other video frames, and 0 for
	 * data or any other type.
	 */
	public byte getFirstByte(H264Cursor cursorInfo)
	{
		byte firstByte = 0;
		switch(cursorInfo.getCurrentType())
		{
			case 8:
				firstByte = (byte)audioType;
				break;
			case 9:
				firstByte = (byte)(cursorInfo.isKeyFrame() ? 23 : 39);
				break;
			case 15:
			case 18:
				firstByte = (byte)0;
				break;
		}
		
		return firstByte;
	}

	
	/**
	 * Write enhanced cmd.
	 *
	 * @param seekCmd the seek cmd
	 * @param metaVal the meta val
	 * @param timecode the timecode
	 * @param forcePreviousTimecode force a full packet header
	 * @param stream the stream
	 * @param fos the fos
	 * @param obj the obj
	 * @param statResults the stat results
	 * @param chunkSize the chunk size
	 * @return the int
	 */
	protected int writeEnhancedCmd(int seekCmd, int metaVal, int timecode, boolean forcePreviousTimecode, IMediaStream stream,OutputStream fos, AMFObj obj, long statResults[], int chunkSize)
	{
		
		int totalPacketSize = 0;
		// A stream with no client gets nothing written, and 0 is returned.
		if (stream.getClient() == null)
			return 0;
	
		// Outputs that implement IFasterByteArrayWriteControl get a begin and an end control call
		// around the message, with 1 for value 0 and 2 for any other value.
		IFasterByteArrayWriteControl fbwc = (fos instanceof IFasterByteArrayWriteControl)?(IFasterByteArrayWriteControl)fos:null;
		try{
			if (fbwc != null)
			{
				fbwc.writeControl(stream.getSrc(), true, metaVal==0?1:2, null);
			}
			
			int[] writePacketHeader = new int[5];
			writePacketHeader[1] = 0;
			writePacketHeader[2] = timecode;
			writePacketHeader[0] = 9;
			
			
			// The message body is two bytes: the command, then the low byte of metaVal.
			byte[] workBuff = new byte[2];
			workBuff[0] = (byte)seekCmd;
			workBuff[1] = (byte)(metaVal & 0xff);
			
			writePacketHeader[1] = 2;
			
			// Uses the shared chunkWorkBuffer, so checkWorkBuffer must already have run, as
			// writeGeneratedKeyFrame does.
			int writeCount = directOutputBuf(writePacketHeader, forcePreviousTimecode, stream.getSrc(), fos, obj, chunkWorkBuffer, chunkSize, workBuff);
			totalPacketSize += writeCount;
			statResults[2] += writeCount;
			statResults[3] ++;

			if (fbwc != null)
			{
				fbwc.writeControl(stream.getSrc(), false, metaVal==0?1:2, null);			
			}
		}catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.equals(47 * 53, "")+e.toString());
		}
		return totalPacketSize;
	}

	
	/**
	 * Send zero length packet.
	 *
	 * @param chunkType the chunk type
	 * @param timecode the timecode
	 * @param isFirstPacket the is first packet
	 * @param stream the stream
	 * @param fos the fos
	 * @param obj the obj
	 * @param cursorInfo the cursor info
	 * @param writeControl the write control
	 * @param returnResults the return results
	 * @param statResults the stat results
	 * @param zeroTimecode the zero timecode
	 * @return the int
	 */
	public int sendZeroLengthPacket(int chunkType, int timecode,boolean isFirstPacket, IMediaStream stream, OutputStream fos,AMFObj obj, PlaylistCursor cursorInfo, PlaylistWriteControl writeControl, PlaylistReaderWriteResults returnResults,long statResults[], boolean zeroTimecode)
	{
		int totalPacketSize = 0;
		
		// Only type 9 produces output; any other type returns 0. The moov lookup below needs an
		// open container.
		switch (chunkType)
		{
			case 9:
			{
				QTAtommoov moov = container.getMoovAtom();
				if (moov != null)
				{
					QTAtomtrak trak = moov.getVideoTrack(trackIndexVideo);
					if (trak != null)
					{
						QTAtommdia mdia = trak.getMdiaAtom();
						if (mdia != null)
						{
							QTAtomminf minf = mdia.getMinfAtom();
							if (minf != null)
							{
								QTAtomstbl stbl = minf.getStblAtom();
								if (stbl != null)
								{
									long sampleDesc = cursorInfo.getVideoSampleDesc();
									if (sampleDesc < 0)
										sampleDesc = 0;
									AVCCData codecBox = stbl.getAVCCData((int)sampleDesc);
									if (codecBox != null)
										codecBox.getAvccBytes();
								}
							}
						}
					}
				}
				
				int chunkSize = cursorInfo.getWriteControl().getChunkSize();
				checkWorkBuffer(chunkSize);
				
				// The body is five bytes, 23 and 1 followed by three zero bytes, with no sample
				// data; the header is forced full when isFirstPacket is set.
				byte[] sampleData = new byte[5];
				int packetHeaderValues[] = new int[5];
				packetHeaderValues[1] = 0;
				packetHeaderValues[2] = timecode;
				packetHeaderValues[0] = 9;
				
				sampleData[0] = 23;
				sampleData[1] = 1;
				sampleData[2] = 0;
				sampleData[3] = 0;
				sampleData[4] = 0;
				packetHeaderValues[1] = 5;
				
				int writeCount = directOutputBuf(packetHeaderValues, isFirstPacket, stream.getSrc(), fos, obj, chunkWorkBuffer, chunkSize, sampleData);
				totalPacketSize += writeCount;
				statResults[2] += writeCount;
				statResults[3]++;
				break;
			}
		}
		
		return totalPacketSize;
	}
	
	
	/**
	 * Gets the video codec config.
	 *
	 * @param sampleDesc the sample desc
	 * @return the video codec config
	 */
	protected byte[] getVideoCodecConfig(long sampleDesc)
	{
		byte[] codecData = null;
				
				
				// Walks moov to the selected video track's sample table and returns the avcC bytes
				// of the given description; a missing level at any step gives null. Needs an open
				// container.
				QTAtommoov moov = container.getMoovAtom();
				if (moov != null)
				{
					QTAtomtrak trak = moov.getVideoTrack(trackIndexVideo);
					if (trak != null)
					{
						QTAtommdia mdia = trak.getMdiaAtom();
						if (mdia != null)
						{
							QTAtomminf minf = mdia.getMinfAtom();
							if (minf != null)
							{
								QTAtomstbl stbl = minf.getStblAtom();
								if (stbl != null)
								{
									AVCCData codecBox = stbl.getAVCCData((int)sampleDesc);
									if (codecBox != null)
										codecData = codecBox.getAvccBytes();
								}
							}
						}
					}
				}
		return codecData;
	}

	/**
	 * Send video trak data.
	 *
	 * @param timecode the timecode
	 * @param isFirstPacket the is first packet
	 * @param stream the stream
	 * @param fos the fos
	 * @param obj the obj
	 * @param cursorInfo the cursor info
	 * @param writeControl the write control
	 * @param returnResults the return results
	 * @param statResults the stat results
	 * @param zeroTimecode the zero timecode
	 * @param codecData the AVC decoder configuration
	 * @return the int
	 */
	public int sendVideoTrakData(int timecode,boolean isFirstPacket, IMediaStream stream, OutputStream fos,AMFObj obj, PlaylistCursor cursorInfo, PlaylistWriteControl writeControl, PlaylistReaderWriteResults returnResults,long statResults[], boolean zeroTimecode, byte[] codecData)
	{
		
		int totalPacketSize = 0;
		// sendTwice is false, so the loop below writes the configuration once.
		boolean sendTwice = false;
		
		int chunkSize = cursorInfo.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);
		
		// The payload is a five-byte prefix (23 and four zeros) followed by the configuration
		// bytes, so 40 bytes of configuration make a 45-byte message.
		byte[] sampleData = new byte[(codecData == null ? 0 : codecData.length) + 5];
		
		int packetHeaderValues[] = new int[5];
		packetHeaderValues[1] = 0;
		packetHeaderValues[2] = timecode;
		packetHeaderValues[0] = 9;

		if (codecData != null)
		{
			sampleData[0] = 23;
			sampleData[1] = 0;
			sampleData[2] = 0;
			sampleData[3] = 0;
			sampleData[4] = 0;
			System.arraycopy(codecData, 0, sampleData, 5, codecData.length);
			
			packetHeaderValues[1] = codecData.length + 5;
			// The configuration goes out with timecode 0 and without a forced full header,
			// whatever timecode and isFirstPacket were passed.
			packetHeaderValues[2] = 0;
			
			boolean fullHeader = false;
			for(int i=0;i<(sendTwice?2:1);i++)
			{
				int writeCount = directOutputBuf(packetHeaderValues, fullHeader, stream.getSrc(), fos, obj, chunkWorkBuffer, chunkSize, sampleData);
				totalPacketSize += writeCount;
				statResults[2] += writeCount;
				statResults[3]++;
			}
		}
		
		// Returns 0 when codecData is null, which callers treat as no configuration sent.
		return totalPacketSize;
	}
	
	
	/**
	 * Gets the audio codec config.
	 *
	 * @param sampleDesc the sample desc
	 * @return the audio codec config
	 */
	protected byte[] getAudioCodecConfig(long sampleDesc)
	{
		byte[] codecData = null;
		// Same walk as getVideoCodecConfig, but on the audio track's esds data; needs an open
		// container, and readMetadata calls it with description 0.
		QTAtommoov moov = container.getMoovAtom();
		if (moov != null)
		{
			QTAtomtrak trak = moov.getAudioTrack(trackIndexAudio);
			if (trak != null)
			{
				QTAtommdia mdia = trak.getMdiaAtom();
				if (mdia != null)
				{
					QTAtomminf minf = mdia.getMinfAtom();
					if (minf != null)
					{
						QTAtomstbl stbl = minf.getStblAtom();
						if (stbl != null)
						{
							ESDSData codecBox = stbl.getESDSData((int)sampleDesc);
							if (codecBox != null)
								codecData = codecBox.specData;
						}
					}
				}
			}
		}
		return codecData;
	}

	/**
	 * Send audio trak data.
	 *
	 * @param timecode the timecode
	 * @param isFirstPacket the is first packet
	 * @param stream the stream
	 * @param fos the fos
	 * @param obj the obj
	 * @param cursorInfo the cursor info
	 * @param writeControl the write control
	 * @param returnResults the return results
	 * @param statResults the stat results
	 * @param zeroTimecode the zero timecode
	 * @param codecData the AAC decoder configuration
	 * @return the int
	 */
	public int sendAudioTrakData(int timecode,boolean isFirstPacket, IMediaStream stream, OutputStream fos,AMFObj obj, PlaylistCursor cursorInfo, PlaylistWriteControl writeControl, PlaylistReaderWriteResults returnResults,long statResults[], boolean zeroTimecode, byte[] codecData)
	{
		
		int totalPacketSize = 0;
		// Nothing is written without configuration bytes, and 0 is returned.
		if (codecData != null)
		{	
			int chunkSize = cursorInfo.getWriteControl().getChunkSize();
			checkWorkBuffer(chunkSize);
			
			int packetHeaderValues[] = new int[5];
			packetHeaderValues[1] = 0;
			packetHeaderValues[2] = timecode;
			packetHeaderValues[0] = 8;
			
			byte[] sampleData = new byte[2 + codecData.length];
			
			// The payload is 0xaf and 0 followed by the configuration, so a two-byte configuration
			// makes a four-byte message; unlike sendVideoTrakData, the caller's timecode and
			// full-header flag are kept.
			sampleData[0] = (byte)0xaf;
			sampleData[1] = 0;
			System.arraycopy(codecData, 0, sampleData, 2, codecData.length);
			
			packetHeaderValues[1] = 2 + codecData.length;
			
			int writeCount = directOutputBuf(packetHeaderValues, isFirstPacket, stream.getSrc(), fos, obj, chunkWorkBuffer, chunkSize, sampleData);
			totalPacketSize += writeCount;
			// Audio bytes and counts go to statResults slots 0 and 1.
			statResults[0] += writeCount;
			statResults[1]++;
		}
		
		return totalPacketSize;
	}

	/**
	 * Write packets.
	 *
	 * @param stream the stream
	 * @param fos the fos
	 * @param audioHeader the audio header
	 * @param videoHeader the video header
	 * @param dataHeader the data header
	 * @param cursorInfo the cursor info
	 * @param writeControl the write control
	 * @param returnResults the return results
	 * @param statResults the stat results
	 * @param fastPlaySettings the fast play settings
	 * @param zeroTimecode the zero timecode
	 * @return the int
	 */
	public int writePackets(IMediaStream stream,OutputStream fos,AMFObj audioHeader, AMFObj videoHeader, AMFObj dataHeader, PlaylistCursor cursorInfo, PlaylistWriteControl writeControl, PlaylistReaderWriteResults returnResults,long statResults[],FastPlaySettings fastPlaySettings, boolean zeroTimecode) {
		int totalPacketSize = 0;
		if (container == null)
			return 0;
		// Direction 0 or no fast-play settings use the forward writer; any other direction goes to
		// writePacketsFastPlay.
		if (fastPlaySettings != null)
		{
			if (fastPlaySettings.getDirection() == 0)
				totalPacketSize = writePackets(stream,fos,audioHeader, videoHeader, dataHeader, cursorInfo, writeControl, returnResults,statResults, zeroTimecode);
			else
				totalPacketSize = writePacketsFastPlay(stream,fos,audioHeader, videoHeader, dataHeader, cursorInfo, writeControl, returnResults,statResults,fastPlaySettings, zeroTimecode);
		}
		else
		{
			totalPacketSize = writePackets(stream,fos,audioHeader, videoHeader, dataHeader, cursorInfo, writeControl, returnResults,statResults, zeroTimecode);
		}
		return totalPacketSize;
	}
	
	/**
	 * Write packets.
	 *
	 * @param stream the stream
	 * @param fos the fos
	 * @param audioHeader the audio header
	 * @param videoHeader the video header
	 * @param dataHeader the data header
	 * @param cursorInfo the cursor info
	 * @param writeControl the write control
	 * @param returnResults the return results
	 * @param statResults the stat results
	 * @param zeroTimecode the zero timecode
	 * @return the int
	 */
	public int writePackets(IMediaStream stream,OutputStream fos,AMFObj audioHeader, AMFObj videoHeader, AMFObj dataHeader, PlaylistCursor cursorInfo, PlaylistWriteControl writeControl, PlaylistReaderWriteResults returnResults,long statResults[], boolean zeroTimecode) {
		int totalPacketSize = 0;
		boolean videoSent = false;
		int packetCount = 0;
		
		// maxTC bounds the batch: a positive value stops at that time, and 0 means a short batch
		// that ends after a video frame or after more than 20 samples.
		long maxTC = writeControl.getMaxTC();
		
		videoFileStream.setDirecton(1);
		
		int chunkSize = cursorInfo.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);
		
		while(true)
		{	
			synchronized (lock)
			{
				if (cursorInfo.isBreakLoop())
					break;
				
				if (cursor.isAtEnd())
				{
					returnResults.setHitEnd(true);
					break;
				}

				// The header slots are filled from the cursor's current sample before the switch;
				// slot 2 starts as the sample's time and is then rewritten to an absolute or a
				// delta value for each type.
				chunkHeaderValues[2] = (int)cursor.getTimeMillis();
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);
				
				long sample = cursor.getSample();
				long sampleDesc = getSampleDesc(cursor, sample, chunkHeaderValues[0]);
				
				// The int time is widened without its sign, so times past 2^31 ms still compare
				// correctly with maxTC.
				long lastTimecode = chunkHeaderValues[2] & 0xFFFFFFFFL;
				// The check comes before writing, so a sample at or past maxTC stays under the
				// cursor for the next call.
				if (maxTC > 0 && lastTimecode >= maxTC)
					break;
				
				switch (chunkHeaderValues[0])
				{
					case 8:
					{
						// Audio is dropped when the stream does not receive it or the write
						// control skips or filters audio; the cursor still advances.
						if (!stream.isReceiveAudio() || writeControl.isSkipAudio() || writeControl.isAudioFilter())
							break;
						
						boolean sendAbsAudioTC = cursorInfo.isSendAbsAudioTC();
						// The first audio message after a reset carries the absolute time plus the
						// start offset. If that sum is negative the sample is dropped and the flag
						// stays set, so the next sample tries again.
						if (cursorInfo.isSendAbsAudioTC())
						{
							chunkHeaderValues[2] = (int)(chunkHeaderValues[2] + cursorInfo.getStartTCOffset());
							if (chunkHeaderValues[2] < 0)
								break;
							cursorInfo.setSendAbsAudioTC(false);
						}
						else
							chunkHeaderValues[2] = (int)((lastTimecode - cursorInfo.getLastAudioTC()) & 0xFFFFFFFFL);
						
						if (chunkHeaderValues[2] >= 0)
						{
							if (zeroTimecode)
								chunkHeaderValues[2] = 0;
							
							// Configuration is resent only when the sample description changes and
							// the PlaylistCursor does not already hold the same bytes; it then
							// carries this message's timecode and header flag, and the frame
							// itself follows with delta 0.
							if (sampleDesc != cursorInfo.getAudioSampleDesc())
							{
								byte[] audioCodecConfig = getAudioCodecConfig(sampleDesc);
								if (!cursorInfo.compareAndSetAudioCodecConfig(audioCodecConfig) && sendAudioTrakData(chunkHeaderValues[2], sendAbsAudioTC, stream, fos, audioHeader, cursorInfo, writeControl, returnResults, statResults, zeroTimecode, audioCodecConfig) > 0)
								{
									sendAbsAudioTC = false;
									chunkHeaderValues[2] = 0;
								}
								cursorInfo.setAudioSampleDesc(sampleDesc);
							}
							
							// The last audio time is updated only for audio that is actually
							// written, so the next delta is measured from this sample.
							cursorInfo.setLastAudioTC(lastTimecode);
							cursorInfo.incAudioPacketCount();
							
							// The header is forced full while this is still the absolute-time
							// message.
							int writeCount = directOutput(chunkHeaderValues, sample, sendAbsAudioTC, stream.getSrc(), fos, audioHeader, chunkWorkBuffer, chunkSize, cursor, false);
							totalPacketSize += writeCount;
							returnResults.incAudioPackets();
							statResults[0] += writeCount;
							statResults[1]++;
						}
						break;
					}
					case 9:
					{
						// Video is skipped only when the stream refuses video and the codec is not
						// 7; with codec 7, refused video still goes out as header-only frames.
						if (!stream.isReceiveVideo() && videoCodec != 7)
							break;
						
						// After a reset, frames are dropped until FLVUtils reports frame type 1
						// from the first byte.
						if (cursorInfo.isWaitForKeyFrame())
						{
							if (FLVUtils.getFrameType(chunkHeaderValues[3]) != 1)
								break;
							cursorInfo.setWaitForKeyFrame(false);
						}
						
						boolean sendAbsVideoTC = cursorInfo.isSendAbsVideoTC();
						if (cursorInfo.isSendAbsVideoTC())
						{
							// A non-negative forced timecode replaces both the sent time and
							// lastTimecode, so later deltas continue from the forced time; it is
							// cleared once used.
							long forceVideoTC = cursorInfo.getForceVideoTC();
							if (forceVideoTC >= 0)
							{
								chunkHeaderValues[2] = (int)(forceVideoTC + cursorInfo.getStartTCOffset());
								lastTimecode = forceVideoTC;
							}
							else
								chunkHeaderValues[2] = (int)(chunkHeaderValues[2] + cursorInfo.getStartTCOffset());
							
							if (chunkHeaderValues[2] < 0)
								break;
							cursorInfo.setForceVideoTC(-1);
							cursorInfo.setSendAbsVideoTC(false);
						}
						else
							chunkHeaderValues[2] = (int)((lastTimecode - cursorInfo.getLastVideoTC()) & 0xFFFFFFFFL);
						
						// The write control filters frames by their first byte; filtered frames
						// are not written and are tallied below.
						boolean testVideoFrame = writeControl.testVideoFrame(chunkHeaderValues[3]);
						if (chunkHeaderValues[2] >= 0 && testVideoFrame)
						{
							if (zeroTimecode)
								chunkHeaderValues[2] = 0;
							
							if (sampleDesc != cursorInfo.getVideoSampleDesc())
							{
								byte[] videoCodecConfig = getVideoCodecConfig(sampleDesc);
								if (!cursorInfo.compareAndSetVideoCodecConfig(videoCodecConfig))
								{
									int trakDataSize = sendVideoTrakData(chunkHeaderValues[2], sendAbsVideoTC, stream, fos, videoHeader, cursorInfo, writeControl, returnResults, statResults, zeroTimecode, videoCodecConfig);
									if (trakDataSize > 0)
									{
										sendAbsVideoTC = false;
										chunkHeaderValues[2] = 0;
									}
									// Unlike writeGeneratedKeyFrame and writePacketsFastPlay, this
									// loop adds the configuration bytes to totalPacketSize.
									totalPacketSize += trakDataSize;
								}
								cursorInfo.setVideoSampleDesc(sampleDesc);
							}
							
							cursorInfo.setLastVideoTC(lastTimecode);
							cursorInfo.incVideoPacketCount();
							
							// video is not wanted: send the frame header without payload
							boolean emptyPayload = !stream.isReceiveVideo() && videoCodec == 7;
							int writeCount = directOutput(chunkHeaderValues, sample, sendAbsVideoTC, stream.getSrc(), fos, videoHeader, chunkWorkBuffer, chunkSize, cursor, emptyPayload);
							totalPacketSize += writeCount;
							returnResults.incVideoPackets();
							
							// after the last video sample also send an empty video packet
							if (videoSampleCount > 0 && sample == videoSampleCount - 1)
							{
								totalPacketSize += directOutput(chunkHeaderValues, sample, sendAbsVideoTC, stream.getSrc(), fos, videoHeader, chunkWorkBuffer, chunkSize, cursor, true);
								returnResults.incVideoPackets();
							}
							
							videoSent = true;
							statResults[2] += writeCount;
							statResults[3]++;
							break;
						}
						
						if (!testVideoFrame)
						{
							// Filtered video frames are tallied in statResults slots 6 and 7.
							statResults[6] += chunkHeaderValues[1];
							statResults[7]++;
						}
						break;
					}
					case 15:
					case 18:
					{
						// skip the metadata sample already read in readMetadata()
						if (onMetadataSample >= 0 && sample == onMetadataSample)
							break;
						
						// Data timecodes follow the same absolute-then-delta rule as audio,
						// measured against the last broadcast time.
						boolean sendAbsBroadcastTC = cursorInfo.isSendAbsBroadcastTC();
						if (cursorInfo.isSendAbsBroadcastTC())
						{
							chunkHeaderValues[2] = (int)(chunkHeaderValues[2] + cursorInfo.getStartTCOffset());
							if (chunkHeaderValues[2] < 0)
								break;
							cursorInfo.setSendAbsBroadcastTC(false);
						}
						else
							chunkHeaderValues[2] = (int)((lastTimecode - cursorInfo.getLastBroadcastTC()) & 0xFFFFFFFFL);
						
						cursorInfo.setLastBroadcastTC(lastTimecode);
						cursorInfo.incDataPacketCount();
						
						if (zeroTimecode)
							chunkHeaderValues[2] = 0;
						
						int writeCount = directOutput(chunkHeaderValues, sample, sendAbsBroadcastTC, stream.getSrc(), fos, dataHeader, chunkWorkBuffer, chunkSize, cursor, false);
						totalPacketSize += writeCount;
						statResults[4] += writeCount;
						statResults[5]++;
						break;
					}
				}
				
				// Every sample visited counts toward the 20-sample limit, including dropped ones.
				returnResults.setLastTC(lastTimecode);
				packetCount++;
				cursor.moveNextSample();
				
				// With maxTC 0 the batch ends after a video frame or after more than 20 samples;
				// otherwise it ends once a sample at or past maxTC has been handled.
				if (maxTC == 0)
				{
					if (videoSent || packetCount > 20)
						break;
				}
				else if (lastTimecode >= maxTC)
					break;
			}
		}
		
		returnResults.setTotalSize(totalPacketSize);
		
		return totalPacketSize;
	}
	
	
	
	/**
	 * Write packets fast play.
	 *
	 * @param stream the stream
	 * @param fos the fos
	 * @param audioHeader the audio header
	 * @param videoHeader the video header
	 * @param dataHeader the data header
	 * @param cursorInfo the cursor info
	 * @param writeControl the write control
	 * @param returnResults the return results
	 * @param statResults the stat results
	 * @param fastPlaySettings the fast play settings
	 * @param zeroTimecode the zero timecode
	 * @return the int
	 */
	public int writePacketsFastPlay(IMediaStream stream, OutputStream fos,AMFObj audioHeader,AMFObj videoHeader,AMFObj dataHeader, PlaylistCursor cursorInfo, PlaylistWriteControl writeControl, PlaylistReaderWriteResults returnResults, long statResults[],FastPlaySettings fastPlaySettings, boolean zeroTimecode) {
		int totalPacketSize = 0;
		
		// Handles only video and data samples; audio samples are passed over. The sample reader is
		// given the fast-play direction.
		double mult = fastPlaySettings.getMultiplier();
		int direction = fastPlaySettings.getDirection();
		long sleepTime = Math.round(1000.0/fastPlaySettings.getFps());

		long startTC = fastPlaySettings.getStartTC();
		
		
		videoFileStream.setDirecton(direction);
		
		// Backward play clears the PlaylistCursor's D-frame and P-frame permissions before any
		// frame is sent.
		if (direction < 0)
		{
			cursorInfo.setVideoCanDFrame(false);
			cursorInfo.setVideoCanPFrame(false);
		}
		
		int chunkSize = cursorInfo.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);

		boolean videoSent = false;

		long maxTC = writeControl.getMaxTC();

		
		while(true)
		{	
			synchronized(lock)
			{
				if (cursorInfo.isBreakLoop())
					break;
				
				if (cursor.isAtEnd())
				{
					returnResults.setHitEnd(true);
					break;
				}

				chunkHeaderValues[2] = (int)cursor.getTimeMillis();
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);
				
				long sample = cursor.getSample();
				long sampleDesc = getSampleDesc(cursor, sample, chunkHeaderValues[0]);

				long lastTimecode = chunkHeaderValues[2] & 0xFFFFFFFFL;
				if (maxTC > 0 && lastTimecode >= maxTC)
					break;
				
				switch (chunkHeaderValues[0])
				{
					case 9:
					{
						// The frame type is read once from the first byte and used both for
						// key-frame waiting and for choosing which frames to send.
						int frameType = FLVUtils.getFrameType(chunkHeaderValues[3]);
						if (cursorInfo.isWaitForKeyFrame())
						{
							if (frameType != 1)
								break;
							cursorInfo.setWaitForKeyFrame(false);
						}
						
						boolean sendFrame = true;
						boolean sendAbsVideoTC = cursorInfo.isSendAbsVideoTC();
						boolean writeAbsVideoTC = cursorInfo.isSendAbsVideoTC();
						// The first frame gets the absolute time, forced or from the sample, plus
						// the start offset, and starts the fast-play clock at lastTimecode.
						if (sendAbsVideoTC)
						{
							long forceVideoTC = cursorInfo.getForceVideoTC();
							if (forceVideoTC >= 0)
							{
								chunkHeaderValues[2] = (int)(forceVideoTC + cursorInfo.getStartTCOffset());
								lastTimecode = forceVideoTC;
							}
							else
								chunkHeaderValues[2] = (int)(chunkHeaderValues[2] + cursorInfo.getStartTCOffset());
							
							if (chunkHeaderValues[2] < 0)
								break;
							cursorInfo.setForceVideoTC(-1);
							cursorInfo.setSendAbsVideoTC(false);
							cursorInfo.setLastVideoFastTC(lastTimecode);
						}
						else
						{
							// only key frames are sent, timecodes scaled by the multiplier
							long elapsedTC = cursorInfo.getLastVideoFastTC() - startTC;
							// After the first frame only key frames are sent, and the distance
							// from startTC is divided by the multiplier. With startTC 0,
							// multiplier 4, fast clock at 0 and a key frame at 2000 ms, the delta
							// is round(2000 / 4) - 0 = 500.
							long deltaTC = Math.round(Math.abs(startTC - lastTimecode) / mult) - elapsedTC;
							sendFrame = frameType == 1;
							if (sendFrame)
							{
								chunkHeaderValues[2] = (int)(deltaTC & 0xFFFFFFFFL);
								cursorInfo.incLastVideoFastTC(deltaTC);
							}
						}
						
						if (sendFrame)
						{
							if (zeroTimecode)
								chunkHeaderValues[2] = 0;
							
							if (sampleDesc != cursorInfo.getVideoSampleDesc())
							{
								byte[] videoCodecConfig = getVideoCodecConfig(sampleDesc);
								// Configuration uses writeAbsVideoTC as its header flag and clears
								// it once sent, leaving sendAbsVideoTC unchanged.
								if (!cursorInfo.compareAndSetVideoCodecConfig(videoCodecConfig) && sendVideoTrakData(chunkHeaderValues[2], writeAbsVideoTC, stream, fos, videoHeader, cursorInfo, writeControl, returnResults, statResults, zeroTimecode, videoCodecConfig) > 0)
								{
									writeAbsVideoTC = false;
									chunkHeaderValues[2] = 0;
								}
								cursorInfo.setVideoSampleDesc(sampleDesc);
							}
							
							cursorInfo.setLastVideoTC(lastTimecode);
							cursorInfo.incVideoPacketCount();
							
							int writeCount = directOutput(chunkHeaderValues, sample, writeAbsVideoTC, stream.getSrc(), fos, videoHeader, chunkWorkBuffer, chunkSize, cursor, false);
							totalPacketSize += writeCount;
							videoSent = true;
							statResults[2] += writeCount;
							statResults[3]++;
							returnResults.incVideoPackets();
							
							// Forward play allows P frames after any sent frame and D frames after
							// a sent key frame; a frame that is not sent withdraws the same
							// permissions.
							if (direction > 0)
							{
								cursorInfo.setVideoCanPFrame(true);
								if (frameType == 1)
									cursorInfo.setVideoCanDFrame(true);
							}
							break;
						}
						
						if (direction > 0)
						{
							cursorInfo.setVideoCanPFrame(false);
							if (frameType == 1)
								cursorInfo.setVideoCanDFrame(false);
						}
						break;
					}
					case 15:
					case 18:
					{
						if (onMetadataSample >= 0 && sample == onMetadataSample)
							break;
						
						// A data sample's absolute time is its time plus the start offset;
						// negative results are dropped, and calcTCAdj maps the rest onto the
						// adjusted timeline. Data messages always force a full header.
						long absTimecode = (chunkHeaderValues[2] & 0xFFFFFFFFL) + cursorInfo.getStartTCOffset();
						if (absTimecode < 0)
							break;
						chunkHeaderValues[2] = (int)(cursorInfo.calcTCAdj(absTimecode) & 0xFFFFFFFFL);
						
						if (zeroTimecode)
							chunkHeaderValues[2] = 0;
						
						int writeCount = directOutput(chunkHeaderValues, sample, true, stream.getSrc(), fos, dataHeader, chunkWorkBuffer, chunkSize, cursor, false);
						totalPacketSize += writeCount;
						cursorInfo.setLastBroadcastTC(lastTimecode);
						cursorInfo.incDataPacketCount();
						statResults[4] += writeCount;
						statResults[5]++;
						break;
					}
				}
				
				returnResults.setLastTC(lastTimecode);
				
				// The cursor moves backwards for negative directions and forwards otherwise.
				if (direction < 0)
					cursor.movePrevSample();
				else
					cursor.moveNextSample();
				
				// The batch ends only after a video frame was sent, and then either at once (maxTC
				// 0) or when the adjusted time reaches maxTC.
				if (videoSent && (maxTC == 0 || cursorInfo.calcTCAdj(lastTimecode) >= maxTC))
					break;
			}
		}
		
		returnResults.setTotalSize(totalPacketSize);
		return totalPacketSize;
	}
	
	
	/**
	 * Writes one sample from the read ahead buffer as chunked output.
	 */
	protected int directOutput(int[] headerValues, long sample, boolean forceFullHeader, int src, OutputStream out, AMFObj amfObj, byte[] workBuffer, int chunkSize, H264Cursor cursorInfo, boolean emptyPayload)
	{
		int totalSize = 0;
		try
		{
			long timecode = headerValues[2] & 0xFFFFFFFFL;
			int packetType = headerValues[0];
			int dataSize = 0;
			byte[] dataBuffer = null;
			int dataOffset = 0;
			
			// Sample bytes come from the read-ahead packet; without one dataSize stays 0 and only
			// the prefix bytes are sent.
			H264ReadAheadPacket readAheadPacket = getReadAheadPacket(packetType, sample);
			if (readAheadPacket != null)
			{
				dataBuffer = readAheadPacket.getBuffer();
				dataOffset = readAheadPacket.getBufferOffet();
				int packetSize = (int)readAheadPacket.getSize();
				// A data sample whose first byte is 0 is sent as type 15 even if the cursor
				// reported 18.
				if (packetSize > 0 && (packetType == 18 || packetType == 15) && dataBuffer[dataOffset] == 0)
					packetType = 15;
				dataSize = packetSize;
			}
			if (emptyPayload)
				dataSize = 0;
			headerValues[1] = dataSize;
			
			// The prefix is audioExtraSize bytes for audio and five for video, and data has none;
			// a 1000-byte video sample therefore has payloadSize 1005.
			int extraSize = 0;
			if (packetType == 8)
				extraSize = audioExtraSize;
			else if (packetType == 9)
				extraSize = 5;
			int payloadSize = dataSize + extraSize;
			
			int id = amfObj.getId();
			// A full 12-byte header is used when the AMFObj is new, when the caller forces it or
			// when the source id changed; otherwise it is 8 bytes without the source id. The
			// AMFObj keeps the values written, for the next message to compare against.
			boolean fullHeader = amfObj.isNew() | forceFullHeader;
			amfObj.setNew(false);
			
			int headerSize = 1;
			// workBuffer layout: byte 0 chunk id, 1-3 timecode, 4-6 payload size big-endian, 7
			// type, 8-11 source id low byte first.
			workBuffer[0] = (byte)(0xff & id);
			if (fullHeader || amfObj.getSrc() != src)
			{
				workBuffer[8] = (byte)(0xff & src);
				workBuffer[9] = (byte)(0xff & (src >> 8));
				workBuffer[10] = (byte)(0xff & (src >> 16));
				workBuffer[11] = (byte)(0xff & (src >> 24));
				amfObj.setSrc(src);
				headerSize += 4;
			}
			
			workBuffer[4] = (byte)(0xff & (payloadSize >> 16));
			workBuffer[5] = (byte)(0xff & (payloadSize >> 8));
			workBuffer[6] = (byte)(0xff & payloadSize);
			workBuffer[7] = (byte)packetType;
			amfObj.setSize(payloadSize);
			amfObj.setType(packetType);
			headerSize += 4;
			
			boolean extendedTimecode = false;
			// Times of 16777215 ms (0xFFFFFF) or more set the three timecode bytes to 0xFF and add
			// a four-byte full time after the header and after every continuation header; 20000000
			// ms takes this path.
			if (timecode >= 16777215L)
			{
				workBuffer[1] = -1;
				workBuffer[2] = -1;
				workBuffer[3] = -1;
				extendedTimecode = true;
			}
			else
			{
				workBuffer[1] = (byte)(0xffL & (timecode >> 16));
				workBuffer[2] = (byte)(0xffL & (timecode >> 8));
				workBuffer[3] = (byte)(0xffL & timecode);
			}
			amfObj.setTimecode(timecode);
			headerSize += 3;
			
			if (AMFObj.AMFDEBUGHEADERSIZE)
			{
				String msg = FileChunk.equals(43 * 49, "") + headerSize;
				if (headerSize <= 4)
					WMSLoggerFactory.getLogger(null).error(msg);
				else
					WMSLoggerFactory.getLogger(null).info(msg);
			}
			
			// Chunk ids of 64 and up use the two- or three-byte basic header: a first byte with
			// the format bits and the size marker, then id minus 64, low byte first.
			if (id >= 64)
			{
				int streamId = id - 64;
				int idSize = streamId > 255 ? 3 : 2;
				byte[] idBytes = new byte[idSize];
				switch (headerSize)
				{
					case 1:
						idBytes[0] = (byte)(192 + (idSize - 2));
						break;
					case 4:
						idBytes[0] = (byte)(128 + (idSize - 2));
						break;
					case 8:
						idBytes[0] = (byte)(64 + (idSize - 2));
						break;
					case 12:
						idBytes[0] = (byte)(0 + (idSize - 2));
						break;
				}
				idBytes[1] = (byte)(0xff & streamId);
				if (idSize == 3)
					idBytes[2] = (byte)(0xff & (streamId >> 8));
				out.write(idBytes, 0, idSize);
				out.write(workBuffer, 1, headerSize - 1);
				totalSize += headerSize + 1;
			}
			else
			{
				// Ids below 64 fit in one byte; 0x40 marks the 8-byte form, and the 12-byte form
				// keeps the top bits at 0.
				switch (headerSize)
				{
					case 1:
						workBuffer[0] |= 0xc0;
						break;
					case 4:
						workBuffer[0] |= 0x80;
						break;
					case 8:
						workBuffer[0] |= 0x40;
						break;
				}
				out.write(workBuffer, 0, headerSize);
				totalSize += headerSize;
			}
			
			if (extendedTimecode)
			{
				workBuffer[0] = (byte)(0xffL & (timecode >> 24));
				workBuffer[1] = (byte)(0xffL & (timecode >> 16));
				workBuffer[2] = (byte)(0xffL & (timecode >> 8));
				workBuffer[3] = (byte)(0xffL & timecode);
				out.write(workBuffer, 0, 4);
				totalSize += 4;
			}
			
			boolean firstChunk = true;
			// The payload is cut into chunkSize pieces, each after the first preceded by a
			// continuation header; 300 bytes at chunk size 128 go out as 128, 128 and 44, with two
			// continuation headers.
			if (payloadSize > 0)
			{
				int written = 0;
				byte[] srcBuffer = dataBuffer;
				int srcOffset = dataOffset;
				do
				{
					if (written > 0)
					{
						// continuation chunk header
						if (id >= 64)
						{
							int streamId = id - 64;
							int idSize = streamId > 255 ? 3 : 2;
							workBuffer[0] = (byte)(192 + (idSize - 2));
							workBuffer[1] = (byte)(0xff & streamId);
							if (idSize == 3)
								workBuffer[2] = (byte)(0xff & (streamId >> 8));
							out.write(workBuffer, 0, idSize);
							totalSize += idSize;
						}
						else
						{
							workBuffer[0] = (byte)((0xff & id) | 0xc0);
							out.write(workBuffer, 0, 1);
							totalSize++;
						}
						if (extendedTimecode)
						{
							workBuffer[0] = (byte)(0xffL & (timecode >> 24));
							workBuffer[1] = (byte)(0xffL & (timecode >> 16));
							workBuffer[2] = (byte)(0xffL & (timecode >> 8));
							workBuffer[3] = (byte)(0xffL & timecode);
							out.write(workBuffer, 0, 4);
							totalSize += 4;
						}
					}
					
					int writeSize = chunkSize;
					if (writeSize > payloadSize - written)
						writeSize = payloadSize - written;
					
					try
					{
						// The first piece starts with the prefix: the first byte, then 1, then for
						// video the cursor's composition offset in three big-endian bytes. That
						// piece therefore carries writeSize minus extraSize sample bytes.
						if (extraSize > 0 && firstChunk)
						{
							workBuffer[0] = getFirstByte(cursorInfo);
							workBuffer[1] = 1;
							if (extraSize >= 5 && cursorInfo.getCurrentType() == 9)
							{
								int cttsMillis = cursorInfo.getCTTSMillis();
								workBuffer[2] = (byte)((cttsMillis >> 16) & 0xff);
								workBuffer[3] = (byte)((cttsMillis >> 8) & 0xff);
								workBuffer[4] = (byte)(cttsMillis & 0xff);
							}
							out.write(workBuffer, 0, extraSize);
						}
						if (srcBuffer != null)
						{
							int len = firstChunk ? writeSize - extraSize : writeSize;
							out.write(srcBuffer, srcOffset, len);
							srcOffset += len;
						}
						firstChunk = false;
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.lastIndexOf("", 9 * 39)+e.toString());
						e.printStackTrace();
					}
					totalSize += writeSize;
					written += writeSize;
				}
				while (written != payloadSize);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.lastIndexOf("", -31 - -14)+e.toString());
			e.printStackTrace();
		}
		// Returns every byte written, headers and extended timecodes included.
		return totalSize;
	}
	
	
	/**
	 * Writes the given buffer as chunked output.
	 */
	protected int directOutputBuf(int[] headerValues, boolean forceFullHeader, int src, OutputStream out, AMFObj amfObj, byte[] workBuffer, int chunkSize, byte[] dataBuffer)
	{
		// Uses the same chunk framing as directOutput, but the payload is the given buffer with
		// its size taken from headerValues[1], and no prefix is added.
		int totalSize = 0;
		try
		{
			long timecode = headerValues[2] & 0xFFFFFFFFL;
			int payloadSize = headerValues[1];
			int packetType = headerValues[0];
			
			int id = amfObj.getId();
			boolean fullHeader = amfObj.isNew() | forceFullHeader;
			amfObj.setNew(false);
			
			int headerSize = 1;
			workBuffer[0] = (byte)(0xff & id);
			if (fullHeader || amfObj.getSrc() != src)
			{
				workBuffer[8] = (byte)(0xff & src);
				workBuffer[9] = (byte)(0xff & (src >> 8));
				workBuffer[10] = (byte)(0xff & (src >> 16));
				workBuffer[11] = (byte)(0xff & (src >> 24));
				amfObj.setSrc(src);
				headerSize += 4;
			}
			
			workBuffer[4] = (byte)(0xff & (payloadSize >> 16));
			workBuffer[5] = (byte)(0xff & (payloadSize >> 8));
			workBuffer[6] = (byte)(0xff & payloadSize);
			workBuffer[7] = (byte)packetType;
			amfObj.setSize(payloadSize);
			amfObj.setType(packetType);
			headerSize += 4;
			
			// writeTimecode is true, so the timecode is always written and the header is never
			// shorter than 8 bytes.
			boolean writeTimecode = true;
			boolean extendedTimecode = false;
			if (writeTimecode || amfObj.getTimecode() != timecode)
			{
				if (timecode >= 16777215L)
				{
					workBuffer[1] = -1;
					workBuffer[2] = -1;
					workBuffer[3] = -1;
					extendedTimecode = true;
				}
				else
				{
					workBuffer[1] = (byte)(0xffL & (timecode >> 16));
					workBuffer[2] = (byte)(0xffL & (timecode >> 8));
					workBuffer[3] = (byte)(0xffL & timecode);
				}
				amfObj.setTimecode(timecode);
				headerSize += 3;
			}
			
			if (AMFObj.AMFDEBUGHEADERSIZE)
			{
				String msg = Base64.lastIndexOf("", 59 * 21) + headerSize;
				if (headerSize <= 4)
					WMSLoggerFactory.getLogger(null).error(msg);
				else
					WMSLoggerFactory.getLogger(null).info(msg);
			}
			
			if (id >= 64)
			{
				int streamId = id - 64;
				int idSize = streamId > 255 ? 3 : 2;
				byte[] idBytes = new byte[idSize];
				switch (headerSize)
				{
					case 1:
						idBytes[0] = (byte)(192 + (idSize - 2));
						break;
					case 4:
						idBytes[0] = (byte)(128 + (idSize - 2));
						break;
					case 8:
						idBytes[0] = (byte)(64 + (idSize - 2));
						break;
					case 12:
						idBytes[0] = (byte)(0 + (idSize - 2));
						break;
				}
				idBytes[1] = (byte)(0xff & streamId);
				if (idSize == 3)
					idBytes[2] = (byte)(0xff & (streamId >> 8));
				out.write(idBytes, 0, idSize);
				out.write(workBuffer, 1, headerSize - 1);
				totalSize += headerSize + 1;
			}
			else
			{
				switch (headerSize)
				{
					case 1:
						workBuffer[0] |= 0xc0;
						break;
					case 4:
						workBuffer[0] |= 0x80;
						break;
					case 8:
						workBuffer[0] |= 0x40;
						break;
				}
				out.write(workBuffer, 0, headerSize);
				totalSize += headerSize;
			}
			
			if (extendedTimecode)
			{
				workBuffer[0] = (byte)(0xffL & (timecode >> 24));
				workBuffer[1] = (byte)(0xffL & (timecode >> 16));
				workBuffer[2] = (byte)(0xffL & (timecode >> 8));
				workBuffer[3] = (byte)(0xffL & timecode);
				out.write(workBuffer, 0, 4);
				totalSize += 4;
			}
			
			if (payloadSize > 0)
			{
				int written = 0;
				do
				{
					if (written > 0)
					{
						// continuation chunk header
						if (id >= 64)
						{
							int streamId = id - 64;
							int idSize = streamId > 255 ? 3 : 2;
							workBuffer[0] = (byte)(192 + (idSize - 2));
							workBuffer[1] = (byte)(0xff & streamId);
							if (idSize == 3)
								workBuffer[2] = (byte)(0xff & (streamId >> 8));
							out.write(workBuffer, 0, idSize);
							totalSize += idSize;
						}
						else
						{
							workBuffer[0] = (byte)((0xff & id) | 0xc0);
							out.write(workBuffer, 0, 1);
							totalSize++;
						}
						if (extendedTimecode)
						{
							workBuffer[0] = (byte)(0xffL & (timecode >> 24));
							workBuffer[1] = (byte)(0xffL & (timecode >> 16));
							workBuffer[2] = (byte)(0xffL & (timecode >> 8));
							workBuffer[3] = (byte)(0xffL & timecode);
							out.write(workBuffer, 0, 4);
							totalSize += 4;
						}
					}
					
					int writeSize = chunkSize;
					if (writeSize > payloadSize - written)
						writeSize = payloadSize - written;
					
					try
					{
						// dataBuffer is read from offset written, so it must hold at least
						// payloadSize bytes.
						out.write(dataBuffer, written, writeSize);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.equals(9 * 5, "")+e.toString());
					}
					totalSize += writeSize;
					written += writeSize;
				}
				while (written != payloadSize);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.lastIndexOf("", 72 - 29)+e.toString());
			e.printStackTrace();
		}
		return totalSize;
	}
	
	
	/**
	 * Logs samples whose size is not positive or not below the given size.
	 *
	 * @param maxSize the size limit
	 */
	public void debugPackets(int maxSize)
	{
		// Walks a cursor of its own over the same tracks, so the playback cursor is untouched;
		// needs an open container.
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderH264.class);
		QTAtomtrak videoTrack = container.getMoovAtom().getVideoTrack(trackIndexVideo);
		QTAtomtrak audioTrack = container.getMoovAtom().getAudioTrack(trackIndexAudio);
		QTAtomtrak dataTrack = container.getMoovAtom().getDataTrack(trackIndexData);
		H264Cursor debugCursor = new H264Cursor(videoTrack, audioTrack, dataTrack, 1);
		int count = 0;
		while(true)
		{
			int size = (int)debugCursor.getSize();
			debugCursor.getTimeMillis();
			// Samples with a size of 0 or less, or of maxSize or more, are logged.
			if (size <= 0 || size >= maxSize)
				logger.info(FileChunk.equals(-10 - 6, "")+size+""+maxSize);
			debugCursor.moveNextSample();
			if (debugCursor.isAtEnd())
			{
				// count is incremented after each move that does not end the walk, so a file of N
				// samples logs N - 1.
				logger.info(Base64.lastIndexOf("", 166 / 36)+count);
				return;
			}
			count++;
		}
	}
	
	
	/**
	 * Builds the next read ahead request and schedules it for reading.
	 *
	 * @param prevRequest the request to continue from or null to start at the current cursor
	 * @return the request or null if at the end
	 */
	protected H264ReadAheadRequest tiggerNextReadAhead(H264ReadAheadRequest prevRequest)
	{
		H264ReadAheadRequest request = null;
		// The read-ahead cursor is created once and reused. It is placed at the end of
		// prevRequest, or at the main cursor when starting fresh.
		QTAtomtrak videoTrack = container.getMoovAtom().getVideoTrack(trackIndexVideo);
		QTAtomtrak audioTrack = container.getMoovAtom().getAudioTrack(trackIndexAudio);
		QTAtomtrak dataTrack = container.getMoovAtom().getDataTrack(trackIndexData);
		if (cursorReadAhead == null)
			cursorReadAhead = new H264Cursor(videoTrack, audioTrack, dataTrack);
		
		if (prevRequest != null)
			cursorReadAhead.setCurrentPosition(prevRequest.getCursorPosition());
		else
			cursorReadAhead.setCurrentPosition(cursor.getCurrentPosition());
		
		if (!cursorReadAhead.isAtEnd())
		{
			// Requests are recycled from readAheadCache, which is filled only when caching is on;
			// a recycled request is cleared but keeps the data track and handler it was given when
			// created.
			if (readAheadCache.size() > 0)
			{
				request = readAheadCache.remove(0);
				request.clear();
			}
			else
			{
				request = new H264ReadAheadRequest();
				request.setDataTrack(dataTrack);
				request.setDataDataToAMFHandler(dataDataToAMFHandler);
			}
			request.setFileStream(videoFileStream);
			request.setReadAheadTrigger(readAheadTrigger);
			
			long totalSize = 0;
			// Samples are added until the total passes readAheadSize, so the last one pushes it
			// over: with 65536 and 30000-byte samples, three samples (90000 bytes) are taken, and
			// a single larger sample is taken alone.
			do
			{
				long size = cursorReadAhead.getSize();
				int currentType = cursorReadAhead.getCurrentType();
				long sample = cursorReadAhead.getSample();
				long sampleDesc = cursorReadAhead.getSampleDesc();
				request.addPacket(currentType, sample, cursorReadAhead.getFileLoc(), size, sampleDesc);
				totalSize += size;
				cursorReadAhead.moveNextSample();
			}
			while (totalSize <= readAheadSize && !cursorReadAhead.isAtEnd());
			
			if (request != null)
			{
				// The end position is saved for the follow-up request, and the read itself is
				// queued on the vhost IO scheduler when a stream is present.
				request.setCursorPosition(cursorReadAhead.getCurrentPosition());
				if (stream != null)
					stream.getStreams().getVHost().getIOScheduler().executeRaw(request);
			}
		}
		return request;
	}
	
	
	/**
	 * Finds the read ahead packet for the sample, triggering new read aheads as needed.
	 *
	 * @param packetType the packet type
	 * @param sample the sample
	 * @return the packet or null
	 */
	protected H264ReadAheadPacket getReadAheadPacket(int packetType, long sample)
	{
		H264ReadAheadPacket packet = null;
		findPacket:
		{
			// Search order is the current request, then the prefetched next one, then a new
			// request at the main cursor; each is waited for before it is searched.
			if (currReadAhead != null)
			{
				currReadAhead.waitForComplete();
				packet = currReadAhead.getReadAheadPacket(packetType, sample);
				if (packet != null)
					break findPacket;
				// Spent requests go to readAheadCache only when caching is on; otherwise they are
				// dropped.
				if (cacheReadAhead)
					readAheadCache.add(currReadAhead);
				currReadAhead = null;
			}
			
			currReadAhead = nextReadAhead;
			nextReadAhead = null;
			if (currReadAhead != null)
			{
				currReadAhead.waitForComplete();
				packet = currReadAhead.getReadAheadPacket(packetType, sample);
				if (packet != null)
					break findPacket;
				if (cacheReadAhead)
					readAheadCache.add(currReadAhead);
				currReadAhead = null;
			}
			
			currReadAhead = tiggerNextReadAhead(null);
			if (currReadAhead != null)
			{
				currReadAhead.waitForComplete();
				packet = currReadAhead.getReadAheadPacket(packetType, sample);
				if (packet == null)
				{
					if (cacheReadAhead)
						readAheadCache.add(currReadAhead);
					currReadAhead = null;
				}
			}
		}
		
		// A hit past the request's trigger point schedules the next request from the end of the
		// current one, so the next read overlaps sending.
		if (packet != null && nextReadAhead == null && packet.isAfterTrigger)
			nextReadAhead = tiggerNextReadAhead(currReadAhead);
		
		// null when no request covers the sample, for example once the read-ahead cursor is at the
		// end.
		return packet;
	}
	
	
	/**
	 * Collects AMFPacket objects with absolute timecodes instead of writing chunks. It stops like
	 * the stream writer: at a positive maxTC, or otherwise after a video packet or more than 20
	 * packets. Here packetCount counts packets added, configuration packets included, not samples
	 * visited, and a null cursor ends the loop at once.
	 */
	public int writePackets(List<AMFPacket> amfPackets, PlaylistCursor cursorInfo, PlaylistWriteControl writeControl, PlaylistReaderWriteResults returnResults, long[] statResults, FastPlaySettings fastPlaySettings) {
		int totalPacketSize = 0;
		boolean lastWasVideo = false;
		int packetCount = 0;
		
		long maxTC = writeControl.getMaxTC();
		
		videoFileStream.setDirecton(1);
		
		while(true)
		{	
			synchronized(lock)
			{
				if (cursorInfo.isBreakLoop() || cursor == null)
					break;
				
				if (cursor.isAtEnd())
				{
					returnResults.setHitEnd(true);
					break;
				}

				chunkHeaderValues[2] = (int)cursor.getTimeMillis();
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);
				
				long sample = cursor.getSample();
				long sampleDesc = getSampleDesc(cursor, sample, chunkHeaderValues[0]);
																
				long lastTimecode = chunkHeaderValues[2] & 0xFFFFFFFFL;
				if (maxTC > 0 && lastTimecode >= maxTC)
					break;
				
				switch (chunkHeaderValues[0])
				{
					case 8:
					{
						if (!stream.isReceiveAudio() || writeControl.isSkipAudio() || writeControl.isAudioFilter())
							break;
						
						cursorInfo.setLastAudioTC(lastTimecode);
						cursorInfo.incAudioPacketCount();
						
						// Audio configuration is sent only when audioCodec is 10, which
						// readMetadata sets to 2 for the alternate framing; the description is
						// recorded only after a packet was built.
						if (audioCodec == 10 && sampleDesc != cursorInfo.getAudioSampleDesc())
						{
							byte[] audioCodecConfig = getAudioCodecConfig(sampleDesc);
							if (!cursorInfo.compareAndSetAudioCodecConfig(audioCodecConfig))
							{
								AMFPacket packet = createAudioConfigPacket(chunkHeaderValues[2], audioCodecConfig);
								if (packet != null)
								{
									packet.setAbsTimecode(lastTimecode);
									amfPackets.add(packet);
									packetCount++;
									totalPacketSize += packet.getSize();
									statResults[0] += packet.getSize();
									statResults[1]++;
									cursorInfo.setAudioSampleDesc(sampleDesc);
								}
							}
						}
						
						// A sample with no read-ahead bytes yields no packet, and the cursor
						// simply moves on.
						AMFPacket framePacket = getFramePacket(chunkHeaderValues, sample);
						if (framePacket != null)
						{
							framePacket.setAbsTimecode(lastTimecode);
							amfPackets.add(framePacket);
							packetCount++;
							totalPacketSize += framePacket.getSize();
							returnResults.incAudioPackets();
							lastWasVideo = false;
							statResults[0] += framePacket.getSize();
							statResults[1]++;
						}
						break;
					}
					case 9:
					{
						// Refused video is skipped entirely here, with no header-only frames.
						if (!stream.isReceiveVideo())
							break;
						
						if (cursorInfo.isWaitForKeyFrame())
						{
							if (FLVUtils.getFrameType(chunkHeaderValues[3]) != 1)
								break;
							cursorInfo.setWaitForKeyFrame(false);
						}
						
						boolean testVideoFrame = writeControl.testVideoFrame(chunkHeaderValues[3]);
						if (testVideoFrame)
						{
							if (sampleDesc != cursorInfo.getVideoSampleDesc())
							{
								byte[] videoCodecConfig = getVideoCodecConfig(sampleDesc);
								if (!cursorInfo.compareAndSetVideoCodecConfig(videoCodecConfig))
								{
									AMFPacket packet = createVideoConfigPacket(chunkHeaderValues[2], videoCodecConfig);
									if (packet != null)
									{
										packet.setAbsTimecode(lastTimecode);
										amfPackets.add(packet);
										packetCount++;
										totalPacketSize += packet.getSize();
										returnResults.incVideoPackets();
										statResults[2] += packet.getSize();
										statResults[3]++;
										cursorInfo.setVideoSampleDesc(sampleDesc);
									}
								}
							}
							
							cursorInfo.setLastVideoTC(lastTimecode);
							cursorInfo.incVideoPacketCount();
							
							AMFPacket framePacket = getFramePacket(chunkHeaderValues, sample);
							if (framePacket != null)
							{
								framePacket.setAbsTimecode(lastTimecode);
								amfPackets.add(framePacket);
								packetCount++;
								totalPacketSize += framePacket.getSize();
								returnResults.incVideoPackets();
								statResults[2] += framePacket.getSize();
								statResults[3]++;
								lastWasVideo = true;
							}
							break;
						}
						
						if (!testVideoFrame)
						{
							statResults[6] += chunkHeaderValues[1];
							statResults[7]++;
						}
						break;
					}
					case 15:
					case 18:
					{
						// The metadata sample already read by readMetadata is not sent again.
						if (onMetadataSample >= 0 && sample == onMetadataSample)
							break;
						
						cursorInfo.incDataPacketCount();
						
						AMFPacket framePacket = getFramePacket(chunkHeaderValues, sample);
						if (framePacket != null)
						{
							framePacket.setAbsTimecode(lastTimecode);
							amfPackets.add(framePacket);
							packetCount++;
							totalPacketSize += framePacket.getSize();
							returnResults.incDataPackets();
							lastWasVideo = false;
							statResults[4] += framePacket.getSize();
							statResults[5]++;
						}
						break;
					}
				}
				
				returnResults.setLastTC(lastTimecode);
				cursor.moveNextSample();
				
				if (maxTC == 0)
				{
					if (lastWasVideo || packetCount > 20)
						break;
				}
				else if (lastTimecode >= maxTC)
					break;
			}
		}
		
		returnResults.setTotalSize(totalPacketSize);
		
		return totalPacketSize;
		
	}	 

	/**
	 * Builds a type 9 packet of configuration length plus 5 bytes: 23, four zeros, then the
	 * configuration copied in at offset 5; returns null without configuration. Callers set the
	 * absolute timecode on the returned packet.
	 */
	private final AMFPacket createVideoConfigPacket(int timecode, byte[] codecData)
	{
		AMFPacket packet = null;
		if (codecData != null)
		{
			packet = new AMFPacket(9, 0, codecData.length + 5);
			byte[] sampleData = packet.getData();
			sampleData[0] = 23;
			sampleData[1] = 0;
			sampleData[2] = 0;
			sampleData[3] = 0;
			sampleData[4] = 0;
			packet.addDataEx(codecData, 0, 5, codecData.length);
		}
		return packet;
	}
	/**
	 * Builds a type 8 packet of 0xaf, 0 and the configuration, or null without configuration.
	 */
	private final AMFPacket createAudioConfigPacket(int timecode, byte[] codecData)
	{
		
		AMFPacket packet = null;
		if (codecData != null)
		{
			packet = new AMFPacket(8, 0, codecData.length + 2);
			byte[] sampleData = packet.getData();
			sampleData[0] = (byte)0xaf;
			sampleData[1] = 0;
			packet.addDataEx(codecData, 0, 2, codecData.length);
		}
		return packet;
		
	}
	
	
	/**
	 * Builds one AMFPacket for the sample from its read-ahead bytes, or returns null when there
	 * are none or they are empty. The prefix is five bytes for video (first byte, 1, composition
	 * offset), audioExtraSize bytes for audio and none for data. The first byte comes from the
	 * shared chunkHeaderValues field and the offset from the main cursor, so the cursor must still
	 * be on this sample.
	 */
	protected AMFPacket getFramePacket(int[] headerValues, long sample)
	{
		AMFPacket packet = null;

		try{
			int packetValue = headerValues[0];
			int chunkDataSize = 0;
	
			H264ReadAheadPacket readAheadPacket = getReadAheadPacket(packetValue, sample);
			if (readAheadPacket != null)
				chunkDataSize = (int)readAheadPacket.getSize();
	
			if (chunkDataSize > 0)
			{
				int dataValueLen = 5;
				if (packetValue == 8)
					dataValueLen = audioExtraSize;
				else if (packetValue == 18 || packetValue == 15)
					dataValueLen = 0;
	
				packet = new AMFPacket(headerValues[0], 0, chunkDataSize + dataValueLen);
				
				byte[] frameBuff = packet.getData();
	
				frameBuff[0] = (byte)chunkHeaderValues[3];
				if (dataValueLen > 1)
					frameBuff[1] = 1;

				if (dataValueLen == 5)
				{
					int samplePatchXTO = cursor.getCTTSMillis();
					frameBuff[2] = (byte)((samplePatchXTO >> 16) & 0xff);
					frameBuff[3] = (byte)((samplePatchXTO >> 8) & 0xff);
					frameBuff[4] = (byte)(samplePatchXTO & 0xff);
				}
				
				byte[] frameData = null;
				int frameOffset = 0;
				if (readAheadPacket != null)
				{
					frameData = readAheadPacket.getBuffer();
					frameOffset = readAheadPacket.boffset;
				}
				packet.addDataEx(frameData, frameOffset, dataValueLen, chunkDataSize);
			}		
		}catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.lastIndexOf("", 19 * 41)+e.toString());
			e.printStackTrace();
		}
		
		return packet;
	}

	
	public int getTrackIndexVideo() 
	{
		return trackIndexVideo;
	}


	/**
	 * <p>Method - setTrackIndexVideo(int)
	 * <p>Set's the video track index to parse.  This only applies to files with multiple video tracks.
	 * @param trackIndexVideo The index of the video track.
	 */
	public void setTrackIndexVideo(int trackIndexVideo) 
	{
		// Changing the index after open affects metadata and configuration lookups, but not the
		// cursor built during open.
		this.trackIndexVideo = trackIndexVideo;
	}

	/**
	 * Gets the track index audio.
	 *
	 * @return the track index audio
	 */
	public int getTrackIndexAudio() 
	{
		return trackIndexAudio;
	}

	/**
	 * <p>Method - setTrackIndexAudio(int)
	 * <p>Set's the audio track index to parse.  This only applies to files with multiple audio tracks (eg. alt languages).
	 * @param trackIndexAudio The index of the audio track.
	 */
	public void setTrackIndexAudio(int trackIndexAudio) 
	{
		this.trackIndexAudio = trackIndexAudio;
	}


	
	
	/**
	 * <p>Method - getTrackIndexData()
	 * <p>Get's the index of the data track
	 * @return The index of the data track that contains text data
	 */
	public int getTrackIndexData() {
		return trackIndexData;
	}


	/**
	 * <p>Method - setTrackIndexData(int)
	 * Set's the index of the data track
	 * @param trackIndexData The index of the data track that contains text data
	 */
	public void setTrackIndexData(int trackIndexData) {
		this.trackIndexData = trackIndexData;
	}

	
	/**
	 * <p>Method - getTrackCountVideo()
	 * <p>Get's the video track count for the current file
	 * @return The number of video tracks
	 */
	public int getTrackCountVideo()
	{
		int count = 0;
		// Track counts are 0 when nothing is open.
		if (container != null)
			count = container.getMoovAtom().getVideoTrackCount();
		return count;			
	}
	
	
	/**
	 * Gets the track count audio.
	 *
	 * @return the track count audio
	 */
	public int getTrackCountAudio()
	{
		int count = 0;
		if (container != null)
			count = container.getMoovAtom().getAudioTrackCount();
		return count;			
	}
	

	/**
	 * <p>Method - getTrackCountData()
	 * <p>Get's the data track count for the current file
	 * @return The number of data tracks
	 */
	public int getTrackCountData()
	{
		int count = 0;
		if (container != null)
			count = container.getMoovAtom().getDataTrackCount();
		return count;			
	}


	
	/**
	 * <p>Method - getTrackLanguageAudio(int)
	 * <p>Get's the audio track language
	 * @param trackIndex The index of the track
	 * @return The language
	 */
	public String getTrackLanguageAudio(int trackIndex)
	{
		String lang = "";
		// Languages default to an empty string when nothing is open.
		if (container != null)
			lang = container.getMoovAtom().getAudioTrackLanguage(trackIndex);
		return lang;			
	}

	/**
	 * <p>Method - getTrackLanguageData(int)
	 * <p>Get's the data track language
	 * @param trackIndex The index of the track
	 * @return The language
	 */
	public String getTrackLanguageData(int trackIndex)
	{
		String lang = "";
		if (container != null)
			lang = container.getMoovAtom().getDataTrackLanguage(trackIndex);
		return lang;			
	}


	/**
	 * <p>Method - getTrackDataTrackId(int)
	 * <p>Get's the data track id
	 * @param trakIndex The index of the track
	 * @return The data track id
	 */
	public long getTrackDataTrackId(int trakIndex)
	{
		long id = -1;
		if (container != null)
		{
			// Track ids default to -1 when nothing is open or no track has that index.
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA, trakIndex);
			if (trak != null)
				id = trak.getTkhdAtom().getTrackId();
		}
		
		
		return id;			
	}


	/**
	 * Gets the track audio track id.
	 *
	 * @param trakIndex the trak index
	 * @return the track audio track id
	 */
	public long getTrackAudioTrackId(int trakIndex)
	{
		long id = -1;
		if (container != null)
		{
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, trakIndex);
			if (trak != null)
				id = trak.getTkhdAtom().getTrackId();
		}
		
		
		return id;			
	}


	/**
	 * <p>Method - getTrackDataAtom(int)
	 * <p>Get's the raw trak atom for the data track
	 * @param trakIndex The index of the track
	 * @return The trak atom instance
	 */
	public QTAtomtrak getTrackDataAtom(int trakIndex)
	{
		QTAtomtrak trak = null;
		if (container != null)
			trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA, trakIndex);
		return trak;			
	}


	/**
	 * Gets the track audio atom.
	 *
	 * @param trakIndex the trak index
	 * @return the track audio atom
	 */
	public QTAtomtrak getTrackAudioAtom(int trakIndex)
	{
		QTAtomtrak trak = null;
		if (container != null)
			trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, trakIndex);
		return trak;			
	}


	/**
	 * Gets the track video atom.
	 *
	 * @param trakIndex the trak index
	 * @return the track video atom
	 */
	public QTAtomtrak getTrackVideoAtom(int trakIndex)
	{
		QTAtomtrak trak = null;
		if (container != null)
			trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trakIndex);
		return trak;			
	}
	
	/**
	 * Gets the track video track id.
	 *
	 * @param trakIndex the trak index
	 * @return the track video track id
	 */
	public long getTrackVideoTrackId(int trakIndex)
	{
		long id = -1;
		if (container != null)
		{
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trakIndex);
			if (trak != null)
				id = trak.getTkhdAtom().getTrackId();
		}
		
		
		return id;			
	}



	/**
	 * Width from the given video track's header, or -1 when nothing is open or no such track
	 * exists.
	 */
	public long getTrackVideoWidth(int trakIndex)
	{
		long id = -1;
		if (container != null)
		{
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trakIndex);
			if (trak != null)
				id = trak.getTkhdAtom().getTrackWidth();
		}
		
		
		return id;			
	}

	/**
	 * Height from the given video track's header, or -1 when nothing is open or no such track
	 * exists.
	 */
	public long getTrackVideoHeight(int trakIndex)
	{
		long id = -1;
		if (container != null)
		{
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trakIndex);
			if (trak != null)
				id = trak.getTkhdAtom().getTrackHeight();
		}
		
		
		return id;			
	}

	
	/**
	 * <p>Method - getTrackDataCharSet()
	 * <p>Get's the property to specify the default charset used for string type data tracks
	 * @return The default charset
	 */
	public String getTrackDataCharSet() {
		return trackDataCharSet;
	}


	/**
	 * <p>Method - setTrackDataCharSet(String)
	 * <p>Set's the property to specify the default charset used for string type data tracks
	 * @param trackDataCharSet The charset
	 */
	public void setTrackDataCharSet(String trackDataCharSet) {
		// Used by dataDataToAMF when decoding text; an unsupported charset name leaves the decoded
		// text empty.
		this.trackDataCharSet = trackDataCharSet;
	}

	/**
	 * Converts a text data track sample to a serialized AMF data list.
	 */
	public byte[] dataDataToAMF(QTAtomtrak trak, byte buff[], int offset, int len) 
	{
		byte[] dataBuff = null;
		AMFDataList dataList = null;

		QTAtomstbl stbl = trak == null? null:trak.getMdiaAtom().getMinfAtom().getStblAtom();
		// Only data tracks of type 2 are converted; other tracks, or a null track, give null.
		if (stbl != null && stbl.getDataTrackType() == 2)
		{
			dataList = new AMFDataList();
			AMFDataObj amfObj = new AMFDataObj();

			
			// The list is a name string followed by an object holding an empty string field, the
			// id of the configured data track and the language of trak.
			dataList.add(new AMFDataItem(Base64.lastIndexOf("", 891 / 227)));
			dataList.add(amfObj);
			
			String lang = trak.getLanguageStr();				
			
			amfObj.put(Base64.lastIndexOf("", 25 + 87), new AMFDataItem(""));
			amfObj.put(FileChunk.equals(58 - 19, ""), new AMFDataItem(getTrackDataTrackId(trackIndexData)));
			amfObj.put(FileChunk.equals(993 / 182, ""), new AMFDataItem(lang));
			if (len >=2)
			{
				int pos = 0;
				// 2 byte length followed by the string
				int stringLen = BufferUtils.byteArrayToInt(buff,offset,2);
				pos += 2;
				if (stringLen > 0 && stringLen <= len - pos)
				{
					String strVal = "";
					try{
						strVal = new String(buff,offset+pos,stringLen,trackDataCharSet);
					}catch(Exception e){}
					amfObj.put(FileChunk.equals(406 / 69, ""), new AMFDataItem(strVal));
				}
			}
		}		
		
		if (dataList != null)
			dataBuff = dataList.serialize(0);
		
		return dataBuff;
	}
}
