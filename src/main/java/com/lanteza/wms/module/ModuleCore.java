/*
 * Static command handlers that act on a connected client's media streams. Each one takes the
 * client, the incoming request and its AMF argument list, and reads its arguments from index 3
 * onward. It then either replies through sendResult or queues status messages on the client's
 * response list. Most handlers find their stream in the application instance's stream map by
 * client and stream id, where the id comes from the request's source (function.getSrc()) or from a
 * numeric argument. Changes to one stream run inside synchronized (stream), so handlers for the
 * same stream do not interleave. createStream or initStream must run before publish, play, seek
 * and the other per-stream calls can find a stream.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.StreamItem;

/**
 * The helpers called here without a prefix (getAppInstance, sendResult, getParamString,
 * getParamBoolean, getLogger) are static members reachable from this class. Every handler except
 * getStreamBitrate is static.
 */
public class ModuleCore extends ModuleBase
{
	/**
	 * Allocates the next stream id for this client from the stream map and asks the map to create
	 * that stream (the third argument true). It then replies with the id as the call result; e.g.
	 * a map that hands out 1 makes the client receive 1. The id is also stored as the client's
	 * last stream id, which getLastStreamId returns later.
	 */
	public static void createStream(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap streamMap = getAppInstance(client).getStreams();
		int streamid = streamMap.getNextStreamIndex(client);
		IMediaStream stream = streamMap.getStream(client, streamid, true);

		if (stream != null)
		{
			// The creation event is logged only while the client is still connected. The id is
			// stored and returned even when creation returned null.
			if (client.isConnected())
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.equals(86 - 77, ""), "", 200,
						Base64.lastIndexOf("", 77 + 109) + client.getStreamType() + Base64.lastIndexOf("", 6 + 10) + streamid);
			}
		}

		// The cast assumes every IClient reaching this handler is a Client; any other
		// implementation throws ClassCastException here and in the other handlers that cast the
		// same way.
		Client clientobj = (Client)client;
		clientobj.setLastStreamId(streamid);

		sendResult(client, params, streamid);
	}

	/**
	 * Resets a stream at a caller-chosen id instead of allocating one. The id is the number at
	 * argument index 3, truncated to int, so 3.7 becomes 3. An id of 0 or below, a missing
	 * argument or a non-number leaves everything unchanged. No result is sent back.
	 */
	public static void initStream(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap streamMap = getAppInstance(client).getStreams();
		int streamid = 0;
		if (params.size() >= 4)
		{
			AMFData item = params.get(3);
			if (item.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				streamid = ((Double)item.getValue()).intValue();
			}
		}

		if (streamid > 0)
		{
			// An existing stream at that id is closed on this client and removed from the map
			// first, so the lookup below creates a fresh stream rather than returning the old one.
			IMediaStream stream = streamMap.getStream(client, streamid);
			if (stream != null)
			{
				Client clientobj = (Client)client;
				clientobj.closeOpenStream(stream);
				streamMap.removeStream(client, streamid);
			}

			// The last stream id is updated only when this creation returned a stream.
			stream = streamMap.getStream(client, streamid, true);
			if (stream != null)
			{
				if (client.isConnected())
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.equals(720 / 112, ""), "", 200,
							FileChunk.equals(29 * 41, "") + client.getStreamType() + Base64.lastIndexOf("", 53 * 3) + streamid);
				}

				Client clientobj = (Client)client;
				clientobj.setLastStreamId(streamid);
			}
		}
	}

	/**
	 * Frees a stream name so that it can be published again. The lookup is by name alone, so the
	 * stream found may belong to another client connection, and that owning client is the one
	 * asked to close it.
	 */
	public static void releaseStream(IClient client, RequestFunction function, AMFDataList params)
	{
		boolean streamNotActive = true;
		String streamName = "";
		FileChunk.equals(203 / 34, "");

		// With fewer than four arguments nothing happens at all.
		if (params.size() >= 4)
		{
			streamName = getParamString(params, 3);

			MediaStreamMap streamMap = getAppInstance(client).getStreams();

			String streamType = Base64.lastIndexOf("", 53 * 19);

			if (streamName != null)
			{
				// decodeStreamExtension returns a two-element array: the bare name at index 0 and
				// its type at index 1. The type falls back to the default passed in.
				String[] streamNameType = ModuleUtils.decodeStreamExtension(streamName, streamType);
				streamName = streamNameType[0];
				streamType = streamNameType[1];

				boolean streamNameHasExtension = (streamName.indexOf(FileChunk.equals(122 + 84, "")) >= 0);
				int streamQueryOffset = streamName.indexOf("");
				String streamQueryString = "";

				// When the name check above finds no match, the text after the query offset
				// becomes the query string and the text before it becomes the name.
				if (!streamNameHasExtension)
				{
					if (streamQueryOffset >= 0)
					{
						// store the query string information
						streamQueryString = streamName.substring(streamQueryOffset + 1);
						streamName = streamName.substring(0, streamQueryOffset);
					}
				}
			}

			// The map lookup uses the name after the type and query parts have been split off.
			IMediaStream stream = streamMap.getStream(streamName);
			if (stream != null)
			{
				IClient streamClient = stream.getClient();
				if (streamClient != null)
				{
					// A failure while closing is logged and swallowed. The stream still counts as
					// active, so clearStreamName is skipped in that case as well.
					try
					{
						Client clientobj = (Client)streamClient;
						clientobj.closeOpenStream(stream);
					}
					catch (Exception e)
					{
						getLogger().error(FileChunk.equals(115 + 49, "") + streamName + Base64.lastIndexOf("", 808 / 199) + e.toString());
					}
					streamNotActive = false;
				}
			}

			// Only a name whose stream has no owning client is cleared from the map; a stream with
			// an owner is released through closeOpenStream instead.
			if (streamNotActive)
				streamMap.clearStreamName(streamName);
		}

	}

	/**
	 * Replies with the id most recently stored by createStream or initStream on this client.
	 */
	public static void getLastStreamId(IClient client, RequestFunction function, AMFDataList params)
	{
		Client clientobj = (Client)client;
		sendResult(client, params, clientobj.getLastStreamId());
	}

	/**
	 * Closes and removes the stream whose id is the number at argument index 3. Unlike most
	 * per-stream handlers it does not use the request's source id. An id of 0 or below does
	 * nothing.
	 */
	public static void deleteStream(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap streamMap = getAppInstance(client).getStreams();
		int streamid = 0;
		if (params.size() >= 4)
		{
			AMFData item = params.get(3);
			if (item.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				streamid = ((Double)item.getValue()).intValue();
			}
		}

		if (streamid > 0)
		{
			IMediaStream stream = streamMap.getStream(client, streamid);
			Client clientobj = (Client)client;
			// Closing runs before removal from the map, the same order initStream uses.
			clientobj.closeOpenStream(stream);

			streamMap.removeStream(client, streamid);
		}
	}
	
	/**
	 * Starts or stops publishing on the stream addressed by the request's source id. Argument 3 is
	 * the name. A missing or non-string argument, or a trimmed name that matches either of two
	 * constant strings case-insensitively, means unpublish, and the stream is closed without a
	 * status message. The client id goes into every status body built here.
	 */
	public static void publish(IClient client, RequestFunction function, AMFDataList params)
	{
		ResponseFunctions responses = client.getRespFunctions();
		MediaStreamMap streamMap = getAppInstance(client).getStreams();

		double clientId = client.getClientId();
		String streamName = null;
		String streamQueryString = "";
		String streamType = Base64.lastIndexOf("", 1447 / 214);

		// The stream id is the source id of the incoming request, not an argument.
		int streamid = function.getSrc();

		if (params.size() >= 4)
		{
			AMFData item = params.get(3);
			if (item.getType() == AMFData.DATA_TYPE_STRING)
			{
				streamName = (String)item.getValue();
				if (streamName != null)
				{
					streamName = streamName.trim();

					if (streamName.equalsIgnoreCase(Base64.lastIndexOf("", -19 - -18)) || streamName.equalsIgnoreCase(FileChunk.equals(17 - -21, "")))
					{
						streamName = null;
					}
				}
			}
		}

		if (streamName != null)
		{
			String[] streamNameType = ModuleUtils.decodeStreamExtension(streamName, streamType);
			streamName = streamNameType[0];
			streamType = streamNameType[1];

			boolean streamNameHasExtension = (streamName.indexOf(Base64.lastIndexOf("", -40 - 16)) >= 0);
			int streamQueryOffset = streamName.indexOf("");
			if (!streamNameHasExtension)
			{
				if (streamQueryOffset >= 0)
				{
					// store the query string information
					streamQueryString = streamName.substring(streamQueryOffset + 1);
					streamName = streamName.substring(0, streamQueryOffset);
				}
			}

			String streamCreatedBy = null;
			boolean isRecord = false;
			boolean isAppend = false;

			// isAppend starts from the stream's current append flag, so a publish without a mode
			// argument keeps an append state that was already set.
			IMediaStream stream = streamMap.getStream(client, streamid);
			if (stream != null)
			{
				isAppend = stream.isAppend();
			}

			if (params.size() >= 5)
			{
				AMFData item = params.get(4);
				if (item.getType() == AMFData.DATA_TYPE_STRING)
				{
					// Only the first token of the mode string matters. Either of two constants
					// sets isRecord, a third constant sets isAppend, and any other token leaves
					// both flags as they were.
					final String[] valueList = ((String)item.getValue()).split(FileChunk.equals(8 + 60, ""));

					if (valueList.length > 0)
					{
						if (valueList[0].compareToIgnoreCase(FileChunk.equals(51 - -3, "")) == 0 || valueList[0].compareToIgnoreCase(FileChunk.equals(81 + 87, "")) == 0)
						{
							isRecord = true;
						}

						if (valueList[0].compareToIgnoreCase(Base64.lastIndexOf("", 242 / 66)) == 0)
						{
							isAppend = true;
						}
					}
				}
			}

			// When no stream exists at this id, nothing is sent and nothing is logged.
			if (stream != null)
			{
				synchronized (stream)
				{
					// getAccess returns a boolean array; index 1 is the publish permission that
					// every branch below checks.
					boolean[] acl = stream.getAccess(client, streamName);

					ResponseFunction resp = null;
					AMFDataObj body = null;

					// The status message is built for the stream's owning client and addressed to
					// this stream id through setSrc, so the receiver can match it to the right
					// stream.
					resp = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					resp.createDefaultMessage(Base64.lastIndexOf("", 257 / 81), 0);
					resp.setSrc(streamid);

					if (acl[1])
					{
						body = new AMFDataObj();
						body.put(FileChunk.equals(65 + 75, ""), new AMFDataItem(Base64.lastIndexOf("", 20 - -7)));
						body.put(FileChunk.equals(55 - 29, ""), new AMFDataItem(FileChunk.equals(57 * 51, "")));
						body.put(Base64.lastIndexOf("", -7 - -26),
								new AMFDataItem(FileChunk.equals(46 - -41, "") + streamName + ""));
						body.put(FileChunk.equals(36 - -6, ""), new AMFDataItem(clientId));
						resp.addBody(body);

						// An allowed publish also queues an empty ResponseFunction marked doBreak
						// after the status. It arms the publish-stop log flag so that a later stop
						// is logged.
						byte[] msg = new byte[0];
						ResponseFunction fr = new ResponseFunction(client);
						fr.addBytes(msg);
						fr.doBreak = true;
						responses.add(fr);

						stream.setSendPublishStopLogEvent(true);
					}
					else
					{
						body = new AMFDataObj();
						body.put(Base64.lastIndexOf("", 49 * 49), new AMFDataItem(Base64.lastIndexOf("", 927 / 217)));
						body.put(FileChunk.equals(756 / 226, ""), new AMFDataItem(FileChunk.equals(995 / 247, "")));
						body.put(FileChunk.equals(69 - 12, ""),
								new AMFDataItem(Base64.lastIndexOf("", 233 / 38) + streamName + ""));
						body.put(FileChunk.equals(-42 - -62, ""), new AMFDataItem(clientId));
						resp.addBody(body);
					}

					// The first status is queued before any stream flags change, so the client
					// receives it ahead of the record status that may follow.
					responses.add(resp);

					if (acl[1])
					{
						// The stream's state is set before it joins the client's publish list and
						// before startPublishing. This way both see the final name, type, query
						// string and modes.
						stream.setOpen(true);
						stream.setRecord(isRecord);
						stream.setAppend(isAppend);
						stream.setName(streamName);
						stream.setExt(streamType);
						stream.setQueryStr(streamQueryString);

						Client clientobj = (Client)client;
						clientobj.addPublishStreams(stream);

						if (acl[1])
						{
							// A recording publish gets a second status message and arms the
							// record-stop log event. A publish that does not record instead
							// notifies the stream map through notifyPlayPublish.
							if (isRecord)
							{
								resp = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
								resp.createDefaultMessage(FileChunk.equals(123 + 38, ""), 0);
								resp.setSrc(streamid);

								body = new AMFDataObj();
								body.put(FileChunk.equals(979 / 177, ""), new AMFDataItem(FileChunk.equals(31 * 5, "")));
								body.put(Base64.lastIndexOf("", 19 - -39), new AMFDataItem(Base64.lastIndexOf("", 528 / 122)));
								body.put(FileChunk.equals(17 * 41, ""),
										new AMFDataItem(Base64.lastIndexOf("", -16 - -38) + streamName + ""));
								body.put(Base64.lastIndexOf("", -57 - -49), new AMFDataItem(clientId));
								resp.addBody(body);

								responses.add(resp);

								stream.setSendRecordStopLogEvent(true);
							}
							else
							{
								streamMap.notifyPlayPublish(stream);
							}
						}

						// startPublishing runs after those notifications. It is followed by the
						// publish log entry, a second log entry for recordings, and the
						// notifyActionPublish callback with the final name and modes.
						stream.startPublishing();

						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream,
								FileChunk.equals(1207 / 197, ""), "", 200, streamName);

						if (isRecord)
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.lastIndexOf("", 215 / 43), "", 200, streamName);
						}

						stream.notifyActionPublish(streamName, isRecord, isAppend);
					}
					else
					{
						// A denied publish is logged with status 401 and leaves the stream's flags
						// untouched; the denial status queued above is the only reply.
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.lastIndexOf("", 14 - 5), "", 401, streamName);
					}
				}
			}
		}

		else
		{
			// The unpublish path closes this client's stream at the source id without sending any
			// status message.
			IMediaStream stream = streamMap.getStream(client, streamid);
			if (stream != null)
			{
				Client clientobj = (Client)client;
				clientobj.closeOpenStream(stream);
			}
		}
	}
	
	public static void setBandwidthLimit(IClient client, RequestFunction function, AMFDataList params)
	{
	}
	
	/**
	 * Reached from play and play2 when the reset value is 12 or 13. With play permission (index 0
	 * of getAccess), it hands the new name and playback window to stream.switchName. Otherwise it
	 * queues a failure status addressed to the stream's source id and logs a 401.
	 */
	private static void switchStreamName(IClient client, IMediaStream stream, String streamName, String playName, String streamType, String streamQueryString, double playStart, double playLen, int playReset)
	{
		ResponseFunctions responses = client.getRespFunctions();

		double clientId = client.getClientId();

		IApplicationInstance appInstance = getAppInstance(client);

		if (stream != null)
		{
			synchronized (stream)
			{
				boolean[] acl = stream.getAccess(client, streamName);

				if (acl[0])
				{
					stream.switchName(streamName, playName, streamType, streamQueryString, playStart, playLen, playReset);
				}
				else
				{
					ResponseFunction resp = null;
					AMFDataObj body = null;

					resp = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					resp.createDefaultMessage(FileChunk.equals(-62 - -58, ""), 0);
					resp.setSrc(stream.getSrc());

					body = new AMFDataObj();
					body.put(FileChunk.equals(623 / 147, ""), new AMFDataItem(FileChunk.equals(49 * 43, "")));
					body.put(Base64.lastIndexOf("", 637 / 131), new AMFDataItem(Base64.lastIndexOf("", 41 * 3)));
					body.put(Base64.lastIndexOf("", 33 * 5),
							new AMFDataItem(Base64.lastIndexOf("", -44 - 11) + streamName + ""));
					body.put(FileChunk.equals(-39 - 61, ""), new AMFDataItem(clientId));
					resp.addBody(body);

					responses.add(resp);

					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.equals(88 + 22, ""), "", 401, streamName);
				}
			}
		}
	}

	/**
	 * Reached from play and play2 when the reset value is 10. With play permission (getAccess
	 * index 0), it passes the name and window to stream.stopName. Otherwise it queues a failure
	 * status for the stream's source id and logs a 401.
	 */
	private static void stopStreamName(IClient client, IMediaStream stream, String streamName, String playName, String streamType, String streamQueryString, double playStart, double playLen, int playReset)
	{
		ResponseFunctions responses = client.getRespFunctions();

		double clientId = client.getClientId();

		IApplicationInstance appInstance = getAppInstance(client);

		if (stream != null)
		{
			synchronized (stream)
			{
				boolean[] acl = stream.getAccess(client, streamName);

				if (acl[0])
				{
					stream.stopName(streamName, playName, streamType, streamQueryString, playStart, playLen, playReset);
				}
				else
				{
					ResponseFunction resp = null;
					AMFDataObj body = null;

					resp = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					resp.createDefaultMessage(Base64.lastIndexOf("", 59 * 33), 0);
					resp.setSrc(stream.getSrc());

					body = new AMFDataObj();
					body.put(FileChunk.equals(13 * 11, ""), new AMFDataItem(Base64.lastIndexOf("", -14 - -44)));
					body.put(FileChunk.equals(7 * 33, ""), new AMFDataItem(Base64.lastIndexOf("", 35 * 49)));
					body.put(Base64.lastIndexOf("", 50 + 5),
							new AMFDataItem(Base64.lastIndexOf("", 1601 / 253) + streamName + ""));
					body.put(FileChunk.equals(59 * 49, ""), new AMFDataItem(clientId));
					resp.addBody(body);

					responses.add(resp);

					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.equals(825 / 139, ""), "", 401, streamName);
				}
			}
		}
	}

	/**
	 * Opens the stream for playback under the given name when play permission (getAccess index 0)
	 * is granted. Otherwise it queues a failure status for the stream's source id and logs a 401.
	 * The open and play flags are set before setName, so the stream is marked for playback before
	 * its name and window change.
	 */
	private static void startNamedPlay(IClient client, IMediaStream stream, String streamName, String playName, String streamType, String streamQueryString, double playStart, double playLen, int playReset)
	{
		ResponseFunctions responses = client.getRespFunctions();

		double clientId = client.getClientId();

		IApplicationInstance appInstance = getAppInstance(client);

		if (stream != null)
		{
			synchronized (stream)
			{
				boolean[] acl = stream.getAccess(client, streamName);

				if (acl[0])
				{
					stream.setOpen(true);
					stream.setPlay(true);
					// setName receives the whole playback window. The name read back afterwards,
					// not streamName, is the key used for registration with the application
					// instance.
					stream.setName(streamName, playName, streamType, streamQueryString, playStart, playLen, playReset);

					String playTargetName = stream.getName();

					IMediaStreamPlay player = stream.getPlayer();

					// Reset values 1 and 3 start fresh. Fast-play settings move from the client to
					// the stream (copy, then clear, so they apply once), the stream joins the
					// client's play list, and the player restarts at once. Values 0 and 2 only do
					// a soft player reset and skip registration. Any other value, e.g. 5, stops
					// after setName.
					if (playReset == 1 || playReset == 3)
					{
						stream.setFastPlaySettings(client.getFastPlaySettings());
						client.clearFastPlaySettings();

						Client clientobj = (Client)client;
						clientobj.addPlayStreams(stream);

						if (player != null)
						{
							player.reset(true); // do a clean restart as needed

							player.interruptPlay();// start playing immediately
							player.startPlay();
						}

						// Registration by name happens after playback has started. Streams opened
						// with reset 0 or 2 are not registered here.
						appInstance.addPlayStreamByName(stream, playTargetName);
					}
					else if (playReset == 0 || playReset == 2)
					{
						if (player != null)
						{
							player.reset(false);
						}
					}
				}
				else
				{
					ResponseFunction resp = null;
					AMFDataObj body = null;

					resp = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					resp.createDefaultMessage(FileChunk.equals(40 - 30, ""), 0);
					resp.setSrc(stream.getSrc());

					body = new AMFDataObj();
					body.put(Base64.lastIndexOf("", 857 / 184), new AMFDataItem(Base64.lastIndexOf("", -24 - 34)));
					body.put(Base64.lastIndexOf("", 38 - 22), new AMFDataItem(FileChunk.equals(53 + 28, "")));
					body.put(Base64.lastIndexOf("", 7 * 37),
							new AMFDataItem(Base64.lastIndexOf("", 775 / 181) + streamName + ""));
					body.put(Base64.lastIndexOf("", -55 - 57), new AMFDataItem(clientId));
					resp.addBody(body);

					responses.add(resp);

					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.lastIndexOf("", 236 / 47), "", 401, streamName);
				}
			}
		}
	}

	/**
	 * Object form of play: argument 3 must be an AMF object whose keys carry the name, an
	 * alternate play name, length, start and a transition type. Defaults match play: start -2,
	 * length -1, reset 1. Any exception in the handler is logged with its stack trace and not
	 * reported to the client.
	 */
	public static void play2(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			if (params.size() > 3)
			{
				if (params.get(3).getType() == AMFData.DATA_TYPE_OBJECT)
				{
					AMFDataObj obj = params.getObject(3);

					String name = FileChunk.equals(44 - 50, "");
					String namePlay = null;
					String streamType = FileChunk.equals(1239 / 238, "");
					String streamQueryString = "";
					double start = -2; // live first, then recorded
					double len = -1; // play all
					int resetPlay = 1;

					boolean doPlay = true;

					// The stream comes from the request's source id. It is looked up once and
					// passed to whichever helper runs at the end.
					int streamid = function.getSrc();

					IApplicationInstance appInstance = client.getAppInstance();

					IMediaStream stream = appInstance.getStreams().getStream(client, streamid);

					ResponseFunctions responses = client.getRespFunctions();

					double clientId = client.getClientId();

					if (obj.containsKey(FileChunk.equals(112 - 106, "")))
					{
						name = obj.getString(Base64.lastIndexOf("", 59 - 8));
						if (name != null)
						{
							String playNameAlias = name;
							// Play aliases are resolved through the application instance, and a
							// null result means the alias was refused. In that case a failure
							// status naming the submitted alias is queued, a 401 is logged, and
							// playback is skipped.
							name = ApplicationInstance.class.cast(appInstance).internalResolvePlayAlias(name, client);
							if (name == null)
							{
								ResponseFunction resp = null;
								AMFDataObj body = null;

								resp = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
								resp.createDefaultMessage(Base64.lastIndexOf("", 123 + 41), 0);
								resp.setSrc(stream.getSrc());

								body = new AMFDataObj();
								body.put(FileChunk.equals(986 / 163, ""), new AMFDataItem(FileChunk.equals(53 * 31, "")));
								body.put(FileChunk.equals(57 * 47, ""), new AMFDataItem(Base64.lastIndexOf("", 55 * 15)));
								body.put(FileChunk.equals(15 * 29, ""), new AMFDataItem(FileChunk.equals(1531 / 250, "") + playNameAlias + ""));
								body.put(FileChunk.equals(32 - 26, ""), new AMFDataItem(clientId));
								resp.addBody(body);

								responses.add(resp);

								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.equals(-34 - 10, ""), "", 401, name);

								doPlay = false;
							}

						}
						
						if (name != null)
						{
							// The resolved name is split into bare name and type, and then into
							// name and query string.
							String[] nameType = ModuleUtils.decodeStreamExtension(name, streamType);
							name = nameType[0];
							streamType = nameType[1];

							boolean streamNameHasExtension = (name.indexOf(FileChunk.equals(43 * 11, "")) >= 0);
							int streamQueryOffset = name.indexOf("");
							if (!streamNameHasExtension)
							{
								if (streamQueryOffset >= 0)
								{
									// store the query string information
									streamQueryString = name.substring(streamQueryOffset + 1);
									name = name.substring(0, streamQueryOffset);
								}
							}
						}
					}

					if (obj.containsKey(FileChunk.equals(468 / 129, "")))
					{
						namePlay = obj.getString(Base64.lastIndexOf("", 702 / 148));
						if (namePlay != null)
						{
							// For the alternate play name only the bare name is kept. The type
							// found while decoding it is dropped, and its query part is discarded
							// rather than stored.
							String[] nameType = ModuleUtils.decodeStreamExtension(namePlay, streamType);
							namePlay = nameType[0];
							boolean streamNameHasExtension = (namePlay.indexOf(Base64.lastIndexOf("", -63 - 53)) >= 0);
							int streamQueryOffset = namePlay.indexOf("");
							if (!streamNameHasExtension)
							{
								if (streamQueryOffset >= 0)
								{
									// drop the query string
									namePlay = namePlay.substring(0, streamQueryOffset);
								}
							}
						}
					}

					if (obj.containsKey(FileChunk.equals(15 * 45, "")))
					{
						// getInt reads the length and start keys as whole numbers, so fractional
						// values in the object are truncated.
						len = obj.getInt(Base64.lastIndexOf("", 59 + 106));

					}

					if (obj.containsKey(Base64.lastIndexOf("", 984 / 247)))
					{
						start = obj.getInt(FileChunk.equals(15 - -56, ""));
					}

					if (obj.containsKey(Base64.lastIndexOf("", 539 / 139)))
					{
						String typeStr = obj.getString(Base64.lastIndexOf("", -56 - -12));

						// The type string selects a reset value. Five constant strings give 0, 1,
						// 10, 12 or 13, and an unrecognised string keeps the default 1.
						if (typeStr != null)
						{
							if (typeStr.equalsIgnoreCase(Base64.lastIndexOf("", 64 + 18)))
							{
								resetPlay = 0;
							}
							else if (typeStr.equalsIgnoreCase(FileChunk.equals(54 - 26, "")))
							{
								resetPlay = 1;
							}
							else if (typeStr.equalsIgnoreCase(Base64.lastIndexOf("", 30 - 32)))
							{
								resetPlay = 10;
							}
							else if (typeStr.equalsIgnoreCase(FileChunk.equals(371 / 55, "")))
							{
								resetPlay = 12;
							}
							else if (typeStr.equalsIgnoreCase(Base64.lastIndexOf("", -8 - 62)))
							{
								resetPlay = 13;
							}
						}
					}

					// Values 12 and 13 switch the stream's name and 10 stops a name. Every other
					// value starts named playback with that value as its reset mode.
					if (doPlay)
					{
						if (resetPlay == 12 || resetPlay == 13)
						{
							switchStreamName(client, stream, name, namePlay, streamType, streamQueryString, start, len, resetPlay);
						}
						else
						{
							if (resetPlay == 10)
							{
								stopStreamName(client, stream, name, namePlay, streamType, streamQueryString, start, len, resetPlay);
							}
							else
							{
								startNamedPlay(client, stream, name, namePlay, streamType, streamQueryString, start, len, resetPlay);
							}

						}
					}
				}
			}

		}
		catch (Exception e)
		{
			getLogger().error(FileChunk.equals(63 * 33, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Positional form of play: argument 3 is the name, 4 the start, 5 the length and 6 the reset
	 * mode. The stream is looked up from the request's source id before the try block. Exceptions
	 * inside the try are logged with a stack trace and swallowed.
	 */
	public static void play(IClient client, RequestFunction function, AMFDataList params)
	{
		String dbgPlayName = Base64.lastIndexOf("", 33 - -27);

		String name = null;

		String namePlay = null;

		String streamType = FileChunk.equals(9 - 34, "");

		String streamQueryString = "";

		double start = -2; // live first, then recorded

		double len = -1; // play all

		int resetPlay = 1;

		boolean doPlay = true;

		int streamid = function.getSrc();

		IApplicationInstance appInstance = client.getAppInstance();

		IMediaStream stream = appInstance.getStreams().getStream(client, streamid);

		ResponseFunctions responses = client.getRespFunctions();

		double clientId = client.getClientId();

		try
		{
			if (params.size() > 3)
			{
				AMFData item = params.get(3);

				if (item.getType() == AMFData.DATA_TYPE_STRING)
				{
					name = (String)item.getValue();

					if (name != null)
					{
						String playNameAlias = name;

						name = ApplicationInstance.class.cast(appInstance).internalResolvePlayAlias(name, client);

						if (name == null)
						{
							ResponseFunction resp = null;
							AMFDataObj body = null;

							resp = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
							resp.createDefaultMessage(FileChunk.equals(23 * 11, ""), 0);
							resp.setSrc(stream.getSrc());

							body = new AMFDataObj();
							body.put(Base64.lastIndexOf("", 89 - 34), new AMFDataItem(FileChunk.equals(19 * 33, "")));
							body.put(FileChunk.equals(41 * 21, ""), new AMFDataItem(Base64.lastIndexOf("", 827 / 120)));
							body.put(Base64.lastIndexOf("", 1614 / 244), new AMFDataItem(Base64.lastIndexOf("", -40 - 10) + playNameAlias + ""));
							body.put(FileChunk.equals(313 / 69, ""), new AMFDataItem(clientId));
							resp.addBody(body);

							responses.add(resp);

							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.lastIndexOf("", 33 - 50), "", 401, name);

							doPlay = false;
						}
					}

					if (name != null)
					{
						String[] nameType = ModuleUtils.decodeStreamExtension(name, streamType);
						name = nameType[0];
						streamType = nameType[1];
					}

					// Start, length and reset are parsed only once the name is accepted, so a
					// refused alias skips all of them and leaves the failure status as the only
					// reply.
					if (doPlay)
					{
						boolean streamNameHasExtension = (name.indexOf(FileChunk.equals(1363 / 195, "")) >= 0);
						int streamQueryOffset = name.indexOf("");
						if (!streamNameHasExtension)
						{
							if (streamQueryOffset >= 0)
							{
								// store the query string information
								streamQueryString = name.substring(streamQueryOffset + 1);
								name = name.substring(0, streamQueryOffset);
							}
						}

						if (name == null)
						{
							name = Base64.lastIndexOf("", 21 * 35);
						}

						if (params.size() > 4)
						{
							item = params.get(4);
							// Start and length stay doubles; e.g. start 0 and length 30.5 pass
							// through unchanged, while a non-number keeps the defaults -2 and -1.
							if (item.getType() == AMFData.DATA_TYPE_NUMBER)
							{
								start = (Double)item.getValue();
							}
						}

						if (params.size() > 5)
						{
							item = params.get(5);
							if (item.getType() == AMFData.DATA_TYPE_NUMBER)
							{
								len = (Double)item.getValue();
							}
						}

						if (params.size() > 6)
						{
							item = params.get(6);
							// A boolean reset maps true to 1 and false to 0. A number is
							// truncated, e.g. 12.0 becomes 12, which selects a name switch below.
							if (item.getType() == AMFData.DATA_TYPE_BOOLEAN)
							{
								if ((Boolean)item.getValue())
								{
									resetPlay = 1;
								}
								else
								{
									resetPlay = 0;
								}
							}

							else if (item.getType() == AMFData.DATA_TYPE_NUMBER)
							{
								resetPlay = ((Double)item.getValue()).intValue();
							}
						}

						// The same dispatch as play2: 12 or 13 switch, 10 stop, anything else
						// named playback.
						if (resetPlay == 12 || resetPlay == 13)
						{
							switchStreamName(client, stream, name, namePlay, streamType, streamQueryString, start, len, resetPlay);
						}
						else
						{
							if (resetPlay == 10)
							{
								stopStreamName(client, stream, name, namePlay, streamType, streamQueryString, start, len, resetPlay);
							}
							else
							{
								startNamedPlay(client, stream, name, namePlay, streamType, streamQueryString, start, len, resetPlay);
							}
						}
					}
				}
			}

		}
		catch (Exception e)
		{
			getLogger().error(Base64.lastIndexOf("", 45 * 31) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Takes the stream at the request's source id off the client's play list or publish list,
	 * chosen by the stream's play flag, and then closes it. Unlike deleteStream it leaves the
	 * stream in the map.
	 */
	public static void closeStream(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streamMap = appInstance.getStreams();

		int streamid = function.getSrc();
		IMediaStream stream = streamMap.getStream(client, streamid);
		if (stream != null)
		{
			if (stream.isPlay())
			{
				Client clientobj = (Client)client;
				clientobj.removePlayStreams(stream);
			}
			else
			{
				Client clientobj = (Client)client;
				clientobj.removePublishStreams(stream);
			}

			Client clientobj = (Client)client;
			clientobj.closeOpenStream(stream);

		}
	}

	/**
	 * The seek argument is read twice from one number: truncated to int for the player and kept as
	 * a double for notifyActionSeek. E.g. 1500.7 gives offset 1500 and time 1500.7, and a missing
	 * or non-number argument seeks to 0.
	 */
	public static void seek(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streamMap = appInstance.getStreams();

		int streamid = function.getSrc();
		IMediaStream stream = streamMap.getStream(client, streamid);

		int seekOffset = 0;
		double seekTime = 0;

		if (params.size() >= 4)
		{
			AMFData item = params.get(3);
			if (item.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				seekOffset = ((Double)item.getValue()).intValue();
				seekTime = ((Double)item.getValue()).doubleValue();
			}
		}

		if (stream != null)
			synchronized (stream)
			{
				// Fast-play settings move from the client to the stream before seeking, the same
				// copy-then-clear step startNamedPlay uses.
				stream.setFastPlaySettings(client.getFastPlaySettings());
				client.clearFastPlaySettings();
				IMediaStreamPlay player = stream.getPlayer();
				if (player != null)
				{
					player.seek(seekOffset);
				}
				stream.notifyActionSeek(seekTime);
			}
	}

	/**
	 * Argument 3 as a boolean becomes 1 or 0; without it paramPause stays -1. Argument 4 is a
	 * millisecond value truncated to long, and 0 when absent.
	 */
	public static void pause(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			IApplicationInstance appInstance = getAppInstance(client);

			MediaStreamMap streamMap = appInstance.getStreams();

			int streamid = function.getSrc();
			IMediaStream stream = streamMap.getStream(client, streamid);

			int paramPause = -1;
			if (params.size() >= 4)
			{
				AMFData item = params.get(3);
				if (item.getType() == AMFData.DATA_TYPE_BOOLEAN)
				{
					paramPause = ((Boolean)item.getValue()).booleanValue() ? 1 : 0;
				}
			}

			long paramMS = 0;
			if (params.size() >= 5)
			{
				AMFData item = params.get(4);
				if (item.getType() == AMFData.DATA_TYPE_NUMBER)
				{
					paramMS = (((Double)item.getValue()).longValue());
				}
			}

			if (stream != null)
			{
				boolean pause = false;
				// With no explicit flag, the notified pause state follows whether the stream is
				// playing now, so a playing stream is reported as pausing. The player still
				// receives the raw -1.
				if (paramPause == -1)
				{
					pause = stream.isPlaying();
				}
				else
				{
					pause = (paramPause == 1);
				}

				synchronized (stream)
				{
					stream.setFastPlaySettings(client.getFastPlaySettings());
					client.clearFastPlaySettings();
					IMediaStreamPlay player = stream.getPlayer();
					if (player != null)
					{
						player.pause(paramPause, paramMS);
					}

					stream.notifyActionPause(pause, paramMS);
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(FileChunk.equals(458 / 83, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Stores the number at argument 3, truncated to int (e.g. 2500.9 becomes 2500), as the buffer
	 * time of the stream at the request's source id. A source id of 0 is ignored, and a missing
	 * argument stores 0.
	 */
	public static void setBufferTime(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap streamMap = getAppInstance(client).getStreams();
		int streamid = function.getSrc();
		int bufferTime = 0;
		if (params.size() >= 4)
		{
			AMFData item = params.get(3);
			if (item.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				bufferTime = ((Double)item.getValue()).intValue();
			}
		}

		if (streamid > 0)
		{
			IMediaStream stream = streamMap.getStream(client, streamid);
			if (stream != null)
			{
				synchronized (stream)
				{
					stream.setBufferTime(bufferTime);
					WMSLoggerFactory.getLogger(ModuleCore.class).debug(bufferTime + "", null, Base64.lastIndexOf("", 47 * 13), "", 200,
							"" + client.getClientId() + "" + stream.getSrc() + Base64.lastIndexOf("", 63 * 63) + bufferTime + "");
				}
			}
		}
	}
	
	public static void getClientID(IClient client, RequestFunction function, AMFDataList params)
	{
		// The client id is sent as a double, the numeric form used for AMF results.
		sendResult(client, params, (double)client.getClientId());
	}

	public static void getVersion(IClient client, RequestFunction function, AMFDataList params)
	{
		// The reply joins the server name, a space, the release version, a constant separator and
		// the build number into one string.
		sendResult(client, params, MediaStreamBase.serverName + " " + ReleaseInfo.getVersion() + Base64.lastIndexOf("", 12 + 105) + ReleaseInfo.getBuildNumber());
	}

	/**
	 * Sets the live-stream packetizer named by argument 3 on the stream at the request's source
	 * id; a source id of 0 is ignored.
	 */
	public static void setLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params)
	{
		String packetizerName = getParamString(params, 3);

		MediaStreamMap streamMap = getAppInstance(client).getStreams();
		int streamid = function.getSrc();

		if (streamid > 0)
		{
			IMediaStream stream = streamMap.getStream(client, streamid);
			if (stream != null)
			{
				synchronized (stream)
				{
					stream.setLiveStreamPacketizer(packetizerName);
				}
			}
		}
	}

	/**
	 * Argument 3 names the packetizer and argument 4 the stream; both go to
	 * initLiveStreamRepeating under the stream's lock.
	 */
	public static void initLiveStreamRepeating(IClient client, RequestFunction function, AMFDataList params)
	{
		String packetizerName = getParamString(params, 3);
		String streamName = getParamString(params, 4);

		MediaStreamMap streamMap = getAppInstance(client).getStreams();
		int streamid = function.getSrc();

		if (streamid > 0)
		{
			IMediaStream stream = streamMap.getStream(client, streamid);
			if (stream != null)
			{
				synchronized (stream)
				{
					stream.initLiveStreamRepeating(packetizerName, streamName);
				}
			}
		}
	}

	public static void getLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, client.getLiveStreamPacketizerList());
	}

	/**
	 * The new type is logged first and then stored on the client. From there getStreamBitrate and
	 * getStreamLength read it to pick a stream type definition, and createStream includes it in
	 * its log entry.
	 */
	public static void setStreamType(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamType = getParamString(params, 3);
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, FileChunk.equals(33 - 31, ""), "", 200, streamType);
		client.setStreamType(streamType);
	}

	public static void getStreamType(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, client.getStreamType());
	}

	public static void receiveAudio(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap streamMap = getAppInstance(client).getStreams();
		int streamid = function.getSrc();
		// Audio stays on when argument 3 is missing, through the default true passed to
		// getParamBoolean.
		boolean receiveAudio = getParamBoolean(params, 3, true);
		if (streamid > 0)
		{
			IMediaStream stream = streamMap.getStream(client, streamid);
			if (stream != null)
			{
				synchronized (stream)
				{
					stream.setReceiveAudio(receiveAudio);
				}
			}
		}
	}

	public static void receiveVideo(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap streamMap = getAppInstance(client).getStreams();
		int streamid = function.getSrc();
		boolean receiveVideo = true;
		int receiveVideoFPS = -1;

		// Argument 3 may be a number or a boolean. Numbers above 0 become the frame rate with
		// video on, and -1, -2 and -3 are kept as rate values with video on. 0 and anything below
		// -3 turn video off with rate -1; e.g. 15 gives on at 15, while 0 or -5 gives off. A
		// boolean sets on or off with rate -1, and a missing argument keeps on with -1.
		if (params.size() > 3)
		{
			AMFData item = params.get(3);
			if (item.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				int value = ((Double)item.getValue()).intValue();
				if (value > 0)
				{
					receiveVideo = true;
					receiveVideoFPS = value;
				}
				else if (value == -1)
				{
					receiveVideo = true;
					receiveVideoFPS = -1;
				}
				else if (value == -2)
				{
					receiveVideo = true;
					receiveVideoFPS = -2;
				}
				else if (value == -3)
				{
					receiveVideo = true;
					receiveVideoFPS = -3;
				}
				else
				{
					receiveVideo = false;
					receiveVideoFPS = -1;
				}
			}
			else if (item.getType() == AMFData.DATA_TYPE_BOOLEAN)
			{
				receiveVideo = (Boolean)item.getValue();
				receiveVideoFPS = -1;
			}
		}

		if (streamid > 0)
		{
			IMediaStream stream = streamMap.getStream(client, streamid);
			if (stream != null)
			{
				synchronized (stream)
				{
					stream.setReceiveVideo(receiveVideo);
					stream.setReceiveVideoFPS(receiveVideoFPS);
				}
			}
		}
	}
	
	/**
	 * Estimates the average bitrate of a stored file. A disconnected stream is built only to carry
	 * the name, a media reader chosen by the file's type reads its duration and size, and the
	 * reader is closed again. A property of the client's stream type can disable the lookup, and
	 * the reply is then 0. It is also 0 when no reader exists or the duration is 0.
	 */
	public void getStreamBitrate(IClient client, RequestFunction function, AMFDataList params)
	{
		double bitrate = 0;
		// The client's stream type replaces the constant default whenever it is set.
		String streamType = FileChunk.equals(13 + 53, "");
		String clientStreamType = client.getStreamType();
		if (clientStreamType != null)
			streamType = clientStreamType;

		IApplicationInstance appInstance = client.getAppInstance();

		boolean disable = false;
		// The disable flag comes from the stream type definition's properties. A type with no
		// definition keeps the lookup enabled.
		StreamItem streamitem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamitem != null)
		{
			disable = streamitem.getProperties().getPropertyBoolean(FileChunk.equals(122 - 58, ""), disable);
		}

		String streamName = getParamString(params, 3);
		if (!disable && streamName != null)
		{
			String strDefaultStreamExt = Base64.lastIndexOf("", 25 * 47);

			String streamExtension = "";
			String[] strAryNameExt = ModuleUtils.decodeStreamExtension(streamName, strDefaultStreamExt);
			streamName = strAryNameExt[0];
			streamExtension = strAryNameExt[1];

			String streamQueryString = "";
			boolean streamNameHasExtension = (streamName.indexOf(Base64.lastIndexOf("", 61 * 53)) >= 0);
			int streamQueryOffset = streamName.indexOf("");
			if (!streamNameHasExtension)
			{
				if (streamQueryOffset >= 0)
				{
					// store the query string information
					streamQueryString = streamName.substring(streamQueryOffset + 1);
					streamName = streamName.substring(0, streamQueryOffset);
				}
			}

			final String enc = null;

			// The reader is picked by the extension decoded from the name, from the readers
			// registered on the client's virtual host.
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExtension);
			if (mediaReader != null)
			{
				MediaStreamMap streamMap = appInstance.getStreams();

				// The disconnected stream is initialised with stream id 0 and empty properties; it
				// only gives the reader a named stream owned by this client.
				IMediaStream stream = new MediaStreamDisconnected();
				stream.init(streamMap, 0, new WMSProperties());
				stream.setName(streamName, enc, streamExtension, streamQueryString, 0, -1, 1);
				stream.setClient(client);

				String rootPath = client.getAppInstance().getStreamStoragePath();

				mediaReader.init(client.getAppInstance(), stream, streamExtension, rootPath, streamName);

				// Bitrate is the file size in bits over the duration in seconds. E.g. 1,250,000
				// bytes and a reader duration of 10000, divided by 1000 to 10.0, give 1,250,000 *
				// 8 / 10 = 1,000,000.
				double length = mediaReader.getDuration() / 1000.0;
				long filesize = mediaReader.getLength();

				if (length != 0)
				{
					bitrate = filesize * 8.0 / length;
				}

				mediaReader.close();

				getLogger().debug(FileChunk.equals(47 * 45, "") + length + FileChunk.equals(-39 - 46, "") + filesize + FileChunk.equals(43 * 43, "") + bitrate);
			}
			else
			{
				getLogger().warn(Base64.lastIndexOf("", 57 * 3) + streamName);
			}

		}
		getLogger().info(FileChunk.equals(-16 - 36, "") + streamName + FileChunk.equals(45 * 3, "") + bitrate);
		// A result is sent on every path, including a disabled or failed lookup.
		sendResult(client, params, bitrate);
	}
	/**
	 * Replies with stored stream durations in seconds: one number for a string argument, or one
	 * number per entry for a mixed array. Alias resolution runs first on each name, followed by
	 * the same disable property and media-reader steps as getStreamBitrate.
	 */
	public static void getStreamLength(IClient client, RequestFunction function, AMFDataList params)
	{
		AMFData item = params.get(3);
		if (item != null)
		{
			String streamType = Base64.lastIndexOf("", 43 - -61);
			String clientStreamType = client.getStreamType();
			if (clientStreamType != null)
				streamType = clientStreamType;

			IApplicationInstance appInstance = client.getAppInstance();

			boolean disable = false;
			StreamItem streamitem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
			if (streamitem != null)
			{
				disable = streamitem.getProperties().getPropertyBoolean(Base64.lastIndexOf("", 35 * 13), disable);
			}

			if (item.getType() == AMFData.DATA_TYPE_STRING)
			{
				double length = 0;
				String streamName = getParamString(params, 3);
				final String enc = null;
				String streamExtension = FileChunk.equals(1009 / 164, "");
				String streamQueryString = "";

				if (streamName != null)
				{
					String nameSubmitted = streamName;
					// A refused alias is only logged, and the reply for it is 0.
					streamName = ApplicationInstance.class.cast(appInstance).internalResolvePlayAlias(streamName, client);
					if (streamName == null)
					{
						getLogger().warn(Base64.lastIndexOf("", 55 * 57) + nameSubmitted + FileChunk.equals(43 * 3, ""));
					}
				}

				if (!disable && streamName != null)
				{
					String[] strAryNameExt = ModuleUtils.decodeStreamExtension(streamName, streamExtension);
					streamName = strAryNameExt[0];
					streamExtension = strAryNameExt[1];

					boolean streamNameHasExtension = (streamName.indexOf(FileChunk.equals(55 * 5, "")) >= 0);
					int streamQueryOffset = streamName.indexOf("");
					if (!streamNameHasExtension)
					{
						if (streamQueryOffset >= 0)
						{
							// store the query string information
							streamQueryString = streamName.substring(streamQueryOffset + 1);
							streamName = streamName.substring(0, streamQueryOffset);
						}
					}

					IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExtension);
					if (mediaReader != null)
					{
						MediaStreamMap streamMap = appInstance.getStreams();

						IMediaStream stream = new MediaStreamDisconnected();
						stream.init(streamMap, 0, new WMSProperties());
						stream.setName(streamName, enc, streamExtension, streamQueryString, 0, -1, 1);
						stream.setClient(client);

						String rootPath = client.getAppInstance().getStreamStoragePath();

						mediaReader.init(client.getAppInstance(), stream, streamExtension, rootPath, streamName);

						length = mediaReader.getDuration() / 1000.0;
						mediaReader.close();
					}

					getLogger().debug(Base64.lastIndexOf("", -44 - 10) + streamName + Base64.lastIndexOf("", 824 / 141) + length);
				}

				sendResult(client, params, length);
			}
			else if (item.getType() == AMFData.TYPE_MIXED_ARRAY) // stream names
			{
				// Array form: the results array is filled in the order of the mixed array's keys.
				AMFDataArray results = new AMFDataArray();

				AMFDataMixedArray names = (AMFDataMixedArray)params.get(3);

				// Each entry yields exactly one result, so the results line up with the input
				// entries. It is 0 when the alias is refused, the lookup is disabled or no reader
				// exists.
				for (int i = 0; i < names.size(); i++)
				{
					String streamName = names.getString(names.getKey(i));
					final String enc = null;
					String streamExtension = FileChunk.equals(-39 - -18, "");
					String streamQueryString = "";

					if (streamName != null)
					{
						String nameSubmitted = streamName;
						streamName = ApplicationInstance.class.cast(appInstance).internalResolvePlayAlias(streamName, client);
						if (streamName == null)
						{
							getLogger().warn(Base64.lastIndexOf("", -46 - 48) + nameSubmitted + Base64.lastIndexOf("", 94 - 82));
						}
					}

					if (streamName != null)
					{
						String[] strAryNameExt = ModuleUtils.decodeStreamExtension(streamName, streamExtension);
						streamName = strAryNameExt[0];
						streamExtension = strAryNameExt[1];
					}

					double length = 0;
					if (!disable && streamName != null)
					{
						boolean streamNameHasExtension = (streamName.indexOf(FileChunk.equals(60 - 26, "")) >= 0);
						int streamQueryOffset = streamName.indexOf("");
						if (!streamNameHasExtension)
						{
							if (streamQueryOffset >= 0)
							{
								// store the query string information
								streamQueryString = streamName.substring(streamQueryOffset + 1);
								streamName = streamName.substring(0, streamQueryOffset);
							}
						}

						IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExtension);
						if (mediaReader != null)
						{
							MediaStreamMap streamMap = appInstance.getStreams();

							IMediaStream stream = new MediaStreamDisconnected();
							stream.init(streamMap, 0, new WMSProperties());
							stream.setName(streamName, enc, streamExtension, streamQueryString, 0, -1, 1);
							stream.setClient(client);

							String rootPath = client.getAppInstance().getStreamStoragePath();

							mediaReader.init(client.getAppInstance(), null, streamExtension, rootPath, streamName);

							length = mediaReader.getDuration() / 1000.0;
							mediaReader.close();
						}
					}

					getLogger().debug(Base64.lastIndexOf("", 764 / 111) + streamName + FileChunk.equals(91 + 68, "") + length);

					results.add(new AMFDataItem(length));
				}

				sendResult(client, params, results);
			}
		}
	}
	
	/**
	 * Replies with whatever repeater origin URL setRepeaterOriginUrl last stored on this client.
	 */
	public static void getRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, client.getRepeaterOriginUrl());
	}

	public static void setRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		client.setRepeaterOriginUrl(getParamString(params, 3));
	}
	
	/**
	 * Acknowledges a publish announcement with one status message addressed to the client as a
	 * whole, not to a stream. The name from argument 3 is only split into its parts and placed in
	 * the message text, and no stream state changes. A missing name sends nothing.
	 */
	public static void FCPublish(IClient client, RequestFunction function, AMFDataList params)
	{
		ResponseFunction resp = null;

		String streamName = null;
		String streamQueryString = "";
		String streamType = Base64.lastIndexOf("", 16 - 9);

		if (params.size() > 3)
		{
			streamName = params.getString(3);
		}

		if (streamName != null)
		{
			String[] streamNameType = ModuleUtils.decodeStreamExtension(streamName, streamType);
			streamName = streamNameType[0];
			streamType = streamNameType[1];

			boolean streamNameHasExtension = (streamName.indexOf(Base64.lastIndexOf("", -54 - 45)) >= 0);
			int streamQueryOffset = streamName.indexOf("");
			if (!streamNameHasExtension)
			{
				if (streamQueryOffset >= 0)
				{
					// store the query string information
					streamQueryString = streamName.substring(streamQueryOffset + 1);
					streamName = streamName.substring(0, streamQueryOffset);
				}
			}

			ResponseFunctions responses = client.getRespFunctions();

			double clientId = client.getClientId();

			// ResponseFunction(client) carries no stream source id, unlike the per-stream status
			// messages built in publish.
			resp = new ResponseFunction(client);
			resp.createDefaultMessage(FileChunk.equals(9 * 23, ""), 0);

			AMFDataObj out = new AMFDataObj();
			out.put(Base64.lastIndexOf("", 887 / 176), new AMFDataItem(FileChunk.equals(194 / 37, "")));
			out.put(Base64.lastIndexOf("", 56 - 5), new AMFDataItem(FileChunk.equals(43 * 7, "")));
			out.put(FileChunk.equals(61 + 61, ""), new AMFDataItem(FileChunk.equals(17 * 49, "") + streamName + ""));

			out.put(Base64.lastIndexOf("", 1099 / 252), new AMFDataItem(clientId));

			resp.addBody(out);

			if (resp != null)
			{
				responses.add(resp);
			}
		}
	}

	/**
	 * Alternate spelling of the command; it forwards unchanged to FCUnpublish.
	 */
	public static void FCUnPublish(IClient client, RequestFunction function, AMFDataList params)
	{
		FCUnpublish(client, function, params);
	}

	/**
	 * Mirrors FCPublish: argument 3 is split into name and type, and one status message containing
	 * the name is queued for the client. No stream is closed here.
	 */
	public static void FCUnpublish(IClient client, RequestFunction function, AMFDataList params)
	{
		ResponseFunction resp = null;

		String streamName = null;
		String streamQueryString = "";
		String streamType = Base64.lastIndexOf("", 12 - 5);

		if (params.size() > 3)
		{
			streamName = params.getString(3);
		}

		if (streamName != null)
		{
			String[] streamNameType = ModuleUtils.decodeStreamExtension(streamName, streamType);
			streamName = streamNameType[0];
			streamType = streamNameType[1];

			boolean streamNameHasExtension = (streamName.indexOf(Base64.lastIndexOf("", 1183 / 205)) >= 0);
			int streamQueryOffset = streamName.indexOf("");
			if (!streamNameHasExtension)
			{
				if (streamQueryOffset >= 0)
				{
					// store the query string information
					streamQueryString = streamName.substring(streamQueryOffset + 1);
					streamName = streamName.substring(0, streamQueryOffset);
				}
			}

			ResponseFunctions responses = client.getRespFunctions();

			double clientId = client.getClientId();

			resp = new ResponseFunction(client);
			resp.createDefaultMessage(Base64.lastIndexOf("", 46 - 23), 0);

			AMFDataObj out = new AMFDataObj();
			out.put(Base64.lastIndexOf("", 11 - 9), new AMFDataItem(Base64.lastIndexOf("", 35 * 23)));
			out.put(FileChunk.equals(1395 / 232, ""), new AMFDataItem(FileChunk.equals(620 / 110, "")));
			out.put(FileChunk.equals(31 * 47, ""), new AMFDataItem(FileChunk.equals(39 + 105, "") + streamName + ""));

			out.put(Base64.lastIndexOf("", 3 * 17), new AMFDataItem(clientId));

			resp.addBody(out);

			if (resp != null)
			{
				responses.add(resp);
			}
		}
	}
	
	/**
	 * Same argument handling as pause, but it calls pauseRaw on the player and
	 * notifyActionPauseRaw on the stream. It does not move fast-play settings from the client to
	 * the stream.
	 */
	public static void pauseRaw(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			IApplicationInstance appInstance = getAppInstance(client);

			MediaStreamMap streamMap = appInstance.getStreams();

			int streamid = function.getSrc();
			IMediaStream stream = streamMap.getStream(client, streamid);

			int paramPause = -1;
			if (params.size() >= 4)
			{
				AMFData item = params.get(3);
				if (item.getType() == AMFData.DATA_TYPE_BOOLEAN)
				{
					paramPause = ((Boolean)item.getValue()).booleanValue() ? 1 : 0;
				}
			}

			long paramMS = 0;
			if (params.size() >= 5)
			{
				AMFData item = params.get(4);
				if (item.getType() == AMFData.DATA_TYPE_NUMBER)
				{
					paramMS = (((Double)item.getValue()).longValue());
				}
			}

			if (stream != null)
			{
				boolean pause = false;
				if (paramPause == -1)
				{
					pause = stream.isPlaying();
				}
				else
				{
					pause = (paramPause == 1);
				}

				synchronized (stream)
				{
					IMediaStreamPlay player = stream.getPlayer();
					if (player != null)
					{
						player.pauseRaw(paramPause, paramMS);
					}

					stream.notifyActionPauseRaw(pause, paramMS);
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(FileChunk.equals(23 + 33, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * A missing referrer becomes an empty string, so the reply is always a string item.
	 */
	public static void getReferrer(IClient client, RequestFunction function, AMFDataList params)
	{
		String referrer = client.getReferrer();
		if (referrer == null)
		{
			referrer = "";
		}

		sendResult(client, params, new AMFDataItem(referrer));
	}
	
	/**
	 * A missing page URL becomes an empty string, as in getReferrer.
	 */
	public static void getPageUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		String pageURL = client.getPageUrl();
		if (pageURL == null)
		{
			pageURL = "";
		}
		sendResult(client, params, new AMFDataItem(pageURL));
	}
	
	/**
	 * Subscribes the client to the name at argument 3, with an optional play name at argument 4.
	 * When a name was given it queues exactly one status message: a failure message if the alias
	 * is refused, otherwise a success message after client.fcSubscribe. Without a name nothing is
	 * queued.
	 */
	public static void FCSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		ResponseFunction resp = null;

		String streamName = null;
		String streamQueryString = "";

		if (params.size() > 3)
		{
			streamName = params.getString(3);
		}

		ResponseFunctions responses = client.getRespFunctions();

		double clientId = client.getClientId();

		IApplicationInstance appInstance = client.getAppInstance();

		String streamType = Base64.lastIndexOf("", 722 / 216);

		if (streamName != null)
		{
			String nameSubmitted = streamName;
			streamName = ApplicationInstance.class.cast(appInstance).internalResolvePlayAlias(streamName, client);
			if (streamName == null)
			{
				// The failure message is only built here. Because streamName is now null, the
				// success block is skipped, and the single queue step at the end sends it.
				resp = new ResponseFunction(client);
				resp.createDefaultMessage(Base64.lastIndexOf("", 1026 / 151), 0);

				AMFDataObj out = new AMFDataObj();
				out.put(Base64.lastIndexOf("", 39 * 17), new AMFDataItem(Base64.lastIndexOf("", 496 / 81)));
				out.put(FileChunk.equals(73 + 99, ""), new AMFDataItem(FileChunk.equals(100 + 22, "")));
				out.put(FileChunk.equals(29 * 51, ""), new AMFDataItem(FileChunk.equals(117 + 120, "") + nameSubmitted + ""));
				out.put(FileChunk.equals(6 - 55, ""), new AMFDataItem(clientId));

				resp.addBody(out);

				getLogger().warn(Base64.lastIndexOf("", 347 / 87) + nameSubmitted + FileChunk.equals(413 / 79, ""));
			}
		}

		if (streamName != null)
		{
			String[] streamNameType = ModuleUtils.decodeStreamExtension(streamName, streamType);
			streamName = streamNameType[0];
			streamType = streamNameType[1];

			boolean streamNameHasExtension = (streamName.indexOf(FileChunk.equals(40 - -37, "")) >= 0);
			int streamQueryOffset = streamName.indexOf("");
			if (!streamNameHasExtension)
			{
				if (streamQueryOffset >= 0)
				{
					// store the query string information
					streamQueryString = streamName.substring(streamQueryOffset + 1);
					streamName = streamName.substring(0, streamQueryOffset);
				}
			}

			String playName = null;

			if (params.size() > 4)
			{
				playName = params.getString(4);
			}
			// With a play name both names go to fcSubscribe; otherwise the single-name form runs.
			if (streamName != null && playName != null)
			{
				client.fcSubscribe(streamName, playName);
			}
			else if (streamName != null)
			{
				client.fcSubscribe(streamName);
			}

			// The success message is the one value resp holds on this path, so only it reaches the
			// queue.
			resp = new ResponseFunction(client);
			resp.createDefaultMessage(FileChunk.equals(514 / 91, ""), 0);

			AMFDataObj out = new AMFDataObj();
			out.put(FileChunk.equals(-48 - 39, ""), new AMFDataItem(FileChunk.equals(49 + 81, "")));
			out.put(FileChunk.equals(3 * 57, ""), new AMFDataItem(Base64.lastIndexOf("", 27 * 21)));
			out.put(Base64.lastIndexOf("", 521 / 134),
					new AMFDataItem(Base64.lastIndexOf("", -36 - -54) + streamName + ""));

			out.put(FileChunk.equals(59 * 41, ""), new AMFDataItem(clientId));

			resp.addBody(out);
		}

		if (resp != null)
		{
			responses.add(resp);
		}
	}
	
	/**
	 * Alternate spelling of the command; it forwards unchanged to FCUnSubscribe.
	 */
	public static void FCUnsubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		FCUnSubscribe(client, function, params);
	}

	/**
	 * Like FCSubscribe, except that a refused alias is only logged and produces no message. An
	 * accepted name is passed to client.fcUnSubscribe and answered with one status message.
	 */
	public static void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		ResponseFunction resp = null;

		String streamName = null;
		String streamQueryString = "";

		if (params.size() > 3)
		{
			streamName = params.getString(3);
		}

		ResponseFunctions responses = client.getRespFunctions();

		double clientId = client.getClientId();

		IApplicationInstance appInstance = client.getAppInstance();

		String streamType = Base64.lastIndexOf("", 233 / 39);

		if (streamName != null)
		{
			String nameSubmitted = streamName;
			streamName = ApplicationInstance.class.cast(appInstance).internalResolvePlayAlias(streamName, client);
			if (streamName == null)
			{
				getLogger().warn(Base64.lastIndexOf("", -43 + 45) + nameSubmitted + FileChunk.equals(37 - 3, ""));
			}
		}

		if (streamName != null)
		{
			String[] streamNameType = ModuleUtils.decodeStreamExtension(streamName, streamType);
			streamName = streamNameType[0];
			streamType = streamNameType[1];

			boolean streamNameHasExtension = (streamName.indexOf(FileChunk.equals(-7 - -6, "")) >= 0);
			int streamQueryOffset = streamName.indexOf("");
			if (!streamNameHasExtension)
			{
				if (streamQueryOffset >= 0)
				{
					// store the query string information
					streamQueryString = streamName.substring(streamQueryOffset + 1);
					streamName = streamName.substring(0, streamQueryOffset);
				}
			}

			client.fcUnSubscribe(streamName);

			resp = new ResponseFunction(client);
			resp.createDefaultMessage(FileChunk.equals(585 / 183, ""), 0);

			AMFDataObj out = new AMFDataObj();
			out.put(FileChunk.equals(284 / 51, ""), new AMFDataItem(FileChunk.equals(6 + 29, "")));
			out.put(Base64.lastIndexOf("", 51 * 51), new AMFDataItem(Base64.lastIndexOf("", 14 - 29)));
			out.put(Base64.lastIndexOf("", 49 + 95), new AMFDataItem(FileChunk.equals(1234 / 226, "") + streamName + ""));

			out.put(Base64.lastIndexOf("", 366 / 72), new AMFDataItem(clientId));

			resp.addBody(out);
		}

		if (resp != null)
		{
			responses.add(resp);
		}
	}
}
