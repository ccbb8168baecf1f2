/*
 * Runs a remote license check over HTTP and repeats it on a timer. cs compares a supplied byte
 * array with a key built from ModuleConnect.lc and collects a version string, sorted interface
 * byte strings and a serial number. checkLicenseHosts then tries each configured host through
 * checkHost, which does three header-only exchanges on one SubSes and then posts saved and fresh
 * reports from buildReport. Reports that cannot be sent are RC4-encrypted into a state file, at
 * most ten kept, and replayed after the next successful validation. pg later starts one daemon
 * ValidationThread per interval, using lastCheckTime and checkRunning under this object's lock.
 * Several failure paths call System.exit.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.time.FastDateFormat;

public class SubCL
{

	/**
	 * Connect timeout in milliseconds: 2000 << 2 is 8000. sendRequest reads it through gct for
	 * every connection, so sct changes only connections opened afterwards.
	 */
	private int connectTimeout = 2000 << 2;

	/**
	 * These five values are filled in by collectHostInfo during cs. checkHost and
	 * checkLicenseHosts copy the first three into each new SubSes; buildReport writes the two
	 * GUIDs straight from these fields.
	 */
	private String wowzaProVersion = null;
	private String macAddress = null;
	private String serialNumber = null;
	private String serverGuid = null;
	private String sessionGuid = null;

	/**
	 * Stays -1 until cs reaches its successful end. pg starts no recheck while it is -1, so a
	 * failed cs never leads to scheduled rechecks.
	 */
	private long lastCheckTime = -1;
	/**
	 * True from the moment pg starts a ValidationThread until that thread finishes
	 * checkLicenseHosts. It is read and written only under this object's monitor, which keeps at
	 * most one recheck running at a time.
	 */
	private boolean checkRunning = false;

	/**
	 * Sequence number written into every report. It is increased only when buildReport gets to its
	 * last step without an exception, so a report that fails partway repeats the same number next
	 * time.
	 */
	private int reportIndex = 0;
	/**
	 * Recheck interval, one hour by default (1000 * 60 * 60 = 3,600,000 ms). cs may replace it
	 * with a number of hours parsed from the license text.
	 */
	private int checkIntervalMs = 1000 * 60 * 60;

	/**
	 * Proxy settings come from server properties in the constructor. A null proxy makes
	 * sendRequest connect directly. The user and password are sent only when both are non-null.
	 */
	private Proxy proxy = null;
	private String proxyUser = null;
	private String proxyPassword = null;
	
	/**
	 * Holds the running recheck thread. The thread sets it back to null itself once its check is
	 * done.
	 */
	private ValidationThread checkThread = null;

	public SubCL()
	{
		try
		{
			// When no server instance exists, all proxy setup is skipped and the fields keep their
			// defaults. Any exception below is swallowed, so construction never fails, and fields
			// already set stay set.
			IServer server = Server.getInstance();
			if (server != null)
			{
				// The property value is used as the proxy host name. When the property is absent,
				// no Proxy is made, even if a port or credentials are configured.
				String proxyStr = server.getProperties().getPropertyStr(FileChunk.equals(26 - -34, ""), null);
				if (proxyStr != null)
				{
					// Port property with a default of 8080, read only when a proxy host was found.
					int proxyPort = server.getProperties().getPropertyInt(Base64.lastIndexOf("", 563 / 91), 8080);
					proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyStr, proxyPort));
				}

				// The current field values, null at this point, are passed as defaults, so missing
				// properties leave the credentials null and sendRequest skips the proxy
				// authorization header.
				proxyUser = server.getProperties().getPropertyStr(FileChunk.equals(16 - -5, ""), proxyUser);
				proxyPassword = server.getProperties().getPropertyStr(Base64.lastIndexOf("", 103 + 126), proxyPassword);
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Returns the connect timeout that sendRequest applies.
	 */
	public int gct()
	{
		return connectTimeout;
	}

	/**
	 * Sets the connect timeout for connections opened after this call. No range check is made, and
	 * HttpURLConnection rejects negative values when the timeout is applied.
	 */
	public void sct(int connectTimeout)
	{
		this.connectTimeout = connectTimeout;
	}

	/**
	 * Joins the map into one string of key, looked-up joiner and value for each entry, with a
	 * looked-up separator between entries. HashMap iteration order decides the order of pairs, so
	 * it is not fixed. Values are not escaped, and an empty map gives an empty string.
	 */
	private final String buildQuery(Map<String, String> params)
	{
		Iterator<String> keys = params.keySet().iterator();

		StringBuffer out = new StringBuffer();

		while (keys.hasNext())
		{
			String key = keys.next();
			String value = params.get(key);
			// The separator goes only between pairs, so a map with one entry gives a single pair
			// and no separator.
			if (out.length() > 0)
				out.append(FileChunk.equals(33 + 108, ""));

			out.append(key + Base64.lastIndexOf("", 21 - -21) + value + "");
		}

		return out.toString();
	}

	/**
	 * Sends one HTTP request and returns the whole response body, with the response headers copied
	 * into outHeaders when that map is given. Exceptions are not caught here. The handshake and
	 * log methods turn any thrown exception into result code 4.
	 */
	private final byte[] sendRequest(String url, String method, byte[] body, Map<String, String> headers, Map<String, List<String>> outHeaders) throws Exception
	{
		HttpURLConnection uc = null;
		DataInputStream dis = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;

		URL u = new URL(url);

		if (proxy != null)
		{
			uc = (HttpURLConnection) u.openConnection(proxy);

			// Adds an authorization header only when both credentials are set. Its value is a
			// looked-up prefix plus the Base64 encoding of the user and password joined together.
			if (proxyUser != null & proxyPassword != null)
				uc.setRequestProperty(FileChunk.equals(37 - -1, ""), FileChunk.equals(14 + 97, "") + Base64.encodeBytes(new String(proxyUser + "" + proxyPassword).getBytes()));
		}
		else
		{
			uc = (HttpURLConnection) u.openConnection();
		}

		// Only the connect timeout is set, so reading the response can wait as long as the stream
		// allows.
		uc.setConnectTimeout(gct());

		// A null method keeps HttpURLConnection's default. Only sendLogEntry passes an explicit
		// method together with a body.
		if (method != null)
			uc.setRequestMethod(method);

		uc.setDoInput(true);
		uc.setDoOutput(true);
		uc.setUseCaches(false);

		// Sets a fixed request property before the caller's headers.
		uc.setRequestProperty(Base64.lastIndexOf("", 63 * 57), "");

		// The length header is taken from the body array, so it always matches the bytes written
		// below.
		if (body != null)
			uc.setRequestProperty(FileChunk.equals(25 * 35, ""), body.length + "");

		// Caller headers are applied after the fixed ones. setRequestProperty replaces values, so
		// a caller header with the same name wins.
		if (headers != null)
		{
			Iterator<String> keys = headers.keySet().iterator();
			while (keys.hasNext())
			{
				String key = keys.next();
				String value = headers.get(key);
				uc.setRequestProperty(key, value);
			}

		}

		// The output stream is opened only when there is a body, so the handshake calls, which
		// pass null, never write a request body.
		if (body != null)
		{
			OutputStream os = uc.getOutputStream();
			os.write(body);
			os.flush();
		}

		// HttpURLConnection throws from getInputStream on error statuses, so a 4xx or 5xx reply
		// reaches the caller as an exception, which it treats as code 4.
		dis = new DataInputStream(uc.getInputStream());

		baos = new ByteArrayOutputStream();
		dos = new DataOutputStream(baos);

		// Reads in chunks of 64 << 10 = 65,536 bytes until end of stream.
		int bufferSize = 64 << 10;
		byte[] buf = new byte[bufferSize];
		for (int l = 0; (l = dis.read(buf, 0, bufferSize)) != -1;)
		{
			dos.write(buf, 0, l);
			// Pauses one millisecond per chunk, so a 1 MB response read in full chunks takes at
			// least 16 ms more.
			Thread.sleep(1);
		}

		// Headers are copied only after the whole body has been read. The handshake methods use
		// this map through session.processHeaders and ignore the returned body.
		if (outHeaders != null)
			outHeaders.putAll(uc.getHeaderFields());

		dis.close();
		dis = null;

		return baos.toByteArray();
	}

	/**
	 * First exchange: sends a fresh client nonce and reads back the server's answer, nonce and
	 * realm into the session. It returns 0 on success, 4 when the request throws, 5 on a wrong
	 * status, 2 when the answer, nonce or realm is missing or the answer fails session.authorize,
	 * and 1 when anything else throws, such as a missing status value.
	 */
	private final int handshakeNonce(String url, SubSes session)
	{
		int ret = 1;
		try
		{
			// The do/while(false) block lets each failed check break straight to the single return
			// with its code set.
			do
			{
				Map<String, List<String>> outHeaders = new HashMap<String, List<String>>();
				Map<String, String> headers = new HashMap<String, String>();
				Map<String, String> params = new HashMap<String, String>();

				params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
				params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(22)));
				// The one value that changes per call: a nonce generated by the session, which
				// holds it for later steps.
				params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)), session.generateNonce());
				params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)), RTMPRequestAdapter.fN(ModuleConnect.getNS(26)));

				// The query built from params goes out as a request header, not in the URL. The
				// second header carries the session's cookie values.
				headers.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), buildQuery(params));
				headers.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), session.getCookieValues());

				try
				{
					sendRequest(url, null, null, headers, outHeaders);
				}
				catch (Exception e)
				{
					ret = 4;
					break;
				}

				// Turns the raw header lists into the map that the checks below read. The cookie
				// header sent by the next exchange also comes from the session.
				Map<?, ?> responseHeaders = session.processHeaders(outHeaders);

				String status = (String) responseHeaders.get(Base64.lastIndexOf("", 15 * 51));
				// A missing status value makes status null, and equals then throws. The outer
				// catch turns that into code 1, not 5.
				if (!status.equals(Base64.lastIndexOf("", -43 - 39)))
				{
					ret = 5;
					break;
				}

				// Both a missing answer and one rejected by session.authorize give code 2, so the
				// caller cannot tell them apart.
				String authResponse = (String) responseHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)));
				if (authResponse == null)
				{
					ret = 2;
					break;
				}
				else if (!session.authorize(authResponse, RTMPRequestAdapter.fN(ModuleConnect.getNS(26))))
				{
					ret = 2;
					break;
				}

				String serverNonce = (String) responseHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)));
				// The nonce is stored before the null check, so after a failure here the session
				// holds a null nonce.
				session.setServerNonce(serverNonce);
				if (serverNonce == null)
				{
					ret = 2;
					break;
				}

				String serverRealm = (String) responseHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)));
				// The realm is stored the same way. handshakeKey sends its authorization parameter
				// only when both nonce and realm were stored non-null.
				session.setServerRealm(serverRealm);
				if (serverRealm == null)
				{
					ret = 2;
					break;
				}

				ret = 0;
			}
			while (false);
		}
		catch (Exception e)
		{
		}
		return ret;
	}

	/**
	 * Second exchange: sends the session's key material, with an authorization response when the
	 * first exchange left a nonce and realm. From the peer's reply it asks the session to work out
	 * an encryption key. It returns 0 on success, 4 on a request exception, 5 on a wrong status, 6
	 * when the peer key is missing or no key results, and 1 on other exceptions.
	 */
	private final int handshakeKey(String url, SubSes session)
	{
		int ret = 1;
		try
		{
			do
			{

				Map<String, List<String>> outHeaders = new HashMap<String, List<String>>();
				Map<String, String> headers = new HashMap<String, String>();
				Map<String, String> params = new HashMap<String, String>();

				params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
				params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(23)));

				// Both values come from handshakeNonce. If either is null, the authorization
				// parameter is left out and the request is still sent.
				String serverNonce = session.getServerNonce();
				if (serverNonce != null)
				{
					String serverRealm = session.getServerRealm();
					if (serverRealm != null)
						params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)), session.getAuhtorizeResponse(serverNonce, serverRealm));
				}

				// Key material from the session, sent whatever the outcome of the authorization
				// step above.
				params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(17)), session.getDHKey());

				headers.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), buildQuery(params));
				headers.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), session.getCookieValues());

				try
				{
					sendRequest(url, null, null, headers, outHeaders);
				}
				catch (Exception e)
				{
					ret = 4;
					break;
				}

				Map<?, ?> responseHeaders = session.processHeaders(outHeaders);

				String status = (String) responseHeaders.get(FileChunk.equals(7 * 39, ""));
				if (!status.equals(FileChunk.equals(579 / 85, "")))
				{
					ret = 5;
					break;
				}

				// The peer's key comes back in a response header. Without it no encryption key can
				// be worked out, so the result is code 6.
				String peerKey = (String) responseHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(18)));
				if (peerKey == null)
				{
					ret = 6;
					break;
				}

				// This changes session state. Success is judged only by whether getEncKey returns
				// non-null afterwards.
				session.calculateEncryptionKey(peerKey);

				if (session.getEncKey() == null)
				{
					ret = 6;
					break;
				}

				ret = 0;
			}
			while (false);
		}
		catch (Exception e)
		{
		}
		return ret;
	}

	/**
	 * Third exchange: sends the serial number encoded by the session and a value chosen from the
	 * license text, then checks the server's validation answers. It returns 0 on success, 3 when
	 * the main answer is missing or wrong, 7 when the optional second answer is present but wrong,
	 * 5 on a wrong status, 4 on a request exception, and 1 on other exceptions.
	 */
	private final int validateLicense(String url, SubSes session)
	{
		int ret = 1;
		try
		{
			do
			{
				Map<String, List<String>> outHeaders = new HashMap<String, List<String>>();
				Map<String, String> headers = new HashMap<String, String>();
				Map<String, String> params = new HashMap<String, String>();

				params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
				params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(24)));
				// getBytes uses the platform default charset, so the bytes for the same serial can
				// differ between platforms when it has non-ASCII characters.
				byte[] serialNumber = session.getSerialNumber().getBytes();
				params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(20)), session.encodeToStr(serialNumber, 0, serialNumber.length));

				// A default value is set first. The block below may overwrite the same parameter
				// when the license text contains a marker.
				params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(129)));

				try
				{
					// Any failure while reading the license text is ignored, and the default
					// parameter stays.
					String p = (String) MediaStreamBase.sinfo.get("");
					String ret2 = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), p);
					if (ret2.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(127))) >= 0)
						params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(130)));
				}
				catch (Exception e)
				{
				}

				headers.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), buildQuery(params));
				headers.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), session.getCookieValues());

				try
				{
					sendRequest(url, null, null, headers, outHeaders);
				}
				catch (Exception e)
				{
					ret = 4;
					break;
				}

				Map<?, ?> responseHeaders = session.processHeaders(outHeaders);

				String status = (String) responseHeaders.get(FileChunk.equals(49 * 11, ""));
				if (!status.equals(Base64.lastIndexOf("", 63 + 108)))
				{
					ret = 5;
					break;
				}

				String validateResponse = (String) responseHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(21)));
				// Codes 3 and 7 make checkLicenseHosts stop trying further hosts, and make cs log
				// the first notice, not the second.
				if (validateResponse == null)
				{
					ret = 3;
					break;
				}
				else if (!validateResponse.equals(session.getValidateResponse(session.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36)))))
				{
					ret = 3;
					break;
				}

				// The second answer is optional: if it is absent the check passes. If present, it
				// must equal the same expected value that the main answer was checked against.
				String keyResponse = (String) responseHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getN(170)));
				if (keyResponse != null)
				{
					if (!keyResponse.equals(session.getValidateResponse(session.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36)))))
					{
						ret = 7;
						break;
					}
				}

				ret = 0;
			}
			while (false);
		}
		catch (Exception e)
		{
		}
		return ret;
	}

	/**
	 * Builds a newline-separated text of label and value lines: product, version, interface
	 * string, serial, report index, both GUIDs, several system properties, processor count,
	 * entries from sinfo and, when present, the license summary. Any exception stops the build and
	 * returns what has been appended so far, and reportIndex then stays the same.
	 */
	private final StringBuffer buildReport(SubSes session)
	{
		StringBuffer report = new StringBuffer();

		try
		{
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(27)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(35)) + "\n");
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(28)) + "" + session.getWowzaProVersion() + "\n");
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(29)) + "" + session.getMacAddress() + "\n");
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(30)) + "" + session.getSerialNumber() + "\n");

			// The index and both GUIDs come from this object, not from the session passed in.
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(70)) + "" + reportIndex + "\n");
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(87)) + "" + serverGuid + "\n");
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(94)) + "" + sessionGuid + "\n");

			// The result of this lookup is thrown away. The next block reads its own key.
			FileChunk.equals(81 + 114, "");
			String firstProperty = "";
			// Each system property is read in its own try. If reading fails, a fixed fallback
			// replaces it. An absent property returns null and is written as the text null.
			try
			{
				firstProperty = System.getProperty(FileChunk.equals(1329 / 203, ""));
			}
			catch (Exception se)
			{
				firstProperty = Base64.lastIndexOf("", 740 / 213);
			}
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(79)) + "" + firstProperty + "\n");

			Base64.lastIndexOf("", 7 * 39);
			String secondProperty = "";
			try
			{
				secondProperty = System.getProperty(FileChunk.equals(5 * 31, ""));
			}
			catch (Exception se)
			{
				secondProperty = FileChunk.equals(120 + 112, "");
			}
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(80)) + "" + secondProperty + "\n");

			Base64.lastIndexOf("", 49 * 9);
			String thirdProperty = "";
			try
			{
				thirdProperty = System.getProperty(FileChunk.equals(47 * 37, ""));
			}
			catch (Exception se)
			{
				thirdProperty = FileChunk.equals(33 + 86, "");
			}
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(81)) + "" + thirdProperty + "\n");

			Base64.lastIndexOf("", 59 * 47);
			String processorCount = "";
			try
			{
				// The processor count as seen by the JVM, turned into text.
				processorCount = Runtime.getRuntime().availableProcessors() + "";
			}
			catch (Exception se)
			{
				processorCount = FileChunk.equals(25 * 33, "");
			}
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(82)) + "" + processorCount + "\n");

			FileChunk.equals(19 - 40, "");
			String fourthProperty = "";
			try
			{
				fourthProperty = System.getProperty(FileChunk.equals(36 + 33, ""));
			}
			catch (Exception se)
			{
				fourthProperty = Base64.lastIndexOf("", 43 * 47);
			}
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(83)) + "" + fourthProperty + "\n");

			FileChunk.equals(25 * 29, "");
			String fifthProperty = "";
			try
			{
				fifthProperty = System.getProperty(FileChunk.equals(-16 - 3, ""));
			}
			catch (Exception se)
			{
				fifthProperty = Base64.lastIndexOf("", 45 + 51);
			}
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(84)) + "" + fifthProperty + "\n");

			FileChunk.equals(59 - 21, "");
			String sixthProperty = "";
			try
			{
				sixthProperty = System.getProperty(Base64.lastIndexOf("", 1066 / 225));
			}
			catch (Exception se)
			{
				sixthProperty = Base64.lastIndexOf("", 55 * 19);
			}
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(85)) + "" + sixthProperty + "\n");

			FileChunk.equals(-11 - -28, "");
			String seventhProperty = "";
			try
			{
				seventhProperty = System.getProperty(FileChunk.equals(88 - 60, ""));
			}
			catch (Exception se)
			{
				seventhProperty = Base64.lastIndexOf("", 1061 / 175);
			}
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(86)) + "" + seventhProperty + "\n");

			// When this list entry is missing, the loop throws and the report ends before this
			// line. Each item is split with String.split, so the separator is read as a regex, and
			// the first part is kept.
			List<String> entries = (List<String>) MediaStreamBase.sinfo.get(FileChunk.equals(47 * 13, ""));
			String joinedEntries = "";
			for (String item : entries)
			{
				String[] parts = item.split(Base64.lastIndexOf("", -34 - -28));
				// An item made only of separators splits into an empty array and adds nothing.
				if (parts.length >= 1)
				{
					if (joinedEntries.length() > 0)
						joinedEntries += "";
					joinedEntries += parts[0];
				}
			}
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getN(157)) + "" + joinedEntries + "\n");

			// This line appears only when the summary is non-empty. The summary is empty when the
			// license text lacks its marker or when building it fails.
			String licenseSummary = buildLicenseSummary();
			if (licenseSummary.length() > 0)
				report.append(RTMPRequestAdapter.fN(ModuleConnect.getN(158)) + "" + licenseSummary + "\n");

			// The increment comes last, so only a report built without an exception gets a new
			// number for the next one.
			reportIndex++;
		}
		catch (Exception e)
		{
		}
		return report;
	}

	/**
	 * Produces the license summary text, or an empty string when the license text lacks its marker
	 * or any step throws. It counts markers in the text and parses one numeric field. It then
	 * reads and clears counters from server license trackers 1 to 19 except 8, checking a key
	 * after each read, and joins three sections of values and flags.
	 */
	private final String buildLicenseSummary()
	{
		String licenseSummary = "";

		try
		{
			String p = (String) MediaStreamBase.sinfo.get("");
			String ret = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), p);
			if (ret.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(168))) >= 0)
			{
				int firstMatchCount = 0;
				int secondMatchCount = 0;
				int thirdMatchCount = 0;
				int fourthMatchCount = 0;
				int fieldValue = 0;

				// These tests use indexOf > 0, unlike the >= 0 test above, so a marker at position
				// 0 is not counted. The first, second and third counters each add up two markers,
				// and each section flag needs both.
				if (ret.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(134))) > 0)
					firstMatchCount++;
				if (ret.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(140))) > 0)
					firstMatchCount++;

				if (ret.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(136))) > 0)
					secondMatchCount++;
				if (ret.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(142))) > 0)
					secondMatchCount++;

				if (ret.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(138))) > 0)
					thirdMatchCount++;
				if (ret.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(144))) > 0)
					thirdMatchCount++;

				if (ret.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(148))) > 0)
					fourthMatchCount++;

				// The text is split into fields, each field into key and value. Only fields with
				// exactly two parts are looked at; the last matching key wins. A value that is not
				// a number throws, and the whole summary becomes empty.
				String[] licenseFields = ret.split(FileChunk.equals(35 - 46, ""));

				for (int i = 0; i < licenseFields.length; i++)
				{
					String[] keyValue = licenseFields[i].split(FileChunk.equals(954 / 249, ""));
					if (keyValue.length == 2)
					{
						if (keyValue[0].equals(""))
							fieldValue = Integer.parseInt(keyValue[1]);
					}
				}

				Server server = Server.getInstance();
				// Both arrays come from BigInteger.toByteArray. Its leading sign byte, when
				// present, is part of the array and changes the cyclic indexing below.
				byte[] md = ((BigInteger) (MediaStreamBase.sinfo.get(Base64.lastIndexOf("", 17 * 29)))).toByteArray();

				byte[] st = ((BigInteger) (MediaStreamBase.sinfo.get(Base64.lastIndexOf("", -27 - 11)))).toByteArray();

				// expectedLC is lc XOR md, shifted 11 places, XOR st, shifted 6 places, each used
				// cyclically. For example, with a 20-byte md, byte 0 uses md[11] and byte 9 uses
				// md[20 % 20 = 0].
				byte[] licKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, licKey, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					licKey[i] ^= md[(i + 11) % md.length];
					licKey[i] ^= st[(i + 6) % st.length];
				}
				// save this for later
				byte[] expectedLC = licKey;

				// each tracker is read with a key that must still match the expected one afterwards
				Server.LicenseSessionTracker sessionTracker = server.getLicenseTracker(11);

				// Each tracker gets a fresh copy of lc XORed only with md. The check after
				// getAndClear passes only when that call leaves the array equal to expectedLC, so
				// every tracker needs its own copy.
				licKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, licKey, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					licKey[i] ^= md[(i + 11) % md.length];
				}

				// May return null. Each summary section skips a null result. Counts are read once
				// per summary, and getAndClear is called on every listed tracker even when a
				// section ignores it.
				long[] tracker11Counts = sessionTracker.getAndClear(licKey);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					// Any byte that differs is logged with both values, and the process exits with
					// status 1. The remaining trackers are not read.
					if (licKey[i] != expectedLC[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.equals(31 * 7, "") + licKey[i] + "" + expectedLC[i]);
						System.exit(1);
					}
				}

				sessionTracker = server.getLicenseTracker(12);

				licKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, licKey, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					licKey[i] ^= md[(i + 11) % md.length];
				}

				long[] tracker12Counts = sessionTracker.getAndClear(licKey);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (licKey[i] != expectedLC[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 331 / 50) + licKey[i] + "" + expectedLC[i]);
						System.exit(1);
					}
				}

				sessionTracker = server.getLicenseTracker(14);

				licKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, licKey, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					licKey[i] ^= md[(i + 11) % md.length];
				}

				long[] tracker14Counts = sessionTracker.getAndClear(licKey);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (licKey[i] != expectedLC[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 215 / 38) + licKey[i] + "" + expectedLC[i]);
						System.exit(1);
					}
				}

				sessionTracker = server.getLicenseTracker(15);

				licKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, licKey, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					licKey[i] ^= md[(i + 11) % md.length];
				}

				long[] tracker15Counts = sessionTracker.getAndClear(licKey);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (licKey[i] != expectedLC[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.equals(41 * 47, "") + licKey[i] + "" + expectedLC[i]);
						System.exit(1);
					}
				}

				sessionTracker = server.getLicenseTracker(16);

				licKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, licKey, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					licKey[i] ^= md[(i + 11) % md.length];
				}

				long[] tracker16Counts = sessionTracker.getAndClear(licKey);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (licKey[i] != expectedLC[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 504 / 100) + licKey[i] + "" + expectedLC[i]);
						System.exit(1);
					}
				}

				sessionTracker = server.getLicenseTracker(17);

				licKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, licKey, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					licKey[i] ^= md[(i + 11) % md.length];
				}

				long[] tracker17Counts = sessionTracker.getAndClear(licKey);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (licKey[i] != expectedLC[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.equals(4 - 19, "") + licKey[i] + "" + expectedLC[i]);
						System.exit(1);
					}
				}

				sessionTracker = server.getLicenseTracker(18);

				licKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, licKey, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					licKey[i] ^= md[(i + 11) % md.length];
				}

				long[] tracker18Counts = sessionTracker.getAndClear(licKey);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (licKey[i] != expectedLC[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.equals(1174 / 227, "") + licKey[i] + "" + expectedLC[i]);
						System.exit(1);
					}
				}

				sessionTracker = server.getLicenseTracker(19);

				licKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, licKey, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					licKey[i] ^= md[(i + 11) % md.length];
				}

				long[] tracker19Counts = sessionTracker.getAndClear(licKey);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (licKey[i] != expectedLC[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.equals(50 + 53, "") + licKey[i] + "" + expectedLC[i]);
						System.exit(1);
					}
				}

				sessionTracker = server.getLicenseTracker(13);

				licKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, licKey, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					licKey[i] ^= md[(i + 11) % md.length];
				}

				long[] tracker13Counts = sessionTracker.getAndClear(licKey);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (licKey[i] != expectedLC[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.equals(98 - 34, "") + licKey[i] + "" + expectedLC[i]);
						System.exit(1);
					}
				}

				sessionTracker = server.getLicenseTracker(1);

				licKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, licKey, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					licKey[i] ^= md[(i + 11) % md.length];
				}

				long[] tracker1Counts = sessionTracker.getAndClear(licKey);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (licKey[i] != expectedLC[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 50 - -3) + licKey[i] + "" + expectedLC[i]);
						System.exit(1);
					}
				}

				sessionTracker = server.getLicenseTracker(2);

				licKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, licKey, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					licKey[i] ^= md[(i + 11) % md.length];
				}

				long[] tracker2Counts = sessionTracker.getAndClear(licKey);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (licKey[i] != expectedLC[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 491 / 106) + licKey[i] + "" + expectedLC[i]);
						System.exit(1);
					}
				}

				// The counts section has a fixed prefix, a flag set when both third markers were
				// found, the parsed field value, and a flag for the fourth marker. Then come three
				// counts for each non-null tracker, in the order 1, 2 and 11 to 19.
				StringBuffer countsSummary = new StringBuffer();
				countsSummary.append("");
				countsSummary.append(FileChunk.equals(33 * 33, ""));
				countsSummary.append(FileChunk.equals(52 - 18, "") + (thirdMatchCount >= 2 ? Base64.lastIndexOf("", 7 * 21) : Base64.lastIndexOf("", 124 - 16)) + "");
				countsSummary.append(Base64.lastIndexOf("", -21 - -3) + fieldValue + "");
				countsSummary.append(FileChunk.equals(21 * 47, "") + (fourthMatchCount > 0 ? Base64.lastIndexOf("", -55 - -35) : Base64.lastIndexOf("", 56 - 55)) + "");

				// Elements 0, 1 and 2 are read, so a non-null result shorter than three throws and
				// the summary becomes empty.
				if (tracker1Counts != null)
				{
					countsSummary.append(FileChunk.equals(11 - -31, "") + tracker1Counts[0] + "");
					countsSummary.append(FileChunk.equals(31 * 5, "") + tracker1Counts[1] + "");
					countsSummary.append(Base64.lastIndexOf("", 434 / 125) + tracker1Counts[2] + "");
				}

				if (tracker2Counts != null)
				{
					countsSummary.append(Base64.lastIndexOf("", 852 / 134) + tracker2Counts[0] + "");
					countsSummary.append(Base64.lastIndexOf("", 50 - 38) + tracker2Counts[1] + "");
					countsSummary.append(Base64.lastIndexOf("", 53 - 47) + tracker2Counts[2] + "");
				}

				if (tracker11Counts != null)
				{
					countsSummary.append(FileChunk.equals(1170 / 209, "") + tracker11Counts[0] + "");
					countsSummary.append(FileChunk.equals(125 + 98, "") + tracker11Counts[1] + "");
					countsSummary.append(FileChunk.equals(821 / 172, "") + tracker11Counts[2] + "");
				}

				if (tracker12Counts != null)
				{
					countsSummary.append(FileChunk.equals(590 / 174, "") + tracker12Counts[0] + "");
					countsSummary.append(FileChunk.equals(40 - -19, "") + tracker12Counts[1] + "");
					countsSummary.append(FileChunk.equals(907 / 133, "") + tracker12Counts[2] + "");
				}

				if (tracker13Counts != null)
				{
					countsSummary.append(Base64.lastIndexOf("", -10 - 36) + tracker13Counts[0] + "");
					countsSummary.append(Base64.lastIndexOf("", 55 - 10) + tracker13Counts[1] + "");
					countsSummary.append(FileChunk.equals(31 * 33, "") + tracker13Counts[2] + "");
				}

				if (tracker14Counts != null)
				{
					countsSummary.append(FileChunk.equals(-16 - -29, "") + tracker14Counts[0] + "");
					countsSummary.append(Base64.lastIndexOf("", 585 / 141) + tracker14Counts[1] + "");
					countsSummary.append(FileChunk.equals(22 - -54, "") + tracker14Counts[2] + "");
				}

				if (tracker15Counts != null)
				{
					countsSummary.append(Base64.lastIndexOf("", 52 - -58) + tracker15Counts[0] + "");
					countsSummary.append(FileChunk.equals(29 - 39, "") + tracker15Counts[1] + "");
					countsSummary.append(FileChunk.equals(46 - -29, "") + tracker15Counts[2] + "");
				}

				if (tracker16Counts != null)
				{
					countsSummary.append(FileChunk.equals(3 * 49, "") + tracker16Counts[0] + "");
					countsSummary.append(FileChunk.equals(1292 / 250, "") + tracker16Counts[1] + "");
					countsSummary.append(Base64.lastIndexOf("", 574 / 92) + tracker16Counts[2] + "");
				}

				if (tracker17Counts != null)
				{
					countsSummary.append(Base64.lastIndexOf("", 19 * 27) + tracker17Counts[0] + "");
					countsSummary.append(FileChunk.equals(49 * 37, "") + tracker17Counts[1] + "");
					countsSummary.append(FileChunk.equals(1030 / 244, "") + tracker17Counts[2] + "");
				}

				if (tracker18Counts != null)
				{
					countsSummary.append(FileChunk.equals(27 * 17, "") + tracker18Counts[0] + "");
					countsSummary.append(Base64.lastIndexOf("", 606 / 166) + tracker18Counts[1] + "");
					countsSummary.append(Base64.lastIndexOf("", 1171 / 196) + tracker18Counts[2] + "");
				}

				if (tracker19Counts != null)
				{
					countsSummary.append(Base64.lastIndexOf("", 49 - -43) + tracker19Counts[0] + "");
					countsSummary.append(FileChunk.equals(19 * 19, "") + tracker19Counts[1] + "");
					countsSummary.append(FileChunk.equals(22 - -63, "") + tracker19Counts[2] + "");
				}

				// Removes the last character appended, the one after the last value, before the
				// closing text is added. The other two sections are trimmed the same way.
				countsSummary.setLength(countsSummary.length() - 1);

				countsSummary.append("");

				// Tracker 3 is read only here, and only its element 1 is used, as a flag for
				// whether it is above zero.
				sessionTracker = server.getLicenseTracker(3);

				licKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, licKey, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					licKey[i] ^= md[(i + 11) % md.length];
				}

				long[] tracker3Counts = sessionTracker.getAndClear(licKey);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (licKey[i] != expectedLC[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.equals(-42 - -61, "") + licKey[i] + "" + expectedLC[i]);
						System.exit(1);
					}
				}

				// The second section holds the flag from the second marker pair and the tracker 3
				// flag when that tracker returned counts.
				StringBuffer trackerThreeSummary = new StringBuffer();
				trackerThreeSummary.append("");
				trackerThreeSummary.append(FileChunk.equals(26 + 114, ""));
				trackerThreeSummary.append(FileChunk.equals(27 * 3, "") + (secondMatchCount >= 2 ? FileChunk.equals(937 / 186, "") : Base64.lastIndexOf("", 19 * 11)) + "");

				if (tracker3Counts != null)
				{
					trackerThreeSummary.append(Base64.lastIndexOf("", 50 - 46) + (tracker3Counts[1] > 0L ? Base64.lastIndexOf("", 34 - 63) : FileChunk.equals(271 / 39, "")) + "");
				}

				trackerThreeSummary.setLength(trackerThreeSummary.length() - 1);

				trackerThreeSummary.append("");

				sessionTracker = server.getLicenseTracker(4);

				licKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, licKey, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					licKey[i] ^= md[(i + 11) % md.length];
				}

				long[] tracker4Counts = sessionTracker.getAndClear(licKey);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (licKey[i] != expectedLC[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.equals(1110 / 171, "") + licKey[i] + "" + expectedLC[i]);
						System.exit(1);
					}
				}

				sessionTracker = server.getLicenseTracker(9);

				licKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, licKey, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					licKey[i] ^= md[(i + 11) % md.length];
				}

				long[] tracker9Counts = sessionTracker.getAndClear(licKey);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (licKey[i] != expectedLC[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.equals(23 * 17, "") + licKey[i] + "" + expectedLC[i]);
						System.exit(1);
					}
				}

				sessionTracker = server.getLicenseTracker(5);

				licKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, licKey, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					licKey[i] ^= md[(i + 11) % md.length];
				}

				long[] tracker5Counts = sessionTracker.getAndClear(licKey);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (licKey[i] != expectedLC[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 254 / 83) + licKey[i] + "" + expectedLC[i]);
						System.exit(1);
					}
				}

				sessionTracker = server.getLicenseTracker(10);

				licKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, licKey, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					licKey[i] ^= md[(i + 11) % md.length];
				}

				long[] tracker10Counts = sessionTracker.getAndClear(licKey);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (licKey[i] != expectedLC[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.equals(3 * 53, "") + licKey[i] + "" + expectedLC[i]);
						System.exit(1);
					}
				}

				sessionTracker = server.getLicenseTracker(6);

				licKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, licKey, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					licKey[i] ^= md[(i + 11) % md.length];
				}

				long[] tracker6Counts = sessionTracker.getAndClear(licKey);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (licKey[i] != expectedLC[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 49 * 21) + licKey[i] + "" + expectedLC[i]);
						System.exit(1);
					}
				}

				sessionTracker = server.getLicenseTracker(7);

				licKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, licKey, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					licKey[i] ^= md[(i + 11) % md.length];
				}

				long[] tracker7Counts = sessionTracker.getAndClear(licKey);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (licKey[i] != expectedLC[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 22 + 109) + licKey[i] + "" + expectedLC[i]);
						System.exit(1);
					}
				}

				// The third section holds the flag from the first marker pair, then one above-zero
				// flag from element 1 of each non-null result, in the order of trackers 4, 5, 6,
				// 7, 9 and 10.
				StringBuffer flagsSummary = new StringBuffer();
				flagsSummary.append("");
				flagsSummary.append(Base64.lastIndexOf("", 43 + 73));
				flagsSummary.append(FileChunk.equals(46 - -3, "") + (firstMatchCount >= 2 ? FileChunk.equals(888 / 239, "") : Base64.lastIndexOf("", 549 / 143)) + "");

				if (tracker4Counts != null)
				{
					flagsSummary.append(FileChunk.equals(-40 + 107, "") + (tracker4Counts[1] > 0L ? FileChunk.equals(413 / 101, "") : Base64.lastIndexOf("", 25 + 117)) + "");
				}

				if (tracker5Counts != null)
				{
					flagsSummary.append(Base64.lastIndexOf("", 428 / 73) + (tracker5Counts[1] > 0L ? FileChunk.equals(13 + 6, "") : Base64.lastIndexOf("", 106 + 83)) + "");
				}

				if (tracker6Counts != null)
				{
					flagsSummary.append(Base64.lastIndexOf("", 3 * 19) + (tracker6Counts[1] > 0L ? Base64.lastIndexOf("", 17 - 20) : FileChunk.equals(11 * 61, "")) + "");
				}

				if (tracker7Counts != null)
				{
					flagsSummary.append(Base64.lastIndexOf("", 344 / 57) + (tracker7Counts[1] > 0L ? Base64.lastIndexOf("", 31 * 43) : FileChunk.equals(90 + 102, "")) + "");
				}

				if (tracker9Counts != null)
				{
					flagsSummary.append(FileChunk.equals(-37 - -30, "") + (tracker9Counts[1] > 0L ? Base64.lastIndexOf("", 3 - 8) : Base64.lastIndexOf("", 78 - 64)) + "");
				}

				if (tracker10Counts != null)
				{
					flagsSummary.append(FileChunk.equals(487 / 106, "") + (tracker10Counts[1] > 0L ? Base64.lastIndexOf("", 110 + 2) : Base64.lastIndexOf("", 29 * 63)) + "");
				}

				flagsSummary.setLength(flagsSummary.length() - 1);

				flagsSummary.append("");

				// The three sections are joined into the one summary string that buildReport
				// appends.
				licenseSummary = "" + countsSummary.toString() + "" + trackerThreeSummary.toString() + "" + flagsSummary.toString() + "";

			}
		}
		catch (Exception e)
		{
		}
		return licenseSummary;
	}

	/**
	 * The state file path is the server home from Bootstrap plus a fixed relative part. It returns
	 * null when no home is known, and every caller then skips file work.
	 */
	private final File getStateFile()
	{
		File stateFile = null;
		String home = Bootstrap.getServerHome(2);
		if (home != null)
		{
			String stateFilePath = home + FileChunk.equals(48 - -29, "");
			stateFile = new File(stateFilePath);
		}
		return stateFile;
	}

	/**
	 * Checks that the state file can be appended to and read back. It appends a marker line with a
	 * random number and returns true only if that exact line is read back among the marker lines.
	 * Each call leaves one more marker line in the file, and a failed write shows up as false
	 * because the read finds no match.
	 */
	private final boolean isStateFileWritable()
	{
		boolean isValid = false;
		try
		{
			File stateFile = getStateFile();
			if (stateFile != null)
			{
				// The random source is seeded with the current time, so two calls in the same
				// millisecond write the same number.
				long n = new Random(System.currentTimeMillis()).nextLong();
				String incDecRandomStr = Base64.lastIndexOf("", 7 * 45) + n;

				// write random number to file, read and verify.
				BufferedWriter bw = null;
				try
				{
					FileWriter fw = new FileWriter(stateFile, true);
					bw = new BufferedWriter(fw);
					bw.write(incDecRandomStr + "\n");
				}
				catch (Exception writeEx)
				{
				}

				// The writer must be closed before reading, or the buffered line may not have
				// reached the file yet.
				try
				{
					if (bw != null)
						bw.close();
					bw = null;
				}
				catch (Exception closeEx)
				{
				}

				List<String> fileEntries = new ArrayList<String>();
				BufferedReader br = null;
				try
				{
					br = new BufferedReader(new FileReader(stateFile));
					String line;
					while ((line = br.readLine()) != null)
					{
						String entry = line.trim();

						// This filter takes only marker lines. loadDelayedLogLines uses the
						// negated test, so each keeps the lines the other skips.
						if (entry.length() > 0 && entry.startsWith(""))
							fileEntries.add(entry);
					}
				}
				catch (Exception readEx)
				{
				}

				try
				{
					if (br != null)
						br.close();
				}
				catch (Exception closeEx)
				{
				}

				// List.contains compares the trimmed lines with the exact string written, which
				// had no surrounding spaces.
				if (fileEntries.contains(incDecRandomStr))
					isValid = true;
			}
		}
		catch (Exception e)
		{
		}
		return isValid;
	}

	/**
	 * Holds how far checkHost got: 0 when every step passed, or 1 to 4 for the nonce, key,
	 * validation or log-sending step that failed.
	 */
	class CSIResults
	{
		int level = 0;
	}

	/**
	 * One saved report: the date it was made, the GMT text of that date sent with it, and the
	 * report text.
	 */
	class DelayedLogLine
	{
		Date date = null;
		String dateText = null;
		String text = null;
	}

	/**
	 * Reads the saved reports from the state file and deletes the file. It decrypts each line with
	 * RC4 keyed by the MD5 of the admin GUID plus a suffix, and returns the lines that parse. A
	 * missing file gives an empty list. The file is deleted even when no admin GUID exists and
	 * nothing is decrypted.
	 */
	private final List<DelayedLogLine> loadDelayedLogLines()
	{
		List<DelayedLogLine> lines = new ArrayList<DelayedLogLine>();
		try
		{
			File stateFile = getStateFile();
			if (stateFile != null && stateFile.exists())
			{
				List<String> rawLines = new ArrayList<String>();

				BufferedReader br = null;
				try
				{
					br = new BufferedReader(new FileReader(stateFile));
					String line;
					while ((line = br.readLine()) != null)
					{
						String entry = line.trim();

						// Keeps non-empty lines that are not marker lines, so the lines written by
						// isStateFileWritable are dropped when the file is deleted below.
						if (entry.length() > 0 && !entry.startsWith(""))
							rawLines.add(entry);
					}
				}
				catch (Exception readEx)
				{
				}

				try
				{
					if (br != null)
						br.close();
				}
				catch (Exception closeEx)
				{
				}

				try
				{
					// The callers rewrite whatever should survive: saveDelayedLogLines writes the
					// merged list, and checkHost saves the lines it could not send.
					stateFile.delete();
				}
				catch (Exception closeEx)
				{
				}

				int entryCount = rawLines.size();
				if (entryCount > 0)
				{
					String adminGUID = Server.getInstance().getAdminGUID();
					if (adminGUID != null)
					{
						String rc4KeyStr = adminGUID + RTMPRequestAdapter.fN(ModuleConnect.getN(169));
						// An MD5 digest is 16 bytes, which matches the key length passed to
						// setKey.
						byte[] rc4Key = MD5DigestUtils.generateHashBytes(rc4KeyStr);

						for (String rawLine : rawLines)
						{
							// a line that cannot be decrypted is checked as it was read
							String decLine = rawLine;

							try
							{
								RC4 rc4 = new RC4();
								// A fresh RC4 per line starts the keystream again, matching
								// saveDelayedLogLines, which also encrypts each line with a new
								// instance.
								rc4.setKey(rc4Key, 0, 16);

								byte[] inBytes = BufferUtils.decodeHexString(rawLine);
								// RC4 XORs data with its keystream, so encrypting the ciphertext
								// with the same key gives back the plaintext.
								rc4.encrypt(inBytes, 0, inBytes.length);

								decLine = new String(inBytes);

							}
							catch (Exception decodeEx)
							{
							}

							// A line that fails hex decoding keeps its raw text and normally fails
							// this start and end check, so it is skipped.
							if (decLine != null && decLine.startsWith(Base64.lastIndexOf("", 50 - 5)) &&
									decLine.endsWith(FileChunk.equals(11 - 56, "")))
							{
								String[] fields = decLine.split(FileChunk.equals(115 + 8, ""));
								// At least four fields are needed: field 2 is the
								// epoch-millisecond time, and field 3 is the Base64 report text.
								if (fields.length >= 4)
								{
									long lineTimestamp = 0;
									try
									{
										// A time that does not parse stays 0, and the line is
										// still kept with a date at the 1970 epoch.
										lineTimestamp = Long.parseLong(fields[2]);
									}
									catch (Exception nfe)
									{
									}

									Date lineDate = null;
									String lineText = null;
									try
									{
										lineDate = new Date(lineTimestamp);
										// Invalid Base64 leaves lineText null, and the line is
										// dropped.
										lineText = new String(Base64.decode(fields[3]));
									}
									catch (Exception b64Ex)
									{
									}

									if (lineDate != null && lineText != null)
									{
										DelayedLogLine delayedLogLine = new DelayedLogLine();
										// The date text is formatted in GMT. It is not stored in
										// the file, so it is rebuilt from the saved time on every
										// load.
										FastDateFormat fastDateFormat = FastDateFormat.getInstance(FileChunk.equals(112 - 91, ""),
												SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
										delayedLogLine.date = lineDate;
										delayedLogLine.dateText = fastDateFormat.format(lineDate) + Base64.lastIndexOf("", 490 / 145);
										delayedLogLine.text = lineText;
										lines.add(delayedLogLine);
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		return lines;
	}

	/**
	 * Merges the saved reports with the new ones, keeps the newest ten, and writes them back
	 * encrypted and hex-encoded. Loading has already deleted the file, so appending here rewrites
	 * it. Without a state file path or an admin GUID nothing is written, and the file is left as
	 * it was.
	 */
	private final void saveDelayedLogLines(List<DelayedLogLine> newDelayedLines)
	{
		try
		{
			File stateFile = getStateFile();
			if (stateFile != null)
			{
				String adminGUID = Server.getInstance().getAdminGUID();
				if (adminGUID != null)
				{
					List<DelayedLogLine> saveAllLines = loadDelayedLogLines();
					if (saveAllLines != null)
					{
						saveAllLines.addAll(newDelayedLines);

						// don't get too big
						while (saveAllLines.size() > 10)
							saveAllLines.remove(0);

						String rc4KeyStr = adminGUID + RTMPRequestAdapter.fN(ModuleConnect.getN(169));
						byte[] rc4Key = MD5DigestUtils.generateHashBytes(rc4KeyStr);

						BufferedWriter bw = null;
						try
						{
							FileWriter fw = new FileWriter(stateFile, true);
							bw = new BufferedWriter(fw);

							for (DelayedLogLine saveLine : saveAllLines)
							{
								// Entries without text or date are skipped. dateText is not
								// written, because loading rebuilds it from the time.
								if (saveLine.text != null && saveLine.date != null)
								{
									String base64Text = Base64.encodeBytes(saveLine.text.getBytes(), 8);

									// The plain line is a prefix, the epoch-millisecond time, the
									// Base64 text and a closing marker. loadDelayedLogLines checks
									// the same start and end and splits it into at least four
									// fields.
									String plainText = Base64.lastIndexOf("", 14 + 39) +
											saveLine.date.getTime() + "" + base64Text + FileChunk.equals(206 / 46, "");

									RC4 rc4 = new RC4();
									rc4.setKey(rc4Key, 0, 16);

									byte[] outBytes = plainText.getBytes();
									rc4.encrypt(outBytes, 0, outBytes.length);

									// Hex keeps the encrypted bytes on one text line, so readLine
									// can read them back as one line.
									String outStr = BufferUtils.encodeHexString(outBytes);

									bw.write(outStr + "\n");
								}
							}
						}
						catch (Exception writeEx)
						{
						}

						try
						{
							if (bw != null)
								bw.close();
							bw = null;
						}
						catch (Exception closeEx)
						{
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Posts one report, encoded by the session, to the license server after adding a line that
	 * marks it as delayed or live and, for delayed ones, its date text. The caller's buffer is
	 * changed. It returns 0 on success, 4 on a request exception, 5 on a wrong status, and 1 on
	 * other exceptions.
	 */
	private final int sendLogEntry(String url, SubSes session, StringBuffer sendTextBuffer, boolean isDelayed, String dateText)
	{
		int ret = 1;
		try
		{
			do
			{
				Map<String, List<String>> outHeaders = new HashMap<String, List<String>>();
				Map<String, String> headers = new HashMap<String, String>();
				Map<String, String> params = new HashMap<String, String>();

				params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
				params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(25)));

				headers.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), buildQuery(params));
				headers.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), session.getCookieValues());

				sendTextBuffer.append(RTMPRequestAdapter.fN(ModuleConnect.getN(159)) + "" + (isDelayed ? Base64.lastIndexOf("", 239 / 58) : Base64.lastIndexOf("", 196 / 55)) + "\n");
				if (isDelayed)
				{
					sendTextBuffer.append(RTMPRequestAdapter.fN(ModuleConnect.getN(160)) + "" + dateText + "\n");
				}
				// The whole text, added lines included, becomes the request body as encoded by the
				// session. Without the earlier handshakes the session would have no key to encode
				// with.
				byte[] sendText = sendTextBuffer.toString().getBytes();
				String encText = session.encodeToStr(sendText, 0, sendText.length);

				try
				{
					sendRequest(url, FileChunk.equals(31 * 45, ""), encText.getBytes(), headers, outHeaders);
				}
				catch (Exception e)
				{
					ret = 4;
					break;
				}

				// A missing status throws and gives code 1. Only the response headers are checked,
				// not the body.
				String status = (String) session.processHeaders(outHeaders).get(FileChunk.equals(5 * 25, ""));
				if (!status.equals(FileChunk.equals(115 + 18, "")))
				{
					ret = 5;
					break;
				}

				ret = 0;
			}
			while (false);
		}
		catch (Exception e)
		{
		}
		return ret;
	}

	/**
	 * Runs the full exchange with one host on a new session. auth_level records the failing step
	 * in csiResults. After the steps it checks that the server date from the last response lies
	 * within a date range from the license text, and exits the process if not. Exceptions from
	 * that date check are not caught here.
	 */
	private final int checkHost(String hostName, CSIResults csiResults)
	{
		int ret = 1;

		SubSes session = new SubSes();
		session.setSerialNumber(this.serialNumber);
		session.setMacAddress(this.macAddress);
		session.setWowzaProVersion(this.wowzaProVersion);

		// The URL is a fixed scheme part, the host given, and a fixed path.
		String url = FileChunk.equals(53 * 61, "") + hostName + RTMPRequestAdapter.fN(ModuleConnect.getN(95));

		int auth_level = 0;
		try
		{
			do
			{
				// The three steps must run in this order on the same session: the key step needs
				// the nonce and realm, and validation and report encoding use its key.
				ret = handshakeNonce(url, session);
				if (ret != 0)
				{
					auth_level = 1;
					break;
				}

				ret = handshakeKey(url, session);
				if (ret != 0)
				{
					auth_level = 2;
					break;
				}

				ret = validateLicense(url, session);
				if (ret != 0)
				{
					auth_level = 3;
					break;
				}

				//process delayed log lines first
				List<DelayedLogLine> delayedLines = loadDelayedLogLines();
				List<DelayedLogLine> moreDelayedLines = new ArrayList<DelayedLogLine>();
				for (DelayedLogLine delayedLogLine : delayedLines)
				{
					StringBuffer lineBuffer = new StringBuffer(delayedLogLine.text);
					// After the first failed send, the remaining reports are collected, not sent.
					// For example, with saved reports A, B and C where B fails, A and B were
					// attempted, and C is saved with the new report.
					if (ret == 0)
					{
						ret = sendLogEntry(url, session, lineBuffer, true, delayedLogLine.dateText);
					}
					else
					{
						moreDelayedLines.add(delayedLogLine);
					}
				}

				// The report is built even when a delayed send failed, so reportIndex moves on
				// whether or not this report goes out now.
				StringBuffer lineBuffer = buildReport(session);
				if (ret == 0)
				{
					ret = sendLogEntry(url, session, lineBuffer, false, null);
				}
				else
				{
					DelayedLogLine delayedLogLine = new DelayedLogLine();
					delayedLogLine.text = lineBuffer.toString();
					delayedLogLine.date = new Date();
					moreDelayedLines.add(delayedLogLine);
				}

				// Only reports that were not sent are written back. When everything was sent, the
				// deleted state file stays gone.
				if (moreDelayedLines.size() > 0)
					saveDelayedLogLines(moreDelayedLines);

				if (ret != 0)
				{
					auth_level = 4;
					break;
				}

				ret = 0;
				break;
			}
			while (false);
		}
		catch (Exception e)
		{
		}

		// The level is set after the loop, so an exception inside it still reports the level
		// reached, 0 if none was set.
		csiResults.level = auth_level;

		String p = (String) MediaStreamBase.sinfo.get("");
		String ret2 = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), p);
		// The date range check applies only when the license text contains this marker. If no
		// matching field is found, both bounds stay 0, and any server date value above 0 falls
		// outside the range.
		if (ret2.indexOf(FileChunk.equals(-19 - 20, "")) >= 0)
		{
			int minDateInt = 0;
			int maxDateInt = 0;

			String[] rps = ret2.split(Base64.lastIndexOf("", 1360 / 203));
			for (int i = 0; i < rps.length; i++)
			{
				String[] keyValue = rps[i].split(Base64.lastIndexOf("", 104 - 77));
				if (keyValue.length == 2)
				{
					if (keyValue[0].equals(""))
					{
						String[] dates = keyValue[1].split(FileChunk.equals(-14 - 1, ""));
						if (dates.length == 2)
						{
							// Each bound is a fixed prefix plus its part, parsed as an integer. A
							// bad value throws out of checkHost.
							minDateInt = Integer.parseInt(Base64.lastIndexOf("", 845 / 253) + dates[0]);
							maxDateInt = Integer.parseInt(Base64.lastIndexOf("", 50 + 3) + dates[1]);
						}
					}
				}
			}

			// The date comes from the last response headers the session processed. If no response
			// was processed, the check is skipped.
			Date lastHeaderDate = session.getLastHeaderDate();

			if (lastHeaderDate != null)
			{
				FastDateFormat fastDateFormat = FastDateFormat.getInstance(Base64.lastIndexOf("", 27 * 55), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);

				int currentServerDateInt = Integer.parseInt(fastDateFormat.format(lastHeaderDate));

				// The range is inclusive. A date outside it logs an error and ends the process
				// with status 0.
				if (currentServerDateInt < minDateInt || currentServerDateInt > maxDateInt)
				{
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
					System.exit(0);
				}
			}
		}

		return ret;
	}

	/**
	 * Compares the first lc.length bytes of b1 with lc XORed with a sinfo array, shifted 11
	 * places. For each differing byte it logs the first notice. It exits with status 1 unless the
	 * license text contains a marker. With the marker, every differing byte logs the notice again
	 * and the method returns. A b1 shorter than lc throws out of cs.
	 */
	private final void verifyChecksum(byte[] b1)
	{
		byte DEFAULT_KEY[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, DEFAULT_KEY, 0, ModuleConnect.lc.length);
		byte[] s2 = ((BigInteger) (MediaStreamBase.sinfo.get(Base64.lastIndexOf("", 242 / 36)))).toByteArray();
		for (int i = 0; i < DEFAULT_KEY.length; i++)
		{
			DEFAULT_KEY[i] ^= s2[(i + 11) % s2.length];
		}

		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			if (b1[i] != DEFAULT_KEY[i])
			{
				logNoticeOne();
				String p = (String) MediaStreamBase.sinfo.get("");
				String ret = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), p);
				if (ret.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.equals(56 + 4, ""));
					System.exit(1);
				}
			}
		}
	}

	/**
	 * Called from outside to schedule rechecks. It does nothing until cs has succeeded once, and
	 * nothing while a check is running. Otherwise, once checkIntervalMs has passed since the last
	 * start, it starts a daemon ValidationThread.
	 */
	public void pg()
	{
		try
		{
			long now = System.currentTimeMillis();
			synchronized (this)
			{
				if (lastCheckTime != -1)
				{
					if (!checkRunning)
					{
						long interval = now - lastCheckTime;
						// The interval counts from when the last check started, not when it ended.
						// With the default 3,600,000 ms, a call at 3,599,999 ms after the last
						// start does nothing, and one at 3,600,000 ms starts a thread.
						if (interval >= checkIntervalMs)
						{
							// The time and the running flag are set under the lock before the
							// thread starts, so a second pg call on another thread cannot start a
							// second check.
							lastCheckTime = now;
							checkRunning = true;
							checkThread = new ValidationThread(this);
							checkThread.setDaemon(true);
							checkThread.start();
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Background recheck. It is a daemon thread, so it does not keep the JVM alive at shutdown.
	 */
	class ValidationThread extends Thread
	{
		SubCL owner = null;

		public ValidationThread(SubCL owner)
		{
			this.owner = owner;
		}

		@Override
		public void run()
		{
			int ret = owner.checkLicenseHosts();

			// The flags are cleared under the same lock pg uses, so the next interval can start a
			// new check.
			synchronized (owner)
			{
				owner.checkRunning = false;
				owner.checkThread = null;
			}

			// Code 7, a wrong optional validation answer, ends the process. Other failures only
			// let the next interval try again.
			if (ret == 7)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", -51 - 44));
				System.exit(1);
			}
		}

	}

	/**
	 * Joins the non-blank strings at indexes 67 to 76 into one error line, prefixed by the code
	 * or, when code is null, by the number in flags. Each string is also printed to standard
	 * output.
	 */
	private final void reportError(int flags, String code)
	{
		String ws = "";
		for (int i = 67; i <= 76; i++)
		{
			String l = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (!l.trim().equals(""))
			{
				System.out.println(l);
				// Adds one space after each piece that lacks one. The trailing space is removed
				// below, so pieces end up separated by single spaces.
				if (!l.endsWith(" "))
					l += " ";
				ws += l;
			}
		}

		String ss = "";

		if (code == null)
			ss = "" + flags + FileChunk.equals(220 / 35, "") + ws;
		else
			ss = "" + code + Base64.lastIndexOf("", 78 + 47) + ws;

		if (ss.endsWith(" "))
			ss = ss.substring(0, ss.length() - 1);

		WMSLoggerFactory.getLogger(null).error(ss);
	}

	/**
	 * Prints and logs the non-blank strings at indexes 86 to 94, joined the same way as in
	 * reportError. It is used for checksum mismatches and validation codes 3 and 7.
	 */
	private final void logNoticeOne()
	{
		String ws = "";
		for (int i = 86; i <= 94; i++)
		{
			String l = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (!l.trim().equals(""))
			{
				System.out.println(l);
				if (!l.endsWith(" "))
					l += " ";
				ws += l;
			}
		}

		String ss = ws;

		if (ss.endsWith(" "))
			ss = ss.substring(0, ss.length() - 1);

		WMSLoggerFactory.getLogger(null).error(ss);
	}

	/**
	 * Same joining for indexes 77 to 85. cs logs this notice for every failure code except 3 and
	 * 7.
	 */
	private final void logNoticeTwo()
	{
		String ws = "";
		for (int i = 77; i <= 85; i++)
		{
			String l = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (!l.trim().equals(""))
			{
				System.out.println(l);
				if (!l.endsWith(" "))
					l += " ";
				ws += l;
			}
		}

		String ss = ws;

		if (ss.endsWith(" "))
			ss = ss.substring(0, ss.length() - 1);

		WMSLoggerFactory.getLogger(null).error(ss);
	}

	/**
	 * Entry point for the first check. It verifies b, collects host details, and checks the
	 * license hosts. On success it XORs b in place and registers a copy of it together with this
	 * object in a shared list. Only then is lastCheckTime set, which enables pg.
	 */
	public void cs(byte[] b)
	{
		verifyChecksum(b);
		collectHostInfo();
		int ret = 0;

		ret = checkLicenseHosts();

		if (ret != 0)
		{
			try
			{
				// Codes 3 and 7 always count as failures. Any other failure, such as unreachable
				// hosts, is treated as success when the license text contains a marker.
				if (ret != 3 && ret != 7)
				{
					String p = (String) MediaStreamBase.sinfo.get("");
					String ret2 = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), p);
					if (ret2.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) >= 0)
						ret = 0;
				}
			}
			catch (Exception e)
			{
			}
		}

		try
		{
			String p = (String) MediaStreamBase.sinfo.get("");
			String ret2 = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), p);
			if (ret2.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128))) >= 0)
			{
				int p1 = ret2.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128)));
				// Reads the two characters 8 and 9 places after the marker's position as a number
				// of hours. If they are not a number, evalHoursInt stays 1. For example, 12 gives
				// 12 * 3,600,000 = 43,200,000 ms. If the text is too short, substring throws and
				// the interval is left as it was.
				String ehc = ret2.substring(p1 + 8, p1 + 10);

				int evalHoursInt = 1;
				try
				{
					evalHoursInt = Integer.parseInt(ehc);
				}
				catch (Exception e)
				{
				}

				checkIntervalMs = evalHoursInt * 60 * 60 * 1000;
			}
		}
		catch (Exception e)
		{
		}

		if (ret != 0)
		{
			switch (ret)
			{
				case 3:
				case 7:
					logNoticeOne();
					break;
				default:
					logNoticeTwo();
					break;
			}
			// On failure, lastCheckTime stays -1, so pg never schedules a recheck.
			return;
		}

		byte DEFAULT_KEY[] = ((BigInteger) (MediaStreamBase.sinfo.get(Base64.lastIndexOf("", 41 * 23)))).toByteArray();
		for (int i = 0; i < b.length; i++)
		{
			// Changes the caller's array in place, using the key from the shifted position 8
			// cyclically. For example, with a 3-byte key, b[0] uses key[8 % 3 = 2].
			b[i] ^= DEFAULT_KEY[(i + 8) % DEFAULT_KEY.length];
		}

		Map<String, Object> entryMap = (Map<String, Object>) MediaStreamBase.sinfo.get(FileChunk.equals(233 / 53, ""));
		if (entryMap != null)
		{
			Set<String> keys = entryMap.keySet();

			for (String key : keys)
			{
				// Only the entry under one key receives the data. A missing map skips
				// registration, but lastCheckTime is still set.
				if (key.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(115))))
				{
					List<Object> arrayList = (List<Object>) entryMap.get(key);

					// A copy is stored, so later changes to b by the caller do not reach the
					// registered data.
					byte[] data = new byte[b.length];
					System.arraycopy(b, 0, data, 0, b.length);
					// The byte array and this object are added as a pair under the list's lock, so
					// another holder of that lock never sees one without the other.
					synchronized (arrayList)
					{
						arrayList.add(data);
						arrayList.add(this);
					}
				}
			}
		}

		synchronized (this)
		{
			lastCheckTime = System.currentTimeMillis();
		}

	}

	/**
	 * Fills the version text, the interface string and the serial number, and reads both GUIDs
	 * from the server instance. The interface string joins, in sorted order, the hex text of byte
	 * arrays returned by a no-argument method called by reflection on each NetworkInterface,
	 * skipping arrays that are all zero or empty.
	 */
	private final void collectHostInfo()
	{
		String wp = "";
		String app = MediaStreamBase.serverName;
		String ver = ReleaseInfo.getVersion();
		String bld = String.valueOf(ReleaseInfo.getBuildNumber());
		wp = app + " " + ver + Base64.lastIndexOf("", 9 * 53) + bld;

		String macAddressStr = null;

		String sn = "";

		sn = (String) MediaStreamBase.sinfo.get(FileChunk.equals(47 * 57, ""));

		try
		{
			SortedSet<String> macAddressArray = new TreeSet<String>();

			Enumeration<?> e1 = (Enumeration<?>) NetworkInterface.getNetworkInterfaces();
			while (e1.hasMoreElements())
			{
				NetworkInterface ni = null;
				try
				{
					ni = (NetworkInterface) e1.nextElement();
					// A null interface reports error 1 and may end the process. If it does not,
					// getClass below throws, the inner catch takes it, and that interface is
					// skipped.
					if (ni == null)
					{
						reportError(1, null);

						String p = (String) MediaStreamBase.sinfo.get("");
						String ret = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), p);
						if (ret.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(FileChunk.equals(119 - 98, ""));
							System.exit(1);
						}
					}

					Class<?> networkInterfaceClass = ni.getClass();
					if (networkInterfaceClass == null)
					{
						reportError(2, null);

						String p = (String) MediaStreamBase.sinfo.get("");
						String ret = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), p);
						if (ret.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 1307 / 204));
							System.exit(1);
						}
					}

					Method m = networkInterfaceClass.getMethod(Base64.lastIndexOf("", 55 * 13));
					if (m == null)
					{
						reportError(3, null);

						String p = (String) MediaStreamBase.sinfo.get("");
						String ret = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), p);
						if (ret.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 49 * 47));
							System.exit(1);
						}
					}

					byte[] mac = null;

					// Interfaces whose method returns null are skipped. Exceptions from the
					// reflective call go to the inner catch, which skips just that interface.
					byte[] mac0 = (byte[]) ((byte[]) m.invoke(ni));
					if (mac0 == null)
					{
						continue;
					}

					mac = mac0;

					String address = null;

					// Starts true and turns false at the first byte above zero, so all-zero or
					// empty arrays are left out. For example, bytes 00 00 00 are skipped, and 00
					// 1A is kept.
					boolean foundBadInt192 = true;

					for (int i = 0; i < mac.length; i++)
					{
						int v = mac[i] & 255;

						if (v > 0)
							foundBadInt192 = false;

						// Each byte is written as uppercase hex text and appended to the address.
						String ts = Integer.toHexString(v);
						ts = ts.toUpperCase();
						if (ts.length() < 2)
							ts = "" + ts;

						address = (i > 0 ? address + "" : "") + ts;
					}

					// The TreeSet sorts the strings and drops duplicates, so the result does not
					// depend on interface order.
					if (!foundBadInt192)
						macAddressArray.add(address);
				}
				catch (Exception e)
				{
				}
			}

			for (String address : macAddressArray)
			{
				if (macAddressStr == null)
					macAddressStr = "";
				else
					macAddressStr += "";

				macAddressStr += address;
			}

			// When no interface gave a usable address, a fixed fallback value is used.
			if (macAddressStr == null)
				macAddressStr = FileChunk.equals(325 / 62, "");
		}
		catch (Exception e)
		{
			// Reached when listing the interfaces fails, or when no enumeration is returned. It
			// reports error 6 and exits unless the license text has the marker, in which case
			// macAddressStr stays null.
			reportError(6, null);

			String p = (String) MediaStreamBase.sinfo.get("");
			String ret = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), p);
			if (ret.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.equals(57 * 63, ""));
				System.exit(1);
			}
		}

		// The fields are assigned whatever happened above, so checkHost can copy a null interface
		// string into its session.
		this.wowzaProVersion = wp;
		this.macAddress = macAddressStr;
		this.serialNumber = sn;
		this.serverGuid = Server.getInstance().getServerGUID();
		this.sessionGuid = Server.getInstance().getSessionGUID();
	}

	/**
	 * Tries the hosts of the chosen list in order until one returns 0, 3 or 7, and returns the
	 * last host's code. When every host was tried and each failed at the nonce or key step, and
	 * the state file can be written, it saves a fresh report to send later.
	 */
	private final int checkLicenseHosts()
	{
		int ret = 1;
		String hostListProperty = System.getProperty(RTMPRequestAdapter.fN(ModuleConnect.getN(99)));
		String host_a = RTMPRequestAdapter.fN(ModuleConnect.getN(65));
		String host_b = RTMPRequestAdapter.fN(ModuleConnect.getN(66));
		// A system property equal to a fixed value, ignoring case, switches both lists to a second
		// pair.
		if (hostListProperty != null && hostListProperty.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getN(100))))
		{
			host_a = RTMPRequestAdapter.fN(ModuleConnect.getN(97));
			host_b = RTMPRequestAdapter.fN(ModuleConnect.getN(98));
		}

		String[] hostsA = host_a.split(Base64.lastIndexOf("", 53 - 27));
		String[] hostsB = host_b.split(FileChunk.equals(61 * 51, ""));

		// stays true while every host failed in one of the two handshake steps
		boolean handshakeFailedOnAll = true;
		int i;
		for (i = 0; i < hostsA.length; i++)
		{
			String ip = null;

			try
			{
				// Each name in the first list is resolved with getByName. On failure the entry at
				// the same index in the second list is used as given, so that list needs at least
				// as many entries.
				ip = Inet4Address.getByName(hostsA[i]).getHostAddress();
			}
			catch (Exception e)
			{
				ip = null;
			}

			if (ip == null)
				ip = hostsB[i];

			CSIResults csiResults = new CSIResults();
			ret = checkHost(ip, csiResults);

			// Only levels 1 and 2, the two handshake steps, keep the flag true. For example, if
			// host one fails at level 1 and host two at level 3, no report is saved.
			if (csiResults.level <= 0 || csiResults.level > 2)
				handshakeFailedOnAll = false;

			// Success and the two validation failures stop the search. Request, status and key
			// failures move on to the next host.
			if (ret == 0 || ret == 3 || ret == 7)
				break;
		}

		// i equals the list length only when no break happened. A success on the last host leaves
		// i one lower, so no report is saved then.
		if (i == hostsA.length && handshakeFailedOnAll && isStateFileWritable())
		{
			SubSes session = new SubSes();
			session.setSerialNumber(this.serialNumber);
			session.setMacAddress(this.macAddress);
			session.setWowzaProVersion(this.wowzaProVersion);

			// The session here has not been through any handshake. buildReport only reads its
			// fields, and the report is stored for a later send.
			StringBuffer lineBuffer = buildReport(session);
			if (lineBuffer != null)
			{
				List<DelayedLogLine> delayedLogLines = new ArrayList<DelayedLogLine>();
				DelayedLogLine delayedLogLine = new DelayedLogLine();
				delayedLogLine.text = lineBuffer.toString();
				delayedLogLine.date = new Date();
				delayedLogLines.add(delayedLogLine);

				saveDelayedLogLines(delayedLogLines);
			}
		}

		return ret;
	}
}
