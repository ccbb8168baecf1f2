package com.lanteza.wms.stream.live;

/**
 * Plays a live stream of the application instance through a LivePlayer.
 */
public class MediaStreamLivePlay extends MediaStreamLivePlayAbstract
{
	public MediaStreamLivePlay()
	{
		player = new LivePlayer(this);
	}
}
