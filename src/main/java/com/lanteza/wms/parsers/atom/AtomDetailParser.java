/*
 * Turns the data bytes of single fragment atoms into value objects. Each static method reads
 * fields at fixed offsets, so the caller must pass an atom of the matching type whose data is long
 * enough. Plain atoms keep the version at byte 0 and the flags at bytes 1 to 3. The uuid readers
 * skip UUID_BODY bytes before their own fields.
 */
package com.lanteza.wms.parsers.atom;

import java.util.ArrayList;
import java.util.List;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoBase;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * Reads the fields of the fragment atoms (mfhd, tfhd, trun, sdtp and the uuid atoms) that the
 * fragment and DVR chunk writers write. The data of an atom starts after its 8 byte header;
 * a uuid atom's data starts with its 16 byte id, then version and flags.
 */
public class AtomDetailParser
{
	/**
	 * The 16 byte uuid plus 4 bytes of version and flags, so every uuid atom's own fields start at
	 * data offset 20.
	 */
	static final int UUID_BODY = 16 + 4;

	/**
	 * Passes the 4 bytes after version and flags to MfhdData.
	 */
	public static MfhdData parseMfrdAtom(IAtom atom)
	{
		return new MfhdData(BufferUtils.byteArrayToInt(atom.getData(), 4, 4));
	}

	/**
	 * The 4 bytes after version and flags hold the track id of a tfhd box.
	 */
	public static TfhdData parseTfhdAtom(IAtom atom)
	{
		return new TfhdData(BufferUtils.byteArrayToInt(atom.getData(), 4, 4));
	}

	public static TrunData parseTrunAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		// Flags are the 3 bytes after the version byte, and count is the number of sample records
		// that follow.
		int flags = BufferUtils.byteArrayToInt(data, 1, 3);
		int count = BufferUtils.byteArrayToInt(data, 4, 4);
		// Optional header fields come before the samples and are skipped, 4 bytes each: the data
		// offset (0x01) and the first sample flags (0x04).
		int pos = 8;
		if ((flags & 0x01) != 0)
			pos += 4;
		if ((flags & 0x04) != 0)
			pos += 4;
		List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();
		for (int i = 0; i < count; i++)
		{
			int duration = 0;
			int size = 0;
			int ctts = 0;
			// Each sample holds only the fields its flags select, in this order, and an absent
			// field stays 0; sample flags (0x400) are skipped. Example: flags 0x301 starts the
			// samples at 12, with 8 bytes each for duration and size.
			if ((flags & 0x100) != 0)
			{
				duration = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			if ((flags & 0x200) != 0)
			{
				size = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			if ((flags & 0x400) != 0)
				pos += 4;
			if ((flags & 0x800) != 0)
			{
				ctts = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			records.add(new TrunDataRecord(duration, size, ctts));
		}
		return new TrunData(records);
	}

	public static SdtpData parseSdtpAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		// One byte per sample follows version and flags. Data shorter than 4 bytes gives an empty
		// array rather than a negative size.
		byte[] flags = new byte[Math.max(data.length - 4, 0)];
		System.arraycopy(data, 4, flags, 0, flags.length);
		return new SdtpData(flags);
	}

	public static UUIDDurationData parseUUIDDurationAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		// The start time comes first in the data, but the constructor takes the duration first.
		long startTime = BufferUtils.byteArrayToLong(data, UUID_BODY, 8);
		long duration = BufferUtils.byteArrayToLong(data, UUID_BODY + 8, 8);
		return new UUIDDurationData(duration, startTime);
	}

	public static UUIDReadAheadData parseUUIDReadAheadAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		// The count is one unsigned byte, so there are at most 255 pairs of 16 bytes each. For
		// example, a count of 2 reads through data offset 53.
		int count = data[UUID_BODY] & 0xff;
		long[] startTimes = new long[count];
		long[] durations = new long[count];
		int pos = UUID_BODY + 1;
		for (int i = 0; i < count; i++)
		{
			startTimes[i] = BufferUtils.byteArrayToLong(data, pos, 8);
			durations[i] = BufferUtils.byteArrayToLong(data, pos + 8, 8);
			pos += 16;
		}
		return new UUIDReadAheadData(startTimes, durations);
	}

	public static UUIDCodecInfoData parseUUIDCodecAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = UUID_BODY;
		// The 8 byte header is a 2 byte type, a 4 byte codec and a 2 byte length of the serialized
		// codec info; a zero length leaves codecInfo null.
		int type = BufferUtils.byteArrayToInt(data, pos, 2);
		int codec = BufferUtils.byteArrayToInt(data, pos + 2, 4);
		int len = BufferUtils.byteArrayToInt(data, pos + 6, 2);
		pos += 8;
		MediaCodecInfoBase codecInfo = null;
		if (len > 0)
		{
			// Type 9 selects video codec info, and any other type selects audio.
			codecInfo = type == 9 ? new MediaCodecInfoVideo() : new MediaCodecInfoAudio();
			codecInfo.deserialize(data, pos, len);
		}
		return new UUIDCodecInfoData(type, codec, codecInfo);
	}

	public static UUIDDvrHeaderData parseUUIDDvrHeader(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = UUID_BODY;
		// Four 8 byte times come first, then duration, bitrate and encryption length at 4 bytes
		// each, so the encryption bytes start at data offset 64. A length of 0 leaves encrypts
		// null.
		long dvrStart = BufferUtils.byteArrayToLong(data, pos, 8);
		long realStart = BufferUtils.byteArrayToLong(data, pos + 8, 8);
		long packetStart = BufferUtils.byteArrayToLong(data, pos + 16, 8);
		long packetStart90 = BufferUtils.byteArrayToLong(data, pos + 24, 8);
		int duration = BufferUtils.byteArrayToInt(data, pos + 32, 4);
		int bitrate = BufferUtils.byteArrayToInt(data, pos + 36, 4);
		int encryptionLen = BufferUtils.byteArrayToInt(data, pos + 40, 4);
		pos += 44;
		DvrEncryptionInfoHolder encrypts = null;
		if (encryptionLen > 0)
		{
			byte[] encryptionBytes = new byte[encryptionLen];
			System.arraycopy(data, pos, encryptionBytes, 0, encryptionLen);
			encrypts = new DvrEncryptionInfoHolder();
			encrypts.deserialize(encryptionBytes);
		}
		return new UUIDDvrHeaderData(dvrStart, realStart, packetStart, packetStart90, duration, bitrate, encrypts);
	}

	public static UUIDMetadataData parseUUIDMetadataAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		// A 4 byte length, then that many metadata bytes, which are copied out.
		int len = BufferUtils.byteArrayToInt(data, UUID_BODY, 4);
		byte[] metadata = new byte[len];
		System.arraycopy(data, UUID_BODY + 4, metadata, 0, len);
		return new UUIDMetadataData(metadata);
	}
}
