package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

/**
 * The server's licence data and name. The licence data stays empty while no key has been accepted,
 * and the name stays hidden like the other hidden strings.
 */
public class MediaStreamBase
{
	public static Map<String, Object> sinfo = new HashMap<String, Object>();
	public static String serverName = "";
}
