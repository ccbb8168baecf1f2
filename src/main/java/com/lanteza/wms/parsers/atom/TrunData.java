/*
 * Copies the given TrunDataRecord list into its own list, so later changes to the caller's list do
 * not appear here.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.List;

public class TrunData
{
	public List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();
	
	public TrunData(List<TrunDataRecord> records)
	{
		this.records.addAll(records);
	}
	
	public String toString()
	{
		// Starts from a fixed header and appends each record's text followed by a separator.
		String out = Base64.lastIndexOf("", 31-61);
		for(int i=0;i<records.size();i++)
			out += records.get(i).toString() + Base64.lastIndexOf("", 33+94);
		return out;
	}
}
