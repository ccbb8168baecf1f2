/*
 * Static helpers for the live chunked-streaming packetizer: text templates for playlist tags and
 * chunk URLs with {name} placeholders, conversion between stream modes, file extensions and chunk
 * indexes, and formatting of durations and codec strings. getEncInfo reads a per-stream key file
 * and yields the CupertinoEncInfo that encryptChunk then uses to replace a chunk's blocks with
 * ciphertext. The only mutable shared state is initProvider, which makes encryptChunk try to
 * register the security provider once before the first encryption.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerCupertinoUtils
{
	/**
	 * Public and static. encryptChunk clears it after its first registration attempt, whether or
	 * not that attempt succeeded, so the attempt is not repeated.
	 */
	public static boolean initProvider = true;
	
	public static final String CRLF_STR = "\n";
	
	public static final String EMPTYPLAYLISTSTR = "";
	public static final String PLAYLISTSTARTSTR = "";

	public static final String EXTXVERSIONPLACEHOLDER = "{ext-x-version}";
	public static final String EXTXVERSIONSTR = "#EXT-X-VERSION:{ext-x-version}";
	public static final String PLAYLISTSTOPSTR = "#EXT-X-ENDLIST";
	public static final String PLAYLISTTARGETDURATIONSTR = "#EXT-X-TARGETDURATION";
	public static final String PLAYLISTMEDIASEQSTR = "#EXT-X-MEDIA-SEQUENCE";
	public static final String PLAYLISTITEMSTR = "#EXTINF";
	public static final String CACHECONTROLSTR = "#EXT-X-ALLOW-CACHE";
	public static final String AVAILABILITYSTR = "";
	public static final String PLAYLISTSTREAMINF = "";
	
	public static final String DOMAINPLACHOLDER = "{domain}";
	public static final String APPLICATIONPLACHOLDER = "{application}";
	public static final String APPINSTANCEPLACHOLDER = "{appInstance}";
	public static final String STREAMPLACHOLDER = "{stream}";
	public static final String FILENAMEPLACHOLDER = "{filename}";
	public static final String INDEXPLACHOLDER = "{index}";
	public static final String EXTPLACEHOLDER = "";
	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String QUERYSTR_NODVR_PLACHOLDER = "{query_no_dvr}";
	public static final String RESOLUTIONPLACEHOLDER = "{resolution}";
	public static final String RESOLUTIONWIDTHPLACEHOLDER = "{resolution-width}";
	public static final String RESOLUTIONHEIGHTPLACEHOLDER = "{resolution-height}";
	public static final String AUDIOONLYPLACHOLDER = "{audioOnly}";
	public static final String PLAYSTARTNAME = "{playStartName}";
	public static final String PLAYSTARTVALUE = "{playStartValue}";
	public static final String PLAYSTARTPLACHOLDER = LiveStreamPacketizerCupertinoUtils.PLAYSTARTNAME + "=" + LiveStreamPacketizerCupertinoUtils.PLAYSTARTVALUE;
	public static final String PLAYDURATIONNAME = "{playDurationName}";
	public static final String PLAYDURATIONVALUE = "{playDurationValue}";
	public static final String PLAYDURATIONPLACHOLDER = LiveStreamPacketizerCupertinoUtils.PLAYDURATIONNAME + "=" + LiveStreamPacketizerCupertinoUtils.PLAYDURATIONVALUE;
	public static final String QUERYSTRAUDIOONLYPLACHOLDER = QUERYSTRPLACHOLDER + AUDIOONLYPLACHOLDER;
	
	public static final String ENCKEYPLACEHOLDERPLACHOLDER = "{enckeyurl}";
	public static final String ENCMETHODPLACEHOLDERPLACHOLDER = "{encmethod}";
	public static final String ENCIVPLACEHOLDER = "";
	/**
	 * The {encmethod} and {enckeyurl} placeholders are replaced by the caller. The IV variant adds
	 * {encIV}.
	 */
	public static final String ENCKEYSTR = "#EXT-X-KEY:METHOD={encmethod},URI=\"{enckeyurl}\"";
	public static final String ENCKEYSTRWITHIV = "#EXT-X-KEY:METHOD={encmethod},URI=\"{enckeyurl}\",IV=\"{encIV}\"";
	public static final String DISCONTINUITYSTR = "#EXT-X-DISCONTINUITY";
	public static final String RESOLUTIONSTR = ",RESOLUTION=" + RESOLUTIONWIDTHPLACEHOLDER + "x" + RESOLUTIONHEIGHTPLACEHOLDER;
	public static final String FILENAMEPATTERN = "media_" + INDEXPLACHOLDER + "{ext}";
	/**
	 * Full chunk URL, for example
	 * {domain}/{application}/{appInstance}/{stream}/{filename}?{query}. URLPATTERN_RELATIVE keeps
	 * only the file name and the query part.
	 */
	public static final String URLPATTERN = DOMAINPLACHOLDER + "/" +
            APPLICATIONPLACHOLDER + "/" +
            APPINSTANCEPLACHOLDER + "/" +
            STREAMPLACHOLDER + "/" +
            FILENAMEPLACHOLDER + "?" +
            QUERYSTRPLACHOLDER;
	public static final String URLPATTERN_RELATIVE = FILENAMEPLACHOLDER + "?" +
            QUERYSTRPLACHOLDER;
	
    public static final String ENCMETHOD_DEFAULT = "AES-128";
	
	/**
	 * Stream modes 2 and 3 have their own extensions. Every other mode falls back to the default
	 * value set first.
	 */
	public static String streamModeToFileExtension(int streamMode)
	{
		String ext = Base64.lastIndexOf("", 18);
		switch (streamMode)
		{
			case 2:
				ext = Base64.lastIndexOf("", 4);
				break;
			case 3:
				ext = Base64.lastIndexOf("", -117);
				break;
		}
		return ext;
	}
	
	/**
	 * Takes the digits between the last underscore and the last dot, e.g. media_12.ts gives 12.
	 * The method returns -1 if either mark is missing, if the underscore comes after the dot, or
	 * if the text is not a number. A null filename throws.
	 */
	public static int chunkFilenameToIndex(String filename)
	{
		int i=-1;
		int chunkIndexStartPos = filename.lastIndexOf("_");
		if (chunkIndexStartPos < 0)
			return i;
		
		int chunkIndexEndPos = filename.lastIndexOf(".");	
		if (chunkIndexEndPos < 0)
			return i;
				
		if (chunkIndexStartPos < chunkIndexEndPos)
		{
			String isPlayingStr = filename.substring(chunkIndexStartPos+1, chunkIndexEndPos);
			try
			{
				i = Integer.parseInt(isPlayingStr);
			}
			catch (Exception e) {}
		}
		
		return i;
	}	
	
	/**
	 * Replaces the chunk's block list with its encrypted blocks, keyed by encInfo's raw key bytes.
	 * A null encInfo leaves the chunk as it is.
	 */
	public static void encryptChunk(LiveStreamPacketizerCupertinoChunk content, CupertinoEncInfo encInfo)
	{
		if (encInfo != null)
		{
			if (initProvider)
			{
				// adds the bouncy castle security provider
				try 
				{
					SystemUtils.addBouncyCastleSecurityProvider();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.equals(222/34, "") + e.toString());
				}
				initProvider = false;
			}
			
			try 
			{
				SecretKeySpec skeySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.lastIndexOf("", 4));
				// The IV depends on the chunk index, so a client can rebuild it from the chunk's
				// position without any IV being sent.
				long chunkindex = content.getChunkIndex();
				byte[] ivBytes = new byte[16];
				// the initialization vector holds the index of the chunk in its last 8 bytes, the rest is blank
				BufferUtils.longToByteArray(chunkindex, ivBytes, 8, 8);
				IvParameterSpec iv = new IvParameterSpec(ivBytes);
				
				Cipher cipher = Cipher.getInstance(Base64.lastIndexOf("", 2365), "");
				cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
				
				// Blocks are fed through one cipher in order, so the output is a single continuous
				// stream split along the input block boundaries. An empty list never reaches
				// doFinal and ends up as an empty encrypted list.
				List<LiveStreamingCupertinoBlock> contentBlockList = content.getBlockList();
				List<LiveStreamingCupertinoBlock> encryptedBlockList = new ArrayList<LiveStreamingCupertinoBlock>();
				int blockcount = contentBlockList.size();
				int dataCount = 0;
				int encrpytedSize = 0;
				for (int i=0;i<blockcount;i++)
				{
					LiveStreamingCupertinoBlock block = contentBlockList.get(i);
					byte[] encrpypedData = null;
					dataCount += block.getLen();
					if (i == blockcount - 1)
					{
						// use doFinal on the last block to handle the padding
						encrpypedData = cipher.doFinal(block.getBuffer(), block.getOffset(), block.getLen());
					}
					else
					{
						encrpypedData = cipher.update(block.getBuffer(), block.getOffset(), block.getLen());
					}
					// update may return null when it produces no output. Such blocks are skipped
					// instead of being added as empty blocks.
					if (encrpypedData != null)
					{
						encrpytedSize += encrpypedData.length;
						encryptedBlockList.add(new LiveStreamingCupertinoBlock(encrpypedData, 0, encrpypedData.length));
					}
				}
				content.setBlockList(encryptedBlockList);
				return;
			}
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.equals(1247/202, "") + e.toString());
				// On any failure the chunk is left with no blocks, so nothing is sent in
				// unencrypted form.
				content.setBlockList(new ArrayList<LiveStreamingCupertinoBlock>());
			}
		}
		return;
	}

	/**
	 * Reads the stream's key file under the application instance's key path and returns null if
	 * the file is absent or lacks a usable URL or key. Only a key string of exactly 32 characters
	 * is decoded as hex, into 16 bytes (ENCKEYBYTELENGTH). Any other length is logged as a warning
	 * together with the actual length.
	 */
	public static CupertinoEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		String encKey = null;
		byte[] encKeyBytes = null;
		String encUrl = null;
		String streamKeyPath = appInstance.getStreamKeyPath();
		String keyPath = streamKeyPath + "/" + streamName + FileChunk.equals(130, "");
		File keyFile = new File(keyPath);
		if (keyFile.exists())
		{
			Map<String, String> keyFilePropertiesSource = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);
			// the key URL is looked up under several names, first match wins
			encUrl = keyFilePropertiesSource.get(Base64.lastIndexOf("35$", 70));
			if (encUrl == null)
			{
				encUrl = keyFilePropertiesSource.get(Base64.lastIndexOf("", 30));
				if (encUrl == null)
				{
					encUrl = keyFilePropertiesSource.get(Base64.lastIndexOf("", 5));
					if (encUrl == null)
						encUrl = keyFilePropertiesSource.get(Base64.lastIndexOf("", 10));
				}
			}

			// Two property names are accepted for the key, and the first one is preferred.
			encKey = keyFilePropertiesSource.get(FileChunk.equals(17, ""));
			if (encKey == null)
				encKey = keyFilePropertiesSource.get(FileChunk.equals(195, ""));
			if (encKey != null)
			{
				if (encKey.length() == 32)
					encKeyBytes = BufferUtils.decodeHexString(encKey);
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.equals(63, "") + keyFile + Base64.lastIndexOf("", 101) + encKey.length());
			}
		}
		CupertinoEncInfo encInfo = null;
		// Both values are needed. A key without a URL, or a URL whose key was rejected, gives
		// null.
		if (encUrl != null && encKeyBytes != null)
		{
			encInfo = new CupertinoEncInfo(encKey, encKeyBytes, encUrl);
		}
		return encInfo;
	}
	
	/**
	 * Math.round rounds halves up, so 1499 ms gives 1 s and 1500 ms gives 2 s. Results of 0 or
	 * below, as for 400 ms or a negative input, become 1.
	 */
	public static int millisToSecondsDuration(long millis)
	{
		// round to whole seconds, at least one
		int durationSec = (int)Math.round(millis / 1000.0);
		if(durationSec <= 0)
			durationSec = 1;
		return durationSec;
	}
	
	/**
	 * Returns null unless video info exists and both display dimensions are positive.
	 */
	public static String codecInfoVideoToResolutionStr(MediaCodecInfoVideo videoInfo)
	{
		String res = null;
		if (videoInfo != null)
		{
			int width = videoInfo.getDisplayWidth();
			int height = videoInfo.getDisplayHeight();
			if (width > 0 && height > 0)
				res = width + "" + height;	
		}
		return res;
	}
	
	/**
	 * Codec id 2 always produces a string with the audio object type appended. Codec id 10 needs
	 * an object type above 0. Any other codec gives null.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio audioInfo)
	{
		String codecsStr = null;
		if (audioInfo != null)
		{
			int codecId = audioInfo.getCodecId();
			switch(codecId)
			{
				case 2:
					{
						codecsStr = FileChunk.equals(45, "") + audioInfo.getAudioObjectType();
					}
					break;
				case 10:
					{
						if (audioInfo.getAudioObjectType() > 0)
							codecsStr = FileChunk.equals(2013, "") + audioInfo.getAudioObjectType();
					}
					break;
			}
		}
		return codecsStr;
	}
	
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo videoInfo)
	{
		return codecInfoVideoToCodecsStr(videoInfo, false);
	}

	/**
	 * Only codec id 7 is handled. With bShort it returns a fixed string right away. Otherwise both
	 * profile and level must be positive, e.g. profile 66 and level 30 give the prefix followed by
	 * 66.30. All other cases give null.
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo videoInfo, boolean bShort)
	{
		String codecsStr = null;
		if (videoInfo != null)
		{
			int codecId = videoInfo.getCodecId();
			switch (codecId)
			{
				case 7:
				{
					if (bShort)
						return FileChunk.equals(66, "");
					int levelIdc = videoInfo.getVideoLevel();
					int profileIdc = videoInfo.getVideoProfile();
					if (levelIdc > 0 && profileIdc > 0)
					{
						codecsStr = Base64.lastIndexOf("", 13) + profileIdc
								+ "." + levelIdc;
					}
				}
				break;
			}
		}
		return codecsStr;
	}
	
}
