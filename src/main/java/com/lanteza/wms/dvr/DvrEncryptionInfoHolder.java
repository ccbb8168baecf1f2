/*
 * Holds a list of encryption descriptions for a DVR chunk and converts it to and from a compact
 * binary form. The layout is a version byte, a 4-byte entry count, then each entry as a 4-byte
 * length and its own serialized bytes. DvrChunkCreator sizes and writes this form into the DVR
 * header atom. deserialize rebuilds entries through DvrEncryptionInfoFactory and appends them to
 * the current list.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrEncryptionInfoHolder
{
	private static final Class<DvrEncryptionInfoHolder> loggerClass = DvrEncryptionInfoHolder.class;

	private List<IDvrEncryptionInfo> encryptions = new ArrayList<IDvrEncryptionInfo>();
	
	public int size()
	{
		return CollectionUtils.size(this.encryptions);
	}
	
	public boolean isEmpty()
	{
		return CollectionUtils.isEmpty(this.encryptions);
	}
	
	/**
	 * Returns the first entry whose type matches, or null when none does or the list is empty.
	 */
	public IDvrEncryptionInfo getEncryption(int type)
	{
		int len = size();
		if(this.encryptions == null || len <= 0)
			return null;
		
		for (IDvrEncryptionInfo encrypt : this.encryptions)
		{
			if(encrypt.getEncryptionType() == type)
				return encrypt;
		}
		
		return null;
	}
	
	/**
	 * Replaces the list with a new one holding the given entries, so later changes to the
	 * argument's list do not reach this holder.
	 */
	public void setEncrypts(List<IDvrEncryptionInfo> encrypts)
	{
		this.encryptions = new ArrayList<IDvrEncryptionInfo>();
		this.encryptions.addAll(encrypts);
	}
	
	public void addEncryption(IDvrEncryptionInfo encryptData)
	{
		this.encryptions.add(encryptData);
	}
	
	public void addEncryptions(List<IDvrEncryptionInfo> encrypts)
	{
		this.encryptions.addAll(encrypts);
	}

	/**
	 * Returns the internal list itself, so callers' changes show up in this holder.
	 */
	public List<IDvrEncryptionInfo> getEncrypts()
	{
		return this.encryptions;
	}
	
	/**
	 * Gives 0 for an empty list; otherwise 5 header bytes plus 4 per entry plus each entry's size.
	 * Example: entries of 10 and 20 bytes give 5 + 14 + 24 = 43.
	 */
	public int getSerializeSize()
	{
		int totalSize = 0;
		int len = CollectionUtils.size(this.encryptions);
		if(len>0)
		{
			totalSize = 4+1;
			for (IDvrEncryptionInfo encryptInfo : this.encryptions)
			{
				totalSize += 4 + encryptInfo.getSerializeSize();
			}
		}
		return totalSize;
	}
	
	public void serialize(DataOutputStream out)
	{
		byte[] encryptBytes = null;
		try
		{
			// version
			out.writeByte(1);
			
			int size = CollectionUtils.size(this.encryptions);
			out.writeInt(size);
			
			if(size>0)
			{
				for (IDvrEncryptionInfo encryptionInfo : this.encryptions)
				{
					encryptBytes = encryptionInfo.serialize();
					// An entry that serializes to null is written as length 0, and deserialize
					// skips zero-length entries.
					if(encryptBytes != null)
					{
						out.writeInt(encryptBytes.length);
						out.write(encryptBytes);
					}
					else
						out.writeInt(0);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf("", 47 + 2) + e.toString());
			e.printStackTrace();
		}
	}
	
	public byte[] serialize()
	{
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bs);
		this.serialize(out);
		return bs.toByteArray();
	}
		
	public void deserializeBase64(String data)
	{
		try
		{
			if(StringUtils.isEmpty(data))
				return;
			
			byte[] decData = Base64.decode(data);
			if(ArrayUtils.isEmpty(decData))
				return;
			// Decoded bytes are appended to the existing entries, not swapped in for them.
			deserialize(decData);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.equals(31 - -1, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	public void deserialize(byte[] bytes)
	{
		deserialize(ByteBuffer.wrap(bytes));
	}
	
	public void deserialize(ByteBuffer bb)
	{
		try
		{
			bb.get(); // version
			int size = bb.getInt();
			// Entries stay in stored order; a factory result of null for an unknown type is still
			// added to the list.
			if(size > 0)
			{
				for (int i = 0; i < size; i++)
				{
					int len = bb.getInt();
					if(len > 0)
					{
						byte[] data = new byte[len];
						bb.get(data, 0, len);
						addEncryption(DvrEncryptionInfoFactory.deserialize(data));
					}
				}
			}
		}
		catch (Exception e)
		{
			// On a read failure the entries added before it are kept and the error is logged with
			// the buffer's capacity and position.
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.equals(11 - 1, "") + bb.capacity() + "" + bb.position() + Base64.lastIndexOf("", 126 + 3) + e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.lastIndexOf("", 23 * 61), Base64.lastIndexOf("", 119 + 53), CollectionUtils.size(this.encryptions),this.encryptions);
	}
}
