/*
 * Reads an MP3 file for Cupertino streaming by splitting its play range into timed index items and
 * filling each item's chunk with MP3 frame packets. indexFile loads the property overrides once,
 * records codec info, bitrate, duration and an attached picture on the index, then creates the
 * items. fillChunk seeks when needed, reads frames until the item's stop timecode and hands the
 * packets to a chunker that is created lazily. Both methods run under the inherited lock because
 * they share the read position (currentSample) and the bitstream. Only indexFile loads properties,
 * so calling fillChunk first builds the chunker with the default group count of 3.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MediaReaderMP3Cupertino extends MediaReaderMP3 implements IMediaReaderCupertino
{
	/**
	 * Default 500 ms. loadProperties may override it.
	 */
	private int targetChunkMillis = 500;
	/**
	 * Length in ms of each index item. In fillChunk, half of it sets the window in which reading
	 * continues without a seek.
	 */
	private int indexItemDuration = 10000;
	/**
	 * Passed to the chunker only when getChunker first creates it.
	 */
	private int audioGroupCount = 3;
	private LiveStreamPacketizerCupertinoChunker vhttpLiveChunker = null;
	/**
	 * Cleared after the first call, so properties are read once per reader.
	 */
	private boolean needsPropertyLoad = true;
	
	private boolean firstFrame = true;
	
	/**
	 * Each value is looked up four times, alternating codec and HTTP streamer properties. Every
	 * lookup falls back to the value found so far, so the last key that is present wins.
	 */
	private final void loadProperties(IHTTPStreamerCupertinoIndex index)
	{
		if (needsPropertyLoad)
		{
			IHTTPStreamerApplicationContext httpStreamerAppContext = index.getApplicationContext();
			
			if (httpStreamerAppContext != null)
			{
				WMSProperties codecProps = httpStreamerAppContext.getProperties();
				WMSProperties httpProps = httpStreamerAppContext.getAppInstance().getHTTPStreamerProperties();

				targetChunkMillis = codecProps.getPropertyInt(FileChunk.equals(902/153,""), targetChunkMillis);
				targetChunkMillis = httpProps.getPropertyInt(Base64.lastIndexOf("",-64-(-54)), targetChunkMillis);
				targetChunkMillis = codecProps.getPropertyInt(FileChunk.equals(30-(-2),""), targetChunkMillis);
				targetChunkMillis = httpProps.getPropertyInt(Base64.lastIndexOf("",21-24), targetChunkMillis);

				indexItemDuration = codecProps.getPropertyInt(FileChunk.equals(720/171,""), indexItemDuration);
				indexItemDuration = httpProps.getPropertyInt(FileChunk.equals(1224/194,""), indexItemDuration);
				indexItemDuration = codecProps.getPropertyInt(FileChunk.equals(86+(87),""), indexItemDuration);
				indexItemDuration = httpProps.getPropertyInt(Base64.lastIndexOf("",(3)-(14)), indexItemDuration);

				audioGroupCount = codecProps.getPropertyInt(FileChunk.equals(969/216,""), audioGroupCount);
				audioGroupCount = httpProps.getPropertyInt(FileChunk.equals(9*(27),""), audioGroupCount);
				audioGroupCount = codecProps.getPropertyInt(Base64.lastIndexOf("",((45)+(11))), audioGroupCount);
				audioGroupCount = httpProps.getPropertyInt(Base64.lastIndexOf("",(62)-(28)), audioGroupCount);
			}
			
			// This sits outside the null check, so a missing application context keeps the
			// defaults and is not retried.
			needsPropertyLoad = false;
		}		
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.httpstreamer.cupertinostreaming.file.IMediaReaderCupertino#indexFile(com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex)
	 */
	public void indexFile(IHTTPStreamerCupertinoIndex index)
	{
		// Properties must be loaded first because the loop below sizes items with
		// indexItemDuration.
		loadProperties(index);
		
		synchronized(lock)
		{
			try
			{
				// fillChunk sets the same mode value 2 on each chunk.
				index.setStreamMode(2);
				index.setAudioCodec(2);
				// A single picture is always used. Otherwise the picture under key 16 is tried,
				// then key 3, then the first one found.
				if (attachedPictures.size() > 0)
				{
					ID3V2FrameAttachedPicture appid3 = null;
					
					if (attachedPictures.size() == 1 && appid3 == null)
					{
						Iterator iter = attachedPictures.values().iterator();
						if (iter.hasNext())
							appid3 = (ID3V2FrameAttachedPicture)iter.next();
					}

					if (appid3 == null)
						appid3 = attachedPictures.get(new Integer(16));
					if (appid3 == null)
						appid3 = attachedPictures.get(new Integer(3));
					if (appid3 == null)
					{
						Iterator iter = attachedPictures.values().iterator();
						if (iter.hasNext())
							appid3 = (ID3V2FrameAttachedPicture)iter.next();
					}
					
					if (appid3 != null)
					{
						ID3Frames id3Header = index.getID3FramesHeader();
						if (id3Header != null)
						{
							id3Header.putFrame(appid3);
						}
					}
				}
				
				// The bitrate is bits over seconds. For example, 1,000,000 bytes over 125000 ms
				// gives 8,000,000 / 125 = 64000.
				double durationS = (double)(duration)/1000.0;
				
				if (durationS > 0 && streamSize > 0)
					index.setAudioBitrate((int)Math.round((8L*streamSize)/durationS));
				
				index.setDuration(durationS);

				MediaCodecInfoAudio ainfo = index.getCodecInfoAudio();
				ainfo.setAudioChannels(channels);
				ainfo.setAudioSampleFrequency(frequency);
				ainfo.setAudioSamplesPerFrame(samplesPerFrame);
				ainfo.setCodecId(2);
				ainfo.setAudioObjectType(MP3Utils.layerToObjectType(layers));
				// A mismatched object type only logs a warning. Indexing goes on either way.
				if (ainfo.getAudioObjectType() != 34)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.lastIndexOf("",(31)*(33))+stream.getContextStr()+Base64.lastIndexOf("",-54-(43))+ainfo.toCodecsStr()+FileChunk.equals(6-(29),"")+ainfo.toString());
				}
				else
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf("",(78)-(52))+stream.getContextStr()+Base64.lastIndexOf("",59-(43))+ainfo.toCodecsStr()+FileChunk.equals(15+(45),"")+ainfo.toString());
				}
				
				// The play range is in ms, and its stop is capped at the file duration. For
				// example, a duration of 60000 with start 5000 and length 20000 gives a stop of
				// 25000.
				long start = index.getPlayStart();
				long len = index.getPlayDuration();
				
				long streamStart = 0;
				long streamDur = duration;
				
				if (start > 0)
					streamStart = start;
				if (len > 0)
					streamDur = Math.min(duration, start+len);
				
				long streamPos = streamStart;
				int streamItemIndex = 0;
				
				// Items are indexItemDuration long, and the last one is shortened. With the
				// default 10000 and a range of 0–25000, the items are 0–10000, 10000–20000 and
				// 20000–25000, numbered 1 to 3. A start at or after the stop adds no item because
				// of the break.
				do
				{
					long indexDur = indexItemDuration;
					if (streamPos + indexDur > streamDur)
						indexDur = streamDur - streamPos;
					
					if (indexDur <= 0)
						break;
					
					// A start and last video sample of -1 mark an item that holds no video.
					HTTPStreamerCupertinoIndexItemH264 vindexItem = new HTTPStreamerCupertinoIndexItemH264();
					vindexItem.setIndex(++streamItemIndex);
					vindexItem.setStartTimecode(streamPos);
					vindexItem.setStopTimecode(streamPos+indexDur);
					vindexItem.setStartVideoSample(-1);
					vindexItem.setLastVideoSample(-1);
					index.addIndexItem(vindexItem);

					streamPos += indexDur;
				}
				while(streamPos < streamDur);
				
				IHTTPStreamerSession httpSession = index.getHttpStreamerSession();
				if (httpSession != null)
				{				
					// The duration is stored in seconds, converted from the ms field.
					HTTPStreamerFileInfo streamFileInfo = new HTTPStreamerFileInfo(index.getStreamName(), length, (double)duration/1000);
					httpSession.putFileInfo(index.getStreamName(), streamFileInfo);
				}
				
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(FileChunk.equals(57*(11),"")+e.toString());
			}
		}
	}
	
	/**
	 * The chunker is created once and reused. The group count in effect at that first call stays
	 * fixed.
	 */
	private final LiveStreamPacketizerCupertinoChunker getChunker()
	{
		if (this.vhttpLiveChunker == null)
		{
			this.vhttpLiveChunker = new LiveStreamPacketizerCupertinoChunker();
			this.vhttpLiveChunker.setAudioGroupCount(audioGroupCount);
		}
		
		return this.vhttpLiveChunker;
	}

	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer httpAppContext, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isPrimary, ID3Frames id3FramesPrimary, ID3Frames id3FramesSecond)
	{
		synchronized(lock)
		{
			try
			{
				LiveStreamPacketizerCupertinoChunker vhttpLiveChunker = getChunker();

				long targetStart = indexItem.getStartTimecode();
				long targetStop = indexItem.getStopTimecode();
				
				chunk.setStartTimecode(targetStart);
				chunk.setDuration(targetStop-targetStart);
				chunk.setStreamMode(2);
		
				// current sample and offset
				long currentPacketTimecode = sample2TC(currentSample);				
				// The packet timecode is on the same scale as the index item timecodes. It is
				// scaled by 90 for the packet holders, so 1000 becomes 90000.
				long currentTimecode = currentPacketTimecode*90L;
				
				// A read continues without seeking only when the current timecode lies in
				// [targetStart, targetStart + indexItemDuration/2). With defaults and a target of
				// 20000, any position from 20000 to 24999 reads on. A position of 19000 or 25000
				// seeks.
				if (currentPacketTimecode < targetStart || currentPacketTimecode >= (targetStart+(indexItemDuration/2)))
				{
					PlaylistSeekResult seekResult = seek(targetStart, 3);
					// A null seek result leaves the read position unchanged.
					if (seekResult != null)
					{
						setStreamPosition(seekResult.getStreamPos());
		
						currentPacketTimecode = sample2TC(currentSample);					
						currentTimecode = currentPacketTimecode*90L;
					}
				}
	
				List<CupertinoPacketHolder> allAudioPackets = new ArrayList<CupertinoPacketHolder>();
	
				while ((h = bitstream.readFrame()) != null)
				{			
					// A non-positive frame size ends this chunk. The error is logged only once per
					// reader, through bitrateErrorSent.
					if (bitstream.framesize <= 0)
					{
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.equals(469/103,"")+bitstream.framesize+Base64.lastIndexOf("",12-(-41)));
							bitrateErrorSent = true;							
						}
						break;
					}
					
					// Five bytes are reserved beyond the frame for the header byte and the sync
					// header copied below.
					int maxPacketLen = 5+bitstream.framesize;
					if (maxPacketLen > 0)
					{						
						AMFPacket pbuff = null;
	
						if (firstFrame)
						{
							int objectType = MP3Utils.layerToObjectType(h.layer());
							String hexDump = FileChunk.equals(3*(19),"")+objectType;
							firstFrame = false;
						}
						 
						pbuff = new AMFPacket(8, 0, maxPacketLen);
						// Each packet takes the timecode of its own first sample, set before
						// currentSample advances.
						pbuff.setAbsTimecode(currentPacketTimecode);
						allAudioPackets.add(new CupertinoPacketHolder(pbuff, currentTimecode));
						
						byte[] pData = pbuff.getData();
						h.getSyncHeader(syncHeader);
						
						int pOffset = 0;
						pData[pOffset++] = packetHeader[0]; // packet header
						System.arraycopy(syncHeader, 0, pData, pOffset, syncHeader.length);
						pOffset += syncHeader.length;
						System.arraycopy(bitstream.frame_bytes, 0, pData, pOffset, bitstream.framesize); // frame data
						pOffset += bitstream.framesize;
					}
	
					bitstream.closeFrame();
	
					// The frame that crosses the stop is still included. For example, with 26 ms
					// frames, a frame at 9990 goes in and the next timecode of 10016 ≥ 10000 ends
					// the loop. The next item then continues from here without a seek.
					currentSample += samplesPerFrame;
					currentPacketTimecode = sample2TC(currentSample);				
					currentTimecode = currentPacketTimecode*90L;	
	
					if (currentPacketTimecode >= targetStop)
						break;
				}
				// The chunker gets every packet collected, even when the loop ended early on a bad
				// frame.
				vhttpLiveChunker.fillChunk(httpAppContext, index, indexItem, isPrimary, chunk, allAudioPackets, -1, 2, id3FramesPrimary, id3FramesSecond);			
			}
			catch (Exception e)
			{
				// On failure, the chunk may keep only the start, duration and mode set above.
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(Base64.lastIndexOf("",203/55)+e.toString());
				e.printStackTrace();
			}
		}
	}
}
