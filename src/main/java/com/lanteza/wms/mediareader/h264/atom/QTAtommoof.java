package com.lanteza.wms.mediareader.h264.atom;

import java.util.ArrayList;
import java.util.List;

/**
 * The moof atom (movie fragment): its file offset and the tfhd values of its track fragments.
 */
public class QTAtommoof extends QTAtom
{
	long moofFileOffset = 0;
	List<QTFragmentMfhdData> fragmentTrakDatas = new ArrayList<QTFragmentMfhdData>();

	public QTAtommoof(QTAtom src)
	{
		super(src);
	}

	public long getMoofFileOffset()
	{
		return moofFileOffset;
	}

	public void setMoofFileOffset(long moofFileOffset)
	{
		this.moofFileOffset = moofFileOffset;
	}

	public QTFragmentMfhdData getFragmentTrakData(int trakId)
	{
		QTFragmentMfhdData data = new QTFragmentMfhdData(trakId);
		fragmentTrakDatas.add(data);
		return data;
	}

	/**
	 * Gives the track fragments that had no data offset their place in the mdat: one after the other from its start.
	 */
	public void setMdatFileOffset(long mdatFileOffset, QTMediaContainer mediaContainer)
	{
		long fileOffset = mdatFileOffset;
		for (QTFragmentMfhdData data : fragmentTrakDatas)
		{
			QTFragmentTrakData trakData = mediaContainer.getFragmentTrakData(data.trakId);
			if (data.doFileoffset)
			{
				trakData.addChunkFileOffset(fileOffset);
				data.doFileoffset = false;
			}
			fileOffset += trakData.getSamplesSize(data.startSampleOffset, data.trunSampleOffset);
		}
	}
}
