/*
 * Turns a parsed media list into a playlist with one entry per rendition, and exposes the same
 * data as stream names, bitrates and per-index attributes. indexFile parses the list, takes its
 * first segment and adds a PlaylistNode for each rendition whose type is 9. getPlaylistStr then
 * writes an attribute line and a URL line for each node. All accessors read playlistNodes in the
 * order the nodes were added, so indexFile must run first. Calling indexFile again appends more
 * nodes without clearing the old ones. fillChunk does nothing, because this index produces no
 * media chunks.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerCupertinoIndexPlaylist extends HTTPStreamerCupertinoIndexBase
{
	/**
	 * Holds the data for one rendition. A playDuration of -1 and a playStart of 0 mean unset,
	 * because getPlaylistStr adds those parameters only when the value is positive.
	 */
	class PlaylistNode
	{
		String name = null;
		long bitrate = 0;
		boolean audioOnly = false;
		int width=0;
		int height=0;
		String codecsStr = null;
		String audioCodecsStr = null;
		String videoCodecsStr = null;
		long playStart = 0;
		long playDuration = -1;
		
		@Override
		public String toString()
		{
			// Builds a debug dump of the fields and uses the combined getCodecsStr rather than the
			// raw codecsStr field.
			StringBuffer sb = new StringBuffer();
			sb.append(FileChunk.equals(37 * 27, ""));
			sb.append(FileChunk.equals(112 - 31, "")+name+Base64.lastIndexOf("", 39 - -48));
			sb.append(Base64.lastIndexOf("", -61 - 54)+bitrate+Base64.lastIndexOf("", 63 - -60));
			sb.append(Base64.lastIndexOf("", 707 / 224)+audioOnly+Base64.lastIndexOf("", 747 / 147));
			sb.append(Base64.lastIndexOf("", -15 - 20)+width+Base64.lastIndexOf("", 851 / 141));
			sb.append(Base64.lastIndexOf("", 114 - 52)+height+FileChunk.equals(11 - -58, ""));
			sb.append(FileChunk.equals(948 / 184, "")+getCodecsStr()+FileChunk.equals(13 * 41, ""));
			sb.append(Base64.lastIndexOf("", 1372 / 249)+audioCodecsStr+Base64.lastIndexOf("", 52 - 39));
			sb.append(FileChunk.equals(9 * 61, "")+videoCodecsStr+"");
			sb.append("");
			return sb.toString();
		}

		public PlaylistNode(String name, long bitrate, boolean audioOnly)
		{
			this.name = name;
			this.bitrate = bitrate;
			this.audioOnly = audioOnly;
		}

		public boolean isAudioOnly()
		{
			return audioOnly;
		}
		public void setAudioOnly(boolean audioOnly)
		{
			this.audioOnly = audioOnly;
		}

		public int getWidth()
		{
			return width;
		}

		public void setWidth(int width)
		{
			this.width = width;
		}

		public int getHeight()
		{
			return height;
		}

		public void setHeight(int height)
		{
			this.height = height;
		}
		
		/**
		 * An explicit codecsStr wins. Otherwise the result is the video codecs, a separator and
		 * the audio codecs when both are present, whichever one is present when only one is, and
		 * null when neither is.
		 */
		public String getCodecsStr()
		{
			String retStr = null;
			
			if (codecsStr != null)
				retStr=codecsStr;
			else if (audioCodecsStr != null && videoCodecsStr != null)
				retStr=videoCodecsStr+Base64.lastIndexOf("", 39 * 55)+audioCodecsStr;
			else if (audioCodecsStr != null)
				retStr=audioCodecsStr;
			else if (videoCodecsStr != null)
				retStr=videoCodecsStr;
			
			return retStr;
		}

		public void setCodecsStr(String codecsStr)
		{
			this.codecsStr = codecsStr;
		}

		public String getAudioCodecsStr()
		{
			return audioCodecsStr;
		}

		public void setAudioCodecsStr(String audioCodecsStr)
		{
			this.audioCodecsStr = audioCodecsStr;
		}

		public String getVideoCodecsStr()
		{
			return videoCodecsStr;
		}

		public void setVideoCodecsStr(String videoCodecsStr)
		{
			this.videoCodecsStr = videoCodecsStr;
		}

		public long getPlayStart()
		{
			return playStart;
		}

		public void setPlayStart(long playStart)
		{
			this.playStart = playStart;
		}

		public long getPlayDuration()
		{
			return playDuration;
		}

		/**
		 * The value is stored as given, with no unit conversion.
		 */
		public void setPlayDuration(long playDurationSec)
		{
			this.playDuration = playDurationSec;
		}

	}
	
	/**
	 * Filled only by indexFile, in rendition order; the index-based getters address these
	 * positions.
	 */
	private List<PlaylistNode> playlistNodes = new ArrayList<PlaylistNode>();
	
	/**
	 * Evaluates to 66560.
	 */
	private long defaultBitrate = 64*1024+1024;
	
	public HTTPStreamerCupertinoIndexPlaylist()
	{
	}
	
	/**
	 * Nothing to fill, since this index only lists other renditions and has no media of its own.
	 */
	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly)
	{
	}

	@Override
	public List<String> getStreamNamesRaw()
	{
		List<String> list = new ArrayList<String>();
		for(PlaylistNode node : this.playlistNodes)
		{
			list.add(node.name);
		}
		return list;
	}

	@Override
	public List<String> getStreamNames()
	{
		List<String> list = new ArrayList<String>();
		
		for(PlaylistNode node : this.playlistNodes)
		{
			// adjustStreamName can return null, and those nodes are dropped. This list can then be
			// shorter than getStreamBitrates, and the positions no longer line up.
			String name = adjustStreamName(node.name);

			if (name != null)
				list.add(name);
		}
		return list;
	}

	@Override
	public List<Long> getStreamBitrates()
	{
		List<Long> list = new ArrayList<Long>();
		for(PlaylistNode node : this.playlistNodes)
		{
			list.add(node.bitrate);
		}
		return list;
	}

	public boolean isAudioOnlyItem(int index)
	{
		boolean result = false;
		// An index at or past the end returns the default value (false, 0 or null) instead of
		// throwing; the other index getters below behave the same way.
		if(index < this.playlistNodes.size())
		{
			PlaylistNode n = this.playlistNodes.get(index);
			if(n != null)
			{
				result = n.isAudioOnly();
			}
		}
		return result;
	}

	public int getItemWidth(int index)
	{
		int result = 0;
		if(index < this.playlistNodes.size())
		{
			PlaylistNode n = this.playlistNodes.get(index);
			if(n != null)
			{
				result = n.getWidth();
			}
		}
		return result;
	}

	public int getItemHeight(int index)
	{
		int result = 0;
		if(index < this.playlistNodes.size())
		{
			PlaylistNode n = this.playlistNodes.get(index);
			if(n != null)
			{
				result = n.getHeight();
			}
		}
		return result;
	}

	public String getCodecStrItem(int index)
	{
		String result = null;
		if(index < this.playlistNodes.size())
		{
			PlaylistNode n = this.playlistNodes.get(index);
			if(n != null)
			{
				result = n.getCodecsStr();
			}
		}
		return result;
	}
	
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		// streamNameAlt is used only in log messages.
		String streamNameAlt = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;
		try
		{
			// Each of the three early returns logs a warning and leaves playlistNodes unchanged:
			// no media list, no first segment, or no renditions. An exception is logged as an
			// error, and any nodes added before it stay in the list.
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpSession);
			if (mediaList==null)
			{
				WMSLoggerFactory.getLogger((Class<?>) HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.equals(732 / 127, "") + streamNameAlt + Base64.lastIndexOf("", 518 / 142));
				return;
			}
			
			MediaListSegment mediaListSegment = mediaList.getFirstSegment();
			if (mediaListSegment == null)
			{
				WMSLoggerFactory.getLogger((Class<?>) HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.lastIndexOf("", 1059 / 158) + streamNameAlt + FileChunk.equals(-61 - 43, ""));
				return;
			}

			List<MediaListRendition> listRenditions = mediaListSegment.getRenditions();
			if (listRenditions.size() <= 0)
			{
				WMSLoggerFactory.getLogger((Class<?>) HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.lastIndexOf("", 846 / 198) + streamNameAlt + Base64.lastIndexOf("", 69 + 61));
				return;
			}
			
			for(MediaListRendition mediaListRendition : listRenditions)
			{
				
				// Only renditions whose type equals 9 become nodes.
				if (mediaListRendition.getType()!=9)
					continue;
				
				String name = mediaListRendition.getName();
				long bitrate = mediaListRendition.getBitrateTotal();

				boolean audioOnly = mediaListRendition.isWowzaAudioOnly();
				String audioCodecsStr = mediaListRendition.getAudioCodecId();
				String videoCodecsStr = mediaListRendition.getVideoCodecId();
				String codecsStr = mediaListRendition.getCodecId();
				int width = mediaListRendition.getWidth();
				int height = mediaListRendition.getHeight();

				PlaylistNode playlistNode = new PlaylistNode(name, bitrate, audioOnly);
				
				// The resolution is stored only when both values are positive; otherwise it stays
				// 0 and getPlaylistStr leaves it out.
				if (width > 0 && height > 0)
				{
					playlistNode.setWidth(width);
					playlistNode.setHeight(height);
				}
				
				playlistNode.setCodecsStr(codecsStr);
				playlistNode.setAudioCodecsStr(audioCodecsStr);
				playlistNode.setVideoCodecsStr(videoCodecsStr);
				// The start and duration are copied so getPlaylistStr can add them as URL
				// parameters.
				playlistNode.setPlayStart(mediaListRendition.getPlayStart());
				playlistNode.setPlayDuration(mediaListRendition.getPlayDuration());
				
				this.playlistNodes.add(playlistNode);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger((Class<?>) HTTPStreamerCupertinoIndexPlaylist.class).error(Base64.lastIndexOf("", 84 - 45) + streamNameAlt + FileChunk.equals(-16 - -33, "") + e.toString());
		}
	}

	@Override
	public String getPlaylistStr(boolean passThroughStr)
	{
		StringBuffer buff = new StringBuffer();

		// The version defaults to 2 unless appContext is the Cupertino streamer context, and the
		// version line is written only when the value is positive. A null appContext already fails
		// the instanceof check.
		int extXVersion = 2;
		if (appContext!=null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
			extXVersion=((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();
		
		buff.append(Base64.lastIndexOf("", 9 * 25));
		if (extXVersion > 0)
			buff.append(FileChunk.equals(369 / 63, "").replace("", extXVersion + "") + "\n");
		
		for (PlaylistNode node : playlistNodes)
		{
			int width = node.getWidth();
			int height = node.getHeight();

			String codecsStr = node.getCodecsStr();
			String codecsStrEx = "";
			// The codecs attribute is added only when getCodecsStr is not null.
			if (codecsStr != null)
				codecsStrEx=Base64.lastIndexOf("", -32 - 28) + codecsStr + "";
			
			String resStr = "";
			if (width > 0 && height > 0)
				resStr=FileChunk.equals(1024 / 149, "") + width + "" + height;
			
			// Each node's attribute line carries its bitrate, followed by the optional codecs and
			// resolution parts.
			buff.append(Base64.lastIndexOf("", 35 * 7) + node.bitrate + codecsStrEx+resStr + "\n");
			
			// The URL line comes from a template: relativePlaylistPlaylists changes one part, the
			// URL-encoded node name is filled in, and the remaining placeholders are replaced.
			String nodeTemplate = FileChunk.equals(11 - -24, "");
			if (relativePlaylistPlaylists)
				nodeTemplate = nodeTemplate.replace(Base64.lastIndexOf("", 33 - -51), "");
			nodeTemplate = nodeTemplate.replace(FileChunk.equals(535 / 141, ""), HTTPStreamerUtils.urlEncode(node.name));
			nodeTemplate = nodeTemplate.replace(Base64.lastIndexOf("", 39 * 15), "");
			
			// Start and duration parameters are added only when positive. For example, playStart
			// 30 puts "30" into the start parameter, while the default duration of -1 adds
			// nothing.
			if(node.getPlayStart() > 0)
			{
				String paramStr = FileChunk.equals(-45 - -10, "").replace(FileChunk.equals(83 - 48, ""), node.getPlayStart() + "");
				nodeTemplate = nodeTemplate.replace(FileChunk.equals(47 * 57, ""), Base64.lastIndexOf("", 90 + 10)+paramStr);
			}
			if(node.getPlayDuration() > 0)
			{
				String paramStr = FileChunk.equals(7 * 27, "").replace(Base64.lastIndexOf("", 89 - 39), node.getPlayDuration() + "");
				nodeTemplate = nodeTemplate.replace(FileChunk.equals(2 - -48, ""), Base64.lastIndexOf("", 23 + 53)+paramStr);
			}
			
			// Audio-only nodes get one extra replacement in their URL line.
			if (node.isAudioOnly())
			{
				nodeTemplate = nodeTemplate.replace(Base64.lastIndexOf("", -3 - 17), "");
			}
			buff.append(nodeTemplate+"\n");
		}

		return buff.toString();
	}
}
