/*
 * Serves a live stream by repeating items from a local live stream packetizer and writing them as
 * chunked messages to an output stream. init records the stream and the packetizer and repeater
 * names; the first play(OutputStream, ...) call locks the repeater streams, and close unlocks
 * them. Each play call fetches the items newer than lastSequence, puts a repeater message first
 * when the packetizer instance has changed, and hands the list to sendHolders, which serializes
 * each item and writes it through packetOutput. packetOutput keeps per-channel header state in the
 * AMFObj it is given and uses it to choose how much of each message header to send.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolderSerialized;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CupertinoStreamerLiveRepeaterPlayer extends NullLivePlayer
{
	private static final Class<CupertinoStreamerLiveRepeaterPlayer> loggerClass = CupertinoStreamerLiveRepeaterPlayer.class;
	private IMediaStream stream = null;
	private String packetizerName = null;
	private String repeaterName = null;
	/**
	 * Next sequence to request from the packetizer; -1 asks for items from the start and is
	 * restored whenever the packetizer id changes.
	 */
	private long lastSequence = -1;
	/**
	 * Scratch buffer for building headers; packetOutput writes up to 12 header bytes into it, and
	 * it is sized to the client's send chunk size.
	 */
	private byte workBuffer[] = null;
	private int sendChunkSize = 0;
	/**
	 * Starts at -1 so the first play always counts as a packetizer change and sends a repeater
	 * message.
	 */
	private int lastPacketizerId = -1;
	/**
	 * Limits the missing-packetizer warning to once per absence; it is set back to true when the
	 * packetizer is found again.
	 */
	private boolean warnOnMissing = true;
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();

	/**
	 * Set in init, so init must run before play; the lock in play is taken only when the repeater
	 * name is also a packetizer on this application instance.
	 */
	private boolean repeaterHasPacketizer = false;
	private IApplicationInstance appInstance = null;
	
	private boolean firstPlay = true;
	
	public CupertinoStreamerLiveRepeaterPlayer()
	{
        super();
	}

    @Override
    public void init(IMediaStream stream, MediaStreamMap streams)
    {
        super.init(stream,streams);
        
        this.stream = stream;
        this.packetizerName = this.stream.getLiveStreamPacketizer();
        this.repeaterName = this.stream.getLiveStreamRepeater();
        
        this.appInstance = streams.getAppInstance();
        
        this.repeaterHasPacketizer = this.appInstance.containsLiveStreamPacketizer(this.repeaterName);
    }

    @Override
    public void close()
	{
		streamLock.unlockRepeaterStreams(this.appInstance);
		super.close();
	}
		
	
    /**
     * Grows the buffer only when it is missing or smaller than sendMinimum and never shrinks it: a
     * 4096-byte buffer stays when the chunk size drops to 128.
     */
    protected void checkWorkBuffer(int sendMinimum)
    {
		boolean createBuffer = false;

		if (workBuffer == null)
		{
			createBuffer = true;
		}
		else if (workBuffer.length < sendMinimum)
		{
			createBuffer = true;
		}
		
		if (createBuffer)
			workBuffer = new byte[sendMinimum];
    }

    /**
     * Only the OutputStream overload without a stream argument sends anything; this one writes
     * nothing and reports 0 bytes.
     */
    public int play(IMediaStream stream, OutputStream outputStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long sizeCounts[])
    {
    	return 0;
    }
    
    public int play(OutputStream outputStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long sizeCounts[])
    {
    	int bytesSent = 0;

    	// lock the repeater streams once, on the first play
    	if (firstPlay)
    	{
            // The lock runs once per player, because firstPlay is cleared even when no lock was
            // needed; close releases it.
            if (this.repeaterHasPacketizer)
            {
            	String streamName = stream.getName();
            	String muxName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);

            	String lockId = Base64.lastIndexOf("", 25 + 34);
            	
            	streamLock.lockRepeaterStreams(muxName,appInstance,this.packetizerName,this.repeaterName,lockId);
            }

    		firstPlay = false;
    	}
    	
    	// Read on every call, so a change in the client's chunk size takes effect on the next
    	// play.
    	this.sendChunkSize = ((Client)stream.getClient()).getSendChunkSize();
    	
    	// createWorkBuffer
		checkWorkBuffer(sendChunkSize);
		
		try
		{
			String packetizerStreamName = stream.getName();
			
			ILiveStreamPacketizer packetizer = stream.getStreams().getLiveStreamPacketizer(packetizerStreamName, this.packetizerName, false);

			
			if (packetizer == null)
			{
				if (this.warnOnMissing)
				{
					String playName = appInstance.getApplication().getName() + ""+ appInstance.getName() + "" + packetizerStreamName + Base64.lastIndexOf("", -59 - -63) + this.packetizerName;
					this.warnOnMissing = false;
					
					WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.equals(41 - -44, "")+playName);
				}
				
				// With no packetizer nothing is sent and 0 is returned; the next call looks again.
				return bytesSent;
			}
			else if (packetizer instanceof LiveStreamPacketizerCupertino)
			{
				// Found again, so a later absence warns once more; a packetizer of any other type
				// sends nothing and returns 0.
				this.warnOnMissing = true;
				
				List<CupertinoRepeaterHolder> holders = new ArrayList<CupertinoRepeaterHolder>();
				
				int currentPacketizerId = packetizer.getLiveStreamPacketizerId();
				
				// A new packetizer id means the source packetizer was replaced, so sequence
				// tracking restarts at -1 and a repeater message goes first; its name depends on
				// whether a packetizer had already been seen (lastPacketizerId above 0).
				if (lastPacketizerId != currentPacketizerId)
				{
					lastSequence = -1;
					String streamName = Base64.lastIndexOf("", 327 / 62);
					if (lastPacketizerId > 0)
						streamName = FileChunk.equals(377 / 97, "");
					CupertinoRepeaterHolder holder = CupertinoRepeaterHolder.createRepeaterMessage(streamName);
					holders.add(holder);
				}
				lastPacketizerId = currentPacketizerId;

				((LiveStreamPacketizerCupertino)packetizer).getRepeaterItems(holders, lastSequence);
				
				int size = holders.size();
				if (size > 0)
				{
					bytesSent += sendHolders(holders, outputStream, audioObj, videoObj, dataObj, sizeCounts );
					// The next request starts after the last item sent, e.g. a last sequence of 41
					// gives 42.
					lastSequence = holders.get(size-1).getSequence() + 1;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.equals(48 + 75, "")+e.toString());
		}
		
		return bytesSent;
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
	 * Serializes each holder and writes it with packetOutput, always using videoObj as the header
	 * state together with the work buffer and the current chunk size. Holders that serialize to
	 * null are skipped, and an exception stops the remaining holders.
	 */
	private final int sendHolders(List<CupertinoRepeaterHolder> holders, OutputStream outputStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] lastHeaderTimecode)
	{
		int bytesSent = 0;

		try
		{
			Iterator<CupertinoRepeaterHolder> holderIter = holders.iterator();
			while(holderIter.hasNext())
			{
				CupertinoRepeaterHolder cupertinoRepeaterHolder = holderIter.next();
				CupertinoRepeaterHolderSerialized serializedHolder = cupertinoRepeaterHolder.serialize();
				
				
				if (serializedHolder == null)
				{
					continue;
				}
				
				packetOutput(outputStream,serializedHolder.getHeader(), serializedHolder.getHoffset(), serializedHolder.getHlen(),
						serializedHolder.getData(), serializedHolder.getDoffset(), serializedHolder.getDlen(),
						serializedHolder.getTimecode(), serializedHolder.getType(), videoObj, workBuffer, sendChunkSize);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.equals(19 - 6, "")+e.toString());
		}
		
		return bytesSent;
	}
	

	/**
	 * Writes one message as a first chunk with a full or shortened header followed by continuation
	 * chunks. dataBuffer must hold at least 12 bytes, and dataBufferSize sets the largest payload
	 * piece per chunk. lastAMFType carries the previous timecode, size, type and source so that
	 * fields already sent can be left out.
	 */
	public int packetOutput(OutputStream outputStream, byte[] header, int hoffset, int hlen, byte[] packetData, int doffset, int dataLen, long timecode, int type, AMFObj lastAMFType, byte[] dataBuffer, int dataBufferSize) 
	{
		int bytesSent = 0;
		
    	try
    	{
	    	int id = lastAMFType.getId();
	    	int src = 1;
	    	
	    	int size = hlen+dataLen;
/*
12 bytes: Chunk Basic Header, Chunk Message Header [0, 1, 2], and Chunk Data
	chunkId=4, timeDelta=8, dataSize=12
8 bytes: Chunk Basic Header and Chunk Message Header [0, 1]
	chunkId=4, timeDelta=8
4 bytes: Chunk Basic Header and Chunk Message Header [0]
	chunkId=4
1 byte: Chunk Basic Header
 */
	    	// See if the metadata has changed in anyway - to determine header size
	    	boolean isNew = lastAMFType.isNew();
	    	long timeDelta = 0;
	    	boolean metaNew = false;
	    	boolean lastTimestampAbsolute = false;
	    	
	    	// The timestamp is absolute when the channel is new or time went backwards, and a
	    	// delta otherwise: with a last timecode of 1000, 1040 gives 40 but 900 gives 900.
	    	if (isNew || timecode < lastAMFType.getAbsTimecode()) 
	    	{
	    		lastTimestampAbsolute = true;
	    		timeDelta = timecode;	// when it restarts it gets the start timecode - since the last timecode is now
	    	}
	    	
	    	if (!lastTimestampAbsolute)
	    		timeDelta = timecode - lastAMFType.getAbsTimecode();
	    	
	    	lastAMFType.setAbsTimecodeLong(timecode);
	    	
    		// From here isNew also covers a backwards timecode, so such a message resends the
    		// source id and stores a zero delta as a new channel would.
    		isNew = lastTimestampAbsolute;
	    	lastAMFType.setNew(false);	    	

			// write basic header
	    	int offset = 1;		// push the basic header off so we can use the channel id to determine the size
			// Header bytes are laid out as [0] basic header, [1..3] 24-bit timestamp, [4..6]
			// 24-bit size, [7] type and [8..11] source id in little-endian order; offset counts
			// the bytes in use, so 12 means every field and 8 means no source id.
			dataBuffer[0] = (byte)(id&0xff);
			
			// start building the header
			if (isNew || lastAMFType.getSrc()!=src)
			{
				dataBuffer[8] = (byte)(src&0xff);
				dataBuffer[9] = (byte)((src>>8)&0xff);
				dataBuffer[10] = (byte)((src>>16)&0xff);
				dataBuffer[11] = (byte)((src>>24)&0xff);
				lastAMFType.setSrc(src);
				offset+=4;
				metaNew = true;
			}
			
			if (!metaNew && lastAMFType.getSize() != size)
			{
				metaNew = true;
			}
			
			// Size is written big-endian in three bytes, e.g. 300 becomes 0x00, 0x01, 0x2C.
			dataBuffer[4] = (byte)((size>>16)&0xff);
			dataBuffer[5] = (byte)((size>>8)&0xff);
			dataBuffer[6] = (byte)(size&0xff);
			dataBuffer[7] = (byte)(type&0xff);
			lastAMFType.setSize(size);
			lastAMFType.setType(type);
			offset += 4;
			
			boolean hasTimecode = true;
			boolean sendAbsoluteTimecode = false;
			
			if (hasTimecode || lastAMFType.getTimecode() != timeDelta || lastAMFType.isLastSentAbsTimecode())
			{
				// Only 24 bits fit, so a delta of 0x1000005 is sent as 5, and a masked value of
				// 0xffffff is sent as 0 instead.
				long maskedDelta = timeDelta&0xffffff;	
				if (maskedDelta == 0xffffff)
				{
					maskedDelta = 0;
				}
				
				dataBuffer[1] = (byte)((maskedDelta>>16)&0xff);
				dataBuffer[2] = (byte)((maskedDelta>>8)&0xff);
				dataBuffer[3] = (byte)(maskedDelta&0xff);
				
				// A new channel stores 0 as its last delta, since the value just sent was
				// absolute.
				if (isNew)
					lastAMFType.setTimecode(0);
				else
					lastAMFType.setTimecode(timeDelta);
				
				offset+=3;
				metaNew = true;
			}

			if (AMFObj.AMFDEBUGHEADERSIZE) 
			{
			    String str = FileChunk.equals(63 - 55, "") + offset;
			    if (offset <= 4) 
			    	WMSLoggerFactory.getLogger(null).error(str);
			    else 
			    	WMSLoggerFactory.getLogger(null).info(str);
			}
			
			lastAMFType.setLastSentAbsTimecode(isNew);
			
			// Ids of 64 and above need a 2- or 3-byte basic header, with id minus 64 in the
			// following bytes, low byte first: id 400 gives 336, sent as 0x50, 0x01.
			if (id >= 64)
			{
				int chunkType = id-64;
				
				int len = 2;
				if (chunkType > 255)
					len = 3;
				
				byte[] output = new byte[len];
				
				// Header length maps to the first byte's top two bits, 12 bytes to 0, 8 to 64, 4
				// to 128 and 1 to 192, plus 1 when the basic header takes 3 bytes.
				switch(offset)
				{
					case 12:
						output[0] = (byte)(0+(len-2));
						break;
					case 8:
						output[0] = (byte)(64+(len-2));
						break;
					case 4:
						output[0] = (byte)(128+(len-2));
						break;
					case 1:
						output[0] = (byte)(192+(len-2));
						break;
				}
				
				output[1] = (byte)(chunkType&0xff);
				if (len == 3)
					output[2] = (byte)((chunkType>>8)&0xff);
				
				if (outputStream instanceof IFasterByteArrayWriteReference)
				{
					IFasterByteArrayWriteReference fbysaos = (IFasterByteArrayWriteReference) outputStream;
					fbysaos.write(output, 0, output.length, true);
					
					// write the rest of the header
					byte[] headerOutput = new byte[offset-1];
					System.arraycopy(dataBuffer, 1, headerOutput, 0, offset-1);
					
					fbysaos.write(headerOutput, 0, headerOutput.length, true);
				}
				else
				{
					outputStream.write(output, 0, output.length);
					// write the rest of the header
					outputStream.write(dataBuffer, 1, offset-1);
				}
		    	// Counts the message header bytes (offset - 1) plus the len-byte basic header.
		    	bytesSent += offset+(len-1);
			}
			else
			{
				
				// For ids below 64 the id and the header-size bits share the single first byte,
				// e.g. id 6 with an 8-byte header becomes 70.
				switch(offset)
				{
					case 12:
						// ignore
						break;
					case 8:
						dataBuffer[0] |= 64;
						break;
					case 4:
						dataBuffer[0] |= 128;
						break;
					case 1:
						dataBuffer[0] |= 192;
						break;
				}
				
				if (outputStream instanceof IFasterByteArrayWriteReference)
				{
					IFasterByteArrayWriteReference fbysaos = (IFasterByteArrayWriteReference) outputStream;
					
					// The header is copied into its own array because dataBuffer is rewritten for
					// later continuation headers, while header and packetData are passed on
					// unchanged.
					byte[] headerOutput = new byte[offset];
					System.arraycopy(dataBuffer, 0, headerOutput, 0, offset);
					fbysaos.write(headerOutput, 0, headerOutput.length, true);
				}
				else
				{
					outputStream.write(dataBuffer, 0, offset);
				}
				bytesSent += offset;
			}

			// If we have an absolute timecode calculated above, write it
			if(sendAbsoluteTimecode)
			{
				dataBuffer[0] = (byte)((timeDelta>>24)&0xff);
				dataBuffer[1] = (byte)((timeDelta>>16)&0xff);
				dataBuffer[2] = (byte)((timeDelta>>8)&0xff);
				dataBuffer[3] = (byte)(timeDelta&0xff);
				
				if (outputStream instanceof IFasterByteArrayWriteReference)
				{
					IFasterByteArrayWriteReference fbysaos = (IFasterByteArrayWriteReference) outputStream;
					byte[] attrOutput = new byte[4];
					System.arraycopy(dataBuffer, 0, attrOutput, 0, 4);
					
					fbysaos.write(attrOutput, 0, attrOutput.length, true);
				}
				else
				{
					outputStream.write(dataBuffer, 0, 4);
				}
				bytesSent = 4;
			}

			// Send the actual data
	        if(size>0)
	        {
	        	
    	    	// Sends hlen header bytes and then dataLen data bytes in pieces of at most
    	    	// dataBufferSize, each piece after the first preceded by a continuation basic
    	    	// header: hlen 5, dataLen 300 and size 128 give pieces of 5+123, 128 and 49 bytes.
    	    	int totalSize = hlen + dataLen;
    	    	int metaOffset = 0;
    	    	int dataOffset = 0;
    	    	int chunkSize = 0;
    	    	
    	    	do 
    	    	{
    	    		if ((metaOffset+dataOffset)>0)
    	    		{
    	    			if (id >= 64)
    	    			{
    	    				int chunkType = id-64;
    	    				
    	    				int len = 2;
    	    				if (chunkType > 255)
    	    					len = 3;
    	    				
    	    				// Continuation header for large ids: size code 192 with the id bytes
    	    				// laid out as in the first header.
    	    				dataBuffer[0] = (byte)(192+(len-2));	// 0xC0
    	    				dataBuffer[1] = (byte)(chunkType&0xff);
    	    				if (len == 3)
    	    					dataBuffer[2] = (byte)((chunkType>>8)&0xff);
    	    				
    	    				if (outputStream instanceof IFasterByteArrayWriteReference)
    	    				{
    	    					IFasterByteArrayWriteReference fbysaos = (IFasterByteArrayWriteReference) outputStream;
    	    					byte[] headerOutput = new byte[len];
    	    					System.arraycopy(dataBuffer, 0, headerOutput, 0, len);
    	    					
    	    					fbysaos.write(headerOutput, 0, headerOutput.length, true);
    	    				}
    	        		    else
    	        		    {
    	        		    	outputStream.write(dataBuffer, 0, len);
    	        		    }
    	    				bytesSent += len;
    	    			}
    	    			else
    	    			{
	    	    			// Continuation header for small ids: the id with both top bits set,
	    	    			// e.g. id 6 becomes 0xC6.
	    	    			dataBuffer[0] = (byte)((id&0xff)|0xc0);
	    	    			
	    	    			if (outputStream instanceof IFasterByteArrayWriteReference)
	    	    			{
	    	    				IFasterByteArrayWriteReference fbysaos = (IFasterByteArrayWriteReference) outputStream;
	    	    				byte[] basicHeader = new byte[1];
	    	    				System.arraycopy(dataBuffer, 0, basicHeader, 0, 1);
	    	    				
	    	    				fbysaos.write(basicHeader, 0, basicHeader.length, true);
	    	    			}
	    	        		else
	    	        		{
	    	        			outputStream.write(dataBuffer, 0, 1);
	    	        		}
	    	    			bytesSent++;
    	    			}
    	    			
    	    			if (sendAbsoluteTimecode)
    	    			{
    	    				// write it here
    	    				dataBuffer[0] = (byte)((timeDelta>>24)&0xff);
    	    				dataBuffer[1] = (byte)((timeDelta>>16)&0xff);
    	    				dataBuffer[2] = (byte)((timeDelta>>8)&0xff);
    	    				dataBuffer[3] = (byte)(timeDelta&0xff);
	    	        		
    	    				if (outputStream instanceof IFasterByteArrayWriteReference)
    	    				{
    	    					IFasterByteArrayWriteReference fbysaos = (IFasterByteArrayWriteReference) outputStream;
    	    					
    	    					byte[] timecodeOutput = new byte[4];
    	    					System.arraycopy(dataBuffer, 0, timecodeOutput, 0, 4);
    	    					fbysaos.write(timecodeOutput, 0, timecodeOutput.length, true);
    	    				}
    	        		    else
    	        		    {
    	        		    	outputStream.write(dataBuffer, 0, 4);
    	        		    }
    	        		    bytesSent = 4;
    	    			}
    	    		}
    	    		
    	    		// The piece size is capped by what is left: with 305 bytes in total and 256
    	    		// already sent, the third piece is 49.
    	    		chunkSize = dataBufferSize;
    	    		if (chunkSize > totalSize-(metaOffset+dataOffset))
    	    			chunkSize = totalSize-(metaOffset+dataOffset);
    	
    	    		// Header bytes are drained first, and whatever remains of the piece is then
    	    		// filled from packetData.
    	    		if (chunkSize>0 && metaOffset < hlen)
    	    		{
    	    			int minSize = chunkSize;
    	    			if (minSize > hlen-metaOffset)
    	    				minSize = hlen-metaOffset;
    	
    	    			if (outputStream instanceof IFasterByteArrayWriteReference)
    	    			{
    	    				IFasterByteArrayWriteReference fbysaos = (IFasterByteArrayWriteReference) outputStream;
    	    				fbysaos.write(header, hoffset+metaOffset, minSize, true);
    	    			}
    	    			else
    	    			{
    	    				outputStream.write(header, hoffset+metaOffset, minSize);
    	    			}        			
    	    			
    	    			metaOffset += minSize;
    	    			bytesSent += minSize;
    	    			chunkSize -= minSize;
    	    		}
    	    		    	
    	    		if (chunkSize>0 && dataOffset < dataLen)
    	    		{
    	    			int minSize = chunkSize;
    	    			if (minSize > dataLen-dataOffset)
    	    				minSize = dataLen-dataOffset;
    	    			
    	    			if (outputStream instanceof IFasterByteArrayWriteReference)
    	    			{
    	    				IFasterByteArrayWriteReference fbysaos = (IFasterByteArrayWriteReference) outputStream;
    	    				fbysaos.write(packetData, doffset+dataOffset, minSize, true);
    	    			}
    	    			else
    	    			{
    	    				outputStream.write(packetData, doffset+dataOffset, minSize);
    	    			}
    	    			
    	    			dataOffset += minSize;
    	    			bytesSent += minSize;
    	    			chunkSize -= minSize;
    	    		}
	    			
    	    	} while ((metaOffset+dataOffset)<totalSize);
	        }
	        
    	}
    	catch (Exception e)
    	{
    		// Errors are logged and the byte count reached so far is returned.
    		WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.equals(14 + 125, "")+e.toString());
    		e.printStackTrace();
    	}
    	
        return bytesSent;
	}
}
