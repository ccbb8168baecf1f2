package com.lanteza.wms.mediareader.h264.atom;

/**
 * The tfhd values of one track fragment of a moof, and where its samples start in the track.
 */
public class QTFragmentMfhdData
{
	public int trakId = 0;
	public long base_data_offset = 0;
	public int sample_description_index = 1;
	public int default_sample_duration = 0;
	public int default_sample_size = 0;
	public int default_sample_flags = 0;
	public boolean doFileoffset = false;
	public long startSampleOffset = 0;
	public int trunSampleOffset = 0;

	public QTFragmentMfhdData(int trakId)
	{
		this.trakId = trakId;
	}
}
