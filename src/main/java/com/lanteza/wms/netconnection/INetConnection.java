/*
 * Contract for an outgoing connection as used by the protocol handling: handshake state and its
 * callback, the idle and publish handlers, left-over input bytes, chunk sizes, the received-bytes
 * acknowledgement point, queued response functions, per-id response objects, partial request
 * functions and call results. Calls go out through callConnect and the two call overloads, and the
 * second overload carries the stream's source id.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import java.util.List;
import java.util.Map;

public interface INetConnection
{
	public void close();
	public IApplicationInstance getAppInstance();
	public int getNetConnectionId();
	public int getClientId();
	public void setClientId(int clientId);
	public int getHandshake();
	public void setHandshake(int handshake);
	public INetConnectionCallResult getHandshakeResult();
	public INetConnectionIdle getIdleHandler();
	public int getIdleFrequency();
	public INetConnectionPublisher getPublishHandler();
	public byte[] getLeftOverData();
	/**
	 * NetConnection copies the given slice, so the caller may reuse its buffer afterwards.
	 */
	public void setLeftOverData(byte[] buffer, int offset, int len);
	public void clearLeftOverData();
	public void setLastValidateTime(long lastValidateTime);
	public long getTotalInBytes();
	public long getNextConfirmBytesReceived();
	/**
	 * In NetConnection this raises the acknowledgement point by one fixed window.
	 */
	public void incrementNextConfirmBytesReceived();
	public int getSendChunkSize();
	public int getReceiveChunkSize();
	public void setReceiveChunkSize(int receiveChunkSize);
	public int getObjectEncoding();
	public String getStreamType();
	public MediaStreamMap getStreams();
	public void registerStream(IMediaStream stream);
	public void unregisterStream(IMediaStream stream);
	public ResponseFunctions getRespFunctions();
	public AMFObj getResponseAMFObj(int id);
	public List getReqAMFObjs();
	public Map getPartialFunctions();
	/**
	 * Keyed by wms number; clearPartialFunctions removes them all.
	 */
	public void addPartialFunction(Integer wmsNumber, RequestFunction function);
	public void clearPartialFunctions();
	public NetConnectionCallResults getCallResults();
	public void handlePingResult(int pingId, boolean success);
	public void checkPingTimeout();
	public void checkLastIdlePing();
	public void doIdle();
	public void packetComplete();
	public void handleCallback(RequestFunction function);
	public void callConnect(INetConnectionCallResult resultObj, AMFDataObj connectParams);
	/**
	 * A null resultObj means NetConnection tracks no reply for the call.
	 */
	public void call(String procedureName, INetConnectionCallResult resultObj, Object... params);
	public void call(String procedureName, IMediaStream stream, INetConnectionCallResult resultObj, Object... params);
}
