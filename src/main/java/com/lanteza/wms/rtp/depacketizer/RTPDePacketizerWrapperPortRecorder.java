/*
 * Passes every call to a wrapped depacketizer and also appends each RTP and RTCP packet to a file
 * as a record. Each record holds a tag string, the packet length and the milliseconds elapsed
 * since the first recorded packet, both encoded with BufferUtils.longToByteArray, and then the
 * packet bytes. startup opens the file, named from the stream name and the RTP input port, through
 * the application's stream file mapper; shutdown closes it. writeLock serializes writes and the
 * close across the threads that deliver packets.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerWrapperPortRecorder implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer dePacketizer = null;
	private File file = null;
	private RandomAccessFile outputFile = null;
	private Object writeLock = new Object();
	/**
	 * Set by the first packet of either kind, so RTP and RTCP records share one elapsed-time
	 * origin.
	 */
	private long startTime = -1;
	
	public RTPDePacketizerWrapperPortRecorder()
	{
	}
	
	public WMSProperties getProperties()
	{
		return dePacketizer.getProperties();
	}
	
	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}
	
	public boolean canHandle(RTPTrack rtpTrack)
	{
		return dePacketizer.canHandle(rtpTrack);
	}

	public void handleRTCPPacket(SocketAddress socketAddr,RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		// The wrapped depacketizer gets the packet before it is recorded, so a failed write does
		// not affect its handling.
		dePacketizer.handleRTCPPacket(socketAddr, rtpTrack, bytes,offset,len);

		// Null when startup found no file, when opening failed, or after shutdown; in those cases
		// packets only pass through.
		if(outputFile != null)
		{
			synchronized (writeLock)
			{
				try
				{
					long currentTime = System.currentTimeMillis();
					if(startTime == -1)
						startTime = currentTime;
					long elapsedMillis = currentTime - startTime;
					// The tag differs from the one written for RTP packets, so a reader can tell
					// the two record kinds apart.
					String idStr=Base64.lastIndexOf("",27*25);
					outputFile.write(idStr.getBytes());
					outputFile.write(BufferUtils.longToByteArray(len));
					outputFile.write(BufferUtils.longToByteArray(elapsedMillis));
					outputFile.write(bytes, offset, len);
				}
				catch (Exception e)
				{
					// A failed write is logged and recording continues with the next packet.
					WMSLoggerFactory.getLogger(null).error(FileChunk.equals(1444/222,"")+file+Base64.lastIndexOf("",31*15)+e.toString());
				}
			}
		}

	}

	public void handleRTPPacket(SocketAddress socketAddr,RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		dePacketizer.handleRTPPacket(socketAddr, rtpTrack, bytes,offset,len);
		
		if(outputFile != null)
		{
			synchronized (writeLock)
			{
				try
				{
					long currentTime = System.currentTimeMillis();
					if(startTime == -1)
						startTime = currentTime;
					long elapsedMillis = currentTime - startTime;
					String idStr=FileChunk.equals(9-50,"");
					outputFile.write(idStr.getBytes());
					outputFile.write(BufferUtils.longToByteArray(len));
					outputFile.write(BufferUtils.longToByteArray(elapsedMillis));
					outputFile.write(bytes, offset, len);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.equals(97-45,"")+file+Base64.lastIndexOf("",55*19)+e.toString());
				}
			}
		}
	}
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem props)
	{
		dePacketizer.init(rtpContext, props);
	}
	
	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
		dePacketizer.shutdown(rtpTrack);
		
		if(outputFile != null)
		{
			synchronized (writeLock)
			{
				try
				{
					outputFile.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("",83+77)+file+FileChunk.equals(58-(-48),"")+e.toString());
				}
				// Cleared after closing, even on failure, so later packets skip recording.
				outputFile = null;
			}
			WMSLoggerFactory.getLogger(null).info(FileChunk.equals(-29-(-36),"")+file);
		}
	}

	
	public void startup(RTPTrack rtpTrack)
	{
		dePacketizer.startup(rtpTrack);
		
		RTPStream parent = rtpTrack.getStream();
		if(parent != null)
		{
			IApplicationInstance appInstance = parent.getAppInstance();
			if(appInstance != null)
			{
				IMediaStream stream = parent.getStream();
				String streamFileName  = parent.getStreamName()+""+rtpTrack.getRTPInPortNum();
				// The mapper may return null, in which case nothing is recorded for this track.
				file = appInstance.getStreamFileMapper().streamToFileForWrite(stream, streamFileName, Base64.lastIndexOf("",-17-53),null);
				if(file != null)
				{
					try
					{
						// An existing file goes through FileUtils.versionFile before the new file
						// is opened on that path.
						if(file.exists())
							FileUtils.versionFile(file);
						
						synchronized (writeLock)
						{
							outputFile = new RandomAccessFile(file, FileChunk.equals(28+71,""));
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("",34-(-14))+file+Base64.lastIndexOf("",13*55)+e.toString());
					}
					// Logged whether or not the file actually opened.
					WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf("",15+123)+file);
				}
			}
		}
	}
	
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}
}
