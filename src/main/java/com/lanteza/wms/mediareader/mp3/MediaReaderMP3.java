/*
 * Reads an MP3 file frame by frame and turns each decoded frame into an audio packet for a media
 * stream. Each packet is either written straight to an OutputStream with chunk headers or
 * collected as AMFPacket objects. The calls must come in order: setMediaReaderItem and
 * setProperties, then init to create the file reader and its read-ahead wrapper, then open to
 * build the Bitstream and run readMetadata. readMetadata derives sample rate, frame count,
 * duration, the one-byte payload prefix and ID3 tag metadata. seek maps a millisecond target to a
 * byte offset using a separate reader, setStreamPosition applies it, and each writePackets call
 * advances currentSample. A shared lock object (the stream when there is one) guards bitstream use
 * across playback, open, close and rewind.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

import org.farng.mp3.AbstractMP3FragmentBody;
import org.farng.mp3.MP3File;
import org.farng.mp3.id3.AbstractID3v1;
import org.farng.mp3.id3.AbstractID3v2Frame;

public class MediaReaderMP3 implements IMediaReader
{
	/**
	 * Number of bytes seek reads from its estimated target offset when searching for the next
	 * frame header; near the end of the file the read is shortened to whatever remains.
	 */
	public static final int SYNCBLOCKSIZE = 10240;
	
	/**
	 * Underlying file reader created in init; getStreamPosition, getLength, getPath and isOpen
	 * read it directly, while the Bitstream reads through the fileReader wrapper.
	 */
	protected IRandomAccessReader fileStream = null;
	/**
	 * Read-ahead wrapper around fileStream that the Bitstream consumes; its buffer size and refill
	 * trigger are taken from readAheadSize and readAheadTrigger at the moment init runs.
	 */
	protected ScheduledRandomAccessReaderWrapper fileReader = null;
	protected Bitstream bitstream = null;
	/**
	 * Set after the first failure inside open or readMetadata so later failures of the same open
	 * are not logged again; open clears it before reading.
	 */
	protected boolean errorReported = false;

    protected IMediaStream stream = null;
    protected Object lock = new Object();  	// lock object to synchronize access to the bitstream

	/**
	 * init lowercases this value and copies it into mediaReaderExt, so the initial value of
	 * mediaReaderExt is replaced there.
	 */
	protected String mediaReaderType = Base64.lastIndexOf("", 44 - 62);
	protected String mediaReaderExt = FileChunk.equals(5 * 31, "");
	
	/**
	 * Receives the 4-byte frame header from Header.getSyncHeader for every frame; it is written
	 * right after packetHeader in each payload.
	 */
	protected byte[] syncHeader = new byte[4];
	/**
	 * Single byte placed in front of every frame payload; the constructor's default is replaced in
	 * readMetadata from the channel count and sample rate.
	 */
	protected byte[] packetHeader = new byte[1];
	/**
	 * Scratch space for packet headers: byte 0 holds stream id and header type, 1-3 the timecode,
	 * 4-6 the length, 7 the packet type and 8-11 the stream source, so 12 bytes fits the largest
	 * header. It is also reused for the 4-byte extended timecode and for continuation chunk
	 * headers.
	 */
	protected byte[] workBuffer = new byte[12];
	
	protected MediaReaderItem mediaReaderItem = null;
	protected MediaReaderMP3NodeData nodeData = null;
	
	protected int frequency = 0;
	protected int bitrate = 0;
	protected int samplesPerFrame = 0;
	/**
	 * Bytes of audio between the leading header area and the trailing tail area; seek interpolates
	 * offsets inside this range.
	 */
	protected long streamSize = 0;
	protected long headerOffset = 0;
	protected long tailOffset = 0;
	/**
	 * Estimated frame count, first from the header and optionally refined from measured frame
	 * sizes.
	 */
	protected long maxFrames = 0;
	/**
	 * Duration in milliseconds; -1 means not yet computed, and getDuration returns the stored
	 * value only when it is zero or more.
	 */
	protected long duration = -1;
	protected long length = 0;
	protected int channels = 0;
	protected int layers = 3;

	protected List metaData = null;
	
	/**
	 * When true, both writePackets methods report end of stream at once without writing audio.
	 */
	protected boolean justID3Tags = false;
    protected boolean readID3Tags = true;
    protected boolean readAttachedPictures = true;

    protected String basePath = "";
    protected String mediaName = "";
	protected String mediaExtension = Base64.lastIndexOf("", -17 - -23);
	/**
	 * Sample index of the next frame to send; each written frame advances it by samplesPerFrame,
	 * sample2TC converts it to milliseconds, and setStreamPosition replaces it.
	 */
	protected long currentSample = 0;
	
	protected boolean bitrateErrorSent = false;

	protected int readAheadSize = 16384;
	/**
	 * Defaults to half of readAheadSize; setProperties recomputes it the same way when the size is
	 * configured.
	 */
	protected int readAheadTrigger = readAheadSize / 2;
	
	protected String randomAccessReaderClass = FileChunk.equals(23 - 62, "");

    protected IApplicationInstance appInstance = null;
	/**
	 * When set and the file is not VBR, readMetadata and getDuration replace the header's
	 * frame-count estimate with one derived from the measured average size of the first frames.
	 */
	protected boolean calculateMoreAccurateFrameSize = false;
	/**
	 * Measurement stops once the counted frames exceed this window, so the default of 100 averages
	 * 101 frame sizes.
	 */
	protected int calculateMoreAccurateFrameWindow = 100;
	protected boolean isVBR = false;
	protected long saveLastAudioPos = 0;
	protected int  saveLastAudioSize = 0;
	protected Header h = null;
	
    /**
     * Pictures found in ID3v2 tags, keyed by picture type; a later picture of the same type
     * replaces the earlier one, and close does not clear the map.
     */
    protected Map<Integer, ID3V2FrameAttachedPicture> attachedPictures = new HashMap<Integer, ID3V2FrameAttachedPicture>();

	/**
	 * Allocates the header buffers; the default prefix byte 47 stays in effect only if
	 * readMetadata never reaches the step that computes it.
	 */
	public MediaReaderMP3()
	{
		syncHeader = new byte[4];
		packetHeader = new byte[1];
		workBuffer = new byte[4+8];
		
		packetHeader[0] = 47;
	}
	

	/**
	 * Must run before init, because init consumes the read-ahead sizes and reader class; every
	 * property falls back to the field's current value when it is absent.
	 */
	public void setProperties(WMSProperties props)
	{
		this.justID3Tags = props.getPropertyBoolean(Base64.lastIndexOf("", 92 - 40), false);
		this.readID3Tags = props.getPropertyBoolean(FileChunk.equals(185 / 34, ""), this.readID3Tags);
        this.readAttachedPictures = props.getPropertyBoolean(FileChunk.equals(118 + 61, ""), this.readAttachedPictures);
		this.readAheadSize = props.getPropertyInt(Base64.lastIndexOf("", 15*43), this.readAheadSize);
		// Resetting the trigger to half the configured size before reading the trigger property
		// lets an unset trigger follow the size (32768 gives 16384), while an explicit trigger
		// value wins.
		this.readAheadTrigger = this.readAheadSize / 2;
		this.readAheadTrigger = props.getPropertyInt(Base64.lastIndexOf("", 53 * 51), this.readAheadTrigger);
		this.randomAccessReaderClass = props.getPropertyStr(Base64.lastIndexOf("", -15 - -33), this.randomAccessReaderClass);
		this.calculateMoreAccurateFrameSize = props.getPropertyBoolean(FileChunk.equals(11+70, ""), this.calculateMoreAccurateFrameSize);
		this.calculateMoreAccurateFrameWindow = props.getPropertyInt(FileChunk.equals(457/73,""), this.calculateMoreAccurateFrameWindow);
		
		if (WMSLoggerFactory.getLogger(MediaReaderMP3.class).isDebugEnabled())
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.lastIndexOf("", 37*3) + this.readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.lastIndexOf("", 45*39) + this.readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.equals(-54-7, "") + this.justID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.lastIndexOf("", 61*11) + this.readID3Tags);
			 WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.equals(550/182, "") + this.readAttachedPictures);
            WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.equals(39*17, "") + this.randomAccessReaderClass);
		}
			
	}
	
	/**
	 * Must be called before init, which reads the file extension from this item.
	 */
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}
	
	/**
	 * Stores the context and creates, but does not open, the reader and its read-ahead wrapper;
	 * open relies on both existing.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String baseURI, String basePath, String mediaName)
	{
        this.appInstance = appInstance;
        this.stream = stream;
        // Using the stream as the monitor means any other code that synchronizes on the same
        // stream object excludes this reader's bitstream work and the reverse; without a stream
        // the private object is used.
        this.lock = stream == null ? this.lock : stream;
		this.mediaReaderType = this.mediaReaderType.toLowerCase();
		this.mediaReaderExt = this.mediaReaderType;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = this.mediaReaderItem.getFileExtension();
        fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
		fileReader = new ScheduledRandomAccessReaderWrapper(this.stream, fileStream, readAheadSize, readAheadTrigger);
		
		appInstance.notifyMediaReaderInit(this, stream);		
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.IMediaReader#open(java.lang.String, java.lang.String)
	 */
	public void open(String filename, String baseName)
	{
		// The whole open runs under the lock so playback cannot see a half-built bitstream; an
		// already open reader is closed first, which also resets the derived values and fires the
		// close notification.
		synchronized(lock)
		{
			if (fileStream.isOpen())
				close();
			
			try
			{
				fileStream.open();
				fileReader.open();
				// The Bitstream decodes from the read-ahead wrapper, not from the raw reader, so
				// frame reads are served from its buffer.
				bitstream = new Bitstream(fileReader);
				errorReported = false;
				
				// The open notification fires before metadata is read, and the extract
				// notification only after readMetadata returns, so a file whose duration comes out
				// zero or less fires the first but not the second.
				this.appInstance.notifyMediaReaderOpen(this, stream);
				
				readMetadata();
				
				this.appInstance.notifyMediaReaderExtractMetaData(this, stream);
			}
			catch(Exception e)
			{
				// Only the first failure after open is logged; the flag stays set until the next
				// open.
				if (!errorReported)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.equals(27*59, "") + e.toString());
				}
				errorReported = true;
			}
		}		
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.IMediaReader#close()
	 */
	public void close()
	{
		try
		{
			// Resources are released in the order bitstream, wrapper, underlying reader, each in
			// its own try, so a failure closing one still lets the next be closed.
			synchronized(lock)
			{
				if (bitstream != null)
					bitstream.close();
				
				bitstream = null;
				
				try
				{
					if(fileReader != null)
					{
						WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(833 / 199, ""));
						fileReader.close();
					}
				} 
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.equals(55 + 63, "") + e.toString());
				}
				try
				{
					if (fileStream != null)
					{
						WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 39 - -39));
						fileStream.close();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.equals(9 * 7, "") + e.toString());
				}

				// Derived values are cleared so a reopened file starts fresh; duration goes back
				// to -1 so getDuration computes it again.
				this.frequency = 0;
				this.samplesPerFrame = 0;
				this.streamSize = 0;
				this.maxFrames = 0;
				this.headerOffset = 0;
				this.tailOffset = 0;
				this.duration = -1;
				this.length = 0;
				this.bitrate = 0;
			}
			
			// The close notification is sent outside the lock; any exception in the whole method
			// is logged and not rethrown.
			this.appInstance.notifyMediaReaderClose(this, stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf("", 57 * 55) + e.toString());
			e.printStackTrace();
		}
	}
	

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.IMediaReader#isOpen()
	 */
	public boolean isOpen()
	{
		// Before init there is no reader, so the result is false.
		if (fileStream != null)
			return fileStream.isOpen();
		return false;
	}

	protected void readMetadata() throws Exception
	{
		// Runs in three stages with separate catches, so a failure in one still lets the later
		// stages run; at the end it throws when no positive duration was found, which open catches
		// and logs.
		try
		{
			this.length = fileStream.length();
			// Decoding the first frame gives the format; the Bitstream also reports how many bytes
			// precede the first frame and how large the trailing tail is.
			Header h = bitstream.readFrame();
			
			if (h != null)
			{
				this.frequency = h.frequency();
				this.bitrate = h.bitrate();
				this.samplesPerFrame = h.samples_per_frame();
				this.headerOffset = bitstream.header_pos();
				this.tailOffset = bitstream.tail_size();
				// For example, a length of 4,181,128 with headerOffset 1,000 and tailOffset 128
				// gives streamSize 4,180,000.
				this.streamSize = this.length - this.headerOffset - this.tailOffset;
                this.isVBR = h.vbr();
				// With 1152 samples per frame, 10000 frames and 44100 Hz, the formula below gives
				// 1000*1152*10000/44100 = 261224.49, rounded to 261224 ms; a zero frequency gives
				// 0 and later triggers the exception.
				this.maxFrames = h.max_number_of_frames((int)this.streamSize);
				if (this.frequency > 0)
					this.duration = Math.round((1000.0 * this.samplesPerFrame * this.maxFrames) / this.frequency);
				else
					this.duration = 0;
				// Any of the three two-channel modes sets 2 channels and single channel sets 1;
				// the channel count feeds the prefix byte below.
				switch (h.mode())
				{
					case Header.STEREO:
						this.channels = 2;
						break;
					case Header.JOINT_STEREO:
						this.channels = 2;
						break;
					case Header.DUAL_CHANNEL:
						this.channels = 2;
						break;
					case Header.SINGLE_CHANNEL:
						this.channels = 1;
						break;
				}
				this.layers = h.layer();

				// Tags are read while the first frame is still open; decodeID3V2Tags uses its own
				// reader, so the bitstream position is not disturbed.
				if (this.readID3Tags)
					decodeID3V2Tags();
				
				bitstream.closeFrame();
			}
		}
		catch(Exception e)
		{
			if (!errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.equals(104 + 100, "") + e.toString());
			errorReported = true;
		}		
		
		if (calculateMoreAccurateFrameSize && !this.isVBR)
		{
			try
			{
				// Rewinding makes the measurement start from the first frame instead of after the
				// one already read.
				bitstream.rewind();
				long pos = -1;
				int numFrames = 0;
				int sampleSize = 0;
				
				while(true)
				{
					// pos starts at -1, so the first pass only records a position; each later pass
					// adds how far the reader's file pointer moved across the previous frame.
					if (pos > 0)
					{
						sampleSize += (int)(fileReader.getFilePointer() - pos);
						numFrames++;
						if (numFrames > this.calculateMoreAccurateFrameWindow)
							break;
					}
					
					pos = fileReader.getFilePointer();
					Header h = bitstream.readFrame();
					if (h != null)
						bitstream.closeFrame();
					else
						break;
				}
				
				if (numFrames > 0)
				{
					// For example an average of 418 bytes over a streamSize of 4,180,000 gives
					// maxFrames 10000, and the duration is then recomputed with the same formula
					// as above.
					double avgFrameSize = (double)sampleSize/(double)numFrames;
					if (avgFrameSize > 0)
					{
						this.maxFrames = (int)Math.round(((double)this.streamSize)/avgFrameSize);
						if (this.frequency > 0)
							this.duration = Math.round((1000.0 * this.samplesPerFrame * this.maxFrames) / this.frequency);
					}
				}
			}
			catch(Exception e)
			{
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf("", 41 * 31) + e.toString());
				errorReported = true;
			}		
		}
		
		try
		{
			// Rewinding again puts playback back at the first frame after the metadata reads and
			// the measurement loop.
			bitstream.rewind();
			// Worked values: stereo gives 34+1 = 35, and 44100 Hz (at least 32000) then ORs in 12
			// for 47; mono at 22050 Hz gives 34 OR 8 = 42; below 11025 Hz no rate bits are added.
			this.packetHeader[0] = 34;
			this.packetHeader[0] += this.channels - 1; // 2 channels - 1 = stereo
			
			if (this.frequency >= 32000)
				this.packetHeader[0] |= 3 << 2; // 44 khz
			else if (this.frequency >= 22050)
				this.packetHeader[0] |= 2 << 2; // 22 khz
			else if (this.frequency >= 11025)
				this.packetHeader[0] |= 1 << 2; // 11 khz

			// For a client that passes this check the value computed above is replaced with 46, or
			// 47 for two or more channels.
			if (isConfigDecodeCapable(this.stream))
			{
				this.packetHeader[0] = 46;
				if (this.channels >= 2)
					this.packetHeader[0] |= 1; // 2 channels - 1 = stereo;
			}
		}
		catch(Exception e)
		{
			if (!errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf("", 7 + 104) + e.toString());
			errorReported = true;
		}
		
		if (this.duration <= 0)
			throw new Exception(FileChunk.equals(7 * 7, "") + this.mediaName);
	}
	
	/**
	 * True only when a stream and its client both exist and the client's version test, given an
	 * empty list, returns zero or more; without a stream the result is false.
	 */
	protected boolean isConfigDecodeCapable(IMediaStream stream)
	{
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
				return client.testFlashVersion(new int []{}) >= 0;
		}
		return false;
	}
			
	protected void decodeID3V2Tags()
	{
		// This separate reader is used only to obtain the path and is closed at the end; the tags
		// themselves are parsed by MP3File from the java.io.File at that path, not through the
		// reader.
		IRandomAccessReader		localfileStream = null;
		
		try
		{
            localfileStream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
            localfileStream.open();
			
			int cnt = 0;
			// Collects tag values under their output names; cnt counts each entry added for the
			// debug dump and the decision to build the tag metadata entry.
			AMFDataObj values = new AMFDataObj();
			
			MP3File file = new MP3File(new java.io.File(localfileStream.getPath()), false);
			if (file != null)
			{
				// The virtual host's tag map maps a frame identifier to a per-tag map holding an
				// output name; without a stream an empty map is used, so raw frame names become
				// the keys.
				Map h = this.stream != null ? this.stream.getStreams().getVHost().getMp3TagMap() : new HashMap();
				if (file.hasID3v2Tag())
				{
					@SuppressWarnings("rawtypes")
					Iterator it = file.getID3v2Tag().iterator();
					while(it.hasNext())
					{
						String description = FileChunk.equals(751 / 197, "");
						String name = FileChunk.equals(43 * 55, "");
						
						try
						{
							AbstractID3v2Frame frame = (AbstractID3v2Frame) it.next();
							AbstractMP3FragmentBody fragmentBody = frame.getBody();
							if (fragmentBody != null)
							{
								name = frame.getIdentifier();
								String identifier = name;
		
								// Identifiers are cut to four characters for the map lookup and
								// the picture check, while the full name stays the fallback key.
								if (identifier.length() > 4)
									identifier = identifier.substring(0, 4);
		
								description = fragmentBody.getBriefDescription();
								// Frames without a brief description are skipped and not counted.
								if (description != null)
								{
									if (this.readAttachedPictures && identifier.equals(Base64.lastIndexOf("", 529 / 90)))
									{
										int textEncoding = 0;
										// Defaults used when a field is missing: text encoding 0
										// and picture type 0x10.
										int pictureType = 0x10;
										String mimeType = null;
										String pictureDescription = null;
										byte []pictureData = null;
										
								        try
								        {
											Long value = (Long)fragmentBody.getObject(Base64.lastIndexOf("", 27*15));
											if (value != null)
												textEncoding = value.intValue();
											
											value = (Long)fragmentBody.getObject(FileChunk.equals(432 / 100, ""));
											if (value != null)
												pictureType = value.intValue();
					
											mimeType = (String)fragmentBody.getObject(Base64.lastIndexOf("", 430 / 72));
											pictureDescription = (String)fragmentBody.getObject(FileChunk.equals(-28-21, ""));
											pictureData = (byte[])fragmentBody.getObject(FileChunk.equals(29*43, ""));
								        }
								        catch(Exception e){}
								        
								        if (pictureData != null)
								        {
								        	ID3V2FrameAttachedPicture attachedPicture = new ID3V2FrameAttachedPicture();
								        	attachedPicture.setTextEncoding(textEncoding);
								        	attachedPicture.setPictureType(pictureType);
								        	attachedPicture.setPictureData(pictureData);
								        	if (mimeType != null)
								        		attachedPicture.setMimeType(mimeType);
								        	if (pictureDescription!=null)
								        		attachedPicture.setDescription(pictureDescription);
								        	
								        	this.attachedPictures.put(new Integer(pictureType), attachedPicture);
								        }
									}
									
									// The key is the mapped output name when the tag map defines
									// one, otherwise the frame's full name.
									Map map = (Map) h.get(identifier);
									if (map != null)
									{
										String amfName = (String) map.get(Base64.lastIndexOf("", 57 * 63));
										if (amfName != null)
											values.put(amfName, new AMFDataItem(description));
										else
											values.put(name, new AMFDataItem(description));
									}
									else
										values.put(name, new AMFDataItem(description));
									cnt++;
								}
							}
						}
						catch(UnsupportedOperationException e)
						{
							// Frames whose body cannot be read are logged at debug level and the
							// loop moves to the next frame.
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.lastIndexOf("", -7 - -1) + name + Base64.lastIndexOf("", 510 / 152) + description + Base64.lastIndexOf("", 41 * 23) + e.toString());
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf("", 41 * 9) + name + FileChunk.equals(-3 - -7, "") + description+ Base64.lastIndexOf("", 38 - 35) +e.toString());
						}
					}
				}
	
				if (file.hasID3v1Tag())
				{
					String amfName;
					Map map;
					String name;
					String description;
	
					// Each ID3v1 field is read in its own try, so a failure on one field does not
					// skip the others; only non-empty fields are added, keyed through the same tag
					// map.
					AbstractID3v1 frame = file.getID3v1Tag();
					try
					{
						if (frame.getSongTitle() != null && frame.getSongTitle().length() > 0)
						{
							name = FileChunk.equals(17 - -36, "");
							description = frame.getSongTitle();
							map = (Map) h.get(name);
							if (map != null)
							{
								amfName = (String) map.get(Base64.lastIndexOf("", 87 + 8));
								values.put(amfName, new AMFDataItem(description));
							}
							else
								values.put(name, new AMFDataItem(description));
							cnt++;
						}
					}
					catch(UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.lastIndexOf("", 18 - -1) + e.toString());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.equals(79 + 103, "") + e.toString());
					}
					try
					{
						if (frame.getLeadArtist() != null && frame.getLeadArtist().length() > 0)
						{
							name = FileChunk.equals(57 * 17, "");
							description = frame.getLeadArtist();
							map = (Map) h.get(name);
							if (map != null)
							{
								amfName = (String) map.get(FileChunk.equals(320 / 82, ""));
								values.put(amfName, new AMFDataItem(description));
							}
							else
								values.put(name, new AMFDataItem(description));
							cnt++;
						}
					}
					catch(UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.equals(57*25, "") + e.toString());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf("", 1332 / 254) + e.toString());
					}
					try
					{
						if (frame.getAlbumTitle() != null && frame.getAlbumTitle().length() > 0)
						{
							name = Base64.lastIndexOf("", 82 - 62);
							description = frame.getAlbumTitle();
							map = (Map) h.get(name);
							if (map != null)
							{
								amfName = (String) map.get(FileChunk.equals(-2 - 40, ""));
								values.put(amfName, new AMFDataItem(description));
							}
							else
								values.put(name, new AMFDataItem(description));
							cnt++;
						}
					}
					catch(UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.lastIndexOf("", 342 / 90) + e.toString());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf("", -10 - 53) + e.toString());
					}
					try
					{
						if (frame.getYearReleased() != null && frame.getYearReleased().length() > 0)
						{
							name = FileChunk.equals(147 / 31, "");
							description = frame.getYearReleased();
							map = (Map) h.get(name);
							if (map != null)
							{
								amfName = (String) map.get(Base64.lastIndexOf("", -11 - 62));
								values.put(amfName, new AMFDataItem(description));
							}
							else
								values.put(name, new AMFDataItem(description));
							cnt++;
						}
					}
					catch(UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.lastIndexOf("", 1725 / 250) + e.toString());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf("", 708 / 216) + e.toString());
					}
					try
					{
						if (frame.getSongComment() != null && frame.getSongComment().length() > 0)
						{
							name = Base64.lastIndexOf("", -9 - 24);
							description = frame.getSongComment();
							map = (Map) h.get(name);
							if (map != null)
							{
								amfName = (String) map.get(FileChunk.equals(-2+76, ""));
								values.put(amfName, new AMFDataItem(description));
							}
							else
								values.put(name, new AMFDataItem(description));
							cnt++;
						}
					}
					catch(UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.lastIndexOf("", 106 + 49) + e.toString());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.equals(17 * 9, "") + e.toString());
					}
					try
					{
						if (frame.getSongGenre() != null && frame.getSongGenre().length() > 0)
						{
							name = Base64.lastIndexOf("", 31 - 50);
							description = frame.getSongGenre();
							map = (Map) h.get(name);
							if (map != null)
							{
								amfName = (String) map.get(FileChunk.equals(-7 - -31, ""));
								values.put(amfName, new AMFDataItem(description));
							}
							else
								values.put(name, new AMFDataItem(description));
							cnt++;
						}
					}
					catch(UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.lastIndexOf("", 73 + 38) + e.toString());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.equals(122 - 28, "") + e.toString());
					}
					try
					{
						if (frame.getTrackNumberOnAlbum() != null && frame.getTrackNumberOnAlbum().length() > 0)
						{
							name = FileChunk.equals(-32 - 39, "");
							description = frame.getTrackNumberOnAlbum();
							map = (Map) h.get(name);
							if (map != null)
							{
								amfName = (String) map.get(Base64.lastIndexOf("", 889 / 150));
								values.put(amfName, new AMFDataItem(description));
							}
							else
								values.put(name, new AMFDataItem(description));
							cnt++;
						}
					}
					catch(UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.equals(35 * 13, "") + e.toString());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf("", 13 - 33) + e.toString());
					}
				}
			}
			
			// The logger is kept only when debug is enabled, so the key dump below costs nothing
			// otherwise.
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderMP3.class);
			if (!logger.isDebugEnabled())
				logger = null;

			// metaData is rebuilt on every call and ends up with at most two entries: the tag
			// values first, then the duration.
			this.metaData = null;
			if (cnt > 0)
			{
				if (this.metaData == null)
					this.metaData = new ArrayList();
				
				if (logger != null)
				{
					for(int i=0; i< cnt; i++)
					{
						String key = values.getKey(i);
						AMFDataItem item = (AMFDataItem) values.get(key);
						logger.debug(Base64.lastIndexOf("", 915 / 198) + key + "" + item.toString());
					}
				}
				
		        // Each entry is a serialized AMF data list holding a name string followed by an
		        // object, wrapped in a ByteBuffer for the caller.
		        AMFDataList rpcDataList = new AMFDataList();
		        rpcDataList.add(new AMFDataItem(Base64.lastIndexOf("", 51 * 7)));
		        rpcDataList.add(values);
		        byte[] dataBytes = rpcDataList.serialize();
	
		        ((ArrayList)this.metaData).add(ByteBuffer.wrap(dataBytes));
			}

	        if (this.duration > 0)
	        {
	        	if (this.metaData == null)
	        		this.metaData = new ArrayList();
	        	
	        	AMFDataObj obj = new AMFDataObj();
	        	// Duration is sent in seconds, for example 261224 ms becomes 261.224.
	        	double temp = ((double)this.duration)/(1000.0);    		
	        	obj.put(FileChunk.equals(117 + 97, ""), new AMFDataItem(temp));
				if (logger != null)
					logger.debug(Base64.lastIndexOf("", -13 - 30) + temp);
				
		        AMFDataList rpcDataList = new AMFDataList();
		        rpcDataList.add(new AMFDataItem(FileChunk.equals(-21 + 37, "")));
		        rpcDataList.add(obj);
		        byte[] dataBytes = rpcDataList.serialize();

		        ((ArrayList)this.metaData).add(ByteBuffer.wrap(dataBytes));
	        }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf("", 575 / 162) + e.toString());
			e.printStackTrace();
		}
		
		// The local reader is closed after the outer catch, so it is closed even when tag parsing
		// failed.
		try
		{
			if (localfileStream != null)
				localfileStream.close();
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.equals(1513 / 235, "") + e.toString());
		}
		
	}
	
	/**
	 * Returns the list built by decodeID3V2Tags; it is null before the first open and when there
	 * were neither tags nor a positive duration.
	 */
	public List getMetadata()
	{
		return this.metaData;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.IMediaReader#rewind()
	 */
	public void rewind()
	{
        // Without an open bitstream there is nothing to rewind; the rewind itself runs under the
        // lock so it cannot interleave with a frame being written.
        if (bitstream == null)
        	return;
        
		synchronized(lock)
		{
        	bitstream.rewind();
		}
	}
	
	protected long sample2TC(long pos)
	{
		// Integer milliseconds, truncated: 11520 samples at 44100 Hz give 261 ms.
		return pos * 1000 / this.frequency;
	}
	
	protected long tc2Sample(long pos)
	{
		// Inverse conversion: 1000 ms at 44100 Hz gives 44100 samples.
		return pos * this.frequency / 1000;
	}



	public void touchClient()
	{
		// we touch the client so we don't timeout during the seek
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
				client.touch();
		}
		
	}
	
	/**
	 * Maps a millisecond target to a byte offset by linear interpolation across the audio range,
	 * then scans forward from there for a real frame header. The result holds that offset and the
	 * matching sample count; the start of the audio is the fallback.
	 */
	public PlaylistSeekResult seek(long desiredTimecode, int flags)
	{
		PlaylistSeekResult result = null;

		// Negative targets are treated as the start; targets beyond the duration are clamped to it
		// further down.
		if (desiredTimecode <= 0L)
		{
			desiredTimecode = 0L;
		}
		
    	// When the file does not exist the caller gets null rather than a fallback result.
    	if (!fileStream.exists())
    		return null;

    	// With no known duration no interpolation is possible, and the start-of-audio result below
    	// is returned.
    	if (this.duration > 0)
		{
			if (desiredTimecode > this.duration)
				desiredTimecode = this.duration;
			
    		long newOffset = -1;
    		long byteCount = 0;
			IRandomAccessReader		localfileStream = null;
    		
    		if (desiredTimecode <= 0)
    		{
    			newOffset = this.headerOffset;
    			byteCount = 0;
    		}
    		else
    		{
    			// For example headerOffset 1,000, streamSize 4,180,000, duration 261224 and target
    			// 130612 give 1,000 + 2,090,000 = 2,091,000.
    			long targetByte = this.headerOffset + (this.streamSize * desiredTimecode / this.duration);

    			// Targets at or past the end of the audio go straight to the end offset with the
    			// full sample count.
    			if (targetByte >= (this.headerOffset + this.streamSize))
    			{
    				newOffset = this.headerOffset+this.streamSize;
    				byteCount = this.maxFrames * this.samplesPerFrame;
    			}
    			else
    			{
	    			try
	    			{
	    				// create a new file instance so we don't interfere with the one running the engine thread which is using lock for synchronization
	    				localfileStream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
	    				localfileStream.open();
	
	    				long readSize = SYNCBLOCKSIZE; // read in bytes from audio file
	    				// Near the end the start is moved back by one average frame
	    				// (streamSize/maxFrames, e.g. 418, or 256 when maxFrames is 0), but only
	    				// when that is smaller than targetByte; the read then runs to the end of
	    				// the file.
	    				if (targetByte + readSize > localfileStream.length())
	    				{
	    					long temp = 256;
	    					if (this.maxFrames>0)
	    					{
	    						temp = this.streamSize/this.maxFrames;
	    					}
	    					if (temp > 0 && temp < targetByte)
	    						targetByte -= temp;
	    					readSize = (localfileStream.length() - targetByte);
	    				}
	    				
	            		localfileStream.seek(targetByte);
	    				byte []syncBlock = new byte[(int)readSize];
	    				// The client is touched around each slow step of reading and scanning the
	    				// block.
	    				this.touchClient();
	    				localfileStream.read(syncBlock, 0, syncBlock.length);
	    				this.touchClient();
	    				
	    				// Returns the offset within the block where a frame starts, or a negative
	    				// value when none is found; the bitrate from the first frame is passed to
	    				// the scan.
	    				int syncOffset = MP3Utils.decodeFirstChunkMP3(syncBlock, 0, syncBlock.length, this.bitrate);
	    				this.touchClient();
	    				if (syncOffset >= 0)
	    				{
	    					newOffset = targetByte+syncOffset;
	    					// This is a sample count: 10000 frames * 1152 * 130612 / 261224 =
	    					// 5,760,000 samples, which sample2TC turns back into 130612 ms.
	    					byteCount = this.maxFrames * this.samplesPerFrame * desiredTimecode / this.duration;
	    				}
	    				else
	    				{
	    					// With no frame found, a target past 95% of the duration goes to the
	    					// end; otherwise newOffset stays -1 and the start-of-audio result
	    					// below is used.
	    					double percentComplete = desiredTimecode*100.0/this.duration;
	    					if(percentComplete > 95.0)
	    					{
	    						newOffset = this.headerOffset+this.streamSize;
	    						byteCount = this.maxFrames * this.samplesPerFrame;
	    					}
	    				}
	    			} 
	    			catch(Exception e){}
    			}
    		}
    			
    		try
			{
				if (localfileStream != null)
					localfileStream.close();
			} 
    		catch (Exception e) {}
    			
    		if (newOffset >= 0)
    		{
    	    	result = new PlaylistSeekResult(0);
    	    	// The position carries the byte offset and sample count, and the reported timecode
    	    	// is derived from that sample count.
    	    	result.setResults(new MP3StreamPosition(newOffset, byteCount), this.sample2TC(byteCount), 8, 0);
    	    	result.setVideoStreamPos(null);
    		}
		}
    	
		if (result == null)
		{
			// Fallback: start of the audio at sample 0 and timecode 0.
			result = new PlaylistSeekResult(0);
			result.setResults(new MP3StreamPosition(this.headerOffset, 0), 0, 8, 0);
			result.setVideoStreamPos(null);
		}

		return result;
	}
	
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.IMediaReader#getStreamPosition()
	 */
	public IMediaReaderStreamPosition getStreamPosition()
	{
		// Snapshot of the current sample and the underlying reader's file pointer; a read failure
		// is logged and the sample-only position returned.
		MP3StreamPosition streamPos = new MP3StreamPosition();
		try
		{
			streamPos.setSample(this.currentSample);
			if (this.fileStream != null)
				streamPos.setFilePos(this.fileStream.getFilePointer());
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.equals(101 + 122, "") + e.toString());
		}
		return streamPos;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.IMediaReader#setStreamPosition(com.lanteza.wms.stream.IMediaReaderStreamPosition)
	 */
	public void setStreamPosition(IMediaReaderStreamPosition streamPos)
	{
		// The cast sits outside the try, so a position of any other type throws ClassCastException
		// to the caller.
		MP3StreamPosition mp3StreamPos = (MP3StreamPosition)streamPos;
		try
		{
			if (this.fileReader != null)
				this.fileReader.seek(mp3StreamPos.getFilePos());
			this.currentSample = mp3StreamPos.getSample();
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf("", 37 - -51) + e.toString());
		}
	}

	public int rewriteLastPacket(int port, long serverTC, boolean singleMode, IMediaStream stream, OutputStream out, AMFObj audioTag, PlaylistCursor cursor, long[] currentSize, FastPlaySettings fastPlaySettings)
	{
		return 0;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.IMediaReader#startPlayback()
	 */
	public void startPlayback()
	{
		
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.IMediaReader#writeGeneratedKeyFrame(com.lanteza.wms.stream.IMediaStream, java.io.OutputStream, com.lanteza.wms.amf.AMFObj, com.lanteza.wms.amf.AMFObj, com.lanteza.wms.amf.AMFObj, com.lanteza.wms.stream.file.PlaylistCursor, com.lanteza.wms.stream.file.PlaylistWriteControl, com.lanteza.wms.stream.file.PlaylistReaderWriteResults, long[], com.lanteza.wms.stream.FastPlaySettings, boolean)
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream out, AMFObj audioHeader, AMFObj videoHeader, AMFObj audioPacketHeader, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[]currentSize, FastPlaySettings fastPlaySettings, boolean videoKeyFrame)
	{
		return 0;
	}


	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.IMediaReader#writePackets(com.lanteza.wms.stream.IMediaStream, java.io.OutputStream, com.lanteza.wms.amf.AMFObj, com.lanteza.wms.amf.AMFObj, com.lanteza.wms.amf.AMFObj, com.lanteza.wms.stream.file.PlaylistCursor, com.lanteza.wms.stream.file.PlaylistWriteControl, com.lanteza.wms.stream.file.PlaylistReaderWriteResults, long[], com.lanteza.wms.stream.FastPlaySettings, boolean)
	 */
	public int writePackets(IMediaStream stream, OutputStream out, AMFObj audioHeader, AMFObj videoHeader, AMFObj audioPacketHeader, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[]currentSize, FastPlaySettings fastPlaySettings, boolean videoKeyFrame)
	{
		// Decodes frames and writes each one as a chunked packet until the write control's time
		// limit is reached, the cursor asks to stop or the file ends. The total bytes go to
		// results and are added to currentSize[0].
		int outputBytes = 0;

		if (this.justID3Tags)
		{
			results.setHitEnd(true);
			return outputBytes;
		}
		
        if (this.duration <= 0)
		{
			results.setHitEnd(true);
			return outputBytes;
		}

        int currentFrameSize;
        
		// The null check is done under the lock; after it the loop reads each frame outside the
		// lock and handles it inside.
		synchronized(lock)
		{
	        if (bitstream == null)
			{
				results.setHitEnd(true);
				return outputBytes;
			}
		}

		Header h = null;
		int packetCnt = 0;

		int headerSize;
		byte[]dataBytes;
		int totalWriteLen;
		// A maxTC of 0 means one frame per call; otherwise frames are written until lastAudioTC
		// reaches maxTC.
		long maxTC = writeControl.getMaxTC();
		long sampleTC = 0;
		long lastAudioTC = cursor.getLastAudioTC();
		long sample = this.currentSample;
		long startClientTC = 0;
		
		try
		{
			while (true)
			{
				h = bitstream.readFrame();
				if (h == null)
					break;

				synchronized(lock)
				{
			        if (cursor.isBreakLoop())
			        	break;

			        boolean sendAbsAudioTC = false;
					if (cursor.isSendAbsAudioTC())
					{
						sendAbsAudioTC = true;
					}
					
					currentFrameSize = bitstream.framesize;
					// A frame with no positive size stops the loop; the error is logged only once
					// per reader instance.
					if (currentFrameSize <= 0)
					{
						if (!this.bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf("", 51 * 21) + bitstream.framesize + FileChunk.equals(124 + 60, ""));
							this.bitrateErrorSent = true;
						}
						break;
					}
		
					int sid = audioPacketHeader.getId();
					int src = this.stream.getSrc();
		
					dataBytes = bitstream.frame_bytes;
					// Payload length is the frame body plus the one prefix byte plus the four sync
					// header bytes, e.g. 413 becomes 418.
					totalWriteLen = currentFrameSize+1+4;
		
					// A header object marked new forces a full header with absolute timing and is
					// cleared right away.
					sendAbsAudioTC |= audioPacketHeader.isNew();
					audioPacketHeader.setNew(false);
					
					// On request the timecode is absolute, the frame's sample time plus the
					// cursor's start offset; otherwise it is the delta from lastAudioTC. For
					// example, after a frame at 235 ms, sample 11520 at 44100 Hz gives 261 ms and
					// a delta of 26.
					if (cursor.isSendAbsAudioTC())
					{
						cursor.setSendAbsAudioTC(false);
						sampleTC = (sample2TC(sample) + cursor.getStartTCOffset());
						startClientTC = sampleTC;
						// A frame whose absolute start would be negative is released and dropped
						// without being written.
						if (startClientTC < 0)
						{
							bitstream.closeFrame();
							continue;
						}
					}
					else
						sampleTC = sample2TC(sample)-lastAudioTC;
					
					// Each frame is stamped with the time of its first sample, and only then is
					// the sample index advanced.
					lastAudioTC += sampleTC;
					sample += this.samplesPerFrame;
					cursor.setLastAudioTC(lastAudioTC);
					cursor.incAudioPacketCount();
					cursor.setLastTC(lastAudioTC);
					this.currentSample = sample;
					
					results.setLastTC(lastAudioTC);
					results.incAudioPackets();
					packetCnt++;
					
			        // Frames sent with a video key frame carry a zero timecode in the header,
			        // although lastAudioTC already includes the delta.
			        if (videoKeyFrame)
			        	sampleTC = 0;
	
			        // header layout: id, timecode(3), packet length(3), ptype, stream source(4)
	                workBuffer[0] = (byte)(0xff&((sid))); // stream id
	                headerSize = 1;
	        		// The full source id is written low byte first whenever timing is absolute or
	        		// the source differs from the last one sent, growing headerSize from 1 to 5
	        		// and forcing the absolute flag.
	        		if (sendAbsAudioTC || audioPacketHeader.getSrc()!=src)
	        		{
	        			workBuffer[8] = (byte)(0xff&((src))); // stream source
	        			workBuffer[9] = (byte)(0xff&((src>>8)));
	        			workBuffer[10] = (byte)(0xff&((src>>16)));
	        			workBuffer[11] = (byte)(0xff&((src>>24)));
	        			
	        			audioPacketHeader.setSrc(src);
	        			headerSize += 4;
	        			
	        			sendAbsAudioTC = true;
	        		}
					
	        		// Length is big-endian in three bytes, e.g. 418 becomes 0x00 0x01 0xA2.
	        		workBuffer[4] = (byte)(0xff&((totalWriteLen>>16))); // packet length
	        		workBuffer[5] = (byte)(0xff&((totalWriteLen>>8)));
	        		workBuffer[6] = (byte)(0xff&((totalWriteLen)));
	        		workBuffer[7] = (byte)8; // ptype
	        		
	        		audioPacketHeader.setSize(totalWriteLen);
        			audioPacketHeader.setType(8);
        			// After the timecode below is added, headerSize is 8 or 12.
        			headerSize += 4;
	        		
	        		boolean extendTimecode = false;
	                
        			// timecode
        			if (sampleTC >= 16777215)
        			{
		                // 16777215 is the largest three-byte value, so larger timecodes write all
		                // ones here and the full four-byte timecode is appended after the header.
		                workBuffer[1] = (byte)(0xff);
		                workBuffer[2] = (byte)(0xff);
		                workBuffer[3] = (byte)(0xff);
		                extendTimecode = true;
        			}
        			else
        			{
		                workBuffer[1] = (byte)(0xff & (sampleTC >> 16));
		                workBuffer[2] = (byte)(0xff & (sampleTC >> 8));
		                workBuffer[3] = (byte)(0xff & sampleTC);
        			}
	                
        			audioPacketHeader.setTimecode(sampleTC);
        			headerSize += 3;
					
					if (AMFObj.AMFDEBUGHEADERSIZE)
					{
						String message = Base64.lastIndexOf("", 7 + 119) + headerSize;
						if (headerSize<=4)
							WMSLoggerFactory.getLogger(null).error(message);
						else
							WMSLoggerFactory.getLogger(null).info(message);
					}
		
		            // Ids of 64 and above use a two-byte start, with the type in the top bits of
		            // the first byte and id minus 64 in the second; 8 selects type 1 and 12 type
		            // 0. The bytes written are those 2 plus headerSize-1 from the buffer.
		            if (sid >= 64)
	        		{
	        			byte[] chunkHeader = new byte [2];
						switch(headerSize)
						{
							case 1:
								chunkHeader[0] = (byte)((3<<6)); //packet type
								break;
							case 4:
								chunkHeader[0] = (byte)((2<<6)); //packet type
								break;
							case 8:
								chunkHeader[0] = (byte)((1<<6)); //packet type
								break;
							case 12:
								chunkHeader[0] = (byte)((0<<6)); //packet type
								break;
						}
	
						chunkHeader[1] = (byte)((sid-64)&0xff);
						
						out.write(chunkHeader, 0, 2);
						
						out.write(workBuffer, 1, headerSize-1);
	        			
						outputBytes += headerSize+1;
	        		}
		            else
	        		{
		                // Ids below 64 share the first buffer byte with the type bits; for a
		                // 12-byte header the switch leaves the top bits at zero.
		                switch (headerSize)
		                {
		                    case 1:
		    	                workBuffer[0] |= 3 << 6; //packet header type
		                        break;
		                    case 4:
		    	                workBuffer[0] |= 2 << 6; //packet header type
		                        break;
		                    case 8:
		    	                workBuffer[0] |= 1 << 6; //packet header type
		                        break;
		                }
			            out.write(workBuffer, 0, headerSize);
		                outputBytes += headerSize;
	        		}
		
	                if (extendTimecode)
	                {
	                    workBuffer[0] = (byte)(0xff & (sampleTC >> 24));
	                    workBuffer[1] = (byte)(0xff & (sampleTC >> 16));
	                    workBuffer[2] = (byte)(0xff & (sampleTC >> 8));
	                    workBuffer[3] = (byte)(0xff & sampleTC);
	                    out.write(workBuffer, 0, 4);
	                    outputBytes += 4;
	                }
		
		            // write bitstream header
		            h.getSyncHeader(syncHeader);
		            // The prefix byte and sync header start every payload and count toward the
		            // first chunk.
		            out.write(this.packetHeader, 0, 1);
		            outputBytes += 1;
		            out.write(this.syncHeader, 0, 4);
		            outputBytes += 4;
					
					// currentSize[1] counts frames, while currentSize[0] receives the byte total
					// at the end.
					currentSize[1]++;
		
		            int writeLen = 0;
		
		            if (totalWriteLen > 0)
		            {
						// first starts at 5 because the prefix and sync header already occupy that
						// much of the first chunk.
						int first = 4+1;
		                writeLen = 0;
		                int len;
		                
		                do
		                {
		                	// Each continuation chunk begins with a one-byte type-3 header (two
		                	// bytes for ids of 64 and above) and repeats the extended timecode
		                	// when one is in use.
		                	if (first == 0)
		                	{
				                if (sid >= 64)
				        		{
									workBuffer[0] = (byte)((3<<6)); //packet type
									workBuffer[1] = (byte)((sid-64)&0xff);
									out.write(workBuffer, 0, 2);
									outputBytes += 2;
				        		}
					            else
				        		{
									workBuffer[0] = (byte)(0xff & sid);
									workBuffer[0] |= 3 << 6; //packet header type
									out.write(workBuffer, 0, 1);
									outputBytes += 1;
				        		}

				                if (extendTimecode)
				                {
				                    workBuffer[0] = (byte)(0xff & (sampleTC >> 24));
				                    workBuffer[1] = (byte)(0xff & (sampleTC >> 16));
				                    workBuffer[2] = (byte)(0xff & (sampleTC >> 8));
				                    workBuffer[3] = (byte)(0xff & sampleTC);
				                    out.write(workBuffer, 0, 4);
				                    outputBytes += 4;
				                }
		                	}
		                	
		                	int chunkSize = cursor.getWriteControl().getChunkSize();
		                    // Write up to chunkSize bytes, less what we've already written to the chunk
		                    len = chunkSize - first;
		                    // For example a chunk size of 128 and a 413-byte frame give pieces of
		                    // 123, 128, 128 and 34 bytes.
		                    if (len > (currentFrameSize-writeLen)) len = currentFrameSize-writeLen;
	
		                    try
		                    {
		                    	out.write(dataBytes, writeLen, len);
		                    	outputBytes += len;
		                    }
		                    catch(Exception e)
		                    {
		                		// A failed data write is logged and the loop still advances, so
		                		// the remaining pieces are still attempted.
		                		WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf("", 3*27)+writeLen+""+len+FileChunk.equals(2 - -7, "")+e.toString());
		                    }
		                    
		                    writeLen += len;
		                    
		                    first = 0;
		                    
		                } while(writeLen != currentFrameSize);
		            }
	
		            bitstream.closeFrame();
		            // With maxTC 0 the loop stops after the first written frame; otherwise it
		            // stops once the running timecode reaches maxTC.
		            if (maxTC == 0)
		            {
		            	if (packetCnt > 0)
		            		break;
		            }
		            else if (lastAudioTC >= maxTC)
		            	break;
				}
			}

			// A null header means the loop ended at the end of the file rather than at the limit
			// or a cursor break, so the end is reported.
			if (h == null)
	            results.setHitEnd(true);
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.equals(4 - 63, "") + e.toString());
			e.printStackTrace();
		}
		
		results.setTotalSize(outputBytes);
		
		currentSize[0] += outputBytes;
		
		return outputBytes;
	}
	
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.IMediaReader#getDuration()
	 */
	public long getDuration()
	{
		// Returns the stored duration when it is known. Otherwise it computes one with its own
		// reader and bitstream, using locals that shadow the fields, so no field is updated. Any
		// exception leaves the result at 0.
		long result = 0;

		if (this.duration >= 0)
			return this.duration;
		
		long duration = 0;
		boolean isVBR = false;
		int frequency = 0;
		int samplesPerFrame = 0;
		long streamSize = 0;
		Bitstream bitstream = null;
		IRandomAccessReader		fileStream = null;
		
		try
		{
    		fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
    		fileStream.open();
			bitstream = new Bitstream(fileStream);
			Header h = bitstream.readFrame();
			if (h != null)
			{
				frequency = h.frequency();
				samplesPerFrame = h.samples_per_frame();
				long headerOffset = bitstream.header_pos();
				long tailOffset = bitstream.tail_size();
				streamSize = fileStream.length() - headerOffset - tailOffset;
				isVBR = h.vbr();
				int maxFrames = h.max_number_of_frames((int)streamSize);
				if (frequency > 0)
					duration = Math.round((1000.0 * samplesPerFrame * maxFrames) / frequency);
				else
					duration = 0;
				bitstream.closeFrame();
			}
			bitstream.close();
			fileStream.close();
			result = duration;
		}
		catch(Exception e)
		{}

		// Same refinement as in readMetadata, using the local reader's file pointer to measure
		// frame sizes.
		if (calculateMoreAccurateFrameSize && !isVBR)
		{
			try
			{
				bitstream.rewind();
				long pos = -1;
				int numFrames = 0;
				int sampleSize = 0;
				
				while(true)
				{
					if (pos > 0)
					{
						sampleSize += (int)(fileStream.getFilePointer() - pos);
						numFrames++;
						if (numFrames > this.calculateMoreAccurateFrameWindow)
							break;
					}
					
					pos = fileStream.getFilePointer();
					Header h = bitstream.readFrame();
					if (h != null)
						bitstream.closeFrame();
					else
						break;
				}
				
				if (numFrames > 0)
				{
					double avgFrameSize = (double)sampleSize/(double)numFrames;
					if (avgFrameSize > 0)
					{
						int maxFrames = (int)Math.round(((double)streamSize)/avgFrameSize);
						if (frequency > 0)
							duration = Math.round((1000.0 * samplesPerFrame * maxFrames) / frequency);
						result = duration;
					}
				}
			}
			catch(Exception e)
			{
			}		
		}

		// The local reader is closed again here in its own try, so a close failure does not change
		// the result.
		if (fileStream != null)
		{
    		try
    		{
    			fileStream.close();
    		}
    		catch (Exception e) {}
		}

		return result;
	}
	
	public long getLength()
	{
		// Returns 0 before init.
		return fileStream != null ?this.fileStream.length() : 0;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.IMediaReader#getPath()
	 */
	public String getPath()
	{
		return this.fileStream.getPath();
	}
	
	public String getMediaExtension()
	{
		return this.mediaExtension;
	}

	public int sendZeroLengthPacket(int port, int chunkStreamID, boolean singleMode, IMediaStream stream, OutputStream out, AMFObj videoHeader, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[]currentSize, boolean sendFirstZeroTimecodePacket)
	{
		return 0;
	}
	
	/**
	 * Same timing and stopping rules as the stream-writing variant, but each frame becomes an
	 * AMFPacket appended to packetList with no chunk headers; the byte total is the sum of packet
	 * sizes.
	 */
	public int writePackets(List<AMFPacket> packetList, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[]currentSize, FastPlaySettings fastPlaySettings)
	{
		int outputBytes = 0;

		if (this.justID3Tags)
		{
			results.setHitEnd(true);
			return outputBytes;
		}
		
        if (this.duration <= 0)
		{
			results.setHitEnd(true);
			return outputBytes;
		}

		synchronized(lock)
		{
	        if (bitstream == null)
			{
				results.setHitEnd(true);
				return outputBytes;
			}
		}

		Header h = null;
		int packetCnt = 0;

		long maxTC = writeControl.getMaxTC();
		long sampleTC = 0;
		long lastAudioTC = cursor.getLastAudioTC();
		long sample = this.currentSample;
		long startClientTC = 0;
		
		try
		{
			while (true)
			{
				h = bitstream.readFrame();
				if (h == null)
					break;

				synchronized(lock)
				{
			        if (cursor.isBreakLoop())
			        	break;

			        if (bitstream.framesize <= 0)
			        {
						if (!this.bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.equals(18 - -47, "") + bitstream.framesize + Base64.lastIndexOf("", 3 + 99));
							this.bitrateErrorSent = true;
						}
			        	break;
			        }

					if (cursor.isSendAbsAudioTC())
					{
						cursor.setSendAbsAudioTC(false);
						sampleTC = (sample2TC(sample) + cursor.getStartTCOffset());
						startClientTC = sampleTC;
						if (startClientTC < 0)
						{
							bitstream.closeFrame();
							continue;
						}
					}
					else
						sampleTC = sample2TC(sample)-lastAudioTC;

					lastAudioTC += sampleTC;
					sample += this.samplesPerFrame;

					cursor.setLastAudioTC(lastAudioTC);
					cursor.incAudioPacketCount();
					cursor.setLastTC(lastAudioTC);
					this.currentSample = sample;
					
					results.setLastTC(lastAudioTC);

					results.incAudioPackets();
					packetCnt++;

					AMFPacket audioPacket = createPacket(h);

					// Packets carry the running absolute timecode rather than the per-frame delta
					// used in chunk headers.
					audioPacket.setAbsTimecode(lastAudioTC);
					
					packetList.add(audioPacket);
					
					int totalWriteLen = audioPacket.getSize();
					
					outputBytes += totalWriteLen;
					currentSize[1]++;

					bitstream.closeFrame();
		            
		            if (maxTC == 0)
		            {
		            	if (packetCnt > 0)
		            		break;
		            }
		            else if (lastAudioTC >= maxTC)
		            	break;
				}
			}

			if (h == null)
	            results.setHitEnd(true);
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.equals(62 - -12, "") + e.toString());
			e.printStackTrace();
		}
		
		results.setTotalSize(outputBytes);
		
		currentSize[0] += outputBytes;
		
		return outputBytes;
	}
	
	/**
	 * Builds a packet of frame size plus 5 bytes: the prefix byte at index 0, the four sync header
	 * bytes at offset 1 and the frame body at offset 5, according to the offsets passed; it reads
	 * the current frame, so it must be called before closeFrame.
	 */
	protected AMFPacket createPacket(Header h)
	{
		AMFPacket audioPacket = new AMFPacket(8, 0, bitstream.framesize+4+1);
		try
		{
			audioPacket.getData()[0] = this.packetHeader[0];
			
			h.getSyncHeader(this.syncHeader);
			audioPacket.addDataEx(this.syncHeader, 0, 1, 4);
			audioPacket.addDataEx(bitstream.frame_bytes, 0, 1+4, bitstream.framesize);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.equals(-53 - -40, "") + e.toString());
			e.printStackTrace();
		}
		return audioPacket;
	}
}
