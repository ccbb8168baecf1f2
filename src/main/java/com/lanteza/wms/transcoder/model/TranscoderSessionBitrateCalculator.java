/*
 * Estimates audio and video bitrates from packet sizes and timecodes during a wall-clock window
 * that starts at the first packet. init reads tuning overrides from the transcoder's properties,
 * keeping the current field values as fallbacks, and copies them into two CalculatorValues
 * accumulators. handlePacket routes audio and video packets that are not codec configuration to
 * those accumulators and clears the calculating flag once the window has passed. The getters turn
 * the totals into bits per second.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

public class TranscoderSessionBitrateCalculator
{
	protected boolean calculating = true;
	protected long startTimecode = -1L;
	
	
	/**
	 * Window length in milliseconds of system time; 3000 unless overridden in init.
	 */
	protected int bitrateCalculatorDuration = 3000;
	protected int bitrateCalculatorDefaultAudioDuration = 30;
	protected int bitrateCalculatorDefaultVideoDuration = 30;
	protected int bitrateCalculatorMaxAudioDuration = 1000;
	protected int bitrateCalculatorMaxVideoDuration = 1000;
	
	/**
	 * A packet's size is counted only when the next packet arrives, paired with the gap to it, so
	 * the latest packet is never counted.
	 */
	class CalculatorValues
	{
		long firstTimecode = -1;
		long previousTimecode = -1;
		int previousSize = -1;
		long totalBytes = -1;
		long totalDuration = -1;
		
		int defaultDuration = 30;
		int maxDuration = 1000;
		
		String key = "";
		
		public void handlePacket(IMediaStream stream, AMFPacket packet)
		{
			long tc = packet.getAbsTimecode();
			long diffTimecode = 0;
			
			int dataSize = packet.getSize();
			if(firstTimecode<0)
			{
				firstTimecode = tc;
			}
			else
			{
				// count the previous packet's size over the gap since its timecode
				diffTimecode = tc - previousTimecode;
				// For example, timecodes 1000 then 5000 with maxDuration 1000 add 30 ms, not 4000.
				if(diffTimecode<0)
				{
					diffTimecode = defaultDuration;
				}
				else if (diffTimecode>maxDuration)
				{
					diffTimecode = defaultDuration;
				}
				
				totalDuration += diffTimecode;
				totalBytes += previousSize;
			}
			
			previousTimecode = tc;
			previousSize = dataSize;
		}
		
		/**
		 * Bytes times 8 times 1000, divided by milliseconds, gives bits per second; for example,
		 * 3750 bytes over 1000 ms gives 30000. Returns 0 while no duration has accrued.
		 */
		public long getBitrate()
		{
			long bitrate = 0;
			if (totalDuration>0)
			{
				bitrate = totalBytes;
				bitrate *= 8; // convert to bits
				bitrate *= 1000;
				bitrate /= totalDuration;
			}
			
			return bitrate;
			
		}
		
	}
	
	protected CalculatorValues audioValues = new CalculatorValues();
	protected CalculatorValues videoValues = new CalculatorValues();
	
	public void init(LiveStreamTranscoder liveStreamTranscoder,	TranscoderStream liveStreamTranscoderStream)
	{
		WMSProperties props = liveStreamTranscoder.getProperties();

		bitrateCalculatorDuration = props.getPropertyInt(Base64.lastIndexOf("", 7 * 33), bitrateCalculatorDuration);
		bitrateCalculatorDefaultAudioDuration = props.getPropertyInt(FileChunk.equals(29 - -54, ""), bitrateCalculatorDefaultAudioDuration);
		bitrateCalculatorDefaultVideoDuration = props.getPropertyInt(Base64.lastIndexOf("", 47 * 43), bitrateCalculatorDefaultVideoDuration);
		bitrateCalculatorMaxAudioDuration = props.getPropertyInt(FileChunk.equals(62 + 62, ""), bitrateCalculatorMaxAudioDuration);
		bitrateCalculatorMaxVideoDuration = props.getPropertyInt(FileChunk.equals(84 + 42, ""), bitrateCalculatorMaxVideoDuration);
		
		String key = liveStreamTranscoder.getAppInstance().getContextStr() + liveStreamTranscoder.getStreamName();
		
		audioValues.defaultDuration = bitrateCalculatorDefaultAudioDuration;
		audioValues.maxDuration = bitrateCalculatorMaxAudioDuration;
		audioValues.key = key+FileChunk.equals(331 / 78, "");
		videoValues.defaultDuration = bitrateCalculatorDefaultVideoDuration;
		videoValues.maxDuration = bitrateCalculatorMaxVideoDuration;
		videoValues.key = key+FileChunk.equals(27 * 11, "");
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		long systemTimecode = System.currentTimeMillis();
		if(startTimecode<0)
		{
			startTimecode = systemTimecode;
		}

		switch (packet.getType())
		{
			case 8: // audio
				// Codec config packets are skipped so decoder setup data does not add to the byte
				// count.
				if (!FLVUtils.isAudioCodecConfig(packet))
					audioValues.handlePacket(stream, packet);
				break;
			case 9: // video
				if (!FLVUtils.isVideoCodecConfig(packet))
					videoValues.handlePacket(stream, packet);
				break;
		}
		
		// Elapsed time comes from the system clock, not packet timecodes; packets are still
		// accumulated after the flag clears.
		if (systemTimecode - startTimecode > bitrateCalculatorDuration)
		{
			calculating = false;
		}
	}
	
	public boolean isCalculating()
	{
		return this.calculating;
	}
	
	/**
	 * startTimecode is not reset here, so once the window has passed, the next handlePacket call
	 * clears the flag again.
	 */
	public void setCalculating(boolean calculating)
	{
		this.calculating = calculating;
	}

	public long getVideoBitrate()
	{
		return videoValues.getBitrate();
	}

	public long getAudioBitrate()
	{
		return audioValues.getBitrate();
	}

}
