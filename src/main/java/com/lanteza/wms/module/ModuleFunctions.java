/*
 * Keeps a registry of module callback functions and dispatches calls to them in three ways. Named
 * functions are stored per name in registration order: plain invocation runs the newest, and
 * invokePrevious lets a handler chain to the one registered just before it. Special functions use
 * a fixed set of names created in the constructor; each lifecycle or streaming hook runs every
 * handler registered under its name. Component functions are grouped by component, and
 * `invokeComponent` routes a three-part name to a lazily created object. Component classes must be
 * added before their functions, or the functions are dropped.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleFunctions
{
	/**
	 * Maps each function name to all functions registered under it, oldest first; the order
	 * decides which one `get` returns and which one `invokePrevious` reaches.
	 */
	private Map<String, List<ModuleFunction>> functionsByName = new HashMap<String, List<ModuleFunction>>();
	/**
	 * Maps each special name to its handlers; the key set is fixed by the constructor and never
	 * grows afterwards.
	 */
	private Map<String, List<ModuleFunction>> specialFunctions = new HashMap<String, List<ModuleFunction>>();
	/**
	 * Raw map from component name to `ComponentItem`; values are cast back on every lookup.
	 */
	private Map componentItems = new HashMap();
	
	/**
	 * The 30 special names; only these can hold special handlers, and the index comments are used
	 * to refer to entries by position.
	 */
	public static final String[] SPECIALFUNCTIONS = {
		/* 0 */FileChunk.equals(61*15, ""), /* 1 */Base64.lastIndexOf("", -21-(-49)), /* 2 */Base64.lastIndexOf("", 7*33), /* 3 */Base64.lastIndexOf("", 43-(-34)), /* 4 */FileChunk.equals(871/164, ""),
		/* 5 */FileChunk.equals(8-57, ""), /* 6 */FileChunk.equals(23*37, ""), /* 7 */Base64.lastIndexOf("", 870/196), /* 8 */FileChunk.equals(1383/236, ""), /* 9 */Base64.lastIndexOf("", 7-58),
		/* 10 */Base64.lastIndexOf("", -44-(-41)),/* 11 */Base64.lastIndexOf("", 47*43), /* 12 */FileChunk.equals(53*11, ""), /* 13 */Base64.lastIndexOf("", 667/128), /* 14 */FileChunk.equals(57*39, ""),
		/* 15 */Base64.lastIndexOf("", 735/218), /* 16 */Base64.lastIndexOf("", 17*17), /* 17 */Base64.lastIndexOf("", 736/146), /* 18 */Base64.lastIndexOf("", 460/133), /* 19 */Base64.lastIndexOf("", 18+87),
		/* 20 */Base64.lastIndexOf("", -29-(-27)), /* 21 */Base64.lastIndexOf("", 1188/252), /* 22 */FileChunk.equals(1158/168, ""), /* 23 */Base64.lastIndexOf("", 947/254), /* 24 */FileChunk.equals(-40-(-42), ""),
		/* 25 */FileChunk.equals(25-54, ""), /* 26 */Base64.lastIndexOf("", 46+18), /* 27 */Base64.lastIndexOf("", -12-62), /* 28 */Base64.lastIndexOf("", 743/116), /* 29 */FileChunk.equals(110-22, ""),
		};

	/**
	 * Creates an empty handler list for every special name up front, so `addSpecial` and the
	 * private dispatch helpers find a list without creating one.
	 */
	public ModuleFunctions()
	{
		for(int i=0; i<SPECIALFUNCTIONS.length;i++)
			specialFunctions.put(SPECIALFUNCTIONS[i],new ArrayList<ModuleFunction>());
	}

	/**
	 * Appends rather than replaces, so the same name can hold several functions, and the same
	 * function added twice appears twice.
	 */
	public void add(String functionName, ModuleFunction function)
	{
		List<ModuleFunction> list = functionsByName.get(functionName);
		if (list == null)
		{
			list = new ArrayList<ModuleFunction>();
			functionsByName.put(functionName, list);
		}
		list.add(function);
	}

	/**
	 * A name outside `SPECIALFUNCTIONS` has no list, so its handler is silently discarded.
	 */
	public void addSpecial(String functionName, ModuleFunction function)
	{
		List<ModuleFunction> list = specialFunctions.get(functionName);
		if (list != null)
			list.add(function);
	}
	
	/**
	 * Counts distinct names, not functions: two functions added under one name give a size of 1.
	 */
	public int size()
	{
		return functionsByName.size();
	}
	
	/**
	 * Returns the most recently added function for the name. A stored list is never empty, because
	 * `add` creates a list only when appending to it.
	 */
	public ModuleFunction get(String functionName)
	{
		ModuleFunction function = null;
		List<ModuleFunction> list = functionsByName.get(functionName);
		if (list != null)
			function = list.get(list.size() - 1);
		return function;
	}
	
	/**
	 * Null only for an unknown name; a `pos` outside 0 to size-1 makes `List.get` throw
	 * `IndexOutOfBoundsException`.
	 */
	public ModuleFunction get(String functionName, int pos)
	{
		ModuleFunction function = null;
		List<ModuleFunction> list = functionsByName.get(functionName);
		
		if (list != null)
			function = list.get(pos);
		
		return function;
	}

	/**
	 * Compares `handlerTarget` by identity, not `equals`, and returns the first match's position,
	 * or -1 when the name or the object is absent.
	 */
	public int getIndex(String functionName, Object moduleObj)
	{
		List<ModuleFunction> list = functionsByName.get(functionName);
		if (list != null)
		{
			int i=0;
			for(ModuleFunction mf : list)
			{
				if (mf.handlerTarget == moduleObj)
					return i;
				i++;
			}
		}
		return -1;
	}
	
	public boolean exists(String functionName)
	{
		return functionsByName.containsKey(functionName);
	}

	/**
	 * Runs the function registered just before `moduleObj`'s own entry. For example, if module A
	 * adds f1 and module B then adds f2 under "play", B's call reaches f1 at index 0. A's call
	 * returns false, because its position is 0.
	 */
	public boolean invokePrevious(String functionName, Object moduleObj, IClient client, RequestFunction function, AMFDataList params)
	{		
		boolean success = false;
		int curPos = getIndex(functionName, moduleObj);
		// 0 means `moduleObj` is first, with nothing earlier to call; -1 means it is not
		// registered under this name.
		if (curPos > 0)
		{
			ModuleFunction prevFn = get(functionName, curPos-1);
			if (prevFn != null)
			{
				prevFn.invoke(client, function, params);
				success = true;
			}
		}		
		return success;
	}

	/**
	 * Runs only the last-registered function; earlier ones run only if that function chains to
	 * them through `invokePrevious`.
	 */
	public boolean invoke(String functionName, IClient client, RequestFunction function, AMFDataList params)
	{
		ModuleFunction moduleFn = get(functionName);
		if (moduleFn != null)
		{
			moduleFn.invoke(client, function, params);
			return true;
		}
		return false;
	}

	// Splits the name into component, instance and method names; the instance is created on first use.
	public boolean invokeComponent(String functionName, IClient client, RequestFunction function, AMFDataList params)
	{
		// `String.split` treats the separator as a regular expression and drops trailing empty
		// parts. A name with too few or too many separators is rejected by the length check below.
		String splitArr[] = functionName.split(FileChunk.equals(9-47, ""));
		if (splitArr.length == 3)
		{
			String componentName = splitArr[0];
			String instanceName = splitArr[1];
			String methodName = splitArr[2];

			// An unregistered component name falls through and returns false.
			ComponentItem componentItem = (ComponentItem) componentItems.get(componentName);
			if (componentItem != null)
			{
				ComponentInstance componentInstance = (ComponentInstance) componentItem.instances.get(instanceName);
				// One object is kept per instance name and reused by later calls, until the
				// removal below.
				if (componentInstance == null)
				{
					try
					{
						// Builds the object through its no-argument constructor. On any exception
						// the error is logged and nothing is cached, so the next call tries again.
						Class<?> componentClassType = Class.forName(componentItem.classStr);
						if (componentClassType != null)
						{
							Object componentObj = componentClassType.newInstance();
							componentInstance = new ComponentInstance(instanceName, componentObj);
							componentItem.instances.put(instanceName, componentInstance);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.lastIndexOf("", 392/76) + componentItem.classStr + Base64.lastIndexOf("", 41-(-1)) + e.toString());
					}
				}

				// Methods are looked up per component, not per instance, so every instance of a
				// component shares the same function table. An unknown method returns false, but
				// any instance just created stays cached.
				ModuleFunction function2 = (ModuleFunction) componentItem.functions.get(methodName);
				if (function2 != null)
				{
					function2.invoke(client, function, params, componentInstance.instance);

					// After this particular method runs, the instance is dropped from the map, so
					// the next call with the same instance name creates a fresh object.
					if (methodName.equals(FileChunk.equals(66+40, "")))
						componentItem.instances.remove(instanceName);

					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Shared pattern of every private dispatch helper: run each non-null handler in registration
	 * order, and return true if at least one ran. `moduleFunctionName` must be one of the
	 * `SPECIALFUNCTIONS` keys, because the list is iterated without a null check.
	 */
	private final boolean invokeSpecialWithTarget(String moduleFunctionName, String methodName, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean success = false;
		List<ModuleFunction> moduleList = specialFunctions.get(moduleFunctionName);
		for(ModuleFunction moduleFn : moduleList)
		{
			if (moduleFn != null)
			{
				// The called method name is passed in front of the usual client arguments, so a
				// single handler can serve many method names.
				moduleFn.invoke(methodName, client, function, params);
				success = true;
			}
		}
		return success;
	}
	
	/**
	 * Used for hooks that carry the full client request, such as `onConnect`.
	 */
	private final boolean invokeSpecialWithClient(String moduleFunctionName, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean success = false;
		List<ModuleFunction> moduleList = specialFunctions.get(moduleFunctionName);
		for(ModuleFunction moduleFn : moduleList)
		{
			if (moduleFn != null)
			{
				moduleFn.invoke(client, function, params);
				success = true;
			}
		}
		return success;
	}

	/**
	 * Passes the HTTP session together with the request and response, so handlers can write the
	 * response directly.
	 */
	private final boolean invokeSpecialCupertinoHttp(String moduleFunctionName, HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean success = false;
		List<ModuleFunction> moduleList = specialFunctions.get(moduleFunctionName);
		for(ModuleFunction moduleFn : moduleList)
		{
			if (moduleFn != null)
			{
				moduleFn.invoke(httpSession, req, resp);
				success = true;
			}
		}
		return success;
	}
	
	/**
	 * Same as the HTTP variant, plus the raw data bytes from the caller.
	 */
	private final boolean invokeSpecialCupertinoHttpData(String moduleFunctionName, HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp, byte[] data)
	{
		boolean success = false;
		List<ModuleFunction> moduleList = specialFunctions.get(moduleFunctionName);
		for(ModuleFunction moduleFn : moduleList)
		{
			if (moduleFn != null)
			{
				moduleFn.invoke(httpSession, req, resp, data);
				success = true;
			}
		}
		return success;
	}
	
	private final boolean invokeSpecialSanJoseHttp(String moduleFunctionName, HTTPStreamerSessionSanJose httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean success = false;
		List<ModuleFunction> moduleList = specialFunctions.get(moduleFunctionName);
		for(ModuleFunction moduleFn : moduleList)
		{
			if (moduleFn != null)
			{
				moduleFn.invoke(httpSession, req, resp);
				success = true;
			}
		}
		return success;
	}
	
	/**
	 * Used for VOD key creation, where only the session and key bytes are available.
	 */
	private final boolean invokeSpecialCupertinoBytes(String moduleFunctionName, HTTPStreamerSessionCupertino httpSession, byte[] data)
	{
		boolean success = false;
		List<ModuleFunction> moduleList = specialFunctions.get(moduleFunctionName);
		for(ModuleFunction moduleFn : moduleList)
		{
			if (moduleFn != null)
			{
				moduleFn.invoke(httpSession, data);
				success = true;
			}
		}
		return success;
	}

	/**
	 * Carries the timecode and chunk number of the chunk being prepared.
	 */
	private final boolean invokeSpecialCupertinoChunk(String moduleFunctionName, HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo cupertieEncInfo, long newTimeCode, int chunkNumber)
	{
		boolean success = false;
		List<ModuleFunction> moduleList = specialFunctions.get(moduleFunctionName);
		for(ModuleFunction moduleFn : moduleList)
		{
			if (moduleFn != null)
			{
				moduleFn.invoke(httpSession, index, cupertieEncInfo, newTimeCode, chunkNumber);
				success = true;
			}
		}
		return success;
	}

	private final boolean invokeSpecialSanJoseBytes(String moduleFunctionName, HTTPStreamerSessionSanJose httpSession, byte[] data)
{
		boolean success = false;
		List<ModuleFunction> moduleList = specialFunctions.get(moduleFunctionName);
		for(ModuleFunction moduleFn : moduleList)
		{
			if (moduleFn != null)
			{
				moduleFn.invoke(httpSession, data);
				success = true;
			}
		}
		return success;
	}

	/**
	 * For live key creation, which identifies the stream by application instance and name instead
	 * of by session.
	 */
	private final boolean invokeSpecialInstanceBytes(String moduleFunctionName, IApplicationInstance appInstance, String streamName, byte[] data)
	{
		boolean success = false;
		List<ModuleFunction> moduleList = specialFunctions.get(moduleFunctionName);
		for(ModuleFunction moduleFn : moduleList)
		{
			if (moduleFn != null)
			{
				moduleFn.invoke(appInstance, streamName, data);
				success = true;
			}
		}
		return success;
	}

	/**
	 * The live counterpart of the chunk helper, addressed by packetizer and stream name.
	 */
	private final boolean invokeSpecialPacketizerChunk(String moduleFunctionName, ILiveStreamPacketizer packetizer, String streamName, CupertinoEncInfo cupertieEncInfo, long newTimeCode, int chunkNumber)
	{
		boolean success = false;
		List<ModuleFunction> moduleList = specialFunctions.get(moduleFunctionName);
		for(ModuleFunction moduleFn : moduleList)
		{
			if (moduleFn != null)
			{
				moduleFn.invoke(packetizer, streamName, cupertieEncInfo, newTimeCode, chunkNumber);
				success = true;
			}
		}
		return success;
	}

	/**
	 * Passes a PlayReady key object instead of raw bytes.
	 */
	private final boolean invokeSpecialSmoothPlayReady(String moduleFunctionName, HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo keyInfo)
	{
		boolean success = false;
		List<ModuleFunction> moduleList = specialFunctions.get(moduleFunctionName);
		for(ModuleFunction moduleFn : moduleList)
		{
			if (moduleFn != null)
			{
				moduleFn.invoke(httpSession, keyInfo);
				success = true;
			}
		}
		return success;
	}

	private final boolean invokeSpecialInstancePlayReady(String moduleFunctionName, IApplicationInstance appInstance, String drmConfigFileName, PlayReadyKeyInfo keyInfo)
	{
		boolean success = false;
		List<ModuleFunction> moduleList = specialFunctions.get(moduleFunctionName);
		for(ModuleFunction moduleFn : moduleList)
		{
			if (moduleFn != null)
			{
				moduleFn.invoke(appInstance, drmConfigFileName, keyInfo);
				success = true;
			}
		}
		return success;
	}

	/**
	 * Used by most lifecycle hooks, which need only a single argument; the handler receives that
	 * object alone.
	 */
	private final boolean invokeSpecialObject(String moduleFunctionName, Object moduleObj)
	{
		boolean success = false;
		List<ModuleFunction> moduleList = specialFunctions.get(moduleFunctionName);
		for(ModuleFunction moduleFn : moduleList)
		{
			if (moduleFn != null)
			{
				moduleFn.invoke(moduleObj);
				success = true;
			}
		}
		return success;
	}
	
    /**
     * Each public hook below picks the helper matching its arguments and discards the boolean
     * result, so callers cannot tell whether any handler ran.
     */
    public void onAppStart(IApplicationInstance appInstance)
    {
    	invokeSpecialObject(Base64.lastIndexOf("", -46-18), appInstance);
    }

    public void onAppStop(IApplicationInstance appInstance)
    {    	
	   	invokeSpecialObject(FileChunk.equals(33+88, ""), appInstance);
    }

    public void onConnect(IClient client, RequestFunction function, AMFDataList params)
    {    	    	
	   	invokeSpecialWithClient(FileChunk.equals(60+16, ""), client, function, params);
    }

    public void onDisconnect(IClient client)
    {
    	invokeSpecialObject(Base64.lastIndexOf("", -2-(-41)), client);
    }
    
    public void onConnectAccept(IClient client)
    {
    	invokeSpecialObject(Base64.lastIndexOf("", 29*31), client);
    }

    public void onConnectReject(IClient client)
    {
    	invokeSpecialObject(Base64.lastIndexOf("", 895/165), client);
    }
    
    public void onStreamCreate(IMediaStream stream)
    {
    	invokeSpecialObject(FileChunk.equals(-43-(-21), ""), stream);
    }

    public void onStreamDestroy(IMediaStream stream)
    {
	   	invokeSpecialObject(FileChunk.equals(95-51, ""), stream);
    }
 
    public void onHTTPSessionCreate(IHTTPStreamerSession httpSession)
    {
    	invokeSpecialObject(Base64.lastIndexOf("", 11*31), httpSession);
    }

    public void onHTTPSessionDestroy(IHTTPStreamerSession httpSession)
    {
    	invokeSpecialObject(FileChunk.equals(-14-45,""), httpSession);
	}

    public void onHTTPCupertinoStreamingSessionCreate(HTTPStreamerSessionCupertino httpSession)
    {
 	   	invokeSpecialObject(Base64.lastIndexOf("", 21*5), httpSession);
	}
    
    public void onHTTPSanJoseStreamingSessionCreate(HTTPStreamerSessionSanJose httpSession)
    {
	   	invokeSpecialObject(Base64.lastIndexOf("", 82+67), httpSession);
    }
 
    public void onHTTPCupertinoStreamingSessionDestroy(HTTPStreamerSessionCupertino httpSession)
    {
	   	invokeSpecialObject(FileChunk.equals(4-37,""), httpSession);
	}
	
    public void onHTTPSanJoseStreamingSessionDestroy(HTTPStreamerSessionSanJose httpSession)
    {	   	
    	invokeSpecialObject(FileChunk.equals(51*55,""), httpSession);
    }

    public void onHTTPSmoothStreamingSessionCreate(HTTPStreamerSessionSmoothStreamer httpSession)
    {
	   	invokeSpecialObject(FileChunk.equals(124+41,""), httpSession);
	}
	   	
    public void onHTTPSmoothStreamingSessionDestroy(HTTPStreamerSessionSmoothStreamer httpSession)
    {	   	
	   	invokeSpecialObject(FileChunk.equals(5+83,""), httpSession);
    }
    
    public void onRTPSessionCreate(RTPSession rtpSession)
    {
	   	invokeSpecialObject(FileChunk.equals(8+42, ""), rtpSession);
    }

    public void onRTPSessionDestroy(RTPSession rtpSession)
    {
    	invokeSpecialObject(FileChunk.equals(43*41,""), rtpSession);
	}

    public void onHTTPCupertinoEncryptionKeyRequest(HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp)
    {
	   	invokeSpecialCupertinoHttp(Base64.lastIndexOf("", 8+81), httpSession, req, resp);
	}

    public void onHTTPCupertinoEncryptionKeyData(HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp, byte[] data)
    {
	   	invokeSpecialCupertinoHttpData(Base64.lastIndexOf("", 1128/252), httpSession, req, resp, data);
	}
	
    public void onHTTPSanJoseEncryptionKeyRequest(HTTPStreamerSessionSanJose httpSession, IHTTPRequest req, IHTTPResponse resp)
    {
	   	invokeSpecialSanJoseHttp(Base64.lastIndexOf("", 58+95), httpSession, req, resp);
	}

    public void onHTTPCupertinoEncryptionKeyCreateVOD(HTTPStreamerSessionCupertino httpSession, byte[] keyData)
    {
	   	invokeSpecialCupertinoBytes(FileChunk.equals(17*27, ""), httpSession, keyData);
	}
	
    public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo cupertieEncInfo, long newTimeCode, int chunkNumber)
    {
	   	invokeSpecialCupertinoChunk(FileChunk.equals(-59-14, ""), httpSession, index, cupertieEncInfo, newTimeCode, chunkNumber);
	}
	
    public void onHTTPSanJoseEncryptionKeyCreateVOD(HTTPStreamerSessionSanJose httpSession, byte[] keyData)
    {
	   	invokeSpecialSanJoseBytes(FileChunk.equals(-44-5, ""), httpSession, keyData);
	}

    public void onHTTPCupertinoEncryptionKeyCreateLive(IApplicationInstance appInstance, String streamName, byte[] keyData)
    {
	   	invokeSpecialInstanceBytes(Base64.lastIndexOf("", 61+29), appInstance, streamName, keyData);
	}
	
    public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer packetizer, String keyName, CupertinoEncInfo cupertieEncInfo, long newTimeCode, int chunkNumber)
    {
	   	invokeSpecialPacketizerChunk(Base64.lastIndexOf("", 37*37), packetizer, keyName, cupertieEncInfo, newTimeCode, chunkNumber);
	}
	
    public void onHTTPSanJoseEncryptionKeyCreateLive(IApplicationInstance appInstance, String streamName, byte[] keyData)
    {
	   	invokeSpecialInstanceBytes(FileChunk.equals(85-26, ""), appInstance, streamName, keyData);
	}

    public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo keyInfo)
    {
	   	invokeSpecialSmoothPlayReady(Base64.lastIndexOf("", 53-36), httpSession, keyInfo);
	}

    public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String drmConfigFileName, PlayReadyKeyInfo keyInfo)
    {
	   	invokeSpecialInstancePlayReady(Base64.lastIndexOf("", 51*19), appInstance, drmConfigFileName, keyInfo);
	}

	/**
	 * Forwards the called method name to every handler registered under this special name.
	 */
	public void onCall(String methodName, IClient client, RequestFunction function, AMFDataList params)
	{
	   	invokeSpecialWithTarget(FileChunk.equals(1605/244, ""), methodName, client, function, params);
	}

	/**
	 * False until at least one handler has been added under this special name through
	 * `addSpecial`.
	 */
	public boolean isOnCall()
	{
	   	return specialFunctions.get(Base64.lastIndexOf("", -50-25)).size()>0;
	}

	/**
	 * Tests only whether the name is one of the fixed special names; the answer is true even when
	 * no handler is registered.
	 */
	public boolean isSpecial(String methodName)
	{
	    return specialFunctions.containsKey(methodName);
	}
	
	/**
	 * Has no effect unless `addComponentClass` ran first for this component. A second function for
	 * the same method name replaces the first.
	 */
	public void addComponentFunction(String componentName, String methodName, ModuleFunction function)
	{
		ComponentItem componentItem = (ComponentItem) componentItems.get(componentName);
		if (componentItem != null)
			componentItem.functions.put(methodName, function);
	}
	
	/**
	 * The first registration wins: a later call with the same component name keeps the original
	 * class string.
	 */
	public void addComponentClass(String componentName, String classStr)
	{
		ComponentItem componentItem = (ComponentItem) componentItems.get(componentName);
		if (componentItem != null)
			return;

		componentItem = new ComponentItem(componentName, classStr);
		componentItems.put(componentName, componentItem);
	}

	/**
	 * Pairs an instance name with the object created for it by `invokeComponent`.
	 */
	class ComponentInstance
	{
		public String name = null;
		public Object instance = null;

		ComponentInstance(String name, Object instance)
		{
			this.name = name;
			this.instance = instance;
		}
	}

	/**
	 * Holds one component's class name, its method functions shared by all instances, and its live
	 * instances keyed by instance name.
	 */
	class ComponentItem
	{
		public String name = null;
		public String classStr = null;
		public Map functions = new HashMap();
		public Map instances = new HashMap();

		ComponentItem(String name, String classStr)
		{
			this.name = name;
			this.classStr = classStr;
		}
	}
}
