/*
 * Callbacks for parsed ShoutCast data: metadata and header maps, AAC codec config and frames with
 * their byte offsets, MP3 frames with frequency, samples per frame, channels, header and padding,
 * and a trim call.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.wms.media.aac.AACFrame;

import java.util.Map;

public interface IShoutCastFrameReceiver
{
	public void onMetaData(Map<String, String> metaDataMap);
	public void onHeaderData(Map<String, String> headerMap);
	public void onCodecConfigAAC(AACFrame aacFrame, byte[] frameData, long offset);
	public void onFrameAAC(AACFrame aacFrame, byte[] frameData, long offset);
	public void onFrameMP3(int freq, int samplesPerFrame, int channels, byte[] frameData, byte[] header, byte[] padding);
	public void onTrim();
}
