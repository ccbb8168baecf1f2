/*
 * Encodes one audio destination of a live transcode and passes the output to that destination's
 * publisher. setupEncoder creates a native encoder, and initializeEncoder configures it and keeps
 * the encoder headers as private data. Three kinds of work share one FIFO queue guarded by the
 * audio session lock: decoded frames to encode, pass-through AMF packets and packets returned by a
 * packet sorter. The add methods enqueue work, and run drains the queue while holding the lock
 * only to dequeue. Encoded codec 10 or 9 output is sent with a prefixed audio tag header, after a
 * codec config has been sent for the destination, either through the session's packet sorter or
 * straight to the publisher under the destination lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Holders that arrive through addSorterPacket are queued and later published unchanged by
 * sendSorterHolder, in queue order with the other work.
 */
public class TranscoderWorkerAudioEncoder extends TranscoderWorkerBase implements ITranscoderWorkerSorterSender
{
	private String name = null;
	private TranscoderStreamDestinationAudio streamDestination = null;
	private TranscoderSessionAudio sessionAudio = null;
	private TranscoderSessionDestination sessionDestination = null;
	private TranscoderVideoFrameSize frameSize = null;
	private TranscoderWorkerAudioDecoder decoderWorker = null;
	/**
	 * Native id of this destination's encoder. It stays -1 when setupEncoder skipped the encoder
	 * or the native add failed, and initializeEncoder and run pass it to native calls as is.
	 */
	private long encoderId = -1L;
	/**
	 * Pending work in arrival order, read and changed only inside synchronized(this.lock); each
	 * add method wraps exactly one decoded frame, pass-through packet or sorter holder.
	 */
	private List<TranscoderEncodeFrameHolder> frameQueue = new LinkedList<TranscoderEncodeFrameHolder>();
	private boolean passThrough = false;
	private boolean disabled = false;
	
	private int codec = -1;
	
	/**
	 * Encoder headers behind a three-byte prefix: a count of 2, then the one-byte lengths of the
	 * first two headers. The codec 9 config path also uses it as codec config.
	 */
	private byte[] audioPrivateData = null;
	private int channels = 0;
	private int sampleRate = 0;
	
	private TranscoderSessionAudioEncode encodeSession = null;
	/**
	 * Cleared after the first non-config pass-through packet, so the MP3 layer check runs only
	 * once.
	 */
	private boolean firstPacket = true;
	
	/**
	 * Must run before the other methods. It resolves the session objects by destination name and
	 * takes the audio session's lock as its own, so queue access is serialized with any other code
	 * that locks that object.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationAudio streamDestination) 
	{
		super.init(liveStreamTranscoder);
		
		this.name = streamDestination.getDestination().getName();
		this.sessionAudio = this.transcodingSession.getSessionAudio();
		this.sessionDestination = this.transcodingSession.getSessionDestination(this.name);
		this.lock = this.sessionAudio.getLock();
		
		this.passThrough = streamDestination.isPassThrough();
		this.disabled = streamDestination.isDisable();
		
		this.streamDestination = streamDestination;
		this.decoderWorker = this.transcodingSession.getAudioDecoderWorker();
		
		this.codec = streamDestination.getCodec();
		
		this.encodeSession = this.sessionAudio.getEncode(this.name);
	}

	/**
	 * Needs encoderId from setupEncoder. Channels and sample rate are stored first, even when
	 * pass-through or disabled skips the native work, because the send methods derive timecodes
	 * from sampleRate. The native setters are checked in order, and the first nonzero error logs a
	 * warning and stops, leaving audioPrivateData unset.
	 */
	public void initializeEncoder(int channels, int sampleRate)
	{
		long nativeErr = 0L;
		try
		{
			this.channels = channels;
			this.sampleRate = sampleRate;
			
			if (!this.streamDestination.isPassThrough() && !this.streamDestination.isDisable())
			{
				nativeErr = this.nativeSession.audioEncoderSetSampleRate(this.nativeObj, this.encoderId, sampleRate);
				doNativeLogging();
				if (nativeErr != 0L)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(1025/241, "")+this.name+FileChunk.equals(29*41, "")+nativeErr);
					return;
				}
				
				nativeErr = this.nativeSession.audioEncoderSetChannels(this.nativeObj, this.encoderId, channels);
				doNativeLogging();
				if (nativeErr != 0L)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(15*63, "")+this.name+Base64.lastIndexOf("", 917/183)+nativeErr);
					return;
				}
				
				nativeErr = this.nativeSession.audioEncoderSetQuality(this.nativeObj, this.encoderId, 1.0);
				doNativeLogging();
				if (nativeErr != 0L)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", -19 - -14)+this.name+FileChunk.equals(56+114, "")+nativeErr);
					return;
				}
				
				nativeErr = this.nativeSession.audioEncoderSetBitrate(this.nativeObj, this.encoderId, this.streamDestination.getBitrate());
				doNativeLogging();
				if (nativeErr != 0L)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(68-51, "")+this.name+Base64.lastIndexOf("", 834/174)+nativeErr);
					return;
				}
				
				nativeErr = this.nativeSession.audioEncoderInitialize(this.nativeObj, this.encoderId);
				doNativeLogging();
				if (nativeErr != 0L)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", 43+65)+this.name+FileChunk.equals(589/163, "")+nativeErr);
					return;
				}
				
				// Sums the header packet lengths to size the private data buffer.
				List<TranscoderPacket> nativeResultList = new ArrayList<>();
				this.nativeSession.audioEncoderGetHeaders(this.nativeObj, this.encoderId, nativeResultList);
				doNativeLogging();
				long totalLen = 0L;
				int headerCount = 0;
				for(TranscoderPacket packet : nativeResultList)
				{
					totalLen += packet.len;
					headerCount++;
				}
				
				if (totalLen > 0L)
				{
					// Headers are copied back to back after the three-byte prefix; for headers of
					// 30 and 45 bytes the array is 78 bytes long, with data at 3..32 and 33..77.
					this.audioPrivateData = new byte[(int)totalLen + 3];
					int bytePos = 3;
					for (TranscoderPacket packet : nativeResultList)
					{
						System.arraycopy(packet.buffer, 0, this.audioPrivateData, bytePos, (int)packet.len);
						bytePos += packet.len;
					}
	
					// number of private data queues 2
					this.audioPrivateData[0] = 2;
					
					// queue1 length
					this.audioPrivateData[1] = (byte)(nativeResultList.get(0).len & 255);
					
					// queue2 length
					this.audioPrivateData[2] = (byte)(nativeResultList.get(1).len & 255);
					
					// Each length byte keeps only the low eight bits of its header length. With
					// fewer than two header packets, get(1) throws, the catch logs a warning and
					// the encode entry is not updated. The entry is looked up again under the lock
					// and changed only if it still exists.
					synchronized(this.lock)
					{
						TranscoderSessionAudioEncode encode = this.sessionAudio.getEncode(this.name);
						if (encode != null)
						{
							encode.setAudioPrivateData(this.audioPrivateData);
							encode.setEncoderAudioInfo(channels, sampleRate);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any exception, including one from a native call, is logged with the last native
			// error code, which is 0 if no call has returned yet.
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(866/219, "")+this.name+FileChunk.equals(43 - -25, "")+nativeErr);
		}
	}
	
	/**
	 * Creates the native encoder for the destination codec unless the destination is pass-through
	 * or disabled. The encode session is marked set up and the transcoder is notified on every
	 * path, including a failed native add, so setup is reported complete even when encoderId stays
	 * -1.
	 */
	public void setupEncoder()
	{
		long nativeErr = 0L;
		try
		{
			if (!this.streamDestination.isPassThrough() && !this.streamDestination.isDisable())
			{
				TranscoderLongByReference encoderIdRef = new TranscoderLongByReference();
				nativeErr = this.nativeSession.audioEncoderAdd(this.nativeObj, this.streamDestination.getCodec(), 0L, encoderIdRef);
				if (nativeErr != 0L)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", 28 - -60)+nativeErr);
				}
				else
				{
					this.encoderId = encoderIdRef.value;
					
					this.transcodingSession.addLogContextMap(FileChunk.equals(15+84, "")+this.encoderId, this.name);
					
					doNativeLogging();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", 28+52)+this.name+Base64.lastIndexOf("", 9*13)+nativeErr);
		}
		
		this.encodeSession.setSetup(true);
		this.liveStreamTranscoder.notifySessionAudioEncodeSetup(this.encodeSession);
	}
	
	/**
	 * Builds a one-line summary of the bitrate and, when codec info is set, the codec, object
	 * type, sample rate and channels. Codec ids 10 and 2 print the object type as an AAC profile
	 * name; others print the raw number. The line is written only when getAndSetLogStop returns
	 * false.
	 */
	private final void logCodecInfo()
	{
		MediaCodecInfoAudio audioCodec = this.encodeSession.getCodecInfo();
		StringBuffer aac = new StringBuffer();
		aac.append(FileChunk.equals(-35-6, "")+this.name+FileChunk.equals(441/66, ""));
		aac.append(FileChunk.equals(566/153, "")+this.streamDestination.getBitrate()+Base64.lastIndexOf("", 1017/161));
		if (audioCodec != null)
		{
			aac.append(Base64.lastIndexOf("", 349/85)+FLVUtils.audioCodecToString(audioCodec.getCodecId())+FileChunk.equals(93+125, ""));
			aac.append(FileChunk.equals(416/105, "")+(
					audioCodec.getCodecId() == 10 ||
					audioCodec.getCodecId() == 2 ?
					AACUtils.profileObjectTypeToString(audioCodec.getAudioObjectType()) :
					audioCodec.getAudioObjectType()+"")+FileChunk.equals(191/43, ""));
			aac.append(Base64.lastIndexOf("", 1222/177)+audioCodec.getAudioSampleFrequency()+FileChunk.equals(-27-49, ""));
			aac.append(Base64.lastIndexOf("", 61*15)+audioCodec.getAudioChannels());
		}
		
		if (!this.streamDestination.getAndSetLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(aac.toString(), null, FileChunk.equals(41 - -36, ""), "", 200, this.liveStreamTranscoder.getStreamName());
	}
	
	/**
	 * Each add method wraps its input in a holder, appends it and calls runIfNeeded inside the
	 * same lock, so the three kinds of work are handled in arrival order.
	 */
	public void addSorterPacket(TranscoderPacketSorterHolder sorterHolder)
	{
		synchronized(this.lock)
		{
			this.frameQueue.add(new TranscoderEncodeFrameHolder(sorterHolder));
			runIfNeeded();
		}
	}
	
	public void addPassThroughPacket(AMFPacket packet)
	{
		synchronized(this.lock)
		{
			this.frameQueue.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}
	
	public void addEncoderFrame(TranscoderDecodedFrame encoderNextFrame)
	{
		synchronized(this.lock)
		{
			this.frameQueue.add(new TranscoderEncodeFrameHolder(encoderNextFrame));
			runIfNeeded();
		}
	}
	
	/**
	 * Reports work only while the worker is active and the queue is non-empty, both read under the
	 * lock the add methods use.
	 */
	@Override
	protected boolean isWorkWaiting() 
	{
		synchronized(this.lock)
		{
			if (!this.active)
				return false;
			return this.frameQueue.size() > 0 ? true : false;
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Forwards an unmodified audio packet to the packet sorter when the session has one. Otherwise
	 * it goes straight to the publisher under the destination lock, and is skipped when there is
	 * no publisher. Returns true once forwarding finishes without an exception, even if no
	 * publisher was present.
	 */
	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean result = false;
		
		try
		{
			TranscoderPacketSorterSession packetSorter = this.transcodingSession.getPacketSorter();
			if (packetSorter != null)
			{
				TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(this, 8, packet.getAbsTimecode());
				packetSorterHolder.addFragment(packet.getData(), 0, packet.getSize());
				packetSorter.addAudioPacket(this.name, packetSorterHolder);
			}
			else
			{
				synchronized(this.sessionDestination.getLock())
				{
					Publisher publisher = this.sessionDestination.getPublisher();
					if (publisher != null)
						publisher.addAudioData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
				}
			}
			result = true;
			
			// Only the first packet that is not codec config is checked, and firstPacket is
			// cleared after it whatever its codec. A codec 2 packet whose layer value is below 3
			// logs a warning.
			if (firstPacket && !FLVUtils.isAudioCodecConfig(packet))
			{
				if (FLVUtils.getAudioCodec(packet) == 2) // MP3
				{
					int mp3Version = FLVUtils.getAudioMP3Layer(packet);
					if (mp3Version < 3)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", 11*37)+this.name+FileChunk.equals(42 - -3, "")+mp3Version+Base64.lastIndexOf("", 5*29));
					}
				}
				firstPacket = false;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.equals(82+47, "")+this.name+FileChunk.equals(668/119, "")+e.toString());
		}		
		
		return result;
	}
	
	/**
	 * Publishes the fragments of a sorter holder in order, as one audio packet at its stored
	 * timecode. Returns true unless an exception is thrown, including when there is no publisher.
	 */
	public boolean sendSorterHolder(TranscoderPacketSorterHolder sorterHolder)
	{
		boolean result = false;

		try
		{
			synchronized(this.sessionDestination.getLock())
			{
				Publisher publisher = this.sessionDestination.getPublisher();
				if (publisher != null)
				{
					publisher.startAudioData(sorterHolder.fragmentList.size(), sorterHolder.packetTimecode);
					for(RTPPacketFragment frag : (List<RTPPacketFragment>)(List)sorterHolder.fragmentList.getFragments())
						publisher.addAudioDataInc(frag.getBuffer(), frag.getOffset(), frag.getLen());
				}
			}
			result = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf("", 7+73)+this.name+FileChunk.equals(55*33, "")+e.toString());
		}

		return result;
	}
	
	public boolean sendAACFrame(TranscoderPacket nativePacket)
	{
		return sendAACFrame(nativePacket, null);
	}
	
	/**
	 * With configBuf null, nativePacket holds an ADTS frame: its 7-byte header is dropped and a
	 * two-byte header is prefixed, so a 300-byte frame goes out as 2 + 293 bytes. With configBuf,
	 * the whole of configBuf is sent instead and only the timecode comes from nativePacket. Either
	 * way nothing is sent unless nativePacket has more than 7 bytes.
	 */
	public boolean sendAACFrame(TranscoderPacket nativePacket, byte[] configBuf) 
	{
		boolean result = false;
		try
		{
			if (nativePacket.buffer != null && nativePacket.len > 0 && nativePacket.len > 7)
			{
				byte[] nativeBuffer = null;
				byte[] useBuffer = null;
				int offset = 0;
				int len = 0;
				
				// skip the 7 byte ADTS header of the encoded frame
				if (configBuf == null)
				{
					useBuffer = nativePacket.buffer;
					offset = 7;
					len = (int)(nativePacket.len - offset);
					nativeBuffer = new byte[2];
					// FLV audio tag header for AAC followed by the raw AAC packet type
					nativeBuffer[0] = (byte)0xaf;
					nativeBuffer[1] = (byte)0x01;
				}
				else
				{
					useBuffer = configBuf;
					offset = 0;
					len = configBuf.length;
				}
				
				// Converts the encoder's sample position to milliseconds, truncating: position
				// 96000 at 48000 Hz gives (960000000 + 5) / 480000 = 2000. A sampleRate of 0 makes
				// this throw, and the outer catch returns false.
				long timecode = (nativePacket.timecode * 10000L + 5L) / (this.sampleRate * 10);
				
				// Delivery errors are logged here and still return true, because result is set
				// after this block.
				try
				{
					TranscoderPacketSorterSession packetSorter = this.transcodingSession.getPacketSorter();
					if (packetSorter != null)
					{
						TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(this, 8, timecode);
						if (nativeBuffer != null)
							packetSorterHolder.addFragment(nativeBuffer, 0, nativeBuffer.length);
						packetSorterHolder.addFragment(useBuffer, offset, len);
						packetSorter.addAudioPacket(this.name, packetSorterHolder);
					}
					else
					{
						synchronized(this.sessionDestination.getLock())
						{
							Publisher publisher = this.sessionDestination.getPublisher();
							if (publisher != null)
							{
								// The total size is announced before the pieces are appended one
								// at a time, so it counts the header bytes too.
								publisher.startAudioData(len + (nativeBuffer == null ? 0 : nativeBuffer.length), timecode);
								if (nativeBuffer != null)
									publisher.addAudioDataInc(nativeBuffer, 0, nativeBuffer.length);
								publisher.addAudioDataInc(useBuffer, offset, len);
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.equals(49*7, "")+this.name+Base64.lastIndexOf("", 51+55)+e.toString());
				}
				result = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf("", 88+17)+this.name+Base64.lastIndexOf("", 39*27)+e.toString());
			e.printStackTrace();
		}
		
		return result;		
	}
	
	/**
	 * Prefixes a single 0x90 byte, whose upper four bits are 9, the same id as this codec, and
	 * sends the whole native packet after it. Timecode and delivery paths match sendAACFrame.
	 */
	public boolean sendVorbisFrame(TranscoderPacket nativePacket)
	{
		boolean result = false;
		try
		{
			if (nativePacket.buffer != null && nativePacket.len > 0)
			{
				byte[] nativeBuffer = new byte[1];
				nativeBuffer[0] = (byte)0x90;
				
				long timecode = (nativePacket.timecode * 10000L + 5L) / (this.sampleRate * 10);
				
				try
				{
					TranscoderPacketSorterSession packetSorter = this.transcodingSession.getPacketSorter();
					if (packetSorter != null)
					{
						TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(this, 8, timecode);
						packetSorterHolder.addFragment(nativeBuffer, 0, nativeBuffer.length);
						packetSorterHolder.addFragment(nativePacket.buffer, 0, (int)nativePacket.len);
						packetSorter.addAudioPacket(this.name, packetSorterHolder);
					}
					else
					{
						synchronized(this.sessionDestination.getLock())
						{
							Publisher publisher = this.sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startAudioData((int)(nativePacket.len + 1), timecode);
								publisher.addAudioDataInc(nativeBuffer, 0, 1);
								publisher.addAudioDataInc(nativePacket.buffer, 0, (int)nativePacket.len);
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf("", 715/123)+this.name+FileChunk.equals(894/252, "")+e.toString());
				}
				result = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf("", 57*11)+this.name+FileChunk.equals(650/109, "")+e.toString());
		}
		
		return result;
	}
		
	/**
	 * Publishes no packet. It builds codec 9 info from the stored channels, sample rate and
	 * private data, stores it on the encode session, updates the destination at the packet's
	 * timecode, notifies the transcoder and logs. Returns true unless one of those steps throws,
	 * so run then clears the config flag.
	 */
	public boolean sendVorbisCodecConfig(TranscoderPacket nativePacket)
	{
		boolean result = false;
		
		try
		{
			// send vorbis codec config
			MediaCodecInfoAudio audioCodec = new MediaCodecInfoAudio();
			audioCodec.setCodecId(9);
			audioCodec.setAudioChannels(this.channels);
			audioCodec.setAudioSampleFrequency(this.sampleRate);
			if (this.audioPrivateData != null)
				audioCodec.setCodecConfig(this.audioPrivateData);
	
			long timecode = (nativePacket.timecode * 10000L + 5L) / (this.sampleRate * 10);
			
			this.encodeSession.setCodecInfo(audioCodec);
			
			this.sessionDestination.updateEncodeCodecInfoAudio(timecode, audioCodec);
			
			this.liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(this.encodeSession, audioCodec);
			
			logCodecInfo();
			
			result = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf("", 47*57)+this.name+Base64.lastIndexOf("", 85-65)+e.toString());
		}
		
		return result;
		
	}
	
	/**
	 * Parses the ADTS header at the start of the first encoded packet to build a two-byte codec
	 * config, then records and announces it as the codec 9 path does. It then sends a four-byte
	 * packet (0xaf, 0x00 and the config) through sendAACFrame. Returns false when the buffer is
	 * null or the header does not parse, leaving the config pending for the next packet.
	 */
	public boolean sendAACCodecConfig(TranscoderPacket nativePacket)
	{
		boolean result = false;
		
		try
		{
			// send AAC codec config packet
			if (nativePacket.buffer != null)
			{
				AACFrame headerInfo = AACUtils.decodeFrame(nativePacket.buffer, 0L);
				if (headerInfo != null)
				{
					byte[] configData = new byte[2]; // includes audioSpecicConfig followed by FrameLengthFlag, DependsOnCoreCoder, ExtensionFlag, which we are ignoring
					AACUtils.encodeAACCodecConfig(headerInfo, configData, 0);
					
					MediaCodecInfoAudio audioCodec = new MediaCodecInfoAudio();
					audioCodec.setCodecId(10);
					audioCodec.setAudioChannels(this.channels);
					audioCodec.setAudioSampleFrequency(this.sampleRate);
					audioCodec.setAudioObjectType(headerInfo.getProfileObjectType());
					audioCodec.setCodecConfig(configData);
			
					long timecode = (nativePacket.timecode * 10000L + 5L) / (this.sampleRate * 10);
					
					this.encodeSession.setCodecInfo(audioCodec);
					
					this.sessionDestination.updateEncodeCodecInfoAudio(timecode, audioCodec);
					
					this.liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(this.encodeSession, audioCodec);
					
					this.logCodecInfo();

					byte[] nativeBuffer = new byte[2 + configData.length];
					
					nativeBuffer[0] = (byte)0xaf;
					nativeBuffer[1] = (byte)0x00;
					
					System.arraycopy(configData, 0, nativeBuffer, 2, configData.length);
					
					// The result of sendAACFrame is ignored: for a packet of 7 bytes or fewer no
					// config is sent, yet this method still returns true.
					sendAACFrame(nativePacket, nativeBuffer);
					
					result = true;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.equals(58 - -44, "")+this.name+Base64.lastIndexOf("", 59*43)+e.toString());
			e.printStackTrace();
		}
		
		return result;
	}
	
	
	/**
	 * Sets the publish codec id on the publisher's stream under the destination lock. run calls it
	 * before every config attempt while the config is still pending.
	 */
	public void setPublishCodec(int codecId)
	{
		synchronized(this.sessionDestination.getLock())
		{
			Publisher publisher = this.sessionDestination.getPublisher();
			if (publisher != null)
			{
				publisher.getStream().setPublishAudioCodecId(codecId);
			}
		
		}
	}

	/**
	 * Drains the queue until it is empty, the worker is inactive or more than maxCycleCount
	 * holders have been taken, then clears isRunning and calls runIfNeeded before returning. Each
	 * holder is removed under the lock and processed outside it, so producers can enqueue in the
	 * meantime.
	 */
	public void run() 
	{
		int cycleCount = 0;
		TranscoderEncodeFrameHolder encoderFrameHolder = null;
		
		// Total decoder frame count, read once per run; decoder frame numbers are reduced modulo
		// this value, so frame 19 with 8 frames uses index 3. A value of 0 makes the encode step
		// throw, and that error is logged.
		long frameSize = this.sessionAudio.getDecoderTotalFrames();

		while(true)
		{
			try
			{
				synchronized(this.lock)
				{
					if (!this.active || cycleCount > this.maxCycleCount)
					{
						this.isRunning = false;
						runIfNeeded();
						return;
					}
	
					encoderFrameHolder = null;
					if (this.frameQueue.size() > 0)
					{
						encoderFrameHolder = this.frameQueue.remove(0);
						cycleCount++;
					}
					else
					{
						this.isRunning = false;
						runIfNeeded();
						return;
					}
				}
				
				// A decoded frame is encoded unless the destination is disabled. An encode failure
				// is logged, and the frame is still marked done below.
				if (encoderFrameHolder.encoderNextFrame != null)
				{				
					boolean runEncoder = true;
					if (this.disabled)
						runEncoder = false;

					if (runEncoder)
					{
						try
						{
							incFrameCount();
							
							List<TranscoderPacket> nativeResultList = new ArrayList<>();
							this.nativeSession.audioEncoderAddSampleBuffer(this.nativeObj, this.encoderId, encoderFrameHolder.encoderNextFrame.decoderNextFrame % frameSize, nativeResultList);
							doNativeLogging();

							// While the destination's config flag is set, each output packet first
							// triggers a config attempt, and the packet itself is sent only once
							// the flag is cleared. For codec 10 or 9, a failed attempt keeps the
							// flag and that packet is dropped. Other codecs clear the flag but
							// have no send case, so their output is not published.
							for (TranscoderPacket nativePacket : nativeResultList)
							{
								boolean sendCodecConfig = this.sessionDestination.isSendPublisherCodecConfigAudio();
								if (sendCodecConfig)
								{
									setPublishCodec(this.codec);
									
									switch (this.codec)
									{
										case 10:
										{
											if (sendAACCodecConfig(nativePacket))
												sendCodecConfig = false;
										}
										break;
										
										case 9:
										{
											if (sendVorbisCodecConfig(nativePacket))
												sendCodecConfig = false;
										}
										break;
										
										default:
										{
											sendCodecConfig = false;
										}
										break;
									}
									this.sessionDestination.setSendPublisherCodecConfigAudio(sendCodecConfig);
								}
								
								if (!sendCodecConfig)
								{
									switch (this.codec)
									{
										case 10:
										{
											sendAACFrame(nativePacket);
										}
										break;
										
										case 9:
										{
											sendVorbisFrame(nativePacket);
										}
										break;
									}
								}
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.lastIndexOf("", 602/108)+this.name+Base64.lastIndexOf("", 1044/242)+e.toString());
						}
					}
					
					// Reported for every decoded frame, whether or not it was encoded, after its
					// output has been handled.
					this.decoderWorker.markEncoderFrameDone(encoderFrameHolder.encoderNextFrame.decoderNextFrame);
				}
				
				if (encoderFrameHolder.packet != null)
					sendPassThroughPacket(encoderFrameHolder.packet);
				
				if (encoderFrameHolder.sorterHolder != null)
					sendSorterHolder(encoderFrameHolder.sorterHolder);
				
				// Runs after every holder, whatever kind of work it carried.
				this.sessionDestination.sendOnMetadataUpdate();
			}
			catch (Exception e)
			{
				// An error escaping a holder is logged, and the loop moves on to the next holder.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.equals(55*7, "")+e.toString());
				e.printStackTrace();
			}

		}
	}

	public boolean isPassThrough() {
		return passThrough;
	}

}
