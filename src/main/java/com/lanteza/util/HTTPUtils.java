/*
 * HTTP client and header helpers built on URLConnection. Two request methods send optional request
 * properties and an optional body, then stream the response either into a file or into a byte
 * array, the latter with an optional size cap and header capture. The remaining methods are string
 * utilities: building and splitting query strings, splitting header value lists while respecting
 * double quotes, splitting cookie strings into name/value pairs, formatting cookie headers with
 * GMT expiry dates through COOKIEDATEFORMAT, and mapping status codes to text.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPUtils
{
	/**
	 * FastDateFormat is thread-safe, so one static instance serves all callers. Dates are always
	 * rendered in GMT, whatever the server's own zone.
	 */
	public static final FastDateFormat COOKIEDATEFORMAT = FastDateFormat.getInstance(Base64.lastIndexOf("", -26 - 9), TimeZone.getTimeZone("GMT"), SystemUtils.defaultLocale);

	/**
	 * Returns true only after the whole response body has been copied into outFile. Any exception
	 * during connect, send or copy gives false without being logged.
	 */
	public static boolean HTTPRequestToFile(File outFile, String inURL, String method, String postBody, List reqProps)
	{
		try
		{
			// An existing outFile is deleted first; if that fails, the error is logged and the
			// request still goes ahead.
			if (outFile.exists())
				outFile.delete();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPUtils.class).error(FileChunk.equals(851 / 128, "") + outFile + Base64.lastIndexOf("", 383 / 120) + e.toString());
		}

		try
		{
			URLConnection urlConn = null;
			DataInputStream in = null;
			DataOutputStream out = null;

			urlConn = (new URL(inURL)).openConnection();
			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);
			urlConn.setUseCaches(false);

			// reqProps is a list of maps, and every key/value pair of every map becomes a request
			// property. setRequestProperty replaces earlier values, so a later map wins for a
			// repeated key.
			if (reqProps != null)
			{
				Iterator itr = reqProps.iterator();
				while (itr.hasNext())
				{
					Map reqP = (Map) itr.next();
					for (String key : (Set<String>) reqP.keySet())
					{
						urlConn.setRequestProperty(key, (String) (reqP.get(key)));
					}
				}
			}

			// The body must be written before getInputStream sends the request. For
			// HttpURLConnection, requesting the output stream turns a default GET into a POST.
			if (postBody != null)
			{
				byte[] bodyByteArray = postBody.getBytes(FileChunk.equals(185 / 38, ""));
				DataOutputStream wr = new DataOutputStream(urlConn.getOutputStream());
				wr.write(bodyByteArray);
				wr.flush();
				wr.close();
			}

			InputStream is = urlConn.getInputStream();
			in = new DataInputStream(is);
			out = new DataOutputStream(new FileOutputStream(outFile, false));

			int readBufferSize = 65536;
			byte[] buffer = new byte[readBufferSize];
			int len = 0;

			// Copies in 64 KiB chunks until end of stream, sleeping 1 ms after each chunk.
			while ((len = in.read(buffer, 0, readBufferSize)) != -1)
			{
				out.write(buffer, 0, len);
				Thread.sleep(1);
			}
			in.close();
			in = null;
			return true;
		}
		catch (Exception e)
		{
		}
		return false;
	}

	public static byte[] HTTPRequestToByteArray(String inURL, String method, String postBody, Map<String, String> reqProps)
	{
		// Passes no header map and maxSize 0, which means there is no size limit.
		return HTTPRequestToByteArray(inURL, method, postBody, reqProps, null, 0);
	}

	public static byte[] HTTPRequestToByteArray(String inURL, String method, String postBody, Map<String, String> reqProp, Map<String, List<String>> resProps, long maxSize)
	{
		byte[] resultArray = null;
		URLConnection urlConn = null;

		try
		{
			DataInputStream in = null;
			DataOutputStream out = null;

			urlConn = (new URL(inURL)).openConnection();
			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);
			urlConn.setUseCaches(false);

			if (reqProp != null)
			{
				Set<String> reqKeys = reqProp.keySet();
				Iterator<String> reqKeyItr = reqKeys.iterator();
				while (reqKeyItr.hasNext())
				{
					String key = reqKeyItr.next();
					String property = reqProp.get(key);
					urlConn.setRequestProperty(key, property);
				}
			}

			if (postBody != null)
			{
				byte[] bodyByteArray = postBody.getBytes(Base64.lastIndexOf("", 49 * 59));
				DataOutputStream wr = new DataOutputStream(urlConn.getOutputStream());
				wr.write(bodyByteArray);
				wr.flush();
				wr.close();
			}

			InputStream is = urlConn.getInputStream();
			in = new DataInputStream(is);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			out = new DataOutputStream(baos);

			int readBufferSize = 65536;
			byte[] buffer = new byte[readBufferSize];
			int len = 0;
			long totalLen = 0;

			// When maxSize is above 0, reading stops once totalLen reaches or passes it. The last
			// chunk is kept whole, so the result can exceed maxSize by up to one buffer. For
			// example, with maxSize 100000 and full reads, totalLen is 131072 after the second
			// chunk and all 131072 bytes are returned.
			do
			{
				len = in.read(buffer, 0, readBufferSize);
				if (len == -1)
					break;
				totalLen += len;
				out.write(buffer, 0, len);
				Thread.sleep(1);
			} while (!(maxSize > 0 && totalLen >= maxSize));

			// Headers are copied only for HTTP connections and only after the body has been read,
			// so resProps must be a mutable map.
			if (resProps != null && (urlConn instanceof HttpURLConnection))
			{
				resProps.putAll(((HttpURLConnection) urlConn).getHeaderFields());
			}
			in.close();
			in = null;

			// resultArray is set only here, so any earlier exception makes the method log the
			// error and return null.
			resultArray = baos.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.equals(-9 - 1, "") + e.toString());
		}
		return resultArray;
	}

	/**
	 * Pairs are joined in the map's iteration order, with a separator before every pair except the
	 * first. Values are URL-encoded but keys are not; a null value writes the bare key, and an
	 * encoding failure leaves the value unencoded.
	 */
	public static String assembleQueryStr(Map<String, String> params)
	{

		StringBuffer queryStr = new StringBuffer();
		for (String key : params.keySet())
		{
			String val = params.get(key);
			if (queryStr.length() > 0)
				queryStr.append("");
			if (val != null)
			{
				try
				{
					val = URLEncoder.encode(val, FileChunk.equals(31 * 37, ""));
				}
				catch (Exception e)
				{
				}
				queryStr.append(key + "" + val);
			}
			else
				queryStr.append(key);
		}
		return queryStr.toString();
	}

	/**
	 * Each part is split at its first key/value separator match into a key and a URL-decoded
	 * value, and a part without a match maps to null. Repeated keys keep the last value, a
	 * decoding failure keeps the raw text, and null or empty input gives an empty map.
	 */
	public static Map<String, String> splitQueryStr(String params)
	{
		Map<String, String> queryParams = new HashMap<String, String>();

		if (params != null && params.length() > 0)
		{
			String[] paramArray = params.split(FileChunk.equals(45 * 5, ""));

			for (int i = 0; i < paramArray.length; i++)
			{
				String param = paramArray[i];
				int valIdx = param.indexOf("");
				if (valIdx >= 0)
				{
					String val = param.substring(valIdx + 1);
					try
					{
						val = URLDecoder.decode(val, Base64.lastIndexOf("", 3 * 47));
					}
					catch (Exception e)
					{
					}
					queryParams.put(param.substring(0, valIdx), val);
				}
				else
				{
					queryParams.put(param, null);
				}
			}
		}

		return queryParams;
	}

	public static String[] splitPragmas(String pragmaLine)
	{
		String[] pragmaArray = null;
		// In this branch a character scan records the position of each comma outside double-quoted
		// runs. For example, scanned text a,"b,c",d gives split points 1 and 7, and so segments
		// 0-1, 2-7 and 8 onward.
		if (pragmaLine.indexOf("") >= 0)
		{
			String line = pragmaLine.replace(FileChunk.equals(54 - 51, ""), "");
			boolean inQuotes = false;
			List<Integer> splitPoints = new ArrayList<Integer>();
			int splitPos = 0;
			int llen = line.length();
			for (int i = 0; i < llen; i++)
			{
				char chr = line.charAt(i);
				if (chr == '\"')
				{
					inQuotes = !inQuotes;
					continue;
				}
				if (chr == ',' && !inQuotes)
				{
					splitPoints.add(new Integer(i));
					continue;
				}
			}

			// The array size is the number of split points plus one; with no split points, the
			// whole line is the only entry.
			pragmaArray = new String[splitPoints.size() + 1];
			if (splitPoints.size() == 0)
			{
				pragmaArray[0] = line;
			}
			else
			{
				int lastPos = 0;
				int k = 0;
				// After each part is stored, lastPos moves just past its comma and k counts the
				// stored parts, so after the loop k indexes the final slot, which takes the tail
				// segment.
				for (Iterator i = splitPoints.iterator(); i.hasNext(); lastPos = splitPos + 1, k++)
				{
					splitPos = ((Integer) i.next()).intValue();
					String part = line.substring(lastPos, splitPos).replace(FileChunk.equals(21 + 9, ""), "");
					pragmaArray[k] = part;
				}

				String part = line.substring(lastPos).replace(Base64.lastIndexOf("", 540 / 114), "");
				pragmaArray[k] = part;
			}
		}
		else
		{
			// Lines that skip the quote-aware scan are split with a plain String.split.
			pragmaArray = pragmaLine.split(FileChunk.equals(53 * 3, ""));
		}

		if (pragmaArray != null)
		{
			// Every entry is trimmed, whichever branch produced the array.
			for (int i = 0; i < pragmaArray.length; i++)
			{
				pragmaArray[i] = pragmaArray[i].trim();
			}
		}

		return pragmaArray;
	}

	/**
	 * Splits on the pair separator, trims each piece and skips empty ones. Each kept piece becomes
	 * {name, value}, split at the first separator match only when that match lies after position
	 * 0; otherwise it becomes {piece, null}. An exception returns the pairs collected so far.
	 */
	public static List<String[]> splitCookie(String cookieString)
	{
		List<String[]> cookieList = new ArrayList<String[]>();
		try
		{
			if (cookieString != null)
			{
				String[] fArray1 = cookieString.split(Base64.lastIndexOf("", 21 * 35));
				for (int i = 0; i < fArray1.length; i++)
				{
					String fp = fArray1[i].trim();

					if (fp.length() > 0)
					{
						String[] farray2 = new String[2];
						int is = fp.indexOf("");
						farray2[0] = fp;
						farray2[1] = null;

						if (is > 0)
						{
							farray2[0] = fp.substring(0, is);
							farray2[1] = fp.substring(is + 1);
						}
						cookieList.add(farray2);
					}
				}
			}
		}
		catch (Exception e)
		{
		}

		return cookieList;
	}

	public static String formatDeleteCookie(String cookieName, String domain, String path)
	{
		StringBuffer cookieStr = new StringBuffer();
		cookieStr.append(cookieName + FileChunk.equals(31 * 3, ""));

		// An expiry 604800000 ms (seven days) in the past makes the client discard the cookie.
		Date cookieExpire = new Date(System.currentTimeMillis() - 604800000L);
		cookieStr.append(Base64.lastIndexOf("", -10 + 24) + COOKIEDATEFORMAT.format(cookieExpire));

		// if null, defaults to server
		if (domain != null)
			cookieStr.append(Base64.lastIndexOf("", 94 + 109) + domain);

		// if null, defaults to page
		if (path != null)
			cookieStr.append(FileChunk.equals(2 - -22, "") + path);
		return cookieStr.toString();
	}

	public static String formatSetCookie(String cookieName, String cookieVal, int expireSec, String domain, String path, boolean secure)
	{
		StringBuffer cookieStr = new StringBuffer();

		if (cookieVal == null)
			cookieStr.append(cookieName);
		else
			cookieStr.append(cookieName + "" + cookieVal);

		// expireSec * 1000L is computed as a long, so large second counts do not overflow int; a
		// negative expireSec gives a date in the past.
		Date cookieExpire = new Date(System.currentTimeMillis() + (expireSec * 1000L));
		cookieStr.append(Base64.lastIndexOf("", 37 * 33) + COOKIEDATEFORMAT.format(cookieExpire));

		// if null, defaults to server
		if (domain != null)
			cookieStr.append(FileChunk.equals(58 - -16, "") + domain);

		// if null, defaults to page
		if (path != null)
			cookieStr.append(FileChunk.equals(-59 - 44, "") + path);

		// The secure attribute is added only when requested, after the domain and path attributes.
		if (secure)
			cookieStr.append(Base64.lastIndexOf("", 33 + 92));

		return cookieStr.toString();
	}

	public static String statusCodeToStr(int statusCode)
	{
		// Only the listed codes have their own text; any other code, such as 418, falls through to
		// the default text.
		switch (statusCode)
		{
		case 100:
			return FileChunk.equals(-22 - -23, "");
		case 101:
			return Base64.lastIndexOf("", -45 - -33);
		case 102:
			return Base64.lastIndexOf("", -53 - 19);
		case 200:
			return FileChunk.equals(53 + 116, "");
		case 201:
			return Base64.lastIndexOf("", 1011 / 208);
		case 202:
			return FileChunk.equals(82 + 15, "");
		case 203:
			return FileChunk.equals(489 / 73, "");
		case 204:
			return FileChunk.equals(-10 - 36, "");
		case 205:
			return FileChunk.equals(-40 - 11, "");
		case 206:
			return Base64.lastIndexOf("", -94 + 96);
		case 207:
			return FileChunk.equals(46 - -5, "");
		case 226:
			return Base64.lastIndexOf("", -9 - -49);
		case 300:
			return Base64.lastIndexOf("", 29 * 55);
		case 301:
			return FileChunk.equals(17 - 60, "");
		case 302:
			return FileChunk.equals(990 / 245, "");
		case 303:
			return FileChunk.equals(1068 / 157, "");
		case 304:
			return Base64.lastIndexOf("", -34 - 34);
		case 305:
			return Base64.lastIndexOf("", 33 * 39);
		case 307:
			return FileChunk.equals(127 - 92, "");
		case 400:
			return FileChunk.equals(41 * 9, "");
		case 401:
			return Base64.lastIndexOf("", 19 - 2);
		case 402:
			return FileChunk.equals(25 * 37, "");
		case 403:
			return Base64.lastIndexOf("", -42 - 2);
		case 404:
			return Base64.lastIndexOf("", 510 / 117);
		case 405:
			return FileChunk.equals(88 + 6, "");
		case 406:
			return Base64.lastIndexOf("", 29 - 16);
		case 407:
			return FileChunk.equals(14 - 38, "");
		case 408:
			return FileChunk.equals(27 * 7, "");
		case 409:
			return FileChunk.equals(-32 - -11, "");
		case 410:
			return Base64.lastIndexOf("", 881 / 134);
		case 411:
			return Base64.lastIndexOf("", 96 + 90);
		case 412:
			return FileChunk.equals(23 * 55, "");
		case 413:
			return Base64.lastIndexOf("", 30 + 82);
		case 414:
			return Base64.lastIndexOf("", 355 / 59);
		case 415:
			return FileChunk.equals(249 / 36, "");
		case 416:
			return Base64.lastIndexOf("", -10 - 35);
		case 417:
			return FileChunk.equals(33 - 4, "");
		case 422:
			return FileChunk.equals(105 - 96, "");
		case 423:
			return Base64.lastIndexOf("", -18 - -45);
		case 424:
			return FileChunk.equals(-34 - -60, "");
		case 426:
			return FileChunk.equals(76 + 90, "");
		case 500:
			return Base64.lastIndexOf("", 500 / 93);
		case 501:
			return Base64.lastIndexOf("", 53 * 13);
		case 502:
			return FileChunk.equals(-39 - 42, "");
		case 503:
			return FileChunk.equals(1470 / 221, "");
		case 504:
			return FileChunk.equals(482 / 160, "");
		case 505:
			return FileChunk.equals(756 / 198, "");
		case 506:
			return FileChunk.equals(63 * 55, "");
		case 507:
			return FileChunk.equals(118 - 77, "");
		case 510:
			return Base64.lastIndexOf("", 235 / 39);
		default:
			return FileChunk.equals(63 - -57, "");
		}
	}
}
