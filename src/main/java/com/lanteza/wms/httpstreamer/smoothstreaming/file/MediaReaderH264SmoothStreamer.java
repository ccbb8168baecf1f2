/*
 * Turns an MP4 file opened by the base reader into per-track fragment lists, and then into
 * fragment bytes. indexEntry reads the moov atom and fills an index entry with track flags, media
 * info and the fragment lists. getAudioFragment and getVideoFragment later pick a fragment by its
 * position in those lists, read its samples from the file, encrypt them when an encryptor is
 * given, and return a header buffer followed by the sample payloads. Both steps share the
 * inherited lock, container, track indexes and file stream.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterMedia;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.ArrayList;
import java.util.List;

/**
 * The MP4 reader of Smooth-style VOD: cuts the video track into fragments at its key frames and the audio
 * track into fragments of about two seconds, and writes a fragment's samples as moof and mdat atoms.
 * Times are in 100 ns units.
 */
public class MediaReaderH264SmoothStreamer extends MediaReaderH264 implements IMediaReaderSmoothStreamer
{
	/**
	 * Two seconds in 100 ns units (2 × 10,000,000). A new audio fragment opens at the first sample
	 * that lies more than this past the current fragment's first sample.
	 */
	public static final long AUDIOFRAGMENTDURATION = 20000000L;

	/**
	 * Off by default. indexEntry uses the video track only once this is set, so a reader left
	 * unconfigured gives an entry with no video fragments.
	 */
	private boolean smoothVideo = false;
	/**
	 * Off by default, like smoothVideo. While it is unset the entry gets no audio fragments.
	 */
	private boolean smoothAudio = false;
	private int smoothStreamingMediaMajorVersion = 2;
	private int smoothStreamingMediaMinorVersion = 1;
	private IHTTPStreamerSession httpStreamerSession = null;

	public void setSmoothVideo(boolean smoothVideo)
	{
		this.smoothVideo = smoothVideo;
	}

	public void setSmoothAudio(boolean smoothAudio)
	{
		this.smoothAudio = smoothAudio;
	}

	public void setSmoothStreamingMediaMajorVersion(int smoothStreamingMediaMajorVersion)
	{
		this.smoothStreamingMediaMajorVersion = smoothStreamingMediaMajorVersion;
	}

	public void setSmoothStreamingMediaMinorVersion(int smoothStreamingMediaMinorVersion)
	{
		this.smoothStreamingMediaMinorVersion = smoothStreamingMediaMinorVersion;
	}

	public void setHttpStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		this.httpStreamerSession = httpStreamerSession;
	}

	/**
	 * Scales a track timecode to 10,000,000 units per second, multiplying before dividing. For
	 * example, 45,000 ticks at a timescale of 90,000 gives 5,000,000, which is half a second. A
	 * timescale that is not positive yields 0 instead of dividing by zero.
	 */
	private static long toSmoothTime(long timecode, long timescale)
	{
		return timescale <= 0 ? 0 : timecode * 10000000L / timescale;
	}

	/**
	 * Gives the average bits per second over the whole track: total bytes × 8, scaled by
	 * 10,000,000 because duration is in 100 ns units. For example, 2,500,000 bytes over 20,000,000
	 * (2 s) gives 10,000,000 bit/s. The result is 0 when duration is not positive.
	 */
	private static int bitrate(QTMediaCursor cursor, long duration)
	{
		return duration <= 0 ? 0 : (int)(cursor.getTotalTrackSize() * 8L * 10000000L / duration);
	}

	/**
	 * The new, empty lists are attached to the entry before anything else. So when there is no
	 * moov atom or no track is switched on, the entry still ends up with empty lists rather than
	 * null, and any lists it held before are replaced.
	 */
	public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry indexEntry)
	{
		// getFragment takes the same lock, so indexing and fragment reads on one reader never
		// interleave.
		synchronized(lock)
		{
			List<SmoothStreamerIndexBaseFrag> videoFrags = new ArrayList<SmoothStreamerIndexBaseFrag>();
			List<SmoothStreamerIndexBaseFrag> audioFrags = new ArrayList<SmoothStreamerIndexBaseFrag>();
			indexEntry.setVideoFrags(videoFrags);
			indexEntry.setAudioFrags(audioFrags);

			// A track is used only when the moov atom exists and its switch is on. The entry's
			// audio and video flags then simply record whether each track was found.
			QTAtommoov moov = container == null ? null : container.getMoovAtom();
			QTAtomtrak videoTrack = (moov == null || !smoothVideo) ? null : moov.getVideoTrack(trackIndexVideo);
			QTAtomtrak audioTrack = (moov == null || !smoothAudio) ? null : moov.getAudioTrack(trackIndexAudio);
			indexEntry.setVideo(videoTrack != null);
			indexEntry.setAudio(audioTrack != null);
			if (moov != null)
				indexEntry.setPlayReadyMediaInfo(moov.getPlayReadyInfo());

			// The entry's start and duration are scaled by 10,000 into 100 ns units, so they are
			// read as milliseconds. A start of 5,000 becomes 50,000,000, which is 5 s.
			long playStart = indexEntry.getPlayStart() * 10000L;
			// A duration of zero or less gives -1, which addFrags treats as having no upper bound.
			long playEnd = indexEntry.getPlayDuration() > 0 ? playStart + indexEntry.getPlayDuration() * 10000L : -1;

			if (videoTrack != null)
			{
				QTMediaCursor cursor = new QTMediaCursor(videoTrack);
				long timescale = videoTrack.getMdiaAtom().getTimescale();
				long duration = toSmoothTime(videoTrack.getMdiaAtom().getDuration(), timescale);
				SmoothStreamingMediaInfoVideo mediaInfoVideo = indexEntry.getMediaInfoVideo();
				mediaInfoVideo.setVideoTrackDuration(duration);
				mediaInfoVideo.setVideoBitrate(bitrate(cursor, duration));
				QTAtomstbl stbl = videoTrack.getMdiaAtom().getMinfAtom().getStblAtom();
				mediaInfoVideo.setVideoWidth(stbl.getFrameWidth());
				mediaInfoVideo.setVideoHeight(stbl.getFrameHeight());
				mediaInfoVideo.setDisplayWidth(stbl.getDisplayWidth());
				mediaInfoVideo.setDisplayHeight(stbl.getDisplayHeight());
				// Codec private data is set only when the avcC bytes exist and parse. Otherwise
				// the media info keeps whatever value it already held.
				AVCCData avcc = stbl.getAVCCData();
				if (avcc != null && avcc.getAvccBytes() != null)
				{
					byte[] avccBytes = avcc.getAvccBytes();
					H264CodecConfigParts configParts = H264Utils.breakApartAVCC(avccBytes, 0, avccBytes.length);
					if (configParts != null)
						mediaInfoVideo.setVideoCodecPrivateData(H264Utils.configPartsToSmoothPrivateData(configParts));
				}

				// Video fragments start at key frame samples. Sample 0 is put in front when there
				// are no key frames or the first key frame comes later, so that leading samples
				// still belong to a fragment. For example, key frames at 12 and 40 give starts 0,
				// 12 and 40.
				List<Long> starts = new ArrayList<Long>();
				for (int i = 0; i < cursor.getKeyFrameCount(); i++)
					starts.add(new Long(cursor.getKeyFrameSample(i)));
				if (starts.size() == 0 || starts.get(0).longValue() > 0)
					starts.add(0, new Long(0));
				addFrags(videoFrags, cursor, timescale, starts, playStart, playEnd);
			}

			if (audioTrack != null)
			{
				QTMediaCursor cursor = new QTMediaCursor(audioTrack);
				long timescale = audioTrack.getMdiaAtom().getTimescale();
				long duration = toSmoothTime(audioTrack.getMdiaAtom().getDuration(), timescale);
				SmoothStreamingMediaInfoAudio mediaInfoAudio = indexEntry.getMediaInfoAudio();
				mediaInfoAudio.setAudioTrackDuration(duration);
				mediaInfoAudio.setAudioBitrate(bitrate(cursor, duration));
				QTAtomstbl stbl = audioTrack.getMdiaAtom().getMinfAtom().getStblAtom();
				mediaInfoAudio.setAudioChannels(stbl.getAudioChannels());
				// The sampling rate starts as the track timescale and the packet size as two bytes
				// per channel. Both are replaced by values decoded from the AAC config when that
				// decodes.
				mediaInfoAudio.setAudioSamplingRate((int)timescale);
				mediaInfoAudio.setAudioPacketSize(stbl.getAudioChannels() << 1);
				AVCCData config = stbl.getAVCCData();
				if (config != null && config.getAvccBytes() != null)
				{
					byte[] configBytes = config.getAvccBytes();
					AACFrame aac = AACUtils.decodeAACCodecConfig(configBytes, 0);
					if (aac != null)
					{
						mediaInfoAudio.setAudioSamplingRate(aac.getSampleRate());
						mediaInfoAudio.setAudioChannels(aac.getChannels());
						mediaInfoAudio.setAudioPacketSize(aac.getChannels() << 1);
					}
					// This is set whenever config bytes exist, even when decoding the rate and
					// channels failed.
					mediaInfoAudio.setAudioWaveFormatEx(AACUtils.codecConfigToWaveFormatEX(configBytes, 0, configBytes.length));
				}

				// Starts are chosen greedily. For example, with a timescale of 48,000 and 1,024
				// ticks per sample, sample 93 lies at 19,840,000 and sample 94 at 20,053,333. Only
				// sample 94 lies more than 20,000,000 past sample 0, so the second fragment begins
				// there.
				List<Long> starts = new ArrayList<Long>();
				long fragStart = -1;
				for (long sample = 0; sample < cursor.getSampleCount(); sample++)
				{
					long time = toSmoothTime(cursor.sampleToTimecode(sample), timescale);
					if (fragStart < 0 || time - fragStart > AUDIOFRAGMENTDURATION)
					{
						starts.add(new Long(sample));
						fragStart = time;
					}
				}
				addFrags(audioFrags, cursor, timescale, starts, playStart, playEnd);
			}
		}
	}

	// one fragment from each start sample to the next, those that end after playStart and start before playEnd
	private static void addFrags(List<SmoothStreamerIndexBaseFrag> frags, QTMediaCursor cursor, long timescale, List<Long> starts, long playStart, long playEnd)
	{
		// Each fragment runs from its start sample up to the next start, and the last one runs to
		// the track's sample count.
		long sampleCount = cursor.getSampleCount();
		for (int i = 0; i < starts.size(); i++)
		{
			SmoothStreamerIndexBaseFrag frag = new SmoothStreamerIndexBaseFrag();
			frag.firstSample = starts.get(i).intValue();
			long next = i + 1 < starts.size() ? starts.get(i + 1).longValue() : sampleCount;
			frag.sampleCount = (int)(next - frag.firstSample);
			frag.timecode = toSmoothTime(cursor.sampleToTimecode(frag.firstSample), timescale);
			// Only fragments followed by another start get an end time. The last fragment keeps
			// -1, meaning it runs to the end of the track.
			if (next < sampleCount)
				frag.endTimecode = toSmoothTime(cursor.sampleToTimecode(next), timescale);
			// A duplicate start gives zero samples and is skipped. A fragment is also skipped if
			// it ends at or before playStart, or starts at or after playEnd. For example, with
			// playStart at 50,000,000, a span from 30,000,000 to 50,000,000 is dropped, while one
			// from 40,000,000 to 60,000,000 is kept. The last fragment is never dropped for
			// playStart. Skipped fragments leave no gap, so chunk numbers count only the kept
			// ones.
			if (frag.sampleCount <= 0 || (frag.endTimecode >= 0 && frag.endTimecode <= playStart) || (playEnd >= 0 && frag.timecode >= playEnd))
				continue;
			frags.add(frag);
		}
	}

	public RTPPacketFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long chunkId)
	{
		if (container == null)
			return null;
		IHTTPStreamerSmoothStreamerIndex streamerIndex = indexEntry.getStreamerIndex();
		// Type 8 marks audio packets. The encryptor comes from the entry's stream index, and
		// without an index the fragment is written unencrypted.
		return getFragment(indexEntry.getAudioFrags(), container.getMoovAtom().getAudioTrack(trackIndexAudio), 8, chunkId,
				streamerIndex == null ? null : streamerIndex.getPlayReadyEncryptorAudio());
	}

	public RTPPacketFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long chunkId)
	{
		if (container == null)
			return null;
		IHTTPStreamerSmoothStreamerIndex streamerIndex = indexEntry.getStreamerIndex();
		// Type 9 marks video, which makes getFragment set key frame types and use the video
		// encryption path.
		return getFragment(indexEntry.getVideoFrags(), container.getMoovAtom().getVideoTrack(trackIndexVideo), 9, chunkId,
				streamerIndex == null ? null : streamerIndex.getPlayReadyEncryptorVideo());
	}

	/**
	 * Reads the samples of the fragment numbered chunkId (from 0, as the fragment requests number them) and
	 * writes them as moof and mdat atoms the way the live packet handler does; null if there is no such fragment.
	 */
	private RTPPacketFragmentList getFragment(List<SmoothStreamerIndexBaseFrag> frags, QTAtomtrak track, int type, long chunkId, PlayReadyEncryptor encryptor)
	{
		// chunkId is a position in the list built by indexEntry, with 0 for the first kept
		// fragment; it is not a timecode. A missing list or track, or a position outside the list,
		// yields null.
		if (frags == null || track == null || chunkId < 0 || chunkId >= frags.size())
			return null;
		int fragIndex = (int)chunkId;
		SmoothStreamerIndexBaseFrag frag = frags.get(fragIndex);

		// Seeking and reading move the position of the shared file stream, so the whole read and
		// write runs under the reader's lock.
		synchronized(lock)
		{
			try
			{
				// Each call uses a fresh cursor, so the result does not depend on cursor positions
				// left by indexing or by earlier calls.
				QTMediaCursor cursor = new QTMediaCursor(track);
				long timescale = track.getMdiaAtom().getTimescale();
				SmoothStreamingFragmentWriterMedia media = new SmoothStreamingFragmentWriterMedia();
				media.packets = new ArrayList<SmoothStreamingMediaPacket>();
				// Sample data is collected only when there is an encryptor. Whether this value is
				// null later decides whether the PlayReady atom is written.
				media.playReadySampleData = encryptor == null ? null : new PlayReadySampleData();
				for (long sample = frag.firstSample; sample < frag.firstSample + frag.sampleCount; sample++)
				{
					// The loop stops at the first sample the cursor can't reach, so a fragment can
					// hold fewer packets than its sampleCount.
					if (!cursor.moveToSample(sample))
						break;
					byte[] data = new byte[(int)cursor.getSize()];
					videoFileStream.seek(cursor.getFileLoc());
					videoFileStream.read(data, 0, data.length);

					SmoothStreamingMediaPacket packet = new SmoothStreamingMediaPacket();
					packet.setType(type);
					packet.setTimecode(toSmoothTime(cursor.getTimecode(), timescale));
					packet.setCTTS((int)toSmoothTime(cursor.getCTTS(), timescale));
					// Video key frames get frame type 1. All other video samples, and every audio
					// sample, get 2.
					packet.setFrameType(type == 9 && cursor.isKeyFrame(sample) ? 1 : 2);
					if (encryptor != null)
					{
						// Video goes through the video helper with a further argument of 5, and
						// audio through the audio helper. The encrypted fragments replace the
						// packet's payload, and each result is added to the sample data in sample
						// order.
						PlayReadyEncryptionResult result = type == 9 ? PlayReadyUtils.encryptVideo(encryptor, data, 0, data.length, 5) : PlayReadyUtils.encryptAudio(encryptor, data, 0, data.length);
						packet.setFragmentList(result.getFragments());
						media.playReadySampleData.add(result);
					}
					else
						packet.getFragmentList().addPacketFragment(new RTPPacketFragment(data, 0, data.length));
					media.packets.add(packet);
				}
				// flush is called once, after every sample has been added and before the sizes are
				// computed from media.
				if (media.playReadySampleData != null)
					media.playReadySampleData.flush();

				// Timecodes are already in 100 ns units, so no further scaling is applied.
				media.timescaleAdjust = 1;
				// Sequence numbers count from 1, so chunk 0 is written as 1.
				media.sequenceNumber = fragIndex + 1;
				media.startTimecode = frag.timecode;
				// The last fragment, whose end is -1, ends at the track duration. For example, a
				// fragment starting at 40,000,000 in a 55,000,000 track gets a duration of
				// 15,000,000.
				media.lastTimecode = frag.endTimecode >= 0 ? frag.endTimecode : toSmoothTime(track.getMdiaAtom().getDuration(), timescale);
				media.duration = media.lastTimecode - frag.timecode;
				// Up to two following fragments are described for read-ahead, fewer near the end.
				// With 10 fragments, chunk 8 gets one and chunk 9 gets none.
				int readAhead = Math.min(2, frags.size() - fragIndex - 1);
				media.readAheadStartTimes = new long[readAhead];
				media.readAheadDurations = new long[readAhead];
				for (int i = 0; i < readAhead; i++)
				{
					SmoothStreamerIndexBaseFrag next = frags.get(fragIndex + 1 + i);
					media.readAheadStartTimes[i] = next.timecode;
					media.readAheadDurations[i] = (next.endTimecode >= 0 ? next.endTimecode : media.lastTimecode) - next.timecode;
				}

				SmoothStreamingFragmentWriterContext context = new SmoothStreamingFragmentWriterContext();
				// The buffer is sized from media in advance, and the atoms are written in this
				// fixed order at rising offsets. The context stacks the start offsets of open
				// atoms, so each start call is matched by its stop in reverse order.
				int fragmentSize = SmoothStreamingFragmentWriter.getFragmentSize(media, false);
				int mediaSize = SmoothStreamingFragmentWriter.getMediaSize(media);
				byte[] buffer = new byte[fragmentSize];
				int offset = SmoothStreamingFragmentWriter.writeStartMOOF(buffer, 0, context);
				offset = SmoothStreamingFragmentWriter.writeAtomMFHD(buffer, offset, context, media);
				offset = SmoothStreamingFragmentWriter.writeStartTRAF(buffer, offset, context);
				offset = SmoothStreamingFragmentWriter.writeAtomTFHD(buffer, offset, context, media);
				offset = SmoothStreamingFragmentWriter.writeAtomTRUN(buffer, offset, context, media);
				offset = SmoothStreamingFragmentWriter.writeAtomSDTP(buffer, offset, context, media);
				// This atom is written only for fragments whose samples were encrypted.
				if (media.playReadySampleData != null)
					offset = SmoothStreamingFragmentWriter.writeAtomPlayReadyTrackUUID(buffer, offset, context, media);
				offset = SmoothStreamingFragmentWriter.writeAtomUUID(buffer, offset, context, media);
				offset = SmoothStreamingFragmentWriter.writeStopTRAF(buffer, offset, context);
				offset = SmoothStreamingFragmentWriter.writeStopMOOF(buffer, offset, context);
				// Only the mdat header goes into the buffer, with mediaSize giving its length. The
				// sample payloads are not copied in; they follow as separate fragments.
				offset = SmoothStreamingFragmentWriter.writeStartMDAT(buffer, offset, context);
				offset = SmoothStreamingFragmentWriter.writeStopMDAT(buffer, offset, context, mediaSize);

				// The result is the header buffer first, then each packet's payload fragments in
				// sample order, which together form the mdat content.
				RTPPacketFragmentList fragmentList = new RTPPacketFragmentList();
				fragmentList.addPacketFragment(new RTPPacketFragment(buffer, 0, fragmentSize));
				for (SmoothStreamingMediaPacket packet : media.packets)
					fragmentList.addPacketFragments(packet.getFragmentList());
				return fragmentList;
			}
			catch(Exception e)
			{
				// Any failure while reading or writing is logged, and the method then returns
				// null, the same result as an unknown chunk.
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error("MediaReaderH264SmoothStreamer.getFragment: " + e.toString());
			}
		}
		return null;
	}
}
