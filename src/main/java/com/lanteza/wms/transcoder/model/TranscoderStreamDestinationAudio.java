/*
 * Holds the audio settings of one destination: the inherited codec, implementation and bitrate
 * fields, a map of named encoding parameters, and a flag for logging them. init runs the base init
 * first and then reads that flag from the destination's properties.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;

import java.util.HashMap;
import java.util.Map;

public class TranscoderStreamDestinationAudio extends TranscoderStreamDestinationBase
{
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logEncodingParameters = false;

	@Override
	public void init(TranscoderStreamDestination dst)
	{
		super.init(dst);
		// The property key comes from FileChunk.equals. When the property is absent, the current
		// field value is kept, which is false unless setLogEncodingParameters ran earlier.
		logEncodingParameters = dst.getProperties().getPropertyBoolean(FileChunk.equals(6 - -46, ""), logEncodingParameters);
	}
	
	public void addEncodingParameter(String name, String value)
	{
		// A second value for the same name replaces the first.
		encodingParameters.put(name, value);
	}

	/**
	 * Returns the live map rather than a copy, so a caller's changes alter this destination's
	 * parameters.
	 */
	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}

	public TranscoderStreamDestinationAudio(TranscoderStreamDestination dst)
	{
		// Only sets the inherited destination field; init must still be called to load
		// logEncodingParameters.
		this.destination = dst;
	}

	@Override
	public String toString()
	{
		StringBuffer out = new StringBuffer();

		out.append(FileChunk.equals(30 - -48, ""));
		// A passthrough codec prints fixed text, and any other value goes through
		// FLVUtils.audioCodecToString.
		out.append(Base64.lastIndexOf("", 976 / 151)+(codec == TranscoderStream.TRANSCODING_PASSTHROUGH ? Base64.lastIndexOf("", 864 / 138) : FLVUtils.audioCodecToString(codec))+Base64.lastIndexOf("", 1341 / 202));
		out.append(Base64.lastIndexOf("", -30 - -4) + implementation + Base64.lastIndexOf("", 3 * 27));
		out.append(Base64.lastIndexOf("", 983 / 248) + bitrate + "");
		out.append("");
		
		return out.toString();
	}

	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}

}
