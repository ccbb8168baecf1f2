/*
 * Pairs an AMFPacket with a UTC time value. Every packet accessor and mutator shown is forwarded
 * to the wrapped packet, while utcTime lives only in this wrapper. The overridden methods read the
 * inner packet rather than the superclass's own fields, so changes made through the wrapper land
 * on the wrapped packet. clone copies the inner packet and keeps the same UTC time.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.amf.AMFPacket;

import java.nio.ByteBuffer;

public class DvrAMFPacket extends AMFPacket
{
    /**
     * Target of all forwarding calls; a null packet makes each forwarding method throw
     * NullPointerException.
     */
    private AMFPacket packet = null;
    /**
     * Kept apart from the packet's timecodes; none of the forwarding setters change it.
     */
    private long utcTime = 0;

    public DvrAMFPacket(AMFPacket packet,long utcTime)
    {
        this.packet = packet;
        this.utcTime = utcTime;
    }
    
    public AMFPacket clone()
    {
    	// The copy wraps packet.clone() and carries its own utcTime field, so setUtcTime on the
    	// copy leaves the original unchanged.
    	return new DvrAMFPacket(packet.clone(),utcTime);
    }

    public long getUtcTime()
    {
        return utcTime;
    }

    public void setUtcTime(long utcTime)
    {
        this.utcTime = utcTime;
    }

    public AMFPacket getPacket()
    {
        return packet;
    }

    public int getSize()
    {
        return packet.getSize();
    }

    public void setSize(int size)
    {
        packet.setSize(size);
    }

    public void truncatePacket(int size)
    {
        packet.truncatePacket(size);
    }

    public int getMissing()
    {
        return packet.getMissing();
    }

    public void setDataBuffer(ByteBuffer data)
    {
        packet.setDataBuffer(data);
    }

    public void setDataBuffer(byte[] data)
    {
        packet.setDataBuffer(data);
    }

    public int addData(byte[] data,int read,int toRead)
    {
        return packet.addData(data, read, toRead);
    }

    public int getType()
    {
        return packet.getType();
    }

    public void setType(int type)
    {
        packet.setType(type);
    }

    public int getSrc()
    {
        return packet.getSrc();
    }

    public void setSrc(int src)
    {
        packet.setSrc(src);
    }

    public long getTimecode()
    {
        return packet.getTimecode();
    }

    public void setTimecodes(long timecode,long absTimeCode)
    {
        // Both timecodes are set on the inner packet in one call.
        packet.setTimecodes(timecode, absTimeCode);
    }

    public void setTimecode(long timeCode)
    {
        packet.setTimecode(timeCode);
    }

    public long getAbsTimecode()
    {
        return packet.getAbsTimecode();
    }

    public void setAbsTimecode(long absTimecode)
    {
        packet.setAbsTimecode(absTimecode);
    }

    public long getSeq()
    {
        return packet.getSeq();
    }

    public void setSeq(long seq)
    {
        packet.setSeq(seq);
    }

    public boolean isAudio()
    {
        return packet.isAudio();
    }

    public boolean isVideo()
    {
        return packet.isVideo();
    }

    public ByteBuffer getDataBuffer()
    {
        return packet.getDataBuffer();
    }

    public byte[] getData()
    {
        return packet.getData();
    }

    public int getFirstByte()
    {
        return packet.getFirstByte();
    }

    public int getSecondByte()
    {
        return packet.getSecondByte();
    }

    public int addDataEx(byte[] data,int read,int toRead,int src)
    {
        return packet.addDataEx(data, read, toRead, src);
    }
    
    public String toString()
    {
    	// Passes size, type, src, seq, absolute timecode, timecode and utcTime, in that order, to
    	// a looked-up format string.
    	return String.format(FileChunk.equals(646/151,""), packet.getSize(),packet.getType(),packet.getSrc(),packet.getSeq(),packet.getAbsTimecode(),packet.getTimecode(),utcTime);
    }

}
