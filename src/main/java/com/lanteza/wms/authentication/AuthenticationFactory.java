/*
 * Builds the authentication handler for a method named in the vhost's authentication list.
 * newInstance looks up the entry and loads its class by name through a no-argument constructor.
 * createInstance then calls init with the vhost or app instance and that method's entry. A null or
 * unknown method yields null without a log line. A class that fails to load, build or cast also
 * yields null, with an error logged.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

/**
 * Creates the authentication handler of a method named in the vhost's authentication list.
 */
public class AuthenticationFactory
{
	public static IAuthenticate createInstance(IVHost vhost, String method)
	{
		IAuthenticate auth = newInstance(vhost, method);
		if (auth != null)
			auth.init(vhost, vhost.getAuthenticationList().get(method));
		return auth;
	}

	public static IAuthenticate createInstance(IApplicationInstance appInstance, String method)
	{
		IAuthenticate auth = newInstance(appInstance.getVHost(), method);
		if (auth != null)
			auth.init(appInstance, appInstance.getVHost().getAuthenticationList().get(method));
		return auth;
	}

	private static IAuthenticate newInstance(IVHost vhost, String method)
	{
		// A null method returns before the map is consulted.
		AuthenticationItem authItem = method == null ? null : vhost.getAuthenticationList().get(method);
		if (authItem == null)
			return null;

		try
		{
			return (IAuthenticate)Class.forName(authItem.getBaseClass()).newInstance();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).error("AuthenticationFactory.createInstance[" + authItem.getName() + "]: " + e.toString());
		}
		return null;
	}
}
