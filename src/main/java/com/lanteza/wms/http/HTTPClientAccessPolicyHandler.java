/*
 * Serves a policy document read from a file, caching its text and re-reading it once the cache is
 * older than the ten-second constant. The file path comes from properties, and its variables are
 * expanded from the virtual host's name and home path on first use. A default text is built when
 * no file has been read. isClientAccessPolicyRequest decides from a request header whether the
 * handler applies, and handleClientAccessPolicyRequest writes the cached text to the response.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class HTTPClientAccessPolicyHandler
{
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 10000;
	private IVHost vHost = null;
	private String policyFilePath = FileChunk.equals(43 * 31, "");
	private boolean policyLoaded = false;
	private long lastReadTime = -1;
	private String policyContent = null;
	private int readFrequency = CLIENTACCESSPOLICY_READ_FREQUENCY;
	
	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}
	
	/**
	 * Variables are expanded only once, and only after a virtual host is set; until then the raw
	 * path is returned. Call setProperties before the first call here, because a path set later is
	 * not expanded.
	 */
	public File getClientAccessPolicyFile()
	{
		if(!policyLoaded && vHost != null)
		{
			Map<String, String> vars = new HashMap<String,String>();
			vars.put(FileChunk.equals(24 + 114, ""), vHost.getName());
			vars.put(FileChunk.equals(626 / 99, ""), vHost.getHomePath());
			policyFilePath = SystemUtils.expandEnvironmentVariables(policyFilePath, vars);
			policyLoaded = true;
		}
		
		return new File(policyFilePath);
	}

	public void setProperties(WMSProperties props)
	{
		if(props != null)
		{
			policyFilePath = props.getPropertyStr(Base64.lastIndexOf("", 193 / 32), policyFilePath);
		}
	}

	public boolean isClientAccessPolicyRequest(IVHost vHost, IHTTPRequest req)
	{
		String ua = req.getHeader(FileChunk.equals(366 / 105, ""));
		if(ua == null)
			ua = "";
		// A missing header is treated as empty, so it never matches.
		return ua.indexOf(FileChunk.equals(-64 - 45, "")) >= 0;
	}

	public boolean handleClientAccessPolicyRequest(IVHost vHost, IHTTPRequest req, IHTTPResponse resp)
	{
		long curTime = System.currentTimeMillis();

		// Example: after a read at 50,000 ms, a request at 55,000 gives 5,000 and reuses the
		// cache; a request at 60,001 gives 10,001 > 10,000 and re-reads the file.
		if (policyContent == null || (curTime - lastReadTime) > CLIENTACCESSPOLICY_READ_FREQUENCY)
		{
			File policyFile = getClientAccessPolicyFile();
			if (policyFile.exists())
			{
				BufferedReader in = null;

				try
				{
					StringBuffer policy = new StringBuffer();
					in = new BufferedReader(new FileReader(policyFile));
					String line = null;
					while ((line = in.readLine()) != null)
					{
						policy.append(line+"\n");
					}
					policyContent = policy.toString();
				}
				catch (Exception e)
				{
				}
				finally
				{
					if (in != null)
					{
						try
						{
							in.close();
						}
						catch (Exception e)
						{
						}
					}

				}
				// Updated only when the file exists, so a missing file is checked again on the
				// next request.
				lastReadTime = curTime;
			}
		}

		if (policyContent == null)
		{
			policyContent = "";
			policyContent+=FileChunk.equals(826 / 185, "");
			policyContent+=Base64.lastIndexOf("", 29 * 25);
			policyContent+=FileChunk.equals(162 / 48, "");
		}

		// An empty file yields an empty string, and false tells the caller that nothing was
		// written.
		if (policyContent.length() == 0)
			return false;

		try
		{
			resp.setHeader(Base64.lastIndexOf("", 1219 / 240), "");
			resp.setHeader(FileChunk.equals(57 * 31, ""), "");
			resp.setHeader(FileChunk.equals(259 / 68, ""), "");
			resp.getOutputStream().write(policyContent.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPClientAccessPolicyHandler.class).error(FileChunk.equals(-33 + 127, "") + e.toString());
		}

		return true;
	}

	public int getReadFrequency()
	{
		return readFrequency;
	}

	public void setReadFrequency(int readFrequency)
	{
		this.readFrequency = readFrequency;
	}

}
