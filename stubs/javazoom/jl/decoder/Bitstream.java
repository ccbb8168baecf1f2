/*
 * Stand-in for javazoom.jl.decoder.Bitstream of the changed jlayer build the program was made with,
 * which reads MP3 frames from the program's own random access readers (the served jlayer 1.0.1
 * reads an InputStream and keeps its frame fields private). Own code, written from its callers
 * (MediaReaderMP3 and the readers that extend it), with only the members they call: it skips an
 * ID3v2 tag, finds each frame header and reads the frame's bytes after it.
 */
package javazoom.jl.decoder;

import com.lanteza.io.IRandomAccessReader;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;

public final class Bitstream
{
	public int framesize = 0;						// bytes of the current frame after its header
	public byte[] frame_bytes = new byte[1732];		// those bytes

	private IRandomAccessReader reader = null;
	private long headerPos = 0;
	private boolean firstFrame = true;

	public Bitstream(IRandomAccessReader reader)
	{
		this.reader = reader;
		this.headerPos = findHeaderPos();
		reader.seek(headerPos);
	}

	// the position of the first frame: after the ID3v2 tag, where there is one
	public int header_pos()
	{
		return (int)headerPos;
	}

	// the size of an ID3v1 tag at the end of the stream, or 0
	public int tail_size()
	{
		long length = reader.length();
		if (length < 128)
			return 0;
		long pos = reader.getFilePointer();
		byte[] tag = new byte[3];
		reader.seek(length - 128);
		int read = reader.read(tag, 0, 3);
		reader.seek(pos);
		return (read == 3 && tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G') ? 128 : 0;
	}

	public void rewind()
	{
		reader.seek(headerPos);
		firstFrame = true;
	}

	// the next frame's header, its bytes read into frame_bytes; null at the end of the stream
	public Header readFrame()
	{
		byte[] headerBytes = new byte[4];
		if (!readFully(headerBytes, 0, 4))
			return null;

		Header header = new Header();
		while (true)
		{
			int syncHeader = MP3BufferedDecoder.syncHeader((byte)0, headerBytes, header.data);
			if (syncHeader != 0)
			{
				MP3BufferedDecoder.decodeHeader(syncHeader, 0, header.data);
				header.syncHeader = syncHeader;
				header.framesize = MP3BufferedDecoder.calculateFrameSize(header.data);
				if (header.framesize > 0)
					break;
			}
			// not a header here: move on a byte
			System.arraycopy(headerBytes, 1, headerBytes, 0, 3);
			if (!readFully(headerBytes, 3, 1))
				return null;
		}

		framesize = header.framesize;
		if (frame_bytes.length < framesize)
			frame_bytes = new byte[framesize];
		if (!readFully(frame_bytes, 0, framesize))
			return null;

		if (firstFrame)
			readVBRHeader(header);
		firstFrame = false;
		return header;
	}

	public void closeFrame()
	{
	}

	// the reader belongs to the caller, who closes it
	public void close()
	{
	}

	// a Xing or VBRI header in the first frame marks a variable bitrate stream and may count its frames and bytes
	private void readVBRHeader(Header header)
	{
		int sideInfo = header.data.h_version == 1 ? (header.data.h_mode == 3 ? 17 : 32) : (header.data.h_mode == 3 ? 9 : 17);
		int xingPos = sideInfo + (header.data.h_protection_bit == 0 ? 2 : 0);
		if (isTag(xingPos, "Xing"))
		{
			header.vbr = true;
			int flags = readInt(xingPos + 4);
			int pos = xingPos + 8;
			if ((flags & 1) != 0)
			{
				header.vbrFrames = readInt(pos);
				pos += 4;
			}
			if ((flags & 2) != 0)
				header.vbrBytes = readInt(pos);
		}
		else if (isTag(32, "VBRI"))
		{
			header.vbr = true;
			header.vbrBytes = readInt(32 + 10);
			header.vbrFrames = readInt(32 + 14);
		}
	}

	private boolean isTag(int pos, String tag)
	{
		if (pos + 4 > framesize)
			return false;
		for (int i = 0; i < 4; i++)
		{
			if (frame_bytes[pos + i] != tag.charAt(i))
				return false;
		}
		return true;
	}

	private int readInt(int pos)
	{
		if (pos + 4 > framesize)
			return -1;
		return ((frame_bytes[pos] & 0xFF) << 24) | ((frame_bytes[pos + 1] & 0xFF) << 16) | ((frame_bytes[pos + 2] & 0xFF) << 8) | (frame_bytes[pos + 3] & 0xFF);
	}

	private long findHeaderPos()
	{
		byte[] id3 = new byte[10];
		reader.seek(0);
		if (!readFully(id3, 0, 10) || id3[0] != 'I' || id3[1] != 'D' || id3[2] != '3')
			return 0;
		int size = ((id3[6] & 0x7F) << 21) | ((id3[7] & 0x7F) << 14) | ((id3[8] & 0x7F) << 7) | (id3[9] & 0x7F);
		return 10 + size + ((id3[5] & 0x10) != 0 ? 10 : 0);
	}

	private boolean readFully(byte[] buf, int off, int len)
	{
		while (len > 0)
		{
			int read = reader.read(buf, off, len);
			if (read <= 0)
				return false;
			off += read;
			len -= read;
		}
		return true;
	}
}
