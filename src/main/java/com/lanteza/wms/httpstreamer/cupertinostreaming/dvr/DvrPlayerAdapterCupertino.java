/*
 * Builds HLS-style playlists and media segments for Cupertino streaming from a DVR stream store's
 * recorded chunks. Playlist requests go through getAbsolutePlaylist, which turns manifest entries
 * into shifted entries and writes a header plus buildPlaylistBody's duration, key and URI lines.
 * Segment requests go through convertDvrChunks, which parses the video and audio chunks into
 * packets, sorts them by time, groups audio and packetizes everything via queuePacketHolder.
 * queueTSHolder then holds one block back so encryption can mark the final block, and
 * addTSHolderToChunk appends each block to the result. The packetizer, the pending holder and the
 * encryptor are instance fields shared by these steps, so one conversion's calls must finish with
 * the flushing queueTSHolder call before the next conversion starts.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrPlaylistAlignment;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSPacketizer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class DvrPlayerAdapterCupertino extends DvrPlayerAdapterBase
{
	private static final Class<DvrPlayerAdapterCupertino> LOG_CLASS = DvrPlayerAdapterCupertino.class;
	/**
	 * Passed as the first argument to every formatted log message in this class.
	 */
	private static final Object logTag = Base64.lastIndexOf("", 17 * 13);
	
	/**
	 * Kept for the adapter's lifetime, so video codec config fed to it in one conversion is still
	 * there in later ones.
	 */
	private CupertinoTSPacketizer packetizer = new CupertinoTSPacketizer();
	/**
	 * The one block that has been queued but not yet added to a chunk; it is emitted when the next
	 * block arrives or on the final null flush.
	 */
	private CupertinoTSHolder pendingTsHolder = null;
	/**
	 * Set per conversion in convertDvrChunks; null means blocks are added unencrypted.
	 */
	private CupertinoEncryptor encryptor;
	
	public DvrPlayerAdapterCupertino()
	{
	}

	/**
	 * Single-bitrate entry point: rejects a null store, converts the request to the DVR time
	 * scale, fetches entries with getEntries(..., true) and hands them to the list-based overload,
	 * returning null for no entries or any exception.
	 */
	@Override
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext httpStreamerApplicationContext, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest playlistRequest, DvrMbrPlaylistAlignment playlistAlignment)
	{
		if (debug)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(FileChunk.equals(53 * 43, ""), logTag, dvrStreamStore == null ? null : dvrStreamStore.getContextStr(), playlistRequest));
		
		// The timescale conversion below dereferences the store, so this guard must come first.
		if(dvrStreamStore == null)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(FileChunk.equals(317 / 74, ""), logTag, dvrStreamStore));
			return null;
		}
		
		// convert request timecodes to the DVR time scale
		playlistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore.getManifest().getTimeMap(), playlistRequest);

		try
		{
			// An empty entry list yields null rather than a playlist with no segments.
			List<DvrManifestEntry> entries = getEntries(dvrStreamStore, playlistRequest, true);
			if (entries == null || entries.isEmpty())
				return null;

			return getAbsolutePlaylist(httpStreamerApplicationContext, dvrStreamStore, entries, playlistRequest, playlistAlignment);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(String.format(Base64.lastIndexOf("", 723 / 191), logTag, dvrStreamStore.getContextStr()), e);
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Same flow as the single-bitrate getAbsolutePlaylist, differing only in passing false to
	 * getEntries.
	 */
	@Override
	public byte[] getMultibitrateAbsolutePlaylist(IHTTPStreamerApplicationContext httpStreamerApplicationContext, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest playlistRequest, DvrMbrPlaylistAlignment playlistAlignment)
	{
		if (debug)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(FileChunk.equals(813 / 174, ""), logTag, dvrStreamStore == null ? null : dvrStreamStore.getContextStr(), playlistRequest));
		
		if(dvrStreamStore == null)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.lastIndexOf("", 512 / 158), logTag, dvrStreamStore));
			return null;
		}
		
		// convert request timecodes to the DVR time scale
		playlistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore.getManifest().getTimeMap(), playlistRequest);
		
		try
		{
			List<DvrManifestEntry> entries = getEntries(dvrStreamStore, playlistRequest, false);
			if (entries == null || entries.isEmpty())
				return null;

			return getAbsolutePlaylist(httpStreamerApplicationContext, dvrStreamStore, entries, playlistRequest, playlistAlignment);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(String.format(FileChunk.equals(297 / 84, ""), logTag, dvrStreamStore.getContextStr()), e);
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Writes the playlist header (version line, target duration, first sequence index and, for
	 * non-rolling playlists, one extra line), then appends the body from buildPlaylistBody.
	 * Returns null on an empty entry list or any exception.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext httpStreamerApplicationContext, IDvrStreamStore dvrStreamStore, List<DvrManifestEntry> dvrManifestEntryList, DvrPlaylistRequest playlistRequest, DvrMbrPlaylistAlignment playlistAlignment)
	{
		try
		{
			if (dvrManifestEntryList == null || dvrManifestEntryList.isEmpty())
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.lastIndexOf("", 295 / 84), logTag));
				return null;
			}
			
			// With a null store only the request's live flag decides; otherwise both must be live,
			// so a finished recording always gets the extra non-rolling line.
			boolean rollingPlaylist = playlistRequest.isLiveRequest();
			DvrPlaylistAlignmentEntry playlistAlignmentEntry = null;
			
			if (dvrStreamStore != null)
			{
				// rolling playlist only if the request and the DVR are live
				rollingPlaylist = rollingPlaylist && dvrStreamStore.isLive();
				if (playlistAlignment != null)
					playlistAlignmentEntry = playlistAlignment.get(dvrStreamStore.getStreamName());
			}
			
			// convert DVR manifest entries to shifted entries
			List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(dvrStreamStore, dvrManifestEntryList, playlistRequest, playlistAlignmentEntry);
			
			// index of the first entry
			DvrMbrShiftedEntry firstShiftedEntry = shiftedEntries.get(0);
			// The first shifted entry's index becomes the playlist's starting sequence number, so
			// segment URIs and numbering stay consistent with the entries' own indexes.
			int startIndex = firstShiftedEntry != null ? (int) firstShiftedEntry.index : 0;
			
			// longest entry duration in seconds
			int maxDuration = calculateMaxDuration(shiftedEntries);
			
			// Defaults to 2 unless the context is a Cupertino streamer context; a value of 0 or
			// less suppresses the version line.
			int extXVersion = 2;
			if (httpStreamerApplicationContext != null && httpStreamerApplicationContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerApplicationContext).getExtXVersion();
			
			StringBuffer writer = new StringBuffer();
			writer.append(Base64.lastIndexOf("", 2 - 36));
			if (extXVersion > 0)
			{
				String tagStr = Base64.lastIndexOf("", 105 + 63);
				tagStr = tagStr.replace("", "" + extXVersion);
				writer.append(tagStr + "\n");
			}
			writer.append(FileChunk.equals(19 * 53, ""));
			writer.append(Base64.lastIndexOf("", 1057 / 169) + maxDuration + "\n");
			writer.append(FileChunk.equals(35 * 29, "") + startIndex + "\n");
			
			if (!rollingPlaylist)
				writer.append(Base64.lastIndexOf("", 61 - 52));
			
			// build playlist body
			writer.append(buildPlaylistBody(httpStreamerApplicationContext, dvrStreamStore, shiftedEntries, playlistAlignmentEntry));
		
			if (debug)
				WMSLoggerFactory.getLogger(LOG_CLASS).info(FileChunk.equals(37 * 43, "") + writer);
			
			// Uses the platform default charset for the byte conversion.
			return writer.toString().getBytes();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(String.format(Base64.lastIndexOf("", 552 / 102), logTag), e);
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Returns the longest shifted-entry span in whole seconds, rounded up; an empty list gives 2.
	 */
	private final int calculateMaxDuration(List<DvrMbrShiftedEntry> shiftedEntries)
	{
		if (!shiftedEntries.isEmpty())
		{
			long maxDuration = 0L;
			
			for (DvrMbrShiftedEntry shiftedEntry : shiftedEntries)
			{
				long duration = shiftedEntry.stop - shiftedEntry.start;
				if (duration > maxDuration)
					maxDuration = duration;
			}
			
			// Adding 0.5 before rounding gives a ceiling for fractional values: 9800 ms gives
			// round(10.3) = 10, but an exact 10000 ms gives round(10.5) = 11.
			return (int) Math.round((maxDuration / 1000.0)+0.5);
		}

		return 2;
	}

	/**
	 * Turns one packet holder into a packetized block and queues it: audio holders (type 8) are
	 * converted according to the stream mode, video holders (type 9) go through the TS video path,
	 * and type 18 is ignored here.
	 */
	private final void queuePacketHolder(LiveStreamPacketizerCupertinoChunk chunk, CupertinoPacketHolder packetHolder, int streamMode)
	{
		CupertinoTSHolder tsHolder = null;

		// Audio holders wrap several packets; stream mode 2 yields an MP3 block, 3 an AAC block,
		// and anything else TS. The block keeps the first packet's timecodes.
		if (packetHolder.getType() == 8)
		{
			byte[] block = null;

			if (streamMode == 2)
			{
				block = packetizer.audioPacketsToMP3(packetHolder.getHolders());
			}
			else if (streamMode == 3)
			{
				block = packetizer.audioPacketsToAAC(packetHolder.getHolders());
			}
			else
			{
				List<CupertinoPacketHolder> holders = packetHolder.getHolders();
				block = packetizer.audioPacketsToTS(holders);
			}

			if (block != null)
			{
				tsHolder = new CupertinoTSHolder(8, packetHolder.getCodec(), block, 0, block.length,
						packetHolder.getTimecode(), packetHolder.getTimecode90());
				tsHolder.setDataLen(packetHolder.getDataLen());
				queueTSHolder(chunk, tsHolder, false);
			}
		}
		else if (packetHolder.getType() == 9)
		{
			// Codec config only primes the packetizer and produces no block, so later frames can
			// be packetized with it.
			if (packetHolder.isCodecConfig())
			{
				packetizer.videoCodecConfigIngest(packetHolder.getPacket());
			}
			else
			{
				byte[] block = packetizer.videoPacketToTS(packetHolder);
				if (block != null)
				{
					tsHolder = new CupertinoTSHolder(9, packetHolder.getCodec(), block, 0, block.length,
							packetHolder.getTimecode(), packetHolder.getTimecode90());
					tsHolder.setDataLen(packetHolder.getDataLen());
					// The key flag is carried so addTSHolderToChunk can count key frames.
					tsHolder.setKey(packetHolder.isKey());
					queueTSHolder(chunk, tsHolder, false);
				}
			}
		}
		else if (packetHolder.getType() == 18)
		{
		}
	}
	
	/**
	 * Emits, per shifted entry in order, an optional key line, a duration line from stop minus
	 * start in milliseconds, and a URI line built from the shifted entry's index.
	 */
	private final String buildPlaylistBody(IHTTPStreamerApplicationContext httpStreamerApplicationContext, IDvrStreamStore dvrStreamStore, List<DvrMbrShiftedEntry> shiftedEntries, DvrPlaylistAlignmentEntry playlistAlignmentEntry)
	{
		StringBuffer writer = new StringBuffer();

		// Starting empty means the first entry with a non-empty encryption URL always gets a key
		// line; after that, a key line is written only when the URL changes (compared ignoring
		// case).
		String lastEncUrl = "";
		int chunksToInclude = shiftedEntries.size();
		int startIndex = 0;

		DvrBaseEncryptionInfoDelegate encryptionInfoDelegate = getChunkEncryptionDelegate(dvrStreamStore);
		if (chunksToInclude > 0)
		{
			for (int chunkIndex = startIndex; chunkIndex < chunksToInclude; chunkIndex++)
			{
				DvrMbrShiftedEntry shiftedEntry = shiftedEntries.get(chunkIndex);
				DvrManifestEntry manifestEntry = shiftedEntry.entry;
				
				long extinfDuration = shiftedEntry.stop - shiftedEntry.start;
				int entryIndex = manifestEntry.getIndex();
				
				String encUrl = null;
				if (encryptionInfoDelegate != null && manifestEntry instanceof DvrManifestChunkEntry)
				{
					// Encryption info is looked up by the manifest entry's own index, while the
					// URI below uses the shifted entry's index. Info that is not a
					// CupertinoEncInfo is logged and treated as absent.
					IDvrEncryptionInfo encryptionInfo = encryptionInfoDelegate.getEncryptionInfo(1, entryIndex, manifestEntry, httpStreamerApplicationContext, dvrStreamStore);
					if (encryptionInfo != null && encryptionInfo instanceof CupertinoEncInfo == false)
					{
						WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(FileChunk.equals(51 * 33, ""),
								logTag, encryptionInfo));
						encryptionInfo = null;
					}
					
					if (encryptionInfo != null)
						encUrl = ((CupertinoEncInfo)encryptionInfo).getEncUrl();
				}

				if (encUrl != null && encUrl.length() > 0) {
					if (!lastEncUrl.equalsIgnoreCase(encUrl))
					{
						String value = Base64.lastIndexOf("", 31 * 51).replace("", FileChunk.equals(-46 + 57, ""));

						String encUrl2 = "";
						if (encUrl.indexOf("") >= 0)
							encUrl2 += "";

						value = value.replace(FileChunk.equals(305 / 54, ""), encUrl + encUrl2 + FileChunk.equals(91 + 36, ""));
						writer.append(value + "\n");

						lastEncUrl = encUrl;
					}
				}

				// For example, an entry from 12000 to 21800 ms passes 9800 to
				// millisToSecondsDuration.
				writer.append(FileChunk.equals(3 * 15, "") + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(extinfDuration) + "" + "\n");

				String uriStr = String.format(Base64.lastIndexOf("", -43 - 63), shiftedEntry.index, FileChunk.equals(968 / 218, ""));
				writer.append(uriStr).append("\n");
			}
		}

		return writer.toString();
	}
	
	/**
	 * Builds one media segment from a video chunk, an audio chunk or both, returning the filled
	 * LiveStreamPacketizerCupertinoChunk, or null when neither stream is present or anything
	 * throws. Header, then time-sorted audio groups and video frames, are queued in order, and a
	 * final null flush emits the last block.
	 */
	@Override
	public Object convertDvrChunks(IHTTPStreamerApplicationContext httpStreamerApplicationContext, IDvrStreamStore dvrStreamStore, DvrManifestEntry videoManifestEntry, DvrChunk videoChunk, DvrManifestEntry audioManifestEntry, DvrChunk audioChunk, long timeOffset)
	{
		try
		{
			boolean videoExists = videoManifestEntry != null && videoChunk != null;
			boolean audioExists = audioManifestEntry != null && audioChunk != null;
			
			if (!videoExists && !audioExists)
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.lastIndexOf("", 57 * 21), logTag));
				return null;
			}
			
	    	// max number of audio packets per holder
	    	int packetsPerChunk = 3;
	    	// A store property can override the default of 3. Because the buffer is flushed only
	    	// when its size equals this value, a value of 0 or less keeps all audio in one holder
	    	// until the loop ends.
	    	if (dvrStreamStore != null)
	    		packetsPerChunk = dvrStreamStore.getProperties().getPropertyInt(Base64.lastIndexOf("", 34 - -9), packetsPerChunk);

			long startTimecode = 0;
			long stopTimecode = 0;
			int segmentIndex = 0;
			
			// Video takes precedence for the segment's start, stop and index; audio supplies them
			// only in audio-only segments.
			if (videoExists)
			{
				startTimecode = videoManifestEntry.getStartTimecode();
				stopTimecode = videoManifestEntry.getStopTimecode();
				segmentIndex = videoManifestEntry.getIndex();
			}
			else if (audioExists)
			{
				startTimecode = audioManifestEntry.getStartTimecode();
				stopTimecode = audioManifestEntry.getStopTimecode();
				segmentIndex = audioManifestEntry.getIndex();
			}

			// Example: a start of 5000 ms with a timeOffset of 200 gives an absolute start of
			// 5200, and 468000 in 90 kHz ticks below.
			long absTimecode = startTimecode + timeOffset;
			
			MediaCodecInfoAudio audioCodecInfo = null;
			MediaCodecInfoVideo videoCodecInfo = null;

			int audioCodec = -1;
			int videoCodec = -1;
			int samplesPerFrame = -1;
			int sampleRate = -1;

			// Codec 10 (the AAC id used by extractAudioInfoFromPacket) is assumed when the chunk
			// carries no audio info; sample rate and frame size then stay -1 until the packet
			// fallback below.
			if (audioExists)
			{
				audioCodec = 10;
				audioCodecInfo = audioChunk.getMediaInfoAudio();
				if (audioCodecInfo != null)
				{
					audioCodec = audioCodecInfo.getCodecId();
					sampleRate = audioCodecInfo.getAudioSampleFrequency();
					samplesPerFrame = audioCodecInfo.getAudioSamplesPerFrame();
				}
			}

			if (videoExists)
			{
				videoCodec = 7;
				videoCodecInfo = videoChunk.getMediaInfoVideo();
				if (videoCodecInfo != null)
				{
					videoCodec = videoCodecInfo.getCodecId();
				}
			}

			// Mode 1 is used whenever video exists; audio-only segments use 2 for codec 2 (MP3)
			// and 3 for any other audio codec.
			int streamMode = 1;
			if (!videoExists)
			{
				if (audioCodec == 2)
					streamMode = 2;
				else
					streamMode = 3;
			}
			
			long absTimecode90 = absTimecode * 90L;

			// Cleared each conversion so a previous segment's encryptor is never reused.
			encryptor = null;
			
			String encUrl = null;
			byte[] encRepeaterBytes = null;
			
			DvrBaseEncryptionInfoDelegate encryptionInfoDelegate = getChunkEncryptionDelegate(dvrStreamStore);
			// Video's manifest entry is preferred for the lookup; only a non-null CupertinoEncInfo
			// creates an encryptor, which is seeded with the segment index.
			if (encryptionInfoDelegate != null)
			{
				IDvrEncryptionInfo encryptionInfo = null;
				
				if (videoExists && videoManifestEntry instanceof DvrManifestChunkEntry)
					encryptionInfo = encryptionInfoDelegate.getEncryptionInfo(1, segmentIndex, videoManifestEntry, httpStreamerApplicationContext, dvrStreamStore);
				else if (audioExists && audioManifestEntry instanceof DvrManifestChunkEntry)
					encryptionInfo = encryptionInfoDelegate.getEncryptionInfo(1, segmentIndex, audioManifestEntry, httpStreamerApplicationContext, dvrStreamStore);
				
				if (encryptionInfo != null && encryptionInfo instanceof CupertinoEncInfo == false)
				{
					WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(FileChunk.equals(976 / 236, ""),
							logTag, encryptionInfo));
					encryptionInfo = null;
				}
				
				if (encryptionInfo != null && encryptionInfo instanceof CupertinoEncInfo)
				{
					encryptor = new CupertinoEncryptor();
					encryptor.init((CupertinoEncInfo) encryptionInfo, segmentIndex);
					encUrl = ((CupertinoEncInfo) encryptionInfo).getEncUrl();
					encRepeaterBytes = ((CupertinoEncInfo) encryptionInfo).getEncRepeaterBytes();
				}
			}

			// Built with the segment index, absolute start and encryption data before any block is
			// queued, because queueTSHolder and addTSHolderToChunk write into it.
			LiveStreamPacketizerCupertinoChunk cupertinoChunk = new LiveStreamPacketizerCupertinoChunk(segmentIndex);
			cupertinoChunk.setStartTimecode(absTimecode);
			cupertinoChunk.setCacheable(false);
			cupertinoChunk.setEncUrl(encUrl);
			cupertinoChunk.setEncRepeaterBytes(encRepeaterBytes);
			cupertinoChunk.setStreamMode(streamMode);
			cupertinoChunk.setDuration(stopTimecode - startTimecode);
			if (audioExists)
				cupertinoChunk.setCodecInfoAudio(audioCodecInfo);
			if (videoExists)
				cupertinoChunk.setCodecInfoVideo(videoCodecInfo);

			// Queued first so it becomes the segment's first block; type 18 makes
			// addTSHolderToChunk count it as neither audio nor video.
			byte[] tsHeader = buildPacketHeader(streamMode, videoCodec, audioCodec, absTimecode);
			if (tsHeader != null)
			{
				queueTSHolder(cupertinoChunk, new CupertinoTSHolder(18, -1, tsHeader, 0, tsHeader.length, absTimecode, absTimecode90), false);
			}
			
			DvrChunkToAMFPacketParser avPacketParser = new DvrChunkToAMFPacketParser();
			
			List<AMFPacket> videoPacketList = null;
			if (videoExists)
				videoPacketList = avPacketParser.createAMFPacketsFromAVChunk(videoChunk, timeOffset);
				
			long audioWallclockAdjustment90 = 0;
    		List<AMFPacket> audioPacketList = null;
    		if (audioExists)
    		{
    			audioPacketList = avPacketParser.createAMFPacketsFromAVChunk(audioChunk, timeOffset);
    			
    			// compute the audio timecode adjustment from the chunk header
    			UUIDDvrHeaderData headerData = avPacketParser.extractHeaderInfo(audioChunk);
    			if (headerData != null)
    			{	
    				// Example: packetStart 1000 ms and packetStart90 90050 give an adjustment of
    				// 50 ticks, which is kept; 90300 gives 300, which exceeds 180 and is reset.
    				audioWallclockAdjustment90 = headerData.packetStart90 - (headerData.packetStart * 90);
    				if (Math.abs(audioWallclockAdjustment90) > 2*90)
    				{
    					// only allow a maximum adjustment of 2 ms
    					audioWallclockAdjustment90 = 0;
    				}
    			}
    		}

			// Reads sample info from the first parsed audio packet. This happens before the MP3
			// skip below, so for MP3 it reads the packet that is later dropped. An empty list
			// throws here, and the catch then returns null.
			if (audioExists && audioPacketList != null && (sampleRate == -1 || samplesPerFrame == -1))
			{
				MediaCodecInfoAudio audioInfo = extractAudioInfoFromPacket(audioCodec, audioPacketList.get(0));
				if (audioInfo!=null)
				{
					sampleRate = audioInfo.getAudioSampleFrequency();
					samplesPerFrame = audioInfo.getAudioSamplesPerFrame();
				}
			}

			// combine audio and video
			List<AMFPacket> avPacketList = new ArrayList<AMFPacket>();
			if (audioPacketList != null && !audioPacketList.isEmpty())
			{
				if (audioCodec == 2)
				{
					// skip the first mp3 packet
					AMFPacket audioPacket1 = audioPacketList.remove(0);
				}
				
				avPacketList.addAll(audioPacketList);
			}
			if (videoPacketList != null && !videoPacketList.isEmpty())
				avPacketList.addAll(videoPacketList);

			// Collections.sort is stable and audio was added first, so at equal timecodes audio
			// packets stay ahead of video.
			Collections.sort(avPacketList, new PacketTimeComparator());
			
			CupertinoPacketHolder audioHolderBuffer = null;
			
			int packetCount = 0;
			int lastSampleRate = -1;
			long lastSample = 0;
			
			for (AMFPacket avPacket : avPacketList)
			{
				int packetType = avPacket.getType();
				
				CupertinoPacketHolder packetHolder = packetToHolder(avPacket);
				avPacket.setAbsTimecode(packetHolder.getTimecode());
				
				// Audio packets are handled only when both sample rate and samples per frame are
				// known; otherwise they match neither branch and are dropped from the segment.
				if (packetType == 8 && (sampleRate > 0 && samplesPerFrame > 0))
				{
					long audioTimecode = packetHolder.getTimecode();
    	    		long packetStart90 = audioTimecode * 90L + audioWallclockAdjustment90;
    	    		
					if (audioCodec == 10 || audioCodec == 2)
					{
						// count samples from the last packet while the result stays within 1 ms of the packet timecode, else resync to the packet timecode
						if (lastSampleRate != -1 && lastSampleRate == sampleRate)
						{
							long nextSample = lastSample + samplesPerFrame;
							if ((int) Math.abs(Math.round(nextSample * 1000.0 / lastSampleRate) - audioTimecode) <= 1)
							{
								// Example at 44100 Hz with 1024-sample frames: lastSample 44100
								// and a packet at 1023 ms give nextSample 45124, about 1023.2 ms,
								// within 1. So the start becomes round(45124 * 90000 / 44100) =
								// 92090 ticks instead of 1023 * 90 = 92070.
								packetStart90 = Math.round((double) (nextSample * 90000L) / lastSampleRate);
								lastSample = nextSample;
							}
							else
							{
								lastSample = Math.round((audioTimecode * 90L + audioWallclockAdjustment90) * lastSampleRate / 90000.0);
								packetStart90 = audioTimecode * 90L + audioWallclockAdjustment90;
							}
						}
						else
						{
							// The first packet, or the first after a rate change, keeps its
							// timecode-based start and only seeds the sample counter.
							lastSampleRate = sampleRate;
							lastSample = Math.round((audioTimecode * 90L + audioWallclockAdjustment90) * lastSampleRate / 90000.0);
						}
					}
	        			
					packetHolder.setTimecode90(packetStart90);
					
					// A new group takes its codec info and both timecodes from its first packet.
					if (audioHolderBuffer == null)
					{
						audioHolderBuffer = new CupertinoPacketHolder();
						audioHolderBuffer.setType(8);
						audioHolderBuffer.setCodecInfo(audioCodecInfo);
						audioHolderBuffer.setTimecode(audioTimecode);
						audioHolderBuffer.setTimecode90(packetStart90);
					}
						
					audioHolderBuffer.addHolder(packetHolder);
				    
			        // A full group is packetized as one block, and packetCount counts groups
			        // rather than individual packets.
			        if (audioHolderBuffer.getHolders().size() == packetsPerChunk)
			        {
						queuePacketHolder(cupertinoChunk, audioHolderBuffer, streamMode);
						packetCount++;
			        	audioHolderBuffer = null;
			        }	
				}
				else if (packetType == 9)
				{
					// Video frames are queued one at a time, interleaved with audio groups in
					// timecode order.
					packetHolder.setCodecInfo(videoCodecInfo);
					queuePacketHolder(cupertinoChunk, packetHolder, streamMode);
				}
			}
			
			// A partly filled last group is still emitted, so no trailing audio is lost.
			if (audioHolderBuffer != null)
			{
				queuePacketHolder(cupertinoChunk, audioHolderBuffer, streamMode);
				packetCount++;
			}
			
			// store the audio count
			cupertinoChunk.setAudioCount(packetCount);
			
			// output pending tsholder
			queueTSHolder(cupertinoChunk, null, true);
			
			if (debug)
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(FileChunk.equals(111 + 94, ""),
						logTag,
						cupertinoChunk.getCodecInfoAudio(), cupertinoChunk.getCodecInfoVideo(),
						cupertinoChunk.getAudioCount(), cupertinoChunk.getVideoCount(), cupertinoChunk.getBlockCount(), cupertinoChunk.getDataSize()));
			}	
			
			return cupertinoChunk;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(String.format(FileChunk.equals(863 / 177, ""), logTag, dvrStreamStore.getContextStr()), e);
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Orders packets by absolute timecode. The comparison uses the sign of a long difference, so
	 * large timecodes are not truncated to int.
	 */
	private final class PacketTimeComparator implements Comparator<AMFPacket> 
	{
		public int compare(AMFPacket p1, AMFPacket p2)
		{
			long result = p1.getAbsTimecode() - p2.getAbsTimecode(); 

			if (result < 0)
				return -1;
			else if (result > 0)
				return 1;

			return 0;
		}
	}
	
	/**
	 * Wraps a parsed packet with its type, codec, codec-config flag and timecode; the 90 kHz value
	 * is the millisecond timecode times 90 (1000 ms becomes 90000). Video holders also carry the
	 * key-frame flag.
	 */
	public CupertinoPacketHolder packetToHolder(AMFPacket avPacket)
	{
		long timecode = avPacket.getAbsTimecode();
		
		boolean codecConfig = FLVUtils.isAudioCodecConfig(avPacket) || FLVUtils.isVideoCodecConfig(avPacket);
		
		int codec = 0;
		int type = avPacket.getType();
		if (type == 8)
			codec = FLVUtils.getAudioCodec(avPacket);
		else if (type == 9)
			codec = FLVUtils.getVideoCodec(avPacket);

		CupertinoPacketHolder packetHolder = new CupertinoPacketHolder(avPacket, type, codec, codecConfig, timecode, timecode * 90);	
		if (type == 9)
			packetHolder.setKey(FLVUtils.isVideoKeyFrame(avPacket));
		
		return packetHolder;
	}
	
	/**
	 * Derives audio codec info from one packet for codec 10 (AAC config) or codec 2 (MP3 frame
	 * header). Returns null for other codecs, packets that are too short, or undecodable data.
	 */
	public static MediaCodecInfoAudio extractAudioInfoFromPacket(int audioCodec, AMFPacket packet)
	{
		MediaCodecInfoAudio audioCodecInfo = null;
    	
		if (audioCodec == 10)
		{
			// The config is decoded from offset 2, and the stored codec config is everything after
			// those first two bytes, so a packet of at least 4 bytes is required.
			AACFrame cfg = packet.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
			if (cfg != null)
			{
				byte[] codecConfig = new byte[packet.getSize() - 2];
				System.arraycopy(packet.getData(), 2, codecConfig, 0, codecConfig.length);
				
				audioCodecInfo = new MediaCodecInfoAudio();
				audioCodecInfo.setCodecId(10);
				audioCodecInfo.setAudioObjectType(cfg.getProfileObjectType());
				audioCodecInfo.setAudioSamplesPerFrame(cfg.getSampleCount());
				audioCodecInfo.setAudioChannels(cfg.getChannels());
				audioCodecInfo.setAudioSampleFrequency(cfg.getSampleRate());
				audioCodecInfo.setCodecConfig(codecConfig);
			}
			
		}
		else if (audioCodec == 2 && packet.getSize() >= 5)
		{	
			byte frameheader[] = new byte[4];
			MP3HeaderData headerData = new MP3HeaderData();		
			
			// Needs at least 5 bytes: one leading byte plus the 4-byte frame header.
			System.arraycopy(packet.getData(), 1, frameheader, 0, frameheader.length);	// skip control byte
		    int header = MP3BufferedDecoder.syncHeader((byte)0, frameheader,headerData);
		    // A result of 0 means no frame sync was found, and the method returns null.
		    if(header != 0)
		    {
		    	MP3BufferedDecoder.decodeHeader(header, 0, headerData);
			    int channels = 2;

				// Mode 3 maps to one channel; every other mode value maps to two.
				switch (headerData.h_mode)
				{
				case 0:
					channels = 2;
					break;
				case 1:
					channels = 2;
					break;
				case 2:
					channels = 2;
					break;
				case 3:
					channels = 1;
					break;
				}
		    	
		    	audioCodecInfo = new MediaCodecInfoAudio();
		    	audioCodecInfo.setCodecId(2);
		    	audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
		    	audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
		    	audioCodecInfo.setAudioChannels(channels);
		    	audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));
			}
		}

		return audioCodecInfo;	// may be null
	}
	
	/**
	 * Returns the opening block for a segment: a TS header built from both codec ids in mode 1, an
	 * ID3 tag header stamped with the timecode in 90 kHz ticks in modes 2 and 3, and null for any
	 * other mode.
	 */
	private final byte[] buildPacketHeader(int streamMode, int videoCodec, int audioCodec, long timecode)
	{
		byte[] tsHeader = null;
    	// TS header for TS mode, ID3 tag header for audio only modes
    	if (streamMode == 1)
    		tsHeader = packetizer.getTSHeader(videoCodec, audioCodec);
    	else if (streamMode == 3 || streamMode == 2)
    		tsHeader = packetizer.getAudioID3TagHeader(timecode * 90L);

    	return tsHeader;
	}
	
	/**
	 * Emits the previously pending holder and stores the new one in its place. Passing null emits
	 * the last pending holder with the encryptor's final flag set and leaves nothing pending; if
	 * that call is skipped, the held block is written into the next segment instead.
	 */
	private final void queueTSHolder(LiveStreamPacketizerCupertinoChunk cupertinoChunk, CupertinoTSHolder tsHolder, boolean flush)
	{	
		// one holder is kept pending so the last block can be flagged as final when encrypting
		if (pendingTsHolder != null)
		{
			if (encryptor != null)
			{
	        	byte[] block = pendingTsHolder.getBlock();
	        	int offs = pendingTsHolder.getOffset();
	        	int len = pendingTsHolder.getLen();
	        	// The final flag comes from tsHolder being null, not from the flush argument. When
	        	// encryption returns null, the block is added unencrypted.
	        	byte encryptedBlock[] = encryptor.encryptChunk(block, offs, len, tsHolder == null);
	        	if (encryptedBlock != null)
	        	{
	        		pendingTsHolder.setBlock(encryptedBlock);
	        		pendingTsHolder.setOffset(0);
	        		pendingTsHolder.setLen(encryptedBlock.length);
	        	}
			}
			
			// output the pending holder
			addTSHolderToChunk(cupertinoChunk, pendingTsHolder);
			pendingTsHolder = null;
		}
			
		pendingTsHolder = tsHolder;
	}
	
	/**
	 * Appends a holder's block to the chunk and updates its counters, doing nothing when the chunk
	 * is null.
	 */
	private final void addTSHolderToChunk(LiveStreamPacketizerCupertinoChunk cupertinoChunk, CupertinoTSHolder tsHolder)
	{
    	if (cupertinoChunk != null)
    	{
    		byte[] block = tsHolder.getBlock();
    		
    		// Audio and video blocks bump their own counters, and key video frames also bump the
    		// key count; header blocks bump neither.
    		switch (tsHolder.getType())
    		{
    		case 8:
    			cupertinoChunk.incAudioCount();
    			break;
    		case 9:
    			cupertinoChunk.incVideoCount();
    			if (tsHolder.isKey())
    				cupertinoChunk.incVideoKeyCount();
    			break;
    		}
    		
       		cupertinoChunk.addBlock(block, tsHolder.getOffset(), tsHolder.getLen());
        	// Data size grows by the holder's recorded data length, which the packet paths copy
        	// from the source packet holder, not by the length of the packetized or encrypted
        	// block.
        	cupertinoChunk.incDataSize(tsHolder.getDataLen());
    	}
	}
}
