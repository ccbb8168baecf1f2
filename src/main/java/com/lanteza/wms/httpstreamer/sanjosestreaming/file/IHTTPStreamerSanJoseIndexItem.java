/*
 * One index entry's time span, as a start and a stop timecode.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

public interface IHTTPStreamerSanJoseIndexItem
{
	public long getStartTimecode();

	public long getStopTimecode();
}
