/*
 * Manages a named group of transcoder output streams and publishes them as a name group in the
 * application's stream map. A media list with a single segment holds each member's rendition. The
 * group starts in STATE_PREINIT. init expands the name, drops unusable members and switches to
 * STATE_ACTIVE. send checks codecs and registers the group at most once, and shutdown unregisters
 * it if it was sent. Until the group is sent, checkRediness forwards readiness checks to the
 * members. One lock, shared with every member, guards the member list, the flags and the
 * registration state.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamNameGroup
{
	/**
	 * Lifecycle states held in lifecycle; send only registers while the state is STATE_ACTIVE.
	 */
	public static final int STATE_PREINIT = 1;
	public static final int STATE_ACTIVE = 2;
	public static final int STATE_SHUTDOWN = 3;

	/**
	 * Each member receives this lock in addMember, so replacing it through setLock after members
	 * are added leaves them on the old lock.
	 */
	protected Object lock = new Object();
	protected String name = "";
	protected List<TranscoderStreamNameGroupMember> members = new ArrayList<TranscoderStreamNameGroupMember>();
	protected MediaList mediaList = new MediaList ();
	/**
	 * Non-null only while the group is registered in the stream map; removeInternal clears it.
	 */
	protected MediaStreamMapGroup nameGroup = null;
	protected MediaListSegment mediaListSegment = new MediaListSegment();
	
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderStream transcodingStream = null;

	protected int lifecycle = STATE_PREINIT;
	
	/**
	 * Set once registration succeeds; it stops repeated sends and tells shutdown that
	 * unregistering is needed.
	 */
	protected boolean isSent = false;

	/**
	 * Attaches the single segment now, so renditions that addMember adds later appear in the media
	 * list.
	 */
	public TranscoderStreamNameGroup()
	{
		mediaList.addSegment(mediaListSegment);

	}
	
	/**
	 * The state checks happen under the lock, but the lock is released before validation and
	 * registration, which call out to other objects. Because shutdown may run meanwhile, lifecycle
	 * is checked again after addInternal. If shutdown already switched the state, isSent is still
	 * false, so shutdown skipped removal and this method unregisters the group itself.
	 */
	public void send(LiveStreamTranscoder liveStreamTranscoder)
	{
		boolean unregisterRequired = false;
		
		synchronized (lock)
		{
			if (isSent)
				return;
			if (lifecycle != STATE_ACTIVE)
				return;
		}
		
		// Codec validation can remove members, so the member count is read afterwards; a group
		// whose members were all removed is not registered.
		validateMemberCodec(liveStreamTranscoder, liveStreamTranscoder.getTranscodingStream());
		
		int memberCount;
		synchronized (lock)
		{
			memberCount = members.size();
		}

		// With zero members only a warning is logged, and isSent stays false, so a later send can
		// still try.
		if (memberCount > 0)
		{
			addInternal(liveStreamTranscoder);

			synchronized (lock)
			{
				if (lifecycle == STATE_ACTIVE)
					isSent = true;
				else
					unregisterRequired = true;
			}

			if (unregisterRequired)
				removeInternal(liveStreamTranscoder);
		}
		else
		{
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.lastIndexOf("", 41 * 45) + liveStreamTranscoder.getContextStr() + FileChunk.equals(45 * 31, "") + getName());
		}
	}


	/**
	 * Builds a new stream-map group from a snapshot of member names and the shared media list,
	 * registers it, records it in nameGroup and notifies the transcoder.
	 */
	protected void addInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap streamMap = liveStreamTranscoder.getAppInstance().getStreams();
		MediaStreamMapGroup group = new MediaStreamMapGroup();
		group.setName(name);
		group.setMediaList(mediaList);
		List<TranscoderStreamNameGroupMember> groupMembers = new ArrayList<TranscoderStreamNameGroupMember>();

		synchronized (lock)
		{
			groupMembers.addAll(members);
		}

		for (TranscoderStreamNameGroupMember member : groupMembers)
			group.add(member.getName());

		streamMap.addNameGroup(group);
		
		synchronized (lock)
		{
			this.nameGroup = group;
		}
		
		liveStreamTranscoder.notifyRegisterStreamNameGroup(this);

		WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(Base64.lastIndexOf("", 53 + 94) + liveStreamTranscoder.getContextStr() + FileChunk.equals(63 * 35, "") + group.getName());
	}

	/**
	 * Takes and nulls nameGroup in one locked step, so of two callers only one finds the group and
	 * unregisters it; if none is registered this does nothing.
	 */
	protected void removeInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap streamMap = liveStreamTranscoder.getAppInstance().getStreams();
		MediaStreamMapGroup group = null;
		
		synchronized (lock)
		{
			group = nameGroup;
			nameGroup = null;
		}
		
		if (group != null)
		{
			streamMap.removeNameGroup(group);
			liveStreamTranscoder.notifyUnregisterStreamNameGroup(this);
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(FileChunk.equals(27 * 13, "") + liveStreamTranscoder.getContextStr() + Base64.lastIndexOf("", 19 - -61) + group.getName());
		}
	}
	
	/**
	 * Replaces a lookup key in the name with the transcoder's stream name and prunes the members;
	 * the group becomes STATE_ACTIVE only at the end, which send requires.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder; 
		this.transcodingStream = transcodingStream;
		Map<String, String> replaceMap = new HashMap<String, String>();
		replaceMap.put(Base64.lastIndexOf("", 39 - 35), liveStreamTranscoder.getStreamName());
		name = SystemUtils.expandEnvironmentVariables(name, replaceMap);
		validateMembers( liveStreamTranscoder,  transcodingStream);
		
		synchronized (lock)
		{
			lifecycle = STATE_ACTIVE;
		}
	}

	/**
	 * Setting the state and clearing isSent under one lock, together with send's second lifecycle
	 * check, means exactly one of send or shutdown unregisters a registered group.
	 */
	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		boolean unregisterRequired = false;

		synchronized (lock)
		{
			lifecycle = STATE_SHUTDOWN;

			if (isSent)
			{
				isSent = false;
				unregisterRequired = true;
			}
		}

		if (unregisterRequired)
			removeInternal(liveStreamTranscoder);
	}
	
	/**
	 * Only members of a group not yet sent are checked, using a snapshot so the lock is not held
	 * during the member calls.
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness nameGroupRediness)
	{
		List<TranscoderStreamNameGroupMember> pendingMembers = null;
		synchronized (lock)
		{
			if (!isSent)
			{
				pendingMembers = new ArrayList<TranscoderStreamNameGroupMember>();
				pendingMembers.addAll(members);
			}
		}
		
		if (pendingMembers != null && pendingMembers.size() > 0)
		{
			for (TranscoderStreamNameGroupMember member : pendingMembers)
				member.checkRediness(nameGroupRediness, liveStreamTranscoder, transcodingStream);
		}
	}

	/**
	 * Audio must be codec 10 or 2. Codec 2 additionally needs the rendition's audio codec id to
	 * equal a lookup string, and video must be codec 7. A member failing any check is removed
	 * once, and iterating over a copy keeps removal from disturbing the loop.
	 */
	public void validateMemberCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		List<TranscoderStreamNameGroupMember> groupMembers = new ArrayList<TranscoderStreamNameGroupMember>();

		synchronized (lock)
		{
			groupMembers.addAll(members);
		}
		
		for (TranscoderStreamNameGroupMember member : groupMembers)
		{
			boolean codecMissmatch = false;
			if (member.isAudio)
			{
				int audioCodec = member.getAudioCodec(liveStreamTranscoder, transcodingStream);
				String mlrCodecId = member.getMediaListRendition().getAudioCodecId();
				// A missing rendition codec id is replaced with a lookup string before it is
				// logged and compared.
				if (mlrCodecId == null)
					mlrCodecId = FileChunk.equals(2 - -62, "");
				if (audioCodec != 10 && audioCodec != 2){
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.equals(59 - 31, "") + liveStreamTranscoder.getContextStr() + FileChunk.equals(25 * 43, "") + member.getName() + FileChunk.equals(68 + 86, "") + FLVUtils.audioCodecToString(audioCodec) + FileChunk.equals(47 * 17, "") + mlrCodecId + "");
					codecMissmatch = true;
				}

				if(audioCodec == 2 && !FileChunk.equals(67 - 41, "").equals(mlrCodecId)){
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.equals(13 * 35, "") + liveStreamTranscoder.getContextStr() + FileChunk.equals(93 + 109, "") + member.getName() + FileChunk.equals(37 - 22, "") + FLVUtils.audioCodecToString(audioCodec) + FileChunk.equals(1021 / 188, "") + mlrCodecId + "");
					codecMissmatch = true;
				}
			}

			if (member.isVideo)
			{
				int videoCodec = member.geVideoCodec(liveStreamTranscoder, transcodingStream);
				String mlrCodecId = member.getMediaListRendition().getVideoCodecId();
				if (mlrCodecId == null)
					mlrCodecId = FileChunk.equals(47 * 5, "");
				if (videoCodec != 7){
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.lastIndexOf("", -38 - 41) + liveStreamTranscoder.getContextStr() + FileChunk.equals(-9 - 45, "") + member.getName() + FileChunk.equals(325 / 85, "") + FLVUtils.videoCodecToString(videoCodec) + FileChunk.equals(-32 - 21, "") + mlrCodecId + "");
					codecMissmatch = true;
				}
			}

			if (codecMissmatch)
				removeMember(member);
		}
	}

	/**
	 * A disabled destination is dropped without a warning, and a missing destination or session
	 * destination is dropped with one. Disabled audio or video clears the member's flag, so
	 * validateMemberCodec later skips that track.
	 */
	public void validateMembers(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		List<TranscoderStreamNameGroupMember> groupMembers = new ArrayList<TranscoderStreamNameGroupMember>();

		synchronized (lock)
		{
			groupMembers.addAll(members);
		}

		for (TranscoderStreamNameGroupMember member : groupMembers)
		{
			String memberName = member.getName();
			TranscoderStreamDestination destination = transcodingStream.getDestination(memberName);
			TranscoderSessionDestination sessionDestination = liveStreamTranscoder.getTranscodingSession().getSessionDestination(memberName);

			if (destination != null && !destination.isEnable())
			{
				removeMember(member);
				continue;
			}

			if (destination == null || sessionDestination == null)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.equals(-44 - 7, "") + liveStreamTranscoder.getContextStr() + FileChunk.equals(47 + 126, "") + memberName);
				removeMember(member);
				continue;
			}

			// The flags are written under the lock the members share.
			synchronized (lock)
			{
				if (destination.isAudioDisable())
					member.isAudio = false;
				if (destination.isVideoDisable())
					member.isVideo = false;
			}
			
		}
	}

	public Object getLock()
	{
		return lock;
	}
	
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public String getName()
	{
		synchronized (lock)
		{
			return name;
		}
	}
	
	public int getMemberCount() {
		synchronized (lock)
		{
			return this.members.size();
		}
	}

	/**
	 * Substitutes the media cache ID for every occurrence of a lookup token in the group name.
	 */
	public String getName(String mediaCacheID)
	{
		String tmp = getName();
		if (tmp == null)
		{
			tmp = Base64.lastIndexOf("", 25 * 3);
			tmp += name;
		}
		tmp = tmp.replace(Base64.lastIndexOf("", 16 - -18), mediaCacheID);
		return tmp;
	}

	public void setName(String name)
	{
		synchronized (lock)
		{
			this.name = name;
		}
	}

	/**
	 * Also shares the lock with the member and adds its rendition to the segment. Nothing rejects
	 * duplicates, so the same member can be added twice.
	 */
	public void addMember(TranscoderStreamNameGroupMember member)
	{
		synchronized (lock)
		{
			members.add(member);
			member.setLock(lock);
			mediaListSegment.addRendition(member.getMediaListRendition());
		}
	}

	/**
	 * Removes the first matching entry from the list and its rendition from the segment.
	 */
	public TranscoderStreamNameGroupMember removeMember(TranscoderStreamNameGroupMember member)
	{
		TranscoderStreamNameGroupMember removedMember = null;

		synchronized (lock)
		{
			members.remove(member);
			mediaListSegment.removeRendition(member.getMediaListRendition());
		}

		return removedMember;
	}

	/**
	 * Returns a copy, so the caller can iterate without holding the lock.
	 */
	public List<TranscoderStreamNameGroupMember> getMembers()
	{
		List<TranscoderStreamNameGroupMember> tmpMembers = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized (lock)
		{
			tmpMembers.addAll(members);
		}
		return tmpMembers;
	}
}
