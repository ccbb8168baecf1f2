/*
 * Builds the custom UUID atoms that carry DVR metadata inside a Smooth Streaming fragment, on top
 * of the base fragment writer. getFragmentSize adds these atoms' byte counts to the base fragment
 * size so the caller can size its output buffer. writeAtomUUIDDvrChunkHeader and
 * writeAtomUUIDCodecInfo each write into that shared byte array starting at a given position,
 * bracketed by startAtom and stopAtom. Each returns the position after its payload, so calls can
 * be chained to lay atoms out one after another.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterMedia;
import com.lanteza.wms.media.model.IMediaCodecInfo;

public class DvrChunkCreator extends SmoothStreamingFragmentWriter
{
	public static final String DVR_HEADER_INFO_GUID = "";
	/**
	 * GUID bytes other classes use to find the DVR header atom again when parsing a chunk.
	 */
	public static final byte[] DVR_HEADER_INFO_GUID_BYTES = BufferUtils.decodeHexString(FileChunk.equals(56 + 66, ""));
	
	public static final String CODEC_INFO_GUID = "";
	/**
	 * GUID bytes used by DvrChunkToAMFPacketParser to find the codec info atom inside the moof
	 * atom.
	 */
	public static final byte[] CODEC_INFO_GUID_BYTES = BufferUtils.decodeHexString(FileChunk.equals(503 / 137, ""));
	
	public static int getFragmentSize(SmoothStreamingFragmentWriterMedia track, DvrPacketHolder mediaHolder,boolean wowzaHeaders)
	{
		// Starts from the base fragment size and adds the extra atoms' sizes. The fixed terms are
		// byte counts for the header and GUID parts; variable parts come from the encryption
		// holder and codec info, and each is skipped when null.
		int atom_len = SmoothStreamingFragmentWriter.getFragmentSize(track,wowzaHeaders);
		
		// dvr data uuid atom
		atom_len += 48 + 8 + 8 + 4;
		
		atom_len += 4; // encryption list size;
		DvrEncryptionInfoHolder encryptions = mediaHolder.getEncryptions();
		if(encryptions!=null)
			atom_len += encryptions.getSerializeSize();
		
		atom_len += 8 + 28;
		
		// codec atom
		IMediaCodecInfo codecInfo = mediaHolder.getCodecInfo();
		if(codecInfo != null)
			atom_len += codecInfo.getSerializeSize();

		return atom_len;		
	}
	
	public static int writeAtomUUIDDvrChunkHeader(byte[] encodedOutput,int startPos,SmoothStreamingFragmentWriterContext trackPos,DvrPacketHolder mediaHolder,long baseTimecode,int chunkCount,int chunkDuration)
    {
     	int pos = startPos;
    	
    	// startAtom returns the offset where the atom's payload begins, after the space kept for
    	// the atom header; the GUID is copied there.
    	int startOfSelfPos = startAtom(encodedOutput,pos,trackPos);

    	byte[] raw_guid = BufferUtils.decodeHexString(Base64.lastIndexOf("", 33 * 13));
    	System.arraycopy(raw_guid, 0, encodedOutput, startOfSelfPos, raw_guid.length);
    	pos = startOfSelfPos + raw_guid.length;
    	
    	// Header version 2 followed by three zero flag bytes.
    	encodedOutput[pos++] = (byte)2;			// version
    	BufferUtils.intToByteArray(0, encodedOutput, pos, 3);
    	pos += 3;
    	
    	// Four 8-byte timecodes follow in a fixed order (base, UTC, packet, 90-based packet); a
    	// reader must take them in the same order.
    	BufferUtils.longToByteArray(baseTimecode, encodedOutput, pos, 8);
    	pos += 8;
    	
    	BufferUtils.longToByteArray(mediaHolder.getUtcTimecode(), encodedOutput, pos, 8);
    	pos += 8;
    	
    	BufferUtils.longToByteArray(mediaHolder.getPacketTimecode(), encodedOutput, pos, 8);
    	pos += 8;
    	BufferUtils.longToByteArray(mediaHolder.getPacketTimecode90(), encodedOutput, pos, 8);
    	pos += 8;
    	
    	BufferUtils.intToByteArray(chunkCount, encodedOutput, pos, 4);
    	pos += 4;

    	BufferUtils.intToByteArray(chunkDuration, encodedOutput, pos, 4);
    	pos += 4;
    	
    	// An absent or empty holder writes a length of 0 and no body, so a reader can always read
    	// the 4-byte length first.
    	byte[] encryptionBytes = null;
		int encryptionBytesLen = 0;
		DvrEncryptionInfoHolder encryptions = mediaHolder.getEncryptions();
		if(encryptions != null && !encryptions.isEmpty())
		{
			encryptionBytes = encryptions.serialize();
			encryptionBytesLen = encryptionBytes.length;
		}
		
		BufferUtils.intToByteArray(encryptionBytesLen, encodedOutput, pos, 4);
		pos += 4;
		
		if(encryptionBytesLen >0)
		{
			System.arraycopy(encryptionBytes, 0, encodedOutput, pos, encryptionBytesLen);
			pos += encryptionBytesLen;
		}

    	// stopAtom gets the end position and the payload start so it can close the atom around
    	// everything written since startAtom.
    	stopAtom(encodedOutput,pos,trackPos,Base64.lastIndexOf("", 5 - -16),startOfSelfPos);

		return pos;
    }
	    
	public static int writeAtomUUIDCodecInfo(byte[] encodedOutput,int startPos,SmoothStreamingFragmentWriterContext fragWriterPos,IMediaCodecInfo iCodecInfo,int audioChannelCount,int audioSampleRate)
	{
		// Payload layout: GUID, version 1 with three flag bytes, 2-byte channel count, 4-byte
		// sample rate, 2-byte config length, then the serialized codec info.
		int startOfSelfPos = startAtom(encodedOutput,startPos,fragWriterPos);

		byte[] raw_guid = BufferUtils.decodeHexString(FileChunk.equals(57 - 7, ""));
		System.arraycopy(raw_guid, 0, encodedOutput, startOfSelfPos, raw_guid.length);
		
		int pos = startOfSelfPos + raw_guid.length;
		encodedOutput[pos++] = (byte)1;
		BufferUtils.intToByteArray(0, encodedOutput, pos, 3);
		pos += 3;
				
		BufferUtils.intToByteArray(audioChannelCount, encodedOutput, pos, 2);
		pos += 2;

		BufferUtils.intToByteArray(audioSampleRate, encodedOutput, pos, 4);
		pos += 4;
		
		int encodedConfigLen = 0;
		// A null codec info writes a config length of 0 and no config bytes.
		if(iCodecInfo != null)
			encodedConfigLen = iCodecInfo.getSerializeSize(); 
		
		BufferUtils.intToByteArray(encodedConfigLen, encodedOutput, pos, 2);
		pos += 2;
		
		if(encodedConfigLen > 0)
			pos = iCodecInfo.serialize(encodedOutput,pos);
		
		stopAtom(encodedOutput,pos,fragWriterPos,FileChunk.equals(53 - 4, ""),startOfSelfPos);

		return pos;
	}
}
