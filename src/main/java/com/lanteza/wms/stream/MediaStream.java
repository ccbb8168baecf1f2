/*
 * Holds the per-stream state of one media stream (source id, name, packet sizes, timecodes, play
 * and record flags) and builds the status messages sent back to the owning client. Each status
 * sender fetches the client's pending-response queue, builds a ResponseFunction whose body is an
 * AMFDataObj, and then either queues it when outstream is null or writes it to outstream at the
 * client's chunk size, adding the written bytes to its return value. Direct messages are
 * serialized into a lock-guarded queue and later injected as data packets by
 * processSendDirectMessages, while send and sendAMF3 broadcast through the parent map instead.
 * Listeners are notified from a snapshot of a synchronized set, and transcoder and DVR maps are
 * created lazily under their own locks. init must run before the methods that use parent, because
 * parent is dereferenced without a null check in most of them.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataByteArray;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses must supply publish and trim. Hooks such as reset, startAudioPacket,
 * startVideoPacket, startDataPacket, packetComplete, flush, the codec-config accessors and the
 * publish codec ids are empty here or return null or -1, so any real packet handling has to come
 * from an override.
 */
public abstract class MediaStream
implements IMediaStream
{
	public static final String BASE_STREAM_EXT = "";
	public static final String MP3_STREAM_EXT = "";
	public static final String ID3_STREAM_EXT = "";
	public static final String MP4_STREAM_EXT = "";
	public static final String SMIL_STREAM_EXT = "";

	/**
	 * These values match the type argument accepted by sendControlBytes, which builds a buffer
	 * only for 0, 1, 3 and 4.
	 */
	public static final int SEND_CONTROL0 = 0;
	public static final int SEND_CONTROL1 = 1;
	public static final int SEND_CONTROL3 = 3;
	public static final int SEND_CONTROL4 = 4;

	public static final String STREAM_DEFAULTNAME = "";

	/**
	 * Stream id within the client connection. The status responses built in this class stamp it
	 * with setSrc, and getUniqueStreamIdStr and the logging values read it.
	 */
	protected int src = 0;
	protected String name = "";
	
	protected boolean isVideoBase = false;
	protected boolean isAudioBase = false;
	protected boolean isDataBase = false;
	/**
	 * Expected byte length of the audio, video and data packet currently being assembled. The
	 * add*Data methods compare the received byte counts against these, and the get*Missing methods
	 * subtract one from the other.
	 */
	protected int audioSize = 0;
	protected int videoSize = 0;
	protected int dataSize = 0;
	/**
	 * Last timecode per track. The two-argument setters either replace it or add to it.
	 * processSendDirectMessages stamps injected data with the larger of the audio and video
	 * values.
	 */
	protected long audioTC = 0;
	protected long videoTC = 0;
	protected long dataTC = 0;
	protected long baseTC = 0;
	/**
	 * Message type for the next data packet. processSendDirectMessages switches it between 15 and
	 * 18 according to each queued message's encoding, and 18 is also the type set on the
	 * play-status responses here.
	 */
	protected int dataType = 18;
	/**
	 * Owning stream map, set by init. setName, shutdown, sendInternal, getCacheName, getContextStr
	 * and the file helpers all dereference it.
	 */
	protected MediaStreamMap parent = null;
	protected IClient client = null;
	protected INetConnection netConnection = null;
	/**
	 * isPlay decides whether this stream's name is registered with the parent. setName registers
	 * it and shutdown clears it, but only while isPlay is false.
	 */
	protected boolean isRecord = false;
	protected boolean isAppend = false;
	protected boolean isPlay = false;
	protected boolean isClustered = false;
	protected double playStart = 0.0D;
	/**
	 * A play length of -1 is also what both short setName overloads pass through.
	 */
	protected double playLen = -1.0D;
	protected String ext = FileChunk.equals(43+70, "");
	protected int playTransition = 0;
	protected boolean isPlaying = true;
	protected boolean isOpen = false;
	protected int bufferTime = 0;
	protected IMediaStreamPlay player = null;
	protected WMSProperties properties = new WMSProperties();
	protected String streamType = Base64.lastIndexOf("", 29 * 19);
	protected FastPlaySettings fastPlaySettings = null;
	protected boolean receiveAudio = true;
	protected boolean receiveVideo = true;
	protected int receiveVideoFPS = -1;
	/**
	 * Maps a command name to an IMediaStreamCallback for handleCallback. It is not synchronized,
	 * unlike the listener set below.
	 */
	protected Map callbacks = new HashMap();
	/**
	 * Guarded by synchronizing on the set itself. Because it is a set, adding the same listener
	 * twice keeps a single entry, so that listener gets one notification per event.
	 */
	protected Set<IMediaStreamActionNotify> actionListeners = new HashSet();
	protected IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();
	/**
	 * Bytes received so far of the current audio, video and data packet. Each count drops back to
	 * 0 once it reaches the matching size field.
	 */
	protected int audioBytes = 0;
	protected int videoBytes = 0;
	protected int dataBytes = 0;
	protected String queryStr = "";
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	protected boolean sendPlayStopLogEvent = false;
	protected boolean sendRecordStopLogEvent = false;
	protected boolean sendPublishStopLogEvent = false;
	protected IMediaStreamMetaDataProvider metaDataProvider = null;
	protected int headerSize = 0;
	protected RTPStream rtpStream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	protected String liveStreamPacketizerList = null;
	protected String liveStreamTranscoderList = null;
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	/**
	 * Stays null while nothing is queued, so a non-null value is what isSendDirectMessages reports
	 * as pending. Every read and write of it goes through sendDirectLock.
	 */
	protected List<SendDirectMessage> sendDirectMessages = null;
	protected Object sendDirectLock = new Object();
	protected boolean isMediaCasterPlay = true;
	protected boolean mergeOnMetadata = true;
	protected Object transcoderLock = new Object();
	/**
	 * Created lazily under transcoderLock by ensureTranscoderMap, and null until the first put.
	 */
	protected Map<String, ILiveStreamTranscoder> transcoderMap = null;
	protected Object dvrLock = new Object();
	/**
	 * Created lazily under dvrLock by ensureDvrMap, and null until the first put.
	 */
	protected Map<String, ILiveStreamDvrRecorder> dvrMap = null;
	protected boolean isTranscodeResult = false;
	protected long tss = 0L;
	protected String dvrRecorderList = null;
	protected String dvrRecorder = null;
	protected String dvrRepeater = null;
	protected IMediaStreamPlay dvrPlayer = null;

	/**
	 * Must run before the stream is used, since parent is required by most other methods. It first
	 * copies the given properties into this stream's own WMSProperties, then copies the
	 * application instance's stream properties when the parent has one. isAppend is then read from
	 * the combined set, with its current value as the default.
	 */
	public void init(MediaStreamMap parent, int src, WMSProperties properties)
	{
		this.parent = parent;
		this.src = src;
		WMSProperties.cloneProperties(properties, this.properties);
		IApplicationInstance appInstance = parent.getAppInstance();
		if (appInstance != null)
			WMSProperties.cloneProperties(appInstance.getStreamProperties(), this.properties);
		
		this.isAppend = this.properties.getPropertyBoolean(FileChunk.equals(33*59, ""), this.isAppend);
	}
	
	protected void reset()
	{
	}
	
    public int getBufferTime()
	{
		return this.bufferTime;
	}

	/**
	 * Records the new buffer time and forwards it to the player, if one is attached, so both stay
	 * in step.
	 */
	public void setBufferTime(int msec)
	{
		int lastBufferTime = this.bufferTime;
		this.bufferTime = msec;
		if (this.player != null)
			this.player.setBufferTime(msec);
	}
	
	public boolean isPlaying()
	{
		return isPlaying;
	}

	public void setIsPlaying(boolean isPlaying)
	{
		this.isPlaying = isPlaying;
	}
	
    public int getAudioSize()
    {
        return this.audioSize;
    }

    public int getVideoSize()
    {
        return this.videoSize;
    }

    public int getDataSize()
    {
        return this.dataSize;
    }
    
    public void startAudioPacket()
    {
    }

    public void startVideoPacket()
    {
    }
    
    public void startDataPacket()
    {
    }

    public void setAudioSize(int size)
    {
        this.audioSize = size;
    }

    public void setVideoSize(int size)
    {
        this.videoSize = size;
    }

    public void setDataSize(int size)
    {
    	this.dataSize = size;
    }

    public int getSrc()
    {
        return this.src;
    }

    public void setSrc(int src)
    {
        this.src = src;
    }

    public String getName()
    {
        return this.name;
    }

    /**
     * Delegates to the full setName with no path prefix, an empty query, playStart -2.0, playLen
     * -1.0 and a justPlaySwitch of 1. The extension comes from a fixed default.
     */
    public void setName(String fileName)
    {
    	setName(fileName, null, Base64.lastIndexOf("", 43 * 47), "", -2.0D, -1.0D, 1);
    }
    
    /**
     * Same defaults as the one-argument form, but with the caller's extension.
     */
    public void setName(String fileName, String ext)
    {
    	setName(fileName, null, ext, "", -2.0D, -1.0D, 1);
    }
    
    /**
     * Changes only the name field. Unlike setName, it neither registers the name with the parent
     * nor touches the player.
     */
    public void setJustName(String name)
    {
    	this.name = name;
    }
    
    /**
     * Passes straight to the player and does nothing when no player is attached. The stream's own
     * name and extension fields are not updated here.
     */
    public void switchName(String streamName, String pathPrefix, String ext, String query, double playStart, double playLen, int justPlaySwitch)
    {
    	if (this.player != null)
    		this.player.switchName(streamName, pathPrefix, ext, query, playStart, playLen, justPlaySwitch);
    }
    
    public void stopName(String streamName, String pathPrefix, String ext, String query, double playStart, double playLen, int justPlaySwitch)
    {
    	if (this.player != null)
    		this.player.stopName(streamName, pathPrefix, ext, query, playStart, playLen, justPlaySwitch);
    }

    /**
     * For non-play streams, the parent registration uses the new name before this.name is
     * overwritten, so the parent still sees the old value on the stream while it updates. All play
     * parameters are stored locally and then forwarded unchanged to any attached player.
     */
    public void setName(String fileName, String pathPrefix, String ext, String queryStr, double playStart, double playLen, int justPlaySwitch)
    {
    	if (!this.isPlay)
    		this.parent.setStreamName(this, fileName);
    	
        this.name = fileName;
        this.ext = ext;
        this.playStart = playStart;
        this.playLen = playLen;
        this.playTransition = justPlaySwitch;
        this.queryStr = queryStr;

        if (this.player != null)
        	this.player.setName(fileName, pathPrefix, ext, queryStr, playStart, playLen, justPlaySwitch);
    }

    /**
     * Teardown order matters: the stream is first removed from the application instance's
     * play-by-name lookup, then the player is shut down and dropped, and finally a non-play stream
     * clears its name registration using the name it currently holds.
     */
    public void shutdown()
    {
    	if (this.parent != null)
    	{
    		IApplicationInstance appInstance = this.parent.getAppInstance();
    		if (appInstance != null)
    			appInstance.removePlayStreamByName(this);
    	}

    	if (this.player != null)
    		this.player.shutdown();

    	this.player = null;

    	if (!this.isPlay)
    		this.parent.clearStreamName(this.name, this);
    }

    public long getAudioTC()
    {
        return this.audioTC;
    }

    public void setAudioTC(long tc)
    {
    	this.audioTC = tc;
    }

    /**
     * With absoluteTC false the value is a delta: audioTC 1000 followed by setAudioTC(40, false)
     * gives 1040, while setAudioTC(40, true) gives 40.
     */
    public void setAudioTC(long tc, boolean absoluteTC)
    {
    	if (absoluteTC)
    		this.audioTC = tc;
    	else
    		this.audioTC += tc;
    }

    public int getDataType()
    {
        return this.dataType;
    }

    public void setDataType(int t)
    {
    	this.dataType = t;
    }

    public long getDataTC()
    {
        return this.dataTC;
    }

    /**
     * Same absolute-or-relative rule as setAudioTC. processSendDirectMessages always uses the
     * absolute form.
     */
    public void setDataTC(long tc, boolean absoluteTC)
    {
    	if (absoluteTC)
    		this.dataTC = tc;
    	else 
    		this.dataTC += tc;
    }

    public void setDataTC(long tc)
    {
    	this.dataTC = tc;
    }

    public long getVideoTC()
    {
        return this.videoTC;
    }

    /**
     * Same absolute-or-relative rule as setAudioTC, applied to the video track.
     */
    public void setVideoTC(long tc, boolean absoluteTC)
    {
    	if (absoluteTC)
    		this.videoTC = tc;
    	else
    		this.videoTC += tc;
    }

    public void setVideoTC(long tc)
    {
    	this.videoTC = tc;
    }

    public boolean isRecord()
    {
        return this.isRecord;
    }

    public void setRecord(boolean isRecord)
    {
    	this.isRecord = isRecord;
    }

    public boolean isPlay()
    {
        return this.isPlay;
    }

    public void setPlay(boolean isPlay)
    {
    	this.isPlay = isPlay;
    }

    public boolean idle()
    {
        return true;
    }

    public IClient getClient()
    {
        return this.client;
    }

    /**
     * Returns -1 when no client is attached, so callers can tell a detached stream apart from a
     * real client id.
     */
    public int getClientId()
    {
        return this.client == null ? -1 : this.client.getClientId();
    }

    public void setClient(IClient client)
    {
        this.client = client;
    }

    public MediaStreamMap getStreams()
    {
        return this.parent;
    }
    
    public void packetComplete()
    {
    }
    
    public int sendPlayReset(String streamName)
    {
    	return sendPlayReset(null, streamName);
    }

    /**
     * Requires a client: getClient() is dereferenced before anything else. The body holds four
     * entries, one of them a text built around streamName and another the client id as a double.
     * With a null outstream the response is queued and 0 is returned. Otherwise it is written at
     * the client's send chunk size, which assumes the client is a Client.
     */
    public int sendPlayReset(OutputStream outstream, String streamName)
    {
        int writeCount = 0;
        byte[] buff = null;
        AMFPacket responsePacket = null;
        ResponseFunctions pendingResponses = getClient().getRespFunctions();
        double clientId = getClient().getClientId();
        ResponseFunction res = new ResponseFunction(this, getRespAMFDataObj());
        res.createDefaultMessage(FileChunk.equals(-23 - 30, ""), 0.0D);
        res.setSrc(this.src);

        AMFDataObj obj = new AMFDataObj();
        obj.put(FileChunk.equals(-56 - 6, ""), new AMFDataItem(Base64.lastIndexOf("", 45 * 47)));
        obj.put(FileChunk.equals(41 * 9, ""), new AMFDataItem(Base64.lastIndexOf("", -48 - -51)));
        obj.put(Base64.lastIndexOf("", -60 - 42), new AMFDataItem(FileChunk.equals(54 + 34, "") + streamName + ""));
        obj.put(FileChunk.equals(77 + 50, ""), new AMFDataItem(clientId));

        res.addBody(obj);
        if (outstream == null)
        {
            pendingResponses.add(res);
        }
        else
        {
            writeCount += res.write(outstream, true, ((Client)getClient()).getSendChunkSize());
        }
        return writeCount;
    }

    public byte[] getBurstStartStop(boolean start)
    {
        int initLen = start ? 32 : 31;
        return new byte[]{};
    }
    
    /**
     * Only types 0, 1, 3 and 4 produce a buffer, and any other type returns 0 without sending. On
     * the queue path the response is silently dropped when there is no client. On the write path
     * this.client is cast to Client and must not be null.
     */
    public int sendControlBytes(int type, OutputStream outstream)
    {
    	byte[] buff = null;
    	int writeCount = 0;
        
    	switch (type) 
    	{
			case 0:
				buff = new byte[]{};
				break;
			case 1:
				buff = new byte[]{};
				break;
			case 3:
				buff = new byte[]{};
				break;
			case 4:
				buff = new byte[]{};
        }
    	
        if (buff != null)
        {
            ResponseFunction res = new ResponseFunction(getClient());
            res.addBytes(buff);
            if (outstream == null)
            {
                IClient client = getClient();
                if (client != null)
                {
	                ResponseFunctions pendingResponses = client.getRespFunctions();
	                pendingResponses.add(res);
                }
            }
            else
            {
            	writeCount += res.write(outstream, ((Client)this.client).getSendChunkSize());
            }
        }
        
        return writeCount;
    }

    public int sendStreamNotFound(String streamName)
    {
    	return sendStreamNotFound(null, streamName);
    }
    
    /**
     * Same queue-or-write pattern as sendPlayReset, without the true flag on write. Its body
     * carries the stream name twice: once inside a longer text and once on its own, along with the
     * client id.
     */
    public int sendStreamNotFound(OutputStream outstream, String streamName)
    {
        int writeCount = 0;
        byte[] buff = null;
        AMFPacket responsePacket = null;
        ResponseFunctions pendingResponses = getClient().getRespFunctions();
        double clientId = getClient().getClientId();
        ResponseFunction res = new ResponseFunction(this, getRespAMFDataObj());
        res.createDefaultMessage(FileChunk.equals(41 * 43, ""), 0.0D);
        res.setSrc(this.src);

        AMFDataObj obj1 = new AMFDataObj();
        obj1.put(FileChunk.equals(1209 / 225, ""), new AMFDataItem(FileChunk.equals(108 + 81, "")));
        obj1.put(Base64.lastIndexOf("", 514 / 104), new AMFDataItem(Base64.lastIndexOf("", -29 - -34)));

        obj1.put(FileChunk.equals(29 * 19, ""), new AMFDataItem(FileChunk.equals(-24 - 57, "") + streamName + FileChunk.equals(1565 / 232, "")));

        obj1.put(FileChunk.equals(-19 - -63, ""), new AMFDataItem(clientId));
        obj1.put(Base64.lastIndexOf("", 790 / 193), new AMFDataItem(streamName));

        res.addBody(obj1);
        if (outstream == null)
        {
            pendingResponses.add(res);
        }
        else
        {
            writeCount += res.write(outstream, ((Client)this.client).getSendChunkSize());
        }
        return writeCount;
    }

    public int sendPlayStop(long timecode, String streamName)
    {
    	return sendPlayStop(null, timecode, streamName);
    }

    /**
     * Sends control bytes of type 1 before the stop status, and both go to the same destination. A
     * negative timecode means none: it is then neither set on the response nor flagged on write.
     * For example, -1 gives no timecode and a flag of false, while 0 gives a timecode and a flag
     * of true.
     */
    public int sendPlayStop(OutputStream outstream, long timecode, String streamName)
    {
        int writeCount = 0;
        byte[] buff = null;
        AMFPacket responsePacket = null;
        ResponseFunctions pendingResponses = getClient().getRespFunctions();
        double clientId = getClient().getClientId();
        writeCount += sendControlBytes(1, outstream);
        
        ResponseFunction res = new ResponseFunction(this, getRespAMFDataObj());
        res.createDefaultMessage(FileChunk.equals(18 + 120, ""), 0.0D);
        res.setSrc(this.src);
        if (timecode >= 0L)
            res.setTimecode(timecode);

        AMFDataObj obj = new AMFDataObj();
        obj.put(Base64.lastIndexOf("", 68 - 16), new AMFDataItem(FileChunk.equals(1202 / 239, "")));
        obj.put(FileChunk.equals(41 - -43, ""), new AMFDataItem(Base64.lastIndexOf("", 20 + 107)));
        obj.put(Base64.lastIndexOf("", 566 / 103), new AMFDataItem(Base64.lastIndexOf("", 66 + 20) + streamName + ""));
        obj.put(Base64.lastIndexOf("", 1251 / 191), new AMFDataItem(clientId));

        obj.put(FileChunk.equals(527 / 130, ""), new AMFDataItem(""));
        obj.put(FileChunk.equals(309 / 80, ""), new AMFDataItem(streamName));

        res.addBody(obj);
        if (outstream == null)
        {
            pendingResponses.add(res);
        }
        else
        {
            writeCount += res.write(outstream, timecode >= 0L, ((Client)this.client).getSendChunkSize());
        }

        return writeCount;
    }

    /**
     * Builds the base body shared by the play and seek notifications: three fixed-text entries
     * (one wrapping streamName), the client id, and a fast-play flag. The flag is true exactly
     * when fastPlaySettings is set. Only then are the multiplier, start timecode and direction
     * added. The start timecode is getStartTC plus getStartTCOffset, so 5000 and 250 give 5250.
     * The defaults 1.0, 0 and 1 are never written into the body.
     */
    private final AMFDataObj buildFastPlayBody(String streamName)
    {
        double clientId = getClient().getClientId();

        AMFDataObj obj1 = new AMFDataObj();
        obj1.put(FileChunk.equals(13 * 43, ""), new AMFDataItem(FileChunk.equals(304 / 67, "")));
        obj1.put(FileChunk.equals(971 / 223, ""), new AMFDataItem(FileChunk.equals(110 - 21, "")));

        obj1.put(FileChunk.equals(428 / 107, ""), new AMFDataItem(FileChunk.equals(2 - -50, "") + streamName + ""));

        obj1.put(FileChunk.equals(33 * 13, ""), new AMFDataItem(clientId));

        // fastPlaySettings is read without a lock, so a concurrent setFastPlaySettings or
        // clearFastPlaySettings could change the result between this check and the reads below.
        boolean fastPlay = this.fastPlaySettings != null;
        double multiplier = 1.0D;
        long startTC = 0L;
        int direction = 1;
        if (this.fastPlaySettings != null)
        {
            multiplier = this.fastPlaySettings.getMultiplier();
            startTC = this.fastPlaySettings.getStartTC() + this.fastPlaySettings.getStartTCOffset();
            direction = this.fastPlaySettings.getDirection();
        }
        obj1.put(Base64.lastIndexOf("", 919 / 200), new AMFDataItem(fastPlay));
        if (fastPlay)
        {
            obj1.put(Base64.lastIndexOf("", 27 - -4), new AMFDataItem(multiplier));
            obj1.put(FileChunk.equals(19 * 39, ""), new AMFDataItem(startTC));
            obj1.put(Base64.lastIndexOf("", 44 - -43), new AMFDataItem(direction));
        }
        return obj1;
    }

    public int sendPlaySeek(long playTime, long timecode, String streamName)
    {
    	return sendPlaySeek(null, playTime, timecode, streamName, null);
    }
    
    public int sendPlaySeek(OutputStream outstream, long playTime, long timecode, String streamName)
    {
    	return sendPlaySeek(outstream, playTime, timecode, streamName, null);
    }

    /**
     * Sends control bytes 1, 4 and 0 in that order. It then sends either the caller's utility
     * statuses or one seek status carrying the timecode. Next comes the fast-play body message,
     * then the access status when createAccessStatus returns one. Every piece goes to the same
     * destination: the queue when outstream is null, the stream otherwise.
     */
    public int sendPlaySeek(OutputStream outstream, long playTime, long timecode, String streamName, List<Integer> utilityStatusList)
    {
        int writeCount = 0;
        byte[] buff = null;
        AMFPacket responsePacket = null;
        ResponseFunctions pendingResponses = getClient().getRespFunctions();
        double clientId = getClient().getClientId();

        writeCount += sendControlBytes(1, outstream);
        writeCount += sendControlBytes(4, outstream);
        writeCount += sendControlBytes(0, outstream);
        if(utilityStatusList != null)
        	sendStatusList(utilityStatusList, outstream, timecode, playTime);
        else
        {
	        ResponseFunction res = new ResponseFunction(this, getRespAMFDataObj());
	        res.createDefaultMessage(FileChunk.equals(50 - -15, ""), 0.0D);
	        res.setSrc(this.src);
	        res.setTimecode(timecode);
	
	        AMFDataObj obj1 = new AMFDataObj();
	        obj1.put(FileChunk.equals(11 * 41, ""), new AMFDataItem(Base64.lastIndexOf("", 6 + 65)));
	        obj1.put(FileChunk.equals(24 - 12, ""), new AMFDataItem(Base64.lastIndexOf("", 866 / 163)));
	        // The description text embeds playTime and this stream's src between fixed fragments,
	        // so the client sees the seek position and stream id inline.
	        obj1.put(Base64.lastIndexOf("", 13 + 125), new AMFDataItem(FileChunk.equals(28 - 46, "") + playTime + FileChunk.equals(-12 - 33, "") + this.src + Base64.lastIndexOf("", 5 + 100)));
	
	        obj1.put(FileChunk.equals(79 + 32, ""), new AMFDataItem(streamName));
	        obj1.put(Base64.lastIndexOf("", 57 * 55), new AMFDataItem(clientId));
	
	        res.addBody(obj1);
	        if (outstream == null)
	        {
	            pendingResponses.add(res);
	        }
	        else
	        {
	            writeCount += res.write(outstream, true, ((Client)this.client).getSendChunkSize());
	        }
        }

        ResponseFunction accessFunction = new ResponseFunction(this, getRespAMFDataObj());
        accessFunction.createDefaultMessage(FileChunk.equals(508 / 166, ""), 0.0D);
        accessFunction.setSrc(this.src);
        AMFDataObj accessM = buildFastPlayBody(streamName);
        accessFunction.addBody(accessM);
        if (outstream == null)
        {
            pendingResponses.add(accessFunction);
        }
        else
        {
            writeCount += accessFunction.write(outstream, ((Client)this.client).getSendChunkSize());
        }

        ResponseFunction accessFunction2 = createAccessStatus();
        if (accessFunction2 != null)
        {
            if (outstream == null)
            {
                pendingResponses.add(accessFunction2);
            }
            else
            {
                writeCount += accessFunction2.write(outstream, ((Client)this.client).getSendChunkSize());
            }
        }

        return writeCount;
    }

    /**
     * Queues a non-switch start with no utility statuses, which sends control bytes 4 and then 0.
     */
    public int sendPlayStart(String streamName, long timecode)
    {
    	return sendPlayStart(null, streamName, false, timecode, null);
    }

    /**
     * Delegates exactly like sendPlayStart(String, long), with isSwitch false, so it produces the
     * same control bytes and messages.
     */
    public int sendPlaySwitch(String streamName, long timecode)
    {
    	return sendPlayStart(null, streamName, false, timecode, null);
    }

    public int sendPlaySwitch(OutputStream outstream, String streamName, boolean isSwitch, long timecode)
    {
    	return sendPlayStart(outstream, streamName, isSwitch, timecode, null);
    }

    public int sendPlayStart(OutputStream outstream, String streamName, boolean isSwitch, long timecode)
    {
    	return sendPlayStart(outstream, streamName, isSwitch, timecode, null);
    }

    public int sendPlayStart(OutputStream outstream, String streamName, boolean isSwitch, long timecode, List<Integer> utilityStatusList)
    {
    	return sendPlayStart(outstream, streamName, isSwitch, false, timecode, utilityStatusList);
    }
    
    /**
     * The control bytes depend on two flags. isSwitch adds type 1 first, isMiniBufferLive
     * suppresses type 4, and a non-switch adds type 0. For example, a fresh start (false, false)
     * sends 4 then 0, while a switch with isMiniBufferLive sends only 1. The utility statuses
     * reuse timecode as the play time.
     */
    public int sendPlayStart(OutputStream outstream, String streamName, boolean isSwitch, boolean isMiniBufferLive, long timecode, List<Integer> utilityStatusList)
    {
        int writeCount = 0;
        byte[] buff = null;
        AMFPacket responsePacket = null;
        ResponseFunctions pendingResponses = getClient().getRespFunctions();
        double clientId = getClient().getClientId();

        if (isSwitch)
            writeCount += sendControlBytes(1, outstream);
        if(!isMiniBufferLive)
        	writeCount += sendControlBytes(4, outstream);
        
        if(!isSwitch)
        	writeCount += sendControlBytes(0, outstream);
        
        if(utilityStatusList != null)
        	sendStatusList(utilityStatusList, outstream, timecode, timecode);

        ResponseFunction accessFunction = new ResponseFunction(this, getRespAMFDataObj());
        accessFunction.createDefaultMessage(Base64.lastIndexOf("", 74 + 60), 0.0D);
        accessFunction.setSrc(this.src);
        AMFDataObj accessM = buildFastPlayBody(streamName);
        accessFunction.addBody(accessM);
        if (outstream == null)
        {
            pendingResponses.add(accessFunction);
        }
        else
        {
            writeCount += accessFunction.write(outstream, ((Client)this.client).getSendChunkSize());
        }

        ResponseFunction accessFunction2 = createAccessStatus();
        if (accessFunction2 != null)
        {
            if (outstream == null)
            {
                pendingResponses.add(accessFunction2);
            }
            else
            {
                writeCount += accessFunction2.write(outstream, ((Client)this.client).getSendChunkSize());
            }
        }

        return writeCount;
    }

    /**
     * Decides whether to send the access status. With no client it defaults to sending, otherwise
     * the client's isFlashVersion90115 result decides. The body holds two booleans taken from
     * getAccess for this stream's name: index 2, the audio-sample access, then index 3, the
     * video-sample access. Returns null when nothing should be sent, and every caller checks for
     * that.
     */
    private final ResponseFunction createAccessStatus()
    {
        boolean sendAccessNotify = true;
        if (this.client != null)
        {
            sendAccessNotify = this.client.isFlashVersion90115();
        }
        ResponseFunction accessFunction2 = null;
        if (sendAccessNotify)
        {
            boolean[] access = getAccess(this.client, this.name);
            accessFunction2 = new ResponseFunction(this, getRespAMFDataObj());
            accessFunction2.createPlayStatusMessage(FileChunk.equals(36 + 30, ""));
            accessFunction2.setSrc(this.src);
            accessFunction2.setType(18);
            accessFunction2.addBody(new AMFDataItem(access[2]));
            accessFunction2.addBody(new AMFDataItem(access[3]));
        }
        return accessFunction2;
    }

    /**
     * Sends control byte 0, then a status stamped with timecode, then the fast-play body extended
     * with liveTime converted to a string and also stamped with timecode, and finally the optional
     * access status. The first two writes use the true flag, unlike the access status.
     */
    public int sendLivePlayStart(OutputStream outstream, String streamName, long timecode, long liveTime)
    {
        int writeCount = 0;
        byte[] buff = null;
        AMFPacket responsePacket = null;
        ResponseFunctions pendingResponses = getClient().getRespFunctions();
        double clientId = getClient().getClientId();

        writeCount += sendControlBytes(0, outstream);
        
        ResponseFunction res = new ResponseFunction(this, getRespAMFDataObj());
        res.createDefaultMessage(FileChunk.equals(64 + 55, ""), 0.0D);
        res.setSrc(this.src);
        res.setTimecode(timecode);

        AMFDataObj obj = new AMFDataObj();
        obj.put(Base64.lastIndexOf("", 55 * 21), new AMFDataItem(FileChunk.equals(-56 - 43, "")));
        obj.put(FileChunk.equals(-56 - -27, ""), new AMFDataItem(Base64.lastIndexOf("", 41 * 33)));
        obj.put(FileChunk.equals(30 - 45, ""), new AMFDataItem(Base64.lastIndexOf("", 16 + 59) + streamName + ""));
        obj.put(FileChunk.equals(9 * 59, ""), new AMFDataItem(clientId));

        res.addBody(obj);
        if (outstream == null)
        {
            pendingResponses.add(res);
        }
        else
        {
            writeCount += res.write(outstream, true, ((Client)this.client).getSendChunkSize());
        }

        ResponseFunction accessFunction = new ResponseFunction(this, getRespAMFDataObj());
        accessFunction.createDefaultMessage(FileChunk.equals(905 / 220, ""), 0.0D);
        accessFunction.setSrc(this.src);
        AMFDataObj accessM = buildFastPlayBody(streamName);
        accessM.put(Base64.lastIndexOf("", 3 - 8), new AMFDataItem(liveTime + ""));
        accessFunction.addBody(accessM);
        accessFunction.setTimecode(timecode);
        if (outstream == null)
        {
            pendingResponses.add(accessFunction);
        }
        else
        {
            writeCount += accessFunction.write(outstream, true, ((Client)this.client).getSendChunkSize());
        }

        ResponseFunction accessFunction2 = createAccessStatus();
        if (accessFunction2 != null)
        {
            if (outstream == null)
            {
                pendingResponses.add(accessFunction2);
            }
            else
            {
                writeCount += accessFunction2.write(outstream, ((Client)this.client).getSendChunkSize());
            }
        }
        
        return writeCount;
    }

    /**
     * Sends no control bytes. The first response carries the stream name both inside a text and on
     * its own. The second is a play-status message of type 18 whose fast-play body gets one extra
     * fixed entry. Both are stamped with timecode and written with the true flag.
     */
    public int sendVODPlaySwitch(OutputStream outstream, String streamName, long timecode)
    {
        int writeCount = 0;
        byte[] buff = null;
        AMFPacket responsePacket = null;
        ResponseFunctions pendingResponses = getClient().getRespFunctions();
        double clientId = getClient().getClientId();
        ResponseFunction res = new ResponseFunction(this, getRespAMFDataObj());
        res.createDefaultMessage(Base64.lastIndexOf("", 71 - 17), 0.0D);
        res.setSrc(this.src);
        res.setTimecode(timecode);

        AMFDataObj obj1 = new AMFDataObj();
        obj1.put(FileChunk.equals(117 - 105, ""), new AMFDataItem(FileChunk.equals(784 / 228, "")));
        obj1.put(FileChunk.equals(-22 - 29, ""), new AMFDataItem(FileChunk.equals(115 + 43, "")));

        obj1.put(FileChunk.equals(-6 - -21, ""), new AMFDataItem(FileChunk.equals(27 - 20, "") + streamName + ""));

        obj1.put(FileChunk.equals(367 / 102, ""), new AMFDataItem(streamName));
        obj1.put(Base64.lastIndexOf("", 30 - -10), new AMFDataItem(Base64.lastIndexOf("", 237 / 44)));
        obj1.put(FileChunk.equals(40 - 8, ""), new AMFDataItem(clientId));

        res.addBody(obj1);
        if (outstream == null)
        {
            pendingResponses.add(res);
        }
        else
        {
            writeCount += res.write(outstream, true, ((Client)this.client).getSendChunkSize());
        }

        ResponseFunction accessFunction = new ResponseFunction(this, getRespAMFDataObj());
        accessFunction.createPlayStatusMessage(Base64.lastIndexOf("", 56 + 21));
        accessFunction.setSrc(this.src);
        AMFDataObj accessM = buildFastPlayBody(streamName);
        accessM.put(Base64.lastIndexOf("", 1182 / 253), new AMFDataItem(FileChunk.equals(-41 - -54, "")));
        accessFunction.addBody(accessM);
        accessFunction.setTimecode(timecode);
        accessFunction.setType(18);
        if (outstream == null)
        {
            pendingResponses.add(accessFunction);
        }
        else
        {
            writeCount += accessFunction.write(outstream, true, ((Client)this.client).getSendChunkSize());
        }

        ResponseFunction accessFunction2 = createAccessStatus();
        if (accessFunction2 != null)
        {
            if (outstream == null)
            {
                pendingResponses.add(accessFunction2);
            }
            else
            {
                writeCount += accessFunction2.write(outstream, ((Client)this.client).getSendChunkSize());
            }
        }
        return writeCount;
    }

    /**
     * Same three-step sequence as sendVODPlaySwitch, but with different fixed texts in the first
     * body and in the extra fast-play entry.
     */
    public int sendLivePlaySwitch(OutputStream outstream, String streamName, long timecode)
    {
        int writeCount = 0;
        byte[] buff = null;
        AMFPacket responsePacket = null;
        ResponseFunctions pendingResponses = getClient().getRespFunctions();
        double clientId = getClient().getClientId();
        ResponseFunction res = new ResponseFunction(this, getRespAMFDataObj());
        res.createDefaultMessage(FileChunk.equals(-17 - 37, ""), 0.0D);
        res.setSrc(this.src);
        res.setTimecode(timecode);

        AMFDataObj obj1 = new AMFDataObj();
        obj1.put(FileChunk.equals(125 + 45, ""), new AMFDataItem(Base64.lastIndexOf("", 39 * 13)));
        obj1.put(Base64.lastIndexOf("", 11 * 41), new AMFDataItem(FileChunk.equals(3 * 15, "")));

        obj1.put(Base64.lastIndexOf("", 37 * 17), new AMFDataItem(FileChunk.equals(83 + 9, "") + streamName + ""));

        obj1.put(FileChunk.equals(565 / 182, ""), new AMFDataItem(streamName));
        obj1.put(Base64.lastIndexOf("", 13 * 57), new AMFDataItem(FileChunk.equals(145 / 36, "")));
        obj1.put(FileChunk.equals(3 * 43, ""), new AMFDataItem(clientId));

        res.addBody(obj1);
        if (outstream == null)
        {
            pendingResponses.add(res);
        }
        else
        {
            writeCount += res.write(outstream, true, ((Client)this.client).getSendChunkSize());
        }

        ResponseFunction accessFunction = new ResponseFunction(this, getRespAMFDataObj());
        accessFunction.createPlayStatusMessage(FileChunk.equals(118 - 5, ""));
        accessFunction.setSrc(this.src);
        AMFDataObj accessM = buildFastPlayBody(streamName);
        accessM.put(FileChunk.equals(63 + 31, ""), new AMFDataItem(Base64.lastIndexOf("", 1204 / 193)));
        accessFunction.addBody(accessM);
        accessFunction.setTimecode(timecode);
        accessFunction.setType(18);
        if (outstream == null)
        {
            pendingResponses.add(accessFunction);
        }
        else
        {
            writeCount += accessFunction.write(outstream, true, ((Client)this.client).getSendChunkSize());
        }

        ResponseFunction accessFunction2 = createAccessStatus();
        if (accessFunction2 != null)
        {
            if (outstream == null)
            {
                pendingResponses.add(accessFunction2);
            }
            else
            {
                writeCount += accessFunction2.write(outstream, ((Client)this.client).getSendChunkSize());
            }
        }
        return writeCount;
    }

    /**
     * Sends control byte 0 first. The seek status embeds a fixed offset of -1000 and this stream's
     * src in its description. Every response except the access status carries timecode and is
     * written with the true flag.
     */
    public int sendLivePlaySeek(OutputStream outstream, String streamName, long timecode)
    {
        int writeCount = 0;
        byte[] buff = null;
        AMFPacket responsePacket = null;
        ResponseFunctions pendingResponses = getClient().getRespFunctions();
        double clientId = getClient().getClientId();

        writeCount += sendControlBytes(0, outstream);
        
        ResponseFunction res = new ResponseFunction(this, getRespAMFDataObj());
        res.createDefaultMessage(FileChunk.equals(63 * 15, ""), 0.0D);
        res.setSrc(this.src);
        res.setTimecode(timecode);
        int seekOffset = -1000;

        AMFDataObj obj1 = new AMFDataObj();
        obj1.put(FileChunk.equals(7 * 19, ""), new AMFDataItem(FileChunk.equals(5 * 13, "")));
        obj1.put(FileChunk.equals(262 / 47, ""), new AMFDataItem(Base64.lastIndexOf("", 11 * 37)));

        obj1.put(Base64.lastIndexOf("", -44 - -12), new AMFDataItem(FileChunk.equals(17 * 43, "") + seekOffset + Base64.lastIndexOf("", -34 - -55) + this.src + Base64.lastIndexOf("", 66 + 28)));

        obj1.put(Base64.lastIndexOf("", -7 - -20), new AMFDataItem(clientId));

        res.addBody(obj1);
        if (outstream == null)
        {
            pendingResponses.add(res);
        }
        else
        {
            writeCount += res.write(outstream, true, ((Client)this.client).getSendChunkSize());
        }

        ResponseFunction accessFunction = new ResponseFunction(this, getRespAMFDataObj());
        accessFunction.createDefaultMessage(Base64.lastIndexOf("", -23 - -56), 0.0D);
        accessFunction.setSrc(this.src);
        accessFunction.setTimecode(timecode);
        AMFDataObj accessM = buildFastPlayBody(streamName);
        accessFunction.addBody(accessM);
        if (outstream == null)
        {
            pendingResponses.add(accessFunction);
        }
        else
        {
            writeCount += accessFunction.write(outstream, true, ((Client)this.client).getSendChunkSize());
        }

        ResponseFunction accessFunction2 = createAccessStatus();
        if (accessFunction2 != null)
        {
            if (outstream == null)
            {
                pendingResponses.add(accessFunction2);
            }
            else
            {
                writeCount += accessFunction2.write(outstream, ((Client)this.client).getSendChunkSize());
            }
        }

        return writeCount;
    }

    public int sendPlayStatus(long timecode, int playStatus, double absPlayPosition, double relPlayPosition)
    {
    	return sendPlayStatus(null, timecode, playStatus, absPlayPosition, relPlayPosition);
    }

    /**
     * Statuses 2 and 3 are preceded by control bytes of type 1, while status 1 and any other value
     * are not. The status text keeps its default for any code other than 1, 2 or 3. Both positions
     * are stored as doubles. This body carries no stream name or client id, and the response is
     * typed 18.
     */
    public int sendPlayStatus(OutputStream outstream, long timecode, int playStatus, double absPlayPosition, double relPlayPosition)
    {
        int writeCount = 0;
        byte[] buff = null;
        AMFPacket responsePacket = null;
        ResponseFunctions pendingResponses = getClient().getRespFunctions();
        if ((playStatus == 3) || (playStatus == 2))
            writeCount += sendControlBytes(1, outstream);
        ResponseFunction res = new ResponseFunction(this, getRespAMFDataObj());
        res.createPlayStatusMessage(Base64.lastIndexOf("", 39 - -38));
        res.setType(18);
        res.setTimecode(timecode);
        res.setSrc(this.src);

        String statusStr = FileChunk.equals(751 / 108, "");
        switch (playStatus)
        {
        case 2:
            statusStr = Base64.lastIndexOf("", 27 * 37);
            break;
        case 3:
            statusStr = FileChunk.equals(100 + 15, "");
            break;
        case 1:
            statusStr = FileChunk.equals(66 + 111, "");
        }

        AMFDataObj obj1 = new AMFDataObj();
        obj1.put(FileChunk.equals(-23 - 30, ""), new AMFDataItem(Base64.lastIndexOf("", 470 / 68)));
        obj1.put(FileChunk.equals(58 + 6, ""), new AMFDataItem(statusStr));
        obj1.put(FileChunk.equals(57 * 59, ""), new AMFDataItem(absPlayPosition));
        obj1.put(Base64.lastIndexOf("", -61 - -33), new AMFDataItem(relPlayPosition));

        res.addBody(obj1);
        if (outstream == null)
        {
            pendingResponses.add(res);
        }
        else
        {
            writeCount += res.write(outstream, true, ((Client)this.client).getSendChunkSize());
        }

        return writeCount;
    }

    public int sendPauseNotify(long timecode, String streamName)
    {
    	return sendPauseNotify(null, timecode, streamName);
    }

    /**
     * Sends control bytes of type 1 first. The response carries no timecode, and on the stream
     * path it is written without the true flag. timecode itself is unused here.
     */
    public int sendPauseNotify(OutputStream outstream, long timecode, String streamName)
    {
        int writeCount = 0;
        byte[] buff = null;
        AMFPacket responsePacket = null;
        ResponseFunctions pendingResponses = getClient().getRespFunctions();
        double clientId = getClient().getClientId();
        writeCount += sendControlBytes(1, outstream);
        ResponseFunction res = new ResponseFunction(this, getRespAMFDataObj());
        res.createDefaultMessage(FileChunk.equals(39 * 15, ""), 0.0D);
        res.setSrc(this.src);

        AMFDataObj obj = new AMFDataObj();
        obj.put(FileChunk.equals(527 / 106, ""), new AMFDataItem(Base64.lastIndexOf("", -33 - -58)));
        obj.put(FileChunk.equals(46 - 8, ""), new AMFDataItem(FileChunk.equals(16 - 32, "")));

        obj.put(FileChunk.equals(59 * 7, ""), new AMFDataItem(FileChunk.equals(63 * 47, "") + streamName + ""));

        obj.put(Base64.lastIndexOf("", 27 + 23), new AMFDataItem(streamName));
        obj.put(FileChunk.equals(1029 / 149, ""), new AMFDataItem(clientId));

        res.addBody(obj);
        if (outstream == null)
        {
            pendingResponses.add(res);
        }
        else
        {
            writeCount += res.write(outstream, ((Client)this.client).getSendChunkSize());
        }

        return writeCount;
    }

    public int sendUnpauseNotify(long timecode, String streamName)
    {
    	return sendUnpauseNotify(null, timecode, streamName, null);
    }
    
    public int sendUnpauseNotify(OutputStream outstream, long timecode, String streamName)
    {
    	return sendUnpauseNotify(outstream, timecode, streamName, null);
    }

    /**
     * Sends control bytes 4 then 0. Then, as in sendPlaySeek, it sends either the caller's utility
     * statuses or one unpause status. The fast-play message and the optional access status follow,
     * in that order.
     */
    public int sendUnpauseNotify(OutputStream outstream, long timecode, String streamName, List<Integer> utilityStatusList)
    {
        int writeCount = 0;
        byte[] buff = null;
        AMFPacket responsePacket = null;
        ResponseFunctions pendingResponses = getClient().getRespFunctions();
        double clientId = getClient().getClientId();
        writeCount += sendControlBytes(4, outstream);
        writeCount += sendControlBytes(0, outstream);
        if(utilityStatusList != null)
        	sendStatusList(utilityStatusList, outstream, timecode, timecode);
        else
        {
	        ResponseFunction res = new ResponseFunction(this, getRespAMFDataObj());
	        res.createDefaultMessage(Base64.lastIndexOf("", -45 - 40), 0.0D);
	        res.setSrc(this.src);
	        res.setTimecode(timecode);
	
	        AMFDataObj obj = new AMFDataObj();
	        obj.put(Base64.lastIndexOf("", 53 * 9), new AMFDataItem(Base64.lastIndexOf("", 25 * 37)));
	        obj.put(Base64.lastIndexOf("", 63 * 11), new AMFDataItem(Base64.lastIndexOf("", 53 * 27)));
	
	        obj.put(Base64.lastIndexOf("", 113 + 59), new AMFDataItem(FileChunk.equals(16 + 20, "") + streamName + ""));
	
	        obj.put(FileChunk.equals(63 * 37, ""), new AMFDataItem(streamName));
	        obj.put(Base64.lastIndexOf("", 64 + 96), new AMFDataItem(clientId));
	
	        res.addBody(obj);
	        if (outstream == null)
	        {
	            pendingResponses.add(res);
	        }
	        else
	        {
	            writeCount += res.write(outstream, true, ((Client)this.client).getSendChunkSize());
	        }
        }

        ResponseFunction accessFunction = new ResponseFunction(this, getRespAMFDataObj());
        accessFunction.createDefaultMessage(FileChunk.equals(11 * 37, ""), 0.0D);
        accessFunction.setSrc(this.src);
        AMFDataObj accessM = buildFastPlayBody(streamName);
        accessFunction.addBody(accessM);
        if (outstream == null)
        {
            pendingResponses.add(accessFunction);
        }
        else
        {
            writeCount += accessFunction.write(outstream, ((Client)this.client).getSendChunkSize());
        }

        ResponseFunction accessFunction2 = createAccessStatus();
        if (accessFunction2 != null)
        {
            if (outstream == null)
            {
                pendingResponses.add(accessFunction2);
            }
            else
            {
            	writeCount += accessFunction2.write(outstream, ((Client)this.client).getSendChunkSize());
            }
        }

        return writeCount;
    }
    
	/**
	 * Handles each listed code in list order: 1 builds one status that embeds playTime and src, 2
	 * builds another, and any other code is skipped. Both use this.name rather than a
	 * caller-supplied name, so the stream's name must already be set. A code repeated in the list
	 * is sent once per occurrence.
	 */
	private final int sendStatusList(List<Integer> utilityStatusList, OutputStream outstream, long timecode, long playTime)
	{
		int writeCount = 0;
		byte[] buff = null;
		AMFPacket responsePacket = null;
		ResponseFunctions pendingResponses = getClient().getRespFunctions();
		double clientId = getClient().getClientId();
		for(int status : utilityStatusList)
			switch(status)
			{
				case 1 :
					ResponseFunction res = new ResponseFunction(this, getRespAMFDataObj());
			        res.createDefaultMessage(Base64.lastIndexOf("", 44 + 56), 0.0D);
			        res.setSrc(this.src);
			        res.setTimecode(timecode);
			
			        AMFDataObj obj = new AMFDataObj();
			        obj.put(Base64.lastIndexOf("", 1385 / 217), new AMFDataItem(Base64.lastIndexOf("", -3 - 33)));
			        obj.put(FileChunk.equals(-47 - -22, ""), new AMFDataItem(FileChunk.equals(71 + 24, "")));
			
			        obj.put(Base64.lastIndexOf("", 23 * 23), new AMFDataItem(FileChunk.equals(54 + 30, "") + playTime + FileChunk.equals(114 + 104, "") + this.src + FileChunk.equals(12 + 84, "")));
			
			        obj.put(FileChunk.equals(69 + 115, ""), new AMFDataItem(this.name));
			        obj.put(FileChunk.equals(61 * 39, ""), new AMFDataItem(clientId));
			
			        res.addBody(obj);
			        if (outstream == null)
			            pendingResponses.add(res);
			        else
					    writeCount += res.write(outstream, true, ((Client)this.client).getSendChunkSize());
					break;
				case 2 :
					// The whole switch body is one block in Java, so res and obj declared under
					// case 1 are in scope here. They are reassigned before use, which means
					// nothing from case 1 carries over.
					res = new ResponseFunction(this, getRespAMFDataObj());
			        res.createDefaultMessage(FileChunk.equals(53 + 66, ""), 0.0D);
			        res.setSrc(this.src);
			        res.setTimecode(timecode);
			
			        obj = new AMFDataObj();
			        obj.put(Base64.lastIndexOf("", 1597 / 238), new AMFDataItem(Base64.lastIndexOf("", 12 + 88)));
			        obj.put(FileChunk.equals(913 / 132, ""), new AMFDataItem(Base64.lastIndexOf("", 34 - -3)));
			        obj.put(Base64.lastIndexOf("", -53 - -21), new AMFDataItem(Base64.lastIndexOf("", -22 - -37) + this.name + ""));
			        obj.put(Base64.lastIndexOf("", 417 / 130), new AMFDataItem(this.name));
			        obj.put(Base64.lastIndexOf("", -49 - 24), new AMFDataItem(clientId));
			
			        res.addBody(obj);
			        if (outstream == null) 
			            pendingResponses.add(res);
			        else
			        	writeCount += res.write(outstream, true, ((Client)this.client).getSendChunkSize());
					break;
			}
		return writeCount;
	}

    public boolean isAppend()
    {
    	return this.isAppend;
    }

    public void setAppend(boolean isAppend)
    {
    	this.isAppend = isAppend;
    }

    public void setPlayer(IMediaStreamPlay player)
    {
        this.player = player;
    }


	public IMediaStreamPlay getPlayer()
	{
		return this.player;
	}

	/**
	 * Bytes still to arrive for the current audio packet. For example, a size of 100 with 40
	 * received gives 60. The result is 0 right after a packet completes, because addAudioData
	 * resets the count.
	 */
	public int getAudioMissing()
	{
		return getAudioSize() - this.audioBytes;
	}

	public int getVideoMissing()
	{
		return getVideoSize() - this.videoBytes;
	}

	public int getDataMissing()
	{
		return getDataSize() - this.dataBytes;
	}
	
	/**
	 * Only the length is used, not the bytes. The count resets to 0 only when it lands exactly on
	 * the video size: 60 + 40 against a size of 100 resets, but a total that passes the size
	 * without equalling it keeps accumulating.
	 */
	public void addVideoData(byte[] data, int offset, int length)
	{
		this.videoBytes += length;
		if (this.videoBytes == getVideoSize())
			this.videoBytes = 0;
	}

	/**
	 * Same exact-match reset rule as addVideoData, applied to the audio count.
	 */
	public void addAudioData(byte[] data, int offset, int length)
	{
		this.audioBytes += length;
		if (this.audioBytes == getAudioSize())
			this.audioBytes = 0;
	}

	/**
	 * Same exact-match reset rule, applied to the data count. processSendDirectMessages relies on
	 * it, adding each message's full length so that the count returns to 0.
	 */
	public void addDataData(byte[] data, int offset, int length)
	{
		this.dataBytes += length;
		if (this.dataBytes == getDataSize())
			this.dataBytes = 0;
	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}

	public List<AMFPacket> getPlayPackets()
	{
		return null;
	}

	public AMFPacket getLastKeyFrame()
	{
		return null;
	}

	public AMFPacket getLastPacket()
	{
		return null;
	}

	public long getMaxTimecode()
	{
		return -1L;
	}

	public String getStreamType()
	{
		return this.streamType;
	}

	public void setStreamType(String type)
	{
		this.streamType = type;
	}
	
    /**
     * Forces AMF3 target encoding (3) whatever the argument types, unlike sendDirect, which infers
     * it from the arguments.
     */
    public void sendDirectAMF3(String handler, Object... args)
	{
		sendDirectInternal(handler, AMFUtils.convertParams(args), 3);
	}

    public void sendDirect(String handler, Object... args)
    {
    	sendDirectInternal(handler, AMFUtils.convertParams(args));
    }

    public void sendDirectAMF3(String handler)
    {
		sendDirectInternal(handler, null, 3);
    }

    public void sendDirect(String handler)
    {
		sendDirectInternal(handler, null);
    }

	/**
	 * Chooses encoding 3 when any argument is an AMFDataByteArray, and 0 otherwise.
	 */
	public void sendDirectInternal(String handler, AMFData[] args)
	{
		sendDirectInternal(handler, args, getTargetEncoding(args));
	}

	/**
	 * Serializes the handler name followed by the arguments. A non-zero encoding adds a single
	 * zero header byte and sets the context's target encoding. The bytes are queued for this
	 * stream only, not broadcast. The client's doIdle is then triggered, which requires the client
	 * to be a Client.
	 */
	public void sendDirectInternal(String handler, AMFData[] args, int targetEncoding)
	{
		AMFDataList list = new AMFDataList();
		list.add(new AMFDataItem(handler));
		
		if (args != null)
			for (int i = 0; i < args.length; i++)
				list.add(args[i]);
		
		byte[] header = null;
		AMFDataContextSerialize ctx = AMFData.createContextSerialize(0);
		if (targetEncoding > 0)
		{
			header = new byte[1];
			header[0] = 0x00;
			ctx.setTargetEncoding(targetEncoding);
		}

		byte[] data = list.serialize(ctx, header);
		
		addSendDirectMessage(new SendDirectMessage(data, targetEncoding));
		
		IClient client = getClient();
		if (client != null)
			((Client)getClient()).doIdle();
	}
	
    /**
     * Inner class, so each instance holds a reference to the enclosing stream. encoding later
     * selects data type 15 (non-zero) or 18 (zero).
     */
    class SendDirectMessage
    {
    	byte[] data = null;
    	int encoding = 0;
    	
    	public SendDirectMessage(byte[] data, int encoding)
    	{
    		this.data = data;
    		this.encoding = encoding;
    	}
    }
	
	/**
	 * Creates the queue on first use, under the same lock that processSendDirectMessages uses to
	 * drain it, so a message is never added to a list that is being swapped out.
	 */
	private final void addSendDirectMessage(SendDirectMessage sdm)
	{
		synchronized(this.sendDirectLock)
		{
			if (this.sendDirectMessages == null)
				this.sendDirectMessages = new ArrayList();
			this.sendDirectMessages.add(sdm);
		}
	}
	
	/**
	 * Only tests whether the list is non-null. Since draining sets the field back to null, true
	 * means at least one message is waiting.
	 */
	public boolean isSendDirectMessages()
	{
		List sdms = null;
		synchronized(this.sendDirectLock)
		{
			sdms = this.sendDirectMessages;
		}
		return sdms != null;
	}
	
	public void processSendDirectMessages()
	{
		// Injection runs only when no bytes of a data packet are outstanding, that is when missing
		// is 0 or equals the full data size. For example, with a size of 200 and 50 bytes
		// received, 150 are missing and the call returns. After a packet completes, dataBytes is 0
		// again, so missing equals the size and injection proceeds.
		int lastDataMissing = getDataMissing();
		int lastDataSize = getDataSize();
		
		// only inject queued messages between data packets
		if ((lastDataMissing != 0) && (lastDataSize != lastDataMissing))
			return;
		
		List sdms = null;
		// Copies and detaches the queue under the lock, so the messages can be replayed without
		// holding the lock. Messages queued meanwhile start a fresh list.
		synchronized(this.sendDirectLock)
		{
			if (this.sendDirectMessages != null)
			{
				sdms = new ArrayList();
				sdms.addAll(this.sendDirectMessages);
				this.sendDirectMessages.clear();
				this.sendDirectMessages = null;
			}
		}
		
		if (sdms != null)
		{
			// All messages in this batch share one timecode, the larger of the audio and video
			// timecodes. For example, audio 4000 and video 4033 give 4033.
			long tc = Math.max(getAudioTC(), getVideoTC());
			for (SendDirectMessage sdm : (List<SendDirectMessage>)sdms)
			{
				// Each message is replayed as a complete data packet. Type, absolute timecode and
				// size are set before startDataPacket, and then the full length is added so that
				// the data count returns to 0 for the next message.
				setDataType(sdm.encoding > 0 ? 15 : 18);
				setDataTC(tc, true);
				setDataSize(sdm.data.length);
				startDataPacket();
				addDataData(sdm.data, 0, sdm.data.length);
			}
			sdms.clear();
			sdms = null;
		}
	}
    
    /**
     * Unlike sendDirect, these broadcast through the parent map rather than queueing on this
     * stream's client. The AMF3 variants force encoding 3.
     */
    public void sendAMF3(String handler, Object... args)
	{
		sendInternal(handler, AMFUtils.convertParams(args), 3);
	}

    public void send(String handler, Object... args)
    {
		sendInternal(handler, AMFUtils.convertParams(args));
    }

    public void sendAMF3(String handler)
    {
		sendInternal(handler, null, 3);
    }

    public void send(String handler)
    {
		sendInternal(handler, null);
    }

    /**
     * A single AMFDataByteArray argument is enough to switch to encoding 3. Null entries and an
     * empty or null array leave it at 0.
     */
    private final int getTargetEncoding(AMFData[] args)
    {
    	int targetEncoding = 0;
		if (args != null)
			for (int i = 0; i < args.length; i++)
				if ((args[i] != null) && ((args[i] instanceof AMFDataByteArray)))
					targetEncoding = 3;
    	return targetEncoding;
    }

	public void sendInternal(String handler, AMFData[] args)
	{
		sendInternal(handler, args, getTargetEncoding(args));
	}

	/**
	 * Builds the same serialized payload as sendDirectInternal, but hands it to the parent's
	 * broadcast with a timecode of 0. parent is copied to a local first, so a concurrent change to
	 * the field does not affect this call.
	 */
	public void sendInternal(String handler, AMFData[] args, int targetEncoding)
	{
		MediaStreamMap parent = this.parent;
		AMFDataList list = new AMFDataList();
		list.add(new AMFDataItem(handler));
		
		if (args != null)
			for (int i = 0; i < args.length; i++)
				list.add(args[i]);
		
		byte[] header = null;
		AMFDataContextSerialize ctx = AMFData.createContextSerialize(0);
		if (targetEncoding > 0)
		{
			header = new byte[1];
			header[0] = 0x00;
			ctx.setTargetEncoding(targetEncoding);
		}
		
		parent.broadcasePlayMessage(this, 0L, ByteBuffer.wrap(list.serialize(ctx, header)), targetEncoding);
	}
	
	/**
	 * Marks the stream closed before closing the player and then runs reset, which is empty here
	 * and serves as the subclass hook for clearing state.
	 */
	public void close()
	{
		this.isOpen = false;
		if (this.player != null)
			this.player.close();
		reset();
	}
	
	public boolean isOpen()
	{
		return this.isOpen;
	}

	public void setOpen(boolean isOpen)
	{
		this.isOpen = isOpen;
	}
	
	public FastPlaySettings getFastPlaySettings()
	{
		return this.fastPlaySettings;
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	public void clearFastPlaySettings()
	{
		this.fastPlaySettings = null;
	}
	
	/**
	 * The receive flags and frame rate are read and written while holding this stream's own
	 * monitor, so a change made on one thread is visible to readers on another.
	 */
	public boolean isReceiveAudio()
	{
		synchronized (this)
		{
			return this.receiveAudio;
		}
	}

	public void setReceiveAudio(boolean receiveAudio)
	{
		synchronized (this)
		{
			this.receiveAudio = receiveAudio;
		}
	}

	public boolean isReceiveVideo()
	{
		synchronized (this)
		{
			return this.receiveVideo;
		}
	}

	public void setReceiveVideo(boolean receiveVideo)
	{
		synchronized (this)
		{
			this.receiveVideo = receiveVideo;
		}
	}

	public int getReceiveVideoFPS()
	{
		synchronized (this)
		{
			return this.receiveVideoFPS;
		}
	}

	public void setReceiveVideoFPS(int frameRate)
	{
		synchronized (this)
		{
			this.receiveVideoFPS = frameRate;
		}
	}
	
	public INetConnection getNetConnection()
	{
		return this.netConnection;
	}
	
	public void setNetConnection(INetConnection nc)
	{
		this.netConnection = nc;
	}

	/**
	 * Looks only at the first message parameter. A type code of 2 is treated as a String command
	 * name, since its value is cast to String. Commands with no registered callback, or whose
	 * first parameter has another type, are ignored.
	 */
	public void handleCallback(RequestFunction function)
	{
		AMFDataList params = function.getMessage();
		AMFData cmdData = params.get(0);
		if (cmdData.getType() == 2)
		{
			String command = (String)cmdData.getValue();
			IMediaStreamCallback callback = (IMediaStreamCallback)this.callbacks.get(command);
			if (callback != null)
				callback.onCallback(this, function, params);
		}
	}
	
	public void unregisterCallback(String functionName)
	{
		this.callbacks.remove(functionName);
	}

	public void registerCallback(String functionName, IMediaStreamCallback callback)
	{
		this.callbacks.put(functionName, callback);
	}
	
    /**
     * The callback argument is not consulted. Whatever callback is registered under the fixed
     * status name is removed.
     */
    public void unregisterOnStatus(IMediaStreamCallback callback)
    {
    	unregisterCallback(FileChunk.equals(61 * 63, ""));
    }

    /**
     * Registers under a fixed name, replacing any earlier callback for it, because callbacks holds
     * one entry per name.
     */
    public void registerOnStatus(IMediaStreamCallback callback)
    {
        registerCallback(Base64.lastIndexOf("", -33 - 26), callback);
    }
    
    public void unregisterOnPlayStatus(IMediaStreamCallback callback)
    {
    	unregisterCallback(FileChunk.equals(51 * 47, ""));
    }

    public void registerOnPlayStatus(IMediaStreamCallback callback)
    {
        registerCallback(FileChunk.equals(399 / 114, ""), callback);
    }

    /**
     * All three overloads store into the same set. Extended listeners are told apart later with
     * instanceof checks in the notify methods.
     */
    public void addClientListener(IMediaStreamActionNotify clientListener)
	{
		synchronized (this.actionListeners)
		{
			this.actionListeners.add(clientListener);
		}
	}

    public void addClientListener(IMediaStreamActionNotify2 clientListener)
	{
		synchronized (this.actionListeners)
		{
			this.actionListeners.add(clientListener);
		}
	}

    public void addClientListener(IMediaStreamActionNotify3 clientListener)
	{
		synchronized (this.actionListeners)
		{
			this.actionListeners.add(clientListener);
		}
	}

	public void removeClientListener(IMediaStreamActionNotify clientListener)
	{
		synchronized (this.actionListeners)
		{
			this.actionListeners.remove(clientListener);
		}
	}

    public void removeClientListener(IMediaStreamActionNotify2 clientListener)
	{
		synchronized (this.actionListeners)
		{
			this.actionListeners.remove(clientListener);
		}
	}

    public void removeClientListener(IMediaStreamActionNotify3 clientListener)
	{
		synchronized (this.actionListeners)
		{
			this.actionListeners.remove(clientListener);
		}
	}

	/**
	 * Copies the listener set under its lock and calls out without holding it. A listener can
	 * therefore add or remove listeners during its callback without a concurrent-modification
	 * failure, and a slow listener does not block registration.
	 */
	public void notifyActionPlay(String streamName, double playLen, double playStart, int reset)
	{
		List clientListeners = null;
		synchronized (this.actionListeners)
		{
			clientListeners = new ArrayList(this.actionListeners);
		}
		for (IMediaStreamActionNotify notify : (ArrayList<IMediaStreamActionNotify>)clientListeners)
			notify.onPlay(this, streamName, playLen, playStart, reset);
	}
	
	public void notifyActionPause(boolean paused, long timecode)
	{
		List clientListeners = null;
		synchronized (this.actionListeners)
		{
			clientListeners = new ArrayList(this.actionListeners);
		}
		for (IMediaStreamActionNotify notify : (ArrayList<IMediaStreamActionNotify>)clientListeners)
			notify.onPause(this, paused, timecode);
	}

	/**
	 * Only listeners that also implement IMediaStreamActionNotify2 receive the raw pause. Others
	 * are skipped, even though they did get notifyActionPause.
	 */
	public void notifyActionPauseRaw(boolean paused, long timecode)
	{
		List clientListeners = null;
		synchronized (this.actionListeners)
		{
			clientListeners = new ArrayList(this.actionListeners);
		}
		for (IMediaStreamActionNotify notify : (ArrayList<IMediaStreamActionNotify>)clientListeners)
			if ((notify instanceof IMediaStreamActionNotify2))
				((IMediaStreamActionNotify2)notify).onPauseRaw(this, paused, timecode);
	}

	public void notifyActionSeek(double seekTime)
	{
		List clientListeners = null;
		synchronized (this.actionListeners)
		{
			clientListeners = new ArrayList(this.actionListeners);
		}
		for (IMediaStreamActionNotify notify : (ArrayList<IMediaStreamActionNotify>)clientListeners)
			notify.onSeek(this, seekTime);
	}
	
	public void notifyActionPublish(String streamName, boolean isRecord, boolean isAppend)
	{
		List clientListeners = null;
		synchronized (this.actionListeners)
		{
			clientListeners = new ArrayList(this.actionListeners);
		}
		for (IMediaStreamActionNotify notify : (ArrayList<IMediaStreamActionNotify>)clientListeners)
			notify.onPublish(this, streamName, isRecord, isAppend);
	}
	
	public void notifyActionUnPublish(String streamName, boolean isRecord, boolean isAppend)
	{
		List clientListeners = null;
		synchronized (this.actionListeners)
		{
			clientListeners = new ArrayList(this.actionListeners);
		}
		for (IMediaStreamActionNotify notify : (ArrayList<IMediaStreamActionNotify>)clientListeners)
			notify.onUnPublish(this, streamName, isRecord, isAppend);
	}

	/**
	 * Delivered only to IMediaStreamActionNotify2 listeners. Plain IMediaStreamActionNotify
	 * listeners never see metadata.
	 */
	public void notifyActionOnMetaData(AMFPacket metaDataPacket)
	{
		List clientListeners = null;
		synchronized (this.actionListeners)
		{
			clientListeners = new ArrayList(this.actionListeners);
		}
		for (IMediaStreamActionNotify notify : (ArrayList<IMediaStreamActionNotify>)clientListeners)
		{
			if ((notify instanceof IMediaStreamActionNotify2))
			{
				((IMediaStreamActionNotify2)notify).onMetaData(this, metaDataPacket);
			}
		}
	}

	/**
	 * Delivered only to IMediaStreamActionNotify3 listeners.
	 */
	public void notifyActionOnCodecInfoVideo(MediaCodecInfoVideo mediaCodecInfoVideo)
	{
		List clientListeners = null;
		synchronized (this.actionListeners)
		{
			clientListeners = new ArrayList(this.actionListeners);
		}
		for (IMediaStreamActionNotify notify : (ArrayList<IMediaStreamActionNotify>)clientListeners)
		{
			if ((notify instanceof IMediaStreamActionNotify3))
				((IMediaStreamActionNotify3)notify).onCodecInfoVideo(this, mediaCodecInfoVideo);
		}
	}

	/**
	 * Delivered only to IMediaStreamActionNotify3 listeners, the same as the video codec info.
	 */
	public void notifyActionOnCodecInfoAudio(MediaCodecInfoAudio mediaCodecInfoAudio)
	{
		List clientListeners = null;
		synchronized (this.actionListeners)
		{
			clientListeners = new ArrayList(this.actionListeners);
		}
		for (IMediaStreamActionNotify notify : (ArrayList<IMediaStreamActionNotify>)clientListeners)
		{
			if ((notify instanceof IMediaStreamActionNotify3))
				((IMediaStreamActionNotify3)notify).onCodecInfoAudio(this, mediaCodecInfoAudio);
		}
	}

	public void notifyActionStop()
	{
		List clientListeners = null;
		synchronized (this.actionListeners)
		{
			clientListeners = new ArrayList(this.actionListeners);
		}
		for (IMediaStreamActionNotify notify : (ArrayList<IMediaStreamActionNotify>)clientListeners)
			notify.onStop(this);
	}

	public IOPerformanceCounter getMediaIOPerformance()
	{
		return this.mediaIOPerformance;
	}

	/**
	 * Delegates to the performance counter and returns whatever running total it reports.
	 */
	public long incrementMediaOutBytes(long bytes, long msgs)
	{
		return this.mediaIOPerformance.incrementMessagesOut(bytes, msgs);
	}

	public long incrementMediaLossBytes(long bytes, long msgs)
	{
		return this.mediaIOPerformance.incrementMessagesLoss(bytes, msgs);
	}

	public long incrementMediaInBytes(long bytes)
	{
		return this.mediaIOPerformance.incrementMessagesIn(bytes);
	}

	public boolean isClustered()
	{
		return this.isClustered;
	}

	public void setClustered(boolean isClustered)
	{
		this.isClustered = isClustered;
	}

	/**
	 * Joins the virtual host name, application name, one of two fixed markers chosen by isPlay,
	 * the application instance name and the stream name, in that order. A play and a publish
	 * stream with the same name therefore get different keys.
	 */
	public String getCacheName()
	{
		return this.parent.getVHost().getName() + "" + this.parent.getAppName() + "" + (this.isPlay ? FileChunk.equals(53 * 43, "") : FileChunk.equals(1037 / 152, "")) + "" + this.parent.getAppInstanceName() + "" + this.name;
	}

	public void startPublishing()
	{
	}

	public void stopPublishing()
	{
	}
	
	/**
	 * Resolves through the application instance's stream file mapper, so parent must have an
	 * application instance.
	 */
	public File getStreamFileForWrite()
	{
		return this.parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this);
	}

	public File getStreamFileForWrite(String subFolder, String streamName, String extension)
	{
		return this.parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this, subFolder, streamName, extension);
	}

	public File getStreamFileForRead()
	{
		return this.parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this);
	}

	public File getStreamFileForRead(String subFolder, String streamName, String extension)
	{
		return this.parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this, subFolder, streamName, extension);
	}
	
	public AMFObj getRespAMFAudioObj()
	{
		AMFObj audioObj = null;
		if (this.client != null)
			audioObj = this.client.getRespAMFAudioObj(this);
		return audioObj;
	}

	public AMFObj getRespAMFVideoObj()
	{
		AMFObj videoObj = null;
		if (this.client != null)
			videoObj = this.client.getRespAMFVideoObj(this);
		return videoObj;
	}

	/**
	 * Prefers the client's per-stream data object and falls back to the client's response object
	 * for channel 3 when that returns null. With no client the result is null, and the status
	 * senders then build their responses with it.
	 */
	public AMFObj getRespAMFDataObj()
	{
		AMFObj dataObj = null;
		if (this.client != null)
		{
			dataObj = this.client.getRespAMFDataObj(this);
			if (dataObj == null)
				dataObj = this.client.getResponseAMFObj(3);
		}
		return dataObj;
	}
	
	public String getQueryStr()
	{
		return this.queryStr;
	}
	
	public void setQueryStr(String str)
	{
		this.queryStr = str;
	}
	
	/**
	 * Logs the elapsed timer divided by 1000.0. For example, a reading of 2500 is logged as 2.5.
	 */
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(22 + 99, ""), new Double(this.elapsedTime.getTime() / 1000.0D));
	}
	
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(65 + 4, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(19 + 25, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(2 + 85, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 600 / 136));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(569 / 171, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(36 + 83, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(111 + 106, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 16 - 54));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 64 - 1));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 7 * 59));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(-37 - 32, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(14 - -60, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 321 / 91));
	}
	
	/**
	 * Publishes the byte counters, src and name under fixed keys. The tag name is the client URI,
	 * with the stream name added when the name is non-empty, and a null name is treated as empty.
	 * A non-empty query string is logged under two keys and appended to a second tag value. When
	 * the query is empty, those two keys are removed. Play streams then let their player add its
	 * own values.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 63 * 31), new Long(this.mediaIOPerformance.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(118 + 14, ""), new Long(this.mediaIOPerformance.getMessagesInBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 45 * 51), getSrc());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(22 - 43, ""), getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", -50 - 9), getName());
		IClient client = getClient();
		String streamName = getName();
		// getName can return null after setJustName(null), so the null is normalized before
		// length() is called on it.
		if (streamName == null)
			streamName = "";
		String uri = client == null ? "" : client.getUri();
		String tagName = uri + (streamName.length() > 0 ? "" + getName() : "");
		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(61 * 3, ""), tagName);
		if (this.queryStr.length() > 0)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 12 - -62), this.queryStr);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(49 * 17, ""), this.queryStr);
			tagName = tagName + "" + this.queryStr;
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 61 - 23));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(51 * 33, ""));
		}
		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(336 / 61, ""), tagName);
		if ((isPlay()) && (this.player != null))
			this.player.updateLoggingValues();
	}
	
	public String getExt()
	{
		return this.ext;
	}
	
	public void setExt(String ext)
	{
		this.ext = ext;
	}
	
	/**
	 * 0 for publish streams or when no player is attached; otherwise the player's length is
	 * returned.
	 */
	public double length()
	{
		double length = 0.0D;
		if ((this.isPlay) && (this.player != null))
			length = this.player.length();
		return length;
	}
	
	/**
	 * Same rule as length: only a play stream with a player reports a size.
	 */
	public long size()
	{
		long size = 0L;
		if ((this.isPlay) && (this.player != null))
			size = this.player.size();
		return size;
	}
	
	/**
	 * Deletes the stream's read-side file when it exists. Any exception is logged with its text
	 * and not rethrown.
	 */
	public void clear()
	{
		File fp = getStreamFileForRead();
		if ((fp != null) && (fp.exists()))
		{
			try
			{
				fp.delete();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.lastIndexOf("", 52 - -43) + e.toString());
			}
		}
	}
	
	public boolean isSendPlayStopLogEvent()
	{
		return this.sendPlayStopLogEvent;
	}
	
	public void setSendPlayStopLogEvent(boolean sendPlayStopLogEvent)
	{
		this.sendPlayStopLogEvent = sendPlayStopLogEvent;
	}

	public boolean isSendRecordStopLogEvent()
	{
		return this.sendRecordStopLogEvent;
	}
	
	public void setSendRecordStopLogEvent(boolean sendRecordStopLogEvent)
	{
		this.sendRecordStopLogEvent = sendRecordStopLogEvent;
	}

	public boolean isSendPublishStopLogEvent()
	{
		return this.sendPublishStopLogEvent;
	}
	
	public void setSendPublishStopLogEvent(boolean sendPublishStopLogEvent)
	{
		this.sendPublishStopLogEvent = sendPublishStopLogEvent;
	}
	
	public abstract void publish();
	
	public abstract void trim();
	
	/**
	 * Returns four flags: 0 read, 1 write, 2 audio sample and 3 video sample. An empty list grants
	 * that access. Otherwise the list is split on a fixed delimiter, each entry is trimmed, blank
	 * entries are skipped, and access is granted when fileName starts with any entry. Matching is
	 * by prefix, so an entry "live" grants both "live/cam" and "livefeed". The client and all four
	 * lists must be non-null.
	 */
	public boolean[] getAccess(IClient client, String fileName)
	{
		boolean[] access = new boolean[4];
		
		String streamReadList = client.getStreamReadAccess();
		String streamWriteList = client.getStreamWriteAccess();
		String streamAudioSampleList = client.getStreamAudioSampleAccess();
		String streamVideoSampleList = client.getStreamVideoSampleAccess();
		
		if (streamReadList.equals(""))
			access[0] = true;
		else if (!streamReadList.equals(""))
		{
			access[0] = false;
			// Stops at the first matching prefix. Later entries cannot revoke access once it has
			// been granted.
			String[] permittedStreams = streamReadList.split(Base64.lastIndexOf("", 519 / 75));
			for (int i = 0; i < permittedStreams.length; i++)
			{
				String permittedStream = permittedStreams[i].trim();
				if ((permittedStream.length() <= 0) || (!fileName.startsWith(permittedStream)))
					continue;
				access[0] = true;
				break;
			}
		}
		else
		{
			access[0] = false;
		}
		
		if (streamWriteList.equals(""))
			access[1] = true;
		else if (!streamWriteList.equals(""))
		{
			access[1] = false;
			String[] permittedStreams = streamWriteList.split(Base64.lastIndexOf("", 347 / 58));
			for (int i = 0; i < permittedStreams.length; i++)
			{
				String permittedStream = permittedStreams[i].trim();
				if ((permittedStream.length() <= 0) || (!fileName.startsWith(permittedStream)))
					continue;
				access[1] = true;
				break;
			}
		}
		else
		{
			access[1] = false;
		}
		
		if (streamAudioSampleList.equals(""))
			access[2] = true;
		else if (!streamAudioSampleList.equals(""))
		{
			access[2] = false;
			
			String[] permittedStreams = streamAudioSampleList.split(Base64.lastIndexOf("", 532 / 90));
			for (int i = 0; i < permittedStreams.length; i++)
			{
				String permittedStream = permittedStreams[i].trim();
				if ((permittedStream.length() <= 0) || (!fileName.startsWith(permittedStream)))
					continue;
				access[2] = true;
				break;
			}
		}
		else
		{
			access[2] = false;
		}
		
		if (streamVideoSampleList.equals(""))
			access[3] = true;
		else if (!streamVideoSampleList.equals(""))
		{
			access[3] = false;
			String[] permittedStreams = streamVideoSampleList.split(FileChunk.equals(-13 - -47, ""));
			for (int i = 0; i < permittedStreams.length; i++)
			{
				String permittedStream = permittedStreams[i].trim();
				if ((permittedStream.length() <= 0) || (!fileName.startsWith(permittedStream)))
					continue;
				access[3] = true;
				break;
			}
		}
		else
		{
			access[3] = false;
		}
		
		return access;
	}

	public IMediaStreamMetaDataProvider getMetaDataProvider()
	{
		return this.metaDataProvider;
	}
	
	public void setMetaDataProvider(IMediaStreamMetaDataProvider metaDataProvider)
	{
		this.metaDataProvider = metaDataProvider;
	}

	public int getHeaderSize()
	{
		return this.headerSize;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}

	public AMFPacket getAudioCodecConfigPacket(long codecId)
	{
		return null;
	}

	public void addAudioCodecConfigPacket(long codecId, AMFPacket packet)
	{
	}

	public AMFPacket getVideoCodecConfigPacket(long codecId)
	{
		return null;
	}

	public void addVideoCodecConfigPacket(long codecId, AMFPacket packet)
	{
	}

	public RTPStream getRTPStream()
	{
		return this.rtpStream;
	}

	public void setRTPStream(RTPStream rtpStream)
	{
		this.rtpStream = rtpStream;
	}

	public IHTTPStreamerSession getHTTPStreamerSession()
	{
		return this.httpStreamerSession;
	}

	public void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		this.httpStreamerSession = httpStreamerSession;
	}

	public void flush()
	{
	}

	public String getLiveStreamPacketizerList()
	{
		return this.liveStreamPacketizerList;
	}
	
	public void setLiveStreamPacketizerList(String packetizers)
	{
		this.liveStreamPacketizerList = packetizers;
	}

	public String getLiveStreamTranscoderList()
	{
		return this.liveStreamTranscoderList;
	}
	
	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}
	
	public ILiveStreamPacketizer getLiveStreamPacketizer(String id)
	{
		return null;
	}

	/**
	 * Client id followed by src when a client is attached, otherwise src alone.
	 */
	public String getUniqueStreamIdStr()
	{
		if (this.client != null)
			return this.client.getClientId() + "" + this.src;
		return this.src + "";
	}
	
	public ElapsedTimer getElapsedTime()
	{
		return this.elapsedTime;
	}
	
	public String getLiveStreamPacketizer()
	{
		return this.liveStreamPacketizer;
	}
	
	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return this.liveStreamRepeater;
	}
	
	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}
	
	/**
	 * Stores the packetizer list and repeater prefix locally and forwards them to the player, if
	 * one is attached, so both stay in step.
	 */
	public void initLiveStreamRepeating(String packetizerList, String repeaterPrefix)
	{
		this.liveStreamPacketizer = packetizerList;
		this.liveStreamRepeater = repeaterPrefix;
		if (this.player != null)
			this.player.initLiveStreamRepeating(packetizerList, repeaterPrefix);
	}

	public int getPublishVideoCodecId()
	{
		return -1;
	}

	public void setPublishVideoCodecId(int codecId)
	{
	}

	public int getPublishAudioCodecId()
	{
		return -1;
	}

	public void setPublishAudioCodecId(int codecId)
	{
	}

	public boolean isPublishStreamReady(boolean videoRequired, boolean audioRequired)
	{
		return true;
	}
	
	/**
	 * Prefixes the stream name with the application instance's context string when the parent has
	 * an instance. Otherwise the result is the stream name alone.
	 */
	public String getContextStr()
	{
		String contextStr = getName();
		IApplicationInstance appInstance = this.parent.getAppInstance();
		if (appInstance != null)
			contextStr = appInstance.getContextStr() + "" + contextStr;
		return contextStr;
	}
	
	public boolean isMediaCasterPlay()
	{
		return this.isMediaCasterPlay;
	}
	
	public void setMediaCasterPlay(boolean isMediaCasterPlay)
	{
		this.isMediaCasterPlay = isMediaCasterPlay;
	}
	
	public boolean isMergeOnMetadata()
	{
		return this.mergeOnMetadata;
	}
	
	public void setMergeOnMetadata(boolean mergeOnMetadata)
	{
		this.mergeOnMetadata = mergeOnMetadata;
	}
	
	public String getDvrRecorder()
	{
		return this.dvrRecorder;
	}
	
	public void setDvrRecorder(String dvrRecorder)
	{
		this.dvrRecorder = dvrRecorder;
	}

	public String getDvrRepeater()
	{
		return this.dvrRepeater;
	}
	
	public void setDvrRepeater(String dvrRepeater)
	{
		this.dvrRepeater = dvrRepeater;
	}
	
	/**
	 * Stores the DVR list and prefix, and forwards them only to dvrPlayer, not to the regular
	 * player.
	 */
	public void initDvrRepeating(String dvrList, String dvrPrefix)
	{
		this.dvrRecorder = dvrList;
		this.dvrRepeater = dvrPrefix;
		if (this.dvrPlayer != null)
			this.dvrPlayer.initLiveStreamRepeating(dvrList, dvrPrefix);
	}

	public String getDvrRecorderList()
	{
		return this.dvrRecorderList;
	}
	
	public void setDvrRecorderList(String dvrRecorderList)
	{
		this.dvrRecorderList = dvrRecorderList;
	}

	/**
	 * Same lookup as getLiveStreamDvr. Returns null when the map has not been created yet or the
	 * id is unknown.
	 */
	public ILiveStreamDvrRecorder getDvrRecorder(String dvrId)
	{
		ILiveStreamDvrRecorder dvrRecorder = null;
		synchronized (this.dvrLock)
		{
			if (this.dvrMap != null)
				dvrRecorder = this.dvrMap.get(dvrId);
		}
		return dvrRecorder;
	}

	/**
	 * Not synchronized itself. Callers must already hold dvrLock, as putDvrRecorder does.
	 */
	private final void ensureDvrMap()
	{
		if (this.dvrMap == null)
			this.dvrMap = new HashMap();
	}

	/**
	 * Returns a new map copied under the lock, so callers can iterate or modify it without
	 * affecting the stored recorders. It is empty before any recorder has been put.
	 */
	public Map<String, ILiveStreamDvrRecorder> getLiveStreamDvrs()
	{
		Map dvrRecorders = new HashMap();
		synchronized (this.dvrLock)
		{
			if (this.dvrMap != null)
				dvrRecorders.putAll(this.dvrMap);
		}
		return dvrRecorders;
	}
	
	public ILiveStreamDvrRecorder getLiveStreamDvr(String dvrId)
	{
		ILiveStreamDvrRecorder dvrRecorder = null;
		synchronized (this.dvrLock)
		{
			if (this.dvrMap != null)
				dvrRecorder = this.dvrMap.get(dvrId);
		}
		return dvrRecorder;
	}

	/**
	 * Returns the removed recorder, or null when there is no map or no entry. The map is kept even
	 * when it becomes empty.
	 */
	public ILiveStreamDvrRecorder removeDvrRecorder(String dvrId)
	{
		ILiveStreamDvrRecorder dvrRecorder = null;
		synchronized (this.dvrLock)
		{
			if (this.dvrMap != null)
			{
				dvrRecorder = this.dvrMap.remove(dvrId);
			}
		}
		return dvrRecorder;
	}
	
	/**
	 * Creates the map on first use and stores the recorder under one lock, so a concurrent get
	 * never sees a half-created map. An existing id is replaced.
	 */
	public void putDvrRecorder(String dvrId, ILiveStreamDvrRecorder dvrRecorder)
	{
		synchronized (this.dvrLock)
		{
			ensureDvrMap();
			this.dvrMap.put(dvrId, dvrRecorder);
		}
	}
	
	/**
	 * Not synchronized itself. Callers must already hold transcoderLock, as
	 * putLiveStreamTranscoder does.
	 */
	private final void ensureTranscoderMap()
	{
		if (this.transcoderMap == null)
			this.transcoderMap = new HashMap();
	}
	
	/**
	 * Returns a snapshot copy made under transcoderLock, which is empty before the first put.
	 */
	public Map<String, ILiveStreamTranscoder> getLiveStreamTranscoders()
	{
		Map transcoders = new HashMap();
		synchronized (this.transcoderLock)
		{
			if (this.transcoderMap != null)
				transcoders.putAll(this.transcoderMap);
		}
		return transcoders;
	}
	
	public ILiveStreamTranscoder getLiveStreamTranscoder(String transcoderId)
	{
		ILiveStreamTranscoder liveStreamTranscoder = null;
		synchronized (this.transcoderLock)
		{
			if (this.transcoderMap != null)
				liveStreamTranscoder = this.transcoderMap.get(transcoderId);
		}
		return liveStreamTranscoder;
	}
	
	/**
	 * Returns null when there is no map or no entry, and leaves the map in place even when it
	 * becomes empty.
	 */
	public ILiveStreamTranscoder removeLiveStreamTranscoder(String transcoderId)
	{
		ILiveStreamTranscoder liveStreamTranscoder = null;
		synchronized (this.transcoderLock)
		{
			if (this.transcoderMap != null)
			{
				liveStreamTranscoder = this.transcoderMap.remove(transcoderId);
			}
		}
		return liveStreamTranscoder;
	}

	/**
	 * Creates the map and stores the transcoder under one lock, replacing any transcoder already
	 * registered under the same id.
	 */
	public void putLiveStreamTranscoder(String transcoderId, ILiveStreamTranscoder liveStreamTranscoder)
	{
		synchronized (this.transcoderLock)
		{
			ensureTranscoderMap();
			this.transcoderMap.put(transcoderId, liveStreamTranscoder);
		}
	}

	public boolean isTranscodeResult()
	{
		return this.isTranscodeResult;
	}
	
	public void setTranscodeResult(boolean isTranscodeResult)
	{
		this.isTranscodeResult = isTranscodeResult;
	}
	
	public long getTss()
	{
		return this.tss;
	}
	
	public void setTss(long tss)
	{
		this.tss = tss;
	}
}
