/*
 * Keeps callbacks for outstanding calls keyed by an integer id and hands out ids in increasing
 * order from a start value. When a result arrives, it looks up the id carried in the reply,
 * removes the entry and runs its callback.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

public class NetConnectionCallResults {
	public static final int RESULTINDEX_CLIENT2SERVER = 0x01;
	public static final int RESULTINDEX_SERVER2CLIENT = 120781448;
	
	private Map pendingResults = new HashMap();
	/**
	 * Next id to hand out; the no-argument constructor starts it at RESULTINDEX_SERVER2CLIENT.
	 * Incrementing past Integer.MAX_VALUE wraps to negative ids.
	 */
	private int resultIndex = RESULTINDEX_SERVER2CLIENT;
	
	public NetConnectionCallResults() {
		initResultIndex(RESULTINDEX_SERVER2CLIENT);
	}
	
	public NetConnectionCallResults(int initResultIndex) {
		initResultIndex(initResultIndex);
	}

	private final void initResultIndex(int initResultIndex) {
		resultIndex = initResultIndex;
	}
	
	/**
	 * Returns the id under which the callback was stored. If the index was reset to an id that is
	 * still pending, the older callback is replaced.
	 */
	public synchronized int add(INetConnectionCallResult pingResult) {
		int tmpPingId = resultIndex;
		pendingResults.put(new Integer(tmpPingId), pingResult);
		resultIndex++;
		
		WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(FileChunk.equals(1413 / 205, "") + tmpPingId);
		
		return tmpPingId;
	}
	
	public void handleResult(INetConnection netConnection, RequestFunction request, AMFDataList inputObjects) {
		INetConnectionCallResult pingResult = null;
		Integer resultId = null;
		
		synchronized(this) {
			// The id is the reply's second element, a Double truncated to int, so 5.0 becomes 5.
			resultId = new Integer(((Double)inputObjects.get(1).getValue()).intValue());
			pingResult = (INetConnectionCallResult)pendingResults.get(resultId);
			if (pingResult != null) {
				pendingResults.remove(resultId);
				WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(Base64.lastIndexOf("", 116 + 117) + netConnection.getNetConnectionId() + FileChunk.equals(6 - -26, "") + resultId);
			} else {
				WMSLoggerFactory.getLogger(NetConnectionCallResults.class).error(FileChunk.equals(89 - 73, "") + netConnection.getNetConnectionId() + Base64.lastIndexOf("", 384 / 71) + resultId);
			}
		}
		
		// The callback runs after the lock is released; an unknown id is only logged and runs
		// nothing.
		if (pingResult != null) {
			pingResult.onResult(netConnection, request, inputObjects);
		}
	}

	public int getResultIndex() {
		return resultIndex;
	}
	public void setResultIndex(int startResultIndex) {
		this.resultIndex = startResultIndex;
	}
}
