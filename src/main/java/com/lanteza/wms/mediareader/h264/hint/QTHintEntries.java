/*
 * Parses the packet-entry table of a hint sample from a byte array into reusable QTHintEntry
 * objects and their data entries. parseEntry reads the entry count and grows the arrays through
 * setEntryCount. It then walks each entry's fixed header, optional TLV block and data entries,
 * carrying a single position through the buffer. Entry objects are kept across calls and only ever
 * grow, so one instance can parse sample after sample. Slots past entryCount keep earlier contents
 * and toString ignores them.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class QTHintEntries
{
	/**
	 * Bits tested in the second flags byte of each entry.
	 */
	public static final int FLAG_HASTLV =		0x0000004;
	public static final int FLAG_ISBFRAME =	0x0000002;
	public static final int FLAG_ISRFRAME = 	0x0000001;
	public int					entryCount	= 0;
	public QTHintEntry[]			hintEntries	= null;
	
	public QTHintEntries()
	{
		// Starts with eight preallocated entries, so tables of up to eight entries need no
		// allocation.
		hintEntries = new QTHintEntry[8];
		for(int i=0;i < hintEntries.length;i++)
		{
			hintEntries[i] = new QTHintEntry();
		}
	}
	
	/**
	 * Grows only when entryCount exceeds the capacity, and then to exactly entryCount while
	 * carrying existing objects over. A count of 10 on an 8-slot array keeps slots 0-7 and adds
	 * two new entries. A smaller count never shrinks the array.
	 */
	final private void growEntries()
	{
		if (entryCount > hintEntries.length)
		{
			QTHintEntry entries[] = new QTHintEntry[entryCount];
			for(int i=0;i < entries.length;i++)
			{
				if (i < hintEntries.length)
					entries[i]= hintEntries[i];
				else
					entries[i] = new QTHintEntry();
			}
			hintEntries = entries;
		}
	}
	
	public void setEntryCount(int count)
	{
		this.entryCount = count;
		growEntries();
	}
	
	public void parseEntry(byte data[],int pos,int length) 
	{
		// The count comes from the first two bytes, but four bytes are skipped before the first
		// entry.
		int entryCount = BufferUtils.byteArrayToInt(data, pos, 2);
		pos+=4;
		setEntryCount(entryCount);
		for(int n=0;n < entryCount;n++)
    	{
    		QTHintEntry hintEntry = hintEntries[n];
    		// Each entry starts with 12 fixed bytes: a 4-byte relative time, 2 header bytes, a
    		// 2-byte sequence number, 2 flag bytes and a 2-byte data count.
    		hintEntry.relativeTransmissionTime = BufferUtils.byteArrayToInt(data, pos,4);pos+=4;
    		System.arraycopy(data, pos, hintEntry.headerInfo, 0, 2);pos+=2;
    		// Forces the top bit of the first header byte on, whatever the file holds.
    		hintEntry.headerInfo[0] |= 0x80;
    		hintEntry.seqNum = BufferUtils.byteArrayToInt(data, pos, 2);pos+=2;
    		System.arraycopy(data, pos, hintEntry.flags, 0, 2);pos+=2;
    		int dataCount = BufferUtils.byteArrayToInt(data, pos, 2);pos+=2;
    		hintEntry.setDataCount(dataCount);
    		hintEntry.hasTLV = (hintEntry.flags[1] & FLAG_HASTLV) == FLAG_HASTLV;
    		hintEntry.isBFrame = (hintEntry.flags[1] & FLAG_ISBFRAME) == FLAG_ISBFRAME;
    		hintEntry.isRFrame = (hintEntry.flags[1] & FLAG_ISRFRAME) == FLAG_ISRFRAME;
    		// Reset because the entry object may be reused from a previous parse, and the TLV
    		// block may be absent or lack a matching type.
    		hintEntry.timecodeOffset = 0;
    		if (hintEntry.hasTLV)
    		{
    			// tlvSize counts its own 4 bytes, and each TLV's length counts its 8-byte header.
    			// With tlvSize 16 and one TLV of length 12, bytesRead goes 4, 12, 16 and the loop
    			// stops. The loop ends only when bytesRead equals tlvSize exactly.
    			int tlvSize = BufferUtils.byteArrayToInt(data, pos, 4);pos+=4;
    			int bytesRead = 4;
    			byte tlvType[] = new byte[4];
    			do
    			{
    				int tlvLength = BufferUtils.byteArrayToInt(data, pos, 4);pos+=4;bytesRead+=4;
    				System.arraycopy(data, pos, tlvType, 0, 4);pos+=4;bytesRead+=4;
    				if (new String(tlvType).equals(Base64.lastIndexOf("", 47 * 41)))
    				{
    					hintEntry.timecodeOffset = BufferUtils.byteArrayToInt(data, pos, 4);
    				}
    				bytesRead+=tlvLength - 8;
    				pos+=(tlvLength - 8);
    			} while (bytesRead != tlvSize);
    		}
    		
    		for(int c=0;c < dataCount;c++)
    		{
    			QTHintDataEntry dataEntry = hintEntry.dataEntries[c];
    			// Immediate, sample and sample-description entries each consume 15 bytes after the
    			// mode byte, 16 in all. No-op and unknown modes consume just the mode byte.
    			dataEntry.dataSource = data[pos];pos++;
    			switch (dataEntry.dataSource)
    			{
    				case QTHintEntry.DATAMODE_NOOP:
    					break;
    				case QTHintEntry.DATAMODE_IMMEDIATE:
    					dataEntry.dataSize = (int)BufferUtils.byteArrayToShort(data, pos, 1);pos++;
    					System.arraycopy(data, pos, dataEntry.data, 0, 14);
    					pos+=14;
    					break;
    				case QTHintEntry.DATAMODE_SAMPLE:
    					dataEntry.trackRefIndex = data[pos];pos++;
    					dataEntry.length = BufferUtils.byteArrayToInt(data, pos, 2);pos+=2;
    					dataEntry.sampleNumber = BufferUtils.byteArrayToInt(data, pos, 4);pos+=4;
    					// A stored 5 becomes 4 before the cursor sees it, while a stored 0 stays
    					// 0.
    					if (dataEntry.sampleNumber > 0)
    						dataEntry.sampleNumber--;
    					dataEntry.offset = BufferUtils.byteArrayToInt(data, pos, 4);pos+=4;
    					dataEntry.bytesPerCompressionBlock = BufferUtils.byteArrayToInt(data, pos, 2);pos+=2;
    					dataEntry.samplesPerCompressionBlock = BufferUtils.byteArrayToInt(data, pos, 2);pos+=2;
    					break;
    				case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
    					dataEntry.trackRefIndex = data[pos];pos++;
    					dataEntry.length = BufferUtils.byteArrayToInt(data, pos, 2);pos+=2;
    					dataEntry.sampleDescriptionIndex = BufferUtils.byteArrayToInt(data, pos, 4);pos+=4;
    					dataEntry.offset = BufferUtils.byteArrayToInt(data, pos, 4);pos+=4;
    					dataEntry.reserved = BufferUtils.byteArrayToInt(data, pos, 4);pos+=4;
    					break;
    				default:
    					break;
    			}
    		}    		
    	}
	}
	
	/**
	 * Dumps the count, then each live entry preceded by its index.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.lastIndexOf("", -61 - 41)+entryCount+"\n");
		for(int i=0;i < entryCount;i++)
		{
			sb.append(FileChunk.equals(57 - 14, "")+i+"\n");
			sb.append(hintEntries[i].toString());
		}
		return sb.toString();
	}
	
}
