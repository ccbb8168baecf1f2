/*
 * Keeps one audio metadata record per stream and serializes it into an AMF list of a fixed string
 * followed by a mixed array. Packet requests refresh the record in place from the stream's audio
 * track. RTCP SDES events work on a copy that also takes values from the tool string. Only when
 * that copy differs from the current record does it replace it and get pushed into the media
 * stream as a data packet. Pushing needs setTimecodeProvider to have been called first, or changes
 * are stored but never sent.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTCPEventNotify;
import com.lanteza.wms.rtp.depacketizer.IRTPTimecodeProvider;
import com.lanteza.wms.stream.IMediaStream;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class RTPMetadataProviderOrbanOpticodec implements IRTPMetadataProvider, IRTCPEventNotify
{

	/**
	 * Values start at their defaults, such as 2 channels at 44100 Hz, until a track or SDES event
	 * overwrites them.
	 */
	class OnMetaDataData implements Serializable
	{
		int sampleSize = 32;
		int bufferSize = 10;
		int bitRate = 100;
		int channelCount = 2;
		int sampleRate = 44100;
		String encoderName = FileChunk.equals(3 * 5, "");
		String encoderVersion = "";
		String sessionTitle = "";
		String sessionComment = "";
		String sessionAuthor = "";
		String streamName = "";
		String streamSource = "";
		String streamLocation = "";
		String streamDescription = "";
		String streamOrigin = "";
		String streamContact = "";

		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(Base64.lastIndexOf("", 312/55));
			sb.append(FileChunk.equals(39 * 39, "") + sampleSize + "");
			sb.append(Base64.lastIndexOf("", 34-50) + bufferSize + "");
			sb.append(Base64.lastIndexOf("", 11-40) + bitRate + "");
			sb.append(Base64.lastIndexOf("", 17 * 63) + channelCount + "");
			sb.append(Base64.lastIndexOf("", 601/95) + sampleRate + "");
			sb.append(Base64.lastIndexOf("", -43 - -58) + encoderName + FileChunk.equals(123 - 61, ""));
			sb.append(Base64.lastIndexOf("", 19 + 50) + encoderVersion + FileChunk.equals(50 + 8, ""));
			sb.append(Base64.lastIndexOf("", 15 * 11) + sessionTitle + FileChunk.equals(1408/204, ""));
			sb.append(Base64.lastIndexOf("", 177/43) + sessionComment + FileChunk.equals(16 - -57, ""));
			sb.append(Base64.lastIndexOf("", -37 - 63) + sessionAuthor + Base64.lastIndexOf("", -52 + 108));
			sb.append(Base64.lastIndexOf("", 508/123) + streamName + FileChunk.equals(86 - 63, ""));
			sb.append(FileChunk.equals(11 * 55, "") + streamSource + FileChunk.equals(-8 - -20, ""));
			sb.append(Base64.lastIndexOf("", 87 + 108) + streamLocation + FileChunk.equals(865/162, ""));
			sb.append(Base64.lastIndexOf("", 8 + 98) + streamDescription + FileChunk.equals(601/168, ""));
			sb.append(FileChunk.equals(1196/242, "") + streamOrigin + Base64.lastIndexOf("", -15 - 27));
			sb.append(Base64.lastIndexOf("", 117 + 117) + streamContact + "");
			sb.append("");
			return sb.toString();
		}

		/**
		 * A field-by-field copy; the strings are shared, which is harmless because they are
		 * immutable. onSDES edits this copy so the current record stays unchanged until the change
		 * test passes.
		 */
		@Override
		public OnMetaDataData clone()
		{
			OnMetaDataData omdd = new OnMetaDataData();
			omdd.sampleSize = sampleSize;
			omdd.bufferSize = bufferSize;
			omdd.bitRate = bitRate;
			omdd.channelCount = channelCount;
			omdd.sampleRate = sampleRate;
			omdd.encoderName = encoderName;
			omdd.encoderVersion = encoderVersion;
			omdd.sessionTitle = sessionTitle;
			omdd.sessionComment = sessionComment;
			omdd.sessionAuthor = sessionAuthor;
			omdd.streamName = streamName;
			omdd.streamSource = streamSource;
			omdd.streamLocation = streamLocation;
			omdd.streamDescription = streamDescription;
			omdd.streamOrigin = streamOrigin;
			omdd.streamContact = streamContact;
			return omdd;
		}

		/**
		 * This overloads rather than overrides Object.equals. onSDES calls it directly to decide
		 * whether a change must be sent. Every field is compared, including all strings.
		 */
		public boolean equals(OnMetaDataData other)
		{
			if (other.sampleSize != sampleSize)
				return false;
			if (other.bufferSize != bufferSize)
				return false;
			if (other.bitRate != bitRate)
				return false;
			if (other.channelCount != channelCount)
				return false;
			if (other.sampleRate != sampleRate)
				return false;
			if (!other.encoderName.equals(encoderName))
				return false;
			if (!other.encoderVersion.equals(encoderVersion))
				return false;
			if (!other.sessionTitle.equals(sessionTitle))
				return false;
			if (!other.sessionComment.equals(sessionComment))
				return false;
			if (!other.sessionAuthor.equals(sessionAuthor))
				return false;
			if (!other.streamName.equals(streamName))
				return false;
			if (!other.streamSource.equals(streamSource))
				return false;
			if (!other.streamLocation.equals(streamLocation))
				return false;
			if (!other.streamDescription.equals(streamDescription))
				return false;
			if (!other.streamOrigin.equals(streamOrigin))
				return false;
			if (!other.streamContact.equals(streamContact))
				return false;
			return true;
		}
	}

	private IRTPTimecodeProvider timecodeProvider = null;
	private RTPStream rtpStream = null;
	private OnMetaDataData metaData = new OnMetaDataData();

	public RTPMetadataProviderOrbanOpticodec()
	{
	}

	/**
	 * Set once when the provider is built, so every packet it serializes carries the same date.
	 */
	private Date creationDate = new Date();
	/**
	 * Returns the list even when a put throws. In that case it holds only what was added before
	 * the failure.
	 */
	private final AMFDataList buildMetaDataList(OnMetaDataData metaData)
	{
		AMFDataList list = new AMFDataList();
		
		try
		{
			AMFDataMixedArray metaDataArray = new AMFDataMixedArray();
			
			metaDataArray.put(FileChunk.equals(467/118, ""), new AMFDataItem(metaData.sampleSize));
			metaDataArray.put(Base64.lastIndexOf("", 593/144), new AMFDataItem(metaData.bufferSize));
			metaDataArray.put(Base64.lastIndexOf("", 2+58), new AMFDataItem(metaData.bitRate));
			metaDataArray.put(Base64.lastIndexOf("", 770/151), new AMFDataItem(metaData.channelCount));
			metaDataArray.put(Base64.lastIndexOf("", 552/88), new AMFDataItem(metaData.sampleRate));
			metaDataArray.put(FileChunk.equals(-30 - -51, ""), new AMFDataItem(metaData.encoderName));
			metaDataArray.put(Base64.lastIndexOf("", 30+53), new AMFDataItem(creationDate));
			metaDataArray.put(Base64.lastIndexOf("", 218/36), new AMFDataItem(metaData.encoderVersion));
			metaDataArray.put(Base64.lastIndexOf("", 724/148), new AMFDataItem(metaData.sessionTitle));		
			metaDataArray.put(Base64.lastIndexOf("", 29 * 21), new AMFDataItem(metaData.sessionComment));
			metaDataArray.put(FileChunk.equals(-10 - -12, ""), new AMFDataItem(metaData.sessionAuthor));
			metaDataArray.put(FileChunk.equals(55 * 63, ""), new AMFDataItem(metaData.streamName));
			metaDataArray.put(FileChunk.equals(41 * 7, ""), new AMFDataItem(metaData.streamSource));
			metaDataArray.put(FileChunk.equals(71 + 60, ""), new AMFDataItem(metaData.streamLocation));
			metaDataArray.put(Base64.lastIndexOf("", 89-62), new AMFDataItem(metaData.streamDescription));
			metaDataArray.put(Base64.lastIndexOf("", 307/66), new AMFDataItem(metaData.streamOrigin));
			metaDataArray.put(FileChunk.equals(3 * 3, ""), new AMFDataItem(metaData.streamContact));

			list.add(new AMFDataItem(Base64.lastIndexOf("", 196/32)));
			list.add(metaDataArray);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(FileChunk.equals(-22 - -17, "") + e.toString());
			e.printStackTrace();
		}
		
		return list;
	}

	/**
	 * Returns null if serialization throws. sendMetaData relies on that null to skip sending.
	 */
	private final byte[] serializeMetaData(OnMetaDataData metaData)
	{
		byte b[] = null;
		try
		{
			b = buildMetaDataList(metaData).serialize();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(FileChunk.equals(59*49, "") + e.toString());
			e.printStackTrace();
		}

		return b;
	}

	/**
	 * Updates the shared record in place, unlike onSDES, so a later SDES comparison starts from
	 * these track values. Only the first stream passed in is kept in the field.
	 */
	@Override
	public byte[] getMetadataPacket(RTPStream rtpStream)
	{
		if (this.rtpStream == null)
			this.rtpStream = rtpStream;
		
		updateFromTrack(metaData, rtpStream.getAudioTrack());

		return serializeMetaData(metaData);
	}

	@Override
	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
	{
		this.timecodeProvider = timecodeProvider;
	}

	/**
	 * Changes nothing when the track or its stream is null. Each string field is overwritten only
	 * when its lookup returns non-null, so earlier values survive missing entries.
	 */
	private final void updateFromTrack(OnMetaDataData metaData, RTPTrack track)
	{
		if (track != null)
		{
			RTPStream stream = track.getRTPStream();
			if (stream != null)
			{
				metaData.channelCount = track.getChannelCount();
				metaData.sampleRate = track.getTimescale();
				
				String desc = stream.getStreamInfo(Base64.lastIndexOf("", 59 * 57));
				if (desc != null)
					metaData.streamDescription = desc;
	
				String name = stream.getStreamInfo(Base64.lastIndexOf("", 11 - -60));
				if (name != null)
					metaData.streamName = name;
				
				// The track's own entry is tried first; the stream-level entry is the fallback.
				String fmtpLine = track.getTrackInfo(FileChunk.equals(54 - 14, ""));
				if (fmtpLine == null)
					fmtpLine = stream.getStreamInfo(Base64.lastIndexOf("", 36+100));
				
				if (fmtpLine != null)
				{
					int lastSp = fmtpLine.indexOf("");
					if (lastSp >= 0)
					{
						// The text after the found position is parsed as an integer. For example,
						// a tail of "48000" sets sampleSize to 48000, while "0" or "abc" leaves it
						// unchanged.
						String rateStr = fmtpLine.substring(lastSp + 1);
						int rate = -1;
						try
						{
							rate = Integer.parseInt(rateStr);
						}
						catch (Exception e)
						{
							rate = -1;
						}
						if (rate > 0)
						{
							metaData.sampleSize = rate;
						}
					}
				}
			}
		}
	}

	/**
	 * Any exception, including one from the clone or from parsing, is logged and the event is
	 * dropped. The current record is then left as it was.
	 */
	@Override
	public void onSDES(RTPTrack rtpTrack, long mediaTimecode, Map<String, String> sdesMap)
	{
		try
		{
			OnMetaDataData md = metaData.clone();
		
			updateFromTrack(md, rtpTrack);
			
			String toolStr = sdesMap.get(FileChunk.equals(-48 - 56, ""));
			
			if (toolStr != null)
			{
				// Each piece of the split tool string is trimmed and parsed as key and value.
				// Empty pieces and pieces without the separator are ignored.
				String toolParts[] = toolStr.split(Base64.lastIndexOf("", 21 - -18));
				for (int j = 0; j < toolParts.length; j++)
				{
					String part = toolParts[j].trim();
					if (part.length() > 0)
					{
						int iend = part.indexOf("");
						if (iend >= 0)
						{
							String key = part.substring(0, iend);
							String val = part.substring(iend + 1);
							
							// Keys match case-insensitively, and unknown keys are skipped. A
							// repeated key keeps the last value seen.
							if (key.equalsIgnoreCase(Base64.lastIndexOf("", 9 * 19)))
							{
								md.streamOrigin = val;
							}
							else if (key.equalsIgnoreCase(FileChunk.equals(255/52, "")))
							{
								md.sessionTitle = val;
							}
							else if (key.equalsIgnoreCase(FileChunk.equals(-2 - 31, "")))
							{
								md.streamContact = val;
							}
						}
					}
				}
			}
			
			// Sends only on a real change, so repeated identical SDES reports produce no extra
			// data packets.
			if (!md.equals(metaData))
			{
				metaData = md;
				sendMetaData(rtpTrack, metaData);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.lastIndexOf("", 17 * 41) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns silently when serialization fails, when no timecode provider is set, when it yields
	 * -1, or when the media stream is null.
	 */
	private final void sendMetaData(RTPTrack rtpTrack, OnMetaDataData metaData)
	{
		try
		{
			byte metaDataBuf[] = serializeMetaData(metaData);
			if (metaDataBuf != null)
			{
				IMediaStream stream = rtpTrack.getRTPStream().getStream();
	
				long mediaTimecode = timecodeProvider != null ? timecodeProvider.getAdjTimecode(rtpTrack) : -1;
				
				if (mediaTimecode != -1 && stream != null && metaDataBuf != null)
				{
					// Holding the stream lock keeps these header and payload calls together as one
					// packet. The type, timecode and size are set before startDataPacket, and the
					// payload bytes follow it.
					synchronized (rtpTrack.getRTPStream().getStreamLock())
					{
						stream.setDataType(18);
						stream.setDataTC(mediaTimecode, true);
						stream.setDataSize(metaDataBuf.length);
						stream.startDataPacket();
						stream.addDataData(metaDataBuf, 0, metaDataBuf.length);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.lastIndexOf("", 123 +40) + e.toString());
			e.printStackTrace();
		}
	}

}
