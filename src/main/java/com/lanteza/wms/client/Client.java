/*
 * Holds the per-connection state of one streaming client and the operations the server runs on it.
 * Incoming data chunks are queued under the clientWorker monitor, and a ClientWorker is submitted
 * to the vhost thread pool to drain them. Outgoing messages are queued as response functions and
 * response streams, and each playing stream gets its own triple of AMFObj slots in respAMFObjs.
 * Play and publish streams, shared objects, media caster subscriptions and an RTP stream are
 * registered here and released in sequence by shutdownClientInternal, while limits such as ping
 * timeout fall back from the application instance to the vhost to constants.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.IRTMPEncrypt;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestRTMPTHolder;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.SharedObject;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

/**
 * Each shared list is guarded by its own monitor: the request queue by clientWorker, and
 * playStreams, publishStreams, registeredStreams and sharedObjects by themselves. Send, touch,
 * immediate-idle and subscription state each have a dedicated lock object. respAMFObjs and
 * streamRespIndexMap are only restructured inside the playStreams lock, through addPlayStreams and
 * removePlayStreams.
 */
public class Client implements IClient
{
	/**
	 * Byte step for the received-bytes confirmation threshold: nextConfirmBytesReceived starts at
	 * this value and incrementNextConfirmBytesReceived adds it again each time, giving 625500,
	 * 1251000, 1876500 and so on.
	 */
	public static final int CONFIRM_BYTESRECEIVED = 625500;
	public static final int VALIDATIONFREQUENCY = 8000;
	/**
	 * These three values are returned by the matching getMaximum methods only when neither an
	 * application instance nor a vhost is attached.
	 */
	public static final int MAXIMUMPENDINGWRITEBYTES = 0;
	public static final int MAXIMUMPENDINGREADBYTES = 512*1024;
	public static final int MAXIMUMSETBUFFERTIME = 0;
	
	/**
	 * SMALLCHUNKSIZE is the initial sendChunkSize; receiveChunkSize starts at 128 on its own, and
	 * both can be changed through their setters.
	 */
	public static final int SMALLCHUNKSIZE=512;
	public static final int LARGECHUNKSIZE=4096;
		
	private String flashVer = Base64.lastIndexOf("", 801 / 161);
	/**
	 * Handed out by incResponseIndex, which returns the current value and then advances it;
	 * resetResponseIndex puts it back to 0.
	 */
	private int responseIndex = 0;
	private int lastRequestType = 0x00;						// keep track of previous outgoing request type
	
	/**
	 * Streams currently playing to this client; each entry also owns a triple of response slots in
	 * respAMFObjs while it stays in this list.
	 */
	private List<IMediaStream> playStreams = new ArrayList<IMediaStream>();

	private List<IMediaStream> publishStreams = new ArrayList<IMediaStream>();			// keep separate list of publish requests
	/**
	 * sendLock guards sendInProgress, which works as a single-owner flag: canSendData sets it and
	 * returns true only to the caller that found it clear, and doneSendData clears it again.
	 */
	private Object sendLock = new Object();
	private boolean sendInProgress = false;
	private IVHost vhost = null;
	
	// Accept Connection vars
	private boolean acceptConnection = true;
	/**
	 * Reply data for the connect result: acceptConnection overwrites it, even with null, while
	 * rejectConnection and redirectConnection replace it only when given a non-null object.
	 */
	private AMFData acceptConnectionObj = null;
	/**
	 * Created on first use by redirectConnection, which fills it with the redirect location and a
	 * numeric code and also sets acceptConnectionExIsRedirect.
	 */
	private AMFDataObj acceptConnectionExObj = null;
	private boolean acceptConnectionExIsRedirect = false;
	private String acceptConnectionDescription = null;
	private Map<String,AMFData> acceptConnectionAttributes = new HashMap<String,AMFData>();
	
	private String streamType = FileChunk.equals(57 * 23, "");
	private String ip = FileChunk.equals(764 / 172, "");					// client ip address
	
	private long connectTime = 0;
	private long pingRoundTripTime = 0;
	
	/**
	 * Tri-state caches: 0 means not yet computed, 1 means the test passed and -1 that it failed.
	 * Once a cache is non-zero, its source string is not consulted again.
	 */
	private int flashVersionH264Cache = 0;
	private int flashVersion90115Cache = 0;
	private int flashVersion10Cache = 0;
	private int flashMediaLiveEncoderCache = 0;
	private int liveRepeaterCache = 0;

	private int handshake;									// handshake byte read in here
	private	int debugDumpData = 0;							// enable crude dump logging
	private byte []leftOverData = null;						// store holdover data from the previous read when it isn't enough to parse
	private int leftOverMissing = 0;
	private List<AMFObj> reqAMFObjs = new ArrayList<AMFObj>();							// Place to handle incoming AMF data
	
	private int receiveChunkSize = 128;						// Chunk size for receiving rtmp packets
	private int sendChunkSize = SMALLCHUNKSIZE;				// Chunk size for sending rtmp packets
		
	// Various vectors of objects handling this client
	private Map<Integer,RequestFunction> partialFunctions = new HashMap<Integer,RequestFunction>();		// partial rtmp request functions are kept here until enough data comes to process them
	private ResponseFunctions respFunctions = new ResponseFunctions();						// response functions added here
	private ResponseStreams respStreams = new ResponseStreams();							// response streams added here
	private List<AMFObj> respAMFObjs = new ArrayList<AMFObj>();										// A place to add AMF objects to write out
	/**
	 * Maps each play stream to the first index of its three slots in respAMFObjs; streams without
	 * an entry make getRespAFMIndex return -1.
	 */
	private Map<IMediaStream,Integer> streamRespIndexMap = new HashMap<IMediaStream,Integer>();
	/**
	 * Control AMF object kept apart from respAMFObjs; setObjectEncoding keeps its encoding in step
	 * with the response slots.
	 */
	private AMFObj controlAMFObj = new AMFObj(5,0);
	
	private byte lastHandshakeByte = 0;
	private List<RequestData> requestData = null;								// RequestData objects queued for the client worker

	private IOPerformanceCounter totalIOPerformance = new IOPerformanceCounter();
	private IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();
	/**
	 * Snapshots of totalIOPerformance kept separately by addIOPerformance and addIOPerformance2,
	 * so each of those two methods compares against its own previous call.
	 */
	private IOPerformanceCounter totalIOPerformanceLast = null;
	private IOPerformanceCounter totalIOPerformanceLast2 = null;
	private long nextConfirmBytesReceived = CONFIRM_BYTESRECEIVED;
	
	private IApplicationInstance appInstance = null;
	private long touchTime = 0;
	private Object touchLock = new Object();
	private boolean connected = false;
	/**
	 * The clientWorker object doubles as the monitor for the requestData queue and for the
	 * worker's running flag.
	 */
	private ClientWorker clientWorker = new ClientWorker(this);
	private int clientId = -1;
	private WMSProperties properties = new WMSProperties();
	private int lastStreamId = 0;
	private ClientCallResults callResults = new ClientCallResults();
	private ClientPingResults pingResults = new ClientPingResults();
	private List<ISharedObject> sharedObjects = new ArrayList<ISharedObject>();
	private List<IMediaStream> registeredStreams = new ArrayList<IMediaStream>();
	private FastPlaySettings fastPlaySettings = null;
	
	private boolean validatingConnection = false;
	private long lastValidateTime = 0;
	private boolean shutdownFlag = false;
	private ConnectionHolder connectionHolder = new ConnectionHolder(this);
	private ElapsedTimer elapsedTime = new ElapsedTimer();

	private int bufferTime = 0;
	
	private String queryStr = "";
	private String referrer = "";
	private String pageUrl = "";
	private String uri = "";
	private int protocol = 1;
	private boolean ssl = false;
	private boolean encrypted = false;
	private HostPort serverHostPort = null;
	private boolean immediateIdle = false;
	private Object immediateIdleLock = new Object();
	private IoSession ioSession = null;
	/**
	 * Re-read from the vhost in the constructor and again in reparentClient.
	 */
	private int idleFrequency = 500;
	
	private String streamVideoSampleAccess = "";
	private String streamAudioSampleAccess = "";
	private String streamReadAccess = "";
	private String streamWriteAccess = "";
	private String sharedObjectReadAccess = "";
	private String sharedObjectWriteAccess = "";
	
	private ClientWriteListener writeListener = new ClientWriteListener(this);
	private long timebase = 0;
	private int waitingForIOCount = 0;
	private String repeaterOriginUrl = null;
	private int objectEncoding = 0;
	/**
	 * Held in an AtomicReference so getRTPStream and setRTPStream need no lock; shutdownRtpStream
	 * sets it back to null after shutting the stream down.
	 */
	private AtomicReference<RTPStream> rtpStream = new AtomicReference<RTPStream>(null);
	private IRTMPEncrypt rtmpEncryptHandlerIn = null;
	private IRTMPEncrypt rtmpEncryptHandlerOut = null;
	private long lastPingWriteId = -1;

	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;
	private int liveRepeaterCapabilities = 0;
	
	private Object fcSubscribeLock = new Object();
	/**
	 * Created by the first fcSubscribe that acquires a caster item, and guarded by
	 * fcSubscribeLock; keys are subscribe names after any media caster name mapping.
	 */
	private Map<String, FCSubscribeHolder> fcSubscribeMap = null;

	private Map<Long, IMediaStream> streamCache = new HashMap<Long, IMediaStream>();
	private boolean validateFMLEConnections = false;
	
	private long lastReqChunkCounter = 0;
	private Object requestLock = new Object();
	/**
	 * Created on demand by getRequestPending.
	 */
	private Map<Long, RequestRTMPTHolder> requestPending = null;
	private long requestRTMPTSequence = 1;
	
	/**
	 * The request queue is created here, and the connectTime taken here is the zero point for the
	 * ping ids and timeouts computed in ping and checkPingTimeout.
	 */
	public Client(IVHost vhost, int clientId)
	{
		this.vhost = vhost;
		this.clientId = clientId;
		this.requestData = new ArrayList<RequestData>();
		
		this.connectTime = System.currentTimeMillis();
		idleFrequency = vhost.getClientIdleFrequency();
		
		connectionHolder.setConnectionType(0);
		
		// Reserves indices 0 through 4 in both AMF lists so per-stream slots can start at 5. Only
		// indices 3 and 4 of the response list get objects, and they are built with objectEncoding
		// still at its default of 0 because setObjectEncoding has not run yet.
		for(int x=0;x<=4;x++)
		{
			this.respAMFObjs.add(null);
			this.reqAMFObjs.add(null);
		}
				
		this.respAMFObjs.set(3, new AMFObj(3,objectEncoding));
		this.respAMFObjs.set(4, new AMFObj(4,objectEncoding));
	}
	
	/**
	 * Moves the client under another vhost; the idle frequency is re-read because it comes from
	 * the vhost.
	 */
	public void reparentClient(IVHost newVHost)
	{
		this.vhost = newVHost;
		idleFrequency = vhost.getClientIdleFrequency();
	}
	
	/**
	 * The cast requires the instance to be an ApplicationInstance; any other type throws
	 * ClassCastException after appInstance has already been stored.
	 */
	public @NoMBean void init(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		((ApplicationInstance)this.appInstance).initClient(this);
	}
	
	public int getClientId()
	{
		return clientId;
	}

	/**
	 * Waits for the worker to finish its current run. It polls every 100 ms while the worker
	 * reports running, and after more than 100 polls, about 10 seconds, it logs the worker
	 * thread's stack and interrupts that thread. It then returns whether or not the worker has
	 * stopped.
	 */
	private final void stopClientWorker()
	{
		if (clientWorker == null)
			return;
		
		Thread workerThread = null;
		boolean clientWorkerRunning = false;
		int cnt = 0;
		synchronized(clientWorker)
		{
			// When the worker is flagged running but has no thread attached, the flag is cleared
			// directly and no waiting happens.
			clientWorkerRunning = clientWorker.isRunning();
			workerThread = clientWorker.getThread();
			// marked running but no thread attached
			if (clientWorkerRunning && workerThread == null)
			{
				WMSLoggerFactory.getLogger(Client.class).debug(Base64.lastIndexOf("", 18 + 7)+getClientId());
				clientWorker.setRunning(false);
				return;
			}
		}

		while(clientWorker.isRunning())
		{
			// Thread.sleep is static, so this pauses the thread that called stopClientWorker, not
			// the worker thread.
			try { Thread.currentThread().sleep(100); }
			catch(Exception e) { WMSLoggerFactory.getLogger(Client.class).error(Base64.lastIndexOf("", 119 - 68)+e.toString()); }
			// cnt reaches 101 after about 101 sleeps of 100 ms, and only then does the
			// dump-and-interrupt step run. The loop also ends early as soon as the worker stops
			// running.
			if (++cnt <= 100)
				continue;

			workerThread = clientWorker.getThread();
			if (workerThread != null)
			{
				WMSLoggerFactory.getLogger(Client.class).debug(FileChunk.equals(199 / 47, "")+getClientId());
				StackTraceElement[] stack = workerThread.getStackTrace();
				if (stack!=null)
				{
					for(int i=0;i<stack.length;i++)
					{
						WMSLoggerFactory.getLogger(Client.class).debug(FileChunk.equals(695 / 129, "")+stack[i].getClassName()+ "" + stack[i].getMethodName()+FileChunk.equals(-13 - -18, "") + stack[i].getLineNumber());
					}	
				}
				// The interrupt is the last step: the loop breaks right after it, so the caller
				// does not wait for the interrupt to take effect.
				try { workerThread.interrupt(); }
				catch(Exception e) { WMSLoggerFactory.getLogger(Client.class).error(FileChunk.equals(63 * 51, "") + e.toString()); }
			}
			else
				WMSLoggerFactory.getLogger(Client.class).debug(Base64.lastIndexOf("", 52 - -31)+getClientId());
			break;
		}
	}
	
	/**
	 * Reads the queue size under the same monitor that addRequestData and getNextRequestData use.
	 */
	public @NoMBean int getRequestDataSize()
	{
		int requestDataSize = 0;
		synchronized(clientWorker)
		{
			requestDataSize = this.requestData.size();
		}
		
		return requestDataSize;
	}
	
	/**
	 * Queues one received chunk and, if no worker run is active, marks the worker running and
	 * submits it to the vhost thread pool. Because the flag is set inside the same lock as the
	 * queue add, concurrent callers submit the worker only once until the flag is cleared again.
	 */
	public @NoMBean void addRequestData(ByteBuffer data,int dataOffset, int dataSize, List msgQueue)
	{
		synchronized(clientWorker)
		{
			RequestData requestData = new RequestData(data, dataOffset, dataSize, msgQueue);
			this.requestData.add(requestData);
			if (!clientWorker.isRunning())
			{
				ThreadPool threadPool = vhost.getThreadPool();
				clientWorker.setRunning(true);
				threadPool.execute(clientWorker);				
			}
		}
	}
	
	/**
	 * Removes and returns the oldest queued chunk, or null when the queue is empty, so chunks are
	 * handed out in arrival order.
	 */
	public @NoMBean RequestData getNextRequestData()
	{
		RequestData nextRequestData = null;
		synchronized(clientWorker)
		{
			if (this.requestData.size() > 0)
				nextRequestData = this.requestData.remove(0);
		}
		
		return nextRequestData;
	}
	
	/**
	 * Returns the live list, not a copy; indices follow the slot layout set up in the constructor
	 * and in addStreamRespSlots.
	 */
	public @NoMBean List getRespAMFObjs()
	{
		return this.respAMFObjs;
	}

	/**
	 * Returns the base slot stored for the stream, or -1 when it has none; any failure is logged
	 * and also yields -1.
	 */
	public @NoMBean int getRespAFMIndex(IMediaStream stream)
	{
		int index = -1;
		try
		{
			Integer intIndex = streamRespIndexMap.get(stream);
			if(intIndex!=null)
				index = intIndex.intValue();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.lastIndexOf("", 486 / 119) + e.toString());
		}
		
		return index;
	}
	
	/**
	 * The audio object sits one past the base slot: for a stream at base 5 this returns slot 6.
	 * The result is null when the stream has no slots.
	 */
	public @NoMBean AMFObj getRespAMFAudioObj(IMediaStream stream)
	{
		AMFObj reqObj = null;
		try
		{
			int index = getRespAFMIndex(stream);
			if(index>=0)
				reqObj = respAMFObjs.get(index+1);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.equals(19 + 10, "") + e.toString());
		}
		
		return reqObj;
	}
	
	/**
	 * The video object sits two past the base slot, for example slot 7 for base 5.
	 */
	public @NoMBean AMFObj getRespAMFVideoObj(IMediaStream stream)
	{
		AMFObj reqObj = null;
		try
		{
			int index = getRespAFMIndex(stream);
			if(index>=0)
				reqObj = respAMFObjs.get(index+2);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.equals(-35 + 75, "") + e.toString());
		}
		
		return reqObj;
	}
	
	/**
	 * The data object is the base slot itself, for example slot 5 for the first play stream added
	 * to a fresh client.
	 */
	public @NoMBean AMFObj getRespAMFDataObj(IMediaStream stream)
	{
		AMFObj reqObj = null;
		try
		{
			int index = getRespAFMIndex(stream);
			if(index>=0)
				reqObj = respAMFObjs.get(index);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.equals(185 / 45, "") + e.toString());
		}
		
		return reqObj;
	}
	
	public String getFlashVer()
	{
		return flashVer;
	}
	
	public void setFlashVer(String flashVer)
	{
		this.flashVer = flashVer;
	}
	
	public @NoMBean int getHandshake()
	{
		return handshake;
	}
	
	public @NoMBean void setHandshake(int handshake)
	{
		this.handshake = handshake;
	}
	
	public @NoMBean ResponseFunctions getRespFunctions()
	{
		return respFunctions;
	}
	
	public @NoMBean void setRespFunctions(ResponseFunctions newFunctions)
	{
		this.respFunctions = newFunctions;
	}
	
	public @NoMBean int getDebugDumpData()
	{
		return debugDumpData;
	}
	
	public @NoMBean void setDebugDumpData(int debugDumpData)
	{
		this.debugDumpData = debugDumpData;
	}
	
	public @NoMBean byte getLastHandshakeByte()
	{
		return lastHandshakeByte;
	}
	
	public @NoMBean void setLastHandshakeByte(byte lastHandshakeByte)
	{
		this.lastHandshakeByte = lastHandshakeByte;
	}

	public @NoMBean int getResponseIndex()
	{
		return this.responseIndex;
	}
	
	/**
	 * Returns the value before incrementing: with responseIndex at 3, the call returns 3 and
	 * leaves 4.
	 */
	public @NoMBean int incResponseIndex()
	{
		int ret = this.responseIndex;
		this.responseIndex++;
		return ret;
	}

	public @NoMBean void resetResponseIndex()
	{
		this.responseIndex = 0;
	}
	
	public @NoMBean void setResponseIndex(int responseIndex)
	{
		this.responseIndex = responseIndex;
	}
	
	public @NoMBean int getLastRequestType()
	{
		return lastRequestType;
	}
	
	public @NoMBean void setLastRequestType(int lastRequestType)
	{
		this.lastRequestType = lastRequestType;
	}
	
	/**
	 * Passes perf a fresh clone of the totals together with the clone kept from the previous call,
	 * then stores the new clone for next time. It returns the live totals object, not the clone.
	 */
	public @NoMBean IOPerformanceCounter addIOPerformance(IOPerformanceCounter perf)
	{
		IOPerformanceCounter lastCounter = this.totalIOPerformance.clone(); 
		perf.addDifference(lastCounter, totalIOPerformanceLast);
		totalIOPerformanceLast = lastCounter;
		return this.totalIOPerformance;
	}
	
	/**
	 * Same steps as addIOPerformance but with its own stored snapshot, so calls to one method do
	 * not move the other's baseline.
	 */
	public @NoMBean IOPerformanceCounter addIOPerformance2(IOPerformanceCounter perf)
	{
		IOPerformanceCounter lastCounter = this.totalIOPerformance.clone(); 
		perf.addDifference(lastCounter, totalIOPerformanceLast2);
		totalIOPerformanceLast2 = lastCounter;
		return this.totalIOPerformance;
	}

	
	public long getTotalInBytes()
	{
		return totalIOPerformance.getMessagesInBytes();
	}

	public @NoMBean IOPerformanceCounter getTotalIOPerformanceCounter()
	{
		return this.totalIOPerformance;
	}
	
	public @NoMBean IOPerformanceCounter getMediaIOPerformanceCounter()
	{
		return this.mediaIOPerformance;
	}
	
	public @NoMBean long incrementTotalInBytes(long bytes)
	{
		return totalIOPerformance.incrementMessagesIn(bytes);
	}

	public @NoMBean long incrementTotalOutBytes(long bytes)
	{
		return totalIOPerformance.incrementMessagesOut(bytes);
	}
	
	public @NoMBean long incrementMediaOutBytes(long bytes,long dropped)
	{
		return mediaIOPerformance.incrementMessagesOut(bytes,dropped);
	}
	
	public @NoMBean long incrementMediaLossBytes(long bytes,long dropped)
	{
		return mediaIOPerformance.incrementMessagesLoss(bytes,dropped);
	}
	
	public @NoMBean long incrementTotalLossBytes(long bytes,long dropped)
	{
		return totalIOPerformance.incrementMessagesLoss(bytes,dropped);
	}

	public @NoMBean long incrementMediaInBytes(long bytes)
	{
		return mediaIOPerformance.incrementMessagesIn(bytes);
	}
	
	public @NoMBean long getNextConfirmBytesReceived()
	{
		return this.nextConfirmBytesReceived;
	}
	
	public @NoMBean void setNextConfirmBytesReceived(long nextConfirmBytesReceived)
	{
		this.nextConfirmBytesReceived = nextConfirmBytesReceived;
	}
	
	/**
	 * Moves the threshold up by one CONFIRM_BYTESRECEIVED step and returns the new value; from
	 * 625500 it becomes 1251000.
	 */
	public @NoMBean long incrementNextConfirmBytesReceived()
	{
		this.nextConfirmBytesReceived += CONFIRM_BYTESRECEIVED;
		return this.nextConfirmBytesReceived;
	}
	
	public @NoMBean IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	/**
	 * Dereferences appInstance directly, so this needs init or setAppInstance to have supplied an
	 * instance first.
	 */
	public @NoMBean IApplication getApplication()
	{
		return appInstance.getApplication();
	}
	
	public @NoMBean void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}
	
	private final void addStreamRespSlots(IMediaStream stream)
	{
		// Gives a stream three consecutive response slots: data at the base, audio at base+1 and
		// video at base+2. A stream that already has slots keeps them unchanged.
		if(streamRespIndexMap.containsKey(stream))
			return;
		
		int baseSlot = 5;
		boolean foundSlot = false;
		// The search starts at 5 and steps by 3 looking for a null base. If none is found, the
		// list grows by three and baseSlot, which has just passed the last triple, names the new
		// one. With only the five reserved entries, the loop body does not run, the list grows to
		// 8 and the base is 5. A second stream finds 5 taken, moves to 8, and the list grows to
		// 11. If the first stream is later removed, base 5 is reused.
		while(baseSlot<=respAMFObjs.size()-3)
		{
			if(respAMFObjs.get(baseSlot)==null)
			{
				foundSlot = true;
				break;
			}
			baseSlot+=3;
		}
		if(foundSlot==false)
		{
			respAMFObjs.add(null);
			respAMFObjs.add(null);
			respAMFObjs.add(null);
		}
		streamRespIndexMap.put(stream, new Integer(baseSlot));
		// Each slot gets a new AMFObj numbered by its own index and built with the current
		// objectEncoding, so slots created after setObjectEncoding already carry the new encoding.
		respAMFObjs.set(baseSlot,new AMFObj(baseSlot,objectEncoding));
		respAMFObjs.set(baseSlot+1,new AMFObj(baseSlot+1,objectEncoding));
		respAMFObjs.set(baseSlot+2,new AMFObj(baseSlot+2,objectEncoding));
	}
	
	/**
	 * Frees the stream's triple by setting it to null so addStreamRespSlots can reuse that base;
	 * the list itself does not shrink.
	 */
	private final void removeStreamRespSlots(IMediaStream stream)
	{
		try
		{
			int baseSlot = getRespAFMIndex(stream);
			if(baseSlot>=0)
			{
				respAMFObjs.set(baseSlot, null);
				respAMFObjs.set(baseSlot+1, null);
				respAMFObjs.set(baseSlot+2, null);
			}
			streamRespIndexMap.remove(stream);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.equals(393 / 67, "") + e.toString());
		}
	}
	
	/**
	 * The stream is added and its slots reserved under the playStreams lock, which is also the
	 * lock removePlayStreams takes for the reverse.
	 */
	public @NoMBean void addPlayStreams(IMediaStream stream)
	{
		synchronized(playStreams)
		{
			playStreams.add(stream);
			addStreamRespSlots(stream);
		}
	}
	
	/**
	 * Lets each publish stream process its direct messages while publishStreams is locked; every
	 * entry must be a MediaStream, or the cast throws.
	 */
	public @NoMBean void getStreamSendDirectMessages()
	{
		synchronized(publishStreams)
		{
			if (publishStreams.size() > 0)
			{
				Iterator<IMediaStream> iterPublishStreams = publishStreams.iterator();
				while (iterPublishStreams.hasNext())
				{
					MediaStream ms = (MediaStream)iterPublishStreams.next();
					ms.processSendDirectMessages();
				}
			}
		}
	}
	
	/**
	 * Asks each play stream's player to play and queues the stream in respStreams when play()
	 * reports true; streams without a player are skipped.
	 */
	public @NoMBean int getPlayResponse()
	{
		int sentResp = 0;
		synchronized(playStreams)
		{
			if (playStreams.size() > 0)
			{
				Iterator<IMediaStream> iterPlayStreams = playStreams.iterator();
				while (iterPlayStreams.hasNext())
				{
					IMediaStream stream = iterPlayStreams.next();
					IMediaStreamPlay mediaReader = stream.getPlayer();
					if (mediaReader !=null && mediaReader.play())
					{
						respStreams.addStreamResponse(stream);
					}
				}
			}
		}
		
		return sentResp;
	}
	
	/**
	 * The slots are freed even if the stream was not in the list, because removeStreamRespSlots
	 * runs whatever index was found.
	 */
	public @NoMBean void removePlayStreams(IMediaStream stream)
	{
		try
		{
			synchronized(playStreams)
			{
				int index = playStreams.indexOf(stream);
				if (index>=0)
					playStreams.remove(index);
	
				removeStreamRespSlots(stream);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.equals(374 / 66, "") + e.toString());
		}
	}
	
	/**
	 * Returns the live list, whose own monitor is what the methods here lock while changing or
	 * walking it.
	 */
	public @NoMBean List getPlayStreams()
	{
		return playStreams;	
	}
	
	public @NoMBean void addPublishStreams(IMediaStream stream)
	{
		synchronized(publishStreams)
		{
			publishStreams.add(stream);
		}
	}
	
	public @NoMBean void removePublishStreams(IMediaStream stream)
	{
		try
		{
			synchronized(publishStreams)
			{
				publishStreams.remove(stream);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.equals(318 / 92, "") + e.toString());
		}
	}
	
	public @NoMBean List getPublishStreams()
	{
		return publishStreams;	
	}
	
	public @NoMBean ResponseStreams getRespStreams()
	{
		return this.respStreams;
	}
	
	public @NoMBean void setRespStreams(ResponseStreams respStreams)
	{
		this.respStreams = respStreams; 
	}
	
	// access to partial functions vector
	public @NoMBean Map getPartialFunctions()
	{
		return partialFunctions;
	}
	
	/**
	 * Merges the given entries into the existing map instead of replacing it, so function ids not
	 * in the argument are kept.
	 */
	public @NoMBean void setPartialFunctions(Map partialFunctions)
	{
		this.partialFunctions.putAll(partialFunctions);
	}
	
	public @NoMBean void clearPartialFunctions()
	{
		partialFunctions.clear(); 
	}
	
	public @NoMBean void addPartialFunction(Integer functionId, RequestFunction function)
	{
		// keep the original request function and add to partial functions
		partialFunctions.put(functionId, function); 
	}
	
	/**
	 * Shuts the stream down while holding its stream lock, then clears the reference; if there is
	 * no RTP stream, nothing happens.
	 */
	private final void shutdownRtpStream()
	{
		RTPStream rtpStream = getRTPStream();
		if(rtpStream != null)
		{
			synchronized(rtpStream.getStreamLock())
			{
				rtpStream.shutdown(new RTPRequestStatus());
			}
			setRTPStream(null);
		}
	}
	/**
	 * Tears the client down in sequence. The worker is stopped first, then media caster
	 * subscriptions, the RTP stream, open streams and shared object membership are released before
	 * the application instance is told. Only after that is the client marked disconnected, its
	 * queued response functions discarded and the session reference dropped.
	 */
	public void shutdownClientInternal()
	{
		stopClientWorker();
		fcUnSubscribeAll();
		shutdownRtpStream();
		removeOpenStreams();
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null,null,Base64.lastIndexOf("", 59 * 25),"",200,getClientId()+"");
		removeSharedObjects();
		if (appInstance != null)
			appInstance.shutdownClient(this);
		connected = false;
		respFunctions.clear();
		ioSession = null;
	}
	
	/**
	 * Tears nothing down itself; it only queues a response function carrying an empty byte array
	 * on the response queue.
	 */
	public void shutdownClient()
	{
		byte [] emptyBytes = new byte[]{};;
		ResponseFunction respFunction = new ResponseFunction(this);
		respFunction.addBytes(emptyBytes);
		getRespFunctions().add(respFunction);
	}
	
	@NoMBean
	public void touch()
	{
		// touchTime records the last activity in milliseconds; doIdle refreshes it both before and
		// after its idle handling.
		synchronized(touchLock)
		{
			this.touchTime = System.currentTimeMillis();
		}
	}
	
	@NoMBean
	public long getTouch()
	{
		long ltouchTime=0;
		synchronized(touchLock)
		{
			ltouchTime=this.touchTime;
		}
		return ltouchTime;
	}

	@NoMBean
	public void setIsConnected(boolean connected)
	{
		this.connected = connected;
	}
	
	public boolean isConnected()
	{
		return this.connected;
	}
	
	public void doneSendData()
	{
		synchronized(sendLock)
		{
			sendInProgress = false;
		}
	}
	
	/**
	 * Test-and-set: returns true only when no send was in progress, and claims the flag for the
	 * caller. Every true result must be matched by a later doneSendData, or all further calls
	 * return false.
	 */
	public boolean canSendData()
	{
		boolean locSendInProgress = false;
		synchronized(sendLock)
		{
			if(sendInProgress==false)
			{
				locSendInProgress = sendInProgress = true;
			}
		}
		return locSendInProgress;
	}
	
	public @NoMBean byte[] getLeftOverData()
	{
		return this.leftOverData;
	}
	
	public @NoMBean int getLeftOverMissing()
	{
		return leftOverMissing;
	}
	
	public @NoMBean void setLeftOverData(byte []data,int offset,int size)
	{
		setLeftOverData(data,offset,size,0);
	}
	
	/**
	 * Copies the slice into a new array so the caller's buffer can be reused. For a 100-byte
	 * buffer with offset 90 and size 10, the copy holds the last 10 bytes. missing is kept in
	 * leftOverMissing until clearLeftOverData resets it to 0.
	 */
	public @NoMBean void setLeftOverData(byte []data,int offset,int size,int missing)
	{
		this.leftOverData = new byte[size];
		leftOverMissing = missing;
		System.arraycopy(data,offset,this.leftOverData,0,size);
	}
	
	public @NoMBean void clearLeftOverData()
	{
		this.leftOverData = null;
		leftOverMissing = 0;
	}
	
	public @NoMBean boolean isLeftOverData()
	{
		return this.leftOverData != null;
	}
	
	public @NoMBean List getReqAMFObjs()
	{
		return this.reqAMFObjs;
	}
	
	public int getReceiveChunkSize()
	{
		return this.receiveChunkSize;
	}
	
	public @NoMBean void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize = receiveChunkSize;
	}
	
	public int getSendChunkSize()
	{
		return this.sendChunkSize;
	}
	
	public @NoMBean void setSendChunkSize(int sendChunkSize)
	{
		this.sendChunkSize = sendChunkSize;
	}
	
	public @NoMBean WMSProperties getProperties()
	{
		return this.properties;
	}
	
	public String getStreamType()
	{
		return streamType;
	}
	
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public boolean isAcceptConnection()
	{
		return this.acceptConnection;
	}
	
	public @NoMBean void setAcceptConnection(boolean acceptConnection)
	{
		this.acceptConnection = acceptConnection;
	}
	
	public @NoMBean void acceptConnection()
	{
		this.acceptConnection((AMFData)null);
	}
	
	public @NoMBean void acceptConnection(String obj)
	{
		this.acceptConnection(new AMFDataItem(obj));
	}
	
	/**
	 * Marks the connection accepted and stores the reply object, overwriting any earlier one even
	 * when acceptObj is null.
	 */
	public @NoMBean void acceptConnection(AMFData acceptObj)
	{
		acceptConnection = true;
		this.acceptConnectionObj = acceptObj;
	}
	
	public @NoMBean void rejectConnection()
	{
		this.rejectConnection(null, (AMFData)null);
	}
	
	public @NoMBean void rejectConnection(String obj)
	{
		this.rejectConnection(null, new AMFDataItem(obj));
	}
	
	public @NoMBean void rejectConnection(AMFData obj)
	{
		this.rejectConnection(null, obj);
	}
	
	public @NoMBean void rejectConnection(String description, String obj)
	{
		this.rejectConnection(description, new AMFDataItem(obj));
	}
	
	/**
	 * Marks the connection refused; a null object or description keeps whatever an earlier call
	 * stored.
	 */
	public @NoMBean void rejectConnection(String description, AMFData rejectObj)
	{
		this.acceptConnection = false;
		if(rejectObj!=null)
			this.acceptConnectionObj = rejectObj;
		
		if(description!=null)
			this.acceptConnectionDescription = description;
	}

	public @NoMBean void redirectConnection(String location)
	{
		this.redirectConnection(location, null, (AMFData)null);
	}
	
	public @NoMBean void redirectConnection(String location, String description)
	{
		this.redirectConnection(location, description, (AMFData)null);
	}
	
	public @NoMBean void redirectConnection(String location, String description, String obj)
	{
		this.redirectConnection(location, description, new AMFDataItem(obj));
	}	

	/**
	 * Handled as a refusal plus redirect data. acceptConnection is cleared, the extended object is
	 * created if needed and given the location and a numeric code, and the redirect flag is set.
	 */
	public @NoMBean void redirectConnection(String location, String description, AMFData redirectObj)
	{
		this.acceptConnection = false;
		if(redirectObj!=null)
			this.acceptConnectionObj = redirectObj;
		
		if(description!=null)
			this.acceptConnectionDescription = description;
		
		if (this.acceptConnectionExObj == null)
			this.acceptConnectionExObj = new AMFDataObj();
		
		this.acceptConnectionExObj.put(FileChunk.equals(25 * 37, ""),new AMFDataItem(location));
		this.acceptConnectionExObj.put(FileChunk.equals(27 * 25, ""),new AMFDataItem(302));
		this.acceptConnectionExIsRedirect = true;
	}
	
	public @NoMBean boolean isAcceptConnectionExIsRedirect()
	{
		return this.acceptConnectionExIsRedirect;
	}
	
	
	public @NoMBean IVHost getVHost()
	{
		return this.vhost;
	}
	
	public int getLastStreamId()
	{
		return this.lastStreamId;
	}
	
	public @NoMBean void setLastStreamId(int lastStreamId)
	{
		this.lastStreamId = lastStreamId;
	}
	
	/**
	 * Converts arbitrary Java values with AMFUtils.convertParams before delegating to
	 * callInternal.
	 */
	public @NoMBean void call(String procedureName,IModuleCallResult resultObj,Object ...params)
	{
		this.callInternal(procedureName, resultObj, AMFUtils.convertParams(params));
	}
	
	public void call(String procedureName)
	{
		this.callInternal(procedureName, null, (AMFData[])null);
	}
	
	/**
	 * Queues an outgoing call. A result callback, when given, is registered and its id is placed
	 * in the message; otherwise the id is 0.0. Each parameter becomes one body entry in order, and
	 * the function is appended to the response queue.
	 */
	public @NoMBean void callInternal(String procedureName,IModuleCallResult resultObj,AMFData []params)
	{
		double callResultId = 0.0;
		if(resultObj!=null)
			callResultId = callResults.add(resultObj);
		
		ResponseFunction respFunction = new ResponseFunction(this);
		respFunction.createDefaultMessage(procedureName,callResultId);
		respFunction.setRetAMFNumber(4);
		respFunction.setSrc(0);
		respFunction.setTimecode(0);

		if(params!=null)
		{
			for(int i=0;i<params.length;i++)
			{
				respFunction.addBody(params[i]);
			}
		}
		
		this.getRespFunctions().add(respFunction);
	}
	
	public @NoMBean ClientCallResults getCallResults()
	{
		return callResults;
	}
	
	/**
	 * registeredStreams is the list that removeOpenStreams closes at shutdown; duplicates are not
	 * filtered when adding.
	 */
	public @NoMBean void registerStream(IMediaStream stream)
	{
		synchronized(registeredStreams)
		{
			registeredStreams.add(stream);	
		}
	}
	
	public @NoMBean void unregisterStream(IMediaStream stream)
	{
		synchronized(registeredStreams)
		{
			registeredStreams.remove(stream);
		}
	}
	
	/**
	 * Closes a registered stream under the stream's own monitor, and only while it is still open,
	 * so a repeat call does nothing. A publishing stream sends any pending record-stop and
	 * publish-stop messages, clearing each flag so it is sent once, and then stops publishing. A
	 * playing stream is removed from the application's per-name play count. Logging and action
	 * notifications follow for the side the stream was on.
	 */
	public void closeOpenStream(IMediaStream s)
	{
		// A null stream, or one with no stream map, is left untouched.
		if(s==null)
			return;

		MediaStreamMap streamMap = s.getStreams();
		if(streamMap==null)
			return;

		synchronized(s)
		{
			if (s.isOpen())
			{
				s.close();						// indicate we are no longer playing...
				if (s.isPlay()==false)
				{
					Object streamValue = null;
					double clientId = this.getClientId();
					ResponseFunctions respFunctions = getRespFunctions();
					// response for record stop
					if(s.isSendRecordStopLogEvent())
					{
						// The response function uses the stream's client, its data AMF object and
						// its source id, tying the message to that stream rather than to the
						// control slots.
						ResponseFunction respFunction = new ResponseFunction(s.getClient(), s.getRespAMFDataObj());
						respFunction.createDefaultMessage(Base64.lastIndexOf("", 547 / 160), 0.0);
						respFunction.setSrc(s.getSrc());
					
						AMFDataObj respObj = new AMFDataObj();
						respObj.put(FileChunk.equals(37 * 15, ""), new AMFDataItem(Base64.lastIndexOf("", 219 / 36)));
						respObj.put(FileChunk.equals(446 / 118, ""), new AMFDataItem(FileChunk.equals(-7 - 56, "")));
						respObj.put(Base64.lastIndexOf("", 13 * 27), new AMFDataItem(FileChunk.equals(108 + 88, "")+ s.getName()+ ""));
						respObj.put(FileChunk.equals(68 - 58, ""), new AMFDataItem(clientId));
						
						respFunction.addBody(respObj);

						respFunctions.add(respFunction);
						
						s.setSendRecordStopLogEvent(false);
					}

					// response for publish stop
					if(s.isSendPublishStopLogEvent())
					{
						ResponseFunction respFunction = new ResponseFunction(s.getClient(), s.getRespAMFDataObj());
						respFunction.createDefaultMessage(FileChunk.equals(-22 - 12, ""), 0.0);
						respFunction.setSrc(s.getSrc());
						
						AMFDataObj respObj = new AMFDataObj();
						respObj.put(Base64.lastIndexOf("", 19 + 95), new AMFDataItem(FileChunk.equals(836 / 139, "")));
						respObj.put(FileChunk.equals(20 - 47, ""), new AMFDataItem(Base64.lastIndexOf("", 810 / 180)));
						respObj.put(Base64.lastIndexOf("", 45 + 65), new AMFDataItem(s.getName()+FileChunk.equals(81 + 102, "")));
						respObj.put(FileChunk.equals(25 * 63, ""), new AMFDataItem(clientId));
							
						respFunction.addBody(respObj);
						
						respFunctions.add(respFunction);

						// Play-side listeners for this name are notified only when the
						// publish-stop message is actually sent.
						streamMap.notifyPlayUnpublish(s);

						s.setSendPublishStopLogEvent(false);
					}
					
					// publish() and then stopPublishing() run for every closing publish stream,
					// whether or not stop messages were sent.
					s.publish();
					s.stopPublishing();
				}
				else // remove the play count for this stream
				{
					IApplicationInstance appInst = getAppInstance();
					if(appInst != null)
						appInst.removePlayStreamByName(s);
				}
				
				if(s.isPlay())
				{
					if(s.isSendPlayStopLogEvent())
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null,s,FileChunk.equals(35 * 59, ""),"",200,s.getName());
						s.setSendPlayStopLogEvent(false);
						s.notifyActionStop();
                        s.sendPlayStop(0, s.getName());
					}
				}
				else
				{
					// For a publisher, the name is cleared from the stream map before unpublish
					// listeners are notified.
					streamMap.clearStreamName(s.getName(), s);
					if(s.isRecord())
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null,s,FileChunk.equals(7 - -11, ""),"",200,s.getName());

					WMSLoggerFactory.getLogger(ModuleCore.class).info(null,s,FileChunk.equals(23 - -55, ""),"",200,s.getName());
					
					s.notifyActionUnPublish(s.getName(), s.isRecord(), s.isAppend());
				}
			}
		}
	}
	
	/**
	 * Works on a snapshot of registeredStreams, so the lock is not held while streams close and
	 * the application's stream list is updated. Null entries are skipped, and each stream is
	 * removed from the application by its source id.
	 */
	public @NoMBean void removeOpenStreams()
	{
		List<IMediaStream> streamsCopy = new ArrayList<IMediaStream>();
		synchronized(registeredStreams)
		{
			streamsCopy.addAll(registeredStreams);
		}
		
		Iterator<IMediaStream> iterStreamsCopy = streamsCopy.iterator();
		while(iterStreamsCopy.hasNext())
		{
			IMediaStream s = iterStreamsCopy.next();
			if(s==null)
				continue;
			
			closeOpenStream(s);
			if(appInstance!=null)
				appInstance.getStreams().removeStream(this, s.getSrc());
		}
	}
	
	/**
	 * Adds the shared object only if it is not already present, so repeat registrations have no
	 * effect.
	 */
	@NoMBean
	public void registerSharedObject(ISharedObject sharedObject)
	{
		synchronized(sharedObjects)
		{
			if(!sharedObjects.contains(sharedObject))
				sharedObjects.add(sharedObject);
		}
	}
	
	@NoMBean
	public void unregisterSharedObject(ISharedObject sharedObject)
	{
		synchronized(sharedObjects)
		{
			if(sharedObjects.contains(sharedObject))
				sharedObjects.remove(sharedObject);
		}
	}
	
	/**
	 * Removes this client from each shared object using a snapshot, so the sharedObjects lock is
	 * not held during those calls.
	 */
	private final void removeSharedObjects()
	{
		List<ISharedObject> sharedObjectsCopy = new ArrayList<ISharedObject>();
		synchronized(sharedObjects)
		{
			sharedObjectsCopy.addAll(sharedObjects);
		}
		
		Iterator<ISharedObject> iterSharedObjectsCopy = sharedObjectsCopy.iterator();
		while(iterSharedObjectsCopy.hasNext())
		{
			iterSharedObjectsCopy.next().removeClient(this);
		}		
	}
	
	/**
	 * Unlike removeSharedObjects, this walks the live list under its lock and casts each entry to
	 * SharedObject.
	 */
	@NoMBean
	public void getSharedObjectUpdates()
	{
		synchronized(sharedObjects)
		{
			Iterator<ISharedObject> iterSharedObjects = sharedObjects.iterator();
			while(iterSharedObjects.hasNext())
				((SharedObject)iterSharedObjects.next()).getClientUpdates(this);
		}		
	}
	
	public String getIp()
	{
		return this.ip;
	}
	
	public void setIp(String ip)
	{
		this.ip = ip;
	}
	
	public @NoMBean FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}
	
	public @NoMBean void setFastPlaySettings(FastPlaySettings newFastPlaySettings)
	{
		fastPlaySettings = newFastPlaySettings;
	}
	
	public @NoMBean void clearFastPlaySettings()
	{
		fastPlaySettings = null;
	}
	
	/**
	 * Divides the timer value by 1000.0, so a timer value of 2500 is logged as 2.5.
	 */
	public @NoMBean void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(598 / 192, ""), new Double(elapsedTime.getTime()/1000.0));
	}
	
	/**
	 * Removes twelve global log entries, one per call below.
	 */
	public @NoMBean void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 1183 / 252));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(449 / 104, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 52 - 17));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 50 + 69));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(9 * 43, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 65 + 32));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(-45 - 55, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 58 - 33));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 13 * 7));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 27 * 43));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(1181 / 214, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(-60 - -36, ""));
		
	}
	@NoMBean
	public void updateLoggingValues()
	{
		// Application and instance names are logged only when an application instance is attached.
		if(appInstance!=null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 46 - 32),appInstance.getApplication().getName());
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 794 / 151),appInstance.getName());
		}
		
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 961 / 225),getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(2 - 51, ""),getIp());
		// Protocol 3 uses one key and set of labels and every other protocol uses another. In both
		// cases ssl takes precedence over encrypted when choosing the label.
		if(protocol==3)
		{
			WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(36 - -14, ""),ssl?FileChunk.equals(35 + 20, ""):(encrypted?FileChunk.equals(28 - -57, ""):FileChunk.equals(1042 / 161, "")));
		}
		else
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", -8 - 15),ssl?Base64.lastIndexOf("", 55 - -58):(encrypted?FileChunk.equals(-24 - -26, ""):FileChunk.equals(245 / 39, "")));
		}
		String uri = getUri();
		String queryStr = getQueryStr();
		// The query string is appended to the uri only when non-empty; the plain uri is logged
		// separately under its own key.
		if(queryStr.length()>0)
			uri += "" + queryStr;
		
		String referrer = getReferrer();
		if(referrer==null)
			referrer = "";
		
		referrer.replace("",FileChunk.equals(51 * 61, ""));
		
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 3 + 64),uri);
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 78 + 53),getUri());
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 63 * 51),queryStr);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(49 * 47, ""),referrer);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(65 + 51, ""),getFlashVer());
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 51 * 45),new Integer(getClientId()));
		// Server address and port are logged as null when no host and port have been set.
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", -3 - -20),getServerHostPort()==null?null:getServerHostPort().getAddressStr());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(1519 / 236, ""),getServerHostPort()==null?null:new Integer(getServerHostPort().getPort()));
		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(117 - 95, ""),new Long(totalIOPerformance.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(11 - 12, ""),new Long(totalIOPerformance.getMessagesInBytes()));
	
	}
	
	/**
	 * Only a VHostWorkerThread can carry a client; on any other thread this does nothing.
	 */
	@NoMBean
	public void setThreadContext()
	{
		// attach this client to the current worker thread
		if(Thread.currentThread() instanceof VHostWorkerThread)
		{
			((VHostWorkerThread)Thread.currentThread()).setClient(this);
		}
	}
	
	/**
	 * Derives a ping id from milliseconds since connect, reduced modulo 2^32 and cast to int, then
	 * adds one to the time until pingResults has no entry for the id. For example, 5000 ms after
	 * connecting the id is 5000, or 5001 if 5000 is still pending. A response function with empty
	 * bytes is then queued, and the callback is stored under the adjusted time and id, which is
	 * returned.
	 */
	public @NoMBean int ping(IModulePingResult callback)
	{
		// get a unique ping id for this client
		long localtime           = System.currentTimeMillis()-this.connectTime;
		// ((long)1<<32) & 0xFFFFFFFF evaluates to 2^32, because the int literal widens to a long
		// with every bit set.
		int localpingid = (int)((localtime) % (((long)1<<32) & 0xFFFFFFFF));
		while (pingResults.exists(localpingid) == true)
		{
			// if this ping id already exists then keep adding until we find an unused ping id
			localtime = localtime + 1;
			localpingid = (int)((localtime) % (((long)1<<32) & 0xFFFFFFFF));		
		}

		ResponseFunction respFunction = new ResponseFunction(this);
		byte[] responseData = new byte[]{};
		respFunction.addBytes(responseData);
		getRespFunctions().add(respFunction);

		pingResults.add(localtime, localpingid, callback);
		return localpingid;
	}
	
	public @NoMBean void handlePingResult(int localpingid,boolean replyReceived)
	{
		pingResults.handleResult(this,localpingid,replyReceived);
	}
	
	/**
	 * Timeouts are checked only when there is no session or the session has no bytes still
	 * scheduled for writing, so a ping queued behind pending output is not judged yet. The elapsed
	 * time uses the same connectTime base as ping.
	 */
	public @NoMBean void checkPingTimeout()
	{
		long bytesWaiting = ioSession == null ? 0 : ioSession.getScheduledWriteBytes();
		if (bytesWaiting == 0)
		{
			long localtime = System.currentTimeMillis()-this.connectTime;
			pingResults.checkPingTimeout(this,localtime);
		}
	}
	
	public long getLastValidateTime()
	{
		return this.lastValidateTime;
	}
	
	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime = lastValidateTime;
	}
	
	public boolean isValidatingConnection()
	{
		return this.validatingConnection;
	}
	
	public @NoMBean void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}
	
	public boolean isShutdownClient()
	{
		return this.shutdownFlag;
	}
	
	/**
	 * Setting the flag to true also runs doIdle immediately; setting it to false does nothing
	 * else.
	 */
	public void setShutdownClient(boolean sendShutdownClient)
	{
		this.shutdownFlag = sendShutdownClient;
		if (this.shutdownFlag)
			doIdle();
	}
	
	public long getConnectTime()
	{
		return this.connectTime;
	}
	
	public long getPingRoundTripTime()
	{
    	return pingRoundTripTime;
	}

	public void setPingRoundTripTime(long pingRoundTripTime)
	{
    	this.pingRoundTripTime=pingRoundTripTime;
	}
	
	public @NoMBean void setCallResultsStartIndex(int startIndex)
	{
		callResults.setResultIndex(startIndex);
	}
	
	public @NoMBean ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}
	
	public String getDateStarted()
	{
		return elapsedTime.getDateString();
	}
	
	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}
	
	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}
	
	public File getStreamFile(String streamName)
	{
		return getStreamFile(streamName, FileChunk.equals(14 - 52, ""), false);
	}
	
	public File getStreamFile(String streamName,String fileExt)
	{
		return getStreamFile(streamName, fileExt, false);
	}
	
	/**
	 * Returns null for any name containing a .. segment. Otherwise the file is the application's
	 * stream storage path, a separator, the name and the extension. With createSubdir, the name is
	 * split and each part except the last is appended in turn and created as a directory if
	 * missing, with errors ignored. An application instance must be attached.
	 */
	public File getStreamFile(String streamName,String fileExt,boolean createSubdir)
	{
		streamName = streamName.replace("","");
		if(hasParentReference(streamName))
			return null;
		String []streamNameParts = streamName.split(FileChunk.equals(103 + 76, ""));
		if(createSubdir==true && streamNameParts.length>1)
		{
			String streamNameDir = getAppInstance().getStreamStoragePath();
			for(int i=0;i<streamNameParts.length-1;i++)
			{
				streamNameDir += File.separatorChar + streamNameParts[i];
				File streamNameDirFile = new File(streamNameDir);
				if(streamNameDirFile.exists()==false)
				{
					try { streamNameDirFile.mkdir(); } catch(Exception e) {}
				}
			}
		}
		String streamFilePath = getAppInstance().getStreamStoragePath() + File.separatorChar + streamName + fileExt;
		return new File(streamFilePath);
	}
	
	/**
	 * Splits on both slash and backslash and trims each part, so foo/../bar and foo\ .. \bar are
	 * both caught, while a part such as ... is not.
	 */
	private static boolean hasParentReference(String name)
	{
		String []parts = name.split("[/\\\\]");
		for(int i=0;i<parts.length;i++)
		{
			if(parts[i].trim().equals(".."))
				return true;
		}
		return false;
	}
	
	public int getBufferTime()
	{
		return this.bufferTime;
	}
	
	// bufferTime is the current buffer time stored so we know what it was set to
	public void setBufferTime(int bufferTime)
	{
		this.bufferTime = bufferTime;
	}
	
	public @NoMBean AMFObj getResponseAMFObj(int index)
	{
		return this.respAMFObjs.get(index);
	}
	
	public String getQueryStr()
	{
		return queryStr;
	}
	
	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
	
	public String getReferrer()
	{
		return referrer;
	}
	
	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}
	
	public String getPageUrl()
	{
		return pageUrl;
	}
	
	public void setPageUrl(String pageUrl)
	{
		this.pageUrl = pageUrl;
	}
	
	public String getUri()
	{
		return uri;
	}
	
	public void setUri(String uri)
	{
		this.uri = uri;
	}
	
	public int getProtocol()
	{
		return protocol;
	}
	
	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}
	
	public @NoMBean HostPort getServerHostPort()
	{
		return this.serverHostPort;
	}
	
	public @NoMBean void setServerHostPort(HostPort serverHostPort)
	{
		this.serverHostPort = serverHostPort;
	}
	
	public boolean isSecure()
	{
		return ssl || encrypted;
	}
	
	public boolean isSSL()
	{
		return ssl;
	}
	
	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}
	
	public boolean isImmediateIdle()
	{
		synchronized(immediateIdleLock)
		{
			return immediateIdle;
		}
	}
	
	public void setImmediateIdle(boolean immediateIdle)
	{
		synchronized(immediateIdleLock)
		{
			this.immediateIdle = immediateIdle;
		}
	}
	
	/**
	 * Reads and clears the flag in one locked step and returns the value it had, so each
	 * setImmediateIdle(true) is consumed by only one caller.
	 */
	public @NoMBean boolean clearImmediateIdle()
	{ 
		int i = 0;
		boolean immediateIdle = false;
		synchronized(immediateIdleLock)
		{
			immediateIdle = this.immediateIdle;
			this.immediateIdle = false;
		}
		return immediateIdle;
	}
	
	public @NoMBean IoSession getIoSession()
	{
		return ioSession;
	}
	
	public @NoMBean void setIoSession(IoSession session)
	{
		ioSession = session;
	}
	
	/**
	 * Works on a local copy of ioSession because shutdownClientInternal and setIoSession can
	 * change the field; without a session, it does nothing. When session info exists and a handler
	 * is active on the session, a null entry is added to its message queue instead of firing idle
	 * directly. Otherwise idle is fired on the filter chain. In both cases the session idle count
	 * is increased and the touch time refreshed before and after.
	 */
	public @NoMBean void doIdle()
	{
		IoSession lioSession = ioSession;
		if (lioSession != null)
		{
			touch();
			
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) lioSession.getAttribute(Base64.lastIndexOf("", -21 - 29));
			boolean doMessageBufferReceived = false;
			if(rtmpSessionInfo==null)
				doMessageBufferReceived = true;
			else
			{
				// The handler check and the queue add happen under the session's monitor, so
				// another thread holding that lock cannot act between the decision and the
				// enqueue.
				synchronized(lioSession)
				{
					if(rtmpSessionInfo.getInHandler() > 0)
						rtmpSessionInfo.addMessageQueue(null);
					else
						doMessageBufferReceived = true;
				}
			}
			
			if (doMessageBufferReceived)
				lioSession.getFilterChain().fireSessionIdle(lioSession,IdleStatus.BOTH_IDLE);

			((BaseIoSession)lioSession).increaseIdleCount(IdleStatus.BOTH_IDLE);
			
			touch();
		}
		
	}
	
	public int getIdleFrequency()
	{
		return idleFrequency;
	}
	
	public void setIdleFrequency(int newFrequencyS)
	{
		idleFrequency = newFrequencyS;
	}
	
	public String getSharedObjectReadAccess()
	{
		return sharedObjectReadAccess;
	}
	
	public void setSharedObjectReadAccess(String sharedObjectReadAccess)
	{
		this.sharedObjectReadAccess = sharedObjectReadAccess;
	}

	public String getSharedObjectWriteAccess()
	{
		return sharedObjectWriteAccess;
	}
	
	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess)
	{
		this.sharedObjectWriteAccess = sharedObjectWriteAccess;
	}
	
	public String getStreamVideoSampleAccess()
	{
		return streamVideoSampleAccess;
	}
	
	public void setStreamVideoSampleAccess(String streamVideoSampleAccess)
	{
		this.streamVideoSampleAccess = streamVideoSampleAccess;
	}
	
	public String getStreamAudioSampleAccess()
	{
		return streamAudioSampleAccess;
	}
	
	public void setStreamAudioSampleAccess(String streamAudioSampleAccess)
	{
		this.streamAudioSampleAccess = streamAudioSampleAccess;
	}
	
	public String getStreamReadAccess()
	{
		return streamReadAccess;
	}
	
	public void setStreamReadAccess(String streamReadAccess)
	{
		this.streamReadAccess = streamReadAccess;
	}

	public String getStreamWriteAccess()
	{
		return streamWriteAccess;
	}
	
	public void setStreamWriteAccess(String streamWriteAccess)
	{
		this.streamWriteAccess = streamWriteAccess;
	}
	
	public @NoMBean ClientWriteListener getWriteListener()
	{
		return this.writeListener;
	}
	
	public @NoMBean void addAcceptConnectionAttribute(String key, AMFDataObj obj)
	{
		acceptConnectionAttributes.put(key, obj);
	}
	
	public @NoMBean void addAcceptConnectionAttribute(String key, String value)
	{
		acceptConnectionAttributes.put(key, new AMFDataItem(value));
	}
	
	public Map getAcceptConnectionAttributes()
	{
		return this.acceptConnectionAttributes;
	}

	public long getTimebase()
	{
		return timebase;
	}
	
	public void setTimebase(long timebase)
	{
		this.timebase = timebase;
	}
	
	public void incWaitingForIOCount()
	{
		waitingForIOCount++;
	}
	
	public void decWaitingForIOCount()
	{
		waitingForIOCount--;
	}

	/**
	 * True whenever the count is not zero, negative values included.
	 */
	public boolean isWaitingForIO()
	{
		boolean waitingForIO = false;
		if (waitingForIOCount != 0)
			waitingForIO = true;
		
		return waitingForIO;
	}
	
	/**
	 * The client's own origin URL wins; otherwise the application instance's is used, and null is
	 * returned when neither exists.
	 */
	public String getRepeaterOriginUrl()
	{
		String repeaterOriginUrlTmp = repeaterOriginUrl;
		if (repeaterOriginUrlTmp == null && appInstance != null)
			repeaterOriginUrlTmp = appInstance.getRepeaterOriginUrl();
		
		return repeaterOriginUrlTmp;
	}
	
	public void setRepeaterOriginUrl(String repeaterOriginUrl)
	{
		this.repeaterOriginUrl = repeaterOriginUrl;
	}
	
	/**
	 * Resolves from the application instance first, then the vhost, and 12000 only when neither is
	 * set.
	 */
	public int getPingTimeout()
	{
		if(appInstance!=null)
			return appInstance.getPingTimeout();
		else if(vhost!=null)
			return vhost.getPingTimeout();
		else
			return 12000;
	}

	/**
	 * Same fallback order as getPingTimeout, ending at 8000.
	 */
	public int getValidationFrequency()
	{
		if(appInstance!=null)
			return appInstance.getValidationFrequency();
		else if(vhost!=null)
			return vhost.getValidationFrequency();
		else
			return 8000;
	}
	
	public int getMaximumPendingWriteBytes() 
	{
		if(appInstance!=null)
			return appInstance.getMaximumPendingWriteBytes();
		else if(vhost!=null)
			return vhost.getMaximumPendingWriteBytes();
		else
			return MAXIMUMPENDINGWRITEBYTES;
	}

	public int getMaximumPendingReadBytes() 
	{
		if(appInstance!=null)
			return appInstance.getMaximumPendingReadBytes();
		else if(vhost!=null)
			return vhost.getMaximumPendingReadBytes();
		else
			return MAXIMUMPENDINGREADBYTES;
	}

	public int getMaximumSetBufferTime() 
	{
		if(appInstance!=null)
			return appInstance.getMaximumSetBufferTime();
		else if(vhost!=null)
			return vhost.getMaximumSetBufferTime();
		else
			return MAXIMUMSETBUFFERTIME;
	}

	/**
	 * Cached after the first call by comparing referrer with a fixed string, so later changes to
	 * referrer do not alter the result.
	 */
	public boolean isLiveRepeater()
	{
		if (liveRepeaterCache == 0)
			liveRepeaterCache = ((referrer.equals(FileChunk.equals(41 * 39, "")))?1:-1);
		
		return (liveRepeaterCache > 0);
	}
	
	/**
	 * Calls testFlashVersion with an empty desired version, so no parts are compared. A usable
	 * version string yields 0, stored as 1 (true), and a missing or malformed one yields -1
	 * (false). The result is cached either way.
	 */
	public boolean isFlashVersionH264Capable()
	{
		if (flashVersionH264Cache == 0)
		{
			int []test = new int[]{};
			flashVersionH264Cache = testFlashVersion(test);
			if (flashVersionH264Cache == 0)
				flashVersionH264Cache = 1;
		}
		
		return (flashVersionH264Cache > 0);
	} 
	
	/**
	 * Same steps as isFlashVersionH264Capable, with its own cache.
	 */
	public boolean isFlashVersion90115()
	{
		if (flashVersion90115Cache == 0)
		{
			int []test = new int[]{};
			flashVersion90115Cache = testFlashVersion(test);
			if (flashVersion90115Cache == 0)
				flashVersion90115Cache = 1;
		}
		
		return (flashVersion90115Cache > 0);
	} 
	/**
	 * Same steps as isFlashVersionH264Capable, with its own cache.
	 */
	public boolean isFlashVersion10()
	{
		if (flashVersion10Cache == 0)
		{
			int []test = new int[]{};
			flashVersion10Cache = testFlashVersion(test);
			if (flashVersion10Cache == 0)
				flashVersion10Cache = 1;
		}
		
		return (flashVersion10Cache > 0);
	}
	
	/**
	 * Returns false without caching when flashVer equals one specific string, so that case is
	 * rechecked on every call; otherwise the result of two prefix tests is cached. A null flashVer
	 * leaves the cache at 0 and returns false.
	 */
	public boolean isFlashMediaLiveEncoder()
	{
		if (flashMediaLiveEncoderCache == 0)
		{
			String flashVerTemp = getFlashVer();
			if (flashVerTemp != null)
			{
				if (flashVerTemp.equals(FileChunk.equals(52 - 41, "")))
				{
					return false;
				}
				flashMediaLiveEncoderCache = (flashVerTemp.startsWith(FileChunk.equals(45 * 29, "")) || 
											  flashVerTemp.startsWith(Base64.lastIndexOf("", 1567 / 253)))?1:-1;
			}
		}
		
		return (flashMediaLiveEncoderCache > 0);
	}
	
	/**
	 * Returns -1 when the version string is null, blank or has fewer than two space-separated
	 * tokens. Otherwise the second token is split into parts and compared pairwise with
	 * desiredVersion up to the shorter length. The first lower part returns -1, the first higher
	 * part returns 1, and all-equal returns 0; parts that do not parse are skipped. With desired
	 * {10,0,12} and client parts 10,1,0, the second part decides and the result is 1. With desired
	 * {11} and client parts 10,… the result is -1.
	 */
	public int testFlashVersion(int []desiredVersion)
	{
		int testResult = -1;
		
		// get the flash version string
		String flashVerTemp = getFlashVer();
		if (flashVerTemp == null)
			return testResult;
		
		flashVerTemp = flashVerTemp.trim();
		if (flashVerTemp.length() == 0)
			return testResult;
		
		// skip past the platform prefix
		String []spaceSplitStr = flashVerTemp.split(" ");
		if (spaceSplitStr.length < 2)
			return testResult;
		
		// get the actual version string
		flashVerTemp = spaceSplitStr[1].trim();
		if (flashVerTemp.length() == 0)
			return testResult;
		
		// split out the version numbers
		String []commaSplitStr = flashVerTemp.split(FileChunk.equals(609 / 119, ""));
		
		testResult = 0;
		int minVersionSearch = Math.min(desiredVersion.length, commaSplitStr.length);
		for(int i=0; i<minVersionSearch; i++)
		{
			try
			{
				int clientVer = Integer.parseInt(commaSplitStr[i]);
				if(clientVer < desiredVersion[i])
					return -1;
				if(clientVer > desiredVersion[i])
					return 1;
			}
			catch(Exception e)
			{
				// If we can't parse the client version (NaN) ignore the error and continue.
			}
		}
		
		return testResult;
	}
	
	/**
	 * Any non-zero encoding counts as AMF3.
	 */
	public boolean isObjectEncodingAMF3()
	{
		return objectEncoding!=0;
	}
	
	public boolean isObjectEncodingAMF0()
	{
		return objectEncoding==0;
	}
	
	/**
	 * Updates the control object and every existing response slot, skipping null slots. Slots
	 * created later pick up the field value in addStreamRespSlots, and the request objects are not
	 * touched here.
	 */
	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
		controlAMFObj.setObjectEncoding(this.objectEncoding);
		for(AMFObj amfObj : respAMFObjs)
		{
			if(amfObj==null)
				continue;
			
			amfObj.setObjectEncoding(this.objectEncoding);
		}
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}
	
	public RTPStream getRTPStream()
	{
		return this.rtpStream.get();
	}
	
	public void setRTPStream(RTPStream rtpStream) {
		this.rtpStream.set(rtpStream);
	}

	public IRTMPEncrypt getRTMPEncryptHandlerIn() {
		return rtmpEncryptHandlerIn;
	}

	public void setRTMPEncryptHandlerIn(IRTMPEncrypt rtmpEncryptHandlerIn) {
		this.rtmpEncryptHandlerIn = rtmpEncryptHandlerIn;
	}

	public IRTMPEncrypt getRTMPEncryptHandlerOut() {
		return rtmpEncryptHandlerOut;
	}

	public void setRTMPEncryptHandlerOut(IRTMPEncrypt rtmpEncryptHandlerOut) {
		this.rtmpEncryptHandlerOut = rtmpEncryptHandlerOut;
	}
	
	public boolean isEncrypted()
	{
		return this.encrypted;
	}
	
	public void setEncrypted(boolean encrypted)
	{
		this.encrypted = encrypted;
	}
	

	public long getLastPingWriteId()
	{
		return this.lastPingWriteId;
	}
	
	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}
	
	public @NoMBean AMFData getAcceptConnectionObj()
	{
		return acceptConnectionObj;
	}

	public @NoMBean void setAcceptConnectionObj(AMFData acceptConnectionObj) 
	{
		this.acceptConnectionObj = acceptConnectionObj;
	}

	public @NoMBean AMFDataObj getAcceptConnectionExObj()
	{
		return acceptConnectionExObj;
	}

	public @NoMBean void setAcceptConnectionExObj(AMFDataObj acceptConnectionExObj)
	{
		this.acceptConnectionExObj = acceptConnectionExObj;
	}

	public String getAcceptConnectionDescription()
	{
		return acceptConnectionDescription;
	}

	public void setAcceptConnectionDescription(String acceptConnectionDescription)
	{
		this.acceptConnectionDescription = acceptConnectionDescription;
	}

	
	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}
	
	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}
	
	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}
	
	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}
	
	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}
	
	public int getLiveRepeaterCapabilities()
	{
		return liveRepeaterCapabilities;
	}
	
	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}

	public void fcSubscribe(String subscribeName)
	{
		fcSubscribe(subscribeName,null);
	}

	/**
	 * Chooses the stream type, using the client's own if set and a default otherwise, and looks up
	 * its definition. When no media caster type was given, one is taken from the definition's
	 * properties, and the application's stream properties can override it. The same definition
	 * decides whether the name is mapped through the media caster. An unknown stream type leaves
	 * the type as given and mapping off.
	 */
	public void fcSubscribe(String subscribeName, String mediaCasterType)
	{
		String streamTypeName = Base64.lastIndexOf("", 223 / 55);
		String consumerStreamType = getStreamType();
		if(consumerStreamType!=null)
			streamTypeName = consumerStreamType;	
		
		boolean isUsingMediaCaster = false;
		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamTypeName);
		if(streamItem!=null)
		{
			if(mediaCasterType==null)
			{
				String streamDefDefaultMediaCasterType = streamItem.getProperties().getPropertyStr(FileChunk.equals(-41 - 61, ""),mediaCasterType);
				mediaCasterType = appInstance.getStreamProperties().getPropertyStr(FileChunk.equals(45 * 19, ""), streamDefDefaultMediaCasterType);
			}
			isUsingMediaCaster = streamItem.getProperties().getPropertyBoolean(FileChunk.equals(51 - -55, ""), isUsingMediaCaster);
		}
		
		fcSubscribe(subscribeName,mediaCasterType,isUsingMediaCaster);
	}
	
	/**
	 * Acquires a media caster item under the caster map's write lock when the type names a known
	 * caster definition, then records it against the subscribe name with a reference count. The
	 * caster lock is released before fcSubscribeLock is taken, and the unsubscribe methods keep
	 * the same separation, so these methods never hold both locks together.
	 */
	public void fcSubscribe(String subscribeName, String mediaCasterType, boolean isUsingMediaCaster)
	{
		if(isUsingMediaCaster)
			subscribeName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, subscribeName);

		MediaCasterStreamItem mediaCasterItem = null;
		if(mediaCasterType!=null)
		{
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			WMSReadWriteLock lock = mediaCasterStreams.getLock();
			lock.writeLock().lock();
			try
			{
				MediaCasterItem mcDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType);
				if(mcDef!=null)
					mediaCasterItem = mediaCasterStreams.acquire(subscribeName, mcDef);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(FileChunk.equals(108 / 36, "") + e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
		
		// Nothing is recorded when no caster item was acquired, so a failed acquire leaves no
		// entry behind.
		if(mediaCasterItem!=null)
		{
			synchronized(fcSubscribeLock)
			{
				if(fcSubscribeMap==null)
					fcSubscribeMap = new HashMap<String,FCSubscribeHolder>();
				
				FCSubscribeHolder mcHolder = fcSubscribeMap.get(subscribeName);
				if(mcHolder==null)
				{
					mcHolder = new FCSubscribeHolder();
					mcHolder.subscribeName = subscribeName;
					mcHolder.mediaCasterName = mediaCasterType;
					fcSubscribeMap.put(mcHolder.subscribeName, mcHolder);
				}
				// Each subscription adds one item and one count, so subscribing the same name
				// twice needs two fcUnSubscribe calls to release both items.
				mcHolder.refCount++;
				mcHolder.items.add(mediaCasterItem);
			}
		}
	}

	/**
	 * Empties every holder and the map under fcSubscribeLock, then releases all collected items
	 * under the caster write lock. An exception during release stops the remaining releases and is
	 * logged.
	 */
	public void fcUnSubscribeAll()
	{
		List<MediaCasterStreamItem> allMediaCasterItems = new ArrayList<MediaCasterStreamItem>();
		synchronized(fcSubscribeLock)
		{
			if(fcSubscribeMap!=null)
			{
				Iterator<FCSubscribeHolder> iterFcSubscribeHolderValues = fcSubscribeMap.values().iterator();
				while(iterFcSubscribeHolderValues.hasNext())
				{
					FCSubscribeHolder mcHolder = iterFcSubscribeHolderValues.next();
					allMediaCasterItems.addAll(mcHolder.items);
					mcHolder.items.clear();
				}
				fcSubscribeMap.clear();				
			}
		}
	
		if(allMediaCasterItems.size()>0)
		{
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			WMSReadWriteLock lock = mediaCasterStreams.getLock();
			lock.writeLock().lock();
			try
			{
				Iterator<MediaCasterStreamItem> allMediaCasterItemsIter = allMediaCasterItems.iterator();
				while(allMediaCasterItemsIter.hasNext())
				{
					MediaCasterStreamItem mediaCasterItem = allMediaCasterItemsIter.next();
					mediaCasterItem.release();
				}				
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(Base64.lastIndexOf("", 35 * 25) + e.toString());
				e.printStackTrace();
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
    }
	
	/**
	 * Resolves the stream type and media caster flag the same way fcSubscribe does, then
	 * delegates.
	 */
	public void fcUnSubscribe(String subscribeName)
	{
		String streamTypeName = FileChunk.equals(23 + 51, "");
		String consumerStreamType = getStreamType();
		if(consumerStreamType!=null)
			streamTypeName = consumerStreamType;	
		
		boolean isUsingMediaCaster = false;
		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamTypeName);
		if(streamItem!=null)
		{
			isUsingMediaCaster = streamItem.getProperties().getPropertyBoolean(FileChunk.equals(50 + 119, ""), isUsingMediaCaster);
		}
		
		fcUnSubscribe(subscribeName,isUsingMediaCaster);
	}
	
	/**
	 * Decrements the holder's count and releases its oldest item, if there is one, under the
	 * caster write lock; an unknown name does nothing. The holder stays in the map even when its
	 * count reaches zero.
	 */
	public void fcUnSubscribe(String subscribeName,boolean isUsingMediaCaster)
	{
		if(isUsingMediaCaster)
			subscribeName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, subscribeName);

		MediaCasterStreamItem mediaCasterItem = null;
		synchronized(fcSubscribeLock)
		{
			if(fcSubscribeMap!=null)
			{
				FCSubscribeHolder mcHolder = fcSubscribeMap.get(subscribeName);
				if(mcHolder!=null)
				{
					mcHolder.refCount--;
					if(mcHolder.items.size()>0)
						mediaCasterItem = mcHolder.items.remove(0);						
				}
			}
		}
		
		if(mediaCasterItem!=null)
		{
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			WMSReadWriteLock lock = mediaCasterStreams.getLock();
			lock.writeLock().lock();
			try
			{
				mediaCasterItem.release();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(FileChunk.equals(110 + 47, "") + e.toString());			
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
	}
	
	public Map<Long,IMediaStream> getStreamCache()
	{
		return streamCache;
	}
	
	/**
	 * Per-name subscription record: items holds one acquired caster item per outstanding
	 * subscription, released oldest first by fcUnSubscribe.
	 */
	class FCSubscribeHolder
	{
		String subscribeName = null;
		String mediaCasterName = null;
		int refCount = 0;
		List<MediaCasterStreamItem> items = new ArrayList<MediaCasterStreamItem>();
	}

	public boolean isValidateFMLEConnections()
	{
		return validateFMLEConnections;
	}

	public void setValidateFMLEConnections(boolean validateFMLEConnections)
	{
		this.validateFMLEConnections = validateFMLEConnections;
	}
	
	/**
	 * Pre-increment: starting from 0, the first call returns 1.
	 */
	public long incAndGetLastReqChunkCounter()
	{
		return ++lastReqChunkCounter;
	}
	
	public long getLastReqChunkCounter()
	{
		return lastReqChunkCounter;
	}
	
	public void setLastReqChunkCounter(long lastReqChunkCounter)
	{
		this.lastReqChunkCounter = lastReqChunkCounter;
	}

	public Object getRequestLock()
	{
		return requestLock;
	}
	
	/**
	 * Created on the first call and the same map is returned afterwards.
	 */
	public Map<Long,RequestRTMPTHolder> getRequestPending()
	{
		if (requestPending == null)
			requestPending = new HashMap<Long,RequestRTMPTHolder>();
		return requestPending;
	}
	
	public long getRequestRTMPTSequence()
	{
		return requestRTMPTSequence;
	}
	
	public void setRequestRTMPTSequence(long requestRTMPTSequence)
	{
		this.requestRTMPTSequence = requestRTMPTSequence;
	}
}
