/*
 * Queues response functions from any thread and writes them out in first-in order. output removes
 * functions under the lock, stopping after the first one flagged doBreak. It writes them after
 * releasing the lock, so add is not held up by slow output.
 */
package com.lanteza.wms.response;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ResponseFunctions {

	/**
	 * Every access goes through this vector's own monitor.
	 */
	private Vector functions = new Vector();

	public ResponseFunctions() {
	}

	public void add(ResponseFunction function) {
		synchronized (functions) {
			functions.add(function);
		}
	}

	public void clear() {
		synchronized (functions) {
			functions.clear();
		}
	}

	public boolean isPending() {
		boolean result = false;
		synchronized (functions) {
			result = (functions.size() > 0);
		}
		return result;
	}

	public int output(OutputStream out, int chunkSize) {
		List outputFunctions = new ArrayList();
		int bytesWritten = 0;
		
		synchronized (functions) {
			while (functions.size() > 0) {
				ResponseFunction function = (ResponseFunction) functions
						.remove(0);
				outputFunctions.add(function);
				// The breaking function is still written in this call, and anything queued after
				// it waits for the next output call.
				if (function.doBreak)
					break;
			}
		}

		try {
			if (outputFunctions.size() > 0) {
				for (Object outputFunction : outputFunctions) {
					ResponseFunction function = (ResponseFunction) outputFunction;
					bytesWritten += function.write(out,chunkSize);
				}
			}
		} catch (Exception e) {
			// Returns the byte count reached before the exception.
			WMSLoggerFactory.getLogger(ResponseFunctions.class)
					.error(Base64.lastIndexOf("", 108 + 1) + e.toString());
		}
		
		return bytesWritten;
	}
}
