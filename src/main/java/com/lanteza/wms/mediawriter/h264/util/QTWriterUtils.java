package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.io.RandomAccessFile;

/**
 * Holds only static helpers and constants with no instance state; all state lives in
 * QTWriterContext and its tracks.
 */
public class QTWriterUtils
{
	/**
	 * Pass selectors for the loadForAppendParse methods: OPEN is used by loadForAppend before
	 * writing resumes, CLOSE by flushForAppend, and each table branch acts in only one of the two
	 * passes.
	 */
	public final static int PARSETEMP_OPEN = 0;
	public final static int PARSETEMP_CLOSE = 1;
	
	/**
	 * Slice size in bytes (49152) for copying the old movie atom into the temp file in
	 * loadForAppend.
	 */
	public final static int MOOVCOPYBUFFERSIZE = 4096 * 12;
	
	/**
	 * Closes an atom opened by startAtom: startLoc is the payload start returned there, and the
	 * file pointer must sit at the payload end. The header is written in place and the pointer
	 * always ends back at the payload end, so later atoms continue right after it. atomType needs
	 * at least 4 bytes because exactly 4 are copied. Failures are logged and leave the zero
	 * placeholder in the file.
	 */
	public static void stopAtom(RandomAccessFile outfile, QTWriterContext context, String atomType, long startLoc)
	{
		try
		{
			long stopLoc = outfile.getFilePointer();
			// Payload length only; the 8-byte header is added next. Example: startLoc 100 and a
			// pointer at 120 give atomSize 20 and a stored size of 28.
			long atomSize = stopLoc - startLoc;
			byte[] buffer = context.getWorkBuffer();
			long tmpAtomSize = atomSize + 8;
			// The size no longer fits the 32-bit field, so a 16-byte header is needed; there is no
			// room to widen it in place, so the 8 bytes just before the placeholder are borrowed.
			if (tmpAtomSize > 0xFFFFFFFFL)
			{
				// This is startLoc - 12, the type field of an 8-byte atom that ends exactly where
				// the placeholder begins, such as the empty atom writeNewFileHeader writes before
				// the media data atom.
				outfile.seek(stopLoc - atomSize - 8 - 8 + 4);
				byte[] atomBytes = new byte[4];
				outfile.read(atomBytes, 0, 4);
				
				// Fallback type, kept if the byte conversion below throws; that failure is
				// ignored.
				String startAtomString = FileChunk.equals(11 - -42, "");
				try
				{
					// Decodes the four borrowed bytes with the charset named by the second
					// argument.
					startAtomString = new String(atomBytes, Base64.lastIndexOf("", 63 * 21));
				}
				catch (Exception e)
				{
					
				}
				
				// After the 4-byte read the pointer is at startLoc - 8; stepping back 8 more
				// reaches startLoc - 16, where the borrowed atom starts.
				outfile.seek(outfile.getFilePointer() - 8);
				// Only a neighbour of one of the two accepted types may be overwritten; any other
				// neighbour stays intact and this atom keeps its zero size.
				if (startAtomString.equals(FileChunk.equals(51 * 17, "")) || startAtomString.equals(Base64.lastIndexOf("", 339 / 90)))
				{
					// in case this changes, set size to 1 and write the long size after the atom name
					tmpAtomSize = 1L;
					BufferUtils.intToByteArray((int)tmpAtomSize, buffer, 0, 4);
					System.arraycopy(atomType.getBytes(), 0, buffer, 4, 4);
					// The extended size counts the 16-byte header plus the payload; the header now
					// starts 8 bytes earlier, so it still ends at startLoc.
					BufferUtils.longToByteArray(16 + atomSize, buffer, 8, 8);
					outfile.write(buffer, 0, 4 + 4 + 8);
					// After the 16 header bytes the pointer is at startLoc, so this lands back on
					// stopLoc.
					outfile.seek(outfile.getFilePointer() + atomSize);
				}
				else
				{
					// Starting from startLoc - 16, skipping 16 header bytes plus the payload also
					// returns to stopLoc, with the placeholder left as zeros.
					outfile.seek(outfile.getFilePointer() + atomSize + 16);
					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.equals(33 * 7, "") + context.getOutPath() + Base64.lastIndexOf("", 800 / 197) + startAtomString);
				}
			}
			else
			{
				// fits in 32 bits so use old atom sizes
				outfile.seek(stopLoc - atomSize - 8);
				// The int cast keeps the low 32 bits, which hold the whole value in this branch,
				// even above 0x7FFFFFFF.
				BufferUtils.intToByteArray((int)tmpAtomSize, buffer, 0, 4);
				System.arraycopy(atomType.getBytes(), 0, buffer, 4, 4);
				outfile.write(buffer, 0, 4 + 4);
				// After the 8 header bytes the pointer is at startLoc, so this returns to stopLoc.
				outfile.seek(outfile.getFilePointer() + atomSize);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.equals(-57 - -22, "") + context.getOutPath() + Base64.lastIndexOf("", 78 + 38) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Writes an 8-byte zero placeholder for size and type and returns the position after it, which
	 * is the payload start stopAtom later needs. On a write failure it logs and returns 0.
	 */
	public static long startAtom(RandomAccessFile outfile, QTWriterContext context)
	{
		long startLoc = 0L;

		try
		{
			// Size and type bytes are all zero, so an atom that is never closed reads as size 0.
			outfile.writeLong(0L);
			startLoc = outfile.getFilePointer();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf("", 41 - 35) + context.getOutPath() + Base64.lastIndexOf("", 374 / 59) + e.toString());
			e.printStackTrace();
		}

		return startLoc;
	}

	/**
	 * Writes a leading atom whose payload is the major brand bytes, a 4-byte brand version, then
	 * each compatible brand's bytes with no separator. Each brand string therefore has to supply
	 * its own 4 bytes.
	 */
	public static void writeAtomFTYP(RandomAccessFile outfile, QTWriterContext context)
	{
		try
		{
			long startLoc = startAtom(outfile, context);
			outfile.write(context.getMajorBrand().getBytes());
			outfile.write(BufferUtils.intToByteArray(context.getMajorBrandVersion()));
			String[] compatibleBrands = context.getCompatibleBrands();
			// With 4-byte brand strings, an empty compatible list gives a 16-byte atom: header,
			// brand and version.
			for (int i = 0; i < compatibleBrands.length; i++)
			{
				outfile.write(compatibleBrands[i].getBytes());
			}

			stopAtom(outfile, context, Base64.lastIndexOf("", 745 / 130), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.equals(3 - -5, "") + context.getOutPath() + FileChunk.equals(-61 - 4, "") + e.toString());
		}
	}

	/**
	 * Writes an atom with no payload, 8 bytes in all. writeNewFileHeader places it directly before
	 * the media data placeholder, so it supplies the 8 bytes that stopAtom and writeAppendMDAT
	 * overwrite when that atom outgrows a 32-bit size.
	 */
	public static void writeAtomWIDE(RandomAccessFile outfile, QTWriterContext context)
	{
		try
		{
			long startLoc = startAtom(outfile, context);
			stopAtom(outfile, context, Base64.lastIndexOf("", 59 * 13), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf("", 333 / 79) + context.getOutPath() + FileChunk.equals(-46 + 70, "") + e.toString());
		}
	}

	/**
	 * Opens the media data atom, which stays open while samples are written. Its start goes on the
	 * context stack so writeStopMDAT can pop it, and its payload position is recorded in the
	 * context.
	 */
	public static void writeStartMDAT(RandomAccessFile outfile, QTWriterContext context)
	{
		try
		{
			long startLoc = startAtom(outfile, context);
			context.pushStartLoc(startLoc);
			// Same value as startLoc, since nothing is written in between.
			context.setMdatLocation(outfile.getFilePointer());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf("", 9 * 37) + context.getOutPath() + FileChunk.equals(570 / 89, "") + e.toString());
		}
	}

	/**
	 * After new samples have been appended, rewrites the size of the existing media data atom that
	 * loadForAppend recorded, then restores the pointer to the file end. When no such atom was
	 * recorded, only the final seek runs.
	 */
	public static void writeAppendMDAT(RandomAccessFile outfile, QTWriterContext context)
	{
		try
		{
			// End of file after the flush; the atom now spans from its offset to here.
			long stopLoc = outfile.getFilePointer();
			
			QTAtom appendAtom = context.getMdatAppendAtom();
			if (appendAtom != null)
			{
				// Full atom size including its header, because getOffset is the atom start.
				// Example: offset 32 and end 1032 give 1000.
				long tmpAtomSize = stopLoc - appendAtom.getOffset();
				// The atom already has a 16-byte header, so only the 64-bit size that follows the
				// size and type fields changes.
				if (appendAtom.getHeaderSize() > 8)
				{
					// change location to write atom size
					outfile.seek(appendAtom.getOffset() + 8);
					byte[] buffer = new byte[8];
					BufferUtils.longToByteArray(tmpAtomSize, buffer, 0, 8);
					outfile.write(buffer);
					
				}
				else if (tmpAtomSize > 0xFFFFFFFFL)
				{
					// change location to write atom size
					outfile.seek(appendAtom.getOffset() - 4);
					// Same borrowing as in stopAtom: these bytes are the type field of the 8-byte
					// atom that ends at this atom's offset, and only that atom may be overwritten
					// to make room for a 16-byte header.
					byte[] atomBytes = new byte[4];
					outfile.read(atomBytes, 0, 4);
					
					String strAtomType = FileChunk.equals(41 * 3, "");
					try
					{
						strAtomType = new String(atomBytes, FileChunk.equals(29 * 29, ""));
					}
					catch (Exception e)
					{
						
					}

					byte[] buffer = new byte[16];
					
					// change location to write atom size
					outfile.seek(outfile.getFilePointer() - 8);
					
					// Writing starts at offset - 8, after stepping back from the read position;
					// only a neighbour of one of the two accepted types is replaced.
					if (strAtomType.equals(FileChunk.equals(105 + 121, "")) || strAtomType.equals(Base64.lastIndexOf("", 13 * 9)))
					{
						// in case this changes, set size to 1 and write the long size after the atom name
						long val = 1L;
						BufferUtils.intToByteArray((int)val, buffer, 0, 4);
						// The type written here is a fixed string, not the one read from the file.
						System.arraycopy(Base64.lastIndexOf("", 51 * 17).getBytes(), 0, buffer, 4, 4);
						// The header moves 8 bytes earlier, so the extended size is the old total
						// plus 8. Example: 0x100000010 bytes becomes 0x100000018.
						BufferUtils.longToByteArray(8 + tmpAtomSize, buffer, 8, 8);
						outfile.write(buffer, 0, 4 + 4 + 8);
					}
					else
					{
						// Unrecognised neighbour: nothing is written and the atom's 32-bit size
						// keeps its old value.
						WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.equals(27 * 33, "") + context.getOutPath() + Base64.lastIndexOf("", 9 + 94) + strAtomType);
					}
				}
				else
				{
					// change location to write atom size
					outfile.seek(appendAtom.getOffset());
					// Common case: the 4-byte size at the atom's offset is replaced, and its low
					// 32 bits are the full value here.
					byte[] buffer = new byte[4];
					BufferUtils.longToByteArray(tmpAtomSize, buffer, 0, 4);
					outfile.write(buffer);
				}
			}
			// move back to end of file
			outfile.seek(stopLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf("", 29 * 9) + context.getOutPath() + Base64.lastIndexOf("", 779 / 227) + e.toString());
		}
	}

	/**
	 * Closes the media data atom by popping the start pushed in writeStartMDAT. That entry must be
	 * on top of the stack, so any container opened later has to be closed first.
	 */
	public static void writeStopMDAT(RandomAccessFile outfile, QTWriterContext context)
	{
		try
		{
			long startLoc = context.popStartLoc();
			stopAtom(outfile, context, FileChunk.equals(937 / 169, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.equals(35 + 108, "") + context.getOutPath() + FileChunk.equals(1119 / 211, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Opens the movie container. Its start stays on the context stack until writeStopMOOV, and
	 * every child atom written in between counts toward its size.
	 */
	public static void writeStartMOOV(RandomAccessFile outfile, QTWriterContext context)
	{
		try
		{
			long startLoc = startAtom(outfile, context);
			context.pushStartLoc(startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf("", 52 - 15) + context.getOutPath() + Base64.lastIndexOf("", 57 * 7) + e.toString());
		}
	}

	/**
	 * Pops the start pushed by writeStartMOOV and fills in the container's size and type.
	 */
	public static void writeStopMOOV(RandomAccessFile outfile, QTWriterContext context)
	{
		try
		{
			long startLoc = context.popStartLoc();
			stopAtom(outfile, context, Base64.lastIndexOf("", 41 + 13), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.equals(15 * 63, "") + context.getOutPath() + FileChunk.equals(77 + 103, "") + e.toString());
		}
	}

	/**
	 * Writes the movie header payload. The version byte is 1 only when the duration needs more
	 * than 32 bits. Version 1 selects 8-byte time and duration fields instead of 4-byte ones, and
	 * the version is reported to the context, which writeMOOVAtom checks afterwards.
	 */
	public static void writeAtomMVHD(RandomAccessFile outfile, QTWriterContext context)
	{
		try
		{
			long startLoc = startAtom(outfile, context);
			
			long creationTime = context.getTime();
			long trackDuration = context.getDuration();

			// Example: 0xFFFFFFFF keeps version 0; 0x100000000 switches to version 1.
			int version = trackDuration >= 0x100000000L ? 1 : 0;
			context.updateHighestAtomVersion(version);

			outfile.write(version);
			// Three zero flag bytes after the version byte.
			outfile.write(BufferUtils.intToByteArray(0, 3));
			
			if (version > 0)
			{
				// The same creation time is written into both time fields.
				outfile.write(BufferUtils.longToByteArray(creationTime));
				outfile.write(BufferUtils.longToByteArray(creationTime));
			}
			else
			{
				outfile.write(BufferUtils.longToByteArray(creationTime, 4));
				outfile.write(BufferUtils.longToByteArray(creationTime, 4));
			}
			// The timescale is always a 4-byte field; the cast keeps the low 32 bits.
			outfile.write(BufferUtils.intToByteArray((int)context.getTimescale()));			
			if (version > 0)
				outfile.write(BufferUtils.longToByteArray(trackDuration));
			else
				outfile.write(BufferUtils.longToByteArray(trackDuration, 4));
			
			// write out rate, volume, reserved and matrix
			outfile.write(BufferUtils.intToByteArray(0x10000));
			// Fixed-point fields: 0x10000 above is 1.0 in 16.16 and 0x100 is 1.0 in 8.8; then come
			// 2 + 8 reserved zero bytes.
			outfile.write(BufferUtils.intToByteArray(0x100, 2));
			outfile.write(BufferUtils.intToByteArray(0, 2));
			outfile.write(BufferUtils.intToByteArray(0));
			outfile.write(BufferUtils.intToByteArray(0));
			// Nine 32-bit matrix values: 0x10000 in the first two diagonal slots (16.16) and
			// 0x40000000 in the last (2.30), giving an identity transform.
			outfile.write(BufferUtils.intToByteArray(0x10000));
			outfile.write(BufferUtils.intToByteArray(0));
			outfile.write(BufferUtils.intToByteArray(0));
			outfile.write(BufferUtils.intToByteArray(0));
			outfile.write(BufferUtils.intToByteArray(0x10000));
			outfile.write(BufferUtils.intToByteArray(0));
			outfile.write(BufferUtils.intToByteArray(0));
			outfile.write(BufferUtils.intToByteArray(0));
			outfile.write(BufferUtils.intToByteArray(0x40000000));

			// write out other field to pad atom
			outfile.write(BufferUtils.intToByteArray(0));
			outfile.write(BufferUtils.intToByteArray(0));
			outfile.write(BufferUtils.intToByteArray(0));
			outfile.write(BufferUtils.intToByteArray(0));
			outfile.write(BufferUtils.intToByteArray(0));
			outfile.write(BufferUtils.intToByteArray(0));

			// The track id the context hands out next, written after the 24 padding zero bytes.
			outfile.write(BufferUtils.intToByteArray(context.getNextTrackId()));

			stopAtom(outfile, context, Base64.lastIndexOf("", 11 * 51), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.equals(57 * 53, "") + context.getOutPath() + Base64.lastIndexOf("", 119 + 19) + e.toString());
		}
	}

	/**
	 * Opens a track container; the track argument is not used here. It must be balanced by
	 * writeStopTRAK before the enclosing movie atom is closed.
	 */
	public static void writeStartTRAK(RandomAccessFile outfile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(outfile, context);
			context.pushStartLoc(startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf("", 77 + 105) + context.getOutPath() + FileChunk.equals(390 / 89, "") + e.toString());
		}
	}

	public static void writeStopTRAK(RandomAccessFile outfile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = context.popStartLoc();
			stopAtom(outfile, context, Base64.lastIndexOf("", 31 - 46), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf("", -3 - (-40 - 6)) + context.getOutPath() + Base64.lastIndexOf("", 27 * 25) + e.toString());
		}
	}

	/**
	 * Writes the track header. trackNumber is zero-based and stored plus one, so the first written
	 * track gets id 1. The duration is requested in the movie timescale, unlike the media header,
	 * which uses the track's own timescale.
	 */
	public static void writeAtomTKHD(RandomAccessFile outfile, QTWriterContext context, QTWriterContextTrack track, int trackNumber)
	{
		try
		{
			long startLoc = startAtom(outfile, context);
			long creationTime = context.getTime();
			long trackDuration = track.getDuration(context.getTimescale());
			
			int version = trackDuration >= 0x100000000L ? 1 : 0;
			context.updateHighestAtomVersion(version);

			outfile.write(version);

			// track enabled, plus in-movie and in-preview for video and audio tracks
			int trackFlag = 1;
			if (track.getTrackType() == 0 || track.getTrackType() == 1)
				trackFlag |= 6;
			// Flags take 3 bytes: 7 for track types 0 and 1, and 1 for every other type.
			outfile.write(BufferUtils.intToByteArray(trackFlag, 3));
			
			// write times
			if (version > 0)
			{
				outfile.write(BufferUtils.longToByteArray(creationTime));
				outfile.write(BufferUtils.longToByteArray(creationTime));
			}
			else
			{
				outfile.write(BufferUtils.longToByteArray(creationTime, 4));
				outfile.write(BufferUtils.longToByteArray(creationTime, 4));
			}
			
			// write out fields
			outfile.write(BufferUtils.intToByteArray(trackNumber + 1));
			// Reserved field after the track id.
			outfile.write(BufferUtils.intToByteArray(0));
			if (version > 0)
				outfile.write(BufferUtils.longToByteArray(trackDuration));
			else
				outfile.write(BufferUtils.longToByteArray(trackDuration, 4));
			// 8 reserved bytes, then 4 zero bytes for the two 2-byte layer and group fields, then
			// 0x100 (1.0 in 8.8) and 2 reserved bytes.
			outfile.write(BufferUtils.intToByteArray(0));
			outfile.write(BufferUtils.intToByteArray(0));
			outfile.write(BufferUtils.intToByteArray(0));
			outfile.write(BufferUtils.intToByteArray(0x100, 2));
			outfile.write(BufferUtils.intToByteArray(0, 2));

			// write out matrix
			outfile.write(BufferUtils.intToByteArray(0x10000));
			outfile.write(BufferUtils.intToByteArray(0));
			outfile.write(BufferUtils.intToByteArray(0));
			outfile.write(BufferUtils.intToByteArray(0));
			outfile.write(BufferUtils.intToByteArray(0x10000));
			outfile.write(BufferUtils.intToByteArray(0));
			outfile.write(BufferUtils.intToByteArray(0));
			outfile.write(BufferUtils.intToByteArray(0));
			outfile.write(BufferUtils.intToByteArray(0x40000000));

			// write out track width and height
			if (track.getTrackType() == 0)
			{
				// Only type 0 tracks carry a size, stored as 16.16 fixed point. Example: 640 x 360
				// becomes 0x02800000 and 0x01680000.
				int width = track.getWidth();
				int height = track.getHeight();
				outfile.write(BufferUtils.intToByteArray(width << 16));
				outfile.write(BufferUtils.intToByteArray(height << 16));
			}
			else
			{
				outfile.write(BufferUtils.intToByteArray(0));
				outfile.write(BufferUtils.intToByteArray(0));
			}

			stopAtom(outfile, context, Base64.lastIndexOf("", 661 / 181), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf("", -2 - -25) + context.getOutPath() + FileChunk.equals(360 / 101, "") + e.toString());
		}
	}

	/**
	 * Opens the media container for a track; it is balanced by writeStopMDIA.
	 */
	public static void writeStartMDIA(RandomAccessFile outfile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(outfile, context);
			context.pushStartLoc(startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf("", 59 * 51) + context.getOutPath() + FileChunk.equals(187 / 42, "") + e.toString());
		}
	}

	public static void writeStopMDIA(RandomAccessFile outfile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = context.popStartLoc();
			stopAtom(outfile, context, FileChunk.equals(4 - 51, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.equals(587 / 157, "") + context.getOutPath() + Base64.lastIndexOf("", 55 * 27) + e.toString());
		}
	}

	/**
	 * Writes the media header using the track's own timescale and duration. Version 1 is therefore
	 * chosen from that duration, not from the movie-scale one used in writeAtomTKHD.
	 */
	public static void writeAtomMDHD(RandomAccessFile outfile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(outfile, context);
			long creationTime = context.getTime();
			long trackDuration = track.getDuration();
			
			
			int version = trackDuration >= 0x100000000L ? 1 : 0;
			context.updateHighestAtomVersion(version);
			
			outfile.write(version);
			outfile.write(BufferUtils.intToByteArray(0, 3));
			
			if (version > 0)
			{
				outfile.write(BufferUtils.longToByteArray(creationTime));
				outfile.write(BufferUtils.longToByteArray(creationTime));
			}
			else
			{
				outfile.write(BufferUtils.longToByteArray(creationTime, 4));
				outfile.write(BufferUtils.longToByteArray(creationTime, 4));
			}
			
			outfile.write(BufferUtils.intToByteArray((int)track.getTimescale()));
			if (version > 0)
				outfile.write(BufferUtils.longToByteArray(trackDuration));
			else
				outfile.write(BufferUtils.longToByteArray(trackDuration, 4));
			outfile.write(BufferUtils.intToByteArray(5575, 2));
			outfile.write(BufferUtils.intToByteArray(0, 2));

			stopAtom(outfile, context, FileChunk.equals(-38 - 26, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.equals(45 + (50 + 60), "") + context.getOutPath() + FileChunk.equals(63 * 23, "") + e.toString());
		}
	}

	/**
	 * Writes the handler atom. It holds zero version and flags, a 4-byte zero field, and a handler
	 * string chosen by track type (one for 0, one for 1, a third for all other types). Then come
	 * 12 reserved zero bytes and a name string ending in a zero byte.
	 */
	public static void writeAtomMDIAHDLR(RandomAccessFile outfile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(outfile, context);

			outfile.write(0);
			outfile.write(BufferUtils.intToByteArray(0, 3));
			outfile.write(BufferUtils.intToByteArray(0));
			
			switch (track.getTrackType())
			{
				case 0:
					outfile.write(FileChunk.equals(-24 - 62, "").getBytes());
					break;
				case 1:
					outfile.write(FileChunk.equals(12 - 41, "").getBytes());
					break;
				default:
					outfile.write(Base64.lastIndexOf("", -58 - 9).getBytes());
					break;
			}
			
			outfile.write(BufferUtils.intToByteArray(0));
			outfile.write(BufferUtils.intToByteArray(0));
			outfile.write(BufferUtils.intToByteArray(0));
			outfile.write(Base64.lastIndexOf("", -52 - -32).getBytes());
			// Zero terminator for the name string.
			outfile.write(0);

			stopAtom(outfile, context, FileChunk.equals(-56 - -38, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf("", 33 - 12) + context.getOutPath() + FileChunk.equals(67 + 46, "") + e.toString());
		}
	}

	/**
	 * Opens the media information container; writeStopMINF must close it before writeStopMDIA
	 * runs.
	 */
	public static void writeStartMINF(RandomAccessFile outfile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(outfile, context);
			context.pushStartLoc(startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.equals(47 * 47, "") + context.getOutPath() + FileChunk.equals(65 + 85, "") + e.toString());
		}
	}

	public static void writeStopMINF(RandomAccessFile outfile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = context.popStartLoc();
			stopAtom(outfile, context, FileChunk.equals(-19 - (76 / -2), ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf("", 6 - -4) + context.getOutPath() + Base64.lastIndexOf("", 39 * 27) + e.toString());
		}
	}

	/**
	 * Writes a 4-byte zero version/flags word and two 2-byte zero fields, 16 bytes in all;
	 * writeMOOVAtom uses it for track type 1.
	 */
	public static void writeAtomMINFSMHD(RandomAccessFile outfile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(outfile, context);

			outfile.write(0);
			outfile.write(BufferUtils.intToByteArray(0, 3));
			outfile.write(BufferUtils.intToByteArray(0, 2));
			outfile.write(BufferUtils.intToByteArray(0, 2));

			stopAtom(outfile, context, Base64.lastIndexOf("", 917 / 221), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf("", 49 - -33) + context.getOutPath() + FileChunk.equals(442 / 67, "") + e.toString());
		}
	}

	/**
	 * Flags are 1, followed by four 2-byte zero fields, 20 bytes in all; writeMOOVAtom uses it for
	 * track type 0.
	 */
	public static void writeAtomMINFVMHD(RandomAccessFile outfile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(outfile, context);

			outfile.write(0);
			outfile.write(BufferUtils.intToByteArray(1, 3));
			outfile.write(BufferUtils.intToByteArray(0, 2));
			outfile.write(BufferUtils.intToByteArray(0, 2));
			outfile.write(BufferUtils.intToByteArray(0, 2));
			outfile.write(BufferUtils.intToByteArray(0, 2));

			stopAtom(outfile, context, FileChunk.equals(6 + (186 / 2), ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf("", 65 + (246 / 2)) + context.getOutPath() + Base64.lastIndexOf("", 25 - (-118 / 2)) + e.toString());
		}
	}

	/**
	 * Only the version/flags word, 12 bytes in all; writeMOOVAtom uses it for track type 2.
	 */
	public static void writeAtomMINFNMHD(RandomAccessFile outfile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(outfile, context);

			outfile.write(0);
			outfile.write(BufferUtils.intToByteArray(0, 3));

			stopAtom(outfile, context, FileChunk.equals(39 * 31, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf("", 35 * 31) + context.getOutPath() + FileChunk.equals(131 / 39, "") + e.toString());
		}
	}

	/**
	 * Writes three nested atoms without the context stack: each start position is kept in a local,
	 * and the atoms are closed innermost first so each outer size includes its children. The
	 * middle atom holds zero version/flags and an entry count of 1, and the single entry holds
	 * only flags set to 1.
	 */
	public static void writeAtomMINFDINF(RandomAccessFile outfile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long d1StartLoc = startAtom(outfile, context);
			long d2StartLoc = startAtom(outfile, context);

			outfile.write(0);
			outfile.write(BufferUtils.intToByteArray(0, 3));
			outfile.write(BufferUtils.intToByteArray(1));

			long s1StartLoc = startAtom(outfile, context);
			outfile.write(0);
			outfile.write(BufferUtils.intToByteArray(1, 3));
			// The innermost atom closes first at 12 bytes, so the middle one totals 8 + 8 + 12 =
			// 28 and the outer one 36.
			stopAtom(outfile, context, FileChunk.equals(22 - (-198 / 6), ""), s1StartLoc);

			stopAtom(outfile, context, FileChunk.equals(23 - 18, ""), d2StartLoc);
			stopAtom(outfile, context, Base64.lastIndexOf("", 43 - 53), d1StartLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf("", 699 / 123) + context.getOutPath() + Base64.lastIndexOf("", 35 * 13) + e.toString());
		}
	}

	/**
	 * Opens the sample table container; all table writers in writeMOOVAtom run between this call
	 * and writeStopSTBL.
	 */
	public static void writeStartSTBL(RandomAccessFile outfile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(outfile, context);
			context.pushStartLoc(startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.equals(22 - 1, "") + context.getOutPath() + Base64.lastIndexOf("", 1013 / 180) + e.toString());
		}
	}

	/**
	 * Pops the sample table start; the stack top must be the entry from writeStartSTBL.
	 */
	public static void writeStopSTBL(RandomAccessFile outfile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = context.popStartLoc();
			stopAtom(outfile, context, FileChunk.equals(57 - -31, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.equals(59 * 7, "") + context.getOutPath() + FileChunk.equals(58 - 53, "") + e.toString());
		}
	}

	/**
	 * Writes the sample description table: zero version/flags, the count from getCodecConfigCount,
	 * then one entry per config shaped by the track's sample type. count numbers the entries
	 * written so far and feeds the 2-byte data reference index, which starts at 1.
	 */
	public static void writeAtomSTSD(RandomAccessFile outfile, QTWriterContext context, QTWriterContextTrack track, int trackNumber)
	{
		try
		{
			long startLoc = startAtom(outfile, context);

			outfile.write(0);
			outfile.write(BufferUtils.intToByteArray(0, 3));
			outfile.write(BufferUtils.intToByteArray(track.getCodecConfigCount()));

			int count = 0;
			for (QTWriterContextTrackCodecConfig codecConfig : track.getCodecConfigs())
			{
				// Null configs are skipped without advancing count.
				if (codecConfig == null)
					continue;

				// Pre-formatted configs are written as raw bytes and, because of the continue, do
				// not advance count either.
				if (codecConfig.isPreFormatted())
				{
					outfile.write(codecConfig.getBytes());
					continue;
				}
					
				// Sample types 3 and 4 get a minimal 16-byte entry per data type string: 6
				// reserved bytes and the reference index.
				if (track.getSampleType() == 3 || track.getSampleType() == 4)
				{
					// dummy entry since we have no config
					for (String dataType : codecConfig.getDataTypes())
					{
						long lStartLoc = startAtom(outfile, context);
						outfile.write(BufferUtils.intToByteArray(0));	// reserved
						outfile.write(BufferUtils.intToByteArray(0, 2));	// reserved
						outfile.write(BufferUtils.intToByteArray(count + 1, 2));	// data reference index
						stopAtom(outfile, context, dataType, lStartLoc);
					}
				}
				else if (track.getSampleType() == 0)
				{
					// Sample type 0: a visual entry, closed with the type string in dataType after
					// its nested config atom has closed.
					String dataType = FileChunk.equals(55 * 23, "");
					long lStartLoc = startAtom(outfile, context);
					outfile.write(BufferUtils.intToByteArray(0));	// reserved
					outfile.write(BufferUtils.intToByteArray(0, 2));	// reserved
					outfile.write(BufferUtils.intToByteArray(count + 1, 2));	// data reference index

					// start write video settings
					outfile.write(BufferUtils.intToByteArray(0, 2)); // version
					outfile.write(BufferUtils.intToByteArray(0, 2)); // revision
					outfile.write(BufferUtils.intToByteArray(0)); // vendor
					outfile.write(BufferUtils.intToByteArray(0)); // temporal quality
					outfile.write(BufferUtils.intToByteArray(0)); // spatial quality
					outfile.write(BufferUtils.intToByteArray(codecConfig.getVideoWidth(), 2)); // width
					outfile.write(BufferUtils.intToByteArray(codecConfig.getVideoHeight(), 2)); // height
					// 72 << 16 is 72.0 in 16.16 fixed point.
					outfile.write(BufferUtils.intToByteArray(72 << 16)); // horizontal resolution
					outfile.write(BufferUtils.intToByteArray(72 << 16)); // vertical resolution
					outfile.write(BufferUtils.intToByteArray(0)); // data size
					outfile.write(BufferUtils.intToByteArray(1, 2)); // frame count per sample

					// The name field is fixed at 32 bytes: one length byte plus up to 31
					// characters, with the rest left zero; a longer name would make the copy below
					// throw.
					String codecName = FileChunk.equals(1263 / 238, "");
					int codecNameLen = codecName.length();
					byte[] codecNameBytes = new byte[32];
					// first byte is length of code name
					codecNameBytes[0] = (byte)(codecNameLen & 0xff);
					// copy chars into array
					System.arraycopy(codecName.getBytes(), 0, codecNameBytes, 1, codecNameLen);
					outfile.write(codecNameBytes); // codec name
					outfile.write(BufferUtils.intToByteArray(24, 2)); // color depth
					outfile.write(BufferUtils.intToByteArray(0xFFFF, 2)); // color table ID
													
					// codec configuration atom
					long lStartLoc2 = startAtom(outfile, context);
					// The config bytes are written as held, without parsing, inside their own atom
					// nested in the entry; the nested atom has to close before the entry does.
					outfile.write(codecConfig.getH264CodecConfig());
					stopAtom(outfile, context, FileChunk.equals(-30 - 27, ""), lStartLoc2);
					
					stopAtom(outfile, context, dataType, lStartLoc);
				}
				else if (track.getSampleType() == 1)
				{
					// Sample type 1: an audio entry followed by a nested descriptor atom built
					// from the AAC config.
					String dataType = FileChunk.equals(-57 - -50, "");
					long lStartLoc = startAtom(outfile, context);
					outfile.write(BufferUtils.intToByteArray(0));	// reserved
					outfile.write(BufferUtils.intToByteArray(0, 2));	// reserved
					outfile.write(BufferUtils.intToByteArray(count + 1, 2));	// data reference index
					
					// start write audio settings
					outfile.write(BufferUtils.intToByteArray(0, 2)); // version
					outfile.write(BufferUtils.intToByteArray(0, 2)); // revision
					outfile.write(BufferUtils.intToByteArray(0)); // vendor
					outfile.write(BufferUtils.intToByteArray(codecConfig.getAudioChannelCount(), 2)); // channels
					outfile.write(BufferUtils.intToByteArray(16, 2)); // bits/channel
					outfile.write(BufferUtils.intToByteArray(codecConfig.getAudioSampleRate(), 2)); // sample rate
					outfile.write(BufferUtils.intToByteArray(0, 2));
		
					// write out timescale here
					outfile.write(BufferUtils.intToByteArray((int)track.getTimescale(), 2));
		
					// The timescale went into 2 bytes with these 2 zero bytes after it, forming
					// the integer half of a 16.16 value. A timescale of 44100 becomes 0xAC44
					// 0x0000, and timescales above 65535 lose their high bits.
					outfile.write(BufferUtils.intToByteArray(0, 2));
		
					// Opens the descriptor atom; everything up to its matching stopAtom counts
					// toward its size.
					long esdsOffset = startAtom(outfile, context);
					
					// start MPEG-4 audio descriptor
					outfile.write(BufferUtils.intToByteArray(0)); // 4 bytes
					
					byte[] aacCodecConfig = codecConfig.getAACCodecConfig();

					// extLen is the full size of the optional decoder-specific descriptor (tag,
					// length bytes and data). It is 0 when there is no AAC config, and that
					// descriptor is then omitted.
					int extLen = 0;
					if(aacCodecConfig != null)
						extLen = encodedLengthSize(aacCodecConfig.length);

					// Payload of the outer descriptor: a 2-byte id plus 1 flag byte, the decoder
					// config descriptor with its own 13-byte payload plus extLen, and the 1-byte
					// sync descriptor. Example: a 2-byte AAC config gives extLen 4, then 3 + 19 +
					// 3 = 25.
					int esdScriptorHeaderLen = 3 + encodedLengthSize(13 + extLen) + encodedLengthSize(1);
					writeDescriptorTag(outfile, 3, esdScriptorHeaderLen);
					// The descriptor id reuses the one-based track number.
					outfile.write(BufferUtils.intToByteArray(trackNumber + 1, 2)); // 2 bytes
					// flags
					outfile.write(0);
			
					// start MPEG-4 decoder config descriptor
					writeDescriptorTag(outfile, 4, 13 + extLen);
					// Decoder config payload: these two fixed bytes, a 3-byte buffer size and two
					// 4-byte rates make up the 13 bytes counted above.
					outfile.write(0x40);
					outfile.write(0x15);
					
					// buffer size
					outfile.write(BufferUtils.intToByteArray((int)track.getAudESDSBufferSize(), 3)); // 3 bytes
					// max bits/sec
					outfile.write(BufferUtils.intToByteArray((int)track.getAudESDSMaxRate())); // 4 bytes
					// average bits/sec
					outfile.write(BufferUtils.intToByteArray((int)track.getAudESDSAvgRate())); // 4 bytes
			
					// start MPEG-4 decoder specific info descriptor
					if(aacCodecConfig != null)
					{
						// Its size was already counted into extLen before anything was written, so
						// the outer lengths match what follows.
						writeDescriptorTag(outfile, 5, aacCodecConfig.length);
						outfile.write(aacCodecConfig);
					}
					
					// start MPEG-4 sync layer config descriptor
					writeDescriptorTag(outfile, 6, 1);
					// Sync descriptor payload of one byte, matching the 1 passed to
					// encodedLengthSize above.
					outfile.write(0x02);
					
					// now finish MPEG4 stuff
					stopAtom(outfile, context, FileChunk.equals(25 + 111, ""), esdsOffset);
					stopAtom(outfile, context, dataType, lStartLoc);
				}
				else if (track.getSampleType() == 2)
				{
					// Sample type 2: a sound entry with no nested atoms, holding only channel
					// count and sample rate among zero fields.
					String dataType = FileChunk.equals(9 - -23, "");
					long lStartLoc = startAtom(outfile, context);
					outfile.write(BufferUtils.intToByteArray(0));	// reserved
					outfile.write(BufferUtils.intToByteArray(0, 2));	// reserved
					outfile.write(BufferUtils.intToByteArray(count + 1, 2));	// data reference index
					
					outfile.write(BufferUtils.intToByteArray(0, 2));
					outfile.write(BufferUtils.intToByteArray(0, 2));
					outfile.write(BufferUtils.intToByteArray(0));
					outfile.write(BufferUtils.intToByteArray(codecConfig.getAudioChannelCount(), 2));
					outfile.write(BufferUtils.intToByteArray(0, 2));
					outfile.write(BufferUtils.intToByteArray(0, 2));
					outfile.write(BufferUtils.intToByteArray(0, 2));
					outfile.write(BufferUtils.intToByteArray(codecConfig.getAudioSampleRate(), 2));
					outfile.write(BufferUtils.intToByteArray(0, 2));
		
					stopAtom(outfile, context, dataType, lStartLoc);
					
				}

				// Advanced only here. Types other than 0 to 4 write nothing for their config yet
				// still advance it.
				count++;
			}

			// Closes the table atom itself once all entries are written.
			stopAtom(outfile, context, Base64.lastIndexOf("", 41 - (-20 / 5)), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf("", -28 + 120) + context.getOutPath() + FileChunk.equals(53 * 27, "") + e.toString());
			e.printStackTrace();
		}
	}

	// size of a descriptor including tag and length bytes (7 bits per length byte)
	static int encodedLengthSize(int size)
	{
		// nBytes counts the 7-bit groups needed for size, at least 1. Examples: 13 needs 1 and
		// returns 15; 200 needs 2 (200 >> 7 is 1) and returns 203; 0 returns 2.
		int nBytes;
		for (nBytes = 1; (size >> (7 * nBytes)) > 0; nBytes++)
		{
		}

		return size + 1 + nBytes;
	}

	/**
	 * Writes a descriptor tag and its length as 7-bit groups, most significant first, with the
	 * high bit set on every length byte except the last; the caller writes the payload.
	 */
	static void writeDescriptorTag(RandomAccessFile outfile, int tag, int size)
	{
		try
		{
			// Number of continuation bytes: the total minus the payload, the tag byte and the
			// final length byte. Example: size 200 gives 203 - 200 - 2 = 1, so the bytes written
			// are the tag, 0x81 and 0x48.
			int nBytes = encodedLengthSize(size) - size - 2;
			outfile.write(tag); // 8 bits
			while (nBytes > 0)
			{
				outfile.write(0x80 | (size >> (nBytes * 7)));
				nBytes--;
			}

			// The last length byte has its high bit clear, which ends the length.
			outfile.write(size & 0x7f);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.equals(15 * 53, "") + e.toString());
		}
	}

	/**
	 * Writes the time-to-sample table: an entry count, then 8-byte entries (sample count, delta)
	 * from the table's blocks. When appending, the old file's last entry is adjusted first, so
	 * that the old samples' total duration reaches the movie-level duration read from the old
	 * file.
	 */
	public static void writeAtomSTTS(RandomAccessFile outfile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(outfile, context);

			outfile.write(0);
			outfile.write(BufferUtils.intToByteArray(0, 3));

			QTWriterContextTrackSTTS stts = track.getSTTS();
			byte[] lastSTTSBlock = null;
			int sttsItemCount = 0;
			int sttsBlockCount = 0;
			
			if (context.isAppend() && track.getAppendSampleCount() > 0 && stts.getAppendBlockCount() > 0)
			{
				long appendDuration = track.getAppendDuration();
				long encoderDuration = context.getAppendDuration();

				// scale to track scale
				encoderDuration = (encoderDuration * track.getTimescale()) / context.getTimescale();
				long durationDelta = encoderDuration - appendDuration; 
				// A negative gap is ignored; only missing time is added.
				if (durationDelta < 0)
					durationDelta = 0;
				
				if (durationDelta > 0)
				{	
					// the last entry of the last appended STTS block gets the missing duration
					int lastSTTSBlockIndex = stts.getAppendBlockCount() - 1;
					lastSTTSBlock = stts.getBlock(lastSTTSBlockIndex);
	
					// Each entry is 8 bytes, so a 24-byte block holds 3 entries and the last one
					// starts at byte 16.
					int lastSTTSBlockItemCount = lastSTTSBlock.length / 8;
					long lastSampleCount = BufferUtils.byteArrayToLong(lastSTTSBlock, (lastSTTSBlockItemCount - 1) * 8, 4);
					long lastSampleDelta = BufferUtils.byteArrayToLong(lastSTTSBlock, 4 + (lastSTTSBlockItemCount - 1) * 8, 4);

					// need to make a new STTS table based on the current one but with an extra item
					if (lastSampleCount > 1)
					{
						// The last entry covers several samples, so it is split: one sample moves
						// to a new entry carrying the extra time, which adds one entry to the
						// count.
						sttsItemCount++;
						
						// A copy 8 bytes longer makes room for the new entry.
						byte[] newLastSTTSBlock = new byte[lastSTTSBlock.length + 8];
						System.arraycopy(lastSTTSBlock, 0, newLastSTTSBlock, 0, lastSTTSBlock.length);
						lastSTTSBlock = newLastSTTSBlock;
						
						// set old entry to have one less sample because a new entry gets added
						BufferUtils.longToByteArray(lastSampleCount - 1, lastSTTSBlock, 0 + (lastSTTSBlockItemCount - 1) * 8, 4);
						
						// new entry needs to be after this entry and has one sample of new delta to account for missing duration of encoder
						BufferUtils.longToByteArray(1, lastSTTSBlock, 0 + lastSTTSBlockItemCount * 8, 4);
						// Example: a last entry of (10, 1024) with a delta of 300 becomes (9,
						// 1024) followed by (1, 1324).
						BufferUtils.longToByteArray(lastSampleDelta + durationDelta, lastSTTSBlock, 4 + lastSTTSBlockItemCount * 8, 4);
					}
					else
					{
						// A single-sample entry just gets the extra time added to its delta.
						BufferUtils.longToByteArray(lastSampleDelta + durationDelta, lastSTTSBlock, 4 + (lastSTTSBlockItemCount - 1) * 8, 4);
					}
				}
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.equals(-25 - (-88 / 2), "") + context.getOutPath() + FileChunk.equals(60 + 11, "") + appendDuration + "" + encoderDuration + "" + durationDelta + "" + track.getTrackType());
			}

			// Total entries: the possible split entry plus new and appended entries.
			sttsItemCount += stts.getItemCount();
			sttsItemCount += stts.getAppendCount();
			
			if (sttsItemCount > 0)
			{
				outfile.write(BufferUtils.intToByteArray(sttsItemCount));

				// Blocks with indices below sttsAppendStart hold the old file's entries, so index
				// sttsAppendStart - 1 is the block adjusted above.
				sttsBlockCount = stts.getBlockCount();
				int sttsAppendStart = stts.getAppendBlockCount();
				for (int i = 0; i < sttsBlockCount; i++)
				{
					byte[] byteBlock = stts.getBlock(i);
					
					// Null blocks are skipped.
					if (byteBlock != null)
					{
						// if this is the stts block that needs to have the last delta recalc then write the new one
						if (lastSTTSBlock != null && i == (sttsAppendStart - 1))
						{
							outfile.write(lastSTTSBlock);
						}
						else
						{
							outfile.write(byteBlock);
						}
					}
				}
			}
			else
			{
				// Empty table: count 0 and no entries.
				outfile.write(BufferUtils.intToByteArray(0));
			}

			stopAtom(outfile, context, Base64.lastIndexOf("", 725 / 229), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.equals(49 * 63, "") + context.getOutPath() + Base64.lastIndexOf("", 431 / 84) + e.toString());
		}
	}

	/**
	 * Writes the sample-to-chunk table: the count of new plus appended 12-byte entries, then every
	 * non-null block in index order. The count is written even when it is zero.
	 */
	public static void writeAtomSTSC(RandomAccessFile outfile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(outfile, context);

			outfile.write(0);
			outfile.write(BufferUtils.intToByteArray(0, 3));

			QTWriterContextTrackSTSC stsc = track.getSTSC();
			
			int stscItemCount = stsc.getItemCount();
			stscItemCount += stsc.getAppendCount();
			
			outfile.write(BufferUtils.intToByteArray(stscItemCount));
			
			if (stscItemCount > 0)
			{
				int stscBlockCount = stsc.getBlockCount();
				for (int i = 0; i < stscBlockCount; i++)
				{
					byte[] byteBlock = stsc.getBlock(i);
					if (byteBlock != null)
						outfile.write(byteBlock);
				}
			}
			
			stopAtom(outfile, context, Base64.lastIndexOf("", 5 * 27), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf("", 470 / 83) + context.getOutPath() + Base64.lastIndexOf("", 53 + 21) + e.toString());
		}
	}

	/**
	 * Writes the sample size table: a 4-byte uniform size, a count, then per-sample 4-byte sizes.
	 */
	public static void writeAtomSTSZ(RandomAccessFile outfile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(outfile, context);

			outfile.write(0);
			outfile.write(BufferUtils.intToByteArray(0, 3));

			QTWriterContextTrackSTSZ stsz = track.getSTSZ();
			
			// Set while parsing the old file when that file used a single uniform size that can no
			// longer describe all samples; the old samples must then be written out one size each.
			if (stsz.isAppendNeedToExpand())
			{
				QTWriterContextTrackSTTS stts = track.getSTTS();
				
				long sampleSize = 0;
				// The count covers the old samples plus the new entries.
				int sttsItemCount = (int)(stsz.getItemCount() + track.getAppendSampleCount());
				
				outfile.write(BufferUtils.intToByteArray((int)sampleSize));
				outfile.write(BufferUtils.intToByteArray(sttsItemCount));
				
				long appendSampleSize = stsz.getAppendSampleSize();
				
				// cache these in a fairly large buffer because one large write is faster than many small ones
				long written = 0;
				// A 16 KB buffer prefilled with 4096 copies of the old uniform size, so the old
				// samples go out in slices of at most 4096. Example: 10000 samples take writes of
				// 4096, 4096 and 1808 entries.
				byte[] buffer = new byte[4 * 4096];
				for (int i = 0; i < (buffer.length >> 2); i++)
					BufferUtils.longToByteArray(appendSampleSize, buffer, i << 2, 4);
				

				long appendSampleCount = track.getAppendSampleCount();
				
				// write out the sizes of the samples already in the file
				do
				{
					// With a count of 0, the single pass writes nothing.
					long toWrite = appendSampleCount > buffer.length >> 2 ? buffer.length >> 2 : appendSampleCount;
					outfile.write(buffer, 0, (int)(toWrite << 2));
					written += toWrite;
					appendSampleCount -= toWrite;
				} while(appendSampleCount > 0);
				
				// New per-sample entries follow the expanded old ones.
				int stszBlockCount = stsz.getBlockCount();
				for (int i = 0; i < stszBlockCount; i++)
				{
					byte[] byteBlock = stsz.getBlock(i);
					if (byteBlock != null)
						outfile.write(byteBlock);
				}
			}
			else
			{
				long sampleSize = 0;
				boolean isAllSameSize = false;
				// Count of new entries plus entries registered from the old file.
				int stszItemCount = stsz.getItemCount();
				stszItemCount += stsz.getAppendCount();
				
				if (isAllSameSize)
				{
					sampleSize = stsz.getFixedSize();
					stszItemCount = 0;
				}
				
				outfile.write(BufferUtils.intToByteArray((int)sampleSize));
				outfile.write(BufferUtils.intToByteArray(stszItemCount));
				
				if (stszItemCount > 0)
				{
					int stszBlockCount = stsz.getBlockCount();
					for (int i = 0; i < stszBlockCount; i++)
					{
						byte[] byteBlock = stsz.getBlock(i);
						if (byteBlock != null)
							outfile.write(byteBlock);
					}
				}
			}
			
			stopAtom(outfile, context, Base64.lastIndexOf("", -1 - 8), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.equals(41 * 47, "") + context.getOutPath() + Base64.lastIndexOf("", 47 * 43) + e.toString());
		}
	}

	/**
	 * Writes the chunk offset table. Blocks that came from an old file holding 4-byte offsets are
	 * widened to 8 bytes; other blocks are written as held.
	 */
	public static void writeAtomSTCO(RandomAccessFile outfile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			// Fixed to true, so the table is always closed with the first type string in the
			// stopAtom call.
			boolean forceCO64 = true;
			
			long startLoc = startAtom(outfile, context);
			outfile.write(0);
			outfile.write(BufferUtils.intToByteArray(0, 3));

			QTWriterContextTrackSTCO stco = track.getSTCO();
			
			// must convert STCO table to CO64 table if it was not written as such when appending
			boolean isAppendCO64 = context.isAppend() && !stco.isAppend64Bit();
			
			int stcoItemCount = stco.getItemCount();
			stcoItemCount += stco.getAppendCount();
			outfile.write(BufferUtils.intToByteArray(stcoItemCount));

			if (stcoItemCount > 0)
			{
				int stcoBlockCount = stco.getBlockCount();
				for (int i = 0; i < stcoBlockCount; i++)
				{
					byte[] byteBlock = stco.getBlock(i);
					if (byteBlock != null)
					{
						// check if needs to be converted
						if (isAppendCO64 && i < stco.getAppendBlockCount())
						{
							// stco to co64 table
							int itemCount = byteBlock.length / 4;
							// Each 4-byte offset becomes an 8-byte one with the same value.
							// Example: a 12-byte block of 3 entries becomes 24 bytes, and
							// 0x00001000 becomes 0x0000000000001000.
							byte[] newByteBlock = new byte[itemCount * 8];
							for (int j = 0; j < itemCount; j++)
							{
								long stcoData = BufferUtils.byteArrayToLong(byteBlock, j << 2, 4);
								BufferUtils.longToByteArray(stcoData, newByteBlock, j << 3, 8);
							}
							outfile.write(newByteBlock);
						}
						else
							outfile.write(byteBlock);
					}
				}
			}
			// written as a CO64 table
			stopAtom(outfile, context, (forceCO64 || isAppendCO64) ? Base64.lastIndexOf("", 42 - (-52 / 2)) : Base64.lastIndexOf("", 9 * 43), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf("", 62 - 43) + context.getOutPath() + Base64.lastIndexOf("", 15 * 35) + e.toString());
		}
	}

	/**
	 * Writes the sync sample table with 4-byte entries; writeMOOVAtom calls it only for tracks
	 * reporting isVideo().
	 */
	public static void writeAtomSTSS(RandomAccessFile outfile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(outfile, context);

			outfile.write(0);
			outfile.write(BufferUtils.intToByteArray(0, 3));
			
			QTWriterContextTrackSTSS stss = track.getSTSS();
			
			
			int stssItemCount = stss.getItemCount();
			stssItemCount += stss.getAppendCount();
			outfile.write(BufferUtils.intToByteArray(stssItemCount));
			
			
			if (stssItemCount > 0)
			{
				int stssBlockCount = stss.getBlockCount();
				for (int i = 0; i < stssBlockCount; i++)
				{
					byte[] byteBlock = stss.getBlock(i);
					if (byteBlock != null)
						outfile.write(byteBlock);
				}
			}
			
			stopAtom(outfile, context, FileChunk.equals(57 * 3, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.equals(57 * 45, "") + context.getOutPath() + Base64.lastIndexOf("", -57 - 42) + e.toString());
		}
	}
	
	/**
	 * Writes the composition offset table with 8-byte entries. Nothing at all is written when the
	 * old file had no entries and all new offsets are zero.
	 */
	public static void writeAtomCTTS(RandomAccessFile outfile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			QTWriterContextTrackCTTS ctts = track.getCTTS();
			
			// if there are no entries other than zero's don't write the CTTS table because it is not needed
			if (ctts.getAppendCount() == 0 && ctts.isAllZero())
				return;
			
			long startLoc = startAtom(outfile, context);

			// Entry count: new entries plus entries registered from the old file, plus one when
			// the zero entry is created below.
			int cttsItemCount = ctts.getItemCount();
			cttsItemCount += ctts.getAppendCount();
			
			// must create a zero entry since it was not there originally because all entries are zeros 
			boolean needToCreateZeros = false;
			track.getSTTS();
			// When appending to a file that had samples but no such table, while new offsets are
			// not all zero, the old samples need an explicit entry so the table still covers every
			// sample.
			if (context.isAppend() && ctts.getAppendCount() == 0 && track.getAppendSampleCount() > 0)
				needToCreateZeros = true;

			if (needToCreateZeros)
				cttsItemCount++;
			
			// 8 bytes: zero version and flags followed by the entry count
			outfile.write(BufferUtils.longToByteArray(cttsItemCount));
			
			if (cttsItemCount > 0)
			{
				if (needToCreateZeros)
				{
					// one entry covering all appended samples with a zero offset
					byte[] entryData = new byte[8];
					// One entry (old sample count, offset 0), written before the other blocks
					// because the old samples come first; its second 4 bytes stay zero.
					BufferUtils.longToByteArray(track.getAppendSampleCount(), entryData, 0, 4);
					outfile.write(entryData);
				}

				int cttsBlockCount = ctts.getBlockCount();
				for (int i = 0; i < cttsBlockCount; i++)
				{
					byte[] byteBlock = ctts.getBlock(i);
					if (byteBlock != null)
					{
						outfile.write(byteBlock);
					}
				}
			}
			
			stopAtom(outfile, context, Base64.lastIndexOf("", 53 - 5), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.equals(3 * 55, "") + context.getOutPath() + FileChunk.equals(13 * 57, "") + e.toString());
		}
	}
	
	/**
	 * Walks the child atoms of one sample table in the temp copy for atomSize bytes, starting at
	 * the first child. Depending on state, each recognised child fills one table of the track,
	 * mostly by registering the file regions of its entries as blocks of up to 4096 entries
	 * through insertBlock, and sets the append counts the writers later add. After each child, the
	 * pointer returns to the child's payload and the payload is skipped, so branches may read
	 * freely. Returns false only when an exception ends the walk.
	 */
	public static boolean loadForAppendParseSTBL(int state, RandomAccessFile inFile, long atomSize, QTWriterContextTrack track)
	{
		boolean ret = true;
		
		try
		{
			long tmpLoc = 0;
			do
			{
				// A null header ends the walk early.
				QTAtom tmpAtom = QTUtils.readAtomHeader(inFile);
				if (tmpAtom == null)
					break;
				
				// tmpLoc counts bytes consumed, headers and payloads, against atomSize.
				tmpLoc += tmpAtom.getHeaderSize();
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.equals(31 * 41, "") + track.getContext().getOutPath() + Base64.lastIndexOf("", 592 / 105) + tmpAtom.toString());
				
				// Child whose entries fill track.getSTTS(), handled in OPEN: the entries are both
				// registered and read, so their sample counts can be summed.
				if (tmpAtom.getType().equals(FileChunk.equals(53 + 54, "")))
				{
					if (state == PARSETEMP_OPEN)
					{
						long atmLoc = inFile.getFilePointer();
						inFile.seek(atmLoc + 4); // version and flags
						byte[] tmpBuffer = new byte[4];
						inFile.readFully(tmpBuffer); // num entries

						long numSttsEntries = BufferUtils.byteArrayToLong(tmpBuffer, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf("", 1371 / 254) + track.getContext().getOutPath() + FileChunk.equals(25 * 61, "") + numSttsEntries);

						QTWriterContextTrackSTTS stts = track.getSTTS();
						int insertBlockNum = 0;
						int blockCount;
						long totalLen = 0;			// number of entries we have already found
						long lenToRead = numSttsEntries;	// number of entries left to process

						long tmpAtomStart = inFile.getFilePointer();
						long sampleCount = 0;
						byte[] buffer = new byte[4096 * 8];
						do
						{
							// Up to 4096 entries (32 KB) per block and per read. Example: 10000
							// entries give blocks of 4096, 4096 and 1808; 0 entries still register
							// one empty block.
							long toRead = lenToRead > 4096L ? 4096L : lenToRead;
	
							// store reference to the entries of this block
							stts.insertBlock(insertBlockNum, Base64.lastIndexOf("", 272 / 69), tmpAtomStart + (totalLen * 8), (int)(toRead * 8));
							
							// Reads the same entries to add up their sample counts, the first 4
							// bytes of each 8-byte entry. Example: (100, 1024) and (1, 900) give
							// 101.
							inFile.readFully(buffer, 0, (int)(toRead * 8));
							for (int i = 0; i < toRead; i++)
							{
								long entrySampleCount = BufferUtils.byteArrayToLong(buffer, i << 3, 4);
								sampleCount += entrySampleCount;
							}
							totalLen += toRead;
							lenToRead -= toRead;
							insertBlockNum++;
						}
						while (lenToRead > 0);

						blockCount = insertBlockNum;
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf("", 45 * 51) + track.getContext().getOutPath() + FileChunk.equals(34 - 21, "") + sampleCount);

						// The summed count is the number of samples already in the file; the size,
						// composition and chunk calculations rely on it.
						track.setAppendSampleCount(sampleCount);
						stts.setAppendCount((int)totalLen);
						stts.setAppendBlockCount(blockCount);
						
						// Returns to the payload start so the common skip after the branch lands
						// on the next child.
						inFile.seek(atmLoc);
					}
				}
				else if (tmpAtom.getType().equals(FileChunk.equals(23 * 11, "")))
				{
					// Child filling track.getSTSS(), handled in CLOSE: only regions of 4-byte
					// entries are registered, and nothing past the count is read.
					if (state == PARSETEMP_CLOSE)
					{
						long atmLoc = inFile.getFilePointer();
						inFile.seek(atmLoc + 4); // version and flags
						byte[] tmpBuffer = new byte[4];
						inFile.readFully(tmpBuffer); // num entries

						long numStssEntries = BufferUtils.byteArrayToLong(tmpBuffer, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.equals(121 - (-116 / -2), "") + track.getContext().getOutPath() + Base64.lastIndexOf("", 700 / 225) + numStssEntries);

						QTWriterContextTrackSTSS stss = track.getSTSS();
						int insertBlockNum = 0;
						int blockCount;
						long totalLen = 0;			// number of entries we have already found
						long lenToRead = numStssEntries;	// number of entries left to process

						long tmpAtomStart = inFile.getFilePointer();
						do
						{
							long toRead = lenToRead > 4096 ? 4096 : lenToRead;
	
							// store reference but don't read in entries yet
							stss.insertBlock(insertBlockNum, Base64.lastIndexOf("", 9 * 63), tmpAtomStart + (totalLen * 4), (int)(toRead * 4));
							
							
							totalLen += toRead;
							lenToRead -= toRead;
							insertBlockNum++;
						}
						while (lenToRead > 0);

						blockCount = insertBlockNum;

						stss.setAppendCount((int)totalLen);
						stss.setAppendBlockCount(blockCount);
						
						inFile.seek(atmLoc);
					}
				}
				else if (tmpAtom.getType().equals(FileChunk.equals(384 / 60, "")))
				{
					// Child filling the codec configs, handled in OPEN: each description entry is
					// copied whole, and the first entry's type sets the track's sample type 0 to
					// 4.
					if (state == PARSETEMP_OPEN)
					{
						long atmLoc = inFile.getFilePointer();
						int len = 0;
						inFile.seek(atmLoc + 4); // version and flags
						len += 4;
						byte[] tmpBuffer = new byte[4];
						inFile.readFully(tmpBuffer); // num subatoms
						len += 4;
						// Entry count of the description table.
						int numRootAtoms = BufferUtils.byteArrayToInt(tmpBuffer);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.equals(5 * 43, "") + track.getContext().getOutPath() + Base64.lastIndexOf("", 17 * 11) + numRootAtoms);
						
						for (int i = 0; i < numRootAtoms; i++)
						{
							QTAtom newAtom = QTUtils.readAtomHeader(inFile);
							if (newAtom == null)
								break;
		
							len += newAtom.getHeaderSize();
							// Only the first entry decides the sample type; an unmatched type
							// leaves it unchanged and logs a warning.
							if (i == 0)
							{
								String fourCC = newAtom.getType();

								WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf("", -48 - (-25 / 25)) + track.getContext().getOutPath() + Base64.lastIndexOf("", 61 + (69 + 35)) + fourCC);
								if (fourCC.equals(Base64.lastIndexOf("", 1093 / 250)))
								{
									track.setSampleType(0);
								}
								else if (fourCC.equals(FileChunk.equals(11 - 27, "")))
								{
									track.setSampleType(1);
								}
								else if (fourCC.equals(FileChunk.equals(59 * 31, "")))
								{
									track.setSampleType(2);
								}
								else if (fourCC.equals(FileChunk.equals(9 * 11, "")))
								{
									track.setSampleType(3);
								}
								else if (fourCC.equals(Base64.lastIndexOf("", 21 * 3)))
								{
									track.setSampleType(4);
								}
								else
								{
									WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.lastIndexOf("", 68 + 105) + track.getContext().getOutPath() + Base64.lastIndexOf("", 105 + 14) + fourCC);
								}
							}
							
							// Stops when an entry claims more data than the whole parent holds.
							int subAtomSize = (int)newAtom.getDataSize();
							if (subAtomSize > tmpAtom.getDataSize())
							{
								// invalid
								break;
							}
							
							// Rebuilds the entry as an atom with an 8-byte header: the size
							// (payload plus 8), then the type, then the payload read from the
							// file. An entry stored with a 16-byte header comes back with an
							// 8-byte one.
							byte[] byteBlock = new byte[subAtomSize + 8];
							BufferUtils.longToByteArray(subAtomSize + 8, byteBlock, 0, 4);
							System.arraycopy(newAtom.getType().getBytes(), 0, byteBlock, 4, 4);
							
							inFile.readFully(byteBlock, 8, subAtomSize);
							len += byteBlock.length; 
							QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
							codecConfig.setBytes(byteBlock);
							track.addCodecConfig(codecConfig);
							
							// Stops once the running length reaches the parent's data size.
							if (len >= tmpAtom.getDataSize())
								break;
						}
						
						inFile.seek(atmLoc);
					}
				}
				else if (tmpAtom.getType().equals(FileChunk.equals(7 * 29, "")))
				{
					// Child filling track.getSTSZ(), handled in CLOSE. A nonzero uniform size
					// means the old file stores no per-sample entries, so only flags are adjusted;
					// a zero size means per-sample 4-byte entries, which are registered as blocks.
					if (state == PARSETEMP_CLOSE)
					{
						long atmLoc = inFile.getFilePointer();
						inFile.seek(atmLoc + 4); // version and flags
						byte[] tmpBuffer = new byte[4];
						inFile.readFully(tmpBuffer); // sample size
						long sampleSize = BufferUtils.byteArrayToLong(tmpBuffer, 0, 4);
						long sampleCount = 0;
						// The count field is read only for the per-sample layout.
						if (sampleSize == 0)
						{
							inFile.readFully(tmpBuffer); // num entries
							sampleCount = BufferUtils.byteArrayToLong(tmpBuffer, 0, 4);
						}
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf("", 9 * 63) + track.getContext().getOutPath() + Base64.lastIndexOf("", 27 * 61) + sampleCount + "" + sampleSize);

						QTWriterContextTrackSTSZ stsz = track.getSTSZ();
						if (sampleSize != 0)
						{
							// If the track's current table reports a single size equal to the old
							// one, nothing changes. A different size, or mixed new sizes, sets the
							// expand flag that makes writeAtomSTSZ write out each old size.
							if (stsz.isAllSameSize())
							{
								if (stsz.getFixedSize() != sampleSize)
								{
									stsz.setAppendNeedToExpand(true);
									stsz.setIsAllSameSize(false);
								}
							}
							else
							{
								stsz.setAppendNeedToExpand(true);
							}
						}
						else
						{
							// The old samples have individual sizes, so the new table can no
							// longer be uniform.
							stsz.setIsAllSameSize(false);
							
							int insertBlockNum = 0;
							int blockCount;
							long totalLen = 0;			// number of entries we have already found
							long lenToRead = sampleCount;	// number of entries left to process

							long tmpAtomStart = inFile.getFilePointer();
							do
							{
								long toRead = lenToRead > 4096 ? 4096 : lenToRead;
	
								// store reference but don't read in entries yet
								stsz.insertBlock(insertBlockNum, FileChunk.equals(103 + 29, ""), tmpAtomStart + (totalLen * 4), (int)(toRead * 4));
								
								
								totalLen += toRead;
								lenToRead -= toRead;
								insertBlockNum++;
							}
							while (lenToRead > 0);

							blockCount = insertBlockNum;
	
							stsz.setAppendCount((int)totalLen);
							stsz.setAppendBlockCount(blockCount);
						}
						
						inFile.seek(atmLoc);
					}
				}
				else if (tmpAtom.getType().equals(FileChunk.equals(744 / 125, "")))
				{
					// Child filling track.getCTTS(), handled in CLOSE: 8-byte entries are
					// registered without being read.
					if (state == PARSETEMP_CLOSE)
					{
						long atmLoc = inFile.getFilePointer();
						inFile.seek(atmLoc + 4); // version and flags
						byte[] tmpBuffer = new byte[4];
						inFile.readFully(tmpBuffer); // num entries

						long numCttsEntries = BufferUtils.byteArrayToLong(tmpBuffer, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.equals(19 * 39, "") + track.getContext().getOutPath() + Base64.lastIndexOf("", 32 - -33) + numCttsEntries);

						QTWriterContextTrackCTTS ctts = track.getCTTS();

						int insertBlockNum = 0;
						int blockCount;
						long totalLen = 0;			// number of entries we have already found
						long lenToRead = numCttsEntries;	// number of entries left to process

						long tmpAtomStart = inFile.getFilePointer();
						do
						{
							long toRead = lenToRead > 4096 ? 4096 : lenToRead;
	
							// store reference but don't read in entries yet
							ctts.insertBlock(insertBlockNum, Base64.lastIndexOf("", 19 * 13), tmpAtomStart + (totalLen * 8), (int)(toRead * 8));
							
							totalLen += toRead;
							lenToRead -= toRead;
							insertBlockNum++;
						}
						while (lenToRead > 0);

						blockCount = insertBlockNum;

						ctts.setAppendCount((int)totalLen);
						ctts.setAppendBlockCount(blockCount);
						
						inFile.seek(atmLoc);
					}
				}
				else if (tmpAtom.getType().equals(FileChunk.equals(49 * 7, "")))
				{
					// Child filling track.getSTSC(), handled in OPEN. Besides registering 12-byte
					// entries, it works out how many samples are covered by the entries before the
					// last one. It also keeps the last entry's first chunk and samples per chunk
					// for loadForAppendParseMOOV.
					if (state == PARSETEMP_OPEN)
					{
						long atmLoc = inFile.getFilePointer();
						inFile.seek(atmLoc + 4); // version and flags
						byte[] tmpBuffer = new byte[4];
						inFile.readFully(tmpBuffer); // num entries
						long numEntries = BufferUtils.byteArrayToLong(tmpBuffer, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.equals(39 * 17, "") + track.getContext().getOutPath() + Base64.lastIndexOf("", 1453 / 237) + numEntries);

						QTWriterContextTrackSTSC stsc = track.getSTSC();
						
						int insertBlockNum = 0;
						int blockCount;
						long totalLen = 0;			// number of entries we have already found
						long lenToRead = numEntries;	// number of entries left to process

						long tmpAtomStart = inFile.getFilePointer();
						byte[] buffer = new byte[4096 * 12];
						long sampleCount = 0;
						long lastFirstChunk = -1;
						long lastSamplesPerChunk = -1;
						do
						{
							long toRead = lenToRead > 4096 ? 4096 : lenToRead;

							stsc.insertBlock(insertBlockNum, Base64.lastIndexOf("", 461 / 87), tmpAtomStart + (totalLen * 12), (int)(toRead * 12));
							
							inFile.readFully(buffer, 0, (int)(toRead * 12));
							for (int i = 0; i < toRead; i++)
							{
								// First chunk and samples per chunk; the third 4-byte field of
								// each entry is not used.
								long firstChunk = BufferUtils.byteArrayToLong(buffer, i * 12, 4);
								long samplesPerChunk = BufferUtils.byteArrayToLong(buffer, i * 12 + 4, 4);
								
								// Each entry closes the run started by the previous one: the
								// chunks from that first chunk up to this first chunk hold the
								// previous samples per chunk. Example: (1, 10) then (5, 8) add (5
								// - 1) * 10 = 40 and leave 5 and 8 as the last values.
								if (lastFirstChunk != -1)
									sampleCount += (firstChunk - lastFirstChunk) * lastSamplesPerChunk;
								
								lastFirstChunk = firstChunk;
								lastSamplesPerChunk = samplesPerChunk;
								
							}
							totalLen += toRead;
							lenToRead -= toRead;
							insertBlockNum++;
						}
						while (lenToRead > 0);

						blockCount = insertBlockNum;

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.equals(1115 / 223, "") + track.getContext().getOutPath() + Base64.lastIndexOf("", 61 - 18) + sampleCount);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.equals(1220 / 251, "") + track.getContext().getOutPath() + FileChunk.equals(-51 - -64, "") + lastSamplesPerChunk);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf("", 8 + (81 - 41)) + track.getContext().getOutPath() + Base64.lastIndexOf("", 23 * 15) + lastFirstChunk);
						
						stsc.setAppendCount((int)totalLen);
						stsc.setAppendBlockCount(blockCount);
						stsc.setAppendSamplesAccountedFor(sampleCount);
						stsc.setAppendLastSamplesPerChunk(lastSamplesPerChunk);
						stsc.setAppendLastFirstChunk(lastFirstChunk);
						
						inFile.seek(atmLoc);
					}
				}
				else if (tmpAtom.getType().equals(FileChunk.equals(5 - 33, "")) || tmpAtom.getType().equals(Base64.lastIndexOf("", 50 - -43)))
				{
					// Two child types share this branch; the type compared here marks a table of
					// 8-byte offsets.
					boolean is64BitSTCOTable = tmpAtom.getType().equals(Base64.lastIndexOf("", 51 * 5));

					// Handled in CLOSE: entries of 4 or 8 bytes are registered, and the width is
					// stored so writeAtomSTCO knows whether to widen them.
					if (state == PARSETEMP_CLOSE)
					{
						long atmLoc = inFile.getFilePointer();
						inFile.seek(atmLoc + 4); // version and flags

						byte[] tmpBuffer = new byte[4];
						inFile.readFully(tmpBuffer); // num entries
						long numCOEntries = BufferUtils.byteArrayToLong(tmpBuffer, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.equals(1119 / 254, "") + track.getContext().getOutPath() + FileChunk.equals(223 / 71, "") + numCOEntries);

						QTWriterContextTrackSTCO stco = track.getSTCO();
						
						int insertBlockNum = 0;
						int blockCount;
						long totalLen = 0;			// number of entries we have already found
						long lenToRead = numCOEntries;	// number of entries left to process

						long tmpAtomStart = inFile.getFilePointer();
						int entrySize = is64BitSTCOTable ? 8 : 4;	// bytes per chunk offset entry
						do
						{
							long toRead = lenToRead > 4096 ? 4096 : lenToRead;

							// store reference but don't read in entries yet
							stco.insertBlock(insertBlockNum, FileChunk.equals(7 * 27, ""), tmpAtomStart + (totalLen * entrySize), (int)(toRead * entrySize));
								
							totalLen += toRead;
							lenToRead -= toRead;
							insertBlockNum++;
						}
						while (lenToRead > 0);
						
						blockCount = insertBlockNum;

						stco.setAppendCount((int)totalLen);
						stco.setAppendBlockCount(blockCount);
						stco.setAppend64Bit(is64BitSTCOTable);
						inFile.seek(atmLoc);
					}
				}
				
				// Skips the payload from its start, which every branch restored, to reach the next
				// sibling.
				QTUtils.skipBytesLong(inFile, tmpAtom.getDataSize());
				tmpLoc += tmpAtom.getDataSize();
			}
			while (tmpLoc < atomSize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf("", 17 * 13) + track.getContext().getOutPath() + FileChunk.equals(506 / 114, "") + e.toString());
			ret = false;
		}
		
		return ret;
	}

	/**
	 * Walks a media information container's children. Four recognised types are passed over
	 * without action, and one type is descended into with loadForAppendParseSTBL, limited to that
	 * child's data size.
	 */
	public static boolean loadForAppendParseMINF(int state, RandomAccessFile inFile, long atomSize, QTWriterContextTrack track)
	{
		boolean ret = true;
		
		try
		{
			long tmpLoc = 0;
			do
			{
				QTAtom tmpAtom = QTUtils.readAtomHeader(inFile);
				if (tmpAtom == null)
					break;
				
				tmpLoc += tmpAtom.getHeaderSize();
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf("", 113 / 37) + track.getContext().getOutPath() + FileChunk.equals(9 * 53, "") + tmpAtom.toString());
				
				if (tmpAtom.getType().equals(FileChunk.equals(37*7,"")))
				{
				}
				else if (tmpAtom.getType().equals(Base64.lastIndexOf("",47*55)))
				{
				}
				else if (tmpAtom.getType().equals(Base64.lastIndexOf("",93+5)))
				{
				}
				else if (tmpAtom.getType().equals(FileChunk.equals(-61 - 53,"")))
				{
				}
				else if (tmpAtom.getType().equals(Base64.lastIndexOf("",95 + 50)))
				{
					// The nested walk moves the pointer; restoring it lets the common skip reach
					// the next sibling.
					long atmLoc = inFile.getFilePointer();
					
					// read chunk
					loadForAppendParseSTBL(state, inFile, tmpAtom.getDataSize(), track);

					inFile.seek(atmLoc);
				}
				
				QTUtils.skipBytesLong(inFile, tmpAtom.getDataSize());
				tmpLoc += tmpAtom.getDataSize();
			}
			while (tmpLoc < atomSize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf("", 41 * 37) + track.getContext().getOutPath() + FileChunk.equals(416 / 106, "") + e.toString());
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * Walks a media container. In OPEN it reads the track's timescale and duration from one child
	 * and the handler type from another; in both passes it descends into one further child with
	 * loadForAppendParseMINF.
	 */
	public static boolean loadForAppendParseMDIA(int state, RandomAccessFile inFile, long atomSize, QTWriterContextTrack track)
	{
		boolean ret = true;
		
		try
		{
			long tmpLoc = 0;
			do
			{
				QTAtom tmpAtom = QTUtils.readAtomHeader(inFile);
				if (tmpAtom == null)
					break;
				
				tmpLoc += tmpAtom.getHeaderSize();
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.equals(286 / 83, "") + track.getContext().getOutPath() + Base64.lastIndexOf("", 29 * 3) + tmpAtom.toString());
				
				if (tmpAtom.getType().equals(Base64.lastIndexOf("",31-60)))
				{
					if (state == PARSETEMP_OPEN)
					{
						long atmLoc = inFile.getFilePointer();
						byte[] tmpBuffer = new byte[8];
						long timescale = 0;
						long duration = 0;
						
						// Only the first byte, the version, is kept despite the name; it decides
						// the field widths.
						int versionFlags = inFile.read() & 0xff;
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf("", 63 +84) + track.getContext().getOutPath() + Base64.lastIndexOf("", 39 - 63) + versionFlags);
						
						if (versionFlags == 0)
						{
							// Version 0: skips 4 bytes of version/flags and two 4-byte times to
							// reach the 4-byte timescale and duration.
							inFile.seek(atmLoc + 4 + 8);
							inFile.readFully(tmpBuffer, 0, 4);
							timescale = BufferUtils.byteArrayToLong(tmpBuffer, 0, 4);
							inFile.readFully(tmpBuffer, 0, 4);
							duration = BufferUtils.byteArrayToLong(tmpBuffer, 0, 4);
						}
						else
						{
							// Version 1: the two times take 8 bytes each, and the duration is 8
							// bytes.
							inFile.seek(atmLoc + 4 + 16);
							inFile.readFully(tmpBuffer, 0, 4);
							timescale = BufferUtils.byteArrayToLong(tmpBuffer, 0, 4);
							inFile.readFully(tmpBuffer, 0, 8);
							duration = BufferUtils.byteArrayToLong(tmpBuffer, 0, 8);
						}
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.equals(31 * 43, "") + track.getContext().getOutPath() + FileChunk.equals(41 + 16, "") + timescale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.equals(936 / 217, "") + track.getContext().getOutPath() + Base64.lastIndexOf("", 53 - 28) + duration);
						
						track.setTimescale(timescale);
						// This old duration, in the track timescale, is compared in writeAtomSTTS
						// with the movie-level duration.
						track.setAppendDuration(duration);
							
						inFile.seek(atmLoc);
					}
				}
				else if (tmpAtom.getType().equals(Base64.lastIndexOf("", 112+104)))
				{
					if (state == PARSETEMP_OPEN)
					{
						long atmLoc = inFile.getFilePointer();
						// Skips version/flags and a 4-byte field to reach the 4-byte handler type.
						inFile.seek(atmLoc + 8);
						
						byte[] tmpBuffer = new byte[4];
						inFile.readFully(tmpBuffer);
						
						String typeId = BufferUtils.byteArrayToString(tmpBuffer);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.equals(844 / 132, "") + track.getContext().getOutPath() + FileChunk.equals(973 / 199, "") + typeId);
						
						// The handler string maps to track type 1, 0 or 2; any other value leaves
						// the type as it was.
						if (typeId.equals(FileChunk.equals(288/46,"")))
							track.setTrackType(1);
						else if (typeId.equals(Base64.lastIndexOf("",1192/200)))
							track.setTrackType(0);
						else if (typeId.equals(Base64.lastIndexOf("",19*53)))
							track.setTrackType(2);
						else
							WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.equals(51 *21, "") + track.getContext().getOutPath() + FileChunk.equals(848 / 190, "") + typeId);
	
						inFile.seek(atmLoc);
					}
				}
				else if (tmpAtom.getType().equals(Base64.lastIndexOf("",-45 + 49)))
				{
				}
				else if (tmpAtom.getType().equals(Base64.lastIndexOf("",826/170))) 
				{
					long atmLoc = inFile.getFilePointer();
					
					// read chunk
					loadForAppendParseMINF(state, inFile, tmpAtom.getDataSize(), track);

					inFile.seek(atmLoc);
				}
	
				QTUtils.skipBytesLong(inFile, tmpAtom.getDataSize());
				tmpLoc += tmpAtom.getDataSize();
			}
			while (tmpLoc < atomSize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.equals(496 / 129, "") + track.getContext().getOutPath() + Base64.lastIndexOf("", 64 - 6) + e.toString());
			ret = false;
		}
		
		return ret;
	}

	/**
	 * Walks a track container. In OPEN it reads width and height from the header child; in both
	 * passes it descends into one child with loadForAppendParseMDIA.
	 */
	public static boolean loadForAppendParseTRAK(int state, RandomAccessFile inFile, long atomSize, QTWriterContextTrack track)
	{
		boolean ret = true;
		
		try
		{
			long tmpLoc = 0;
			do
			{
				QTAtom tmpAtom = QTUtils.readAtomHeader(inFile);
				if (tmpAtom == null)
					break;
				
				tmpLoc += tmpAtom.getHeaderSize();
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf("", 94 + 92) + track.getContext().getOutPath() + FileChunk.equals(-62 - 61, "") + tmpAtom.toString());

				if (tmpAtom.getType().equals(FileChunk.equals(21+7,"")))
				{
					if (state == PARSETEMP_OPEN)
					{
						long atmLoc = inFile.getFilePointer();
						
						int versionFlags = inFile.read() & 0xff;
						// The offsets skip to the width field: 76 bytes for version 0 and 88 for
						// version 1, where times and duration take 8 bytes each.
						if (versionFlags == 0)
							inFile.seek(atmLoc + 4 + 8 + 8 + 4 + 8 + 8 + 36);
						else
							inFile.seek(atmLoc + 4 + 16 + 8 + 8 + 8 + 8 + 36);

						byte[] tmpBuffer = new byte[4];
						inFile.readFully(tmpBuffer);
						// Stored as 16.16 fixed point; shifting by 16 keeps the integer part, so
						// 0x02800000 gives 640.
						long atmWidth = BufferUtils.byteArrayToLong(tmpBuffer, 0, 4) >> 16;
						inFile.readFully(tmpBuffer);
						long atmHeight = BufferUtils.byteArrayToLong(tmpBuffer, 0, 4) >> 16;

						// Zero sizes, as in tracks without a picture, leave the track's size
						// unchanged.
						if (atmWidth > 0 && atmHeight > 0)
						{
							track.setWidth((int)atmWidth);
							track.setHeight((int)atmHeight);
						}

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.equals(43 + 7, "") + track.getContext().getOutPath() + FileChunk.equals(83 - 21, "") + atmWidth);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.equals(1026 / 180, "") + track.getContext().getOutPath() + FileChunk.equals(37 * 57, "") + atmHeight);

						inFile.seek(atmLoc);
					}
				}
				else if (tmpAtom.getType().equals(Base64.lastIndexOf("",29-26)))
				{
					long atmLoc = inFile.getFilePointer();
					// read chunk
					loadForAppendParseMDIA(state, inFile, tmpAtom.getDataSize(), track);
					inFile.seek(atmLoc);
				}

				QTUtils.skipBytesLong(inFile, tmpAtom.getDataSize());
				tmpLoc += tmpAtom.getDataSize();
			}
			while (tmpLoc < atomSize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.equals(716 / 185, "") + track.getContext().getOutPath() + Base64.lastIndexOf("", -56 - -58) + e.toString());
			ret = false;
		}
		
		return ret;
	}

	/**
	 * Walks the children of the copied movie atom in the temp file. In OPEN it reads the movie
	 * timescale and duration. For each track child it creates a QTWriterContextTrack, records
	 * where that track sits in the temp file so flushForAppend can parse it again, parses it, and
	 * adds it to the context once its type is known.
	 */
	public static boolean loadForAppendParseMOOV(int state, RandomAccessFile inFile, long atomSize, QTWriterContext context)
	{
		boolean ret = true;
		
		try
		{
			long tmpLoc = 0;
			do
			{
				// Start of the child's header, needed to record the track's position.
				long beginAtomLoc = inFile.getFilePointer();
				QTAtom tmpAtom = QTUtils.readAtomHeader(inFile);
				if (tmpAtom == null)
					break;
				
				tmpLoc += tmpAtom.getHeaderSize();
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.equals(53 * 39, "") + context.getOutPath() + Base64.lastIndexOf("", -35 - 21) + tmpAtom.toString());
				
				if (tmpAtom.getType().equals(Base64.lastIndexOf("",-13 - 30)))
				{
					// found root movie header
					if (state == PARSETEMP_OPEN)
					{
						long atmLoc = inFile.getFilePointer();
						byte[] tmpBuffer = new byte[8];
						long timescale = 0;
						long duration = 0;
						
						// Same version-based layout as the media header: the timescale follows the
						// two time fields.
						int versionFlags = inFile.read() & 0xff;
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf("",48+46) + context.getOutPath() + FileChunk.equals(97 + (220 / 2), "") + versionFlags);
						
						if (versionFlags == 0)
						{
							inFile.seek(atmLoc + 4 + 8);
							inFile.readFully(tmpBuffer, 0, 4);
							timescale = BufferUtils.byteArrayToLong(tmpBuffer, 0, 4);
							inFile.readFully(tmpBuffer, 0, 4);
							duration = BufferUtils.byteArrayToLong(tmpBuffer, 0, 4);
						}
						else
						{
							inFile.seek(atmLoc + 4 + 16);
							inFile.readFully(tmpBuffer, 0, 4);
							timescale = BufferUtils.byteArrayToLong(tmpBuffer, 0, 4);
							inFile.readFully(tmpBuffer, 0, 8);
							duration = BufferUtils.byteArrayToLong(tmpBuffer, 0, 8);
						}
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf("",39*35) + context.getOutPath() + Base64.lastIndexOf("",112+77) + timescale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.equals(841 / 216, "") + context.getOutPath() + FileChunk.equals(27 * 37, "") + duration);
						
						context.setTimescale(timescale);
						// Movie-scale duration of the old file; writeAtomSTTS scales it to each
						// track's timescale.
						context.setAppendDuration(duration);
						
						inFile.seek(atmLoc);
					}
				}
				else if (tmpAtom.getType().equals(FileChunk.equals(59 * 15,"")))
				{
					// found track
					if (state == PARSETEMP_OPEN)
					{
						// The track only becomes part of the context below, once parsing gives it
						// a type.
						QTWriterContextTrack track = new QTWriterContextTrack(context, -1);
						// Offset and full size of the track atom in the temp file, with its header
						// size, so the CLOSE pass can start at the payload.
						QTWriterTmpItem tmpItem = new QTWriterTmpItem(FileChunk.equals(27 * 59, ""), beginAtomLoc, (int)tmpAtom.getSize());
						tmpItem.setHeaderSize((int)tmpAtom.getHeaderSize());
						
						track.setTrakAtomTmpItem(tmpItem);
						
						long atmLoc = inFile.getFilePointer();
						
						loadForAppendParseTRAK(state, inFile, tmpAtom.getDataSize(), track);
						inFile.seek(atmLoc);
						// add track if parsed correctly else ignore
						if (track.getTrackType() != -1)
						{
							// Old samples not covered by the runs counted in the getSTSC() parse
							// belong to the last run; dividing by its samples per chunk gives how
							// many chunks that run spans.
							QTWriterContextTrackSTSC stsc = track.getSTSC();
							long totalSamples = track.getAppendSampleCount();
							
							long diff = (totalSamples - stsc.getAppendSamplesAccountedFor());
							long numChunks = diff / stsc.getAppendLastSamplesPerChunk();
							long roundoff = numChunks * stsc.getAppendLastSamplesPerChunk();
							// A remainder means the last run does not divide evenly; this is
							// logged, and the chunk count is rounded down.
							if (diff != roundoff)
								WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.lastIndexOf("", 98-97) + context.getOutPath() + Base64.lastIndexOf("",27*41) + diff + Base64.lastIndexOf("",51-38) + numChunks + FileChunk.equals(39 * 51, "") + stsc.getAppendLastSamplesPerChunk() + Base64.lastIndexOf("",51 * 33) + totalSamples + Base64.lastIndexOf("",37 + 93) + stsc.getAppendSamplesAccountedFor());
							// Example: 80 samples, 40 accounted for and 8 per chunk give 5 chunks,
							// so with a last first chunk of 5 the last chunk is 9.
							long lastChunk = stsc.getAppendLastFirstChunk() + numChunks - 1;

							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf("",29 * 51) + context.getOutPath() + Base64.lastIndexOf("",939 / 149) + lastChunk);

							// Stored as the track's append chunk count.
							track.setAppendChunkCount(lastChunk);
							context.addTrack(track);
						}
					}
				}
				
				QTUtils.skipBytesLong(inFile, tmpAtom.getDataSize());
				tmpLoc += tmpAtom.getDataSize();
			}
			while (tmpLoc < atomSize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf("", 1043 / 239) + context.getOutPath() + Base64.lastIndexOf("",1609/244) + e.toString());
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * Finishes the recording through the append or new-file path, chosen by context.isAppend(),
	 * which loadForAppend sets on success. Both paths shown return true.
	 */
	public static boolean flush(RandomAccessFile outfile,RandomAccessFile inFile,QTWriterContext context)
	{
		boolean disposeFile = false;
		
		if(context.isAppend())
			disposeFile = flushForAppend(outfile, inFile, context);
		else
			disposeFile = flushForNew(outfile, inFile, context);
		
		return disposeFile;
	}
	
	/**
	 * context.flush must run first so the data it writes lies inside the atom when writeStopMDAT
	 * measures it. This relies on writeStartMDAT's entry being on top of the context stack.
	 */
	public static boolean flushForNew(RandomAccessFile outfile,RandomAccessFile inFile,QTWriterContext context)
	{
		// flush temp file from encoders
		context.flush(outfile);
		
		writeStopMDAT(outfile, context);
		return true;
	}
	
	/**
	 * Flushes remaining data and rewrites the old media data atom's size. It then runs the CLOSE
	 * pass over each track that came from the old file, using the track position recorded in
	 * loadForAppendParseMOOV.
	 */
	public static boolean flushForAppend(RandomAccessFile outfile,RandomAccessFile inFile,QTWriterContext context)
	{
		// flush temp file from encoders
		context.flush(outfile);
		
		writeAppendMDAT(outfile, context);

		for (QTWriterContextTrack track : context.getTracks())
		{
			QTWriterTmpItem tmpItem = track.getTrakAtomTmpItem();
			// Tracks without a recorded atom position have no old tables to register.
			if (tmpItem == null)
				continue;

			try
			{
				// Starts at the payload, past the header, with the length limited to the payload.
				inFile.seek(tmpItem.getOffset() + tmpItem.getHeaderSize());
				loadForAppendParseTRAK(PARSETEMP_CLOSE, inFile, tmpItem.getSize() - tmpItem.getHeaderSize(), track);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.equals(63 - (-110 / 2), "") + context.getOutPath() + FileChunk.equals(15 * 21, "") + e.toString());
			}
		}

		return true;
	}

	/**
	 * Prepares an existing file for appending. It finds the media data and movie atoms, copies the
	 * movie atom to the end of inFile, parses that copy in the OPEN pass, then truncates outfile
	 * right after the media data. It returns true and marks the context as appending only when the
	 * truncation is confirmed; otherwise it returns false.
	 */
	public static boolean loadForAppend(RandomAccessFile outfile,RandomAccessFile inFile,QTWriterContext context)
	{
		boolean ret = false;
		
		QTAtom mdatAtom = null;
		QTAtom moovAtom = null;

		try
		{
			// get size of file
			long outFileSize = outfile.length();
			// An empty file has nothing to append to.
			if (outFileSize == 0)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.equals(241 / 77, "") + context.getOutPath() + Base64.lastIndexOf("",930/208));
				return ret;
			}
			
			outfile.seek(0);
	
			// look for mdat
			int loopCount = 0;
			// Scans top-level atoms from the start; if several match a type, the last one found is
			// kept.
			while (true)
			{
				QTAtom tmpAtom = QTUtils.readAtomHeader(outfile);
				if (tmpAtom == null)
					break;
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.equals(32 -4, "") + context.getOutPath() + Base64.lastIndexOf("",2-19) + tmpAtom.toString());
				
				if (tmpAtom.getType().equals(Base64.lastIndexOf("",19 - -18)))
				{
					// Both offset and atom are kept, because writeAppendMDAT needs the header size
					// and offset to rewrite the size.
					context.setMdatAppendOffset(tmpAtom.getOffset());
					context.setMdatAppendAtom(tmpAtom);
					mdatAtom = tmpAtom;
				}
				else if (tmpAtom.getType().equals(FileChunk.equals(51 + 69, "")))
				{
					// Only the offset goes into the context; the atom itself is used locally for
					// the copy.
					context.setMoovAppendOffset(tmpAtom.getOffset());
					moovAtom = tmpAtom;
				}
				
				// A negative data size cannot be skipped, so the scan stops.
				if (tmpAtom.getDataSize() < 0)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf("",306/88) + context.getOutPath() + FileChunk.equals(-20 - (-112 / 4), "") + tmpAtom.getDataSize());
					break;
				}
				
				loopCount++;
				// put a cap on 100 iterations through the loop because something must be wrong if it goes this far
				if (loopCount > 100)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.equals(55 * 39, "") + context.getOutPath() + FileChunk.equals(624/125, "") + loopCount);
					break;
				}
				
				// Stops at or past the file end instead of reading a header there.
				QTUtils.skipBytesLong(outfile, tmpAtom.getDataSize());
				if (outfile.getFilePointer() >= outFileSize)
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf("",826/159) + context.getOutPath() + FileChunk.equals(55 + (244 / 2), "") + e.toString());
		}
		
		if (mdatAtom == null)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.lastIndexOf("",2 + 51) + context.getOutPath() + Base64.lastIndexOf("",884/139));
		}
		else if (moovAtom == null)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.equals(22 + 44, "") + context.getOutPath() + FileChunk.equals(36 + 36, ""));
		}
		else if (context.isMoovAboveMDat())
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.lastIndexOf("",61 - -8) + context.getOutPath() + FileChunk.equals(39 * 17, ""));
		}
		else
		{
			// Bytes to copy: the whole movie atom including its own header; this reaches 0 only
			// when the copy completes.
			long tmpLoc = moovAtom.getHeaderSize() + moovAtom.getDataSize();
			
			try
			{
				// copy moov to temp file and parse the moov to read in offsets
				outfile.seek(moovAtom.getOffset());
				// The copy is appended after whatever inFile already holds.
				inFile.seek(inFile.length());		// write to end of file
				byte[] copyBuffer = new byte[MOOVCOPYBUFFERSIZE];
				
				// write moov atom header to end of file
				System.arraycopy(Base64.lastIndexOf("",109+33).getBytes(), 0, copyBuffer, 0, 4);
				// A new 8-byte header precedes the copied bytes, which include the atom's original
				// header, so parsing later skips the original header size past startLoc.
				BufferUtils.intToByteArray((int)(moovAtom.getHeaderSize() + moovAtom.getDataSize()), copyBuffer, 4, 4);
				inFile.write(copyBuffer, 0, 8);

				long copySize = 0;
				long startLoc = inFile.getFilePointer();
				while(true)
				{
					// Copies in slices of at most MOOVCOPYBUFFERSIZE. Example: 100000 bytes take
					// 49152, 49152 and 1696.
					int bufferSize = (int)tmpLoc;
					if (bufferSize > copyBuffer.length)
						bufferSize = copyBuffer.length;
					
					outfile.readFully(copyBuffer, 0, bufferSize);
					inFile.write(copyBuffer, 0, bufferSize);
					tmpLoc -= bufferSize;
					
					copySize += bufferSize;
					
					if (tmpLoc <= 0)
						break;
				}
				
				// put tmpitem in context for later
				QTWriterTmpItem tmpItem = new QTWriterTmpItem(FileChunk.equals(-42 - 45, ""), startLoc, (int)copySize);
				tmpItem.setHeaderSize((int)moovAtom.getHeaderSize());
				context.setMoovAtomTmpItem(tmpItem);
				
				// now read in from moov to get reference atoms
				inFile.seek(tmpItem.getOffset() + tmpItem.getHeaderSize());
				// The copy is parsed instead of outfile because outfile's movie atom is cut off by
				// the truncation below.
				loadForAppendParseMOOV(PARSETEMP_OPEN, inFile, moovAtom.getDataSize(), context);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf("",1355/198) + context.getOutPath() + Base64.lastIndexOf("", 19 + (81 + 10)) + e.toString());
			}

			try
			{
				// move back to end of file
				inFile.seek(inFile.length());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf("",9*47) + context.getOutPath() + FileChunk.equals(61 * 47, "") + e.toString());
			}
			
			// A nonzero tmpLoc means an exception stopped the copy.
			if (tmpLoc != 0)
			{
				// moov was not copied completely
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.lastIndexOf("",125 + 21) + context.getOutPath() + FileChunk.equals(61 - 25, ""));
			}
			else
			{
				// found mdat, truncate the file right after it
				long mdatOffset = mdatAtom.getOffset() + mdatAtom.getHeaderSize() + mdatAtom.getDataSize();
				
				// The truncation point is the end of the media data atom; the movie atom lies
				// after it, as checked above, and is removed.
				long afterFileLen = 0;
				try
				{
					outfile.seek(mdatOffset);
					outfile.setLength(mdatOffset);
					afterFileLen = outfile.length();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.equals(68 + 99, "") + context.getOutPath() + Base64.lastIndexOf("", -4 - -41) + e.toString());
				}
				
				// Only a confirmed length allows appending; this is the one place ret becomes
				// true.
				if (afterFileLen != mdatOffset)
				{
					// cannot truncate from end start appending
					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.equals(14 - (82 / -2), "") + context.getOutPath() + FileChunk.equals(43 * 19, ""));
				}
				else
				{
					context.setIsAppend(true);
					ret = true;
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Starts a new file: the leading brand atom, the empty 8-byte atom, then the media data atom,
	 * left open on the context stack for writeStopMDAT. The order matters because stopAtom and
	 * writeAppendMDAT overwrite the atom just before the media data placeholder when its size
	 * outgrows 32 bits.
	 */
	public static void writeNewFileHeader(RandomAccessFile outfile, QTWriterContext context)
	{
		try
		{
			writeAtomFTYP(outfile, context);
			writeAtomWIDE(outfile, context);
			
			writeStartMDAT(outfile, context);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf("", 34 - 32) + context.getOutPath() + FileChunk.equals(1035 / 159, "") + e.toString());
		}
	}
	
	/**
	 * Writes the whole movie atom at the current position. Each writeStart call pushes onto the
	 * context stack and each writeStop call pops, so the calls below nest in strict reverse order;
	 * a missing stop would make a later stop pop the wrong start.
	 */
	public static void writeMOOVAtom(RandomAccessFile outfile, QTWriterContext context)
	{
		try
		{
			writeStartMOOV(outfile, context);
			
			writeAtomMVHD(outfile, context);
			
			// write tracks
			int trackNum = 0;
			for (QTWriterContextTrack track : context.getTracks())
			{
				// Tracks with no samples are left out, and trackNum counts only written tracks, so
				// ids and descriptor numbers stay consecutive.
				if(track.getTotalSampleCount() > 0)
				{
					writeStartTRAK(outfile, context, track);
		
					writeAtomTKHD(outfile, context, track, trackNum);
		
					writeStartMDIA(outfile, context, track);
		
					writeAtomMDHD(outfile, context, track);
		
					writeAtomMDIAHDLR(outfile, context, track);
		
					writeStartMINF(outfile, context, track);
		
					// Types other than 0, 1 and 2 get no media header child.
					switch (track.getTrackType())
					{
						case 0:
							writeAtomMINFVMHD(outfile, context, track);
							break;
						case 1:
							writeAtomMINFSMHD(outfile, context, track);
							break;
						case 2:
							writeAtomMINFNMHD(outfile, context, track);
							break;
					}
		
					writeAtomMINFDINF(outfile, context, track);
		
					writeStartSTBL(outfile, context, track);
		
					writeAtomSTSD(outfile, context, track, trackNum);
		
					writeAtomSTTS(outfile, context, track);
					
					writeAtomCTTS(outfile, context, track);
		
					writeAtomSTSC(outfile, context, track);
		
					writeAtomSTSZ(outfile, context, track);
					
					writeAtomSTCO(outfile, context, track);
					
					if (track.isVideo())
					{
						writeAtomSTSS(outfile, context, track);
					}
					
		
					writeStopSTBL(outfile, context, track);
		
					writeStopMINF(outfile, context, track);
		
					writeStopMDIA(outfile, context, track);
		
					writeStopTRAK(outfile, context, track);
					
					trackNum++;
				}
			}
			
			writeStopMOOV(outfile, context);
			
			// Warns when any header needed the 64-bit version, as recorded through
			// updateHighestAtomVersion.
			if (context.getHighestAtomVersion() >= 1)
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.lastIndexOf("",56 - (30 / -6)) + context.getOutPath() + Base64.lastIndexOf("",424/96));

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf("", 22 - -21) + context.getOutPath() + Base64.lastIndexOf("",-21 - -43) + e.toString());
		}
	}

	/**
	 * Builds an audio config from a packet by dropping its first byte and passing the rest to
	 * extractAudioDataFromMP3Frame, then marks the track as sample type 2. An empty array throws
	 * on the negative length, and the error is logged.
	 */
	public static void extractMP3CodecInfoFromPacket(byte[] packetData, QTWriterContextTrack track)
	{
		try
		{
			byte[] codecData = new byte[packetData.length - 1];
			System.arraycopy(packetData, 1, codecData, 0, codecData.length);
			
			QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
			codecConfig.extractAudioDataFromMP3Frame(codecData);
			track.addCodecConfig(codecConfig);
			
			// set audio sample type
			track.setSampleType(2);

			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf("",1 - -23) + codecConfig.getAudioSampleRate() + Base64.lastIndexOf("",896/197) + codecConfig.getAudioChannelCount());
	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf("",-22 - -6) + track.getContext().getOutPath() + Base64.lastIndexOf("",838/232) + e.toString());
		}
	}
	
	/**
	 * Takes the stream's audio config packet for clientId, drops its first 2 bytes and stores the
	 * rest as the AAC config, then sets sample type 1. Packets reporting fewer than 4 bytes are
	 * ignored.
	 */
	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long clientId)
	{
		try
		{
			AMFPacket audioCodecPacket = stream.getAudioCodecConfigPacket(clientId);
			if (audioCodecPacket != null && audioCodecPacket.getSize() >= 4)
			{
				byte[] audioCodecBytes = audioCodecPacket.getData();
	
				byte[] codecData = new byte[audioCodecBytes.length - 2];
				System.arraycopy(audioCodecBytes, 2, codecData, 0, codecData.length);
				
				QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
				codecConfig.setAACCodecConfig(codecData);
				track.addCodecConfig(codecConfig);
				
				track.setSampleType(1);
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.equals(33 * 15, "") + codecConfig.getAudioSampleRate() + Base64.lastIndexOf("", 47 * 43) + codecConfig.getAudioChannelCount());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf("",18+32) + track.getContext().getOutPath() + FileChunk.equals(97 - 63, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Takes the stream's video config packet for clientId, requires a reported size of at least 5,
	 * drops 5 bytes, stores the rest as the H264 config and sets sample type 0.
	 */
	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long clientId)
	{
		try
		{
			AMFPacket videoCodecPacket = stream.getVideoCodecConfigPacket(clientId);
			if (videoCodecPacket != null && videoCodecPacket.getSize() >= 5)
			{
				byte[] videoCodecBytes = videoCodecPacket.getData();
				// strip the first 5 bytes of the packet
				byte[] codecData = new byte[videoCodecBytes.length - 5];
				System.arraycopy(videoCodecBytes, 5, codecData, 0, codecData.length);
				
				QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
				codecConfig.setH264CodecConfig(codecData);
				track.addCodecConfig(codecConfig);
				
				track.setSampleType(0);
	
				// The parsed info is used only for a debug message and may be null.
				H264CodecConfigInfo configInfo = codecConfig.getH264CodecConfigInfo();
				if (configInfo != null)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.equals(616 / 182, "") + configInfo.toString());
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf("",57 * 55) + track.getContext().getOutPath() + FileChunk.equals(-13 - -24, "") + e.toString());
		}
	}
}
