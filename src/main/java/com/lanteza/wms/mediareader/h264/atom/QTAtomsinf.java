package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;

/**
 * The sinf atom (protection scheme information) of a sample entry.
 */
public class QTAtomsinf extends QTAtom
{
	PlayReadyTrackInfo playReadyTrackInfo = null;

	public QTAtomsinf(QTAtom src)
	{
		super(src);
	}

	public PlayReadyTrackInfo getPlayReadyTrackInfo()
	{
		return playReadyTrackInfo;
	}

	public void setPlayReadyTrackInfo(PlayReadyTrackInfo playReadyTrackInfo)
	{
		this.playReadyTrackInfo = playReadyTrackInfo;
	}
}
