/*
 * One shared generator for the process. getNextSSRC is synchronized, so threads cannot draw the
 * same value.
 */
package com.lanteza.wms.rtp.model;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * Hands out random 32 bit RTP synchronization sources (RFC 3550 8.1), none twice.
 */
public class RTPSSRCGeneratorSingleton
{
	private static RTPSSRCGeneratorSingleton instance = new RTPSSRCGeneratorSingleton();

	private Random random = new Random();
	private Set<Long> used = new HashSet<Long>();

	public static RTPSSRCGeneratorSingleton getInstance()
	{
		return instance;
	}

	public synchronized long getNextSSRC()
	{
		long ssrc;
		do
		{
			// Masks the signed int to its unsigned 32 bit value, 0 to 4294967295.
			ssrc = random.nextInt() & 0xffffffffL;
		}
		while (ssrc == 0 || !used.add(ssrc));
		return ssrc;
	}
}
