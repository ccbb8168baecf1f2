/*
 * Pulls a remote audio source identified by host, port and path, and republishes it as a live
 * stream inside an application instance. init creates and publishes a clientless stream, resolves
 * the stream alias to a URL and schedules a Reconnector, which opens a session through the virtual
 * host's MediaCaster connection. Bytes arriving in onData are fed to a ShoutCastDecoder, which
 * hands MP3 or AAC frames and metadata maps back to FrameReceiver; FrameReceiver stamps timecodes
 * and writes audio and AMF data packets into the stream. Stream state, the metadata history and
 * the decoder are guarded by the inherited lock, while reconnectLock guards only the reconnect and
 * watchdog flags. The watchdog forces a reconnect when the stream stops advancing, and teardown
 * unpublishes and removes the stream.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

@SuppressWarnings("rawtypes")
public class ShoutCastReceiver extends MediaCaster implements IMediaCasterDataReceiver, IShoutCastMetaDataListener
{
	/**
	 * Created lazily in onData and set back to null by connect, so each new session starts with a
	 * fresh decoder.
	 */
	private ShoutCastDecoder	decoder					= null;
	private FrameReceiver		frameReceiver			= null;
	private ShoutCastURL		sourceUrl				= null;
	/**
	 * When set by doRedirect, connect uses it instead of sourceUrl; teardown clears both.
	 */
	private ShoutCastURL		redirectUrl				= null;
	private ShoutCastSessionHandler sessionHandler	= null;
	/**
	 * Set only by resolveSource and cleared by teardown; sessionClosed, resetConnection and the
	 * Reconnector reconnect only while it is true.
	 */
	private boolean				streamResolved 			= false;

	/**
	 * True while a Reconnector is queued or running; scheduleReconnect checks and sets it under
	 * reconnectLock so at most one runs at a time.
	 */
	private boolean				reconnectScheduled 		= false;
	/**
	 * True while doWatchdog runs; the Reconnector skips its connect attempt during that time.
	 */
	private boolean 			watchdogActive			= false;
	
	private Object				reconnectLock = new Object();
	/**
	 * Built from the header map and handed first to every player that joins; connect clears it so
	 * a new session does not replay old headers.
	 */
	private AtomicReference<AMFPacket> headerMetaDataPacket = new AtomicReference<AMFPacket>(null);
	/**
	 * Time-ordered history of metadata packets kept for players that join later; guarded by lock
	 * and pruned by MetaDataProvider.
	 */
	private LinkedList			metaDataPackets			= new LinkedList();
	private String				characterEncoding		= Base64.lastIndexOf("", 22 + 95);
	/**
	 * Number of MP3 frames merged into one audio packet; a value of 1 or less writes each frame as
	 * its own packet.
	 */
	private int					packetBufferSize		= 4;
	private int					metaDataPacketCount		= 1;
	
	private Set<IShoutCastMetaDataNotify> metaDataListeners = new HashSet<IShoutCastMetaDataNotify>();
	private boolean				sendOnMetaDataEvents	= true;

	/**
	 * Supplies the metadata a newly started player needs: the header packet, then the newest
	 * history packet whose timecode is not after the player's start point.
	 */
	class MetaDataProvider implements IMediaStreamMetaDataProvider
	{
		public void onStreamStart(List result, long absTimecode)
		{
			AMFPacket headerPacket = headerMetaDataPacket.get();
			if (headerPacket != null)
			{
				result.add(headerPacket);
			}
			
			synchronized (lock)
			{
				AMFPacket prevPacket = null;

				// Remembers the timecode of the packet chosen below, so pruning can stop at it and
				// never removes it.
				long lastAbsTimecode = -1L;

				for (Iterator i = metaDataPackets.iterator(); i.hasNext();)
				{					
					AMFPacket packet = (AMFPacket) i.next();
					// The history is in arrival order, so the first packet later than absTimecode
					// ends the search.
					if (absTimecode < packet.getAbsTimecode())
						break;
					prevPacket = packet;
					lastAbsTimecode = packet.getAbsTimecode();
				}

				if (prevPacket != null)
				{
					result.add(prevPacket);

					// Prunes from the oldest end and stops at the first packet that is either the
					// one just sent or at most ten minutes old. Example: at absTimecode 900000
					// with packets at 0, 100000, 400000 and 800000, the first two are removed and
					// 400000 stops the loop because its age 500000 is within 600000.
					for (Iterator i = metaDataPackets.iterator(); i.hasNext();)
					{
						AMFPacket packet = (AMFPacket) i.next();
						long packetAge = absTimecode - packet.getAbsTimecode();
						if (packet.getAbsTimecode() == lastAbsTimecode || (packetAge <= (10 * 60 * 1000)))		// drop older packets up to the last sent one or one at most 10 minutes old
						{
							return;
						}
						i.remove();
					}
				}
			}
		}
	}

	/**
	 * Remembers the audio format of the last buffered MP3 frame so FrameReceiver can flush the
	 * batch when the format changes.
	 */
	class PacketInfo
	{
		int mp3Frequency = -1;
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;

		int aacFrequency = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;
		
		public boolean isSet()
		{
			// Values stay -1 until a format has been recorded, so -1 in either frequency means
			// nothing recorded yet.
			if (mp3Frequency != -1 || aacFrequency != -1)
				return true;
			return false;
		}
		
		public boolean isEqualAAC(int freq,int spf,int ch)
		{
			if (aacFrequency == freq && aacSamplesPerFrame == spf && aacChannels == ch)
				return true;
			return false;
		}
		
		public boolean isEqualMP3(int freq,int spf,int ch)
		{
			if (mp3Frequency == freq && mp3SamplesPerFrame == spf && mp3Channels == ch)
				return true;
			return false;
		}
		
		public int getMP3frequency()
		{
			return mp3Frequency;
		}

		public void setMP3frequency(int mp3Frequency)
		{
			this.mp3Frequency = mp3Frequency;
		}

		public int getMP3samplesPerFrame()
		{
			return mp3SamplesPerFrame;
		}

		public void setMP3samplesPerFrame(int mp3SamplesPerFrame)
		{
			this.mp3SamplesPerFrame = mp3SamplesPerFrame;
		}

		public int getMP3channels()
		{
			return mp3Channels;
		}

		public void setMP3channels(int mp3Channels)
		{
			this.mp3Channels = mp3Channels;
		}

		public int getAACfrequency()
		{
			return aacFrequency;
		}

		public void setAACfrequency(int aacFrequency)
		{
			this.aacFrequency = aacFrequency;
		}

		public int getAACsamplesPerFrame()
		{
			return aacSamplesPerFrame;
		}

		public void setAACsamplesPerFrame(int aacSamplesPerFrame)
		{
			this.aacSamplesPerFrame = aacSamplesPerFrame;
		}

		public int getAACchannels()
		{
			return aacChannels;
		}

		public void setAACchannels(int aacChannels)
		{
			this.aacChannels = aacChannels;
		}
	}
	
	/**
	 * Collects several MP3 frames into one audio packet; the header passed to flush is written
	 * once in front of the merged data.
	 */
	class PacketBuffer
	{
		byte[] buffer = null;
		int bufferLength = 0;
		int packetCount = 0;
		long timecode = 0;
		int batchSize = 0;
		
		/**
		 * startTimecode holds the timecode of the first frame in the current batch; lastTimecode
		 * that of the previous flushed batch.
		 */
		long startTimecode = -1;
		long lastTimecode = -1;
		
		public PacketBuffer(int batchSize)
		{
			this.batchSize = batchSize;
		}
		
		/**
		 * Writes the pending batch, if any, then empties it; the buffer array is kept for reuse.
		 */
		public void flush(IMediaStream stream, byte[] latmData)
		{
			if (buffer != null && bufferLength > 0)
			{
				// The first flush sends an absolute timecode of 0; later flushes send the gap
				// between batch starts. Example: batches starting at 0 and 104 ms give a delta of
				// 104.
				if (lastTimecode < 0)
					stream.setAudioTC(0,true);
				else
					stream.setAudioTC(startTimecode-lastTimecode,false);
				lastTimecode=startTimecode;
				// Resetting to -1 lets setTimecode capture the first frame of the next batch.
				startTimecode = -1;
				
				stream.setAudioSize(latmData.length+bufferLength);
				stream.startAudioPacket();
				stream.addAudioData(latmData, 0, latmData.length);
				stream.addAudioData(buffer, 0, bufferLength);
			}
			
			bufferLength=0;
			packetCount=0;
		}
		
		/**
		 * Only the first call after a flush takes effect, so a batch keeps the timecode of its
		 * first frame.
		 */
		public void setTimecode(long timecode)
		{
			if (startTimecode < 0)
				startTimecode=timecode;
		}
		
		/**
		 * Sizes the buffer once, from the first frame seen: max(length, 512) times batchSize times
		 * 2; a 418-byte frame with a batch of 4 gives 512 * 4 * 2 = 4096 bytes.
		 */
		public void setSize(int length)
		{
			if (buffer == null)
				buffer = new byte[Math.max(length,512) * batchSize * 2];
		}
		
		public void inc()
		{
			packetCount++;
		}
		
		public void add(byte[] data, int offset, int len)
		{
			if (buffer == null)
			{
				buffer = new byte[Math.max(len,512) * batchSize * 2];
			}
			System.arraycopy(data, offset, buffer, bufferLength, len);
			bufferLength += len;
		}
	}
	
	/**
	 * Receives decoded frames and metadata from the decoder and turns them into stream packets;
	 * every callback takes lock before touching the stream.
	 */
	class FrameReceiver implements IShoutCastFrameReceiver
	{
		/**
		 * While true, the next frame is written with timecode 0 as an absolute value and the
		 * sample clock starts over.
		 */
		boolean firstFrame = true;
		long baseTimecode = 0;
		/**
		 * Samples counted since the current base timecode; cumulative counting keeps rounding from
		 * adding up across frames.
		 */
		long sampleCount = 0;
		long timecode = 0;
		
		int frameCounter = 0;
		
		int mp3Frequency = -1;
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;
		long mp3BaseTimecode = 0;

		int aacFrequency = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;
		long aacBaseTimecode = 0;
		
		PacketInfo packetInfo = new PacketInfo();
		PacketBuffer packetBuffer = null;
		
		public FrameReceiver()
		{
			
		}

		/**
		 * Integer milliseconds for a sample count. Example: 2304 samples at 44100 Hz give 2304000
		 * / 44100 = 52 ms.
		 */
		private final long samplesToMillis(long samples,int freq)
		{
			return (samples * 1000) / freq;
		}

		/**
		 * Serializes an event name and a mixed array of the map's entries into an AMF packet of
		 * type 18, the RTMP AMF0 data message type.
		 */
		private final AMFPacket buildMetaDataPacket(Map metaDataMap,String event,int streamId)
		{
			AMFDataList list = new AMFDataList();
			AMFDataMixedArray meta = new AMFDataMixedArray();

			WMSLogger logger = null;
			// The logger is kept only when debug is on, so the per-entry log strings below are not
			// built otherwise.
			if (WMSLoggerFactory.getLogger(ShoutCastDecoder.class).isDebugEnabled())
				logger = WMSLoggerFactory.getLogger(ShoutCastDecoder.class);
			
			if (logger != null)
				logger.debug(FileChunk.equals(69 + 1, ""));
			
			Iterator i = metaDataMap.keySet().iterator();
			while(i.hasNext())
			{
				String key = (String)i.next();
				String value = (String)metaDataMap.get(key);
				
				if (logger != null)
					logger.debug(FileChunk.equals(742 / 129, "")+key+Base64.lastIndexOf("", 27 - 43)+value);
				
				// these keys are sent as numbers, everything else as strings
				if (key.equals(FileChunk.equals(21 * 37, "")))
				{
					// A value that does not parse as an integer is sent as 0 rather than dropped.
					int iv = 0;
					try {
						iv = Integer.parseInt(value);
					} catch(Exception e) { }
					meta.put(key, new AMFDataItem((double)iv));
				} else if (key.equals(Base64.lastIndexOf("", 2 + 92)))
				{
					int iv = 0;
					try {
						iv = Integer.parseInt(value);
					} catch(Exception e) { }
					meta.put(key, new AMFDataItem((double)iv));
				} else if (key.equals(Base64.lastIndexOf("", 37 * 31)))
				{
					int iv = 0;
					try {
						iv = Integer.parseInt(value);
					} catch(Exception e) { }
					meta.put(key, new AMFDataItem((double)iv));
				} else if (key.equals(Base64.lastIndexOf("", -32 - -56)))
				{
					int iv = 0;
					try {
						iv = Integer.parseInt(value);
					} catch(Exception e) { }
					meta.put(key, new AMFDataItem((double)iv));
				} else
				{
					meta.put(key, new AMFDataItem(value));
				}
			}
			
			list.add(new AMFDataItem(event));
			list.add(meta);
			
			byte[] bytes = list.serialize();
			int len = bytes.length;
			AMFPacket packet = new AMFPacket(18, streamId, len);
			packet.addData(bytes, 0, bytes.length);
			
			return packet;
		}
		
		@Override
		public void onMetaData(Map<String, String> metaDataMap)
		{
			// Listeners run first and their exceptions are logged, so a failing listener does not
			// stop the packet from being written.
			try {
				notifyMetaDataMetaData(metaDataMap);
			} catch(Exception e) {
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(FileChunk.equals(11 + 43, "")+e.toString());
			}
			
			synchronized(lock)
			{
				IMediaStream stream = getStream();
				
				if (sendOnMetaDataEvents && stream != null)
				{
					// The first packet, stamped with the current audio timecode, goes into the
					// history that MetaDataProvider serves to players joining later.
					AMFPacket packet = buildMetaDataPacket(metaDataMap,Base64.lastIndexOf("", 382 / 63), stream.getSrc());
					packet.setAbsTimecode(timecode);
					metaDataPackets.add(packet);		
					
					// A second packet, built with a different event name, is written into the live
					// stream at the same timecode.
					packet = buildMetaDataPacket(metaDataMap,Base64.lastIndexOf("", 180 / 37), stream.getSrc());
					AMFDataList list = new AMFDataList(packet.getData());
					
					stream.setDataType(18);
					stream.setDataTC(timecode, true);
					stream.setDataSize(packet.getSize());
					stream.startDataPacket();
					stream.addDataData(packet.getData(), 0, packet.getSize());
				}				
			}
		}

		@Override
		public void onHeaderData(Map<String, String> headerMap)
		{
			try {
				notifyMetaDataHeaderData(headerMap);
			} catch(Exception e) {
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(Base64.lastIndexOf("", 245 / 41)+e.toString());
			}
			
			synchronized(lock)
			{
				IMediaStream stream = getStream();
				
				if (sendOnMetaDataEvents && stream != null)
					headerMetaDataPacket.set(buildMetaDataPacket(headerMap,Base64.lastIndexOf("", 31 * 25), stream.getSrc()));
			}
		}

		/**
		 * Writes the AAC codec configuration as its own audio packet at absolute timecode 0, ahead
		 * of the frames.
		 */
		@Override
		public void onCodecConfigAAC(AACFrame aacFrame, byte[] origData, long sampleCount)
		{
			synchronized(lock)
			{
				IMediaStream stream = getStream();
				
				if (stream != null)
				{
					stream.setAudioTC(0,true);
					
					int latmFreqIndex = aacFrame.getRateIndex();
					int latmChannelIndex = aacFrame.getChannelIndex();
					// Two prefix bytes, then the codec configuration encoded from the frame at
					// offset 2; in the FLV audio tag format the second byte 0x00 marks a sequence
					// header.
					byte[] latmData = new byte[4];
					latmData[0] = (byte)0xAF;
					latmData[1] = (byte)0x00;
					
					AACUtils.encodeAACCodecConfig(aacFrame, latmData, 2);
					
					stream.setAudioSize(latmData.length);
					stream.startAudioPacket();
					stream.addAudioData(latmData, 0, latmData.length);
				}
			}
		}
	
		@Override
		public void onFrameAAC(AACFrame aacFrame, byte[] frameData, long sampleCount)
		{
			synchronized(lock)
			{
				IMediaStream stream = getStream();
				if (stream == null)
					return;
				
				int samplesPerFrame = aacFrame.getSampleCount();
				int freq = aacFrame.getSampleRate();
				int ch = aacFrame.getChannels();

				// The first AAC frame records the format and tells listeners once.
				if (aacFrequency == -1)
				{
					aacFrequency = freq;
					aacChannels = ch;
					aacSamplesPerFrame = samplesPerFrame;
					notifyAACEncodeInfo(freq,ch,samplesPerFrame);
				}
				
				// A format change tells listeners and restarts the sample clock from the current
				// timecode, so timecodes continue without a jump under the new rate.
				if (aacFrequency != freq || aacSamplesPerFrame != samplesPerFrame || aacChannels != ch)
				{
					aacFrequency = freq;
					aacSamplesPerFrame = samplesPerFrame;
					aacChannels = ch;
					notifyAACEncodeInfo(freq,ch,samplesPerFrame);
					
					aacBaseTimecode = timecode;
					this.sampleCount=0;
				}	
	
				long timecodeDelta = 0;
				if (firstFrame)
				{
					timecodeDelta = 0;
					this.sampleCount=0;
					timecode = 0;
				} else
				{
					this.sampleCount += samplesPerFrame;
					
					// Timecode is recomputed from the total samples since the base and the delta
					// is what is sent. Example: base 0, 1024-sample frames at 44100 Hz: the second
					// frame gives 1024000 / 44100 = 23 ms, the third 2048000 / 44100 = 46 ms,
					// delta 23.
					long tc = aacBaseTimecode + samplesToMillis(this.sampleCount, freq);
					timecodeDelta = tc - timecode;
					timecode += timecodeDelta;
				}
				
				stream.setAudioTC(timecodeDelta,firstFrame);
				byte[] latmData = new byte[2];
				// In the FLV audio tag format a second byte of 0x01 marks a raw AAC frame, as
				// opposed to the 0x00 codec-config packet.
				latmData[0] = (byte)0xAF;
				latmData[1] = (byte)0x01;

				// skip the ADTS header
				int adtsOffset = 7;
				stream.setAudioSize(latmData.length+(aacFrame.getSize()-adtsOffset));
				stream.startAudioPacket();
				stream.addAudioData(latmData, 0, latmData.length);
				stream.addAudioData(frameData, (int) (sampleCount+adtsOffset), aacFrame.getSize()-adtsOffset);
				
				firstFrame=false;
			}
		}
	
		@Override
		public void onFrameMP3(int freq, int samplesPerFrame, int channels, byte[] frameData, byte[] header, byte[] padding)
		{
			synchronized(lock)
			{
				// Format tracking and the sample clock follow the same steps as onFrameAAC, but
				// run even when there is no stream.
				if (mp3Frequency == -1)
				{
					mp3Frequency = freq;
					mp3SamplesPerFrame = samplesPerFrame;
					mp3Channels = channels;
					notifyMP3EncodeInfo(freq,channels,samplesPerFrame);
				}
				
				if (mp3Frequency != freq || mp3SamplesPerFrame != samplesPerFrame || mp3Channels != channels)
				{
					mp3Frequency = freq;
					mp3SamplesPerFrame = samplesPerFrame;
					mp3Channels = channels;
					notifyMP3EncodeInfo(freq,channels,samplesPerFrame);

					mp3BaseTimecode = timecode;
					sampleCount=0;
				}
				
				IMediaStream stream = getStream();
				if (stream != null)
				{
					long timecodeDelta = 0;
					if (firstFrame)
					{
						timecodeDelta = 0;
						sampleCount=0;
						timecode = 0;
					} else
					{
						this.sampleCount += samplesPerFrame;
						
						long tc = mp3BaseTimecode + samplesToMillis(this.sampleCount, freq);
						timecodeDelta = tc - timecode;
						timecode += timecodeDelta;
					}

					// With batching on, the per-frame timecode goes into the buffer, which sends
					// batch-start deltas on flush instead of writing setAudioTC here.
					if (packetBufferSize > 1)
					{
						if (packetBuffer == null)
							packetBuffer = new PacketBuffer(packetBufferSize);
						
						// A change of MP3 format flushes the frames already buffered before this
						// frame is added, so one packet never mixes formats.
						if (packetInfo.isSet() && !packetInfo.isEqualMP3(mp3Frequency, mp3SamplesPerFrame, mp3Channels))
							packetBuffer.flush(stream, header);
						
						packetBuffer.setTimecode(timecode);
						packetBuffer.setSize(frameData.length + padding.length);
						packetBuffer.add(frameData, 0, frameData.length);
						packetBuffer.add(padding, 0, padding.length);
						packetBuffer.inc();
						// A full batch is written at once; with packetBufferSize 4 every fourth
						// frame triggers a flush.
						if (packetBuffer.packetCount>=packetBufferSize)
							packetBuffer.flush(stream, header);

						// Recorded after buffering so the next frame is compared with the format
						// of the frames now in the buffer.
						packetInfo.setMP3channels(mp3Channels);
						packetInfo.setMP3frequency(mp3Frequency);
						packetInfo.setMP3samplesPerFrame(mp3SamplesPerFrame);
					} else
					{
						stream.setAudioTC(timecodeDelta,firstFrame);
						
						// Unbatched path: each frame becomes one packet of header, frame data and
						// padding, in that order.
						stream.setAudioSize(frameData.length + header.length + padding.length);
						stream.startAudioPacket();
						stream.addAudioData(header, 0, header.length);
						stream.addAudioData(frameData, 0, frameData.length);
						stream.addAudioData(padding, 0, padding.length);
					}

					firstFrame=false;
				}
			}
		}
		
		@Override
		public void onTrim()
		{
			IMediaStream stream = getStream();
			if (stream != null)
			{
				synchronized(lock)
				{
					stream.trim();
				}
			}
		}
	}
	
	/**
	 * Type 2 identifies this caster; the session handler routes connection events and data back to
	 * this receiver.
	 */
	public ShoutCastReceiver()
	{
		mediaCasterType = 2;
		sessionHandler = new ShoutCastSessionHandler(this, this);
		
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.lastIndexOf("", 45 * 19));
	}
	
	@Override
	public void init(MediaCasterStreamItem info, MediaCasterItem mci, IApplicationInstance appInst, String streamName, String streamExt)
	{
		// The four property reads below keep the current field values as defaults when a property
		// is not set.
		super.init(info, mci, appInst, streamName, streamExt);
		
		streamTimeout = this.getProperties().getPropertyInt(Base64.lastIndexOf("", 9 * 9), streamTimeout);
		characterEncoding = this.getProperties().getPropertyStr(Base64.lastIndexOf("", 45 * 27), characterEncoding);
		packetBufferSize = this.getProperties().getPropertyInt(Base64.lastIndexOf("", 55 + 8), packetBufferSize);
		metaDataPacketCount = this.getProperties().getPropertyInt(FileChunk.equals(13 * 39, ""),  metaDataPacketCount);
		
		MediaStreamMap streams = appInst.getStreams();
		// A clientless stream is taken from the application's stream map and set up to publish
		// without a connected client.
		IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), mci.getStreamType());
		WMSLoggerFactory.getLogger(null).info(null,stream,Base64.lastIndexOf("", 41 * 57),"",200,null);
		
		String streamAlias = mci.idStringToName(streamName);
		
		boolean isRecord = false;
		boolean isAppend = stream.isAppend();
		
		stream.setOpen(true);
		stream.setPlay(false);
		stream.setRecord(isRecord);
		stream.setAppend(isAppend);
		stream.setName(streamName);
		stream.setExt(streamExt);
		stream.setQueryStr("");
		// Players that start on this stream get the header and recent metadata from
		// MetaDataProvider.
		stream.setMetaDataProvider(new MetaDataProvider());

		streams.notifyPlayPublish(stream);
		stream.startPublishing();

		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(17 * 43, ""), appInst.getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 42 - -23), appInst.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(15 * 63, ""), appInst.getName());

		WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream,Base64.lastIndexOf("", 41 - -50),"",200,streamName);
		stream.notifyActionPublish(streamName, isRecord, isAppend);
		
		// The stream must be set before resolveSource, because scheduleReconnect reaches the
		// thread pool through getStream().
		setStream(stream);
		
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(FileChunk.equals(70 - 7, "")+packetBufferSize);
		
		resolveSource(streamAlias);
	}
	
	/**
	 * Opens a session to the redirect URL if there is one, else to the source URL; returns null
	 * when no source is set.
	 */
	private final IoSession connect()
	{
		synchronized(lock)
		{
			if (sourceUrl == null)
				return null;
			
			ShoutCastURL url = (redirectUrl == null) ? sourceUrl : redirectUrl;
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(FileChunk.equals(315 / 89, "")+url.toString());
			
			// Cached metadata is cleared so players joining after a reconnect do not get the
			// previous session's values.
			headerMetaDataPacket.set(null);
			metaDataPackets.clear();
			
			IoSession lastSession = null;
			
			MediaCasterConnection mediaCasterConnection=((VHost)this.getStream().getStreams().getVHost()).getMediaCasterConnection();
			sessionHandler.setPath(url.getPathWithQuery());
			// Clearing the decoder makes onData build a new one for the new session's data.
			decoder = null;
			// Converts the configured timeout from milliseconds to whole seconds with a floor of
			// 1. Example: 400 ms rounds to 0 and becomes 1; 12500 ms rounds to 13.
			int timeout = (int)Math.round(getMediaCasterDef().getConnectionTimeout() / 1000.0);
			if (timeout <= 0)
				timeout = 1;
			lastSession = mediaCasterConnection.connect(sessionHandler, url.getIp(), url.getPort(), timeout);
			return lastSession;
		}
	}

	/**
	 * Returns null when the string is not a valid URI or has no host; a missing port becomes 80
	 * and a missing path an empty string.
	 */
	private final ShoutCastURL parseUrl(String urlStr)
	{
		ShoutCastURL url = null;
		
		String host = null;
		int port = -1;
		String path = null;
		String query = null;
		
		try {
			URI uri = new URI(urlStr);
			host = uri.getHost();
			port = uri.getPort();
			path = uri.getPath();
			query = uri.getQuery();
		} catch(Exception e) {
			host = null;
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(FileChunk.equals(26 - 24, "")+e.toString());
		}
		
		if (port == -1)
			port = 80;
		
		if (path == null)
			path = "";
		else
		{
			if (path.length() == 0)
				path = "";
		}
		
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.equals(992 / 180, "")+urlStr+FileChunk.equals(51 * 45, "")+host+Base64.lastIndexOf("", 60 + 103)+port+FileChunk.equals(79 + 51, "")+path);
		
		if (host != null)
		{
			url = new ShoutCastURL(host, port, path);
			if (query != null)
				url.setQuery(query);
		}
		
		return url;
	}
	
	/**
	 * Resolves the alias through the application instance and, on success, schedules the first
	 * connection; returns true only then.
	 */
	private final boolean resolveSource(String streamAlias)
	{
		boolean status = false;
		synchronized(lock)
		{
			String alias = streamAlias;
			String resolvedPath = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamAlias,this);
			if (resolvedPath != null)
			{
				sourceUrl = parseUrl(resolvedPath);
				
				if (sourceUrl != null)
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.lastIndexOf("", 13 * 51)+resolvedPath+""+sourceUrl.toString());
					streamResolved = true;
					status = true;
					// The first connection is made by the Reconnector, on the thread pool, not on
					// the caller's thread.
					scheduleReconnect();
				} else
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.equals(14 + 72, ""));
					streamResolved = false;
				}
			} else
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).warn(Base64.lastIndexOf("", -52 - -50)+alias);
			    
				streamResolved = true;
			}			
		}
		return status;
	}

	/**
	 * Clears the URLs and streamResolved before closing the session, so sessionClosed and a
	 * running Reconnector see the receiver as stopped and do not reconnect.
	 */
	private final void teardown()
	{
		synchronized(lock)
		{
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.lastIndexOf("", 572 / 140)+sourceUrl);
			sourceUrl = null;
			redirectUrl = null;
			streamResolved = false;

			IoSession lastSession = getLastSession();
			if (lastSession != null)
			{
				removeSession(lastSession);
				
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.equals(582 / 169, ""));
				lastSession.close();
			}
			
			IMediaStream stream = getStream();
			if (stream != null)
			{
				MediaStreamMap streams = getAppInstance().getStreams();
				
				int streamId = getStream().getSrc();
				
                try
                {
            		IApplicationInstance appInstance = getAppInstance();
    	    		if (appInstance != null)
    	    		{
    	    			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", -23 - 11), appInstance.getVHost().getName());
    	    			WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(228 / 67, ""), appInstance.getApplication().getName());
    	    			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 215 / 40), appInstance.getName());
    	    		}
    	    		
    				WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream,FileChunk.equals(46 - -12, ""),"",200,stream.getName());
    				// Unpublish steps are wrapped so that a failure is logged and the stream is
    				// still removed from the map below.
    				stream.close();
    				stream.publish();
                    stream.stopPublishing();
                    stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
                } catch (Exception e)
                {
        			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(Base64.lastIndexOf("", 51 * 61)+e.toString());
                }
                streams.removeStream(streamId);
				this.setStream(null);
			}
		}
	}
	
	/**
	 * Feeds one network buffer to the decoder, creating the decoder and frame receiver on first
	 * use after a connect or reset.
	 */
	public void onData(ByteBuffer inBuffer)
	{
		synchronized(lock)
		{
			if (decoder == null)
			{
				if (frameReceiver == null)
					frameReceiver = new FrameReceiver();
					
				decoder = new ShoutCastDecoder(this, frameReceiver);
			}
				
			byte[] outByteArray = null;
			int packetSize = inBuffer.limit();
			try {
				// Uses the buffer's backing array when it has one; otherwise array() throws and
				// the bytes are copied out.
				outByteArray = inBuffer.array();
			} catch(Exception e) { }
		
			if (outByteArray == null)
			{
				outByteArray = new byte[inBuffer.limit()];
				inBuffer.get(outByteArray);
			}
				
			decoder.addData(outByteArray, 0, packetSize);
			
			IMediaStream stream = null;
			stream = getStream();
			if(stream != null)
			{
				stream.getMediaIOPerformance().incrementMessagesIn(packetSize,1);
			}
			IApplicationInstance appInst = getAppInstance();
			if(appInst != null)
			{
				appInst.getIOPerformanceCounter().incrementMessagesIn(packetSize,1);
			}
		}
	}

	public void sessionOpened(IoSession session)
	{
	}
	
	/**
	 * Resets timecodes only on streams that support it; other stream types get a warning.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();
		if(stream != null)
		{
			if(stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).debug(Base64.lastIndexOf("", 41 * 25));
				((IMediaStreamTimecodeControl)stream).resetTimecodes();
			}
			else
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).warn(Base64.lastIndexOf("", 9 + 28));
			}
		}
	}
	
	/**
	 * Dropping frameReceiver means the next decoder gets a fresh FrameReceiver with firstFrame set
	 * and all counters back at their start values.
	 */
	public void resetStream()
	{
		if (decoder != null)
			decoder.reset();
		frameReceiver = null;
		
		// Clears the watchdog's stall tracking so a stall seen before the reset does not count
		// afterwards.
		streamMissingTime = -1;
		streamLastSeq = -1;
	}
	
	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.lastIndexOf("", -63 - -1));
		synchronized(lock)
		{
			// Must be checked before removeSession, so only the close of the active session
			// triggers a reconnect.
			boolean validSession = isCurrentSession(session);
			removeSession(session);
            
            WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.lastIndexOf("", 583 / 103) + validSession + FileChunk.equals(13 + 82, "") + streamResolved);

            if (validSession && streamResolved)
				scheduleReconnect();
		}
	}

	public void shutdown(boolean immediate)
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.lastIndexOf("", 14 + 115)+sourceUrl);
		
		teardown();
	}

	//
	// Unused mediacaster methods
	//

	@Override
	public void registerPlayer(IMediaStreamPlay play)
	{
	}

	@Override
	public void unregisterPlayer(IMediaStreamPlay play)
	{
		
	}

	//
	//
	// RECONNECTOR
	//
	//
	
	class Reconnector implements Runnable
	{
		/**
		 * Passed to the connect notifications so they name this receiver.
		 */
		private ShoutCastReceiver owner = null;
		
		public Reconnector(ShoutCastReceiver owner)
		{
			this.owner = owner;
		}
		
		/**
		 * Sleeps, then tries to connect until one attempt succeeds or the receiver is stopped;
		 * every exit clears reconnectScheduled so a later scheduleReconnect can start a new
		 * Reconnector.
		 */
		public void run()
		{
			try {
				resetStream();
				resetStreamTimecodes();
				setStreamRunning(false);
			
				while(true)
				{
					long currentTime = System.currentTimeMillis();
					int delay = getReconnectDelay(currentTime);
					// A delay of at least 100 ms keeps the loop from spinning when
					// getReconnectDelay returns 0.
					delay = Math.max(delay,100);
			
					WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(804 / 145, "") + delay);
					
					if (delay > 0)
						Thread.sleep(delay);

					synchronized(reconnectLock)
					{
						// While the watchdog runs, the attempt is skipped and the loop sleeps
						// again.
						if (watchdogActive == true)
							continue;
					}
					
					MediaCasterStreamItem mediaCaster = getMediaCasterStreamItem();
					
					boolean running = mediaCaster.isValid();
			
					currentTime = System.currentTimeMillis();
					setConnectLastAttempt(currentTime);
					resetStreamTimeout();
			
					synchronized(lock)
					{
						// Stops quietly after teardown, after a failed resolve, or when the caster
						// item is no longer valid.
						if (sourceUrl == null || streamResolved == false || running == false)
						{
							synchronized(reconnectLock)
							{
								reconnectScheduled=false;
							}
							return;
						}
				
						((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(owner);
						
						IoSession session = connect();
						if (session != null)
						{
							setConnectLastSuccess(currentTime);
							addSession(session);

							synchronized(reconnectLock)
							{
								reconnectScheduled=false;
							}
			
							((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(owner);
							// A successful connect ends the loop; a null session reports a failure
							// and the loop waits and tries again.
							break;
						} else
						{
							((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(owner);
						}
					}
				}
			} catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(FileChunk.equals(-62 - 30, "")+e.toString());

				synchronized(reconnectLock)
				{
					reconnectScheduled=false;
				}
			}
		}
	}
	
	/**
	 * Only the caller that flips the flag from false to true queues a Reconnector; the pool call
	 * is made after reconnectLock is released.
	 */
	private final void scheduleReconnect()
	{
		boolean executeReconnector = false;
		
		synchronized(reconnectLock)
		{
			if (!reconnectScheduled)
			{
				reconnectScheduled = true;
		        executeReconnector = true;
		    }
		}
		
		if (executeReconnector)
	        getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
	}

	/**
	 * Drops the current session and, if a source is resolved, schedules a reconnect; the
	 * reconnectScheduled flag absorbs a second request from sessionClosed.
	 */
	public void resetConnection()
	{
		synchronized(lock)
		{
			IoSession lastSession = getLastSession();
			
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.lastIndexOf("", 8 + 115)+lastSession);
			if (lastSession != null)
			{
				removeSession(lastSession);
				lastSession.close();
			}
			
			if (streamResolved)
				scheduleReconnect();
		}
	}

	@Override
	public void forceReset()
	{
		resetConnection();
	}

	/**
	 * The redirect only takes effect on the next connect; the current session is left open.
	 */
	public void doRedirect(String url)
	{
		synchronized(lock)
		{
			redirectUrl = parseUrl(url);
		}
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(FileChunk.equals(-21 - -3, "")+redirectUrl);
	}

	/**
	 * Skipped while a reconnect is pending; watchdogActive is cleared even when the check throws.
	 */
	@Override
	public boolean doWatchdog()
	{
		synchronized(reconnectLock)
		{
			if (reconnectScheduled)
				return false;
			
			watchdogActive = true;
		}
		boolean status = false;
		try {
			status = doWatchdogInternal();
		} catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCaster.class).error(Base64.lastIndexOf("", 82 - 54)+e.toString());
		}
		synchronized(reconnectLock)
		{
			watchdogActive = false;
		}
		return status;
	}
	
	//
	//
	// WATCHDOG
	//
	//

	public boolean doWatchdogInternal()
	{
	    if (!validateMediaCaster())
	        return false;

		boolean restart = false;
		boolean streamMissing = false;

		long currentTime = System.currentTimeMillis();
		int lastState = 0;

		if (streamTimeout <= 0)
		{
			lastState = 1;
		} else
		{
			synchronized(lock)
			{
				if (getLastSession() == null)
				{
					lastState = 2;
				} else
				{
					IMediaStream liveStream = getStream();
					if(liveStream == null)
					{
						lastState = 4;
					} else
					{
						lastState = 100;

						List packets = liveStream.getPlayPackets();
						if (packets.size() == 0)
						{
							streamMissing=true;
						} else
						{
							// Progress is judged by the sequence number of the newest play packet;
							// an unchanged number or an empty list counts as stalled.
							long currentSeq = ((AMFPacket)packets.get(packets.size()-1)).getSeq();
							if (currentSeq != streamLastSeq)
							{
								streamLastSeq = currentSeq;
								streamMissing=false;
							} else
							{
								streamMissing=true;
							}
						}

						if (streamMissing)
						{
							lastState = 101;
							// The stall clock starts at the first stalled check. Example: with
							// streamTimeout 12000, a stall first seen at 1000 restarts at the
							// check at 13500, since 12500 is over 12000.
							if (streamMissingTime == -1)
							{
								streamMissingTime = currentTime;
							} else if ((currentTime - streamMissingTime) > streamTimeout)
							{
								restart = true;
							}
						} else
						{
							streamMissingTime = -1;
						}

						if (restart)
						{
							if (resetMediaCaster())
							{
								setStreamRunning(false);
								setStreamTimeoutLastReset(currentTime);
								
								WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.lastIndexOf("", 2 + 16)+sourceUrl + Base64.lastIndexOf("", 64 + 35));
								// forceReset closes the session and schedules the Reconnector,
								// which resets the decoder and timecodes before connecting again.
								forceReset();
							}
						}
						else if (!streamMissing)
						{
							setStreamRunning(true);
						}
					}
				}
			}

		}

		setStreamTimeoutReason(lastState);
		setStreamTimeoutLastTime(currentTime);
		
		return false;
	}

	public String getCharacterEncoding()
	{
		return characterEncoding;
	}

	public void setCharacterEncoding(String characterEncoding)
	{
		this.characterEncoding = characterEncoding;
	}
	
	public void addMetaDataListener(IShoutCastMetaDataNotify l)
	{
		synchronized(metaDataListeners)
		{
			metaDataListeners.add(l);
		}
	}
	
	public boolean removeMetaDataListener(IShoutCastMetaDataNotify l)
	{
		synchronized(metaDataListeners)
		{
			return metaDataListeners.remove(l);
		}
	}
	
	/**
	 * Listeners are copied under their lock and called outside it, so a listener can add or remove
	 * listeners during the callback and slow listeners do not block registration.
	 */
	public void notifyMetaDataHeaderData(Map<String, String> headerMap)
	{
		List notifyList = new ArrayList();
		
		synchronized(metaDataListeners)
		{
			notifyList.addAll(metaDataListeners);
		}
		
		for(Iterator i = notifyList.iterator(); i.hasNext();)
		{
			IShoutCastMetaDataNotify l = (IShoutCastMetaDataNotify)i.next();
			l.onHeaderData(this, headerMap);
		}
	}
	
	public void notifyMetaDataMetaData(Map<String, String> metaDataMap)
	{
		List notifyList = new ArrayList();
		
		synchronized(metaDataListeners)
		{
			notifyList.addAll(metaDataListeners);
		}
		
		for(Iterator i = notifyList.iterator(); i.hasNext();)
		{
			IShoutCastMetaDataNotify l = (IShoutCastMetaDataNotify)i.next();
			l.onMetaData(this, metaDataMap);
		}
	}
	
	public void notifyAACEncodeInfo(int freq,int channels,int samplesPerFrame)
	{
		List notifyList = new ArrayList();
		
		synchronized(metaDataListeners)
		{
			notifyList.addAll(metaDataListeners);
		}
		
		for(Iterator i = notifyList.iterator(); i.hasNext();)
		{
			IShoutCastMetaDataNotify l = (IShoutCastMetaDataNotify)i.next();
			l.onAACEncodeInfo(this, freq,channels,samplesPerFrame);
		}
	}

	public void notifyMP3EncodeInfo(int freq,int channels,int samplesPerFrame)
	{
		List notifyList = new ArrayList();
		
		synchronized(metaDataListeners)
		{
			notifyList.addAll(metaDataListeners);
		}
		
		for(Iterator i = notifyList.iterator(); i.hasNext();)
		{
			IShoutCastMetaDataNotify l = (IShoutCastMetaDataNotify)i.next();
			l.onMP3EncodeInfo(this, freq,channels,samplesPerFrame);
		}
	}

	public boolean isSendOnMetaDataEvents()
	{
		return sendOnMetaDataEvents;
	}

	public void setSendOnMetaDataEvents(boolean sendOnMetadataEvents)
	{
		this.sendOnMetaDataEvents = sendOnMetadataEvents;
	}

	/**
	 * Lets outside code add a packet to the history served to joining players; it is pruned along
	 * with the rest by MetaDataProvider.
	 */
	public void addPacketToMetaDataPackets(AMFPacket packet)
	{
		synchronized(lock)
		{
			metaDataPackets.add(packet);
		}		
	}

	public void setHeaderMetaDataPacket(AMFPacket packet)
	{
		synchronized(lock)
		{
			headerMetaDataPacket.set(packet);
		}		
	}

}
