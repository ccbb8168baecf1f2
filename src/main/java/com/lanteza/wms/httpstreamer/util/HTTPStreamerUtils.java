/*
 * Static helpers for HTTP streaming. They map session type and protocol codes to names, turn a key
 * string into bytes from hex or Base64, and read a key file into a map with lowercased names. They
 * also pick the first streamer adapter of a host port that accepts a URL path, and URL-decode or
 * URL-encode strings. The decoding, file and URL helpers catch exceptions, log them and return
 * their partial or unchanged result.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerUtils
{
	public static final String KEYFILEEXTENSION = "";

	public static String httpSessionTypeToName(int sessionType)
	{
		// Starts from a default name, so any code the switch does not match, SESSIONTYPE_UNKNOWN
		// included, returns it.
		String res = Base64.lastIndexOf("", -26 - -36);
		switch (sessionType)
		{
			case IHTTPStreamerSession.SESSIONTYPE_LIVE:
				res = FileChunk.equals(5 * 15, "");
				break;
			case IHTTPStreamerSession.SESSIONTYPE_LIVEDVR:
				res = FileChunk.equals(89 - 68, "");
				break;
			case IHTTPStreamerSession.SESSIONTYPE_VOD:
				res = Base64.lastIndexOf("", 45 * 57);
				break;
		}
		return res;
	}

	public static String httpSessionProtocolToName(int sessionProtocol)
	{
		// SESSIONPROTOCOL_UNKNOWN (-1) and any value outside 0 to 4 fall through to the default
		// name set here.
		String res = FileChunk.equals(4 + 109, "");
		switch (sessionProtocol)
		{
			case IHTTPStreamerSession.SESSIONPROTOCOL_CUPERTINOSTREAMING:
				res = FileChunk.equals(61 - 16, "");
				break;
			case IHTTPStreamerSession.SESSIONPROTOCOL_SANJOSESTREAMING:
				res = Base64.lastIndexOf("", 80 - 26);
				break;
			case IHTTPStreamerSession.SESSIONPROTOCOL_SMOOTHSTREAMING:
				res = FileChunk.equals(39 * 33, "");
				break;
			case IHTTPStreamerSession.SESSIONPROTOCOL_DVRCHUNKSTREAMING:
				res = FileChunk.equals(-41 - 5, "");
				break;
			case IHTTPStreamerSession.SESSIONPROTOCOL_WEBMSTREAMING:
				res = Base64.lastIndexOf("", 2 + 86);
				break;

		}
		return res;
	}

	public static byte[] keyFileStrToBytes(String keyStr)
	{
		// Returns null for a null, blank or undecodable key. The key is trimmed first, so one made
		// only of spaces counts as blank.
		byte[] res = null;
		if (keyStr != null)
		{
			String line = keyStr;
			line = line.trim();
			if (line.length() > 0)
			{
				try
				{
					// The recognised prefix selects hex decoding of everything after the first two
					// characters; any other text is decoded as Base64.
					if (line.startsWith(FileChunk.equals(11 * 33, "")))
						res = BufferUtils.decodeHexString(line.substring(2));
					else
						res = Base64.decode(line);
				}
				catch (Exception e)
				{
					// the key itself is not written to the log
					WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.equals(32 - 20, "") + FileChunk.equals(354 / 69, "") + e.toString());
				}
			}
		}

		return res;
	}

	public static Map<String, String> parseEncryptionKeyFile(File keyFile)
	{
		// Returns an empty map for a file that cannot be opened, and the entries read so far if
		// reading fails partway.
		Map<String, String> res = new HashMap<String, String>();

		BufferedReader inReader = null;

		try
		{
			inReader = new BufferedReader(new FileReader(keyFile));

			String line = null;

			while ((line = inReader.readLine()) != null)
			{
				line = line.trim();
				if (line.startsWith(""))
					continue;

				int pos = line.indexOf("");
				if (pos < 0)
					continue;

				// Splits at the first separator: the name is trimmed and lowercased, the value is
				// trimmed with its case kept. A later line with the same lowercased name
				// overwrites the earlier one.
				String key = line.substring(0, pos).trim();
				String keyVal = line.substring(pos + 1).trim();
				
				String key2 = key.toLowerCase();

				res.put(key2, keyVal);
			}

			inReader.close();
			inReader = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.lastIndexOf("", 263 / 40) + e.toString());
		}

		// The normal path nulls the reader after closing it, so this close runs only when an
		// exception left the reader open.
		try
		{
			if (inReader != null)
			{
				inReader.close();
				inReader = null;
			}
		}
		catch (Exception e)
		{
		}

		return res;
	}
		
	public static IHTTPStreamerAdapter pathToAdapter(IVHost vhost, HostPort hostPort, String urlPath)
	{
		IHTTPStreamerAdapter res = null;
		
		if (hostPort != null)
		{	
			List<String> adapterList = hostPort.getHTTPStreamerAdapterIDs();
			if (adapterList != null && vhost != null)
			{
				// Adapters are tried in the host port's ID order and the first that canHandle the
				// path wins, so that order decides between overlapping adapters. IDs the vhost
				// does not resolve are skipped. The result is null if no adapter matches or if
				// hostPort, its list or vhost is null.
				for (String id : adapterList)
				{
					IHTTPStreamerAdapter adapter = vhost.getHTTPStreamerAdapter(id);
					if (adapter != null && adapter.canHandle(urlPath))
					{
						res = adapter;
						break;
					}
				}
			}
		}

		return res;
	}
	
	
	public static String urlDecode(String rawStr)
	{
		// A null rawStr throws inside the try and is returned as null after logging.
		String res = rawStr;

		try
		{
			String queryStr = null;
			
			// Only the text before the split point is URL-decoded. The rest, from that point on,
			// is appended back unchanged so its escapes survive.
			int pos = res.indexOf("");
			if (pos >= 0)
			{
				queryStr = res.substring(pos);
				res = res.substring(0,pos);
			}
			
			// If decoding throws, res already holds only the part before the split, so the query
			// part is dropped rather than rawStr returned.
			res = URLDecoder.decode(res, Base64.lastIndexOf("", 1008 / 180));

			if (queryStr != null)
				res += queryStr;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.equals(43 - 41, "") + rawStr + FileChunk.equals(17 * 25, "") + e.toString());
		}

		return res;
	}

	public static String urlEncode(String rawStr)
	{
		// A null rawStr makes the encoder throw; the error is logged and null is returned.
		String res = rawStr;
		
		try
		{
			res = URLEncoder.encode(rawStr, Base64.lastIndexOf("", 1140 / 178));
			// These replacements run in order on the already-encoded text, so each one works on
			// the previous one's output.
			res = res.replace(Base64.lastIndexOf("", 20 + 54), "").replace(Base64.lastIndexOf("", 15 + 120), "");
			res = res.replace(Base64.lastIndexOf("", 21 * 43), "").replace(FileChunk.equals(31 * 11, ""), "");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.equals(684 / 124, "") + rawStr + FileChunk.equals(103 + 24, "") + e.toString());
		}
		return res;
	}
}
