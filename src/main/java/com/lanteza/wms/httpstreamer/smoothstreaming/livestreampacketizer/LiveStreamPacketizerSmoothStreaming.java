/*
 * Turns a live stream's packets into Smooth Streaming fragments, keeps a manifest describing them,
 * and records every fragment step in separate audio and video repeater lists. Packets go to a
 * packet handler, and fragments are built through the public start, add-packet, end and set-header
 * calls. For one start time these must run in that order: start creates a pending fragment,
 * packets fill it, end sets its duration, and the header call commits it to the fragment store.
 * Each commit and each clear rebuilds the manifest text under ismcXMLLock, which the getters read.
 * The repeater lists, their shared sequence counter and the PlayReady key and encryptors are
 * guarded by reapeaterItemsLock.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTracks;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerSmoothStreaming extends LiveStreamPacketizerBase
{
	/**
	 * Timecodes here run at this many ticks per millisecond: getPlaylistDuration divides by 10000
	 * to get milliseconds, and updateISMCXML multiplies the millisecond manifest target by 10000.
	 */
	public static final int MILLISTOSILVERLIGHT = 10000;
	
	/**
	 * Committed fragments per track. The constructor argument matches the type code used by the
	 * same track's repeater list and repeater items: 9 for video, 8 for audio.
	 */
	protected SmoothStreamingFragments videoFragments = new SmoothStreamingFragments(9);
	protected SmoothStreamingFragments audioFragments = new SmoothStreamingFragments(8);

 	/**
 	 * Fragments still being assembled, keyed by start timecode. An entry lives from startFragment
 	 * until setFragmentHeader removes it, so a second fragment started at the same timecode
 	 * replaces the first in the map.
 	 */
 	protected Map<Long, SmoothStreamingPendingFragment> pendingVideoFragments = new HashMap<Long, SmoothStreamingPendingFragment>();
	protected Map<Long, SmoothStreamingPendingFragment> pendingAudioFragments = new HashMap<Long, SmoothStreamingPendingFragment>();

	protected String xmlISMC = Base64.lastIndexOf("", 827 / 242);
	/**
	 * Published manifest pieces. updateISMCXML writes them all together, and the synchronized
	 * getters below read them under ismcXMLLock.
	 */
	protected String xmlSmoothStreamingMedia = "";

	protected boolean xmlIsVideo = false;
	protected String xmlStreamIndexVideo = "";
	protected String xmlQualityLevelVideo = "";
	protected String xmlSamplesVideo = "";

	protected boolean xmlIsAudio = false;
	protected String xmlStreamIndexAudio = "";
	protected String xmlQualityLevelAudio = "";
	protected String xmlSamplesAudio = "";
	
	protected boolean xmlIsData = false;
	protected String xmlData = "";
	
	protected boolean xmlIsProtection = false;
	protected String xmlProtection = "";

	/**
	 * Guards every xml field. It is also handed to dataTracks, so data-track changes and manifest
	 * building share one monitor.
	 */
	protected Object ismcXMLLock = new Object();

	protected SmoothStreamingPacketHandler packetHandler = new SmoothStreamingPacketHandler();
	
	/**
	 * The defaults below apply unless init finds the matching property; durations are in
	 * milliseconds.
	 */
	protected int readAheadSize = 2;

	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;
	protected int smoothBufferTargetDuration = 50000;
	protected int smoothMinimumVideoFragmentDuration = 0;
	protected int smoothBufferMinFragmentCount = 4;
	protected int smoothManifestTargetDuration = 24000;
	protected int smoothManifestMinFragmentCount = 4;
	protected int smoothRepeaterTargetDuration = 24000;
	protected int smoothRepeaterMinFragmentCount = 4;
	protected int smoothPlayReadyH264ClearSize = 5;

	protected int smoothFragmentTargetAudioDuration = 2000;
	protected int smoothFragmentMaximumAudioDuration = 20000;

	/**
	 * Next id handed out by startFragmentAudio and startFragmentVideo. Ids start at 0 and are
	 * compared with maxChunkLogCount to limit per-fragment logging.
	 */
	protected long nextFragmentIdVideo = 0;
	protected long nextFragmentIdAudio = 0;
	protected int maxChunkLogCount = 10;
	protected int packetSortTime = 0;
	
	/**
	 * Guards both repeater lists, repeaterSeq, and the PlayReady key and encryptors.
	 */
	protected Object reapeaterItemsLock = new Object();
	/**
	 * Counts every item added to either repeater list. A reader can compare it with a value it saw
	 * earlier to tell whether anything new arrived.
	 */
	protected long repeaterSeq = 0;
	protected SmoothStreamingRepeaterList repeaterListAudio = null;
	protected SmoothStreamingRepeaterList repeaterListVideo = null;
	
	protected SmoothStreamingDataTracks dataTracks = new SmoothStreamingDataTracks(ismcXMLLock);

	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;

	protected String contextStr = "";
	
	public Object getManifestLock()
	{
		return ismcXMLLock;
	}
	
	/**
	 * Both repeater lists share reapeaterItemsLock, so adding to a list and bumping repeaterSeq
	 * happen as one step.
	 */
	public LiveStreamPacketizerSmoothStreaming()
	{
		repeaterListAudio = new SmoothStreamingRepeaterList(reapeaterItemsLock, 8);
		repeaterListVideo = new SmoothStreamingRepeaterList(reapeaterItemsLock, 9);
	}

	@Override
	public void init(String streamName, String streamType, IApplicationInstance applicationInstance, LiveStreamPacketizerItem params)
	{
		// The base init runs first because getProperties below reads what it sets up.
		super.init(streamName, streamType, applicationInstance, params);
		// Stream context used as a prefix in log messages and handed to both fragment stores.
		this.contextStr = applicationInstance.getContextStr()+""+streamName;
		
		WMSProperties props = this.getProperties();
		WMSProperties appProps = applicationInstance.getProperties();
		
		readAheadSize = props.getPropertyInt(FileChunk.equals(12 - -59, ""), readAheadSize);

		smoothBufferTargetDuration = props.getPropertyInt(Base64.lastIndexOf("", 17 * 63), smoothBufferTargetDuration);
		smoothMinimumVideoFragmentDuration = props.getPropertyInt(Base64.lastIndexOf("", 10 - 41), smoothMinimumVideoFragmentDuration);
		smoothManifestTargetDuration = props.getPropertyInt(FileChunk.equals(424 / 139, ""), smoothManifestTargetDuration);
		smoothRepeaterTargetDuration = props.getPropertyInt(Base64.lastIndexOf("", 100 - 50), smoothRepeaterTargetDuration);
		
		smoothBufferMinFragmentCount = props.getPropertyInt(Base64.lastIndexOf("", 25 * 5), smoothBufferMinFragmentCount);
		smoothManifestMinFragmentCount = props.getPropertyInt(FileChunk.equals(41 * 41, ""), smoothManifestMinFragmentCount);
		smoothRepeaterMinFragmentCount = props.getPropertyInt(Base64.lastIndexOf("", 13 * 19), smoothRepeaterMinFragmentCount);

		smoothPlayReadyH264ClearSize = props.getPropertyInt(FileChunk.equals(461 / 114, ""), smoothPlayReadyH264ClearSize);
		
		smoothFragmentTargetAudioDuration = props.getPropertyInt(Base64.lastIndexOf("", 1144 / 165), smoothFragmentTargetAudioDuration);
		smoothFragmentMaximumAudioDuration = props.getPropertyInt(Base64.lastIndexOf("", 57 - -2), smoothFragmentMaximumAudioDuration);
		
		maxChunkLogCount = props.getPropertyInt(Base64.lastIndexOf("", 599 / 171), maxChunkLogCount);
		// Two keys are read for this value. The second overrides the first when present; otherwise
		// the first key's value or the default stays. packetSortTime below follows the same
		// pattern.
		maxChunkLogCount = props.getPropertyInt(FileChunk.equals(144 / 33, ""), maxChunkLogCount);

		packetSortTime = props.getPropertyInt(Base64.lastIndexOf("", -58 - 42), packetSortTime);
		packetSortTime = props.getPropertyInt(FileChunk.equals(-95 + 121, ""), packetSortTime);
		
		// Both tracks get the same buffer and manifest limits, so their windows line up when the
		// manifest is built.
		videoFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		videoFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		videoFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		videoFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		videoFragments.setContextStr(contextStr);
		
		audioFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		audioFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		audioFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		audioFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		audioFragments.setContextStr(contextStr);
		
		smoothStreamingMediaMajorVersion = props.getPropertyInt(FileChunk.equals(54 + 55, ""), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = props.getPropertyInt(Base64.lastIndexOf("", 960 / 171), smoothStreamingMediaMinorVersion);

		// Application properties are read after the stream properties, so an application-level
		// version setting wins over a stream-level one.
		smoothStreamingMediaMajorVersion = appProps.getPropertyInt(Base64.lastIndexOf("", -43 - -5), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appProps.getPropertyInt(Base64.lastIndexOf("", 47 - -16), smoothStreamingMediaMinorVersion);

		// The key comes from the utility lookup, or from an empty key info if that lookup returns
		// null. The module hook can then fill it in. The key is kept only if it ends up complete;
		// otherwise no encryptors are created and the manifest gets no protection section.
		PlayReadyKeyInfo playReadyKeyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(applicationInstance, streamName);
		if (playReadyKeyInfo == null) playReadyKeyInfo = new PlayReadyKeyInfo();
		applicationInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(applicationInstance, streamName, playReadyKeyInfo);
		if (!playReadyKeyInfo.isComplete()) playReadyKeyInfo = null;
		if (playReadyKeyInfo != null)
		{
			this.setPlayReadKeyInfo(playReadyKeyInfo);
		}
		
		// The handler receives this packetizer only after every setting above has been read.
		packetHandler.init(this);		
	}
	
	/**
	 * The key and both encryptors are swapped under one lock, so a reader never sees a key paired
	 * with encryptors built from another key. Passing null removes both encryptors.
	 */
	public void setPlayReadKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		synchronized (reapeaterItemsLock)
		{
			this.playReadyKeyInfo = playReadyKeyInfo;
			if (playReadyKeyInfo != null)
			{
				// Audio and video get separate encryptor instances, initialised from the same key.
				playReadyEncryptorAudio = new PlayReadyEncryptor();
				playReadyEncryptorAudio.init(playReadyKeyInfo);
				
				playReadyEncryptorVideo = new PlayReadyEncryptor();
				playReadyEncryptorVideo.init(playReadyKeyInfo);
			}
			else
			{
				playReadyEncryptorAudio = null;
				playReadyEncryptorVideo = null;
			}
		}

		if (playReadyKeyInfo != null)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf("", 1252 / 206)+this.contextStr+FileChunk.equals(121 / 38, "")+PlayReadyUtils.algorithmIdToString(playReadyKeyInfo.getAlgorithmId())+Base64.lastIndexOf("", 1482 / 220)+playReadyKeyInfo.getKeyIdAsString());
		}
	}
	
	public PlayReadyKeyInfo getPlayReadKeyInfo()
	{
		synchronized (reapeaterItemsLock)
		{
			return this.playReadyKeyInfo;
		}
	}

	public void internalStartStream(IMediaStream stream)
	{
	    packetHandler.startStream(stream);
	}

	/**
	 * Replaces the packet handler with a fresh one, then drops all pending and committed fragments
	 * of both tracks. Each clear also rebuilds the manifest and adds a clear item to its repeater
	 * list.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.lastIndexOf("", 57 - 42)+stream.getContextStr()+"");
	    packetHandler = new SmoothStreamingPacketHandler();
		packetHandler.init(this);		
		clearFragmentAudio();
		clearFragmentVideo();
	}

	/**
	 * The activity time is updated before the packet is handed on, using the same timestamp the
	 * handler receives.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket sourcePacket)
	{		
	    long now = System.currentTimeMillis(); 
        this.touch(now);
	    packetHandler.handlePacket(now, stream, sourcePacket);
	}
	
	public long getRepeaterAudioLastSeqence()
	{
		return repeaterListAudio.getRepeaterLastSeqence();
	}

	public void getRepeaterAudioItems(List<SmoothStreamingRepeaterHolder> repeaterItems, long lastSequence)
	{
		repeaterListAudio.getRepeaterItems(repeaterItems, lastSequence);
	}

	public long getRepeaterVideoLastSeqence()
	{
		return repeaterListVideo.getRepeaterLastSeqence();
	}

	/**
	 * Read under the repeater lock, so the value agrees with the contents of the lists at that
	 * moment.
	 */
	public long getRepeaterLastSeqence()
	{
		long seq = -1;
		synchronized (reapeaterItemsLock)
		{
			seq = repeaterSeq;
		}
		return seq;
	}

	public void getRepeaterVideoItems(List<SmoothStreamingRepeaterHolder> repeaterItems, long lastSequence)
	{
		repeaterListVideo.getRepeaterItems(repeaterItems, lastSequence);
	}

	/**
	 * Every item bumps repeaterSeq. Only end-of-fragment callers ask for a trim, which uses the
	 * repeater limits and the earlier of the two tracks' last fragment start timecodes as its
	 * reference.
	 */
	private final void addAudioRepeaterItem(SmoothStreamingRepeaterHolder repHolder, boolean trim)
	{
		synchronized (reapeaterItemsLock)
		{
			repeaterListAudio.addRepeaterItem(repHolder);
			repeaterSeq++;
			if (trim)
				repeaterListAudio.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getLastFragmentStartTimecode());
		}
	}

	private final void addVideoRepeaterItem(SmoothStreamingRepeaterHolder repHolder, boolean trim)
	{
		synchronized (reapeaterItemsLock)
		{
			repeaterListVideo.addRepeaterItem(repHolder);
			repeaterSeq++;
			if (trim)
				repeaterListVideo.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getLastFragmentStartTimecode());
		}
	}

	/**
	 * The stored fragment's stop equals start plus duration; for example, start 20,000,000 with
	 * duration 20,000,000 gives stop 40,000,000. Its payload is the header bytes followed by each
	 * frame's fragments in arrival order. The store is then trimmed against nowTime, which callers
	 * pass as the earlier last start timecode of the two tracks rather than wall time, and the
	 * manifest is rebuilt.
	 */
	private final void commitPendingFragment(SmoothStreamingFragments fragments, SmoothStreamingPendingFragment pendingFragment, SmoothStreamingFragmentHeader fragmentHeader, long nowTime)
	{
		SmoothStreamingFragment fragment = new SmoothStreamingFragment();
		fragment.setStartTimecode(pendingFragment.startTime);
		fragment.setStopTimecode(pendingFragment.startTime+pendingFragment.duration);
		fragment.setMediaInfoAudio(pendingFragment.mediaInfoAudio);
		fragment.setMediaInfoVideo(pendingFragment.mediaInfoVideo);
		fragment.setDuration(pendingFragment.duration);
		
		RTPPacketFragmentList fragmentList = fragment.getFragmentList();
		fragmentList.addPacketFragment(fragmentHeader.getHeaderData());
		
		for(SmoothStreamingMediaPacket mediaPacket : pendingFragment.frames)
		{
			fragmentList.addPacketFragments(mediaPacket.getFragmentList());
		}
		
		fragments.addFragment(fragment.getStartTimecode(), fragment);
		fragments.trim(nowTime);
		updateISMCXML();
	}

	/**
	 * Drops pending and committed audio, rebuilds the manifest without audio, and records a clear
	 * item (repeater type 5) that carries no fragment id or time.
	 */
	public void clearFragmentAudio()
	{
		pendingAudioFragments.clear();
		audioFragments.clear();
		updateISMCXML();
		
		SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		repeaterItem.setType(8);
		repeaterItem.setRepeaterType(5);
		addAudioRepeaterItem(repeaterItem, false);
		
	}

	/**
	 * Opens a pending audio fragment under its start time and records a start item (repeater type
	 * 1). Repeaters therefore see the fragment id before any of its data.
	 */
	public void startFragmentAudio(long startTime)
	{
		SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
		pendingFragment.startTime = startTime;
		pendingFragment.fragmentId = nextFragmentIdAudio++;

		pendingAudioFragments.put(new Long(startTime), pendingFragment);
		
		SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		repeaterItem.setFragmentId(pendingFragment.fragmentId);
		repeaterItem.setType(8);
		repeaterItem.setRepeaterType(1);
		repeaterItem.setStartTime(startTime);
		addAudioRepeaterItem(repeaterItem, false);
	}

	/**
	 * Null packets are ignored. A packet whose start time has no pending fragment, because it was
	 * never started or was already committed by setFragmentAudioHeader, is logged and dropped.
	 * Each accepted packet is also recorded as a repeater type 2 item.
	 */
	public void addFragmentAudioMediaPacket(long startTime, SmoothStreamingMediaPacket mediaPacket)
	{
		if (mediaPacket != null)
		{
			Long pendingStartTime = new Long(startTime);
			
			SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.get(pendingStartTime);
			if (pendingFragment != null)
			{
				pendingFragment.frames.add(mediaPacket);
				
				SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
				repeaterItem.setFragmentId(pendingFragment.fragmentId);
				repeaterItem.setType(8);
				repeaterItem.setRepeaterType(2);
				repeaterItem.setStartTime(startTime);
				repeaterItem.setMediaPacket(mediaPacket);
				addAudioRepeaterItem(repeaterItem, false);
			}
			else
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.equals(287 / 53, "")+getContextStr()+Base64.lastIndexOf("", 125 + 59)+startTime);
			}
		}
	}

	// earliest of the last audio and video fragment start timecodes, -1 if neither is set
	private final long getLastFragmentStartTimecode()
	{
		// Timecodes of 0 or less count as unset, so a track whose last fragment starts at 0 is
		// treated as having none.
		long audioTimecode = audioFragments.getLastStartTimecode();		
		long videoTimecode = videoFragments.getLastStartTimecode();
		
		if (audioTimecode > 0 && videoTimecode > 0)
		{
			return Math.min(audioTimecode, videoTimecode);
		}
		else if (audioTimecode > 0)
		{
			return audioTimecode;
		}
		else if (videoTimecode > 0)
		{
			return videoTimecode;
		}
		return -1;
	}

	/**
	 * Removes the pending fragment, so this must follow endFragmentAudio, which sets the duration
	 * that gets committed. A second call for the same start time finds nothing and does nothing.
	 * After the commit, a header item (repeater type 3) carrying the header and media info is
	 * recorded.
	 */
	public void setFragmentAudioHeader(long startTime, SmoothStreamingFragmentHeader fragmentHeader, SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.remove(new Long(startTime));
		if (pendingFragment != null)
		{
			pendingFragment.mediaInfoAudio = mediaInfoAudio;

			commitPendingFragment(audioFragments, pendingFragment, fragmentHeader, getLastFragmentStartTimecode());
			
			SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
			repeaterItem.setFragmentId(pendingFragment.fragmentId);
			repeaterItem.setType(8);
			repeaterItem.setRepeaterType(3);
			repeaterItem.setStartTime(startTime);
			repeaterItem.setFragmentHeader(fragmentHeader);
			repeaterItem.setMediaInfoAudio(mediaInfoAudio);
			addAudioRepeaterItem(repeaterItem, false);

			// Logs a fragment while its id is at most maxChunkLogCount, or every fragment when
			// that is 0. With the default of 10, ids 0 through 10 are logged. The duration is
			// divided by 10000 to log milliseconds.
			if (maxChunkLogCount == 0 || pendingFragment.fragmentId <= maxChunkLogCount)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.equals(86 + 20, "") + getContextStr() + Base64.lastIndexOf("", 51 - -26) + (pendingFragment.fragmentId) + Base64.lastIndexOf("", 37 + 85) + pendingFragment.frames.size() + FileChunk.equals(43 * 47, "") + (pendingFragment.duration /10000 ));
			}
		}
	}

	/**
	 * Sums the gaps between successive frame timecodes, plus the gap from the last frame to
	 * endTime. Any negative gap is replaced by the last non-negative gap, or 0 if there is none
	 * yet. Example: frames at 0, 400, 300 and 700 with endTime 900 give 400 + 400 + 400 + 200 =
	 * 1400. With no frames the result is 0.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment pendingFragment, long endTime)
	{
		long calcTime = 0;
		long start = -1;
		long lastDuration = 0;
		for(SmoothStreamingMediaPacket mediaPacket : pendingFragment.frames)
		{
			long ts = mediaPacket.getTimecode();
			if (start >= 0)
			{
				long duration = ts - start;
				if (duration <  0)
				{
					duration = lastDuration;
				}
				else
				{
					lastDuration = duration;
				}
				calcTime += duration;
			}
			start = ts;
		}
		if (start >= 0)
		{
			long duration = endTime - start;
			if (duration < 0)
				duration = lastDuration;
			calcTime += duration;
		}
		return calcTime;
	}
	
	/**
	 * The duration is the plain difference unless that comes out negative (end before start); then
	 * it is rebuilt from the frame timecodes. The pending entry stays in place for
	 * setFragmentAudioHeader to commit. This end item is the only audio item that trims the
	 * repeater list.
	 */
	public void endFragmentAudio(long startTime, long endTime)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.get(new Long(startTime));
		if (pendingFragment != null)
		{
			pendingFragment.duration = endTime-startTime;
			if (pendingFragment.duration < 0)
			{
				pendingFragment.duration = recalculateDuration(pendingFragment, endTime);
			}
			
			SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
			repeaterItem.setFragmentId(pendingFragment.fragmentId);
			repeaterItem.setType(8);
			repeaterItem.setRepeaterType(4);
			repeaterItem.setStartTime(startTime);
			repeaterItem.setEndTime(endTime);
			addAudioRepeaterItem(repeaterItem, true);

		}
		else
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.lastIndexOf("", 31 * 27)+getContextStr()+FileChunk.equals(555 / 144, "")+startTime);
		}
		
	}
	
	/**
	 * Video counterpart of clearFragmentAudio: it clears pending and stored video, rebuilds the
	 * manifest, and records a type 9 clear item.
	 */
	public void clearFragmentVideo()
	{
		pendingVideoFragments.clear();
		videoFragments.clear();
		updateISMCXML();
		
		SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		repeaterItem.setType(9);
		repeaterItem.setRepeaterType(5);
		addVideoRepeaterItem(repeaterItem, false);
		
	}

	/**
	 * Opens a pending video fragment and records its start item, as startFragmentAudio does for
	 * audio.
	 */
	public void startFragmentVideo(long startTime)
	{
		SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
		pendingFragment.startTime = startTime;
		pendingFragment.fragmentId = nextFragmentIdVideo++;

		pendingVideoFragments.put(new Long(startTime), pendingFragment);
		
		SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		repeaterItem.setFragmentId(pendingFragment.fragmentId);
		repeaterItem.setType(9);
		repeaterItem.setRepeaterType(1);
		repeaterItem.setStartTime(startTime);
		addVideoRepeaterItem(repeaterItem, false);
	}

	/**
	 * Same drop-and-log rule as the audio version when no pending fragment matches startTime.
	 */
	public void addFragmentVideoMediaPacket(long startTime, SmoothStreamingMediaPacket mediaPacket)
	{
		if (mediaPacket != null)
		{
			SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.get(new Long(startTime));
			if (pendingFragment != null)
			{
				pendingFragment.frames.add(mediaPacket);
				
				SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
				repeaterItem.setFragmentId(pendingFragment.fragmentId);
				repeaterItem.setType(9);
				repeaterItem.setRepeaterType(2);
				repeaterItem.setStartTime(startTime);				
				repeaterItem.setMediaPacket(mediaPacket);
				addVideoRepeaterItem(repeaterItem, false);
			}
			else
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.lastIndexOf("", 1373 / 203)+getContextStr()+FileChunk.equals(22 + 71, "")+startTime);
			}
		}
		
	}

	/**
	 * Same ordering rule as the audio version: endFragmentVideo must run first, or the committed
	 * fragment carries whatever duration the pending fragment held when it was created.
	 */
	public void setFragmentVideoHeader(long startTime, SmoothStreamingFragmentHeader fragmentHeader,	SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.remove(new Long(startTime));
		if (pendingFragment != null)
		{
			pendingFragment.mediaInfoVideo = mediaInfoVideo;

			commitPendingFragment(videoFragments, pendingFragment, fragmentHeader, getLastFragmentStartTimecode());

			SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
			repeaterItem.setFragmentId(pendingFragment.fragmentId);
			repeaterItem.setType(9);
			repeaterItem.setRepeaterType(3);
			repeaterItem.setStartTime(startTime);
			repeaterItem.setFragmentHeader(fragmentHeader);
			repeaterItem.setMediaInfoVideo(mediaInfoVideo);
			addVideoRepeaterItem(repeaterItem, false);

			if (maxChunkLogCount == 0 || pendingFragment.fragmentId <= maxChunkLogCount)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.lastIndexOf("", 54 - 22) + getContextStr() + FileChunk.equals(116 + 105, "") + (pendingFragment.fragmentId) + Base64.lastIndexOf("", 1272 / 199) + pendingFragment.frames.size() + Base64.lastIndexOf("", 57 - -42) + (pendingFragment.duration/10000 ));
			}
		}
	}
	
	/**
	 * The duration rule matches endFragmentAudio, and this is the only video item that trims the
	 * video repeater list.
	 */
	public void endFragmentVideo(long startTime, long endTime)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.get(new Long(startTime));
		if (pendingFragment != null)
		{
			pendingFragment.duration = endTime-startTime;
			if (pendingFragment.duration < 0)
			{
				pendingFragment.duration = recalculateDuration(pendingFragment, endTime);
			}

			SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
			repeaterItem.setFragmentId(pendingFragment.fragmentId);
			repeaterItem.setType(9);
			repeaterItem.setRepeaterType(4);
			repeaterItem.setStartTime(startTime);
			repeaterItem.setEndTime(endTime);
			addVideoRepeaterItem(repeaterItem, true);

		}
		else
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.lastIndexOf("", 120 + 85)+getContextStr()+FileChunk.equals(1008 / 172, "")+startTime);
		}
	}
	
    /**
     * Rebuilds every manifest piece from the current fragment stores, data tracks and key, then
     * publishes them together under ismcXMLLock. When neither track has fragments, nothing is
     * rebuilt and the earlier values stay. An exception thrown before the publishing block is
     * logged and leaves the published values unchanged.
     */
    public void updateISMCXML()
    {
        try
        {
			String strMediaInfo = "";
			String strStreamIndexVideo = "";
			String strQualityLevelVideo = "";
			StringBuffer sbSamplesVideo = new StringBuffer();
			
			String strStreamIndexAudio = "";
			String strQualityLevelAudio = "";
			StringBuffer sbSamplesAudio = new StringBuffer();
			
			StringBuffer sbDataTracks = new StringBuffer();
			StringBuffer sbProtection = new StringBuffer();
			
			int videoFragmentCount = videoFragments.size();
			int audioFragmentCount = audioFragments.size();
			int dataTrackCount = dataTracks.getDataTrackCount();
			
			if (videoFragmentCount > 0 || audioFragmentCount > 0)
			{
				long audioStartTime = -1;
				long audioEndTime = -1;
				
				long[] audioStartStopTimes = audioFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);
				long[] videoStartStopTimes = videoFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);
				// Target window length in ticks; the default of 24000 ms gives 240,000,000. A
				// larger third element from either track's start/stop array widens the window.
				long maxDuration = smoothManifestTargetDuration*10000;

				if (audioStartStopTimes != null)
					maxDuration = Math.max(maxDuration, audioStartStopTimes[2]);

				if (videoStartStopTimes != null)
					maxDuration = Math.max(maxDuration, videoStartStopTimes[2]);
	
				// With both tracks present, the window comes from their overlap. If the overlap is
				// at least the window, the window ends at the shared stop. Example with a
				// 240,000,000 window: audio 0..300,000,000 and video 100,000,000..350,000,000
				// overlap by 200,000,000. The window therefore starts at 100,000,000 and would end
				// at 340,000,000, which is within the later stop of 350,000,000, so it is kept.
				if (audioStartStopTimes != null && videoStartStopTimes != null)
				{
					long startTime = Math.max(audioStartStopTimes[0], videoStartStopTimes[0]);
					long stopTime = Math.min(audioStartStopTimes[1], videoStartStopTimes[1]);
					
					long tempDuration = stopTime-startTime;
					if (tempDuration >= maxDuration)
					{
						audioEndTime = stopTime;
						audioStartTime = audioEndTime-maxDuration;
						// A window is never placed before 0. It is shifted to start at 0 and keeps
						// its full length, even if that runs past the data.
						if (audioStartTime < 0)
						{
							audioStartTime = 0;
							audioEndTime = audioStartTime+maxDuration;
						}
					}
					else if (tempDuration > 0)
					{
						audioStartTime = startTime;
						audioEndTime = audioStartTime+maxDuration;
						if (audioEndTime > Math.max(audioStartStopTimes[1], videoStartStopTimes[1]))
						{
							audioEndTime = Math.max(audioStartStopTimes[1], videoStartStopTimes[1]);
							audioStartTime = audioEndTime-maxDuration;
							if (audioStartTime < 0)
							{
								audioStartTime = 0;
								audioEndTime = audioStartTime+maxDuration;
							}
						}
					}
					else
					{
						// With no overlap, the window ends at the later of the two stops.
						audioEndTime = Math.max(audioStartStopTimes[1], videoStartStopTimes[1]);
						audioStartTime = audioEndTime-maxDuration;
						if (audioStartTime < 0)
						{
							audioStartTime = 0;
							audioEndTime = audioStartTime+maxDuration;
						}
						
					}
				}
				else if (audioStartStopTimes != null)
				{
					// With a single track, the window ends at that track's stop.
					audioEndTime = audioStartStopTimes[1];
					audioStartTime = audioEndTime-maxDuration;
					if (audioStartTime < 0)
					{
						audioStartTime = 0;
						audioEndTime = audioStartTime+maxDuration;
					}
				}
				else if (videoStartStopTimes != null)
				{
					audioEndTime = videoStartStopTimes[1];
					audioStartTime = audioEndTime-maxDuration;
					if (audioStartTime < 0)
					{
						audioStartTime = 0;
						audioEndTime = audioStartTime+maxDuration;
					}
				}
				
				// Header line carrying the major and minor version and readAheadSize.
				strMediaInfo =
					Base64.lastIndexOf("", -5 - 17)+smoothStreamingMediaMajorVersion+FileChunk.equals(444 / 75, "")+smoothStreamingMediaMinorVersion+FileChunk.equals(41 * 27, "")+readAheadSize+FileChunk.equals(-5 - -51, "")+"\n";
				
				if (audioFragmentCount > 0)
				{
					// Media info and the sample list are read under the store's own lock, so they
					// describe the same set of fragments.
					synchronized(audioFragments.getLock())
					{
						SmoothStreamingMediaInfoAudio mediaInfoAudio = audioFragments.getMediaInfoAudio();
						strStreamIndexAudio = Base64.lastIndexOf("", 1065 / 248);
						
						String waveFormatExStr = "";
						// The hex-encoded wave format is added only when the media info has one.
						if (mediaInfoAudio.getAudioWaveFormatEx() != null)
						{
							waveFormatExStr = FileChunk.equals(1071 / 192, "")+BufferUtils.encodeHexString(mediaInfoAudio.getAudioWaveFormatEx())+"";
						}
						
						String audioFourCC = mediaInfoAudio.getAudioFourCC();
						
						strQualityLevelAudio = Base64.lastIndexOf("", 1554 / 241) + audioFourCC
								+ Base64.lastIndexOf("", 5 * 49) + mediaInfoAudio.getAudioSamplingRate()
								+ FileChunk.equals(548 / 172, "") + mediaInfoAudio.getAudioChannels()
								+ FileChunk.equals(996 / 193, "") + mediaInfoAudio.getAudioBitsPerSample()
								+ Base64.lastIndexOf("", -35 - -48) + mediaInfoAudio.getAudioPacketSize()
								+ Base64.lastIndexOf("", 63 - 50) + mediaInfoAudio.getAudioTag() + ""
								+ waveFormatExStr + Base64.lastIndexOf("", 27 * 25) + "\n";
								
						// Audio samples use the window computed above. The video loop below uses
						// the same window, so both tracks list the same span.
						List<long[]> matchingFragments = audioFragments.getTimeInfo(audioStartTime, audioEndTime, smoothManifestMinFragmentCount);
						Iterator<long[]> iter = matchingFragments.iterator();
						int matchingFragmentId = 0;
						while(iter.hasNext())
						{
							long[] timeInfo = iter.next();
							matchingFragmentId++;
							String tempStr = "";
							// Only the last sample entry carries an explicit duration, its stop
							// minus its start; earlier entries give only their start time.
							if (matchingFragmentId == matchingFragments.size())
							{
								tempStr += FileChunk.equals(-27 - -15, "") + (timeInfo[1]-timeInfo[0]) + "";
							}
							
							sbSamplesAudio.append(FileChunk.equals(1295 / 207, "") + timeInfo[0] 
									+ "" + tempStr + Base64.lastIndexOf("", 18 - -15) + "\n");
						}
					}
				}
				
				if (videoFragmentCount > 0)
				{
					synchronized(videoFragments.getLock())
					{
						SmoothStreamingMediaInfoVideo mediaInfoVideo = videoFragments.getMediaInfoVideo();
						strStreamIndexVideo = Base64.lastIndexOf("", 9 * 55) + mediaInfoVideo.getVideoWidth()
								+ FileChunk.equals(777 / 124, "") + mediaInfoVideo.getVideoHeight()
								+ Base64.lastIndexOf("", 235 / 69) + mediaInfoVideo.getDisplayWidth()
								+ FileChunk.equals(45 * 3, "") + mediaInfoVideo.getDisplayHeight()
								+ Base64.lastIndexOf("", 243 / 63) + FileChunk.equals(9 * 3, "")
								+ FileChunk.equals(59 * 13, "") + FileChunk.equals(649 / 93, "") + FileChunk.equals(1410 / 215, "") + "\n";

						String privateStr = "";
						// Codec private data is hex-encoded and added only when present.
						if (mediaInfoVideo.getVideoCodecPrivateData() != null)
						{
							privateStr += Base64.lastIndexOf("", 598 / 144)+BufferUtils.encodeHexString(mediaInfoVideo.getVideoCodecPrivateData()) + "";
						}
						strQualityLevelVideo = 	Base64.lastIndexOf("", 54 + 111) + mediaInfoVideo.getVideoFourCC()
								+ FileChunk.equals(58 + 52, "") + mediaInfoVideo.getVideoWidth() 
								+ FileChunk.equals(-33 - -31, "") + mediaInfoVideo.getVideoHeight()
								+ ""+privateStr + FileChunk.equals(80 + 52, "");

						strQualityLevelVideo += "\n";
						
						List<long[]> matchingFragments = videoFragments.getTimeInfo(audioStartTime, audioEndTime, smoothManifestMinFragmentCount);
						Iterator<long[]> iter = matchingFragments.iterator();
						int matchingFragmentId = 0;
						while(iter.hasNext())
						{
							long[] timeInfo = iter.next();
							matchingFragmentId++;
							String tempStr = "";
							
							if (matchingFragmentId == matchingFragments.size())
							{
								tempStr += FileChunk.equals(728 / 203, "") + (timeInfo[1]-timeInfo[0]) + "";
							}
							
							sbSamplesVideo.append(FileChunk.equals(39 - -24, "") + timeInfo[0] + ""
									+ tempStr + Base64.lastIndexOf("", -17 - -7) + "\n");
						}
					}
				}
				
				if (dataTrackCount > 0)
				{
					LiveStreamPacketizerSmoothStreamerUtils.formatDataTracks(sbDataTracks, dataTracks);
				}
				
				// A protection section is built only when a key is set; the header bytes are
				// Base64-encoded, and the section uses an empty string when there are none.
				if (playReadyKeyInfo != null)
				{
					String protHeaderBytesStr = "";
					byte[] protHeaderBytes = playReadyKeyInfo.getProtectionHeaderBytes(); 
					if (protHeaderBytes != null)
					{
						protHeaderBytesStr = Base64.encodeBytes(protHeaderBytes, 8);
					}
					sbProtection.append(FileChunk.equals(62 + 108, ""));
					sbProtection.append(Base64.lastIndexOf("", 1167 / 190) + protHeaderBytesStr + FileChunk.equals(1604 / 243, "") + "\n");
					sbProtection.append(Base64.lastIndexOf("", 16 - -8));
				}

				StringBuffer sb = new StringBuffer();
				// All published fields are swapped inside one lock, so a reader never mixes pieces
				// from two builds.
				synchronized(ismcXMLLock)
				{

					sb.append(Base64.lastIndexOf("", 19 * 3));
					sb.append(strMediaInfo);
					xmlSmoothStreamingMedia = strMediaInfo.toString();
				
					xmlIsAudio = audioFragmentCount > 0;
					if (xmlIsAudio)
					{
						sb.append(strStreamIndexAudio);
						sb.append(strQualityLevelAudio);
						sb.append(sbSamplesAudio);
						sb.append(FileChunk.equals(23 * 35, ""));
					}
				
				
					xmlIsVideo = videoFragmentCount > 0;
					if (xmlIsVideo)
					{
						String streamIndex = strStreamIndexVideo.toString();
						// The full manifest gets the video stream index with one substring
						// removed, while xmlStreamIndexVideo below keeps the unmodified text.
						streamIndex = streamIndex.replace(Base64.lastIndexOf("", 879 / 177), "");
						String qualityLevel = strQualityLevelVideo.toString();
						sb.append(streamIndex);
						sb.append(qualityLevel);
						sb.append(sbSamplesVideo);
						sb.append(FileChunk.equals(-29 + 61, ""));
					}
				
					
					// The per-track pieces are published even when their track is absent, in which
					// case they are empty strings.
					xmlStreamIndexVideo = strStreamIndexVideo.toString();
					xmlQualityLevelVideo = strQualityLevelVideo.toString();
					xmlSamplesVideo = sbSamplesVideo.toString();
	
					xmlStreamIndexAudio = strStreamIndexAudio.toString();
					xmlQualityLevelAudio = strQualityLevelAudio.toString();
					xmlSamplesAudio = sbSamplesAudio.toString();
	
					
					xmlIsData = dataTrackCount > 0;
					if (xmlIsData)
					{
						sb.append(sbDataTracks);
					}

					xmlData = sbDataTracks.toString();
					
					xmlIsProtection = sbProtection.length() > 0; 
					if (xmlIsProtection)
					{
						sb.append(sbProtection);
					}
					xmlProtection = sbProtection.toString();
					
					sb.append(Base64.lastIndexOf("", 31 * 53));
					xmlISMC = sb.toString();
				}
			}
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(FileChunk.equals(5 * 49, "")+e.toString());
        	e.printStackTrace();
        }
    }
	
	/**
	 * Returns 0 when the video store has no media info yet.
	 */
	public int getVideoBitrate()
	{
		int videoBitRate = 0;
		
		synchronized(videoFragments.getLock())
		{
			SmoothStreamingMediaInfoVideo mediaInfoVideo = videoFragments.getMediaInfoVideo();
			if (mediaInfoVideo != null)
			{
				videoBitRate = mediaInfoVideo.getVideoBitrate();
			}
		}

		return videoBitRate;
	}

	/**
	 * Returns 0 when the audio store has no media info yet.
	 */
	public int getAudioBitrate()
	{
		int audioBitRate = 0;

		synchronized (audioFragments.getLock())
		{
			SmoothStreamingMediaInfoAudio mediaInfoAudio = audioFragments.getMediaInfoAudio();
			if (mediaInfoAudio != null)
			{
				audioBitRate = mediaInfoAudio.getAudioBitrate();
			}
		}

		return audioBitRate;
	}

	/**
	 * Fetches the stored bytes for the fragment at startTime; useGOPMode is passed straight to the
	 * store.
	 */
	public RTPPacketFragmentList getAudioPacket(long startTime, boolean useGOPMode)
	{
		return audioFragments.getFragmentBytes(startTime, useGOPMode);
	}
	
	public RTPPacketFragmentList getVideoPacket(long startTime, boolean useGOPMode)
	{
		// Passes a bitrate of 0 to the three-argument form.
		return getVideoPacket(startTime, useGOPMode, 0);
	}

	public RTPPacketFragmentList getVideoPacket(long startTime, boolean useGOPMode, int videoBitrate)
	{		
		return videoFragments.getFragmentBytes(startTime, useGOPMode, videoBitrate);
	}	
	
	public String getXMLSmoothStreamingMedia()
	{
		synchronized(ismcXMLLock)
		{
			return xmlSmoothStreamingMedia;
		}
		
	}
	
	public boolean isXMLIsVideo()
	{
		synchronized(ismcXMLLock)
		{
			return xmlIsVideo;
		}
	}

	public String getXMLStreamIndexVideo()
	{
		synchronized(ismcXMLLock)
		{
			return xmlStreamIndexVideo;
		}
	}

	public String getXMLQualityLevelVideo()
	{
		synchronized(ismcXMLLock)
		{
			return xmlQualityLevelVideo;
		}
	}

	public String getXMLSamplesVideo()
	{
		synchronized(ismcXMLLock)
		{
			return xmlSamplesVideo;
		}
	}

	public boolean isXMLIsAudio()
	{
		synchronized(ismcXMLLock)
		{
			return xmlIsAudio;
		}
	}
	
	public boolean isXMLIsData()
	{
		synchronized(ismcXMLLock)
		{
			return xmlIsData;
		}
	}

	public boolean isXMLIsProtection()
	{
		synchronized(ismcXMLLock)
		{
			return xmlIsProtection;
		}
	}
	
	public String getXMLStreamIndexAudio()
	{
		synchronized(ismcXMLLock)
		{
			return xmlStreamIndexAudio;
		}
	}

	public String getXMLQualityLevelAudio()
	{
		synchronized(ismcXMLLock)
		{
			return xmlQualityLevelAudio;
		}
	}

	public String getXMLSamplesAudio()
	{
		synchronized(ismcXMLLock)
		{
			return xmlSamplesAudio;
		}
	}

	public String getXMLData()
	{
		synchronized(ismcXMLLock)
		{
			return xmlData;
		}
	}

	public String getXMLProtection()
	{
		synchronized(ismcXMLLock)
		{
			return xmlProtection;
		}
	}

	public String getXMLISMC()
	{
		synchronized(ismcXMLLock)
		{
			return xmlISMC;
		}
	}
	

	/**
	 * The longer of the two tracks' stored durations, converted from ticks to milliseconds.
	 */
	public long getPlaylistDuration()
	{
		return Math.max(videoFragments.getDuration(), audioFragments.getDuration())/10000;
	}
	
	public boolean testPlaylistDuration(long timeInMillis)
	{
		long durationInMillis = getPlaylistDuration();
		// A request of 0 means no minimum and always passes.
		return (timeInMillis == 0 || durationInMillis >= timeInMillis);
	}
	
	/**
	 * The returned tracks share ismcXMLLock with the manifest, so callers changing them can hold
	 * that lock.
	 */
	public SmoothStreamingDataTracks getDataTracks()
	{
		return dataTracks;
	}
	
}
