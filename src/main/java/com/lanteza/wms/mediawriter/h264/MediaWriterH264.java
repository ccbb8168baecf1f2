/*
 * Records a media stream to a file in QuickTime layout, closed by a moov atom, by feeding AAC or
 * MP3 audio, H.264 video and data packets into tracks of a shared QTWriterContext. The host calls
 * writePackets repeatedly; it forwards to writePacketsInternal and then empties the caller's
 * lists. A call with audioDone true prepares the destination by appending to, versioning or
 * deleting it, and writes the file header. Middle calls add interleaved packets. A call with
 * videoDone true flushes, writes the moov atom, removes the temporary file and notifies the
 * application. Codec, timecode and key-frame state live in fields across calls.
 */
package com.lanteza.wms.mediawriter.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.MediaUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MediaWriterH264 implements IMediaWriter
{
	private IMediaStream stream = null;
	private MediaWriterItem mediaWriterItem = null;
	private Map extraMetadata = new HashMap();
	private boolean versionFile = false;
	
	/**
	 * Each awaiting flag stays true until the first non-empty packet of its kind has been
	 * examined, so codec setup runs once per writer.
	 */
	private boolean awaitingAudioInfo = true;
	private boolean awaitingVideoInfo = true;
	private boolean awaitingDataInfo = true;
	/**
	 * Force the first written audio packet and the first written video packet each to timecode 0.
	 */
	private boolean resetAudioTimecode = true;
	private boolean resetVideoTimecode = true;
	/**
	 * Cleared after the data track receives its initial time-coordinate packet at timecode 0.
	 */
	private boolean pendingOnTimeCoordInfo = true;

	private int audioCodecType = -1;
	private int videoCodecType = -1;
	/**
	 * Count of FLV tag header bytes stripped from each packet before its payload reaches the
	 * track; set to 5 for H.264 and 2 for AAC when the codec is detected.
	 */
	private int videoPacketHeaderSize = 1;
	private int audioPacketHeaderSize = 1;

	private int reservedCounter = 1;
	private QTWriterContext writerContext = new QTWriterContext();
	private QTWriterContextTrack audioTrack = null;
	private QTWriterContextTrack videoTrack = null;
	private QTWriterContextTrack dataTrack = null;
	
	/**
	 * Passed to FLVUtils.interleavePackets on every call, so interleaving continues from the state
	 * left by the previous batch.
	 */
	private long[] interleaveState = new long[3];
	
	/**
	 * True while the one-time warning for an unsupported codec is still pending; cleared after
	 * logging, so later packets of that codec are dropped silently.
	 */
	private boolean warnedAudioCodec = true;
	private boolean warnedVideoCodec = true;
	
	/**
	 * When set, video before the first key frame is dropped; on a starting call with more than two
	 * video packets, audio is also held back until that key frame arrives.
	 */
	private boolean waitForVideoKeyFrame = false;
	private boolean skipUntilKeyFrame = false;
	private boolean keyFrameFound = false;
	
	/**
	 * Absolute timecode of the first written packet, subtracted from every later packet so the
	 * file starts at 0.
	 */
	private long firstTimecode = 0;
	private boolean timecodeBaseSet = false;
	
	private double reservedValue = 0.0;
	/**
	 * Largest relative timecode written so far, in milliseconds.
	 */
	private long duration = 0;

	private boolean debugEnabled = false;
	
	/**
	 * Length of the existing content as reported by the context after an append load; added to
	 * cue-point timecodes of data packets.
	 */
	private long appendDurationMillis = 0;
	
	private boolean recordData = true;
	private boolean recordOnMetaData = false;

	/**
	 * Limits the completion notification to one per recording; it is set again on each starting
	 * call.
	 */
	protected boolean notifyWriteComplete = true;

	/**
	 * True until the first write call has read the recording options from the stream properties.
	 */
	private boolean initialized = true;
	
	public MediaWriterH264()
	{
		if(debugEnabled)
		{
			WMSLoggerFactory.getLogger(null).info(FileChunk.equals(1245 / 209, ""));	
		}
	}
	
	public void setMediaWriterItem(MediaWriterItem mediaWriterItem)
	{
		if(debugEnabled)
		{
			WMSLoggerFactory.getLogger(null).info(FileChunk.equals(31 + 44, "")+getClientIdForLog()+Base64.lastIndexOf("", 42 - -45)+mediaWriterItem);	
		}

		this.mediaWriterItem = mediaWriterItem;
	}

	public void setParent(IMediaStream stream)
	{
		this.stream = stream;
		
		if(debugEnabled)
		{
			WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf("", 35 + 3)+getClientIdForLog()+FileChunk.equals(96 + 49, "")+stream);	
		}
	}
	
	/**
	 * The lists are emptied after writing, so callers must not rely on their contents afterwards;
	 * tcCounters may be null.
	 */
	public void writePackets(List audio, List video, List data, List audioTC, List videoTC, List dataTC,
			List tcCounters, boolean audioDone, boolean videoDone)
	{
		if(debugEnabled)
		{
			WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf("", -42 - -6)+getClientIdForLog()+FileChunk.equals(628 / 91, "")+audioDone+FileChunk.equals(25 - -48, "")+audioDone);
		}

		writePacketsInternal(audio, video, data, audioTC, videoTC, dataTC, tcCounters, audioDone, videoDone);
		audio.clear();
		video.clear();
		data.clear();
		audioTC.clear();
		videoTC.clear();
		dataTC.clear();
		if(tcCounters != null)
		{
			tcCounters.clear();
		}
	}
		
	/**
	 * Falls back to a fixed string when there is no stream or no client.
	 */
	private final String getClientIdForLog()
	{
		String clientId = Base64.lastIndexOf("", 342 / 108);
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
				clientId = client.getClientId() + "";
		}
		return clientId;
	}
	
	public void writePacketsInternal(List<ByteBuffer> audio, List<ByteBuffer> video, List<ByteBuffer> data,
			List<Long> audioTC, List<Long> videoTC, List<Long> dataTC, List tcCounters, boolean audioDone, boolean videoDone)
	{
		if(debugEnabled)
		{
			WMSLoggerFactory.getLogger(null).info(FileChunk.equals(39 * 61, "")+getClientIdForLog()+FileChunk.equals(59 * 53, "")+audioDone+FileChunk.equals(53 + 111, "")+audioDone+Base64.lastIndexOf("", 361 / 54)+stream.isAppend());
		}
		
		WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(FileChunk.equals(598 / 182, "")+audioDone+FileChunk.equals(486 / 136, "")+videoDone+Base64.lastIndexOf("", 37 * 61)+audio.size()+FileChunk.equals(264 / 38, "")+video.size()+FileChunk.equals(95 - 56, "")+data.size());	
		
		File fDestFile = stream.getStreamFileForWrite();
		// Companion temporary file beside the destination; it becomes the context's tmp output and
		// is deleted at both the start and the finish of a recording.
		File fDestFileTmp = new File(fDestFile.getAbsolutePath() + FileChunk.equals(53 * 29, ""));		
        
		// read the recording options from the stream properties once
        if(initialized)
        {
        	IMediaStream s = stream;
        	if(s != null)
        	{
    			WMSProperties props = s.getProperties();
				// The current field values serve only as defaults, so a property that is present
				// overrides setRecordData or setRecordOnMetaData called before the first write.
				recordData = props.getPropertyBoolean(Base64.lastIndexOf("", 92 + 16), recordData);
				recordOnMetaData = props.getPropertyBoolean(Base64.lastIndexOf("", 63 - 2), recordOnMetaData);
        	}

        	initialized = false;
        }

		boolean append = false;
		if (audioDone)
		{
			WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(FileChunk.equals(55 * 59, "")+fDestFile.getAbsolutePath()+Base64.lastIndexOf("", 18 - 14)+fDestFileTmp.getAbsolutePath());
			
			// Local copy, so a failed append can request versioning without changing the
			// versionFile setting.
			boolean versionCurrent = versionFile;
			append = stream.isAppend();
			
            notifyWriteComplete = true;
            
			writerContext.setOutPath(fDestFile.getAbsolutePath());
			// Drop any stale temporary file left by an earlier recording.
			if(fDestFileTmp.exists())
			{
				if(debugEnabled)
				{
					WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf("", -34 - -60)+getClientIdForLog()+FileChunk.equals(38 - 26, ""));	
				}

				try
				{
					fDestFileTmp.delete();
				}
				catch(Exception e1)
				{
				}
			}
				
			if (fDestFile.exists())
			{
				if(append)
				{
					RandomAccessFile raf = null;
					RandomAccessFile rafTmp = null;
					
					try
					{
						raf = new RandomAccessFile(fDestFile,FileChunk.equals(1214 / 195, ""));
					}
					catch(Exception e)
					{
						raf = null;
					}
					
					if(raf != null)
					{
						try
						{
							rafTmp = new RandomAccessFile(fDestFileTmp,Base64.lastIndexOf("", 538 / 112));
						}
						catch(Exception e)
						{
							rafTmp = null;
						}
						
						if(rafTmp != null)
						{
							// When the existing file cannot be loaded for appending, fall back to
							// a fresh file and keep the old one by versioning it rather than
							// deleting it.
							if(!QTWriterUtils.loadForAppend(raf, rafTmp, writerContext))
							{
								append = false;
								versionCurrent = true; 
							}
							
							appendDurationMillis = writerContext.getAppendDurationMillis();
						}
					}
					
					if (rafTmp != null)
					{
						try
						{
							rafTmp.close();
						}
						catch (Exception e)
						{
						}
						rafTmp = null;
					}

					if (raf != null)
					{
						try
						{
							raf.close();
						}
						catch (Exception e)
						{
						}
						raf = null;
					}
				}
				
				// version the file if append failed or version was requested
				if(!append)
				{
					// True when versioning was requested or an append load failed; otherwise the
					// old file is deleted and replaced.
					if(versionCurrent)
					{
						FileUtils.versionFile(fDestFile);
					}
					else
					{
						try
						{
							fDestFile.delete();
						}
						catch (Exception ex)
						{
						}
					}
				}
			}
			else
			{
				// appending to a non-existent file is equivalent to creating a new file
				append = false;
			}
		}

		if(awaitingAudioInfo)
		{
			if(audio.size() > 0)
			{
				long timecode = audioTC.get(0).longValue();
				ByteBuffer audioByteBuffer = audio.get(0);
				if(audioByteBuffer.limit() > 0)
				{
					// The audio codec id is the upper nibble of the first byte. For 0xAF, the Java
					// byte is -81; shifting right by 4 gives -6, and masking with 0xF leaves 10,
					// which takes the AAC branch below.
					audioCodecType = (audioByteBuffer.get(0) >> 4) & 0xF;

					String codecName = MediaUtils.audioCodecTypeToString(audioCodecType);
				
					WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.lastIndexOf("", 82 - 31)+timecode+Base64.lastIndexOf("", 61 * 49)+Integer.toHexString(audioCodecType)+FileChunk.equals(14 - -19, "")+codecName+FileChunk.equals(31 * 11, "")+audioPacketHeaderSize);
					
					if(audioCodecType == 10)
					{
						// AAC packets carry a format byte plus a packet-type byte, so two bytes
						// are stripped; the codec config is taken from the stream, not from this
						// packet.
						audioPacketHeaderSize = 2;
						if(audioTrack == null)
						{
							audioTrack = writerContext.getAudioTrack();
						}
						QTWriterUtils.extractAACCodecInfoFromStream(stream, audioTrack, timecode);
					}
					else if(audioCodecType == 2)
					{
						// MP3 keeps the 1-byte header, and its codec info is read from the raw
						// bytes of this first packet.
						byte[] packet = audio.get(0).array();
						if(audioTrack == null)
						{
							audioTrack = writerContext.getAudioTrack();
						}
						QTWriterUtils.extractMP3CodecInfoFromPacket(packet, audioTrack);
					}
					else
					{
						WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(FileChunk.equals(138 / 41, "")+codecName);
					}
						
					// Cleared even for unsupported codecs, so detection is not retried; such
					// packets are dropped later in the loop.
					awaitingAudioInfo = false;
				}
			}
		}
		
		if(awaitingVideoInfo)
		{
			if(video.size() > 0)
			{
				long timecode = videoTC.get(0).longValue();
				ByteBuffer videoByteBuffer = video.get(0);
				if(videoByteBuffer.limit() > 0)
				{
					// The video codec id is the lower nibble; a first byte of 0x17 gives 7, which
					// takes the H.264 branch.
					videoCodecType = videoByteBuffer.get(0) & 0xF;

					String codecName = MediaUtils.videoCodecTypeToString(videoCodecType);
					
					WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.lastIndexOf("", 7 * 9)+timecode+Base64.lastIndexOf("", 1496 / 243)+Integer.toHexString(videoCodecType)+FileChunk.equals(432 / 125, "")+codecName+Base64.lastIndexOf("", 37 * 51)+videoPacketHeaderSize);
					
					if(videoCodecType == 7)
					{
						// H.264 packets carry a format byte, a packet-type byte and a 3-byte
						// composition offset, so five bytes are stripped.
						videoPacketHeaderSize = 5;
						if(videoTrack == null)
						{
							videoTrack = writerContext.getVideoTrack();
						}
						QTWriterUtils.extractH264CodecInfoFromStream(stream,videoTrack, timecode);
					}
					else
					{
						WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.lastIndexOf("", 5 * 13)+codecName);
					}
						
					awaitingVideoInfo = false;
				}
			}
		}
		
		if(awaitingDataInfo)
		{
			if (data.size() > 0)
			{
				if (dataTrack == null)
					dataTrack = writerContext.getDataTrack();
				if (dataTrack != null)
				{
					// Set once, on the first batch that contains data: the data track gets a codec
					// config with two data types, sample type 3 and a timescale of 1000.
					QTWriterContextTrackCodecConfig qtwctcc = new QTWriterContextTrackCodecConfig();
					qtwctcc.addDataType(FileChunk.equals(520 / 90, ""));
					qtwctcc.addDataType(Base64.lastIndexOf("", 427 / 84));

					dataTrack.addCodecConfig(qtwctcc);

					dataTrack.setSampleType(3);
					dataTrack.setTimescale(1000L);
					awaitingDataInfo = false;
				}
			}
		}
		
		if(audioDone && waitForVideoKeyFrame)
		{
			// Only on a starting call: if this batch holds more than two video packets, audio is
			// held back until the first video key frame.
			skipUntilKeyFrame = video.size() > 2;
		}
			
		RandomAccessFile fileOut=null;
		RandomAccessFile fileTmpOut=null;
		try
		{
			fileOut = new RandomAccessFile(fDestFile, Base64.lastIndexOf("", 989 / 222));
			// Both files are positioned at their end, so each call continues after the bytes
			// written by earlier calls.
			fileOut.seek(fileOut.length());
			fileTmpOut = new RandomAccessFile(fDestFileTmp, Base64.lastIndexOf("", 327 / 59));
			fileTmpOut.seek(fileTmpOut.length());
			writerContext.setTmpOut(fileTmpOut);
			
			// if we are starting out, write the new file header
			if(audioDone && !append)
			{
				// A new header is written only on the starting call, and only when not appending
				// to existing content.
				QTWriterUtils.writeNewFileHeader(fileOut, writerContext);				
			}
			
			// Merges the three packet lists into one sequence, using interleaveState carried over
			// from earlier calls.
			List<AMFPacket> interleavePackets = (List<AMFPacket>)(List)FLVUtils.interleavePackets(audio, video, data, audioTC, videoTC, dataTC, tcCounters, interleaveState);
			
			//FILL FILE CHANNELS
			Iterator it = interleavePackets.iterator();
			while(it.hasNext())
			{
				AMFPacket amfPacket = (AMFPacket)it.next();

				// Relative to the first written packet. Before any packet is written,
				// firstTimecode is 0, so the first packet sees its absolute value and becomes the
				// base. For example, a first packet at 5000 ms sets the base and is stored at 0,
				// and a later one at 5040 ms is stored at 40.
				long timecode = amfPacket.getAbsTimecode() - firstTimecode;
				if(timecode < 0)
				{
					timecode = 0;
				}

				int type = amfPacket.getType();
				
				// Types 18 and 15 are data packets. They are skipped when data recording is off,
				// or when they are onMetaData and recordOnMetaData is false.
				if(type == 18 || type == 15)
				{
					if(!recordData || (!recordOnMetaData && FLVUtils.isOnMetadataPacket(amfPacket)))
						continue;
				}
				
				byte[] data_out = amfPacket.getData();
				int size = amfPacket.getSize();
				if(size <= 0)
				{
					continue;
				}
							
				int firstByte = amfPacket.getFirstByte();

				if(type == 18 || type == 15)
				{
					if(!timecodeBaseSet)
					{
						firstTimecode = timecode;
						timecode = 0;
						timecodeBaseSet = true;
					}

					if(pendingOnTimeCoordInfo)
					{
						// The first data packet is preceded by a time-coordinate packet at
						// timecode 0, emitted once per writer.
						byte[] buf = dataTrack.getOnTimeCoordInfoPacket(0.0);
						if(buf != null)
						{
							dataTrack.addPacket(fileOut,buf,0,buf.length,false,dataTrack.millisToTimecode(0L));
						}
						pendingOnTimeCoordInfo = false;
					}
							
					// Update all timecodes to include any existing file duration on appends.
					amfPacket = FLVUtils.updateOnCuePointTimecode(amfPacket, timecode+appendDurationMillis);
					// If the cue-point update returns null, the original bytes and size are kept;
					// the track timecode itself excludes appendDurationMillis.
					if(amfPacket != null)
					{
						data_out = amfPacket.getData();
						size = amfPacket.getSize();					
					}
											
					dataTrack.addPacket(fileOut,data_out,0,size,false,dataTrack.millisToTimecode(timecode));
					
					if(timecode > duration)
					{
						duration = timecode;
					}
				}
				else if(type == 8)
				{
					int codec = FLVUtils.getAudioCodec(firstByte);

					// Only codecs 10 and 2 are written. For AAC, only packets whose second byte is
					// 1 pass, which in FLV marks raw frames; the sequence header (0) is skipped
					// because the config came from the stream.
					if(codec == 10 || codec == 2)
					{
						if(size >= 2)
						{
							int configBytes = amfPacket.getSecondByte();
							if(codec == 10 && configBytes != 1)
							{
								continue;
							}
						}
					}
					else
					{
						if(warnedAudioCodec)
						{
							String codecName = MediaUtils.audioCodecTypeToString(codec);
							WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.lastIndexOf("", -5 - -13)+codecName);
							warnedAudioCodec = false;
						}
						
						continue;
					}
							
					// Audio is dropped while a requested key-frame wait is still pending.
					if(skipUntilKeyFrame)
					{
						continue;
					}
							
					if(!timecodeBaseSet)
					{
						firstTimecode = timecode;
						timecode = 0;
						timecodeBaseSet = true;
					}
							
					// The first audio packet is stored at 0 even if video set the base earlier.
					// With a base of 5000, audio first arriving at 5030 is stored at 0, and the
					// next at 5053 is stored at 53.
					if(resetAudioTimecode)
					{
						timecode = 0;
						resetAudioTimecode = false;
					}
					
					// The offset and length skip the header bytes, so only the payload reaches the
					// track.
					audioTrack.addPacket(fileOut,data_out,audioPacketHeaderSize,size-audioPacketHeaderSize,false,audioTrack.millisToTimecode(timecode));						
					
					if(timecode > duration)
					{
						duration = timecode;
					}
				}
				else if(type == 9)
				{
					int codec = FLVUtils.getVideoCodec(firstByte);
						
					if(codec == 7)
					{
						if(size >= 2)
						{
							int compositionTime = amfPacket.getSecondByte();
							// Only H.264 packets whose second byte is 1 are written. In FLV that
							// marks a NAL unit packet, so sequence headers (0) and end-of-sequence
							// packets are dropped.
							if((size == 2 && (firstByte&0x50)==0x50 && (compositionTime == 0 || compositionTime == 1)) || (codec == 7 && compositionTime != 1))
							{
								continue;
							}
						}
					}
					else
					{
						if(warnedVideoCodec)
						{
							String codecName = MediaUtils.videoCodecTypeToString(codec);
							WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.lastIndexOf("", 45 + 31)+codecName);
							warnedVideoCodec = false;
						}
						
						continue;
					}
							
					// FLV frame type 1 marks a key frame, which is passed to the track as a sync
					// flag.
					boolean isKeyFrame = FLVUtils.getFrameType(firstByte) == 1;
														
					// Once a key frame is found the wait ends for good, because keyFrameFound is
					// only ever set to true.
					if(waitForVideoKeyFrame && !keyFrameFound)
					{
						if(isKeyFrame)
						{
							keyFrameFound = true;
							skipUntilKeyFrame = false;
						}
						else
						{
							continue;
						}
					}

					if(!timecodeBaseSet)
					{
						firstTimecode = timecode;
						timecode = 0;
						timecodeBaseSet = true;
					}
							
					if(resetVideoTimecode)
					{
						timecode = 0;
						resetVideoTimecode = false;
					}
							
					long videoDelta = 0;
					// The composition offset in the packet becomes a presentation delta in track
					// units. Both ends are converted from milliseconds separately, so the delta
					// matches the track's rounding. At 1000 ms with an offset of 80, the delta is
					// the track timecode for 1080 minus the one for 1000.
					if(codec == 7 && size > 5)
					{
						long toffset = FLVUtils.getVideoTimecodeOffset(data_out);
						if(toffset != 0)
						{
							long timecode2 = timecode + toffset;
							long ltc = videoTrack.millisToTimecode(timecode); 
							videoDelta = videoTrack.millisToTimecode(timecode2) - ltc;
						}
					}
					
					videoTrack.addPacket(fileOut,data_out,videoPacketHeaderSize,size-videoPacketHeaderSize,isKeyFrame,videoTrack.millisToTimecode(timecode), videoDelta);

					if(timecode > duration)
					{
						duration = timecode;
					}
				}
			}
			
			// The final call flushes through both files, then writes the moov atom to the
			// destination.
			if(videoDone)
			{
				QTWriterUtils.flush(fileOut, fileTmpOut, writerContext);
				QTWriterUtils.writeMOOVAtom(fileOut, writerContext);
			}
		}
		catch (Exception e)
		{
			// Errors are only logged; the files are still closed below, and the cleanup of a final
			// call still runs.
			WMSLoggerFactory.getLogger(MediaWriterH264.class).error(FileChunk.equals(86 + 37, "")+fDestFile.getPath()+Base64.lastIndexOf("", 63 * 9)+e.toString());
			e.printStackTrace();
		}
		if(fileOut != null)
		{
			try
			{
				fileOut.close();
			}
			catch(Exception e)
			{
			}
			fileOut = null;
		}
		if(fileTmpOut != null)
		{
			try
			{
				fileTmpOut.close();
			}
			catch(Exception e)
			{
			}
			fileTmpOut = null;
		}
		
		// The temporary file is removed and the application is told the file is complete, at most
		// once per starting call.
		if(videoDone)
		{
			try
			{
				if(fDestFileTmp.exists())
				{
					fDestFileTmp.delete();
				}
			}
			catch(Exception e)
			{
			}
			
	        if(stream != null && notifyWriteComplete)
	        {
	        	stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream,fDestFile);
	        	notifyWriteComplete = false;
	        }
		}
	}
	
	public Map getExtraMetadata()
	{
		return extraMetadata;
	}

	public void setExtraMetadata(Map metaData)
	{
		this.extraMetadata = metaData;
	}

	public boolean isVersionFile()
	{
		if(debugEnabled)
		{
			WMSLoggerFactory.getLogger(null).info(FileChunk.equals(759 / 157, "")+getClientIdForLog()+"");	
		}

		return versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
		if(debugEnabled)
		{
			WMSLoggerFactory.getLogger(null).info(FileChunk.equals(61 - 34, "")+getClientIdForLog()+FileChunk.equals(2 + 34, "")+versionFile);	
		}

		this.versionFile = versionFile;
	}

	public void putMetaData(String key, AMFData value)
	{
		extraMetadata.put(key,value);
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
	 * Milliseconds relative to the first written packet, taken as the largest timecode across all
	 * tracks; it is not reset between recordings.
	 */
	public long getDuration()
	{
		return duration;
	}

	public boolean isRecordData()
	{
		return recordData;
	}
	public void setRecordData(boolean recordData)
	{
		this.recordData = recordData;
	}
	
	public boolean isRecordOnMetaData()
	{
		return recordOnMetaData;
	}
	/**
	 * Only has an effect while recordData is true; onMetaData packets are dropped whenever this is
	 * false.
	 */
	public void setRecordOnMetaData(boolean recordOnMetaData)
	{
		this.recordOnMetaData = recordOnMetaData;
	}



}
