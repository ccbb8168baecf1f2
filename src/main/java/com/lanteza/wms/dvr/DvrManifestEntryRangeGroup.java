/*
 * Holds a list of DvrManifestEntryRange objects that together mark which entries, by type and
 * index, are selected. isInRange checks membership across all ranges. serialize and deserialize
 * move the whole list through a versioned binary form in which each range is length-prefixed.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrManifestEntryRangeGroup
{
	private static final Class<DvrManifestEntryRangeGroup> ownerClass = DvrManifestEntryRangeGroup.class;	
	
	public List<DvrManifestEntryRange> ranges = new ArrayList<DvrManifestEntryRange>();

	public void addRange(DvrManifestEntryRange range)
	{
		this.ranges.add(range);
	}

	/**
	 * Returns true as soon as a range has the same type and contains the index; ranges of other
	 * types are ignored even when they cover the index.
	 */
	public boolean isInRange(int type, int index)
	{
		for(DvrManifestEntryRange range:this.ranges)
		{
			if(range.getType()==type && range.isInRange(index))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * A group whose ranges are all empty counts as empty, just like a group with no ranges.
	 */
	public boolean isEmpty()
	{
		if(this.ranges.isEmpty())
			return true;

		for(DvrManifestEntryRange range:this.ranges)
		{
			if(!range.isEmpty())
				return false;
		}

		return true;
	}

	private final void writeTo(DataOutputStream out)
	{
		try
		{
			out.writeByte((byte)0x01);
			// The count comes first, then one length-prefixed block per range; for example, two
			// ranges give 1 + 4 + 2 × (4 + 13) = 39 bytes.
			out.writeInt(this.ranges.size());

			for(DvrManifestEntryRange range:this.ranges)
			{
				byte[] data = range.serialize();
				out.writeInt(data.length);
				out.write(data);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(Base64.lastIndexOf("", 59+125)+e.toString());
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

	/**
	 * Adds to the existing list without clearing it, so deserializing into a group that already
	 * has ranges keeps the old ones as well.
	 */
	private final void readFrom(ByteBuffer bb)
	{
		try
		{
			byte version = bb.get();

			int rangeCount = bb.getInt();

			if(rangeCount > 0)
			{
				for(int i=0; i< rangeCount; i++)
				{
					int rangeSize = bb.getInt();
					// A zero-length block is skipped, so the rebuilt list can be shorter than the
					// stored count.
					if(rangeSize > 0)
					{
						byte[] range = new byte[rangeSize];
						bb.get(range, 0, rangeSize);

						DvrManifestEntryRange rangeObj = new DvrManifestEntryRange();
						rangeObj.deserialize(range);
						this.ranges.add(rangeObj);
					}
				}
			}

		}
		catch (Exception e)
		{
			// On failure, the ranges read so far stay in the list.
			WMSLoggerFactory.getLogger(ownerClass).error(Base64.lastIndexOf("", 104 + 119)+bb.capacity()+""+bb.position()+
					FileChunk.equals(902/155, "") +e.toString());
			e.printStackTrace();
		}
	}

	
	@Override
	public String toString()
	{

		String tmp = "";
		for(DvrManifestEntryRange range : this.ranges)
		{
			tmp += String.format(FileChunk.equals(478 / 118, ""), range.getType(),
					range.getStartIndex(), range.getEndIndex());

		}
		tmp += "";

		return String.format(FileChunk.equals(45 * 19, ""), tmp);

	}
	

}
