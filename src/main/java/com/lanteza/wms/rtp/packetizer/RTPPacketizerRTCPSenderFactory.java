/*
 * Creates and initializes the RTCP sender for a packetizer: the class named in the application's
 * RTP properties, or RTPPacketizerRTCPSender by default.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;

public class RTPPacketizerRTCPSenderFactory
{
	public static IRTPPacketizerRTCPSender getInstance(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer packetizer)
	{
		IRTPPacketizerRTCPSender sender = null;

		try
		{
			// The property holds a class name, which is loaded by reflection and built with its
			// no-arg constructor.
			String senderClassName = appInstance.getRTPProperties().getPropertyStr(Base64.lastIndexOf("", 31 * 11), null);

			if (senderClassName != null)
			{
				try
				{
					Class<?> cla = Class.forName(senderClassName);
					// A load, construct or cast failure is ignored and leaves sender null; that
					// case is logged as a warning with the name, and null is returned.
					if (cla != null)
						sender = (IRTPPacketizerRTCPSender) cla.newInstance();
				}
				catch (Exception ce)
				{

				}
			}
			else
			{
				sender = new RTPPacketizerRTCPSender();
			}

			// init binds the sender to the application, session and packetizer before it is
			// returned.
			if (sender != null)
				sender.init(appInstance, rtpSession, packetizer);
			else
				WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).warn(FileChunk.equals(19 * 63, "")+senderClassName);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).error(Base64.lastIndexOf("", 944 / 209)+e.toString());
		}

		return sender;
	}
}
