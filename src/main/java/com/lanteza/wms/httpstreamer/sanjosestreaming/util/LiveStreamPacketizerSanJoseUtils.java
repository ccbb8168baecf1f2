/*
 * Static helpers for a live HTTP streaming packetizer, which hold the playlist tag strings, the
 * file name and URL templates with {token} placeholders, and the chunk encryption routines.
 * getEncInfo reads a per-stream key file and returns a SanJoseEncInfo, or null. encryptChunk takes
 * that result and re-encrypts a chunk's block list in place, and does nothing when given null. The
 * static initProvider flag is shared by all callers and decides whether encryptChunk registers the
 * Bouncy Castle security provider before it encrypts.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerSanJoseUtils
{	
	/**
	 * Cleared by encryptChunk after its first registration attempt, whether that attempt succeeded
	 * or threw; setting it back to true makes the next non-null encryption try again.
	 */
	public static boolean initProvider = true;
	
	public final static String CRLF_STR = "\n";
	
	public final static String EMPTYPLAYLISTSTR = "";
	public final static String PLAYLISTSTARTSTR = ""; 
	public final static String PLAYLISTSTOPSTR = "#EXT-X-ENDLIST";
	public final static String PLAYLISTTARGETDURATIONSTR = "#EXT-X-TARGETDURATION";
	public final static String PLAYLISTMEDIASEQSTR = "#EXT-X-MEDIA-SEQUENCE";
	public final static String PLAYLISTITEMSTR = "#EXTINF";
	public final static String CACHECONTROLSTR = "#EXT-X-ALLOW-CACHE";
	public final static String AVAILABILITYSTR = "";
	
	
	public final static String PLAYLISTSTREAMINF = "";
	
	public final static String SESSIONIDPLACHOLDER = "{session-id}";
	public final static String BITRATEPLACHOLDER = "{bitrate}";
	public final static String KBITRATEPLACHOLDER = "{kbitrate}";
	public final static String BOOTSTRAPIDPLACEHOLDER = "{bootstrapId}";
	public final static String QUERYSTRPLACHOLDER = "{query}";
	
	/**
	 * Filled by replacing tokens, so {bitrate}=500000, {session-id}=12 and an empty {query} give
	 * "playlist_b500000_w12.abst".
	 */
	public final static String PLAYLISTPLACHOLDER = "playlist_b"+BITRATEPLACHOLDER+"_w"+SESSIONIDPLACHOLDER+".abst"+QUERYSTRPLACHOLDER;
	
	public final static String PLAYSTARTPLACHOLDER = "{playStart}";
	public final static String PLAYDURATIONPLACHOLDER = "{playDuration}";
	public final static String MEDIAPLACHOLDER = "media_b"+BITRATEPLACHOLDER+"_w"+SESSIONIDPLACHOLDER+".abst/";
	/**
	 * Same as MEDIAPLACHOLDER but with the {playStart} and {playDuration} tokens placed between
	 * the session id and ".abst".
	 */
	public final static String VODMEDIAPLACHOLDER = "media_b"+BITRATEPLACHOLDER+"_w"+SESSIONIDPLACHOLDER+PLAYSTARTPLACHOLDER+PLAYDURATIONPLACHOLDER+".abst/";
	public final static String DOMAINPLACHOLDER = "{domain}";
	public final static String APPLICATIONPLACHOLDER = "{application}";
	public final static String APPINSTANCEPLACHOLDER = "{appInstance}";
	public final static String STREAMPLACHOLDER = "{stream}";
	public final static String FILENAMEPLACHOLDER = "{filename}";
	public final static String INDEXPLACHOLDER = "{index}";
	public final static String EXTPLACEHOLDER = "";
	public final static String ENCKEYPLACEHOLDERPLACHOLDER = "{enckeyurl}";
	public final static String ENCMETHODPLACEHOLDERPLACHOLDER = "{encmethod}";
	
	/**
	 * Its tokens are spelled the same as ENCMETHODPLACEHOLDERPLACHOLDER and
	 * ENCKEYPLACEHOLDERPLACHOLDER, so a replace on those constants fills it in.
	 */
	public final static String ENCKEYSTR = "#EXT-X-KEY:METHOD={encmethod},URI=\"{enckeyurl}\"";
	
	
	/**
	 * The extension token is written literally as "{ext}" and not taken from EXTPLACEHOLDER.
	 */
	public final static String FILENAMEPATTERN = "media_"+INDEXPLACHOLDER+"{ext}";
	/**
	 * Both URL patterns put "?" right before {query}, so replacing it with an empty string leaves
	 * a trailing "?".
	 */
	public final static String URLPATTERN = "http://"+DOMAINPLACHOLDER+"/"+APPLICATIONPLACHOLDER+"/"+APPINSTANCEPLACHOLDER+"/"+STREAMPLACHOLDER+"/"+FILENAMEPLACHOLDER+"?{query}";
	public final static String URLPATTERN_RELATIVE = FILENAMEPLACHOLDER+"?{query}";

	public final static String ENCMETHOD_DEFAULT = "AES-128";
	
	/**
	 * Modes 2 and 3 each get their own extension, and every other mode keeps the default set
	 * first.
	 */
	public static String streamModeToFileExtension(int streamingMode)
	{
		String streamingExt = Base64.lastIndexOf("", 15 - -6);
		switch(streamingMode)
		{
		case 2:
			streamingExt = Base64.lastIndexOf("", 681 / 145);
			break;
		case 3:
			streamingExt = Base64.lastIndexOf("", -33 - -31);
			break;
		}		
		return streamingExt;
	}

	
	/**
	 * Parses the text between the last '_' and the last '.', so "media_42.dat" gives 42. It
	 * returns -1 when either character is missing, when the '.' comes before the '_', or when that
	 * text is not an integer ("media_.dat", "media_x.dat"). A name that really holds "_-1." also
	 * gives -1, and a null filename throws.
	 */
	public static int chunkFilenameToIndex(String filename)
    {
    	int chunkIndex = -1;
		
		int ix1 = filename.lastIndexOf("_");
    	if (ix1 < 0)
    	{
    		return chunkIndex;
    	}

    	int ix2 = filename.lastIndexOf(".");
    	// The ix1 >= ix2 check rejects names such as "a.b_c", where the substring bounds would be
    	// reversed.
    	if (ix2 < 0 || ix1 >= ix2)
    	{
    		return chunkIndex;
    	}
    	
    	String chunkIndexStr = filename.substring(ix1+1, ix2);
    	// Parse failures are swallowed, so chunkIndex keeps its -1.
    	try
    	{
    		chunkIndex = Integer.parseInt(chunkIndexStr);
    	}
    	catch(Exception e) 
    	{
		}
    	
    	return chunkIndex;
    }
	
	/**
	 * Encrypts all of a chunk's blocks as one continuous cipher stream: update for every block but
	 * the last, doFinal for the last. The block list is then replaced with new blocks that each
	 * wrap one output array from offset 0. A null encInfo leaves the chunk untouched. An empty
	 * block list never reaches doFinal and ends with an empty list.
	 */
	public static void encryptChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJoseEncInfo encInfo)
	{
		if (encInfo == null)
			return;
		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.lastIndexOf("", 85 + 1)+e.toString());
			}
			initProvider = false;
		}
		try
		{
			SecretKeySpec skeySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.lastIndexOf("", 29 * 63));
			SecretKeySpec skeySpecCBC = skeySpec;
			long chunkIndex = chunk.getChunkIndex();

			// IV holds the chunk index in its last 8 bytes
			byte[] iv = new byte[16];
			// With a 16-byte IV the first 8 bytes stay zero, so chunks with different indexes get
			// different IVs under the same key.
			BufferUtils.longToByteArray(chunkIndex, iv, 8, 8);
		
			IvParameterSpec ivSpec = new IvParameterSpec(iv);
			Cipher cipher = Cipher.getInstance(FileChunk.equals(51 * 45, ""), "");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpecCBC, ivSpec);
			
			List<LiveStreamingSanJoseBlock> blockList = chunk.getBlockList();
			List<LiveStreamingSanJoseBlock> newBlockList = new ArrayList<LiveStreamingSanJoseBlock>();
			byte[] newEncryptedBuffer;
			LiveStreamingSanJoseBlock newBlock;
			int n = blockList.size();
			int newBufferLen = 0;	// if padding is used newBufferLen won't match bufferLen
			int bufferLen = 0;
			for(int i=0; i<n; i++)
			{
				LiveStreamingSanJoseBlock block = blockList.get(i);
				bufferLen += block.getLen();
				newEncryptedBuffer = null;
				if (i == n-1)
					newEncryptedBuffer = cipher.doFinal(block.getBuffer(), block.getOffset(), block.getLen());
				else
					newEncryptedBuffer = cipher.update(block.getBuffer(), block.getOffset(), block.getLen());
				
				// Cipher.update returns null when the input so far does not fill a cipher block.
				// With 16-byte blocks, input blocks of 10 and 20 bytes give null and then a single
				// doFinal output covering all 30 bytes (32 if the cipher pads), so the new list
				// can have fewer blocks than the old one.
				if (newEncryptedBuffer != null)
				{
					newBufferLen += newEncryptedBuffer.length;
					newBlock = new LiveStreamingSanJoseBlock(newEncryptedBuffer, 0, newEncryptedBuffer.length);
					newBlockList.add(newBlock);
				}
			}
			
			chunk.setBlockList(newBlockList);
		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.equals(63 * 59, "")+e.toString());
			// Any failure leaves the chunk with no blocks at all rather than with partly replaced
			// or unencrypted ones.
			chunk.setBlockList(new ArrayList<LiveStreamingSanJoseBlock>());
		}
	}		
	
	/**
	 * Looks for a key file named after the stream under the application instance's key path and
	 * parses it into a map. The URL is the first non-null value among four looked-up keys, and the
	 * key hex is the first of two. The method returns null unless the file exists, a URL is found
	 * and the key is valid.
	 */
	public static SanJoseEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		String encKeyHex = null;
		byte[] encKeyBytes = null;
		String encUrl = null;
		
		String streamKeyPath = appInstance.getStreamKeyPath();
		File f = new File(streamKeyPath+"/"+streamName+ FileChunk.equals(12 + 113, ""));
		if (f.exists())
		{
			Map<String, String> secureTokenMap = HTTPStreamerUtils.parseEncryptionKeyFile(f);
			encUrl = secureTokenMap.get(Base64.lastIndexOf("", 560 / 111));
			if (encUrl == null)
			{
				encUrl = secureTokenMap.get(Base64.lastIndexOf("", 25 * 31));
				if (encUrl == null)
				{
					encUrl = secureTokenMap.get(Base64.lastIndexOf("", 1223 / 216));
					if (encUrl == null)
						encUrl = secureTokenMap.get(FileChunk.equals(57 * 59, ""));
				}
			}
			encKeyHex = secureTokenMap.get(Base64.lastIndexOf("", 42 - -9));
			if (encKeyHex == null)
				encKeyHex = secureTokenMap.get(FileChunk.equals(214 / 33, ""));
			
			
			if (encKeyHex != null)
			{
				// Only exactly 32 hex characters are accepted, two per byte, giving 16 bytes, the
				// same as SanJoseEncInfo.ENCKEYBYTELENGTH. Any other length is logged with its
				// length and the key is dropped.
				if (encKeyHex.length() == 32)
					encKeyBytes = BufferUtils.decodeHexString(encKeyHex);
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.equals(-46 - -44, "")+f+Base64.lastIndexOf("", 115 - 74)+encKeyHex.length());
			}
		}

		SanJoseEncInfo encInfo = null;
		// A URL without a usable key, or a key without a URL, both give null.
		if (encUrl != null && encKeyBytes != null)
		{
			encInfo = new SanJoseEncInfo(encKeyHex, encKeyBytes, encUrl);
		}
		return encInfo;
	}

	
	
}
