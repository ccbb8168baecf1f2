/*
 * Authenticates RTSP and HTTP requests by decoding a credentials header into a username and an
 * optional password, then checking them against a username/password provider. One of the two init
 * methods must run first. It reads the realm, an optional provider class name (application init
 * only) and an optional password file path from the authentication item's properties, and expands
 * placeholders in that path. Each authenticate method takes the configured class as its provider
 * when one is set, otherwise the password file. On failure it answers 401 with a challenge header
 * built from the realm. A success in either method sets an instance flag, and while that flag is
 * set authenticateRTSP returns true at once.
 */
package com.lanteza.wms.authentication;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AuthenticateBasic implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider
{

	private AuthenticationItem authItem = null;
	/**
	 * Set by either authenticate method on success and never cleared in this class;
	 * authenticateRTSP returns true immediately while it is set.
	 */
	private boolean authenticated = false;
	private String realm = null;
	private File passwordFile = null;
	/**
	 * Class name of a custom provider; when non-null it takes priority over passwordFile. Only the
	 * application-instance init reads it.
	 */
	private String usernamePasswordProviderClass = null;

	public AuthenticateBasic()
	{
	}

	public void init(IApplicationInstance appInstance,AuthenticationItem authItem)
	{
		this.authItem = authItem;

		// The current realm is passed as the default, so an absent property leaves it null.
		realm = this.authItem.getProperties().getPropertyStr(Base64.lastIndexOf("", 115 + 12), realm);
		usernamePasswordProviderClass = this.authItem.getProperties().getPropertyStr(FileChunk.equals(69-17, ""),usernamePasswordProviderClass);
		
		// Without this property passwordFile stays null, and the provider class is then the only
		// credential source.
		String passwordFileStr = this.authItem.getProperties().getPropertyStr(Base64.lastIndexOf("", 127-70), null);
		if (passwordFileStr != null)
		{
			// Placeholder values for the file path: the vhost name, the vhost home path, the
			// application name and the application instance name, each substituted by
			// expandEnvironmentVariables.
			Map<String,String> replaceMap = new HashMap<String,String>();
			IVHost vhost = appInstance.getVHost();
			replaceMap.put(Base64.lastIndexOf("", 369 / 102), vhost.getName());
			replaceMap.put(Base64.lastIndexOf("", 15 - 2), vhost.getHomePath());
			replaceMap.put(FileChunk.equals(5 * 33, ""), appInstance.getApplication().getName());
			replaceMap.put(FileChunk.equals(-8 + 24, ""), appInstance.getName());
			
			passwordFileStr = SystemUtils.expandEnvironmentVariables(passwordFileStr, replaceMap);
			
			passwordFile = new File(passwordFileStr);
		}
	}

	/**
	 * VHost-level setup, like the application variant but with only the two vhost placeholders; it
	 * does not read a provider class, so usernamePasswordProviderClass keeps its prior value.
	 */
	public void init(IVHost vhost,AuthenticationItem authItem)
	{
		this.authItem = authItem;
		realm = this.authItem.getProperties().getPropertyStr(Base64.lastIndexOf("", 51 * 41), realm);

		String passwordFileStr = this.authItem.getProperties().getPropertyStr(FileChunk.equals(27 * 17, ""), null);
		if (passwordFileStr != null)
		{
			Map<String,String> replaceMap = new HashMap<String,String>();
			replaceMap.put(Base64.lastIndexOf("", 349 / 51), vhost.getName());
			replaceMap.put(FileChunk.equals(-22 -27, ""), vhost.getHomePath());
			passwordFileStr = SystemUtils.expandEnvironmentVariables(passwordFileStr, replaceMap);
			
			passwordFile = new File(passwordFileStr);
		}
	}

	/**
	 * The realm part is appended to the fixed challenge text only when a realm is configured.
	 */
	private final String buildAuthenticateHeader()
	{
		String authenticateHeader = Base64.lastIndexOf("", 17 * 49);
		if (realm != null)
		{
			authenticateHeader += (Base64.lastIndexOf("", 37 * 63) + realm + "");
		}
		return authenticateHeader;
	}

	/**
	 * On a match it returns true and adds nothing to resps. Otherwise it adds one 401 response to
	 * resps, carrying the challenge header, the request's CSeq and the session id, and returns
	 * false. A missing credentials header goes straight to the 401.
	 */
	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resps)
	{
		if (authenticated)
		{
			return true;
		}

		boolean isAuthenticated = false;

		String userAgent = req.getHeader(Base64.lastIndexOf("", 76+117));
		if (userAgent != null)
		{
			userAgent = userAgent.trim();

			// A recognised scheme prefix, compared case-insensitively, is cut off (its first six
			// characters) before the rest is decoded.
			if (userAgent.toLowerCase().startsWith(Base64.lastIndexOf("", 37 * 23)) == true)
			{
				userAgent = userAgent.substring(6);
			}

			// The remainder is decoded into text that is split below into username and password.
			byte[] username64Chunk = Base64.decode(userAgent.trim());

			String u_and_p = new String(username64Chunk);
			String username = null;
			String password = null;
			int colonPos = u_and_p.indexOf("");
			if (colonPos >= 0)
			{
				username = u_and_p.substring(0, colonPos);
				password = u_and_p.substring(colonPos + 1);
			}
			else
			{
				username = u_and_p;
			}

			IAuthenticateUsernamePasswordProvider provider = null;

			// The provider class wins over the password file; with neither configured, provider
			// stays null and only a warning is logged.
			if (usernamePasswordProviderClass != null)
			{
				provider = AuthenticationUtils.createUsernamePasswordProvider(usernamePasswordProviderClass);
			}
			else if (this.passwordFile != null)
			{
				provider = AuthenticationPasswordFiles.getInstance().getPasswordFile(this.passwordFile);
			}
			
			if (provider != null)
			{
				provider.setRTPSession(rtpSession);
				
				// With a password present, it must equal the provider's stored password exactly; a
				// null stored password never matches.
				if (username != null && password != null)
				{
					String filePassword = provider.getPassword(username);
					if (filePassword != null)
					{

						if (filePassword.equals(password))
						{
							isAuthenticated = true;
							authenticated = true;
						}
					}
				}
				else if (provider.userExists(username))
				{
					// Without a password, an existing user is accepted only when the provider
					// stores no password for them.
					if (provider.getPassword(username) == null)
					{
						isAuthenticated = true;
						authenticated = true;
					}
				}
			}
			else
			{
				// Reached when neither a provider class nor a password file is configured; the
				// request then falls through to the 401.
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.lastIndexOf("", 50 - -24) + this.passwordFile);
			}
		}

		if (!isAuthenticated)
		{
			RTPRequestStatus rs = new RTPRequestStatus();
			// RTSPStatics fills in the code and message for status 401, which are then copied onto
			// the response.
			RTSPStatics.setStatus(rs, 401);

			RTSPResponseMessage res = new RTSPResponseMessage();
			res.setResponseCode(rs.getResponseCode());
			res.setResponseMessage(rs.getResponseMessage());

			res.setHeader(FileChunk.equals(-33-(-12), ""), this.buildAuthenticateHeader());
			res.setCSeq(req.getCSeq());
			res.setSession(rtpSession.getSessionId());
			resps.addMessage(res);
		}

		return isAuthenticated;
	}

	/**
	 * Same decoding and provider lookup as the RTSP path, but the provider receives the vhost
	 * instead of the RTP session, there is no early return on the stored flag, and failure sets
	 * 401 and the challenge header directly on res.
	 */
	public boolean authenticateHTTPProvider(IVHost vhost,IHTTPRequest req, IHTTPResponse res)
	{
		boolean isAuthenticated = false;

		String userAgent = req.getHeader(Base64.lastIndexOf("", 59 * 37));
		if (userAgent != null)
		{
			userAgent = userAgent.trim();

			if (userAgent.toLowerCase().startsWith(FileChunk.equals(61 * 29, ""))==true)
			{
				userAgent = userAgent.substring(6);
			}

			byte[] username64Chunk = Base64.decode(userAgent.trim());

			String u_and_p = new String(username64Chunk);
			String username = null;
			String password = null;
			int colonPos = u_and_p.indexOf("");
			if (colonPos >= 0)
			{
				username = u_and_p.substring(0, colonPos);
				password = u_and_p.substring(colonPos + 1);
			}
			else
			{
				username = u_and_p;
			}

			IAuthenticateUsernamePasswordProvider provider = null;

			if (usernamePasswordProviderClass != null)
			{
				provider = AuthenticationUtils.createUsernamePasswordProvider(usernamePasswordProviderClass);
			}
			else if (this.passwordFile != null)
			{
				provider = AuthenticationPasswordFiles.getInstance().getPasswordFile(this.passwordFile);
			}
			
			if (provider != null)
			{
				provider.setVHost(vhost);
				
				if (username != null && password != null)
				{
					String filePassword = provider.getPassword(username);

					if (filePassword != null && filePassword.equals(password))
					{
						isAuthenticated = true;
						authenticated = true;
					}
				}
				else if (provider.userExists(username))
				{
					if (provider.getPassword(username) == null)
					{
						isAuthenticated = true;
						authenticated = true;
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.lastIndexOf("", 31 * 41) + this.passwordFile);
			}
		}

		if (!isAuthenticated)
		{
			res.setResponseCode(401);
			res.setHeader(FileChunk.equals(35 * 21, ""), this.buildAuthenticateHeader());
		}

		return isAuthenticated;
	}

}
