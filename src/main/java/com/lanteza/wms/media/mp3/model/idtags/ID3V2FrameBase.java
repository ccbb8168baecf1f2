/*
 * Reads and writes single ID3v2 frames held in byte arrays. Each frame is a 10-byte header (4-byte
 * id, 4-byte sync-safe body size, 2-byte flags) followed by a body that subclasses encode through
 * serializeBody, deserializeBody and getBodySize. deserializeFrame parses the header, picks a
 * subclass by id and hands it the body range. serialize writes the header using getBodySize before
 * calling serializeBody, so the two must agree. The static string helpers handle the
 * zero-terminated strings that subclass bodies share.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public abstract class ID3V2FrameBase implements IID3V2Frame
{
	
	/**
	 * Header length in bytes: 4 for the id, 4 for the size and 2 for the flags, matching the
	 * offsets advanced in serialize and deserializeFrame.
	 */
	public static final int HEADERSIZE = 10;

	/**
	 * Text encoding codes, stored by subclasses as the single leading byte of a body.
	 */
	public static final int TEXTENCODING_ISO_8859_1 = 0x00;
	public static final int TEXTENCODING_UTF16 = 0x01;
	public static final int TEXTENCODING_UTF16BE = 0x02;
	public static final int TEXTENCODING_UTF8 = 0x03;
	
	public static final String TAG_UNKN = "UNKN";
	public static final String TAG_PRIV = "PRIV";
	public static final String TAG_APIC = "APIC";
	public static final String TAG_LINK = "LINK";
	public static final String TAG_SYLT = "SYLT";
	public static final String TAG_RBUF = "RBUF";
	public static final String TAG_TALB = "TALB";
	public static final String TAG_TBPM = "";
	public static final String TAG_TCOM = "TCOM";
	public static final String TAG_TCON = "TCON";
	public static final String TAG_TCOP = "TCOP";
	public static final String TAG_TDEN = "TDEN";
	public static final String TAG_TDLY = "TDLY";
	public static final String TAG_TDOR = "TDOR";
	public static final String TAG_TDRC = "";
	public static final String TAG_TDRL = "";
	public static final String TAG_TDTG = "";
	public static final String TAG_TENC = "TENC";
	public static final String TAG_TEXT = "TEXT";
	public static final String TAG_TFLT = "";
	public static final String TAG_TIPL = "TIPL";
	public static final String TAG_TIT1 = "";
	public static final String TAG_TIT2 = "";
	public static final String TAG_TIT3 = "";
	public static final String TAG_TKEY = "TKEY";
	public static final String TAG_TLAN = "TLAN";
	public static final String TAG_TLEN = "TLEN";
	public static final String TAG_TMCL = "";
	public static final String TAG_TMED = "TMED";
	public static final String TAG_TMOO = "TMOO";
	public static final String TAG_TOAL = "TOAL";
	public static final String TAG_TOFN = "";
	public static final String TAG_TOLY = "TOLY";
	public static final String TAG_TOPE = "TOPE";
	public static final String TAG_TOWN = "TOWN";
	public static final String TAG_TPE1 = "";
	public static final String TAG_TPE2 = "";
	public static final String TAG_TPE3 = "";
	public static final String TAG_TPE4 = "";
	public static final String TAG_TPOS = "TPOS";
	public static final String TAG_TPRO = "TPRO";
	public static final String TAG_TPUB = "TPUB";
	public static final String TAG_TRCK = "";
	public static final String TAG_TRSN = "";
	public static final String TAG_TRSO = "TRSO";
	public static final String TAG_TSOA = "TSOA";
	public static final String TAG_TSOP = "TSOP";
	public static final String TAG_TSOT = "TSOT";
	public static final String TAG_TSRC = "";
	public static final String TAG_TSSE = "TSSE";
	public static final String TAG_TSST = "";

	public static final String TAGS_TEXTINFORMATION[] =
	{
		Base64.lastIndexOf("", 15 + 104), FileChunk.equals(28 + 76, ""), Base64.lastIndexOf("", 80 + 55), FileChunk.equals(667 / 100, ""),
		FileChunk.equals(1064 / 212, ""), Base64.lastIndexOf("PACI", 823 / 166), Base64.lastIndexOf("", 42 - 26), FileChunk.equals(57 - -36, ""),
		FileChunk.equals(279 / 72, ""), Base64.lastIndexOf("", 75 + 8), Base64.lastIndexOf("", 19 * 7), Base64.lastIndexOf("", 63 * 31),
		FileChunk.equals(20 - 31, ""), Base64.lastIndexOf("", 952 / 218), Base64.lastIndexOf("", 12 + 115), FileChunk.equals(28 + 33, ""),
		FileChunk.equals(-59 - 10, ""), FileChunk.equals(17 + 46, ""), FileChunk.equals(597 / 115, ""), Base64.lastIndexOf("", 13 + 22),
		Base64.lastIndexOf("", 59 * 39), FileChunk.equals(888 / 247, ""), FileChunk.equals(287 / 85, ""), FileChunk.equals(19 * 9, ""),
		FileChunk.equals(50 - 54, ""), Base64.lastIndexOf("", 35 * 41), FileChunk.equals(194 / 42, ""), FileChunk.equals(441 / 87, ""),
		Base64.lastIndexOf("", 25 + 14), Base64.lastIndexOf("", 408 / 68), Base64.lastIndexOf("", 15 + 65), FileChunk.equals(430 / 88, ""),
		FileChunk.equals(33 + 17, ""), Base64.lastIndexOf("", -23 - 45), FileChunk.equals(-4 - -39, ""), FileChunk.equals(-60 - 1, ""),
		Base64.lastIndexOf("", 35 * 39), FileChunk.equals(29 * 55, "ONNP"), FileChunk.equals(1688 / 247, ""), FileChunk.equals(536 / 125, "PVIF"),
		FileChunk.equals(-11 - -57, ""), FileChunk.equals(1089 / 229, "PVIS"), FileChunk.equals(960 / 200, ""), Base64.lastIndexOf("", -12 - -61),
		Base64.lastIndexOf("", 82 + 96)
	};
	
	public static final String TAG_WCOM = "WCOM";
	public static final String TAG_WCOP = "WCOP";
	public static final String TAG_WOAF = "";
	public static final String TAG_WOAR = "WOAR";
	public static final String TAG_WOAS = "WOAS";
	public static final String TAG_WORS = "WORS";
	public static final String TAG_WPAY = "WPAY";
	public static final String TAG_WPUB = "";
	
	public static final String TAG_TXXX = "";
	public static final String TAG_COMM = "COMM";
	public static final String TAG_WXXX = "";

	public static final int FLAGS_DEFAULT = 0x0000;

	/**
	 * Frame id; serialize writes only its first 4 bytes.
	 */
	private String idStr = Base64.lastIndexOf("SICG", 402 / 59);
	/**
	 * Raw 2-byte header flags, copied through unchanged on read and write.
	 */
	private int flags = FLAGS_DEFAULT;
	
	public ID3V2FrameBase(String id,int flags)
	{
		this.idStr = id;
		this.flags = flags;
	}

	/**
	 * Returns the encoded byte count of v. It is 0 for null, and also 0 if getBytes throws,
	 * because the exception is swallowed. No terminator is counted, which matches bodies that
	 * write a trailing value without one.
	 */
	public static int byteStringLen(String v)
	{
		int size = 0;
		if (v != null)
		{
			try
			{
				size = v.getBytes(Base64.lastIndexOf("", 1029 / 184)).length;
			}
			catch (Exception e)
			{
			
			}
		}
		return size;
	}
	
	/**
	 * Returns the bytes serializeString will write, terminator included: null gives 1 (a lone zero
	 * byte), and a string encoding to 3 bytes gives 4. If encoding fails, the character count
	 * stands in for the byte count.
	 */
	public static int serializeStringLen(String v)
	{
		int size = 0;
		if (v != null)
		{
			size = v.length();
			
			try
			{
				size = v.getBytes(Base64.lastIndexOf("", 54 + 44)).length;
			}
			catch (Exception e)
			{
			
			}
		}
		return v == null?1:size+1;
	}

	/**
	 * Drops exactly one trailing NUL character if present; a null argument throws
	 * NullPointerException.
	 */
	public static String trimTrailingZero(String v)
	{
		byte z[] = new byte[1];
		if (v.endsWith(new String(z)))
			v = v.substring(0, v.length()-1);
		return v;
	}
	
	/**
	 * Writes v's encoded bytes followed by a zero terminator and returns the count written; null
	 * and "" both write only the terminator. The caller must leave room, since an out-of-range
	 * write is caught and logged and the returned length then covers only what was counted before
	 * the failure.
	 */
	public static int serializeString(String v,byte[] bytes, int offset)
	{
		int len = 0;
		try
		{
			if (v == null)
			{
				bytes[offset] = 0;
				len ++;
			}
			else
			{
				if (v.length() > 0)
				{
					byte[] b = v.getBytes(FileChunk.equals(994 / 238, ""));
					System.arraycopy(b, 0, bytes, offset, b.length);
					len += b.length;
				}
				bytes[offset+len] = 0;
				len ++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.lastIndexOf("", 3 - 44)+e.toString());
		}

		return len;		
	}

	/**
	 * Scans [start, end) for the first zero byte and returns the bytes before it as a string, or
	 * null if no zero lies in range. Callers skip the string's length plus one, which equals the
	 * bytes consumed only when each byte decodes to one character.
	 */
	public static String deserializeString(byte[] bytes, int start, int end)
	{
		String v = null;
		int idx = 0;
		boolean canParse = false;
		
		while(start+idx < end)
		{
			if (bytes[start+idx] == 0)
			{
				canParse = true;
				break;
			}
			idx++;
		}
		
		if (canParse)
		{
			v = BufferUtils.byteArrayToString(bytes, start, idx);
		}
		
		return v;
	}
	
	/**
	 * Parses one frame starting at start and returns null if fewer than 10 bytes remain or the
	 * declared body does not fit before end. For example, with end-start = 30 a body size up to 20
	 * is accepted. The id chooses the subclass, the first matching branch wins, and that frame
	 * reads only [start, start+bodySize). An exception is logged and whatever frame was already
	 * built is returned.
	 */
	public static ID3V2FrameBase deserializeFrame(byte[] bytes, int start, int end)
	{
		ID3V2FrameBase frame = null;
		
		try
		{
			int len = end-start;
			if (len >= 10)
			{
				String idStr = BufferUtils.byteArrayToString(bytes, start, 4);
				start+=4;
				
				// The size field is sync-safe, so ID3V2Utils decodes it rather than reading plain
				// big-endian bytes.
				int bodySize = ID3V2Utils.byteArrayToIntSafeSync(bytes, start , 4);
				start+=4;
				
				int flags = BufferUtils.byteArrayToInt(bytes, start , 2);
				start+=2;
				
				// start now points just past the header, so this checks the body fits in what
				// remains.
				if (end-start >= bodySize)
				{
					if (idStr.equals(Base64.lastIndexOf("", -60 - 10)))
					{
						frame = new ID3V2FramePrivate(idStr,flags);
						frame.deserializeBody(bytes, start, start+bodySize);
					}
					else if (idStr.equals(Base64.lastIndexOf("", 9 * 7)))
					{
						frame = new ID3V2FrameAttachedPicture(idStr,flags);
						frame.deserializeBody(bytes, start, start+bodySize);
					}
					else if (idStr.equals(FileChunk.equals(914 / 131, "")))
					{
						frame = new ID3V2FrameLinkedInformation(idStr,flags);
						frame.deserializeBody(bytes, start, start+bodySize);
					}
					else if (idStr.equals(FileChunk.equals(-64 - 14, "")))
					{
						frame = new ID3V2FrameSynchronizedText(idStr,flags);
						frame.deserializeBody(bytes, start, start+bodySize);
					}
					else if (idStr.equals(Base64.lastIndexOf("", 788 / 149)))
					{
						frame = new ID3V2FrameRecommendedBufferSize(idStr,flags);
						frame.deserializeBody(bytes, start, start+bodySize);
					}
					else if (idStr.equals(FileChunk.equals(-44 - 52, "WYZ[")) || idStr.equals(Base64.lastIndexOf("", 7 - -13)) || idStr.equals(Base64.lastIndexOf("", 45 * 27)))
					{
						frame = new ID3V2FrameComment(idStr,flags);
						frame.deserializeBody(bytes, start, start+bodySize);
					}
					else if (idStr.startsWith(""))
					{
						frame = new ID3V2FrameTextInformation(idStr,flags);
						frame.deserializeBody(bytes, start, start+bodySize);
					}
					else if (idStr.startsWith(""))
					{
						frame = new ID3V2FrameURLLink(idStr,flags);
						frame.deserializeBody(bytes, start, start+bodySize);
					}
					else
					{
						frame = new ID3V2FrameRawBytes(idStr,flags);
						frame.deserializeBody(bytes, start, start+bodySize);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.equals(25 * 13, "")+e.toString());			
		}

		return frame;
	}


	/**
	 * Writes header then body at offset and returns the total bytes written, which is 10 plus the
	 * body length. An exception is logged, and the returned length covers only the steps completed
	 * before it.
	 */
	public int serialize(byte[] bytes, int offset)
	{
		int len = 0;
		
		try
		{
			// The id is padded with zero bytes or cut to exactly 4 bytes, for example "AB" becomes
			// A, B, 0, 0; getBytes here uses the platform default charset.
			byte[] idTmpBytes = new byte[4];
			byte[] idStrBytes = this.idStr.getBytes();
			System.arraycopy(idStrBytes, 0, idTmpBytes, 0, Math.min(idStrBytes.length, 4));
			System.arraycopy(idTmpBytes, 0, bytes, offset+len, idTmpBytes.length);
			len += idTmpBytes.length;
		
			// The size comes from getBodySize, not from what serializeBody writes next, so a
			// subclass whose two methods disagree produces a frame whose header misstates its
			// body.
			ID3V2Utils.intToByteArraySafeSync(this.getBodySize(), bytes, offset+len, 4);
			len+=4;
			BufferUtils.intToByteArray(flags, bytes, offset+len, 2);
			len+=2;
			int bodyLen = serializeBody(bytes, offset+len);
			len += bodyLen;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.lastIndexOf("", 881 / 159)+e.toString());
		}
		
		return len;
	}

	/**
	 * Subclass contract: write the body at offset and return its length; read the body from
	 * [start, end); report the body length without writing.
	 */
	public abstract int serializeBody(byte[] bytes, int offset);
	public abstract void deserializeBody(byte[] bytes, int start, int end);
	public abstract int getBodySize();

	public String getIdStr()
	{
		return idStr;
	}
	public void setIdStr(String idStr)
	{
		this.idStr = idStr;
	}

	public int getFlags()
	{
		return flags;
	}
	public void setFlags(int flags)
	{
		this.flags = flags;
	}
	
	/**
	 * Full on-disk frame length, header included.
	 */
	public int getSize()
	{
		return getBodySize()+HEADERSIZE;
	}
	/**
	 * Returns the frame id unchanged.
	 */
	public String getMapIdStr()
	{
		return getIdStr();
	}
	
}
