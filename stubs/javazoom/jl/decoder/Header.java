/*
 * Stand-in for javazoom.jl.decoder.Header of the changed jlayer build the program was made with:
 * the program reads MP3 frames through its own random access readers (see Bitstream here), which
 * the served jlayer 1.0.1 can't. Own code, written from its callers (MediaReaderMP3 and the
 * readers that extend it), with only the members they call; the header fields are decoded by
 * javazoom.jl.decoder.buffered.MP3BufferedDecoder.
 */
package javazoom.jl.decoder;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public final class Header
{
	public static final int STEREO = 0;
	public static final int JOINT_STEREO = 1;
	public static final int DUAL_CHANNEL = 2;
	public static final int SINGLE_CHANNEL = 3;

	MP3HeaderData data = new MP3HeaderData();
	int syncHeader = 0;
	boolean vbr = false;
	int vbrFrames = -1;			// from a VBR header, where it has them
	int vbrBytes = -1;
	int framesize = 0;

	public int frequency()
	{
		return MP3BufferedDecoder.frequency(data);
	}

	public int layer()
	{
		return data.h_layer;
	}

	public int mode()
	{
		return data.h_mode;
	}

	public int samples_per_frame()
	{
		return MP3BufferedDecoder.samples_per_frame(data);
	}

	public boolean vbr()
	{
		return vbr;
	}

	// bits per second: the average over the stream where a VBR header tells it, else this frame's
	public int bitrate()
	{
		if (vbr && vbrFrames > 0 && vbrBytes > 0)
			return (int)((long)vbrBytes * 8 * frequency() / ((long)vbrFrames * samples_per_frame()));
		return data.bitrate_instant();
	}

	public int max_number_of_frames(int streamSize)
	{
		if (vbr && vbrFrames > 0)
			return vbrFrames;
		return (framesize + 4) > 0 ? streamSize / (framesize + 4) : 0;
	}

	// the 4 header bytes as they stand in the stream
	public void getSyncHeader(byte[] dest)
	{
		dest[0] = (byte)(syncHeader >>> 24);
		dest[1] = (byte)(syncHeader >>> 16);
		dest[2] = (byte)(syncHeader >>> 8);
		dest[3] = (byte)syncHeader;
	}
}
