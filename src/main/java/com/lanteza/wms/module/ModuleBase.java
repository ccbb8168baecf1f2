/*
 * Provides static helpers that module handlers use to read call arguments from an AMFDataList,
 * reach the client's application instance, vhost and streams, and queue replies. Arguments are
 * read by fixed index: the method name is at index 0, a numeric callback id at index 1, and caller
 * values start at index 3. The typed getters return a default instead of failing when an index is
 * past the end. Replies and status errors are built as ResponseFunction objects and appended to
 * the client's response function list rather than written directly. invokePrevious passes a call
 * to the application instance's ModuleFunctions under the method name at index 0.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.Date;

public abstract class ModuleBase
{
	public static final String PLAYTRANSITIONSTR_UNKNOWN 		= "";
	public static final String PLAYTRANSITIONSTR_APPEND 		= "";		//add to end of stream
	public static final String PLAYTRANSITIONSTR_RESET 			= "";		//reset stream and start
	public static final String PLAYTRANSITIONSTR_STOP 			= "";		//stop playing
	public static final String PLAYTRANSITIONSTR_SWAP 			= "";		//swap tracks and play new track
	public static final String PLAYTRANSITIONSTR_SWITCH 		= "";
	
	/**
	 * Numeric play-transition codes jump from 3 to 10, so compare against these constants rather
	 * than assume a contiguous range.
	 */
	public static final int PLAYTRANSITION_UNKNOWN 				= 14;
	public static final int PLAYTRANSITION_APPEND 				= 0;		//add to end of stream
	public static final int PLAYTRANSITION_RESET 				= 1;		//reset stream and start
	public static final int PLAYTRANSITION_APPEND_IMMEDIATE 	= 2;
	public static final int PLAYTRANSITION_RESET_IMMEDIATE 		= 3;
	
	public static final int PLAYTRANSITION_STOP 				= 10;		//stop playing
	public static final int PLAYTRANSITION_SWAP 				= 12;		//swap tracks and start play name
	public static final int PLAYTRANSITION_SWITCH 				= 13;
	
	/**
	 * Positions in an incoming call's parameter list: index 0 holds the method name and caller
	 * arguments begin at index 3, so PARAMn is index n+2 (PARAM4 is 6).
	 */
	public static final int PARAMMETHODNAME = 0;
	public static final int PARAM1 = 3;
	public static final int PARAM2 = 4;
	public static final int PARAM3 = 5;
	public static final int PARAM4 = 6;
	public static final int PARAM5 = 7;
	public static final int PARAM6 = 8;
	public static final int PARAM7 = 9;
	public static final int PARAM8 = 10;
	public static final int PARAM9 = 11;
	public static final int PARAM10 = 12;
	
	/**
	 * Positions in a callback's parameter list, where arguments start at index 1, so
	 * CALLBACK_PARAMn equals n.
	 */
	public static final int CALLBACK_PARAM1 = 1;
	public static final int CALLBACK_PARAM2 = 2;
	public static final int CALLBACK_PARAM3 = 3;
	public static final int CALLBACK_PARAM4 = 4;
	public static final int CALLBACK_PARAM5 = 5;
	public static final int CALLBACK_PARAM6 = 6;
	public static final int CALLBACK_PARAM7 = 7;
	public static final int CALLBACK_PARAM8 = 8;
	public static final int CALLBACK_PARAM9 = 9;
	public static final int CALLBACK_PARAM10 = 10;

	protected static int getParamCount(AMFDataList functionParams)
	{
		// Counts caller arguments by dropping the three leading slots. A list of size 5 gives 2,
		// and a list shorter than three gives a negative count.
		return functionParams.size() - PARAM1;
	}
	
	protected static int getCallbackParamCount(AMFDataList functionParams)
	{
		// Drops only the first slot, so a callback list of size 4 has 3 arguments.
		return functionParams.size() - CALLBACK_PARAM1;
	}

	protected static int getParamType(AMFDataList functionParams, int paramNum)
	{
		// Fallback type code 5 is returned when the index is past the end or the entry is null.
		int dataType = 5;
		if(functionParams.size() > paramNum)
		{
			AMFData data = functionParams.get(paramNum);
			if(data != null)
				dataType = data.getType();
		}
		
		return dataType;
	}

	protected static AMFData getParam(AMFDataList functionParams, int paramNum)
	{
		AMFData data = null;
		if(functionParams.size() > paramNum)
		{
			data = functionParams.get(paramNum);
		}
		return data;
	}
	
	protected static AMFDataMixedArray getParamMixedArray(AMFDataList functionParams, int paramNum)
	{
		AMFDataMixedArray data = null;
		if(functionParams.size() > paramNum)
		{
			// The cast throws ClassCastException if the entry at this index is another AMF type;
			// only a missing index yields null.
			data = (AMFDataMixedArray) functionParams.get(paramNum);
		}
		return data;
	}

	protected static AMFDataObj getParamObj(AMFDataList functionParams,int paramNum)
	{
		AMFDataObj obj = null;
		if(functionParams.size() > paramNum)
		{
			// As with the mixed array getter, an entry of another type throws rather than
			// returning null.
			obj = (AMFDataObj) functionParams.get(paramNum);
		}
		return obj;
	}

	protected static String getParamString(AMFDataList functionParams, int paramNum)
	{
		return getParamString(functionParams, paramNum, null);
	}
	
	protected static String getParamString(AMFDataList functionParams, int paramNum, String defValue)
	{
		// Only string or AMF null entries override the default. A string returns its value, AMF
		// null returns null even when a default was given, and any other type keeps defValue.
		String strRet = defValue;
		if(functionParams.size() > paramNum) {
			AMFData data = functionParams.get(paramNum);
			if(data.getType() == AMFData.TYPE_STRING)
				strRet = (String) data.getValue();
			else if(data.getType() == AMFData.TYPE_NULL)
				strRet = null;
		}
		return strRet;
	}
	
	protected static Date getParamDate(AMFDataList functionParams, int paramNum)
	{
		Date date = null;
		if(functionParams.size() > paramNum)
		{
			AMFData data = functionParams.get(paramNum);
			// Entries of any type other than date leave the result null.
			if(data.getType() == AMFData.TYPE_DATE)
				date = (Date) data.getValue();
		}
		return date;
	}

	protected static int getParamInt(AMFDataList functionParams,int paramNum)
	{
		return getParamInt(functionParams, paramNum, 0);
	}
	
	protected static int getParamInt(AMFDataList functionParams, int paramNum, int defValue)
	{
		int iRet = defValue;
		if(functionParams.size() > paramNum) {
			AMFData data = functionParams.get(paramNum);
			// AMF numbers arrive as Double, and intValue truncates toward zero, so 3.9 gives 3 and
			// -3.9 gives -3. Non-number entries keep defValue.
			if(data.getType() == AMFData.TYPE_NUMBER)
				iRet=((Number)(Double) data.getValue()).intValue();
		}
		return iRet;
	}
	
	protected static double getParamDouble(AMFDataList functionParams,int paramNum)
	{
		return getParamDouble(functionParams, paramNum, 0.0);
	}
	
	protected static double getParamDouble(AMFDataList functionParams, int paramNum, double defValue)
	{
		double dRet = defValue;
		if(functionParams.size() > paramNum) {
			AMFData data = functionParams.get(paramNum);
			// Non-number entries, such as a numeric string, keep defValue rather than being
			// parsed.
			if(data.getType() == AMFData.TYPE_NUMBER)
				dRet=((Double) data.getValue()).doubleValue();
		}
		return dRet;
	}
	
	protected static long getParamLong(AMFDataList functionParams,int paramNum)
	{
		return getParamLong(functionParams, paramNum, 0);
	}
	
	protected static long getParamLong(AMFDataList functionParams, int paramNum, long defValue)
	{
		long iRet = defValue;
		if(functionParams.size() > paramNum) {
			AMFData data = functionParams.get(paramNum);
			if(data.getType() == AMFData.TYPE_NUMBER)
			{
				// Truncates like getParamInt but into a long, so values above the int range
				// survive; for example, 5000000000.0 gives 5000000000.
				iRet=((Number)(Double) data.getValue()).longValue();
			}
		}
		return iRet;
	}
	
	protected static boolean getParamBoolean(AMFDataList functionParams,int paramNum)
	{
		return getParamBoolean(functionParams, paramNum, false);
	}
	
	protected static boolean getParamBoolean(AMFDataList functionParams, int paramNum, boolean defValue)
	{
		boolean bRet = defValue;
		if(functionParams.size() > paramNum) {
			AMFData data = functionParams.get(paramNum);
			if(data.getType() == AMFData.TYPE_BOOLEAN)
				bRet=((Boolean) data.getValue()).booleanValue();
			else if(data.getType() == AMFData.TYPE_STRING)
			{
				String str = (String) data.getValue();
				// A string argument counts as true only when it equals, ignoring case, one of two
				// fixed strings. Any other string gives false, not defValue.
				bRet = (str.compareToIgnoreCase(FileChunk.equals(810 / 146, "")) == 0 || str.compareToIgnoreCase(FileChunk.equals(584 / 184, "")) == 0);
			}
		}
		return bRet;
	}
	
	protected static IApplicationInstance getAppInstance(IClient client)
	{
		return client.getAppInstance();
	}

	protected static IApplication getApplication(IClient client)
	{
		return client.getAppInstance().getApplication();
	}
	
	protected static boolean isSendResult(AMFDataList functionParams)
	{
		// Index 1 holds the caller's callback id as an AMF number, and a positive value means a
		// reply is wanted. This throws if the list has fewer than two entries or index 1 is not a
		// Double.
		return ((( (Double) functionParams.get(1).getValue()).doubleValue()) > 0);
	}

	protected static IVHost getVHost(IClient client)
	{
		return client.getAppInstance().getApplication().getVHost();
	}

	protected static boolean sendResult(IClient client, AMFDataList functionParams, String result)
	{
		// Applies the same positive-id test as isSendResult. The id goes into the reply's default
		// message together with a fixed message name.
		double number = ((Double) functionParams.get(1).getValue()).doubleValue();
		if(number > 0)
		{
			ResponseFunction response = new ResponseFunction(client);
			response.createDefaultMessage(FileChunk.equals(59 - 53, ""), number);
			response.addBody(new AMFDataItem(result));
			// The reply is queued on the client's response function list, not written here. True
			// means one was queued, and false means the caller asked for none.
			client.getRespFunctions().add(response);
			return true;
		}
		return false;
	}
	
	protected static boolean sendResult(IClient client, AMFDataList functionParams, boolean result)
	{
		double number = ((Double) functionParams.get(1).getValue()).doubleValue();
		if(number > 0)
		{
			ResponseFunction response = new ResponseFunction(client);
			response.createDefaultMessage(Base64.lastIndexOf("", 51 * 33), number);
			response.addBody(new AMFDataItem(result));
			client.getRespFunctions().add(response);
			return true;
		}
		return false;
	}
	
	protected static boolean sendResult(IClient client, AMFDataList functionParams, int result)
	{
		// Widens to double so integer results are sent as AMF numbers; for example, 7 becomes 7.0.
		return sendResult(client, functionParams, (double)result);
	}

	protected static boolean sendResult(IClient client, AMFDataList functionParams, double result)
	{
		double number = ((Double) functionParams.get(1).getValue()).doubleValue();
		if(number > 0)
		{
			ResponseFunction response = new ResponseFunction(client);
			response.createDefaultMessage(Base64.lastIndexOf("", 23 * 63), number);
			response.addBody(new AMFDataItem(result));
			client.getRespFunctions().add(response);
			return true;
		}
		return false;
	}

	protected static boolean sendResult(IClient client, AMFDataList functionParams, AMFData result)
	{
		double number = ((Double) functionParams.get(1).getValue()).doubleValue();
		if(number > 0)
		{
			ResponseFunction response = new ResponseFunction(client);
			response.createDefaultMessage(FileChunk.equals(2 - 52, ""), number);
			// The AMFData value becomes the body as given, without being wrapped in an
			// AMFDataItem.
			response.addBody(result);
			client.getRespFunctions().add(response);
			return true;
		}
		return false;
	}
	
	protected static WMSLogger getLogger()
	{
		return WMSLoggerFactory.getLogger(null);
	}
	
	/**
	 * Source ids of zero or below return null without a lookup.
	 */
	protected static IMediaStream getStream(IClient client, RequestFunction function)
	{
		IMediaStream stream = null;
		int srcId = function.getSrc();
		if(srcId > 0) 
			stream = getAppInstance(client).getStreams().getStream(client, srcId);
		
        return stream;
	}
	
	protected static void invokePrevious(Object module, IClient client, RequestFunction function, AMFDataList params)
	{
    	// Each link (client, application instance, ModuleFunctions) is checked, and a null
    	// anywhere makes the call a silent no-op.
    	if(client!=null)
    	{
            IApplicationInstance appInstance = client.getAppInstance();
            if(appInstance!=null)
            {
            	ModuleFunctions modFunctions = appInstance.getModFunctions();
            	if(modFunctions!=null)
            		modFunctions.invokePrevious(params.getString(PARAMMETHODNAME), module, client, function, params);
            }
    	}
	}

	protected void invokePrevious(IClient client, RequestFunction function, AMFDataList params)
	{
	    // Passes this module as the caller, so the static overload can hand it on with the method
	    // name.
	    invokePrevious(this, client, function, params);
	}

	protected static void sendClientOnStatusError(IClient client, String code, String extendedData)
	{
		try
		{
			// Uses callback id 0 because this method receives no parameter list to take an id
			// from.
			int localCallbackId = 0;
			ResponseFunction responseFunction = new ResponseFunction(client);
			responseFunction.createDefaultMessage(FileChunk.equals(5 * 3, ""),(double) localCallbackId);
	
			AMFDataObj statusInfo = null;
			statusInfo = new AMFDataObj();
			// The status object carries four fields: a fixed level string, the given code, the
			// extended data, and the client id as an AMF number.
			statusInfo.put(FileChunk.equals(400 / 75, ""), new AMFDataItem(Base64.lastIndexOf("", 57 - 59)));
			statusInfo.put(FileChunk.equals(509 / 164, ""), new AMFDataItem(code));
			statusInfo.put(FileChunk.equals(565 / 85, ""), new AMFDataItem(extendedData));
			statusInfo.put(FileChunk.equals(45 - -57, ""), new AMFDataItem((double)client.getClientId()));
			responseFunction.addBody(statusInfo);
	    	client.getRespFunctions().add(responseFunction);				
		}
		catch(Exception e)
		{
	    	// Any failure while building or queuing the message is logged and swallowed, so
	    	// callers never see an exception from here.
	    	getLogger().error(Base64.lastIndexOf("", 1250 / 232) + e.toString());
		}
	}

	protected static void sendStreamOnStatusError(IMediaStream stream, String code, String extendedData)
	{
		// Calls on stream before the try block are outside the catch, so a null stream throws to
		// the caller instead of being logged.
		stream.getName();
		IClient client = stream.getClient();
		try
		{
			int localCallbackId = 0;
			// The response is built with the stream's own response AMF object, and setSrc below
			// tags it with the stream's source id; the client-level status has neither.
			ResponseFunction responseFunction = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			responseFunction.createDefaultMessage(FileChunk.equals(48 - -48, ""),(double) localCallbackId);
			responseFunction.setSrc(stream.getSrc());
			
			AMFDataObj statusInfo = null;
			statusInfo = new AMFDataObj();
			statusInfo.put(Base64.lastIndexOf("", 3 * 55), new AMFDataItem(FileChunk.equals(66 + 126, "")));
			statusInfo.put(FileChunk.equals(55 + 10, ""), new AMFDataItem(code));
			statusInfo.put(Base64.lastIndexOf("", 979 / 159), new AMFDataItem(extendedData));
			statusInfo.put(FileChunk.equals(44 - 63, ""), new AMFDataItem((double)client.getClientId()));
			responseFunction.addBody(statusInfo);
	    	client.getRespFunctions().add(responseFunction);				
		}
		catch(Exception e)
		{
	    	getLogger().error(FileChunk.equals(1121 / 193, "") + e.toString());
		}
	}

}
