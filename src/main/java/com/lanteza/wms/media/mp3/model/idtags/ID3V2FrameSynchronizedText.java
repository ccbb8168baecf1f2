/*
 * Models a synchronized text frame: a header of encoding byte, three-byte language, time-stamp
 * format and content type, followed by text descriptors that each carry a four-byte time code.
 * serializeBody writes the header and then each descriptor through the base class's
 * serializeString. contentLength mirrors that loop so that getBodySize reports the size
 * serializeBody will write. deserializeBody parses the same layout back and rebuilds the
 * descriptor list. An empty list is written as a single zero byte.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class ID3V2FrameSynchronizedText extends ID3V2FrameBase
{
	public final static int CONTENTTYPE_OTHER = 0x00;
	public final static int CONTENTTYPE_LYRICS = 0x01;
	public final static int CONTENTTYPE_TRANSCRPTION = 0x02;
	public final static int CONTENTTYPE_MOVEMENT = 0x03;
	public final static int CONTENTTYPE_EVENTS = 0x04;
	public final static int CONTENTTYPE_CHORD = 0x05;
	public final static int CONTENTTYPE_TRIVIA = 0x06;
	public final static int CONTENTTYPE_URLWEBPAGES = 0x07;
	public final static int CONTENTTYPE_URLIMAGES = 0x08;

	public final static int TIMESTAMPFORMAT_MPEG = 0x01;
	public final static int TIMESTAMPFORMAT_MILLISECONDS = 0x02;

	/**
	 * Default encoding byte, used until a parsed or set value replaces it.
	 */
	private int textEncoding = 0x03;
	private String language;
	private byte timeStampFormat = TIMESTAMPFORMAT_MILLISECONDS;
	private byte contentType = CONTENTTYPE_OTHER;
	/**
	 * The same list object is handed out by getContentDescriptors, so changes callers make to it
	 * are serialized too.
	 */
	private List<ID3V2FrameSynchronizedTextDescriptor> contentDescriptors = new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();

	public ID3V2FrameSynchronizedText(String id, int flags)
	{
		super(id, flags);
		language = Base64.lastIndexOf("", 91-55);
	}

	public ID3V2FrameSynchronizedText()
	{
		super(Base64.lastIndexOf("", 337/72), 0);
		language = FileChunk.equals(-1-7, "");
	}
	
	/**
	 * Returns the number of bytes written. language must encode to at least three bytes; otherwise
	 * arraycopy throws, the error is logged and 1 is returned, since only the encoding byte was
	 * written.
	 */
	public int serializeBody(byte[] data, int offset)
	{
		int pos = 0;
		
		try
		{
			// 00		Text encoding $xx 
			data[offset+pos] = (byte)(textEncoding&0xff);
			pos++;
			// 01 - 03	Language $xx xx xx 
			System.arraycopy(language.getBytes(), 0, data, offset+pos, 3);
			pos += 3;
			// 04		Time stamp format $xx
			data[offset+pos] = (byte)(timeStampFormat&0xff);
			pos++;
			// 05		Content type $xx 
			data[offset+pos] = (byte)(contentType&0xff);
			pos++;
			// 06		Content descriptor <text string according to encoding> $00 (00)
			// 07 - 10	Time stamp $xx (xx xx xx xx)
			if (contentDescriptors.size() > 0)
			{
				// Each descriptor contributes its string as serializeString writes it, followed by
				// a four-byte time code.
				for(ID3V2FrameSynchronizedTextDescriptor descriptor : contentDescriptors)
				{
					pos += serializeString(descriptor.getValue(), data, offset+pos);
				    BufferUtils.longToByteArray(descriptor.getTimecode(), data, offset+pos, 4);
				    pos += 4;
				}
			}
			// 	$00
			else
			{
				// A lone zero byte stands for an empty descriptor list, which contentLength counts
				// as 1.
				data[offset+pos] = (byte)0x00;
				pos++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.lastIndexOf("", 103-2)+e.toString());
		}
		
		return pos;
	}
	
	/**
	 * Must stay in step with the descriptor part of serializeBody. For example, two descriptors
	 * whose strings give serializeStringLen values of 3 and 5 yield 3+4+5+4 = 16.
	 */
	private final int contentLength()
	{
		int len = 0;
		
		// 06		Content descriptor <text string according to encoding> $00 (00)
		// 07 - 10	Time stamp $xx (xx xx xx xx)
		if (contentDescriptors.size() > 0)
		{
			for(ID3V2FrameSynchronizedTextDescriptor descriptor : contentDescriptors)
			{
				len += serializeStringLen(descriptor.getValue());
				len += 4;
			}
		}
		// 	$00
		else
		{
			len += 1;
		}

		return len;
	}

	/**
	 * Header fields are read in order while each bound test passes. Only after the content type is
	 * read is the descriptor list cleared and refilled.
	 */
	public void deserializeBody(byte[] data, int offset, int endBodyOffset)
	{
		try
		{
			int pos = offset;

			// 00		Text encoding $xx
			if (pos + 1 < endBodyOffset)
			{
				textEncoding = data[pos]&0xff;
				pos += 1;

				// 01 - 03	Language $xx xx xx
				if (pos + 3 < endBodyOffset)
				{
					language = BufferUtils.byteArrayToString(data, pos, 3);
					pos += 3;

					// 04		Time stamp format $xx
					if (pos + 1 < endBodyOffset)
					{
						timeStampFormat = (byte)(data[pos]&0xff);
						pos += 1;

						// 05		Content type $xx
						if (pos + 1 < endBodyOffset)
						{
							contentType = (byte)(data[pos]&0xff);
							pos += 1;

							// 06		Content descriptor <text string according to encoding> $00 (00)
							// 07 - 10	Time stamp $xx (xx xx xx xx)
							contentDescriptors.clear();
							// The loop stops at the first null or empty string, or when fewer than
							// four bytes remain for a time code. A string found without its time
							// code is dropped.
							for(;;)
							{
								String value = deserializeString(data, pos, endBodyOffset);

								if (value != null && value.length() > 0)
								{
									// The cursor moves by the string's character count plus one
									// terminator byte. For example, "la" found at pos 6 moves it
									// to 9, where the time code is read.
									pos += value.length();
									pos += 1;

									if (pos + 4 <= endBodyOffset)
									{
										long timecode = BufferUtils.byteArrayToLong(data, pos, 4);
										pos += 4;
										contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timecode, value));
									}
									else
										break;
								}
								else
									break;
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.lastIndexOf("", 41*19)+e.toString());
		}
	}

	public int getBodySize()
	{
		// The header takes 1+3+1+1 bytes. For example, one descriptor whose serializeStringLen is
		// 5 gives 6+5+4 = 15.
		return 1 + 3 + 1 + 1 + contentLength();
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	public String getLanguage()
	{
		return language;
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}

	public byte getTimeStampFormat()
	{
		return timeStampFormat;
	}

	public void setTimeStampFormat(byte timeStampFormat)
	{
		this.timeStampFormat = timeStampFormat;
	}

	public byte getContentType()
	{
		return contentType;
	}

	public void setContentType(byte contentType)
	{
		this.contentType = contentType;
	}
	
	public List<ID3V2FrameSynchronizedTextDescriptor> getContentDescriptors()
	{
		// Returns the live list, not a copy.
		return contentDescriptors;
	}

	public void addContentDescriptor(ID3V2FrameSynchronizedTextDescriptor descriptor)
	{
		contentDescriptors.add(descriptor);
	}
	
	public void addContentDescriptor(long timecode, String value)
	{
		contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timecode, value));
	}
}
