package com.lanteza.wms.mediareader.h264.atom;

import java.util.HashMap;
import java.util.Map;

/**
 * The parsed file: its moov atom and, for a fragmented file, the samples of each track from its fragments.
 */
public class QTMediaContainer extends QTAtom
{
	QTAtommoov moovAtom = null;
	boolean fragmented = false;
	Map<Integer, QTFragmentTrakData> fragmentTrakDatas = new HashMap<Integer, QTFragmentTrakData>();

	public QTMediaContainer(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommoov getMoovAtom()
	{
		return moovAtom;
	}

	public void setMoovAtom(QTAtommoov moovAtom)
	{
		this.moovAtom = moovAtom;
	}

	public void setFragmented(boolean fragmented)
	{
		this.fragmented = fragmented;
	}

	public QTFragmentTrakData getFragmentTrakData(int trakId)
	{
		QTFragmentTrakData data = fragmentTrakDatas.get(trakId);
		if (data == null)
		{
			data = new QTFragmentTrakData();
			fragmentTrakDatas.put(trakId, data);
		}
		return data;
	}

	/**
	 * Moves the samples gathered from the fragments into the sample tables of their tracks.
	 */
	public void flush()
	{
		if (!fragmented || moovAtom == null)
			return;
		for (Map.Entry<Integer, QTFragmentTrakData> entry : fragmentTrakDatas.entrySet())
		{
			QTAtomtrak trak = moovAtom.getTrackById(entry.getKey());
			if (trak != null && trak.getMdiaAtom() != null && trak.getMdiaAtom().getMinfAtom() != null && trak.getMdiaAtom().getMinfAtom().getStblAtom() != null)
				entry.getValue().flush(trak.getMdiaAtom().getMinfAtom().getStblAtom());
		}
	}
}
