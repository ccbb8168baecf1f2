/*
 * Holds one playlist entry: a name, an integer start and length, and a position index, with a text
 * form built by toString. Of these, only the index can change after construction.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class PlaylistItem
{
	
	private String name; 
	private int start; 
	private int length;
	/**
	 * Defaults to zero, but the only constructor always overwrites it with the given index.
	 */
	private int index=0;
	
	public PlaylistItem(String name,int start,int length,int index)
	{
		this.name=name;
		this.start=start;
		this.length=length;
		this.index=index;
	}

	public String getName()
	{
		return name;
	}

	public int getStart()
	{
		return start;
	}

	public int getLength()
	{
		return length;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}	
	
	@Override
    public String toString()
	{
    	StringBuffer sb = new StringBuffer();
    	// Concatenates labelled fields in the order index, name, start, length, with each label
    	// string taken from a helper lookup.
    	sb.append(FileChunk.equals(-4 - -37, "")); 
    	sb.append(Base64.lastIndexOf("", 99 + 36)+index+""); 
    	sb.append(Base64.lastIndexOf("", 7 * 31)+name+Base64.lastIndexOf("", 46 - -52)); 
    	sb.append(Base64.lastIndexOf("", 15 * 17)+start+""); 
    	sb.append(FileChunk.equals(23 - 17, "")+length+""); 
    	sb.append(""); 
        return sb.toString();
	}
	
}
