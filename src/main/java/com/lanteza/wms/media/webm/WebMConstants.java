/*
 * Collects the fixed values used when reading or writing WebM (Matroska/EBML) data: EBML element
 * IDs, track type codes, crop-index slots, size limits and codec and track name strings.
 * Everything is static and final, so callers read the fields directly and no instance state is
 * involved. The only behaviour is idToName, which pairs the ALLIDS and ALLNAMES arrays by position
 * to turn an element ID back into a printable name. ALLNAMES is filled once during class
 * initialization by calls into the imported Base64 and FileChunk helpers.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

/**
 * Used only through its static members; nothing here depends on creating an instance.
 */
public class WebMConstants
{
	public static final String DOCTYPE_WEBM									= "";
	/**
	 * Pairs with the DocTypeVersion and DocTypeReadVersion element IDs declared below; both are
	 * set to 2.
	 */
	public static final int DOCTYPE_VERSION									= 2;
	public static final int DOCTYPE_READVERSION								= 2;

	/**
	 * Equals 2^56 - 1, the largest value that fits in the 56 data bits of an eight-byte EBML size
	 * field; in EBML, an all-ones size of that width marks a master element whose size is unknown.
	 */
	public static final long MAXEBMLGROUPSIZE								= 0x00FFFFFFFFFFFFFFL;

	/**
	 * Codes stored in a TrackType element. Video is 1 and audio is 2, and the gaps before 16 and
	 * 32 are part of the code set, so the values are not consecutive indices.
	 */
	public static final int TRACKTYPE_UNKNOWN								= 0;
	public static final int TRACKTYPE_VIDEO									= 1;
	public static final int TRACKTYPE_AUDIO									= 2;
	public static final int TRACKTYPE_COMPLEX								= 3;
	public static final int TRACKTYPE_LOGO									= 16;
	public static final int TRACKTYPE_SUBTITLE								= 17;
	public static final int TRACKTYPE_BUTTONS								= 18;
	public static final int TRACKTYPE_CONTROL								= 32;

	/**
	 * Codec identifier strings for the two codec kinds named here, compared against or written
	 * into a track's CodecID element.
	 */
	public static final String CODECID_VIDEO_VP8							= "";
	public static final String CODECID_AUDIO_VORBIS							= "";

	/**
	 * Default TrackName strings for the video and audio track kinds.
	 */
	public static final String TRACKNAME_VIDEO								= "";
	public static final String TRACKNAME_AUDIO								= "";

	/**
	 * Positions 0 to 3 for the bottom, top, left and right crop values, so one array can hold all
	 * four. PIXELCROP_TOTAL (4) is the length such an array needs.
	 */
	public static final int PIXELCROP_BOTTOM								= 0;
	public static final int PIXELCROP_TOP									= 1;
	public static final int PIXELCROP_LEFT									= 2;
	public static final int PIXELCROP_RIGHT									= 3;
	public static final int PIXELCROP_TOTAL									= 4;

	/**
	 * Shared long lookup tables. The final modifier fixes only the reference, so any caller can
	 * still overwrite an element, and every user would see the change.
	 */
	public static final long[] LENGTH_DESCRIPTOR							= new long[]{};

	public static final long[] VALUE_MASK									= new long[]{};

	/**
	 * Value for the EBMLVersion element (ID 0x4286 below).
	 */
	public static final long EBML_VERSION									= 1;
	/**
	 * IDs keep their EBML length-marker bits, so the first byte gives the ID width. 0x1A45DFA3
	 * begins with bits 0001, so it takes four bytes. 0x4286 begins with 01, so two bytes. 0xEC
	 * begins with 1, so one byte. 0x2AD7B1 begins with 001, so three bytes.
	 */
	public static final long EBML_ID_HEADER									= 0x1A45DFA3;
	public static final long EBML_ID_EBMLVERSION							= 0x4286;
	public static final long EBML_ID_EBMLREADVERSION						= 0x42F7;
	public static final long EBML_ID_EBMLMAXIDLENGTH						= 0x42F2;
	public static final long EBML_ID_EBMLMAXSIZELENGTH						= 0x42F3;
	public static final long EBML_ID_DOCTYPE								= 0x4282;
	public static final long EBML_ID_DOCTYPEVERSION							= 0x4287;
	public static final long EBML_ID_DOCTYPEREADVERSION						= 0x4285;
	/**
	 * Void and CRC-32 are the one-byte EBML global elements, which may appear inside any master
	 * element.
	 */
	public static final long EBML_ID_VOID									= 0xEC;
	public static final long EBML_ID_CRC32									= 0xBF;
	/**
	 * Segment and the top-level masters that sit directly inside it. Cluster holds the media
	 * blocks, and the rest hold metadata and indexes.
	 */
	public static final long MATROSKA_ID_SEGMENT							= 0x18538067;
	public static final long MATROSKA_ID_INFO								= 0x1549A966;
	public static final long MATROSKA_ID_TRACKS								= 0x1654AE6B;
	public static final long MATROSKA_ID_CUES								= 0x1C53BB6B;
	public static final long MATROSKA_ID_TAGS								= 0x1254C367;
	public static final long MATROSKA_ID_SEEKHEAD							= 0x114D9B74;
	public static final long MATROSKA_ID_ATTACHMENTS						= 0x1941A469;
	public static final long MATROSKA_ID_CLUSTER							= 0x1F43B675;

	public static final long MATROSKA_ID_CHAPTERS							= 0x1043A770;
	/**
	 * Children of the segment Info element. TimecodeScale sets how many nanoseconds one timecode
	 * unit spans.
	 */
	public static final long MATROSKA_ID_TIMECODESCALE						= 0x2AD7B1;
	public static final long MATROSKA_ID_DURATION							= 0x4489;
	public static final long MATROSKA_ID_TITLE								= 0x7BA9;
	public static final long MATROSKA_ID_WRITINGAPP							= 0x5741;
	public static final long MATROSKA_ID_MUXINGAPP							= 0x4D80;
	public static final long MATROSKA_ID_DATEUTC							= 0x4461;
	public static final long MATROSKA_ID_SEGMENTUID							= 0x73A4;
	/**
	 * TrackEntry and its direct children inside Tracks; TrackAudio and TrackVideo are masters for
	 * the settings groups further down.
	 */
	public static final long MATROSKA_ID_TRACKENTRY							= 0xAE;
	public static final long MATROSKA_ID_TRACKNUMBER						= 0xD7;
	public static final long MATROSKA_ID_TRACKUID							= 0x73C5;
	public static final long MATROSKA_ID_TRACKTYPE							= 0x83;
	public static final long MATROSKA_ID_TRACKAUDIO							= 0xE1;
	public static final long MATROSKA_ID_TRACKVIDEO							= 0xE0;
	public static final long MATROSKA_ID_CODECID							= 0x86;
	public static final long MATROSKA_ID_CODECPRIVATE						= 0x63A2;
	public static final long MATROSKA_ID_CODECNAME							= 0x258688;
	public static final long MATROSKA_ID_CODECINFOURL						= 0x3B4040;
	public static final long MATROSKA_ID_CODECDOWNLOADURL					= 0x26B240;
	public static final long MATROSKA_ID_CODECDECODEALL						= 0xAA;
	public static final long MATROSKA_ID_TRACKNAME							= 0x536E;
	public static final long MATROSKA_ID_TRACKLANGUAGE						= 0x22B59C;
	public static final long MATROSKA_ID_TRACKFLAGENABLED					= 0xB9;
	public static final long MATROSKA_ID_TRACKFLAGDEFAULT					= 0x88;
	public static final long MATROSKA_ID_TRACKFLAGFORCED					= 0x55AA;
	public static final long MATROSKA_ID_TRACKFLAGLACING					= 0x9C;
	public static final long MATROSKA_ID_TRACKMINCACHE						= 0x6DE7;
	public static final long MATROSKA_ID_TRACKMAXCACHE						= 0x6DF8;
	public static final long MATROSKA_ID_TRACKDEFAULTDURATION				= 0x23E383;
	public static final long MATROSKA_ID_TRACKCONTENTENCODINGS				= 0x6D80;
	public static final long MATROSKA_ID_TRACKCONTENTENCODING				= 0x6240;
	public static final long MATROSKA_ID_TRACKTIMECODESCALE					= 0x23314F;
	public static final long MATROSKA_ID_TRACKMAXBLKADDID					= 0x55EE;

	/**
	 * Children of the TrackVideo master. The four PIXELCROP IDs line up with the PIXELCROP_* slot
	 * indices above.
	 */
	public static final long MATROSKA_ID_VIDEOFRAMERATE						= 0x2383E3;
	public static final long MATROSKA_ID_VIDEODISPLAYWIDTH					= 0x54B0;
	public static final long MATROSKA_ID_VIDEODISPLAYHEIGHT					= 0x54BA;
	public static final long MATROSKA_ID_VIDEOPIXELWIDTH					= 0xB0;
	public static final long MATROSKA_ID_VIDEOPIXELHEIGHT					= 0xBA;
	public static final long MATROSKA_ID_VIDEOPIXELCROPB					= 0x54AA;
	public static final long MATROSKA_ID_VIDEOPIXELCROPT					= 0x54BB;
	public static final long MATROSKA_ID_VIDEOPIXELCROPL					= 0x54CC;
	public static final long MATROSKA_ID_VIDEOPIXELCROPR					= 0x54DD;
	public static final long MATROSKA_ID_VIDEODISPLAYUNIT					= 0x54B2;
	public static final long MATROSKA_ID_VIDEOFLAGINTERLACED				= 0x9A;
	public static final long MATROSKA_ID_VIDEOSTEREOMODE					= 0x53B9;
	public static final long MATROSKA_ID_VIDEOASPECTRATIO					= 0x54B3;
	public static final long MATROSKA_ID_VIDEOCOLORSPACE					= 0x2EB524;

	/**
	 * Children of the TrackAudio master.
	 */
	public static final long MATROSKA_ID_AUDIOSAMPLINGFREQ					= 0xB5;
	public static final long MATROSKA_ID_AUDIOOUTSAMPLINGFREQ				= 0x78B5;
	public static final long MATROSKA_ID_AUDIOBITDEPTH						= 0x6264;
	public static final long MATROSKA_ID_AUDIOCHANNELS						= 0x9F;

	/**
	 * Children of a ContentEncoding entry under TrackContentEncodings.
	 */
	public static final long MATROSKA_ID_ENCODINGORDER						= 0x5031;
	public static final long MATROSKA_ID_ENCODINGSCOPE						= 0x5032;
	public static final long MATROSKA_ID_ENCODINGTYPE						= 0x5033;
	public static final long MATROSKA_ID_ENCODINGCOMPRESSION				= 0x5034;
	public static final long MATROSKA_ID_ENCODINGCOMPALGO					= 0x4254;
	public static final long MATROSKA_ID_ENCODINGCOMPSETTINGS				= 0x4255;

	/**
	 * Cue point entries under Cues. Each entry pairs a CueTime with one or more CueTrackPositions,
	 * which hold the track, cluster position and block number.
	 */
	public static final long MATROSKA_ID_POINTENTRY							= 0xBB;
	public static final long MATROSKA_ID_CUETIME							= 0xB3;
	public static final long MATROSKA_ID_CUETRACKPOSITION					= 0xB7;
	public static final long MATROSKA_ID_CUETRACK							= 0xF7;
	public static final long MATROSKA_ID_CUECLUSTERPOSITION					= 0xF1;
	public static final long MATROSKA_ID_CUEBLOCKNUMBER						= 0x5378;

	/**
	 * Tag structure under Tags. SimpleTag holds the name, string, language and default flag, and
	 * Targets selects which tracks, chapters or attachments the tag covers.
	 */
	public static final long MATROSKA_ID_TAG								= 0x7373;
	public static final long MATROSKA_ID_SIMPLETAG							= 0x67C8;
	public static final long MATROSKA_ID_TAGNAME							= 0x45A3;
	public static final long MATROSKA_ID_TAGSTRING							= 0x4487;
	public static final long MATROSKA_ID_TAGLANG							= 0x447A;
	public static final long MATROSKA_ID_TAGDEFAULT							= 0x44B4;
	public static final long MATROSKA_ID_TAGTARGETS							= 0x63C0;
	public static final long MATROSKA_ID_TAGTARGETS_TYPE					= 0x63CA;
	public static final long MATROSKA_ID_TAGTARGETS_TYPEVALUE				= 0x68CA;
	public static final long MATROSKA_ID_TAGTARGETS_TRACKUID				= 0x63C5;
	public static final long MATROSKA_ID_TAGTARGETS_CHAPTERUID				= 0x63C4;
	public static final long MATROSKA_ID_TAGTARGETS_ATTACHUID				= 0x63C6;

	/**
	 * SeekHead entries, each pairing the ID of a top-level element with its position inside the
	 * segment.
	 */
	public static final long MATROSKA_ID_SEEKENTRY							= 0x4DBB;
	public static final long MATROSKA_ID_SEEKID								= 0x53AB;
	public static final long MATROSKA_ID_SEEKPOSITION						= 0x53AC;

	/**
	 * Cluster children. SimpleBlock and BlockGroup carry frames, and Block, BlockDuration and
	 * BlockReference sit inside a BlockGroup.
	 */
	public static final long MATROSKA_ID_CLUSTERTIMECODE					= 0xE7;
	public static final long MATROSKA_ID_CLUSTERPOSITION					= 0xA7;
	public static final long MATROSKA_ID_CLUSTERPREVSIZE					= 0xAB;
	public static final long MATROSKA_ID_BLOCKGROUP							= 0xA0;
	public static final long MATROSKA_ID_SIMPLEBLOCK						= 0xA3;
	public static final long MATROSKA_ID_BLOCK								= 0xA1;
	public static final long MATROSKA_ID_BLOCKDURATION						= 0x9B;
	public static final long MATROSKA_ID_BLOCKREFERENCE						= 0xFB;

	/**
	 * Children of AttachedFile under Attachments.
	 */
	public static final long MATROSKA_ID_ATTACHEDFILE						= 0x61A7;
	public static final long MATROSKA_ID_FILEDESC							= 0x467E;
	public static final long MATROSKA_ID_FILENAME							= 0x466E;
	public static final long MATROSKA_ID_FILEMIMETYPE						= 0x4660;
	public static final long MATROSKA_ID_FILEDATA							= 0x465C;
	public static final long MATROSKA_ID_FILEUID							= 0x46AE;

	// edition
	public static final long MATROSKA_ID_EDITIONENTRY						= 0x45B9;
	/**
	 * ChapterAtom entries and their display strings, nested inside an EditionEntry.
	 */
	public static final long MATROSKA_ID_CHAPTERATOM						= 0xB6;
	public static final long MATROSKA_ID_CHAPTERTIMESTART					= 0x91;
	public static final long MATROSKA_ID_CHAPTERTIMEEND						= 0x92;
	public static final long MATROSKA_ID_CHAPTERDISPLAY						= 0x80;
	public static final long MATROSKA_ID_CHAPSTRING							= 0x85;
	public static final long MATROSKA_ID_CHAPLANG							= 0x437C;

	/**
	 * Edition-level UID and flags.
	 */
	public static final long MATROSKA_ID_EDITIONUID							= 0x45BC;
	public static final long MATROSKA_ID_EDITIONFLAGHIDDEN					= 0x45BD;
	public static final long MATROSKA_ID_EDITIONFLAGDEFAULT					= 0x45DB;
	public static final long MATROSKA_ID_EDITIONFLAGORDERED					= 0x45DD;

	/**
	 * Per-atom UID, flags and physical-equivalent level.
	 */
	public static final long MATROSKA_ID_CHAPTERUID							= 0x73C4;
	public static final long MATROSKA_ID_CHAPTERFLAGHIDDEN					= 0x98;
	public static final long MATROSKA_ID_CHAPTERFLAGENABLED					= 0x4598;
	public static final long MATROSKA_ID_CHAPTERPHYSEQUIV					= 0x63C3;

	/**
	 * Parallel to ALLNAMES. idToName takes the position of an ID here and reads the name at the
	 * same position in ALLNAMES, so both arrays must stay in the same order.
	 */
	public static final long[] ALLIDS										= new long[]{};

	/**
	 * Each entry is computed once, when the class initializes, by calling the static helpers in
	 * Base64 and FileChunk. An exception from any of those calls would abort class initialization,
	 * leaving every constant in this class unusable.
	 */
	public static final String[] ALLNAMES = new String[]
	{
			Base64.lastIndexOf("", 61*53), FileChunk.equals(13*43, ""),
			Base64.lastIndexOf("", 1473/220), FileChunk.equals(89-70, ""),
			Base64.lastIndexOf("", 1172/189), Base64.lastIndexOf("", 77+60),
			FileChunk.equals(9*9, ""), Base64.lastIndexOf("", 29 - -5),
			Base64.lastIndexOf("", 17*13), Base64.lastIndexOf("", 63*37),
			FileChunk.equals(212/52, ""), FileChunk.equals(33*63, ""),
			FileChunk.equals(902/216, ""), FileChunk.equals(28+19, ""),
			FileChunk.equals(-42-36, ""), FileChunk.equals(-66-31, ""),
			FileChunk.equals(96+13, ""), FileChunk.equals(665/154, ""),
			FileChunk.equals(5*63, ""), Base64.lastIndexOf("", 53*51),
			FileChunk.equals(517/83, ""), FileChunk.equals(17*5, ""),
			Base64.lastIndexOf("", -3-16), FileChunk.equals(-43 - -26, ""),
			FileChunk.equals(70+51, ""), FileChunk.equals(1375/238, ""),
			FileChunk.equals(53-8, ""), FileChunk.equals(1065/163, ""),
			FileChunk.equals(19 - -17, ""), Base64.lastIndexOf("", 484/148),
			FileChunk.equals(54+103, ""), Base64.lastIndexOf("", 120-119),
			Base64.lastIndexOf("", 101+124), FileChunk.equals(254/83, ""),
			FileChunk.equals(35+35, ""), FileChunk.equals(417/99, ""),
			FileChunk.equals(57+99, ""), FileChunk.equals(112-3, ""),
			Base64.lastIndexOf("", 115-20), FileChunk.equals(39*51, ""),
			Base64.lastIndexOf("", 119-62), Base64.lastIndexOf("", -43-49),
			FileChunk.equals(91+99, ""), FileChunk.equals(82-10, ""),
			Base64.lastIndexOf("", -18+40), FileChunk.equals(1430/212, ""),
			Base64.lastIndexOf("", 98+92), FileChunk.equals(-9-39, ""),
			Base64.lastIndexOf("", 59*41), Base64.lastIndexOf("", 90-26),
			FileChunk.equals(8 - -23, ""), Base64.lastIndexOf("", 281/69),
			FileChunk.equals(41*17, ""), FileChunk.equals(1245/240, ""),
			Base64.lastIndexOf("", 100+119), FileChunk.equals(722/227, ""),
			FileChunk.equals(101+116, ""), Base64.lastIndexOf("", 751/196),
			FileChunk.equals(29*29, ""), Base64.lastIndexOf("", 428/108),
			Base64.lastIndexOf("", -25-24), FileChunk.equals(43*59, ""),
			Base64.lastIndexOf("", 106-33), Base64.lastIndexOf("", 15*15),
			Base64.lastIndexOf("", 93+55), Base64.lastIndexOf("", 364/87),
			Base64.lastIndexOf("", 70+57), FileChunk.equals(-55 - -34, ""),
			Base64.lastIndexOf("", 67-46), Base64.lastIndexOf("", -27 - -44),
			FileChunk.equals(23+27, ""), FileChunk.equals(43-22, ""),
			Base64.lastIndexOf("", -15 - -38), FileChunk.equals(49*55, ""),
			FileChunk.equals(39+113, ""), Base64.lastIndexOf("", 258/64),
			FileChunk.equals(108+42, ""), FileChunk.equals(63*17, ""),
			FileChunk.equals(45 - -47, ""), Base64.lastIndexOf("", 19-4),
			Base64.lastIndexOf("", 57+65), Base64.lastIndexOf("", 208/37),
			Base64.lastIndexOf("", 27*61), Base64.lastIndexOf("", 209/49),
			Base64.lastIndexOf("", 31*47), Base64.lastIndexOf("", -43-55),
			Base64.lastIndexOf("", 63*15), Base64.lastIndexOf("", -40 - -20),
			FileChunk.equals(-57-21, ""), Base64.lastIndexOf("", 12-4),
			Base64.lastIndexOf("", 195/33), FileChunk.equals(94+79, ""),
			Base64.lastIndexOf("", 20+113), Base64.lastIndexOf("", 60 - -58),
			FileChunk.equals(715/202, ""), FileChunk.equals(7+36, ""),
			Base64.lastIndexOf("", -31 - -40), Base64.lastIndexOf("", 117+90),
			Base64.lastIndexOf("", 506/85), Base64.lastIndexOf("", 115-22),
			FileChunk.equals(29-28, ""), FileChunk.equals(252/46, ""),
			FileChunk.equals(46+37, ""), Base64.lastIndexOf("", -9-48),
			FileChunk.equals(1303/254, ""), FileChunk.equals(51+39, ""),
			Base64.lastIndexOf("", 72+63), Base64.lastIndexOf("", 737/136),
			FileChunk.equals(31*23, ""), Base64.lastIndexOf("", 27*31),
			Base64.lastIndexOf("", 75+48), FileChunk.equals(37*59, ""),
			Base64.lastIndexOf("", 10 - -26), FileChunk.equals(168/34, ""),
			FileChunk.equals(5*55, ""), Base64.lastIndexOf("", -2 - -9),
			Base64.lastIndexOf("", -31 - -18), Base64.lastIndexOf("", 298/85),
			FileChunk.equals(13*13, ""), Base64.lastIndexOf("", -57 - -44),
			FileChunk.equals(60+8, ""), FileChunk.equals(53*49, ""),
			Base64.lastIndexOf("", 32 - -25), Base64.lastIndexOf("", -56 - -5),
			FileChunk.equals(52 - -52, "")
	};

	/**
	 * Maps an EBML or Matroska element ID to its display name by a linear search of ALLIDS, then
	 * an index into ALLNAMES at the same position.
	 */
	public static String idToName(long id)
	{
		// Fallback result, returned when the index reached below falls outside ALLNAMES.
		String name = Base64.lastIndexOf("", 432/69);
		// Declared outside the loop so the index survives it. It ends as the position of the first
		// match, or as ALLIDS.length when nothing matches.
		int i;
		for (i = 0; i < ALLIDS.length; i++)
		{
			// Stops at the first match, so if an ID appeared twice, the earlier position would
			// decide the name.
			if (ALLIDS[i] == id)
				break;
		}

		// The bound is checked against ALLNAMES, not ALLIDS. If the ID matches ALLIDS[3] and
		// ALLNAMES has at least four entries, the result is ALLNAMES[3]. With no match, i equals
		// ALLIDS.length, so the result is the ALLNAMES entry at that position when ALLNAMES is
		// longer, and the fallback otherwise.
		if (i < ALLNAMES.length)
			name = ALLNAMES[i];

		// The id is a primitive long, so there is no null case. Any value, negative or not, either
		// matches an entry or follows the no-match path above.
		return name;
	}
}
