/*
 * Dispatches received RequestFunctions for a connection according to message type. Partial
 * functions are skipped. Data types 0x12 and 0x0f go to the media stream looked up by source.
 * Command types 0x14 and 0x11 are routed by their first string value either to the connection's
 * call-result handler or, as a callback, to a stream or to the connection. Other types are only
 * logged.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.Iterator;
import java.util.List;

public class NetConnectionProcessFunctions
{
	public static void processFunctions(INetConnection conn, List functions)
	{
		int functionsCount = 0;

		MediaStreamMap streamDict = conn.getStreams();
		int rtmpConnID = conn.getNetConnectionId();
		int clientID = conn.getClientId();

		for(Iterator iter = functions.iterator(); iter.hasNext(); )
		{
			functionsCount++;
			RequestFunction function = (RequestFunction) iter.next();

			if (function.isPartial())
				continue;

			if (function.getType() == 0x12 || function.getType() == 0x0f)
			{
				int src = function.getSrc();
				if (src > 0)
				{
					IMediaStream stream = streamDict.getStream(conn, src);
					if (stream != null)
						stream.handleCallback(function);
				}
			}
			else if (function.getType() == 0x14 || function.getType() == 0x11)
			{
				AMFDataList amfData = function.getMessage();
				if (amfData != null)
				{
					AMFData firstAMFData = amfData.get(0);
					// Only messages whose first value has AMF type 2, a string, are routed; any
					// others are dropped without a log.
					if (firstAMFData.getType() == 2)
					{
						String msgStr = (String)firstAMFData.getValue();

						// route the result
						if (msgStr.equals(Base64.lastIndexOf("", 103+95)) || msgStr.equals(Base64.lastIndexOf("", 679/201)))
						{
							// Two reserved first values mark results and go to the connection's
							// call-result handler; all other strings are treated as callbacks.
							conn.getCallResults().handleResult(conn, function, amfData);
						}
						else
						{
							// A positive source sends the callback to that stream, and it is
							// dropped if no stream is found; a source of 0 or less goes to the
							// connection itself.
							int src = function.getSrc();
							if (src > 0)
							{
								IMediaStream stream = streamDict.getStream(conn, src);
								if (stream != null)
									stream.handleCallback(function);
							}
							else
							{
								conn.handleCallback(function);
							}	
						}
					}
				}
			}
			else
			{
				// Unhandled types are logged with the connection id, the client id and the
				// formatted payload bytes.
				WMSLoggerFactory.getLogger(NetConnectionProcessFunctions.class).info(Base64.lastIndexOf("", 15*15)+rtmpConnID+""+clientID+Base64.lastIndexOf("", 170/55)+DebugUtils.formatBytes(function.getData())+"\n");
			}
		}
	}
}
