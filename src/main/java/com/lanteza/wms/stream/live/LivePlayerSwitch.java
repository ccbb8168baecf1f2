package com.lanteza.wms.stream.live;

/**
 * A pending switch of a LivePlayer to another live stream, and how far the switch has got.
 */
public class LivePlayerSwitch
{
	private String name = null;
	private String playPrefix = null;
	private int playerTransition = 0;

	public int switchMode = -1;
	public long switchTimecodeOffset = 0;
	public long switchTimecodeTarget = 0;
	public long switchVideoKeyFrameSeq = -1;
	public boolean switchTimecodeFound = false;
	public long lastSeq = -1;

	public LivePlayerSwitch(String name, String playPrefix, int playerTransition)
	{
		this.name = name;
		this.playPrefix = playPrefix;
		this.playerTransition = playerTransition;
	}

	public String getName()
	{
		return name;
	}

	public int getPlayerTransition()
	{
		return playerTransition;
	}
}
