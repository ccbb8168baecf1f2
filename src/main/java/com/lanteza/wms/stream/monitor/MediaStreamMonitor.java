package com.lanteza.wms.stream.monitor;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

/**
 * <p>this class is used for monitoring an IMediaStream object.</p>
 * <p>init() should be called to initialize it.</p>
 * <p>the public monitor() should be called regularly by an external trigger to
 * generate a health state based on incoming media stream packet timecode values.</p>
 */
public class MediaStreamMonitor
{

    public boolean debugLog = false;

    public static final int MONITORSTATE_HEALTHY = 0;
    public static final int MONITORSTATE_NOTSTARTED = 1;
    public static final int MONITORSTATE_STREAMSTARTUPTIMEOUT = 2;
    public static final int MONITORSTATE_STREAMTIMEOUT = 3;
    public static final int MONITORSTATE_VIDEOOUTOFNEGTOLERANCE = 4;
    public static final int MONITORSTATE_VIDEOOUTOFPOSTOLERANCE = 5;
    public static final int MONITORSTATE_AUDIOOUTOFNEGTOLERANCE = 6;
    public static final int MONITORSTATE_AUDIOOUTOFPOSTOLERANCE = 7;
    public static final int MONITORSTATE_DATAOUTOFNEGTOLERANCE = 8;
    public static final int MONITORSTATE_DATAOUTOFPOSTOLERANCE = 9;
    public static final int MONITORSTATE_AVSYNCOUTOFTOLERANCE = 10;
    public static final int MONITORSTATE_VIDEOSTARTUPTIMEOUT = 11;
    public static final int MONITORSTATE_VIDEOTIMEOUT = 12;
    public static final int MONITORSTATE_AUDIOSTARTUPTIMEOUT = 13;
    public static final int MONITORSTATE_AUDIOTIMEOUT = 14;

    // general stream variables
    protected Object lock = new Object();
    protected IMediaStream stream = null;

    // media stream packet variables
    protected int healthState = MONITORSTATE_NOTSTARTED;
    protected long lastSeq = -1;
    protected long lastVideoTC = -1;
    protected long lastAudioTC = -1;
    protected long lastDataTC = -1;
    protected long lastVideoRT = -1;            // system time of last video packet
    protected long lastAudioRT = -1;            // system time of last audio packet
    protected long lastDataRT = -1;
    protected long lastNewPacketsRT = -1;		// system time when last new packets are added to stream
    protected long firstMonitorTC = -1;
    protected long lastMonitorTC = -1;
    protected boolean isStreamStarted = false;

    // upper level monitor stats
    protected int audioOutOfToleranceCount = 0;
    protected int videoOutOfToleranceCount = 0;
    protected int dataOutOfToleranceCount = 0;
    protected int avSyncOutOfToleranceCount = 0;

    // out monitoring tolerance settings
    protected int streamMonitorStreamStartTimeout = 20000;		// timeout (<= 0 disabled)
    protected int streamMonitorStreamTimeout = 12000;			// timeout (<= 0 disabled)
    protected int streamMonitorVideoStartTimeout = 0;			// timeout (<= 0 disabled)
    protected int streamMonitorVideoTimeout = 0;				// timeout (<= 0 disabled)
    protected int streamMonitorAudioStartTimeout = 0;			// timeout (<= 0 disabled)
    protected int streamMonitorAudioTimeout = 0;				// timeout (<= 0 disabled)
    protected boolean streamMonitorVideoTCToleranceEnable = false;
    protected int streamMonitorVideoTCPosTolerance = 3000;
    protected int streamMonitorVideoTCNegTolerance = -500;
    protected boolean streamMonitorAudioTCToleranceEnable = false;
    protected int streamMonitorAudioTCPosTolerance = 3000;
    protected int streamMonitorAudioTCNegTolerance = -500;
    protected boolean streamMonitorDataTCToleranceEnable = false;
    protected int streamMonitorDataTCPosTolerance = 3000;
    protected int streamMonitorDataTCNegTolerance = -500;
    protected boolean streamMonitorAVSyncToleranceEnable = false;
    protected int streamMonitorAVSyncTolerance = 1500;

    /**
     * Initializes the monitor for the given stream and enables debug logging when the logger is at debug level.
     */
    public void init(IMediaStream stream)
    {
        this.stream = stream;
        if (WMSLoggerFactory.getLogger(MediaStreamMonitor.class).isDebugEnabled())
            debugLog = true;
    }

    public Object getLock()
    {
        return lock;
    }

    /**
     * Close the stream monitor.
     */
    public void close()
    {
        this.stream = null;
    }

    private final void resetTrackingState()
    {
        lastSeq = -1;
        lastVideoTC = -1;
        lastAudioTC = -1;
        lastDataTC = -1;
        lastVideoRT = -1;
        lastAudioRT = -1;
        lastDataRT = -1;
        lastNewPacketsRT = -1;
    }

    /**
     * Reset the stream monitor.
     */
    public void reset()
    {
        WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(FileChunk.equals(45 * 7, "") + this.getStreamContext() + "");
        synchronized(lock)
        {
            healthState = MONITORSTATE_NOTSTARTED;

            resetTrackingState();
            firstMonitorTC = -1;
            lastMonitorTC = -1;
            isStreamStarted = false;

            audioOutOfToleranceCount = 0;
            videoOutOfToleranceCount = 0;
            dataOutOfToleranceCount = 0;
            avSyncOutOfToleranceCount = 0;
        }
    }

    private final String getStreamContext()
    {
        return stream == null ? Base64.lastIndexOf("", 28 + 24) : stream.getContextStr();
    }

    /**
     * <p>monitor the packet sequence of the stream's play packets.
     * normal execution of a healthy stream should generate a positive path of:</p>
     * <li>waiting for stream to start
     * <li>stream video or audio timecode start
     * <li>stream video or audio playback
     * <p>if the stream is in any other state especially if it has played for longer than a timeout period
     * of specified milliseconds, then treat it as an unhealthy condition.</p>
     */
    public void monitor()
    {
        long curSystemTime = System.currentTimeMillis();

        long loopMs = 0;
        if (lastMonitorTC > 0)
            loopMs = curSystemTime - lastMonitorTC;
        lastMonitorTC = curSystemTime;
        if (firstMonitorTC < 0)
            firstMonitorTC = curSystemTime;

        long first_seq=-1, last_seq=-1;

        try
        {
            boolean newPackets = false;				// flag indicating if there are any newly added packets
            boolean packetsInPlayList = false;		// flag indicates if there are any packets waiting for playback (including already played ones still in play list)
            boolean videoTcOutOfPosTolerance = false;
            boolean audioTcOutOfPosTolerance = false;
            boolean dataTcOutOfPosTolerance = false;
            boolean avSyncOutOfTolerance = false;
            boolean videoTcOutOfNegTolerance = false;
            boolean audioTcOutOfNegTolerance = false;
            boolean dataTcOutOfNegTolerance = false;

            // counts of each packet type in each monitoring period
            int playPacketCount = 0;
            int videoPacketCount = 0;
            int audioPacketCount = 0;
            int dataPacketCount = 0;

            // helper timecode filters
            long curAudioTCDiff = 0;
            long curVideoTCDiff = 0;
            long curDataTCDiff = 0;

            synchronized(lock)
            {
                // without a stream or play list there are no packets, but the timeout checks still run
                List<AMFPacket> packets = stream == null ? null : stream.getPlayPackets();

                int pktCount = packets == null ? 0 : packets.size();

                if (pktCount > 0)
                {
                    packetsInPlayList = true;

                    AMFPacket firstPacket = packets.get(pktCount-1);

                    // index of the first packet not yet seen, based on seq numbers
                    int j = 0;
                    if (lastSeq < 0)
                        j = 0;
                    else
                        j = (int)(pktCount - (firstPacket.getSeq() - lastSeq));
                    if (j < 0)
                    {
                        // packets arrived late or packet buffer has wrapped - just reset to check all packets
                        resetTrackingState();
                        j = 0;
                    }

                    for (int i = j;i < pktCount; i++)
                    {
                        AMFPacket packet = packets.get(i);
                        lastSeq = packet.getSeq();
                        playPacketCount++;

                        int type = packet.getType();
                        long curTC = packet.getAbsTimecode();

                        // save helper vars
                        if (first_seq < 0)
                            first_seq = lastSeq;
                        last_seq = lastSeq;

                        switch (type)
                        {
                            case 8: // audio
                                if (lastAudioTC >= 0)
                                {
                                    if (curTC-lastAudioTC > streamMonitorAudioTCPosTolerance)
                                    {
                                        // log positive difference
                                        audioTcOutOfPosTolerance = true;
                                        curAudioTCDiff = curTC-lastAudioTC;
                                        this.audioOutOfToleranceCount++;
                                    }
                                    else if (curTC-lastAudioTC < streamMonitorAudioTCNegTolerance)
                                    {
                                        // log negative difference
                                        audioTcOutOfNegTolerance = true;
                                        curAudioTCDiff = curTC-lastAudioTC;
                                        this.audioOutOfToleranceCount++;
                                    }
                                }

                                lastAudioTC = curTC;
                                lastAudioRT = curSystemTime;
                                audioPacketCount++;

                                break;

                            case 9: // video
                                if (lastVideoTC >= 0)
                                {
                                    if (curTC-lastVideoTC > streamMonitorVideoTCPosTolerance)
                                    {
                                        // log positive difference
                                        videoTcOutOfPosTolerance = true;
                                        curVideoTCDiff = curTC-lastVideoTC;
                                        this.videoOutOfToleranceCount++;
                                    }
                                    else if (curTC-lastVideoTC < streamMonitorVideoTCNegTolerance)
                                    {
                                        // log negative difference
                                        videoTcOutOfNegTolerance = true;
                                        curVideoTCDiff = curTC-lastVideoTC;
                                        this.videoOutOfToleranceCount++;
                                    }
                                }

                                lastVideoTC = curTC;
                                lastVideoRT = curSystemTime;
                                videoPacketCount++;

                                break;

                            case 15: // data
                            case 18:
                                if (lastDataTC >= 0)
                                {
                                    if (curTC-lastDataTC > streamMonitorDataTCPosTolerance)
                                    {
                                        // log positive difference
                                        dataTcOutOfPosTolerance = true;
                                        curDataTCDiff = curTC-lastDataTC;
                                        this.dataOutOfToleranceCount++;
                                    }
                                    else if (curTC-lastDataTC < streamMonitorDataTCNegTolerance)
                                    {
                                        // log negative difference
                                        dataTcOutOfNegTolerance = true;
                                        curDataTCDiff = curTC-lastDataTC;
                                        this.dataOutOfToleranceCount++;
                                    }
                                }

                                lastDataTC = curTC;
                                lastDataRT = curSystemTime;
                                dataPacketCount++;

                                break;

                            default:
                                break;
                        }

                        // check audio/video offset (AV Sync)
                        if (lastVideoTC >= 0 && lastAudioTC >= 0 &&
                                (type == 9 || type == 8))
                        {
                            if (Math.abs(lastVideoTC-lastAudioTC) > streamMonitorAVSyncTolerance)
                            {
                                // warn if audio/video has drifted outside of tolerance level
                                avSyncOutOfTolerance = true;
                                this.avSyncOutOfToleranceCount++;
                            }
                        }
                    }

                    if (playPacketCount > 0)
                        newPackets = true;
                }

                // check time out condition - get stream start timeout
                int healthStateTest = -1;
                if (this.isStreamStarted == false)
                {
                    // the stream counts as started once any packets are in the play list
                    if (packetsInPlayList == true)
                        this.isStreamStarted = true;
                    else
                    {
                        if (((curSystemTime-firstMonitorTC) > streamMonitorStreamStartTimeout) &&
                                (streamMonitorStreamStartTimeout>0))
                        {
                            // no packets in playlist when stream is stuck waiting for start up
                            healthStateTest = MONITORSTATE_STREAMSTARTUPTIMEOUT;
                        }
                    }
                }

                // if stream has started, check general media stream packet timeout
                if (this.isStreamStarted == true && healthStateTest < 0)
                {
                    // check generic stream packet timeout based on newly added packets
                    if (newPackets) {
                        lastNewPacketsRT = curSystemTime;
                    } else {
                        // no new packets so check if it has timed out
                        if (((curSystemTime-lastNewPacketsRT) > streamMonitorStreamTimeout) &&
                                (streamMonitorStreamTimeout>0))
                        {
                            // stream has stopped so report timeout
                            healthStateTest = MONITORSTATE_STREAMTIMEOUT;
                        }
                    }
                    // enforce stream state checks once stream start up is complete
                    if (healthStateTest < 0)
                    {
                        // check video start or timeout conditions
                        if (lastVideoTC < 0)
                        {
                            // video timecodes have not started
                            if (streamMonitorVideoStartTimeout > 0 &&
                                    ((curSystemTime-firstMonitorTC) > streamMonitorVideoStartTimeout))
                            {
                                healthStateTest = MONITORSTATE_VIDEOSTARTUPTIMEOUT;
                            }
                        }
                        else if (videoPacketCount <= 0 && streamMonitorVideoTimeout > 0)
                        {
                            // video timecode has started
                            // check video packet timeout if there are no recent updates
                            if (((curSystemTime-lastVideoRT) > streamMonitorVideoTimeout))
                            {
                                // video timecodes has timed out
                                healthStateTest = MONITORSTATE_VIDEOTIMEOUT;
                            }
                        }

                        // check audio start or timeout conditions
                        if (healthStateTest < 0)
                        {
                            if (lastAudioTC < 0)
                            {
                                // audio timecodes have not started
                                // check audio start up timeout
                                if (streamMonitorAudioStartTimeout > 0 &&
                                        ((curSystemTime-firstMonitorTC) > streamMonitorAudioStartTimeout))
                                {
                                    healthStateTest = MONITORSTATE_AUDIOSTARTUPTIMEOUT;
                                }
                            }
                            else if (audioPacketCount <= 0 && streamMonitorAudioTimeout > 0)
                            {
                                // audio timecode has started
                                // check audio packet timeout if there are no recent updates
                                if (((curSystemTime-lastAudioRT) > streamMonitorAudioTimeout))
                                {
                                    // audio timecodes has timed out
                                    healthStateTest = MONITORSTATE_AUDIOTIMEOUT;
                                }
                            }

                            // enforce timecode jump tolerances once stream has started
                            if (healthStateTest < 0)
                            {
                                if (streamMonitorVideoTCToleranceEnable)
                                {
                                    // Evaluate negative tolerance condition before positive tolerance
                                    if (videoTcOutOfNegTolerance)
                                        // set unhealthy healthState
                                        healthStateTest = MONITORSTATE_VIDEOOUTOFNEGTOLERANCE;
                                    else if (videoTcOutOfPosTolerance)
                                        // set unhealthy healthState
                                        healthStateTest = MONITORSTATE_VIDEOOUTOFPOSTOLERANCE;
                                }

                                if (streamMonitorAudioTCToleranceEnable)
                                {
                                    // Evaluate negative tolerance condition before positive tolerance
                                    if (audioTcOutOfNegTolerance)
                                        // set unhealthy healthState
                                        healthStateTest = MONITORSTATE_AUDIOOUTOFNEGTOLERANCE;
                                    else if (audioTcOutOfPosTolerance)
                                        // set unhealthy healthState
                                        healthStateTest = MONITORSTATE_AUDIOOUTOFPOSTOLERANCE;
                                }

                                if (streamMonitorDataTCToleranceEnable)
                                {
                                    // Evaluate negative tolerance condition before positive tolerance
                                    if (dataTcOutOfNegTolerance)
                                        healthStateTest = MONITORSTATE_DATAOUTOFNEGTOLERANCE;
                                    else if (dataTcOutOfPosTolerance)
                                        healthStateTest = MONITORSTATE_DATAOUTOFPOSTOLERANCE;
                                }

                                if (streamMonitorAVSyncToleranceEnable && avSyncOutOfTolerance)
                                    healthStateTest = MONITORSTATE_AVSYNCOUTOFTOLERANCE;
                            }
                        }
                    }
                }

                if (healthStateTest >= 0)
                {
                    // set unhealthy state
                    healthState = healthStateTest;
                }
                else if (healthState == MONITORSTATE_NOTSTARTED && isStreamStarted)
                {
                    // set healthy
                    healthState = MONITORSTATE_HEALTHY;
                }

                if (debugLog)
                {

                    StringBuffer sb = new StringBuffer();
                    sb.append(FileChunk.equals(39 * 9, "") + getStreamContext() + Base64.lastIndexOf("", 43 * 5));
                    sb.append(Base64.lastIndexOf("", 6 - 2) + loopMs);
                    sb.append(FileChunk.equals(29 + 97, "") + first_seq + "" + last_seq + "" + lastSeq);
                    sb.append(FileChunk.equals(17 + 103, "") + healthState);
                    sb.append(Base64.lastIndexOf("", 1102 / 206) + playPacketCount + "" + audioPacketCount + "" + videoPacketCount + "" + dataPacketCount);
                    sb.append(FileChunk.equals(16 - -37, "") + audioOutOfToleranceCount + "" +  streamMonitorAudioTCToleranceEnable + "" + curAudioTCDiff);
                    sb.append(FileChunk.equals(75 + 92, "") + videoOutOfToleranceCount + "" +  streamMonitorVideoTCToleranceEnable + "" + curVideoTCDiff);
                    sb.append(FileChunk.equals(250 / 50, "") + dataOutOfToleranceCount + "" +  streamMonitorDataTCToleranceEnable + "" + curDataTCDiff);
                    sb.append(FileChunk.equals(40 - -56, "") + avSyncOutOfToleranceCount + "" +  streamMonitorAVSyncToleranceEnable);

                    WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(sb.toString());
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMonitor.class).error(Base64.lastIndexOf("", 262 / 69)+e.toString());
        }
    }

    public int getHealthState()
    {
        synchronized(lock)
        {
            return this.healthState;
        }
    }

    public static String healthStateToName(int healthState)
    {
        String retval = Base64.lastIndexOf("", 83 + 89);

        switch (healthState)
        {
            case MediaStreamMonitor.MONITORSTATE_HEALTHY:
                retval = Base64.lastIndexOf("", 245 / 63);
                break;

            case MediaStreamMonitor.MONITORSTATE_NOTSTARTED:
                retval = Base64.lastIndexOf("", 45 - -39);
                break;

            case MediaStreamMonitor.MONITORSTATE_STREAMSTARTUPTIMEOUT:
                retval = FileChunk.equals(115 + 37, "");
                break;

            case MediaStreamMonitor.MONITORSTATE_STREAMTIMEOUT:
                retval = Base64.lastIndexOf("", 446 / 65);
                break;

            case MediaStreamMonitor.MONITORSTATE_VIDEOOUTOFNEGTOLERANCE:
                retval = Base64.lastIndexOf("", 94 + 49);
                break;

            case MediaStreamMonitor.MONITORSTATE_VIDEOOUTOFPOSTOLERANCE:
                retval = FileChunk.equals(7 * 9, "");
                break;

            case MediaStreamMonitor.MONITORSTATE_AUDIOOUTOFNEGTOLERANCE:
                retval = Base64.lastIndexOf("", 18 - 51);
                break;

            case MediaStreamMonitor.MONITORSTATE_AUDIOOUTOFPOSTOLERANCE:
                retval = FileChunk.equals(23 + 59, "");
                break;

            case MediaStreamMonitor.MONITORSTATE_DATAOUTOFNEGTOLERANCE:
                retval = Base64.lastIndexOf("", 48 - -39);
                break;

            case MediaStreamMonitor.MONITORSTATE_DATAOUTOFPOSTOLERANCE:
                retval = Base64.lastIndexOf("", 29 * 29);
                break;

            case MediaStreamMonitor.MONITORSTATE_AVSYNCOUTOFTOLERANCE:
                retval = FileChunk.equals(440 / 86, "");
                break;

            case MediaStreamMonitor.MONITORSTATE_VIDEOSTARTUPTIMEOUT:
                retval = FileChunk.equals(49 * 19, "");
                break;

            case MediaStreamMonitor.MONITORSTATE_VIDEOTIMEOUT:
                retval = Base64.lastIndexOf("", -28 - -30);
                break;

            case MediaStreamMonitor.MONITORSTATE_AUDIOSTARTUPTIMEOUT:
                retval = Base64.lastIndexOf("", -54 - 4);
                break;

            case MediaStreamMonitor.MONITORSTATE_AUDIOTIMEOUT:
                retval = Base64.lastIndexOf("", 59 * 7);
                break;

            default:
        }

        return retval;
    }

    /**
     * Returns the stream start timeout (ms). If no packets have been seen for the stream within this time
     * after monitoring began, the health state becomes MONITORSTATE_STREAMSTARTUPTIMEOUT.
     *
     * @return Specified timeout(ms).
     */
    public int getStreamMonitorStreamStartTimeout()
    {
        synchronized(lock)
        {
            return streamMonitorStreamStartTimeout;
        }
    }

    /**
     * Sets the stream start timeout (ms). If no packets have been seen for the stream within this time
     * after monitoring began, the health state becomes MONITORSTATE_STREAMSTARTUPTIMEOUT. Values &lt;= 0 disable the check.
     *
     * @param streamMonitorStreamTimeout Specified timeout(ms).
     */
    public void setStreamMonitorStreamStartTimeout(int streamMonitorStreamTimeout)
    {
        synchronized(lock)
        {
            this.streamMonitorStreamStartTimeout = streamMonitorStreamTimeout;
        }
    }

    /**
     * Returns the stream packet timeout (ms) applied once the stream has started.
     *
     * @return Specified timeout(ms).
     */
    public int getStreamMonitorStreamTimeout()
    {
        synchronized(lock)
        {
            return this.streamMonitorStreamTimeout;
        }
    }

    /**
     * Sets the stream packet timeout (ms). Once the stream has started, if no new media packets
     * arrive within the timeout period, the health state becomes MONITORSTATE_STREAMTIMEOUT.
     * Values &lt;= 0 disable the check. The default is 12000ms.
     *
     * @param streamMonitorStreamTimeout Specified attribute value (ms).
     */
    public void setStreamMonitorStreamTimeout(int streamMonitorStreamTimeout)
    {
        synchronized(lock)
        {
            this.streamMonitorStreamTimeout = streamMonitorStreamTimeout;
        }
    }

    /**
     * Returns whether the video timecode tolerance test is enabled. The test compares the difference between
     * the current and previous video timecode against the positive and negative tolerances. The default is false.
     *
     * @return Returns true if video timecode for the stream is checked, returns false if video timecode for the stream is not checked
     */
    public boolean isStreamMonitorVideoTCToleranceEnable()
    {
        synchronized(lock)
        {
            return this.streamMonitorVideoTCToleranceEnable;
        }
    }

    /**
     * Enables or disables the video timecode tolerance test. The test compares the difference between
     * the current and previous video timecode against the positive and negative tolerances. The default is false.
     *
     * @param streamMonitorVideoTCToleranceEnable Specified value for test.
     */
    public void setStreamMonitorVideoTCToleranceEnable(boolean streamMonitorVideoTCToleranceEnable)
    {
        synchronized(lock)
        {
            this.streamMonitorVideoTCToleranceEnable = streamMonitorVideoTCToleranceEnable;
        }
    }

    /**
     * Returns the video timecode test positive tolerance (ms). The default is 3000ms.
     *
     * @return Specified attribute value (ms).
     */
    public int getStreamMonitorVideoTCPosTolerance()
    {
        synchronized(lock)
        {
            return this.streamMonitorVideoTCPosTolerance;
        }
    }

    /**
     * Sets the video timecode test positive tolerance (ms). The default is 3000ms.
     *
     * @param streamMonitorVideoTCFactorMax Specified attribute value (ms).
     */
    public void setStreamMonitorVideoTCPosTolerance(int streamMonitorVideoTCFactorMax)
    {
        synchronized(lock)
        {
            this.streamMonitorVideoTCPosTolerance = streamMonitorVideoTCFactorMax;
        }
    }

    /**
     * Returns the video timecode test negative tolerance (ms). The default is -500ms.
     *
     * @return Specified attribute value (ms).
     */
    public int getStreamMonitorVideoTCNegTolerance()
    {
        synchronized(lock)
        {
            return this.streamMonitorVideoTCNegTolerance;
        }
    }

    /**
     * Sets the video timecode test negative tolerance (ms). The default is -500ms.
     *
     * @param streamMonitorVideoTCFactorMin Specified attribute value (ms).
     */
    public void setStreamMonitorVideoTCNegTolerance(int streamMonitorVideoTCFactorMin)
    {
        synchronized(lock)
        {
            this.streamMonitorVideoTCNegTolerance = streamMonitorVideoTCFactorMin;
        }
    }

    /**
     * Returns whether the audio timecode tolerance test is enabled. The test compares the difference between
     * the current and previous audio timecode against the positive and negative tolerances. The default is false.
     *
     * @return Returns true if audio timecode for the stream is checked, returns false if audio timecode for the stream is not checked
     */
    public boolean isStreamMonitorAudioTCToleranceEnable()
    {
        synchronized(lock)
        {
            return this.streamMonitorAudioTCToleranceEnable;
        }
    }

    /**
     * Enables or disables the audio timecode tolerance test. The test compares the difference between
     * the current and previous audio timecode against the positive and negative tolerances. The default is false.
     *
     * @param streamMonitorAudioTCToleranceEnable Specified value for test.
     */
    public void setStreamMonitorAudioTCToleranceEnable(boolean streamMonitorAudioTCToleranceEnable)
    {
        synchronized(lock)
        {
            this.streamMonitorAudioTCToleranceEnable = streamMonitorAudioTCToleranceEnable;
        }
    }

    /**
     * Returns the audio timecode test positive tolerance (ms). The default is 3000ms.
     *
     * @return Specified attribute value (ms).
     */
    public int getStreamMonitorAudioTCPosTolerance()
    {
        synchronized(lock)
        {
            return this.streamMonitorAudioTCPosTolerance;
        }
    }

    /**
     * Sets the audio timecode test positive tolerance (ms). The default is 3000ms.
     *
     * @param streamMonitorAudioTCPosTolerance Specified attribute value (ms).
     */
    public void setStreamMonitorAudioTCPosTolerance(int streamMonitorAudioTCPosTolerance)
    {
        synchronized(lock)
        {
            this.streamMonitorAudioTCPosTolerance = streamMonitorAudioTCPosTolerance;
        }
    }

    /**
     * Returns the audio timecode test negative tolerance (ms). The default is -500ms.
     *
     * @return Specified attribute value (ms).
     */
    public int getStreamMonitorAudioTCNegTolerance()
    {
        synchronized(lock)
        {
            return this.streamMonitorAudioTCNegTolerance;
        }
    }

    /**
     * Sets the audio timecode test negative tolerance (ms). The default is -500ms.
     *
     * @param streamMonitorAudioTCFactorMin Specified attribute value (ms).
     */
    public void setStreamMonitorAudioTCNegTolerance(int streamMonitorAudioTCFactorMin)
    {
        synchronized(lock)
        {
            this.streamMonitorAudioTCNegTolerance = streamMonitorAudioTCFactorMin;
        }
    }

    /**
     * Returns whether the data timecode tolerance test is enabled. The test compares the difference between
     * the current and previous data timecode against the positive and negative tolerances. The default is false.
     *
     * @return Returns true if data timecode for the stream is checked, returns false if data timecode for the stream is not checked
     */
    public boolean isStreamMonitorDataTCToleranceEnable()
    {
        synchronized(lock)
        {
            return this.streamMonitorDataTCToleranceEnable;
        }
    }

    /**
     * Enables or disables the data timecode tolerance test. The test compares the difference between
     * the current and previous data timecode against the positive and negative tolerances. The default is false.
     *
     * @param streamMonitorDataTCToleranceEnable Specified value for test.
     */
    public void setStreamMonitorDataTCToleranceEnable(boolean streamMonitorDataTCToleranceEnable)
    {
        synchronized(lock)
        {
            this.streamMonitorDataTCToleranceEnable = streamMonitorDataTCToleranceEnable;
        }
    }

    /**
     * Returns the data timecode test positive tolerance (ms). The default is 3000ms.
     *
     * @return Specified attribute value (ms).
     */
    public int getStreamMonitorDataTCPosTolerance()
    {
        synchronized(lock)
        {
            return this.streamMonitorDataTCPosTolerance;
        }
    }

    /**
     * Sets the data timecode test positive tolerance (ms). The default is 3000ms.
     *
     * @param streamMonitorDataTCFactorMax Specified attribute value (ms).
     */
    public void setStreamMonitorDataTCPosTolerance(int streamMonitorDataTCFactorMax)
    {
        synchronized(lock)
        {
            this.streamMonitorDataTCPosTolerance = streamMonitorDataTCFactorMax;
        }
    }

    /**
     * Returns the data timecode test negative tolerance (ms). The default is -500ms.
     *
     * @return Specified attribute value (ms).
     */
    public int getStreamMonitorDataTCNegTolerance()
    {
        synchronized(lock)
        {
            return this.streamMonitorDataTCNegTolerance;
        }
    }

    /**
     * Sets the data timecode test negative tolerance (ms). The default is -500ms.
     *
     * @param streamMonitorDataTCFactorMin Specified attribute value (ms).
     */
    public void setStreamMonitorDataTCNegTolerance(int streamMonitorDataTCFactorMin)
    {
        synchronized(lock)
        {
            this.streamMonitorDataTCNegTolerance = streamMonitorDataTCFactorMin;
        }
    }

    /**
     * Returns whether the AV sync test is enabled. If true, the difference between the last video and
     * audio timecodes is checked against the AV sync tolerance. The default is false.
     *
     * @return Returns true if AVSync is enabled for the stream, else returns false if AVSync is disabled for the stream
     */
    public boolean isStreamMonitorAVSyncToleranceEnable()
    {
        synchronized(lock)
        {
            return this.streamMonitorAVSyncToleranceEnable;
        }
    }

    /**
     * Enables or disables the AV sync test. If true, the difference between the last video and
     * audio timecodes is checked against the AV sync tolerance. The default is false.
     *
     * @param streamMonitorAVSyncToleranceEnable Specified value for test.
     */
    public void setStreamMonitorAVSyncToleranceEnable(boolean streamMonitorAVSyncToleranceEnable)
    {
        synchronized(lock)
        {
            this.streamMonitorAVSyncToleranceEnable = streamMonitorAVSyncToleranceEnable;
        }
    }

    /**
     * Returns the Audio/Video Sync Offset Tolerance (ms). This offset is the difference between the
     * timecode of the last audio packet and the last video packet. The default is 1500ms.
     *
     * @return Specified attribute value (ms).
     */
    public int getStreamMonitorAVSyncTolerance()
    {
        synchronized(lock)
        {
            return this.streamMonitorAVSyncTolerance;
        }
    }

    /**
     * Sets the Audio/Video Sync Offset Tolerance (ms). This offset is the difference between the
     * timecode of the last audio packet and the last video packet. The default is 1500ms.
     *
     * @param streamMonitorAVFactor Specified attribute value (ms).
     */
    public void setStreamMonitorAVSyncTolerance(int streamMonitorAVFactor)
    {
        synchronized(lock)
        {
            this.streamMonitorAVSyncTolerance = streamMonitorAVFactor;
        }
    }

    /**
     * Returns the system time of the first monitor() call since the last reset.
     *
     * @return System time (ms), or -1 if monitoring has not run yet.
     */
    public long getFirstMonitorTC()
    {
        synchronized(lock)
        {
            return this.firstMonitorTC;
        }
    }

    /**
     * Returns how many audio timecode steps fell outside the audio tolerances since the last reset.
     *
     * @return The number of out of tolerance audio timecodes.
     */
    public int getAudioOutOfToleranceCount()
    {
        synchronized(lock)
        {
            return this.audioOutOfToleranceCount;
        }
    }

    /**
     * Returns how many video timecode steps fell outside the video tolerances since the last reset.
     *
     * @return The number of out of tolerance video timecodes.
     */
    public int getVideoOutOfToleranceCount()
    {
        synchronized(lock)
        {
            return this.videoOutOfToleranceCount;
        }
    }

    /**
     * Returns how many data timecode steps fell outside the data tolerances since the last reset.
     *
     * @return The number of out of tolerance data timecodes.
     */
    public int getDataOutOfToleranceCount()
    {
        synchronized(lock)
        {
            return this.dataOutOfToleranceCount;
        }
    }

    /**
     * Returns how many audio or video packets were seen with the audio/video timecode offset outside
     * the AV sync tolerance since the last reset.
     *
     * @return The number of out of tolerance AV sync checks.
     */
    public int getAvSyncOutOfToleranceCount()
    {
        synchronized(lock)
        {
            return this.avSyncOutOfToleranceCount;
        }
    }

    // setter
    public void setStream(IMediaStream stream)
    {
        synchronized(lock)
        {
            this.stream = stream;
        }
    }

    public int getStreamMonitorVideoStartTimeout()
    {
        synchronized(lock)
        {
            return streamMonitorVideoStartTimeout;
        }
    }

    public void setStreamMonitorVideoStartTimeout(
            int streamMonitorVideoStartTimeout)
    {
        synchronized(lock)
        {
            this.streamMonitorVideoStartTimeout = streamMonitorVideoStartTimeout;
        }
    }

    public int getStreamMonitorVideoTimeout()
    {
        synchronized(lock)
        {
            return streamMonitorVideoTimeout;
        }
    }

    public void setStreamMonitorVideoTimeout(int streamMonitorVideoTimeout)
    {
        synchronized(lock)
        {
            this.streamMonitorVideoTimeout = streamMonitorVideoTimeout;
        }
    }

    public int getStreamMonitorAudioStartTimeout()
    {
        synchronized(lock)
        {
            return streamMonitorAudioStartTimeout;
        }
    }

    public void setStreamMonitorAudioStartTimeout(
            int streamMonitorAudioStartTimeout)
    {
        synchronized(lock)
        {
            this.streamMonitorAudioStartTimeout = streamMonitorAudioStartTimeout;
        }
    }

    public int getStreamMonitorAudioTimeout()
    {
        synchronized(lock)
        {
            return streamMonitorAudioTimeout;
        }
    }

    public void setStreamMonitorAudioTimeout(int streamMonitorAudioTimeout)
    {
        synchronized(lock)
        {
            this.streamMonitorAudioTimeout = streamMonitorAudioTimeout;
        }
    }

}
