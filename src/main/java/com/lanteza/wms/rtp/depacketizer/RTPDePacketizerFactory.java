/*
 * Builds a ready-to-use de-packetizer from an item's configuration. Properties are gathered from
 * the item and then from the application instance's RTP properties, in that order. An optional
 * wrapper class named in those properties can be placed around the de-packetizer. The object
 * returned has had setProperties and init called on it. The result is null when the class cannot
 * be loaded or created, or when any other exception occurs.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.server.LicensingException;

public class RTPDePacketizerFactory
{
	/**
	 * Shortcut with no application instance, so only the item's own properties are used.
	 */
	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		return createInstance(rtpContext, rtpDePacketizerItem, null);
	}

	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem, IApplicationInstance appInstance)
	{
		IRTPDePacketizer iRTPDeFormatter = null;

		try
		{
			WMSProperties props = new WMSProperties();

			if (rtpDePacketizerItem != null)
			{
				props.putAll(rtpDePacketizerItem.getProperties());
			}

			if (appInstance != null)
			{
				WMSProperties appProperties = appInstance.getRTPProperties();
				props.putAll(appProperties);
			}


			IRTPDePacketizerWrapper deFormatterWrapper = null;
			
			String rtpDeFormatterWrapperClassName = props.getPropertyStr(Base64.lastIndexOf("", 114 + 92));
			if (rtpDeFormatterWrapperClassName != null)
			{
				try
				{
					// A wrapper that fails to load is logged and skipped, so creation goes on with
					// the plain de-packetizer.
					deFormatterWrapper = (IRTPDePacketizerWrapper) Class.forName(rtpDeFormatterWrapperClassName).newInstance();
				} catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.lastIndexOf("", 69 + 54) + rtpDeFormatterWrapperClassName + FileChunk.equals(38 + 126, "") + e.toString());
					e.printStackTrace();
					deFormatterWrapper = null;
				}
			}
			
			// A null item gets here without a class name and throws; the outer catch logs it and
			// null is returned.
			String rtpDePacketizerClassName = rtpDePacketizerItem.getBaseClass();

			try
			{
				Class cls = Class.forName(rtpDePacketizerClassName);
				if (cls == null)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.lastIndexOf("", 120 - 11) + rtpDeFormatterWrapperClassName + "");
				}
				else
				{
					iRTPDeFormatter = (IRTPDePacketizer) cls.newInstance();
				}
			}
			catch (Exception e)
			{
				// A LicensingException leaves the result null without logging.
				if (!(e instanceof LicensingException))
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.lastIndexOf("", 12 + 56) + rtpDePacketizerClassName + Base64.lastIndexOf("", 782 / 191) + e.toString());
					e.printStackTrace();
				}
			}

			if (iRTPDeFormatter != null)
			{
				if (deFormatterWrapper != null)
				{
					deFormatterWrapper.setDePacketizer(iRTPDeFormatter);
					// From here on the wrapper is the object that receives the properties, the
					// init call and the return.
					iRTPDeFormatter = deFormatterWrapper;
				}

				iRTPDeFormatter.setProperties(props);
				iRTPDeFormatter.init(rtpContext, rtpDePacketizerItem);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(FileChunk.equals(41 * 33, "") + e.toString());
			e.printStackTrace();
		}

		return iRTPDeFormatter;
	}
}
