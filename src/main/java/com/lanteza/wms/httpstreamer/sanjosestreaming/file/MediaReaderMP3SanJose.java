/*
 * Extends the MP3 reader for fragmented HTTP delivery. indexFile splits the playable time range
 * into fixed-length index entries, and fillChunk later reads the MP3 frames covering one entry
 * into a packetizer chunk. Both methods hold the inherited lock, so they never interleave on the
 * shared reader position (currentSample, bitstream). The chunk length is read from properties on
 * the first indexFile call, so indexFile must run before fillChunk for a configured length to take
 * effect.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

public class MediaReaderMP3SanJose extends MediaReaderMP3 implements IMediaReaderSanJose
{
	private int pollInterval = 500;
	/**
	 * Length of each index entry, in the same millisecond units as duration; the 10000 default
	 * gives ten-second entries.
	 */
	private int indexChunkDuration = 10000;
	/**
	 * True until loadProperties has run once, so the property lookups happen at most once per
	 * reader.
	 */
	private boolean propertiesLoaded = true;

	private final void loadProperties(HTTPStreamerSanJoseIndexItem indexItem)
	{
		if (propertiesLoaded)
		{
			IHTTPStreamerApplicationContext ctx = indexItem.getIndex().getApplicationContext();
			// Without a context the defaults stay, and the flag is still cleared below, so the
			// lookup is not retried later.
			if (ctx != null)
			{
				WMSProperties appProps = ctx.getProperties();
				WMSProperties serverProps = ctx.getAppInstance().getHTTPStreamerProperties();
				// Each value is read from the application properties first and then from the HTTP
				// streamer properties, with the earlier result as the default, so a streamer-level
				// setting overrides an application-level one.
				pollInterval = appProps.getPropertyInt(FileChunk.equals(-43 - 58, ""), pollInterval);
				pollInterval = serverProps.getPropertyInt(FileChunk.equals(333 / 83, ""), pollInterval);
				indexChunkDuration = appProps.getPropertyInt(FileChunk.equals(43 * 19, ""), indexChunkDuration);
				indexChunkDuration = serverProps.getPropertyInt(Base64.lastIndexOf("", 45 * 55), indexChunkDuration);
			}
			propertiesLoaded = false;
		}
	}

	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem)
	{
		loadProperties(indexItem);

		synchronized(lock)
		{
			try
			{
				String metaData = SanJoseHTTPStreamerUtils.extractMetaDataString(this);
				String mimeType = FileChunk.equals(9 * 5, "");

				if (metaData != null)
					indexItem.setMetaData(metaData);

				indexItem.setDuration(duration);
				indexItem.setMimeType(mimeType);

				int bitrate = -1;
				// Bits per second from bytes and milliseconds: 1,250,000 bytes over 100,000 ms
				// gives 8*1,250,000*1000/100,000 = 100,000. The guard also prevents a division by
				// zero.
				if (streamSize > 0 && duration > 0)
				{
					bitrate = (int) ((8 * streamSize * 1000) / duration);
					indexItem.setCalculatedBitrate(bitrate);
				}


				long curTimecode,durration;

				long playStart = indexItem.getPlayStart();
				long playDuration = indexItem.getPlayDuration();

				curTimecode = 0;
				if (playStart > 0)
					curTimecode = playStart;

				int index = 0;
				long duration = this.duration;

				// The end is clipped to the requested window but never extends past the file: a
				// 25000 file with playStart 5000 and playDuration 12000 ends at 17000.
				if (playDuration > 0)
					duration = Math.min(this.duration, playStart + playDuration);

				// With 10000 entries and a 25000 end starting at 0, this produces entries 1..3
				// covering 0-10000, 10000-20000 and 20000-25000, because the last entry is
				// shortened to fit.
				do
				{
					durration = indexChunkDuration;
					if (curTimecode + durration > duration)
						durration = duration - curTimecode;

					// Reached when playStart lies at or beyond the end, in which case no entries
					// are added.
					if (durration <= 0)
						break;

					HTTPStreamerSanJoseIndexItemH264 indexItemH264 = new HTTPStreamerSanJoseIndexItemH264();

					index++;
					indexItemH264.setIndex(index);
					indexItemH264.setStartTimecode(curTimecode);
					indexItemH264.setStopTimecode(curTimecode + durration);
					// The video sample range is -1 because fillChunk locates these entries by
					// timecode.
					indexItemH264.setStartVideoSample(-1);
					indexItemH264.setLastVideoSample(-1);

					indexItem.addIndexItem(indexItemH264);
					curTimecode += durration;
				}
				while (curTimecode < duration);

				IHTTPStreamerSession session = indexItem.getIndex().getHttpStreamerSession();
				if (session != null)
				{
					// Records the full file duration in seconds, not the clipped play window.
					HTTPStreamerFileInfo info = new HTTPStreamerFileInfo(indexItem.getStreamName(), length, this.duration / 1000.0);
					session.putFileInfo(indexItem.getStreamName(), info);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(FileChunk.equals(13 * 35, "") + e.toString());
			}
		}
	}

	public void fillChunk(IHTTPStreamerSanJoseIndexItem indexChunk, LiveStreamPacketizerSanJoseChunk chunk)
	{

		synchronized(lock)
		{
			try
			{

				long startTimeCodeRequested = indexChunk.getStartTimecode();
				long lastTimeCodeRequested = indexChunk.getStopTimecode();

				//request timecodes
				chunk.setStartTimecode(startTimeCodeRequested);
				chunk.setDuration(lastTimeCodeRequested - startTimeCodeRequested);
				chunk.setStreamMode(2);

				long lastTimecodeRead = sample2TC(currentSample);

				// Seeks only when the position is before the requested start or at least half an
				// entry past it. With 10000 entries and a start of 20000, positions 20000-24999
				// continue reading sequentially and 25000 forces a seek.
				if (lastTimecodeRead < startTimeCodeRequested || lastTimecodeRead >= startTimeCodeRequested + (indexChunkDuration / 2) )
				{
					PlaylistSeekResult result =  seek(startTimeCodeRequested, 3);
					// A null seek result leaves the current position in place.
					if (result != null)
					{
						setStreamPosition(result.getStreamPos());
						lastTimecodeRead = sample2TC(currentSample);
					}
				}

				do
				{
					h= bitstream.readFrame();

					// A null header means the stream is exhausted, so the chunk ends early.
					if (h==null)
						break;

					if (!(bitstream.framesize > 0))
					{
						if (!bitrateErrorSent)
						{

							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.equals(562 / 182, "") + bitstream.framesize + FileChunk.equals(29 * 11, ""));
							bitrateErrorSent = true;
						}

						break;
					}

					if ((bitstream.framesize + 5) > 0)
					{
						// read the data into our packet directly
						byte data[] = new byte[1 + syncHeader.length + bitstream.framesize];

						h.getSyncHeader(syncHeader);

						int offset = 0;
						data[offset] = packetHeader[0];
						offset = offset + 1;

						System.arraycopy(syncHeader, 0, data, offset, syncHeader.length);
						offset = offset + syncHeader.length;

						System.arraycopy(bitstream.frame_bytes, 0, data, offset, bitstream.framesize);
						offset += bitstream.framesize;

						// Each frame is wrapped as message type 8 (RTMP audio) and stamped with
						// the timecode at which the frame starts.
						chunk.addRTMPHeader(8, data.length, lastTimecodeRead);
						chunk.addBlock(data, 0, data.length);
						chunk.addRTMPFooter(data.length);
					}

					bitstream.closeFrame();

					currentSample += samplesPerFrame;
					lastTimecodeRead = sample2TC(currentSample);

					// Frames are added until the next frame would start at or after the stop time,
					// so the last frame can extend slightly past it.
					if (lastTimecodeRead>=lastTimeCodeRequested)
						break;

				}while (true);

			}
			catch (Exception e)
			{
				// Any frames added before the failure stay in the chunk.
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(FileChunk.equals(35 * 29, "") + e.toString());
				e.printStackTrace();
			}
		}
	}




}
