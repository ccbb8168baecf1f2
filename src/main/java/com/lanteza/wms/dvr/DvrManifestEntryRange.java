/*
 * Describes a run of manifest entry indexes for one entry type, backed by an IndexRange. Its
 * binary form is a fixed 13 bytes: a version byte, then type, start and end as ints.
 * DvrManifestEntryRangeGroup serializes each range this way and rebuilds it through the
 * no-argument constructor and deserialize.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrManifestEntryRange
{
	private static final Class<DvrManifestEntryRange> ownerClass = DvrManifestEntryRange.class;	
	
	/**
	 * -1 marks a range not yet tied to a type.
	 */
	private int type = -1;
	private IndexRange range = new IndexRange();

	DvrManifestEntryRange()
	{
	}
	
	DvrManifestEntryRange(int type)
	{
		// Start and stop of -1 pass the clamp unchanged.
		this(type, -1, -1);
	}

	DvrManifestEntryRange(int type, int startIndex, int stopIndex)
	{
		this.type = type;
		// A reversed pair collapses to a single index; for example, start 7 and stop 3 become 7 to
		// 7.
		if(stopIndex < startIndex)
			stopIndex = startIndex; 
			
		this.range = new IndexRange(startIndex, stopIndex);
	}

	public int getType()
	{
		return this.type;
	}

	public IndexRange getRange()
	{
		return this.range;
	}

	public void setRange(IndexRange range)
	{
		this.range = range;
	}

	public int getStartIndex()
	{
		return range.getStartIndex();
	}
	
	public int getEndIndex()
	{
		return range.getEndIndex();
	}

	public boolean isInRange(int index)
	{
		return range.isInRange(index);
	}

	private final void writeTo(DataOutputStream out)
	{
		try
		{
			out.writeByte((byte)0x01);
			out.writeInt(this.type);
			out.writeInt(this.range.getStartIndex());
			out.writeInt(this.range.getEndIndex());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(Base64.lastIndexOf("", 580/144)+e.toString());
			e.printStackTrace();
		}
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		this.writeTo(dos);
		
		return baos.toByteArray();
	}
	
	public void deserialize(byte[] serialization)
	{
		this.readFrom(ByteBuffer.wrap(serialization));
	}

	private final void readFrom(ByteBuffer bb)
	{
		try
		{
			// The version byte is read only to advance past it; nothing depends on its value.
			byte version = bb.get();
			this.type = bb.getInt();
		
			int startIndex = bb.getInt();
			int stopIndex = bb.getInt();
			// Unlike in the constructor, values read here are not clamped, so a reversed pair is
			// kept as stored.
			this.range = new IndexRange(startIndex, stopIndex);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(Base64.lastIndexOf("", 4 + 107)+bb.capacity()+""+bb.position()+
					Base64.lastIndexOf("", 5 - 36)+e.toString());
			e.printStackTrace();
		}
	}

	public boolean isEmpty()
	{
		return this.range.isEmpty();
	}

	@Override
	public String toString()
	{

		return String.format(FileChunk.equals(122 - 102, ""), FileChunk.equals(29 * 29, ""), this.type,
				this.range.getStartIndex(), this.range.getEndIndex());

	}


}
