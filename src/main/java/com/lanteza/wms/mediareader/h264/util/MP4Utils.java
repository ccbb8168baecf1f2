/*
 * Parses the body of an MP4 esds box from a random-access reader into an ESDSData. parseEsds walks
 * a fixed sequence of descriptors: it reads the first header and skips past its fields, then reads
 * the config descriptor's fields, then copies the following descriptor's payload. One four-byte
 * scratch buffer is created per parse and shared with the helpers. Exceptions are printed, not
 * thrown, so callers get partial results.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;

public class MP4Utils
{
	public static final int MP4_TAG_ESDS_DESCRIPTOR		= 0x3; 
	public static final int MP4_TAG_CONFIG_DESCRIPTOR	= 0x4; 
	public static final int MP4_TAG_SPEC_DESCRIPTOR		= 0x5; 
	
	/**
	 * Holds a descriptor header: its one-byte tag and its decoded payload length.
	 */
	static class MP4Descriptor
	{
		public int tag = 0;
		public int len = 0;
		
		public MP4Descriptor(int tag, int len)
		{
			this.tag=tag;
			this.len=len;
		}
	}
	
	// Descriptor length: up to 4 bytes, 7 bits each, high bit set means more bytes follow
	static int readDescriptorLength(IRandomAccessReader file, byte buffer[])
	{
		int len = 0;
		
		try
		{
			int b;
			int count = 4;
			
			do
			{
				if (count-- == 0)
					break;
				file.read(buffer,0,1);
				b = BufferUtils.byteArrayToInt(buffer,0,1);
				// Each byte adds seven bits below the earlier ones, e.g. 0x81 then 0x05 gives (1
				// << 7) | 5 = 133; count stops the loop after four bytes even if the high bit
				// stays set.
				len = (len << 7) | (b & 0x7F);
			} while ((b & 0x80) != 0);
		}
		catch (Exception e)
		{
			System.out.println(Base64.lastIndexOf("", 2 + 123) + e.toString());
		}
				
		return len;
	}

	/**
	 * Returns null if the read fails, so a later desc.tag in parseEsds throws and is caught there.
	 */
	static MP4Descriptor readDescriptor(IRandomAccessReader file, byte buffer[])
	{
		MP4Descriptor desc = null;
		
		try
		{
	        file.read(buffer,0,1);
	        int tag = BufferUtils.byteArrayToInt(buffer,0,1);
	        int len = MP4Utils.readDescriptorLength(file, buffer);
	        desc = new MP4Descriptor(tag, len);
		}
		catch (Exception e)
		{
			System.out.println(Base64.lastIndexOf("", 1131 / 165) + e.toString());
		}
		
		return desc;
	}
	

	static ESDSData parseEsds(IRandomAccessReader file)
	{
		ESDSData esds = new ESDSData();

		byte buffer[] = new byte[4];
		
		try
		{
	        // Skips four bytes so the reader sits on the first descriptor header.
	        file.seek(file.getFilePointer() + 4);
	        MP4Descriptor desc = readDescriptor(file, buffer);
	       	// How many bytes to skip after the first header depends on its tag.
	       	if (desc.tag == MP4_TAG_ESDS_DESCRIPTOR)	
	       		file.seek(file.getFilePointer() + 3);
	        else
	        	file.seek(file.getFilePointer() + 2);
	        
	        desc = readDescriptor(file, buffer);
	        if (desc.tag == MP4_TAG_CONFIG_DESCRIPTOR)
	        {
		        file.read(buffer,0,1);
		        esds.objecType = BufferUtils.byteArrayToInt(buffer,0,1);
		        file.read(buffer,0,1);
		        esds.streamType = BufferUtils.byteArrayToInt(buffer,0,1);
		        file.read(buffer,0,3);
		        esds.bufferSize = BufferUtils.byteArrayToInt(buffer,0,3);
		        file.read(buffer,0,4);
		        // The one-argument overload converts the whole four-byte buffer.
		        esds.maxBitRate = BufferUtils.byteArrayToInt(buffer);
		        file.read(buffer,0,4);
		        esds.avgBitRate = BufferUtils.byteArrayToInt(buffer);

		        desc = MP4Utils.readDescriptor(file,buffer);
		        // specData is left unset when no spec descriptor follows or its length is zero.
		        if (desc.tag == MP4_TAG_SPEC_DESCRIPTOR && desc.len>0)
		        {
			        esds.specData = new byte [ desc.len ];
			        file.read(esds.specData,0,desc.len);
		        }

	        }
		}
		catch (Exception e)
		{
			System.out.println(Base64.lastIndexOf("", 82 + 127) + e.toString());
		}

		// On failure this still returns the object, holding whatever fields were read before the
		// exception.
		return esds;
	}	
	
	
}
