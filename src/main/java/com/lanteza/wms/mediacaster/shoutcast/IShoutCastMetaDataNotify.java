/*
 * Callbacks from a ShoutCastReceiver: its header and metadata maps, and the frequency, channel
 * count and samples per frame of AAC or MP3 encoding.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import java.util.Map;

public interface IShoutCastMetaDataNotify
{
	public void onHeaderData(ShoutCastReceiver receiver, Map<String, String> headerMap);
	public void onMetaData(ShoutCastReceiver receiver, Map<String, String> metaDataMap);
	public void onAACEncodeInfo(ShoutCastReceiver receiver, int freq, int channels, int samplesPerFrame);
	public void onMP3EncodeInfo(ShoutCastReceiver receiver, int freq, int channels, int samplesPerFrame);
}
