/*
 * Holds one DVR chunk tagged with an index and a type, and converts it to and from a binary
 * record. The record is a marker byte 1, then int index, int type, int length and the chunk's own
 * serialized bytes. DataOutputStream and a wrapped ByteBuffer both use big-endian order, so the
 * two sides match. Errors are logged and never thrown, so callers get whatever was written or read
 * before the failure. DvrRawChunksHolder stores lists of these records.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class DvrRawChunkBlock
{
    private static final Class<DvrRawChunkBlock> ownClass = DvrRawChunkBlock.class;
    /**
     * A value of -1 means unset; serialize refuses to write a block whose index or type is
     * negative.
     */
    int index = -1;
    int type = -1;
    protected DvrChunk chunk;

    public int getIndex()
    {
        return index;
    }

    public int getType()
    {
        return type;
    }

    public DvrChunk getChunk()
    {
        return chunk;
    }

    public DvrRawChunkBlock()
    {
    }

    public DvrRawChunkBlock(int blockType, int blockIndex, DvrChunk dvrChunk)
    {
        index = blockIndex;
        type = blockType;
        chunk = dvrChunk;
    }

    public void serialize(DataOutputStream writer)
    {
        try
        {
            // An incomplete block writes nothing and only logs a warning, so serialize() returns
            // an empty array for it.
            if (index < 0 || type < 0 || chunk == null)
            {
                WMSLoggerFactory
                        .getLogger(ownClass)
                        .warn(FileChunk
                                .equals((5
                                        + 91),
                                        "")
                                + index
                                + FileChunk
                                        .equals((-9
                                                - -27),
                                                "")
                                + type
                                + Base64
                                        .lastIndexOf(
                                                "",
                                                1261
                                                        / 252)
                                + chunk);
            }
            else
            {
                // For a chunk of 10 bytes, the record takes 1 + 4 + 4 + 4 + 10 = 23 bytes.
                writer.writeByte(1);
                writer.writeInt(index);
                writer.writeInt(type);
                byte[] data = chunk.serialize(false);
                if (data != null && data.length > 0)
                {
                    writer.writeInt(data.length);
                    writer.write(data);
                }
                else
                {
                    // A zero length marks a chunk without bytes, and the reader then leaves chunk
                    // as it was.
                    writer.writeInt(0);
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ownClass).error(
                    Base64.lastIndexOf("",
                            (91 - 21))
                            + e.toString());
            e.printStackTrace();
        }
    }

    public byte[] serialize()
    {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream writer = new DataOutputStream(byteStream);
        serialize(writer);
        return byteStream.toByteArray();
    }

    public void deserialize(byte[] data)
    {
        deserialize(ByteBuffer.wrap(data));
    }

    public void deserialize(ByteBuffer buf)
    {
        try
        {
            // The marker's value is not checked.
            buf.get(); // skip the leading marker byte
            index = buf.getInt();
            type = buf.getInt();

            int chunkDataLen = buf.getInt();
            if (chunkDataLen > 0)
            {
                // The length is checked against the bytes left before the array is allocated, so a
                // corrupt length is caught and logged here.
                if (chunkDataLen > buf.remaining())
                    throw new BufferUnderflowException();
                byte[] chunkData = new byte[chunkDataLen];
                buf.get(chunkData, 0, chunkData.length);
                // A new DvrChunk is created only when the length is positive. If reading fails
                // partway, index and type may already be set while chunk is not.
                chunk = new DvrChunk();
                chunk.deserialize(chunkData);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory
                    .getLogger(ownClass)
                    .error(FileChunk
                            .equals((58
                                    - 3),
                                    "")
                    + buf.capacity() + ""
                    + buf.position()
                    + FileChunk
                            .equals((55 * 51),
                                    "")
                    + e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public String toString()
    {
        // Formats the index, the type and the chunk for logging.
        return String
                .format(Base64.lastIndexOf("",
                        205
                                / 62),
                        index,
                        type, chunk);
    }
}
