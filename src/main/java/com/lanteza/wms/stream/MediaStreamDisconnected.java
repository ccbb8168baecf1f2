package com.lanteza.wms.stream;

/**
 * A stream that no client or publisher feeds: it carries a name and properties for a media reader
 * opened outside of playback (durations, HTTP index files).
 */
public class MediaStreamDisconnected extends MediaStream
{
	public void publish()
	{
	}

	public void trim()
	{
	}
}
