/*
 * Creates a live stream transcoder for a publishing stream by loading the class named in the
 * transcoder item's base class and calling its no-argument constructor. The new instance is
 * announced to the stream's application instance, then initialised with the stream name,
 * transcoder name, application instance and item, and then announced again. Running these steps in
 * that order lets listeners see the transcoder both before and after init.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamTranscoderFactory
{
	public static ILiveStreamTranscoder createInstance(IMediaStream publishingStream,LiveStreamTranscoderItem liveStreamTranscoderItem)
	{
		ILiveStreamTranscoder transcoderInst = null;
		try
		{
			String streamName = publishingStream.getName();
			String transcoderName = liveStreamTranscoderItem.getName();
			String baseClass = liveStreamTranscoderItem.getBaseClass();
			
			IApplicationInstance appInst = publishingStream.getStreams().getAppInstance();

			// If the class cannot be found or does not implement ILiveStreamTranscoder, an
			// exception is thrown and control goes to the catch block.
			Class<?> cls = Class.forName(baseClass);

			if (cls != null)
			{
				transcoderInst = (ILiveStreamTranscoder) cls.newInstance();
				if (transcoderInst != null)
				{
					appInst.notifyLiveStreamTranscoderCreate(transcoderInst, publishingStream);
					transcoderInst.init(streamName, transcoderName, appInst,liveStreamTranscoderItem);
					appInst.notifyLiveStreamTranscoderInit(transcoderInst, publishingStream);
				}
				else
				{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.equals(-15 - 2, "") + baseClass);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(null).warn(FileChunk.equals(-37 - 41, "") + baseClass);
			}
		}
		catch (Exception e)
		{
			// A licensing failure gets its own message, with a token in it replaced by the
			// publishing stream's context string; any other exception is logged with its text.
			if (e instanceof LicensingException)
			{
				String licStr = RTMPRequestAdapter.fN(ModuleConnect.getN(171));
				String errmsg = licStr.replace(FileChunk.equals(110 - 72, ""), publishingStream.getContextStr());
				WMSLoggerFactory.getLogger(null).error(errmsg);
			}
			else
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.equals(59 * 47, "") + e.toString());
			}
		}
		
		// The result is null when loading or construction fails; if init or a notification throws,
		// the instance that was already built is still returned.
		return transcoderInst;
	}
}
