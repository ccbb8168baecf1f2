/*
 * Turns a stream's recorded DVR manifest and stored media chunks into what a segmented HTTP player
 * fetches. It produces three things: a binary bootstrap box listing fragment ids, start times and
 * durations; a text manifest for one stream or for several bitrate renditions; and media chunks
 * assembled from stored audio and video packets. The public entry points fetch manifest entries
 * through the base class and convert request times to the manifest's time scale before calling the
 * private builders. Chunk conversion turns each stored packet into a holder, then a framed block,
 * then an optionally encrypted block appended to one packetizer chunk. The instance keeps a
 * bootstrap sequence counter and an optional encryptor across calls.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrPlaylistAlignment;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseEncryptor;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseTSHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class DvrPlayerAdapterSanJose extends DvrPlayerAdapterBase
{
	private static final Class<DvrPlayerAdapterSanJose> logClass = DvrPlayerAdapterSanJose.class;
	public static final String SAN_JOSE_DVR_MEDIA_PREFIX = "";
	
	/**
	 * When non-null, encryptAndAddHolder passes every block through it before the block joins a
	 * chunk; while null, blocks are added as framed.
	 */
	private SanJoseEncryptor encryptor = null;
	/**
	 * Stamped into each bootstrap box and then incremented, so successive builds on the same
	 * adapter carry 0, 1, 2 and so on.
	 */
	private int sequenceNumber = 0;
		
	/*
	 * Utility methods
	 */
	private final void queuePacketHolder(LiveStreamPacketizerSanJoseChunk tsc, SanJosePacketHolder pktHolder)
	{
		// Turns a holder into a framed block and passes it on for encryption and appending. Audio
		// (type 8) and video (type 9) holders flagged as codec config are not queued here. A chunk
		// therefore gets its configuration only through the holders built by
		// generateVideoConfigHolder and generateAudioConfigHolder, which are flagged false. Any
		// other type, such as 18, is always queued. A holder that holderToRTMPBlock cannot frame
		// returns null and is dropped without a trace.
		SanJoseTSHolder tsrh = null;
		
		// 8 - audio, 9 - video
		if (pktHolder.getType() == 8)
		{
			if (!pktHolder.isCodecConfig())
			{
				byte[] block = SanJoseUtilities.holderToRTMPBlock(pktHolder);
				if(block == null)
				    return;
				tsrh = new SanJoseTSHolder(pktHolder.getType(), pktHolder.getCodec(), block, 0, block.length, pktHolder.getTimecode()); 
				// The data length kept on the holder is the unframed payload size; it is later
				// summed into the chunk's data size, separately from the framed block length.
				tsrh.setDataLen(pktHolder.getDataLen());
				encryptAndAddHolder(tsc,tsrh);
			}
		}
		else if (pktHolder.getType() == 9)
		{
			if (!pktHolder.isCodecConfig())
			{
				byte[] block = SanJoseUtilities.holderToRTMPBlock(pktHolder);
				if(block == null)
		    	    return;
				tsrh = new SanJoseTSHolder(pktHolder.getType(), pktHolder.getCodec(), block, 0, block.length, pktHolder.getTimecode());
				tsrh.setDataLen(pktHolder.getDataLen());
				// Only video holders carry the key-frame flag into the chunk, where it drives the
				// key-frame count.
				if (pktHolder.getType() == 9)
					tsrh.setKey(pktHolder.isKey());
				
				encryptAndAddHolder(tsc,tsrh);
			}
		}
		else
		{
		    byte[] block = SanJoseUtilities.holderToRTMPBlock(pktHolder);
		    if(block == null)
		        return;
		    tsrh = new SanJoseTSHolder(pktHolder.getType(), pktHolder.getCodec(), block, 0, block.length, pktHolder.getTimecode());
		    tsrh.setDataLen(pktHolder.getDataLen());
            encryptAndAddHolder(tsc,tsrh);
		}
	}
	
	/**
	 * Encrypts the holder's block when an encryptor is set, then appends it. If encryptChunk
	 * returns null, the holder keeps its unencrypted block and that block is still added. After a
	 * successful encryption the holder points at the whole new array, with offset 0 and its full
	 * length, because the encrypted size can differ from the input span.
	 */
	private final void encryptAndAddHolder(LiveStreamPacketizerSanJoseChunk tsc, SanJoseTSHolder tsrh)
	{
		if (tsrh == null)
			return;
		
		if (encryptor != null)
		{
			byte[] block = tsrh.getBlock();
			int offset = tsrh.getOffset();
			int len = tsrh.getLen();
			byte[] newBlock = encryptor.encryptChunk(block, offset, len, true);
			if (newBlock != null)
			{
				tsrh.setBlock(newBlock);
				tsrh.setOffset(0);
				tsrh.setLen(newBlock.length);
			}			
		}
				
		// Add block to chunk
		addBlockToChunk(tsc, tsrh);
	}
	
	/**
	 * Appends the block to the chunk and updates its counters. Type 8 bumps the audio count; type
	 * 9 bumps the video count and, for key frames, the key count. Other types, such as the type 18
	 * header block, add bytes without touching any counter. A null chunk makes the call a no-op.
	 */
	private final void addBlockToChunk(LiveStreamPacketizerSanJoseChunk tsc, SanJoseTSHolder tsrh)
	{
		if (tsc != null)
		{
			byte[] block = tsrh.getBlock();
			
			switch (tsrh.getType())
			{
				case 8:
					tsc.incAudioCount();
					break;
				case 9:
					tsc.incVideoCount();
					if (tsrh.isKey())
						tsc.incVideoKeyCount();
					break;
			}
			
			tsc.addBlock(block, tsrh.getOffset(), tsrh.getLen());
			// Data size grows by the payload length rather than by getLen, so framing and
			// encryption overhead stay out of it.
			tsc.incDataSize(tsrh.getDataLen());
		}
	}
		
	/*
	 * ABST
	 */
	
	public byte[] getMultiBitratePlaylistAbst(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest request, DvrMbrPlaylistAlignment alignMap)
	{
		// Builds the bootstrap for one rendition of a multi-bitrate set. The rendition's entry in
		// the alignment map, looked up by stream name, is handed to dvrEntriesToShiftedEntries
		// together with the entries. Entries are fetched without copying, unlike getPlaylistAbst.
		// Returns null when there are no entries or when anything throws.
		try
		{
			DvrPlaylistAlignmentEntry alignEntry = null;
			if (alignMap !=null)
				alignEntry = alignMap.get(dvrStreamStore.getStreamName());
			
			// Request times are converted into the manifest's own time scale before entries are
			// selected, so getEntries compares values in the same units.
			DvrPlaylistRequest dvrRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore.getManifest().getTimeMap(), request);
			
			List<DvrManifestEntry> entries = getEntries(dvrStreamStore, dvrRequest, false);
			
			if (entries == null || entries.isEmpty())
				return null;

			return buildAbstBytes(appCtx, dvrStreamStore, entries, dvrStreamStore.getStreamName(), dvrRequest, alignEntry);
		}
		catch(Exception e)
		{
		    // Failures are logged with the store's context string and turned into a null result
		    // instead of propagating.
		    WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf("", -4 - 43), FileChunk.equals(65 - 45, ""), dvrStreamStore.getContextStr()),e);	
		    e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Single-stream bootstrap: same path as getMultiBitratePlaylistAbst, but with a copied entry
	 * list and a null alignment entry.
	 */
	public byte[] getPlaylistAbst(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest request)
	{
		try
		{
			DvrPlaylistRequest dvrRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore.getManifest().getTimeMap(), request);
			
			List<DvrManifestEntry> entries = getEntries(dvrStreamStore, dvrRequest, true);
			
			if (entries == null || entries.isEmpty())
				return null;

			byte[] byteBuf =buildAbstBytes(appCtx, dvrStreamStore, entries, dvrStreamStore.getStreamName(), dvrRequest, null);
			
			return byteBuf;
		}
		catch(Exception e)
		{
		    WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf("", 27 * 35), FileChunk.equals(32 + 42, ""), dvrStreamStore.getContextStr()),e);	
		    e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Writes the bootstrap box in one pass into a buffer sized up front. The order is: header
	 * fields, the movie id and string fields, then one segment run table box and one fragment run
	 * table box nested inside. Each box reserves a four-byte size slot whose position is recorded,
	 * and writeAtomSize fills it in once the box's content is written, inner boxes before the
	 * outer one. Times are scaled from the entries' values by timeScale/1000. Returns null on
	 * empty input or any exception.
	 */
	private final byte[] buildAbstBytes(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStreamStore, List<DvrManifestEntry> entries, String streamName, DvrPlaylistRequest dvrRequest, DvrPlaylistAlignmentEntry alignEntry)
	{
		if (CollectionUtils.isEmpty(entries))
			return null;
		
		if (dvrStreamStore == null)
			return null;
				
		// override the multibitrate configs
		SanJoseDvrPlaylistValues vals = getPlaylistValues(appCtx);
		// For example, a timeScale of 1000 gives 1.0 and leaves times unchanged, while 90000 gives
		// 90.0, turning 4000 into 360000.
		double scale = (1.0D * (double)vals.timeScale) / 1000D;
		
		// The shifted list's length sets the fragment table's maximum size. An empty shifted list
		// throws at get(0) below, and the catch returns null.
		List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(dvrStreamStore, entries, dvrRequest, alignEntry);		
		int entriesSize = shiftedEntries.size();
		
		// live only if live was requested and the stream is live
		boolean isLive = dvrRequest.isLiveRequest();
		if (dvrStreamStore != null)
			isLive = isLive && dvrStreamStore.isLive();
		
		int len = 0;
		byte[] buf = null;
		SanJoseRandomAccessBuffer raBuf = null;
		
		long firstCreateTime = -1;
		long lastCreateTime = -1;
		try
		{
			// One segment is declared, and it holds every shifted entry as its fragments.
			int entryFragmentCount = 1;
			
			String dvrMoviesId = Base64.lastIndexOf("", 730 / 168);
			String serverEntry = "";
			String drmData = "";
			String segmentUrlModifier = "";
			String fragmentUrlModifier = "";
			
			// The first and last shifted entries bound the timeline; only the last one's stop is
			// written, as the current media time.
			DvrMbrShiftedEntry firstEntry = shiftedEntries.get(0);
			DvrMbrShiftedEntry lastEntry = shiftedEntries.get(entriesSize-1);
			
			if (debug)
			{
			    WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.equals(101 - 26, ""), firstEntry));
                WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf("", 32 - -64), lastEntry));
			}

			// initial buffer len needed
			len += 8; 	// box size and box type, 4 each
			len += 4; 	// version and flags
			len += 4;   // sequence number
			len++;		// flags byte
			len += 4;	// timescale
			len += 8; 	// current media time
			len += 8;	// SMPTE time code offset
			len += SanJoseUtilities.getABSTStringLength(streamName);	// movie id
			// These three bytes cover the bare write(1), write(0), write(1) that follow the movie
			// id below.
			len++;
			len++;
			len++;
			len += SanJoseUtilities.getABSTStringLength(dvrMoviesId);
			len += SanJoseUtilities.getABSTStringLength(serverEntry);
			len += SanJoseUtilities.getABSTStringLength(drmData);
			// Segment run table count byte, then that box's header, version and flags, and its
			// quality count byte.
			len++;
			len += 8;
			len += 4;
			len++;
			len += SanJoseUtilities.getABSTStringLength(segmentUrlModifier);
			len += 4; 										// segment entry count
			len += entryFragmentCount << 3;					// segment entries, 4 + 4 each
			// Fragment run table count byte, then that box's header, version and flags, timescale
			// and quality count byte.
			len++;
			len += 8;
			len += 4;
			len += 4;
			len++;
			len += SanJoseUtilities.getABSTStringLength(fragmentUrlModifier);
			len += 4; 										// fragment entry count
			
			// Sized for one 16-byte fragment entry per shifted entry. That is the most
			// buildFragmentEntries can return, since it adds at most one per entry; with 10
			// shifted entries this reserves 160 bytes.
			len += entriesSize << 4; 						// fragments, 4 + 8 + 4 each
			
			raBuf = new SanJoseRandomAccessBuffer(len);
			byte[] intBuf = new byte[4];
			byte[] longBuf = new byte[8];
			
			// version
			int version = 0;
			int ver = 1;
			
			long boxPos = -1;
			
			// 4 bytes
			boxPos = raBuf.getFilePointer();
			// Placeholder for the outer box size; it holds whatever intBuf contains and is
			// overwritten by the final writeAtomSize(boxPos).
			raBuf.write(intBuf); // BoxSize
			raBuf.write(FileChunk.equals(30 - 34, "").getBytes());
			
			// version, 1 byte
			BufferUtils.longToByteArray(ver, intBuf, 0, 1);
			raBuf.write(intBuf, 0, 1);
			// flags, 3 bytes
			BufferUtils.longToByteArray(version, intBuf, 0, 3);
			raBuf.write(intBuf, 0, 3);

			// Post-increment: the box gets the current counter value and the field moves on, so
			// the first build on an adapter writes 0.
			BufferUtils.intToByteArray(sequenceNumber++, intBuf, 0, 4);
			raBuf.write(intBuf);
			
			// flags
			boolean protect = true;
			
			// With version 0 and protect true, a live build gives 0x20 + 0x01 = 0x21 (33) and a
			// non-live build gives 0x01.
			int flags = (version << 6) + (isLive ? 0x20 : 0x00) + (protect ? 0x01 : 0x00);
			
			if (debug)
			{
                WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf("", 33 * 15), version, isLive, protect, flags));
			}
			
			BufferUtils.intToByteArray(flags, intBuf, 0, 1);
			raBuf.write(intBuf, 0, 1);
			
			// timescale
			BufferUtils.longToByteArray(vals.timeScale, longBuf, 0, 4);
			// Only the low four bytes of the configured timescale are written.
			raBuf.write(longBuf, 0, 4);
			
			// CurrentMediaTime
			long timescale = Math.round(scale * lastEntry.stop);
			// The last shifted entry's stop, scaled and rounded: a stop of 60000 with timeScale
			// 1000 writes 60000, and with 90000 writes 5400000.
			BufferUtils.longToByteArray(timescale, longBuf, 0, 8);
			raBuf.write(longBuf);

			if (debug)
			{
                WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.equals(558 / 116, ""), timescale));
			}
			
			// SMPTE time code offset
			BufferUtils.longToByteArray(0L, longBuf, 0, 8);
			raBuf.write(longBuf);
			
			// movie identifier - stream name			
			raBuf.write(streamName.getBytes());
			// Each string field is written as raw bytes followed by a zero terminator.
			raBuf.write(0); // null terminate it
			
			raBuf.write(1); 
			raBuf.write(0);
			raBuf.write(1);
			raBuf.write(dvrMoviesId.getBytes());
			raBuf.write(0); // null terminate it
			raBuf.write(serverEntry.getBytes());
			raBuf.write(0);
			raBuf.write(drmData.getBytes());
			raBuf.write(0);
			
			// segment run table count
			raBuf.write(1);
			
			long marker = -1;
			
			// segment run table
			marker = raBuf.getFilePointer();
			// Size slot for the segment run table box, filled once its entries are written. The
			// version byte is 1, and the three flag bytes carry 1 because protect is true.
			raBuf.write(intBuf);
			raBuf.write(Base64.lastIndexOf("", 683 / 186).getBytes());
			BufferUtils.longToByteArray(1, intBuf, 0, 1);     // version
			raBuf.write(intBuf,0,1);
			BufferUtils.longToByteArray(protect ? 1 : 0, intBuf, 0, 3);  	// flags
			raBuf.write(intBuf,0,3);

			raBuf.write(1);				// qualitySegmentUrlModifiers
			raBuf.write(segmentUrlModifier.getBytes());
			raBuf.write(0);
			
			// Entry count, then one pair per segment: its id counting from 1 and the number of
			// fragments it holds. With 10 shifted entries the single pair is (1, 10).
			BufferUtils.longToByteArray(entryFragmentCount, intBuf, 0, 4);
			raBuf.write(intBuf);
			
			// segment data - id, fragment count
			for (int i = 0; i < entryFragmentCount; i++)
			{
				if (debug)
				{
					WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.equals(-43 - -32, ""), i, i+1, entriesSize));
				}
				
				BufferUtils.longToByteArray(i+1, intBuf, 0, 4);
				raBuf.write(intBuf);
				
				BufferUtils.longToByteArray(entriesSize, intBuf, 0, 4);
				raBuf.write(intBuf);
			}
			
			raBuf.writeAtomSize(marker); // writes the size of the box at the start of the box

			// fragment run table count
			raBuf.write(1);
			
			// fragment run table
			marker = raBuf.getFilePointer();
			// Fragment run table box, laid out like the segment box but with its own timescale
			// field ahead of the quality byte.
			raBuf.write(intBuf);
			raBuf.write(FileChunk.equals(916 / 154, "").getBytes());
			BufferUtils.longToByteArray(1, intBuf, 0, 1);	// version
			raBuf.write(intBuf, 0, 1);
			BufferUtils.longToByteArray(protect ? 1 : 0, intBuf, 0, 3);  	// flags
			raBuf.write(intBuf, 0, 3);
			
			BufferUtils.intToByteArray(vals.timeScale, intBuf, 0, 4);
			raBuf.write(intBuf);
			
			// qualitySegmentUrlModifiers
			raBuf.write(1);
			raBuf.write(fragmentUrlModifier.getBytes());
			raBuf.write(0);
			
			// build fragment entries
			FragmentEntries fragEntries = buildFragmentEntries(shiftedEntries, vals.fragmentAlign);
			
			// Fragment Entry table, 4 bytes
			BufferUtils.longToByteArray(fragEntries.entries.size(), intBuf, 0, 4);
			// The count written is the number of merged fragment entries, which can be smaller
			// than entriesSize; the buffer was sized for the larger number.
			raBuf.write(intBuf);
			// Each entry is 4 + 8 + 4 bytes: the shifted index that opens the run, its scaled
			// start, and its scaled duration.
			for (FragmentEntry feEntry : fragEntries.entries)
			{
				// 4 bytes
				BufferUtils.longToByteArray(feEntry.id, intBuf, 0, 4);
				raBuf.write(intBuf);
				
				long fragmentTime = Math.round(scale * feEntry.startTime);
				// Rounding happens after scaling, so with timeScale 90000 a 4002 duration becomes
				// 360180.
				int alignedDuration = (int)Math.round(scale * feEntry.duration);
				if (debug)
				{
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf("", 70 + 5), feEntry.id,
														feEntry.startTime, fragmentTime, feEntry.duration, alignedDuration));
				}
			
				// 8 bytes
				BufferUtils.longToByteArray(fragmentTime, longBuf, 0, 8);
				raBuf.write(longBuf);
				
				// 4 bytes		
				BufferUtils.intToByteArray(alignedDuration, intBuf, 0, 4);
				raBuf.write(intBuf);
			}
			
			if (debug)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.equals(57 * 39, ""), fragEntries.totalDuration));
			}
			
			raBuf.writeAtomSize(marker); // write the atom size of the above box
			
			// write the size of the container
			raBuf.writeAtomSize(boxPos);
			// The outer size is written after both inner boxes, so it covers the whole bootstrap.
			raBuf.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf("", -11 - -21), FileChunk.equals(-20 - 22, ""), streamName),e);
			e.printStackTrace();
			return null;
		}
		
		if (raBuf != null)
		{
			ABSTData data = new ABSTData();
			data.bytes = raBuf.toArray();			
			data.firstTimecode = firstCreateTime;
			data.lastTimecode = lastCreateTime;
		}
		
		return raBuf.toArray();
	}
	
	/**
	 * Collapses consecutive entries of near-equal length into one fragment run entry. A new entry
	 * starts at the first shifted entry and whenever a duration differs from the last recorded
	 * run's duration by more than fragmentAlign; otherwise the entry joins the current run. With
	 * fragmentAlign 50 and durations 4000, 4040, 4080, 6000, runs open at the first (4000), third
	 * (4080 is 80 away from 4000) and fourth entries. totalDuration is 18120.
	 */
	private final FragmentEntries buildFragmentEntries(List<DvrMbrShiftedEntry> shiftedEntries, int fragmentAlign)
	{
		FragmentEntries fragmentEntries = new FragmentEntries();
		
		long totalDuration = 0;
		long prevDuration = -1;
		
		long duration = -1;
		for (DvrMbrShiftedEntry entry : shiftedEntries)
		{
			duration = entry.stop - entry.start;
			// totalDuration sums every entry, including entries merged into an earlier run.
			totalDuration += duration;
			
			// a new fragment entry only when the duration differs by more than the alignment
			if (prevDuration == -1 || Math.abs(duration - prevDuration) > fragmentAlign)
			{
				long fragStartTime = entry.start;
				FragmentEntry frgEntry = new FragmentEntry(entry.index, fragStartTime, duration); 
				fragmentEntries.entries.add(frgEntry);
				prevDuration = duration;
			}
		}
		
		fragmentEntries.totalDuration = totalDuration;
		
		return fragmentEntries;
	}
	
	/**
	 * One row of the fragment run table: the entry index that opens a run, its start, and the
	 * duration the run shares, all in the shifted entries' unscaled units.
	 */
	protected class FragmentEntry
	{
		public long id;
		public long startTime;
		public long duration;
		
		public FragmentEntry(long id, long startTime, long duration)
		{
			this.id = id;
			this.startTime = startTime;
			this.duration = duration;
		}
		
		@Override
		public String toString()
		{
			return String.format(Base64.lastIndexOf("", 702 / 218), id, startTime, duration);
		}
	}
	
	/**
	 * Result of buildFragmentEntries: the runs in list order plus the summed duration of all
	 * shifted entries.
	 */
	protected class FragmentEntries
	{
		public List<FragmentEntry> entries = new ArrayList<FragmentEntry>();
		public long totalDuration;
		
		@Override
		public String toString()
		{
			return String.format(Base64.lastIndexOf("", -41 - -11), entries.size(), totalDuration);
		}
	}
	
	/**
	 * Builds one packetizer chunk from a stored video chunk, audio chunk or both, shifting every
	 * timecode by timecodeOffset. The chunk's start and duration come from the video entry when
	 * video is present, otherwise from the audio entry. Blocks are appended in a fixed order: an
	 * 8-byte header block, the video config, the audio config, all remaining video packets, then
	 * all remaining audio packets, not interleaved by time. Returns null when neither entry and
	 * chunk pair is complete.
	 */
	public Object convertDvrChunks(IHTTPStreamerApplicationContext appCtx, int nextStartId, DvrManifestEntry vEntry, DvrChunk videoChunk, DvrManifestEntry aEntry, DvrChunk audioChunk, long timecodeOffset)
	{
		boolean hasVideo = false;
		boolean hasAudio = false;
		
		// A track counts only when both its manifest entry and its chunk are present. A chunk
		// without its entry still supplies codec info and packets below, but not timing.
		if (vEntry != null && videoChunk != null)
			hasVideo = true;

		if (aEntry != null && audioChunk != null)
			hasAudio = true;
		
		if (!hasAudio && !hasVideo)
			return null;

		int streamMode = 1;
		
		long startDvrTimecode = 0;
		long endDvrTimecode = 0;
		
		if (hasVideo)
		{
			startDvrTimecode = vEntry.getStartTimecode();
			endDvrTimecode = vEntry.getStopTimecode();
		}
		else if (hasAudio)
		{
			startDvrTimecode = aEntry.getStartTimecode();
			endDvrTimecode = aEntry.getStopTimecode();
		}
		
		LiveStreamPacketizerSanJoseChunk tsc = new LiveStreamPacketizerSanJoseChunk(nextStartId);
		tsc.setStartTimecode(startDvrTimecode+timecodeOffset);
		// Chunks built from DVR storage are marked non-cacheable and carry no encryption URL or
		// repeater bytes.
		tsc.setCacheable(false);
		tsc.setEncUrl(null);
		tsc.setEncRepeaterBytes(null);
		tsc.setStreamMode(streamMode);
		// Duration is the unshifted difference, because the offset moves both ends equally: start
		// 10000 and stop 14000 give 4000.
		tsc.setDuration(endDvrTimecode-startDvrTimecode);
		
		if (audioChunk != null)
			tsc.setCodecInfoAudio(audioChunk.getMediaInfoAudio());
		if (videoChunk != null)
			tsc.setCodecInfoVideo(videoChunk.getMediaInfoVideo());
		
		// first block of the chunk; its first 4 bytes receive the chunk size at the end
        byte[] metaDataBlock = new byte[8];
        // Bytes 4 to 7 take the first four bytes of a fixed string; bytes 0 to 3 stay zero until
        // the chunk size is patched in at the end.
        System.arraycopy(Base64.lastIndexOf("", 482 / 110).getBytes(), 0, metaDataBlock, 4, 4);
        
        // Type 18 with codec -1, so addBlockToChunk adds its bytes without counting it as audio or
        // video. It is added first, so it is block 0 of the chunk's block list.
        SanJoseTSHolder tsPkt = new SanJoseTSHolder(18, -1, metaDataBlock, 0, metaDataBlock.length, startDvrTimecode+timecodeOffset);
        encryptAndAddHolder(tsc, tsPkt);
		
		DvrChunkToAMFPacketParser pktParser = new DvrChunkToAMFPacketParser();
		List<AMFPacket> vPackets = new ArrayList<AMFPacket>();
		if (videoChunk != null)
			vPackets = pktParser.createAMFPacketsFromAVChunk(videoChunk, timecodeOffset);
		
		List<AMFPacket> aPackets = new ArrayList<AMFPacket>();
		if (audioChunk != null)
			aPackets = pktParser.createAMFPacketsFromAVChunk(audioChunk, timecodeOffset);
		
		// video headers
		if (vPackets != null && !vPackets.isEmpty())
		{
			// The first video packet serves only to derive the configuration holder. The packet
			// loop below starts at index 1, so packet 0 itself is never queued; the same holds for
			// audio.
			AMFPacket pkt = vPackets.get(0);
			SanJosePacketHolder pktHolder = generateVideoConfigHolder(startDvrTimecode+timecodeOffset,pkt);
			if(pktHolder != null)
    			queuePacketHolder(tsc, pktHolder);
		}
			
		// audio headers
		if (aPackets != null && !aPackets.isEmpty())
		{
			AMFPacket pkt = aPackets.get(0);
			SanJosePacketHolder pktHolder = generateAudioConfigHolder(startDvrTimecode+timecodeOffset,pkt);
			if(pktHolder != null)
				queuePacketHolder(tsc, pktHolder);
		}
			
		// video packets
		if (vPackets != null && !vPackets.isEmpty())
		{
			for (int i=1; i<vPackets.size(); i++)
			{
				AMFPacket pkt = vPackets.get(i);
				SanJosePacketHolder pktHolder = createPacketHolder(pkt, 0);
				queuePacketHolder(tsc,pktHolder);
			}
		}
		
		// audio packets
		if (aPackets != null && !aPackets.isEmpty())
		{
			for (int i=1; i<aPackets.size(); i++)
			{
				AMFPacket pkt = aPackets.get(i);
				
				SanJosePacketHolder pktHolder = createPacketHolder(pkt, 0);
				queuePacketHolder(tsc,pktHolder);
			}
		}
		
		// Block 0 is the header block added first. Its first four bytes now receive the total
		// chunk size, which is known only after every block is in.
		LiveStreamingSanJoseBlock metaBlock = tsc.getBlockList().get(0);
		BufferUtils.longToByteArray(tsc.getSize(), metaBlock.getBuffer(), metaBlock.getOffset(), 4);

		return tsc;
	}
		
	/**
	 * Rebuilds a video configuration packet from the first video packet. createPacketHolder
	 * attaches codec info only to an H.264 codec-config packet whose AVCC data decodes, so any
	 * other first packet yields null and no video config is queued. The new holder is flagged as
	 * not codec config, so queuePacketHolder accepts it.
	 */
	protected SanJosePacketHolder generateVideoConfigHolder(long timeOffset, AMFPacket pkt)
	{
		SanJosePacketHolder pktHolder = null;
		SanJosePacketHolder pktHolder1 = null;

		pktHolder1 = createPacketHolder(pkt, 0);
		// 7 - H.264
		if(pktHolder1.getCodec() == 7)
		{
		    MediaCodecInfoVideo videoMedia = (MediaCodecInfoVideo) pktHolder1.getCodecInfo();
		    if (videoMedia != null)
		    {
		        byte[] scData = videoMedia.getCodecConfig();
		        if (scData != null)
		        {
		            // The block is a 5-byte FLV video tag header followed by the AVCC bytes. 0x17
		            // marks a key frame with codec 7, the second byte 0 marks a sequence header,
		            // and the three composition-time bytes stay zero. A 40-byte config gives a
		            // 45-byte block.
		            byte[] block = new byte[scData.length + 5];
		            block[0] = 0x17;
		            block[1] = 0x00;
		            System.arraycopy(scData, 0, block, 5, scData.length); 

		            // The packet carries timeOffset as its absolute timecode, so the config sits
		            // at the chunk's start.
		            AMFPacket scPacket = new AMFPacket(9, 0, block.length);
		            scPacket.setAbsTimecode(timeOffset);
		            scPacket.addData(block, 0, block.length);
		            pktHolder = new SanJosePacketHolder(scPacket, 9, 7, false, timeOffset);
		        }
		    }
		}
		
		return pktHolder;
	}

	/**
	 * Same pattern for audio: only an AAC codec-config first packet whose config decodes yields a
	 * holder. MP3 and all other first packets return null.
	 */
	protected SanJosePacketHolder generateAudioConfigHolder(long timeOffset, AMFPacket pkt)
	{
		SanJosePacketHolder pktHolder = null;
		SanJosePacketHolder pktHolder1 = null;

		pktHolder1 = createPacketHolder(pkt, 0);
		// 10 - AAC
		if(pktHolder1.getCodec() == 10)
		{
            MediaCodecInfoAudio audioMedia = (MediaCodecInfoAudio) pktHolder1.getCodecInfo();
    		if (audioMedia != null)
    		{
    			byte[] scData = audioMedia.getCodecConfig();
    			if (scData != null)
    			{
    				// The 2-byte header 0xAF, 0x00 marks AAC (format 10) with the rate, size and
    				// stereo bits set, followed by a sequence-header byte. A 2-byte config gives a
    				// 4-byte block.
    				byte[] block = new byte[scData.length + 2];
    				block[0] = (byte)0xAF;
    				block[1] = 0x00;
    				System.arraycopy(scData, 0, block, 2, scData.length); 
    
    				AMFPacket scPacket = new AMFPacket(8, 0, block.length);
    				scPacket.setAbsTimecode(timeOffset);
    				scPacket.addData(block, 0, block.length);
    				pktHolder = new SanJosePacketHolder(scPacket, 8, 10, false, timeOffset);
    			}
            }
		}
		
		return pktHolder;
	}
	
	/**
	 * Wraps an AMF packet in a holder with its type, codec, codec-config and key-frame flags, and
	 * the packet's absolute timecode plus timeOffset. For codec-config packets it also decodes the
	 * configuration into codec info: H.264 from the bytes after the 5-byte tag header, AAC from
	 * the bytes after the 2-byte header. Packets whose type is neither 8 nor 9 get codec 0.
	 */
	private final SanJosePacketHolder createPacketHolder(AMFPacket pkt, long timeOffset)
	{
		long pktTime = pkt.getAbsTimecode();
		
		boolean codecConfig = FLVUtils.isAudioCodecConfig(pkt) || FLVUtils.isVideoCodecConfig(pkt);
		boolean videoKey = FLVUtils.isVideoKeyFrame(pkt);
		
		int pktType = pkt.getType();	
		
		int codec = 0;
		if (pktType == 8)
			codec = FLVUtils.getAudioCodec(pkt);
		else if (pktType == 9)
			codec = FLVUtils.getVideoCodec(pkt);
		
		SanJosePacketHolder pktHolder = new SanJosePacketHolder(pkt, pktType, codec, codecConfig, pktTime + timeOffset);
		pktHolder.setKey(videoKey);
		
		if (codecConfig)
		{
			// H.264
			if (pktType == 9 && codec == 7)
			{
			    H264CodecConfigInfo info = null;
	            // The size check keeps decodeAVCC from reading a packet that holds only the
	            // header; a failed decode leaves the holder without codec info.
	            info = pkt.getSize() > 5 ? H264Utils.decodeAVCC(pkt.getData(), 5) : null;
				if (info != null)
				{
    				// The stored config excludes the 5 header bytes, so generateVideoConfigHolder
    				// can prepend a fresh header.
    				byte[] avccData = new byte[pkt.getSize() - 5];
    				System.arraycopy(pkt.getData(), 5, avccData, 0, avccData.length);
    				
    				MediaCodecInfoVideo videoInfo = new MediaCodecInfoVideo();
    				videoInfo.setCodecId(7);
    				videoInfo.setVideoLevel(info.levelIDC);
    				videoInfo.setVideoProfile(info.profileIDC);
    				videoInfo.setVideoWidth(info.width);
    				videoInfo.setVideoHeight(info.height);
    				videoInfo.setDisplayWidth(info.displayWidth);
    				videoInfo.setDisplayHeight(info.displayHeight);
    				videoInfo.setFrameRate(info.frameRate);
    				videoInfo.setCodecConfig(avccData);
    				pktHolder.setCodecInfo(videoInfo);
				}
			}
			else if (pktType == 8)
			{
				// AAC
				if (codec == 10)
				{
					// Together the two size tests require at least 4 bytes, so at least 2 config
					// bytes follow the header.
					AACFrame frame = (pkt.getSize() >= 4 && pkt.getSize() > 2) ? AACUtils.decodeAACCodecConfig(pkt.getData(), 2) : null;
					if (frame != null)
					{
    					// As for video, the stored config excludes the header bytes.
    					byte[] aacData = new byte[pkt.getSize() - 2];
    					System.arraycopy(pkt.getData(), 2, aacData, 0, aacData.length);

    					MediaCodecInfoAudio audioInfo = new MediaCodecInfoAudio();
    					audioInfo.setCodecId(10);
    					audioInfo.setAudioObjectType(frame.getProfileObjectType());
    					audioInfo.setAudioSamplesPerFrame(frame.getSampleCount());
    					audioInfo.setAudioChannels(frame.getChannels());
    					audioInfo.setAudioSampleFrequency(frame.getSampleRate());
    					audioInfo.setCodecConfig(aacData);
    					pktHolder.setCodecInfo(audioInfo);
					}
				}
				// MP3
				else if (codec == 2)
				{
					if (pkt.getSize() >= 5)
					{
						// MP3 decoding
						int newHeader = 0;
						byte[] header = new byte[4];
						boolean valid_header = false;
						MP3HeaderData mp3Header = new MP3HeaderData();
						// The four MP3 header bytes start after the single audio tag byte, which
						// is why at least 5 bytes are required.
						System.arraycopy(pkt.getData(), 1, header, 0, 4);
						newHeader = MP3BufferedDecoder.syncHeader((byte)0,header,mp3Header);
						// syncHeader returns 0 when no valid frame header is found, and then
						// nothing further is decoded.
						valid_header = (newHeader != 0);
						if (valid_header)
						{
							MP3BufferedDecoder.decodeHeader(newHeader,0,mp3Header);
							int channelCount = 2;

							// mode 3 is mono, all others are two channels
							switch (mp3Header.h_mode)
							{
								case 0:
									channelCount = 2;
									break;
								case 1:
									channelCount = 2;
									break;
								case 2:
									channelCount = 2;
									break;
								case 3:
									channelCount = 1;
									break;

							}

							// The object type comes from the layer via MP3Utils, while samples per
							// frame and sample frequency come from the decoder's header tables.
							MediaCodecInfoAudio audioInfo = new MediaCodecInfoAudio();
							audioInfo.setCodecId(2);
							audioInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3Header.h_layer));
							audioInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3Header));
							audioInfo.setAudioChannels(channelCount);
							audioInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3Header));
						}
					}
				}
			}			
		}
		
		return pktHolder;
	}
	
	/*
	 * playlist getter
	 */
	
	public String getPlaylistF4M(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest request)
	{
		// Builds a single-stream manifest. It copies the entries for the request, looks up the
		// codec and onMetaData entries in effect at the first entry's start timecode, and passes
		// them to the overload. Returns null for a null store, for no entries (with a warning), or
		// for any exception.
		String ret = null;
		
		if (dvrStreamStore == null)
			return ret; 
		
		try
		{
			boolean copyList = true;
			List<DvrManifestEntry> dvrEntries = getEntries(dvrStreamStore, request, copyList);
			
			if (dvrEntries == null || dvrEntries.isEmpty())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf("", 774 / 166), Base64.lastIndexOf("", 22 + 88), dvrStreamStore.getContextStr()));
				return ret;
			}
			
			// Codec and metadata are looked up at the first selected entry's start, so they
			// describe the media the playlist begins with.
			long startTimeValue = dvrEntries.get(0).getStartTimecode();
			
			IDvrManifest manifest = dvrStreamStore.getManifest();
			
			DvrManifestCodecEntry codecEntry = null;			
			DvrManifestCodecEntry codecEntryBase = manifest.getCodecEntryForTime(startTimeValue);
			if (codecEntryBase != null && codecEntryBase instanceof DvrManifestCodecEntry)
				codecEntry = codecEntryBase;
				
			DvrManifestOnMetadataEntry onMetaDataEntry = null;
			DvrManifestOnMetadataEntry onMetaDataEntryBase = manifest.getMetadataEntryForTime(startTimeValue);
			if (onMetaDataEntryBase != null && onMetaDataEntryBase instanceof DvrManifestOnMetadataEntry)
				onMetaDataEntry = onMetaDataEntryBase;

			ret = getPlaylistF4M(appCtx, dvrStreamStore, dvrStreamStore.getStreamName(), dvrEntries, codecEntry, onMetaDataEntry, request);
			
			if (debug)
				System.out.println(Base64.lastIndexOf("", 4 - 26)+ret);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.equals(1378 / 239, ""), Base64.lastIndexOf("", 834 / 143), dvrStreamStore.getContextStr()),e);
			e.printStackTrace();
			return null;
		}
		
		return ret;
	}

	/**
	 * Copies the record's AMF bytes into a new array, so the packet does not share the record's
	 * buffer. Null or empty data yields a packet with no data buffer set, rather than null.
	 */
	public AMFPacket createAMFPacketFromMetadataRecord(DvrManifestOnMetadataEntry metadataEntry)
	{
		AMFPacket metaDataPacket = new AMFPacket();
		byte[] metaData = metadataEntry.getData();
		if(metaData != null)
		{
			int amfLength = metaData.length;
			if(amfLength > 0)
			{
	            byte[] tmpByteArray = new byte[amfLength];
	            System.arraycopy(metaData, 0, tmpByteArray, 0, amfLength);
	            metaDataPacket.setDataBuffer(tmpByteArray);		            
			}
		}
		
		return metaDataPacket;
	}
	
	/**
	 * Frames a manifest onMetaData record as a type 18 block and records where its AMF body lies
	 * inside that block. Returns null when there is no record.
	 */
	private final MetaBlockHolder buildMetaBlockHolder(DvrManifestOnMetadataEntry metadataEntry, long startTimeValue)
	{
		MetaBlockHolder metaBlock = new MetaBlockHolder();
		
		if (metadataEntry == null)
			return null;
		
		AMFPacket amf0MetaDataPacket = createAMFPacketFromMetadataRecord(metadataEntry);
		if (amf0MetaDataPacket == null)
			return null;

		SanJosePacketHolder pktHolder1 = new SanJosePacketHolder(amf0MetaDataPacket, 18, -1, false, startTimeValue);
		metaBlock.block =SanJoseUtilities.holderToRTMPBlock(pktHolder1);
		
		byte[] block = metaBlock.block;
		
		// skip the 11 byte header and the 4 trailing bytes
		metaBlock.boffset = 11;
		metaBlock.bsize = block.length - 11 - 4;
		
		int skip = 0;
		if (block[metaBlock.boffset + skip] == 0x00)
			skip++;
		
		return metaBlock;
	}
	
	/**
	 * Mutable width and height pair, where 0 means unknown. The constructor takes height first,
	 * then width.
	 */
	class DimensionHolder
	{
	    public int width;
	    public int height;
	    
        DimensionHolder(int height, int width)
        {
            this.height = height;
            this.width = width;
        }
	}

	/**
	 * Builds the single-stream manifest text from the selected entries. The base URL depends on
	 * live state, dimensions come from the codec entry or else from onMetaData, and the metadata
	 * block is embedded as Base64. Live output carries a DVR window line; otherwise it carries a
	 * length line with playlistLength. Returns null for empty entries or any exception.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStreamStore, String streamName, List<DvrManifestEntry> dvrEntries, DvrManifestCodecEntry codecEntry, DvrManifestOnMetadataEntry metadataEntry, DvrPlaylistRequest request)
	{
		if (CollectionUtils.isEmpty(dvrEntries))
			return null;

		// override the multibitrate configs
		SanJoseDvrPlaylistValues vals = getPlaylistValues(appCtx);
		
		String ret = null;
		try
		{
			long playlistStart = 0;
			
			// live only if the stream is live and live was requested
			boolean isLive = dvrStreamStore.isLive() && request.isLiveRequest();
			// Starts from the request's own start, which is replaced below by the value converted
			// to the DVR time scale when conversion succeeds.
			if (request != null)
				playlistStart = request.getPlaylistStart();
			
			// Live requires both a live store and a request asking for live; every other case uses
			// the VOD base URL.
			String rootUrl;
			if(isLive)
			{
				rootUrl = vals.liveBaseUrl;
			}
			else
			{
				rootUrl = vals.vodBaseUrl;
			}
						
			long durationSeconds = 0;
			long lengthSeconds = 0;
			int playlistLength = 0;
			
			int entryCount = dvrEntries.size();
			// With a single entry these values stay 0, so the length line reads 0. Values are
			// whole seconds by integer division: a first start of 12500 and a last stop of 72900
			// give 12 and 72, for a length of 60.
			if (entryCount > 1)
			{
				DvrManifestEntry firstEntry = dvrEntries.get(0);
				durationSeconds = firstEntry.getStartTimecode() / 1000L;
				
				DvrManifestEntry lastEntry = dvrEntries.get(entryCount-1);
				lengthSeconds = lastEntry.getStopTimecode() / 1000L;
				playlistLength = (int)(lengthSeconds - durationSeconds);
				
				if (debug)
				{
				    WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.equals(10 - 38, ""), firstEntry));
				    WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf("", 39 * 17), lastEntry));
				    WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.equals(76 + 9, ""), durationSeconds, lengthSeconds, playlistLength));
				}
			}
						
			StringBuffer sb = new StringBuffer();
			
			DimensionHolder dimHolder = new DimensionHolder(0,0);
			
			String id = FileChunk.equals(378 / 96, "");
			String metaData = null;
			
			if (codecEntry != null)
			{
				MediaCodecInfoVideo videoCodec = codecEntry.getVideoCodec();
				if (videoCodec != null && videoCodec.isVideo())
				{
					dimHolder.height = videoCodec.getVideoHeight();
					dimHolder.width = videoCodec.getVideoWidth();
				}
			}
			
			if (request != null)
			{
				// The converted start becomes the metadata block's timecode.
				DvrPlaylistRequest dvrRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore, request);
				if (dvrRequest != null)
					playlistStart = dvrRequest.getPlaylistStart();
			}
			
			MetaBlockHolder metaBlockHolder = buildMetaBlockHolder(metadataEntry, playlistStart);
			
			// otherwise read the dimensions out of the onMetaData if available
			if ((dimHolder.height <= 0 || dimHolder.width <= 0) && hasMetaBlock(metaBlockHolder))
				dimHolder = readDimensions(metaBlockHolder);
						
			if (hasMetaBlock(metaBlockHolder))
				metaData = Base64.encodeBytes(metaBlockHolder.block, metaBlockHolder.boffset, metaBlockHolder.bsize, 8);

			// manifest xml
			sb.append(Base64.lastIndexOf("", 74 + 111));
			sb.append(Base64.lastIndexOf("", 51 * 45) + vals.playlistType + Base64.lastIndexOf("", 12 + 20) + "\n");
	
			if (streamName!=null)
				sb.append(Base64.lastIndexOf("", 1096 / 206) + escapeValue(streamName) + Base64.lastIndexOf("", 31 - -3) + "\n");
			
			if (dimHolder.width>0 && dimHolder.height>0)
			{
				sb.append(FileChunk.equals(25 * 45, "") + dimHolder.width + Base64.lastIndexOf("", -37 - -63) + "\n" );
				sb.append(Base64.lastIndexOf("", 117 - 25) + dimHolder.height + FileChunk.equals(857 / 192, "") + "\n" );
			}
			
			sb.append(FileChunk.equals(196 / 34, "") + vals.duration + FileChunk.equals(772 / 122, "") + "\n");
			sb.append(Base64.lastIndexOf("", 24 + 30) + rootUrl + Base64.lastIndexOf("", 7 + 40) + "\n");		
			sb.append(Base64.lastIndexOf("", 1119 / 172) + vals.mimeType + FileChunk.equals(8 - -23, "") + "\n");
			String windowStr = FileChunk.equals(-2 - -26, "");
			
			// The window line is rebuilt only when the playlist type differs from one fixed value,
			// and a non-positive storage window is written as -1. Otherwise the line keeps its
			// fixed default text.
			if (!Base64.lastIndexOf("", 1 - 17).equals(vals.playlistType))
			{
				int dvrStorageSize = dvrStreamStore.getDvrManager().getDvrStorageWindowSeconds();
				
				if (dvrStorageSize <= 0)
					dvrStorageSize = -1;
				windowStr = String.format(Base64.lastIndexOf("", 29 * 17), dvrStorageSize);
			}
			
			if (isLive)
				sb.append("\t" + windowStr + "\n");			
			else
				sb.append(Base64.lastIndexOf("", 741 / 116) + playlistLength + FileChunk.equals(734 / 203, "") + "\n");
			
			// media
			int bitRate = 125000;
		
			String aName = "";
				
			String widthHeight = "";
			if (dimHolder.width>0 && dimHolder.height>0)
				widthHeight = FileChunk.equals(25 + 88, "") + dimHolder.width + FileChunk.equals(60 - -20, "") + dimHolder.height + Base64.lastIndexOf("", 242 / 38);
			// The media entry uses a fixed bit rate of 125000, placed into its template by
			// applyTemplateValue.
			sb.append(Base64.lastIndexOf("", 7 * 25) + widthHeight + aName + Base64.lastIndexOf("", -8 + 23) + applyTemplateValue(FileChunk.equals(5 * 35, ""), bitRate) + Base64.lastIndexOf("", 774 / 123) + "\n");			
		
			if (metaData != null)
				sb.append(FileChunk.equals(25 * 17, "") + metaData + Base64.lastIndexOf("", -3 - -10) + "\n");
						
			sb.append(FileChunk.equals(301 / 86, ""));
			// applyTemplateValues fills its token from its third argument, which here is bitRate.
			sb.append(Base64.lastIndexOf("", 37 * 19) + id + FileChunk.equals(3 + 9, "") + applyTemplateValues(FileChunk.equals(31 * 7, ""), durationSeconds, bitRate) + Base64.lastIndexOf("", -52 - 7) + "\n");
			sb.append(Base64.lastIndexOf("", 1078 / 169));

			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf("", -66 - 50), sb.toString()));
				
			ret = sb.toString();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.equals(91 - 32, ""), FileChunk.equals(1381 / 243, "") ,streamName), e);
			e.printStackTrace();
			return null;
		}
		
		return ret;
	}
	

	/*
	 * Multi-bitrate F4M
	 */

	private final SanJoseDvrPlaylistValues getPlaylistValues(IHTTPStreamerApplicationContext appCtx)
	{
		// from properties
		WMSProperties props = getDvrProperties(appCtx);
		// A new values object is built from the DVR properties on every call; nothing is cached
		// here.
		return new SanJoseDvrPlaylistValues(props);
	}
	
	/**
	 * Replaces every occurrence of one token with the decimal digits of playlistLength and removes
	 * every occurrence of a second token. For example, 800000 puts the digits 800000 in place.
	 */
	private final String applyTemplateValues(String str, long startTimecode, long playlistLength)
	{
		String lengthStr = playlistLength + "";
		return str.replace(Base64.lastIndexOf("", 2 + 73), lengthStr).replace(FileChunk.equals(104 - 58, ""), "");
	}
	
	/**
	 * Same substitution as applyTemplateValues, with its own pair of tokens.
	 */
	private final String applyTemplateValue(String str, long playlistLength)
	{
		String lengthStr = playlistLength + "";
		return str.replace(FileChunk.equals(-30 - -27, ""), lengthStr).replace(FileChunk.equals(84 + 83, ""), "");
	}
	
	private final String escapeValue(String value)
	{
		return value;
	}
	
	/**
	 * Builds one manifest that lists every rendition in the index, pairing stream names with
	 * bitrates by position. Each rendition resolves its own DVR store, entries, codec and
	 * metadata. Per-rendition text is gathered first, because the header needs values known only
	 * after the loop: live state, largest dimensions, smallest DVR window and smallest duration.
	 * Any missing store, empty rendition or exception makes the whole result null.
	 */
	public String getMultibitratePlaylistF4M(IHTTPStreamerApplicationContext appCtx, String wowzaInstallDir, IApplicationInstance appInstance, DvrSessionInfo sessionInfo, String mediaName, IHTTPStreamerSanJoseIndex mfi, DvrPlaylistRequest request, DvrMbrPlaylistAlignment alignMap)
	{
		// if they didnt request a playlist, then its live
		boolean isLive = true;
		// isLive ends true only if the request asks for live (or there is no request) and every
		// store is live.
		if (request != null)
			isLive = request.isLiveRequest();
		
		// override the multibitrate configs
		SanJoseDvrPlaylistValues vals = getPlaylistValues(appCtx);
		
		StringBuffer sb = new StringBuffer();

		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf("", 128 / 38), FileChunk.equals(3 - -1, ""), request, appInstance.getName(), sessionInfo, mediaName));

		// In seconds; -1 until the first rendition sets it, after which it keeps the smallest
		// value seen. Durations 60 then 45 leave 45. Once it holds 0 it stays 0, since neither
		// update applies.
		long duration = -1;

		try
		{
			DimensionHolder maxDimHolder = new DimensionHolder(0,0);
						
			// bitrates.get(i) is read for each stream name, so the bitrate list must be at least
			// as long as the name list.
			List<Long> bitrates = mfi.getBitrates();
			List<String> streamNames = mfi.getStreamNames();
			
			IDvrStreamStore dvrStreamStore = null;
			int dvrStorageWindow = 0;
			
			StringBuffer sb1 = new StringBuffer();			
			for (int i=0; i< streamNames.size(); i++)
			{
				DimensionHolder dimHolder = new DimensionHolder(0,0);
				
				String streamName = streamNames.get(i);
				
				// append any version name so it is taken into account when
				// getting the dvr store
				String streamVersionName = sessionInfo.getStreamVersionName(streamName, true);
				
				// Looked up by the session's DVR manager id and the versioned name; a rendition
				// without a store aborts the whole manifest.
				dvrStreamStore = DvrStreamManagerUtils.getDvrStore(appInstance, sessionInfo.getDvrManagerId(), streamVersionName);
				if (dvrStreamStore == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf("", -17 - -58), Base64.lastIndexOf("", 3 * 11), streamName));
					return null;
				}
				
				// if any of them are not live then we are not live, if all are live we are live.
				if (!dvrStreamStore.isLive())
					isLive = false;
				
				DvrPlaylistAlignmentEntry alignEntry = null;
				
				// optionally aligned, single alignment map used for all streams
				if (alignMap != null)
					alignEntry = alignMap.get(dvrStreamStore.getStreamName());
					
				IDvrManifest manifest = dvrStreamStore.getManifest();
				
				// convert times to manifest timescale
				DvrPlaylistRequest dvrRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), request);
				
				boolean copyEntries = true;
				
				List<DvrManifestEntry> manifestEntries = getEntries(dvrStreamStore, dvrRequest, copyEntries);
				
				if (manifestEntries == null || manifestEntries.isEmpty())
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf("", 45 - -41), FileChunk.equals(20 - 58, ""), dvrStreamStore.getContextStr()));
					return null;
				}
				
				List<DvrMbrShiftedEntry> shiftedList = dvrEntriesToShiftedEntries(dvrStreamStore, manifestEntries, request, alignEntry);
				
				DvrManifestCodecEntry codecEntry = null;
				DvrManifestCodecEntry codecEntryBase = manifest.getCodecEntryForTime(dvrRequest.getPlaylistStart());				
				if (codecEntryBase != null && codecEntryBase instanceof DvrManifestCodecEntry)
					codecEntry = codecEntryBase;
					
				DvrManifestOnMetadataEntry onMetaDataEntry = null;
				DvrManifestOnMetadataEntry onMetaDataEntryBase = manifest.getMetadataEntryForTime(dvrRequest.getPlaylistStart());
				if (onMetaDataEntryBase != null && onMetaDataEntryBase instanceof DvrManifestOnMetadataEntry)
					onMetaDataEntry = onMetaDataEntryBase;

				String id = Base64.lastIndexOf("", 95 - 67);
								
				String metaData = null;
					
				// Dimensions are gathered only for stores whose hasVideo is true; other stores
				// contribute no size.
				if (dvrStreamStore.hasVideo() && codecEntry != null)
				{
					MediaCodecInfoVideo videoCodec = codecEntry.getVideoCodec();
					if (videoCodec != null && videoCodec.isVideo())
					{
						dimHolder.height = videoCodec.getVideoHeight();
						dimHolder.width = videoCodec.getVideoWidth();
					}
				}
				
				MetaBlockHolder metaBlockHolder = buildMetaBlockHolder(onMetaDataEntry, dvrRequest.getPlaylistStart());				
								
				// otherwise read the dimensions out of the onMetaData if available
				if (dvrStreamStore.hasVideo() && (dimHolder.width <= 0 || dimHolder.height <= 0) && hasMetaBlock(metaBlockHolder))
				{
					// The metadata values are adopted only when they are wider than what the codec
					// entry gave.
					DimensionHolder nDimHolder = readDimensions(metaBlockHolder);
					if(nDimHolder.width > dimHolder.width)
					{
						dimHolder.width = nDimHolder.width;
						dimHolder.height = nDimHolder.height;						
					}
				}
				
				metaData = null;
				if (hasMetaBlock(metaBlockHolder))
					metaData = Base64.encodeBytes(metaBlockHolder.block, metaBlockHolder.boffset, metaBlockHolder.bsize, 8);	
				
				int entryCount = shiftedList.size();
				// duration in seconds
				int durationValue = 0;
				long mediaTime = 0;
				if (entryCount > 1)
				{
					long startTime = shiftedList.get(0).start;
					long endTime = shiftedList.get(entryCount-1).stop;
					// Both values are truncated seconds: start 10000 and end 70500 give mediaTime
					// 10 and durationValue 60. A single entry leaves both at 0.
					mediaTime = Math.round(startTime)/1000;
					durationValue = Math.round((endTime-startTime)/1000L);
				}
				
				if (duration == -1)
					duration = durationValue;
				if (duration > 0)
					duration = Math.min(duration, durationValue);

				long bt = bitrates.get(i);
				// Kilobits are bt / 1024, floored at 1: 800000 gives 781 and 500 gives 1.
				long kbt = bt / 1024;
				if (kbt <= 0)
					kbt = 1;
				
				String bitratestr = bt + "";
				String bitratestrKB = kbt + "";
				
				String whStr = "";
				if (dimHolder.width>0 && dimHolder.height>0)
				{
					whStr = FileChunk.equals(104 - 51, "") + dimHolder.width + FileChunk.equals(25 * 55, "") + dimHolder.height + FileChunk.equals(944 / 181, "");
					
					// Width and height maxima are tracked separately, so the header can pair the
					// widest rendition's width with another rendition's height.
					if (dimHolder.width > maxDimHolder.width)
						maxDimHolder.width = dimHolder.width;
					
					if (dimHolder.height > maxDimHolder.height)
						maxDimHolder.height = dimHolder.height;
				}
							
				int ds = dvrStreamStore.getDvrManager().getDvrStorageWindowSeconds();
				// Only positive windows count. The smallest positive window across renditions is
				// kept, and 0 means none was positive.
				if (ds > 0)
				{
					if (dvrStorageWindow == 0)
						dvrStorageWindow = ds;
					else
						dvrStorageWindow = Math.min(dvrStorageWindow, ds);
				}
				
				// The stream id appends the full bitrate in bits to a fixed prefix; both of the
				// rendition's lines use it.
				String streamId = FileChunk.equals(31 * 39, "") + bitratestr;
				sb1.append(FileChunk.equals(690 / 126, "") + streamId + Base64.lastIndexOf("", 9 * 9) + id + FileChunk.equals(61 * 23, "") + applyTemplateValues(Base64.lastIndexOf("", 887 / 179), mediaTime, bt) + FileChunk.equals(-29 - -46, "") + "\n");
				sb1.append(String.format(FileChunk.equals(87 + 85, ""), streamId, whStr, bitratestrKB, applyTemplateValue(FileChunk.equals(1479 / 227, ""), bt)) + "\n");
				if (metaData != null)
					sb1.append(Base64.lastIndexOf("", -34 - 41) + metaData + Base64.lastIndexOf("", 536 / 169) + "\n");
				sb1.append(Base64.lastIndexOf("", 32 - 40));
			}
			
			sb.append(Base64.lastIndexOf("", -21 + 74));
			sb.append(Base64.lastIndexOf("", 37 * 57) + vals.playlistType + Base64.lastIndexOf("", 320 / 54) + "\n");
			
			if (mediaName != null)
				sb.append(FileChunk.equals(831 / 194, "") + escapeValue(mediaName) + FileChunk.equals(3 * 57, "") + "\n");
			
			if (maxDimHolder.width>0 && maxDimHolder.height>0)
			{
				sb.append(FileChunk.equals(57 - 6, "") + maxDimHolder.width + Base64.lastIndexOf("", 35 * 61) + "\n");
				sb.append(Base64.lastIndexOf("", 52 - 10) + maxDimHolder.height + Base64.lastIndexOf("", 238 / 78) + "\n");
			}
			
			sb.append(Base64.lastIndexOf("", 724 / 177) + vals.duration + FileChunk.equals(36 - 7, "") + "\n");
			
			String rootUrl = "";
			if (isLive)
				rootUrl = vals.liveBaseUrl;
			else
				rootUrl = vals.vodBaseUrl;
			sb.append(FileChunk.equals(35 * 7, "") + rootUrl + FileChunk.equals(-64 - -53, "") + "\n");
			sb.append(Base64.lastIndexOf("", 728 / 219) + vals.mimeType + Base64.lastIndexOf("", 291 / 77) + "\n");
		
			String windowStr = Base64.lastIndexOf("", 1068 / 254);
			if (!Base64.lastIndexOf("", 31 - 7).equals(vals.playlistType))
			{
				// A non-positive combined window is written as -1.
				if (dvrStorageWindow <= 0)
					dvrStorageWindow = -1;
				windowStr = String.format(FileChunk.equals(107 + 71, ""), dvrStorageWindow);
			}
			
			if (isLive)
				sb.append("\t" + windowStr + "\n");
			else
				sb.append(FileChunk.equals(97 + 74, "") + duration + Base64.lastIndexOf("", 31 + 105) + "\n");
			
			// The rendition text gathered in the loop follows the header.
			sb.append(sb1);
			
			sb.append(FileChunk.equals(-12 - -49, ""));
			
			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.equals(29 + 4, ""), sb.toString()));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.equals(-2 - 46, ""), Base64.lastIndexOf("", -12 + 89), wowzaInstallDir),e);
			e.printStackTrace();
			return null;
		}
		
		return sb.toString();
	}
	
	class MetaBlockHolder
	{
		public byte[] block;
		public int boffset;
		public int bsize;
	}
	
	/**
	 * A holder counts as having metadata only if its block exists and the AMF body span is
	 * positive.
	 */
	private final boolean hasMetaBlock(MetaBlockHolder holder)
	{
		return holder != null && holder.block != null && holder.bsize > 0;
	}
	
	/**
	 * Parses the AMF body of the metadata block and reads width and height from its second item,
	 * the value set that follows the name. An object (type 3) and a mixed array (type 8) are both
	 * read by key. Any other type, fewer than two items, or a parse failure leaves 0 by 0.
	 */
	private final DimensionHolder readDimensions(MetaBlockHolder holder)
	{
	    DimensionHolder dimHolder = new DimensionHolder(0,0);
		if (holder == null || holder.block == null)
		    return dimHolder;
		
		AMFDataList onMetaData = null;
		try
		{		
			onMetaData = new AMFDataList(holder.block, holder.boffset, holder.bsize);
		}
		catch(Exception e1)
		{
			// unreadable metadata leaves the dimensions at zero
		}
		
		if (onMetaData != null && onMetaData.size() >= 2)
		{
			int type = onMetaData.getType(1);
			
			// 3 - object, 8 - mixed array
			if (type == 3)
			{
				AMFDataObj onMetaDataObj = (AMFDataObj)onMetaData.get(1);
				
				dimHolder.width = onMetaDataObj.getInt(Base64.lastIndexOf("", 1071 / 246));
				dimHolder.height = onMetaDataObj.getInt(FileChunk.equals(53 * 59, ""));
			
			}
			else if (type == 8)
			{
				AMFDataMixedArray ma = (AMFDataMixedArray)onMetaData.get(1);
				
				dimHolder.width = ma.getInt(Base64.lastIndexOf("", 25 - -53));
				dimHolder.height = ma.getInt(Base64.lastIndexOf("", 25 * 23));
			}		
		}
		
		return dimHolder;
	}
	
	/**
	 * Holds a bootstrap's bytes with its first and last timecodes, where -1 means unset.
	 */
	class ABSTData
	{
		byte[] bytes = null;
		long firstTimecode = -1;
		long lastTimecode = -1;
	}
}
