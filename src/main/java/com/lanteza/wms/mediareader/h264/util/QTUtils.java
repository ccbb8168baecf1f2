/*
 * Builds a tree of QTAtom objects from a box-structured media file, read through a random-access
 * reader. parseQTMediaContainer scans the top-level boxes and hands some of them to two branches.
 * One branch is parseAtommoov, which descends through parseAtomtrak, parseAtommdia, parseAtomminf
 * and parseAtomstbl. The other is parseAtommoof, which feeds each child it passes on to
 * parseAtomtraf, which fills per-track fragment tables. Every parser reads a child header with
 * readAtomHeader, acts on the types it recognises and skips the rest by data size. The reader's
 * file pointer is the state they all share, so each parser must leave it at the end of its box.
 * parseAtomtraf links a fragment to a track's sample table and key settings only when the movie
 * atom is already stored on the container, and large tables can be served from the parse context's
 * index reader instead of being copied into memory.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntBuffer;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongBuffer;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtomedts;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtommfhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoof;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomsinf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtkhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtraf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTAtomudta;
import com.lanteza.wms.mediareader.h264.atom.QTEditListEntry;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentMfhdData;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentTrakData;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;

import java.io.RandomAccessFile;
import java.util.Arrays;

public class QTUtils {

	public static final boolean debug = false;

	/**
	 * Byte length of every key ID read from the protection boxes in parseAtomtraf and
	 * parseAtomsinf.
	 */
	public static final int PLAYREADY_KEYIDSIZE = 16;
	/**
	 * Compared with the 16-byte identifier read in parseAtomsinf; key settings are taken from the
	 * box only on a match.
	 */
	public static final byte[] UUID_TRACKBOX = {};
	/**
	 * Compared with the 16-byte identifier of a fragment box in parseAtomtraf; a
	 * PlayReadySampleIndex is built only on a match.
	 */
	public static final byte[] UUID_FRAGBOX = {};
	/**
	 * Compared with the 16-byte identifier of a box in parseAtommoov; a PlayReadyMediaInfo is
	 * built only on a match.
	 */
	public static final byte[] UUID_PROTECTIONBOX = {};
	
	/**
	 * Moves the pointer by len relative to where it is now, so a negative len moves backwards.
	 * Exceptions are printed to standard output and not rethrown, so the caller goes on from
	 * wherever the failed seek left the reader.
	 */
	public static void skipBytesLong(IRandomAccessReader ad, long len)
	{
		try {
			ad.seek(ad.getFilePointer() + len);
		} catch (Exception ex) {
			System.out.println(FileChunk.equals(74,"")+ex.toString());		
		}
	}

	/**
	 * Same relative seek as the reader overload, for a plain RandomAccessFile, with the same
	 * print-and-continue handling of exceptions.
	 */
	public static void skipBytesLong(RandomAccessFile ad, long len)
	{
		try {
			ad.seek(ad.getFilePointer() + len);
		} catch (Exception ex) {
			System.out.println(Base64.lastIndexOf("",-13)+ex.toString());		
		}
	}

	/**
	 * Reads a box header at the current pointer: a 4-byte size, then a 4-byte type name. A size of
	 * 1 means an 8-byte size follows, so the header length passed to QTAtom is 8 or 16 bytes. For
	 * example, a size field of 1 followed by the 8-byte value 0x100000010 gives atomSize
	 * 0x100000010 and a header length of 16. The pointer is left at the start of the payload.
	 */
	public static QTAtom readAtomHeader(IRandomAccessReader ad) throws Exception
	{
		QTAtom atom = null;
		try
		{
			// The position is taken before any byte is read, so the QTAtom records where the box
			// starts, header included.
			long filePos = ad.getFilePointer();
			long atomSize = 0;
			int ptr = 0;
			byte[] buf = new byte[4];
			ad.read(buf,0,4);
			atomSize = BufferUtils.byteArrayToLong(buf,0,4);
			ptr += 4;
			ad.read(buf,0,4);
			ptr += 4;
			String atomName = new String(buf, FileChunk.equals(15, ""));

			if (atomSize == 1)
			{
				// 64 bit size
				byte[] buf2 = new byte[8];
				ad.read(buf2,0,8);
				atomSize = BufferUtils.byteArrayToLong(buf2,0,8);
				ptr += 8;
			}

			atom = new QTAtom(atomName, filePos, atomSize, ptr);
		}
		catch(Exception ex) {
			throw ex;
		}
		return atom;
	}

	/**
	 * Same header layout as the reader overload. readFully throws EOFException when the file ends
	 * inside the header, instead of returning a partly filled buffer.
	 */
	public static QTAtom readAtomHeader(RandomAccessFile ad) throws Exception
	{
		QTAtom atom=null;
		try
		{
			long filePos = ad.getFilePointer();
			long atomSize = 0;
			int ptr = 0;
			byte[] buf = new byte[4];

			ad.readFully(buf,0,4);
			atomSize = BufferUtils.byteArrayToLong(buf,0,4);
			ptr += 4;

			ad.readFully(buf,0,4);
			ptr += 4;
			String atomName = new String(buf,FileChunk.equals(6,""));

			if (atomSize == 1) 
			{
				// 64 bit size
				byte[] buf2 = new byte[8];
				ad.readFully(buf2,0,8);
				atomSize = BufferUtils.byteArrayToLong(buf2,0,8);
				ptr += 8;
			}
			
			atom = new QTAtom(atomName, filePos, atomSize, ptr);
		}
		catch(Exception ex) {
			throw ex;
		}
		return atom;
	}

	/**
	 * Walks the top-level boxes until dataLength bytes have been covered, storing the parsed movie
	 * atom and every fragment on the new container. It throws if a box size is not positive or if
	 * no box reached parseAtommoov. The container is flushed only after the whole range has been
	 * walked.
	 */
	public static QTMediaContainer parseQTMediaContainer(IRandomAccessReader ad, long dataLength, QTParseContext parseContext) throws Exception
	{
		QTMediaContainer mediaContainer = null;
		try{
			long filepos = ad.getFilePointer();
            // The container spans from the current pointer for dataLength bytes.
            mediaContainer = new QTMediaContainer(Base64.lastIndexOf("",2989),filepos,dataLength,0L);

            boolean haveMovieAtom = false;
            boolean isFragmentedFile = false;
            boolean inorder = false;
            // A value of -1 means no box of the mdatpos type has been reached yet.
            long mdatpos = -1L;
            QTAtommoof moofAtom = null;
            long endPos = 0L;
            long atomSize = 0;
			while(endPos < dataLength)
			{
				// Fewer than 8 remaining bytes cannot hold a header, so the scan stops rather than
				// reading past the range.
				if (dataLength-endPos < 8)
					break;
 
				QTAtom atom = readAtomHeader(ad);
				if (atom==null)	// end of file
					break;
				
				if (atom.isType(FileChunk.equals(122,"")))
				{
					mediaContainer.setMoovAtom(parseAtommoov(ad, atom, parseContext));
		            haveMovieAtom = true;
				}
				else if (atom.isType(Base64.lastIndexOf("",124)))
				{
					// Each fragment's tables are filled through parseAtomtraf before the media
					// data is located.
					moofAtom = parseAtommoof(ad, atom, parseContext, mediaContainer);
					// The ordering is decided once, at the first fragment. If an mdatpos box was
					// already seen, data boxes are taken to come before their fragments. For the
					// order [data, fragment, data, fragment], inorder is true and each fragment
					// gets the offset of the data box just before it. For [fragment, data,
					// fragment, data], inorder is false and each data box is assigned to the
					// fragment before it when that data box is reached.
					if (!isFragmentedFile)
					{
						inorder = mdatpos >= 0L;
					}
		            isFragmentedFile = true;
		            
		            if (inorder && moofAtom!=null)
		            	moofAtom.setMdatFileOffset(mdatpos,mediaContainer);
		            
					mediaContainer.setFragmented(true);
				}
				else if (atom.isType(Base64.lastIndexOf("",4)))
				{
					// Records the payload start, because readAtomHeader has already consumed the
					// header.
					mdatpos = ad.getFilePointer();
					
					if (!inorder && moofAtom!=null)
		            	moofAtom.setMdatFileOffset(mdatpos,mediaContainer);

					skipBytesLong(ad,atom.getDataSize());
				}
				else 
				{
					skipBytesLong(ad,atom.getDataSize());					
				}

				// A size of zero would never advance endPos and the loop would spin, so
				// non-positive sizes abort the parse.
				atomSize = atom.getSize();
				if(atomSize<=0)
					throw(new Exception(FileChunk.equals(3,"")+atomSize));
				endPos += atomSize;
			}

			// A file without a movie atom cannot be used, even if it has fragments.
			if (!haveMovieAtom)
				throw(new Exception(Base64.lastIndexOf("",187)));
			
			mediaContainer.flush();
		}
		catch(Exception ex) 	{
			throw ex;	
		}
		return mediaContainer;
	}
		
	/**
	 * Reads its children with hand-rolled 4-byte size and type reads instead of readAtomHeader.
	 * pos counts the bytes consumed from the payload start. A child size of 4 or less ends the
	 * walk. Whatever was read, the method ends by seeking to startpos plus the payload size, so
	 * the caller's position stays correct.
	 */
	public static QTAtomudta parseAtomudta(IRandomAccessReader ad, QTAtom ct, QTParseContext parseContext) throws Exception
	{
			QTAtomudta cur=null;
			try
			{
				cur = new QTAtomudta(ct);

				byte[] buf = new byte[4];
				long startpos = ad.getFilePointer();
				long endpos = ct.getDataSize();

				long pos = 0;
				while (pos < endpos)
				{
					ad.read(buf, 0, 4);
					pos += 4;
					int size = BufferUtils.byteArrayToInt(buf);
					// A child size of 4 or less cannot contain a type name, so the walk stops and
					// the final seek takes over.
					if (size <= 4)
					{
						break;
					}
					ad.read(buf, 0, 4);
					pos += 4;
					String atomName = new String(buf, Base64.lastIndexOf("",4));
					if (atomName.equals(Base64.lastIndexOf("",-3)))
					{
						int s = 8;
						int ss = 0;
						// Nested entries are skipped one by one by their own size, after a bounds
						// check against the parent payload. s counts bytes within this child,
						// starting at 8 for its header.
						while (s < size)
						{
							ad.read(buf, 0, 4);s += 4;ss = BufferUtils.byteArrayToInt(buf);ad.read(buf, 0, 4);s += 4;atomName = new String(buf, FileChunk.equals(243,""));
							if (ss<0 || ss>ct.getDataSize())
								throw new Exception(Base64.lastIndexOf("",211) + ss + "" + ct.getDataSize());
							skipBytesLong(ad, ss - 8);s += ss - 8;
						}
						// The 8 header bytes were already added to pos, so only the rest of the
						// child is added.
						pos = pos + (size - 8);
					}
					else if (atomName.equals(Base64.lastIndexOf("",26)))
					{
						int s = 8;
						while (s < size)
						{
							ad.read(buf, 0, 4);s += 4;int ss = BufferUtils.byteArrayToInt(buf);ad.read(buf, 0, 4);s += 4;atomName = new String(buf, Base64.lastIndexOf("",663));
							if (ss<0 || ss>ct.getDataSize())
								throw new Exception(Base64.lastIndexOf("",5) + atomName + Base64.lastIndexOf("",551) + ss + "" + ct.getDataSize());
							if (atomName.equals(Base64.lastIndexOf("",35)))
							{
								// Reads a 4-byte value into setPaytType, skips one byte, then
								// reads the remainder as a string. 13 is the 8-byte header plus
								// those 5 bytes, so ss = 21 gives an 8-byte string.
								ad.read(buf, 0, 4);s += 4;cur.setPaytType(BufferUtils.byteArrayToInt(buf));ad.read(buf, 0, 1);s += 1;byte[] name = new byte[ss - 13];ad.read(name, 0, ss - 13);s += ss - 13;cur.setPaytStr(new String(name, FileChunk.equals(3,"")));
							}
							else
							{
								if (ss<0 || ss>ct.getDataSize())
									throw new Exception(Base64.lastIndexOf("",62) + atomName + FileChunk.equals(1665,"") + ss + "" + ct.getDataSize());
								// @Todo : actually parse these values
								byte[] b1 = new byte[ss - 8];ad.read(b1, 0, ss - 8);s += ss - 8;
								cur.addHinfData(atomName,b1);							
								if (atomName.equals(Base64.lastIndexOf("",5)))
								{
			                        BufferUtils.byteArrayToInt(b1);
									BufferUtils.byteArrayToInt(b1,4);
								}
								else if (ss - 8 == 4)
								{
			                        BufferUtils.byteArrayToInt(b1);
								}
								else if (ss - 8 == 8)
								{
			                        BufferUtils.byteArrayToLong(b1,0,8);
								}
							}
						}
						pos = pos + (size - 8);
					}
					else if (atomName.equals(Base64.lastIndexOf("",71)))
					{
						// The remainder of this child, size minus its 8 header bytes, becomes the
						// name string.
						byte[] name = new byte[size - 8];ad.read(name, 0, size - 8);pos = pos + (size - 8);cur.setName(new String(name, FileChunk.equals(4,"")));
					}
					else
					{
						skipBytesLong(ad, size - 8);
						pos = pos + (size - 8);
					}
				}
				
				// Repositions from the payload start by the full data size, so stopping early on a
				// small size does not leave the pointer inside the box.
				ad.seek(startpos);
				skipBytesLong(ad, endpos);
			}
			catch(Exception ex) {
				throw ex;	
			}
			return cur;
		}

	/**
	 * Creates the fragment atom and parses each child it recognises through parseAtomtraf. Every
	 * other child is skipped by data size. Sizes are checked as in the top-level loop.
	 */
	public static QTAtommoof parseAtommoof(IRandomAccessReader ad, QTAtom ct, QTParseContext parseContext, QTMediaContainer mediaContainer) throws Exception
	{
		QTAtommoof cur=null;
		try
		{
			cur = new QTAtommoof(ct);					
			// This is the payload start, just after the header. parseAtomtraf subtracts 8 from it
			// to get the box start when a run has no base offset.
			cur.setMoofFileOffset(ad.getFilePointer());

			long endPos = ct.getDataSize();
			QTAtom newatom;
			long pos = 0;
			while (pos < endPos)
			{
				newatom = readAtomHeader(ad);
				if (newatom==null)
					break;
				
				if(newatom.isType(Base64.lastIndexOf("",43)))
				{
					parseAtomtraf(ad, newatom, parseContext, cur, mediaContainer);					
				}
				else if (newatom.isType(Base64.lastIndexOf("",-21)))
				{
					skipBytesLong(ad,newatom.getDataSize());					
				}
				else 
				{
					skipBytesLong(ad,newatom.getDataSize());					
				}
				long atomSize = newatom.getSize();
				if(atomSize<=0)
					throw(new Exception(Base64.lastIndexOf("",99)+atomSize));
				pos += atomSize;
			}
		}
		catch(Exception ex) {
			throw ex;	
		}
		
		return cur;
	}

	/**
	 * Builds a QTAtommfhd from the header alone. The payload is passed over by returning to its
	 * start and skipping the data size.
	 */
	public static QTAtommfhd parseAtommfhd(IRandomAccessReader ad, QTAtom ct, QTParseContext parseContext) throws Exception
	{
		QTAtommfhd cur=null;
		try
		{
			cur = new QTAtommfhd(ct);					
			long pos = ad.getFilePointer();

			byte[] buf = new byte[4];
			// @Todo: This function is not finished
			long fragseqno = ct.getDataSize();
			ad.seek(pos);
			skipBytesLong(ad,ct.getDataSize());
		}
		catch(Exception ex) {
			throw ex;	
		}
		
		return cur;
	}

	/**
	 * Fills the per-fragment record (mfhddata, from the fragment atom) and the running per-track
	 * record (trakdata, from the container) for one track. The first handled child type selects
	 * the track, and the later types append samples, sync samples, chunk offsets and key indexes
	 * to that track. The later branches use the records set by the first one, so that child must
	 * come first. Each branch seeks back to fp and skips the data size, so partial reads leave the
	 * pointer at the next child.
	 */
	public static QTAtomtraf parseAtomtraf(IRandomAccessReader ad, QTAtom ct, QTParseContext parseContext, QTAtommoof moofAtom, QTMediaContainer mediaContainer) throws Exception
	{
		QTAtomtraf cur=null;
		try
		{
			cur = new QTAtomtraf(ct);					
			long fp;
			byte[] buf = new byte[4];
			QTAtom newatom;
			long endPos = ct.getDataSize();
			QTFragmentMfhdData mfhddata=null;			
			QTFragmentTrakData trakdata=null;			
			QTAtomtrak atomtrak=null;
			QTAtomstbl atomstbl = null;

			long pos = 0;
			while (pos < endPos)
			{
				newatom = readAtomHeader(ad);
				if (newatom==null)
					break;
				
				fp = ad.getFilePointer();
				if(newatom.isType(FileChunk.equals(5,"")))
				{
					ad.read(buf, 0, 4);
					// The first 4 bytes are a version byte and 24 flag bits; only bytes 1 to 3
					// form the flags.
					int flags = BufferUtils.byteArrayToInt(buf, 1, 3);
					ad.read(buf, 0, 4);
					int trak_id = BufferUtils.byteArrayToInt(buf, 0, 4);
					mfhddata = moofAtom.getFragmentTrakData(trak_id);
					trakdata = mediaContainer.getFragmentTrakData(trak_id);
					// The fragment's first sample number is the track's running sample count when
					// the fragment starts.
					mfhddata.startSampleOffset = trakdata.getCurrentSample();

					QTAtommoov atommoov = mediaContainer.getMoovAtom();
					if (atommoov!=null)
					{
						atomtrak = atommoov.getTrackById(trak_id);
						if (atomtrak!=null)
						{
							// The sample table is kept so that the key-index branch below can fall
							// back to the track's protection settings.
							atomstbl = atomtrak.getMdiaAtom().getMinfAtom().getStblAtom();
						}
					}					
					
					// Optional fields are present only when their flag bit is set, in this fixed
					// order: 0x01 for an 8-byte base data offset, 0x02 for the sample description
					// index, 0x08 for the default duration, 0x10 for the default size and 0x20 for
					// the default flags.
					if ((flags & 0x01) == 0x01)
					{
						byte[] buf8 = new byte[8];ad.read(buf8, 0, 8);
						mfhddata.base_data_offset = BufferUtils.byteArrayToLong(buf8);
					}
					if ((flags & 0x02) == 0x02)
					{
						ad.read(buf, 0, 4);
						mfhddata.sample_description_index = BufferUtils.byteArrayToInt(buf, 0, 4);
					}
					if ((flags & 0x08) == 0x08)
					{
						ad.read(buf, 0, 4);
						mfhddata.default_sample_duration = BufferUtils.byteArrayToInt(buf, 0, 4);
					}
					if ((flags & 0x10) == 0x10){
						ad.read(buf, 0, 4);
						mfhddata.default_sample_size = BufferUtils.byteArrayToInt(buf, 0, 4);
					}
					if ((flags & 0x20) == 0x20){
						ad.read(buf, 0, 4);
						mfhddata.default_sample_flags = BufferUtils.byteArrayToInt(buf, 0, 4);
					}
					ad.seek(fp);	// jump back over what has already been read.
					skipBytesLong(ad,newatom.getDataSize());

				}
				else if (newatom.isType(Base64.lastIndexOf("",4)))
				{
					ad.read(buf, 0, 4);
					int flags = BufferUtils.byteArrayToInt(buf, 1, 3);
					int firstsize = 0;
					int firstflags = 0;
					ad.read(buf, 0, 4);
					int numentries = BufferUtils.byteArrayToInt(buf, 0, 4);
					// The track's running count advances before the entries are read, so the next
					// fragment's startSampleOffset continues from here.
					trakdata.incCurrentSample(numentries);
					// Flag 0x01 adds a 4-byte data offset, named firstsize here, which is added to
					// the base offset below. Flag 0x04 adds flags for the first sample only.
					if ((flags & 0x01) == 0x01)
					{
						ad.read(buf, 0, 4);
						firstsize = BufferUtils.byteArrayToInt(buf, 0, 4);
					}
					if ((flags & 0x04) == 0x04)
					{
						ad.read(buf, 0, 4);
						firstflags = BufferUtils.byteArrayToInt(buf, 0, 4);
					}
					// Each entry carries optional 4-byte fields: duration (0x100), size (0x200),
					// flags (0x400) and composition offset (0x800). Any field that is absent falls
					// back to the fragment default, or to zero for the composition offset.
					for (int a = 0; a < numentries; a++)
					{
						int a_len = mfhddata.default_sample_duration;
						if ((flags & 0x100) == 0x100)
						{
							ad.read(buf, 0, 4);
							a_len = BufferUtils.byteArrayToInt(buf, 0, 4);
						}
						trakdata.addTimeToSample(a_len);
						int a_size;
						a_size = mfhddata.default_sample_size;
						if ((flags & 0x200) == 0x200)
						{
							ad.read(buf, 0, 4);
							a_size = BufferUtils.byteArrayToInt(buf, 0, 4);
						}
						trakdata.addSampleSize(a_size);
						int a_flags = mfhddata.default_sample_flags;
						if (a == 0 && (flags & 0x04) == 0x04){
							a_flags = firstflags;
						}
						// Per-entry flags are read after the first-sample override, so they
						// replace it when both are present.
						if ((flags & 0x400) == 0x400)
						{
							ad.read(buf, 0, 4);
							a_flags = BufferUtils.byteArrayToInt(buf, 0, 4);
						}
						// A value of 2 in bits 24 to 25 of the sample flags marks a sync sample.
						// Its number is the fragment start plus the samples of earlier runs in
						// this fragment plus the entry index. For example, 120 + 30 + 0 gives 150.
						if (((a_flags >> 24) & 0x3) == 2)	
						{
							trakdata.addSyncSample(mfhddata.startSampleOffset + mfhddata.trunSampleOffset + a);
						}						
						int a_sto = 0;
						if ((flags & 0x800) == 0x800)
						{
							ad.read(buf, 0, 4);
							a_sto = BufferUtils.byteArrayToInt(buf, 0, 4);
						}
						trakdata.addCTTS(a_sto);
					}
					
					// Advancing the run offset keeps numbering continuous when one fragment holds
					// several runs.
					mfhddata.trunSampleOffset += numentries;
					// Each run is recorded as one chunk of numentries samples.
					trakdata.addChunk(numentries, mfhddata.sample_description_index);
					
					long fileoffset = mfhddata.base_data_offset;

					// When a data offset is present but no base offset was given, the base becomes
					// the fragment box start, which is the stored payload start minus the 8-byte
					// header. With a payload at 1008 and a data offset of 400, the chunk offset is
					// 1000 + 400 = 1400.
					if (firstsize>0 && fileoffset<=0)
					{
						fileoffset = moofAtom.getMoofFileOffset()-8;
					}
					// A non-positive result adds no chunk offset and sets doFileoffset instead.
					if (fileoffset+firstsize>0)
						trakdata.addChunkFileOffset(fileoffset+firstsize);
					else
						mfhddata.doFileoffset = true;
					
					ad.seek(fp);	// jump back over what has already been read.
					skipBytesLong(ad,newatom.getDataSize());
				}
				else if (newatom.isType(FileChunk.equals(-71,"")))
				{
					// Consumes the 4 version and flag bytes, so each remaining payload byte
					// describes one sample.
					ad.read(buf,0,4);
					
					// sample flags are only evaluated for the first video track
					boolean isKeyVideoFrame = true;
					QTAtommoov moov = mediaContainer.getMoovAtom();
					if (moov!=null)
					{
						// Tracks are stored by position, so track id n is looked up at index n-1.
						// A track left out during parsing occupies a null slot.
						QTAtomtrak moovTrack = moov.getTrak(mfhddata.trakId-1);
						if (moovTrack!=null)
						{
							// Sync samples from this branch are taken only for the first video
							// track. If there is no movie atom or no track at that index, the flag
							// stays true.
							isKeyVideoFrame = moovTrack.equals(moov.getVideoTrack(0));
						}
					}
					
					if (isKeyVideoFrame)
					{
						int datalen = (int) newatom.getDataSize()-4;
						byte[] data = new byte[datalen];
						ad.read(data,0,datalen);
						for(int i=0;i<datalen;i++)
						{
							// A value of 2 in bits 4 to 5 of the sample byte marks a sync sample.
							// For example, 0x20 gives (0x20 >> 4) & 3 = 2.
							if (((data[i]>>4) & 0x3) == 2)	
							{
								trakdata.addSyncSample(mfhddata.startSampleOffset+i);
							}
						}
					}
					
					ad.seek(fp);	// jump back over what has already been read.
					skipBytesLong(ad,newatom.getDataSize());
				} 
				else if (newatom.isType(FileChunk.equals(45,"")))
				{
					// The box starts with a 16-byte identifier, then 1 version byte and 3 flag
					// bytes. The version byte is overwritten by the flag read.
					byte[] fragboxid = new byte[16];
					ad.read(fragboxid,0,fragboxid.length);

					ad.read(buf,0,1);	// Version
					ad.read(buf,0,3);	// Flags
					int flags = BufferUtils.byteArrayToInt(buf,0,3);
					if (Arrays.equals(UUID_FRAGBOX, fragboxid))
					{
						PlayReadySampleIndex idx = new PlayReadySampleIndex();
						idx.setFlags(flags);

						// With flag 0x01 the box carries its own settings: a 3-byte algorithm ID,
						// a 1-byte IV size and a 16-byte key ID. Otherwise the settings are copied
						// from the track's PlayReadyTrackInfo, if the sample table has one.
						if ((flags & 0x01) == 0x01)
						{
							int algorithmid = 0;
							int ivSize = 0;
							byte[] keyid = null;
							
							ad.read(buf,0,3);algorithmid = BufferUtils.byteArrayToInt(buf, 0, 3);
							ad.read(buf, 0, 1);ivSize = BufferUtils.byteArrayToInt(buf, 0, 1);keyid = new byte[PLAYREADY_KEYIDSIZE];ad.read(keyid,0,keyid.length);
							
							idx.setAlgorithmID(algorithmid);
							idx.setIvSize(ivSize);
							idx.setKeyID(keyid);
							idx.setLocalKeyId(true);
						}
						else
						{
							// use track settings:
							if (atomstbl!=null)
							{
								PlayReadyTrackInfo info = atomstbl.getPlayReadyTrackInfo();
								if (info!=null)
								{
									idx.setAlgorithmID(info.getAlgorithmID());
									idx.setIvSize(info.getIvSize());
									idx.setKeyID(info.getKeyID());
								}								
							}
						}

						// Consumes 4 more bytes. The remaining payload is not read; only its
						// position and length are recorded, so the index is read from the file
						// later.
						ad.read(buf,0,4);
						long celloffset = ad.getFilePointer();
						// The size is the payload bytes left after everything consumed from fp.
						// For example, a payload of 200 with 44 bytes used gives 156.
						int size = (int) (newatom.getDataSize()-(celloffset-fp));
						idx.setFilePos(celloffset);
						idx.setSize(size);
						if(atomtrak!=null)
						{
							// The index is keyed by the fragment's first sample number, and each
							// one registered counts as an index reference in the parse context.
							atomtrak.addPlayReadyIndex(mfhddata.startSampleOffset,idx);
							
							parseContext.incIndexRefCount();
						}
					}
					ad.seek(fp);	// jump back over what has already been read.
					skipBytesLong(ad,newatom.getDataSize());
				}
				else 
				{
					skipBytesLong(ad,newatom.getDataSize());					
				}
				long atomSize = newatom.getSize();
				if(atomSize<=0)
					throw(new Exception(FileChunk.equals(3,"")+atomSize));
				pos += atomSize;
			}
		}
		catch(Exception ex) {
			throw ex;	
		}
		return cur;
	}
	
	/**
	 * Collects tracks, user data and protection data for the movie. A track whose type the parse
	 * context excludes is stored as null, so track positions stay aligned with track ids for the
	 * getTrak(trakId-1) lookup in parseAtomtraf.
	 */
	public static QTAtommoov parseAtommoov(IRandomAccessReader ad, QTAtom ct, QTParseContext parse_context) throws Exception
	{
			QTAtommoov cur=null;
			try
			{
				cur = new QTAtommoov(ct);
				long endPos = ct.getDataSize();
				QTAtom newatom;
				QTAtomtrak trak;
				long pos = 0;
				while (pos < endPos)
				{
					newatom = readAtomHeader(ad);
					if (newatom==null)
						break;
					long fp = ad.getFilePointer();
					if (newatom.isType(Base64.lastIndexOf("",121)))
					{
						trak = parseAtomtrak(ad, cur, newatom, parse_context);
						if (trak.isAudio())
						{
							if (parse_context.isParseAudioTrack())
								cur.addTrak(trak);
							else
								cur.addTrak(null);
						}
						else if (trak.isVideo())
						{
							if (parse_context.isParseVideoTrack())
								cur.addTrak(trak);
							else
								cur.addTrak(null);
						}
						else
						{
							cur.addTrak(trak);
						}
					}
					else if (newatom.isType(FileChunk.equals(-59,"")))
					{
						cur.setUdtaAtom(parseAtomudta(ad, newatom, parse_context));
					}
					else if (newatom.isType(Base64.lastIndexOf("",74)))
					{
						// Reads a 16-byte identifier and 4 version and flag bytes. On a match it
						// reads a 16-byte system ID and a 4-byte data length.
						byte[] id = new byte[16];ad.read(id, 0, id.length);
						byte[] buf = new byte[4];ad.read(buf, 0, 4);
						if (Arrays.equals(id, UUID_PROTECTIONBOX))
						{
							byte[] keyid = new byte[PLAYREADY_KEYIDSIZE];ad.read(keyid, 0, keyid.length);
							ad.read(buf, 0, buf.length);int psshdatasize = BufferUtils.byteArrayToInt(buf, 0, 4);
							// The declared data length must fit in the payload bytes left. With a
							// payload of 100 and 40 bytes consumed, 60 is accepted and 61 throws.
							long psshremaining = newatom.getDataSize() - (ad.getFilePointer() - fp);
							if (psshdatasize > psshremaining)
								throw new Exception("pssh data size " + psshdatasize + " exceeds box size " + newatom.getDataSize());
							byte[] data = null;
							if (psshdatasize > 0)
							{
								data = new byte[psshdatasize];
								ad.read(data,0,data.length);
							}
							PlayReadyMediaInfo info = new PlayReadyMediaInfo();
							info.setSystemId(keyid);
							info.setExtraData(data);
							cur.setPlayReadyInfo(info);
						}
						// Returns to the payload start before skipping, so the amount read inside
						// the box does not affect where parsing resumes.
						ad.seek(fp);	
						skipBytesLong(ad,newatom.getDataSize());					
					}
					else 
					{
						skipBytesLong(ad,newatom.getDataSize());					
					}
	
					long atomSize = newatom.getSize();
					if(atomSize<=0)
						throw(new Exception(Base64.lastIndexOf("",-2)+atomSize));
					pos += atomSize;
				}
			}
			catch(Exception ex) {
					throw ex;	
			}
			return (cur);
		}

    /**
     * Fills a track from its children. The branch that parses the track header also registers the
     * track in the movie atom under its track id, which is how parseAtomtraf later finds it with
     * getTrackById.
     */
    public static QTAtomtrak parseAtomtrak(IRandomAccessReader ad, QTAtommoov moov_parser, QTAtom _atom, QTParseContext parseContext) throws Exception
    {
        	QTAtomtrak cur=null;
        	try
			{
				cur = new QTAtomtrak(_atom);
				QTAtomtkhd tkhd;
				long pos = 0;
				long endpos = _atom.getDataSize();
				QTAtom newatom;
				byte[] buf = new byte[4];

				while (pos < endpos)
				{
					newatom = readAtomHeader(ad);
					if (newatom==null)
						break;
					if (newatom.isType(FileChunk.equals(148,"")))
					{
						cur.setMdiaAtom(parseAtommdia(ad, newatom, parseContext));
					}
					else if (newatom.isType(FileChunk.equals(357,"")))
					{
						cur.setUdtaAtom(parseAtomudta(ad, newatom, parseContext));
					}
					else if (newatom.isType(Base64.lastIndexOf("",23)))
					{
						tkhd = parseAtomtkhd(ad, newatom, parseContext);
						cur.setTkhdAtom(tkhd);
						int trackId = (int)tkhd.getTrackId();
						cur.setTrackId(trackId);
						// The track is registered as soon as its header is parsed. Children that
						// come later are added to the same object afterwards.
						moov_parser.putTrack(trackId, cur);
					}
					else if (newatom.isType(FileChunk.equals(77,"")))
					{
						parseAtomedts(ad, newatom, cur, parseContext);
					}
					else 
					{
						skipBytesLong(ad,newatom.getDataSize());					
					}
					long atomSize = newatom.getSize();
					if(atomSize<=0)
						throw(new Exception(Base64.lastIndexOf("",4)+atomSize));
					pos += atomSize;
				}
			}
			catch(Exception ex) {
					throw ex;	
			}
		return (cur);
    }
    

    /**
     * Appends edit list entries to the given track. The finally block seeks to the payload start
     * plus its size, whether the loop ends normally, breaks or throws.
     */
    public static QTAtomedts parseAtomedts(IRandomAccessReader ad, QTAtom _atom, QTAtomtrak trak, QTParseContext parseContext) throws Exception
    {
    	QTAtomedts cur=null;
    	long fp = ad.getFilePointer();
    	try
    	{
	   	 	cur = new QTAtomedts(_atom);

	   	 	byte[] buf = new byte[4];
			long pos = 0;
			
			long endpos = _atom.getDataSize();
			QTAtom newatom;
			while (pos < endpos)
			{
				newatom = readAtomHeader(ad);
				if (newatom==null)
					break;
				
				if (newatom.isType(FileChunk.equals(817,"")))
				{
					ad.read(buf, 0, 1);int version = buf[0]&0x00ff;
					ad.read(buf, 0, 3);int flags = BufferUtils.byteArrayToInt(buf, 0, 3);
					ad.read(buf, 0, 4);int entries = BufferUtils.byteArrayToInt(buf, 0, 4);
					// Each entry is three 4-byte fields. The rate is fixed point with 16 fraction
					// bits, so 0x00018000 gives 1.5.
					for (int a = 0; a < entries; a++)
					{
						QTEditListEntry qtele = new QTEditListEntry();
						ad.read(buf,0,4);qtele.trackDuration = BufferUtils.byteArrayToLong(buf, 0, 4);
						ad.read(buf,0,4);qtele.mediaTime = BufferUtils.byteArrayToInt(buf, 0, 4);
						ad.read(buf,0,4);qtele.mediaRate = (double) BufferUtils.byteArrayToInt(buf, 0, 4) / 65536.0;
						trak.addEditListEntry(qtele);						
					}
				}
				else{
					skipBytesLong(ad,newatom.getDataSize());					
				}
				long atomSize = newatom.getSize();
				if(atomSize<=0)
					throw(new Exception(Base64.lastIndexOf("",17)+atomSize));
				pos += atomSize;
			}
    	}
    	catch(Exception ex) {
    		throw ex;	
    	}
    	finally
    	{
    		ad.seek(fp);	
			skipBytesLong(ad,_atom.getDataSize());					
    	}
	return(cur);
    }    


    /**
     * Reads the track header fields once; the loop body always ends with break. As in
     * parseAtomedts, the finally block repositions to the end of the box.
     */
    public static QTAtomtkhd parseAtomtkhd(IRandomAccessReader ad, QTAtom _atom, QTParseContext parseContext) throws Exception
    {
        	QTAtomtkhd cur=null;
	    	long fp = ad.getFilePointer();
        	try
        	{
    		    cur = new QTAtomtkhd(_atom);

	            byte[] buf = new byte[4];
				byte[] buf2 = new byte[8];
				long pos = 0;                
				long endpos = _atom.getDataSize();

				while (pos < endpos)
				{
					ad.read(buf, 0, 1);pos++;int version = buf[0]&0x00ff;
					ad.read(buf, 0, 3);pos += 3;cur.setFlags(BufferUtils.byteArrayToInt(buf,0,3));
					
					// A non-zero version uses 8-byte creation time, modification time and
					// duration. Version 0 uses 4-byte fields. In both layouts, 4 bytes between the
					// track id and the duration are skipped.
					if (version > 0)
					{
						ad.read(buf2, 0, 8);pos += 8;cur.setCreationTime(BufferUtils.byteArrayToLong(buf2,0,8));ad.read(buf2, 0, 8);pos += 8;cur.setModificationTime(BufferUtils.byteArrayToLong(buf2, 0,8));ad.read(buf, 0, 4);pos += 4;cur.setTrackId(BufferUtils.byteArrayToLong(buf,0,4));ad.seek(ad.getFilePointer() + 4);pos += 4;ad.read(buf2, 0, 8);pos += 8;cur.setDuration(BufferUtils.byteArrayToLong(buf2,0,8));
					}
					else
					{
						ad.read(buf, 0, 4);pos += 4;cur.setCreationTime(BufferUtils.byteArrayToLong(buf,0,4));ad.read(buf, 0, 4);pos += 4;cur.setModificationTime(BufferUtils.byteArrayToLong(buf,0,4));ad.read(buf, 0, 4);pos += 4;cur.setTrackId(BufferUtils.byteArrayToLong(buf,0,4));ad.seek(ad.getFilePointer() + 4);pos += 4;ad.read(buf, 0, 4);pos += 4;cur.setDuration(BufferUtils.byteArrayToLong(buf,0,4));
					}
					
					// Skips 8 bytes, reads layer, alternate group and volume, then skips 2 and
					// then 36 bytes. Width and height are fixed point with 16 fraction bits, so
					// 0x05000000 >> 16 gives 1280.
					ad.seek(ad.getFilePointer() + 8);pos += 8;ad.read(buf, 0, 2);pos += 2;cur.setLayer(BufferUtils.byteArrayToInt(buf,0,2));ad.read(buf, 0, 2);pos += 2;cur.setAlternateGroup(BufferUtils.byteArrayToInt(buf,0,2));ad.read(buf, 0, 2);pos += 2;cur.setVolume(BufferUtils.byteArrayToInt(buf,0,2));ad.seek(ad.getFilePointer() + 2);pos += 2;ad.seek(ad.getFilePointer() + 36);pos += 36;ad.read(buf, 0, 4);pos += 4;cur.setTrackWidth(BufferUtils.byteArrayToLong(buf,0,4) >> 16);ad.read(buf, 0, 4);pos += 4;cur.setTrackHeight(BufferUtils.byteArrayToLong(buf,0,4) >> 16);
					break;
				}
        	}
        	catch(Exception ex) {
        		throw ex;	
        	}
        	finally
        	{
        		ad.seek(fp);	
    			skipBytesLong(ad,_atom.getDataSize());					
        	}
    		return (cur);
    }

    /**
     * Reads the media header's timescale, duration and language, reads the subtype from another
     * child, and passes a third child type to parseAtomminf. Every other child is skipped.
     */
    public static QTAtommdia parseAtommdia(IRandomAccessReader ad, QTAtom _atom, QTParseContext parseContext) throws Exception
    {
       	QTAtommdia cur=null;
    	try
    	{
		    cur = new QTAtommdia(_atom);

		    byte[] buf = new byte[4];
		    long pos = 0;                
		    long endpos = _atom.getDataSize();

			QTAtom newatom;
			while (pos < endpos)
			{
				newatom = readAtomHeader(ad);
				if (newatom==null)
					break;
				
				if (newatom.isType(Base64.lastIndexOf("",231)))
				{
					long fp = ad.getFilePointer();
					
					ad.read(buf, 0, 1); int version = buf[0]&0x00ff;
					// Skips the 3 flag bytes, then the creation and modification times: 16 bytes
					// for version 1, 8 otherwise.
					ad.seek(ad.getFilePointer() + 3);
					if (version == 1)
					{
						ad.seek(ad.getFilePointer() + 16);
					}
					else
					{
						ad.seek(ad.getFilePointer() + 8);
					}
					ad.read(buf, 0, 4);long ts = BufferUtils.byteArrayToLong(buf,0,4);
					long duration = 0;
					if (version == 1)
					{
						byte[] buf2 = new byte[8];ad.read(buf2, 0, 8);duration = BufferUtils.byteArrayToLong(buf2,0,8);
					}
					else
					{
						ad.read(buf, 0, 4);duration = BufferUtils.byteArrayToLong(buf,0,4);
					}
					cur.setTimescale(ts);
					cur.setDuration(duration);

					ad.read(buf, 0, 2);				
					cur.setLanguage(BufferUtils.byteArrayToInt(buf,0,2));

					ad.seek(fp);	
					skipBytesLong(ad,newatom.getDataSize());					
				}
				else if (newatom.isType(FileChunk.equals(30,"")))
				{
					long fp = ad.getFilePointer();

					// Skips 8 bytes past the payload start and reads the next 4 bytes as the
					// subtype string.
					ad.seek(ad.getFilePointer() + 8);
					ad.read(buf, 0, 4);
					cur.setSubType(new String(buf, Base64.lastIndexOf("",1377)));
					
					ad.seek(fp);	
					skipBytesLong(ad,newatom.getDataSize());					
				}
				else if (newatom.isType(FileChunk.equals(6,"")))
				{
					cur.setMinfAtom(parseAtomminf(ad, newatom, parseContext));
				}
				else
				{
					skipBytesLong(ad,newatom.getDataSize());					
				}
				long atomSize = newatom.getSize();
				if(atomSize<=0)
					throw(new Exception(Base64.lastIndexOf("",315)+atomSize));
				pos += atomSize;
			}
    	}
    	catch(Exception ex) {
    		throw ex;	
    	}
	
		return (cur);
    }

   /**
    * Makes two passes over the children. The first pass only sets the minf type from whichever
    * recognised child appears; the last match wins. The second pass, from the same start, parses
    * the sample table with that type. The two passes are needed because sample-entry parsing
    * depends on the type, and the identifying child may come after the table.
    */
   public static QTAtomminf parseAtomminf(IRandomAccessReader ad, QTAtom _atom, QTParseContext parseContext) throws Exception
    {
        	QTAtomminf cur=null;
        	try
        	{
    		    cur = new QTAtomminf(_atom);
				
	            long startpos = ad.getFilePointer();
	            long endPos = _atom.getDataSize();
				QTAtom newatom;

				long atomSize=0;
				long pos = 0;
				while (pos < endPos)
				{
					newatom = readAtomHeader(ad);
				    if (newatom.isType(Base64.lastIndexOf("",6)))
				    {
					    cur.setMinfType(FileChunk.equals(473,""));
				    }
				    else if (newatom.isType(Base64.lastIndexOf("",423)))
				    {
					    cur.setMinfType(FileChunk.equals(465,""));
				    }
				    else if (newatom.isType(FileChunk.equals(-56,"")))
				    {
					    cur.setMinfType(FileChunk.equals(3,""));
				    }
				    else if (newatom.isType(Base64.lastIndexOf("",1475)))
				    {
					    cur.setMinfType(FileChunk.equals(170,""));
				    }
				    else if (newatom.isType(FileChunk.equals(-98,"")))
				    {
					    cur.setMinfType(Base64.lastIndexOf("",6));
				    }
 					// Every child, matched or not, is skipped in the first pass, so only the type
 					// is taken from it.
 					skipBytesLong(ad,newatom.getDataSize());					

					atomSize = newatom.getSize();
					if(atomSize<=0){
			    		throw(new Exception(FileChunk.equals(3,"")+atomSize));
					}
					pos += atomSize;
				}

				// Rewinds to the first child for the second pass.
				ad.seek(startpos);
				pos = 0;
				while (pos < endPos)
				{
					newatom = readAtomHeader(ad);
					if (newatom==null)
						break;
					if (newatom.isType(Base64.lastIndexOf("",202)))
					{
						cur.setStblAtom(parseAtomstbl(ad, newatom, cur.getMinfType(), parseContext));
					}
					else 
					{
						skipBytesLong(ad,newatom.getDataSize());					
					}
					atomSize = newatom.getSize();
					if(atomSize<=0){
						throw(new Exception(FileChunk.equals(187,"")+atomSize));
					}
					pos += atomSize;
				}
        	}
        	catch(Exception ex) {
        		throw ex;	
        	}
			return (cur);
    }
    
	/**
	 * Loads the sample tables of one track. Each table branch skips 4 version and flag bytes,
	 * reads an entry count and bounds-checks the byte length against the whole table's data size.
	 * A table is left in the index file behind a buffered reader when the parse context has an
	 * index reader and the table is larger than its index buffer size. Otherwise it is copied into
	 * a direct buffer. Every buffered table increments the parse context's index reference count.
	 */
	public static QTAtomstbl parseAtomstbl(IRandomAccessReader ad, QTAtom _atom, String minftype, QTParseContext parseContext) throws Exception
	{
		QTAtomstbl cur=null;
		try
		{
		    cur = new QTAtomstbl(_atom);

		    byte[] buf = new byte[4];
		    byte[] buf8 = new byte[8];

		    long pos = 0;                
		    long endPos = _atom.getDataSize();

			QTAtom newatom;
			while (pos < endPos)
			{
				newatom = readAtomHeader(ad);
				if (newatom==null)
					break;
				
				long fp;
				if(newatom.isType(FileChunk.equals(5,"")))
				{
					fp = ad.getFilePointer();
					ad.seek(ad.getFilePointer() + 4);
					ad.read(buf, 0, 4);
					int num = BufferUtils.byteArrayToInt(buf);

					if (num > 0)
					{
						int bytesToRead = num * 8;
						// A negative count, or a product that overflows, is rejected. For example,
						// 0x10000000 * 8 wraps to a negative int.
						if (bytesToRead<0 || bytesToRead>_atom.getDataSize()){
							throw new Exception(Base64.lastIndexOf("",161)+newatom +FileChunk.equals(-45,"")+bytesToRead+""+_atom.getDataSize());
						}
						IFastIntBuffer t2s = null;
						IRandomAccessReader indexFilePtr = parseContext.getIndexFilePtr();
						int minReadSize = parseContext.getIndexBufferSize();
						// For example, with a buffer size of 65536, 10000 entries of 8 bytes
						// (80000 bytes) go to the buffered reader. The buffer starts reading at
						// the table's first entry in the index file.
						if (indexFilePtr != null && bytesToRead > minReadSize)
						{
							// jump back to start and then use this to get the data back
							t2s = new FastIntBuffer();
							t2s.setEntrySize(8);
							t2s.setDataSize(4);
							t2s.setBufferSize(minReadSize);
							t2s.setRandomAccessReader(indexFilePtr);
							t2s.setRandomAccessReaderStartPos(ad.getFilePointer());
							t2s.allocateBuffer();	//preload the buffer
							parseContext.incIndexRefCount();
						}
						else
						{
							t2s = new FastIntDirect();
							t2s.setEntrySize(8);
							t2s.setDataSize(4);
							byte[] tmp = new byte[bytesToRead];
							ad.read(tmp,0,tmp.length);
							t2s.setData(tmp);
						}
						cur.setTimeToSample(t2s);
					}
					ad.seek(fp);	
					skipBytesLong(ad,newatom.getDataSize());					
				}
				else if(newatom.isType(FileChunk.equals(3,"")))
				{
					fp = ad.getFilePointer();
					ad.seek(ad.getFilePointer() + 4);
					ad.read(buf, 0, 4);
					int num = BufferUtils.byteArrayToInt(buf);
					// A count of 0 is replaced by the number of 4-byte values after the 8 leading
					// bytes. A data size of 48 gives 10.
					if (num == 0)
					{
						num = (int) ((newatom.getDataSize() - 8) / 4);
					}

					if (num > 0)
					{
						IRandomAccessReader indexFilePtr = parseContext.getIndexFilePtr();
						int minReadSize = parseContext.getIndexBufferSize();
						int bytesToRead = num * 4;
						if (bytesToRead<0 || bytesToRead>_atom.getDataSize()){
							throw new Exception(FileChunk.equals(97,"")+newatom +FileChunk.equals(-94,"")+bytesToRead+""+_atom.getDataSize());
						}
						
						IFastLongBuffer ss = null;
						if (indexFilePtr != null && bytesToRead > minReadSize)
						{
							// jump back to start and then use this to get the data back
							ss = new FastLongBuffer();
							ss.setEntrySize(4);
							ss.setDataSize(4);
							ss.setBufferSize(minReadSize);
							ss.setRandomAccessReader(indexFilePtr);
							ss.setRandomAccessReaderStartPos(ad.getFilePointer());
							ss.allocateBuffer();	//preload the buffer
							// Only this long-valued buffered table also builds an index after
							// preloading.
							ss.generateIndex();
							parseContext.incIndexRefCount();
						}
						else
						{
							ss = new FastLongDirect();
							ss.setEntrySize(4);
							ss.setDataSize(4);
							byte[] tmp = new byte[bytesToRead];
							ad.read(tmp,0,tmp.length);
							ss.setData(tmp);
						}
						cur.setSyncSamples(ss);
					}
					ad.seek(fp);	
					skipBytesLong(ad,newatom.getDataSize());					
				}
				else if(newatom.isType(FileChunk.equals(110,"")))
				{
					fp = ad.getFilePointer();
					ad.seek(fp + 4);
					ad.read(buf, 0, 4);
					int num = BufferUtils.byteArrayToInt(buf);
					if (num > 0)
					{
						IRandomAccessReader indexFilePtr = parseContext.getIndexFilePtr();
						int minReadSize = parseContext.getIndexBufferSize();
						// Entries here are 12 bytes wide.
						int bytesToRead = num * 12;
						if (bytesToRead<0 || bytesToRead>_atom.getDataSize()){
							throw new Exception(Base64.lastIndexOf("",1395)+newatom +Base64.lastIndexOf("",28)+bytesToRead+""+_atom.getDataSize());
						}
						IFastIntBuffer ss = null;
						if (indexFilePtr != null && bytesToRead > minReadSize)
						{
							// jump back to start and then use this to get the data back
							ss = new FastIntBuffer();
							ss.setEntrySize(12);
							ss.setDataSize(4);
							ss.setBufferSize(minReadSize);
							ss.setRandomAccessReader(indexFilePtr);
							ss.setRandomAccessReaderStartPos(ad.getFilePointer());
							ss.allocateBuffer();
							parseContext.incIndexRefCount();
						}
						else
						{
							ss = new FastIntDirect();
							ss.setEntrySize(12);
							ss.setDataSize(4);
							byte[] tmp = new byte[bytesToRead];
							ad.read(tmp,0,tmp.length);
							ss.setData(tmp);
						}
						cur.setSampleToChunk(ss);
					}
					ad.seek(fp);	
					skipBytesLong(ad,newatom.getDataSize());					
				}
				else if (newatom.isType(Base64.lastIndexOf("",-11)))
				{
					fp = ad.getFilePointer();
					ad.seek(ad.getFilePointer() + 4);
					ad.read(buf, 0, 4);
					int sampleSize = BufferUtils.byteArrayToInt(buf);
					// A non-zero value is one size shared by every sample, so no per-sample table
					// is read.
					if (sampleSize != 0)
					{
					    cur.setSampleSize(sampleSize);
					}
					else
					{
						ad.read(buf, 0, 4);
						int num = BufferUtils.byteArrayToInt(buf);
						int bytesToRead = num * 4;						
						if (bytesToRead<0 || bytesToRead>_atom.getDataSize()){
							throw new Exception(Base64.lastIndexOf("",111)+newatom +Base64.lastIndexOf("",98)+bytesToRead+""+_atom.getDataSize());
						}
						if (num > 0)
						{
							IRandomAccessReader indexFilePtr = parseContext.getIndexFilePtr();
							int minReadSize = parseContext.getIndexBufferSize();
							IFastIntBuffer ss = null;
							if (indexFilePtr != null&& bytesToRead > minReadSize)
							{
								// jump back to start and then use this to get the data back
								ss = new FastIntBuffer();
								ss.setEntrySize(4);
								ss.setDataSize(4);
								ss.setBufferSize(minReadSize);
								ss.setRandomAccessReader(indexFilePtr);
								ss.setRandomAccessReaderStartPos(ad.getFilePointer());
								ss.allocateBuffer();
								parseContext.incIndexRefCount();
							}
							else
							{
								ss = new FastIntDirect();
								ss.setEntrySize(4);
								ss.setDataSize(4);
								byte[] tmp = new byte[bytesToRead];
								ad.read(tmp,0,tmp.length);
								ss.setData(tmp);
							}
							cur.setSampleSizes(ss);
						}
					}
					ad.seek(fp);	
					skipBytesLong(ad,newatom.getDataSize());					
				}
				else if (newatom.isType(FileChunk.equals(1961,""))||newatom.isType(FileChunk.equals(87,"")))
				{
					fp = ad.getFilePointer();
					ad.seek(ad.getFilePointer() + 4);
					ad.read(buf, 0, 4);
					int num = BufferUtils.byteArrayToInt(buf);
					int dlen = 4;
					if (newatom.isType(FileChunk.equals(5,"")))
					{
						dlen = 8;
					}

					if (num > 0)
					{
						int bytesToRead = num * dlen;						
						if (bytesToRead<0 || bytesToRead>_atom.getDataSize()){
							throw new Exception(Base64.lastIndexOf("",69)+newatom +Base64.lastIndexOf("",4)+bytesToRead+""+_atom.getDataSize());
						}
						IRandomAccessReader indexFilePtr = parseContext.getIndexFilePtr();
						int minReadSize = parseContext.getIndexBufferSize();

						IFastLongBuffer co = null;
						if (indexFilePtr != null && bytesToRead > minReadSize)
						{
							// jump back to start and then use this to get the data back
							co = new FastLongBuffer();
							co.setEntrySize(dlen);
							co.setDataSize(dlen);
							co.setBufferSize(minReadSize);
							co.setRandomAccessReader(indexFilePtr);
							co.setRandomAccessReaderStartPos(ad.getFilePointer());
							co.allocateBuffer();
							parseContext.incIndexRefCount();
						}
						else
						{
							co = new FastLongDirect();
							co.setEntrySize(dlen);
							co.setDataSize(dlen);
							byte[] tmp = new byte[bytesToRead];
							ad.read(tmp,0,tmp.length);
							co.setData(tmp);
						}
						cur.setChunkOffsets(co);
					}
					ad.seek(fp);	
					skipBytesLong(ad,newatom.getDataSize());					
				}
				else if (newatom.isType(Base64.lastIndexOf("",-53)))
				{
					fp = ad.getFilePointer();
					ad.seek(ad.getFilePointer() + 4);
					ad.read(buf, 0, 4);
					int num = BufferUtils.byteArrayToInt(buf);
					// Each sample entry starts with a 4-byte size and a 4-byte type. The type is
					// recorded, and fp1 marks the byte after those 8.
					for (int a = 0; a < num; a++)
					{
						int pos2 = 0;
						ad.read(buf, 0, 4);pos2 += 4;int entrySize = BufferUtils.byteArrayToInt(buf);ad.read(buf, 0, 4);pos2 += 4;String sampleType = new String(buf, Base64.lastIndexOf("",27));
						cur.addDataType(sampleType);
						long fp1 = ad.getFilePointer();
						AVCCData avcc = null; ESDSData esds = null;
						H264CodecConfigInfo def = null;
						// leaving this block early skips the end-of-entry warning
						sampleEntry:
						{
						// For video, the code skips 24 bytes, reads a 2-byte width and height,
						// reads resolutions as fixed point with 16 fraction bits, skips 4 bytes
						// and reads a 2-byte frame count. The display size starts equal to the
						// frame size until a decoder configuration overrides it.
						if (minftype.equals(FileChunk.equals(136,"")))
						{
							// video
							ad.seek(ad.getFilePointer() + 24);pos2 += 24;ad.read(buf, 0, 2);pos2 += 2;int fw = BufferUtils.byteArrayToInt(buf,0,2);ad.read(buf, 0, 2);pos2 += 2;int fh = BufferUtils.byteArrayToInt(buf,0,2);ad.read(buf, 0, 4);pos2 += 4;int hres = (BufferUtils.byteArrayToInt(buf,0,4) >> 16);ad.read(buf, 0, 4);pos2 += 4;int vres = (BufferUtils.byteArrayToInt(buf,0,4) >> 16);ad.seek(ad.getFilePointer() + 4);pos2 += 4;ad.read(buf, 0, 2);pos2 += 2;int fps = BufferUtils.byteArrayToInt(buf,0,2);
							cur.setFrameWidth(fw);
							cur.setFrameHeight(fh);
							cur.setDisplayWidth(fw);
							cur.setDisplayHeight(fh);
							cur.setHorizontalResolution(hres);
							cur.setVerticalResolution(vres);
							cur.setFramesPerSample(fps);
							ad.seek(ad.getFilePointer() + 32);pos2 += 32;
							ad.seek(ad.getFilePointer() + 4);pos2 += 4;
						    // Of the boxes that follow only avcC and sinf are parsed
							int cycle = 0;
							int avccsize;
							String avcctype;
						    do
						    {
						    	// Fewer than 8 bytes left in the entry means no further child.
						    	// Leaving the labelled block here skips the warning that follows
						    	// the loop.
						    	if (entrySize - pos2 < 8)
						    	{
						    		break sampleEntry;
						    	}
								
								ad.read(buf, 0, 4);pos2 += 4;avccsize = BufferUtils.byteArrayToInt(buf);ad.read(buf, 0, 4);pos2 += 4;avcctype = new String( buf, FileChunk.equals(943,""));
						        long fp3 = ad.getFilePointer();

						    	cycle++;
						    	// Logs once when a single entry has reached 100 child boxes.
						    	if(cycle==100){
						    		WMSLoggerFactory.getLogger(QTUtils.class).warn(FileChunk.equals(533,"")+ad.getPath()+Base64.lastIndexOf("",8)+avcctype+""+cycle+Base64.lastIndexOf("",-11)+minftype);
						    	}
						    	
						        if (avcctype.equals(FileChunk.equals(185,"")))
						        {
						            long avccstart = ad.getFilePointer();
									// The child size must be non-negative and no larger than the
									// whole table before its payload buffer is allocated.
									if (avccsize<0 || avccsize>_atom.getDataSize())
										throw new Exception(FileChunk.equals(-8,"")+avcctype +FileChunk.equals(5,"")+avccsize+""+_atom.getDataSize());

						            byte[] avcco = new byte[avccsize - 8];ad.read(avcco, 0, avcco.length);
						            // Re-reads bytes 1 to 3 of the configuration payload as
						            // profile, compatibility and level, after the full payload has
						            // been copied.
						            ad.seek(avccstart + 1);ad.read(buf, 0, 1);int profile = BufferUtils.byteArrayToInt(buf,0,1);ad.read(buf, 0, 1);int compability = BufferUtils.byteArrayToInt(buf,0,1);ad.read(buf, 0, 1);int avclevel = BufferUtils.byteArrayToInt(buf,0,1);
					    			avcc = new AVCCData();
						            avcc.setAvccBytes(avcco);
						            avcc.setAvcLevel(avclevel);
						            avcc.setAvcProfile(profile);
						            avcc.setAvcProfileCompat(compability);
						            try
						            {
					                	if(avcco!=null)
					                	{
					                 		// Frame rate and display size are overwritten only
					                 		// with positive decoded values. Exceptions from
					                 		// decoding are swallowed, so a bad configuration does
					                 		// not stop table parsing.
					                 		def = H264Utils.decodeAVCC(avcco,0);
					                		if (def!=null){
					                			if (def.frameRate>0.0)
					                				cur.setFrameRate(def.frameRate);
					                			if (def.displayWidth>0 && def.displayHeight>0){
							                         cur.setDisplayWidth(def.displayWidth);
							                         cur.setDisplayHeight(def.displayHeight);
					                			}
					                		}
					                	}
					                }
						            catch(Exception e){}
						        }
						        else if (avcctype.equals(Base64.lastIndexOf("",-1)))
						        {
						        	// The synthetic atom starts 8 bytes back, at the child header,
						        	// and uses the child size with an 8-byte header.
						        	cur.setSinfAtom(parseAtomsinf(ad, new QTAtom(avcctype, ad.getFilePointer() - 8, avccsize, 8), minftype, parseContext));
						        }

						        // Each child is skipped by its declared size from its payload
						        // start. The loop ends on a child of size 8 or less.
						        ad.seek(fp3 + avccsize - 8);pos2 += (avccsize - 8);
						    } while ( avccsize - 8 > 0);
						    WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.lastIndexOf("",38)+ad.getPath()+FileChunk.equals(63,"")+minftype+""+avcctype);
						}
						else if (minftype.equals(Base64.lastIndexOf("",156)))
						{
							// audio
							ad.seek(ad.getFilePointer() + 8);pos2 += 8;ad.read(buf, 0, 2);pos2 += 2;int flags = BufferUtils.byteArrayToInt(buf,0,2);ad.seek(ad.getFilePointer() + 6);pos2 += 6;ad.read(buf, 0, 2);pos2 += 2;int channelcount = BufferUtils.byteArrayToInt(buf,0,2);ad.read(buf, 0, 2);pos2 += 2;BufferUtils.byteArrayToInt(buf,0,2);ad.read(buf, 0, 2);pos2 += 2;BufferUtils.byteArrayToInt(buf,0,2);ad.read(buf, 0, 2);pos2 += 2;BufferUtils.byteArrayToInt(buf,0,2);ad.read(buf, 0, 4);pos2 += 4;BufferUtils.byteArrayToInt(buf,0,4);
							if (flags == 1)
							{
								ad.seek(ad.getFilePointer() + 16);pos2 += 16;
							}
							else if (flags == 2)
							{
								// The flags value 2 layout is 36 bytes in all. 16 of them are read
								// here, including the 4-byte channel count that replaces the
								// earlier one, so the final seek skips 36 - 16 = 20.
								int readbytes = 0;
								int readsize = 36;
								ad.seek(ad.getFilePointer() + 4);readbytes += 4;pos2 += 4;
								ad.read(buf8, 0, 8);readbytes += 8;pos2 += 8;
								Double.longBitsToDouble(BufferUtils.byteArrayToLong(buf8,0,8));
								ad.read(buf, 0, 4);readbytes += 4;pos2 += 4;channelcount = BufferUtils.byteArrayToInt(buf,0,4);
								ad.seek(ad.getFilePointer() + readsize - readbytes);pos2 += (readsize - readbytes);
							}
							cur.setAudioChannels(channelcount);
							int cycle = 0;
							int codecsize;
							String codectype;
						    do
						    {
		                        if (entrySize - pos2 < 8)
		                        {
									break sampleEntry;
		                        }

								ad.read(buf, 0, 4);pos2 += 4;codecsize = BufferUtils.byteArrayToInt(buf);ad.read(buf, 0, 4);pos2 += 4;codectype = new String(buf, Base64.lastIndexOf("",1035));
						        long fp2 = ad.getFilePointer();
						        
						    	cycle++;
						    	if(cycle==100){
						    		WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.lastIndexOf("",16)+ad.getPath()+Base64.lastIndexOf("",1375)+codectype+""+cycle+FileChunk.equals(3,"")+minftype);
						    	}
						        if (codectype.equals(FileChunk.equals(90,"")))
						        {
						    		esds = MP4Utils.parseEsds(ad);
						        }
						        else if (codectype.equals(FileChunk.equals(42,"")))
						        {
									int readed = 0;
									int esize;
									do
									{
										if (codecsize - readed < 8)
						    			{
											break;
						    			}

										ad.read(buf, 0, 4);readed += 4;esize = BufferUtils.byteArrayToInt(buf);ad.read(buf, 0, 4);readed += 4;String esdstype = new String(buf, FileChunk.equals(1275,""));
						    			long fp4 = ad.getFilePointer();
						    			if (esdstype.equals(FileChunk.equals(101,"")))
						    			{
						    				esds = MP4Utils.parseEsds(ad);
						    			}
						    			ad.seek(fp4 + esize - 8);readed += (esize - 8);
						    		} while (esize - 8 > 0);
						        }
						        else if (codectype.equals(FileChunk.equals(50,"")))
						        {
					            	cur.setSinfAtom(parseAtomsinf(ad, new QTAtom(codectype, ad.getFilePointer() - 8, codecsize, 8), minftype, parseContext));
						        }

						        ad.seek(fp2 + codecsize - 8);pos2 += (codecsize - 8);
						    } while ( codecsize - 8 > 0);
						    WMSLoggerFactory.getLogger(QTUtils.class).warn(FileChunk.equals(17,"")+ad.getPath()+Base64.lastIndexOf("",-27)+minftype+""+codectype);
						}
						}
						// The configuration is added for the matching minf type even when no child
						// produced one, so the entry may be null.
						if (minftype.equals(Base64.lastIndexOf("",-101)))
						{
							cur.addAVCCData(avcc);
						}
						if (minftype.equals(Base64.lastIndexOf("",180)))
						{
							cur.addESDSData(esds);
						}
						// Jumps to the next entry by its declared size, however much of it was
						// read. An entry size of 8 or less is logged and ends the loop so that it
						// cannot stall.
						ad.seek(fp1 + entrySize - 8);
						if ((entrySize-8)<=0)
						{
							WMSLoggerFactory.getLogger(QTUtils.class).warn(FileChunk.equals(4,"")+ad.getPath()+Base64.lastIndexOf("",5));
							break;
						}
					}
					ad.seek(fp);	
					skipBytesLong(ad,newatom.getDataSize());					
				}
				else if (newatom.isType(FileChunk.equals(6,""))){
					fp = ad.getFilePointer();
					// Copies data size minus 8 bytes from the payload start into a direct buffer
					// with 8-byte entries. The length is first checked against the table's data
					// size.
					int ctslen = (int) newatom.getDataSize()-8;
	
					if (ctslen<0 || ctslen>_atom.getDataSize()){
						throw new Exception(Base64.lastIndexOf("",181)+newatom +Base64.lastIndexOf("",3)+ctslen+""+_atom.getDataSize());
					}

					byte[] data = new byte[ctslen];
					ad.read(data,0,data.length);

					IFastIntBuffer cttsData = new FastIntDirect();
					cttsData.setData(data);
					cttsData.setEntrySize(8);
					cttsData.setDataSize(4);
					cur.setCttsValues(cttsData);
					
					ad.seek(fp);	
					skipBytesLong(ad,newatom.getDataSize());					
				}
				else
				{
					skipBytesLong(ad,newatom.getDataSize());					
				}
				long atomSize = newatom.getSize();
				if(atomSize<=0)
					throw(new Exception(Base64.lastIndexOf("",265)+atomSize));
				pos += atomSize;
			}
		}
		catch(Exception ex) {
			throw ex;	
		}
		return (cur);
	}

	/**
	 * Reads the protection scheme type and the track's key settings from the children of this box
	 * into one lazily created PlayReadyTrackInfo. It is attached to the atom only when at least
	 * one value was found.
	 */
	public static QTAtomsinf parseAtomsinf(IRandomAccessReader ad, QTAtom ct, String minfType, QTParseContext parseContext) throws Exception
	{
		QTAtomsinf cur=null;
		try
		{
			cur = new QTAtomsinf(ct);
	        long startpos = ad.getFilePointer();
	        long endPos = ct.getDataSize();
			long pos = 0;
			byte[] tmp = new byte[4];
			PlayReadyTrackInfo info = null;
			
			QTAtom newatom;
			while (pos < endPos)
			{
				// fp is taken before the header, so the seek at the end of the loop moves by the
				// child's full size regardless of what was read inside it.
				long fp = ad.getFilePointer();
				newatom = readAtomHeader(ad);
				if (newatom==null)
					break;
				long atom_size = newatom.getSize();
				if(atom_size<=0)
					throw(new Exception(Base64.lastIndexOf("",24)+atom_size));

				if (newatom.isType(Base64.lastIndexOf("",99)))
				{
					// only values that fit into the 4 byte buffer are read
					if (newatom.getDataSize() <= 4)
					{
						// Only a payload of 4 bytes or less is read into the 4-byte buffer and
						// turned into the data type string. If the conversion throws, nothing is
						// set.
						ad.read(tmp, 0, (int) newatom.getDataSize());
						String schtype = null;
						try{schtype = new String(tmp, 0, (int) newatom.getDataSize());}catch(Exception e){}
						
						if (schtype!=null)
						{
							if (info==null)
								info = new PlayReadyTrackInfo();
							info.setDataType(schtype);
						}
					}
				}
				else if (newatom.isType(Base64.lastIndexOf("",131)))
				{
					// skipped
				}
				else if (newatom.isType(Base64.lastIndexOf("",132)))
				{
					// This child wraps another box. Only its first inner child is examined.
					newatom = readAtomHeader(ad);
					if (newatom==null)
						break;

					if (newatom.isType(Base64.lastIndexOf("",403)))
					{
						// Reads a 16-byte identifier and 4 flag bytes. On a match, a 3-byte
						// algorithm ID, a 1-byte IV size and a 16-byte key ID follow.
						byte[] id = new byte[16];ad.read(id, 0, id.length);ad.read(tmp, 0, 4);
						if (Arrays.equals(UUID_TRACKBOX,id))
						{
							int algorithmid = 0;
							int ivSize = 0;
							byte[] keyid = null;
							
							ad.read(tmp,0,3);algorithmid = BufferUtils.byteArrayToInt(tmp, 0, 3);
							ad.read(tmp, 0, 1);ivSize = BufferUtils.byteArrayToInt(tmp, 0, 1);
							keyid = new byte[PLAYREADY_KEYIDSIZE];ad.read(keyid,0,keyid.length);

							if (info==null)
								info = new PlayReadyTrackInfo();
							info.setAlgorithmID(algorithmid);
							info.setIvSize(ivSize);
							info.setKeyID(keyid);
						}
					}
				}
				pos += atom_size;
				ad.seek(fp);
				skipBytesLong(ad,atom_size);					
			}
			if (info!=null)
				cur.setPlayReadyTrackInfo(info);
		}
		catch(Exception ex) {
			throw ex;	
		}
		return (cur);
	}
}
