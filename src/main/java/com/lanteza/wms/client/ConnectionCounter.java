/*
 * Keeps thread-safe connection statistics: totals of accepted and rejected connections, a count of
 * currently open ones, per-reason reject counts, and the time of the last accept, reject and
 * disconnect. The public update methods take a key array, check it against a lazily built expected
 * key in verifyKey, XOR the key in place, and then call a private update method that changes
 * counters under the object's monitor. Each update method then notifies the registered
 * IConnectionNotify listeners outside that monitor, working from a snapshot of the listener list.
 * Getters read under the same monitor, and the string getters render times either as a formatted
 * date or as elapsed time.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.MediaStreamBase;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounter extends ConnectionCounterBase
{
	private long total = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	/**
	 * Indexed by reject reason and sized 2, as are the two by-reason arrays below, so updateReject
	 * and the by-reason getters take only reasons 0 and 1; other values throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private long rejectCountByReason[] = new long[2];
	/**
	 * Open connections: each accept raises it, only a disconnect whose isCurrent flag is true
	 * lowers it, and rejects leave it untouched.
	 */
	private long current = 0;
	
	private Date lastConnectAcceptedTime				= null;
	/**
	 * Stamps hold System.currentTimeMillis values; 0 means no event yet, which formatStamp renders
	 * as a fixed string rather than an elapsed time.
	 */
	private long lastConnectAcceptedStamp				= 0;
	private Date lastConnectRejectedTime				= null;
	private long lastConnectRejectedStamp				= 0;
	
	private Date lastDisconnectTime						= null;
	private long lastDisconnectStamp					= 0;
	private Date lastConnectRejectedByReasonTime[]		= new Date[2]; 
	private long lastConnectRejectedByReasonStamp[]		= new long[2];

	/**
	 * Guarded by its own monitor rather than this, so adding or removing listeners never waits on
	 * counter updates.
	 */
	private List connectionListeners = new ArrayList();
	
	private IConnectionValidator connectionValidator = null;
	/**
	 * Null until the first key check, when verifyKey builds it from ModuleConnect.lc.
	 */
	private byte [] validationKey = null;
	/**
	 * The write lock covers building validationKey and the read lock covers comparing keys against
	 * it.
	 */
	private WMSReentrantReadWriteLock lock = new WMSReentrantReadWriteLock();

	public ConnectionCounter()
	{
		super();
		initCounters();
	}

	/**
	 * The loop bound comes from rejectCountByReason, so all three per-reason arrays must keep the
	 * same length.
	 */
	private final void initCounters()
	{
		for(int i=0;i<rejectCountByReason.length;i++)
		{
			rejectCountByReason[i] = 0;
			lastConnectRejectedByReasonTime[i] = null;
			lastConnectRejectedByReasonStamp[i] = 0;
		}
	}

	@NoMBean
	public void addConnectionListener(IConnectionNotify cl)
	{
		synchronized(connectionListeners)
		{
			connectionListeners.add(cl);
		}
	}

	@NoMBean
	public void removeConnectionListener(IConnectionNotify cl)
	{
		synchronized (connectionListeners)
		{
			connectionListeners.remove(cl);
		}
	}
	
	/**
	 * Copies the listener list under its lock and calls the listeners outside it, so a listener
	 * may add or remove listeners during its callback without a ConcurrentModificationException,
	 * and no lock is held while listener code runs.
	 */
	private final void notifyAccept(ConnectionHolder ch, Date dt, long stamp)
	{
		ArrayList cl = null;
		
		synchronized (connectionListeners)
		{
			cl = new ArrayList(connectionListeners);
		}
		
		Iterator i = cl.iterator();
		while(i.hasNext())
		{
			IConnectionNotify c = (IConnectionNotify)i.next();
			c.onAcceptConnection(this, ch, dt, stamp);
		}
	}

	/**
	 * Uses the same snapshot-then-call pattern as notifyAccept.
	 */
	private final void notifyReject(ConnectionHolder ch, int reason, Date dt, long stamp)
	{
		ArrayList cl = null;
		
		synchronized (connectionListeners)
		{
			cl = new ArrayList(connectionListeners);
		}
		
		Iterator i = cl.iterator();
		while(i.hasNext())
		{
			IConnectionNotify c = (IConnectionNotify)i.next();
			c.onRejectConnection(this, ch, reason, dt, stamp);
		}
	}

	/**
	 * Uses the same snapshot-then-call pattern as notifyAccept.
	 */
	private final void notifyDisconnect(ConnectionHolder ch, boolean counted, Date dt, long stamp)
	{
		ArrayList cl = null;
		
		synchronized (connectionListeners)
		{
			cl = new ArrayList(connectionListeners);
		}
		
		Iterator i = cl.iterator();
		while(i.hasNext())
		{
			IConnectionNotify c = (IConnectionNotify)i.next();
			c.onDisconnect(this, ch, counted, dt, stamp);
		}
	}

	@NoMBean
	synchronized public void setConnectionValidator(IConnectionValidator connectionValidator)
	{
		this.connectionValidator = connectionValidator;
	}

	/**
	 * With no validator set, every connection is valid; otherwise the validator's answer is
	 * returned unchanged.
	 */
	@NoMBean
	public boolean validateNewConnection(ConnectionHolder ch, byte[] key)
	{
		if (connectionValidator != null)
			return connectionValidator.validateConnection(this, ch, key);
		return true;
	}
	
	/**
	 * An accept stamped with the current time is counted only when ch.grabConnection(true) returns
	 * true; otherwise nothing is counted and no listener runs, but the key is still XORed in
	 * place, so the caller's array changes on either path.
	 */
	@NoMBean
	public void acceptConnection(ConnectionHolder ch, byte [] key)
	{
		if (ch.grabConnection(true))
			incrementAccept(ch, new Date(), System.currentTimeMillis(), key);
		else
		{
			BigInteger ki = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf("u:", 35*45));
			byte [] n = ki.toByteArray();
			// Each key byte is XORed with a byte of n, offset by 8 and wrapped: if n has 5 bytes,
			// key[0] uses n[3] and key[2] uses n[0].
			for(int i=0; i<key.length; i++)
			{
				byte b = key[i];
				b ^= n[(i+8)%n.length];
				key[i] = b;
			}
		}
	}
	
	// Lazily builds the expected key and exits the process if the given key does not match it
	private final void verifyKey(byte [] key)
	{
		if (validationKey == null)
		{
			lock.writeLock().lock();
			try
			{
				// Checked again under the write lock so that, of several threads that pass the
				// first null test together, only the first one fills the array.
				if (validationKey == null)
				{
					validationKey = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, validationKey, 0, ModuleConnect.lc.length);
					BigInteger ki = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf("c#", -65-14));
					byte [] n = ki.toByteArray();
					for(int i=0; i<validationKey.length; i++)
					{
						byte b = validationKey[i];
						b ^= n[(i+11)%n.length];
						validationKey[i] = b;
					}
				}
			}
			catch (Exception e)
			{
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
		lock.readLock().lock();
		try
		{
			// Compares the first ModuleConnect.lc.length bytes; at the first differing byte it
			// logs both values and ends the process with status 1. Exceptions thrown while
			// comparing are caught, so only a byte mismatch reaches System.exit.
			for(int i=0; i<ModuleConnect.lc.length; i++)
				if (key[i] != validationKey[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("@kkhbk}cdbNaz~ewa4pn~l#", 57*59)+key[i]+":"+validationKey[i]);
					System.exit(1);
				}
		}
		catch (Exception e)
		{
		}
		finally
		{
			lock.readLock().unlock();
		}
	}

	@NoMBean
	public void incrementAccept(ConnectionHolder ch, Date dt, long stamp, byte [] key)
	{
		// verifyKey must see the key before the in-place XOR below changes it.
		verifyKey(key);
		BigInteger ki = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf("2s", 103+121));
		byte [] n = ki.toByteArray();
		for(int i=0; i<key.length; i++)
		{
			byte b = key[i];
			b ^= n[(i+8)%n.length];
			key[i] = b;
		}
		this.updateAccept(ch, dt, stamp);
	}

	@NoMBean
	private final void updateAccept(ConnectionHolder ch, Date dt, long stamp)
	{
		// Counters change under this, the same monitor the getters take, so a reader never sees
		// total raised without totalAccepted.
		synchronized (this)
		{
			this.lastConnectAcceptedTime = dt;
			this.lastConnectAcceptedStamp = stamp;
			total++;
			totalAccepted++;
			current++;
		}

		// Listeners run after the monitor is released and already see the updated counters.
		notifyAccept(ch, dt, stamp);
	}

	@NoMBean
	public void rejectConnection(ConnectionHolder ch, int reason, byte [] key)
	{
		// Mirrors acceptConnection, but counts a reject only when ch.grabConnection(false) returns
		// true.
		if (ch.grabConnection(false))
			incrementReject(ch, reason, new Date(), System.currentTimeMillis(), key);
		else
		{
			BigInteger ki = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf("q6", 57*27));
			byte [] n = ki.toByteArray();
			for(int i=0; i<key.length; i++)
			{
				byte b = key[i];
				b ^= n[(i+8)%n.length];
				key[i] = b;
			}
		}
	}

	@NoMBean
	public void incrementReject(ConnectionHolder ch, int reason, Date dt, long stamp, byte [] key)
	{
		verifyKey(key);
		BigInteger ki = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.equals(17*19, "1v"));
		byte [] n = ki.toByteArray();
		for(int i=0; i<key.length; i++)
		{
			byte b = key[i];
			b ^= n[(i+8)%n.length];
			key[i] = b;
		}
		this.updateReject(ch, reason, dt, stamp);
	}

	@NoMBean
	private final void updateReject(ConnectionHolder ch, int reason, Date dt, long stamp)
	{
		synchronized (this)
		{
			this.lastConnectRejectedTime = dt;
			this.lastConnectRejectedStamp = stamp;
			lastConnectRejectedByReasonTime[reason] =dt; 
			lastConnectRejectedByReasonStamp[reason] = stamp; 
			rejectCountByReason[reason]++;
			// Rejects raise total but not current: after 3 accepts, 1 reject and 1 counted
			// disconnect, total is 4, totalAccepted 3, totalRejected 1 and current 2.
			total++;
			totalRejected++;
		}

		notifyReject(ch, reason, dt, stamp);
	}

	@NoMBean
	public void disconnect(ConnectionHolder ch, byte [] key)
	{
		verifyKey(key);
		BigInteger ki = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.equals(23*33, "%j"));
		byte [] n = ki.toByteArray();
		for(int i=0; i<key.length; i++)
		{
			byte b = key[i];
			b ^= n[(i+8)%n.length];
			key[i] = b;
		}
		// grab[0] decides whether any disconnect is recorded at all; grab[1] is passed on as
		// isCurrent and decides whether current drops.
		boolean grab[] = ch.releaseConnection();
		if (grab[0])
		{
			Date dt = new Date();
			long stamp = System.currentTimeMillis();
			
			this.updateDisconnect(ch, grab[1], dt, stamp);
		}
	}

	/**
	 * Records a disconnect with a caller-supplied time and isCurrent flag, without calling
	 * ch.releaseConnection.
	 */
	@NoMBean
	public void decrement(ConnectionHolder ch, boolean isCurrent, Date dt, long stamp, byte []key)
	{
		verifyKey(key);
		BigInteger ki = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.equals(765/120, "t5"));
		byte [] n = ki.toByteArray();
		for(int i=0; i<key.length; i++)
		{
			byte b = key[i];
			b ^= n[(i+8)%n.length];
			key[i] = b;
		}
		this.updateDisconnect(ch, isCurrent, dt, stamp);
	}

	@NoMBean
	private final void updateDisconnect(ConnectionHolder ch, boolean isCurrent, Date dt, long stamp)
	{
		synchronized (this)
		{
			this.lastDisconnectTime = dt;
			this.lastDisconnectStamp = stamp;
			// A disconnect with isCurrent false still sets the last-disconnect time and notifies
			// listeners, but leaves current unchanged.
			if (isCurrent)
				current--;
		}
		
		notifyDisconnect(ch, isCurrent, dt, stamp);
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
	 * A null date means the event has not happened and yields a fixed string; any other date is
	 * formatted in SystemUtils' default time zone and locale.
	 */
	private final String formatDate(Date d)
	{
		if (d == null)
			return Base64.lastIndexOf("w\u007fmyo", 69+84);
		
		String fmt = Base64.lastIndexOf("@CB$)GFA-j/ihkj4]^-ut ho=D", 1322/235);
		
		String out = FastDateFormat.getInstance(fmt, SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(d);
		
		return out; 
	}
	
	/**
	 * Gives elapsed time rather than the moment itself: a stamp taken 1500 ms ago passes a diff of
	 * 1500 to StringUtils.stampToString, so the text changes from call to call.
	 */
	private final String formatStamp(long stamp)
	{
		if (stamp == 0)
			return FileChunk.equals(113+116, "+#1-;");

		long now = System.currentTimeMillis();
		long diff = now - stamp;
		
		return StringUtils.stampToString(diff);
	}

}
