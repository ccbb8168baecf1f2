package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

import java.util.Iterator;
import java.util.List;

/**
 * Holds only static members and no instance state; all progress travels through the buffer, the
 * returned offset and the context argument.
 */
public class SmoothStreamingFragmentWriter
{

	public static final String DURATION_GUID = "";
	/**
	 * Byte form of a GUID decoded from hex text during class initialisation, so a decoding failure
	 * here surfaces as a class initialisation error rather than inside a writer.
	 */
	public static final byte[] DURATION_GUID_BYTES = BufferUtils.decodeHexString(FileChunk.equals(172 / 37, ""));
	public static final String READ_AHEAD_GUID = "";
	/**
	 * Copied verbatim by writeAtomUUIDReadAhead, which advances the offset by this array's length,
	 * while the 29-byte term in getFragmentSize assumes 16 UUID bytes; the decoded value must be
	 * 16 bytes for the predicted and written sizes to agree.
	 */
	public static final byte[] READ_AHEAD_GUID_BYTES = BufferUtils.decodeHexString(Base64.lastIndexOf("", -32 - -19));

	/**
	 * Each atom begins with a 4-byte size and a 4-byte type; startAtom skips exactly this many
	 * bytes and stopAtom steps back over them to fill them in.
	 */
	public static final int ATOMHEADERSIZE = 8;
	/**
	 * One version byte plus three flag bytes, the prefix that every full atom here writes before
	 * its own fields.
	 */
	public static final int VERSIONFLAGSSIZE = 4;
	public static final int GUIDESIZE = 16;

	/**
	 * Bit masks tested against media.trunFlags by getTRUNSize and writeAtomTRUNDASH: DATA_OFFSET
	 * and FIRST_FLAGS each add one 4-byte field per run, and the four SAMPLE_* masks each add one
	 * 4-byte field per sample; writeAtomTRUN hard-codes 0xB00, which is SAMPLE_DURATION |
	 * SAMPLE_SIZE | SAMPLE_TIME_OFFSET.
	 */
	public static final int MP4_TRUN_DATA_OFFSET = 0x000001;
	public static final int MP4_TRUN_FIRST_FLAGS = 0x000004;
	public static final int MP4_TRUN_SAMPLE_DURATION = 0x000100;
	public static final int MP4_TRUN_SAMPLE_SIZE = 0x000200;
	public static final int MP4_TRUN_SAMPLE_FLAGS = 0x000400;
	public static final int MP4_TRUN_SAMPLE_TIME_OFFSET = 0x000800;

	/**
	 * Sums getSize over every packet in list order, so an empty packet list gives 0; this is the
	 * same total the fragment size methods add for the mdat payload when includeMediaData is true.
	 */
	public static int getMediaSize(SmoothStreamingFragmentWriterMedia media)
	{
		int mediaDataSize = 0;
		Iterator<SmoothStreamingMediaPacket> packets = media.packets.iterator();
		while (packets.hasNext())
		{
			SmoothStreamingMediaPacket packet = packets.next();
			mediaDataSize += packet.getSize();
		}
		return mediaDataSize;
	}

	/**
	 * Full fragment size including the media bytes but without the getSTYPSize and getSIDXSize
	 * prefix.
	 */
	public static int getFragmentSize(SmoothStreamingFragmentWriterMedia media)
	{
		return getFragmentSize(media, true, false);
	}

	/**
	 * Same as above but lets the caller drop the sample bytes while keeping every header byte.
	 */
	public static int getFragmentSize(SmoothStreamingFragmentWriterMedia media, boolean includeMediaData)
	{
		return getFragmentSize(media, includeMediaData, false);
	}

	public static int getFragmentSize(SmoothStreamingFragmentWriterMedia media, boolean includeMediaData, boolean isB2FComplete)
	{
		// The sample count drives the per-sample trun and sdtp terms below, so the packet list
		// must not change between sizing and writing.
		int packetCount = media.packets.size();

		int mediaDataSize = 0;
		// When false, the payload bytes are left out but the 8-byte mdat header at the end is
		// still counted, so the result covers every atom header byte and no sample bytes.
		if (includeMediaData)
		{
			Iterator<SmoothStreamingMediaPacket> packets = media.packets.iterator();
			while (packets.hasNext())
			{
				SmoothStreamingMediaPacket packet = packets.next();
				mediaDataSize += packet.getSize();
			}
		}

		int fragmentSize = 0;

		// Only a complete fragment gets the brand atom and the index atom in front; their sizes
		// come from the same helpers their writers mirror.
		if (isB2FComplete)
		{
			fragmentSize += getSTYPSize(media);
			fragmentSize += getSIDXSize(media);
		}

		// moof
		fragmentSize += ATOMHEADERSIZE; // header
		// mfhd is 8 header + 4 version/flags + 4 sequence number, as writeAtomMFHD writes.
		fragmentSize += 16; // mfhd

		// traf
		fragmentSize += ATOMHEADERSIZE; // header
		// tfhd is 8 header + 4 version/flags + 4 track id, as writeAtomTFHD writes with zero
		// flags.
		fragmentSize += 16; // tfhd

		// Matches writeAtomTRUN: 8 header + 4 version/flags + 4 sample count, then duration, size
		// and composition offset at 4 bytes each per sample.
		fragmentSize += 16 + (12 * packetCount); // trun
		// Matches writeAtomSDTP: 8 header + 4 version/flags, then one dependency byte per sample.
		fragmentSize += 12 + packetCount; // sdtp

		// 44 is writeAtomUUIDDuration's 8 header + 16 UUID + 4 version/flags + two 8-byte values;
		// 29 is writeAtomUUIDReadAhead's 8 + 16 + 4 + 1 count byte, and each read-ahead entry adds
		// 16 bytes, hence the shift by 4. Two entries give 44 + 29 + 32 = 105.
		if (media.writeUUID)
			fragmentSize += 44 + (29 + (media.readAheadDurations.length << 4));

		// Adds nothing when playReadySampleData is null.
		fragmentSize += getPlayReadySize(media.playReadySampleData);

		// Example: three 1000-byte packets, no UUID, no PlayReady data and no prefix give 8+16 +
		// 8+16 + (16+36) + (12+3) + (8+3000) = 3123.
		fragmentSize += ATOMHEADERSIZE + mediaDataSize; // mdat

		return fragmentSize;
	}

	/**
	 * Identical to the three-argument getFragmentSize except for the trun term, which follows
	 * media.trunFlags through getTRUNSize, as writeAtomTRUNDASH does, instead of the fixed 12
	 * bytes per sample.
	 */
	public static int getFragmentSizeDASH(SmoothStreamingFragmentWriterMedia media, boolean includeMediaData, boolean isB2FComplete)
	{
		int packetCount = media.packets.size();

		int mediaDataSize = 0;
		if (includeMediaData)
		{
			Iterator<SmoothStreamingMediaPacket> packets = media.packets.iterator();
			while (packets.hasNext())
			{
				SmoothStreamingMediaPacket packet = packets.next();
				mediaDataSize += packet.getSize();
			}
		}

		int fragmentSize = 0;

		if (isB2FComplete)
		{
			fragmentSize += getSTYPSize(media);
			fragmentSize += getSIDXSize(media);
		}

		// moof
		fragmentSize += ATOMHEADERSIZE; // header
		fragmentSize += 16; // mfhd

		// traf
		fragmentSize += ATOMHEADERSIZE; // header
		fragmentSize += 16; // tfhd

		// With trunFlags 0x301 (data offset, duration and size) and 3 packets, this adds 16 + 4 +
		// 3*4 + 3*4 = 44.
		fragmentSize += getTRUNSize(media); // trun
		fragmentSize += 12 + packetCount; // sdtp

		if (media.writeUUID)
			fragmentSize += 44 + (29 + (media.readAheadDurations.length << 4));

		fragmentSize += getPlayReadySize(media.playReadySampleData);

		fragmentSize += ATOMHEADERSIZE + mediaDataSize; // mdat

		return fragmentSize;
	}

	/**
	 * Predicts the bytes written by writeAtomPlayReadyTrackUUID; it returns 0 for null data, so
	 * callers can add it unconditionally.
	 */
	public static int getPlayReadySize(PlayReadySampleData playReadyData)
	{
		int playReadySize = 0;
		if (playReadyData != null)
		{
			// header<8> + uuid<16> + version<1>/flags<3> + keyIdSize + count<4> + sample data
			byte[] keyId = playReadyData.getKeyId();
			int keyIdSize = 0;
			// The writer emits the key-id block only for a non-null key id; the fixed 20 assumes a
			// 16-byte key id after the 3-byte algorithm id and 1-byte IV size.
			if (keyId != null)
				keyIdSize = 20; // algorithm<3> + ivsize<1> + keyid<16>
			// 28 is 8 header + 16 UUID + 4 version/flags and 4 is the sample count field. Example:
			// a key id and getSize of 80 give 28 + 20 + 4 + 80 = 132.
			playReadySize += 28 + keyIdSize + 4 + playReadyData.getSize();
		}
		return playReadySize;
	}

	/**
	 * Reserves the 8-byte size/type header by advancing the offset without writing anything; the
	 * returned offset is the payload start, which the matching stopAtom needs as startOffset.
	 */
	public static int startAtom(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context)
	{
		offset += 8;
		return offset;
	}

	/**
	 * Back-fills the header reserved by startAtom. The payload length is offset - startOffset, the
	 * header sits 8 bytes before startOffset, and the stored size includes those 8 bytes. Example:
	 * startOffset 108 and offset 124 give a payload of 16, a header at 100 and a stored size of
	 * 24.
	 */
	public static void stopAtom(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, String name, int startOffset)
	{
		int atomSize = offset - startOffset;
		// offset - (atomSize + 8) equals startOffset - 8, the exact position startAtom skipped
		// over.
		offset -= atomSize + 8;
		BufferUtils.intToByteArray(atomSize + 8, buffer, offset, 4);
		// Only the first four bytes of the name's getBytes result go into the type field; a
		// shorter result makes arraycopy throw, which the calling writer catches.
		System.arraycopy(name.getBytes(), 0, buffer, offset + 4, 4);
	}

	/**
	 * Takes the payload size from the caller instead of measuring it, so the payload need not be
	 * in the buffer yet. startOffset is ignored and the header goes in the 8 bytes just before
	 * offset, so offset must be the payload start returned by startAtom.
	 */
	public static void stopAtom(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, String name, int startOffset, int atomSize)
	{
		// + 8 (start atom)
		offset -= 8;
		BufferUtils.intToByteArray(atomSize + 8, buffer, offset, 4);
		System.arraycopy(name.getBytes(), 0, buffer, offset + 4, 4);
	}

	// start/stop atoms

	/**
	 * Reserves the atom header and saves the start location on the context.
	 * @param buffer data buffer
	 * @param offset current offset in buffer
	 * @param context receives the start location
	 * @return offset after the atom header
	 */
	public static int writeStartMOOF(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context)
	{
		offset = startAtom(buffer, offset, context);
		// Pushing the payload start lets the matching writeStop* call, made after any nested
		// atoms, recover it with popStartLoc; opens and closes therefore nest like brackets.
		context.pushStartLoc(offset);
		return offset;
	}

	/**
	 * Writes the atom size and type into the header reserved before the start location taken from the context.
	 * @param buffer data buffer
	 * @param offset current offset in buffer
	 * @param context supplies the start location
	 * @return unchanged offset
	 */
	public static int writeStopMOOF(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context)
	{
		// Closes whichever start is on top of the context stack, and the type written comes only
		// from this method's string, so it must be the next stop after writeStartMOOF once all
		// nested atoms are closed.
		stopAtom(buffer, offset, context, Base64.lastIndexOf("", 3 * 39), context.popStartLoc());
		return offset;
	}

	/**
	 * See writeStartMOOF.
	 */
	public static int writeStartMOOV(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context)
	{
		offset = startAtom(buffer, offset, context);
		context.pushStartLoc(offset);
		return offset;
	}

	/**
	 * See writeStopMOOF.
	 */
	public static int writeStopMOOV(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context)
	{
		stopAtom(buffer, offset, context, FileChunk.equals(117 + 94, ""), context.popStartLoc());
		return offset;
	}

	/**
	 * Every writeStart* method below performs the same push of the payload start, and every
	 * writeStop* method pops the most recent one and writes its own fixed type string; the atom
	 * that gets closed depends on stack order, not on the method names.
	 */
	public static int writeStartTRAK(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context)
	{
		offset = startAtom(buffer, offset, context);
		context.pushStartLoc(offset);
		return offset;
	}

	public static int writeStopTRAK(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context)
	{
		stopAtom(buffer, offset, context, Base64.lastIndexOf("", -28 + 86), context.popStartLoc());
		return offset;
	}

	public static int writeStartMDAT(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context)
	{
		offset = startAtom(buffer, offset, context);
		context.pushStartLoc(offset);
		return offset;
	}

	public static int writeStopMDIA(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context)
	{
		stopAtom(buffer, offset, context, Base64.lastIndexOf("", 93 + 101), context.popStartLoc());
		return offset;
	}

	public static int writeStartMDIA(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context)
	{
		offset = startAtom(buffer, offset, context);
		context.pushStartLoc(offset);
		return offset;
	}

	public static int writeStopMVEX(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context)
	{
		stopAtom(buffer, offset, context, Base64.lastIndexOf("", 9 * 11), context.popStartLoc());
		return offset;
	}

	public static int writeStartMVEX(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context)
	{
		offset = startAtom(buffer, offset, context);
		context.pushStartLoc(offset);
		return offset;
	}

	public static int writeStopMINF(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context)
	{
		stopAtom(buffer, offset, context, Base64.lastIndexOf("", 9 * 41), context.popStartLoc());
		return offset;
	}

	public static int writeStartMINF(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context)
	{
		offset = startAtom(buffer, offset, context);
		context.pushStartLoc(offset);
		return offset;
	}

	public static int writeStopDINF(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context)
	{
		stopAtom(buffer, offset, context, FileChunk.equals(1342 / 249, ""), context.popStartLoc());
		return offset;
	}

	public static int writeStartSTBL(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context)
	{
		offset = startAtom(buffer, offset, context);
		context.pushStartLoc(offset);
		return offset;
	}

	public static int writeStopSTBL(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context)
	{
		stopAtom(buffer, offset, context, FileChunk.equals(23 * 53, ""), context.popStartLoc());
		return offset;
	}

	public static int writeStartDINF(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context)
	{
		offset = startAtom(buffer, offset, context);
		context.pushStartLoc(offset);
		return offset;
	}

	/**
	 * Measures the payload from the popped start to offset, so the media bytes must already be in
	 * the buffer when this is called.
	 */
	public static int writeStopMDAT(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context)
	{
		stopAtom(buffer, offset, context, FileChunk.equals(-54 - 6, ""), context.popStartLoc());
		return offset;
	}

	/**
	 * Uses a caller-supplied payload size. Because stopAtom places the header 8 bytes before
	 * offset rather than before the popped value, offset must equal the pushed payload start.
	 */
	public static int writeStopMDAT(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, int atomSize)
	{
		stopAtom(buffer, offset, context, FileChunk.equals(5 * 51, ""), context.popStartLoc(), atomSize);
		return offset;
	}

	public static int writeStartTRAF(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context)
	{
		offset = startAtom(buffer, offset, context);
		context.pushStartLoc(offset);
		return offset;
	}

	public static int writeStopTRAF(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context)
	{
		stopAtom(buffer, offset, context, FileChunk.equals(17 - -35, ""), context.popStartLoc());
		return offset;
	}

	// atom writer functions

	public static int getSTYPSize(SmoothStreamingFragmentWriterMedia media)
	{
		int size = 0;

		// Counts getBytes lengths, the same calls writeAtomSTYP copies from, so the predicted and
		// written sizes agree whatever the charset. Example: a 4-byte major brand and two 4-byte
		// compatible brands give 8 + 4 + 4 + 8 = 24.
		size = ATOMHEADERSIZE + 4 /* minorversion-int */ + media.majorBrand.getBytes().length;

		for (int i = 0; i < media.compatibleBrands.length; i++)
			size += media.compatibleBrands[i].getBytes().length;

		return size;
	}

	/**
	 * Writes the styp atom: major brand, brand version and compatible brands.
	 * @param buffer data buffer
	 * @param offset current offset in buffer
	 * @param context writer context
	 * @param media brand information
	 * @return updated offset
	 */
	public static int writeAtomSTYP(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			offset = startAtom(buffer, offset, context);
			// startOffset marks the payload start that stopAtom measures from at the end.
			int startOffset = offset;

			byte[] majorBrandBytes = media.majorBrand.getBytes();
			// The field order is major brand, 4-byte version, then each compatible brand back to
			// back with no count field; a reader finds the number of brands only from the atom
			// size.
			System.arraycopy(majorBrandBytes, 0, buffer, offset, majorBrandBytes.length);
			offset += majorBrandBytes.length;

			BufferUtils.intToByteArray(media.majorBrandVersion, buffer, offset, 4);
			offset += 4;

			for (int i = 0; i < media.compatibleBrands.length; i++)
			{
				byte[] compatibleBrandBytes = media.compatibleBrands[i].getBytes();
				System.arraycopy(compatibleBrandBytes, 0, buffer, offset, compatibleBrandBytes.length);
				offset += compatibleBrandBytes.length;
			}

			stopAtom(buffer, offset, context, FileChunk.equals(36 - -31, ""), startOffset);
		}
		catch (Exception e)
		{
			// Any exception, such as a buffer too small for the brands, is printed and the offset
			// reached so far is returned, so the header may remain unfilled.
			System.out.println(Base64.lastIndexOf("", 356 / 54) + e.toString());
		}
		return offset;
	}

	/**
	 * Same computation as getSTYPSize; the two atoms differ only in the type string their writers
	 * pass to stopAtom.
	 */
	public static int getFTYPSize(SmoothStreamingFragmentWriterMedia media)
	{
		int size = 0;

		size = ATOMHEADERSIZE + 4 /* minorversion-int */ + media.majorBrand.getBytes().length;

		for (int i = 0; i < media.compatibleBrands.length; i++)
			size += media.compatibleBrands[i].getBytes().length;

		return size;
	}

	/**
	 * Same layout and steps as writeAtomSTYP, closed with a different type string.
	 */
	public static int writeAtomFTYP(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			offset = startAtom(buffer, offset, context);
			int startOffset = offset;

			byte[] majorBrandBytes = media.majorBrand.getBytes();
			System.arraycopy(majorBrandBytes, 0, buffer, offset, majorBrandBytes.length);
			offset += majorBrandBytes.length;

			BufferUtils.intToByteArray(media.majorBrandVersion, buffer, offset, 4);
			offset += 4;

			for (int i = 0; i < media.compatibleBrands.length; i++)
			{
				byte[] compatibleBrandBytes = media.compatibleBrands[i].getBytes();
				System.arraycopy(compatibleBrandBytes, 0, buffer, offset, compatibleBrandBytes.length);
				offset += compatibleBrandBytes.length;
			}

			stopAtom(buffer, offset, context, FileChunk.equals(-66 - 9, ""), startOffset);
		}
		catch (Exception e)
		{
			System.out.println(Base64.lastIndexOf("", 41 * 33) + e.toString());
		}
		return offset;
	}

	/* SIDX */

	public static int getSIDXSize(SmoothStreamingFragmentWriterMedia media)
	{
		// 8 header + 4 version/flags + 4 + 4 + 4 + 8 = 32, plus a single 12-byte reference entry,
		// for 44 bytes; writeAtomSIDX writes 36 payload bytes plus the header, so the two agree.
		int std = ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4 + 4 + 4 + 8; // v0
		std += 2 + 2 + 4 + 4; // + entry0
		return std;
	}

	public static int writeAtomSIDX(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, int mdatOffset, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			// Writes a single reference (the count is fixed at 1) whose referenced size is
			// mdatOffset exactly as passed in.
			offset = startAtom(buffer, offset, context);
			int startOffset = offset;

			// version.flags : 0 uint32
			buffer[offset++] = 0;
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;

			// reference id . uint32
			BufferUtils.intToByteArray(media.fragmentIndex, buffer, offset, 4);
			offset += 4;

			// timescale uint32
			BufferUtils.longToByteArray(media.timescale, buffer, offset, 4);
			offset += 4;

			// earliest presentation
			BufferUtils.longToByteArray(media.startTimecode, buffer, offset, 4);
			offset += 4;

			// offset
			BufferUtils.longToByteArray(media.lastStartTime, buffer, offset, 4);
			offset += 4;

			// reserved uint16
			BufferUtils.intToByteArray(0, buffer, offset, 2);
			offset += 2;

			// reference count uint16
			BufferUtils.intToByteArray(1, buffer, offset, 2);
			offset += 2;

			// referenced size
			BufferUtils.intToByteArray(mdatOffset, buffer, offset, 4);
			offset += 4;

			// subsegment duration
			BufferUtils.longToByteArray(media.duration, buffer, offset, 4);
			offset += 4;

			// starts with SAP
			BufferUtils.longToByteArray(0x80000000L, buffer, offset, 4);
			offset += 4;

			stopAtom(buffer, offset, context, Base64.lastIndexOf("", 15 * 53), startOffset);
		}
		catch (Exception e)
		{
			System.out.println(Base64.lastIndexOf("", 964 / 156) + e.toString());
		}
		return offset;
	}

	/* MFHD */

	public static int writeAtomMFHD(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			// The payload is version/flags and then media.sequenceNumber, 16 bytes in total with
			// the header, the figure getFragmentSize uses.
			offset = startAtom(buffer, offset, context);
			int startOffset = offset;

			// version.flags : 0 uint32
			buffer[offset++] = 0;
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;

			// sequence number . uint32
			BufferUtils.intToByteArray(media.sequenceNumber, buffer, offset, 4);
			offset += 4;

			stopAtom(buffer, offset, context, Base64.lastIndexOf("", 756 / 121), startOffset);
		}
		catch (Exception e)
		{
			System.out.println(Base64.lastIndexOf("", -32 - 26) + e.toString());
		}
		return offset;
	}

	/* TFHD */

	public static int writeAtomTFHD(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			// The flags are zero, so only the track id follows and no optional tfhd fields; the
			// atom totals 16 bytes.
			offset = startAtom(buffer, offset, context);
			int startOffset = offset;

			// version.flags : 0 uint32
			buffer[offset++] = 0;
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;

			// track id . uint32
			BufferUtils.intToByteArray(media.trackId, buffer, offset, 4);
			offset += 4;

			stopAtom(buffer, offset, context, Base64.lastIndexOf("", -35 - 34), startOffset);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.equals(19 - -32, "") + e.toString());
		}
		return offset;
	}

	/**
	 * The empty sample-table atoms, this one and the three like it below, carry only version/flags
	 * and zeroed counts: 16 bytes each, except the sample-size one, which has an extra field and
	 * totals 20.
	 */
	public static int getSTTSEmpty(SmoothStreamingFragmentWriterMedia media)
	{
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
	}

	public static int writeAtomSTTSEmpty(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			offset = startAtom(buffer, offset, context);
			int startOffset = offset;

			// version.flags : 0 uint32
			buffer[offset++] = 0;
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;

			// entry count
			BufferUtils.intToByteArray(0, buffer, offset, 4);
			offset += 4;

			stopAtom(buffer, offset, context, FileChunk.equals(36 + 42, ""), startOffset);
		}
		catch (Exception e)
		{
			System.out.println(Base64.lastIndexOf("", 1314 / 214) + e.toString());
		}
		return offset;
	}

	public static int getSTSCEmpty(SmoothStreamingFragmentWriterMedia media)
	{
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
	}

	public static int writeAtomSTSCEmpty(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			offset = startAtom(buffer, offset, context);
			int startOffset = offset;

			// version.flags : 0 uint32
			buffer[offset++] = 0;
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;

			// entry count
			BufferUtils.intToByteArray(0, buffer, offset, 4);
			offset += 4;

			stopAtom(buffer, offset, context, FileChunk.equals(-36 - -28, ""), startOffset);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.equals(1159 / 249, "") + e.toString());
		}
		return offset;
	}

	/**
	 * One 4-byte field more than the other empty tables: both the sample size and the sample count
	 * are written as zero.
	 */
	public static int getSTSZEmpty(SmoothStreamingFragmentWriterMedia media)
	{
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4 + 4;
	}

	/**
	 * Writes the zero default size and the zero sample count as the two 4-byte fields that
	 * getSTSZEmpty counts.
	 */
	public static int writeAtomSTSZEmpty(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			offset = startAtom(buffer, offset, context);
			int startOffset = offset;

			// version.flags : 0 uint32
			buffer[offset++] = 0;
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;

			// samples
			BufferUtils.intToByteArray(0, buffer, offset, 4);
			offset += 4;

			// size
			BufferUtils.intToByteArray(0, buffer, offset, 4);
			offset += 4;

			stopAtom(buffer, offset, context, Base64.lastIndexOf("", 77 + 122), startOffset);
		}
		catch (Exception e)
		{
			System.out.println(Base64.lastIndexOf("", 110 - 109) + e.toString());
		}
		return offset;
	}

	public static int getSTCOEmpty(SmoothStreamingFragmentWriterMedia media)
	{
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
	}

	/**
	 * Same shape as writeAtomSTTSEmpty: version/flags and a zero entry count under its own type
	 * string.
	 */
	public static int writeAtomSTCOEmpty(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			offset = startAtom(buffer, offset, context);
			int startOffset = offset;

			// version.flags : 0 uint32
			buffer[offset++] = 0;
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;

			// entry count
			BufferUtils.intToByteArray(0, buffer, offset, 4);
			offset += 4;

			stopAtom(buffer, offset, context, Base64.lastIndexOf("", 73 - 1), startOffset);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.equals(43 * 47, "") + e.toString());
		}
		return offset;
	}

	public static int getIODSSize(SmoothStreamingFragmentWriterMedia media)
	{
		// 8 header + 4 version/flags + a descriptor with tag 16 and a 7-byte payload, whose length
		// fits in one byte, so the descriptor header is 2 bytes and the total is 21.
		int size = ATOMHEADERSIZE + VERSIONFLAGSSIZE;

		int objectDescriptorSize = 7;
		int objectSize = getDescriptorHeaderSize(16, objectDescriptorSize) + objectDescriptorSize;
		size += objectSize;

		return size;
	}

	public static int writeAtomIODS(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			offset = startAtom(buffer, offset, context);
			int startOffset = offset;

			// version.flags : 0 uint32
			buffer[offset++] = 0;
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;

			// initial object descriptor header
			int objectDescriptorSize = 7;
			// Length 7 covers the 2 id/flags bytes and the 5 profile bytes written below.
			offset = writeDescriptorHeader(buffer, offset, 16, objectDescriptorSize);

			// object descriptor id, flags and reserved bits
			BufferUtils.intToByteArray(0x4F, buffer, offset, 2);
			offset += 2;

			// OD profile
			buffer[offset++] = (byte) 0xFF;
			// scene profile
			buffer[offset++] = (byte) 0xFF;
			// audio profile
			buffer[offset++] = (byte) (media.trackType == 8 ? 0xFE : 0xFF);
			// visual profile
			buffer[offset++] = (byte) (media.trackType == 9 ? 0xFE : 0xFF);
			// graphics profile
			buffer[offset++] = (byte) 0xFF;

			stopAtom(buffer, offset, context, FileChunk.equals(37 * 51, ""), startOffset);
		}
		catch (Exception e)
		{
			System.out.println(Base64.lastIndexOf("", 43 * 21) + e.toString());
		}
		return offset;
	}

	/**
	 * Totals 32 bytes: the header plus six 4-byte fields, as writeAtomTREX writes.
	 */
	public static int getTREXSize(SmoothStreamingFragmentWriterMedia media)
	{
		int size = 0;
		size += ATOMHEADERSIZE;
		size += 4; // version/flags : 0 int32
		size += 4; // track id int32
		size += 4; // sample description index : 1 int32
		size += 4; // duration : 1 int32
		size += 4; // size : 1 int32
		size += 4; // flags int32
		return size;
	}

	/**
	 * The defaults written are description index 1, duration 1, size 1 and a flags value chosen by
	 * trackType, so a fragment's trun must carry its own per-sample values to override them.
	 */
	public static int writeAtomTREX(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			offset = startAtom(buffer, offset, context);
			int startOffset = offset;

			// version.flags : 0 uint32
			buffer[offset++] = 0;
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;

			// track id
			BufferUtils.intToByteArray(media.trackId, buffer, offset, 4);
			offset += 4;

			// description index
			BufferUtils.intToByteArray(1, buffer, offset, 4);
			offset += 4;

			// default duration
			BufferUtils.intToByteArray(1, buffer, offset, 4);
			offset += 4;

			// default size
			BufferUtils.intToByteArray(1, buffer, offset, 4);
			offset += 4;

			// default flags
			BufferUtils.intToByteArray((media.trackType == 9) ? 0x1010000 : 0x2000000, buffer, offset, 4);
			offset += 4;

			stopAtom(buffer, offset, context, FileChunk.equals(72 + 57, ""), startOffset);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.equals(104 - 31, "") + e.toString());
		}
		return offset;
	}

	/**
	 * Mirrors writeAtomTRUNDASH: 16 fixed bytes, 4 for each per-run field whose bit is set, and 4
	 * times the sample count for each per-sample field whose bit is set. Bits outside the six
	 * masks add nothing.
	 */
	public static int getTRUNSize(SmoothStreamingFragmentWriterMedia media)
	{
		int size = 0;
		size += ATOMHEADERSIZE;
		size += 4; // version<1>/flags<3> : 0 int32
		size += 4; // sample count : 0 int32

		int sampleFlags = media.trunFlags;
		if ((sampleFlags & MP4_TRUN_DATA_OFFSET) == MP4_TRUN_DATA_OFFSET)
			size += 4;

		if ((sampleFlags & MP4_TRUN_FIRST_FLAGS) == MP4_TRUN_FIRST_FLAGS)
			size += 4;

		int packetCount = media.packets.size();
		if ((sampleFlags & MP4_TRUN_SAMPLE_DURATION) == MP4_TRUN_SAMPLE_DURATION)
			size += 4 * packetCount;

		if ((sampleFlags & MP4_TRUN_SAMPLE_SIZE) == MP4_TRUN_SAMPLE_SIZE)
			size += 4 * packetCount;

		if ((sampleFlags & MP4_TRUN_SAMPLE_FLAGS) == MP4_TRUN_SAMPLE_FLAGS)
			size += 4 * packetCount;

		if ((sampleFlags & MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4_TRUN_SAMPLE_TIME_OFFSET)
			size += 4 * packetCount;

		return size;
	}

	public static int getMVHDSize(SmoothStreamingFragmentWriterMedia media)
	{
		// Version 0 totals 108 bytes; version 1 totals 120, because the two dates grow by 8 and
		// the duration by 4.
		int size = ATOMHEADERSIZE + VERSIONFLAGSSIZE;
		size += (media.mvhdVersion > 0 ? 16 : 8); // [64/32]bit create and modify dates
		size += 4; // timescale : 0 uint32
		size += (media.mvhdVersion > 0 ? 8 : 4); // [64/32]bit duration : 0 uint32
		size += 4; // rate : 0x00010000 == 100%   uint32
		size += 2; // volume : 0x0100 == 100%  uint16
		size += 2; // reserved  uint16
		size += 4; // reserved  uint32
		size += 4; // reserved  uint32
		size += 9 * 4; // matrix uint32[9]
		size += 6 * 4; // predefined uint32[6]
		size += 4; // next track id uint32
		return size;
	}

	public static int writeAtomMVHD(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			offset = startAtom(buffer, offset, context);
			int startOffset = offset;

			// version.flags : 0 uint32
			buffer[offset++] = (byte) media.mvhdVersion/* version */;
			BufferUtils.intToByteArray(0, buffer, offset, 3); // flags
			offset += 3;

			// create and modify time
			if (media.mvhdVersion > 0)
			{
				// createTime fills both the creation field and the modification field.
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 8);
				offset += 8;
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 8);
				offset += 8;
			}
			else
			{
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 4);
				offset += 4;
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 4);
				offset += 4;
			}

			// timescale
			BufferUtils.longToByteArray(media.timescale, buffer, offset, 4);
			offset += 4;

			// duration
			if (media.mvhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.duration, buffer, offset, 8);
				offset += 8;
			}
			else
			{
				BufferUtils.longToByteArray(media.duration, buffer, offset, 4);
				offset += 4;
			}

			// rate - 0x00010000 == 100%
			BufferUtils.longToByteArray(0x00010000, buffer, offset, 4);
			offset += 4;

			// volume - 0x0100 == 100%
			BufferUtils.longToByteArray(0x0100, buffer, offset, 2);
			offset += 2;

			// reserved
			BufferUtils.longToByteArray(0, buffer, offset, 2);
			offset += 2;

			// reserved
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset += 4;

			// reserved
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset += 4;

			// matrix (identity, 16.16 and 2.30 fixed point)

			// a b u
			BufferUtils.longToByteArray(0x10000, buffer, offset, 4); // a - 1.0
			offset += 4;
			BufferUtils.longToByteArray(0x0, buffer, offset, 4); // b - 0.0
			offset += 4;
			BufferUtils.longToByteArray(0x0, buffer, offset, 4); // u - 0
			offset += 4;
			// c d v
			BufferUtils.longToByteArray(0x0, buffer, offset, 4); // c - 0.0
			offset += 4;
			BufferUtils.longToByteArray(0x10000, buffer, offset, 4); // d - 1.0
			offset += 4;
			BufferUtils.longToByteArray(0x0, buffer, offset, 4); // v - 0
			offset += 4;
			// x y w
			BufferUtils.longToByteArray(0x0, buffer, offset, 4); // x - 0
			offset += 4;
			BufferUtils.longToByteArray(0x0, buffer, offset, 4); // y - 0
			offset += 4;
			BufferUtils.longToByteArray(0x40000000, buffer, offset, 4); // w - 1.0
			offset += 4;

			// preview time
			BufferUtils.longToByteArray(0x0, buffer, offset, 4);
			offset += 4;

			// preview length
			BufferUtils.longToByteArray(0x0, buffer, offset, 4);
			offset += 4;

			// poster time
			BufferUtils.longToByteArray(0x0, buffer, offset, 4);
			offset += 4;

			// selection time
			BufferUtils.longToByteArray(0x0, buffer, offset, 4);
			offset += 4;

			// selection duration
			BufferUtils.longToByteArray(0x0, buffer, offset, 4);
			offset += 4;

			// current time
			BufferUtils.longToByteArray(0x0, buffer, offset, 4);
			offset += 4;

			// next track id
			BufferUtils.longToByteArray(media.trackId, buffer, offset, 4);
			offset += 4;

			stopAtom(buffer, offset, context, FileChunk.equals(55 - 36, ""), startOffset);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.equals(-41 - -21, "") + e.toString());
		}
		return offset;
	}

	public static int getTKHDSize(SmoothStreamingFragmentWriterMedia media)
	{
		// Version 0 totals 92 bytes and version 1 totals 104, as the dates grow by 8 and the
		// duration by 4.
		int size = ATOMHEADERSIZE + VERSIONFLAGSSIZE;
		size += (media.mvhdVersion > 0 ? 16 : 8); // [64/32]bit create and modify dates
		size += 4; // track id uint32
		size += 4; // reserved uint32
		size += (media.mvhdVersion > 0 ? 8 : 4); // [64/32]bit duration : 0 uint32
		size += 4; // reserved uint32
		size += 4; // reserved uint32
		size += 4; // reserved uint32
		size += 2; // volume uint16
		size += 2; // reserved uint16
		size += 9 * 4; // matrix uint32[9]
		size += 4; // width uint32
		size += 4; // height uint32
		return size;
	}

	public static int writeAtomTKHD(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			offset = startAtom(buffer, offset, context);
			int startOffset = offset;

			// version.flags : 0 uint32
			buffer[offset++] = (byte) media.tkhdVersion/* version */;
			// The flags start at 1 and become 7 (1 | 2 | 4) when trackType is 8 or 9.
			int tkhdflags = 1;
			if (media.trackType == 9 || media.trackType == 8)
				tkhdflags |= 2 | 4;
			BufferUtils.intToByteArray(tkhdflags, buffer, offset, 3); // flags
			offset += 3;

			if (media.tkhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 8);
				offset += 8;
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 8);
				offset += 8;
			}
			else
			{
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 4);
				offset += 4;
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 4);
				offset += 4;
			}

			// track id
			BufferUtils.longToByteArray(media.trackId, buffer, offset, 4);
			offset += 4;

			// reserved
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset += 4;

			// duration
			if (media.tkhdVersion > 0)
			{
				// The track header uses media.trackDuration, not the movie-level duration written
				// by writeAtomMVHD.
				BufferUtils.longToByteArray(media.trackDuration, buffer, offset, 8);
				offset += 8;
			}
			else
			{
				BufferUtils.longToByteArray(media.trackDuration, buffer, offset, 4);
				offset += 4;
			}

			// reserved
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset += 4;

			// reserved
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset += 4;

			// reserved
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset += 4;

			// volume - 0x0100 == 100%
			BufferUtils.longToByteArray(0x0100, buffer, offset, 2);
			offset += 2;

			// reserved
			BufferUtils.longToByteArray(0, buffer, offset, 2);
			offset += 2;

			// a b u
			BufferUtils.longToByteArray(0x10000, buffer, offset, 4); // a - 1.0
			offset += 4;
			BufferUtils.longToByteArray(0x0, buffer, offset, 4); // b - 0.0
			offset += 4;
			BufferUtils.longToByteArray(0x0, buffer, offset, 4); // u - 0
			offset += 4;
			// c d v
			BufferUtils.longToByteArray(0x0, buffer, offset, 4); // c - 0.0
			offset += 4;
			BufferUtils.longToByteArray(0x10000, buffer, offset, 4); // d - 1.0
			offset += 4;
			BufferUtils.longToByteArray(0x0, buffer, offset, 4); // v - 0
			offset += 4;
			// x y w
			BufferUtils.longToByteArray(0x0, buffer, offset, 4); // x - 0
			offset += 4;
			BufferUtils.longToByteArray(0x0, buffer, offset, 4); // y - 0
			offset += 4;
			BufferUtils.longToByteArray(0x40000000, buffer, offset, 4); // w - 1.0
			offset += 4;

			if (media.trackType == 9)
			{
				// Width and height are stored as 16.16 fixed point by shifting left 16, so a width
				// of 1280 becomes 0x05000000; other track types write zero for both.
				BufferUtils.longToByteArray(media.trackWidth << 16, buffer, offset, 4);
				offset += 4;

				BufferUtils.longToByteArray(media.trackHeight << 16, buffer, offset, 4);
				offset += 4;
			}
			else
			{
				BufferUtils.longToByteArray(0x0, buffer, offset, 4); // width - 0
				offset += 4;
				BufferUtils.longToByteArray(0x0, buffer, offset, 4); // height - 0
				offset += 4;
			}
			stopAtom(buffer, offset, context, FileChunk.equals(49 * 25, ""), startOffset);
		}
		catch (Exception e)
		{
			System.out.println(Base64.lastIndexOf("", 47 * 33) + e.toString());
		}
		return offset;
	}

	/* media header mdhd */
	public static int getMDHDSize(SmoothStreamingFragmentWriterMedia media)
	{
		// Version 0 totals 32 bytes and version 1 totals 44.
		int writeUUID = ATOMHEADERSIZE + VERSIONFLAGSSIZE;
		writeUUID += (media.mvhdVersion > 0 ? 16 : 8); // [64/32]bit create and
														// modify dates
		writeUUID += 4; // timescale uint32
		writeUUID += (media.mvhdVersion > 0 ? 8 : 4); // [64/32]bit duration : 0
														// uint32
		writeUUID += 2 + 2; // language uint16 + predefined uint16
		return writeUUID;
	}

	public static int writeAtomMDHD(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			offset = startAtom(buffer, offset, context);
			int startOffset = offset;

			// version.flags : 0 uint32
			buffer[offset++] = (byte) media.mdhdVersion/* version */;
			BufferUtils.intToByteArray(0, buffer, offset, 3); // flags
			offset += 3;

			if (media.mdhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 8);
				offset += 8;
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 8);
				offset += 8;
			}
			else
			{
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 4);
				offset += 4;
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 4);
				offset += 4;
			}

			// timescale
			BufferUtils.longToByteArray(media.trackTimescale, buffer, offset, 4);
			offset += 4;

			// duration
			if (media.mdhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.trackDuration, buffer, offset, 8);
				offset += 8;
			}
			else
			{
				BufferUtils.longToByteArray(media.trackDuration, buffer, offset, 4);
				offset += 4;
			}

			// language
			int language = 5575; // English - 5 << 10 | 14 << 5 | 7;
			BufferUtils.longToByteArray(language, buffer, offset, 2);
			offset += 2;

			// predefined
			BufferUtils.longToByteArray(0x0, buffer, offset, 2);
			offset += 2;

			stopAtom(buffer, offset, context, Base64.lastIndexOf("", 61 - 31), startOffset);
		}
		catch (Exception e)
		{
			System.out.println(Base64.lastIndexOf("", 77 + 57) + e.toString());
		}
		return offset;
	}

	public static int getHDLRSize(SmoothStreamingFragmentWriterMedia media)
	{
		// The handler type is counted as 4 bytes, and the component name is counted with one extra
		// byte for the zero terminator the writer appends. Example: a 12-byte name gives 32 + 13 =
		// 45.
		int size = ATOMHEADERSIZE + VERSIONFLAGSSIZE;
		size += 4; // predefined
		size += 4; // handler type
		size += 4; // reserved
		size += 4; // reserved
		size += 4; // reserved
		size += media.componentName.getBytes().length + 1;
		return size;
	}

	public static int writeAtomHDLR(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			offset = startAtom(buffer, offset, context);
			int startOffset = offset;

			// version.flags : 0 uint32
			buffer[offset++] = (byte) 0/* version */;
			BufferUtils.intToByteArray(0, buffer, offset, 3); // flags
			offset += 3;

			// predefined (0)
			BufferUtils.intToByteArray(0, buffer, offset, 4);
			offset += 4;

			// handler type
			byte[] hdlrBytes = null;
			// trackType 8 and 9 each pick their own handler string; any other value takes the
			// default.
			switch (media.trackType)
			{
				case 8:
					hdlrBytes = FileChunk.equals(9 - -54, "").getBytes();
					break;
				case 9:
					hdlrBytes = Base64.lastIndexOf("", -47 - -28).getBytes();
					break;
				default:
					hdlrBytes = Base64.lastIndexOf("", -38 - -48).getBytes();
					break;
			}
			System.arraycopy(hdlrBytes, 0, buffer, offset, hdlrBytes.length);
			offset += hdlrBytes.length;

			// reserved
			BufferUtils.intToByteArray(0, buffer, offset, 4);
			offset += 4;

			// reserved
			BufferUtils.intToByteArray(0, buffer, offset, 4);
			offset += 4;

			// reserved
			BufferUtils.intToByteArray(0, buffer, offset, 4);
			offset += 4;

			byte[] componentNameBytes = media.componentName.getBytes();
			System.arraycopy(componentNameBytes, 0, buffer, offset, componentNameBytes.length);
			offset += componentNameBytes.length;

			// The zero terminator after the name, counted by the +1 in getHDLRSize.
			buffer[offset++] = 0;
			stopAtom(buffer, offset, context, FileChunk.equals(-1 - -7, ""), startOffset);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.equals(59 * 3, "") + e.toString());
		}
		return offset;
	}

	public static int getVMHDSize(SmoothStreamingFragmentWriterMedia media)
	{
		// Totals 20 bytes: the version/flags and four 2-byte fields, all zero apart from flags 1.
		int size = ATOMHEADERSIZE + VERSIONFLAGSSIZE;
		size += 2; // reserved uint16
		size += 2; // reserved uint16
		size += 2; // reserved uint16
		size += 2; // reserved uint16
		return size;
	}

	public static int writeAtomVMHD(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			offset = startAtom(buffer, offset, context);
			int startOffset = offset;

			// version.flags : 0 uint32
			buffer[offset++] = (byte) 0/* version */;
			BufferUtils.intToByteArray(1, buffer, offset, 3); // flags
			offset += 3;

			BufferUtils.intToByteArray(0, buffer, offset, 2);
			offset += 2;
			BufferUtils.intToByteArray(0, buffer, offset, 2);
			offset += 2;
			BufferUtils.intToByteArray(0, buffer, offset, 2);
			offset += 2;
			BufferUtils.intToByteArray(0, buffer, offset, 2);
			offset += 2;

			stopAtom(buffer, offset, context, Base64.lastIndexOf("", 17 - 51), startOffset);
		}
		catch (Exception e)
		{
			System.out.println(Base64.lastIndexOf("", 802 / 186) + e.toString());
		}
		return offset;
	}

	public static int getSMHDSize(SmoothStreamingFragmentWriterMedia media)
	{
		// Totals 16 bytes: the version/flags and two zeroed 2-byte fields.
		int size = ATOMHEADERSIZE + VERSIONFLAGSSIZE;
		size += 2; // balance uint16
		size += 2; // reserved uint16
		return size;
	}

	public static int writeAtomSMHD(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			offset = startAtom(buffer, offset, context);
			int startOffset = offset;

			// version.flags : 0 uint32
			buffer[offset++] = (byte) 0/* version */;
			BufferUtils.intToByteArray(0, buffer, offset, 3); // flags
			offset += 3;
			BufferUtils.intToByteArray(0, buffer, offset, 2);
			offset += 2;
			BufferUtils.intToByteArray(0, buffer, offset, 2);
			offset += 2;

			stopAtom(buffer, offset, context, Base64.lastIndexOf("", 30 + 88), startOffset);
		}
		catch (Exception e)
		{
			System.out.println(Base64.lastIndexOf("", 400 / 80) + e.toString());
		}
		return offset;
	}

	public static int getDREFSize(SmoothStreamingFragmentWriterMedia media)
	{
		// Totals 28 bytes: 12 for this atom's header and version/flags, 4 for the entry count, and
		// 12 for the one child entry, which has no payload beyond its version/flags.
		int size = ATOMHEADERSIZE + VERSIONFLAGSSIZE; // version/flags
		size += 4; // entries

		size += ATOMHEADERSIZE + VERSIONFLAGSSIZE; // child
		return size;
	}

	public static int writeAtomDREF(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			offset = startAtom(buffer, offset, context);
			int startOffset = offset;

			// version.flags : 0 uint32
			buffer[offset++] = (byte) 0/* version */;
			BufferUtils.intToByteArray(0, buffer, offset, 3); // flags
			offset += 3;

			// entries
			BufferUtils.intToByteArray(1, buffer, offset, 4);
			offset += 4;

			// child entry
			offset = startAtom(buffer, offset, context);
			int dref2StartOffset = offset;

			buffer[offset++] = (byte) 0/* version */;
			BufferUtils.intToByteArray(0x000001, buffer, offset, 3); // flags
			offset += 3;

			stopAtom(buffer, offset, context, FileChunk.equals(85 + 99, ""), dref2StartOffset);

			stopAtom(buffer, offset, context, FileChunk.equals(110 + 120, ""), startOffset);
		}
		catch (Exception e)
		{
			System.out.println(Base64.lastIndexOf("", 54 + 71) + e.toString());
		}

		return offset;
	}

	// size of a descriptor: tag byte + size bytes (7 bits each) + payload
	static int getDescriptorSize(int objectSize)
	{
		int objSizeByteCount = 1;
		// Counts the 7-bit groups needed for the length: 7 >> 7 is 0, so one byte and 1 + 1 + 7 =
		// 9; for 200, 200 >> 7 is 1, so a second byte is added, and 200 >> 14 is 0, giving 1 + 2 +
		// 200 = 203. A size of 0 also takes one byte.
		while ((objectSize >> 7 * objSizeByteCount) > 0)
		{
			objSizeByteCount++;
		}
		return 1 + objSizeByteCount + objectSize;
	}

	static int getDescriptorHeaderSize(int descriptorType, int objectDescriptorSize)
	{
		int descriptorHeaderSize = 2; // tag + one size byte
		try
		{
			// The number of length bytes beyond the first: 9 - 7 - 2 = 0 for size 7 (header 2),
			// and 203 - 200 - 2 = 1 for size 200 (header 3).
			int objSizeByteCount = getDescriptorSize(objectDescriptorSize) - objectDescriptorSize - 2;
			while (objSizeByteCount > 0)
			{
				descriptorHeaderSize++;
				objSizeByteCount--;
			}
		}
		catch (Exception e)
		{
			// Unlike the atom writers, the descriptor helpers report errors through the logger
			// obtained for QTWriterUtils instead of printing.
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf("", 478 / 72) + e.toString());
		}
		return descriptorHeaderSize;

	}

	static int writeDescriptorHeader(byte[] buffer, int offset, int descriptorType, int objectDescriptorSize)
	{
		try
		{
			// Uses the same extra-byte count as getDescriptorHeaderSize, so the written header
			// length matches the predicted one.
			int objSizeByteCount = getDescriptorSize(objectDescriptorSize) - objectDescriptorSize - 2;
			buffer[offset++] = (byte) descriptorType; // descriptor tag
			while (objSizeByteCount > 0)
			{
				// Each leading byte carries a higher 7-bit group with the top bit set to mark that
				// more follow, and the last byte holds the low 7 bits without it. For 200 the
				// bytes after the tag are 0x81 and then 0x48 (1 × 128 + 72).
				buffer[offset++] = (byte) (0x80 | (objectDescriptorSize >> 7 * objSizeByteCount));
				objSizeByteCount--;
			}
			buffer[offset++] = (byte) (objectDescriptorSize & 0x7F);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf("", 968 / 153) + e.toString());
		}
		return offset;
	}

	public static int getSTSDSize(SmoothStreamingFragmentWriterMedia media)
	{
		// Mirrors the three branches of writeAtomSTSD; any other trackType and trackCodec pair
		// gives just these 16 bytes, matching the zero entry count written there.
		int size = ATOMHEADERSIZE + VERSIONFLAGSSIZE;
		size += 4; // entries

		if (media.trackType == 9 && media.trackCodec == 7)
		{
			int h264Size = 0;

			// video
			h264Size += ATOMHEADERSIZE;
			// 78 is the fixed payload of the visual sample entry, from the reserved fields through
			// the palette value; the avcC child adds its 8-byte header plus trackAVCCBytes only
			// when those bytes are present.
			h264Size += 78;

			if (media.trackAVCCBytes != null)
				h264Size += ATOMHEADERSIZE + media.trackAVCCBytes.length;
			size += h264Size;
		}
		else if (media.trackType == 8 && media.trackCodec == 10)
		{

			// The audio sample entry's 8-byte header plus 28 bytes of fixed fields.
			size += 36; // audio sample description

			// audio esds size
			int audioSize = ATOMHEADERSIZE + VERSIONFLAGSSIZE;

			// DecoderConfigDescriptor + DecSpecInfo + SLConfigDescriptor

			int configSize = 0;
			if (media.trackAACConfigBytes != null)
				configSize = getDescriptorSize(media.trackAACConfigBytes.length);
			// 13 covers the object type, stream type, 3-byte buffer size and two 4-byte bitrates;
			// configSize is the whole nested decoder-specific descriptor, tag and length included.
			int decoderConfigSize = 13 + configSize;
			int decoderConfigDescrSize = getDescriptorSize(decoderConfigSize);
			int slConDescrSize = getDescriptorSize(1);

			// es header + esid + flags
			int esSize = getDescriptorHeaderSize(3, 2 + 1 + decoderConfigDescrSize + slConDescrSize) + 2 + 1;
			audioSize += esSize;

			// decoderConfig header + object type + stream type + buffer size + max bitrate + avg bitrate
			int decoderSize = getDescriptorHeaderSize(4, decoderConfigSize) + 1 + 1 + 3 + 4 + 4;
			audioSize += decoderSize;
			if (media.trackAACConfigBytes != null)
			{
				// decoderSpecific
				int decoderSpecificSize = getDescriptorHeaderSize(5, media.trackAACConfigBytes.length) + media.trackAACConfigBytes.length;
				audioSize += decoderSpecificSize;
			}

			// slConfig
			int slConfigSize = 1;
			int slConfigDescriptorSize = getDescriptorHeaderSize(6, slConfigSize) + slConfigSize;
			audioSize += slConfigDescriptorSize;

			// Continuing the example: 12 + 5 + 15 + 4 + 3 = 39 bytes for the descriptor child, so
			// the whole atom is 16 + 36 + 39 = 91.
			size += audioSize;
		}
		else if (media.trackType == 8 && media.trackCodec == 2)
		{
			size += 36; // audio sample description
		}
		return size;
	}

	/**
	 * {stsd}{version/flags : int32}{entries : int32}{element[s]}
	 * <ol>
	 * <li>write size int32
	 * <li>write version/flags int32
	 * <li>write entries for each element
	 * </ol>
	 * @param buffer data buffer
	 * @param offset current offset in buffer
	 * @param context writer context
	 * @param media track information
	 * @return updated offset
	 */
	public static int writeAtomSTSD(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			offset = startAtom(buffer, offset, context);
			int startOffset = offset;

			// version.flags : 0 uint32
			buffer[offset++] = (byte) 0/* version */;
			BufferUtils.intToByteArray(0, buffer, offset, 3); // flags
			offset += 3;

			// trackType 9 with codec 7 writes the visual entry, trackType 8 with codec 10 an audio
			// entry with a descriptor child, and trackType 8 with codec 2 an audio entry without
			// one; each of these branches writes exactly one entry.
			if (media.trackType == 9 && media.trackCodec == 7)
			{
				// entries
				int entries = 1;
				BufferUtils.intToByteArray(entries, buffer, offset, 4);
				offset += 4;
				// The entry's type string comes from this call and is applied when the entry is
				// closed below.
				String videoName = Base64.lastIndexOf("", -14 - 45);

				// write video entry for each
				for (int i = 0; i < entries; i++)
				{
					// h264 sample entry
					offset = startAtom(buffer, offset, context);
					int videoStartOffset = offset;
					{
						// reserved - 0
						BufferUtils.intToByteArray(0, buffer, offset, 4);
						offset += 4;

						// reserved - 0
						BufferUtils.intToByteArray(0, buffer, offset, 2);
						offset += 2;

						// data reference index - 1
						BufferUtils.intToByteArray(1, buffer, offset, 2);
						offset += 2;

						// version - 0
						BufferUtils.intToByteArray(0, buffer, offset, 2);
						offset += 2;

						// revision level - 0
						BufferUtils.intToByteArray(0, buffer, offset, 2);
						offset += 2;

						// vendor - 0
						BufferUtils.intToByteArray(0, buffer, offset, 4);
						offset += 4;

						BufferUtils.intToByteArray(0, buffer, offset, 4); // temporal
						offset += 4;

						BufferUtils.intToByteArray(0, buffer, offset, 4); // spatial
						offset += 4;

						// width - max with
						BufferUtils.intToByteArray(media.trackWidth, buffer, offset, 2);
						offset += 2;

						// height - max height
						BufferUtils.intToByteArray(media.trackHeight, buffer, offset, 2);
						offset += 2;

						// dpi horizontal - 0x00480000 == 72.0
						BufferUtils.intToByteArray(0x00480000/* 72.0 */, buffer, offset, 4);
						offset += 4;

						// dpi vertical - 0x00480000 == 72.0
						BufferUtils.intToByteArray(0x00480000/* 72.0 */, buffer, offset, 4);
						offset += 4;

						// data size - 0
						BufferUtils.intToByteArray(0, buffer, offset, 4);
						offset += 4;

						// # of frames - 1
						BufferUtils.intToByteArray(1, buffer, offset, 2);
						offset += 2;

						// component string - size(1) + size == 32
						byte[] componentNameBytes = media.componentName.getBytes();
						// The length byte and the name share a fixed 32-byte field: offset moves
						// 31 past the length byte whatever the name's length, so the name must be
						// at most 31 bytes, and bytes after a shorter name keep whatever the
						// buffer already held.
						buffer[offset] = (byte) (componentNameBytes.length & 0xFF);
						offset++;

						System.arraycopy(componentNameBytes, 0, buffer, offset, componentNameBytes.length);

						offset += 31;

						// write color - 24bit 0x18
						BufferUtils.intToByteArray(24, buffer, offset, 2);
						offset += 2;

						// greyscale color palette - 0xFFFF
						BufferUtils.intToByteArray(0xFFFF, buffer, offset, 2);
						offset += 2;

						// The avcC child is nested in the sample entry and closed before it, so
						// the entry's measured size includes the child.
						if (media.trackAVCCBytes != null)
						{
							// avcc
							offset = startAtom(buffer, offset, context);
							int avccStartOffset = offset;
							{
								// write the avcC
								System.arraycopy(media.trackAVCCBytes, 0, buffer, offset, media.trackAVCCBytes.length);
								offset += media.trackAVCCBytes.length;
							}
							stopAtom(buffer, offset, context, Base64.lastIndexOf("", 4 - 1), avccStartOffset);
						}
					}
					// Measures from videoStartOffset, so the size covers the fixed fields and any
					// avcC child.
					stopAtom(buffer, offset, context, videoName, videoStartOffset);
				}
			}
			else if (media.trackType == 8 && media.trackCodec == 10)
			{
				// entries
				int entries = 1;
				BufferUtils.intToByteArray(entries, buffer, offset, 4);
				offset += 4;

				String audioName = FileChunk.equals(-21 - -48, "");
				// write audio entry for each
				for (int i = 0; i < entries; i++)
				{
					// aac sample entry
					offset = startAtom(buffer, offset, context);
					int audioStartOffset = offset;
					{
						// reserved - 0
						BufferUtils.intToByteArray(0, buffer, offset, 4);
						offset += 4;

						// reserved - 0
						BufferUtils.intToByteArray(0, buffer, offset, 2);
						offset += 2;

						// data reference index - 1
						BufferUtils.intToByteArray(1, buffer, offset, 2);
						offset += 2;

						// version - 0
						BufferUtils.intToByteArray(0, buffer, offset, 2);
						offset += 2;

						// revision level - 0
						BufferUtils.intToByteArray(0, buffer, offset, 2);
						offset += 2;

						// reserved - 0
						BufferUtils.intToByteArray(0, buffer, offset, 4);
						offset += 4;

						// channels
						BufferUtils.intToByteArray(media.trackAudioChannelCount, buffer, offset, 2);
						offset += 2;

						// sample size
						BufferUtils.intToByteArray(16, buffer, offset, 2);
						offset += 2;

						// sampling rate
						BufferUtils.intToByteArray(media.trackAudioSampleRate, buffer, offset, 2);
						offset += 2;

						BufferUtils.intToByteArray(0, buffer, offset, 2);
						offset += 2;

						// timescale
						BufferUtils.longToByteArray(media.trackTimescale, buffer, offset, 2);
						offset += 2;

						BufferUtils.intToByteArray(0, buffer, offset, 2);
						offset += 2;

						// esds
						offset = startAtom(buffer, offset, context);
						int esdsStartOffset = offset;
						{
							// Four zero bytes form the version/flags of the descriptor child atom.
							BufferUtils.intToByteArray(0, buffer, offset, 4);
							offset += 4;

							// DecoderConfigDescriptor + DecSpecInfo + SLConfigDescriptor

							int configSize = 0;
							if (media.trackAACConfigBytes != null)
								configSize = getDescriptorSize(media.trackAACConfigBytes.length);

							// es - objectDescriptorSize(int32)
							int decoderConfigSize = 13 + configSize;
							int decoderConfigDescrSize = getDescriptorSize(decoderConfigSize);
							int slConDescrSize = getDescriptorSize(1);
							offset = writeDescriptorHeader(buffer, offset, 3, 2 + 1 + decoderConfigDescrSize + slConDescrSize);

							// track esid
							BufferUtils.intToByteArray(media.trackId + 1, buffer, offset, 2);
							offset += 2;

							// flags
							buffer[offset++] = 0;

							// decoderConfig - objectDescriptorSize(int32)
							offset = writeDescriptorHeader(buffer, offset, 4, decoderConfigSize);

							// object type
							buffer[offset++] = 0x40;
							// audio stream 6 bits and bit flags 2 bits
							buffer[offset++] = 0x15;
							// buffer size
							BufferUtils.intToByteArray(0x000000, buffer, offset, 3);
							offset += 3;
							// max bitrate
							BufferUtils.intToByteArray(0x000000, buffer, offset, 4);
							offset += 4;

							// average bitrate
							BufferUtils.intToByteArray(0x000000, buffer, offset, 4);
							offset += 4;

							// The decoder-specific descriptor is written only when config bytes
							// exist, matching the configSize of 0 used in decoderConfigSize
							// otherwise.
							if (media.trackAACConfigBytes != null)
							{
								// decoderSpecific - objectDescriptorSize(int32)
								configSize = media.trackAACConfigBytes.length;
								offset = writeDescriptorHeader(buffer, offset, 5, configSize);

								// write config
								System.arraycopy(media.trackAACConfigBytes, 0, buffer, offset, media.trackAACConfigBytes.length);
								offset += media.trackAACConfigBytes.length;
							}

							// slConfig
							int slConfigSize = 1;
							offset = writeDescriptorHeader(buffer, offset, 6, slConfigSize);

							// slSize
							buffer[offset++] = 2;
						}
						// The descriptor child closes first, so the enclosing audio entry's size
						// includes it.
						stopAtom(buffer, offset, context, Base64.lastIndexOf("", 29 * 5), esdsStartOffset);
					}
					stopAtom(buffer, offset, context, audioName, audioStartOffset);
				}
			}
			else if (media.trackType == 8 && media.trackCodec == 2)
			{
				// entries
				int entries = 1;
				BufferUtils.intToByteArray(entries, buffer, offset, 4);
				offset += 4;

				// Same layout as the AAC entry up to the channel count, then a zero sample size,
				// compression id and reserved field, the sample rate and two zero bytes; there is
				// no child atom, so the entry is 36 bytes.
				String audioName = Base64.lastIndexOf("", 1137 / 167);
				// write audio entry for each
				for (int i = 0; i < entries; i++)
				{
					// mp3 sample entry
					offset = startAtom(buffer, offset, context);
					int audioStartOffset = offset;
					{
						// reserved - 0
						BufferUtils.intToByteArray(0, buffer, offset, 4);
						offset += 4;

						// reserved - 0
						BufferUtils.intToByteArray(0, buffer, offset, 2);
						offset += 2;

						// data reference index - 1
						BufferUtils.intToByteArray(1, buffer, offset, 2);
						offset += 2;

						// version - 0
						BufferUtils.intToByteArray(0, buffer, offset, 2);
						offset += 2;

						// revision level - 0
						BufferUtils.intToByteArray(0, buffer, offset, 2);
						offset += 2;

						// reserved - 0
						BufferUtils.intToByteArray(0, buffer, offset, 4);
						offset += 4;

						// channels
						BufferUtils.intToByteArray(media.trackAudioChannelCount, buffer, offset, 2);
						offset += 2;

						// sample size - 0
						BufferUtils.intToByteArray(0, buffer, offset, 2);
						offset += 2;

						// compression id
						BufferUtils.intToByteArray(0, buffer, offset, 2);
						offset += 2;

						// reserved - 0
						BufferUtils.intToByteArray(0, buffer, offset, 2);
						offset += 2;

						// sampling rate
						BufferUtils.intToByteArray(media.trackAudioSampleRate, buffer, offset, 2);
						offset += 2;

						BufferUtils.intToByteArray(0, buffer, offset, 2);
						offset += 2;
					}
					stopAtom(buffer, offset, context, audioName, audioStartOffset);
				}
			}
			else
			{
				// Other combinations still produce a well-formed atom with a zero entry count, 16
				// bytes, as getSTSDSize predicts.
				BufferUtils.intToByteArray(0, buffer, offset, 4);
				offset += 4;
			}

			stopAtom(buffer, offset, context, FileChunk.equals(36 - 22, ""), startOffset);
		}
		catch (Exception e)
		{
			// On failure the partly written atom has no header and the returned offset is wherever
			// writing stopped.
			System.out.println(FileChunk.equals(-7 - 36, "") + e.toString());
		}
		return offset;
	}

	/* trun atom with the fields selected by media.trunFlags */
	public static int writeAtomTRUNDASH(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, int mdatOffset, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			offset = startAtom(buffer, offset, context);
			int startOffset = offset;
			{
				// version/flags
				buffer[offset++] = (byte) 0;
				// Version 0 takes its own byte, and the low three bytes of trunFlags become the
				// flags field.
				int sampleFlags = media.trunFlags;
				BufferUtils.intToByteArray(sampleFlags, buffer, offset, 3);
				offset += 3;

				// sample count
				int packetCount = media.packets.size();
				BufferUtils.intToByteArray(packetCount, buffer, offset, 4);
				offset += 4;

				if ((sampleFlags & MP4_TRUN_DATA_OFFSET) == MP4_TRUN_DATA_OFFSET)
				{
					// mdatOffset is written unchanged as the data offset.
					BufferUtils.intToByteArray(mdatOffset, buffer, offset, 4);
					offset += 4;
				}

				if ((sampleFlags & MP4_TRUN_FIRST_FLAGS) == MP4_TRUN_FIRST_FLAGS)
				{
					// When this bit is set, the first-sample flags are written as zero.
					BufferUtils.intToByteArray(0, buffer, offset, 4);
					offset += 4;
				}

				int totalDuration = 0;
				for (int i = 0; i < packetCount; i++)
				{
					long sampleDuration = 0;
					// The duration of sample i is the next packet's timecode minus its own, and
					// the last packet measures to media.lastTimecode. Timecodes 0, 40 and 80 with
					// lastTimecode 120 give 40 each; there is no timescaleAdjust scaling here.
					if (i == packetCount - 1)
						sampleDuration = media.lastTimecode - media.packets.get(i).getTimecode();
					else
						sampleDuration = media.packets.get(i + 1).getTimecode() - media.packets.get(i).getTimecode();

					int sampleSize = media.packets.get(i).getSize();
					long sampleCompositionTimeOffset = media.packets.get(i).getCTTS();

					// Per-sample flags are written as zero for every sample.
					int sampleFlagsValue = 0;

					totalDuration += sampleDuration;

					// Fields are written in the order duration, size, flags, composition offset,
					// and each is present only when its bit is set, as getTRUNSize counts them.
					if ((sampleFlags & MP4_TRUN_SAMPLE_DURATION) == MP4_TRUN_SAMPLE_DURATION)
					{
						BufferUtils.longToByteArray(sampleDuration, buffer, offset, 4);
						offset += 4;
					}

					if ((sampleFlags & MP4_TRUN_SAMPLE_SIZE) == MP4_TRUN_SAMPLE_SIZE)
					{
						BufferUtils.intToByteArray(sampleSize, buffer, offset, 4);
						offset += 4;
					}

					if ((sampleFlags & MP4_TRUN_SAMPLE_FLAGS) == MP4_TRUN_SAMPLE_FLAGS)
					{
						BufferUtils.intToByteArray(sampleFlagsValue, buffer, offset, 4);
						offset += 4;
					}

					if ((sampleFlags & MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4_TRUN_SAMPLE_TIME_OFFSET)
					{
						BufferUtils.longToByteArray(sampleCompositionTimeOffset, buffer, offset, 4);
						offset += 4;
					}
				}
			}
			stopAtom(buffer, offset, context, Base64.lastIndexOf("", -44 - 4), startOffset);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.equals(47 + 26, "") + e.toString());
		}
		return offset;
	}

	/* trun atom with sample duration, size and composition time offset */
	public static int writeAtomTRUN(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			offset = startAtom(buffer, offset, context);
			int startOffset = offset;
			{
				// version 0 + flags: sample duration, sample size and composition time offset present
				int flags = 0xB00;
				BufferUtils.intToByteArray(flags, buffer, offset, 4);
				offset += 4;

				// sample count
				int packetCount = media.packets.size();
				BufferUtils.intToByteArray(packetCount, buffer, offset, 4);
				offset += 4;

				int totalDuration = 0;
				for (int i = 0; i < packetCount; i++)
				{
					long sampleDuration = 0;
					// The duration runs to the next packet's timecode, or to media.lastTimecode
					// for the last packet.
					if (i == packetCount - 1)
						sampleDuration = media.lastTimecode - media.packets.get(i).getTimecode();
					else
						sampleDuration = media.packets.get(i + 1).getTimecode() - media.packets.get(i).getTimecode();
					// timescaleAdjust scales both the duration and the composition offset:
					// timecodes 0, 40, 80, lastTimecode 120 and timescaleAdjust 10000 give 400000
					// for each duration.
					sampleDuration = sampleDuration * media.timescaleAdjust;

					int sampleSize = media.packets.get(i).getSize();
					long sampleCompositionTimeOffset = media.packets.get(i).getCTTS() * media.timescaleAdjust;

					totalDuration += sampleDuration;

					// Each sample adds exactly 12 bytes, the per-sample figure in getFragmentSize.
					BufferUtils.longToByteArray(sampleDuration, buffer, offset, 4);
					offset += 4;
					BufferUtils.intToByteArray(sampleSize, buffer, offset, 4);
					offset += 4;
					BufferUtils.longToByteArray(sampleCompositionTimeOffset, buffer, offset, 4);
					offset += 4;
				}
			}
			stopAtom(buffer, offset, context, Base64.lastIndexOf("", 42 - 7), startOffset);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.equals(574 / 126, "") + e.toString());
		}
		return offset;
	}

	public static int writeAtomSDTP(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			offset = startAtom(buffer, offset, context);
			int startOffset = offset;
			{
				// version/flags
				buffer[offset++] = (byte) 0;
				BufferUtils.intToByteArray(0, buffer, offset, 3);
				offset += 3;

				// one dependency byte per sample
				int packetCount = media.packets.size();
				for (int i = 0; i < packetCount; i++)
				{
					// Packets whose frame type is 1 get 0x24 and every other packet gets 0x14, one
					// byte per packet in list order, matching the 12 + count in getFragmentSize.
					int b = (media.packets.get(i).getFrameType() == 1 /* key frame */? 0x24 : 0x14);
					BufferUtils.longToByteArray(b, buffer, offset, 1);
					offset++;
				}
			}

			stopAtom(buffer, offset, context, Base64.lastIndexOf("", -50 - 52), startOffset);
		}
		catch (Exception e)
		{
			System.out.println(Base64.lastIndexOf("", 49 + 60) + e.toString());
		}
		return offset;
	}

	public static int writeAtomPlayReadyTrackUUID(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			offset = startAtom(buffer, offset, context);
			int startOffset = offset;
			{
				// The UUID is decoded from hex text on each call, and its length sets how far
				// offset moves. A null media.playReadySampleData throws on the next access, and
				// the catch prints it, leaving the atom unfinished.
				byte[] uuidBytes = BufferUtils.decodeHexString(FileChunk.equals(28 - -40, ""));
				System.arraycopy(uuidBytes, 0, buffer, offset, uuidBytes.length);
				offset += uuidBytes.length;

				// version=0; flags: 1 = key id present, 2 = subsample encryption
				buffer[offset++] = (byte) 0;
				byte[] keyId = media.playReadySampleData.getKeyId();
				// flags is 1 when a key id is present, plus 2 when isSubSamples is true, giving a
				// value from 0 to 3.
				int flags = 0;
				if (keyId == null)
					flags = 0;
				else
					flags = 1;
				if (media.playReadySampleData.isSubSamples())
					flags += 2;
				BufferUtils.intToByteArray(flags, buffer, offset, 3);
				offset += 3;

				if (keyId != null)
				{
					int algorithmId = media.playReadySampleData.getAlgorithmId();
					int ivLen = media.playReadySampleData.getIvLen();
					// Algorithm id in 3 bytes, IV length in 1, then the key id bytes: 20 bytes for
					// a 16-byte key id, the figure getPlayReadySize assumes.
					BufferUtils.intToByteArray(algorithmId, buffer, offset, 3);
					offset += 3;
					// iv size
					BufferUtils.intToByteArray(ivLen, buffer, offset, 1);
					offset += 1;
					// key-id
					System.arraycopy(keyId, 0, buffer, offset, keyId.length);
					offset += keyId.length;
				}

				// getCount is written as the 4-byte count, separate from the data copied below.
				BufferUtils.intToByteArray(media.playReadySampleData.getCount(), buffer, offset, 4);
				offset += 4;
				// Each fragment contributes getLen bytes from its own buffer starting at
				// getOffset, copied back to back in list order; an element of another type throws
				// ClassCastException here, which the catch prints.
				for (RTPPacketFragment fragment : (List<RTPPacketFragment>) (List) media.playReadySampleData.getFragments())
				{
					System.arraycopy(fragment.getBuffer(), fragment.getOffset(), buffer, offset, fragment.getLen());
					offset += fragment.getLen();
				}

			}
			stopAtom(buffer, offset, context, FileChunk.equals(1115 / 223, ""), startOffset);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.equals(41 + 36, "") + e.toString());
		}
		return offset;
	}

	public static int writeAtomUUID(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			// Writes the duration atom and then the read-ahead atom back to back; their sizes, 44
			// and 29 plus 16 per entry, are what getFragmentSize adds when media.writeUUID is set.
			offset = writeAtomUUIDDuration(buffer, offset, context, media);
			offset = writeAtomUUIDReadAhead(buffer, offset, context, media);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.equals(47 * 13, "") + e.toString());
		}
		return offset;
	}

	public static int writeAtomUUIDDuration(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			offset = startAtom(buffer, offset, context);
			int startOffset = offset;
			{
				// uuid
				byte[] uuidBytes = BufferUtils.decodeHexString(Base64.lastIndexOf("", 7 * 37));
				System.arraycopy(uuidBytes, 0, buffer, offset, uuidBytes.length);
				offset += uuidBytes.length;

				// The version byte is 1 and both values below use 8 bytes.
				buffer[offset++] = (byte) 1; // version

				BufferUtils.intToByteArray(0, buffer, offset, 3); // flags
				offset += 3;

				// startTimecode and duration are written as given, with no timescaleAdjust.
				BufferUtils.longToByteArray(media.startTimecode, buffer, offset, 8);
				offset += 8; // start time
				BufferUtils.longToByteArray(media.duration, buffer, offset, 8);
				offset += 8; // duration
			}
			stopAtom(buffer, offset, context, Base64.lastIndexOf("", 41 * 53), startOffset);
		}
		catch (Exception e)
		{
			System.out.println(Base64.lastIndexOf("", 664 / 130) + e.toString());
		}
		return offset;
	}

	public static int writeAtomUUIDReadAhead(byte[] buffer, int offset, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			offset = startAtom(buffer, offset, context);
			int startOffset = offset;
			{
				// uuid
				System.arraycopy(READ_AHEAD_GUID_BYTES, 0, buffer, offset, READ_AHEAD_GUID_BYTES.length);
				offset += READ_AHEAD_GUID_BYTES.length;

				buffer[offset++] = (byte) 1; // version

				BufferUtils.intToByteArray(0, buffer, offset, 3); // flags
				offset += 3;

				// The count goes into one byte; readAheadDurations alone sets it, so
				// readAheadStartTimes must have at least as many entries.
				int readAheadCount = media.readAheadDurations.length;

				BufferUtils.intToByteArray(readAheadCount, buffer, offset, 1);
				offset += 1; // count

				for (int i = 0; i < readAheadCount; i++)
				{
					// Each entry is an 8-byte start time and an 8-byte duration, the 16 bytes per
					// entry counted in getFragmentSize.
					BufferUtils.longToByteArray(media.readAheadStartTimes[i], buffer, offset, 8);
					offset += 8; // start time

					BufferUtils.longToByteArray(media.readAheadDurations[i], buffer, offset, 8);
					offset += 8; // duration
				}
			}
			stopAtom(buffer, offset, context, FileChunk.equals(56 + 22, ""), startOffset);
		}
		catch (Exception e)
		{
			System.out.println(Base64.lastIndexOf("", -27 - 41) + e.toString());
		}
		return offset;
	}

}
