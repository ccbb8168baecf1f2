/*
 * Relays DVR repeater items from a live stream packetizer to a client output stream, writing each
 * item as chunked messages in the RTMP chunk layout. On the first play call a repeater stream lock
 * is taken if the application has a packetizer under the repeater name, and close releases it.
 * Each play call fetches items from the packetizer's DVR manager, serializes them with the
 * repeater shared secret and hands them to packetOutput. Between calls the player keeps the next
 * sequence to request, the last packetizer id, the client's chunk size with a work buffer, and
 * flags that limit repeated log lines. init must run before play.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DvrLiveRepeaterPlayer extends NullLivePlayer
{
	private static final Class<DvrLiveRepeaterPlayer> logClass = DvrLiveRepeaterPlayer.class;
	private IMediaStream mediaStream = null;
	private String liveStreamPacketizerName = null;
	private String liveStreamRepeaterName = null;
	/**
	 * Sequence passed to the DVR manager on the next read; it is reset to -1 whenever the
	 * packetizer id changes, and otherwise set to one past the last item sent.
	 */
	private long lastSequence = -1;
	/**
	 * Scratch space for chunk headers, sized to the client's send chunk size by checkWorkBuffer.
	 */
	private byte workBuffer[] = null;
	private int sendChunkSize = 0;
	/**
	 * Id of the packetizer read on the previous call; the starting value -1 makes the first read
	 * take the initial-items branch.
	 */
	private int packetizerId = -1;
	
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	private boolean hasLivePacketizer = false;
	private IApplicationInstance appInstance = null;
	private boolean firstPlay = true;
	/**
	 * warnPending and errorPending let each warning or error be logged once; both are set back to
	 * true only after a read that passes the encryption check.
	 */
	private boolean warnPending = true;
	private boolean errorPending = true;
	
	public DvrLiveRepeaterPlayer()
	{
	}

	public void init(IMediaStream stream, MediaStreamMap mediaStreamMap)
	{
		super.init(stream, mediaStreamMap);
		this.mediaStream = stream;
		liveStreamPacketizerName = mediaStream.getLiveStreamPacketizer();
		liveStreamRepeaterName = mediaStream.getLiveStreamRepeater();
		
		appInstance = mediaStreamMap.getAppInstance();
		// Looked up under the repeater name, not the packetizer name; this decides whether the
		// first play call takes the stream lock.
		hasLivePacketizer = appInstance.containsLiveStreamPacketizer(liveStreamRepeaterName);
	}

	@Override
    public void close()
	{
		// Releases the repeater streams locked on the first play call.
		streamLock.unlockRepeaterStreams(appInstance);
        super.close();
    }

	/**
	 * Grows the buffer only when it is missing or shorter than chunkSize and never shrinks it;
	 * packetOutput writes up to 12 header bytes into it.
	 */
	protected void checkWorkBuffer(int chunkSize)
	{
		boolean isResize = false;

		if (workBuffer == null)
			isResize = true;
		else if (workBuffer.length < chunkSize)
			isResize = true;

		if (isResize)
			workBuffer = new byte[chunkSize];
	}

	/**
	 * This overload writes nothing and reports 0; output goes through the overload without a
	 * stream argument.
	 */
	public int play(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] sizeCounts)
	{
		return 0;
	}
	
	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] sizeCounts)
	{
		int count = 0;

		
		// firstPlay is cleared even when there is no packetizer, so the lock is attempted at most
		// once per player.
		if(firstPlay)
		{
			if(hasLivePacketizer)
			{
				String streamName = mediaStream.getName();
				String mediCasterName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
				// Stream type string handed to the repeater lock.
				String streamType = Base64.lastIndexOf("", 39*37);
				streamLock.lockRepeaterStreams(mediCasterName, appInstance, liveStreamPacketizerName, liveStreamRepeaterName, streamType);
			}
			firstPlay=false;
		}

		Client client = (Client) mediaStream.getClient();
		// The chunk size is reread from the client on every call, so a changed size takes effect
		// on the next batch and the work buffer grows to match.
		sendChunkSize = client.getSendChunkSize();
		checkWorkBuffer(sendChunkSize);
				
		try
		{
			String streamName = mediaStream.getName();
			// A null result means no packetizer is available yet; the call then writes nothing and
			// returns 0.
			ILiveStreamPacketizer liveStreamPacketizer = mediaStream.getStreams().getLiveStreamPacketizer(streamName,liveStreamPacketizerName,true);
			if(liveStreamPacketizer==null)
			{
				if(warnPending)
				{
					// Log context is the application name, instance name and stream name joined
					// with no separator.
					String context = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf("",4+115), FileChunk.equals(29+72, ""),context,liveStreamPacketizerName));
					warnPending=false;
				}
			}
			else
			{
				// Only DVR stream managers can supply repeater items; any other packetizer type
				// yields 0 bytes.
				if(!(liveStreamPacketizer instanceof DvrStreamManagerBase))
					return 0;
				
				IDvrStreamManager dvrStreamManager = (IDvrStreamManager)liveStreamPacketizer;
				IDvrStreamStore streamingStore = dvrStreamManager.getDefaultStreamingStore();
				if(streamingStore!=null && streamingStore.canPlay())
				{
					String encryptionKey = dvrStreamManager.getEncryptionRepeaterSharedSecret();
					// An encrypted store cannot be relayed without a shared secret, so nothing is
					// sent and one error is logged until a later read succeeds.
					if(StringUtils.isEmpty(encryptionKey) && streamingStore.hasEncryption())
					{
						if(errorPending)
						{
							String context = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
							WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.equals(4-12, ""), Base64.lastIndexOf("",27*35),context,Base64.lastIndexOf("",21*3)));
							errorPending=false;
						}						
					}
					else
					{
						warnPending=true;
						errorPending=true;
						
						List<DvrRepeaterHolder> repeaterItems = new ArrayList<DvrRepeaterHolder>();
						int currentPacketizerId = liveStreamPacketizer.getLiveStreamPacketizerId();
						// A new or restarted packetizer gets a fresh id; the player then drops its
						// sequence, sends a repeater message first and fetches the initial items
						// instead of continuing. The message class string depends on whether a
						// positive id was seen before, so the very first call, with packetizerId
						// at -1, uses the second string.
						if(this.packetizerId!=currentPacketizerId)
						{
							this.lastSequence = -1;
							String clsName = packetizerId>0?Base64.lastIndexOf("",771/199):Base64.lastIndexOf("",44+110);
							repeaterItems.add(DvrRepeaterHolder.createRepeaterMessage(clsName));
							dvrStreamManager.getInitialRepeaterItems(repeaterItems);
						}
						else
						{
							dvrStreamManager.getRepeaterItemsDvr(repeaterItems, lastSequence);
						}
						this.packetizerId = currentPacketizerId;
						
						int n = repeaterItems.size();
						if(n>0)
						{
							count += sendRepeaterHolders(repeaterItems, encryptionKey, out, audioObj, videoObj, dataObj, sizeCounts);
							// Example: if the last item sent has sequence 41, the next call asks
							// the DVR manager with 42.
							lastSequence = repeaterItems.get(n-1).getSequence() + 1;
						}
					}
				}
				else
				{
					// Covers a null store or one that cannot play yet; one warning is logged until
					// a read succeeds.
					if(warnPending)
					{
						String context = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
						WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.equals(-51 - -58,""), Base64.lastIndexOf("",295/69),context,streamingStore));
						warnPending = false;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf("",1191/190)+e.toString());
			e.printStackTrace();
		}
		
		return count;
	}

	public boolean play(IMediaStream stream)
	{
		return true;
	}
	
	public boolean play()
	{
		return true;
	}
		
	/**
	 * Serializes each item with the shared key and writes it through packetOutput; items that
	 * serialize to null are skipped. Every item uses videoObj as its chunk stream and header
	 * state, whatever its message type.
	 */
	private final int sendRepeaterHolders(List<DvrRepeaterHolder> repeaterItems, String key, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] sizeCounts)
	{
		int count = 0;
		
		try
		{
			for(DvrRepeaterHolder dvrRepeaterHolder:repeaterItems)
			{
				DvrRepeaterHolderSerialized serialized = dvrRepeaterHolder.serialize(key);
				if(serialized==null)
				{
					continue;
				}
				
				packetOutput(out, 
						serialized.getHeader(), serialized.getHoffset(), serialized.getHlen(),
						serialized.getData(), serialized.getDoffset(), serialized.getDlen(), serialized.getTimecode(), 
						serialized.getType(), videoObj, workBuffer, sendChunkSize );
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.equals(21*23, "")+e.toString());
		}

		return count;
	}
	
	/**
	 * Writes one message as a chunk header followed by hlen header bytes and dlen data bytes,
	 * split into pieces of at most chunkSize bytes. amfObj carries the chunk stream id and the
	 * values last sent on it (source, size, type, timecodes), which this method reads to pick
	 * absolute or relative time and then updates. Returns the number of bytes written.
	 */
	public int packetOutput(OutputStream out, byte header[], int hoffset, int hlen, byte data[], int doffset, int dlen, long timecode, int type, 
				             AMFObj amfObj, byte workBuffer[], int chunkSize)
	{
		int count = 0;
		 
		try 
		{
			int chunkStreamId = amfObj.getId();

			int msgStreamId = 1;
				
			int length = hlen + dlen;
			
			boolean isAbsolute = amfObj.isNew();
			IFasterByteArrayWriteReference fwA = null;
			if(out instanceof IFasterByteArrayWriteReference)
				fwA = (IFasterByteArrayWriteReference)out;
			
			// Time goes back to absolute when it runs backwards. Example: absTimecode 1000 and
			// timecode 1040 send the delta 40; timecode 900 sends 900 as absolute and forces the
			// full header.
			if(!isAbsolute)
				isAbsolute = timecode < amfObj.getAbsTimecode();
			
			long convertedTimecode = isAbsolute?timecode:(timecode-amfObj.getAbsTimecode());
			amfObj.setAbsTimecodeLong(timecode);
			
			int chunckOffset = 0;
			byte chunkHdr[] = workBuffer;

			boolean createHeader = isAbsolute;
			amfObj.setNew(false);

			int generatedSize = 0;
			// extended timestamps are never written
			boolean extendedTimecode = false;
			{
				// Byte 0 holds the chunk stream id; the message header is built from index 1:
				// timecode at 1 to 3, length at 4 to 6, type at 7 and message stream id
				// little-endian at 8 to 11.
				chunkHdr[chunckOffset++] = (byte)(0xff&chunkStreamId);
				generatedSize++;

				if (createHeader || amfObj.getSrc() != msgStreamId)
				{
					// The message stream id is written only for a full header or when the source
					// changed, adding 4 bytes.
					chunkHdr[chunckOffset+7] = (byte)(0xff&msgStreamId);
					chunkHdr[chunckOffset+8] = (byte)(0xff&(msgStreamId>>8));
					chunkHdr[chunckOffset+9] = (byte)(0xff&(msgStreamId>>16));
					chunkHdr[chunckOffset+10] = (byte)(0xff&(msgStreamId>>24));
					amfObj.setSrc(msgStreamId);
					createHeader = true;
					generatedSize += 4;
				}
				if(createHeader || amfObj.getSize()!=length){}
				chunkHdr[chunckOffset+3] = (byte)(0xff&(length>>16));
				chunkHdr[chunckOffset+4] = (byte)(0xff&(length>>8));
				chunkHdr[chunckOffset+5] = (byte)(0xff&(length));
				chunkHdr[chunckOffset+6] = (byte)type;
				amfObj.setSize(length);
				amfObj.setType(type);
				generatedSize += 4;
				
				createHeader = true;
				if(createHeader || amfObj.getTimecode()!=convertedTimecode || amfObj.isLastSentAbsTimecode())
				{
					// Only the low 24 bits fit the header. Example: 0x1000005 is written as
					// 0x000005, and the value 0xffffff is written as 0.
					long compressedTimecode = convertedTimecode&0xffffff;				
					if(compressedTimecode==0xffffff)
						compressedTimecode = 0;
					chunkHdr[chunckOffset+0] = (byte)((0xffL&compressedTimecode>>16));
					chunkHdr[chunckOffset+1] = (byte)((0xffL&compressedTimecode>>8));
					chunkHdr[chunckOffset+2] = (byte)((0xffL&compressedTimecode));
					// Stores 0 after an absolute timecode so that later relative headers are
					// measured from the new absTimecode.
					amfObj.setTimecode(isAbsolute?0:convertedTimecode);
					generatedSize += 3;
				}
				
				
				if (AMFObj.AMFDEBUGHEADERSIZE)
				{
					String str = FileChunk.equals(8+112,"")+generatedSize;
					if (generatedSize <= 4)
						WMSLoggerFactory.getLogger(null).error(str);
					else
						WMSLoggerFactory.getLogger(null).info(str);
				}
				amfObj.setLastSentAbsTimecode(isAbsolute);
				// With the steps above generatedSize comes out as 8, giving format bits 0x40, or
				// as 12, giving 0x00.
				if (chunkStreamId >= 64)
				{
					// Ids from 64 up use a multi-byte basic header holding id minus 64. Example:
					// id 70 gives two bytes, the format byte and 6; id 320 gives three bytes, the
					// format byte with low bit 1, then 0x00 and 0x01.
					int additionalHeaderSize = chunkStreamId - 64;
					int delaySize=additionalHeaderSize > 255?3:2;

					byte tmpHdr[] = new byte[delaySize];

					switch (generatedSize)
					{
						case 1:
							tmpHdr[0] = (byte)(0xc0 + (delaySize - 2));
							break;
						case 4:
							tmpHdr[0] = (byte)(0x80 + (delaySize - 2));
							break;
						case 8:
							tmpHdr[0] = (byte)(0x40 + (delaySize - 2));
							break;
						case 12:
							tmpHdr[0] = (byte)(0x00 + (delaySize - 2));
							break;
					}

					tmpHdr[1] = (byte)(0xff&(additionalHeaderSize));
					if (delaySize == 3)
						tmpHdr[2] = (byte)(0xff&(additionalHeaderSize>>8));

					if (fwA != null)
					{
						fwA.write(tmpHdr, 0, delaySize, true);
						// Byte 0 of chunkHdr held the one-byte id and is replaced by tmpHdr, so
						// only generatedSize minus 1 bytes follow.
						byte tmp[] = new byte[generatedSize - 1];
						System.arraycopy(chunkHdr, 1, tmp, 0, generatedSize - 1);
						fwA.write(tmp, 0, tmp.length, true);
					}
					else
					{
						out.write(tmpHdr,0,delaySize);
						out.write(chunkHdr, 1, generatedSize - 1);
					}

					count += generatedSize + delaySize - 1;
				}
				else
				{
					// For ids below 64 the format bits are ORed into the id byte; with 12 bytes
					// they stay 0.
					switch (generatedSize)
					{
						case 1:
							chunkHdr[0] |= (byte)0xc0;
							break;
						case 4:
							chunkHdr[0] |= (byte)0x80;
							break;
						case 8:
							chunkHdr[0] |= (byte)0x40;
							break;
					}
					
					if (fwA != null)
					{
						byte tmp[] = new byte[generatedSize];
						System.arraycopy(chunkHdr, 0, tmp, 0, generatedSize);
						fwA.write(tmp, 0, tmp.length, true);
					}
					else
					{
						out.write(chunkHdr, 0, generatedSize);
					}

					count += generatedSize;
				}

				if (extendedTimecode)
				{
					chunckOffset = 0;
					chunkHdr[chunckOffset+0] = (byte)((0xffL&convertedTimecode>>24));
					chunkHdr[chunckOffset+1] = (byte)((0xffL&convertedTimecode>>16));
					chunkHdr[chunckOffset+2] = (byte)((0xffL&convertedTimecode>>8));
					chunkHdr[chunckOffset+3] = (byte)((0xffL&convertedTimecode));

					if (fwA != null)
					{
						byte tmp[] = new byte[4];
						System.arraycopy(chunkHdr, chunckOffset, tmp, 0, 4);
						fwA.write(tmp, 0, tmp.length, true);
					}
					else
					{
						out.write(chunkHdr, chunckOffset, 4);
					}

					count = 4;
				}
			}

			// A zero-length message sends only its header.
			if (length>0)
			{
				// Payload bytes run header first, then data; each piece after the first is
				// preceded by a one-byte 0xc0 basic header, for example 0xc6 for id 6. Example:
				// chunkSize 128, hlen 5, dlen 300 give pieces of 128 (5 header plus 123 data), 128
				// and 49 bytes. chunkSize must be positive, as each pass moves forward by at most
				// chunkSize bytes.
				int mediaLengthRemaining = hlen + dlen;

				int headerSent = 0;
				int mediaSent = 0;
				boolean isFirst = false;

				do
				{
					if (headerSent + mediaSent > 0)
					{
						if (chunkStreamId >= 64)
						{
							int t = chunkStreamId - 64;
							int tt=t > 255?3:2;
							chunkHdr[0] = (byte)(0xc0 + (tt - 2));
							chunkHdr[1] = (byte)(0xff&(t));
							if (tt == 3)
								chunkHdr[2] = (byte)(0xff&(t>>8));

							if (fwA != null)
							{
								byte tmp[] = new byte[tt];
								System.arraycopy(chunkHdr, 0, tmp, 0, tt);
								fwA.write(tmp, 0, tmp.length, true);
							}
							else
							{
								out.write(chunkHdr, 0, tt);
							}
							count += tt;
						}
						else
						{
							chunkHdr[0] = (byte)(0xffL&(chunkStreamId | 0xc0));
							if (fwA != null)
							{
								byte tmp[] = new byte[1];
								System.arraycopy(chunkHdr, 0, tmp, 0, 1);
								fwA.write(tmp, 0, tmp.length, true);
							}
							else
							{
								out.write(chunkHdr, 0, 1);
							}
							count += 1;
						}

						if (extendedTimecode)
						{
							chunkHdr[0] = (byte)(0xffL&(convertedTimecode>>24));
							chunkHdr[1] = (byte)(0xffL&(convertedTimecode>>16));
							chunkHdr[2] = (byte)(0xffL&(convertedTimecode>>8));
							chunkHdr[3] = (byte)(0xffL&(convertedTimecode));

							if (fwA != null)
							{
								byte tmp[] = new byte[4];
								System.arraycopy(chunkHdr, 0, tmp, 0, 4);
								fwA.write(tmp, 0, tmp.length, true);
							}
							else
							{
								out.write(chunkHdr, 0, 4);
							}

							count = 4;
						}
					}

					int towrite = chunkSize;
					if (towrite > (mediaLengthRemaining - (headerSent + mediaSent)))
						towrite = mediaLengthRemaining - (headerSent + mediaSent);

					if (towrite > 0 && headerSent < hlen)
					{
						int hwrite = towrite;
						// Caps the header part at what is left of hlen, and the rest of the piece
						// goes to data.
						if (hwrite > hlen - headerSent)
							hwrite = hlen - headerSent;

						if (fwA != null)
						{
							fwA.write(header, hoffset + headerSent, hwrite, true);
						}
						else
						{
							out.write(header, hoffset + headerSent, hwrite);
						}

						headerSent += hwrite;
						count += hwrite;

						towrite -= hwrite;
					}

					if (towrite > 0 && mediaSent < dlen)
					{
						int mwrite = towrite;
						if (mwrite > dlen - mediaSent)
							mwrite = dlen - mediaSent;

						if (fwA != null)
						{
							fwA.write(data, doffset + mediaSent, mwrite, true);
						}
						else
						{
							out.write(data, doffset + mediaSent, mwrite);
						}

						mediaSent += mwrite;
						count += mwrite;

						towrite -= mwrite;
					}

				} while ((headerSent+mediaSent)<mediaLengthRemaining);

			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.equals(-1 - -62, "")+e.toString());
			e.printStackTrace();
		}
		return count;
	}

	/**
	 * Builds the same application, instance and stream name string used in log lines; a fixed
	 * string stands in for the first two when appInstance is null.
	 */
	public String getContextStr() 
	{
		String context;
		if(appInstance != null)
			context = appInstance.getApplication().getName()+""+appInstance.getName()+"";
		else
			context = FileChunk.equals(1214/234, "");
		if(mediaStream != null)
			context = context+mediaStream.getName();
		return context;
	}
}
