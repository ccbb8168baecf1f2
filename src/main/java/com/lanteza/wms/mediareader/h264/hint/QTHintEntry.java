/*
 * Holds one parsed hint packet entry and writes it out as a packet: a 12-byte header followed by
 * the bytes of its data entries. getPacketSize gives the buffer length that fillPacket needs by
 * adding each data entry's share to the header. getPacketOffset reports where the referenced data
 * starts. Data entry objects are preallocated and only grow, so values from an earlier parse stay
 * in slots beyond dataCount.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintEntry
{
	
	/**
	 * Data source modes, matched against the first byte of each data entry in the hint sample.
	 */
	public static final byte	DATAMODE_NOOP					= 0, 
								DATAMODE_IMMEDIATE				= 1,
								DATAMODE_SAMPLE					= 2,
								DATAMODE_SAMPLEDESCRIPTION		= 3;
	
	public QTHintDataEntry		dataEntries[] 					= null;
	public int					dataCount						= 0;
	public int 					relativeTransmissionTime		= 0;
	public int 					timecodeOffset 					= 0;
	public byte[]				headerInfo						= new byte[2];
	public int					seqNum							= 0;
	public byte[]				flags							= new byte[2];
	public boolean				hasTLV							= false;
	public boolean				isBFrame						= false;
	public boolean				isRFrame						= false;

	
	public QTHintEntry()
	{
		dataEntries = new QTHintDataEntry[8];
		for(int i=0;i < dataEntries.length;i++)
		{
			dataEntries[i] = new QTHintDataEntry();
		}
	}
	
	/**
	 * Same growth rule as the entry table: grows to exactly dataCount when that exceeds the
	 * capacity, keeps existing objects, and never shrinks.
	 */
	final private void growDataEntries()
	{
		if (dataCount > dataEntries.length)
		{
			QTHintDataEntry entries[] = new QTHintDataEntry[dataCount];
			for(int i=0;i < entries.length;i++)
			{
				if (i < dataEntries.length)
					entries[i]= dataEntries[i];
				else
					entries[i] = new QTHintDataEntry();
			}
			this.dataEntries = entries;
		}
	}
	
	public void setDataCount(int count)
	{
		this.dataCount = count;
		growDataEntries();
	}
	
	public int getPacketSize()
	{
		// the fill packet function only works using 16 bit sequence numbers
    	int pktSize = 4 + 2 + 1 + 1 + 4;
		// Each data entry adds its share to the 12 header bytes. Two immediate entries of 4 bytes
		// and a sample entry of length 100 give 12+4+4+100=120.
		for(int c=0;c < dataCount;c++)
		{
			QTHintDataEntry dataEntry = dataEntries[c];
			pktSize += dataEntry.getPacketSize();
		}
		return pktSize;
	}
	
	/**
	 * Returns the first positive offset among the data entries, or 0 when none has one.
	 */
	public int getPacketOffset()
	{
		int pktOffset = 0;
		for(int c=0;c < dataCount;c++)
		{
			QTHintDataEntry dataEntry = dataEntries[c];
			int tpktOffset = dataEntry.getPacketOffset();
			if (tpktOffset > 0)
			{
				pktOffset = tpktOffset;
				break;
			}
		}
		return pktOffset;
	}
	
	/**
	 * buf must hold getPacketSize() bytes from pos. The header is the two header bytes, then the
	 * sequence number, the low 32 bits of rtpTimecode and the timecodeOffset argument, all
	 * big-endian. The argument is written, not this entry's timecodeOffset field.
	 */
	public void fillPacket(byte[] buf,byte mediaData[],int pos,long rtpTimecode,int timecodeOffset,RandomAccessFile file,QTMediaCursor cursor)
	{
		System.arraycopy(headerInfo, 0, buf, pos, headerInfo.length);pos+=headerInfo.length;
		buf[pos+0] = (byte)((seqNum>>8) & 0x00FF);
		buf[pos+1] = (byte)((seqNum) & 0x00FF);
		pos+=2;
		buf[pos+0] = (byte)((rtpTimecode>>24) & 0x00FFL);
		buf[pos+1] = (byte)((rtpTimecode>>16) & 0x00FFL);
		buf[pos+2] = (byte)((rtpTimecode>>8 ) & 0x00FFL);
		buf[pos+3] = (byte)((rtpTimecode    ) & 0x00FFL);
		pos+=4;
		buf[pos+0] = (byte)((timecodeOffset>>24) & 0x00FF);
		buf[pos+1] = (byte)((timecodeOffset>>16) & 0x00FF);
		buf[pos+2] = (byte)((timecodeOffset>>8 ) & 0x00FF);
		buf[pos+3] = (byte)((timecodeOffset    ) & 0x00FF);
		pos+=4;
		// A data entry that throws is printed and skipped without advancing pos, so the next entry
		// is written where the failed one would have gone.
		for(int c=0;c < dataCount;c++)
		{
			QTHintDataEntry dataEntry = dataEntries[c];
			try
			{
				int dataLen = dataEntry.fillPacket(buf,mediaData, pos,file,cursor);
				pos+=dataLen;
			}
			catch(Exception ex)
			{
				System.out.println(FileChunk.equals(7 * 53, "")+ex.toString());
			}
		}    		
	}
	
	/**
	 * Dumps the header fields and flags, then each live data entry preceded by its index.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.equals(54 + 14, "")+relativeTransmissionTime+"\n");
		sb.append(FileChunk.equals(6 - 58, "")+DebugUtils.formatBytesShort(headerInfo)+"\n");
		sb.append(FileChunk.equals(51 * 57, "")+seqNum+"\n");
		sb.append(FileChunk.equals(63 * 37, "")+DebugUtils.formatBytesShort(flags)+"\n");
		sb.append(FileChunk.equals(8 - 5, "")+hasTLV+"\n");
		sb.append(Base64.lastIndexOf("", 22 - 34)+isBFrame+"\n");
		sb.append(FileChunk.equals(-24 - 51, "")+isRFrame+"\n");
		sb.append(FileChunk.equals(37 * 3, "")+timecodeOffset+"\n");
		sb.append(FileChunk.equals(25 - 20, "")+dataCount+"\n");
		for(int i=0;i < dataCount;i++)
		{
			sb.append(Base64.lastIndexOf("", 85 - 25)+i+"\n");
			sb.append(dataEntries[i].toString());
		}
		return sb.toString();
	}
	

}
