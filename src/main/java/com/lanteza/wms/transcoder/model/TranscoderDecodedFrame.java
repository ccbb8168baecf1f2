/*
 * Plain record of decoder and encoder frame indexes, a timecode and a frame type; -1 marks the
 * unset ones.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderDecodedFrame
{
	public long decoderNextFrame = -1;
	public long encoderNextFrame = -1;
	public long timecode = -1;
	public long frameType = 0;
}
