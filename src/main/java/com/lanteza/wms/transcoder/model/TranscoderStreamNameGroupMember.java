/*
 * Works out, for one named destination of a transcoder stream, the properties its media list
 * rendition needs: name, audio and video bitrate, codec strings and frame size. It also records
 * which of those are still unknown. checkRediness finds the destination by name in both the stream
 * and the transcoding session. It fills mediaListRendition either from the session's source values
 * (destination codec -1) or from the destination and encoder settings, then ORs any gaps into a
 * shared TranscoderStreamNameGroupRediness. Once nothing is missing, isAllReady latches and later
 * calls return at once.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaListRendition;

public class TranscoderStreamNameGroupMember
{
	/**
	 * Guards name, isAllReady and access to mediaListRendition. setLock can replace it, so a
	 * shared monitor must be set before other threads touch this object.
	 */
	protected Object lock=new Object();
	protected String name="";
	protected MediaListRendition mediaListRendition=new MediaListRendition();
	/**
	 * When false, that track is skipped: its codec getter returns -1 and checkRediness raises no
	 * flag for it.
	 */
	protected boolean isVideo=true;
	protected boolean isAudio=true;
	
	/**
	 * Set true by checkRediness only when every check passed; nothing in this class resets it.
	 */
	protected boolean isAllReady=false;
	
	public Object getLock()
	{
		return lock;
	}
	
	public void setLock(Object lock)
	{
		this.lock=lock;
	}

	/**
	 * Gives the destination's audio codec, or the session's source audio codec when the
	 * destination codec is -1. Example: destination codec -1 and source codec 10 gives 10. Returns
	 * -1 when isAudio is false, when the name is absent from the stream or the session, or when
	 * the destination has no audio settings.
	 */
	public int getAudioCodec(LiveStreamTranscoder liveStreamTranscoder,TranscoderStream transcoderStream)
	{
		int audioCodec=-1;

		if (isAudio)
		{
			TranscoderStreamDestination transcoderStreamDestination=transcoderStream.getDestination(name);
			TranscoderSession transcoderSession=liveStreamTranscoder.getTranscodingSession();
			TranscoderSessionDestination transcoderSessionDestination=transcoderSession.getSessionDestination(name);
			if (transcoderStreamDestination==null || transcoderSessionDestination==null)
				return audioCodec;

			TranscoderStreamDestinationAudio destinationAudio=transcoderStreamDestination.getAudio();
			if (destinationAudio==null)
				return audioCodec;

			audioCodec = destinationAudio.getCodec();
			if (audioCodec == -1)
				audioCodec = transcoderSession.getSourceAudioCodec();
		}

		return audioCodec;
	}

	/**
	 * Same lookup as getAudioCodec, for video: -1 in the destination falls back to the session's
	 * source video codec.
	 */
	public int geVideoCodec(LiveStreamTranscoder liveStreamTranscoder,TranscoderStream transcoderStream)
	{
		int videoCodec=-1;

		if (isVideo)
		{
			TranscoderStreamDestination transcoderStreamDestination=transcoderStream.getDestination(name);
			TranscoderSession transcoderSession=liveStreamTranscoder.getTranscodingSession();
			TranscoderSessionDestination transcoderSessionDestination=transcoderSession.getSessionDestination(name);
			if (transcoderStreamDestination==null || transcoderSessionDestination==null)
				return videoCodec;

			TranscoderStreamDestinationVideo destinationVideo=transcoderStreamDestination.getVideo();
			if (destinationVideo==null)
				return videoCodec;

			videoCodec = destinationVideo.getCodec();
			if (videoCodec == -1)
				videoCodec = transcoderSession.getSourceVideoCodec();
		}

		return videoCodec;
	}
	

	/**
	 * rediness is an accumulator shared by the caller across members. This method only ever sets
	 * its flags to true. An already ready member, or one whose name is absent from the stream or
	 * session, returns without setting any flag.
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness rediness,LiveStreamTranscoder liveStreamTranscoder,TranscoderStream transcoderStream)
	{
		// Only the latch test holds the lock; the lookups and rendition updates below run
		// unlocked.
		synchronized(lock)
		{
			if (isAllReady)
				return;			
		}
		
		TranscoderStreamDestination transcoderStreamDestination=transcoderStream.getDestination(name);
		TranscoderSession transcoderSession=liveStreamTranscoder.getTranscodingSession();
		TranscoderSessionDestination transcoderSessionDestination=transcoderSession.getSessionDestination(name);
		if (transcoderStreamDestination==null || transcoderSessionDestination==null)
			return;
		
		// The rendition name is the session destination's extension followed by its stream name.
		String destStreamname=transcoderSessionDestination.getDstStreamExt()+"";
		destStreamname+=transcoderSessionDestination.getDstStreamName();
		mediaListRendition.setName(destStreamname);
		
		boolean isBitrateAudioMissing=false;
		boolean isAudioCodecIdMissing=false;
		boolean isBitrateVideoMissing=false;
		boolean isVideoCodecIdMissing=false;
		boolean isSizeMissing=false;
		
		// Check audio
		do
		{
			// The do/while(false) lets each break leave the audio check early. A disabled
			// destination or isAudio false leaves both audio flags false.
			if (!transcoderStreamDestination.isEnable() || !isAudio)
				break;
			
			TranscoderStreamDestinationAudio transcoderStreamDestinationAudio=transcoderStreamDestination.getAudio();
			// With no audio settings, nothing about audio counts as missing.
			if (transcoderStreamDestinationAudio == null)
			{
				isBitrateAudioMissing = false;
				isAudioCodecIdMissing = false;
				break;
			}
						
			int audioCodec = transcoderStreamDestinationAudio.getCodec();
			if (audioCodec == -1) // copy
			{
				// The source bitrate is used only once the session reports it available, and it is
				// narrowed to int.
				if (transcoderSession.isSourceAudioBitrateAvailable())
					mediaListRendition.setBitrateAudio((int)transcoderSession.getSourceAudioBitrate());
				else
					isBitrateAudioMissing=true;

				int audioCodecSrc = transcoderSession.getSourceAudioCodec();
				if (audioCodecSrc != -1)
				{
					// For source codecs 10 and 2 the codec string comes from the session audio's
					// codec info, which may not be known yet. Any other source codec builds the
					// string from the id alone, so it is never missing.
					if (audioCodecSrc == 10)
					{
						MediaCodecInfoAudio codecInfo = transcoderSession.getSessionAudio().getCodecInfo();
						if (codecInfo != null)
							mediaListRendition.setAudioCodecId(codecInfo.toCodecsStr());
						else
							isAudioCodecIdMissing=true;
					}
					else if (audioCodecSrc == 2)
					{
						MediaCodecInfoAudio codecInfo = transcoderSession.getSessionAudio().getCodecInfo();
						if (codecInfo != null)
							mediaListRendition.setAudioCodecId(codecInfo.toCodecsStr());
						else
							isAudioCodecIdMissing=true;
					}
					else
					{
						MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
						codecInfo.setCodecId(audioCodecSrc);
						mediaListRendition.setAudioCodecId(codecInfo.toCodecsStr());
					}
				}
				else
					isAudioCodecIdMissing=true;			
			}
			else if (audioCodec == 10 || audioCodec == 9) // encode
			{
				// A bitrate of 0 or less counts as missing. The codec string comes from this
				// name's session encoder and stays missing until that encoder exists and has codec
				// info.
				int audioBitrate = transcoderStreamDestinationAudio.getBitrate();
				if (audioBitrate > 0)
					mediaListRendition.setBitrateAudio(audioBitrate);
				else
					isBitrateAudioMissing=true;
				
				MediaCodecInfoAudio codecInfo = null;
				TranscoderSessionAudioEncode transcoderSessionAudioEncode = transcoderSession.getSessionAudio().getEncode(name);
				if (transcoderSessionAudioEncode != null)
					codecInfo = transcoderSessionAudioEncode.getCodecInfo();
								
				if (codecInfo != null)
					mediaListRendition.setAudioCodecId(codecInfo.toCodecsStr());
				else
					isAudioCodecIdMissing=true;
			}
			else // other codecs
			{
				// The bitrate comes from the settings, and the codec string comes from the id
				// alone.
				int audioBitrate = transcoderStreamDestinationAudio.getBitrate();
				if (audioBitrate > 0)
					mediaListRendition.setBitrateAudio(audioBitrate);
				else
					isBitrateAudioMissing=true;
				
				MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
				codecInfo.setCodecId(audioCodec);
				mediaListRendition.setAudioCodecId(codecInfo.toCodecsStr());
			}
					
		} while(false);

		// Check video
		do
		{
			// Video follows the audio structure, with one difference: absent video settings flag
			// bitrate, codec and size all as missing, which keeps the member from becoming ready.
			if (!transcoderStreamDestination.isEnable() || !isVideo)
				break;
			
			TranscoderStreamDestinationVideo transcoderStreamDestinationVideo=transcoderStreamDestination.getVideo();
			if (transcoderStreamDestinationVideo == null)
			{
				isBitrateVideoMissing = true;
				isVideoCodecIdMissing = true;
				isSizeMissing = true;
				break;
			}
			int videoCodec = transcoderStreamDestinationVideo.getCodec();
			if (videoCodec == -1) // copy
			{
				if (transcoderSession.isSourceVideoBitrateAvailable())
					mediaListRendition.setBitrateVideo((int)transcoderSession.getSourceVideoBitrate());
				else
					isBitrateVideoMissing=true;
				
				int videoCodecSrc = transcoderSession.getSourceVideoCodec();
				if (videoCodecSrc != -1)
				{
					// Source codec 7 takes both the codec string and the display size from the
					// session video's codec info. Other source codecs set only the codec string;
					// size is neither set nor flagged.
					if (videoCodecSrc == 7)
					{
						MediaCodecInfoVideo codecInfo = transcoderSession.getSessionVideo().getCodecInfo();
						if (codecInfo != null)
						{
							mediaListRendition.setVideoCodecId(codecInfo.toCodecsStr());
							mediaListRendition.setSize(codecInfo.getDisplayWidth(), codecInfo.getDisplayHeight());
						}
						else
						{
							isVideoCodecIdMissing=true;
							isSizeMissing = true;								
						}
					}
					else
					{
						MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
						codecInfo.setCodecId(videoCodecSrc);
						mediaListRendition.setVideoCodecId(codecInfo.toCodecsStr());
					}
				}
				else
				{
					isVideoCodecIdMissing = true;
					isSizeMissing = true;					
				}
			}
			else if (videoCodec == 7 || videoCodec == 8) // encode
			{
				// For codecs 7 and 8, the size is the display width and height of this name's
				// encoder codec info.
				int videoBitrate = transcoderStreamDestinationVideo.getBitrate();
				if (videoBitrate > 0)
					mediaListRendition.setBitrateVideo(videoBitrate);
				else
					isBitrateVideoMissing=true;
				
				MediaCodecInfoVideo codecInfo = null;					
				TranscoderSessionVideoEncode transcoderSessionVideoEncode = transcoderSession.getSessionVideo().getEncode(name);
				if (transcoderSessionVideoEncode != null)
					codecInfo = transcoderSessionVideoEncode.getCodecInfo();
			
				if (codecInfo != null)
				{
					mediaListRendition.setVideoCodecId(codecInfo.toCodecsStr());
					mediaListRendition.setSize(codecInfo.getDisplayWidth(), codecInfo.getDisplayHeight());
				}
				else
				{
					isVideoCodecIdMissing=true;
					isSizeMissing = true;								
				}
			}
			else
			{
				// other codecs
				int videoBitrate = transcoderStreamDestinationVideo.getBitrate();
				if (videoBitrate > 0)
					mediaListRendition.setBitrateVideo(videoBitrate);
				else
					isBitrateVideoMissing=true;
				
				// For other codecs the size is left unset and not flagged as missing.
				MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
				codecInfo.setCodecId(videoCodec);
				mediaListRendition.setVideoCodecId(codecInfo.toCodecsStr());
			}
		} while (false);		
	
		
		// Merges the local flags into the shared rediness by OR. Example: member A lacks bitrate
		// and member B has everything, so bitrateMissing ends up true.
		if (isBitrateAudioMissing || isBitrateVideoMissing)
		{
			rediness.bitrateMissing = true;
		}
		if (isAudioCodecIdMissing)
		{
			rediness.audioCodecIdMissing = true;
		}
		if (isVideoCodecIdMissing)
		{
			rediness.videoCodecIdMissing = true;
		}
		if (isSizeMissing)
		{
			rediness.sizeMissing = true;
		}
		
		synchronized(lock)
		{
			if (!isBitrateAudioMissing && !isAudioCodecIdMissing && !isBitrateVideoMissing && !isVideoCodecIdMissing && !isSizeMissing)
				isAllReady=true;			
		}
	}
		
	/**
	 * Replaces every occurrence of a string returned by Base64.lastIndexOf with excludePrefix.
	 */
	public String getName(String excludePrefix)
	{
		String n=getName();
		if (n==null)
			n=Base64.lastIndexOf("", 381/119)+name;
		return n.replace(Base64.lastIndexOf("", 764/123), excludePrefix);
	}

	public String getName()
	{
		synchronized(lock)
		{
			return name;			
		}
	}

	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name=name;			
		}
	}
	
	/**
	 * Returns the live rendition, not a copy; checkRediness keeps changing it outside the lock.
	 */
	public MediaListRendition getMediaListRendition()
	{
		synchronized(lock)
		{
			return mediaListRendition;
		}		
	}
}
