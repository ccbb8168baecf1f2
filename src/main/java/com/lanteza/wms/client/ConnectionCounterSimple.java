/*
 * Holds the same connection statistics, getters and formatting as ConnectionCounter, but callers
 * update the counters directly through incrementAccept, incrementReject and decrement, with no
 * key, listeners or validation. Each update changes its fields under this object's monitor, which
 * the getters also take, so readers see a consistent set of counters.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounterSimple extends ConnectionCounterBase
{
	private long total = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	/**
	 * The per-reason arrays have length 2, so reason must be 0 or 1 in incrementReject and the
	 * by-reason getters; initCounters takes its loop bound from this array, so all three must stay
	 * the same length.
	 */
	private long rejectCountByReason[] = new long[2];
	/**
	 * incrementAccept raises it, only decrement with isCurrent true lowers it, and rejects leave
	 * it alone.
	 */
	private long current = 0;
	
	private Date lastConnectAcceptedTime				= null;
	private long lastConnectAcceptedStamp				= 0;
	private Date lastConnectRejectedTime				= null;
	private long lastConnectRejectedStamp				= 0;
	
	private Date lastDisconnectTime						= null;
	private long lastDisconnectStamp					= 0;
	private Date lastConnectRejectedByReasonTime[]		= new Date[2]; 
	private long lastConnectRejectedByReasonStamp[]		= new long[2];

	public ConnectionCounterSimple()
	{
		super();
		initCounters();
	}

	private final void initCounters()
	{
		for(int i=0;i<rejectCountByReason.length;i++)
		{
			rejectCountByReason[i] = 0;
			lastConnectRejectedByReasonTime[i] = null;
			lastConnectRejectedByReasonStamp[i] = 0;
		}
	}

	/**
	 * ch is not used; only the given time and stamp are stored. For example, two accepts and then
	 * one reject leave total at 3, totalAccepted at 2 and current at 2.
	 */
	@NoMBean
	public void incrementAccept(ConnectionHolder ch, Date dt, long stamp)
	{
		synchronized (this)
		{
			this.lastConnectAcceptedTime = dt;
			this.lastConnectAcceptedStamp = stamp;
			total++;
			totalAccepted++;
			current++;
		}

	}

	@NoMBean
	public void incrementReject(ConnectionHolder ch, int reason, Date dt, long stamp)
	{
		synchronized (this)
		{
			this.lastConnectRejectedTime = dt;
			this.lastConnectRejectedStamp = stamp;
			lastConnectRejectedByReasonTime[reason] =dt; 
			lastConnectRejectedByReasonStamp[reason] = stamp; 
			rejectCountByReason[reason]++;
			total++;
			totalRejected++;
		}
	}

	/**
	 * A call with isCurrent false still moves the last-disconnect time and stamp but keeps current
	 * unchanged, so current drops only for disconnects flagged as current.
	 */
	@NoMBean
	public void decrement(ConnectionHolder ch, boolean isCurrent, Date dt, long stamp)
	{
		synchronized (this)
		{
			this.lastDisconnectTime = dt;
			this.lastDisconnectStamp = stamp;
			if (isCurrent)
				current--;
		}
	}

	synchronized public long getCurrent()
	{
		return current;
	}

	synchronized public long getLastConnectAcceptedStamp()
	{
		return lastConnectAcceptedStamp;
	}
	
	synchronized public String getLastConnectAcceptedStampString()
	{
		return formatStamp(lastConnectAcceptedStamp);
	}
	
	synchronized public Date getLastConnectAcceptedTime()
	{
		return lastConnectAcceptedTime;
	}
	
	synchronized public String getLastConnectAcceptedTimeString()
	{
		return formatDate(lastConnectAcceptedTime);
	}

	synchronized public long getLastConnectRejectedStamp()
	{
		return lastConnectRejectedStamp;
	}
	
	synchronized public String getLastConnectRejectedStampString()
	{
		return formatStamp(lastConnectRejectedStamp);
	}
	
	synchronized public Date getLastConnectRejectedTime()
	{
		return lastConnectRejectedTime;
	}
	
	synchronized public String getLastConnectRejectedTimeString()
	{
		return formatDate(lastConnectRejectedTime);
	}

	synchronized public String getLastConnectRejectedByReasonStampString(int reason)
	{
		return formatStamp(lastConnectRejectedByReasonStamp[reason]);
	}

	synchronized public long getLastConnectRejectedByReasonStamp(int reason)
	{
		return lastConnectRejectedByReasonStamp[reason];
	}

	synchronized public Date getLastConnectRejectedByReasonTime(int reason)
	{
		return lastConnectRejectedByReasonTime[reason];
	}

	synchronized public String getLastConnectRejectedByReasonTimeString(int reason)
	{
		return formatDate(lastConnectRejectedByReasonTime[reason]);
	}

	synchronized public String getLastDisconnectStampString()
	{
		return formatStamp(lastDisconnectStamp);
	}

	synchronized public long getLastDisconnectStamp()
	{
		return lastDisconnectStamp;
	}
	
	synchronized public Date getLastDisconnectTime()
	{
		return lastDisconnectTime;
	}
	
	synchronized public String getLastDisconnectTimeString()
	{
		return formatDate(lastDisconnectTime);
	}
	
	synchronized public long getTotal()
	{
		return total;
	}

	synchronized public long getTotalAccepted()
	{
		return totalAccepted;
	}

	synchronized public long getTotalRejected()
	{
		return totalRejected;
	}
	
	/**
	 * Null means no such event yet and yields a fixed string; other dates are formatted with
	 * SystemUtils' default time zone and locale.
	 */
	private final String formatDate(Date d)
	{
		if (d == null)
			return Base64.lastIndexOf("hb~lx", 1511/227);
		
		String fmt = FileChunk.equals(688/203, "FA@*'EDG+h-wvih2[\\/{z\"ji;F");
		
		String out = FastDateFormat.getInstance(fmt, SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(d);
		
		return out; 
	}
	
	/**
	 * A zero stamp means no event yet; otherwise the text is built from the milliseconds elapsed
	 * since the stamp, so it changes on every call.
	 */
	private final String formatStamp(long stamp)
	{
		if (stamp == 0)
			return FileChunk.equals(10+29, "im\u007foy");

		long now = System.currentTimeMillis();
		long diff = now - stamp;
		
		return StringUtils.stampToString(diff);
	}

}
