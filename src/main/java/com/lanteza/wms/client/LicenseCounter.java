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
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class LicenseCounter extends ConnectionCounterBase
{
	private int licenseType = 0;
	
	// IncrementalStats
	private long total = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	private long rejectedCountByReason[] = new long[2];
	private long current = 0;

	private Date lastConnectAcceptedTime = null; // null if none have ever been accepted
	private long lastConnectAcceptedStamp = 0; // milliseconds
	private Date lastConnectRejectedTime = null; // null if none have ever been rejected
	private long lastConnectRejectedStamp = 0; // milliseconds
	private Date lastDisconnectTime = null; // null if none have ever disconnected
	private long lastDisconnectStamp = 0; // milliseconds
	private Date[] lastConnectRejectedByReasonTime = new Date[2];
	private long[] lastConnectRejectedByReasonStamp = new long[2];
	
	private ILicenseValidator licenseValidator = null;
	private List<ILicenseNotify> licenseListeners = new ArrayList<ILicenseNotify>();
	private byte[] licenseKey = null;
	private WMSReentrantReadWriteLock lock = new WMSReentrantReadWriteLock();

	public LicenseCounter(int licenseType)
	{
		this.licenseType = licenseType;
		resetReasonArrays();
	}

	private final void resetReasonArrays()
	{
		for (int i = 0; i < rejectedCountByReason.length; i++)
		{
			rejectedCountByReason[i] = 0;
			lastConnectRejectedByReasonTime[i] = null;
			lastConnectRejectedByReasonStamp[i] = 0;
		}
	}

	@NoMBean
	public synchronized void setLicenseValidator(ILicenseValidator licenseValidator)
	{
		this.licenseValidator = licenseValidator;
	}
	
	@NoMBean
	public boolean validateNewConnection(LicenseHolder licenseHolder, byte[] licenseChunk)
	{
		if(licenseValidator == null)
			return true;
		return licenseValidator.validateLicense(this, licenseHolder, licenseChunk);
	}
	
	@NoMBean
	public void acceptConnection(LicenseHolder licenseHolder, byte[] licenseChunk)
	{
		if(licenseHolder.grabConnection(true))
		{
			incrementAccept(licenseHolder, new Date(), System.currentTimeMillis(), licenseChunk);
		}
		else
		{
			BigInteger bi = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.equals(300 / 57, ""));
			byte[] b = bi.toByteArray();
			for(int i=0; i<licenseChunk.length; i++)
	            licenseChunk[i] ^= b[(i+8) % b.length]; // flush it
		}
	}

	// Compares the chunk against the decoded license key and exits the process on mismatch
	private final void verifyLicenseKey(byte[] licenseChunk)
	{
		if(licenseKey == null)
		{
			lock.writeLock().lock();
			try
			{
				if(licenseKey == null)
				{
					licenseKey = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, licenseKey, 0, ModuleConnect.lc.length);
					BigInteger bi = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.equals(-33 - -20, ""));
					byte[] b = bi.toByteArray();
					for(int i=0; i<licenseKey.length; i++)
						licenseKey[i] ^= b[(i+11) % b.length];
				}
			}
			catch(Exception e) {}
			finally
			{
				lock.writeLock().unlock();
			}
		}
		
		lock.readLock().lock();
		try
		{
			for(int i=0; i<ModuleConnect.lc.length; i++)
			{
				if(licenseChunk[i] != licenseKey[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 41 * 19) + licenseChunk[i] + "" + licenseKey[i]);
					System.exit(1);
				}
			}
		}
		catch(Exception e) {}
		finally
		{
			lock.readLock().unlock();
		}
	}

	/**
	 * Called internally. Modules should not call this method
	 * @param licenseHolder
	 * @param acceptDate
	 * @param stamp
	 * @param licenseChunk
	 */
	@NoMBean
	public void incrementAccept(LicenseHolder licenseHolder, Date acceptDate, long stamp, byte[] licenseChunk)
	{
		verifyLicenseKey(licenseChunk);
		
		BigInteger bi = (BigInteger) MediaStreamBase.sinfo.get(Base64.lastIndexOf("", -27 - 16));
		byte[] b = bi.toByteArray();
		for(int i=0; i<licenseChunk.length; i++)
		  licenseChunk[i] ^= b[(i+8) % b.length];
	
		recordAccept(licenseHolder, acceptDate, stamp);
	}

	/**
	 * Updates the accept statistics and notifies the listeners
	 * @param licenseHolder
	 * @param acceptDate
	 * @param stamp
	 */
	@NoMBean
	private final void recordAccept(LicenseHolder licenseHolder, Date acceptDate, long stamp)
	{
		synchronized (this)
		{
			lastConnectAcceptedTime = acceptDate;
			lastConnectAcceptedStamp = stamp;
			total++;
			totalAccepted++;
			current++;
		}
		notifyAccept(licenseHolder, acceptDate, stamp);
	}

	/**
	 * Called internally. Modules should not call this method
	 * @param licenseHolder
	 * @param reason
	 * @param licenseChunk
	 */
	@NoMBean
	public void rejectConnection(LicenseHolder licenseHolder, int reason, byte[] licenseChunk)
	{
		if(licenseHolder.grabConnection(false))
		{
			incrementReject(licenseHolder, reason, new Date(), System.currentTimeMillis(), licenseChunk);
		}
		else
		{
			BigInteger bi = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.equals(463 / 83, ""));
			byte[] b = bi.toByteArray();
			for(int i=0; i<licenseChunk.length; i++)
	            licenseChunk[i] ^= b[(i+8) % b.length]; // flush it
		}
	}

	/**
	 * Called internally. Modules should not call this method
	 * @param licenseHolder
	 * @param reason
	 * @param rejectDate
	 * @param stamp
	 * @param licenseChunk
	 */
	@NoMBean
	public void incrementReject(LicenseHolder licenseHolder, int reason, Date rejectDate, long stamp, byte[] licenseChunk)
	{
		verifyLicenseKey(licenseChunk);
		
		BigInteger bi = (BigInteger) MediaStreamBase.sinfo.get(Base64.lastIndexOf("", -47 - -42));
		byte[] b = bi.toByteArray();
		for(int i=0; i<licenseChunk.length; i++)
		  licenseChunk[i] ^= b[(i+8) % b.length];
	
		recordReject(licenseHolder, reason, rejectDate, stamp);
	}

	/**
	 * Updates the reject statistics and notifies the listeners
	 * @param licenseHolder
	 * @param reason
	 * @param rejectDate
	 * @param stamp
	 */
	@NoMBean
	private final void recordReject(LicenseHolder licenseHolder, int reason, Date rejectDate, long stamp)
	{
		synchronized (this)
		{
			lastConnectRejectedTime = rejectDate;
			lastConnectRejectedStamp = stamp;
			lastConnectRejectedByReasonTime[reason] = rejectDate;
			lastConnectRejectedByReasonStamp[reason] = stamp;
			rejectedCountByReason[reason]++;
			total++;
			totalRejected++;
		}
		notifyReject(licenseHolder, reason, rejectDate, stamp);
	}
	
	/**
	 * Called internally when a connection is disconnected. Modules should not call this method
	 * @param licenseHolder
	 * @param licenseChunk
	 */
	@NoMBean
	public void disconnect(LicenseHolder licenseHolder, byte[] licenseChunk)
	{
		
		verifyLicenseKey(licenseChunk);
		
		BigInteger bi = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.equals(104 - 11, ""));
		byte[] b = bi.toByteArray();
		for(int i=0; i<licenseChunk.length; i++)
		  licenseChunk[i] ^= b[(i+8) % b.length];

		boolean[] ret = licenseHolder.releaseConnection();
		if(ret[0])
		{
			Date now = new Date();
			long stamp = System.currentTimeMillis();
			recordDisconnect(licenseHolder, ret[1], now, stamp);
		}
	}

	/**
	 * Called internally when a connection is disconnected. Modules should not call this method
	 * @param licenseHolder
	 * @param decrementCurrent
	 * @param disconnectDate
	 * @param stamp
	 * @param licenseChunk
	 */
	@NoMBean
	public void decrement(LicenseHolder licenseHolder, boolean decrementCurrent, Date disconnectDate, long stamp, byte[] licenseChunk)
	{
		verifyLicenseKey(licenseChunk);
		BigInteger bi = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.equals(69 - 61, ""));
		byte[] b = bi.toByteArray();
		for(int i=0; i<licenseChunk.length; i++)
			licenseChunk[i] ^= b[(i+8) % b.length];
		recordDisconnect(licenseHolder, decrementCurrent, disconnectDate, stamp);
	}
	
	@NoMBean
	private final void recordDisconnect(LicenseHolder licenseHolder, boolean decrementCurrent, Date disconnectDate, long stamp)
	{
		synchronized (this)
		{
			lastDisconnectTime = disconnectDate;
			lastDisconnectStamp = stamp;
			if (decrementCurrent)
				current--;
		}
		notifyDisconnect(licenseHolder, decrementCurrent, disconnectDate, stamp);
	}
	
	public synchronized long getCurrent()
	{
		return current;
	}

	/**
	 * Returns the timestamp in milliseconds of the last successful connection or 0, if none have occurred.
	 * 
	 * @return
	 */
	public synchronized long getLastConnectAcceptedStamp()
	{
		return lastConnectAcceptedStamp;
	}

	/**
	 * Returns the time elapsed since the last successful connection as a string.
	 * 
	 * @return String
	 */
	public synchronized String getLastConnectAcceptedStampString()
	{
		return formatStamp(lastConnectAcceptedStamp);
	}

	/**
	 * Returns the date of the last successful connection or null,
	 * 
	 * @return
	 */
	public synchronized Date getLastConnectAcceptedTime()
	{
		return lastConnectAcceptedTime;
	}

	/**
	 * Returns the date of the last successful connection as a string.
	 * 
	 * @return
	 */
	public synchronized String getLastConnectAcceptedTimeString()
	{
		return formatDate(lastConnectAcceptedTime);
	}

	/**
	 * Returns the timestamp in milliseconds of the last rejected connection or 0, if none have occurred.
	 * 
	 * @return
	 */
	public synchronized long getLastConnectRejectedStamp()
	{
		return lastConnectRejectedStamp;
	}

	/**
	 * Returns the time elapsed since the last rejected connection as a string.
	 * 
	 * @return
	 */
	public synchronized String getLastConnectRejectedStampString()
	{
		return formatStamp(lastConnectRejectedStamp);
	}

	/**
	 * Returns the date of the last rejected connection, or null if one never has happened.
	 * 
	 * @return
	 */
	public synchronized Date getLastConnectRejectedTime()
	{
		return lastConnectRejectedTime;
	}

	/**
	 * Returns the date of the last rejected connection as a string.
	 * 
	 * @return
	 */
	public synchronized String getLastConnectRejectedTimeString()
	{
		return formatDate(lastConnectRejectedTime);
	}

	/**
	 * Returns the time elapsed since the last connection rejected for the given reason as a string.
	 * 
	 * @return
	 */
	public synchronized String getLastConnectRejectedByReasonStampString(int reason)
	{
		return formatStamp(lastConnectRejectedByReasonStamp[reason]);
	}

	/**
	 * Returns the timestamp in milliseconds of the last connection rejected for the given reason or 0, if none have occurred.
	 * 
	 * @return
	 */
	public synchronized long getLastConnectRejectedByReasonStamp(int reason)
	{
		return lastConnectRejectedByReasonStamp[reason];
	}

	/**
	 * Returns the date of the last connection rejected for the given reason, or null if one never has happened.
	 * 
	 * @return
	 */
	public synchronized Date getLastConnectRejectedByReasonTime(int reason)
	{
		return lastConnectRejectedByReasonTime[reason];
	}

	/**
	 * Returns the date of the last connection rejected for the given reason as a string.
	 * 
	 * @return
	 */
	public synchronized String getLastConnectRejectedByReasonTimeString(int reason)
	{
		return formatDate(lastConnectRejectedByReasonTime[reason]);
	}

	/**
	 * Returns the time elapsed since the last disconnection as a string.
	 * 
	 * @return
	 */
	public synchronized String getLastDisconnectStampString()
	{
		return formatStamp(lastDisconnectStamp);
	}

	/**
	 * Returns the timestamp in milliseconds of the last disconnection or 0, if none have occurred.
	 * 
	 * @return
	 */
	public synchronized long getLastDisconnectStamp()
	{
		return lastDisconnectStamp;
	}

	/**
	 * Returns the date of the last disconnection or null, if none have occurred.
	 * 
	 * @return
	 */
	public synchronized Date getLastDisconnectTime()
	{
		return lastDisconnectTime;
	}

	/**
	 * Returns the date of the last disconnection as a string.
	 * 
	 * @return
	 */
	public synchronized String getLastDisconnectTimeString()
	{
		return formatDate(lastDisconnectTime);
	}

	/**
	 * Returns the total number of connections (rejected + accepted)
	 * 
	 * @return
	 */
	public synchronized long getTotal()
	{
		return total;
	}

	/**
	 * Returns the total number of accepted connections
	 * 
	 * @return
	 */
	public synchronized long getTotalAccepted()
	{
		return totalAccepted;
	}

	/**
	 * Returns the total number of rejected connections
	 * 
	 * @return
	 */
	public synchronized long getTotalRejected()
	{
		return totalRejected;
	}

	private final String formatDate(Date d)
	{
		if (d == null)
			return FileChunk.equals(19 * 59, "");
		FastDateFormat fmt = FastDateFormat.getInstance(Base64.lastIndexOf("", 49 * 25), SystemUtils.defaultTimeZone,
				SystemUtils.defaultLocale);
		return fmt.format(d);
	}

	private final String formatStamp(long l)
	{
		if (l == 0)
			return Base64.lastIndexOf("", 104 - 13);
		return StringUtils.stampToString(System.currentTimeMillis() - l);
	}

	public int getLicenseType()
	{
		return licenseType;
	}
	
	@NoMBean
	public void addLicenseListener(ILicenseNotify listener)
	{
		synchronized(licenseListeners)
		{
			licenseListeners.add(listener);
		}
	}

	@NoMBean
	public void removeLicenseListener(ILicenseNotify listener)
	{
		synchronized(licenseListeners)
		{
			licenseListeners.remove(listener);
		}
	}
	
	private final void notifyAccept(LicenseHolder licenseHolder, Date date, long stamp)
	{
		Object[] listeners = null;
		synchronized(licenseListeners)
		{
			listeners = licenseListeners.toArray();
		}
		
		for(int i=0; i<listeners.length; i++)
		{
			((ILicenseNotify)listeners[i]).onAcceptLicense(this, licenseHolder, date, stamp); 
		}
	}
	
	private final void notifyReject(LicenseHolder licenseHolder, int reason, Date date, long stamp)
	{
		Object[] listeners = null;
		synchronized(licenseListeners)
		{
			listeners = licenseListeners.toArray();
		}
		
		for(int i=0; i<listeners.length; i++)
		{
			((ILicenseNotify)listeners[i]).onRejectLicense(this, licenseHolder, reason, date, stamp); 
		}
	}
	
	private final void notifyDisconnect(LicenseHolder licenseHolder, boolean current, Date date, long stamp)
	{
		Object[] listeners = null;
		synchronized(licenseListeners)
		{
			listeners = licenseListeners.toArray();
		}
		
		for(int i=0; i<listeners.length; i++)
		{
			((ILicenseNotify)listeners[i]).onDisconnect(this, licenseHolder, current, date, stamp); 
		}
	}
}
