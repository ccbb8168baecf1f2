/*
 * Lets a reader take separate I/O performance counters for client traffic and for stream traffic.
 */
package com.lanteza.io;

import com.lanteza.util.IOPerformanceCounter;

public interface ITrackRandomAccessReaderPerformance
{
	public void setClientIOTracker(IOPerformanceCounter clientIOPerformanceCounter);
	public void setStreamIOTracker(IOPerformanceCounter streamIOPerformanceCounter);
}
