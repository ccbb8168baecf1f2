package com.lanteza.wms.mediareader.h264.atom;

import java.util.HashMap;
import java.util.Map;

/**
 * The udta atom (user data): name, payload type and the raw hint info entries.
 */
public class QTAtomudta extends QTAtom
{
	String name = null;
	int paytType = 0;
	String paytStr = null;
	Map<String, byte[]> hinfData = new HashMap<String, byte[]>();

	public QTAtomudta(QTAtom src)
	{
		super(src);
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setPaytType(int paytType)
	{
		this.paytType = paytType;
	}

	public void setPaytStr(String paytStr)
	{
		this.paytStr = paytStr;
	}

	public void addHinfData(String type, byte[] data)
	{
		hinfData.put(type, data);
	}
}
