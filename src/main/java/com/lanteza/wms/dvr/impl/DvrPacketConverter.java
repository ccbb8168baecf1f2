/*
 * Turns buffered DVR packet holders into DvrChunk objects. Each chunk builder flattens the holder
 * into media packets, copies its timing values, computes a bitrate from payload size and duration,
 * and copies the holder's encryption entries. It then joins a generated fragment header with the
 * packets' payload fragments to form the chunk's bytes. The header comes from DvrChunkCreator
 * writers called in a fixed box order. Metadata chunks instead carry only a header built by
 * DvrOnMetadataChunkWriter. Timecodes and durations are multiplied by 10000 for the fragment
 * writers.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrOnMetadataChunkWriter;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrPacketConverter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterMedia;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.ArrayList;
import java.util.List;

public class DvrPacketConverter implements IDvrPacketConverter
{
    public DvrChunk createDvrAudioChunk(long dvrStart, int seqnum, int duration, DvrPacketHolder holder)
    {
        DvrChunk chunk = new DvrChunk();

        List<DvrMediaPacket> packets = collectMediaPackets(holder);
        long packetStart = holder.getPacketTimecode();
        long packetStart90 = holder.getPacketTimecode90();
        long utcStart = holder.getUtcTimecode();

        chunk.setDvrStart(dvrStart);
        chunk.setDuration(duration);
        chunk.setUtcStart(utcStart);
        chunk.setPacketStart(packetStart);
        chunk.setPacketStart90(packetStart90);
        // The cast throws ClassCastException when the holder's codec info is not audio info.
        chunk.setMediaInfoAudio((MediaCodecInfoAudio)holder.getCodecInfo());
        int totalBitrate = calculateBitrate(duration, packets);
        chunk.setBitrate(totalBitrate);

        // encryption context
        DvrEncryptionInfoHolder holderEncryption = new DvrEncryptionInfoHolder();
        DvrEncryptionInfoHolder holderEncryptionSource = holder.getEncryptions();
        if (holderEncryptionSource != null && !CollectionUtils.isEmpty(holderEncryptionSource.getEncrypts()))
        {
            for (IDvrEncryptionInfo info : (List<IDvrEncryptionInfo>) (List) holderEncryptionSource.getEncrypts())
            {
                holderEncryption.addEncryption(info);
            }
        }
        chunk.setEncrypts(holderEncryption);


        // buildChunkHeader collects the media packets again from the holder, so it sees the same
        // packets as the bitrate step.
        DvrChunkHeader header = buildChunkHeader(dvrStart, seqnum, duration, totalBitrate, holder);
        byte[] bytes = buildChunkBytes(packets, header);
        chunk.setBytes(bytes);

        return chunk;
    }

    /**
     * The header fragment goes first, then every fragment of every packet in list order;
     * toByteArray joins them into one array. header must be non-null, since its data is read at
     * once.
     */
    private final byte[] buildChunkBytes(List<DvrMediaPacket> packets, DvrChunkHeader header)
    {
        RTPPacketFragmentList list = new RTPPacketFragmentList();
        list.addPacketFragment(header.getHeaderData());

        for (DvrMediaPacket packet : packets)
        {
            SmoothStreamingMediaPacket p = packet.getSmoothMediaPacket();
            RTPPacketFragmentList flist = p.getFragmentList();

            for (RTPPacketFragment fragment : (List<RTPPacketFragment>) (List) flist.getFragments())
            {
                list.addPacketFragment(fragment);
            }
        }

        return list.toByteArray();
    }



    public DvrChunk createDvrVideoChunk(long dvrStart, int seqnum, int duration, DvrPacketHolder holder)
    {
        List<DvrMediaPacket> packets = collectMediaPackets(holder);

        DvrChunk chunk = new DvrChunk();

        long packetStart = holder.getPacketTimecode();
        long packetStart90 = holder.getPacketTimecode90();
        long utcStart = holder.getUtcTimecode();

        chunk.setDvrStart(dvrStart);
        chunk.setDuration(duration);
        chunk.setUtcStart(utcStart);
        chunk.setPacketStart(packetStart);
        chunk.setPacketStart90(packetStart90);
        // Same flow as the audio chunk, except the codec info must be video info or the cast
        // throws.
        chunk.setMediaInfoVideo((MediaCodecInfoVideo)holder.getCodecInfo());
        int totalBitrate = calculateBitrate(duration, packets);
        chunk.setBitrate(totalBitrate);

        // encryption context
        DvrEncryptionInfoHolder holderEncryption = new DvrEncryptionInfoHolder();
        DvrEncryptionInfoHolder holderEncryptionSource = holder.getEncryptions();
        if (holderEncryptionSource != null && !CollectionUtils.isEmpty(holderEncryptionSource.getEncrypts()))
        {
            for (IDvrEncryptionInfo info : (List<IDvrEncryptionInfo>) (List) holderEncryptionSource.getEncrypts())
            {
                holderEncryption.addEncryption(info);
            }
        }
        chunk.setEncrypts(holderEncryption);


        DvrChunkHeader header = buildChunkHeader(dvrStart, seqnum, duration, totalBitrate, holder);
        byte[] bytes = buildChunkBytes(packets, header);
        chunk.setBytes(bytes);

        return chunk;
    }


    private final DvrChunkHeader buildChunkHeader(long dvrStart, int seqnum, int duration, int totalBitrate, DvrPacketHolder holder)
    {
        DvrChunkHeader header = null;
        try
        {
            List<DvrMediaPacket> mPackets = collectMediaPackets(holder);

            // The fragment writers work on the inner smooth-streaming packets, so each media
            // packet is unwrapped here.
            List<SmoothStreamingMediaPacket> packets = new ArrayList<SmoothStreamingMediaPacket>(mPackets.size());
            for (DvrMediaPacket mp : mPackets)
            {
                packets.add(mp.getSmoothMediaPacket());
            }


            SmoothStreamingFragmentWriterContext context = new SmoothStreamingFragmentWriterContext();
            SmoothStreamingFragmentWriterMedia media = new SmoothStreamingFragmentWriterMedia();

            media.packets = packets;
            // Example: a first packet timecode of 50000000 and a duration of 2000 give a
            // lastTimecode of 70000000. An empty packet list makes get(0) throw; the catch below
            // then returns a null header.
            media.lastTimecode = packets.get(0).getTimecode() + (duration * 10000);
            media.timescaleAdjust = 1L;
            media.sequenceNumber = seqnum;
            // Example: a dvrStart of 3000 becomes a startTimecode of 30000000.
            media.startTimecode = dvrStart * 10000L;
            media.duration = duration * 10000;



            IMediaCodecInfo mediaInfo = holder.getCodecInfo();
            // size is the length of the header buffer, and size2 is the media payload length
            // written into the mdat header. Payload bytes are not in buf; buildChunkBytes appends
            // them after this header.
            int size = DvrChunkCreator.getFragmentSize(media, holder, false);
            int size2 = DvrChunkCreator.getMediaSize(media);
            byte[] buf = new byte[size];
            int pos = 0;
            // Each writer returns the next write position. The call order sets the box nesting:
            // moof opens, then the two uuid headers and mfhd, then traf holding tfhd, trun, sdtp
            // and uuid, then traf and moof close, and last the mdat header.
            pos = DvrChunkCreator.writeStartMOOF(buf, pos, context);
            int codec = holder.getCodec();
            pos = DvrChunkCreator.writeAtomUUIDDvrChunkHeader(buf, pos, context, holder, dvrStart, duration, totalBitrate);
            pos = DvrChunkCreator.writeAtomUUIDCodecInfo(buf, pos, context, mediaInfo, holder.getType(), codec);
            pos = DvrChunkCreator.writeAtomMFHD(buf, pos, context, media);
            pos = DvrChunkCreator.writeStartTRAF(buf, pos, context);
            pos = DvrChunkCreator.writeAtomTFHD(buf, pos, context, media);
            pos = DvrChunkCreator.writeAtomTRUN(buf, pos, context, media);
            pos = DvrChunkCreator.writeAtomSDTP(buf, pos, context, media);
            pos = DvrChunkCreator.writeAtomUUID(buf, pos, context, media);
            pos = DvrChunkCreator.writeStopTRAF(buf, pos, context);
            pos = DvrChunkCreator.writeStopMOOF(buf, pos, context);
            pos = DvrChunkCreator.writeStartMDAT(buf, pos, context);
            pos = DvrChunkCreator.writeStopMDAT(buf, pos, context, size2);


            header = new DvrChunkHeader();
            header.setHeaderData(new RTPPacketFragment(buf, 0, size));

        }
        catch (Exception e)
        {
            // Errors are logged and printed, and the method returns null.
            WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(FileChunk.equals(581/178, "") + e.toString());
            e.printStackTrace();
        }

        return header;
    }

    private final DvrChunkHeader buildMetadataHeader(long dvrStart, long packetStart, AMFPacket packet)
    {
        DvrChunkHeader header = null;
        try
        {
            SmoothStreamingFragmentWriterContext context = new SmoothStreamingFragmentWriterContext();

            // The buffer is sized for the packet by the metadata writer, and only a moof box
            // holding one metadata uuid box is written into it.
            int size = DvrOnMetadataChunkWriter.getFragmentSize(packet);
            byte[] buf = new byte[size];
            int pos = 0;
            pos = DvrOnMetadataChunkWriter.writeStartMOOF(buf, pos, context);
            pos = DvrOnMetadataChunkWriter.writeAtomUUIDMetadataInfo(buf, pos, context, packet);
            pos = DvrOnMetadataChunkWriter.writeStopMOOF(buf, pos, context);

            header = new DvrChunkHeader();
            header.setHeaderData(new RTPPacketFragment(buf, 0, size));
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(DvrPacketHandler.class).error( Base64.lastIndexOf("", 568/97) + e.toString());
            e.printStackTrace();
        }
        return header;
    }


    /**
     * A single holder gives one packet, and a group gives one packet per child in order. A group
     * with a null or empty child list gives an empty list. toMediaPacket can return null, so the
     * list may contain null entries.
     */
    private final List<DvrMediaPacket> collectMediaPackets(DvrPacketHolder packet)
    {
        List<DvrPacketHolder> list;
        List<DvrMediaPacket> packets = new ArrayList<DvrMediaPacket>();

        if (!packet.isGroup())
        {
            packets.add(toMediaPacket(packet));
        }
        else if ((list = packet.getHolders()) != null && !list.isEmpty())
        {
            for (DvrPacketHolder holder : list)
            {
                packets.add(toMediaPacket(holder));
            }
        }

        return packets;
    }

    /**
     * Returns null for a holder that is itself a group, since nested groups are not expanded, and
     * also when conversion produces no packet.
     */
    private final DvrMediaPacket toMediaPacket(DvrPacketHolder holder)
    {
        final boolean isGroup = holder.isGroup();
        DvrMediaPacket mPacket = null;

        if (!isGroup)
        {
            AMFPacket pktAMF = holder.getPacket();
            SmoothStreamingMediaPacket pkt = convertToSmoothPacket(pktAMF);

            long timecode90 = holder.getPacketTimecode90();
            if (pkt != null)
            {
                mPacket = new DvrMediaPacket(pkt);
                mPacket.setTimecode90(timecode90);
            }
        }

        return mPacket;
    }






    /**
     * Uses the FLV tag types: 9 is video, 8 is audio and 18 is script data. Any other type returns
     * null. data must hold at least one byte, because its first byte is read before the type is
     * checked.
     */
    private final SmoothStreamingMediaPacket convertToSmoothPacket(AMFPacket p)
    {
        SmoothStreamingMediaPacket pkt = null;
        int type = p.getType();
        int size= p.getSize();
        long tc = p.getAbsTimecode() * 10000L;
        byte[] data = p.getData();

        int status = data[0] & 0xff;

        if (type == 9)
        {
            int frameType = FLVUtils.getFrameType(status);
            int mediaType = FLVUtils.getVideoCodec(status);

            int videoTimecodeOffset = 0;
            boolean isH264 = mediaType == 7;
            // The composition time offset is read only for video codec 7 (H.264) packets of at
            // least 5 bytes. It is multiplied by 10000 and stored as CTTS; other packets use 0.
            boolean hasExtendedVideoHeader = size >= 5;
            boolean hasExpectedPacketSize = isH264 && hasExtendedVideoHeader;
            if (hasExpectedPacketSize)
            {
                videoTimecodeOffset = FLVUtils.getVideoTimecodeOffset(data) * 10000;
            }

            RTPPacketFragmentList list = null;
            list = new RTPPacketFragmentList();
            // The video payload skips the 5-byte FLV video header: the flags byte, then the AVC
            // packet type and the 3-byte composition time.
            RTPPacketFragment fragment = new RTPPacketFragment(data, 5, size - 5);
            list.addPacketFragment(fragment);

            pkt = new SmoothStreamingMediaPacket();

            pkt.setType(9);
            pkt.getFragmentList().addPacketFragments(list);
            pkt.setTimecode(tc);
            pkt.setCTTS(videoTimecodeOffset);
            pkt.setFrameType(frameType);
        }
        else if (type == 8)
        {
            int mediaType = FLVUtils.getAudioCodec(status);
            // Audio payload starts after one header byte, or after two for codec id 10. Example:
            // size 100 with codec 10 gives a fragment at offset 2 with length 98.
            int offset = 1;
            if (mediaType == 10)
                offset = 2;

            pkt = new SmoothStreamingMediaPacket();
            pkt.setType(8);
            pkt.setTimecode(tc);
            RTPPacketFragment fragment = new RTPPacketFragment(data, offset, size - offset);
            pkt.getFragmentList().addPacketFragment(fragment);
        }
        else if (type == 18)
        {
            pkt = new SmoothStreamingMediaPacket();
            pkt.setType(18);
            pkt.setTimecode(tc);
            // Data packets keep all of their bytes, from offset 0.
            RTPPacketFragment fragment = new RTPPacketFragment(data, 0, size);
            pkt.getFragmentList().addPacketFragment(fragment);
        }

        return pkt;
    }


    public DvrChunk createDvrDataChunk(long dvrStart, int seqnum, int duration, DvrPacketHolder holder)
    {
        long packetStart = holder.getPacketTimecode();
        long packetStart90 = holder.getPacketTimecode90();
        long utcStart = holder.getUtcTimecode();

        List<DvrMediaPacket> packets = collectMediaPackets(holder);



        DvrChunk chunk = new DvrChunk();
        chunk.setDvrStart(dvrStart);
        chunk.setDuration(duration);
        chunk.setUtcStart(utcStart);
        chunk.setPacketStart(packetStart);
        chunk.setPacketStart90(packetStart90);
        // Unlike the audio and video chunks, no codec info is set on a data chunk; the rest of the
        // flow is the same.
        int totalBitrate = calculateBitrate(duration, packets);
        chunk.setBitrate(totalBitrate);






        // encryption context
        DvrEncryptionInfoHolder holderEncryption = new DvrEncryptionInfoHolder();
        DvrEncryptionInfoHolder holderEncryptionSource = holder.getEncryptions();
        if (holderEncryptionSource != null && !CollectionUtils.isEmpty(holderEncryptionSource.getEncrypts()))
        {
            for (IDvrEncryptionInfo info : (List<IDvrEncryptionInfo>) (List) holderEncryptionSource.getEncrypts())
            {
                holderEncryption.addEncryption(info);
            }
        }
        chunk.setEncrypts(holderEncryption);


        DvrChunkHeader header = buildChunkHeader(dvrStart, seqnum, duration, totalBitrate, holder);
        byte[] bytes = buildChunkBytes(packets, header);
        chunk.setBytes(bytes);

        return chunk;
    }

    public DvrChunk createDvrOnMetadataChunk(long dvrStart, long packetStart, AMFPacket packet)
    {
        DvrChunk chunk = new DvrChunk();

        chunk.setPacketStart(packetStart);
        // The 90-scale start is packetStart times 90; for example, 1000 becomes 90000. Duration is
        // 0, and no bitrate or encryption is set.
        chunk.setPacketStart90(packetStart * 90L);
        chunk.setDvrStart(dvrStart);
        chunk.setDuration(0);

        DvrChunkHeader header = buildMetadataHeader(dvrStart, packetStart, packet);
        RTPPacketFragment fragment = header.getHeaderData();
        // The chunk bytes are the metadata header buffer alone, with no separate payload
        // fragments.
        byte[] bytes = fragment.getBuffer();
        chunk.setBytes(bytes);
        return chunk;
    }


    private final int calculateBitrate(long duration, List<DvrMediaPacket> packets)
    {
        int totalBitrate = 0;
        long bytes = 0;
        for (DvrMediaPacket p : packets)
        {
            SmoothStreamingMediaPacket sp = p.getSmoothMediaPacket();
            bytes += sp.getSize();
        }

        if (duration > 0)
            totalBitrate = (int)( (bytes * 8L * 1000L) / duration);
        return totalBitrate;
    }







}
