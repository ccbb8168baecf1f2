/*
 * Re-chunks MPEG-TS data carried in RTP payloads into whole 188-byte transport packets aligned on
 * the 0x47 sync byte before passing them to the wrapped depacketizer. Bytes that cannot be
 * forwarded yet, such as data before a confirmed sync or a partial tail packet, are kept in
 * pendingBytes and prepended to the next payload. Every other call is delegated unchanged.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerWrapperReChunkMPEGTS implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer dePacketizer = null;
	/**
	 * Null when nothing is carried over; otherwise holds the bytes to prepend to the next payload.
	 */
	private byte[] pendingBytes = null;

	public WMSProperties getProperties()
	{
		return dePacketizer.getProperties();
	}
	
	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}
	
	public boolean canHandle(RTPTrack rtpTrack)
	{
		return dePacketizer.canHandle(rtpTrack);
	}

	public void handleRTCPPacket(SocketAddress socketAddr,RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		dePacketizer.handleRTCPPacket(socketAddr, rtpTrack, bytes,offset,len);
	}

	public void handleRTPPacket(SocketAddress socketAddr,RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{

		int copyOffset = offset;
		int copySize = len;
		boolean hasPrePendingBytes = false;
		// After merging, bytes is a fresh array starting at index 0 that holds the carried bytes
		// followed by the new payload.
		if(pendingBytes != null)
		{
			hasPrePendingBytes = true;
			byte[] newBuf =  new byte[len + pendingBytes.length];
			System.arraycopy(pendingBytes, 0, newBuf, 0, pendingBytes.length);
			System.arraycopy(bytes, offset, newBuf, pendingBytes.length, len);
			bytes = newBuf;
			copyOffset = 0;
			copySize = bytes.length;
			pendingBytes = null;
		}

		// check for sync byte (0x47), MPEG-TS packets are 188 bytes long
		int syncOffset = -1;
		// Tries each 0x47 byte in turn as a candidate sync start. A candidate is accepted only if
		// every 188th byte from it is also 0x47 across all the whole packets that follow.
		for(int i=0;i<copySize;i++)
		{
			if(bytes[copyOffset+i] == 71)
			{
				int totalChunks = (copySize-i)/188;
				// A buffer that starts with 0x47 and is an exact multiple of 188 is accepted even
				// with one or two packets. Otherwise at least three are needed; for example, 200
				// bytes with 0x47 at index 5 give 195/188 = 1 packet, so all 200 bytes are kept
				// and nothing is forwarded.
				if(i != 0 || copySize % 188 != 0)
				{
					if(totalChunks < 3)
					{
						// too few packets to verify sync, keep everything for the next packet
						pendingBytes = new byte[copySize];
						System.arraycopy(bytes, copyOffset, pendingBytes, 0, pendingBytes.length);
						copySize = 0;
						syncOffset = 0;
						break;
					}
				}
				boolean matchAll = true;
				int nextOffset = 0;
				for(int j=0;j<totalChunks;j++)
				{
					if(bytes[copyOffset + i + nextOffset] != 71)
					{
						matchAll = false;
						break;
					}
					nextOffset += 188;
				}
				// A mismatch rejects only this candidate; the scan continues from the next byte.
				if(!matchAll)
					continue;
				syncOffset = i;
				break;
			}
		}
		
		if(syncOffset != -1)
		{
			copyOffset += syncOffset;
			copySize -= syncOffset;
		}
		else
		{
			// No candidate was confirmed, so the whole buffer is carried to the next payload.
			pendingBytes = new byte[copySize];
			System.arraycopy(bytes, copyOffset, pendingBytes, 0, pendingBytes.length);
			copySize = 0;
		}
		
		if(copySize >= 188)
		{
			
			// For example, 1000 aligned bytes leave 1000 % 188 = 60, so the last 60 bytes are kept
			// and 940 bytes (five packets) are forwarded.
			int fractionSize = copySize % 188;
			if(fractionSize > 0)
			{
				pendingBytes = new byte[fractionSize];
				System.arraycopy(bytes, copyOffset + (copySize - pendingBytes.length), pendingBytes, 0, pendingBytes.length);
				copySize -= pendingBytes.length;
			}
			dePacketizer.handleRTPPacket(socketAddr, rtpTrack, bytes,copyOffset,copySize);
		}
		else if(copySize > 0)
		{
			// Fewer than 188 bytes remain after the sync point, so they wait for more data.
			pendingBytes = new byte[copySize];
			System.arraycopy(bytes, copyOffset, pendingBytes, 0, pendingBytes.length);
		}
		
		if(pendingBytes != null)
		{
			if(hasPrePendingBytes)
			{
			}
		}
	}
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem props)
	{
		dePacketizer.init(rtpContext, props);
	}
	
	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
		dePacketizer.shutdown(rtpTrack);
	}

	
	public void startup(RTPTrack rtpTrack)
	{
		dePacketizer.startup(rtpTrack);
	}
	
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}
}
