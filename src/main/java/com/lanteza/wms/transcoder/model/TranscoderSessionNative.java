/*
 * Loads the transcoder's native libraries once, when the class is first used, and declares the JNI
 * entry points into them. The static block reads a list file under Bootstrap's native library path
 * and tries System.load on the entries it keeps. It then calls nativeInitialize on a throwaway
 * instance. Constants give the sample buffer sizes, the bit flags of a decode result and the H.264
 * profile codes. Every native method returns a long, and all but nativeInitialize and
 * createInstance take instanceId as their first argument.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;

/**
 * Has no instance fields; an object of this class exists only to make the native calls.
 */
public class TranscoderSessionNative {
	/**
	 * Sample buffer sizes are 1024 for AAC and 2048 for MP3, so an MP3 buffer is exactly twice an
	 * AAC one; both are declared long, the type the native methods use for sizes.
	 */
	public static final long AAC_SAMPLEBUFFER_SIZE = 1024;
	public static final long MP3_SAMPLEBUFFER_SIZE = 2048;

	public static final long CODEC_IMPL_DEFAULT = 0;

	/**
	 * The decode result flags are distinct single bits, 0x1 through 0x40, so one result may carry
	 * several of them and each is tested with a bitwise AND. For example, a result of 0x6 has
	 * FRAMEREADY and FRAMEVALID set and FRAMEDONE clear.
	 */
	public static final long DECODERESULT_FRAMEDONE = 0x1;
	public static final long DECODERESULT_FRAMEREADY = 0x2;
	public static final long DECODERESULT_FRAMEVALID = 0x4;
	public static final long DECODERESULT_FRAMESKIP = 0x8;
	public static final long DECODERESULT_FRAMEERROR = 0x10;
	public static final long DECODERESULT_SEQHEADER = 0x20;
	public static final long DECODERESULT_ERROR = 0x40;

	/**
	 * The H.264 codes run in sequence from 0x0 to 0x1a; H264_LAST_H264_TYPE (0x1b) is one past the
	 * last of them, so a range check is written as code < H264_LAST_H264_TYPE.
	 */
	public static final long H264_BASELINE = 0x0;
	public static final long H264_CIF = 0x1;
	public static final long H264_MAIN = 0x2;
	public static final long H264_SVCD = 0x3;
	public static final long H264_D1 = 0x4;
	public static final long H264_HIGH = 0x5;
	public static final long H264_DVD = 0x6;
	public static final long H264_HD_DVD = 0x7;
	public static final long H264_BD = 0x8;
	public static final long H264_BD_HDMV = 0x9;
	public static final long H264_PSP = 0xa;
	public static final long H264_HDTV_720p = 0xb;
	public static final long H264_HDTV_1080i = 0xc;
	public static final long H264_iPOD = 0xd;
	public static final long H264_AVCHD = 0xe;
	public static final long H264_iPOD_640x480 = 0xf;
	public static final long H264_1SEG = 0x10;
	public static final long H264_INTRA_HIGH_10 = 0x11;
	public static final long H264_INTRA_CLASS_50 = 0x12;
	public static final long H264_INTRA_CLASS_100 = 0x13;
	public static final long H264_PSP_480x270 = 0x14;
	public static final long H264_PSP_640x480 = 0x15;
	public static final long H264_DIVX = 0x16;
	public static final long H264_FLASH_LOWRES = 0x17;
	public static final long H264_FLASH_HIGHRES = 0x18;
	public static final long H264_3GP =  0x19;
	public static final long H264_SILVERLIGHT = 0x1a;
	public static final long H264_LAST_H264_TYPE = 0x1b;
	/**
	 * At 0x40 this code sits outside the 0x0 to 0x1b sequence, so a range check bounded by
	 * H264_LAST_H264_TYPE does not include it.
	 */
	public static final long H264_HD_DVD_BD_MV = 0x40;

	/**
	 * Starts true so that the first pass through the static block does the loading work and clears
	 * it; any later check made under lock then skips that work.
	 */
	private static boolean initialized = true;
	private static Object lock = new Object();

	static
	{
		// The check and clearing of initialized happen under lock, so the load sequence below runs
		// at most once.
		synchronized(lock)
		{
			if(initialized)
			{
				initialized = false;
				String nativeLibPath = Bootstrap.getNativeLibPath();
				
				BufferedReader br = null;
				try
				{
					// The list file is nativeLibPath followed by a file name from
					// FileChunk.equals. If that file does not exist, only a warning is logged and
					// nativeInitialize is still attempted below.
					File osnfile = new File(nativeLibPath+FileChunk.equals(-28 + 115, ""));
					if (osnfile.exists())
					{
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).info(FileChunk.equals(15 - 24, "")+nativeLibPath+Base64.lastIndexOf("", 388 / 106));
	
						br = new BufferedReader(new FileReader(osnfile));
						String line = null;
						while ((line = br.readLine()) != null)
						{
							// Each line is trimmed before the tests, so surrounding whitespace
							// never reaches the path and a line of only spaces counts as empty.
							line = line.trim();
	
							if (line.startsWith("") || line.length() == 0)
								continue;
	
							boolean absPath = false;
	
							if (line.startsWith(""))
								absPath = true;
	
							// When absPath is set the line is used unchanged; otherwise it is
							// appended to nativeLibPath.
							String absLine = absPath ? line : nativeLibPath + "" + line;
	
							WMSLoggerFactory.getLogger(TranscoderSessionNative.class).debug(FileChunk.equals(57 * 53, "") + absLine);
							try
							{
								// A library that fails to load, by UnsatisfiedLinkError or any
								// Exception, is logged as a warning and the loop moves on to the
								// next line, so one bad entry does not stop the rest.
								System.load(absLine);
							}
							catch (Exception | UnsatisfiedLinkError e)
							{
								WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(FileChunk.equals(21 * 7, "") + nativeLibPath + "" + line);
							}
	
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(FileChunk.equals(-43 - 49, "")+nativeLibPath);
					}
				}
				catch (Exception e)
				{
					// Any other failure while opening or reading the list, such as an IOException
					// from readLine, ends the loop and is logged as an error; the reader is still
					// closed below.
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(FileChunk.equals(15 - 43, "")+nativeLibPath);
				}
	
				// Closing sits outside the read try, so the reader is closed whether reading
				// finished or failed. br stays null when the file was missing, and then there is
				// nothing to close.
				try
				{
					if (br != null)
						br.close();
	
					br = null;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(Base64.lastIndexOf("", 760 / 203)+e.toString());
				}
				
				// nativeInitialize is an instance method, so a temporary object is made just to
				// call it; the call runs whether or not any library was loaded above.
				TranscoderSessionNative transcoderSessionNative = new TranscoderSessionNative();
				try
				{
					transcoderSessionNative.nativeInitialize();
				}
				catch (UnsatisfiedLinkError e)
				{
					// the native library is absent: its calls fail when made
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error("TranscoderSessionNative: no native library in "+nativeLibPath+": "+e.toString());
				}
			}
		}

	}
	
	/**
	 * Called from the static block, which does not check its long result.
	 */
	public native long nativeInitialize();

	/**
	 * createInstance takes no arguments and returns a long; destroyInstance, like every method
	 * below, takes a long instanceId first.
	 */
	public native long createInstance();
	public native long destroyInstance(long instanceId);

	/*
	 * License
	 */
	public native long getLicenseChallenge(long instanceId, TranscoderLongByReference challengeLen);
	/**
	 * Takes only the response length, not the response bytes.
	 */
	public native long setLicenseResponse(long instanceId, long responseDataLen);
	
	/*
	 * Video decoder
	 */
	public native long videoDecoderCreate(long instanceId, long decoderType, long width, long height);
	/**
	 * This overload takes one long decoderParams in place of the separate width and height.
	 */
	public native long videoDecoderCreate(long instanceId, long decoderType, long decoderParams);
	public native long videoDecoderBuffersCreate(long instanceId, long decoderId);
	public native long videoDecoderBufferGetVideoFrame(long instanceId, long bufferId, TranscoderNativeVideoFrame videoFrame);
	public native long videoDecoderBufferSetOverlayVideoFrame(long instanceId, long bufferId, TranscoderNativeVideoFrame videoFrame);
	/**
	 * SetGPUID, the parameter calls, Initialize and AddFrame take no decoderId, while
	 * BuffersCreate, Decode and TransferFrame do.
	 */
	public native long videoDecoderSetGPUID(long instanceId, long gpuId);
	public native long videoDecoderSetParameterValues(long instanceId, TranscoderNativeParameterValue[] decoderParameters);
	public native long videoDecoderGetParameterValues(long instanceId, TranscoderNativeParameterValue[] decoderParameters);
	public native long videoDecoderInitialize(long instanceId);
	public native long videoDecoderDecodeCodecConfig(long instanceId, byte[] videoConfig, long configSize, long vodd);
	/**
	 * isKeyFrame is passed as a long rather than a boolean, as is isNotReusable in
	 * videoEncoderAddFrame; curTS and frameTS are passed separately.
	 */
	public native long videoDecoderAddFrame(long instanceId, byte[] videoData, long videoDataSize, long isKeyFrame, long curTS, long frameTS);
	public native long videoDecoderDecode(long instanceId, long decoderId, TranscoderLongByReference decodeResult);
	public native long videoDecoderTransferFrame(long instanceId, long decoderId, long frameId);
	
	/*
	 * Video encoder
	 */

	public native long videoEncoderBufferSetsCreate(long instanceId, long encoderId);
	/**
	 * The two videoEncoderBufferAdd overloads differ in arity. One has six parameters
	 * (bufferSetId, width, height, format and the reference); the other has five (encoderId,
	 * bufferId, format and the reference). Java picks between them by argument count.
	 */
	public native long videoEncoderBufferAdd(long instanceId, long bufferSetId, long width, long height, long format, TranscoderLongByReference bufferId);
	public native long videoEncoderBufferAdd(long instanceId, long encoderId, long bufferId, long format, TranscoderLongByReference frameSize);
	public native long videoEncoderBufferGetVideoFrame(long instanceId, long encoderId, long bufferId, TranscoderNativeVideoFrame videoFrame);
	public native long videoEncoderBufferSetOverlayVideoFrame(long instanceId, long encoderId, long bufferId, TranscoderNativeVideoFrame videoFrame);
	/**
	 * The crop and source rectangles are passed as long arrays, and these two calls take a
	 * bufferId but no encoderId.
	 */
	public native long videoEncoderBufferSetCrop(long instanceId, long bufferId, long[] cropRect);
	public native long videoEncoderBufferSetSourceRect(long instanceId, long bufferId, long[] sourceRect);
	public native long videoEncoderAdd(long instanceId, long bufferSetId, long codecType, TranscoderLongByReference encoderId);
	public native long videoEncoderSetDefaults(long instanceId, long encoderId, long width, long height);
	public native long videoEncoderSetBitrate(long instanceId, long encoderId, long bitrate);
	public native long videoEncoderSetFrameSize(long instanceId, long encoderId, long width, long height);
	public native long videoEncoderSetKeyFrameFollow(long instanceId, long encoderId, long keyFrameFollow);
	public native long videoEncoderSetFrameRate(long instanceId, long videoEncoderId, double frameRate);
	public native long videoEncoderSetGPUID(long instanceId, long videoEncoderId, long gpuId);
	public native long videoEncoderGetParameterValues(long instanceId, long encoderId, TranscoderNativeParameterValue[] encoderParmeters);
	public native long videoEncoderSetParameterValues(long instanceId, long encoderId, TranscoderNativeParameterValue[] encoderParmeters);
	public native long videoEncoderInitialize(long instanceId, long encoderId);
	public native long videoEncoderAddFrame(long instanceId, long encoderId, long curTS, long frameTS, long isNotReusable);
	public native long videoEncoderGetEncodedFrames(long instanceId, long encoderId, List<TranscoderPacket> videoFrames);

	/*
	 * Audio decoder
	 */
	public native long audioDecoderCreate(long instanceId, long decoderType, long sampleRate, long channelCount);
	/**
	 * This follows the same overload pattern as videoDecoderCreate: either sampleRate and
	 * channelCount, or a single decoderParams.
	 */
	public native long audioDecoderCreate(long instanceId, long decoderType, long decoderParams);
	public native long audioDecoderSetParameterValues(long instanceId, TranscoderNativeParameterValue[] decoderParameters);
	public native long audioDecoderGetParameterValues(long instanceId, TranscoderNativeParameterValue[] decoderParameters);
	public native long audioDecoderInitialize(long instanceId);
	public native long audioDecoderDecodeCodecConfig(long instanceId, byte[] audioConfig, long configSize, long audioOffset);
	public native long audioDecoderIsFirstFrameDecoded(long instanceId);
	/**
	 * The first-frame call takes only curTS, while audioDecoderDecodeFrame adds frameTS and
	 * streamSequence.
	 */
	public native long audioDecoderDecodeFirstFrame(long instanceId, byte[] audioData, long audioDataSize, long curTS);
	public native long audioDecoderDecodeFrame(long instanceId, byte[] audioData, long audioDataSize, long curTS, long frameTS, long streamSequence);
	public native long audioDecoderResetDecodedFrameState(long instanceId);
	public native long audioDecoderGetSampleRate(long instanceId, TranscoderLongByReference outSampleRate);
	public native long audioDecoderGetChannels(long instanceId, TranscoderLongByReference outChannels);
	public native long audioDecoderBuffersCreate(long instanceId, long decoderId);
	public native long audioDecoderBuffersAllocate(long instanceId, long decoderId, long bufferId, long bufferSize);

	/*
	 * Audio encoder
	 */

	public native long audioEncoderAdd(long instanceId, long codecType, long codecImpl, TranscoderLongByReference encoderId);
	public native long audioEncoderSetSampleRate(long instanceId, long encoderId, long sampleRate);
	public native long audioEncoderSetChannels(long instanceId, long encoderId, long channels);
	/**
	 * Quality is passed as a double, while audioEncoderSetBitrate takes a long.
	 */
	public native long audioEncoderSetQuality(long instanceId, long encoderId, double quality);
	public native long audioEncoderSetBitrate(long instanceId, long encoderId, long bitrate);
	public native long audioEncoderSetParameterValues(long instanceId, long encoderId, TranscoderNativeParameterValue[] encoderParmeters);
	public native long audioEncoderGetParameterValues(long instanceId, long encoderId, TranscoderNativeParameterValue[] encoderParmeters);
	public native long audioEncoderInitialize(long instanceId, long encoderId);
	public native long audioEncoderGetHeaders(long instanceId, long encoderId, List<TranscoderPacket> metaDataPacket);
	public native long audioEncoderAddSampleBuffer(long instanceId, long encoderId, long sampeBufferSize, List<TranscoderPacket> audioFrame);

	/*
	 * Log
	 */
	public native long getLogStatements(long instanceId, List<TranscoderLogStatement> statements);
	

}
