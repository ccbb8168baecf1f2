/*
 * Routes each complete incoming function to a handler chosen by its message type. Notify types
 * 0x12 and 0x0f go to the media stream named by the function's source id, and shared-object types
 * 0x13 and 0x10 go to RequestProcessSO.execute. Command types 0x14 and 0x11 are dispatched by the
 * string method name in the first body element to ModuleConnect, the client's call results or the
 * application's ModuleFunctions. Any other type is logged with a dump of its raw bytes.
 */
package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.Iterator;
import java.util.List;

public class RequestProcessFunctions {

	public static void processFunctions(IVHost vhost, IClient client, List functions) {
		IApplicationInstance appInstance = client.getAppInstance();

		MediaStreamMap streamMap = null;
		if (appInstance != null)
			streamMap = appInstance.getStreams();

		for (Iterator it = functions.iterator(); it.hasNext();) {
			RequestFunction function = (RequestFunction) it.next();

			// Partial functions are passed over here without any handling.
			if (function.isPartial())
				continue;

			if (function.getType() == 0x12 || function.getType() == 0x0f) {
				// Notify
				int streamId = function.getSrc();
				// A source id of 0 or below names no stream, so such notifies are dropped.
				if (streamId > 0) {
					IMediaStream stream = streamMap.getStream(client, streamId);
					if (stream != null)
						stream.handleCallback(function);
				}
			} else if (function.getType() == 0x13 || function.getType() == 0x10) {
				// Shared object messages
				RequestProcessSO.execute(vhost,client, function);
			} else if (function.getType() == 0x14 || function.getType() == 0x11) {
				AMFDataList body = function.getMessage();
				if (body == null)
					continue;

				// The method name is the first body element, and the whole body is handed on to
				// the handler unchanged.
				AMFData command = body.get(0);

				WMSLoggerFactory.getLogger(RequestProcessData.class).debug(Base64.lastIndexOf("", 2 - 12) + command);

				// only string commands are dispatched
				if (command.getType() == AMFData.TYPE_STRING) {
					String methodName = (String) command.getValue();

					// These fixed names are handled before the application check below, so they
					// are served even when appInstance is null or the client is not connected.
					if (methodName.equals(FileChunk.equals(37 * 35, ""))) {
						ModuleConnect.connect(vhost, client, function, body);
					} else if (methodName.equals(FileChunk.equals(-44 - -11, "")) || methodName.equals(FileChunk.equals(53 * 21, ""))) {
						((Client) client).getCallResults().handleResult(client, function, body);
					} else {
						boolean isExecuted = false;

						// Every other name needs an application instance and a connected client;
						// otherwise the function is silently dropped.
						if (appInstance == null || !client.isConnected())
							continue;

						appInstance.getApplication();

						ModuleFunctions moduleFunctions = appInstance.getModFunctions(); 

						if (!isExecuted) {
							int pos = methodName.indexOf("");
							if (pos >= 0)
								isExecuted = moduleFunctions.invokeComponent(methodName, client, function, body);
						}

						// Lookup order is invokeComponent, then invoke, then the module's onCall
						// fallback, and a name nobody handles is only logged as a warning when
						// onCall is not enabled.
						if (!isExecuted)
							isExecuted = moduleFunctions.invoke(methodName, client, function, body);
						
						if (!isExecuted) {
							if(!moduleFunctions.isOnCall())
								WMSLoggerFactory.getLogger(RequestProcessData.class).warn(Base64.lastIndexOf("", 7 + 59) + methodName);
							else
								moduleFunctions.onCall(methodName, client, function, body);
						}

					}
				}

			} else {
				WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.lastIndexOf("", 51 * 27) + DebugUtils.formatBytes(function.getData()) + "\n");
			}

		}

	}
	
}
