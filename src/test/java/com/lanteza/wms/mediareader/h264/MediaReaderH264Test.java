/*
 * Builds a small MP4 in memory and checks MediaReaderH264 from four sides: opening through
 * MediaReaderFactory, parsing single atoms at known positions, walking hand-made sample tables
 * with H264Cursor (including the reader's seek), and turning fragment data into sample tables. u
 * writes big-endian fields, box prefixes a size that counts its own 8-byte header, fullBox adds
 * the version and flags word, and trak and moov assemble tracks from a list of sample sizes and
 * one per-sample duration. The last two tests build QTAtomtrak objects with track, ints and longs,
 * so no parse is needed.
 */
package com.lanteza.wms.mediareader.h264;

import static org.junit.Assert.*;
import static com.lanteza.wms.stream.StreamTestSetup.PPS;
import static com.lanteza.wms.stream.StreamTestSetup.SPS;
import static com.lanteza.wms.stream.StreamTestSetup.cat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;

import org.junit.Test;

import com.lanteza.io.DirectRandomAccessReader;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.mediareader.MediaTestDoubles;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtkhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoof;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentMfhdData;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentTrakData;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.util.MP4TestAccess;
import com.lanteza.wms.mediareader.h264.util.QTParseContext;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.PlaylistSeekResult;

/**
 * An MP4 file with an H.264 video track (320x240, 3 samples of 40 ms) and an AAC track
 * (44.1 kHz stereo, 3 samples of 1024), made here box by box.
 */
public class MediaReaderH264Test
{
	/**
	 * The test expects these two bytes to decode to 44.1 kHz and 2 channels.
	 */
	static final byte[] AAC_CONFIG = {0x12, 0x10};
	/**
	 * Their sum, 56, is the byte gap between the video chunk and the audio chunk in mp4.
	 */
	static final int[] VIDEO_SIZES = {30, 12, 14};
	static final int[] AUDIO_SIZES = {9, 10, 11};

	/**
	 * Most significant byte first; for example u(0x0102, 4) gives {0, 0, 1, 2}, and bits above len
	 * bytes are dropped.
	 */
	static byte[] u(long value, int len)
	{
		byte[] b = new byte[len];
		for (int i = 0; i < len; i++)
			b[i] = (byte)(value >> (8 * (len - 1 - i)));
		return b;
	}

	static byte[] box(String type, byte[]... body)
	{
		byte[] content = cat(body);
		// For example, mdat's 86-byte body gives a size field of 94.
		return cat(u(content.length + 8, 4), type.getBytes(), content);
	}

	static byte[] fullBox(String type, int flags, byte[]... body)
	{
		// The flags go out as one 32-bit word, so the version byte stays 0 while flags are below
		// 2^24.
		return box(type, u(flags, 4), cat(body));
	}

	/**
	 * Rows are flattened in order into 32-bit big-endian entries, the layout of stts, stsc and
	 * stsz bodies.
	 */
	static byte[] table(int[][] rows)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int[] row : rows)
			for (int v : row)
				out.write(u(v, 4), 0, 4);
		return out.toByteArray();
	}

	static byte[] avcC()
	{
		// avcC layout: version 1, the three profile and level bytes copied from SPS[1..3], 0xff
		// for 4-byte NAL lengths, 0xe1 for one SPS, then one PPS; lengths are 16-bit.
		return cat(new byte[]{1, SPS[1], SPS[2], SPS[3], (byte)0xff, (byte)0xe1}, u(SPS.length, 2), SPS, new byte[]{1}, u(PPS.length, 2), PPS);
	}

	static byte[] esds()
	{
		// DecoderConfigDescriptor body: object type, stream byte, 3-byte buffer size, max and
		// average bitrate, then tag 5 of length 2 holding AAC_CONFIG.
		byte[] decoderConfig = cat(new byte[]{0x40, 0x15}, u(1536, 3), u(128000, 4), u(96000, 4), new byte[]{5, 2}, AAC_CONFIG);
		// ES_Descriptor body: ES id 1, flags 0, tag 4 with a one-byte length, then tag 6 of length
		// 1. One-byte lengths only hold while each body stays under 128 bytes.
		byte[] es = cat(u(1, 2), new byte[]{0, 4, (byte)decoderConfig.length}, decoderConfig, new byte[]{6, 1, 2});
		// The leading zero word is the esds version and flags.
		return cat(u(0, 4), new byte[]{3, (byte)es.length}, es);
	}

	static byte[] trak(int id, String handler, byte[] sampleEntry, int timescale, int[] sizes, int delta, long chunkOffset, boolean video)
	{
		// Version-0 tkhd: two 32-bit times, the track id, the duration as samples × delta (video 3
		// × 40 = 120), volume 1.0 for audio only, a zero matrix, and width and height in 16.16
		// form. The body is 84 bytes, 92 with its header.
		byte[] tkhd = fullBox("tkhd", 7, u(0, 8), u(id, 4), u(0, 4), u(sizes.length * delta, 4), new byte[8], u(0, 4), u(video ? 0 : 0x0100, 2), u(0, 2),
				new byte[36], u(video ? 320 << 16 : 0, 4), u(video ? 240 << 16 : 0, 4));
		// One chunk holds every sample: stsc maps chunk 1 to all samples with description 1, stsz
		// with size 0 lists the sizes one by one, and stss, for video only, marks sample 1 as a
		// key frame.
		byte[] stbl = box("stbl", fullBox("stsd", 0, u(1, 4), sampleEntry),
				fullBox("stts", 0, u(1, 4), table(new int[][]{{sizes.length, delta}})),
				video ? fullBox("stss", 0, u(1, 4), table(new int[][]{{1}})) : new byte[0],
				fullBox("stsc", 0, u(1, 4), table(new int[][]{{1, sizes.length, 1}})),
				fullBox("stsz", 0, u(0, 4), u(sizes.length, 4), table(new int[][]{sizes})),
				fullBox("stco", 0, u(1, 4), u(chunkOffset, 4)));
		byte[] minf = box("minf", video ? fullBox("vmhd", 1, new byte[8]) : fullBox("smhd", 0, new byte[4]), stbl);
		// mdhd carries the track timescale (1000 or 44100); hdlr carries the handler type followed
		// by 13 zero bytes.
		byte[] mdia = box("mdia", fullBox("mdhd", 0, u(0, 8), u(timescale, 4), u(sizes.length * delta, 4), u(0x55c4, 2), u(0, 2)),
				fullBox("hdlr", 0, u(0, 4), handler.getBytes(), new byte[13]), minf);
		return box("trak", tkhd, mdia);
	}

	static byte[] moov(long videoOffset, long audioOffset)
	{
		// avc1 entry: data reference 1, 320x240, 72 dpi as 0x480000 in 16.16, one frame per
		// sample, an empty 32-byte compressor name, depth 24, then avcC.
		byte[] avc1 = box("avc1", new byte[6], u(1, 2), new byte[16], u(320, 2), u(240, 2), u(0x480000, 4), u(0x480000, 4), u(0, 4), u(1, 2), new byte[32], u(0x18, 2), u(0xffff, 2), box("avcC", avcC()));
		byte[] mp4a = box("mp4a", new byte[6], u(1, 2), new byte[8], u(2, 2), u(16, 2), u(0, 4), u(44100L << 16, 4), box("esds", esds()));
		// mvhd: timescale 1000, duration 120, rate and volume 1.0, next track id 3; with its
		// header it is 108 bytes, which testAtomsByPositionAndSize relies on.
		byte[] mvhd = fullBox("mvhd", 0, u(0, 8), u(1000, 4), u(120, 4), u(0x10000, 4), u(0x100, 2), new byte[70], u(3, 4));
		return box("moov", mvhd, trak(1, "vide", avc1, 1000, VIDEO_SIZES, 40, videoOffset, true), trak(2, "soun", mp4a, 44100, AUDIO_SIZES, 1024, audioOffset, false));
	}

	static byte[] mp4()
	{
		byte[] ftyp = box("ftyp", "isom".getBytes(), u(0, 4), "isomavc1".getBytes());
		// moov is built once with zero offsets only to learn its length; 32-bit stco entries keep
		// that length the same once the real offsets go in. The 8 skips the mdat header.
		int videoOffset = ftyp.length + moov(0, 0).length + 8;
		int audioOffset = videoOffset + 30 + 12 + 14;
		// Zero-filled space for 56 video bytes plus 30 audio bytes (9 + 10 + 11).
		byte[] mdat = new byte[56 + 30];
		return cat(ftyp, moov(videoOffset, audioOffset), box("mdat", mdat));
	}

	/**
	 * The reader made as the vhost makes it, on a file that it reads through DirectRandomAccessReader.
	 * That reader's RandomAccessFile mode is a hidden string: the job stops at open, with no container.
	 */
	@Test
	public void testOpenStopsWithoutContainer() throws Exception
	{
		File file = File.createTempFile("formats", ".mp4");
		file.deleteOnExit();
		Files.write(file.toPath(), mp4());

		// The reader comes out of a MediaReaderList through the factory, so it is made the way the
		// vhost makes it.
		MediaReaderItem item = new MediaReaderItem("mp4", MediaReaderH264.class.getName());
		item.setFileExtension("mp4");
		MediaReaderList list = new MediaReaderList();
		list.getMediaReaderDefs().put("mp4", item);
		IMediaReader reader = MediaReaderFactory.getInstance(null, list, "mp4");
		assertTrue(reader instanceof MediaReaderH264);

		((MediaReaderH264)reader).randomAccessReaderClass = DirectRandomAccessReader.class.getName();
		// The stream mock only answers getStreamFileForRead, with the temp file.
		IMediaStream stream = MediaTestDoubles.of(IMediaStream.class, MediaTestDoubles.answers("getStreamFileForRead", file));
		reader.init(MediaTestDoubles.of(IApplicationInstance.class, MediaTestDoubles.answers()), stream, "mp4", file.getParent(), file.getName());
		reader.open(file.getParent(), file.getName());

		// With no container, the reader has no metadata and no valid position, and a seek yields
		// no stream position.
		assertFalse(reader.isOpen());
		assertNull(reader.getMetadata());
		assertFalse(reader.getStreamPosition().isValid());
		PlaylistSeekResult seek = reader.seek(80, 1);
		assertNull(seek.getStreamPos());
	}

	/**
	 * The parse stops at the first atom header: its type is decoded with a hidden charset name.
	 * Below that, what the parser reads by position and size: the tkhd, the esds and the avcC.
	 */
	@Test
	public void testAtomsByPositionAndSize() throws Exception
	{
		byte[] data = mp4();
		IRandomAccessReader in = MediaTestDoubles.reader(data);
		try
		{
			QTUtils.readAtomHeader(in);
			fail("the atom type is decoded with a hidden charset name");
		}
		catch (UnsupportedEncodingException e)
		{
		}
		// Any exception passes, since the full parse fails at its first atom header.
		try
		{
			QTUtils.parseQTMediaContainer(MediaTestDoubles.reader(data), data.length, new QTParseContext());
			fail("no atom header is read while the charset name is hidden");
		}
		catch (Exception e)
		{
		}

		// tkhd of the video track: moov header, mvhd, trak header, tkhd header
		int tkhdPos = 24 + 8 + 108 + 8;
		// parseAtomtkhd starts reading at the body, just past the 8-byte header.
		in.seek(tkhdPos + 8);
		QTAtom tkhdAtom = new QTAtom("tkhd", tkhdPos, 8 + 84, 8);
		QTAtomtkhd tkhd = QTUtils.parseAtomtkhd(in, tkhdAtom, new QTParseContext());
		assertEquals(1, tkhd.getTrackId());
		assertEquals(120, tkhd.getDuration());
		assertEquals(320, tkhd.getTrackWidth());
		assertEquals(240, tkhd.getTrackHeight());
		// The parser must leave the pointer at the atom's end, 148 + 92 = 240, for the next atom
		// to be read.
		assertEquals(tkhdPos + tkhdAtom.getSize(), in.getFilePointer());

		ESDSData esds = MP4TestAccess.parseEsds(MediaTestDoubles.reader(esds()));
		assertEquals(0x40, esds.objecType);
		assertEquals(0x15, esds.streamType);
		assertEquals(1536, esds.bufferSize);
		assertEquals(128000, esds.maxBitRate);
		assertEquals(96000, esds.avgBitRate);
		assertArrayEquals(AAC_CONFIG, esds.specData);
		AACFrame aac = AACUtils.decodeAACCodecConfig(esds.specData, 0);
		assertEquals(44100, aac.getSampleRate());
		assertEquals(2, aac.getChannels());

		H264CodecConfigInfo avc = H264Utils.decodeAVCC(avcC(), 0);
		assertEquals(320, avc.width);
		assertEquals(240, avc.height);
		// The profile comes from the SPS bytes copied into avcC; 66 is Baseline.
		assertEquals(66, avc.profileIDC);
	}

	static IFastIntBuffer ints(int entrySize, int[][] rows)
	{
		IFastIntBuffer b = new FastIntDirect();
		b.setEntrySize(entrySize);
		// Each value takes 4 bytes; the entry size is the bytes per row, 8 for stts rows and 12
		// for stsc rows.
		b.setDataSize(4);
		b.setData(table(rows));
		return b;
	}

	static IFastLongBuffer longs(int[] values)
	{
		IFastLongBuffer b = new FastLongDirect();
		b.setEntrySize(4);
		b.setDataSize(4);
		b.setData(table(new int[][]{values}));
		return b;
	}

	/**
	 * A track as parseAtomtrak would leave it: the sample tables in FastIntDirect/FastLongDirect form.
	 */
	static QTAtomtrak track(long timescale, int[][] stts, int[][] stsc, int[] sizes, int[] chunkOffsets, int[] syncSamples, int[][] ctts)
	{
		// Only the links between atoms and the tables matter here; the atoms' positions and sizes
		// are placeholders.
		QTAtomstbl stbl = new QTAtomstbl(new QTAtom("stbl", 0, 8, 8));
		stbl.setTimeToSample(ints(8, stts));
		stbl.setSampleToChunk(ints(12, stsc));
		stbl.setSampleSizes(ints(4, new int[][]{sizes}));
		stbl.setChunkOffsets(longs(chunkOffsets));
		// A null table leaves it unset: no stss and no composition offsets.
		if (syncSamples != null)
			stbl.setSyncSamples(longs(syncSamples));
		if (ctts != null)
			stbl.setCttsValues(ints(8, ctts));
		QTAtomminf minf = new QTAtomminf(new QTAtom("minf", 0, 8, 8));
		minf.setStblAtom(stbl);
		QTAtommdia mdia = new QTAtommdia(new QTAtom("mdia", 0, 8, 8));
		mdia.setTimescale(timescale);
		mdia.setMinfAtom(minf);
		QTAtomtrak trak = new QTAtomtrak(new QTAtom("trak", 0, 8, 8));
		trak.setMdiaAtom(mdia);
		return trak;
	}

	/**
	 * Past the parse: the cursor walks stts/stsc/stco/stsz/stss/ctts and interleaves the tracks by time;
	 * the reader's seek and stream position go through it.
	 */
	@Test
	public void testCursorAndSeek()
	{
		// video: 4 samples of 40 ms in 2 chunks of 2, key frames 1 and 3 (1-based), composition offsets
		QTAtomtrak video = track(1000, new int[][]{{4, 40}}, new int[][]{{1, 2, 1}}, new int[]{100, 20, 30, 40}, new int[]{1000, 2000}, new int[]{1, 3}, new int[][]{{1, 80}, {3, 0}});
		// audio: 3 samples of 1024 at 44.1 kHz in one chunk, then a second description from chunk 2
		QTAtomtrak audio = track(44100, new int[][]{{3, 1024}}, new int[][]{{1, 2, 1}, {2, 1, 2}}, new int[]{10, 11, 12}, new int[]{500, 700}, null, null);
		// Audio samples fall at 0, 23 and 46 ms (1024 / 44.1 rounded down), and video samples at
		// 0, 40, 80 and 120 ms. At equal times audio comes first, so the walk is audio, video,
		// audio, video, audio, video, video.
		H264Cursor cursor = new H264Cursor(video, audio, null, 2);

		int[] types = new int[7];
		long[] times = new long[7];
		long[] locs = new long[7];
		for (int i = 0; i < 7; i++)
		{
			assertFalse(cursor.isAtEnd());
			types[i] = cursor.getCurrentType();
			times[i] = cursor.getTimeMillis();
			locs[i] = cursor.getFileLoc();
			if (i == 1)
			{
				// Video sample 0 is a key frame (stss entry 1), and its first ctts row gives it 80
				// ms.
				assertTrue(cursor.isKeyFrame());
				assertEquals(80, cursor.getCTTSMillis());
			}
			if (i == 4)
				assertEquals(1, cursor.getSampleDesc());
			cursor.moveNextSample();
		}
		assertTrue(cursor.isAtEnd());
		assertArrayEquals(new int[]{8, 9, 8, 9, 8, 9, 9}, types);
		assertArrayEquals(new long[]{0, 0, 23, 40, 46, 80, 120}, times);
		// Video locations are chunk offsets plus the earlier sizes in the chunk: 1000, 1000 + 100,
		// then 2000 and 2000 + 30. Audio locations are 500, 510, then 700.
		assertArrayEquals(new long[]{500, 1000, 510, 1100, 700, 2000, 2030}, locs);

		assertEquals(2, cursor.videoFindKeySample(3, 1));
		assertEquals(2, cursor.videoFindKeySample(1, 2));
		assertEquals(0, cursor.videoFindKeySample(1, 3));
		// The video sample sizes summed: 100 + 20 + 30 + 40.
		assertEquals(190, cursor.videoGetTotalTrackSize());

		MediaReaderH264 reader = new MediaReaderH264();
		reader.container = new QTMediaContainer("", 0, 0, 0);
		reader.cursor = cursor;
		// Seeking to 90 ms lands on video sample 2, the key frame at 80 ms. The audio cursor
		// stands at sample 2, and the result timecode is that sample's 46 ms, the earlier of the
		// two.
		PlaylistSeekResult seek = reader.seek(90, 1);
		H264StreamPosition pos = (H264StreamPosition)seek.getStreamPos();
		assertEquals(2, pos.getVideoSample());
		assertEquals(2, pos.getAudioSample());
		assertEquals(46, seek.getResultTimecode());
		H264StreamPosition key = (H264StreamPosition)seek.getVideoStreamPos();
		assertEquals(2, key.getVideoSample());

		reader.setStreamPosition(pos);
		assertEquals(46, cursor.getTimeMillis());
		assertEquals(8, cursor.getCurrentType());
		H264StreamPosition now = (H264StreamPosition)reader.getStreamPosition();
		assertEquals(2, now.getAudioSample());
		// -1 because this cursor has no data track.
		assertEquals(-1, now.getDataSample());
	}

	/**
	 * A fragmented file: the samples that parseAtomtraf gathers from two moofs (the first without a
	 * data offset, placed at the start of the mdat that follows) become the track's sample tables.
	 */
	@Test
	public void testFragmentsBecomeSampleTables()
	{
		// An empty track whose sample tables come only from the fragment data flushed below.
		QTAtomtrak trak = track(1000, new int[0][], new int[0][], new int[0], new int[0], null, null);
		QTAtommoov moov = new QTAtommoov(new QTAtom("moov", 0, 8, 8));
		moov.putTrack(1, trak);
		QTMediaContainer container = new QTMediaContainer("", 0, 0, 0);
		container.setMoovAtom(moov);

		int[][] fragments = {{100, 20}, {30}};
		for (int f = 0; f < fragments.length; f++)
		{
			QTAtommoof moof = new QTAtommoof(new QTAtom("moof", 0, 8, 8));
			QTFragmentMfhdData mfhd = moof.getFragmentTrakData(1);
			QTFragmentTrakData trakData = container.getFragmentTrakData(1);
			mfhd.startSampleOffset = trakData.getCurrentSample();
			// Advancing the running sample count keeps the next fragment's start offset after this
			// one's samples: 0 for the first, 2 for the second.
			trakData.incCurrentSample(fragments[f].length);
			for (int size : fragments[f])
			{
				trakData.addTimeToSample(40);
				trakData.addSampleSize(size);
				trakData.addCTTS(0);
			}
			// Each fragment's first sample is marked as a key frame, giving key flags 1, 0, 1 over
			// the three samples.
			trakData.addSyncSample(mfhd.startSampleOffset);
			mfhd.trunSampleOffset += fragments[f].length;
			trakData.addChunk(fragments[f].length, 1);
			if (f == 0)
			{
				mfhd.doFileoffset = true;
				// The first fragment has no explicit offset, so its chunk is placed at the mdat
				// offset 1000. The second fragment gets 2000 directly.
				moof.setMdatFileOffset(1000, container);
			}
			else
				trakData.addChunkFileOffset(2000);
		}
		container.setFragmented(true);
		// flush turns the gathered per-track data into the trak's sample tables that the cursor
		// reads.
		container.flush();

		// Video only, with no audio or data track.
		H264Cursor cursor = new H264Cursor(trak, null, null);
		long[][] samples = new long[3][];
		for (int i = 0; i < 3; i++)
		{
			samples[i] = new long[]{cursor.getTimeMillis(), cursor.getFileLoc(), cursor.getSize(), cursor.isKeyFrame() ? 1 : 0};
			cursor.moveNextSample();
		}
		assertTrue(cursor.isAtEnd());
		assertArrayEquals(new long[]{0, 1000, 100, 1}, samples[0]);
		// 1000 + 100 for the second sample of the first chunk, and its time is one 40 ms step on.
		assertArrayEquals(new long[]{40, 1100, 20, 0}, samples[1]);
		assertArrayEquals(new long[]{80, 2000, 30, 1}, samples[2]);
	}
}
