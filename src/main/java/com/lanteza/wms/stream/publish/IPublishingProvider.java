/*
 * Operations a publishing source supports: play into a publisher, seek, close, and set its
 * duration, real-time start and metadata sending.
 */
package com.lanteza.wms.stream.publish;

public interface IPublishingProvider
{
	public boolean play(Publisher publisher);
	public boolean seek(long timecode);
	public void close();
	public void setDuration(long duration);
	public void setRealTimeStartTime(long realTimeStartTime);
	public void setSendOnMetadata(boolean sendOnMetadata);
}
