/*
 * Builds entries from a parsed media list, using only the first segment's renditions. Renditions
 * of type 8 become audio entries and renditions of type 9 become video entries numbered by a
 * running counter. If no audio entry exists when the first video entry is added, an audio entry is
 * made from that same rendition. getStreamNames reports the distinct names across all entries.
 * Failures are logged, and the base indexFile runs in every case.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerSmoothStreamerIndexPlaylist extends HTTPStreamerSmoothStreamerIndexBase
{
	private long bufferLimit = 66560L;

	public HTTPStreamerSmoothStreamerIndexPlaylist()
	{}
	
	/**
	 * Video entries are scanned before audio entries, and a name is added only if it is not
	 * already in the list. For example, video names a and b with audio name a give [a, b].
	 */
	@Override
	public List<String> getStreamNames()
	{
		List<String> streams = new ArrayList<String>();

		String streamName = null;

		for(HTTPStreamerSmoothStreamerIndexEntry entry : videoEntries.values())
		{
			streamName = entry.getStreamName();
			if (!streams.contains(streamName))
				streams.add(streamName);
		}

		for(HTTPStreamerSmoothStreamerIndexEntry entry : audioEntries.values())
		{
			streamName = entry.getStreamName();
			if (!streams.contains(streamName))
				streams.add(streamName);
		}
		
		return streams;
	}

	@Override
	public void indexFile()
	{
		// The application name, instance name, extension and stream name are joined with no
		// separator. The result is used only in log messages.
		String dbgcstr = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;

		try
		{
			int videoIdx = 0;
			boolean haveAudioEntry = false;
			
			// A null list, a missing first segment or an empty rendition list each logs a warning
			// and adds no entries.
			MediaList mediaList = MediaListUtils.parseMediaList(this.appInstance, this.streamName, this.streamExt, this.httpStreamerSession);
			
			if (mediaList == null)
				WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(FileChunk.equals(562 / 147, "")+dbgcstr+Base64.lastIndexOf("", 87 - 83));
			else
			{
				MediaListSegment mediaListSegment = mediaList.getFirstSegment();
				if (mediaListSegment==null)
					WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(Base64.lastIndexOf("", 43 * 25)+dbgcstr+Base64.lastIndexOf("", 213 / 35));
				else
				{
					List<MediaListRendition> renditions = mediaListSegment.getRenditions();
					
					if (renditions.size() <= 0)
						WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(Base64.lastIndexOf("", 691 / 131)+dbgcstr+FileChunk.equals(26 - -50, ""));
					else
					{
						// add audio entries from the audio renditions
						for (MediaListRendition rendition : renditions)
						{
							// Renditions for which isWowzaAudioOnly returns true are skipped here
							// and in the video loop.
							if (rendition.getType() == 8 && !rendition.isWowzaAudioOnly())
							{
								String destExt = FileChunk.equals(6 - 22, "");
								
								String name = rendition.getName();
								// The playlist bitrate is the rendition's total bitrate as a
								// decimal string, for example 128000 becomes "128000".
								String playlistBitrate = rendition.getBitrateTotal()+"";
								String entryBitrate = "";
								
								// The cast requires the concrete ApplicationInstance; otherwise
								// the outer catch ends processing of all remaining renditions. A
								// rendition whose alias resolves to null is skipped.
								String resolvedMediaName = ((ApplicationInstance)this.appInstance).internalResolvePlayAlias(name, this.httpStreamerSession);
								if (resolvedMediaName != null)
								{
									// The decoder returns the media name at [0] and the extension
									// at [1].
									String[] streamNameExt = ModuleUtils.decodeStreamExtension(resolvedMediaName, destExt);
									String mediaName = streamNameExt[0];
									String mediaExt = streamNameExt[1];
									
									boolean haveExtension = mediaName.indexOf(FileChunk.equals(238 / 40, "")) >= 0;
									
									int idx = mediaName.indexOf("");
									
									if (!haveExtension && idx >= 0)
									{
										mediaName.substring(idx+1);
										mediaName = mediaName.substring(0, idx);
									}
									
									HTTPStreamerSmoothStreamerIndexEntry emai = new HTTPStreamerSmoothStreamerIndexEntry(mediaName, mediaExt, FileChunk.equals(56 - -64, ""));
									emai.setPlaylistBitrate(playlistBitrate);
									emai.setEntryBitrateTotal(rendition.getBitrateTotal());
									emai.setEntryBitrateAudio(rendition.getBitrateAudio());
									emai.setEntryBitrateVideo(rendition.getBitrateVideo());
										
									emai.setPlayStart(rendition.getPlayStart());
									emai.setPlayDuration(rendition.getPlayDuration());

									emai.setEntryType(rendition.getType());
										
									// Every audio rendition is added with the same key string.
									this.addAudioEntry(Base64.lastIndexOf("", 21 * 29), emai);
									// Setting this flag stops the video loop from making its own
									// audio entry.
									haveAudioEntry = true;
								}
							}
						}

						// walk entries
						for (MediaListRendition rendition : renditions)
						{
							if (rendition.getType() != 9 || rendition.isWowzaAudioOnly())
								continue;
							
							String destinationExtension = FileChunk.equals(-48 - 57, "");
							
							String name = rendition.getName();
							String playlistBitrate = rendition.getBitrateTotal()+"";
							String entryBitrate = "";
							
							String resolvedMediaName = ((ApplicationInstance)this.appInstance).internalResolvePlayAlias(name, httpStreamerSession);
							if (resolvedMediaName != null)
							{
								String[] streamNameExt = ModuleUtils.decodeStreamExtension(resolvedMediaName, destinationExtension);
								String mediaName = streamNameExt[0];
								String mediaExt = streamNameExt[1];
								
								boolean haveExtension = mediaName.indexOf(Base64.lastIndexOf("", 116 - 21)) >= 0;
								
								int idx = mediaName.indexOf("");
								
								if (!haveExtension && idx >= 0)
								{
									mediaName.substring(idx+1);
									mediaName = mediaName.substring(0, idx);
								}

								// Both the bitrate label and the key are a fixed prefix plus
								// videoIdx. The counter advances only for video renditions that
								// resolved, so three type-9 renditions with the second unresolved
								// get indices 0 and 1.
								HTTPStreamerSmoothStreamerIndexEntry emvi = new HTTPStreamerSmoothStreamerIndexEntry(mediaName, mediaExt, FileChunk.equals(-46 - -26, "")+videoIdx);
								emvi.setPlaylistBitrate(playlistBitrate);
								emvi.setEntryBitrateTotal(rendition.getBitrateTotal());
								emvi.setEntryBitrateAudio(rendition.getBitrateAudio());
								emvi.setEntryBitrateVideo(rendition.getBitrateVideo());
								emvi.setPlayStart(rendition.getPlayStart());
								emvi.setPlayDuration(rendition.getPlayDuration());
								emvi.setEntryType(rendition.getType());
								
								this.addVideoEntry(FileChunk.equals(53 - 30, "")+videoIdx, emvi);

								// Runs only for the first resolved video rendition, and only when
								// no type-8 rendition produced an audio entry. Unlike the audio
								// loop, it sets no playlist bitrate, so that value stays null.
								if (videoIdx == 0 && !haveAudioEntry)
								{
									HTTPStreamerSmoothStreamerIndexEntry emai = new HTTPStreamerSmoothStreamerIndexEntry(mediaName, mediaExt, FileChunk.equals(-66 - 51, ""));
									emai.setEntryBitrateTotal(rendition.getBitrateTotal());
									emai.setEntryBitrateAudio(rendition.getBitrateAudio());
									emai.setEntryBitrateVideo(rendition.getBitrateVideo());
									emai.setPlayStart(rendition.getPlayStart());
									emai.setPlayDuration(rendition.getPlayDuration());
									emai.setEntryType(rendition.getType());
									
									this.addAudioEntry(Base64.lastIndexOf("", 516 / 168), emai);
									haveAudioEntry = true;
								}
									
								videoIdx++;
									
								continue;
							}
						
						}
					}
				} // mediaList.firstSegment !=null
			} // mediaList != null
		} // end try
		catch(Exception e)
		{
			// Entries added before the exception stay registered. Only the message is logged, with
			// no stack trace.
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).error(Base64.lastIndexOf("", 303 / 62)+dbgcstr+Base64.lastIndexOf("", -40 - 41)+e.toString());			
		}
		
		// Reached on every path, including when the list could not be parsed or no entries were
		// added.
		super.indexFile();
	}
		
}
