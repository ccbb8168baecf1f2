/*
 * Hook called at stream start with an untyped list of metadata packets and the start timecode.
 */
package com.lanteza.wms.stream;

import java.util.List;

public interface IMediaStreamMetaDataProvider
{
	public void onStreamStart(List metaDataPackets, long timecode);
}
