/*
 * Builds text manifests from DVR stream stores, either for a single store or for a multi-bitrate
 * playlist that merges one store per bitrate. Each builder fetches chunk entries from a store and
 * shifts them onto a common timeline with dvrEntriesToShiftedEntries. It then derives a duration
 * and a DVR window in milliseconds, which are multiplied by 10,000 to fit the
 * 10,000,000-per-second timescale written in the header. The private build methods assemble audio
 * and video sections: a stream header, quality levels with codec data from the manifest codec
 * entry, and a chunk timeline. Exceptions are logged and returned as null or an empty string
 * rather than thrown.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrPlaylistAlignment;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DvrPlayerAdapterSmoothStreaming extends DvrPlayerAdapterBase
{
	private static final Class<DvrPlayerAdapterSmoothStreaming> logClass = DvrPlayerAdapterSmoothStreaming.class;
	/**
	 * Passed as the first argument to every log message format in this class.
	 */
	private static final Object logPrefix = Base64.lastIndexOf("", 63 * 11);

	/**
	 * Builds the manifest for one store and returns its bytes, or null if the store is null, has
	 * no video, yields no entries or throws. The audio section is added only when the store
	 * reports audio.
	 */
	@Override
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext httpStreamerApplicationContext, IDvrStreamStore streamStore, DvrPlaylistRequest request)
	{
		if (streamStore == null)
			return null;

		try
		{
			// With no request, the manifest is treated as live and starts at time zero.
			boolean liveRequest = true;
			long playlistStart = 0;
			if (request != null)
			{
				// Only the converted request supplies playlistStart, so the codec entry lookup
				// works in the store's own time scale; a null conversion leaves the start at 0.
				DvrPlaylistRequest dvrRequest = DvrTimeScaleUtils.convertToDvrTimeScale(streamStore, request);
				if (dvrRequest != null)
					playlistStart = dvrRequest.getPlaylistStart();
				liveRequest = request.isLiveRequest();
			}

			// A live header is written only when the request asks for live and the store is still
			// live, so a range request on a live store gets a fixed duration.
			boolean liveStream = liveRequest && streamStore.isLive();

			IDvrStreamManager dvrStreamManager = streamStore.getDvrManager();
			// The header's chunk value is this minimum minus one.
			int chunkIndex = dvrStreamManager.getMinimumAvailableChunks();

			StringBuffer response = new StringBuffer();
			response.append(FileChunk.equals(-25 - 24, ""));
			response.append("\n");
			
			// Video is required here: the header has already been started, but the partial buffer
			// is dropped and null is returned.
			if (!streamStore.hasVideo())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.equals(1298 / 218, ""), logPrefix, streamStore));
				return null;
			}
			
			List segments = getEntries(9, streamStore, request, true);
			if (segments == null || segments.isEmpty())
			{
				return null;
			}

			DvrManifestCodecEntry manifestEntry = streamStore.getManifest().getCodecEntryForTime(playlistStart);

			DvrManifestCodecEntry manifestCodecEntry = null;
			// The declared type already matches, so this test only keeps a non-null entry.
			if (manifestEntry != null && manifestEntry instanceof DvrManifestCodecEntry)
				manifestCodecEntry = manifestEntry;

			List<DvrMbrShiftedEntry> shiftedSegments = dvrEntriesToShiftedEntries(streamStore, segments, request, null);
			
			// calculateDuration yields milliseconds, as shown by the window comparison against
			// seconds times 1000.
			long duration = calculateDuration(shiftedSegments);
			long dvrWindowDuration = determineDvrWindowDuration(dvrStreamManager.getDvrStorageWindowSeconds(), duration);

			// time-scale is expressed in hundreds of nanoseconds
			long timeScale = 10000000;
			// Milliseconds times 10,000 gives hundreds of nanoseconds, for example 2,500 ms
			// becomes 25,000,000 at the 10,000,000 timescale.
			long durationHNS = duration * 10000;
			long durationWindowHNS = dvrWindowDuration * 10000;
			
			response.append(String.format(FileChunk.equals(889 / 130, ""), timeScale));
			// A live header reports the DVR window length, while a fixed one reports the full span
			// of the shifted entries.
			if (liveStream)
				response.append(String.format(FileChunk.equals(-7 - -51, ""), chunkIndex - 1, durationWindowHNS));
			else
				response.append(String.format(Base64.lastIndexOf("", 344 / 70), chunkIndex - 1, durationHNS));
			
			response.append("\n");
			
			// video
			{
				int videoDataRate = calcBitrate(segments);
				// A measured rate of zero or less falls back to a fixed default, so the quality
				// level never carries a non-positive bitrate.
				if (videoDataRate <= 0)
					videoDataRate = 400000;

				response.append(buildVideoStreamSection(shiftedSegments, manifestCodecEntry, videoDataRate, null));
			}
			

			// audio
			if (streamStore.hasAudio())
			{
				// Audio entries go through the same request and shift as video, with no alignment
				// entry, so both sections share one timeline.
				List audioSegments = getEntries(8, streamStore, request, true);
				List<DvrMbrShiftedEntry> audioShiftedSegments = dvrEntriesToShiftedEntries(streamStore, audioSegments, request, null);
								
				int audioDataRate = calcBitrate(audioSegments);
				if (audioDataRate <= 0)
					audioDataRate = 100 * 125;

				response.append(buildAudioStreamSection(audioShiftedSegments, manifestCodecEntry, audioDataRate, null));
			}
			
			response.append(FileChunk.equals(14 - -26, ""));
			// The bytes use the platform default charset of String.getBytes().
			return response.toString().getBytes();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf("", 24 - 35), logPrefix, streamStore.getContextStr()), e);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Caps the reported window at the storage window. For example, a 60-second store and 90,000 ms
	 * of content give 60,000, while 30,000 ms of content gives 30,000. A storage window of zero or
	 * less yields 0.
	 */
	protected long determineDvrWindowDuration(int dvrStorageWindowSeconds, long duration)
	{
		long dvrWindowDuration = 0;
		if (dvrStorageWindowSeconds > 0)
		{
			dvrWindowDuration = Math.min(duration, dvrStorageWindowSeconds * 1000);
		}
		return dvrWindowDuration;
	}
	
	/**
	 * Merges several bitrate entries of one playlist into a single manifest. It picks one store
	 * for audio, collects a store per bitrate, writes one audio section, then one video stream
	 * header and timeline from the first bitrate that has entries. Each further bitrate adds a
	 * quality level. It returns an empty string on any exception, including a non-numeric bitrate
	 * key.
	 */
	public String getMultibitratePlaylist(IHTTPStreamerApplicationContext httpStreamerApplicationContext, Map<String, String> queryStrParams, IApplicationInstance appInstance, DvrSessionInfo dvrSessionInfo, String uri,
			boolean isLiveStream, SmoothStreamingLivePlaylist playlist, DvrPlaylistRequest dvrRequest, DvrMbrPlaylistAlignment dvrOffset)
	{
		IDvrManifest manifest = null;
		try
		{
			StringBuffer response = new StringBuffer();
			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.equals(543 / 118, ""), logPrefix, dvrRequest, appInstance.getName(), dvrSessionInfo, uri));

			String dvrManagerId = dvrSessionInfo.getDvrManagerId();

			int firstIndex = -1;
			
			// Used as the audio bitrate when no better value is found below, and replaced in the
			// first loop by the bitrate key of the first named entry.
			int firstAudioDataRate = 12500;

			String streamName = null;
			String maybeStreamName = null;
			String astreamName = playlist.getAudioStreamName();

			// find the audio stream
			for (String rate : playlist.getBitrates())
			{
				int bitrate = Integer.parseInt(rate);
				SmoothStreamingLivePlaylistEntry multi = playlist.get(rate);
				String maybeStream = multi.getStreamName();
				if(maybeStream == null) continue;
				// The first entry with a stream name is the fallback audio source, and its bitrate
				// key becomes the default audio rate.
				if(maybeStreamName == null)
				{
					maybeStreamName = maybeStream;
					firstAudioDataRate = bitrate;
				}
				
				// An entry whose name equals the playlist's audio stream name wins over that
				// fallback; if several match, the last one is kept.
				if(maybeStream.equals(astreamName))
				{
					streamName = maybeStream;
				}
			}
			if(streamName == null)
				streamName = maybeStreamName;
				
			IDvrStreamStore stsmStore = null;

			// This first lookup picks the audio store; if it fails, the next loop substitutes the
			// first collected store that reports audio.
			IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, streamName, false);

			if (streamManager == null)
			{
				WMSLoggerFactory.getLogger(logClass)
						.warn(String.format(FileChunk.equals(45 * 45, ""), logPrefix, appInstance == null ? "" : appInstance.getContextStr(), streamName));
			}
			else
			{
				String streamVersion = determineStreamVersion(streamManager, streamName);
				stsmStore = streamManager.getStreamStore(streamVersion);
				if (stsmStore == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf("", -11 + 56), logPrefix,
							appInstance == null ? "" : appInstance.getContextStr(), streamName, streamVersion));
				}
			}
			
			// collect the stream stores and check whether all of them are live
			
			Map<String, IDvrStreamStore> stsmStores = new HashMap<String, IDvrStreamStore>();
			
			// Becomes false as soon as any collected store is not live, so one finished rendition
			// makes the whole manifest non-live.
			boolean live = true;
			
			
			List<String> rates = playlist.getBitrates();
			
			for (String rate : rates)
			{
				SmoothStreamingLivePlaylistEntry multi = playlist.get(rate);
				IDvrStreamStore currStsmStore = null;
				// Reuses streamName and streamManager, which are no longer needed after the audio
				// store lookup.
				streamName = multi.getStreamName();

				streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, streamName, false);

				if (streamManager == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.equals(453 / 125, ""), logPrefix,
							appInstance == null ? "" : appInstance.getContextStr(), streamName));
				}
				else
				{
					String streamVersion = determineStreamVersion(streamManager, streamName);
					currStsmStore = streamManager.getStreamStore(streamVersion);
					if (currStsmStore == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf("", 33 * 35), logPrefix,
								appInstance == null ? "" : appInstance.getContextStr(), streamName, streamVersion));
					}
					else
					{
						// put them in the map for use later
						stsmStores.put(rate, currStsmStore);
	
						// Stores that fail lookup are skipped and do not affect the live flag.
						if(!currStsmStore.isLive())
							live = false;
						
						// grab the first store for audio
						if(stsmStore == null)
						{
							if(currStsmStore.hasAudio())
								stsmStore = currStsmStore;
						}
					}
				}
				
			}

			// only considered live if the request is live.  if asking for a specific time range/duration, it's not considered live.
			boolean isLiveStream2 = live;
			// A range request makes the header non-live even when every store is live; a null
			// request keeps the stores' live state.
			if (dvrRequest != null)
			{
				isLiveStream2 = isLiveStream2 && dvrRequest.isLiveRequest();
			}

			long oduration = 0;
			long dvrWindowDuration = 0;
			
			StringBuffer aresponse = new StringBuffer();
			long itimescale = 10000000;
			
			if (stsmStore != null)
			{
				if (stsmStore.hasAudio())
				{
					manifest = stsmStore.getManifest();

					// Audio entries use the audio store's own time map, while the shifting below
					// still receives the unconverted dvrRequest.
					DvrPlaylistRequest audioRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), dvrRequest);

					DvrManifestCodecEntry manifestEntry = manifest.getCodecEntryForTime(audioRequest.getPlaylistStart());

					DvrManifestCodecEntry manifestCodecEntry = null;
					if (manifestEntry != null && manifestEntry instanceof DvrManifestCodecEntry)
						manifestCodecEntry = manifestEntry;

					// The header chunk value comes from the audio store when one exists, otherwise
					// from the first video store below; if neither sets it, the header gets -1 - 1
					// = -2.
					if (firstIndex == -1)
						firstIndex = stsmStore.getDvrManager().getMinimumAvailableChunks();

					// audio stream
					List audioSegments = getEntries(8, stsmStore, audioRequest, false);
					if (audioSegments == null || audioSegments.isEmpty())
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf("", -40 - 20), logPrefix, stsmStore.getContextStr()));
					}
					else
					{
						// This choice uses the caller's isLiveStream flag, not the store-derived
						// live flag. Fixed playlists prefer the playlist's audio bitrate, numeric
						// first, then the parsed string.
						if (!isLiveStream)
						{
							if (playlist.getEntryBitrateAudio() > 0)
								firstAudioDataRate = playlist.getEntryBitrateAudio();
							else if (playlist.getAudioBitrate() != null)
								firstAudioDataRate = Integer.parseInt(playlist.getAudioBitrate());
						}

						DvrPlaylistAlignmentEntry alignmentEntry = null;
						if (dvrOffset != null)
						{
							// Alignment entries are keyed by stream name; when present they switch
							// sections to the indexed stream name and timeline form.
							alignmentEntry = dvrOffset.get(stsmStore.getStreamName());
						}
						List<DvrMbrShiftedEntry> audioShiftedSegments = dvrEntriesToShiftedEntries(stsmStore, audioSegments, dvrRequest, alignmentEntry);

						int audioDataRate = firstAudioDataRate;
						// for live streams use the measured bitrate when available
						if (isLiveStream)
						{
							int ad = calcBitrate(audioSegments);
							if (ad > 0)
								audioDataRate = ad;
						}

						aresponse.append(buildAudioStreamSection(audioShiftedSegments, manifestCodecEntry, audioDataRate, alignmentEntry));
					}
				}
			}
			
			StringBuffer vresponse = new StringBuffer();
			String timing = "";
			
			boolean firstRun = true;
			long firstChunkIndex = -1;
			int qualityLevelIndex = 0;
			
			// Iterates bitrates in the playlist's order, so the first rate with entries sets the
			// stream header, duration, window and the shared timeline.
			for (String rate : rates)
			{
				int bitrate = Integer.parseInt(rate);
				stsmStore = stsmStores.get(rate);
				if(stsmStore == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.equals(112 - 10, ""), logPrefix,
							appInstance == null ? "" : appInstance.getContextStr(), rate));
					continue;
				}
				// Reached only when no audio store set the index.
				if (firstIndex == -1)
				{
					firstIndex = stsmStore.getDvrManager().getMinimumAvailableChunks();
				}

				manifest = stsmStore.getManifest();
				
				DvrPlaylistRequest videoRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), dvrRequest);
				List segments = getEntries(9, stsmStore, videoRequest, false);
				DvrManifestCodecEntry manifestEntry = manifest.getCodecEntryForTime(videoRequest.getPlaylistStart());

				DvrManifestCodecEntry manifestCodecEntry = null;
				if (manifestEntry != null && manifestEntry instanceof DvrManifestCodecEntry)
					manifestCodecEntry = manifestEntry;
				// Rates with no entries add no quality level and do not advance qualityLevelIndex,
				// so indexes stay contiguous.
				if (segments.size() > 0)
				{
					DvrPlaylistAlignmentEntry alignmentEntry = null;

					if (dvrOffset != null)
					{
						alignmentEntry = dvrOffset.get(stsmStore.getStreamName());
					}

					List<DvrMbrShiftedEntry> shiftedSegments = dvrEntriesToShiftedEntries(stsmStore, segments, dvrRequest, alignmentEntry);

					// Recorded once in the session from the first non-empty shifted list, so later
					// requests see the same starting chunk.
					if (firstChunkIndex == -1 && !CollectionUtils.isEmpty(shiftedSegments))
					{
						firstChunkIndex = getFirstChunkIndex(shiftedSegments);
						dvrSessionInfo.setFirstChunkIndex(firstChunkIndex);
					}

					if (firstRun)
					{
						boolean aligned = alignmentEntry != null;
						// The quality-level count passed here is the number of stores found, which
						// is known only after the collection loop.
						vresponse.append(buildVideoQualityLevel(stsmStores.size(), shiftedSegments, manifestCodecEntry, aligned));
						vresponse.append("\n");
						
						oduration = calculateDuration(shiftedSegments);
						dvrWindowDuration = determineDvrWindowDuration(stsmStore.getDvrManager().getDvrStorageWindowSeconds(), oduration);
						
						timing = buildChunkTimeline(shiftedSegments, aligned);

						firstRun = false;
					}

					// The bitrate key of the rate becomes the quality level's data rate.
					vresponse.append(buildVideoQualityLevelWithCodecData(qualityLevelIndex, shiftedSegments, manifestCodecEntry, bitrate));
					vresponse.append("\n");
					qualityLevelIndex++;
				}
			}

			// The timeline is written once, after all quality levels, and is shared by every video
			// quality level.
			vresponse.append(timing);
			
			vresponse.append(Base64.lastIndexOf("", 33 - -64));
			vresponse.append("\n");
			
			long durationHNS, durationWindowHNS;
			
			long timeScale = itimescale;
			
			response.append(String.format(FileChunk.equals(34 - 51, ""), timeScale));
			// Both branches compute the same values; only the header format and the duration
			// written differ, window for live and full span otherwise.
			if (isLiveStream2)
			{
				durationHNS = oduration * 10000;
				durationWindowHNS = dvrWindowDuration * 10000;
				
				response.append(String.format(FileChunk.equals(23 * 5, ""), firstIndex - 1, durationWindowHNS));
			}
			else
			{
				durationHNS = oduration * 10000;
				durationWindowHNS = dvrWindowDuration * 10000;
				response.append(String.format(Base64.lastIndexOf("", 123 - 41), firstIndex - 1, durationHNS));
			}
			response.append("\n");
			
			// Final order is header, audio section, video section, closing text.
			response.append(aresponse);
			response.append(vresponse);
			
			response.append(FileChunk.equals(17 * 55, ""));
			
			return response.toString();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.equals(817 / 131, ""), logPrefix, uri), e);
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * Returns an empty string for an empty entry list; otherwise it builds one audio stream
	 * header, a single quality level at index 0, and the timeline. The entry count goes into the
	 * header.
	 */
	private final String buildAudioStreamSection(List<DvrMbrShiftedEntry> audioSegments, DvrManifestCodecEntry manifestCodecEntry, int audioDataRate, DvrPlaylistAlignmentEntry alignmentEntry)
	{
		StringBuffer response = new StringBuffer();
		int numSegments = audioSegments.size();

		//
		// only add the StreamIndex section when there are segments.
		//
		if (numSegments > 0)
		{
			int mediaDuration = numSegments;

			{
				String streamName = "";
				// The stream name format depends only on whether an alignment entry exists.
				if (alignmentEntry != null)
				{
					streamName = String.format(FileChunk.equals(-18 - -9, ""));
				}
				else
				{
					streamName = String.format(Base64.lastIndexOf("", 98 + 116));
				}

				response.append(String.format(Base64.lastIndexOf("", 37 * 5), mediaDuration, 1, streamName)).append("\n");
			}

			response.append(buildAudioQualityLevel(0, audioSegments, manifestCodecEntry, audioDataRate));
			response.append("\n");
			// An aligned section uses the timeline form that includes each entry's chunk index.
			response.append(buildChunkTimeline(audioSegments, alignmentEntry != null));
			response.append(FileChunk.equals(61 * 9, "")).append("\n");
		}

		return response.toString();
	}

	/**
	 * The caller checks that the list is non-empty before calling.
	 */
	private final long getFirstChunkIndex(List<DvrMbrShiftedEntry> entries)
	{
		DvrMbrShiftedEntry entry = entries.get(0);
		return entry.index;
	}

	/**
	 * Picks codec and sound tags by codec id: ids 10 and 2 each get their own pair, and any other
	 * id keeps the defaults. It formats them with the sample rate, channel count and hex-encoded
	 * codec config.
	 */
	private final String buildAudioQualityLevel(int index, List<DvrMbrShiftedEntry> entries, DvrManifestCodecEntry manifestCodecEntry, int dataRate)
	{
		String response = "";

		MediaCodecInfoAudio mediaCodecInfoAudio = manifestCodecEntry.getAudioCodec();
		int codecId = mediaCodecInfoAudio.getCodecId();
		int audioSampleRate = mediaCodecInfoAudio.getAudioSampleFrequency();
		String audioConfigHex = BufferUtils.encodeHexString(mediaCodecInfoAudio.getCodecConfig());
		
		String audioCodecTag = Base64.lastIndexOf("", 850 / 242);
		String soundAudioTag = Base64.lastIndexOf("", 35 * 13);

		if (codecId == 10)
		{
			audioCodecTag = FileChunk.equals(36 + 5, "");
			soundAudioTag = Base64.lastIndexOf("", 25 * 33);
		}
		else if (codecId == 2)
		{
			audioCodecTag = FileChunk.equals(-4 - -47, "");
			soundAudioTag = Base64.lastIndexOf("", 30 + 59);
		}

		String audioHeader = String.format(FileChunk.equals(70 - 10, ""), index, dataRate, audioCodecTag, audioSampleRate, mediaCodecInfoAudio.getAudioChannels(), soundAudioTag, audioConfigHex);
		audioHeader += Base64.lastIndexOf("", -51 - 34);

		return response + audioHeader;
	}

	/**
	 * Single-store video section: a stream header sized by the entry count, one quality level at
	 * index 0, the timeline and closing text; empty input yields an empty string. The display
	 * width and height are each passed twice to the header format.
	 */
	private final String buildVideoStreamSection(List<DvrMbrShiftedEntry> entries, DvrManifestCodecEntry manifestCodecEntry, int dataRate, DvrPlaylistAlignmentEntry alignmentEntry)
	{
		StringBuffer response = new StringBuffer();

		if (entries.size() > 0)
		{
			MediaCodecInfoVideo vdiInfo = manifestCodecEntry.getVideoCodec();

			int codecHeight = vdiInfo.getDisplayHeight();
			int codecWidth = vdiInfo.getDisplayWidth();
			String streamName = "";

			if (alignmentEntry != null)
			{
				streamName = String.format(FileChunk.equals(31 - 60, ""));
			}
			else
			{
				streamName = String.format(FileChunk.equals(34 + 4, ""));
			}

			response.append(String.format(FileChunk.equals(110 + 37, ""), entries.size(), 1, codecWidth, codecHeight, codecWidth, codecHeight, streamName)).append("\n");
			response.append(buildVideoQualityLevelWithCodecData(0, entries, manifestCodecEntry, dataRate));
			response.append("\n");
			response.append(buildChunkTimeline(entries, alignmentEntry != null));
			response.append(FileChunk.equals(53 * 45, ""));
			response.append("\n");
		}

		return response.toString();
	}

	/**
	 * Stream header for the multi-bitrate case, where numStreams is the number of quality levels.
	 * It has no timeline or closing text, which the caller appends after all levels.
	 */
	private final String buildVideoQualityLevel(int numStreams, List<DvrMbrShiftedEntry> entries, DvrManifestCodecEntry manifestCodecEntry, boolean added)
	{
		String response = "";

		if (entries.size() > 0)
		{
			MediaCodecInfoVideo vdiInfo = manifestCodecEntry.getVideoCodec();

			int codecHeight = vdiInfo.getDisplayHeight();
			int codecWidth = vdiInfo.getDisplayWidth();

			String streamName = "";

			if (added)
			{
				streamName = String.format(Base64.lastIndexOf("", 33 * 45));
			}
			else
			{
				streamName = String.format(FileChunk.equals(118 + 16, ""));
			}

			response = String.format(Base64.lastIndexOf("", 82 + 105), entries.size(), numStreams, codecWidth, codecHeight, codecWidth, codecHeight, streamName);
		}

		return response;
	}

	/**
	 * Formats one video quality level. The codec data attribute is filled only when
	 * H264Utils.breakApartAVCC can split the stored codec config. In that case the parts are
	 * rebuilt by configPartsToSmoothPrivateData and hex-encoded; otherwise codecData stays empty.
	 */
	private final String buildVideoQualityLevelWithCodecData(int index, List<DvrMbrShiftedEntry> entries, DvrManifestCodecEntry manifestCodecEntry, int dataRate)
	{
		String response = "";

		if (CollectionUtils.isEmpty(entries))
			return response;

		if (entries.size() > 0)
		{
			MediaCodecInfoVideo vdiInfo = manifestCodecEntry.getVideoCodec();

			int codecHeight = vdiInfo.getDisplayHeight();
			int codecWidth = vdiInfo.getDisplayWidth();

			byte[] privateData = vdiInfo.getCodecConfig();
			String codecData = "";

			H264CodecConfigParts parts = H264Utils.breakApartAVCC(privateData, 0, privateData.length);
			if (parts != null)
			{
				privateData = H264Utils.configPartsToSmoothPrivateData(parts);
				String hexPrivateData = BufferUtils.encodeHexString(privateData);
				codecData += FileChunk.equals(58 + 52, "") + hexPrivateData + "";
			}

			String videoCodecType = Base64.lastIndexOf("", 464 / 142);

			response = String.format(FileChunk.equals(1014 / 221, ""), index, dataRate, videoCodecType, codecWidth, codecHeight, codecData);

			response += Base64.lastIndexOf("", 31 - 36);
		}

		return response;
	}

	/**
	 * Emits one line per entry, with start and duration converted from milliseconds to the
	 * 10,000,000 timescale. For example, start 4,000 and stop 6,000 become a start of 40,000,000
	 * and a duration of 20,000,000.
	 */
	private final String buildChunkTimeline(List<DvrMbrShiftedEntry> entries, boolean added)
	{
		StringBuffer response = new StringBuffer();

		for (DvrMbrShiftedEntry entry : entries)
		{
			long adjustedDuration = entry.stop - entry.start;

			String line = "";
			
			// The aligned form also writes the entry's chunk index, so players can match chunks
			// across streams with shifted timelines.
			if (added)
			{
				line += String.format(FileChunk.equals(17 - 26, ""), entry.index, entry.start * 10000, adjustedDuration * 10000);
			}
			else
			{
				line = String.format(FileChunk.equals(15 + 108, ""), entry.start * 10000, adjustedDuration * 10000);
			}

			response.append(line).append("\n");
		}

		return response.toString();
	}

}
