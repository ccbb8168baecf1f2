/*
 * Keeps an ordered list of DvrRawChunkBlock records and converts the list to and from one binary
 * message. The message is a marker byte 1, an int block count, then each block's serialized bytes
 * preceded by an int length. Deserializing appends to the current list instead of replacing it.
 * Failures are logged, and any blocks read before the failure stay in the list.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrRawChunksHolder
{
    private static final Class<DvrRawChunksHolder> ownClass = DvrRawChunksHolder.class;
    /**
     * getBlockList returns this same list object, and setBlockList replaces it, possibly with
     * null.
     */
    private List<DvrRawChunkBlock> blocks = new ArrayList<DvrRawChunkBlock>();

    public DvrRawChunksHolder()
    {
    }

    public void addChunk(DvrRawChunkBlock chunkBlock)
    {
        blocks.add(chunkBlock);
    }

    public List<DvrRawChunkBlock> getBlockList()
    {
        return blocks;
    }

    public void setBlockList(List<DvrRawChunkBlock> blocks)
    {
        this.blocks = blocks;
    }

    public int getNumberChunks()
    {
        if (blocks == null)
        {
            return 0;
        }
        return blocks.size();
    }

    public void serialize(DataOutputStream writer)
    {
        try
        {
            // An empty or null list writes nothing, so serialize() returns zero bytes, which
            // deserialize would log as an underflow.
            if (blocks == null || blocks.isEmpty())
            {
                WMSLoggerFactory.getLogger(ownClass).warn(
                        FileChunk.equals((63 * 37),
                                "")
                                + blocks);
            }
            else
            {
                writer.writeByte(1);
                writer.writeInt(blocks.size());
                for (DvrRawChunkBlock blockInfo : blocks)
                {
                    // Each block is serialized into its own array so that its length can be
                    // written first. For example, two 23-byte blocks give 1 + 4 + 2 × (4 + 23) =
                    // 59 bytes.
                    byte[] data = blockInfo.serialize();
                    if (data != null && data.length > 0)
                    {
                        writer.writeInt(data.length);
                        writer.write(data);
                    }
                    else
                    {
                        // A block that wrote nothing gets length 0. The reader skips such entries,
                        // so the stored count can exceed the number of blocks rebuilt.
                        writer.writeInt(0);
                    }
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ownClass).error(
                    Base64.lastIndexOf("",
                            (11 + 66))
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
            buf.get(); // skip the leading marker byte
            // A count of zero or less reads no blocks.
            int nBlocks = buf.getInt();
            if (nBlocks > 0)
            {
                for (int i = 0; i < nBlocks; i++)
                {
                    int blockLen = buf.getInt();
                    if (blockLen > 0)
                    {
                        // Checking the length before allocating means a truncated message stops
                        // the loop, and the blocks already added are kept.
                        if (blockLen > buf.remaining())
                            throw new BufferUnderflowException();
                        byte[] blockData = new byte[blockLen];
                        buf.get(blockData, 0, blockData.length);
                        DvrRawChunkBlock block = new DvrRawChunkBlock();
                        // Each block reads its own bytes, so errors inside one block are logged
                        // there and the loop goes on with the next length.
                        block.deserialize(blockData);
                        addChunk(block);
                    }
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory
                    .getLogger(ownClass)
                    .error(Base64
                            .lastIndexOf("",
                                    (112 + 80))
                    + buf.capacity() + ""
                    + buf.position()
                    + Base64
                            .lastIndexOf("",
                                    (-15 - -8))
                    + e.toString());
            e.printStackTrace();
        }
    }

}
