package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Depacketizer for MPEG Transport Stream RTP streams
 */
public class RTPDePacketizerMPEGTS extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final String MPEGTSTRACKNAME_VIDEO = "";
	public static final String MPEGTSTRACKNAME_AUDIO = "";
	public static final String MPEGTSTRACKNAME_TRANSPORT = "";
	
	/**
	 * Every transport packet is exactly 188 bytes; handleRTPPacketInner steps through the data by
	 * this amount and computes each payload length as 188 minus the parsed header position.
	 */
	public static final int TS_PACKETLEN = 188;					///< Packet length
	/**
	 * Fixed RTP header size; handleRTPPacket looks for the sync byte at this offset to recognise
	 * transport packets carried behind RTP, and passes it to skipRTPExtensions as the base header
	 * length.
	 */
	public static final int TS_RTPHEADER = 12;					///< RTP header length
	/**
	 * 71 is 0x47, the byte every transport packet must start with; a packet whose first byte
	 * differs is logged and skipped whole.
	 */
	public static final int TS_SYNCBYTE = 71;					///< Sync byte for packet alignment
	public static final int TS_CONTINUITYOFFSET = 3;
	
	/**
	 * SCTE-35 splice command type values; the SCTE-35 dump decodes only splice insert and logs a
	 * warning for any other type.
	 */
	public static final int SPLICECOMMANDTYPE_SPLICENULL = 0;
	public static final int SPLICECOMMANDTYPE_SPLICESCHEDULE = 4;
	public static final int SPLICECOMMANDTYPE_SPLICEINSERT = 5;
	public static final int SPLICECOMMANDTYPE_TIMESIGNAL = 6;
	public static final int SPLICECOMMANDTYPE_BANDWIDTHRESERVATION = 7;
	public static final int SPLICECOMMANDTYPE_PRIVATECOMMAND  = 255;

	public static final int STREAMTYPE_VIDEO_H264 = 27;
	public static final int STREAMTYPE_VIDEO_MPEG2 = 2;
	public static final int STREAMTYPE_VIDEO_MPEG4 = 16;
	public static final int[][] STREAMTYPES_VIDEO = {};
	
	public static final int STREAMTYPE_AUDIO_AAC_1 = 15;
	public static final int STREAMTYPE_AUDIO_AAC_2 = 17;
	public static final int STREAMTYPE_AUDIO_MP3_1 = 3;
	public static final int STREAMTYPE_AUDIO_MP3_2 = 4;
	public static final int[][] STREAMTYPES_AUDIO = {};
	
	/**
	 * Reusable helpers and the sync timecode; syncTimecode starts at -1, and getAdjTimecode
	 * returns -1 while it stays at that value.
	 */
	private RTPSequence			m_rtpSequence = new RTPSequence();
	private RTCPEventHandlerGeneric	rtcpEventHandler = new RTCPEventHandlerGeneric();
	private long				syncTimecode = -1;
	private long				lastTimecode = -1;
	private boolean				waitForFirstEnd = true;
	private int packetCount = 0;
	/**
	 * PID listed for program number 0 in the PAT; packets on it are recognised but their content
	 * is not parsed.
	 */
	private int 				m_programPID = -1;
	/**
	 * PMT PIDs listed in the PAT for every non-zero program number; packets on these PIDs are
	 * parsed as PMT sections.
	 */
	private Set<Integer>		m_programPIDS = new HashSet<Integer>();
	/**
	 * Elementary PIDs chosen by parsePMT; -1 means none is chosen yet, and packets on any PID that
	 * is not chosen carry no media here.
	 */
	private int					m_videoPID = -1;
	private int					m_audioPID = -1;
	/**
	 * Selection preferences copied from the stream in startup; a default PID of zero or more
	 * overrides language matching in parsePMT, and a negative program ID enables every program.
	 */
	private int					m_defaultVideoPID = -1;
	private int					m_defaultAudioPID = -1;
	private String				m_audioLanguage = null;
	private int					m_programID = -1;
	/**
	 * Enables the dumps of header fields to standard output; it starts false and is not assigned
	 * anywhere else in this class.
	 */
	private boolean				m_verbose = false;
	private boolean				m_reserved = false;
	
	private RTPTrack			audioTrack = null;
	private RTPTrack			videoTrack = null;
	/**
	 * Last PTS that started a new video frame; a following PES with the same PTS is merged into
	 * that frame instead of starting another.
	 */
	private long				lastSyncTimecode = -1;
	/**
	 * PTS of the most recent video PES that carried one; a PES without a timestamp leaves it
	 * unchanged, so it compares equal to lastSyncTimecode and gets merged.
	 */
	private long				videoPts = -1;
	
	/**
	 * Codec id chosen by parsePMT; the audio methods take their ADTS paths for 10 and their MP3
	 * paths for 2.
	 */
	private int					audioCodec = -1;
	/**
	 * Expected payload bytes of the current audio PES, -1 before the first PES start;
	 * audioPacketReceived counts the bytes accepted so far, and flushAudio acts only when the two
	 * are equal.
	 */
	private int					audioPacketLen = -1;
	private int					audioPacketReceived = 0;
	/**
	 * Cleared by flushAudio once the codec is not AAC or the audio track holds a codec config;
	 * until then buffered frames are not written in split mode.
	 */
	private boolean				awaitingCodecConfig = true;
	/**
	 * PES timestamps are 33 bits wide, so these counters are sized to 33 bits; their values are
	 * divided by the track timescale to get milliseconds.
	 */
	private RolloverLong		audioTimecode = new RolloverLong(33);
	private RTPPacket			m_audioPacket = new RTPPacket();
	/**
	 * Frame header bytes still to strip from the next audio chunk on the pass-through path;
	 * startAudioPacket sets it for each PES and appendAudioPayload counts it down across chunks.
	 */
	private int					audioHeaderLen = 0;
	
	/**
	 * Sample-rate and channel indexes of the last AAC config stored; a frame whose header differs
	 * from them triggers a new two-byte codec config.
	 */
	private int					lastAudioRateIndex = -1;
	private int					lastAudioChannelIndex = -1;
	/**
	 * Set when a new AAC config has been stored on the audio track and must be written before the
	 * next audio frame.
	 */
	private boolean				needsCodecConfig = false;
	/**
	 * Per-PES decision: 0 means undecided, 1 means the PES is longer than its first frame so the
	 * frames are buffered and split in flushAudio, and -1 means it holds one frame that is passed
	 * through without its header.
	 */
	private int					audioPacketSizeCheck = 0;
	
	/**
	 * Options read in init; splitAudioFrames selects how flushAudio emits audio, and
	 * synchronizeVideo selects whether PES starts alone delimit video frames or start codes are
	 * searched for in a small buffer.
	 */
	private boolean				splitAudioFrames = true;
	private boolean				synchronizeVideo = true;

	/**
	 * Counts consecutive PES starts merged because they shared one PTS; once it exceeds
	 * maxVideoRepeats, the next start begins a new frame even with the same PTS.
	 */
	private int					videoRepeatCount = 0;
	private int					maxVideoRepeats = 30;
	/**
	 * True once a video frame has been started; flushVideo is called only while it is true.
	 */
	private boolean				videoPacketStarted = false;
	/**
	 * In non-synchronized mode, holds the first two transport payloads of a new video PES so the
	 * start code can be located before the frame begins; null when nothing is being collected.
	 */
	private byte[]				videoBuffer = null;
	private int					videoBufferLen = 0;
	private int					videoBufferCount = 0;
	/**
	 * Timestamps saved together with videoBuffer and handed to startVideoPacket when the buffered
	 * data becomes a frame.
	 */
	private long				videoBufferTimecode = 0;
	private long				videoBufferOffset = 0;
	private int					videoBufferOffset2 = 0;

	private byte[]				audioBuffer = null;
	/**
	 * Tail bytes of the previous buffered audio PES that did not complete a frame;
	 * appendAudioPayload reserves room for them and flushAudio copies them to the front of the
	 * next buffer.
	 */
	private byte[]				m_aacLeftOverBuffer = null;
	/**
	 * Largest audio frame seen so far; it limits the kept tail to three times this size.
	 */
	private int					m_maxFrameSize = -1;
	private boolean				m_logFirstRtp = false;
	
	/**
	 * Next continuity counter expected for audio payload, -1 until the first counted chunk; the Ok
	 * flag records whether a gap occurred.
	 */
	private int					audioContinuity = -1;
	private boolean				audioContinuityOk = true;
	/**
	 * Video counterpart of the audio continuity tracking; when checkContinuity is on, flushVideo
	 * drops a frame whose counters had a gap.
	 */
	private int					videoContinuity = -1;
	private boolean				videoContinuityOk = true;
	private boolean				checkContinuity = false;

	private boolean				logWarnings = false;
	
	private int					videoCodec = -1;
	private int					videoPacketLen = -1;
	private int					videoPacketReceived = 0;
	/**
	 * True until a video codec config is found; no video frame is written while it stays true.
	 */
	private boolean				m_needsCodecConfig = true;
	/**
	 * Timestamps captured by startVideoPacket; useDTS and usePTS record which of the two were
	 * present, so flushVideo adds a composition offset only when both were.
	 */
	private RolloverLong		videoTimecode = new RolloverLong(33);
	private RolloverLong		videoDTS = new RolloverLong(33);
	private boolean				useDTS = false;
	private RolloverLong		videoPTS = new RolloverLong(33);
	private boolean				usePTS = false;
	private RTPPacket			videoPacket = new RTPPacket();
	private int					videoPacketSegmentCount = 0;
	private PendingFragment 	pendingFragment = new PendingFragment();
	private RTPPacketFragment 	overflowFragment = null;
	private int 				overflowPacketCount = 0;
	private boolean				overflowFound = false;
	/**
	 * Elementary PIDs already logged, so repeated PMTs log each stream only once.
	 */
	private Set<Integer>        streamPIDS = new HashSet<Integer>();
	/**
	 * Program numbers already logged by parsePMT.
	 */
	private Set<Integer>        programPIDS = new HashSet<Integer>();
	private List<TempChunk> 	fragmentChunks = new ArrayList<TempChunk>();
	private int 				fragmentChunkCount = 0;
	
	private ITranscode 			m_transcode = null;
	private int					m_transportPacketSegmentStart = -1;
	private int					m_transportPacketSegmentPosition = -1;
	private byte[]				m_transportPacketSegmentData = null;
	private int					m_transportPacketSegmentDataOffset = 0;
	private long				m_videoPTS = -1;
	private long				m_videoDTS = -1;
	
	/**
	 * H.264 timecode repair: the previous frame waits in m_h264FixPacket until the next one
	 * arrives, and m_h264FixLastBase is the largest timecode written so far.
	 */
	private boolean				m_h264FixTimecodes = false;
	private RTPPacket			m_h264FixPacket = null;
	private long				m_h264FixLastBase = -1;
	
	/**
	 * Enables recognition of stream type 134 in the PMT and the SCTE-35 dump of that PID.
	 */
	private boolean				m_scte35 = false;
	private RolloverLong		pcrRollover = new RolloverLong(33);
	private byte[]				sparePackets = null;
	private int					sparePacketStart = -1;
	private int					sparePacketCount = 0;
	/**
	 * First PID announced with the SCTE-35 stream type; later ones are ignored.
	 */
	private int					scte35PID = -1;

	/**
	 * Gate for warnings that can repeat on every packet; each one is logged only when doLog allows
	 * it.
	 */
	private WMSLoggingThrottle			m_log = new WMSLoggingThrottle();
	
	/**
	 * MP3 header state and a 4-byte header buffer, created on the first MP3 frame and reused
	 * afterwards.
	 */
	private MP3HeaderData			mp3HeaderData = null;
	private byte[]					mp3Buffer = null;
	
	/**
	 * Partial PMT sections keyed by PMT PID, and the single partial PAT section; each is dropped
	 * on a continuity mismatch.
	 */
	private Map<Integer,PMTHolder> 	pmtHolders = new HashMap<Integer,PMTHolder>();
	private PATHolder				patHolder = null;
	
	/**
	 * Sets the static offset added to every PES PTS and DTS parsed by any instance, and prints the
	 * value.
	 */
	public static void setDebugTSOffset(long debugTSOffset)
	{
		System.out.println(Base64.lastIndexOf("", 31 * 57) + debugTSOffset);
		RTPDePacketizerMPEGTS.debugTSOffset = debugTSOffset;
	}
	
	/**
	 * Runs the base init, then fixes the packet type and default codec on the reusable audio and
	 * video packets and reads the options. Where two property keys are read for one option, the
	 * second read takes the first result as its default, so the second key wins when both are set.
	 * Options that differ from their defaults are logged once.
	 */
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem packetizerItem)
	{
		super.init(rtpContext, packetizerItem);

		if (debugLog)
		{
			WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(37 * 53, ""));
		}
		
		// Audio packets default to codec 10, the AAC path; parsePMT replaces the codec with the
		// one it detects.
		m_audioPacket.setType(8);
		m_audioPacket.setCodec(10);
		m_audioPacket.setFrameType(15);
		m_audioPacket.setDebugLog(debugLog);

		// Video packets default to codec 7, the H.264 path that convertStartCodes serves; parsePMT
		// replaces it.
		videoPacket.setType(9);
		videoPacket.setCodec(7);
		videoPacket.setDebugLog(debugLog);
		
		splitAudioFrames = properties.getPropertyBoolean(FileChunk.equals(31 + 69, ""), splitAudioFrames);
		splitAudioFrames = properties.getPropertyBoolean(Base64.lastIndexOf("", 91 - 64), splitAudioFrames);

		synchronizeVideo = properties.getPropertyBoolean(FileChunk.equals(53 * 17, ""), synchronizeVideo);
		synchronizeVideo = properties.getPropertyBoolean(Base64.lastIndexOf("", 62 - 2), synchronizeVideo);

		m_h264FixTimecodes = properties.getPropertyBoolean(FileChunk.equals(446 / 92, ""), m_h264FixTimecodes);
		m_h264FixTimecodes = properties.getPropertyBoolean(FileChunk.equals(322 / 49, ""), m_h264FixTimecodes);
		
		m_scte35 = properties.getPropertyBoolean(FileChunk.equals(1035 / 201, ""), m_scte35);
		
		checkContinuity = properties.getPropertyBoolean(Base64.lastIndexOf("", 102 + 123), checkContinuity);

		logWarnings = properties.getPropertyBoolean(Base64.lastIndexOf("", 7 - 33), logWarnings);
		
		maxVideoRepeats = properties.getPropertyInt(FileChunk.equals(21 * 55, ""), maxVideoRepeats);
				
		if (!splitAudioFrames)
			WMSLoggerFactory.getLogger(null).info(FileChunk.equals(79 + 121, "")+splitAudioFrames);
		if (!synchronizeVideo)
			WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf("", 556 / 93)+synchronizeVideo);
		if (m_h264FixTimecodes)
			WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf("", 46 - 31)+m_h264FixTimecodes);
		if (checkContinuity)
			WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf("", 18 - 30));
		if (logWarnings)
			WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf("", 620 / 162));
	}

	/**
	 * Scans STREAMTYPES_AUDIO rows of {stream type, codec id} and returns the codec of the first
	 * row whose stream type matches, or -1 when no row does; parsePMT treats -1 as not audio.
	 */
	protected int streamTypeToAudioCodec(int streamType)
	{
		for(int i=0; i<STREAMTYPES_AUDIO.length; i++)
		{
			if (streamType == STREAMTYPES_AUDIO[i][0])
				return STREAMTYPES_AUDIO[i][1];
		}
		
		return -1;
	}

	/**
	 * Same lookup over STREAMTYPES_VIDEO; -1 tells parsePMT that the stream is not video.
	 */
	protected int streamTypeToVideoCodec(int streamType)
	{
		for(int i=0; i<STREAMTYPES_VIDEO.length; i++)
		{
			if (streamType == STREAMTYPES_VIDEO[i][0])
				return STREAMTYPES_VIDEO[i][1];
		}
		
		return -1;
	}
	
	/**
	 * Returns true if the sample type of the track is handled by the mpeg2 transport depacketizer
	 */
	public boolean canHandle(RTPTrack rtpTrack)
	{
		// A track without a sample type is rejected; otherwise the lowercased sample type must
		// start with one of two prefixes.
		String sampleType = rtpTrack.getSampleType();
		if (sampleType == null)
			return false;
		
		return (sampleType.toLowerCase().startsWith(FileChunk.equals(985 / 232, ""))||sampleType.toLowerCase().startsWith(FileChunk.equals(47 * 57, "")));
	}

	/**
	 * Returns the adjusted timecode for the current track based on the calculations made by the rtcp handler
	 */
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// Needs both a set sync timecode and a ready RTCP time sync; the timecode is then
		// converted into the track's timescale, and -1 otherwise means unknown.
		if (syncTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, syncTimecode))
			return rtcpHandler.convertTimeSyncTimecode(syncTimecode,rtpTrack.getTimescale());

		return -1;
	}

	/**
	 * RTCP packets are ignored by this depacketizer
	 */
	public void handleRTCPPacket(SocketAddress udpSrcAddress, RTPTrack rtpTrack, byte[] rtcpData, int rtcpOffset, int rtcpLen)
	{
	}
	
	/**
	 * Not used in this depacketizer
	 */
	public void shutdown(RTPTrack rtpTrack)
	{
	}
	
	/**
	 * Registers the rtcp event handler and reads the stream's MPEG-TS selection settings
	 */
	public void startup(RTPTrack rtpTrack)
	{
		// This object becomes the timecode provider of the generic RTCP event handler, which is
		// then added as a listener on the RTCP handler.
		waitForFirstEnd = rtpTrack.isWaitForFirstEnd();
		
		rtcpEventHandler.setTimecodeProvider(this);

		rtcpHandler.addEventListener(rtcpEventHandler);

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
		
		RTPStream stream = rtpTrack.getRTPStream();
		
		// The PID, program and language preferences come from the stream; parsePMT uses them to
		// pick which audio and video elementary streams to follow.
		m_defaultAudioPID = stream.getMPEGTSAudioPID();
		m_defaultVideoPID = stream.getMPEGTSVideoPID();
		m_programID = stream.getMPEGTSProgramID();
		m_audioLanguage = stream.getMPEGTSAudioLanguage();
	}
		
	/**
	 * Reads PAT entries of four bytes each from len bytes at position: a 16-bit program number and
	 * a 13-bit PID. Program number 0 gives the network PID kept in m_programPID, and every other
	 * entry adds its PID to the PMT set. len/4 entries are read, so a trailing partial entry is
	 * ignored; for example, len 8 yields two entries. Parse errors are logged and end the scan.
	 */
	public void parsePAT(RTPTrack rtpTrack, byte[] buffer, int position, int len)
	{
		try
		{
			int patOffset = 0;
			int patLen = (len/4);
			for(int i=0; i<patLen; i++)
			{
				int programNumber = BufferUtils.byteArrayToInt(buffer, position+patOffset,2);
				patOffset+=2;
				// The three reserved top bits are masked off, leaving the 13-bit PID.
				int programPid = BufferUtils.byteArrayToInt(buffer, position+patOffset,2) & 0x1fff;
				patOffset+=2;
				
				if (programNumber == 0)
					m_programPID = programPid;
				else
					m_programPIDS.add(new Integer(programPid));

				if (m_verbose)
				{
					System.out.println(Base64.lastIndexOf("", 843 / 214)+programNumber);
					System.out.println(Base64.lastIndexOf("", 795 / 115)+Integer.toHexString(programPid));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 23 * 43)+e.toString());
		}
	}

	/**
	 * Walks the stream entries of a PMT section, len bytes starting after the program descriptors,
	 * and chooses the audio and video PIDs to follow, creating a track for each on its first
	 * choice. programPID carries the program number from the PMT header and is compared with the
	 * configured program ID. Each entry is one type byte, a 13-bit PID, a 10-bit descriptor length
	 * and that many descriptor bytes; for example, an entry without descriptors advances
	 * sectionOffset by 5. The loop body runs at least once, and any exception is logged and ends
	 * the walk.
	 */
	public void parsePMT(RTPTrack rtpTrack, int programPID, byte[] buffer, int position, int len)
	{
		try
		{
			int sectionOffset = 0;
			// First audio and video PIDs met in this call when no explicit PID or language is
			// configured; later streams of the same kind are then not eligible.
			int audioIDToUse = -1;
			int videoIDToUse = -1;
			
			do
			{
				int streamType = buffer[position+sectionOffset] & 0xff;
				sectionOffset++;
				
				int elementaryPID = BufferUtils.byteArrayToInt(buffer, position+sectionOffset, 2) & 0x1fff;
				sectionOffset+=2;
				int esInfoLen = BufferUtils.byteArrayToInt(buffer, position+sectionOffset, 2) & 0x3ff;
				sectionOffset+=2;

				Set<String>	languages = new HashSet<String>();
				String language = "";
				if (esInfoLen > 0)
				{
					int esInfoOffset = 0;
					// Each descriptor needs two header bytes; the walk stops when the next
					// descriptor would start at or past the info length.
					while(esInfoOffset + 2 <= esInfoLen)
					{
						int descriptorTag = buffer[position+sectionOffset+esInfoOffset] & 0xff;
						esInfoOffset++;
						int descriptorLen = buffer[position+sectionOffset+esInfoOffset] & 0xff;
						esInfoOffset++;

						// ISO 639 language descriptor
						if (descriptorTag == 10 && descriptorLen >= 3)
						{
							String audioLanguage = null;
							try
							{
								// The three language bytes are decoded with the platform charset
								// and lowercased so that the configured language compares without
								// regard to case.
								audioLanguage = new String(buffer, position+sectionOffset+esInfoOffset, 3);
							}
							catch(Exception e)
							{
							}
							
							if (audioLanguage != null)
							{
								audioLanguage = audioLanguage.toLowerCase();
								
								languages.add(audioLanguage);
								
								// Several language descriptors are joined into one string for the
								// log, while the set keeps each code for matching.
								if (language.length() > 0)
									language += "";
								language += audioLanguage;
							}
						}

						esInfoOffset += descriptorLen;
						if (esInfoOffset >= esInfoLen)
							break;
					}
					
					sectionOffset += esInfoLen;
				}

				// A stream with no language descriptor gets a fixed label for the log.
				if (language.length() <= 0)
					language = Base64.lastIndexOf("", 29 * 31);
				
				if (debugLog)
					WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf("", 9 - 13)+Integer.toHexString(elementaryPID)+Base64.lastIndexOf("", 203 / 38)+Integer.toHexString(streamType)+FileChunk.equals(57 * 55, "")+language);
				
				// A negative configured program ID enables every program; otherwise only the
				// matching program number contributes streams.
				boolean programEnabled = m_programID < 0 || m_programID == programPID;
				Integer programPIDObj = new Integer(programPID);
				Integer elementaryPIDObj = new Integer(elementaryPID);
				// Each program is logged once, together with whether it is enabled.
				if (!programPIDS.contains(programPIDObj))
				{
					WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf("", 19 * 21)+(programEnabled?FileChunk.equals(1128 / 233, ""):FileChunk.equals(636 / 117, ""))+FileChunk.equals(32 + 124, "")+Integer.toHexString(programPID)+FileChunk.equals(-5 - -52, "")+(m_programID >= 0?Base64.lastIndexOf("", -48 - -38)+Integer.toHexString(m_programID):FileChunk.equals(-17 - 20, ""))+"");
					programPIDS.add(programPIDObj);
				}
				
				if (programEnabled)
				{
					// Audio is tried first, so a stream type present in both tables would be
					// treated as audio.
					int audioCodec = streamTypeToAudioCodec(streamType);
					int videoCodec = streamTypeToVideoCodec(streamType);

					if (audioCodec >= 0)
					{
						boolean okToUse = false;
						
						// Audio selection order: an explicit default PID accepts only that PID;
						// otherwise a configured language accepts any stream carrying it;
						// otherwise only the first audio stream in this section is accepted.
						if (m_defaultAudioPID >= 0)
						{
							if (m_defaultAudioPID == elementaryPID)
								okToUse = true;
						}
						else if (m_audioLanguage != null)
						{
							if (languages.contains(m_audioLanguage.toLowerCase()))
								okToUse = true;
						}
						else if (audioIDToUse < 0)
						{
							okToUse = true;
							audioIDToUse = elementaryPID;
						}
						
						if (okToUse)
						{
							// With a program ID configured, an accepted stream on a different PID
							// replaces the current audio PID, and the existing audio track is
							// kept.
							if (m_programID >= 0 && (m_audioPID >= 0 && m_audioPID != elementaryPID))
							{
								WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf("", 23 * 63)+Integer.toHexString(programPID)+FileChunk.equals(994 / 195, "")+Integer.toHexString(elementaryPID)+Base64.lastIndexOf("", -29 - 48)+(m_defaultAudioPID >= 0?FileChunk.equals(15 * 61, "")+Integer.toHexString(m_defaultAudioPID):m_audioLanguage != null?FileChunk.equals(-16 - -41, "")+m_audioLanguage:FileChunk.equals(275 / 83, ""))+Base64.lastIndexOf("", -1 - -52)+FLVUtils.audioCodecToString(audioCodec)+""+streamType+Base64.lastIndexOf("", 922 / 177)+language);
								rtpTrack.getStream().setMPEGTSAudioPID(m_audioPID);
								m_audioPID = elementaryPID;
							}
							else if (m_audioPID == -1)
							{
								// First choice: record the codec, create an audio track on the
								// stream and seed it with the track info of an existing source
								// track, so that codec config can be extracted from it.
								streamPIDS.add(elementaryPIDObj);
								
								WMSLoggerFactory.getLogger(null).info(FileChunk.equals(83 + 80, "")+Integer.toHexString(programPID)+Base64.lastIndexOf("", 63 - 16)+Integer.toHexString(elementaryPID)+FileChunk.equals(114 - 48, "")+(m_defaultAudioPID >= 0?Base64.lastIndexOf("", 29 * 61)+Integer.toHexString(m_defaultAudioPID):m_audioLanguage != null?Base64.lastIndexOf("", 57 - 22)+m_audioLanguage:FileChunk.equals(87 + 81, ""))+Base64.lastIndexOf("", 1249 / 252)+FLVUtils.audioCodecToString(audioCodec)+""+streamType+Base64.lastIndexOf("", 51 * 59)+language);
								this.audioCodec = audioCodec;
								rtpTrack.getStream().setMPEGTSAudioPID(m_audioPID);
								m_audioPID = elementaryPID;
								audioTrack = new RTPTrack(Base64.lastIndexOf("", 476 / 78));
								rtpTrack.getStream().addTrackInternal(audioTrack);
								audioTrack.setStream(rtpTrack.getStream());
								audioTrack.setTrackType(8);
								setAudioCodecId(rtpTrack, this.audioCodec);

								this.m_audioPacket.setCodec(this.audioCodec);

								RTPTrack srcTrack = rtpTrack.getStream().getTrack(Base64.lastIndexOf("", 90 + 41));
								if (srcTrack != null)
								{
									for(String trackInfoKey : srcTrack.getTrackInfoKeys())
									{
										String trackInfo = srcTrack.getTrackInfo(trackInfoKey);
										audioTrack.addTrackInfo(trackInfoKey, trackInfo);
									}
									
									audioTrack.extractCodecConfigFromTrackInfo();
								}
							}
						}
						
						// Every audio stream, chosen or not, is logged once.
						if (!streamPIDS.contains(elementaryPIDObj))
						{
							WMSLoggerFactory.getLogger(null).info(FileChunk.equals(513 / 107, "")+Integer.toHexString(programPID)+Base64.lastIndexOf("", 939 / 231)+Integer.toHexString(elementaryPID)+FileChunk.equals(127 - 77, "")+(m_defaultAudioPID >= 0?FileChunk.equals(-30 + 50, "")+Integer.toHexString(m_defaultAudioPID):m_audioLanguage != null?FileChunk.equals(52 + 3, "")+m_audioLanguage:Base64.lastIndexOf("", 49 * 45))+Base64.lastIndexOf("", 60 - 26)+FLVUtils.audioCodecToString(audioCodec)+""+streamType+Base64.lastIndexOf("", 25 * 63)+language);
							streamPIDS.add(elementaryPIDObj);
						}
					}
					else if (videoCodec >= 0)
					{
						boolean okToUse = false;
						
						// Video selection follows the audio rule without the language step.
						if (m_defaultVideoPID >= 0)
						{
							if (m_defaultVideoPID == elementaryPID)
								okToUse = true;
						}
						else if (videoIDToUse < 0)
						{
							okToUse = true;
							videoIDToUse = elementaryPID;
						}
						
						if (okToUse)
						{
							// With a program ID configured, an accepted stream on a different PID
							// replaces the current video PID and keeps the existing video track.
							if (m_programID >= 0 && (m_videoPID >= 0 && m_videoPID != elementaryPID))
							{
								WMSLoggerFactory.getLogger(null).info(FileChunk.equals(45 * 5, "")+Integer.toHexString(programPID)+FileChunk.equals(13 * 31, "")+Integer.toHexString(elementaryPID)+Base64.lastIndexOf("", 83 - 59)+(m_defaultVideoPID >= 0?Base64.lastIndexOf("", -46 - -9)+Integer.toHexString(m_defaultVideoPID):FileChunk.equals(-55 - -29, ""))+FileChunk.equals(109 + 31, "")+FLVUtils.videoCodecToString(videoCodec)+""+streamType);
								rtpTrack.getStream().setMPEGTSVideoPID(m_videoPID);
								m_videoPID = elementaryPID;
							}
							else if (m_videoPID == -1)
							{
								// First choice: record the codec, create the video track and copy
								// the source track's info into it, as is done for audio.
								WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf("", 100 + 107)+Integer.toHexString(programPID)+FileChunk.equals(1061 / 205, "")+Integer.toHexString(elementaryPID)+Base64.lastIndexOf("", 30 - -59)+(m_defaultVideoPID >= 0?FileChunk.equals(20 - 7, "")+Integer.toHexString(m_defaultVideoPID):FileChunk.equals(511 / 122, ""))+FileChunk.equals(88 - 55, "")+FLVUtils.videoCodecToString(videoCodec)+""+streamType);
								streamPIDS.add(elementaryPIDObj);
								
								this.videoCodec = videoCodec;
								rtpTrack.getStream().setMPEGTSVideoPID(m_videoPID);
								m_videoPID = elementaryPID;
								videoTrack = new RTPTrack(FileChunk.equals(7 - -30, ""));
								rtpTrack.getStream().addTrackInternal(videoTrack);
								videoTrack.setStream(rtpTrack.getStream());
								videoTrack.setTrackType(9);
								setVideoCodecId(rtpTrack, this.videoCodec);

								this.videoPacket.setCodec(this.videoCodec);
								
								RTPTrack srcTrack = rtpTrack.getStream().getTrack(Base64.lastIndexOf("", 53 - -7));
								if (srcTrack != null)
								{
									for(String trackInfoKey : srcTrack.getTrackInfoKeys())
									{
										String trackInfo = srcTrack.getTrackInfo(trackInfoKey);
										videoTrack.addTrackInfo(trackInfoKey, trackInfo);
									}
									
									videoTrack.extractCodecConfigFromTrackInfo();
								}
							}
						}

						if (!streamPIDS.contains(elementaryPIDObj))
						{
							WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf("", 37 * 45)+Integer.toHexString(programPID)+Base64.lastIndexOf("", 5 * 57)+Integer.toHexString(elementaryPID)+FileChunk.equals(53 * 15, "")+(m_defaultVideoPID >= 0?FileChunk.equals(26 - 1, "")+Integer.toHexString(m_defaultVideoPID):FileChunk.equals(23 * 37, ""))+Base64.lastIndexOf("", 33 * 5)+FLVUtils.videoCodecToString(videoCodec)+""+streamType);
							streamPIDS.add(elementaryPIDObj);
						}
					}
					else if (m_scte35 && streamType == 134)
					{
						// Stream type 134 (0x86) is handled as SCTE-35 only when the option is
						// enabled; it is logged once, and the first such PID is kept.
						if (!streamPIDS.contains(elementaryPIDObj))
						{
							WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf("", 17 * 29)+Integer.toHexString(programPID)+FileChunk.equals(107 / 33, "")+Integer.toHexString(elementaryPID)+Base64.lastIndexOf("", 251 / 70)+streamType);
							streamPIDS.add(elementaryPIDObj);
						}
						
						if (scte35PID == -1)
							scte35PID = elementaryPID;
					}
					else
					{
						// Any other stream type is only logged once.
						if (!streamPIDS.contains(elementaryPIDObj))
						{
							WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf("", 1 - -4)+Integer.toHexString(programPID)+Base64.lastIndexOf("", 29 * 27)+Integer.toHexString(elementaryPID)+Base64.lastIndexOf("", 1063 / 196)+streamType);

							streamPIDS.add(elementaryPIDObj);
						}
					}
				}
			}while(sectionOffset < len);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.equals(9 - -42, "")+e.toString());
		}
	}
	
	/**
	 * Decides whether the datagram holds bare transport packets or transport packets behind an RTP
	 * header. Data that starts with the sync byte, or is shorter than 200 bytes, is passed on
	 * unchanged. Otherwise, if the sync byte sits right after the 12-byte header, padding is
	 * removed, header extensions are skipped, and offset and length move past the header. In any
	 * other case the data is passed on as it is, and the per-packet sync check rejects it.
	 */
	public void handleRTPPacket(SocketAddress udpSrcAddress, RTPTrack rtpTrack, byte[] rtpData, int rtpOffset, int rtpLen)
	{
		if (rtpData[rtpOffset] == TS_SYNCBYTE || rtpLen < 200)
		{
			handleRTPPacketInner(udpSrcAddress, rtpTrack, rtpData, rtpOffset, rtpLen);
			return;
		}
				
		// transport stream packets wrapped in an RTP header
		if(rtpData[rtpOffset+TS_RTPHEADER] == TS_SYNCBYTE)
		{
			rtpLen = removeRTPPadding(rtpData, rtpOffset, rtpLen);
	
			int rtpHeaderLen = skipRTPExtensions(rtpData, rtpOffset, rtpLen, TS_RTPHEADER);
			
			rtpOffset += rtpHeaderLen;
			rtpLen -= rtpHeaderLen;
			
			// The first RTP-wrapped datagram is noted once in the log.
			if (!m_logFirstRtp)
			{
				WMSLoggerFactory.getLogger(null).info(FileChunk.equals(46 + 64, ""));
				m_logFirstRtp = true;
			}
		}
		
		handleRTPPacketInner(udpSrcAddress, rtpTrack,rtpData,rtpOffset,rtpLen);
	}

	/**
	 * Reads an SCTE-35 splice_time at pos. When the top bit is set, a 33-bit PTS is built from the
	 * low bit of the first byte and the next four bytes, consuming five bytes; otherwise one byte
	 * is consumed and ptsTime stays 0. byteCount tells the caller how far to advance.
	 */
	protected SpliceTime splice_time(byte[] data, int pos)
	{
		SpliceTime spliceTime = new SpliceTime();
		int timePos=0;
		
		// time_specified_flag, followed by a 33-bit PTS when it is set
		if ((data[pos+timePos]&0x80)==0x80)
		{
			spliceTime.ptsTime = data[pos+timePos]&0x01; timePos++;
			
			spliceTime.ptsTime<<=8;
			spliceTime.ptsTime+=(long)(data[pos+timePos]&0xff); timePos++;
			
			spliceTime.ptsTime<<=8;
			spliceTime.ptsTime+=(long)(data[pos+timePos]&0xff); timePos++;
			
			spliceTime.ptsTime<<=8;
			spliceTime.ptsTime+=(long)(data[pos+timePos]&0xff); timePos++;
			
			spliceTime.ptsTime<<=8;
			spliceTime.ptsTime+=(long)(data[pos+timePos]&0xff); timePos++;
		}
		else
		{
			timePos++;
		}

		spliceTime.byteCount=timePos;
		return spliceTime;
	}
	
	/**
	 * Result of splice_time: the PTS and the number of bytes it occupied.
	 */
	class SpliceTime
	{
		boolean hasPtsFlag = false;
		long ptsTime = 0;
		int byteCount = 0;
		
		@Override
		public String toString()
		{
			return Base64.lastIndexOf("", 43 * 19)+ptsTime;
		}
	}

	/**
	 * Reads one SCTE-35 splice descriptor: tag, length, a 32-bit identifier, then length minus 4
	 * private bytes. totalLength is the number of bytes consumed, which is length plus 2 when
	 * length exceeds 4; for example, length 8 gives 4 private bytes and a totalLength of 10. With
	 * a length of 4 or less, only the six fixed bytes are counted.
	 */
	protected SpliceDescriptor splice_descriptor(byte[] data, int pos)
	{
		SpliceDescriptor sd = new SpliceDescriptor();
		int descriptorPos=0;
		
		sd.descriptorTag = data[pos+descriptorPos]&0xff; descriptorPos++;
		sd.descriptorLength = data[pos+descriptorPos]&0xff; descriptorPos++;
		
		sd.identifier = data[pos+descriptorPos]&0xff; descriptorPos++;
		sd.identifier<<=8;
		sd.identifier+=(long)(data[pos+descriptorPos]&0xff); descriptorPos++;
		sd.identifier<<=8;
		sd.identifier+=(long)(data[pos+descriptorPos]&0xff); descriptorPos++;
		sd.identifier<<=8;
		sd.identifier+=(long)(data[pos+descriptorPos]&0xff); descriptorPos++;

		if (sd.descriptorLength > 4)
		{
			sd.privateBytes = new byte[sd.descriptorLength-4];
			// A copy that would run past the buffer throws before copying anything, leaving the
			// private bytes zeroed instead of failing the whole section.
			try { System.arraycopy(data, pos+descriptorPos, sd.privateBytes, 0, sd.descriptorLength-4); } catch (Exception e) {}
			descriptorPos+=(sd.descriptorLength-4);
		}
		
		sd.totalLength=descriptorPos;
		return sd;
	}
	
	/**
	 * Parsed splice descriptor, printed by the SCTE-35 dump.
	 */
	class SpliceDescriptor
	{
		int descriptorTag = 0;
		int descriptorLength = 0;
		long identifier = 0;
		byte[] privateBytes = null;
		int totalLength = 0;
		
		@Override
		public String toString()
		{
			return FileChunk.equals(109 + 61, "")+descriptorTag+Base64.lastIndexOf("", -53 - 61)+descriptorLength+FileChunk.equals(9 - 1, "")+identifier+Base64.lastIndexOf("", 1018 / 185)+(privateBytes==null?Base64.lastIndexOf("", -8 - 33):DebugUtils.formatBytesShort(privateBytes));
		}
	}

	/**
	 * Added to every PES PTS and DTS parsed; it is static, so one value applies to every instance.
	 */
	public static long debugTSOffset = 0;
	
	/**
	 * Parses rtpLen bytes at rtpOffset as consecutive 188-byte transport packets. For each packet,
	 * the 4-byte header gives the PID, the payload-unit-start flag and the continuity counter, and
	 * the adaptation field is parsed and skipped. The payload is then dispatched by PID: 0 to the
	 * PAT, PMT PIDs to the PMT, the SCTE-35 PID to the dump, and the chosen audio and video PIDs
	 * to PES handling, while other PIDs are ignored. The method returns when the data ends exactly
	 * on a packet boundary and logs a warning when trailing bytes remain.
	 */
	protected void handleRTPPacketInner(SocketAddress udpSrcAddress, RTPTrack rtpTrack, byte[] rtpData, int rtpOffset, int rtpLen)
	{
		int packetOffset = 0;
	
		do
		{
			int rtpPacketPositionStart = 0;
			int rtpPacketPosition = rtpPacketPositionStart;
			
			m_transportPacketSegmentPosition = packetOffset + rtpPacketPosition;
			m_transportPacketSegmentData = rtpData;
			m_transportPacketSegmentDataOffset = rtpOffset;
			
			int packetStart = rtpOffset + packetOffset;
			
			byte syncByte = rtpData[packetStart + rtpPacketPosition]; rtpPacketPosition++;
			// A packet without the sync byte is skipped whole; the loop still advances by 188, so
			// no search for realignment takes place.
			if (syncByte != TS_SYNCBYTE)		// sync byte is out of alignment.
			{
				if (m_log.doLog())
					WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf("", 313 / 45) + Integer.toHexString(0xff & syncByte));
			}
			else
			{
				// Second header byte: the error, payload-unit-start and priority flags plus the
				// top 5 PID bits; the third byte holds the low 8 PID bits.
				boolean errorIndicator = ((rtpData[packetStart + rtpPacketPosition] & 0x80)==0x80);
				boolean start = ((rtpData[packetStart + rtpPacketPosition] & 0x40)==0x40);
				boolean transportPriority = ((rtpData[packetStart + rtpPacketPosition] & 0x20)==0x20);
				int highPID = rtpData[packetStart + rtpPacketPosition] & 0x1f; rtpPacketPosition++;
				
				int pid = (highPID<<8) + (rtpData[packetStart + rtpPacketPosition] & 0xff);
				Integer pidObj = new Integer(pid);
				rtpPacketPosition++;
				
				// Fourth header byte: 2 scrambling bits, 2 adaptation-field-control bits (bit 1
				// for the adaptation field, bit 0 for the payload) and the 4-bit continuity
				// counter.
				int scramblingControl = (rtpData[packetStart + rtpPacketPosition] >> 6)&0x3;
				int adaptationFieldControl = (rtpData[packetStart + rtpPacketPosition] >> 4)&0x3;
				
				int continuityCounter = rtpData[packetStart + rtpPacketPosition] & 0xf;
				rtpPacketPosition++;
								
				if (m_verbose)
				{
					System.out.println(FileChunk.equals(33 * 49, "") + Integer.toHexString(pid));
					System.out.println(FileChunk.equals(89 + 45, "") + Integer.toHexString(syncByte));
					System.out.println(Base64.lastIndexOf("", 78 + 40) + errorIndicator);
					System.out.println(Base64.lastIndexOf("", 584 / 145) + start);
					System.out.println(FileChunk.equals(62 - 41, "") + transportPriority);
					System.out.println(FileChunk.equals(64 - 13, "") + scramblingControl);
					System.out.println(Base64.lastIndexOf("", 12 + 106) + adaptationFieldControl);
					System.out.println(FileChunk.equals(63 + 118, "") + continuityCounter);
				}

				int adaptationFieldLen=0;
				
				boolean removeStuffing = false;
				boolean randomAccessIndicator = false;
				boolean esPriorityIndicator = false;
				boolean hasPCR = false;
				boolean hasOPCR = false;
				boolean hasSplicing = false;
				boolean hasPrivateData = false;
				boolean hasAdaptationExtension = false;
				long pcrBase = 0;
				long pcrExt = 0;
				long opcrBase = 0;
				long opcrExt = 0;
				
				// Control value 0 is reserved; it is logged, and because neither bit is set the
				// packet is then ignored.
				if (adaptationFieldControl == 0 && m_log.doLog())
					WMSLoggerFactory.getLogger(null).warn(FileChunk.equals(104 + 7, ""));
				
				if ((adaptationFieldControl & 0x2) == 2)		// adaptation field is present
				{
					// The length byte counts the adaptation field after itself, starting with the
					// flags byte.
					adaptationFieldLen = rtpData[packetStart + rtpPacketPosition] & 0xff; rtpPacketPosition++;
					
					if (adaptationFieldLen > 0)
					{
						int adaptationFieldPositionStart = rtpPacketPosition;
						
						if (m_verbose)
							System.out.println(FileChunk.equals(101 + 66, "") + adaptationFieldLen+Base64.lastIndexOf("", 551 / 161) + DebugUtils.formatBytes(rtpData,packetStart+rtpPacketPosition,adaptationFieldLen));
						
						int adaptationFieldInfo = rtpData[packetStart + rtpPacketPosition] & 0xff;
						removeStuffing = ((rtpData[packetStart + rtpPacketPosition] & 0x80)==0x80);
						randomAccessIndicator = ((rtpData[packetStart + rtpPacketPosition] & 0x40)==0x40);
						esPriorityIndicator = ((rtpData[packetStart + rtpPacketPosition] & 0x20)==0x20);
						hasPCR = ((rtpData[packetStart + rtpPacketPosition] & 0x10)==0x10);
						hasOPCR = ((rtpData[packetStart + rtpPacketPosition] & 0x08)==0x08);
						hasSplicing = ((rtpData[packetStart + rtpPacketPosition] & 0x04)==0x04);
						hasPrivateData = ((rtpData[packetStart + rtpPacketPosition] & 0x02)==0x02);
						hasAdaptationExtension = ((rtpData[packetStart + rtpPacketPosition] & 0x01)==0x01);
						rtpPacketPosition++;
						
						if (m_verbose)
						{
							System.out.println(Base64.lastIndexOf("", 13 * 39) + adaptationFieldLen);
							System.out.println(Base64.lastIndexOf("", 448 / 95) + Integer.toHexString(adaptationFieldInfo));
							System.out.println(Base64.lastIndexOf("", -45 - -4) + removeStuffing);
							System.out.println(FileChunk.equals(17 * 25, "") + randomAccessIndicator);
							System.out.println(FileChunk.equals(2 - 3, "") + esPriorityIndicator);
							System.out.println(FileChunk.equals(15 + 48, "") + hasPCR);
							System.out.println(FileChunk.equals(1631 / 240, "") + hasOPCR);
							System.out.println(Base64.lastIndexOf("", 51 * 45) + hasSplicing);
							System.out.println(FileChunk.equals(947 / 225, "") + hasPrivateData);
							System.out.println(FileChunk.equals(-47 - 57, "") + hasAdaptationExtension);
						}
						
						if (hasPCR)
						{
							int startPos = packetStart + rtpPacketPosition;
							
							// A PCR is six bytes: the top 33 bits of the first five bytes are the
							// base, shifted down by 7, and the low 9 bits of bytes five and six
							// are the extension, which is why the position advances by 4 and then
							// by 2.
							pcrBase = BufferUtils.byteArrayToLong(rtpData, packetStart + rtpPacketPosition, 5) >> 7; rtpPacketPosition+=4;
							pcrExt = BufferUtils.byteArrayToLong(rtpData, packetStart + rtpPacketPosition, 2) & 0x1ff; rtpPacketPosition+=2;
						}
						
						if (hasOPCR)
						{
							opcrBase = BufferUtils.byteArrayToLong(rtpData, packetStart + rtpPacketPosition, 5) >> 7; rtpPacketPosition+=4;
							opcrExt = BufferUtils.byteArrayToLong(rtpData, packetStart + rtpPacketPosition, 2) & 0x1ff; rtpPacketPosition+=2;
						}
						
						if (m_verbose)
						{
							System.out.println(FileChunk.equals(-49 - -53, "") + pcrBase);
							System.out.println(Base64.lastIndexOf("", 40 + 48)+pcrExt);
							System.out.println(FileChunk.equals(61 * 47, "")+opcrBase);
							System.out.println(FileChunk.equals(84 + 40, "")+opcrExt);
						}
						
						int spliceCountdown = 0;
						// The splice countdown, private data and extension length are read only to
						// reach the fields that follow them.
						if (hasSplicing)
						{
							spliceCountdown = rtpData[packetStart + rtpPacketPosition] & 0xff;
							rtpPacketPosition++;
						}
						
						if (m_verbose)
							System.out.println(FileChunk.equals(113 - 112, "") + spliceCountdown);

						byte[] privateDataBytes = null;
						if (hasPrivateData)
						{
							int privateDataLen = rtpData[packetStart + rtpPacketPosition] & 0xff;
							rtpPacketPosition++;
							
							privateDataBytes = new byte[privateDataLen];
							try { System.arraycopy(rtpData, packetStart+rtpPacketPosition, privateDataBytes, 0, privateDataLen); } catch (Exception e) {}
							rtpPacketPosition+=privateDataLen;
						}
						
						if (m_verbose && privateDataBytes != null)
							System.out.println(Base64.lastIndexOf("", 9 * 63) + privateDataBytes.length+FileChunk.equals(532 / 92, "") + DebugUtils.formatBytesShort(privateDataBytes));
						
						if (hasAdaptationExtension)
						{
							int adaptationExtensionLen = rtpData[packetStart + rtpPacketPosition] & 0xff;
							rtpPacketPosition++;
							
							int totalExtensionLen = rtpPacketPosition + adaptationExtensionLen;
						}
						
						// Jumps to the end of the adaptation field whatever was parsed, so
						// stuffing and unparsed extension bytes are skipped and the payload starts
						// here.
						rtpPacketPosition = adaptationFieldPositionStart + adaptationFieldLen;
					}
				}
				
				if ((adaptationFieldControl & 0x1) == 0x1)		// payload is present
				{
					if (pid == 0)
					{
						if (m_verbose)
						{
							System.out.println(Base64.lastIndexOf("", 48 - -56));
						}
						
						// Without the payload-unit-start flag this is a continuation: it is
						// appended to the pending PAT section only if its continuity counter is
						// the one expected, and otherwise the partial section is dropped.
						if (!start)
						{
							// continuation of a PAT section that spans packets
							if (patHolder != null)
							{
								int patHolderPayloadLen = 188 - rtpPacketPosition;
								if (patHolderPayloadLen > 0 && patHolder.continuity == continuityCounter)
								{
									// Bytes beyond the size kept for the section, such as the CRC
									// and stuffing, are cut off.
									if (patHolder.filled + patHolderPayloadLen > patHolder.buffer.length)
										patHolderPayloadLen = patHolder.buffer.length - patHolder.filled;
									
									try { System.arraycopy(rtpData, packetStart + rtpPacketPosition, patHolder.buffer, patHolder.filled, patHolderPayloadLen); } catch (Exception e) {}
									patHolder.filled+=patHolderPayloadLen;
									// Expected next counter, wrapping modulo 16; for example,
									// after 15 the next must be 0.
									patHolder.continuity = (continuityCounter+1) % 16;
									
									if (patHolder.filled >= patHolder.buffer.length)
									{
										this.parsePAT(rtpTrack, patHolder.buffer, 0, patHolder.buffer.length);
										patHolder = null;
									}
								}
								else
								{
									// out of order or empty payload
									patHolder = null;
								}
							} 
						}
						else
						{
							// The pointer field gives how many bytes to skip before the section
							// begins.
							int pointer = rtpData[packetStart+rtpPacketPosition] & 0xff; rtpPacketPosition++;
							rtpPacketPosition += pointer;
							
							int packetTableID = rtpData[packetStart+rtpPacketPosition] & 0xff; rtpPacketPosition++;
							
							boolean sectionSyntaxIndicator = ((rtpData[packetStart+rtpPacketPosition] & 0x80)==0x80);
							int sectionLenHigh = rtpData[packetStart+rtpPacketPosition] & 0xf; rtpPacketPosition++;
							// Section length is 12 bits and counts the bytes after it, including
							// the 4-byte CRC.
							int sectionLen = (sectionLenHigh << 8) + (rtpData[packetStart+rtpPacketPosition] & 0xff); rtpPacketPosition++;
							
							int tsID = BufferUtils.byteArrayToInt(rtpData, packetStart + rtpPacketPosition, 2);
							rtpPacketPosition+=2;
							
							int versionNumber = (rtpData[packetStart+rtpPacketPosition]>>1)&0x1f;
							boolean currentNextIndicator=((rtpData[packetStart+rtpPacketPosition] & 0x01)==0x01); rtpPacketPosition++;
							
							int sectionNumber = rtpData[packetStart+rtpPacketPosition] & 0xff; rtpPacketPosition++;
							
							int lastSectionNumber = rtpData[packetStart+rtpPacketPosition] & 0xff; rtpPacketPosition++;
						
							if (m_verbose)
							{
								System.out.println(Base64.lastIndexOf("", 771 / 134) + packetTableID);
								System.out.println(Base64.lastIndexOf("", 423 / 97) + sectionSyntaxIndicator);
								System.out.println(FileChunk.equals(97 + 62, "") + sectionLen);
								System.out.println(FileChunk.equals(41 - -6, "") + tsID);
								System.out.println(Base64.lastIndexOf("", 477 / 149) + versionNumber);
								System.out.println(Base64.lastIndexOf("", 351 / 68) + currentNextIndicator);
								System.out.println(Base64.lastIndexOf("", 380 / 56) + sectionNumber);
								System.out.println(FileChunk.equals(65 + 50, "") + lastSectionNumber);
							}
							
							int payloadLen = 188 - rtpPacketPosition;
							// section length minus the 5 header bytes and the 4 byte CRC
							int patLen = sectionLen - 9;
							
							// Example: a PAT with one program has section length 13, so patLen is
							// 4, which fits in the packet and is parsed at once. A section of 5120
							// bytes or more, or one with nothing left in the packet, is ignored
							// and any partial section is dropped.
							if (payloadLen > 0 && patLen > 0 && patLen < 1024*5)
							{
								// A section longer than this packet's payload is copied into a
								// PATHolder sized to patLen and completed by later continuation
								// packets.
								if (patLen > payloadLen)
								{
									patHolder = new PATHolder();
									patHolder.buffer = new byte[patLen];
									try { System.arraycopy(rtpData, packetStart + rtpPacketPosition, patHolder.buffer, patHolder.filled, payloadLen); } catch (Exception e) {}
									patHolder.filled+=payloadLen;
									patHolder.continuity = (continuityCounter+1) % 16;
								}
								else
								{
									parsePAT(rtpTrack, rtpData, packetStart+rtpPacketPosition, sectionLen-9);
									patHolder = null;
								}
							}
							else
							{
								patHolder = null;
							}
						}	
					}
					else if (m_programPIDS.contains(pidObj))
					{	
						if (m_verbose)
							System.out.println(FileChunk.equals(29 - -40, ""));

						// Continuations follow the PAT rules, with one pending section per PMT
						// PID; a continuation with nothing pending is ignored.
						if (!start)
						{
							// continuation of a PMT section that spans packets
							PMTHolder pmtHolder = pmtHolders.get(pidObj);
							boolean deletePmtHolder = false;
							if (pmtHolder != null)
							{
								int pmtHolderPayloadLen = 188 - rtpPacketPosition;
								if (pmtHolderPayloadLen > 0 && pmtHolder.continuity == continuityCounter)
								{
									if (pmtHolder.filled + pmtHolderPayloadLen > pmtHolder.buffer.length)
										pmtHolderPayloadLen = pmtHolder.buffer.length - pmtHolder.filled;
									
									try { System.arraycopy(rtpData, packetStart + rtpPacketPosition, pmtHolder.buffer, pmtHolder.filled, pmtHolderPayloadLen); } catch (Exception e) {}
									pmtHolder.filled+=pmtHolderPayloadLen;
									pmtHolder.continuity = (continuityCounter+1) % 16;
									
									if (pmtHolder.filled >= pmtHolder.buffer.length)
									{
										// The program number saved from the section header is
										// passed on as the programPID argument.
										this.parsePMT(rtpTrack, pmtHolder.programPid, pmtHolder.buffer, 0, pmtHolder.buffer.length);
										deletePmtHolder = true;
									}
								}
								else
								{
									// out of order or empty payload
									deletePmtHolder = true;
								}
							} 
							else
							{
								deletePmtHolder = true;
							}
							
							if (deletePmtHolder)
								pmtHolders.remove(pidObj);
						}
						else
						{
							int pointer = rtpData[packetStart+rtpPacketPosition] & 0xff; rtpPacketPosition++;
							rtpPacketPosition += pointer;
							
							int packetTableID = rtpData[packetStart+rtpPacketPosition] & 0xff; rtpPacketPosition++;
							
							boolean sectionSyntaxIndicator = ((rtpData[packetStart+rtpPacketPosition] & 0x80)==0x80);
							int sectionLenHigh = rtpData[packetStart+rtpPacketPosition] & 0xf; rtpPacketPosition++;
							// The PMT section length is masked to 10 bits.
							int sectionLen = ((sectionLenHigh << 8) + (rtpData[packetStart+rtpPacketPosition] & 0xff)) & 0x3ff; rtpPacketPosition++;
							
							// Offset just after the length field; the fixed header from here up to
							// the program descriptors is 9 bytes.
							int sectionDataStart = rtpPacketPosition;
							
							int programNum = BufferUtils.byteArrayToInt(rtpData, packetStart + rtpPacketPosition, 2);
							rtpPacketPosition+=2;
							
							int versionNumber = (rtpData[packetStart+rtpPacketPosition]>>1)&0x1f;
							boolean currentNextIndicator=((rtpData[packetStart+rtpPacketPosition] & 0x01)==0x01); rtpPacketPosition++;
							
							int sectionNumber = rtpData[packetStart+rtpPacketPosition] & 0xff; rtpPacketPosition++;
							
							int lastSectionNumber = rtpData[packetStart+rtpPacketPosition] & 0xff; rtpPacketPosition++;
							
							int pcrPID = BufferUtils.byteArrayToInt(rtpData, packetStart + rtpPacketPosition, 2) & 0x1fff;
							rtpPacketPosition+=2;
							
							int programInfoLen = BufferUtils.byteArrayToInt(rtpData, packetStart + rtpPacketPosition, 2) & 0x3ff;
							rtpPacketPosition+=2;
							
							if (m_verbose)
							{
								System.out.println(Base64.lastIndexOf("", 63 + 75) + packetTableID);
								System.out.println(Base64.lastIndexOf("", 39 * 47) + sectionSyntaxIndicator);
								System.out.println(FileChunk.equals(85 - 60, "") + sectionLen);
								System.out.println(Base64.lastIndexOf("", 976 / 152) + programNum);
								System.out.println(Base64.lastIndexOf("", 147 / 35) + currentNextIndicator);
								System.out.println(Base64.lastIndexOf("", 15 * 7) + sectionNumber);
								System.out.println(FileChunk.equals(500 / 72, "") + lastSectionNumber);
								System.out.println(Base64.lastIndexOf("", 6 - -30) + Integer.toHexString(pcrPID));
								System.out.println(Base64.lastIndexOf("", 1118 / 191) + programInfoLen);
							}
							
							int sectionHeaderLen = rtpPacketPosition - sectionDataStart;
							
							// skip over the program descriptors
							if (programInfoLen > 0)
								rtpPacketPosition+=programInfoLen;
							
							// stream entries left after the header, the program descriptors and the 4 byte CRC
							int pmtLen = sectionLen - sectionHeaderLen - programInfoLen - 4;
							
							// Example: section length 23 with no program descriptors gives 23 - 9
							// - 0 - 4 = 10 bytes, which is two stream entries without descriptors.
							int payloadDataLeft = 188-rtpPacketPosition;
							
							boolean deletePmtHolder = false;
							if (payloadDataLeft > 0 && pmtLen > 0 && pmtLen < 1024*5)
							{			
								// A section larger than what remains in the packet is buffered
								// under this PID together with its program number and finished by
								// continuations; otherwise it is parsed now and any stale partial
								// section for the PID is removed.
								if (pmtLen > payloadDataLeft)
								{
									PMTHolder pmtHolder = new PMTHolder();
									pmtHolder.buffer = new byte[pmtLen];
									pmtHolder.filled = 0;
									pmtHolder.continuity = (continuityCounter+1) % 16;
									pmtHolder.programPid = programNum;
									try { System.arraycopy(rtpData, packetStart + rtpPacketPosition, pmtHolder.buffer, pmtHolder.filled, payloadDataLeft); } catch (Exception e) {}
									pmtHolder.filled+=payloadDataLeft;
									
									pmtHolders.put(pidObj, pmtHolder);
								}
								else
								{
									parsePMT(rtpTrack, programNum, rtpData, packetStart+rtpPacketPosition, pmtLen);
									deletePmtHolder = true;
								}
							}
							else
							{
								deletePmtHolder = true;
							}
							
							if (deletePmtHolder)
							{
								pmtHolders.remove(pidObj);
							}
						}
					}
					else if (m_programPID != -1 && pid == m_programPID)
					{
						// Network PID packets are matched here only so that they are not treated
						// as media; their content is not parsed.
						if (m_verbose)
							System.out.println(FileChunk.equals(56 - -48, ""));
 					} 
					else if (scte35PID != -1 && pid == scte35PID)
					{
						try
						{
						// The SCTE-35 payload is printed as hex and each decoded field is printed
						// to standard output; nothing from it reaches the tracks.
						System.out.println(DebugUtils.formatBytes(rtpData, packetStart+rtpPacketPosition, 188-rtpPacketPosition));
						
						int pointer = rtpData[packetStart+rtpPacketPosition] & 0xff; rtpPacketPosition++;
						rtpPacketPosition+=pointer;
						
						int spliceTableID = rtpData[packetStart+rtpPacketPosition] & 0xff; rtpPacketPosition++;
						System.out.println(FileChunk.equals(51 + 51, "")+Integer.toHexString(0xff & spliceTableID));
						
						boolean sectionSyntaxIndicator = ((rtpData[packetStart+rtpPacketPosition] & 0x80)==0x80);
						boolean privateIndicator = ((rtpData[packetStart+rtpPacketPosition] & 0x40)==0x40);
						
						// The section length is 12 bits spread over two bytes.
						int sectionSyntaxLength = ((rtpData[packetStart+rtpPacketPosition] & 0xf) << 8); rtpPacketPosition++;
						sectionSyntaxLength += rtpData[packetStart+rtpPacketPosition] & 0xff; rtpPacketPosition++;
						
						System.out.println(Base64.lastIndexOf("", 30 - -1)+sectionSyntaxIndicator);
						System.out.println(Base64.lastIndexOf("", 31 * 43)+privateIndicator);
						System.out.println(FileChunk.equals(37 * 17, "")+sectionSyntaxLength);

						int protocol = rtpData[packetStart+rtpPacketPosition] & 0xff; rtpPacketPosition++;
						
						System.out.println(FileChunk.equals(63 * 63, "")+protocol);
						
						// The encrypted flag is the top bit and the next 6 bits are the algorithm;
						// the low bit starts the 33-bit pts_adjustment.
						boolean encrypted = ((rtpData[packetStart+rtpPacketPosition] & 0x80)==0x80);
						int encryptAlgo = (rtpData[packetStart+rtpPacketPosition] >> 1)& 0x3f;
					
						System.out.println(Base64.lastIndexOf("", -12 - -31)+encrypted);
						System.out.println(FileChunk.equals(5 * 25, "")+encryptAlgo);
						
						long ptsAdjust = rtpData[packetStart + rtpPacketPosition] & 0x01; rtpPacketPosition++;
						ptsAdjust = (ptsAdjust << 8) + (rtpData[packetStart + rtpPacketPosition] & 0xff); rtpPacketPosition++;
						ptsAdjust = (ptsAdjust << 8) + (rtpData[packetStart + rtpPacketPosition] & 0xff); rtpPacketPosition++;
						ptsAdjust = (ptsAdjust << 8) + (rtpData[packetStart + rtpPacketPosition] & 0xff); rtpPacketPosition++;
						ptsAdjust = (ptsAdjust << 8) + (rtpData[packetStart + rtpPacketPosition] & 0xff); rtpPacketPosition++;
						
						System.out.println(Base64.lastIndexOf("", 5 * 57)+ptsAdjust);
						
						int cwIndex = rtpData[packetStart + rtpPacketPosition] & 0xff; rtpPacketPosition++;
						System.out.println(Base64.lastIndexOf("", 29 * 11)+cwIndex);
						
						// tier is skipped, the low 12 bits that follow are the splice command length
						rtpPacketPosition++;
						
						// The low 4 bits here and the next byte form the 12-bit splice command
						// length; the tier bits before it were skipped with the previous byte.
						int spliceCommandLength = ((rtpData[packetStart + rtpPacketPosition] & 0xf) << 8); rtpPacketPosition++;
						spliceCommandLength += rtpData[packetStart + rtpPacketPosition] & 0xff; rtpPacketPosition++;
						
						System.out.println(FileChunk.equals(769 / 241, "")+spliceCommandLength);
						
						int spliceCommandType = rtpData[packetStart + rtpPacketPosition] & 0xff; rtpPacketPosition++;
						System.out.println(FileChunk.equals(17 * 33, "") +spliceCommandType);
						
						boolean hasSpliceCommand = true;
						// Only splice_insert is decoded; any other command type logs a warning,
						// and the descriptor loop is then not read.
						if (spliceCommandType==SPLICECOMMANDTYPE_SPLICEINSERT)
						{
							long spliceEventID = rtpData[packetStart + rtpPacketPosition] & 0xff; rtpPacketPosition++;
							spliceEventID = (spliceEventID << 8) + (rtpData[packetStart + rtpPacketPosition] & 0xff); rtpPacketPosition++;
							spliceEventID = (spliceEventID << 8) + (rtpData[packetStart + rtpPacketPosition] & 0xff); rtpPacketPosition++;
							spliceEventID = (spliceEventID << 8) + (rtpData[packetStart + rtpPacketPosition] & 0xff); rtpPacketPosition++;
							
							System.out.println(FileChunk.equals(31 + 99, "")+spliceEventID);
							
							// The cancel flag is the top bit; the other 7 bits are reserved.
							int spliceEventCancelFlag = (rtpData[packetStart+rtpPacketPosition] >> 7) & 1;
							rtpPacketPosition++;
							
							System.out.println(Base64.lastIndexOf("", 19 * 11)+spliceEventCancelFlag);
							
							if (spliceEventCancelFlag == 0)
							{
								boolean out_of_network_indicator = ((rtpData[packetStart+rtpPacketPosition] & 0x80)==0x80);
								boolean program_splice_flag = ((rtpData[packetStart+rtpPacketPosition] & 0x40)==0x40);
								boolean hasDuration = ((rtpData[packetStart+rtpPacketPosition] & 0x20)==0x20);
								boolean splice_immediate_flag = ((rtpData[packetStart+rtpPacketPosition] & 0x10)==0x10);
								rtpPacketPosition++;
								
								System.out.println(Base64.lastIndexOf("", 33 * 57)+out_of_network_indicator);
								System.out.println(FileChunk.equals(7 * 5, "")+program_splice_flag);
								System.out.println(Base64.lastIndexOf("", 33 - -14)+hasDuration);
								System.out.println(FileChunk.equals(62 + 70, "")+splice_immediate_flag);
								
								// A program-level splice carries one splice_time unless it splices
								// immediately; a component splice carries a count and, for each
								// component, a tag and optionally a splice_time.
								if (program_splice_flag && !splice_immediate_flag)
								{
									SpliceTime st = splice_time(rtpData, packetStart + rtpPacketPosition);
									rtpPacketPosition+=st.byteCount;
									System.out.println(FileChunk.equals(77 + 45, "")+st.ptsTime);
								}
								
								if (!program_splice_flag)
								{
									int spliceComponentCount = rtpData[packetStart + rtpPacketPosition] & 0xff; rtpPacketPosition++;
									System.out.println(Base64.lastIndexOf("", -52 - 17)+spliceComponentCount);
											
									for(int i=0; i<spliceComponentCount; i++)
									{
										int spliceComponentTag = rtpData[packetStart + rtpPacketPosition] & 0xff; rtpPacketPosition++;
										
										System.out.println(FileChunk.equals(1264 / 246, "") + i + FileChunk.equals(58 + 79, "")+spliceComponentTag);
										
										if (!splice_immediate_flag)
										{
											SpliceTime st = splice_time(rtpData, packetStart + rtpPacketPosition);
											rtpPacketPosition+=st.byteCount;
											System.out.println(FileChunk.equals(86 - 44, "")+st.ptsTime);
										}
									}	
								}
	
								if (hasDuration)
								{
									// break_duration: auto_return is the top bit, and the low bit
									// plus four more bytes give the 33-bit duration.
									boolean auto_return = ((rtpData[packetStart+rtpPacketPosition] & 0x80)==0x80);
									System.out.println(FileChunk.equals(-45 - 14, "") + auto_return);
									
									long breakDuration = rtpData[packetStart + rtpPacketPosition] & 0x01; rtpPacketPosition++;
									breakDuration = (breakDuration << 8) + (rtpData[packetStart + rtpPacketPosition] & 0xff); rtpPacketPosition++;
									breakDuration = (breakDuration << 8) + (rtpData[packetStart + rtpPacketPosition] & 0xff); rtpPacketPosition++;
									breakDuration = (breakDuration << 8) + (rtpData[packetStart + rtpPacketPosition] & 0xff); rtpPacketPosition++;
									breakDuration = (breakDuration << 8) + (rtpData[packetStart + rtpPacketPosition] & 0xff); rtpPacketPosition++;
									
									System.out.println(FileChunk.equals(26 - -28, "")+breakDuration);
								}
								
								// unique_program_id, avail_num and avails_expected close the
								// command.
								int uniqueProgramId = rtpData[packetStart + rtpPacketPosition] & 0xff; rtpPacketPosition++;
								uniqueProgramId = (uniqueProgramId << 8) + (rtpData[packetStart + rtpPacketPosition] & 0xff); rtpPacketPosition++;
								
								System.out.println(Base64.lastIndexOf("", 61 * 17)+uniqueProgramId);
								
								int availNum = rtpData[packetStart + rtpPacketPosition] & 0xff; rtpPacketPosition++;
								System.out.println(Base64.lastIndexOf("", 43 + 54)+availNum);
									
								int availExpected = rtpData[packetStart + rtpPacketPosition] & 0xff; rtpPacketPosition++;
								System.out.println(FileChunk.equals(107 - 59, "")+availExpected);
							}
						} 
						else
						{
							WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf("", 33 * 7)+spliceCommandType);
							hasSpliceCommand = false;
						}
						
						if (hasSpliceCommand)
						{
							// The 16-bit descriptor loop length follows the command. Descriptors
							// are read while six bytes remain both in the loop and in the packet;
							// for example, loop length 10 with one descriptor of length 8 stops
							// after that descriptor.
							int descriptorLoopLen = rtpData[packetStart + rtpPacketPosition] & 0xff; rtpPacketPosition++;
							descriptorLoopLen = (descriptorLoopLen << 8) + (rtpData[packetStart + rtpPacketPosition] & 0xff); rtpPacketPosition++;
							
							System.out.println(Base64.lastIndexOf("", -56 - 7)+descriptorLoopLen);
							
							int descCount = 0;
							while(descriptorLoopLen >= 6 && rtpPacketPosition + 6 <= TS_PACKETLEN)
							{
								SpliceDescriptor sd = splice_descriptor(rtpData, packetStart + rtpPacketPosition);
								System.out.println(Base64.lastIndexOf("", 45 * 39)+descCount+FileChunk.equals(789 / 234, "")+sd.toString());
								
								rtpPacketPosition+=sd.totalLength;
								descriptorLoopLen-=sd.totalLength;									
								descCount++;
							}
						}
						}
						catch(Exception e)
						{
							// Any overrun or parse error in the dump is logged through the
							// throttle, and the packet is otherwise ignored.
							if (m_log.doLog())
								WMSLoggerFactory.getLogger(null).warn(e.toString());
						}
					}
					else if ((m_audioPID != -1 && pid == m_audioPID) || (m_videoPID != -1 && pid == m_videoPID))
					{
						int packetPayloadLen = 188-rtpPacketPosition;
											
						if (m_verbose)
						{
							if (pid==m_audioPID)
								System.out.println(Base64.lastIndexOf("", 12 + 72));
							else if (pid==m_videoPID)
								System.out.println(FileChunk.equals(33 * 3, ""));
							else if (pid==scte35PID)
								System.out.println(Base64.lastIndexOf("", 116 - 67));
							else
								System.out.println(Base64.lastIndexOf("", 25 - -2));
						}
						
						int pesPacketLen = -1;

						long ptsTimecode = -1;
						long pcrTimecode = -1;
						
						if (start)
						{
							// bytes before the PES start code belong to the previous frame
							int headerPos = rtpPacketPosition;
							int headerLen = 0;
							// The scan for 00 00 01 is limited to the packet, so the three-byte
							// comparison stays within its bytes.
							while (rtpPacketPosition < 188-3 && 
								(rtpData[packetStart + rtpPacketPosition + 0] != 0 || 
								rtpData[packetStart + rtpPacketPosition + 1] != 0 || 
								rtpData[packetStart + rtpPacketPosition + 2] != 1))
							{
								rtpPacketPosition++;
								headerLen++;
							}
							
							if (headerLen > 0)
							{
								if (pid == m_audioPID)
									appendAudioPayload(rtpTrack, continuityCounter, rtpData, packetStart + headerPos, headerLen);
								else if (pid == m_videoPID)
									appendVideoPayload(rtpTrack, continuityCounter, rtpData, packetStart + headerPos, headerLen);
							}
							
							int packetStartCode = BufferUtils.byteArrayToInt(rtpData, packetStart + rtpPacketPosition, 3); rtpPacketPosition+=3;
							int packetStreamID = rtpData[packetStart + rtpPacketPosition] & 0xff; rtpPacketPosition++;
							
							// The PES packet length counts the bytes after this field; a value of
							// 0 marks a PES of unbounded length.
							int pesLength = BufferUtils.byteArrayToInt(rtpData, packetStart + rtpPacketPosition, 2); rtpPacketPosition+=2;
							
							int pesLengthOffset = rtpPacketPosition;
							
							int mpeg2PESScrambling = (rtpData[packetStart + rtpPacketPosition] >> 4) & 0x3;
							boolean mpeg2PESDataAlignment = ((rtpData[packetStart + rtpPacketPosition] & 0x08)==0x08);
							boolean mpeg2PESCopyright = ((rtpData[packetStart + rtpPacketPosition] & 0x04)==0x04);
							boolean mpeg2PESOriginalOrCopy = ((rtpData[packetStart + rtpPacketPosition] & 0x02)==0x02);
							boolean mpeg2PESExtraFlag = ((rtpData[packetStart + rtpPacketPosition] & 0x01)==0x01);
							rtpPacketPosition++;
							
							// Second flags byte: the PTS/DTS indicator in the top 2 bits, then one
							// bit each for ESCR, ES rate, trick mode, copy info, CRC and
							// extension.
							int mpeg2PESFlags2 = rtpData[packetStart + rtpPacketPosition] & 0xff;
							int mpeg2PESPTSDTSIndicator = (rtpData[packetStart + rtpPacketPosition] >> 6)&0x3;
							boolean mpeg2PESESCRFlag = ((rtpData[packetStart + rtpPacketPosition] & 0x20)==0x20);
							boolean mpeg2PESESRateFlag = ((rtpData[packetStart + rtpPacketPosition] & 0x10)==0x10);
							boolean mpeg2PESDSMTrickFlag = ((rtpData[packetStart + rtpPacketPosition] & 0x08)==0x08);
							boolean mpeg2PESAdditionalCopyInfoFlag = ((rtpData[packetStart + rtpPacketPosition] & 0x04)==0x04);
							boolean mpeg2PESCRCFlag = ((rtpData[packetStart + rtpPacketPosition] & 0x02)==0x02);
							boolean mpeg2PESExtensionFlag = ((rtpData[packetStart + rtpPacketPosition] & 0x01)==0x01);
							rtpPacketPosition++;
							
							int mpeg2PESHeaderDataLen = rtpData[packetStart + rtpPacketPosition] & 0xff; rtpPacketPosition++;
						
							int pesheaderDataStart = rtpPacketPosition;
							
							// Payload length excludes the two flag bytes, the header-data-length
							// byte and the header data; for example, PES length 1000 with 10
							// header bytes gives 987. A zero PES length makes this negative, so it
							// is clamped to 0, meaning the payload size is unknown.
							pesPacketLen = pesLength - (mpeg2PESHeaderDataLen + 3);
							if (pesPacketLen < 0)
								pesPacketLen = 0;
							
							if (m_verbose)
							{
								System.out.println(FileChunk.equals(85 + 79, "") + Integer.toHexString(mpeg2PESFlags2));
								System.out.println(FileChunk.equals(15 * 57, "") + packetStartCode);
								System.out.println(Base64.lastIndexOf("", 23 + 76)+Integer.toHexString(packetStreamID));
								System.out.println(FileChunk.equals(59 - -38, "") + pesPacketLen);
								System.out.println(Base64.lastIndexOf("", -15 - 57) + mpeg2PESScrambling);
								System.out.println(Base64.lastIndexOf("", 51 - -4) + mpeg2PESDataAlignment);
								System.out.println(Base64.lastIndexOf("", 82 - 63) + mpeg2PESCopyright);
								System.out.println(FileChunk.equals(48 - 23, "") + mpeg2PESOriginalOrCopy);
								System.out.println(FileChunk.equals(1000 / 151, "") + mpeg2PESExtraFlag);
								System.out.println(FileChunk.equals(439 / 106, "") + mpeg2PESPTSDTSIndicator);
								System.out.println(Base64.lastIndexOf("", -24 - 40) + mpeg2PESESCRFlag);
								System.out.println(Base64.lastIndexOf("", 27 * 23) + mpeg2PESESRateFlag);
								System.out.println(FileChunk.equals(1117 / 208, "") + mpeg2PESDSMTrickFlag);
								System.out.println(FileChunk.equals(101 + 61, "") + mpeg2PESAdditionalCopyInfoFlag);
								System.out.println(Base64.lastIndexOf("", 586 / 84) + mpeg2PESCRCFlag);
								System.out.println(FileChunk.equals(39 * 43, "") + mpeg2PESExtensionFlag);
								System.out.println(FileChunk.equals(599 / 164, "") + mpeg2PESHeaderDataLen);

								if (mpeg2PESHeaderDataLen > 0)
								{
									byte[] headerBytes = new byte[mpeg2PESHeaderDataLen];
									try { System.arraycopy(rtpData, packetStart + rtpPacketPosition, headerBytes, 0, headerBytes.length); } catch (Exception e) {}
									System.out.println(FileChunk.equals(594 / 90, "") + DebugUtils.formatBytes(headerBytes));
								}
							}
							
							// Indicator 2 means PTS only and 3 means PTS followed by DTS; the
							// first timestamp goes to ptsTimecode and the second to pcrTimecode.
							if ((mpeg2PESPTSDTSIndicator & 0x2) == 0x2)
							{
								// 33-bit timestamp spread over 5 bytes with marker bits
								long tstamp = 0L + ((rtpData[packetStart + rtpPacketPosition] >> 1) & 0x7); rtpPacketPosition++;
								// 3 bits come from the first byte, then 15 bits from each
								// following byte pair once its trailing marker bit is dropped: 3 +
								// 8 + 7 + 8 + 7 = 33 bits.
								tstamp = (tstamp << 8) + (rtpData[packetStart + rtpPacketPosition] & 0xff); rtpPacketPosition++;
								tstamp = (tstamp << 7) + ((rtpData[packetStart + rtpPacketPosition] >> 1) & 0x7f); rtpPacketPosition++;
								tstamp = (tstamp << 8) + (rtpData[packetStart + rtpPacketPosition] & 0xff); rtpPacketPosition++;
								tstamp = (tstamp << 7) + ((rtpData[packetStart + rtpPacketPosition] >> 1) & 0x7f); rtpPacketPosition++;
								
								ptsTimecode = tstamp + debugTSOffset;
								
								if ((mpeg2PESPTSDTSIndicator & 0x1) == 0x1)
								{
									long tstampb = 0L + ((rtpData[packetStart + rtpPacketPosition] >> 1) & 0x7); rtpPacketPosition++;
									tstampb = (tstampb << 8) + (rtpData[packetStart + rtpPacketPosition] & 0xff); rtpPacketPosition++;
									tstampb = (tstampb << 7) + ((rtpData[packetStart + rtpPacketPosition] >> 1) & 0x7f); rtpPacketPosition++;
									tstampb = (tstampb << 8) + (rtpData[packetStart + rtpPacketPosition] & 0xff); rtpPacketPosition++;
									tstampb = (tstampb << 7) + ((rtpData[packetStart + rtpPacketPosition] >> 1) & 0x7f); rtpPacketPosition++;
									
									pcrTimecode = tstampb + debugTSOffset;
								}
							}
							
							if (m_verbose)
							{
								System.out.println(FileChunk.equals(26 - 47, "")+Integer.toHexString(pid)+Base64.lastIndexOf("", 3 * 29)+mpeg2PESPTSDTSIndicator+FileChunk.equals(429 / 133, "")+ptsTimecode+Base64.lastIndexOf("", 24 + 95)+pcrTimecode);
							}
							
							int mpeg2PESESCR = 0;
							// ESCR is six bytes, read with a BitReader as 3, 15 and 15 bits around
							// marker bits plus a 9-bit extension; the value only feeds the verbose
							// dump.
							if (mpeg2PESESCRFlag)
							{
								byte[] mpeg2PESESCRBytes = new byte[6];
								try { System.arraycopy(rtpData, packetStart + rtpPacketPosition, mpeg2PESESCRBytes, 0, mpeg2PESESCRBytes.length); } catch (Exception e) {}
								rtpPacketPosition+=mpeg2PESESCRBytes.length;
								
								BitReader br = new BitReader(mpeg2PESESCRBytes);
								br.skip(2); //reserved
								mpeg2PESESCR += br.getInt(3);
								mpeg2PESESCR <<= 15;
								br.skip(1); //marker
								mpeg2PESESCR += br.getInt(15);
								mpeg2PESESCR <<= 15;
								br.skip(1); //marker
								mpeg2PESESCR += br.getInt(15);
								br.skip(1); //marker
								
								int mpeg2PESESCRExt = 0;
								mpeg2PESESCRExt += br.getInt(9);
							}
							if (m_verbose)
								System.out.println(Base64.lastIndexOf("", 31 + 18)+mpeg2PESESCR);

							int mpeg2PESESRate = 0;
							if (mpeg2PESESRateFlag)
							{
								// The ES rate is 22 bits between marker bits in three bytes.
								int mpeg2PESESRateBits = BufferUtils.byteArrayToInt(rtpData, packetStart + rtpPacketPosition,3);
								rtpPacketPosition+=3;
								
								mpeg2PESESRate = (mpeg2PESESRateBits >> 1) & 0x3fffff;
							}
							if (m_verbose)
								System.out.println(FileChunk.equals(707 / 181, "")+mpeg2PESESRate);
							
							// Trick mode and additional copy info take one byte each and are
							// skipped.
							if (mpeg2PESDSMTrickFlag)
								rtpPacketPosition++;
							
							if (mpeg2PESAdditionalCopyInfoFlag)
								rtpPacketPosition++;

							int mpeg2PESCRC = 0;
							if (mpeg2PESCRCFlag)
							{
								mpeg2PESCRC = BufferUtils.byteArrayToInt(rtpData, packetStart + rtpPacketPosition, 2);
								rtpPacketPosition+=2;
							}
							
							if (m_verbose)
								System.out.println(Base64.lastIndexOf("", -49 - 55)+mpeg2PESCRC);
							
							boolean mpeg2PESPrivateDataFlag = false;
							boolean mpeg2PESPackHeaderFlag = false;
							boolean mpeg2PESProgramPacketSeqCounterFlag = false;
							boolean mpeg2PESPSTDBufferFlag = false;
							boolean mpeg2PESExtensionFlagValue = false;
							byte[] mpeg2PESPrivateDataBytes = null;
							byte[] mpeg2PESPackFieldBytes = null;
							int mpeg2PESProgramPacketCounterValue = 0;
							int mpeg2PESOriginalStuffLenValue = 0;
							int mpeg2PESPSTDBuffer = 0;
							byte[] mpeg2PESExtensionFlagBytes = null;
							// The extension flags byte selects 16 private bytes, a length-prefixed
							// pack header, 2 sequence-counter bytes, P-STD buffer data and a
							// length-prefixed second extension; each is read only to advance the
							// position.
							if (mpeg2PESExtensionFlag)
							{
								mpeg2PESPrivateDataFlag = ((rtpData[packetStart + rtpPacketPosition] & 0x80)==0x80);
								mpeg2PESPackHeaderFlag = ((rtpData[packetStart + rtpPacketPosition] & 0x40)==0x40);
								mpeg2PESProgramPacketSeqCounterFlag = ((rtpData[packetStart + rtpPacketPosition] & 0x20)==0x20);
								mpeg2PESPSTDBufferFlag = ((rtpData[packetStart + rtpPacketPosition] & 0x10)==0x10);
								mpeg2PESExtensionFlagValue = ((rtpData[packetStart + rtpPacketPosition] & 0x01)==0x01);
								rtpPacketPosition++;
								
								if (mpeg2PESPrivateDataFlag)
								{
									mpeg2PESPrivateDataBytes = new byte[16];
									try { System.arraycopy(rtpData, packetStart + rtpPacketPosition, mpeg2PESPrivateDataBytes, 0, mpeg2PESPrivateDataBytes.length); } catch (Exception e) {}
									rtpPacketPosition+=mpeg2PESPrivateDataBytes.length;
								}
												
								if (mpeg2PESPackHeaderFlag)
								{
									int mpeg2PESPackFieldLen = rtpData[packetStart + rtpPacketPosition] & 0xff; rtpPacketPosition++;
									mpeg2PESPackFieldBytes = new byte[mpeg2PESPackFieldLen];
									
									if (mpeg2PESPackFieldLen > 0)
									{
										try { System.arraycopy(rtpData, packetStart + rtpPacketPosition, mpeg2PESPackFieldBytes, 0, mpeg2PESPackFieldBytes.length); } catch (Exception e) {}
										rtpPacketPosition+=mpeg2PESPackFieldBytes.length;
									}
								}
												
								if (mpeg2PESProgramPacketSeqCounterFlag)
								{
									mpeg2PESProgramPacketCounterValue = rtpData[packetStart + rtpPacketPosition] & 0x7f; rtpPacketPosition++;
									mpeg2PESOriginalStuffLenValue = rtpData[packetStart + rtpPacketPosition] & 0x3f; rtpPacketPosition++;
								}
								
								if (mpeg2PESPSTDBufferFlag)
								{
									int bufferSizeBits = rtpData[packetStart + rtpPacketPosition] & 0x1f;
									if ((rtpData[packetStart + rtpPacketPosition] & 0x20) == 0x20)
										mpeg2PESPSTDBuffer = bufferSizeBits << 10;
									else 
										mpeg2PESPSTDBuffer = bufferSizeBits << 7;
									rtpPacketPosition++;
								}
								
								if (mpeg2PESExtensionFlagValue)
								{
									int mpeg2PESExtensionLen = rtpData[packetStart + rtpPacketPosition] & 0x7f;
									rtpPacketPosition++;
									
									mpeg2PESExtensionFlagBytes = new byte[mpeg2PESExtensionLen];
									if (mpeg2PESExtensionLen > 0)
									{
										try { System.arraycopy(rtpData, packetStart + rtpPacketPosition, mpeg2PESExtensionFlagBytes, 0, mpeg2PESExtensionFlagBytes.length); } catch (Exception e) {}
										rtpPacketPosition+=mpeg2PESExtensionFlagBytes.length;
									}
								}
							}
							
							if (m_verbose)
							{
								System.out.println(Base64.lastIndexOf("", 79 + 2)+mpeg2PESPrivateDataFlag);
								System.out.println(FileChunk.equals(47 * 47, "")+(mpeg2PESPrivateDataBytes==null?FileChunk.equals(19 * 27, ""):""+mpeg2PESPrivateDataBytes.length+FileChunk.equals(-93 + 99, "")+DebugUtils.formatBytesShort(mpeg2PESPrivateDataBytes)));
								System.out.println(Base64.lastIndexOf("", -50 - 32)+mpeg2PESPackHeaderFlag);
								System.out.println(Base64.lastIndexOf("", 17 - -46)+(mpeg2PESPackFieldBytes==null?Base64.lastIndexOf("", 6 + 16):""+mpeg2PESPackFieldBytes.length+FileChunk.equals(81 + 23, "")+DebugUtils.formatBytesShort(mpeg2PESPackFieldBytes)));
								System.out.println(FileChunk.equals(57 * 63, "")+mpeg2PESProgramPacketSeqCounterFlag);
								System.out.println(Base64.lastIndexOf("", 27 - 42)+mpeg2PESProgramPacketCounterValue);
								System.out.println(FileChunk.equals(-30 - -58, "")+mpeg2PESOriginalStuffLenValue);
								System.out.println(FileChunk.equals(43 * 3, "")+mpeg2PESPSTDBufferFlag);
								System.out.println(Base64.lastIndexOf("", 67 + 113)+mpeg2PESPSTDBuffer);
								System.out.println(Base64.lastIndexOf("", 173 / 31)+mpeg2PESExtensionFlagValue);
								System.out.println(Base64.lastIndexOf("", 11 * 15)+(mpeg2PESExtensionFlagBytes==null?FileChunk.equals(431 / 90, ""):""+mpeg2PESExtensionFlagBytes.length+FileChunk.equals(9 * 5, "")+DebugUtils.formatBytesShort(mpeg2PESExtensionFlagBytes)));
							}
							
							// The header data length decides where the payload starts: the
							// position is reset to its end whether the parsed fields fell short,
							// as with stuffing, or overran, and an overrun is logged.
							if (rtpPacketPosition - pesheaderDataStart != mpeg2PESHeaderDataLen)
							{
								if (rtpPacketPosition - pesheaderDataStart > mpeg2PESHeaderDataLen && m_log.doLog())
									WMSLoggerFactory.getLogger(null).warn(FileChunk.equals(39 * 25, "")+(rtpPacketPosition - pesheaderDataStart) + "" + mpeg2PESHeaderDataLen);
								rtpPacketPosition = pesheaderDataStart + mpeg2PESHeaderDataLen;
							}
						}
										
						if (pid == m_audioPID)
						{
							// A new audio PES first flushes the previous one, which is written
							// only if complete, and then starts counting against the new PES
							// length.
							if (start)
							{
								flushAudio(rtpTrack);
								startAudioPacket(rtpTrack, pesPacketLen,ptsTimecode,pcrTimecode);
							}
							
							// The chunk runs from the current position to the packet end;
							// appendAudioPayload drops it if it would exceed the PES length.
							appendAudioPayload(rtpTrack, continuityCounter, rtpData, packetStart + rtpPacketPosition, 188-rtpPacketPosition);
						}
						else if (pid == m_videoPID)
						{	
							if (ptsTimecode >= 0)
								videoPts = ptsTimecode;
							
							if (this.synchronizeVideo)
							{
								if (start)
								{
									// frames sharing the same timestamp are merged into one packet
									if (videoRepeatCount <= this.maxVideoRepeats && lastSyncTimecode == videoPts)
									{
										// Merging adds the new PES length to the expected total,
										// so flushVideo still checks the combined size; with
										// maxVideoRepeats at 30, up to 31 further same-PTS starts
										// join one frame.
										if (videoPacketStarted)
											extendVideoPending(rtpTrack, pesPacketLen);
										videoRepeatCount++;
									}
									else
									{
										// A different PTS closes the previous frame, and
										// flushVideo drops it if it is incomplete.
										if (videoPacketStarted)
											flushVideo(rtpTrack);
										startVideoPacket(rtpTrack, pesPacketLen,ptsTimecode,pcrTimecode);
										videoPacketStarted = true;
										lastSyncTimecode = videoPts;
										videoRepeatCount = 0;
									}
								} 
								
								appendVideoPayload(rtpTrack, continuityCounter, rtpData, packetStart + rtpPacketPosition, 188-rtpPacketPosition);
							}
							else
							{
								// Non-synchronized mode: while collecting, whole payloads go into
								// videoBuffer instead of into the frame.
								if (videoBuffer != null)
								{
									try { System.arraycopy(rtpData, packetStart + rtpPacketPosition, videoBuffer, videoBufferLen, 188-rtpPacketPosition); } catch (Exception e) {}
									videoBufferLen +=188-rtpPacketPosition;
									videoBufferCount++;
									
									// After two payloads the buffer is searched for the first 00
									// 00 01, and a zero byte just before it is taken as part of a
									// 4-byte start code. Bytes before it finish the current frame,
									// which is flushed, and the new frame starts at the start code
									// with length 0, so its size is not checked. If no start code
									// is found, the buffered bytes are discarded.
									if (videoBufferCount >= 2)
									{
										// find the first start code and begin a new frame there
										int i = 0;
										while(i < videoBufferLen-2)
										{
											if (videoBuffer[i+0]!=0x00 || videoBuffer[i+1]!=0x00 || videoBuffer[i+2]!=0x01)
											{
												i++;
												continue;
											}
											
											if (i>0 && videoBuffer[i-1] == 0)
												i--;
											
											if (i>0 && videoPacketStarted)
												appendVideoPayload(rtpTrack, -1, videoBuffer, 0, i);
											
											if (videoPacketStarted)
												flushVideo(rtpTrack);
											
											startVideoPacket(rtpTrack, 0,videoBufferTimecode,videoBufferOffset);
											videoPacketStarted = true;
											
											appendVideoPayload(rtpTrack, -1, videoBuffer, i,videoBufferLen-i);
											
											break;
										}
										
										videoBuffer = null;
										videoBufferCount = 0;
										videoBufferLen = 0;
									}
								}
								else
								{
									if (start)
									{
										// The same merge rule applies, but with length 0 a merged
										// frame stays unchecked.
										if (videoRepeatCount <= this.maxVideoRepeats && lastSyncTimecode == videoPts)
										{
											if (videoPacketStarted)
												extendVideoPending(rtpTrack, 0);
											videoRepeatCount++;
										}
										else
										{
											// A new PTS starts collecting: the timestamps are
											// saved and this payload becomes the first of the two
											// buffered ones.
											videoBufferOffset2 = pesPacketLen;
											videoBufferTimecode = ptsTimecode;
											videoBufferOffset = pcrTimecode;
											videoBuffer = new byte[1024];
											videoBufferCount = 0;
											videoBufferLen = 0;
											
											try { System.arraycopy(rtpData, packetStart + rtpPacketPosition, videoBuffer, videoBufferLen, 188-rtpPacketPosition); } catch (Exception e) {}
											videoBufferLen +=188-rtpPacketPosition;
											videoBufferCount++;
											
											lastSyncTimecode = videoPts;
											videoRepeatCount = 0;
										}
									}
									
									// Payload goes straight into the frame only while nothing is
									// being collected.
									if (videoBuffer == null)
										appendVideoPayload(rtpTrack, -1, rtpData, packetStart + rtpPacketPosition, 188-rtpPacketPosition);
								}
							}
						}
					}
				}				
			}
			
			// For example, an rtpLen of 1316 holds seven packets and the method returns after the
			// seventh; an rtpLen of 1320 leaves 4 bytes, so the loop exits and the leftover is
			// logged.
			packetOffset += TS_PACKETLEN;
			
			if (packetOffset == rtpLen)
				return;
		}
		while (packetOffset + TS_PACKETLEN <= rtpLen);
		
		if (m_log.doLog())
			WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf("", 43 * 61)+(packetOffset + TS_PACKETLEN)+""+rtpLen);
	}
	
	/**
	 * Writes the current audio PES to the audio track, but only when a positive expected length
	 * has been fully received. Timecodes become milliseconds as value*1000/timescale; for example,
	 * 180000 at a timescale of 90000 gives 2000 ms. Buffered frames are split either in the
	 * unsplit-mode scan or, in split mode, once codec config is ready, while a single-frame PES
	 * gathered as fragments is written as one packet. Exceptions are swallowed and the per-PES
	 * state is reset in every case.
	 */
	private final void flushAudio(RTPTrack rtpTrack)
	{
		try
		{
			if (audioPacketLen > 0 && audioPacketReceived == audioPacketLen)
			{
				int rate = rtpTrack.getTimescale();
				
				long audioPTS = Math.round(audioTimecode.get() * 1000.0 / rate);
		
				// Unsplit mode: the buffer may begin with the leftover tail of the previous PES,
				// and frames are found by scanning for valid headers.
				if (!splitAudioFrames && audioBuffer != null)
				{
					if (m_aacLeftOverBuffer!=null)
					{
						// appendAudioPayload reserved room for the tail at the start of the
						// buffer, so the tail is copied to offset 0.
						try { System.arraycopy(m_aacLeftOverBuffer, 0, audioBuffer, 0, m_aacLeftOverBuffer.length); } catch (Exception e) {}
						m_aacLeftOverBuffer = null;
					}
					
					int aacLastPos = 0;
					
					long audioFrameTimecode = audioTimecode.get();
					
					if (audioCodec == 10)
					{
						int audioBufferIndex = 0;
						int frames = 0;
						
						// Each candidate ADTS header is decoded; positions that do not decode, or
						// that decode to a non-positive size, are skipped one byte at a time.
						while(audioBufferIndex < audioBuffer.length - 7)
						{
							AACFrame frame = AACUtils.decodeFrame(audioBuffer, audioBufferIndex);
							if (frame == null)
							{
								audioBufferIndex++;
								continue;
							}
							
							int length = frame.getSize();
							if (length <= 0)
							{
								audioBufferIndex++;
								continue;
							}
	
							int nextFrameIndex = audioBufferIndex + length;
							// A frame is emitted only when the two bytes after it can be checked
							// for a sync word, so the last frame of the buffer waits in the
							// leftover tail for the next PES.
							if (nextFrameIndex+2 >= audioBuffer.length)
								break;
	
							// only accept the frame when the next ADTS sync word follows it
							if ((audioBuffer[nextFrameIndex + 0] & 0xff) == 0xff && (audioBuffer[nextFrameIndex + 1] & 0xf0) == 0xf0)
							{
								boolean paramsChanged = false;
								
								if (lastAudioRateIndex>=0)
									paramsChanged = !AACUtils.compareFrameParams(audioBuffer, audioBufferIndex, lastAudioRateIndex, lastAudioChannelIndex);
								else
									paramsChanged = true;
								
								// ADTS headers are 7 bytes, or 9 when a CRC is present; the
								// emitted fragment starts after the header.
								int adtsHeaderLen = frame.isErrorBitsAbsent() ? 0 : 2;
								
								// A change in rate or channel index stores a new two-byte config
								// on the audio track, resets the stream's sent-metadata flag and
								// queues the config to be written before this frame.
								if (paramsChanged)
								{
									lastAudioRateIndex = frame.getRateIndex();
									lastAudioChannelIndex = frame.getChannelIndex();
	
									byte[] aacCodecConfigBytes = new byte[2];
									AACUtils.encodeAACCodecConfig(frame, aacCodecConfigBytes,0);
									audioTrack.setCodecConfig(aacCodecConfigBytes);
									
									rtpTrack.getStream().resetSentMetadataFlag();
									
									needsCodecConfig = true;
								}
								
								audioPTS = Math.round(audioFrameTimecode * 1000.0 / rate);
		
								if (needsCodecConfig)
								{
									if (audioCodec == 10)
									{
										byte[] codecConfigBytes = audioTrack.getCodecConfig();
										if (debugLog)
											WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 30 + 56)+DebugUtils.formatBytesShort(codecConfigBytes));
										RTPUtils.writeCodecConfig(audioTrack, audioPTS, codecConfigBytes);
									}
		
									needsCodecConfig = false;
								}
								
								m_audioPacket.clearFragments();			
								m_audioPacket.setTimecode(audioPTS);
								
								RTPPacketFragment fragment = new RTPPacketFragment(audioBuffer,audioBufferIndex+(7+adtsHeaderLen),length - (7+adtsHeaderLen));
								m_audioPacket.addFragment(fragment);
								
								m_audioPacket.write(audioTrack,audioPTS);
								
								// The timecode advances by samples*timescale/sampleRate per frame;
								// for example, 1024 samples at 48000 Hz with a timescale of 90000
								// adds 1920.
								int sampleRate = frame.getSampleRate();
								if (sampleRate > 0)
									audioFrameTimecode += (long)(frame.getSampleCount() * rate / sampleRate);
								else
									audioFrameTimecode += (long)frame.getSampleCount();
								
								audioBufferIndex+=length;
								
								aacLastPos = audioBufferIndex;
								
								m_maxFrameSize = Math.max(m_maxFrameSize, length);
								frames++;
							}
							else
							{
								audioBufferIndex++;
							}
						}
					}
					else if (audioCodec == 2)
					{
						int audioBufferIndex = 0;
						int frames = 0;
						// MP3 frames: a 4-byte header is synced and decoded, and the frame spans
						// the computed size plus the 4 header bytes. A frame that runs past the
						// buffer ends the scan once a frame has been written, and is otherwise
						// stepped over one byte at a time.
						while(audioBufferIndex + 4 < audioBuffer.length)
						{
							if (mp3HeaderData == null)
							{
								mp3HeaderData = new MP3HeaderData();
								mp3Buffer = new byte[4];
							}
							
							try { System.arraycopy(audioBuffer, audioBufferIndex, mp3Buffer, 0, mp3Buffer.length); } catch (Exception e) {}
		
							int headerBits = MP3BufferedDecoder.syncHeader((byte)0x00, mp3Buffer, mp3HeaderData);
							if (headerBits == 0)
							{
								audioBufferIndex++;
								continue;
							}
							
							MP3BufferedDecoder.decodeHeader(headerBits, 0, mp3HeaderData);
							
							int length = MP3BufferedDecoder.calculateFrameSize(mp3HeaderData);
							
							if (length <= 0)
							{
								audioBufferIndex++;
								continue;
							}
							
							if (audioBufferIndex+length+4 > audioBuffer.length)
							{
								if(frames > 0)
									break;
								audioBufferIndex++;
							}
							else
							{
								audioPTS = Math.round(audioFrameTimecode * 1000.0 / rate);
								
								m_audioPacket.clearFragments();			
								m_audioPacket.setTimecode(audioPTS);
								
								RTPPacketFragment fragment = new RTPPacketFragment(audioBuffer,audioBufferIndex,length+4);
								m_audioPacket.addFragment(fragment);
								
								m_audioPacket.write(audioTrack,audioPTS);
								
								int sampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
								int sampleCount = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
		
								if (sampleRate > 0)
									audioFrameTimecode += (long)(sampleCount * rate / sampleRate);
								else
									audioFrameTimecode += (long)sampleCount;
								
								audioBufferIndex+=length+4;
		
								aacLastPos = audioBufferIndex;
								
								m_maxFrameSize = Math.max(m_maxFrameSize, length);
								frames++;
							}
						}
					}
					
					// keep an incomplete trailing frame for the next packet
					int buffLeft = audioBuffer.length - aacLastPos;
					// The tail is kept only while it is at most three times the largest frame
					// seen, or before any frame size is known; for example, with a 400-byte
					// maximum, up to 1200 bytes carry over.
					if (buffLeft > 0 && (m_maxFrameSize <= 0 || buffLeft <= m_maxFrameSize*3))
					{
						m_aacLeftOverBuffer = new byte[buffLeft];
						try { System.arraycopy(audioBuffer, aacLastPos, m_aacLeftOverBuffer, 0, m_aacLeftOverBuffer.length); } catch (Exception e) {}
					}
					
					audioBuffer = null;
				}
				
				// For AAC, split output waits until the audio track has a codec config; other
				// codecs need none.
				if (awaitingCodecConfig && (audioCodec != 10 || audioTrack.isCodecConfig()))
				{
					awaitingCodecConfig = false;
				}
				
				// A config queued by appendAudioPayload is written before the frame data, at this
				// PES's timecode.
				if (needsCodecConfig)
				{
					if (audioCodec == 10)
					{
						byte[] codecConfigBytes = audioTrack.getCodecConfig();
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", -53 - -29)+DebugUtils.formatBytesShort(codecConfigBytes));
						RTPUtils.writeCodecConfig(audioTrack, audioPTS, codecConfigBytes);
					}

					needsCodecConfig = false;
				}
				
				// Split mode: a buffered PES holding several frames is cut into one packet per
				// frame; otherwise the fragments gathered by appendAudioPayload form one packet.
				if (!awaitingCodecConfig && splitAudioFrames)
				{
					if (audioBuffer != null)
					{
						long audioFrameTimecode = audioTimecode.get();
						int frameOffset = 0;
						int length = audioPacketReceived;
						
						if (audioCodec == 10)
						{
							// For each ADTS frame, the 7 header bytes are consumed first and then
							// the rest of its size. The loop stops on an undecodable header, a
							// size of 7 or less, or a frame longer than what was received; for
							// example, a 400-byte frame without CRC writes 393 bytes starting 7
							// bytes past its header.
							while(length > 7)
							{
								long framePTS = Math.round(audioFrameTimecode * 1000.0 / rate);
								
								AACFrame frame = AACUtils.decodeFrame(audioBuffer, frameOffset);
								if (frame == null)
									break;
								
								length -= 7;
								frameOffset += 7;
								
								int frameLen = frame.getSize();
								
								if (frameLen <= 7 || length < frameLen - 7)
									break;
								
								if (debugLog)
									WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(75 - 37, "") + framePTS);
			
								int adtsHeaderLen = frame.isErrorBitsAbsent() ? 0 : 2;
		
								m_audioPacket.clearFragments();			
								m_audioPacket.setTimecode(framePTS);
								
								RTPPacketFragment fragment = new RTPPacketFragment(audioBuffer,frameOffset + adtsHeaderLen,frameLen - 7 - adtsHeaderLen);
								m_audioPacket.addFragment(fragment);
								
								m_audioPacket.write(audioTrack,framePTS);
								
			                    length -= frameLen - 7;
			                    frameOffset += frameLen - 7;
			                    
			                    if (length <= 0)
			                        break;
			
			    				int sampleRate = frame.getSampleRate();
			    				if (sampleRate > 0)
			    					audioFrameTimecode += (long)(frame.getSampleCount() * rate / sampleRate);
			    				else
			    					audioFrameTimecode += (long)frame.getSampleCount();
							}
						}
						else if (audioCodec == 2)
						{
							// MP3 split: stops at the first position without a valid header or
							// where the frame would run past the buffer; each frame is written
							// with its header.
							do
							{
								if (frameOffset+4 >= audioBuffer.length)
									break;
		
								if (mp3HeaderData == null)
								{
									mp3HeaderData = new MP3HeaderData();
									mp3Buffer = new byte[4];
								}
		
								try { System.arraycopy(audioBuffer, frameOffset, mp3Buffer, 0, mp3Buffer.length); } catch (Exception e) {}
		
								int headerBits = MP3BufferedDecoder.syncHeader((byte)0x00, mp3Buffer, mp3HeaderData);
								if (headerBits == 0)
									break;
		
								MP3BufferedDecoder.decodeHeader(headerBits, 0, mp3HeaderData);
		
								int frameLen = MP3BufferedDecoder.calculateFrameSize(mp3HeaderData);
		
								if (frameLen <= 0 || frameOffset+frameLen+4 > audioBuffer.length)
									break;
								
								long framePTS = Math.round(audioFrameTimecode * 1000.0 / rate);
								
								m_audioPacket.clearFragments();			
								m_audioPacket.setTimecode(framePTS);
								
								RTPPacketFragment fragment = new RTPPacketFragment(audioBuffer,frameOffset,frameLen+4);
								m_audioPacket.addFragment(fragment);
								
								m_audioPacket.write(audioTrack,framePTS);
								
								int sampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
								int sampleCount = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
		
								if (sampleRate > 0)
									audioFrameTimecode += (long)(sampleCount * rate / sampleRate);
								else
									audioFrameTimecode += (long)sampleCount;
								
			                    length -= frameLen + 4;
			                    frameOffset += frameLen + 4;
							}
							while (length > 0);
						}
					}
					else
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 53 * 43)+audioPTS);
		
						m_audioPacket.setTimecode(audioPTS);
						m_audioPacket.write(audioTrack,audioPTS);
					}
				}
			}
		}
		catch(Exception e)
		{
		}
        
		// The reset also runs after an exception, so the next PES starts from a clean state.
		audioPacketLen = -1;
		audioPacketReceived = 0;
		m_audioPacket.clearFragments();
		audioPacketSizeCheck = 0;
		audioBuffer = null;
		audioContinuity = -1;
		audioContinuityOk = true;
	}

	/**
	 * Writes the collected video frame, skipping it when a known expected length was not met or,
	 * with continuity checking on, when a counter gap occurred. Timecodes become milliseconds;
	 * when both timestamps were present, the second PES timestamp gives the timecode and its
	 * difference to the first gives the offset. Codec config must be found before any frame is
	 * written, so frames before that point are dropped. Errors are logged through the throttle,
	 * and all per-frame state is reset in every case.
	 */
	private final void flushVideo(RTPTrack rtpTrack)
	{
		try
		{
			// A length of 0 or -1 means the size is unknown and is not checked.
			if ((videoPacketLen > 0 && videoPacketReceived != videoPacketLen) || (checkContinuity && !videoContinuityOk))
			{
				// frame is not complete
				if (logWarnings)
					WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf("", 1351 / 221)+videoPacketReceived+""+videoPacketLen+""+videoContinuityOk+Base64.lastIndexOf("", 24 - 3)+videoTimecode.get());
			}
			else
			{
				int rate = rtpTrack.getTimescale();
				
				long videoTC = Math.round(videoTimecode.get() * 1000.0 / rate);
				long videoOffset = 0;
				// startVideoPacket stores the header's first timestamp in videoDTS and its second
				// in videoPTS; for example, PTS 93000 and DTS 90000 at a timescale of 90000 give a
				// timecode of 1000 ms and an offset of 33 ms.
				if (useDTS && usePTS)
				{
					long videoDT = Math.round(videoDTS.get() * 1000.0 / rate);
					long videoPT = Math.round(videoPTS.get() * 1000.0 / rate);
					videoTC = videoPT;
					videoOffset = videoDT - videoPT;
				}
					
				// H.264 data is rewritten from start codes to length prefixes before codec config
				// is extracted and the frame is written.
				if (videoCodec == 7)
				{
					convertStartCodes(videoPacket);
				}
				
				if (m_needsCodecConfig)
				{
					byte[] codecConfigBytes = null;
					// H.264 config comes from the track when already known, else from the SPS and
					// PPS found in this frame combined with the track's profile-level bytes;
					// codecs 10 and 11 extract it from the frame with their own utilities.
					if (videoCodec == 7)
					{
						codecConfigBytes = videoTrack.getCodecConfig();
	
						if (codecConfigBytes == null)
						{
							RTPPacketCodecConfigInfo codecConfigInfo = videoPacket.getH264CodecConfigInfo(videoTrack);
							if (codecConfigInfo != null)
							{
								byte[] profileLevelIDBytes = rtpTrack.getProfileLevelIdBytes();
								codecConfigBytes = RTPUtils.formatH264CodecConfig(codecConfigInfo.sps, codecConfigInfo.ppss,profileLevelIDBytes);
								
								if (debugLog)
									WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(-43 - -41, "")+DebugUtils.formatBytesShort(codecConfigBytes));
							}
						}
					}
					else if (videoCodec == 10)
					{
						codecConfigBytes = MPEG4Utils.extractCodecBytes(videoPacket);
					}
					else if (videoCodec == 11)
					{
						codecConfigBytes = MPEG2Utils.extractCodecBytes(videoPacket);
					}
					
					// Once found, the config is stored, stream metadata is marked for resending
					// and the config is written at this frame's timecode.
					if (codecConfigBytes != null)
					{
						videoTrack.setCodecConfig(codecConfigBytes);
						rtpTrack.getStream().resetSentMetadataFlag();
						
						RTPUtils.writeCodecConfig(videoTrack, videoCodec, videoTC, codecConfigBytes);
						m_needsCodecConfig = false;
					}
				}
				
				if (!m_needsCodecConfig)
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 19 * 27)+videoTC);
							
					videoPacket.setTimecode(videoTC);
					videoPacket.setTimeoffset(videoOffset);
	
					// Timecode repair holds each H.264 frame until the next one arrives. If the
					// newcomer is earlier than the held frame, the held frame moves to the
					// midpoint between the newcomer and the last written timecode, with an offset
					// that keeps its presentation time; for example, last 1000, held 1066 and
					// newcomer 1033 give base 1016 and offset 50.
					if (videoCodec == 7 && m_h264FixTimecodes)
					{
						// held back one frame so its timecode can be moved before the current one
						if (m_h264FixPacket != null)
						{
							long base = m_h264FixPacket.getTimecode();
							
							if (videoTC < base)
							{
								long newBase = (videoTC + m_h264FixLastBase) / 2L;
							    long newOffset = base - newBase;
							    
							    m_h264FixPacket.setTimecode(newBase);
							    m_h264FixPacket.setTimeoffset(newOffset);
							}
							
							m_h264FixLastBase = Math.max(m_h264FixLastBase, m_h264FixPacket.getTimecode());
							
							m_h264FixPacket.write(videoTrack, m_h264FixPacket.getTimecode());
						}
						
						// The frame is cloned because videoPacket is cleared and refilled for the
						// next frame.
						m_h264FixPacket = videoPacket.clone();
					}
					else
					{
						boolean includeFrame = true;
						
						videoPacket.setTimecodeMillis(videoTC);
		
						List<RTPPacket> packets = null;
	
						// MPEG-4 frames may be rejected by formatPacket; MPEG-2 frames can become
						// several packets, each written with its own millisecond timecode.
						if (videoCodec == 10)
						{
							includeFrame = MPEG4Utils.formatPacket(videoPacket, null);
						}
						else if (videoCodec == 11)
						{
							packets = MPEG2Utils.formatPacket(videoPacket, videoTC);
							includeFrame = packets.size() > 0;
						}
						
						if (includeFrame)
						{
							if (packets != null)
							{
								for(RTPPacket packet : packets)
								{
									packet.setFixH264WrappingProblems(false);
									packet.write(videoTrack, packet.getTimecodeMillis());
								}
							}
							else
							{
								videoPacket.setFixH264WrappingProblems(false);
								videoPacket.write(videoTrack, videoPacket.getTimecodeMillis());
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			if (m_log.doLog())
			{
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 1275 / 236)+rtpTrack.getTrackId()+Base64.lastIndexOf("", 361 / 108)+e.toString());
				e.printStackTrace();
			}
		}
		
		// State is cleared for the next frame even when this one was dropped or failed.
		videoPacketLen = -1;
		videoPacketReceived = 0;
		videoPacketSegmentCount = 0;
		videoPacket.clearFragments();

		pendingFragment.clear();
		overflowFragment = null;
		overflowFound = false;
		overflowPacketCount = 0;
		this.fragmentChunks.clear();
		fragmentChunkCount = 0;
		videoContinuity = -1;
		videoContinuityOk = true;
	}
	
	/**
	 * Begins a new audio PES of audioLen payload bytes. The timecode is the second PES timestamp,
	 * passed as videoDTS, when present, and otherwise the first; the header length to strip is 7
	 * for AAC and 0 otherwise.
	 */
	private final void startAudioPacket(RTPTrack rtpTrack, int audioLen, long timecode, long videoDTS)
	{
		audioPacketLen = audioLen;
		audioPacketReceived = 0;
		
		// ADTS header length
		audioHeaderLen = audioCodec == 10?7:0;
		
		m_audioPacket.clearFragments();
		
		audioTimecode.set(videoDTS >= 0?videoDTS:timecode);
			
		audioPacketSizeCheck = 0;
		audioBuffer = null;
	}

	/**
	 * Adds a merged PES's length to the frame's expected size; a length of 0 leaves the expected
	 * size unchanged.
	 */
	private final void extendVideoPending(RTPTrack rtpTrack, int videoLen)
	{
		videoPacketLen += videoLen;
	}
	
	/**
	 * Begins a new video frame of videoLen bytes and clears its fragments. The timecode becomes
	 * videoPTS if present, else videoDTS, and stays unchanged when neither is present; each
	 * present timestamp is stored with its use flag for flushVideo.
	 */
	private final void startVideoPacket(RTPTrack rtpTrack, int videoLen, long videoDTS, long videoPTS)
	{
		videoPacketLen = videoLen;
		videoPacketReceived = 0;
		videoPacket.clearFragments();
		
		videoPacketSegmentCount = 0;
		
		if (videoPTS >= 0 || videoDTS >= 0)
			videoTimecode.set(videoPTS >= 0?videoPTS:videoDTS);
		
		useDTS = false;
		if (videoDTS >= 0)
		{
			this.videoDTS.set(videoDTS);
			useDTS = true;
		}

		usePTS = false;
		if (videoPTS >= 0)
		{
			this.videoPTS.set(videoPTS);
			usePTS = true;
		}
		
		pendingFragment.clear();
		overflowFragment = null;
		overflowFound = false;
		overflowPacketCount = 0;
		fragmentChunks.clear();
		fragmentChunkCount = 0;
	}

	/**
	 * Tracks audio continuity, then accepts a chunk only when an audio track exists, a PES has
	 * started and the chunk fits within the expected PES length; a chunk that would overflow is
	 * dropped whole. The first chunk of a PES decides between passing frame data through without
	 * its header and buffering the whole PES for splitting. Reaching the expected length flushes
	 * at once.
	 */
	private final void appendAudioPayload(RTPTrack rtpTrack, int continuityLevel, byte[] buffer, int bufferOffset, int bufferLen)
	{
		// A negative level skips the check, and the first counted chunk sets the next expected
		// value; for example, counters 14, 15, 0 pass because 16 % 16 is 0, while 14 followed by 0
		// marks a gap.
		if (continuityLevel>=0)
		{
			if (audioContinuity>=0)
			{
				if (audioContinuity % 16 != continuityLevel)
					audioContinuityOk = false;
				audioContinuity++;
			}
			else
			{
				audioContinuity = continuityLevel+1;
				audioContinuityOk = true;
			}
		}
		
		if (audioTrack != null && audioPacketLen >= 0 && audioPacketReceived + bufferLen <= audioPacketLen)
		{
			int len = bufferLen;
			int srcOffset = bufferOffset;
			
			if (splitAudioFrames)
			{
				if (audioCodec == 10)
				{
					boolean paramsChanged = false;
	
					AACFrame testFrame = null;
					
					// Only the first chunk of a PES with at least 7 bytes is inspected, since it
					// starts with the ADTS header; the header length to strip becomes 7, or 9 when
					// a CRC is present.
					if (audioPacketReceived == 0 && len >= 7)
					{
						testFrame = AACUtils.decodeFrame(buffer, srcOffset);
						if (lastAudioRateIndex >= 0)
							paramsChanged = !AACUtils.compareFrameParams(buffer, srcOffset, lastAudioRateIndex, lastAudioChannelIndex);
						else
							paramsChanged = true;
	
						audioHeaderLen = 7;
						
						if (testFrame != null)
							audioHeaderLen += testFrame.isErrorBitsAbsent() ? 0 : 2;
					}
									
					// more than one frame in this PES packet means the frames are buffered and split on flush
					if (audioPacketSizeCheck == 0 && testFrame != null)
						audioPacketSizeCheck = this.audioPacketLen > testFrame.getSize()?1:-1;
					
					if (paramsChanged && testFrame != null)
					{
						lastAudioRateIndex = testFrame.getRateIndex();
						lastAudioChannelIndex = testFrame.getChannelIndex();
	
						byte[] aacCodecConfigBytes = new byte[2];
						AACUtils.encodeAACCodecConfig(testFrame, aacCodecConfigBytes,0);
						audioTrack.setCodecConfig(aacCodecConfigBytes);
						
						rtpTrack.getStream().resetSentMetadataFlag();
						
						needsCodecConfig = true;
					}
				}
				else if (audioCodec == 2 && (audioPacketReceived == 0 && len >= 4))
				{
					if (mp3HeaderData == null)
					{
						mp3HeaderData = new MP3HeaderData();
						mp3Buffer = new byte[4];
					}

					try { System.arraycopy(buffer, srcOffset, mp3Buffer, 0, mp3Buffer.length); } catch (Exception e) {}

					int headerBits = MP3BufferedDecoder.syncHeader((byte)0x00, mp3Buffer, mp3HeaderData);
					if (headerBits != 0)
					{
						MP3BufferedDecoder.decodeHeader(headerBits, 0, mp3HeaderData);

						int frameLen = MP3BufferedDecoder.calculateFrameSize(mp3HeaderData);

						audioPacketSizeCheck = this.audioPacketLen > frameLen+4?1:-1;
					}
				}
			}
	
			if (splitAudioFrames && audioPacketSizeCheck <= 0)
			{
				// strip the frame header and pass the raw frame through
				if (audioHeaderLen > 0)
				{
					// A header split across chunks is stripped over several calls; for example, 9
					// header bytes and a 5-byte chunk leave 4 bytes to strip from the next chunk.
					if (audioHeaderLen <= len)
					{
						len -= audioHeaderLen;
						srcOffset += audioHeaderLen;
						
						audioHeaderLen = 0;
					}
					else
					{
						audioHeaderLen -= len;
						srcOffset += len;
						len = 0;
					}
				}
				
				if (len > 0)
				{
					RTPPacketFragment fragment = new RTPPacketFragment(buffer, srcOffset, len);
					m_audioPacket.addFragment(fragment);
				}
			}
			else
			{
				// The buffer reserves room at its start for the previous tail, which flushAudio
				// copies in, and chunks are placed after it in arrival order.
				int leftOverSize = m_aacLeftOverBuffer != null ? m_aacLeftOverBuffer.length : 0;
	
				if (audioBuffer == null)
					audioBuffer = new byte[audioPacketLen + leftOverSize];
				
				try { System.arraycopy(buffer, bufferOffset, audioBuffer, leftOverSize + audioPacketReceived, bufferLen); } catch (Exception e) {}
			}
			
			audioPacketReceived += bufferLen;
			
			if (audioPacketReceived == audioPacketLen)
				flushAudio(rtpTrack);
		}
	}

	/**
	 * Tracks video continuity as the audio path does, then appends a chunk to the frame. When the
	 * previous fragment ends in a byte of 0 or 1, that fragment and the chunk are copied into one
	 * new buffer, so that a start code split between transport packets stays contiguous for
	 * convertStartCodes, which matches start codes only within one fragment.
	 */
	private final void appendVideoFragment(RTPTrack rtpTrack, int continuityCounter, byte[] buffer, int bufferOffset, int bufferLen, boolean filterSilence)
	{
		if (continuityCounter>=0)
		{
			if (videoContinuity>=0)
			{
				if (videoContinuity % 16 != continuityCounter)
					videoContinuityOk = false;
				videoContinuity++;
			}
			else
			{
				videoContinuity = continuityCounter+1;
				videoContinuityOk = true;
			}
		}
		
		RTPPacketFragment lastFragment = videoPacket.getLastFragment();

		if (lastFragment != null)
		{
			byte[] lastFragmentBuffer = lastFragment.getBuffer();
			int lastFragmentLen = lastFragment.getLen();
			int lastFragmentOffset = lastFragment.getOffset();
			// a start code may be split across fragments, so join them
			if (lastFragmentLen > 0 && (lastFragmentBuffer[lastFragmentOffset+(lastFragmentLen-1)] & 0xff) <= 1)
			{
				byte[] appendBuffer = new byte[lastFragmentLen + bufferLen];
				int offset = 0;
				try { System.arraycopy(lastFragmentBuffer, lastFragmentOffset, appendBuffer, offset, lastFragmentLen); } catch (Exception e) {}
				offset+=lastFragmentLen;
				try { System.arraycopy(buffer, bufferOffset, appendBuffer, offset, bufferLen); } catch (Exception e) {}
				offset+=bufferLen;
				
				lastFragment.setBuffer(appendBuffer);
				lastFragment.setOffset(0);
				lastFragment.setLen(offset);

				videoPacketReceived += bufferLen;
				// The merged path adds the chunk's size to the packet directly, since no fragment
				// is added.
				videoPacket.incSize(bufferLen);
				
				return;
			}
		}
		
		videoPacket.addFragment(new RTPPacketFragment(buffer, bufferOffset, bufferLen));
		
		videoPacketReceived += bufferLen;
	}
	
	/**
	 * Delegates to appendVideoFragment; a continuity level of -1 skips the counter check, as used
	 * for bytes re-fed from videoBuffer.
	 */
	private final void appendVideoPayload(RTPTrack rtpTrack, int continuityLevel, byte[] buffer, int bufferOffset, int bufferLen)
	{
		appendVideoFragment(rtpTrack, continuityLevel, buffer, bufferOffset, bufferLen, false);
	}

	// Replaces Annex B start codes with 4-byte NAL unit lengths
	private final void convertStartCodes(RTPPacket packet)
	{
		// position is the packet-wide offset of the current fragment's start; the nal variables
		// and lastBuffer remember where the previous start code sits, so its length can be written
		// once the next start code or the end of the packet is found.
		int position = 0;
		int nalFragmentPosition = -1;
		int nalStartOffset = -1;
		int nalBufferOffset = -1;
		byte[] lastBuffer = null;
		
		for(RTPPacketFragment fragment : packet.getFragments())
		{
			byte[] buffer = fragment.getBuffer();
			int offset = fragment.getOffset();
			int len = fragment.getLen();
			
			boolean dirty = false;

			// Sampling every third byte still hits one byte of any 00 00 01, all of which are 0 or
			// 1; the inner loop then steps back up to two bytes to land on its first zero.
			for(int i=0; i<len; i+=3)
			{
				if ((buffer[offset+i] & 0xff) <= 1)
				{
					boolean fnd = false;
					boolean hasPadding = false;
					int count = 0;
					int startOfSegment = i;
					
					while ((buffer[offset+i] & 0xff) <= 1)
					{
						if (i < len-2 && buffer[offset+i+0] == 0x00 && buffer[offset+i+1] == 0x00 && buffer[offset+i+2] == 0x01)
						{
							fnd = true;
							break;
						}
						
						count++;
						if (count > 2 || i <= 0)
							break;
						i--;
					}
					
					if (!fnd)
					{
						i = startOfSegment;
					}
					else
					{
						// A zero before the start code makes it 4 bytes long, which can hold the
						// length in place.
						if (i > 0 && buffer[offset + i - 1] == 0x00)
						{
							i--;
							hasPadding = true;
						}
	
						// write the length of the previous NAL unit into its start code
						if (nalFragmentPosition >= 0)
							BufferUtils.intToByteArray(position + i - (nalFragmentPosition + nalStartOffset) - 4, lastBuffer, nalBufferOffset + nalStartOffset, 4);
						
						// a 3-byte start code needs one more byte to hold the length
						if (!hasPadding)
						{
							// The fragment is rebuilt one byte longer with a zero inserted before
							// the start code, so later offsets in this fragment shift by one.
							int newLen = len+1;
							byte[] newBuffer = new byte[newLen];
							
							int newBufferOffset = 0;
							if (i > 0)
							{
								try { System.arraycopy(buffer, offset, newBuffer, newBufferOffset, i); } catch (Exception e) {}
								newBufferOffset+=i;
							}

							newBuffer[newBufferOffset] = (byte)0x00;
							newBufferOffset++;
							
							try { System.arraycopy(buffer, offset+i, newBuffer, newBufferOffset, len-i); } catch (Exception e) {}
	
							buffer = newBuffer;
							offset = 0;
							len = newLen;
							dirty = true;
						}
						
						nalFragmentPosition = position;
						nalStartOffset = i;
						nalBufferOffset = offset;
						lastBuffer = buffer;
						
						// Skips past the start code; with the loop's step of 3, the scan resumes
						// five bytes after its first byte.
						i += 2;
					}
				}
			}
			
			if (dirty)
			{
				fragment.setBuffer(buffer);
				fragment.setOffset(offset);
				fragment.setLen(len);
			}
			
			position+=len;
		}
		
		// The last NAL unit runs to the end of the packet; for example, a 4-byte start code at
		// offset 20 of a 60-byte packet gets length 36.
		if (nalFragmentPosition >= 0)
			BufferUtils.intToByteArray(position - (nalFragmentPosition + nalStartOffset) - 4, lastBuffer, nalBufferOffset + nalStartOffset, 4);
		
		// The packet size includes the bytes inserted for 3-byte start codes.
		packet.setSize(position);
	}

	/**
	 * A byte range within a shared array.
	 */
	class TempChunk
	{
		public byte[]	bytes = null;
		public int		offset = 0;
		public int		len = 0;

		public TempChunk(byte[] bytes, int offset, int len)
		{
			this.bytes = bytes;
			this.offset = offset;
			this.len = len;
		}
	}
	
	/**
	 * A byte range plus an index; clear() empties it and is called at every video frame start and
	 * flush.
	 */
	class PendingFragment
	{
		public byte[]	bytes = null;
		public int		offset = 0;
		public int		len = 0;
		public int		index = 0;

		public void clear()
		{
			bytes = null;
			offset = 0;
			len = 0;
			index = 0;
		}
	}
	
	/**
	 * A PAT section being assembled across packets: a buffer sized to the section's entry bytes,
	 * the bytes filled so far and the next continuity counter expected.
	 */
	class PATHolder
	{
		private byte[] buffer = null;
		private int filled = 0;
		private int continuity = -1;
	}
	
	/**
	 * Like PATHolder, for one PMT PID, plus the program number taken from the section header.
	 */
	class PMTHolder
	{
		private byte[] buffer = null;
		private int filled = 0;
		private int continuity = -1;
		private int programPid = 0;
	}
	
	/**
	 * Descriptor fields with a printable form for the dumps.
	 */
	class H222Descriptor
	{
		public int descriptorTag;
		public int descriptorLen;
		public int systemId;
		public int pid;
		public byte[] data;
		public int totalLen;
		
		@Override
		public String toString()
		{
			return FileChunk.equals(602 / 151, "") + descriptorTag + Base64.lastIndexOf("", 754 / 250) + descriptorLen + Base64.lastIndexOf("", 1336 / 206)+systemId+Base64.lastIndexOf("", 81 - 27)+Integer.toHexString(pid)+Base64.lastIndexOf("", 27 * 27)+(data==null?Base64.lastIndexOf("", 57 * 49):""+data.length+FileChunk.equals(13 * 23, "")+DebugUtils.formatBytesShort(data));
		}
	}
}
