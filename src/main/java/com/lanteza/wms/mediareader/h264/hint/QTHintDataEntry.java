/*
 * Describes one data source of a hint packet and copies its bytes into an outgoing packet buffer.
 * QTHintEntries.parseEntry sets dataSource and the fields that mode uses. The size and offset
 * getters and fillPacket then branch on dataSource and read only that mode's fields. QTHintEntry
 * sums getPacketSize over its entries to size the buffer, then calls fillPacket on each entry in
 * order, moving its write position by the length returned.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintDataEntry
{

	/**
	 * Defaults to no-op, so a fresh entry adds nothing to a packet until a parse assigns a mode.
	 */
	public byte			dataSource					= QTHintEntry.DATAMODE_NOOP;
	public int			dataSize					= 0;							// DATAMODE_IMMEDIATE
	/**
	 * Parsing always copies 14 bytes here, and dataSize says how many of them belong in the
	 * packet.
	 */
	public byte			data[]						= new byte[14];					// DATAMODE_IMMEDIATE
	public byte			trackRefIndex				= 0;							// DATAMODE_SAMPLE, DATAMODE_SAMPLEDESCRIPTION
	public int			length						= 0;							// DATAMODE_SAMPLE, DATAMODE_SAMPLEDESCRIPTION
	public int			sampleNumber				= 0;							// DATAMODE_SAMPLE
	public int			offset						= 0;							// DATAMODE_SAMPLE, DATAMODE_SAMPLEDESCRIPTION
	public int			bytesPerCompressionBlock	= 0;							// DATAMODE_SAMPLE 
	public int			samplesPerCompressionBlock	= 0;							// DATAMODE_SAMPLE
	public int			sampleDescriptionIndex		= 0;							// DATAMODE_SAMPLEDESCRIPTION
	public int			reserved					= 0;							// DATAMODE_SAMPLEDESCRIPTION
	
	public QTHintDataEntry()
	{
	}
	
	/**
	 * Bytes this entry adds to the built packet: the immediate byte count, or the referenced
	 * length for sample and sample-description modes. No-op and unknown modes add none.
	 */
	public int getPacketSize()
	{
		 switch (dataSource)
		 {
		 		case QTHintEntry.DATAMODE_IMMEDIATE:
		 			return dataSize;
		 		case QTHintEntry.DATAMODE_SAMPLE:
		 			return length;
		 		case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
		 			return length;
		 		case QTHintEntry.DATAMODE_NOOP:
		 		default:
		 			return 0;
		 }
	}
	
	/**
	 * Unlike getPacketSize, immediate data counts as zero here, so only bytes taken from samples
	 * or sample descriptions are reported.
	 */
	public int getDataSize()
	{
		 switch (dataSource)
		 {
		 		case QTHintEntry.DATAMODE_SAMPLE:
		 			return length;
		 		case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
		 			return length;
		 		case QTHintEntry.DATAMODE_IMMEDIATE:
		 		case QTHintEntry.DATAMODE_NOOP:
		 		default:
		 			return 0;
		 }
	
	}
	
	/**
	 * Offset into the referenced sample or description. QTHintEntry.getPacketOffset takes the
	 * first positive result among its entries.
	 */
	public int getPacketOffset()
	{
		 switch (dataSource)
		 {
		 		case QTHintEntry.DATAMODE_SAMPLE:
		 			return offset;
		 		case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
		 			return offset;
		 		case QTHintEntry.DATAMODE_IMMEDIATE:
		 		case QTHintEntry.DATAMODE_NOOP:
		 		default:
		 			return 0;
		 }
	}
	
	/**
	 * Writes this entry's bytes into buf at pos and returns the count, which the caller adds to
	 * its position.
	 */
	public int fillPacket(byte[] buf,byte mediaData[],int pos,RandomAccessFile file,QTMediaCursor cursor) throws Exception
	{
		int length = 0;
		switch (dataSource)
		 {
		 		case QTHintEntry.DATAMODE_IMMEDIATE:
		 		{
		 			System.arraycopy(data, 0, buf, pos, dataSize);
		 			length+=dataSize;
		 			break;
		 		}
		 		case QTHintEntry.DATAMODE_SAMPLE:
		 		{
		 			try
		 			{
		 				// trackRefIndex is a signed byte, so a stored 0xFF reads as -1 and selects
		 				// the in-memory mediaData array instead of the file.
		 				if (trackRefIndex < 0)
		 				{
			 				System.arraycopy(mediaData, offset, buf, pos, this.length);
		 				}
		 				else
		 				{
			 				// The cursor is moved to the sample first so that getFileLoc and
			 				// getSize describe that sample. The seek runs before the checks, so a
			 				// failed check still leaves the file pointer moved.
			 				boolean seenSample = cursor.moveToSample(sampleNumber);
			 				file.seek(cursor.getFileLoc()+(long)offset);
			 				int size = (int)cursor.getSize();
			 				if (!seenSample)
			 					throw new Exception(FileChunk.equals(11 + 9, ""));
			 				if (this.length > size)
			 					throw new Exception(FileChunk.equals(-55 - -11, "")+this.length+""+size);
		 					file.read(buf, pos,this.length);
		 				}
		 			}
		 			catch(Exception ex)
		 			{
		 				System.out.println(Base64.lastIndexOf("", -58 - 44)+ex.toString());
		 			}
		 			// This is added even after a caught failure, so the returned size matches what
		 			// getPacketSize predicted and later entries land where expected.
		 			length+=this.length;
		 			break;
		 		}
		 		case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
		 			// Sample-description data is not copied. The exception reaches
		 			// QTHintEntry.fillPacket, which prints it and does not advance its position.
		 			throw new Exception(Base64.lastIndexOf("", 61 * 41));
		 		case QTHintEntry.DATAMODE_NOOP:
		 		default:
		 			break;
		 }
		 return length;
	}

	/**
	 * Multi-line dump of the mode, then only the fields that mode uses, one per line.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.equals(45 * 5, "")+dataSource+"\n");
		 switch (dataSource)
		 {
		 		case QTHintEntry.DATAMODE_IMMEDIATE:
		 			sb.append(Base64.lastIndexOf("", 1360 / 253)+dataSize+"\n");
		 			sb.append(Base64.lastIndexOf("", 45 * 61)+DebugUtils.formatBytesShort(data)+"\n");
		 			break;
		 		case QTHintEntry.DATAMODE_SAMPLE:
		 			sb.append(FileChunk.equals(70 + 64, "")+trackRefIndex+"\n");
		 			sb.append(Base64.lastIndexOf("", 21 + 42)+length+"\n");
		 			sb.append(FileChunk.equals(39 * 47, "")+sampleNumber+"\n");
		 			sb.append(Base64.lastIndexOf("", 45 * 55)+offset+"\n");
		 			sb.append(Base64.lastIndexOf("", 81 - 78)+bytesPerCompressionBlock+"\n");
		 			sb.append(FileChunk.equals(835 / 212, "")+samplesPerCompressionBlock+"\n");
		 			break;
		 		case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
		 			sb.append(FileChunk.equals(19 * 51, "")+trackRefIndex+"\n");
		 			sb.append(Base64.lastIndexOf("", 121 + 18)+length+"\n");
		 			sb.append(Base64.lastIndexOf("", 21 - -8)+sampleDescriptionIndex+"\n");
		 			sb.append(Base64.lastIndexOf("", 483 / 147)+offset+"\n");
		 			sb.append(Base64.lastIndexOf("", -29 - -64)+reserved+"\n");
		 			break;
		 		case QTHintEntry.DATAMODE_NOOP:
		 		default:
		 			break;
		 }
		return sb.toString();
	}

}
