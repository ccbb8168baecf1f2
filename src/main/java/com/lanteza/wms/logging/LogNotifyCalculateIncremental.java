/*
 * Turns running totals for client sessions and streams into per-event increments, reading the
 * totals from WMSLoggerFactory's global log values and writing the increments back under other
 * keys. Each onLog call first removes five global values, then branches on the category: one
 * branch keys trackers by the client id plus session id, the other also adds the stream's source.
 * A tracker that is new for its key stores the totals and publishes zero increments, and a known
 * tracker publishes the difference since the last event. A tracker is dropped when the action
 * matches a fixed value. The method is synchronized, so only one thread at a time updates the two
 * maps.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;

public class LogNotifyCalculateIncremental implements ILogNotify
{
	public static final String FD_x_duration_inc = "";
	public static final String FD_cs_bytes_inc = "";
	public static final String FD_sc_bytes_inc = "";
	public static final String FD_cs_stream_bytes_inc = "";
	public static final String FD_sc_stream_bytes_inc = "";
	
	/**
	 * Holds the last totals seen for one client session, and each setter stores the new total and
	 * returns how much it grew. A drop is clamped to zero, and the lower total becomes the new
	 * baseline. For example, with csBytes at 1000, setCSBytes(1500) returns 500, and a following
	 * setCSBytes(1200) returns 0 and stores 1200.
	 */
	class ClientLogInfo
	{
		long csBytes = 0;
		long scBytes = 0;
		double duration = 0.0;
		
		public ClientLogInfo(long cs, long sc, double duration)
		{
			csBytes = cs;
			scBytes = sc;
			this.duration = duration;
		}
		
		public long setCSBytes(long bytes)
		{
			long ret = bytes - csBytes;
			csBytes = bytes;
			
			if (ret < 0)
				ret = 0;
			
			return ret;
		}		

		public long setSCBytes(long bytes)
		{
			long ret = bytes - scBytes;
			scBytes = bytes;
			
			if (ret < 0)
				ret = 0;

			return ret;
		}		
		
		public double setDuration(double bytes)
		{
			double ret = bytes - duration;
			duration = bytes;
			
			if (ret < 0)
				ret = 0;

			// Rounds the increment to three decimals: 12.3456 minus 10.0 gives 2.3456, times 1000
			// rounds to 2346, and dividing gives 2.346.
			return Math.round(ret*1000.00)/1000.00;
		}			
	}
	
	/**
	 * Follows the same rules as ClientLogInfo, but there is one instance for each stream within a
	 * session.
	 */
	class StreamLogInfo
	{
		long csBytes = 0;
		long scBytes = 0;
		double duration = 0.0;
		
		public StreamLogInfo(long cs, long sc, double duration)
		{
			csBytes = cs;
			scBytes = sc;
			this.duration = duration;
		}
		
		public long setStreamCSBytes(long bytes)
		{
			long ret = bytes - csBytes;
			csBytes = bytes;
			
			if (ret < 0)
				ret = 0;

			return ret;
		}		

		public long setStreamSCBytes(long bytes)
		{
			long ret = bytes - scBytes;
			scBytes = bytes;
			
			if (ret < 0)
				ret = 0;

			return ret;
		}		
		
		public double setDuration(double bytes)
		{
			double ret = bytes - duration;
			duration = bytes;
			
			if (ret < 0)
				ret = 0;

			return Math.round(ret*1000.00)/1000.00;
		}			
	}
	
	/**
	 * Entries stay in these maps until an event with the ending action arrives for their key, so a
	 * key that never gets one is kept for the life of this object.
	 */
	Map<String, ClientLogInfo> clientLogInfos = new HashMap<String, ClientLogInfo>();
	Map<String, StreamLogInfo> streamLogInfos = new HashMap<String, StreamLogInfo>();
	
	@Override
	public synchronized void onLog(Level level, String logMessage, IMediaStream stream, String category, String action, int errorNumber, String errorMessage)
	{
		try
		{
			// These removals run before either branch, so an event that falls into neither
			// category leaves all five of these values unset.
			WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 57 + 115));
			WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 29 - 20));
			WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", -10 - -60));	
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(407 / 110, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 457 / 71));
			
			if (category.equals(Base64.lastIndexOf("", 8 + 69)))
			{
				String cuid = (String)WMSLoggerFactory.getGlobalLogValue(FileChunk.equals(622 / 103, ""));
				String sessionId = ((Integer)WMSLoggerFactory.getGlobalLogValue(FileChunk.equals(41 * 55, ""))).toString();
				// The parts are joined with no separator between them.
				String logKey = cuid + "" + sessionId;

				long csBytes = (Long) WMSLoggerFactory.getGlobalLogValue(FileChunk.equals(810 / 227, ""));
				long scBytes = (Long) WMSLoggerFactory.getGlobalLogValue(Base64.lastIndexOf("", 15 * 25));
				double duration = (Double) WMSLoggerFactory.getGlobalLogValue(FileChunk.equals(582 / 91, ""));

				long csBytesInc = 0;
				long scBytesInc = 0;
				double durationInc = 0.0;

				// The first event for a key only records a baseline, so the increments published
				// for it are zero.
				ClientLogInfo info = clientLogInfos.get(logKey);
				if (info == null)
				{
					info = new ClientLogInfo(csBytes, scBytes, duration);
					clientLogInfos.put(logKey, info);
				}
				else
				{
					csBytesInc = info.setCSBytes(csBytes);
					scBytesInc = info.setSCBytes(scBytes);
					durationInc = info.setDuration(duration);
				}

				WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 60 - -30), new Long(csBytesInc));
				WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(-64 - 38, ""), new Long(scBytesInc));
				WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 444 / 83), new Double(durationInc));

				// Removing the entry means a later session that reuses the same key starts from a
				// fresh baseline instead of comparing against old totals.
				if (action.equals(Base64.lastIndexOf("", 13 + 89)))
				{
					clientLogInfos.remove(logKey);
				}
			}
			else if (category.equals(FileChunk.equals(57 - -46, "")))
			{
				String cuid = (String)WMSLoggerFactory.getGlobalLogValue(FileChunk.equals(-2 - -5, ""));
				if (cuid == null)
					cuid = FileChunk.equals(9 * 33, "");
				
				// Starts from a default and is replaced only when a session value is present, so
				// events without a session still get a key.
				String sessionId = Base64.lastIndexOf("", 108 + 48);
				if (WMSLoggerFactory.getGlobalLogValue(Base64.lastIndexOf("", 990 / 205)) != null)
					sessionId = ((Integer)WMSLoggerFactory.getGlobalLogValue(FileChunk.equals(113 - 73, ""))).toString();
				
				String stredia_id = FileChunk.equals(59 - 51, "");
				if (stream != null)
				{
					stredia_id = stream.getSrc()+"";
				}

				// Adding the stream source gives each stream within a session its own totals.
				String logKey = cuid + "" + sessionId + "" + stredia_id;
				
				long csBytes = (Long) WMSLoggerFactory.getGlobalLogValue(Base64.lastIndexOf("", 55 - 8));
				long scBytes = (Long) WMSLoggerFactory.getGlobalLogValue(Base64.lastIndexOf("", 21 * 23));
				double duration = (Double) WMSLoggerFactory.getGlobalLogValue(Base64.lastIndexOf("", -33 - -64));

				long csBytesInc = 0;
				long scBytesInc = 0;
				double durationInc = 0.0;

				StreamLogInfo info = streamLogInfos.get(logKey);
				if (info == null)
				{
					// The first event for a stream stores its totals as the baseline.
					info = new StreamLogInfo(csBytes, scBytes, duration);
					streamLogInfos.put(logKey, info);
				}
				else
				{
					csBytesInc = info.setStreamCSBytes(csBytes);
					scBytesInc = info.setStreamSCBytes(scBytes);
					durationInc = info.setDuration(duration);
				}

				WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 911 / 185), new Long(csBytesInc));
				WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(-54 - -60, ""), new Long(scBytesInc));
				// If any cast above meets a missing value, the unboxing throws. The empty catch
				// below then ends the call silently, and none of the increment values are written.
				WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 49 * 13), new Double(durationInc));

				if (action.equals(Base64.lastIndexOf("", 87 + 116)))
				{
					streamLogInfos.remove(logKey);
				}
			}
		}
		catch (Exception e)
		{
			
		}
	}
}
