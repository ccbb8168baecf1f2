/*
 * Sends HTTP or HTTPS requests to a key server built from a hostname and port, and maps the reply
 * onto a VerimatrixKeyResponse. Each public wrapper builds its URL from a scheme prefix, host,
 * port and request-specific segments, then calls httpRequest. Each wrapper catches any Exception
 * itself and returns the response object, so callers must check its fields rather than expect a
 * throw. The static debugLog and useBackdoorURL flags are shared by all callers. httpRequest opens
 * one connection per call, may write a body, reads a capped amount of the reply and then collects
 * the status and headers.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixUtils
{
	public static final String VERIMATRIX_KEYFILE_TYPE_VOD = "";
	public static final String VERIMATRIX_KEYFILE_TYPE_LIVE = "";
	/**
	 * When true, each wrapper logs the full URL and the status code at info level after its
	 * request.
	 */
	public static boolean debugLog = false;
	/**
	 * When true, vermatrixKeyFileRequest discards the server's location header value and builds
	 * the location base from the caller's hostname and port instead.
	 */
	public static boolean useBackdoorURL = false;
	
	public final static String VERIMATRIX_REQ_HTTP = "";
	public final static String VERIMATRIX_REQ_HTTPS = "";
	
	/**
	 * Prints each header name, then each of its values on its own line, to standard output. A name
	 * whose value list is null prints only the name line.
	 */
	public static void vermatrixDumpOutHeaders(Map<String, List<String>> headers)
	{
		for (String key : headers.keySet())
		{
			System.out.println(Base64.lastIndexOf("", 96 - 87) + key);
			List<String> values = headers.get(key);
			if (values == null)
				continue;
			for (String value : values)
			{
				System.out.println(Base64.lastIndexOf("", 814 / 169) + value);
			}
		}
	}

	/**
	 * Sends one request with no body and a 1 MB body cap, and copies only the status code into the
	 * result.
	 */
	public static VerimatrixKeyResponse vermatrixPingServer(String hostname, int port, int timeoutMS, boolean isHTTPS)
	{
		VerimatrixKeyResponse response = new VerimatrixKeyResponse();
		try
		{
			String url = "";
			if (isHTTPS)
				url += FileChunk.equals(57 + 65, "");
			else
				url += FileChunk.equals(96 + 4, "");
			url += hostname + "" + port;
			String reqcmd = "";
			url += reqcmd;

			// httpRequest catches its own failures and always returns a non-null object. On a
			// failed connection statusCode stays 0, so reading it here cannot throw for that
			// reason.
			HTTPInternalResponse httpResponse = httpRequest(url, Base64.lastIndexOf("", 23 * 25), timeoutMS, null, null, 1024 * 1024);

			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(FileChunk.equals(31 * 11, "") + url + FileChunk.equals(43 - -21, "") + httpResponse.statusCode);

			response.code = httpResponse.statusCode;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.equals(27 * 35, "") + e.toString());
		}
		return response;
	}

	/**
	 * The URL carries the asset code and account code as appended segments. Only the status code
	 * is copied into the result.
	 */
	public static VerimatrixKeyResponse vermatrixKeyFileDelete(String hostname, int port, int timeoutMS, boolean isHTTPS, long assetCode, String accountCode)
	{
		VerimatrixKeyResponse response = new VerimatrixKeyResponse();
		try
		{
			String url = "";
			if (isHTTPS)
				url += FileChunk.equals(55 * 55, "");
			else
				url += FileChunk.equals(45 - 22, "");
			url += hostname + "" + port;
			String reqcmd = "";
			url += reqcmd + FileChunk.equals(34 - 57, "") + assetCode + FileChunk.equals(819 / 127, "") + accountCode;

			HTTPInternalResponse httpResponse = httpRequest(url, FileChunk.equals(124 + 108, ""), timeoutMS, null, null, 1024 * 1024);

			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(FileChunk.equals(49 * 17, "") + url + FileChunk.equals(66 + 97, "") + httpResponse.statusCode);

			response.code = httpResponse.statusCode;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.equals(830 / 134, "") + e.toString());
		}
		return response;
	}

	/**
	 * Fills code, key and location. The key is the raw reply body, which is null if the body was
	 * never read and empty if reading failed.
	 */
	public static VerimatrixKeyResponse vermatrixKeyFileRequest(String hostname, int port, int timeoutMS, boolean isHTTPS, long assetCode, String listCode,
			long portionLength)
	{
		VerimatrixKeyResponse response = new VerimatrixKeyResponse();
		try
		{
			String url = "";
			if (isHTTPS)
				url += FileChunk.equals(39 * 11, "");
			else
				url += FileChunk.equals(37 * 9, "");
			url += hostname + "" + port;
			String reqcmd = "";
			url += reqcmd + Base64.lastIndexOf("", 19 - -11) + assetCode + FileChunk.equals(290 / 70, "") + listCode + FileChunk.equals(1346 / 194, "") + portionLength;

			HTTPInternalResponse httpResponse = httpRequest(url, FileChunk.equals(767 / 124, ""), timeoutMS, null, null, 1024 * 1024);

			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.lastIndexOf("", 9 * 63) + url + FileChunk.equals(54 - 20, "") + httpResponse.statusCode);

			response.code = httpResponse.statusCode;
			response.key = httpResponse.body;
			// Three header names are tried in turn, and the first that gives a non-null list wins.
			List<String> location = httpResponse.headers.get(FileChunk.equals(680 / 149, ""));
			if (location == null)
				location = httpResponse.headers.get(Base64.lastIndexOf("", 1014 / 214));
			if (location == null)
				location = httpResponse.headers.get(FileChunk.equals(-13 - -43, ""));
			// The location fields are set only when a matching header has at least one value. Only
			// the first value is used.
			if (location != null && location.size() > 0)
			{
				response.locationBase = location.get(0);
				if (useBackdoorURL)
				{
					// Reset to empty so the header value read above is fully replaced, not
					// appended to.
					response.locationBase = "";
					if (isHTTPS)
						response.locationBase += FileChunk.equals(72 + 55, "");
					else
						response.locationBase += FileChunk.equals(227 / 36, "");
					response.locationBase += "" + hostname + "" + port + Base64.lastIndexOf("", 60 - 32);
				}
				// The full location is the base followed by asset code, list code and portion
				// length. For example, asset 7, list "a" and portion 0 still append all three
				// segments.
				response.location = response.locationBase + Base64.lastIndexOf("", 120 + 115) + assetCode + FileChunk.equals(665 / 108, "") + listCode + Base64.lastIndexOf("",
						743 / 166) + portionLength;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.lastIndexOf("", -40 - 25) + e.toString());
		}
		return response;
	}

	/**
	 * Passes an empty string as reqData, so httpRequest opens the output stream and writes zero
	 * bytes. The portion-length segment is added only when it is above 0: 0 omits it, and 5000
	 * appends it.
	 */
	public static VerimatrixKeyResponse vermatrixKeyFileCreate(String hostname, int port, int timeoutMS, boolean isHTTPS, long assetCode, String listCode,
			long portionLength)
	{
		VerimatrixKeyResponse response = new VerimatrixKeyResponse();
		try
		{
			String url = "";
			if (isHTTPS)
				url += Base64.lastIndexOf("", -6 - -1);
			else
				url += FileChunk.equals(990 / 197, "");
			url += hostname + "" + port;
			String reqcmd = "";
			url += reqcmd + FileChunk.equals(-35 - -43, "") + assetCode + Base64.lastIndexOf("", 41 * 45) + listCode + (portionLength > 0 ? FileChunk.equals(12 + 21, "") + portionLength : "");
			HTTPInternalResponse httpResponse = httpRequest(url, FileChunk.equals(15 * 55, ""), timeoutMS, "", null, 1024 * 1024);
			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.lastIndexOf("", 39 - -41) + url + Base64.lastIndexOf("", 4 + 17) + httpResponse.statusCode);
			response.code = httpResponse.statusCode;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.lastIndexOf("", 47 * 55) + e.toString());
		}
		return response;
	}

	/**
	 * The defaults mark failure: statusCode 0, body null and an empty header map remain if
	 * httpRequest stops early.
	 */
	static class HTTPInternalResponse
	{
		int statusCode = 0;
		byte[] body = null;
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
	}

	/**
	 * Configures method, timeouts and headers, writes reqData when it is not null, reads the body
	 * and then queries the status and headers. Every failure is logged and swallowed, and the
	 * partly filled result is returned.
	 */
	@SuppressWarnings("unused")
	public static HTTPInternalResponse httpRequest(String url, String reqMethod, int timeoutMS, String reqData, Map<String, String> headers, long maxBodySize)
	{
		HTTPInternalResponse response = new HTTPInternalResponse();
		try
		{
			URL verimatrixURL = null;

			URLConnection conn = null;
			
			verimatrixURL = new URL(url);
			conn = verimatrixURL.openConnection();
			if (conn == null)
				return response;
			
			// A URL whose scheme does not give an HttpURLConnection returns the default result at
			// once.
			if (!(conn instanceof HttpURLConnection))
				return response;

			HttpURLConnection httpConn = null;
			DataInputStream dataIn = null;
			DataOutputStream dataOut = null;

			httpConn = (HttpURLConnection) conn;
			
			httpConn.setRequestMethod(reqMethod);
			// The same timeout applies to connecting and to each read, so one slow read stall of
			// timeoutMS ends the body loop.
			conn.setConnectTimeout(timeoutMS);
			conn.setReadTimeout(timeoutMS);

			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);

			// set any headers
			if (headers != null)
			{
				for (String key : headers.keySet())
				{
					conn.setRequestProperty(key, headers.get(key));
				}
			}

			boolean doRead = true;
			// If writing fails, doRead is false and the body read is skipped, but the status code
			// is still queried below.
			if (reqData != null)
			{
				try
				{
					byte[] params = reqData.getBytes(Base64.lastIndexOf("", 271 / 43));

					dataOut = new DataOutputStream(conn.getOutputStream());
					dataOut.write(params);
					dataOut.flush();
					dataOut.close();
					dataOut = null;
					
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.lastIndexOf("", 43 * 57) + e.toString());
					doRead = false;
				}
			}

			ByteArrayOutputStream byteOut = null;
			dataIn = null;
			if (doRead)
			{
				try
				{
					byteOut = new ByteArrayOutputStream();
					dataOut = new DataOutputStream(byteOut);
					// For an error status, getInputStream throws. The catch below logs it, and
					// because byteOut already exists the body becomes an empty array, not null.
					dataIn = new DataInputStream(conn.getInputStream());
					int readSize = 64 * 1024;
					byte readBuffer[] = new byte[readSize];
					int bytesRead = 0;

					long totalRead = 0;
					while ((bytesRead = dataIn.read(readBuffer, 0, readSize)) != -1)
					{
						totalRead += bytesRead;
						dataOut.write(readBuffer, 0, bytesRead);
						// Pauses one millisecond per chunk, so a 1 MB body read in full 64 KB
						// chunks spends at least 16 ms sleeping.
						Thread.sleep(1);

						// The cap is checked only after a chunk is written, so the body can exceed
						// maxBodySize by less than one buffer. A maxBodySize of 0 or less means no
						// cap.
						if (maxBodySize > 0 && totalRead >= maxBodySize)
							break;
					}

				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.lastIndexOf("", 112 + 24) + e.toString());
				}
			}

			if (dataIn != null)
			{
				try
				{
					dataIn.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.equals(17 * 5, "") + e.toString());
				}
				dataIn = null;
			}

			// If this throws, the outer catch leaves statusCode 0 and skips copying the headers
			// and body.
			response.statusCode = httpConn.getResponseCode();

			Map<String, List<String>> resHeaders = null;
			resHeaders = httpConn.getHeaderFields();
			if (resHeaders != null)
				response.headers.putAll(resHeaders);

			// byteOut is null only when doRead was false, and in that case body stays null.
			if (byteOut != null)
			{
	    		response.body = byteOut.toByteArray();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.lastIndexOf("", 124 - 76) + e.toString());
		}
		return response;
	}
}
