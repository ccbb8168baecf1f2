/*
 * Holds the client-side state of one outgoing RTMP connection owned by an application instance,
 * and connect opens its IoSession through the vhost's connector. Outgoing messages are not written
 * directly: connect requests, calls and idle pings are built as ResponseFunction objects and
 * queued in respFunctions, and doIdle fires the session's idle event so that what is pending is
 * processed. Replies are matched through callResults, which hands out the ids written into each
 * call message, and through pingResults. Byte counters feed the acknowledgement point and the
 * per-interval figures passed out by addIOPerformance.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

/**
 * An outgoing RTMP connection from this server to another: the client side
 * of the handshake, calls and their results, and the streams played over it.
 */
public class NetConnection implements INetConnection
{
	private IApplicationInstance appInstance = null;
	private int netConnectionId = 0;
	/**
	 * -1 until a client id is assigned with setClientId.
	 */
	private int clientId = -1;
	private IoSession session = null;
	private int handshake = 0;
	private INetConnectionCallResult handshakeResult = null;
	private INetConnectionIdle idleHandler = null;
	private INetConnectionPublisher publishHandler = null;
	private IMediaStream targetStream = null;
	/**
	 * Copy of unread input bytes; null when there are none.
	 */
	private byte[] leftOverData = null;
	private long lastValidateTime = 0;
	/**
	 * Starts at 0, so the first checkLastIdlePing always sends a ping.
	 */
	private long lastIdlePingTime = 0;
	/**
	 * Milliseconds that must pass between idle pings.
	 */
	private int idleFrequency = 5000;
	/**
	 * Received-byte total at which the next acknowledgement is due; it starts one window past zero
	 * and rises a window at a time.
	 */
	private long nextConfirmBytesReceived = 0;
	private int confirmBytesWindow = 250000;
	/**
	 * Both chunk sizes start at 128 bytes, and only the receive size can be changed.
	 */
	private int sendChunkSize = 128;
	private int receiveChunkSize = 128;
	/**
	 * Encoding given to every response AMFObj; it has no setter, so it stays 0.
	 */
	private int objectEncoding = 0;
	private int liveRepeaterCapabilities = 0;
	private ResponseFunctions respFunctions = new ResponseFunctions();
	/**
	 * Hands out the ids that tie a reply message back to its INetConnectionCallResult.
	 */
	private NetConnectionCallResults callResults = new NetConnectionCallResults(NetConnectionCallResults.RESULTINDEX_CLIENT2SERVER);
	private NetConnectionPingResult pingResults = new NetConnectionPingResult();
	private Map partialFunctions = new HashMap();
	private List reqAMFObjs = new ArrayList();
	/**
	 * One AMFObj per id, created on first use by getResponseAMFObj.
	 */
	private Map<Integer,AMFObj> respAMFObjs = new HashMap<Integer,AMFObj>();
	/**
	 * Guarded by its own lock in registerStream and unregisterStream.
	 */
	private List<IMediaStream> streams = new ArrayList<IMediaStream>();
	private IOPerformanceCounter totalIOPerformance = new IOPerformanceCounter();
	/**
	 * Snapshot of the totals at the previous addIOPerformance call.
	 */
	private IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	/**
	 * Counts media bytes separately from the totals.
	 */
	private IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();

	public NetConnection(IApplicationInstance appInstance, int netConnectionId)
	{
		this.appInstance = appInstance;
		this.netConnectionId = netConnectionId;
		// With the default window the first acknowledgement is due at 250000 bytes.
		this.nextConfirmBytesReceived = confirmBytesWindow;
	}

	/**
	 * Opens the session to host:port; the handshake result is called once the
	 * handshake is done.
	 */
	public void connect(String host, int port, int connectTimeout, INetConnectionCallResult handshakeResult)
	{
		// Set before connecting, so it is already in place whatever the connector does during
		// connect.
		this.handshakeResult = handshakeResult;
		// The cast throws ClassCastException if the vhost is not a VHost; the session is whatever
		// the connector returns.
		this.session = ((VHost)appInstance.getVHost()).getNetConnectionConnection().connect(this, host, port, connectTimeout);
	}

	public IoSession getSession()
	{
		return session;
	}

	public void close()
	{
		// Read into a local once, so the null check and close act on the same session.
		IoSession lsession = session;
		if (lsession != null)
			lsession.close();
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public int getNetConnectionId()
	{
		return netConnectionId;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public int getHandshake()
	{
		return handshake;
	}

	public void setHandshake(int handshake)
	{
		this.handshake = handshake;
	}

	public INetConnectionCallResult getHandshakeResult()
	{
		return handshakeResult;
	}

	public void setHandshakeResult(INetConnectionCallResult handshakeResult)
	{
		this.handshakeResult = handshakeResult;
	}

	public INetConnectionIdle getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(INetConnectionIdle idleHandler)
	{
		this.idleHandler = idleHandler;
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public INetConnectionPublisher getPublishHandler()
	{
		return publishHandler;
	}

	public IMediaStream getTargetStream()
	{
		return targetStream;
	}

	public void setTargetStream(IMediaStream targetStream)
	{
		this.targetStream = targetStream;
	}

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}

	public byte[] getLeftOverData()
	{
		return leftOverData;
	}

	public void setLeftOverData(byte[] buffer, int offset, int len)
	{
		// Copies the slice rather than keeping the caller's array; len 0 gives an empty array, not
		// null.
		leftOverData = new byte[len];
		System.arraycopy(buffer, offset, leftOverData, 0, len);
	}

	public void clearLeftOverData()
	{
		leftOverData = null;
	}

	public long getLastValidateTime()
	{
		return lastValidateTime;
	}

	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime = lastValidateTime;
	}

	public long getLastIdlePingTime()
	{
		return lastIdlePingTime;
	}

	public long getTotalInBytes()
	{
		return totalIOPerformance.getMessagesInBytes();
	}

	public long incrementTotalInBytes(long bytes)
	{
		return totalIOPerformance.incrementMessagesIn(bytes);
	}

	public long incrementTotalOutBytes(long bytes)
	{
		return totalIOPerformance.incrementMessagesOut(bytes);
	}

	public long incrementMediaInBytes(long bytes)
	{
		return mediaIOPerformance.incrementMessagesIn(bytes);
	}

	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter perf)
	{
		// Clones the running totals, passes the clone and the previous snapshot to
		// perf.addDifference, and keeps the clone as the next baseline, so each call measures from
		// the one before.
		IOPerformanceCounter lastCounter = totalIOPerformance.clone();
		perf.addDifference(lastCounter, totalIOPerformanceLast);
		totalIOPerformanceLast = lastCounter;
		return totalIOPerformance;
	}

	public long getNextConfirmBytesReceived()
	{
		return nextConfirmBytesReceived;
	}

	public void incrementNextConfirmBytesReceived()
	{
		// E.g. once 250000 bytes have been acknowledged, the next point is 500000.
		nextConfirmBytesReceived += confirmBytesWindow;
	}

	public int getSendChunkSize()
	{
		return sendChunkSize;
	}

	public int getReceiveChunkSize()
	{
		return receiveChunkSize;
	}

	public void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize = receiveChunkSize;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public String getStreamType()
	{
		// Stream type and stream map come from the application instance, not from this
		// connection's own stream list.
		return appInstance.getStreamType();
	}

	public MediaStreamMap getStreams()
	{
		return appInstance.getStreams();
	}

	public void registerStream(IMediaStream stream)
	{
		synchronized (streams)
		{
			streams.add(stream);
		}
	}

	public void unregisterStream(IMediaStream stream)
	{
		synchronized (streams)
		{
			streams.remove(stream);
		}
	}

	public ResponseFunctions getRespFunctions()
	{
		return respFunctions;
	}

	/**
	 * Synchronized so that two threads asking for the same id share one AMFObj.
	 */
	public synchronized AMFObj getResponseAMFObj(int id)
	{
		AMFObj amfObj = respAMFObjs.get(new Integer(id));
		if (amfObj == null)
		{
			amfObj = new AMFObj(id, objectEncoding);
			respAMFObjs.put(new Integer(id), amfObj);
		}
		return amfObj;
	}

	public List getReqAMFObjs()
	{
		return reqAMFObjs;
	}

	public Map getPartialFunctions()
	{
		return partialFunctions;
	}

	public void addPartialFunction(Integer wmsNumber, RequestFunction function)
	{
		partialFunctions.put(wmsNumber, function);
	}

	public void clearPartialFunctions()
	{
		partialFunctions.clear();
	}

	public NetConnectionCallResults getCallResults()
	{
		return callResults;
	}

	public void handlePingResult(int pingId, boolean success)
	{
		pingResults.handleResult(this, pingId, success);
	}

	public void checkPingTimeout()
	{
		// Timeouts are judged against the current wall clock time.
		pingResults.checkPingTimeout(this, System.currentTimeMillis());
	}

	/**
	 * Pings the other side when no ping went out for the idle frequency.
	 */
	public void checkLastIdlePing()
	{
		long now = System.currentTimeMillis();
		// Rate limit: returns unless idleFrequency (5000 ms by default) has passed since the last
		// ping.
		if (now - lastIdlePingTime < idleFrequency)
			return;
		lastIdlePingTime = now;
		// Only the low 32 bits of the clock go into the ping.
		int timestamp = (int)now;
		ResponseFunction ping = new ResponseFunction(this);
		// RTMP message type 4 is a user control message; its body is event 6 (ping request)
		// followed by the big-endian 4-byte timestamp.
		ping.setType(4);
		ping.setRetAMFNumber(2);
		ping.setMessageBytes(new byte[] { 0, 6, (byte)(timestamp >> 24), (byte)(timestamp >> 16), (byte)(timestamp >> 8), (byte)timestamp });
		// Queued with the other pending messages rather than written at once.
		respFunctions.add(ping);
	}

	/**
	 * Runs the session's idle processing now, which sends what is pending.
	 */
	public void doIdle()
	{
		// Local copy for the same reason as in close.
		IoSession lsession = session;
		if (lsession != null)
			lsession.getFilterChain().fireSessionIdle(lsession, IdleStatus.BOTH_IDLE);
	}

	/**
	 * This connection type has no work to do at the end of a packet.
	 */
	public void packetComplete()
	{
	}

	/**
	 * A call from the other side on the connection itself.
	 */
	public void handleCallback(RequestFunction function)
	{
		WMSLoggerFactory.getLogger(NetConnection.class).debug("NetConnection.handleCallback: " + function.getMessage());
	}

	public void callConnect(INetConnectionCallResult resultObj, AMFDataObj connectParams)
	{
		ResponseFunction respFunction = new ResponseFunction(this);
		// The id returned by callResults.add goes into the connect message so the reply can be
		// routed to resultObj.
		respFunction.createConnectMessage("connect", callResults.add(resultObj));
		respFunction.addBody(connectParams);
		respFunction.setRetAMFNumber(3);
		respFunctions.add(respFunction);
	}

	public void call(String procedureName, INetConnectionCallResult resultObj, Object... params)
	{
		// Source 0 marks a call on the connection itself rather than on a stream.
		callInternal(procedureName, 0, resultObj, params);
	}

	public void call(String procedureName, IMediaStream stream, INetConnectionCallResult resultObj, Object... params)
	{
		callInternal(procedureName, stream.getSrc(), resultObj, params);
	}

	private void callInternal(String procedureName, int src, INetConnectionCallResult resultObj, Object[] params)
	{
		// Without a result handler the id stays 0, and no reply is tracked.
		double callResultId = 0.0;
		if (resultObj != null)
			callResultId = callResults.add(resultObj);

		ResponseFunction respFunction = new ResponseFunction(this);
		respFunction.createDefaultMessage(procedureName, callResultId);
		// Connection calls use return number 3, stream calls use 8, and the message carries the
		// source id.
		respFunction.setRetAMFNumber(src == 0 ? 3 : 8);
		respFunction.setSrc(src);
		// Java arguments become AMF values; when there are none, the message holds only the name
		// and id.
		AMFData[] amfParams = AMFUtils.convertParams(params);
		if (amfParams != null)
		{
			for (int i = 0; i < amfParams.length; i++)
				respFunction.addBody(amfParams[i]);
		}
		respFunctions.add(respFunction);
	}
}
