/*
 * Matches replies from a client with callbacks for calls the server made to it. add files a
 * callback under the next id. handleResult reads the id from the reply's second parameter, removes
 * the callback and runs it, so each id is answered at most once.
 */
package com.lanteza.wms.client;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

public class ClientCallResults
{
	/**
	 * First id handed out; setResultIndex can move the counter elsewhere.
	 */
	public static final int RESULTINDEX_SERVER2CLIENT = 120781448;

	private Map<Integer, IModuleCallResult> pendingResults = new HashMap<Integer, IModuleCallResult>();
	private int resultIndex = RESULTINDEX_SERVER2CLIENT;

	public synchronized int add(IModuleCallResult resultObj)
	{
		int resultId = resultIndex++;
		pendingResults.put(new Integer(resultId), resultObj);
		return resultId;
	}

	public void handleResult(IClient client, RequestFunction function, AMFDataList params)
	{
		IModuleCallResult resultObj = null;
		Integer resultId = null;
		synchronized(this)
		{
			// The id is expected as a Double and truncated to int; a reply with no pending call is
			// only logged.
			resultId = new Integer(((Double)params.get(1).getValue()).intValue());
			resultObj = pendingResults.remove(resultId);
		}
		// The callback runs after the lock is released, so a slow callback does not hold up add.
		if (resultObj != null)
			resultObj.onResult(client, function, params);
		else
			WMSLoggerFactory.getLogger(ClientCallResults.class).debug("handleResult: no call for result " + resultId);
	}

	public synchronized void setResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}
}
