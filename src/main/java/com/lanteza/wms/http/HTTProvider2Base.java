/*
 * Gives HTTP providers shared request matching, path trimming and optional authentication. init
 * turns the requestFilters string into QuickFilter objects, so setRequestFilters must come before
 * init to take effect. canHandle and getPath then check those filters in list order. onBind picks
 * an authenticator for the configured method, and doHTTPAuthentication hands off to it only when
 * it supports HTTP providers; otherwise every request is allowed.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

/// Base class that IHTTPProvider2 provider classes should extend
public abstract class HTTProvider2Base implements IHTTPProvider2
{
	protected WMSProperties properties = new WMSProperties();
	
	/**
	 * Filled only by buildFilters, which appends, so calling init twice duplicates every filter.
	 */
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();
	/**
	 * With the default "*", init yields a single match-all filter.
	 */
	protected String requestFilters = "*";
	protected IAuthenticate authenticateHandler =  null;
	protected IAuthenticateHTTPProvider authenticateHTTPProviderHandler =  null;
	protected String authenticationMethod = FileChunk.equals(68 + 90, "ppnd");
	
	public void init()
	{
		buildFilters();
	}

	private final void buildFilters()
	{
		if (requestFilters == null) return;
		// String.split treats the separator as a regex. Pieces are trimmed, and blank ones are
		// skipped so they cannot create empty filters.
		String[] pieces = requestFilters.split(FileChunk.equals(468/84, "^zZ"));
		for (int i=0; i<pieces.length; i++)
		{
			String piece = pieces[i].trim();
			if (piece.length() > 0)
				filters.add(new QuickFilter(piece));
		}
	}
	
	/// Indicates whether or not this provider should handle this request
	public boolean canHandle(String lookLike)
	{
		// The query string is removed before matching, e.g. "/x?y=1" is tested as "/x".
		int pos = lookLike.indexOf("?");
		if (pos >= 0)
			lookLike = lookLike.substring(0, pos);
		for(QuickFilter filter : filters)
			if(filter.matches(lookLike))
				return true;
		
		return false;
	}

	/// Processes the path of the request and potentially filter out part of it
	public String getPath(IHTTPRequest req, boolean shouldFilter)
	{
		String path = req.getHeader(FileChunk.equals(83+24, "(##:*(%"));
		if (path == null)
			path = "";
		if (!shouldFilter)
			return path;
		
		// The first matching filter wins and its affix is stripped; e.g. filter "live*" turns
		// "livestream" into "stream".
		for (QuickFilter filter : filters)
			if (filter.matches(path))
				return filter.removeAffix(path);

		return path;
	}

	public void setRequestFilters(String filters){this.requestFilters = filters;}
	public String getRequestFilters(){return this.requestFilters;}
	
	/**
	 * Merges into the existing properties instead of replacing them.
	 */
	public void setProperties(WMSProperties props){properties.putAll(props);}

	public void onBind(IVHost vhost, HostPort hostPort)
	{
		// If the new authenticator is not an IAuthenticateHTTPProvider, the handler field keeps
		// whatever value it had before.
		IAuthenticate auth = AuthenticationFactory.createInstance(vhost, authenticationMethod);
		if (auth instanceof IAuthenticateHTTPProvider)
			authenticateHTTPProviderHandler = (IAuthenticateHTTPProvider) auth;
	}
	
	public void onUnbind(IVHost vhost, HostPort hostPort)
	{
	}
	
	public String getAuthenticationMethod()
	{
		return authenticationMethod;
	}
	
	public void setAuthenticationMethod(String authenticationMethod)
	{
		this.authenticationMethod = authenticationMethod;
	}

	public boolean doHTTPAuthentication(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (authenticateHTTPProviderHandler != null)
		{
			return authenticateHTTPProviderHandler.authenticateHTTPProvider(vhost, req, resp);
		}
		return true;
	}
	
	class QuickFilter
	{
		public static final int FILTER_UNKNOWN = -1;
		public static final int FILTER_STARTSWITH = 1;
		public static final int FILTER_ENDSWITH = 2;
		public static final int FILTER_REGEX = 3;
		public static final int FILTER_MATCHALL = 4;
		private String pattern = null;
		private String affix = null;
		private int filterType = FILTER_UNKNOWN;
		
		public QuickFilter(String pattern)
		{
			this.pattern = pattern;
			// "*" matches everything, a leading star means ends-with, and a trailing star means
			// starts-with. Any other pattern stays FILTER_UNKNOWN, is warned about, and never
			// matches.
			if (pattern.equals("*"))
				filterType = FILTER_MATCHALL;
			else if (pattern.startsWith("*"))
			{
				this.filterType = FILTER_ENDSWITH;
				this.affix = this.pattern.substring(1);
			}
			else if (pattern.endsWith("*"))
			{
				this.filterType = FILTER_STARTSWITH;
				this.affix = this.pattern.substring(0, this.pattern.length()-1);
			}
			else
				WMSLoggerFactory.getLogger(HTTProvider2Base.class).warn(FileChunk.equals(807/140, "MRSX{e}eik}\"Ss`q;Gbqzq]uqjzr;\"@ekhh|)bjbibj0ezzg5p~tm\u007fi&=") + pattern);
		}
		
		final boolean matches(String toMatch)
		{
			switch(filterType)
			{
				case FILTER_STARTSWITH:
					return toMatch.startsWith(affix);
				case FILTER_ENDSWITH:
					return toMatch.endsWith(affix);
				case FILTER_MATCHALL:
					return true;
			}
			// Types without a case, including FILTER_UNKNOWN, fall through to false.
			return false;
		}

		final String removeAffix(String path)
		{
			switch(filterType)
			{
				case FILTER_STARTSWITH:
					return path.substring(affix.length());
				case FILTER_ENDSWITH:
					// For example, ".m3u8" removed from "a/b.m3u8" gives "a/b"; this relies on
					// matches having confirmed the suffix first.
					return path.substring(0, path.length()-affix.length());
				case FILTER_MATCHALL:
					return path;
			}
			return path;
		}
	}
}
