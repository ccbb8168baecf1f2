/*
 * Stand-in for the MP3HeaderData class of the patched jlayer build the program was made with
 * (the served jlayer 1.0.1 has no package javazoom.jl.decoder.buffered). Own code, written from
 * its callers: the fields of one decoded MPEG audio frame header.
 */
package javazoom.jl.decoder.buffered;

public class MP3HeaderData
{
	public int h_version = 0;			// 1 MPEG-1, 0 MPEG-2, 2 MPEG-2.5
	public int h_layer = 0;				// 1, 2 or 3
	public int h_protection_bit = 0;	// 0 where a CRC follows the header
	public int h_bitrate_index = 0;
	public int h_sample_frequency = 0;
	public int h_padding_bit = 0;
	public int h_mode = 0;				// 0 stereo, 1 joint stereo, 2 dual channel, 3 single channel

	// bits per second
	public int bitrate_instant()
	{
		return MP3BufferedDecoder.bitrate(this);
	}
}
