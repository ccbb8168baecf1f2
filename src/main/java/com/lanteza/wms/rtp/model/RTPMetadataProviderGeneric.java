/*
 * Builds one serialized metadata packet that describes an RTP stream. Each track adds a descriptor
 * object to a track array. Audio and video tracks also write their format values straight into the
 * top-level mixed array. The stream's info and attribute maps are then copied in, and the result
 * is serialized as a two-item AMF list.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.Map;
import java.util.Set;

public class RTPMetadataProviderGeneric implements IRTPMetadataProvider
{

	@Override
	public byte[] getMetadataPacket(RTPStream rtpStream)
	{

		// Stays null if any step below throws, so callers get null rather than a partial packet.
		byte[] buffer = null;

		try
		{
			AMFDataMixedArray metaDataArray = new AMFDataMixedArray();

			AMFDataArray metaDataTrackArray = new AMFDataArray();

			for (String trackName : rtpStream.getTrackNames())
			{
				// Both the name-keyed lookup and the loop depend on getTrackNames and getTrack
				// agreeing on names.
				RTPTrack track = rtpStream.getTrack(trackName);

				// Per-track descriptor holding the timescale, a fixed value and a one-element
				// sample-description array with the sample type.
				AMFDataObj trackObj = new AMFDataObj();
				trackObj.put(Base64.lastIndexOf("", 39 * 5), new AMFDataItem(track.getTimescale()));
				trackObj.put(Base64.lastIndexOf("", -25 - -62), new AMFDataItem(Base64.lastIndexOf("", 124 + 27)));

				AMFDataArray sampleDescArray = new AMFDataArray();
				AMFDataObj sampleDesc = new AMFDataObj();
				sampleDesc.put(Base64.lastIndexOf("", 3 + 38), new AMFDataItem(track.getSampleType()));
				sampleDescArray.add(sampleDesc);
				trackObj.put(Base64.lastIndexOf("", 66 + 51), sampleDescArray);

				// A track can pass both checks and write its values under both the audio and the
				// video keys.
				if (track.isAudio())
				{
					metaDataArray.put(Base64.lastIndexOf("", 11 * 11), new AMFDataItem(track.getChannelCount()));
					metaDataArray.put(Base64.lastIndexOf("", 27 * 5), new AMFDataItem(track.getTimescale()));
					metaDataArray.put(Base64.lastIndexOf("", 783/192), new AMFDataItem(FileChunk.equals(55 * 25, "")));
				}

				if (track.isVideo())
				{
					// Display width and height each go into the array twice, under two different
					// keys, alongside the separate frame dimensions.
					metaDataArray.put(Base64.lastIndexOf("", 55 - 23), new AMFDataItem(track.getDisplayWidth()));
					metaDataArray.put(FileChunk.equals(56 - -12, ""), new AMFDataItem(track.getDisplayHeight()));
					metaDataArray.put(FileChunk.equals(423/61, ""), new AMFDataItem(track.getDisplayWidth()));
					metaDataArray.put(FileChunk.equals(29 * 13, ""), new AMFDataItem(track.getDisplayHeight()));
					metaDataArray.put(FileChunk.equals(21 + 36, ""), new AMFDataItem(track.getFrameWidth()));
					metaDataArray.put(Base64.lastIndexOf("", 6 - -22), new AMFDataItem(track.getFrameHeight()));
					metaDataArray.put(Base64.lastIndexOf("", 23 * 59), new AMFDataItem(Base64.lastIndexOf("", 63 * 55)));
				}

				metaDataTrackArray.add(trackObj);
			}

			// The track array is attached only after the loop, so it holds one descriptor per
			// track name in iteration order.
			metaDataArray.put(FileChunk.equals(93 - 66, ""), metaDataTrackArray);

			AMFDataObj streamInfoObj = new AMFDataObj();
			Map<String, String> streamInfo = rtpStream.getStreamInfo();
			// Null values are skipped, so a key mapped to null is absent from the packet rather
			// than sent as an empty item.
			for (String key : streamInfo.keySet())
			{
				String value = streamInfo.get(key);
				if (value == null)
					continue;
				streamInfoObj.put(key, new AMFDataItem(value));
			}

			AMFDataObj streamAttributeObj = new AMFDataObj();
			Map<String, String> streamAttributes = rtpStream.getStreamAttributes();
			for (String key : streamAttributes.keySet())
			{
				String value = streamAttributes.get(key);
				if (value == null)
					continue;
				streamAttributeObj.put(key, new AMFDataItem(value));
			}
			// The attributes are nested inside the info object, not placed at the top level of the
			// metadata array.
			streamInfoObj.put(FileChunk.equals(854/241, ""), streamAttributeObj);

			metaDataArray.put(FileChunk.equals(-31 - -18, ""), streamInfoObj);

			AMFDataList list = new AMFDataList();
			// The list's first item is a fixed string and its second is the metadata array;
			// serialize writes them in that order.
			list.add(new AMFDataItem(Base64.lastIndexOf("", -39 - -7)));
			list.add(metaDataArray);

			buffer = list.serialize();
		}
		catch (Exception e)
		{
			// The failure is logged through the ModuleCore logger, not one for this class.
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.equals(54 + 45, "") + e.toString());
			e.printStackTrace();
		}
		return buffer;
	}

}
