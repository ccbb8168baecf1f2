/*
 * Consumes a live stream's packets without playing them. Audio and data packets are only counted.
 * Video packets are gathered until a full unit of vubSize bytes has arrived, and that unit is
 * decoded as a DvrRepeaterHolder whose repeater type picks which call to make on the stream's DVR
 * packetizer. init must run first, because it sets the stream, the resolved stream name and the
 * packetizer name that every later call uses. The first video packet rebuilds the packetizer as a
 * repeater edge, and close removes it again.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrLiveRepeaterReceiver extends
    NullLiveReceiver
{
    private static final Class<DvrLiveRepeaterReceiver> ownClass = DvrLiveRepeaterReceiver.class;
    private IMediaStream mediaStream = null;
    private byte[] videoBuffer = null;
    private String streamName = null;
    private String packetizerName = null;
    private IApplicationInstance appInstance = null;
    /**
     * Stays true until the first video packet has rebuilt the packetizer as a repeater edge.
     */
    private boolean needsEdgeSetup = true;
    /**
     * While true, no encryption or decode warning has been logged yet. Both warnings share this
     * flag, so each receiver logs at most one of them.
     */
    private boolean encryptionWarned = true;

    public DvrLiveRepeaterReceiver()
    {
        super();
    }

    @Override
    public void init(IMediaStream stream)
    {
        super.init(stream);
        mediaStream = stream;
        appInstance = mediaStream.getStreams().getAppInstance();
        streamName = mediaStream.getName();
        // The media stream name is parsed as a media caster id, and its name part is used to find
        // the source stream name.
        MediaCasterStreamId castItem = MediaCasterItem.parseIdString(streamName);
        String encodedReverseRepeaterURL = castItem.getName();
        // A name containing the marker substring is decoded as a URL. If decoding returns null,
        // streamName keeps the full media stream name rather than the parsed part.
        if (encodedReverseRepeaterURL.indexOf(Base64.lastIndexOf("", 1069 / 176)) >= 0)
        {
            String srcStreamName = LiveMediaStreamURL.decodeURLToStreamName(encodedReverseRepeaterURL);
            if (srcStreamName != null)
                streamName = srcStreamName;
        }
        else
            streamName = encodedReverseRepeaterURL;
        packetizerName = mediaStream.getLiveStreamPacketizer();
    }

    @Override
    public void close()
    {
        super.close();
        // Removes the packetizer under the name resolved in init, so close needs init to have run.
        mediaStream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
    }

    private final void reattachRepeaterEdge()
    {
        MediaStreamMap streams = mediaStream.getStreams();
        // Holding the packetizer lock makes the remove and the re-create one step for any code
        // that takes the same lock.
        synchronized (streams.getLiveStreamPacketizerLock())
        {
            streams.removeLiveStreamPacketizer(streamName, packetizerName);
            ILiveStreamPacketizer livePacketizer = streams
                    .getLiveStreamPacketizer(streamName, packetizerName, true);
            livePacketizer.setRepeaterEdge(true);
        }
    }

    public int getAudioMissing(int aubSize)
    {
        // Gives the bytes still needed to finish the current unit; for example, aubSize 100 with
        // audioLevel 40 gives 60.
        return aubSize - audioLevel;
    }

    public int getDataMissing(int adubSize)
    {
        return adubSize - dataLevel;
    }

    public int getVideoMissing(int vubSize)
    {
        return vubSize - videoLevel;
    }

    public void addAudioData(byte[] abuf, int offset, int size, int aubSize, long timecode)
    {
        // Audio bytes are only counted and never stored. The level wraps to 0 once a unit is
        // reached; for example, sizes 60 then 40 with aubSize 100 reach 100 and reset.
        audioLevel += size;
        if (audioLevel >= aubSize)
        {
            audioLevel = 0;
        }
    }

    public void addDataData(byte[] abuf, int offset, int size, int adubSize, long timecode)
    {
        // Works the same way as audio: the bytes are counted, then the level resets at adubSize.
        dataLevel += size;
        if (dataLevel >= adubSize)
        {
            dataLevel = 0;
        }
    }

    private final void allocateVideoBuffer(int vubSize)
    {
        // The buffer is allocated only when none exists, so a unit in progress keeps filling the
        // same array until it is processed and cleared.
        if (videoBuffer == null)
        {
            videoBuffer = new byte[vubSize];
            videoLevel = 0;
        }
    }

    public void addVideoData(byte[] vbuf, int offset, int size, int vubSize, long timecode)
    {
        // Runs on the first video packet only.
        if (needsEdgeSetup)
        {
            reattachRepeaterEdge();
            needsEdgeSetup = false;
        }
        allocateVideoBuffer(vubSize);
        try
        {
            // Appends at the current fill offset. If size exceeds the space left, arraycopy throws
            // and the error is logged, but videoLevel still advances below.
            System.arraycopy(vbuf, offset, videoBuffer, videoLevel, size);
        }
        catch (Exception e)
        {
            WMSLoggerFactory
                    .getLogger(DvrLiveRepeaterReceiver.ownClass)
                    .error(String.format(
                            Base64.lastIndexOf("", (56 - 42)),
                            FileChunk.equals((23 * 41), ""), getContextStr(), e.toString()));
        }
        videoLevel += size;
        try
        {
            // A unit is processed only once it is full. For example, with vubSize 1000, packets of
            // 600 and 400 bytes reach 1000 and trigger processing.
            if (videoLevel >= vubSize && videoBuffer != null)
            {
                MediaStreamMap streams = this.mediaStream.getStreams();
                ILiveStreamPacketizer livePacketizer = streams.getLiveStreamPacketizer(streamName,
                        packetizerName, true);
                // Only packetizers that extend DvrStreamManagerBase are handled; with any other
                // packetizer the unit is dropped.
                if (livePacketizer != null && livePacketizer instanceof DvrStreamManagerBase)
                {
                    IDvrStreamManager manager = (DvrStreamManagerBase) livePacketizer;
                    manager.touch(System.currentTimeMillis());

                    String encKey = manager.getEncryptionRepeaterSharedSecret();
                    // A buffer that looks encrypted while no shared secret is set is skipped, with
                    // a single warning.
                    if (DvrRepeaterHolder.sniffForEncryption(videoBuffer, 0, videoBuffer.length)
                            && StringUtils.isEmpty(encKey))
                    {
                        if (encryptionWarned)
                        {
                            WMSLoggerFactory
                                    .getLogger(DvrLiveRepeaterReceiver.ownClass)
                                    .error(String.format(
                                            FileChunk
                                                    .equals(
                                                            (83 - 80),
                                                            ""),
                                            FileChunk.equals((38
                                                    - 22),
                                                    ""),
                                            getContextStr(),
                                            Base64.lastIndexOf("",
                                                    312 / 81)));
                            encryptionWarned = false;
                        }
                    }
                    else
                    {
                        // Otherwise the unit is decoded with the shared secret, which may be
                        // empty.
                        DvrRepeaterHolder holder = DvrRepeaterHolder.deserialize(videoBuffer, 0,
                                videoBuffer.length, encKey);
                        if (holder == null)
                        {
                            // A decode failure is logged only when a secret was set, and only if
                            // no warning was logged before.
                            if (encryptionWarned && !StringUtils.isEmpty(encKey))
                            {
                                WMSLoggerFactory.getLogger(DvrLiveRepeaterReceiver.ownClass).error(
                                        String.format(
                                                Base64.lastIndexOf("",
                                                        (28 - -52)),
                                                FileChunk.equals(
                                                        29 * 47, ""),
                                                getContextStr(),
                                                Base64.lastIndexOf("",
                                                        (99 + 94))));
                                encryptionWarned = false;
                            }
                        }
                        else
                        {
                            String versionedStreamName = holder.getVersionedStreamName();
                            // Each repeater type is sent to its own manager call, and types not
                            // listed here are ignored.
                            switch (holder.getRepeaterType())
                            {
                            case 4:
                                manager.initialManifest(versionedStreamName, holder.getManifest());
                                break;
                            case 5:
                                manager.addManifestEntries(versionedStreamName,
                                        holder.getManifestEntries());
                                break;
                            case 6:
                                manager.purgeManifestEntries(versionedStreamName,
                                        holder.getEntryRanges());
                                break;
                            case 3:
                                manager.resetStream();
                                break;
                            case 100:
                                String repeaterMessage = holder.getRepeaterMessage();
                                // Only a message equal to the fixed expected text triggers the
                                // rebuild; other messages are ignored.
                                if (repeaterMessage
                                        .equals(Base64
                                                .lastIndexOf(
                                                        "",
                                                        (108 - 38))))
                                {
                                    // Rebuilds the packetizer the same way reattachRepeaterEdge
                                    // does. The new manager is assigned only to the local variable
                                    // for the rest of this call.
                                    synchronized (streams.getLiveStreamPacketizerLock())
                                    {
                                        streams.removeLiveStreamPacketizer(streamName, packetizerName);
                                        livePacketizer = streams.getLiveStreamPacketizer(streamName,
                                                packetizerName, true);
                                        livePacketizer.setRepeaterEdge(true);
                                        manager = (IDvrStreamManager) livePacketizer;
                                    }
                                }
                                break;
                            case 7:
                                manager.stateChange(versionedStreamName, holder.getState());
                                break;
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any failure while decoding or dispatching is logged, and the unit is still cleared
            // below.
            WMSLoggerFactory.getLogger(DvrLiveRepeaterReceiver.ownClass).error(
                    FileChunk.equals(27 - 21,
                            "") + e.toString());
            e.printStackTrace();
        }

        // Clearing runs whatever the outcome, so a failed unit is discarded and the next packet
        // allocates a fresh buffer.
        if (videoLevel >= vubSize)
        {
            videoLevel = 0;
            videoBuffer = null;
        }
    }

    /**
     * Builds the prefix used in this class's error messages. It uses the application, instance and
     * stream names when an application instance is known, and a fixed prefix with the stream name
     * otherwise.
     */
    public String getContextStr()
    {
        String contextStr;
        if (appInstance != null)
            contextStr = appInstance.getApplication().getName()
                    + ""
                    + appInstance.getName()
                    + ""
                    + streamName;
        else
            contextStr = Base64
                    .lastIndexOf(
                            "",
                            810 / 143)
                    + streamName;
        return contextStr;
    }
}
